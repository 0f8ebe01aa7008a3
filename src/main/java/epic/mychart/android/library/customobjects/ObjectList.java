package epic.mychart.android.library.customobjects;

import java.util.ArrayList;
import java.util.HashMap;

import epic.mychart.android.library.custominterfaces.IObject;

/**
 * A list of objects parsed from an XML feed, together with the other elements of the feed (element name to text),
 * such as paging information sent beside the items.
 * @param <T> The type of the items.
 */
public class ObjectList<T extends IObject>
{
    private ArrayList<T> _objectList;
    private HashMap<String, String> _extraElements;

    public ObjectList()
    {
        _objectList = new ArrayList<>();
        _extraElements = new HashMap<>();
    }

    /**
     * @param initialCapacity The number of items the list has room for before it grows.
     */
    public ObjectList(int initialCapacity)
    {
        _objectList = new ArrayList<>(initialCapacity);
        _extraElements = new HashMap<>();
    }

    /**
     * @return The items. This is the live list: changes to it change this object.
     */
    public ArrayList<T> getObjectList()
    {
        return _objectList;
    }

    /**
     * Replaces the items.
     * @param objectList The new items.
     */
    public void setObjectList(ArrayList<T> objectList)
    {
        _objectList = objectList;
    }

    /**
     * @return True if the list holds at least one item.
     */
    public boolean containsListObjects()
    {
        return _objectList != null && !_objectList.isEmpty();
    }

    /**
     * @return The other elements of the feed, by element name. This is the live map.
     */
    public HashMap<String, String> getExtraElements()
    {
        return _extraElements;
    }

    /**
     * Replaces the other elements of the feed.
     * @param extraElements The elements, by element name.
     */
    public void setExtraElements(HashMap<String, String> extraElements)
    {
        _extraElements = extraElements;
    }
}
