/*
 * Validates the hex, decodes it as UTF-8, splits on ';' and builds a MessageData, throwing
 * MessageParseException at the first rule broken; fields 0 to 2 are parsed last, so a bad row is
 * reported before bad numbers.
 */
package app.message;

import app.message.error.MessageParseException;
import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;
import display.data.DisplayRow;
import display.data.DisplayText;

import java.nio.charset.StandardCharsets;

/**
 * Reads the content of a secure channel message, in hexadecimal: UTF-8 text of ';'-separated
 * fields, the instance id (its sequence number), the application index, the flags of MessageData,
 * the title, then one key=value field per table row.
 */
public final class MessageParser {
    private MessageParser() {
    }

    public static MessageData parse(String hex) throws MessageParseException {
        if (hex == null || !SdkUtils.isHexString(hex) || hex.length() % 2 != 0) {
            throw new MessageParseException("The message is not hexadecimal.");
        }
        // The -1 limit keeps trailing empty fields, so a text ending in ';' gets an extra empty
        // row field, which then fails the '=' check; ';' can never appear inside a value.
        String[] fields = new String(SdkUtils.hexToBytes(hex), StandardCharsets.UTF_8).split(";", -1);
        if (fields.length < 4) {
            throw new MessageParseException("The message has too few fields.");
        }
        DisplayRow[] rows = new DisplayRow[fields.length - 4];
        for (int i = 0; i < rows.length; i++) {
            // Limit 2 splits at the first '=' only: "Ref=a=b" gives key "Ref" and value "a=b".
            String[] pair = fields[i + 4].split("=", 2);
            if (pair.length != 2) {
                throw new MessageParseException("A row of the message has no value.");
            }
            rows[i] = new DisplayRow(new DisplayText(pair[0]), new DisplayText(pair[1]));
        }
        try {
            return new MessageData(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                    new DisplayText(fields[3]), rows);
        } catch (NumberFormatException e) {
            throw new MessageParseException("The message's numbers are not numbers.");
        }
    }
}
