/*
 * Buffers audit entries and sends them to the server as one XML document, either automatically
 * once five have gathered or when a caller asks, and can end the session afterwards. writeLogs
 * serializes the entries and they are posted in the background. The buffer is emptied right after
 * posting, without waiting for the reply.
 */
package epic.mychart.android.library.general;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditLog {
    private final ArrayList<AuditLogItem> logs;
    private static final int MAX_AUDITS = 5;
    
    public AuditLog() {
        logs = new ArrayList<AuditLogItem>(MAX_AUDITS);
    }
    
    public void addLog(AuditLogItem log) {
        logs.add(log);
        // With MAX_AUDITS at 5, adding the fifth entry posts all five and empties the buffer, so
        // the size stays below 5 between calls.
        if (logs.size() >= MAX_AUDITS) {
            submitLogs(false);
        }
    }

    /**
     * Submit all the logs in this AuditLog.
     * @param doClearSession - Whether to end the session when the log has been submitted.
     */
    public void submitLogs(final boolean doClearSession) {
        // With nothing to send, the session is cleared at once. Otherwise clearing waits until the
        // request finishes or fails, and happens then only if Session.getUser() is null at that
        // point.
        if (size() == 0) {
            if (doClearSession) {
                Session.clear();
            }
        } else {
            String xml = writeLogs();

            CustomAsyncTask asyncTask = new CustomAsyncTask<>(null, new IAsyncListener<String>() {
                @Override
                public void onTaskCompleted(String message) {
                    if (doClearSession && Session.getUser() == null) {
                        Session.clear();
                    }
                }

                @Override
                public void onTaskFailed(CallInformation callInfo) {
                    if (doClearSession && Session.getUser() == null) {
                        Session.clear();
                    }
                }
            });
            asyncTask.setShowDialog(false);
            asyncTask.postBackground("logAudit", xml);
            // Cleared right after posting because the XML string already holds the entries; a
            // failed post does not put them back.
            logs.clear();
        }
    }

    /**
     * Get a copy of the logs stored and clear the internal logs.
     *
     * @return - The copy of the logs stored.
     */
    public List<AuditLogItem> getAndClearLogs() {
        // Copy first, then clear, so the clear does not affect the returned list.
        List<AuditLogItem> copyOfLogs = new ArrayList<>(logs);
        logs.clear();
        return copyOfLogs;
    }

    private String writeLogs() {
        StringBuilder xml = new StringBuilder(100);

        xml.append(XmlUtil.writeRoot("AuditLog", CustomAsyncTask.Namespace.MyChart_2010_Service));

        xml.append(XmlUtil.writeParent("Logs"));

        for (AuditLogItem log : logs) {
            xml.append(log.writeLog());
        }

        xml.append(XmlUtil.closeParent("Logs"));
        // The document's TimeStamp is the submit time, separate from each entry's own creation
        // time.
        xml.append(XmlUtil.writeTag("TimeStamp", DateUtil.dateToString(null, new Date(), DateUtil.DateFormatType.SERVER)));
        xml.append(XmlUtil.closeParent("AuditLog"));

        return xml.toString();
    }

    public int size() {
        return logs.size();
    }
}
