package epic.mychart.android.library.appointments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class represents for a appointment
 */
public class Appointment implements IParcelable
{
    //region Private Members
    private String _dat;
    private Date _date;
    private boolean _timeNull;
    private String _csn;
    private final Category _visitType;
    private String _apptStatus;
    private Provider _provider;
    private final ArrayList<Provider> _providers;
    private final ArrayList<HistoryQuestionnaire> _historyQuests;
    private final ArrayList<Questionnaire> _questionnaires;

    private boolean _cancelRequestAllowed;
    private boolean _cancelDirectAllowed;
    private boolean _cancelRequestSent;
    private AppointmentConfirmStatus _confirmStatus;
    private Copay _copay;
    private String _patientInstruction;
    private String _htmlPatientInstruction;
    private String _surgeryTimeOfDay;
    private String _deptTimeZone;
    /**
     * This is -1 until a vendorid element is parsed. Unparsable text gives 0, so "not sent" and
     * "not a number" stay distinguishable.
     */
    private int _vendorID = -1;
    private int _fdiID;
    private int _earlyStartDuration;
    private boolean _surgery;
    private boolean _edVisit;
    private boolean _clinicalInformationAvailable;
    private boolean _telemedicine;
    private boolean _onDemandVideoVisit;
    private boolean _canJoinVideoVisit;
    private InitVideoResponse.TelemedicineCannotJoinReason _cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.UNDEFINED;
    private boolean _timeTbd;
    private boolean _addableToWaitList;
    private boolean _hasPdfSnapshot;
    private boolean _durationDisplayable;
    private boolean _onWaitList;
    private boolean _additionalStepsRequired;
    private boolean _canReschedule;
    private boolean _fullyLoaded;
    private boolean _pvgAvailable;
    private boolean _isInHomeVisit;
    private int _durationMinutes;
    private ECheckInStatus _eCheckInStatus = ECheckInStatus.Unknown;
    private Date _arrivalDateTime;
    /**
     * This stays null until a barcode element is parsed. After unparcelling it is an empty array
     * instead.
     */
    private byte[] _barcodeBytes = null;
    private String _barcodeKey;
    private String _earlyArrivalReason;
    private WaitListEntry _waitListEntry;
    private ArrivalStatus _arrivalStatus = ArrivalStatus.DEFAULT;
    private final ArrayList<String> _additionalActions = new ArrayList<>();
    private OrganizationInfo _orgInfo = new OrganizationInfo();
    private VisitCategory _visitCategory = VisitCategory.Unknown;
    private AppointmentLocation _location = new AppointmentLocation();
    private int _surgeryCount;
    private List<SurgicalCase> _cases = new ArrayList<>();
    private boolean _notViewed;
    private boolean _canceled;
    private boolean _noShow;
    private boolean _leftWithoutSeen;
    private boolean _moAVS = false;

    /**
     * This cache is filled by the first getTimeZone call and is not written to the parcel.
     */
    private TimeZone _timezone;
    //endregion

    /**
     * The status of whether an appointment's time is confirmed, unconfirmed, or cannot be confirmed.
     */
    public enum AppointmentConfirmStatus
    {
      Unconfirmed(0),
      Confirmed(1),
      CannotBeConfirmed(2);

      /**
       * The int argument is not stored. Server codes are matched as strings in getEnum, and the
       * parcel stores the constant's name.
       */
      AppointmentConfirmStatus(int value) {}

        /**
         * Converts the given string into an AppointmentConfirmStatus enum
         * @param string A string representing the enum value
         * @return An AppointmentConfirmStatus enum value
         */
      public static AppointmentConfirmStatus getEnum(String string)
      {
          // Null, empty, "0" and "3" all map to Unconfirmed. Any other text returns null, so
          // callers of getConfirmStatus must expect null.
          if(StringUtil.isNullOrEmpty(string) || string.equals("0"))
          {
            return Unconfirmed;
          }
          else if(string.equals("1"))
          {
            return Confirmed;
          }
          else if(string.equals("2"))
          {
            return CannotBeConfirmed;
          }
          else if(string.equals("3"))
          {
            return Unconfirmed;
          }
          return null;
      }
    };

    //region True Constructors
    public Appointment()
    {
        // The visit type is final and created here so that setVisitType can parse into it. The
        // Parcel constructor takes it from the parcel instead.
        _providers = new ArrayList<>(1);
        _historyQuests = new ArrayList<>(0);
        _questionnaires = new ArrayList<>(0);
        _visitType = new Category();
    }

