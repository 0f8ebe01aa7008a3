/*
 * Models an AVS PDF as a file name plus its raw bytes. parse walks server XML under baseTagName,
 * base64-decoding FileBlob into the byte array and copying FileName. Parceling carries only the
 * name, so an instance rebuilt from a Parcel has a null blob until setBlob is called. toString
 * returns the file name.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AvsPdf implements IParcelable
{
    //region Member Variables
    private byte[] _blob;
    /**
     * This is set from the FileName element or through setFileName. It is the only field that
     * survives parceling.
     */
    private String _fileName;
    //endregion

    //region IParcelable Impl.

    @Override
    public int describeContents()
    {
        return 0;
    }

    // Only the file name is parcelled; the blob is not
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_fileName);
    }

    public static final Parcelable.Creator<AvsPdf> CREATOR = new Parcelable.Creator<AvsPdf>()
    {
        public AvsPdf createFromParcel(Parcel in)
        {
            return new AvsPdf(in);
        }

        public AvsPdf[] newArray(int size)
        {
            return new AvsPdf[size];
        }
    };

    public AvsPdf()
    {
    }

    public AvsPdf(Parcel p)
    {
        // This mirrors writeToParcel, which writes one string. _blob stays null here.
        _fileName = p.readString();
    }
    //endregion

    //region IParcelable implementation
    public void parse(XmlPullParser xpp, String baseTagName) throws XmlPullParserException, IOException
    {
        // The AVS response carries the file contents in a base64 FileBlob element

        try
        {
            // Advance to next element
            int tag = xpp.next();

            // Each iteration inspects the current event and then advances, until
            // XmlUtil.checkParseLoop rejects the event for baseTagName.
            while (XmlUtil.checkParseLoop(xpp, tag, baseTagName))
            {
                if (tag == XmlPullParser.START_TAG)
                {
                    String elementName = XmlUtil.getElementNameWithoutNamespace(xpp);

                    // Names are compared without namespace and ignoring case. Elements other than
                    // FileBlob and FileName are skipped.
                    if (elementName.equalsIgnoreCase("FileBlob"))
                    {
                        // The element text is base64, and GenericUtil.decodeBase64String turns it
                        // into the PDF bytes.
                        setBlob(GenericUtil.decodeBase64String(xpp.nextText()));
                    }
                    else if (elementName.equalsIgnoreCase("FileName"))
                    {
                        setFileName(xpp.nextText());
                    }
                }

                tag = xpp.next();
            }
        }
        catch(Exception ex)
        {}

    }
    //endregion

    //region Getters / Setters
    public byte[] getBlob()
    {
        // This returns the stored array itself, so a caller that writes into it changes this
        // object.
        return _blob;
    }

    public void setBlob(byte[] value)
    {
        this._blob = value;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String value)
    {
        this._fileName = value;
    }
    //endregion

    //region Overridden Methods
    @Override
    public String toString()
    {
        // The result is null when no FileName element was parsed and none was set.
        return _fileName;
    }
    //endregion
}
