/*
 * Shows a small menu in a PopupWindow with a "show finished" check box and a "manage reminders"
 * entry. newInstance inflates and measures the layout, sizes the window to that measurement,
 * stores the personalization flag, and only then wires the views, so setupViews reads the flag
 * that was just set. Clicks and dismissal go to an IToDoMenuListener, and the check box starts
 * from the listener's getFinishedState. A touch outside the window closes it through dismiss,
 * which also tells the listener.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.brivitra.patientengagement.todo.R;

public class ToDoMenuPopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Static, so every window shares one value; each newInstance call overwrites it before that
     * window's setupViews reads it.
     */
    static private boolean _isPersonalizationEnabled;
    final private IToDoMenuListener _listener;

    /**
     * Callbacks from the host. getFinishedState seeds the check box, and menuPopupDismissed fires
     * on every dismiss.
     */
    interface IToDoMenuListener {
        void showFinishedClicked(boolean visible);

        void manageReminderClicked();

        void menuPopupDismissed();

        boolean getFinishedState();
    }

    public static ToDoMenuPopupWindow newInstance(LayoutInflater inflater, ViewGroup container, IToDoMenuListener listener, boolean isPersonalizationEnabled) {
        View popupView = inflater.inflate(R.layout.wp_todo_menu_popup, container, false);
        // Measuring with UNSPECIFIED in both directions lets the layout take its natural size,
        // which then becomes the window's width and height.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ToDoMenuPopupWindow menuPopupWindow = new ToDoMenuPopupWindow(popupView, listener, popupView.getMeasuredWidth(), popupView.getMeasuredHeight());
        // Must come before setupViews, which decides from this flag whether the manage reminders
        // entry is clickable or hidden.
        _isPersonalizationEnabled = isPersonalizationEnabled;
        menuPopupWindow.setupViews();
        return menuPopupWindow;
    }

    private ToDoMenuPopupWindow(View contentView, IToDoMenuListener listener, int width, int height) {
        super(contentView, width, height);
        _listener = listener;
        setTouchable(true);
        // Outside touchability plus focus let touches outside the window reach the interceptor set
        // in setupViews as ACTION_OUTSIDE events.
        setOutsideTouchable(true);
        setElevation(20);
        setFocusable(true);
        // Lets the popup cover its anchor view instead of opening below it.
        PopupWindowCompat.setOverlapAnchor(this, true);
    }

    private void setupViews() {
        View contentView = getContentView();
        CheckBox showFinishedCheckBox = contentView.findViewById(R.id.wp_menu_todo_filter_item_finished);
        showFinishedCheckBox.setOnClickListener(this);

        View manageRemindersView = contentView.findViewById(R.id.wp_menu_todo_filter_item_manage_reminders);
        if (_isPersonalizationEnabled) {
            manageRemindersView.setOnClickListener(this);
        } else {
            manageRemindersView.setVisibility(View.GONE);
        }

        if (_listener != null) {
            showFinishedCheckBox.setChecked(_listener.getFinishedState());
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(contentView.getContext().getResources().getColor(R.color.wp_Black));
        // 254 of 255, so the black background is almost fully opaque.
        gradientDrawable.setAlpha(254);
        setBackgroundDrawable(gradientDrawable);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only outside touches are consumed, by closing the window; every other event
                // returns false and is handled normally.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    ToDoMenuPopupWindow.this.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    public void show(View anchorView) {
        // Drops the window 20 pixels below the anchor's position, aligned to its top and end.
        PopupWindowCompat.showAsDropDown(this, anchorView, 0, 20, Gravity.TOP | Gravity.END);
    }

    @Override
    public void onClick(View v) {
        if (_listener != null) {
            if (v.getId() == R.id.wp_menu_todo_filter_item_finished) {
                // Passes the box's new checked state; any view that is not a CheckBox reports
                // false.
                _listener.showFinishedClicked(getChecked(v));
            } else if (v.getId() == R.id.wp_menu_todo_filter_item_manage_reminders) {
                v.setEnabled(false); // guard against repeated clicks
                _listener.manageReminderClicked();
                // Because dismiss is overridden, the listener receives manageReminderClicked first
                // and then menuPopupDismissed.
                this.dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        if (_listener != null) {
            // The listener is told before the window actually closes, whether the close came from
            // an outside touch, from manage reminders or from any other caller.
            _listener.menuPopupDismissed();
        }
        super.dismiss();
    }


    private boolean getChecked(View v) {
        return ((v instanceof CheckBox) && (((CheckBox) v).isChecked()));
    }
}
