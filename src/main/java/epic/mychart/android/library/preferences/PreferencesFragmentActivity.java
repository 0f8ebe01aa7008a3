/*
 * Hosts MyChartPreferenceFragment in the activity's content area after colouring the action bar
 * and status bar. When logged in, it uses the session's toolbar drawable and status colour. When
 * logged out in a branded app without a valid custom phonebook, it uses the branded server's
 * colours. In any other case the theme defaults stay.
 */
package epic.mychart.android.library.preferences;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.prelogin.PreLoginUtil;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

public class PreferencesFragmentActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(GenericUtil.isLoggedIn())
        {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setBackgroundDrawable(UiUtil.getToolbarBackgroundDrawable(this)); //We need to set this in order to override the default drawable
            }
            UiUtil.setStatusBarColor(this, Session.getStatusBarColor());
        }
        else if(MyChartManager.isBrandedApp() && !PreLoginUtil.hasValidCustomPhonebook()) //If in a branded app without a valid custom phonebook.
        {
            // The colours come from a server item built for the branded app, since no server has
            // been chosen yet.
            ServerColors serverColors = new ServerColors(this, WebServer.createBrandedServerItem(this));
            UiUtil.setStatusBarColor(this, serverColors.getStatusBarTintColor());

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(serverColors.getActionBarTintColor()));
            }
        }

        // Using replace rather than add means a recreated activity swaps in a new fragment instead
        // of stacking one on top of the restored fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyChartPreferenceFragment()).commit();
    }
}
