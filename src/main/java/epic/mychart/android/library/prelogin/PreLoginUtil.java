package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.List;
import java.util.Locale;

/**
 * Utility class for commonly used pre-login features.
 */
public final class PreLoginUtil {
    private PreLoginUtil() {}

    /**
     * Adds a {@link WebServer} instance to the preferred web servers list.  Does nothing if the server
     * is null.  If the organization id is already present, this method does not add the server.
     *
     * @param server The {@link WebServer} instance to add to the list
     */
    static void addWebServerToPreferred(WebServer server) {
        if (server != null) {
            addWebServerToPreferred(server.getOrgId());
        }
    }

    /**
     * Adds an organization id to the preferred web servers list.  Does nothing if server id is null or empty.
     * If the server id is already present, this method does not add the server.
     *
     * @param orgId The server id to add to the list.
     */
    static void addWebServerToPreferred(String orgId) {
        // Ids are stored as one string with '^' after each, e.g. "A^B^".
        if (StringUtil.isNullOrEmpty(orgId)) {
            return;
        }
        final String key = "Preference_Webservers";
        String preferredServerIds = Storage.getApplicationString(key, "");
        String idSeparator = "^";
        // Already-present ids are not appended, so each id appears once.
        if (!StringUtil.contains(preferredServerIds, idSeparator, orgId, true)) {
            preferredServerIds += orgId + idSeparator;
        }
        Storage.setApplicationString(key, preferredServerIds);
    }

    /**
     * Stores the secondary login method.
     *
     * @param method The login method to store.
     */
    static void setSecondaryLoginMethod(LoginActivity.SecondaryLoginMethod method) {
        Storage.setApplicationInteger("secondaryLoginMethod", method.getIntValue());
    }

    /**
     * Gets the stored secondary login method.
     *
     * @return The stored login method.
     */
    static LoginActivity.SecondaryLoginMethod getSecondaryLoginMethod() {
        // 0 is read when nothing is stored and is mapped like any stored value.
        return LoginActivity.SecondaryLoginMethod.toSecondaryLoginMethod(Storage.getApplicationInteger("secondaryLoginMethod", 0));
    }

    /**
     * Clears the previously stored secondary login method.
     */
    static void clearSecondaryLoginMethod() {
        Storage.removeApplicationSetting("secondaryLoginMethod");
    }

    /**
     * Determines whether or not a valid custom phonebook exists so we can display the phonebook
     * of WebServers without showing the default server.
     *
     * @return boolean Whether or not a valid custom phonebook exists.
     */
    public static boolean hasValidCustomPhonebook() {
        String customServerUrl = Storage.getUserSettingString(MyChartManager.sPrefKeyCustomServer);
        if (!StringUtils.isNullOrWhiteSpace(customServerUrl)) {
            String lastPathSegment = Uri.parse(customServerUrl).getLastPathSegment();
            return !StringUtils.isNullOrWhiteSpace(lastPathSegment) && lastPathSegment.toLowerCase(Locale.US).endsWith(_XML);
        }
        return false;
    }

    /**
     * Adds the branded organization to the preferred orgIds in a branded app, then returns the unformatted list.
     *
     * @return The unformatted list of preferred orgIds
     */
    static String getPreferredOrgIds(Context context) {
        // In a branded app this writes the branded id into storage before reading, so the returned
        // list always includes it.
        if (MyChartManager.isBrandedApp()) {
            PreLoginUtil.addWebServerToPreferred(context.getString(R.string.Branding_OrganizationID));
        }
        return Storage.getApplicationString("Preference_Webservers", "");
    }

    /**
     * Returns the list of preferred organization Ids that the user has logged into.
     *
     * @param context The context we're running under.
     * @return A list of strings containing the preferred organization Ids.
     */
    static List<String> getPreferredOrgIdList(Context context) {
        String preferredLoginServers = getPreferredOrgIds(context);
        String delimiter = "^";
        // '^' matches the separator written by addWebServerToPreferred and replacePreferred.
        return GenericUtil.parseDelimited(preferredLoginServers, delimiter.charAt(0));
    }

    /**
     * Writes the server list specified to the preferred servers
     *
     * @param webServers The list of web servers to overwrite the preferred list with.
     */
    static void replacePreferred(List<WebServer> webServers) {
        // Replaces the whole list in the given order. An empty list stores "".
        StringBuilder sb = new StringBuilder();
        for (WebServer server : webServers) {
            sb.append(server.getOrgId());
            sb.append('^');
        }
        Storage.setApplicationString("Preference_Webservers", sb.toString());
    }

    /**
     * Whether the current user needs to see the disclaimer or terms and conditions
     *
     * @return Returns true if the disclaimer/terms/conditions screen must be displayed to the
     * user before they continue.
     */
    public static boolean isTermsAndConditionsRequired() {
        TermsConditionsEnum termsConditionsStatus = Session.getTermsConditionsStatus();
        // Only these three statuses require the screen; every other status lets the user continue.
        switch (termsConditionsStatus) {
            case PROXYDISCLAIMERONLY:
            case NEWTERMS:
            case UPDATEDTERMS:
                return true;
            default:
                return false;
        }
    }

    private static final String _XML = ".xml";
}
