/*
 * onCreateInitialize reads the chosen medication IDs, their comments, the pharmacies able to fill
 * them and the shared pharmacy ID from the launching intent. setupBasicLayout then names each
 * medication by looking its ID up in the session's medication list and fills the pharmacy spinner.
 * The submit button builds an XML body from the IDs, comments and selected pharmacy and posts it.
 * On success the patient's alerts are invalidated. The load and state hooks of the base activity
 * are empty because all data comes from the intent.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.CustomXmlSerializer;
import epic.mychart.android.library.utilities.IAsyncListener;
import epic.mychart.android.library.utilities.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the refill request for the medications chosen in {@link MedRefillListActivity}: shows them,
 * lets the patient pick the pharmacy that fills them, and sends the request. On success the
 * medication list is shown again.
 */
public class MedRefillActivity extends TitledMyChartActivity {

    /**
     * Intent extra keys. The launching screen must put the IDs and comments as string array lists
     * in the same order, because comment i belongs to ID i, and must put the pharmacies as a
     * serializable ArrayList of Pharmacy.
     */
    public static final String MEDICATION_IDS_LIST = "MedicationIDsList";
    public static final String REFILL_COMMENTS_LIST = "RefillCommentsList";
    public static final String FILL_PHARMACIES = "FillPharmacies";
    public static final String COMMON_PHARMACY_ID = "CommonPharmacyID";

    private ArrayList<String> _medicationIds;
    private ArrayList<String> _refillComments;
    private ArrayList<Pharmacy> _fillPharmacies;
    private String _commonPharmacyId;
    private Spinner _pharmacySpinner;

    @Override
    protected int layoutID() {
        return R.layout.wp_med_refill_submit;
    }

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        Intent intent = getIntent();
        // The ID list must be supplied, since setupBasicLayout and buildRefillRequestBody iterate
        // it directly; the comments and pharmacies may be absent.
        _medicationIds = intent.getStringArrayListExtra(MEDICATION_IDS_LIST);
        _refillComments = intent.getStringArrayListExtra(REFILL_COMMENTS_LIST);
        // The cast is unchecked, so the extra must hold Pharmacy items for the spinner adapter and
        // the cast in sendRefillRequest to work.
        _fillPharmacies = (ArrayList<Pharmacy>) intent.getSerializableExtra(FILL_PHARMACIES);
        _commonPharmacyId = intent.getStringExtra(COMMON_PHARMACY_ID);
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(CustomStrings.get(this, CustomStrings.StringType.RxRefillDetailsHeader));
        findViewById(R.id.wp_med_refill_submit_root).setBackgroundColor(Session.getBackgroundColor());

        // The chosen medications, one name per line.
        StringBuilder names = new StringBuilder();
        List<Medication> medications = Session.getMedicationList();
        for (String id : _medicationIds) {
            // An ID not found in the session list adds no line here but is still sent in the
            // request.
            Medication medication = MedicationUtil.getMedicationWithID(id, medications);
            if (medication != null) {
                // The separator goes before every name but the first, so the text has no trailing
                // line break.
                if (names.length() > 0) {
                    names.append('\n');
                }
                names.append(MedicationDisplayManager.getDisplayName(medication, this));
            }
        }
        ((TextView) findViewById(R.id.wp_med_refill_submit_meds)).setText(names.toString());

