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
 * A flowsheet the patient records readings in, with its rows. Its readings are kept in the
 * {@link epic.mychart.android.library.utilities.Session} under the episode ID.
 */
public class Flowsheet implements IParcelable {
    private String _episodeId;
    private String _name;
    private boolean _dayEntry;
    private final List<FlowsheetRow> _rows = new ArrayList<>();

    /**
     * A custom Creator that creates a new Flowsheet from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<Flowsheet> CREATOR = new Parcelable.Creator<Flowsheet>() {
        @Override
        public Flowsheet createFromParcel(Parcel in) {
            return new Flowsheet(in);
        }

        @Override
        public Flowsheet[] newArray(int size) {
            return new Flowsheet[size];
        }
    };

    public Flowsheet() {
    }

    /**
     * Initializes a Flowsheet from the {@link android.os.Parcel}, read in the order writeToParcel
     * writes it.
     */
    public Flowsheet(Parcel in) {
        _episodeId = in.readString();
        _name = in.readString();
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        _dayEntry = booleans[0];
        in.readTypedList(_rows, FlowsheetRow.CREATOR);
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp))) {
                    case "episodeid":
                        _episodeId = xpp.nextText();
                        break;
                    case "name":
                        _name = xpp.nextText();
                        break;
                    case "isdayentry":
                        _dayEntry = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "rows":
                        _rows.clear();
                        _rows.addAll(XmlUtil.parseList(xpp, "FlowsheetRow", "Rows", FlowsheetRow.class).getObjectList());
                        break;
                }
            }
        } while (XmlUtil.checkParseLoop(xpp, eventType, endTag));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_episodeId);
        dest.writeString(_name);
        dest.writeBooleanArray(new boolean[]{_dayEntry});
        dest.writeTypedList(_rows);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the ID of the episode the flowsheet belongs to, which also identifies the flowsheet.
     */
    public String getEpisodeId() {
        return _episodeId;
    }

    /**
     * Gets the name of the flowsheet.
     */
    String getName() {
        return _name;
    }

    /**
     * Determines whether the readings are entered once per day. Otherwise each entry has its own
     * time.
     */
    public boolean isDayEntry() {
        return _dayEntry;
    }

    /**
     * Gets the rows of the flowsheet, in the server's order.
     */
    List<FlowsheetRow> getRows() {
        return _rows;
    }
}
