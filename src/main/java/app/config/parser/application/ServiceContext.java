package app.config.parser.application;

import app.config.parser.model.MessageBundle;

/**
 * A transaction data signing action.
 */
public class ServiceContext extends MessageBundle {
    private String id;
    private int authenticationCryptoAppIndex;
    private int signatureCryptoAppIndex;
    private boolean displayPopup;
    private boolean generateResponseWithScoreForAuthentication;
    private boolean generateResponseWithScoreForSignature;
    private boolean secureChannelTransaction;
    private final ValidationDetails validation = new ValidationDetails();
    private boolean rejectionEnabled;
    private final MessageBundle rejection = new MessageBundle();
    private final MessageBundle transactionList = new MessageBundle();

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
        return rejectionEnabled;
    }
}
