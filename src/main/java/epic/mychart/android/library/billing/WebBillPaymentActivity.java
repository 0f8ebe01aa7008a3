/*
 * Runs a web-based payment workflow for a bill, a visit or a prescription refill inside a
 * JavaScript web view. Callers build the intent with one of the three factory methods, which store
 * a PaymentContext value under EXTRA_MODE and request parameters under EXTRA_PARAMETERS.
 * onIntentReceive picks the title from the mode and requests a login token with those parameters,
 * building the web view only when a non-blank base URL comes back. When the page reports
 * completion, workflowComplete sets a result for visit and bill payments. For refills,
 * workflowCompleteAndClose reads card details from the URL query into a CreditCard returned as
 * EXTRA_SELECTED_CARD.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Set;

/**
 * WebBillPaymentActivity is a WebView to allow user to enter their payment information and finish with payment
 */
public class WebBillPaymentActivity extends JavaScriptWebViewActivity {

    // Result Codes
    public static final int RESULT_CODE_ACCOUNT_PAYMENT = 101;

    // Extras
    public static final String EXTRA_SELECTED_CARD = "SelectedCard";
    /**
     * Holds the PaymentContext as its int value; onIntentReceive converts it back with valueOf.
     */
    public static final String EXTRA_MODE = "BillingMode";
    public static final String EXTRA_PARAMETERS = "ExtraParameters";
    /**
     * Used both as a query parameter name read from the completion URL and as the boolean result
     * extra.
     */
    public static final String EXTRA_SUCCESS = "success";

    private static final String ACCOUNT_SUMMARY_ID = "id";
    private static final String CONTEXT = "context";

    // Dependencies
    private BillingUtils.PaymentContext _paymentContext;

    //region OVERRIDES

    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        _loader = findViewById(R.id.Loading_Container);

        // Unpack the intent
        Bundle bundle = getIntent().getExtras();
        ArrayList<Parameter> parameters = new ArrayList<>();
        if (bundle != null) {
            // Example: makeBillPayIntent stores BILL_PAYMENT.getValue(), which valueOf turns back
            // into BILL_PAYMENT here.
            _paymentContext = BillingUtils.PaymentContext.valueOf(getIntent().getExtras().getInt(EXTRA_MODE));
        }

        // Bill and visit payments share one title; refills use a configurable custom string.
        switch (_paymentContext) {
            case BILL_PAYMENT:
                _viewTitle = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case VISIT_PAYMENT:
                _viewTitle = getString(R.string.wp_billing_billpaymenttitle);
                break;
            case RX_REFILL:
                _viewTitle = CustomStrings.get(this, CustomStrings.StringType.RxRefillBillingPaymentTitle);
                break;
        }

        // Replaces the empty list created above with the parameters the factory method stored.
        parameters = _intent.getParcelableArrayListExtra(EXTRA_PARAMETERS);

        try {
            // The server-side mode comes from the payment context, so each factory method leads to
            // a different web workflow.
            WebPageService.getLoginToken(_paymentContext.getWebMode(), parameters, true, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String baseURL) {
                    // parseLoginTokenResponse fills _baseUrl; a null or blank value is treated as
                    // a server error.
                    parseLoginTokenResponse(baseURL);

                    if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                        buildWebView();
                    } else {
                        finishOnServerError();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInfo) {
                    handleFailedTask(callInfo, true);
                }
            });
        } catch (IOException e) {
            // The IOException is wrapped in a CallInformation so it follows the same failure path
            // as onNotGetLoginToken.
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, true);
        }
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    @Override
    protected void workflowComplete(Uri url) {
        super.workflowComplete(url);

        // Visit payments finish the task with CopayPaymentMade, bill payments set result code 101
        // with AccountPaymentMade, and refills set nothing here.
        if (_paymentContext == BillingUtils.PaymentContext.VISIT_PAYMENT) {
            Intent intent = new Intent();
            intent.putExtra("CopayPaymentMade", true);
            setTaskDone(true, intent);
        } else if (_paymentContext == BillingUtils.PaymentContext.BILL_PAYMENT) {
            Intent completeIntent = new Intent();
            completeIntent.putExtra("AccountPaymentMade", true);
            setResult(RESULT_CODE_ACCOUNT_PAYMENT, completeIntent);
        }
    }

    @Override
    protected void workflowCompleteAndClose(Uri url) {

        // Only refill mode sets a result in this method; other modes just close the web view.
        Set<String> queryNames = url.getQueryParameterNames();
        if (_paymentContext == BillingUtils.PaymentContext.RX_REFILL) {
            if (queryNames.contains(EXTRA_SUCCESS)) {

                String success = url.getQueryParameter(EXTRA_SUCCESS);

                // Check if payments were created
                if (success.equalsIgnoreCase("true")) {

                    // Create the card to return to the calling activity
                    if (queryNames.contains("evpid")) {
                        CreditCard returnedCard = new CreditCard();
                        Category category = new Category();
                        category.setIndex(url.getQueryParameter("brand"));
                        returnedCard.setBrand(category);
                        // Integer.parseInt throws NumberFormatException if the evpid value is not
                        // a whole number.
                        returnedCard.setEvpID(Integer.parseInt(url.getQueryParameter("evpid")));
                        returnedCard.setExpirationMonth(url.getQueryParameter("expmm"));
                        returnedCard.setExpirationYear(url.getQueryParameter("expyy"));
                        try {
                            // The cardholder name is URL-decoded as UTF-8 before being stored.
                            returnedCard.setCardHolderName(URLDecoder.decode(url.getQueryParameter("name"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            finishOnServerError();
                        }

                        // Done. Return the card in the intent bundle
                        Intent intent = getIntent();
                        intent.putExtra(EXTRA_SUCCESS, true);
                        intent.putExtra(EXTRA_SELECTED_CARD, returnedCard);
                        setResult(RESULT_OK, intent);
                    }
                } else {
                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_SUCCESS, false);
                    setResult(RESULT_OK, intent);
                }
            }
        }
        // Reached in every branch, including when the success parameter is absent.
        closeWebView();
    }

    //endregion

    //region Static Constructor Methods

    public static Intent makeBillPayIntent(Context context, BillSummary billSummary) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);
        intent.putExtra(EXTRA_MODE, BillingUtils.PaymentContext.BILL_PAYMENT.getValue());

        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter(ACCOUNT_SUMMARY_ID, billSummary.getAccount().getId()));
        // The context parameter is the account type's value plus one, e.g. a type value of 0 is
        // sent as "1".
        parameters.add(new Parameter(CONTEXT, String.valueOf(billSummary.getBillingAccountType().getValue() + 1)));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);

        return intent;
    }

    public static Intent makeRxPaymentMethodIntent(Context context, String deptId, String evpId) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);

        intent.putExtra(EXTRA_MODE, BillingUtils.PaymentContext.RX_REFILL.getValue());

        ArrayList<Parameter> parameters = new ArrayList<>();
        // The department and payment-method IDs are passed through unchanged as request
        // parameters.
        parameters.add(new Parameter("deptid", deptId));
        parameters.add(new Parameter("evpid", evpId));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);

        return intent;
    }

    public static Intent makeVisitPaymentIntent(Context context, String csn) {
        Intent intent = new Intent(context, WebBillPaymentActivity.class);

        intent.putExtra(EXTRA_MODE, BillingUtils.PaymentContext.VISIT_PAYMENT.getValue());

        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        intent.putParcelableArrayListExtra(EXTRA_PARAMETERS, parameters);

        return intent;
    }

    //endregion

}
