package epic.mychart.android.library.customactivities;

/**
 * Implemented by screens that are shown once and then closed for good, so that the user cannot
 * come back to them with the back button.
 */
public interface IOneTimeAndDone {
    /**
     * Marks the screen as done; it finishes itself the next time it is paused.
     */
    void markAsDone();
}
