/*
 * Shows a PDF that arrives as bytes, by way of a temporary file. makeIntent writes the bytes to a
 * file from PdfViewerFragment.initializeTempFile and puts that file's Uri in the intent.
 * onCreateInitialize reads the Uri back, setupBasicLayout adds a GenericPdfFragment for it to the
 * frame, and onDestroy deletes the file when the activity is finishing. setupBasicLayout reads
 * _pdfUri, so it relies on onCreateInitialize having set it first. The base activity's state and
 * loading hooks do nothing or report no data, leaving the display to the fragment.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.fragments.GenericPdfFragment;
import epic.mychart.android.library.fragments.PdfViewerFragment;
import epic.mychart.android.library.utilities.GenericUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * An activity to view PDFs.
 */
public class PdfViewerActivity extends TitledMyChartActivity implements PdfViewerFragment.PdfViewListener
{
    /**
     * Extra key that carries the temp file's Uri from makeIntent to onCreateInitialize.
     */
    private static final String EXTRAS_PDF_FILE_URI = "pdfURIExtra";

    /**
     * Null when the intent holds no Uri, either because the bytes were null or because writing
     * them threw; the fragment is then created with null.
     */
    private Uri _pdfUri;

    /**
     * Makes an Intent for the viewer activity with the PDF embedded as a temporary file.
     *
     * @param context Application Context which starts this activity.
     * @param pdfBytes A byte array containing the PDF bytes which this activity will write to a temporary file.
     * @return an Intent for this Activity.
     */
    public static Intent makeIntent(Context context, byte[] pdfBytes)
    {
        Intent result = new Intent(context, PdfViewerActivity.class);
        // With null bytes the intent is returned with no Uri extra.
        if(pdfBytes != null)
        {
            OutputStream output = null;
            try
            {
                File file = PdfViewerFragment.initializeTempFile();
                output = new FileOutputStream(file);

                output.write(pdfBytes);
                output.flush();
                // The Uri is added only after the write and flush succeed, so a write that throws
                // leaves no Uri in the intent and the activity opens blank.
                result.putExtra(EXTRAS_PDF_FILE_URI, Uri.fromFile(file));
            }
            catch(Exception e)
            {
                // Do nothing...we will load an activity with a blank view.
            }
            finally
            {
                // Runs after both success and failure, so the stream is closed in either case.
                GenericUtil.closeCloseable(output);
            }
        }
        return result;
    }

    @Override
    protected void onCreateInitialize(Bundle savedInstanceState)
    {
        super.onCreateInitialize(savedInstanceState);

        if(getIntent() != null)
        {
            _pdfUri = getIntent().getParcelableExtra(EXTRAS_PDF_FILE_URI);
        }
    }


    @Override
    protected void onDestroy()
    {
        // Only when the activity is leaving for good; a recreate for a configuration change keeps
        // the file so the new instance can open it again from the same intent.
        if(isFinishing())
        {
            if(_pdfUri != null)
            {
                // Uri.fromFile produced a file Uri, so getPath gives back the file system path
                // written in makeIntent.
                File pdfFile = new File(_pdfUri.getPath());
                pdfFile.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    protected int layoutID()
    {
        return (R.layout.wp_pdf_viewer_activity);
    }

    @Override
    protected void unpackInstanceState(Bundle encodedInstanceState)
    {
        //no-op
    }

    @Override
    protected void packInstanceState(Bundle encodedInstanceState)
    {
        //no-op
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance)
    {
        return false;
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean isDataReady()
    {
        return false;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return false;
    }

    @Override
    protected void doLoad()
    {
        //no-op
    }

    @Override
    protected void displayData()
    {
        //no-op
    }

    @Override
    protected void setupBasicLayout()
    {
        GenericPdfFragment fragment = GenericPdfFragment.newInstance(_pdfUri);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment goes into the wp_frame container of the wp_pdf_viewer_activity layout.
        fragmentTransaction.add(R.id.wp_frame, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void OnViewedSuccessful()
    {

    }
}
