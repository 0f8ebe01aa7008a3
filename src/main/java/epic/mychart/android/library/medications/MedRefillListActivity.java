/*
 * Lists the medications from the session that can be refilled, lets the user check them, and hands
 * the selection to MedRefillActivity. onCreateInitialize builds _medsForRefill, moving a
 * medication passed in the intent to the top and preselecting it. When exactly one refillable
 * medication exists, it is preselected, and without med-level comments the refill screen opens at
 * once. setupBasicLayout gives the adapter this same list, so row clicks, the adapter and
 * refillMeds share selection state. Selection survives recreation as a boolean array in list
 * order.
 */
package epic.mychart.android.library.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MedRefillListActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {

    public static final String SELECT_MEDICATION = "SelectMedication";
    /**
     * Bundle key for the per-position selection array written by packInstanceState and read by
     * unpackInstanceState.
     */
    private final String PARCEL_SELECTEDLIST = "ParcelSelectedList";
    private Medication _selectMedication;
    private ArrayList<MedicationForRefill> _medsForRefill;
    private CustomButton _nextButton;
    private boolean _useMedLevelComments;

    @Override
    protected int layoutID() {
        return R.layout.wp_med_refill_list;
    }

    @Override
    public void onCreateInitialize(Bundle savedData) {
        super.onCreateInitialize(savedData);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _selectMedication = extras.getParcelable(SELECT_MEDICATION);
        }

        List<Medication> medList = Session.getMedicationList();
        _medsForRefill = new ArrayList<>(medList.size());

        // Read once here; it decides whether checking a row reveals the comment controls and
        // whether a single medication skips straight to refilling.
        _useMedLevelComments = Session.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS);

        for (Medication medication : medList) {
            if (medication.canRefill()) {
                MedicationForRefill medForRefill = new MedicationForRefill(medication, this);
                // Matching uses Medication.equals; the matched medication is inserted at index 0
                // so it appears first and already checked.
                if (_selectMedication != null && _selectMedication.equals(medication)) {
                    medForRefill.setSelected(true);
                    _medsForRefill.add(0, medForRefill);
                } else {
                    _medsForRefill.add(medForRefill);
                }
            }
        }

        if (_medsForRefill.size() == 1) {
            // if there is only one refillable medication, it becomes selected by default
            _medsForRefill.get(0).setSelected(true);
            // Without med-level comments there is no comment to collect, so the lone medication
            // goes directly to the refill screen.
            if (!_useMedLevelComments) {
                refillMeds();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row click toggles the checkbox itself, and the model is then updated from the
        // checkbox's new state.
        CheckBox box = (CheckBox) view.findViewById(R.id.medicationrefillrow_selectCheckBox);
        // Toggle the checkbox of the clicked row.
        box.toggle();

        TextView addCommentButton = view.findViewById(R.id.medicationrefillrow_addCommentButton);
        TextView commentText = view.findViewById(R.id.medicationrefillrow_enteredCommentText);

        // The click position indexes _medsForRefill directly, which holds because the adapter was
        // built on this same list.
        MedicationForRefill medicationForRefill = _medsForRefill.get(position);
        if (medicationForRefill != null) {
            if (box.isChecked()) {
                medicationForRefill.setSelected(true);
                enableNextButton(true);

                // The comment button appears for any checked row, but the comment preview appears
                // only when a comment already exists.
                if (_useMedLevelComments) {
                    addCommentButton.setVisibility(View.VISIBLE);
                    if (!StringUtil.isNullOrEmpty(medicationForRefill.getRefillComment())) {
                        commentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    addCommentButton.setVisibility(View.GONE);
                    commentText.setVisibility(View.GONE);
                }
            } else {
                medicationForRefill.setSelected(false);
                // Unchecking one row disables Next only if no other medication is still selected.
                enableNextButton(hasSelectedMedications());
                addCommentButton.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
            }
        }
    }

    public void onNextButtonClick(View view) {
        refillMeds();
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(CustomStrings.get(this, CustomStrings.StringType.RxRefillListHeader));

        findViewById(R.id.medicationrefilllist_container).setBackgroundColor(Session.getBackgroundColor());

        _nextButton = (CustomButton) findViewById(R.id.medicationrefilllist_nextButton);
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClick(v);
            }
        });

        // With no refillable medications, an empty message replaces the list and the Next button
        // is hidden.
        if (_medsForRefill.size() == 0) {
            TextView empty = (TextView) findViewById(R.id.medicationrefilllist_empty);
            empty.setText(CustomStrings.get(this, CustomStrings.StringType.RxRefillListEmptyMessage));
            empty.setVisibility(View.VISIBLE);

            findViewById(R.id.medicationrefilllist_list).setVisibility(View.GONE);
            _nextButton.setVisibility(View.GONE);
        } else {
            MedRefillListAdapter adapter = new MedRefillListAdapter(this, R.layout.wp_med_refill_row, _medsForRefill);

            ListView listView = (ListView) findViewById(R.id.medicationrefilllist_list);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(this);

            // Initial state reflects any preselection made in onCreateInitialize, such as the
            // medication passed in the intent.
            enableNextButton(hasSelectedMedications());
        }
    }

    @Override
    protected void displayData() {
        // not used
    }

    @Override
    protected void doLoad() {
        // not used
    }

    @Override
    protected boolean isDataReady() {
        // not used
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        // not used
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        // Save the selection state of each medication
        if (_medsForRefill != null && _medsForRefill.size() > 0) {
            // Entry i records the selection of _medsForRefill.get(i), so restoring depends on the
            // list being rebuilt in the same order.
            boolean[] selectedList = new boolean[_medsForRefill.size()];
            for (int i = 0; i < _medsForRefill.size(); i++) {
                selectedList[i] = _medsForRefill.get(i).isSelected();
            }
            outState.putBooleanArray(PARCEL_SELECTEDLIST, selectedList);
        }
    }

    @Override
    protected void unpackInstanceState(Bundle savedState) {
        if (_medsForRefill != null && _medsForRefill.size() > 0) {
            // Restore state
            boolean[] selectedList = savedState.getBooleanArray(PARCEL_SELECTEDLIST);
            // Saved selections are applied only when the array length matches the rebuilt list;
            // for example, 3 saved flags against 4 medications are ignored and the defaults stay.
            if (selectedList != null && selectedList.length == _medsForRefill.size()) {
                for (int i = 0; i < selectedList.length; i++) {
                    _medsForRefill.get(i).setSelected(selectedList[i]);
                }
            }
        }
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data) {
        return false;
    }

    private void enableNextButton(boolean enable) {
        _nextButton.setPseudoEnabled(enable);
    }

    private boolean hasSelectedMedications() {
        for (MedicationForRefill med : _medsForRefill) {
            if (med.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Medication IDs and comments are collected in parallel lists, one entry per selected
     * medication in list order, alongside the distinct fill pharmacies.
     */
    private void refillMeds() {
        ArrayList<Pharmacy> pharmList = new ArrayList<>(_medsForRefill.size());
        String commonPharmacyId = null;
        boolean createWithCommonPharmacy = true;
        ArrayList<String> medIdList = new ArrayList<>(_medsForRefill.size());
        ArrayList<String> commentList = new ArrayList<>(_medsForRefill.size());

        for (MedicationForRefill med : _medsForRefill) {
            if (med.isSelected()) {
                medIdList.add(med.getID());
                commentList.add(med.getRefillComment());

                Pharmacy fillPharm = med.getFillPharmacy();
                // A shared pharmacy is sent only when every selected medication has a pharmacy
                // with a non-blank ID and all are equal. For example, A and B both at P give [P]
                // plus P's ID; B at Q gives [P, Q] with no common ID; B with none gives [P] with
                // no common ID.
                if (fillPharm != null && !StringUtils.isNullOrWhiteSpace(fillPharm.getID())) {
                    if (pharmList.isEmpty()) {
                        pharmList.add(fillPharm);
                        commonPharmacyId = fillPharm.getID();
                    } else if (!pharmList.contains(fillPharm)) {
                        pharmList.add(fillPharm);
                        createWithCommonPharmacy = false;
                    }
                } else {
                    createWithCommonPharmacy = false;
                }
            }
        }

        // When nothing is selected, an alert is shown instead of opening the refill screen.
        if (medIdList.size() > 0) {
            Intent intent = new Intent(this, MedRefillActivity.class);
            intent.putExtra("MedicationIDsList", medIdList);
            intent.putExtra("RefillCommentsList", commentList);
            intent.putExtra("FillPharmacies", pharmList);
            if (createWithCommonPharmacy) {
                intent.putExtra("CommonPharmacyID", commonPharmacyId);
            }
            startActivity(intent);
        } else {
            displayOkAlert(R.string.wp_medicationrefill_noMedsSelected);
        }
    }
}
