/*
 * Holds a server response's status code, body stream and content type as values fixed at
 * construction.
 */
package core.sdk.app.common.model.http;

import java.io.InputStream;

/**
 * A server's answer: its status, body and content type (0 other, 1 xml, 2 json).
 */
public class HttpResponse {
    private final int statusCode;
    /**
     * The stream is stored unread; nothing here reads or closes it, so that falls to the code that
     * calls getInputStream.
     */
    private final InputStream inputStream;
    private final int contentType;

    public HttpResponse(int statusCode, InputStream inputStream, int contentType) {
        this.statusCode = statusCode;
        this.inputStream = inputStream;
        this.contentType = contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public int getContentType() {
        return contentType;
    }
}
