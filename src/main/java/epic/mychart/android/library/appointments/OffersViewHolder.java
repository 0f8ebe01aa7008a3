package epic.mychart.android.library.appointments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;

/**
 * Collection of views used to represent an offer and the associated buttons.
 *
 */
class OffersViewHolder {
    /**
     * The root view.
     */
    final View root;
    /**
     * The viewgroup containing the main information for the offer.
     */
    final ViewGroup vgInfo;
    /**
     * The linearlayout containing all appointments for the offer.
     */
    final LinearLayout llContent;
    /**
     * The textview containing the status for the offer.
     */
    final TextView txtStatus;
    /**
     * The view containing the pending message.
     */
    final View pending;

    /**
     * Constructs a view holder.
     * @param view The main view.
     */
    OffersViewHolder(View view) {
        // Lookups happen once per row and are reused on every bind. The layout must contain each
        // of these IDs, otherwise the matching field is null.
        this.root = view;
        this.vgInfo = (ViewGroup) root.findViewById(R.id.wp_offercell_normal);
        this.llContent = (LinearLayout) root.findViewById(R.id.wp_offercell_content);
        this.txtStatus = (TextView) root.findViewById(R.id.wp_offercell_status);
        this.pending = root.findViewById(R.id.wp_offercell_pending);
    }
}
