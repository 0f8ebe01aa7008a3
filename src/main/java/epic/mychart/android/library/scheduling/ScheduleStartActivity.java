package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;

/**
 * Starts appointment scheduling (security point MOBSCHED). The native scheduling steps that would
 * follow are not part of this library, so the patient continues in the organization's scheduling
 * workflow ({@link WebSchedulingActivity}), which gets this activity's caller and request code.
 */
public class ScheduleStartActivity extends PostLoginMyChartActivity
{
    public static final String ACTION_START = "epic.mychart.android.library.scheduling.library.ACTION_START";
    public static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN";

    /**
     * Where scheduling was started from.
     */
    public enum Origin
    {
        LIBRARY,
        APPOINTMENTS_ACTIVITY,
        MAIN_ACTIVITY
    }

    /**
     * @param context The context to start from.
     * @param origin Where scheduling is started from.
     * @return An intent that starts scheduling.
     */
    public static Intent makeStartIntent(Context context, Origin origin)
    {
        Intent intent = new Intent(context, ScheduleStartActivity.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_ORIGIN, origin);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }
        // Only the first creation hands over; a recreated instance just closes.
        if (savedInstanceState == null)
        {
            Intent intent = new Intent(this, WebSchedulingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
        }
        finish();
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
        return false;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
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
