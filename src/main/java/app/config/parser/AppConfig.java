/*
 * Holds a parsed configuration profile: three plain strings (locale, name, icon) set through
 * setters, and nine section objects that are created with the instance and handed out by getters.
 * The section fields are final and have no setters, so a parser fills each section by calling its
 * getter and then that section's own setters. Every later caller sees those same objects. Nothing
 * here checks values or the order of calls, and the strings stay null until set.
 */
package app.config.parser;

import app.config.parser.activation.ActivationBase;
import app.config.parser.application.Application;
import app.config.parser.compatibility.BackwardCompatibility;
import app.config.parser.general.GeneralSettings;
import app.config.parser.logo.Logo;
import app.screens.dialogs.SettingsScreen;
import app.screens.root.RootDetectionScreen;
import app.screens.select.InstanceSelectScreen;
import app.screens.settings.SettingsState;

/**
 * The parsed profile: every part exists from construction, so the parser fills it in place.
 */
public class AppConfig {
    /**
     * Null until the parser calls the matching setter; the getters return whatever was last set,
     * including null.
     */
    private String locale;
    private String name;
    private String icon;
    /**
     * Each section is created once here and never replaced, so its getter always returns the same
     * live instance, and changes made through it are seen by every holder of this AppConfig.
     */
    private final RootDetectionScreen rootDetection = new RootDetectionScreen();
    private final Logo eula = new Logo();
    private final InstanceSelectScreen multiInstance = new InstanceSelectScreen();
    private final ActivationBase activations = new ActivationBase();
    private final Application applications = new Application();
    private final SettingsState notifications = new SettingsState();
    private final SettingsScreen settings = new SettingsScreen();
    private final BackwardCompatibility backwardCompatibility = new BackwardCompatibility();
    private final GeneralSettings general = new GeneralSettings();

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public RootDetectionScreen getRootDetection() {
        return rootDetection;
    }

    public Logo getEula() {
        return eula;
    }

    public InstanceSelectScreen getMultiInstance() {
        return multiInstance;
    }

    public ActivationBase getActivations() {
        return activations;
    }

    public Application getApplications() {
        return applications;
    }

    public SettingsState getNotifications() {
        return notifications;
    }

    public SettingsScreen getSettings() {
        return settings;
    }

    public BackwardCompatibility getBackwardCompatibility() {
        return backwardCompatibility;
    }

    public GeneralSettings getGeneral() {
        return general;
    }
}
