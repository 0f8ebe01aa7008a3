/*
 * Binds its billing routes and two web page modes on the given server, and keeps all its data in
 * the server's shared state objects, so changes from one request show in later ones. Each handler
 * resolves the patient from the request: record returns null without one, which gives 401, and
 * otherwise creates and stores an empty record for a patient who has none. Accounts match on id
 * and trimmed type. Payments are checked as BigDecimal amounts against what is due, and statements
 * come back as a base64 PDF built here by hand.
 */
package standin;

import static standin.StandInServer.str;
import static standin.Xml.el;
import static standin.Xml.parent;
import static standin.Xml.root;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

/**
 * Billing: each patient's accounts with what is due, their statements (a small PDF each) and
 * recent payments, paperless billing, stored cards and payments (recorded; no card processor).
 * State, by patient id:
 * <ul>
 * <li>billing.&lt;patient&gt;[]: the accounts: "id", "type" (0 HB, 1 PB, 2 SBO), "serviceArea",
 * "amountDue" (decimal text, lowered by each payment; above 0 is a bill due), "statements"[]
 * ("billNumber", "date", "balance", "viewed": false is a new statement, "onlineOnly": only on the
 * web pages), "payments"[] ("date", "amount", "description"), newest first</li>
 * <li>billingPaperless.&lt;patient&gt;: "status" ("0" not signed up, "1" signed up, "2" declined),
 * "email", "phone", "emailAllowed", "phoneAllowed", "ticklerSignUpRequired"</li>
 * <li>billingCards.&lt;patient&gt;[]: "evpId", "brand" ("1" Visa .. "5"), "holder", "expMonth",
 * "expYear", "last4"</li>
 * <li>financialAssistanceLetters.&lt;patient&gt;[]: "id", "date", "subject", "unread" (its page marks it read)</li>
 * </ul>
 * The billing web pages name an account by its "encrypted" ID and type: their base64 (URL) text.
 * The summary page (mode accounts) links each account's statements and paperless billing in the
 * app's modes (AccountDetail with the account's id and context, paperless); the financial
 * assistance page shows the patient's letters.
 */
final class Billing
{
    private static final String[] BRANDS = {"", "Visa", "MasterCard", "American Express", "Discover", "Diners Club"};

    private static int _authorizations = 1000;

    private Billing()
    {
    }

    static void register(StandInServer server)
    {
        server.route("GET billing/accounts", request -> accounts(server, request));
        server.route("POST billing/accountDetails", request -> accountDetails(server, request));
        server.route("POST billing/statement", request -> statement(server, request));
        server.route("POST billing/statementViewed", request -> statementViewed(server, request));
        server.route("GET billing/paperless", request -> paperless(server, request));
        server.route("POST billing/paperless/update", request -> updatePaperless(server, request));
        server.route("GET billing/cards", request -> cards(server, request));
        server.route("POST billing/payment", request -> payment(server, request));
        WebPages.pages(Billing::webPage, "accounts", "financialassistance");
    }

    /**
     * The patient's record under the key (made empty when it has none), or null without a valid
     * ticket (or for no such patient).
     */
    @SuppressWarnings("unchecked")
    private static <T extends JsonElement> T record(StandInServer server, JsonObject patient, String key, T empty)
    {
        if (patient == null)
        {
            return null;
        }
        JsonObject all = server.state.getAsJsonObject(key);
        if (!all.has(patient.get("id").getAsString()))
        {
            all.add(patient.get("id").getAsString(), empty);
        }
        return (T) all.get(patient.get("id").getAsString());
    }

    private static JsonArray accounts(StandInServer server, JsonObject patient)
    {
        return record(server, patient, "billing", new JsonArray());
    }

    private static JsonArray cards(StandInServer server, JsonObject patient)
    {
        return record(server, patient, "billingCards", new JsonArray());
    }

    private static JsonObject account(JsonArray accounts, String id, String type)
    {
        for (JsonElement account : accounts)
        {
            JsonObject a = account.getAsJsonObject();
            if (a.get("id").getAsString().equals(id) && a.get("type").getAsString().equals(type == null ? null : type.trim()))
            {
                return a;
            }
        }
        return null;
    }

