package com.cyvevex.digipass.mobile.android.core;

import java.io.InputStream;

import sdk.core.common.base.exceptions.SdkException;
import sdk.core.common.base.context.SdkContext;

/**
 * Class retrieving the properties from the assets/conf/static.properties file
 */
public class StaticPropertiesLoader extends SdkContext {

    /**
     * Installs this loader as the shared SdkContext instance
     */
    public static void install() {
        // Replaces the shared instance, so later SdkContext.getInstance() calls return this
        // loader.
        instance = new StaticPropertiesLoader();
    }

    @Override
    protected InputStream openStaticProperties() throws SdkException {
        try {
            // The path is relative to the assets root. Any failure here, including an unset asset
            // manager, is wrapped in SdkException.
            return DPMobileApplication.getAssetManager().open("conf/static.properties");
        } catch (Exception e) {
            throw new SdkException("Unable to read static properties file", e);
        }
    }

}
