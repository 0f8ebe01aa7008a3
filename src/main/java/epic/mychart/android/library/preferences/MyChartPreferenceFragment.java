/*
 * Fills the settings screen from the preferences XML and links its entries to the shared
 * MyChartManager. The screenshot switch mirrors and flips the manager's flag, and the signature
 * entry gets a summary naming the app. The geofence debug entry is given an intent or removed,
 * depending on login state. An optional custom locale text entry is parsed into a Locale and
 * handed to the manager. When a dialog is requested for the About key, AboutFragment is shown
 * under a fixed tag; every other key goes to the base class.
 */
package epic.mychart.android.library.preferences;

import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.geofence.AllGeofencesDebugActivity;
import epic.mychart.android.library.utilities.GenericUtil;

import java.util.Locale;

public class MyChartPreferenceFragment extends PreferenceFragment
{
    /**
     * Tag under which the About dialog is added to the fragment manager.
     */
    private static final String TAG_FRAGMENT_ABOUT = ".preferences.WPPreferenceFragment.AboutFragment";

    @Override
    public void onCreatePreferences(Bundle bundle, String preferenceId)
    {
        addPreferencesFromResource(R.xml.wp_preferences);

        // The cast requires the XML to declare this key as a SwitchPreference; it starts checked
        // or unchecked from the manager's current flag.
        SwitchPreference screenShotSwitch = (SwitchPreference) findPreference(getString(R.string.wp_key_preferences_screenshots));
        screenShotSwitch.setChecked(getMyChartLibrary().isScreenshotEnabledInternal());
        screenShotSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The new value comes from inverting the manager's current flag, not from
                // newValue; returning true lets the switch keep the change.
                boolean value = getMyChartLibrary().isScreenshotEnabledInternal() == false;
                getMyChartLibrary().setScreenshotEnabledInternal(getActivity(), value);
                return true;
            }
        });

        Preference signaturePref = findPreference(getString(R.string.wp_key_preferences_signature));
        signaturePref.setSummary(getString(R.string.wp_preferences_signaturehint, getResources().getString(R.string.app_name)));

        // The geofence debug screen needs a session, so it is offered once logged in.
        Preference geofenceDebugPref = findPreference(getString(R.string.wp_key_preferences_geofence_debug));
        // When logged out, the entry is removed from the screen entirely, so it cannot be tapped.
        if (GenericUtil.isLoggedIn())
        {
            geofenceDebugPref.setIntent(AllGeofencesDebugActivity.makeIntent(getActivity()));
        }
        else
        {
            getPreferenceScreen().removePreference(geofenceDebugPref);
        }

        // The null check lets the XML leave out the custom locale entry.
        EditTextPreference customLocalePreference = (EditTextPreference) findPreference(getString(R.string.wp_key_preferences_custom_locale));
        if(customLocalePreference != null)
        {
            customLocalePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Entries are split on hyphens: "en-US" gives Locale("en", "US") and "es"
                    // gives Locale("es"). Blank input, or three or more tokens such as
                    // "zh-Hant-TW", leaves locale null, and null is what gets passed to the
                    // manager.
                    String localeString = newValue != null ? newValue.toString() : null;
                    Locale locale = null;

                    if (!StringUtils.isNullOrWhiteSpace(localeString))
                    {
                        String[] localeTokens = localeString.split("-");
                        if (localeTokens.length == 2)
                        {
                            locale = new Locale(localeTokens[0], localeTokens[1]);
                        }
                        else if (localeTokens.length == 1)
                        {
                            locale = new Locale(localeTokens[0]);
                        }
                    }

                    // The language and formatter overrides both get the same locale; if either
                    // call throws, the stack trace is printed and the edit is still accepted.
                    try
                    {
                        MyChartManager.getMyChartManager().setLanguageLocaleOverrideInternal(preference.getContext(), locale);
                        MyChartManager.getMyChartManager().setFormatterLocaleOverrideInternal(preference.getContext(), locale);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference)
    {
        if (preference.getKey().equals(getString(R.string.wp_key_preferences_about)))
        {
            AboutFragment.newInstance(this).show(getFragmentManager(), TAG_FRAGMENT_ABOUT);
        }
        else
        {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Wraps the manager's singleton accessor; if it throws, the stack trace is printed and null is
     * returned.
     */
    private MyChartManager getMyChartLibrary()
    {
        try
        {
            return MyChartManager.getMyChartManager();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
