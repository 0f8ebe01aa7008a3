/*
 * Models a message attachment that is either local or remote. A local one is built from a
 * MediaFile and carries file and content URIs; a remote one is filled from XML with raw bytes
 * and/or base64 text. Its type is derived from the file extension each time the extension is set,
 * and that type decides whether a thumbnail can be built. Instances move between components as
 * Parcelables: the local flag decides which fields are written and read back, and the type is not
 * written but is rebuilt from the extension on read.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MediaFile;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Attachment implements IParcelable
{
    private String _label;
    private String _filePath;
    private String _extension;
    private Uri    _fileUri;
    private Uri    _contentUri;
    private boolean _local;

    /**
     * Be careful about what data is stored in here (for example, images might not be a good idea)
     */
    private byte[]             _data;
    /**
     * Base64 text from the "base64data" element; when it is non-empty, getData decodes it instead
     * of returning _data.
     */
    private String             _base64Data;
    private AttachmentType     _type;
    /**
     * Cached by getThumbnail after the first successful build and not written to the parcel.
     */
    private Bitmap             _thumbnail;

    /**
     * Extensions are compared after lowercasing and trimming, so entries here must be lowercase
     * and have no leading dot.
     */
    private static final String[] SUPPORTED_IMAGE_EXTENSIONS = new String[] {"jpg", "jpeg", "png", "bmp", "bmpf"};
    private static final String[] SUPPORTED_VIDEO_EXTENSIONS = new String[] {"mov", "mp4", "3gp", "3gpp"};
    private static final String[] SUPPORTED_PDF_EXTENSIONS = new String[] {"pdf"};

    public enum AttachmentType
    {
        UNKNOWN(-1), IMAGE(0), VIDEO(1), PDF(2);
        private int _value;

        AttachmentType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Returns the constant whose numeric value matches and falls back to UNKNOWN; for example
         * getEnum(1) gives VIDEO and getEnum(5) gives UNKNOWN.
         */
        public static AttachmentType getEnum(int value)
        {
            AttachmentType result = UNKNOWN;
            for (AttachmentType filters : AttachmentType.values())
            {
                if (filters.getValue() == value)
                {
                    result = filters;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * A remote attachment with no extension yet, so its type stays UNKNOWN until an extension is
     * set.
     */
    public Attachment()
    {
        _local = false;
        _type = AttachmentType.UNKNOWN;
    }

    public Attachment(@NonNull Context context, @NonNull MediaFile mediaFile)
    {
        _local = true;
        // setExtension overwrites this type two lines below, so the extension decides the final
        // type rather than the media file's own type.
        _type = mediaFile.getType();
        _fileUri = mediaFile.getFileUri();
        setContentUri(mediaFile.getContentUri(context));
        setExtension(mediaFile.getExtension());
        _label = mediaFile.getDescription();
        _filePath = mediaFile.getFilePath();
    }

    protected Attachment(Parcel in)
    {
        _label = in.readString();
        _filePath = in.readString();
        setExtension(in.readString());

        // The flag travels as a one-element boolean array, matching writeToParcel; every read here
        // must follow the write order exactly.
        boolean[] values = new boolean[1];
        in.readBooleanArray(values);
        _local = values[0];

        if (_local)
        {
            _fileUri = in.readParcelable(Uri.class.getClassLoader());
            setContentUri(in.readParcelable(Uri.class.getClassLoader()));
        }
        else
        {
            // The length prefix written by writeToParcel sizes the array before readByteArray
            // fills it.
            _data = new byte[in.readInt()];
            in.readByteArray(_data);

            _base64Data = in.readString();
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
        dest.writeString(_label);
        dest.writeString(_filePath);
        dest.writeString(_extension);

        dest.writeBooleanArray(new boolean[]{_local});

        if (_local)
        {
            dest.writeParcelable(_fileUri, flags);
            dest.writeParcelable(_contentUri, flags);
        }
        else
        {
            // For non-local attachments, a null _data (as left by the default constructor) is
            // written as an empty array.
            byte[] data = _data == null ? new byte[0] : _data;
            dest.writeInt(data.length);
            dest.writeByteArray(data);

            // Blank or whitespace-only base64 text is written as an empty string, which getData
            // then treats as absent after a round trip.
            dest.writeString(StringUtils.isNullOrWhiteSpace(_base64Data) ? "" : _base64Data);
        }
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>()
    {
        @Override
        public Attachment createFromParcel(Parcel in)
        {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size)
        {
            return new Attachment[size];
        }
    };

    public String getLabel()
    {
        return _label;
    }

    public void setLabel(String label)
    {
        _label = label;
    }

    /**
     * Builds the thumbnail from _filePath once for images and videos and caches it. Other types
     * return null without caching, and a null result from GenericUtil is retried on the next call.
     */
    Bitmap getThumbnail(@NonNull Context context)
    {
        // Return the thumbnail if it was already built
        if (_thumbnail == null)
        {
            // Extract the images thumbnail contents
            switch (_type)
            {
                case IMAGE:
                    _thumbnail = GenericUtil.getImageThumbnail(context, _filePath);
                    break;
                case VIDEO:
                    _thumbnail = GenericUtil.getVideoThumbnail(_filePath);
                    break;
                default:
                    return null;
            }
        }

        return _thumbnail;
    }

    public String getPath()
    {
        return _filePath;
    }

    public void setPath(String filePath)
    {
        _filePath = filePath;
    }

    public AttachmentType getType()
    {
        return _type;
    }

    public String getExtension() { return _extension; }

    /**
     * Setting the extension always recomputes _type by checking the image, video and PDF lists in
     * that order; for example " JPG " becomes "jpg" and yields IMAGE, while "docx" yields UNKNOWN.
     */
    public void setExtension(String extension)
    {
        _extension = extension;

        // Determine the type of attachment the media file represents
        if (isSupportedImage(_extension))
        {
            _type = AttachmentType.IMAGE;
        }
        else if (isSupportedVideo(_extension))
        {
            _type = AttachmentType.VIDEO;
        }
        else if (isSupportedPdf(_extension))
        {
            _type = AttachmentType.PDF;
        }
        else
        {
            _type = AttachmentType.UNKNOWN;
        }
    }

    private boolean isSupportedImage(String fileExtension)
    {
        // Lowercasing happens before trimming, so surrounding whitespace and letter case don't
        // affect the match.
        String downcasedExt = StringUtil.usLowerCase(fileExtension).trim();
        for (String extension : SUPPORTED_IMAGE_EXTENSIONS)
        {
            if (downcasedExt.equals(extension))
            {
                return true;
            }
        }

        return false;
    }

    private boolean isSupportedVideo(String fileExtension)
    {
        String downcasedExt = StringUtil.usLowerCase(fileExtension).trim();
        for (String extension : SUPPORTED_VIDEO_EXTENSIONS)
        {
            if (downcasedExt.equals(extension))
            {
                return true;
            }
        }

        return false;
    }

    private boolean isSupportedPdf(String filePath)
    {
        String downcasedExt = StringUtil.usLowerCase(filePath).trim();
        for (String extension : SUPPORTED_PDF_EXTENSIONS)
        {
            if (downcasedExt.equals(extension))
            {
                return true;
            }
        }

        return false;
    }

    public Uri getFileUri()
    {
        return _fileUri;
    }

    Uri getContentUri()
    {
        return _contentUri;
    }

    private void setContentUri(Uri uri)
    {
        _contentUri = uri;
    }

    /**
     * Reads child elements while XmlUtil.checkParseLoop allows for baseTagName. Tag names are
     * lowercased first, so matching ignores case, and unrecognized elements are skipped.
     */
    @Override
    public void parse(XmlPullParser parser, String baseTagName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while (XmlUtil.checkParseLoop(parser, eventType, baseTagName))
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    String startTag = StringUtil.usLowerCase(XmlUtil.getElementNameWithoutNamespace(parser));
                    switch (startTag)
                    {
                        case "label":
                            _label = parser.nextText();
                            break;
                        case "fileextension":
                            // Goes through setExtension so the type is derived from the parsed
                            // extension.
                            setExtension(parser.nextText());
                            break;
                        case "data":
                            // The "data" element is also base64 text, which GenericUtil decodes
                            // into bytes as soon as it is read.
                            _data = GenericUtil.decodeBase64String(parser.nextText());
                            break;
                        case "base64data":
                            _base64Data = parser.nextText();
                            break;
                    }
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * A non-empty _base64Data wins and is decoded with Base64.DEFAULT on every call. Only
     * otherwise is _data returned, and it may be null for a remote attachment that never had a
     * data element.
     */
    public byte[] getData()
    {
        // Prefer the base64 encoded data when it is present
        if (!StringUtil.isNullOrEmpty(_base64Data))
        {
            return Base64.decode(_base64Data, Base64.DEFAULT);
        }

        return _data;
    }

    /**
     * Only _data is replaced with an empty array; _base64Data is left as is, so getData still
     * decodes it when present.
     */
    void clearData()
    {
        _data = new byte[0];
    }
}
