package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.webapp.WebPageService;

/**
 * A generic utility class for the community connections information.
 *
 */
public final class CommunityUtil {
    public static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";
    public static final String COMMUNITY_ONBOARDING_TITLE = "epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_TITLE";
    public static final String COMMUNITY_ONBOARDING_SUBTITLE = "epic.mychart.android.library.utilities.COMMUNITY_ONBOARDING_SUBTITLE";

    /**
     * Notifies observers if the community connection has been updated
     * @param context
     */
    public static void communityConnectionUpdated(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(COMMUNITY_CONNECTION_UPDATE));
    }

    /**
     * Community Manage My Accounts feature integration for NPP is decided
     * server side.
     * @return True if manage my account withing community is enabled and available
     */
    public static boolean isCommunityManageMyAccountsFeatureAvailable(){
        boolean communityManageMyAccountsEnabled = Session.isNPP()
                ? Session.isFeatureEnabled("MANAGEEXTERNALACCOUNTS", Session.getUserAccess())
                && Session.getPatientIndex() == 0
                : Session.isFeatureEnabled("MANAGEEXTERNALACCOUNTS");

        return Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS)
                && communityManageMyAccountsEnabled
                && WebPageService.isMobileOptimizedFeatureAvailable(Session.isNPP());
    }

    /**
     * Get the expected statuses for the community links call.
     */
    public enum CommunityLinkStatus {
        Blank(0),
        Success(1),
        SessionTokenRequested(2),
        SessionTokenObtained(3),
        SessionTokenFailed(4),
        TicketObtained(5),
        TicketFailed(6),
        DataRequestFailed(7),

        MissingDataDueToInactiveAccount(1000);

        private int _value;

        /**
         * Constructs an instance of the CommunityLinkStatus class.
         * @param value The value to assign to the CommunityLinkStatus enum
         */
        CommunityLinkStatus(int value) {
            _value = value;
        }

        /**
         * Get the int representation of the enum value.
         * @return The int equivalent of the enum.
         */
        public int getValue() {
            return _value;
        }

        /**
         * Finds the enum with the given value.
         * @param numVal Whatever the value should be in the int value.
         * @return The corresponding enum (or default of Blank if not found)
         */
        public static CommunityLinkStatus getEnum(int numVal) {
            for (CommunityLinkStatus v : CommunityLinkStatus.values()) {
                if (v._value == numVal) {
                    return v;
                }
            }

            return Blank;
        }
    }

    /**
     * Get the matching enum for the given value
     */
    public enum CommunityConsentStatus {
        NoStatus(0),
        CommunityInactive(1),
        Prompt(2),
        CommunityActive(3);

        private int _value;

        /**
         * Constructs an instance of the CommunityConsentStatus class.
         * @param value The value to assign to the CommunityConsentStatus enum.
         */
        CommunityConsentStatus(int value) {
            _value = value;
        }

        /**
         * Finds the enum with the given value. 
         * @param value The value of the enum to find.
         * @return A enum with the given value, or NoStatus if the enum wasn't found.
         */
        public static CommunityConsentStatus getEnum(int value) {
            for (CommunityConsentStatus status : CommunityConsentStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }

            return NoStatus;
        }

        /**
         * Gets the value of the given enum.
         * @return The value of the enum.
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Dismiss the onboarding alert once the consent status has been set
     * @param context
     */
    public static void dismissOnboardingAlert(Context context){
        Session.setCommunityConsentStatus(CommunityConsentStatus.CommunityActive);
        AlertsManager.getInstance().invalidateAlertsForPatient(context, Session.getPatientAtIndex(0));
    }

    /**
     * verify that we are not being re-directed to an error page for the Epic Community link
     * @param url to check for and error page
     * @return false if url login failed otherwise true
     */
    public static boolean OAuthUrlChecker(String url){
        final Uri uri = Uri.parse(url);
        final String lastPartOfPath = uri.getLastPathSegment();

        //Check whether the access token has been validated/ returned by the login page
        if (!StringUtil.isNullOrEmpty(lastPartOfPath) && lastPartOfPath.equalsIgnoreCase("err.asp")) {
            return false;
        }

        //inside.asp is used for many things but it is also used to notify the app when the login process failed
        if(!StringUtil.isNullOrEmpty(lastPartOfPath) && lastPartOfPath.equalsIgnoreCase("inside.asp")){
            //If the work unit is error the login has failed
            String mode = uri.getQueryParameter("mode");
            if(mode != null) {
                String[] modeSegments = mode.split(",");
                if (modeSegments.length > 0 && modeSegments[0].equalsIgnoreCase("error")){
                    return false;
                }
            }
        }
        return true;
    }
}
