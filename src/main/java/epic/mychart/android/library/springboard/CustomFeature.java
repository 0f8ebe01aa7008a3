package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.images.IImageSource;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.WebUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines a custom button on the springboard.
 * This button can point to a package, web application or open a Popup window.
 */
public class CustomFeature extends Feature implements IParcelable, ICustomFeature, IImageSource
{
    /**
     * The different types of custom features that can be on the spring board.
     */
    public enum WPFeatureType
    {
        /**
         * These numbers are the values of the "type" element; parceling uses name(), not these
         * numbers.
         */
        APP(0), WEB(1), STANDARD(2), INTERNAL(3), FDI(4), CONTEXTUAL_FDI(5), WEB_MODE_JUMP(6), UNKNOWN(-1);

        private int mValue;

        WPFeatureType(int value)
        {
            mValue = value;
        }

        public int getValue()
        {
            return mValue;
        }

        public static WPFeatureType getEnum(int value)
        {
            for(WPFeatureType f : WPFeatureType.values())
            {
                if(f.getValue() == value)
                {
                    return f;
                }
            }
            // Any number not listed maps to UNKNOWN instead of failing.
            return UNKNOWN;
        }
    }

    /**
     * Keys are matched against the lower-cased text of the "activity" element.
     */
    private static final Map<String, BaseFeatureType> FEATURE_TYPES = BaseFeatureType.getAllCustomFeatureMap();
    public static final Parcelable.Creator<CustomFeature> CREATOR = new Parcelable.Creator<CustomFeature>()
    {

        @Override
        public CustomFeature createFromParcel(Parcel source)
        {
            return new CustomFeature(source);
        }


        @Override
        public CustomFeature[] newArray(int size)
        {
            return new CustomFeature[size];
        }

    };

    private String _uri;
    private Bitmap _featureImage = null;
    private WPFeatureType _type = WPFeatureType.UNKNOWN;
    private String _fdiId;
    private Drawable _icon = null;
    private String _packageName = "";
    private String _className = "";
    private ArrayList<String> _allowedHosts = new ArrayList<String>();
    private WPFeatureType _typeForFdi = WPFeatureType.UNKNOWN;
    private GetExtensibleLinkResponse.LaunchMode _launchMode = GetExtensibleLinkResponse.LaunchMode.Internal;
    private HashMap<String, String> _extras = new HashMap<>();
    private final ArrayList<String> _securityPoints;
    private int _imageVersion;
    private String _imageUrl;
    private String _webMode;
    private String _details;
    private String _imageLabel;
    private BaseFeatureType _featureType;
    private boolean _removed;

