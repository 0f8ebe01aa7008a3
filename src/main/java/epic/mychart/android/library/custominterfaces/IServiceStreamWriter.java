package epic.mychart.android.library.custominterfaces;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of a web service request straight into the connection's stream.
 */
public interface IServiceStreamWriter
{
    /**
     * Writes the request body.
     * @param outputStream The stream of the request.
     */
    void writeToOuputStream(OutputStream outputStream) throws IOException;
}
