package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * Game canvas: frame rendering, screen state changes and per-frame unit updates.
 */
public final class GameScreen2 extends GameCanvas implements Runnable, Constants {

    public int mode;
    public boolean needsRedraw;
    public boolean paused = false;

    public Random random = new Random(System.currentTimeMillis());

    public final BitmapFont gridState = new BitmapFont();
    public Sincos inventory = new Sincos();

    public int hpCurrent;
    public int cameraY2;
    public int mpCurrent;
    public int cameraX;
    public int barHeight;
    public int gameState = 1;

    public GameScreen currentLevel;
    public GameScreen enemy;
    public GameScreen infoPanel;
    public GameScreen statusPanel;
    public GameScreen bonus;
    public GameScreen battleSequence;
    public GameScreen menuPanel2;
    public GameScreen arena;
    public GameScreen commandPanel;

    public TextTable activeEffect = null;

    public long clockBase = 0;

    public boolean leftPressed = false;
    public boolean hoverMenu = false;
    public boolean confirmOpen = false;
    public boolean cancelPressed = false;
    public boolean keyLeft = false;
    public boolean keyRight = false;
    public boolean downJustPressed = false;
    public boolean keyDown = false;
    public boolean keyFire = false;
    public boolean keyBack = false;
    public boolean keyBack2 = false;
    public boolean anyKeyPressed = false;

    public int inputTimer = 0;

    public Image[] tileImages = new Image[280];
    public Image backgroundImage;
    public Image backBuffer = Image.createImage(128, 160);
    public Graphics screenGraphics = backBuffer.getGraphics();
    public byte[] tileFlags;
    public byte[] extraBytes;
    public boolean dirty;
    public int lastActorCount;

    public Vector activeSprites;
    public Vector actorList;
    public Vector allyUnits;
    public Vector drawables2;

    public BattleControl battleControl;

    public int mapWidth2;
    public int mapHeight;
    public int cameraX2;
    public int cameraY3;

    public byte[][] mapGrid;
    public byte[][] collision;
    public boolean followPlayer;
    public int cursorX;
    public int cursorY;
    public Vector activeSprites2;
    public Unit selectedUnit;

    public int viewMinX;
    public int viewMinY;
    public int viewMaxX;
    public int viewMaxY;
    public int gridOffset;
    public int gridOriginXBase;
    public int gridOriginYBase;
    public byte[] stateBufferA;
    public byte[] flagBuffer;
    public int animFrame;
    public final int imageX;
    public final int imageY;
    public final int backgroundWidth;
    public final int backgroundHeight;
    public long fadeStartTime;
    public int[] fadePixels;
    public int fadeAlpha;
    public int maxBlue;
    public boolean canAct;
    public final int[][] actionTable;
    public int lastChestTile;
    public int turnNumber2;
    public Unit carriedUnit;
    public int animTimer;
    public byte messageIndex;
    public int cameraY;
    public boolean actionPending;
    public int actionDelay;
    public Vector activeParty;
    public boolean saving;
    public byte[] unlockFlags;
    public int lastKeyCode;
    public int nextSpawn;
    public Vector messages;
    public boolean showNav1;
    public boolean showNav2;
    public byte[] flagTable;

