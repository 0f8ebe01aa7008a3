/*
 * Builds the row view for one alert in the alerts dialog; all the work happens in the constructor,
 * and getView returns the result. The constructor inflates the row, caches its subviews, and picks
 * the main icon, secondary icon and colour bar. That choice depends on whether the alert belongs
 * to a patient and how many patients the session has. A click listener is attached only for alert
 * types judged clickable, and the alert is stored as a view tag for the click handler.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.TelemedicineAlert;
import epic.mychart.android.library.customobjects.PortraitBitmapDrawable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiUtil;

/**
 * The view for a single alert in the alerts dialog.
 */
class AlertView {
    /**
     * Tag key shared with AlertDialogFragment.onClick, which reads the alert back from the row.
     */
    static int KEY_TAG_ALERT = R.id.wp_key_tag_alert;

    private ImageView _colorBar;
    private ImageView _icon;
    private ImageView _secondaryIcon;
    private TextView _title;
    /**
     * Root of the inflated row, returned by getView.
     */
    private View _view;

    /**
     * Construct an AlertView with all the default data about an Alert.
     */
    AlertView(Context context, LayoutInflater inflater, ViewGroup container, Alert alert, View.OnClickListener listener) {
        View view = inflater.inflate(R.layout.wp_spr_main_alert_item_fragment, container, false);
        setSubviewReferences(view);
        initializeViewForAlert(context, alert);

        // Rows that are not clickable get no listener, so taps on them never reach the dialog.
        if (shouldAlertBeClickable(alert)) {
            view.setOnClickListener(listener);
        }

        view.setTag(KEY_TAG_ALERT, alert);
    }

    public View getView() {
        return _view;
    }

    private void setSubviewReferences(View view) {
        _colorBar = (ImageView) view.findViewById(R.id.wp_fragment_main_alert_item_colorbar);
        _icon = (ImageView) view.findViewById(R.id.wp_fragment_main_alert_item_icon);
        _secondaryIcon = (ImageView) view.findViewById(R.id.wp_fragment_main_alert_item_secondaryicon);
        _title = (TextView) view.findViewById(R.id.wp_fragment_main_alert_item_title);
        _view = view;
    }

    private void initializeViewForAlert(Context context, Alert alert) {
        Drawable alertIcon;
        Drawable secondaryIcon = null;
        @ColorInt int barColor;

        int patientIndex = alert.getPatientIndex();

        // Three cases: a patient alert with several patients shows the patient's image plus a
        // small circular alert icon; a patient alert with one patient shows only the alert icon;
        // an alert with a negative index uses the session tint colour and the alert icon.
        if (patientIndex >= 0) {
            barColor = UiUtil.getUserColor(context, Session.getWprId(patientIndex));
            if (Session.getPatientCount() > 1) {
                alertIcon = UiUtil.getPatientImage(context, Session.getPatientAtIndex(patientIndex));
                secondaryIcon = getSmallCircularAlertDrawable(context, alert);
            } else {
                alertIcon = getAlertDrawable(context, alert);
            }
        } else {
            barColor = Session.getTintColor();
            alertIcon = getAlertDrawable(context, alert);
        }

        setDrawableForIcon(alertIcon);
        setDrawableForSecondaryIcon(secondaryIcon);
        setBarColor(barColor);
        _title.setText(alert.getDisplayString(context));

        // On right-to-left layouts before Lollipop, the title is right-aligned through its
        // gravity.
        if (context.getResources().getBoolean(R.bool.wp_is_right_to_left) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _title.setGravity(Gravity.RIGHT);
            _title.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    //Render the bitmap (vs. loading resource normally) if it is set on the alert
    private Drawable getSmallCircularAlertDrawable(Context context, Alert alert) {
        // Returns null when the alert has neither a bitmap nor a resource id, which hides the
        // secondary icon.
        Drawable alertIcon = null;
        Bitmap iconBitmap = alert.getBitmapIcon();

        if (iconBitmap == null) {
            int drawableRes = alert.getIconDrawableRes();
            // A resource id of 0 means the alert has no icon resource.
            if (drawableRes != 0) {
                //Load bitmap from resource directly so it can be rendered to a circular bitmap
                iconBitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
            }
        }

        if (iconBitmap != null) {
            // The circular drawable is built with the session tint colour and the theme's window
            // background colour.
            alertIcon = new PortraitBitmapDrawable(context, Session.getTintColor(), UiUtil.getColorFromAttribute(context, android.R.attr.windowBackground));
            ((PortraitBitmapDrawable)alertIcon).setBitmap(iconBitmap);
        }
        return alertIcon;
    }

    /**
     * A bitmap set on the alert takes priority over its icon resource; null is returned when
     * neither exists.
     */
    private Drawable getAlertDrawable(Context context, Alert alert) {
        Drawable alertIcon = null;
        Bitmap alertBitmap = alert.getBitmapIcon();

        if (alertBitmap != null) {
            alertIcon = new BitmapDrawable(context.getResources(), alertBitmap);
        } else {
            int drawableId = alert.getIconDrawableRes();

            if (drawableId != 0) {
                alertIcon = AndroidApi.getDrawable(context, drawableId);
            }
        }

        return alertIcon;
    }

    private void setDrawableForIcon(Drawable alertIcon) {
        if (alertIcon != null) {
            _icon.setImageDrawable(alertIcon);
            _icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
            _icon.setVisibility(View.INVISIBLE);
        }
    }

    private void setDrawableForSecondaryIcon(Drawable alertIcon) {
        if (alertIcon != null) {
            _secondaryIcon.setImageDrawable(alertIcon);
            _secondaryIcon.setVisibility(View.VISIBLE);
        } else {
            _secondaryIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setBarColor(@ColorInt int color) {
        // A colour value of 0 is treated as no colour, and the bar is hidden instead of painted.
        if (color != 0) {
            Drawable backgroundDrawable = new ColorDrawable(color);
            _colorBar.setImageDrawable(backgroundDrawable);
        } else {
            _colorBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Web-only alerts are clickable only when the web jump feature is available.
     * Cross-organisation telemedicine alerts depend on that feature's availability, proxy access
     * expiration alerts are never clickable, and every other type is clickable.
     */
    private boolean shouldAlertBeClickable(Alert alert) {
        AlertType alertType = alert.getAlertType();
        boolean shouldAlertBeClickable;
        switch (alertType) {
            case WEB_ONLY:
                shouldAlertBeClickable = Session.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.WEB_ONLY_ALERT_JUMP);
                break;
            case TELEMEDICINE:
                // Telemedicine alerts are cast to TelemedicineAlert to check whether they are
                // cross-organisation.
                if (((TelemedicineAlert)alert).isXOrg()) {
                    shouldAlertBeClickable = TelemedicineUtil.isXorgFeatureAvailable();
                } else {
                    shouldAlertBeClickable = true;
                }
                break;
            case PROXY_ACCESS_EXPIRATION:
                shouldAlertBeClickable = false;
                break;
            default:
                shouldAlertBeClickable = true;
                break;
        }

        return shouldAlertBeClickable;
    }
}
