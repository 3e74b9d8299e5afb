/*
 * Drives the non-game screens by simulated key presses in the running host. Each test then waits
 * for the screen id it expects. One test exits and restarts the MIDlet to see a record written
 * before the exit restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// the screens that are not the game (PlayScreen), from the start as the host runs them
public class MenuTest {
    @Before
    public void start() throws Exception {
        Host.start();
    }

    @Test
    public void keysWalkFromTheTitleThroughLevelSelectIntoTheGame() throws Exception {
        // Restarting shows the title, where FIRE leads to the menu, menu item 1 to level select,
        // and FIRE there to the game.
        Host.restart();
        Host.press(Host.FIRE);
        Host.waitForScreen(2);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForScreen(3);
        Host.press(Host.FIRE);
        Host.waitForScreen(5);
    }

    @Test
    public void levelAboveTheUnlockedOneCannotBeChosen() throws Exception {
        Host.toMenu();
        MainMidlet.unlockedLevel = 2;
        Host.press(Host.DOWN);
        // -6 confirms the chosen menu item, here item 1, level select.
        Host.press(Host.LEFT_SOFT);
        Host.waitForScreen(3);
        // With level 2 unlocked, four RIGHT presses stop at 2.
        for (int i = 0; i < 4; ++i)
            Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForScreen(5);
        assertEquals(2, MainMidlet.score);
    }

    @Test
    public void leftKeyCodeWorksAsTheLeftSoftKey() throws Exception {
        Host.toMenu();
        // From a new menu with item 0 chosen, this key must act as confirm and start the game.
        Host.press(-GameCanvas.leftKey);
        Host.waitForScreen(5);
    }

    @Test
    public void exitDestroysTheMidletAndASavedRecordIsUsedAtTheNextStart() throws Exception {
        Host.toMenu();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeInt(3);
        out.writeInt(40);
        out.writeInt(4);
        MainMidlet.writeRecord("rms_data", record.toByteArray());
        // UP from item 0 wraps to item 3, Exit.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertNull(MainMidlet.screen);
        assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
        Host.restart();
        assertEquals(40, MainMidlet.coins);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitForScreen(3);
        // After the restart, level select opens on the saved level 3.
        assertEquals(3, ((Integer) Host.field(Host.field(MainMidlet.screen, "playScreen"), "choice")).intValue());
        // Four RIGHT presses stop at 4, matching the third saved int.
        for (int i = 0; i < 4; ++i)
            Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForScreen(5);
        assertEquals(4, MainMidlet.score);
    }
}