    /**
     * Renders the current frame.
     * @param g Graphics object
     */
    public final void draw(Graphics g) {
        this.animFrame++;
        if (this.animFrame == 6) {
            this.animFrame = 0;
        }
        switch (this.gameState) {
            case 1:
                this.drawFade(g);
                break;
            case 102:
                g.drawImage(this.backBuffer, 0, 0, 20);
                g.drawImage(this.tileImages[171], 64, 50, 3);
                if (this.animFrame < 3) {
                    BitmapFont.setGraphics(g);
                    this.gridState.drawString(this.activeEffect.labels[5], 64, 137, 17);
                }
                break;
            case 101:
                g.drawImage(this.backBuffer, 0, 0, 20);
                if (!this.followPlayer || this.animFrame >= 3) {
                    break;
                }
                BitmapFont.setGraphics(g);
                this.gridState.drawString(this.activeEffect.labels[5], 64, 144, 17);
                break;
            case 5:
            case 9:
                this.paintFrame(g);
                this.drawBattleInfo(g);
                this.drawNavButtons(g);
                break;
            case 104:
                this.paintFrame(g);
                g.setClip(0, 0, 128, 160);
                if (selectedUnit != null && flagTable[selectedUnit.state] == 0 && !this.battleControl.finished && this.messages.size() <= 0) {
                    g.drawImage(this.tileImages[maxBlue], cursorX * 16 + 0 - this.cameraX2 + 8 + animFrame / 3, this.cursorY * 16 + 0 - this.cameraY3 + 8 + animFrame / 3, 0);
                    if (this.canAct) {
                        g.drawImage(this.tileImages[185], this.cursorX * 16 + 0 - this.cameraX2 + 8 + animFrame / 3, this.cursorY * 16 + 0 - this.cameraY3 + 8 + animFrame / 3, 0);
                    }
                }
                this.updateParticles();
                this.drawParticles(g);
                this.gridState.drawString(new StringBuffer().append(this.activeEffect.labels[6]).append(this.turnNumber2).toString(), 1, 0, 0);
                int ix = 0;
                while (ix < this.activeParty.size()) {
                    Unit unit = (Unit) this.activeParty.elementAt(ix);
                    g.drawImage(this.tileImages[unitFrames[unit.kind][9]], 1, 15 + ix * 23, 0);
                    g.setColor(0, 0, 0);
                    if (unit == this.selectedUnit) {
                        g.setColor(0, 170, 0);
                    }
                    if (unit.dead) {
                        g.setColor(255, 0, 0);
                    }
                    g.drawRect(1, 15 + ix * 23, 20, 20);
                    this.hpCurrent = unit.getStat(0);
                    this.cameraY2 = unit.getStat(14);
                    this.barHeight = this.hpCurrent * 21 / this.cameraY2;
                    g.setColor(0, 50, 0);
                    g.fillRect(23, 15 + ix * 23, 2, 21);
                    g.setColor(0, 255, 0);
                    g.fillRect(23, 15 + ix * 23 + 21 - this.barHeight, 2, this.barHeight);
                    if (unit.kind != 1 && unit.kind != 0) {
                        this.mpCurrent = unit.getStat(1);
                        this.cameraX = unit.getStat(15);
                        this.barHeight = this.mpCurrent * 21 / this.cameraX;
                        g.setColor(0, 0, 50);
                        g.fillRect(26, 15 + ix * 23, 2, 21);
                        g.setColor(0, 0, 255);
                        g.fillRect(26, 15 + ix * 23 + 21 - this.barHeight, 2, this.barHeight);
                    }
                    ++ix;
                }
                if (actionPending) {
                    if (actionDelay > 0) {
                        actionDelay -= 4;
                    }
                } else if (actionDelay < 21) {
                    actionDelay += 4;
                } else {
                    this.cameraY = -1;
                }
                if (this.cameraY >= 0) {
                    g.setClip(107 + this.actionDelay, 10, 22, 24);
                    g.drawImage(this.tileImages[iconTable[this.cameraY][0]], 107 - iconTable[this.cameraY][1] * 21 + this.actionDelay, 11, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(107 + this.actionDelay, 10, 21, 21);
                    g.setClip(0, 0, 128, 160);
                }
                this.drawBattleInfo(g);
                this.drawNavButtons(g);
                break;
        }
    }

    /**
     * Pauses the engine, saving current state.
     */
    public final void pause() {
        switch (this.gameState) {
            case 5:
                while (activeSprites.size() > 0) {
                    ((GameScreen)this.activeSprites.elementAt(0)).leaveScreen();
                }
                this.resume();
                this.startScene(this.lastKeyCode, this.nextSpawn);
                this.saving = true;
                break;
            default:
                break;
        }
        this.saveGame();
    }

    /**
     * Resumes the engine, restoring previous state.
     */
    public final void resume() {
        this.loadGame();
        this.saving = false;
    }

    /**
     * Invoked when guaranteed to be visible and able to draw.
     */
    public final void saveGame() {
        this.needsRedraw = true;
        switch (this.gameState) {
            case 1:
                this.fadeStartTime = this.clockBase;
                break;
            case 5:
            case 8:
            case 9:
                this.statusPanel.markTilesFromMask(this.stateBufferA);
                this.statusPanel.enterScreen();
                this.setSoundIndex(1);
                break;
            case 104:
                this.statusPanel.markTilesFromMask(this.flagBuffer);
                this.statusPanel.enterScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Invoked when preceding code is about to hide the screen.
     */
    public final void loadGame() {
        this.needsRedraw = false;
        switch (this.gameState) {
            case 1:
                this.backgroundImage = null;
                this.fadePixels = null;
                break;
            case 5:
                this.statusPanel.markTilesLoaded(16, 25);
                this.statusPanel.markTilesLoaded(3, 11);
                if (this.lastKeyCode < 0) {
                    this.statusPanel.markTilesLoaded(64, 82);
                }
                this.statusPanel.markTilesIfLoaded(this.stateBufferA);
                break;
            case 104:
                this.statusPanel.markTilesIfLoaded(this.flagBuffer);
                this.statusPanel.markTilesLoaded(16, 25);
                this.statusPanel.markTilesLoaded(3, 11);
                this.statusPanel.markTilesLoaded(258, 261);
                this.statusPanel.markTilesLoaded(183, 204);
                if (this.lastKeyCode < 0) {
                    this.statusPanel.markTilesLoaded(64, 82);
                }
            default:
                break;
        }
    }

    /**
     * Creates a random integer within the specified range.
     * @param limit Maximum value
     * @return Random integer
     */
    public final int randomInt(int limit) {
        return Math.abs(this.random.nextInt() % limit);
    }

    /**
     * Clears the key flags.
     */
    public final void resetKeyFlags() {
        this.keyLeft = false;
        this.keyRight = false;
        this.downJustPressed = false;
        this.keyDown = false;
        this.keyFire = false;
        this.keyBack = false;
        this.keyBack2 = false;
        this.anyKeyPressed = false;
        this.inputTimer = 0;
    }

    /**
     * Clears the menu input flags.
     */
    public final void resetFlags() {
        this.leftPressed = false;
        this.hoverMenu = false;
        this.confirmOpen = false;
        this.cancelPressed = false;
        this.inputTimer = 0;
    }

    /**
     * Attempts to unlock a tile.
     * @param tile Index of tile
     * @return success = TRUE; failure = FALSE;
     */
    public final boolean tryUnlockTile(int tile) {
        if (this.extraBytes[tile] == 0 && this.unlockFlags[3] != 0) {
            this.extraBytes[tile] = 1;
            this.carriedUnit = null;
            this.paintFrame(this.screenGraphics);
            this.applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            this.infoPanel.tile = tile;
            this.infoPanel.enterScreen();
            return true;
        }
        return false;
    }

    /**
     * Fades in the background image from white.
     * @param g Graphics object
     */
    public final void drawFade(Graphics g) {
        long elapsed = this.clockBase - this.fadeStartTime;
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(this.backgroundImage, this.imageX, this.imageY, 20);
        if (elapsed < 1000L) {
            this.fadeAlpha = (int) (255L * (1000L - elapsed) / 1000L);
        } else if (elapsed < 4000L) {
            this.fadeAlpha = 0;
        }
        for (int k = 0; k < this.fadePixels.length; ++k) {
            this.fadePixels[k] = (this.fadeAlpha << 24) + 16777215;
        }
        g.drawRGB(this.fadePixels, 0, 0, this.imageX, this.imageY, this.backgroundWidth, this.backgroundHeight, true);
    }

    /**
     * Updates the targeted unit, the cursor icon and the targeting flag for the cursor tile.
     */
    public final void updateTarget() {
        this.carriedUnit = unitAt(this.cursorX, this.cursorY);
        this.maxBlue = 183;
        this.canAct = false;
        int stageKind;
        switch (stageKind = this.battleControl.stage.stageType) {
            case 0:
                if ((this.selectedUnit.targetPath.length / 2) > this.selectedUnit.getStat(2)) {
                    this.canAct = true;
                }
                if (this.carriedUnit == null) {
                    this.maxBlue = 183;
                    this.canAct = this.isIdle(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY);
                    break;
                } else {
                    this.maxBlue = 184;
                    this.canAct = this.canRetreat(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY);
                    break;
                }
            case 1:
                this.maxBlue = 183;
                this.canAct = this.isIdle(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY);
                break;
            case 4:
                this.maxBlue = 187;
                if (this.carriedUnit == null || this.carriedUnit.state == this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY)) {
                    this.canAct = true;
                    break;
                }
                break;
            case 7:
            case 10:
                if (this.carriedUnit == null || this.carriedUnit.state == this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY)) {
                    this.canAct = true;
                    break;
                }
                break;
            case 8:
                this.canAct = true;
                if (this.carriedUnit != null && !this.isOutOfRange(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY) && (this.carriedUnit.state == this.selectedUnit.state || this.carriedUnit.kind == 13 || this.carriedUnit.kind == 10)) {
                    this.canAct = false;
                    break;
                }
                break;
            case 11:
            case 18:
                if (this.carriedUnit == null || this.carriedUnit.dead || this.carriedUnit.state == this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY)) {
                    this.canAct = true;
                    break;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 13:
                if (this.carriedUnit == null || this.carriedUnit.dead || this.carriedUnit.state != this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY)) {
                    this.canAct = true;
                    break;
                }
                break;
            default:
                if ((this.carriedUnit == null && this.collision[this.cursorY][this.cursorX] == 1) || this.isOutOfRange(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY) || this.isObstructed(this.selectedUnit, this.carriedUnit, this.cursorX, this.cursorY)) {
                    this.canAct = true;
                    break;
                }
                break;
        }
        if (stageKind >= 7) {
            this.maxBlue = 186;
        }
        if (this.carriedUnit != null && !this.carriedUnit.acted) {
            this.canAct = true;
        }
    }

