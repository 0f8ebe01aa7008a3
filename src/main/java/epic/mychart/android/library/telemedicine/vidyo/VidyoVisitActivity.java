package epic.mychart.android.library.telemedicine.vidyo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.IAsyncListener;

/**
 * The video visit screen. The native video client cannot run here, so this is a plain stand-in:
 * it tells the server the patient joined the visit, shows the visit, and on "End visit" (or back)
 * tells the server the patient hung up and returns to the appointment.
 */
public class VidyoVisitActivity extends PostLoginMyChartActivity
{
    private static final String EXTRA_APPOINTMENT = "epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity#appointment";
    private static final String EXTRA_VIDEO_RESPONSE = "epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity#videoresponse";

    private Appointment _appointment;
    private InitVideoResponse _videoResponse;
    private boolean _hungUp;

    /**
     * @param context The context to start from.
     * @param appointment The video visit.
     * @param videoResponse The valid response of TelemedicineInitialize for the visit.
     * @return An intent that opens the video visit.
     */
    public static Intent makeIntent(Context context, Appointment appointment, InitVideoResponse videoResponse)
    {
        Intent intent = new Intent(context, VidyoVisitActivity.class);
        intent.putExtra(EXTRA_APPOINTMENT, appointment);
        intent.putExtra(EXTRA_VIDEO_RESPONSE, videoResponse);
        return intent;
    }

    /**
     * @return Whether the video visit screen is part of the app.
     */
    public static boolean isVidyoActivityAvailable()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }

        _appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);
        _videoResponse = getIntent().getParcelableExtra(EXTRA_VIDEO_RESPONSE);
        // Opened from the ongoing-visit notification, there is no visit to show.
        if (_appointment == null || _videoResponse == null)
        {
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) getResources().getDimension(R.dimen.wp_general_padding);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(getString(R.string.wp_videovisit_notificationtitle));
        root.addView(title);

        TextView details = new TextView(this);
        details.setText(_appointment.getVisitTypeName(this));
        root.addView(details);

        Button endButton = new Button(this);
        endButton.setText(R.string.wp_videovisit_endvisit);
        endButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                endVisit();
            }
        });
        root.addView(endButton);
        setContentView(root);

        if (savedInstanceState == null)
        {
            TelemedicineUtil.sendJoinedRequest(this, _videoResponse.getVideoVisitKey(), _appointment.getDat(), new IgnoredResult(),
                    _appointment.isExternal(), _appointment.getOrganizationInfo().getOrganizationID());
        }
    }

    @Override
    public void onBackPressed()
    {
        endVisit();
    }

    private void endVisit()
    {
        if (!_hungUp)
        {
            _hungUp = true;
            TelemedicineUtil.sendHangupRequest(this, _videoResponse.getVideoVisitKey(), _appointment.getDat(), new IgnoredResult(),
                    _appointment.isExternal(), _appointment.getOrganizationInfo().getOrganizationID());
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The connection status calls are reports to the server; their replies carry nothing.
     */
    private static class IgnoredResult implements IAsyncListener<String>
    {
        @Override
        public void onTaskCompleted(String result)
        {
        }

        @Override
        public void onTaskFailed(CallInformation callInformation)
        {
        }
    }

    @Override
    protected void unpackInstanceState(Bundle b)
    {
    }

    @Override
    protected void packInstanceState(Bundle b)
    {
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object info)
    {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean isDataReady()
    {
        return true;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return true;
    }

    @Override
    protected void doLoad()
    {
    }

    @Override
    protected void displayData()
    {
    }

    @Override
    protected void setupBasicLayout()
    {
    }
}
