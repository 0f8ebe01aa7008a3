package epic.mychart.android.library.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import epic.mychart.android.library.accountsettings.NotificationActivity;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MediaFile;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;

import java.util.List;
import java.util.Map;

/**
 * A utility class containing helper functions for generating various intents.
 */
public final class IntentUtil {

    // Flags.
    private static final int FLAG_ACTIVITY_NEW_DOCUMENT = 0x00080000;

    // Can't initialize this utility class.
    private IntentUtil() { }

    /**
     * Builds and returns an intent to get a file.
     *
     * @return an intent to get a file.
     */
    public static Intent getFileIntent() {
        // Build intent.
        Intent getFileIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // Set intent flags.
        getFileIntent.setFlags(FLAG_ACTIVITY_NEW_DOCUMENT);
        // Asks the picker to offer only content already present on the device.
        getFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        getFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getFileIntent.setType("file/*");
        getFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return getFileIntent;
    }

    /**
     * Builds and returns an intent to pick an image.
     *
     * @param imageTypes a string array of the MIME types of images to allow the user to pick.
     *
     * @return an intent to pick an image.
     */
    public static Intent getPickImageIntent(String[] imageTypes) {
        // Build intent.
        Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // Set intent flags.
        imageIntent.setFlags(FLAG_ACTIVITY_NEW_DOCUMENT);
        imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        AndroidApi.setMimeTypesForImage(imageIntent, imageTypes);
        imageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        imageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return imageIntent;
    }

