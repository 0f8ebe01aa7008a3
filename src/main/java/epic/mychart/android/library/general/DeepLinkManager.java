package epic.mychart.android.library.general;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Responsible for handling the parsing of deep links and handling calls to start activities based on the parsed deep link
 */
public class DeepLinkManager {
    /**
     * Compared against the lower-cased url, so this must stay lower-case.
     */
    public static final String EpicHttpUrlPrefix = "epichttp://";
    
    /**
     * A listener that can be used by external callers to handle deep links
     */
    public interface IDeepLinkActionListener {
        /**
         * Called when a deep linked url has been invoked ... return true if the deep linked action has been handled, otherwise return false
         * @param url ... the url that has been invoked
         */
        boolean onDeepLinkUrlInvoked(String url);
    }
    /**
     * Single static listener; a later call replaces it, and null removes it.
     */
    private static IDeepLinkActionListener _listener;

    public static void setDeepLinkActionListener(IDeepLinkActionListener listener) {
        _listener = listener;
    }

    public enum DeepLinkLaunchResult {
        LaunchSuccess,
        LaunchFailedUnknown,
        LaunchFailedUnsupported,
        LaunchFailedNoSecurity
    }

    /**
     * Class for holding deep link types (ex. /labs, /appointments)
     */
    public enum DeepLinkType {
        LAB("labs") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TEST_RESULTS_LIST;
            }
        },
        APPOINTMENTS("appointments") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.APPOINTMENTS_LIST;
            }
        },
        /**
         * Three aliases lead here. The feature is chosen on each call, preferring
         * SCHEDULE_APPOINTMENT when it is enabled.
         */
        SCHEDULING("apptmake", "apptsched", "scheduling") {
            @Override
            public BaseFeatureType getBaseFeature() {
                if(BaseFeatureType.SCHEDULE_APPOINTMENT.isFeatureEnabled()) {
                    return BaseFeatureType.SCHEDULE_APPOINTMENT;
                } else {
                    return BaseFeatureType.WEB_SCHEDULE_APPOINTMENT;
                }
            }
        },
        MEDICATIONS("medslist") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.MEDICATIONS_LIST;
            }
        },
        HEALTH_ADVISORIES("healthmaint") {
            @Override
            public BaseFeatureType getBaseFeature() {
                // Resolved per call from the current session, so the same link can open different
                // features.
                if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.TODO)) {
                    return BaseFeatureType.TODO;
                }
                return BaseFeatureType.HEALTH_REMINDERS_LIST;
            }
        },
        HEALTH_SUMMARY("snapshot") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.HEALTH_SUMMARY;
            }
        },
        QUESTIONNAIRES("questionnairelist") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.QUESTIONNAIRES;
            }
        },
        TRACK_MY_HEALTH("pefltlst") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.TRACK_MY_HEALTH;
            }
        },
        INSURANCE("insurance") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.INSURANCE;
            }
        },
        ONMYWAY("onmyway") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.ONMYWAY;
            }
        },
        LETTERS("letters") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.LETTERS;
            }
        },
        PREMIUM_BILLING("premiumbilling") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.PREMIUM_BILLING;
            }
        },
        ONDEMANDTELEHEALTH("ondemandtelehealth") {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.QUICKSCHEDULE;
            }
        },
        /**
         * Has no modes, so getEnum never matches it in the loop; it is only returned as the
         * fallback.
         */
        UNSUPPORTED {
            @Override
            public BaseFeatureType getBaseFeature() {
                return BaseFeatureType.UNSUPPORTED;
            }
        };

        private final String[] _modes;

        DeepLinkType(String... mode) {
            _modes = mode;
        }

        public String[] getValues() {
            return _modes;
        }

        /**
         * Returns the DeepLinkType associated with the given string, e.g. "appointments" returns the type APPOINTMENTS
         * @param string The deep link to compare to this types modes
         * @return The DeepLinkType associated with this mode, or DeepLinkType.UNSUPPORTED if given mode is not supported
         */
        public static DeepLinkType getEnum(String string) {
            // The first type in declaration order whose mode matches wins, so a mode must not be
            // listed under two types.
            for(DeepLinkType type : DeepLinkType.values()) {
                for(String mode : type.getValues()) {
                    if(StringUtil.equalIgnoreCase(mode, string)) {
                        return type;
                    }
                }
            }
            return UNSUPPORTED;
        }

        /**
         * Returns the BaseFeatureType that is associated with the deep link mode, e.g. "appointments" returns type BaseFeatureType.APPOINTMENTS_LIST
         * @return The base feature type for this mode, or null if no feature is associated with this mode
         */
        @Nullable
        public abstract BaseFeatureType getBaseFeature();
    }

    /**
     * Determines whether a myChart user is logged in and whether the requested deep link feature is enabled, then it
     * will launch the deep linked base feature activity.
     * @param deepLinkUrl The deep link with which to get a base feature
     * @return The result of attempting to launch the deep link url. This may be an enum name of a failure type, or LaunchSuccess if we've verified we have a valid, installed base feature
     */
    public static DeepLinkLaunchResult launchActivityForDeepLink(Context context, String deepLinkUrl) {

        // Read into a local so the same listener is both checked and called. A listener that
        // returns true ends the launch as a success before any check below, including the
        // logged-in user check.
        IDeepLinkActionListener listener = _listener;
        if (listener != null) {
            if (listener.onDeepLinkUrlInvoked(deepLinkUrl)) {
                return DeepLinkLaunchResult.LaunchSuccess;
            }
        }

        // Get the baseFeature type of the deep link that's being launched
        BaseFeatureType baseFeatureType = getBaseFeatureFromUrl(deepLinkUrl);
        // Null means an empty url, no logged-in user, or a url not starting with the prefix.
        if (baseFeatureType == null) {

            // The given url is not a valid deep link url or something went wrong
            return DeepLinkLaunchResult.LaunchFailedUnknown;
        }

        if (baseFeatureType == BaseFeatureType.UNSUPPORTED) {

            // The given deep link is not supported
            return DeepLinkLaunchResult.LaunchFailedUnsupported;
        }
        // Security is checked before server support, so a feature failing both reports
        // LaunchFailedNoSecurity.
        if (!baseFeatureType.isSecurityEnabled()) {

            // The base feature that the deep link requires can't be opened in this context, and should provide security enabled feedback
            return DeepLinkLaunchResult.LaunchFailedNoSecurity;
        }

        if (!baseFeatureType.isServerSupported()) {

            // The base feature that the deep link requires is not supported by the server, so we can't launch it
            return DeepLinkLaunchResult.LaunchFailedUnsupported;
        }

        // Launch the correct activity into the feature
        Intent intent = new Intent(context, baseFeatureType.getActivityClass());
        // The feature may add extras or flags before the activity starts.
        baseFeatureType.modifyIntent(intent);
        context.startActivity(intent);
        return DeepLinkLaunchResult.LaunchSuccess;
    }

    /**
     * Return whether the given url contains a valid deep link that the app understands
     *
     * @return whether the given url is able to be provided to launchActivityForDeepLink
     */
    public static boolean isDeepLinkUrl(String url) {
        // True for any prefixed url while a user is logged in, including unknown links, since
        // those map to BaseFeatureType.UNSUPPORTED rather than null. Launching may still fail.
        return getBaseFeatureFromUrl(url) != null;
    }

    /**
     * Get an error message appropriate for the given deep link launch result
     *
     * @param context
     * @param launchResult
     * @return Error message appropriate for the given deep link launch result
     */
    public static String getErrorMessageForDeepLinkLaunchResult(Context context, DeepLinkLaunchResult launchResult) {
        // LaunchSuccess has no case and yields an empty string.
        String errorMessage = "";
        switch (launchResult) {
            case LaunchFailedNoSecurity:
                errorMessage = context.getString(R.string.wp_deeplink_nosecurity);
                break;
            case LaunchFailedUnknown:
            case LaunchFailedUnsupported:
                errorMessage = context.getString(R.string.wp_deeplink_notsupported);
                break;
        }
        return errorMessage;
    }

    /**
     * Returns that base feature for this type of url.
     * @return The base feature for the url, or null if the url is not valid
     */
    @Nullable
    static BaseFeatureType getBaseFeatureFromUrl(String url) {
        if(StringUtil.isNullOrEmpty(url)) return null;

        // Make sure we have a current user ... if there is none, the deep link will be treated as invalid
        if (Session.getUser() == null) {

            // No current user on the android instance means we can't launch a deep link
            return null;
        }

        // Need to cut out the prefix of the url to get which feature the deep link is trying to launch
        String deepLinkPrefix = DeepLinkManager.EpicHttpUrlPrefix;
        // Lower-cased so the prefix and modes match whatever case the url uses.
        String lowercaseUrl = StringUtil.usLowerCase(url);

        int prefixIndex = lowercaseUrl.indexOf(deepLinkPrefix);
        // Rejects urls where the prefix appears later than the start (index above 0), not only
        // urls where it is missing.
        if (prefixIndex != 0) {

            // The deep link doesn't start with what we expect
            return null;
        }
        lowercaseUrl = lowercaseUrl.substring(prefixIndex + deepLinkPrefix.length());

        /*
            Url's can have parameters which do not actually affect the deep link functionality to find the base feature.
            Ex.) /appointments;naid-SOMEAUDITID[1234]

            Since we only care the base feature we strip away any possible parameters to get /appointments
            This means the base deep link type cannot have [ or ] in it or it will get chopped off
            With this implementation, a deep link type would have to be the last part in the url.
        */
        int index = lowercaseUrl.indexOf('[');
        // Only the first '[' counts and everything from it on is dropped. What remains must equal
        // a mode exactly, with nothing after it.
        if (index != -1){
            lowercaseUrl = lowercaseUrl.substring(0, index);
        }

        // Text matching no mode yields BaseFeatureType.UNSUPPORTED, not null, which
        // launchActivityForDeepLink reports as LaunchFailedUnsupported.
        return DeepLinkType.getEnum(lowercaseUrl).getBaseFeature();
    }
}