    /**
     * For Parcelable
     */
    public Appointment(Parcel source)
    {
        _providers = new ArrayList<>(1);
        _historyQuests = new ArrayList<>(0);
        _questionnaires = new ArrayList<>(0);

        // Every read below must keep exactly the order that writeToParcel writes in, because a
        // Parcel carries no field names and one moved read shifts every later value. Fields that
        // are not written there come back with their field defaults: arrival status, additional
        // actions, surgical cases, surgery count and the cached time zone.
        _dat = source.readString();
        _csn = source.readString();
        _visitType = source.readParcelable(Category.class.getClassLoader());
        _apptStatus = source.readString();
        _provider = source.readParcelable(Provider.class.getClassLoader());

        source.readTypedList(_historyQuests, HistoryQuestionnaire.CREATOR);
        source.readTypedList(_questionnaires, Questionnaire.CREATOR);

        try
        {
            // The writer stores an empty string for a null status, and valueOf rejects it with
            // IllegalArgumentException, so null round-trips as null. The constant's name is what
            // gets stored, so renaming a constant makes it read back as null.
            _confirmStatus = AppointmentConfirmStatus.valueOf(source.readString());
        }
        catch(IllegalArgumentException e)
        {
            _confirmStatus = null;
        }

        _patientInstruction = source.readString();
        _htmlPatientInstruction = source.readString();
        _surgeryTimeOfDay = source.readString();

        //booleans are stored in one go in this array
        boolean[] array = new boolean[25];
        // The array length must stay 25 and match, slot for slot, the array built in
        // writeToParcel. readBooleanArray throws if the stored length differs, and a reordered
        // entry lands silently in the wrong flag. A new flag goes on the end of both arrays and
        // grows this length.
        source.readBooleanArray(array);

        _timeNull = array[0];
        _cancelRequestAllowed = array[1];
        _cancelDirectAllowed = array[2];
        _cancelRequestSent = array[3];
        _surgery = array[4];
        _edVisit = array[5];
        _clinicalInformationAvailable = array[6];
        _telemedicine = array[7];
        _canJoinVideoVisit = array[8];
        _timeTbd = array[9];
        _addableToWaitList = array[10];
        _hasPdfSnapshot = array[11];
        _durationDisplayable = array[12];
        _onWaitList = array[13];
        _additionalStepsRequired = array[14];
        _canReschedule = array[15];
        _fullyLoaded = array[16];
        _pvgAvailable = array[17];
        _onDemandVideoVisit = array[18];
        _isInHomeVisit = array[19];
        _notViewed = array[20];
        _canceled = array[21];
        _noShow = array[22];
        _leftWithoutSeen = array[23];
        _moAVS = array[24];

        long time = source.readLong();
        if(time > 0)
        {
            _date = new Date(time);
        }

        _copay = source.readParcelable(Copay.class.getClassLoader());
        _deptTimeZone = source.readString();

        source.readTypedList(_providers, Provider.CREATOR);

        _waitListEntry = source.readParcelable(WaitListEntry.class.getClassLoader());

        // The int comes from getValue in writeToParcel. An unmatched value reads back as Unknown
        // instead of failing.
        _eCheckInStatus = ECheckInStatus.valueOf(source.readInt());
        time = source.readLong();
        if (time > 0)
        {
            _arrivalDateTime = new Date(time);
        }

        // The length is read first to size the array, since readByteArray only fills an array
        // whose length matches the stored one. A null barcode was written as a zero-length array,
        // so after unparcelling this field is an empty array, not null.
        int barcodeLength = source.readInt();
        _barcodeBytes = new byte[barcodeLength];
        source.readByteArray(_barcodeBytes);
        _durationMinutes = source.readInt();

        _earlyArrivalReason = source.readString();
        _barcodeKey = source.readString();
        _cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.getEnum(source.readInt());

        _vendorID = source.readInt();
        _fdiID = source.readInt();
        _earlyStartDuration = source.readInt();

        _orgInfo = source.readParcelable(OrganizationInfo.class.getClassLoader());
        // An unmatched category value reads back as Unknown.
        _visitCategory = VisitCategory.valueOf(source.readInt());
        _location = source.readParcelable(AppointmentLocation.class.getClassLoader());
    }

    /**
     * Store the data of this Object in a parcel to be retrieved again later.
     * @param dest The parcel to store the object data in.
     * @param flags If {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE} is set in the flags, the object can only be used as a return value
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_dat);
        dest.writeString(_csn);

        //write objects that have parcelers
        dest.writeParcelable(_visitType, flags);
        dest.writeString(_apptStatus);
        dest.writeParcelable(_provider, flags);

        dest.writeTypedList(_historyQuests);
        dest.writeTypedList(_questionnaires);

        // Null is written as an empty string because the reader rebuilds null from the failed
        // valueOf on it.
        dest.writeString(_confirmStatus == null ? "" : _confirmStatus.name());
        dest.writeString(_patientInstruction);
        dest.writeString(_htmlPatientInstruction);
        dest.writeString(_surgeryTimeOfDay);

        //combine all of the booleans into one array, in the order the parcel constructor reads them
        boolean[] array = new boolean[] {_timeNull, _cancelRequestAllowed, _cancelDirectAllowed, _cancelRequestSent, _surgery, _edVisit, _clinicalInformationAvailable, _telemedicine, _canJoinVideoVisit, _timeTbd, _addableToWaitList, _hasPdfSnapshot, _durationDisplayable, _onWaitList, _additionalStepsRequired, _canReschedule, _fullyLoaded, _pvgAvailable, _onDemandVideoVisit, _isInHomeVisit, _notViewed, _canceled, _noShow, _leftWithoutSeen, _moAVS};
        // This order is the contract with the 25-slot array read in the Parcel constructor, so the
        // two must change together.
        dest.writeBooleanArray(array);

        //write objects that don't have parcelers
        dest.writeLong(_date == null ? -1 : _date.getTime());

        //write Copay
        dest.writeParcelable(_copay, flags);
        dest.writeString(_deptTimeZone);
        dest.writeTypedList(_providers);

        dest.writeParcelable(_waitListEntry, flags);

        // The numeric code is written, not the name, and valueOf(int) turns it back into a
        // constant on read.
        dest.writeInt(_eCheckInStatus.getValue());
        dest.writeLong(_arrivalDateTime != null ? _arrivalDateTime.getTime() : -1);
        // The explicit length lets the reader size its array before readByteArray. A null barcode
        // goes out as length 0 together with an empty array, so the two values always agree.
        dest.writeInt(_barcodeBytes == null ? 0 : _barcodeBytes.length);
        dest.writeByteArray(_barcodeBytes == null ? new byte[0] : _barcodeBytes);
        dest.writeInt(_durationMinutes);

        dest.writeString(_earlyArrivalReason);
        dest.writeString(_barcodeKey);
        dest.writeInt(_cannotJoinReason.getValue());

        dest.writeInt(_vendorID);
        dest.writeInt(_fdiID);
        dest.writeInt(_earlyStartDuration);

        dest.writeParcelable(_orgInfo, flags);
        dest.writeInt(_visitCategory.getValue());
        dest.writeParcelable(_location, flags);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     * @return This description is a bit opcode. Only 0x00000001 and 0x00000000 are defined
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Generic Creator object for creating parcelable objects off the Binder
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>()
    {
        @Override
        public Appointment createFromParcel(Parcel source)
        {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size)
        {
            return new Appointment[size];
        }
    };
    //endregion

    /**
     * Sets the appointment dat
     * @param dat The dat of this appointment
     */
    public void setDat(String dat)
    {
        _dat = dat;
    }

