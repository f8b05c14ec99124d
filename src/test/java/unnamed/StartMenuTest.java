/*
 * Each test drives the game through GameHarness, either with startFresh for a phone with no stored
 * records or with start for a restart that keeps them, then presses keys, steps frames and checks
 * the screen stack, game state and settings. A restart in the middle of a test checks what
 * survives in the record store: the flag that a save exists, the volume and the hints setting. The
 * tests cover the splash timing, the main menu's cursor order, settings, help, credits, text
 * wrapping and exit.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 7: splash, main menu, settings, help, credits, exit. */
public class StartMenuTest {

    /** LEFT or RIGHT in the main menu, n times, letting the label strip slide in after each. */
    static void menu(GameHarness h, int key, int n) {
        for (int i = 0; i < n; i++) {
            h.press(key);
            h.frames(7);
        }
    }

    /**
     * Only the player at the current sound index is checked, and only the STARTED state counts as
     * playing.
     */
    static boolean playing(GameScreen2 g) {
        return g.sounds[g.soundIndex].getState() == Player.STARTED;
    }

    @Test
    public void splashFadesInThenMainMenuWithMusicAfterFiveSeconds() throws Exception {
        GameHarness h = startFresh();
        h.frame();
        assertEquals(1, h.game.gameState);
        assertNull(h.top());
        assertTrue(h.game.fadeAlpha > 0); // still fading in
        // After 21 frames the fade is done; after 61 frames the splash is still up, and after 91
        // the main menu is on top.
        h.frames(20);
        assertEquals(0, h.game.fadeAlpha);
        h.frames(40);
        assertNull(h.top()); // no key: the splash stays up to 5 s
        h.frames(30);
        assertSame(h.game.mainMenuScreen, h.top());
        assertArrayEquals(new byte[] { -1, 10, 100, 1 }, h.game.systemSettings); // new phone: system record made
        assertEquals(0, h.game.soundIndex);
        assertEquals(100, h.game.volume);
        assertTrue(playing(h.game));
    }

    @Test
    public void continueAndLoadOnlyOnceASaveExists() throws Exception {
        GameHarness h = startFresh();
        h.toMainMenu();
        GameScreen m = h.top();
        int[] seen = new int[5];
        // With no save, RIGHT moves the cursor 4, 5, 6, 7 and then wraps to 0, so entries 1 and 2
        // are never reached.
        for (int i = 0; i < 5; i++) {
            menu(h, RIGHT, 1);
            seen[i] = m.cursor;
        }
        assertArrayEquals(new int[] { 4, 5, 6, 7, 0 }, seen);
        h.press(FIRE); // New game
        h.frames(10);
        assertEquals(5, h.game.gameState);
        h.press(SOFT_RIGHT); // pause menu, item 2 = save, tip 8, empty slot 1
        h.press(DOWN, 2);
        h.press(FIRE, 3);
        // Saving turns the first system byte from -1 into 0.
        assertEquals(0, h.game.systemSettings[0]);

        h = start(); // the system record read at the splash tells the menu a save exists
        h.toMainMenu();
        m = h.top();
        menu(h, RIGHT, 1);
        assertEquals(1, m.cursor);
        menu(h, RIGHT, 1);
        assertEquals(2, m.cursor);
        h.press(FIRE);
        assertTrue(h.game.screenStack.contains(h.game.loadGameScreen)); // Load screen
        h.press(SOFT_RIGHT, 2); // tip 9, then the Load screen
        assertSame(m, h.top());
        menu(h, LEFT, 1);
        h.press(FIRE); // Continue
        h.frames(10);
        assertNull(h.top());
        assertEquals(5, h.game.gameState);
    }

