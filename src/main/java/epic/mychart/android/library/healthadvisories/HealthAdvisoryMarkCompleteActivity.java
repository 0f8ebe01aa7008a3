package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;

/**
 * Lets the patient tell the organization that the topic of a health advisory was done, and when.
 * The update waits for review. On success the result is RESULT_OK with an intent that opens the
 * health advisories again.
 */
public class HealthAdvisoryMarkCompleteActivity extends TitledMyChartActivity {
    private static final String EXTRA_TOPIC_ID = "HealthAdvisoryMarkCompleteActivity#topicId";
    private static final String EXTRA_STATUS_TEXT = "HealthAdvisoryMarkCompleteActivity#statusText";
    private static final String EXTRA_DESCRIPTION_TEXT = "HealthAdvisoryMarkCompleteActivity#descriptionText";
    private static final String EXTRA_ADVISORY_NAME = "HealthAdvisoryMarkCompleteActivity#advisoryName";

    private DatePicker _datePicker;
    private Button _submitButton;

    /**
     * Gets the intent to open this activity.
     *
     * @param context         The context.
     * @param topicId         The topic ID of the health advisory.
     * @param statusText      The status line of the advisory, e.g. "Overdue since Mar 1, 2018".
     * @param descriptionText More about the advisory, e.g. when it was last done.
     * @param advisoryName    The name of the advisory, used as the title.
     * @return The intent.
     */
    public static Intent makeIntent(Context context, String topicId, String statusText, String descriptionText, String advisoryName) {
        Intent intent = new Intent(context, HealthAdvisoryMarkCompleteActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        intent.putExtra(EXTRA_STATUS_TEXT, statusText);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT, descriptionText);
        intent.putExtra(EXTRA_ADVISORY_NAME, advisoryName);
        return intent;
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_had_mark_complete;
    }

    @Override
    protected void setupBasicLayout() {
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_ADVISORY_NAME));
        findViewById(R.id.wp_had_mark_complete_root).setBackgroundColor(Session.getBackgroundColor());

        setTextOrHide((TextView) findViewById(R.id.wp_had_mark_complete_status), intent.getStringExtra(EXTRA_STATUS_TEXT));
        setTextOrHide((TextView) findViewById(R.id.wp_had_mark_complete_description), intent.getStringExtra(EXTRA_DESCRIPTION_TEXT));

        // The topic cannot have been done in the future.
        _datePicker = (DatePicker) findViewById(R.id.wp_had_mark_complete_date);
        _datePicker.setMaxDate(System.currentTimeMillis());

        _submitButton = (Button) findViewById(R.id.wp_had_mark_complete_submit);
        _submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private static void setTextOrHide(TextView textView, String text) {
        if (StringUtils.isNullOrWhiteSpace(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the date picked; the button stays disabled while the request runs.
     */
    private void submit() {
        Calendar completedDate = Calendar.getInstance();
        completedDate.clear();
        completedDate.set(_datePicker.getYear(), _datePicker.getMonth(), _datePicker.getDayOfMonth());

        _submitButton.setEnabled(false);
        showDialog(getString(R.string.wp_healthadvisories_markcomplete_saving));
        Object task = HealthAdvisoryService.markHealthAdvisoryComplete(getIntent().getStringExtra(EXTRA_TOPIC_ID), completedDate.getTime(),
                new HealthAdvisoryService.IWPOnHealthAdvisoryMarkCompleteListener() {
                    @Override
                    public void onHealthAdvisoryMarkedComplete() {
                        dismissDialog();
                        setResult(RESULT_OK, new Intent(HealthAdvisoryMarkCompleteActivity.this, HealthAdvisoriesActivity.class));
                        finish();
                    }

                    @Override
                    public void onHealthAdvisoryMarkCompleteFailed(CallInformation callInformation) {
                        onSubmitFailed(callInformation);
                    }
                });
        if (task == null) {
            onSubmitFailed(null);
        }
    }

    private void onSubmitFailed(CallInformation callInformation) {
        dismissDialog();
        _submitButton.setEnabled(true);
        if (callInformation != null) {
            handleFailedTask(callInformation, false);
        } else {
            displayOkAlert(R.string.wp_healthadvisories_markcomplete_failed);
        }
    }

    @Override
    protected void doLoad() {
    }

    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected void displayData() {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance) {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }
}
