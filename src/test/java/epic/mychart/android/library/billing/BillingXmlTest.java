/*
 * Parses literal XML from the billing services with XmlUtil into the model classes and checks the
 * fields the screens use. Every document carries the namespace in NS on its root. The cases cover
 * padded numbers being trimmed, nil elements, elements in a different order, unknown codes falling
 * back to defaults or null, nested card objects and a base64 blob decoded to bytes.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Reading the billing services' XML: accounts, statements, payments, paperless state, PDFs. */
@RunWith(RobolectricTestRunner.class)
public class BillingXmlTest
{
    /**
     * Default namespace added to each root element, so elements are parsed in the services'
     * namespace and not as bare names.
     */
    private static final String NS = " xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\"";

    @Test
    public void summariesReadAmountTypeAccountAndNoPlan()
    {
        // The second summary puts PaymentPlan after Account, so element order within BillSummary
        // is also exercised.
        String xml = "<ArrayOfBillSummary" + NS + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<BillSummary><AmountDue> 1234.5 </AmountDue><PaymentPlan i:nil=\"true\"/><AccountType>1</AccountType>"
                + "<Account><ID>PB2001</ID><PatientName>Bob Baker</PatientName><ServiceAreaName>Physicians</ServiceAreaName></Account></BillSummary>"
                + "<BillSummary><AmountDue>0</AmountDue><AccountType>7</AccountType><Account><ID>X1</ID></Account>"
                + "<PaymentPlan><IsOverdue>true</IsOverdue><AmountDue>20</AmountDue></PaymentPlan></BillSummary>"
                + "</ArrayOfBillSummary>";
        List<BillSummary> summaries = XmlUtil.parseList(xml, "BillSummary", BillSummary.class).getObjectList();
        assertEquals(2, summaries.size());

        BillSummary first = summaries.get(0);
        // " 1234.5 " is trimmed and parsed, then formatted as $1,234.50 with grouping and two
        // decimals.
        assertEquals("$1,234.50", GenericUtil.getFormattedCurrency(first.getAmountDue()));
        // An i:nil plan yields null, not an empty plan object.
        assertNull(first.getPaymentPlan());
        // AccountType 1 maps to PB.
        assertEquals(BillSummary.BillingAccountType.PB, first.getBillingAccountType());
        assertEquals("PB2001", first.getAccount().getId());
        assertEquals("Physicians", first.getAccount().getServiceAreaName());

        BillSummary second = summaries.get(1);
        // AccountType 7 has no mapping and yields null rather than an error.
        assertNull(second.getBillingAccountType());
        assertTrue(second.getPaymentPlan().isOverdue());
        // The plan owes 20, so hasPositiveAmountDue is true even though the summary itself owes 0.
        assertTrue(second.getPaymentPlan().hasPositiveAmountDue());
    }

    @Test
    public void detailReadsStatementsPaymentsAndTheUnviewableFlag()
    {
        String xml = "<BillDetail" + NS + "><Statements>"
                + "<Statement><AccountID>HB1001</AccountID><AccountType>0</AccountType><Date>2024-06-01T00:00:00</Date>"
                + "<Balance>125.50</Balance><BillNumber>S1</BillNumber><Viewed>false</Viewed></Statement>"
                + "<Statement><AccountID>HB1001</AccountID><AccountType>0</AccountType><Date>2024-05-01T00:00:00</Date>"
                + "<Balance>80.25</Balance><BillNumber>S0</BillNumber><Viewed>true</Viewed></Statement>"
                + "</Statements><UnviewableStatementsAvailable>true</UnviewableStatementsAvailable>"
                + "<RecentPayments><RecentPayment><Date>2024-05-15T00:00:00</Date><Amount>50.00</Amount>"
                + "<Description>Visa ending in 4242</Description></RecentPayment></RecentPayments></BillDetail>";
        BillDetail detail = XmlUtil.parseObject(xml, "BillDetail", BillDetail.class);

        List<Statement> statements = detail.getStatements().getObjectList();
        assertEquals(2, statements.size());
        // AccountType 0 maps to HB.
        assertEquals(BillSummary.BillingAccountType.HB, statements.get(0).getAccountType());
        assertEquals(DateUtil.stringToDate("2024-06-01T00:00:00"), statements.get(0).getDate());
        assertEquals(new BigDecimal("125.50"), statements.get(0).getBalance());
        assertFalse(statements.get(0).isViewed());
        assertTrue(statements.get(1).isViewed());
        // This flag sits outside the Statements element and is read onto the detail itself.
        assertTrue(detail.areUnviewableStatementsAvailable());
        // Recent payments come back as a plain list, whereas statements are wrapped and reached
        // through getObjectList.
        assertEquals(1, detail.getRecentPayments().size());
        assertEquals("Visa ending in 4242", detail.getRecentPayments().get(0).getDescription());
    }

