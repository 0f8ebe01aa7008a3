package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// This class represents a specific Test result.
//
public class TestResultDetail extends TestResultHeader implements IParcelable, IObject
{
	//
	// Test details parcelable creator
	//
	public static final Parcelable.Creator<TestResultDetail> CREATOR = new Parcelable.Creator<TestResultDetail>()
	{
		// Android recreates a detail from a parcel through this creator.
		public TestResultDetail createFromParcel(Parcel in)
		{
			return new TestResultDetail(in);
		}

		public TestResultDetail[] newArray(int size)
		{
			return new TestResultDetail[size];
		}
	};

	//
	// A list of comments
	//
	private ParcelableList<TestComment> _comments = new ParcelableList<>(0);

	//
	// A list of test components
	//
	private ParcelableList<TestComponent> _components = new ParcelableList<>(0);

	//
	// True if the test has scans
	//
	private boolean _hasScans;

	//
	// True if the test is an ECG
	//
	private boolean _isECG;

	//
	// True if the test should show the flag icon
	//
	private boolean _showFlag;

	//
	// True if the test contains RTF components
	//
	private boolean _hasRTFComponents;

	//
	// Test impression
	//
	private String _impression;

	//
	// Test narrative
	//
	private String _narrative;

	//
	// Html narrative impression
	//
	private String _htmlNarrativeImpression;

	//
	// A list of the test recipients
	//
	private ParcelableList<MessageRecipient> _recipients = new ParcelableList<>(0);

	//
	// Test result note
	//
	private String _resultNote;

	//
	// List of transcriptions
	//
	private ParcelableList<TestTranscription> _transcriptions = new ParcelableList<>(0);

	//
	// List of html transcriptions
	//
	private ParcelableList<TestTranscription> _htmlTranscriptions = new ParcelableList<>(0);

	//
	// List of test addenda
	//
	private ParcelableList<TestResultAddenda> _addenda = new ParcelableList<>(0);

	//
	// List of html test addenda
	//
	private ParcelableList<TestResultAddenda> _htmlAddenda = new ParcelableList<>(0);

	//
	// List of test specimens
	//
	private ParcelableList<TestSpecimen> _specimens = new ParcelableList<>(0);

	//region Construction

	public TestResultDetail()
	{
		// Empty constructor.
	}

