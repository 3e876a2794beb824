/*
 * Turns server response XML and scanned image payloads into flat hashtables keyed by fixed
 * upper-case names. parseServerResponse reads the root element and dispatches on its name. A
 * DP4Mobile root has its attributes copied and then its first child element examined. A
 * registration or activation root has the text of each child element collected. parseImageData may
 * decode its input first, returns non-XML text as DTF1 when allowed, and otherwise reads the
 * children of a QRCode element. Parsing failures surface as a DigipassException with a localized
 * message, and each public method closes its input stream in a finally block.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.config.parser.model.MessageBundle;
import app.root.client.common.data.tds.TdsDataField;
import app.root.client.common.data.tds.TdsMessage;
import app.core.client.base.errors.DigipassException;
import app.util.TextUtils2;
import xml.parser.impl.XmlParser;
import org.xmlpull.v1.XmlPullParser;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtilities;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Utility class used for parsing server responses. 
 * 
 *
 */
public class ServerResponseParser {
	
	/**
	 * The returned table holds String values, plus a List of TdsMessage under TRANSACTIONLIST for
	 * pending transactions. An unknown root name, or any non-Digipass exception thrown while
	 * parsing, becomes a CouldNotParseHTTPResponse error whose text comes from the ConfigManager
	 * settings.
	 */
	public static Hashtable<String, Object> parseServerResponse(String response) throws DigipassException {
  		Hashtable<String, Object> parsedResponse = new Hashtable<String, Object>();
		ByteArrayInputStream is = null;
  		try {
	        XmlParser parser = new XmlParser();
			is =  new ByteArrayInputStream(response.getBytes());
     		parser.setInput(is, "UTF-8"); 			
     		// A single next() moves to the first event, which is taken to be the root start tag;
     		// its name picks the branch below.
     		parser.next();
     		String name = parser.getName();
     		if (name.equals("DP4Mobile")) {
     			parsedResponse = parseDp4MobileResponse(parser);
     		} else if (name.equals("registration") || name.equals("activation") ){
     			parsedResponse = parseRegistrationResponse(parser);
     		} else {
     			throw new DigipassException("CouldNotParseHTTPResponse",
     					ConfigManager.getInstance().getSettings().getMessage("CouldNotParseHTTPResponse").getText());
     		}
    	} catch (DigipassException de) {
    		// Rethrown unchanged so the generic catch below does not wrap an error that already
    		// carries its localized message.
    		throw de;
     	} catch (Exception e) {
			throw new DigipassException("CouldNotParseHTTPResponse",
					ConfigManager.getInstance().getSettings().getMessage("CouldNotParseHTTPResponse").getText(), e);
     	} finally {
    		// Closing a ByteArrayInputStream has no effect on its data, so an IOException here is
    		// ignored.
    		try {
    			if (is != null) {
    				is.close();
    			}
    		} catch (IOException e) {
    		}
     	}
		return parsedResponse;
	}
	
