/*
 * Hosts the debug list of stored geofences and lets the user add one, delete one, delete all, or
 * check whether the device is inside a valid fence. Each change is sent to the LocationManager
 * instance, and the fragment does not redraw after those calls. Instead, a broadcast with the
 * storage-complete action triggers refresh. refresh notifies the adapter, toggles the empty-state
 * view and invalidates the activity's options menu. The receiver is registered only between
 * onResume and onPause.
 */
package epic.mychart.android.library.geofence;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import epic.mychart.android.library.R;

/**
 * Fragment for holding list of all geofences along with the ability to add a geofence
 */
public class AllGeofencesDebugFragment extends Fragment implements AddGeofenceDebugFragment.IAddGeofenceFragmentListener {

    /**
     * Obtained in onCreate and used for every add, delete, delete-all and inside-fence check.
     */
    private LocationManager _locManager;
    /**
     * Its only job is to call refresh when the storage broadcast arrives.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Retrieves our ViewHolder instance
     * @return the ViewHolder instance
     */
    private ViewHolder getViewHolder() {
        return _viewHolder;
    }

    /**
     * Created in onCreateView, but its fields stay null until populate runs in onViewCreated.
     */
    private ViewHolder _viewHolder;
    private AllGeofencesDebugAdapter _allGeofencesDebugAdapter;

    public AllGeofencesDebugFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _locManager = LocationManager.getInstance(getContext());
        // Needed so that this fragment's onOptionsItemSelected receives the menu actions.
        this.setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_geo_fragment_all_debug, container, false);
        _viewHolder = new ViewHolder();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViewHolder().populate(view);

        //Set up List
        getViewHolder().geofenceRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(getActivity());
        getViewHolder().geofenceRecyclerView.setLayoutManager(linearLayoutManager);

        //Set up Cards and set them as the adapter
        _allGeofencesDebugAdapter = new AllGeofencesDebugAdapter(GeofenceStore.getInstance().getCurrentGeofencesListDebug());
        // The adapter reads the store's debug list directly, so after the store changes only
        // notifyDataSetChanged is needed to show it.
        getViewHolder().geofenceRecyclerView.setAdapter(_allGeofencesDebugAdapter);
        _allGeofencesDebugAdapter.setListener(new AllGeofencesDebugAdapter.IAllGeofencesAdapterListener() {
            @Override
            public void onDeleteTapped(MyChartGeofence geofenceToDelete) {
                // Removal goes through the LocationManager; the row disappears only when the
                // broadcast-driven refresh runs.
                _locManager.removeMonitoredFence(getActivity(), geofenceToDelete.getId());
            }
        });

        getViewHolder().actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddGeofenceDebugFragment addGeofenceDebugFragment = new AddGeofenceDebugFragment();
                // The new fence comes back to this fragment through onDialogPositiveClick.
                addGeofenceDebugFragment.setListener(AllGeofencesDebugFragment.this);
                addGeofenceDebugFragment.show(getActivity().getSupportFragmentManager(), "AddGeofenceDebugFragment");
            }
        });

        // Runs only after the adapter exists, which refresh needs; it sets the empty state and the
        // menu for the first draw.
        refresh();
    }

    /**
     * Handles the toolbar menu action buttons
     * @param item The menu item that was selected
     * @return true if the delete all action was handled, otherwise the superclass result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.wp_action_inside_fence_check) {
            // This result only picks a toast. The branch then falls through to the superclass
            // result instead of returning true.
            boolean result = _locManager.insideValidGeofence(getContext());
            if (result){
                Toast.makeText(getContext(), "You are inside a valid Geofence", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "You are not inside a valid Geofence", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.wp_action_delete_all) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("Really?");
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The entries leave the list once the storage broadcast triggers refresh.
                    _locManager.removeAllMonitoredFences(getActivity());
                }
            });
            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes RecyclerView and the options menu
     */
    public void refresh() {
        // Needs the adapter, so it must not run before onViewCreated. The receiver is registered
        // after that point, in onResume.
        _allGeofencesDebugAdapter.notifyDataSetChanged();

        // An empty list shows the empty-state view, and INVISIBLE keeps the view's layout space.
        // The menu invalidation below reruns the activity's onCreateOptionsMenu, which hides
        // delete-all and the inside-fence check when the store is empty.
        if (_allGeofencesDebugAdapter.getItemCount() > 0) {
            getViewHolder().emptyState.setVisibility(View.INVISIBLE);
        } else {
            getViewHolder().emptyState.setVisibility(View.VISIBLE);
        }

        // Mark the options menu as dirty so it re-draws
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, MyChartGeofence newGeofence){
        // The list is not updated here; it changes when the storage broadcast arrives.
        _locManager.addMonitoredFence(getActivity(), newGeofence);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog){
        // Nothing to do, because the add dialog has already cancelled itself.
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This action string must match the one broadcast when storage work completes, or the list
        // never refreshes.
        getActivity().registerReceiver(_receiver, new IntentFilter("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE"));
    }

    @Override
    public void onPause() {
        //Unregister the broadcast receiver
        getActivity().unregisterReceiver(_receiver);
        // Unregistering happens before super.onPause, pairing each registration made in onResume.
        super.onPause();
    }

    /**
    * ViewHolder class for our fragment all geofences
    */
    static class ViewHolder {
        RecyclerView geofenceRecyclerView;
        ViewGroup container;
        ViewGroup emptyState;
        FloatingActionButton actionButton;

        public void populate(View rootView) {
            container = (ViewGroup)rootView.findViewById(R.id.wp_fragment_all_geofences_container);
            emptyState = (ViewGroup)rootView.findViewById(R.id.wp_fragment_all_geofences_emptyState);
            geofenceRecyclerView = (RecyclerView) rootView.findViewById(R.id.wp_fragment_all_geofences_geofenceRecyclerView);
            actionButton = (FloatingActionButton) rootView.findViewById(R.id.wp_fragment_all_geofences_actionButton);
        }
    }
}
