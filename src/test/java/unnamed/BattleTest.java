package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 9: battles. The first one: new game, walk right into the Spider and the Bat. */
public class BattleTest {
    static final int R = GameHarness.RIGHT, L = GameHarness.LEFT, U = GameHarness.UP, D = GameHarness.DOWN,
            F = GameHarness.FIRE, SL = GameHarness.SOFT_LEFT, SR = GameHarness.SOFT_RIGHT;
    GameHarness h;
    GameScreen2 g;
    Unit hero, spider, bat;
    /**
     * Starts with a space so every class name can be matched as " Name ".
     */
    StringBuffer seen = new StringBuffer(" ");

    /** To the title card (state 101); with story, the Ranger joins first. */
    void toBattle(boolean hints, boolean story) throws Exception {
        h = GameHarness.startFresh();
        g = h.game;
        h.toMainMenu();
        h.press(F);
        h.frames(5);
        // With this set to 1, the battle tip box appears the first time; with 0 it does not.
        g.systemSettings[3] = (byte) (hints ? 1 : 0);
        if (story) {
            // Holding LEFT for 13 frames leads to the Ranger joining. FIRE then goes through the
            // dialog until the field (state 5) shows with no box.
            g.keyPressed(L);
            h.frames(13);
            g.keyReleased(L);
            // The cap of 300 makes a stuck dialog fail the test instead of hanging it.
            for (int i = 0; i < 300 && (g.gameState != 5 || h.top() != null); i++) h.press(F);
        }
        g.keyPressed(R);
        // Walks right until the state leaves 5, when the encounter begins, for at most 60 frames.
        for (int i = 0; i < 60 && g.gameState == 5; i++) h.frame();
        g.keyReleased(R);
        hero = g.player;
        int n = g.battleUnits.size();
        // The Spider and the Bat are the last two battle units.
        spider = (Unit) g.battleUnits.elementAt(n - 2);
        bat = (Unit) g.battleUnits.elementAt(n - 1);
    }

    void enterBattle() throws Exception {
        toBattle(false, false);
        h.press(F, 1);
    }

    void choose(int kind) {
        // At most 8 RIGHT presses, so a command that is missing fails instead of looping forever.
        for (int i = 0; i < 8 && g.commandMenu.focusedItem.kind != kind; i++) h.press(R, 1);
        h.press(F, 1);
    }

    void aim(Unit u) {
        // The cursor moves one tile per press, first along x, then along y.
        for (int i = 0; i < 20 && g.cursorX != u.tileX; i++) h.press(g.cursorX < u.tileX ? R : L, 1);
        for (int i = 0; i < 20 && g.cursorY != u.tileY; i++) h.press(g.cursorY < u.tileY ? D : U, 1);
        h.press(F);
    }

    /** Frames while the side's orders run, noting the sprite classes seen. */
    void run(int side) {
        // For side 0 the loop stops once the queue and the animations are empty. For the computer
        // side it runs until the side changes. At most 400 frames.
        for (int i = 0; i < 400 && g.currentSide == side && (side > 0 || g.orderQueue.size() + g.pendingAnimations > 0); i++) {
            h.frame();
            // Records every sprite each frame, so effects that live only a few frames are still
            // seen.
            for (int j = 0; j < g.sceneSprites.size(); j++) seen.append(g.sceneSprites.elementAt(j).getClass().getSimpleName() + " ");
        }
    }

    boolean saw(String effect) {
        // The spaces on both sides keep "Effect" from matching "BoltEffect".
        return seen.toString().indexOf(" " + effect + " ") >= 0;
    }

    @Test
    public void titleCardBattleViewNextUnitRangedShot() throws Exception {
        toBattle(true, true);
        assertEquals(101, g.gameState);
        assertEquals(9, g.alarmKind); // the Spider's portrait and title lines
        h.frames(3);
        assertEquals(101, g.gameState);
        h.press(U);
        assertEquals(104, g.gameState);
        h.frame();
        assertEquals(7, h.top().screenType); // the battle tip, the first time
        assertEquals(2, h.top().sceneId);
        h.press(F, 1);
        assertNull(h.top());
        assertSame(hero, g.selectedUnit);
        assertTrue(g.commandMenu.active); // the command icon bar
        assertEquals(1, g.battleTurn); // "turn 1"
        // SOFT_LEFT moves the selection to the next party unit, here the Ranger.
        h.press(SL, 1);
        Unit ranger = g.selectedUnit;
        assertSame(g.activeParty.elementAt(1), ranger);
        ranger.stats.stats[18] = 10; // the Spider in range for the bow
        ranger.refreshStats();
        choose(4);
        aim(spider);
        run(0);
        // The Spider's HP (stat 0) below 15 shows the arrow hit.
        assertTrue(spider.getStat(0) < 15);
        assertSame(hero, g.selectedUnit); // the next ready unit
    }

