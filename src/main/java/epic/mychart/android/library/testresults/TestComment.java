/*
 * Holds one provider comment on a test result. parse fills it from child elements, the Parcel
 * constructor and writeToParcel carry the same fields in the same order, and the
 * IProviderImageSource methods let the provider's photo be cached and looked up. The organization
 * is never read from XML. It comes only from setOrganization or a parcel, so the provider-based
 * cache key uses whatever was set there, or null.
 */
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
// This class represents a provider's comment on a Test result, with the provider's name and photo.
//
public class TestComment implements IParcelable, IProviderImageSource
{
	public static final Parcelable.Creator<TestComment> CREATOR = new Parcelable.Creator<TestComment>()
	{
		public TestComment createFromParcel(Parcel in)
		{
			return new TestComment(in);
		}

		public TestComment[] newArray(int size)
		{
			return new TestComment[size];
		}
	};

	private String _text;
	private Date _viewedDate;
	private String _providerName;
	private String _providerId;
	private String _photoUrl;
	private boolean _hasProviderImageOnBlob;
	private OrganizationInfo _organization;

	//region Construction

	public TestComment()
	{
		// Empty constructor.
	}

	//
	// Reads the fields in the order writeToParcel writes them.
	//
	public TestComment(Parcel in)
	{
		_text = in.readString();
		long viewed = in.readLong();
		// 0 marks a missing date, because writeToParcel writes a null date as 0.
		_viewedDate = viewed == 0 ? null : new Date(viewed);
		_providerName = in.readString();
		_providerId = in.readString();
		_photoUrl = in.readString();
		// The flag travels as a one-element boolean array to match the writeBooleanArray call in
		// writeToParcel.
		boolean[] booleans = new boolean[1];
		in.readBooleanArray(booleans);
		_hasProviderImageOnBlob = booleans[0];
		// OrganizationInfo's class loader is passed so the parcel can build that type. It is
		// written last, so it must also be read last.
		_organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
	}

	//endregion

	//region Parsing

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_text);
		// A null date goes out as 0 so that one long is always written and the fields read after
		// it stay aligned.
		dest.writeLong(_viewedDate == null ? 0 : _viewedDate.getTime());
		dest.writeString(_providerName);
		dest.writeString(_providerId);
		dest.writeString(_photoUrl);
		dest.writeBooleanArray(new boolean[]{_hasProviderImageOnBlob});
		dest.writeParcelable(_organization, flags);
	}

	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				// Names are compared lower-cased, so "ViewedDate" and "vieweddate" select the same
				// case.
				String key = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

				switch(key)
				{
					case "text":
						// Only the comment text passes through fixNewLines; the other strings are
						// stored as sent.
						_text = StringUtil.fixNewLines(xpp.nextText());
						break;

					case "vieweddate":
						_viewedDate = DateUtil.stringToDate(xpp.nextText());
						break;

					case "providername":
						_providerName = xpp.nextText();
						break;

					case "serid":
						_providerId = xpp.nextText();
						break;

					case "photourl":
					// Either tag name sets the photo URL. If both appear, the later one wins.
					case "providerphotourl":
						_photoUrl = xpp.nextText();
						break;

					case "hasproviderphotoonblob":
						// Boolean.parseBoolean gives true only for "true" in any letter case. Any
						// other text, including empty text, gives false.
						_hasProviderImageOnBlob = Boolean.parseBoolean(xpp.nextText());
						break;
				}
			}

			eventType = xpp.next();
		}
	}

	//endregion

	//region Setters/Getters

	public String getText()
	{
		return _text;
	}

	//
	// Returns when the patient first viewed this comment, or null if never
	//
	public Date getViewedDate()
	{
		return _viewedDate;
	}

	//
	// Returns the name of the provider who wrote the comment
	//
	public String getProviderName()
	{
		return _providerName;
	}

	public void setOrganization(OrganizationInfo organization)
	{
		_organization = organization;
	}

	//endregion

	//region IProviderImageSource

	@Override
	public String getImageUrl()
	{
		return _photoUrl;
	}

	@Override
	public boolean hasProviderImageOnBlob()
	{
		return _hasProviderImageOnBlob;
	}

	@Override
	public String getProviderId()
	{
		// The ID is trimmed, so getImageCacheKey both tests and builds its key from the trimmed
		// value.
		return StringUtil.trimmedString(_providerId);
	}

	@Override
	public String getImageCacheKey()
	{
		// The provider ID plus organization is preferred over the photo URL.
		if (!StringUtils.isNullOrWhiteSpace(getProviderId()))
		{
			// For example, an ID of " 123 " yields a key from "123" and the organization. A blank
			// ID with a URL falls to the URL key, and with neither the method returns null.
			return ImageCache.getProviderImageCacheKey(getProviderId(), getOrganization());
		}
		else if (!StringUtils.isNullOrWhiteSpace(getImageUrl()))
		{
			return ImageCache.getImageCacheKey(getImageUrl());
		}
		return null;
	}

	@Override
	public OrganizationInfo getOrganization()
	{
		return _organization;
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
