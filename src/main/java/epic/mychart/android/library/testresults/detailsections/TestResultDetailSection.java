package epic.mychart.android.library.testresults.detailsections;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.interfaces.ITestResultDetailSectionNavigation;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

import java.lang.ref.WeakReference;

/**
 * A class that represents a section that will be displayed on the test result detail screen.
 * This type will house it's content view and it's header view (if any), and the section view will be cached so that we don't
 * have to create it multiple times.
 */
public abstract class TestResultDetailSection<T> {

    /**
     * Data this section renders; set only in the constructor and read directly by subclasses,
     * since it is package-visible.
     */
    T _populationObject;

    /**
     * Held weakly so the section does not keep the navigation delegate alive. Stays null when no
     * delegate is passed.
     */
    private WeakReference<ITestResultDetailSectionNavigation> _navigationDelegate;

    private TestResultDetailSectionHeader _sectionHeaderView;
    /**
     * Built once by createSectionView and reused. Null until then.
     */
    private View _sectionView;

    public TestResultDetailSection(T populationObject) {
        this(populationObject, null);
    }

    public TestResultDetailSection(T populationObject, ITestResultDetailSectionNavigation delegate) {
        _populationObject = populationObject;
        if (delegate != null) {
            _navigationDelegate = new WeakReference<>(delegate);
        }
    }

    /**
     * This is the final call the section makes in order to be ready for the Container to perform it's function with it.<br/>
     * Subclasses must override {@link #createContentView(Context)} in order to fill in their specific content view.
     *
     * @return The View that will be added and represent this section in the results window.
     */
    public View createSectionView(Context context) {
        // Later calls return the cached view and ignore the new context, so content and header are
        // built only once.
        if (_sectionView != null) {
            return _sectionView;
        }

        final View contentView = createContentView(context);

        // Without a header, the section view is the content view itself and _sectionHeaderView
        // stays null.
        if (!needsSectionHeader()) { //If we don't need a header, then we're totally done here
            _sectionView = contentView; //Just return the content view

            return _sectionView;
        }

        // The header's abnormal icon reflects shouldShowAbnormalIcon() at this moment. It is not
        // refreshed later because the view is cached.
        _sectionHeaderView = createSectionHeader(context);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The header goes in first so it sits above the content. It fills the width, and the
        // content gets the container's default layout params.
        container.addView(_sectionHeaderView, headerParams);
        container.addView(contentView);

        _sectionView = container;
        return _sectionView;
    }

    /**
     * Checks to see if there should be an abnormal indicator displayed for this section.
     *
     * @return Base implementation: false. If there are other scenarios that will allow this, override and provide them.
     */
    public boolean shouldShowAbnormalIcon() {
        return false;
    }

    /**
     * Use this method to determine if we should even compose this section or not. If the data that we need is not available or not valid, then there is no reason for use to consume precious time and resources.
     *
     * @return Whether or not we should even bother with this section.
     */
    public abstract boolean shouldDisplaySection();

    /**
     * This lets us know if we need a section header at all.
     *
     * @return Whether or not we need a header for this section.
     */
    public abstract boolean needsSectionHeader();

    /**
     * This is what will show up in the header view. If the implementing class provides us with these strings via
     * resources, then we may need to override the method that creates the header view so that we have access to the
     * context to retrieve those strings.
     *
     * @param context The context for the string resource.
     * @return The String that will be displayed as the header
     */
    public abstract String getTitle(Context context);

    /**
     * Creates the content view for this section.
     *
     * @return The View representing the content for this section.
     */
    protected abstract View createContentView(Context context);

    /**
     * Creates the section header view if this section needs a header.
     *
     * @return The view for the header of this section
     */
    public TestResultDetailSectionHeader createSectionHeader(Context context) {
        // The delegate may be null or already collected. The header then gets null.
        final TestResultDetailSectionHeader header = new TestResultDetailSectionHeader(context, (_navigationDelegate == null ? null : _navigationDelegate.get()));

        header.populate(getTitle(context), shouldShowAbnormalIcon());

        return header;
    }

    /**
     * Convenience method that creates a vertical LinearLayout with list dividers between its children.
     */
    protected final LinearLayout getLinearLayoutWithDivider(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        // Context.getDrawable(int) needs API 21. SHOW_DIVIDER_MIDDLE draws dividers only between
        // children, so a single child gets none.
        linearLayout.setDividerDrawable(context.getDrawable(R.drawable.wp_list_divider));
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        return linearLayout;
    }

    /**
     * Identity check that lets a caller find which section owns a header. Passing null matches a
     * section with no header or one not built yet.
     */
    public final boolean containsHeader(TestResultDetailSectionHeader header) {
        return header == _sectionHeaderView;
    }

    public final TestResultDetailSectionHeader getSectionHeader() {
        return _sectionHeaderView;
    }

    public final View getSectionView() {
        return _sectionView;
    }

    /**
     * Returns null if no delegate was given or it has been collected.
     */
    public final ITestResultDetailSectionNavigation getNavigationDelegate() {
        return _navigationDelegate == null ? null : _navigationDelegate.get();
    }
}
