/*
 * Binds one row of the to-do list RecyclerView to a model object. The constructor picks which
 * views to look up from the cell type, and the content is picked at bind time from the item's
 * runtime class. The constructor looks up only the views that the cell type's layout holds and
 * leaves the rest null. setupViewForDisplay first clears click state and text colors left from an
 * earlier bind. It then hands off to a per-type setup method that fills the texts, time-of-day
 * icons, watermark, action buttons and status. Taps on the row or on either action button come
 * back to onClick, which passes the adapter position to the IToDoCellListener.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.Drawable;
import android.util.MutableInt;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.FutureTasks;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.Order;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.utilities.ToDoThemeUtil;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.Date;

/**
 * The View holder that configures and displays items in the master task list.
 */

public class ToDoCellViewHolder extends ToDoBaseCellViewHolder<Object> implements View.OnClickListener {

    /**
     * The constructor fills these view references according to the cell type. Any view the chosen
     * layout lacks stays null, which is why the shared helpers check for null before touching a
     * view.
     */
    private Button _firstAction;
    private Button _secondAction;
    private TextView _mainText;
    private TextView _secondText;
    private TextView _thirdText;
    private TextView _fourthText;
    private ImageView _thirdTextImage;
    private ImageView _secondTextImage;
    private ImageView _watermarkImage;
    private ImageView _statusImage;
    private ProgressBar _statusImageSpinner;
    private TextView _statusText;
    private TextView _dayFooterText;
    private TextView _dayHeaderText;
    private TextView _futureTaskText;
    private View _rootView;
    private ImageView _appointmentBackground;
    private View _viewContainer;

    /**
     * Receives row and button taps. It may be null, and then onClick ignores every tap.
     */
    private IToDoCellListener _listener;
    /**
     * Session context used for display names, for security checks and for the organization feature
     * check on flowsheets.
     */
    private PatientContext _patientContext;
    /**
     * Id of the item's root view, kept so onClick can tell a tap on the whole row from a tap on a
     * button.
     */
    private final int ID_VIEW;

    /**
     * Looks up views by cell type. Header, footer and future cells need only their label. Detail
     * cells get the text and image views, and the button cases register this holder as click
     * listener through getActionButtonViews. CELL_ACTION_ONE and CELL_STATUS_COMPLETED fetch only
     * the second button, so _firstAction stays null there and hideView and setupButtonWithIcon
     * skip it. The listener is stored after the buttons are wired, which works because onClick
     * reads _listener only when a tap happens.
     */
    public ToDoCellViewHolder(View itemView, ToDoRecycleAdapter.ToDoViewCellTypes type, IToDoCellListener listener, PatientContext patientContext) {
        super(itemView);
        ID_VIEW = itemView.getId();
        this._rootView = itemView;
        switch (type) {
            case CELL_HEADER:
                _dayHeaderText = (TextView) itemView.findViewById(R.id.wp_header_text);
                break;
            case CELL_FOOTER:
                _dayFooterText = (TextView) itemView.findViewById(R.id.wp_footer_text);
                break;
            case CELL_FUTURE:
                _viewContainer = itemView.findViewById(R.id.futureTasksContainer);
                _futureTaskText = (TextView) itemView.findViewById(R.id.futureTaskText);
                break;
            case CELL_ACTION_NONE:
                getTaskDetailViews(itemView);
                _appointmentBackground = (ImageView) itemView.findViewById(R.id.wp_task_appointment_background);
                break;
            case CELL_ACTION_ONE:
                _appointmentBackground = (ImageView) itemView.findViewById(R.id.wp_task_appointment_background);
                getTaskDetailViews(itemView);
                getActionButtonViews(itemView, false, true);
                break;
            case CELL_ACTION_TWO:
                getTaskDetailViews(itemView);
                getActionButtonViews(itemView, true, true);
                break;
            case CELL_STATUS_COMPLETED:
                //Same as for one action button, plus the status spinner, image and label.
                _appointmentBackground = (ImageView) itemView.findViewById(R.id.wp_task_appointment_background);
                _statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
                _statusImageSpinner = (ProgressBar) itemView.findViewById(R.id.statusImageSpinner);
                _statusText = (TextView) itemView.findViewById(R.id.statusText);
                _viewContainer = itemView.findViewById(R.id.statusViewContainer);
                getTaskDetailViews(itemView);
                getActionButtonViews(itemView, false, true);
                break;
            // Bucket cells look up the status container here but not the status image or text.
            // setupCellForMedsBucket looks those up once a bucket is finished.
            case CELL_MEDS_BUCKET:
                _viewContainer = itemView.findViewById(R.id.statusViewContainer);
                getTaskDetailViews(itemView);
                break;
        }

        this._listener = listener;
        this._patientContext = patientContext;
    }

