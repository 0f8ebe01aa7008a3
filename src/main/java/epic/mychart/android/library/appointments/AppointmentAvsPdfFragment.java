package epic.mychart.android.library.appointments;

import android.net.Uri;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.PdfViewerFragment;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.InputStreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A class representing a fragment that displays the contents of a PDF within an appointment's AVS.
 */
public class AppointmentAvsPdfFragment extends PdfViewerFragment {

    //region Members - Resources

    /**
     * Key for the bundle extra that holds the URI of the PDF to display.
     */
    private static final String EXTRAS_AVS_PDF_URI_KEY = "epic.mychart.android.library.appointments$avs_pdf";

    //endregion

    //region Members

    private Uri _avsPdfURI;
    /**
     * Caches the bytes so the file is read at most once per fragment instance.
     */
    private byte[] _avsPdfByteArray;

    //endregion

    //region Static

    /**
     * Creates a new instance of the fragment with the given URI
     *
     * @param avsPdfUri A URI pointing to the PDF this fragment will display
     * @return A new instance of this fragment
     */
    public static AppointmentAvsPdfFragment newInstance(Uri avsPdfUri)
    {
        Bundle bundle = new Bundle();

        // The URI is kept in the arguments so it survives recreation of the fragment.
        // loadStateInfo reads it back.
        bundle.putParcelable(EXTRAS_AVS_PDF_URI_KEY, avsPdfUri);

        AppointmentAvsPdfFragment avsPdfFragment = new AppointmentAvsPdfFragment();
        avsPdfFragment.setArguments(bundle);

        return avsPdfFragment;
    }

    /**
     * Creates a new instance of the fragment from the given avsPdf object. Returns empty fragment
     * if the avsPdf is null or has no blob.
     *
     * @param avsPdf The AvsPdf object this will be created around.
     * @return
     *      If the AvsPdf object is correctly formed the new instance will contain a URI pointing to
     *      the pdfs byte array. If it is NOT correctly formed, the fragment will be empty and
     *      onPdfLoaded will not be called.
    */
    public static AppointmentAvsPdfFragment newInstance(AvsPdf avsPdf)
    {
        // If the temp file cannot be written, the URI is null. The fragment then loads nothing.
        if (avsPdf != null && avsPdf.getBlob() != null && avsPdf.getBlob().length > 0) {
            Uri pdfURI = getFileUriFromBlob(avsPdf.getBlob());

            return newInstance(pdfURI);
        }
        else {
            // No arguments are set, so loadStateInfo leaves the URI null and loadPdf does nothing.
            return new AppointmentAvsPdfFragment();
        }
    }

    /**
     * Iff a temp file can be created to save <CODE>blob</CODE> bytes, writes the contents to the file
     * and returns a uri pointing to it. Otherwise returns null.
     *
     * @param blob The byte array to write to a file
     * @return A URI pointing to the file, or null if it could not be written
     */
    public static Uri getFileUriFromBlob(byte[] blob) {
        FileOutputStream outStream = null;
        Uri pdfURI = null;
        try {
            File pdfFile = PdfViewerFragment.initializeTempFile();
            outStream = new FileOutputStream(pdfFile);
            outStream.write(blob);
            outStream.flush();

            // The URI is set only after the write and flush succeed. Any exception along the way
            // is swallowed and null is returned.
            pdfURI = Uri.fromFile(pdfFile);
        }
        catch(Exception exception) {
        } finally {
            // The stream is closed whether or not writing succeeded.
            GenericUtil.closeCloseable(outStream);
        }

        return pdfURI;
    }

    //endregion

    //region Lifecycle

    @Override
    protected void loadStateInfo() {
        if (getArguments() != null)
        {
            _avsPdfURI = getArguments().getParcelable(EXTRAS_AVS_PDF_URI_KEY);
        }
    }

    @Override
    protected void loadPdf() {
        // If the bytes are already cached, the file is not read again and they are reused.
        if(_avsPdfByteArray == null && _avsPdfURI != null)
        {
            try {
                InputStream stream = getActivity().getContentResolver().openInputStream(_avsPdfURI);
                try {
                    _avsPdfByteArray = InputStreamUtil.getByteArray(stream);
                } finally {
                    // The stream is closed even when reading fails.
                    stream.close();
                }
            } catch (Exception e) {
                // On a read failure the bytes stay null, so onPdfLoaded is not called and only the
                // generic error is shown.
                displayOkAlert(getGenericError(), 0, true);
            }
        }

        if (_avsPdfByteArray != null) {
            onPdfLoaded(_avsPdfByteArray);
        }
    }

    @Override
    protected int getMemoryError() {
        return R.string.wp_appointment_insufficientmemoryerror;
    }

    @Override
    protected int getGenericError() {
        return R.string.wp_appointment_statementloadingerror;
    }

    @Override
    public void onDestroy() {
        // Delete the temp PDF only when the fragment is being removed.
        if (_avsPdfURI != null && isRemoving())
        {
            // isRemoving() is true only when the fragment is actually being removed, not when it
            // is destroyed for recreation. So a recreated fragment can still open the file.
            File tempFile = new File(_avsPdfURI.getPath());
            tempFile.delete();
        }

        super.onDestroy();
    }

    //endregion
}