        _pharmacySpinner = (Spinner) findViewById(R.id.wp_med_refill_submit_pharmacy);
        TextView pharmacyMessage = (TextView) findViewById(R.id.wp_med_refill_submit_pharmacy_message);
        View submitButton = findViewById(R.id.wp_med_refill_submit_button);
        ((TextView) submitButton).setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillButtonTextEnabled));

        // Returning here also skips wiring the submit listener, so sendRefillRequest only ever
        // runs with a non-empty pharmacy list.
        if (_fillPharmacies == null || _fillPharmacies.isEmpty()) {
            // Nothing can fill the refill, so it cannot be sent.
            _pharmacySpinner.setVisibility(View.GONE);
            pharmacyMessage.setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillNoAvailablePharmacies));
            pharmacyMessage.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
            return;
        }

        ArrayAdapter<Pharmacy> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, _fillPharmacies);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _pharmacySpinner.setAdapter(adapter);
        // The pharmacy shared by all chosen medications is picked first.
        if (!StringUtils.isNullOrWhiteSpace(_commonPharmacyId)) {
            // The loop does not stop at a match, so if the ID appears twice the later position
            // wins. With no match the spinner keeps its first item.
            for (int i = 0; i < _fillPharmacies.size(); i++) {
                if (_commonPharmacyId.equals(_fillPharmacies.get(i).getID())) {
                    _pharmacySpinner.setSelection(i);
                }
            }
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRefillRequest();
            }
        });
    }

    @Override
    protected void doLoad() {
        // not used
    }

    @Override
    protected void displayData() {
        // not used
    }

    /**
     * Everything comes from the intent, so the base activity is told the data is always ready and
     * shown, and nothing is saved for recreation.
     */
    @Override
    protected boolean isDataReady() {
        return true;
    }

    @Override
    protected boolean isDataDisplayed() {
        return true;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        return false;
    }

    private void sendRefillRequest() {
        // There is a selected item here because the click listener is set only after a non-empty
        // list was given to the adapter.
        Pharmacy pharmacy = (Pharmacy) _pharmacySpinner.getSelectedItem();
        String body;
        try {
            body = buildRefillRequestBody(pharmacy);
        } catch (IOException e) {
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, false);
            return;
        }

        CustomAsyncTask<String> task = new CustomAsyncTask<>(this, new IAsyncListener<String>() {
            @Override
            public void onTaskCompleted(String result) {
                onRefillRequested();
            }

            @Override
            public void onTaskFailed(CallInformation callInfo) {
                handleFailedTask(callInfo, false);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2012_Service);
        // The request is posted for the session's current patient. The reply text is not read;
        // only success or failure matters.
        task.post("medications/refill", body, Session.getPatientIndex());
    }

    /**
     * One entry per chosen medication with its comment (blank when none), and the pharmacy to fill
     * them.
     */
    private String buildRefillRequestBody(Pharmacy pharmacy) throws IOException {
        CustomXmlSerializer serializer = new CustomXmlSerializer(CustomAsyncTask.Namespace.MyChart_2012_Service);
        serializer.startDocument();
        serializer.startTag("MedicationRefillRequest");
        serializer.startTag("Medications");
        for (int i = 0; i < _medicationIds.size(); i++) {
            // Comments are matched to IDs by index; a missing list, a shorter list or a null entry
            // all give an empty Comment element. For IDs a and b with comments ["x"], b is sent
            // with an empty comment.
            String comment = _refillComments != null && i < _refillComments.size() ? _refillComments.get(i) : null;
            serializer.startTag("MedicationRefill");
            serializer.writeTag("MedicationID", _medicationIds.get(i));
            serializer.writeTag("Comment", comment == null ? "" : comment);
            serializer.endTag("MedicationRefill");
        }
        serializer.endTag("Medications");
        // PharmacyID comes after the Medications element inside the root, and one pharmacy fills
        // every medication in the request.
        serializer.writeTag("PharmacyID", pharmacy.getID());
        serializer.endTag("MedicationRefillRequest");
        serializer.endDocument();
        return serializer.toString();
    }

    private void onRefillRequested() {
        Toast.makeText(this, CustomStrings.get(this, CustomStrings.StringType.RxRefillRequestSuccess), Toast.LENGTH_LONG).show();
        // The refills change the patient's alerts (refills due, ready).
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());

        // Back to the medication list, dropping the refill screens above it; the list is loaded
        // again with the new refill statuses.
        Intent intent = new Intent(this, MedicationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Ends this screen even when no MedicationsActivity is below it to clear back to.
        finish();
    }
}
