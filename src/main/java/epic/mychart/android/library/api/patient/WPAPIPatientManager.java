package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.personalize.PersonalizeService;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The patient manager for the patient proxy user.
 * This class manages getting and setting currently selected patient, user's permission to manage the patient's nickname, photo, and color.
 */
public final class WPAPIPatientManager {
    /**
     * Callback when the patient's color(card color) is set.
     */
    public interface IWPOnChangeColorListener {
        /**
         * Only one of these two methods is called per request. On early failure it is called
         * synchronously, before the setter returns.
         */
        void onSucceeded();
        void onFailed(WPError error);
    }

    /**
     * Callback when the patient's nickname is set.
     */
    public interface IWPOnChangeNicknameListener {
        void onSucceeded();
        void onFailed(WPError error);
    }

    /**
     * Callback when the patient's photo is set.
     */
    public interface IWPOnChangePhotoListener {
        void onSucceeded();
        void onFailed(WPError error);
    }

    /**
     * Private empty constructor
     */
    private WPAPIPatientManager() { }

    /**
     * Get the list of the patient proxies for current logged in user.
     *
     * @return The list of the patient proxies for the current logged-in user
     */
    public static List<IWPPatient> getPatients() {
        // The session list is copied, so callers can change the result without touching the
        // session. A null or empty session list both give an immutable empty list.
        List patientList = Session.getPatientList();
        return (patientList != null && !patientList.isEmpty()) ? new ArrayList<>(patientList) : Collections.<IWPPatient>emptyList();
    }

    /**
     * Get the current proxy patient
     *
     * @return The current proxy patient that is selected
     */
    public static IWPPatient getCurrentPatient() {
        return Session.getCurrentPatient();
    }

    /**
     * Set a different patient to be the current proxy patient (This will cause the Patient Context to change). Please check against the list returned by getPatients() to verify which IWPPatient instance you can use as the parameter.
     *
     * @param patient The IWPPatient instance that the user selects to be the current proxy patient; if this patient is not found in the list that getPatient() returns, then this set patient method will be ignored
     */
    public static void setCurrentPatient(@NonNull IWPPatient patient) {
        // The index points into the session's own list, because getPatients copies it in the same
        // order. Matching uses equals(). A patient that is not found gives -1, and the call is
        // silently ignored with no callback.
        int position = getPatients().indexOf(patient);
        if (position >= 0) {
            Session.changeProxyContext(position);
        }
    }

    /**
     * Checks the security rights of the patient's color
     *
     * @return true if the user has permission to change the patient's color
     */
    public static boolean canSetColor() {
        return PersonalizeService.canSetPatientColor();
    }

    /**
     * Checks the security rights of the user to change the patient's nickname
     *
     * @return true if the user has permission to change the the patient's nickname
     */
    public static boolean canSetNickname() {
        return PersonalizeService.canSetPatientNickname();
    }

    /**
     * Checks the security rights of the user to change the patient's photo
     *
     * @return true if the user has permission to change the the patient's photo
     */
    public static boolean canSetPhoto() {
        return PersonalizeService.canSetPatientPhoto();
    }


    /**
     * Sets the color of the patient's card.
     *
     * @param patient The patient's whose color is to be changed
     * @param color The selected color to be assigned to the patient's card
     * @param listener Callback listener when setting patient's color, succeeds or fails
     */
    public static void setColor(@NonNull IWPPatient patient, @ColorInt int color, final IWPOnChangeColorListener listener) {
        // Permission is checked here, so the service is never called without the right. The
        // listener may be null, and every callback path guards against that.
        if (!WPAPIPatientManager.canSetColor()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return;
        }
        // The service failure carries no detail, so every service-side failure reaches the caller
        // as GENERIC_FAILURE.
        PersonalizeService.setPatientColor(patient, color, new PersonalizeService.IOnChangeColorListener() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set color", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }

    /**
     * Sets the nickname of the patient
     *
     * @param patient The patient whose nickname will be changed
     * @param nickname The new nickname selected by the user for the patient
     * @param listener  Callback listener when setting current patient nickname, succeeds or fails
     * @return The AsyncTask doing the nickname call. Could be null.
     */
    public static AsyncTask setNickname(@NonNull IWPPatient patient, @NonNull String nickname, final IWPOnChangeNicknameListener listener) {
        // A null return means the request was rejected before any task started. The listener has
        // already received the reason.
        if (!WPAPIPatientManager.canSetNickname()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return null;
        } else if (nickname.length() > 20) {
            if (listener != null) {
                listener.onFailed(new WPError("Nickname more than 20 characters", WPError.WPErrorType.GENERIC_FAILURE));
            }
            return null;
        }
        // Fall back to the patient's name, cut to 20 characters, when no nickname is given
        String nicknameToSet = nickname.trim();
        if (StringUtil.isNullOrEmpty(nicknameToSet)) {
            // Example: the name "Alexandra Catherine Smith" (25 characters) is cut to "Alexandra
            // Catherine " (20). Trimming that gives "Alexandra Catherine" (19).
            nicknameToSet = patient.getName().trim();
            if (nicknameToSet.length() > 20) {
                nicknameToSet = nicknameToSet.substring(0, 20).trim();
            }
        }

        // The returned task belongs to the service. It is handed back so the caller can track or
        // cancel the request.
        return PersonalizeService.setPatientNickname(patient, nicknameToSet, new PersonalizeService.IOnChangeNicknameListener() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set nickname", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }

    /**
     * Sets the photo selected by the user for the patient
     *
     * @param context The current application context.
     * @param patient The patient designated to have the photo set.
     * @param photoUri The URI pointing to an image. If null, the current patient photo is reverted to the default version
     * @param listener Callback listener when setting current user picture, succeeds or fails
     * @return The AsyncTask doing the photo call. Could be null.
     */
    public static AsyncTask setPhoto(@NonNull Context context, @NonNull IWPPatient patient, Uri photoUri, final IWPOnChangePhotoListener listener) {
        // Without the photo right, no task is started and null is returned.
        if (!WPAPIPatientManager.canSetPhoto()) {
            if (listener != null) {
                listener.onFailed(new WPError("Invalid access", WPError.WPErrorType.MISSING_SECURITY));
            }
            return null;
        }

        // photoUri is passed through unchecked, so null reaches the service as the
        // revert-to-default case.
        return PersonalizeService.setPatientPhoto(context, patient, photoUri, new PersonalizeService.IOnChangePhotoListener() {
            @Override
            public void onSucceeded() {
                if (listener != null) {
                    listener.onSucceeded();
                }
            }

            @Override
            public void onFailed() {
                if (listener != null) {
                    listener.onFailed(new WPError("Fail to set photo", WPError.WPErrorType.GENERIC_FAILURE));
                }
            }
        });
    }
}
