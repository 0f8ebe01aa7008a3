package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import epic.mychart.android.library.custominterfaces.IOnMediaConvertedToFileListener;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MediaFile;
import epic.mychart.android.library.prelogin.FingerprintUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A library utility class for what the device has and can do: cameras, storage, fingerprint
 * reader and screen size.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    //region Hardware

    /**
     * @return true if the device has a fingerprint reader with an enrolled fingerprint and the
     * app may use it.
     */
    public static boolean isFingerprintAvailable(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        if (fingerprintManager == null) {
            return false;
        }
        return new FingerprintUtil(fingerprintManager, context, null).isFingerprintAuthAvailable();
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasFrontFacingCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * @return true if the user has turned automatic screen rotation off.
     */
    public static boolean isDeviceOrientationLocked(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    }

    /**
     * @return true on large and extra large screens.
     */
    public static boolean isTablet(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }
    //endregion

    //region Storage

    /**
     * @return true if external storage is present, even when it can only be read.
     */
    public static boolean hasSDCard() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return true if files can be written to external storage.
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes the temporary files the app wrote to external storage (captured photos and videos,
     * copies of picked media).
     */
    public static void deleteExternalFiles(Context context) {
        if (!isExternalStorageWriteable()) {
            return;
        }
        File[] files = ExternalFile.getDirectory(ExternalFile.FileType.TEMPORARY).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Looks the media up in the content resolver.
     *
     * @return a cursor on the media's row, or null if there is none. The caller closes it.
     */
    public static Cursor getMediaCursor(Uri uri, Context context) {
        if (uri == null || context == null) {
            return null;
        }
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Makes sure the media's content is readable as a file, off the UI thread, then reports back:
     * {@link IOnMediaConvertedToFileListener#onConverted(MediaFile)} on the background thread and,
     * if asked, {@link IOnMediaConvertedToFileListener#onConvertedOnUi(MediaFile)} on the UI thread.
     * A failure is reported on the UI thread.
     *
     * @param activity         The activity whose UI thread gets the results.
     * @param mediaFile        The media to convert.
     * @param notifyOnUiThread Whether onConvertedOnUi is called after onConverted.
     * @param listener         Told about the outcome.
     */
    public static void convertMediaToFile(final Activity activity, final MediaFile mediaFile, final boolean notifyOnUiThread,
                                          final IOnMediaConvertedToFileListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readMedia(activity, mediaFile);
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailConverted(e);
                        }
                    });
                    return;
                }
                listener.onConverted(mediaFile);
                if (notifyOnUiThread) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConvertedOnUi(mediaFile);
                        }
                    });
                }
            }
        }).start();
    }

    private static void readMedia(Context context, MediaFile mediaFile) throws IOException {
        Uri uri = mediaFile.getFileUri();
        if (uri == null) {
            throw new IOException("The media has no file");
        }
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            if (stream == null || stream.read() < 0) {
                throw new IOException("The media file is empty: " + uri);
            }
        } finally {
            GenericUtil.closeCloseable(stream);
        }
    }
    //endregion
}
