/*
 * Gathers the billing web service calls. Each is a static method that runs a CustomAsyncTask in
 * the 2012 MyChart service namespace and reports to a listener with one success and one failure
 * method. Read calls use getList or getObject with a relative path and the XML element to parse.
 * Write calls build an XML body with CustomXmlSerializer, or take one from the caller, post it and
 * parse the reply with XmlUtil.parseObject. Where the body is built here, a serializer failure
 * goes to the listener's failure method before any request is made.
 */
package epic.mychart.android.library.billing;

import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customobjects.ObjectList;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The billing service calls: billing accounts and their details, statements' viewed status,
 * paperless billing, stored cards and payments. All use the 2012 billing services.
 */
public final class BillingService {

    /**
     * Holds only static calls, so no instances are made.
     */
    private BillingService() { }

    //region Listeners

    public interface IOnBillingSummariesLoadListener {
        void onBillingSummariesLoaded(ArrayList<BillSummary> billSummaries);

        void onBillingSummariesNotLoaded(CallInformation callInfo);
    }

    public interface IOnBillingAccountDetailsLoadListener {
        void onBillingAccountDetailsLoaded(BillDetail billDetail);

        void onBillingAccountDetailsNotLoaded(CallInformation callInfo);
    }

    /**
     * Unlike the other listeners, its failure method gets no CallInformation, so callers cannot
     * see why the update failed.
     */
    public interface IOnStatementStatusUpdateListener {
        void onStatementViewedStatusUpdated();

        void onStatementViewedStatusUpdateFailed();
    }

    public interface IOnPaperlessSignupSettingsLoadListener {
        void onPaperlessSignupSettingsLoaded(PaperlessBillingSignupSettings settings);

        void onPaperlessSignupSettingsNotLoaded(CallInformation callInfo);
    }

    public interface IOnPaperlessStatusUpdateListener {
        void onPaperlessStatusUpdated(UpdatePaperlessStatusResponse statusResponse);

        void onPaperlessStatusUpdateFailed(CallInformation callInfo);
    }

    public interface IOnCreditCardsLoadListener {
        void onCreditCardsLoaded(ArrayList<CreditCard> creditCards);

        void onCreditCardsNotLoaded(CallInformation callInfo);
    }

    public interface IOnPaymentListener {
        void onPaymentMade(PaymentResponse paymentResponse);

        void onPaymentFailed(CallInformation callInfo);
    }

    //endregion

    /**
     * Loads the summaries of the current patient's billing accounts.
     */
    public static void loadBillingSummaries(final IOnBillingSummariesLoadListener listener) {
        CustomAsyncTask<ObjectList<BillSummary>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<BillSummary>>() {
            @Override
            public void onTaskCompleted(ObjectList<BillSummary> result) {
                // The ObjectList is unwrapped so listeners get a plain ArrayList.
                listener.onBillingSummariesLoaded(result.getObjectList());
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onBillingSummariesNotLoaded(callInfo);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // Sends no request parameters; each BillSummary element in the reply becomes one summary.
        task.getList("billing/accounts", null, BillSummary.class, "BillSummary");
    }

    /**
     * Loads the details (statements, recent payments) of a billing account.
     *
     * @param listener    Told of the details, or of the failure.
     * @param isEncrypted True if the account ID and type are the encrypted values given by the
     *                    billing web pages; false for the plain values of a {@link BillSummary}.
     * @param serviceArea The service area of the account; "000" for the account's own.
     * @param startIndex  The index of the first statement to return; 0 for the newest.
     * @param accountId   The account ID.
     * @param accountType The account type: the encrypted value, or the type's number.
     */
    public static void loadBillingAccountDetails(final IOnBillingAccountDetailsLoadListener listener, boolean isEncrypted,
                                                 String serviceArea, int startIndex, String accountId, String accountType) {
        String body;
        try {
            // The request carries the five parameters as child elements, and isEncrypted is
            // written as 'true' or 'false'.
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2012_Service);
            serializer.startDocument();
            serializer.startTag("BillingAccountDetailsRequest");
            serializer.writeTag("AccountID", accountId);
            serializer.writeTag("AccountType", accountType);
            serializer.writeTag("IsEncrypted", Boolean.toString(isEncrypted));
            serializer.writeTag("ServiceArea", serviceArea);
            serializer.writeTag("StartIndex", Integer.toString(startIndex));
            serializer.endTag("BillingAccountDetailsRequest");
            serializer.endDocument();
            body = serializer.toString();
        } catch (IOException e) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            // Called synchronously before any task exists, so the listener hears of the failure
            // before this method returns.
            listener.onBillingAccountDetailsNotLoaded(callInfo);
            return;
        }

        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                // The reply arrives as a string and is parsed here into a BillDetail.
                listener.onBillingAccountDetailsLoaded(XmlUtil.parseObject(result, "BillDetail", BillDetail.class));
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onBillingAccountDetailsNotLoaded(callInfo);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // When Session.isNPP() is true no patient index is sent; otherwise the current patient's
        // index is.
        task.post("billing/accountDetails", body, Session.isNPP() ? CustomAsyncTask.NO_PATIENT_INDEX : Session.getPatientIndex());
    }

