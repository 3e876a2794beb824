/*
 * Sends a command to the configured back-end and turns the reply into a table with fixed keys such
 * as MESSAGE, RETCODE, SERVERTIME and XFAD. sendRequest fills device placeholders into the request
 * and asks the subclass for an HttpResponse through createConnection. It then reads and parses the
 * body, always calls closeConnection, and finally applies IVR parameters, the server time and the
 * return-code check, in that order. A subclass supplies the transport and stores itself in the
 * shared static instance; the remaining static helpers are used by sendRequest and are open to
 * other callers.
 */
package com.cyvevex.dp4mobile.common.managers;

import sdk.core.common.base.context.SdkContext;
import com.cyvevex.digipass.sdk.utils.utilities.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.DeviceToken;
import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;
import core.sdk.app.common.model.http.HttpResponse;
import core.sdk.app.common.network.ExtendedFields;
import core.sdk.app.common.network.NetworkHandler;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.core.engine.digipass.CryptoEngine;

/**
 * Network manager.
 */
public abstract class AbstractNetworkManager implements NetworkHandler {
	/**
	 * Instance of the network manager for the current platform. Must be set by the child class.
	 */
	protected static AbstractNetworkManager instance = null;
	
	/**
	 * Throws IllegalStateException until a subclass has assigned the instance.
	 */
	public static AbstractNetworkManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractNetworkManager not initialized");
		}
		
		return instance;
	}
	
	/**
	 * Creates a HTTP connection to the back-end, gets a response, reads the response and turns it into a usable data structure.
	 *
	 * @param commandRequest Command request
	 * @param messages Set of messages
	 * @return Values
	 * @throws DigipassException
	 */
	public synchronized Hashtable<String, Object> sendRequest(CommandRequest commandRequest, MessageBundle messages) throws DigipassException {
		// Being synchronized, two sendRequest calls on the same instance never overlap, so their
		// createConnection and closeConnection calls do not interleave.
		byte[] content = null;
		HttpResponse httpResponse = null;
		ByteArrayOutputStream outputStream = null;
		Hashtable<String, Object> values = null;
		String decodedContent = null;
		int bytesRead = -1;
		
		try {
			// Add the parameters to the request, if necessary.
			addDeviceParameters(commandRequest);
			
			// Read from configuration on each call, so a changed server URL applies from the next
			// request.
			String url = SdkContext.getInstance().getConfiguration().getServerUrl();
			
			// Retrieve the response from the back-end.
			httpResponse = createConnection(commandRequest, url);
			
			int connectionStatus = httpResponse.getStatusCode();
			// Only 2xx continues. A status from 400 to 599 becomes HttpError with the code in the
			// text, so 503 fills %_ErrorCode_% with "503"; any other status, such as a 3xx
			// redirect, is reported as NetworkNotReachable.
			if (!(connectionStatus >= 200 && connectionStatus < 300)) {
				if (connectionStatus >= 400 && connectionStatus <= 599) {
					String format = messages.getMessage("HttpError").getText();
					format = TextUtils2.replacePlaceholder(format, "%_ErrorCode_%", Integer.toString(connectionStatus));
					throw new DigipassException("HttpError", format);
				}
				
				throw new DigipassException("NetworkNotReachable",
						SdkContext.getInstance().getConfiguration().getMessage("NetworkNotReachable").getText());
			}
			
			content = new byte[2048];
			outputStream = new ByteArrayOutputStream();
			// Reads the body in chunks of up to 2048 bytes until read returns -1, writing each
			// chunk with its actual length so short reads are kept intact.
			bytesRead = httpResponse.getInputStream().read(content);

			while (bytesRead != -1) {
				outputStream.write(content, 0, bytesRead);
				bytesRead = httpResponse.getInputStream().read(content);
			}

			content = outputStream.toByteArray();
			// Decoded with the platform default charset.
			decodedContent = new String(content);

			// Content type 2 goes to ResponseParser. Otherwise a body without an "<?xml" marker is
			// parsed here as key=value text, and one with the marker goes to ServerResponseParser.
			if (httpResponse.getContentType() == 2) {
				values = ResponseParser.parseResponse(decodedContent);
			} else if (decodedContent.indexOf("<?xml") == -1) {
				values = parseResponse(decodedContent);
			} else {
				values = ServerResponseParser.parseServerResponse(decodedContent);
			}
		} catch(DigipassException exception) {
			// DigipassExceptions, such as the HTTP errors above, pass through unchanged; any other
			// failure, including I/O, becomes NetworkNotReachable with the cause kept.
			throw exception;
		} catch(Exception exception) {
			throw new DigipassException("NetworkNotReachable",
				SdkContext.getInstance().getConfiguration().getMessage("NetworkNotReachable").getText(), exception);
		} finally {
			try {
				// Runs on success and on failure. By Java finally rules, an exception thrown here
				// replaces whatever exception was already propagating.
				closeConnection();
				
				if (outputStream != null) {
					outputStream.close();
				}
			} catch(Exception exception) {
				throw new DigipassException("NetworkNotReachable",
					SdkContext.getInstance().getConfiguration().getMessage("NetworkNotReachable").getText(), exception);
			}
		}
		
		// Reached only with a fully parsed body. applyServerTime must run before checkReturnCode
		// because it may set RETCODE to "999", which checkReturnCode reports as
		// CouldNotInitializeServerTime.
		PostdHelper.applyIvrParams(values);
		applyServerTime(values);
		checkReturnCode((String) values.get("RETCODE"), (String) values.get("MESSAGE"), messages);
		return values;
	}
	
	/**
	 * Adds context parameters to the request.
	 * <p>
	 * <ul>
	 * <li>Client version</li>
	 * <li>User identifier</li>
	 * <li>Serial number</li>
	 * <li>Sequence number</li>
	 * <li>Device identifier</li>
	 * <li>Root or jailbroken information</li>
	 * <li>Platform name</li>
	 * </ul>
	 *
	 * @param commandRequest Command request
	 * @throws DigipassException
	 */
	public static void addDeviceParameters(CommandRequest commandRequest) throws DigipassException {
		// Each value below is written into the request through TextUtils2.setParameter under its
		// placeholder name.
		DeviceSession deviceSession = DeviceSession.getDevice();
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		
		// Client version
		TextUtils2.setParameter(commandRequest, "%_Version_%", deviceSession.getVersion());
		
		// User identifier
		DeviceToken deviceToken = deviceSession.getToken();
		
		// The user identifier is filled only when the session has a token.
		if (deviceToken != null) {
			TextUtils2.setParameter(commandRequest, "%_UserIdentifier_%", deviceToken.getUserId());
		}
		
		PasswordPolicy devicePassword = AbstractStorageManager.getActiveInstance();
		
		// Serial and sequence numbers come only from an active instance, and the sequence number
		// only when that instance is not time-based.
		if (devicePassword != null) {
			// Serial number
			TextUtils2.setParameter(commandRequest, "%_SerialNumber_%", devicePassword.getSerialNumber());
			
			// Sequence number
			if (!devicePassword.isTimeBased()) {
				TextUtils2.setParameter(commandRequest, "%_SequenceNumber_%", String.valueOf(devicePassword.getSequenceNumber()));
			}
		}

		// Device identifier
		TextUtils2.setParameter(commandRequest, "%_DeviceIdentifier_%", deviceInfo.getDeviceIdentifier());
		
		// Root or jailbroken information
		if (TextUtils2.hasParameter(commandRequest, "%_RootingStatus_%")) {
			// Set only when the request uses this placeholder; the value is "true" only for
			// rooting status 2 and "false" for any other status.
			TextUtils2.setParameter(commandRequest, "%_RootingStatus_%",
				(deviceSession.getRootingStatus() == 2 ? "true" : "false"));
		}
		
		// Platform name
		TextUtils2.setParameter(commandRequest, "%_PlatformName_%", DataManager.getInstance().getPlatformName());
		
		// Called last, after every device value above has been applied; it blanks all known
		// placeholders, extended fields included.
		clearParameters(commandRequest);
	}
	
	/**
	 * Compares the {@code returnCode} with the response code expected from the back-end.
	 *
	 * @param returnCode Return code
	 * @param message Message
	 * @param messages Set of messages
	 * @throws DigipassException
	 */
	static void checkReturnCode(String returnCode, String message, MessageBundle messages) throws DigipassException {
		// A null, empty or "0" code counts as success and returns without throwing.
		if (!StringHelper.isEmpty(returnCode) && !returnCode.equals("0")) {
			String replyMessage = null;
			String tag = null;
			
			// Code "999" maps to CouldNotInitializeServerTime and always uses the bundle text,
			// ignoring any server message.
			if ("999".equals(returnCode)) {
				tag = "CouldNotInitializeServerTime";
				replyMessage = messages.getMessage(tag).getText();
			} else {
				tag = "InternalValidationError";
				
				// Example: code "12" with an empty message uses the bundle's
				// InternalValidationError text with %_ErrorCode_% replaced by "12"; a non-empty
				// server message is used as it stands.
				if (StringHelper.isEmpty(message)) {
					String temp = messages.getMessage(tag).getText();
					replyMessage = TextUtils2.replacePlaceholder(temp, "%_ErrorCode_%", returnCode);
				} else {
					replyMessage = message;
				}
			}
			
			throw new DigipassException(tag, replyMessage);
		}
	}
	
	/**
	 * Transforms the received string into a usable data structure.
	 *
	 * @param value String to parse
	 * @return Values
	 */
	private static Hashtable<String, Object> parseResponse(String value) {
		Hashtable<String, Object> response = new Hashtable<String, Object>();
		String str = null;
		int k;
		
		// Strips the html wrappers and line breaks, so "<html>\nRC=0;\nMSG=ok\n</html>" becomes
		// "RC=0;MSG=ok" before the split on ";".
		value = TextUtils2.replacePlaceholder(value.trim(), "<html>", "");
		value = TextUtils2.replacePlaceholder(value, "</html>", "");
		value = TextUtils2.replacePlaceholder(value, "\r", "");
		value = TextUtils2.replacePlaceholder(value, "\n", "");
		
		String[] fields = TextUtils2.split(value, ";");
		String[] values = null;
		
		for (k = 0; k < fields.length; k++) {
			values = TextUtils2.split(fields[k], "=");
			
			// Fields that do not split into exactly two parts, such as one with no "=", are
			// skipped.
			if (values != null && values.length == 2) {
				if (values[0] == null) {
					str = "";
				} else {
					str = values[0].trim();
				}
				
				// Null parts become "", which also keeps Hashtable.put from receiving a null
				// value.
				String val = values[1] == null ? "" : values[1].trim();
				String id = "";
				
				// Configured key names map to fixed ids. With return code key "RC" and message key
				// "MSG", the text "RC=0;MSG=ok" yields RETCODE=0 and MESSAGE=ok.
				if (str.equals(SdkContext.getInstance().getConfiguration().getMessageKey())) {
					id = "MESSAGE";
				} else if (str.equals(SdkContext.getInstance().getConfiguration().getReturnCodeKey())) {
					id = "RETCODE";
				} else if (str.equals(SdkContext.getInstance().getConfiguration().getServerTimeKey())) {
					id = "SERVERTIME";
				} else if (str.equals(SdkContext.getInstance().getConfiguration().getXfadKey())) {
					id = "XFAD";
				}
				
				// Unrecognized names all land under the empty key, so only the last such value is
				// kept.
				response.put(id, val);
			}
		}
		
		return response;
	}
	
	/**
	 * Applies the server timestamp of the response, or marks the response as failed if it is not numeric.
	 *
	 * @param params Response of the back-end
	 */
	private static void applyServerTime(Hashtable<String, Object> params) {
		String stime = (String) params.get("SERVERTIME");
		
		// A missing or empty SERVERTIME leaves the session and the table unchanged.
		if (!StringHelper.isEmpty(stime)) {
			if (StringHelper.isNumeric(stime)) {
				// A numeric time is converted with CryptoEngine.toServerTime, stored in the device
				// session and persisted through backupStorage.
				long serverTime = CryptoEngine.toServerTime(Long.parseLong(stime));
				DeviceSession.getDevice().setServerTime(serverTime);
				AbstractStorageManager.getInstance().backupStorage();
			} else {
				// A non-numeric time overwrites RETCODE with "999", which turns the response into
				// a CouldNotInitializeServerTime failure in checkReturnCode.
				params.put("RETCODE", "999");
			}
		}
	}
	
	/**
	 * Clears request parameters.
	 *
	 * @param commandRequest Request
	 */
	public static void clearParameters(CommandRequest commandRequest) {
		// Sets each known placeholder to an empty string; addDeviceParameters ends with this call.
		TextUtils2.setParameter(commandRequest, "%_ErrorCode_%", "");
		TextUtils2.setParameter(commandRequest, "%_Nonce_%", "");
		TextUtils2.setParameter(commandRequest, "%_RegistrationIdentifier_%", "");
		TextUtils2.setParameter(commandRequest, "%_AuthorizationCode_%", "");
		TextUtils2.setParameter(commandRequest, "%_OTP_%", "");
		TextUtils2.setParameter(commandRequest, "%_DerivationCode_%", "");
		TextUtils2.setParameter(commandRequest, "%_Challenge_%", "");
		TextUtils2.setParameter(commandRequest, "%_SerialNumber_%", "");
		TextUtils2.setParameter(commandRequest, "%_SequenceNumber_%", "");
		TextUtils2.setParameter(commandRequest, "%_InitialVector_%", "");
		TextUtils2.setParameter(commandRequest, "%_UserIdentifier_%", "");
		TextUtils2.setParameter(commandRequest, "%_TransactionIdentifier_%", "");
		
		// Covers the first eight ExtendedFields.NAMES entries, so that array must hold at least
		// eight.
		for (int i = 0; i < 8; i++) {
			TextUtils2.setParameter(commandRequest, ExtendedFields.NAMES[i], "");
		}
		
		TextUtils2.setParameter(commandRequest, "%_PublicKey_%", "");
		TextUtils2.setParameter(commandRequest, "%_Version_%", "");
		TextUtils2.setParameter(commandRequest, "%_PlatformName_%", "");
		TextUtils2.setParameter(commandRequest, "%_DeviceIdentifier_%", "");
		TextUtils2.setParameter(commandRequest, "%_InstanceName_%", "");
		TextUtils2.setParameter(commandRequest, "%_RootingStatus_%", "");
	}
	
	/**
	 * Creates the HTTP connection to the back-end and returns the response.
	 *
	 * @param commandRequest Request to send to the back-end
	 * @param url URL of the back-end
	 * @return HttpResponse
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	protected abstract HttpResponse createConnection(CommandRequest commandRequest, String url) throws IOException, KeyManagementException, NoSuchAlgorithmException;
	
	/**
	 * Closes the current HTTP connection.
	 *
	 * @throws DigipassException
	 */
	protected abstract void closeConnection() throws DigipassException;
}