	/**
	 * Expects the parser on the DP4Mobile start tag. Root attributes are mapped first; then one
	 * next() moves to the first child, and only that one child element is interpreted. If that
	 * event is not a start tag, only the root attributes are returned. Unknown attribute names are
	 * ignored, and a repeated key keeps the later value.
	 */
	private static Hashtable<String, Object> parseDp4MobileResponse(XmlParser parser) throws DigipassException {
		Hashtable<String, Object> parsedResponse = new Hashtable<String, Object>();
		for(int i = 0; i < parser.getAttributeCount(); i++) {
			String attrName = parser.getAttributeName(i);
			String attrValue = parser.getAttributeValue(i);
			// Each known attribute goes under a fixed key, for example retCode="0" becomes RETCODE
			// -> "0".
			if ("retCode".equals(attrName)) {
				parsedResponse.put("RETCODE", attrValue);	
			} else if ("message".equals(attrName)) {
				parsedResponse.put("MESSAGE", attrValue);
			} else if ("serverTime".equals(attrName)) {
				parsedResponse.put("SERVERTIME", attrValue);
			} else if ("confirmationCode".equals(attrName)) {
				parsedResponse.put("CONFIRMATIONCODE", attrValue);
			} else if ("secureChannelMessage".equals(attrName)) {
				parsedResponse.put("SECURE_CHANNEL_MESSAGE", attrValue);
			} else if ("updateApplication".equals(attrName)) {
				parsedResponse.put("UPDATE_APPLICATION", attrValue);				
			}			
		}
		
		// go to first child
		parser.next();
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			// Each child type copies its known attributes into the same table as the root
			// attributes, so keys such as USERID or CHALLENGE come from whichever child is
			// present.
			if (name.equals("LicenseActivation")) {
				for(int i = 0; i < parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);
					if ("encryptedLicenseActivationMessage".equals(attrName)) {
						parsedResponse.put("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE", attrValue);
					} else if ("licenseActivationMessageIV".equals(attrName)) {
						parsedResponse.put("LICENSE_ACTIVATION_MESSAGE_IV", attrValue);
					} else if ("encryptedServerPublicKey".equals(attrName)) {
						parsedResponse.put("ENCRYPTED_SERVER_PUBLIC_KEY", attrValue);
					} else if ("encryptedNonces".equals(attrName)) {
						parsedResponse.put("ENCRYPTED_NONCES", attrValue);
					} else if ("generateSessionKeyIV".equals(attrName)) {
						parsedResponse.put("GENERATE_SESSION_KEY_IV", attrValue);
					} else if ("userId".equals(attrName)) {
						parsedResponse.put("USERID", attrValue);
					} else if ("domain".equals(attrName)) {
						parsedResponse.put("DOMAIN", attrValue);
					}
				}
			} else if (name.equals("InstanceActivation")) {
				for(int i = 0; i < parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);
					if ("instanceActivationMessage".equals(attrName)) {
						parsedResponse.put("INSTANCE_ACTIVATION_MESSAGE", attrValue);	
					} else if ("challenge".equals(attrName)) {
						parsedResponse.put("CHALLENGE", attrValue);
					} else if ("userId".equals(attrName)) {
						parsedResponse.put("USERID", attrValue);
					}
				}
			} else if (name.equals("Activation")) {
				for(int i = 0; i < parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);				
					if ("xfad".equals(attrName)) {
						parsedResponse.put("XFAD", attrValue);
					} else if ("xerc".equals(attrName)) {
						parsedResponse.put("XERC", attrValue);
					} else if ("challenge".equals(attrName)) {
						parsedResponse.put("CHALLENGE", attrValue);
					} else if ("userId".equals(attrName)) {
						parsedResponse.put("USERID", attrValue);
					} else if ("serverPublicKey".equals(attrName)) {
						parsedResponse.put("SERVER_PUBLIC_KEY", attrValue);
					} else if ("nonces".equals(attrName)) {
						parsedResponse.put("NONCE", attrValue);
					} else if ("initialVector".equals(attrName)) {
						parsedResponse.put("INITIAL_VECTOR", attrValue);
					}
				}
			} else if (name.equals("IVRParameters")) {
				for(int i = 0; i < parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);				
					if ("postd".equals(attrName)) {
						parsedResponse.put("IVRPOSTD", attrValue);
					} else if ("pause".equals(attrName)) {
						parsedResponse.put("IVRPAUSE", attrValue);
					} else if ("enabled".equals(attrName)) {
						parsedResponse.put("IVRENABLED", attrValue);
					}
				}
			} else if (name.equals("PendingTransactions")) {
				// Each start tag met directly inside PendingTransactions is treated as one
				// transaction, and the inner loop consumes its child elements.
				List<TdsMessage> transactionList = new ArrayList<TdsMessage>();
				name = ""; // ensure we enter the loop
				// Stops at the next event named PendingTransactions, which is its end tag because
				// the start tag was already consumed.
				while(!name.equals("PendingTransactions")) {
					parser.next();
					name = parser.getName();
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						TdsMessage tds = new TdsMessage();
						for(int i = 0; i < parser.getAttributeCount(); i++) {
							String attrName = parser.getAttributeName(i);
							String attrValue = parser.getAttributeValue(i);
							if ("identifier".equals(attrName)) {
								tds.setIdentifier(attrValue); 
							} else if ("name".equals(attrName)) {
								// name and secureChannelMessage pass through TextUtils2.decode,
								// while identifier is stored as given.
								tds.setName(TextUtils2.decode(attrValue));
							} else if ("secureChannelMessage".equals(attrName)) {
								tds.setSecureChannelMessage(TextUtils2.decode(attrValue));
							}
						}
						List<TdsDataField> dataFieldList = new ArrayList<TdsDataField>();
						name = ""; // ensure we enter the loop
						// Reads child start tags until the event named Transaction, the end tag of
						// the current transaction. Each child becomes one TdsDataField, kept in
						// document order.
						while(!name.equals("Transaction")) {
							parser.next();
							name = parser.getName();
							if (parser.getEventType() == XmlPullParser.START_TAG) {
								TdsDataField dataField = new TdsDataField();
								for (int i = 0; i < parser.getAttributeCount(); i++) {
									String attrName = parser.getAttributeName(i);
									String attrValue = parser.getAttributeValue(i);
									// Computed for every attribute but used only for hidden, bold
									// and italic; any value other than exactly "true" gives false.
									boolean trueStringValue = "true".equals(attrValue);
									// dtfIndex goes through Integer.parseInt, so a non-numeric
									// value throws NumberFormatException, which
									// parseServerResponse wraps as CouldNotParseHTTPResponse.
									if ("value".equals(attrName))
										dataField.setValue(TextUtils2.decode(attrValue));
									else if ("dtfIndex".equals(attrName))
										dataField.setDtfIndex(Integer.parseInt(attrValue));
									else if ("hidden".equals(attrName))
										dataField.setHidden(trueStringValue);
									else if ("align".equals(attrName)) {
										// left, right and center map to 4, 8 and 1; any other
										// value leaves the field's alignment as constructed.
										if ("left".equals(attrValue))
											dataField.setAlign(4);
										else if ("right".equals(attrValue))
											dataField.setAlign(8);
										else if ("center".equals(attrValue))
											dataField.setAlign(1);
									}
									else if ("bold".equals(attrName))
										dataField.setBold(trueStringValue);
									else if ("italic".equals(attrName))
										dataField.setItalic(trueStringValue);
								}
								dataFieldList.add(dataField);
							}
						}
						tds.setDataFields(dataFieldList);
						transactionList.add(tds);
					}
				}
				// A PendingTransactions element with no children still stores an empty list.
				parsedResponse.put("TRANSACTIONLIST", transactionList);
			} else {
     			// A first child with any other name is rejected, not ignored.
     			throw new DigipassException("CouldNotParseHTTPResponse",
     					ConfigManager.getInstance().getSettings().getMessage("CouldNotParseHTTPResponse").getText());				
			}
		}
	
		return parsedResponse;
	}
	
	
	/**
	 * Parses image input data. Returned hashtable contains
	 * the following values:<br/>
	 * - "SN": serial number or null<br/>
	 * - "AC": activation code or null<br/>
	 * - "ERC": erc string or null<br/>
	 * - "USERID": user id or null<br/>
	 * - "CHALLENGE": challenge or null<br/>
	 * - "DTF1": data field 1 or null<br/>
	 * - "DTF2": data field 2 or null<br/>
	 * - "DTF3": data field 3 or null<br/>
	 * - "DTF4": data field 4 or null<br/>
	 * - "DTF5": data field 5 or null<br/>
	 * - "DTF6": data field 6 or null<br/>
	 * - "DTF7": data field 7 or null<br/>
	 * - "DTF8": data field 8 or null<br/>
	 * 
	 * When dataFormat is 1, the data is decoded before being parsed as XML. 
	 *  
	 * @param data input data string
	 * @param dataFormat input format: 1 for encoded data, plain text XML otherwise
	 * @param messageBundle the localization handler
	 * @param checkData if set to true, will check data format against plain text XML
	 *  
	 * @return An hashtable containing the corresponding information
	 * @throws DigipassException If any error occurs
	 */
	public static Hashtable<String, String> parseImageData(String data, int dataFormat, MessageBundle messageBundle, boolean checkData) throws DigipassException {
		// Values are trimmed element text. A tag missing from the image leaves its key absent,
		// since a Hashtable cannot hold null, so get() returns null for it.
		Hashtable<String, String> parsedData = new Hashtable<String, String>();
		InputStream is = null;
		try {
  			// A null input is rejected with the same ImageInvalid error as malformed data.
  			if (data == null) {
  				throw new DigipassException("ImageInvalid", 
  						messageBundle.getMessage("ImageInvalid").getText());
  			}
  			
  			// decode the data, if required
  			String stringData = data;
  			if (dataFormat == 1) {
  				// When dataFormat is 1, the decoded bytes are turned into a String with the
  				// platform default charset before the XML check.
  				stringData = new String(StringUtilities.decode(data));
  			}
  			// Only a leading '<' counts as XML. For example, with checkData false, the input
  			// "12345" returns a table holding only DTF1 -> "12345".
  			if (!stringData.startsWith("<")) {
  				// no xml: is it ok?
  				if (checkData) {
  	  				throw new DigipassException("ImageInvalid", 
  	  						messageBundle.getMessage("ImageInvalid").getText());  					
  				} else {
  					// just return the complete data here
  					parsedData.put("DTF1", stringData);
  					return parsedData;
  				}
  			}
  			
  			// the data is xml, parse it
  			is =  new ByteArrayInputStream(stringData.getBytes());
     	    XmlParser parser = new XmlParser(); 
     	    parser.setInput(is, "UTF-8");   			
	        parser.next();
	        String name = parser.getName();
	        // The root must be QRCode; any other root name is ImageInvalid.
	        if (!name.equals("QRCode")) {
  				throw new DigipassException("ImageInvalid", 
  						messageBundle.getMessage("ImageInvalid").getText());
	        }
	        name = "";
	        // Runs until the QRCode end tag. nextText() leaves the parser on each child's end tag,
	        // so the following next() moves past it.
	        while (!name.equals("QRCode"))  {
	        	parser.next();
		        name = parser.getName();
	            if (parser.getEventType() == XmlPullParser.START_TAG) {
	            	// nextText() throws if the element holds nested tags; that exception is
	            	// wrapped below as ImageInvalid.
	            	String value = parser.nextText().trim();
	            	// Only the thirteen names listed here are stored; other tags are read and
	            	// their text is discarded.
	            	if ("SN".equals(name)) {
	            		parsedData.put("SN", value);
	            	} else if ("AC".equals(name)) {
	            		parsedData.put("AC", value);
	            	} else if ("ERC".equals(name)) {
	            		parsedData.put("ERC", value);
	            	} else if ("USERID".equals(name)) {
	            		parsedData.put("USERID", value);
	            	} else if ("CHALLENGE".equals(name)) {
	            		parsedData.put("CHALLENGE", value);
	            	} else if ("DTF1".equals(name)) {
	            		parsedData.put("DTF1", value);
	            	} else if ("DTF2".equals(name)) {
	            		parsedData.put("DTF2", value);
	            	} else if ("DTF3".equals(name)) {
	            		parsedData.put("DTF3", value);
	            	} else if ("DTF4".equals(name)) {
	            		parsedData.put("DTF4", value);
	            	} else if ("DTF5".equals(name)) {
	            		parsedData.put("DTF5", value);
	            	} else if ("DTF6".equals(name)) {
	            		parsedData.put("DTF6", value);
	            	} else if ("DTF7".equals(name)) {
	            		parsedData.put("DTF7", value);
	            	} else if ("DTF8".equals(name)) {
	            		parsedData.put("DTF8", value);	            		            	
	            	}
	            }
	        }
     	} catch (DigipassException de) {
    		throw de;
    	} catch (Exception e) {
	        // Any other failure, including a decoding error, is wrapped as ImageInvalid using the
	        // caller's message bundle rather than ConfigManager.
	        throw new DigipassException("ImageInvalid", 
	        		messageBundle.getMessage("ImageInvalid").getText(), e);
     	} finally {
     		try {
     			if (is != null) {
	     			is.close();
     			}
     		} catch(IOException ioe) {
     			
     		}
     	}
		return parsedData;
	}
	
	/**
	 * Expects the parser on the registration or activation root. Unlike the DP4Mobile branch,
	 * values come from child element text rather than from attributes, and the loop ends at the
	 * event named after the root, its end tag. Lower-case tag names map to the keys
	 * parseDp4MobileResponse uses, for example code becomes RETCODE and serverpublickey becomes
	 * SERVER_PUBLIC_KEY.
	 */
	private static Hashtable<String, Object> parseRegistrationResponse(XmlParser parser) {
		Hashtable<String, Object> parsedResponse = new Hashtable<String, Object>();
		String name = "";
		while(name.equals("registration") == false && name.equals("activation") == false) {
			parser.next();
			name = parser.getName();
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// Not trimmed, unlike in parseImageData, so whitespace in the element text is
				// kept.
				String value = parser.nextText();
				if ("code".equals(name)) {
					parsedResponse.put("RETCODE", value);					
				}else if ("message".equals(name)) {
					parsedResponse.put("MESSAGE", value);					
				}else if ("challenge".equals(name)) {
					parsedResponse.put("CHALLENGE", value);					
				}else if ("xfad".equals(name)) {
					parsedResponse.put("XFAD", value);
				}else if ("xerc".equals(name)) {
					parsedResponse.put("XERC", value);
				} else if ("servertime".equals(name)) {
					parsedResponse.put("SERVERTIME", value);
				}  else if ("serverpublickey".equals(name)) {
					parsedResponse.put("SERVER_PUBLIC_KEY", value);
				}  else if ("nonces".equals(name)) {
					parsedResponse.put("NONCE", value);
				} else if ("initial_vector".equals(name)) {
					parsedResponse.put("INITIAL_VECTOR", value);
				} 
			}
		}
		return parsedResponse;
	}
}
