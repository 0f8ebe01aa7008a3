package epic.mychart.android.library.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

/**
 * Contains utility functions for manipulating Uri objects
 *
 */
public final class UriUtil {

    private UriUtil(){}

    /**
     * Gets the file extension of the content referenced by the specified URI.
     * <p>
     *     The file extension may be an empty string if the underlying content provider is not
     *     known by the MIME type map or does not store the file extension in the database.
     * </p>
     * @param context The Context to access a content provider.
     * @param uri The Uri to get the file extension of.
     * @return Returns a String representing the file's extension in all lower case characters.e.g.
     *  <code>"pdf"</code>.
     */
    public static String getFileExtension(@NonNull Context context, @NonNull Uri uri)
    {
        // Tries three sources in turn: the provider's MIME type, the display name, then the URI
        // text. Each later source is used only while the result is still null or empty.
        String fileExtension = "";
        Cursor cursor = DeviceUtil.getMediaCursor(uri, context);
        if (cursor != null)
        {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
            if (columnIndex >= 0) {
                String mimeType = cursor.getString(columnIndex);
                // A MIME type that MimeTypeMap does not know leaves this null or empty, which
                // sends control to the display name below.
                fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            if(StringUtil.isNullOrEmpty(fileExtension))
            {
                columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if(columnIndex >= 0)
                {
                    String fileName = cursor.getString(columnIndex);
                    if(!StringUtil.isNullOrEmpty(fileName))
                    {
                        int extensionIndex = fileName.lastIndexOf(".");
                        // The dot must be neither first nor last, so ".profile" and "scan." give
                        // nothing, while "scan.PDF" gives "PDF", lowercased to "pdf" on return.
                        if(extensionIndex > 0 && extensionIndex < fileName.length() - 1) {
                            fileExtension = fileName.substring(extensionIndex + 1);
                        }
                    }
                }
            }
            cursor.close();
        }
        if (StringUtil.isNullOrEmpty(fileExtension))
        {
            fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        return StringUtil.usLowerCase(fileExtension).trim();
    }

    /**
     * Parses an id from the given URI.
     * @param uri The URI to parse an id from.
     * @return the ID from uri, or -1 if none could be found.
     */
    public static long parseId(Uri uri){
        try {
            // A URI whose last segment is numeric, e.g. one ending in /42, gives 42. A non-numeric
            // last segment throws NumberFormatException.
            return ContentUris.parseId(uri);
        }
        catch (NumberFormatException e){   // Fall back to the last path segment, e.g. "1234.jpg"
            String lastPathSegment = uri.getLastPathSegment();
            if(!StringUtil.isNullOrEmpty(lastPathSegment)){
                int lastIndexOfDot = lastPathSegment.lastIndexOf(".");
                if(lastIndexOfDot > 0){    //Ensure exists.  We don't care about 0- that means the id is probably blank
                    try{
                        // Only the text before the last dot is parsed, so "1.2.jpg" tries "1.2",
                        // fails, and yields -1.
                        return Long.parseLong(lastPathSegment.substring(0, lastIndexOfDot));    //We have an ID!
                    }
                    catch(NumberFormatException ignore){}   //Still can't parse it!
                }
            }
        }
        return -1;
    }





}
