/*
 * Hosts a single personalize fragment: it reuses the one already registered under its tag after a
 * recreation, or builds a new one, and attaches it to the layout root once layout completes. Back
 * navigation and logout both defer to that fragment. Back only proceeds when the fragment agrees
 * to finish, and logout is refused while the fragment reports unsaved changes, with a dialog that
 * lets the user log out anyway. Each patient-change callback adds its indices to one set and
 * republishes the whole set as the activity result.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.HashSet;

public class PersonalizeActivity extends TitledMyChartActivity implements MyChartFragment.IMyChartListener, PersonalizeFragment.IPatientInfoListener
{
    /**
     * The same tag is used to look up and to add the fragment, so a recreated activity finds the
     * fragment the fragment manager restored instead of creating a duplicate.
     */
    private static final String TAG_FRAGMENT_ACCOUNTS = ".springboard.WPPersonalizeActivity#_personalizeFragment";

    private PersonalizeFragment _personalizeFragment;

    /**
     * Accumulates indices across every didUpdatePatients call, and the set collapses duplicates.
     * The initial capacity is taken from the session's patient count.
     */
    private HashSet<Integer> _changedPtIndices = new HashSet<>(Session.getPatientCount());

    public static Intent makeIntent(Context context)
    {
        return new Intent(context, PersonalizeActivity.class);
    }

    @Override
    protected void onCreateInitialize(Bundle savedInstanceState)
    {
        super.onCreateInitialize(savedInstanceState);
        // After a configuration change the fragment manager may already hold the fragment, so the
        // tag lookup comes first and a new instance is made only if it finds nothing.
        if (_personalizeFragment == null)
        {
            // Reuse the personalize fragment if it was already added.
            _personalizeFragment = (PersonalizeFragment)this.getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_ACCOUNTS);
        }

        if (_personalizeFragment == null)
        {
            // Create the personalize fragment.
            _personalizeFragment = PersonalizeFragment.newInstance();
        }
    }

    @Override
    public void onBackPressed()
    {
        // When the fragment is missing or not attached, there is nothing to confirm and the
        // default back handling runs.
        if (_personalizeFragment != null && _personalizeFragment.isAdded())
        {
            // A false result keeps the activity open, leaving the fragment to deal with its own
            // pending state.
            if (_personalizeFragment.tryToFinish())
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCompletedLayout()
    {
        super.onCompletedLayout();
        // The check stops a reused fragment, already attached by the fragment manager, from being
        // added a second time under the same tag.
        if (!_personalizeFragment.isAdded())
        {
            getSupportFragmentManager().beginTransaction().add(R.id.wp_personalize_root, _personalizeFragment, TAG_FRAGMENT_ACCOUNTS).commit();
        }
    }

    @Override
    protected void setupBasicLayout()
    {
        setTitle(getString(R.string.wp_personalize_title));
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_personalize;
    }

    @Override
    public void didUpdatePatients(HashSet<Integer> changedPtIndices)
    {
        // Merging means the result covers all changes made in this session. For example, a call
        // with {0} and then a call with {2} yields a result listing 0 and 2.
        _changedPtIndices.addAll(changedPtIndices);

        Intent result = new Intent();
        result.putIntegerArrayListExtra(".springboard.PersonalizeFragment#changedPtNdxs", new ArrayList<>(_changedPtIndices));
        // Each call overwrites the previous result with the full accumulated list, so the caller
        // always receives every changed index.
        setResult(RESULT_OK, result);
    }

    @Override
    protected void doLoad()
    {
        // No-op
    }

    @Override
    protected boolean hasPatientContext()
    {
        return false;
    }

    @Override
    protected boolean isDataReady()
    {
        return false;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected void displayData()
    {
        // No-op
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object value)
    {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle bundle)
    {
        // No-op
    }

    @Override
    protected void unpackInstanceState(Bundle bundle)
    {
        // No-op
    }

    @Override
    protected boolean hasProfileImage()
    {
        return false;
    }

    @Override
    protected boolean canLogout()
    {
        // Stays false when the fragment is null or not attached, so logout is allowed only by an
        // attached fragment with no unsaved change.
        boolean canLogout = false;
        if (_personalizeFragment != null && _personalizeFragment.isAdded())
        {
            canLogout = !_personalizeFragment.hasUnsavedChange();
        }

        return canLogout;
    }

    @Override
    protected void onLogoutBlocked()
    {
        // Yes logs out despite the unsaved change. No and dismiss do nothing, which leaves the
        // user on the screen with the edits intact.
        DialogUtil.showYesNoDialog(
                this,
                0,
                R.string.wp_fragment_personalize_alert_unsaved_change_logout,
                R.string.wp_titledmychartactivity_logout,
                R.string.wp_generic_goback,
                new DialogUtil.IOnTwoButtonClickListener()
                {
                    @Override
                    public void onYesClick(DialogInterface dialog, int which)
                    {
                        doLogout();
                    }

                    @Override
                    public void onNoClick(DialogInterface dialog, int which)
                    {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                    }
                }
        );
    }
}
