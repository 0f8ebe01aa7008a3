/*
 * Callback that receives the header view of a clicked test result detail section.
 */
package epic.mychart.android.library.testresults.interfaces;

import android.view.View;

public interface ITestResultDetailSectionNavigation {
    void sectionClicked(View sectionHeader);
}
