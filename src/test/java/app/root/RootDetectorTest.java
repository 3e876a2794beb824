/*
 * Checks the return codes of RootDetector.check for malformed input, and that a payload whose
 * signature does not verify is never reported as clean.
 */
package app.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    /**
     * Builds a string of length copies of one character.
     */
    private static String hex(int length, char digit) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(digit);
        }
        return s.toString();
    }

    @Test
    public void malformedPayloadsGiveTheirCodes() {
        // Each malformed input has its own code: null, 255 uppercase digits and 300 lowercase
        // digits.
        assertEquals(-4602, RootDetector.check(null).getCode());
        assertEquals(-4603, RootDetector.check(hex(255, 'A')).getCode());
        assertEquals(-4604, RootDetector.check(hex(300, 'a')).getCode());
    }

    @Test
    public void unsignedPayloadIsNeverTakenAsClean() {
        // Only 0 and -4601 are ruled out, so any other failure code passes.
        int code = RootDetector.check(hex(400, 'A')).getCode();
        // neither clean (0) nor rooted (-4601): the signature does not verify
        assertTrue(code != 0 && code != -4601);
    }
}
