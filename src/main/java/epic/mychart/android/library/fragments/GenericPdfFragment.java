package epic.mychart.android.library.fragments;

import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.InputStreamUtil;

import java.io.InputStream;

/**
 * Shows a PDF read through the content resolver from a URI passed in the arguments.
 */
public class GenericPdfFragment extends PdfViewerFragment {
    private static final String EXTRAS_PDF_KEY = "pdfkey"; //The extras key for the specified PDF file URI.

    private Uri _pdfUri; //The PDF file's URI.

    /**
     * Create a new fragment from the supplied PDF file URI.
     * @param pdfUri The URI of the PDF file to display in the view.
     * @return The fragment.
     */
    public static GenericPdfFragment newInstance(Uri pdfUri) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRAS_PDF_KEY, pdfUri);
        GenericPdfFragment dialog = new GenericPdfFragment();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Load all state info from the supplied arguments.
     */
    @Override
    protected void loadStateInfo() {
        // With no arguments _pdfUri stays null and loadPdf does nothing.
        if (getArguments() != null) {
            _pdfUri = getArguments().getParcelable(EXTRAS_PDF_KEY);
        }
    }

    /**
     * Load the PDF from the supplied content URI.
     */
    @Override
    protected void loadPdf() {
        if (_pdfUri != null) {
            InputStream in = null;
            // Any failure while opening or reading shows the generic error and finishes the
            // activity.
            try {
                in = getActivity().getContentResolver().openInputStream(_pdfUri);
                byte[] bytes = InputStreamUtil.getByteArray(in);
                onPdfLoaded(bytes);
            }
            catch (Exception e) {
                // Title 0 means no title string is passed.
                displayOkAlert(getGenericError(), 0, true);
            }
            finally {
                GenericUtil.closeCloseable(in);
            }
        }
    }

    /**
     * Returns the resource ID for the memory error string resource.
     * @return The resource ID for the memory error string resource.
     */
    @Override
    protected int getMemoryError() {
        return R.string.wp_general_pdf_memoryerror;
    }

    /**
     * Returns the resource ID for a generic error that should be shown to the user.
     * @return The resource ID for a generic error that should be shown to the user.
     */
    @Override
    protected int getGenericError() {
        return R.string.wp_general_unable_to_load_pdf;
    }
}
