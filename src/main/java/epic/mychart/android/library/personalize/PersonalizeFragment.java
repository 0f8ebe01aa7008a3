/*
 * Lets the user give each patient on the account a nickname, a photo and a palette color, and
 * keeps every edit pending until it is saved. Each patient gets a card from setUpPatientCard. An
 * edit adds the patient's index to one of three change sets, while the pending values live in
 * _newImages, _colorIndices and the nickname fields. Camera or picker images pass through an
 * optional crop in onPostLoginActivityResult and end in changePatientImageUri. saveChanges sends
 * one request per change, and incrementCompletedTasks counts the callbacks, then notifies the host
 * and finishes, or shows a failure alert.
 */
package epic.mychart.android.library.personalize;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.IOnMediaConvertedToFileListener;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.MediaFile;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.dialogs.ProgressDialogBuilder;
import epic.mychart.android.library.fragments.CustomDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.IntentUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.Storage;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles two kinds of click: view clicks (add/edit buttons and color swatches) and dialog clicks
 * (photo menu entries and the save/discard prompt). Cards are found by their child position in
 * _containerView, and that position is taken to be the patient index.
 */
public class PersonalizeFragment extends MyChartFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Patient indices of patients that need to be reloaded.
     */
    public static final String OUT_EXTRA_CHANGED_PATIENT_INDICES = ".springboard.PersonalizeFragment#changedPtNdxs";

    //request codes for intents
    private static final int REQUEST_CODE_CAPTURE_PICTURE = 1;
    /**
     * Request codes tell the camera, picker and crop results apart in onPostLoginActivityResult,
     * so they must stay distinct.
     */
    private static final int REQUEST_CODE_SELECT_PICTURE = 2;
    private static final int REQUEST_CODE_IMAGE_CROP = 3;

    //tags for fragments
    private static final String TAG_FRAGMENT_DIALOG = ".springboard.PersonalizeFragment#_dialogFragment";
    /**
     * These tags let initializeState find dialog fragments that are already in the activity's
     * fragment manager, so after recreation the fields point at the instance that is showing.
     */
    private static final String TAG_FRAGMENT_PROGRESS = ".springboard.PersonalizeFragment#_progressFragment";
    private static final String TAG_FRAGMENT_SAVE = ".springboard.PersonalizeFragment#saveDialog";

    // Sets tracking patients whose nicknames, images, or colors have changed.
    // Uses Integer instead of Int because of Bundle.getIntegerArrayList() and onSaveInstanceState()
    private final Set<Integer> _ptNdxChangedNickname = new HashSet<>(Session.getPatientCount());
    /**
     * The sets also serve as the unsaved-change record: hasUnsavedChange is true while any of them
     * is non-empty, and saveChanges counts one task per entry across all three.
     */
    private final Set<Integer> _ptNdxChangedImage = new HashSet<>(Session.getPatientCount());
    private final Set<Integer> _ptNdxChangedColor = new HashSet<>(Session.getPatientCount());

    private LinearLayout _containerView;
    /**
     * Set in initializeState from camera and SD card availability; it decides whether makeItems
     * offers the take-photo entry.
     */
    boolean _takingCapable; //can the device take pics (on an SD card, let's hope!)
    /**
     * Recomputed on each add/edit click from getImageForPt. makeItems reads it both when the menu
     * is built and when a menu click is handled.
     */
    boolean _deletingCapable; //whether the selected patient has an image that can be deleted

    /**
     * Read back from saved state; onStart uses both flags to show again a dialog that was attached
     * when the state was saved.
     */
    private boolean _dialogAdded = false;
    private boolean _progressAdded = false;

    /**
     * The patients whose cards are built. It is copied from the session on first creation and
     * restored from the bundle afterwards.
     */
    private ArrayList<PatientAccess> _patientAccessList;
    private PatientAccess _selectedPatient;
    /**
     * Pending photo per patient index. Null means unchanged, so the stored photo is shown. Delete
     * stores Uri.EMPTY, and any other value is a new image to upload on save.
     */
    private Uri[] _newImages;
    /**
     * Zero means no id has been generated yet. setUpPatientCard generates an id once and reuses
     * it, so each nickname field keeps the same view id when its card is rebuilt.
     */
    private int[] _nicknameIds; //keeps track of the IDs that we give TextViews in case of dispose-n-restore
    /**
     * Pending palette position per patient index. It starts from each account's current color and
     * changes with swatch clicks.
     */
    private int[] _colorIndices;

    /**
     * Menu labels. onClick(DialogInterface, int) compares the chosen entry against these strings
     * to decide the action.
     */
    private String _takeItem;
    private String _chooseItem;
    private String _deleteItem;
    /**
     * The photo menu dialog; it is re-acquired by tag in initializeState.
     */
    private CustomDialogFragment _dialogFragment;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private IPatientInfoListener _listener;

    /**
     * Set when the user picks Save in the unsaved-changes prompt, and carried in the saved state.
     */
    private boolean _finishAfterSave = false;
    /**
     * Sticky for one save round: any failed callback sets it, and saveChanges resets it at the
     * start of the next round.
     */
    private boolean _saveFailed = false;

    /**
     * Maps a content URI string to the ExternalFile behind it, so the capture result and the crop
     * intent can find the file from the URI alone. It is not written to the bundle, so it lasts
     * only as long as this retained instance.
     */
    private final Map<String, ExternalFile> _uriExternalFileMap = new HashMap<>();

    //progress fragment stuff
    private int _numOfTotalTasks;
    /**
     * Atomic, so exactly one callback sees the count reach _numOfTotalTasks even if callbacks
     * arrive on different threads.
     */
    private final AtomicInteger _numOfCompletedTasks = new AtomicInteger();
    /**
     * The non-cancelable saving dialog; showSavingDialog creates it lazily and reuses it
     * afterwards.
     */
    private CustomDialogFragment _progressFragment;

