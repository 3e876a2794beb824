/*
 * An immutable value holding a secure channel message's outcome: whether its MAC and its data may
 * be shown, and which crypto application signs it. All three fields are final and set once in the
 * constructor.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

/**
 * What a secure channel transaction message lets its action show, and the application that signs
 * it.
 */
public class ActivationResult {
    private final boolean showMac;
    private final boolean showData;
    private final int cryptoApplicationIndex;

    public ActivationResult(boolean showMac, boolean showData, int cryptoApplicationIndex) {
        this.showMac = showMac;
        this.showData = showData;
        this.cryptoApplicationIndex = cryptoApplicationIndex;
    }

    public boolean isShowMac() {
        return showMac;
    }

    public boolean isShowData() {
        return showData;
    }

    public int getCryptoApplicationIndex() {
        return cryptoApplicationIndex;
    }
}
