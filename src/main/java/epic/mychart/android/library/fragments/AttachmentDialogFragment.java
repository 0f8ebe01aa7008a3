/*
 * Shows a list of attachment choices built from four flags, then requests the chosen choice's
 * permissions for the host's listener. newInstance stores the flags in the fragment's arguments,
 * and getOptions reads them back each time the dialog is built. onAttach keeps the host as the
 * callback, and onDetach drops it. A list click sets _optionChosen before onOptionChosen runs, so
 * the dismissal that follows does not also call doCancel. Any other dismissal reports doCancel.
 */
package epic.mychart.android.library.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.PermissionUtil;

/**
 * Lets the user choose how to add an attachment: take a photo or a video, or choose a photo, a video or a document.
 * The needed permissions are then requested, and the host's listener for that choice does the rest. The host must be
 * a {@link MyChartActivity} that implements {@link FileUploadCallback}.
 */
public class AttachmentDialogFragment extends DialogFragment
{
    /**
     * Bundle keys written by newInstance and read back in getOptions.
     */
    private static final String ARG_ALLOW_CAPTURE = "epic.mychart.android.library.fragments.AttachmentDialogFragment#allowCapture";
    private static final String ARG_ALLOW_PHOTOS = "epic.mychart.android.library.fragments.AttachmentDialogFragment#allowPhotos";
    private static final String ARG_ALLOW_VIDEOS = "epic.mychart.android.library.fragments.AttachmentDialogFragment#allowVideos";
    private static final String ARG_ALLOW_DOCUMENTS = "epic.mychart.android.library.fragments.AttachmentDialogFragment#allowDocuments";

    /**
     * Implemented by the host: gives the listener that acts once the permissions for each choice are granted.
     */
    public interface FileUploadCallback
    {
        PermissionUtil.IRequestPermissionListener getPhotoTakeListener();

        PermissionUtil.IRequestPermissionListener getVideoTakeListener();

        PermissionUtil.IRequestPermissionListener getPhotoSelectListener();

        PermissionUtil.IRequestPermissionListener getVideoSelectListener();

        PermissionUtil.IRequestPermissionListener getDocumentSelectListener();

        /**
         * Called when the user closes the dialog without choosing.
         */
        void doCancel();
    }

