/*
 * Creates uniquely named empty files in a permanent or temporary folder at the external storage
 * root and exposes them as file or content URIs so other apps can open them. copyFromUri builds an
 * ExternalFile and fills it from a content URI, recompressing JPEG and PNG images and copying
 * other data byte for byte. The URIs are computed lazily and cached. The file and both cached URIs
 * travel through a Parcel so the object can be passed between components.
 */
package epic.mychart.android.library.customobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import epic.mychart.android.library.utilities.GenericUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UriUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file created in an external directory so that it can be read (and passed to other apps) on Android N+
 *
 */
public class ExternalFile implements Parcelable
{
    /**
     * Each constant names the child folder, under the external storage root, that getDirectory
     * uses for files of that kind.
     */
    public enum FileType
    {
        PERMANENT
        {
            String getChildPath() {
                return "mychartperm";
            }
        },
        TEMPORARY
        {
            String getChildPath() {
                return "mycharttemp";
            }
        };
        abstract String getChildPath();
    }

    @NonNull
    public static File getDirectory(@NonNull FileType type) {
        // The result of mkdirs is ignored, so the directory is returned even if it could not be
        // made; a missing directory then makes createNewFile in the constructor throw, which
        // leaves the file uncreated.
        File directory = new File(Environment.getExternalStorageDirectory(), type.getChildPath());
        directory.mkdirs();
        return directory;
    }

    /**
     * Returns null when the file cannot be created, the URI cannot be opened or a read or write
     * fails; a file already created before such a failure is not deleted.
     */
    public static ExternalFile copyFromUri(@NonNull Context context, @NonNull FileType type, @NonNull Uri uri) {
        String extension = UriUtil.getFileExtension(context, uri);
        ExternalFile file = new ExternalFile(type, extension);
        if (!file.isCreated()) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        AssetFileDescriptor assetFileDescriptor = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");
            if (assetFileDescriptor == null) {
                return null;
            }
            inputStream = assetFileDescriptor.createInputStream();
            outputStream = new FileOutputStream(file.getFile());
            // Only the extensions jpeg, jpg and png, compared without case, are decoded and
            // recompressed; every other type is copied raw.
            boolean isImage = (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg"));
            boolean isPng = extension.equalsIgnoreCase("png");
            boolean isImageSaved = false;
            if (isImage || isPng) {
                Bitmap bm = BitmapFactory.decodeStream(inputStream);
                if (bm != null) {
                    // Android ignores the quality value for PNG, so it only changes JPEG output.
                    int quality = 25; //The effect of quality is unclear, but does impact file size.
                    isImageSaved = bm.compress((isImage ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG), quality, outputStream);
                }
            }
            // Reached when the data is not an image, could not be decoded, or compress returned
            // false. For images, decodeStream has already consumed part of the stream, so a fresh
            // one is opened before the raw bytes are copied.
            if (!isImageSaved) {
                if (isImage || isPng) {
                    GenericUtil.closeCloseable(inputStream);
                    inputStream = contentResolver.openInputStream(uri);
                    if (inputStream == null) {
                        return null;
                    }
                }
                byte[] buffer = new byte[8192];
                int bytesRead;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            GenericUtil.closeCloseable(outputStream);
            GenericUtil.closeCloseable(inputStream);
            // AssetFileDescriptor implements Closeable only from API level 19, so it is closed
            // here only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                GenericUtil.closeCloseable(assetFileDescriptor);
            }
        }

        return file;
    }

    private File _file;

    private Uri _fileUri;
    
    private Uri _contentUri;

    /**
     * The name is the current time in milliseconds plus the extension. For example, " JPG "
     * becomes ".jpg", so a file created at millisecond 1000 is named 1000.jpg, and if that name
     * exists, 1001.jpg is tried next. createNewFile checks and creates in one step, so two
     * instances never share a name. An IOException leaves _file null, which isCreated reports.
     */
    public ExternalFile(@NonNull FileType type, String extension) {
        String fileExt = (StringUtil.isNullOrEmpty(extension) ? "" : "." + StringUtil.usLowerCase(extension.trim()));
        File directory = ExternalFile.getDirectory(type);
        long time = System.currentTimeMillis();
        _file = new File(directory, time + (fileExt));
        try {
            while (!_file.createNewFile()) {
                time++;
                _file = new File(directory, time + (fileExt));
            }
        } catch (IOException e) {
            _file = null;
        }
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other mixes up the values.
     */
    protected ExternalFile(Parcel in) {
        _file = (File) in.readSerializable();
        _fileUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        _contentUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
    }

    public boolean isCreated() {
        return _file != null;
    }

    public File getFile() {
        return _file;
    }

    /**
     * Package-private. Returns null for an uncreated file; otherwise it builds the file URI once
     * and caches it.
     */
    Uri fileUri() {
        if (_file == null) {
            return null;
        }
        if (_fileUri == null) {
            _fileUri = Uri.fromFile(_file);
        }
        return _fileUri;
    }

    /**
     * Below Android N a plain file URI is returned. From N on, a FileProvider URI is built with
     * the authority packageName + ".fileprovider", which must match a provider the app declares,
     * and is then cached. The context is used only for that first build.
     */
    public Uri contentUri(@NonNull Context context) {
        if (_file == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return fileUri();
        }
        if (_contentUri == null) {
            _contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", _file);
        }
        return _contentUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both cached URIs are written even when null, so a restored object reuses them instead of
        // rebuilding them.
        dest.writeSerializable(_file);
        dest.writeParcelable(_fileUri, flags);
        dest.writeParcelable(_contentUri, flags);
    }

    public static final Creator<ExternalFile> CREATOR = new Creator<ExternalFile>() {
        @Override
        public ExternalFile createFromParcel(Parcel in) {
            return new ExternalFile(in);
        }

        @Override
        public ExternalFile[] newArray(int size) {
            return new ExternalFile[size];
        }
    };
}
