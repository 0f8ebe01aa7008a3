package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * What the organization allows to be attached to a new message or a reply: how many files, which
 * kinds (images, videos), which file extensions and how large (in kilobytes).
 */
public class AttachmentSettings implements IParcelable
{
    private int _maxAllowed;
    private boolean _imagesAllowed;
    private boolean _videosAllowed;
    private long _maxImageSize;
    private long _maxVideoSize;
    private final List<String> _allowedImageExtensions = new ArrayList<>();
    private final List<String> _allowedVideoExtensions = new ArrayList<>();

    public AttachmentSettings()
    {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public AttachmentSettings(Parcel in)
    {
        _maxAllowed = in.readInt();
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        _imagesAllowed = flags[0];
        _videosAllowed = flags[1];
        _maxImageSize = in.readLong();
        _maxVideoSize = in.readLong();
        in.readStringList(_allowedImageExtensions);
        in.readStringList(_allowedVideoExtensions);
    }

    /**
     * @return The largest number of attachments one message may carry.
     */
    public int getMaxAllowed()
    {
        return _maxAllowed;
    }

    public boolean areImagesAllowed()
    {
        return _imagesAllowed;
    }

    public boolean areVideosAllowed()
    {
        return _videosAllowed;
    }

    /**
     * @return The largest image allowed, in kilobytes.
     */
    public long getMaxImageSize()
    {
        return _maxImageSize;
    }

    /**
     * @return The largest video allowed, in kilobytes.
     */
    public long getMaxVideoSize()
    {
        return _maxVideoSize;
    }

    public List<String> getAllowedImageExtensions()
    {
        return _allowedImageExtensions;
    }

    public List<String> getAllowedVideoExtensions()
    {
        return _allowedVideoExtensions;
    }

    /**
     * @param extension A file extension without the dot, in any case.
     * @return Whether images are allowed and the extension is one of the allowed image extensions.
     */
    public boolean isImageExtensionAllowed(String extension)
    {
        return _imagesAllowed && containsIgnoreCase(_allowedImageExtensions, extension);
    }

    /**
     * @param extension A file extension without the dot, in any case.
     * @return Whether videos are allowed and the extension is one of the allowed video extensions.
     */
    public boolean isVideoExtensionAllowed(String extension)
    {
        return _videosAllowed && containsIgnoreCase(_allowedVideoExtensions, extension);
    }

    private static boolean containsIgnoreCase(List<String> extensions, String extension)
    {
        if (extension == null)
        {
            return false;
        }
        for (String allowed : extensions)
        {
            if (extension.equalsIgnoreCase(allowed))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtil.checkParseLoop(parser, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                switch (XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US))
                {
                    case "maxallowed":
                        _maxAllowed = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "imagesallowed":
                        _imagesAllowed = Boolean.valueOf(parser.nextText());
                        break;
                    case "videosallowed":
                        _videosAllowed = Boolean.valueOf(parser.nextText());
                        break;
                    case "maximagesize":
                        _maxImageSize = Long.parseLong(parser.nextText().trim());
                        break;
                    case "maxvideosize":
                        _maxVideoSize = Long.parseLong(parser.nextText().trim());
                        break;
                    case "allowedimageextensions":
                        _allowedImageExtensions.clear();
                        XmlUtil.parseStringArray(parser, eventType, _allowedImageExtensions, "AllowedImageExtensions");
                        break;
                    case "allowedvideoextensions":
                        _allowedVideoExtensions.clear();
                        XmlUtil.parseStringArray(parser, eventType, _allowedVideoExtensions, "AllowedVideoExtensions");
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(_maxAllowed);
        dest.writeBooleanArray(new boolean[]{_imagesAllowed, _videosAllowed});
        dest.writeLong(_maxImageSize);
        dest.writeLong(_maxVideoSize);
        dest.writeStringList(_allowedImageExtensions);
        dest.writeStringList(_allowedVideoExtensions);
    }

    public static final Parcelable.Creator<AttachmentSettings> CREATOR = new Parcelable.Creator<AttachmentSettings>()
    {
        @Override
        public AttachmentSettings createFromParcel(Parcel source)
        {
            return new AttachmentSettings(source);
        }

        @Override
        public AttachmentSettings[] newArray(int size)
        {
            return new AttachmentSettings[size];
        }
    };
}
