/*
 * Checks that parseServerResponse turns both answer formats into one Hashtable with upper-case
 * keys. It reads the root element's attributes, such as retCode and serverTime, and, for
 * registration answers, the texts of the child elements.
 */
package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.root.client.common.data.tds.TdsDataField;
import app.root.client.common.data.tds.TdsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseParserTest {

    @Test
    public void pendingTransactionsAreRead() throws Exception {
        // Names and field values arrive percent-encoded, and the assertions expect them decoded:
        // "Pay%20rent" as "Pay rent" and "100%2B5" as "100+5".
        Hashtable<String, Object> values = ServerResponseParser.parseServerResponse(
                "<?xml version=\"1.0\"?>\n<DP4Mobile retCode=\"0\" serverTime=\"1700000000\">\n"
                + "  <PendingTransactions>\n"
                + "    <Transaction identifier=\"t1\" name=\"Pay%20rent\">\n"
                + "      <Field value=\"100%2B5\" dtfIndex=\"2\" hidden=\"true\" align=\"right\"/>\n"
                + "    </Transaction>\n"
                + "  </PendingTransactions>\n</DP4Mobile>");

        assertEquals("0", values.get("RETCODE"));
        assertEquals("1700000000", values.get("SERVERTIME"));
        // Transactions are kept under TRANSACTIONLIST as a list of TdsMessage, so the cast is
        // unchecked.
        @SuppressWarnings("unchecked")
        List<TdsMessage> list = (List<TdsMessage>) values.get("TRANSACTIONLIST");
        assertEquals(1, list.size());
        assertEquals("Pay rent", list.get(0).getName());
        TdsDataField field = list.get(0).getDataFields().get(0);
        assertEquals("100+5", field.getValue());
        assertEquals(2, field.getDtfIndex());
        assertTrue(field.isHidden());
        // align="right" is read as the number 8.
        assertEquals(8, field.getAlign());
    }

    @Test
    public void registrationAnswerIsReadFromElementTexts() throws Exception {
        Hashtable<String, Object> values = ServerResponseParser.parseServerResponse(
                "<registration>\n  <code>0</code>\n  <challenge>AB12</challenge>\n  <message/>\n</registration>");

        // The code element's text becomes RETCODE, the same key that the root's retCode attribute
        // gives.
        assertEquals("0", values.get("RETCODE"));
        assertEquals("AB12", values.get("CHALLENGE"));
        // An empty element gives an empty string, not null.
        assertEquals("", values.get("MESSAGE"));
    }
}
