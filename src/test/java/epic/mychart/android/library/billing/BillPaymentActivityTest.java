/*
 * Calls the two static checks of BillPaymentActivity directly, without starting the activity, and
 * pins down which amount strings and card fields pass.
 */
package epic.mychart.android.library.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** What a payment accepts: the amount typed and a new card's details. */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentActivityTest
{
    @Test
    public void amountMustBeAboveZeroInCents()
    {
        // Blank, whitespace-only, non-numeric, zero and negative input all give null, and so does
        // a third decimal that is not zero.
        assertNull(BillPaymentActivity.parseAmount(""));
        assertNull(BillPaymentActivity.parseAmount("  "));
        assertNull(BillPaymentActivity.parseAmount("ten"));
        assertNull(BillPaymentActivity.parseAmount("0"));
        assertNull(BillPaymentActivity.parseAmount("-5"));
        assertNull(BillPaymentActivity.parseAmount("12.345"));
        // Valid input is trimmed and keeps the scale it was typed with. BigDecimal equals compares
        // scale, so 12.30 must stay 12.30, and 12.340 keeps three decimals because its third digit
        // is zero.
        assertEquals(new BigDecimal("12.30"), BillPaymentActivity.parseAmount(" 12.30 "));
        assertEquals(new BigDecimal("12.340"), BillPaymentActivity.parseAmount("12.340"));
        assertEquals(new BigDecimal("100"), BillPaymentActivity.parseAmount("100"));
    }

    @Test
    public void newCardNeedsNumberNameAndExpiry()
    {
        // Twelve digits, a two-digit month and a two-digit year all pass. Eleven digits, embedded
        // spaces, an empty name, month 0 or 13, and a one-digit year each fail.
        assertTrue(BillPaymentActivity.isValidNewCard("4111111111111111", "Alice Able", "8", "2030"));
        assertTrue(BillPaymentActivity.isValidNewCard("411111111111", "Alice Able", "12", "30"));
        assertFalse(BillPaymentActivity.isValidNewCard("41111111111", "Alice Able", "8", "2030"));
        assertFalse(BillPaymentActivity.isValidNewCard("4111 1111 1111 1111", "Alice Able", "8", "2030"));
        assertFalse(BillPaymentActivity.isValidNewCard("4111111111111111", "", "8", "2030"));
        assertFalse(BillPaymentActivity.isValidNewCard("4111111111111111", "Alice Able", "0", "2030"));
        assertFalse(BillPaymentActivity.isValidNewCard("4111111111111111", "Alice Able", "13", "2030"));
        assertFalse(BillPaymentActivity.isValidNewCard("4111111111111111", "Alice Able", "8", "3"));
    }
}
