package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** Issue 13: the cheat codes (GameScreen2.checkKeyCombo, keyCombos). */
public class CheatCodeTest {
    /**
     * The three codes as digit keys in the order they are typed. Each digit is sent by type() as
     * its character code.
     */
    static final String CHEAT_MODE = "44466677778", HIDDEN_ITEM = "777755444888", ALL_ITEMS = "4443553332";

    static void type(GameHarness h, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // A char widens to its character code, so '4' sends 52, the value of MIDP's
            // Canvas.KEY_NUM4.
            h.press(keys.charAt(i));
        }
    }

    /** LEFT or RIGHT in the main menu, n times, letting the label strip slide in after each. */
    static void menu(GameHarness h, int key, int n) {
        for (int i = 0; i < n; i++) {
            h.press(key);
            h.frames(7);
        }
    }

    /** From the main menu (on New game) to the bottom of the credits. */
    static void creditsBottom(GameHarness h) {
        // Two LEFTs from New game reach the credits entry. The caller undoes them with two RIGHTs.
        menu(h, LEFT, 2);
        h.press(FIRE);
        assertSame(h.game.creditsScreen, h.top());
        h.press(DOWN, 9);
        assertTrue(h.top().atBottom);
    }

    /** Main menu (on New game) to the pause menu of a new game. */
    static void newGamePause(GameHarness h) {
        h.press(FIRE);
        h.frames(10);
        h.press(SOFT_RIGHT);
        assertSame(h.game.pauseMenuScreen, h.top());
    }

    @Test
    public void cheatModeAtTheCreditsThenAllItemsAndTheHiddenTeleport() throws Exception {
        GameHarness h = startFresh();
        GameScreen2 g = h.game;
        h.toMainMenu();
        creditsBottom(h);
        type(h, CHEAT_MODE);
        // comboDone[0] is the cheat-mode flag. The screen shake confirms that the code was taken.
        assertEquals(1, g.comboDone[0]);
        assertTrue(g.shakeFrames > 0);
        h.press(FIRE);
        menu(h, RIGHT, 2); // back to New game
        newGamePause(h);
        int items = g.equipmentItems.size();
        type(h, ALL_ITEMS);
        assertEquals(items + 36, g.equipmentItems.size());
        type(h, HIDDEN_ITEM);
        // UP from the first pause entry wraps to the last. That is entry 10 once the hidden item
        // is on, and 9 without it.
        h.press(UP);
        assertEquals(10, h.top().cursor);
        h.press(FIRE);
        assertSame(g.teleportScreen, h.top()); // any location
        h.press(DOWN);
        h.press(FIRE);
        h.frames(10);
        assertNull(h.top());
        assertEquals(5, g.gameState);
        assertEquals(1, g.currentLocation);
    }

    @Test
    public void aWrongDigitRestartsTheComboAndCheatModeIsKeptAcrossARestart() throws Exception {
        GameHarness h = startFresh();
        h.toMainMenu();
        creditsBottom(h);
        // This is the first ten digits of CHEAT_MODE, then 5 where 8 belongs, then the 8. The
        // wrong digit drops the progress, so the 8 alone does not finish the code.
        type(h, "4446667777" + "5" + "8");
        assertEquals(0, h.game.comboDone[0]);
        assertEquals(0, h.game.shakeFrames);
        type(h, CHEAT_MODE);
        assertEquals(1, h.game.comboDone[0]);

        // start() keeps the record stores of the run above, so this is a restart and not a fresh
        // phone.
        h = start();
        h.toMainMenu();
        assertEquals(1, h.game.comboDone[0]); // from the system record
        creditsBottom(h);
        type(h, CHEAT_MODE); // the same code switches it off
        assertEquals(0, h.game.comboDone[0]);
    }

    @Test
    public void combosNeedCheatMode() throws Exception {
        GameHarness h = startFresh();
        h.toMainMenu();
        newGamePause(h);
        type(h, HIDDEN_ITEM);
        assertEquals(0, h.game.comboDone[3]);
        h.press(UP);
        assertEquals(9, h.top().cursor); // item 10 stays hidden
    }
}
