package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a simple class to update UI with the results of a response to an offer, containing
 * the answer and the CSN to look for when updating the cell.
 *
 */
public class OfferUpdate implements Parcelable {
    /**
     * The response to the offer.
     */
    public RespondToOfferResponse response;
    /**
     * The updated offer object to replace the old offer.
     */
    public Offer updatedOffer;
    /**
     * The offer's current CSN so it can be found in the UI.
     */
    public String oldCSN;

    /**
     * Default constructor for the OfferUpdate class.
     */
    public OfferUpdate() {
    }

    /**
     * Constructs an OfferUpdate with the provided parcel
     * @param in The parcel to read from.
     */
    public OfferUpdate(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them: response, updatedOffer,
        // oldCSN.
        response = in.readParcelable(RespondToOfferResponse.class.getClassLoader());
        updatedOffer = in.readParcelable(Offer.class.getClassLoader());
        oldCSN = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(response, flags);
        dest.writeParcelable(updatedOffer, flags);
        // Any change to this write order must be mirrored in OfferUpdate(Parcel).
        dest.writeString(oldCSN);
    }

    /**
     * Creator to be used to create an OfferUpdate from a Parcel.
     */
    public static final Parcelable.Creator<OfferUpdate> CREATOR = new Parcelable.Creator<OfferUpdate>() {
        @Override
        public OfferUpdate createFromParcel(Parcel in) {
            return new OfferUpdate(in);
        }

        @Override
        public OfferUpdate[] newArray(int size) {
            return new OfferUpdate[size];
        }
    };
}
