package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

/** Issue 12: generated dungeons (negative locations) and the end of the game. */
public class DungeonTest {
    /**
     * These are set by newGame() at the start of each test.
     */
    GameHarness h;
    GameScreen2 g;


    int type() {
        return h.top() == null ? -1 : h.top().screenType;
    }

    void newGame() throws Exception {
        h = GameHarness.startFresh();
        g = h.game;
        h.toMainMenu();
        h.press(FIRE);
    }

    /** New game and the story scene of location 0, in which the Ranger joins. */
    void newGameAfterStory() throws Exception {
        newGame();
        h.walk(LEFT, 40);
        // Up to 200 frames, with FIRE on each dialog or tip, until the field (state 5) runs with
        // no screen open.
        for (int i = 0; i < 200 && (g.gameState != 5 || h.top() != null); i++) {
            if (h.top() != null) {
                h.press(FIRE);
            }
            h.frame();
        }
        assertEquals(2, g.activeParty.size());
    }

    /** From the end of the story scene through script 301 (op 11 -1 0) into dungeon -1. */
    void enterDungeon1() {
        // walk() stops early on a screen or a state change, so these counts are upper bounds.
        h.walk(LEFT, 33);
        h.walk(UP, 120);
        assertEquals(-1, g.currentLocation);
        assertEquals(5, g.gameState);
    }

    /** Battle title card -> battle; closes the tip the first battle shows. */
    void startBattle() {
        // State 101 is the title card and 104 the battle. Up to 10 FIREs close the first-battle
        // tip.
        assertEquals(101, g.gameState);
        h.press(FIRE);
        h.frame();
        for (int i = 0; i < 10 && h.top() != null; i++) {
            h.press(FIRE);
        }
        assertEquals(104, g.gameState);
        g.comboDone[5] = 1; // cheat 5: '*' kills every unit outside the party
    }

    int alive() {
        int n = 0;
        for (int i = 0; i < g.nonPartyUnits.size(); i++) {
            n += ((Unit) g.nonPartyUnits.elementAt(i)).dead ? 0 : 1;
        }
        return n;
    }

