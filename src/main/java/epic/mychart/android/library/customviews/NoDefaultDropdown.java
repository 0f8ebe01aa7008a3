/*
 * Presents a list of items in a single-choice dialog tied to a TextView, starting with nothing
 * chosen. onClick builds the dialog on its first call from the current items and position, then
 * shows that same dialog on every call. Tapping a row goes through setSelected, which stores the
 * index, writes the item's text into the TextView and calls the registered listener with that
 * TextView. setItems must come before setSelected, which reads the list size. Because the dialog
 * is built only once, items set after the first onClick do not rebuild it.
 */
package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * Play on the use of a drop-down to create one that doesn't make a default selection
 */
public class NoDefaultDropdown<T>
{
    private TextView _button;
    private View.OnClickListener _clickListener;
    protected List<T> _items;
    /**
     * Separates "nothing chosen" from a stored index, so getSelected can report -1 until
     * setSelected accepts an index.
     */
    private boolean _selected = false;
    /**
     * Passed as the checked row when the dialog is built, where -1 leaves no row checked.
     */
    protected int _position = -1;
    protected AlertDialog _alert = null;
    protected final int _titleResource;

    public NoDefaultDropdown(TextView button, int titleResource)
    {
        _titleResource = titleResource;
        setButton(button);
    }

    public void setButton(TextView button)
    {
        _button = button;
    }

    public TextView getButton()
    {
        return _button;
    }

    public void setItems(List<T> items)
    {
        _items = items;
    }

    public int getSelected()
    {
        return !_selected ? -1 : _position;
    }

    public void setSelected(int position)
    {
        // Out-of-range indices are ignored: with three items, setSelected(3) or setSelected(-1)
        // changes nothing and fires no listener.
        if (position >= 0 && position < getSize())
        {
            _position = position;
            _selected = true;
            _button.setText(getText(position));
            if (_clickListener != null)
            {
                // The listener gets the TextView as its view, so a selection reaches it like a
                // click on that view.
                _clickListener.onClick(_button);
            }
        }
    }

    protected int getSize()
    {
        return _items.size();
    }

    /**
     * Subclasses can override getSize and getText to show something other than each item's
     * toString.
     */
    protected String getText(int position)
    {
        return _items.get(position).toString();
    }

    public void setOnClickListener(View.OnClickListener listener)
    {
        _clickListener = listener;
    }

    public boolean hasFocus()
    {
        return (_alert != null && _alert.isShowing());
    }

    public void onClick(Activity activity, View v)
    {
        // Only the first call builds the dialog, so its title, items and initially checked row are
        // fixed from then on.
        if (_alert == null)
        {
            // Create an ArrayAdapter of the items in the AdapterView
            ArrayAdapter<T> arrayAdapter = new ArrayAdapter<>(activity, R.layout.wp_single_choice_list_item, _items);

            // Create an AlertDialog that holds a ListView populated by the ArrayAdapter
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(_titleResource));
            builder.setSingleChoiceItems(arrayAdapter, _position, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Tapping a row selects it and closes the dialog in one step, with no confirm
                    // button.
                    setSelected(which);
                    dialog.dismiss();
                }
            });
            _alert = builder.create();
            _alert.setOwnerActivity(activity);
        }
        _alert.show();
    }
}
