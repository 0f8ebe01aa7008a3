/*
 * Builds a personalization dialog for the current patient. Each section (photo, nickname, color)
 * is shown and wired only when the matching WPAPIPatientManager.canSet* check allows it. Photo
 * edits and deletes are sent at once through setPhoto, and on success the portrait is reloaded.
 * Nickname and color choices are only collected into a PatientPref by their listeners and are sent
 * when Save is pressed. Cancel discards them. ColorAdapter wraps a TypedArray of branding colors
 * that the spinner owns until onDestroyView recycles it.
 */
package com.brivitra.librarychart.customspringboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivitra.librarychart.R;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.patient.WPAPIPatientManager;

/**
 * Provides a dialog that prompts the user to personalize some bits of their MyChart experience (changing nickname, portrait, color, etc.)
 */

public class PersonalizeFragment extends DialogFragment {
    /**
     * Assigned only when colors can be set, so it stays null otherwise; onDestroyView relies on
     * that null to skip recycling.
     */
    Spinner colorSpinner;
    ImageView patientImage;
    EditText nickname;


    /**
     * Pending choices gathered by the listeners and read by the Save handler. A color of 0 means
     * no color was chosen.
     */
    class PatientPref {
        int color = 0;
        String nickname = "";

    }

    /**
     * Attaches an empty arguments bundle; the dialog takes everything it shows from the current
     * patient instead.
     */
    public static PersonalizeFragment getInstance(){
        Bundle args = new Bundle();
        PersonalizeFragment frag = new PersonalizeFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh instance is created per dialog and captured by every listener below, so edits
        // never carry over between dialog openings.
        final PatientPref pref = new PatientPref();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View theView = inflater.inflate(R.layout.dialog_personalize, null);
        // It is dereferenced without a null check, so a current patient must exist before this
        // dialog is created.
        final IWPPatient patient = WPAPIPatientManager.getCurrentPatient();
        TextView name = (TextView)theView.findViewById(R.id.patientName);
        name.setText(patient.getName());
        patientImage = (ImageView) theView.findViewById(R.id.patientImage);

        patientImage.setImageDrawable(patient.getDisplayPhoto(getContext()));
        View edit = theView.findViewById(R.id.editImage);
        View delete = theView.findViewById(R.id.deleteImage);

        if(WPAPIPatientManager.canSetPhoto()) {
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Resources resources = getResources();
                    //Use a drawable bundled with the app as the sample image
                    Uri sampleUri =  new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(resources.getResourcePackageName(R.drawable.smile))
                            .encodedPath(String.format("%1$s/%2$s", resources.getResourceTypeName(R.drawable.smile),
                                    resources.getResourceEntryName(R.drawable.smile)))
                            .build();
                    // On success the portrait is reread from the patient, so the ImageView shows
                    // whatever photo the library now reports.
                    WPAPIPatientManager.setPhoto(getContext(), patient, sampleUri, new WPAPIPatientManager.IWPOnChangePhotoListener() {
                        @Override
                        public void onSucceeded() {
                            patientImage.setImageDrawable(patient.getDisplayPhoto(getContext()));
                            Log.i("ChangePhoto", "Succeeded.");
                        }

                        @Override
                        public void onFailed(WPError error) {
                            Log.i("ChangePhoto", "Failed: " + error.getMessage());
                        }
                    });
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same setPhoto call as the edit handler but passes a null Uri, then
                    // refreshes the portrait the same way on success.
                    WPAPIPatientManager.setPhoto(getContext(), patient, null, new WPAPIPatientManager.IWPOnChangePhotoListener() {
                        @Override
                        public void onSucceeded() {
                            patientImage.setImageDrawable(patient.getDisplayPhoto(getContext()));
                            Log.i("DeletePhoto", "Succeeded.");
                        }

                        @Override
                        public void onFailed(WPError error) {
                            Log.i("DeletePhoto", "Failed: " +error.getMessage());
                        }
                    });
                }
            });
        } else {
            // Both photo buttons are hidden together, so the portrait is shown read-only.
            edit.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
        }

        nickname = (EditText) theView.findViewById(R.id.nickname);
        if (WPAPIPatientManager.canSetNickname()) {
            // Saving without typing keeps the prefilled nickname.
            nickname.setText(patient.getNickname());
            pref.nickname = patient.getNickname();

            nickname.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }


                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, so pref holds the final text at Save time, including
                    // an empty string if the field was cleared.
                    pref.nickname = editable.toString();
                }
            });
        } else {
            // pref.nickname stays empty here, but the Save handler repeats the canSetNickname
            // check, so no nickname is sent.
            nickname.setVisibility(View.GONE);
        }

        if(WPAPIPatientManager.canSetColor()) {
            int position = 0;
            colorSpinner = (Spinner) theView.findViewById(R.id.colorSelect);
            // The TypedArray from obtainTypedArray is handed to the adapter, which keeps it until
            // onDestroyView recycles it.
            final ColorAdapter adapter = new ColorAdapter(getActivity(), getActivity().getResources().obtainTypedArray(R.array.Branding_PortraitColors));
            colorSpinner.setAdapter(adapter);

            // Linear search that stops at the first palette entry equal to the patient's color.
            // With 5 colors and a match at index 2, position ends at 2. With no match it ends at
            // 5, and the spinner keeps its default selection.
            for(;position < adapter.getCount() && patient.getColor(getContext()) != adapter.getColor(position); position++);

            if (position < adapter.getCount()) {
                colorSpinner.setSelection(position);
            }

            colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stores the ARGB value, not the position, so Save can pass it straight to
                    // setColor.
                    pref.color = adapter.getColor(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        builder.setView(theView).setTitle(R.string.personalize_title)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A pref.color of 0 counts as no choice, so no setColor request is made.
                        if (WPAPIPatientManager.canSetColor() && pref.color != 0) {
                            WPAPIPatientManager.setColor(patient, pref.color, new WPAPIPatientManager.IWPOnChangeColorListener() {
                                @Override
                                public void onSucceeded() {
                                    Log.i("SetColor", "Succeeded.");
                                }

                                @Override
                                public void onFailed(WPError error) {
                                    Log.i("SetColor", "Failed: " + error.getMessage());
                                }
                            });
                        }

                        // Trims, cuts to 20 characters, then trims again so the cut leaves no
                        // trailing space. For example, " Alexandra the Great Reader " becomes
                        // "Alexandra the Great Reader" (26), is cut to "Alexandra the Great " and
                        // ends as "Alexandra the Great" (19).
                        if(WPAPIPatientManager.canSetNickname() && pref.nickname != null){
                                String cleanNick = pref.nickname.trim();
                                if(cleanNick.length() > 20){
                                    cleanNick = cleanNick.substring(0, 20).trim();
                                }
                                WPAPIPatientManager.setNickname(patient, cleanNick, new WPAPIPatientManager.IWPOnChangeNicknameListener() {
                                    @Override
                                    public void onSucceeded() {
                                        Log.i("SetNickname", "Succeeded.");
                                    }

                                    @Override
                                    public void onFailed(WPError error) {
                                        Log.i("SetNickname", "Failed: " + error.getMessage());
                                    }
                                });
                            }
                        }
                    })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return  builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the TypedArray the adapter owns; the null and instanceof checks skip this when
        // the color section was never set up. Nulling the field afterwards stops a second destroy
        // from recycling the same array again.
        if (colorSpinner != null && colorSpinner.getAdapter() instanceof ColorAdapter) {
            ((ColorAdapter) colorSpinner.getAdapter()).colors.recycle();
        }
        colorSpinner = null;
    }

    /**
     * One row per TypedArray entry. getItem and getItemId return placeholders, so callers use
     * positions with getColor to get the actual color.
     */
    public class ColorAdapter extends BaseAdapter {

        LayoutInflater inflator;
        TypedArray colors;

        ColorAdapter(Context context, TypedArray colors){
            inflator = LayoutInflater.from(context);
            this.colors = colors;
        }

        @Override
        public int getCount() {
            return colors.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row fills its colorSelect view's background with the entry's color, so the
            // spinner shows swatches rather than text.
            view = inflator.inflate(R.layout.spinner_color, null);
            view.findViewById(R.id.colorSelect).setBackgroundColor(getColor(i));

            return view;
        }

        @ColorInt
        int getColor(int i){
            // Entries that cannot be read as a color fall back to -1, which as an ARGB int is
            // opaque white.
            return colors.getColor(i, -1);
        }
    }
}
