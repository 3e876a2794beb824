/*
 * Part of the stand-in for the biometric sensor: the texts of a prompt.
 */
package app.device.activation;

import android.content.Context;

public final class ActivationRequests {
    private ActivationRequests() {
    }

    public static final class ActivationRequestBuilder {
        private final Request request = new Request();

        public ActivationRequestBuilder(Context context) {
        }

        /** The prompt's description. */
        public ActivationRequestBuilder setUserName(String userName) {
            request.description = userName;
            return this;
        }

        /** The cancel button's text. */
        public ActivationRequestBuilder setActivationCode(String activationCode) {
            request.cancelText = activationCode;
            return this;
        }

        /** The text shown when the password is to be used instead. */
        public ActivationRequestBuilder setPassword(String password) {
            request.fallbackDescription = password;
            return this;
        }

        /** Whether the password may be used instead. */
        public ActivationRequestBuilder setExtendedMode(boolean extendedMode) {
            request.fallbackAllowed = extendedMode;
            return this;
        }

        /** The fallback button's text. */
        public ActivationRequestBuilder setExtraCode(String extraCode) {
            request.fallbackText = extraCode;
            return this;
        }

        public Request build() {
            return request;
        }
    }

    public static final class Request {
        String description;
        String cancelText;
        String fallbackDescription;
        boolean fallbackAllowed;
        String fallbackText;
    }
}
