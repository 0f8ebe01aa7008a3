/*
 * Displays an issued share token with instructions that name the accessor, a countdown to the
 * token's expiry, and a dismiss button. newInstance packs the token, expiration date, accessor
 * name and patient context into arguments, and onCreate copies them into fields. onCreateView
 * builds the view and themes it from the patient context's organization when one is present. The
 * countdown runs only while the fragment is resumed: onResume measures the remaining time from the
 * clock and starts a one-second timer, and onPause cancels it. The listener is told the token
 * string both when the user dismisses it and when the timer finishes.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ShareEverywhereTokenFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShareEverywhereTokenFragment extends Fragment {

    /**
     * Substituted into the instructions text and then searched for in the result to place the
     * color and bold spans.
     */
    private static final String SHARE_EVERYWHERE_URL = "www.shareeverywhere.com";

    /**
     * Bundle keys for the factory arguments; each only has to differ from the others.
     */
    private static final String ARG_SHARE_TOKEN = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_SHARE_TOKEN";
    private static final String ARG_EXPIRATION = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_EXPIRATION";
    private static final String ARG_ACCESSOR_NAME = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_ACCESSOR_NAME";
    private static final String ARG_PATIENT_CONTEXT = ".shareeverywhere.ShareEverywhereTokenFragment#ARG_PATIENT_CONTEXT";

    private String _shareToken;
    private Date _expiration;
    private String _accessorName;
    private PatientContext _patientContext;
    private IOnShareEverywhereTokenListener _listener;

    /**
     * Null whenever no countdown is running; a new timer is created on each resume.
     */
    private CountDownTimer _expirationTimer;

    public ShareEverywhereTokenFragment() {
        // Required empty public constructor
    }

    public static ShareEverywhereTokenFragment newInstance(String shareToken, Date expiration,
                                                           String accessorName, PatientContext patientContext) {
        ShareEverywhereTokenFragment fragment = new ShareEverywhereTokenFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHARE_TOKEN, shareToken);
        // Date is Serializable, which is why onCreate reads it back with getSerializable and a
        // cast.
        args.putSerializable(ARG_EXPIRATION, expiration);
        args.putString(ARG_ACCESSOR_NAME, accessorName);
        args.putParcelable(ARG_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(IOnShareEverywhereTokenListener listener){
        _listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // A fragment built with the bare constructor has no arguments, so all four fields stay
        // null.
        if(extras == null){
            return;
        }

        // Set state of the _shareToken
        if(_shareToken == null){
            // Each field is filled from the arguments only while it is still null, so values the
            // instance already holds are not overwritten.
            _shareToken = extras.getString(ARG_SHARE_TOKEN);
        }

        if(_expiration == null){
            _expiration = (Date)extras.getSerializable(ARG_EXPIRATION);
        }

        if(_accessorName == null){
            _accessorName = extras.getString(ARG_ACCESSOR_NAME);
        }

        if(_patientContext == null){
            _patientContext = extras.getParcelable(ARG_PATIENT_CONTEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_sew2_token_fragment, container, false);

        // Without an organization the layout's own background is kept; the same check guards the
        // tinting below.
        if(_patientContext.getOrganization() != null) {
            view.setBackgroundColor(_patientContext.getOrganization().getTheme().getBackgroundColor());
        }

        TextView instructionsTextView =
                (TextView)view.findViewById(R.id.wp_share_everywhere_token_instructions);
        instructionsTextView.setText(getSpannableInstructionsString());

        TextView shareTokenTextView =
                (TextView)view.findViewById(R.id.wp_share_everywhere_share_token);
        shareTokenTextView.setText(_shareToken);

        if(_patientContext.getOrganization() != null) {
            // Set the tint on the delete icon, wrapped inside a check for nulls
            ImageView deleteIconImageView =
                    ((ImageView)view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_icon));
            Drawable deleteDrawable = deleteIconImageView.getDrawable();
            UiUtil.colorifyDrawable(deleteDrawable, _patientContext.getOrganization().getTheme().getTintColor());

            // Set the text color on the delete button text, wrapped inside a check for nulls
            ((TextView)view.findViewById(R.id.wp_share_everywhere_dismiss_token_button_title)).setTextColor(
                    _patientContext.getOrganization().getTheme().getTintColor());
        }

        LinearLayout dismissShareTokenButton =
                (LinearLayout)view.findViewById(R.id.wp_share_everywhere_dismiss_token_button);
        dismissShareTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDismissShareTokenButton();
            }
        });

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // getView is available here because onStart follows onCreateView, which always returns the
        // inflated view.
        final TextView titleTextView =
                (TextView)getView().findViewById(R.id.wp_share_everywhere_token_title);
        // Set the focus on the title. The reason why we're doing this in a "post" block is because
        // once we try to do this the fragment is not fully instantiated yet, and trying to
        // force accessibility focus here causes the focus to not get set correctly. Putting
        // this in a post installs it as something to happen after the fragment has been fully
        // instantiated
        titleTextView.post(new Runnable() {
            @Override
            public void run() {
                titleTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startExpirationTimer();
    }

    @Override
    public void onPause(){
        super.onPause();
        stopExpirationTimer();
    }

    public void onClickDismissShareTokenButton(){
        // Passes the token currently shown so the listener knows which one the user dismissed;
        // without a listener the click does nothing.
        if(_listener != null)
        {
            _listener.onShareTokenDismissed(_shareToken);
        }
    }

    // region PRIVATE HELPERS

    private SpannableStringBuilder getSpannableInstructionsString(){
        String resultingString = getContext().getString(
                R.string.wp_share_everywhere_active_token_instructions,
                _accessorName,
                SHARE_EVERYWHERE_URL);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(resultingString);

        // Find the start index for the share everywhere URL
        int shareEverywhereURLStartIndex = resultingString.indexOf(SHARE_EVERYWHERE_URL);
        // The end is exclusive: if the URL starts at index 40, the spans cover 40 up to 40 plus
        // the URL length.
        int shareEverywhereURLEndIndex = shareEverywhereURLStartIndex + SHARE_EVERYWHERE_URL.length();

        int shareEverywhereColor = getContext().getResources().getColor(R.color.wp_share_everywhere_token_card_color);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(shareEverywhereColor);

        // Apply the ShareEverywhere style (color & bold)
        spannableString.setSpan(colorSpan, shareEverywhereURLStartIndex, shareEverywhereURLEndIndex,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Color and bold are separate spans over the same range, and inclusive-exclusive means
        // text inserted at the start would take the style but text appended at the end would not.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), shareEverywhereURLStartIndex, shareEverywhereURLEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    private void startExpirationTimer(){
        Date now = new Date();
        // Remaining time comes from the wall clock on every resume, so time spent paused still
        // counts; an expiration 90 seconds ahead gives 90000 ms.
        long tillExpiration = _expiration.getTime() - now.getTime();

        // Update now
        updateExpiration(tillExpiration);

        // The label is set directly before the timer exists. The timer then refreshes it once a
        // second and calls onFinish when it reaches zero. Cancelling in onPause stops that finish
        // from reaching the listener.
        _expirationTimer = new CountDownTimer(tillExpiration, TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateExpiration(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Notify the listener the token has expired
                if(_listener != null) {
                    _listener.onShareTokenExpired(_shareToken);
                }
            }
        };
        _expirationTimer.start();
    }

    private void stopExpirationTimer(){
        if(_expirationTimer != null){
            _expirationTimer.cancel();
            // Clearing the field makes a second stop call do nothing.
            _expirationTimer = null;
        }
    }

    private void updateExpiration(long millisUntilFinished){
        // toMinutes truncates, and the seconds are the remainder within the minute: 125000 ms
        // gives 2 minutes and 125 % 60 = 5 seconds.
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
        int seconds = (int)
                (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        % TimeUnit.MINUTES.toSeconds(1));
        // Locale.US keeps ASCII digits, and %02d pads the seconds, so the example above prints
        // "2:05".
        String expirationString = String.format(Locale.US, "%d:%02d", minutes, seconds);
        expirationString = getContext().getString(R.string.wp_share_everywhere_token_expiration, expirationString);

        // The label is looked up on each update rather than kept as a field.
        TextView expirationTextView =
                (TextView)getView().findViewById(R.id.wp_share_everywhere_share_token_expiration);
        expirationTextView.setText(expirationString);
    }

    // endregion

    public interface IOnShareEverywhereTokenListener {
        /**
         * Called when the ShareEverywhereTokenFragment is no longer needed.
         */
        void onShareTokenDismissed(String shareToken);

        /**
         * Called when the timer has expired.
         */
        void onShareTokenExpired(String shareToken);
    }
}
