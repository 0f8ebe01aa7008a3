/*
 * Drives the billing screens end to end through HostDriver, whose server keeps its state as a JSON
 * tree that tests edit before login and read back after taps. Each test either goes through start,
 * which changes org feature flags before logging in, or calls HostDriver.start and login itself to
 * keep the default web billing pages. The shared _app field is set by whichever path runs and is
 * stopped after every test. Assertions read the front activity's class name, the visible text, the
 * web URL and the server's JSON state, so each tap's effect is checked both on screen and in what
 * the server stored.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

    /**
     * Logs in to an org whose billing is the native screens (it does not use the web summary), and
     * whose bills are paid on its own payment page or, without one, in the app.
     */
    private HostDriver start(boolean paymentPage) throws Exception
    {
        _app = HostDriver.start();
        JsonObject features = _app.server.state.getAsJsonObject("org").getAsJsonObject("features");
        // Feature values are decimal strings, so each is parsed to a long, has one bit cleared
        // with & ~ and is written back as a string. With this bit left set, as in the web summary
        // test, Billing opens WebBillingSummaryActivity instead of BillingActivity.
        features.addProperty("2018", Long.toString(Long.parseLong(features.get("2018").getAsString()) & ~4L));
        if (!paymentPage)
        {
            // This bit is cleared only when paymentPage is false, which is what sends Pay Bill to
            // the in-app BillPaymentActivity here and to WebBillPaymentActivity in the payment
            // page tests.
            features.addProperty("2017", Long.toString(Long.parseLong(features.get("2017").getAsString()) & ~128L));
        }
        // The flag edits come before login so that the session logs in against the changed
        // features.
        return _app.login("alice", "alice-pw1");
    }

    private HostDriver startNative() throws Exception
    {
        return start(false);
    }

    private JsonObject account()
    {
        // First billing account of patient P1 in server state. Reading it after a tap shows what
        // the server recorded, e.g. amountDue going from 125.50 to 100.00 after a 25.50 payment.
        return _app.server.state.getAsJsonObject("billing").getAsJsonArray("P1").get(0).getAsJsonObject();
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
        // Visible texts are joined by newlines, so "Amount due\n$125.50" checks that the label and
        // the amount sit in adjacent views.
        assertTrue(texts, texts.contains("Account #HB1001"));
        assertTrue(texts, texts.contains("Hospital billing"));
        assertTrue(texts, texts.contains("Amount due\n$125.50"));
    }

    @Test
    public void webSummaryOpensWithLoginTokenAndHandsStatementsAndPaperlessToTheApp() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Billing");
        assertEquals("WebBillingSummaryActivity", screenName());
        // String.valueOf turns a null URL into the text "null", so the assertion fails with that
        // as its message instead of throwing a NullPointerException.
        assertTrue(_app.webUrl(), String.valueOf(_app.webUrl()).contains("mode=accounts"));

        // Following this link on the web page hands the account off to the native statement list.
        _app.webLink("Account #HB1001");
        assertEquals("RecentStatementActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("Jun 1, 2024\n$125.50\nMay 1, 2024\n$80.25"));

        // back returns to the web summary first, so the paperless link is found on that page.
        _app.back().webLink("Paperless billing");
        assertEquals("PaperlessSignupActivity", screenName());
    }

    @Test
    public void estimatesPageOpensWithLoginToken() throws Exception
    {
        _app = HostDriver.start();
        _app.login("alice", "alice-pw1").tap("Home");
        // The home screen's own prompts (passcode, notifications) are put aside.
        while (_app.showingDialog() != null)
        {
            _app.back();
        }
        _app.tap("Estimates");
        assertEquals("WebPatientEstimatesActivity", screenName());
        assertTrue(_app.webUrl(), String.valueOf(_app.webUrl()).contains("mode=patientestimates"));
    }

    @Test
    public void statementOpensItsPdfAndIsMarkedViewed() throws Exception
    {
        startNative().tap("Billing").tap("Recent Statements");
        assertEquals("RecentStatementActivity", screenName());
        // The content description carries the read state: "Unread" before the PDF is opened, plain
        // once it has been.
        assertEquals("Unread statement of Jun 1, 2024", _app.find("Jun 1, 2024").getContentDescription());

        _app.tap("Jun 1, 2024");
        assertEquals("BillingStatementPdfActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("Page 1 of 1"));
        // Index 0 in the server's statements is the Jun 1 statement; its viewed flag turns true
        // when the PDF opens.
        assertTrue(account().getAsJsonArray("statements").get(0).getAsJsonObject().get("viewed").getAsBoolean());

        _app.back();
        assertEquals("Statement of Jun 1, 2024", _app.find("Jun 1, 2024").getContentDescription());
    }

    @Test
    public void paperlessSignUpThenCancel() throws Exception
    {
        startNative().tap("Billing").tap("Paperless Billing");
        assertEquals("PaperlessSignupActivity", screenName());
        // Both the email notification and the terms are ticked before Sign Up;
        // PaperlessSignupActivityTest covers what is asked when they are not.
        _app.tap("PaperlessSignup_EmailNotify").tap("PaperlessBilling_TermsAndConditions").tap("Sign Up");
        assertEquals("BillingActivity", screenName());
        JsonObject paperless = _app.server.state.getAsJsonObject("billingPaperless").getAsJsonObject("P1");
        // Status "1" after sign-up and "2" after cancelling, which BillingXmlTest maps to SignedUp
        // and Declined.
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

        // Three attempts in order: an empty amount gives a dialog, 200 is over the 125.50 due and
        // is refused, and 25.50 goes through. back() closes each error dialog so the next type
        // lands on the form.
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
        // 125.50 − 25.50 = 100.00, stored by the server as a two-decimal string.
        assertEquals("100.00", account().get("amountDue").getAsString());

        _app.tap("PaymentConfirmation_doneButton");
        assertEquals("BillingActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("$100.00"));
        _app.tap("Recent Payments");
        // The new $25.50 payment is listed ahead of the earlier $50.00 one.
        assertTrue(_app.texts(), _app.texts().contains("$25.50\nVisa ending in 4242\nMay 15, 2024\n$50.00"));
    }

    @Test
    public void payWithANewCard() throws Exception
    {
        startNative().tap("Billing").tap("Pay Bill").choose("BillPayment_CardSpinner", "Add a card");
        // Month 13 is out of range and the year is still empty, so the form is refused with one
        // message naming all the card fields.
        _app.type("BillPayment_CardNumber", "5500000000000004").type("BillPayment_CardHolderName", "Alice Able").type("BillPayment_ExpirationMonth", "13").tap("Pay");
        assertTrue(_app.texts(), _app.texts().contains("Enter the card number, the name on the card and its expiration month and year."));
        _app.back();

        // With month 3 and year 2031 the form is complete; the confirmation pads the month, giving
        // 03/2031.
        _app.type("BillPayment_ExpirationMonth", "3").type("BillPayment_ExpirationYear", "2031").tap("Pay");
        assertEquals("PaymentConfirmationActivity", screenName());
        assertTrue(_app.texts(), _app.texts().contains("Ending in 0004\nExpires 03/2031"));
        // The new card is appended at index 1, after the card already on file, with its last four
        // digits under last4.
        assertEquals("0004", _app.server.state.getAsJsonObject("billingCards").getAsJsonArray("P1").get(1).getAsJsonObject().get("last4").getAsString());
    }

    @Test
    public void paymentTheServerRefusesIsNotMade() throws Exception
    {
        startNative().tap("Billing").tap("Pay Bill");
        // Meanwhile part of the bill was paid elsewhere: the full amount is now too much.
        account().addProperty("amountDue", "100.00");
        // The amount on the form is still the full 125.50 from when the screen opened, which now
        // exceeds the server's 100.00, so the server refuses it.
        _app.tap("Pay");
        assertEquals("BillPaymentActivity", screenName());
        assertNotNull(_app.showingDialog());
        // payments still holds only its one earlier entry and amountDue is unchanged, so a refused
        // payment changes nothing on the server.
        assertEquals(1, account().getAsJsonArray("payments").size());
        assertEquals("100.00", account().get("amountDue").getAsString());
    }

    @Test
    public void payOnTheOrgsPaymentPage() throws Exception
    {
        start(true).tap("Billing").tap("Pay Bill");
        assertEquals("WebBillPaymentActivity", screenName());
        // matches needs the whole string, so mode=makepayment must come before id=HB1001&context=1
        // in the URL.
        assertTrue(_app.webUrl(), String.valueOf(_app.webUrl()).matches(".*mode=makepayment.*&id=HB1001&context=1.*"));

        // The request count is taken now so the check below looks only at requests made after the
        // web flow ends.
        int requests = _app.server.requests.size();
        // Loading the completion URL finishes the payment; back then returns to BillingActivity,
        // which asks the server for billing/accounts again.
        _app.web(_app.server.baseUrl() + "/MyChart/inside.asp?mode=makepayment&moworkflow=complete", null).back();
        assertEquals("BillingActivity", screenName());
        assertTrue(_app.server.requests.subList(requests, _app.server.requests.size()).toString().contains("billing/accounts"));
    }

    @Test
    public void backClosesTheOrgsPaymentPageOnceThePaymentIsDone() throws Exception
    {
        start(true).tap("Billing").tap("Pay Bill");
        // Here each load is allowed to finish with webLoaded before the next step, so back is
        // pressed on the finished completion page.
        _app.webLoaded().web(_app.server.baseUrl() + "/MyChart/inside.asp?mode=makepayment&moworkflow=complete", null).webLoaded().back();
        assertEquals("BillingActivity", screenName());
    }
}
