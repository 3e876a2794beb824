/*
 * Describes a transaction data signing action: authentication and signature crypto application
 * indexes, a score flag for each, a validation result section, a rejection text bundle and flag, a
 * transaction list bundle, and the pending list request. The sub-objects are created with the
 * instance and never replaced. Several answers are derived rather than stored.
 * getTransactionCommand reads the validation section's URL, isServerEnabled tests the pending list
 * request's URL, and getDataFieldFormat returns the signature index.
 */
package app.config.parser.application;

import app.config.parser.request.CommandRequest;
import app.config.parser.model.MessageBundle;

/**
 * A transaction data signing action.
 */
public class ServiceContext extends MessageBundle {
    private String id;
    /**
     * Stored as given; 0 when unset, so an unset index looks like index 0.
     */
    private int authenticationCryptoAppIndex;
    private int signatureCryptoAppIndex;
    private boolean displayPopup;
    private boolean generateResponseWithScoreForAuthentication;
    private boolean generateResponseWithScoreForSignature;
    private boolean secureChannelTransaction;
    /**
     * Its url starts null and is set as a whole object, so getTransactionCommand returns null
     * until the parser sets it.
     */
    private final ValidationDetails validation = new ValidationDetails();
    private boolean rejectionEnabled;
    private final MessageBundle rejection = new MessageBundle();
    private final MessageBundle transactionList = new MessageBundle();
    /** The request of the pending list, which a code of the authentication application opens. */
    private final CommandRequest otpCommand = new CommandRequest();

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAuthenticationCryptoAppIndex(int authenticationCryptoAppIndex) {
        this.authenticationCryptoAppIndex = authenticationCryptoAppIndex;
    }

    public void setSignatureCryptoAppIndex(int signatureCryptoAppIndex) {
        this.signatureCryptoAppIndex = signatureCryptoAppIndex;
    }

    public void setDisplayPopup(boolean displayPopup) {
        this.displayPopup = displayPopup;
    }

    public void setGenerateResponseWithScoreForAuthentication(boolean generateResponseWithScoreForAuthentication) {
        this.generateResponseWithScoreForAuthentication = generateResponseWithScoreForAuthentication;
    }

    public void setGenerateResponseWithScoreForSignature(boolean generateResponseWithScoreForSignature) {
        this.generateResponseWithScoreForSignature = generateResponseWithScoreForSignature;
    }

    public void setSecureChannelTransaction(boolean secureChannelTransaction) {
        this.secureChannelTransaction = secureChannelTransaction;
    }

    public ValidationDetails getValidation() {
        return validation;
    }

    public void setRejectionEnabled(boolean rejectionEnabled) {
        this.rejectionEnabled = rejectionEnabled;
    }

    public MessageBundle getRejection() {
        return rejection;
    }

    public MessageBundle getTransactionList() {
        return transactionList;
    }

    public int getAuthenticationCryptoAppIndex() {
        return authenticationCryptoAppIndex;
    }

    public int getSignatureCryptoAppIndex() {
        return signatureCryptoAppIndex;
    }

    /**
     * Whether the transaction can be rejected as well as accepted.
     */
    public boolean hasAcceptDeny() {
        // Only rejectionEnabled decides this; the rejection bundle exists either way.
        return rejectionEnabled;
    }

    public CommandRequest getOtpCommand() {
        return otpCommand;
    }

    /**
     * A transaction sent without a code, its rejection, goes to the validation request.
     */
    public CommandRequest getTransactionCommand() {
        // Not a separate field but whatever validation holds, so it changes when setUrl is called
        // on getValidation() and is null before that.
        return validation.getUrl();
    }

    /**
     * Whether the action's transactions come from the server: it has a pending list request.
     */
    public boolean isServerEnabled() {
        // Tests the URL inside otpCommand, not otpCommand itself, which is never null; it is true
        // only once that request's URL is non-null.
        return otpCommand.getUrl() != null;
    }

    /**
     * Whether the pending transactions are secure channel messages rather than data fields.
     */
    public boolean isSecureChannelEnabled() {
        return secureChannelTransaction;
    }

    /**
     * The application whose data fields the transactions fill: the signature application.
     */
    public int getDataFieldFormat() {
        // Same value as getSignatureCryptoAppIndex, so changing the signature index changes this
        // too.
        return signatureCryptoAppIndex;
    }
}