//region Create/destroy

    /**
     * Creates and returns a new PersonalizeFragment instance.
     *
     * @return  The new PersonalizeFragment instance.
     */
    public static PersonalizeFragment newInstance() {
        Bundle args = new Bundle();
        PersonalizeFragment fragment = new PersonalizeFragment();
        fragment.setArguments(args);
        // Retaining the instance keeps pending edits, the URI map and dialog references across
        // configuration changes while the activity is recreated.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement IPatientInfoListener; otherwise attaching fails at once with
        // IllegalArgumentException instead of failing later at save time.
        if (context instanceof IPatientInfoListener) {
            _listener = (IPatientInfoListener) context;
        }
        else {
            throw new IllegalArgumentException(context.toString() + " must implement " + IPatientInfoListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // While this is null, incrementCompletedTasks skips both notifying and clearing the change
        // sets.
        _listener = null;
    }

//endregion

//region Non-fragment events

    @Override
    public void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        super.onPostLoginActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, which leaves the pending edits untouched.
        if (resultCode == Activity.RESULT_OK) {
            Uri newUri;

            // Camera and picker results both resolve to an ExternalFile. That file is wrapped in
            // an image MediaFile and sent on to cropping.
            if (requestCode == REQUEST_CODE_CAPTURE_PICTURE || requestCode == REQUEST_CODE_SELECT_PICTURE) {
                //getting Media File
                MediaFile mediaFile;
                // Without writable external storage, only a toast is shown and the result is
                // dropped.
                if (!DeviceUtil.isExternalStorageWriteable()) {
                    //Check for external storage
                    // If external storage isn't available no need to continue execution.  Display a toast saying why this won't work
                    Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();

                }
                else {

                    ExternalFile externalFile = null;

                    // A picked image is copied into a new permanent file, which is registered in
                    // the map under its content URI so the crop step can resolve it.
                    if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
                        Uri uri = data.getData();
                        externalFile = ExternalFile.copyFromUri(getContext(), ExternalFile.FileType.PERMANENT, uri);
                        if (externalFile != null && externalFile.isCreated()) {
                            _uriExternalFileMap.put(externalFile.contentUri(getContext()).toString(), externalFile);
                        }
                    }
                    else {
                        // The camera wrote into a file whose URI _permissionTakePhotoListener
                        // stored before launching. The key is removed after it is read, so a later
                        // result cannot pick it up again.
                        String uriString = Storage.getApplicationString("usericonlocation", "");
                        if (!StringUtil.isNullOrEmpty(uriString)) {
                            externalFile = _uriExternalFileMap.get(uriString);
                            Storage.removeApplicationSetting("usericonlocation");
                        }
                    }

                    // If no file was found or created, nothing happens and no message is shown.
                    if (externalFile != null && externalFile.isCreated()) {
                        mediaFile = new MediaFile(getContext(), externalFile);
                        mediaFile.setType(Attachment.AttachmentType.IMAGE);

                        // An empty file path means the media still has to be written to a file.
                        // Conversion runs first and cropping continues from its callback; a failed
                        // conversion only shows a toast.
                        if (StringUtil.isNullOrEmpty(mediaFile.getFilePath())) {
                            DeviceUtil.convertMediaToFile(getActivity(), mediaFile, false, new IOnMediaConvertedToFileListener() {
                                @Override
                                public void onConverted(MediaFile mediaFile) {
                                    cropMediaFile(mediaFile);
                                }

                                @Override
                                public void onFailConverted(IOException exception) {
                                    Toast.makeText(getContext(), R.string.wp_main_toast_couldntretrieveimage, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onConvertedOnUi(MediaFile mediaFile) {}
                            });
                        }
                        else {
                            cropMediaFile(mediaFile);
                        }
                    }
                }
            }
            else if (requestCode == REQUEST_CODE_IMAGE_CROP) {
                // The crop output URI was stored when the crop activity started, and it is read
                // back here rather than from the result intent. The key is cleared after the image
                // is applied.
                String uriString = Storage.getApplicationString("croppedusericonlocation", "");
                newUri = Uri.parse(uriString);
                changePatientImageUri(newUri);
                Storage.removeApplicationSetting("croppedusericonlocation");
            }
        }
    }

    /**
     * Asks for a square crop whose side comes from wp_croppedpatientside. When no crop intent is
     * available, or launching it throws, the uncropped file URI is applied at once instead.
     */
    private void cropMediaFile(MediaFile mediaFile) {
        Intent cropIntent = null;
        boolean cropped = false;

        int size = getContext().getResources().getInteger(R.integer.wp_croppedpatientside);
        cropIntent = IntentUtil.getCropIntent(getContext(), mediaFile, size, size, _uriExternalFileMap);

        if (cropIntent != null) {
            try {
                startActivityForResult(cropIntent, REQUEST_CODE_IMAGE_CROP);
                // The output location is saved only after startActivityForResult returns without
                // throwing; onPostLoginActivityResult reads it when the crop returns.
                String cropFile = cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
                Storage.setApplicationString("croppedusericonlocation", cropFile);
                cropped = true;

            }
            catch (Exception e) {
                //Turns out we couldn't load the crop view, so the uncropped image is used below
            }
        }

        if (!cropped) {
            changePatientImageUri(mediaFile.getFileUri());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save menu item starts the same save path as the Save button in the unsaved-changes
        // prompt.
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            saveChanges();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Add and edit both open the same photo menu, which is driven by the patient stored in the
        // button's tag.
        if (v.getId() == R.id.wp_fragment_personalize_item_btnadd || v.getId() == R.id.wp_fragment_personalize_item_btnedit) {
            onAddOrEditClick(v);
        }
        else if (v.getId() == R.id.wp_fragment_personalize_item_color) {
            onColorItemClick(v);
        }
    }

    /**
     * Each swatch carries its patient and its grid position as tags. Clicking the swatch that is
     * already selected does nothing. Otherwise the new position becomes pending, the two swatches
     * swap their selected looks, and the portrait is redrawn with the new color.
     */
    private void onColorItemClick(View v) {
        PatientAccess pt = (PatientAccess) v.getTag(R.id.wp_key_tag_patient);
        int newIndex = (Integer) v.getTag(R.id.wp_key_tag_colorindex);
        int oldIndex = _colorIndices[pt.getPatientIndex()];

        if (newIndex == oldIndex) {
            //no index change = nothing to change
            return;
        }

        @ColorInt int newColor = UiUtil.getColorAtIndex(getContext(), newIndex);
        @ColorInt int oldColor = UiUtil.getColorAtIndex(getContext(), oldIndex);

        _ptNdxChangedColor.add(pt.getPatientIndex());
        _colorIndices[pt.getPatientIndex()] = newIndex;
        // The card is taken from the container child at the patient's index, which relies on cards
        // having been added in patient-index order.
        ViewHolder holder = ViewHolder.viewHolderFromView(_containerView.getChildAt(pt.getPatientIndex()));

        ImageView oldSelection = (ImageView)holder._gridColors.getChildAt(oldIndex);

        setColorAsSelected((ImageView) v, newColor);
        setColorAsUnselected(oldSelection, oldColor);

        // Uses the pending image if there is one, so a photo chosen earlier in the session keeps
        // showing after the color changes.
        Bitmap bitmap = getImageForPt(pt);

        //Purposely not clearing old _newImages to preserve any unsaved picture changes,
        //but changed the color. Can now set the image explicitly.
        holder._ptPhoto.setImageDrawable(UiUtil.getPatientImage(getContext(), bitmap, UiUtil.getColorAtIndex(getContext(), newIndex), pt.getNickname()));

    }

    /**
     * Remembers the patient whose menu is opening; changePatientImageUri later applies the chosen
     * image to this patient. Delete is offered only when an image exists, pending or stored.
     */
    private void onAddOrEditClick(View v) {
        _selectedPatient = (PatientAccess) v.getTag(R.id.wp_key_tag_patient);

        _deletingCapable = getImageForPt(_selectedPatient) != null; //can't delete non-existent image

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(makeItems(), this);

        _dialogFragment = CustomDialogFragment.newInstance();
        _dialogFragment.setBuilder(builder);
        // The dialog is added by transaction under TAG_FRAGMENT_DIALOG, so initializeState can
        // find it after recreation.
        getActivity().getSupportFragmentManager().beginTransaction().add(_dialogFragment, TAG_FRAGMENT_DIALOG).commit();
    }

    //gets the explicitly-set image for this patient OR returns the global picture for this one
    private Bitmap getImageForPt(PatientAccess pt) {
        // A null entry means no pending change, so the stored photo is used. Otherwise the pending
        // URI is decoded, and that includes Uri.EMPTY after a delete.
        int index = pt.getPatientIndex();
        Uri selectedUri = _newImages[index];

        if (selectedUri == null) {
            return pt.getPhoto(getContext());
        }

        return GenericUtil.getPtBitmapFromUri(getContext(), selectedUri);
    }

    /**
     * Every time a save task finishes, successfully or not, the count of completed tasks goes up.
     * Once all photo, nickname and color tasks are done, either the changes are reported and the
     * activity finishes, or a save failure alert is shown.
     */
    private void incrementCompletedTasks() {
        // Example: patient 0 changed nickname and color and patient 1 changed image, so the total
        // is 3. The third callback to arrive decides the outcome, whatever order the callbacks
        // come in.
        if (_numOfCompletedTasks.incrementAndGet() == _numOfTotalTasks) {
            if (!_saveFailed) {
                Toast.makeText(getContext(), R.string.wp_fragment_personalize_changessaved, Toast.LENGTH_SHORT).show();
                //We need to see if the progress fragment is focused on the current fragment, because of these edge conditions,
                // where everything happens too fast and the dialog isn't visible yet, or is now gone
                if (_progressFragment != null && _progressFragment.isAdded()) {
                    _progressFragment.dismiss();
                }
                if (_listener != null) {
                    // Merging the three kinds into one set means a patient with both a new
                    // nickname and a new color is reported once.
                    HashSet<Integer> patientIndices = new HashSet<>();
                    patientIndices.addAll(_ptNdxChangedColor);
                    patientIndices.addAll(_ptNdxChangedImage);
                    patientIndices.addAll(_ptNdxChangedNickname);

                    _listener.didUpdatePatients(patientIndices);

                    // Clear changes after updating the patients.
                    _ptNdxChangedColor.clear();
                    _ptNdxChangedNickname.clear();
                    _ptNdxChangedImage.clear();
                }
                // The activity finishes after a successful save even when no listener is attached.
                getActivity().finish();
            }
            else {
                // After a failure the change sets are kept, so hasUnsavedChange stays true and the
                // next save resubmits every entry, including those that already succeeded.
                if (_progressFragment != null && _progressFragment.isAdded()) {
                    _progressFragment.dismiss();
                }
                displayOkAlert(R.string.wp_fragment_personalize_alert_save_failure, 0, false);
            }
        }
    }

    private void saveChanges() {
        // Resetting here keeps a failure from an earlier attempt from marking this round as
        // failed.
        _saveFailed = false;

        // One task per set entry, so a patient counts once for each kind of change.
        _numOfTotalTasks = _ptNdxChangedColor.size() + _ptNdxChangedNickname.size() + _ptNdxChangedImage.size();
        _numOfCompletedTasks.set(0);

        // With nothing to save, the activity simply finishes without showing the progress dialog.
        if (_numOfTotalTasks == 0) {
            getActivity().finish();
            return;
        }

        // The dialog is shown before any request starts, so it is up before the last callback
        // dismisses it.
        showSavingDialog();

        //saving patient's photo
        PersonalizeService.IOnChangePhotoListener photoListener = new PersonalizeService.IOnChangePhotoListener() {
            @Override
            public void onSucceeded() {
                incrementCompletedTasks();
            }

            @Override
            public void onFailed() {
                _saveFailed = true;
                incrementCompletedTasks();
            }
        };
        // Each changed patient gets its own request. All requests of one kind share a single
        // listener, because the listener only has to count and record failure.
        for (int ptNdx : _ptNdxChangedImage) {
            PatientAccess pt = Session.getPatientAtIndex(ptNdx);
            Uri uri = _newImages[ptNdx];
            PersonalizeService.setPatientPhoto(getContext(), pt, uri, photoListener);
        }

        //saving patient's nickname
        PersonalizeService.IOnChangeNicknameListener nicknameListener = new PersonalizeService.IOnChangeNicknameListener() {
            @Override
            public void onSucceeded() {
                incrementCompletedTasks();
            }

            @Override
            public void onFailed() {
                _saveFailed = true;
                incrementCompletedTasks();
            }
        };
        for (int ptNdx : _ptNdxChangedNickname) {
            PatientAccess pt = Session.getPatientAtIndex(ptNdx);
            // The nickname is read from the field at save time, with the fallback to the patient
            // name applied when the field is blank.
            String nickname = getNicknameForPtNdx(ptNdx);
            PersonalizeService.setPatientNickname(pt, nickname, nicknameListener);
        }

        //saving patient's color info
        PersonalizeService.IOnChangeColorListener colorListener = new PersonalizeService.IOnChangeColorListener() {
            @Override
            public void onSucceeded() {
                incrementCompletedTasks();
            }

            @Override
            public void onFailed() {
                _saveFailed = true;
                incrementCompletedTasks();
            }
        };
        for (int ptNdx : _ptNdxChangedColor) {
            PatientAccess pt = Session.getPatientAtIndex(ptNdx);
            // The pending palette position is turned back into a color value before it is sent.
            @ColorInt int color = UiUtil.getColorAtIndex(getContext(), _colorIndices[ptNdx]);
            PersonalizeService.setPatientColor(pt, color, colorListener);
        }
    }

    /**
     * Builds the photo menu in a fixed order: take (only with camera and SD card), choose
     * (always), delete (only when an image exists). Example: a camera is present and there is no
     * image, so the result is [take, choose].
     */
    @NonNull
    private CharSequence[] makeItems() {
        if (_takingCapable) {
            return _deletingCapable ? new CharSequence[] {_takeItem, _chooseItem, _deleteItem} : new CharSequence[] {_takeItem, _chooseItem};
        }
        return _deletingCapable ? new CharSequence[] {_chooseItem, _deleteItem} : new CharSequence[] {_chooseItem};
    }

    /**
     * Reuses one non-cancelable progress dialog, so the user cannot dismiss it while callbacks are
     * still outstanding.
     */
    private void showSavingDialog() {
        if (_progressFragment == null) {
            _progressFragment = CustomDialogFragment.newInstance();
            ProgressDialogBuilder progressBuilder = new ProgressDialogBuilder(getContext());
            progressBuilder.setCancelable(false);
            _progressFragment.setBuilder(progressBuilder);
        }

        _progressFragment.show(getActivity().getSupportFragmentManager(), TAG_FRAGMENT_PROGRESS);
    }

//endregion

//region Non-events

    private void setColorAsUnselected(ImageView colorView, @ColorInt int color) {
        // Tints the unselected swatch shape with its palette color and attaches the contract
        // animation. fillAfter keeps the animation's end state instead of reverting.
        final Drawable fill = AndroidApi.getDrawable(getContext(), R.drawable.wp_fragment_personalize_item_color_unselected);
        Drawable tinted = UiUtil.makeTintedDrawable(fill, color);
        colorView.setImageDrawable(tinted);
        colorView.setSelected(false);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        colorView.setAnimation(anim);
    }

//endregion

//region Event handlers

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // One handler serves both the photo menu and the save prompt. Menu positions are
        // non-negative, while Dialog.BUTTON_POSITIVE and BUTTON_NEGATIVE are negative constants,
        // and the range check separates the two. The entries are rebuilt with makeItems and
        // matched by label.
        final CharSequence[] items = makeItems();
        if (which >= 0 && which < items.length) {
            final String selectedItem = items[which].toString();
            if (selectedItem.equals(_takeItem)) {
                // Both photo sources need mounted external storage; otherwise an alert explains
                // why. Permissions are requested only when the host is a MyChartActivity, and the
                // listener carries on once they are granted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (getActivity() instanceof  MyChartActivity) {
                        // Taking a photo needs both CAMERA and WRITE_EXTERNAL_STORAGE; choosing
                        // one needs only the storage permission.
                        PermissionUtil.checkAndRequestForPermissions((MyChartActivity)getActivity(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_error_title,
                                R.string.wp_permissions_photo_take_error_message,
                                _permissionTakePhotoListener);
                    }
                }
                else {
                    displayOkAlert(R.string.wp_titldemychartactivity_nosdcard, 0, false);
                }
            }
            else if (selectedItem.equals(_chooseItem)) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (getActivity() instanceof  MyChartActivity) {
                        PermissionUtil.checkAndRequestForPermissions((MyChartActivity)getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                R.string.wp_permissions_photo_error_title,
                                R.string.wp_permissions_photo_pick_error_message,
                                _permissionPickPhotoListener);
                    }
                }
                else {
                    displayOkAlert(R.string.wp_titldemychartactivity_nosdcard, 0, false);
                }
            }
            else if (selectedItem.equals(_deleteItem)) {
                // No need for extra work here.
                changePatientImageUri(Uri.EMPTY);
            }
        }
        else if (which == Dialog.BUTTON_POSITIVE) {
            // Save was chosen in the unsaved-changes prompt, so it runs the same save path as the
            // menu item.
            _finishAfterSave = true;
            saveChanges();
        }
        else if (which == Dialog.BUTTON_NEGATIVE) {
            // Discard finishes without saving, and the pending edits go with the activity.
            getActivity().finish();
        }

        // Dismissed in every case, including positions outside the menu range.
        dialog.dismiss();
    }

    /**
     * Applies a new image, or Uri.EMPTY for a delete, to _selectedPatient's card: it redraws the
     * portrait with the pending color, switches the add/edit buttons, marks the patient as changed
     * and stores the URI. onAddOrEditClick sets _selectedPatient before any path that reaches
     * here.
     */
    private void changePatientImageUri(Uri newUri) {
        final Bitmap bitmap;
        bitmap = GenericUtil.getPtBitmapFromUri(getContext(), newUri);
        ViewHolder holder = ViewHolder.viewHolderFromView((CardView)_containerView.getChildAt(_selectedPatient.getPatientIndex()));

        //Purposely not clearing old _newImages to preserve any unsaved color changes
        //but changed the picture. Can now set the image explicitly.
        @ColorInt int color = UiUtil.getColorAtIndex(getContext(), _colorIndices[_selectedPatient.getPatientIndex()]);
        holder._ptPhoto.setImageDrawable(UiUtil.getPatientImage(getContext(), bitmap, color, _selectedPatient.getNickname()));
        handlePtPhotoVisibility(holder, bitmap);

        //marking which patients need to be saved
        if (!_ptNdxChangedImage.contains(_selectedPatient.getPatientIndex())) {
            _ptNdxChangedImage.add(_selectedPatient.getPatientIndex());
        }

        // Stored after the redraw; getImageForPt, setUpPatientCard and saveChanges read this value
        // from now on.
        _newImages[_selectedPatient.getPatientIndex()] = newUri;
    }

    @NonNull
    private String getNicknameForPtNdx(int ptNdx) {

        // Uses the trimmed nickname field. If it is blank, the patient name shown on the card is
        // used instead, so a saved nickname is never empty as long as the name isn't.
        String nickname = ViewHolder.viewHolderFromView(_containerView.getChildAt(ptNdx))._txtNickname.getText().toString().trim();

        if (nickname.isEmpty()) {
            nickname = ViewHolder.viewHolderFromView(_containerView.getChildAt(ptNdx))._txtPatientName.getText().toString().trim();
            // The fallback name is cut to the same 20-character limit as the field. Example: a
            // 25-character name keeps characters 0 to 19, and any trailing space left by the cut
            // is trimmed.
            if (nickname.length() > 20) {
                nickname = nickname.substring(0, 20).trim();
            }
        }
        return nickname;
    }

    /**
     * Creates the destination file first, then registers its content URI in the map and in Storage
     * under usericonlocation, and only then starts the camera writing to that URI. The capture
     * result finds the file through the stored string.
     */
    private PermissionUtil.IRequestPermissionListener _permissionTakePhotoListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {

            ExternalFile externalFile = new ExternalFile(ExternalFile.FileType.PERMANENT, "jpg");

            if (externalFile.isCreated()) {
                Uri imageUri = externalFile.contentUri(getContext());
                String imageString = imageUri.toString();

                _uriExternalFileMap.put(imageString, externalFile);
                Storage.setApplicationString("usericonlocation", imageString);

                //Set and image capture intent
                Intent takePictureIntent = IntentUtil.getTakeImageIntent(imageUri);
                startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_PICTURE);
            }
            else {
                // If the file could not be created, the camera is not started and a toast explains
                // why.
                Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // Retry the request
            if (getActivity() instanceof  MyChartActivity) {
                // A retry asks again for the same permissions with the same listener, so this can
                // repeat until they are granted or the user stops.
                PermissionUtil.checkAndRequestForPermissions((MyChartActivity) getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                        R.string.wp_permissions_photo_error_title,
                        R.string.wp_permissions_photo_take_error_message, _permissionTakePhotoListener);
            }
        }

        @Override
        public void onAllPermissionsNotGranted() {
            // No-op
        }

        @Override
        public void onPermissionsDismissed() {
            // No-op
        }
    };

    private PermissionUtil.IRequestPermissionListener _permissionPickPhotoListener = new PermissionUtil.IRequestPermissionListener() {
        @Override
        public void onAllPermissionsGranted() {
            // With permission granted, the picker starts, and its result comes back under
            // REQUEST_CODE_SELECT_PICTURE.
            Intent pickImageIntent = IntentUtil.getPickImageIntent(new String[0]);
            startActivityForResult(pickImageIntent, REQUEST_CODE_SELECT_PICTURE);

        }

        @Override
        public void onAllPermissionsNotGranted() {
            // No-op
        }

        @Override
        public void onAllPermissionsNotGrantedRetry() {
            // Retry the request
            if (getActivity() instanceof  MyChartActivity) {
                PermissionUtil.checkAndRequestForPermissions((MyChartActivity) getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                        R.string.wp_permissions_photo_error_title,
                        R.string.wp_permissions_photo_pick_error_message, _permissionPickPhotoListener);
            }
        }

        @Override
        public void onPermissionsDismissed() {
            // No-op
        }
    };

