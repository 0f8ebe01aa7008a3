package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An item shown in the springboard activity grid. PatientActivityFragment builds its grid from a
 * list of these.
 */
public interface IFeature
{
    /**
     * Value to use for a badge number whenever we just want to show that something is different.
     */
    public static final int BADGE_IS_BANG = -1;

    /**
     * Returns the title of the feature.
     */
    public String getTitle();

    /**
     * Returns the icon as a drawable instance.
     */
    Drawable getIcon(Context context);


    /**
     * Get the intent for this feature.
     *
     */
    Intent getIntent(Context context);

    /**
     * Get the badge number, used for custom features.
     *
     * -1 is used specifically to display a "!" instead of an actual number
     */
    int getBadgeNum();
}
