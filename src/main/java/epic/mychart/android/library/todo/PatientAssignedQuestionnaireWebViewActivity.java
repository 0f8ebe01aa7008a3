/*
 * Loads an assigned questionnaire in a web view through a "custommode" login token, then marks the
 * matching to-do task complete when the page reports that it is finished. onIntentReceive checks
 * the intent extras, requests the token, and calls buildPage only once parseLoginTokenResponse
 * leaves a non-blank _baseUrl. checkTaskStatus reads the "qtnStatus" query parameter. "finished"
 * updates the task and closes the screen, while "cancelled" closes it without any update.
 */
package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A WebViewActivity to display assigned questionnaires that are a part of a user's task list in the ToDo feature.
 *
 */
public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity {
    private static final String TASKID_KEY = "taskID";
    private static final String TASKINSTANT_KEY = "taskInstant";
    private static final String SVYQTN_KEY = "svyQtn";
    /**
     * Sent as the education status value with every completion update from this screen.
     */
    private static final int EDUCATION_STATUS_DEFAULT = 0;
    private static final int TASK_STATUS_COMPLETE = 1;

    private String _taskID;
    private String _taskInstant;
    private String _svyQtn;

    /**
     * No argument is checked here; onIntentReceive rejects missing values after launch.
     */
    public static Intent makeIntent(Context context, String svyQtn, String taskID, String taskInstant) {
        Intent i = new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class);
        i.putExtra(SVYQTN_KEY, svyQtn);
        i.putExtra(TASKID_KEY, taskID);
        i.putExtra(TASKINSTANT_KEY, taskInstant);
        return i;
    }

    @Override
    protected void onIntentReceive() {
        _buttonCode = 2;
        _viewTitle = BaseFeatureType.QUESTIONNAIRES.getName(this);
        _loader = findViewById(R.id.Loading_Container);

        _svyQtn = _intent.getStringExtra(SVYQTN_KEY);
        _taskID = _intent.getStringExtra(TASKID_KEY);
        _taskInstant = _intent.getStringExtra(TASKINSTANT_KEY);

        // svyQtn fails if it is null or whitespace only, while the task id and instant fail only
        // if null or empty. On failure a toast is shown and the activity finishes at once,
        // returning before any token request.
        if (StringUtils.isNullOrWhiteSpace(_svyQtn) || StringUtil.isNullOrEmpty(_taskID) || StringUtil.isNullOrEmpty(_taskInstant)) {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Three fixed parameters plus svyQtn are sent with the "custommode" key to select the
        // questionnaire page.
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("mode", "questionnaire"));
        params.add(new Parameter("link", "1"));
        params.add(new Parameter("src", "list"));
        params.add(new Parameter(SVYQTN_KEY, _svyQtn));

        try {
            WebPageService.getLoginToken("custommode", params, true, new WebPageService.IOnGetLoginTokenListener() {
                @Override
                public void onGetLoginToken(String loginTokenResponse) {
                    // A blank _baseUrl after parsing means there is no page to load, so the
                    // activity finishes with a server error instead.
                    parseLoginTokenResponse(loginTokenResponse);
                    if (StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                        finishOnServerError();
                    }
                    else {
                        buildPage();
                    }
                }

                @Override
                public void onNotGetLoginToken(CallInformation callInformation) {
                    handleFailedTask(callInformation, true);
                }
            });
        } catch (IOException e) {
            // A synchronous IOException is wrapped in a CallInformation so it reaches the same
            // handleFailedTask path as an asynchronous failure.
            CallInformation callInfo = new CallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, true);
        }
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    /**
     * Only the token callback calls this, and it simply builds the web view.
     */
    protected void buildPage() {
        buildWebView();
    }

    /**
     * Check the task's status from the provided parameters of the url.
     * @param url the url whose "qtnStatus" query parameter is checked.
     */
    @Override
    protected void checkTaskStatus(String url) {
        // If we have already launched a new activity upon close, this url might be cached on the WebView.
        if (_shouldFinish) {
            return;
        }

        // Values are matched exactly; any other value, or no "qtnStatus" parameter, leaves the
        // activity open.
        Uri uri = Uri.parse(url);
        String resultParam = uri.getQueryParameter("qtnStatus");
        if (resultParam != null) {
            if (resultParam.equals("finished")) {
                setTaskDone(true);
                updateStatusForTaskInstance();
            }
            else if (resultParam.equals("cancelled")) {
                // A cancelled questionnaire closes the web view and finishes without marking the
                // task done or sending a status.
                closeWebView();
                finish();
            }
        }
    }

    /**
     * Mark the current questionnaire task as complete once the User has finished it.
     */
    private void updateStatusForTaskInstance() {
        IToDoComponentAPI todoAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (todoAPI != null) {
            todoAPI.updateTaskStatus(ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient()),
                    this, _taskID, _taskInstant, TASK_STATUS_COMPLETE, EDUCATION_STATUS_DEFAULT);
        }
        closeWebView();
        finish();
    }

}
