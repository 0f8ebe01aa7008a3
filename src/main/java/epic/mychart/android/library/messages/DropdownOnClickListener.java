package epic.mychart.android.library.messages;

import android.app.Activity;
import android.view.View;

import epic.mychart.android.library.customviews.NoDefaultDropdown;

/**
 * Opens the choice dialog of a {@link NoDefaultDropdown} when the view it is set on is clicked.
 */
public class DropdownOnClickListener implements View.OnClickListener
{
    private final Activity _activity;
    private final NoDefaultDropdown _dropdown;

    public DropdownOnClickListener(Activity activity, NoDefaultDropdown dropdown)
    {
        _activity = activity;
        _dropdown = dropdown;
    }

    @Override
    public void onClick(View v)
    {
        _dropdown.onClick(_activity, v);
    }
}
