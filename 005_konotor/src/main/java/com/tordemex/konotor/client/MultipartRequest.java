package com.tordemex.konotor.client;

import android.content.Context;

import com.tordemex.konotor.client.http.HttpClient;
import com.tordemex.konotor.client.http.HttpResult;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.service.BacklogTask;
import com.tordemex.konotor.service.BacklogTaskFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import lombok.SneakyThrows;

/**
 * Streams a multipart/form-data POST straight to the connection as parts are added. Construct it,
 * add fields in the order they should appear, then call execute exactly once.
 */
public class MultipartRequest {
    private String boundary;
    private static final String CRLF = "\r\n";
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data. The throws clause lets modules that borrow this source
     * without running Lombok compile it too.
     */
    @SneakyThrows
    public MultipartRequest(String requestURL, String charset) throws IOException {
        this.charset = charset;


        // creates a unique boundary based on time stamp
        boundary = "***" + System.currentTimeMillis() + "***";
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        // For HttpURLConnection, enabling output turns the default GET into POST.
        connection.setDoOutput(true); // indicates POST method
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects the request, so the Content-Type header and the other
        // settings must be set before this line.
        outputStream = connection.getOutputStream();
        // Autoflush only applies to println, not append, which is why each writer use below ends
        // with an explicit flush.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public final void addFormField(String name, String value) {
        writer.append("--" + boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(CRLF);
        writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF);
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws FileNotFoundException
     */
    private void addFileField(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        InputStream inputStream = new FileInputStream(uploadFile);
        addFilePart(fieldName, fileName, inputStream, null);
    }

    /**
     * Adds a file section read from the stream; a null stream adds nothing, and a null MIME type
     * adds no Content-Type line.
     */
    @SneakyThrows
    public final void addFilePart(String fieldName, String fileName, InputStream inputStream, String mimeType) throws IOException {
        // A null stream adds nothing, so the file part is optional.
        if(inputStream == null) return;

        writer.append("--" + boundary).append(CRLF);
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append(CRLF);
        if (mimeType != null) writer.append("Content-Type: " + mimeType).append(CRLF);
        writer.append("Content-Transfer-Encoding: binary").append(CRLF);
        writer.append(CRLF);
        // Flushes the buffered header text before raw bytes go to outputStream; otherwise the
        // header would land after the file data.
        writer.flush();

        byte[] buffer = new byte[4096];
        int bytesRead = -1;

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            // Closes the caller's stream once its bytes are copied, or when the copy fails.
            inputStream.close();
        }

        // Ends the file part so the next boundary starts on its own line.
        writer.append(CRLF);
        writer.flush();
    }

    /**
     * Adds a header field to the request.
     *
     * @param name  - name of the header field
     * @param value - value of the header field
     */
    private void writeHeader(String name, String value) {
        writer.append(name + ": " + value).append(CRLF);
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response with the body stream and the status code
     */
    public final HttpResult execute() {
        try {

            // Writes the closing "--boundary--" delimiter. Closing the writer also closes the
            // request body, so no part can be written after this.
            writer.append(CRLF).flush();
            writer.append("--" + boundary + "--").append(CRLF);
            writer.close();
            InputStream body = HttpClient.openStream(connection);

            HttpResult response = new HttpResult();
            response.setBody(body);
            // Reading the code waits until the server has answered the complete body.
            response.setStatusCode(connection.getResponseCode());
            return response;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MultipartRequest() {}

    // Builds the backlog task that handles the entry's type
    public static BacklogTask createService(BacklogEntry entry, Context context) {
        return BacklogTaskFactory.create(entry, context);
    }
}
