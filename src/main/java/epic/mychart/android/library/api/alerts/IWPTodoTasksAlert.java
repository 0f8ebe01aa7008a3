package epic.mychart.android.library.api.alerts;

/**
 * An alert for when there are To Do tasks.
 */
public interface IWPTodoTasksAlert extends IWPAlert {
}
