/*
 * Shares SDK settings across the app: a platform subclass sets the static instance and opens a
 * properties stream, which load reads. The getters then read keys from those properties. Texts,
 * allowed app-to-app prefixes and response key names are not stored here; they are read on each
 * call from the profile held by ConfigManager.
 */
package sdk.core.common.base.context;

import app.config.parser.compatibility.ActivationResponse;
import app.config.parser.request.CommandRequest;
import app.config.parser.text.TextContent;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import sdk.core.common.base.exceptions.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * The SDK's shared context: the static properties the platform subclass opens (the server URL,
 * the key part, the key and storage modes) and the profile's general texts and protocol names.
 */
public abstract class SdkContext {
    protected static SdkContext instance;

    private final Properties properties = new Properties();

    /**
     * The installed context, or null before a platform subclass is installed.
     */
    public static SdkContext getInstance() {
        return instance;
    }

    /**
     * Reads the static properties.
     */
    public void load() throws SdkException, IOException {
        // Try-with-resources closes the stream even when loading fails; load must run before the
        // property getters, which return null until then.
        try (InputStream is = openStaticProperties()) {
            properties.load(is);
        }
    }

    protected String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * The settings and texts the SDK runs with: this context.
     */
    public SdkContext getConfiguration() {
        return this;
    }

    /**
     * A key missing from the properties gives null.
     */
    public String getServerUrl() {
        return getProperty("serverUrl");
    }

    public String getKeyPart() {
        return getProperty("keyPart");
    }

    /**
     * Boolean.parseBoolean gives true only for the text true, in any letter case, so a missing key
     * or any other value means false.
     */
    public boolean isAlternateKeyMode() {
        return Boolean.parseBoolean(getProperty("alternateKeyMode"));
    }

    /**
     * Whether storage of the older formats is looked for when the current one is empty.
     */
    public boolean isEnabled() {
        return Boolean.parseBoolean(getProperty("legacyStorageEnabled"));
    }

    /**
     * The domain of instances stored without one, or null.
     */
    public String getDefaultDomain() {
        return getProperty("defaultDomain");
    }

    /**
     * A general text of the profile by its id.
     */
    public TextContent getMessage(String id) {
        return ConfigManager.getContext().getGeneral().getMessage(id);
    }

    public List<CommandRequest> getAllowedPrefixes() {
        return ConfigManager.getContext().getGeneral().getApp2AppUrls();
    }

    /**
     * The four key getters return the names that the profile's backward compatibility section
     * gives for the message, return code, server time and xfad fields of an activation response.
     */
    public String getMessageKey() {
        return responseKeys().getMessage();
    }

    public String getReturnCodeKey() {
        return responseKeys().getRetCode();
    }

    public String getServerTimeKey() {
        return responseKeys().getServerTime();
    }

    public String getXfadKey() {
        return responseKeys().getXfad();
    }

    private ActivationResponse responseKeys() {
        return ConfigManager.getContext().getBackwardCompatibility().getActivationResponse();
    }

    protected abstract InputStream openStaticProperties() throws SdkException;
}
