package ip_tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bririria.testsupport.TestSupport;

public class Ip_testerTest {

    @Test
    public void theConfiguredServerIpIsKeptAndNamedByAMac() throws Exception {
        assertNotNull(TestSupport.APP_DIR);
        Ip_tester.main(null);
        assertTrue(Ip_tester.isIsOK());
        assertEquals("127.0.0.1", Ip_tester.ipAddress);
        // The MAC must be upper-case hex pairs joined by dashes, such as 00-1A-2B-3C-4D-5E.
        assertTrue(Ip_tester.macAddress.matches("([0-9A-F]{2}-)+[0-9A-F]{2}"));
    }
}
