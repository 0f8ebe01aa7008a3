package epic.mychart.android.library.utilities;

import android.util.Log;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.customobjects.ParcelableList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <p>
 *  A set of helper methods for loading and inflating IObjects from XML feeds.
 *
 */
public final class XmlUtil {
    /**
     * XML Schema instance namespace; isNilObject reads the nil attribute from it, as in xsi:nil.
     */
    private static final String NIL_XML_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XML_SCHEMA_NAMESPACE = NIL_XML_NAMESPACE;
    public static final String NIL_ATTRIBUTE_NAME = "nil";
    public static final String XML_SCHEMA_ARRAYS = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";
    private static final String EPIC_NAMESPACE_FORMAT = "urn:Epic-com:%1$s";
    private static final String XMLNS_PROPERTY_FORMAT = "xmlns=\"%1$s\"";


    private XmlUtil() {
    }

    /**
     * Returns an {@link XmlPullParser} for the given string. Or throws an
     * {@link XmlPullParserException} if it can't create one.
     *
     * @param pStringXml The XML string to make an XmlPullParser for.
     * @return An XmlPullParser created from the given XML string.
     */
    public static XmlPullParser getParser(String pStringXml) throws XmlPullParserException {
        // A null string is parsed as empty input instead of failing here.
        if(pStringXml == null){
            pStringXml = "";
        }
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        // Namespace processing is needed by isNilObject, which looks up the nil attribute by
        // namespace URI rather than by prefix.
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        Reader xmlReader = new StringReader(pStringXml);
        parser.setInput(xmlReader);

        return parser;
    }

    /**
     * This method hides the "unchecked" cast needed in order to create an ObjectList of ParcelableObject
     * instances.
     *
     * @param <T> Must implement IParcelable.
     * @param parser The parser to AutoParse objects and attributes from.
     * @param endTagName The tag name of the items being parsed.
     * @param listName The tag name whose end tag stops the parsing, if any.
     * @param cls The class which objects in the list implement.
     * @return A ParcelableList of elements of the parsed type.
     */
    public static <T extends IParcelable> ParcelableList<T> parseParcelableList(
            XmlPullParser parser, String endTagName, String listName, Class<T> cls) {
        // The cast holds because parseListWithItems always returns the same list instance it is
        // given, here a ParcelableList.
        return (ParcelableList<T>) parseListWithItems(new ParcelableList<T>(), parser, endTagName, listName, cls);
    }

    /**
     * This method hides the "unchecked" cast needed in order to create an ObjectList of IObjects.
     *
     * @param <T> Must implement IObject.
     * @param parser The parser to inflate objects from.
     * @param startTagName The tag name of the items being inflated.
     * @param listTagName The tag name whose end tag stops the parsing, if any.
     * @param cls The class which objects implement.
     * @return An ObjectList of elements of the parsed type, starting at the specified tag, i.e. tagName.
     */
    public static <T extends IObject> ObjectList<T> parseList(XmlPullParser parser, String startTagName, String listTagName, Class<T> cls) {
        return parseListWithItems(new ObjectList<T>(), parser, startTagName, listTagName, cls);
    }

