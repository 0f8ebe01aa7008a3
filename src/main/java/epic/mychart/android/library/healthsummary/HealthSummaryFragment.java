package epic.mychart.android.library.healthsummary;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.sharedcontrol.CommunityDataSourceFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment used for displaying a list of health summary user information.
 *
 * An HealthSummaryFragment displays a list of health summary data items like allergies, immunizations or
 * health issues in a RecyclerView. Derived classes specify which type of data to adapt to the
 * RecyclerView.
 */
abstract public class HealthSummaryFragment<T> extends MyChartFragment
{
    private RecyclerView _recyclerView;
    private View _loading;
    /**
     * A null _list means nothing has been loaded yet. An empty list counts as loaded, and
     * displayData then shows the empty view.
     */
    private List<T> _list; // The list of items returned from loadData()
    private TextView _emptyView;
    /**
     * Becomes true only once onCreateView has bound the views, so setUserVisibleHint does not
     * touch _loading or _recyclerView before they exist.
     */
    private boolean _setupComplete;
    /**
     * Starts empty so the banner stays hidden until failed organizations are supplied.
     * setFailedOrgs may also store null, which refreshH2GBanner treats the same as an empty list.
     */
    private List<OrganizationInfo> _failedOrgs = new ArrayList<>();
    private View _h2gErrorContainer; //Used for community sources
    private TextView _h2gErrorBanner;
    /**
     * Set through setType. It must be set before the banner is refreshed with failed
     * organizations, because getType calls equals on it.
     */
    private Class<T> _typeOfFragment;

    /**
     * Load data asynchronously into _list.
     */
    abstract void loadData();

    /**
     * Create an adapter with the data in _list.
     *
     * @return The adapter.
     */
    abstract HealthSummaryListAdapter<T> makeAdapter();

    /**
     * Get the ID of the string resource to use for the empty view TextView.
     *
     * @return The string resource ID.
     */
    abstract int emptyListStringResId();

    /**
     * This method implements lazy loading; we'll wait to load and display data until the user has viewed
     * the appropriate fragment once.
     *
     * @param isVisibleToUser True if the fragment is visible; false if hidden.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding a tab does nothing; work starts only when a tab becomes visible.
        if (!isVisibleToUser) { return; }

        // While it's not likely, it's possible onViewCreated() will not be called before setUserVisibleHint().
        if (_setupComplete)
        {
            //If the list isn't already set we will need to load data into it
            if (_list == null)
            {
                // Show the spinner and hide the list while loadData fills _list asynchronously;
                // the list stays hidden until displayData runs.
                _loading.setVisibility(View.VISIBLE);
                _recyclerView.setVisibility(View.GONE);
                loadData();
            }
            else
            {
                // Data loaded on an earlier visit is redrawn without sending another request.
                displayData();
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _setupComplete = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.wp_hsu_item, container, false);
        view.setBackgroundColor(Session.getBackgroundColor());

        _loading = view.findViewById(R.id.wp_healthsummary_loading);
        _recyclerView = (RecyclerView) view.findViewById(R.id.wp_HealthSummary_List);
        _emptyView = (TextView) view.findViewById(R.id.wp_Healthsummary_EmptyView);
        _h2gErrorContainer = view.findViewById(R.id.wp_hsu_h2g_error_banner_container);
        _h2gErrorBanner = (TextView) view.findViewById(R.id.wp_hsu_h2g_error_banner);
        // The views now exist, so later visibility changes may show and hide them.
        _setupComplete = true;

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        // While it's not likely, it's possible setUserVisibleHint() will not be called before onViewCreated().
        if (getUserVisibleHint())
        {
            // Same branch as in setUserVisibleHint, for a fragment that was already visible when
            // its view was created.
            if (_list == null)
            {
                _loading.setVisibility(View.VISIBLE);
                _recyclerView.setVisibility(View.GONE);
                loadData();
            }
            else
            {
                displayData();
            }
        }
    }


    /*
     * Method that displays the loaded data in the list, or the empty view if there is none
     * */
    void displayData()
    {
        // Requires _list to be non-null, so this may run only after the data has been set.
        _loading.setVisibility(View.GONE);

        if (!_list.isEmpty())
        {
            _emptyView.setVisibility(View.GONE);
            // A new layout manager and adapter are set on every call, so each revisit rebuilds the
            // rows from the current _list.
            _recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            _recyclerView.setAdapter(makeAdapter());
            _recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            _recyclerView.setVisibility(View.GONE);
            _emptyView.setText(emptyListStringResId());
            _emptyView.setVisibility(View.VISIBLE);
        }
        // Runs for both a filled list and an empty list, so failed organizations are reported even
        // when no items came back.
        refreshH2GBanner();
    }

    /*
     * Shows the H2G Error Banner when some organizations failed to return data
     * */
    private void refreshH2GBanner()
    {
        // If there are no failed orgs or the list hasn't been populated yet, don't show the banner.
        if(_failedOrgs == null)
        {
            return;
        }
        else if(_failedOrgs.size() == 0)
        {
            return;
        }

        _h2gErrorContainer.setVisibility(View.VISIBLE);
        setH2GBannerText();
        _h2gErrorContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                String title = getString(R.string.wp_community_hsu_popup_title, getType());
                // Casts the fragment's context to Activity. The popup lists the organizations that
                // returned no data, titled with the item type name.
                CommunityDataSourceFragment.newInstance(_failedOrgs, title).show(((Activity) getContext()).getFragmentManager(), "OrganizationInfoPopup");
            }
        });
    }

    /*
     * Sets the text for the H2G Error Banner message
     * */
    private void setH2GBannerText()
    {
        _h2gErrorBanner.setText(getString(R.string.wp_community_hsu_error, getType()));
        // Right-to-left layouts pin the banner text to the right. TEXT_ALIGNMENT_GRAVITY makes the
        // text alignment follow that gravity.
        if(getContext().getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            _h2gErrorBanner.setGravity(Gravity.RIGHT);
            _h2gErrorBanner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    /*
     * Gets the name of the type of the item in the list of the fragment
     *
     * @return the name of the type of the item
     * */
    private String getType()
    {
        if(_typeOfFragment.equals(Allergy.class))
        {
            return getString(R.string.wp_community_hsu_allergy);
        }
        else if(_typeOfFragment.equals(HealthIssue.class))
        {
            return  getString(R.string.wp_community_hsu_healthissue);
        }
        else if(_typeOfFragment.equals(Immunization.class))
        {
            return  getString(R.string.wp_community_hsu_immunization);
        }
        else
        {
            // Any other item class gets an empty type name in the banner text and the popup title.
            return "";
        }
    }

    // Protected setters and getters.
    final List<T> getData()
    {
        return _list;
    }

    final void setData(final List<T> value)
    {
        _list = value;
    }

    final void setFailedOrgs(final List<OrganizationInfo> value)
    {
        _failedOrgs = value;
    }

    final void setType(final Class<T> type)
    {
        _typeOfFragment = type;
    }
}