    /**
     * Marks a statement as viewed by the patient.
     */
    public static void updateStatementViewedStatus(Statement statement, final IOnStatementStatusUpdateListener listener) {
        String body;
        try {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2012_Service);
            serializer.startDocument();
            serializer.startTag("UpdateStatementViewedStatusRequest");
            serializer.writeTag("BillingAccountID", statement.getAccountId());
            // The account type is sent as its ordinal.
            serializer.writeTag("BillingAccountType", Integer.toString(statement.getAccountType().ordinal()));
            serializer.writeTag("BillNumber", statement.getBillNumber());
            serializer.endTag("UpdateStatementViewedStatusRequest");
            serializer.endDocument();
            body = serializer.toString();
        } catch (IOException e) {
            // The exception is dropped; the listener only learns that the update failed.
            listener.onStatementViewedStatusUpdateFailed();
            return;
        }

        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                listener.onStatementViewedStatusUpdated();
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onStatementViewedStatusUpdateFailed();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        task.post("billing/statementViewed", body, Session.isNPP() ? CustomAsyncTask.NO_PATIENT_INDEX : Session.getPatientIndex());
    }

    /**
     * Loads the current patient's paperless billing state and sign-up settings.
     */
    public static void loadPaperlessSignupState(final IOnPaperlessSignupSettingsLoadListener listener) {
        CustomAsyncTask<PaperlessBillingSignupSettings> task = new CustomAsyncTask<>(new IAsyncListener<PaperlessBillingSignupSettings>() {
            @Override
            public void onTaskCompleted(PaperlessBillingSignupSettings result) {
                listener.onPaperlessSignupSettingsLoaded(result);
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onPaperlessSignupSettingsNotLoaded(callInfo);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // One PaperlessBillingSignupSettings element is parsed from the reply.
        task.getObject("billing/paperless", null, PaperlessBillingSignupSettings.class, "PaperlessBillingSignupSettings");
    }

    /**
     * Signs the current patient up for paperless billing, or cancels it.
     *
     * @param requestBody The UpdatePaperlessStatusRequest.
     */
    public static void updatePaperlessStatus(String requestBody, final IOnPaperlessStatusUpdateListener listener) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                listener.onPaperlessStatusUpdated(XmlUtil.parseObject(result, "UpdatePaperlessStatusResponse", UpdatePaperlessStatusResponse.class));
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onPaperlessStatusUpdateFailed(callInfo);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // Posts with the current patient's index and has no isNPP branch like the details and
        // statement calls.
        task.post("billing/paperless/update", requestBody, Session.getPatientIndex());
    }

    /**
     * Loads the cards stored for the current patient.
     */
    public static void loadCreditCards(final IOnCreditCardsLoadListener listener) {
        CustomAsyncTask<ObjectList<CreditCard>> task = new CustomAsyncTask<>(new IAsyncListener<ObjectList<CreditCard>>() {
            @Override
            public void onTaskCompleted(ObjectList<CreditCard> result) {
                listener.onCreditCardsLoaded(result.getObjectList());
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onCreditCardsNotLoaded(callInfo);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // Each CreditCard element in the reply becomes one card.
        task.getList("billing/cards", null, CreditCard.class, "CreditCard");
    }

    /**
     * Makes a payment.
     *
     * @param requestBody The PaymentRequest.
     */
    public static void makePayment(String requestBody, final IOnPaymentListener listener) {
        // The body is built by the caller, as BillPaymentActivity.pay does. This method only posts
        // it and parses the PaymentResponse.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                listener.onPaymentMade(XmlUtil.parseObject(result, "PaymentResponse", PaymentResponse.class));
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                listener.onPaymentFailed(callInfo);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        task.post("billing/payment", requestBody, Session.getPatientIndex());
    }
}
