/*
 * Rejects any typed or pasted edit that contains a character the ISO-8859-15 charset cannot
 * encode. The input framework calls filter for each edit; it checks every incoming character with
 * a shared encoder and either accepts the edit by returning null or cancels it by returning the
 * text being replaced. On rejection it can show one alert dialog, built lazily from the
 * constructor's context and reused for later rejections.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;

import com.brivitra.patientengagement.core.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class CharacterSetInputFilter implements InputFilter {
    private final static CharsetEncoder ENCODER = Charset.forName("ISO-8859-15").newEncoder();
    private boolean _shouldDisplayErrorAlerts;
    private AlertDialog _errorAlertDialog;
    private Context _context;

    public CharacterSetInputFilter(Context context) {
        this(context, true);
    }

    public CharacterSetInputFilter(Context context, boolean shouldDisplayErrorAlerts) {
        _shouldDisplayErrorAlerts = shouldDisplayErrorAlerts;
        _context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean keepOriginal = true;

        // Check entire range; source is not necessarily single char. ie. pasted text
        for (int i = start; i < end; i++) {
            // One bad character rejects the whole range, so pasting three allowed characters plus
            // one disallowed character inserts none of the four.
            if (!isAllowedStringInput(source.charAt(i))) {
                keepOriginal = false;
                break;
            }
        }

        if (!keepOriginal) {
            //Show Error Alert, then reject the input by keeping the replaced text. If nothing was replaced return empty string
            if(_shouldDisplayErrorAlerts) {
                showErrorAlertDialog(_context);
            }
            // Returning the replaced part of dest undoes the edit: if "xy" is selected (dstart 2,
            // dend 4) and a disallowed character is typed, "xy" comes back and the text is
            // unchanged; for a plain insertion (dstart equals dend) "" inserts nothing.
            if (dend - dstart > 0)
                return dest.subSequence(dstart, dend);
            else
                return "";
        } else {
            // Keep original text
            return null;
        }
    }

    private boolean isAllowedStringInput(char ch) {
        return ENCODER.canEncode(ch);
    }

    private void showErrorAlertDialog(Context context) {
        // The dialog is built on the first rejection and kept, so later rejections reuse it, and
        // the isShowing check keeps rapid rejections from opening it twice.
        if (_errorAlertDialog == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(R.string.wp_generic_invalidinputtitle);
            alertBuilder.setMessage(context.getString(R.string.wp_generic_invalidinputmessage));
            alertBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            _errorAlertDialog = alertBuilder.create();
            // A touch outside the dialog does not close it; the OK button dismisses it.
            _errorAlertDialog.setCanceledOnTouchOutside(false);
        }

        if (!_errorAlertDialog.isShowing()) {
            _errorAlertDialog.show();
        }
    }
}