    private static Response accounts(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        JsonArray accounts = accounts(server, patient);
        if (accounts == null)
        {
            return Response.status(401);
        }
        StringBuilder summaries = new StringBuilder();
        for (JsonElement account : accounts)
        {
            JsonObject a = account.getAsJsonObject();
            summaries.append(parent("BillSummary",
                    el("AmountDue", a.get("amountDue").getAsString()),
                    el("AccountType", a.get("type").getAsString()),
                    parent("Account",
                            el("ID", a.get("id").getAsString()),
                            el("PatientName", patient.get("name").getAsString()),
                            el("ServiceAreaName", a.get("serviceArea").getAsString()))));
        }
        return Response.xml(root("ArrayOfBillSummary", 2012, summaries.toString()));
    }

    private static Response accountDetails(StandInServer server, Request request)
    {
        JsonArray accounts = accounts(server, server.patient(request));
        if (accounts == null)
        {
            return Response.status(401);
        }
        String id = request.xml("AccountID");
        String type = request.xml("AccountType");
        if (Boolean.parseBoolean(request.xml("IsEncrypted")))
        {
            id = decrypt(id);
            type = decrypt(type);
        }
        JsonObject account = id == null || type == null ? null : account(accounts, id, type);
        if (account == null)
        {
            return Response.status(404);
        }
        StringBuilder statements = new StringBuilder();
        boolean onlineOnly = false;
        for (JsonElement statement : account.getAsJsonArray("statements"))
        {
            JsonObject s = statement.getAsJsonObject();
            if (s.has("onlineOnly") && s.get("onlineOnly").getAsBoolean())
            {
                onlineOnly = true;
                continue;
            }
            statements.append(parent("Statement",
                    el("AccountID", account.get("id").getAsString()),
                    el("AccountType", account.get("type").getAsString()),
                    el("Date", s.get("date").getAsString()),
                    el("Balance", s.get("balance").getAsString()),
                    el("BillNumber", s.get("billNumber").getAsString()),
                    el("Viewed", s.get("viewed").getAsString())));
        }
        StringBuilder payments = new StringBuilder();
        for (JsonElement payment : account.getAsJsonArray("payments"))
        {
            JsonObject p = payment.getAsJsonObject();
            payments.append(parent("RecentPayment",
                    el("Date", p.get("date").getAsString()),
                    el("Amount", p.get("amount").getAsString()),
                    el("Description", p.get("description").getAsString())));
        }
        return Response.xml(root("BillDetail", 2012,
                parent("Statements", statements.toString()),
                el("UnviewableStatementsAvailable", onlineOnly),
                parent("RecentPayments", payments.toString())));
    }

    /** The statement the request's BillingAccountID, BillingAccountType and BillNumber name, or null. */
    private static JsonObject findStatement(JsonArray accounts, Request request)
    {
        JsonObject account = account(accounts, request.xml("BillingAccountID"), request.xml("BillingAccountType"));
        if (account == null)
        {
            return null;
        }
        for (JsonElement statement : account.getAsJsonArray("statements"))
        {
            if (statement.getAsJsonObject().get("billNumber").getAsString().equals(request.xml("BillNumber")))
            {
                return statement.getAsJsonObject();
            }
        }
        return null;
    }

    private static Response statement(StandInServer server, Request request)
    {
        if (request.user == null)
        {
            return Response.status(401);
        }
        // The patient index is in the body ("" for a non-patient proxy, who sees the user's own).
        String index = request.xml("BillingPatientIndex");
        JsonArray patients = server.user(request.user).getAsJsonArray("patients");
        int i = index == null || index.trim().isEmpty() ? 0 : Integer.parseInt(index.trim());
        if (i < 0 || i >= patients.size())
        {
            return Response.status(404);
        }
        JsonObject statement = findStatement(accounts(server, server.patientById(patients.get(i).getAsString())), request);
        if (statement == null)
        {
            return Response.status(404);
        }
        byte[] pdf = pdf("Statement " + statement.get("billNumber").getAsString() + "  Balance " + statement.get("balance").getAsString());
        return Response.xml(root("BillingStatementResponse", 2012, el("Blob", Base64.getEncoder().encodeToString(pdf))));
    }

    private static Response statementViewed(StandInServer server, Request request)
    {
        JsonArray accounts = accounts(server, server.patient(request));
        if (accounts == null)
        {
            return Response.status(401);
        }
        JsonObject statement = findStatement(accounts, request);
        if (statement == null)
        {
            return Response.status(404);
        }
        statement.addProperty("viewed", true);
        return Response.xml(root("UpdateStatementViewedStatusResponse", 2012, el("Success", "true")));
    }

