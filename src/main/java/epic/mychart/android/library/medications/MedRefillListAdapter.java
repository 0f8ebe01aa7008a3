/*
 * An array adapter that renders each MedicationForRefill row and edits its refill comment. getView
 * reuses rows through a ViewHolder kept in the row tag, then binds the name, optional detail text,
 * refill text and checkbox from the model. When med-level comments are available, it also binds
 * the add/edit comment button and a comment preview for selected rows. Tapping that button opens a
 * dialog, and accepting it writes the comment to the model and updates the row's cached views. The
 * items field keeps the list the activity passed in, so selections and comments are shared with
 * the activity.
 */
package epic.mychart.android.library.medications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.messages.ToastingLengthFilter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;

public class MedRefillListAdapter extends ArrayAdapter<MedicationForRefill> {

    /**
     * Caches a row's child views so that recycled rows skip repeated findViewById lookups.
     */
    static class ViewHolder {
        TextView text;
        TextView detailedText;
        TextView refillsRemaining;
        CheckBox selectCheckBox;
        TextView addCommentText;
        TextView enteredCommentText;
    }

    private final ArrayList<MedicationForRefill> items;
    private final Context ctx;

    public MedRefillListAdapter(Context context, int layoutResID, ArrayList<MedicationForRefill> list) {
        super(context, layoutResID, list);
        this.items = list;
        this.ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        final MedRefillListAdapter.ViewHolder holder;

        // A new row is inflated and tagged with its holder; a recycled row must already carry a
        // ViewHolder tag from this method.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.wp_med_refill_row, parent, false);

            holder = new ViewHolder();
            holder.text = (TextView) row.findViewById(R.id.medicationrefillrow_text);
            holder.detailedText = (TextView) row.findViewById(R.id.medicationrefillrow_detailedText);
            holder.refillsRemaining = (TextView) row.findViewById(R.id.medicationrefillrow_refillsRemaining);
            holder.selectCheckBox = (CheckBox) row.findViewById(R.id.medicationrefillrow_selectCheckBox);
            holder.addCommentText = (TextView) row.findViewById(R.id.medicationrefillrow_addCommentButton);
            holder.enteredCommentText = row.findViewById(R.id.medicationrefillrow_enteredCommentText);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        holder.addCommentText.setTextColor(Session.getServerColors().getActionBarTintColor());
        final MedicationForRefill medForRefill = items.get(position);
        holder.text.setText(medForRefill.getName(getContext()));
        // Blank detail or refill text hides its view, so a recycled row never shows text left over
        // from another medication.
        if (!StringUtils.isNullOrWhiteSpace(medForRefill.getDetailedText())) {
            holder.detailedText.setVisibility(View.VISIBLE);
            holder.detailedText.setText(medForRefill.getDetailedText());
        } else {
            holder.detailedText.setVisibility(View.GONE);
        }

        if (!StringUtils.isNullOrWhiteSpace(medForRefill.getRefillText())) {
            holder.refillsRemaining.setVisibility(View.VISIBLE);
            holder.refillsRemaining.setText(medForRefill.getRefillText());
        } else {
            holder.refillsRemaining.setVisibility(View.GONE);
        }

        // The checkbox is always reset from the model, because a recycled row keeps whatever state
        // it last displayed.
        holder.selectCheckBox.setChecked(medForRefill.isSelected());
        if (Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS)) {
            final MedRefillListAdapter.ViewHolder medRowHolder = holder;
            // The listener is replaced on every bind so that it captures this position's
            // medication rather than the one the recycled row showed before.
            holder.addCommentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayCommentPopup(medRowHolder, medForRefill);
                }
            });
            // A selected row shows the button, labelled "edit" when a comment exists (with the
            // preview visible) and "add" otherwise.
            if (medForRefill.isSelected()) {
                holder.addCommentText.setVisibility(View.VISIBLE);
                if (StringUtil.isNullOrEmpty(medForRefill.getRefillComment())) {
                    holder.addCommentText.setText(
                            getContext().getString(R.string.wp_medicationrefill_addCommentButtonLabel));
                    holder.enteredCommentText.setVisibility(View.GONE);
                } else {
                    // user enters a comment for the med
                    holder.addCommentText.setText(
                            getContext().getString(R.string.wp_medicationrefill_editCommentButtonLabel));
                    holder.enteredCommentText.setText(getContext().getString(
                            R.string.wp_medicationrefill_commentText, medForRefill.getRefillComment()));
                    holder.enteredCommentText.setVisibility(View.VISIBLE);
                }
            } else {
                // Unselected rows reset the label to "add" and hide both comment views, matching
                // what onItemClick does when a row is unchecked.
                holder.addCommentText.setText(getContext().getString(R.string.wp_medicationrefill_addCommentButtonLabel));
                holder.enteredCommentText.setVisibility(View.GONE);
                holder.addCommentText.setVisibility(View.GONE);
            }
        } else {
            holder.enteredCommentText.setVisibility(View.GONE);
            holder.addCommentText.setVisibility(View.GONE);
        }

        holder.addCommentText.setTag(position);
        return row;
    }

    private void displayCommentPopup(final ViewHolder medRowHolder,
                                     final MedicationForRefill medForRefill) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.wp_med_refill_comment_popup, null);
        final EditText commentEntry = (EditText)layout.findViewById(R.id.medicationrefill_commententry);
        // Input passes a character-set filter and a 500-character length filter; the length
        // filter's message is formatted with the same limit.
        commentEntry.setFilters(new InputFilter[] {
                new CharacterSetInputFilter(ctx),
                new ToastingLengthFilter(ctx, 500,
                    ctx.getString(R.string.wp_medicationrefill_refillCommentsMaxlength,
                                  String.valueOf(500)))
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setTitle(
                ctx.getString(R.string.wp_medicationrefill_addCommentPopupTitle, medForRefill.getName(ctx)))
            .setView(layout)
            .setPositiveButton(R.string.wp_medicationrefill_addCommentPopupAcceptButtonLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateMedComment(medRowHolder, medForRefill, commentEntry.getText().toString());
                    }
                })
            .setNegativeButton(R.string.wp_medicationrefill_addCommentPopupDismissButtonLabel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The existing comment is prefilled after the dialog is shown, so editing starts from the
        // saved text; focus and an implicit soft keyboard request follow.
        if (!StringUtil.isNullOrEmpty(medForRefill.getRefillComment())) {
            commentEntry.setText(medForRefill.getRefillComment());
        }
        commentEntry.requestFocus();
        ((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(commentEntry, InputMethodManager.SHOW_IMPLICIT);
    }

    private void updateMedComment(ViewHolder medRowHolder,
                                  MedicationForRefill medForRefill, String comment) {
        if (medForRefill == null) {
            return;
        }
        // A null, empty or whitespace-only comment clears the stored comment to "" and restores
        // the "add" state. Any other text is stored as typed; for example, "  " clears the
        // comment, while " take at night" is kept with its leading space.
        if (!StringUtils.isNullOrWhiteSpace(comment)) {
            medForRefill.setRefillComment(comment);
            medRowHolder.addCommentText.setText(R.string.wp_medicationrefill_editCommentButtonLabel);
            medRowHolder.enteredCommentText.setText(ctx.getString(R.string.wp_medicationrefill_commentText,
                    medForRefill.getRefillComment()));
            medRowHolder.enteredCommentText.setVisibility(View.VISIBLE);
        } else {
            medForRefill.setRefillComment("");
            medRowHolder.addCommentText.setText(R.string.wp_medicationrefill_addCommentButtonLabel);
            medRowHolder.enteredCommentText.setVisibility(View.GONE);
            medRowHolder.enteredCommentText.setText("");
        }
    }
}
