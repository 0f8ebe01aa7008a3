/*
 * Shows an education item in a web view and records the patient's response as a to-do task update.
 * onIntentReceive reads the intent extras and asks for a login token. On success,
 * parseLoginTokenResponse must leave a non-blank _baseUrl before buildWebView runs; otherwise the
 * activity finishes with a server error. checkTaskStatus reads the "result" query parameter and
 * either opens message composition, shows a contact dialog, or records understanding. Each of
 * these ends in updateStatusForTaskInstance, which finishes the activity. Page navigation and file
 * downloads are limited by comparing hosts against the base URL's host.
 */
package epic.mychart.android.library.todo;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.customobjects.CallInformation;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *	A WebViewActivity to display education tasks. If a user selects the option to ask questions,
 *	then they are taken to compose a message if medical advice is enabled, otherwise they are
 *	shown a dialog telling them to get in contact.
 */
public class EducationWebViewActivity extends JavaScriptWebViewActivity {
    private static final String IEDID_KEY = "iedID";
    private static final String EDUCATION_KEY = "patienteducation";
    private static final String TASKID_KEY = "taskID";
    private static final String TASKINSTANT_KEY = "taskInstant";
    private static final String TITLE_KEY = "title";
    /**
     * Education status values sent with the completed task: 2 for a "understand" result, 4 for a
     * "questions" result. TASK_STATUS_COMPLETE is the task status sent in both cases.
     */
    private static final int EDUCATION_STATUS_UNDERSTAND = 2;
    private static final int EDUCATION_STATUS_QUESTION = 4;
    private static final int TASK_STATUS_COMPLETE = 1;

    private String _iedID;
    private String _taskID;
    private String _taskInstant;
    private String _taskTitle;

    /**
     * Returns null when the context is missing or iedID is blank, so callers must check the result
     * before starting it. The task id, instant and title are stored unchecked here;
     * onIntentReceive rejects an empty task id or instant.
     */
    public static Intent makeIntent(Context context, String iedID, String taskID, String taskInstant, String taskTitle) {
        if (context == null || StringUtils.isNullOrWhiteSpace(iedID)) {
            return null;
        }

        Intent i = new Intent(context, EducationWebViewActivity.class);
        i.putExtra(IEDID_KEY, iedID);
        i.putExtra(TASKID_KEY, taskID);
        i.putExtra(TASKINSTANT_KEY, taskInstant);
        i.putExtra(TITLE_KEY, taskTitle);
        return i;
    }

    @Override
    protected void onIntentReceive() {
        _buttonCode = 1;
        _viewTitle = getResources().getString(R.string.wp_todo_education_title);
        _loader = findViewById(R.id.Loading_Container);

        _iedID = _intent.getStringExtra(IEDID_KEY);
        _taskID = _intent.getStringExtra(TASKID_KEY);
        _taskInstant = _intent.getStringExtra(TASKINSTANT_KEY);
        _taskTitle = _intent.getStringExtra(TITLE_KEY);

        // iedID fails if it is null or whitespace only, while the task id and instant fail only if
        // null or empty. Any failure finishes with a server error and sends no token request.
        if (StringUtils.isNullOrWhiteSpace(_iedID) || StringUtil.isNullOrEmpty(_taskID) || StringUtil.isNullOrEmpty(_taskInstant)) {
            finishOnServerError();
        } else {
            List<Parameter> params = new ArrayList<>();
            params.add( new Parameter(IEDID_KEY, _iedID) );

            try {
                // Only iedID is sent as a parameter. The listener is called later, so the web view
                // is built asynchronously rather than within onIntentReceive.
                WebPageService.getLoginToken(EDUCATION_KEY, params, true, new WebPageService.IOnGetLoginTokenListener() {
                    @Override
                    public void onGetLoginToken(String loginTokenContent) {
                        // A blank _baseUrl after parsing means there is no page to load, so the
                        // activity finishes instead of building the web view.
                        parseLoginTokenResponse(loginTokenContent);
                        if(!StringUtils.isNullOrWhiteSpace(_baseUrl)) {
                            buildWebView();
                        }
                        else {
                            finishOnServerError();
                        }
                    }

                    @Override
                    public void onNotGetLoginToken(CallInformation callInformation) {
                        handleFailedTask(callInformation, true);
                    }
                });
            } catch (IOException e) {
                // An IOException thrown while starting the request is wrapped in a CallInformation
                // so it goes through the same handleFailedTask path as an asynchronous failure.
                CallInformation callInfo = new CallInformation();
                callInfo.setException(e);
                handleFailedTask(callInfo, true);
            }
        }

        // Runs on every path, including the error branch above, so alerts for the current patient
        // are invalidated even when the page never loads.
        AlertsManager.getInstance().invalidateAlertsForPatient(this, Session.getCurrentPatient());
    }

    @Override
    protected void setupBasicLayout() {
        setTitle(_viewTitle);
    }

