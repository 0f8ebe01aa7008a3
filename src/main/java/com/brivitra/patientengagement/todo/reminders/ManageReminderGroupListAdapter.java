/*
 * Binds the notification groups from the parent's data provider to RecyclerView rows, one row per
 * group. The adapter only supplies the row count, binding and a position lookup. Each row holder
 * receives the data provider, time-picker provider and patient context, so the row itself can act
 * on its group. Both providers must be set before rows are created, because each holder keeps the
 * references current at creation. Without a data provider the list shows zero rows.
 */
package com.brivitra.patientengagement.todo.reminders;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.NotificationGroup;

import java.util.List;

public class ManageReminderGroupListAdapter extends RecyclerView.Adapter<ManageReminderGroupViewHolder>
{
    private ManageReminderGroupListFragment.IDataProvider _dataProvider;
    private ManageReminderGroupListFragment.ITimePickerProvider _timePickerProvider;
    private PatientContext _patientContext;

    public ManageReminderGroupListAdapter(PatientContext patientContext)
    {
        _patientContext = patientContext;
    }

    public void setDataProvider(ManageReminderGroupListFragment.IDataProvider dataProvider)
    {
        _dataProvider = dataProvider;
    }

    public void setTimePickerProvider(ManageReminderGroupListFragment.ITimePickerProvider timePickerProvider)
    {
        _timePickerProvider = timePickerProvider;
    }

    /**
     * Maps a bucket number string to its row index by a linear scan of the provider's current
     * list. It returns -1 when no provider is set or no bucket matches; for example, "7" with
     * buckets numbered 3 and 7 gives 1. A non-numeric string makes Long.valueOf throw
     * NumberFormatException.
     */
    public int getAdapterPositionForBucketNumber(String bucketNumberStr)
    {
        if(_dataProvider != null)
        {
            long bucketNumber = Long.valueOf(bucketNumberStr);
            List<NotificationGroup> buckets = _dataProvider.getNotificationBuckets();

            for (int i = 0; i < buckets.size(); i++)
            {
                NotificationGroup bucket = buckets.get(i);
                if(bucket.getNumber() == bucketNumber)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    @NonNull
    @Override
    public ManageReminderGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos)
    {
        View row;
        row = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_cpn_manage_reminders_group_cell, parent, false);

        // The holder gets the providers as they are at this moment, not later values set on the
        // adapter.
        return new ManageReminderGroupViewHolder(row, _dataProvider, _timePickerProvider, _patientContext);
    }

    @Override
    public void onBindViewHolder(@NonNull ManageReminderGroupViewHolder holder, int position)
    {
        // Each bind reads the provider's list afresh, so the row shows the bucket's current
        // values, such as a time updated after a save.
        if(_dataProvider != null)
            holder.setupForDisplay(_dataProvider.getNotificationBuckets().get(position));
    }

    @Override
    public int getItemCount()
    {
        if(_dataProvider != null)
            return _dataProvider.getNotificationBuckets().size();
        else
            return 0;
    }
}
