package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Defines an object that can be inflated from an XML feed by {@link epic.mychart.android.library.utilities.XmlUtil}.
 * Implementers need an accessible no-argument constructor.
 */
public interface IObject
{
    /**
     * Reads this object's children from the parser, which is positioned on the object's start tag, until the end tag
     * with the given name is reached.
     * @param parser The parser to read from.
     * @param endTag The name of the element whose end tag stops the parsing.
     */
    void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException;
}
