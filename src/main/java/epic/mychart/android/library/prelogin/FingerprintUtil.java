package epic.mychart.android.library.prelogin;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;

import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * A helper class to manage fingerprint scans.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintUtil extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal _cancellationSignal;
    /**
     * This separates the cancellation caused by stopListening from cancellations the system raises
     * itself.
     */
    private boolean _selfCancelled;
    private final FingerprintManager _fingerprintManager;
    private final IFingerprintCallback _callBack;
    private Context _context;
    /**
     * Callback methods for handling the response of initiating a fingerprint scan.
     */
    public interface IFingerprintCallback {
        void onAuthenticated();
        void onError(int errorCode);
        void onStopListening();
    }

    public FingerprintUtil(FingerprintManager fingerprintManager, Context context, IFingerprintCallback callback) {
        _fingerprintManager = fingerprintManager;
        _callBack = callback;
        _context = context;
    }

    /**
     *
     * @return If the device supports fingerprint
     */
    public boolean isFingerprintAuthAvailable() {
        // FingerprintManager is only available on M and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (!PermissionUtil.checkPermission(_context, Manifest.permission.USE_FINGERPRINT)) {
            return false;
        }

        return _fingerprintManager.isHardwareDetected() && _fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Starts listening for a fingerprint to be scanned.
     * @param cryptoObject optional CryptoObject used for a more secure key accessing method
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            // -1 is the code for both "not available" and a finger that did not match.
            _callBack.onError(-1);
            return;
        }

        // Need to force the call to cancel the fingerprint scan if the app goes to the background
        _cancellationSignal = new CancellationSignal();
        // This is reset before each scan so that errors from the new scan are reported again.
        _selfCancelled = false;

        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags are 0 and the handler is null, so callbacks arrive on the main looper.
        _fingerprintManager.authenticate(cryptoObject, _cancellationSignal, 0 /* flags */, this, null);
    }

    /**
     * Stops listening for a fingerprint scan.
     */
    public void stopListening() {
        if (_cancellationSignal != null) {
            _cancellationSignal.cancel();
            _cancellationSignal = null;
        }
        // The cancel error is delivered asynchronously, after this flag is already set.
        _selfCancelled = true;
        // This fires even when no scan was active, so every stop dismisses the owner's dialog.
        _callBack.onStopListening();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Ignore the cancellation caused by stopListening
        if (!_selfCancelled || errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            _callBack.onError(errMsgId);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // A non-matching finger is not terminal; the scan keeps running.
        _callBack.onError(-1);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        _callBack.onAuthenticated();
    }
}
