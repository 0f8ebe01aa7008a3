package epic.mychart.android.library.api.extensibility;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.CustomFeatureService;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;

/**
 * API layer class to facilitate the interaction between the app and the Best Practice Alerts (FDI) information on the MyChart for Android Library.
 */
public class WPAPIFDILink {
    /**
     * No instances; the class only holds the static request method and its listener interface.
     */
    private WPAPIFDILink() { }

    /**
     * The listener interface used to receive callbacks related to the Best Practice Alert Link.
     */
    public interface IWPOnGetFDILink {
        /**
         * Callback for when getting the Best Practice Alert Link succeeds.
         * @param url The URL you get back from the server that you will direct your app to.
         */
        void onSucceeded(String url);

        /**
         * Callback for when getting the Best Practice Alert Link fails.
         * @param err The {@link WPError} you get back that will give you information about what went wrong when getting the Best Practice Alert Link.
         */
        void onFailed(WPError err);
    }

    /**
     * Asynchronously requests a URL for Best Practice Alerts (FDI).
     * @param patient The patient whose Best Practice Alerts need to be accessed.
     * @param bestPracticeCSN The best practice alert CSN for the Best Practice Alerts you need to access.
     * @param callback A callback for whether getting the Best Practice Alert Link succeeded or failed.
     */
    public static AsyncTask getUrlString(@NonNull IWPPatient patient, @NonNull String bestPracticeCSN, @NonNull final IWPOnGetFDILink callback) {
        // The returned AsyncTask lets the caller track or cancel the request. The patient and CSN
        // are forwarded as given.
        return CustomFeatureService.getExtensibleLinkTask(patient, bestPracticeCSN, null, new CustomFeatureService.IOnGetExtensibleLink() {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                // The URL from the server response is passed to the callback unchanged.
                callback.onSucceeded(response.getUrl());
            }

            @Override
            public void onFailGetExtensibleLink(CallInformation callInformation) {
                // The CallInformation details are dropped, so every failure reaches the app as
                // GENERIC_FAILURE with a fixed message.
                callback.onFailed(new WPError("Failed to get extensible link", WPError.WPErrorType.GENERIC_FAILURE));
            }
        }, null);
    }
}
