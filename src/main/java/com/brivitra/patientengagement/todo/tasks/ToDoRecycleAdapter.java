package com.brivitra.patientengagement.todo.tasks;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.GeneratedToDoWebServiceAPI;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.FutureTasks;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.ITaskItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.Order;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceSaveInfo;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.models.service.PutTaskInstancesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.PutTaskStatusServiceResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToDoRecycleAdapter extends RecyclerView.Adapter<ToDoBaseCellViewHolder> implements ToDoCellViewHolder.IToDoCellListener {


    /**
     * Callback fired after the model changes locally: once when a status is set to saving, and
     * again when a single-task save fails and is rolled back.
     */
    interface IToDoTaskChangeListener {

        void onToDoDataChanged();

    }

    /**
     * Implemented by the host to move between the today, overdue and future lists. The two count
     * methods are read only when a link cell is created. updateAccessibility(false) is called just
     * before the meds bucket fragment is stacked over the list.
     */
    interface IToDoNavigationListener {

        void showOverdue();

        void showFuture();

        int getActionableFutureTasksCount();

        int getActionableOverdueTasksCount();

        void updateAccessibility(boolean isEnabled);
    }

    /**
     * Enum for types of cell views
     */
    public enum ToDoViewCellTypes {
        /**
         * Values 0 to 8 are the ordinary cells and the link cells use 100 to 102. These integers
         * are what getItemViewType returns and what onCreateViewHolder receives back, so each
         * value must stay unique for fromIntegerValue to find the right constant.
         */
        CELL_STATUS_COMPLETED(0),
        CELL_ACTION_ONE(1),
        CELL_ACTION_TWO(2),
        CELL_ACTION_NONE(3),
        CELL_FUTURE(4),
        CELL_HEADER(5),
        CELL_DAY_COMPLETE(6),
        CELL_MEDS_BUCKET(7),
        CELL_FOOTER(8),
        CELL_LINK_OVERDUE(101),
        CELL_LINK_FUTURE(102),
        CELL_LINK_CURRENT(100),
        /**
         * Returned by fromIntegerValue when nothing matches. onCreateViewHolder has no case for
         * it, so an unknown view type ends in the AssertionError there.
         */
        CELL_UNKNOWN(-1);            // error case

        private final int _value;

        ToDoViewCellTypes(int value) {
            this._value = value;
        }

        public int getIntegerValue() {
            return this._value;
        }

        /**
         * Linear scan over values() that stops at the first match. For example 102 returns
         * CELL_LINK_FUTURE, while 9 matches nothing and yields CELL_UNKNOWN rather than throwing.
         */
        public static ToDoViewCellTypes fromIntegerValue(int intValue) {
            ToDoViewCellTypes returnValue = CELL_UNKNOWN;
            for (ToDoViewCellTypes value : ToDoViewCellTypes.values()) {
                if (value.getIntegerValue() == intValue) {
                    returnValue = value;
                    break;
                }
            }
            return returnValue;
        }
    }

    /**
     * Model that owns the rows. It stays null until setData receives a non-null value, and
     * getItemCount, getItemAtPosition and the count getters treat null as an empty list.
     */
    private ToDoTasks _data;
    /**
     * Child fragment hosting the list. Its context is used for toasts, intents and display
     * strings, and its parent fragment starts activities and supplies the fragment manager.
     */
    private final Fragment _fragment;
    private PatientContext _patientContext;
    /**
     * The five show flags select which rows the model exposes. Together they are the key for every
     * getListItemCount, getListItemAtPosition and position lookup, so changing one changes every
     * row index.
     */
    private boolean _showFinishedTasks;
    private boolean _showOnlyOverdueTasks;
    private boolean _showFutureTasks;
    private boolean _showHeaderInfo;
    private boolean _showThumbUp;
    private IToDoTaskChangeListener _listener;
    private IToDoNavigationListener _navigationListener;
    /**
     * Host fragment found by tag, refreshed on each single-task status update and read in that
     * update's completion callback. It is shared by all pending single-task updates, so a later
     * call replaces the reference an earlier callback will read. Being weak, it does not keep the
     * fragment in memory.
     */
    private WeakReference<Fragment> hostFragment;

    /**
     * Set the listener for the ToDoRecycleAdapter
     * @param listener
     */
    public void setStatusChangeListener(IToDoTaskChangeListener listener) {
        this._listener = listener;
    }

    public void setNavigationListener(IToDoNavigationListener listener) {
        this._navigationListener = listener;
    }

    /**
     * showOverdueTasks is stored as _showOnlyOverdueTasks and showOtherOrgsInfo as
     * _showHeaderInfo. No data is set here, so getItemCount returns 0 until setData is called.
     */
    public ToDoRecycleAdapter(Fragment fragment, PatientContext patientContext,
                              boolean showFinishedTasks, boolean showOverdueTasks, boolean showFutureTasks, boolean showOtherOrgsInfo, boolean showThumbUp) {
        this._fragment = fragment;
        this._patientContext = patientContext;
        this._showFinishedTasks = showFinishedTasks;
        this._showOnlyOverdueTasks = showOverdueTasks;
        this._showFutureTasks = showFutureTasks;
        this._showHeaderInfo = showOtherOrgsInfo;
        this._showThumbUp = showThumbUp;

    }

    @Override
    public ToDoBaseCellViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View cellView;
        ToDoBaseCellViewHolder holder = null;
        // viewType is one of the integers produced by getItemViewType. Converting it back to the
        // enum lets a single switch pick both the layout and the holder class.
        ToDoViewCellTypes cellTypeEnum = ToDoViewCellTypes.fromIntegerValue(viewType);

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (cellTypeEnum) {

            case CELL_STATUS_COMPLETED:
                cellView = inflater.inflate(R.layout.wp_todo_cell_completed, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_ACTION_ONE:
                cellView = inflater.inflate(R.layout.wp_todo_cell_one_action, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_ACTION_TWO:
                cellView = inflater.inflate(R.layout.wp_todo_cell_two_actions, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_ACTION_NONE:
                cellView = inflater.inflate(R.layout.wp_todo_cell_no_action, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_FUTURE:
                cellView = inflater.inflate(R.layout.wp_todo_cell_future, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_MEDS_BUCKET:
                cellView = inflater.inflate(R.layout.wp_todo_cell_medsbucket, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_HEADER:
                cellView = inflater.inflate(R.layout.wp_todo_day_header, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            case CELL_DAY_COMPLETE:
                cellView = inflater.inflate(R.layout.wp_todo_day_complete, viewGroup, false);
                // The day-complete card uses its own holder built from the view alone, so it
                // receives no click listener and no patient context.
                holder = new ToDoDayCompleteViewHolder(cellView);
                break;
            case CELL_FOOTER:
                cellView = inflater.inflate(R.layout.wp_todo_day_footer, viewGroup, false);
                holder = new ToDoCellViewHolder(cellView, cellTypeEnum, this, _patientContext);
                break;
            // All three link types share one layout and one holder. The overdue and future counts
            // are read here when the holder is created, not when it is bound, and both fall back
            // to 0 if no navigation listener is set.
            case CELL_LINK_CURRENT:
            case CELL_LINK_FUTURE:
            case CELL_LINK_OVERDUE:
                cellView = inflater.inflate(R.layout.wp_todo_cell_link, viewGroup, false);
                int oCount = _navigationListener!=null ? _navigationListener.getActionableOverdueTasksCount() : 0;
                int fCount = _navigationListener!=null ? _navigationListener.getActionableFutureTasksCount() : 0;
                holder = new ToDoCellLinkViewHolder(cellView, this, oCount, fCount);
                break;
        }
        // holder stays null only for CELL_UNKNOWN, the one constant without a case, so only that
        // path reaches the AssertionError.
        if (holder != null) {
            return holder;
        }

        throw new AssertionError("Unknown cell type!");
    }

    /**
     * Sets the adapter data.
     *
     * @param data the tasks to display
     *
     */

    public void setData(ToDoTasks data) {

        // A null argument is ignored and the previous data is kept. No notify call is made here,
        // so the view is not refreshed by this method.
        if (data != null) {
            this._data = data;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Chooses the cell type from the item's class and state, and the result drives
        // onCreateViewHolder. The chain checks Appointment, HealthAdvisory, Order, TaskInstance,
        // FutureTasks, MedsBucketTask and MedsGroupTask, then the header, footer, day-complete and
        // link marker items. Any other class throws.
        Object item = getItemAtPosition(position);
        if (item instanceof Appointment) {
            Appointment appt = (Appointment) item;
            // A completed e-check-in shows the status cell. An in-progress or not-started check-in
            // gets one action only when the organization offers the mobile optimized web feature
            // and the patient may view appointments. Every other appointment has no action.
            if (appt.getECheckInStatus() == Appointment.ECheckInStatus.COMPLETED) {
                // e-checked-in
                return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
            } else if (_patientContext != null && _patientContext.getOrganization() != null &&
                _patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB) &&
                ToDoUtil.hasSecurityToViewAppointment(_patientContext) &&
                (appt.getECheckInStatus() == Appointment.ECheckInStatus.IN_PROGRESS ||
                    appt.getECheckInStatus() == Appointment.ECheckInStatus.NOT_STARTED)) {
                // show the check-in button if e-checkin is available and not yet finished
                return ToDoViewCellTypes.CELL_ACTION_ONE.getIntegerValue();
            } else {
                return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
            }
        } else if (item instanceof HealthAdvisory) {
            HealthAdvisory ha = (HealthAdvisory) item;
            // PENDING shows as a status cell. OVERDUE, DUE, DUE_SOON and POSTPONED get one action,
            // and the advisory click handling for that action is in actionButtonTwoClicked. Any
            // other status has no action.
            if (ha.getStatus() == HealthAdvisory.Status.PENDING) {
                return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
            } else if (ha.getStatus() == HealthAdvisory.Status.OVERDUE ||
                    ha.getStatus() == HealthAdvisory.Status.DUE ||
                    ha.getStatus() == HealthAdvisory.Status.DUE_SOON ||
                    ha.getStatus() == HealthAdvisory.Status.POSTPONED) {
                return ToDoViewCellTypes.CELL_ACTION_ONE.getIntegerValue();
            } else {
                return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
            }
        } else if (item instanceof Order) {
            // Orders always use the status cell. cellRowClicked and the button handlers have no
            // Order branch, so taps on them do nothing.
            return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
        } else if (item instanceof TaskInstance) {
            TaskInstance instance = (TaskInstance) item;
            // Education and questionnaire tasks never get buttons. They show either their status
            // or a plain row, and a row tap opens them through handleTaskInstanceClicked.
            if ((instance.getTaskDocTypeEnum() == Task.TaskDocType.EDUCATION) ||
                instance.getTaskDocTypeEnum() == Task.TaskDocType.QUESTIONNAIRE) {
                if (instance.shouldShowStatus()) {
                    return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
                } else {
                    return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                }
            } else {
                // non-education/questionnaire tasks
                if (instance.shouldShowStatus()) {
                    return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
                } else {
                    // Other tasks get two buttons only when they are actionable and both actions
                    // are allowed. A single allowed action is not enough: that case falls to
                    // CELL_ACTION_NONE.
                    if (instance.isActionable()) {
                        if (instance.shouldShowFirstAction() &&
                            instance.shouldShowSecondAction()) {
                            return ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
                        } else {
                            return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                        }
                    } else {
                        return ToDoViewCellTypes.CELL_ACTION_NONE.getIntegerValue();
                    }
                }
            }
        } else if (item instanceof FutureTasks) {
            return ToDoViewCellTypes.CELL_FUTURE.getIntegerValue();
        } else if (item instanceof MedsBucketTask) {
            return ToDoViewCellTypes.CELL_MEDS_BUCKET.getIntegerValue();
        } else if (item instanceof MedsGroupTask) {
            // A finished meds group shows its status. An unfinished one always shows two buttons:
            // button one completes the group and button two skips it.
            MedsGroupTask taskItem = (MedsGroupTask) item;
            if (taskItem.isFinished()) {
                return ToDoViewCellTypes.CELL_STATUS_COMPLETED.getIntegerValue();
            }
            return ToDoViewCellTypes.CELL_ACTION_TWO.getIntegerValue();
        } else if (item instanceof ToDoListHeaderCell) {
            return ToDoViewCellTypes.CELL_HEADER.getIntegerValue();
            } else if (item instanceof ToDoListFooterCell) {
            return ToDoViewCellTypes.CELL_FOOTER.getIntegerValue();
        } else if (item instanceof ToDoDayCompletedDataItem) {
            return ToDoViewCellTypes.CELL_DAY_COMPLETE.getIntegerValue();
        } else if (item instanceof ToDoCellLinkItem) {
            // Link items always map to CELL_LINK_CURRENT. The target list is read from the item's
            // own type in cellRowClicked, not from the cell type.
            return ToDoViewCellTypes.CELL_LINK_CURRENT.getIntegerValue();
        }
        throw new AssertionError("Unsupported data type!" + item.getClass().getSimpleName());
    }

    @Override
    public void onBindViewHolder(ToDoBaseCellViewHolder holder, int position) {
        // The item is looked up with the same five flags as getItemViewType, so the holder
        // receives the item whose class and state chose its layout.
        holder.setupViewForDisplay(getItemAtPosition(position), _data);
    }

    @Override
    public void actionButtonOneClicked(int position) {

        // Button one means complete. A TaskInstance or a whole MedsGroupTask is set to COMPLETED,
        // with a toast if the save fails. Other item types ignore this button.
        Object item = getItemAtPosition(position);
        if (item != null) {
            if (item instanceof TaskInstance) {
                updateStatusForTaskInstance(position, (TaskInstance)item, Task.TaskStatus.COMPLETED, true);
            }
            else if (item instanceof MedsGroupTask) {
                updateStatusForTaskInstances(position, (MedsGroupTask) item, Task.TaskStatus.COMPLETED, true);
            }
        }

    }

    @Override
    public void actionButtonTwoClicked(int position) {

        // Button two depends on the item. An appointment starts e-check-in and an advisory opens
        // its topic. A task toggles: INCOMPLETE becomes SKIPPED, and SKIPPED or COMPLETED go back
        // to INCOMPLETE. A meds group is reset to INCOMPLETE if finished, or skipped otherwise.
        Object item = getItemAtPosition(position);
        if (item != null) {
            if (item instanceof Appointment) {
                handleEcheckinClicked((Appointment)item);
            }
            else if (item instanceof TaskInstance) {
                TaskInstance task = (TaskInstance) item;
                // Statuses other than the three listed fall out of the switch with no change.
                switch (task.getTaskStatusEnum()) {
                    case INCOMPLETE:
                        updateStatusForTaskInstance(position, task, Task.TaskStatus.SKIPPED, true);
                        break;
                    case SKIPPED:
                    case COMPLETED:
                        updateStatusForTaskInstance(position, task, Task.TaskStatus.INCOMPLETE, true);
                }
            } else if (item instanceof HealthAdvisory) {
                handleHealthAdvisoryClicked((HealthAdvisory)item);
            }
            else if (item instanceof MedsGroupTask) {
                MedsGroupTask medsGroupTask = (MedsGroupTask)item;
                if (medsGroupTask.isFinished()) {
                    updateStatusForTaskInstances(position, medsGroupTask, Task.TaskStatus.INCOMPLETE, true);
                }
                else {
                    updateStatusForTaskInstances(position, medsGroupTask, Task.TaskStatus.SKIPPED, true);
                }
            }
        }
    }

    @Override
    public void cellRowClicked(int position) {
        Object item = getItemAtPosition(position);
        if (item != null) {
            if (item instanceof Appointment) {
                handleAppointmentClicked((Appointment)item);
            }
            else if (item instanceof TaskInstance) {
                TaskInstance taskItem = (TaskInstance) item;
                handleTaskInstanceClicked(taskItem);
            }
            else if (item instanceof FutureTasks) {
                FutureTasks futureItem = (FutureTasks) item;
                // The model replaces the placeholder with the tasks it stood for and returns how
                // many rows were added, or -1 when nothing changed. Example: a placeholder at 5
                // that expands to 3 tasks sends a removal at 5 and then an insertion of 3 rows at
                // 5. With 0 added, only the removal is sent.
                int newListItemCount = _data.expandFuturePlaceHolderEntry(futureItem);

                if (newListItemCount == -1) { //Do nothing if the number of added items was -1
                    return;
                }

                notifyItemRemoved(position);
                if (newListItemCount > 0) {
                    notifyItemRangeInserted(position, newListItemCount);
                }
            }
            else if (item instanceof MedsBucketTask) {
                // Opens the meds bucket screen over the list in the parent fragment's container
                // and adds it to the back stack, so Back returns to the list. The navigation
                // listener is called here without a null check, so it must be set before a bucket
                // row can be tapped.
                Fragment activeFragment = MedsBucketTaskHostFragment.getInstance(_patientContext, (MedsBucketTask)item, _showFutureTasks);
                _navigationListener.updateAccessibility(false);
                _fragment.getParentFragment().getFragmentManager()
                        .beginTransaction()
                        .add(R.id.wp_component_frame, activeFragment)
                        .addToBackStack(null)
                        .commit();
            }
            else if (item instanceof ToDoCellLinkItem) {
                ToDoCellLinkItem linkItem = (ToDoCellLinkItem) item;
                // Only the today-to-future and today-to-overdue link types act. Any other link
                // type does nothing, and the navigation listener must be set for these two.
                switch (linkItem.getType()) {
                    case TODAY_TO_FUTURE:
                        _navigationListener.showFuture();
                        break;
                    case TODAY_TO_OVERDUE:
                        _navigationListener.showOverdue();
                        break;
                }
            }
        }
    }

    /**
     * Completes every actionable, incomplete MAR item in the visible list, whether it is a single
     * TaskInstance or a meds group. Each match triggers its own web request with showErrorMessage
     * true, so every failed save shows its own toast.
     */
    void markAllMedsAsComplete() {
        int itemCount = getItemCount();
        for (int index = 0; index < itemCount; index++) {
            Object item = getItemAtPosition(index);
            if (item != null) {
                if (item instanceof TaskInstance) {
                    TaskInstance taskItem = (TaskInstance) item;
                    if (taskItem.isActionable() &&
                            taskItem.getTaskDocTypeEnum() == Task.TaskDocType.MAR &&
                            taskItem.getTaskStatusEnum() == Task.TaskStatus.INCOMPLETE) {
                        updateStatusForTaskInstance(index, taskItem, Task.TaskStatus.COMPLETED, true);
                    }
                }
                else if (item instanceof MedsGroupTask) {
                    MedsGroupTask medsGroupTask = (MedsGroupTask) item;
                    if (medsGroupTask.isActionable() &&
                            medsGroupTask.getTaskInfo().getDocTypeEnum() == Task.TaskDocType.MAR &&
                            medsGroupTask.getGroupStatus() == Task.TaskStatus.INCOMPLETE) {
                        updateStatusForTaskInstances(index, medsGroupTask, Task.TaskStatus.COMPLETED, true);
                    }
                }
            }
        }
    }

    private void handleHealthAdvisoryClicked(HealthAdvisory advisory) {
        StringBuilder lastDueStringBuilder = new StringBuilder();
        StringBuilder statusStringBuilder = new StringBuilder();
        StringBuilder descriptionStringBuilder =
                new StringBuilder(ToDoUtil.getLastDoneText(advisory, _fragment.getContext()));
        // The color holder starts at the unknown-advisory color resource, so it holds a valid
        // value before getDisplayStrings runs.
        MutableInt statusColorBuilder = new MutableInt(R.color.wp_HealthAdvisory_Unknown);

        ToDoUtil.getDisplayStrings(advisory,
                _fragment.getContext(),
                lastDueStringBuilder,
                statusStringBuilder,
                statusColorBuilder,
                descriptionStringBuilder);

        // The component may not be registered, and advisories without a non-blank name are not
        // opened. The activity is started from the parent fragment, so its result is delivered to
        // that fragment rather than to the list fragment.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null && !StringUtils.isNullOrWhiteSpace(advisory.getName())) {
            Intent topicIntent = myChartRefComponentAPI
                    .getHealthAdvisoryActivityIntent(
                            this._patientContext,
                            _fragment.getContext(),
                            advisory.getTopicId(),
                            lastDueStringBuilder.toString(),
                            descriptionStringBuilder.toString(),
                            advisory.getName());
            if (topicIntent != null) {
                ((Fragment) _fragment.getParentFragment()).startActivityForResult(topicIntent, 1);
            }
        }
    }

    private void handleEcheckinClicked(Appointment appt) {
        // Requires a registered appointment component and a non-blank CSN. The intent is started
        // from the parent fragment with its own request code, which keeps its result apart from
        // the appointment detail screen's.
        IAppointmentComponentAPI appointmentComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (appointmentComponentAPI != null && !StringUtils.isNullOrWhiteSpace(appt.getCsn())) {
            Intent avenueIntent = appointmentComponentAPI
                    .getEcheckinActivityIntent(_patientContext,
                            _fragment.getContext(),
                            appt.getCsn());
            if (avenueIntent != null) {
                ((Fragment) _fragment.getParentFragment()).startActivityForResult(avenueIntent, 3);
            }
        }
    }

    private void handleAppointmentClicked(Appointment appt) {
        // Opens the appointment details screen. Both the CSN and the organization ID from the
        // appointment's org info are passed, and the parent fragment receives the result under a
        // separate request code.
        IAppointmentComponentAPI appointmentComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Appointment, IAppointmentComponentAPI.class);
        if (appointmentComponentAPI != null) {
            Intent apptIntent = appointmentComponentAPI
                    .getFutureAppointmentActivityIntent(_patientContext,
                            _fragment.getContext(), appt.getCsn(), appt.getOrgInfo().getOrganizationID());
            if (apptIntent != null) {
                ((Fragment) _fragment.getParentFragment()).startActivityForResult(apptIntent, 1001);
            }
        }
    }

    private void handleTaskInstanceClicked(TaskInstance task) {
        // Tasks without task info or a doc type are ignored. EDUCATION also needs an education
        // point ID, while QUESTIONNAIRE and FLOWSHEET need only their component. Any other doc
        // type does nothing on a row tap. Each branch uses its own request code, so the parent
        // fragment can tell the results apart.
        if (task.getTaskInfo() != null && task.getTaskInfo().getDocTypeEnum() != null) {
            switch (task.getTaskInfo().getDocTypeEnum()) {
                case EDUCATION:
                    IEducationComponentAPI component = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Education, IEducationComponentAPI.class);
                    if (component != null && task.getEducationPointID() != null) {
                        Intent eduIntent = component.getEducationActivityIntent(_patientContext,
                                _fragment.getContext(), task.getEducationPointID(), task.getTaskInfo().getTaskId(), task.getTaskInstant(), task.getTaskInfo().getTitle());
                        if (eduIntent != null) {
                            ((Fragment) _fragment.getParentFragment()).startActivityForResult(eduIntent, 1002);
                        }
                    }

                    break;
                case QUESTIONNAIRE:
                    IQuestionnairesComponentAPI qComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Questionnaire, IQuestionnairesComponentAPI.class);
                    if (qComponent != null) {
                        Intent qIntent = qComponent.getPatientAssignedQuestionnaireActivityIntent(_patientContext,
                                _fragment.getContext(),
                                task.getWebViewQuestionnaireID(),
                                task.getTaskInfo().getTaskId(),
                                task.getTaskInstant());
                        if (qIntent != null) {
                            ((Fragment) _fragment.getParentFragment()).startActivityForResult(qIntent, 1003);
                        }

                    }
                    break;
                case FLOWSHEET:
                    ITrackMyHealthComponentAPI fComponent = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.TrackMyHealth, ITrackMyHealthComponentAPI.class);
                    if (fComponent != null) {
                        Intent fIntent = fComponent.getTrackMyHealthActivityIntent(_patientContext,
                                _fragment.getContext());
                        if (fIntent != null) {
                            ((Fragment) _fragment.getParentFragment()).startActivityForResult(fIntent, 1004);
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Batch save for every instance in a meds group. It builds one save record per instance,
     * snapshots the old statuses for rollback, applies the new status locally, and then sends a
     * single putTaskInstances request.
     */
    private void updateStatusForTaskInstances(final int position, final MedsGroupTask taskItem, final Task.TaskStatus status, final boolean showErrorMessage) {

        // Without a patient, nothing changes locally or remotely and no request is sent.
        if (_patientContext == null || _patientContext.getPatient() == null) {

            return; // nothing to do

        }

        List<TaskInstanceSaveInfo> taskInstanceSaveInfoList = new ArrayList<>();
        for (TaskInstance task : taskItem.getTaskInstances()) {
            TaskInstanceSaveInfo taskInstanceSaveInfo = new TaskInstanceSaveInfo();
            taskInstanceSaveInfo.setTaskID(task.getTaskInfo().getTaskId());
            taskInstanceSaveInfo.setTaskInstant(task.getTaskInstant());
            //use the long value of task status which is associated with the ToDo service API
            taskInstanceSaveInfo.setStatus(status.getLongValue());
            taskInstanceSaveInfoList.add(taskInstanceSaveInfo);
        }
        // Old statuses are saved by index before setTaskStatusSaving changes the model, so the
        // error path can restore instance i from oldStatuses[i]. This requires the group's
        // instance list to keep the same order until a callback runs.
        final Task.TaskStatus[] oldStatuses = new Task.TaskStatus[taskItem.getTaskInstances().size()];
        for (int i=0; i<taskItem.getTaskInstances().size(); i++) {
            TaskInstance taskInstance = taskItem.getTaskInstances().get(i);
            oldStatuses[i] = taskInstance.getTaskStatusEnum();
        }

        // The local change and its notify calls happen before the request, so the list reflects
        // the new status immediately. The callbacks only settle or undo it.
        setTaskStatusSaving(position, status);
        // now make the call to the web service
        GeneratedToDoWebServiceAPI.getApi().putTaskInstances(_patientContext, taskInstanceSaveInfoList)
                .setCompleteListener(new OnWebServiceCompleteListener<PutTaskInstancesServiceResponse>() {
                    @Override
                    public void onWebServiceComplete(PutTaskInstancesServiceResponse response) {
                        Fragment hostFragmentObj = null;
                        if (_fragment.getParentFragment() != null &&
                                _fragment.getParentFragment().getFragmentManager() != null) {
                            hostFragmentObj = _fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment");
                        }

                        if (hostFragmentObj != null && hostFragmentObj instanceof ToDoHostFragment) {
                            ToDoHostFragment todoHostFragmentObj = (ToDoHostFragment)hostFragmentObj;
                            ToDoUtil.invalidateAlertsForPatient(todoHostFragmentObj.getContext());
                        }

                        // Saving flags are cleared for all instances first. Then any instance the
                        // server reports as not saved takes back the status from the response
                        // record.
                        for (TaskInstance task : taskItem.getTaskInstances()) {
                            task.setStatusIsSaving(false);
                        }

                        // Restore the status reported by the server for instances that failed to save
                        for (TaskInstanceSaveInfo responseInstanceSaveInfo : response.getTaskInstanceSaveInfoList()) {
                            if (responseInstanceSaveInfo.isSuccess()) {
                                continue;
                            }
                            for (TaskInstance task : taskItem.getTaskInstances()) {
                                // An instance is restored only when both its task ID and its task
                                // instant equal those of the response record.
                                if (task.getTaskInfo().getTaskId().equals(responseInstanceSaveInfo.getTaskID()) && task.getTaskInstant().equals(responseInstanceSaveInfo.getTaskInstant())) {
                                    task.setTaskStatusEnum(Task.TaskStatus.fromLongValue(responseInstanceSaveInfo.getStatus()));
                                }
                            }
                        }

                        // The position is used only as a presence test. When the group is still
                        // listed, the refresh is a full notifyDataSetChanged rather than a change
                        // at that index.
                        int newPosition = _data.getPositionOfListItem(_showFinishedTasks,
                                _showOnlyOverdueTasks,
                                _showFutureTasks,
                                _showHeaderInfo,
                                _showThumbUp,
                                taskItem);
                        // Only refresh if the item is still in the list.
                        if (newPosition != -1) {
                            notifyDataSetChanged();
                        }

                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        // Because the whole request failed, every instance is restored from the
                        // snapshot, not only some. The model is recomputed through
                        // onDataSetChanged before the full refresh.
                        for (int i=0; i<taskItem.getTaskInstances().size(); i++) {
                            TaskInstance taskInstance = taskItem.getTaskInstances().get(i);
                            taskInstance.setStatusIsSaving(false);
                            taskInstance.setTaskStatusEnum(oldStatuses[i]);
                        }
                        _data.onDataSetChanged();
                        notifyDataSetChanged();
                        if (showErrorMessage) {
                            Toast.makeText(_fragment.getContext(),
                                    R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).run();
    }

    /**
     * Single-task version of the save. It keeps the old status in a final local for rollback,
     * applies the new status locally, records the host fragment, and then calls putTaskStatus with
     * the status's long value cast to int.
     */
    private void updateStatusForTaskInstance(final int position, final TaskInstance task, final Task.TaskStatus status, final boolean showErrorMessage) {

        if (_patientContext == null || _patientContext.getPatient() == null) {
            return; // nothing to do
        }

        final Task.TaskStatus oldStatus = task.getTaskStatusEnum();
        // first call the listener to notify of change
        setTaskStatusSaving(position, status);
        // The host fragment is captured before the request and held weakly, so a slow response
        // does not keep it alive. If the parent or its fragment manager is missing, the previous
        // reference is left in place.
        if (_fragment.getParentFragment() != null && _fragment.getParentFragment().getFragmentManager() != null) {
            hostFragment = new WeakReference<>(_fragment.getParentFragment().getFragmentManager().findFragmentByTag("ToDo.tasks.ToDoHostFragment"));
        }

        // now make the call to the web service
        GeneratedToDoWebServiceAPI.getApi().putTaskStatus(_patientContext, task.getTaskInfo().getTaskId(), task.getTaskInstant(), (int)status.getLongValue(), 0)
                .setCompleteListener(new OnWebServiceCompleteListener<PutTaskStatusServiceResponse>() {
                    @Override
                    public void onWebServiceComplete(PutTaskStatusServiceResponse response) {

                        // A response that reports failure is handled the same way as a transport
                        // error: the old status is restored.
                        if (!response.isSuccess()) {
                            updateStatusForTaskInstanceFail(task, oldStatus, showErrorMessage);
                        }
                        else {

                            if (hostFragment!=null && hostFragment.get()!=null) {
                                Fragment hostFragmentObj = hostFragment.get();
                                if (hostFragmentObj!=null && hostFragmentObj instanceof ToDoHostFragment) {
                                    ToDoUtil.invalidateAlertsForPatient(hostFragmentObj.getContext());
                                }
                            }

                            // On success only the saving flag is cleared. The new status was
                            // already written to the model by setTaskStatusSaving before the
                            // request.
                            task.setStatusIsSaving(false);
                            int newPosition = _data.getPositionOfListItem(_showFinishedTasks,
                                    _showOnlyOverdueTasks,
                                    _showFutureTasks,
                                    _showHeaderInfo,
                                    _showThumbUp,
                                    task);

                            // Only refresh if the item is still in the list.
                            if (newPosition != -1) {
                                notifyDataSetChanged();
                            }
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        updateStatusForTaskInstanceFail(task, oldStatus, showErrorMessage);
                    }
                }).run();
    }

    /**
     * Shared rollback for both single-task failure paths. It clears the saving flag, restores the
     * old status, offers the item back to the model, recomputes, refreshes the whole list, shows a
     * toast if asked, and tells the change listener so host summaries match the restored state.
     */
    private void updateStatusForTaskInstanceFail(TaskInstance task, Task.TaskStatus oldStatus, boolean showErrorMessage) {

        task.setStatusIsSaving(false);
        task.setTaskStatusEnum(oldStatus);
        // The item is handed back to the model before onDataSetChanged, so the recompute and the
        // following full refresh use the restored status.
        _data.tryUpdateListItem(task);
        _data.onDataSetChanged();
        notifyDataSetChanged();
        if (showErrorMessage) {
            Toast.makeText(_fragment.getContext(), R.string.wp_todo_service_puttask_failed, Toast.LENGTH_SHORT).show();
        }
        if (_listener != null) {
            _listener.onToDoDataChanged();
        }
    }

    /**
     * Sets the task item status to the given status and performs the adapter notify calls with the correct indices.
     * Manages the demotion/promotion of the task items and expanding the Completed Today card.
     *
     * @param position The current position of the item in the view.
     * @param status   The status that the task item should be set to.
     */
    private void setTaskStatusSaving(int position, Task.TaskStatus status) {

        // Get the previous index of the Completed Today card.
        int oldIndexOfCompletedToday = _data.getPositionOfListItem(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                new ToDoDayCompletedDataItem());

        // Get the task item itself from the position.
        final ITaskItem taskItem = _data.getListItemAtPosition(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                position);
        // The item's day group and that group's header index are captured before the status
        // change. updateStatusForTask may empty the group and drop its header, after which the old
        // header index could no longer be looked up.
        Date groupDateForItem = _data.getGroupDateForItem(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                taskItem);
        int oldIndexOfItemHeader = _data.getGroupHeaderPosition(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                groupDateForItem);

        // Update the status and check whether the item moved.
        boolean itemDemoted = _data.updateStatusForTask(taskItem, _showFinishedTasks, status);

        // Stays -1, meaning no header cell to remove, unless the header lookup now fails. If the
        // header was already absent beforehand, the old index is also -1, so nothing is removed.
        int removedHeaderIndex = -1;
        // If the group header no longer exists, keep track of its old index so it can be removed.
        if (_data.getGroupHeaderPosition(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                groupDateForItem) == -1) {
            removedHeaderIndex = oldIndexOfItemHeader;
        }

        // Get the new index of the Completed Today card.
        int newIndexOfCompletedToday = _data.getPositionOfListItem(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                new ToDoDayCompletedDataItem());

        // Call the listener
        if (_listener != null) {
            // The listener hears of the change before the adapter notify calls are sent.
            _listener.onToDoDataChanged();
        }
        // Perform the appropriate adapter notify calls.
        notifyAdapterOfStatusChange(position, oldIndexOfCompletedToday, newIndexOfCompletedToday, itemDemoted, removedHeaderIndex);
    }

    /**
     * Performs the appropriate adapter notify calls to update the view based on a task status change.
     *
     * @param oldPosition              The position of the item before the status change.
     * @param oldIndexOfCompletedToday The old index of completed today card or -1 if it doesn't exist.
     * @param newIndexOfCompletedToday The new index of completed today card or -1 if it doesn't exist.
     * @param itemDemoted              True if the item moved location.
     * @param removedHeaderIndex       The index of a group header if its cell must be removed.
     */
    private void notifyAdapterOfStatusChange(int oldPosition, int oldIndexOfCompletedToday, int newIndexOfCompletedToday, boolean itemDemoted, int removedHeaderIndex) {
        // Expanded means the Completed Today card was absent (-1) and now exists, and collapsed
        // means the reverse. When both indices are -1 or both are set, the card's presence did not
        // change and neither flag is true.
        boolean completedTodayExpanded = oldIndexOfCompletedToday == -1 && newIndexOfCompletedToday != -1;
        boolean completedTodayCollapsed = oldIndexOfCompletedToday != -1 && newIndexOfCompletedToday == -1;

        // Remove the header if necessary, before the other notify calls.
        if (removedHeaderIndex != -1) {
            notifyItemRemoved(removedHeaderIndex);
        }

        if (itemDemoted) {
            // The item leaves its row and the card appears above it, so the count is unchanged.
            if (completedTodayExpanded) {
                // Remove the item and insert the card.
                notifyItemRemoved(oldPosition);
                // Example: an item at 2 is demoted while the card appears at 7. This sends a
                // removal at 2 and then an insertion at 7.
                notifyItemInserted(newIndexOfCompletedToday);
            }
            else if (completedTodayCollapsed) {
                // Remove both the item and the card.
                notifyItemRemoved(oldIndexOfCompletedToday);
                notifyItemRemoved(oldPosition);
            }
            else {
                // Remove the item
                notifyItemRemoved(oldPosition);
            }
        }
        else {
            if (completedTodayExpanded) {
                // Insert the new card and update the item below it.
                notifyItemInserted(newIndexOfCompletedToday);
                // This expects the card to land above the item, pushing it from oldPosition to
                // oldPosition + 1. For example, an item at 4 is refreshed at 5.
                notifyItemChanged(oldPosition + 1);
            }
            else if (completedTodayCollapsed) {
                // Remove the card and update the item above it.
                notifyItemRemoved(oldIndexOfCompletedToday);
                // The mirror case: removing the card above the item pulls it up one row, so an
                // item at 4 is refreshed at 3.
                notifyItemChanged(oldPosition - 1);
            }
            else {
                // Update the item.
                notifyItemChanged(oldPosition);
            }
        }
    }

    /**
     * Refresh the ToDoDayCompletedDataItem if it exists. Will not perform any removal or insertion operations.
     */
    public void refreshToDoDayCompletedDataItem() {
        int position = _data.getPositionOfListItem(_showFinishedTasks,
                _showOnlyOverdueTasks,
                _showFutureTasks,
                _showHeaderInfo,
                _showThumbUp,
                new ToDoDayCompletedDataItem());
        if (position != -1) {
            notifyItemChanged(position);
        }
        _data.onDataSetChanged();
    }

    /**
     *  Check if the firework animation for the completed today card should be shown
     */
    public boolean shouldShowFirework() {

        // Without data, the firework never shows.
        if (_data == null) {
            return false;
        }

        return _data.shouldShowFirework();
    }

    @Override
    public int getItemCount() {

        // The row count depends on the five flags. Each flag setter below therefore recomputes the
        // model and calls notifyDataSetChanged, keeping the count and the displayed rows in step.
        return _data == null ? 0 : _data.getListItemCount(_showFinishedTasks, _showOnlyOverdueTasks, _showFutureTasks, _showHeaderInfo, _showThumbUp);
    }

    public Object getItemAtPosition(int position) {
        // Returns null when there is no data or the model is empty. The click handlers and
        // markAllMedsAsComplete check for null and then do nothing.
        if (this._data == null || this._data.isEmpty()) {
            return null;
        }
        return this._data.getListItemAtPosition(_showFinishedTasks, _showOnlyOverdueTasks, _showFutureTasks, _showHeaderInfo, _showThumbUp, position);
    }

    /**
     * onDataSetChanged runs on the model before notifyDataSetChanged, so rows are recomputed under
     * the new flag before the list rebinds.
     */
    public void setShowFinishedTasks(boolean showFinishedTasks) {

        _showFinishedTasks = showFinishedTasks;
        if (_data != null) {
            _data.onDataSetChanged();
        }
        notifyDataSetChanged();

    }

    /**
     * Switches to the full list: future, overdue, finished and header rows are turned on and the
     * thumb-up is turned off. The model is then recomputed and the whole list refreshed.
     */
    public void setShowAllTasks() {
        _showFutureTasks = true;
        _showOnlyOverdueTasks = true;
        _showFinishedTasks = true;
        _showHeaderInfo = true;
        _showThumbUp = false;
        if (_data != null) {
            _data.onDataSetChanged();
        }
        notifyDataSetChanged();

    }

    public void setShowOverdueTasks(boolean showOverdueTasks) {

        // Only the overdue flag changes here; the other four flags keep their values.
        _showOnlyOverdueTasks = showOverdueTasks;
        if (_data !=null) {
            _data.onDataSetChanged();
        }
        notifyDataSetChanged();

    }

    public boolean isEmpty() {
        return _data == null || _data.isEmpty();
    }

    public int getActionableOverdueTaskCount() {
        // Counts for the host, each 0 when there is no data. The overdue count is the model's
        // actionable overdue count.
        return _data == null ? 0 : _data.getActionableOverdueTaskCount();
    }

    public int getActionableFutureTaskCount() {
        // Forwards to the model's getFutureTaskCount, and returns 0 when there is no data.
        return _data == null ? 0 : _data.getFutureTaskCount();
    }

    public float getTodayProgress() {
        // Returns 0 without data; otherwise the model's today progress is returned as is, on
        // whatever scale the model uses.
        return _data == null ? 0 : _data.getTodayTaskProgress();
    }
}
