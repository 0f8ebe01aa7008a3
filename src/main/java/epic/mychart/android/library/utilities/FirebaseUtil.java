package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * A library utility class for the push notification (Firebase Cloud Messaging) setup.
 */
public final class FirebaseUtil {

    private FirebaseUtil() {
    }

    /**
     * Tells whether the app brings its own Firebase project for push notifications, that is,
     * whether its branding gives a project id (Branding_FCM_Project_ID). Without one the shared
     * project is used.
     */
    public static boolean hasValidCustomFcmConfig(Context context) {
        return !StringUtils.isNullOrWhiteSpace(context.getString(R.string.Branding_FCM_Project_ID));
    }
}
