package epic.mychart.android.library.appointments;

/**
 * Receives the taps on the action buttons of a wait-list offer cell.
 */
public interface IEntryClickListener
{
    /**
     * The patient wants the offered appointment.
     *
     * @param position The position of the offer in its list.
     * @param offer The offer that was tapped.
     */
    void interestedInOfferClicked(int position, Offer offer);

    /**
     * The patient declines the offer (or keeps the current appointment).
     *
     * @param position The position of the offer in its list.
     * @param offer The offer that was tapped.
     */
    void declineOfferClicked(int position, Offer offer);
}
