package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.IProviderImageSource;
import epic.mychart.android.library.images.ImageCache;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// This class represents one row of the test result list: the summary of a test result, with the
// preview of the first provider comment.
//
public class TestResultHeader implements IParcelable, IProviderImageSource
{
	//
	// Test header parcelable creator
	//
	public static final Parcelable.Creator<TestResultHeader> CREATOR = new Parcelable.Creator<TestResultHeader>()
	{
		public TestResultHeader createFromParcel(Parcel in)
		{
			return new TestResultHeader(in);
		}

		public TestResultHeader[] newArray(int size)
		{
			return new TestResultHeader[size];
		}
	};

	private String _name;
	private String _objectId;
	private String _dat;
	private boolean _isAbnormal;
	private boolean _isResultTimeNull;
	private String _orderedBy;
	private boolean _read;
	private Date _resultDate;
	private String _status;
	private boolean _hideDetails;

	//
	// Never null, so callers may ask whether the result is external without a check.
	//
	private OrganizationInfo _organization = new OrganizationInfo();

	//
	// Preview of the first comment: its text, the commenting provider's name and photo URL
	//
	protected String _previewBody;
	protected String _previewName;
	protected String _previewUrl;

	//region Construction

	public TestResultHeader()
	{
		// Empty constructor.
	}

	//
	// Reads the fields in the order writeToParcel writes them.
	//
	protected TestResultHeader(Parcel in)
	{
		boolean[] booleans = new boolean[4];

		_name = in.readString();
		_objectId = in.readString();
		_dat = in.readString();
		_orderedBy = in.readString();
		in.readBooleanArray(booleans);
		_isAbnormal = booleans[0];
		_isResultTimeNull = booleans[1];
		_read = booleans[2];
		_hideDetails = booleans[3];
		long resultDate = in.readLong();
		_resultDate = resultDate == 0 ? null : new Date(resultDate);
		_status = in.readString();
		_previewBody = in.readString();
		_previewName = in.readString();
		_previewUrl = in.readString();
		OrganizationInfo organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
		if (organization != null)
		{
			_organization = organization;
		}
	}

	//endregion

	//region Parsing

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_name);
		dest.writeString(_objectId);
		dest.writeString(_dat);
		dest.writeString(_orderedBy);
		dest.writeBooleanArray(new boolean[]{_isAbnormal, _isResultTimeNull, _read, _hideDetails});
		dest.writeLong(_resultDate == null ? 0 : _resultDate.getTime());
		dest.writeString(_status);
		dest.writeString(_previewBody);
		dest.writeString(_previewName);
		dest.writeString(_previewUrl);
		dest.writeParcelable(_organization, flags);
	}

	//
	// Parses a test result list item (a Test element)
	//
	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				String key = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

				switch(key)
				{
					case "name":
						setName(xpp.nextText());
						break;

					case "objectid":
						setObjectId(xpp.nextText());
						break;

					case "dat":
						setDat(xpp.nextText());
						break;

					case "isabnormal":
						setIsAbnormal(Boolean.parseBoolean(xpp.nextText()));
						break;

					case "isresulttimenull":
						setIsResultTimeNull(Boolean.parseBoolean(xpp.nextText()));
						break;

					case "orderedby":
						setOrderedBy(xpp.nextText());
						break;

					case "read":
						setRead(Boolean.parseBoolean(xpp.nextText()));
						break;

					case "resultdate":
						setResultDate(DateUtil.stringToDate(xpp.nextText()));
						break;

					case "status":
						setStatus(xpp.nextText());
						break;

					case "hidedetails":
						_hideDetails = Boolean.parseBoolean(xpp.nextText());
						break;

					case "previewbody":
						setPreviewBody(xpp.nextText());
						break;

					case "previewname":
						setPreviewName(xpp.nextText());
						break;

					case "previewproviderphotourl":
						setImageUrl(xpp.nextText());
						break;

					case "orginfo":
						OrganizationInfo organization = new OrganizationInfo();
						organization.parse(xpp, "OrgInfo");
						setOrganization(organization);
						break;
				}
			}

			eventType = xpp.next();
		}
	}

	//endregion

	//region Setters/Getters

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getObjectId()
	{
		return _objectId;
	}

	public void setObjectId(String objectId)
	{
		_objectId = objectId;
	}

	public void setDat(String dat)
	{
		_dat = dat;
	}

	public boolean getIsAbnormal()
	{
		return _isAbnormal;
	}

	public void setIsAbnormal(boolean isAbnormal)
	{
		_isAbnormal = isAbnormal;
	}

	//
	// True if the result has a date but no time of day
	//
	public boolean getIsResultTimeNull()
	{
		return _isResultTimeNull;
	}

	public void setIsResultTimeNull(boolean isResultTimeNull)
	{
		_isResultTimeNull = isResultTimeNull;
	}

	public String getOrderedBy()
	{
		return _orderedBy;
	}

	public void setOrderedBy(String orderedBy)
	{
		_orderedBy = orderedBy;
	}

	public boolean getRead()
	{
		return _read;
	}

	public void setRead(boolean read)
	{
		_read = read;
	}

	public Date getResultDate()
	{
		return _resultDate;
	}

	public void setResultDate(Date resultDate)
	{
		_resultDate = resultDate;
	}

	//
	// The result status as the server words it (for example "Final"), or null
	//
	public String getStatus()
	{
		return _status;
	}

	public void setStatus(String status)
	{
		_status = status;
	}

	public String getPreviewBody()
	{
		return _previewBody;
	}

	public void setPreviewBody(String previewBody)
	{
		_previewBody = previewBody;
	}

	public String getPreviewName()
	{
		return _previewName;
	}

	public void setPreviewName(String previewName)
	{
		_previewName = previewName;
	}

	//
	// Sets the photo URL of the provider whose comment is previewed
	//
	public void setImageUrl(String url)
	{
		_previewUrl = url;
	}

	//
	// True if the organization does not allow the details of this result to be shown
	//
	public boolean shouldHideDetails()
	{
		return _hideDetails;
	}

	@Override
	public OrganizationInfo getOrganization()
	{
		return _organization;
	}

	//
	// A null organization is replaced by an internal one, so getOrganization never returns null.
	//
	public void setOrganization(OrganizationInfo organization)
	{
		_organization = organization != null ? organization : new OrganizationInfo();
	}

	//endregion

	//region IProviderImageSource

	@Override
	public String getImageUrl()
	{
		return _previewUrl;
	}

	@Override
	public boolean hasProviderImageOnBlob()
	{
		// The preview carries only a photo URL.
		return false;
	}

	@Override
	public String getProviderId()
	{
		return null;
	}

	@Override
	public String getImageCacheKey()
	{
		if (StringUtils.isNullOrWhiteSpace(_previewUrl))
		{
			return null;
		}
		return ImageCache.getImageCacheKey(_previewUrl);
	}

	//endregion

	//region Parcelable Overrides

	@Override
	public int describeContents()
	{
		return 0;
	}

	//endregion
}
