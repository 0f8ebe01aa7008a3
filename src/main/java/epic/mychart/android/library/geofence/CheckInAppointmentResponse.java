/*
 * Holds the outcome of an appointment arrival check-in: an arrival status, next-step instructions
 * and whether to prompt for eCheckIn. parse fills these fields from child elements of an XML
 * response until the given end tag. The object can also travel through a Parcel; the Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package epic.mychart.android.library.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class which parses the results of an XML ArrivalStatus
 */
public class CheckInAppointmentResponse implements IParcelable
{

    // Values for the result
    public enum ArrivalStatus
    {
        ERROR(-1),
        FRONT_DESK(0),
        SIT_DOWN(1),
        OTHER(2);

        private final int _value;

        ArrivalStatus(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Maps a stored int back to a status; a value with no match falls back to FRONT_DESK, so 1
         * gives SIT_DOWN but 7 gives FRONT_DESK.
         */
        public static ArrivalStatus getEnum(int value)
        {
            for(ArrivalStatus status : ArrivalStatus.values())
            {
                if(status.getValue() == value)
                {
                    return status;
                }
            }
            return FRONT_DESK;
        }
    }

    public static final Parcelable.Creator<CheckInAppointmentResponse> CREATOR = new Parcelable.Creator<CheckInAppointmentResponse>() {
        @Override
        public CheckInAppointmentResponse createFromParcel(Parcel in) {
            return new CheckInAppointmentResponse(in);
        }

        @Override
        public CheckInAppointmentResponse[] newArray(int size) {
            return new CheckInAppointmentResponse[size];
        }
    };

    // The result from doing the arrival status call (front desk, sit down, or other)
    private ArrivalStatus _result;

    // The next step instructions
    private String _nextStepInstructions;

    // Whether or not we should prompt the patient about echeckin
    private boolean _promptForECheckin;

    /**
     * Instructions stay null until parse or a Parcel sets them.
     */
    public CheckInAppointmentResponse()
    {
        _result = ArrivalStatus.FRONT_DESK;
        _promptForECheckin = false;
    }

    /**
     * Reads int, string, then boolean array, matching writeToParcel; reordering either side alone
     * breaks the round trip.
     */
    public CheckInAppointmentResponse(Parcel in) {
        _result = ArrivalStatus.getEnum(in.readInt());
        _nextStepInstructions = in.readString();
        boolean[] promptForEcheckinArray = new boolean[1];
        in.readBooleanArray(promptForEcheckinArray);
        _promptForECheckin = promptForEcheckinArray[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_result.getValue());
        dest.writeString(_nextStepInstructions);
        dest.writeBooleanArray(new boolean[]{_promptForECheckin});
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Moves past the current event first, then stops when checkParseLoop reports the end tag.
        // Unknown elements are skipped.
        int eventType = xpp.next();
        while(XmlUtil.checkParseLoop(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Names are lowercased and stripped of their namespace, so "PatientNextStep" still
                // matches.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp))) {
                    case "patientnextstep":
                        try {
                            // "1" gives SIT_DOWN; empty or non-numeric text throws and falls back
                            // to FRONT_DESK.
                            _result = ArrivalStatus.getEnum(Integer.parseInt(xpp.nextText()));
                        } catch (Exception ex) {
                            _result = ArrivalStatus.FRONT_DESK;
                        }
                        break;
                    case "patientnextstepinstructions":
                        _nextStepInstructions = xpp.nextText();
                        break;
                    case "promptforecheckin":
                        // Only "true" in any letter case gives true; any other text gives false.
                        _promptForECheckin = Boolean.parseBoolean(xpp.nextText());
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    public ArrivalStatus getResult() {
        return _result;
    }

    public String getNextStepInstructions() {
        return _nextStepInstructions;
    }

    public boolean promptForECheckin() {
        return _promptForECheckin;
    }
}
