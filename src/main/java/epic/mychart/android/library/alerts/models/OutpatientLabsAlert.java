/*
 * Builds a test result alert from a dummy alert by reading a test name, a formatted date and a key
 * whose first caret-separated part becomes the lab ID. getDisplayString picks one of four plural
 * resources, based on whether a name and a date are both present and whether the alert concerns
 * someone other than the user. getActivityIntent opens a single result when the count is one and
 * otherwise opens the results list.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.testresults.TestResultsActivity;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * A model for handling an outpatient labs alert.
 */
public class OutpatientLabsAlert extends Alert implements IWPOutpatientLabsAlert
{
    ////////////////////////////////////////////////////
    /// Member Variables
    ////////////////////////////////////////////////////
    private String _labName;
    private AlertFormattedDate _labDate;
    /**
     * Holds only the part of the key before the first caret, and stays null when the key is null
     * or empty.
     */
    private String _labId;


    ////////////////////////////////////////////////////
    /// Initialization Code
    ////////////////////////////////////////////////////
    public OutpatientLabsAlert(@NonNull Context context, @NonNull DummyAlert dummyAlert)
    {
        super(dummyAlert);

        _labName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.NAME);
        // The third argument, true, is passed to the date factory; the result may be null, which
        // getDisplayString checks.
        _labDate = AlertFormattedDate.fromDummyAlert(context, dummyAlert, true);

        String id = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertInfoKey.KEY);
        if(!StringUtil.isNullOrEmpty(id))
        {
            // Splits on literal carets, because the backslashes escape the regex metacharacter.
            // For example, "123^456" gives ["123", "456"], so the ID becomes "123", while "^456"
            // gives an empty first element and an empty ID.
            String[] vals = id.split("\\^");
            // A key made only of carets splits into an empty array because Java drops trailing
            // empty strings, so this check leaves the ID null in that case instead of throwing.
            if(vals.length > 0)
            {
                _labId = vals[0];
            }
        }
    }


    ////////////////////////////////////////////////////
    /// Getters and Setters
    ////////////////////////////////////////////////////

    @Nullable
    @Override
    public String getLabName()
    {
        return _labName;
    }

    @Nullable
    @Override
    public IWPFormattedDate getLabDate()
    {
        return _labDate;
    }

    @Nullable
    @Override
    public String getLabId()
    {
        return _labId;
    }


    ////////////////////////////////////////////////////
    /// IAlert Requirements
    ////////////////////////////////////////////////////
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context)
    {
        int count = getCount();

        // A whitespace-only name counts as missing here. The date must also be present before the
        // detailed wording is used.
        if(!StringUtils.isNullOrWhiteSpace(getLabName()) && getLabDate() != null)
        {
            if(GenericUtil.isPatientSubject(getPatient()))
            {  //Ex: Your child's test result: TestName from 01/01/2015
                // Count is both the plural selector and the last format argument, after the
                // nickname, name and date.
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt, count, getPatient().getNickname(), getLabName(), getLabDate(), count);
            }
            else
            {  //Ex: TestName test result(s) available from 01/01/2015 (X tests available)
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs, count, getLabName(), getLabDate(), count);
            }
        }
        else
        {
            if(GenericUtil.isPatientSubject(getPatient()))
            {  //Ex: 1234 test result(s) are available for your child.
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt_2010, count, getPatient().getNickname(), count);
            }
            else
            {  //Ex: Your 1234 test result(s) is ready for you to view.
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs_2010, count, count);
            }
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context)
    {
        Intent output;
        int count = getCount();
        // Only a count of exactly one opens the detail screen, using the stored lab ID, which may
        // be null when the key was empty.
        if(count == 1)
        {
            output = TestResultDetailActivity.makeIntent(context, getPatientIndex(), getLabId());
        }
        else
        {
            output = null;
        }

        // When the count is not one, or the detail intent is null, the results list for this alert
        // opens instead.
        return output != null ? output : TestResultsActivity.makeIntent(context, this);
    }

    @Override
    public int getIconDrawableRes()
    {
        return R.drawable.branding_springboard_testresults;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon()
    {
        return BaseFeatureType.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    protected boolean isWebOnly()
    {
        return false;
    }

    @Override
    public boolean is2016PlusAlert()
    {
        return false;
    }

    @Override
    public boolean isBillingAlertType()
    {
        return false;
    }
}
