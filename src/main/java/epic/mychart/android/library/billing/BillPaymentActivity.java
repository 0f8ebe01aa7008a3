/*
 * Lets the patient pay a bill or a visit's copay, then opens the confirmation screen.
 * onCreateInitialize reads the payment context and either the appointment or the bill summary from
 * the extras, and keeps the amount due in _amount. setupBasicLayout fills in the header and the
 * amount field. doLoad fetches the stored cards through BillingService, and displayData puts them
 * in the card spinner. Tapping pay checks the typed amount, and the new card's fields when no
 * stored card is chosen. It then builds a PaymentRequest XML body and posts it with
 * BillingService.makePayment. On success onPaid starts PaymentConfirmationActivity, sets the
 * result and finishes.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Pays a bill or a visit's copay with a stored card or a new one, then shows the confirmation.
 * A bill may be paid in part: the amount, at first the amount due, may be changed to any amount
 * above zero that is not more than is due. A copay is paid in full.
 * The extras are those of {@link PaymentConfirmationActivity}: the payment context (as the
 * enum's ordinal) and the bill or the appointment. The result carries "AccountPaymentMade" (bill)
 * or "CopayPaymentMade" (copay) set to true once paid.
 */
public class BillPaymentActivity extends TitledMyChartActivity {
    private static final String EXTRA_ACCOUNT_PAYMENT_MADE = "AccountPaymentMade";
    private static final String EXTRA_COPAY_PAYMENT_MADE = "CopayPaymentMade";

    private BillingUtils.PaymentContext _paymentContext;
    private BillSummary _billSummary;
    private Appointment _appointment;
    /**
     * The amount due when the screen opens. It fills the amount field and is the upper bound that
     * pay() checks the typed amount against.
     */
    private BigDecimal _amount;
    private EditText _amountView;

    private ArrayList<CreditCard> _creditCards;
    /**
     * Set once the cards arrive or are restored. isDataReady reports it, and
     * unpackNonConfigurationInstance returns it.
     */
    private boolean _isDataLoaded;
    private boolean _isDataDisplayed;

    private CreditCardSpinnerAdapter _cardAdapter;
    private Spinner _cardSpinner;
    private View _newCardView;

    //region MyChartActivity overrides

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The context travels as the enum's ordinal, as for PaymentConfirmationActivity.
        _paymentContext = BillingUtils.PaymentContext.values()[extras.getInt(PaymentConfirmationActivity.PAYMENT_CONTEXT)];
        // Only one of _appointment and _billSummary is set here. Later code branches on
        // _paymentContext to pick the one to use.
        if (_paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
            _appointment = extras.getParcelable(PaymentConfirmationActivity.SELECTED_APPOINTMENT);
            _amount = _appointment.getCopay().getAmount();
        } else {
            _billSummary = extras.getParcelable(PaymentConfirmationActivity.SELECT_BILL);
            _amount = _billSummary.getAmountDue();
        }
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_bil_bill_payment;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(getString(R.string.wp_billing_billpaymenttitle));
        findViewById(R.id.BillPayment_Root).setBackgroundColor(Session.getBackgroundColor());

        TextView title = (TextView) findViewById(R.id.BillPayment_Title);
        TextView subtitle = (TextView) findViewById(R.id.BillPayment_Subtitle);
        title.setTextColor(Session.getTintColor());
        if (_paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
            title.setText(getString(R.string.wp_billing_copaytitle, _appointment.getVisitTypeName(this),
                    DateUtil.dateToString(this, _appointment.getDate(), DateUtil.DateFormatType.DATETIME)));
            subtitle.setText(_appointment.getProvider() != null ? _appointment.getProvider().getName() : "");
        } else {
            title.setText(_billSummary.getAccount().getServiceAreaName());
            subtitle.setText(BillingUtils.getAccountNumberText(this, _billSummary.getAccount()));
        }

        ((TextView) findViewById(R.id.BillPayment_AmountDue)).setText(GenericUtil.getFormattedCurrency(_amount));
        _amountView = (EditText) findViewById(R.id.BillPayment_Amount);
        // toPlainString keeps exponent notation out of the field; an amount of 1E+2 shows as 100.
        _amountView.setText(_amount.toPlainString());
        // Disabled for a copay, so the amount pay() parses is the copay's own amount as shown.
        _amountView.setEnabled(_paymentContext != BillingUtils.PaymentContext.VISIT_PAYMENT);

