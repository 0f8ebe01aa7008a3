package epic.mychart.android.library.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.GenericUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PdfViewerFragment is a fragment that shows a PDF viewer for selected PDFs.
 *
 */
public abstract class PdfViewerFragment extends MyChartFragment {
    /**
     * Saved across instance state to record whether a PDF has been loaded.
     */
    private static final String LOADED_PDF_KEY = "epic.mychart.loaded_pdf"; //The key for the persisted loaded PDF flag.
    /**
     * An AccelerateInterpolator factor of 1 gives a quadratic ease-in for the fade.
     */
    public static final float PAGE_COUNT_FADE_ACCELERATION_FACTOR = 1f; //Page count fade acceleration factor.
    /**
     * Milliseconds the page count stays fully visible before fading.
     */
    public static final int PAGE_COUNT_FADE_DELAY = 1000; //Page count fade animation delay.
    /**
     * Milliseconds the fade from alpha 1 to 0 takes.
     */
    public static final int PAGE_COUNT_FADE_DURATION = 500; //Page count fade animation duration.
    /**
     * File.createTempFile requires a prefix of at least three characters.
     */
    public static final String PDF_PREFIX = "PDF_"; //The name prefix for the temp file created for displaying PDF files.

    public interface PdfViewListener {
        void OnViewedSuccessful();
    }

    private PdfViewListener _pdfViewListener; //The pdf view listener for this fragment.

    private PDFView _pdfViewer; //The viewer for displaying the PDF.
    private TextView _pageCount; //The page count view.
    private boolean _loadedPdf; //Indicates whether a PDF has been loaded.
    private OnPageChangeListener _pageChangeListener; //The page change listener.
    private ObjectAnimator _pageCountAnimator; //The animator for showing and hiding the page count.

