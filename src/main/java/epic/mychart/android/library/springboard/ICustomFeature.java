package epic.mychart.android.library.springboard;

import android.graphics.Bitmap;

import epic.mychart.android.library.api.patient.IWPPatient;

/**
 * A springboard tile defined by the server rather than built into the library.
 */
public interface ICustomFeature extends IFeature
{
    /**
     * Returns whether the patient has any of the security points the feature lists (or it lists
     * none).
     */
    boolean hasSecurityForPatient(IWPPatient patient);

    /**
     * Returns whether the feature holds everything its type needs to be shown.
     */
    boolean isValidFeature();

    /**
     * Sets the image downloaded from {@link #getImageUrl()}.
     */
    void setFeatureImage(Bitmap bitmap);

    /**
     * Returns the image downloaded for the feature, or null if none was loaded.
     */
    Bitmap getFeatureImage();

    /**
     * Returns the URL of the feature's image.
     */
    String getImageUrl();

    /**
     * Returns the version of the feature's image, which changes whenever the image does.
     */
    int getImageVersion();
}
