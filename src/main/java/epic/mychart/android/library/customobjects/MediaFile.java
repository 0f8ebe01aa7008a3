/*
 * Describes an ExternalFile as an attachment by gathering its path, size in kilobytes, upper-case
 * extension and a display description. The constructor first asks the media store, through a
 * cursor for the file URI. When no cursor comes back, it reads the File itself instead. The
 * attachment type is not derived here and stays null until setType is called. Both URIs are
 * delegated to the wrapped ExternalFile.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.io.File;
import java.util.Locale;

public class MediaFile {
    private ExternalFile _externalFile;
    private String _filePath = "";
    private long _kilobytes = -1;
    private String _extension = "";
    private String _description = "";
    private Attachment.AttachmentType _type;

    public MediaFile(@NonNull Context context, @NonNull ExternalFile externalFile) {
        setExternalFile(externalFile);
        Cursor cursor = DeviceUtil.getMediaCursor(externalFile.fileUri(), context);
        if (cursor != null) {
            setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            // SIZE is in bytes, and integer division rounds down, so 2047 bytes gives 1 kilobyte.
            setKilobytes(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE)) / 1024);
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // If the MIME type maps to no extension, both extension and description keep their
            // empty defaults. Otherwise the description prefers DISPLAY_NAME and falls back to
            // TITLE when that is empty.
            if (!StringUtil.isNullOrEmpty(ext)) {
                setExtension(ext.toUpperCase(Locale.US));
                setDescription(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                if (StringUtil.isNullOrEmpty(getDescription())) {
                    setDescription(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)));
                }
            }
            cursor.close();
        } else {
            // The description becomes the whole file name, for example 1000.jpg. The extension is
            // the upper-cased text after the last period, JPG. A name ending in a period gives an
            // empty extension, and a name with no period keeps the empty default.
            File file = externalFile.getFile();
            setFilePath(file.getPath());
            String fileName = file.getName();
            int periodPos = fileName.lastIndexOf(".");
            setDescription(fileName);
            if (periodPos > -1 && periodPos < fileName.length()) {
                setExtension(fileName.substring(periodPos + 1).toUpperCase(Locale.US));
            }
            setKilobytes(file.length() / 1024);
        }
    }

    private void setExternalFile(ExternalFile externalFile) {
        _externalFile = externalFile;
    }

    public String getFilePath() {
        return _filePath;
    }

    private void setFilePath(String path) {
        _filePath = path;
    }

    public long getKilobytes() {
        return _kilobytes;
    }

    private void setKilobytes(long kilobytes) {
        _kilobytes = kilobytes;
    }

    public String getExtension() {
        return _extension;
    }

    private void setExtension(String extension) {
        _extension = extension;
    }

    public String getDescription() {
        return _description;
    }

    private void setDescription(String description) {
        _description = description;
    }

    public void setType(Attachment.AttachmentType type) {
        _type = type;
    }

    public Attachment.AttachmentType getType() {
        return _type;
    }

    public Uri getFileUri() {
        return _externalFile.fileUri();
    }

    /**
     * Returns a file URI below Android N and a FileProvider URI from N on, as
     * ExternalFile.contentUri decides.
     */
    public Uri getContentUri(@NonNull Context context) {
        return _externalFile.contentUri(context);
    }

}
