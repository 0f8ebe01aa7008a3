package epic.mychart.android.library.appointments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * ArrayAdapter used to populate offer information for auto-waitlist requests.
 *
 */
public class OffersAdapter extends ArrayAdapter<Offer> {

    /**
     * The listener listening for button clicks and other call-backs.
     */
    private final IEntryClickListener listener;

    /**
     * Creates an ArrayAdapter to supply views for offers.
     * @param context The context.
     * @param offers The offers list to display.
     * @param listener The listener handling button clicks.
     */
    public OffersAdapter(Context context, List<Offer> offers, IEntryClickListener listener) {
        // getView is overridden and never calls super, so the text view ID given here is not used
        // to bind offer text.
        super(context, R.layout.wp_apt_offer_cell, R.id.wp_offercell_status, offers);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when not null, so the row may still hold state from another offer.
        View row = getOrInflateView(convertView, parent);
        Offer offer = getItem(position);
        OffersViewHolder holder = getOrCreateViewHolder(row);

        updateUI(holder, offer, position);

        return row;
    }

    /**
     * Gets or creates the viewholder for this offer's view.
     * @param row The view for the offer.
     * @return The collection of UI objects that can display information for the offer if present.
     */
    private OffersViewHolder getOrCreateViewHolder(View row) {
        // The tag is set only here. A row whose tag holds another type would throw
        // ClassCastException.
        OffersViewHolder viewHolder = (OffersViewHolder) row.getTag();

        if (viewHolder == null) {
            viewHolder = new OffersViewHolder(row);
            row.setTag(viewHolder);
        }

        return viewHolder;
    }

    /**
     * Gets or inflates the provided view.
     * @param convertView The view to inflate if necessary.
     * @param parent The parent viewgroup to be attached to.
     * @return The view provided or the newly inflated view.
     */
    private View getOrInflateView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.wp_apt_offer_cell, parent, false);
        }
        return convertView;
    }

    /**
     * Update the UI with the information for the provided offer.
     * @param holder The collection of UI objects that represents the information for the offer.
     * @param myOffer The offer whose UI is being set.
     * @param position The position of this offer in the list.
     */
    private void updateUI(OffersViewHolder holder, Offer myOffer, int position) {
        //Remove the currently displayed appointments.  They will be recreated.
        holder.llContent.removeAllViews();
        OfferDisplayManager.handleStatus(getContext(), holder, myOffer, position, listener);
    }
}
