package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.widget.TextView;

import com.brivitra.librarychart.HostDriver;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The billing jobs from the launcher, as a person does them, against the stand-in server: the
 * accounts, statements and their PDFs, paperless billing, paying a bill.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private HostDriver _app;

    @After
    public void stop()
    {
        _app.stop();
    }

    /** Logs in to an org whose billing is the native screens (it does not use the web summary). */
    private HostDriver startNative() throws Exception
    {
        _app = HostDriver.start();
        JsonObject features = _app.server.state.getAsJsonObject("org").getAsJsonObject("features");
        features.addProperty("2018", Long.toString(Long.parseLong(features.get("2018").getAsString()) & ~4L));
        return _app.login("alice", "alice-pw1");
    }

    private JsonObject billing()
    {
        return _app.server.state.getAsJsonObject("billing").getAsJsonObject("P1");
    }

    private JsonObject account()
    {
        return billing().getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    private String screenName()
    {
        return _app.activity().getClass().getSimpleName();
    }

    @Test
    public void accountsListTheirBalances() throws Exception
    {
        startNative().tap("Billing");
        assertEquals("BillingActivity", screenName());
        String texts = _app.texts();
        assertTrue(texts, texts.contains("Account #HB1001"));
        assertTrue(texts, texts.contains("Hospital billing"));
        assertTrue(texts, texts.contains("Amount due\n$125.50"));
    }

    @Test
    public void statementOpensItsPdfAndIsMarkedViewed() throws Exception
    {
        startNative().tap("Billing").tap("Recent Statements");
        assertEquals("RecentStatementActivity", screenName());
        assertEquals("Unread statement of Jun 1, 2024", _app.find("Jun 1, 2024").getContentDescription());

        _app.tap("Jun 1, 2024");
        assertEquals("BillingStatementPdfActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("Page 1 of 1"));
        assertTrue(account().getAsJsonArray("statements").get(0).getAsJsonObject().get("viewed").getAsBoolean());

        _app.back();
        assertEquals("Statement of Jun 1, 2024", _app.find("Jun 1, 2024").getContentDescription());
    }

    @Test
    public void paperlessSignUpThenCancel() throws Exception
    {
        startNative().tap("Billing").tap("Paperless Billing");
        assertEquals("PaperlessSignupActivity", screenName());
        _app.tap("PaperlessSignup_EmailNotify").tap("PaperlessBilling_TermsAndConditions").tap("Sign Up");
        assertEquals("BillingActivity", screenName());
        JsonObject paperless = billing().getAsJsonObject("paperless");
        assertEquals("1", paperless.get("status").getAsString());

        _app.tap("Paperless Billing");
        assertTrue(_app.texts(), _app.texts().contains("Cancel Paperless Billing"));
        _app.tap("Cancel Paperless Billing");
        assertEquals("BillingActivity", screenName());
        assertEquals("2", paperless.get("status").getAsString());
    }

    @Test
    public void payPartOfABill() throws Exception
    {
        startNative().tap("Billing").tap("Pay Bill");
        assertEquals("BillPaymentActivity", screenName());

        _app.type("BillPayment_Amount", "").tap("Pay");
        assertNotNull(_app.showingDialog());
        assertTrue(_app.texts(), _app.texts().contains("Enter the amount to pay"));
        _app.back();

        _app.type("BillPayment_Amount", "200").tap("Pay");
        assertTrue(_app.texts(), _app.texts().contains("at most the amount due, $125.50"));
        _app.back();

        _app.type("BillPayment_Amount", "25.50").tap("Pay");
        assertEquals("PaymentConfirmationActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("$25.50"));
        assertEquals("100.00", account().get("amountDue").getAsString());

        _app.tap("PaymentConfirmation_doneButton");
        assertEquals("BillingActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("$100.00"));
        _app.tap("Recent Payments");
    }
}
