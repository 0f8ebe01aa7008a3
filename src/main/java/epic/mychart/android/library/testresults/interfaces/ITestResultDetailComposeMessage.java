/*
 * One no-argument callback, composeMessage, that implementers handle to start composing a message.
 */
package epic.mychart.android.library.testresults.interfaces;

public interface ITestResultDetailComposeMessage {
    void composeMessage();
}