    @Test
    public void paymentResponseReadsItsResultAndCard()
    {
        String xml = "<PaymentResponse" + NS + "><ResultCode>2</ResultCode><PaymentAmount>25.50</PaymentAmount>"
                + "<AuthorizationCode>A1001</AuthorizationCode><Card><Brand><ID>3</ID><Name>American Express</Name></Brand>"
                + "<CardHolderName>Alice Able</CardHolderName><ExpirationMonth>8</ExpirationMonth><ExpirationYear>2030</ExpirationYear>"
                + "<LastFourDigits>0005</LastFourDigits><EvpID>502</EvpID></Card></PaymentResponse>";
        PaymentResponse response = XmlUtil.parseObject(xml, "PaymentResponse", PaymentResponse.class);
        // ResultCode 2 maps to SuccessButFailedToSaveCreditCard; the nested Card and Brand parse
        // into typed fields, with EvpID read as an int.
        assertEquals(PaymentResponse.ResultStatus.SuccessButFailedToSaveCreditCard, response.getResultCode());
        assertEquals("$25.50", GenericUtil.getFormattedCurrencyFromString(response.getPaymentAmount()));
        assertEquals("3", response.getCard().getBrand().getID());
        assertEquals(502, response.getCard().getEvpID());

        PaymentResponse unknown = XmlUtil.parseObject("<PaymentResponse" + NS + "><ResultCode>9</ResultCode></PaymentResponse>", "PaymentResponse", PaymentResponse.class);
        // An unknown ResultCode such as 9 falls back to Success.
        assertEquals(PaymentResponse.ResultStatus.Success, unknown.getResultCode());
    }

    @Test
    public void paperlessStatesAndTheirIds()
    {
        String xml = "<PaperlessBillingSignupSettings" + NS + "><PaperlessStatus> 1 </PaperlessStatus><PatientEmail>a@b.org</PatientEmail>"
                + "<EmailAllowed>true</EmailAllowed><PhoneAllowed>false</PhoneAllowed><TicklerSignUpRequired>true</TicklerSignUpRequired>"
                + "</PaperlessBillingSignupSettings>";
        PaperlessBillingSignupSettings settings = XmlUtil.parseObject(xml, "PaperlessBillingSignupSettings", PaperlessBillingSignupSettings.class);
        // The padded " 1 " is trimmed before being mapped to SignedUp.
        assertEquals(PaperlessStatus.SignedUp, settings.getPaperlessStatus());
        assertTrue(settings.isEmailAllowed());
        assertFalse(settings.isPhoneAllowed());
        assertTrue(settings.isTicklerSignUpRequired());

        // NewStatus 2 maps to Declined. fromID sends both an unknown "5" and null to NotSignedUp,
        // and getID gives "1" back for SignedUp.
        assertEquals(PaperlessStatus.Declined, XmlUtil.parseObject("<UpdatePaperlessStatusResponse" + NS + "><NewStatus>2</NewStatus></UpdatePaperlessStatusResponse>",
                "UpdatePaperlessStatusResponse", UpdatePaperlessStatusResponse.class).getNewStatus());
        assertEquals(PaperlessStatus.NotSignedUp, PaperlessStatus.fromID("5"));
        assertEquals(PaperlessStatus.NotSignedUp, PaperlessStatus.fromID(null));
        assertEquals("1", PaperlessStatus.SignedUp.getID());
    }

    @Test
    public void statementPdfIsDecodedFromBase64()
    {
        String xml = "<BillingStatementResponse" + NS + "><Blob>JVBERi0xLjQK</Blob></BillingStatementResponse>";
        BillingStatementResponse response = XmlUtil.parseObject(xml, "BillingStatementResponse", BillingStatementResponse.class);
        // The Blob text is base64, and getBlob returns the decoded bytes, compared here with the
        // ASCII header the test expects.
        assertArrayEquals("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII), response.getBlob());
    }
}
