/*
 * Runs fresh games frame by frame through GameHarness and checks exploration: the state of a new
 * game, walking and the camera, the story script in which the Ranger joins, the chest, the world
 * map, the town's tavern and shop, the hints setting, and collision with rocks. Every test begins
 * with mainMenu(), directly or through newGame(), on empty record stores, so no test sees
 * another's progress. The helpers read the top of the screen stack, where null means the field is
 * running.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** Issue 8: new game, location 0, scripts, chest, world map, town. */
public class ExploreTest {
    /**
     * Set by mainMenu(), so each test must call mainMenu() or newGame() before using h or g.
     */
    GameHarness h;
    GameScreen2 g;

    void newGame() throws Exception {
        mainMenu();
        h.press(FIRE);
    }

    void mainMenu() throws Exception {
        h = GameHarness.startFresh();
        g = h.game;
        h.toMainMenu();
    }


    /**
     * Steps at most 40 frames while s stays on top, then returns whatever is on top, which can
     * still be s. Passing null waits for any screen to appear, as the tip after the story does.
     */
    GameScreen waitTop(GameScreen s) {
        for (int i = 0; i < 40 && h.top() == s; i++) {
            h.frame();
        }
        return h.top();
    }

    /**
     * The field is an empty screen stack in game state 5, the walking state that walk() needs.
     */
    void assertField() {
        assertNull(h.top());
        assertEquals(5, g.gameState);
    }

    /**
     * -1 stands for the field and never matches a real screen type.
     */
    int type() {
        return h.top() == null ? -1 : h.top().screenType;
    }

    /** Down to the exit of location 0, then map point 0: the town (and its tip). */
    void toTown() {
        h.walk(DOWN, 120);
        assertEquals(1, type());
        h.press(LEFT);
        h.press(FIRE);
        // A tip (type 7) shows only on the first visit, so FIRE closes it when present; on later
        // visits the town (type 16) is on top at once.
        if (waitTop(g.worldMapScreen).screenType == 7) {
            h.press(FIRE);
        }
        assertEquals(16, type());
    }

    @Test
    public void newGameShowsTheHeroInLocation0() throws Exception {
        newGame();
        assertField();
        assertEquals(0, g.currentLocation);
        assertEquals(1, g.activeParty.size());
        // Tile 34,24 at 16 pixels a tile.
        assertEquals(544, g.player.posX);
        assertEquals(384, g.player.posY);
        assertNotNull(g.tileImages[26]); // grass, loaded by the loader
        assertEquals(1, g.soundIndex);
        h.walk(UP, 100); // the chest
        h.press(FIRE);
        h.press(SOFT_RIGHT); // pause menu, item 8: back to the main menu
        h.press(UP, 2);
        h.press(FIRE, 2);
        assertEquals(0, type());
        h.press(FIRE);
        assertEquals(1, g.activeParty.size()); // a fresh party at the start, the chest back
        assertEquals(384, g.player.posY);
        // The two starting items only; the chest would have added a third item and a gem, as
        // chestGivesGoldAndItemsAndIsGone shows.
        assertEquals(2, g.equipmentItems.size());
        assertEquals(0, g.gemItems.size());
        assertEquals(1, g.chestList.size());
    }

    @Test
    public void arrowsWalkTheCameraLeadsAndTheRightSoftKeyPauses() throws Exception {
        newGame();
        h.walk(UP, 10);
        assertEquals(544, g.player.posX);
        // Ten held frames moved 40 pixels, so the hero moves 4 pixels a frame.
        assertEquals(384 - 40, g.player.posY);
        assertTrue(g.player.posY - g.camY > 80); // more of the map ahead than behind
        h.press(SOFT_RIGHT);
        assertEquals(5, type());
        h.press(SOFT_RIGHT);
        assertNull(h.top());
        h.walk(UP, 1);
        // walk(UP, 1) steps one frame held and one after the release; only the held frame moves,
        // so 344 becomes 340.
        assertEquals(384 - 44, g.player.posY);
    }