    @Test
    public void moveThenAttackTheDeadFallTurnPasses() throws Exception {
        enterBattle();
        int x = hero.tileX, y = hero.tileY;
        choose(1);
        h.frames(8);
        assertEquals(6, g.shownReach); // the reach spreads out to 6 moves
        h.press(U, 1);
        h.press(F);
        run(0);
        assertEquals(x, hero.tileX);
        assertEquals(y - 1, hero.tileY);
        // Stat 2 is the moves left: 6 minus the one tile walked.
        assertEquals(5, hero.getStat(2));
        h.press(SR, 1);
        // One HP left, so the first blow kills the Spider.
        spider.effectiveStats.stats[0] = 1;
        choose(0);
        h.frames(8);
        aim(bat); // out of reach: the cross, FIRE does nothing
        assertTrue(g.targetBlocked);
        assertEquals(0, g.orderQueue.size());
        aim(spider);
        run(0);
        assertEquals(spider.tileX - 1, hero.tileX); // walked next to the (2x2) Spider
        assertTrue(spider.dead);
        assertTrue(saw("Particle")); // the damage number
        assertEquals(1, g.currentSide); // nobody of the party can act: the computer side plays
        run(1);
        assertEquals(6, hero.getStat(2)); // turn 2: moves restored
    }

    @Test
    public void everySpellRunsItsEffectToTheEnd() throws Exception {
        enterBattle();
        // Stats 47..54 at 10 for every magic ability, so each spell can be cast.
        for (int s = 47; s <= 54; s++) hero.stats.stats[s] = 10;
        hero.refreshStats();
        // A thousand HP, so the Spider survives every spell in the loop.
        spider.stats.stats[14] = 1000;
        spider.refreshStats();
        spider.effectiveStats.stats[0] = 1000;
        // Indexed by kind-3. For example, kind 3 expects Projectile and kind 17 expects
        // ConvertEffect.
        String[] effect = ("Projectile EffectGroup FireballEffect BoltEffect Effect Barricade FallingRock OrderEffect"
                + " SiegeEffect Mine OrderEffect ConvertEffect Effect Pillar ConvertEffect").split(" ");
        for (int kind = 3; kind <= 17; kind++) {
            int skill = kind - 1;
            // A skill with bit 2 set in field 6 is cast on the hero; any other skill is cast on
            // the Spider.
            Unit t = (Constants.skills[skill][6] & 2) != 0 ? hero : spider;
            // HP and MP are reset on every pass, so the mana check starts from 100.
            hero.effectiveStats.stats[0] = 10;
            hero.effectiveStats.stats[1] = 100;
            int hp = t.getStat(0), mods = t.stats.modifiers.size();
            Object mod = mods > 0 ? t.stats.modifiers.lastElement() : null;
            // Keeps only the leading space.
            seen.setLength(1);
            g.addOrder(new Command(hero, kind, t.tileX, t.tileY));
            run(0);
            String what = "order " + kind;
            assertTrue(what, saw(effect[kind - 3]));
            assertEquals(what, 0, g.pendingAnimations + g.orderQueue.size());
            // Exactly one cast's mana cost is spent.
            assertEquals(what, 100 - g.computeManaCost(Constants.skills[skill][2], hero, skill), hero.getStat(1));
            // damage, heal or a modifier; mines (12) strike at the round's end, charm (14) may miss
            assertTrue(what, t.getStat(0) != hp || t.stats.modifiers.size() != mods
                    || mods > 0 && t.stats.modifiers.lastElement() != mod || kind == 12 || kind == 14);
        }
    }

    @Test
    public void healGrowsWithTheCastersDamageStat() throws Exception {
        enterBattle();
        // Max HP 10000, so a large heal is not capped. HP starts at 1.
        hero.stats.stats[14] = 10000;
        hero.stats.stats[32] = 1000;
        hero.refreshStats();
        hero.effectiveStats.stats[0] = 1;
        hero.effectiveStats.stats[1] = 100;
        g.addOrder(new Command(hero, 4, hero.tileX, hero.tileY));
        run(0);
        assertTrue(saw("EffectGroup"));
        assertTrue(hero.getStat(0) > 400); // (1000 + power) * stat 29, less up to half, / 20
    }

