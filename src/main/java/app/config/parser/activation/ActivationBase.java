/*
 * Collects the activation section: a few profile-wide flags and strings, plus one mixed list of
 * entries in profile order. The parser appends entries to the live list from getItems. getDevices
 * and getOptions then split that list by runtime type, each into a freshly built list, so an entry
 * that is neither a ScreenContext, a MultiDeviceActivation nor an OfflineHelp appears in neither
 * view. getKeyHex turns an absent or empty static vector into null.
 */
package app.config.parser.activation;

import app.config.parser.common.OfflineHelp;
import app.config.parser.model.MessageBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The activations of the profile and their common settings.
 */
public class ActivationBase extends MessageBundle {
    private String staticVector;
    private boolean splitPasswordInput;
    private boolean useUserIdentifier;
    private boolean replaceInstance;
    private String activationIdForSecureChannelAction;
    /**
     * Holds entries of any type in the order the parser added them; it is never replaced, and
     * getItems exposes it directly rather than a copy.
     */
    private final List<Object> items = new ArrayList<>();

    public void setStaticVector(String staticVector) {
        this.staticVector = staticVector;
    }

    public void setSplitPasswordInput(boolean splitPasswordInput) {
        this.splitPasswordInput = splitPasswordInput;
    }

    public void setUseUserIdentifier(boolean useUserIdentifier) {
        this.useUserIdentifier = useUserIdentifier;
    }

    public void setReplaceInstance(boolean replaceInstance) {
        this.replaceInstance = replaceInstance;
    }

    public void setActivationIdForSecureChannelAction(String activationIdForSecureChannelAction) {
        this.activationIdForSecureChannelAction = activationIdForSecureChannelAction;
    }

    /**
     * The activation a secure channel activation message starts, or null.
     */
    public String getActivationIdForSecureChannelAction() {
        return activationIdForSecureChannelAction;
    }

    public List<Object> getItems() {
        return items;
    }

    public boolean isReplaceInstance() {
        return replaceInstance;
    }

    public boolean hasUserIdentifier() {
        return useUserIdentifier;
    }

    /**
     * The activations offered one by one (standard and multi-device), in profile order.
     */
    public List<Object> getDevices() {
        // A new list on each call, so callers may change it without touching items, and its order
        // follows items. Example: items [ScreenContext A, OfflineHelp H, MultiDeviceActivation M]
        // gives [A, M].
        List<Object> devices = new ArrayList<>();
        for (Object item : getItems()) {
            if (item instanceof ScreenContext || item instanceof MultiDeviceActivation) {
                devices.add(item);
            }
        }
        return devices;
    }

    /**
     * The static vector activation data must start with (its serial prefix and device key aside),
     * which is also the one offline activation data is made from; null when the profile gives none.
     */
    public String getKeyHex() {
        // Both null and the empty string become null, so callers need only one check. For example,
        // "" gives null, while any non-empty text is returned as is.
        return staticVector == null || staticVector.isEmpty() ? null : staticVector;
    }

    /**
     * The information pages of the option list, in profile order.
     */
    public List<Object> getOptions() {
        // Same filtering as getDevices, built fresh on each call; with the example list above this
        // yields [H].
        List<Object> options = new ArrayList<>();
        for (Object item : getItems()) {
            if (item instanceof OfflineHelp) {
                options.add(item);
            }
        }
        return options;
    }
}
