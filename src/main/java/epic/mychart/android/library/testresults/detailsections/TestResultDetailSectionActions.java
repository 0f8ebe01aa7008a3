package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailComposeMessage;
import epic.mychart.android.library.testresults.views.TestResultDetailItemAction;

import java.lang.ref.WeakReference;

/**
 * A Section that models the information in the Actions section of the Test Result Detail screen<br/>
 * The "Message the doctor about these results" button.
 */
public class TestResultDetailSectionActions extends TestResultDetailSection<TestResultDetail> {
    /**
     * Held weakly; null when the section is built without a compose delegate.
     */
    private WeakReference<ITestResultDetailComposeMessage> _composeMessageDelegate;

    public TestResultDetailSectionActions(TestResultDetail populationObject, ITestResultDetailComposeMessage composeMessageDelegate) {
        // No navigation delegate is passed, so this section has no header navigation.
        super(populationObject);

        if (composeMessageDelegate != null) {
            _composeMessageDelegate = new WeakReference<>(composeMessageDelegate);
        }
    }

    @Override
    public String getTitle(Context context) {
        // Never shown, because needsSectionHeader() returns false.
        return null;
    }

    @Override
    protected View createContentView(Context context) {
        final TestResultDetailItemAction action = new TestResultDetailItemAction(context);
        action.populate(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a compose delegate, a tap does nothing.
                if (_composeMessageDelegate != null) {
                    ITestResultDetailComposeMessage delegate = _composeMessageDelegate.get();
                    if (delegate != null) {
                        delegate.composeMessage();
                    }
                }
            }
        });
        return action;
    }

    /**
     * Shown only if messaging is on, the result is not from an external organization (a null
     * organization counts as not external), and the recipient list is non-null and non-empty.
     */
    @Override
    public boolean shouldDisplaySection() {
        //If messaging is turned off, then there's no reason to add this section.
        if (!ComposeActivity.isMessagingOn()) {
            return false;
        }

        //If this is being viewed from the context of an external org, then don't add this section.
        if (_populationObject.getOrganization() != null && _populationObject.getOrganization().isExternal()) {
            return false;
        }

        //If there are no recipients, don't add this section;
        return _populationObject.getRecipients() != null &&
                _populationObject.getRecipients().containsListObjects();
    }

    @Override
    public boolean needsSectionHeader() {
        return false;
    }
}