//endregion

//region View initialization

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu supplies wp_menu_personalize_save, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This method determines if we have any changes since the last persisted save.
     * If there are, it asks the user whether to save or discard them.
     * @return true if there is nothing unsaved and the caller may finish
     */
    public boolean tryToFinish() {

        // When changes are pending, a Save/Discard prompt is shown, handled by
        // onClick(DialogInterface, int), and the method returns false so the caller waits.
        // Otherwise it returns true and the caller may finish at once.
        if (hasUnsavedChange()) {
            //display the dialog to see what they do
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setMessage(R.string.wp_fragment_personalize_alert_save_body)
                    .setPositiveButton(R.string.wp_fragment_personalize_alert_save_save, this)
                    .setNegativeButton(R.string.wp_fragment_personalize_alert_save_discard, this);

            CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance();
            dialogFragment.setBuilder(builder);
            dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_FRAGMENT_SAVE);
            return false;
        }

        return true;
    }

    /**
     * This method determines if there are unsaved changes or not
     */
    public boolean hasUnsavedChange() {

        // True while any patient index is recorded in any of the three sets.
        return !(_ptNdxChangedColor.isEmpty() && _ptNdxChangedImage.isEmpty() && _ptNdxChangedNickname.isEmpty());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Cleared first; initializeState overwrites it from saved state when there is any.
        _dialogAdded = false;

        initializeState(savedInstanceState);
    }

    private void initializeState(@Nullable Bundle savedState) {
        // Restores every pending edit and id that onSaveInstanceState wrote.
        if (savedState != null) {
            _dialogAdded = savedState.getBoolean(STATE_DIALOG_ADDED);
            _progressAdded = savedState.getBoolean(STATE_PROGRESS_ADDED);

            _selectedPatient = savedState.getParcelable(STATE_SELECTED_PATIENT);
            _ptNdxChangedColor.clear();
            _ptNdxChangedImage.clear();
            _ptNdxChangedNickname.clear();
            // The retained sets may already hold entries, so they are cleared before the saved
            // lists are added back.
            _ptNdxChangedColor.addAll(savedState.getIntegerArrayList(STATE_PT_NDX_COLOR));
            _ptNdxChangedNickname.addAll(savedState.getIntegerArrayList(STATE_PT_NDX_NICK_NAME));
            _ptNdxChangedImage.addAll(savedState.getIntegerArrayList(STATE_PT_NDX_IMAGE));

            _patientAccessList = savedState.getParcelableArrayList(STATE_PATIENT_ACCESS_LIST);

            // The bundle returns a Parcelable[], so its entries are copied into a new Uri[]. When
            // the array is missing, an all-null array means no pending images.
            Parcelable[] newImages = savedState.getParcelableArray(STATE_NEW_IMAGES);
            if (newImages != null) {
                _newImages = new Uri[newImages.length];
                System.arraycopy(newImages, 0, _newImages, 0, newImages.length);
            }
            else {
                _newImages = new Uri[Session.getPatientCount()];
            }

            _nicknameIds = savedState.getIntArray(STATE_NICKNAME_IDS);

            _colorIndices = savedState.getIntArray(STATE_COLOR_INDICES);

            _finishAfterSave = savedState.getBoolean(STATE_IS_FINISH_AFTER_SAVE);
        }
        else {
            // First creation: every patient starts with no pending image, no generated nickname id
            // and their current color.
            _patientAccessList = new ArrayList<>(Session.getPatientList());

            //defaults for all patients (or, well, what we expect them to be)
            _newImages = new Uri[Session.getPatientCount()];

            _nicknameIds = new int[Session.getPatientCount()];
            Arrays.fill(_nicknameIds, 0);

            _colorIndices = new int[Session.getPatientCount()];
            // Each patient's current account color is mapped back to its palette position, which
            // is the form the swatch grid and the save step use.
            for (PatientAccess pt : Session.getPatientList()) {
                @ColorInt int color = UiUtil.getUserColor(getContext(), pt.getAccountId());
                int colorArrayIndex = UiUtil.getIndexFromColor(getContext(), color);
                _colorIndices[pt.getPatientIndex()] = colorArrayIndex;
            }
        }

        //menu init
        _takingCapable = DeviceUtil.hasCamera(getContext()) && DeviceUtil.hasSDCard();
        // Labels are read once here; the photo menu and its click handler both compare against
        // these same strings.
        _takeItem = getString(R.string.wp_titledmychartactivity_iconmenuphoto);
        _chooseItem = getString(R.string.wp_titledmychartactivity_iconmenuchoose);
        _deleteItem = getString(R.string.wp_fragment_patientinfo_deletephoto);

        // Re-acquires dialogs already attached under these tags, so onStart and the save logic
        // work on the live instances.
        _dialogFragment = (CustomDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_DIALOG);

        _progressFragment = (CustomDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_PROGRESS);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_personalize_fragment, container, false);

        // Cards are added to this container, and every later card lookup goes through its child
        // positions.
        _containerView = (LinearLayout)v.findViewById(R.id.wp_fragment_personalize_container);
        View rootView = v.findViewById(R.id.wp_fragment_personalize_root);
        rootView.setBackgroundColor(Session.getBackgroundColor());

        // Cards are added in list order, and later lookups use the child at a patient's index, so
        // the list order must match patient indices.
        for (PatientAccess p : _patientAccessList) {
            setUpPatientCard(_containerView, inflater, p);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show the dialog fragment if we need to.
        if (_dialogFragment != null && _dialogAdded && !_dialogFragment.isAdded()) {
            // Shows a dialog again if it was attached when the state was saved but is not attached
            // now.
            _dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_FRAGMENT_DIALOG);
        }

        if (_progressFragment != null && _progressAdded && !_progressFragment.isAdded()) {
            _progressFragment.show(getActivity().getSupportFragmentManager(), TAG_FRAGMENT_PROGRESS);
        }
    }

    /**
     * Sets up a patient card within the personalization page
     */
    private void setUpPatientCard(LinearLayout container, LayoutInflater inflater,
                                  final PatientAccess pt) {
        // Builds one card: nickname field, name, refusal label, portrait with add/edit buttons,
        // color grid and proxy warning, then appends it to the container.
        CardView card = (CardView) inflater.inflate(R.layout.wp_personalize_item_fragment, container, false);
        ViewHolder holder = ViewHolder.viewHolderFromView(card);

        //nickname stuff
        int nicknameId = _nicknameIds[pt.getPatientIndex()];
        // A saved id is reused so the nickname field keeps the same id when its card is rebuilt; a
        // zero entry gets a newly generated id.
        if (nicknameId == 0) {
            nicknameId = AndroidApi.generateViewId(getActivity());
        }

        holder._txtNickname.setId(nicknameId);
        _nicknameIds[pt.getPatientIndex()] = nicknameId;
        //limit the nickname to 20 characters
        holder._txtNickname.setFilters(new InputFilter[] {new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(20)});

        // With preference editing disabled, the nickname field is hidden and no watcher is
        // attached, so nickname changes are never recorded.
        if ( ! PersonalizeService.isPreferencesEditEnabled()) {
            holder._txtNickname.setVisibility(View.GONE);
        }
        else {
            holder._txtNickname.setVisibility(View.VISIBLE);
            // The text is set before the watcher is added, so filling in the current nickname does
            // not count as a change. After that any edit marks the patient, even one that puts
            // back the original text.
            holder._txtNickname.setText(pt.getNickname());
            holder._txtNickname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //no-op
                }

                @Override
                public void afterTextChanged(Editable s) {
                    _ptNdxChangedNickname.add(pt.getPatientIndex());
                }
            });
        }

        holder._txtPatientName.setText(pt.getName());
        holder._txtPatientName.setTextColor(Session.getTintColor());

        // A non-blank refusal message shows the label in the tint color; otherwise the label is
        // hidden.
        String refusalMessage = getRefusalPatientMessage(pt);
        if ( !StringUtils.isNullOrWhiteSpace(refusalMessage)) {
            holder._txtRefusalPatientLabel.setVisibility(View.VISIBLE);
            holder._txtRefusalPatientLabel.setText(refusalMessage);
            holder._txtRefusalPatientLabel.setTextColor(Session.getTintColor());
        }
        else {
            holder._txtRefusalPatientLabel.setVisibility(View.GONE);
        }

        holder._btnEdit.setTextColor(Session.getTintColor());

        //photo stuff
        Bitmap bitmap;
        // A pending image takes priority over the stored user bitmap, so recreated cards keep
        // unsaved photo choices.
        if (_newImages[pt.getPatientIndex()] != null) {
            Uri uri = _newImages[pt.getPatientIndex()];
            bitmap = GenericUtil.getPtBitmapFromUri(getContext(), uri);
        }
        else {
            bitmap = GenericUtil.loadUserBitmap(getContext(), pt.getPatientIndex());
        }

        PortraitBitmapDrawable patientImage = UiUtil.getPatientImage(getContext(), bitmap,
                UiUtil.getColorAtIndex(getContext(), _colorIndices[pt.getPatientIndex()]),
                pt.getNickname());

        holder._ptPhoto.setImageDrawable(patientImage);

        //Logic for whether or not to apply the add and edit buttons if we have a valid photo
        handlePtPhotoVisibility(holder, patientImage.getBitmap());

        holder._btnAdd.setOnClickListener(this);
        holder._btnEdit.setOnClickListener(this);

        holder._txtNickname.clearFocus();
        // The patient tag tells onAddOrEditClick which patient the menu is for.
        holder._btnAdd.setTag(R.id.wp_key_tag_patient, pt);
        holder._btnEdit.setTag(R.id.wp_key_tag_patient, pt);

        // The swatches are built after the photo setup, using the same pending color index as the
        // portrait.
        setUpColors(holder, inflater, pt);

        //Verified proxy warning
        if(pt.getStatus() == AccessStatus.ACTIVEWARN){
            // Patients with ACTIVEWARN status show the access warning with their proxy expiration
            // date; all others hide it.
            holder._rlPatientAccess.setVisibility(View.VISIBLE);
            holder._txtPatientAccess.setText(getContext().getString(R.string.wp_fragment_personalize_patient_access, pt.getProxyExpirationDate(getContext())));
        }
         else{
            holder._rlPatientAccess.setVisibility(View.GONE);
         }

        // The card is appended last, so its child position follows the list order.
        container.addView(card);
    }

    /**
     * Set up the color grid for each patient on the personalization page
     */
    private void setUpColors(ViewHolder holder, LayoutInflater inflater, final PatientAccess pt) {
        // The palette size is read first; a single-color palette hides the grid and its label
        // because there is nothing to choose.
        TypedArray palette = UiUtil.getColorArray(getContext());
        int numColors = palette.length();
        palette.recycle();
        if (numColors == 1) {
            holder._gridColors.setVisibility(View.GONE);
            holder._txtColorLabel.setVisibility(View.GONE);
        }
        else {
            holder._gridColors.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_personalize_button_size)));

            TypedArray colorArray = UiUtil.getColorArray(getContext());
            List<Integer> colorList = new ArrayList<>(numColors);
            // Transparent entries are left out of colorList, so the grid index tagged on each
            // swatch counts only kept colors, while the content description states it against
            // numColors, the full palette length.
            for (int i = 0; i < numColors; i++) {
                // Transparent entries are not valid colors and are skipped.
                int color = colorArray.getColor(i, Color.TRANSPARENT);
                if (color != Color.TRANSPARENT) {
                    colorList.add(color);
                }
            }
            colorArray.recycle();

            // The swatch whose grid index equals the pending index is drawn as selected, and all
            // the others as unselected.
            int selectedColorIndex = _colorIndices[pt.getPatientIndex()];
            int index = 0;
            for (@ColorInt int color : colorList) {

                ImageView img = (ImageView) inflater.inflate(R.layout.wp_personalize_item_color_fragment, holder._gridColors, false);
                img.setTag(R.id.wp_key_tag_patient, pt);
                // The grid index tag is what onColorItemClick stores as the new pending index.
                img.setTag(R.id.wp_key_tag_colorindex, index);
                img.setOnClickListener(this);
                img.setContentDescription(getContext().getString(R.string.wp_fragment_personalize_colornofm, index + 1, numColors));
                if (index == selectedColorIndex) {
                    setColorAsSelected(img, color);
                } else {
                    setColorAsUnselected(img, color);
                }

                holder._gridColors.addView(img);
                index++;
            }
        }
    }

    /**
     * Tints the selected swatch shape, marks the view as selected and starts the expand animation
     * with a strong overshoot; fillAfter keeps the expanded state.
     */
    private void setColorAsSelected(ImageView colorView, @ColorInt int color) {
        final Drawable fill = AndroidApi.getDrawable(getContext(), R.drawable.wp_fragment_personalize_item_color_selected);
        Drawable tinted = UiUtil.makeTintedDrawable(fill, color);
        colorView.setSelected(true);
        colorView.setImageDrawable(tinted);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        anim.setInterpolator(new OvershootInterpolator(4.0f));
        colorView.startAnimation(anim);
    }

    /**
     * Logic for whether or not to apply the add and edit buttons if we have a valid photo
     */
    private void handlePtPhotoVisibility (ViewHolder holder, Bitmap bitmap) {
        // Without the UI redesign features, act as if the photoupload feature is always enabled.
        boolean photoUploadEnabled = Session.isFeatureEnabled("PHOTOUPLOAD",
                Session.getUserAccess()) || !Session.hasUiRedesignFeaturesAvailable();
        // Without a bitmap the portrait dims to 0.75 alpha and Add shows; with one, Edit shows.
        // Both stay hidden when photo upload is off. Example: no photo with upload enabled gives
        // alpha 0.75, Add visible and Edit gone.
        float opacity = 1.0f;
        int editVisibility = View.GONE;
        int addVisibility = View.GONE;
        if (bitmap == null) {

            opacity = 0.75f;
            if (photoUploadEnabled) {
                addVisibility = View.VISIBLE;
            }
        }else if (photoUploadEnabled) {
            editVisibility = View.VISIBLE;
        }

        holder._ptPhoto.setAlpha(opacity);
        holder._btnEdit.setVisibility(editVisibility);
        holder._btnAdd.setVisibility(addVisibility);
    }

    /**
     *  Gets the refusal message to display for given patient
     */
    private String getRefusalPatientMessage(PatientAccess pt) {
        // Returns an empty string for null or non-refusal patients, which setUpPatientCard takes
        // as the cue to hide the label.
        if (pt == null || !pt.isRefusalPatient()) {
            return "";
        }
        return getContext().getString(R.string.wp_fragment_personalize_item_refusalmessage,
                GenericUtil.getDisplayableServiceAreaString(getContext(), pt));
    }

    /**
     * Bundle keys for every field that onSaveInstanceState writes and initializeState reads back.
     */
    private static final String STATE_DIALOG_ADDED = ".springboard.PersonalizeFragment#_isDialogAdded";
    private static final String STATE_PROGRESS_ADDED = ".springboard.PersonalizeFragment#_isProgressAdded";

    private static final String STATE_SELECTED_PATIENT = ".springboard.PersonalizeFragment#_selectedPt";
    private static final String STATE_PT_NDX_COLOR = ".springboard.PersonalizeFragment#_ptNdxChangedColor",
    STATE_PT_NDX_IMAGE = ".springboard.PersonalizeFragment#_ptNdxChangedImage",
    STATE_PT_NDX_NICK_NAME = ".springboard.PersonalizeFragment#_ptNdxChangedNickname";

    private static final String STATE_PATIENT_ACCESS_LIST = ".springboard.PersonalizeFragment#_patientAccessList";
    private static final String STATE_NEW_IMAGES = ".springboard.PersonalizeFragment#_newImages";
    private static final String STATE_NICKNAME_IDS = ".springboard.PersonalizeFragment#_nicknameIds";
    private static final String STATE_COLOR_INDICES = ".springboard.PersonalizeFragment#_colorIndices";

    private static final String STATE_IS_FINISH_AFTER_SAVE = ".springboard.PersonalizeFragment#_isFinishAfterSave";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records whether each dialog is attached right now, so onStart can show it again after
        // recreation.
        outState.putBoolean(STATE_DIALOG_ADDED, _dialogFragment != null && _dialogFragment.isAdded());
        outState.putBoolean(STATE_PROGRESS_ADDED, _progressFragment != null && _progressFragment.isAdded());

        outState.putParcelable(STATE_SELECTED_PATIENT, _selectedPatient);

        // The sets are stored as ArrayLists because the bundle holds integer lists;
        // initializeState adds them back into the sets.
        outState.putIntegerArrayList(STATE_PT_NDX_COLOR, new ArrayList<>(_ptNdxChangedColor));
        outState.putIntegerArrayList(STATE_PT_NDX_IMAGE, new ArrayList<>(_ptNdxChangedImage));
        outState.putIntegerArrayList(STATE_PT_NDX_NICK_NAME, new ArrayList<>(_ptNdxChangedNickname));

        outState.putParcelableArrayList(STATE_PATIENT_ACCESS_LIST, _patientAccessList);
        // Pending images, nickname ids and color positions are saved whole, indexed by patient
        // index.
        outState.putParcelableArray(STATE_NEW_IMAGES, _newImages);
        outState.putIntArray(STATE_NICKNAME_IDS, _nicknameIds);
        outState.putIntArray(STATE_COLOR_INDICES, _colorIndices);

        outState.putBoolean(STATE_IS_FINISH_AFTER_SAVE, _finishAfterSave);
    }

    /**
     * Interface for listening to updates to a group of patients.
     */
    public interface IPatientInfoListener {
        /**
         * Patient information was updated.
         *
         * @param patientIndices
         *      The indices of the patients that were updated.
         */
        void didUpdatePatients(HashSet<Integer> patientIndices);
    }

    /**
     * Caches a card's child views. viewHolderFromView stores the holder in the card's tag, so each
     * card's views are looked up once and later calls return the same holder.
     */
    private static class ViewHolder {
        private final ImageView _ptPhoto;
        private final View _btnAdd;
        private final Button _btnEdit;
        private final TextView _txtNickname;
        private final TextView _txtPatientName;
        private final TextView _txtRefusalPatientLabel;
        private final SmartGridLayout _gridColors;
        private final TextView _txtColorLabel;
        private final RelativeLayout _rlPatientAccess;
        private final TextView _txtPatientAccess;

        private static ViewHolder viewHolderFromView(View v) {
            // The first call builds and tags the holder; later calls reuse the one in the tag.
            ViewHolder holder = (ViewHolder)v.getTag(R.id.wp_key_tag_viewholder);
            if (holder == null) {
                holder = new ViewHolder(v);
                v.setTag(R.id.wp_key_tag_viewholder, holder);
            }

            return holder;
        }

        private ViewHolder(View v) {
            _ptPhoto = (ImageView)v.findViewById(R.id.wp_fragment_personalize_item_ptphoto);
            _btnAdd = v.findViewById(R.id.wp_fragment_personalize_item_btnadd);
            _btnEdit = (Button)v.findViewById(R.id.wp_fragment_personalize_item_btnedit);
            _txtNickname = (TextView)v.findViewById(R.id.wp_fragment_personalize_item_nickname);
            _txtPatientName = (TextView)v.findViewById(R.id.wp_fragment_personalize_item_patientname);
            _txtRefusalPatientLabel = (TextView)v.findViewById(R.id.wp_fragment_personalize_item_selfproxymessage);
            _gridColors = (SmartGridLayout)v.findViewById(R.id.wp_fragment_personalize_item_colors);
            _txtColorLabel = (TextView) v.findViewById(R.id.wp_fragment_personalize_item_colorlabel);
            _rlPatientAccess = (RelativeLayout) v.findViewById(R.id.wp_patient_access_warning);
            _txtPatientAccess = (TextView) v.findViewById(R.id.wp_patient_access_expires_text);
        }

    }

//endregion
}
