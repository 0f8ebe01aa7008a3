/*
 * A springboard feature whose icon, badge and launch intent all come from its BaseFeatureType. The
 * badge is computed from a badge-number map when the feature is constructed. getMycType exposes
 * the type so ActivityGridHandler.updateBadge can recompute the badge later. Component types build
 * their intent from the session's server, user and current patient; other types get an explicit
 * intent for their activity class, which the type then adjusts.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.utilities.Session;

import java.util.Map;

/**
 * A feature available through MyChart legacy. Using the mapping provided through a BaseFeatureType
 * gives you access to the icon and component for the feature.
 */
@SuppressWarnings("WeakerAccess")
class BaseFeature extends Feature {

    private final BaseFeatureType _type;

    /**
     * A new intent is built on each call, so the intent reflects the session's current patient at
     * tap time.
     */
    private static Intent getDefaultIntent(Context activity, BaseFeatureType type) {
        if (type.isComponentFeature()) {
            return type.getComponentIntent(activity, ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient()));
        }
        else {
            Intent intent = new Intent(activity, type.getActivityClass());
            type.modifyIntent(intent);
            return intent;
        }
    }

    BaseFeature(String title, BaseFeatureType type, Map<String, Integer> badgeNumbers) {
        // The badge is fixed at construction and changes only through setBadgeNum.
        super(title, type.makeBadgeNum(badgeNumbers));
        _type = type;
    }

    @Override
    public Intent getIntent(Context context) { return getDefaultIntent(context, _type); }

    @Override
    public Drawable getIcon(Context context) { return _type.getIcon(context); }

    BaseFeatureType getMycType() { return _type; }
}
