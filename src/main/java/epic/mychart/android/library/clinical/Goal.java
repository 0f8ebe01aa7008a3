/*
 * Holds one patient goal read from a service XML feed and passed between Android components
 * through a Parcel. parse walks the goal's child elements until the end tag and fills the fields.
 * The type and compliance type go through the lenient fromValue mappers below. The Readings
 * element is handed to XmlUtil.parseList, which builds one Reading per Reading element and appends
 * them to the list. The Parcel constructor must read id, name, target, goal type name, compliance
 * type name and readings in exactly the order writeToParcel writes them. details turns the name
 * and target into display text.
 */
package epic.mychart.android.library.clinical;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A health goal of the patient with the readings recorded toward it, newest first.
 */
public class Goal implements IParcelable {

    /**
     * What a goal measures. Types this app does not know are UNKNOWN.
     */
    public enum GoalType {
        UNKNOWN,
        BLOOD_PRESSURE,
        WEIGHT,
        RESULT_COMPONENT;

        /**
         * Accepts the ordinal as digits, the constant name, or the name without underscores, all
         * case-insensitive after trimming. For example, "2" gives WEIGHT, "bloodpressure" gives
         * BLOOD_PRESSURE, and null, "" or anything else gives UNKNOWN. Because digits are matched
         * by ordinal, reordering the constants changes what each numeric code means.
         */
        static GoalType fromValue(String value) {
            String trimmed = value == null ? "" : value.trim();
            for (GoalType type : values()) {
                if (Integer.toString(type.ordinal()).equals(trimmed)
                        || type.name().equalsIgnoreCase(trimmed)
                        || type.name().replace("_", "").equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Whether readings are numbers, or status codes telling how the patient is doing.
     */
    public enum ComplianceType {
        STATUS,
        NUMERIC;

        /**
         * Only "1" or "numeric" gives NUMERIC. Every other value, including "0", null and unknown
         * text, falls back to STATUS, which is also the field's default.
         */
        static ComplianceType fromValue(String value) {
            String trimmed = value == null ? "" : value.trim();
            if (trimmed.equals("1") || trimmed.equalsIgnoreCase(NUMERIC.name())) {
                return NUMERIC;
            }
            return STATUS;
        }
    }

    private String _id;
    private String _name;
    private String _target;
    /**
     * The defaults keep both enum fields non-null when the XML has no type elements. fromValue
     * never returns null either, so writeToParcel can always call name().
     */
    private GoalType _goalType = GoalType.UNKNOWN;
    private ComplianceType _complianceType = ComplianceType.STATUS;
    /**
     * parse appends to this list and never clears it, so parsing the same Goal twice doubles its
     * readings.
     */
    private final List<Reading> _readings = new ArrayList<>();

    public Goal() {
    }

    protected Goal(Parcel in) {
        _id = in.readString();
        _name = in.readString();
        _target = in.readString();
        // valueOf throws if the string is not a constant name. The read works only because
        // writeToParcel writes name().
        _goalType = GoalType.valueOf(in.readString());
        _complianceType = ComplianceType.valueOf(in.readString());
        // Fills the existing empty list in place, since the field is final.
        in.readTypedList(_readings, Reading.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_target);
        dest.writeString(_goalType.name());
        dest.writeString(_complianceType.name());
        dest.writeTypedList(_readings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Goal> CREATOR = new Parcelable.Creator<Goal>() {
        @Override
        public Goal createFromParcel(Parcel in) {
            return new Goal(in);
        }

        @Override
        public Goal[] newArray(int size) {
            return new Goal[size];
        }
    };

    public GoalType getGoalType() {
        return _goalType;
    }

    public ComplianceType getComplianceType() {
        return _complianceType;
    }

    /**
     * The readings recorded toward the goal, newest first.
     */
    public List<Reading> getReadings() {
        // Returns the live list, so callers' changes affect this goal.
        return _readings;
    }

    /**
     * The goal's name in bold, followed by its target on the next line when it has one.
     */
    public CharSequence details(Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!StringUtil.isNullOrEmpty(_name)) {
            builder.append(_name);
            // The span is applied before the target is appended, so it covers the name only.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from widening it. Name "Weight" with
            // target "150 lb" gives "Weight\n150 lb", bold on characters 0 to 6.
            builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!StringUtil.isNullOrEmpty(_target)) {
            // The newline is added only after a name, so a target alone starts without a blank
            // line. With neither, the result is empty.
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(_target);
        }
        return builder;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Steps past the goal's own start tag, so that the loop sees its children.
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Names are compared lowercased and without namespace, so "Type" and "type" both
                // match.
                switch (StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser))) {
                    case "id":
                        _id = parser.nextText().trim();
                        break;
                    case "name":
                        _name = parser.nextText().trim();
                        break;
                    case "target":
                        _target = parser.nextText().trim();
                        break;
                    case "type":
                        // Passed untrimmed because fromValue trims itself.
                        _goalType = GoalType.fromValue(parser.nextText());
                        break;
                    case "compliancetype":
                        _complianceType = ComplianceType.fromValue(parser.nextText());
                        break;
                    case "readings":
                        _readings.addAll(XmlUtil.parseList(parser, "Reading", "Readings", Reading.class).getObjectList());
                        break;
                    default:
                        break;
                }
            }

            eventType = parser.next();
        }
    }
}