    /** Where the monsters and chests of the location are. */
    String things() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < g.nonPartyUnits.size(); i++) {
            Unit u = (Unit) g.nonPartyUnits.elementAt(i);
            sb.append(u.kind).append('@').append(u.tileX).append(',').append(u.tileY).append(' ');
        }
        for (int i = 0; i < g.chestList.size(); i++) {
            int[] c = (int[]) g.chestList.elementAt(i);
            sb.append("chest@").append(c[1]).append(',').append(c[2]).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void dungeonIsWalkedAChestOpenedAndABattleFought() throws Exception {
        newGameAfterStory();
        // levelSeeds[0] is 0 before -1 is first entered and keeps its seed afterwards. Setting it
        // beforehand fixes the layout.
        g.levelSeeds[0] = 24; // the layout -1 got on an earlier visit: its chest 3 rows up, 12 tiles right
        enterDungeon1();
        assertEquals(1, g.chestList.size());
        int gold = g.partyGold;
        int items = g.equipmentItems.size();
        int monsters = alive();
        h.walk(UP, 12);
        h.walk(RIGHT, 60);
        assertEquals(21, type()); // the chest's contents (pickup table of -1: 300 gold, item 15)
        assertEquals(gold + 300, g.partyGold);
        assertEquals(items + 1, g.equipmentItems.size());
        assertEquals(15, ((Item) g.equipmentItems.lastElement()).typeId);
        assertEquals(0, g.chestList.size());
        h.press(FIRE);
        h.walk(RIGHT, 18);
        h.walk(UP, 120); // up the corridor: a bat of the next room sees the party
        startBattle();
        // 42 is the character code of '*', the key that cheat 5 uses in battle.
        h.press(42);
        // Up to 100 frames for the battle to finish and a screen to open.
        for (int i = 0; i < 100 && h.top() == null; i++) {
            h.frame();
        }
        assertEquals(21, type()); // rewards, not the ending
        h.press(FIRE);
        h.frame();
        assertEquals(5, g.gameState);
        assertEquals(-1, g.currentLocation);
        assertTrue(alive() < monsters);
    }

    @Test
    public void dungeonHasTheSameLayoutWhenEnteredAgain() throws Exception {
        newGameAfterStory();
        assertEquals(0, g.levelSeeds[0]);
        enterDungeon1();
        long seed = g.levelSeeds[0];
        assertTrue(seed != 0);
        // Each row is cloned, not just the outer array. Otherwise the saved layout would share
        // rows with mapGrid and change along with it.
        byte[][] layout = new byte[g.mapGrid.length][];
        for (int i = 0; i < layout.length; i++) {
            layout[i] = (byte[]) g.mapGrid[i].clone();
        }
        // The string lists units, then chests, in list order, so comparing it also checks that
        // order.
        String things = things();
        h.walk(DOWN, 20); // door 0: back to location 0, entry 1
        assertEquals(0, g.currentLocation);
        h.walk(UP, 60);
        assertEquals(-1, g.currentLocation);
        assertEquals(seed, g.levelSeeds[0]);
        assertEquals(things, things());
        assertArrayEquals(layout, g.mapGrid);
    }

    /** Through map point 12 (the Black Tower, location 11) into the final dungeon -12, to the boss battle. */
    void toBossBattle() throws Exception {
        newGameAfterStory();
        g.openLocations[12] = 1; // map point 12, the Black Tower (location 11), open
        h.walk(DOWN, 60);
        assertEquals(1, type());
        // At most 13 LEFTs, enough to pass every map point once, until point 12 is hovered.
        for (int i = 0; i < 13 && h.top().hoverPos != 12; i++) {
            h.press(LEFT);
        }
        h.press(FIRE);
        h.frames(20);
        assertEquals(11, g.currentLocation);
        h.walk(RIGHT, 60);
        assertEquals(-12, g.currentLocation);
        h.walk(UP, 200);
        h.walk(LEFT, 20);
        h.walk(UP, 200); // the boss sees the party
        startBattle();
    }

    Unit unit(int kind) {
        Unit found = null;
        for (int i = 0; i < g.battleUnits.size(); i++) {
            Unit u = (Unit) g.battleUnits.elementAt(i);
            // If several units share the kind, the last one in battleUnits is returned. The result
            // is null if none match.
            found = u.kind == kind ? u : found;
        }
        return found;
    }

    @Test
    public void beatingTheBossPlaysTheEndingThenTheCreditsScrollToTheMainMenu() throws Exception {
        toBossBattle();
        h.press(42);
        // the boss rises for a last blow at the Ranger's tile; the battle waits for it
        Unit boss = unit(7);
        assertFalse(boss.dead);
        OrderEffect blow = (OrderEffect) g.sceneSprites.lastElement();
        assertSame(boss, blow.order.actingUnit);
        // Positions are in pixels with 16-pixel tiles. The blow aims at the Ranger's tile.
        assertEquals(unit(1).posX / 16, blow.order.tileX);
        String seen = "";
        int credits = 0;
        for (int i = 0; i < 1000 && type() != 0; i++) {
            if (type() == 6) {
                // A scene id is added only when it differs from the last one added, so a scene of
                // several pages is listed once.
                seen += seen.endsWith(" " + h.top().sceneId) ? "" : " " + h.top().sceneId;
                h.press(FIRE);
            }
            // Counts frames with the credits (type 3) on top. More than 100 shows they scrolled on
            // their own.
            credits += type() == 3 ? 1 : 0;
            h.frame(); // no key on the credits
        }
        assertEquals(" 80 81", seen);
        assertTrue(credits > 100);
        assertEquals(0, type());
        h.press(FIRE); // a new game from that menu
        assertEquals(5, g.gameState);
        assertEquals(0, g.currentLocation);
        // A party of 1 means the new game starts from scratch, without the Ranger.
        assertEquals(1, g.activeParty.size());
    }

    @Test
    public void bossFelledByAnAttackRisesForOneLastBlowOnly() throws Exception {
        toBossBattle();
        Unit boss = unit(7);
        Unit knight = unit(0);
        // Stat 0 is what the loop checks for life. At 1, the first hit takes it to 0.
        boss.setStat(0, 1);
        java.util.Vector blows = new java.util.Vector();
        for (int i = 0; i < 600 && type() != 6; i++) {
            // Orders are queued only when the queue is empty, so attacks do not pile up between
            // hits.
            if (g.orderQueue.isEmpty() && boss.getStat(0) > 0) { // attack (the orders of the battle menu) until it hits
                g.addOrder(new Command(knight, 1, boss.tileX, boss.tileY));
                g.addOrder(new Command(knight, 19, 500, 0));
            }
            h.frame();
            // Gathers every distinct OrderEffect over all frames. Exactly one must appear.
            for (int k = 0; k < g.sceneSprites.size(); k++) {
                Object s = g.sceneSprites.elementAt(k);
                if (s instanceof OrderEffect && !blows.contains(s)) {
                    blows.addElement(s);
                }
            }
        }
        assertEquals(80, h.top().sceneId);
        assertEquals(1, blows.size());
    }

    @Test
    public void dungeonEnteredByItsSecondDoorLeadsOnToAnotherLocation() throws Exception {
        newGame();
        h.walk(DOWN, 60);
        h.press(RIGHT); // map point 2: location 1
        h.press(FIRE);
        h.frames(20);
        assertEquals(1, g.currentLocation);
        h.walk(RIGHT, 30);
        h.walk(UP, 60); // script 302: op 11 -1 1
        assertEquals(-1, g.currentLocation);
        int[] door = (int[]) g.triggerAreas.elementAt(1); // door 1, at the top edge of a room
        // This is the trigger that the door in 301 uses. The asserts below check that the hero
        // lands inside it, facing on.
        assertEquals(301, door[0]);
        assertEquals(3, g.player.facing);
        assertTrue(g.player.posX > door[1] && g.player.posX < door[3]);
        assertTrue(g.player.posY > door[4] && g.player.posY < door[4] + 48);
        h.walk(UP, 20);
        assertEquals(1, g.currentLocation); // dungeonExits of -1: door 1 -> location 1, entry 2
        assertEquals(528, g.player.posX);
        assertEquals(448, g.player.posY);
    }
}
