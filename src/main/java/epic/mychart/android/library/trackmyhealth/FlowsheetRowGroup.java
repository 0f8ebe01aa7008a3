/*
 * Holds a group of flowsheet rows, with an id, a name and a list of row ids, filled by parse from
 * XML or restored from a Parcel. writeToParcel writes the id, the name and then the row ids, and
 * the Parcel constructor reads them back in that order, so the two must change together. The row
 * id list is final; only its contents change.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Group of flowsheet rows, parsed from the flowsheet response.
 */
public class FlowsheetRowGroup implements IParcelable {
    /**
     * A group whose id equals this value reports isNaked as true.
     */
    private static final String NAKED_GROUP_ID = "-1";

    private String _id;
    private String _name;
    private final List<String> _rowIds = new ArrayList<>();

    //<editor-fold desc="Parcelable boilerplate">

    public FlowsheetRowGroup() { }

    public FlowsheetRowGroup(Parcel source) {
        _id = source.readString();
        _name = source.readString();
        // Reads into the existing final list rather than replacing it.
        source.readStringList(_rowIds);
    }

    @Override
    public void parse(XmlPullParser xpp, String callingMethod) throws XmlPullParserException, IOException {

        int eventType;
        do {
            eventType = xpp.next();
            // Only start tags are examined. Names are lowercased and stripped of namespace, so
            // "RowIDs" and "rowids" both match, and unknown elements are skipped.
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

                switch (elementName) {
                    case "id":
                        setId(xpp.nextText());
                        break;
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "rowids":
                        XmlUtil.parseStringArray(xpp, eventType, _rowIds, "RowIDs");
                        break;
                }
            }
        } while (XmlUtil.checkParseLoop(xpp, eventType, callingMethod));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeStringList(_rowIds);
    }

    public static final Parcelable.Creator<FlowsheetRowGroup> CREATOR = new Parcelable.Creator<FlowsheetRowGroup>() {
        @Override
        public FlowsheetRowGroup createFromParcel(Parcel source) {
            return new FlowsheetRowGroup(source);
        }

        @Override
        public FlowsheetRowGroup[] newArray(int size) {
            return new FlowsheetRowGroup[size];
        }
    };

    //</editor-fold>

    boolean isNaked() { return getId().equals(NAKED_GROUP_ID); }

    //<editor-fold desc="Getters and setters">

    String getId() { return _id; }

    void setId(String id) { _id = id; }

    String getName() { return _name; }

    void setName(String name) { _name = name; }

    /**
     * Returns the live list, not a copy, so callers that change it change this group.
     */
    List<String> getRowIds() { return _rowIds; }

    /**
     * Clears and then copies, so the list object itself never changes.
     */
    private void setRowIds(List<String> rowIds) {
        _rowIds.clear();
        _rowIds.addAll(rowIds);
    }

    //</editor-fold>

}
