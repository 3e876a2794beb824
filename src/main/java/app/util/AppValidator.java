package app.util;

import app.core.engine.digipass.results.DeviceInfo;

/**
 * Checks on an instance's applications.
 */
public final class AppValidator {
    private AppValidator() {
    }

    /**
     * Whether the instance has the application and it is in use.
     */
    public static boolean isApplicationDefinitionValid(DeviceInfo.AppCounter application) {
        return application != null && application.isActive();
    }
}
