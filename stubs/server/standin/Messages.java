package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Messages: the inbox and sent lists (paged), a message's detail (reading marks it read), its
 * attachments, deleting, the reply check, viewers, the compose settings and sending. State:
 * "messages" (per patient, each with "folder" inbox|sent and "unread"), "messageRecipients",
 * "messageSubjects", "messageAttachmentSettings" and "recipientInboxes" (what the providers and
 * pools got). A provider with a "photo" (Base64 PNG) has it served at /photos?id=.
 */
final class Messages
{
    /** Messages per page of a list. */
    static final int PAGE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private Messages()
    {
    }

    static void register(StandInServer server)
    {
        server.route("POST messages/getInboxMessageList", request -> list(server, request));
        server.route("POST messages/messageDetail", request -> detail(server, request));
        server.route("POST messages/getMessageAttachments", request -> attachments(server, request));
        server.route("POST deleteMessages", request -> delete(server, request));
        server.route("POST message/checkReply", request -> checkReply(server, request));
        server.route("POST messages/getViewers", request -> viewers(server, request));
        server.route("GET medicalAdviceRecipients", request -> medicalAdviceSettings(server, request));
        server.route("GET message/replySettings", request -> replySettings(server, request));
        server.route("POST SendMessage", request -> send(server, request, false));
        server.route("POST sendMessageWithAttachments", request -> send(server, request, true));
        server.route("GET /photos", request -> photo(server, request));
    }

    //region State

    /** The patient's messages, an empty list when the seed has none. */
    private static JsonArray messagesOf(StandInServer server, JsonObject patient)
    {
        JsonObject all = server.state.getAsJsonObject("messages");
        String id = patient.get("id").getAsString();
        if (!all.has(id))
        {
            all.add(id, new JsonArray());
        }
        return all.getAsJsonArray(id);
    }

