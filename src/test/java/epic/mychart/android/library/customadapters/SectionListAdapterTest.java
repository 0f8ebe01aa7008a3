/*
 * Builds a section adapter with one section whose failed-organizations list holds one entry, and
 * checks that its header shows the warning icon. It then updates that section with an empty list
 * and checks that the icon is gone. Position 0 is that section's header row, and each getView call
 * passes null, so a fresh view is built from the adapter's current state.
 */
package epic.mychart.android.library.customadapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/** The warning a section header shows for the organizations whose rows could not be had. */
@RunWith(RobolectricTestRunner.class)
public class SectionListAdapterTest
{
    @Test
    public void aSectionRefreshedWithoutFailuresDropsItsWarning()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SectionListAdapter adapter = new SectionListAdapter(activity, false);
        adapter.addList("Past", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"Visit"}),
                Collections.singletonList(new OrganizationInfo(true)));
        FrameLayout parent = new FrameLayout(activity);
        assertEquals(View.VISIBLE, adapter.getView(0, null, parent).findViewById(R.id.wp_section_header_icon).getVisibility());

        // Sections are found by their title, so the same "Past" text that addList used must be
        // given here.
        adapter.updateSectionHeaderIcon("Past", Collections.<OrganizationInfo>emptyList());
        assertEquals(View.GONE, adapter.getView(0, null, parent).findViewById(R.id.wp_section_header_icon).getVisibility());
    }
}
