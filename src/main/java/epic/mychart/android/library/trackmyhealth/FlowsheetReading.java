package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * FlowsheetReading is a type of measurement that is part of a flowsheet results row.
 *
 */
public class FlowsheetReading implements IParcelable {
    private FlowsheetRowValueType _rowValueType;
    private int _dataType;
    private double _numericValue;
    private String _stringValue;
    private Date _instantTaken;
    private CustomListOption _customListValue;
    private boolean _abnormal;
    private boolean _editable;
    private Date _originalInstantTaken;
    private String _rowId;
    private int _line;

    // The ID of the data source related to the reading.
    private String _originDataSourceId = "";

    // The source the reading came from.
    private FlowsheetReadingExternalSource _externalSource = FlowsheetReadingExternalSource.UNKNOWN;

    /**
     * A custom Creator that will create a new FlowsheetReading from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<FlowsheetReading> CREATOR = new Parcelable.Creator<FlowsheetReading>() {
        @Override
        public FlowsheetReading createFromParcel(Parcel in) {
            return new FlowsheetReading(in);
        }

        @Override
        public FlowsheetReading[] newArray(int size) {
            return new FlowsheetReading[size];
        }
    };

    /**
     * Initializes a new FlowsheetReading object.
     */
    public FlowsheetReading() {
        // Gives getCustomValue a non-null option before any parse.
        _customListValue = new CustomListOption();
    }

    /**
     * Initializes a new FlowsheetReading object from the {@link android.os.Parcel}.
     * @param in - The Parcel representing the FlowsheetReading.
     */
    public FlowsheetReading(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them, or every later value
        // is read from the wrong bytes. Add or reorder fields in both places together.
        _customListValue = in.readParcelable(CustomListOption.class.getClassLoader());
        _dataType = in.readInt();
        _externalSource = FlowsheetReadingExternalSource.getExternalSource(in.readInt());
        _instantTaken = DateUtil.longToDate(in.readLong());
        // The array length must equal the written length of 2. Android's readBooleanArray throws
        // when the lengths differ, so a new flag needs changes in both methods.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        _abnormal = booleans[0];
        _editable = booleans[1];
        _line = in.readInt();
        _numericValue = in.readDouble();
        _originalInstantTaken = DateUtil.longToDate(in.readLong());
        _rowId = in.readString();
        _stringValue = in.readString();
        _rowValueType = FlowsheetRowValueType.toRowValueType(in.readInt());
        _originDataSourceId = in.readString();
    }

