/*
 * Callback by which a navigation tab reports the id of a click.
 */
package epic.mychart.android.library.customviews;

public interface INavigationItemClickListener
{
    void onNavItemClicked(int id);
}
