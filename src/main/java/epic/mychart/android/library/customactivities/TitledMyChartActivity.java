package epic.mychart.android.library.customactivities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * Base activity to be used for all MyChart activities after login with the ability to modify the
 * title displayed in the toolbar.
 */
@SuppressWarnings("WeakerAccess")
public abstract class TitledMyChartActivity extends PostLoginMyChartActivity {
	/**
	 * The layout used as the toolbar footer.
	 */
	protected View footerLayout;

	/**
	 * Perform the overridden onCreate, setup the activity's view.
	 * @param outState The saved instance state.
	 */
	@Override
	protected void onCreate(Bundle outState) {
		super.onCreate(outState);

		// PostLoginMyChartActivity finishes a logged-out activity in onCreate, so layout setup is
		// skipped then. The content view must be set before the footer is looked up, and
		// onCompletedLayout runs last.
		if (!isFinishing()) {
			initLayout();
			setupTitleLayout();
			setupFooterLayout();
			onCompletedLayout();
		}
	}

	/**
	 * Initialize the activity's layout.
	 */
	protected void initLayout() {
		setContentView(layoutID());
	}

	/**
	 * Setup the title image and the Patient Name.
	 */
	protected void setupTitleLayout() {
		setupPatientNameInTitleBar();
		setupIconInTitleBar();

		// The action bar may be null, and then no toolbar background is applied.
		if (_actionBar != null) {
			_actionBar.setBackgroundDrawable(UiUtil.getToolbarBackgroundDrawable(this));
		}
	}

	/**
	 * Set the current patient's image as the title bar icon.
	 */
	private void setupIconInTitleBar() {
		if (hasProfileImage()) {
			setIcon(Session.getCurrentPatient());
		}
	}

	/**
	 * Set the text in the title of the application.
	 */
	protected void setupPatientNameInTitleBar() {
		// With no current patient loaded, the app name is used as the title.
		if (Session.getCurrentPatient() == null) {
			setTitle(getString(R.string.app_name));
		} else {
			setTitle(Session.getCurrentPatient().getNickname());
		}
	}

	/**
	 * Setup the toolbar footer layout background.
	 */
	private void setupFooterLayout() {
		// Toolbar Footer Layout
		this.footerLayout = findViewById(R.id.wp_toolbarfooter);

		Drawable toolbarBackground = UiUtil.getToolbarBackgroundDrawable(this);

		// Layouts without a toolbar footer leave footerLayout null, so subclasses must null-check
		// it.
		if (toolbarBackground != null && this.footerLayout != null) {
			this.footerLayout.setBackground(toolbarBackground);
		}
	}

	/**
     * Adds the logout menu item if it is missing and enabled by branding.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The logout item is inflated only if the menu does not already contain it and branding
        // enables it. This avoids adding a duplicate item.
        if (menu.findItem(R.id.myc_postloginmenu_logout) == null) {
            if (getResources().getBoolean(R.bool.Branding_Enable_Logout_Button)) {
                getMenuInflater().inflate(R.menu.wp_post_login, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Called when user selects an option from the AppBar overflow menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// When canLogout() is false, onLogoutBlocked runs and the event falls through to super.
		if (menuItem.getItemId() == R.id.myc_postloginmenu_logout) {
			if (canLogout()) {
				doLogout();
				return true;
			} else {
				onLogoutBlocked();
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Append service area information to the title if the loaded patient is a refusal patient.
	 * @param title The initial title for this activity.
	 */
	@Override
	public void setTitle(CharSequence title) {
		// Check to see if the current Activity has patient context
		if (hasPatientContext()) {
			// For a refusal patient the title is formatted with the service area, using
			// wp_activity_title_for_refusal_patient with the title and the area string as
			// arguments.
			PatientAccess currentPatient = Session.getCurrentPatient();

			// If there's a patient loaded, and it's a refusal patient
			if (currentPatient != null && currentPatient.isRefusalPatient()) {
				// Then append service area to the title
				title = getString(R.string.wp_activity_title_for_refusal_patient, title,
						GenericUtil.getDisplayableServiceAreaString(this, currentPatient));
			}
		}

		// Then call super to handle the new title
		super.setTitle(title);
	}

	/**
	 * @return int representing the activity's layout resource id
	 */
	protected abstract int layoutID();

	/**
	 * Performs any actions after the layout has loaded.
	 */
	protected void onCompletedLayout() {

	}

	/**
	 * Performs any logic surrounding logout being blocked
	 */
	protected void onLogoutBlocked() {

	}

	/**
	 * Determines if logout is possible from this activity
	 */
	protected boolean canLogout() {
		// Subclasses override this to block logout from the menu.
		return true;
	}

	/**
	 * Some activities may have an empty patient context. Return false if so.
	 * @return A boolean indicating whether the current activity has patient context.
	 */
	protected boolean hasPatientContext() {
		// When this returns false, the refusal-patient suffix is never added to the title.
		return true;
	}

	/**
	 * Determines whether the current patient's image is shown as the title bar icon.
	 * @return A boolean indicating whether the current activity will be using the patient's profile image or not.
	 */
	protected boolean hasProfileImage() {
		return true;
	}

	@Override
	protected boolean shouldShowActionBar() {
		return true;
	}
}