    public CustomFeature()
    {
        super("", 0);
        _securityPoints = new ArrayList<>(0);
        _allowedHosts = new ArrayList<>(0);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. _featureImage and _icon
     * are not parceled and come back null.
     */
    protected CustomFeature(Parcel in)
    {
        super(in);
        _uri = in.readString();
        _type = WPFeatureType.valueOf(in.readString());
        _packageName = in.readString();
        _className = in.readString();
        _securityPoints = in.createStringArrayList();
        _allowedHosts = in.createStringArrayList();
        _imageVersion = in.readInt();
        _imageUrl = in.readString();
        _details = in.readString();
        _imageLabel = in.readString();
        _webMode = in.readString();
        String featureITypeName = in.readString();
        if(!StringUtils.isNullOrWhiteSpace(featureITypeName))
        {
            // An empty string stands for a null _featureType.
            _featureType = BaseFeatureType.valueOf(featureITypeName);
        }
        _removed = in.readByte() != 0;
        _fdiId = in.readString();
        _typeForFdi = WPFeatureType.valueOf(in.readString());
        _launchMode = GetExtensibleLinkResponse.LaunchMode.valueOf(in.readString());
        _extras = (HashMap<String, String>)in.readSerializable();
    }

    public CustomFeature(String title, int badgeNum)
    {
        super(title, badgeNum);
        _securityPoints = new ArrayList<>();
    }

    public CustomFeature(String packageName, String url)
    {
        super(url, 0);
        _type = WPFeatureType.APP;
        _securityPoints = new ArrayList<>(0);
        _allowedHosts = new ArrayList<>(0);
        _packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(_uri);
        dest.writeString(_type.name());
        dest.writeString(_packageName);
        dest.writeString(_className);
        dest.writeStringList(_securityPoints);
        dest.writeStringList(_allowedHosts);
        dest.writeInt(_imageVersion);
        dest.writeString(_imageUrl);
        dest.writeString(_details);
        dest.writeString(_imageLabel);
        dest.writeString(_webMode);
        if(_featureType != null)
        {
            dest.writeString(_featureType.name());
        }
        else
        {
            dest.writeString("");
        }
        dest.writeByte((byte) (_removed ? 1 : 0));
        dest.writeString(_fdiId);
        dest.writeString(_typeForFdi.name());
        dest.writeString((_launchMode != null ? _launchMode : GetExtensibleLinkResponse.LaunchMode.Internal).name());
        dest.writeSerializable(_extras);
    }

    /**
     * Always returns a new list. Null or empty input gives an empty list. Outside the branded app,
     * INTERNAL features are removed.
     */
    static List<CustomFeature> filterFeatures(List<CustomFeature> customFeatures)
    {
        if(customFeatures == null || customFeatures.isEmpty())
        {
            return new ArrayList<>();
        }

        if(MyChartManager.isBrandedApp())
        {
            return new ArrayList<>(customFeatures);
        }
        else
        {
            List<CustomFeature> filteredFeatures = new ArrayList<>();
            for(CustomFeature customFeature : customFeatures)
            {
                if(customFeature.getType() != CustomFeature.WPFeatureType.INTERNAL)
                {
                    filteredFeatures.add(customFeature);
                }
            }

            return filteredFeatures;
        }
    }

    @Nullable
    private static BaseFeatureType stringToBaseFeatureType(String featureTypeName)
    {
        if(!StringUtils.isNullOrWhiteSpace(featureTypeName))
        {
            BaseFeatureType baseFeatureType = FEATURE_TYPES.get(featureTypeName);
            if(baseFeatureType != null)
            {
                return baseFeatureType;
            }
        }
        return null;
    }

    /**
     * Reads child elements until checkParseLoop ends the loop at startingTag. Element names are
     * matched lower-cased and without namespace.
     */
    @Override
    public void parse(XmlPullParser parser, String startingTag) throws XmlPullParserException, IOException
    {
        int returnVal = parser.next();
        String val, xmlElementName;

        while(XmlUtil.checkParseLoop(parser, returnVal, startingTag))
        {
            xmlElementName = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
            switch(xmlElementName)
            {
                // A type already set, by a constructor or by an earlier "hide" = 1, is kept over a
                // later "type" element. Non-numeric text throws NumberFormatException.
                case "type":
                    //Only set the type if its unknown.
                    if(_type == WPFeatureType.UNKNOWN)
                    {
                        setType(WPFeatureType.getEnum(Integer.valueOf(parser.nextText().trim())));
                    }
                    break;
                case "uri":
                    val = parser.nextText().trim();
                    setUri(val);
                    break;
                case "imageversion":
                    val = parser.nextText().trim();
                    // An empty value gives version 0. Non-numeric text throws
                    // NumberFormatException.
                    int imageVersion = 0;
                    if(!StringUtil.isNullOrEmpty(val)){
                        imageVersion = Integer.valueOf(val);
                    }
                    setImageVersion(imageVersion);
                    break;
                case "package":
                    val = parser.nextText().trim();
                    setPackageName(val);
                    break;
                case "classname":
                    val = parser.nextText().trim();
                    _className = val;
                    break;
                case "featurename":
                case "name":
                    val = parser.nextText().trim();
                    setTitle(val);
                    break;
                case "imageurl":
                case "featureimage":
                    val = parser.nextText().trim();
                    setImageUrl(val);
                    break;
                case "alert":
                    val = parser.nextText().trim();
                    // Empty or non-numeric text throws NumberFormatException.
                    setBadgeNum(Integer.valueOf(val));
                    break;
                case "securitypoints":
                    val = parser.nextText().trim();
                    setSecurityPoints(val);
                    break;
                case "allowedhosts":
                    val = parser.nextText().trim();
                    setAllowedHosts(val);
                    break;
                case "activity":
                    val = parser.nextText().trim();
                    // Empty text leaves _featureType unchanged. An unrecognised name sets it to
                    // null.
                    if(!val.isEmpty())
                    {
                        BaseFeatureType featureType = stringToBaseFeatureType(StringUtil.usLowerCase(val));
                        _featureType = featureType;
                    }
                    break;
                case "hide":
                    val = parser.nextText().trim();
                    // Only "1" hides the feature and forces it to STANDARD. Any other value clears
                    // _removed but keeps the current type.
                    _removed = val.equals("1");
                    if(_removed)
                    {
                        _type = WPFeatureType.STANDARD;
                    }
                    break;
                case "fdiid":
                    val = parser.nextText().trim();
                    _fdiId = val;
                    break;
                case "details":
                    val = parser.nextText().trim();
                    _details = val;
                    break;
                case "imagelabel":
                    val = parser.nextText().trim();
                    _imageLabel = val;
                    break;
                case "webmode":
                    val = parser.nextText().trim();
                    _webMode = val;
                    break;
                default:
                    break;
            }
            returnVal = parser.next();
        }
    }

    /**
     * Adds the hosts to the allowed hosts.
     *
     * @param allowedHosts A comma separated string of allowed hosts.
     */
    private void setAllowedHosts(String allowedHosts)
    {
        // List of URLs that web feature can trust
        String[] allowedHostsArr = allowedHosts.split(",");
        // Entries are trimmed, blank ones are skipped, and the rest are appended to the existing
        // list. For example, "a.com, ,b.com" adds [a.com, b.com].
        for (String allowedHost: allowedHostsArr)
        {
            if(!StringUtils.isNullOrWhiteSpace(allowedHost))
            {
                _allowedHosts.add(allowedHost.trim());
            }
        }
    }

    /**
     * Appends without removing duplicates, so hosts build up across repeated FDI links.
     */
    void setAllowedHosts(List<String> allowedHosts)
    {
        _allowedHosts.addAll(allowedHosts);
    }

    void addToAllowedHosts(String host)
    {
        WebUtil.addToAllowedHosts(host, _allowedHosts);
    }

    /**
     * Adds the security points to the list.
     *
     * @param securityPoints A comma separated string of security points.
     */
    private void setSecurityPoints(String securityPoints)
    {
        // Same splitting rules as setAllowedHosts: trimmed, blanks skipped, appended.
        String[] securityPointArr = securityPoints.split(",");
        for (String securityPoint : securityPointArr)
        {
            if(!StringUtils.isNullOrWhiteSpace(securityPoint))
            {
                _securityPoints.add(securityPoint.trim());
            }
        }
    }

    /**
     * Sets the version of the image to the image version provided by the server.
     *
     * @param version The version of the image.
     */
    private void setImageVersion(int version){_imageVersion = version;}

    /**
     * Sets the url of the image for the sever to pull the image.
     *
     * @param url The url of the image.
     */
    private void setImageUrl(String url){_imageUrl= url;}

    /**
     * Gets the Intent based on the type of the button.
     * @param context Context used to create intent.
     *
     * @return The intent.
     */
    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = null;
        switch(_type)
        {
            case WEB:
                intent = getIntentForWeb(context);
                break;
            case APP:
                intent = getIntentForApp(context);
                break;
            case INTERNAL:
                try
                {
                    // The activity class name is package + "." + className. For example, "com.ex"
                    // and "Main" give "com.ex.Main".
                    intent = new Intent(context, Class.forName(_packageName + "." + _className));
                    break;
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError("Invalid PackageName or ClassName in AndroidFeatures.xml");
                }
            // For FDI types, _typeForFdi is set by generateAndLaunchFDIIntent. Until then, or
            // after clearTypeForFdi, no intent is produced.
            case FDI:
            case CONTEXTUAL_FDI:
                if(_typeForFdi == WPFeatureType.WEB) // fdi link is a web link, so make intent with the returned uri
                {
                    intent = getIntentForWeb(context);
                }
                else if(_typeForFdi == WPFeatureType.APP)
                {
                    intent = getIntentForApp(context);
                }
                break;
            case WEB_MODE_JUMP:
                intent = getIntentForWebModeJump(context);
                break;
            // STANDARD and UNKNOWN types return null.
            default:
                break;
        }
        return intent;
    }

