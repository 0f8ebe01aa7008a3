package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.Secrets;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.TicketEncryption;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.net.ssl.SSLException;

/**
 * Contains information about the user's call. Such as: url, xml, HTTP status code, the exception information (if any),
 * and connectivity metadata for reporting.
 */
public class CallInformation
{
    private String url;
    private String method;
    private String xml;
    private int statusCode;
    private String statusString;
    private Throwable e;
    private boolean isResponseSet;
    private boolean supressWarning;
    private Object result;

    // Fields for connectivity metadata.
    private String connectivity;
    private String dataType;

    /**
     * Constructor.
     */
    public CallInformation()
    {
        this.url = "";
        this.method = "";
        this.xml = "";
        // -1 means no status has been read yet.
        this.statusCode = -1;
        this.statusString = "";
        this.e = null;
        this.isResponseSet = false;
        this.supressWarning = false;
    }

    /**
     * Constructor that uses an exception argument to initialize the object.
     *
     * @param e The exception associated with the call to the server.
     */
    public CallInformation(Exception e)
    {
        this();
        setException(e);
    }

    /**
     * Header read from an authentication response when the H2G feature is on.
     */
    private static final String COMMUNITY_LINK_STATUS = "COMMUNITY_LINK_STATUS";

    /**
     * Reads the status and, if the response is OK, the body from the connection.
     *
     * @param connection The connection that was just created to make a request.
     * @param updateTicket If this is provided, will update the ticket held by the Session object. This should only be
     * specified when the connection is a response to authentication.
     */
    public void setAllFromResponse(HttpURLConnection connection, boolean updateTicket)
    {

        // Status is read before the body. A failure here is stored as the exception, which keeps
        // isResponseOk false.
        setStatusFromResponse(connection);
        // Set before isResponseOk, which requires it.
        isResponseSet = true;

        if (isResponseOk())
        {
            if (updateTicket)
            {
                // The ticket is taken only from successful responses that the caller marks as
                // authentication.
                updateTicket(connection);

                if(Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.H2G_ENABLED))
                {
                    // Otherwise it keeps its earlier value, which starts as "".
                    communityLinkStatusString = connection.getHeaderField(COMMUNITY_LINK_STATUS);
                }
            }

            collectResponse(connection);
        }
    }

    /**
     * Sets the XML value of the current object.
     * Optionally, can set that a response has been set, even if there was no response.
     *
     * @param xml The XML to set.
     * @param setResponse If true and the XML is not blank, will consider a response to be set.
     */
    public void setAllFromResult(String xml, boolean setResponse)
    {
        this.xml = xml;
        // Whitespace-only XML is still stored, but it does not mark a response. A marked result
        // counts as status 200, so isResponseOk is true unless an exception is set.
        if (setResponse && !StringUtils.isNullOrWhiteSpace(xml))
        {
            isResponseSet = true;
            statusCode = 200;
        }
    }

    /**
     * Clears the call information.
     */
    public void clear()
    {
        // method, supressWarning and communityLinkStatusString are not reset. connectivity and
        // dataType become "", so the report writes "" instead of "NULL" for them.
        this.url = "";
        this.xml = "";
        this.statusCode = -1;
        this.statusString = "";
        this.e = null;
        this.isResponseSet = false;
        this.result = null;
        this.connectivity = "";
        this.dataType = "";
    }

    /**
     * Stores the ticket from the "X-Epic-Authenticator" header in the Session, encrypted if an encryption method is set.
     */
    private void updateTicket(HttpURLConnection connection)
    {
        String maybeNewTicket = connection.getHeaderField("X-Epic-Authenticator");
        if (!StringUtils.isNullOrWhiteSpace(maybeNewTicket))
        {
            // When the session has an encryption method, the ticket is stored encrypted. The
            // method text is parsed with Integer.valueOf, so non-numeric text throws
            // NumberFormatException.
            Session.add("keep_sTicket", !StringUtil.isNullOrEmpty(Session.getEncryptionMethod())
                    ? TicketEncryption.Encrypt(maybeNewTicket, TicketEncryption.TicketEncryptionMethod.parse(
                            Integer.valueOf(Session.getEncryptionMethod()).intValue()))
                    : maybeNewTicket);
        }
    }

    /**
     * Uses a char array and StringBuilder to create the XML from the response.
     *
     * @param connection The HTTP connection to pull the response from.
     */
    private void collectResponse(HttpURLConnection connection)
    {
        if(null == connection)
        {
            return;
        }
        InputStream inputStream = null; // InputStream to receive binary response.
        BufferedInputStream bufferedInputStream = null; // Buffered stream to wrap inputStream.
        InputStreamReader isr = null;  // Parses stream as text encoded in a charset.
        try
        {
            inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8 * 1024];
            int read;

            // Use the first two bytes to determine the charset to use.
            //   If byte[0]=0xFE and byte[1]=0xFF, then UTF-16BE
            //   If byte[0]=0xFF and byte[1]=0xFE, then UTF-16LE
            //   The default is UTF-8.
            bufferedInputStream.mark(2);
            // Peeks at up to two bytes. reset puts them back, so the reader still sees the byte
            // order mark.
            int b0 = bufferedInputStream.read();
            // An empty body gives b0 == -1. No reader is made, and xml becomes "".
            if (b0 >= 0)
            {
                int b1 = bufferedInputStream.read();
                bufferedInputStream.reset();
                if (b0 == 0xFE && b1 == 0xFF || b0 == 0xFF && b1 == 0xFE)
                    isr = new InputStreamReader(bufferedInputStream, AndroidApi.UTF_16);
                else
                    isr = new InputStreamReader(bufferedInputStream, AndroidApi.UTF_8);
            }
            if (null != isr)
            {
                while ((read = isr.read(buffer)) > -1)
                {
                    sb.append(buffer, 0, read);
                }
            }
            xml = sb.toString();
            // By default the result is the raw body text.
            result = xml;
        }
        catch (IOException e)
        {
            // On a read error xml keeps its earlier value, and the stored exception makes
            // isResponseOk false.
            setException(e);
        }
        finally
        {
            // Closed in the reverse order of creation. Any of these may still be null if opening
            // failed.
            GenericUtil.closeCloseable(isr);
            GenericUtil.closeCloseable(bufferedInputStream);
            GenericUtil.closeCloseable(inputStream);
        }
    }

    /**
     * Sets the code int and server response String.
     */
    private void setStatusFromResponse(HttpURLConnection connection)
    {
        if (null != connection)
        {
            try
            {
                this.statusCode = connection.getResponseCode();
                this.statusString = connection.getResponseMessage();
            }
            catch (Exception e)
            {
                // statusCode then keeps its earlier value, -1 for a new object.
                setException(e);
            }
        }

    }

    /**
     * Checks the current object for whether a response exists and whether it was successful.
     *
     * @return True if there is a valid server response and no exception; false otherwise.
     */
    public boolean isResponseOk()
    {
        // Success spans 200 through 299 inclusive.
        return isResponseSet && e == null && statusCode >= 200 && statusCode < 300;
    }

    /**
     * Checks whether there is an exception associated with this call information.
     *
     * @return True if there is an exception; false otherwise.
     */
    public boolean isException()
    {
        return e != null;
    }

    /**
     * Checks whether the exception associated with this call information is a security exception.
     *
     * @return True if there is a security exception; false otherwise.
     */
    public boolean isSecurityException()
    {
        return isSecurityException(e);
    }

    /**
     * Checks the throwable to determine if it is, or is the result of, a security exception.
     *
     * @param ex Pass in an exception to test for security exception status. A null value will result in a false being
     * returned.
     * @return True if it is the result of a security exception, and false otherwise.
     */
    private boolean isSecurityException(Throwable ex)
    {
        if (ex == null)
        {
            return false;
        }
        // Follows the cause chain, so an SSLException wrapped in an IOException still counts.
        // Recursion ends at a null cause.
        return ex instanceof GeneralSecurityException || ex instanceof SSLException || isSecurityException(ex.getCause());
    }

    /**
     * Gets the exception associated with the current call to the server.
     */
    public Throwable getException()
    {
        return e;
    }

    /**
     * Sets the exception associated with the current call to the server.
     */
    public void setException(Throwable value)
    {
        e = value;
    }

    /**
     * Gets the method String.
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * Sets the method String.
     */
    public void setMethod(String value)
    {
        method = value;
    }

    /**
     * Gets the XML String.
     */
    public String getXML()
    {
        return xml;
    }
    /**
     * Gets the status string from the connection response.
     */
    public String getStatusString()
    {
        return statusString;
    }

    /**
     * Gets the status code from the connection response.
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Manually sets the status code for the call.
     */
    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    /**
     * Gets the URL of the server.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the URL of the server.
     */
    public void setUrl(String value)
    {
        url = value;
    }

    /**
     * Gets the result object.
     */
    public Object getResult()
    {
        return this.result;
    }

    /**
     * Sets the result object.
     */
    public void setResult(Object result)
    {
        this.result = result;
    }

    /**
     * Sets whether the user should be alerted about this call info in particular.
     *
     * @param value True to hide warnings, false otherwise.
     */
    public void setSupressWarning(boolean value)
    {
        supressWarning = value;
    }

    /**
     * Determines whether warnings should be hidden for this CallInfo.
     *
     * @return True if warnings should be hidden, false otherwise.
     */
    public boolean getSupressWarning()
    {
        return supressWarning;
    }

    /**
     * Pulls connectivity metadata from the activity so that we can get device connection info for error reporting.
     */
    public void prepareReport(Activity activity)
    {
        // Only log what data type you are using for connection, all we care is if
        // it has connectivity or not. Not where the request is going.
        NetworkInfo networkInfo = NetworkUtil.getNetworkInfo(activity);
        if (networkInfo != null)
        {
            // With no network info, both fields keep their earlier values. On a new object that is
            // null, which the report writes as "NULL".
            connectivity = networkInfo.getDetailedState().name();
            dataType = networkInfo.getTypeName();
        }
    }

    private String communityLinkStatusString = "";

    /**
     * Gets the H2G status of the session.
     *
     * @return The H2G status, if any, of the session.
     */
    public String getCommunityLinkStatusString()
    {
        return communityLinkStatusString;
    }

    /**
     * Builds an XML error report from this call's information and stores it as the XML of this object.
     *
     * @return The report XML, or the previous XML if the report could not be written.
     */
    public String sendReport()
    {
        String orgId = CustomStrings.getOrgId();
        if(orgId == null)
        {
            // Stands in for the org ID before login, when none is known yet.
            orgId = "***PRELOGIN***";
        }
        String errorMsg = "";
        String stackString = "";
        // This local string shadows the statusCode field within this method.
        String statusCode = Integer.toString(getStatusCode());

        StackTraceElement[] stackTrace = null;
        if (isException())
        {
            Throwable exception = getException();
            stackTrace = exception.getStackTrace();
            stackString = exception.toString();
            if (!StringUtils.isNullOrWhiteSpace(exception.getMessage()))
            {
                errorMsg = exception.getMessage();
            }
            else
            {
                // A blank message is written as a null value, not an empty one.
                errorMsg = null;
            }
        }
        try
        {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2010_Service);
            serializer.startDocument();
            serializer.startTag("Report");
            serializer.writeTag("OrgID", orgId);
            serializer.writeTag("Method", getMethod());
            serializer.writeTag("URL", getUrl());
            serializer.startTag("ExceptionInfo");
            serializer.writeTag("ToString", stackString); // The exception ToString() Text
            serializer.writeTag("Message", errorMsg);
            serializer.startTag("StackTrace");
            if (stackTrace != null)
            {
                for (StackTraceElement element : stackTrace)
                {
                    serializer.writeTag("StackTraceElement", element.toString());
                }
            }
            serializer.endTag("StackTrace");
            serializer.endTag("ExceptionInfo");
            serializer.writeTag("HttpStatusCode", statusCode);
            serializer.writeTag("HttpStatus", getStatusString());
            serializer.writeTag("ConnectionStatus", connectivity != null ? connectivity : "NULL");
            serializer.writeTag("ConnectionType", dataType != null ? dataType : "NULL");
            serializer.writeTag("TimeStamp", DateUtil.dateToString(null, new Date(), DateUtil.DateFormatType.SERVER));
            serializer.writeTag("OSVersion", Build.VERSION.RELEASE);
            serializer.writeTag("DeviceModel", Build.MODEL);
            serializer.writeTag("AppVersion", Secrets.getVersion());
            serializer.endTag("Report");
            serializer.endDocument();

            // The report replaces the response XML, so getXML afterwards returns the report.
            xml = serializer.toString();
        }
        catch (IOException ex)
        {
            // Keep the previous XML.
        }
        return xml;
    }
}
