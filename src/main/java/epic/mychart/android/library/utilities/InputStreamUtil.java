package epic.mychart.android.library.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A library utility class for reading streams.
 */
public final class InputStreamUtil {

    private static final int BUFFER_SIZE = 8192;

    private InputStreamUtil() {
    }

    /**
     * Reads the stream to its end. The stream is left open.
     *
     * @return all the bytes read.
     */
    public static byte[] getByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