    @Test
    public void minesOnBothSidesButNotOnBlockedTiles() throws Exception {
        enterBattle();
        hero.effectiveStats.stats[51] = 16; // 5 mines: the middle one and one each side
        int x = hero.tileX, y = hero.tileY - 3;
        // Opens the row three tiles above the hero at x-1..x+1.
        for (int i = x - 1; i <= x + 1; i++) g.collision[y][i] = 0;
        g.sceneSprites.removeAllElements();
        hero.placeMarkers(x, y);
        assertEquals(3, g.sceneSprites.size());
        // Blocks both side tiles, so only the middle mine may be placed.
        g.collision[y][x - 1] = g.collision[y][x + 1] = 1;
        g.sceneSprites.removeAllElements();
        hero.placeMarkers(x, y);
        assertEquals(1, g.sceneSprites.size()); // only the middle one, no dead mine to draw
        assertFalse(((Sprite) g.sceneSprites.firstElement()).dead);
    }

    @Test
    public void spellMenuCostsManaGreyedWhenShort() throws Exception {
        enterBattle();
        hero.stats.stats[18] = 5; // the Spider in range
        hero.refreshStats();
        choose(5);
        BattleMap menu = g.commandMenu;
        assertEquals(3, menu.choices.size()); // the Knight's two spells and "back"
        int cost = g.computeManaCost(Constants.skills[2][2], hero, 2);
        // The label carries the mana cost after a space, and the spell is enabled.
        assertTrue(menu.focusedItem.label.indexOf(" " + cost) > 0 && menu.focusedItem.enabled);
        h.press(F, 1);
        aim(spider);
        run(0);
        assertTrue(saw("Projectile"));
        // The hero starts with 20 MP, and one cast's cost is spent.
        assertEquals(20 - cost, hero.getStat(1));
        assertTrue(spider.getStat(0) < 15);
        // No mana left, so in turn 2 the hero is still below the cost.
        hero.effectiveStats.stats[1] = 0;
        run(1); // the enemies, then turn 2
        assertTrue(hero.getStat(1) < cost);
        choose(5);
        assertFalse(g.commandMenu.focusedItem.enabled);
        h.press(F, 1);
        assertTrue(g.commandMenu.active); // FIRE on it does nothing
    }

    @Test
    public void defendThenTheEnemiesTurn() throws Exception {
        enterBattle();
        bat.stats.stats[40] = 0; // no melee: the Bat casts the fire cross
        bat.stats.stats[48] = 1;
        bat.stats.stats[18] = 10;
        bat.refreshStats();
        int x = spider.tileX;
        choose(2);
        run(0);
        assertEquals(1, g.currentSide); // the only unit has acted: the turn passes
        assertTrue(hero.stats.modifiers.size() >= 2); // armour
        run(1);
        assertTrue(spider.tileX < x); // the Spider came and struck
        assertTrue(saw("Particle") && saw("FireballEffect"));
        assertTrue(hero.getStat(0) < 55);
        assertTrue(bat.getStat(1) < bat.getStat(15));
        assertEquals(2, g.battleTurn); // "turn 2"
        assertSame(hero, g.selectedUnit);
        assertTrue(hero.hasActionLeft);
    }

    @Test
    public void victoryRewardsThenTheField() throws Exception {
        enterBattle();
        // With comboDone[5] set, '*' brings up the rewards box (screenType 21) within 40 frames.
        g.comboDone[5] = 1;
        h.press('*');
        for (int i = 0; i < 40 && h.top() == null; i++) h.frame();
        GameScreen box = h.top();
        assertEquals(21, box.screenType);
        assertEquals(60, box.rewardExperience); // 30 XP a monster
        // The gold is at least 10, and partyGold equals it, so all of it was added to the party's
        // gold.
        assertTrue(box.rewardGold >= 10 && box.rewardGold == g.partyGold); // gold
        assertEquals(1, hero.stats.stats[8]); // level up
        assertEquals(5, hero.attributePoints);
        assertEquals(36, ((Item) g.gemItems.firstElement()).typeId); // the Spider drops gem 36
        // FIRE through the boxes until the field (state 5) returns with no box open.
        for (int i = 0; i < 60 && (h.top() != null || g.gameState != 5); i++) h.press(F, 1);
        assertTrue(spider.dead && bat.dead);
        assertEquals(2, g.questStates[1]); // script 2 after the battle
        g.keyPressed(R);
        h.frames(30);
        g.keyReleased(R);
        assertTrue(hero.posX > spider.posX + 16); // past the Spider's corpse
    }

    @Test
    public void defeatGameOverThenMainMenu() throws Exception {
        enterBattle();
        hero.effectiveStats.stats[0] = 1;
        choose(2);
        // At 1 HP and defending, the hero falls in the enemies' turn, and the state becomes game
        // over (102).
        for (int i = 0; i < 300 && g.gameState == 104; i++) h.frame();
        assertEquals(102, g.gameState);
        assertTrue(hero.dead);
        h.press(L);
        // LEFT on the game over screen opens the main menu (screenType 0).
        assertEquals(0, h.top().screenType);
    }
}
