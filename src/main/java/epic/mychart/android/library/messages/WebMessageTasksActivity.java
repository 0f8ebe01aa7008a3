package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for Message Tasks. This is a WebView that loads a JavaScript WebPage.
 */
public class WebMessageTasksActivity extends JavaScriptWebViewActivity {

    protected String _mode = null;

    /**
     * These are intent extra keys, which must match between makeMessageTasksIntent and
     * onIntentReceive.
     */
    private static final String MESSAGE_ID_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#messageidkey";
    private static final String TASK_ID_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#taskidkey";
    private static final String MODE_KEY = "epic.mychart.android.library.appointments.WebMessageTasksActivity#modekey";

    /**
     * These are the query parameter names sent with the login token request.
     */
    private static final String MESSAGE_ID = "mid";
    private static final String TASK_ID = "task";

    public static final String QUESTIONNAIRE_KEY = "Questionnaire";
    public static final String HISTORY_QUESTIONNAIRE_KEY = "HistoryQuestionnaire";
    public static final String TICKET_KEY = "Ticket";

    /**
     * Creates an intent for the Message Tasks Web View
     * @param context the context used in creating the intent.
     * @param taskMode the type of task that is being performed.
     * @param messageID the message id.
     * @param taskID the task id.
     * @return WebMessageTasksActivity intent.
     */
    public static Intent makeMessageTasksIntent(Context context, String taskMode, String messageID, String taskID) {
        // This returns null when there is no context, so callers must check the result before
        // starting it.
        if (context == null) {
            return null;
        }
        Intent messageTasksIntent = new Intent(context, WebMessageTasksActivity.class);
        messageTasksIntent.putExtra(MODE_KEY, taskMode);
        messageTasksIntent.putExtra(MESSAGE_ID_KEY, messageID);
        messageTasksIntent.putExtra(TASK_ID_KEY, taskID);
        return messageTasksIntent;
    }

    /**
     * Grab the root view, the message Loading value, and the task buttons
     */
    @Override
    protected void onIntentReceive() {
        // The mode decides the button code, the title, and whether reaching a page marks the task
        // done.
        _mode = _intent.getStringExtra(MODE_KEY);
        final String mid = _intent.getStringExtra(MESSAGE_ID_KEY);
        final String task = _intent.getStringExtra(TASK_ID_KEY);

        //Setup the button Flags
        _buttonCode = _mode == null ? 0 : this.getButtonCode(_mode);
        _viewTitle = _mode == null ? "" : this.getViewTitle(_mode);
        //Get the root
        _loader = this.findViewById(R.id.Loading_Container);

        if (StringUtils.isNullOrWhiteSpace(_mode)) {
            finishOnServerError();
        } else { //The mode is not null or empty
            try {
                List<Parameter> parameters = new ArrayList<>();
                // add message id
                if (!StringUtil.isNullOrEmpty(mid)) {
                    parameters.add(new Parameter(MESSAGE_ID, mid));
                }
                //Add Task
                if (!StringUtil.isNullOrEmpty(task)) {
                    parameters.add(new Parameter(TASK_ID, task));
                }
                WebPageService.getLoginToken(_mode, parameters, true, new WebPageService.IOnGetLoginTokenListener() {
                    @Override
                    public void onGetLoginToken(String responseJson) {
                        parseLoginTokenResponse(responseJson);
                        // A token response that yields no base URL is treated as a server error.
                        if (!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                            buildWebView();
                        } else {
                            finishOnServerError();
                        }
                    }

                    @Override
                    public void onNotGetLoginToken(CallInformation callInfo) {
                        handleFailedTask(callInfo, true);
                    }
                });
            } catch (IOException e) {
                // An IOException thrown while starting the request is reported the same way as an
                // asynchronous failure.
                CallInformation ci = new CallInformation();
                ci.setException(e);
                handleFailedTask(ci, true);
            }
        }
    }

    /**
     * Perform the necessary setup of the actionbar for this acitivty
     */
    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    /**
     * Get the button code for the specified task. This is used to control the state of the topbar button(s).
     */
    protected int getButtonCode(String task) {
        // Matching ignores case: "questionnaire" or "HistoryQuestionnaire" gives 2, "TICKET" gives
        // 1, and any other mode gives 0.
        int result = 0;
        if (task.equalsIgnoreCase(QUESTIONNAIRE_KEY) || task.equalsIgnoreCase(HISTORY_QUESTIONNAIRE_KEY)) {
            result = 2;
        } else if (task.equalsIgnoreCase(TICKET_KEY)) {
            result = 1;
        }
        return result;
    }

    /**
     * Gets the view title based on the type of task we are doing.
     * @param task the type of task we are doing.
     * @return the view title.
     */
    protected String getViewTitle(String task) {
        // Modes other than questionnaire and ticket get an empty title.
        String title = "";
        if (task.equalsIgnoreCase(QUESTIONNAIRE_KEY) || task.equalsIgnoreCase(HISTORY_QUESTIONNAIRE_KEY)) {
            title = BaseFeatureType.QUESTIONNAIRES.getName(this);
        } else if (task.equalsIgnoreCase(TICKET_KEY)) {
            title = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }

        return title;
    }

    /**
     * For questionnaire tasks, marks the task as done.
     */
    @Override
    protected void checkTaskStatus(String url) {
        Uri.parse(url);
        // Any page URL reported in a questionnaire mode marks the task done. Ticket mode never
        // marks it done here.
        if (_mode.equalsIgnoreCase(QUESTIONNAIRE_KEY) || _mode.equalsIgnoreCase(HISTORY_QUESTIONNAIRE_KEY)) {
            setTaskDone(true);
        }
    }
}
