/*
 * Builds a bar of equally weighted tabs from NavigationItem data and keeps their active look in
 * step with clicks. initTabs inflates one item view per entry and wraps each in a
 * NavigationItemViewHolder, which binds the icon, label and count badge and colours itself as
 * active or inactive. A tab click travels from the holder's onClick to this view's
 * onNavItemClicked. That method tells the outside listener, then switches the holders' active
 * flags, animating label size and icon margin. setTintColor must come before initTabs, and
 * updateTabCount only has an effect after it.
 */
package epic.mychart.android.library.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The entire bottom navigation which consists of numerous NavigationItem tabs
 */
public class BottomNavigationView extends LinearLayout implements INavigationItemClickListener
{
    //region Members
    List<NavigationItemViewHolder> _navigationViews;
    /**
     * Outside receiver of tab clicks; it may stay null, in which case clicks only change which tab
     * looks active.
     */
    INavigationItemClickListener _listener;
    /**
     * Colour of the active tab; null uses the session's tint colour.
     */
    private Integer _tintColor;
    //endregion

    //region Constructors
    public BottomNavigationView(Context context)
    {
        super(context);
    }

    public BottomNavigationView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BottomNavigationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    //endregion

    //region Methods - Public

    /**
     * Instantiate the navigation items with a list of NavigationItems and a specific active item
     */
    public void initTabs(List<NavigationItem> items, int activeItemId)
    {
        // A new holder list replaces any earlier one, so updateTabCount and onNavItemClicked only
        // see the tabs from the latest call.
        _navigationViews = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One params object is shared by every tab, each with weight 1, so the tabs split the
        // bar's space evenly; for example four tabs get a quarter each.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.weight = 1;

        for (int i = 0; i < items.size(); i++)
        {
            // Inflated without attaching so that addView applies the shared weighted params
            // instead of the layout's own root params.
            View view = inflater.inflate(R.layout.wp_gen_bottom_navigation_item, this, false);
            addView(view, params);
            // A tab starts active only when its id equals activeItemId; passing this as listener
            // routes every tab's click to onNavItemClicked below.
            _navigationViews.add(new NavigationItemViewHolder(items.get(i), view, (items.get(i)._id == activeItemId), this));
        }
    }

    /**
     * Sets the colour of the active tab. Call before initTabs.
     */
    public void setTintColor(int tintColor)
    {
        _tintColor = tintColor;
    }

    public void setListener(INavigationItemClickListener listener)
    {
        _listener = listener;
    }

    /**
     * Changes the badge of every tab whose id matches; does nothing before initTabs or when no id
     * matches.
     */
    public void updateTabCount(int id, int count)
    {
        if(_navigationViews != null)
        {
            for(int i = 0; i < _navigationViews.size(); i++)
            {
                if(_navigationViews.get(i).getNavigationItem()._id == id)
                {
                    _navigationViews.get(i).setNavigationCount(count);
                }
            }
        }
    }
    //endregion

    //region Overrides

    @Override
    public void onNavItemClicked(int id)
    {
        // The outside listener hears of the click before the tabs change their look.
        if(_listener != null)
        {
            _listener.onNavItemClicked(id);
        }

        for(int i = 0; i < _navigationViews.size(); i++)
        {
            // Only tabs whose state actually changes are touched: the previously active one is
            // turned off and the clicked one on, each with animation, while a tab already active
            // with the clicked id is left alone.
            if(_navigationViews.get(i)._active && _navigationViews.get(i)._navigationItem._id != id)
            {
                _navigationViews.get(i).setActive(false);
            }
            else if(!_navigationViews.get(i)._active && _navigationViews.get(i)._navigationItem._id == id)
            {
                _navigationViews.get(i).setActive(true);
            }
        }
    }

    //endregion

    //region Sub-Classes
    public static class NavigationItem
    {
        private int _id;
        private Drawable _icon;
        private String _label;
        /**
         * Shown as a badge when above zero; setNavigationCount overwrites it in place.
         */
        private int _count;

        public NavigationItem(int id, Drawable icon, String label, int count)
        {
            _id = id;
            _icon = icon;
            _label = label;
            _count = count;
        }
    }

