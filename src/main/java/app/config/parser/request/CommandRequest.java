/*
 * Holds one request as plain values set one by one; the URL is written through setValue and read
 * through getUrl. contentType is 0 until set, and copy gives a separate object, so a request can
 * be filled in without changing the profile's own.
 */
package app.config.parser.request;

/**
 * A server request from the profile: method, URL, body and its content type (0 form, 1 xml, 2 json).
 */
public class CommandRequest {
    private String method;
    private String url;
    private int contentType;
    private String body;
    private boolean fullTemplate;

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setValue(String value) {
        this.url = value;
    }

    public String getUrl() {
        return url;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * A request of its own with the same method, URL, body and content type, to fill in.
     */
    public CommandRequest copy() {
        // Copies four fields; fullTemplate is not copied, so the copy starts with it false.
        CommandRequest request = new CommandRequest();
        request.setMethod(getMethod());
        request.setValue(getUrl());
        request.setBody(getBody());
        request.setContentType(getContentType());
        return request;
    }

    /**
     * Marks that the body is the app's whole request template rather than the profile's.
     */
    public void setFullTemplate(boolean fullTemplate) {
        this.fullTemplate = fullTemplate;
    }
}
