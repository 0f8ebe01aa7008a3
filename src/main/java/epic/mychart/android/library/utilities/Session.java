package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.DeviceService;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A system for quick retrieval of objects from various dictionaries within the app
 */
public final class Session
{
    //region Constants
    /**
     * Key for storing the title of this website that matches this user account and password
     */
    public static final String KEY_WEBSITENAME = "keep_websitename";

    /**
     * Key for storing the MyChart brand name
     */
    public static final String KEY_MYCHARTBRANDNAME = "keep_mychartbrandname";

    /**
     * Key for the accounts that the session is on
     */
    static final String KEY_PATIENT_ACCESS = "keep_sPatientAccess";

    /**
     * Key for storing allowed two factor destinations
     */
    static final String KEY_TWOFACTORALLOWEDDESTINATIONS = "keep_allowed";

    /**
     * Key for storing the current two factor login status
     */
    static final String KEY_TWOFACTORLOGINSTATUS = "keep_status";

    /**
     * Key for storing whether trusted devices are allowed
     */
    static final String KEY_ALLOWTRUSTEDDEVICE = "keep_trusted";

    /**
     * Key for a boolean representing whether or not the current user is logged in with SAML or not
     */
    public static final String KEY_USERLOGINWITHSAML = "keep_userloggedinwithsaml";

    /**
     * Key for a boolean representing whether or not the secondary log-in flow has been disabled for the user. This is for
     *  users who start log-in process using SAML.
     */
    public static final String KEY_SECONDARYLOGINDISABLED = "keep_secondarylogindisabled";

    /**
     * Key for saving and retrieving the user index
     */
    static final String KEY_USER_INDEX = "iLocalUserIndex";

    /**
     * Key for storing the upcoming appointment links, mapped by FDI ID
     */
    private static final String KEY_UPCOMINGAPPTLINKS = "keep_upcomingApptLinks";
    /**
     * Has the "keep_" prefix, so it is kept across proxy context switches.
     */
    public static final String KEY_UPCOMINGAPPTLINKS_LOADED = "keep_appointmentLinksLoaded";

    /**
     * Key for storing information about what features are enabled for a user
     */
    static final String KEY_FEATURES_2011 = "keep_features2011";
    static final String KEY_FEATURES_2012 = "keep_features2012";
    static final String KEY_FEATURES_2013 = "keep_features2013";
    static final String KEY_FEATURES_2015 = "keep_features2015";
    static final String KEY_FEATURES_2014 = "keep_features2014";
    static final String KEY_FEATURES_2016 = "keep_features2016";
    static final String KEY_FEATURES_2017 = "keep_features2017";
    static final String KEY_FEATURES_2018 = "keep_features2018";

    //Places to store global information like the current user and auth ticket information
    static final String KEY_USER = "keep_user";
    static final String KEY_ALLOWRXREFILL = "Keep_allowRxRefill";
    static final String KEY_LOGIN_STATUS = "login_status";
    static final String KEY_USERNAME = "keep_sPatientUsername";
    static final String KEY_TERMSCONDITIONS = "keep_login_termsconditions";
    public static final String KEY_AUTH_TICKET = "keep_sTicket";
    static final String KEY_SELECTED_METHOD = "keep_selectedMethod";
    static final String KEY_AUDIT_LOG = "keep_auditLog";
    static final String KEY_SHOW_NONPROD_WARNING = "keep_showNonProductionWarning";
    static final String KEY_FINLAND_ENV = "keep_finlandEnv";
    /**
     * Has no "keep_" prefix, so the medication list is discarded whenever the proxy context
     * changes.
     */
    private static final String KEY_MEDICATIONLIST = ".utilities.Session#KEY_MEDICATIONLIST";
    public static final String KEY_DEFAULTPTCOLOR = "keep_defaultcolor";

    private static final String KEY_SERVER = "keep_.utilities.Session#KEY_SERVER";
    private static final String KEY_SERVERCOLORS = "keep_.utilities.Session#KEY_SERVERCOLORS";

    /**
     * None of the flowsheet keys has the "keep_" prefix, so every flowsheet cache is cleared on a
     * proxy context switch.
     */
    private static final String KEY_FLOWSHEET_READINGS = ".utilities.Session#KEY_FLOWSHEET_READINGS";
    private static final String KEY_FLOWSHEET_READINGS_FULL_MAP = ".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP";
    private static final String KEY_FLOWSHEET_LAST_READINGS = ".utilities.Session#KEY_FLOWSHEET_LAST_READINGS";
    private static final String KEY_FLOWSHEET_ADJUSTED_ROWS = ".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS";

    /**
     * Key for storing the community consent status
     */
    public static final String KEY_COMMUNITY_CONSENT_STATUS = "keep_communityconsentstatus";
    private static final String KEY_REFRESH_ALL_HOME_ALERTS = "keep_Refresh_All_Home_Alerts";
    //endregion

