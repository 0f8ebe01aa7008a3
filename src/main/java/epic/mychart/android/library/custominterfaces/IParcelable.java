package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

/**
 * Defines an object that can be marshalled/unmarshalled as a {@link android.os.Parcel}.
 */
public interface IParcelable extends IObject, Parcelable
{
}