    /**
     * Gets the appointment dat
     * @return The appointment dat
     */
    public String getDat()
    {
        return _dat;
    }

    /**
     * Sets the appointment date
     * @param apptDate The date time of this appointment
     */
    public void setDate(Date apptDate)
    {
        _date = apptDate;
    }

    /**
     * Gets the appointment date
     * @return The appointment date time
     */
    public Date getDate()
    {
        return _date;
    }

    /**
     * Set to true if the appointment time is missing from the XML data from the server
     * @param isTimeNull true if the appointment time is missing from the XML data from the server
     */
    public void setIsTimeNull(boolean isTimeNull)
    {
        _timeNull = isTimeNull;
    }

    /**
     * Returns true if the appointment time is missing from the XML data from the server
     * @return true if the appointment time is missing from the XML data from the server
     */
    public boolean isTimeNull()
    {
        return _timeNull;
    }

    /**
     * Sets the CSN string
     * @param csn The CSN string
     */
    public void setCsn(String csn)
    {
        _csn = csn;
    }

    /**
     * Gets the CSN string
     * @return The CSN string
     */
    public String getCsn()
    {
        return _csn;
    }

    /**
     * Sets the visit type
     * @param parser The categories (id and name) of the visits
     */
    void setVisitType(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // The 2014 service namespace sends a structured VisitType element that Category parses.
        // Other namespaces send only the name as text.
        if(parser.getNamespace().equalsIgnoreCase(XmlUtil.getEpicNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service)))
        {
            _visitType.parse(parser, "VisitType");
        }
        else
        {
            _visitType.setName(parser.nextText());
        }
    }

    /**
     * Returns the visit type name, which is provided under the visit type element in XML.
     *
     * @return The visit type name as displayed for the appointment
     */
    public String getVisitTypeName(Context context)
    {
        // Upcoming admissions and upcoming deliveries show a localized label in place of the
        // server's visit type name.
        switch (getVisitCategory())
        {
            case UpcomingAdmission:
                return context.getResources().getString(R.string.wp_appointment_type_hospital_visit);
            case UpcomingLD:
                return context.getResources().getString(R.string.wp_appointment_type_upcoming_delivery);
            // If not a special case, return as usual
            default:
                return _visitType.getName();
        }
    }

    /**
     * Sets the appointment status
     * @param status The status of the appointment
     */
    public void setApptStatus(String status)
    {
        _apptStatus = status;
    }

    /**
     * Gets the appointment status
     * @return The status of the appointment
     */
    public String getApptStatus()
    {
        return _apptStatus;
    }

    /**
     * Sets the primary provider for this appointment
     * @param p The provider
     */
    public void setProvider(Provider p)
    {
        _provider = p;
    }

    /**
     * Gets the primary provider for this appointment
     * @return The provider
     */
    public Provider getProvider()
    {
        // The providers list wins over the single provider field whenever it has any entry. Once
        // the list is filled, setProvider changes nothing that this getter returns.
        if (_providers != null && _providers.size() > 0)
        {
            return _providers.get(0);
        }
        return _provider;
    }

    /**
     * Gets the list of providers
     *
     * @return The list of providers
     */
    public ArrayList<Provider> getProviders()
    {
        return _providers;
    }

    /**
     * Gets the list of historical questionnaires
     * @return The list of historical questionnaires
     */
    public List<HistoryQuestionnaire> getHistoryQuests()
    {
        return _historyQuests;
    }

    /**
     * Gets the list of questionnaires
     * @return The list of questionnaires
     */
    public List<Questionnaire> getQuestionnaires()
    {
        return _questionnaires;
    }

    /**
     * Gets the list of additional actions for this appointment
     *
     * @return The list of additional actions for this appointment
     */
    public List<String> getAdditionalActions()
    {
        return _additionalActions;
    }

    /**
     * Sets whether a cancel request is allowed
     * @param can Set to true, if allowed to cancel this appointment
     */
    public void setCancelRequestAllowed(boolean can)
    {
        _cancelRequestAllowed = can;
    }

    /**
     * Gets whether a cancel request is allowed
     * @return Returns true, if this appointment can be cancelled
     */
    public boolean isCancelRequestAllowed()
    {
        return _cancelRequestAllowed;
    }

    /**
     * Sets whether user can directly cancel this appointment
     * @param can Set to true if user can cancel this appointment
     */
    public void setCancelDirectAllowed(boolean can)
    {
        _cancelDirectAllowed = can;
    }

    /**
     * Gets whether user can directly cancel this appointment
     * @return Returns true, if this appointment can be directly cancelled
     */
    public boolean isCancelDirectAllowed()
    {
        return _cancelDirectAllowed;
    }

    /**
     * Sets if there is any pending cancellation request for this appointment
     * @param boo Set to true if there is a pending cancellation
     */
    public void setIsCancelRequestSent(boolean boo)
    {
        _cancelRequestSent = boo;
    }

    /**
     * Gets if there is any pending cancellation request for this appointment
     * @return Returns true if there is a pending cancellation request
     */
    public boolean isCancelRequestSent()
    {
        return _cancelRequestSent;
    }

    /**
     * Symbolize that the admitted visit is a surgery
     * @param bol Set to true if this is a surgery
     */
    public void setIsSurgery(boolean bol)
    {
        _surgery = bol;
    }

    /**
     * Returns true if this is a surgery
     * @return true if this appointment is a surgery
     */
    public boolean isSurgery()
    {
        return _surgery;
    }

    /**
     * Check if this visit is a er visit.
     * @return true if it is an er visit
     */
    public boolean isEdVisit()
    {
        return _edVisit;
    }

    /**
     * Set whether a er visit exists
     * @param bol Indicate whether the visit is a er visit
     */
    public void setIsEdVisit(boolean bol)
    {
        _edVisit = bol;
    }

    /**
     * Check if clinical information is available for this visit.
     * @return true if clinical is available
     */
    public boolean isClinicalInformationAvailable()
    {
        return _clinicalInformationAvailable;
    }

    /**
     * Set whether clinical information is available
     * @param bol Indicate whether the visit clinical information
     */
    public void setIsClinicalInformationAvailable(boolean bol)
    {
        _clinicalInformationAvailable = bol;
    }

    /**
     * Sets the appointment confirm status
     * @param status The status of the appointment
     */
    public void setConfirmStatus(AppointmentConfirmStatus status)
    {
        _confirmStatus = status;
    }

    /**
     * Gets the appointment confirm status
     * @return The status of the appointment
     */
    public AppointmentConfirmStatus getConfirmStatus()
    {
        return _confirmStatus;
    }

    /**
     * Sets the instruction that is provided for the patient
     * @param ptInst Instruction provided abt this appointment
     */
    public void setPatientInstruction(String ptInst)
    {
        _patientInstruction = ptInst;
    }

    /**
     * Gets patient instruction
     * @return Instruction provided for the patient
     */
    public String getPatientInstruction()
    {
        return _patientInstruction;
    }

    /**
     * Set the HTML instruction for the patient
     * @param html The HTML instruction provided for the patient
     */
    private void setHtmlPatientInstruction(String html)
    {
        _htmlPatientInstruction = html;
    }

    /**
     * Gets the HTML instruction for the patient
     * @return HTML instruction
     */
    public String getHtmlPatientInstruction()
    {
        return _htmlPatientInstruction;
    }

    /**
     * If this appointment is for surgery, the time of day preference(i.e. morning, afternoon etc).
     * @param pref The surgical preference regarding time of day
     */
    public void setSurgeryTimeOfDay(String pref)
    {
        _surgeryTimeOfDay = pref;
    }

    /**
     * Gets the time of day preference with respect to surgical appointment
     * @return time preference
     */
    public String getSurgeryTimeOfDay()
    {
        return _surgeryTimeOfDay;
    }

    /**
     * Returns true if appointment provider has PVG feature available
     * @return true if PVG is available for this appointment
     */
    public boolean isPVGAvailable()
    {
        return _pvgAvailable;
    }

    public boolean isInHomeVisit()
    {
        // A telemedicine visit always counts as in-home, whatever the isinhomevisit flag says.
        return isTelemedicine() || _isInHomeVisit;
    }

    /**
     * Set the organization info
     *
     * @param info The organization info you want to set
     */
    public void setOrganizationInfo(OrganizationInfo info)
    {
        this._orgInfo = info;
    }

    /**
     * Update the current organization info with the given organization info. Any missing info is filled in, but
     * existing info is never overwritten.
     *
     * @param info The organization info you want to set
     */
    public void updateOrganizationInfo(OrganizationInfo info)
    {
        // This is a fill-only merge. Each field is copied from info only when it is empty here, so
        // values already parsed for this appointment are kept.
        if (StringUtil.isNullOrEmpty(_orgInfo.getOrganizationID()))
        {
            _orgInfo.setOrganizationID(info.getOrganizationID());
        }

        if (StringUtil.isNullOrEmpty(_orgInfo.getOrganizationName()))
        {
            _orgInfo.setOrganizationName(info.getOrganizationName());
        }

        if (StringUtil.isNullOrEmpty(_orgInfo.getImageUrl()))
        {
            _orgInfo.setImageUrl(info.getImageUrl());
        }

        // A null flag means it was never set, and only then is info's flag copied in, passed as a
        // string.
        if (_orgInfo.isExternal() == null)
        {
            _orgInfo.setIsExternal(Boolean.toString(info.isExternal()));
        }
    }

    /**
     * Get the organization info
     *
     * @return The organization info
     */
    public OrganizationInfo getOrganizationInfo()
    {
        return _orgInfo;
    }

    /**
     * Set whether this is a MOAVS appointment
     *
     * @param moavs Whether it's MOAVS
     */
    public void setMOAVS(boolean moavs)
    {
       _moAVS = moavs;
    }

    /**
     * Get whether this is a MOAVS appointment
     *
     * @return Whether the appointment has MOAVS
     */
    public boolean hasMOAVS()
    {
        return _moAVS;
    }

    // <editor-fold desc="Parsing">
    /**
     * Parses the current tag into an Appointment object.
     *
     * @param parser The XmlPullParser parsing this XML.
     * @param endingTag The tag to signify the end of the current elements.
     */
    @Override
    public void parse(XmlPullParser parser, String endingTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endingTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // The namespace is stripped and the name lower-cased, so matching ignores case and
                // every case label must be written in lower case.
                String tagName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));

                switch (tagName)
                {
                    case "csn":
                        this.setCsn(parser.nextText());
                        break;
                    case "canceldirectallowed":
                        this.setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestallowed":
                        this.setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "cancelrequestsent":
                        this.setIsCancelRequestSent(Boolean.valueOf(parser.nextText()));
                        break;
                    case "confirmstatus":
                        this.setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
                        break;
                    case "copay":
                        // A nil copay element leaves any copay set earlier in place instead of
                        // clearing it.
                        if (!XmlUtil.isNilObject(parser))
                        {
                            Copay c = new Copay();
                            c.parse(parser, "copay");
                            _copay = c;
                        }
                        break;
                    case "dat":
                        this.setDat(parser.nextText());
                        break;
                    // "date" uses DateUtil's default format and "datetime" uses ISO 8601. Both
                    // write the same field, so whichever element comes later in the document wins.
                    case "date":
                        this.setDate(DateUtil.stringToDate(parser.nextText()));
                        break;
                    case "datetime":
                        this.setDate(DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    case "haspdfsnapshot":
                        this.hasPdfSnapshot(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isclinicalinformationavailable":
                        this.setIsClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isedvisit":
                        this.setIsEdVisit(Boolean.valueOf(parser.nextText()));
                        break;
                    case "issurgery":
                        this.setIsSurgery(Boolean.valueOf(parser.nextText()));
                        break;
                    case "istimenull":
                        this.setIsTimeNull(Boolean.valueOf(parser.nextText()));
                        break;
                    case "patientinstruction":
                        this.setPatientInstruction(StringUtil.fixNewLines(parser.nextText()));
                        break;
                    case "htmlpatientinstructions":
                        this.setHtmlPatientInstruction(parser.nextText());
                        break;
                    case "provider":
                        Provider p = new Provider(true);
                        p.parse(parser, "provider");
                        this.setProvider(p);
                        // A lone provider element replaces the whole list, so getProvider, which
                        // prefers the list, returns this provider.
                        _providers.clear();
                        _providers.add(p);
                        break;
                    case "providers":
                        _providers.clear();
                        _providers.addAll(XmlUtil.parseList(parser, "provider", "providers", Provider.class).getObjectList());
                        // An empty providers element still yields one blank provider. This way
                        // getProvider and the department lookups that go through it get a non-null
                        // object instead of an older provider.
                        if (_providers == null || _providers.size() == 0)
                        {
                            //add a blank provider when none were sent
                            Provider blankProv = new Provider(true);
                            this.setProvider(blankProv);
                            _providers.add(blankProv);
                        }
                        break;
                    case "surgerytimeofday":
                        this.setSurgeryTimeOfDay(parser.nextText());
                        break;
                    case "visittype":
                        setVisitType(parser);
                        break;
                    case "istelemedicine":
                        _telemedicine = Boolean.valueOf(parser.nextText());
                        break;
                    case "isondemand":
                        _onDemandVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "vendorid":
                        try
                        {
                            // The vendor ID stays -1 when this element is absent. Present but
                            // non-numeric text, including an empty element, gives 0.
                            _vendorID = Integer.valueOf(parser.nextText());
                        }
                        catch(NumberFormatException e)
                        {
                            _vendorID = 0;
                        }
                        break;
                    case "fdiid":
                        try
                        {
                            _fdiID = Integer.valueOf(parser.nextText());
                        }
                        catch(NumberFormatException e)
                        {
                            _fdiID = 0;
                        }
                        break;
                    case "earlystartduration":
                        try
                        {
                            _earlyStartDuration = Integer.valueOf(parser.nextText());
                        }
                        catch(NumberFormatException e)
                        {
                            _earlyStartDuration = 0;
                        }
                        break;
                    case "depttimezone":
                        this.setDeptTimeZone(parser.nextText());
                        break;
                    case "canjoinvideovisit":
                        _canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "istimetbd":
                        _timeTbd = Boolean.valueOf(parser.nextText());
                        break;
                    case "canaddtowaitlist":
                        _addableToWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "barcodekey":
                        _barcodeKey = parser.nextText();
                        break;
                    case "echeckinstatus":
                        try
                        {
                            // Non-numeric text falls back to Unknown. A number with no matching
                            // constant also becomes Unknown through valueOf.
                            _eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(parser.nextText()));
                        }
                        catch (NumberFormatException e)
                        {
                            _eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    case "arrivaldatetime":
                        _arrivalDateTime = DateUtil.stringToDate(parser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "barcode":
                        _barcodeBytes = GenericUtil.decodeBase64String(parser.nextText());
                        break;
                    case "candisplayduration":
                        _durationDisplayable = Boolean.valueOf(parser.nextText());
                        break;
                    case "duration":
                    // Both element names feed the same minute count, and unparsable text gives 0.
                    case "durationminutes":
                        try
                        {
                            _durationMinutes = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            _durationMinutes = 0;
                        }
                        break;
                    case "historyquestionnaires":
                        // The list is cleared before adding, so a repeated element replaces the
                        // earlier list instead of appending to it.
                        _historyQuests.clear();
                        _historyQuests.addAll(XmlUtil.parseList(parser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getObjectList());
                        break;
                    case "questionnaires":
                        _questionnaires.clear();
                        _questionnaires.addAll(XmlUtil.parseList(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getObjectList());
                        break;
                    case "earlyarrivalreason":
                        // HTML is stripped from this text. The htmlpatientinstructions text is
                        // kept as sent, and patientinstruction only has its newlines normalized.
                        _earlyArrivalReason = StringUtil.removeHTML(parser.nextText());
                        break;
                    case "isonwaitlist":
                        _onWaitList = Boolean.valueOf(parser.nextText());
                        break;
                    case "areadditionalstepsrequired":
                        _additionalStepsRequired = Boolean.valueOf(parser.nextText());
                        break;
                    case "canreschedule":
                        _canReschedule = Boolean.valueOf(parser.nextText());
                        break;
                    case "cannotjoinreason":
                        _cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.getEnum(parser.nextText());
                        break;
                    case "arrivalstatus":
                        try
                        {
                            // Non-numeric or unmatched values both give DEFAULT.
                            _arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(parser.nextText()));
                        }
                        catch (NumberFormatException e)
                        {
                            _arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    case "haspvg":
                        _pvgAvailable = Boolean.valueOf(parser.nextText());
                        break;
                    case "isinhomevisit":
                        _isInHomeVisit = Boolean.valueOf(parser.nextText());
                        break;
                    case "additionalactions":
                        // The list is cleared first, so only the last additionalactions element's
                        // entries remain.
                        _additionalActions.clear();
                        XmlUtil.parseStringArray(parser, eventType, _additionalActions, "AdditionalActions");
                        break;
                    case "orginfo":
                        // This parses into the existing object, so fields absent from the element
                        // keep their earlier values. The set call then stores the same instance
                        // again.
                        _orgInfo.parse(parser, "orgInfo");
                        setOrganizationInfo(_orgInfo);
                        break;
                    case "visitcategory":
                        try
                        {
                            setVisitCategory(VisitCategory.valueOf(Integer.parseInt(parser.nextText())));
                        }
                        catch (NumberFormatException e)
                        {
                            setVisitCategory(VisitCategory.Unknown);
                        }
                        break;
                    case "location":
                        // This parses into the existing location, so values absent from the
                        // element keep their earlier contents.
                        _location.parse(parser, "location");
                        break;
                    case "cases":
                        // The list is replaced wholesale. When it is non-empty, getSurgeryCount
                        // uses its size instead of the surgerycount element.
                        _cases = XmlUtil.parseList(parser, "SurgicalCase", "Cases", SurgicalCase.class).getObjectList();
                        break;
                    case "surgerycount":
                        try
                        {
                            _surgeryCount = Integer.valueOf(parser.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            _surgeryCount = 0;
                        }
                        break;
                    case "isnotviewed":
                        setNotViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "iscanceled":
                        setCanceled(Boolean.valueOf(parser.nextText()));
                        break;
                    case "isnoshow":
                        setNoShow(Boolean.valueOf(parser.nextText()));
                        break;
                    case "leftwithoutseen":
                        setLeftWithoutSeen(Boolean.valueOf(parser.nextText()));
                        break;
                    case "hasmoavs":
                        setMOAVS(Boolean.valueOf(parser.nextText()));
                        break;
                }
            }

            // nextText leaves the parser on the END_TAG of the element it read, so this advance
            // moves past it before the loop test runs again.
            eventType = parser.next();
        }
    }
    // </editor-fold>

    /**
     * Returns the associated copay information
     *
     * @return the copay information
     */
    public Copay getCopay()
    {
        // The copay stays null when no non-nil copay element was parsed.
        return _copay;
    }

    /**
     * Returns the hash code for the current appointment
     * @return The hash code
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Equal appointments may share only a csn or only a dat, so neither field goes into the
        // hash.
        return result;
    }

    /**
     * Compare two appointments (equal if org ids don't conflict and the csn, or else the dat, is equivalent)
     * @param obj The other appointment to compare this one against
     * @return Does this appointment equal the passed-in appointment?
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean equal = false;
        if(this == obj)
        {
            equal = true;
        }

        else if(obj == null)
        {
            equal = false;
        }

        else if(obj instanceof Appointment)
        {
            String thatCsn = ((Appointment)obj).getCsn();
            String thatDat = ((Appointment)obj).getDat();
            String thatOrgId = ((Appointment)obj).getOrganizationInfo() != null ? ((Appointment)obj).getOrganizationInfo().getOrganizationID() : null;

            // Organization IDs can veto equality only when both sides have one. A missing ID on
            // either side skips this check.
            if(_orgInfo != null && _orgInfo.getOrganizationID() != null && thatOrgId != null)
            {
                if(!_orgInfo.getOrganizationID().equals(thatOrgId))
                {
                    return false;
                }
            }

            // The csn decides whenever both sides have one, even if their dats differ. Otherwise
            // the dats decide. For example, csn "A" on both sides with dats "x" and "y" is equal,
            // and csn null on one side with dats "x" and "x" is also equal.
            if(thatCsn != null && _csn != null)
            {
                equal = thatCsn.equals(_csn);
            }
            else if(thatDat != null && _dat != null)
            {
                equal = thatDat.equals(_dat);
            }
            else if(thatDat == null && _dat == null)
            {
                // This is reached when the csn did not decide and both dats are null, so such
                // appointments compare equal.
                equal = true;
            }
            else
            {
                equal = false;
            }
        }

        return equal;
    }

    /** Check if an appointment is marked as Telemedicine visit. */
    public boolean isTelemedicine()
    {
        return _telemedicine;
    }

    /**
     * Gets the virtual visit vendor ID.
     * @return vendor ID of virtual visit
     */
    public int getVendorID()
    {
        return _vendorID;
    }

    /**
     * Gets the FDI ID.
     * @return The FDI
     */
    public int getFdiID()
    {
        return _fdiID;
    }

    /**
     * Gets the amount of time before the patient is eligible to enter the telemedicine visit.
     * @return The early start duration, in minutes, for entering the telemedicine visit
     */
    public int getEarlyStartDuration()
    {
        return _earlyStartDuration;
    }

    /**
     * Sets the string Epic version of dept time zone identifier, e.g. "America/Chicago".
     * @param zone The string Epic version of dept time zone identifier, e.g. "America/Chicago".
     */
    public void setDeptTimeZone(String zone)
    {
        _deptTimeZone = zone;
    }

    /**
     * Gets the string Epic version of dept time zone identifier, e.g. "America/Chicago".
     * @return the string Epic version of dept time zone identifier, e.g. "America/Chicago"
     */
    public String getDeptTimeZone()
    {
        return _deptTimeZone;
    }

    /**
     * Returns the time zone that the appointment starts in
     * @return The time zone
     */
    public TimeZone getTimeZone()
    {
        // The zone is resolved once and cached, so later changes to the location, the department
        // zone string or the provider do not alter the result. The priority is location zone, then
        // department zone string, then the provider's department zone, then the device default.
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize.
        if (_timezone == null)
        {
            if (!StringUtil.isNullOrEmpty(_location.getTimeZone()))
            {
                _timezone = TimeZone.getTimeZone(_location.getTimeZone());
            }
            else if (!StringUtil.isNullOrEmpty(_deptTimeZone))
            {
                _timezone = TimeZone.getTimeZone(_deptTimeZone);
            }
            else if (getProvider() != null && getProvider().getDepartment() != null)
            {
                _timezone = getProvider().getDepartment().getTimeZone();
            }
            else
            {
                _timezone = TimeZone.getDefault();
            }
        }

        return _timezone;
    }

    /**
     * Whether or not the patient can enter a video visit at this time.
     *
     * @return Video visit can be entered
     */
    public boolean canJoinVideoVisit()
    {
        // Appointments from an external organization also need the cross-organization feature. The
        // server's join flag alone is not enough for them.
        if (isExternal())
        {
            // External appointments need both the server flag and the cross-organization feature
            // to be true.
            return _canJoinVideoVisit && TelemedicineUtil.isXorgFeatureAvailable();
        }
        return _canJoinVideoVisit;
    }

    /** Check if an appointment is marked as on-demand telemedicine visit. */
    public boolean isOnDemandVideoVisit()
    {
        return _onDemandVideoVisit;
    }

    /** Gets the telemedicine cannot join reason. */
    public InitVideoResponse.TelemedicineCannotJoinReason getCannotJoinReason()
    {
        return _cannotJoinReason;
    }

    /** Gets whether the start time of an appointment is tbd. */
    public boolean isTimeTbd()
    {
        return _timeTbd;
    }

    /** Gets whether the appointment is eligible to be added to a waiting list. */
    public boolean isAddableToWaitList()
    {
        return _addableToWaitList;
    }

    /**
     * Checks to see if the user e-checked in with a barcode.
     * @return If the user e-checked in with a barcode
     */
    public boolean isECheckedInWithBarcode()
    {
        // A checked-in-with-barcode result means only that a non-empty key arrived. The barcode
        // image bytes are not looked at.
        return !StringUtil.isNullOrEmpty(_barcodeKey);
    }

    /**
     * Gets the barcode key used for checking in.
     * @return The barcode key or null if not available
     */
    public String getBarcodeKey()
    {
        // This is null until a barcodekey element is parsed.
        return _barcodeKey;
    }

    /**
     * Whether or not a pdf snapshot of this appointment is available.
     * @return Whether or not a pdf snapshot of this appointment is available
     */
    public boolean hasPdfSnapshot()
    {
        return _hasPdfSnapshot;
    }

    /**
     * Set the isOnWaitList field
     * @param isOnWaitList Set to true if patient is onWaitList
     */
    public void setIsOnWaitList(boolean isOnWaitList)
    {
        this._onWaitList = isOnWaitList;
    }

    /**
     * is patient on the waitList for this appointment
     * @return true if patient is on wait list
     */
    public boolean isOnWaitList()
    {
        return _onWaitList;
    }

    /**
     * Set whether there's a PDF snapshot for the appointment
     * @param hasPdfSnapshot Set to true if patient has a snapshot
     */
    public void hasPdfSnapshot(boolean hasPdfSnapshot)
    {
        _hasPdfSnapshot = hasPdfSnapshot;
    }

    /**
     * Set the waitListEntry for the appointment
     *
     * @param waitListEntry The new waitListEntry
     */
    public void setWaitListEntry(WaitListEntry waitListEntry)
    {
        _waitListEntry = waitListEntry;
    }

    /**
     * Gets the wait list entry linked to this appointment if it exists.
     *
     * @return The wait list entry - might be null.
     */
    public WaitListEntry getWaitListEntry()
    {
        return _waitListEntry;
    }

    /**
     * Gets the echeck-in status for the current appointment
     * @return The checkin status
     */
    public ECheckInStatus getECheckInStatus()
    {
        return _eCheckInStatus;
    }

    /**
     * Gets the arrival date/time for the current appointment; null if not set or can't be parsed
     * @return The arrival date/time
     */
    public Date getArrivalDateTime()
    {
        // The value stays null when no arrivaldatetime element was parsed.
        return _arrivalDateTime;
    }

    // <editor-fold desc="Visit Category">
    /**
     * Returns the visit category for the current appointment.
     *
     * @return The visit category for the current appointment
     */
    public VisitCategory getVisitCategory()
    {
        return _visitCategory;
    }

    /**
     * Sets the visit category for the current appointment
     *
     * @param visitCategory The visit category for the current appointment
     */
    public void setVisitCategory(VisitCategory visitCategory)
    {
        _visitCategory = visitCategory;
    }
    // </editor-fold>

    /**
     * Gets whether or not the duration of the appointment should be displayed.
     *
     * @return Whether the duration of the appointment should be displayed
     */
    public Boolean isDurationDisplayable()
    {
        // The value is boxed from a primitive field, so it is never null.
        return _durationDisplayable;
    }

    /**
     * Gets the duration of the appointment in minutes
     *
     * @return The duration of the appointment in minutes
     */
    public Integer getDurationMinutes()
    {
        // The value is boxed from a primitive field, so it is never null and is 0 when no duration
        // was parsed.
        return _durationMinutes;
    }

    /**
     * Gets the reason patient arrived earlier than expected
     * @return The reason for early arrival
     */
    public String getEarlyArrivalReason()
    {
        return _earlyArrivalReason;
    }

    /**
     * Get the echeck-in barcode as a Bitmap
     * @return Barcode in a Bitmap, or null if it can't be decoded
     */
    public Bitmap getBarcodeBitmap()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 with no dithering and no density scaling decodes the barcode at its stored pixel
        // size, without resizing or blending its bar edges. decodeByteArray returns null for bytes
        // it cannot decode, including the empty array left by unparcelling.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        if (_barcodeBytes == null)
        {
            return null;
        }
        return BitmapFactory.decodeByteArray(_barcodeBytes, 0, _barcodeBytes.length, options);
    }

    /**
     * Gets whether there is additional steps required to request this appointment or not
     * @return whether there is additional steps required to request this appointment
     */
    public boolean areAdditionalStepsRequired()
    {
        return _additionalStepsRequired;
    }

    /**
     * Gets whether this appointment could be rescheduled or not
     * @return Whether this appointment could be rescheduled or not
     */
    public boolean canReschedule()
    {
        return _canReschedule;
    }

    /**
     * Gets whether the Appointment has been fully loaded in memory.
     * @return Whether the Appointment has been fully loaded in memory
     */
    public boolean isFullyLoaded()
    {
        return _fullyLoaded;
    }

    /**
     * Sets whether the Appointment has been fully loaded in memory.
     * @param loaded If this appointment has been fully loaded in memory
     */
    public void setFullyLoaded(boolean loaded)
    {
        _fullyLoaded = loaded;
    }

    /**
     * Returns true if geolocation has been disabled
     * @return true if geolocation has been disabled
     */
    public boolean isGeolocationDisabled()
    {
        // Without a provider department, this falls back to false.
        return getProvider() != null && getProvider().getDepartment() != null
                ? getProvider().getDepartment().isGeolocationDisabled()
                : false;
    }

    /**
     * Gets the arrival coordinates of this appointment
     * @return The arrival coordinates of this appointment
     */
    public LatLng getArrivalCoordinates()
    {
        // Without a provider department, this falls back to coordinates (0, 0).
        return getProvider() != null && getProvider().getDepartment() != null
                ? getProvider().getDepartment().getArrivalCoordinates()
                : new LatLng(0, 0);
    }

    /**
     * Gets the acceptable radius to count as arrival
     * @return The acceptable radius to count as arrival
     */
    public int getRadius()
    {
        // Without a provider department, this falls back to 100.
        return getProvider() != null && getProvider().getDepartment() != null
                ? getProvider().getDepartment().getRadius()
                : 100;
    }

    /**
     * Gets the arrival status of this appointment
     * @return The arrival status of this appointment
     */
    public ArrivalStatus getArrivalStatus()
    {
        return _arrivalStatus;
    }

    /**
     * Does this appointment belong to an external organization
     *
     * @return Whether this appointment belongs to an external organization
     */
    public boolean isExternal()
    {
        // This is false when there is no organization info at all.
        return _orgInfo != null && _orgInfo.isExternal();
    }

    /**
     * Gets the appointment's location details
     * @return The appointment's location details
     */
    public AppointmentLocation getLocation()
    {
        return _location;
    }

    /**
     * Gets the number of surgeries for this appointment
     * @return The number of surgeries for this appointment
     */
    public int getSurgeryCount()
    {
        // Prefer the cases list over the surgery count field
        if(_cases != null && _cases.size() > 0)
        {
            return _cases.size();
        }

        // This is used when the cases list is null or empty, and stays 0 if no surgerycount
        // element was parsed.
        return _surgeryCount;
    }

    /**
     * Gets the list of surgical cases for this appointment
     * @return The list of surgical cases for this appointment
     */
    public List<SurgicalCase> getCases()
    {
        return _cases;
    }


    /**
     * Gets a value representing whether this appointment has been viewed in the app
     * @return A value representing whether this appointment has been viewed in the app
     */
    public boolean isNotViewed()
    {
        return _notViewed;
    }

    /**
     * Sets a value representing whether this appointment has been viewed in the app
     * @param notViewed A value representing whether this appointment has been viewed in the app
     */
    public void setNotViewed(boolean notViewed)
    {
        _notViewed = notViewed;
    }

    /**
     * Gets a value representing whether this appointment has been canceled
     * @return A value representing whether this appointment has been canceled
     */
    public boolean isCanceled()
    {
        return _canceled;
    }


    /**
     * Sets a value representing whether this appointment has been canceled
     * @param canceled A value representing whether this appointment has been canceled
     */
    public void setCanceled(boolean canceled)
    {
        _canceled = canceled;
    }

    /**
     * Gets a value representing whether this appointment was a no-show
     * @return A value representing whether this appointment was a no-show
     */
    public boolean isNoShow()
    {
        return _noShow;
    }

    /**
     * Sets a value representing whether this appointment was a no-show
     * @param noShow A value representing whether this appointment was a no-show
     */
    public void setNoShow(boolean noShow)
    {
        _noShow = noShow;
    }

    /**
     * Gets a value representing whether this appointment was a "left without being seen"
     * @return A value representing whether this appointment was a "left without being seen"
     */
    public boolean isLeftWithoutSeen()
    {
        return _leftWithoutSeen;
    }

    /**
     * Sets a value representing whether this appointment was a "left without being seen"
     * @param leftWithoutSeen A value representing whether this appointment was a "left without being seen"
     */
    public void setLeftWithoutSeen(boolean leftWithoutSeen)
    {
        _leftWithoutSeen = leftWithoutSeen;
    }

    /**
     * Represents an appointment's visit category
     */
    public enum VisitCategory
    {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8);

        private int _value;

        VisitCategory(int value)
        {
            _value = value;
        }

        /**
         * Returns a VisitCategory enum for the specified integer value
         *
         * @param value The specified integer value
         *
         * @return A VisitCategory enum for the specified integer value
         */
        public static VisitCategory valueOf(int value)
        {
            for (VisitCategory status : VisitCategory.values())
            {
                if (status.getValue() == value) { return status; }
            }

            // Unmatched values map to Unknown instead of throwing. The parser and the parcel
            // reader rely on that.
            return Unknown;
        }

        /**
         * Returns the integer value of the VisitCategory enum
         *
         * @return The integer value of the VisitCategory enum
         */
        public int getValue()
        {
            return _value;
        }
    }

    /**
     * Represents an appointment's arrival status
     */
    public enum ArrivalStatus
    {
        DEFAULT(0),     // Never signed in or checked in, or arrival status is unknown
        SIGNEDIN(1),    // Patient has signed in, but hasn't checked in yet
        CHECKEDIN(2);   // Patient has checked in

        private int _value;

        ArrivalStatus(int value)
        {
            _value = value;
        }

        /**
         * Returns an ArrivalStatus enum for the specified integer value
         *
         * @param value The specified integer value
         *
         * @return An ArrivalStatus enum for the specified integer value
         */
        public static ArrivalStatus valueOf(int value)
        {
            for (ArrivalStatus status : ArrivalStatus.values())
            {
                if (status.getValue() == value) { return status; }
            }

            // Unmatched values map to DEFAULT instead of throwing.
            return DEFAULT;
        }

        /**
         * Returns the integer value of the ArrivalStatus enum
         *
         * @return The integer value of the ArrivalStatus enum
         */
        public int getValue()
        {
            return _value;
        }
    }

    public enum ECheckInStatus
    {
        /**
         * Unknown uses -1 so that it can never collide with the positive codes below.
         */
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int value;

        ECheckInStatus(int value)
        {
            this.value = value;
        }

        public static ECheckInStatus valueOf(int value)
        {
            for (ECheckInStatus status : ECheckInStatus.values())
            {
                if (status.getValue() == value)
                {
                    return status;
                }
            }
            // Unmatched values, including ones the server may add later, map to Unknown instead of
            // throwing.
            return Unknown;
        }

        public int getValue()
        {
            return value;
        }
    }
}
