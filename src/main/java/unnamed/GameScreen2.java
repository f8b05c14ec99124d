/*
 * Runs the whole game on one full-screen 128x160 canvas. A thread started by startGame loops about
 * every 62 ms: if a GameScreen sits on screenStack, the top one gets the input and paints;
 * otherwise gameState picks the work (1 splash fade, 5 field walking, 9 scene script, 101 battle
 * title card, 102 game over, 103 battle wrap-up, 104 battle turns). Field scenes are read from map
 * and scene resources or, for negative location ids, grown from a seeded room generator; battles
 * gather nearby alerted units into battleUnits and play out as a queue of Command orders, each
 * stepped through numbered phases. Key handlers only raise flags, which the loop reads in one
 * update and then clears. Progress, items, party and enemies go to per-slot RMS record stores, and
 * settings and key-sequence flags go to a store named "system".
 */
package unnamed;

import Container.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run() can be the game loop on a thread of its own. TILE_SIZE,
 * GRID_POSITION_X/Y, spriteData, skills, iconTable and the other unqualified tables used below
 * come from the Constants interface. The static back references set at the start of run() give
 * Sprite, Unit, GameScreen and PlayerStats a handle on this object, which is why so much of its
 * state is kept in public fields.
 */
public final class GameScreen2 extends GameCanvas implements Runnable, Constants {

    public int confirmCount;
    /**
     * When false, the next paintScreen call reloads the current state's tiles through
     * loadStateTiles, which sets it true again, instead of drawing. tryShowTip, openPauseMenu,
     * finishBattle and checkTriggers clear it after freezing a dimmed snapshot in backBuffer, so
     * the world is drawn again only on the frame after its tiles have been requested anew.
     */
    public boolean needsRedraw;
    /**
     * Facing given to every party member when a scene starts without saved party data; the
     * setupStage methods and loadLevel set it per entrance together with spawnTileX and
     * spawnTileY.
     */
    public byte startFacing = 0;
    public GameMIDlet midlet = null;
    public Thread gameThread = null;
    public boolean paused = false;
    /**
     * Written by stopGame, usually from another thread, and read by the loop thread on every pass,
     * hence volatile; run() finishes its current pass and leaves once it is true.
     */
    private volatile boolean stopRequested = false;
    /**
     * General generator behind randomInt (loot, quakes, particles, layout choices, shake); battle
     * AI and battle effects use battleRandom and level layout uses dungeonRandom instead, so those
     * sequences do not depend on this one.
     */
    public Random random = new Random(System.currentTimeMillis());
    public final BitmapFont gameFont = new BitmapFont();
    
    /**
     * Reads blocks from res0.pak in a fixed order while the constructor runs; the archive is
     * closed before the screens are built.
     */
    public Board pakReader = new Board();
    public Sincos trig = new Sincos();
    /**
     * Effect images rebuilt by buildIcons at each battle start: 0 and 4 soft glows, 1-3 discs, 5-7
     * crosses, 8-10 half-transparent copies of battle tiles; slots 11-14 are never filled.
     */
    public Image[] effectImages = new Image[15];
    /**
     * Scratch values written while drawing the party bars and the inspected unit's panel; nothing
     * reads them between frames.
     */
    public int hpCurrent;
    public int hpMax;
    public int mpCurrent;
    public int mpMax;
    public int barHeight;
    /**
     * Top-level state read by updateState, draw, loadStateTiles and releaseStateTiles: 1 splash, 5
     * field, 9 scene script, 101 battle title card, 102 game over, 103 battle finished, 104 battle
     * turns. stopGame writes 100 and returnToMainMenu -1, which no switch handles, so no world
     * update or drawing runs for them.
     */
    public int gameState = 1;
    public GameScreen creditsScreen; // id=3
    public GameScreen mainMenuScreen; // id=0
    public GameScreen worldMapScreen; // id=1
    public GameScreen settingsScreen; // id=2
    public GameScreen helpScreen; // id=4
    public GameScreen pauseMenuScreen; // id=5
    public GameScreen dialogScreen; // id=6
    public GameScreen tipScreen; // id=7
    public GameScreen loaderScreen; // id=8
    public GameScreen saveGameScreen; // id=9
    public GameScreen loadGameScreen; // id=10
    public GameScreen questScreen; // id=11
    public GameScreen skillScreen; // id=12
    public GameScreen inventoryScreen; // id=13
    public GameScreen gemScreen; // id=14
    public GameScreen shopScreen; // id=15
    public GameScreen townScreen; // id=16
    public GameScreen tavernScreen; // id=18
    public GameScreen teleportScreen; // id=19
    public GameScreen popupScreen; // id=21
    public GameScreen hintsScreen; // id=22
    
    public TextTable textTable = null;
    /**
     * Time stamp taken at the top of each loop pass; the splash fade and wait, order wait times
     * and play time all measure against it, so every check within one pass sees the same time.
     */
    public long clockBase = 0;
    public long nextFrameTime = 0;
    public long sleepMillis = 0;
    /**
     * Held flags follow a key from keyPressed to keyReleased. The JustPressed flags, keyFire,
     * keySelect, keyBack, anyKeyPressed and pressedKeyCode are raised by keyPressed and cleared by
     * resetKeyFlags after every update, so a press is seen by at most one update.
     */
    public boolean leftHeld = false;
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean rightHeld = false;
    public boolean leftJustPressed = false;
    public boolean upJustPressed = false;
    public boolean downJustPressed = false;
    public boolean rightJustPressed = false;
    public boolean keyFire = false;
    public boolean keyBack = false;
    public boolean keySelect = false;
    public boolean anyKeyPressed = false;
    public int pressedKeyCode = 0;

    /**
     * Image per tile id, 280 slots. Ids are requested through loaderScreen, either as id ranges or
     * through fieldTileMask/battleTileMask, before the drawing code reads them, and released the
     * same way when a state is left.
     */
    public Image[] tileImages = new Image[280];
    public Image splashImage;
    /**
     * Off-screen 128x160 copy of the screen. Overlay screens and states 101 and 102 show it as a
     * frozen, usually dimmed background; applyColorFilter reads it row by row, filters it and
     * records the save thumbnail from it.
     */
    public Image backBuffer = Image.createImage(128, 160);
    public Graphics bufferGraphics = backBuffer.getGraphics();
    /**
     * Progress arrays saved byte for byte (levelSeeds as 8-byte longs) by serializeProgress in
     * this declaration order; loadProgress reads them back in the same order, so a change of any
     * length changes the save format.
     */
    public byte[] questStates;
    public byte[] eventFlags;
    public long[] levelSeeds;
    public byte[] openedChests;
    public byte[] groupStates;
    public byte[] openLocations;
    public byte[] tipsShown;
    /**
     * Running scene script: scriptOps is the script's int array with the id at index 0, opOffsets
     * holds the start of each op inside it, and opIndex is the op runScriptStep executes next.
     */
    public int scriptId;
    public int[] opOffsets;
    public int[] scriptOps;
    public int opIndex;
    /**
     * Random camera jolt of -8..7 pixels set by script op 4 and added to every camera target;
     * quakeStartTime is 0 while no quake runs.
     */
    public int quakeOffsetX;
    public int quakeOffsetY;
    public long quakeStartTime;
    /**
     * Unit being walked by script op 2; non-null from the op's first frame until the unit's path
     * has run out.
     */
    public Unit activeActor;
    /**
     * Set by script op 22; the next field update calls beginBattle before any trigger is checked.
     */
    public boolean battlePending;
    /**
     * Kind of the last unit made hostile by script op 21; showBattleIntro uses it to pick the
     * sprite tile in column 10 and the two title strings alarmKind*2 and alarmKind*2+1.
     */
    public int alarmKind;
    public Vector pendingUnits;
    /**
     * Open screens; only the last element gets input and paints, so a screen pushed over another
     * hides and freezes it, and the world underneath is neither updated nor drawn.
     */
    public Vector screenStack;
    /**
     * Every unit of the scene, party members first and then non-party units, as startScene builds
     * it; field drawing, animation, grid updates and script actor lookups walk this list.
     */
    public Vector actorList;
    /**
     * Units outside the party: enemies and other characters loaded from the scene file or
     * generated by loadLevel; serializeEnemies saves them and beginBattle picks the alerted ones
     * for battle.
     */
    public Vector nonPartyUnits;
    /**
     * Each entry is {script id, left, top, right, bottom} in map pixels; checkTriggers starts the
     * script when the player's position falls inside, ids of 300 and above without consulting
     * eventFlags.
     */
    public Vector triggerAreas;
    /**
     * Scripts of the current scene, each an int array whose element 0 is the id beginScript looks
     * for, followed by the ops.
     */
    public Vector sceneScripts;
    public Vector menuStack;
    public Vector sceneSprites;
    /**
     * Unopened chests of the scene, each {chest id, x, y, script id or -1, contents...} with x and
     * y in pixels; checkTriggers opens them and fillTileBlock blocks their cells.
     */
    public Vector chestList;
    /**
     * Menu currently shown or last used in battle; a menu whose parentMenu is itself counts as the
     * root in handleAction and drawNavButtons.
     */
    public BattleMap commandMenu;
    public Unit player;
    public int mapWidth;
    public int mapHeight;
    /**
     * Camera top-left in map pixels; updateCamera eases it toward targetCamX/targetCamY and clamps
     * it to the bounds fields.
     */
    public int camX;
    public int camY;
    /**
     * Per-cell tile code, [row][column]: tile codes translated through tileTypes on map scenes,
     * decoration codes from buildLayers and loadLevel on generated levels. drawTerrain changes
     * some codes in place each frame to animate them.
     */
    public byte[][] mapGrid;
    /**
     * Written only by fillGrid, which marks the 3x3 footprint of tile 27 and the 2x2 footprint of
     * tile 36 when a map scene loads.
     */
    public byte[][] mapAux;
    public final int[][] keyCombos;
    /**
     * One byte per key sequence, flipped between 0 and 1 each time checkKeyCombo completes that
     * sequence and kept in record 2 of the system store.
     */
    public byte[] comboDone;
    /**
     * Number of keys of each sequence matched so far; a wrong key puts it back to 0.
     */
    public int[] comboProgress;
    /**
     * Frames of random screen shake still to apply; applyShake counts it down.
     */
    public int shakeFrames;
    /**
     * Blocked cells, [row][column]; any non-zero value stops walking and placement, while
     * drawPathHighlight only skips cells equal to 1.
     */
    public byte[][] collision;
    /**
     * Two MIDI players set to loop forever; soundIndex selects the one setVolume controls.
     */
    public Player[] sounds;
    /**
     * Five slots, of which leaving the splash fills 0 and 2 with masks from createShadowMask.
     */
    public int[][] shadowMasks;
    public boolean inBattle;
    public int cursorX;
    public int cursorY;
    /**
     * Units taking part in the current battle, party first, in the order turn selection, target
     * scans and the AI visit them.
     */
    public Vector battleUnits;
    public Unit selectedUnit;
    /**
     * Battle area in tiles, inclusive on both ends; the cursor stays inside it and the path grids
     * cover exactly viewWidth x viewRows cells from viewMinX/viewMinY.
     */
    public int viewMinX;
    public int viewMinY;
    public int viewMaxX;
    public int viewMaxY;
    public int viewWidth;
    public int viewRows;
    /**
     * Camera limits in tiles with the max values exclusive: the whole map on the field, the battle
     * area in battle.
     */
    public int boundsMinX;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsMaxY;
    /**
     * Move costs from computeMoveCosts over a grid whose cell (0,0) is tile (gridOriginXBase,
     * gridOriginYBase): one per step, plus 1000 for each step into a cell where the mover's
     * footprint does not fit, and 30000 where the fill never arrived.
     */
    public int[][] pathCosts;
    /**
     * Open-set flags of the cost flood fill; a cell is 1 while its cost may still spread to its
     * neighbours.
     */
    public byte[][] pathFrontier;
    public int gridOriginXBase;
    public int gridOriginYBase;
    public Graphics canvasGraphics;
    /**
     * Camera lead in the range -16..16 per axis, turned by updateCamera into up to 32 pixels of
     * horizontal and 40 of vertical offset toward the player's facing.
     */
    public int cameraLeadX;
    public int cameraLeadY;
    /**
     * Tile range the drawing passes scan, set by updateCamera with a three-tile margin around the
     * screen and clipped to the map by clampView; drawTerrain and drawForeground widen it further.
     */
    public int visibleColStart;
    public int visibleRowStart;
    public int visibleColEnd;
    public int visibleRowEnd;
    /**
     * Step of the planned path drawn with the highlighted marker; drawPath moves it one step per
     * drawn frame and wraps it at the path's end.
     */
    public byte markerIndex;
    public int markerFrame;
    /**
     * Reach being highlighted: fullReach is the target value and shownReach moves one step toward
     * it per frame, so the highlight spreads out from the unit instead of appearing at once.
     */
    public int fullReach;
    public int shownReach;
    /**
     * Angle in degrees of the spinning selection arcs; drawTargetRings advances it by 8 per frame
     * and wraps it at 360.
     */
    public int spinAngle;
    /**
     * Tile ids a state needs, 1 meaning needed: fieldTileMask is filled by startScene,
     * battleTileMask by showBattleIntro, and loadStateTiles hands one of them to loaderScreen.
     */
    public byte[] fieldTileMask = new byte[280];
    public byte[] battleTileMask = new byte[280];
    /**
     * Counter cycling 0..5, one step per drawn frame; values below 3 are the visible half of
     * blinking text, and animFrame/3 makes the battle cursor bob by one pixel.
     */
    public int animFrame;
    /**
     * Splash placement, centred on the 128x160 screen in the constructor; splashWidth x
     * splashHeight also sizes fadePixels.
     */
    public final int splashX;
    public final int splashY;
    public final int splashWidth;
    public final int splashHeight;
    /**
     * Time the splash state was (re)entered; drawFade's veil and the five-second splash wait both
     * measure from it.
     */
    public long fadeStartTime;
    /**
     * One pixel per splash pixel, white with the alpha of fadeAlpha, drawn over the splash each
     * frame so it fades in from white.
     */
    public int[] fadePixels;
    public int fadeAlpha;
    /**
     * Tile id drawn as the battle cursor: 183 for moving, 184 over a unit on the combined command,
     * 187 for command kind 4 and 186 for command kinds 7 and above.
     */
    public int cursorTile;
    public boolean targetBlocked;
    public Image alphaGradient;
    public int trailLength;
    /**
     * Scripts run after a won battle, per location slot (map locations by their own index,
     * generated levels at 13 plus their internal id), as pairs of {characterId, script id};
     * winBattle reads them.
     */
    public final int[][] defeatScripts;
    /**
     * Script to start on the next field update, -1 for none; chests and won battles set it so the
     * script starts only after their popup has closed.
     */
    public int pendingScript;
    /**
     * Round counter shown in the battle header; endTurn raises it each time the side index wraps
     * back to 0.
     */
    public int battleTurn;
    /**
     * True while the player is choosing a move destination; refreshCursor then recomputes the
     * selected unit's path to the cursor on every move.
     */
    public boolean showCursor;
    /**
     * Unit whose stats panel fills the battle info bar, usually the one under the cursor or the
     * target of the running order.
     */
    public Unit inspectedUnit;
    /**
     * Frames left to show battleBarTexts[hintIndex] in the info bar; showHint starts it at 20 and
     * drawBattleInfo counts it down.
     */
    public int hintTimer;
    public byte hintIndex;
    /**
     * Action icon sliding in at the top right: pendingIcon indexes iconTable (-1 none),
     * pendingIconShown chooses sliding in or out, and pendingIconSlide is the offset in pixels, 0
     * fully in and 21 or more out.
     */
    public int pendingIcon;
    public boolean pendingIconShown;
    public int pendingIconSlide;
    /**
     * Team whose turn it is and the number of teams; sideControl says who drives each team.
     */
    public int currentSide;
    public int sideCount;
    /**
     * Party members; loadUnits and resetState make element 0 the player, and the party column in
     * battle lists them in this order.
     */
    public Vector activeParty;
    /**
     * Inventory split by item id as addItem does it: below 36 in equipmentItems, 36 to 40 in
     * gemItems, 41 and above in itemList.
     */
    public Vector equipmentItems;
    public Vector itemList;
    public Vector gemItems;
    public int partyGold;
    /**
     * True while a field scene is loaded; saved with the progress so loading resumes in the scene
     * or on the world map.
     */
    public boolean inLocation;
    /**
     * Save thumbnail: thumbnailData is the 42x54 frame recorded by recordFrame at 4 bytes a pixel,
     * thumbnailPixels the decoded copy restoreFrame builds for a slot.
     */
    public int[] thumbnailPixels;
    public byte[] thumbnailData;
    public String[] slotInfoLines;
    /**
     * System settings record: [0] save slot number, [1] format version 10, [2] volume, [3]
     * non-zero when tips are on.
     */
    public byte[] systemSettings;
    public int thumbnailRow;
    /**
     * Party and non-party records of a save being loaded, kept until startScene consumes them and
     * cleared at the end of loadRecords; while non-null they replace the scene's own units and
     * spawn tile.
     */
    public byte[] savedPartyData;
    public byte[] savedNonPartyData;
    /**
     * Random layout choices of setupStageG, made once and saved as record 7; an empty array means
     * none have been made yet.
     */
    public byte[] layoutChoices;
    /**
     * Non-negative values are map scenes loaded from /res/(value+1).map; negative values are
     * generated levels with internal id -value-1, so -1 is level 0 and -12 is level 11.
     */
    public int currentLocation;
    public int entryPoint;
	
	/**
	 * Translation from the map file's tile index to the tile code used everywhere else; startScene
	 * applies it once per cell and markCollision switches on it.
	 */
	public final byte[] tileTypes = {
		0x1a, 0x2c, 0x2e, 0x21, 0x2f, 0x30, 
		0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x24, 
		0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 
		0x2b, 0x24, 0x25, 0x26, 0x27, 0x28, 
		0x29, 0x2a, 0x2b, 0x31, 0x32, 0x33, 
		0x3c, 0x3d, 0x34, 0x35, 0x37, 0x20, 
		0x38, 0x2d, 0x24, 0x3a, 0x36, 0x3b, 
		0x1a, 0x39, 0x23, 0x22	
	};

    /**
     * Tile where the party appears when a scene starts without saved party data.
     */
    public int spawnTileX;
    public int spawnTileY;
    /**
     * Fields as loadLevel reads them: room rows, room columns, the minimum room count and a fourth
     * value passed to generateMap; every level here uses a 3x3 room lattice needing at least 3
     * rooms.
     */
    public final int[][] levelBounds;  // 13 levels x 4 fields
	
    /**
     * Exit list per generated level, read by loadLevel until a 0 kind. Each exit is a kind, an
     * edge flag (non-zero puts the door on the bottom wall of a room in the lowest row with rooms,
     * zero on the top wall of one in the highest row) and, for kind 1, a location and entry handed
     * to script op 11; kind -1 takes one extra value and yields a return to the world map. Row 0
     * holds two exits, to location 0 entry 1 and to location 1 entry 2.
     */
    public final int[][] dungeonExits = {
			{1,1, 0,1, 1,0, 1,2, 0},
			{1,1, 1,1, 0},
			{1,1, 2,1, 0},
			{1,1, 3,1, 0},
			{1,1, 4,1, 0},
			{1,1, 5,1, 0},
			{1,1, 6,1, 0},
			{1,1, 7,1, 0},
			{1,1, 8,1,1, 0, 8,2, 0},
			{1,1, 9,1,1, 0, 9,2, 0},
			{1,1, 10,1, 0},
			{1,1, 11,1, 0},
			{1,1, 12,1, 0},
    };
	
    // Enemy placement per level
    public final int[][] enemySpawnTable = {
		{20,12},{30,12}, // 1,2
		{30,12,10,13}, // 3
		{30,12,20,13}, // 4
		{30,12,30,9,30,6}, // 5
		{10,12,40,13,5,10}, // 6
		{10,12,40,13,15,10}, // 7
		{5,12,45,13,40,10}, // 8
		{5,12,50,13,25,10}, // 9
		{5,12,45,13,30,10}, // 10
		{5,12,45,13,40,10}, // 11
		{5,12,45,13,45,10}, // 12
		{5,12,50,13,50,10}, // 13
    };
    
    /**
     * Index into sounds of the current track, -1 before the first setSoundIndex call.
     */
    public int soundIndex = -1;
    /**
     * Last non-zero volume, reapplied when a new track starts; setVolume(0) writes 0 here.
     */
    public int volume = 40;
    /**
     * Point updateCamera moves the camera toward, at most 10 pixels per axis per frame.
     */
    public int targetCamX;
    public int targetCamY;
    /**
     * Battle orders waiting to run; updateTurn works on element 0 and removes it when finished,
     * and addOrder appends under a lock on this object.
     */
    public Vector orderQueue = new Vector();
    /**
     * Randomness for the AI's choices and for battle effects, reseeded in startScene.
     */
    public Random battleRandom;
    /**
     * Indexes into battleUnits of the AI's candidate targets; startFirstRound sizes it to the
     * battle's unit count and finishBattle drops it.
     */
    public int[] candidateIndices;
    /**
     * Skill indices gathered by trySpecialAttack before it draws one at random.
     */
    public int[] candidateBuffer;
    public boolean scriptRunning;
    /**
     * Per-record cache of loadResource, cleared by clearResCache after each battle's loot has been
     * rolled.
     */
    public int[][] resCache;
    public boolean showNav1 = false, showNav2 = true;
    /**
     * Controller of each team: 0 player input, 1 runUnitAi, 2 nothing but the pause key.
     * startScene gives team 0 to the player and team 1 to the AI.
     */
    public byte[] sideControl;
    /**
     * Set once the location -12 finale or its closing sequence has begun; while set, queued orders
     * are no longer processed and checkBattleOver queues no end order.
     */
    public boolean endTriggered;
    /**
     * Phase of currentOrder, 0 to 3; processCurrentOrder sets 100 to drop an order whose unit
     * cannot act, which retires it on the next idle frame.
     */
    public byte orderPhase;
    public Command currentOrder;
    public Vector chosenSpots;
    /**
     * Non-zero while the current order waits for something to finish; updateTurn advances the
     * phase only once it is 0 or less.
     */
    public int pendingAnimations;
    /**
     * Clock time at which a wait order (kinds 2, 19, 20) ends its phase 1.
     */
    public long orderWaitUntil;
    /**
     * Neighbour offsets as (dx, dy) pairs: up, down, left, right; loops step the index by 2.
     */
    public final byte[] directionOffsets;
    /**
     * Unit the battle camera follows when the cursor is not in control; null leaves the target
     * where the last order put it.
     */
    public Unit cameraFollowUnit;
    /**
     * Units whose shadows drawObjects draws: battleUnits in state 104, actorList otherwise;
     * paintFrame picks it each frame.
     */
    public Vector statusIconUnits;
    public long playTime;
    public long playTimeMark;
    public int sceneEntryIndex;
    public final int[][][] eventTable;
    public final int[][][] chestTable;
    public int[][][] dungeonRooms;
    public Random dungeonRandom;
    public byte[][][] layerData;
    public int[] particleX;
    public int[] particleY;
    public int[] particleDx;
    public int[] particleDy;
    public boolean[] particleAlive;
    public int[] particleLife;
    public int[] particleColor;
    public int[] particleSize;
    public int nextParticle;
    public int particleSpeedScale;
    public int particleDriftX;
    public int particleGravity;
    public int particleSpeedDivisor;
	