    public static final int NON_PATIENT_PROXY_INDEX = -1;

    /**
     * Process-wide store shared by every caller. Keys are kept upper-case, so "keep_user" and
     * "KEEP_USER" name the same entry.
     */
    private static final Map<String, SessionItem> DICTIONARY = new HashMap<>();

    private Session()
    {
    }

    /**
     * Adds an item to a session
     *
     * @param key  The string key identifier of the object in the session
     * @param item The object to add to the session
     * @return Whether or not there an item was overwritten
     */
    public static boolean add(String key, Object item)
    {
        SessionItem i = new SessionItem(item);
        // Keys are upper-cased with Locale.US so that the same key maps to one entry on every
        // device locale. Default-locale casing can turn "i" into a dotted capital and break
        // lookups and the "KEEP_" prefix test. Returns true only when an existing entry was
        // replaced.
        return DICTIONARY.put(key.toUpperCase(Locale.US), i) != null;
    }

    /**
     * Checks if an item with the given key exists in the session
     *
     * @param key The string key identifier of the object
     * @return True if the item exists in the session, otherwise false
     */
    public static boolean exists(String key)
    {
        return DICTIONARY.containsKey(key.toUpperCase(Locale.US));
    }

    /**
     * Removes an item from the session
     *
     * @param key The string key identifier of the object to remove
     * @return true if the item was removed successfully else false
     */
    public static boolean remove(String key)
    {
        return DICTIONARY.remove(key.toUpperCase(Locale.US)) != null;
    }

    /**
     * Gets an item from the session
     *
     * @param key The string key identifier of the object to get
     * @return The stored object, or null if there is none
     */
    private static Object get(String key)
    {
        // Both the existence check and the lookup upper-case the key the same way, so callers may
        // pass keys in any case.
        if (!Session.exists(key))
        {
            return null;
        }
        SessionItem i = DICTIONARY.get(key.toUpperCase(Locale.US));
        return i != null ? i.getItem() : null;
    }

    /**
     * Removes all items from the session
     */
    public static void clear()
    {
        DICTIONARY.clear();
    }

    /**
     * Removes items whose keys don't start with "keep_". Used for switching to or from a proxy account.
     */
    private static void switchContext()
    {
        Iterator<Map.Entry<String, SessionItem>> iterator = DICTIONARY.entrySet().iterator();

        while (iterator.hasNext())
        {
            //Remove items from the dictionary unless the item's key starts with "keep_"
            if (!iterator.next().getKey().toUpperCase(Locale.US).startsWith("KEEP_"))
            {
                iterator.remove();
            }
        }
    }

    //region Accounts
    public static PatientAccess getCurrentPatient()
    {
        //It can be hard to tell from context what index and what reference that passing in was intended to reference and convention has not required one or the other
        //for any of the utility functions that get patient information - put a seatbelt in here to ensure consistent behaviour and ask for the patient index rather than an index into the array
        return getPatientAtIndex(getPatientIndex());
    }

    /**
     * Gets the patient at the particular index in the patient list
     * Index 0 is the patient, Index 1+ are proxies
     *
     * @param index The index we want to select out of the array of PatientAccess objects
     * @return PatientAccess object or null if there is no such patient at the desired index.
     */
    public static PatientAccess getPatientAtIndex(int index)
    {
        ArrayList<PatientAccess> patientAccessList = getPatientList();

        // Only indexes from 0 to size-1 are accepted. The unset index -1 and
        // NON_PATIENT_PROXY_INDEX both give null.
        if (patientAccessList != null && patientAccessList.size() > index && index >= 0)
        {
            PatientAccess patAccount = null;

            try
            {
                patAccount = patientAccessList.get(index);

            }
            catch (Exception e)
            {
                //Do nothing, return null
            }

            return patAccount;
        }

        return null;
    }

    /**
     * Return the patient object out of list of approved patient for the matching accountId
     *
     * @param accountId ID of the account to get
     * @return the PatientAccess associated with the given account or null if not found
     */
    public static PatientAccess getPatient(String accountId)
    {
        // getPatientList() never returns null, so an empty session simply falls through to null.
        // TextUtils.equals treats two nulls as equal, so a null accountId matches an account whose
        // ID is null.
        for (PatientAccess patientAccess : getPatientList())
        {
            if (TextUtils.equals(accountId, patientAccess.getAccountId()))
            {
                return patientAccess;
            }
        }

        return null;
    }

    public static ArrayList<PatientAccess> getPatientList()
    {
        Object objPats = get(KEY_PATIENT_ACCESS);
        // When no list is stored, this returns a new empty list that is not put into the session.
        // Adding to that list changes nothing. A stored list is returned as is, so changing it
        // changes the session.
        return objPats != null ? ((ArrayList<PatientAccess>) objPats)
                               : new ArrayList<PatientAccess>();
    }

