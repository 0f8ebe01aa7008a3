/*
 * Checks how BillingUtils labels and colours a BillSummary built from XML, and how PaymentContext
 * maps to web modes.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.XmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How a balance is labelled and coloured, by its payment plan. */
@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest
{
    private static BillSummary bill(String plan)
    {
        // Wraps the plan fragment in a BillSummary owing 40; an empty fragment gives a bill with
        // no payment plan.
        return XmlUtil.parseObject("<BillSummary><AmountDue>40</AmountDue>" + plan + "</BillSummary>", "BillSummary", BillSummary.class);
    }

    @Test
    public void amountDueLabelFollowsThePlan()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Amount due", BillingUtils.getAmountDueText(context, bill("")));
        // Overdue wins; a plan owing 20 with a next due date gives "Amount due by" and a short
        // date; a plan owing 0 falls back to the plain label; a null bill gives null.
        assertEquals("Account overdue", BillingUtils.getAmountDueText(context,
                bill("<PaymentPlan><IsOverdue>true</IsOverdue><AmountDue>20</AmountDue><NextPaymentDueDate>2024-07-01T00:00:00</NextPaymentDueDate></PaymentPlan>")));
        assertEquals("Amount due by 7/1/24", BillingUtils.getAmountDueText(context,
                bill("<PaymentPlan><IsOverdue>false</IsOverdue><AmountDue>20</AmountDue><NextPaymentDueDate>2024-07-01T00:00:00</NextPaymentDueDate></PaymentPlan>")));
        assertEquals("Amount due", BillingUtils.getAmountDueText(context,
                bill("<PaymentPlan><IsOverdue>false</IsOverdue><AmountDue>0</AmountDue></PaymentPlan>")));
        assertNull(BillingUtils.getAmountDueText(context, null));
    }

    @Test
    public void overdueAmountIsShownAsAbnormal()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The colour is resolved the same way on both sides, so colour ints are compared rather
        // than resource ids.
        int abnormal = AndroidApi.getColor(context, R.color.wp_abnormal);
        assertEquals(abnormal, BillingUtils.getAmountTextColor(context, bill("<PaymentPlan><IsOverdue>true</IsOverdue></PaymentPlan>")));
        assertNotEquals(abnormal, BillingUtils.getAmountTextColor(context, bill("<PaymentPlan><IsOverdue>false</IsOverdue></PaymentPlan>")));
    }

    @Test
    public void webPaymentModesFollowThePaymentContext()
    {
        assertEquals("makepayment", BillingUtils.PaymentContext.BILL_PAYMENT.getWebMode());
        // valueOf maps a number to a context: 1 gives visit payment, and 7 also yields
        // BILL_PAYMENT.
        assertEquals("visitpayment", BillingUtils.PaymentContext.valueOf(1).getWebMode());
        assertEquals(BillingUtils.PaymentContext.BILL_PAYMENT, BillingUtils.PaymentContext.valueOf(7));
    }
}