    private View _loadingView; //The loading view shown before loading the PDF file.
    private boolean _isDataDisplayed; //Indicates whether we have already set the pdf file source and the data is displayed.
    private File _tempFile; //The temp file that is created for displaying PDF files.
    private File _sourceFile; //The source file displayed in the viewer.

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PdfViewListener) {
            _pdfViewListener = (PdfViewListener) context;
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          This is the parent view that the fragment's UI will be attached to.
     *                           The fragment should not add the view itself but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     *                             This is the same Bundle as that passed into onCreate(Bundle).
     * @return The View for the fragment's UI or null if none is associated with the fragment.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_pdf_viewer, container, false);
    }

    /**
     * Called immediately after onCreateView.
     * @param view The View returned by onCreateView.
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     *                           This is the same Bundle as that passed into onCreate(Bundle).
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before loadPdf so subclasses have their arguments in place; it runs on each view
        // creation.
        loadStateInfo();

        _pdfViewer = (PDFView)view.findViewById(R.id.pdfView);
        _pageCount = (TextView)view.findViewById(R.id.pageCount);
        _pageChangeListener = new OnPdfPageChanged();
        _loadingView = view.findViewById(R.id.wp_pdf_display_loading);

        if (savedInstanceState != null) {
            _loadedPdf = savedInstanceState.getBoolean(LOADED_PDF_KEY, false);
        }

        // The new viewer has no source yet and the temp file is gone after loading, so the PDF is
        // loaded again on each view creation.
        _isDataDisplayed = false;
        loadPdf();
    }

    /**
     * Save the current state of the PDF loaded flag.
     * @param savedInstanceState The state bundle to save the info to.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(LOADED_PDF_KEY, _loadedPdf);
    }

    @Override
    public void onDestroy() {
        // Removes the temp file before the base class tears down.
        deleteTempFile();
        super.onDestroy();
    }

    /**
     * Load the PDF file.
     */
    protected abstract void loadPdf();

    /**
     * Load the state info.
     */
    protected abstract void loadStateInfo();

    /**
     * Returns the resource ID for a generic error that should be shown to the user.
     * @return The resource ID for a generic error that should be shown to the user.
     */
    protected abstract int getGenericError();

    /**
     * Returns the resource ID for a memory error that should be shown to the user.
     * @return The resource ID for a memory error that should be shown to the user.
     */
    protected abstract int getMemoryError();

    /**
     * Call when we receive data from the PDF file.
     * @param bytes The byte array received.
     */
    protected void onPdfLoaded(byte[] bytes) {
        // Marks the PDF as loaded and hides the loading view before the write is attempted.
        _loadedPdf = true;
        _loadingView.setVisibility(View.GONE);

        FileOutputStream out = null;
        try {
            // One temp file per fragment; each call overwrites its previous content.
            if (_tempFile == null) {
                _tempFile = initializeTempFile();
            }

            out = new FileOutputStream(_tempFile);
            out.write(bytes);
            out.flush();

            // Notified after the bytes are written, before the viewer source is set.
            if (_pdfViewListener != null) {
                _pdfViewListener.OnViewedSuccessful();
            }

            // Only the first successful call hands the file to the viewer; later calls just
            // rewrite it.
            if (!isDataDisplayed()) {
                setPdfSource(_tempFile);
                _isDataDisplayed = true; //Make sure the source is only set once.
            }
        }
        catch (OutOfMemoryError e) {
            displayOkAlert(getMemoryError(), 0, true);
        }
        catch (Exception e) {
            displayOkAlert(getGenericError(), 0, true);
        }
        finally {
            // The stream is closed whether or not the write succeeded.
            GenericUtil.closeCloseable(out);
        }
    }

    protected boolean isDataDisplayed() {
        return _isDataDisplayed;
    }

    /**
     * Set the file source for the PDF viewer to display.
     * @param file The source file.
     */
    private void setPdfSource(@NonNull File file) {
        // Kept so the load-complete callback deletes the same file it loaded.
        _sourceFile = file; //Store the source file.
        load();
    }

    /**
     * Load the source from file.
     */
    private void load() {
        //If something has gone wrong with our view, then we can't load anything.
        if (_pdfViewer == null) {
            return;
        }

        // A missing file is only logged; the loading view is already hidden.
        if (_sourceFile != null && _sourceFile.exists()) {
            _pdfViewer.fromFile(_sourceFile)
                    .onPageChange(_pageChangeListener)
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            // The file is _tempFile itself, so the later deleteTempFile may find
                            // it already gone.
                            _sourceFile.delete(); //Delete the file as soon as it has been loaded.
                        }
                    })
                    .load();
        }
        else {
            Log.d("PdfViewer", "File doesn't exist!");
        }
    }

    /**
     * A method for deleting the temporary file where the PDF will be saved as long as the reference to it still exists.
     */
    private void deleteTempFile() {
        if (_tempFile != null) {
            // The result is ignored because the file may already have been deleted after loading.
            _tempFile.delete();
            _tempFile = null;
        }
    }

    /**
     * Initialize the temporary file where the PDF will be saved.
     * @return The temporary file.
     * @throws IOException Thrown when an error occurs.
     */
    public static File initializeTempFile() throws IOException {
        // A null suffix gives ".tmp" in the default temporary directory.
        return File.createTempFile(PDF_PREFIX, null);
    }

    /**
     * Listens for page changes in the PDF view.
     */
    private class OnPdfPageChanged implements OnPageChangeListener {
        @Override
        public void onPageChanged(int currentPage, int pageCount) {
            // The viewer counts pages from 0; the label counts from 1, so page 0 is shown as page
            // 1.
            pageChanged(currentPage + 1, pageCount); //Off by 1 with the position.
        }
    }

    /**
     * Triggers the page number to show and hide when the page is changed.
     * @param currentPage The current page.
     * @param pageCount The number of pages.
     */
    private void pageChanged(int currentPage, int pageCount)
    {
        Context context = getContext();
        // Returns when the fragment is detached and has no context for the string resource.
        if (context == null) {
            return;
        }

        String pageString = context.getString(R.string.wp_pdf_viewer_page_number, Integer.toString(currentPage), Integer.toString(pageCount));
        _pageCount.setText(pageString);

        // One animator is reused; an active fade is cancelled so it restarts on each page change.
        if (_pageCountAnimator != null) {
            _pageCountAnimator.cancel();
        }
        else {
            _pageCountAnimator = ObjectAnimator.ofFloat(_pageCount,"alpha", 1f, 0f);
            _pageCountAnimator.setDuration(PAGE_COUNT_FADE_DURATION);
            _pageCountAnimator.setStartDelay(PAGE_COUNT_FADE_DELAY);
            _pageCountAnimator.setInterpolator(new AccelerateInterpolator(PAGE_COUNT_FADE_ACCELERATION_FACTOR));
        }

        // Makes the label fully visible again; it holds for 1000 ms and fades out over 500 ms, so
        // it is gone 1.5 s after the last page change.
        _pageCount.setAlpha(1f);
        _pageCountAnimator.start();
    }
}
