package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.custominterfaces.IObject;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The terms and conditions (or the proxy disclaimer) as HTML, read from the text of the
 * response's string element.
 */
public class TermsConditions implements IObject {

    private String _terms;

    public TermsConditions() {
    }

    /**
     * Reads the HTML text of the element the parser is positioned on.
     */
    @Override
    public void parse(XmlPullParser xpp, String sourceTag) throws XmlPullParserException, IOException {
        _terms = xpp.nextText();
    }

    public String getTerms() {
        return _terms;
    }

    public void setTerms(String terms) {
        _terms = terms;
    }
}
