/*
 * Represents a list header row for one date, created through getInstance or rebuilt from a Parcel.
 * The static getHeaderCellText turns any date into a label and does not depend on an instance.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;
import android.os.Parcel;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.ITaskItem;
import com.brivitra.patientengagement.todo.utilities.ToDoUtil;

import java.util.Date;

public class ToDoListHeaderCell implements ITaskItem {

    private final Date _date;

    private ToDoListHeaderCell(Date date) {
        _date = date;
    }

    public Date getDate() {
        return _date;
    }

    public ToDoListHeaderCell(Parcel in) {
        _date = ToDoUtil.readDateFromParcel(in);
    }

    public static ToDoListHeaderCell getInstance(Date date) {
        return new ToDoListHeaderCell(date);
    }

    public static String getHeaderCellText(Context context, Date date) {
        if (ToDoUtil.DateUtil.isToday(date)) {
            return context.getString(R.string.wp_today);
        } else if (ToDoUtil.DateUtil.isTomorrow(date)) {
            return context.getString(R.string.wp_tomorrow);
        }
        return ToDoUtil.DateUtil.dateToString(context, date, ToDoUtil.DateUtil.DateFormatType.MEDIUM);
    }

    @Override
    public boolean isSameTaskItem(ITaskItem iTaskItem) {
        // Always false, even for this same instance, so header cells never match one another.
        return false;
    }
}