    /**
     * Registers this holder only when the view exists, so callers can pass fields that their cell
     * type left null.
     */
    private void setOnClickListenerForView(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Shared by every detail cell type. findViewById returns null for ids that the given layout
     * lacks, and those fields then stay null.
     */
    private void getTaskDetailViews(View itemView) {
        _mainText = (TextView) itemView.findViewById(R.id.mainText);
        _secondText = (TextView) itemView.findViewById(R.id.secondText);
        _thirdText = (TextView) itemView.findViewById(R.id.thirdText);
        _fourthText = (TextView) itemView.findViewById(R.id.fourthText);
        _secondTextImage = (ImageView) itemView.findViewById(R.id.secondTextImage);
        _thirdTextImage = (ImageView) itemView.findViewById(R.id.thirdTextImage);
        _watermarkImage = (ImageView) itemView.findViewById(R.id.watermarkImageView);
    }

    /**
     * Each true flag looks up one button and wires it to onClick. A false flag leaves the field
     * untouched, and in a new holder that means null.
     */
    private void getActionButtonViews(View itemView, boolean getFirstButton, boolean getSecondButton) {
        if (getFirstButton) {
            _firstAction = (Button) itemView.findViewById(R.id.firstActionButton);
            setOnClickListenerForView(_firstAction);
        }
        if (getSecondButton) {
            _secondAction = (Button) itemView.findViewById(R.id.secondActionButton);
            setOnClickListenerForView(_secondAction);
        }
    }

    @Override
    public void setupViewForDisplay(Object item, ToDoTasks tasks) {
        // A null item leaves the cell exactly as its previous bind left it.
        if (item == null) {
            return;
        }
        //Prevent clicking unless the item type enables it below
        _rootView.setOnClickListener(null);
        // Clearing the listener alone does not make a view unclickable, so clickability is
        // switched off too. Calling setOnClickListener with a listener turns it back on for the
        // item types below that allow row taps.
        _rootView.setClickable(false);

        //Reset color in case the cell was previously disabled.
        if (_mainText != null) {
            _mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (_secondText != null) {
            _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        }
        if (_thirdText != null) {
            _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }
        // Only setupCellForAppointment shows the appointment background, so it is hidden here for
        // any other item a recycled cell may now display.
        if (_appointmentBackground != null) {
            _appointmentBackground.setVisibility(View.GONE);
        }

        // Hands off by runtime class in this order. An item that matches none of the checks keeps
        // only the resets above.
        if (item instanceof Appointment) {
            //Check the Current state of the appointment
            setOnClickListenerForView(_rootView);
            setupCellForAppointment((Appointment) item);
        } else if (item instanceof Order) {
            setupCellForOrder((Order) item);
        } else if (item instanceof HealthAdvisory) {
            setupCellForHealthAdvisory((HealthAdvisory) item);
        } else if (item instanceof TaskInstance) {
            //similar to Medication, but the supporting text will vary.
            TaskInstance instance = (TaskInstance) item;
            setupCellForTask(instance);

            //Enabled click on normal task items.
            if (instance.isActionable() && (instance.getTaskInfo().getDocTypeEnum() == Task.TaskDocType.EDUCATION || instance.getTaskInfo().getDocTypeEnum() == Task.TaskDocType.QUESTIONNAIRE)) {
                setOnClickListenerForView(_rootView);
            } else if (instance.getTaskInfo().getDocTypeEnum() == Task.TaskDocType.FLOWSHEET) {
                if (instance.isActionable() && _patientContext.getOrganization() != null && _patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
                    setOnClickListenerForView(_rootView);
                }
            }

        } else if (item instanceof FutureTasks) {
            setOnClickListenerForView(_rootView);
            setupCellForFutureTasks((FutureTasks) item);
        } else if (item instanceof ToDoListHeaderCell) {
            setupCellForHeader((ToDoListHeaderCell) item);
        } else if (item instanceof ToDoListFooterCell) {
            setupCellForFooter((ToDoListFooterCell) item);
        } else if (item instanceof MedsBucketTask) {
            // Bucket rows take row taps. MedsGroupTask rows get no row listener, so their taps
            // reach onClick only through the action buttons.
            setOnClickListenerForView(_rootView);
            setupCellForMedsBucket((MedsBucketTask) item);
        } else if (item instanceof MedsGroupTask) {
            setupCellForMedsGroup((MedsGroupTask) item);
        }
    }

    /**
     * Appointment rows hide the watermark and show the name, the time text and the provider name.
     * There is no third line when there is no provider. The button and the background tint then
     * follow the e-check-in status. The background starts with a light tint, and completed
     * check-in swaps it for a green tint. It is applied and made visible at the end for every
     * status.
     */
    private void setupCellForAppointment(Appointment appointment) {
        setCellVisualIndicator(false);
        setupWatermarkImage(0, 0); //hide watermark

        _mainText.setText(ToDoUtil.getTaskDisplayName(appointment, itemView.getContext(), _patientContext));
        _mainText.setVisibility(View.VISIBLE);
        CharSequence mainText = ToDoUtil.AppointmentDisplayManager.getTimeTextForFutureAppointment(itemView.getContext(), appointment);
        setupSecondaryText(mainText, false, false);
        String thirdText = appointment.getProvider() != null ? appointment.getProvider().getName() : null;
        setupTertiaryText(thirdText, false, false);

        Drawable appointmentBackgroundDrawable = itemView.getContext().getDrawable(R.drawable.wp_companion_appointment_background);
        Drawable backgroundTintedDrawable = ToDoUtil.UIUtil.makeTintedDrawable(appointmentBackgroundDrawable,
                itemView.getContext().getResources().getColor(R.color.wp_todo_watermark_lighttintcolor));

        // Completed check-in hides the button and shows the done icon with empty status text,
        // which configureStatusWithImage turns into a hidden label. Not-started and in-progress
        // show the online check-in button with no text. Any other status clears the status and
        // button views left by a previous bind.
        switch (appointment.getECheckInStatus()) {
            case COMPLETED:
                hideView(_secondAction);
                backgroundTintedDrawable = ToDoUtil.UIUtil.makeTintedDrawable(appointmentBackgroundDrawable,
                        itemView.getContext().getResources().getColor(R.color.wp_todo_appointment_greentintcolor));
                configureStatusWithImage(R.drawable.wp_icon_completed_task, R.color.wp_Transparent, "", R.color.wp_button_positive, R.color.wp_todo_completed_task_color, false);
                break;
            case NOT_STARTED:
            case IN_PROGRESS:
                setupButtonWithIcon(_secondAction, R.drawable.wp_icon_check_in_online, "", R.color.wp_button_positive);
                break;
            default:
                hideView(_statusImage);
                hideView(_statusImageSpinner);
                hideView(_secondAction); //Needed for Recycler View Cell Reuse.
                break;
        }
        _appointmentBackground.setImageDrawable(backgroundTintedDrawable);
        _appointmentBackground.setVisibility(View.VISIBLE);
        
    }

    private void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Applies one status to the shared status views. A zero image id, text color id or background
     * id leaves that part unchanged. A zero tint sets the image untinted, and any other tint
     * colors a freshly loaded drawable. The spinner and the image exclude each other. Blank status
     * text hides the label. A background color given here overwrites the one set by
     * setCellVisualIndicator, so callers must run that method first.
     */
    private void configureStatusWithImage(int statusImageId, int statusImageTint, String statusText, int statusTextColorId, int containerBackgroundColorId, boolean showProgressSpinner) {
        if (_viewContainer != null) {
            _viewContainer.setVisibility(View.VISIBLE);
        }

        if (containerBackgroundColorId != 0) {
            // This row background replaces the plain item background, so the status colors the
            // whole cell, not just the container.
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(containerBackgroundColorId));
        }

        if (_statusImage != null && statusImageId != 0) {
            if (statusImageTint != 0) {
                Drawable statusImageDrawable = itemView.getContext().getDrawable(statusImageId);
                UiUtil.colorifyDrawable(statusImageDrawable, itemView.getContext().getResources().getColor(statusImageTint));
                _statusImage.setImageDrawable(statusImageDrawable);
            } else {
                _statusImage.setImageResource(statusImageId);
            }
            // Only the done and not-done icons get a spoken description. Other icons keep whatever
            // description the view already had.
            if (statusImageId == R.drawable.wp_icon_completed_task) {
                _statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
            } else if (statusImageId == R.drawable.wp_icon_not_done) {
                _statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));
            }
            // With showProgressSpinner true the icon is hidden and the spinner below is shown, so
            // the cell shows one of the two but never both.
            _statusImage.setVisibility(showProgressSpinner ? View.GONE : View.VISIBLE);
        }

