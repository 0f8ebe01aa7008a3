/*
 * Shows each geofence of a list in a RecyclerView row, with its id, its coordinates and, for timed
 * fences, its start and end times. The constructor keeps the list it is given as is, so later
 * changes to that same list object show once notifyDataSetChanged is called. A delete tap is
 * confirmed in an alert and then forwarded to the listener. The adapter never edits the list
 * itself.
 */
package epic.mychart.android.library.geofence;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * Lists all stored geofences through the RecyclerView element
 */
public class AllGeofencesDebugAdapter extends RecyclerView.Adapter<AllGeofencesDebugAdapter.ViewHolder> {
    /**
     * Row count and row contents are read from this list on every bind.
     */
    private List<MyChartGeofence> _myGeofences;

    public interface IAllGeofencesAdapterListener {
        void onDeleteTapped(MyChartGeofence item);
    }

    /**
     * Optional; with no listener, confirming a delete does nothing.
     */
    private IAllGeofencesAdapterListener _listener;
    public void setListener(IAllGeofencesAdapterListener listener) {
        _listener = listener;
    }

    /**
     * Creates an instance of an adapter
     */
    public AllGeofencesDebugAdapter(List<MyChartGeofence> currentGeofencesList) {
        super();
        _myGeofences = currentGeofencesList;
    }

    @Override
    public AllGeofencesDebugAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_geo_list_item_debug, parent, false);
        return new AllGeofencesDebugAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final MyChartGeofence mcg = _myGeofences.get(position);

        holder.name.setText(mcg.getId());
        holder.latitide.setText(String.valueOf(mcg.getLat()));
        holder.longitude.setText(String.valueOf(mcg.getLong()));
        // Only timed geofences carry times. Any other geofence writes "N/A" to both fields, so a
        // recycled row never keeps the times of a previous item.
        if (mcg instanceof MyChartTimedGeofence) {
            MyChartTimedGeofence mctg = (MyChartTimedGeofence)mcg;
            holder.startTime.setText(mctg.getFenceStartingTime().toString());
            holder.endTime.setText(mctg.getFenceEndingTime().toString());
        } else {
            holder.startTime.setText("N/A");
            holder.endTime.setText("N/A");
        }
        // Each bind sets a new listener, replacing the one left from the row's previous item. It
        // captures mcg, the item bound now, rather than looking it up by position when tapped.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());
                alertDialog.setMessage("Are you sure?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_listener != null) {
                            _listener.onDeleteTapped(mcg);
                        }
                    }
                });
                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" lets the alert close without calling the listener.
                        return;
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return _myGeofences.size();
    }

    /**
     * Looks up the row's views once, when the row is created, so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView latitide;
        TextView longitude;
        TextView startTime;
        TextView endTime;
        Button deleteButton;

        public ViewHolder(ViewGroup v) {
            super(v);
            name = (TextView)v.findViewById(R.id.wp_listitem_geofenceName);
            latitide = (TextView)v.findViewById(R.id.wp_listitem_geofenceLatitude);
            longitude = (TextView)v.findViewById(R.id.wp_listitem_geofenceLongitude);
            startTime = (TextView)v.findViewById(R.id.wp_listitem_geofenceStartTime);
            endTime = (TextView)v.findViewById(R.id.wp_listitem_geofenceEndTime);
            deleteButton = (Button)v.findViewById(R.id.wp_listitem_deleteButton);
        }
    }
}
