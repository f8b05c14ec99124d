/*
 * Checks the pause-menu party screens by opening each through key presses on a fresh game and
 * reading the screen's fields, the party's stats and, in one case, a painted pixel. start() and
 * newGame() set the shared h and g; pauseItem() opens a menu entry from the field or from an open
 * pause menu; skillsWithPoints() turns on cheat mode at the bottom of the credits and types a
 * cheat so there are points to spend. Text is compared as font-encoded byte lines from line().
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The party screens of the pause menu: inventory, gems, skills, quest journal, hints list. */
public class PartyTest {
    /**
     * Short names for the harness key codes, so key sequences fit on one line.
     */
    static final int U = GameHarness.UP, D = GameHarness.DOWN, L = GameHarness.LEFT, R = GameHarness.RIGHT,
            F = GameHarness.FIRE, RSK = GameHarness.SOFT_RIGHT;
    GameHarness h;
    GameScreen2 g;

    void start() throws Exception {
        h = GameHarness.startFresh();
        g = h.game;
        h.toMainMenu();
        // Type 0 is the main menu, so every test begins its navigation from a known screen.
        assertEquals(0, h.top().screenType);
    }

    void newGame() throws Exception {
        start();
        h.press(F);
        h.frames(3);
    }

    /**
     * One press per key: a frame held, then released.
     */
    void p(int... keys) {
        for (int k : keys) h.press(k);
    }

    void closeTip() { // shown on a screen's first visit
        if (h.top() != null && h.top().screenType == 7) h.press(F);
    }

