package epic.mychart.android.library.customobjects;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import epic.mychart.android.library.custominterfaces.IParcelable;

/**
 * An {@link ObjectList} whose items and extra elements can be written into a {@link Bundle} and read back.
 * @param <T> The type of the items.
 */
public class ParcelableList<T extends IParcelable> extends ObjectList<T>
{
    private static final String KEY_OBJECT_LIST = "ParcelableList_ObjectList";
    private static final String KEY_EXTRA_ELEMENTS = "ParcelableList_ExtraElements";

    public ParcelableList()
    {
        super();
    }

    /**
     * @param initialCapacity The number of items the list has room for before it grows.
     */
    public ParcelableList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Reads a list written by {@link #toBundle()}. The bundle's class loader must be able to load the items' class.
     * @param bundle The bundle to read.
     */
    @SuppressWarnings("unchecked")
    public ParcelableList(Bundle bundle)
    {
        super();
        if (bundle == null)
        {
            return;
        }
        ArrayList<T> items = bundle.getParcelableArrayList(KEY_OBJECT_LIST);
        if (items != null)
        {
            setObjectList(items);
        }
        Serializable extras = bundle.getSerializable(KEY_EXTRA_ELEMENTS);
        if (extras instanceof HashMap)
        {
            getExtraElements().putAll((HashMap<String, String>) extras);
        }
    }

    /**
     * @return A bundle holding the items and the extra elements.
     */
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_OBJECT_LIST, getObjectList());
        bundle.putSerializable(KEY_EXTRA_ELEMENTS, getExtraElements());
        return bundle;
    }
}
