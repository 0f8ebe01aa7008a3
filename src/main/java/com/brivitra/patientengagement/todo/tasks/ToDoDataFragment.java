package com.brivitra.patientengagement.todo.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.component.GeneratedToDoWebServiceAPI;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskInstanceLogInfo;
import com.brivitra.patientengagement.todo.models.ToDoChange;
import com.brivitra.patientengagement.todo.models.ToDoShared;
import com.brivitra.patientengagement.todo.models.ToDoTasks;
import com.brivitra.patientengagement.todo.models.service.GetToDoChangesServiceResponse;
import com.brivitra.patientengagement.todo.models.service.GetToDoServiceResponse;
import com.brivitra.patientengagement.todo.models.service.LogTaskInstancesServiceResponse;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment to manage ToDo data. This will allow the data to survive through orientation changes.
 *
 */
public class ToDoDataFragment extends Fragment {
    public static final String TAG = "ToDo.tasks." + ToDoDataFragment.class.getSimpleName();

    private IToDoDataRetrievalCallback _callback;
    private AsyncTask<GetToDoServiceResponse, Void, ToDoTasks> _todoResponseParseTask;

    private boolean _showFinishedOption;
    private boolean _isNotifOn;
    private boolean _isShowingOptions;
    private ToDoTasks _toDoTasksData = null;

    private IToDoChangesDataRetrievalCallback _toDoChangesCallback;
    private GetToDoChangesServiceResponse _toDoChangesList;
    /**
     * Kept for the life of the retained fragment and used by logTaskInstancesViewed to avoid
     * logging the same instance twice.
     */
    private HashSet<TaskInstance> _viewedTaskInstances = new HashSet<>();

    private static final int NUM_OF_CHANGES = 5; // parameter for todo changes count
    private static final int MONTHS_OF_CHANGES = 6; // parameter for todo changes timeframe

    /**
     * Receivers match on this exact action string, so the sender must broadcast the same value.
     */
    public static final String RECEIVED_COMPANION_NOTIFICATION = "CustomFcmListenerService.RECEIVED_COMPANION_NOTIFICATION";