    /**
     * Gets the current patient index
     */
    public static int getPatientIndex()
    {
        Integer index = (Integer) get(KEY_USER_INDEX);
        // -1 means no patient index has been chosen yet.
        return index != null ? index : -1;
    }

    /**
     * Gets the index of the given patient in the patient list.  Returns -1 if the patient isn't in the list.
     */
    public static int getPatientIndex(@NonNull IWPPatient patient)
    {
        // Looks the patient up with indexOf, so the result is -1 when no list entry equals the
        // given patient.
        return getPatientList().indexOf(patient);
    }

    /**
     * Gets a value indicating whether the current patient index is in a proxy context
     */
    public static boolean inProxyContext()
    {
        return inProxyContext(getPatientIndex());
    }

    public static boolean inProxyContext(int index)
    {
        // Any index other than 0 counts as proxy context, including -1. Index 0 also counts when
        // the logged-in user is not a patient.
        return (index != 0 || isNPP());
    }

    /**
     * Gets a value indicating whether the user logged in is an NPP
     */
    public static boolean isNPP()
    {
        AuthenticateResponse u = getUser();
        return (u != null && !u.isPatient());
    }

    /**
     * Gets the current authenticated user information
     */
    public static AuthenticateResponse getUser()
    {
        return (AuthenticateResponse) get(KEY_USER);
    }

    public static void setLoggedOut()
    {
        // Only the user entry is removed. The patient list, index, ticket and caches stay until
        // clear() or a context switch.
        remove(KEY_USER);
    }

    /**
     * Returns the AuthenticatedResponse user wrapped in a PatientAccess
     */
    public static IWPPatient getUserAccess()
    {
        return new PatientAccess(getUser());
    }
    //endregion

    //region Features

    /**
     * Returns true if a feature is enabled
     *
     * @param feature The string key of the feature to lookup
     * @return Whether or not the feature is enabled
     */
    public static boolean isFeatureEnabled(String feature)
    {
        PatientAccess currentPatient = getCurrentPatient();
        return isFeatureEnabled(feature, currentPatient);
    }

    public static boolean isFeatureEnabled(String feature, IWPPatient patient)
    {
        // The instanceof test also rejects null. Any IWPPatient that is not a PatientAccess
        // reports every feature as disabled.
        return (patient != null && patient instanceof PatientAccess && ((PatientAccess) patient).getEnabled().contains(feature));
    }

    public static boolean isFeatureEnabled(String feature, int index)
    {
        PatientAccess currentPatient = getPatientAtIndex(index);
        return isFeatureEnabled(feature, currentPatient);
    }

    /**
     * Checks to see if any features in the provided set are enabled.
     *
     * @param features The features to check.
     * @param patient  The patient account to check.
     * @return Return true if we have no feature set to check or any feature is enabled. An empty set returns false.
     */
    private static boolean areAnyOfFeaturesEnabled(Set<String> features, IWPPatient patient)
    {
        // A null set means there are no restrictions and gives true. An empty set has no feature
        // to match and gives false.
        if (features == null)
        {
            return true;
        }

        for (String feature : features)
        {
            if (isFeatureEnabled(feature, patient))
            {
                return true;
            }
        }

        return false;
    }


    public static boolean areAnyOfFeaturesEnabled(Set<String> features, int index)
    {
        PatientAccess currentPatient = getPatientAtIndex(index);
        return areAnyOfFeaturesEnabled(features, currentPatient);
    }

    public static boolean areAnyOfFeaturesEnabled(Set<String> features)
    {
        PatientAccess currentPatient = getCurrentPatient();
        return areAnyOfFeaturesEnabled(features, currentPatient);
    }

    /**
     * Returns true if a feature is available
     *
     * @param f the feature to look up
     * @return Whether or not the feature is available
     */
    public static boolean isFeatureAvailable2014(AuthenticateResponse.Available2014Features f)
    {
        Long features = (Long) get(KEY_FEATURES_2014);
        // Every bit of the feature's value must be set, not just one. For example, with stored
        // features 0b1011, a value of 0b0011 gives true, while 0b0110 masks to 0b0010 and gives
        // false. A missing feature word always gives false.
        return features != null && (features & f.getValue()) == f.getValue();
    }

    public static boolean isFeatureAvailable2015(AuthenticateResponse.Available2015Features f)
    {
        Long features = (Long) get(KEY_FEATURES_2015);
        return features != null && (features & f.getValue()) == f.getValue();
    }

    public static boolean isFeatureAvailable2016(AuthenticateResponse.Available2016Features f)
    {
        Long features = (Long) get(KEY_FEATURES_2016);
        return features != null && (features & f.getValue()) == f.getValue();
    }