    /**
     * An already open pause menu is closed first, so the second RSK opens it with the cursor at
     * the top and D moves exactly item entries down.
     */
    GameScreen pauseItem(int item) {
        if (h.top() != null && h.top().screenType == 5) h.press(RSK);
        h.press(RSK);
        assertEquals(5, h.top().screenType);
        h.press(D, item);
        h.press(F);
        closeTip();
        return h.top();
    }

    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) h.press(keys.charAt(i));
    }

    /** Cheat mode (credits), new game, story (the Ranger joins), skills, cheat 13 (a level up). */
    GameScreen skillsWithPoints(boolean story) throws Exception {
        start();
        // Two LEFTs from New game reach Credits; 8 frames each let the label strip slide in.
        h.press(L); h.frames(8); h.press(L); h.frames(8);
        h.press(F); // credits
        // The cheat code is read only at the bottom of the credits.
        for (int i = 0; i < 100 && !h.top().atBottom; i++) h.press(D);
        type("44466677778");
        h.press(RSK);
        // Two RIGHTs return the menu to New game.
        h.press(R); h.frames(8); h.press(R); h.frames(8);
        h.press(F); // new game
        h.frames(3);
        if (story) {
            // Thirteen frames left reach the story trigger; the loop presses FIRE on every dialog
            // or tip until the field is back with no screen.
            h.walk(L, 13);
            for (int i = 0; i < 300 && !(g.gameState == 5 && h.top() == null); i++) {
                if (h.top() != null) h.press(F); else h.frame();
            }
        }
        GameScreen s = pauseItem(3);
        // With two members a member choice comes first; FIRE picks the first one, the hero.
        if (story) h.press(F); // the hero
        type("782764");
        return s;
    }

    byte[] line(String text) {
        // First line of the text as the game font breaks it at width 128, in the byte form the
        // screens store.
        return g.gameFont.encodeLines(text, 128)[0];
    }

    /**
     * Paints the whole top screen onto a 128x160 image; the mask drops the alpha byte.
     */
    int pixel(int x, int y) { // of the top screen as painted
        Image img = Image.createImage(128, 160);
        h.top().paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void inventoryEquipsAndUnequips() throws Exception {
        newGame();
        GameScreen s = pauseItem(4);
        assertEquals(13, s.screenType);
        assertEquals(12, s.currentItem.typeId); // the hero's sword, equipped
        assertArrayEquals(new byte[] {2}, s.currentItem.actions); // unequip
        assertEquals(0x3fff11, pixel(10, 15)); // the green frame
        h.press(F);
        assertNull(g.player.primaryItem);
        assertArrayEquals(new byte[] {0}, s.currentItem.actions); // equip
        assertTrue(pixel(10, 15) != 0x3fff11);
        h.press(F);
        assertSame(s.currentItem, g.player.primaryItem);
        h.press(R);
        assertEquals(0, s.currentItem.typeId); // leather armour
        assertArrayEquals(line("Armour:"), s.nameLines[0]); // stat comparison
        assertArrayEquals(line("="), s.trendLines[0]);
        p(F, RSK); // take off
        assertNull(g.player.secondaryItem);
        // Stat 21 is read without the armour so wearing it can be shown to raise it.
        int armour = g.player.effectiveStats.stats[21];
        pauseItem(4);
        p(R, F, RSK); // wear
        assertNotNull(g.player.secondaryItem);
        assertTrue(g.player.effectiveStats.stats[21] > armour);
    }

    @Test
    public void gemGoesInAndOut() throws Exception {
        newGame();
        h.walk(U, 80); // the chest: gold, two items, a gem
        h.press(F);
        Item gem = (Item) g.gemItems.elementAt(0);
        GameScreen s = pauseItem(4);
        Item sword = s.currentItem;
        p(D, F); // set a gem
        closeTip();
        assertEquals(14, h.top().screenType);
        h.press(F);
        assertSame(s, h.top());
        assertSame(gem, sword.slots[0]);
        assertTrue(gem.attached);
        assertArrayEquals(new byte[] {2, 7}, sword.actions); // unequip, take out gem
        h.press(RSK);
        // Cloned because the array is compared after the gem is removed.
        int[] withGem = g.player.effectiveStats.stats.clone();
        pauseItem(4);
        p(D, F); // take out gem
        assertEquals(1, h.top().listMode);
        p(F, RSK);
        assertNull(sword.slots[0]);
        assertFalse(gem.attached);
        assertFalse(Arrays.equals(withGem, g.player.effectiveStats.stats));
    }

    @Test
    public void skillPointsSpentAndKept() throws Exception {
        GameScreen s = skillsWithPoints(true);
        p(RSK, R); // member choice
        assertEquals(1, s.selectedMember.kind); // the Ranger
        h.press(L);
        Unit hero = s.selectedMember;
        // The cheat's level-up gives the hero 5 attribute points and 1 skill point.
        assertEquals(5, hero.attributePoints);
        assertEquals(1, hero.skillPoints);
        p(F, F); // attributes
        assertArrayEquals(line("Attribute 1 raises hit points and defence."), s.textRows[0]);
        p(R, R);
        // Two RIGHTs raise stat 9 from 10 to 12 and spend 2 of the 5 points, leaving 3.
        assertEquals(12, hero.stats.stats[9]);
        assertEquals(3, hero.attributePoints);
        h.press(F); // keep
        assertTrue(s.showingResult);
        p(F, R); // swordplay
        assertArrayEquals(line("Skill 0: placeholder description of the skill."), s.textRows[0]);
        p(F, R, F);
        // One RIGHT raises swordplay (stat 40) from 1 to 2 and spends the only skill point.
        assertEquals(2, hero.stats.stats[40]);
        assertEquals(0, hero.skillPoints);
    }

    @Test
    public void questJournalTabs() throws Exception {
        newGame();
        GameScreen s = pauseItem(7);
        assertEquals(11, s.screenType);
        assertEquals(1, s.itemList.size());
        assertArrayEquals(line("Quest 0"), s.pageData[0][0]);
        assertArrayEquals(line("Old Farm"), s.pageData[1][0]);
        h.press(D);
        // DOWN switches to tab 2, which holds no quests yet.
        assertEquals(2, s.questTab); // completed
        assertEquals(0, s.itemList.size());
        assertArrayEquals(line("No quests"), s.pageData[0][0]);
        h.press(U);
        assertEquals(1, s.itemList.size());
    }

    @Test
    public void hintsListFromTheWorldMap() throws Exception {
        newGame();
        h.walk(D, 30);
        assertEquals(1, h.top().screenType);
        GameScreen s = pauseItem(1);
        assertEquals(22, s.screenType);
        assertArrayEquals(line("Tip 0: welcome. Walk with the arrow keys; marked places start scenes."), s.textRows[0]);
        h.press(R, 20);
        // Twenty RIGHTs stop at 16, the last tip; the cursor does not wrap.
        assertEquals(16, s.cursor);
        assertArrayEquals(line("Tip 16: skills. Spend attribute and skill points."), s.textRows[0]);
        h.press(L);
        assertEquals(15, s.cursor);
        h.press(F);
        assertEquals(5, h.top().screenType);
    }

    @Test
    public void refundStopsAtEntryValueAndRskReverts() throws Exception {
        GameScreen s = skillsWithPoints(false);
        Unit hero = g.player;
        // Without the story there is no member choice. One RIGHT takes stat 9 from 10 to 11, which
        // is kept; editing again makes 11 the floor for refunds.
        p(F, R, F, F); // attributes: keep 11, edit again
        p(R, R);
        assertEquals(13, hero.stats.stats[9]);
        p(L, L, L, L);
        assertEquals(11, hero.stats.stats[9]); // not below the value on entry
        // RSK drops the unkept raises: stat 9 returns to 11 and the points to 4, that is 5 minus
        // the one kept.
        p(R, R, RSK);
        assertEquals(-1, s.cursor);
        assertEquals(11, hero.stats.stats[9]);
        assertEquals(4, hero.attributePoints);
        assertFalse(s.showingResult);
        // Swordplay is kept at 2 with no skill points left, so LEFT cannot refund below it and
        // RIGHT cannot raise it.
        p(R, F, R, F, F, L); // swordplay: keep 2, edit again
        assertEquals(2, hero.stats.stats[40]);
        assertEquals(0, hero.skillPoints);
        h.press(R); // no points left
        assertEquals(2, hero.stats.stats[40]);
    }

    @Test
    public void journalInsideAPlaceListsOnlyItsQuests() throws Exception {
        newGame();
        h.walk(D, 30);
        p(L, F); // town
        h.frames(20);
        closeTip();
        p(F, D, F); // tavern, news: quest 15 (Forest Road)
        while (h.top().screenType == 6) h.press(F);
        h.press(RSK); // back in the town
        GameScreen s = pauseItem(7);
        // In the town the journal lists two quests: quest 0 and quest 15 from the news.
        assertEquals(2, s.itemList.size());
        p(RSK, RSK, R, R, F); // leave town
        p(R, F); // Old Farm
        h.frames(20);
        assertEquals(0, g.currentLocation);
        s = pauseItem(7);
        // At location 0 only quest 0 remains; the list is filtered by place, and its first int is
        // the quest id.
        assertEquals(1, s.itemList.size());
        assertEquals(0, ((int[]) s.itemList.elementAt(0))[0]);
    }

    @Test
    public void itemsNobodyCanWear() throws Exception {
        newGame();
        h.walk(U, 80);
        h.press(F);
        GameScreen s = pauseItem(4);
        h.press(R, 2);
        // The crossbow came from the chest.
        assertEquals(21, s.currentItem.typeId); // the Ranger's crossbow; no Ranger in the party
        assertNull(s.selectedMember);
        assertArrayEquals(new byte[] {6}, s.currentItem.actions); // only: set a gem
        h.press(RSK);
        // An empty list makes the inventory show its message, and FIRE then returns to the pause
        // menu.
        g.equipmentItems.removeAllElements(); // all sold
        s = pauseItem(4);
        assertEquals(0, s.messageMode); // "You have no items"
        h.press(F);
        assertEquals(5, h.top().screenType);
    }
}