    /**
     * Populates the items of type T in an ObjectList.  Other elements met after the first one are stored
     * with their text as extra elements of the list.
     *
     * @param <T> The type of items being parsed into the ObjectList.
     * @param items The ObjectList to store the items into.
     * @param parser The parser to parse the items from.
     * @param tagName The tag name of the items being parsed.
     * @param listName The tag name whose end tag stops the parsing, if any.
     * @param cls The class of the items being parsed.
     * @return The ObjectList with its items filled in.
     */
    private static <T extends IObject> ObjectList<T> parseListWithItems(ObjectList<T> items, XmlPullParser parser, String tagName, String listName, Class<T> cls) {
        // Items and extra elements are written into the collections owned by items, so the
        // returned object is the one passed in, filled in place.
        List<T> list = items.getObjectList();
        Map<String, String> extraElements = items.getExtraElements();

        int eventType = 0;
        StringBuilder builder = new StringBuilder();

        // Without a list name nothing stops the loop early, so parsing runs to the end of the
        // document.
        boolean listCheckRequired = listName != null && listName.length() > 0;
        boolean done = false;
        // The first event read is never stored as an extra element, even when it is an unmatched
        // start tag.
        boolean first = true;

        try{
            eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT && !done)
            {
                // Whether to move on to the next event at the end of this pass
                boolean advance = true;
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String localName = getElementNameWithoutNamespace(parser);
                        // Item tags match on local name and ignore case, so both "Item" and
                        // "ns:item" match a tagName of "item".
                        if (localName.equalsIgnoreCase(tagName))
                        {
                            // cls needs an accessible no-argument constructor. Otherwise the
                            // exception is caught below and the items parsed so far are returned.
                            T current = cls.newInstance();
                            current.parse(parser, tagName);
                            list.add(current);
                        }
                        else if(!first) {
                            //  Place holder local name
                            //  apply Text inner text for a specific local name
                            String plhlne = localName;
                            // Clears text left from an earlier extra element, or from one cut
                            // short by a nested tag.
                            if (builder.length() > 0) {
                                builder.delete(0, builder.length());
                            }
                            // Text up to this element's own end tag becomes its extra element,
                            // keyed by local name. A later element with the same name replaces the
                            // earlier value.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = parser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    // Handle the nested start tag in the next pass
                                    advance = false;
                                    break;
                                }
                                if (eventType == XmlPullParser.END_TAG) {
                                    localName = getElementNameWithoutNamespace(parser);
                                    if (localName.equalsIgnoreCase(plhlne)) {
                                        extraElements.put(plhlne, builder.toString());
                                        break;
                                    }
                                }
                                builder.append(parser.getText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (listCheckRequired)
                        {
                            String localName2 = getElementNameWithoutNamespace(parser);
                            if (localName2.equalsIgnoreCase(listName))
                            {
                                // Leaving advance false keeps the parser on the list's end tag, so
                                // the caller resumes from there.
                                done = true;
                                advance = false;
                            }
                        }
                        break;
                }

                if (advance)
                {
                    eventType = parser.next();
                }

                first = false;
            }
        }
        catch (XmlPullParserException e)
        {
            // Parse and I/O errors end the loop. Items parsed before the error are still returned.
            Log.d("XML", "XmlPullParserException " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.d("XML", "IOException " + e.getMessage());
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Creates an ObjectList of the given class from the given xml string, looking for the given tag name.
     *
     * @param <T> Must implement IObject.
     * @param pStringXml The XML string to be parsed into IObjects.
     * @param pTagName The tag to start parsing at.
     * @param cls The class which objects implement.
     * @return An ObjectList of elements of the parsed type, starting at the specified tag, i.e. tagName.
     */
    public static <T extends IObject> ObjectList<T> parseList(String pStringXml, String pTagName, Class<T> cls) {
        ObjectList<T> list = new ObjectList<T>();
        // Null or empty input gives an empty list without creating a parser. A malformed string
        // gives whatever was parsed before the error.
        if (pStringXml != null && pStringXml.length() != 0) {
            try {
                XmlPullParser parser = getParser(pStringXml);
                list = parseList(parser, pTagName, null, cls);
            } catch (XmlPullParserException e) {
                Log.d("XML", "XmlPullParserException " + e.getMessage());
            }
        }
        return list;
    }

    /**
     * Parses the object out of the xml stream.  The pTagName must be the 'outside' tag for the object
     *
     * @param <T> Must implement IObject.
     * @param pStringXml The XML string to be parsed into IObjects.
     * @param pTagName The tag to start parsing at.
     * @param cls The class which objects implement.
     * @return The new object, filled in if the tag was found, or null if the string is empty or the object
     * could not be created.
     *
     */
    public static <T extends IObject>T parseObject(String pStringXml, String pTagName, Class<T> cls)
    {
        if (pStringXml == null || pStringXml.length() == 0)
        {
            return null;
        }

        T obj = null;
        try
        {
            // The instance is created before parsing, so when the tag is never found an unfilled
            // object is returned, not null.
            obj = cls.newInstance();
            XmlPullParser parser = getParser(pStringXml);
            int eventType = parser.next();

            // The search stops at the first end tag of any element and compares names exactly,
            // including case. In "<A><C/><B/></A>", a search for "B" stops at the end of C,
            // leaving the object unfilled.
            while (eventType != XmlPullParser.END_TAG &&
                    !(eventType == XmlPullParser.START_TAG &&
                            getElementNameWithoutNamespace(parser).equals(pTagName)))
            {
                eventType = parser.next();
            }

            if (eventType == XmlPullParser.START_TAG &&
                    getElementNameWithoutNamespace(parser).equals(pTagName))
            {
                obj.parse(parser, pTagName);
            }

        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e) {
            // Any failure after creation still returns the object, filled only as far as parsing
            // went.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Get the text content of the first occurring tag, with the given name, from the given XML.
     *
     * @param pStringXml XML string to get tag from.
     * @param pTagName The XML tag from which to get the content.
     * @return The text content of the given tag.
     */
    public static String getFirstInstanceOfTag(String pStringXml, String pTagName) {
        if(StringUtil.isNullOrEmpty(pStringXml) || StringUtil.isNullOrEmpty(pTagName)) {
            return "";
        }

        // Names are compared lowercased with the US locale and without prefix, so "Status" matches
        // "<ns:STATUS>".
        String tagNameLowercase = pTagName.toLowerCase(Locale.US);
        try {
            XmlPullParser parser = getParser(pStringXml);
            int eventType = parser.next();
            while((eventType != XmlPullParser.END_DOCUMENT) &&
                    !(eventType == XmlPullParser.START_TAG && getElementNameWithoutNamespace(parser).toLowerCase(Locale.US).equals(tagNameLowercase))) {
                eventType = parser.next();
            }

            // At end of document there is no name, so this is empty and the check below fails.
            String tag = getElementNameWithoutNamespace(parser);
            if(eventType == XmlPullParser.START_TAG && tag.toLowerCase(Locale.US).equals(tagNameLowercase)) {
                // nextText requires text-only content. An element with child elements throws, and
                // the catch below turns that into an empty string.
                return parser.nextText();
            }
        } catch(XmlPullParserException | IOException ignore) {}

        return "";
    }

    /**
     * Writes an Epic XML header using the given root tag name and namespace (using the CustomAsyncTask.Namespace)
     * for example, writeRoot("AccountFilterList", Namespace.MyChart_2015_Service) will return
     * <AccountFilterList xmlns="urn:Epic-com:MyChartMobile.2015.Services">.
     *
     * @param rootName The name of the header to write
     * @param namespace The xml namespace of the service
     * @return The root element tag
     */
    @Deprecated
    public static String writeRoot(String rootName, CustomAsyncTask.Namespace namespace) {
        // The element is left open; the caller closes it with closeParent.
        return String.format("<%1$s %2$s>", rootName, getEpicNamespaceProperty(namespace));
    }

    /**
     * Writes an Epic XML header using the given root tag name.
     * For example, writeRoot(AccountFilterList) will return <AccountFilterList xmlns="urn:Epic-com:MyChartMobile.2010.Services">.
     * Note: this is the same as the above method but defaults to using the 2010 namespace.
     *
     * @param pRootObjName The name of the header to write
     * @return The root element tag
     */
    @Deprecated
    public static String writeRoot(String pRootObjName) {
        return writeRoot(pRootObjName, CustomAsyncTask.Namespace.MyChart_2010_Service);
    }

    /**
     * Writes an Epic XML header using the given root tag name and namespace name.
     * For example, writeRoot("ProxyInfo", "MyChartMobile.2010.Services") will return
     * <ProxyInfo xmlns="urn:MyChartMobile.2010.Services">
     *
     * @param pRootObjName The name of the header to write.
     * @param pNamespace The xml namespace of the service.
     * @return The root element tag.
     */
    @Deprecated
    public static String writeRoot(String pRootObjName, String pNamespace) {
        // A blank root name gives an empty string instead of an unnamed tag.
        if(StringUtils.isNullOrWhiteSpace(pRootObjName)) {
            return "";
        }

        if(StringUtils.isNullOrWhiteSpace(pNamespace)) {
            return writeParent(pRootObjName);
        }

        // Unlike the enum overloads, the namespace goes straight after "urn:" with no further
        // prefix.
        return String.format("<%s xmlns=\"urn:%s\">", pRootObjName, pNamespace);
    }

    /**
     * Writes an opening XML tag for the given parent name.
     *
     * @param tagName The tag name to use
     * @return The constructed tag
     */
    @Deprecated
    public static String writeParent(String tagName) {
        return writeParent(tagName, "");
    }

    /**
     * Writes an opening XML tag for the given parent name and attributes
     *
     * @param tagName The tag name to use
     * @param attributes String representation of the attributes to be added to the tag
     * @return The constructed tag
     */
    @Deprecated
    public static String writeParent(String tagName, String attributes) {

        // attributes must not be null. An empty string gives a tag with no trailing space.
        if (attributes.isEmpty())
            return String.format("<%s>", tagName);
        else
            return String.format("<%s %s>", tagName, attributes);
    }

    /**
     * Closes an XML tag with the given name
     *
     * @param tagName The tag name to close
     * @return The closing XML tag: </ + tagName + >
     */
    @Deprecated
    public static String closeParent(String tagName) {
        return String.format("</%s>", tagName);
    }

    /**
     * Writes the given value with the given tag to XML.
     *
     * @param tagName The tag name to use
     * @param value The value to be written
     * @return The constructed XML
     */
    @Deprecated
    public static String writeTag(String tagName, String value) {
        return writeTag(tagName, value, "");
    }

    /**
     * Writes the given value with the given tag to XML
     *
     * @param tagName The tag name to use
     * @param value The value to be written
     * @param attribute String of attributes
     * @return Valid XML string
     */
    @Deprecated
    public static String writeTag(String tagName, String value, String attribute)
    {
        // The value is inserted as given, so markup characters in it must already be encoded, e.g.
        // with replaceSpecialCharacters(value, false). A blank attribute string writes no
        // attribute.
        if (StringUtils.isNullOrWhiteSpace(attribute))
            return String.format("<%s>%s</%s>", tagName, value, tagName);
        else
            return String.format("<%s %s>%s</%s>", tagName, attribute, value, tagName);
    }
    /**
     * Writes the given value with the given tag to XML using the given namespace (using the CustomAsyncTask.Namespace)
     * for example, writeTag("JunkData", "1234", Namespace.MyChart_2015_Service) will return
     * <JunkData xmlns="urn:Epic-com:MyChartMobile.2015.Services">1234</JunkData>.
     *
     * @param tagName The tag name to use
     * @param value The value to be written
     * @param namespace The xml namespace of the service
     * @return The constructed XML
     */
    @Deprecated
    public static String writeTag(String tagName, String value, CustomAsyncTask.Namespace namespace) {
        return writeTag(tagName, value, getEpicNamespaceProperty(namespace));
    }

    /**
     * Given a namespace, this method will construct the entire xmlns property for writing values.
     * The output format is as follows: {@code  xmlns="urn:Epic-com:NamespaceName" }.
     *
     * @param namespace The xml namespace of the service
     * @return The constructed XML
     */
    public static String getEpicNamespaceProperty(CustomAsyncTask.Namespace namespace) {
        // Yields xmlns="..." with no leading space, so it can be passed straight to writeTag or
        // writeRoot as the attribute text.
        return String.format(XMLNS_PROPERTY_FORMAT, getEpicNamespace(namespace));
    }

    /**
     * Given a namespace, this method will construct a string representation of that namespace, as written
     * literally in the Epic namespace XML property (minus the "xmlns=" and quotes surrounding it).
     *
     * @param namespace The xml namespace of the service
     * @return The namespace name
     */
    public static String getEpicNamespace(CustomAsyncTask.Namespace namespace) {
        String namespaceName;
        // namespace must not be null, because switching on a null enum throws
        // NullPointerException. Any value without its own case, including the 2010 one, falls back
        // to nameSpace2010.
        switch(namespace) {
            case MyChart_2018_Service:
                namespaceName = nameSpace2018;
                break;
            case MyChart_2017_Service:
                namespaceName = nameSpace2017;
                break;
            case MyChart_2016_Service:
                namespaceName = nameSpace2016;
                break;
            case MyChart_2015_Service:
                namespaceName = nameSpace2015;
                break;
            case MyChart_2014_Service:
                namespaceName = nameSpace2014;
                break;
            case MyChart_2013_Service:
                namespaceName = nameSpace2013;
                break;
            case MyChart_2012_Service:
                namespaceName = nameSpace2012;
                break;
            case MyChart_2011_Service:
                namespaceName = nameSpace2011;
                break;
            case MyChart_2010_Service:
                //fall through to default
            default:
                namespaceName = nameSpace2010;
                break;
        }

        // EPIC_NAMESPACE_FORMAT places the name after a fixed urn prefix.
        return String.format(EPIC_NAMESPACE_FORMAT, namespaceName);
    }

    /**
     * Populates the map depending on if the XML is in a key value format or not.
     *
     * @param endKeyValuePairsTagName The end tag name to stop reading from.
     * @param keyTagName The tag name in the XML that will represent the key.
     * @param valueTagName The tag name in the XML that will represent the value.
     * @param parser The pull xml parser which is parsing the XML.
     * @param valuesMap The map we will populate with key value pairs.
     * @return The populated map.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static Map<String, String> populateMap(String endKeyValuePairsTagName, String keyTagName, String valueTagName,
                                            XmlPullParser parser, Map<String, String> valuesMap)
                                            throws XmlPullParserException, IOException
    {
        String key = "";

        // A supplied map is cleared first, so its old entries are replaced, not merged, and the
        // same instance is returned.
        if (valuesMap == null) {
            valuesMap = new HashMap<String, String>();
        } else {
            valuesMap.clear();
        }

        // Stops on the end tag named endKeyValuePairsTagName, ignoring case and prefix, or at end
        // of document. The parser is left on that event.
        int eventType = parser.next();
        while (!(eventType == XmlPullParser.END_TAG && getElementNameWithoutNamespace(parser).equalsIgnoreCase(endKeyValuePairsTagName))
                && eventType != XmlPullParser.END_DOCUMENT) {
            if ((eventType == XmlPullParser.START_TAG && getElementNameWithoutNamespace(parser).equalsIgnoreCase(keyTagName))) {
                // nextText leaves the parser on the key's end tag, and the next() below moves past
                // it.
                key = parser.nextText();
            } else if ((eventType == XmlPullParser.START_TAG && getElementNameWithoutNamespace(parser).equalsIgnoreCase(valueTagName))) {
                // Keys are stored upper-cased with the US locale, so key "Color" and value "red"
                // give the entry "COLOR" = "red". A value before any key goes under the empty key,
                // and a repeated key keeps its last value.
                valuesMap.put(key.toUpperCase(Locale.US), parser.nextText());
            }

            eventType = parser.next();
        }
        return valuesMap;
    }

    /**
     * Parses the given string, building a map of key-value pairs which it adds to the given map
     *
     * @param endKeyValuePairsTagName The end tag name to stop reading from.
     * @param keyTagName The tag name in the XML that will represent the key.
     * @param valueTagName The tag name in the XML that will represent the value.
     * @param pStringXml The xml stored in a String.  Used to construct the pull parser.
     * @param valuesMap The map we will poplate with key value pairs.
     * @return The map of key-value pairs that have been parsed
     */
    public static Map<String, String> parseMap(String endKeyValuePairsTagName, String keyTagName,
                                               String valueTagName, String pStringXml,
                                               Map<String, String> valuesMap) {
        try {
            XmlPullParser parser = getParser(pStringXml);
            return populateMap(endKeyValuePairsTagName, keyTagName, valueTagName, parser, valuesMap);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null on a parse or I/O error, even though a supplied map may already have been
        // cleared and partly filled.
        return null;
    }

    /**
     * General parse method for arrays of type string. Start this method immediately after the opening Array.
     *
     * @param parser Parser to parse with.
     * @param tag Beginning tag for the current element.
     * @param items Collection to store parsed items into.
     * @param endTag End tag for the current element.
     * @return The result of the parse.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static int parseStringArray(XmlPullParser parser, int tag, Collection<String> items, String endTag)
            throws XmlPullParserException, IOException {
        // tag must be the parser's current event. The loop ends on END_DOCUMENT or on the endTag
        // end tag, and that event is returned so the caller can continue from it.
        while(checkParseLoop(parser, tag, endTag)) {
            // Only elements whose local name is "string", in any case, are collected; others are
            // skipped.
            if (tag == XmlPullParser.START_TAG && getElementNameWithoutNamespace(parser).toLowerCase(Locale.US).equals("string")) {
                String item = parser.nextText();
                items.add(item);
            }
            tag = parser.next();
        }
        return tag;
    }

    /**
     * Gets the name of the node without the namspace included.
     *
     * @param parser The parser to get the name of a node.
     * @return The name of the node without the namespace (if any).
     */
    public static String getElementNameWithoutNamespace(XmlPullParser parser) {
        String tagName = parser.getName();

        if(tagName != null) {
            // Keeps the part after the last colon: "a:Item" gives "Item". Names without a colon
            // stay as they are.
            String[] tagSplit = tagName.split(":");
            if (tagSplit.length > 1) {
                tagName = tagSplit[tagSplit.length - 1];
            }
        } else {
            // Events without a name, such as text or end of document, give an empty string so
            // callers can compare without null checks.
            tagName = "";
        }

        return tagName;
    }

    /**
     * Make sure parse operation continues unless we have an end document or an end tag for the passed in tag.
     *
     * @param parser Parser to parse with.
     * @param tag Beginning tag for the current element.
     * @param endTag End tag for the current element.
     * @return True or false on whether the end of the tag has been reached.
     */
    public static boolean checkParseLoop(XmlPullParser parser, int tag, String endTag) {
        if(tag == XmlPullParser.END_DOCUMENT) {
            return false;
        }

        // Continues on every event except an end tag whose local name matches endTag, ignoring
        // case.
        return tag != XmlPullParser.END_TAG || !getElementNameWithoutNamespace(parser).equalsIgnoreCase(endTag);
    }

    /**
     * Checks to see whether the element in a NIL object or not.
     *
     * @param parser The XMLPullParser that is currently running.
     * @return Whether the element is a NIL object.
     * @throws XmlPullParserException
     */
    public static boolean isNilObject(XmlPullParser parser) throws XmlPullParserException {
        // Must be called on a START_TAG, since isEmptyElementTag throws on other events. True for
        // xsi:nil="true" in any case, or for a self-closing tag such as <A/>; <A></A> does not
        // count.
        return Boolean.valueOf(parser.getAttributeValue(NIL_XML_NAMESPACE, NIL_ATTRIBUTE_NAME)) ||
               parser.isEmptyElementTag();
    }

    /**
     * Replaces the special characters in the given string with their encoded
     * values, or decodes them when decode is true.
     *
     * @param text The text to encode or decode.
     * @param decode Whether to decode instead of encode.
     * @return The encoded or decoded string.
     */
    public static String replaceSpecialCharacters(String text, boolean decode) {
        // Null and whitespace-only text is returned unchanged.
        if (StringUtils.isNullOrWhiteSpace(text)) {
            return text;
        }
        // When encoding, & is replaced first so the entities added afterwards keep their
        // ampersands: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return (decode) ? text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&apos;", "\'")
                : text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("\'", "&apos;");
    }


    /**
     * Fills a collection with Integers from a Soap Microsoft array. Fills by reference.
     *
     * @param parser Parser to parse with.
     * @param tag Beginning tag for the current element.
     * @param items Collection to store parsed items into.
     * @param endTag End tag for the current element.
     * @return The result of the parse.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static int parseIntegerArray(XmlPullParser parser, int tag, Collection<Integer> items, String endTag) throws XmlPullParserException, IOException {
        while(checkParseLoop(parser, tag, endTag)) {
            if (tag == XmlPullParser.START_TAG && getElementNameWithoutNamespace(parser).toLowerCase(Locale.US).equals("int")) {
                // Text that is not a whole decimal number, including empty text or text with
                // spaces, throws NumberFormatException out of this method.
                int item = Integer.valueOf(parser.nextText());
                items.add(item);
            }
            tag = parser.next();
        }
        return tag;
    }

    /**
     * Writes the XML Header
     *
     * @return The XML Header
     */
    public static  String writeHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    }

    /**
     * Not final: getEpicNamespace reads these at each call, so reassigning one changes every
     * namespace written afterwards.
     */
    public static String nameSpace2018 = "MyChartMobile.2018.Services";
    public static String nameSpace2017 = "MyChartMobile.2017.Services";
    public static String nameSpace2016 = "MyChartMobile.2016.Services";
    public static String nameSpace2015 = "MyChartMobile.2015.Services";
    public static String nameSpace2014 = "MyChartMobile.2014.Services";
    public static String nameSpace2013 = "MyChartMobile.2013.Services";
    public static String nameSpace2012 = "MyChartMobile.2012.Services";
    public static String nameSpace2011 = "MyChartMobile.2011.Services";
    public static String nameSpace2010 = "MyChartMobile.2010.Services";
}