    /**
     * Checks that a tile is obstructed.
     * @param unit Pathfinding actor
     * @param carriedUnit Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean isObstructed(Unit unit, Unit carriedUnit, int tileX, int tileY) {
        return carriedUnit == null && this.collision[tileY - this.gridOriginYBase][tileX - this.gridOriginXBase] >= 1000;
    }

    /**
     * Checks that a tile is out of range.
     * @param unit Pathfinding actor
     * @param carriedUnit Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean isOutOfRange(Unit unit, Unit carriedUnit, int tileX, int tileY) {
        return Math.abs(tileX - unit.tileX) + Math.abs(tileY - unit.tileY) > unit.getStat(18);
    }

    /**
     * Checks that a tile can be idled at.
     * @param unit Pathfinding actor
     * @param carriedUnit Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean isIdle(Unit unit, Unit carriedUnit, int tileX, int tileY) {
        return unit.pathCost >= 1000 || (unit.targetPath.length / 2) > unit.getStat(2);
    }

    /**
     * Checks that a tile can be retreated to.
     * @param unit Pathfinding actor
     * @param carriedUnit Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean canRetreat(Unit unit, Unit carriedUnit, int tileX, int tileY) {
        return carriedUnit == null || unit.state == carriedUnit.state || unit.pathCost >= 2000 || (unit.targetPath.length / 2) >= unit.getStat(2);
    }

    /**
     * Draws a message or the targeted unit's stats panel.
     * @param g Graphics object
     */
    public final void drawBattleInfo(Graphics g) {
        if (this.gameState == 104) {
            if (this.battleControl.finished && this.messages.size() <= 0) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                this.battleControl.drawBattle(g);
            } else if (this.animTimer > 0) {
                --this.animTimer;
                this.gridState.drawString(this.activeEffect.hints[messageIndex], 64, 144, 17);
            } else if (this.carriedUnit != null) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                BitmapFont.setGraphics(g);
                this.gridState.drawString(this.activeEffect.names[this.carriedUnit.kind], 5, 143, 20);
                this.gridState.drawString(this.activeEffect.hints[0], 78, 139, 24);
                this.gridState.drawString(this.activeEffect.hints[1], 78, 149, 24);
                g.setColor(47, 222, 0);
                this.hpCurrent = this.carriedUnit.getStat(0);
                this.cameraY2 = this.carriedUnit.getStat(14);
                this.mpCurrent = this.carriedUnit.getStat(1);
                this.cameraX = this.carriedUnit.getStat(15);
                g.fillRect(79, 143, this.hpCurrent * 48 / this.cameraY2, 6);
                g.setColor(23, 109, 0);
                g.drawRect(79, 142, 48, 7);
                this.gridState.drawString(new StringBuffer().append("").append(this.hpCurrent).append("/").append(this.cameraY2).toString(), 103, 139, 17);
                g.setColor(0, 53, 252);
                g.fillRect(79, 153, this.mpCurrent * 48 / this.cameraX, 6);
                g.setColor(0, 29, 137);
                g.drawRect(79, 152, 48, 7);
                this.gridState.drawString(new StringBuffer().append("").append(this.mpCurrent).append("/").append(this.cameraX).toString(), 103, 148, 17);
                int pos = 0;
                Enumeration fx = this.carriedUnit.stats.entries.elements();
                while (fx.hasMoreElements()) {
                    int[] effect = (int[]) fx.nextElement();
                    int icon = effect[4];
                    if (icon >= 0) {
                        g.setClip(107, 109 - pos * 21, 21, 24);
                        g.drawImage(this.tileImages[iconTable[icon][0]], 107 - iconTable[icon][1] * 21, 109 - pos * 21, 0);
                        ++pos;
                    }
                }
            }
        } else if (this.animTimer > 0) {
            --this.animTimer;
            this.gridState.drawString(this.activeEffect.hints[messageIndex], 64, 144, 17);
        }
    }

    /**
     * Draws the navigation buttons.
     * @param g Graphics object
     */
    public final void drawNavButtons(Graphics g) {
        int n;
        if (this.gameState != 104) {
            if (this.gameState == 9) {
                return;
            }
            g.setClip(114, 148, 12, 10);
            g.drawImage(this.tileImages[7], 90, 148, 0);
        } else {
            if (!this.showNav1 && !this.showNav2) {
                return;
            }
            if (this.carriedUnit == null && !this.battleControl.finished) {
                n = 148;
            } else {
                n = 128;
            }
            g.setClip(114, n, 12, 10);
            if ((this.selectedUnit != null && flagTable[this.selectedUnit.state] != 0) || (this.battleControl != null && this.battleControl.finished && this.battleControl.owner == this.battleControl) || this.messages.size() > 0) {
                g.drawImage(this.tileImages[7], 90, n, 0);
            } else {
                g.drawImage(this.tileImages[7], 102, n, 0);
            }
            if (this.selectedUnit == null || flagTable[this.selectedUnit.state] == 0) {
                g.setClip(2, n, 12, 10);
                g.drawImage(this.tileImages[7], -34, n, 0);
            }
        }
    }

    /**
     * Performs per-frame unit actions.
     */
    public final void updateUnits() {
        if (this.keyBack2) {
            this.drawOverlay();
            return;
        }
        if (this.lastChestTile != -1) {
            this.beginScript(this.lastChestTile);
            this.lastChestTile = -1;
        }
        Unit prev = null;
        int jx = 0;
        while (jx < this.activeParty.size()) {
            Unit unit;
            (unit = (Unit)this.activeParty.elementAt(jx)).chase(prev);
            prev = unit;
            ++jx;
        }
        int jx2 = 0;
        while (jx2 < this.allyUnits.size()) {
            ((Unit)this.allyUnits.elementAt(jx2)).checkDetection();
            ++jx2;
        }
        int jx3 = 0;
        while (jx3 < this.actorList.size()) {
            ((Unit)this.actorList.elementAt(jx3)).updateGrid();
            ++jx3;
        }
        if (this.dirty) {
            this.layoutMap();
            return;
        }
        this.handleTapInteraction();
    }

    /**
     * Shows the level title screen and marks the tiles the level needs.
     */
    public final void beginLevel() {
        this.gameState = 101;
        this.statusPanel.toggleTiles(169, 169);
        this.statusPanel.toggleTiles(unitFrames[this.lastActorCount][10], unitFrames[this.lastActorCount][10]);
        this.statusPanel.toggleTiles(258, 261);
        this.statusPanel.toggleTiles(3, 11);
        this.statusPanel.setProgress(20);
        this.statusPanel.enterScreen();
        this.statusPanel.setProgress(100);
        this.paintFrame(this.screenGraphics);
        this.applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
        this.screenGraphics.setClip(0, 0, 128, 160);
        this.screenGraphics.drawImage(this.tileImages[169], 64, 20, 3);
        this.screenGraphics.drawImage(this.tileImages[unitFrames[this.lastActorCount][10]], 64, 90, 3);
        BitmapFont.setGraphics(this.screenGraphics);
        this.gridState.drawString(this.activeEffect.titles[this.lastActorCount * 2], 64, 115, 17);
        this.gridState.drawString(this.activeEffect.titles[this.lastActorCount * 2 + 1], 64, 130, 17);
        this.renderFrame();
        this.flushGraphics();
        this.statusPanel.markTilesLoaded(169, 169);
        this.statusPanel.markTilesLoaded(172, 182);
        this.gameState = 5;
        this.loadGame();
        this.followPlayer = true;
        int k = 0;
        while (k < this.flagBuffer.length) {
            this.flagBuffer[k] = 0;
            ++k;
        }
        int k2 = 3;
        while (k2 <= 11) {
            this.flagBuffer[k2] = 1;
            ++k2;
        }
        int k3 = 258;
        while (k3 <= 261) {
            this.flagBuffer[k3] = 1;
            ++k3;
        }
        int k4 = 183;
        while (k4 <= 204) {
            this.flagBuffer[k4] = 1;
            ++k4;
        }
        Enumeration fx = this.activeSprites2.elements();
        while (fx.hasMoreElements()) {
            Unit unit;
            this.flagBuffer[unitFrames[(unit = (Unit)fx.nextElement()).kind][0]] = 1;
            this.flagBuffer[unitFrames[unit.kind][1]] = 1;
            this.flagBuffer[unitFrames[unit.kind][2]] = 1;
            this.flagBuffer[unitFrames[unit.kind][3]] = 1;
            this.flagBuffer[unitFrames[unit.kind][4]] = 1;
            this.flagBuffer[unitFrames[unit.kind][5]] = 1;
            this.flagBuffer[unitFrames[unit.kind][6]] = 1;
            this.flagBuffer[unitFrames[unit.kind][7]] = 1;
            this.flagBuffer[unitFrames[unit.kind][8]] = 1;
            this.flagBuffer[unitFrames[unit.kind][9]] = 1;
        }
        fx = this.actorList.elements();
        while (fx.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit)fx.nextElement()).dead) {
                this.flagBuffer[unitFrames[unit.kind][8]] = 1;
            }
        }
        if (this.lastKeyCode >= 0) {
            int startX = Math.max(0, this.viewMinX - 7);
            int startY = Math.max(0, this.viewMinY - 7);
            int endX = Math.min(this.mapWidth2, this.viewMaxX + 7);
            int endY = Math.min(this.mapHeight, this.viewMaxY + 7);
            int iy = startY;
            while (iy < endY) {
                int ix = startX;
                while (ix < endX) {
                    byte tileId;
                    if ((tileId = this.mapGrid[iy][ix]) < 0) {
                        tileId = (byte)(-tileId - 1);
                    }
                    this.flagBuffer[tileId] = 1;
                    ++ix;
                }
                ++iy;
            }
            if (this.flagBuffer[49] != 0) {
                this.flagBuffer[60] = 1;
                this.flagBuffer[62] = 1;
            }
            if (this.flagBuffer[50] != 0) {
                this.flagBuffer[61] = 1;
                this.flagBuffer[62] = 1;
            }
            int i = 0;
            while (i < 8) {
                if (this.flagBuffer[36 + i] != 0) {
                    int m = 0;
                    while (m < 8) {
                        this.flagBuffer[36 + m] = 1;
                        ++m;
                    }
                    break;
                }
                ++i;
            }
        } else {
            int k5 = 64;
            while (k5 <= 82) {
                this.flagBuffer[k5] = 1;
                ++k5;
            }
        }
        this.flagBuffer[279] = 1;
        this.flagBuffer[63] = 1;
        this.gameState = 104;
        this.saveGame();
        this.gameState = 101;
    }

    /**
     * Removes the finished sprites from the drawable list.
     */
    public final void removeFinished() {
        int ix = 0;
        while (ix < this.drawables2.size()) {
            Sprite sprite;
            if ((sprite = (Sprite)this.drawables2.elementAt(ix)).active) {
                this.drawables2.removeElementAt(ix--);
            }
            ++ix;
        }
    }

    /**
     * Refreshes the level's state.
     */
    public final void prepareLevel() {
        this.gameState = 103;
        this.renderFrame();
        this.flushGraphics();
        this.removeFinished();
        this.fillTileBlock(0);
        this.gameState = 104;
        this.loadGame();
        this.gameState = 5;
        this.saveGame();
        this.gameState = 103;
        int k = 0;
        int self;
        if (this.lastKeyCode < 0) {
            self = -this.lastKeyCode - 1 + 13;
        } else {
            self = this.lastKeyCode;
        }
        while (k < this.actionTable[self].length) {
            boolean free = true;
            int level = this.actionTable[self][k];
            Enumeration fx = this.allyUnits.elements();
            while (fx.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit)fx.nextElement()).level == level && !unit.dead) {
                    free = false;
                    break;
                }
            }
            int tile;
            if (free && (tile = this.actionTable[self][k + 1]) != 10000 && this.tileFlags[tile] == 1) {
                this.lastChestTile = tile;
                break;
            }
            k += 2;
        }
        int ix = 0;
        while (ix < this.activeSprites2.size()) {
            int limit;
            if ((limit = ((Unit)this.activeSprites2.elementAt(ix)).limitY) != 10000 && limit != 10000 && this.tileFlags[limit] == 1) {
                this.lastChestTile = limit;
            }
            ++ix;
        }
        int jx = 0;
        while (jx < this.activeParty.size()) {
            ((Unit)this.activeParty.elementAt(jx)).acted = false;
            ++jx;
        }
    }

}
