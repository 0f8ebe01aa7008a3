/*
 * Puts a paging list of 100-pixel rows in an 800-pixel-high window, scrolls it toward the end and
 * counts how often the bottom listener fires. The two scrolls near the end of 40 rows fire it once
 * in total. Only after the adapter grows to 60 rows does a scroll near the new end fire it a
 * second time. Native graphics mode lets the final draw into a real bitmap run.
 */
package epic.mychart.android.library.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The paging list: scrolling near the end asks for the next page once, until the list grows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowableRecyclerViewTest
{
    /**
     * Counts calls to the bottom listener; the assertions read it.
     */
    private int _bottomCalls;
    /**
     * The row count the adapter reports; it is raised to 60 later to stand for a newly loaded
     * page.
     */
    private int _rows = 40;

    @Test
    public void scrollingNearTheEndLoadsOnePage()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GrowableRecyclerView list = new GrowableRecyclerView(activity);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                TextView row = new TextView(parent.getContext());
                // A fixed row height makes the content height known: 40 rows × 100 = 4000 pixels,
                // so the furthest scroll is 4000 − 800 = 3200.
                row.setHeight(100);
                return new GrowableRecyclerView.EmptyViewHolder(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                ((TextView) holder.itemView).setText("Row " + position);
            }

            @Override
            public int getItemCount()
            {
                return _rows;
            }
        };
        list.setAdapter(adapter);
        list.addOnScrollToTopBottomListener(new GrowableRecyclerView.IOnScrollToTopBottomListener()
        {
            public void notOnTop() { }
            public void onTop() { }
            public void onScrollToBottom() { _bottomCalls++; }
        });
        activity.setContentView(list, new ViewGroup.LayoutParams(480, 800));
        layout(list);

        // Scrolling 2800 leaves 400 pixels, or four rows, below the window; the layout that
        // follows places the new rows before the next scroll.
        list.scrollBy(0, 2800);
        layout(list);
        // Another 100 pixels brings the scroll to 2900 of 3200; both scrolls together must fire
        // the listener just once.
        list.scrollBy(0, 100);
        assertEquals(1, _bottomCalls);

        // With 60 rows the content is 6000 pixels and the furthest scroll is 5200; the 2000 asked
        // moves the list from 2900 to 4900, near the new end, which fires the second call.
        _rows = 60;
        adapter.notifyDataSetChanged();
        layout(list);
        list.scrollBy(0, 2000);
        assertEquals(2, _bottomCalls);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bitmap));
        assertTrue(list.getChildCount() > 0);
    }

    private static void layout(View view)
    {
        // Measures and lays out at exactly the window size so the list positions its rows before
        // it is scrolled.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
