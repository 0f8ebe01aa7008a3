package epic.mychart.android.library.logout;

import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;

import java.io.IOException;
import java.util.List;

/**
 * An object and supplemental methods for passing logout and other audit log information to the
 * MyChart 2018 service.
 */

public class LogoutRequest {
    private String _timeStamp;
    private List<AuditLogItem> _auditLogItems;

    /**
     * @param timestamp The timestamp of the user's activity.
     */
    public LogoutRequest(String timestamp) {
        this._timeStamp = timestamp;
        // A null list means the request carries no audit items.
        this._auditLogItems = null;
    }

    /**
     * @param timestamp The timestamp of the user's activity
     * @param auditLogItems The list of audit log entries to be flushed
     */
    public LogoutRequest(String timestamp, List<AuditLogItem> auditLogItems) {
        this._timeStamp = timestamp;
        this._auditLogItems = auditLogItems;
    }

    /**
     * Serialize this object into an XML string.
     *
     * @return The XML blob
     * @throws IOException If writing the XML fails
     */
    public String getXml() throws IOException {
        // Tags are written in this order, so the order of these calls fixes the element order in
        // the XML.
        CustomXmlSerializer writer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2018_Service);
        writer.startDocument();
        writer.startTag("LogoutRequest");

        // TimeStamp
        writer.writeTag("TimeStamp", this._timeStamp);

        // Type
        writer.writeTag("Type", String.valueOf(AuditLogItem.LogType.Logout.getValue()));

        // Action
        writer.writeTag("Action", String.valueOf(AuditLogItem.CommandActionType.Put.getValue()));

        // Comment
        writer.writeTag("Comment", "Logout");

        // LogoutAuditItems
        if (_auditLogItems != null && _auditLogItems.size() > 0) {
            writer.startTag("LogoutAuditItems");

            for (AuditLogItem logEntry : _auditLogItems) {
                // Each item writes its own elements inside the wrapper.
                logEntry.writeLog(writer);
            }

            writer.endTag("LogoutAuditItems");
        }

        writer.endTag("LogoutRequest");
        writer.endDocument();

        return writer.toString();
    }

}
