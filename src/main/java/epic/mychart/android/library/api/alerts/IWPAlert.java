package epic.mychart.android.library.api.alerts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * The interface for any type of alert.
 */
public interface IWPAlert {

    /**
     * The patient the alert is for.
     */
    IWPPatient getPatient();

    /**
     * The count of the alert, if it is a multi-part alert.
     */
    int getCount();

    /**
     * The display string for the alert.
     */
    @Nullable
    String getDisplayString(@NonNull final Context context);

}
