/*
 * Checks the pending transaction messages received from the server and builds the command requests
 * sent back for transactions and OTP validation. validateTdsDataFields checks that each message
 * fits the context's mode. With secure channel enabled a message needs a secure channel message
 * and no data fields; otherwise it needs data fields and no secure channel message. It then
 * validates either the decoded secure channel message or the data field indexes and lengths. The
 * create methods copy a configured CommandRequest template and fill its placeholders from the
 * active storage instance and the device's user id.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.managers.activation2.ActivationResult;
import app.config.parser.request.CommandRequest;
import app.config.parser.application.ServiceContext;
import app.root.client.common.data.tds.TdsDataField;
import app.root.client.common.data.tds.TdsMessage;
import app.core.client.base.errors.DigipassException;
import app.core.client.common.util.ApplicationTypes;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.DeviceInfo;
import app.core.engine.digipass.data.EventData;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtilities;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationProcessor;
import com.cyvevex.dp4mobile.common.managers.activation2.SdkSession;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/** Utility methods working with {@link TdsMessage}.
 * 
 */
public final class TdsMessageHelper {
	
	/**
	 * An absent or empty list fails only when tdsListMandatory is true, and then
	 * SdkSession.listEmpty is set to true before the throw; nothing here sets it back to false.
	 * Validation stops at the first message that fails.
	 */
	public static void validateTdsDataFields(ServiceContext ctx, boolean tdsListMandatory, List<TdsMessage> tdsList) throws DigipassException {
		if (tdsListMandatory && (tdsList == null || tdsList.isEmpty())) {
			SdkSession.listEmpty = true;
			throw new DigipassException("TDSListEmpty",
					ctx.getMessage("TDSListEmpty").getText());
		}
		if (tdsList != null) {
			for(int tdsIndex = 0; tdsIndex < tdsList.size(); tdsIndex++) {
				TdsMessage tds = tdsList.get(tdsIndex);
				if (ctx.isSecureChannelEnabled()) {
					if (tds.getSecureChannelMessage() == null || tds.getDataFields().size() > 0)
						throw new DigipassException("Integration issue: secure channel message empty or TDS datafields not empty");
					validateSecureChannelMessage(ctx, tds.getSecureChannelMessage());
				} else {
					if (tds.getSecureChannelMessage() != null || tds.getDataFields().size() == 0)
						throw new DigipassException("Integration issue: secure channel message not empty or TDS datafields  empty");
					// Fields with a negative dtfIndex are left out, and a later field with the
					// same index replaces an earlier one.
					Hashtable<Integer, String> dataFields = new Hashtable<Integer, String>();
					for(int i = 0; i < tds.getDataFields().size(); i++) {
						TdsDataField dataField = (TdsDataField)tds.getDataFields().get(i);
						int index = dataField.getDtfIndex();
						if (index >= 0) {
							dataFields.put(new Integer(index), dataField.getValue());
						}
					}
					validateDataFieldValues(ctx, dataFields);
				}
			}
		}
	}

	/**
	 * Fills the serial number, sequence number and transaction identifier; the user id placeholder
	 * is set only when the device has a non-empty user id.
	 */
	public static CommandRequest createTransactionParams(ServiceContext ctx, String identifier) {
		CommandRequest params = ctx.getTransactionCommand().copy();
		String serialNumber = AbstractStorageManager.getActiveInstance().getSerialNumber();
		TextUtils2.setParameter(params, "%_SerialNumber_%", serialNumber);
		int sequenceNumber = AbstractStorageManager.getActiveInstance().getSequenceNumber();
		TextUtils2.setParameter(params, "%_SequenceNumber_%", Integer.toString(sequenceNumber));		
		String userID = DataManager.getInstance().getDevice().getUserId();
		if (!StringUtilities.isNullOrEmpty(userID)) {
			TextUtils2.setParameter(params, "%_UserIdentifier_%", userID);
		}
		TextUtils2.setParameter(params, "%_TransactionIdentifier_%", identifier);
		return params;
	}

	/**
	 * Fills the same placeholders as the transaction request, with the OTP in place of the
	 * transaction identifier, then hands the request to PostdHelper.appendPostd.
	 */
	public static CommandRequest createOtpParams(ServiceContext ctx, String otp) {
		CommandRequest params = ctx.getOtpCommand().copy();
		String serialNumber = AbstractStorageManager.getActiveInstance().getSerialNumber();
		TextUtils2.setParameter(params, "%_SerialNumber_%", serialNumber);
		int sequenceNumber = AbstractStorageManager.getActiveInstance().getSequenceNumber();
		TextUtils2.setParameter(params, "%_SequenceNumber_%", Integer.toString(sequenceNumber));
		TextUtils2.setParameter(params, "%_OTP_%", otp);
		String userID = DataManager.getInstance().getDevice().getUserId();
		if (!StringUtilities.isNullOrEmpty(userID)) {
			TextUtils2.setParameter(params, "%_UserIdentifier_%", userID);
		}
		PostdHelper.appendPostd(params);
		return params;
	}

