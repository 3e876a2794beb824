/*
 * Turns a JSON command response into a table holding the return code, an optional error message
 * and an optional secure-channel request message.
 */
package com.cyvevex.dp4mobile.common.managers;

import java.util.Hashtable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

final class ResponseParser {
    ResponseParser() {
    }

    static Hashtable<String, Object> parseResponse(String commandResponse) {
        try {
            Hashtable<String, Object> responses = new Hashtable<>();
            JSONParser parser = new JSONParser();
            JSONObject results = (JSONObject) parser.parse(commandResponse);
            // A missing resultCodes or returnCode, bad JSON or a non-object value throws, and the
            // catch turns any of these into null.
            responses.put("RETCODE", ((JSONObject) results.get("resultCodes")).get("returnCode").toString());
            if (((JSONObject) results.get("resultCodes")).get("errorMessage") != null) {
                responses.put("MESSAGE", ((JSONObject) results.get("resultCodes")).get("errorMessage").toString());
            }
            JSONObject result = (JSONObject) results.get("result");
            if (result != null && result.get("requestMessage") != null) {
                responses.put("SECURE_CHANNEL_MESSAGE", result.get("requestMessage"));
            }
            return responses;
        } catch (Exception e) {
            return null;
        }
    }
}