    /**
     * The choices, with the permissions and error texts of each.
     */
    private enum Option
    {
        TAKE_PHOTO(R.string.wp_attachment_take_photo, R.string.wp_permissions_photo_error_title,
                R.string.wp_permissions_photo_take_error_message, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        TAKE_VIDEO(R.string.wp_attachment_take_video, R.string.wp_permissions_video_error_title,
                R.string.wp_permissions_video_error_message, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        CHOOSE_PHOTO(R.string.wp_attachment_choose_photo, R.string.wp_permissions_photo_select_error_title,
                R.string.wp_permissions_photo_select_error_message, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        CHOOSE_VIDEO(R.string.wp_attachment_choose_video, R.string.wp_permissions_video_select_error_title,
                R.string.wp_permissions_video_select_error_message, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        CHOOSE_DOCUMENT(R.string.wp_attachment_choose_document, R.string.wp_permissions_video_select_error_title,
                R.string.wp_permissions_video_select_error_message, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        /**
         * String resource shown as this choice's row label in the dialog.
         */
        private final int _label;
        /**
         * Title and message resources passed to the permission check with SHOW_IF_NEVER_ASK_AGAIN;
         * they are not shown by this class itself.
         */
        private final int _errorTitle;
        private final int _errorMessage;
        /**
         * Requested together: the take choices ask for the camera and storage, and the choose
         * choices ask only for storage.
         */
        private final String[] _permissions;

        Option(@StringRes int label, @StringRes int errorTitle, @StringRes int errorMessage, String... permissions)
        {
            _label = label;
            _errorTitle = errorTitle;
            _errorMessage = errorMessage;
            _permissions = permissions;
        }
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached; each
     * use below checks for that.
     */
    private FileUploadCallback _callback;
    /**
     * True once a list item was clicked for the current dialog; onDismiss reads it to tell a
     * choice from a cancel.
     */
    private boolean _optionChosen;

    /**
     * @param allowCapture Whether the camera may be used (photos and videos are offered to take only if also allowed).
     * @param allowPhotos Whether photos are allowed.
     * @param allowVideos Whether videos are allowed.
     * @param allowDocuments Whether documents are allowed.
     */
    public static AttachmentDialogFragment newInstance(boolean allowCapture, boolean allowPhotos, boolean allowVideos, boolean allowDocuments)
    {
        // Flags go into the arguments Bundle rather than fields, so they survive the fragment
        // being recreated by the system.
        AttachmentDialogFragment fragment = new AttachmentDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_CAPTURE, allowCapture);
        args.putBoolean(ARG_ALLOW_PHOTOS, allowPhotos);
        args.putBoolean(ARG_ALLOW_VIDEOS, allowVideos);
        args.putBoolean(ARG_ALLOW_DOCUMENTS, allowDocuments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails at attach time, naming the host, rather than later at a click.
        if (!(context instanceof FileUploadCallback))
        {
            throw new ClassCastException(context.toString() + " does not implement AttachmentDialogFragment.FileUploadCallback");
        }
        _callback = (FileUploadCallback) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        _callback = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A newly built dialog has no choice yet, even if an earlier dialog of this fragment had
        // one.
        _optionChosen = false;
        // Final so the click listener maps `which` to the same list the labels came from. With
        // capture off and only photos and documents allowed, the list is CHOOSE_PHOTO,
        // CHOOSE_DOCUMENT, and which 1 gives CHOOSE_DOCUMENT.
        final List<Option> options = getOptions();
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < labels.length; i++)
        {
            labels[i] = getString(options.get(i)._label);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wp_attachment_dialog_title);
        builder.setItems(labels, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Set before the handler runs, because the dialog is dismissed after a list click
                // and onDismiss must see it.
                _optionChosen = true;
                onOptionChosen(options.get(which));
            }
        });
        // A null listener only dismisses; onDismiss then finds no choice and calls doCancel.
        builder.setNegativeButton(R.string.wp_generic_cancel, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Closing the dialog in any way other than choosing an option cancels the upload.
        if (!_optionChosen && _callback != null)
        {
            _callback.doCancel();
        }
    }

    private List<Option> getOptions()
    {
        Bundle args = getArguments();
        // Without arguments every flag is false, the list is empty, and the dialog shows only its
        // title and Cancel.
        boolean allowCapture = args != null && args.getBoolean(ARG_ALLOW_CAPTURE);
        boolean allowPhotos = args != null && args.getBoolean(ARG_ALLOW_PHOTOS);
        boolean allowVideos = args != null && args.getBoolean(ARG_ALLOW_VIDEOS);
        boolean allowDocuments = args != null && args.getBoolean(ARG_ALLOW_DOCUMENTS);

        List<Option> options = new ArrayList<>();
        // Rows come in a fixed order: take photo, take video, choose photo, choose video, choose
        // document. Capture alone adds nothing. For example, capture and photos give TAKE_PHOTO
        // and then CHOOSE_PHOTO.
        if (allowCapture && allowPhotos)
        {
            options.add(Option.TAKE_PHOTO);
        }
        if (allowCapture && allowVideos)
        {
            options.add(Option.TAKE_VIDEO);
        }
        if (allowPhotos)
        {
            options.add(Option.CHOOSE_PHOTO);
        }
        if (allowVideos)
        {
            options.add(Option.CHOOSE_VIDEO);
        }
        if (allowDocuments)
        {
            options.add(Option.CHOOSE_DOCUMENT);
        }
        return options;
    }

    private void onOptionChosen(Option option)
    {
        // Nothing is requested when the host is detached or is not a MyChartActivity, which the
        // permission helper needs; doCancel is not called on this path.
        if (_callback == null || !(getActivity() instanceof MyChartActivity))
        {
            return;
        }

        PermissionUtil.IRequestPermissionListener listener;
        switch (option)
        {
            case TAKE_PHOTO:
                listener = _callback.getPhotoTakeListener();
                break;
            case TAKE_VIDEO:
                listener = _callback.getVideoTakeListener();
                break;
            case CHOOSE_PHOTO:
                listener = _callback.getPhotoSelectListener();
                break;
            case CHOOSE_VIDEO:
                listener = _callback.getVideoSelectListener();
                break;
            // Reached only by CHOOSE_DOCUMENT, the one choice not matched above.
            default:
                listener = _callback.getDocumentSelectListener();
                break;
        }
        // A host that gives no listener for this choice is treated as a cancel.
        if (listener == null)
        {
            _callback.doCancel();
            return;
        }

        // The cast holds because of the check at the top. The listener is called once the
        // permissions are granted.
        PermissionUtil.checkAndRequestForPermissions((MyChartActivity) getActivity(), option._permissions,
                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, option._errorTitle, option._errorMessage, listener);
    }
}
