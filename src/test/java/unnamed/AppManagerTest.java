/*
 * Checks that the safe locks after a period without user actions and opens again only with the
 * root password.
 */
package unnamed;

import static de.elsato.safe.Device.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AppManagerTest {
    @Test
    public void idleSafeLocksAndOnlyTheRootPasswordOpensIt() throws Exception {
        AppManager.idleTime = 1500;
        wipe();
        start();
        create("pw");
        add("mail", "secret");
        // Six 500 ms pauses add up to 3000 ms, twice the 1500 ms idle time, yet each open and Back
        // starts the count again.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(500);
            open("mail");
            press("Back");
        }
        assertEquals("actions in time keep it open", "Safe", waitFor("Safe").getTitle());

        Thread.sleep(2500);
        login("wrong");
        waitFor("Root password incorrect. Please retry.");
        press("Done");
        login("pw");
        assertArrayEquals(new String[] {"mail"}, entries());
    }
}
