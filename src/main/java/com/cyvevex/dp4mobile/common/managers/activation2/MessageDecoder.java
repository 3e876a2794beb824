/*
 * Decrypts a secure channel message with the current device token's secret and device values and
 * its account key, then parses the resulting hex into message data. decodeRaw turns a non-zero
 * return code into a type 3 activation error. decodeMessage adds the parse step and maps only
 * parse failures to the TransactionMessageNotValid error, letting decryption errors pass through
 * unchanged.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import app.config.parser.model.MessageBundle;
import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.data.EventData;
import app.core.engine.digipass.results.ChangeResult;
import app.message.MessageData;
import app.message.MessageParser;
import app.message.error.MessageParseException;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;

/**
 * Opens the secure channel messages of the selected instance.
 */
final class MessageDecoder {
    private MessageDecoder() {
    }

    /**
     * What the message carries, in hexadecimal, once the instance has decrypted it.
     */
    static String decodeRaw(EventData message, MessageBundle transaction) {
        DeviceToken token = DeviceSession.getDevice().getToken();
        ChangeResult result = CryptoEngine.decryptNotification(token.getSecretValue(), token.getDeviceValue(), message,
                AbstractKeyManager.getInstance().getKeyForAccount(token));
        // A non-zero code leaves no result to return, so it is raised as an activation error built
        // from the transaction's texts.
        if (result.getReturnCode() != 0) {
            throw new DigipassException(DigipassOperations.toActivationErrorByType(transaction, result.getReturnCode(), (byte) 3));
        }
        return result.getResult();
    }

    static MessageData decodeMessage(EventData message, MessageBundle transaction) {
        try {
            return MessageParser.parse(decodeRaw(message, transaction));
        } catch (MessageParseException e) {
            // The error text is the transaction bundle's TransactionMessageNotValid message.
            throw new DigipassException("TransactionMessageNotValid", transaction.getMessage("TransactionMessageNotValid").getText());
        }
    }
}
