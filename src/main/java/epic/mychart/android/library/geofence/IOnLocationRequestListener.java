package epic.mychart.android.library.geofence;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * Notifications for OnResult callbacked from GoogleApiClient.
 *
 */
public interface IOnLocationRequestListener {

    /**
     * if the Location settings are ok
     */
    void onLocationRequestSucceed();

    /**
     * if the Location settings are NOT ok, pre-prompt the user to allow the app to use the location
     * settings
     */
    void onLocationRequestTryAgain(LocationSettingsResult status);

    /**
     * if the Location settings are NOT ok and PrePrompt fails
     */
    void onLocationRequestFailed();
}
