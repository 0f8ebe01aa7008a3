package epic.mychart.android.library.googlefit;

import android.support.v4.app.Fragment;

import epic.mychart.android.library.utilities.Storage;

import java.util.HashSet;
import java.util.Set;

/**
 * The connections screen for Google Fit. It keeps, on the device, the row types the patient chose
 * not to sync, so the patient is not asked about them again.
 */
public class GoogleFitLinksFragment extends Fragment
{
    private static final String KEY_DISABLED_ROWS = "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_DISABLED_ROWS";

    /**
     * @return A new set holding the row types the patient chose not to sync. Changing it does not
     * change what is stored.
     */
    public static Set<Integer> getDisabledRowsFromStorage()
    {
        Set<Integer> rows = new HashSet<>();
        for (String row : Storage.getApplicationHashSet(KEY_DISABLED_ROWS))
        {
            rows.add(Integer.valueOf(row));
        }
        return rows;
    }

    /**
     * Stores the row types the patient chose not to sync, replacing those stored before.
     *
     * @param rows The row types.
     */
    public static void setDiabledRowsFromStorage(Set<Integer> rows)
    {
        Set<String> values = new HashSet<>();
        for (Integer row : rows)
        {
            values.add(String.valueOf(row));
        }
        Storage.setApplicationStringSet(KEY_DISABLED_ROWS, values);
    }
}