	/**
	 * The message is parsed and run through ActivationProcessor before any check. It is rejected
	 * if its serial number differs from the active instance, if it does not request both MAC and
	 * data display, or if the crypto application it selects is not a secure channel application.
	 */
	private static void validateSecureChannelMessage(ServiceContext ctx, String tds) throws DigipassException {
		EventData eventData = CryptoEngine.parseNotification(tds).getEventData();
		ActivationResult actResult = ActivationProcessor.process(eventData, ctx);
		PasswordPolicy appli = AbstractStorageManager.getActiveInstance();
		if (!eventData.serialNumber.equals(appli.getSerialNumber())) {
			throw new DigipassException("Integration issue: Serial number inside the message is not coherent with current instance");
		}
		if (!actResult.isShowMac() || !actResult.isShowData()) {
			throw new DigipassException("Integration issue: show mac and show data must be true");
		}
		if (!ApplicationTypes.isSecureChannelApplication(appli.getChallengeInfo(actResult.getCryptoApplicationIndex()))) {
			throw new DigipassException("Integration issue: crypto application is not a secure channel application");
		}
	}		
		
	/**
	 * Starts from the validation URL template and fills both the OTP and the transaction
	 * identifier; unlike createOtpParams, it does not call appendPostd.
	 */
	public static CommandRequest createOtpTransactionParams(ServiceContext ctx, String otp, String identifier) {
		CommandRequest params = ctx.getValidation().getUrl().copy();
		String serialNumber = AbstractStorageManager.getActiveInstance().getSerialNumber();
		TextUtils2.setParameter(params, "%_SerialNumber_%", serialNumber);
		int sequenceNumber = AbstractStorageManager.getActiveInstance().getSequenceNumber();
		TextUtils2.setParameter(params, "%_SequenceNumber_%", Integer.toString(sequenceNumber));
		TextUtils2.setParameter(params, "%_OTP_%", otp);
		String userID = DataManager.getInstance().getDevice().getUserId();
		if (!StringUtilities.isNullOrEmpty(userID)) {
			TextUtils2.setParameter(params, "%_UserIdentifier_%", userID);
		}
		TextUtils2.setParameter(params, "%_TransactionIdentifier_%", identifier);
		return params;
	}
	
	/**
	 * Fields must be numbered 1..n with no gap and no 0, n must not exceed the spec's maximum
	 * count, and each value's length must fall within that index's min and max. Example: indexes
	 * {1,2,4} give size 3, so the gap loop finds 3 missing and throws TDSInvalidDataFields.
	 */
	private static void validateDataFieldValues(ServiceContext ctx, Hashtable<Integer, String> dataFields) throws DigipassException {
		PasswordPolicy appli;
		
		if (dataFields.isEmpty()) {
			throw new DigipassException("TDSInvalidDataFieldsNumber",
					ctx.getMessage("TDSInvalidDataFieldsNumber").getText());
		}
		
		appli = AbstractStorageManager.getActiveInstance();
		
		// The field spec comes from the active instance and depends on the context's data field
		// format.
		DeviceInfo.FieldSpec dataFieldSpec = appli.getDataFieldSpec(ctx.getDataFieldFormat());
		// check there is no DTF0
		Enumeration<Integer> keys = dataFields.keys();
		while(keys.hasMoreElements()) {
			int dtfIndex = (keys.nextElement()).intValue();
			if (dtfIndex == 0) {
				throw new DigipassException("TDSInvalidDataFields",
						ctx.getMessage("TDSInvalidDataFields").getText());
			}
		}
		// check there is no gap between DTF indexes (DTF1..DTFn)
		for(int dtfIndex = 1; dtfIndex <= dataFields.size(); dtfIndex++) {
			// The keys are distinct and at least 1, so finding all of 1..n present also proves no
			// key is above n.
			if (!dataFields.containsKey(new Integer(dtfIndex)))
				throw new DigipassException("TDSInvalidDataFields",
						ctx.getMessage("TDSInvalidDataFields").getText());
		}
		// check the number of data fields
		if (dataFields.size() > dataFieldSpec.getMaxDataFieldCount()) {
			throw new DigipassException("TDSInvalidDataFieldsNumber",
					ctx.getMessage("TDSInvalidDataFieldsNumber").getText());
		}
		// check data fields format
		for(int dtfIndex = 1; dtfIndex <= dataFields.size(); dtfIndex++) {
			String value = dataFields.get(new Integer(dtfIndex));								
			// dtfIndex - 1 maps DTF1 to element 0 of the length arrays; the count check runs
			// first, so the index stays below the spec's maximum count.
			if (value.length() > dataFieldSpec.getMaxLengths()[dtfIndex - 1] || value.length() < dataFieldSpec.getMinLengths()[dtfIndex - 1]) {
				throw new DigipassException("TDSInvalidDataFields",
						ctx.getMessage("TDSInvalidDataFields").getText());
			}
		}
	}	
}