    /**
     * Initializes a new FlowsheetReading object by copying another FlowsheetReading object
     * @param other the other FlowsheetReading object to be copied into this new one
     */
    public FlowsheetReading(FlowsheetReading other) {
        // References are shared, not copied. The new reading holds the same CustomListOption and
        // Date instances as the other, so mutating either Date changes both readings.
        this._customListValue = other.getCustomListValue();
        this._dataType = other.getDataType();
        this._externalSource = other.getExternalSource();
        this._instantTaken = other.getInstantTaken();
        this._abnormal = other.isAbnormal();
        this._editable = other.isEditable();
        this._line = other.getLine();
        this._numericValue = other.getNumericValue();
        this._originalInstantTaken = other.getOriginalInstantTaken();
        this._rowId = other.getRowId();
        this._stringValue = other.getStringValue();
        this._rowValueType = other.getRowValueType();
        this._originDataSourceId = other.getOriginDataSourceId();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        // Reads events until XmlUtil.checkParseLoop reports the end tag. Only the child elements
        // listed below change fields, and origin data source id is never set here.
        do{
            eventType = xpp.next();
            if(eventType == XmlPullParser.START_TAG){
                // Determine which value we are getting
                int valueType = -1;
                // Names are compared lower-cased and without namespace, so "RowId" and "rowid"
                // match the same case. Unknown elements keep -1 and are skipped by the second
                // switch.
                String elementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));
                switch (elementName) {
                    case "externalsource":
                        valueType = 2;
                        break;
                    case "instanttaken":
                        valueType = 3;
                        break;
                    case "datatype":
                        valueType = 1;
                        break;
                    case "customlistvalue":
                        valueType = 0;
                        break;
                    case "isabnormal":
                        valueType = 4;
                        break;
                    case "iseditable":
                        valueType = 5;
                        break;
                    case "line":
                        valueType = 6;
                        break;
                    case "numericvalue":
                        valueType = 7;
                        break;
                    case "originalinstanttaken":
                        valueType = 8;
                        break;
                    case "rowid":
                        valueType = 9;
                        break;
                    case "stringvalue":
                        valueType = 10;
                        break;
                    case "valuetype":
                        valueType = 11;
                        break;
                }

                switch (valueType) {
                    case 0:
                        CustomListOption customListOption = new CustomListOption();
                        // The nested element is parsed to its own closing "CustomListValue" tag
                        // before this loop continues. The new option replaces the one from the
                        // constructor.
                        customListOption.parse(xpp, "CustomListValue");
                        setCustomListValue(customListOption);
                        break;
                    case 1:
                        setDataType(FlowsheetHelper.getFlowsheetIntValue(xpp.nextText()));
                        break;
                    case 2:
                        String externalSourceStr = xpp.nextText();
                        // Blank or non-numeric text leaves the previous source, UNKNOWN by
                        // default, in place.
                        if (!StringUtils.isNullOrWhiteSpace(externalSourceStr)) {
                            try {
                                setExternalSource(FlowsheetReadingExternalSource
                                        .getExternalSource(Integer.parseInt(externalSourceStr)));
                            } catch (NumberFormatException ignored) {
                                // Ignore --- do nothing.
                            }
                        }
                        break;
                    case 3:
                        String instantTakenStr = xpp.nextText();
                        // Blank text leaves the date unchanged, which is null for a new reading.
                        if ( !StringUtils.isNullOrWhiteSpace(instantTakenStr) ) {
                            setInstantTaken(DateUtil.stringToDate(instantTakenStr));
                        }
                        break;
                    case 4:
                        // Boolean.valueOf gives true only for "true" in any case. Anything else,
                        // including empty text, gives false.
                        setAbnormal(Boolean.valueOf(xpp.nextText()));
                        break;
                    case 5:
                        setEditable(Boolean.valueOf(xpp.nextText()));
                        break;
                    case 6:
                        setLine(FlowsheetHelper.getFlowsheetIntValue(xpp.nextText()));
                        break;
                    case 7:
                        setNumericValue(FlowsheetHelper.getFlowsheetDoubleValue(xpp.nextText()));
                        break;
                    case 8:
                        String origInsTakenStr = xpp.nextText();
                        // Blank text leaves the original instant unchanged.
                        if (!StringUtils.isNullOrWhiteSpace(origInsTakenStr)) {
                            setOriginalInstantTaken(DateUtil.stringToDate(origInsTakenStr));
                        }
                        break;
                    case 9:
                        setRowId(xpp.nextText());
                        break;
                    case 10:
                        String stringValue = xpp.nextText();
                        stringValue = XmlUtil.replaceSpecialCharacters(stringValue, true);
                        setStringValue(stringValue);
                        break;
                    case 11:
                        setRowValueType(FlowsheetRowValueType.toRowValueType(FlowsheetHelper.getFlowsheetIntValue(xpp.nextText())));
                        break;
                }
            }
        }while (XmlUtil.checkParseLoop(xpp, eventType, endTag));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeParcelable(_customListValue, flags);
        dest.writeInt(_dataType);
        dest.writeInt(_externalSource.getValue());
        dest.writeLong(DateUtil.dateToLong(_instantTaken));
        dest.writeBooleanArray(new boolean[]{_abnormal, _editable});
        dest.writeInt(_line);
        dest.writeDouble(_numericValue);
        dest.writeLong(DateUtil.dateToLong(_originalInstantTaken));
        dest.writeString(_rowId);
        dest.writeString(_stringValue);
        // _rowValueType must be set before parceling. The default constructor leaves it null, and
        // getValue() on null throws.
        dest.writeInt(_rowValueType.getValue());
        dest.writeString(_originDataSourceId);
    }

    /**
     * Determines if the reading come from the systolic data type.
     *
     * @return {@code true} if the reading comes from the systolic data type, {@code false} otherwise
     */
    boolean isSystolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.SYSTOLIC;
    }

    /**
     * Determines if the reading comes from the diastolic data type.
     *
     * @return {@code true} if the reading comes from the diastolic data type, {@code false} otherwise
     */
    boolean isDiastolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.DIASTOLIC;
    }

    /**
     * Determines if the reading's value is valid per sign.
     *
     * @return {@code true} if the reading's value is valid per sign, {@code false} otherwise
     */
    public boolean isValidPerSign() {
        // If it's not a numeric value, then it has a valid sign. (No sign for non-numeric values)
        if (!isNumericValue()){
            // Any row value type other than NUMERIC, including null, skips the sign check.
            return true;
        }

        boolean isValid = true; // Valid is true unless we determine otherwise
        // The comparisons are negated so NaN fails every signed rule. For example, zero fails
        // POSITIVE_ONLY but passes POSITIVE_OR_ZERO. A sign with no case here keeps the value
        // valid.
        switch (FlowsheetDataType.toDataType(_dataType).getSign()) {
            case POSITIVE_ONLY:
                if (!(_numericValue > 0)) {
                    isValid = false;
                }
                break;
            case POSITIVE_OR_ZERO:
                if (!(_numericValue >= 0)) {
                    isValid = false;
                }
                break;
            case NEGATIVE_ONLY:
                if (!(_numericValue < 0)) {
                    isValid = false;
                }
                break;
            case NEGATIVE_OR_ZERO:
                if (!(_numericValue <= 0)) {
                    isValid = false;
                }
                break;
        }
        return isValid;
    }

    /**
     * Determines if the reading is a numeric value.
     *
     * @return {@code true} if the reading is a numeric value, {@code false} otherwise
     */
    boolean isNumericValue() {
        return (getRowValueType() == FlowsheetRowValueType.NUMERIC);
    }

    /**
     * Determines if the reading has a string value.
     *
     * @return {@code true} if the reading has a string value, {@code false} otherwise
     */
    boolean isStringValue() {
        return (getRowValueType() == FlowsheetRowValueType.STRING);
    }

    /**
     * Determines if the reading has a custom value.
     *
     * @return {@code true} if the reading has a custom value, {@code false} otherwise
     */
    boolean isCustomValue() {
        return (getRowValueType() == FlowsheetRowValueType.CUSTOM_LIST);
    }

    /**
     * Gets the value of the reading.
     *
     * @param formatted   If {@code true}, grouping separators are added, {@code false} otherwise. Only applies to
     *                    numeric values
     * @param numDecimals The number of decimal places to round to. Only applies to numeric values
     * @return The value of the reading, formatted how it should be displayed (i.e., "1,717.5")
     */
    public String getReadingValue(boolean formatted, int numDecimals) {
        // A null row value type throws here, because switching on a null enum throws
        // NullPointerException.
        switch (getRowValueType()) {
            case NUMERIC:
                // Temporarily switch the default locale to the formatter locale while the double is formatted
                Locale savedLocale = Locale.getDefault();
                // Locale.setDefault is process-wide, so any other thread formatting during this
                // window also sees the formatter locale.
                Locale.setDefault(LocaleUtil.getFormatterLocale());
                
                String numVal;
                if (formatted) {
                    numVal = GenericUtil.formatDouble((double) getNumericValue(), numDecimals);
                }
                else {
                    numVal = GenericUtil.shortenDouble(getNumericValue(), numDecimals);
                }

                //Restoring default locale
                Locale.setDefault(savedLocale);

                return numVal;
            case STRING:
                return getStringValue();
            // Every type other than NUMERIC and STRING, including CUSTOM_LIST, reads the custom
            // list value.
            default:
                return getCustomValue();
        }
    }

    /**
     * Gets the value of the custom list.
     *
     * @return The custom list value string
     */
    String getCustomValue() {
        return getCustomListValue().getValue();
    }

    /**
     * Gets the value containing the value, ID, and depiction of a custom list value.
     */
    CustomListOption getCustomListValue() {
        return _customListValue;
    }

    /**
     * Private setters mean fields other than the public ones change only through parse.
     */
    private void setCustomListValue(CustomListOption customListValue) {
        _customListValue = customListValue;
    }

    /**
     * Gets the data type of the reading, which indicates whether the reading comes from systolic or diastolic blood
     * pressure, or from another non-blood pressure source.
     */
    public int getDataType() {
        return _dataType;
    }

    /**
     * Gets the source the reading came from. Defaults to unknown.
     * @return the source the reading came from.
     */
    public FlowsheetReadingExternalSource getExternalSource() {
        return _externalSource;
    }

    public void setExternalSource(FlowsheetReadingExternalSource externalSource) {
        _externalSource = externalSource;
    }

    public void setDataType(int dataType) {
        _dataType = dataType;
    }

    /**
     * Gets the instant at which the flowsheet reading was taken.
     */
    public Date getInstantTaken() {
        return _instantTaken;
    }

    /**
     * Sets the instance taken of the flowsheet reading.
     *
     * @param value the new instantTaken date
     */
    public void setInstantTaken(Date value) {
        _instantTaken = value;
    }

    /**
     * Determines if the reading is abnormal.
     */
    boolean isAbnormal() {
        return _abnormal;
    }

    private void setAbnormal(boolean abnormal) {
        _abnormal = abnormal;
    }

    /**
     * Gets the editability of the reading
     */
    boolean isEditable() {
        return _editable;
    }

    private void setEditable(boolean editable) {
        _editable = editable;
    }

    /**
     * Gets the line associated with the reading
     */
    int getLine() {
        return _line;
    }

    private void setLine(int line) {
        _line = line;
    }

    /**
     * Gets the numeric value of the reading
     */
    public double getNumericValue() {
        return _numericValue;
    }

    /**
     * Sets the value of the reading
     *
     * @param val the new numericValue
     */
    public void setNumericValue(double val) {
        _numericValue = val;
    }

    /**
     * Gets the date the flowsheet was first taken
     */
    Date getOriginalInstantTaken() {
        return _originalInstantTaken;
    }

    private void setOriginalInstantTaken(Date originalInstantTaken) {
        _originalInstantTaken = originalInstantTaken;
    }

    /**
     * Gets the string that represents the row id for the flowsheet reading
     */
    String getRowId() {
        return _rowId;
    }

    private void setRowId(String rowId) {
        _rowId = rowId;
    }

    /**
     * Gets the string value of the flowsheet reading
     */
    String getStringValue() {
        return _stringValue;
    }

    private void setStringValue(String stringValue) {
        _stringValue = stringValue;
    }

    /**
     * Gets Row Value Type. The value type can either be a Numeric,
     * String, or Custom List object
     */
    public FlowsheetRowValueType getRowValueType() {
        return _rowValueType;
    }

    /**
     * Sets the Row Value Type of the FlowsheetRow
     * @param rowValueType new Row Value Type
     */
    public void setRowValueType(FlowsheetRowValueType rowValueType) {
        _rowValueType = rowValueType;
    }

    /**
     * Gets the ID of the originating data source related to the reading.
     *
     * @return the ID of the originating DataSource.
     */
    public String getOriginDataSourceId() {
        return _originDataSourceId;
    }

    /**
     * Sets the ID of the originating data source related to the reading.
     *
     * @param originDataSourceId the ID of the originating DataSource.
     */
    public void setOriginDataSourceId(String originDataSourceId) {
        _originDataSourceId = originDataSourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