    private static JsonObject paperless(StandInServer server, JsonObject patient)
    {
        JsonObject notSignedUp = new JsonObject();
        notSignedUp.addProperty("status", "0");
        return record(server, patient, "billingPaperless", notSignedUp);
    }

    private static Response paperless(StandInServer server, Request request)
    {
        JsonObject p = paperless(server, server.patient(request));
        if (p == null)
        {
            return Response.status(401);
        }
        return Response.xml(root("PaperlessBillingSignupSettings", 2012,
                el("PaperlessStatus", p.get("status").getAsString()),
                el("PatientEmail", str(p, "email", "")),
                el("PatientPhone", str(p, "phone", "")),
                el("EmailAllowed", p.has("emailAllowed") && p.get("emailAllowed").getAsBoolean()),
                el("PhoneAllowed", p.has("phoneAllowed") && p.get("phoneAllowed").getAsBoolean()),
                el("TicklerSignUpRequired", p.has("ticklerSignUpRequired") && p.get("ticklerSignUpRequired").getAsBoolean())));
    }

    /**
     * Signs up (NewStatus 1, with the address and number to tell of new statements) or cancels
     * (NewStatus 2). Refuses a sign-up of one signed up, a cancel of one not signed up, and a
     * notification without a usable address or number.
     */
    private static Response updatePaperless(StandInServer server, Request request)
    {
        JsonObject p = paperless(server, server.patient(request));
        if (p == null)
        {
            return Response.status(401);
        }
        boolean signedUp = "1".equals(p.get("status").getAsString());
        String newStatus = request.xml("NewStatus");
        if ("1".equals(newStatus) && !signedUp)
        {
            String email = request.xml("PatientEmail") == null ? "" : request.xml("PatientEmail").trim();
            String phone = request.xml("PatientPhone") == null ? "" : request.xml("PatientPhone").replaceAll("[^0-9]", "");
            boolean byEmail = Boolean.parseBoolean(request.xml("SignUpForEmailTickler"));
            boolean bySms = Boolean.parseBoolean(request.xml("SignUpForSmsTickler"));
            if ((byEmail && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) || (bySms && phone.length() < 10)
                    || (p.has("ticklerSignUpRequired") && p.get("ticklerSignUpRequired").getAsBoolean() && !byEmail && !bySms))
            {
                return Response.status(400);
            }
            if (!email.isEmpty())
            {
                p.addProperty("email", email);
            }
            if (!phone.isEmpty())
            {
                p.addProperty("phone", phone);
            }
        }
        else if (!"2".equals(newStatus) || !signedUp)
        {
            return Response.status(400);
        }
        p.addProperty("status", newStatus);
        return Response.xml(root("UpdatePaperlessStatusResponse", 2012, el("NewStatus", newStatus)));
    }

    private static String card(JsonObject card)
    {
        return parent("CreditCard", cardFields(card));
    }

    private static String cardFields(JsonObject card)
    {
        return parent("Brand", el("ID", card.get("brand").getAsString()), el("Name", BRANDS[card.get("brand").getAsInt()]))
                + el("CardHolderName", card.get("holder").getAsString())
                + el("ExpirationMonth", card.get("expMonth").getAsString())
                + el("ExpirationYear", card.get("expYear").getAsString())
                + el("LastFourDigits", card.get("last4").getAsString())
                + el("EvpID", card.get("evpId").getAsString());
    }

    private static Response cards(StandInServer server, Request request)
    {
        JsonArray stored = cards(server, server.patient(request));
        if (stored == null)
        {
            return Response.status(401);
        }
        StringBuilder cards = new StringBuilder();
        for (JsonElement card : stored)
        {
            cards.append(card(card.getAsJsonObject()));
        }
        return Response.xml(root("ArrayOfCreditCard", 2012, cards.toString()));
    }

