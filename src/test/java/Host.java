import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// starts the MIDlet in MicroEmulator's headless host inside this JVM and plays it by keys
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

    static void start() throws Exception {
        // The MIDlet starts once per JVM, and later tests reuse it on whatever screen is shown.
        if (MainMidlet.screen == null) {
            Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" });
            waitForScreen(1);
        }
    }

    // the MIDlet started anew by its host, as after an exit on the phone
    static void restart() throws Exception {
        if (MainMidlet.screen != null)
            MainMidlet.exit();
        // the frame thread ends after its last frame
        Thread.sleep(300);
        MainMidlet.firstRun = true;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForScreen(1);
    }

    static void press(int keyCode) throws InterruptedException {
        GameCanvas screen = MainMidlet.screen;
        screen.keyPressed(keyCode);
        // MenuScreen latches FIRE on press and keeps it through the release, so a quick press
        // still reaches the next frame.
        screen.keyReleased(keyCode);
        // This gives the frame thread time to act on the key.
        Thread.sleep(100);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        // This allows reading private fields such as lives and balls.
        f.setAccessible(true);
        return f.get(owner);
    }

    static MenuScreen game() throws Exception {
        return (MenuScreen) field(MainMidlet.screen, "menuScreen");
    }

    // the id of the screen shown: 5 for the game, else the PlayScreen's
    static int screenId() throws Exception {
        Object play = field(MainMidlet.screen, "playScreen");
        // The result is 0 when neither screen object exists, as after exit.
        return play == null ? game() == null ? 0 : 5 : ((Integer) field(play, "screenId")).intValue();
    }

    static void waitForScreen(int id) throws Exception {
        // This waits up to 5 s.
        for (int i = 0; i < 100 && screenId() != id; ++i)
            Thread.sleep(50);
        if (screenId() != id)
            throw new AssertionError("screen " + screenId() + " shown, not " + id);
    }

    // from any screen to the main menu
    static void toMenu() throws Exception {
        // This never returns if the menu is not reached.
        while (screenId() != 2)
            press(GameCanvas.menuKey);
    }

    // Play at the given level from the main menu
    static MenuScreen play(int level) throws Exception {
        toMenu();
        // Play, the menu's first item, starts the game at score capped to levelCount.
        MainMidlet.score = level;
        press(FIRE);
        waitForScreen(5);
        return game();
    }
}
