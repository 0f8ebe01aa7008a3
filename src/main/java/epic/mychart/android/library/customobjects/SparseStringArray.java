package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * A {@link SparseArray} of strings that can be written into a {@link Parcel}.
 */
public class SparseStringArray extends SparseArray<String> implements Parcelable
{
    public SparseStringArray()
    {
        super();
    }

    /**
     * Reads the keys and values in the order {@link #writeToParcel(Parcel, int)} writes them: the size, then each key
     * followed by its value.
     */
    private SparseStringArray(Parcel in)
    {
        super();
        int size = in.readInt();
        for (int i = 0; i < size; i++)
        {
            int key = in.readInt();
            put(key, in.readString());
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        int size = size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++)
        {
            dest.writeInt(keyAt(i));
            dest.writeString(valueAt(i));
        }
    }

    public static final Parcelable.Creator<SparseStringArray> CREATOR = new Parcelable.Creator<SparseStringArray>()
    {
        public SparseStringArray createFromParcel(Parcel in)
        {
            return new SparseStringArray(in);
        }

        public SparseStringArray[] newArray(int size)
        {
            return new SparseStringArray[size];
        }
    };
}
