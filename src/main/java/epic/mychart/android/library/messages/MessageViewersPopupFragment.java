/*
 * Lets the user choose which viewers a message has. newInstance stores the displayable viewers,
 * the selected viewers and the confidentiality type in the fragment arguments. onCreateDialog
 * reads them back and keeps the selection as a boolean array that lines up with the displayable
 * list. When confidentiality is NO it shows a plain list; otherwise it shows a checkable list
 * whose first row can't be toggled. Pressing OK turns the array back into a list of viewers and
 * passes it to the host activity, which onAttach requires to implement IOnMessageViewersSelected.
 */
package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * Dialog fragment for selecting the viewers of a message.
 */
@SuppressWarnings("WeakerAccess")
public class MessageViewersPopupFragment extends DialogFragment
{
    /**
     * newInstance writes the arguments under these keys and onCreateDialog reads them back with
     * the same keys, so the two must stay in step.
     */
    private static final String DISPLAYABLE_VIEWERS_KEY = "displayableViewers";
    private static final String SELECTED_VIEWERS_KEY = "selectedViewers";
    private static final String CONFIDENTIALITY_SETTING_KEY = "confidentialitySetting";

    /**
     * An interface for implementing classes to receive the viewers selected in this dialog
     */
    public interface IOnMessageViewersSelected
    {
        /**
         * Handler for selected viewers.
         * @param selectedViewers   The viewers who have been selected
         */
        void handleSelectedViewers(ArrayList<MessageViewer> selectedViewers);
    }

    public ArrayList<MessageViewer> _displayableViewers;
    /**
     * Has the same indexes as _displayableViewers and _viewers: _selected[i] is true when
     * displayable viewer i is selected.
     */
    private boolean[] _selected;
    private CharSequence[] _viewers;
    public GetMessageViewersResponse.ConfidentialitySetting _confidentiality;

    public IOnMessageViewersSelected _callback;

