/*
 * Reports how many questionnaires are waiting, built from a dummy alert with no fields of its own.
 * getDisplayString chooses a plural resource by the inherited count and adds the patient's
 * nickname when the alert concerns someone other than the user. getActivityIntent opens the web
 * questionnaires screen with this alert. isWebOnly asks WebPageService on each call.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPQuestionnaireRemindersAlert;
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.webapp.WebPageService;

/**
 * A model for handling a questionnaire reminders alert.
 */
public class QuestionnaireRemindersAlert extends Alert implements IWPQuestionnaireRemindersAlert {
    ////////////////////////////////////////////////////
    /// Initialization Code
    ////////////////////////////////////////////////////

    /**
     * Creates a new instance of a QuestionnaireRemindersAlert from information from the given dummy alert.
     *
     * @param dummyAlert A DummyAlert filled with information about this alert.
     */
    public QuestionnaireRemindersAlert(@NonNull DummyAlert dummyAlert) {
        super(dummyAlert);
    }


    ////////////////////////////////////////////////////
    /// IAlert Requirements
    ////////////////////////////////////////////////////
    @NonNull
    @Override
    public String getDisplayString(@NonNull Context context) {
        int count = getCount();

        // The count is passed twice in each call: once to select the plural form and once as a
        // format argument. For example, a count of 3 selects the plural form and prints 3.
        if (GenericUtil.isPatientSubject(getPatient())) {  //Ex: Your child has X questionnaires
            return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire_pt, count, getPatient().getNickname(), count);
        } else { //Ex: You have X questionnaires
            return context.getResources().getQuantityString(R.plurals.wp_alert_questionnaire, count, count);
        }
    }

    @Override
    public Intent getActivityIntent(@NonNull Context context) {
        return WebQuestionnairesActivity.makeIntent(context, this);
    }

    @Override
    public int getIconDrawableRes() {
        return R.drawable.branding_springboard_questionnaires;
    }

    @Nullable
    @Override
    public Bitmap getBitmapIcon() {
        return BaseFeatureType.QUESTIONNAIRES.getBitmap();
    }

    @Override
    protected boolean isWebOnly() {
        // When the mobile-optimized web feature is unavailable, the alert counts as web-only, so
        // the answer follows that feature's current state.
        return !WebPageService.isMobileOptimizedFeatureAvailable();
    }

    @Override
    public boolean is2016PlusAlert() {
        return true;
    }

    @Override
    public boolean isBillingAlertType() {
        return false;
    }
}
