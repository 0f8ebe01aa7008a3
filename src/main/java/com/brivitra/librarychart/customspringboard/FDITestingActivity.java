package com.brivitra.librarychart.customspringboard;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitra.librarychart.LibraryChartBaseActivity;
import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.extensibility.WPAPIFDILink;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;

/**
 * Test activity for FDI link calls. Fetches the URL for the entered FDI ID for the current patient and shows it.
 *
 */
public class FDITestingActivity extends LibraryChartBaseActivity {

    private EditText _fdiIDEntry;
    private TextView _urlTextView;
    private Button _getUrlButton;

    private AsyncTask _myTask;

    /**
     * Returns a viable Intent for this Activity
     * @param context The context from which you're launching this Activity
     * @return an Intent to launch this Activity
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, FDITestingActivity.class);
    }

    /**
     * Called when the Activity is created.
     * @param savedInstanceState The saved state of this activity, or null on first run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_fdi_test);

        _getUrlButton = (Button) findViewById(R.id.get_url_button);
        _urlTextView = (TextView) findViewById(R.id.fdi_test_id_url_view);
        _fdiIDEntry = (EditText) findViewById(R.id.fdi_test_id_entry);
        _getUrlButton = (Button) findViewById(R.id.get_url_button);

        _getUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placeholder shows until a callback replaces it with either the URL or the
                // error message.
                _urlTextView.setText(R.string.fdi_fetching);

                // The ID is passed exactly as typed, without trimming, so surrounding spaces go to
                // the API.
                String fdiId = _fdiIDEntry.getText().toString();
                IWPPatient patient = WPAPIPatientManager.getCurrentPatient();
                // Each click starts a new request and overwrites _myTask, so only the latest task
                // is referenced. Earlier requests may still call back, and whichever finishes last
                // sets the text.
                _myTask = WPAPIFDILink.getUrlString(patient, fdiId, new WPAPIFDILink.IWPOnGetFDILink() {
                    @Override
                    public void onSucceeded(String urlString) {
                        _urlTextView.setText(urlString);
                    }

                    @Override
                    public void onFailed(WPError error) {
                        // On failure the message takes the URL's place on screen and is also
                        // logged under "FDI_Test" so it can be read from logcat.
                        _urlTextView.setText(error.getMessage());
                        Log.i("FDI_Test", "Failed: " + error.getMessage());
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
