package epic.mychart.android.library.api.patient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;

/**
 * This interface is the generic interface for a single Patient object to be displayed in an app.
 */

public interface IWPPatient extends IPEPatient, IPEPatientIndex {
    /**
     * Gets the patient's name
     *
     * @return The patient's name
     */
    String getName();

    /**
     * Gets the patient's nickname
     *
     * @return The patient's nickname that he/she has set
     */
    @Override
    String getNickname();

    /**
     * Gets the patient's assigned color
     *
     * @param context The Android Context used to obtain local resources.
     * @return The integer representation of the color assigned to the patient
     */
    @ColorInt
    int getColor(@NonNull Context context);

    /**
     * Gets the patient's account ID
     *
     * @return The patient's account identifier
     */
    String getAccountId();

    /**
     * Gets the photo that belongs to the patient
     *
     * @param context The Android Context used to obtain local resources.
     * @return The bitmap representation of the graphic used as the patient's photo
     */
    @Nullable
    Bitmap getPhoto(@NonNull Context context);

    /**
     * Gets the recommended display photo for the patient.
     *
     * @param context The Android Context used to obtain local resources.
     * @return The recommended Drawable to display for the patient.
     */
    @NonNull
    Drawable getDisplayPhoto(@NonNull Context context);
}
