package epic.mychart.android.library.customadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * Base adapter for lists whose rows are all inflated from one layout. A row's views are looked up once into a holder,
 * which is kept in the row's tag, and each bind fills the holder's views from the item.
 * @param <T> The type of the items.
 */
public abstract class ListItemAdapter<T> extends ArrayAdapter<T>
{
    /**
     * The context the adapter was created with. Used for inflating rows and reading resources.
     */
    protected Context context;
    private final int _layoutResource;

    /**
     * @param context The context.
     * @param layoutResource The layout of each row.
     * @param items The items. The adapter shows this list itself, not a copy.
     */
    public ListItemAdapter(Context context, int layoutResource, List<T> items)
    {
        super(context, layoutResource, items);
        this.context = context;
        _layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            view = LayoutInflater.from(context).inflate(_layoutResource, parent, false);
        }
        setView(position, getItem(position), view);
        return view;
    }

    /**
     * Binds a row: gets its holder, keeps it in the row's tag and fills it from the item.
     * @param position The position of the item.
     * @param item The item.
     * @param view The row.
     */
    protected void setView(int position, T item, View view)
    {
        Object holder = getHolder(view);
        view.setTag(holder);
        setViewFromHolder(position, item, holder, context);
    }

    /**
     * Gets the holder of a row's views. By default it is the row's TextView with the id ListItem_Title.
     * @param view The row.
     * @return The holder.
     */
    protected Object getHolder(View view)
    {
        return view.findViewById(R.id.ListItem_Title);
    }

    /**
     * Fills a row's views from the item. By default the item's text is shown in the title from {@link #getHolder(View)}.
     * @param position The position of the item.
     * @param item The item.
     * @param holder The holder returned by {@link #getHolder(View)}.
     * @param context The context.
     */
    protected void setViewFromHolder(int position, T item, Object holder, Context context)
    {
        if (holder instanceof TextView)
        {
            ((TextView) holder).setText(String.valueOf(item));
        }
    }
}