    public GameScreen2() {
        super(false);
        this.questStates = new byte[24];
        this.eventFlags = new byte[169];
        this.levelSeeds = new long[12];
        this.openedChests = new byte[27];
        this.groupStates = new byte[50];
        this.openLocations = new byte[13];
        this.tipsShown = new byte[17];
        this.quakeStartTime = 0L;
        this.pendingUnits = new Vector();
        this.screenStack = new Vector();
        this.actorList = new Vector();
        this.nonPartyUnits = new Vector();
        this.triggerAreas = new Vector();
        this.sceneScripts = new Vector();
        this.menuStack = new Vector();
        this.sceneSprites = new Vector();
        this.chestList = new Vector();
        this.commandMenu = null;
        this.keyCombos = new int[][]{{52, 52, 52, 54, 54, 54, 55, 55, 55, 55, 56}, {55, 55, 55, 55, 56, 50, 56},
                {55, 55, 55, 55, 53, 53, 52, 52, 52, 53, 53, 53, 53, 53, 53},
                {55, 55, 55, 55, 53, 53, 52, 52, 52, 56, 56, 56},
                {51, 51, 51, 54, 54, 54, 55, 55, 55, 50, 50, 50, 51, 51}, {52, 52, 52, 51, 51, 55, 55, 51},
                {51, 51, 51, 51, 51, 51, 52, 51, 51, 56, 56, 56, 51, 51, 55, 55, 55},
                {52, 52, 52, 51, 53, 53, 51, 51, 51, 50}, {52, 54, 54, 54, 55, 55, 55, 51, 51},
                {51, 51, 51, 51, 51, 51, 55}, {51, 51, 51, 52, 52, 52, 52, 52, 52, 56}, {35, 54, 54, 54},
                {52, 55, 51, 51, 51}, {55, 56, 50, 55, 54, 52},
                {51, 49, 51, 51, 55, 51, 49, 51, 51, 55, 51, 49, 51, 51, 55}};
        this.comboDone = new byte[this.keyCombos.length];
        this.comboProgress = new int[this.keyCombos.length];
        this.shakeFrames = 0;
        this.sounds = new Player[2];
        this.shadowMasks = new int[5][];
        this.inBattle = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.battleUnits = new Vector();
        this.selectedUnit = null;
        this.viewMinX = 0;
        this.viewMinY = 0;
        this.viewMaxX = 0;
        this.viewMaxY = 0;
        this.viewWidth = 15;
        this.viewRows = 15;
        this.boundsMinX = 0;
        this.boundsMinY = 0;
        this.boundsMaxX = 0;
        this.boundsMaxY = 0;
        this.cameraLeadX = 0;
        this.cameraLeadY = 0;
        this.markerIndex = 0;
        this.markerFrame = 0;
        this.spinAngle = 0;
        this.animFrame = 0;
        this.fadeStartTime = 0L;
        this.fadeAlpha = 255;
        this.cursorTile = 183;
        this.targetBlocked = false;
        this.trailLength = 10;
        this.defeatScripts = new int[][]{new int[0], {10, 26}, new int[0], new int[0], {10, 56}, new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {8, 27}, new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
        this.pendingScript = -1;
        this.inspectedUnit = null;
        this.pendingIcon = -1;
        this.pendingIconShown = false;
        this.pendingIconSlide = 0;
        this.activeParty = new Vector();
        this.equipmentItems = new Vector();
        this.itemList = new Vector();
        this.gemItems = new Vector();
        this.thumbnailPixels = null;
        this.thumbnailData = null;
        this.slotInfoLines = new String[5];
        this.levelBounds = new int[][]{{3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5},
                {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}};
        this.candidateBuffer = new int[14];
        this.resCache = new int[18][];
        this.sideControl = null;
        this.endTriggered = false;
        this.chosenSpots = new Vector();
        this.pendingAnimations = 0;
        this.directionOffsets = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
        this.eventTable = new int[][][]{{new int[0]}, {{27, 1, 5, 2, 0, 22, 1, 8}}, {new int[0]}, {new int[0]},
                {{60, 3, 43, 1, 16, 2, 0, 162, 1, 8}}, {new int[0]}, {new int[0]}, {{116, 0, 165, 1, 1, 13, 2, 8}},
                {new int[0]}, {new int[0]}, {new int[0]}, {{153, 11, 11, 1}, {154, 3, 80, 3, 81, 8}}};
        this.chestTable = new int[][][]{{{0, 528, 64, -1, 21, 39, -200}}, {{3, 32, 336, -1, -500}},
                {{1, 16, 16, 40, 33}, {2, 32, 416, -1, 15}}, new int[0][],
                {{6, 16, 816, 6, -1, 27}, {7, 32, 32, -1, 4}, {8, 624, 32, -1, -700}},
                {{9, 288, 208, -1, 7, -4000}, {10, 384, 288, -1, 10, -2000}, {11, 560, 416, -1, -3000},
                {12, 304, 416, -1, 19, -1000}}, new int[0][], new int[0][], new int[0][],
                {{13, 288, 208, -1, 5, -10}, {14, 384, 288, -1, -5000}}, new int[0][], new int[0][],
                {{15, 0, 0, -1, -300, 15}}, {{16, 0, 0, -1, 6}}, new int[0][], new int[0][],
                {{26, 0, 0, 60, 10, 7, 40}}, new int[0][], {{20, 0, 0, -1, 1, -1000}},
                {{17, 0, 0, 116, 22}, {17, 0, 0, 116, 16}, {17, 0, 0, 116, 34}},
                {{21, 0, 0, -1, 25, 28}, {22, 0, 0, -1, 10}}, {{23, 0, 0, -1, 14, 20}, {24, 0, 0, -1, 5}},
                {{25, 0, 0, -1, 11}}, new int[0][]};
        this.particleX = new int[100];
        this.particleY = new int[100];
        this.particleDx = new int[100];
        this.particleDy = new int[100];
        this.particleAlive = new boolean[100];
        this.particleLife = new int[100];
        this.particleColor = new int[100];
        this.particleSize = new int[100];
        this.nextParticle = 0;
        this.particleSpeedScale = 20;
        this.particleDriftX = 0;
        this.particleGravity = 2;
        this.particleSpeedDivisor = 100;
        this.setFullScreenMode(true);
        this.canvasGraphics = this.getGraphics();
        
        // Alpha gradient strip: every row fades from 255 down by 16 per column
        int[] argbPixels = new int[320];
        for (int row = 0; row < 20; row++) {
            int alpha = 255;
            
            for (int col = 0; col < 16; col++) {
                argbPixels[row * 16 + col] = (alpha << 24);
                alpha -= 16;
            }
        }
        this.alphaGradient = Image.createRGBImage(argbPixels, 16, 20, true);
        
        this.random.setSeed(System.currentTimeMillis());
		pakReader.loadArchive("/res/res0.pak", (byte)0x53, this.getClass());
		
		byte[] background = pakReader.readBlock();
		this.splashImage = Image.createImage(background, 0, background.length);
		
		byte[] fontImageData = pakReader.readBlock();
		this.gameFont.load(pakReader.readBlock(), Image.createImage(fontImageData, 0, fontImageData.length));
		
        System.gc();
		
        try {

			byte[] midiData = Board.readResource("res/bgsound.mid", this.getClass());
			this.sounds[0] = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
			
			byte[] midiData2 = Board.readResource("res/bgsound1.mid", this.getClass());
			this.sounds[1] = Manager.createPlayer(new ByteArrayInputStream(midiData2), "audio/midi");
			
			for (int i = 0; i < 2; i++) {
				this.sounds[i].realize();
				this.sounds[i].prefetch();
				this.sounds[i].setLoopCount(-1);
			}
        } catch (Exception e) {
        }
        
		this.gameFont.letterSpacing = -1;
		this.textTable = new TextTable(this);
        
        pakReader.closeArchive();
        
		this.mainMenuScreen = new GameScreen(this, 0);
		this.creditsScreen = new GameScreen(this, 3);
		this.worldMapScreen = new GameScreen(this, 1);
		this.settingsScreen = new GameScreen(this, 2);
		this.helpScreen = new GameScreen(this, 4);
		this.pauseMenuScreen = new GameScreen(this, 5);
		this.dialogScreen = new GameScreen(this, 6);
		this.tipScreen = new GameScreen(this, 7);
		this.loaderScreen = new GameScreen(this, 8);
		this.saveGameScreen = new GameScreen(this, 9);
		this.loadGameScreen = new GameScreen(this, 10);
		this.questScreen = new GameScreen(this, 11);
		this.skillScreen = new GameScreen(this, 12);
		this.inventoryScreen = new GameScreen(this, 13);
		this.gemScreen = new GameScreen(this, 14);
		this.shopScreen = new GameScreen(this, 15);
		this.townScreen = new GameScreen(this, 16);
		this.tavernScreen = new GameScreen(this, 18);
		this.teleportScreen = new GameScreen(this, 19);
		new GameScreen(this, 20);
		this.popupScreen = new GameScreen(this, 21);
		this.hintsScreen = new GameScreen(this, 22);
		
        this.splashWidth = this.splashImage.getWidth();
		this.splashHeight = this.splashImage.getHeight();
		this.splashX = 64 - this.splashWidth / 2;
		this.splashY = 80 - this.splashHeight / 2;
		this.fadePixels = new int[this.splashWidth * this.splashHeight];
    }

    public final void startGame() {
        gameThread = new Thread(this);
        stopRequested = false;
        gameThread.start();
    }
    
    public final void stopGame() {
        stopRequested = true;
        gameThread = null;
        this.gameState = 100;
    }

    public final void run() {
		Sprite.game = this;
		Unit.world = this;
		GameScreen.canvas = this;
		PlayerStats.engine = this;
		this.clockBase = System.currentTimeMillis();
		this.gameState = 1;
		enterGameState();
        while (!stopRequested) {
            clockBase = System.currentTimeMillis();
            if (!paused) {
                nextFrameTime = clockBase + 62L;
                updateWorld();
				resetKeyFlags();
                if (!stopRequested) {
                    renderFrame();
                    flushGraphics();
                }
            }
			clockBase = System.currentTimeMillis();
			sleepMillis = nextFrameTime - clockBase;
			if (sleepMillis < 1L) sleepMillis = 1L;
            try { Thread.sleep(sleepMillis); } catch (Exception ex) {}
        }
    }

    public final void showNotify() {
        resetKeyFlags();
        resetHeldKeys();
        paused = false;
        if (this.systemSettings != null) {
			setVolume(this.systemSettings[2]);
			setVolume(this.systemSettings[2]);
        }
    }

    public final void hideNotify() {
        resetKeyFlags();
        resetHeldKeys();
        paused = true;
        setVolume(0);
    }
    
    public final void renderFrame() {
	    canvasGraphics.setClip(0, 0, 128, 160);
	    canvasGraphics.translate(-canvasGraphics.getTranslateX(), -canvasGraphics.getTranslateY());
	    BitmapFont.setGraphics(canvasGraphics);
	    applyShake(canvasGraphics);
	    
        int topIndex;
        if ((topIndex = this.screenStack.size() - 1) >= 0) {
            ((GameScreen)this.screenStack.elementAt(topIndex)).paint(canvasGraphics);
            return;
		}
        paintScreen(canvasGraphics);
    }
    
    public final void updateWorld() {
        int topIndex;
        if ((topIndex = this.screenStack.size() - 1) >= 0) {
            ((GameScreen)this.screenStack.elementAt(topIndex)).handleInput();
            return;
        }
        updateState();
    }

    public final void updateState() {
        switch (this.gameState) {
            case 1:
	            long elapsed;
                if ((elapsed = this.clockBase - fadeStartTime) < 5000L && !this.anyKeyPressed) {
                    break;
		        }
				loadSystemRecord();
				this.leaveGameState();
				this.loaderScreen.requestTiles(62, 63);
				this.loaderScreen.requestTiles(167, 168);
				this.loaderScreen.showProgressBar = false;
				this.loaderScreen.enterScreen();
				this.shadowMasks[0] = createShadowMask(this.tileImages[167], false);
				this.shadowMasks[2] = createShadowMask(this.tileImages[168], false);
				this.loaderScreen.releaseTiles(62, 63);
				this.loaderScreen.releaseTiles(167, 168);
				this.loaderScreen.requestTiles(62, 62);
				this.loaderScreen.showProgressBar = false;
				this.mainMenuScreen.enterScreen();
                return;
            case 5:
				updateUnits();
				for (int j = 0; j < this.actorList.size(); j++) {
				    Unit unit = (Unit)this.actorList.elementAt(j);
				    unit.animate();
				}
		        break;

            case 9:
                runScriptStep();
				Unit leader = null;
				for (int i1 = 0; i1 < this.activeParty.size(); i1++) {
				    Unit follower = (Unit)this.activeParty.elementAt(i1);
				    follower.chase(leader);
				    leader = follower;
				}
				Enumeration allyEnum = this.nonPartyUnits.elements();
				while (allyEnum.hasMoreElements()) {
				    Unit observerUnit = (Unit)allyEnum.nextElement();
				    observerUnit.checkDetection();
				}
				for (int j = 0; j < this.actorList.size(); j++) {
				    Unit unit = (Unit)this.actorList.elementAt(j);
				    unit.updateGrid();
					unit.animate();
				}
				if (this.opIndex == this.opOffsets.length) {
		            endScript();
					return;
				}

                break;

			case 101:
				if (this.anyKeyPressed) {
					this.gameState = 104;
					return;
				}
				break;
            case 102:
		        if (this.anyKeyPressed) returnToMainMenu();
		        break;
	        case 103:
		        finishBattle();
		        return;
            case 104:
                tryShowTip(2);
                updateTurn();
                
                if (comboDone[5] != 0 && pressedKeyCode == 42) {
                    // Kill every unit outside the active party
                    for (int idx = 0; idx < this.battleUnits.size(); idx++) {
                        Unit outsider = (Unit)this.battleUnits.elementAt(idx);
                        if (!this.activeParty.contains(outsider)) {
                            outsider.setStat(0, 0);
                            outsider.dead = true;
                        }
                    }
                    checkBattleOver();
                }
                
                for (int i = 0; i < this.battleUnits.size(); i++) {
				    Unit battleUnit = (Unit)this.battleUnits.elementAt(i);
				    battleUnit.animate();
				}
                break;
            default:
                break;
        }
    }
    
    public final void endScript() {
		this.scriptOps = null;
		this.opOffsets = null;
		this.gameState = 5;
    }
	
	public final void paintScreen(Graphics graphics) {
		if (!this.needsRedraw) {
			loadStateTiles();
			return;
		}
		draw(graphics);
	}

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
                    this.gameFont.drawString(this.textTable.labels[5], 64, 137, 17);
                }
                break;
            case 101:
                g.drawImage(this.backBuffer, 0, 0, 20);
                if (!this.inBattle || this.animFrame >= 3) {
                    break;
                }
                BitmapFont.setGraphics(g);
                this.gameFont.drawString(this.textTable.labels[5], 64, 144, 17);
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
                if (selectedUnit != null && sideControl[selectedUnit.team] == 0 && !this.commandMenu.active && this.orderQueue.size() <= 0) {
                    g.drawImage(this.tileImages[cursorTile], cursorX * TILE_SIZE + GRID_POSITION_X - this.camX + 8 + animFrame / 3, this.cursorY * TILE_SIZE + GRID_POSITION_Y - this.camY + 8 + animFrame / 3, 0);
                    if (this.targetBlocked) {
                        g.drawImage(this.tileImages[185], this.cursorX * TILE_SIZE + GRID_POSITION_X - this.camX + 8 + animFrame / 3, this.cursorY * TILE_SIZE + GRID_POSITION_Y - this.camY + 8 + animFrame / 3, 0);
                    }
                }
                this.updateParticles();
                this.drawParticles(g);
                this.gameFont.drawString(this.textTable.labels[6] + this.battleTurn, 1, 0, 0);
                int ix = 0;
                while (ix < this.activeParty.size()) {
                    Unit unit = (Unit) this.activeParty.elementAt(ix);
                    g.drawImage(this.tileImages[spriteData[unit.kind][9]], 1, 15 + ix * 23, 0);
                    g.setColor(0, 0, 0);
                    if (unit == this.selectedUnit) {
                        g.setColor(0, 170, 0);
                    }
                    if (unit.dead) {
                        g.setColor(255, 0, 0);
                    }
                    g.drawRect(1, 15 + ix * 23, 20, 20);
                    this.hpCurrent = unit.getStat(0);
                    this.hpMax = unit.getStat(14);
                    this.barHeight = this.hpCurrent * 21 / this.hpMax;
                    g.setColor(0, 50, 0);
                    g.fillRect(23, 15 + ix * 23, 2, 21);
                    g.setColor(0, 255, 0);
                    g.fillRect(23, 15 + ix * 23 + 21 - this.barHeight, 2, this.barHeight);
                    if (unit.kind != 1 && unit.kind != 0) {
                        this.mpCurrent = unit.getStat(1);
                        this.mpMax = unit.getStat(15);
                        this.barHeight = this.mpCurrent * 21 / this.mpMax;
                        g.setColor(0, 0, 50);
                        g.fillRect(26, 15 + ix * 23, 2, 21);
                        g.setColor(0, 0, 255);
                        g.fillRect(26, 15 + ix * 23 + 21 - this.barHeight, 2, this.barHeight);
                    }
                    ++ix;
                }
                if (pendingIconShown) {
                    if (pendingIconSlide > 0) {
                        pendingIconSlide -= 4;
                    }
                } else if (pendingIconSlide < 21) {
                    pendingIconSlide += 4;
                } else {
                    this.pendingIcon = -1;
                }
                if (this.pendingIcon >= 0) {
                    g.setClip(107 + this.pendingIconSlide, 10, 22, 24);
                    g.drawImage(this.tileImages[iconTable[this.pendingIcon][0]], 107 - iconTable[this.pendingIcon][1] * 21 + this.pendingIconSlide, 11, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(107 + this.pendingIconSlide, 10, 21, 21);
                    g.setClip(0, 0, 128, 160);
                }
                this.drawBattleInfo(g);
                this.drawNavButtons(g);
                break;
        }
    }

    /**
     * Enters the current game state and loads the tiles it needs.
     */
    public final void enterGameState() {
        switch (this.gameState) {
            case 5:
                while (screenStack.size() > 0) {
                    ((GameScreen)this.screenStack.elementAt(0)).leaveScreen();
                }
                this.leaveGameState();
                this.startScene(this.currentLocation, this.entryPoint);
                this.inLocation = true;
                break;
            default:
                break;
        }
        this.loadStateTiles();
    }

    /**
     * Leaves the current game state and releases its tiles.
     */
    public final void leaveGameState() {
        this.releaseStateTiles();
        this.inLocation = false;
    }

    /**
     * Marks the tiles the current game state needs and opens the loader.
     */
    public final void loadStateTiles() {
        this.needsRedraw = true;
        switch (this.gameState) {
            case 1:
                this.fadeStartTime = this.clockBase;
                break;
            case 5:
            case 8:
            case 9:
                this.loaderScreen.requestTilesFromMask(this.fieldTileMask);
                this.loaderScreen.enterScreen();
                this.setSoundIndex(1);
                break;
            case 104:
                this.loaderScreen.requestTilesFromMask(this.battleTileMask);
                this.loaderScreen.enterScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the tiles of the current game state for release.
     */
    public final void releaseStateTiles() {
        this.needsRedraw = false;
        switch (this.gameState) {
            case 1:
                this.splashImage = null;
                this.fadePixels = null;
                break;
            case 5:
                this.loaderScreen.releaseTiles(16, 25);
                this.loaderScreen.releaseTiles(3, 11);
                if (this.currentLocation < 0) {
                    this.loaderScreen.releaseTiles(64, 82);
                }
                this.loaderScreen.releaseTilesFromMask(this.fieldTileMask);
                break;
            case 104:
                this.loaderScreen.releaseTilesFromMask(this.battleTileMask);
                this.loaderScreen.releaseTiles(16, 25);
                this.loaderScreen.releaseTiles(3, 11);
                this.loaderScreen.releaseTiles(258, 261);
                this.loaderScreen.releaseTiles(183, 204);
                if (this.currentLocation < 0) {
                    this.loaderScreen.releaseTiles(64, 82);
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
        this.leftJustPressed = false;
        this.upJustPressed = false;
        this.downJustPressed = false;
        this.rightJustPressed = false;
        this.keyFire = false;
        this.keySelect = false;
        this.keyBack = false;
        this.anyKeyPressed = false;
        this.pressedKeyCode = 0;
    }

    /**
     * Clears the menu input flags.
     */
    public final void resetHeldKeys() {
        this.leftHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.rightHeld = false;
        this.pressedKeyCode = 0;
    }

    /**
     * Shows a tip once, when hints are on.
     * @param tile Index of tip
     * @return success = TRUE; failure = FALSE;
     */
    public final boolean tryShowTip(int tile) {
        if (this.tipsShown[tile] == 0 && this.systemSettings[3] != 0) {
            this.tipsShown[tile] = 1;
            this.inspectedUnit = null;
            this.paintFrame(this.bufferGraphics);
            this.applyColorFilter(this.bufferGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            this.tipScreen.sceneId = tile;
            this.tipScreen.enterScreen();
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
        g.drawImage(this.splashImage, this.splashX, this.splashY, 20);
        if (elapsed < 1000L) {
            this.fadeAlpha = (int) (255L * (1000L - elapsed) / 1000L);
        } else if (elapsed < 4000L) {
            this.fadeAlpha = 0;
        }
        for (int k = 0; k < this.fadePixels.length; ++k) {
            this.fadePixels[k] = (this.fadeAlpha << 24) + 16777215;
        }
        g.drawRGB(this.fadePixels, 0, 0, this.splashX, this.splashY, this.splashWidth, this.splashHeight, true);
    }

    /**
     * Updates the targeted unit, the cursor icon and the targeting flag for the cursor tile.
     */
    public final void updateTarget() {
        this.inspectedUnit = unitAt(this.cursorX, this.cursorY);
        this.cursorTile = 183;
        this.targetBlocked = false;
        int commandKind;
        switch (commandKind = this.commandMenu.focusedItem.kind) {
            case 0:
                if ((this.selectedUnit.targetPath.length / 2) > this.selectedUnit.getStat(2)) {
                    this.targetBlocked = true;
                }
                if (this.inspectedUnit == null) {
                    this.cursorTile = 183;
                    this.targetBlocked = this.isMoveBlocked(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY);
                    break;
                } else {
                    this.cursorTile = 184;
                    this.targetBlocked = this.isAttackBlocked(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY);
                    break;
                }
            case 1:
                this.cursorTile = 183;
                this.targetBlocked = this.isMoveBlocked(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY);
                break;
            case 4:
                this.cursorTile = 187;
                if (this.inspectedUnit == null || this.inspectedUnit.team == this.selectedUnit.team || this.isOutOfRange(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY)) {
                    this.targetBlocked = true;
                    break;
                }
                break;
            case 7:
            case 10:
                if (this.inspectedUnit == null || this.inspectedUnit.team == this.selectedUnit.team || this.isOutOfRange(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY)) {
                    this.targetBlocked = true;
                    break;
                }
                break;
            case 8:
                this.targetBlocked = true;
                if (this.inspectedUnit != null && !this.isOutOfRange(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY) && (this.inspectedUnit.team == this.selectedUnit.team || this.inspectedUnit.kind == 13 || this.inspectedUnit.kind == 10)) {
                    this.targetBlocked = false;
                    break;
                }
                break;
            case 11:
            case 18:
                if (this.inspectedUnit == null || this.inspectedUnit.dead || this.inspectedUnit.team == this.selectedUnit.team || this.isOutOfRange(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY)) {
                    this.targetBlocked = true;
                    break;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 13:
                if (this.inspectedUnit == null || this.inspectedUnit.dead || this.inspectedUnit.team != this.selectedUnit.team || this.isOutOfRange(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY)) {
                    this.targetBlocked = true;
                    break;
                }
                break;
            default:
                if ((this.inspectedUnit == null && this.collision[this.cursorY][this.cursorX] == 1) || this.isOutOfRange(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY) || this.isObstructed(this.selectedUnit, this.inspectedUnit, this.cursorX, this.cursorY)) {
                    this.targetBlocked = true;
                    break;
                }
                break;
        }
        if (commandKind >= 7) {
            this.cursorTile = 186;
        }
        if (this.inspectedUnit != null && !this.inspectedUnit.aggressive) {
            this.targetBlocked = true;
        }
    }

    /**
     * Checks that a tile is obstructed.
     * @param unit Pathfinding actor
     * @param tileOccupant Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean isObstructed(Unit unit, Unit tileOccupant, int tileX, int tileY) {
        return tileOccupant == null && this.pathCosts[tileY - this.gridOriginYBase][tileX - this.gridOriginXBase] >= 1000;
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
     * Checks whether the tile is out of the unit's moves.
     * @param unit Pathfinding actor
     * @param carriedUnit Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean isMoveBlocked(Unit unit, Unit carriedUnit, int tileX, int tileY) {
        return unit.pathCost >= 1000 || (unit.targetPath.length / 2) > unit.getStat(2);
    }

    /**
     * Checks whether the target cannot be attacked from the tile.
     * @param unit Pathfinding actor
     * @param targetedUnit Targeted unit
     * @param tileX Tile coordinate X
     * @param tileY Tile coordinate Y
     * @return TRUE or FALSE
     */
    public final boolean isAttackBlocked(Unit unit, Unit targetedUnit, int tileX, int tileY) {
        return targetedUnit == null || unit.team == targetedUnit.team || unit.pathCost >= 2000 || (unit.targetPath.length / 2) >= unit.getStat(2);
    }

    /**
     * Draws a message or the targeted unit's stats panel.
     * @param g Graphics object
     */
    public final void drawBattleInfo(Graphics g) {
        if (this.gameState == 104) {
            if (this.commandMenu.active && this.orderQueue.size() <= 0) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                this.commandMenu.paint(g);
            } else if (this.hintTimer > 0) {
                --this.hintTimer;
                this.gameFont.drawString(this.textTable.battleBarTexts[hintIndex], 64, 144, 17);
            } else if (this.inspectedUnit != null) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                BitmapFont.setGraphics(g);
                this.gameFont.drawString(this.textTable.classNames[this.inspectedUnit.kind], 5, 143, 20);
                this.gameFont.drawString(this.textTable.battleBarTexts[0], 78, 139, 24);
                this.gameFont.drawString(this.textTable.battleBarTexts[1], 78, 149, 24);
                g.setColor(47, 222, 0);
                this.hpCurrent = this.inspectedUnit.getStat(0);
                this.hpMax = this.inspectedUnit.getStat(14);
                this.mpCurrent = this.inspectedUnit.getStat(1);
                this.mpMax = this.inspectedUnit.getStat(15);
                g.fillRect(79, 143, this.hpCurrent * 48 / this.hpMax, 6);
                g.setColor(23, 109, 0);
                g.drawRect(79, 142, 48, 7);
                this.gameFont.drawString("" + this.hpCurrent + "/" + this.hpMax, 103, 139, 17);
                g.setColor(0, 53, 252);
                g.fillRect(79, 153, this.mpCurrent * 48 / this.mpMax, 6);
                g.setColor(0, 29, 137);
                g.drawRect(79, 152, 48, 7);
                this.gameFont.drawString("" + this.mpCurrent + "/" + this.mpMax, 103, 148, 17);
                int pos = 0;
                Enumeration modifierEnum = this.inspectedUnit.stats.modifiers.elements();
                while (modifierEnum.hasMoreElements()) {
                    int[] effect = (int[]) modifierEnum.nextElement();
                    int icon = effect[4];
                    if (icon >= 0) {
                        g.setClip(107, 109 - pos * 21, 21, 24);
                        g.drawImage(this.tileImages[iconTable[icon][0]], 107 - iconTable[icon][1] * 21, 109 - pos * 21, 0);
                        ++pos;
                    }
                }
            }
        } else if (this.hintTimer > 0) {
            --this.hintTimer;
            this.gameFont.drawString(this.textTable.battleBarTexts[hintIndex], 64, 144, 17);
        }
    }

    /**
     * Draws the navigation buttons.
     * @param g Graphics object
     */
    public final void drawNavButtons(Graphics g) {
        int buttonY;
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
            if (this.inspectedUnit == null && !this.commandMenu.active) {
                buttonY = 148;
            } else {
                buttonY = 128;
            }
            g.setClip(114, buttonY, 12, 10);
            if ((this.selectedUnit != null && sideControl[this.selectedUnit.team] != 0) || (this.commandMenu != null && this.commandMenu.active && this.commandMenu.parentMenu == this.commandMenu) || this.orderQueue.size() > 0) {
                g.drawImage(this.tileImages[7], 90, buttonY, 0);
            } else {
                g.drawImage(this.tileImages[7], 102, buttonY, 0);
            }
            if (this.selectedUnit == null || sideControl[this.selectedUnit.team] == 0) {
                g.setClip(2, buttonY, 12, 10);
                g.drawImage(this.tileImages[7], -34, buttonY, 0);
            }
        }
    }

    /**
     * Performs per-frame unit actions.
     */
    public final void updateUnits() {
        if (this.keyBack) {
            this.openPauseMenu();
            return;
        }
        if (this.pendingScript != -1) {
            this.beginScript(this.pendingScript);
            this.pendingScript = -1;
        }
        Unit prev = null;
        int partyIndex = 0;
        while (partyIndex < this.activeParty.size()) {
            Unit unit;
            (unit = (Unit)this.activeParty.elementAt(partyIndex)).chase(prev);
            prev = unit;
            ++partyIndex;
        }
        int allyIndex = 0;
        while (allyIndex < this.nonPartyUnits.size()) {
            ((Unit)this.nonPartyUnits.elementAt(allyIndex)).checkDetection();
            ++allyIndex;
        }
        int actorIndex = 0;
        while (actorIndex < this.actorList.size()) {
            ((Unit)this.actorList.elementAt(actorIndex)).updateGrid();
            ++actorIndex;
        }
        if (this.battlePending) {
            this.beginBattle();
            return;
        }
        this.checkTriggers();
    }

    /**
     * Shows the battle title card and marks the tiles the battle needs.
     */
    public final void showBattleIntro() {
        this.gameState = 101;
        this.loaderScreen.requestTiles(169, 169);
        this.loaderScreen.requestTiles(spriteData[this.alarmKind][10], spriteData[this.alarmKind][10]);
        this.loaderScreen.requestTiles(258, 261);
        this.loaderScreen.requestTiles(3, 11);
        this.loaderScreen.setProgress(20);
        this.loaderScreen.enterScreen();
        this.loaderScreen.setProgress(100);
        this.paintFrame(this.bufferGraphics);
        this.applyColorFilter(this.bufferGraphics, 6, 6, 6, 60);
        this.bufferGraphics.setClip(0, 0, 128, 160);
        this.bufferGraphics.drawImage(this.tileImages[169], 64, 20, 3);
        this.bufferGraphics.drawImage(this.tileImages[spriteData[this.alarmKind][10]], 64, 90, 3);
        BitmapFont.setGraphics(this.bufferGraphics);
        this.gameFont.drawString(this.textTable.titles[this.alarmKind * 2], 64, 115, 17);
        this.gameFont.drawString(this.textTable.titles[this.alarmKind * 2 + 1], 64, 130, 17);
        this.renderFrame();
        this.flushGraphics();
        this.loaderScreen.releaseTiles(169, 169);
        this.loaderScreen.releaseTiles(172, 182);
        this.gameState = 5;
        this.releaseStateTiles();
        this.inBattle = true;
        int k = 0;
        while (k < this.battleTileMask.length) {
            this.battleTileMask[k] = 0;
            ++k;
        }
        int uiTile = 3;
        while (uiTile <= 11) {
            this.battleTileMask[uiTile] = 1;
            ++uiTile;
        }
        int markerTile = 258;
        while (markerTile <= 261) {
            this.battleTileMask[markerTile] = 1;
            ++markerTile;
        }
        int battleUiTile = 183;
        while (battleUiTile <= 204) {
            this.battleTileMask[battleUiTile] = 1;
            ++battleUiTile;
        }
        Enumeration unitEnum = this.battleUnits.elements();
        while (unitEnum.hasMoreElements()) {
            Unit unit;
            this.battleTileMask[spriteData[(unit = (Unit)unitEnum.nextElement()).kind][0]] = 1;
            this.battleTileMask[spriteData[unit.kind][1]] = 1;
            this.battleTileMask[spriteData[unit.kind][2]] = 1;
            this.battleTileMask[spriteData[unit.kind][3]] = 1;
            this.battleTileMask[spriteData[unit.kind][4]] = 1;
            this.battleTileMask[spriteData[unit.kind][5]] = 1;
            this.battleTileMask[spriteData[unit.kind][6]] = 1;
            this.battleTileMask[spriteData[unit.kind][7]] = 1;
            this.battleTileMask[spriteData[unit.kind][8]] = 1;
            this.battleTileMask[spriteData[unit.kind][9]] = 1;
        }
        unitEnum = this.actorList.elements();
        while (unitEnum.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit)unitEnum.nextElement()).dead) {
                this.battleTileMask[spriteData[unit.kind][8]] = 1;
            }
        }
        if (this.currentLocation >= 0) {
            int startX = Math.max(0, this.viewMinX - 7);
            int startY = Math.max(0, this.viewMinY - 7);
            int endX = Math.min(this.mapWidth, this.viewMaxX + 7);
            int endY = Math.min(this.mapHeight, this.viewMaxY + 7);
            int iy = startY;
            while (iy < endY) {
                int ix = startX;
                while (ix < endX) {
                    byte tileId;
                    if ((tileId = this.mapGrid[iy][ix]) < 0) {
                        tileId = (byte)(-tileId - 1);
                    }
                    this.battleTileMask[tileId] = 1;
                    ++ix;
                }
                ++iy;
            }
            if (this.battleTileMask[49] != 0) {
                this.battleTileMask[60] = 1;
                this.battleTileMask[62] = 1;
            }
            if (this.battleTileMask[50] != 0) {
                this.battleTileMask[61] = 1;
                this.battleTileMask[62] = 1;
            }
            int i = 0;
            while (i < 8) {
                if (this.battleTileMask[36 + i] != 0) {
                    int m = 0;
                    while (m < 8) {
                        this.battleTileMask[36 + m] = 1;
                        ++m;
                    }
                    break;
                }
                ++i;
            }
        } else {
            int dungeonTile = 64;
            while (dungeonTile <= 82) {
                this.battleTileMask[dungeonTile] = 1;
                ++dungeonTile;
            }
        }
        this.battleTileMask[279] = 1;
        this.battleTileMask[63] = 1;
        this.gameState = 104;
        this.loadStateTiles();
        this.gameState = 101;
    }

    /**
     * Removes the finished sprites from the drawable list.
     */
    public final void removeBattleSprites() {
        int ix = 0;
        while (ix < this.sceneSprites.size()) {
            Sprite sprite;
            if ((sprite = (Sprite)this.sceneSprites.elementAt(ix)).active) {
                this.sceneSprites.removeElementAt(ix--);
            }
            ++ix;
        }
    }

    /**
     * Ends a won battle: back to the field for the rewards.
     */
    public final void winBattle() {
        this.gameState = 103;
        this.renderFrame();
        this.flushGraphics();
        this.removeBattleSprites();
        this.fillTileBlock(0);
        this.gameState = 104;
        this.releaseStateTiles();
        this.gameState = 5;
        this.loadStateTiles();
        this.gameState = 103;
        int k = 0;
        int locationSlot;
        if (this.currentLocation < 0) {
            locationSlot = -this.currentLocation - 1 + 13;
        } else {
            locationSlot = this.currentLocation;
        }
        while (k < this.defeatScripts[locationSlot].length) {
            boolean free = true;
            int level = this.defeatScripts[locationSlot][k];
            Enumeration allyElements = this.nonPartyUnits.elements();
            while (allyElements.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit)allyElements.nextElement()).characterId == level && !unit.dead) {
                    free = false;
                    break;
                }
            }
            int linkedScript;
            if (free && (linkedScript = this.defeatScripts[locationSlot][k + 1]) != 10000 && this.eventFlags[linkedScript] == 1) {
                this.pendingScript = linkedScript;
                break;
            }
            k += 2;
        }
        int ix = 0;
        while (ix < this.battleUnits.size()) {
            int unitScript;
            if ((unitScript = ((Unit)this.battleUnits.elementAt(ix)).afterBattleScript) != 10000 && unitScript != 10000 && this.eventFlags[unitScript] == 1) {
                this.pendingScript = unitScript;
            }
            ++ix;
        }
        int jx = 0;
        while (jx < this.activeParty.size()) {
            ((Unit)this.activeParty.elementAt(jx)).aggressive = false;
            ++jx;
        }
    }

  public final void finishBattle()
  {
    this.boundsMinX = 0;
    this.boundsMinY = 0;
    this.boundsMaxX = this.mapWidth;
    this.boundsMaxY = this.mapHeight;
    this.candidateIndices = null;
    this.inBattle = false;
    this.battlePending = false;
    this.inspectedUnit = null;
    this.selectedUnit = null;
    showHint((byte)7);
    this.gameState = 5;
    this.pathCosts = (int[][])null;
    this.pathFrontier = (byte[][])null;
    resetBattleState();
    this.orderQueue.removeAllElements();
    int xpReward = 0;
    int goldReward = 0;
    this.pendingUnits.removeAllElements();
    int[] lootCounts = new int[41];
    int lastSet = 0;
    for (int k = 1; k < this.openLocations.length; k++) {
      if (this.openLocations[k] != 0) lastSet = k;
    }
    lastSet--;
    int growth = computeGrowth(this.currentLocation >= 0 ? this.currentLocation : -this.currentLocation - 1);
    int dropBonus = 0;
    Enumeration partyEnum = this.activeParty.elements();
    while (partyEnum.hasMoreElements())
    {
      Unit unit;
      (unit = (Unit)partyEnum.nextElement()).stats.modifiers.removeAllElements();
      unit.refreshStats();
      dropBonus += unit.effectiveStats.stats[13];
    }
    for (int s = 0; s < this.battleUnits.size(); s++)
    {
      Unit unit;
      if (!(unit = (Unit)this.battleUnits.elementAt(s)).dead)
      {
        unit.stopMoving();
        unit.resetEffects();
        unit.resetPose();
        unit.animate();
      }
      else
      {
        if ((!unit.aggressive) && ((this.currentLocation != -12) || (unit.kind != 1)))
        {
          unit.dead = false;
          unit.invisible = false;
        }
        unit.stopMoving();
        unit.unmarkOccupied();
        if (!this.activeParty.contains(unit))
        {
          int[] rewards = loadRewards(unit.kind);
          xpReward += rewards[0] * growth / 100;
          int minGold = rewards[1];
          goldReward += (minGold + randomInt(rewards[2] - minGold + 1)) * growth / 100;
          int count = rewards.length;
          for (int r = 3; r < count; r++)
          {
            int idx = r - 3;
            if ((rewards[r] < 0) || ((Constants.itemUnlockLevels[idx] <= lastSet) && (randomInt(10000) < rewards[r] * growth * (100 + dropBonus) / 10000)))
            {
              addItem(idx);
              lootCounts[idx]++;
            }
          }
        }
      }
    }
    clearResCache();
    int size;
    boolean[] leveledUp = new boolean[size = this.activeParty.size()];
    int ci = 0;
    Enumeration memberEnum = this.activeParty.elements();
    while (memberEnum.hasMoreElements())
    {
      Unit unit;
      (unit = (Unit)memberEnum.nextElement()).stats.modifiers.removeAllElements();
      int before = unit.attributePoints;
      unit.addExperience(xpReward);
      int after;
      if ((after = unit.attributePoints) != before) {
        leveledUp[ci] = true;
      } else {
        leveledUp[ci] = false;
      }
      ci++;
      if ((this.currentLocation != -12) || (unit.kind != 1)) unit.refreshStats();
      unit.unmarkOccupied();
      placeAt(unit, this.player.tileX, this.player.tileY);
      unit.initHistory();
    }
    this.partyGold += goldReward;
    paintFrame(this.bufferGraphics);
    applyColorFilter(this.bufferGraphics, 6, 6, 6, 70);
    this.needsRedraw = false;
    this.popupScreen.showRewards(goldReward, xpReward * this.activeParty.size(), lootCounts, leveledUp);
    this.popupScreen.enterScreen();
  }
  
  public final void returnToMainMenu()
  {
    leaveGameState();
    this.mainMenuScreen.enterScreen();
    this.gameState = -1;
  }
  
  public final void beginBattle()
  {
    this.hintTimer = 0;
    this.battleTurn = 0;
    this.pendingIconSlide = 24;
    this.selectedUnit = null;
    this.commandMenu = null;
    this.inspectedUnit = null;
    this.menuStack.removeAllElements();
    this.battleUnits.removeAllElements();
    fillTileBlock(1);
    this.viewMinX = (this.camX / TILE_SIZE);
    this.viewMinY = (this.camY / TILE_SIZE);
    this.viewMaxX = (this.viewMinX + 9);
    this.viewMaxY = (this.viewMinY + 11);
    for (int i = 0; i < this.activeParty.size(); i++) {
      Unit unit = (Unit)this.activeParty.elementAt(i);
      this.viewMinX = Math.min(unit.posX / TILE_SIZE - unit.width / 2 - 2, this.viewMinX);
      this.viewMinY = Math.min(unit.posY / TILE_SIZE - unit.height / 2 - 2, this.viewMinY);
      this.viewMaxX = Math.max(unit.posX / TILE_SIZE + unit.width / 2 + 2, this.viewMaxX);
      this.viewMaxY = Math.max(unit.posY / TILE_SIZE + unit.height / 2 + 2, this.viewMaxY);
    }
    // Grow the view to cover alerted units until no further unit becomes alerted
    int changedFlag = 1;
    while (changedFlag != 0)
    {
      changedFlag = 0;
      for (int i = 0; i < this.nonPartyUnits.size(); i++)
      {
        Unit unit;
        if (((unit = (Unit)this.nonPartyUnits.elementAt(i)).alerted) && (!unit.dead) && (this.groupStates[unit.group] == 0))
        {
          this.viewMinX = Math.min(unit.tileX - 2, this.viewMinX);
          this.viewMinY = Math.min(unit.tileY - 2, this.viewMinY);
          this.viewMaxX = Math.max(unit.tileX + unit.width + 2, this.viewMaxX);
          this.viewMaxY = Math.max(unit.tileY + unit.height + 2, this.viewMaxY);
        }
      }
      for (int i = 0; i < this.actorList.size(); i++)
      {
        Unit unit;
        if (((unit = (Unit)this.actorList.elementAt(i)).dead == false) && (!unit.alerted) && (unit.tileX + unit.width >= this.viewMinX) && (unit.tileX <= this.viewMaxX) && (unit.tileY + unit.height >= this.viewMinY) && (unit.tileY <= this.viewMaxY) && (this.groupStates[unit.group] == 0))
        {
          unit.alerted = true;
          changedFlag = 1;
        }
      }
    }
    if (this.viewMinX < 1)
    {
      this.viewMinX = 1;
      this.viewMaxX = Math.max(this.viewMinX + 9 + 2, this.viewMaxX);
    }
    if (this.viewMinY < 1)
    {
      this.viewMinY = 1;
      this.viewMaxY = Math.max(this.viewMinY + 11 + 2, this.viewMaxY);
    }
    if (this.viewMaxX >= this.mapWidth)
    {
      this.viewMaxX = (this.mapWidth - 1);
      this.viewMinX = Math.min(this.viewMaxX - 9 - 2, this.viewMinX);
    }
    if (this.viewMaxY >= this.mapHeight)
    {
      this.viewMaxY = (this.mapHeight - 1);
      this.viewMinY = Math.min(this.viewMaxY - 11 - 2, this.viewMinY);
    }
    this.viewWidth = (this.viewMaxX - this.viewMinX + 1);
    this.viewRows = (this.viewMaxY - this.viewMinY + 1);
    this.boundsMinX = this.viewMinX;
    this.boundsMinY = this.viewMinY;
    this.boundsMaxX = (this.viewMaxX + 1);
    this.boundsMaxY = (this.viewMaxY + 1);
    this.cursorX = (this.player.posX / TILE_SIZE);
    this.cursorY = (this.player.posY / TILE_SIZE);
    initGrids(this.viewMinX, this.viewMinY, this.viewWidth, this.viewRows);
    for (int i = 0; i < this.activeParty.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.activeParty.elementAt(i)).aggressive = true;
      unit.updateTile();
      this.battleUnits.addElement(unit);
    }
    for (int i = 0; i < this.nonPartyUnits.size(); i++) {
      Unit unit;
      if (((unit = (Unit)this.nonPartyUnits.elementAt(i)).alerted) && (!unit.dead)) {
        this.battleUnits.addElement(unit);
      }
    }
    showBattleIntro();
    buildIcons();
    for (int i = 0; i < this.battleUnits.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.battleUnits.elementAt(i)).stopMoving();
      unit.resetEffects();
      unit.unmarkOccupied();
    }
    for (int i = 0; i < this.battleUnits.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.battleUnits.elementAt(i)).moving = false;
      snapToFreeSpot(unit);
      unit.markOccupied();
      unit.refreshStats();
      unit.activate();
      unit.animate();
      unit.effectiveStats.stats[0] = unit.effectiveStats.stats[14];
      unit.effectiveStats.stats[1] = unit.effectiveStats.stats[15];
      unit.stats.addModifier(21, unit.effectiveStats.stats[21] * 4 * unit.effectiveStats.stats[2] / unit.effectiveStats.stats[16], 1, 17);
      unit.stats.addModifier(22, unit.effectiveStats.stats[22] * 4 * unit.effectiveStats.stats[2] / unit.effectiveStats.stats[16], 1, -1);
    }
    startFirstRound();
  }
  
  // The colour of the last pixel is treated as the transparent background
  public final Image applyColorMask(Image image, int mask) {
    int width = image.getWidth();
    int height = image.getHeight();
    int count;
    int[] pixels = new int[count = width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    int background = pixels[count - 1];
    for (int p = 0; p < count; p++) {
      int pixel;
      if ((pixel = pixels[p]) == background) pixels[p] = 0;
      else pixels[p] = (pixel & mask);
    }
    return Image.createRGBImage(pixels, width, height, true);
  }
  
  public final void buildIcons() {
    // Discs fading out from the centre
    int glowColor = (235 << 16) + 29440 + 35;
    int glowSize;
    int[] glowPixels = new int[(glowSize = Constants.imageSizes[0]) * glowSize];
    int glowRadius = glowSize / 2;
    for (int y = 0; y < glowSize; y++) {
      for (int x = 0; x < glowSize; x++) {
        int dist;
        if ((dist = isqrt((x - glowRadius) * (x - glowRadius) + (y - glowRadius) * (y - glowRadius))) <= glowRadius)
          glowPixels[y * glowSize + x] = (glowColor + (255 - 255 * dist / glowRadius << 24));
      }
    }
    this.effectImages[0] = Image.createRGBImage(glowPixels, glowSize, glowSize, true);
    
    int bigGlowColor = (214 << 16) + (234 << 8) + 250;
    int bigGlowSize;
    int[] bigGlowPixels = new int[(bigGlowSize = Constants.imageSizes[4]) * bigGlowSize];
    int bigGlowRadius = bigGlowSize / 2;
    for (int y = 0; y < bigGlowSize; y++) {
      for (int x = 0; x < bigGlowSize; x++) {
        int dist;
        if ((dist = isqrt((x - bigGlowRadius) * (x - bigGlowRadius) + (y - bigGlowRadius) * (y - bigGlowRadius))) <= bigGlowRadius)
          bigGlowPixels[y * bigGlowSize + x] = (bigGlowColor + (255 - 255 * dist / bigGlowRadius << 24));
      }
    }
    this.effectImages[4] = Image.createRGBImage(bigGlowPixels, bigGlowSize, bigGlowSize, true);
    
    // Solid discs with slightly decreasing alpha
    int discColor = (235 << 16) + 29440 + 2;
    int discSize;
    int discRadius = (discSize = Constants.imageSizes[1]) / 2;
    for (int ring = 0; ring < 3; ring++) {
      int[] pixels = new int[discSize * discSize];
      int alpha = 153 - ring * 3;
      for (int y = 0; y < discSize; y++) {
        for (int x = 0; x < discSize; x++) {
          int dist;
          if ((dist = isqrt((x - discRadius) * (x - discRadius) + (y - discRadius) * (y - discRadius))) <= discRadius)
            pixels[y * discSize + x] = (discColor + (alpha << 24));
        }
      }
      this.effectImages[(1 + ring)] = Image.createRGBImage(pixels, discSize, discSize, true);
    }
    
    // Green cross shapes
    int crossColor = 0 + (255 << 8) + 0;
    int crossSize = Constants.imageSizes[5];
    for (int ring = 0; ring < 3; ring++) {
      int[] pixels = new int[crossSize * crossSize];
      int alpha = 153 - ring * 3;
      for (int y = 0; y < crossSize; y++) {
        for (int x = 0; x < crossSize; x++)
          if (((x > 3) && (x < 12)) || ((y > 3) && (y < 12)))
            pixels[y * crossSize + x] = (crossColor + (alpha << 24));
      }
      this.effectImages[(5 + ring)] = Image.createRGBImage(pixels, crossSize, crossSize, true);
    }
    
    this.effectImages[8] = applyColorMask(this.tileImages[194], Integer.MAX_VALUE);
    this.effectImages[9] = applyColorMask(this.tileImages[198], Integer.MAX_VALUE);
    this.effectImages[10] = applyColorMask(this.tileImages[201], Integer.MAX_VALUE);
  }
  
  public final void showHint(byte mode)
  {
    this.hintTimer = 20;
    this.hintIndex = mode;
  }
  
  public final void refreshCursor() {
    if (this.showCursor) this.selectedUnit.setTarget(this.cursorX, this.cursorY);
    updateTarget();
  }
  
  public final Unit unitAt(int tx, int ty) {
    for (int i = 0; i < this.battleUnits.size(); i++) {
      Unit unit = (Unit)this.battleUnits.elementAt(i);
      if ((tx >= unit.tileX) && (tx < unit.tileX + unit.width) && (ty >= unit.tileY) && (ty < unit.tileY + unit.height) && (!unit.invisible)) return unit;
    }
    return null;
  }
  
  public final void addSprite(Sprite sprite) {
    if (!sprite.dead) this.sceneSprites.addElement(sprite);
  }
  
  public final boolean showCommandTip(int key) {
    switch (key) {
    case 0: 
      return tryShowTip(3);
    case 1: 
      return tryShowTip(4);
    case 2: 
      return tryShowTip(5);
    }
    return false;
  }
  
  public final void handleAction() {
    if (this.keyBack) {
      if (this.commandMenu.parentMenu != this.commandMenu) {
        this.commandMenu.active = false;
        this.commandMenu = this.commandMenu.parentMenu;
        this.commandMenu.active = true;
      } else {
        openPauseMenu();
      }
      return;
    }
    if (this.rightJustPressed) this.commandMenu.selectNextItem();
    if (this.leftJustPressed) {
      this.commandMenu.selectPreviousItem();
      return;
    }
    if ((this.keyFire) && (this.commandMenu.focusedItem.enabled)) {
      if (showCommandTip(this.commandMenu.focusedItem.kind)) return;
      this.commandMenu.active = false;
      switch (this.commandMenu.focusedItem.kind) {
      case 0: 
      case 1: 
        startSelection();
        showActionIcon(this.commandMenu.focusedItem.actionIcon);
        break;
      case 2: 
        showHint((byte)4);
        addOrder(new Command(this.selectedUnit, this.commandMenu.focusedItem.orderKind, this.cursorX, this.cursorY));
        addOrder(new Command(this.selectedUnit, 19, 200, 0));
        showActionIcon(this.commandMenu.focusedItem.actionIcon);
        break;
      case 5: 
        this.commandMenu = this.commandMenu.focusedItem.menu;
        this.commandMenu.active = true;
        if (this.commandMenu.menuId == 1) tryShowTip(6);
        break;
      default: 
        startRangedTargeting();
        showActionIcon(this.commandMenu.focusedItem.actionIcon);
      }
    }
  }
  
  public final void moveCursor() {
    int actionKind = this.commandMenu.focusedItem.kind;
    if (this.keyBack) {
      if (this.chosenSpots.size() > 0) {
        this.chosenSpots.removeElementAt(this.chosenSpots.size() - 1);
      } else {
        this.commandMenu.active = true;
        this.showCursor = false;
        this.pendingIconShown = false;
      }
      return;
    }
    if (this.rightJustPressed) {
      if (this.cursorX < this.viewMinX + this.viewWidth - 1) {
        this.cursorX += 1;
        refreshCursor();
      }
      return;
    }
    if (this.leftJustPressed) {
      if (this.cursorX > this.viewMinX) {
        this.cursorX -= 1;
        refreshCursor();
      }
      return;
    }
    if (this.downJustPressed) {
      if (this.cursorY < this.viewMinY + this.viewRows - 1) {
        this.cursorY += 1;
        refreshCursor();
      }
      return;
    }
    if (this.upJustPressed) {
      if (this.cursorY > this.viewMinY) {
        this.cursorY -= 1;
        refreshCursor();
      }
      return;
    }
    if ((this.keyFire) && (!this.targetBlocked)) {
      if (this.shownReach != this.fullReach) {
        this.shownReach = this.fullReach;
        return;
      }
      this.showCursor = false;
      this.pendingIconShown = false;
      switch (actionKind) {
      case 4: 
        // Collect target spots until enough are chosen, then issue one order per spot
        int count = (this.selectedUnit.effectiveStats.stats[43] - 1) / 3 + 1;
        if (this.chosenSpots.size() >= count - 1) {
          for (int n = 0; n < this.chosenSpots.size(); n++) {
            int[] spot = (int[])this.chosenSpots.elementAt(n);
            addOrder(new Command(this.selectedUnit, this.commandMenu.focusedItem.orderKind, spot[0], spot[1]));
          }
          this.chosenSpots.removeAllElements();
          addOrder(new Command(this.selectedUnit, this.commandMenu.focusedItem.orderKind, this.cursorX, this.cursorY));
          addOrder(new Command(this.selectedUnit, 19, 500, 0));
          this.cameraFollowUnit = null;
          break;
        }
        this.pendingIconShown = true;
        int[] spot = new int[2];spot[0] = this.cursorX;spot[1] = this.cursorY;
        this.chosenSpots.addElement(spot);
        break;
      case 0: 
        addOrder(new Command(this.selectedUnit, 0, this.cursorX, this.cursorY));
        if (this.inspectedUnit != null) {
          count = (this.selectedUnit.effectiveStats.stats[40] - 1) / 3 + 1;
          for (int n = 0; n < count; n++) {
            addOrder(new Command(this.selectedUnit, this.commandMenu.focusedItem.orderKind, this.cursorX, this.cursorY));
          }
          addOrder(new Command(this.selectedUnit, 19, 500, 0));
          break;
        }
        if (this.selectedUnit.getStat(2) <= this.selectedUnit.targetPath.length / 2) {
          addOrder(new Command(this.selectedUnit, 19, 0, 0));
          break;
        }
        break;
      case 1: 
        addOrder(new Command(this.selectedUnit, this.commandMenu.focusedItem.orderKind, this.cursorX, this.cursorY));
        if (this.selectedUnit.getStat(2) <= this.selectedUnit.targetPath.length / 2) addOrder(new Command(this.selectedUnit, 19, 0, 0)); break;
      default: 
        addOrder(new Command(this.selectedUnit, this.commandMenu.focusedItem.orderKind, this.cursorX, this.cursorY));
        addOrder(new Command(this.selectedUnit, 19, 500, 0));
        this.cameraFollowUnit = null;
      }
    }
  }
  
  public final void openMenu() {
    this.commandMenu = buildMenu();
    this.commandMenu.active = true;
    this.pendingIconShown = false;
    this.showCursor = false;
    boolean hasMoves = this.selectedUnit.getStat(2) > 0;
    Enumeration choiceEnum = this.commandMenu.choices.elements();
    while (choiceEnum.hasMoreElements()) ((BattleMap.MenuItem)choiceEnum.nextElement()).enabled = hasMoves;
  }
  
  public final void showActionIcon(int delay) {
    this.pendingIcon = delay;
    this.pendingIconShown = true;
    this.pendingIconSlide = 24;
  }
  
  public final BattleMap buildMenu() {
    this.menuStack.removeAllElements();
    BattleMap root = new BattleMap(this, 0);
    this.menuStack.addElement(root);
    root.setBounds(13, 140, 64, 128);
    int actionPoints = this.selectedUnit.getStat(2);
    if ((this.selectedUnit.getStat(40) != 0) || (this.selectedUnit.getStat(41) != 0) || (this.selectedUnit.getStat(42) != 0)) {
      root.addItem(188, 0, this.textTable.menuLabels[0], 0, 1, 1, null, actionPoints > 0);
    }
    if ((this.selectedUnit.getStat(45) != 0) || (this.selectedUnit.getStat(44) != 0) || (this.selectedUnit.getStat(43) != 0)) {
      root.addItem(188, 5, this.textTable.menuLabels[5], 4, 18, 18, null, actionPoints > 0);
    }
    if ((this.selectedUnit.getStat(51) > 1) || (this.selectedUnit.getStat(54) > 1) || (this.selectedUnit.getStat(50) > 1) || (this.selectedUnit.getStat(47) > 1) || (this.selectedUnit.getStat(48) > 1))
    {
      BattleMap sub = new BattleMap(this, 1);
      root.addItem(188, 4, this.textTable.menuLabels[4], 5, -1, -1, sub, true);
      sub.parentMenu = root;
      this.menuStack.addElement(sub);
      sub.setBounds(13, 140, 64, 128);
      int manaLeft = this.selectedUnit.getStat(1);
      for (int spellKind = 7; spellKind <= 21; spellKind++) {
        if (this.selectedUnit.getStat(Constants.skills[(spellKind - 7 + 2)][3]) > Constants.skills[(spellKind - 7 + 2)][4]) {
          int cost = computeManaCost(Constants.skills[(spellKind - 7 + 2)][2], this.selectedUnit, spellKind - 7 + 2);
          sub.addItem(189, spellKind - 7, this.textTable.spellNames[(spellKind - 7)] + cost + this.textTable.spellNames[15], spellKind, 2 + spellKind - 7, 3 + spellKind - 7, null, manaLeft >= cost);
        }
      }
      sub.addItem(188, 3, this.textTable.menuLabels[3], 5, -1, -1, sub.parentMenu, true);
    }
    root.addItem(188, 1, this.textTable.menuLabels[1], 1, 0, 0, null, actionPoints > 0);
    root.addItem(188, 2, this.textTable.menuLabels[2], 2, 17, 2, null, actionPoints > 0);
    return root;
  }
  
  public final void startSelection() {
    this.shownReach = 0;
    this.fullReach = this.selectedUnit.getStat(2);
    computeReachable(this.selectedUnit);
    this.showCursor = true;
    refreshCursor();
  }
  
  public final void startRangedTargeting() {
    this.shownReach = 0;
    this.fullReach = this.selectedUnit.effectiveStats.stats[18];
    this.showCursor = false;
    updateTarget();
  }
  
  public final void checkBattleOver() {
    int commonState = -1;
    int sameCount = 0;
    if ((this.currentLocation == -12) && (!this.endTriggered)) {
      for (int i = 0; i < this.battleUnits.size(); i++) {
        Unit unit;
        if (((unit = (Unit)this.battleUnits.elementAt(i)).kind == 7) && (unit.dead))
        {
          this.endTriggered = true;
          Unit kindSeven = null;
          Unit leader = null;
          for (int j = 0; j < this.battleUnits.size(); j++) {
            Unit other;
            if ((other = (Unit)this.battleUnits.elementAt(j)).kind == 7) kindSeven = other;
            if (other.kind == 1) leader = other;
          }
          kindSeven.dead = false;
          Command cmd = new Command(kindSeven, 10, leader.posX / TILE_SIZE, leader.posY / TILE_SIZE);
          addSprite(new OrderEffect(cmd));
          return;
        } }
    }
    for (int i = 0; i < this.battleUnits.size(); i++) {
      Unit unit;
      if (!(unit = (Unit)this.battleUnits.elementAt(i)).dead) {
        if (sameCount != 0) {
          if ((unit.team != commonState) && (unit.aggressive)) {
            sameCount = 0;
            break;
          }
        }
        else {
          commonState = unit.team;
          sameCount = 1;
        }
      }
    }
    if ((sameCount != 0) && (!this.endTriggered)) {
      addOrder(new Command(null, 20, commonState, 0));
    }
  }
  
  public final void openPauseMenu() {
    paintFrame(this.bufferGraphics);
    applyColorFilter(this.bufferGraphics, 6, 6, 6, 60);
    this.needsRedraw = false;
    this.pauseMenuScreen.enterScreen();
  }
  
  public final void updateTurn() {
    if (this.orderQueue.size() > 0) {
      if (this.keyBack) {
        openPauseMenu();
        return;
      }
      if (this.endTriggered) return;
      if (this.currentOrder == null) {
        this.orderPhase = 0;
        this.pendingAnimations = 0;
        this.currentOrder = ((Command)this.orderQueue.elementAt(0));
        processCurrentOrder(); return;
      }
      if (this.pendingAnimations <= 0) {
        this.orderPhase = ((byte)(this.orderPhase + 1));
        if (this.orderPhase >= 4) {
          this.currentOrder = null;
          this.orderQueue.removeElementAt(0);
          for (int i = 0; i < this.battleUnits.size(); i++) {
            Unit unit;
            (unit = (Unit)this.battleUnits.elementAt(i)).computeLabelY();
            if (unit.effectiveStats.stats[0] <= 0) unit.dead = true;
          }
          checkBattleOver();
        } else {
          processCurrentOrder();
        }
      } else {
        processCurrentOrder();
      }
      return;
    }
    switch (this.sideControl[this.currentSide]) {
    case 0: 
      if (this.keySelect) {
        selectNextReadyUnit();
      } else if (this.commandMenu.active) {
        handleAction();
      } else {
        moveCursor();
      }
      break;
    case 1: 
      if (this.keyBack) {
        openPauseMenu();
        return;
      }
      runUnitAi();
      break;
    case 2: 
      if (this.keyBack) {
        openPauseMenu();
        return;
      }
      
      break;
    }
  }
  
  public final void addOrder(Command order) {
    synchronized (this) {
      this.orderQueue.addElement(order);
    }
  }
  
  // End-of-battle cleanup, called once by finishBattle() (state 103). Drops the battle-only
  // references that nothing else clears at battle end; beginBattle()/startFirstRound() rebuild them
  // at the next battle start.
  public final void resetBattleState() {
    this.commandMenu = null;
    this.menuStack.removeAllElements();
    this.chosenSpots.removeAllElements();
    this.currentOrder = null;
    this.cameraFollowUnit = null;
  }

 public final void startFirstRound() {
  this.orderQueue.removeAllElements();
  this.currentOrder = null;
  this.removeBattleSprites();
  this.chosenSpots.removeAllElements();
  this.candidateIndices = new int[this.battleUnits.size()];

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit;
   (unit = (Unit) this.battleUnits.elementAt(index)).refreshStats();
   unit.activate();
  }

  this.currentSide = 255;
  this.endTurn();
  this.battleTurn = 1;
 }

 // Writes the given value into the 2x2 tile block of every chest.
 public final void fillTileBlock(int value) {
  byte tileValue = (byte) value;

  for (Enumeration chests = this.chestList.elements(); chests.hasMoreElements(); ) {
   int[] chest;
   int column = (chest = (int[]) chests.nextElement())[1] / TILE_SIZE;
   int row = chest[2] / TILE_SIZE;

   for (int dy = 0; dy < 2; ++dy) {
    for (int dx = 0; dx < 2; ++dx) {
     try {
      this.collision[dy + row][dx + column] = tileValue;
     } catch (Exception ignored) {
     }
    }
   }
  }

 }

 public final void selectNextReadyUnit() {
  this.checkBattleOver();
  int passedSelected = 0;

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit = (Unit) this.battleUnits.elementAt(index);
   if (passedSelected == 0) {
    if (unit == this.selectedUnit) {
     passedSelected = 1;
    }
   } else if (unit.team == this.currentSide && unit.canAct() && unit.hasActionLeft) {
    this.selectUnit(unit);
    return;
   }
  }

  this.selectFirstReadyUnit();
 }

 public final void selectFirstReadyUnit() {
  this.checkBattleOver();

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit;
   if ((unit = (Unit) this.battleUnits.elementAt(index)).team == this.currentSide && unit.canAct() && unit.hasActionLeft) {
    this.selectUnit(unit);
    return;
   }
  }

  this.endTurn();
 }

 public final void endTurn() {
  this.fillTileBlock(1);
  ++this.currentSide;
  if (this.currentSide >= this.sideCount) {
   this.currentSide = 0;
   ++this.battleTurn;

   for (int index = 0; index < this.sceneSprites.size(); ++index) {
    Sprite sprite = (Sprite) this.sceneSprites.elementAt(index);

    try {
     sprite.tick();
    } catch (Exception ignored) {
    }
   }
  }

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit;
   if (!(unit = (Unit) this.battleUnits.elementAt(index)).dead && unit.team == this.currentSide) {
    unit.activate();
    unit.stats.tick();
    unit.refreshStats();
    if (unit.effectiveStats.stats[0] <= 0) {
     unit.dead = true;
    }
   }
  }

  if (this.sideControl[this.currentSide] != 0) {
   this.showHint((byte) 10);
  }

  this.selectFirstReadyUnit();
 }

 public final void selectUnit(Unit unit) {
  this.selectedUnit = unit;
  this.inspectedUnit = unit;
  this.cameraFollowUnit = unit;
  this.cursorX = this.selectedUnit.posX / TILE_SIZE;
  this.cursorY = this.selectedUnit.posY / TILE_SIZE;
  if (this.sideControl[unit.team] == 0) {
   this.openMenu();
  }

 }

 public final int randomBelow(int bound) {
  return Math.abs(this.battleRandom.nextInt() % bound);
 }

 public final boolean trySpecialAttack() {
  int spellCount = 0;
  int moves;
  if ((moves = this.selectedUnit.getStat(2)) <= 0) {
   return false;
  }

  int mana = this.selectedUnit.getStat(1);

  for (int skill = 7; skill <= 21; ++skill) {
   int skillIndex = skill - 7 + 2;
   int cost = computeManaCost(skills[skillIndex][2], this.selectedUnit, skillIndex);
   if (this.selectedUnit.getStat(skills[skillIndex][3]) >= skills[skillIndex][4] && mana >= cost && (skills[skillIndex][6] & 2) == 0) {
    this.candidateBuffer[spellCount] = skill - 7 + 2;
    ++spellCount;
   }
  }

  if (spellCount <= 0) {
   return false;
  }

  int chosenSkill = this.candidateBuffer[this.randomBelow(spellCount)];
  int targetCount = 0;

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit;
   if (!(unit = (Unit) this.battleUnits.elementAt(index)).dead && (unit.team == this.selectedUnit.team) == ((skills[chosenSkill][6] & 2) != 0) && !isOutOfRange(this.selectedUnit, unit, unit.tileX, unit.tileY)) {
    this.candidateIndices[targetCount] = index;
    ++targetCount;
   }
  }

  if (targetCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.battleUnits.elementAt(this.candidateIndices[this.randomBelow(targetCount)]);
  this.addOrder(new Command(this.selectedUnit, 3 + chosenSkill - 2, target.tileX, target.tileY));
  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final boolean tryMoveAndAttack() {
  int candidateCount = 0;

  int moves;
  if ((moves = this.selectedUnit.effectiveStats.stats[2]) <= 0) {
   return false;
  }

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit = (Unit) this.battleUnits.elementAt(index);
   this.selectedUnit.setTarget(unit.tileX, unit.tileY);
   if (!unit.dead && !isAttackBlocked(this.selectedUnit, unit, 0, 0)) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target;
  this.inspectedUnit = target = (Unit) this.battleUnits.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.setTarget(target.tileX, target.tileY);
  this.addOrder(new Command(this.selectedUnit, 0, target.tileX, target.tileY));
  int attackCount = (this.selectedUnit.effectiveStats.stats[40] - 1) / 3 + 1;

  for (int attack = 0; attack < attackCount; ++attack) {
   this.addOrder(new Command(this.selectedUnit, 1, target.tileX, target.tileY));
  }

  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final boolean tryApproachEnemy() {
  int candidateCount = 0;

  int moves;
  if ((moves = this.selectedUnit.effectiveStats.stats[2]) <= 0) {
   return false;
  }

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit = (Unit) this.battleUnits.elementAt(index);
   this.selectedUnit.setTarget(unit.tileX, unit.tileY);
   if (unit.team != this.currentSide && !unit.dead && this.selectedUnit.targetPath != null && this.selectedUnit.targetPath.length > 0) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.battleUnits.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.setTarget(target.tileX, target.tileY);
  // Cut the path down to the steps the unit can walk this turn.
  if (this.selectedUnit.targetPath.length / 2 > moves) {
   byte[] shortened = new byte[moves * 2];
   System.arraycopy(this.selectedUnit.targetPath, 0, shortened, 0, shortened.length);
   this.selectedUnit.targetPath = shortened;
  }

  this.addOrder(new Command(this.selectedUnit, 0, target.tileX, target.tileY));
  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final boolean tryRescueFallen() {
  int candidateCount = 0;

  int moves;
  if ((moves = this.selectedUnit.getStat(2)) <= 0) {
   return false;
  }

  for (int index = 0; index < this.battleUnits.size(); ++index) {
   Unit unit = (Unit) this.battleUnits.elementAt(index);
   this.selectedUnit.setTarget(unit.tileX, unit.tileY);
   if (unit.dead && !unit.invisible && this.selectedUnit.pathCost < 2000 && this.selectedUnit.targetPath.length / 2 < moves) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.battleUnits.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.setTarget(target.tileX, target.tileY);
  this.addOrder(new Command(this.selectedUnit, 0, target.tileX, target.tileY));
  this.addOrder(new Command(this.selectedUnit, 1, target.tileX, target.tileY));
  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final void tryWait() {
  int moves;
  if ((moves = this.selectedUnit.getStat(2)) > 0) {
   this.addOrder(new Command(this.selectedUnit, 2, 0, 0));
  }

  this.addOrder(new Command(this.selectedUnit, 19, 200, 0));
 }

 public final void runUnitAi() {
  this.computeReachable(this.selectedUnit);
  if (this.selectedUnit.getStat(40) <= 0 && this.selectedUnit.getStat(41) <= 0 && this.selectedUnit.getStat(42) <= 0) {
   if (!this.trySpecialAttack() && !this.tryApproachEnemy()) {
    this.tryWait();
   }

  } else if (!this.tryMoveAndAttack() && !this.tryApproachEnemy() && !this.tryRescueFallen()) {
   this.tryWait();
   return;
  }
 }

 public final void processCurrentOrder() {
  Command order = this.currentOrder;
  this.selectedUnit = order.actingUnit;
  if (order.kind != 19 && order.kind != 20 && order.actingUnit != null && (order.actingUnit.dead || order.actingUnit.hidden || order.actingUnit.getStat(4) != 0)) {
   this.pendingAnimations = 0;
   this.orderPhase = 100;
   return;
  }

  switch (this.orderPhase) {
   case 0: {
    Unit destination = this.unitAt(order.tileX, order.tileY);
    this.pendingIconShown = false;
    switch (order.kind) {
     case 0: {
      int steps;
      if ((steps = order.actingUnit.targetPath.length / 2) > 0) {
       order.actingUnit.stepsMoved = steps;
       order.actingUnit.effectiveStats.stats[2] -= steps;
      }
      order.actingUnit.setPath(order.actingUnit.targetPath);
      order.actingUnit.targetPath = null;
      return;
     }
     case 2:
      order.actingUnit.stats.addModifier(21, order.actingUnit.effectiveStats.stats[21] * 4 * order.actingUnit.effectiveStats.stats[2] / order.actingUnit.effectiveStats.stats[16], 1, 17);
      order.actingUnit.stats.addModifier(22, order.actingUnit.effectiveStats.stats[22] * 4 * order.actingUnit.effectiveStats.stats[2] / order.actingUnit.effectiveStats.stats[16], 1, -1);
      order.actingUnit.hasActionLeft = false;
      this.orderWaitUntil = this.clockBase + 500L;
      this.showActionIcon(17);
      return;
     case 19:
      this.orderWaitUntil = this.clockBase + order.tileX;
      order.actingUnit.hasActionLeft = false;
      return;
     case 20:
      this.orderWaitUntil = this.clockBase + 1000L;
      return;
     default: {
      order.actingUnit.moving = true;
      order.actingUnit.facing = 0;
      order.actingUnit.hasActionLeft = false;
      if (order.actingUnit.kind == 12 && order.kind == 1) {
       order.actingUnit.hopOffset = 8;
      }
      // Face the target: 4 left, 5 right, 6 up, 7 down.
      if (destination == null) {
       int dx = order.tileX * TILE_SIZE - order.actingUnit.posX;
       int dy = order.tileY * TILE_SIZE - order.actingUnit.posY;
       if (Math.abs(dx) > Math.abs(dy)) {
        if (dx < 0) {
         order.actingUnit.facing = 4;
         return;
        }
        order.actingUnit.facing = 5;
        return;
       }
       if (dy < 0) {
        order.actingUnit.facing = 6;
        return;
       }
       order.actingUnit.facing = 7;
       return;
      }
      int dx = destination.posX - order.actingUnit.posX;
      int dy = destination.posY - order.actingUnit.posY;
      if (Math.abs(dx) > Math.abs(dy)) {
       if (dx < 0) {
        order.actingUnit.facing = 4;
        return;
       }
       order.actingUnit.facing = 5;
       return;
      }
      if (dy < 0) {
       order.actingUnit.facing = 6;
       return;
      }
      order.actingUnit.facing = 7;
      return;
     }
    }
   }
   case 1: {
    this.pendingAnimations = 1;
    Unit target = this.unitAt(order.tileX, order.tileY);
    switch (order.kind) {
     case 0:
      order.actingUnit.handleAction(1, 0, 0);
      return;
     case 2:
     case 19:
     case 20:
      if (this.clockBase >= this.orderWaitUntil) {
       this.pendingAnimations = 0;
       return;
      }
      return;
     default:
      if (target != null) {
       this.inspectedUnit = target;
      }

      this.cameraFollowUnit = null;
      this.targetCamX = order.tileX * TILE_SIZE - 64 + this.quakeOffsetX;
      this.targetCamY = order.tileY * TILE_SIZE - 80 + this.quakeOffsetY;
      order.actingUnit.handleAction(2, order.tileX, order.tileY);
      return;
    }
   }
   case 2: {
    Unit target = this.unitAt(order.tileX, order.tileY);
    switch (order.kind) {
     case 1:
      if (target != null) {
       target.effectiveStats.resolveAttack(order.actingUnit.effectiveStats.applySkill(0));
      }
      break;
     case 3:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[2][2], order.actingUnit, 2);
      this.addSprite(new Projectile(order));
      break;
     case 4:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[3][2], order.actingUnit, 3);
      this.addSprite(new EffectGroup(order));
      break;
     case 5: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[4][2], order.actingUnit, 4);
      int range = (order.actingUnit.effectiveStats.stats[skills[4][3]] - 1) / skills[4][4];

      try {
       this.addSprite(new FireballEffect(order.actingUnit, order.tileX, order.tileY, this.clockBase));
      } catch (Exception ignored) {
      }

      for (int step = 1; step < range; ++step) {
       try {
        this.addSprite(new FireballEffect(order.actingUnit, order.tileX + step, order.tileY, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.addSprite(new FireballEffect(order.actingUnit, order.tileX - step, order.tileY, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.addSprite(new FireballEffect(order.actingUnit, order.tileX, order.tileY + step, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.addSprite(new FireballEffect(order.actingUnit, order.tileX, order.tileY - step, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }
      }
      break;
     }
     case 6:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[5][2], order.actingUnit, 5);
      this.addSprite(new BoltEffect(order));
      break;
     case 7: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[6][2], order.actingUnit, 6);
      int power = (order.actingUnit.effectiveStats.stats[skills[6][3]] - 1) / skills[6][4];
      this.addSprite(new Effect(order.actingUnit, target, 0, 2));
      this.addSprite(new Effect(order.actingUnit, target, 90, 2));
      this.addSprite(new Effect(order.actingUnit, target, 180, 2));
      this.addSprite(new Effect(order.actingUnit, target, 270, 2));
      this.addSprite(new Effect(order.actingUnit, target, 45, 2));
      this.addSprite(new Effect(order.actingUnit, target, 135, 2));
      this.addSprite(new Effect(order.actingUnit, target, 225, 2));
      this.addSprite(new Effect(order.actingUnit, target, 315, 2));
      target.stats.addModifier(16, -power, power, 6);
      break;
     }
     case 8: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[7][2], order.actingUnit, 7);
      int count;
      int[][] positions;
      (positions = new int[count = (order.actingUnit.effectiveStats.stats[skills[7][3]] - 1) / skills[7][4]][2])[0][0] = order.tileX;
      positions[0][1] = order.tileY;

      for (int index = 1; index < count; ++index) {
       positions[index][0] = order.tileX + (this.randomBelow(3) - 1) * 2;
       positions[index][1] = order.tileY + (this.randomBelow(3) - 1) * 2;
      }

      for (int index = 0; index < count; ++index) {
       try {
        this.addSprite(new Barricade(order.actingUnit, positions[index][0], positions[index][1]));
       } catch (Exception ignored) {
       }
      }
      break;
     }
     case 9: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[8][2], order.actingUnit, 8);
      int power = (order.actingUnit.effectiveStats.stats[skills[8][3]] - 1) / skills[8][4];

      for (int rock = 0; rock < 5; ++rock) {
       try {
        this.addSprite(new FallingRock(order.tileX, order.tileY));
       } catch (Exception ignored) {
       }
      }

      target.stats.addModifier(38, 10 * power, -1, 8);
      break;
     }
     case 10:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[9][2], order.actingUnit, 9);
      this.addSprite(new OrderEffect(order));
      break;
     case 11:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[10][2], order.actingUnit, 10);
      this.addSprite(new SiegeEffect(this, order.actingUnit, order.tileX, order.tileY));
      break;
     case 12:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[11][2], order.actingUnit, 11);
      order.actingUnit.placeMarkers(order.tileX, order.tileY);
      break;
     case 13:
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[12][2], order.actingUnit, 12);
      this.addSprite(new OrderEffect(order));
      break;
     case 14: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[13][2], order.actingUnit, 13);
      int power = (order.actingUnit.effectiveStats.stats[skills[13][3]] - 1) / skills[13][4];
      if (2000 * power / target.effectiveStats.stats[22] > this.randomBelow(100)) {
       target.stats.addModifier(21, target.stats.stats[21], power, 13);
       this.addSprite(new ConvertEffect(target, order.actingUnit, (byte) 1, power));
       break;
      }
      this.addSprite(new Particle(target.posX, target.labelY, "" + this.textTable.generalTexts[74].charAt(3)));
      target.labelY -= 10;
      break;
     }
     case 15: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[14][2], order.actingUnit, 14);
      int power = (order.actingUnit.effectiveStats.stats[skills[14][3]] - 1) / skills[14][4];
      this.addSprite(new Effect(order.actingUnit, target, 0, 3));
      this.addSprite(new Effect(order.actingUnit, target, 90, 3));
      this.addSprite(new Effect(order.actingUnit, target, 180, 3));
      this.addSprite(new Effect(order.actingUnit, target, 270, 3));
      this.addSprite(new Effect(order.actingUnit, target, 45, 3));
      this.addSprite(new Effect(order.actingUnit, target, 135, 3));
      this.addSprite(new Effect(order.actingUnit, target, 225, 3));
      this.addSprite(new Effect(order.actingUnit, target, 315, 3));
      target.stats.addModifier(16, power, power, 14);
      break;
     }
     case 16: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[15][2], order.actingUnit, 15);
      int power = (order.actingUnit.effectiveStats.stats[skills[15][3]] - 1) / skills[15][4];
      target.stats.addModifier(13, 10 * power, 5, 15);
      target.stats.addModifier(11, 5 * power, 5, -1);
      this.addSprite(new Pillar(order));
      break;
     }
     case 17: {
      order.actingUnit.effectiveStats.stats[1] -= computeManaCost(skills[16][2], order.actingUnit, 16);
      int power = (order.actingUnit.effectiveStats.stats[skills[16][3]] - 1) / skills[16][4];
      target.stats.addModifier(21, power * 10, power, 16);
      target.stats.addModifier(22, power * 10, power, -1);
      this.addSprite(new ConvertEffect(target, order.actingUnit, (byte) 0, 0));
      break;
     }
     case 18:
      if (target != null) {
       target.effectiveStats.resolveAttack(order.actingUnit.effectiveStats.applySkill(1));
      }
      break;
     case 19:
      this.selectNextReadyUnit();
      break;
     case 20:
      if (order.tileX == -1) {
       break;
      }

      if (this.sideControl[order.tileX] == 0) {
       if (this.currentLocation != -12) {
        this.winBattle();
        break;
       }
       this.paintFrame(this.bufferGraphics);
       this.applyColorFilter(this.bufferGraphics, 6, 6, 6, 60);
       this.needsRedraw = false;
       this.mainMenuScreen.enterScreen();
       this.endTriggered = true;
       this.creditsScreen.enterScreen();
       this.creditsScreen.screenLoaded = false;
       this.dialogScreen.sceneId = 80;
       this.dialogScreen.enterScreen();
       break;
      }
      this.showGameOver(1);
      break;
     default:
      break;
    }

    this.orderPhase++;
    break;
   }
   default:
    break;
  }
 }

 public final void initGrids(int originX, int originY, int width, int height) {
  this.gridOriginXBase = originX;
  this.gridOriginYBase = originY;
  this.pathCosts = new int[height][width];
  this.pathFrontier = new byte[height][width];
 }

 public final void computeReachable(Unit unit) {
  unit.unmarkOccupied();
  this.computeMoveCosts(unit.tileX, unit.tileY, unit.width, unit.height);
  unit.markOccupied();
 }

 // Flood fills the movement cost of every grid cell from the start tile; cells where
 // the area is not free cost 1000 extra. 30000 marks an unreached cell.
 public final void computeMoveCosts(int tileX, int tileY, int width, int height) {
  int startX = tileX - this.gridOriginXBase;
  int startY = tileY - this.gridOriginYBase;

  for (int row = 0; row < this.pathCosts.length; ++row) {
   for (int column = 0; column < this.pathCosts[0].length; ++column) {
    this.pathCosts[row][column] = 30000;
    this.pathFrontier[row][column] = 0;
   }
  }

  this.pathCosts[startY][startX] = 0;
  this.pathFrontier[startY][startX] = 1;

  while (true) {
   int bestX = -1;
   int bestY = -1;
   int bestCost = 30000;

   for (int row = 0; row < this.pathFrontier.length; ++row) {
    for (int column = 0; column < this.pathFrontier[0].length; ++column) {
     if (this.pathFrontier[row][column] != 0 && this.pathCosts[row][column] < bestCost) {
      bestCost = this.pathCosts[row][column];
      bestY = row;
      bestX = column;
     }
    }
   }

   if (bestCost == 30000) {
    return;
   }

   this.pathFrontier[bestY][bestX] = 0;
   int freeCost;
   int blockedCost = (freeCost = this.pathCosts[bestY][bestX] + 1) + 1000;

   for (int direction = 0; direction < 8; direction += 2) {
    int nextX = bestX + this.directionOffsets[direction];
    int nextY = bestY + this.directionOffsets[direction + 1];

    try {
     int cost = this.isAreaFree(nextX + this.gridOriginXBase, nextY + this.gridOriginYBase, width, height) ? freeCost : blockedCost;
     if (this.pathCosts[nextY][nextX] > cost) {
      this.pathCosts[nextY][nextX] = cost;
      this.pathFrontier[nextY][nextX] = 1;
     }
    } catch (Exception ignored) {
    }
   }
  }
 }

    /**
    * Builds the path from one point to another.
    * @param x the target x-axis
    * @param y the target y-axis
    * @return the path built to that target, or null if none can be found
    */
    public final byte[] buildPath(int x, int y) {
        x -= gridOriginXBase;
        y -= gridOriginYBase;
        int bestY = y;
        int bestX = x;
        int best = pathCosts[bestY][bestX];
        // step to the lowest neighbour until a reachable cell (below 1000) is found
        while (best >= 1000) {
            for (int dir = 0; dir < 8; dir += 2) {
                int nx = x + directionOffsets[dir];
                int ny = y + directionOffsets[dir + 1];
                try {
                    int value = pathCosts[ny][nx];
                    if (best > value) {
                        best = value;
                        bestX = nx;
                        bestY = ny;
                    }
                } catch (Exception ex) {
                }
            }
            if (best == pathCosts[y][x]) {
                return null;
            }
            y = bestY;
            x = bestX;
            best = pathCosts[bestY][bestX];
        }
        int length = pathCosts[bestY][bestX] * 2;
        byte[] path = new byte[length];
        for (; length > 0; length -= 2) {
            int prevY = y;
            int prevX = x;
            int target = pathCosts[y][x] - 1;
            for (int dir = 0; dir < 8; dir += 2) {
                int nx = x + directionOffsets[dir];
                int ny = y + directionOffsets[dir + 1];
                try {
                    if (pathCosts[ny][nx] == target) {
                        x = nx;
                        y = ny;
                        break;
                    }
                } catch (Exception ex) {
                }
            }
            path[length - 1] = (byte) (prevY - y);
            path[length - 2] = (byte) (prevX - x);
        }
        return path;
    }

    /**
    * Whether a certain area is free or not.
    * @param X the x-axis to check from
    * @param Y the y-axis to check from
    * @param widthToCheck the width of the area to check
    * @param heightToCheck the height of the area to check
    * @return whether the area lies inside the grid and is not occupied
    */
    public final boolean isAreaFree(int X, int Y, int widthToCheck, int heightToCheck) {
        int endX = widthToCheck + X;
        int endY = heightToCheck + Y;
        if (X < gridOriginXBase || Y < gridOriginYBase || endX - gridOriginXBase > pathCosts[0].length || endY - gridOriginYBase > pathCosts.length) {
            return false;
        }
        for (int row = Y; row < endY; row++) {
            for (int col = X; col < endX; col++) {
                if (collision[row][col] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Updates the camera considering where it has previously looked at. */
    public final void updateCamera() {
        if (inBattle) {
            if (sideControl[currentSide] == 0 && inBattle && orderQueue.size() <= 0 && !commandMenu.active) {
                targetCamX = cursorX * TILE_SIZE - 64 + quakeOffsetX;
                targetCamY = cursorY * TILE_SIZE - 80 + quakeOffsetY;
            } else {
                if (cameraFollowUnit != null) {
                    targetCamX = cameraFollowUnit.posX - 64 + quakeOffsetX;
                    targetCamY = cameraFollowUnit.posY - 80 + quakeOffsetY;
                }
            }
        } else {
            if (gameState == 5) {
                // lead the camera towards the direction the player faces
                switch (player.facing) {
                    case 0:
                        if (cameraLeadX > -16) {
                            cameraLeadX -= 2;
                        }
                        if (cameraLeadY != 0) {
                            if (cameraLeadY < 0) {
                                ++cameraLeadY;
                            } else {
                                --cameraLeadY;
                            }
                        }
                        break;
                    case 1:
                        if (cameraLeadX < 16) {
                            cameraLeadX += 2;
                        }
                        if (cameraLeadY != 0) {
                            if (cameraLeadY < 0) {
                                ++cameraLeadY;
                            } else {
                                --cameraLeadY;
                            }
                        }
                        break;
                    case 2:
                        if (cameraLeadY > -16) {
                            cameraLeadY -= 2;
                        }
                        if (cameraLeadX != 0) {
                            if (cameraLeadX < 0) {
                                ++cameraLeadX;
                            } else {
                                --cameraLeadX;
                            }
                        }
                        break;
                    case 3:
                        if (cameraLeadY < 16) {
                            cameraLeadY += 2;
                        }
                        if (cameraLeadX != 0) {
                            if (cameraLeadX < 0) {
                                ++cameraLeadX;
                            } else {
                                --cameraLeadX;
                            }
                        }
                        break;
                }
            }
            targetCamX = player.posX - 64 + 32 * cameraLeadX / 16 + quakeOffsetX;
            targetCamY = player.posY - 80 + 40 * cameraLeadY / 16 + quakeOffsetY;
        }
        if (camX > targetCamX) {
            camX = Math.max(targetCamX, camX - 10);
        } else if (camX < targetCamX) {
            camX = Math.min(targetCamX, camX + 10);
        }
        if (camY > targetCamY) {
            camY = Math.max(targetCamY, camY - 10);
        } else if (camY < targetCamY) {
            camY = Math.min(targetCamY, camY + 10);
        }
        int minX = boundsMinX * TILE_SIZE;
        if (camX < minX) {
            camX = minX;
        } else {
            int maxX = boundsMaxX * TILE_SIZE - 128;
            if (camX > maxX) {
                camX = maxX;
            }
        }
        int minY = boundsMinY * TILE_SIZE;
        if (camY < minY) {
            camY = minY;
        } else {
            int maxY = boundsMaxY * TILE_SIZE - 160;
            if (camY > maxY) {
                camY = maxY;
            }
        }
        visibleColStart = camX / TILE_SIZE;
        visibleColEnd = (camX + 128) / TILE_SIZE;
        visibleRowStart = camY / TILE_SIZE;
        visibleRowEnd = (camY + 160) / TILE_SIZE;
        visibleColStart -= 3;
        visibleColEnd += 3;
        visibleRowStart -= 3;
        visibleRowEnd += 3;
    }

    /** Clamps the visible tile range to the map. */
    public final void clampView() {
        if (visibleColStart < 0) {
            visibleColStart = 0;
        }
        if (visibleColEnd > mapWidth) {
            visibleColEnd = mapWidth;
        }
        if (visibleRowStart < 0) {
            visibleRowStart = 0;
        }
        if (visibleRowEnd > mapHeight) {
            visibleRowEnd = mapHeight;
        }
    }

    /** Draws terrain. */
    public final void drawTerrain(Graphics gGame) {
        int ge = 0;
        int gf = 0;
        if (currentLocation >= 0) {
            gGame.setClip(0, 0, 128, 160);
            for (int groundRow = 0; groundRow < 3; groundRow++) {
                for (int groundCol = 0; groundCol < 3; groundCol++) {
                    gGame.drawImage(tileImages[26], -(camX % 100) + GRID_POSITION_X + groundCol * 100, -(camY % 116) + GRID_POSITION_Y + groundRow * 116, 0);
                }
            }
            // Draw the terrain
            for (int groundRow = visibleRowStart; groundRow < visibleRowEnd; groundRow++) {
                for (int groundCol = visibleColStart; groundCol < visibleColEnd; groundCol++) {
                    int xBias = 0;
                    int yBias = 0;
                    byte groundTile;
                    if ((groundTile = mapGrid[groundRow][groundCol]) >= 27 && groundTile <= 43) {
                        if (mapGrid[groundRow][groundCol] >= 36) {
                            ++mapGrid[groundRow][groundCol];
                            if (mapGrid[groundRow][groundCol] >= 44) {
                                mapGrid[groundRow][groundCol] = 36;
                            }
                        }
                        if (groundTile == 35) {
                            xBias = -45;
                            yBias = -35;
                        }
                        gGame.drawImage(tileImages[groundTile],
                                        groundCol * TILE_SIZE - camX + GRID_POSITION_X + xBias,
                                        groundRow * TILE_SIZE - camY + GRID_POSITION_Y + yBias, 0);
                    }
                    switch (groundTile) {
                        case 49:
                        case 50:
                            gGame.drawImage(tileImages[62], groundCol * TILE_SIZE - camX - 15 + GRID_POSITION_X, groundRow * TILE_SIZE - camY - 22 + GRID_POSITION_Y, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            gGame.setClip(0, 0, 128, 160);
            for (int groundRow = -(camY % 48); groundRow < 160; groundRow += 48) {
                for (int groundCol = -(camX % 48); groundCol < 128; groundCol += 48) {
                    gGame.drawImage(tileImages[64], groundCol + GRID_POSITION_X, groundRow + GRID_POSITION_Y, 0);
                }
            }
            visibleColEnd += 5;
            visibleRowEnd += 5;
            clampView();
            for (int groundRow = visibleRowStart; groundRow < visibleRowEnd; groundRow++) {
                for (int groundCol = visibleColStart; groundCol < visibleColEnd; groundCol++) {
                    byte groundTile;
                    switch (groundTile = mapGrid[groundRow][groundCol]) {
                        case 3:
                            gGame.drawImage(tileImages[69], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 4:
                            gGame.drawImage(tileImages[70], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 5:
                            gGame.drawImage(tileImages[71], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            mapGrid[groundRow][groundCol] = 6;
                            break;
                        case 6:
                            gGame.drawImage(tileImages[72], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            mapGrid[groundRow][groundCol] = 5;
                            break;
                        case 9:
                            gGame.drawImage(tileImages[74], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 10:
                            gGame.drawImage(tileImages[65], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 15:
                            gGame.drawImage(tileImages[75], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 16:
                            gGame.drawImage(tileImages[80], (groundCol - 5) * TILE_SIZE + 8 - camX + GRID_POSITION_X, (groundRow - 5) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 17:
                            gGame.drawImage(tileImages[78], (groundCol - 3) * TILE_SIZE + 4 - camX + GRID_POSITION_X, (groundRow - 4) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 18:
                            gGame.drawImage(tileImages[81], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 19:
                            gGame.drawImage(tileImages[79], (groundCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 3) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 20:
                            gGame.drawImage(tileImages[82], (groundCol - 2) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 3) * TILE_SIZE + 8 + 4 - camY + GRID_POSITION_Y, 0);
                            break;
                        case 21:
                            gGame.drawImage(tileImages[76], (groundCol - 3) * TILE_SIZE + 8 - camX + GRID_POSITION_X, (groundRow - 3) * TILE_SIZE + 8 - camY + GRID_POSITION_Y, 0);
                            break;
                        case 22:
                            gGame.drawImage(tileImages[77], (groundCol - 2) * TILE_SIZE + 8 + 2 - camX + GRID_POSITION_X, (groundRow - 2) * TILE_SIZE + 8 - 4 - camY + GRID_POSITION_Y, 0);
                            break;
                        case 23:
                            gGame.drawImage(tileImages[35], (groundCol - 5) * TILE_SIZE - camX + GRID_POSITION_X, (groundRow - 4) * TILE_SIZE + 8 - camY + GRID_POSITION_Y, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Draws objects. */
    public final void drawObjects(Graphics gGame) {
        int actorCount = actorList.size();
        for (int i = 0; i < actorCount; i++) {
            ((Unit) actorList.elementAt(i)).drawCorpse(gGame);
        }
        gGame.setClip(0, 0, 128, 160);
        int objectCount = statusIconUnits.size();
        for (int i = 0; i < objectCount; i++) {
            ((Unit) statusIconUnits.elementAt(i)).drawShadow(gGame);
        }
        for (int i = 0; i < chestList.size(); i++) {
            int[] chest = (int[]) chestList.elementAt(i);
            gGame.drawImage(tileImages[279], chest[1] - camX + GRID_POSITION_X + 2, chest[2] - camY + GRID_POSITION_Y + 3, 0);
        }
    }

    /** Draws some kind of layers. */
    public final void drawLayers(Graphics g) {
        drawSpriteLayer(g, 0);
        drawPathHighlight(g);
        drawTargetRings(g);
        drawPath(g);
    }

    /** Draws some kind of foregrounds. */
    public final void drawForeground(Graphics gGame) {
        Building.clearView();
        Building.collectInView(camX, camY, camX + 128, camY + 160);
        int gf = 0;
        int ge = 0;
        visibleRowEnd += 4;
        if (visibleRowEnd > mapHeight) {
            visibleRowEnd = mapHeight;
        }
        if (currentLocation >= 0) {
            gGame.setClip(0, 0, 128, 160);
            for (int fgRow = visibleRowStart; fgRow < visibleRowEnd; fgRow++) {
                for (int fgCol = visibleColStart; fgCol < visibleColEnd; fgCol++) {
                    byte fgTile;
                    if ((fgTile = mapGrid[fgRow][fgCol]) >= 44 && fgTile <= 59) {
                        switch (fgTile) {
                            case 44:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 11, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 8, 0);
                                break;
                            case 46:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 17, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 15, 0);
                                break;
                            case 47:
                            case 48:
                                if (fgTile == 47 || fgTile == 48) {
                                    gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X, fgRow * TILE_SIZE - camY - 64 + GRID_POSITION_Y, 0);
                                }
                                break;
                            case 49:
                            case 50:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX - 12 + GRID_POSITION_X, fgRow * TILE_SIZE - camY - 15 + GRID_POSITION_Y, 0);
                                break;
                            case 51:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X, fgRow * TILE_SIZE - 5 - camY + GRID_POSITION_Y, 0);
                                break;
                            case 54:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 27, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 23, 0);
                                break;
                            case 55:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 50, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 50, 0);
                                break;
                            case 56:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 20, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 25, 0);
                                break;
                            case 57:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 32, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 46, 0);
                                break;
                            case 58:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 37, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 110, 0);
                                break;
                            case 59:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X + 8 - 62, fgRow * TILE_SIZE - camY + GRID_POSITION_Y - 52, 0);
                                break;
                            default:
                                gGame.drawImage(tileImages[fgTile], fgCol * TILE_SIZE - camX + GRID_POSITION_X, fgRow * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                                break;
                        }
                    }
                    for (int h = Building.inView.size() - 1; h >= 0; h--) {
                        Unit viewUnit;
                        if ((viewUnit = (Unit) Building.inView.elementAt(h)).gridY == fgRow && viewUnit.gridX == fgCol) {
                            Building.inView.removeElementAt(h);
                            viewUnit.draw(gGame);
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                    for (int h = 0; h < sceneSprites.size(); h++) {
                        Sprite layerSprite;
                        if ((layerSprite = (Sprite) sceneSprites.elementAt(h)).tileX == fgCol && layerSprite.tileY == fgRow) {
                            try {
                                layerSprite.paintLayer(gGame, 1);
                            } catch (Exception e) {
                            }
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
        } else {
            for (int fgRow = visibleRowStart; fgRow < visibleRowEnd; fgRow++) {
                for (int fgCol = visibleColStart; fgCol < visibleColEnd; fgCol++) {
                    for (int h = Building.inView.size() - 1; h >= 0; h--) {
                        Unit viewUnit;
                        if ((viewUnit = (Unit) Building.inView.elementAt(h)).gridY == fgRow && viewUnit.gridX == fgCol) {
                            Building.inView.removeElementAt(h);
                            viewUnit.draw(gGame);
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                    for (int h = 0; h < sceneSprites.size(); h++) {
                        Sprite layerSprite;
                        if ((layerSprite = (Sprite) sceneSprites.elementAt(h)).tileX == fgCol && layerSprite.tileY == fgRow) {
                            try {
                                layerSprite.paintLayer(gGame, 1);
                            } catch (Exception e) {
                            }
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
        }
    }

    /** Drawing overlays. */
    public final void drawOverlay(Graphics gGame) {
        int ge = 0;
        int gf = 0;
        if (currentLocation >= 0) {
            for (int overlayRow = visibleRowStart; overlayRow < visibleRowEnd; overlayRow++) {
                for (int overlayCol = visibleColStart; overlayCol < visibleColEnd; overlayCol++) {
                    byte overlayTile;
                    switch (overlayTile = mapGrid[overlayRow][overlayCol]) {
                        case 49:
                            gGame.drawImage(tileImages[60], overlayCol * TILE_SIZE - camX - 35 + GRID_POSITION_X, overlayRow * TILE_SIZE - camY - 79 + GRID_POSITION_Y, 0);
                            break;
                        case 50:
                            gGame.drawImage(tileImages[61], overlayCol * TILE_SIZE - camX - 37 + GRID_POSITION_X, overlayRow * TILE_SIZE - camY - 89 + GRID_POSITION_Y, 0);
                            break;
                        case 60:
                            gGame.drawImage(tileImages[60], overlayCol * TILE_SIZE - camX - 35 + GRID_POSITION_X, overlayRow * TILE_SIZE - camY - 47 + GRID_POSITION_Y, 0);
                            break;
                        case 61:
                            gGame.drawImage(tileImages[61], overlayCol * TILE_SIZE - camX - 37 + GRID_POSITION_X, overlayRow * TILE_SIZE - camY - 57 + GRID_POSITION_Y, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            gGame.setClip(0, 0, 128, 160);
            for (int overlayRow = visibleRowStart; overlayRow < visibleRowEnd; overlayRow++) {
                for (int overlayCol = visibleColStart; overlayCol < visibleColEnd; overlayCol++) {
                    byte overlayTile;
                    switch (overlayTile = mapGrid[overlayRow][overlayCol]) {
                        case 1:
                            gGame.drawImage(tileImages[66], (overlayCol + 1) * TILE_SIZE - camX + GRID_POSITION_X,
                                            (overlayRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y,
                                            Graphics.TOP | Graphics.RIGHT);
                            break;
                        case 2:
                            gGame.drawImage(tileImages[67], overlayCol * TILE_SIZE - camX + GRID_POSITION_X, (overlayRow - 1) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        case 7:
                            gGame.drawImage(tileImages[73], (overlayCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, (overlayRow + 1) * TILE_SIZE - camY + GRID_POSITION_Y,
                                            Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        case 8:
                            gGame.drawImage(tileImages[68], (overlayCol - 1) * TILE_SIZE - camX + GRID_POSITION_X, overlayRow * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Draws the sprites of the top layer. */
    public final void drawUpperSprites(Graphics gGame) {
        drawSpriteLayer(gGame, 2);
    }

    /** The all-in-one rendering function. */
    public final void paintFrame(Graphics g) {
        if (gameState == 104) {
            statusIconUnits = battleUnits;
        } else {
            statusIconUnits = actorList;
        }
        updateCamera();
        clampView();
        drawTerrain(g);
        drawObjects(g);
        drawLayers(g);
        drawForeground(g);
        drawOverlay(g);
        drawUpperSprites(g);
    }

    /** Draws the sprites of one layer. */
    public final void drawSpriteLayer(Graphics g, int layer) {
        for (int spriteIndex = sceneSprites.size() - 1; spriteIndex >= 0; spriteIndex--) {
            Sprite sprite = (Sprite) sceneSprites.elementAt(spriteIndex);
            try {
                sprite.paintLayer(g, layer);
            } catch (Exception e) {
            }
            if (sprite.dead) {
                sceneSprites.removeElementAt(spriteIndex);
            }
        }
    }

    /** Drawing the targeting rings. */
    public final void drawTargetRings(Graphics g) {
        if (selectedUnit != null) {
            if (inBattle && orderQueue.size() <= 0) {
                g.setColor(0, 80, 255);
                for (int spotIndex = 0; spotIndex < chosenSpots.size(); spotIndex++) {
                    int ringInset;
                    if ((ringInset = (spotIndex * 2 + spinAngle / 16) % 11) > 6) {
                        ringInset = 12 - ringInset;
                    }
                    int[] spotTile = (int[]) chosenSpots.elementAt(spotIndex);
                    Unit focus = unitAt(spotTile[0], spotTile[1]);
                    for (int i = 0; i < 3; i++) {
                        int width = focus.width * TILE_SIZE;
                        int height = focus.height * TILE_SIZE / 2;
                        g.drawArc(focus.posX - width / 2 - camX + GRID_POSITION_X + ringInset,
                                  focus.posY - height / 2 - camY + GRID_POSITION_Y + ringInset,
                                  width - ringInset * 2, height - ringInset * 2, spinAngle + 30 + i * 120, 60);
                    }
                }
                g.setColor(0, 255, 0);
                for (int i = 0; i < 3; i++) {
                    int width;
                    int height;
                    if (selectedUnit.width > 1) {
                        width = selectedUnit.width * TILE_SIZE;
                        height = selectedUnit.height * TILE_SIZE / 2;
                    } else {
                        width = 32;
                        height = 16;
                    }
                    g.drawArc(selectedUnit.posX - width / 2 - camX + GRID_POSITION_X,
                              selectedUnit.posY - height / 2 - camY + GRID_POSITION_Y, width, height,
                              spinAngle + i * 120, 60);
                }
                spinAngle += 8;
                if (spinAngle == 360) {
                    spinAngle = 0;
                }
            }
        }
    }

    /** Drawing the possible movement path. */
    public final void drawPathHighlight(Graphics g) {
        if (sideControl[currentSide] == 0 && inBattle && orderQueue.size() <= 0) {
            if (!commandMenu.active) {
                switch (commandMenu.focusedItem.kind) {
                    case 0:
                    case 1:
                        for (int y = 0; y < pathCosts.length; y++) {
                            for (int x = 0; x < pathCosts[0].length; x++) {
                                if (pathCosts[y][x] < shownReach) {
                                    g.drawImage(tileImages[202], (x + gridOriginXBase) * TILE_SIZE - camX + GRID_POSITION_X, (y + gridOriginYBase) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                                } else if (pathCosts[y][x] == shownReach) {
                                    g.drawImage(tileImages[203], (x + gridOriginXBase) * TILE_SIZE - camX + GRID_POSITION_X, (y + gridOriginYBase) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                                }
                            }
                        }
                        break;
                    default:
                        for (int y = 0; y < pathCosts.length; y++) {
                            for (int x = 0; x < pathCosts[0].length; x++) {
                                if (collision[y + gridOriginYBase][x + gridOriginXBase] != 1) {
                                    if (Math.abs(selectedUnit.posX / TILE_SIZE - gridOriginXBase - x) + Math.abs(selectedUnit.posY / TILE_SIZE - gridOriginYBase - y) <= shownReach) {
                                        Unit occupant;
                                        if ((occupant = unitAt(x + gridOriginXBase, y + gridOriginYBase)) == null) {
                                            g.setClip((x + gridOriginXBase) * TILE_SIZE - camX + GRID_POSITION_X,
                                                      (y + gridOriginYBase) * TILE_SIZE - camY + GRID_POSITION_Y, TILE_SIZE, TILE_SIZE);
                                            g.drawImage(tileImages[202], (x + gridOriginXBase) * TILE_SIZE - camX + GRID_POSITION_X,
                                                        (y + gridOriginYBase) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                                        } else {
                                            g.setClip((x + gridOriginXBase) * TILE_SIZE - camX + GRID_POSITION_X,
                                                      (y + gridOriginYBase) * TILE_SIZE - camY + GRID_POSITION_Y, TILE_SIZE, TILE_SIZE);
                                            g.drawImage(tileImages[202], (x + gridOriginXBase) * TILE_SIZE - camX + GRID_POSITION_X,
                                                        (y + gridOriginYBase) * TILE_SIZE - camY + GRID_POSITION_Y, 0);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                g.setClip(0, 0, 128, 160);
                if (shownReach < fullReach) {
                    ++shownReach;
                }
                if (shownReach > fullReach) {
                    --shownReach;
                }
            }
        }
    }

	public final void drawPath(Graphics graphics) {
		if (showCursor && selectedUnit.targetPath != null && !commandMenu.active) {
			int tileX = selectedUnit.posX / TILE_SIZE;
			int tileY = selectedUnit.posY / TILE_SIZE;
			for (int step = 0; step < selectedUnit.targetPath.length; step += 2) {
				tileX += selectedUnit.targetPath[step];
				tileY += selectedUnit.targetPath[step + 1];
				// the marker shows whether the tile is within the unit's movement range
				if (pathCosts[tileY - gridOriginYBase][tileX - gridOriginXBase] <= selectedUnit.getStat(2)) {
					markerFrame = 258;
				} else {
					markerFrame = 259;
				}
				if (markerIndex == step / 2) {
					markerFrame += 2;
				}
				graphics.drawImage(tileImages[markerFrame], tileX * TILE_SIZE + 8 + GRID_POSITION_X - camX, tileY * TILE_SIZE + 8 + GRID_POSITION_Y - camY, 3);
			}
			markerIndex++;
			if (markerIndex >= selectedUnit.targetPath.length / 2) {
				markerIndex = 0;
			}
		}
	}

	public final int[] createShadowMask(Image image, boolean inverted) {
		int w = image.getWidth();
		int h = image.getHeight();
		int pixelCount = w * h;
		int[] result = new int[w * h];
		Image scratchImage = Image.createImage(w, h);
		Graphics gc = scratchImage.getGraphics();
		gc.drawImage(image, 0, 0, 0);
		scratchImage.getRGB(result, 0, w, 0, 0, w, h);
		int backgroundColor = result[0];
		if (inverted) {
			for (int i = 0; i < pixelCount; ++i) {
				if (result[i] != backgroundColor) {
					result[i] = 0;
				} else {
					result[i] = 1761607680;
				}
			}
		} else {
			for (int i = 0; i < pixelCount; ++i) {
				if (result[i] == backgroundColor) {
					result[i] = 0;
				} else {
					result[i] = 1761607680;
				}
			}
		}

		return result;
	}

	public final Unit findPartyUnit(int unitId) {
		Unit found = null;
		for (int i = 0; i < activeParty.size(); i++) {
			if (((Unit) activeParty.elementAt(i)).characterId == unitId) {
				found = (Unit) activeParty.elementAt(i);
				break;
			}
		}
		return found;
	}

	public final boolean checkTriggers() {
		int[] itemCounts = new int[41];
		int goldFound = 0;
		for (int i = 0; i < triggerAreas.size(); i++) {
			// area: script id, left, top, right, bottom; ids below 300 need their flag set
			int[] area = (int[]) triggerAreas.elementAt(i);
			if ((area[0] >= 300 || eventFlags[area[0]] == 1) && player.posX >= area[1]
					&& player.posX <= area[3] && player.posY >= area[2] && player.posY <= area[4]) {
				beginScript(area[0]);
				return true;
			}
		}
		for (int i = chestList.size() - 1; i >= 0; i--) {
			int[] chest = (int[]) chestList.elementAt(i);
			if (player.posX >= chest[1] && player.posX <= chest[1] + 32 && player.posY >= chest[2] && player.posY <= chest[2] + 32) {
				openedChests[chest[0]] = 1;
				chestList.removeElementAt(i);
				// contents start at index 4; negative entries are gold
				for (int k = 4; k < chest.length; k++) {
					if (chest[k] >= 0) {
						addItem(chest[k]);
						itemCounts[chest[k]]++;
					} else {
						goldFound -= chest[k];
					}
				}
				partyGold += goldFound;
				if (chest[3] >= 0) {
					pendingScript = chest[3];
				}
				draw(bufferGraphics);
				applyColorFilter(bufferGraphics, 6, 6, 6, 60);
				needsRedraw = false;
				popupScreen.showRewards(goldFound, 0, itemCounts, null);
				popupScreen.enterScreen();
				return false;
			}
		}
		return false;
	}

	public final void addItem(int itemId) {
		if (itemId < 36) {
			equipmentItems.addElement(new Item(itemId));
			return;
		}
		if (itemId < 41) {
			gemItems.addElement(new Item(itemId));
			return;
		}
		itemList.addElement(new Item(itemId));
	}

	public final void beginScript(int scriptId) {
		for (int i = 0; i < sceneScripts.size(); i++) {
			scriptOps = (int[]) sceneScripts.elementAt(i);
			if (scriptOps[0] == scriptId) {
				break;
			}
			scriptOps = null;
		}
		if (scriptOps != null) {
			for (int i = 0; i < actorList.size(); i++) {
				((Unit) actorList.elementAt(i)).moving = false;
			}
			this.scriptId = scriptId;
			opIndex = 0;
			int pos = 1;
			int count = 0;
			while (pos < scriptOps.length) {
				pos += Constants.opLengths[scriptOps[pos]];
				count++;
			}
			opOffsets = new int[count];
			int offset = 1;
			for (int i = 0; i < opOffsets.length; i++) {
				opOffsets[i] = offset;
				offset += Constants.opLengths[scriptOps[offset]];
			}
			gameState = 9;
		}
	}

	public final void runScriptStep() {
		int pos = opOffsets[opIndex];
		switch (scriptOps[pos]) {
			case 0:
				eventFlags[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
				break;
			case 1:
				if (this.questStates[scriptOps[pos + 1]] != 3 && this.questStates[scriptOps[pos + 1]] != 2) {
					this.questStates[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
					showHint((byte) 8);
				}
				break;
			case 2:
				if (this.activeActor == null) {
					this.activeActor = findActor(scriptOps[pos + 1]);
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					int targetX = scriptOps[pos + 4] * TILE_SIZE;
					int targetY = scriptOps[pos + 5] * TILE_SIZE;
					Unit origin;
					if ((origin = findActor(scriptOps[pos + 2])) != null) {
						targetX += origin.posX;
						targetY += origin.posY;
					}
					// mode 1 keeps the actor's row, mode 2 keeps its column
					if (scriptOps[pos + 3] == 1) {
						targetY = this.activeActor.posY;
					}
					if (scriptOps[pos + 3] == 2) {
						targetX = this.activeActor.posX;
					}
					int minX = Math.max(Math.min(this.activeActor.posX / TILE_SIZE, targetX / TILE_SIZE) - 5, 0);
					int minY = Math.max(Math.min(this.activeActor.posY / TILE_SIZE, targetY / TILE_SIZE) - 5, 0);
					int maxX = Math.min(Math.max(this.activeActor.posX / TILE_SIZE, targetX / TILE_SIZE) + 5, mapWidth);
					int maxY = Math.min(Math.max(this.activeActor.posY / TILE_SIZE, targetY / TILE_SIZE) + 5, mapHeight);
					int areaWidth = maxX - minX;
					int areaHeight = maxY - minY;
					this.activeActor.unmarkOccupied();
					initGrids(minX, minY, areaWidth, areaHeight);
					this.activeActor.tileX = this.activeActor.posX / TILE_SIZE;
					this.activeActor.tileY = this.activeActor.posY / TILE_SIZE;
					computeReachable(this.activeActor);
					this.activeActor.boundedToView = (scriptOps[pos + 7] & 2) != 0;
					this.activeActor.path = buildPath(targetX / TILE_SIZE, targetY / TILE_SIZE);
					if ((scriptOps[pos + 7] & 1) != 0) {
						// skip ahead to the first path tile near the visible screen
						int tileX = this.activeActor.tileX;
						int tileY = this.activeActor.tileY;
						int viewLeft = camX / TILE_SIZE - this.activeActor.width - 2;
						int viewRight = (camX + 128) / TILE_SIZE + this.activeActor.width + 2;
						int viewTop = camY / TILE_SIZE - this.activeActor.height - 2;
						int viewBottom = (camY + 160) / TILE_SIZE + this.activeActor.height + 2;
						for (int step = 0; step < this.activeActor.path.length; step += 2) {
							tileX += this.activeActor.path[step];
							tileY += this.activeActor.path[step + 1];
							if (tileX >= viewLeft && tileX <= viewRight && tileY >= viewTop && tileY <= viewBottom) {
								if (step > 0) {
									this.activeActor.tileX = tileX;
									this.activeActor.tileY = tileY;
									this.activeActor.placeOnTile();
									byte[] rest = new byte[this.activeActor.path.length - step];
									System.arraycopy(this.activeActor.path, step, rest, 0, rest.length);
									this.activeActor.path = rest;
								}
								break;
							}
						}
					}
					this.activeActor.setPath(this.activeActor.path);
					this.activeActor.updateGrid();
					this.activeActor.stepDelay = scriptOps[pos + 6];
				}
				scriptRunning = true;
				if (this.activeActor.path != null) {
					return;
				}
				scriptRunning = false;
				this.activeActor.unmarkOccupied();
				this.activeActor.boundedToView = false;
				this.activeActor = null;
				break;
			case 3:
				dialogScreen.sceneId = scriptOps[pos + 1];
				dialogScreen.enterScreen();
				break;
			case 4:
				if (quakeStartTime != 0L) {
					if (System.currentTimeMillis() - quakeStartTime > 100 * scriptOps[pos + 1]) {
						addSprite(new Message(180));
						quakeStartTime = 0L;
						quakeOffsetX = 0;
						quakeOffsetY = 0;
						break;
					}
				} else {
					quakeStartTime = System.currentTimeMillis();
				}
				quakeOffsetX = randomInt(16) - 8;
				quakeOffsetY = randomInt(16) - 8;
				return;
			case 5:
				{
					Enumeration enumeration = actorList.elements();
					Unit unit;
					do {
						if (!enumeration.hasMoreElements()) {
							opIndex++;
							return;
						}
					} while ((unit = (Unit) enumeration.nextElement()).characterId != scriptOps[pos + 1]);
					unit.unmarkOccupied();
					unit.team = 0;
					nonPartyUnits.removeElement(unit);
					if (unit.characterId == 3) {
						activeParty.insertElementAt(unit, 2);
					} else {
						activeParty.addElement(unit);
					}
					if (unit.primaryItem != null) {
						equipmentItems.addElement(unit.primaryItem);
					}
					if (unit.secondaryItem != null) {
						equipmentItems.addElement(unit.secondaryItem);
					}
					groupStates[unit.group] = 2;
					break;
				}
			case 6:
				{
					byte[] flags;
					switch (scriptOps[pos + 1]) {
						case 1:
							flags = this.questStates;
							break;
						default:
							flags = eventFlags;
							break;
					}
					// on mismatch skip to the next op 17 or 9
					if (flags[scriptOps[pos + 2]] != (byte) scriptOps[pos + 3]) {
						int op;
						do {
							opIndex++;
						} while ((op = scriptOps[opOffsets[opIndex]]) != 17 && op != 9);
					}
					break;
				}
			case 7:
				{
					Enumeration enumeration = activeParty.elements();
					Unit unit;
					do {
						if (!enumeration.hasMoreElements()) {
							opIndex++;
							return;
						}
					} while ((unit = (Unit) enumeration.nextElement()).characterId != scriptOps[pos + 1]);
					unit.team = 1;
					activeParty.removeElement(unit);
					nonPartyUnits.addElement(unit);
					equipmentItems.removeElement(unit.primaryItem);
					equipmentItems.removeElement(unit.secondaryItem);
					groupStates[unit.group] = 0;
					break;
				}
			case 8:
				eventFlags[scriptId] = 0;
				break;
			case 10:
				leaveGameState();
				worldMapScreen.committedPos = worldMapScreen.hoverPos = currentLocation + 1;
				worldMapScreen.enterScreen();
				return;
			case 11:
				gameState = 5;
				leaveGameState();
				currentLocation = scriptOps[pos + 1];
				entryPoint = scriptOps[pos + 2];
				enterGameState();
				return;
			case 12:
				{
					byte newState = (byte) scriptOps[pos + 2];
					byte group = (byte) scriptOps[pos + 1];
					if (groupStates[group] != 2) {
						groupStates[group] = newState;
						if (newState == 2) {
							Object previous = null;
							for (int i = nonPartyUnits.size() - 1; i >= 0; i--) {
								Unit unit;
								if ((unit = (Unit) nonPartyUnits.elementAt(i)).group == group) {
									nonPartyUnits.removeElementAt(i);
									unit.unmarkOccupied();
								}
							}
						}
					}
					break;
				}
			case 13:
				openedChests[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
				break;
			case 14:
				openLocations[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
				break;
			case 15:
				{
					tryShowTip(scriptOps[pos + 1]);
					break;
				}
			case 16:
				{
					Unit unit;
					if ((unit = findActor(scriptOps[pos + 1])) != null) {
						unit.facing = (byte) scriptOps[pos + 2];
					}
					break;
				}
			case 17:
				{
					int op;
					do {
						opIndex++;
					} while ((op = scriptOps[opOffsets[opIndex]]) != 9);
					break;
				}
			case 18:
				{
					int x = scriptOps[pos + 1];
					int y = scriptOps[pos + 2];
					Enumeration enumeration = activeParty.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						(unit = (Unit) enumeration.nextElement()).unmarkOccupied();
						placeAt(unit, x, y);
						camX = 0;
						camY = 0;
						unit.initHistory();
					}
					break;
				}
			case 19:
				{
					int actorId = scriptOps[pos + 1];
					int occupy = scriptOps[pos + 2];
					int includeInvisible = scriptOps[pos + 3];
					Enumeration enumeration = actorList.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						if ((unit = (Unit) enumeration.nextElement()).characterId == actorId && (includeInvisible == 1 || !unit.invisible)) {
							if (occupy == 1) {
								unit.markOccupied();
								continue;
							}
							unit.unmarkOccupied();
						}
					}
					break;
				}
			case 20:
				{
					int actorId = scriptOps[pos + 1];
					int includeInvisible = scriptOps[pos + 2];
					Enumeration enumeration = actorList.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						if ((unit = (Unit) enumeration.nextElement()).characterId == actorId && (includeInvisible == 1 || !unit.invisible)) {
							unit.invisible = false;
							unit.dead = false;
						}
					}
					break;
				}
			case 21:
				{
					int actorId = scriptOps[pos + 1];
					Enumeration enumeration = actorList.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						if ((unit = (Unit) enumeration.nextElement()).characterId == actorId) {
							unit.aggressive = true;
							unit.alerted = true;
							alarmKind = unit.kind;
						}
					}
					break;
				}
			case 22:
				battlePending = true;
				break;
			default:
				break;
		}
		opIndex++;
	}

	public final Unit findActor(int actorId) {
		Unit found = null;
		for (int i = 0; i < actorList.size(); i++) {
			if (((Unit) actorList.elementAt(i)).characterId == actorId) {
				found = (Unit) actorList.elementAt(i);
				break;
			}
		}
		return found;
	}

	public final void showGameOver(int textIndex) {
		loaderScreen.requestTiles(171, 171);
		loaderScreen.enterScreen();
		draw(bufferGraphics);
		applyColorFilter(bufferGraphics, 4, 0, 0, 100);
		bufferGraphics.drawImage(tileImages[171], 64, 50, 3);
		BitmapFont.setGraphics(bufferGraphics);
		gameFont.drawString(textTable.labels[textIndex], 64, 130, 17);
		gameState = 102;
		renderFrame();
		flushGraphics();
	}

	public final void fillGrid(int x, int y, byte value, int size) {
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				try {
					mapAux[row + y][col + x] = value;
				} catch (Exception e) {}
			}
		}
	}

	public final int readShort(byte[] data, int offset) {
		return data[offset] + (data[1 + offset] << 8);
	}

	public final int getPixelSize() {
		return 4;
	}

	public final void writeInt(int value, byte[] data, int offset) {
		writeIntRaw(value, data, offset);
	}

	public final int readInt(byte[] data, int offset) {
		return readIntRaw(data, offset);
	}

	// little-endian, stored with the sign bit flipped
	public final int readIntRaw(byte[] data, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int b;
			if ((b = data[offset + i]) < 0) {
				b += 256;
			}
			value += b << i * 8;
		}
		return value - Integer.MIN_VALUE;
	}

	public final void writeIntRaw(int value, byte[] data, int offset) {
		int bits = value + Integer.MIN_VALUE;
		for (int i = 0; i < 4; i++) {
			data[offset + i] = (byte) (bits & 0xff);
			bits >>= 8;
		}
	}

	public final long readLong(byte[] data, int offset) {
		long value = 0L;
		for (int i = 0; i < 8; i++) {
			long b;
			if ((b = data[offset + i]) < 0L) {
				b += 256L;
			}
			value += b << i * 8;
		}
		return value - Long.MIN_VALUE;
	}

	public final void writeLong(long value, byte[] data, int offset) {
		long bits = value + Long.MIN_VALUE;
		for (int i = 0; i < 8; i++) {
			data[offset + i] = (byte) (int) (bits & 0xffL);
			bits >>= 8;
		}
	}

	public final void recordFrame(int[] pixels) {
		if (thumbnailRow == 0) {
			thumbnailData = new byte[2268 * getPixelSize()];
		}
		// every third call stores a row of 42 samples, taking every third pixel
		if (thumbnailRow % 3 == 0) {
			int pixelSize = getPixelSize();
			int offset = thumbnailRow / 3 * 42 * pixelSize;
			for (int i = 0; i < 42; i++) {
				writeInt(pixels[i * 3], thumbnailData, offset);
				offset += pixelSize;
			}
		}
		thumbnailRow++;
	}

	public final void restoreFrame(byte[] data) {
		if (thumbnailPixels == null) {
			thumbnailPixels = new int[2268];
		}
		int offset = 0;
		for (int row = 0; row < 54; row++) {
			for (int col = 0; col < 42; col++) {
				thumbnailPixels[row * 42 + col] = readInt(data, offset);
				offset += getPixelSize();
			}
		}
	}

	public final byte[] serializeItems() {
		byte[] data = new byte[8 + gemItems.size() * Item.recordSize() + 4 + equipmentItems.size() * Item.recordSize() + 4 + itemList.size() * Item.recordSize()];
		int offset = 0;
		writeIntRaw(partyGold, data, 0);
		offset += 4;
		writeIntRaw(gemItems.size(), data, 4);
		offset += 4;
		for (int i = 0; i < gemItems.size(); i++) {
			((Item) gemItems.elementAt(i)).save(data, offset, this);
			offset += Item.recordSize();
		}
		writeIntRaw(equipmentItems.size(), data, offset);
		offset += 4;
		for (int i = 0; i < equipmentItems.size(); i++) {
			((Item) equipmentItems.elementAt(i)).save(data, offset, this);
			offset += Item.recordSize();
		}
		writeIntRaw(itemList.size(), data, offset);
		offset += 4;
		for (int i = 0; i < itemList.size(); i++) {
			((Item) itemList.elementAt(i)).save(data, offset, this);
			offset += Item.recordSize();
		}
		return data;
	}

	public final byte[] serializeProgress() {
		byte[] data = new byte[1 * questStates.length + 1 * eventFlags.length + 8 * levelSeeds.length + 1 * openedChests.length + 1 * groupStates.length
				+ 1 * openLocations.length + 1 * tipsShown.length + 4 + 1 + 8];
		int offset = 0;
		for (int i = 0; i < questStates.length; i++) {
			data[offset] = questStates[i];
			offset++;
		}
		for (int i = 0; i < eventFlags.length; i++) {
			data[offset] = eventFlags[i];
			offset++;
		}
		for (int i = 0; i < levelSeeds.length; i++) {
			writeLong(levelSeeds[i], data, offset);
			offset += 8;
		}
		for (int i = 0; i < openedChests.length; i++) {
			data[offset] = openedChests[i];
			offset++;
		}
		for (int i = 0; i < groupStates.length; i++) {
			data[offset] = groupStates[i];
			offset++;
		}
		for (int i = 0; i < openLocations.length; i++) {
			data[offset] = openLocations[i];
			offset++;
		}
		for (int i = 0; i < tipsShown.length; i++) {
			data[offset] = tipsShown[i];
			offset++;
		}
		writeIntRaw(currentLocation, data, offset);
		offset += 4;
		data[offset] = (byte) (inLocation ? 1 : 0);
		offset++;
		// add the time played since the last update
		playTime += clockBase - playTimeMark;
		playTimeMark = clockBase;
		writeLong(playTime, data, offset);
		return data;
	}

	public final void loadItems(byte[] data) {
		int offset = 0;
		partyGold = readIntRaw(data, 0);
		offset += 4;
		int keyItemCount = readIntRaw(data, 4);
		offset += 4;
		gemItems.removeAllElements();
		for (int i = 0; i < keyItemCount; i++) {
			Item item = new Item();
			item.load(data, offset, this);
			offset += Item.recordSize();
			gemItems.addElement(item);
		}
		int equipmentCount = readIntRaw(data, offset);
		offset += 4;
		equipmentItems.removeAllElements();
		for (int i = 0; i < equipmentCount; i++) {
			Item item = new Item();
			item.load(data, offset, this);
			offset += Item.recordSize();
			equipmentItems.addElement(item);
		}
		int consumableCount = readIntRaw(data, offset);
		offset += 4;
		itemList.removeAllElements();
		for (int i = 0; i < consumableCount; i++) {
			Item item = new Item();
			item.load(data, offset, this);
			offset += Item.recordSize();
			itemList.addElement(item);
		}
	}

    public final byte[] serializeUnits() {
        int size = 4;
        Enumeration enumeration = this.activeParty.elements();
        while (enumeration.hasMoreElements()) {
            size += ((Unit) enumeration.nextElement()).byteSize();
        }
        byte[] data = new byte[size];
        int offset = 0;
        writeIntRaw(this.activeParty.size(), data, offset);
        offset += 4;
        Unit unit;
        for (enumeration = this.activeParty.elements(); enumeration.hasMoreElements(); offset += unit.byteSize()) {
            unit = (Unit) enumeration.nextElement();
            unit.save(data, offset);
        }
        return data;
    }

    public final void loadUnits(byte[] data) {
        int offset = 0;
        int count = readIntRaw(data, offset);
        offset += 4;
        this.activeParty.removeAllElements();
        for (int i = 0; i < count; i++) {
            Unit unit = new Unit();
            unit.load(data, offset);
            offset += unit.byteSize();
            this.activeParty.addElement(unit);
        }
        if (this.activeParty.size() > 0) {
            this.player = (Unit) this.activeParty.elementAt(0);
        }
    }

    public final byte[] serializeEnemies() {
        int size = 4;
        Enumeration enumeration = this.nonPartyUnits.elements();
        while (enumeration.hasMoreElements()) {
            size += ((Unit) enumeration.nextElement()).byteSize();
        }
        byte[] data = new byte[size];
        int offset = 0;
        writeIntRaw(this.nonPartyUnits.size(), data, offset);
        offset += 4;
        Unit unit;
        for (enumeration = this.nonPartyUnits.elements(); enumeration.hasMoreElements(); offset += unit.byteSize()) {
            unit = (Unit) enumeration.nextElement();
            unit.save(data, offset);
        }
        return data;
    }

    public final void loadEnemies(byte[] data) {
        int offset = 0;
        int count = readIntRaw(data, offset);
        offset += 4;
        this.nonPartyUnits.removeAllElements();
        for (int i = 0; i < count; i++) {
            Unit unit = new Unit();
            unit.load(data, offset);
            offset += unit.byteSize();
            this.nonPartyUnits.addElement(unit);
        }
    }

    public final void loadProgress(byte[] data) {
        int offset = 0;
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < levelSeeds.length; i++) {
            levelSeeds[i] = readLong(data, offset);
            offset += 8;
        }
        for (int i = 0; i < openedChests.length; i++) {
            openedChests[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < groupStates.length; i++) {
            groupStates[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < openLocations.length; i++) {
            openLocations[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < tipsShown.length; i++) {
            tipsShown[i] = data[offset];
            offset++;
        }
        currentLocation = readIntRaw(data, offset);
        offset += 4;
        inLocation = (data[offset] != 0);
        offset++;
        playTime = readLong(data, offset);
        playTimeMark = clockBase;
    }

    public final void saveRecords() {
        RecordStore db = null;
        try {
            // every record is made before the old save is deleted
            byte[] itemsRecord = serializeItems();
            byte[] progressRecord = serializeProgress();
            byte[] partyRecord = serializeUnits();
            byte[] enemyRecord = serializeEnemies();
            // summary of the slot, read back by loadSlotSummary
            int offset = 0;
            byte[] slotSummary = new byte[25];
            writeIntRaw(inLocation ? currentLocation : 200, slotSummary, offset);
            offset += 4;
            writeIntRaw(partyGold, slotSummary, offset);
            offset += 4;
            slotSummary[offset] = (byte) (player.getStat(8) + 1);
            offset++;
            writeLong(playTime, slotSummary, offset);
            offset += 8;
            writeLong(System.currentTimeMillis(), slotSummary, offset);
            try {
                RecordStore.deleteRecordStore("" + systemSettings[0]);
            } catch (Exception exception) {
            }
            db = RecordStore.openRecordStore("" + systemSettings[0], true);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.setRecord(1, itemsRecord, 0, itemsRecord.length);
            db.setRecord(2, progressRecord, 0, progressRecord.length);
            db.setRecord(3, partyRecord, 0, partyRecord.length);
            db.setRecord(4, enemyRecord, 0, enemyRecord.length);
            db.setRecord(5, thumbnailData, 0, thumbnailData.length);
            db.setRecord(6, slotSummary, 0, slotSummary.length);
            db.setRecord(7, layoutChoices, 0, layoutChoices.length);
        } catch (Exception exception) {
        } finally {
            closeStore(db);
        }
        saveSystemRecord();
    }

    public final void loadRecords() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("" + systemSettings[0], false);
            byte[] loadedItems = db.getRecord(1);
            loadItems(loadedItems);
            byte[] loadedProgress = db.getRecord(2);
            loadProgress(loadedProgress);
            savedPartyData = db.getRecord(3);
            savedNonPartyData = db.getRecord(4);
            layoutChoices = db.getRecord(7);
            if (layoutChoices == null) layoutChoices = new byte[0];
        } catch (Exception exception) {
        } finally {
            closeStore(db);
        }
        if (inLocation) {
            gameState = 5;
            enterGameState();
        } else {
            inBattle = false; // a battle left for a map save is over
            loadUnits(savedPartyData);
            worldMapScreen.enterScreen();
        }
        savedNonPartyData = null;
        savedPartyData = null;
        saveSystemRecord();
    }

    public final void resetState() {
        playTime = 0L;
        playTimeMark = clockBase;
        gemItems.removeAllElements();
        equipmentItems.removeAllElements();
        activeParty.removeAllElements();
        activeParty.addElement(
                this.player = new Unit(0, 0, 0, 0, (byte) 1, false,
                10000, 10000, 10000));
        this.player.team = 0;
        if (this.player.primaryItem != null) {
            equipmentItems.addElement(this.player.primaryItem);
            int i = 0;
            while (i < this.player.primaryItem.slotCount) {
                if (this.player.primaryItem.slots[i] != null) {
                    this.player.primaryItem.slots[i] = null;
                }
                i++;
            }
        }
        if (this.player.secondaryItem != null) {
            equipmentItems.addElement(this.player.secondaryItem);
            int i = 0;
            while (i < this.player.secondaryItem.slotCount) {
                if (this.player.secondaryItem.slots[i] != null) {
                    this.player.secondaryItem.slots[i] = null;
                }
                i++;
            }
        }
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = 0;
        }
        questStates[0] = 1;
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = 1;
        }
        eventFlags[10] = 2;
        eventFlags[7] = 2;
        eventFlags[9] = 2;
        eventFlags[3] = 2;
        eventFlags[4] = 2;
        eventFlags[11] = 2;
        eventFlags[15] = 2;
        eventFlags[12] = 2;
        eventFlags[23] = 2;
        eventFlags[19] = 2;
        eventFlags[18] = 2;
        eventFlags[22] = 2;
        eventFlags[21] = 2;
        eventFlags[37] = 2;
        eventFlags[39] = 2;
        eventFlags[43] = 2;
        eventFlags[59] = 2;
        eventFlags[57] = 2;
        for (int i = 73; i <= 99; i++) {
            eventFlags[i] = 2;
        }
        eventFlags[137] = 2;
        for (int i = 160; i <= 168; i++) {
            eventFlags[i] = 2;
        }
        for (int i = 0; i < levelSeeds.length; i++) {
            levelSeeds[i] = 0;
        }
        for (int i = 0; i < openedChests.length; i++) {
            openedChests[i] = 0;
        }
        for (int i = 0; i < groupStates.length; i++) {
            groupStates[i] = 1;
        }
        groupStates[0] = 0;
        groupStates[1] = 0;
        groupStates[5] = 0;
        groupStates[3] = 0;
        groupStates[4] = 0;
        groupStates[7] = 0;
        groupStates[9] = 0;
        groupStates[10] = 0;
        groupStates[17] = 0;
        groupStates[19] = 0;
        groupStates[49] = 0;
        groupStates[20] = 0;
        groupStates[48] = 0;
        groupStates[34] = 0;
        groupStates[21] = 0;
        groupStates[22] = 0;
        groupStates[25] = 0;
        groupStates[23] = 0;
        groupStates[24] = 0;
        groupStates[29] = 0;
        groupStates[27] = 0;
        groupStates[28] = 0;
        groupStates[30] = 0;
        groupStates[31] = 0;
        groupStates[32] = 0;
        groupStates[33] = 0;
        for (int i = 0; i < 13; i++) {
            openLocations[i] = 0;
        }
        openLocations[0] = 1;
        openLocations[1] = 1;
        openLocations[2] = 1;
        for (int i = 0; i <= 16; i++) {
            tipsShown[i] = 0;
        }
        currentLocation = 0;
        entryPoint = 0;
        layoutChoices = new byte[0];
        gameState = 5;
    }

    public final void loadSlotSummary(int slot) {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("" + slot, false);
            restoreFrame(db.getRecord(5));
            byte[] data = db.getRecord(6);
            int infoOffset = 0;
            int savedLocation = readIntRaw(data, 0);
            if (savedLocation == 200) {
                slotInfoLines[0] = textTable.lines[13];
            } else if (savedLocation >= 0) {
                slotInfoLines[0] = textTable.sceneNames[savedLocation + 1];
            } else {
                slotInfoLines[0] = textTable.labels[0];
            }
            infoOffset += 4;
            slotInfoLines[1] = "" + readIntRaw(data, infoOffset);
            infoOffset += 4;
            slotInfoLines[2] = "" + data[infoOffset];
            infoOffset++;
            long totalSeconds = readLong(data, infoOffset) / 1000L;
            infoOffset += 8;
            int seconds = (int) totalSeconds % 60;
            long totalMinutes = totalSeconds / 60L;
            int minutes = (int) totalMinutes % 60;
            int hours = (int) totalMinutes / 60;
            slotInfoLines[3] = "" + (hours < 10 ? "0" : "") + hours + (minutes < 10 ? ":0" : ":") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(readLong(data, infoOffset)));
            slotInfoLines[4] = "" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(11) + ":" + calendar.get(12);
        } catch (Exception exception) {
            thumbnailPixels = null;
        } finally {
            closeStore(db);
        }
    }

    public static final void closeStore(RecordStore db) {
        try {
            db.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public final void loadSystemRecord() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", false);
            systemSettings = db.getRecord(1);
            comboDone = db.getRecord(2);
            db.closeRecordStore();
            if (systemSettings.length != 4 || systemSettings[1] != 10 || comboDone.length != keyCombos.length) {
                createSystemRecord();
            }
            volume = systemSettings[2];
        } catch (Exception exception) {
            closeStore(db);
            createSystemRecord();
            volume = systemSettings[2];
        }
    }

    public final void saveSystemRecord() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", false);
            systemSettings[1] = 10;
            db.setRecord(1, systemSettings, 0, systemSettings.length);
            db.setRecord(2, comboDone, 0, comboDone.length);
        } catch (Exception exception) {
        } finally {
            closeStore(db);
        }
    }

    public final void createSystemRecord() {
        try {
            RecordStore.deleteRecordStore("system");
        } catch (Exception exception) {
        }
        for (int i = 0; i <= 4; i++) {
            try {
                RecordStore.deleteRecordStore("" + i);
            } catch (Exception exception) {
            }
        }
        systemSettings = new byte[4];
        systemSettings[0] = -1;
        systemSettings[1] = 10;
        systemSettings[2] = 100;
        systemSettings[3] = 1;
        comboDone = new byte[keyCombos.length];
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", true);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.setRecord(1, systemSettings, 0, systemSettings.length);
            db.setRecord(2, comboDone, 0, comboDone.length);
        } catch (Exception exception) {
        } finally {
            closeStore(db);
        }
    }

    public final void startScene(int slot, int entrance) {
        this.endTriggered = false;
        this.sceneEntryIndex = entrance;
        hintTimer = 0;
        sceneSprites.removeAllElements();
        orderQueue.removeAllElements();
        inBattle = false;
        battlePending = false;
        triggerAreas.removeAllElements();
        sceneScripts.removeAllElements();
        actorList.removeAllElements();
        nonPartyUnits.removeAllElements();
        chestList.removeAllElements();
        for (int i = 0; i < fieldTileMask.length; i++) {
            fieldTileMask[i] = 0;
        }
        if (slot < 0) {
            // negative slots are not read from a map resource
            loadLevel(slot, this.sceneEntryIndex);
            mapWidth = this.collision[0].length;
            mapHeight = this.collision.length;
            for (int i = 64; i <= 82; i++) {
                fieldTileMask[i] = 1;
            }
            for (int i = 16; i <= 25; i++) {
                fieldTileMask[i] = 1;
            }
            for (int i = 3; i <= 11; i++) {
                fieldTileMask[i] = 1;
            }
        } else {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/res/" + (slot + 1) + ".map"));
            int offset = 0;
            byte[] data = new byte[4];
            try {
                int i = 0;
                while (i < 4) {
                    data[i] = is.readByte();
                    i++;
                }
            } catch (Exception exception) {
            }
            mapWidth = readShort(data, offset);
            offset += 2;
            mapHeight = readShort(data, offset);
            mapGrid = new byte[mapHeight][mapWidth];
            this.mapAux = new byte[mapHeight][mapWidth];
            this.collision = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    try {
                        mapGrid[row][col] = (byte) (is.readByte() - 128);
                    } catch (Exception exception) {
                    }
                    this.markCollision(row, col);
                    mapGrid[row][col] = tileTypes[mapGrid[row][col]];
                    fieldTileMask[mapGrid[row][col]] = 1;
                }
            }
            try {
                is.close();
            } catch (Exception exception) {
            }
            if (fieldTileMask[49] != 0) {
                fieldTileMask[60] = 1;
                fieldTileMask[62] = 1;
            }
            if (fieldTileMask[50] != 0) {
                fieldTileMask[61] = 1;
                fieldTileMask[62] = 1;
            }
            if (fieldTileMask[36] != 0) {
                for (int i = 1; i < 8; i++) {
                    fieldTileMask[36 + i] = 1;
                }
            }
            for (int i = 16; i <= 25; i++) {
                fieldTileMask[i] = 1;
            }
            for (int i = 3; i <= 11; i++) {
                fieldTileMask[i] = 1;
            }
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    if (mapGrid[row][col] == 27) {
                        fillGrid(col, row, (byte) 27, 3);
                    }
                    if (mapGrid[row][col] == 36) {
                        fillGrid(col, row, (byte) 36, 2);
                    }
                }
            }
            loadSceneData(slot);
            switch (slot) {
                case 0:
                    setupStageA();
                    break;
                case 1:
                    setupStageB();
                    break;
                case 2:
                    setupStageC();
                    break;
                case 3:
                    setupStageD();
                    break;
                case 4:
                    setupStageE();
                    break;
                case 5:
                    setupStageF();
                    break;
                case 6:
                    setupStageG();
                    break;
                case 7:
                    setupStageH();
                    break;
                case 8:
                    setupStageI();
                    break;
                case 9:
                    setupStageJ();
                    break;
                case 10:
                    setupStageK();
                    break;
                case 11:
                    setupStageL();
                    break;
                default:
                    break;
            }
            int[][] templates = chestTable[slot];
            for (int i = 0; i < templates.length; i++) {
                if (openedChests[templates[i][0]] == 0) {
                    chestList.addElement(templates[i]);
                }
            }
        }
        sideCount = 2;
        this.sideControl = new byte[]{0, 1};
        battleRandom = new Random(System.currentTimeMillis());
        if (savedNonPartyData != null) {
            loadEnemies(savedNonPartyData);
        }
        if (slot == 8) {
            int i = randomInt(30) + 5;
            int j = randomInt(55) + 2;
            Unit unit;
            Enumeration enumeration;
            for (enumeration = nonPartyUnits.elements(); enumeration.hasMoreElements();) {
                unit = (Unit) enumeration.nextElement();
                if (unit.characterId == 10) {
                    placeAt(unit, i, j);
                    break;
                }
            }
            i = ((Unit) nonPartyUnits.lastElement()).posX / TILE_SIZE;
            j = ((Unit) nonPartyUnits.lastElement()).posY / TILE_SIZE;
            int[] data = {119, (i - 10) * TILE_SIZE, (j - 12) * TILE_SIZE, (i + 10) * TILE_SIZE, (j + 12) * TILE_SIZE};
            triggerAreas.addElement(data);
        }
        if (savedPartyData == null) {
            Enumeration enumeration = activeParty.elements();
            while (enumeration.hasMoreElements()) {
                Unit unit = (Unit) enumeration.nextElement();
                unit.posX = spawnTileX * TILE_SIZE;
                unit.posY = spawnTileY * TILE_SIZE;
                unit.facing = startFacing;
            }
        } else {
            loadUnits(savedPartyData);
        }
        camX = player.posX - 64;
        camY = player.posY - 80;
        Enumeration enumeration = activeParty.elements();
        while (enumeration.hasMoreElements()) {
            actorList.addElement((Unit) enumeration.nextElement());
        }
        enumeration = nonPartyUnits.elements();
        while (enumeration.hasMoreElements()) {
            actorList.addElement((Unit) enumeration.nextElement());
        }
        for (enumeration = activeParty.elements(); enumeration.hasMoreElements();) {
            ((Unit) enumeration.nextElement()).initHistory();
        }
        Unit unit;
        for (enumeration = actorList.elements(); enumeration.hasMoreElements();) {
            unit = (Unit) enumeration.nextElement();
            if (!unit.dead) {
                unit.update();
                fieldTileMask[spriteData[unit.kind][0]] = 1;
                fieldTileMask[spriteData[unit.kind][1]] = 1;
                fieldTileMask[spriteData[unit.kind][2]] = 1;
                fieldTileMask[spriteData[unit.kind][3]] = 1;
            }
            fieldTileMask[spriteData[unit.kind][8]] = 1;
        }
        if (chestList.size() > 0) {
            fieldTileMask[279] = 1;
        }
        fieldTileMask[63] = 1;
        boundsMinX = 0;
        boundsMinY = 0;
        boundsMaxX = mapWidth;
        boundsMaxY = mapHeight;
        cameraLeadX = 16 * player.getDx(player.facing);
        cameraLeadY = 16 * player.getDy(player.facing);
        Building.beginRegister();
        for (enumeration = actorList.elements(); enumeration.hasMoreElements();) {
            unit = (Unit) enumeration.nextElement();
            unit.spriteOffsetX = 24;
            unit.spriteOffsetY = 24;
            unit.spriteWidth = 48;
            unit.spriteHeight = 48;
            unit.addToRegister();
        }
        Building.endRegister();
    }

    public final void loadSceneData(int slot) {
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/res/scenes.pak"));
            // skip the three lists of every earlier scene
            while (slot > 0) {
                slot--;
                for (int row = 0; row < 3; row++) {
                    int count = is.readInt();
                    while (count > 0) {
                        count--;
                        int len = is.readInt();
                        while (len > 0) {
                            len--;
                            is.readInt();
                        }
                    }
                }
            }
            int count = is.readInt();
            sceneScripts.removeAllElements();
            while (count > 0) {
                count--;
                int[] data = new int[is.readInt()];
                int i = 0;
                while (i < data.length) {
                    data[i] = is.readInt();
                    i++;
                }
                sceneScripts.addElement(data);
            }
            count = is.readInt();
            triggerAreas.removeAllElements();
            while (count > 0) {
                count--;
                int[] data = new int[is.readInt()];
                int i = 0;
                while (i < data.length) {
                    data[i] = is.readInt();
                    i++;
                }
                triggerAreas.addElement(data);
            }
            if (savedNonPartyData == null) {
                count = is.readInt();
                this.nonPartyUnits.removeAllElements();
                while (count > 0) {
                    count--;
                    int[] data = new int[is.readInt()];
                    int i = 0;
                    while (i < data.length) {
                        data[i] = is.readInt();
                        i++;
                    }
                    if (groupStates[data[0]] != 2) {
                        Unit unit = new Unit(data[1], data[2], data[3], data[4], (byte) data[0], data[5] != 0,
                                data[6], data[7], data[8]);
                        if (data.length > 9) {
                            unit.facing = data[9];
                        }
                        this.nonPartyUnits.addElement(unit);
                    }
                }
            }
            is.close();
        } catch (Exception exception) {
        }
    }

public final void setupStageA()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=34;
      spawnTileY=24;
      startFacing=(byte)0;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=22;
      spawnTileY=5;
      startFacing=(byte)3;


    break;

    case 2:

      // player starting coordinate
      spawnTileX=3;
      spawnTileY=24;
      startFacing=(byte)1;

    break;
  }

}

public final void setupStageB()
{
  switch (sceneEntryIndex)
  {
    case 0:
      // player starting coordinate
      spawnTileX=28;
      spawnTileY=37;
      startFacing=(byte)2;
    
    break;

    case 1:

      // player starting coordinate
      spawnTileX=32;
      spawnTileY=7;
      startFacing=(byte)0;

    break;

    case 2:

      // player starting coordinate
      spawnTileX=33;
      spawnTileY=28;
      startFacing=(byte)0;

    break;
  }

}

public final void setupStageC()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=5;
      spawnTileY=35;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=40;
      spawnTileY=28;
      startFacing=(byte)0;

    break;
  }

  addSprite(new Message(180000));
  addSprite(new Message(180000));
}

public final void setupStageD()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=10;
      spawnTileY=47;
      startFacing=(byte)2;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=40;
      spawnTileY=40;
      startFacing=(byte)1;

    break;
  }

  addSprite(new Message(180000));
  addSprite(new Message(180000));
}

public final void setupStageE()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=4;
      spawnTileY=29;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=43;
      spawnTileY=31;
      startFacing=(byte)0;

    break;
  }
}

public final void setupStageF()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=3;
      spawnTileY=40;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=2;
      spawnTileY=15;
      startFacing=(byte)0;

    break;
  }

}

public final void setupStageG()
{
  int j;

  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=2;
      spawnTileY=19;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=25;
      spawnTileY=20;
      startFacing=(byte)0;

    break;
  }

  // choose once which entry of each group is left out
  if (layoutChoices.length==0)
  {
    layoutChoices=new byte[5];

    layoutChoices[0]=(byte) randomInt(3);
    layoutChoices[1]=(byte) randomInt(2);
    layoutChoices[2]=(byte) randomInt(4);
    layoutChoices[3]=(byte) randomInt(3);
    layoutChoices[4]=(byte) randomInt(4);
  }

  int blockers[][];

  blockers = new int[][]{
    {68,   128, 384 , 144,432},
    {68,   128, 512 , 144,576},
    {68,   128, 640 , 144,704}
    };

  for(j=0; j<blockers.length; j++)
  {
    // add not selected
    if (layoutChoices[0]!=j)
      triggerAreas.addElement(blockers[j]);
  }


  int doors[][];

  doors = new int[][]{
    {69,   288, 112 , 304,  192},
    {69,   272, 528 , 304,  592}
    };

  for(j=0; j<doors.length; j++)
  {
    // add not selected
    if (layoutChoices[1]!=j)
      triggerAreas.addElement(doors[j]);
  }

  int xwalls[][];

  xwalls = new int[][]{
    {70,   448, 32 , 464,  96},
    {70,   448, 192 , 464, 256},
    {70,   448, 336 , 464, 400},
    {70,   448, 560 , 464, 624}
    };

  for(j=0; j<xwalls.length; j++)
  {
    // add not selected
    if (layoutChoices[2]!=j)
      triggerAreas.addElement(xwalls[j]);
  }

  int yellowkeys[][];

  yellowkeys = new int[][]{
    {71,  608,   224,  624,  288},
    {71,  608,   368,  624,  432},
    {71,  608,   624,  624,  688}
    };

  for(j=0; j<yellowkeys.length; j++)
  {
    // add not selected
    if (layoutChoices[3]!=j)
      triggerAreas.addElement(yellowkeys[j]);
  }

    addSprite(new Message(180000));
}

public final void setupStageH()
{
  switch (sceneEntryIndex)
  {
    case 0:
      // player starting coordinate
      spawnTileX=25;
      spawnTileY=10;
      startFacing=(byte)1;

    break;

    case 1:
      // player starting coordinate
      spawnTileX=4;
      spawnTileY=18;
      startFacing=(byte)0;

    break;
  }

  addSprite(new Message(180000));
  addSprite(new Message(180000));
}

public final void setupStageI()
{
  switch (sceneEntryIndex)
  {
    case 0:
      // player starting coordinate
      spawnTileX=55;
      spawnTileY=15;
      startFacing=(byte)1;

    break;

    case 1:
      // player starting coordinate
      spawnTileX=8;
      spawnTileY=5;
      startFacing=(byte)0;

    break;

    case 2:
      // player starting coordinate
      spawnTileX=36;
      spawnTileY=29;
      startFacing=(byte)0;

    break;
  }
  
  addSprite(new Message(180000));
}

public final void setupStageJ()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=52;
      spawnTileY=6;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=4;
      spawnTileY=6;
      startFacing=(byte)0;

    break;

    case 2:

      // player starting coordinate
      spawnTileX=48;
      spawnTileY=52;
      startFacing=(byte)0;

    break;
  }
}

public final void setupStageK()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=52;
      spawnTileY=52;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=40;
      spawnTileY=13;
      startFacing=(byte)0;

    break;
  }
}

public final void setupStageL()
{
  switch (sceneEntryIndex)
  {
    case 0:

      // player starting coordinate
      spawnTileX=2;
      spawnTileY=57;
      startFacing=(byte)1;

    break;

    case 1:

      // player starting coordinate
      spawnTileX=53;
      spawnTileY=56;
      startFacing=(byte)0;

    break;
  }

  addSprite(new Message(180000));
}

// mark the surrounding area of the specified object
public final void markCollision(int tileRow, int tileCol)
{
  switch (tileTypes[mapGrid[tileRow][tileCol]])
  {
    case ' ':
      collision[tileRow][tileCol-1]=1;
      collision[tileRow][tileCol+4]=1;
      break;

    case '!':
      collision[tileRow][tileCol]=1;
      if ((tileCol+1) < mapWidth)
        collision[tileRow][tileCol+1]=1;
      break;

    case '#':

      // cells outside the map are skipped
      try
      {
        collision[tileRow-1][tileCol-2]=1;
        collision[tileRow-1][tileCol-1]=1;
        collision[tileRow-1][tileCol]=1;
        collision[tileRow-1][tileCol+1]=1;

        collision[tileRow][tileCol-2]=1;
        collision[tileRow][tileCol-1]=1;
        collision[tileRow][tileCol]=1;
        collision[tileRow][tileCol+1]=1;

      }
      catch(Exception e)
      {

      }

      break;

    case '$':

      collision[tileRow][tileCol]=1;

      if ((tileCol+1) < collision[0].length)
        collision[tileRow][tileCol+1]=1;

      if ((tileRow+1) < collision.length)
      {
        collision[tileRow+1][tileCol]=1;

        if ((tileCol+1) < collision[0].length)
          collision[tileRow+1][tileCol+1]=1;
      }

      break;

    case ',':
      collision[tileRow][tileCol]=1;
      collision[tileRow][tileCol+1]=1;
      collision[tileRow][tileCol+2]=1;
      break;

    case '.':
      collision[tileRow][tileCol]=1;
      break;

    case '/':
      collision[tileRow][tileCol]=1;
      if ((tileCol+1) < mapWidth)
        collision[tileRow][tileCol+1]=1;
      if ((tileCol+2) < mapWidth)
        collision[tileRow][tileCol+2]=1;

      break;

    case '0':
      if (tileRow > 0)
      {
        collision[tileRow][tileCol]=1;
        collision[tileRow][tileCol+3]=1;
      }
      if ((tileRow-1) > 0)
      {
        collision[tileRow-1][tileCol]=1;
        collision[tileRow-1][tileCol+1]=1;
        collision[tileRow-1][tileCol+2]=1;
        collision[tileRow-1][tileCol+3]=1;
      }
      break;

    case '1':
    case '2':
    case '3':
    case '4':
    case '5':
      collision[tileRow][tileCol]=1;
      break;

    case '6':

      collision[tileRow][tileCol-1]=1;
      collision[tileRow][tileCol]=1;
      collision[tileRow][tileCol+1]=1;
      collision[tileRow][tileCol+2]=1;

      collision[tileRow+1][tileCol-1]=1;
      collision[tileRow+1][tileCol]=1;
      collision[tileRow+1][tileCol+1]=1;
      collision[tileRow+1][tileCol+2]=1;

      collision[tileRow+2][tileCol-1]=1;
      collision[tileRow+2][tileCol]=1;
      collision[tileRow+2][tileCol+1]=1;
      collision[tileRow+2][tileCol+2]=1;
      break;

    case '7':

      collision[tileRow-2][tileCol]=1;
      collision[tileRow-2][tileCol+1]=1;

      collision[tileRow-1][tileCol-2]=1;
      collision[tileRow-1][tileCol-1]=1;
      collision[tileRow-1][tileCol]=1;
      collision[tileRow-1][tileCol+1]=1;
      collision[tileRow-1][tileCol+2]=1;

      collision[tileRow][tileCol-3]=1;
      collision[tileRow][tileCol-2]=1;
      collision[tileRow][tileCol-1]=1;
      collision[tileRow][tileCol]=1;
      collision[tileRow][tileCol+1]=1;
      collision[tileRow][tileCol+2]=1;

      collision[tileRow+1][tileCol-2]=1;
      collision[tileRow+1][tileCol-1]=1;
      collision[tileRow+1][tileCol]=1;
      break;

    case '8':

      collision[tileRow][tileCol]=1;
      collision[tileRow][tileCol+1]=1;
      collision[tileRow][tileCol+2]=1;

      collision[tileRow+1][tileCol-1]=1;
      collision[tileRow+1][tileCol]=1;
      collision[tileRow+1][tileCol+1]=1;
      collision[tileRow+1][tileCol+2]=1;
      break;

    case '9':

      collision[tileRow-1][tileCol-1]=1;
      collision[tileRow-1][tileCol]=1;
      collision[tileRow-1][tileCol+1]=1;

      collision[tileRow][tileCol-1]=1;
      collision[tileRow][tileCol]=1;
      collision[tileRow][tileCol+1]=1;
      collision[tileRow][tileCol+2]=1;

      collision[tileRow+1][tileCol-1]=1;
      collision[tileRow+1][tileCol]=1;
      collision[tileRow+1][tileCol+1]=1;
      collision[tileRow+1][tileCol+2]=1;
      break;

    case ':':

      collision[tileRow-1][tileCol-1]=1;
      collision[tileRow-1][tileCol]=1;
      collision[tileRow-1][tileCol+1]=1;

      collision[tileRow][tileCol-1]=1;
      collision[tileRow][tileCol]=1;
      collision[tileRow][tileCol+1]=1;
      break;

    case ';':

      collision[tileRow-1][tileCol]=1;
      collision[tileRow][tileCol]=1;
      collision[tileRow+1][tileCol]=1;

      collision[tileRow-2][tileCol-1]=1;
      collision[tileRow-1][tileCol-1]=1;
      collision[tileRow][tileCol-1]=1;


      collision[tileRow-2][tileCol-2]=1;
      collision[tileRow-1][tileCol-2]=1;
      collision[tileRow][tileCol-2]=1;

      collision[tileRow-2][tileCol-3]=1;
      collision[tileRow-1][tileCol-3]=1;
      collision[tileRow][tileCol-3]=1;

      collision[tileRow-1][tileCol+1]=1;
      collision[tileRow][tileCol+1]=1;
      collision[tileRow+1][tileCol+1]=1;

      collision[tileRow-1][tileCol+2]=1;
      collision[tileRow][tileCol+2]=1;
      collision[tileRow+1][tileCol+2]=1;

      collision[tileRow][tileCol+3]=1;

      break;

    default: break;
  }

  // tile 42 always blocks its own cell
  if (mapGrid[tileRow][tileCol]==42)
    collision[tileRow][tileCol]=1;
}

// move object to the nearest free spot around its current tile
public final void snapToFreeSpot(final Unit obj)
{
  placeAt(obj,obj.tileX,obj.tileY);
}

// place object on the nearest free spot around the specified location
public final void placeAt(final Unit obj, int destTileX, int destTileY)
{
  final byte p[]=findFreeSpot(obj,destTileX,destTileY);

  obj.tileX=p[0];
  obj.tileY=p[1];

  obj.placeOnTile();
}

// locate the first free spot - if none found, just return 0,0
public final byte[] findFreeSpot(final Unit obj, int originTileX, int originTileY)
{
  int searchRadius;

  int x,y;

  final byte[] freeSpot={(byte)0,(byte)0};

  int x_left=originTileX;
  int x_right=originTileX;
  int y_top=originTileY;
  int y_bottom=originTileY;

  int cellDx,cellDy;
  int objWidth=obj.width;
  int objHeight=obj.height;
  boolean isFree;

  // search surrounding area
  for (searchRadius=0; searchRadius<100; searchRadius++)
  {
    for (y=y_top; y<=y_bottom; y++)
    {
      for (x=x_left; x<=x_right; x++)
      {
        if (((Math.abs(y-originTileY)+Math.abs(x-originTileX))==searchRadius))
        {
          isFree=true;

          for (cellDy=0; cellDy<objHeight && isFree; cellDy++)
          {
            for (cellDx=0; cellDx<objWidth && isFree; cellDx++)
            {
              // occupied cell
              if (collision[y+cellDy][x+cellDx]!=0)
                isFree=false;
            }
          }

          if (isFree)
          {
            freeSpot[0]=(byte)x;
            freeSpot[1]=(byte)y;

            return freeSpot;
          }
        }
      }
    }

    x_left=Math.max(x_left-1,0);
    y_top=Math.max(y_top-1,0);

    x_right=Math.min(x_right+1,collision[0].length-1);
    y_bottom=Math.min(y_bottom+1,collision.length-1);
  }

  return freeSpot;
}

// block the area covered by each large object of the object map
public final void markObjectAreas(byte[][] grid, byte[][] objects)
{
  int width=objects[0].length;
  int height=objects.length;

  for (int y=0; y<height; y++)
  {
    for (int x=0; x<width; x++)
    {
      switch (objects[y][x])
      {
        case 17:
          fillArea(grid,x-3,y-4,4,5);
          break;

        case 19:
          fillArea(grid,x-1,y-3,2,4);
          break;

        case 20:
          fillArea(grid,x-2,y-2,3,3);
          break;

        case 22:
          fillArea(grid,x-2,y-2,3,3);
          grid[y-2][x-2]=0;
          break;

        default: break;
      }
    }
  }
}

// set a rectangle of cells to 1, skipping cells outside the grid
public final void fillArea(byte[][] grid, int x1, int y1, int width, int height)
{
  int x2=x1+width;
  int y2=y1+height;

  for (int y=y1; y<y2; y++)
  {
    for (int x=x1; x<x2; x++)
    {
      try
      {
        grid[y][x]=1;
      }
      catch(Exception e)
      {

      }
    }
  }
}

// builds a random lattice of linked rooms on a rows x columns grid and
// repeats until at least minRooms rooms remain
public final int generateMap(int rows, int columns, int minRooms, int maxRooms)
{
  int x;
  int y;
  int k;

  int roll;

  int roomCount;

  boolean found;
  boolean changed;

  do
  {
    // per cell: 0 room flag, 1-2 x range, 3-4 y range,
    // 5 west, 6 north, 7 east, 8 south link, 9 reached, 10 visited
    dungeonRooms=new int[rows][columns][14];

    for (y=0; y<rows; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (Math.abs(dungeonRandom.nextInt()%100)<60)
        {
          dungeonRooms[y][x][0]=1;

          // x1
          roll=Math.abs(dungeonRandom.nextInt()%3);
          dungeonRooms[y][x][1]=roll;

          // x2
          roll=Math.abs(dungeonRandom.nextInt()%(3-dungeonRooms[y][x][1]));
          dungeonRooms[y][x][2]=dungeonRooms[y][x][1]+2+roll+x*6;

          // x1 + column
          dungeonRooms[y][x][1]+=x*6;

          // y1
          roll=Math.abs(dungeonRandom.nextInt()%1);
          dungeonRooms[y][x][3]=roll+1;

          // y2
          roll=Math.abs(dungeonRandom.nextInt()%(2-dungeonRooms[y][x][3]));
          dungeonRooms[y][x][4]=dungeonRooms[y][x][3]+3+roll+y*6;

          // y1 + row
          dungeonRooms[y][x][3]+=y*6;

          dungeonRooms[y][x][5]=-1;

          for (k=-1; x+k>=0; k--)
          {
            // if room in the left exists
            if (dungeonRooms[y][x+k][0]!=0)
            {
              // set west link
              roll=Math.abs(dungeonRandom.nextInt()%(dungeonRooms[y][x][4]-dungeonRooms[y][x][3]-2+1));

              dungeonRooms[y][x][5]=(dungeonRooms[y][x][3]+roll);
              dungeonRooms[y][x+k][7]=dungeonRooms[y][x][5];

              if (dungeonRooms[y][x+k][3]>dungeonRooms[y][x+k][7])
                dungeonRooms[y][x+k][3]=dungeonRooms[y][x+k][7];

              if (dungeonRooms[y][x+k][4]<dungeonRooms[y][x+k][7]+2)
                dungeonRooms[y][x+k][4]=dungeonRooms[y][x+k][7]+2;

              break;
            }
          }

          dungeonRooms[y][x][6]=-1;

          for (k=-1; y+k>=0; k--)
          {
            // if room exists at the north
            if (dungeonRooms[y+k][x][0]!=0)
            {
              // set north link
              roll=Math.abs(dungeonRandom.nextInt()%(dungeonRooms[y][x][2]-dungeonRooms[y][x][1]-1+1));

              dungeonRooms[y][x][6]=(dungeonRooms[y][x][1]+roll);
              dungeonRooms[y+k][x][8]=dungeonRooms[y][x][6];

              if (dungeonRooms[y+k][x][1]>dungeonRooms[y+k][x][8])
                dungeonRooms[y+k][x][1]=dungeonRooms[y+k][x][8];

              if (dungeonRooms[y+k][x][2]<dungeonRooms[y+k][x][8]+1)
                dungeonRooms[y+k][x][2]=dungeonRooms[y+k][x][8]+1;

              break;
            }
          }

          // east and south
          dungeonRooms[y][x][7]=-1;
          dungeonRooms[y][x][8]=-1;
        }
      }
    }

    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        // if not empty
        if (dungeonRooms[y][x][0]!=0)
        {
          // if no connections
          if ((dungeonRooms[y][x][5]<0) &&
              (dungeonRooms[y][x][7]<0) &&
              (dungeonRooms[y][x][8]<0) &&
              (dungeonRooms[y][x][6]<0))
          {
            // erase room
            dungeonRooms[y][x][0]=0;
          }
        }
      }
    }

    // delete some east or south connections
    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        // if not empty and both east and south connections exist
        if ((dungeonRooms[y][x][0]!=0) && (dungeonRooms[y][x][7]>=0) && (dungeonRooms[y][x][8]>=0))
        {
          // probability of deletion
          if (Math.abs(dungeonRandom.nextInt()%100)<40)
          {
            // random way
            roll=Math.abs(dungeonRandom.nextInt()%2);

            // east
            if (roll!=0)
            {
              for (k=1; dungeonRooms[y][x+k][0]==0; k++);

              // disconnect
              dungeonRooms[y][x][7]=-1;
              dungeonRooms[y][x+k][5]=-1;
            }
            // south
            else
            {
              for (k=1; dungeonRooms[y+k][x][0]==0; k++);

              // disconnect
              dungeonRooms[y][x][8]=-1;
              dungeonRooms[y+k][x][6]=-1;
            }
          }
        }
      }
    }

    // mark the first room as reached
    found=false;

    for (y=0; y<rows && !found; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (dungeonRooms[y][x][0]!=0)
        {
          dungeonRooms[y][x][9]=1;

          found=true;
          break;
        }
      }
    }

    // spread through the links until nothing changes
    do
    {
      changed=false;

      for (y=0; y<rows; y++)
      {
        for (x=0; x<columns; x++)
        {
          // if room is reached and not visited
          if ((dungeonRooms[y][x][0]!=0) && (dungeonRooms[y][x][9]!=0) && (dungeonRooms[y][x][10]==0))
          {
            changed=true;

            dungeonRooms[y][x][10]=1;

            // check left
            if (dungeonRooms[y][x][5]>=0)
            {
              for (k=-1; dungeonRooms[y][x+k][0]==0; k--);

              dungeonRooms[y][x+k][9]=1;
            }

            // check right
            if (dungeonRooms[y][x][7]>=0)
            {
              for (k=1; dungeonRooms[y][x+k][0]==0; k++);

              dungeonRooms[y][x+k][9]=1;
            }

            // check up
            if (dungeonRooms[y][x][6]>=0)
            {
              for (k=-1; dungeonRooms[y+k][x][0]==0; k--);

              dungeonRooms[y+k][x][9]=1;
            }

            // check down
            if (dungeonRooms[y][x][8]>=0)
            {
              for (k=1; dungeonRooms[y+k][x][0]==0; k++);

              dungeonRooms[y+k][x][9]=1;
            }
          }
        }
      }
    }
    while (changed);

    // erase rooms that were not reached
    for (y=0; y<rows; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (dungeonRooms[y][x][9]==0)
        {
          dungeonRooms[y][x][0]=0;
        }
      }
    }

    // count how many rooms exist
    roomCount=0;

    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        if (dungeonRooms[y][x][0]!=0)
        {
          roomCount++;
        }
      }
    }
  }
  while (roomCount<minRooms);

  return roomCount;
}

    public final byte[][] buildCollisionGrid(int roomRowCount, int roomColCount, int offsetX, int offsetY, int width, int height) {
        byte[][] grid = new byte[height - offsetY][width - offsetX];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                grid[i][j] = 1;
            }
        }
        for (int gridRoomRow = 0; gridRoomRow < roomRowCount; gridRoomRow++) {
            for (int gridRoomCol = 0; gridRoomCol < roomColCount; gridRoomCol++) {
                if (dungeonRooms[gridRoomRow][gridRoomCol][0] == 0) continue;
                for (int k = dungeonRooms[gridRoomRow][gridRoomCol][3]; k <= dungeonRooms[gridRoomRow][gridRoomCol][4]; k++) {
                    for (int m = dungeonRooms[gridRoomRow][gridRoomCol][1]; m <= dungeonRooms[gridRoomRow][gridRoomCol][2]; m++) {
                        grid[k - offsetY][m - offsetX] = 0;
                    }
                }
                if (dungeonRooms[gridRoomRow][gridRoomCol][5] >= 0) {
                    int westCol = gridRoomCol;
                    while (dungeonRooms[gridRoomRow][westCol - 1][0] == 0) {
                        --westCol;
                    }
                    for (int p = 0; p < 2; ++p) {
                        for (int q = westCol * 6; q < dungeonRooms[gridRoomRow][gridRoomCol][1]; ++q) {
                            grid[dungeonRooms[gridRoomRow][gridRoomCol][5] + p - offsetY][q - offsetX] = 0;
                        }
                    }
                }
                if (dungeonRooms[gridRoomRow][gridRoomCol][6] >= 0) {
                    int northRow = gridRoomRow;
                    while (dungeonRooms[northRow - 1][gridRoomCol][0] == 0) {
                        --northRow;
                    }
                    for (int p = 0; p < 1; ++p) {
                        for (int q = northRow * 6; q < dungeonRooms[gridRoomRow][gridRoomCol][3]; ++q) {
                            grid[q - offsetY][dungeonRooms[gridRoomRow][gridRoomCol][6] + p - offsetX] = 0;
                        }
                    }
                }
                if (dungeonRooms[gridRoomRow][gridRoomCol][7] >= 0) {
                    for (int p = 0; p < 2; ++p) {
                        for (int q = dungeonRooms[gridRoomRow][gridRoomCol][2]; q < (gridRoomCol + 1) * 6; ++q) {
                            grid[dungeonRooms[gridRoomRow][gridRoomCol][7] + p - offsetY][q - offsetX] = 0;
                        }
                    }
                }
                if (dungeonRooms[gridRoomRow][gridRoomCol][8] >= 0) {
                    for (int p = 0; p < 1; ++p) {
                        for (int q = dungeonRooms[gridRoomRow][gridRoomCol][4]; q < (gridRoomRow + 1) * 6; ++q) {
                            grid[q - offsetY][dungeonRooms[gridRoomRow][gridRoomCol][8] + p - offsetX] = 0;
                        }
                    }
                }
            }
        }
        return grid;
    }

    public final void buildLayers() {
        int lastRow = 0;
        int lastCol = 0;
        int cols = layerData[0][0].length - 1;
        int rows = layerData[0].length - 1;
        layerData[1] = new byte[rows + 1][cols + 1];
        for (int row = 1; row <= rows - 1; row++) {
            for (int col = 1; col <= cols - 1; col++) {
                if (layerData[0][row][col] == 0) {
                    if (layerData[0][row + 1][col] == 0) {
                        layerData[1][row][col] = 32;
                    }
                    continue;
                }
                if (layerData[0][row + 1][col] == 0) {
                    layerData[1][row][col] = (byte) (layerData[1][row][col] | 8);
                }
                if (layerData[0][row][col + 1] == 0) {
                    layerData[1][row][col] = (byte) (layerData[1][row][col] | 1);
                }
                if (layerData[0][row][col - 1] == 0) {
                    layerData[1][row][col] = (byte) (layerData[1][row][col] | 4);
                }
                if (layerData[0][row - 1][col] != 0) continue;
                layerData[1][row][col] = (byte) (layerData[1][row][col] | 0x10);
            }
        }
        layerData[2] = new byte[(rows + 1) * 3][(cols + 1) * 3];
        layerData[3] = new byte[(rows + 1) * 3][(cols + 1) * 3];
        for (int row = 0; row <= rows; row++) {
            for (int col = 0; col <= cols; col++) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        layerData[2][row * 3 + i][col * 3 + j] = layerData[0][row][col];
                    }
                }
                switch (layerData[1][row][col]) {
                    case 32: {
                        layerData[3][row * 3 + 1][col * 3 + 1] = 10;
                        break;
                    }
                    default: {
                        if ((layerData[1][row][col] & 8) != 0) {
                            if (Math.abs(dungeonRandom.nextInt() % 100) < 20) {
                                if (dungeonRandom.nextInt() > 0) {
                                    layerData[3][row * 3 + 1][col * 3 + 1] = 5;
                                } else {
                                    layerData[3][row * 3 + 1][col * 3 + 1] = 6;
                                }
                            } else {
                                layerData[3][row * 3 + 1][col * 3 + 1] = (byte) (Math.max(0, Math.abs(dungeonRandom.nextInt() % 3) - 1) + 3);
                            }
                            layerData[3][(row - 1) * 3 + 2][col * 3 + 1] = 7;
                        }
                        if ((layerData[1][row][col] & 1) != 0) {
                            layerData[3][(row - 1) * 3 + 1][col * 3 + 2] = 1;
                        }
                        if ((layerData[1][row][col] & 4) != 0) {
                            layerData[3][(row - 1) * 3 + 1][col * 3] = 2;
                        }
                        if ((layerData[1][row][col] & 0x10) == 0) break;
                        layerData[3][(row - 1) * 3][col * 3 + 1] = 8;
                    }
                }
            }
        }
        lastRow = rows * 3;
        lastCol = cols * 3;
        for (int row = 3; row <= lastRow; row++) {
            for (int col = 0; col <= lastCol; col++) {
                if (layerData[2][row][col] == 0) continue;
                layerData[2][row - 1][col] = layerData[2][row][col];
                layerData[2][row - 2][col] = layerData[2][row][col];
                layerData[2][row - 3][col] = layerData[2][row][col];
            }
        }
    }

    public final void loadLevel(int levelId, int entranceIndex) {
        layerData = new byte[5][][];
        int internalId = -levelId - 1;
        int roomRows = levelBounds[internalId][0];
        int roomCols = levelBounds[internalId][1];
        if (levelSeeds[internalId] == 0L) {
            levelSeeds[internalId] = System.currentTimeMillis();
        }
        dungeonRandom = new Random(levelSeeds[internalId]);
        if (internalId != 11) {
            this.generateMap(roomRows, roomCols, levelBounds[internalId][2], levelBounds[internalId][3]);
            int minX = roomCols * 6;
            int maxX = 0;
            int minY = roomRows * 6;
            int maxY = 0;
            for (int roomRow = 0; roomRow < roomRows; roomRow++) {
                for (int roomCol = 0; roomCol < roomCols; roomCol++) {
                    if (dungeonRooms[roomRow][roomCol][0] == 0) continue;
                    minX = Math.min(minX, dungeonRooms[roomRow][roomCol][1]);
                    maxX = Math.max(maxX, dungeonRooms[roomRow][roomCol][2]);
                    minY = Math.min(minY, dungeonRooms[roomRow][roomCol][3]);
                    maxY = Math.max(maxY, dungeonRooms[roomRow][roomCol][4]);
                }
            }
            minX -= 2;
            minY -= 2;
            maxX += 3;
            maxY += 3;
            layerData[0] = buildCollisionGrid(roomRows, roomCols, minX, minY, maxX, maxY);
            buildLayers();

            int[] roomsInRow = new int[roomRows];
            int[] roomsInCol = new int[roomCols];
            for (int roomRow = 0; roomRow < roomRows; roomRow++) {
                for (int roomCol = 0; roomCol < roomCols; roomCol++) {
                    if (dungeonRooms[roomRow][roomCol][0] == 0) continue;
                    roomsInRow[roomRow]++;
                    roomsInCol[roomCol]++;
                }
            }

            // dungeonRooms[..][..][11], [12] and [13] mark cells already holding a marker, a decoration or a pickup
            int pickedRoomCol = 0;
            int pickedRoomRow = 0;
            int exitScriptId = 300;
            int ptrIdx = 0;
            int exitIndex = 0;
            int exitKind = dungeonExits[internalId][ptrIdx++];
            while (exitKind != 0) {
                boolean searching = true;
                boolean exitA = dungeonExits[internalId][ptrIdx++] == 0 ? false : true;
                int doorX;
                int doorY;
                if (exitA) { // marker at the bottom edge of a random cell, searched from the last row up
                    for (int roomRow = roomRows - 1; roomRow >= 0 && searching; roomRow--) {
                        int cnt;
                        if ((cnt = roomsInRow[roomRow]) <= 0) continue;
                        int pickCountdown = Math.abs(this.dungeonRandom.nextInt() % cnt) + 1;
                        for (int roomCol = 0; roomCol < roomCols && searching; roomCol++) {
                            if (dungeonRooms[roomRow][roomCol][0] != 0 && dungeonRooms[roomRow][roomCol][11] == 0) {
                                --pickCountdown;
                            }
                            if (pickCountdown != 0) continue;
                            dungeonRooms[roomRow][roomCol][11] = 1;
                            roomsInRow[roomRow]--;
                            pickedRoomCol = roomCol;
                            pickedRoomRow = roomRow;
                            searching = false;
                        }
                    }

                    int x = 3 * (dungeonRooms[pickedRoomRow][pickedRoomCol][1] + (dungeonRooms[pickedRoomRow][pickedRoomCol][2] - dungeonRooms[pickedRoomRow][pickedRoomCol][1]) / 2 - minX);
                    int y = 3 * (dungeonRooms[pickedRoomRow][pickedRoomCol][4] - minY);
                    doorX = x;
                    doorY = y - 1;
                    ++x;
                    y -= 2;
                    layerData[3][y][x] = 15;

                    if (exitIndex == entranceIndex) {
                        spawnTileX = doorX + 1;
                        spawnTileY = doorY - 1;
                        startFacing = 2;
                    }
                } else { // marker at the top edge of a random cell, searched from the first row down
                    for (int roomRow = 0; roomRow < roomRows && searching; roomRow++) {
                        int cnt;
                        if ((cnt = roomsInRow[roomRow]) <= 0) continue;
                        int pickCountdown = Math.abs(this.dungeonRandom.nextInt() % cnt) + 1;
                        for (int roomCol = 0; roomCol < roomCols && searching; roomCol++) {
                            if (dungeonRooms[roomRow][roomCol][0] != 0 && dungeonRooms[roomRow][roomCol][11] == 0) {
                                --pickCountdown;
                            }
                            if (pickCountdown != 0) continue;
                            dungeonRooms[roomRow][roomCol][11] = 1;
                            roomsInRow[roomRow]--;
                            pickedRoomCol = roomCol;
                            pickedRoomRow = roomRow;
                            searching = false;
                        }
                    }
                    int x = 3 * (dungeonRooms[pickedRoomRow][pickedRoomCol][1] + (dungeonRooms[pickedRoomRow][pickedRoomCol][2] - dungeonRooms[pickedRoomRow][pickedRoomCol][1]) / 2 - minX);
                    int y = 3 * (dungeonRooms[pickedRoomRow][pickedRoomCol][3] - minY);
                    doorX = x;
                    doorY = y;
                    ++x;
                    y -= 2;
                    layerData[3][y][x] = 9;
                    if (exitIndex == entranceIndex) {
                        spawnTileX = doorX + 1;
                        spawnTileY = doorY + 2 + 1;
                        startFacing = 3;
                    }
                }
                switch (exitKind) {
                    case -1: {
                        int[] exitData = new int[] { exitScriptId, 10 };
                        ptrIdx++;
                        sceneScripts.addElement(exitData);
                        break;
                    }
                    case 1: {
                        int[] exitData = new int[] { exitScriptId, 11, dungeonExits[internalId][ptrIdx], dungeonExits[internalId][ptrIdx + 1] };
                        ptrIdx += 2;
                        sceneScripts.addElement(exitData);
                        break;
                    }
                }
                int[] exitData = new int[] { exitScriptId, doorX * TILE_SIZE, doorY * TILE_SIZE, (doorX + 3) * TILE_SIZE, (doorY + 1) * TILE_SIZE };
                triggerAreas.addElement(exitData);
                ++exitScriptId;
                exitKind = dungeonExits[internalId][ptrIdx++];
                ++exitIndex;
            }
            for (int roomRow = roomRows - 1; roomRow >= 0; roomRow--) {
                int cnt = roomsInRow[roomRow];
                for (int roomCol = 0; roomCol < roomCols; roomCol++) {
                    if (dungeonRooms[roomRow][roomCol][0] == 0 || dungeonRooms[roomRow][roomCol][11] != 0 || dungeonRooms[roomRow][roomCol][12] != 0) continue;
                    if (20 > Math.abs(this.dungeonRandom.nextInt() % 100)) {
                        dungeonRooms[roomRow][roomCol][12] = 1;
                        roomsInRow[roomRow]--;
                        int x = 3 * (dungeonRooms[roomRow][roomCol][1] - minX)
                                + 3 * Math.abs(this.dungeonRandom.nextInt() % (dungeonRooms[roomRow][roomCol][2] - dungeonRooms[roomRow][roomCol][1] - 1)) + 2;
                        int y = 3 * (dungeonRooms[roomRow][roomCol][3] - minY)
                                + 3 * Math.abs(this.dungeonRandom.nextInt() % (dungeonRooms[roomRow][roomCol][4] - dungeonRooms[roomRow][roomCol][3] - 1)) + 2;
                        layerData[3][y][x] = 18;
                        continue;
                    }
                    if (20 <= Math.abs(this.dungeonRandom.nextInt() % 100)) continue;
                    dungeonRooms[roomRow][roomCol][12] = 1;
                    roomsInRow[roomRow]--;
                    int x = 3 * (dungeonRooms[roomRow][roomCol][1] - minX) + 3 * (dungeonRooms[roomRow][roomCol][2] - dungeonRooms[roomRow][roomCol][1] + 1) / 2 + 2;
                    int y = 3 * (dungeonRooms[roomRow][roomCol][3] - minY) + 3 * (dungeonRooms[roomRow][roomCol][4] - dungeonRooms[roomRow][roomCol][3]) / 2 + 3;
                    layerData[3][y][x] = 16;
                }
                roomsInRow[roomRow] = cnt;
            }
            for (int roomRow = 0; roomRow < roomRows; roomRow++) {
                roomsInRow[roomRow] = 0;
            }
            for (int roomCol = 0; roomCol < roomCols; roomCol++) {
                roomsInCol[roomCol] = 0;
            }
            for (int roomRow = 0; roomRow < roomRows; roomRow++) {
                for (int roomCol = 0; roomCol < roomCols; roomCol++) {
                    if (dungeonRooms[roomRow][roomCol][0] == 0 || dungeonRooms[roomRow][roomCol][11] != 0) continue;
                    roomsInRow[roomRow]++;
                    roomsInCol[roomCol]++;
                }
            }
            for (int i = 0; i < chestTable[internalId + 12].length; i++) {
                int j = 0;
                for (int roomRow = 0; roomRow < roomsInRow.length && j == 0; roomRow++) {
                    if (roomsInRow[roomRow] <= 0) continue;
                    j = 1;
                }
                if (j == 0) break;
                int randomRoomRow = 0;
                do {
                    randomRoomRow = Math.abs(dungeonRandom.nextInt() % roomsInRow.length);
                } while (roomsInRow[randomRoomRow] <= 0);
                int pickCountdown = Math.abs(dungeonRandom.nextInt() % roomsInRow[randomRoomRow]) + 1;
                for (int roomCol = 0; roomCol < roomCols && j != 0; roomCol++) {
                    if (dungeonRooms[randomRoomRow][roomCol][0] != 0 && dungeonRooms[randomRoomRow][roomCol][11] == 0 && dungeonRooms[randomRoomRow][roomCol][13] == 0) {
                        --pickCountdown;
                    }
                    if (pickCountdown != 0) continue;
                    dungeonRooms[randomRoomRow][roomCol][13] = 1;
                    roomsInRow[randomRoomRow]--;
                    int x = 3 * (dungeonRooms[randomRoomRow][roomCol][1] + (dungeonRooms[randomRoomRow][roomCol][2] - dungeonRooms[randomRoomRow][roomCol][1]) / 2 - minX);
                    int y = 3 * (dungeonRooms[randomRoomRow][roomCol][3] + (dungeonRooms[randomRoomRow][roomCol][4] - dungeonRooms[randomRoomRow][roomCol][3]) / 2 - minY);
                    int[] item = chestTable[internalId + 12][i];
                    if (openedChests[item[0]] == 0) {
                        item[1] = x * TILE_SIZE;
                        item[2] = y * TILE_SIZE;
                        chestList.addElement(item);
                    }
                    break;
                }
            }
            collision = layerData[2];
            mapGrid = layerData[3];
            this.fillTileBlock(1);
            if (savedNonPartyData == null) {
                for (int roomRow = 0; roomRow < roomRows; roomRow++) {
                    int cnt = roomsInRow[roomRow];
                    for (int roomCol = 0; roomCol < roomCols && cnt > 0; roomCol++) {
                        if (dungeonRooms[roomRow][roomCol][0] == 0 || dungeonRooms[roomRow][roomCol][11] != 0) continue;
                        cnt--;
                        for (int tileY = dungeonRooms[roomRow][roomCol][3]; tileY < dungeonRooms[roomRow][roomCol][4]; tileY++) {
                            for (int tileX = dungeonRooms[roomRow][roomCol][1]; tileX <= dungeonRooms[roomRow][roomCol][2]; tileX++) {
                                int x = 3 * (tileX - minX) + 1;
                                int y = 3 * (tileY - minY) + 1;
                                int i = 0;
                                while (i + 0 < enemySpawnTable[internalId].length) {
                                    if (Math.abs(dungeonRandom.nextInt() % 100) < enemySpawnTable[internalId][i]) {
                                        Unit spawnedEnemy = new Unit(0, 0, enemySpawnTable[internalId][i + 1], 8, (byte)0, true, 10000, 10000, 10000);
                                        placeAt(spawnedEnemy, x, y);
                                        spawnedEnemy.markOccupied();
                                        nonPartyUnits.addElement(spawnedEnemy);
                                        break;
                                    }
                                    i += 2;
                                }
                            }
                        }
                    }
                }
            }
            fillTileBlock(0);
        } else { // fixed layout for level index 11
            byte[][] fixedLayout = new byte[18][11];
            for (int i = 0; i < fixedLayout.length; i++) {
                for (int j = 0; j < fixedLayout[0].length; j++) {
                    fixedLayout[i][j] = 1;
                }
            }
            for (int i = 2; i < 5; i++) {
                for (int j = 4; j < 7; j++) {
                    fixedLayout[i][j] = 0;
                }
            }
            for (int i = 5; i < 12; i++) {
                for (int j = 2; j < 9; j++) {
                    fixedLayout[i][j] = 0;
                }
            }
            for (int i = 12; i < 16; i++) {
                for (int j = 4; j < 7; j++) {
                    fixedLayout[i][j] = 0;
                }
            }
            layerData[0] = fixedLayout;
            buildLayers();
            if (savedNonPartyData == null) {
                int[][] presetUnits = new int[][] { { 0, 264, 176, 7, 8, 1, 10000, 10000, 10000 } };
                for (int i = 0; i < presetUnits.length; i++) {
                    if (groupStates[presetUnits[i][0]] == 2) continue;
                    nonPartyUnits.addElement(new Unit(presetUnits[i][1], presetUnits[i][2], presetUnits[i][3], presetUnits[i][4], (byte)presetUnits[i][0], presetUnits[i][5] != 0, presetUnits[i][6], presetUnits[i][7], presetUnits[i][8]));
                }
            }
            spawnTileX = 16;
            spawnTileY = 43;
            startFacing = 2;
            int[][] exitAreas = new int[][] { { 153, (spawnTileX - 1) * TILE_SIZE, (spawnTileY + 1) * TILE_SIZE, (spawnTileX + 2) * TILE_SIZE, (spawnTileY + 2) * TILE_SIZE } };
            for (int i = 0; i < exitAreas.length; i++) {
                if (eventFlags[exitAreas[i][0]] == 0) continue;
                triggerAreas.addElement(exitAreas[i]);
            }
            layerData[3][spawnTileY][spawnTileX] = 15;
            layerData[3][30][18] = 16;
            layerData[3][44][13] = 19;
            layerData[3][41][13] = 19;
            layerData[3][38][13] = 19;
            layerData[3][35][13] = 19;
            layerData[3][44][20] = 19;
            layerData[3][41][20] = 19;
            layerData[3][38][20] = 19;
            layerData[3][35][20] = 19;
            layerData[3][10][20] = 18;
            layerData[3][14][16] = 18;
            layerData[3][22][20] = 18;
            layerData[3][28][17] = 18;
            layerData[3][32][16] = 18;
            layerData[3][26][10] = 17;
            layerData[3][26][25] = 17;
            layerData[3][20][10] = 17;
            layerData[3][20][25] = 17;
            layerData[3][11][14] = 17;
            layerData[3][11][21] = 17;
            for (int i = 0; i < 12; i++) {
                for (int j = 4; j < 25; j++) {
                    layerData[2][i][j] = 1;
                }
            }
            layerData[3][23][16] = 22;
            layerData[3][30][11] = 21;
            layerData[3][31][23] = 22;
            layerData[3][28][18] = 21;
        }
        collision = layerData[2];
        mapGrid = layerData[3];
        markObjectAreas(collision, mapGrid);
        for (int i = 0; i < eventTable[internalId].length; i++) {
            sceneScripts.addElement(eventTable[internalId][i]);
        }
        layerData = null;
    }

    public final void keyPressed(int keyCode) {
        anyKeyPressed = true;
        if (keyCode == -6) {
            keySelect = true;
        }
        if (keyCode == -7) {
            keyBack = true;
        }
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        pressedKeyCode = keyCode;
        switch (getGameAction(keyCode)) {
            case LEFT: {
                leftHeld = true;
                leftJustPressed = true;
                break;
            }
            case UP: {
                upHeld = true;
                upJustPressed = true;
                break;
            }
            case DOWN: {
                downHeld = true;
                downJustPressed = true;
                break;
            }
            case RIGHT: {
                rightHeld = true;
                rightJustPressed = true;
                break;
            }
            case FIRE: {
                keyFire = true;
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT: {
                leftHeld = false;
                break;
            }
            case UP: {
                upHeld = false;
                break;
            }
            case DOWN: {
                downHeld = false;
                break;
            }
            case RIGHT: {
                rightHeld = false;
                break;
            }
        }
    }

  // Rebuilds the back buffer line by line; each output channel is taken from the
  // selected source (1 red, 2 green, 3 blue, 4 max, 5 min, 6 average, else 0)
  // after scaling by brightnessPercent percent.
  public final void applyColorFilter(Graphics filterGraphics, int redSource, int greenSource, int blueSource, int brightnessPercent)
  {
    if (this.comboDone[0] != 0)
    {
      redSource = 6;
      greenSource = 0;
      blueSource = 0;
      brightnessPercent = 100;
    }
    filterGraphics.setClip(0, 0, 128, 160);
    this.thumbnailRow = 0;
    int[] rowPixels = new int[128];
    for (int j = 0; j < 160; j++) {
      this.backBuffer.getRGB(rowPixels, 0, 128, 0, j, 128, 1);
      recordFrame(rowPixels);
      for (int k = 0; k < rowPixels.length; k++) {
        int rawRed = rowPixels[k] >> 16 & 0xFF;
        int rawGreen = rowPixels[k] >> 8 & 0xFF;
        int rawBlue = rowPixels[k] & 0xFF;
        int scaledRed = rawRed * brightnessPercent / 100;
        int scaledGreen = rawGreen * brightnessPercent / 100;
        int scaledBlue = rawBlue * brightnessPercent / 100;
        int channelValue = redSource;
        switch (channelValue) {
          case 1: 
            channelValue = scaledRed;
            break;
          
          
          case 2: 
            channelValue = scaledGreen;
            break;
          
          
          case 3: 
            channelValue = scaledBlue;
            break;
          
          
          case 4: 
            channelValue = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
            break;
          
          
          case 5: 
            channelValue = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
            break;
          
          
          case 6: 
            channelValue = (scaledRed + scaledGreen + scaledBlue) / 3;
            break;
          
          
          default: 
            channelValue = 0;
          }
          int outRed = channelValue;
          channelValue = greenSource;
          switch (channelValue) {
          case 1: 
            channelValue = scaledRed;
            break;
          
          
          case 2: 
            channelValue = scaledGreen;
            break;
          
          
          case 3: 
            channelValue = scaledBlue;
            break;
          
          
          case 4: 
            channelValue = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
            break;
          
          
          case 5: 
            channelValue = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
            break;
          
          
          case 6: 
            channelValue = (scaledRed + scaledGreen + scaledBlue) / 3;
            break;
          
          
          default: 
            channelValue = 0;
          }
          int outGreen = channelValue;
          channelValue = blueSource;
          switch (channelValue) {
          case 1: 
            channelValue = scaledRed;
            break;
          
          
          case 2: 
            channelValue = scaledGreen;
            break;
          
          
          case 3: 
            channelValue = scaledBlue;
            break;
          
          
          case 4: 
            channelValue = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
            break;
          
          
          case 5: 
            channelValue = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
            break;
          
          
          case 6: 
            channelValue = (scaledRed + scaledGreen + scaledBlue) / 3;
            break;
          
          
          default: 
            channelValue = 0;
          }
          int outBlue = channelValue;
          rowPixels[k] = (0xFF000000 + (outRed << 16) + (outGreen << 8) + outBlue);
        }
        this.bufferGraphics.drawRGB(rowPixels, 0, 128, 0, j, 128, 1, false);
      }
    }

  public final void setSoundIndex(int newSoundIndex) {
    int savedVolume = this.volume;
    if (this.soundIndex != newSoundIndex) {
      if (this.soundIndex >= 0) {
        try {
          setVolume(0);
        }
        catch (Exception silenceError) {}
      }
      this.soundIndex = newSoundIndex;
      if (this.soundIndex >= 0) {
        try {
          setVolume(savedVolume);
        }
        catch (Exception resumeError) {}
      }
    }
  }

  public final void setVolume(int newVolume) {
    try {
      VolumeControl volumeControl = (VolumeControl)((Controllable)this.sounds[this.soundIndex]).getControl("VolumeControl");
      if (newVolume > 0) {
        this.volume = newVolume;
        try {
          this.sounds[this.soundIndex].start();
          volumeControl.setLevel(this.volume);
        }
        catch (Exception startError) {}
        
        try
        {
          volumeControl.setMute(false);
        }
        catch (Exception unmuteError) {}
      }
      else
      {
        this.volume = 0;
        try
        {
          volumeControl.setLevel(0);
        }
        catch (Exception levelError) {}
        
        try
        {
          volumeControl.setMute(true);
        }
        catch (Exception muteError) {}
        
        try
        {
          this.sounds[this.soundIndex].stop();
        }
        catch (Exception stopError) {}
      }
    }
    catch (Exception controlError) {}
  }

  public final void updateParticles()
  {
    for (int i = 0; i < 100; i++) {
      if (this.particleAlive[i]) {
        this.particleX[i] += this.particleDx[i] * this.particleSpeedScale / this.particleSpeedDivisor;
        this.particleY[i] += this.particleDy[i] * this.particleSpeedScale / this.particleSpeedDivisor;
        this.particleX[i] += this.particleDriftX;
        this.particleDy[i] += this.particleGravity;
        this.particleLife[i] -= 1;
        if (this.particleLife[i] <= 0) this.particleAlive[i] = false;
      }
    }
  }
  
  public final void drawParticles(Graphics particleGraphics) {
    for (int i = 0; i < 100; i++) {
      if (this.particleAlive[i]) {
        int particleScreenX = this.particleX[i] - this.camX + GRID_POSITION_X;
        int particleScreenY = this.particleY[i] - this.camY + GRID_POSITION_Y;
        switch (this.particleColor[i]) {
        case 0: 
          particleGraphics.setColor(255, 255, 255);
          break;
        case 1: 
          particleGraphics.setColor(255, 0, 0);
          break;
        case 2: 
          particleGraphics.setColor(158, 224, 15);
          break;
        case 3: 
          particleGraphics.setColor(242, 201, 115);
          break;
        case 4: 
          particleGraphics.setColor(96, 152, 224);
          break;
        case 5: 
          particleGraphics.setColor(50, 50, 50);
        }
        particleGraphics.fillRect(particleScreenX, particleScreenY, this.particleSize[i], this.particleSize[i]);
      }
    }
  }
  
  public final void spawnParticles(int burstX, int burstY, int wideSpread, int burstColor, int maxParticleSize, int burstCount)
  {
    int i;
    if (wideSpread == 1) {
      for (i = 0; i < burstCount; i++) {
        this.particleX[this.nextParticle] = (burstX + (randomInt(40) - 20));
        this.particleY[this.nextParticle] = (burstY + (randomInt(40) - 20));
        this.particleSize[this.nextParticle] = (randomInt(maxParticleSize) + 1);
        this.particleDx[this.nextParticle] = (randomInt(40) - 20);
        this.particleDy[this.nextParticle] = (randomInt(40) - 20);
        this.particleLife[this.nextParticle] = (randomInt(10) + 5);
        this.particleAlive[this.nextParticle] = true;
        this.particleColor[this.nextParticle] = burstColor;
        this.nextParticle += 1;
        if (this.nextParticle >= 100) this.nextParticle = 0;
      }
    }
    else
    {
      for (i = 0; i < burstCount; i++) {
        this.particleX[this.nextParticle] = (burstX + (randomInt(20) - 10));
        this.particleY[this.nextParticle] = (burstY + (randomInt(20) - 10));
        this.particleSize[this.nextParticle] = (randomInt(maxParticleSize) + 1);
        this.particleDx[this.nextParticle] = (randomInt(30) - 15);
        this.particleDy[this.nextParticle] = (randomInt(30) - 15);
        this.particleLife[this.nextParticle] = (randomInt(7) + 3);
        this.particleAlive[this.nextParticle] = true;
        this.particleColor[this.nextParticle] = burstColor;
        this.nextParticle += 1;
        if (this.nextParticle >= 100) { this.nextParticle = 0;
        }
      }
    }
  }
  
  // Integer square root by Newton iteration, seeded from the magnitude of the input.
  public final int isqrt(int radicand)
  {
    if (radicand <= 0) return 0;
    int rootGuess = radicand;
    int nextGuess = (radicand & 0xFFFF0000) > 0 ? 
      (radicand & 0xFF000000) > 0 ? 16383 : 1023 : 
      (radicand & 0xFF00) > 0 ? 63 : radicand > 4 ? 7 : radicand;
    for (;;)
    {
      nextGuess += radicand / nextGuess;nextGuess = (nextGuess + (nextGuess & 0x1)) / 2;
      if (rootGuess <= nextGuess) break;
      rootGuess = nextGuess;
    }
    return (radicand / rootGuess == rootGuess - 1) && (radicand % rootGuess == 0) ? rootGuess - 1 : rootGuess;
  }

  // Advances the key sequence for the given combo and applies its effect once completed.
  public final void checkKeyCombo(int comboIndex)
  {
    int expectedKey;

    if ((this.pressedKeyCode == 0) || ((comboIndex != 0) && (this.comboDone[0] == 0))) {
      return;
    }
    if (((expectedKey = this.keyCombos[comboIndex][this.comboProgress[comboIndex]]) == this.pressedKeyCode) || (expectedKey == getGameAction(this.pressedKeyCode))) {
      int lastKeyCode = this.pressedKeyCode;
      resetKeyFlags();
      this.pressedKeyCode = lastKeyCode;
      this.comboProgress[comboIndex] += 1;
      if (this.comboProgress[comboIndex] >= this.keyCombos[comboIndex].length) {
        this.comboProgress[comboIndex] = 0;
        if (this.comboDone[comboIndex] != 0) { this.comboDone[comboIndex] = 0;
        } else {
          this.comboDone[comboIndex] = 1;
        }
        saveSystemRecord();
        this.shakeFrames = 8;
        switch (comboIndex) {
        case 0: 
          if (this.screenStack.contains(this.mainMenuScreen)) {
            this.shakeFrames = 0;
            this.mainMenuScreen.paintBackground(this.bufferGraphics);
            this.mainMenuScreen.screenLoaded = false;
            applyColorFilter(this.bufferGraphics, 2, 3, 1, 60);
            this.shakeFrames = 8;
          } else {
            this.shakeFrames = 0;
            loadStateTiles();
            paintFrame(this.bufferGraphics);
            applyColorFilter(this.bufferGraphics, 6, 6, 6, 60);
            this.shakeFrames = 8;
            this.needsRedraw = false;
          }
          break;
        case 1: 
          this.skillScreen.selectedMember.attributePoints += 100;
          break;
        case 2: 
          this.skillScreen.selectedMember.skillPoints += 20;
          break;


        case 4: 
          if (this.skillScreen.selectedMember.stats.stats[40] <= 0) this.skillScreen.selectedMember.stats.stats[40] = 1;
          if (this.skillScreen.selectedMember.stats.stats[41] <= 0) this.skillScreen.selectedMember.stats.stats[41] = 1;
          if (this.skillScreen.selectedMember.stats.stats[42] <= 0) this.skillScreen.selectedMember.stats.stats[42] = 1;
          if (this.skillScreen.selectedMember.stats.stats[45] <= 0) this.skillScreen.selectedMember.stats.stats[45] = 1;
          if (this.skillScreen.selectedMember.stats.stats[44] <= 0) this.skillScreen.selectedMember.stats.stats[44] = 1;
          if (this.skillScreen.selectedMember.stats.stats[43] <= 0) this.skillScreen.selectedMember.stats.stats[43] = 1;
          if (this.skillScreen.selectedMember.stats.stats[50] <= 0) this.skillScreen.selectedMember.stats.stats[50] = 1;
          if (this.skillScreen.selectedMember.stats.stats[47] <= 0) this.skillScreen.selectedMember.stats.stats[47] = 1;
          if (this.skillScreen.selectedMember.stats.stats[48] <= 0) this.skillScreen.selectedMember.stats.stats[48] = 1;
          if (this.skillScreen.selectedMember.stats.stats[54] <= 0) this.skillScreen.selectedMember.stats.stats[54] = 1;
          if (this.skillScreen.selectedMember.stats.stats[51] <= 0) this.skillScreen.selectedMember.stats.stats[51] = 1;
          this.skillScreen.selectMember();
          break;
        case 6: 
          this.inventoryScreen.currentItem.slotCount = 10;
          break;
        case 13: 
          this.skillScreen.selectedMember.addExperience(this.skillScreen.expNeeded - this.skillScreen.selectedMember.stats.stats[7]);
          this.skillScreen.expBarWidth = this.skillScreen.computeExpBarWidth();
          break;
        
        case 7: 
          for (int k = 0; k < 36; k++) addItem(k);
          break;
        
        case 9: 
          for (int k = 36; k < 41; k++) {
            addItem(k);
            addItem(k);
            addItem(k); }
          this.inventoryScreen.showInventoryItem();
          break;
        
        case 10: 
          if (this.gameState == 5) {
            int k = randomInt(18);
            for (int m = 0; m <= 8; m++) this.fieldTileMask[Constants.spriteData[k][m]] = 1;
            Unit cheatUnit = new Unit(0, 0, k, 8, (byte)0, true, 10000, 10000, 10000);
            placeAt(cheatUnit, this.player.tileX, this.player.tileY);
            cheatUnit.team = 1;
            cheatUnit.aggressive = true;
            this.actorList.addElement(cheatUnit);
            this.nonPartyUnits.addElement(cheatUnit);
            cheatUnit.addToRegister();
          }
          break;
        case 11: 
          this.skillScreen.selectedMember.kind += 1;
          if (this.skillScreen.selectedMember.kind > 18) this.skillScreen.selectedMember.kind = 0;
          for (int n = 0; n <= 8; n++) this.fieldTileMask[Constants.spriteData[this.skillScreen.selectedMember.kind][n]] = 1;
          this.skillScreen.selectMember();
          break;
        case 12: 
          this.partyGold += 10000;
        }
      }
    } else {
      this.comboProgress[comboIndex] = 0;
    }
  }

  public final void applyShake(Graphics shakeGraphics) {
    if (this.shakeFrames > 0) {
      this.shakeFrames -= 1;
      shakeGraphics.translate(randomInt(5) - 2, randomInt(5) - 2);
    }
  }

  public final void clearResCache() {
    for (int i = 0; i < this.resCache.length; i++) {
      this.resCache[i] = null;
    }
  }
  
  public final int[] loadRewards(int rewardKind) {
    return loadResource(this.resCache, rewardKind, "res/rewards.txt", 44);
  }

  // Reads one numeric record from a text resource: skips recordIndex lines (lines starting
  // with "//" are not counted), then parses valueCount numbers that follow the first tab.
  public final int[] loadResource(int[][] recordCache, int recordIndex, String resourcePath, int valueCount)
  {
    if (recordCache[recordIndex] == null) {
      int[] parsedValues = new int[valueCount];int valueIndex = 0;int negateValue = 0;
      int linesToSkip = recordIndex;
      try {
        DataInputStream resourceStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        try {

          int commentLine = 0;
          while (linesToSkip > 0) {
            char c = (char)resourceStream.readByte();
            if ((commentLine == 0) && (c == '/') && 
              (c = (char)resourceStream.readByte()) == '/') {
              linesToSkip++;
              commentLine = 1;
            }
            
            if (c == '\r') {
              commentLine = 0;
              linesToSkip--;
              resourceStream.readByte();
            }
          }

          char c;
          for (c = (char)resourceStream.readByte(); c == '/'; c = (char)resourceStream.readByte()) { 
            for (; c != '\r'; c = (char)resourceStream.readByte());
            resourceStream.readByte();
          }

          for (; c != '\t'; c = (char)resourceStream.readByte());
          valueIndex = 0;
          negateValue = 0;
          do
          {
            if ((c = (char)resourceStream.readByte()) == '-') {
              negateValue = negateValue == 0 ? 1 : 0;
            }
            else if ((c < '0') || (c > '9')) {
              if (negateValue != 0) {
                parsedValues[valueIndex] = (-parsedValues[valueIndex]);
                negateValue = 0;
              }
              valueIndex++;
            }
            else {
              parsedValues[valueIndex] = (parsedValues[valueIndex] * 10 + c - 48);
            }
          }
          while (valueIndex < parsedValues.length);

        }
        catch (Exception parseError) {}
        

        resourceStream.close();
      } catch (Exception openError) {}
      recordCache[recordIndex] = parsedValues;
    }
    return recordCache[recordIndex];
  }

  public final int computeManaCost(int baseCost, Unit skillUser, int upgradeSkill)
  {
    return baseCost + baseCost / 2 * ((skillUser.effectiveStats.stats[Constants.skills[upgradeSkill][3]] - 1) / Constants.skills[upgradeSkill][4]);
  }
  

  public final int computeGrowth(int growthLevel) {
    int growthPercent = 100;
    for (int j = 0; j < growthLevel; j++) growthPercent = growthPercent * 11 / 10;
    return growthPercent;
  }
}
