package com.cyvevex.dp4mobile.common.managers;

import app.config.parser.AppConfig;
import app.config.parser.ConfigParser;
import app.config.parser.general.GeneralSettings;
import app.core.client.base.errors.DigipassException;
import app.errors.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Serves the profile the app runs with: the platform subclass opens and lists the profile
 * files, and load() parses the one for the device's locale (else the first one).
 */
public abstract class ConfigManager {
    protected static ConfigManager instance = null;

    private AppConfig config;

    public static ConfigManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ConfigManager not initialized");
        }
        return instance;
    }

    /**
     * The loaded profile.
     */
    public static AppConfig getContext() {
        return getInstance().config;
    }

    public GeneralSettings getSettings() {
        return config.getGeneral();
    }

    public void load() throws DigipassException {
        List<String> names = listProfiles();
        if (names.isEmpty()) {
            throw new DigipassException("No profile found.");
        }
        AppConfig first = null;
        for (String name : names) {
            AppConfig parsed = parse(name);
            if (first == null) {
                first = parsed;
            }
            String locale = parsed.getLocale();
            if (locale != null && (locale.equals(getLocaleTag()) || getLocaleTag().startsWith(locale + "-"))) {
                config = parsed;
                return;
            }
        }
        config = first;
    }

    private AppConfig parse(String name) throws DigipassException {
        try (InputStream is = openProfile(name)) {
            return ConfigParser.parse(is);
        } catch (AppException | IOException e) {
            throw new DigipassException("Unable to parse the profile " + name + ".", e);
        }
    }

    protected abstract InputStream openCert(String name) throws DigipassException;

    protected abstract InputStream openProfile(String name) throws DigipassException;

    protected abstract InputStream openDpPlusProfile(String name) throws DigipassException;

    protected abstract List<String> listProfiles() throws DigipassException;

    protected abstract List<String> listDpPlusProfiles() throws DigipassException;

    protected abstract List<String> listCertificates() throws DigipassException;

    public abstract String getLocaleTag();
}
