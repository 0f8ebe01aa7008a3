/*
 * Builds the components section for a list of scalar test components. createContentView sorts each
 * component through canGraphComponent into a graphable or a plain group, keeping input order
 * within each group. It then adds every graph row before any plain row to a vertical layout with
 * dividers, wrapped in a square-cornered CardView. canGraphComponent accepts a component only when
 * its value fits a graph spanning at most four times its reference range, and shouldDisplaySection
 * only requires a non-empty list.
 */
package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.TestComponent;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailItemGraphableComponent;
import epic.mychart.android.library.testresults.views.TestResultDetailItemPlainComponent;

import java.util.ArrayList;

/**
 * This class models the information that lives in the Components section for a scalar valued test component.<br/>
 */
public class TestResultDetailSectionDiscreteComponents extends TestResultDetailSection<ArrayList<TestComponent>> {

    public TestResultDetailSectionDiscreteComponents(ArrayList<TestComponent> components, ITestResultDetailSectionNavigation delegate) {
        super(components, delegate);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_componentstitle);
    }

    @Override
    protected View createContentView(Context context) {
        final ArrayList<TestComponent> graphableComponents = new ArrayList<>();
        final ArrayList<TestComponent> plainComponents = new ArrayList<>();

        // Splitting first means graphable rows always come first, whatever the input order: for
        // plain A followed by graphable B, B is shown above A.
        for (TestComponent component : _populationObject) {

            if (canGraphComponent(component)) //If we can graph, then we will
            {
                graphableComponents.add(component);
            } else //Otherwise, display it as a row
            {
                plainComponents.add(component);
            }
        }

        final LinearLayout componentLayout = getLinearLayoutWithDivider(context);

        // One params object is shared by every child, giving each full width and its own wrapped
        // height.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (TestComponent component : graphableComponents) {
            final TestResultDetailItemGraphableComponent graphableComponent = new TestResultDetailItemGraphableComponent(context);
            graphableComponent.populate(component);
            componentLayout.addView(graphableComponent, params);
        }
        for (TestComponent component : plainComponents) {
            final TestResultDetailItemPlainComponent plainComponent = new TestResultDetailItemPlainComponent(context);
            plainComponent.populate(component);
            componentLayout.addView(plainComponent, params);
        }

        final CardView cardView = new CardView(context);
        // A zero radius gives square corners; the same card setup is used by the HTML component
        // section.
        cardView.setRadius(0);
        cardView.setUseCompatPadding(true);
        cardView.setPreventCornerOverlap(true);
        cardView.addView(componentLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        return cardView;
    }

    @Override
    public boolean shouldDisplaySection() {
        // Only list size is checked; whether components can be graphed does not affect display.
        return _populationObject.size() > 0;
    }

    private boolean canGraphComponent(TestComponent component) {
        boolean shouldGraphComponent = false;

        // Any NaN among value, high and low, or a high not strictly above low (equal bounds
        // included), sends the component to a plain row.
        if (!Double.isNaN(component.getNumericValue())
                && !Double.isNaN(component.getNumericHigh())
                && !Double.isNaN(component.getNumericLow())
                && component.getNumericHigh() > component.getNumericLow()) {
            double diff = component.getNumericHigh() - component.getNumericLow();
            double rangeChange = diff * 0.25; //add 25% to range to show value outside regular range
            double neededRange;

            // Example with low 10 and high 20: diff is 10 and rangeChange 2.5; a value of 30 needs
            // 2.5 + 10 = 12.5, which is within the limit of 40, so it is graphed, while 60 needs
            // 42.5 and is not.
            if (component.getNumericValue() > component.getNumericHigh()) {
                neededRange = rangeChange + (component.getNumericValue() - component.getNumericHigh());
            } else if (!(component.getNumericValue() < component.getNumericLow())) {
                neededRange = rangeChange * 2.0;
            } else {
                // Below the range: with low 10, high 20 and value 0, neededRange is 2.5 + 10 =
                // 12.5.
                neededRange = rangeChange + (component.getNumericLow() - component.getNumericValue());
            }

            // With the 25% margin the limit works out to values at most 3.75 ranges beyond either
            // bound, 37.5 in the example.
            if (neededRange <= diff * 4.0) { //the graph can cover at most four times the regular range
                shouldGraphComponent = true;
            }
        }

        return shouldGraphComponent;
    }

    @Override
    public boolean needsSectionHeader() {
        return true;
    }
}