    @Test
    public void storyScriptShowsTheDialogATipAndTheRangerJoins() throws Exception {
        newGame();
        h.walk(LEFT, 20);
        // State 9 lasts while the scene script runs.
        assertEquals(9, g.gameState);
        GameScreen d = h.top();
        assertEquals(6, d.screenType);
        assertEquals(0, d.sceneId);
        h.press(FIRE, 2);
        assertEquals(1, d.pageIndex);
        h.press(SOFT_RIGHT); // skips the rest
        assertNotSame(d, h.top());
        GameScreen tip = waitTop(null);
        assertEquals(7, tip.screenType);
        assertEquals(0, tip.sceneId);
        h.press(FIRE);
        // Steps until the script leaves state 9, so the later checks see its results.
        for (int i = 0; i < 20 && g.gameState == 9; i++) {
            h.frame();
        }
        assertField();
        assertEquals(2, g.activeParty.size());
        assertEquals(1, g.questStates[1]);
        assertEquals(0, g.eventFlags[1]);
        assertEquals(1, g.eventFlags[168]);
        assertEquals(4, g.equipmentItems.size()); // with the Ranger's gear
        Unit ranger = (Unit) g.activeParty.elementAt(1);
        int rx = ranger.posX;
        h.walk(RIGHT, 20);
        assertEquals(5, g.gameState); // the scene runs once
        assertTrue(ranger.posX > rx);
        assertTrue(ranger.posX < g.player.posX && ranger.posX >= g.player.posX - 40); // 10 steps behind
        assertFalse(Building.inView.contains(ranger)); // and drawn there
    }

    @Test
    public void chestGivesGoldAndItemsAndIsGone() throws Exception {
        newGame();
        h.walk(UP, 100);
        assertEquals(21, type());
        // The party starts with 0 gold, so all 200 comes from the chest.
        assertEquals(200, g.partyGold);
        assertEquals(21, ((Item) g.equipmentItems.lastElement()).typeId);
        assertEquals(39, ((Item) g.gemItems.lastElement()).typeId);
        assertEquals(0, g.chestList.size());
        h.press(FIRE);
        assertField();
    }

    @Test
    public void worldMapShowsOpenPointsAndEntersALocation() throws Exception {
        newGame();
        h.walk(DOWN, 40);
        GameScreen m = h.top();
        assertEquals(1, m.screenType);
        assertEquals(1, m.hoverPos); // location 0
        h.press(LEFT);
        assertEquals(0, m.hoverPos);
        h.press(LEFT);
        assertEquals(2, m.hoverPos); // 12..3 are closed
        h.press(UP);
        assertEquals(1, m.hoverPos);
        h.press(DOWN);
        assertEquals(2, m.hoverPos);
        h.press(FIRE);
        waitTop(m);
        assertField();
        assertEquals(1, g.currentLocation);
        // Tile 28,37 means posX lies in 448..463 and posY in 592..607.
        assertEquals(28, g.player.posX / 16);
        assertEquals(37, g.player.posY / 16);
    }

    @Test
    public void tavernTellsRumoursAndNews() throws Exception {
        newGame();
        toTown();
        h.press(FIRE);
        GameScreen t = h.top();
        assertEquals(18, t.screenType);
        h.press(FIRE);
        assertTrue(t.detailOpen);
        // Each FIRE draws a rumour that differs from the one before, checked over 40 draws.
        for (int i = 0; i < 40; i++) {
            int last = t.lastRumour;
            h.press(FIRE);
            assertTrue(t.lastRumour != last);
        }
        h.press(SOFT_RIGHT);
        h.press(DOWN);
        h.press(FIRE); // news 159 is on at a new game
        assertEquals(6, type());
        assertEquals(82, h.top().sceneId);
        assertEquals(1, g.openLocations[3]);
        assertEquals(1, g.questStates[15]);
        for (int i = 0; i < 8 && h.top() != t; i++) {
            h.press(FIRE);
        }
        assertSame(t, h.top());
        // With the only news used up, FIRE leaves the tavern on top, sets no scene (-1) and opens
        // no further location.
        h.press(FIRE); // no more news
        assertSame(t, h.top());
        assertEquals(-1, t.sceneId);
        assertEquals(0, g.openLocations[4]);
    }

