package app.core.client.common.util;

import core.crypto.ApplicationTable;

/**
 * The kinds of an instance's applications.
 */
public final class ApplicationTypes {
    private ApplicationTypes() {
    }

    /**
     * An application signs secure channel messages when it takes challenge fields.
     */
    public static boolean isSecureChannelApplication(ApplicationTable.Entry application) {
        return application.getFieldCount() > 0;
    }
}