	/**
	 * The read order must match writeToParcel exactly: comment and component bundles, the four
	 * flags, the text and list fields, the three preview strings, and specimens last.
	 */
	public TestResultDetail(Parcel in)
	{
		this();

		// The array length must equal the four flags written in writeToParcel, or readBooleanArray
		// rejects the data.
		boolean[] booleans = new boolean[4];

		// This class's loader is used so each bundle can rebuild its list items, which are this
		// library's own Parcelable types.
		_comments = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
		_components = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));

		in.readBooleanArray(booleans);

		// Indexes 0 to 3 follow the array order in writeToParcel: scans, ECG, show flag, then RTF
		// components.
		_hasScans = booleans[0];
		_isECG = booleans[1];
		_showFlag = booleans[2];
		_hasRTFComponents = booleans[3];

		_impression = in.readString();
		_narrative = in.readString();
		_htmlNarrativeImpression = in.readString();
		_recipients = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
		_resultNote = in.readString();
		_transcriptions = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
		_htmlTranscriptions = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
		_addenda = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
		_htmlAddenda = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
		// Of the inherited header state, only these three preview strings pass through this
		// parcel.
		_previewBody = in.readString();
		_previewName = in.readString();
		_previewUrl = in.readString();
		_specimens = new ParcelableList<>(in.readBundle(getClass().getClassLoader()));
	}

	//endregion

	//region Parsing

	//
	// Writes the TestResultDetail content to the parcel
	//
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Each list travels as its own bundle, in the same order the constructor reads them back.
		dest.writeBundle(_comments.toBundle());
		dest.writeBundle(_components.toBundle());

		// The position of each flag carries its meaning, so reordering here requires the same
		// change in the constructor.
		boolean[] booleans = {_hasScans, _isECG, _showFlag, _hasRTFComponents};

		dest.writeBooleanArray(booleans);

		dest.writeString(_impression);
		dest.writeString(_narrative);
		dest.writeString(_htmlNarrativeImpression);
		dest.writeBundle(_recipients.toBundle());
		dest.writeString(_resultNote);
		dest.writeBundle(_transcriptions.toBundle());
		dest.writeBundle(_htmlTranscriptions.toBundle());
		dest.writeBundle(_addenda.toBundle());
		dest.writeBundle(_htmlAddenda.toBundle());
		dest.writeString(_previewBody);
		dest.writeString(_previewName);
		dest.writeString(_previewUrl);

		// Specimens are written last, so a new field goes before this line in both methods or
		// after it in both.
		dest.writeBundle(_specimens.toBundle());

	}

	//
	//Parses the test result from the XML feed
	//
	@Override
	public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
	{
		// Parsing starts on the event after the opening element and continues while
		// XmlUtil.checkParseLoop accepts the event for elementName. Unmatched tags are skipped.
		int eventType = xpp.next();
		while(XmlUtil.checkParseLoop(xpp, eventType, elementName))
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				//use to avoid case-sensitivity problems.
				String key = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(xpp));

				// The key is lowercased first, so every case label must be written in lowercase.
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
						// Boolean.parseBoolean gives true only for "true" in any case. Any other
						// text, including empty, gives false.
						setIsAbnormal(Boolean.parseBoolean(xpp.nextText()));
						break;

					case "isresulttimenull":
						setIsResultTimeNull(Boolean.parseBoolean((xpp.nextText())));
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

					case "components":
						// The item and container tag names are passed in their feed casing, unlike
						// the lowercased key used in this switch.
						_components = XmlUtil.parseParcelableList(xpp, "Component", "Components", TestComponent.class);
						break;

					case "comments":
						_comments = XmlUtil.parseParcelableList(xpp, "Comment", "Comments", TestComment.class);
						break;

					case "hasscans":
						_hasScans = Boolean.parseBoolean(xpp.nextText());
						break;

					case "impression":
						// Impression, narrative and result note pass through fixNewLines, but the
						// HTML narrative impression is stored exactly as received.
						_impression = StringUtil.fixNewLines(xpp.nextText());
						break;

					case "isecg":
						_isECG = Boolean.parseBoolean(xpp.nextText());
						break;

					case "narrative":
						_narrative = StringUtil.fixNewLines(xpp.nextText());
						break;

					case "recipients":
						_recipients = XmlUtil.parseParcelableList(xpp, "WPMessageRecipient", "Recipients", MessageRecipient.class);
						break;

					case "resultnote":
						_resultNote = StringUtil.fixNewLines(xpp.nextText());
						break;

					case "showflag":
						_showFlag = Boolean.parseBoolean(xpp.nextText());
						break;

					case "transcriptions":
						_transcriptions = XmlUtil.parseParcelableList(xpp, "Transcription", "Transcriptions", TestTranscription.class);
						break;

					case "htmltranscriptions":
						// Plain and HTML transcriptions share the item tag "Transcription" and
						// differ only by container name. The addenda lists follow the same
						// pattern.
						_htmlTranscriptions = XmlUtil.parseParcelableList(xpp, "Transcription", "HtmlTranscriptions", TestTranscription.class);
						break;

					case "addenda":
						_addenda = XmlUtil.parseParcelableList(xpp, "Addendum", "Addenda", TestResultAddenda.class);
						break;

					case "htmladdenda":
						_htmlAddenda = XmlUtil.parseParcelableList(xpp, "Addendum", "HtmlAddenda", TestResultAddenda.class);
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

					case "hasrtfcomponents":
						_hasRTFComponents = Boolean.parseBoolean(xpp.nextText());
						break;

					case "htmlnarrativeimpression":
						_htmlNarrativeImpression = xpp.nextText();
						break;

					case "specimens":
						_specimens = XmlUtil.parseParcelableList(xpp, "Specimen", "Specimens", TestSpecimen.class);
						break;
				}
			}

			// nextText and the list parsers leave the parser at the end of the element they read,
			// so this call advances to the next sibling.
			eventType = xpp.next();
		}
	}

	//endregion

	//region Setters/Getters

	//region Test Detail Items

	//
	// Returns the comment list
	//
	public ObjectList<TestComment> getComments()
	{
		return _comments;
	}

	//
	// Returns true if the test has any comments.
	//
	public boolean hasComments()
	{
		// This is false when the list or its inner list is null, not just when it is empty.
		return _comments != null && _comments.getObjectList() != null && _comments.getObjectList().size() > 0;
	}

	//
	// Returns the component list
	//
	public ObjectList<TestComponent> getComponents()
	{
		return _components;
	}

	//
	// Returns true if the test has any components.
	//
	@SuppressWarnings("unused")
	public boolean hasComponents()
	{
		return _components != null && _components.getObjectList() != null && _components.getObjectList().size() > 0;
	}

	//
	// Returns true if the test has scans
	//
	public boolean hasScans()
	{
		return _hasScans;
	}

	//
	// Returns true if the test has any RTF components
	//
	@SuppressWarnings("unused")
	public boolean hasRTFComponents()
	{
		return _hasRTFComponents;
	}

	//
	// Returns the html narrative impression of the test
	//
	public String getHtmlNarrativeImpression()
	{
		return _htmlNarrativeImpression;
	}

	//
	// Returns the impression string of the test
	//
	public String getImpression()
	{
		return _impression;
	}

	//
	// Returns true if the test is an ECG test
	//
	public boolean isECG()
	{
		return _isECG;
	}

	//
	// Returns the narrative string of the test
	//
	public String getNarrative()
	{
		return _narrative;
	}

	//
	// Returns the recipients list
	//
	public ObjectList<MessageRecipient> getRecipients()
	{
		return _recipients;
	}

	//
	// The result note string
	//
	public String getResultNote()
	{
		return _resultNote;
	}

	//
	// True if the test should show the flag icon
	//
	public boolean showFlag()
	{
		return _showFlag;
	}

	//
	// Returns the transcriptions list
	//
	public ObjectList<TestTranscription> getTranscriptions()
	{
		return _transcriptions;
	}

	//
	// Returns true if the RTF transcription list contains any non-whitespace strings
	//
	public boolean containsRtfTranscriptions()
	{
		// This is true only if some transcription has non-whitespace text. For example, texts "",
		// "  " and "Normal" give true, while a list of only blank entries gives false.
		boolean containsAny = _transcriptions != null && _transcriptions.containsListObjects();

		if(containsAny)
		{
			for(TestTranscription transcription : _transcriptions.getObjectList())
			{
				if(!StringUtils.isNullOrWhiteSpace(transcription.getText()))
				{
					return true;
				}
			}
		}

		return false;
	}

	//
	// Returns the html transcriptions list
	//
	public ObjectList<TestTranscription> getHtmlTranscriptions()
	{
		return _htmlTranscriptions;
	}

	//
	// Returns true if the HTML Transcriptions list contains any non-whitespace strings
	//
	public boolean containsHtmlTranscriptions()
	{
		// As with the plain list, entries holding only whitespace or null text do not count.
		boolean containsAny = _htmlTranscriptions != null && _htmlTranscriptions.containsListObjects();

		if(containsAny)
		{
			for(TestTranscription t : _htmlTranscriptions.getObjectList())
			{
				if(!StringUtils.isNullOrWhiteSpace(t.getText()))
				{
					return true;
				}
			}
		}

		return false;
	}

	//
	// Returns the test addenda list
	//
	public ObjectList<TestResultAddenda> getAddenda()
	{
		return _addenda;
	}

	//
	// Returns true if the plain text Addenda list contains any non-whitespace strings
	//
	public boolean containsPlainTextAddenda()
	{
		// A non-empty addenda list whose texts are all blank still gives false.
		boolean containsAny = _addenda != null && _addenda.containsListObjects();

		if(containsAny)
		{
			for(TestResultAddenda a : _addenda.getObjectList())
			{
				if(!StringUtils.isNullOrWhiteSpace(a.getText()))
				{
					return true;
				}
			}
		}

		return false;
	}

	//
	// Returns the html test addenda list
	//
	public ObjectList<TestResultAddenda> getHtmlAddenda()
	{
		return _htmlAddenda;
	}

	//
	// Returns true if the HTML Addenda list contains any non-whitespace strings
	//
	public boolean containsHtmlAddenda()
	{
		boolean containsAny = _htmlAddenda != null && _htmlAddenda.containsListObjects();

		if(containsAny)
		{
			for(TestResultAddenda a : _htmlAddenda.getObjectList())
			{
				if(!StringUtils.isNullOrWhiteSpace(a.getText()))
				{
					return true;
				}
			}
		}

		return false;
	}

	//
	// Returns the test specimens list
	//
	public ObjectList<TestSpecimen> getSpecimens()
	{
		return _specimens;
	}

	//
	// Sets the organization of the test result
	//
	@Override
	public void setOrganization(OrganizationInfo organization)
	{
		// The header receives the organization first, then each comment is given the same one.
		// Components, addenda and the other lists are left unchanged.
		super.setOrganization(organization);

		// Propagate change to comments.
		if(getComments() != null)
		{
			for(TestComment comment : getComments().getObjectList())
			{
				comment.setOrganization(organization);
			}
		}
	}

	//endregion

	//endregion

	//region Parcelable Overrides

	@Override
	public int describeContents()
	{
		// A detail holds no file descriptors, so there are no special contents to report.
		return 0;
	}

	//endregion

}
