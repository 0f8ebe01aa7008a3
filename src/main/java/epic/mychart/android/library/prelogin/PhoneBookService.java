package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Services for getting a phonebook for usage when selecting an organization.
 */
public final class PhoneBookService {
    /**
     * One of these is called per getPhonebook request. On the asynchronous path, a null callback
     * is skipped.
     */
    interface IGetPhonebookCallback {
        void onGetPhonebook(ObjectList<WebServer> list);
        void onFailPhonebook(CallInformation callInformation);
    }

    private PhoneBookService() {}

    /**
     * Ordered oldest to most recent login, and persisted as one '^'-joined string.
     */
    private static final List<String> LOGIN_ORG_IDS = new ArrayList<>();
    private static boolean sLoginOrgIdsSetup = false;

    /**
     * Populates LOGIN_ORG_IDS with the values stored on the last {@link #addLoginOrgId()} call
     * and marks them as set up.
     */
    public static void initLoginOrgIds() {
        // Loads from storage only once. Later calls leave the in-memory list as it is.
        if (!sLoginOrgIdsSetup) {
            String loginOrganizationIds = Storage.getApplicationString("KeyLoginOrganizationIdList", "");
            if (!StringUtils.isNullOrWhiteSpace(loginOrganizationIds)) {
                // split takes a regex, so ^ must be escaped. Blank pieces are skipped.
                for (String s : loginOrganizationIds.split("\\^")) {
                    if (!StringUtils.isNullOrWhiteSpace(s)) {
                        LOGIN_ORG_IDS.add(s);
                    }
                }
            }
        }
        sLoginOrgIdsSetup = true;
    }

    /**
     * Updates the login organization id by getting it from {@link CustomStrings#getOrgId()}
     * then adding it to the end of the LOGIN_ORG_IDS list.
     */
    public static void addLoginOrgId() {
        String currentLoginOrgId = CustomStrings.getOrgId();
        // Removing before adding moves an existing id to the end, so each id appears once; e.g.
        // [A, B, C] plus B becomes [A, C, B].
        LOGIN_ORG_IDS.remove(currentLoginOrgId);
        LOGIN_ORG_IDS.add(currentLoginOrgId);

        Storage.setApplicationString("KeyLoginOrganizationIdList", TextUtils.join("^", LOGIN_ORG_IDS));
    }

    /**
     * Searches the login organization ids, most recent first, for one that equals textSearch or
     * starts with textSearch followed by -.
     * @param textSearch {String} The text that will be looked to see if there's a match.
     * @return A {@link String} that represents an organization id of a previously logged in user,
     * if there's a match. Otherwise, it returns an empty string.
     */
    public static String searchLoginOrgId(String textSearch) {
        // A search for "abc" matches "abc" or "abc-2" but not "abcd". The most recent match wins.
        String dashedOrgId = textSearch + "-";
        for (int i = LOGIN_ORG_IDS.size() - 1; i >= 0; --i) {
            String orgId = LOGIN_ORG_IDS.get(i);
            if (orgId.equals(textSearch) || orgId.startsWith(dashedOrgId)) {
                return orgId;
            }
        }
        return "";
    }

    /**
     * Gets the phonebook, optionally using a remote user settings file that the user selected.
     *
     * @param context The context we're getting the phonebook in.
     * @param getPhonebookCallback IGetPhonebookCallback containing methods that get invoked with the WebServer list
     * that we got from the file.
     */
    static void getPhonebook(final Context context, final IGetPhonebookCallback getPhonebookCallback) {
        final WebServer ws = WebServer.createBrandedServerItem(context);

        // Without a branded server item, or with a valid custom phonebook, the list is fetched. A
        // branded item is then put first.
        if (ws == null || PreLoginUtil.hasValidCustomPhonebook()) {
            CustomAsyncTask<ObjectList<WebServer>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<WebServer>>() {
                @Override
                public void onTaskCompleted(ObjectList<WebServer> webServerObjectList) {
                    if (ws != null) {
                        webServerObjectList.getObjectList().add(0, ws);
                    }
                    if (getPhonebookCallback != null) {
                        getPhonebookCallback.onGetPhonebook(webServerObjectList);
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInformation) {
                    if (getPhonebookCallback != null) {
                        getPhonebookCallback.onFailPhonebook(callInformation);
                    }
                }
            });
            task.getPhoneBook();
        } else {
            // Only the branded server is returned. The callback runs synchronously here and is not
            // null-checked.
            ObjectList<WebServer> list = new ObjectList<>(1);
            list.getObjectList().add(ws);
            getPhonebookCallback.onGetPhonebook(list);
        }
    }
}
