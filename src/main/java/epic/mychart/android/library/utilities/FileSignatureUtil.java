package epic.mychart.android.library.utilities;

import epic.mychart.android.library.customobjects.MediaFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks that a file's content is of the kind its extension claims, by the signature ("magic
 * number") at the start of the file.
 */
public final class FileSignatureUtil {

    /**
     * How many bytes of a file are read to find its signature.
     */
    private static final int HEADER_LENGTH = 16;

    /**
     * Known signatures by upper-case extension. A signature is a byte offset and the bytes
     * expected there; a file matches an extension if it starts with any of its signatures.
     */
    private static final Map<String, List<Signature>> SIGNATURES = new HashMap<>();

    static {
        List<Signature> jpeg = Collections.singletonList(new Signature(0, 0xFF, 0xD8, 0xFF));
        SIGNATURES.put("JPG", jpeg);
        SIGNATURES.put("JPEG", jpeg);
        SIGNATURES.put("JPE", jpeg);
        SIGNATURES.put("PNG", Collections.singletonList(new Signature(0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)));
        SIGNATURES.put("GIF", Arrays.asList(new Signature(0, "GIF87a"), new Signature(0, "GIF89a")));
        SIGNATURES.put("BMP", Collections.singletonList(new Signature(0, "BM")));
        List<Signature> tiff = Arrays.asList(new Signature(0, 0x49, 0x49, 0x2A, 0x00), new Signature(0, 0x4D, 0x4D, 0x00, 0x2A));
        SIGNATURES.put("TIF", tiff);
        SIGNATURES.put("TIFF", tiff);
        // ISO base media files (MP4, QuickTime, 3GP, HEIF) have a box type at byte 4.
        List<Signature> isoMedia = Arrays.asList(new Signature(4, "ftyp"), new Signature(4, "moov"),
                new Signature(4, "mdat"), new Signature(4, "wide"), new Signature(4, "free"), new Signature(4, "skip"));
        SIGNATURES.put("MP4", isoMedia);
        SIGNATURES.put("M4V", isoMedia);
        SIGNATURES.put("MOV", isoMedia);
        SIGNATURES.put("QT", isoMedia);
        SIGNATURES.put("3GP", isoMedia);
        SIGNATURES.put("3G2", isoMedia);
        SIGNATURES.put("HEIC", isoMedia);
        SIGNATURES.put("HEIF", isoMedia);
        SIGNATURES.put("AVI", Collections.singletonList(new Signature(8, "AVI ")));
        List<Signature> asf = Collections.singletonList(new Signature(0, 0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11));
        SIGNATURES.put("WMV", asf);
        SIGNATURES.put("ASF", asf);
        List<Signature> mpeg = Arrays.asList(new Signature(0, 0x00, 0x00, 0x01, 0xBA), new Signature(0, 0x00, 0x00, 0x01, 0xB3));
        SIGNATURES.put("MPG", mpeg);
        SIGNATURES.put("MPEG", mpeg);
        List<Signature> matroska = Collections.singletonList(new Signature(0, 0x1A, 0x45, 0xDF, 0xA3));
        SIGNATURES.put("MKV", matroska);
        SIGNATURES.put("WEBM", matroska);
        SIGNATURES.put("FLV", Collections.singletonList(new Signature(0, "FLV")));
        SIGNATURES.put("WEBP", Collections.singletonList(new Signature(8, "WEBP")));
        SIGNATURES.put("PDF", Collections.singletonList(new Signature(0, "%PDF")));
    }

    private FileSignatureUtil() {
    }

    /**
     * Checks the file's content against its own extension. An extension with no known signature
     * cannot be checked and passes.
     *
     * @return true if the content matches the extension; false if it does not or the file cannot
     * be read.
     */
    public static boolean DoesFileSignatureMatchExtension(MediaFile mediaFile) {
        String extension = normalize(mediaFile.getExtension());
        if (!SIGNATURES.containsKey(extension)) {
            return true;
        }
        byte[] header = readHeader(mediaFile);
        return header != null && matches(header, extension);
    }

    /**
     * Checks whether the file's content is of one of the allowed kinds, whatever its extension.
     *
     * @param allowedExtensions The extensions allowed, in any case.
     * @return true if the content matches the signature of an allowed extension.
     */
    public static boolean IsFileSignatureInAllowedExtensions(MediaFile mediaFile, List<String> allowedExtensions) {
        if (allowedExtensions == null || allowedExtensions.isEmpty()) {
            return false;
        }
        byte[] header = readHeader(mediaFile);
        if (header == null) {
            return false;
        }
        for (String allowedExtension : allowedExtensions) {
            String extension = normalize(allowedExtension);
            if (SIGNATURES.containsKey(extension) && matches(header, extension)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String extension) {
        if (extension == null) {
            return "";
        }
        String trimmed = extension.trim();
        if (trimmed.startsWith(".")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed.toUpperCase(Locale.US);
    }

    private static boolean matches(byte[] header, String extension) {
        for (Signature signature : SIGNATURES.get(extension)) {
            if (signature.matches(header)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the first bytes of the file (fewer for a short file), or null if it cannot be read.
     */
    private static byte[] readHeader(MediaFile mediaFile) {
        if (StringUtil.isNullOrEmpty(mediaFile.getFilePath())) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = new FileInputStream(mediaFile.getFilePath());
            byte[] buffer = new byte[HEADER_LENGTH];
            int length = 0;
            int read;
            while (length < HEADER_LENGTH && (read = stream.read(buffer, length, HEADER_LENGTH - length)) != -1) {
                length += read;
            }
            return Arrays.copyOf(buffer, length);
        } catch (IOException e) {
            return null;
        } finally {
            GenericUtil.closeCloseable(stream);
        }
    }

    private static final class Signature {
        private final int _offset;
        private final byte[] _bytes;

        Signature(int offset, int... bytes) {
            _offset = offset;
            _bytes = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                _bytes[i] = (byte) bytes[i];
            }
        }

        Signature(int offset, String ascii) {
            _offset = offset;
            _bytes = ascii.getBytes(StandardCharsets.US_ASCII);
        }

        boolean matches(byte[] header) {
            if (header.length < _offset + _bytes.length) {
                return false;
            }
            for (int i = 0; i < _bytes.length; i++) {
                if (header[_offset + i] != _bytes[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
