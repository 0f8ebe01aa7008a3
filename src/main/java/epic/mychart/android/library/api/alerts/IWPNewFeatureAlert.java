package epic.mychart.android.library.api.alerts;

import android.support.annotation.Nullable;

/**
 * An alert for when there is a new feature.
 */
public interface IWPNewFeatureAlert extends IWPAlert {
    /**
     * Each key stores an int given to its constructor; the only key uses 0.
     */
    enum WPNewFeatureKey {
        NewFeatureKeyHappyTogether(0);

        private int _value;

        WPNewFeatureKey(int value) {
            _value = value;
        }
    }

    /**
     * Returns the new feature key for the alert.
     */
    @Nullable
    WPNewFeatureKey getNewFeatureKey();
}
