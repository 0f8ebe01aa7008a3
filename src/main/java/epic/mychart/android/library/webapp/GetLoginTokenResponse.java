/*
 * Holds a login-token reply: a redirect URL, a flag that picks POST or plain redirect, a list of
 * allowed hosts, and SSO name/value parameters. WebPageService.createMyChartUrlForMode builds one
 * with XmlUtil.parseObject on the web service result, which calls parse to fill the fields. The
 * Parcel constructor and writeToParcel carry the same four fields in one fixed order.
 * getUriEncodedSsoPostData turns the parameters into a form-encoded POST body.
 */
package epic.mychart.android.library.webapp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetLoginTokenResponse implements IParcelable, WebPageService.IMyChartUrlResponse {
    private final List<String> _allowedHosts = new ArrayList<>();
    private boolean _isSSOPost;
    private String _redirectURL = "";
    private final List<Parameter> _ssoParams = new ArrayList<>();

    public GetLoginTokenResponse() {}

    /**
     * Reads the fields in the order writeToParcel writes them (hosts, flag, URL, parameters);
     * changing either side alone misreads every later field.
     */
    public GetLoginTokenResponse(Parcel in) {
        in.readStringList(_allowedHosts);
        // The flag travels as a one-element array, so the read array must also have length one to
        // match what writeBooleanArray wrote.
        boolean[] isSSOPostArray = new boolean[1];
        in.readBooleanArray(isSSOPostArray);
        _isSSOPost = isSSOPostArray[0];
        _redirectURL = in.readString();
        // Parameter's class loader lets readList rebuild each entry as a Parameter.
        in.readList(_ssoParams, Parameter.class.getClassLoader());
    }

    @SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
    @Override
    public void parse(XmlPullParser parser, String outerNodeName) throws XmlPullParserException, IOException {
        // Starts at the event after the outer start tag and runs while XmlUtil.checkParseLoop
        // returns true for outerNodeName.
        int event = parser.next();

        while (XmlUtil.checkParseLoop(parser, event, outerNodeName)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with a fixed locale makes the match case-insensitive, so
                // "RedirectURL" and "redirectUrl" both hit; tags not listed are skipped.
                String tagName = XmlUtil.getElementNameWithoutNamespace(parser).toLowerCase(Locale.US);
                switch (tagName) {
                    case "redirecturl":
                        String redirectURL = parser.nextText();
                        // Null or empty text is stored as "", so the URL read here is never null.
                        if (StringUtil.isNullOrEmpty(redirectURL)) {
                            redirectURL = "";
                        }
                        setRedirectURL(redirectURL);
                        break;
                    case "isssopost":
                        String isSSOPost = parser.nextText();
                        boolean isSSOPostValue = false;
                        if (!StringUtil.isNullOrEmpty(isSSOPost)) {
                            // Boolean.valueOf gives true only for "true" in any letter case; text
                            // such as "1" or "yes" gives false.
                            isSSOPostValue = Boolean.valueOf(isSSOPost);
                        }
                        setSSOPost(isSSOPostValue);
                        break;
                    case "allowedhosts":
                        // Old hosts are dropped before XmlUtil.parseStringArray refills the same
                        // final list.
                        _allowedHosts.clear();
                        XmlUtil.parseStringArray(parser, event, _allowedHosts, "AllowedHosts");
                        break;
                    case "ssoparams":
                        List<Parameter> ssoParams = XmlUtil.parseList(parser, "Parameter", "SSOParams", Parameter.class).getObjectList();
                        setSsoParams(ssoParams);
                        break;
                }
            }
            event = parser.next();
        }
    }

    /**
     * @return A List of allowed hosts
     */
    @NonNull
    @Override
    public List<String> getAllowedHosts() {
        return _allowedHosts;
    }

    /**
     * @return True if the response is for a POST, false if the response is for a redirect
     */
    @Override
    public boolean isSsoPost() {
        return _isSSOPost;
    }

    private void setSSOPost(boolean isSSOPost) {
        _isSSOPost = isSSOPost;
    }

    /**
     * @return The redirect URL
     */
    @NonNull
    public String getRedirectURL() {
        return _redirectURL;
    }

    private void setRedirectURL(String redirectURL) {
        _redirectURL = redirectURL;
    }

    /**
     * @return The SSO Parameters
     */
    @NonNull
    public List<Parameter> getSsoParams() {
        return _ssoParams;
    }

    /**
     * Copies into the existing final list rather than replacing it, so any list reference handed
     * out by getSsoParams stays the live one.
     */
    private void setSsoParams(List<Parameter> ssoParams) {
        _ssoParams.clear();
        _ssoParams.addAll(ssoParams);
    }

    @NonNull
    @Override
    public String getUriEncodedSsoPostData() {
        List<Parameter> ssoParams = getSsoParams();
        if (ssoParams != null && ssoParams.size() > 0) {
            List<String> parameters = new ArrayList<>(ssoParams.size());
            for(Parameter param : ssoParams) {
                parameters.add(param.toUriEncodedString());
            }
            return TextUtils.join("&", parameters);
        } else {
            return "";
        }
    }

    @Override
    public String getMyChartUrl() {
        // The MyChart URL is the same redirect URL that getRedirectURL returns.
        return _redirectURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay in step with the Parcel constructor.
        dest.writeStringList(_allowedHosts);
        dest.writeBooleanArray(new boolean[]{_isSSOPost});
        dest.writeString(_redirectURL);
        dest.writeList(_ssoParams);
    }

    public static final Parcelable.Creator<GetLoginTokenResponse> CREATOR = new Parcelable.Creator<GetLoginTokenResponse>() {
        @Override
        public GetLoginTokenResponse createFromParcel(Parcel in) {
            return new GetLoginTokenResponse(in);
        }

        @Override
        public GetLoginTokenResponse[] newArray(int size) {
            return new GetLoginTokenResponse[size];
        }
    };
}
