package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.logout.LogoutRequest;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.timer.IdleTimer;
import epic.mychart.android.library.timer.TicketTimer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A library utility class for the session, intents, images and formatting used by many screens.
 */
public final class GenericUtil {

    /**
     * The web service that ends the session on the server (MyChart 2018 service, body {@link LogoutRequest}).
     */
    private static final String LOGOUT_SERVICE = "logout";

    private static final String PLAY_STORE_APP_URI = "market://details?id=";
    private static final String PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Patient photos are decoded no larger than this many pixels on a side.
     */
    private static final int PATIENT_PHOTO_MAX_SIZE = 400;

    /**
     * Size of attachment thumbnails, in dp.
     */
    private static final int THUMBNAIL_SIZE_DP = 96;

    private static final String KEY_PATIENT_NICKNAME = "patientNickname";

    private GenericUtil() {
    }

    //region Session

    /**
     * @return true if a user is logged in and holds a ticket from the server.
     */
    public static boolean isLoggedIn() {
        return Session.getUser() != null && !StringUtil.isNullOrEmpty(Session.getAuthTicket());
    }

    /**
     * Tells whether texts about this patient speak of the patient in the third person ("Your
     * child has ...") rather than to the user ("You have ..."): true for a proxy subject, or for
     * anyone when the user is not a patient.
     */
    public static boolean isPatientSubject(IWPPatient patient) {
        return Session.inProxyContext(Session.getPatientIndex(patient));
    }

    /**
     * Adds an item to the audit log of the session. Items are sent to the server in batches.
     * Nothing is logged when no one is logged in.
     */
    public static void audit(AuditLogItem item) {
        AuditLog auditLog = Session.getAuditLog();
        if (auditLog != null) {
            auditLog.addLog(item);
        }
    }

    /**
     * Logs the user out: stops the idle and ticket timers, stops requests that need a ticket,
     * and tells the server, sending the audit items not sent yet. The session is cleared once the
     * server has answered (or at once when no one is logged in).
     *
     * @param activity The activity the logout starts from.
     */
    public static void doLogout(Activity activity) {
        CustomAsyncTask.sIsLoggingOut = true;
        IdleTimer.stopTimer();
        TicketTimer.stopTimer();

        if (!isLoggedIn()) {
            Session.clear();
            return;
        }

        AuditLog auditLog = Session.getAuditLog();
        List<AuditLogItem> auditItems = auditLog != null ? auditLog.getAndClearLogs() : null;
        String xml;
        try {
            xml = new LogoutRequest(DateUtil.dateToString(null, new Date(), DateUtil.DateFormatType.SERVER), auditItems).getXml();
        } catch (IOException e) {
            xml = null;
        }

        // From here on the user counts as logged out; the ticket stays for the logout request.
        Session.setLoggedOut();
        if (xml == null) {
            Session.clear();
            return;
        }

        CustomAsyncTask<String> logoutTask = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                clearSessionIfLoggedOut();
            }

