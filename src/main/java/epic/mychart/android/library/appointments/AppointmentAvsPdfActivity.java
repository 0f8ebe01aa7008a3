package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.fragments.PdfViewerFragment;
import epic.mychart.android.library.general.CustomStrings;

import java.io.File;

/**
 * An activity which displays a PDF
 */
public class AppointmentAvsPdfActivity extends TitledMyChartActivity implements PdfViewerFragment.PdfViewListener {

    //region Members

    /**
     * Key for the intent extra that holds what will be the filename of the PDF.
     */
    protected static final String EXTRAS_AVS_PDF_FILENAME = "epic.mychart.android.library.appointments$avs_pdf_filename";
    /**
     * Key for the intent extra that holds the path of the PDF to display.
     */
    protected static final String EXTRAS_AVS_PDF_URI = "epic.mychart.android.library.appointments$avs_pdf_uri";

    /**
     * Created once, in setupBasicLayout, and only when a PDF URI exists.
     */
    private AppointmentAvsPdfFragment _avsPdfFragment;
    private Uri _avsPdfURI;
    private String _avsPdfFileName;
    //endregion

    //region Static

    /**
     * Creates an intent for the AppointmentAvsPdfActivity, setting up its extras.
     * @param context The current context
     * @param pdf The PDF this activity will represent
     * @return A new intent which will start the AppointmentAvsPdfActivity screen
     */
    public static Intent makeIntent(Context context, AvsPdf pdf)
    {
        Intent intent = new Intent(context, AppointmentAvsPdfActivity.class);
        // A null PDF, a null blob or an empty blob yields an intent with no extras. The activity
        // then shows its error text.
        if (pdf != null && pdf.getBlob() != null && pdf.getBlob().length > 0) {
            // The blob is written to a temp file here, on the caller's thread, before the activity
            // starts. onDestroy deletes that file when the activity finishes.
            Uri uri = AppointmentAvsPdfFragment.getFileUriFromBlob(pdf.getBlob());
            if (uri != null) {
                intent.putExtra(EXTRAS_AVS_PDF_URI, uri);
                // The filename is only stored together with a URI. If the write fails, the intent
                // carries neither extra, and no title is set from it.
                intent.putExtra(EXTRAS_AVS_PDF_FILENAME, pdf.getFileName());
            }
        }
        return intent;
    }
    //endregion

    //region Lifecycle

    @Override
    protected void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);
        if (getIntent() != null)
        {
            // Load the PDF filename (if any).
            _avsPdfFileName = getIntent().getStringExtra(EXTRAS_AVS_PDF_FILENAME);
            _avsPdfURI = getIntent().getParcelableExtra(EXTRAS_AVS_PDF_URI);
        }
        // setTitle is called only for a non-null filename here. setupBasicLayout sets it again
        // without a check.
        if (_avsPdfFileName != null)
        {
            setTitle(_avsPdfFileName);
        }
    }

    @Override
    protected int layoutID() {
        return R.layout.wp_apt_avs_pdf_activity;
    }

    @Override
    protected void setupBasicLayout() {
        TextView errorTextView = (TextView) findViewById(R.id.wp_avs_pdf_failed);

        // A null URI means the PDF could not be written, or no PDF was given, so the error text is
        // shown instead.
        if (_avsPdfURI != null) {
            // A fragment restored after recreation is reused, so the fragment is added only once.
            if (_avsPdfFragment == null) {
                _avsPdfFragment = (AppointmentAvsPdfFragment) getSupportFragmentManager().findFragmentById(R.id.wp_frame);
            }
            if (_avsPdfFragment == null) {
                //Create the fragment
                _avsPdfFragment = AppointmentAvsPdfFragment.newInstance(_avsPdfURI);

                //Add the fragment to the screen
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.wp_frame, _avsPdfFragment);
                ft.commit();
            }
            errorTextView.setVisibility(View.GONE);
        } else {
            errorTextView.setVisibility(View.VISIBLE);
        }

        // Set the title again.
        setTitle(_avsPdfFileName);

        TextView warningMsg = (TextView) findViewById(R.id.wp_avs_warning_message);
        // The header text comes from CustomStrings.
        warningMsg.setText(CustomStrings.get(this, CustomStrings.StringType.AvsPdfWarningHeader));
    }
    //endregion

    //region Overrides

    @Override
    protected void doLoad() {

    }

    @Override
    protected void displayData() {

    }

    @Override
    public void OnViewedSuccessful() {

    }

    /**
     * These hooks return fixed values. The only state is the intent extras, which
     * onCreateInitialize re-reads on every creation.
     */
    @Override
    protected boolean isDataReady() {
        return false;
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance() {
        // Nothing is carried across a configuration change. The URI and filename are read from the
        // intent again.
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object obj) {
        return false;
    }

    @Override
    protected void packInstanceState(Bundle outState) {

    }

    @Override
    protected void unpackInstanceState(Bundle instState) {

    }

    @Override
    protected void onDestroy() {
        // Delete the temp PDF.
        if (_avsPdfURI != null && isFinishing()) {
            // Deleted only when finishing, so a recreated instance can still read the same file
            // through the URI in the intent. The fragment may also delete it, and the result of
            // delete is ignored.
            File tempFile = new File(_avsPdfURI.getPath());
            tempFile.delete();
        }
        super.onDestroy();
    }
    //endregion
}
