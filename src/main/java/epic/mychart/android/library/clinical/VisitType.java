package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.customobjects.Category;

/**
 * A visit type a provider can be scheduled for (a VisitType element of SchedulableVisitTypes),
 * read like any category: its ID and name.
 */
public class VisitType extends Category {

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };

    public VisitType() {
        super();
    }

    public VisitType(Parcel in) {
        super(in);
    }
}