    /**
     * Records a payment on a bill (PaymentContext 0) with a stored card (EvpID) or a new one
     * (NewCard, then kept): the amount must be above zero, in cents, and no more than is due.
     * It lowers the amount due and heads the account's recent payments.
     */
    private static Response payment(StandInServer server, Request request)
    {
        JsonObject patient = server.patient(request);
        if (patient == null)
        {
            return Response.status(401);
        }
        JsonArray cards = cards(server, patient);
        JsonObject account = "0".equals(request.xml("PaymentContext")) ? account(accounts(server, patient), request.xml("AccountID"), request.xml("AccountType")) : null;
        if (account == null)
        {
            return Response.status(404);
        }
        BigDecimal due = new BigDecimal(account.get("amountDue").getAsString());
        BigDecimal amount;
        try
        {
            amount = new BigDecimal(request.xml("Amount").trim());
        }
        catch (RuntimeException e)
        {
            return Response.status(400);
        }
        if (amount.signum() <= 0 || amount.scale() > 2 || amount.compareTo(due) > 0)
        {
            return Response.status(400);
        }
        JsonObject card = null;
        if (request.xml("EvpID") != null)
        {
            for (JsonElement stored : cards)
            {
                if (stored.getAsJsonObject().get("evpId").getAsString().equals(request.xml("EvpID").trim()))
                {
                    card = stored.getAsJsonObject();
                }
            }
        }
        else if (request.xml("NewCard") != null)
        {
            card = newCard(cards, request);
        }
        if (card == null)
        {
            return Response.status(400);
        }
        account.addProperty("amountDue", due.subtract(amount).toPlainString());
        JsonObject payment = new JsonObject();
        payment.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        payment.addProperty("amount", amount.toPlainString());
        payment.addProperty("description", BRANDS[card.get("brand").getAsInt()] + " ending in " + card.get("last4").getAsString());
        JsonArray payments = new JsonArray();
        payments.add(payment);
        payments.addAll(account.getAsJsonArray("payments"));
        account.add("payments", payments);
        // The authorization code comes from a static counter shared by every server in the
        // process, so the first payment gets A1001 and the next A1002; no card processor issues
        // it.
        return Response.xml(root("PaymentResponse", 2012,
                el("ResultCode", "0"),
                el("PaymentAmount", amount.toPlainString()),
                el("AuthorizationCode", "A" + (++_authorizations)),
                parent("Card", cardFields(card))));
    }

    /** Keeps the request's new card, or returns null when its number, name or expiry is not one. */
    private static JsonObject newCard(JsonArray cards, Request request)
    {
        String number = request.xml("CardNumber");
        String holder = request.xml("CardHolderName");
        String month = request.xml("ExpirationMonth");
        String year = request.xml("ExpirationYear");
        if (number == null || !number.matches("[0-9]{12,19}") || holder == null || holder.trim().isEmpty()
                || month == null || !month.matches("[0-9]{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12
                || year == null || !year.matches("[0-9]{2,4}"))
        {
            return null;
        }
        String brand = number.startsWith("4") ? "1" : number.startsWith("5") ? "2" : number.matches("3[47].*") ? "3" : number.startsWith("6") ? "4" : "5";
        JsonObject card = new JsonObject();
        card.addProperty("evpId", 501 + cards.size());
        card.addProperty("brand", brand);
        card.addProperty("holder", holder.trim());
        card.addProperty("expMonth", month);
        card.addProperty("expYear", year);
        card.addProperty("last4", number.substring(number.length() - 4));
        cards.add(card);
        return card;
    }

    private static Response webPage(StandInServer server, Request request, WebPages.Opened opened)
    {
        StringBuilder body = new StringBuilder();
        if ("financialassistance".equalsIgnoreCase(opened.mode))
        {
            for (JsonElement element : record(server, opened.patient, "financialAssistanceLetters", new JsonArray()))
            {
                JsonObject letter = element.getAsJsonObject();
                letter.addProperty("unread", false);
                body.append("<p>").append(Xml.escape(WebPages.day(str(letter, "date")) + ": " + str(letter, "subject"))).append("</p>");
            }
            return WebPages.page("Financial Assistance", body.length() == 0 ? "<p>You have no letters.</p>" : body.toString());
        }
        for (JsonElement element : accounts(server, opened.patient))
        {
            JsonObject account = element.getAsJsonObject();
            body.append(WebPages.link(opened.here + "&mode=AccountDetail&id=" + encrypt(str(account, "id")) + "&context=" + encrypt(str(account, "type")),
                    "Account #" + str(account, "id") + ", " + str(account, "serviceArea") + ": $" + str(account, "amountDue") + " due"));
        }
        return WebPages.page("Billing Summary", body + WebPages.link(opened.here + "&mode=paperless", "Paperless billing"));
    }

    /** An account's ID or type as the web pages give it, ready for a link's query. */
    private static String encrypt(String value)
    {
        return URLEncoder.encode(Base64.getUrlEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static String decrypt(String value)
    {
        try
        {
            return value == null ? null : new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /** A one-page PDF showing one line of text. */
    static byte[] pdf(String line)
    {
        String content = "BT /F1 12 Tf 72 720 Td (" + line.replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++)
        {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
