/*
 * Shows a sent message with no reply button and lets the user load its attachments on demand.
 * setMessageDetail builds a tappable attachments row, and the first tap runs viewAttachments. That
 * method requests the attachments, stores image and video bytes as private files through
 * storeData, and fills a horizontal strip whose items open a viewer through openAttachments. The
 * hosting Activity must implement IOnMessageOperationListener, which is held between onAttach and
 * onDetach and is told when a delete succeeds. The shared _attachmentsLoaded flag keeps a
 * message's attachments from being requested more than once.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.customviews.VideoPlayerActivity;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The view for a Sent Message
 */
public class SentMessageFragment extends MessageFragment {

    private ImageView _attachmentsImageView;
    private TextView _attachmentsText;
    private ProgressBar _attachmentProgress;
    /**
     * Set when a request starts and reset on each setMessageDetail call, so a load begins at most
     * once per bound message.
     */
    private boolean _attachmentsLoaded = false;

    private IOnMessageOperationListener _onMessageOperationListener;

    /**
     * Creates an instance of this fragment
     *
     * @param message - the filled-in message object to use
     * @return - a sent message fragment with passed in argument
     */
    public static SentMessageFragment newInstance(Message message) {
        SentMessageFragment messageFragment = new SentMessageFragment();

        Bundle args = new Bundle();
        // The message travels in the fragment arguments, which Android keeps and restores if it
        // recreates the fragment, so no constructor parameters are needed.
        args.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        messageFragment.setArguments(args);

        return messageFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener; attaching to any other context fails at once with
        // IllegalArgumentException instead of later at delete time.
        if (context instanceof IOnMessageOperationListener) {
            _onMessageOperationListener = (IOnMessageOperationListener) context;
        } else {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + IOnMessageOperationListener.class.getName());
        }
    }

    /*
    * On detach we should clear our references.
    */
    @Override
    public void onDetach() {
        super.onDetach();

        // Clear references
        _onMessageOperationListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the view is built, so the inherited code sees the SENT folder
        // when it fills in the message.
        _folder = MessageService.MessageFolder.SENT;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setMessageDetail() {
        super.setMessageDetail();

        // Can't reply to sent messages. There is no reply button without the INBOX feature.
        if (_replyButton != null) {
            _replyButton.setVisibility(View.GONE);
        }

        // Reset each time details are shown, so a newly bound message can load its own
        // attachments.
        _attachmentsLoaded = false;

        // Set up attachments
        if (_message.getHasAttachments()) {
            LinearLayout attachmentsLayout = (LinearLayout) _rootView.findViewById(R.id.wp_message_body_attachments);
            _attachmentsImageView = (ImageView) _rootView.findViewById(R.id.wp_message_body_attachments_imageview);
            _attachmentsText = (TextView) _rootView.findViewById(R.id.wp_message_body_attachments_text);

            // A count of 0 shows the generic load text; otherwise the count fills the format, e.g.
            // 3 attachments give the string formatted with "3".
            if (_message.getAttachmentCount() == 0) {
                _attachmentsText.setText(R.string.wp_message_body_load_attachments);
            } else {
                _attachmentsText.setText(getString(R.string.wp_message_body_load_attachments_count, String.valueOf(_message.getAttachmentCount())));
            }
            _attachmentsText.setTextColor(Session.getTintColor());
            _attachmentProgress = (ProgressBar) _rootView.findViewById(R.id.wp_message_body_attachments_progress_bar);
            // INVISIBLE rather than GONE keeps the bar's space in the row, so the text does not
            // shift when loading starts.
            _attachmentProgress.setVisibility(View.INVISIBLE);

            attachmentsLayout.setVisibility(View.VISIBLE);
            _attachmentsImageView.setImageResource(R.drawable.wp_attachments_paperclip);
            UiUtil.colorifyDrawable(_attachmentsImageView.getDrawable());
            attachmentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewAttachments();
                }
            });
        }
    }

    @Override
    protected void tryDeleteMessage(final Message message) {
        // Read now: the delete may end after this fragment is detached, which clears the field.
        final IOnMessageOperationListener operationListener = _onMessageOperationListener;
        MessageService.tryDeleteMessage(getContext(), message,
                MessageService.MessageFolder.SENT,
                new MessageService.IOnMessageDeleteListener() {
                    @Override
                    public void onMessageDeleted(String deletedMessageId) {
                        // The host is told about the deletion before the back stack is popped.
                        operationListener.onDeleteMessage(_message, MessageService.MessageFolder.SENT);
                        // Go back after deleting, unless the message was left already
                        if (isAdded()) {
                            // Popping the back stack returns to the screen that opened this
                            // message.
                            getFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onMessageNotDeleted(CallInformation callInfo) {

                    }
                });
    }

    private void viewAttachments() {
        // A second tap, whether during or after a load, does nothing.
        if (!_attachmentsLoaded) {
            _attachmentsLoaded = true;

            // Show progress bar
            _attachmentProgress.setVisibility(View.VISIBLE);
            _attachmentsText.setText(R.string.wp_message_body_attachments_load);

            // Get org id and external status from message object.
            String orgId = "";
            boolean external = false;
            // With no organization, an empty org id and internal status are sent.
            if (_message.getOrganization() != null) {
                orgId = _message.getOrganization().getOrganizationID();
                external = _message.getOrganization().isExternal();
            }
            // A final copy lets the anonymous listener read it; the failure path below uses it to
            // decide whether getOrganization() can be read.
            final boolean isExternal = external;

            MessageService.loadMessageAttachments(_message.getId(), orgId,
                    isExternal, new MessageService.OnMessageAttachmentLoadListener() {
                        @Override
                        public void onMessageAttachmentLoaded(List<Attachment> attachments) {
                            _attachmentProgress.setVisibility(View.GONE);
                            _attachmentsImageView.setVisibility(View.GONE);
                            _attachmentsText.setVisibility(View.GONE);
                            _attachmentsLoaded = true;

                            // Save the attachments to the message.
                            _message.setAttachments(attachments);
                            // storeData runs before the items are built, so image and video
                            // attachments already carry a file path and have had their in-memory
                            // data cleared when thumbnails are requested below.
                            storeData();
                            HorizontalScrollView attachmentsHSV = (HorizontalScrollView) _rootView.findViewById(R.id.wp_message_body_attachments_scrollview);
                            LinearLayout attachmentsContainer = (LinearLayout) _rootView.findViewById(R.id.wp_message_body_attachments_linearlayout);

                            int bagWidth = getResources().getDisplayMetrics().widthPixels;
                            float minAttachmentWidth = getResources().getDimension(R.dimen.wp_message_view_attachment_width);
                            // One width is worked out from the screen width, the minimum item
                            // width and the attachment count, and every item gets it.
                            int attachmentWidth = Math.round(UiUtil.getItemSize(bagWidth, minAttachmentWidth, attachments.size(), false));

                            for (final Attachment attachment : attachments) {
                                // The item is inflated with the scroll view as parent for its
                                // layout params but is not attached; it is added to the inner
                                // container below.
                                LinearLayout attachmentItem = (LinearLayout) getActivity().getLayoutInflater().inflate(
                                        R.layout.wp_msg_view_attachments_list_item,
                                        attachmentsHSV, false);

                                // Set the size appropriately
                                attachmentItem.getLayoutParams().width = attachmentWidth;

                                ((TextView) attachmentItem.findViewById(R.id.wp_view_attachments_label)).setText(attachment.getLabel());
                                ImageView thumbnailView = (ImageView) attachmentItem.findViewById(R.id.wp_view_attachments_thumbnail);

                                switch (attachment.getType()) {
                                    case IMAGE:
                                    case VIDEO:
                                        // Images and videos both try a thumbnail first and fall
                                        // back to a type-specific placeholder when none is
                                        // returned.
                                        Bitmap bitmap = attachment.getThumbnail(getContext());
                                        if (bitmap != null) {
                                            thumbnailView.setImageBitmap(bitmap);
                                        } else if (attachment.getType() == Attachment.AttachmentType.VIDEO) {
                                            thumbnailView.setImageResource(R.drawable.wp_no_thumbnail_video);
                                        } else {
                                            thumbnailView.setImageResource(R.drawable.wp_no_thumbnail_image);
                                        }
                                        break;
                                    case PDF:
                                        thumbnailView.setImageResource(R.drawable.wp_pdf_icon);
                                        break;
                                    case UNKNOWN:
                                        thumbnailView.setImageResource(R.drawable.wp_unsupported_attachment);
                                        break;
                                }

                                attachmentItem.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        openAttachments(attachment);
                                    }
                                });

                                attachmentsContainer.addView(attachmentItem);
                            }

                            attachmentsHSV.setVisibility(View.VISIBLE);
                            // Fades the new strip from transparent to opaque over 500 ms.
                            AlphaAnimation attachmentsFade = new AlphaAnimation(0, 1);
                            attachmentsFade.setDuration(500);
                            attachmentsContainer.startAnimation(attachmentsFade);
                        }

                        @Override
                        public void onMessageAttachmentNotLoaded(CallInformation callInfo) {
                            String errorMessage;
                            // isExternal can only be true when getOrganization() was non-null at
                            // request time, and the short-circuit means the organization name is
                            // read only then; it is used only if it is not blank.
                            if (isExternal && !StringUtils.isNullOrWhiteSpace(_message.getOrganization().getOrganizationName())) {
                                errorMessage = getString(R.string.wp_message_body_attachments_failed_h2g, _message.getOrganization().getOrganizationName());
                            } else {
                                errorMessage = getString(R.string.wp_message_body_attachments_failed);
                            }

                            _attachmentsText.setText(errorMessage);
                            // On failure the text switches from the tint color to the secondary
                            // header color, and the spinner is hidden again.
                            _attachmentsText.setTextColor(Session.getSecondaryHeaderTextColor());
                            _attachmentProgress.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    private void openAttachments(Attachment attachment) {
        // Images and videos open from the file path set by storeData; PDFs are never written to
        // disk there, so they open from their in-memory bytes.
        switch (attachment.getType()) {
            case IMAGE:
                startActivity(PhotoViewerActivity.makePhotoViewerIntent(getContext(), attachment.getPath()));
                break;
            case VIDEO:
                startActivity(VideoPlayerActivity.makeVideoPlayerIntent(getContext(), attachment.getPath()));
                break;
            case PDF:
                startActivity(PdfViewerActivity.makeIntent(getContext(), attachment.getData()));
                break;
            case UNKNOWN:
            // UNKNOWN and any other type show a toast instead of starting an Activity.
            default:
                Toast.makeText(getContext(), R.string.wp_message_body_attachments_cant_open,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Writes each image or video attachment to the app's private imageDir as label.extension, then
     * records its path, requests its thumbnail and drops its in-memory bytes. Other types are left
     * untouched.
     */
    public void storeData() {
        for (Attachment attachment : _message.getAttachments()) {
            if (attachment.getType() == Attachment.AttachmentType.VIDEO
                    || attachment.getType() == Attachment.AttachmentType.IMAGE) {

                String fileName = attachment.getLabel() + "." + attachment.getExtension();
                ContextWrapper cw = new ContextWrapper(getContext());

                // getDir returns the app-private directory and creates it if it is absent.
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File myPath = new File(directory, fileName);
                // A label containing segments such as "../" can resolve outside imageDir; such
                // attachments are skipped and keep their in-memory data.
                if (!isInsideDirectory(directory, myPath)) {
                    continue;
                }
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(myPath);
                    fos.write(attachment.getData());
                } catch (Exception e) {
                    // If opening or writing fails, the attachment is skipped before its path is
                    // set or its data cleared, so it stays in memory; the finally block still
                    // closes the stream.
                    continue;
                } finally {
                    GenericUtil.closeCloseable(fos);
                }

                // Points at the same location as myPath, built from the absolute directory path.
                attachment.setPath(directory.getAbsolutePath() + "/" + attachment.getLabel() + "." + attachment.getExtension());
                attachment.getThumbnail(getContext());
                // Cleared only after the file is written, since the data is the only source for
                // that file.
                attachment.clearData();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so the check judges where
     * the file really lands. The trailing separator stops a sibling whose name merely begins with
     * the directory name from passing the prefix test. An IOException while resolving counts as
     * outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
