/*
 * Gates the springboard screen on login only: accessResultForSpringboard reports NOT_AUTHENTICATED
 * or ACCESS_ALLOWED, and makeSpringboardIntent reruns that check before building an Intent for
 * MainActivity.
 */
package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.GenericUtil;

/**
 * A facade of wp api methods used to access springboard
 */
public final class WPAPISpringboard {
    private WPAPISpringboard() {
    }

    public static WPAccessResult accessResultForSpringboard(){
        if(!GenericUtil.isLoggedIn()){
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    public static Intent makeSpringboardIntent(@NonNull Context context){
        // Any result other than ACCESS_ALLOWED yields null instead of an Intent, so callers must
        // null-check before starting an activity.
        if(WPAPISpringboard.accessResultForSpringboard() != WPAccessResult.ACCESS_ALLOWED){
            return null;
        }
        return new Intent(context, MainActivity.class);
    }
}