        _cardSpinner = (Spinner) findViewById(R.id.BillPayment_CardSpinner);
        _newCardView = findViewById(R.id.BillPayment_NewCard);
        findViewById(R.id.BillPayment_PayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    @Override
    protected void doLoad() {
        // Fills _creditCards and sets the loaded flag before displayData runs, since isDataReady
        // and the non-configuration state read them.
        BillingService.loadCreditCards(new BillingService.IOnCreditCardsLoadListener() {
            @Override
            public void onCreditCardsLoaded(ArrayList<CreditCard> creditCards) {
                _creditCards = creditCards;
                _isDataLoaded = true;
                displayData();
            }

            @Override
            public void onCreditCardsNotLoaded(CallInformation callInfo) {
                handleFailedTask(callInfo, true);
            }
        });
    }

    @Override
    protected void displayData() {
        // A new adapter is built on each display, so cards restored after a configuration change
        // are shown too. The listener keeps the adapter's selected index and the new-card form in
        // step with the spinner.
        _cardAdapter = new CreditCardSpinnerAdapter(_creditCards, this);
        _cardSpinner.setAdapter(_cardAdapter);
        _cardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _cardAdapter.setSelectedItemIndex(position);
                // The "Add card" row asks for the new card's details.
                _newCardView.setVisibility(_cardAdapter.isAddCard(position) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        _isDataDisplayed = true;
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // Keeps the loaded cards across a configuration change so they need not be fetched again.
        // Null when they are not yet loaded.
        return _creditCards;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object state) {
        // A null state means nothing was kept, so the loaded flag stays as it was. The return
        // value tells whether cards are already in hand.
        if (state != null) {
            _creditCards = (ArrayList<CreditCard>) state;
            _isDataLoaded = true;
        }
        return _isDataLoaded;
    }

    //endregion

    //region Helper Methods

    private void pay() {
        // There is no adapter until the cards are displayed, so a tap on pay before then does
        // nothing.
        if (_cardAdapter == null) {
            return;
        }
        int position = _cardSpinner.getSelectedItemPosition();
        // A null card means the selected row holds no stored card, so the typed new-card fields
        // are what gets checked and sent.
        final CreditCard card = _cardAdapter.getItem(position);

        // All four new-card fields are read even when a stored card is chosen. They are only
        // checked and sent when card is null.
        String cardNumber = text(R.id.BillPayment_CardNumber);
        String cardHolderName = text(R.id.BillPayment_CardHolderName);
        String expirationMonth = text(R.id.BillPayment_ExpirationMonth);
        String expirationYear = text(R.id.BillPayment_ExpirationYear);
        // The checks run in order: amount valid, amount not over what is due, new card valid. The
        // first failure shows its alert and stops. With 50.00 due, '60' fails as too large, '0' or
        // '12.345' fails as invalid, and '20.5' passes and is sent as 20.5.
        final BigDecimal amount = parseAmount(_amountView.getText().toString());
        if (amount == null) {
            displayOkAlert(R.string.wp_billing_amountinvalid, 0, false);
            return;
        }
        // compareTo ignores scale, so a typed '50' equals a due amount of 50.00 and is accepted.
        if (amount.compareTo(_amount) > 0) {
            displayOkAlert(R.string.wp_billing_amounttoolarge, 0, false, GenericUtil.getFormattedCurrency(_amount));
            return;
        }
        if (card == null && !isValidNewCard(cardNumber, cardHolderName, expirationMonth, expirationYear)) {
            displayOkAlert(R.string.wp_billing_invalidcard, 0, false);
            return;
        }

        String body;
        try {
            // The request names the appointment's CSN or the account's ID and type number, then
            // the amount. Last comes the stored card's EvpID, or a NewCard element with the typed
            // fields.
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2012_Service);
            serializer.startDocument();
            serializer.startTag("PaymentRequest");
            serializer.writeTag("PaymentContext", Integer.toString(_paymentContext.getValue()));
            if (_paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
                serializer.writeTag("CSN", _appointment.getCsn());
            } else {
                serializer.writeTag("AccountID", _billSummary.getAccount().getId());
                serializer.writeTag("AccountType", Integer.toString(_billSummary.getBillingAccountType().getValue()));
            }
            serializer.writeTag("Amount", amount.toPlainString());
            if (card != null) {
                serializer.writeTag("EvpID", Integer.toString(card.getEvpID()));
            } else {
                serializer.startTag("NewCard");
                serializer.writeTag("CardNumber", cardNumber);
                serializer.writeTag("CardHolderName", cardHolderName);
                serializer.writeTag("ExpirationMonth", expirationMonth);
                serializer.writeTag("ExpirationYear", expirationYear);
                serializer.endTag("NewCard");
            }
            serializer.endTag("PaymentRequest");
            serializer.endDocument();
            body = serializer.toString();
        } catch (IOException e) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, false);
            return;
        }

