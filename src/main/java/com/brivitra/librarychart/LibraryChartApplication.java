package com.brivitra.librarychart;

import android.app.Application;

import com.brivitra.librarychart.customspringboard.CustomSpringboardActivity;

import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;

/**
 * Starts the library when the app starts: storage, component APIs, timers and receivers. The
 * library opens the host's springboard after login and its launcher after a timeout.
 */
public class LibraryChartApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            WPAPIMyChartLibrary.initializeMyChartLibrary(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        WPAPIMyChartLibrary library = WPAPIMyChartLibrary.getMyChartLibrary();
        library.setMainActivityClass(CustomSpringboardActivity.class);
        library.setIdleTimeoutActivityClass(PreLoginMainActivity.class);
    }
}
