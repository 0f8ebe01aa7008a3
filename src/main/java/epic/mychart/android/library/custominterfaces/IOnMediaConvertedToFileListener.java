package epic.mychart.android.library.custominterfaces;

import java.io.IOException;

import epic.mychart.android.library.customobjects.MediaFile;

/**
 * Listens for a media item to be copied into a file.
 */
public interface IOnMediaConvertedToFileListener
{
    /**
     * Called on the background thread once the media has been written to a file.
     * @param mediaFile The media file, now with its file path.
     */
    void onConverted(MediaFile mediaFile);

    /**
     * Called on the UI thread after {@link #onConverted(MediaFile)}.
     * @param mediaFile The media file, now with its file path.
     */
    void onConvertedOnUi(MediaFile mediaFile);

    /**
     * Called when the media could not be written to a file.
     * @param exception The error that stopped the conversion.
     */
    void onFailConverted(IOException exception);
}