        // The progress dialog stays up until one of the two callbacks below dismisses it.
        showDialog("");
        BillingService.makePayment(body, new BillingService.IOnPaymentListener() {
            @Override
            public void onPaymentMade(PaymentResponse paymentResponse) {
                dismissDialog();
                // The card passed on is the one in the response when it has one. Otherwise it is
                // the selected stored card, which is null for a new card.
                onPaid(paymentResponse, paymentResponse.getCard() != null ? paymentResponse.getCard() : card);
            }

            @Override
            public void onPaymentFailed(CallInformation callInfo) {
                dismissDialog();
                handleFailedTask(callInfo, false);
            }
        });
    }

    private String text(int editTextId) {
        // Values are trimmed, so spaces around a card number or name do not fail the checks in
        // isValidNewCard.
        return ((EditText) findViewById(editTextId)).getText().toString().trim();
    }

    /**
     * @return The amount typed, or null when it is empty, not a number, not above zero or has
     * more than two decimals.
     */
    static BigDecimal parseAmount(String text) {
        BigDecimal amount;
        try {
            // An empty or non-numeric string makes the BigDecimal constructor throw
            // NumberFormatException, which yields null.
            amount = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // stripTrailingZeros lets '12.50' pass with scale 1, while '12.345' keeps scale 3 and is
        // rejected. signum rules out 0 and negative amounts.
        return amount.signum() > 0 && amount.stripTrailingZeros().scale() <= 2 ? amount : null;
    }

    /**
     * A new card needs a number of 12 to 19 digits, a name, a month from 1 to 12 and a year.
     */
    static boolean isValidNewCard(String cardNumber, String cardHolderName, String expirationMonth, String expirationYear) {
        // matches needs the whole string to fit. A card number with a space or with 20 digits
        // fails, and the year may have 2 to 4 digits.
        if (!cardNumber.matches("[0-9]{12,19}") || cardHolderName.isEmpty() || !expirationYear.matches("[0-9]{2,4}")) {
            return false;
        }
        if (!expirationMonth.matches("[0-9]{1,2}")) {
            return false;
        }
        // The one-or-two-digit check above means parseInt cannot throw here. '0' and '13' fail the
        // range test, and '07' gives 7 and passes.
        int month = Integer.parseInt(expirationMonth);
        return month >= 1 && month <= 12;
    }

    /**
     * Shows the confirmation and tells the opener the payment was made.
     */
    private void onPaid(PaymentResponse paymentResponse, CreditCard card) {
        Intent confirmation = new Intent(this, PaymentConfirmationActivity.class);
        confirmation.putExtra(PaymentConfirmationActivity.CONFIRMATION_DETAILS, paymentResponse);
        confirmation.putExtra(PaymentConfirmationActivity.CREDIT_CARD, card);
        confirmation.putExtra(PaymentConfirmationActivity.PAYMENT_CONTEXT, _paymentContext.ordinal());
        Intent result = new Intent();
        if (_paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
            confirmation.putExtra(PaymentConfirmationActivity.SELECTED_APPOINTMENT, _appointment);
            result.putExtra(EXTRA_COPAY_PAYMENT_MADE, true);
        } else {
            confirmation.putExtra(PaymentConfirmationActivity.SELECT_BILL, _billSummary);
            result.putExtra(EXTRA_ACCOUNT_PAYMENT_MADE, true);
        }
        // The result is set before finish so the opener receives it. BillingActivity reads
        // AccountPaymentMade to decide whether to reload.
        startActivity(confirmation);
        setResult(RESULT_OK, result);
        finish();
    }

    //endregion
}
