package epic.mychart.android.library.api.general;

import java.util.Date;

/**
 * An interface used to provide basic provider information.
 */
public interface IWPProvider {
    /**
     * Used as the provider's name.
     */
    String getName();

    /**
     * Used as the provider's MyChart ID.
     */
    String getId();

    /**
     * Used as the provider's photo URL.
     */
    String getPhotoUrl();

    /**
     * Used as the provider's PCP type.
     * Can be null if irrelevant.
     */
    String getPcpType();

    /**
     * Used as a flag of whether the provider is the patient's PCP.
     * Can be false if irrelevant.
     */
    boolean isPcp();

    /**
     * Used as the provider's drop date.
     * Can be null if irrelevant.
     */
    Date getOutOfContactEndDate();
}