    @Test
    public void shopBuysForGoldAndTheTownLeavesToTheMap() throws Exception {
        newGame();
        h.walk(UP, 100); // the chest's 200 gold
        h.press(FIRE);
        toTown();
        h.press(RIGHT);
        h.press(FIRE);
        assertEquals(15, type());
        h.press(FIRE); // buy: item 0, 50 gold
        assertEquals(0, h.top().currentItem.typeId);
        assertEquals(9, h.top().itemList.size()); // what points 0..2 allow
        h.press(FIRE);
        assertEquals(21, type());
        h.press(FIRE);
        h.frame();
        // 200 from the chest minus the price of 50.
        assertEquals(150, g.partyGold);
        assertEquals(0, ((Item) g.equipmentItems.lastElement()).typeId);
        h.press(SOFT_RIGHT, 2);
        h.press(RIGHT);
        h.press(FIRE);
        GameScreen m = h.top();
        assertEquals(1, m.screenType);
        h.press(FIRE); // the town again, with no tip
        assertEquals(16, waitTop(m).screenType);
    }

    @Test
    public void sellingAnEquippedItemNeedsStarAndGivesHalfThePrice() throws Exception {
        newGame();
        toTown();
        h.press(RIGHT);
        h.press(FIRE);
        h.press(DOWN);
        h.press(FIRE); // sell: the hero's weapon (40 gold)
        Item weapon = g.player.primaryItem;
        assertSame(weapon, h.top().currentItem);
        h.press(FIRE);
        h.press(FIRE);
        h.frame();
        GameScreen box = h.top();
        assertEquals(21, box.screenType);
        h.press(FIRE); // not enough
        assertSame(box, h.top());
        assertEquals(0, g.partyGold);
        // '*' confirms the sale that FIRE would not; the 40-gold weapon sells for half, so gold
        // goes from 0 to 20 and the weapon leaves both the hero and the list.
        h.press('*');
        h.frame();
        assertEquals(20, g.partyGold);
        assertNull(g.player.primaryItem);
        assertFalse(g.equipmentItems.contains(weapon));
    }

    @Test
    public void noTipsWithHintsOff() throws Exception {
        mainMenu();
        h.press(RIGHT);
        h.frames(7);
        h.press(FIRE); // settings, with its tip
        h.press(FIRE);
        assertEquals(2, type());
        h.press(DOWN);
        h.press(LEFT);
        h.press(FIRE);
        // Settings entry 3 is the hints switch; LEFT set it to 0.
        assertEquals(0, g.systemSettings[3]);
        h.press(LEFT);
        h.frames(7);
        h.press(FIRE);
        h.walk(LEFT, 20);
        // Presses FIRE through the whole story; no frame may show a tip.
        for (int i = 0; i < 100 && g.gameState != 5; i++) {
            assertTrue(type() != 7);
            h.press(FIRE);
        }
        assertEquals(2, g.activeParty.size());
        // Tip 0 is never recorded as shown.
        assertEquals(0, g.tipsShown[0]);
    }

    @Test
    public void rocksStopTheHero() throws Exception {
        newGame();
        h.walk(UP, 46);
        h.walk(LEFT, 200);
        int x = g.player.posX;
        h.walk(LEFT, 5);
        assertEquals(x, g.player.posX);
        // The left edge of the hero, posX minus halfWidth, lies in column 1, right beside the
        // rocks of column 0.
        assertEquals(1, (x - g.player.halfWidth) / 16); // next to the rocks of column 0
    }
}