    /**
     * Inner rather than static so setActive can read the bar's _tintColor; holds one tab's child
     * views and its active flag, which drives both colouring and animation.
     */
    protected class NavigationItemViewHolder implements View.OnClickListener
    {
        private View _view;
        private ImageView _icon;
        private TextView _label;
        private TextView _count;
        private NavigationItem _navigationItem;
        private boolean _active;
        private INavigationItemClickListener _listener;
        /**
         * Length in milliseconds of the text size and icon margin animations.
         */
        private static final int ANIMATION_DURATION = 300;

        public NavigationItemViewHolder(NavigationItem item, View view, boolean active, INavigationItemClickListener listener)
        {
            _navigationItem = item;
            _view = view;
            _active = active;
            _listener = listener;

            _icon = (ImageView) view.findViewById(R.id.wp_icon);
            _label = (TextView) view.findViewById(R.id.wp_label);
            _count = (TextView) view.findViewById(R.id.wp_count);

            view.setBackground(AndroidApi.getRippleDrawable(_view.getContext()));
            view.setOnClickListener(this);

            // updateViews sets the plain icon, so setActive must follow to put the tinted or
            // greyed icon over it; animate is false so the first draw has no transition.
            updateViews();
            setActive(_active, false);
        }

        public NavigationItem getNavigationItem()
        {
            return _navigationItem;
        }

        /**
         * Also calls updateViews, which puts the untinted icon back in place, so the tint is
         * applied again after it.
         */
        public void setNavigationCount(int count)
        {
            _navigationItem._count = count;
            updateViews();
            setActive(_active, false);
        }

        /**
         * Used by onNavItemClicked, so click-driven changes always ask for animation.
         */
        public void setActive(boolean active)
        {
            setActive(active, true);
        }

        public void setActive(boolean active, boolean animate)
        {
            if(active)
            {
                // Animation runs only on a real change from inactive to active, with start and end
                // sizes read from dimension resources in pixels; recolouring happens on every
                // call.
                if(animate && !_active)
                {
                    animateTextSize(_label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive), _label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active));
                    animateTopMargin(_label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive), _label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active));
                }

                // A colour set through setTintColor wins; otherwise the session's tint is read on
                // each call.
                int tintColor = _tintColor != null ? _tintColor : Session.getTintColor();
                _label.setTextColor(tintColor);
                _icon.setImageDrawable(UiUtil.makeTintedDrawable(_navigationItem._icon, tintColor));
            }
            else
            {
                if(animate && _active)
                {
                    animateTextSize(_label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_active), _label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_text_size_inactive));
                    animateTopMargin(_label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_active), _label.getContext().getResources().getDimension(R.dimen.wp_bottom_navigation_top_padding_inactive));
                }

                // Inactive tabs use the disabled button colour for both label and icon.
                int color = AndroidApi.getColor(_label.getContext(), R.color.wp_button_disable);
                _label.setTextColor(color);
                _icon.setImageDrawable(UiUtil.makeTintedDrawable(_navigationItem._icon, color));
            }

            // Stored last because the animation guards above compare against the previous state.
            _active = active;
        }

        /**
         * Resets icon, label and badge from the NavigationItem; the icon set here is untinted.
         */
        private void updateViews()
        {
            _icon.setImageDrawable(_navigationItem._icon);
            _label.setText(_navigationItem._label);

            // For example a count of 3 shows "3", while 0 or any negative count hides the badge.
            if(_navigationItem._count > 0)
            {
                _count.setVisibility(VISIBLE);
                _count.setText(_navigationItem._count + "");
            }
            else
            {
                // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
                // when a count appears.
                _count.setVisibility(INVISIBLE);
            }
        }

        private void animateTextSize(float start, float end)
        {
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    float value = (float)animation.getAnimatedValue();
                    // getDimension yields pixels, so the size is set in pixel units to keep the
                    // animated values unscaled.
                    _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                }
            });
            animator.start();
        }

        private void animateTopMargin(float start, float end)
        {
            ValueAnimator animator = ValueAnimator.ofFloat(start, end);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    float value = (float)animation.getAnimatedValue();
                    // The cast requires the icon's parent in the item layout to be a
                    // RelativeLayout; the margin is truncated to whole pixels on each frame.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_icon.getLayoutParams();
                    layoutParams.topMargin = (int)value;
                    _icon.setLayoutParams(layoutParams);
                }
            });
            animator.start();
        }

        @Override
        public void onClick(View v)
        {
            // Clicks on the tab that is already active are dropped, so neither this bar nor its
            // listener hears of them.
            if(!_active)
            {
                _listener.onNavItemClicked(_navigationItem._id);
            }
        }
    }
    //endregion
}
