package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.customviews.NoDefaultDropdown;
import epic.mychart.android.library.customviews.ProviderImageView;

/**
 * A class used to represent a dropdown of MessageRecipient objects.
 */
public class MessageRecipientDropdown extends NoDefaultDropdown<MessageRecipient> {

    /**
     * View used to display a provider image for the currently selected MessageRecipient
     */
    private ProviderImageView _providerImageView;

    /**
     * Constructor saves the TextView object to be used as the dropdown button and the title resource.
     *
     * @param view        TextView being made into a dropdown.
     * @param titleRes    Resource for the title of the dropdown.
     * @param imageView   Imageview that will display the selected MessageRecipient image
     */
    public MessageRecipientDropdown(TextView view, int titleRes, ProviderImageView imageView) {
        super(view, titleRes);
        _providerImageView = imageView;
    }

    /**
     * Gets the display name for the MessageRecipient at the passed in index.
     *
     * @param index Index of the MessageRecipient.
     */
    @Override
    protected String getText(int index) {
        // Uses the formatted display name when it is set and the raw name otherwise.
        return _items.get(index).getDisplayName();
    }

    /**
     * Gets the size of the Dropdown's items.
     *
     * @return Size of the dropdown's items.
     */
    @Override
    protected int getSize() {
        return _items.size();
    }

    /**
     * Displays a dropdown from which user can select an item.
     *
     * @param activity Activity that is handling the dropdown.
     * @param view     View that was clicked.
     */
    @Override
    public void onClick(Activity activity, View view) {
        // The dialog is built on the first click and reused. Its adapter stays bound to the _items
        // list as it was handed over then.
        if (_alert == null) {
            MessageRecipientAdapter adapter = new MessageRecipientAdapter(activity, _items);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(_titleResource));

            // _position makes the current selection show as checked when the dialog opens.
            builder.setSingleChoiceItems(adapter, _position, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    setSelected(index);
                    dialog.dismiss();
                }
            });

            _alert = builder.create();
            _alert.setOwnerActivity(activity);
        }

        _alert.show();
    }

    /**
     * Gets the provider image view displaying the image for the currently selected MessageRecipient
     * @return The provider image view.
     */
    public ProviderImageView getProviderImageView() {
        return _providerImageView;
    }

    /**
     * Sets the index of the dropdown's selected item and save its display name.
     * Also sets the provider image
     *
     * @param index Index of the dropdown's selected item.
     */
    @Override
    public void setSelected(int index) {
        super.setSelected(index);
        // An index outside the item range, such as -1, leaves the provider image showing the
        // previous recipient.
        if (index >= 0 && index < getSize()) {
            MessageRecipient recipient = _items.get(index);
            // The display name is passed along with the recipient for the image view to use.
            _providerImageView.setProviderImage(recipient, recipient.getDisplayName());
        }
    }
}