    @Test
    public void settingsVolumeAndHintsSurviveARestart() throws Exception {
        GameHarness h = startFresh();
        h.toMainMenu();
        menu(h, RIGHT, 1); // Settings
        h.press(FIRE);
        assertEquals(7, h.top().screenType); // tip 10 while hints are on
        h.press(FIRE);
        GameScreen2 g = h.game;
        assertSame(g.settingsScreen, h.top());
        // Each LEFT lowers the volume by 20, so one press gives 80 and four more give 0, which
        // stops the music; two RIGHT presses give 40 and start it again.
        h.press(LEFT);
        assertEquals(80, g.systemSettings[2]);
        assertEquals(80, g.volume);
        h.press(LEFT, 4);
        assertEquals(0, g.volume);
        assertFalse(playing(g));
        h.press(RIGHT, 2);
        assertEquals(40, g.volume);
        assertTrue(playing(g));
        g.hideNotify(); // the phone hides the game: muted
        assertEquals(0, g.volume);
        assertFalse(playing(g));
        // The volume comes back as 40 and not as the muted 0.
        g.showNotify();
        assertEquals(40, g.volume);
        assertTrue(playing(g));
        // DOWN moves to the hints row, and LEFT turns hints off in the fourth system byte.
        h.press(DOWN);
        h.press(LEFT);
        assertEquals(0, g.systemSettings[3]);
        h.press(FIRE);
        assertSame(g.mainMenuScreen, h.top());

        h = start();
        h.toMainMenu();
        // The first byte stays -1 because this run never saved.
        assertArrayEquals(new byte[] { -1, 10, 40, 0 }, h.game.systemSettings);
        assertEquals(40, h.game.volume);
        menu(h, RIGHT, 1);
        h.press(FIRE);
        assertSame(h.game.settingsScreen, h.top()); // hints off: no tip
    }

    @Test
    public void helpAndCreditsScrollAndClose() throws Exception {
        GameHarness h = startFresh();
        h.toMainMenu();
        GameScreen2 g = h.game;
        menu(h, RIGHT, 2); // Help
        h.press(FIRE);
        GameScreen help = h.top();
        assertSame(g.helpScreen, help);
        h.press(DOWN, 2);
        // Scrolling down makes the text offset negative, and UP moves it back toward zero.
        int down = help.textOffset;
        assertTrue(down < 0);
        h.press(UP);
        assertTrue(help.textOffset > down);
        h.press(SOFT_LEFT);
        assertSame(g.mainMenuScreen, h.top());

        menu(h, RIGHT, 1); // About / credits
        h.press(FIRE);
        GameScreen credits = h.top();
        assertSame(g.creditsScreen, credits);
        // Nine DOWN presses reach the bottom of the credits; the menu cursor still rests on
        // credits afterwards, so the next FIRE opens them again.
        h.press(DOWN, 9);
        assertTrue(credits.atBottom);
        h.press(SOFT_RIGHT);
        assertSame(g.mainMenuScreen, h.top());
        h.press(FIRE);
        assertSame(credits, h.top());
        h.press(FIRE);
        assertSame(g.mainMenuScreen, h.top());
    }

    @Test
    public void aLetterWiderThanTheLineStillWraps() throws Exception {
        final BitmapFont font = startFresh().game.gameFont;
        final String[][] lines = new String[1][];
        // The wrap runs on a daemon thread joined for at most five seconds, so a wrap that never
        // ends leaves lines[0] null and fails the assertion instead of hanging the test run.
        Thread wrap = new Thread() {
            public void run() {
                lines[0] = font.wrapText("ab", 1);
            }
        };
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(5000);
        assertArrayEquals(new String[] {"a-", "b-"}, lines[0]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHarness h = startFresh();
        h.toMainMenu();
        // One LEFT from entry 0 wraps to 7, the Exit entry.
        menu(h, LEFT, 1);
        assertEquals(7, h.top().cursor);
        h.press(FIRE);
        // State 100 is the stopped game, and the bridge no longer reports this MIDlet as current.
        assertEquals(100, h.game.gameState);
        assertNotSame(h.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
