package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Html;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Row in a Flowsheet group.
 *
 */
public class FlowsheetRow implements IParcelable
{
    //
    // Strings which represent graph types and accumulation periods, sent in by the server
    //
    private static final String BAR_GRAPH = "2";
    /**
     * Server codes are compared as strings against the first list entry only.
     */
    private static final String DAY_ACCUMULATION_PERIOD = "3";

    /**
     * These lists are final and never replaced. Parsing and setCustomList change their contents in
     * place.
     */
    private final List<String> _accumulationPeriods;
    private final List<CustomListOption> _customList;
    private int _dataType;
    private int _decimals;
    private final List<String> _graphTypes;
    private String _id;
    private String _instructions;
    /**
     * -1 marks a bound as not supplied. The isValid checks treat any negative as absent, so zero
     * is a real bound.
     */
    private double _maxValue = -1;
    private double _minValue = -1;
    private String _name;
    private String _unit;
    private FlowsheetRowValueType _rowValueType;
    private double _warningMaxValue = -1;
    private double _warningMinValue = -1;
    private String _adjustedRowId = "";
    private String _adjustedRowName = "";

    static final String BLOOD_PRESSURE_ID = "52885287"; // This is the Row Id for the Blood Pressure flowsheet row.

    /**
     * A custom Creator that will creates a new FlowsheetRow from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel in) {
            return new FlowsheetRow(in);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };

    /**
     * Initializes a new FlowsheetRow object.
     */
    public FlowsheetRow() {
        _accumulationPeriods = new ArrayList<>();
        _customList = new ArrayList<>();
        _graphTypes = new ArrayList<>();
    }

    /**
     * Initializes a new FlowsheetRow object from the {@link android.os.Parcel}.
     * @param in - The Parcel that represents the FlowsheetRow.
     */
    public FlowsheetRow(Parcel in) {
        _accumulationPeriods = new ArrayList<>();
        _customList = new ArrayList<>();
        _graphTypes = new ArrayList<>();

        // Fields must be read in the same order writeToParcel writes them. The lists are created
        // first because readStringList and readList fill an existing list.
        in.readStringList(_accumulationPeriods);
        in.readList(_customList, CustomListOption.class.getClassLoader());
        _dataType = in.readInt();
        _decimals = in.readInt();
        in.readStringList(_graphTypes);
        _id = in.readString();
        _instructions = in.readString();
        _maxValue = in.readDouble();
        _minValue = in.readDouble();
        _name = in.readString();
        _unit = in.readString();
        _rowValueType = FlowsheetRowValueType.toRowValueType(in.readInt());
        _warningMaxValue = in.readDouble();
        _warningMinValue = in.readDouble();
        _adjustedRowId = in.readString();
        _adjustedRowName = in.readString();
    }

