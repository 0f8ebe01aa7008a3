package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes the XML the library's parsers read, and reads elements out of the XML it sends. */
final class Xml
{
    private Xml()
    {
    }

    /** The root element in the services namespace of the given year. */
    static String root(String name, int year, String... children)
    {
        return "<" + name + " xmlns=\"urn:Epic-com:MyChartMobile." + year + ".Services\">" + String.join("", children) + "</" + name + ">";
    }

    /** An element with escaped text, or an empty one for null. */
    static String el(String name, Object value)
    {
        return value == null ? "<" + name + "/>" : "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    /** An element holding the given child elements as they are. */
    static String parent(String name, String... children)
    {
        return "<" + name + ">" + String.join("", children) + "</" + name + ">";
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String text)
    {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The unescaped text of the first element with this name (any prefix), or null. */
    static String first(String xml, String name)
    {
        List<String> all = all(xml, name);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The unescaped contents of every element with this name (any prefix), in order. */
    static List<String> all(String xml, String name)
    {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:\\w+:)?" + name + ">)", Pattern.DOTALL).matcher(xml);
        while (matcher.find())
        {
            values.add(matcher.group(1) == null ? "" : unescape(matcher.group(1)));
        }
        return values;
    }
}
