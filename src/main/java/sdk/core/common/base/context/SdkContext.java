package sdk.core.common.base.context;

import sdk.core.common.base.exceptions.SdkException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's shared context: the static properties the platform subclass opens.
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
        try (InputStream is = openStaticProperties()) {
            properties.load(is);
        }
    }

    protected String getProperty(String key) {
        return properties.getProperty(key);
    }

    protected abstract InputStream openStaticProperties() throws SdkException;
}
