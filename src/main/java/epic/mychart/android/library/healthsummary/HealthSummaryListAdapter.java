package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * Represents the adapter used to adapt the health summary list to a UI
 */
public abstract class HealthSummaryListAdapter<T> extends RecyclerView.Adapter<HealthSummaryViewHolder>
{
    protected Context _context;
    /**
     * Holds the caller's list itself, not a copy. getItemCount and onBindViewHolder read it
     * directly, so changes to that list show up on the next bind.
     */
    private List<T> _items;

    /*
     * Creates a new health summary list adapter with the given list of data
     *
     * @param context The context of the current state.
     * @param items The data that the adapter will adapt.
     * */
    public HealthSummaryListAdapter(final Context context, final List<T> items)
    {
        _context = context;
        _items = items;
    }

    /**
     * Gets a title to show in the list for the item at the given position
     *
     * @param item The item that we will get info about.
     */
    abstract protected String title(T item);

    /**
     * Gets a subtitle to show in the list for the item at the given position
     *
     * @param item The item that we will get info about.
     */
    abstract protected String subtitle(T item);

    //Gets the ID for the icon to show in the list for the item at the given position
    protected int icon(final T item)
    {
        // Zero means no icon; HealthSummaryViewHolder hides the icon view when it gets zero.
        return 0;
    }

    // Returns true if the item at the given position in the list is from a community source
    protected boolean isExternal(final T item)
    {
        // Together with the two methods below, these defaults describe an item with no community
        // source: not external, empty label and no organization info.
        return false;
    }

    // Gets the label of the organization that sourced this data
    protected String externalOrganizationLabel(final T item)
    {
        return "";
    }

    // Gets the list of organization information for the data at the given position
    protected List<OrganizationInfo> getOrganizationInfo(final T item)
    {
        // The view holder uses this list only to build the popup for external items.
        return null;
    }

    @Override
    public HealthSummaryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // Inflate the list item layout.
        final View itemView = LayoutInflater.from(_context).inflate(R.layout.wp_hsu_cell, parent, false);

        // Use that to instantiate a HealthSummaryViewHolder that describes the view.
        return new HealthSummaryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HealthSummaryViewHolder holder, final int pos)
    {
        // title() is called twice per bind: once for the cell text and once as the title of the
        // organization popup.
        T item = _items.get(pos);
        holder.setup(this.title(item), this.subtitle(item));
        holder.setupIcon(icon(item));
        holder.setupExternalData(externalOrganizationLabel(item), isExternal(item), getOrganizationInfo(item), title(item), _context);
    }

    @Override
    public int getItemCount()
    {
        return _items.size();
    }

    // Gets the context of the current state.
    protected Context getContext()
    {
        return _context;
    }
}
