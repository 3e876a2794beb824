/*
 * Runs HTTP requests for the network manager. createConnection opens a connection for a
 * CommandRequest, sets timeouts and the method, writes an optional POST body, and returns an
 * HttpResponse holding the status code, the buffered response stream and a coarse content type.
 * The connection and the stream stay in fields so that closeConnection can release them later.
 * Calling createConnection again before closeConnection replaces both fields.
 */
package app.security.client;

import android.util.Base64;

import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;

import core.sdk.app.common.model.http.HttpResponse;
import app.config.parser.request.CommandRequest;
import app.core.client.base.errors.DigipassException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpRequestExecutor extends AbstractNetworkManager {
    /**
     * Set by createConnection and cleared by closeConnection; this is the only state shared
     * between the two calls.
     */
    private HttpURLConnection connection = null;
    private InputStream responseStream;

    public static void install() {
        instance = new HttpRequestExecutor();
    }

    @Override
    protected void closeConnection() throws DigipassException {
        // The response stream is closed first; then the connection is disconnected and its field
        // cleared.
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (IOException exc) {
                throw new DigipassException("Unable to finalize the HTTP request.", exc);
            }
        }
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    @Override
    protected HttpResponse createConnection(CommandRequest request, String value) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        String requestUrl = request.getUrl();
        URL httpUrl = new URL(requestUrl);
        connection = (HttpURLConnection) httpUrl.openConnection();
        // Both timeouts are 60000 ms, one minute for connecting and one for reading.
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(request.getMethod());

        boolean secured = request.getUrl().startsWith("https");
        if (secured && ConfigManager.getInstance().getSettings().isCertificateValidationDisabled()) {
            TrustManager[] managers = new TrustManager[]{new TrustAllTrustManager()};
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, managers, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ctx.getSocketFactory());
        }

        String bodyType = null;
        // Only POST requests get a content type, headers and body; other methods go out with the
        // connection defaults.
        if ("POST".equals(request.getMethod())) {
            int type = request.getContentType();
            // Content type code 0 is form data, 1 is XML, and 2 is JSON with a Basic Authorization
            // header. Any other code leaves bodyType null.
            switch (type) {
                case 0:
                    bodyType = "application/x-www-form-urlencoded; charset=utf-8";
                    break;
                case 1:
                    bodyType = "application/xml; charset=utf-8";
                    break;
                case 2:
                    // The value becomes the user part with an empty password, so "abc" is sent as
                    // the Base64 of "abc:". NO_WRAP keeps the encoded text on one line, so the
                    // header has no line breaks.
                    String credentials = value + ":"; //$NON-NLS-1$
                    int flags = Base64.NO_WRAP;
                    String encoded = Base64.encodeToString(credentials.getBytes(), flags);
                    connection.setRequestProperty("Authorization", "Basic " + encoded);
                    bodyType = "application/json; charset=utf-8";
                    break;
                default:
                    break;
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", bodyType);
            connection.setRequestProperty("Accept", "*/*");
            String body = request.getBody();
            // A null body sends no bytes even though output is enabled. The body is encoded as
            // UTF-8 to match the charset in the content type.
            if (body != null) {
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                byte[] bodyBytes = body.getBytes("UTF-8");
                out.write(bodyBytes);
                out.flush();
                out.close();
            }
        }
        // Getting the input stream completes the request. For error status codes,
        // HttpURLConnection throws an IOException here, so the caller gets an exception instead of
        // an HttpResponse.
        responseStream = new BufferedInputStream(connection.getInputStream());
        String respType = connection.getContentType();
        // 0: unknown, 1: XML (also when no content type is given), 2: JSON
        int responseType = 0;
        if (respType == null || respType.contains("xml")) {
            responseType = 1;
        } else if (respType.contains("json")) {
            responseType = 2;
        }
        return new HttpResponse(connection.getResponseCode(), responseStream, responseType);
    }
}
