package epic.mychart.android.library.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import epic.mychart.android.library.messages.Attachment;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Writes a request body for the MyChart web services. Every element is in the service's namespace
 * (urn:Epic-com:MyChartMobile.20XX.Services), declared once as the default namespace of the root
 * element; elements of another namespace declare their own.
 * <p>
 * The document is kept in memory and read with {@link #toString()}, unless
 * {@link #setOutput(Writer)} sends it somewhere else (e.g. straight into a request stream).
 */
public class CustomXmlSerializer {

    private static final String ENCODING = "UTF-8";

    /**
     * Bytes read from a file for each piece of Base64 text; a multiple of 3, so the pieces join
     * into one Base64 text without padding in between.
     */
    private static final int IMAGE_CHUNK_SIZE = 3 * 1024;

    private final XmlSerializer _serializer;
    private final String _namespace;
    private StringWriter _stringWriter;

    /**
     * @param namespace The web service namespace the document's elements belong to.
     */
    public CustomXmlSerializer(CustomAsyncTask.Namespace namespace) {
        _namespace = XmlUtil.getEpicNamespace(namespace);
        _serializer = Xml.newSerializer();
        _stringWriter = new StringWriter();
        try {
            _serializer.setOutput(_stringWriter);
        } catch (IOException e) {
            // Setting a StringWriter as the output does not fail.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the document to the writer instead of keeping it in memory. Must be called before
     * {@link #startDocument()}.
     */
    public void setOutput(Writer writer) throws IOException {
        _stringWriter = null;
        _serializer.setOutput(writer);
    }

    //region Document

    public void startDocument() throws IOException {
        _serializer.startDocument(ENCODING, null);
        // The service namespace becomes the default namespace of the root element.
        _serializer.setPrefix("", _namespace);
    }

    /**
     * Closes any element still open and flushes the output.
     */
    public void endDocument() throws IOException {
        _serializer.endDocument();
    }

    public void flush() throws IOException {
        _serializer.flush();
    }

    /**
     * @return the document written so far, or "" when it goes to another output.
     */
    @Override
    public String toString() {
        if (_stringWriter == null) {
            return "";
        }
        try {
            _serializer.flush();
        } catch (IOException e) {
            // A StringWriter does not fail to flush.
        }
        return _stringWriter.toString();
    }
    //endregion

    //region Elements

    /**
     * Opens an element in the service namespace.
     */
    public void startTag(String name) throws IOException {
        _serializer.startTag(_namespace, name);
    }

    /**
     * Opens an element in another service's namespace, declared as the default namespace of the
     * element.
     */
    public void startTag(String name, CustomAsyncTask.Namespace namespace) throws IOException {
        String namespaceName = XmlUtil.getEpicNamespace(namespace);
        _serializer.setPrefix("", namespaceName);
        _serializer.startTag(namespaceName, name);
    }

    public void endTag(String name) throws IOException {
        _serializer.endTag(_namespace, name);
    }

    public void endTag(String name, CustomAsyncTask.Namespace namespace) throws IOException {
        _serializer.endTag(XmlUtil.getEpicNamespace(namespace), name);
    }

    /**
     * Writes an element with text in the service namespace, e.g. &lt;Name&gt;value&lt;/Name&gt;. A null
     * value gives an empty element.
     */
    public void writeTag(String name, String value) throws IOException {
        startTag(name);
        writeText(value);
        endTag(name);
    }

    /**
     * Writes an element with text in another service's namespace.
     */
    public void writeTag(String name, String value, CustomAsyncTask.Namespace namespace) throws IOException {
        startTag(name, namespace);
        writeText(value);
        endTag(name, namespace);
    }

    /**
     * Writes an element with text in any namespace, e.g. the serialization arrays namespace.
     *
     * @param namespaceUri          The namespace of the element.
     * @param useAsDefaultNamespace true to declare it as the element's default namespace
     *                              (xmlns="..."), false to give it a prefix (xmlns:n0="...").
     */
    public void writeTag(String name, String value, String namespaceUri, boolean useAsDefaultNamespace) throws IOException {
        if (useAsDefaultNamespace) {
            _serializer.setPrefix("", namespaceUri);
        }
        _serializer.startTag(namespaceUri, name);
        writeText(value);
        _serializer.endTag(namespaceUri, name);
    }

    private void writeText(String value) throws IOException {
        if (value != null) {
            _serializer.text(value);
        }
    }
    //endregion

    //region Binary content

    /**
     * Writes the image behind the Uri as Base64 text into the open element.
     *
     * @param flushAfterWrite Whether the output is flushed once the image is written, so a large
     *                        image leaves memory at once.
     */
    public void writeImageUri(Context context, Uri imageUri, boolean flushAfterWrite) throws IOException {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(imageUri);
            if (stream == null) {
                throw new IOException("Cannot open " + imageUri);
            }
            writeBase64(stream, IMAGE_CHUNK_SIZE, new byte[IMAGE_CHUNK_SIZE]);
        } finally {
            GenericUtil.closeCloseable(stream);
        }
        if (flushAfterWrite) {
            flush();
        }
    }

    /**
     * Writes the attachment's file as Base64 text into the open element, reading it a chunk at a
     * time so that large files need little memory.
     *
     * @param chunkSize The bytes read at a time; a multiple of 3 and no larger than the buffer.
     * @param buffer    The buffer to read into.
     */
    public void writeAttachment(ContentResolver contentResolver, int chunkSize, byte[] buffer, Attachment attachment) throws IOException {
        InputStream stream = null;
        try {
            if (attachment.getFileUri() != null) {
                stream = contentResolver.openInputStream(attachment.getFileUri());
            } else if (!StringUtil.isNullOrEmpty(attachment.getPath())) {
                stream = new FileInputStream(attachment.getPath());
            } else if (attachment.getData() != null) {
                stream = new ByteArrayInputStream(attachment.getData());
            }
            if (stream == null) {
                throw new IOException("The attachment has no content");
            }
            writeBase64(stream, chunkSize, buffer);
        } finally {
            GenericUtil.closeCloseable(stream);
        }
    }

    private void writeBase64(InputStream stream, int chunkSize, byte[] buffer) throws IOException {
        int length;
        while ((length = readFully(stream, buffer, chunkSize)) > 0) {
            _serializer.text(Base64.encodeToString(buffer, 0, length, Base64.NO_WRAP));
        }
    }

    /**
     * Fills the buffer with up to count bytes; only the last read of a stream gives fewer.
     */
    private static int readFully(InputStream stream, byte[] buffer, int count) throws IOException {
        int length = 0;
        int read;
        while (length < count && (read = stream.read(buffer, length, count - length)) != -1) {
            length += read;
        }
        return length;
    }
    //endregion
}
