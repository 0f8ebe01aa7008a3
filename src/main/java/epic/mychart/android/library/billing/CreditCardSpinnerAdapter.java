package epic.mychart.android.library.billing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

/**
 * Adapter for loading credit cards into the spinner
 */
public class CreditCardSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * The list is held by reference, not copied. Count and positions follow whatever the list
     * holds when the spinner asks.
     */
    private List<CreditCard> _cardlist;
    private Activity _activity;
    /**
     * This starts at 0, so the first card shows as selected until setSelectedItemIndex is called.
     */
    private int _selectedItemIndex;

    public CreditCardSpinnerAdapter(List<CreditCard> cardlist, Activity activity) {
        _cardlist = cardlist;
        _activity = activity;
    }

    @Override
    public int getCount() {
        // One extra row is added after the cards for the Add Card entry. An empty list still
        // yields one row.
        return _cardlist.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CreditCard getItem(int position) {
        // The trailing Add Card position has no card and returns null. Callers must check
        // isAddCard or handle null.
        if (position < _cardlist.size()) {
            return _cardlist.get(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner view never shows the checkbox.
        return getView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The selected item in the dropdown shows a checkbox.
        // The selected item itself is never an Add Card button.
        boolean isSelected = !isAddCard(position) && position == _selectedItemIndex;

        // The flag passed as isDropDownView is true only for the selected card row, so only that
        // row shows the checkbox.
        return getView(position, convertView, parent, isSelected);
    }

    public View getView(int position, View convertView, ViewGroup parent, boolean isDropDownView) {
        // Rows are recycled, so every branch below must set the visibility of each view it may
        // have changed on an earlier row.
        View rootView = getOrInflateRootView(convertView, parent);
        CardViewHolder holder = getHolderFromView(rootView);

        if (isAddCard(position)) {
            handleAddCardView(holder);
        } else {
            handleCardView(holder, _cardlist.get(position), isDropDownView);
        }

        return rootView;
    }

    private void handleCardView(CardViewHolder holder, CreditCard card, boolean isDropDownView) {
        // A null entry in the list hides its row but keeps the row's space.
        if (card != null) {
            holder._cardHolderName.setText(card.getCardHolderName());
            holder._expDate.setText(_activity.getString(R.string.wp_billing_creditcardexpirationdate,
                                                        card.getExpirationMonth(),
                                                        card.getExpirationYear()));
            holder._last4Digits.setText(_activity.getString(R.string.wp_billing_creditcardlastfour, card.getLastFourDigits()));

            // The brand ID string must parse as an int, or NumberFormatException is thrown. An
            // unknown brand hides the image instead of showing a blank one.
            int cardBrandID = BillingUtils.getImageResource(Integer.parseInt(card.getBrand().getID()));
            if (cardBrandID != 0) {
                holder._creditCardBrand.setVisibility(View.VISIBLE);
                holder._creditCardBrand.setImageResource(cardBrandID);
            } else {
                holder._creditCardBrand.setVisibility(View.GONE);
            }

            // Only show the checkbox for the selected item in the drop down.
            if (isDropDownView) {
                holder._selectedCardCheckbox.setVisibility(View.VISIBLE);
            } else {
                holder._selectedCardCheckbox.setVisibility(View.GONE);
            }

            // These are reset because a recycled Add Card row may have left them GONE and the root
            // hidden.
            holder._root.setVisibility(View.VISIBLE);
            holder._cardHolderName.setVisibility(View.VISIBLE);
            holder._expDate.setVisibility(View.VISIBLE);
            holder._last4Digits.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the label's space, so card rows keep the same height as Add Card
            // rows.
            holder._addCardLabel.setVisibility(View.INVISIBLE);
        } else {
            holder._root.setVisibility(View.INVISIBLE);
        }
    }

    public void handleAddCardView(CardViewHolder holder) {
        holder._root.setVisibility(View.VISIBLE);
        holder._creditCardBrand.setVisibility(View.GONE);
        holder._selectedCardCheckbox.setVisibility(View.GONE);
        holder._cardHolderName.setVisibility(View.GONE);
        holder._expDate.setVisibility(View.GONE);
        holder._last4Digits.setVisibility(View.GONE);
        holder._addCardLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the root view - or returns the given root view if it's there. The root view is the
     * topmost view in the layout resource for this list item. This view has not had its values
     * assigned yet.
     *
     * @param convertView The given root view. If this is null, this method inflates it.
     * @param parent The parent of the root view.
     * @return The given root view, if it was not null, or a newly-inflated root view.
     */
    public View getOrInflateRootView(View convertView, ViewGroup parent) {
        // When a convertView is supplied, it is reused as-is, and its old contents remain until
        // the caller overwrites them.
        if (convertView == null) {
            // inflate a new View
            return _activity.getLayoutInflater().inflate(R.layout.wp_bil_credit_card_list_item, parent, false);
        } else {
            return convertView;
        }
    }

    /**
     * Gets the view holder from the root view. If there was no view holder already set, the root
     * view doesn't have one, so this method creates a new one and sets it.
     *
     * @param rootView The root view of the list item layout. This is the top-most view.
     * @return The view holder from the item view.
     */
    public CardViewHolder getHolderFromView(View rootView) {
        // The tag holds the holder, so findViewById runs only once per inflated row. This relies
        // on nothing else setting a different tag on this view.
        CardViewHolder cardViewHolder = (CardViewHolder) rootView.getTag();
        if (cardViewHolder == null) {
            // If the view holder was not set, fetch and store all the views
            cardViewHolder = new CardViewHolder(rootView);
            // Tinting happens here, once per new holder, because reused rows keep their tint.
            onViewHolderCreated(cardViewHolder);
            rootView.setTag(cardViewHolder);
        }
        return cardViewHolder;
    }

    /**
     * Does any additional initialization necessary after the {@link CardViewHolder} has been
     * created.
     *
     * @param cardViewHolder The newly-created CardViewHolder.
     */
    private void onViewHolderCreated(CardViewHolder cardViewHolder) {
        // Tint the checkbox to be the tint color.
        cardViewHolder._selectedCardCheckbox.setTextColor(Session.getTintColor());
    }

    /**
     * The index is not checked against the list size. An index equal to the size, which is the Add
     * Card row, never shows as selected.
     */
    public void setSelectedItemIndex(int index) {
        _selectedItemIndex = index;
    }

    public boolean isAddCard(int position) {
        // Add Card is exactly the position one past the last card.
        return position == _cardlist.size();
    }

    /**
     * For performance reasons, the item's views are "cached" using this {@link CardViewHolder}.
     */
    private static class CardViewHolder {
        final ImageView _creditCardBrand;
        final TextView _cardHolderName;
        final TextView _last4Digits;
        final TextView _expDate;
        final TextView _selectedCardCheckbox;
        final TextView _addCardLabel;
        final View _root;

        public CardViewHolder(View convertView) {
            _root = convertView;
            _creditCardBrand = (ImageView) convertView.findViewById(R.id.CreditCardListItem_Brand);
            _cardHolderName = (TextView) convertView. findViewById(R.id.CreditCardListItem_Title);
            _last4Digits = (TextView) convertView.findViewById(R.id.CreditCardListItem_Last4Digits);
            _expDate = (TextView) convertView.findViewById(R.id.CreditCardListItem_ExpirationDate);
            _selectedCardCheckbox = (TextView) convertView.findViewById(R.id.CreditCardListItem_SelectedCardCheckbox);
            _addCardLabel = (TextView) convertView.findViewById(R.id.CreditCardListItem_AddCardLabel);
        }
    }
}
