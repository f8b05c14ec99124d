package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save (screen 9), load (screen 10), continue, and the pause menu's ways out (issue 11). */
public class SaveLoadTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    /**
     * Holds the key down for n frames instead of one press, so walking advances once per frame
     * held.
     */
    static void hold(GameHarness h, int key, int n) {
        h.game.keyPressed(key);
        h.frames(n);
        h.game.keyReleased(key);
    }

    static int topType(GameHarness h) {
        return h.top() == null ? -1 : h.top().screenType;
    }

    /** FIRE until the first-visit tip (screen 7) is gone. */
    static void closeTip(GameHarness h) {
        // Loops rather than pressing once, so tips that follow one another are all closed.
        while (topType(h) == 7) {
            h.press(FIRE);
        }
    }

    static GameHarness newGame() throws Exception {
        GameHarness h = GameHarness.startFresh();
        h.toMainMenu();
        h.press(FIRE);
        h.frames(5);
        return h;
    }

    /** From the start of location 0 up to the chest (200 gold, 2 items, 1 gem); closes the rewards box. */
    static void openChest(GameHarness h) {
        // 72 frames of UP from the start position reach the chest.
        hold(h, UP, 72);
        h.press(FIRE);
        h.frames(3);
        assertEquals(200, h.game.partyGold);
    }

    /** Pause menu item (from the top), the way a player picks it. */
    static void pauseItem(GameHarness h, int item) {
        h.press(BACK);
        assertEquals(5, topType(h));
        h.press(DOWN, item);
        h.press(FIRE);
        h.frames(2);
        closeTip(h);
    }

    @Test
    public void saveInLocationThenRestartAndContinue() throws Exception {
        GameHarness h = newGame();
        openChest(h);
        int x = h.game.player.posX, y = h.game.player.posY;
        pauseItem(h, 2);
        assertEquals(9, topType(h));
        h.press(FIRE); // slot 1 is empty: saves at once
        GameScreen save = h.top();
        assertFalse(save.confirmingOverwrite);
        assertEquals("Old Farm", save.slotInfoLabels[0]);
        assertEquals("200", save.slotInfoLabels[1]);
        assertEquals("1", save.slotInfoLabels[2]);
        int[] shade = new int[128 * 160]; // the darkened game behind the menu
        h.game.backBuffer.getRGB(shade, 0, 128, 0, 0, 128, 160);
        // 54 rows by 42 columns sampled every third pixel: the last sample is at row 159 and
        // column 123, inside the 160x128 buffer.
        for (int r = 0; r < 54; r++) { // the slot's picture is that frame, every third pixel, before darkening
            for (int c = 0; c < 42; c++) {
                int p = save.slotThumbnail[r * 42 + c];
                // Each channel is darkened to 60% and the three are averaged; for 0x808080,
                // 128*60/100 = 76 per channel, and (76+76+76)/3 = 76.
                int grey = ((p >> 16 & 255) * 60 / 100 + (p >> 8 & 255) * 60 / 100 + (p & 255) * 60 / 100) / 3;
                // The shade is grey, so only the low byte is compared.
                assertEquals(grey, shade[3 * r * 128 + 3 * c] & 255);
            }
        }
        h.press(BACK);
        h.press(BACK);
        hold(h, LEFT, 5);
        assertTrue(h.game.player.posX != x);

        // start() instead of startFresh(), so the saved records carry into the new run.
        h = GameHarness.start(); // the phone restarts the game
        h.toMainMenu();
        // With a save present, one RIGHT lands on Continue.
        h.press(RIGHT);
        h.frames(8);
        assertEquals(1, h.top().cursor); // Continue
        h.press(FIRE);
        h.frames(3);
        assertNull(h.top());
        assertEquals(5, h.game.gameState);
        assertEquals(0, h.game.currentLocation);
        assertEquals(200, h.game.partyGold);
        assertEquals(1, h.game.activeParty.size());
        assertEquals(x, h.game.player.posX);
        assertEquals(y, h.game.player.posY);
        assertEquals(3, h.game.equipmentItems.size());
        assertEquals(1, h.game.gemItems.size());
        assertEquals(0, h.game.chestList.size()); // the chest stays opened
    }

    @Test
    public void saveOnWorldMapThenLoadFromMainMenu() throws Exception {
        GameHarness h = newGame();
        hold(h, DOWN, 25);
        assertEquals(1, topType(h));
        pauseItem(h, 2);
        h.press(FIRE);
        assertEquals("World map", h.top().slotInfoLabels[0]);

        h = GameHarness.start();
        h.toMainMenu();
        h.press(RIGHT);
        h.frames(8);
        h.press(RIGHT);
        h.frames(8);
        assertEquals(2, h.top().cursor); // Load game
        // Map point 2 is closed before loading, so the assertion after the load shows it came from
        // the save.
        assertEquals(0, h.game.openLocations[2]);
        h.press(FIRE);
        closeTip(h);
        assertEquals(10, topType(h));
        h.press(FIRE);
        h.frames(3);
        assertEquals(1, topType(h));
        // Loading leaves only the world map on the stack.
        assertEquals(1, h.game.screenStack.size());
        assertFalse(h.game.inLocation);
        assertEquals(1, h.game.activeParty.size());
        assertEquals(1, h.game.openLocations[2]); // the open map points are back
    }

    @Test
    public void overwriteAsksFirst() throws Exception {
        GameHarness h = newGame();
        pauseItem(h, 2);
        h.press(FIRE); // saved with no gold
        h.press(BACK);
        h.press(BACK);
        openChest(h);
        pauseItem(h, 2);
        h.press(FIRE);
        assertTrue(h.top().confirmingOverwrite); // "overwrite?"
        // BACK declines, so the slot keeps the earlier "0" gold.
        h.press(BACK);
        assertEquals(9, topType(h));
        assertFalse(h.top().confirmingOverwrite);
        assertEquals("0", h.top().slotInfoLabels[1]);
        h.press(FIRE);
        h.press(FIRE);
        assertFalse(h.top().confirmingOverwrite);
        assertEquals("200", h.top().slotInfoLabels[1]);
    }

    @Test
    public void noSavingInBattleUntilTheBattleIsLeft() throws Exception {
        GameHarness h = newGame();
        hold(h, DOWN, 25);
        pauseItem(h, 2);
        h.press(FIRE); // slot 1: a save on the world map
        h.press(BACK);
        h.press(BACK);
        h.press(FIRE); // back into location 0
        h.frames(20);
        h.game.keyPressed(RIGHT);
        // Walks right until the game leaves state 5, capped at 60 frames; state 101 is the battle.
        for (int i = 0; i < 60 && h.game.gameState == 5; i++) {
            h.frame();
        }
        h.game.keyReleased(RIGHT);
        assertEquals(101, h.game.gameState);
        h.press(FIRE);
        h.frames(2);
        closeTip(h);
        pauseItem(h, 2);
        assertEquals(9, topType(h));
        assertEquals(0, h.top().messageMode); // "saving is not possible here"
        h.press(FIRE);
        assertEquals(5, topType(h));

        // The menu comes back with the cursor still on item 2, so three DOWN presses reach item 5,
        // Load.
        h.press(DOWN, 3);
        h.press(FIRE); // load the map save in the middle of the battle
        closeTip(h);
        h.press(FIRE);
        h.frames(3);
        assertEquals(1, topType(h)); // the slot still holds the map save
        pauseItem(h, 2);
        assertEquals(-1, h.top().messageMode); // saving is allowed again
    }

    @Test
    public void pauseMenuToMainMenuAndQuitAskFirst() throws Exception {
        GameHarness h = newGame();
        pauseItem(h, 8);
        assertEquals(21, topType(h));
        h.press(BACK); // no
        assertEquals(5, topType(h));
        h.press(FIRE);
        h.press(FIRE); // yes
        h.frames(2);
        assertEquals(0, topType(h));
        assertEquals(1, h.game.screenStack.size());

        h.press(FIRE); // new game again
        h.frames(5);
        pauseItem(h, 9);
        assertEquals(21, topType(h));
        h.press(BACK);
        assertEquals(5, h.game.gameState);
        h.press(FIRE);
        h.press(FIRE);
        h.frames(2);
        assertEquals(100, h.game.gameState); // stopped: the MIDlet is gone
    }

    @Test
    public void nothingToLoadFromEmptySlotsAndEmptyRecords() throws Exception {
        GameHarness h = GameHarness.startFresh();
        h.toMainMenu();
        // With no save, the first RIGHT goes from 0 straight to 4.
        h.press(RIGHT); // no save yet: Continue and Load are skipped
        h.frames(8);
        assertEquals(4, h.top().cursor);

        h.press(LEFT);
        h.frames(8);
        h.press(FIRE);
        h.frames(5);
        int x = h.game.player.posX, y = h.game.player.posY;
        pauseItem(h, 2);
        h.press(FIRE);
        // Record 7 of store "0" is written with zero length.
        RecordStore db = RecordStore.openRecordStore("0", false);
        assertEquals(0, db.getRecordSize(7)); // an empty record in the slot
        db.closeRecordStore();
        h.press(BACK);
        h.press(BACK);
        hold(h, UP, 10);
        assertTrue(h.game.player.posY != y);

        pauseItem(h, 5);
        assertEquals(10, topType(h));
        h.press(RIGHT);
        assertNull(h.top().slotThumbnail); // slot 2 is empty
        // FIRE on an empty slot keeps the Load screen open.
        h.press(FIRE);
        assertEquals(10, topType(h));
        h.press(LEFT);
        h.press(FIRE); // slot 1, from the pause menu
        h.frames(3);
        assertNull(h.top());
        assertEquals(x, h.game.player.posX);
        assertEquals(y, h.game.player.posY);
        // The zero-length record is read back as an empty array.
        assertEquals(0, h.game.layoutChoices.length); // read back as empty, not null
    }
}
