package epic.mychart.android.library.components;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/** Activity to launch a component fragment standalone. */
@SuppressWarnings("WeakerAccess")
public class ComponentActivity extends TitledMyChartActivity implements IComponentHost {
	private static final String KEY_BUNDLE = "ComponentActivity_Bundle";
	private static final String KEY_FRAGMENT_NAME = "ComponentActivity_FragmentName";
	private static final String FRAGMENT_TAG = "ComponentActivity_FRAGMENT_TAG";

	/**
	 * Gets an intent to host a component fragment for standalone viewing.
	 */
	public static Intent makeIntent(Context context, Fragment fragment) {
		// The fragment class travels as a Serializable extra and is rebuilt in getFragment with
		// newInstance, so it needs an accessible no-argument constructor. State held in fields is
		// lost; only the arguments bundle is carried over.
		Intent intent = new Intent(context, ComponentActivity.class);
		intent.putExtra(KEY_BUNDLE, fragment.getArguments());
		intent.putExtra(KEY_FRAGMENT_NAME, fragment.getClass());
		return intent;
	}

	@Override
	protected int layoutID() {
		return R.layout.wp_com_component_activity;
	}

	@Override
	protected boolean isDataReady() {
		return true;
	}

	@Override
	protected boolean isDataDisplayed() {
		return false;
	}

	@Override
	protected void doLoad() {
		//no pre-fragment loading process needed
	}

	@Override
	protected void setupBasicLayout() {
		// A null fragment from getFragment leaves the frame empty; when extras are missing the
		// activity also finishes.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG); 	// If the Fragment is non-null, then it is currently being
																				// retained across a configuration change.

		if(fragment == null) {
			fragment = getFragment();
		}

		// If fragment is still null here, then either the intent was invalid or attempt to get the Fragment class instance
		// has failed.
		if (fragment != null) {
		    // A fragment found by tag after a configuration change is already attached, so it is
		    // not added a second time.
		    if (!fragment.isAdded()) {
		        fragmentTransaction.add(R.id.wp_component_frame, fragment, FRAGMENT_TAG);
		    }

			// Only an add puts anything in the transaction, so a retained fragment commits
			// nothing.
			if (!fragmentTransaction.isEmpty()) {
				fragmentTransaction.commit();
			}
		}
	}

	private Fragment getFragment() {
		Fragment fragment = null;

		if(getIntent() != null && getIntent().hasExtra(KEY_BUNDLE) && getIntent().hasExtra(KEY_FRAGMENT_NAME)) {
			Bundle arguments = getIntent().getBundleExtra(KEY_BUNDLE);
			Class fragmentClass = (Class) getIntent().getSerializableExtra(KEY_FRAGMENT_NAME);

			try {
				// Instantiation errors are only printed. The method then returns null without
				// finishing, leaving an empty screen.
				fragment = (Fragment) fragmentClass.newInstance();
				fragment.setArguments(arguments);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		else{
			// Without both extras there is nothing to host, so the activity closes itself.
			finish();
		}

		return fragment;
	}

	@Override
	protected void packInstanceState(Bundle state) {
		//not using this method
	}

	@Override
	protected void displayData() {
		//no data to display
	}

	@Override
	protected void unpackInstanceState(Bundle state) {
		//not using this method
	}

	// -----------------------------
	// ------- IComponentHost ------
	// -----------------------------

	@Override
	public void onLaunchComponentFragment(Fragment fragment) {
		// A nested component opens another instance of this activity rather than replacing the
		// current fragment.
		Intent intent = makeIntent(this, fragment);
		startActivity(intent);
	}

	@Override
	public boolean handleWebServiceTaskFailed(@Nullable WebServiceFailedException exception) {
		return false;
	}

	@Override
	protected Object packNonConfigurationInstance() {
		return null;
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object state) {
		return false;
	}

}