    public static boolean isFeatureAvailable2017(AuthenticateResponse.Available2017Features f)
    {
        Long features = (Long) get(KEY_FEATURES_2017);
        return (features != null && (features & f.getValue()) == f.getValue());
    }

    public static boolean isFeatureAvailable2018(AuthenticateResponse.Available2018Features f)
    {
        Long features = (Long) get(KEY_FEATURES_2018);
        return features != null && (features & f.getValue()) == f.getValue();
    }

    public static boolean hasUiRedesignFeaturesAvailable()
    {
        return isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PROVIDER_PHOTOS);
    }

    /**
     * Returns trues if a person can rx refill
     *
     * @return true (allowed) or false (not allowed)
     */
    public static boolean allowRxRefill()
    {
        // A missing flag reads as false. The null check must come first, because unboxing a null
        // Boolean throws.
        return get(KEY_ALLOWRXREFILL) != null && (Boolean) get(KEY_ALLOWRXREFILL);
    }
    //endregion

    //region Login

    /**
     * Gets the status from a log in attempt
     */
    public static AuthenticationService.LoginResult getLoginStatus()
    {
        return (AuthenticationService.LoginResult) get(KEY_LOGIN_STATUS);
    }

    //endregion

    //region Misc

    public static String getWprId()
    {
        return getWprId(Session.getPatientIndex());
    }

    public static String getWprId(int patientIndex)
    {
        PatientAccess current = getPatientAtIndex(patientIndex);
        // Returns an empty string rather than null when the index has no patient.
        return current == null ? "" : current.getAccountId();
    }

    /**
     * Returns the account_wprid of the logged in user
     */
    public static String getUserWprId()
    {
        AuthenticateResponse user = (AuthenticateResponse) get(KEY_USER);
        return user != null ? user.getAccountId() : "";
    }

    /**
     * Returns true if a warning about a non-production environment ever needs to be shown.
     */
    public static boolean shouldShowNonProductionWarning()
    {
        return get(KEY_SHOW_NONPROD_WARNING) != null && (Boolean) get(KEY_SHOW_NONPROD_WARNING);
    }

    /**
     * Returns true if the server environment was a Finland environment, false otherwise.
     */
    public static boolean isFinlandEnv()
    {
        return get(KEY_FINLAND_ENV) != null && (Boolean) get(KEY_FINLAND_ENV);
    }

    /**
     * Gets the name of the current patients
     */
    public static String getPatientName()
    {
        return getPatientName(Session.getPatientIndex());
    }

    /**
     * Returns the name of the patient at the passed in index
     *
     * @param index Index of the patient
     * @return The name of the patient, or an empty string if there is none
     */
    private static String getPatientName(int index)
    {
        List<PatientAccess> patList = (List<PatientAccess>) get(KEY_PATIENT_ACCESS);

        // A list entry may itself be null, so each entry is checked before its name is read.
        if (patList != null && index >= 0 && patList.size() > index && patList.get(index) != null)
        {
            return patList.get(index).getName();
        }

        return "";
    }

    /**
     * Gets the nickname of the current patient
     */
    public static String getPatientNickname()
    {
        return getPatientNickname(Session.getPatientIndex());
    }

    /**
     * Returns the nickname of the patient at the passed in index
     *
     * @param index Index of the patient
     * @return The nickname of the patient, or an empty string if there is none
     */
    public static String getPatientNickname(int index)
    {
        List<PatientAccess> patList = (List<PatientAccess>) get(KEY_PATIENT_ACCESS);

        if (patList != null && index >= 0 && patList.size() > index && patList.get(index) != null)
        {
            return patList.get(index).getNickname();
        }

        return "";
    }

    public static void changeProxyContext(int newPatientIndex)
    {
        // An unset index is treated as -1, the same default that getPatientIndex() uses.
        int currentIndex = (get(KEY_USER_INDEX) == null ? -1 : (int) get(KEY_USER_INDEX));
        // Re-selecting the current index does nothing. No audit entries are written and the
        // non-"keep_" caches are kept.
        if (currentIndex != newPatientIndex)
        {
            //log activity
            if (currentIndex > -1 && inProxyContext(currentIndex))
            {
                GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.ProxyExit, AuditLogItem.CommandActionType.Get, "Leaving proxy context"));
            }

            // The cleared data includes the stored user index, because its key has no "keep_"
            // prefix. The new index must therefore be added after this call, or it would be wiped
            // straight away.
            switchContext();
            add(KEY_USER_INDEX, newPatientIndex);

            // Switching to -1 still clears the per-patient data, but it writes no switch or
            // proxy-entry audit entries.
            if (newPatientIndex > -1)
            {
                // getWprId() reads the index stored on the line above, so this logs the new
                // patient's account ID. Moving the audit before the add would log the previous
                // patient instead.
                GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.SwitchContext, AuditLogItem.CommandActionType.Get, String.format("Child WPR ID: %s", getWprId()), true));

                if (inProxyContext(newPatientIndex))
                {
                    GenericUtil.audit(new AuditLogItem(AuditLogItem.LogType.ProxyEnter, AuditLogItem.CommandActionType.Get, "Entering proxy context"));
                }
            }
        }
    }

    public static int getPatientCount()
    {
        int count = 0;
        Object objPatList = get(KEY_PATIENT_ACCESS);

        // Anything stored under the key that is not a List counts as zero patients.
        if (objPatList instanceof List)
        {
            count = ((List) objPatList).size();
        }

        return count;
    }

    static String getAuthTicket()
    {
        return (String) get(KEY_AUTH_TICKET);
    }

    public static String getEncryptionMethod()
    {
        return (String) get(KEY_SELECTED_METHOD);
    }

    public static String getUsername()
    {
        return (String) get(KEY_USERNAME);
    }

    public static String getMyChartBrandName()
    {
        return (String) get(KEY_MYCHARTBRANDNAME);
    }

    public static String getWebsiteName()
    {
        String webSiteName = (String) get(KEY_WEBSITENAME);
        webSiteName = webSiteName == null ? "" : webSiteName;

        return webSiteName;
    }

    public static ArrayList<Medication> getMedicationList()
    {
        return (ArrayList<Medication>) get(KEY_MEDICATIONLIST);
    }

    public static void setMedicationList(List<Medication> medication)
    {
        add(Session.KEY_MEDICATIONLIST, medication);
    }

    public static void removeMedicationsList()
    {
        remove(Session.KEY_MEDICATIONLIST);
    }

    public static TermsConditionsEnum getTermsConditionsStatus()
    {
        return (TermsConditionsEnum) get(KEY_TERMSCONDITIONS);
    }

    public static AuthenticateResponse.TfaLoginStatus getTwoFactorLoginStatus()
    {
        return (AuthenticateResponse.TfaLoginStatus) get(KEY_TWOFACTORLOGINSTATUS);
    }

    public static String getTwoFactorDestinations()
    {
        return (String) get(KEY_TWOFACTORALLOWEDDESTINATIONS);
    }

    public static boolean isAllowTrustedDevice()
    {
        return get(KEY_ALLOWTRUSTEDDEVICE) != null && (Boolean) get(KEY_ALLOWTRUSTEDDEVICE);
    }

    /**
     * Whether or not secondary login flow is disabled for the user
     *
     * @return True if the user logged in with SAML and secondary login can't be enabled without a password, or if
     * secondary login has been disabled. False in any other case.
     */
    public static boolean isSecondaryLoginDisabled()
    {
        // && binds tighter than ||, so the stored flag disables secondary login on its own,
        // whatever the SAML state.
        return isSamlLogin() && !DeviceService.canSecondaryLoginBeEnabledWithoutPassword()
                || (get(KEY_SECONDARYLOGINDISABLED) != null && (Boolean) get(KEY_SECONDARYLOGINDISABLED));
    }

    /**
     * Whether or not the current user is logged in with securelogin, aka SAML.
     *
     * @return True if user is logged in with securelogin, otherwise false.
     */
    public static boolean isSamlLogin()
    {
        return get(KEY_USERLOGINWITHSAML) != null && (Boolean) get(KEY_USERLOGINWITHSAML);
    }

    public static Bitmap getPatientImage(@NonNull Context context, int patIndex)
    {
        PatientAccess patientAccess = getPatientAtIndex(patIndex);
        return patientAccess != null ? patientAccess.getPhoto(context) : null;
    }

    static void putPatientImage(int patIndex, Uri fileUrl)
    {
        PatientAccess patientAccess = getPatientAtIndex(patIndex);

        if (patientAccess != null)
        {
            patientAccess.setPatientImage(fileUrl);
        }
    }

    static int getDefaultPtColor()
    {
        // Returns 0 when no default colour has been stored.
        return get(KEY_DEFAULTPTCOLOR) == null ? 0 : (int) get(KEY_DEFAULTPTCOLOR);
    }

    static AuditLog getAuditLog()
    {
        return (AuditLog) get(KEY_AUDIT_LOG);
    }

    public static boolean isPatientImageDefined(@NonNull Context context, int patIndex)
    {
        PatientAccess patientAccess = getPatientAtIndex(patIndex);
        Bitmap bmp = (patientAccess != null ? patientAccess.getPhoto(context) : null);
        return bmp != null;
    }

    /**
     * Remove patient image for a particular patient index
     *
     * @param patientIndex Index of the patient
     */
    public static void removePatientImage(int patientIndex)
    {
        putPatientImage(patientIndex, null);
    }

    public static WebServer getServer()
    {
        return (WebServer) get(Session.KEY_SERVER);
    }

    public static ServerColors getServerColors()
    {
        return (ServerColors) get(Session.KEY_SERVERCOLORS);
    }

    public static int getActionBarTintColor()
    {
        ServerColors currColors = getServerColors();
        // Every colour getter returns 0 when no server colours are stored. Callers should treat 0
        // as unset.
        return currColors == null ? 0 : currColors.getActionBarTintColor();
    }

    public static int getStatusBarColor()
    {
        ServerColors currColors = getServerColors();
        return currColors == null ? 0 : currColors.getStatusBarTintColor();
    }

    public static int getPrimaryHeaderTextColor()
    {
        ServerColors currColors = getServerColors();
        return currColors == null ? 0 : currColors.getPrimaryHeaderTextColor();
    }

    public static int getSecondaryHeaderTextColor()
    {
        ServerColors currColors = getServerColors();
        return currColors == null ? 0 : currColors.getSecondaryHeaderTextColor();
    }

    public static int getBackgroundColor()
    {
        ServerColors currColors = getServerColors();
        return currColors == null ? 0 : currColors.getBackgroundColor();
    }

    public static int getTintColor()
    {
        ServerColors currColors = getServerColors();
        return currColors == null ? 0 : currColors.getTintColor();
    }

    public static int getTabBarSelectedItemColor()
    {
        ServerColors currColors = getServerColors();
        return currColors == null ? 0 : currColors.getTabBarSelectedItemColor();
    }

    public static int getServerThemeRes()
    {
        ServerColors colors = getServerColors();
        // Falls back to the light theme until setServer() has been called.
        return colors == null ? R.style.MyChartTheme_Light : colors.getTheme().getThemeResource();
    }

    public static void setServer(Context context, WebServer server)
    {
        // The server and its colours are stored together, and the colours are built from this
        // server at this moment. Both keys carry the "keep_" prefix, so they survive a proxy
        // switch.
        add(Session.KEY_SERVER, server);
        add(Session.KEY_SERVERCOLORS, new ServerColors(context, server));
    }
    //endregion

    //region Home
    public static void setUpcomingAppointmentLinks(List<CustomFeature> appointmentLinkList)
    {
        HashMap<String, CustomFeature> upcomingApptLinksMap = new HashMap<>();

        // The list must not be null. Entries with an empty or null FDI ID are skipped, and a
        // repeated FDI ID keeps the later entry. The whole map is replaced on each call.
        for (CustomFeature appointment : appointmentLinkList)
        {
            if (TextUtils.isEmpty(appointment.getFdiId()))
            {
                continue;
            }

            upcomingApptLinksMap.put(appointment.getFdiId(), appointment);
        }

        Session.add(Session.KEY_UPCOMINGAPPTLINKS, upcomingApptLinksMap);
    }

    public static HashMap<String, CustomFeature> getUpcomingAppointmentLinks()
    {
        // Returns null until setUpcomingAppointmentLinks() has run.
        return (HashMap<String, CustomFeature>) get(KEY_UPCOMINGAPPTLINKS);
    }

    /**
     * Retrieve a already responded flowsheet readings
     *
     * @param flowsheetId id of the flowsheet we're retrieving
     * @return previously loaded flowsheet readings
     */
    public static List<FlowsheetReading> getFlowsheetReadings(@NonNull String flowsheetId)
    {
        Object o = Session.get(Session.KEY_FLOWSHEET_READINGS);
        // Returns null both when nothing is cached and when this flowsheet has no entry. The cache
        // is dropped on any proxy switch, because its key lacks the "keep_" prefix.
        if (o == null)
        {
            return null;
        }
        else
        {
            Map<String, List<FlowsheetReading>> flowsheetReadingsMap = (Map<String, List<FlowsheetReading>>) o;
            return flowsheetReadingsMap.get(flowsheetId);
        }
    }

    public void clearFlowsheetReadings(@NonNull String flowsheetId)
    {
        Object o = Session.get(Session.KEY_FLOWSHEET_READINGS);
        if (o != null)
        {
            Map<String, List<FlowsheetReading>> flowsheetReadingsMap = (Map<String, List<FlowsheetReading>>) o;
            flowsheetReadingsMap.remove(flowsheetId);
        }
    }

    /**
     * Adds flowsheet readings to the session for use later without having to make a server
     * request
     *
     * @param flowsheetId       Id of the flowsheet readings belong to
     * @param flowsheetReadings readings that belong to that flowsheet
     */
    public static void addFlowsheetReadings(@NonNull String flowsheetId, @NonNull List<FlowsheetReading> flowsheetReadings)
    {
        Object map = Session.get(Session.KEY_FLOWSHEET_READINGS);
        if (map == null)
        {
            Session.add(Session.KEY_FLOWSHEET_READINGS, new HashMap<String, List<FlowsheetReading>>());
            map = Session.get(Session.KEY_FLOWSHEET_READINGS);
        }

        Map<String, List<FlowsheetReading>> flowsheetReadingsMap = (Map<String,
                List<FlowsheetReading>>) map;
        // The list is stored by reference, so later changes by the caller show up in the cache.
        flowsheetReadingsMap.remove(flowsheetId);
        flowsheetReadingsMap.put(flowsheetId, flowsheetReadings);
    }

    /**
     * Retrieve the stored flowsheet readings in a map format
     *
     * @param flowsheetId id of the flowsheet we're retrieving the map for
     * @return map of flowsheet key and its chosen response
     */
    public static Map<String, FlowsheetRowWithReadings> getFlowsheetReadingsFullMap(@NonNull String flowsheetId)
    {
        // The outer and inner maps are created on first use. The returned map is the stored one,
        // so callers fill it in place.
        Object map = Session.get(Session.KEY_FLOWSHEET_READINGS_FULL_MAP);

        //Initialize the map of flowsheet readings map by flowsheet id if necessary
        if (map == null)
        {
            Session.add(Session.KEY_FLOWSHEET_READINGS_FULL_MAP, new HashMap<String, Map<String, FlowsheetRowWithReadings>>());
            map = Session.get(Session.KEY_FLOWSHEET_READINGS_FULL_MAP);
            ((Map) map).put(flowsheetId, new HashMap<String, FlowsheetRowWithReadings>());
        }

        Map<String, Map<String, FlowsheetRowWithReadings>> flowsheetReadingsFullMap = (Map<String,
                Map<String, FlowsheetRowWithReadings>>) map;

        Map<String, FlowsheetRowWithReadings> mapForFlowsheet = flowsheetReadingsFullMap.get(flowsheetId);

        //Initialize the map of flowsheet rows by row id if necessary
        if (mapForFlowsheet == null)
        {
            flowsheetReadingsFullMap.put(flowsheetId, new HashMap<String, FlowsheetRowWithReadings>());
            mapForFlowsheet = flowsheetReadingsFullMap.get(flowsheetId);
        }

        return mapForFlowsheet;
    }

    /**
     * Retrieve the last readings per row from a flowsheet
     *
     * @param flowsheetId id of the flowsheet that we're retrieving last readings for
     * @return map of row name to most recently taken reading
     */
    public static Map<String, Date> getFlowsheetLastReadings(@NonNull String flowsheetId)
    {
        Object map = Session.get(Session.KEY_FLOWSHEET_LAST_READINGS);

        // Created on first use. The returned map is live, so callers record last-reading dates
        // directly into the session.
        if (map == null)
        {
            Session.add(Session.KEY_FLOWSHEET_LAST_READINGS, new HashMap<String, Map<String, Date>>());
            map = Session.get(Session.KEY_FLOWSHEET_LAST_READINGS);
            ((Map) map).put(flowsheetId, new HashMap<String, Date>());
        }

        Map<String, Map<String, Date>> flowsheetLastReadingsMap = (Map<String,
                Map<String, Date>>) map;

        Map<String, Date> flowsheetLastReadings = flowsheetLastReadingsMap.get(flowsheetId);

        //Initialize the map of flowsheet rows by row id if necessary
        if (flowsheetLastReadings == null)
        {
            flowsheetLastReadingsMap.put(flowsheetId, new HashMap<String, Date>());
            flowsheetLastReadings = flowsheetLastReadingsMap.get(flowsheetId);
        }

        return flowsheetLastReadings;
    }

    /**
     * Adds an adjusted (i.e. plus or minus sign selected, and then fields entered) row to be saved
     * later
     *
     * @param flowsheetId   id of flowsheet that is being adjusted
     * @param rowWithResult adjusted row to be saved
     */
    public static void addToAdjustedRowsWithReadings(@NonNull String flowsheetId, @NonNull FlowsheetRowWithReadings rowWithResult)
    {
        Object map = Session.get(Session.KEY_FLOWSHEET_ADJUSTED_ROWS);

        //Initialize the map of flowsheet adjusted rows by flowsheet id if necessary
        if (map == null)
        {
            Session.add(Session.KEY_FLOWSHEET_ADJUSTED_ROWS, new HashMap<String, List<FlowsheetRowWithReadings>>());
            map = Session.get(Session.KEY_FLOWSHEET_ADJUSTED_ROWS);
        }

        Map<String, List<FlowsheetRowWithReadings>> flowsheetAdjustedRowsByFlowsheetId = (Map<String,
                List<FlowsheetRowWithReadings>>) map;

        List<FlowsheetRowWithReadings> adjustedRowsForFlowsheet = flowsheetAdjustedRowsByFlowsheetId.get(flowsheetId);
        //Initialize the map of flowsheet rows by row id if necessary
        if (adjustedRowsForFlowsheet == null)
        {
            flowsheetAdjustedRowsByFlowsheetId.put(flowsheetId, new ArrayList<FlowsheetRowWithReadings>());
            adjustedRowsForFlowsheet = flowsheetAdjustedRowsByFlowsheetId.get(flowsheetId);
        }

        // Rows are appended with no duplicate check, so adding the same row twice saves it twice.
        adjustedRowsForFlowsheet.add(rowWithResult);
    }

    /**
     * Retrieves the list of flowsheet rows that need to be saved to the server
     * For adjusted rows ie rows that a plus or minus sign has been selected and then fields
     * entered
     *
     * @param flowsheetId id of the flowsheet we are trying to retrieve adjusted rows for
     * @return List of rows that need to be saved to the server
     */
    public static List<FlowsheetRowWithReadings> getAdjustedRowsWithReadings(@NonNull String flowsheetId)
    {
        Object map = Session.get(Session.KEY_FLOWSHEET_ADJUSTED_ROWS);

        //Initialize the map of flowsheet adjusted rows by flowsheet id if necessary
        if (map == null)
        {
            Session.add(Session.KEY_FLOWSHEET_ADJUSTED_ROWS, new HashMap<String, List<FlowsheetRowWithReadings>>());
            map = Session.get(Session.KEY_FLOWSHEET_ADJUSTED_ROWS);
        }

        Map<String, List<FlowsheetRowWithReadings>> flowsheetAdjustedRowsByFlowsheetId = (Map<String,
                List<FlowsheetRowWithReadings>>) map;

        // Asking for the rows creates an empty stored list for the flowsheet as a side effect. The
        // list returned is live.
        List<FlowsheetRowWithReadings> adjustedRowsForFlowsheet = flowsheetAdjustedRowsByFlowsheetId.get(flowsheetId);
        //Initialize the map of flowsheet rows by row id if necessary
        if (adjustedRowsForFlowsheet == null)
        {
            flowsheetAdjustedRowsByFlowsheetId.put(flowsheetId, new ArrayList<FlowsheetRowWithReadings>());
            adjustedRowsForFlowsheet = flowsheetAdjustedRowsByFlowsheetId.get(flowsheetId);
        }

        return adjustedRowsForFlowsheet;
    }

    /**
     * Clear cached data about flowsheets readings
     */
    public static void clearFlowsheetReadings()
    {
        // All four flowsheet caches are cleared together, so lookups for any flowsheet start empty
        // afterwards.
        Session.remove(Session.KEY_FLOWSHEET_READINGS);
        Session.remove(Session.KEY_FLOWSHEET_READINGS_FULL_MAP);
        Session.remove(Session.KEY_FLOWSHEET_LAST_READINGS);
        Session.remove(Session.KEY_FLOWSHEET_ADJUSTED_ROWS);
    }

    /**
     * Gets the community consent status
     *
     * @return The community consent status. If no status exists, defaults to NoStatus
     */
    public static CommunityUtil.CommunityConsentStatus getCommunityConsentStatus()
    {
        Object objConsentStatus = get(KEY_COMMUNITY_CONSENT_STATUS);

        // A missing status reads as NoStatus, never null. The key has the "keep_" prefix, so the
        // status survives a proxy switch.
        return objConsentStatus != null ? ((CommunityUtil.CommunityConsentStatus) objConsentStatus)
                                        : CommunityUtil.CommunityConsentStatus.NoStatus;
    }

    public static void setCommunityConsentStatus(CommunityUtil.CommunityConsentStatus communityConsentStatus)
    {
        Session.add(KEY_COMMUNITY_CONSENT_STATUS, communityConsentStatus);
    }

    /**
     * Sets whether or should not refresh All Your Home Alerts on app resume
     *
     * @param shouldRefreshAllAlertsOnResume whether to refresh all home alerts on app resume
     */
    public static void setRefreshAllAlertsOnResume(boolean shouldRefreshAllAlertsOnResume)
    {
        Session.add(KEY_REFRESH_ALL_HOME_ALERTS, shouldRefreshAllAlertsOnResume);
    }

    /**
     * Gets whether or should not refresh All Your Home Alerts on app resume
     *
     * @return whether or should not refresh All Your Home Alerts on app resume
     */
    public static boolean shouldRefreshAllAlertsOnResume()
    {
        Object shouldRefreshAllAlertsOnResume = get(KEY_REFRESH_ALL_HOME_ALERTS);

        // Defaults to false when the flag has never been set.
        return (shouldRefreshAllAlertsOnResume != null && (boolean) shouldRefreshAllAlertsOnResume);
    }
    //endregion

    /**
     * Whether or not the given index is valid for the current patient list.
     *
     * @param index The patient index.
     * @return True if the index is valid, otherwise false.
     */
    public static boolean isPatientIndexValid(int index)
    {
        // -1, the non-patient proxy index, is accepted as valid. With 3 patients, indexes -1 to 2
        // pass and 3 fails.
        return (index >= -1 && index < getPatientList().size());
    }
}
