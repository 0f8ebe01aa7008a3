package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertUtil;
import epic.mychart.android.library.alerts.AlertsManager;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.PatientDisplayManager;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the bar at the top of the main screen where the patient pictures and notification badges
 * live. It is used to change the current selection of patient in the activity. It maintains a view
 * bag of the patient's picture view, nickname view, and notification view.
 */
@Keep
public class PatientBarFragment extends MyChartFragment implements View.OnClickListener, AlertsManager.IPatientAlertListener {
    /**
     * Bundle key for the selected patient index. It is written in onSaveInstanceState and read
     * back by restoreState.
     */
    private static final String KEY_STATE_PATIENTINDEX = ".springboard.WPBarFragment#_ptIndex";

    /**
     * The hosting activity must implement this. onAttach throws ClassCastException otherwise.
     */
    interface IBarListener extends IMyChartListener {
        /**
         * This method gets triggered when a patient in the patient bar is clicked.
         * @param patients The list of patient accesses.
         * @param ptIndex The index of the clicked patient.
         */
        void onPatientSelected(List<PatientAccess> patients, int ptIndex);
    }

    /**
     * This is a copy of the session's patient list taken when the fragment is constructed. Later
     * nickname changes are patched into it by didChangePatientNickname.
     */
    private final ArrayList<PatientAccess> _patients  = new ArrayList<>(Session.getPatientList());
    private ViewGroup _bar = null;
    private HorizontalScrollView _scrollView = null;
    private int _ptIndex = 0;
    private boolean _rightToLeft;

    private IBarListener _listener;

