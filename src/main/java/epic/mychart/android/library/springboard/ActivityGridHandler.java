/*
 * Binds each entry of a feature list to a springboard grid tile and routes taps on a tile to that
 * feature's launch path. getView reuses a recycled view when one is given, caches the tile's
 * subviews in a ViewHolder stored as a view tag, and stores the bound feature under a second tag.
 * It then fills in the icon, badge and caption, sets a click listener and starts staggered entry
 * animations. The static getButtonForView and updateBadge read those two tags back, so they only
 * work on views that getView has already bound.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.List;
import java.util.Map;

class ActivityGridHandler {
    /**
     * Features in grid order; getView's position indexes straight into this list.
     */
    private final List<IFeature> _buttons;
    private final Activity _activity;

    ActivityGridHandler(Activity activity, List<IFeature> buttons) {
        _buttons = buttons;
        _activity = activity;
    }

    /**
     * Positions outside the list make _buttons.get throw. The returned view is either the given
     * recycled view or a newly inflated one, rebound to the feature at this position.
     */
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // API level 17 gets its own layout; both layouts must contain the three MainMenuButton
            // ids looked up below.
            int resId = (Build.VERSION.SDK_INT == 17) ? R.layout.wp_spr_main_menu_button_v17 : R.layout.wp_spr_main_menu_button;
            LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(resId, parent, false);
        }

        // If they have a cached ViewHolder, we can skip a bunch of the inflation and get the subviews now.  Otherwise create a new
        // one and set it on the view to be retrieved later.
        ViewHolder holder = (ViewHolder)view.getTag(R.id.wp_key_tag_viewholder);

        // The holder is missing on a freshly inflated view, so subviews are looked up once per
        // view rather than on every bind.
        if (holder == null) {
            holder = new ViewHolder();
            holder._imgIcon = (ImageView)view.findViewById(R.id.MainMenuButton_Image);
            holder._txtBadge = (TextView)view.findViewById(R.id.MainMenuButton_Badge);
            holder._txtCaption = (TextView)view.findViewById(R.id.MainMenuButton_Text);
            view.setTag(R.id.wp_key_tag_viewholder, holder);
        }

        final IFeature theButton = _buttons.get(position);

        //Store a reference to the button with the view so that we can lookup the action associated with the view in the click handler.
        view.setTag(R.id.wp_key_tag_button, theButton);

        holder._imgIcon.setImageDrawable(theButton.getIcon(_activity));

        // Badge visibility is reset on every bind, so a recycled view never keeps the previous
        // feature's badge.
        displayBadge(holder, theButton.getBadgeNum());

        // The listener is replaced on every bind because a recycled view still carries the
        // listener of the feature it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ready-made intent always takes priority; with a null intent only FDI custom
                // features do anything, and any other feature ignores the tap.
                Intent intent = theButton.getIntent(_activity);

                if (intent != null) {
                    launchIntent(theButton, intent);
                }
                // FDI features without a ready-made intent generate and launch their own.
                else if (theButton instanceof CustomFeature && ((CustomFeature) theButton).getType() == CustomFeature.WPFeatureType.FDI) {
                    ((CustomFeature) theButton).generateAndLaunchFDIIntent(_activity, null, null);
                }
            }
        });

        holder._txtCaption.setText(theButton.getTitle());
        // The title doubles as the accessibility description, so screen readers announce the same
        // text the caption shows.
        view.setContentDescription(theButton.getTitle());

        // Have the buttons bounce in
        Animation boopAnim = AnimationUtils.loadAnimation(_activity, R.anim.wp_boop);
        // Each tile starts 50 ms after the one before it, e.g. position 3 starts at 150 ms, so the
        // tiles pop in one after another.
        long startOffset = position * 50;
        boopAnim.setStartOffset(startOffset);
        // A tension of 4 makes the icon overshoot its final state before settling, which gives the
        // bounce.
        boopAnim.setInterpolator(new OvershootInterpolator(4));
        holder._imgIcon.setAnimation(boopAnim);
        Animation appearAnim = AnimationUtils. loadAnimation(_activity, R.anim.wp_appear);
        // The caption's duration comes from a resource, while the icon keeps whatever duration the
        // wp_boop animation defines; both share the same start offset.
        int appearAnimDuration = _activity.getResources().getInteger(R.integer.wp_main_animationduration);
        appearAnim.setDuration(appearAnimDuration);
        appearAnim.setStartOffset(startOffset);
        holder._txtCaption.setAnimation(appearAnim);

        return view;
    }

    /**
     * A positive count is shown as a locale-formatted number (5 becomes "5"), -1 shows the
     * wp_general_bang string, and 0 or any other negative hides the badge with GONE, so it takes
     * up no space.
     */
    private static void displayBadge(ViewHolder holder, int badgeNum) {
        if (badgeNum > 0) {
            holder._txtBadge.setText(String.format(LocaleUtil.getFormatterLocale(), "%d", badgeNum));
            holder._txtBadge.setVisibility(View.VISIBLE);
        } else if (badgeNum == -1) {
            holder._txtBadge.setText(R.string.wp_general_bang);
            holder._txtBadge.setVisibility(View.VISIBLE);
        } else {
            holder._txtBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Custom features launch through their own method, component features start directly on the
     * activity, and any other feature goes through GenericUtil with its title.
     */
    private void launchIntent(IFeature theButton, Intent intent) {
        if ((theButton instanceof CustomFeature)) {
            ((CustomFeature) theButton).launchIntent(_activity, intent);
        }
        else if ((theButton instanceof IComponentFeature)) {
            _activity.startActivity(intent);
        }
        else {
            GenericUtil.launchIntentOrPlayStore(_activity, intent, theButton.getTitle(), false, 423, CustomFeature.WPFeatureType.UNKNOWN);
        }
    }

    /**
     * Returns null for a view that getView never bound.
     */
    static IFeature getButtonForView(View v) {
        return (IFeature)v.getTag(R.id.wp_key_tag_button);
    }

    /**
     * The view must already have been bound by getView so that both tags are set. The new count is
     * stored on the feature as well as shown, so a later rebind through getView displays the same
     * value. Features that are not BaseFeature are left unchanged.
     */
    static void updateBadge(View convertView, Map<String, Integer> newBadgeNums) {
        ViewHolder holder = (ViewHolder)convertView.getTag(R.id.wp_key_tag_viewholder);
        IFeature theFeature = ActivityGridHandler.getButtonForView(convertView);

        if (theFeature instanceof BaseFeature) {
            BaseFeature theButton = (BaseFeature)theFeature;
            int badgeNum = theButton.getMycType().makeBadgeNum(newBadgeNums);
            theButton.setBadgeNum(badgeNum);
            displayBadge(holder, badgeNum);
        }
    }

    /**
     * Caches the three subviews looked up in getView so later binds skip findViewById.
     */
    private class ViewHolder {
        ImageView _imgIcon;
        TextView _txtBadge;
        TextView _txtCaption;
    }
}
