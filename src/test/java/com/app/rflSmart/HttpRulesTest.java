/*
 * Checks small helper rules: both MD5 helpers give the same lowercase hex for an empty input,
 * createPassword pads to 32 characters with zeros, and CallUtils.isNumeric allows only digits,
 * including the empty string.
 */
package com.app.rflSmart;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {
    @Test
    public void md5IsLowercaseZeroPaddedHex() {
        // Both helpers must return this value for empty input, so they stay in agreement.
        String empty = "d41d8cd98f00b204e9800998ecf8427e";
        assertEquals(empty, new CallHistoryProvider(null).CreateMD5(""));
        assertEquals(empty, Utils.md5(""));
    }

    @Test
    public void createPasswordPadsTo32() {
        // "abc" gets 29 zeros to reach 32 characters, and empty input still gives 32. A
        // 32-character input returns empty, as asserted.
        assertEquals("abc00000000000000000000000000000", Utils.createPassword("abc"));
        assertEquals(32, Utils.createPassword("").length());
        assertEquals("", Utils.createPassword("12345678901234567890123456789012"));
    }

    @Test
    public void isNumeric() {
        assertTrue(CallUtils.isNumeric("0123"));
        // An empty string counts as numeric, but a leading plus sign does not.
        assertTrue(CallUtils.isNumeric(""));
        assertFalse(CallUtils.isNumeric("+44"));
    }
}
