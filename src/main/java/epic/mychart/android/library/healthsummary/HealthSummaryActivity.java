/*
 * Shows the health summary as a tabbed pager. A TabLayout has one custom tab per enabled
 * HealthSummaryType, and a ViewPager is fed by HealthSummaryPagerAdapter. setupBasicLayout builds
 * the tabs before the pager, because the pager's page-change listener is bound to _tabLayout.
 * Picking a tab moves the pager and recolors the tabs, and swiping the pager selects the matching
 * tab. In right-to-left layouts the type order is reversed and the last page is selected first.
 * When only one page exists, the tab bar is hidden and the title comes from that type.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

public class HealthSummaryActivity extends TitledMyChartActivity implements MyChartFragment.IMyChartListener
{
    private ViewPager _viewPager;
    private TabLayout _tabLayout;
    private HealthSummaryPagerAdapter _pageAdapter;
    /**
     * Read from a boolean resource in onCreate. It sets the tab order, the first tab to highlight
     * and the pager's start page.
     */
    private boolean _isRightToLeft;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _isRightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);
    }

    private void setupTabs()
    {
        _tabLayout = (TabLayout) findViewById(R.id.wp_healthsummary_tab_layout);
        _tabLayout.setBackground(UiUtil.getToolbarBackgroundLightDrawable(this));
        _tabLayout.setSelectedTabIndicatorColor(Session.getTabBarSelectedItemColor());

        // add views to the tab layout
        HealthSummaryType[] orderedTypes = HealthSummaryType.getOrderedValues(_isRightToLeft);
        // ii indexes every ordered type, the disabled ones included, so each disabled type skipped
        // moves the highlighted index one step. Left to right with types [disabled, enabled,
        // enabled], initialTab goes from 0 to 1, and the second type starts highlighted.
        int loopModifier = _isRightToLeft ? -1 : 1;
        int initialTab = _isRightToLeft ? orderedTypes.length - 1 : 0;
        for(int ii = 0; ii < orderedTypes.length; ii++)
        {
            if (!orderedTypes[ii].isEnabled())
            {
                // if we have a tab that is disabled, adjust the tab order
                initialTab += loopModifier;
                continue;
            }

            TabLayout.Tab tab = _tabLayout.newTab();
            View tabView = LayoutInflater.from(this).inflate(R.layout.wp_hsu_tab_bar, null);

            TextView text = (TextView) tabView.findViewById(R.id.wp_healthsumamry_tabbar_textview);
            ImageView icon = (ImageView) tabView.findViewById(R.id.wp_healthsumamry_tabbar_icon);

            text.setText(orderedTypes[ii].getText(this));
            icon.setImageResource(orderedTypes[ii].getIcon());

            tab.setCustomView(tabView);

            // Using the tab order, set which tab should be selected
            if(ii == initialTab)
            {
                int tabColor = Session.getTabBarSelectedItemColor();
                UiUtil.colorifyDrawable(icon.getDrawable(), tabColor);
                text.setTextColor(tabColor);
            }
            else
            {
                // set the non-active icon color
                int tabInactiveColor = AndroidApi.getColor(this, R.color.wp_button_disable);
                UiUtil.colorifyDrawable(icon.getDrawable(), tabInactiveColor);
                text.setTextColor(tabInactiveColor);
            }

            _tabLayout.addTab(tab);
        }

        // A tab's position counts only the enabled tabs and is used directly as the pager page
        // index, so tab 1 shows page 1.
        TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                View view = tab.getCustomView();
                ImageView icon = (ImageView) view.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView text = (TextView) view.findViewById(R.id.wp_healthsumamry_tabbar_textview);

                int tabColor = Session.getTabBarSelectedItemColor();
                UiUtil.colorifyDrawable(icon.getDrawable(), tabColor);
                text.setTextColor(tabColor);

                int position = tab.getPosition();
                // _viewPager is assigned only in setupViewPager, which runs after this listener is
                // installed, so a selection before then only recolors the tab.
                if (_viewPager != null)
                {
                    _viewPager.setCurrentItem(position);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // do nothing
            }

            // The tab that loses selection goes back to the inactive color, so only one tab at a
            // time shows the selected color.
            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                View view = tab.getCustomView();
                ImageView icon = (ImageView) view.findViewById(R.id.wp_healthsumamry_tabbar_icon);
                TextView text = (TextView) view.findViewById(R.id.wp_healthsumamry_tabbar_textview);
                int tabColor = AndroidApi.getColor(HealthSummaryActivity.this, R.color.wp_button_disable);

                UiUtil.colorifyDrawable(icon.getDrawable(), tabColor);
                text.setTextColor(tabColor);
            }
        };

        _tabLayout.setOnTabSelectedListener(onTabSelectedListener);
    }

    private void setupViewPager()
    {
        _pageAdapter = new HealthSummaryPagerAdapter(getSupportFragmentManager(), _isRightToLeft);
        _viewPager = (ViewPager) findViewById(R.id.wp_healthsummary_pager);
        _viewPager.setAdapter(_pageAdapter);
        // Keeps two pages on each side of the current one alive, so with three pages none are
        // rebuilt when tabs change.
        _viewPager.setOffscreenPageLimit(2);
        // Swiping selects the matching tab, which fires the tab listener above to recolor it and
        // sync the pager.
        _viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(_tabLayout));
        _viewPager.setBackgroundColor(Session.getBackgroundColor());
        if (_isRightToLeft)
        {
            // select the last (i.e. the first tab visually in right-to-left)
            _viewPager.setCurrentItem(_pageAdapter.getCount() - 1);
        }
    }

    @Override
    protected int layoutID()
    {
        return R.layout.wp_hsu_health_summary;
    }

    /**
     * The base class's load, display and state hooks are left empty or return false or null; the
     * activity holds no data of its own beyond its views.
     */
    @Override
    public void doLoad()
    {

    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected boolean isDataReady()
    {
        return false;
    }

    @Override
    protected void displayData()
    {

    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected void packInstanceState(Bundle outState)
    {

    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object savedInstance)
    {
        return false;
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstance)
    {

    }

    @Override
    protected void setupBasicLayout()
    {
        setupTabs();
        setupViewPager();

        String defaultTitle = BaseFeatureType.HEALTH_SUMMARY.getName(this);
        String actualTitle = "";

        // With one page, the title becomes the text of the first enabled HealthSummaryType in
        // values() order.
        if (_pageAdapter.getCount() == 1)
        {
            // if there is only one page we can hide the tab layout
            _tabLayout.setVisibility(View.GONE);

            for (HealthSummaryType type : HealthSummaryType.values())
            {
                if (type.isEnabled())
                {
                    actualTitle = type.getText(this);
                    break;
                }
            }
        }

        // The default feature name is used when there is more than one page or when the chosen
        // type's text is null or empty.
        setTitle(StringUtil.isNullOrEmpty(actualTitle) ? defaultTitle : actualTitle);
    }
}
