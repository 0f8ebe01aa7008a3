/*
 * Shows a fingerprint prompt dialog and reports the outcome through IOnFingerprintReadingListener.
 * newInstance stores a WebServer and prompt text as arguments; onCreate reads them and builds a
 * FingerprintUtil whose callbacks route back into this fragment. Once the dialog is showing,
 * tryInitiateFingerprintReader initialises an AES cipher with a keystore key named per
 * organization and starts listening. Success dismisses and notifies, lockout dismisses and reports
 * disabled, and other errors switch to an error view with a shake animation. Pause, dismiss and
 * cancel each stop the reader.
 */
package epic.mychart.android.library.prelogin;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.KeyStoreUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * A dialog fragment for initiating and waiting for fingerprint authentication.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends DialogFragment {

	/**
	 * Argument keys written by newInstance and read back in onCreate and
	 * tryInitiateFingerprintReader.
	 */
	private static final String EXTRAS_WEBSERVER_KEY = "epic.mychart.android.library.prelogin$webServer";
	private static final String EXTRAS_PROMPT_TEXT_KEY = "epic.mychart.android.library.prelogin$promptText";
	/**
	 * Needed both for the default prompt's brand name and for the keystore alias, so it must be
	 * non-null before the dialog shows.
	 */
	private WebServer _webServer;
	private String _promptText;
	private TextView _promptTextView;
	private LinearLayout _initialView;
	private LinearLayout _errorView;
	private ImageView _errorImage;

	private IOnFingerprintReadingListener _listener;
	/**
	 * True while the listener came from the host context in onAttach; only such a listener is
	 * cleared in onDetach.
	 */
	private boolean _listenerFromHostContext = true;

	/**
	 * Created at most once and kept across rotation because the instance is retained.
	 */
	private FingerprintUtil _fingerprintUtil;

	@NonNull
	public static FingerprintDialogFragment newInstance(@NonNull Context context, @NonNull WebServer webServer, String promptText) {
		FingerprintDialogFragment dialogFragment = new FingerprintDialogFragment();
		Bundle extras = new Bundle();
		// The server travels as a Parcelable argument so it survives fragment recreation.
		extras.putParcelable(EXTRAS_WEBSERVER_KEY, webServer);
		extras.putString(EXTRAS_PROMPT_TEXT_KEY, promptText);
		dialogFragment.setArguments(extras);
		return dialogFragment;
	}

	public interface IOnFingerprintReadingListener {
		void onFingerprintAuthenticated();
		void onFingerprintError();
		void onFingerprintDisabled(boolean showMessage);
		void onFingerprintCanceled();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host is cast only when no listener was set explicitly; a host that does not
		// implement the interface gets a ClassCastException naming both options.
		if (_listener == null) {
			try {
				_listener = (IOnFingerprintReadingListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement " + IOnFingerprintReadingListener.class.getName() + " or setListener must be called.");
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (_listenerFromHostContext) {
			_listener = null;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if (extras != null) {
			_webServer = extras.getParcelable(EXTRAS_WEBSERVER_KEY);
			// Defaults to "" when absent, which onCreateDialog treats as a request for the default
			// message.
			_promptText = extras.getString(EXTRAS_PROMPT_TEXT_KEY, "");
		}

		// setRetainInstance keeps these fields, including the running FingerprintUtil, when the
		// activity is rebuilt.
		createFingerprintUtil(getContext());
		// Allows this dialog to be retained when the user rotates the device
		setRetainInstance(true);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.wp_fingerprint_login_prompt, null);
		_promptTextView = dialogView.findViewById(R.id.wp_fingerprint_login_message);
		_initialView = dialogView.findViewById(R.id.wp_fingerprint_login_initial);
		_errorView = dialogView.findViewById(R.id.wp_fingerprint_login_error_reading);
		_errorImage = dialogView.findViewById(R.id.wp_fingerprint_login_error_reading_image);
		// If passed a prompt, display it, otherwise make a default message
		_promptText = StringUtil.isNullOrEmpty(_promptText) ? getString(R.string.wp_fingerprint_login_popup_message, _webServer.getMyChartBrandName()) : _promptText;
		_promptTextView.setText(_promptText);

		Dialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(R.string.wp_fingerprint_login_popup_title)
				.setNegativeButton(R.string.wp_fingerprint_login_popup_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The cancel button reports cancellation directly; onCancel below covers
						// back-press and outside-touch cancels.
						_listener.onFingerprintCanceled();
					}
				})
				.setView(dialogView)
				.create();

		// Starting the reader waits until the dialog is visible. If it cannot start, the dialog
		// closes and the listener is told reading is disabled, with a message.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				if (!tryInitiateFingerprintReader()) {
					dismiss();
					_listener.onFingerprintDisabled(true);
				}
			}
		});

		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// stopListening always calls back onStopListening, which dismisses this dialog, so pausing
		// closes the prompt.
		if (_fingerprintUtil != null) {
			_fingerprintUtil.stopListening();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(_fingerprintUtil != null) {
			_fingerprintUtil.stopListening();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The listener is notified before the reader is stopped.
		_listener.onFingerprintCanceled();
		if(_fingerprintUtil != null) {
			_fingerprintUtil.stopListening();
		}
	}

	private void createFingerprintUtil(Context context) {
		if (_fingerprintUtil == null) {
			// All three FingerprintUtil callbacks funnel into this fragment, and the null check
			// keeps a single instance.
			_fingerprintUtil = new FingerprintUtil(context.getSystemService(FingerprintManager.class), context, new FingerprintUtil.IFingerprintCallback() {
				@Override
				public void onAuthenticated() {
					onFingerprintAuthenticated();
				}

				@Override
				public void onError(int code) {
					onFingerprintError(code);
				}

				@Override
				public void onStopListening() {
					dismiss();
				}
			});
		}
	}

	private void onFingerprintAuthenticated() {
		// The dialog is dismissed before the listener runs, so the listener sees it already
		// closing.
		dismiss();
		_listener.onFingerprintAuthenticated();
	}

	private void onFingerprintError(int code) {
		// On error code FINGERPRINT_ERROR_LOCKED_OUT fingerprint reading is disabled
		if (code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
			this.dismiss();
			_listener.onFingerprintDisabled(false);
		} else {
			_initialView.setVisibility(View.GONE);
			_errorView.setVisibility(View.VISIBLE);
			// Shakes the error icon sideways through keyframes 25, -25 … 6, -6, settling back at 0
			// over one second.
			ObjectAnimator.ofFloat(_errorImage, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(1000).start();
			_listener.onFingerprintError();
		}
	}

	private boolean tryInitiateFingerprintReader() {
		if (_webServer == null) {
			// Falls back to the arguments when the field was not yet populated.
			_webServer = getArguments().getParcelable(EXTRAS_WEBSERVER_KEY);
		}
		if (_fingerprintUtil == null) {
			createFingerprintUtil(getContext());
		}

		try {
			// The key alias is built from the organization ID; for ID "123" it is
			// "MyChart_FingerprintKey#123". The keystore must be loaded before getKey.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			KeyStore keyStore = KeyStoreUtil.getKeyStore();
			keyStore.load(null);
			cipher.init(Cipher.ENCRYPT_MODE,
					(SecretKey) keyStore.getKey("MyChart_FingerprintKey#" + _webServer.getOrgId(), null));

			FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
			// Wrapping the cipher in a CryptoObject binds the scan to that key. Any exception
			// caught below returns false, so the dialog is dismissed and reported disabled.
			_fingerprintUtil.startListening(cryptoObject);
			return true;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | UnrecoverableKeyException | KeyStoreException | IOException | CertificateException | InvalidKeyException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setListener(IOnFingerprintReadingListener listener) {
		_listener = listener;
		// A non-null listener is kept across detach. Passing null reverts to looking up the host
		// context on the next attach.
		_listenerFromHostContext = _listener == null;
	}
}
