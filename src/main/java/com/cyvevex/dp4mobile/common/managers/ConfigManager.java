/*
 * getContext loads the profile on first access, so callers get a parsed AppConfig without calling
 * load themselves. load walks the profile list in order, keeps the first profile as a fallback,
 * and stops at the first whose locale matches the device's locale tag exactly or as a language
 * prefix; it then fills in the licence text from that profile's own file. getLanguages parses
 * every profile once and caches one entry for each profile that declares a locale. All file access
 * goes through the abstract open and list methods, and parse failures become DigipassException.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.config.parser.AppConfig;
import app.config.parser.ConfigParser;
import app.config.parser.general.GeneralSettings;
import app.core.client.base.errors.DigipassException;
import app.errors.AppException;

import app.config.parser.logo.Logo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves the profile the app runs with: the platform subclass opens and lists the profile
 * files, and load() parses the one for the device's locale (else the first one).
 */
public abstract class ConfigManager {
    /**
     * Assigned by the platform subclass; getInstance throws until that happens.
     */
    protected static ConfigManager instance = null;

    /**
     * Null until load runs. getSettings dereferences it without a check, so it needs load or
     * getContext to have run first.
     */
    private AppConfig config;
    /**
     * Filled by getLanguages on its first call; nothing in this class clears it afterwards.
     */
    private final List<String[]> languages = new ArrayList<>();

    public static ConfigManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ConfigManager not initialized");
        }
        return instance;
    }

    /**
     * The loaded profile; the first call loads it.
     */
    public static AppConfig getContext() {
        // If load throws before a profile is chosen, config stays null and the next call tries
        // again.
        if (getInstance().config == null) {
            getInstance().load();
        }
        return getInstance().config;
    }

    /**
     * One entry per profile language: its locale, its name in that language and its tag.
     */
    public List<String[]> getLanguages() {
        if (languages.isEmpty()) {
            for (String name : listProfiles()) {
                // Each profile is parsed in full just to read its locale, and profiles without a
                // locale are left out.
                String locale = parse(name).getLocale();
                if (locale != null) {
                    Locale language = Locale.forLanguageTag(locale);
                    // The display name is written in the language itself; for example, the tag
                    // "fr" gives "français". The tag appears at both index 0 and index 2, and
                    // index 0 is what DataManager stores as the chosen language.
                    languages.add(new String[] {locale, language.getDisplayName(language), locale});
                }
            }
        }
        return languages;
    }

    public GeneralSettings getSettings() {
        return config.getGeneral();
    }

    public void load() throws DigipassException {
        List<String> names = listProfiles();
        // With no profile at all there is no fallback, so load fails here.
        if (names.isEmpty()) {
            throw new DigipassException("No profile found.");
        }
        AppConfig chosen = null;
        for (String name : names) {
            AppConfig parsed = parse(name);
            // The first profile parsed becomes the choice when no locale matches.
            if (chosen == null) {
                chosen = parsed;
            }
            String locale = parsed.getLocale();
            // Matches either exactly or with the profile's language as a prefix of the device tag.
            // For example, profile "en" matches device "en-GB", but profile "en-GB" does not match
            // device "en". Profiles after the first match are never parsed, and getLocaleTag must
            // not return null.
            if (locale != null && (locale.equals(getLocaleTag()) || getLocaleTag().startsWith(locale + "-"))) {
                chosen = parsed;
                break;
            }
        }
        config = chosen;
        // Needs the profile to have an EULA entry. When it is enabled and names a file, that file
        // is opened through openProfile and its bytes are decoded as UTF-8 into the entry's value.
        Logo eula = config.getEula();
        if (eula.isEnabled() && eula.getFileName() != null) {
            try (InputStream is = openProfile(eula.getFileName())) {
                eula.setValue(new String(readAll(is), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new DigipassException("Unable to read the licence agreement.", e);
            }
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read blocks until at least one byte arrives or the stream ends, where it returns -1, so
        // the loop stops only at the end of the stream.
        for (int n; (n = is.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private AppConfig parse(String name) throws DigipassException {
        // try-with-resources closes the stream whether parsing succeeds or throws.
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

    /**
     * load compares this tag with each profile's locale and calls startsWith on it, so it must not
     * be null.
     */
    public abstract String getLocaleTag();
}