    /**
     * Creates an Intent for a web Type.
     * @param context Context used to create intent.
     *
     * @return The intent.
     */
    private Intent getIntentForWeb(Context context)
    {
        Intent intent;

        // External and Popup modes open the system browser in a new task. setFlags replaces any
        // flags the helper set.
        if (_launchMode == GetExtensibleLinkResponse.LaunchMode.External
                || _launchMode == GetExtensibleLinkResponse.LaunchMode.Popup)
        {
            intent = IntentUtil.getBrowserIntent(_uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
            {
            // Internal mode stays in the app's own web view, limited to _allowedHosts. setPackage
            // keeps the intent inside this app.
            intent = TitledWebViewActivity.makeIntent(context, _uri, _allowedHosts);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    /**
     * This method is called for all the CustomFeatures with type FDI.
     * It retrieves the link and constructs the Intent from it.
     *
     * @param activity Context used to create Launch intents.
     * @param contextItems the list of fdi context item.
     */
    public void generateAndLaunchFDIIntent(final Activity activity, List<FdiContextItem> contextItems, Appointment appointment)
    {
        // The callback runs after the request returns and changes this same feature's URI, hosts,
        // launch mode and package fields.
        final CustomFeature feature = this;

        CustomFeatureService.IOnGetExtensibleLink onGetExtensibleLink = new CustomFeatureService.IOnGetExtensibleLink()
        {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse extensibleLinkResponse)
            {
                String uri = extensibleLinkResponse.getUrl();
                // The lower-cased form is used only for the prefix test and the allowed-host
                // entry. The stored URI and package text keep their original case.
                String uriLowerCase = StringUtil.usLowerCase(uri);
                // fdi link is a package, so get the info from uri
                if (uriLowerCase.startsWith("package="))
                {
                    feature.parseForPackage(uri);
                }
                else // fdi link is an url so prepare the CustomFeature info with the uri returned
                {
                    // prepare the uri to be added to the allowed hosts
                    String preparedUri = WebUtil.prefixUrl(uriLowerCase);

                    feature.setTypeForFdi(WPFeatureType.WEB);
                    feature.setLaunchMode(extensibleLinkResponse.getLaunchMode());
                    feature.setUri(WebUtil.prefixUrl(uri));
                    feature.setAllowedHosts(extensibleLinkResponse.getWhitelistedDomains());
                    feature.addToAllowedHosts(preparedUri);
                }

                // generate the intent
                Intent intent = feature.getIntent(activity);
                // type of the feature for fdi only to be used locally
                feature.clearTypeForFdi();

                if(intent != null)
                {
                    feature.launchIntent(activity, intent);
                }
            }

            @Override
            public void onFailGetExtensibleLink(CallInformation callInfo)
            {
                Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        };
        // Asynchronous: nothing launches until onGetExtensibleLink runs. On failure the user sees
        // only a generic server-error toast.
        CustomFeatureService.getExtensibleLink(getFdiId(), onGetExtensibleLink, contextItems, appointment);
    }

    /**
     * Creates an Intent for an App.
     * @param context Context used to create intent.
     *
     * @return The intent.
     */
    private Intent getIntentForApp(Context context)
    {
        Intent intent = GenericUtil.makeIntentFromPackageAndClassName(context, _packageName, _className);
        // Extras come from the most recent parseForPackage call.
        Iterator<Map.Entry<String, String>> iterator = _extras.entrySet().iterator();
        while(iterator.hasNext())
        {
            Map.Entry<String, String> extra = iterator.next();
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }

    /**
     * Creates an Intent for a web mode jump.
     * @param context Context used to create intent.
     */
    private Intent getIntentForWebModeJump(Context context)
    {
        return CustomWebModeJumpActivity.MakeCustomModeIntent(context, getTitle(), _webMode);
    }

    /**
     * Main Intent launch method for CustomFeatures
     * @param context Context used to create launch intents.
     * @param intent Intent to launch.
     */
    public void launchIntent(Context context, Intent intent)
    {
        // A null context does nothing. Any other context must be an Activity, or the cast throws
        // ClassCastException.
        if(context == null)
        {
            return;
        }
        Activity launchContext = (Activity) context;

        GenericUtil.launchIntentOrPlayStore(launchContext, intent, getTitle(), false, 423, getType());
    }

    /**
     * Resets the FDI type of the CustomFeature to UNKNOWN.
     */
    void clearTypeForFdi()
    {
        _typeForFdi = WPFeatureType.UNKNOWN;
    }

    /**
     * Gets type of CustomFeature.
     * @return CustomFeature Type.
     */
    public WPFeatureType getType(){return _type;}

    /**
     * Sets the type of the CustomFeature.
     * @param type CustomFeature Type.
     */
    public void setType(WPFeatureType type){_type = type;}

    /**
     * Sets the Feature Image as a Bitmap.
     * @param bitmap The bitmap image.
     */
    @Override
    public void setFeatureImage(Bitmap bitmap){_featureImage = bitmap;}

    /**
     * Gets the Feature Image as a Bitmap.
     * @return The bitmap of a feature image.
     */
    @Override
    public Bitmap getFeatureImage(){return _featureImage;}

    /**
     * Does the patient have proper security for a certain button.
     *
     * @param patient The patient to be checked.
     *
     * @return True if they have proper security, False otherwise.
     */
    @Override
    public boolean hasSecurityForPatient(IWPPatient patient)
    {
        // No security points means the feature is always allowed. Otherwise one enabled point is
        // enough, and points are compared upper-cased.
        if(_securityPoints.isEmpty())
        {
            return true;
        }

        for(String securityPoint : _securityPoints)
        {
            if(Session.isFeatureEnabled(StringUtil.usUpperCase(securityPoint), patient))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the drawable that can be set as an icon.
     * @param context Context used to gather the icon Drawable.
     * @return The Drawable icon.
     */
    @Override
    public Drawable getIcon(Context context)
    {
        // The icon is cached once it is non-null, so a later setFeatureImage is not reflected. A
        // failed lookup stays null and is retried on the next call.
        if(_icon == null)
        {
            PackageManager pm = context.getPackageManager();
            if(_featureImage != null)
            {
                _icon = new BitmapDrawable(context.getResources(), _featureImage);
            }
            if(_icon == null)
            {
                // Only APP features fall back to the installed app's icon. A missing package is
                // ignored and leaves the icon null.
                if(_type == WPFeatureType.APP)
                {
                    try
                    {
                        _icon = pm.getApplicationIcon(_packageName);
                    }
                    catch(Exception ignore) {}
                }
            }
        }
        return _icon;
    }

    /**
     * CustomFeatures are prepackaged WebPage/Application CustomFeatures.
     * CustomFeatures should have a type, image, and title at least.
     * @return True if CustomFeature is valid.
     */
    @Override
    public boolean isValidFeature()
    {
        // STANDARD features need only a resolved _featureType. Every other type also needs a
        // non-blank title and image URL.
        if(getType() == WPFeatureType.STANDARD)
        {
            //We only care that a standard feature has an instance of the true feature and the CustomFeature is pointing at that feature
            //The featureType verifies this
            return _featureType != null;
        }
        else if(StringUtils.isNullOrWhiteSpace(getTitle()) || StringUtils.isNullOrWhiteSpace(getImageUrl()))
        {
            return false;
        }
        switch(_type)
        {
            case WEB:
                return !StringUtil.isNullOrEmpty(_uri);
            case APP:
                return !StringUtil.isNullOrEmpty(_packageName);
            case INTERNAL:
                return !StringUtil.isNullOrEmpty(_packageName) && !StringUtil.isNullOrEmpty(_className);
            case FDI:
                return !StringUtil.isNullOrEmpty(_fdiId);
            case WEB_MODE_JUMP:
                return !StringUtil.isNullOrEmpty(_webMode);
            // CONTEXTUAL_FDI, UNKNOWN and any other type are never valid here.
            default:
                return false;
        }
    }

    @Override
    public String getImageUrl()
    {
        return _imageUrl;
    }

    @Override
    public int getImageVersion()
    {
        return _imageVersion;
    }

    public BaseFeatureType getFeatureType()
    {
        return _featureType;
    }

    public boolean isRemoved()
    {
        return _removed;
    }

    /**
     * Sets the uri of the web jump of the CustomFeature.
     * @param uri The uri for the CustomFeature.
     */
    public void setUri(String uri)
    {
        _uri = uri;
    }

    /**
     * Sets the package jump of the CustomFeature.
     * @param packageName The name of the package.  Do not include bundle information.
     */
    private void setPackageName(String packageName)
    {
        _packageName= packageName;
    }

    public String getFdiId()
    {
        return _fdiId;
    }

    public void setFdiId(String fdiId)
    {
        _fdiId = fdiId;
    }

    public String getDetails()
    {
        return _details;
    }

    public String getImageLabel(){ return _imageLabel;}

    void setLaunchMode(GetExtensibleLinkResponse.LaunchMode launchMode){ _launchMode = launchMode;}

    void setTypeForFdi(WPFeatureType typeForFdi)
    {
        _typeForFdi = typeForFdi;
    }

    /**
     * Parses the uri for Package CustomFeature in the format of:
     *      "package=${packageName}[&class=${intentActivity}&${extraName}=${extraValue}]"
     * This method will require a Package String with an assigned packageName.
     * The intentActivity class name and extras are optional.
     * This is parsed as a series of URI arguments separated by '&' and split into keys/values on '='.
     *
     * @param uri Uri to be parsed.
     */
    void parseForPackage(String uri)
    {
        // These are reset first so a class or extras from an earlier link do not carry over.
        _className = "";
        _extras.clear();
        if(StringUtils.isNullOrWhiteSpace(uri))
        {
            throw new AssertionError("Invalid URL as a package.");
        }

        int index = 0;
        String[] urlParts = uri.split("&");

        // This only happens when the URI is made up entirely of '&' characters.
        if(urlParts.length == 0)
        {
            throw new AssertionError("The Package is missing in the URL.");
        }

        // Package name check
        String[] tokens = urlParts[index].split("=");
        // The first part must be exactly one key and one value, with the key "package" in any
        // case. "package=" alone or "package=a=b" throws.
        if(tokens.length == 2 && StringUtil.usLowerCase(tokens[0]).equals("package"))
        {
            _packageName = tokens[1];
            _typeForFdi = WPFeatureType.APP;
        }
        else
        {
            throw new AssertionError("The URL for package is not in a correct format.");
        }

        if(urlParts.length == 1)
        {
            return;
        }
        else
        {
            // Skip Package, process class Name if it is there
            index++;
            // The class part is optional and only looked for directly after the package. A part
            // starting with "class=" but holding a second '=' throws.
            if (StringUtil.usLowerCase(urlParts[index]).startsWith("class="))
            {
                tokens = urlParts[index].split("=");
                if(tokens.length == 2)
                {
                    // Class is here, process it and move on
                    _className = tokens[1];
                    index++;
                }
                else
                {
                    throw new AssertionError("The URL for package is not in a correct format.");
                }
            }
        }

        // Now process the extras
        for(index = index; index < urlParts.length; ++index)
        {
            tokens = urlParts[index].split("=");

            if(tokens.length == 2)
            {
                _extras.put(tokens[0], tokens[1]);
            }
        }
    }

    /**
     * Methods that should be implemented by all parcelable objects.
     * @return 0.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }
}