    /**
     * Create a new instance of the Message Viewers Popup Fragment
     * @param displayableViewers    An array of all viewers who can be displayed
     * @param selectedViewers       An array of all viewers who have been activated
     * @param confidentiality       ConfidentialitySetting
     * @return  The new fragment
     */
    public static MessageViewersPopupFragment newInstance(ArrayList<MessageViewer> displayableViewers, ArrayList<MessageViewer> selectedViewers, GetMessageViewersResponse.ConfidentialitySetting confidentiality)
    {
        MessageViewersPopupFragment f = new MessageViewersPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(DISPLAYABLE_VIEWERS_KEY, displayableViewers);
        bundle.putParcelableArrayList(SELECTED_VIEWERS_KEY, selectedViewers);
        // Stored as its int type; onCreateDialog turns it back with toConfidentialitySetting.
        bundle.putInt(CONFIDENTIALITY_SETTING_KEY, confidentiality.getType());

        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Context context)
    {
        // Check that the calling activity implements the required interface.
        if (!(context instanceof IOnMessageViewersSelected))
        {
            // Checking here means the OK handler's later cast of getActivity() to this interface
            // won't fail for a host of the wrong type.
            throw new ClassCastException(context.toString() + " must implement " + IOnMessageViewersSelected.class.getName());
        }

        _callback = (IOnMessageViewersSelected)context;

        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        // These fields are rebuilt from the arguments each time the dialog is created.
        _displayableViewers = bundle.getParcelableArrayList(DISPLAYABLE_VIEWERS_KEY);
        ArrayList<MessageViewer> selectedViewers = bundle.getParcelableArrayList(SELECTED_VIEWERS_KEY);
        _confidentiality = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(bundle.getInt(CONFIDENTIALITY_SETTING_KEY));

        // For example, displayable [A, B, C] with selected [C, A] gives [true, false, true], and
        // _viewers holds the matching display strings in the same order.
        _selected = getBoolArrayFromSelectedViewers(selectedViewers, _displayableViewers);
        _viewers = MessageDisplayManager.getDisplayStringsForViewers(_displayableViewers);

        final ArrayAdapter<CharSequence> adapter;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The items get no click listener here, so the selection can't change and OK returns the
        // selection the fragment was given.
        if (_confidentiality == GetMessageViewersResponse.ConfidentialitySetting.NO)
        {
            builder.setTitle(getString(R.string.wp_messages_viewers_title_non_selectable));
            builder.setItems(_viewers, null);
        }
        else
        {
            builder.setTitle(getString(R.string.wp_message_viewers_alert_title));

            ListView listView = new ListView(getActivity());

            adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_multiple_choice, _viewers)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    CheckedTextView checkedTextView;
                    // Inflates a new row only when there is no recycled view; a recycled view is
                    // already the CheckedTextView.
                    if (convertView == null)
                    {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View inflatedView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
                        checkedTextView = (CheckedTextView) inflatedView.findViewById(android.R.id.text1);
                    }
                    else
                    {
                        checkedTextView = (CheckedTextView) convertView;
                    }

                    // Row 0 is shown but disabled, and the click listener also returns early for
                    // it, so _selected[0] keeps its value from the arguments.
                    if (position == 0)
                    {
                        checkedTextView.setEnabled(false);
                    }
                    else
                    {
                        checkedTextView.setEnabled(true);
                    }

                    checkedTextView.setText(_viewers[position]);
                    // The check mark comes from _selected rather than from a ListView choice mode,
                    // so toggling a row means changing the array and asking the adapter to redraw.
                    checkedTextView.setChecked(_selected[position]);

                    return checkedTextView;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    if (position == 0)
                    {
                        return;
                    }

                    view.setSelected(!_selected[position]);
                    // Flips the stored choice; notifyDataSetChanged runs getView again, so the
                    // row's check mark shows the new value.
                    _selected[position] = !_selected[position];
                    adapter.notifyDataSetChanged();
                }
            });

            builder.setView(listView);
        }

        // Only the OK button reports a result, so closing the dialog any other way leaves the
        // host's viewers unchanged.
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MessageViewersPopupFragment.IOnMessageViewersSelected callback = (MessageViewersPopupFragment.IOnMessageViewersSelected)getActivity();
                callback.handleSelectedViewers(getSelectedViewersFromBoolArray());
                MessageViewersPopupFragment.this.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * Compare which fields should be a part of selected viewers and generate a boolean array corresponding to the displayable viewers.
     * @param selectedViewers   The viewers who have been selected
     * @param displayableViewers    All of the viewers who can appear
     * @return  The boolean array
     */
    private boolean[] getBoolArrayFromSelectedViewers(ArrayList<MessageViewer> selectedViewers, ArrayList<MessageViewer> displayableViewers)
    {
        // The array's length is the number of displayable viewers. contains uses MessageViewer
        // equality, so a selected viewer that isn't displayable is dropped, and duplicates in the
        // selected list change nothing.
        boolean[] selectedForPopup = new boolean[displayableViewers.size()];

        for (int i = 0; i < displayableViewers.size(); i++)
        {
            selectedForPopup[i] = selectedViewers.contains(displayableViewers.get(i));
        }

        return selectedForPopup;
    }

    /**
     * Get the selected viewers from the _selected array
     * @return  Array of MessageViewers
     */
    private ArrayList<MessageViewer> getSelectedViewersFromBoolArray()
    {
        // The result follows the displayable order, not the order of the original selection:
        // displayable [A, B, C] with flags [true, false, true] gives [A, C].
        ArrayList<MessageViewer> selectedViewers = new ArrayList<>();

        for (int i = 0; i < _displayableViewers.size(); i++)
        {
            if (_selected[i])
            {
                selectedViewers.add(_displayableViewers.get(i));
            }
        }

        return selectedViewers;
    }
}