    @Override
    protected void checkTaskStatus(String url) {
        // If we have already launched a new activity upon close, this url might be cached on the WebView.
        if (_shouldFinish) {
            return;
        }

        // Values are matched exactly and case-sensitively; any other value, or no "result"
        // parameter at all, leaves the task untouched and the activity open.
        Uri uri = Uri.parse(url);
        String resultParam = uri.getQueryParameter("result");
        if (resultParam != null) {
            if (resultParam.equals("questions")) {
                // With MEDICALADVICE enabled, the compose screen is started before the task is
                // updated, because updateStatusForTaskInstance finishes this activity.
                if (Session.isFeatureEnabled("MEDICALADVICE")) {
                    Intent intent = ComposeActivity.makeIntent(this, _taskTitle, _taskTitle, EDUCATION_STATUS_QUESTION);
                    startActivity(intent);
                    setTaskDone(true);
                    updateStatusForTaskInstance(EDUCATION_STATUS_QUESTION);
                } else {
                    // Without medical advice, the status update runs from onDismiss, so the
                    // activity stays open while the dialog is shown. The OK handler does nothing
                    // itself.
                    DialogUtil.showOkDialog(this, R.string.wp_todo_education_question, R.string.wp_todo_education_question_contact, R.string.wp_generic_ok,
                            new DialogUtil.IOnOneButtonClickListener() {
                                @Override
                                public void onOkClick(DialogInterface dialog, int which) {}

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setTaskDone(true);
                                    updateStatusForTaskInstance(EDUCATION_STATUS_QUESTION);
                                }
                            });
                }
            } else if (resultParam.equals("understand")) {
                setTaskDone(true);
                updateStatusForTaskInstance(EDUCATION_STATUS_UNDERSTAND);
            }
        }
    }

    @Override
    protected boolean isValidPage(String url) {
        // A null URL or one without a host is rejected. The host is lowercased with Locale.US so
        // an uppercase host still matches lowercase entries. The base URL's host defers to the
        // superclass check, and any other host passes only if it is in _allowedHosts.
        if (url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        String host = uri.getHost();
        if (StringUtil.isNullOrEmpty(host)) {
            return false;
        }
        host = host.toLowerCase(Locale.US);

        if (host.equals(Uri.parse(_baseUrl).getHost())) {
            return super.isValidPage(url);
        }

        for (String allowedHost : _allowedHosts) {
            if (host.equals(allowedHost)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void tryGoBack() {
        // After stepping back in history, _jsWorking is reset to false. When there is no history
        // left, back is handled as a cancel through tryDoCancel.
        if (_webView.canGoBack()) {
            // Go back a page if possible.
            _webView.goBack();
            _jsWorking.set(false);
        } else {
            // The webview is back at the starting page.
            tryDoCancel();
        }
    }

    private void updateStatusForTaskInstance(int eduStatus) {
        IToDoComponentAPI todoAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (todoAPI != null) {
            todoAPI.updateTaskStatus(ContextProvider.get().getContext(Session.getServer(), Session.getUser(), Session.getCurrentPatient()),
                    this, _taskID, _taskInstant, TASK_STATUS_COMPLETE, eduStatus);
        }
        finish();
    }

    @Override
    protected void buildWebView() {
        // The superclass builds the web view first, so _webView exists before the download
        // listener is attached to it.
        super.buildWebView();

        _webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A prompt is shown only for URLs whose lowercased host equals the base URL's
                // host. Null URLs, URLs without a host and URLs on other hosts are ignored
                // silently.
                if (url == null) {
                    return;
                }

                final Uri uri = Uri.parse(url);
                if (uri == null) {
                    return;
                }

                String host = uri.getHost();
                if (StringUtil.isNullOrEmpty(host)) {
                    return;
                }
                host = host.toLowerCase(Locale.US);

                if (host.equals(Uri.parse(_baseUrl).getHost())) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(EducationWebViewActivity.this);
                    adb.setMessage(EducationWebViewActivity.this.getString(R.string.wp_todo_education_download_prompt));
                    adb.setPositiveButton(EducationWebViewActivity.this.getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The WebView's cookies for this URL and its user agent are copied
                            // onto the DownloadManager request so the download carries the same
                            // session as the page. The system notification stays visible after
                            // completion.
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                            request.addRequestHeader("User-Agent", userAgent);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDescription(getString(R.string.wp_todo_education_download_description, getString(R.string.app_name)));
                            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            downloadManager.enqueue(request);
                            Toast.makeText(EducationWebViewActivity.this, EducationWebViewActivity.this.getString(R.string.wp_todo_education_downloading), Toast.LENGTH_SHORT).show();
                        }
                    });
                    adb.setNegativeButton(EducationWebViewActivity.this.getString(R.string.wp_generic_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing "No" calls dismissDialog and enqueues nothing.
                            dismissDialog();
                        }
                    });
                    adb.show();
                }
            }
        });
    }
}