    public static PatientBarFragment newInstance() {
        return new PatientBarFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IBarListener)) {
            throw new ClassCastException(context.toString() + " must implement " + IBarListener.class.getName());
        }

        _listener = (IBarListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so onClick ignores taps until the fragment is attached again.
        _listener = null;
    }

    /**
     * State must be restored before the tabs are built, because addPatientTabs uses _ptIndex to
     * choose the selected item.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Create the UI
        restoreState(savedInstanceState);
        _rightToLeft = getResources().getBoolean(R.bool.wp_is_right_to_left);

        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.wp_spr_main_bar_fragment, container, false);
        _bar = root.findViewById(R.id.wp_main_bar);
        _scrollView = root.findViewById(R.id.wp_main_bar_scroll);

        int ptCount = _patients.size();
        float desiredItemWidth =
                getContext().getResources().getDimension(R.dimen.wp_main_pt_bar_item_width);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Passing true stretches the items to fill the bar width. The care team list passes false
        // and keeps its minimum width.
        float itemWidth = UiUtil.getItemSize(screenWidth, desiredItemWidth, ptCount, true);
        // The items will be resized to fill the full width of the bar.
        addPatientTabs(inflater, _bar, _patients, _ptIndex, Math.round(itemWidth));

        if (_rightToLeft) {
            // Posted so the scroll runs after layout, when the content width is known. RTL lists
            // start at the right end.
            _scrollView.post(new Runnable() {
                @Override
                public void run() {
                    _scrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }

        return root;
    }

    // Alerts are highly tied to patients, so subscribe to new alerts
    @Override
    public void onResume() {
        super.onResume();
        // Alert updates arrive only between onResume and onPause. The refresh is requested after
        // subscribing so its result reaches this fragment.
        AlertsManager.getInstance().subscribeToPatientAlerts(this);
        AlertsManager.getInstance().requestUpdate(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribe from patient's alerts
        AlertsManager.getInstance().unsubscribeToPatientAlerts(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_STATE_PATIENTINDEX, _ptIndex);
    }

    private void restoreState(Bundle state) {
        if (state != null) {
            // If the key is absent, the current index is kept.
            _ptIndex = state.getInt(KEY_STATE_PATIENTINDEX, _ptIndex);
        }
    }

    /**
     * Each item is tagged with its position in pts. Items are appended in order, so child index,
     * tag and patient index are all equal. onAlertsUpdated and the first-patient "Me" label depend
     * on this.
     */
    private void addPatientTabs(
            LayoutInflater inf,
            ViewGroup bar,
            ArrayList<PatientAccess> pts,
            int selectedIndex,
            int itemWidthPixels
    ) {
        int tag = 0;
        for (PatientAccess p : pts) {
            // Step 1: Create the view and tag it with the patient's index.
            // RTL on API 17 uses a dedicated layout.
            int layoutId = _rightToLeft && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? R.layout.wp_spr_main_bar_item_fragment_rtl_v17 : R.layout.wp_spr_main_bar_item_fragment;
            // Right-to-left on API 17 alone uses its own item layout.
            View item = inf.inflate(layoutId, bar, false);
            item.setTag(R.id.wp_key_tag_patientindex, tag);

            // Step 2: Set the width of the item.
            item.getLayoutParams().width = itemWidthPixels;

            // Step 3: Load the view holder.
            ViewHolder vitem = new ViewHolder(item);

            // Step 4: Set the view default values for the selected colors.
            vitem._indicator.setBackgroundColor(Session.getTintColor());

            // Step 5: Set the nickname, display "Me" if this is user's account
            // Don't display "Me" for NPP patients
            final boolean isMe = tag == 0 && !Session.isNPP() && !p.isRefusalPatient();
            if (isMe) {
                vitem._text.setText(R.string.wp_fragment_bar_me);
            }
            else if (p.isRefusalPatient()) {
                vitem._text.setText(PatientDisplayManager.getNameForRefusalPatient(getContext(), p, true));
            }
            else {
                vitem._text.setText(p.getNickname());
            }

            // Step 6: Set the patient's picture.
            boolean isSelected = tag == _ptIndex;
            setPatientImage(vitem, p, isSelected);

            if (isSelected) {
                expandPtImage(vitem);
                selectBackground(vitem, UiUtil.getUserColor(getContext(), p.getAccountId()));
            }
            else {
                contractPtImage(vitem);
                unselectBackground(vitem);
            }

            IMyChartNowComponentAPI nowApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            // The Now icon and its spacer show only when the patient has a non-blank Now context
            // id and the MyChartNow component is registered. Otherwise both are GONE, so they take
            // no space.
            if (!StringUtils.isNullOrWhiteSpace(p.getNowContextId()) && nowApi != null) {
                int nowIcon = nowApi.getMyChartNowIcon(p.getNowContextId());
                vitem._nowIcon.setImageResource(nowIcon);
                vitem._nowIcon.setColorFilter(Session.getPrimaryHeaderTextColor());
                vitem._nowIcon.setVisibility(View.VISIBLE);
                vitem._nowSpacer.setVisibility(View.VISIBLE);
            }
            else {
                vitem._nowIcon.setVisibility(View.GONE);
                vitem._nowSpacer.setVisibility(View.GONE);
            }

            // Step 7: Wire-up click event, add to bar.
            item.setOnClickListener(this);

            bar.addView(item);
            // Update notification numbers
            displayAlerts(vitem, AlertsManager.getInstance().getCachedAlertsForPatient(p));

            tag++;
        }
        // Step 8: Mark the selected patient.
        View selected = bar.getChildAt(selectedIndex);
        markActiveTab(selected, selectedIndex);
    }

    /**
     * Unselected patients are drawn in grayscale (saturation 0), but only when the portrait has a
     * bitmap. A selected patient gets no filter here. markActiveTab clears any filter left from
     * before.
     */
    private void setPatientImage(ViewHolder vitem, PatientAccess p, boolean isSelected) {
        PortraitBitmapDrawable ptDrawable = UiUtil.getPatientImage(getContext(), p);
        if (!isSelected) { // Desaturate image of de-selected patient
            ColorMatrix cm = new ColorMatrix();
            if (ptDrawable.getBitmap() != null) {
                cm.setSaturation(0);
                ptDrawable.setInnerColorFilter(new ColorMatrixColorFilter(cm));
            }
        }
        vitem._patient.setImageDrawable(ptDrawable);
    }

    private void displayAlerts(@NonNull ViewHolder vitem, @NonNull List<Alert> alerts) {
        AlertUtil.removeWebOnlyAlerts(alerts);
        final int count = getAlertBadgeNumber(alerts);
        // The badge is hidden when the count is zero or less. INVISIBLE keeps its space, so the
        // item layout does not shift.
        if (count > 0) {
            vitem._notification.setText(String.format(LocaleUtil.getFormatterLocale(), "%1$d", count));
            vitem._notification.setVisibility(View.VISIBLE);
        }
        else {
            vitem._notification.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Gets the number to display in the patient's notification badge based on the given alerts.
     * @param alerts The alerts list
     * @return the number to show in the badge.
     */
    private int getAlertBadgeNumber(List<Alert> alerts) {
        // A null or empty list gives 0.
        if (alerts == null || alerts.isEmpty()) {
            return 0;
        }

        int count = 0;
        int telemedicineCount = 0;
        int apptAlerts = 0;
        // Business logic: Only one alert should be shown in notification badge for billing alerts.
        boolean isBillingAlertPresent = false;
        boolean isNewInsuranceAlertPresent = false;

        // Worked example: UPCOMING_APPOINTMENT count 3, TELEMEDICINE count 1, two billing alerts,
        // one NEW_INSURANCE_INVOICE, and one other alert with count -1. That gives 3 + 1 + 1 = 5.
        // Subtract 1 for telemedicine to get 4. Add 1 for billing and 1 for insurance to get 6.
        for (Alert alert : alerts) {
            boolean skipAlert = alert.getAlertType().equals(AlertType.PROXY_ACCESS_EXPIRATION)
                    || alert.isWebOnlyOrNoCount();
            if (skipAlert) {
                continue;
            }

            // Multiple billing alerts should count as 1 in the badge
            if (alert.isBillingAlertType()) {
                // Insurance invoices are tracked apart from other billing alerts, so billing adds
                // at most 2 to the badge.
                if (alert.getAlertType() == AlertType.NEW_INSURANCE_INVOICE) {
                    isNewInsuranceAlertPresent = true;
                }
                else {
                    isBillingAlertPresent = true;
                }
                continue;
            }

            // Exclude'Fix Me' alerts
            if (alert.getAlertType().equals(AlertType.UPDATE_NOTIFICATION_PREFERENCES)) {
                continue;
            }

            // Consider count=-1 as 1 for computing the aggregated count.
            int alertCount = alert.getCount() == -1 ? 1 : alert.getCount();

            // Keep track of telemedicine appointments to adjust the "Upcoming appts" count.
            if (alert.getAlertType().equals(AlertType.TELEMEDICINE)) {
                telemedicineCount += alertCount;
            }

            // Keep track of the normal "Upcoming appts" to adjust the count.
            if (alert.getAlertType().equals(AlertType.UPCOMING_APPOINTMENT)) {
                apptAlerts += alertCount;
            }

            count = count + alertCount;
        }

        // Telemedicine is subtracted only when an upcoming-appointment alert is also counted.
        // Without one, telemedicine stays in the total.
        if (apptAlerts > 0 && telemedicineCount > 0) {
            // Exclude the separate count "telemedicine appointments" and in adjusted count show them as
            // part of the aggregated "Upcoming Appointments".
            count -= telemedicineCount;
        }

        if (isBillingAlertPresent) {
            count++;
        }

        if (isNewInsuranceAlertPresent) {
            count++;
        }

        return count;
    }

    /**
     * This runs while _ptIndex still holds the old selection, so the old item can be found and
     * reset. It must set _ptIndex last. A null ptEntry only moves the index.
     */
    private void markActiveTab(View ptEntry, int ptIndex) {
        // Skip if we've already highlighted it
        if (ptIndex != _ptIndex) {
            // De-select the current patient.
            ViewHolder last = (ViewHolder)_bar.getChildAt(_ptIndex).getTag(R.id.wp_key_tag_viewholder);
            last._indicator.setVisibility(View.INVISIBLE);
            contractPtImage(last);
            PatientAccess oldSelectedPatient = Session.getPatientAtIndex(_ptIndex);
            setPatientImage(last, oldSelectedPatient, false);
            unselectBackground(last);
        }

        if (ptEntry != null) {
            // Highlight the new patient.
            ViewHolder highlight = (ViewHolder) ptEntry.getTag(R.id.wp_key_tag_viewholder);

            // Color the background based on the patient's color.
            int tag = UiUtil.getUserColor(ptEntry.getContext(), ptIndex);
            highlight._indicator.setBackgroundColor(tag);
            highlight._indicator.setVisibility(View.VISIBLE);

            // Make sure we can see the selected entry.
            centerScrollViewToChild(_scrollView, highlight._root);

            // Expand the image and change the drawable.
            expandPtImage(highlight);
            // The inner filter is cleared so the new selection is no longer desaturated.
            selectBackground(highlight, tag);
            ((PortraitBitmapDrawable) highlight._patient.getDrawable()).setInnerColorFilter(null);
        }

        _ptIndex = ptIndex;
    }

    private void expandPtImage(ViewHolder holder) {
        Animation expand = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        expand.setFillEnabled(true);
        // Fill-after keeps the final scale once the animation ends. Without it the portrait snaps
        // back to its resting size.
        expand.setFillAfter(true);
        expand.setInterpolator(new OvershootInterpolator(4f));
        holder._patient.startAnimation(expand);
    }

    private void contractPtImage(ViewHolder holder) {
        Animation contract = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        contract.setFillEnabled(true);
        contract.setFillAfter(true);
        holder._patient.startAnimation(contract);
    }

    private void unselectBackground(ViewHolder holder) {
        holder._foreground.setBackground(null);
    }

    private void selectBackground(ViewHolder holder, int color) {
        int patientItemAlpha = getContext().getResources().getInteger(R.integer.wp_fragment_bar_pt_selected_alpha);
        int backgroundColor = UiUtil.applyAlphaToColor(patientItemAlpha, color);
        ColorDrawable selectedBackground = new ColorDrawable(backgroundColor);
        holder._foreground.setBackground(selectedBackground);
    }

    private void centerScrollViewToChild(HorizontalScrollView scrollView, View child) {
        // Worked example: a child at left 600, width 200, in a 400-wide scroll view gives 600 +
        // (200 - 400) / 2 = 500. The first child gives 0 + (200 - 400) / 2 = -100, which is
        // clamped to 0.
        int target = child.getLeft() + (child.getWidth() - scrollView.getWidth()) / 2;
        // Safe guard, never negative scroll positions.
        scrollView.smoothScrollTo(target < 0 ? 0 : target, 0);
    }

    @Override
    public void onClick(View v) {
        // Only clicks on an item root are handled, and only while attached.
        if (_listener != null && v.getId() == R.id.wp_fragment_main_bar_item_root) {
            Integer ptIndex = (Integer)v.getTag(R.id.wp_key_tag_patientindex);
            if (ptIndex != null) {
                switchToPatientAtIndex(v, ptIndex);
            }
        }
    }

    /**
     * Needs the view to exist, because _bar is read directly. If no child carries the tag, the
     * null view leads markActiveTab to only record the index.
     */
    public void switchToPatientAtIndex(int ptIndex) {
        // Look up the view by its patient index tag rather than by its position in the bar.
        View v = null;
        for (int i = 0; i < _bar.getChildCount(); i ++) {
            View child = _bar.getChildAt(i);
            Object patientIndex = child.getTag(R.id.wp_key_tag_patientindex);
            if (patientIndex != null && patientIndex.equals(ptIndex)) {
                v = child;
            }
        }
        switchToPatientAtIndex(v, ptIndex);
    }

    private void switchToPatientAtIndex(View v, int ptIndex) {
        // Reselecting the current patient does nothing. The session context is switched before the
        // listener is told, so the listener sees the new patient. The tab is marked last because
        // markActiveTab reads the old _ptIndex.
        if (ptIndex != _ptIndex) {
            // Step 1: Switch the context.
            Session.changeProxyContext(ptIndex);
            // Step 2: Redraw the screen.
            _listener.onPatientSelected(_patients, ptIndex);
            // Step 3: Highlight the new selection.
            markActiveTab(v, ptIndex);
        }
    }

    @Override
    public void onAlertsUpdated(PatientAccess patient, List<Alert> alerts) {
        // The arguments are not used. Every badge is rebuilt from the full cache, and each alert's
        // patient index is matched to the child position.
        final List<Alert> allAlerts = AlertsManager.getInstance().getAllCachedAlerts();
        if (_bar != null && _bar.getChildCount() > 0) {
            for (int i = 0; i < _bar.getChildCount(); i++) {
                View v = _bar.getChildAt(i);
                ViewHolder vb = getViewHolder(v);
                List<Alert> filteredAlerts = new ArrayList<>();
                for (Alert alert : allAlerts) {
                    if (alert.getPatientIndex() == i) {
                        filteredAlerts.add(alert);
                    }
                }
                displayAlerts(vb, filteredAlerts);
            }
        }
    }

    @Override
    // No op, this view is for display only
    public void onAlertsFailed(PatientAccess patient) { }

    /**
     *
     * @param patientIndex the patient index whose picture has changed. If picture changes for the
     *                     current patient, display this change so that it is not desaturated.
     */
    public void didChangePatientImage(int patientIndex) {
        // Ignored before the view exists or when the index is beyond the patient list.
        if (_bar != null && _patients.size() > patientIndex) {
            View view = getViewForPatientIndex(patientIndex);
            if (view != null) {
                setPatientImage(getViewHolder(view), _patients.get(patientIndex), patientIndex == _ptIndex);
            }
        }
    }

    @Nullable
    private View getViewForPatientIndex(int patientIndex) {
        View view = null;
        if (_bar != null) {
            for (int i = 0; i < _bar.getChildCount(); i++) {

                Object fetchedPatientIndex = _bar.getChildAt(i).getTag(R.id.wp_key_tag_patientindex);
                if (fetchedPatientIndex != null && fetchedPatientIndex instanceof Integer && (int) fetchedPatientIndex == patientIndex) {
                    view = _bar.getChildAt(i);
                    break;
                }
            }
        }
        return view;
    }

    /**
     * @return viewHolder of the desired view.
     */
    private ViewHolder getViewHolder(View view) {
        // Items built here already carry their holder. A new holder tags itself on the view.
        Object oldViewHolder = view.getTag(R.id.wp_key_tag_viewholder);
        ViewHolder vb = null;
        if (oldViewHolder == null) {
            vb = new ViewHolder(view);
        } else {
            vb = (ViewHolder) oldViewHolder;
        }
        return vb;
    }

    /**
     *
     * @param editingPatientIndex Index of the patient for whom nickname has been updated
     */
    public void didChangePatientNickname(int editingPatientIndex) {
        // The local copy is updated only when the index is valid in both lists. The label follows
        // the same rules as addPatientTabs.
        if (_patients.size() > editingPatientIndex && Session.getPatientCount() > editingPatientIndex) {
            // Update patient's PatientAccess object in _patients list
            _patients.get(editingPatientIndex).setNickname(Session.getPatientNickname(editingPatientIndex));
        }
        View view = getViewForPatientIndex(editingPatientIndex);
        if (view != null) {
            ViewHolder vb = getViewHolder(view);
            PatientAccess p = Session.getPatientAtIndex(editingPatientIndex);
            final boolean isMe = editingPatientIndex == 0 && !Session.isNPP() && !p.isRefusalPatient();
            if (isMe) {
                vb._text.setText(R.string.wp_fragment_bar_me);
            }
            else if (p.isRefusalPatient()) {
                vb._text.setText(PatientDisplayManager.getNameForRefusalPatient(getContext(), p, true));
            }
            else {
                vb._text.setText(Session.getPatientNickname(editingPatientIndex));
            }
        }
    }

    /**
     *
     * @param editingPatientIndex Index of the patient whose color has been updated
     */
    public void didChangePatientColor(int editingPatientIndex) {
        // Only the indicator colour changes. The selected background keeps its previous colour.
        if (_patients.size() > editingPatientIndex && Session.getPatientCount() > editingPatientIndex) {
            View view = getViewForPatientIndex(editingPatientIndex);
            if (view != null) {
                ViewHolder vb = getViewHolder(view);
                // Update the indicator view with color assigned to that patient.
                int updatedColor = UiUtil.getUserColor(view.getContext(), editingPatientIndex);
                vb._indicator.setBackgroundColor(updatedColor);
            }
        }
    }

    /**
     * A holder for information relating to a particular patient in the patient bar.
     */
    class ViewHolder {
        final View _root;
        final TextView _text;
        final View _indicator;
        final ImageView _patient;
        final TextView _notification;
        final View _foreground;
        final ImageView _nowIcon;
        final View _nowSpacer;

        ViewHolder(View root) {
            _root      = root;
            _text      = root.findViewById(R.id.wp_fragment_main_bar_item_text);
            _indicator = root.findViewById(R.id.wp_fragment_main_bar_item_indicator);
            _patient   = root.findViewById(R.id.wp_fragment_main_bar_item_pt);
            _notification = root.findViewById(R.id.wp_fragment_main_bar_item_notification);
            _foreground = root.findViewById(R.id.wp_fragment_main_bar_item_foreground);
            _nowIcon   = root.findViewById(R.id.wp_fragment_main_bar_item_now_icon);
            _nowSpacer = root.findViewById(R.id.wp_fragment_main_bar_item_now_end_spacer);
            root.setTag(R.id.wp_key_tag_viewholder, this);
        }
    }
}