    /**
     * Method to create a copy instance of this FlowsheetRow
     * @param other The FlowsheetRow to clone
     */
    public FlowsheetRow(FlowsheetRow other) {
        // The three lists are shared with other, not copied, so parsing or setCustomList on either
        // row changes both. The adjusted getters return their fallback, so a blank adjusted id on
        // a row whose id is "5" is stored here as "5".
        this._accumulationPeriods = other.getAccumulationPeriods();
        this._customList = other.getCustomList();
        this._dataType = other.getDataType();
        this._decimals = other.getDecimals();
        this._graphTypes = other.getGraphTypes();
        this._id = other.getId();
        this._instructions = other.getInstructions();
        this._maxValue = other.getMaxValue();
        this._minValue = other.getMinValue();
        this._name = other.getName();
        this._unit = other.getUnit();
        this._rowValueType = other.getRowValueType();
        this._warningMaxValue = other.getWarningMaxValue();
        this._warningMinValue = other.getWarningMinValue();
        this._adjustedRowId = other.getAdjustedRowId();
        this._adjustedRowName = other.getAdjustedRowName();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int eventType;
        do{
            eventType = xpp.next();
            if(eventType == XmlPullParser.START_TAG){
                //
                // Determine which value we are getting
                //
                int valueType = -1;
                // Matching ignores case and namespace, and unknown elements map to -1 and are
                // skipped. Adjusted id and name are never parsed and change only through their
                // setters.
                String elementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));
                switch (elementName) {
                    case "accumulationperiods":
                        valueType = 0;
                        break;
                    case "customlist":
                        valueType = 1;
                        break;
                    case "datatype":
                        valueType = 2;
                        break;
                    case "decimals":
                        valueType = 3;
                        break;
                    case "graphtypes":
                        valueType = 4;
                        break;
                    case "id":
                        valueType = 5;
                        break;
                    case "instructions":
                        valueType = 6;
                        break;
                    case "maxvalue":
                        valueType = 7;
                        break;
                    case "minvalue":
                        valueType = 8;
                        break;
                    case "name":
                        valueType = 9;
                        break;
                    case "unit":
                        valueType = 10;
                        break;
                    case "valuetype":
                        valueType = 11;
                        break;
                    case "warningmaxvalue":
                        valueType = 12;
                        break;
                    case "warningminvalue":
                        valueType = 13;
                        break;
                }

                switch (valueType) {
                    case 0:
                        // Fills the existing list until the closing "AccumulationPeriods" tag and
                        // passes the current event type.
                        XmlUtil.parseStringArray(xpp, eventType, _accumulationPeriods, "AccumulationPeriods");
                        break;
                    case 1:
                        // Each "CustomListOption" inside "CustomList" becomes one option. The
                        // result replaces the row's list.
                        List<CustomListOption> parsedList = XmlUtil.parseList(xpp, "CustomListOption", "CustomList", CustomListOption.class).getObjectList();
                        setCustomList(parsedList);
                        break;
                    case 2:
                        setDataType(FlowsheetHelper.getFlowsheetIntValue(xpp.nextText()));
                        break;
                    case 3:
                        setDecimals(FlowsheetHelper.getFlowsheetIntValue(xpp.nextText()));
                        break;
                    case 4:
                        XmlUtil.parseStringArray(xpp, eventType, _graphTypes, "GraphTypes");
                        break;
                    case 5:
                        setId(xpp.nextText());
                        break;
                    case 6:
                        String instructions = xpp.nextText();
                        setInstructions(instructions);
                        break;
                    case 7:
                        setMaxValue(FlowsheetHelper.getFlowsheetDoubleValue(xpp.nextText()));
                        break;
                    case 8:
                        setMinValue(FlowsheetHelper.getFlowsheetDoubleValue(xpp.nextText()));
                        break;
                    case 9:
                        setName(xpp.nextText());
                        break;
                    case 10:
                        setUnit(xpp.nextText());
                        break;
                    case 11:
                        setRowValueType(FlowsheetRowValueType.toRowValueType(FlowsheetHelper.getFlowsheetIntValue(xpp.nextText())));
                        break;
                    case 12:
                        setWarningMaxValue(FlowsheetHelper.getFlowsheetDoubleValue(xpp.nextText()));
                        break;
                    case 13:
                        setWarningMinValue(FlowsheetHelper.getFlowsheetDoubleValue(xpp.nextText()));
                        break;
                }
            }
        }while (XmlUtil.checkParseLoop(xpp, eventType, endTag));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor. The raw adjusted id and name are written,
        // not the fallbacks their getters return.
        dest.writeStringList(_accumulationPeriods);
        dest.writeList(_customList);
        dest.writeInt(_dataType);
        dest.writeInt(_decimals);
        dest.writeStringList(_graphTypes);
        dest.writeString(_id);
        dest.writeString(_instructions);
        dest.writeDouble(_maxValue);
        dest.writeDouble(_minValue);
        dest.writeString(_name);
        dest.writeString(_unit);
        // _rowValueType must be non-null here. The default constructor leaves it unset until parse
        // or copy.
        dest.writeInt(_rowValueType.getValue());
        dest.writeDouble(_warningMaxValue);
        dest.writeDouble(_warningMinValue);
        dest.writeString(_adjustedRowId);
        dest.writeString(_adjustedRowName);
    }

    //
    // Helper Functions
    //
    /**
     * Determines if the row will show data from the systolic data type. Assumes the flowsheet row has a valid data type
     *
     * @return {@code true} if the row will show data from the systolic data type, {@code false} otherwise.
     */
    boolean isSystolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.SYSTOLIC;
    }

    /**
     * Determines if the row will return data from the diastolic data type. Assumes the flowsheet row has a valid data type.
     *
     * @return {@code true} if the row will return data from the diastolic data type, {@code false} otherwise
     */
    boolean isDiastolic() {
        return FlowsheetDataType.toDataType(getDataType()) == FlowsheetDataType.DIASTOLIC;
    }

    /**
     * Determines if this row will return measurements of numeric value
     *
     * @return {@code true} if the row will return measurements of numeric value and {@code false} otherwise
     */
    boolean isNumericValue() {
        return (getRowValueType() == FlowsheetRowValueType.NUMERIC);
    }

    /**
     * Determines if this row has string values
     *
     * @return {@code true} if the row has string values and {@code false} otherwise
     */
    boolean isStringValue() {
        return (getRowValueType() == FlowsheetRowValueType.STRING);
    }

    /**
     * Determines if this row has custom values
     *
     * @return {@code true} if the row has custom values and {@code false} otherwise
     */
    boolean isCustomValue() {
        return (getRowValueType() == FlowsheetRowValueType.CUSTOM_LIST);
    }

    /**
     * Determines if the row graph type is a bar graph
     *
     * @return {@code true} if the row graph type is a bar graph, otherwise {@code false}
     */
    boolean isBarGraph() {
        if(getGraphTypes() == null || getGraphTypes().size() == 0){
            return false;
        }
        else {
            // Only the first graph type decides. ["2", "1"] is a bar graph, but ["1", "2"] is not.
            return getGraphTypes().get(0).equals(BAR_GRAPH);
        }
    }

    /**
     * Determines if the accumulation period requirements are met
     *
     * @return {@code true} if the {@code accumulationPeriod} is not null and {@code accumulationPeriod} is on day {@code false} otherwise
     */
    boolean isAccumulationPeriodDay() {
        if(_accumulationPeriods == null || _accumulationPeriods.isEmpty()){
            return false;
        }
        else {
            // Only the first accumulation period decides, so "3" must be first to count as daily.
            return _accumulationPeriods.get(0).equals(DAY_ACCUMULATION_PERIOD);
        }
    }

    /**
     * Determines if the row's maximum value is valid (greater than or equal to zero).
     *
     * @return {@code true} if the maximum value is greater than or equal to zero, {@code false} otherwise
     */
    boolean isValidMaxValue() {
        // A bound of zero counts as valid. Only a negative bound, such as the default -1, is
        // rejected.
        return _maxValue >= 0; // No negative values
    }

    /**
     * Determines if the row's minimum value is valid (greater than or equal to zero).
     *
     * @return {@code true} if the minimum value is greater than or equal to zero, {@code false} otherwise
     */
    boolean isValidMinValue() {
        return _minValue >= 0; // No negative values
    }

    /**
     * Determines if the row's warning maximum value is valid (greater than or equal to zero).
     *
     * @return {@code true} if the warning maximum value is greater than or equal to zero, {@code false} otherwise
     */
    boolean isValidWarningMaxValue() {
        return _warningMaxValue >= 0; // No negative values
    }

    /**
     * Determines if the row's warning minimum value is valid (greater than or equal to zero).
     *
     * @return {@code true} if the warning minimum value is greater than or equal to zero, {@code false} otherwise
     */
    boolean isValidWarningMinValue() {
        return _warningMinValue >= 0; // No negative values
    }

    //
    // Getters and Setters
    //

    /**
     * Gets a list of strings containing the allowed accumulation periods for display.
     *
     * @return A list of accumulation strings.
     */
    List<String> getAccumulationPeriods() {
        return _accumulationPeriods;
    }

    /**
     * Gets the list of custom list options in this row
     */
    List<CustomListOption> getCustomList() { return _customList; }

    private void setCustomList(List<CustomListOption> list) {
        // Clearing and refilling keeps the same list instance, so copies that share it see the new
        // options.
        _customList.clear();
        _customList.addAll(list);
    }

    /**
     * Gets the data type of this row, an identifier for retrieving the corresponding row measurements
     *
     * @return Integer identifying systolic, diastolic or non-blood pressure data
     */
    int getDataType() {
        return _dataType;
    }

    private void setDataType(int dataType) {
        _dataType = dataType;
    }

    /**
     * Gets the number of decimals this row should display
     */
    int getDecimals() {
        return _decimals;
    }

    private void setDecimals(int decimals) {
        _decimals = decimals;
    }

    /**
     * Gets the graph types allowed for this row
     */
    List<String> getGraphTypes() {
        return _graphTypes;
    }

    /**
     * Gets the ID associated with this row
     */
    String getId() {
        return _id;
    }

    private void setId(String id) {
        this._id = id;
    }

    /**
     * Gets the instructions (secondary text) for this row
     */
    String getInstructions() {
        return _instructions;
    }

    private void setInstructions(String instructions) {
        // HTML markup is reduced to plain text. Null or whitespace-only input is stored as an
        // empty string, never null.
        if (!StringUtils.isNullOrWhiteSpace(instructions)) {
            _instructions = Html.fromHtml(instructions).toString();
        }
        else {
            _instructions = "";
        }
    }

    /**
     * Gets the maximum value this row will return
     */
    double getMaxValue() {
        return _maxValue;
    }

    private void setMaxValue(double maxValue) {
        _maxValue = maxValue;
    }

    /**
     * Gets the minimum value this row will return
     */
    double getMinValue() {
        return _minValue;
    }

    private void setMinValue(double minValue) {
        _minValue = minValue;
    }

    /**
     * Gets the name (primary text) for this row
     */
    String getName() {
        return _name;
    }

    private void setName(String name) {
        _name = name;
    }

    /**
     * Gets the unit type this row uses
     */
    String getUnit() {
        return _unit;
    }

    private void setUnit(String unit) {
        _unit = unit;
    }

    /**
     * Gets the value type of this row
     */
    FlowsheetRowValueType getRowValueType() {
        return _rowValueType;
    }

    /**
     * Sets the FlowsheetRowValueType of the row
     * @param rowValueType value to set row's value to
     */
    private void setRowValueType(FlowsheetRowValueType rowValueType) {
        _rowValueType = rowValueType;
    }

    /**
     * Gets the value at which this row warns when this value is hit
     */
    double getWarningMaxValue() {
        return _warningMaxValue;
    }

    private void setWarningMaxValue(double warningMaxValue) {
        _warningMaxValue = warningMaxValue;
    }

    /**
     * Gets the value at which this row warns when this value is hit
     */
    double getWarningMinValue() {
        return _warningMinValue;
    }

    private void setWarningMinValue(double warningMinValue) {
        _warningMinValue = warningMinValue;
    }

    /**
     * @return Returns the {@code _adjustedRowId} if not null and not an empty string. Otherwise
     * it will return the row's id.
     */
    String getAdjustedRowId() {
        // The linked row displayed in graph is the adjusted row id (if not null)
        return StringUtils.isNullOrWhiteSpace(_adjustedRowId) ? getId() : _adjustedRowId;
    }

    /**
     * Sets the row's adjusted row Id.
     * @param id adjusted row id.
     */
    void setAdjustedRowId(@NonNull String id) {
        _adjustedRowId = id;
    }

    /**
     * @return Returns the {@code _adjustedRowName} if not null and not an empty string. Otherwise
     * it will return the row's name.
     */
    String getAdjustedRowName() {
        // The linked row name is the name of the adjusted row.
        return StringUtils.isNullOrWhiteSpace(_adjustedRowName) ? getName() : _adjustedRowName;
    }

    /**
     * Sets the row's adjusted Row Name.
     * @param name adjusted row name.
     */
    void setAdjustedRowName(@NonNull String name) {
        _adjustedRowName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
