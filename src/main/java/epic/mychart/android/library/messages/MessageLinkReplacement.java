package epic.mychart.android.library.messages;

/**
 * The position of a link in a message body after its markup was replaced by the link text, with
 * the URL it opens.
 */
class MessageLinkReplacement
{
    private final int _start;
    private final int _end;
    private final String _url;
    private final boolean _isDeepLink;

    /**
     * @param start The index of the first character of the link text.
     * @param end The index after the last character of the link text.
     * @param url The URL the link opens.
     * @param isDeepLink Whether the URL is an epichttp deep link rather than a web address.
     */
    MessageLinkReplacement(int start, int end, String url, boolean isDeepLink)
    {
        _start = start;
        _end = end;
        _url = url;
        _isDeepLink = isDeepLink;
    }

    int getStart()
    {
        return _start;
    }

    int getEnd()
    {
        return _end;
    }

    String getUrl()
    {
        return _url;
    }

    boolean isDeepLinkUrl()
    {
        return _isDeepLink;
    }
}