    /**
     * Builds an returns an intent to take a photo using an external app.
     *
     * @param externalImageUri the URI of the location to save the image.
     *
     * @return an intent to take a photo.
     */
    public static Intent getTakeImageIntent(Uri externalImageUri) {
        // Build intent.
        Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Set intent flags.
        takeImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, externalImageUri);
        takeImageIntent.setFlags(FLAG_ACTIVITY_NEW_DOCUMENT);
        takeImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return takeImageIntent;
    }

    /**
     * Builds an returns an intent to pick a video.
     *
     * @param videoTypes the MIME types of videos to allow the user to pick.
     *
     * @return an intent to pick a video.
     */
    public static Intent getPickVideoIntent(String[] videoTypes) {
        // Build intent.
        Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);

        // Set intent flags.
        videoIntent.setFlags(FLAG_ACTIVITY_NEW_DOCUMENT);
        videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        AndroidApi.setMimeTypesForVideo(videoIntent, videoTypes);
        videoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        videoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return videoIntent;
    }

    /**
     * Builds an returns an intent to take a video using an external app.
     *
     * @param videoSizeLimit the maximum size in bytes of a video.
     *
     * @return an intent to take a video.
     */
    public static Intent getTakeVideoIntent(long videoSizeLimit) {
        // Build intent.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Set intent flags.
        if (videoSizeLimit > 0) {
            // The limit is added only when it is positive. Zero or a negative value leaves the
            // extra out, so the capture app applies its own limit.
            takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, videoSizeLimit);
        }
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // take low-quality video.
        takeVideoIntent.setFlags(FLAG_ACTIVITY_NEW_DOCUMENT);
        takeVideoIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return takeVideoIntent;
    }

    /**
     * Builds and returns an intent to view a URI. Use this any URI types other than http.
     * @param uri the URI to view.
     * @param mimeType the MIME type of the content, or null/empty to leave it unset.
     */
    public static Intent getViewIntent(Uri uri, String mimeType) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // Intent.setData and setType each clear the other, so when a MIME type is given both must
        // be set through setDataAndType. A null or empty type leaves the type unset.
        if (!StringUtil.isNullOrEmpty(mimeType)) {
            viewIntent.setDataAndType(uri, mimeType);
        } else {
            viewIntent.setData(uri);
        }
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return viewIntent;
    }

    /**
     * Builds and returns an intent to crop an image.
     *
     * @param context the context to use.
     * @param mediaFile the media file to crop.
     * @param width the height of the cropped image.
     * @param height the width of the cropped image.
     * @param outputFiles the map to populate with external files to store the cropped image.
     *
     * @return an intent to crop an image.
     */
    public static Intent getCropIntent(Context context, MediaFile mediaFile, int width, int height, Map<String, ExternalFile> outputFiles) {
        // Build intent.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // The type is set before the query so that only activities accepting images for the crop
        // action count.
        cropIntent.setType("image/*");

        // Check that there is something that can handle the intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cropIntent, 0);
        int cropListSize = list.size();

        // When no activity handles the crop action this returns null, and callers must check for
        // it.
        if (cropListSize > 0) {
            cropIntent.setData(mediaFile.getContentUri(context));

            // There is something that can handle the crop intent, add set more info for the intent.
            cropIntent.putExtra("outputX", height);
            cropIntent.putExtra("outputY", width);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("outputFormat", "JPEG");

            // Below API 24 the cropped result goes to a new permanent file, recorded in
            // outputFiles under its content URI string so the caller can find it later. If that
            // file could not be created, neither the output extra nor the map entry is set. From
            // API 24 the output target is the source media URI itself.
            if (Build.VERSION.SDK_INT < 24) {
                ExternalFile cropFile = new ExternalFile(ExternalFile.FileType.PERMANENT, UriUtil.getFileExtension(context, mediaFile.getContentUri(context)));
                if(cropFile.isCreated()) {
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropFile.contentUri(context));
                    outputFiles.put(cropFile.contentUri(context).toString(), cropFile);
                }
            } else {
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFile.getContentUri(context));
            }

            // Grab the first intent.
            ResolveInfo crop = list.get(0);
            // Pins the intent to the first matching activity, so no chooser appears and the URI
            // grants go to that activity.
            cropIntent.setComponent(new ComponentName(crop.activityInfo.packageName, crop.activityInfo.name));

            cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            return cropIntent;
        } else {
            return null;
        }
    }

    /**
     * Returns an intent to view a URL using an installed browser. Do not use this unless you're sure an http URI should be opened
     * by a real browser.
     *
     * @param url the URL to view.
     *
     * @return an intent to view a URL.
     */
    public static Intent getBrowserIntent(String url)
    {
        // A null or empty URL yields null, not an intent.
        if (StringUtil.isNullOrEmpty(url))
        {
            return null;
        }

        return getHttpGetIntent(Uri.parse(url));
    }

    /**
     * Private helper method to generate an HTTP GET intent.
     *
     * @param uri the URI of the content to GET.
     *
     * @return an HTTP GET intent.
     */
    private static Intent getHttpGetIntent(Uri uri) {
        // A plain ACTION_VIEW with no grant flags, so the system picks a handler by the URI
        // scheme.
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Builds and returns the intent for the notification received for the given ticklerType and orgId.
     *
     * @param context     The context of the application.
     * @param ticklerType The type of tickler received.
     * @param orgId       The organization ID of the alert received.
     *
     * @return an intent to view the correct content.
     */
    static Intent getNotificationIntent(Context context, Integer ticklerType, String orgId) {
        Intent notificationIntent = new Intent(context, NotificationActivity.class);

        // The extra keys are literal strings, and the receiving code must read exactly these keys.
        notificationIntent.putExtra("epic.mychart.android.library.device.notificationactivity#from", "PushNotifications");
        notificationIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#ticklertype", ticklerType);
        notificationIntent.putExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid", orgId);

        return notificationIntent;
    }

    /**
     * Builds and returns an intent that brings the video visit activity to the front.
     * @param context the context to use.
     * @return an Intent for this functionality.
     */
    static Intent getVidyoNotificationIntent(Context context) {
        Intent notificationIntent = new Intent(context, VidyoVisitActivity.class);
        // MAIN with LAUNCHER plus SINGLE_TOP reuses the activity instance when it is already on
        // top instead of stacking a new one.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return notificationIntent;
    }
}
