/*
 * Checks the main menu's exit item: its confirmation screen 20 opens with No (item 50)
 * highlighted, and FIRE on it returns to screen 1; UP then FIRE picks Yes, which ends the MIDlet
 * and leaves state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; No goes back, Yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitNoReturnsAndYesEndsTheMidlet() throws Exception {
        Midlet.toMainMenu();
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        assertTrue(Midlet.onScreen(20));
        assertEquals("No is highlighted", 50, Midlet.getInt("itemIndex"));
        Midlet.tap(Midlet.FIRE);
        assertTrue(Midlet.onScreen(1));

        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        Midlet.tap(Midlet.UP);
        Midlet.tap(Midlet.FIRE);
        Midlet.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftROLE")));
        assertEquals(3, Midlet.getInt("state"));
    }
}