        if (_statusImageSpinner != null) {
            _statusImageSpinner.setVisibility(showProgressSpinner ? View.VISIBLE : View.GONE);
        }

        if (_statusText != null && !StringUtils.isNullOrWhiteSpace(statusText)) {
            _statusText.setText(statusText);
            if (statusTextColorId != 0) {
                _statusText.setTextColor(itemView.getContext().getResources().getColor(statusTextColorId));
            }
            _statusText.setVisibility(View.VISIBLE);
        } else {
            hideView(_statusText);
        }
    }

    /**
     * Resets the row background. It must run before configureStatusWithImage, or it would
     * overwrite the status color.
     */
    private void setCellVisualIndicator(boolean shouldHighlight) {
        if (shouldHighlight) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_VeryLightGrey));
        } else {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
        }
    }

    private void setupCellForHealthAdvisory(HealthAdvisory advisory) {
        setCellVisualIndicator(false);
        setupWatermarkImage(0, 0); //hide watermark

        String title = ToDoUtil.getTaskDisplayName(advisory, itemView.getContext(), _patientContext);
        _mainText.setText(title);
        String mainText;
        if (advisory.getStatus() == HealthAdvisory.Status.PENDING) {
            mainText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_pending_update);
        } else {
            StringBuilder supportText = new StringBuilder();
            StringBuilder overDueText = new StringBuilder();
            StringBuilder scheduledDateText = new StringBuilder();
            MutableInt color = new MutableInt(R.color.wp_HealthAdvisory_Unknown);

            ToDoUtil.getDisplayStrings(advisory, itemView.getContext(), supportText, overDueText, color, scheduledDateText);

            mainText = supportText.toString();
        }

        if (mainText == null) {
            mainText = "";
        }

        // Overdue styling applies for OVERDUE or DUE_SOON status, or when the postponed date is in
        // the past (the due date is used when there is no postponed date). Styling is dropped
        // while an update is pending. For example, a DUE_SOON advisory with a pending update gets
        // normal text color and no advisory icon.
        boolean overdue = (advisory.getStatus() == HealthAdvisory.Status.OVERDUE
                || ToDoUtil.DateUtil.isDateInPast(advisory.getPostponedDate() != null ? advisory.getPostponedDate() : advisory.getDueDate())
                || advisory.getStatus() == HealthAdvisory.Status.DUE_SOON);

        boolean updatePending = advisory.getUpdateInfo() != null && advisory.getUpdateInfo().isUpdatePending();
        overdue = overdue && !updatePending;
        setupSecondaryText(mainText, overdue, true);

        String thirdText;
        // A pending advisory shows when its update was last submitted, read from the update info's
        // entered date. This relies on pending advisories carrying update info.
        if (advisory.getStatus() == HealthAdvisory.Status.PENDING) {
            thirdText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_last_submitted, ToDoUtil.DateUtil.dateToString(itemView.getContext(), advisory.getUpdateInfo().getEnteredDateISO()));
        } else {
            //this now shows the last done text
            thirdText = ToDoUtil.getLastDoneText(advisory, itemView.getContext());
        }

        if (thirdText == null) {
            thirdText = "";
        }

        boolean thirdTextOverdue = false;
        setupTertiaryText(thirdText, thirdTextOverdue, false);

        // A pending advisory takes its icon, text and colors from the completed status of a
        // generic task.
        if (advisory.getStatus() == HealthAdvisory.Status.PENDING) {
            configureStatusWithImage(TaskInstance.getStatusIcon(Task.TaskDocType.GENERIC, Task.TaskStatus.COMPLETED), R.color.wp_Transparent,
                    TaskInstance.getStatusText(itemView.getContext(), Task.TaskDocType.GENERIC, Task.TaskStatus.COMPLETED),
                    TaskInstance.getStatusTextColor(Task.TaskStatus.COMPLETED),
                    TaskInstance.getStatusColor(Task.TaskStatus.COMPLETED), false);
        }

        // The mark-complete button needs three things: update info that allows completion, a
        // status other than pending, and the immunization security check. In every other case the
        // button is hidden, so a reused cell does not keep a stale button.
        if (advisory.getUpdateInfo() != null && advisory.getUpdateInfo().canMarkAsComplete() && advisory.getStatus() != HealthAdvisory.Status.PENDING) {
            if (ToDoUtil.hasSecurityToMarkImmunizationComplete(_patientContext)) {
                setupButtonWithIcon(_secondAction, TaskInstance.getFirstActionIcon(Task.TaskDocType.GENERIC), null, R.color.wp_button_positive);
            } else {
                hideView(_secondAction);
            }
        } else {
            hideView(_secondAction);
        }
    }

    /**
     * MAR tasks go to the medication layout, which falls back to the generic one when no
     * medication is attached. The buttons depend on the task and on the session's permission to
     * act. The watermark tint shows the state: dark for skipped, green for other shown statuses,
     * light while no status is shown.
     */
    private void setupCellForTask(TaskInstance instance) {
        setCellVisualIndicator(false);

        if (instance.getTaskDocTypeEnum() == Task.TaskDocType.MAR) {
            setupViewForMedTask(instance);
        } else {
            setupViewForTask(instance);
        }

        setupActionButtonsForTaskInstance(instance, ToDoUtil.hasSecurityToActOnTask(_patientContext));
        // Status runs after setCellVisualIndicator, so its background color is the one that stays.
        setupStatusForTaskInstance(instance);

        if (instance.shouldShowStatus()) {
            if (instance.isSkipped()) {
                setupWatermarkImage(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermarkImage(instance.getTaskDocTypeEnum()));
            } else {
                setupWatermarkImage(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermarkImage(instance.getTaskDocTypeEnum()));
            }
        } else {
            setupWatermarkImage(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkImage(instance.getTaskDocTypeEnum()));
        }
    }

    /**
     * Lays out a medication task. Line one is the name, line two the medication description, line
     * three either the group name or the due time, and line four the instructions. A task without
     * a medication falls back to setupViewForTask.
     */
    private void setupViewForMedTask(TaskInstance instance) {
        Medication med = instance.getTaskInfo().getMed();

        if (med != null) {
            _mainText.setText(ToDoUtil.getTaskDisplayName(instance, itemView.getContext(), _patientContext));
            String secondText = ToDoUtil.MedicationDisplayManager.getMedicationDescription(med, itemView.getContext(), _patientContext);
            String thirdText;

            // Outside a bucket, a group with a nonzero number supplies the third line, and
            // otherwise the due time does. The time-of-day icon appears beside the third line only
            // for actionable tasks. Inside a bucket, the third line and the icon are both left
            // off.
            if (!instance.isDisplayedInBucket()) {
                //if it's not in a bucket display the group name or the due time
                if (instance.getBucket() != null && instance.getBucket().getNumber() != 0) {
                    thirdText = ToDoUtil.getDisplayNameForGroup(instance.getBucket(), itemView.getContext());
                } else {
                    thirdText = ToDoUtil.DateUtil.dateToString(itemView.getContext(), instance.getDueTime(), ToDoUtil.DateUtil.DateFormatType.TIME);
                }

                if (instance.isActionable()) {
                    setupTimeOfDayImage(instance.getBucket(), true);
                } else {
                    setupTimeOfDayImage(null, true);
                }
            } else {
                thirdText = null;
                setupTimeOfDayImage(null, true);
            }
            setupSecondaryText(secondText, false, false);
            // setupSecondaryText has just set the dark color, so the lighter tertiary color must
            // be applied after it.
            _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
            setupTertiaryText(thirdText, false, true);
            // Must follow setupTertiaryText, which always hides the fourth line.
            setupQuaternaryText(ToDoUtil.MedicationDisplayManager.getMedInstructions(med, itemView.getContext()));

            // Non-actionable medications dim all four lines, overriding the colors set above.
            if (!instance.isActionable()) {
                _mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                _fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            }
        } else {
            setupViewForTask(instance);
        }
    }

    /**
     * Generic tasks show the group name on the second line when it is not blank, and the formatted
     * due time otherwise. The description goes on the third line. Actionable tasks get the
     * time-of-day icon beside the second line. Other tasks lose the icon and have their three
     * lines dimmed.
     */
    private void setupViewForTask(TaskInstance instance) {
        _mainText.setText(ToDoUtil.getTaskDisplayName(instance, itemView.getContext(), _patientContext));
        _mainText.setVisibility(View.VISIBLE);
        String secondText;
        // If the task is part of a group, display the group name, otherwise its due time
        if (instance.getBucket() != null && !StringUtils.isNullOrWhiteSpace(ToDoUtil.getDisplayNameForGroup(instance.getBucket(), itemView.getContext()))) {
            secondText = ToDoUtil.getDisplayNameForGroup(instance.getBucket(), itemView.getContext());
        } else {
            secondText = ToDoUtil.DateUtil.dateToString(itemView.getContext(), instance.getDueTime(), ToDoUtil.DateUtil.DateFormatType.TIME);
        }
        setupSecondaryText(secondText, false, false);
        setupTertiaryText(instance.getDescription(itemView.getContext()), false, false);

        if (instance.isActionable()) {
            setupTimeOfDayImage(instance.getBucket(), false);
        } else {
            setupTimeOfDayImage(null, false);
            _mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * Future-task rows only set their label and background. setupViewForDisplay attaches the row
     * listener.
     */
    private void setupCellForFutureTasks(FutureTasks futureTasks) {
        _futureTaskText.setText(futureTasks.getLabelText(itemView.getContext()));
        setCellVisualIndicator(false);
    }

    /**
     * A bucket shows the medication watermark, tinted by whether it is finished and skipped. It
     * also shows its name, the bucket's group name and icon on the second line, and a progress
     * string on the third line.
     */
    private void setupCellForMedsBucket(MedsBucketTask task) {
        setCellVisualIndicator(false);
        //show finished state
        if (task.isFinished()) {
            if (task.isSkipped()) {
                setupWatermarkImage(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            } else {
                setupWatermarkImage(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            }
        } else {
            setupWatermarkImage(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
        }

        //mainText
        _mainText.setText(ToDoUtil.getTaskDisplayName(task, itemView.getContext(), _patientContext));

        //secondText -> bucket name
        setupSecondaryText(ToDoUtil.getDisplayNameForGroup(task.getBucket(), itemView.getContext()), false, false);

        // Bucket Image
        setupTimeOfDayImage(task.getBucket(), false);

        //tertiaryText
        setupTertiaryText(task.getBucketProcessString(itemView.getContext()), false, false);

        //show finish state, if applicable
        if (task.isFinished()) {
            // The bucket cell type does not look up these views in the constructor, so they are
            // looked up here before configureStatusWithImage, which skips null views.
            _statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            _statusText = (TextView) itemView.findViewById(R.id.statusText);

            configureStatusWithImage(task.getStatusIcon(), R.color.wp_Transparent, task.getStatusText(itemView.getContext()),
                    TaskInstance.getStatusTextColor(task.getGroupStatus()), TaskInstance.getStatusColor(task.getGroupStatus()), false);
            // The container is shown for finished buckets and hidden otherwise, so a recycled cell
            // drops an earlier finished state.
            _viewContainer.setVisibility(View.VISIBLE);
        } else {
            _viewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Medication groups are laid out like medication tasks, using the group's description, due
     * time and instructions.
     */
    private void setupCellForMedsGroup(MedsGroupTask task) {
        //similar to setupCellForTask Item
        setCellVisualIndicator(false);
        if (task.isFinished()) {
            //show finished state
            if (task.isSkipped()) {
                setupWatermarkImage(R.color.wp_todo_watermark_darktintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            } else {
                setupWatermarkImage(R.color.wp_todo_watermark_greentintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
            }
        } else {
            setupWatermarkImage(R.color.wp_todo_watermark_lighttintcolor, TaskInstance.getWatermarkImage(Task.TaskDocType.MAR));
        }

        _mainText.setText(ToDoUtil.getTaskDisplayName(task, itemView.getContext(), _patientContext));
        String secondText = task.getGroupDescription(itemView.getContext());
        String thirdText;

        // The third line and its icon appear only when the group is outside a bucket and all its
        // members share one frequency. Otherwise both are left off.
        if (!task.isDisplayedInBucket() && !task.hasDifferentFrequencies()) {
            //if it's not in a bucket display the group name or the due time
            if (task.getBucket() != null && task.getBucket().getNumber() != 0) {
                thirdText = ToDoUtil.getDisplayNameForGroup(task.getBucket(), itemView.getContext());
            } else {
                thirdText = ToDoUtil.DateUtil.dateToString(itemView.getContext(), task.getGroupDueTime(), ToDoUtil.DateUtil.DateFormatType.TIME);
            }

            if (task.isActionable()) {
                setupTimeOfDayImage(task.getBucket(), true);
            } else {
                setupTimeOfDayImage(null, true);
            }
        } else {
            thirdText = null;
            setupTimeOfDayImage(null, true);
        }
        setupSecondaryText(secondText, false, false);
        // Applied after setupSecondaryText, which sets the dark color.
        _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        setupTertiaryText(thirdText, false, true);
        setupQuaternaryText(task.getGroupInstruction(itemView.getContext()));

        // Looks up the status views before use, as the bucket cell does.
        if (task.isFinished()) {
            _statusImage = (ImageView) itemView.findViewById(R.id.statusImage);
            _statusText = (TextView) itemView.findViewById(R.id.statusText);

            configureStatusWithImage(task.getStatusIcon(), R.color.wp_Transparent, task.getStatusText(itemView.getContext()),
                    TaskInstance.getStatusTextColor(task.getGroupStatus()), TaskInstance.getStatusColor(task.getGroupStatus()), false);
            _viewContainer.setVisibility(View.VISIBLE);
        }

        // A temporary TaskInstance carries the group's actionable flag, patient context, task info
        // and group status, so the shared button and status logic can be reused. Its status step
        // runs after the group status set above and may replace it.
        TaskInstance taskInstance = new TaskInstance();
        taskInstance.setActionable(task.isActionable());
        taskInstance.setPatientContext(task.getPatientContext());
        taskInstance.setTaskInfo(task.getTaskInfo());
        taskInstance.setTaskStatusEnum(task.getGroupStatus());

        setupActionButtonsForTaskInstance(taskInstance, ToDoUtil.hasSecurityToActOnTask(_patientContext));

        setupStatusForTaskInstance(taskInstance);

        // Dimming comes last so it overrides the colors set by the text helpers.
        if (!task.isActionable()) {
            _mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            _fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    /**
     * The header's background and text color follow the current time-of-day theme, and its text
     * comes from the header's date.
     */
    private void setupCellForHeader(ToDoListHeaderCell headerItem) {
        itemView.setBackgroundColor(ToDoThemeUtil.getBackgroundColor(ToDoThemeUtil.getTimeOfDay()));
        String headerText = ToDoListHeaderCell.getHeaderCellText(itemView.getContext(), headerItem.getDate());

        _dayHeaderText.setText(headerText);
        _dayHeaderText.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
    }

    private void setupCellForFooter(ToDoListFooterCell footerItem) {
        // The footer text color follows the same time-of-day theme as the header.
        _dayFooterText.setText(footerItem.getFooterCellText());
        _dayFooterText.setTextColor(ToDoThemeUtil.getBoldColor(ToDoThemeUtil.getTimeOfDay()));
    }

    private void setupCellForOrder(Order order) {
    }

    /**
     * Each button appears only when the instance asks for it and the session may act on tasks, and
     * is hidden otherwise. Icons, labels and colors come from TaskInstance lookups by doc type,
     * status and actionable flag.
     */
    private void setupActionButtonsForTaskInstance(TaskInstance instance, boolean canActOnTask) {
        if (instance.shouldShowFirstAction() && canActOnTask) {
            setupButtonWithIcon(_firstAction, TaskInstance.getFirstActionIcon(instance.getTaskDocTypeEnum()),
                    instance.getFirstActionText(itemView.getContext()), TaskInstance.getFirstActionColor(instance.getTaskStatusEnum()));
        } else {
            hideView(_firstAction);
        }
        if (instance.shouldShowSecondAction() && canActOnTask) {
            setupButtonWithIcon(_secondAction, TaskInstance.getSecondActionIcon(instance.isActionable(), instance.getTaskStatusEnum(), instance.getTaskDocTypeEnum()),
                    instance.getSecondActionText(itemView.getContext()), TaskInstance.getSecondActionColor(instance.getTaskStatusEnum()));
        } else {
            hideView(_secondAction);
        }
    }
    
    /**
     * A shown status goes through configureStatusWithImage, and the spinner replaces the icon
     * while the status is saving. Otherwise the image, spinner and label are all hidden.
     */
    private void setupStatusForTaskInstance(TaskInstance instance) {
        if (instance.shouldShowStatus()) {
            configureStatusWithImage(TaskInstance.getStatusIcon(instance.getTaskDocTypeEnum(), instance.getTaskStatusEnum(), instance.getEducationPointStatus()),
                    TaskInstance.getStatusIconColor(instance.getTaskDocTypeEnum(), instance.getTaskStatusEnum(), instance.getEducationPointStatus()),
                    TaskInstance.getStatusText(itemView.getContext(), instance.getTaskDocTypeEnum(), instance.getTaskStatusEnum()),
                    TaskInstance.getStatusTextColor(instance.getTaskStatusEnum()),
                    TaskInstance.getStatusColor(instance.getTaskStatusEnum()),
                    instance.isStatusSaving());
        } else {
            hideView(_statusImage);
            hideView(_statusImageSpinner);
            hideView(_statusText);
        }
    }

    /**
     * An image id of 0 clears the watermark, as appointment and advisory rows do. Otherwise the
     * drawable is tinted with the given color resource.
     */
    private void setupWatermarkImage(int color, int image) {
        if (_watermarkImage != null) {
            if (image == 0) {
                _watermarkImage.setImageDrawable(null);
            } else {
                Drawable watermark = itemView.getContext().getDrawable(image);
                watermark = ToDoUtil.UIUtil.makeTintedDrawable(watermark, itemView.getContext().getResources().getColor(color));
                _watermarkImage.setImageDrawable(watermark);
            }
        }
    }

    /**
     * A zero tint falls back to the organization theme's tint when the session context,
     * organization and theme are all present. Any other tint is read as a color resource. A zero
     * background leaves the button's current background in place. The button is always made
     * visible, and a null text shows as empty.
     */
    private void setupButtonWithIcon(Button button, int backgroundImage, String buttonText, int tintColor) {
        if (button != null) {
            int buttonTint;
            if (tintColor == 0 && ContextProvider.get().getContext() != null
                    && ContextProvider.get().getContext().getOrganization() != null
                    && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
                buttonTint = ContextProvider.get().getContext().getOrganization().getTheme().getTintColor();
            } else {
                buttonTint = itemView.getContext().getResources().getColor(tintColor);
            }

            if (backgroundImage != 0) {
                Drawable bg = itemView.getContext().getDrawable(backgroundImage);
                bg = ToDoUtil.UIUtil.makeTintedDrawable(bg, buttonTint);
                button.setBackground(bg);
            }
            button.setText(buttonText);
            button.setVisibility(View.VISIBLE);
        }
    }

    private String getOverdueLabelTextForDate(Date overdueDate, NotificationGroup group) {
        String overdueDateString = "";
        if (overdueDate != null && group != null) {
            if (group.getNumber() > 0) {
                overdueDateString = ToDoUtil.getDisplayNameForGroup(group, itemView.getContext()).toLowerCase();
            }

            if (ToDoUtil.DateUtil.isDateYesterday(overdueDate)) {
                overdueDateString = itemView.getContext().getString(R.string.wp_todo_overdue_label_yesterday, overdueDateString);
            } else {
                String dateString = ToDoUtil.DateUtil.dateToString(itemView.getContext(), overdueDate, ToDoUtil.DateUtil.DateFormatType.MEDIUM);
                overdueDateString = itemView.getContext().getString(R.string.wp_todo_overdue_label, dateString, overdueDateString);
            }
        }
        return overdueDateString.trim();
    }

    /**
     * Taps are matched by view id: first the two button ids, then the root view id stored at
     * construction.
     */
    @Override
    public void onClick(View view) {
        if (_listener == null) {
            //Can't do anything if there is no listener.
            return;
        }

        // The position is read at tap time because the item may have moved since it was bound.
        int position = super.getAdapterPosition();
        // -1 is RecyclerView.NO_POSITION
        if (position == -1) {
            return;
        }

        if (view.getId() == R.id.firstActionButton) {
            _listener.actionButtonOneClicked(position);
        } else if (view.getId() == R.id.secondActionButton) {
            _listener.actionButtonTwoClicked(position);
        } else if (view.getId() == ID_VIEW) {
            _listener.cellRowClicked(position);
        }
    }

    /**
     * Shows the time-of-day icon for a group in the image slot of either the second or the third
     * line. Both slots are hidden first, so a reused cell never keeps an icon in the other slot.
     * When the target slot is missing, the method returns before that reset. A null group or a
     * group number of 0 leaves both slots hidden. Group numbers are matched against the
     * ReleasedGroups ids; for example, the MORNING id picks the morning icon.
     */
    private void setupTimeOfDayImage(NotificationGroup group, boolean showImageInThird) {

        ImageView targetImage = showImageInThird ? _thirdTextImage : _secondTextImage;

        if (targetImage == null) {
            return;
        }
        // Reset the status to disabled.
        if (_secondTextImage != null) {
            _secondTextImage.setVisibility(View.GONE);
        }
        if (_thirdTextImage != null) {
            _thirdTextImage.setVisibility(View.GONE);
        }

        if (group == null || group.getNumber() == 0) {
            return;
        }

        targetImage.setVisibility(View.VISIBLE);

        if (NotificationGroup.ReleasedGroups.MORNING.getId() == group.getNumber()) {
            targetImage.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_morning));
        } else if (NotificationGroup.ReleasedGroups.MIDDAY.getId() == group.getNumber()) {
            targetImage.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_midday));
        } else if (NotificationGroup.ReleasedGroups.EVENING.getId() == group.getNumber()) {
            targetImage.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_evening));
        } else if (NotificationGroup.ReleasedGroups.BEDTIME.getId() == group.getNumber()) {
            targetImage.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_bedtime));
        } else if (NotificationGroup.ReleasedGroups.ANYTIME.getId() == group.getNumber()) {
            targetImage.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_byendofday));
        }
    }

    /**
     * Blank text hides the second line. Overdue text gets the overdue color and, when asked, the
     * advisory background and leading icon. Every other case clears the background and icon, so
     * overdue styling does not survive reuse.
     */
    private void setupSecondaryText(CharSequence text, boolean isOverdue, boolean showOverdueLogo) {
        if (StringUtils.isNullOrWhiteSpace(text)) {
            //hide secondText
            _secondText.setVisibility(View.GONE);

        } else {
            //show text and adjust style based on isOverdue
            _secondText.setText(text);
            _secondText.setVisibility(View.VISIBLE);

            if (isOverdue) {
                _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
                if (showOverdueLogo) {
                    _secondText.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Background));
                    Drawable drawable = itemView.getContext().getDrawable(R.drawable.wp_icon_todo_healthadvisories);
                    _secondText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    _secondText.setBackground(null);
                    _secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                _secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                _secondText.setBackground(null);
                _secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

        }
    }

    /**
     * Sets the third line's color even when the line is hidden, checking overdue first, then dark,
     * else tertiary. It also always hides the fourth line, so setupQuaternaryText must be called
     * after it.
     */
    private void setupTertiaryText(CharSequence text, boolean isOverdue, boolean isDark) {
        if (StringUtils.isNullOrWhiteSpace(text)) {
            //hide thirdText
            _thirdText.setVisibility(View.GONE);
        } else {
            //show text
            _thirdText.setText(text);
            _thirdText.setVisibility(View.VISIBLE);
        }

        if (isOverdue) {
            _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Overdue));
        } else if (isDark) {
            _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        } else {
            _thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        }
        _fourthText.setVisibility(View.GONE);
    }

    /**
     * Blank text hides the fourth line; non-blank text shows it.
     */
    private void setupQuaternaryText(CharSequence text) {
        if (!StringUtils.isNullOrWhiteSpace(text)) {
            _fourthText.setText(text);
            _fourthText.setVisibility(View.VISIBLE);
        } else {
            //hide fourthText
            _fourthText.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks receive the adapter position of the tapped cell. They never get -1, because
     * onClick drops that case.
     */
    interface IToDoCellListener {
        void actionButtonOneClicked(int position);

        void actionButtonTwoClicked(int position);

        void cellRowClicked(int position);
    }
}