            @Override
            public void onTaskFailed(CallInformation callInformation) {
                clearSessionIfLoggedOut();
            }
        });
        logoutTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        logoutTask.setShowDialog(false);
        logoutTask.postBackground(LOGOUT_SERVICE, xml);
    }

    private static void clearSessionIfLoggedOut() {
        // Someone who logged in again while the request ran keeps the new session.
        if (Session.getUser() == null) {
            Session.clear();
        }
    }

    /**
     * Opens the login screen (the library's idle-timeout screen) on top of a cleared back stack and
     * finishes the activity.
     */
    public static void goToLoginIntent(Activity activity) {
        Intent intent = new Intent(activity, MyChartManager.getIdleTimeoutActivityClassInternal());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Constants.EXTRAS_LOGGINGOUT, true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * @return the User-Agent header value for web service calls.
     */
    public static String getUserAgentString() {
        return UserAgentProvider.getInstance().getUserAgentString();
    }
    //endregion

    //region Storage keys

    /**
     * @return the application setting key of the patient's photo Uri.
     */
    public static String userIconString(String wprId) {
        return Constants.PREF_ICON_URI + "#" + wprId;
    }

    /**
     * @return the application setting key of the patient's colour (a palette index or an ARGB colour).
     */
    public static String userColorString(String wprId) {
        return Constants.PREF_USER_COLOR + "#" + wprId;
    }

    /**
     * @return the application setting key of the patient's nickname.
     */
    public static String patientNicknameKey(String wprId) {
        return KEY_PATIENT_NICKNAME + "#" + wprId;
    }

    /**
     * @return the application setting key of whether the patient allowed arrival by location.
     */
    public static String patientEnableGeolocationKey(String wprId) {
        return Constants.PREF_GEOLOCATION_ENABLED + "#" + wprId;
    }

    /**
     * @return the application setting key of whether the logged-in user has seen the arrival by
     * location introduction.
     */
    public static String patientGeolocationAlertShownKey() {
        return Constants.PREF_GEOLOCATION_INTRO_SHOWN + "#" + Session.getUserWprId();
    }

    /**
     * Gives each patient without a stored colour one from the palette, starting at the
     * organization's default colour and going on in list order.
     */
    public static void setupDefaultColors(List<PatientAccess> patients, int paletteSize) {
        if (patients == null || paletteSize <= 0) {
            return;
        }
        int defaultColorIndex = Session.getDefaultPtColor();
        for (int i = 0; i < patients.size(); i++) {
            String key = userColorString(patients.get(i).getAccountId());
            if (Storage.getApplicationInteger(key, -1) == -1) {
                Storage.setApplicationInteger(key, Math.abs(defaultColorIndex + i) % paletteSize);
            }
        }
    }
    //endregion

    //region Views

    /**
     * Shows the value in the view, or hides the view when the value is blank.
     *
     * @return true if the view is shown.
     */
    public static boolean showIfPresent(TextView view, CharSequence value) {
        return showIfPresent(view, value, value);
    }

    /**
     * Shows the display text in the view when the value is present, or hides the view when the
     * value is blank.
     *
     * @return true if the view is shown.
     */
    public static boolean showIfPresent(TextView view, CharSequence value, CharSequence displayText) {
        if (StringUtils.isNullOrWhiteSpace(value)) {
            view.setVisibility(View.GONE);
            return false;
        }
        view.setText(displayText);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Puts the text in the text view and shows its container, or hides the container when the
     * text is blank.
     *
     * @return true if the container is shown.
     */
    public static boolean showIfPresent(View container, TextView view, CharSequence text) {
        if (StringUtils.isNullOrWhiteSpace(text)) {
            container.setVisibility(View.GONE);
            return false;
        }
        view.setText(text);
        container.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Turns the screenshot protection of the activity's window off (enabled) or on.
     */
    public static void setScreenshot(Activity activity, boolean enabled) {
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Tells whether the bundle is state saved by an earlier instance of the activity, and makes
     * the activity's classes available for reading it.
     */
    public static boolean isSavedInstance(Bundle savedInstanceState, Activity activity) {
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            return false;
        }
        savedInstanceState.setClassLoader(activity.getClassLoader());
        return true;
    }
    //endregion

    //region Intents

    /**
     * @return true if some activity on the device can handle the intent.
     */
    public static boolean isIntentSafe(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Makes an intent for an app's activity. Without a class name it is the app's launch intent;
     * when the app is not installed the intent still names the package, so
     * {@link #launchIntentOrPlayStore} can send the user to the store.
     *
     * @param className A full class name, or one starting with "." relative to the package.
     */
    public static Intent makeIntentFromPackageAndClassName(Context context, String packageName, String className) {
        Intent intent = null;
        if (StringUtil.isNullOrEmpty(className)) {
            if (!StringUtil.isNullOrEmpty(packageName)) {
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (intent == null) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                if (!StringUtil.isNullOrEmpty(packageName)) {
                    intent.setPackage(packageName);
                }
            }
        } else {
            String fullClassName = className.startsWith(".") ? packageName + className : className;
            intent = new Intent();
            intent.setClassName(packageName, fullClassName);
        }
        return intent;
    }

    /**
     * Starts the intent. If nothing on the device can handle it and it is meant for an app, the
     * app's store page is opened instead; otherwise the user is told no app can open it.
     *
     * @param activity    The activity to start from.
     * @param intent      The intent to start.
     * @param title       The name of what is opened (e.g. the app's name).
     * @param forResult   Whether to start it for a result.
     * @param requestCode The request code, when started for a result.
     * @param featureType The kind of feature the intent opens.
     */
    public static void launchIntentOrPlayStore(Activity activity, Intent intent, String title, boolean forResult,
                                               int requestCode, CustomFeature.WPFeatureType featureType) {
        if (isIntentSafe(activity, intent)) {
            try {
                if (forResult) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
                return;
            } catch (ActivityNotFoundException e) {
                // Falls through to the store or the message below.
            }
        }

        String packageName = getPackageName(intent);
        if (featureType == CustomFeature.WPFeatureType.APP && !StringUtil.isNullOrEmpty(packageName)) {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_APP_URI + packageName));
            if (!isIntentSafe(activity, storeIntent)) {
                storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_WEB_URL + packageName));
            }
            if (isIntentSafe(activity, storeIntent)) {
                activity.startActivity(storeIntent);
                return;
            }
        }

        Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
    }

    private static String getPackageName(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (intent.getPackage() != null) {
            return intent.getPackage();
        }
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
    }

    /**
     * Opens the dialer with the phone number filled in.
     */
    public static void makeCall(Activity activity, String phoneNumber) {
        if (StringUtil.isNullOrEmpty(phoneNumber)) {
            return;
        }
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber.trim(), null));
        if (isIntentSafe(activity, dialIntent)) {
            activity.startActivity(dialIntent);
        } else {
            Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a map app with directions to the address, and audits it.
     *
     * @param auditComment Says where the directions were asked for, e.g. "for pharmacy".
     * @param view         A view of the screen, used to tell the user when no map app is present.
     */
    public static void getDirectionsToAddress(Activity activity, String address, String auditComment, View view) {
        openDirections(activity, Uri.parse("geo:0,0?q=" + Uri.encode(address)), auditComment, view);
    }

    /**
     * Opens a map app with directions to the location, labelled with the address, and audits it.
     */
    public static void getDirectionsToAddress(Activity activity, String address, String auditComment, View view,
                                              double latitude, double longitude) {
        String position = latitude + "," + longitude;
        String query = StringUtil.isNullOrEmpty(address) ? position : position + "(" + address + ")";
        openDirections(activity, Uri.parse("geo:" + position + "?q=" + Uri.encode(query)), auditComment, view);
    }

    private static void openDirections(Activity activity, Uri geoUri, String auditComment, View view) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        if (isIntentSafe(activity, mapIntent)) {
            audit(new AuditLogItem(AuditLogItem.LogType.DrivingDirections, AuditLogItem.CommandActionType.Get, auditComment));
            activity.startActivity(mapIntent);
        } else if (view != null) {
            Snackbar.make(view, R.string.wp_generic_missingapplicationbrowser, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Text

    /**
     * Splits a list such as "A^B^" at the delimiter, leaving out empty items.
     */
    public static List<String> parseDelimited(String delimitedString, char delimiter) {
        List<String> items = new ArrayList<>();
        if (StringUtil.isNullOrEmpty(delimitedString)) {
            return items;
        }
        for (String item : delimitedString.split(Pattern.quote(String.valueOf(delimiter)))) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * @return the names of the categories, in order.
     */
    public static List<String> getNamesFromCategoryList(List<Category> categories) {
        List<String> names = new ArrayList<>();
        if (categories != null) {
            for (Category category : categories) {
                names.add(category.getName());
            }
        }
        return names;
    }

    /**
     * @return the service areas the patient may use, as one list in the user's language (e.g.
     * "North, South").
     */
    public static String getDisplayableServiceAreaString(Context context, PatientAccess patient) {
        if (patient == null) {
            return "";
        }
        String separator = CustomStrings.get(context, CustomStrings.StringType.ListSeparatorPrimary);
        return StringUtil.combine(patient.getAllowedServiceAreas(), separator);
    }

    /**
     * Formats an amount of money in the formatter locale, e.g. "$1,234.50". Null gives "".
     */
    public static String getFormattedCurrency(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        return NumberFormat.getCurrencyInstance(LocaleUtil.getFormatterLocale()).format(amount);
    }

    /**
     * Formats an amount of money sent by the server as text (e.g. "1234.5"). Text that is not an
     * amount is returned as it is.
     */
    public static String getFormattedCurrencyFromString(String amount) {
        if (StringUtils.isNullOrWhiteSpace(amount)) {
            return "";
        }
        try {
            return getFormattedCurrency(new BigDecimal(amount.trim()));
        } catch (NumberFormatException e) {
            try {
                return getFormattedCurrency(BigDecimal.valueOf(LocaleUtil.parseDecimal(amount.trim())));
            } catch (ParseException parseException) {
                return amount;
            }
        }
    }

    /**
     * Formats the number in the default locale with grouping separators and exactly the given
     * number of decimals, e.g. 1717.5 with 1 decimal gives "1,717.5".
     */
    public static String formatDouble(double value, int decimals) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(value);
    }

    /**
     * Formats the number in the default locale without grouping separators, rounded to at most
     * the given number of decimals and without trailing zeros, e.g. 1717.50 with 2 decimals gives "1717.5".
     */
    public static String shortenDouble(double value, int decimals) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(value);
    }
    //endregion

    //region Encoding and streams

    /**
     * Encodes the first length bytes as Base64 on one line (no line breaks).
     */
    public static String encodeToString(byte[] bytes, int length) {
        return Base64.encodeToString(bytes, 0, length, Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text (line breaks allowed). Null gives null.
     */
    public static byte[] decodeBase64String(String base64) {
        if (base64 == null) {
            return null;
        }
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * Closes the closeable, ignoring null and any error.
     */
    public static void closeCloseable(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Nothing more can be done with a stream that fails to close.
        }
    }
    //endregion

    //region Images

    /**
     * Loads a patient photo from a Uri, scaled down to at most 400 pixels on a side.
     *
     * @return the photo, or null if it cannot be read.
     */
    public static Bitmap getPtBitmapFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        CustomBitmapFactory.DecodedBitmap decoded = null;
        // A second pass is needed when the first could only measure the image.
        for (int pass = 0; pass < 2; pass++) {
            InputStream stream = null;
            try {
                stream = context.getContentResolver().openInputStream(uri);
                if (stream == null) {
                    return null;
                }
                decoded = CustomBitmapFactory.decodeBitmapStream(stream, PATIENT_PHOTO_MAX_SIZE, PATIENT_PHOTO_MAX_SIZE, decoded);
            } catch (Exception e) {
                return null;
            } finally {
                closeCloseable(stream);
            }
            if (decoded == null || decoded.hasBitmap() || !decoded.hasSampleSize()) {
                break;
            }
        }
        return decoded != null && decoded.hasBitmap() ? decoded.getBitmap() : null;
    }

    /**
     * Loads the photo of the patient at the index: the one the user picked on this device if
     * any, else the one from the server.
     *
     * @return the photo, or null if the patient has none.
     */
    public static Bitmap loadUserBitmap(Context context, int patientIndex) {
        PatientAccess patient = Session.getPatientAtIndex(patientIndex);
        if (patient == null) {
            return null;
        }
        String storedUri = Storage.getApplicationString(userIconString(patient.getAccountId()), null);
        if (!StringUtil.isNullOrEmpty(storedUri)) {
            Bitmap bitmap = getPtBitmapFromUri(context, Uri.parse(storedUri));
            if (bitmap != null) {
                return bitmap;
            }
        }
        return patient.getPhoto(context);
    }

    /**
     * @return a square thumbnail of the image file, or null if it cannot be read.
     */
    public static Bitmap getImageThumbnail(Context context, String path) {
        if (StringUtil.isNullOrEmpty(path)) {
            return null;
        }
        int size = Math.round(UiUtil.dpToPx(context, THUMBNAIL_SIZE_DP));
        CustomBitmapFactory.DecodedBitmap decoded = null;
        for (int pass = 0; pass < 2; pass++) {
            InputStream stream = null;
            try {
                stream = new FileInputStream(path);
                decoded = CustomBitmapFactory.decodeBitmapStream(stream, size, size, decoded);
            } catch (Exception e) {
                return null;
            } finally {
                closeCloseable(stream);
            }
            if (decoded == null || decoded.hasBitmap() || !decoded.hasSampleSize()) {
                break;
            }
        }
        if (decoded == null || !decoded.hasBitmap()) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(decoded.getBitmap(), size, size);
    }

    /**
     * @return a frame of the video file as a thumbnail, or null if it cannot be read.
     */
    public static Bitmap getVideoThumbnail(String path) {
        if (StringUtil.isNullOrEmpty(path)) {
            return null;
        }
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
    //endregion
}
