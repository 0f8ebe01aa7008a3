/*
 * Stores the single success flag of an auto wait list reply. parse fills it from a server XML
 * element named Success, and the parcel methods carry it through Android parceling as a
 * one-element boolean array.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutoWaitListResponse implements IParcelable {

    private boolean success;

    // IParcelable implementation
    public void parse(XmlPullParser xpp, String baseTagName) throws XmlPullParserException, IOException {
        // Advance to next element
        int tag = xpp.next();

        // Each pass handles the current event and then advances. The loop ends once
        // XmlUtil.checkParseLoop rejects the event for baseTagName.
        while (XmlUtil.checkParseLoop(xpp, tag, baseTagName)) {
            if (tag == XmlPullParser.START_TAG) {
                if (XmlUtil.getElementNameWithoutNamespace(xpp).equalsIgnoreCase("Success")) {
                    // Boolean.valueOf returns true only for the text "true" in any letter case.
                    // "True" sets the flag, while "1", "yes" or empty text leave it false.
                    setSuccess(Boolean.valueOf(xpp.nextText()));
                }
            }

            tag = xpp.next();
        }
    }

    public void writeToParcel(Parcel out, int flags) {
        // The value is wrapped in a one-element array because the Parcel constructor reads back
        // exactly that shape.
        out.writeBooleanArray(new boolean[] {success});
    }

    public static final Parcelable.Creator<AutoWaitListResponse> CREATOR
            = new Parcelable.Creator<AutoWaitListResponse>() {
        public AutoWaitListResponse createFromParcel(Parcel in) {
            return new AutoWaitListResponse(in);
        }

        public AutoWaitListResponse[] newArray(int size) {
            return new AutoWaitListResponse[size];
        }
    };

    public AutoWaitListResponse(Parcel p) {
        boolean[] fields = new boolean[1];
        p.readBooleanArray(fields);
        // This must mirror writeToParcel: one boolean array of length one. Changing either side
        // alone would misread the parcel.
        success = fields[0];
    }

    public AutoWaitListResponse() {
    }

    // Accessors
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public int describeContents() { return 0; }
}
