/*
 * Starts the app process by installing a fixed chain of managers and keeps static state other
 * classes read: the current activity, the asset manager, the screen density and any start failure.
 * The asset manager is stored before the installs because StaticPropertiesLoader opens
 * conf/static.properties through getAssetManager. A failed install is recorded rather than thrown,
 * so the launcher can report it through getStartError.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import sdk.core.common.base.context.SdkContext;
import app.security.client.AssetProfileProvider;
import app.security.client.CommandDialogController;
import sdk.core.client.app.mobile.managers.ConfigurationManager;
import app.security.client.DeviceCheckManager;
import app.security.client.ScoringManager;
import app.security.client.DeviceIdProvider;
import app.security.client.FileStorageManager;
import app.security.client.LegacyStorageReader;
import app.security.client.HttpRequestExecutor;
import sdk.core.client.app.mobile.managers.LicenseManager;
import sdk.core.client.app.mobile.managers.LocaleManager;
import sdk.core.client.app.mobile.managers.LoggingManager;
import sdk.core.client.app.mobile.managers.NotificationManager;
import app.security.client.SecretProvider;
import app.security.client.PinFallbackManager;
import app.security.client.SecureStoreManager;
import sdk.core.client.app.mobile.managers.ServiceManager;

/**
 * Implements the Android Application Object
 */
public class DPMobileApplication extends Application {

    /**
     * Null until setCurrentActivity is called; getAndroidId and getTelephonyDeviceId dereference
     * it without a check.
     */
    private static Activity currentActivity;
    private static AssetManager assetManager;
    private static Throwable startError;

    /**
     * Stays -1 until updateDensityDpi is called with a display.
     */
    private static int densityDpi = -1;

    public static void setCurrentActivity(Activity currentActivity)
    {
        DPMobileApplication.currentActivity = currentActivity;
    }

    /**
     * Requires setCurrentActivity to have been called with a non-null activity, as does
     * getTelephonyDeviceId.
     */
    static public String getAndroidId() {
        return Settings.Secure.getString(getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    public static String getTelephonyDeviceId() {
        return ((TelephonyManager)getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Cleared first so that getStartError returns null unless this start fails.
        startError = null;

        try {
            // Must come before the installs, since the static properties loader reads its file
            // through this field.
            assetManager = getAssets();

            // Installing the loader before SdkContext.getInstance() makes load run on the
            // asset-backed loader, not on any earlier instance.
            StaticPropertiesLoader.install();
            SdkContext.getInstance().load();
            ConfigurationManager.install();
            ContextDataManager.install();
            LicenseManager.install(this);
            DeviceIdProvider.install();
            FileStorageManager.install(this);
            LegacyStorageReader.install(this);
            NotificationManager.install(this);
            HttpRequestExecutor.install();
            CommandDialogController.install();
            SecretProvider.install();
            DeviceCheckManager.install(this);
            ScoringManager.install();
            LocaleManager.install();
            AssetProfileProvider.install();
            SecureStoreManager.install(this);
            PinFallbackManager.install();
            LoggingManager.install();
            // ServiceManager comes last, after every other manager has been installed.
            ServiceManager.install(this);
        }
        catch (Exception e) {
            // Only Exception is caught, so an Error still escapes onCreate; any install after the
            // failing one is skipped.
            e.printStackTrace();
            // No activity exists yet: the launcher shows the dialog once it is the current one.
            startError = e;
        }
    }

    /**
     * The error that stopped the start, or null.
     */
    public static Throwable getStartError() {
        return startError;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void updateDensityDpi(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Overwrites the value each time, so the latest display passed in wins.
        densityDpi = metrics.densityDpi;
    }
}
