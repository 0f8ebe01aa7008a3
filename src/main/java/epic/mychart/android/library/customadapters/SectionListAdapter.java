package epic.mychart.android.library.customadapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedcontrol.CommunityDataSourceFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter used to display headers in our list views. Created {@link BaseAdapter}s are stored as values, and the
 * header that correlates to the given adapter is stored as the key.
 */
public class SectionListAdapter extends BaseAdapter
{
    /**
     * Keyed by header text. LinkedHashMap keeps insertion order, so sections appear in the order
     * they were added.
     */
    private final Map<String, BaseAdapter> _items;
    /**
     * Header titles in section order. getHeaderView reads them by section index, so this list must
     * stay in step with the order of _items.
     */
    private final List<String> _headers;
    /**
     * Failed orgs are looked up by header text, not by section index.
     */
    private final Map<String, List<OrganizationInfo>> _failedOrgs;
    private Context _context;
    private final boolean _sameType;

    /**
     * Constructor.
     * @param context The context in which to create the adapter.
     * @param sameType True if all adapters have same item types, false otherwise.
     */
    public SectionListAdapter(Context context, boolean sameType)
    {
        _context = context;
        _headers = new ArrayList<>();
        _items = new LinkedHashMap<>(2);
        _sameType = sameType;
        _failedOrgs = new LinkedHashMap<>();
    }

    /**
     * Constructor
     * @param context The context in which to create the adapter.
     */
    public SectionListAdapter(Context context)
    {
        this(context, true);
    }

    /**
     * This method will take in an adapter and it's respective header string, then put them in the internal data
     * structures.
     * @param header The {@link String}.
     * @param adapter The {@link BaseAdapter} to display underneath the header.
     */
    public void addList(String header, BaseAdapter adapter)
    {
        _items.put(header, adapter);
        _headers.add(header);
    }

    /**
     * This method will take in an adapter and it's respective header string, then put them in the internal data
     * structures along with failed organizations that the user should be notified about.
     * @param header The {@link String}.
     * @param adapter The {@link BaseAdapter} to display underneath the header.
     * @param failedOrgs The list of failed orgs the associated adapter is missing information from.
     */
    public void addList(String header, BaseAdapter adapter, List<OrganizationInfo> failedOrgs)
    {
        addList(header, adapter);
        _failedOrgs.put(header, failedOrgs);
    }

    @Override
    public int getCount()
    {
        int count = 0;
        for (Adapter adapter : _items.values())
        {
            // Each section adds one header row plus its adapter's rows. For example, sections
            // holding 3 and 0 items give 5 rows, and an empty section still shows its header.
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Walks the flat position through the sections. Position 0 of a section is its header, and
        // positions 1..n map to child position 0..n-1. With sections of 3 and 2 items, flat
        // position 5 is the second header and position 6 is child 0 of the second section.
        for (String section : _items.keySet())
        {
            if (position == 0)
            {
                return section;
            }

            Adapter adapter = _items.get(section);
            int size = adapter.getCount() + 1;

            // Check if position inside this section
            if (position < size)
            {
                return adapter.getItem(position - 1);
            }

            position -= size;
        }
        // Reached only when the position is past the last row.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int sectionNum = 0;
        for (BaseAdapter adapter : _items.values())
        {
            int size = adapter.getCount() + 1;

            if (position == 0)
            {
                return getHeaderView(convertView, parent, sectionNum);
            }
            if (position < size)
            {
                return adapter.getView(position - 1, convertView, parent);
            }

            position -= size;
            sectionNum++;
        }
        return null;
    }

    @NonNull
    private View getHeaderView(View convertView, ViewGroup parent, int sectionNum)
    {
        LinearLayout sectionView = (LinearLayout)LayoutInflater
                .from(_context)
                .inflate(R.layout.wp_section_header, parent, false);

        final String title = _headers.get(sectionNum);
        TextView titleTv = (TextView) sectionView.findViewById(R.id.wp_section_header_title);
        titleTv.setText(title);
        // The icon shows only when this header has at least one failed org.
        if(_failedOrgs.get(title) != null && _failedOrgs.get(title).size() > 0)
        {
            ImageView icon = (ImageView) sectionView.findViewById(R.id.wp_section_header_icon);
            icon.setVisibility(View.VISIBLE);
            icon.setColorFilter(Session.getSecondaryHeaderTextColor());
            icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String popupTitle = _context.getString(R.string.wp_community_apt_popup_title);
                    // The context is cast to Activity here, so it must be an Activity whenever a
                    // section has failed orgs.
                    CommunityDataSourceFragment.newInstance(_failedOrgs.get(title), popupTitle)
                            .show(((Activity)_context).getFragmentManager(), "OrganizationInfoPopup");
                }
            });
        }
        if (_context.getResources().getBoolean(R.bool.wp_is_right_to_left))
        {
            titleTv.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        UiUtil.setListHeaderColors(titleTv);
        return sectionView;
    }

    @Override
    public int getViewTypeCount()
    {
        // View type 0 is always the header.
        if (_sameType)
        {
            // With _sameType, every child row shares type 1.
            return 2;
        }
        else
        {
            // Otherwise there is one header type plus each child adapter's own type count.
            int count = 1;
            for (BaseAdapter adapter : _items.values())
            {
                count += adapter.getViewTypeCount();
            }
            return count;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // Child types are shifted past the types of earlier sections so they do not collide. If
        // the first section has 2 types, it uses 1 and 2, and the next section starts at 3.
        int type = 1;
        for (BaseAdapter adapter : _items.values())
        {
            if (position == 0)
            {
                return 0;
            }

            int size = adapter.getCount() + 1;

            if (position < size)
            {
                return _sameType ? 1 : type + adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }

        return -1;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Header rows are never enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        for (String section : _items.keySet())
        {
            if (position == 0)
            {
                return false;
            }

            BaseAdapter adapter = _items.get(section);
            int size = adapter.getCount() + 1;

            if (position < size)
            {
                return adapter.isEnabled(position - 1);
            }

            position -= size;
        }
        return false;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        // True only when no section has been added. A section with zero rows still counts, because
        // its header is shown.
        return _headers.isEmpty();
    }

    /**
     * Clears the SectionList of all of its headers and items.
     */
    public void clear()
    {
        // _failedOrgs is left as is, so a header re-added later with the same text shows its
        // earlier failed orgs.
        _headers.clear();
        _items.clear();
    }

    @Override
    public void notifyDataSetChanged()
    {
        for(BaseAdapter adapter : _items.values())
        {
            // Children are notified before the outer list refreshes.
            adapter.notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Updates the list of orgs that weren't able to be retrieved for this section.
     * @param sectionHeader The section that failed to update.
     * @param failedOrgs The orgs that failed to appear in the list.
     */
    public void updateSectionHeaderIcon(String sectionHeader, List<OrganizationInfo> failedOrgs)
    {
        // A null or empty list clears any earlier entry for this header. The list refreshes either
        // way.
        _failedOrgs.remove(sectionHeader);
        if (failedOrgs != null && failedOrgs.size() > 0)
        {
            _failedOrgs.put(sectionHeader, failedOrgs);
        }
        notifyDataSetChanged();
    }
}
