/*
 * Holds one list row's header TextView; setup fills it from a string resource and colors it with
 * the session's secondary header color, and the two-argument form also sets a top padding.
 */
package epic.mychart.android.library.healthadvisories;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;

public class DummyHealthAdvisoryViewHolder extends RecyclerView.ViewHolder {
    private TextView _header;

    public DummyHealthAdvisoryViewHolder(View itemView) {
        super(itemView);
        _header = (TextView) itemView.findViewById(R.id.wp_HealthAdvisories_Header);
    }

    public void setup(int resourceId) {
        _header.setText(resourceId);
        _header.setTextColor(Session.getSecondaryHeaderTextColor());
    }
    public void setup(int resourceId, int topPadding){
        setup(resourceId);
        // Left, right and bottom padding are set to zero here, so any padding from the layout is
        // replaced.
        _header.setPadding(0,topPadding,0,0);
    }
}
