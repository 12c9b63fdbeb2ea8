import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs last (the classes run in alphabetical order): exit ends the MIDlet. */
public class ZExitTest extends GameHarness {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        mainMenu();
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        // Ends the MIDlet that all test classes share, so nothing may run after this.
        press(SOFT_RIGHT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