    private static JsonObject find(JsonArray messages, String id)
    {
        for (JsonElement message : messages)
        {
            if (message.getAsJsonObject().get("id").getAsString().equals(id))
            {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    /** Marks the task of the patient's message done, as booking a time through it does; nothing for an unknown one. */
    static void taskDone(StandInServer server, JsonObject patient, String messageId, String taskId)
    {
        for (JsonObject task : Home.records(find(messagesOf(server, patient), messageId), "tasks"))
        {
            if (task.get("id").getAsString().equals(taskId))
            {
                task.addProperty("done", true);
            }
        }
    }

    private static boolean flag(JsonObject object, String name)
    {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    private static String folder(Request request)
    {
        return "2".equals(request.xml("MessageFolder")) ? "sent" : "inbox";
    }

    //endregion

    //region Lists and details

    /** One page of a folder, newest first; the tracker's NextItemID is where the page starts. */
    private static Response list(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String folder = folder(request);
        List<JsonObject> inFolder = new ArrayList<>();
        for (JsonElement message : messagesOf(server, patient))
        {
            if (folder.equals(str(message.getAsJsonObject(), "folder", "inbox")))
            {
                inFolder.add(message.getAsJsonObject());
            }
        }
        inFolder.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        String next = request.xml("NextItemID");
        int start = next == null || next.isEmpty() ? 0 : Integer.parseInt(next);
        int end = Math.min(start + PAGE, inFolder.size());
        StringBuilder items = new StringBuilder();
        for (JsonObject message : inFolder.subList(Math.min(start, end), end))
        {
            items.append(parent("Message", message(server, patient, message, false)));
        }
        boolean more = end < inFolder.size();
        JsonObject org = server.state.getAsJsonObject("org");
        String tracker = parent("IncrementalLoadingTracker",
                parent("Organization",
                        el("OrganizationID", org.get("orgId").getAsString()),
                        el("OrganizationName", org.get("name").getAsString()),
                        el("IsExternal", "false")),
                el("NextItemID", more ? String.valueOf(end) : ""),
                el("Done", String.valueOf(!more)));
        return Response.xml(root("GetMessageListResponse", 2017,
                parent("Messages", items.toString()),
                parent("NextMessagesFromCommunity", tracker),
                el("LoadMoreForAllOrgs", String.valueOf(more))));
    }

    /** A message's detail; reading an inbox message marks it read. */
    private static Response detail(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        String id = request.xml("MessageID");
        if ("true".equals(request.xml("IsMessageIDEncrypted")))
        {
            // The stand-in's encrypted form of an id is its Base64 text.
            id = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
        }
        JsonObject message = find(messagesOf(server, patient), id);
        if (message == null)
        {
            return Response.status(404);
        }
        if ("inbox".equals(str(message, "folder", "inbox")))
        {
            message.addProperty("unread", false);
        }
        return Response.xml(root("MessageDetail", 2017, message(server, patient, message, true)));
    }

    /** The child elements of a Message; the detail adds the tasks, viewers and reply settings. */
    private static String message(StandInServer server, JsonObject patient, JsonObject message, boolean detail)
    {
        boolean sent = "sent".equals(str(message, "folder", "inbox"));
        JsonArray attachments = message.has("attachments") ? message.getAsJsonArray("attachments") : new JsonArray();
        JsonArray tasks = message.has("tasks") ? message.getAsJsonArray("tasks") : new JsonArray();
        boolean incomplete = false;
        StringBuilder taskElements = new StringBuilder();
        for (JsonElement element : tasks)
        {
            JsonObject task = element.getAsJsonObject();
            incomplete |= !flag(task, "done");
            taskElements.append(parent("MessageTask",
                    el("Name", task.get("name").getAsString()),
                    el("ObjectID", task.get("id").getAsString()),
                    el("IsCompleted", String.valueOf(flag(task, "done"))),
                    el("Type", task.get("type").getAsString()),
                    task.has("ticketId") ? el("TicketId", task.get("ticketId").getAsString()) : ""));
        }
        JsonObject org = server.state.getAsJsonObject("org");
        JsonObject from = message.has("org") ? message.getAsJsonObject("org") : null;
        StringBuilder out = new StringBuilder();
        out.append(el("ObjectID", message.get("id").getAsString()))
                .append(el("Subject", str(message, "subject", "")))
                .append(el("Body", str(message, "body", "")))
                .append(el("Date", message.get("date").getAsString()))
                .append(el("Read", String.valueOf(sent ? flag(message, "recipientRead") : !flag(message, "unread"))))
                .append(parent("From", sent ? patientRecipient(patient) : recipient(server, patient, message.get("from").getAsString())))
                .append(parent("To", sent ? recipient(server, patient, message.get("to").getAsString()) : patientRecipient(patient)))
                .append(el("HasAttachments", String.valueOf(attachments.size() > 0)))
                .append(el("AttachmentCount", String.valueOf(attachments.size())))
                .append(el("HasIncompleteTask", String.valueOf(incomplete)))
                .append(parent("OrgInfo",
                        el("OrganizationID", from != null ? from.get("id").getAsString() : org.get("orgId").getAsString()),
                        el("OrganizationName", from != null ? from.get("name").getAsString() : org.get("name").getAsString()),
                        el("IsExternal", String.valueOf(from != null))));
        if (detail)
        {
            out.append(el("CanBeReplied", String.valueOf(!sent && flag(message, "canReply"))))
                    .append(el("AllowAttachmentsForReply", "true"))
                    .append(message.has("noteId") ? el("Note_ID", message.get("noteId").getAsString()) : "")
                    .append(el("ShowViewersSetting", "true"))
                    .append(el("ConfidentialMessagingSetting", "false"))
                    .append(taskElements)
                    .append(viewerElements(server, patient));
        }
        return out.toString();
    }

    /**
     * Whom the patient may write to: a provider or pool of "messageRecipients", or a provider that
     * the seed gives the patient elsewhere (a result's recipient, one of the care team, a visit's
     * provider) by its name; null for anyone else.
     */
    private static JsonObject recipientOf(StandInServer server, JsonObject patient, String id)
    {
        JsonObject recipient = server.state.getAsJsonObject("messageRecipients").getAsJsonObject(id);
        if (recipient != null)
        {
            return recipient;
        }
        String patientId = patient.get("id").getAsString();
        List<JsonObject> providers = new ArrayList<>();
        for (JsonObject result : Home.records(server.state.getAsJsonObject("results"), patientId))
        {
            for (JsonObject provider : Home.records(result, "recipients"))
            {
                providers.add(named(provider, "objectID"));
            }
        }
        for (JsonObject provider : Home.records(server.state.getAsJsonObject("careTeam"), patientId))
        {
            providers.add(named(provider, "id"));
        }
        for (JsonObject visit : Home.records(server.state.getAsJsonObject("appointments"), patientId))
        {
            providers.add(named(server.state.getAsJsonObject("apptProviders").getAsJsonObject(str(visit, "provider")), "id"));
        }
        for (JsonObject provider : providers)
        {
            if (id != null && id.equals(str(provider, "id")))
            {
                return provider;
            }
        }
        return null;
    }

    /** A provider record as its id (under the key) and name. */
    private static JsonObject named(JsonObject provider, String key)
    {
        JsonObject named = new JsonObject();
        named.addProperty("id", str(provider, key));
        named.addProperty("name", str(provider, "name"));
        return named;
    }

    /** A provider or pool the patient may write to as a WPMessageRecipient's children. */
    private static String recipient(StandInServer server, JsonObject patient, String id)
    {
        JsonObject recipient = recipientOf(server, patient, id);
        return el("Name", recipient.get("name").getAsString())
                + el("ObjectID", id)
                + (recipient.has("photo") ? el("PhotoUrl", server.baseUrl() + "/photos?id=" + id) : "")
                + el("IsPCP", String.valueOf(flag(recipient, "pcp")))
                + el("RecipTemplate", str(recipient, "template", ""))
                + el("SerID", str(recipient, "serId", ""));
    }

    /** A provider's photo, as its PhotoUrl names it. */
    private static Response photo(StandInServer server, Request request)
    {
        JsonObject recipient = server.state.getAsJsonObject("messageRecipients").getAsJsonObject(String.valueOf(request.query.get("id")));
        if (recipient == null || !recipient.has("photo"))
        {
            return Response.status(404);
        }
        Response response = Response.of(200, "image/png", "");
        response.body = Base64.getDecoder().decode(recipient.get("photo").getAsString());
        return response;
    }

    private static String patientRecipient(JsonObject patient)
    {
        return el("Name", patient.get("name").getAsString()) + el("ObjectID", patient.get("id").getAsString());
    }

    /** Who can read the patient's messages: the patient and every user with access to them. */
    private static String viewerElements(StandInServer server, JsonObject patient)
    {
        String id = patient.get("id").getAsString();
        StringBuilder viewers = new StringBuilder(parent("MessageViewer", el("Name", patient.get("name").getAsString()), el("ID", id)));
        for (JsonElement user : server.state.getAsJsonArray("users"))
        {
            JsonArray patients = user.getAsJsonObject().getAsJsonArray("patients");
            String self = patients.get(0).getAsString();
            if (!self.equals(id) && patients.toString().contains("\"" + id + "\""))
            {
                viewers.append(parent("MessageViewer", el("Name", server.patientById(self).get("name").getAsString()), el("ID", self)));
            }
        }
        return viewers.toString();
    }

    private static Response attachments(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject message = find(messagesOf(server, patient), String.valueOf(request.xml("MessageID")));
        if (message == null)
        {
            return Response.status(404);
        }
        StringBuilder items = new StringBuilder();
        if (message.has("attachments"))
        {
            for (JsonElement element : message.getAsJsonArray("attachments"))
            {
                JsonObject attachment = element.getAsJsonObject();
                items.append(parent("Attachment",
                        el("Label", attachment.get("label").getAsString()),
                        el("FileExtension", attachment.get("ext").getAsString()),
                        el("Data", attachment.get("data").getAsString())));
            }
        }
        return Response.xml(root("GetMessageAttachmentsResponse", 2017, parent("Attachments", items.toString())));
    }

    //endregion

    //region Changes

    private static Response delete(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray messages = messagesOf(server, patient);
        List<JsonObject> doomed = new ArrayList<>();
        for (String id : Xml.all(request.body, "MessageID"))
        {
            JsonObject message = find(messages, id);
            if (message == null)
            {
                return Response.status(404);
            }
            doomed.add(message);
        }
        for (JsonObject message : doomed)
        {
            messages.remove(message);
        }
        return Response.xml(root("DeleteMessagesResponse", 2010, el("Success", "true")));
    }

    /** Status 1 when the patient may reply to the inbox message, 0 otherwise. */
    private static Response checkReply(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonObject message = find(messagesOf(server, patient), String.valueOf(request.xml("MessageID")));
        if (message == null)
        {
            return Response.status(404);
        }
        boolean canReply = "inbox".equals(str(message, "folder", "inbox")) && flag(message, "canReply") && !message.has("org");
        return Response.xml(root("CheckMessageReplyResponse", 2015, el("Status", canReply ? "1" : "0")));
    }

    private static Response viewers(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        return Response.xml(root("GetMessageViewersResponse", 2017,
                parent("Viewers", viewerElements(server, patient)),
                el("ViewerSetting", "1"),
                el("ConfidentialitySetting", "0")));
    }

    private static Response medicalAdviceSettings(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        StringBuilder providers = new StringBuilder();
        StringBuilder pools = new StringBuilder();
        for (String id : server.state.getAsJsonObject("messageRecipients").keySet())
        {
            JsonObject recipient = server.state.getAsJsonObject("messageRecipients").getAsJsonObject(id);
            if (acceptsMessages(recipient))
            {
                ("pool".equals(recipient.get("kind").getAsString()) ? pools : providers).append(parent("WPMessageRecipient", recipient(server, patient, id)));
            }
        }
        StringBuilder subjects = new StringBuilder();
        for (JsonElement subject : server.state.getAsJsonArray("messageSubjects"))
        {
            subjects.append(parent("Category", el("ID", subject.getAsJsonObject().get("id").getAsString()), el("Name", subject.getAsJsonObject().get("name").getAsString())));
        }
        return Response.xml(root("MedicalAdviceSettings", 2010,
                parent("Providers", providers.toString()),
                parent("Pools", pools.toString()),
                parent("Subjects", subjects.toString()),
                parent("AttachmentSettings", attachmentSettings(server))));
    }

    /** Whether new messages may be written to the provider or pool ("acceptsMessages", true when absent). */
    private static boolean acceptsMessages(JsonObject recipient)
    {
        return !recipient.has("acceptsMessages") || recipient.get("acceptsMessages").getAsBoolean();
    }

    private static Response replySettings(StandInServer server, Request request)
    {
        if (server.patient(request) == null)
        {
            return Response.status(401);
        }
        return Response.xml(root("AttachmentSettings", 2011, attachmentSettings(server)));
    }

    private static String attachmentSettings(StandInServer server)
    {
        JsonObject settings = server.state.getAsJsonObject("messageAttachmentSettings");
        StringBuilder images = new StringBuilder();
        for (JsonElement extension : settings.getAsJsonArray("imageExtensions"))
        {
            images.append(el("string", extension.getAsString()));
        }
        StringBuilder videos = new StringBuilder();
        for (JsonElement extension : settings.getAsJsonArray("videoExtensions"))
        {
            videos.append(el("string", extension.getAsString()));
        }
        return el("MaxAllowed", settings.get("maxAllowed").getAsString())
                + el("ImagesAllowed", settings.get("imagesAllowed").getAsString())
                + el("VideosAllowed", settings.get("videosAllowed").getAsString())
                + el("MaxImageSize", settings.get("maxImageKb").getAsString())
                + el("MaxVideoSize", settings.get("maxVideoKb").getAsString())
                + parent("AllowedImageExtensions", images.toString())
                + parent("AllowedVideoExtensions", videos.toString());
    }

    /**
     * Sends a new message or a reply: it stands in the patient's Sent list and in the recipient's
     * inbox. Refused (Success false) without a known recipient, subject or body, for a reply to a
     * message that cannot be replied to, and for attachments beyond the settings.
     */
    private static Response send(StandInServer server, Request request, boolean withAttachments)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray messages = messagesOf(server, patient);
        String to = request.xml("To");
        String subject = request.xml("Subject");
        String body = request.xml("Body");
        String parentId = request.xml("ParentMessageID");
        JsonObject original = parentId == null || parentId.isEmpty() ? null : find(messages, parentId);
        JsonObject recipient = recipientOf(server, patient, to);
        boolean ok = recipient != null && (original != null || acceptsMessages(recipient))
                && subject != null && !subject.trim().isEmpty() && body != null && !body.trim().isEmpty()
                && (original != null ? flag(original, "canReply") && to.equals(str(original, "from", "")) : "11".equals(request.xml("MessageType")));
        JsonArray attachments = new JsonArray();
        if (ok && withAttachments)
        {
            JsonObject settings = server.state.getAsJsonObject("messageAttachmentSettings");
            List<String> items = Xml.all(request.body, "Attachment");
            ok = !items.isEmpty() && items.size() <= settings.get("maxAllowed").getAsInt();
            for (String item : items)
            {
                String extension = String.valueOf(Xml.first(item, "FileType")).toLowerCase();
                String data = String.valueOf(Xml.first(item, "Base64Data")).replaceAll("\\s", "");
                boolean image = settings.getAsJsonArray("imageExtensions").toString().contains("\"" + extension + "\"");
                boolean video = settings.getAsJsonArray("videoExtensions").toString().contains("\"" + extension + "\"");
                long kilobytes = Base64.getDecoder().decode(data).length / 1024;
                ok &= image ? kilobytes <= settings.get("maxImageKb").getAsLong() : video && kilobytes <= settings.get("maxVideoKb").getAsLong();
                JsonObject attachment = new JsonObject();
                attachment.addProperty("label", String.valueOf(Xml.first(item, "Label")));
                attachment.addProperty("ext", extension);
                attachment.addProperty("data", data);
                attachments.add(attachment);
            }
        }
        if (!ok)
        {
            return Response.xml(root("SendMessageResponse", withAttachments ? 2011 : 2010, el("Success", "false")));
        }
        int number = 0;
        for (Map.Entry<String, JsonElement> list : server.state.getAsJsonObject("messages").entrySet())
        {
            for (JsonElement message : list.getValue().getAsJsonArray())
            {
                number = Math.max(number, Integer.parseInt(message.getAsJsonObject().get("id").getAsString().substring(1)));
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", "M" + (number + 1));
        message.addProperty("folder", "sent");
        message.addProperty("to", to);
        message.addProperty("date", LocalDateTime.now().withNano(0).format(DATE));
        message.addProperty("unread", false);
        message.addProperty("recipientRead", false);
        message.addProperty("subject", subject);
        message.addProperty("body", body);
        if (parentId != null && !parentId.isEmpty())
        {
            message.addProperty("parent", parentId);
        }
        message.addProperty("viewers", String.valueOf(request.xml("Viewers")));
        if (attachments.size() > 0)
        {
            message.add("attachments", attachments);
        }
        messages.add(message);
        JsonObject inboxes = server.state.getAsJsonObject("recipientInboxes");
        if (!inboxes.has(to))
        {
            inboxes.add(to, new JsonArray());
        }
        JsonObject received = message.deepCopy();
        received.addProperty("patient", patient.get("id").getAsString());
        received.addProperty("unread", true);
        received.remove("folder");
        inboxes.getAsJsonArray(to).add(received);
        return Response.xml(root("SendMessageResponse", withAttachments ? 2011 : 2010, el("Success", "true")));
    }

    //endregion
}
