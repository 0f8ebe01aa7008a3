/*
 * Shows the receipt screen after a card payment for one of three contexts: a bill, a visit copay,
 * or a prescription refill. onCreateInitialize reads the payment response, the card, the context
 * ordinal and that context's own data from the intent extras. setupBasicLayout then fills the
 * shared fields (status message, amount, authorization code, today's date and card summary) and
 * hands the context-specific section to one of three helpers. In the refill context both the Done
 * button and finish send the user to the medications screen. Loading and display only flip flags,
 * and no instance state is saved or restored.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationDisplayManager;
import epic.mychart.android.library.medications.MedicationRefillResponse;
import epic.mychart.android.library.medications.MedicationUtil;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class PaymentConfirmationActivity extends TitledMyChartActivity {
    public static final String CONFIRMATION_DETAILS = "ConfirmationDetails";
    public static final String CREDIT_CARD = "CreditCard";
    public static final String PAYMENT_CONTEXT = "PaymentContext";
    public static final String SELECT_BILL = "SelectBill";
    public static final String SELECTED_APPOINTMENT = "SelectedAppt";
    public static final String SELECTED_MEDS = "SelectedMeds";
    public static final String REFILL_AUTH_AMOUNT = "RefillAuthAmount";
    public static final String REFILL_PAYMENT_RESPONSE = "RefillPaymentResponse";
    /**
     * Set by doLoad and reported through isDataReady; no data is fetched.
     */
    private boolean _isDataLoaded;
    /**
     * Set by displayData and reported through isDataDisplayed.
     */
    private boolean _isDataDisplayed;
    private PaymentResponse _paymentResponse;
    private BillingUtils.PaymentContext _paymentContext;
    private BillSummary _currentBillSummary;
    private Appointment _currentAppointment;
    private ArrayList<Medication> _medicationList;
    /**
     * Card used for the payment; setupBasicLayout reads its holder name, expiration, last four
     * digits and brand from it.
     */
    private CreditCard _paymentCard;
    private TextView _successMessage;
    private MedicationRefillResponse _refillPaymentResponse;
    /**
     * Amount shown in the refill context in place of the payment response's amount.
     */
    private BigDecimal _refillAuthAmount;

    @Override
    protected int layoutID() {
        return R.layout.wp_bil_payment_confirmation;
    }

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _paymentResponse = extras.getParcelable(CONFIRMATION_DETAILS);
            _paymentCard = extras.getParcelable(CREDIT_CARD);
            int paymentContextNum = extras.getInt(PAYMENT_CONTEXT);
            // The sender must pass the enum ordinal, not the enum itself. An int outside the
            // values array throws ArrayIndexOutOfBoundsException, and a missing key reads as 0,
            // the first constant.
            _paymentContext = BillingUtils.PaymentContext.values()[paymentContextNum];

            // Only the extras for the chosen context are read, so fields for the other contexts
            // stay null and only the matching setup helper may use them.
            switch (_paymentContext) {
                case BILL_PAYMENT:
                    _currentBillSummary = extras.getParcelable(SELECT_BILL);
                    break;
                case VISIT_PAYMENT:
                    _currentAppointment = extras.getParcelable(SELECTED_APPOINTMENT);
                    break;
                case RX_REFILL:
                    // The full medication list comes from the session, not the intent; it is used
                    // later to look up complete records for the ids in the refill response.
                    _medicationList = Session.getMedicationList();
                    _refillPaymentResponse = extras.getParcelable(REFILL_PAYMENT_RESPONSE);
                    // The amount travels as a string to keep exact decimal precision. A null or
                    // non-numeric value makes the BigDecimal constructor throw.
                    _refillAuthAmount = new BigDecimal(extras.getString(REFILL_AUTH_AMOUNT));
                    break;
            }
        }
    }

    @Override
    protected void doLoad() {
        _isDataLoaded = true;
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(getString(R.string.wp_billing_paymentconfirmationtitle));
        findViewById(R.id.PaymentConfirmation_Root).setBackgroundColor(Session.getBackgroundColor());
        // Bill payments keep this default message; the copay and refill branches replace it with
        // their own authorization wording.
        int confirmationMessage = R.string.wp_billing_paymentconfirmationmessage;

        // Set up each of the widgets
        switch (_paymentContext) {
            // Bill Pay
            case BILL_PAYMENT:
                setupBasicLayoutBillPay();
                break;

            // Copay
            case VISIT_PAYMENT:
                setupBasicLayoutCopay();
                confirmationMessage = R.string.wp_billing_paymentconfirmationcopayauthmessage;
                break;

            case RX_REFILL:
                setupBasicLayoutMedRefill();
                confirmationMessage = R.string.wp_billing_paymentconfirmationrefillauthmessage;
                break;
        }

        // Show error text in red if there was an error.
        _successMessage = (TextView) findViewById(R.id.PaymentConfirmation_SuccessMessage);
        // A payment that succeeded but could not be posted overrides the context message with the
        // posting-failed text in the alarm color. A card-save failure keeps the normal message and
        // only reveals an extra notice.
        if (_paymentResponse.getResultCode() == PaymentResponse.ResultStatus.SuccessButFailedToPostToCache) {
            confirmationMessage = R.string.wp_billing_paymentpostingfailed;
            _successMessage.setTextColor(AndroidApi.getColor(getResources(), R.color.wp_alarm_textcolor));

            // Show Card didn't save message
        } else if (_paymentResponse.getResultCode() == PaymentResponse.ResultStatus.SuccessButFailedToSaveCreditCard) {
            findViewById(R.id.PaymentConfirmation_SaveCardFailed).setVisibility(View.VISIBLE);
        }

        _successMessage.setText(getString(confirmationMessage));
        _successMessage.setVisibility(View.VISIBLE);

        // Set table title font color
        ((TextView) findViewById(R.id.PaymentConfirmation_TableTitle)).setTextColor(
                Session.getTintColor());

        ((TextView) findViewById(R.id.PaymentConfirmation_CardDetailsTitle)).setTextColor(
                Session.getTintColor());

        // Refills show the authorized amount carried in the extras, while the other contexts
        // format the string amount from the payment response.
        if (_paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
            ((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(
                    GenericUtil.getFormattedCurrency(_refillAuthAmount));
        } else {
            ((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(
                    GenericUtil.getFormattedCurrencyFromString(_paymentResponse.getPaymentAmount()));
        }

        ((TextView) findViewById(R.id.PaymentConfirmation_Code)).setText(
                _paymentResponse.getAuthorizationCode());

        // The date shown is the device's date when the layout is built, not a date from the
        // payment response.
        Date currentDate = new Date();
        ((TextView) findViewById(R.id.PaymentConfirmation_Date)).setText(
                DateUtil.dateToString(getBaseContext(), currentDate, DateUtil.DateFormatType.DATE));

        // Done button will close activity
        Button doneButton = (Button) findViewById(R.id.PaymentConfirmation_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the refill context Done opens the medications screen directly instead of
                // calling finish.
                if(_paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
                    startMedicationsActivity();
                } else {
                    finish();
                }
            }
        });

        // Card display
        ImageView cardBrandImageView = (ImageView) findViewById(
                R.id.PaymentConfirmation_CardBrand);
        TextView cardTitleTextView = (TextView) findViewById(
                R.id.PaymentConfirmation_CardTitle);
        TextView lastFourDigitsTextView = (TextView) findViewById(
                R.id.PaymentConfirmation_CardLast4Digits);
        TextView expirationTextView = (TextView) findViewById(
                R.id.PaymentConfirmation_CardExpirationDate);
        ImageView cardCheckMark = (ImageView) findViewById(R.id.PaymentConfirmation_CardCheckmark);

        cardTitleTextView.setText(_paymentCard.getCardHolderName());
        NumberFormat numberFormat = LocaleUtil.getNumberFormat();
        // Pads the month to two digits, so an expiration month string "3" parses to 3 and prints
        // as "03".
        numberFormat.setMinimumIntegerDigits(2);
        expirationTextView.setText(getString(R.string.wp_billing_creditcardexpirationdate,
                numberFormat.format(Integer.parseInt(_paymentCard.getExpirationMonth())),
                _paymentCard.getExpirationYear()));
        cardCheckMark.setColorFilter(Session.getTintColor());

        expirationTextView.setVisibility(View.VISIBLE);
        lastFourDigitsTextView.setVisibility(View.VISIBLE);
        cardCheckMark.setVisibility(View.VISIBLE);

        // A null or blank last-four value hides that line; otherwise it is shown through the
        // formatted last-four string.
        if (StringUtils.isNullOrWhiteSpace(_paymentCard.getLastFourDigits())) {
            lastFourDigitsTextView.setVisibility(View.GONE);
        } else {
            lastFourDigitsTextView.setText(
                    getString(R.string.wp_billing_creditcardlastfour, _paymentCard.getLastFourDigits()));
        }

        // The brand id is stored as a string and parsed to an int, so a non-numeric id throws
        // NumberFormatException. A result of 0 means no image, and the brand view then keeps its
        // layout-defined visibility.
        int resId = BillingUtils.getImageResource(Integer.parseInt(_paymentCard.getBrand().getID()));
        if (resId != 0) {
            cardBrandImageView.setVisibility(View.VISIBLE);
            cardBrandImageView.setImageResource(resId);
        }
    }

    private void startMedicationsActivity(){
        Intent i = new Intent(PaymentConfirmationActivity.this, MedicationsActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP: if the medications screen is already in the task, the
        // activities above it are cleared and the user returns to that instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Fills the header for a bill payment from the selected bill's account: patient name, service
     * area, account number and, when known, account type.
     */
    private void setupBasicLayoutBillPay() {
        // Show account title
        Account account = _currentBillSummary.getAccount();

        TextView accountTitle = (TextView) findViewById(R.id.PaymentConfirmation_Title);
        accountTitle.setText(account.getPatientName());
        findViewById(R.id.PaymentConfirmation_Title).setVisibility(View.VISIBLE);

        // Show service area name
        TextView serviceAreaName = (TextView) findViewById(R.id.PaymentConfirmation_ServiceArea);
        serviceAreaName.setText(account.getServiceAreaName());
        serviceAreaName.setTextColor(Session.getTintColor());
        serviceAreaName.setVisibility(View.VISIBLE);

        // Show account id string
        TextView accountId = (TextView) findViewById(R.id.PaymentConfirmation_AccountNumber);
        accountId.setText(getString(R.string.wp_billing_accountnumber, account.getId()));
        accountId.setVisibility(View.VISIBLE);

        // Account type
        int accountType = BillingUtils.getAccountTypeName(_currentBillSummary.getBillingAccountType());
        // getAccountTypeName returns a string resource id, and 0 means no label, so the account
        // type view is left untouched.
        if (accountType != 0) {
            TextView accountTypeTxt = (TextView) findViewById(R.id.PaymentConfirmation_AccountType);
            accountTypeTxt.setText(accountType);
            accountTypeTxt.setTextColor(Session.getTintColor());
            accountTypeTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the header for a visit copay with the visit type and date-time, the provider and the
     * department.
     */
    private void setupBasicLayoutCopay() {
        // Show appointment title
        TextView apptTitle = (TextView) findViewById(R.id.PaymentConfirmation_ServiceArea);
        apptTitle.setText(getString(R.string.wp_billing_copaytitle, _currentAppointment.getVisitTypeName(this), DateUtil.dateToString(this, _currentAppointment.getDate(), DateUtil.DateFormatType.DATETIME)));
        apptTitle.setTextColor(Session.getTintColor());
        apptTitle.setVisibility(View.VISIBLE);

        TextView apptProvider = (TextView) findViewById(R.id.PaymentConfirmation_CopayProvider);
        // With no provider, the provider and department views keep their layout text but are still
        // made visible.
        if (_currentAppointment.getProvider() != null) {
            apptProvider.setText(_currentAppointment.getProvider().getName());
        }
        apptProvider.setTextColor(Session.getTintColor());
        apptProvider.setVisibility(View.VISIBLE);

        TextView apptDepartment = (TextView) findViewById(R.id.PaymentConfirmation_CopayDepartment);
        if (_currentAppointment.getProvider() != null) {
            apptDepartment.setText(_currentAppointment.getProvider().getDepartmentName());
        }
        apptDepartment.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the refill table in two optional sections, refilled medications and renewal (RAR)
     * medications. Each section gets a tinted header row and one name row per medication, and an
     * empty list adds no rows for its section.
     */
    private void setupBasicLayoutMedRefill() {
        TableLayout medicationsTable = (TableLayout) findViewById(R.id.PaymentConfirmation_MedicationsTable);
        medicationsTable.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getLayoutInflater();
        ArrayList<Medication> refilledMeds = _refillPaymentResponse.getRefilledMedications();
        if (refilledMeds.size() > 0) {
            // Inflate the layout for the headers for refilled meds.
            TableRow rowLabel = (TableRow) inflater.inflate(R.layout.wp_med_refill_meds_row, medicationsTable, false);
            View refillsLabel = inflater.inflate(R.layout.wp_med_refill_meds_label, rowLabel, false);

            // Set the header and label for the list of refilled meds.
            TextView refillsLabelTextView = (TextView) refillsLabel.findViewById(R.id.PaymentConfirmation_RefillMedsLabel);
            refillsLabelTextView.setTextColor(Session.getTintColor());
            refillsLabelTextView.setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillBillingMedicationLabel));
            rowLabel.addView(refillsLabel);

            // Add the header row to the table.
            medicationsTable.addView(rowLabel);

            // Fill the table with the refilled meds.
            for (Medication refilledMed : refilledMeds) {
                // Names are built from the matching entry in the session medication list, looked
                // up by id, rather than from the response item itself.
                Medication fullMedInfo = MedicationUtil.getMedicationWithID(refilledMed.getId(), _medicationList);

                TableRow row = (TableRow) inflater.inflate(R.layout.wp_med_name_row, medicationsTable, false);
                TextView medNameTextView = (TextView) row.findViewById(R.id.confirmation_medname);
                TextView medCommonNameTextView = (TextView) row.findViewById(R.id.confirmation_medcommonname);

                medNameTextView.setText(MedicationDisplayManager.getDisplayName(fullMedInfo, this));

                // Refilled rows show the medication description, while renewal rows below show the
                // common brand name inside a formatted string.
                String medCommonName = MedicationDisplayManager.getMedicationDescription(fullMedInfo, this);
                if (!StringUtils.isNullOrWhiteSpace(medCommonName)) {
                    medCommonNameTextView.setVisibility(View.VISIBLE);
                    medCommonNameTextView.setText(medCommonName);
                } else {
                    medCommonNameTextView.setVisibility(View.GONE);
                }

                medicationsTable.addView(row);
            }
        }

        ArrayList<Medication> rarMeds = _refillPaymentResponse.getRARMedications();
        if (rarMeds.size() > 0) {
            // Inflate the layout for the headers for rar meds.
            TableRow rowLabel = (TableRow) inflater.inflate(R.layout.wp_med_renew_meds_row, medicationsTable, false);
            View rarLabel = inflater.inflate(R.layout.wp_med_renew_meds_label, rowLabel, false);

            // Set the header and label for the list of rar meds.
            TextView rarLabelTextView = (TextView) rarLabel.findViewById(R.id.PaymentConfirmation_RenewMedsLabel);
            rarLabelTextView.setTextColor(Session.getTintColor());
            rarLabelTextView.setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillBillingRenewLabel));
            rowLabel.addView(rarLabel);

            // Add the header row to the table.
            medicationsTable.addView(rowLabel);

            // Fill the table with the rar meds.
            for (Medication rarMed : rarMeds) {
                // Same id lookup as for refilled meds. fullMedInfo is dereferenced directly at the
                // brand-name check below.
                Medication fullMedInfo = MedicationUtil.getMedicationWithID(rarMed.getId(), _medicationList);

                TableRow row = (TableRow) inflater.inflate(R.layout.wp_med_name_row, medicationsTable, false);
                TextView medNameTextView = (TextView) row.findViewById(R.id.confirmation_medname);
                TextView medCommonNameTextView = (TextView) row.findViewById(R.id.confirmation_medcommonname);

                medNameTextView.setText(MedicationDisplayManager.getDisplayName(fullMedInfo, this));

                if (!StringUtils.isNullOrWhiteSpace(fullMedInfo.getCommonBrandName())) {
                    medCommonNameTextView.setVisibility(View.VISIBLE);
                    medCommonNameTextView.setText(getString(R.string.wp_medicationrefill_medcommonname,
                            fullMedInfo.getCommonBrandName()));
                } else {
                    medCommonNameTextView.setVisibility(View.GONE);
                }

                medicationsTable.addView(row);
            }
        }
    }

    @Override
    public void finish() {
        // Any finish in the refill context also starts the medications screen before this activity
        // closes.
        if(_paymentContext == BillingUtils.PaymentContext.RX_REFILL){
            startMedicationsActivity();
        }

        super.finish();
    }

    /**
     * Returns false because nothing is carried across configuration changes.
     */
    @Override
    protected boolean unpackNonConfigurationInstance(Object state) {
        // Nothing to do here
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Returns null because there is no state to keep across a configuration change.
     */
    @Override
    protected Object packNonConfigurationInstance() {
        // There is nothing to save here..

        return null;
    }

    @Override
    protected void displayData() {
        _isDataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    @Override
    protected boolean isDataReady() {
        return _isDataLoaded;
    }
}