    private BroadcastReceiver _companionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshToDoData();
            refreshToDoChangeData();
        }
    };


    /**
     * Life cycle, Get to do data from api upon creation
     * @param savedInstanceState the instance state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means onCreate runs once, not on every rotation, so the downloads
        // below start only when the fragment is first created and the cached results survive
        // configuration changes.
        setRetainInstance(true);
        getDataFromServer();
        if(shouldLoadToDoChanges()){
            getTodoChangesFromServer();
        }
        // Registered in onCreate and unregistered in onDestroy, so one registration lasts the
        // fragment's whole life. Any such broadcast reloads both lists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(_companionBroadcastReceiver, new IntentFilter(RECEIVED_COMPANION_NOTIFICATION));

    }

    /**
     * Sets the IToDoDataRetrievalCallback to the Fragment that implements it.  This should be called when the activity
     * is attached so we don't get a listener to an Activity that no longer exists.
     *
     * If the callback interface is not a direct parent of the Fragment, this will throw and IllegalArgumentException.
     * In order for the Data Fragment to have a retained instance that propagates setRetainInstance(true), we must use
     * a refereance to the parent but we still require a callback to be set to start loading the data.
     *
     * @param context The context of the Activity/Application
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callbacks come from the parent fragment, not the context, so they refer to whichever
        // parent currently hosts this retained fragment.
        Fragment caller = getParentFragment();
        if (caller instanceof IToDoDataRetrievalCallback) {
            _callback = (IToDoDataRetrievalCallback) caller;
        } else {
            throw new IllegalArgumentException(caller.toString() +
                    " must implement " + IToDoDataRetrievalCallback.class.getName());
        }

        // The parent must implement both interfaces, or attaching throws.
        if (caller instanceof IToDoChangesDataRetrievalCallback) {
            _toDoChangesCallback = (IToDoChangesDataRetrievalCallback) caller;
        } else {
            throw new IllegalArgumentException(caller.toString() +
                    " must implement " + IToDoChangesDataRetrievalCallback.class.getName());
        }
    }

    /**
     * Gets the data from server.  Sets listeners for callback on complete/error, and fetches
     * the data using GeneratedWebserviceAPI.
     */
    private void getDataFromServer() {
        // Without a patient, no request is made and no callback fires.
        if(getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // Only event types the user has security for are requested, each sent as the decimal
        // string of its integer value. If none are allowed, the request still runs with an empty
        // list.
        List<String> enabledToDoEventTypes = new ArrayList<>();

        if(ToDoUtil.hasSecurityToViewAppointment(getPatientContext())) {
            enabledToDoEventTypes.add(Integer.toString(ToDoShared.ToDoEventType.APPOINTMENT.getIntegerValue()));
        }
        if(ToDoUtil.hasSecurityToViewHealthReminder(getPatientContext())) {
            enabledToDoEventTypes.add(Integer.toString(ToDoShared.ToDoEventType.HEALTHADVISORY.getIntegerValue()));
        }
        if(ToDoUtil.hasSecurityForUpcomingOrders(getPatientContext())) {
            enabledToDoEventTypes.add(Integer.toString(ToDoShared.ToDoEventType.UPCOMINGORDERS.getIntegerValue()));
        }
        if(ToDoUtil.hasSecurityToViewTasks(getPatientContext())) {
            enabledToDoEventTypes.add(Integer.toString(ToDoShared.ToDoEventType.TASKS.getIntegerValue()));
        }
        GeneratedToDoWebServiceAPI.getApi()
                .getToDos(this.getPatientContext(), enabledToDoEventTypes)
                .setCompleteListener(new OnWebServiceCompleteListener<GetToDoServiceResponse>() {
                    @Override
                    public void onWebServiceComplete(GetToDoServiceResponse response) {
                        asyncParseToDoData(response);
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        // The host activity gets the first chance to handle the failure. The
                        // generic alert shows only if it declines or the context is not a host.
                        // onFailed is reported either way.
                        if (getContext() instanceof IComponentHost) {
                            IComponentHost hostingActivity = (IComponentHost) getContext();
                            if (!hostingActivity.handleWebServiceTaskFailed(e)) {
                                ToDoUtil.showGenericErrorAlert(getActivity());
                            }
                        } else {
                            ToDoUtil.showGenericErrorAlert(getActivity());
                        }

                        // _callback is null between onDetach and the next onAttach, so a failure
                        // in that window is not reported.
                        if (_callback != null) {
                            _callback.onFailed();
                        }
                    }
                }).run();
    }

    private void getTodoChangesFromServer(){
        if(getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        GeneratedToDoWebServiceAPI.getApi()
            .getToDoChanges(this.getPatientContext(), NUM_OF_CHANGES, MONTHS_OF_CHANGES)
            .setCompleteListener(new OnWebServiceCompleteListener<GetToDoChangesServiceResponse>() {
                @Override
                public void onWebServiceComplete(GetToDoChangesServiceResponse response) {
                    // update the actions on each change
                    for(ToDoChange change : response.getChanges()) {
                        change.updateChangeActions();
                    }
                    _toDoChangesList = response;
                    if(_toDoChangesCallback != null) {
                        _toDoChangesCallback.onToDoChangesLoaded(response);
                    }
                }
            })
            .setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    // A failed load caches an empty response rather than null, so getTodoChanges
                    // returns null only while nothing has loaded yet or a refresh is in flight.
                    _toDoChangesList = new GetToDoChangesServiceResponse();
                    if(_toDoChangesCallback != null) {
                        _toDoChangesCallback.onToDoChangesFailed(e);
                    }
                }
            })
            .run();
    }

    /**
     * On fragment destroy, make sure to destroy the parse task as well
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_todoResponseParseTask != null) {
            // A task cancelled before it finishes does not run onPostExecute, so neither listener
            // method fires for it.
            _todoResponseParseTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_companionBroadcastReceiver);
    }

    /**
     * Returns whether or not there is a pending request
     * @return true if there is a pending request, else false
     */
    public boolean hasPendingRequest() {
        // Only the parse step is tracked. A web request still in flight does not count as pending.
        if(_todoResponseParseTask == null) {
            return false;
        }

        return _todoResponseParseTask != null && _todoResponseParseTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public void refreshToDoData() {
        // Clearing first makes getLoadedData return null until the new parse finishes. Cancelling
        // the old parse stops a stale result from arriving after this refresh and overwriting it.
        _toDoTasksData = null;
        if(_todoResponseParseTask != null) {
            _todoResponseParseTask.cancel(true);
        }

        getDataFromServer();
    }

    public void refreshToDoChangeData() {
        // Null marks the changes as not yet loaded until the new response or error arrives.
        _toDoChangesList = null;
        if(shouldLoadToDoChanges()){
            getTodoChangesFromServer();
        }
    }

    /**
     * Creates a new instance of ToDoParseTask and executes the parse on a different thread.  If data exists
     * when the parse finishes, it will notify the callback.
     *
     * @param response The GetToDoServiceResponse that we need to parse
     */
    private void asyncParseToDoData(GetToDoServiceResponse response) {
        // Without a patient context, the response is dropped and no callback fires.
        if(getPatientContext() == null) {
            return;
        }

        // Instantiate the parse task and run it
        _todoResponseParseTask = new ToDoParseTask(getPatientContext(), new ToDoParseTask.IToDoParseTaskListener() {
            @Override
            public void onFail() {
                if(_callback != null) {
                    _callback.onFailed();
                }
            }

            @Override
            public void onSuccess(ToDoTasks data) {
                onToDoListParseComplete(data);
            }
        });
        // Read before the parse starts, so getIsNotifOn reflects this response even if the parse
        // later fails.
        _isNotifOn = response.getIsNotifOn();
        // Runs on the thread-pool executor, so the parse is not queued behind other AsyncTasks on
        // the default serial executor.
        _todoResponseParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
    }

    /**
     * Called when the parse of the ToDo data is complete.
     * Notifies listener if the data is set.
     *
     * @param data The data parsed and organized in a list of ToDo Details to show in the RecyclerView
     */
    private void onToDoListParseComplete(ToDoTasks data){
        // A null result is ignored here; onPostExecute already routes null to onFail.
        if(data != null) {
            _toDoTasksData = data;

            if(_callback != null) {
                _callback.onComplete(_toDoTasksData);
            }
        }
    }

    /**
     * Sets whether we are showing the options in the HeaderViewHolder.  This allows us to persist
     * rotation changes.
     *
     * @param isShowing true if the options are showing, else false
     */
    public void setIsShowingOptions(boolean isShowing) {
        _isShowingOptions = isShowing;
    }

    /**
     * Returns whether we are showing overflow options in the HeaderViewHolder
     * @return true if the options flag is showing, else false
     */
    public boolean getIsShowingOptions() { return this._isShowingOptions; }

    /**
     * Returns whether we should show the option to include finished tasks in the list
     */
    public boolean getShowFinishedOption() { return this._showFinishedOption; }

    /**
     * Sets whether we should show the option to include finished tasks or not
     * @param isShown true if the item should be shown, else false
     */
    public void setShowFinishedOption(boolean isShown) {
        _showFinishedOption = isShown;
    }

    /**
     * Returns whether or not notifications are on or off
     * @return true if notifications are on, else false
     */
    public boolean getIsNotifOn() {
        return _isNotifOn;
    }

    /**
     * Returns the data once the data has been loaded
     * @return the data once the data has been loaded, else null if data has not been loaded yet
     */
    public ToDoTasks getLoadedData() {
        return this._toDoTasksData;
    }

    /**
     * Life Cycle method - onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        _callback = null;
        _toDoChangesCallback = null;
    }

    /**
     * Get the Changes in the ToDo List
     * @return GetToDoChangesServiceResponse
     */
    public GetToDoChangesServiceResponse getTodoChanges(){
        return this._toDoChangesList;
    }

    /**
     * Creates a new instance of the ToDoDataFragment for the given PatientContext.
     *
     * Adding the ToDoDataFragment to the FragmentManager will trigger it to download the data from the server.
     *
     * @param patientContext The PatientContext with which the new Fragment is to be associated.
     * @return The ToDoDataFragment instance.
     */
    public static ToDoDataFragment getInstance(PatientContext patientContext) {
        ToDoDataFragment toDoDataFragment = new ToDoDataFragment();
        Bundle args = new Bundle();
        // This key must match the one read in getPatientContext.
        args.putParcelable("ToDo_PatientContext", patientContext);
        toDoDataFragment.setArguments(args);
        return toDoDataFragment;
    }

    /**
     * Returns the PatientContext from the fragment arguments previously set by a call to {@link Fragment#setArguments(Bundle)}.
     *
     * @return The PatientContext given in the arguments, else null.
     */
    @Nullable
    protected PatientContext getPatientContext() {
        PatientContext args = null;
        // Returns null when no arguments were set or the key is absent.
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            args = getArguments().getParcelable("ToDo_PatientContext");
        }
        return args;
    }

    /**
     * set View flag on the ToDoChange
     * @param taskInstanceChangeDAT the DAT of the change to flag
     * @param taskInstanceChangeId the id of the change to flag
     */
    public void setViewFlagOnToDoChange(String taskInstanceChangeDAT, String taskInstanceChangeId){
        // Does nothing until changes have loaded or when either id is blank. Every change matching
        // both the DAT and the id is flagged, not only the first.
        if(_toDoChangesList != null && !StringUtils.isNullOrWhiteSpace(taskInstanceChangeDAT) && !StringUtils.isNullOrWhiteSpace(taskInstanceChangeId)){
            int changesCount = _toDoChangesList.getChanges().size();
            for(int i=0; i<changesCount; i++){
                if(_toDoChangesList.getChanges().get(i).getChangeDAT().equals(taskInstanceChangeDAT) && _toDoChangesList.getChanges().get(i).getChangeId().equals(taskInstanceChangeId)){
                    _toDoChangesList.getChanges().get(i).setViewedByUser(true);
                }
            }
        }
    }

    /**
     * send viewed task instances to the server
     * @param taskInstancesViewed the task instances the user has viewed
     */
    public void logTaskInstancesViewed(List<TaskInstance> taskInstancesViewed ){
        if(getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        List<TaskInstanceLogInfo> unviewedTaskInstances = new ArrayList<>();
        for(TaskInstance taskInstance : taskInstancesViewed) {
            // Deduplication relies on TaskInstance equality. Because the fragment is retained,
            // each instance is logged at most once across rotations. An instance is marked as seen
            // before the request runs, so if the request fails it is not sent again.
            if(!_viewedTaskInstances.contains(taskInstance)) {
                _viewedTaskInstances.add(taskInstance);
                unviewedTaskInstances.add(new TaskInstanceLogInfo(taskInstance, TaskInstanceLogInfo.Action.TASK_INSTANCE_VIEWED));
            }
        }
        // When everything was already logged, no request is made.
        if(unviewedTaskInstances.size() < 1) {
            return;
        }
        GeneratedToDoWebServiceAPI.getApi()
                .logTaskInstances(getPatientContext(), unviewedTaskInstances)
                .setCompleteListener(new OnWebServiceCompleteListener<LogTaskInstancesServiceResponse>() {
                    // Both the result and any error of the view log are ignored.
                    @Override
                    public void onWebServiceComplete(LogTaskInstancesServiceResponse response) {
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                    }
                }).run();
    }

    /**
     * Does the user have permission to see any task? Otherwise return false.
     * Is the change pop up hidden for an admitted patient? Then return false.
     * @return true if the ToDo changes should be loaded, else false
     */
    protected boolean shouldLoadToDoChanges(){
        // Changes load only with permission to view tasks and when the patient is not admitted
        // outside the ED.
        boolean isToDoChangeVisibleForUser = (getPatientContext()!=null && ToDoUtil.hasSecurityToViewTasks(getPatientContext()) && !hideToDoChangeForAdmittedPatient());
        return isToDoChangeVisibleForUser;
    }

    /**
     * Check if ToDo List change popUp should be hidden for admitted patients.
     * @return true if the patient is admitted and not in ED, else false
     */

    private boolean hideToDoChangeForAdmittedPatient() {
        if(getPatientContext() == null
                || getPatientContext().getPatient() == null
                || (getPatientContext().getPatient().isInED())
                || (!getPatientContext().getPatient().isAdmitted())) {
            return false;
        }
        // if the current patient is admitted, don't show to do change, return true.
        return(getPatientContext() != null
                && getPatientContext().getPatient() != null
                && getPatientContext().getPatient().isAdmitted()
        );
    }

    /**
     * Background Async Task that will sort through all the data returned by the GetToDoServiceResponse
     * and organize it into a List of ToDo Details.  This will allow better performance with the RecyclerView
     * because it is just iterating/creating items through a list and relying on the RecyclerView adapter to create them instead of
     * doing all the Null checks in on the main thread.
     */
    private static class ToDoParseTask extends AsyncTask<GetToDoServiceResponse, Void, ToDoTasks> {
        /**
         * Static, so the task holds no implicit reference to the fragment. Its only link back is
         * the listener.
         */
        public ToDoParseTask(PatientContext patientContext, IToDoParseTaskListener callback) {
            _patientContext = patientContext;
            _listener = callback;
        }

        private PatientContext _patientContext;
        private IToDoParseTaskListener _listener;

        @Override
        protected ToDoTasks doInBackground(GetToDoServiceResponse... getToDoServiceResponses) {
            ToDoTasks response = null;
            // Only the first response passed to execute is parsed.
            GetToDoServiceResponse parsedResponse = getToDoServiceResponses[0];
            response = new ToDoTasks();
            response.updateWithData(_patientContext, parsedResponse.getAppointments(), parsedResponse.getHealthAdvisories(),
                    parsedResponse.getUpcomingOrders(), parsedResponse.getTasks(), null, null);
            // Link rows dated now are added only when there is at least one task and some overdue
            // (or future) tasks to link to.
            if (response.getOverdueTaskCount() > 0 &&  response.hasToDoTask() ){
                   response.addListItem(new Date(), new ToDoTasks.ToDoLinkItem(ToDoCellLinkItem.LinkType.TODAY_TO_OVERDUE));
            }
            if(response.getFutureTaskCount() > 0 && response.hasToDoTask()){
                response.addListItem(new Date(), new ToDoTasks.ToDoLinkItem(ToDoCellLinkItem.LinkType.TODAY_TO_FUTURE));
            }
            return response;
        }

        @Override
        protected void onPostExecute(ToDoTasks toDoTasks) {
            if(toDoTasks == null) {
                _listener.onFail();
            } else {
                _listener.onSuccess(toDoTasks);
            }
        }

        
        interface IToDoParseTaskListener {
            void onSuccess(ToDoTasks data);
            void onFail();
        }
    }

    interface IToDoDataRetrievalCallback {
        void onComplete(ToDoTasks data);
        void onFailed();
    }

    public interface IToDoChangesDataRetrievalCallback {
        void onToDoChangesLoaded(GetToDoChangesServiceResponse response);
        void onToDoChangesFailed(WebServiceFailedException e);
    }
}
