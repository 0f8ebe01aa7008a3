/*
 * Downloads one billing statement as a PDF from the billing service and passes its bytes to the
 * PdfViewerFragment base for display. getNewInstance stores the Statement in the fragment
 * arguments. loadStateInfo copies the account ID and account type out of it and sets the activity
 * title to the statement date. loadPdf then posts an XML request built from those fields to
 * billing/statement and hands the parsed response blob to onPdfLoaded. loadStateInfo has to run
 * before loadPdf, since the request body reads the fields it fills in, and failures are routed to
 * the hosting MyChartActivity's error handling.
 */
package epic.mychart.android.library.billing;

import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.fragments.PdfViewerFragment;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;

/**
 * A subclass of PdfViewerFragment designed to handle the PDF download
 * request specifically for Billing Statements.
 */
public class BillingStatementPdfFragment extends PdfViewerFragment {
    private String _billingAccountID;
    private BillSummary.BillingAccountType _billingAccountType;
    private Statement _billingStatement;

    /**
     * Gets a new instance of a BillingStatementPdfFragment.
     *
     * @param statement The Statement to be displayed.
     * @return new instance of a BillingStatementPdfFragment.
     */
    public static BillingStatementPdfFragment getNewInstance(Statement statement) {
        BillingStatementPdfFragment ret = new BillingStatementPdfFragment();
        Bundle bundle = new Bundle();
        if (statement != null) {
            bundle.putParcelable(BillingStatementPdfActivity.EXTRAS_BILLING_STATEMENT, statement);
        }
        ret.setArguments(bundle);
        return ret;
    }

    @Override
    protected void loadStateInfo() {
        Bundle args = getArguments();
        if (args != null) {
            // Uses the same key the activity uses for its Intent extra; a missing statement leaves
            // all three fields null.
            _billingStatement = args.getParcelable(BillingStatementPdfActivity.EXTRAS_BILLING_STATEMENT);
            if (_billingStatement != null) {
                _billingAccountID = _billingStatement.getAccountId();
                _billingAccountType = _billingStatement.getAccountType();
            }
        }

        // The title is the statement date formatted by DateUtil; with no statement, no title is
        // set.
        if (getPdfTitle() != null) {
            getActivity().setTitle(getPdfTitle());
        }
    }

    @Override
    protected int getMemoryError() {
        return R.string.wp_billing_insufficientmemoryerror;
    }

    @Override
    protected int getGenericError() {
        return R.string.wp_billing_statementloadingerror;
    }

    @Override
    protected void loadPdf() {
        // Nothing is requested without a statement, or when the host is not a MyChartActivity,
        // which the task constructor takes as its first argument.
        if (_billingStatement != null && getActivity() instanceof MyChartActivity) {
            CustomAsyncTask<String> statementRequest = new CustomAsyncTask<String>((MyChartActivity) getActivity(), new IAsyncListener<String>() {
                @Override
                public void onTaskCompleted(String result) {
                    // The response XML is parsed by its BillingStatementResponse root element, and
                    // the blob it carries is what the base class receives as the PDF data.
                    BillingStatementResponse response = XmlUtil.parseObject(result, "BillingStatementResponse", BillingStatementResponse.class);
                    onPdfLoaded(response.getBlob());
                }

                @Override
                public void onTaskFailed(CallInformation errorInfo) {
                    // getActivity() is checked again because the fragment may no longer be
                    // attached when the task fails; instanceof is false for null.
                    if (getActivity() instanceof MyChartActivity) {
                        ((MyChartActivity) getActivity()).handleFailedTask(errorInfo, true);
                    }
                }
            });
            statementRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
            statementRequest.post("billing/statement", buildStatementRequestBody(_billingStatement), -1);
        }
    }

    private String getPdfTitle() {
        return _billingStatement != null ? DateUtil.dateToString(getActivity(), _billingStatement.getDate()) : null;
    }

    /**
     * Returns the XML request body to generate a statement PDF.
     *
     * @param statement The Statement that the PDF will be based on
     * @return The generated request body
     */
    private String buildStatementRequestBody(Statement statement) {
        String xml = "";
        try {
            CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2012_Service);
            serializer.startDocument();
            serializer.startTag("BillingStatementRequest");
            serializer.writeTag("BillingAccountID", _billingAccountID);
            // The account type goes out as its enum ordinal, so reordering the BillingAccountType
            // constants changes the value sent.
            serializer.writeTag("BillingAccountType", Integer.toString(_billingAccountType.ordinal()));
            // Under an NPP session the patient index tag is written empty instead of holding the
            // session's patient index.
            serializer.writeTag("BillingPatientIndex", Session.isNPP() ? "" : Integer.toString(Session.getPatientIndex()));
            serializer.writeTag("BillNumber", statement.getBillNumber());
            serializer.endTag("BillingStatementRequest");
            serializer.endDocument();
            xml = serializer.toString();
        } catch (IOException e) {
            // Something went wrong
        }
        // If serialization throws, the empty string is returned and loadPdf still posts it.
        return xml;
    }
}
