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

public final class GameScreen2 extends GameCanvas implements Runnable, Constants {

    public int counter;
    public boolean needsRedraw;
    public byte state = 0;
    public GameMIDlet midlet = null;
    public Thread gameThread = null;
    public boolean paused = false;
    private volatile boolean stopRequested = false;
    public Random random = new Random(System.currentTimeMillis());
    public final BitmapFont gridState = new BitmapFont();
    
    public Board board = new Board();
    public Sincos inventory = new Sincos();
    public Image[] images = new Image[15];
    public int hpCurrent;
    public int cameraX;
    public int mpCurrent;
    public int cameraY2;
    public int barHeight;
    public int gameState = 1;
    public GameScreen dialogPanel; // id=3
    public GameScreen hudMenu; // id=0
    public GameScreen currentLevel; // id=1
    public GameScreen statsPanel; // id=2
    public GameScreen enemy; // id=4
    public GameScreen messageBox; // id=5
    public GameScreen menuPanel; // id=6
    public GameScreen infoPanel; // id=7
    public GameScreen statusPanel; // id=8
    public GameScreen inventoryPanel; // id=9
    public GameScreen bonus; // id=10
    public GameScreen battleSequence; // id=11
    public GameScreen session; // id=12
    public GameScreen hud; // id=13
    public GameScreen helpPanel; // id=14
    public GameScreen menuPanel2; // id=15
    public GameScreen arena; // id=16
    public GameScreen dialogSequence; // id=18
    public GameScreen messagePanel; // id=19
    public GameScreen commandPanel; // id=21
    public GameScreen minimapPanel; // id=22
    
    public TextTable activeEffect = null;
    public long clockBase = 0;
    public long nextFrameTime = 0;
    public long sleepMillis = 0;
    public boolean leftPressed = false;
    public boolean hoverMenu = false;
    public boolean confirmOpen = false;
    public boolean cancelPressed = false;
    public boolean keyLeft = false;
    public boolean keyRight = false;
    public boolean downJustPressed = false;
    public boolean keyDown = false;
    public boolean keyFire = false;
    public boolean keyBack2 = false;
    public boolean keySelect = false;
    public boolean anyKeyPressed = false;
    public int inputTimer = 0;

    public Image[] tileImages = new Image[280];
    public Image backgroundImage;
    public Image backBuffer = Image.createImage(128, 160);
    public Graphics screenGraphics = backBuffer.getGraphics();
    public byte[] tileFlags;
    public byte[] progressFlags;
    public long[] levelSeeds;
    public byte[] blockedFlags;
    public byte[] enemyFlags;
    public byte[] itemFlags;
    public byte[] extraBytes;
    public int scriptId;
    public int[] opOffsets;
    public int[] scriptOps;
    public int opIndex;
    public int cursorOffsetX;
    public int cursorOffsetY;
    public long startTime;
    public Unit activeActor;
    public boolean dirty;
    public int lastActorCount;
    public Vector pendingUnits;
    public Vector activeSprites;
    public Vector actorList;
    public Vector allyUnits;
    public Vector drawables;
    public Vector events;
    public Vector menuStack;
    public Vector drawables2;
    public Vector chestList;
    public BattleMap battleControl;
    public Unit player;
    public int mapWidth2;
    public int mapHeight;
    public int cameraX2;
    public int cameraY3;
    public byte[][] mapGrid;
    public byte[][] mapAux;
    public final int[][] keyCombos;
    public byte[] comboDone;
    public int[] comboProgress;
    public int shakeFrames;
    public byte[][] collision;
    public Player[] sounds;
    public int[][] hudLayouts;
    public boolean followPlayer;
    public int cursorX;
    public int cursorY;
    public Vector activeSprites2;
    public Unit selectedUnit;
    public int viewMinX;
    public int viewMinY;
    public int viewMaxX;
    public int viewMaxY;
    public int viewWidth;
    public int depth;
    public int boundsMinX;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsMaxY;
    public int[][] collisionGrid;
    public byte[][] moveGrid;
    public int gridOriginXBase;
    public int gridOriginYBase;
    public Graphics screenGraphics2;
    public int mapColumns;
    public int mapRows;
    public int damage;
    public int expLevel;
    public int turnNumber;
    public int viewBottom;
    public byte markerIndex;
    public int markerFrame;
    public int alertTargetRange;
    public int alertRange;
    public int spinAngle;
    public byte[] stateBufferA = new byte[280];
    public byte[] flagBuffer = new byte[280];
    public int animFrame;
    public final int imageX;
    public final int imageY;
    public final int backgroundWidth;
    public final int backgroundHeight;
    public long fadeStartTime;
    public int[] fadePixels;
    public int fadeAlpha;
    public int maxBlue;
    public boolean fadeStarted;
    public Image fadePixelsSource;
    public int fadeStep;
    public final int[][] tileLinks;
    public int lastChestTile;
    public int chestIndex;
    public boolean showCursor;
    public Unit cameraTarget;
    public int animTimer;
    public byte effectMode;
    public int pendingEffect;
    public boolean effectActive;
    public int effectFrame;
    public int effectX;
    public int effectY;
    public Vector activeParty;
    public Vector enemyUnits;
    public Vector itemList;
    public Vector effectList;
    public int partySize;
    public boolean partyReady;
    public int[] pathBuffer;
    public byte[] saveData;
    public String[] textLines;
    public byte[] flagBytes;
    public int textIndex;
    public byte[] statBytes;
    public byte[] itemBytes;
    public byte[] skillBytes;
    public int selectedItem;
    public int selectedSkill;
	
	public final byte[] tileTypes = {
		(byte)0x1a, (byte)0x2c, (byte)0x2e, (byte)0x21, (byte)0x2f, (byte)0x30, 
		(byte)0x1b, (byte)0x1c, (byte)0x1d, (byte)0x1e, (byte)0x1f, (byte)0x24, 
		(byte)0x25, (byte)0x26, (byte)0x27, (byte)0x28, (byte)0x29, (byte)0x2a, 
		(byte)0x2b, (byte)0x24, (byte)0x25, (byte)0x26, (byte)0x27, (byte)0x28, 
		(byte)0x29, (byte)0x2a, (byte)0x2b, (byte)0x31, (byte)0x32, (byte)0x33, 
		(byte)0x3c, (byte)0x3d, (byte)0x34, (byte)0x35, (byte)0x37, (byte)0x20, 
		(byte)0x38, (byte)0x2d, (byte)0x24, (byte)0x3a, (byte)0x36, (byte)0x3b, 
		(byte)0x1a, (byte)0x39, (byte)0x23, (byte)0x22	
	};

    public int levelIndex;
    public int stageIndex;
    public final int[][] levelBounds;  // 13 levels x 4 fields
	
    public final int[][] levelScript = {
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
    
    public int soundIndex = -1;
    public int volume = 40;
    public int targetCamX;
    public int targetCamY;
    public Vector messages = new Vector();
    public Random random2;
    public int[] candidateIndices;
    public int[] candidateBuffer;
    public boolean scriptRunning;
    public int[][] resCache;
    public boolean showNav1 = false, showNav2 = true;
    public byte[] flagTable;
    public boolean endTriggered;
    public byte orderPhase;
    public Command currentOrder;
    public Vector particleSprites;
    public int projectileCount;
    public long lastOrderTime;
    public final byte[] directionOffsets;
    public Unit targetUnit;
    public Vector pathNodes;
    public long timerStart;
    public long timerEnd;
    public int timerState;
    public final int[][][] eventTable;
    public final int[][][] objectTable;
    public int[][][] objectData;
    public Random eventRandom;
    public byte[][][] layerData;
    public int[] particleX;
    public int[] particleY;
    public int[] particleDx;
    public int[] particleDy;
    public boolean[] particleAlive;
    public int[] particleLife;
    public int[] particleColor;
    public int[] particleType;
    public int particleCount;
    public int particleMax;
    public int particleTimer;
    public int particleSpeed;
    public int particleLimit;
	
    public GameScreen2() {
        super(false);
        this.tileFlags = new byte[24];
        this.progressFlags = new byte[169];
        this.levelSeeds = new long[12];
        this.blockedFlags = new byte[27];
        this.enemyFlags = new byte[50];
        this.itemFlags = new byte[13];
        this.extraBytes = new byte[17];
        this.startTime = 0L;
        this.pendingUnits = new Vector();
        this.activeSprites = new Vector();
        this.actorList = new Vector();
        this.allyUnits = new Vector();
        this.drawables = new Vector();
        this.events = new Vector();
        this.menuStack = new Vector();
        this.drawables2 = new Vector();
        this.chestList = new Vector();
        this.battleControl = null;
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
        this.hudLayouts = new int[5][];
        this.followPlayer = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.activeSprites2 = new Vector();
        this.selectedUnit = null;
        this.viewMinX = 0;
        this.viewMinY = 0;
        this.viewMaxX = 0;
        this.viewMaxY = 0;
        this.viewWidth = 15;
        this.depth = 15;
        this.boundsMinX = 0;
        this.boundsMinY = 0;
        this.boundsMaxX = 0;
        this.boundsMaxY = 0;
        this.mapColumns = 0;
        this.mapRows = 0;
        this.markerIndex = 0;
        this.markerFrame = 0;
        this.spinAngle = 0;
        this.animFrame = 0;
        this.fadeStartTime = 0L;
        this.fadeAlpha = 255;
        this.maxBlue = 183;
        this.fadeStarted = false;
        this.fadeStep = 10;
        this.tileLinks = new int[][]{new int[0], {10, 26}, new int[0], new int[0], {10, 56}, new int[0], new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {8, 27}, new int[0], new int[0],
                new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                new int[0], new int[0]};
        this.lastChestTile = -1;
        this.cameraTarget = null;
        this.pendingEffect = -1;
        this.effectActive = false;
        this.effectFrame = 0;
        this.activeParty = new Vector();
        this.enemyUnits = new Vector();
        this.itemList = new Vector();
        this.effectList = new Vector();
        this.pathBuffer = null;
        this.saveData = null;
        this.textLines = new String[5];
        this.levelBounds = new int[][]{{3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5},
                {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}};
        this.candidateBuffer = new int[14];
        this.resCache = new int[18][];
        this.flagTable = null;
        this.endTriggered = false;
        this.particleSprites = new Vector();
        this.projectileCount = 0;
        this.directionOffsets = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
        this.eventTable = new int[][][]{{new int[0]}, {{27, 1, 5, 2, 0, 22, 1, 8}}, {new int[0]}, {new int[0]},
                {{60, 3, 43, 1, 16, 2, 0, 162, 1, 8}}, {new int[0]}, {new int[0]}, {{116, 0, 165, 1, 1, 13, 2, 8}},
                {new int[0]}, {new int[0]}, {new int[0]}, {{153, 11, 11, 1}, {154, 3, 80, 3, 81, 8}}};
        this.objectTable = new int[][][]{{{0, 528, 64, -1, 21, 39, -200}}, {{3, 32, 336, -1, -500}},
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
        this.particleType = new int[100];
        this.particleCount = 0;
        this.particleMax = 20;
        this.particleTimer = 0;
        this.particleSpeed = 2;
        this.particleLimit = 100;
        this.setFullScreenMode(true);
        this.screenGraphics2 = this.getGraphics();
        
        // Alpha gradient strip: every row fades from 255 down by 16 per column
        int[] argbPixels = new int[320];
        for (int row = 0; row < 20; row++) {
            int alpha = 255;
            
            for (int col = 0; col < 16; col++) {
                argbPixels[row * 16 + col] = (alpha << 24);
                alpha -= 16;
            }
        }
        this.fadePixelsSource = Image.createRGBImage(argbPixels, 16, 20, true);
        
        this.random.setSeed(System.currentTimeMillis());
		board.loadArchive("/res/res0.pak", (byte)0x53, this.getClass());
		
		byte[] background = board.readBlock();
		this.backgroundImage = Image.createImage(background, 0, background.length);
		
		byte[] fd = board.readBlock();
		this.gridState.load(board.readBlock(), Image.createImage(fd, 0, fd.length));
		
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
        
		this.gridState.letterSpacing = -1;
		this.activeEffect = new TextTable(this);
        
        board.init();
        
		this.hudMenu = new GameScreen(this, 0);
		this.dialogPanel = new GameScreen(this, 3);
		this.currentLevel = new GameScreen(this, 1);
		this.statsPanel = new GameScreen(this, 2);
		this.enemy = new GameScreen(this, 4);
		this.messageBox = new GameScreen(this, 5);
		this.menuPanel = new GameScreen(this, 6);
		this.infoPanel = new GameScreen(this, 7);
		this.statusPanel = new GameScreen(this, 8);
		this.inventoryPanel = new GameScreen(this, 9);
		this.bonus = new GameScreen(this, 10);
		this.battleSequence = new GameScreen(this, 11);
		this.session = new GameScreen(this, 12);
		this.hud = new GameScreen(this, 13);
		this.helpPanel = new GameScreen(this, 14);
		this.menuPanel2 = new GameScreen(this, 15);
		this.arena = new GameScreen(this, 16);
		this.dialogSequence = new GameScreen(this, 18);
		this.messagePanel = new GameScreen(this, 19);
		new GameScreen(this, 20);
		this.commandPanel = new GameScreen(this, 21);
		this.minimapPanel = new GameScreen(this, 22);
		
        this.backgroundWidth = this.backgroundImage.getWidth();
		this.backgroundHeight = this.backgroundImage.getHeight();
		this.imageX = 64 - this.backgroundWidth / 2;
		this.imageY = 80 - this.backgroundHeight / 2;
		this.fadePixels = new int[this.backgroundWidth * this.backgroundHeight];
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
		pause();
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
        resetFlags();
        paused = false;
        if (this.flagBytes != null) {
			setVolume(this.flagBytes[2]);
			setVolume(this.flagBytes[2]);
        }
    }

    public final void hideNotify() {
        resetKeyFlags();
        resetFlags();
        paused = true;
        setVolume(0);
    }
    
    public final void renderFrame() {
	    screenGraphics2.setClip(0, 0, 128, 160);
	    screenGraphics2.translate(-screenGraphics2.getTranslateX(), -screenGraphics2.getTranslateY());
	    BitmapFont.setGraphics(screenGraphics2);
	    applyShake(screenGraphics2);
	    
        int topIndex;
        if ((topIndex = this.activeSprites.size() - 1) >= 0) {
            ((GameScreen)this.activeSprites.elementAt(topIndex)).paint(screenGraphics2);
            return;
		}
        paintScreen(screenGraphics2);
    }
    
    public final void updateWorld() {
        int topIndex;
        if ((topIndex = this.activeSprites.size() - 1) >= 0) {
            ((GameScreen)this.activeSprites.elementAt(topIndex)).handleInput();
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
				this.resume();
				this.statusPanel.toggleTiles(62, 63);
				this.statusPanel.toggleTiles(167, 168);
				this.statusPanel.progressDirty = false;
				this.statusPanel.enterScreen();
				this.hudLayouts[0] = createShadowMask(this.tileImages[167], false);
				this.hudLayouts[2] = createShadowMask(this.tileImages[168], false);
				this.statusPanel.markTilesLoaded(62, 63);
				this.statusPanel.markTilesLoaded(167, 168);
				this.statusPanel.toggleTiles(62, 62);
				this.statusPanel.progressDirty = false;
				this.hudMenu.enterScreen();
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
				    Unit heroUnit3 = (Unit)this.activeParty.elementAt(i1);
				    heroUnit3.chase(leader);
				    leader = heroUnit3;
				}
				Enumeration heroUnit4 = this.allyUnits.elements();
				while (heroUnit4.hasMoreElements()) {
				    Unit observerUnit = (Unit)heroUnit4.nextElement();
				    observerUnit.checkDetection();
				}
				for (int j = 0; j < this.actorList.size(); j++) {
				    Unit unit = (Unit)this.actorList.elementAt(j);
				    unit.updateGrid();
					unit.animate();
				}
				if (this.opIndex == this.opOffsets.length) {
		            endLevel();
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
		        if (this.anyKeyPressed) stopGame2();
		        break;
	        case 103:
		        beginRound();
		        return;
            case 104:
                tryUnlockTile(2);
                updateTurn();
                
                if (comboDone[5] != 0 && inputTimer == 42) {
                    // Kill every unit outside the active party
                    for (int idx = 0; idx < this.activeSprites2.size(); idx++) {
                        Unit union = (Unit)this.activeSprites2.elementAt(idx);
                        if (!this.activeParty.contains(union)) {
                            union.setStat(0, 0);
                            union.dead = true;
                        }
                    }
                    checkTurnEnd();
                }
                
                for (int i = 0; i < this.activeSprites2.size(); i++) {
				    Unit unit3 = (Unit)this.activeSprites2.elementAt(i);
				    unit3.animate();
				}
                break;
            default:
                break;
        }
    }
    
    public final void endLevel() {
		this.scriptOps = null;
		this.opOffsets = null;
		this.gameState = 5;
    }
	
	public final void paintScreen(Graphics graphics) {
		if (!this.needsRedraw) {
			saveGame();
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
                if (selectedUnit != null && flagTable[selectedUnit.state] == 0 && !this.battleControl.active && this.messages.size() <= 0) {
                    g.drawImage(this.tileImages[maxBlue], cursorX * 16 + 0 - this.cameraX2 + 8 + animFrame / 3, this.cursorY * 16 + 0 - this.cameraY3 + 8 + animFrame / 3, 0);
                    if (this.fadeStarted) {
                        g.drawImage(this.tileImages[185], this.cursorX * 16 + 0 - this.cameraX2 + 8 + animFrame / 3, this.cursorY * 16 + 0 - this.cameraY3 + 8 + animFrame / 3, 0);
                    }
                }
                this.updateParticles();
                this.drawParticles(g);
                this.gridState.drawString(new StringBuffer().append(this.activeEffect.labels[6]).append(this.chestIndex).toString(), 1, 0, 0);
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
                    this.cameraX = unit.getStat(14);
                    this.barHeight = this.hpCurrent * 21 / this.cameraX;
                    g.setColor(0, 50, 0);
                    g.fillRect(23, 15 + ix * 23, 2, 21);
                    g.setColor(0, 255, 0);
                    g.fillRect(23, 15 + ix * 23 + 21 - this.barHeight, 2, this.barHeight);
                    if (unit.kind != 1 && unit.kind != 0) {
                        this.mpCurrent = unit.getStat(1);
                        this.cameraY2 = unit.getStat(15);
                        this.barHeight = this.mpCurrent * 21 / this.cameraY2;
                        g.setColor(0, 0, 50);
                        g.fillRect(26, 15 + ix * 23, 2, 21);
                        g.setColor(0, 0, 255);
                        g.fillRect(26, 15 + ix * 23 + 21 - this.barHeight, 2, this.barHeight);
                    }
                    ++ix;
                }
                if (effectActive) {
                    if (effectFrame > 0) {
                        effectFrame -= 4;
                    }
                } else if (effectFrame < 21) {
                    effectFrame += 4;
                } else {
                    this.pendingEffect = -1;
                }
                if (this.pendingEffect >= 0) {
                    g.setClip(107 + this.effectFrame, 10, 22, 24);
                    g.drawImage(this.tileImages[iconTable[this.pendingEffect][0]], 107 - iconTable[this.pendingEffect][1] * 21 + this.effectFrame, 11, 0);
                    g.setColor(0, 0, 0);
                    g.drawRect(107 + this.effectFrame, 10, 21, 21);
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
                this.startScene(this.selectedItem, this.selectedSkill);
                this.partyReady = true;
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
        this.partyReady = false;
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
                if (this.selectedItem < 0) {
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
                if (this.selectedItem < 0) {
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
        this.keySelect = false;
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
        if (this.extraBytes[tile] == 0 && this.flagBytes[3] != 0) {
            this.extraBytes[tile] = 1;
            this.cameraTarget = null;
            this.paintFrame(this.screenGraphics);
            this.applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
            this.needsRedraw = false;
            this.infoPanel.sceneId = tile;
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
        this.cameraTarget = unitAt(this.cursorX, this.cursorY);
        this.maxBlue = 183;
        this.fadeStarted = false;
        int stageKind;
        switch (stageKind = this.battleControl.command.kind) {
            case 0:
                if ((this.selectedUnit.targetPath.length / 2) > this.selectedUnit.getStat(2)) {
                    this.fadeStarted = true;
                }
                if (this.cameraTarget == null) {
                    this.maxBlue = 183;
                    this.fadeStarted = this.isIdle(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY);
                    break;
                } else {
                    this.maxBlue = 184;
                    this.fadeStarted = this.canRetreat(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY);
                    break;
                }
            case 1:
                this.maxBlue = 183;
                this.fadeStarted = this.isIdle(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY);
                break;
            case 4:
                this.maxBlue = 187;
                if (this.cameraTarget == null || this.cameraTarget.state == this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY)) {
                    this.fadeStarted = true;
                    break;
                }
                break;
            case 7:
            case 10:
                if (this.cameraTarget == null || this.cameraTarget.state == this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY)) {
                    this.fadeStarted = true;
                    break;
                }
                break;
            case 8:
                this.fadeStarted = true;
                if (this.cameraTarget != null && !this.isOutOfRange(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY) && (this.cameraTarget.state == this.selectedUnit.state || this.cameraTarget.kind == 13 || this.cameraTarget.kind == 10)) {
                    this.fadeStarted = false;
                    break;
                }
                break;
            case 11:
            case 18:
                if (this.cameraTarget == null || this.cameraTarget.dead || this.cameraTarget.state == this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY)) {
                    this.fadeStarted = true;
                    break;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 13:
                if (this.cameraTarget == null || this.cameraTarget.dead || this.cameraTarget.state != this.selectedUnit.state || this.isOutOfRange(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY)) {
                    this.fadeStarted = true;
                    break;
                }
                break;
            default:
                if ((this.cameraTarget == null && this.collision[this.cursorY][this.cursorX] == 1) || this.isOutOfRange(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY) || this.isObstructed(this.selectedUnit, this.cameraTarget, this.cursorX, this.cursorY)) {
                    this.fadeStarted = true;
                    break;
                }
                break;
        }
        if (stageKind >= 7) {
            this.maxBlue = 186;
        }
        if (this.cameraTarget != null && !this.cameraTarget.aggressive) {
            this.fadeStarted = true;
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
        return carriedUnit == null && this.collisionGrid[tileY - this.gridOriginYBase][tileX - this.gridOriginXBase] >= 1000;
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
            if (this.battleControl.active && this.messages.size() <= 0) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                this.battleControl.paint(g);
            } else if (this.animTimer > 0) {
                --this.animTimer;
                this.gridState.drawString(this.activeEffect.hints[effectMode], 64, 144, 17);
            } else if (this.cameraTarget != null) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                BitmapFont.setGraphics(g);
                this.gridState.drawString(this.activeEffect.classNames[this.cameraTarget.kind], 5, 143, 20);
                this.gridState.drawString(this.activeEffect.hints[0], 78, 139, 24);
                this.gridState.drawString(this.activeEffect.hints[1], 78, 149, 24);
                g.setColor(47, 222, 0);
                this.hpCurrent = this.cameraTarget.getStat(0);
                this.cameraX = this.cameraTarget.getStat(14);
                this.mpCurrent = this.cameraTarget.getStat(1);
                this.cameraY2 = this.cameraTarget.getStat(15);
                g.fillRect(79, 143, this.hpCurrent * 48 / this.cameraX, 6);
                g.setColor(23, 109, 0);
                g.drawRect(79, 142, 48, 7);
                this.gridState.drawString(new StringBuffer().append("").append(this.hpCurrent).append("/").append(this.cameraX).toString(), 103, 139, 17);
                g.setColor(0, 53, 252);
                g.fillRect(79, 153, this.mpCurrent * 48 / this.cameraY2, 6);
                g.setColor(0, 29, 137);
                g.drawRect(79, 152, 48, 7);
                this.gridState.drawString(new StringBuffer().append("").append(this.mpCurrent).append("/").append(this.cameraY2).toString(), 103, 148, 17);
                int pos = 0;
                Enumeration fx = this.cameraTarget.stats.modifiers.elements();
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
            this.gridState.drawString(this.activeEffect.hints[effectMode], 64, 144, 17);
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
            if (this.cameraTarget == null && !this.battleControl.active) {
                n = 148;
            } else {
                n = 128;
            }
            g.setClip(114, n, 12, 10);
            if ((this.selectedUnit != null && flagTable[this.selectedUnit.state] != 0) || (this.battleControl != null && this.battleControl.active && this.battleControl.next == this.battleControl) || this.messages.size() > 0) {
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
        this.checkTriggers();
    }

    /**
     * Shows the level title screen and marks the tiles the level needs.
     */
    public final void beginLevel() {
        this.gameState = 101;
        this.statusPanel.toggleTiles(169, 169);
        this.statusPanel.toggleTiles(spriteData[this.lastActorCount][10], spriteData[this.lastActorCount][10]);
        this.statusPanel.toggleTiles(258, 261);
        this.statusPanel.toggleTiles(3, 11);
        this.statusPanel.setProgress(20);
        this.statusPanel.enterScreen();
        this.statusPanel.setProgress(100);
        this.paintFrame(this.screenGraphics);
        this.applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
        this.screenGraphics.setClip(0, 0, 128, 160);
        this.screenGraphics.drawImage(this.tileImages[169], 64, 20, 3);
        this.screenGraphics.drawImage(this.tileImages[spriteData[this.lastActorCount][10]], 64, 90, 3);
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
            this.flagBuffer[spriteData[(unit = (Unit)fx.nextElement()).kind][0]] = 1;
            this.flagBuffer[spriteData[unit.kind][1]] = 1;
            this.flagBuffer[spriteData[unit.kind][2]] = 1;
            this.flagBuffer[spriteData[unit.kind][3]] = 1;
            this.flagBuffer[spriteData[unit.kind][4]] = 1;
            this.flagBuffer[spriteData[unit.kind][5]] = 1;
            this.flagBuffer[spriteData[unit.kind][6]] = 1;
            this.flagBuffer[spriteData[unit.kind][7]] = 1;
            this.flagBuffer[spriteData[unit.kind][8]] = 1;
            this.flagBuffer[spriteData[unit.kind][9]] = 1;
        }
        fx = this.actorList.elements();
        while (fx.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit)fx.nextElement()).dead) {
                this.flagBuffer[spriteData[unit.kind][8]] = 1;
            }
        }
        if (this.selectedItem >= 0) {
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
        if (this.selectedItem < 0) {
            self = -this.selectedItem - 1 + 13;
        } else {
            self = this.selectedItem;
        }
        while (k < this.tileLinks[self].length) {
            boolean free = true;
            int level = this.tileLinks[self][k];
            Enumeration fx = this.allyUnits.elements();
            while (fx.hasMoreElements()) {
                Unit unit;
                if ((unit = (Unit)fx.nextElement()).level == level && !unit.dead) {
                    free = false;
                    break;
                }
            }
            int tile;
            if (free && (tile = this.tileLinks[self][k + 1]) != 10000 && this.progressFlags[tile] == 1) {
                this.lastChestTile = tile;
                break;
            }
            k += 2;
        }
        int ix = 0;
        while (ix < this.activeSprites2.size()) {
            int limit;
            if ((limit = ((Unit)this.activeSprites2.elementAt(ix)).limitY) != 10000 && limit != 10000 && this.progressFlags[limit] == 1) {
                this.lastChestTile = limit;
            }
            ++ix;
        }
        int jx = 0;
        while (jx < this.activeParty.size()) {
            ((Unit)this.activeParty.elementAt(jx)).aggressive = false;
            ++jx;
        }
    }

  public final void beginRound()
  {
    this.boundsMinX = 0;
    this.boundsMinY = 0;
    this.boundsMaxX = this.mapWidth2;
    this.boundsMaxY = this.mapHeight;
    this.candidateIndices = null;
    this.followPlayer = false;
    this.dirty = false;
    this.cameraTarget = null;
    this.selectedUnit = null;
    setMode((byte)7);
    this.gameState = 5;
    this.collisionGrid = (int[][])null;
    this.moveGrid = (byte[][])null;
    resetBattleState();
    this.messages.removeAllElements();
    int gold = 0;
    int exp = 0;
    this.pendingUnits.removeAllElements();
    Object o1 = null;
    int[] lootCounts = new int[41];
    int lastSet = 0;
    for (int k = 1; k < this.itemFlags.length; k++) {
      if (this.itemFlags[k] != 0) lastSet = k;
    }
    lastSet--;
    int growth = computeGrowth(this.selectedItem >= 0 ? this.selectedItem : -this.selectedItem - 1);
    int bonus = 0;
    Enumeration enumeration = this.activeParty.elements();
    while (enumeration.hasMoreElements())
    {
      Unit unit;
      (unit = (Unit)enumeration.nextElement()).stats.modifiers.removeAllElements();
      unit.refreshStats();
      bonus += unit.effectiveStats.stats[13];
    }
    for (int s = 0; s < this.activeSprites2.size(); s++)
    {
      Unit unit;
      if (!(unit = (Unit)this.activeSprites2.elementAt(s)).dead)
      {
        unit.stopMoving();
        unit.resetEffects();
        unit.resetPose();
        unit.animate();
      }
      else
      {
        if ((!unit.aggressive) && ((this.selectedItem != -12) || (unit.kind != 1)))
        {
          unit.dead = false;
          unit.invisible = false;
        }
        unit.stopMoving();
        unit.unmarkOccupied();
        if (!this.activeParty.contains(unit))
        {
          int[] rewards = loadRewards(unit.kind);
          gold += rewards[0] * growth / 100;
          int maxGold = rewards[1];
          exp += (maxGold + randomInt(rewards[2] - maxGold + 1)) * growth / 100;
          int count = rewards.length;
          for (int r = 3; r < count; r++)
          {
            int idx = r - 3;
            if ((rewards[r] < 0) || ((Constants.questLevels[idx] <= lastSet) && (randomInt(10000) < rewards[r] * growth * (100 + bonus) / 10000)))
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
    boolean[] changed = new boolean[size = this.activeParty.size()];
    int ci = 0;
    Enumeration enumeration1 = this.activeParty.elements();
    while (enumeration1.hasMoreElements())
    {
      Unit unit;
      (unit = (Unit)enumeration1.nextElement()).stats.modifiers.removeAllElements();
      int before = unit.hitPoints;
      unit.addExperience(gold);
      int after;
      if ((after = unit.hitPoints) != before) {
        changed[ci] = true;
      } else {
        changed[ci] = false;
      }
      ci++;
      if ((this.selectedItem != -12) || (unit.kind != 1)) unit.refreshStats();
      unit.unmarkOccupied();
      placeAt(unit, this.player.tileX, this.player.tileY);
      unit.initHistory();
    }
    this.partySize += exp;
    paintFrame(this.screenGraphics);
    applyColorFilter(this.screenGraphics, 6, 6, 6, 70);
    this.needsRedraw = false;
    this.commandPanel.showRewards(exp, gold * this.activeParty.size(), lootCounts, changed);
    this.commandPanel.enterScreen();
  }
  
  public final void stopGame2()
  {
    resume();
    this.hudMenu.enterScreen();
    this.gameState = -1;
  }
  
  public final void layoutMap()
  {
    this.animTimer = 0;
    this.chestIndex = 0;
    this.effectFrame = 24;
    this.selectedUnit = null;
    this.battleControl = null;
    this.cameraTarget = null;
    this.menuStack.removeAllElements();
    this.activeSprites2.removeAllElements();
    fillTileBlock(1);
    this.viewMinX = (this.cameraX2 / 16);
    this.viewMinY = (this.cameraY3 / 16);
    this.viewMaxX = (this.viewMinX + 9);
    this.viewMaxY = (this.viewMinY + 11);
    for (int i = 0; i < this.activeParty.size(); i++) {
      Unit unit = (Unit)this.activeParty.elementAt(i);
      this.viewMinX = Math.min(unit.posX / 16 - unit.width / 2 - 2, this.viewMinX);
      this.viewMinY = Math.min(unit.posY / 16 - unit.height / 2 - 2, this.viewMinY);
      this.viewMaxX = Math.max(unit.posX / 16 + unit.width / 2 + 2, this.viewMaxX);
      this.viewMaxY = Math.max(unit.posY / 16 + unit.height / 2 + 2, this.viewMaxY);
    }
    // Grow the view to cover alerted units until no further unit becomes alerted
    int changedFlag = 1;
    while (changedFlag != 0)
    {
      changedFlag = 0;
      for (int i = 0; i < this.allyUnits.size(); i++)
      {
        Unit unit;
        if (((unit = (Unit)this.allyUnits.elementAt(i)).alerted) && (!unit.dead) && (this.enemyFlags[unit.group] == 0))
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
        if (((unit = (Unit)this.actorList.elementAt(i)).dead == false) && (!unit.alerted) && (unit.tileX + unit.width >= this.viewMinX) && (unit.tileX <= this.viewMaxX) && (unit.tileY + unit.height >= this.viewMinY) && (unit.tileY <= this.viewMaxY) && (this.enemyFlags[unit.group] == 0))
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
    if (this.viewMaxX >= this.mapWidth2)
    {
      this.viewMaxX = (this.mapWidth2 - 1);
      this.viewMinX = Math.min(this.viewMaxX - 9 - 2, this.viewMinX);
    }
    if (this.viewMaxY >= this.mapHeight)
    {
      this.viewMaxY = (this.mapHeight - 1);
      this.viewMinY = Math.min(this.viewMaxY - 11 - 2, this.viewMinY);
    }
    this.viewWidth = (this.viewMaxX - this.viewMinX + 1);
    this.depth = (this.viewMaxY - this.viewMinY + 1);
    this.boundsMinX = this.viewMinX;
    this.boundsMinY = this.viewMinY;
    this.boundsMaxX = (this.viewMaxX + 1);
    this.boundsMaxY = (this.viewMaxY + 1);
    this.cursorX = (this.player.posX / 16);
    this.cursorY = (this.player.posY / 16);
    initGrids(this.viewMinX, this.viewMinY, this.viewWidth, this.depth);
    for (int i = 0; i < this.activeParty.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.activeParty.elementAt(i)).aggressive = true;
      unit.updateTile();
      this.activeSprites2.addElement(unit);
    }
    for (int i = 0; i < this.allyUnits.size(); i++) {
      Unit unit;
      if (((unit = (Unit)this.allyUnits.elementAt(i)).alerted) && (!unit.dead)) {
        this.activeSprites2.addElement(unit);
      }
    }
    beginLevel();
    buildIcons();
    for (int i = 0; i < this.activeSprites2.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.activeSprites2.elementAt(i)).stopMoving();
      unit.resetEffects();
      unit.unmarkOccupied();
    }
    for (int i = 0; i < this.activeSprites2.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.activeSprites2.elementAt(i)).moving = false;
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
    resetLevel();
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
    int unused1 = 0;
    int unused2 = 0;
    int unused3 = 0;
    int unused4 = 0;
    int unused5 = 0;
    
    // Discs fading out from the centre
    int color0 = (235 << 16) + 29440 + 35;
    int size0;
    int[] pixels0 = new int[(size0 = Constants.imageSizes[0]) * size0];
    int half0 = size0 / 2;
    for (int y = 0; y < size0; y++) {
      for (int x = 0; x < size0; x++) {
        int dist;
        if ((dist = isqrt((x - half0) * (x - half0) + (y - half0) * (y - half0))) <= half0)
          pixels0[y * size0 + x] = (color0 + (255 - 255 * dist / half0 << 24));
      }
    }
    this.images[0] = Image.createRGBImage(pixels0, size0, size0, true);
    
    int color4 = (214 << 16) + (234 << 8) + 250;
    int size4;
    int[] pixels4 = new int[(size4 = Constants.imageSizes[4]) * size4];
    int half4 = size4 / 2;
    for (int y = 0; y < size4; y++) {
      for (int x = 0; x < size4; x++) {
        int dist;
        if ((dist = isqrt((x - half4) * (x - half4) + (y - half4) * (y - half4))) <= half4)
          pixels4[y * size4 + x] = (color4 + (255 - 255 * dist / half4 << 24));
      }
    }
    this.images[4] = Image.createRGBImage(pixels4, size4, size4, true);
    
    // Solid discs with slightly decreasing alpha
    int color1 = (235 << 16) + 29440 + 2;
    int size1;
    int half1 = (size1 = Constants.imageSizes[1]) / 2;
    for (int ring = 0; ring < 3; ring++) {
      int[] pixels = new int[size1 * size1];
      int alpha = 153 - ring * 3;
      for (int y = 0; y < size1; y++) {
        for (int x = 0; x < size1; x++) {
          int dist;
          if ((dist = isqrt((x - half1) * (x - half1) + (y - half1) * (y - half1))) <= half1)
            pixels[y * size1 + x] = (color1 + (alpha << 24));
        }
      }
      this.images[(1 + ring)] = Image.createRGBImage(pixels, size1, size1, true);
    }
    
    // Green cross shapes
    int color5 = 0 + (255 << 8) + 0;
    int size5 = Constants.imageSizes[5];
    for (int ring = 0; ring < 3; ring++) {
      int[] pixels = new int[size5 * size5];
      int alpha = 153 - ring * 3;
      for (int y = 0; y < size5; y++) {
        for (int x = 0; x < size5; x++)
          if (((x > 3) && (x < 12)) || ((y > 3) && (y < 12)))
            pixels[y * size5 + x] = (color5 + (alpha << 24));
      }
      this.images[(5 + ring)] = Image.createRGBImage(pixels, size5, size5, true);
    }
    
    this.images[8] = applyColorMask(this.tileImages[194], Integer.MAX_VALUE);
    this.images[9] = applyColorMask(this.tileImages[198], Integer.MAX_VALUE);
    this.images[10] = applyColorMask(this.tileImages[201], Integer.MAX_VALUE);
  }
  
  public final void setMode(byte mode)
  {
    this.animTimer = 20;
    this.effectMode = mode;
  }
  
  public final void refreshCursor() {
    if (this.showCursor) this.selectedUnit.setTarget(this.cursorX, this.cursorY);
    updateTarget();
  }
  
  public final Unit unitAt(int tx, int ty) {
    for (int i = 0; i < this.activeSprites2.size(); i++) {
      Unit unit = (Unit)this.activeSprites2.elementAt(i);
      int unused1 = 0;
      int unused2 = 0;
      if ((tx >= unit.tileX) && (tx < unit.tileX + unit.width) && (ty >= unit.tileY) && (ty < unit.tileY + unit.height) && (!unit.invisible)) return unit;
    }
    return null;
  }
  
  public final void queueEvent(Sprite sprite) {
    if (!sprite.dead) this.drawables2.addElement(sprite);
  }
  
  public final boolean checkSoftKey(int key) {
    switch (key) {
    case 0: 
      return tryUnlockTile(3);
    case 1: 
      return tryUnlockTile(4);
    case 2: 
      return tryUnlockTile(5);
    }
    return false;
  }
  
  public final void handleAction() {
    if (this.keyBack2) {
      if (this.battleControl.next != this.battleControl) {
        this.battleControl.active = false;
        this.battleControl = this.battleControl.next;
        this.battleControl.active = true;
      } else {
        drawOverlay();
      }
      return;
    }
    if (this.keyDown) this.battleControl.tick();
    if (this.keyLeft) {
      this.battleControl.onExpire();
      return;
    }
    if ((this.keyFire) && (this.battleControl.command.enabled)) {
      if (checkSoftKey(this.battleControl.command.kind)) return;
      this.battleControl.active = false;
      switch (this.battleControl.command.kind) {
      case 0: 
      case 1: 
        startSelection();
        setPendingAction(this.battleControl.command.delay);
        break;
      case 2: 
        setMode((byte)4);
        addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
        addOrder(new Command(this.selectedUnit, 19, 200, 0));
        setPendingAction(this.battleControl.command.delay);
        break;
      case 5: 
        this.battleControl = this.battleControl.command.menu;
        this.battleControl.active = true;
        if (this.battleControl.menuId == 1) tryUnlockTile(6);
        break;
      default: 
        startIdleSelection();
        setPendingAction(this.battleControl.command.delay);
      }
    }
  }
  
  public final void moveCursor() {
    int c1 = this.battleControl.command.kind;
    if (this.keyBack2) {
      if (this.particleSprites.size() > 0) {
        this.particleSprites.removeElementAt(this.particleSprites.size() - 1);
      } else {
        this.battleControl.active = true;
        this.showCursor = false;
        this.effectActive = false;
      }
      return;
    }
    if (this.keyDown) {
      if (this.cursorX < this.viewMinX + this.viewWidth - 1) {
        this.cursorX += 1;
        refreshCursor();
      }
      return;
    }
    if (this.keyLeft) {
      if (this.cursorX > this.viewMinX) {
        this.cursorX -= 1;
        refreshCursor();
      }
      return;
    }
    if (this.downJustPressed) {
      if (this.cursorY < this.viewMinY + this.depth - 1) {
        this.cursorY += 1;
        refreshCursor();
      }
      return;
    }
    if (this.keyRight) {
      if (this.cursorY > this.viewMinY) {
        this.cursorY -= 1;
        refreshCursor();
      }
      return;
    }
    if ((this.keyFire) && (!this.fadeStarted)) {
      if (this.alertRange != this.alertTargetRange) {
        this.alertRange = this.alertTargetRange;
        return;
      }
      this.showCursor = false;
      this.effectActive = false;
      switch (c1) {
      case 4: 
        // Collect target spots until enough are chosen, then issue one order per spot
        int count = (this.selectedUnit.effectiveStats.stats[43] - 1) / 3 + 1;
        if (this.particleSprites.size() >= count - 1) {
          for (int n = 0; n < this.particleSprites.size(); n++) {
            int[] spot = (int[])this.particleSprites.elementAt(n);
            addOrder(new Command(this.selectedUnit, this.battleControl.command.target, spot[0], spot[1]));
          }
          this.particleSprites.removeAllElements();
          addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
          addOrder(new Command(this.selectedUnit, 19, 500, 0));
          this.targetUnit = null;
          break;
        }
        this.effectActive = true;
        int[] spot = new int[2];spot[0] = this.cursorX;spot[1] = this.cursorY;
        this.particleSprites.addElement(spot);
        break;
      case 0: 
        addOrder(new Command(this.selectedUnit, 0, this.cursorX, this.cursorY));
        if (this.cameraTarget != null) {
          count = (this.selectedUnit.effectiveStats.stats[40] - 1) / 3 + 1;
          for (int n = 0; n < count; n++) {
            addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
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
        addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
        if (this.selectedUnit.getStat(2) <= this.selectedUnit.targetPath.length / 2) addOrder(new Command(this.selectedUnit, 19, 0, 0)); break;
      default: 
        addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
        addOrder(new Command(this.selectedUnit, 19, 500, 0));
        this.targetUnit = null;
      }
    }
  }
  
  public final void openMenu() {
    this.battleControl = buildMenu();
    this.battleControl.active = true;
    this.effectActive = false;
    this.showCursor = false;
    boolean hasMoves = this.selectedUnit.getStat(2) > 0;
    Enumeration enumeration = this.battleControl.choices.elements();
    while (enumeration.hasMoreElements()) ((BattleMap.MenuItem)enumeration.nextElement()).enabled = hasMoves;
  }
  
  public final void setPendingAction(int delay) {
    this.pendingEffect = delay;
    this.effectActive = true;
    this.effectFrame = 24;
  }
  
  public final BattleMap buildMenu() {
    this.menuStack.removeAllElements();
    BattleMap root = new BattleMap(this, 0);
    this.menuStack.addElement(root);
    root.setBounds(13, 140, 64, 128);
    int hasMoves = this.selectedUnit.getStat(2);
    if ((this.selectedUnit.getStat(40) != 0) || (this.selectedUnit.getStat(41) != 0) || (this.selectedUnit.getStat(42) != 0)) {
      root.addItem(188, 0, this.activeEffect.menuLabels[0], 0, 1, 1, null, hasMoves > 0);
    }
    if ((this.selectedUnit.getStat(45) != 0) || (this.selectedUnit.getStat(44) != 0) || (this.selectedUnit.getStat(43) != 0)) {
      root.addItem(188, 5, this.activeEffect.menuLabels[5], 4, 18, 18, null, hasMoves > 0);
    }
    if ((this.selectedUnit.getStat(51) > 1) || (this.selectedUnit.getStat(54) > 1) || (this.selectedUnit.getStat(50) > 1) || (this.selectedUnit.getStat(47) > 1) || (this.selectedUnit.getStat(48) > 1))
    {
      BattleMap sub = new BattleMap(this, 1);
      root.addItem(188, 4, this.activeEffect.menuLabels[4], 5, -1, -1, sub, true);
      sub.next = root;
      this.menuStack.addElement(sub);
      sub.setBounds(13, 140, 64, 128);
      int unitLevel = this.selectedUnit.getStat(1);
      for (int i1 = 7; i1 <= 21; i1++) {
        if (this.selectedUnit.getStat(Constants.skills[(i1 - 7 + 2)][3]) > Constants.skills[(i1 - 7 + 2)][4]) {
          int cost = computeUpgradeCost(Constants.skills[(i1 - 7 + 2)][2], this.selectedUnit, i1 - 7 + 2);
          sub.addItem(189, i1 - 7, this.activeEffect.spellNames[(i1 - 7)] + cost + this.activeEffect.spellNames[15], i1, 2 + i1 - 7, 3 + i1 - 7, null, unitLevel >= cost);
        }
      }
      sub.addItem(188, 3, this.activeEffect.menuLabels[3], 5, -1, -1, sub.next, true);
    }
    root.addItem(188, 1, this.activeEffect.menuLabels[1], 1, 0, 0, null, hasMoves > 0);
    root.addItem(188, 2, this.activeEffect.menuLabels[2], 2, 17, 2, null, hasMoves > 0);
    return root;
  }
  
  public final void startSelection() {
    this.alertRange = 0;
    this.alertTargetRange = this.selectedUnit.getStat(2);
    computeReachable(this.selectedUnit);
    this.showCursor = true;
    refreshCursor();
  }
  
  public final void startIdleSelection() {
    this.alertRange = 0;
    this.alertTargetRange = this.selectedUnit.effectiveStats.stats[18];
    this.showCursor = false;
    updateTarget();
  }
  
  public final void checkTurnEnd() {
    int commonState = -1;
    int sameCount = 0;
    if ((this.selectedItem == -12) && (!this.endTriggered)) {
      for (int i = 0; i < this.activeSprites2.size(); i++) {
        Unit unit;
        if (((unit = (Unit)this.activeSprites2.elementAt(i)).kind == 7) && (unit.dead))
        {
          this.endTriggered = true;
          Unit kindSeven = null;
          Unit leader = null;
          for (int j = 0; j < this.activeSprites2.size(); j++) {
            Unit other;
            if ((other = (Unit)this.activeSprites2.elementAt(j)).kind == 7) kindSeven = other;
            if (other.kind == 1) leader = other;
          }
          kindSeven.dead = false;
          Command cmd = new Command(kindSeven, 10, leader.posX / 16, leader.posY / 16);
          queueEvent(new OrderEffect(cmd));
          return;
        } }
    }
    for (int i = 0; i < this.activeSprites2.size(); i++) {
      Unit unit;
      if (!(unit = (Unit)this.activeSprites2.elementAt(i)).dead) {
        if (sameCount != 0) {
          if ((unit.state != commonState) && (unit.aggressive)) {
            sameCount = 0;
            break;
          }
        }
        else {
          commonState = unit.state;
          sameCount = 1;
        }
      }
    }
    if ((sameCount != 0) && (!this.endTriggered)) {
      addOrder(new Command(null, 20, commonState, 0));
    }
  }
  
  public final void drawOverlay() {
    paintFrame(this.screenGraphics);
    applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
    this.needsRedraw = false;
    this.messageBox.enterScreen();
  }
  
  public final void updateTurn() {
    if (this.messages.size() > 0) {
      if (this.keyBack2) {
        drawOverlay();
        return;
      }
      if (this.endTriggered) return;
      if (this.currentOrder == null) {
        this.orderPhase = 0;
        this.projectileCount = 0;
        this.currentOrder = ((Command)this.messages.elementAt(0));
        processCurrentOrder(); return;
      }
      if (this.projectileCount <= 0) {
        this.orderPhase = ((byte)(this.orderPhase + 1));
        if (this.orderPhase >= 4) {
          this.currentOrder = null;
          this.messages.removeElementAt(0);
          for (int i = 0; i < this.activeSprites2.size(); i++) {
            Unit unit;
            (unit = (Unit)this.activeSprites2.elementAt(i)).computeLabelY();
            if (unit.effectiveStats.stats[0] <= 0) unit.dead = true;
          }
          checkTurnEnd();
        } else {
          processCurrentOrder();
        }
      } else {
        processCurrentOrder();
      }
      return;
    }
    switch (this.flagTable[this.effectX]) {
    case 0: 
      if (this.keySelect) {
        selectNextReadyUnit();
      } else if (this.battleControl.active) {
        handleAction();
      } else {
        moveCursor();
      }
      break;
    case 1: 
      if (this.keyBack2) {
        drawOverlay();
        return;
      }
      runUnitAi();
      break;
    case 2: 
      if (this.keyBack2) {
        drawOverlay();
        return;
      }
      
      break;
    }
  }
  
  public final void addOrder(Command order) {
    synchronized (this) {
      this.messages.addElement(order);
    }
  }
  
  // End-of-battle cleanup, called once by beginRound() (state 103). Drops the battle-only
  // references that nothing else clears at battle end; layoutMap()/resetLevel() rebuild them
  // at the next battle start.
  public final void resetBattleState() {
    this.battleControl = null;
    this.menuStack.removeAllElements();
    this.particleSprites.removeAllElements();
    this.currentOrder = null;
    this.targetUnit = null;
  }

 public final void resetLevel() {
  this.messages.removeAllElements();
  this.currentOrder = null;
  this.removeFinished();
  this.particleSprites.removeAllElements();
  this.candidateIndices = new int[this.activeSprites2.size()];

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   (unit = (Unit) this.activeSprites2.elementAt(index)).refreshStats();
   unit.activate();
  }

  this.effectX = 255;
  this.endTurn();
  this.chestIndex = 1;
 }

 // Writes the given value into the 2x2 tile block of every chest.
 public final void fillTileBlock(int value) {
  byte tileValue = (byte) value;

  for (Enumeration chests = this.chestList.elements(); chests.hasMoreElements(); ) {
   int[] chest;
   int column = (chest = (int[]) chests.nextElement())[1] / 16;
   int row = chest[2] / 16;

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
  this.checkTurnEnd();
  int passedSelected = 0;

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit = (Unit) this.activeSprites2.elementAt(index);
   if (passedSelected == 0) {
    if (unit == this.selectedUnit) {
     passedSelected = 1;
    }
   } else if (unit.state == this.effectX && unit.isIdle() && unit.awake) {
    this.selectUnit(unit);
    return;
   }
  }

  this.selectFirstReadyUnit();
 }

 public final void selectFirstReadyUnit() {
  this.checkTurnEnd();

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   if ((unit = (Unit) this.activeSprites2.elementAt(index)).state == this.effectX && unit.isIdle() && unit.awake) {
    this.selectUnit(unit);
    return;
   }
  }

  this.endTurn();
 }

 public final void endTurn() {
  this.fillTileBlock(1);
  ++this.effectX;
  if (this.effectX >= this.effectY) {
   this.effectX = 0;
   ++this.chestIndex;

   for (int index = 0; index < this.drawables2.size(); ++index) {
    Sprite sprite = (Sprite) this.drawables2.elementAt(index);

    try {
     sprite.tick();
    } catch (Exception ignored) {
    }
   }
  }

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   if (!(unit = (Unit) this.activeSprites2.elementAt(index)).dead && unit.state == this.effectX) {
    unit.activate();
    unit.stats.tick();
    unit.refreshStats();
    if (unit.effectiveStats.stats[0] <= 0) {
     unit.dead = true;
    }
   }
  }

  if (this.flagTable[this.effectX] != 0) {
   this.setMode((byte) 10);
  }

  this.selectFirstReadyUnit();
 }

 public final void selectUnit(Unit unit) {
  this.selectedUnit = unit;
  this.cameraTarget = unit;
  this.targetUnit = unit;
  this.cursorX = this.selectedUnit.posX / 16;
  this.cursorY = this.selectedUnit.posY / 16;
  if (this.flagTable[unit.state] == 0) {
   this.openMenu();
  }

 }

 public final int randomBelow(int bound) {
  return Math.abs(this.random2.nextInt() % bound);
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
   int cost = computeUpgradeCost(skills[skillIndex][2], this.selectedUnit, skillIndex);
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

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   if (!(unit = (Unit) this.activeSprites2.elementAt(index)).dead && (unit.state == this.selectedUnit.state) == ((skills[chosenSkill][6] & 2) != 0) && !isOutOfRange(this.selectedUnit, unit, unit.tileX, unit.tileY)) {
    this.candidateIndices[targetCount] = index;
    ++targetCount;
   }
  }

  if (targetCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(targetCount)]);
  this.addOrder(new Command(this.selectedUnit, 3 + chosenSkill - 2, target.tileX, target.tileY));
  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final boolean tryMoveToTarget() {
  int candidateCount = 0;

  int moves;
  if ((moves = this.selectedUnit.effectiveStats.stats[2]) <= 0) {
   return false;
  }

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit = (Unit) this.activeSprites2.elementAt(index);
   this.selectedUnit.setTarget(unit.tileX, unit.tileY);
   if (!unit.dead && !canRetreat(this.selectedUnit, unit, 0, 0)) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target;
  this.cameraTarget = target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.setTarget(target.tileX, target.tileY);
  this.addOrder(new Command(this.selectedUnit, 0, target.tileX, target.tileY));
  int attackCount = (this.selectedUnit.effectiveStats.stats[40] - 1) / 3 + 1;

  for (int attack = 0; attack < attackCount; ++attack) {
   this.addOrder(new Command(this.selectedUnit, 1, target.tileX, target.tileY));
  }

  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final boolean tryRepairAlly() {
  int candidateCount = 0;

  int moves;
  if ((moves = this.selectedUnit.effectiveStats.stats[2]) <= 0) {
   return false;
  }

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit = (Unit) this.activeSprites2.elementAt(index);
   this.selectedUnit.setTarget(unit.tileX, unit.tileY);
   if (unit.state != this.effectX && !unit.dead && this.selectedUnit.targetPath != null && this.selectedUnit.targetPath.length > 0) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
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

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit = (Unit) this.activeSprites2.elementAt(index);
   this.selectedUnit.setTarget(unit.tileX, unit.tileY);
   if (unit.dead && !unit.invisible && this.selectedUnit.pathCost < 2000 && this.selectedUnit.targetPath.length / 2 < moves) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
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
   if (!this.trySpecialAttack() && !this.tryRepairAlly()) {
    this.tryWait();
   }

  } else if (!this.tryMoveToTarget() && !this.tryRepairAlly() && !this.tryRescueFallen()) {
   this.tryWait();
   return;
  }
 }

 public final void processCurrentOrder() {
  Command order = this.currentOrder;
  this.selectedUnit = order.tile;
  if (order.kind != 19 && order.kind != 20 && order.tile != null && (order.tile.dead || order.tile.hidden || order.tile.getStat(4) != 0)) {
   this.projectileCount = 0;
   this.orderPhase = 100;
   return;
  }

  switch (this.orderPhase) {
   case 0: {
    Unit destination = this.unitAt(order.tileX, order.tileY);
    this.effectActive = false;
    switch (order.kind) {
     case 0: {
      int steps;
      if ((steps = order.tile.targetPath.length / 2) > 0) {
       order.tile.restTimer = steps;
       order.tile.effectiveStats.stats[2] -= steps;
      }
      order.tile.setPath(order.tile.targetPath);
      order.tile.targetPath = null;
      return;
     }
     case 2:
      order.tile.stats.addModifier(21, order.tile.effectiveStats.stats[21] * 4 * order.tile.effectiveStats.stats[2] / order.tile.effectiveStats.stats[16], 1, 17);
      order.tile.stats.addModifier(22, order.tile.effectiveStats.stats[22] * 4 * order.tile.effectiveStats.stats[2] / order.tile.effectiveStats.stats[16], 1, -1);
      order.tile.awake = false;
      this.lastOrderTime = this.clockBase + 500L;
      this.setPendingAction(17);
      return;
     case 19:
      this.lastOrderTime = this.clockBase + order.tileX;
      order.tile.awake = false;
      return;
     case 20:
      this.lastOrderTime = this.clockBase + 1000L;
      return;
     default: {
      order.tile.moving = true;
      order.tile.facing = 0;
      order.tile.awake = false;
      if (order.tile.kind == 12 && order.kind == 1) {
       order.tile.hopOffset = 8;
      }
      // Face the target: 4 left, 5 right, 6 up, 7 down.
      if (destination == null) {
       int dx = order.tileX * 16 - order.tile.posX;
       int dy = order.tileY * 16 - order.tile.posY;
       if (Math.abs(dx) > Math.abs(dy)) {
        if (dx < 0) {
         order.tile.facing = 4;
         return;
        }
        order.tile.facing = 5;
        return;
       }
       if (dy < 0) {
        order.tile.facing = 6;
        return;
       }
       order.tile.facing = 7;
       return;
      }
      int dx = destination.posX - order.tile.posX;
      int dy = destination.posY - order.tile.posY;
      if (Math.abs(dx) > Math.abs(dy)) {
       if (dx < 0) {
        order.tile.facing = 4;
        return;
       }
       order.tile.facing = 5;
       return;
      }
      if (dy < 0) {
       order.tile.facing = 6;
       return;
      }
      order.tile.facing = 7;
      return;
     }
    }
   }
   case 1: {
    this.projectileCount = 1;
    Unit target = this.unitAt(order.tileX, order.tileY);
    switch (order.kind) {
     case 0:
      order.tile.handleAction(1, 0, 0);
      return;
     case 2:
     case 19:
     case 20:
      if (this.clockBase >= this.lastOrderTime) {
       this.projectileCount = 0;
       return;
      }
      return;
     default:
      if (target != null) {
       this.cameraTarget = target;
      }

      this.targetUnit = null;
      this.targetCamX = order.tileX * 16 - 64 + this.cursorOffsetX;
      this.targetCamY = order.tileY * 16 - 80 + this.cursorOffsetY;
      order.tile.handleAction(2, order.tileX, order.tileY);
      return;
    }
   }
   case 2: {
    Unit target = this.unitAt(order.tileX, order.tileY);
    switch (order.kind) {
     case 1:
      if (target != null) {
       target.effectiveStats.resolveAttack(order.tile.effectiveStats.applySkill(0));
      }
      break;
     case 3:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[2][2], order.tile, 2);
      this.queueEvent(new Projectile(order));
      break;
     case 4:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[3][2], order.tile, 3);
      this.queueEvent(new EffectGroup(order));
      break;
     case 5: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[4][2], order.tile, 4);
      int range = (order.tile.effectiveStats.stats[skills[4][3]] - 1) / skills[4][4];

      try {
       this.queueEvent(new FireballEffect(order.tile, order.tileX, order.tileY, this.clockBase));
      } catch (Exception ignored) {
      }

      for (int step = 1; step < range; ++step) {
       try {
        this.queueEvent(new FireballEffect(order.tile, order.tileX + step, order.tileY, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.queueEvent(new FireballEffect(order.tile, order.tileX - step, order.tileY, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.queueEvent(new FireballEffect(order.tile, order.tileX, order.tileY + step, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.queueEvent(new FireballEffect(order.tile, order.tileX, order.tileY - step, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }
      }
      break;
     }
     case 6:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[5][2], order.tile, 5);
      this.queueEvent(new BoltEffect(order));
      break;
     case 7: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[6][2], order.tile, 6);
      int power = (order.tile.effectiveStats.stats[skills[6][3]] - 1) / skills[6][4];
      this.queueEvent(new Effect(order.tile, target, 0, 2));
      this.queueEvent(new Effect(order.tile, target, 90, 2));
      this.queueEvent(new Effect(order.tile, target, 180, 2));
      this.queueEvent(new Effect(order.tile, target, 270, 2));
      this.queueEvent(new Effect(order.tile, target, 45, 2));
      this.queueEvent(new Effect(order.tile, target, 135, 2));
      this.queueEvent(new Effect(order.tile, target, 225, 2));
      this.queueEvent(new Effect(order.tile, target, 315, 2));
      target.stats.addModifier(16, -power, power, 6);
      break;
     }
     case 8: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[7][2], order.tile, 7);
      int count;
      int[][] positions;
      (positions = new int[count = (order.tile.effectiveStats.stats[skills[7][3]] - 1) / skills[7][4]][2])[0][0] = order.tileX;
      positions[0][1] = order.tileY;

      for (int index = 1; index < count; ++index) {
       positions[index][0] = order.tileX + (this.randomBelow(3) - 1) * 2;
       positions[index][1] = order.tileY + (this.randomBelow(3) - 1) * 2;
      }

      for (int index = 0; index < count; ++index) {
       try {
        this.queueEvent(new Barricade(order.tile, positions[index][0], positions[index][1]));
       } catch (Exception ignored) {
       }
      }
      break;
     }
     case 9: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[8][2], order.tile, 8);
      int power = (order.tile.effectiveStats.stats[skills[8][3]] - 1) / skills[8][4];

      for (int rock = 0; rock < 5; ++rock) {
       try {
        this.queueEvent(new FallingRock(order.tileX, order.tileY));
       } catch (Exception ignored) {
       }
      }

      target.stats.addModifier(38, 10 * power, -1, 8);
      break;
     }
     case 10:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[9][2], order.tile, 9);
      this.queueEvent(new OrderEffect(order));
      break;
     case 11:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[10][2], order.tile, 10);
      this.queueEvent(new SiegeEffect(this, order.tile, order.tileX, order.tileY));
      break;
     case 12:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[11][2], order.tile, 11);
      order.tile.placeMarkers(order.tileX, order.tileY);
      break;
     case 13:
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[12][2], order.tile, 12);
      this.queueEvent(new OrderEffect(order));
      break;
     case 14: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[13][2], order.tile, 13);
      int power = (order.tile.effectiveStats.stats[skills[13][3]] - 1) / skills[13][4];
      if (2000 * power / target.effectiveStats.stats[22] > this.randomBelow(100)) {
       target.stats.addModifier(21, target.stats.stats[21], power, 13);
       this.queueEvent(new ConvertEffect(target, order.tile, (byte) 1, power));
       break;
      }
      this.queueEvent(new Particle(target.posX, target.labelY, "" + this.activeEffect.generalTexts[74].charAt(3)));
      target.labelY -= 10;
      break;
     }
     case 15: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[14][2], order.tile, 14);
      int power = (order.tile.effectiveStats.stats[skills[14][3]] - 1) / skills[14][4];
      this.queueEvent(new Effect(order.tile, target, 0, 3));
      this.queueEvent(new Effect(order.tile, target, 90, 3));
      this.queueEvent(new Effect(order.tile, target, 180, 3));
      this.queueEvent(new Effect(order.tile, target, 270, 3));
      this.queueEvent(new Effect(order.tile, target, 45, 3));
      this.queueEvent(new Effect(order.tile, target, 135, 3));
      this.queueEvent(new Effect(order.tile, target, 225, 3));
      this.queueEvent(new Effect(order.tile, target, 315, 3));
      target.stats.addModifier(16, power, power, 14);
      break;
     }
     case 16: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[15][2], order.tile, 15);
      int power = (order.tile.effectiveStats.stats[skills[15][3]] - 1) / skills[15][4];
      target.stats.addModifier(13, 10 * power, 5, 15);
      target.stats.addModifier(11, 5 * power, 5, -1);
      this.queueEvent(new Pillar(order));
      break;
     }
     case 17: {
      order.tile.effectiveStats.stats[1] -= computeUpgradeCost(skills[16][2], order.tile, 16);
      int power = (order.tile.effectiveStats.stats[skills[16][3]] - 1) / skills[16][4];
      target.stats.addModifier(21, power * 10, power, 16);
      target.stats.addModifier(22, power * 10, power, -1);
      this.queueEvent(new ConvertEffect(target, order.tile, (byte) 0, 0));
      break;
     }
     case 18:
      if (target != null) {
       target.effectiveStats.resolveAttack(order.tile.effectiveStats.applySkill(1));
      }
      break;
     case 19:
      this.selectNextReadyUnit();
      break;
     case 20:
      if (order.tileX == -1) {
       break;
      }

      if (this.flagTable[order.tileX] == 0) {
       if (this.selectedItem != -12) {
        this.prepareLevel();
        break;
       }
       this.paintFrame(this.screenGraphics);
       this.applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
       this.needsRedraw = false;
       this.hudMenu.enterScreen();
       this.endTriggered = true;
       this.dialogPanel.enterScreen();
       this.dialogPanel.needsRedraw = false;
       this.menuPanel.sceneId = 80;
       this.menuPanel.enterScreen();
       break;
      }
      this.showItemScreen(1);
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
  this.collisionGrid = new int[height][width];
  this.moveGrid = new byte[height][width];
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

  for (int row = 0; row < this.collisionGrid.length; ++row) {
   for (int column = 0; column < this.collisionGrid[0].length; ++column) {
    this.collisionGrid[row][column] = 30000;
    this.moveGrid[row][column] = 0;
   }
  }

  this.collisionGrid[startY][startX] = 0;
  this.moveGrid[startY][startX] = 1;

  while (true) {
   int bestX = -1;
   int bestY = -1;
   int bestCost = 30000;

   for (int row = 0; row < this.moveGrid.length; ++row) {
    for (int column = 0; column < this.moveGrid[0].length; ++column) {
     if (this.moveGrid[row][column] != 0 && this.collisionGrid[row][column] < bestCost) {
      bestCost = this.collisionGrid[row][column];
      bestY = row;
      bestX = column;
     }
    }
   }

   if (bestCost == 30000) {
    return;
   }

   this.moveGrid[bestY][bestX] = 0;
   int freeCost;
   int blockedCost = (freeCost = this.collisionGrid[bestY][bestX] + 1) + 1000;

   for (int direction = 0; direction < 8; direction += 2) {
    int nextX = bestX + this.directionOffsets[direction];
    int nextY = bestY + this.directionOffsets[direction + 1];

    try {
     int cost = this.isAreaFree(nextX + this.gridOriginXBase, nextY + this.gridOriginYBase, width, height) ? freeCost : blockedCost;
     if (this.collisionGrid[nextY][nextX] > cost) {
      this.collisionGrid[nextY][nextX] = cost;
      this.moveGrid[nextY][nextX] = 1;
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
        int best = collisionGrid[bestY][bestX];
        // step to the lowest neighbour until a reachable cell (below 1000) is found
        while (best >= 1000) {
            for (int dir = 0; dir < 8; dir += 2) {
                int nx = x + directionOffsets[dir];
                int ny = y + directionOffsets[dir + 1];
                try {
                    int value = collisionGrid[ny][nx];
                    if (best > value) {
                        best = value;
                        bestX = nx;
                        bestY = ny;
                    }
                } catch (Exception ex) {
                }
            }
            if (best == collisionGrid[y][x]) {
                return null;
            }
            y = bestY;
            x = bestX;
            best = collisionGrid[bestY][bestX];
        }
        int length = collisionGrid[bestY][bestX] * 2;
        byte[] path = new byte[length];
        for (; length > 0; length -= 2) {
            int prevY = y;
            int prevX = x;
            int target = collisionGrid[y][x] - 1;
            for (int dir = 0; dir < 8; dir += 2) {
                int nx = x + directionOffsets[dir];
                int ny = y + directionOffsets[dir + 1];
                try {
                    if (collisionGrid[ny][nx] == target) {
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
        if (X < gridOriginXBase || Y < gridOriginYBase || endX - gridOriginXBase > collisionGrid[0].length || endY - gridOriginYBase > collisionGrid.length) {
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
        if (followPlayer) {
            if (flagTable[effectX] == 0 && followPlayer && messages.size() <= 0 && !battleControl.active) {
                targetCamX = cursorX * 16 - 64 + cursorOffsetX;
                targetCamY = cursorY * 16 - 80 + cursorOffsetY;
            } else {
                if (targetUnit != null) {
                    targetCamX = targetUnit.posX - 64 + cursorOffsetX;
                    targetCamY = targetUnit.posY - 80 + cursorOffsetY;
                }
            }
        } else {
            if (gameState == 5) {
                // lead the camera towards the direction the player faces
                switch (player.facing) {
                    case 0:
                        if (mapColumns > -16) {
                            mapColumns -= 2;
                        }
                        if (mapRows != 0) {
                            if (mapRows < 0) {
                                ++mapRows;
                            } else {
                                --mapRows;
                            }
                        }
                        break;
                    case 1:
                        if (mapColumns < 16) {
                            mapColumns += 2;
                        }
                        if (mapRows != 0) {
                            if (mapRows < 0) {
                                ++mapRows;
                            } else {
                                --mapRows;
                            }
                        }
                        break;
                    case 2:
                        if (mapRows > -16) {
                            mapRows -= 2;
                        }
                        if (mapColumns != 0) {
                            if (mapColumns < 0) {
                                ++mapColumns;
                            } else {
                                --mapColumns;
                            }
                        }
                        break;
                    case 3:
                        if (mapRows < 16) {
                            mapRows += 2;
                        }
                        if (mapColumns != 0) {
                            if (mapColumns < 0) {
                                ++mapColumns;
                            } else {
                                --mapColumns;
                            }
                        }
                        break;
                }
            }
            targetCamX = player.posX - 64 + 32 * mapColumns / 16 + cursorOffsetX;
            targetCamY = player.posY - 80 + 40 * mapRows / 16 + cursorOffsetY;
        }
        if (cameraX2 > targetCamX) {
            cameraX2 = Math.max(targetCamX, cameraX2 - 10);
        } else if (cameraX2 < targetCamX) {
            cameraX2 = Math.min(targetCamX, cameraX2 + 10);
        }
        if (cameraY3 > targetCamY) {
            cameraY3 = Math.max(targetCamY, cameraY3 - 10);
        } else if (cameraY3 < targetCamY) {
            cameraY3 = Math.min(targetCamY, cameraY3 + 10);
        }
        int minX = boundsMinX * 16;
        if (cameraX2 < minX) {
            cameraX2 = minX;
        } else {
            int maxX = boundsMaxX * 16 - 128;
            if (cameraX2 > maxX) {
                cameraX2 = maxX;
            }
        }
        int minY = boundsMinY * 16;
        if (cameraY3 < minY) {
            cameraY3 = minY;
        } else {
            int maxY = boundsMaxY * 16 - 160;
            if (cameraY3 > maxY) {
                cameraY3 = maxY;
            }
        }
        damage = cameraX2 / 16;
        turnNumber = (cameraX2 + 128) / 16;
        expLevel = cameraY3 / 16;
        viewBottom = (cameraY3 + 160) / 16;
        damage -= 3;
        turnNumber += 3;
        expLevel -= 3;
        viewBottom += 3;
    }

    /** Clamps the visible tile range to the map. */
    public final void clampView() {
        if (damage < 0) {
            damage = 0;
        }
        if (turnNumber > mapWidth2) {
            turnNumber = mapWidth2;
        }
        if (expLevel < 0) {
            expLevel = 0;
        }
        if (viewBottom > mapHeight) {
            viewBottom = mapHeight;
        }
    }

    /** Draws terrain. */
    public final void drawTerrain(Graphics gGame) {
        int ge = 0;
        int gf = 0;
        if (selectedItem >= 0) {
            gGame.setClip(0, 0, 128, 160);
            for (int a = 0; a < 3; a++) {
                for (int m = 0; m < 3; m++) {
                    gGame.drawImage(tileImages[26], -(cameraX2 % 100) + 0 + m * 100, -(cameraY3 % 116) + 0 + a * 116, 0);
                }
            }
            // Draw the terrain
            for (int a = expLevel; a < viewBottom; a++) {
                for (int m = damage; m < turnNumber; m++) {
                    int xBias = 0;
                    int yBias = 0;
                    byte mm;
                    if ((mm = mapGrid[a][m]) >= 27 && mm <= 43) {
                        if (mapGrid[a][m] >= 36) {
                            ++mapGrid[a][m];
                            if (mapGrid[a][m] >= 44) {
                                mapGrid[a][m] = 36;
                            }
                        }
                        if (mm == 35) {
                            xBias = -45;
                            yBias = -35;
                        }
                        gGame.drawImage(tileImages[mm],
                                        m * 16 - cameraX2 + 0 + xBias,
                                        a * 16 - cameraY3 + 0 + yBias, 0);
                    }
                    switch (mm) {
                        case 49:
                        case 50:
                            gGame.drawImage(tileImages[62], m * 16 - cameraX2 - 15 + 0, a * 16 - cameraY3 - 22 + 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            gGame.setClip(0, 0, 128, 160);
            for (int a = -(cameraY3 % 48); a < 160; a += 48) {
                for (int m = -(cameraX2 % 48); m < 128; m += 48) {
                    gGame.drawImage(tileImages[64], m + 0, a + 0, 0);
                }
            }
            turnNumber += 5;
            viewBottom += 5;
            clampView();
            for (int a = expLevel; a < viewBottom; a++) {
                for (int m = damage; m < turnNumber; m++) {
                    byte mm;
                    switch (mm = mapGrid[a][m]) {
                        case 3:
                            gGame.drawImage(tileImages[69], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 4:
                            gGame.drawImage(tileImages[70], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 5:
                            gGame.drawImage(tileImages[71], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            mapGrid[a][m] = 6;
                            break;
                        case 6:
                            gGame.drawImage(tileImages[72], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            mapGrid[a][m] = 5;
                            break;
                        case 9:
                            gGame.drawImage(tileImages[74], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 10:
                            gGame.drawImage(tileImages[65], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 15:
                            gGame.drawImage(tileImages[75], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 16:
                            gGame.drawImage(tileImages[80], (m - 5) * 16 + 8 - cameraX2 + 0, (a - 5) * 16 - cameraY3 + 0, 0);
                            break;
                        case 17:
                            gGame.drawImage(tileImages[78], (m - 3) * 16 + 4 - cameraX2 + 0, (a - 4) * 16 - cameraY3 + 0, 0);
                            break;
                        case 18:
                            gGame.drawImage(tileImages[81], (m - 1) * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 19:
                            gGame.drawImage(tileImages[79], (m - 1) * 16 - cameraX2 + 0, (a - 3) * 16 - cameraY3 + 0, 0);
                            break;
                        case 20:
                            gGame.drawImage(tileImages[82], (m - 2) * 16 - cameraX2 + 0, (a - 3) * 16 + 8 + 4 - cameraY3 + 0, 0);
                            break;
                        case 21:
                            gGame.drawImage(tileImages[76], (m - 3) * 16 + 8 - cameraX2 + 0, (a - 3) * 16 + 8 - cameraY3 + 0, 0);
                            break;
                        case 22:
                            gGame.drawImage(tileImages[77], (m - 2) * 16 + 8 + 2 - cameraX2 + 0, (a - 2) * 16 + 8 - 4 - cameraY3 + 0, 0);
                            break;
                        case 23:
                            gGame.drawImage(tileImages[35], (m - 5) * 16 - cameraX2 + 0, (a - 4) * 16 + 8 - cameraY3 + 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }// end else2
    }

    /** Draws objects. */
    public final void drawObjects(Graphics gGame) {
        int actorCount = actorList.size();
        for (int i = 0; i < actorCount; i++) {
            ((Unit) actorList.elementAt(i)).drawEffects(gGame);
        }
        gGame.setClip(0, 0, 128, 160);
        int objectCount = pathNodes.size();
        for (int i = 0; i < objectCount; i++) {
            ((Unit) pathNodes.elementAt(i)).drawStatusIcon(gGame);
        }
        for (int i = 0; i < chestList.size(); i++) {
            int[] chest = (int[]) chestList.elementAt(i);
            gGame.drawImage(tileImages[279], chest[1] - cameraX2 + 0 + 2, chest[2] - cameraY3 + 0 + 3, 0);
        }
    }

    /** Draws some kind of layers. */
    public final void drawLayers(Graphics g) {
        drawNpcLayer(g, 0);
        drawPathHighlight(g);
        drawTargetRings(g);
        drawPath(g);
    }

    /** Draws some kind of foregrounds. */
    public final void drawForeground(Graphics gGame) {
        Building.clearView();
        Building.collectInView(cameraX2, cameraY3, cameraX2 + 128, cameraY3 + 160);
        int gf = 0;
        int ge = 0;
        viewBottom += 4;
        if (viewBottom > mapHeight) {
            viewBottom = mapHeight;
        }
        if (selectedItem >= 0) {
            gGame.setClip(0, 0, 128, 160);
            for (int a = expLevel; a < viewBottom; a++) {
                for (int m = damage; m < turnNumber; m++) {
                    byte mm;
                    if ((mm = mapGrid[a][m]) >= 44 && mm <= 59) {
                        switch (mm) {
                            case 44:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 11, a * 16 - cameraY3 + 0 - 8, 0);
                                break;
                            case 46:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 17, a * 16 - cameraY3 + 0 - 15, 0);
                                break;
                            case 47:
                            case 48:
                                if (mm == 47 || mm == 48) {
                                    gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0, a * 16 - cameraY3 - 64 + 0, 0);
                                }
                                break;
                            case 49:
                            case 50:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 - 12 + 0, a * 16 - cameraY3 - 15 + 0, 0);
                                break;
                            case 51:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0, a * 16 - 5 - cameraY3 + 0, 0);
                                break;
                            case 54:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 27, a * 16 - cameraY3 + 0 - 23, 0);
                                break;
                            case 55:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 50, a * 16 - cameraY3 + 0 - 50, 0);
                                break;
                            case 56:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 20, a * 16 - cameraY3 + 0 - 25, 0);
                                break;
                            case 57:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 32, a * 16 - cameraY3 + 0 - 46, 0);
                                break;
                            case 58:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 37, a * 16 - cameraY3 + 0 - 110, 0);
                                break;
                            case 59:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0 + 8 - 62, a * 16 - cameraY3 + 0 - 52, 0);
                                break;
                            default:
                                gGame.drawImage(tileImages[mm], m * 16 - cameraX2 + 0, a * 16 - cameraY3 + 0, 0);
                                break;
                        }
                    }
                    for (int h = Building.inView.size() - 1; h >= 0; h--) {
                        Unit r;
                        if ((r = (Unit) Building.inView.elementAt(h)).gridY == a && r.gridX == m) {
                            Building.inView.removeElementAt(h);
                            r.draw(gGame);
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                    for (int h = 0; h < drawables2.size(); h++) {
                        Sprite f;
                        if ((f = (Sprite) drawables2.elementAt(h)).tileX == m && f.tileY == a) {
                            try {
                                f.paintLayer(gGame, 1);
                            } catch (Exception e) {
                            }
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                }
            }
        } else {
            for (int a = expLevel; a < viewBottom; a++) {
                for (int m = damage; m < turnNumber; m++) {
                    for (int h = Building.inView.size() - 1; h >= 0; h--) {
                        Unit r;
                        if ((r = (Unit) Building.inView.elementAt(h)).gridY == a && r.gridX == m) {
                            Building.inView.removeElementAt(h);
                            r.draw(gGame);
                            gGame.setClip(0, 0, 128, 160);
                        }
                    }
                    for (int h = 0; h < drawables2.size(); h++) {
                        Sprite f;
                        if ((f = (Sprite) drawables2.elementAt(h)).tileX == m && f.tileY == a) {
                            try {
                                f.paintLayer(gGame, 1);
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
        if (selectedItem >= 0) {
            for (int a = expLevel; a < viewBottom; a++) {
                for (int m = damage; m < turnNumber; m++) {
                    byte mm;
                    switch (mm = mapGrid[a][m]) {
                        case 49:
                            gGame.drawImage(tileImages[60], m * 16 - cameraX2 - 35 + 0, a * 16 - cameraY3 - 79 + 0, 0);
                            break;
                        case 50:
                            gGame.drawImage(tileImages[61], m * 16 - cameraX2 - 37 + 0, a * 16 - cameraY3 - 89 + 0, 0);
                            break;
                        case 60:
                            gGame.drawImage(tileImages[60], m * 16 - cameraX2 - 35 + 0, a * 16 - cameraY3 - 47 + 0, 0);
                            break;
                        case 61:
                            gGame.drawImage(tileImages[61], m * 16 - cameraX2 - 37 + 0, a * 16 - cameraY3 - 57 + 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            gGame.setClip(0, 0, 128, 160);
            for (int a = expLevel; a < viewBottom; a++) {
                for (int m = damage; m < turnNumber; m++) {
                    byte mm;
                    switch (mm = mapGrid[a][m]) {
                        case 1:
                            gGame.drawImage(tileImages[66], (m + 1) * 16 - cameraX2 + 0,
                                            (a - 1) * 16 - cameraY3 + 0,
                                            Graphics.TOP | Graphics.RIGHT);
                            break;
                        case 2:
                            gGame.drawImage(tileImages[67], m * 16 - cameraX2 + 0, (a - 1) * 16 - cameraY3 + 0, 0);
                            break;
                        case 7:
                            gGame.drawImage(tileImages[73], (m - 1) * 16 - cameraX2 + 0, (a + 1) * 16 - cameraY3 + 0,
                                            Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        case 8:
                            gGame.drawImage(tileImages[68], (m - 1) * 16 - cameraX2 + 0, a * 16 - cameraY3 + 0, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Drawing top npcs. */
    public final void drawUpperNpcs(Graphics gGame) {
        drawNpcLayer(gGame, 2);
    }

    /** The all-in-one rendering function. */
    public final void paintFrame(Graphics g) {
        if (gameState == 104) {
            pathNodes = activeSprites2;
        } else {
            pathNodes = actorList;
        }
        updateCamera();
        clampView();
        drawTerrain(g);
        drawObjects(g);
        drawLayers(g);
        drawForeground(g);
        drawOverlay(g);
        drawUpperNpcs(g);
    }

    /** Draws the npcs. */
    public final void drawNpcLayer(Graphics g, int layer) {
        for (int a = drawables2.size() - 1; a >= 0; a--) {
            Sprite sprite = (Sprite) drawables2.elementAt(a);
            try {
                sprite.paintLayer(g, layer);
            } catch (Exception e) {
            }
            if (sprite.dead) {
                drawables2.removeElementAt(a);
            }
        }
    }

    /** Drawing the targeting rings. */
    public final void drawTargetRings(Graphics g) {
        if (selectedUnit != null) {
            if (followPlayer && messages.size() <= 0) {
                g.setColor(0, 80, 255);
                for (int targetType = 0; targetType < particleSprites.size(); targetType++) {
                    int d;
                    if ((d = (targetType * 2 + spinAngle / 16) % 11) > 6) {
                        d = 12 - d;
                    }
                    int[] btn = (int[]) particleSprites.elementAt(targetType);
                    Unit focus = unitAt(btn[0], btn[1]);
                    for (int i = 0; i < 3; i++) {
                        int width = focus.width * 16;
                        int height = focus.height * 16 / 2;
                        g.drawArc(focus.posX - width / 2 - cameraX2 + 0 + d,
                                  focus.posY - height / 2 - cameraY3 + 0 + d,
                                  width - d * 2, height - d * 2, spinAngle + 30 + i * 120, 60);
                    }
                }
                g.setColor(0, 255, 0);
                for (int i = 0; i < 3; i++) {
                    int width;
                    int height;
                    if (selectedUnit.width > 1) {
                        width = selectedUnit.width * 16;
                        height = selectedUnit.height * 16 / 2;
                    } else {
                        width = 32;
                        height = 16;
                    }
                    g.drawArc(selectedUnit.posX - width / 2 - cameraX2 + 0,
                              selectedUnit.posY - height / 2 - cameraY3 + 0, width, height,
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
        if (flagTable[effectX] == 0 && followPlayer && messages.size() <= 0) {
            if (!battleControl.active) {
                switch (battleControl.command.kind) {
                    case 0:
                    case 1:
                        for (int y = 0; y < collisionGrid.length; y++) {
                            for (int x = 0; x < collisionGrid[0].length; x++) {
                                if (collisionGrid[y][x] < alertRange) {
                                    g.drawImage(tileImages[202], (x + gridOriginXBase) * 16 - cameraX2 + 0, (y + gridOriginYBase) * 16 - cameraY3 + 0, 0);
                                } else if (collisionGrid[y][x] == alertRange) {
                                    g.drawImage(tileImages[203], (x + gridOriginXBase) * 16 - cameraX2 + 0, (y + gridOriginYBase) * 16 - cameraY3 + 0, 0);
                                }
                            }
                        }
                        break;
                    default:
                        for (int y = 0; y < collisionGrid.length; y++) {
                            for (int x = 0; x < collisionGrid[0].length; x++) {
                                if (collision[y + gridOriginYBase][x + gridOriginXBase] != 1) {
                                    if (Math.abs(selectedUnit.posX / 16 - gridOriginXBase - x) + Math.abs(selectedUnit.posY / 16 - gridOriginYBase - y) <= alertRange) {
                                        Unit unt;
                                        if ((unt = unitAt(x + gridOriginXBase, y + gridOriginYBase)) == null) {
                                            g.setClip((x + gridOriginXBase) * 16 - cameraX2 + 0,
                                                      (y + gridOriginYBase) * 16 - cameraY3 + 0, 16, 16);
                                            g.drawImage(tileImages[202], (x + gridOriginXBase) * 16 - cameraX2 + 0,
                                                        (y + gridOriginYBase) * 16 - cameraY3 + 0, 0);
                                        } else {
                                            g.setClip((x + gridOriginXBase) * 16 - cameraX2 + 0,
                                                      (y + gridOriginYBase) * 16 - cameraY3 + 0, 16, 16);
                                            g.drawImage(tileImages[202], (x + gridOriginXBase) * 16 - cameraX2 + 0,
                                                        (y + gridOriginYBase) * 16 - cameraY3 + 0, 0);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                g.setClip(0, 0, 128, 160);
                if (alertRange < alertTargetRange) {
                    ++alertRange;
                }
                if (alertRange > alertTargetRange) {
                    --alertRange;
                }
            }
        }
    }

	public final void drawPath(Graphics graphics) {
		if (showCursor && selectedUnit.targetPath != null && !battleControl.active) {
			int tileX = selectedUnit.posX / 16;
			int tileY = selectedUnit.posY / 16;
			for (int step = 0; step < selectedUnit.targetPath.length; step += 2) {
				tileX += selectedUnit.targetPath[step];
				tileY += selectedUnit.targetPath[step + 1];
				// the marker shows whether the tile is within the unit's movement range
				if (collisionGrid[tileY - gridOriginYBase][tileX - gridOriginXBase] <= selectedUnit.getStat(2)) {
					markerFrame = 258;
				} else {
					markerFrame = 259;
				}
				if (markerIndex == step / 2) {
					markerFrame += 2;
				}
				graphics.drawImage(tileImages[markerFrame], tileX * 16 + 8 + 0 - cameraX2, tileY * 16 + 8 + 0 - cameraY3, 3);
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
		int img_size = w * h;
		int[] result = new int[w * h];
		Image img = Image.createImage(w, h);
		Graphics gc = img.getGraphics();
		gc.drawImage(image, 0, 0, 0);
		img.getRGB(result, 0, w, 0, 0, w, h);
		int mask = result[0];
		if (inverted) {
			for (int i = 0; i < img_size; ++i) {
				if (result[i] != mask) {
					result[i] = 0;
				} else {
					result[i] = 1761607680;
				}
			}
		} else {
			for (int i = 0; i < img_size; ++i) {
				if (result[i] == mask) {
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
			if (((Unit) activeParty.elementAt(i)).level == unitId) {
				found = (Unit) activeParty.elementAt(i);
				break;
			}
		}
		return found;
	}

	public final boolean checkTriggers() {
		int[] itemCounts = new int[41];
		int goldFound = 0;
		for (int i = 0; i < drawables.size(); i++) {
			// area: script id, left, top, right, bottom; ids below 300 need their flag set
			int[] area = (int[]) drawables.elementAt(i);
			if ((area[0] >= 300 || progressFlags[area[0]] == 1) && player.posX >= area[1]
					&& player.posX <= area[3] && player.posY >= area[2] && player.posY <= area[4]) {
				beginScript(area[0]);
				return true;
			}
		}
		for (int i = chestList.size() - 1; i >= 0; i--) {
			int[] chest = (int[]) chestList.elementAt(i);
			if (player.posX >= chest[1] && player.posX <= chest[1] + 32 && player.posY >= chest[2] && player.posY <= chest[2] + 32) {
				blockedFlags[chest[0]] = 1;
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
				partySize += goldFound;
				if (chest[3] >= 0) {
					lastChestTile = chest[3];
				}
				draw(screenGraphics);
				applyColorFilter(screenGraphics, 6, 6, 6, 60);
				needsRedraw = false;
				commandPanel.showRewards(goldFound, 0, itemCounts, null);
				commandPanel.enterScreen();
				return false;
			}
		}
		return false;
	}

	public final void addItem(int itemId) {
		if (itemId < 36) {
			enemyUnits.addElement(new Unit2(itemId));
			return;
		}
		if (itemId < 41) {
			effectList.addElement(new Unit2(itemId));
			return;
		}
		itemList.addElement(new Unit2(itemId));
	}

	public final void beginScript(int scriptId) {
		for (int i = 0; i < events.size(); i++) {
			scriptOps = (int[]) events.elementAt(i);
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
				progressFlags[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
				break;
			case 1:
				if (this.tileFlags[scriptOps[pos + 1]] != 3 && this.tileFlags[scriptOps[pos + 1]] != 2) {
					this.tileFlags[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
					setMode((byte) 8);
				}
				break;
			case 2:
				if (this.activeActor == null) {
					this.activeActor = findActor(scriptOps[pos + 1]);
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					int targetX = scriptOps[pos + 4] * 16;
					int targetY = scriptOps[pos + 5] * 16;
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
					int minX = Math.max(Math.min(this.activeActor.posX / 16, targetX / 16) - 5, 0);
					int minY = Math.max(Math.min(this.activeActor.posY / 16, targetY / 16) - 5, 0);
					int maxX = Math.min(Math.max(this.activeActor.posX / 16, targetX / 16) + 5, mapWidth2);
					int maxY = Math.min(Math.max(this.activeActor.posY / 16, targetY / 16) + 5, mapHeight);
					int areaWidth = maxX - minX;
					int areaHeight = maxY - minY;
					this.activeActor.unmarkOccupied();
					initGrids(minX, minY, areaWidth, areaHeight);
					this.activeActor.tileX = this.activeActor.posX / 16;
					this.activeActor.tileY = this.activeActor.posY / 16;
					computeReachable(this.activeActor);
					this.activeActor.boundedToView = (scriptOps[pos + 7] & 2) != 0;
					this.activeActor.path = buildPath(targetX / 16, targetY / 16);
					if ((scriptOps[pos + 7] & 1) != 0) {
						// skip ahead to the first path tile near the visible screen
						int tileX = this.activeActor.tileX;
						int tileY = this.activeActor.tileY;
						int viewLeft = cameraX2 / 16 - this.activeActor.width - 2;
						int viewRight = (cameraX2 + 128) / 16 + this.activeActor.width + 2;
						int viewTop = cameraY3 / 16 - this.activeActor.height - 2;
						int viewBottom = (cameraY3 + 160) / 16 + this.activeActor.height + 2;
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
				menuPanel.sceneId = scriptOps[pos + 1];
				menuPanel.enterScreen();
				break;
			case 4:
				if (startTime != 0L) {
					if (System.currentTimeMillis() - startTime > 100 * scriptOps[pos + 1]) {
						queueEvent(new Message(180));
						startTime = 0L;
						cursorOffsetX = 0;
						cursorOffsetY = 0;
						break;
					}
				} else {
					startTime = System.currentTimeMillis();
				}
				cursorOffsetX = randomInt(16) - 8;
				cursorOffsetY = randomInt(16) - 8;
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
					} while ((unit = (Unit) enumeration.nextElement()).level != scriptOps[pos + 1]);
					unit.unmarkOccupied();
					unit.state = 0;
					allyUnits.removeElement(unit);
					if (unit.level == 3) {
						activeParty.insertElementAt(unit, 2);
					} else {
						activeParty.addElement(unit);
					}
					if (unit.primaryItem != null) {
						enemyUnits.addElement(unit.primaryItem);
					}
					if (unit.secondaryItem != null) {
						enemyUnits.addElement(unit.secondaryItem);
					}
					enemyFlags[unit.group] = 2;
					break;
				}
			case 6:
				{
					byte[] flags;
					switch (scriptOps[pos + 1]) {
						case 1:
							flags = this.tileFlags;
							break;
						default:
							flags = progressFlags;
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
					} while ((unit = (Unit) enumeration.nextElement()).level != scriptOps[pos + 1]);
					unit.state = 1;
					activeParty.removeElement(unit);
					allyUnits.addElement(unit);
					enemyUnits.removeElement(unit.primaryItem);
					enemyUnits.removeElement(unit.secondaryItem);
					enemyFlags[unit.group] = 0;
					break;
				}
			case 8:
				progressFlags[scriptId] = 0;
				break;
			case 10:
				resume();
				currentLevel.committedPos = currentLevel.hoverPos = selectedItem + 1;
				currentLevel.enterScreen();
				return;
			case 11:
				gameState = 5;
				resume();
				selectedItem = scriptOps[pos + 1];
				selectedSkill = scriptOps[pos + 2];
				pause();
				return;
			case 12:
				{
					byte newState = (byte) scriptOps[pos + 2];
					byte group = (byte) scriptOps[pos + 1];
					if (enemyFlags[group] != 2) {
						enemyFlags[group] = newState;
						if (newState == 2) {
							Object previous = null;
							for (int i = allyUnits.size() - 1; i >= 0; i--) {
								Unit unit;
								if ((unit = (Unit) allyUnits.elementAt(i)).group == group) {
									allyUnits.removeElementAt(i);
									unit.unmarkOccupied();
								}
							}
						}
					}
					break;
				}
			case 13:
				blockedFlags[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
				break;
			case 14:
				itemFlags[scriptOps[pos + 1]] = (byte) scriptOps[pos + 2];
				break;
			case 15:
				{
					tryUnlockTile(scriptOps[pos + 1]);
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
						cameraX2 = 0;
						cameraY3 = 0;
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
						if ((unit = (Unit) enumeration.nextElement()).level == actorId && (includeInvisible == 1 || !unit.invisible)) {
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
						if ((unit = (Unit) enumeration.nextElement()).level == actorId && (includeInvisible == 1 || !unit.invisible)) {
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
						if ((unit = (Unit) enumeration.nextElement()).level == actorId) {
							unit.aggressive = true;
							unit.alerted = true;
							lastActorCount = unit.kind;
						}
					}
					break;
				}
			case 22:
				dirty = true;
				break;
			default:
				break;
		}
		opIndex++;
	}

	public final Unit findActor(int actorId) {
		Unit found = null;
		for (int i = 0; i < actorList.size(); i++) {
			if (((Unit) actorList.elementAt(i)).level == actorId) {
				found = (Unit) actorList.elementAt(i);
				break;
			}
		}
		return found;
	}

	public final void showItemScreen(int textIndex) {
		statusPanel.toggleTiles(171, 171);
		statusPanel.enterScreen();
		draw(screenGraphics);
		applyColorFilter(screenGraphics, 4, 0, 0, 100);
		screenGraphics.drawImage(tileImages[171], 64, 50, 3);
		BitmapFont.setGraphics(screenGraphics);
		gridState.drawString(activeEffect.labels[textIndex], 64, 130, 17);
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
		if (textIndex == 0) {
			saveData = new byte[2268 * getPixelSize()];
		}
		// every third call stores a row of 42 samples, taking every third pixel
		if (textIndex % 3 == 0) {
			int pixelSize = getPixelSize();
			int offset = textIndex / 3 * 42 * pixelSize;
			for (int i = 0; i < 42; i++) {
				writeInt(pixels[i * 3], saveData, offset);
				offset += pixelSize;
			}
		}
		textIndex++;
	}

	public final void restoreFrame(byte[] data) {
		if (pathBuffer == null) {
			pathBuffer = new int[2268];
		}
		int offset = 0;
		for (int row = 0; row < 54; row++) {
			for (int col = 0; col < 42; col++) {
				pathBuffer[row * 42 + col] = readInt(data, offset);
				offset += getPixelSize();
			}
		}
	}

	public final byte[] serializeState() {
		byte[] data = new byte[8 + effectList.size() * Unit2.width() + 4 + enemyUnits.size() * Unit2.width() + 4 + itemList.size() * Unit2.width()];
		int offset = 0;
		writeIntRaw(partySize, data, 0);
		offset += 4;
		writeIntRaw(effectList.size(), data, 4);
		offset += 4;
		for (int i = 0; i < effectList.size(); i++) {
			((Unit2) effectList.elementAt(i)).save(data, offset, this);
			offset += Unit2.width();
		}
		writeIntRaw(enemyUnits.size(), data, offset);
		offset += 4;
		for (int i = 0; i < enemyUnits.size(); i++) {
			((Unit2) enemyUnits.elementAt(i)).save(data, offset, this);
			offset += Unit2.width();
		}
		writeIntRaw(itemList.size(), data, offset);
		offset += 4;
		for (int i = 0; i < itemList.size(); i++) {
			((Unit2) itemList.elementAt(i)).save(data, offset, this);
			offset += Unit2.width();
		}
		return data;
	}

	public final byte[] saveGameBytes() {
		byte[] data = new byte[1 * tileFlags.length + 1 * progressFlags.length + 8 * levelSeeds.length + 1 * blockedFlags.length + 1 * enemyFlags.length
				+ 1 * itemFlags.length + 1 * extraBytes.length + 4 + 1 + 8];
		int offset = 0;
		for (int i = 0; i < tileFlags.length; i++) {
			data[offset] = tileFlags[i];
			offset++;
		}
		for (int i = 0; i < progressFlags.length; i++) {
			data[offset] = progressFlags[i];
			offset++;
		}
		for (int i = 0; i < levelSeeds.length; i++) {
			writeLong(levelSeeds[i], data, offset);
			offset += 8;
		}
		for (int i = 0; i < blockedFlags.length; i++) {
			data[offset] = blockedFlags[i];
			offset++;
		}
		for (int i = 0; i < enemyFlags.length; i++) {
			data[offset] = enemyFlags[i];
			offset++;
		}
		for (int i = 0; i < itemFlags.length; i++) {
			data[offset] = itemFlags[i];
			offset++;
		}
		for (int i = 0; i < extraBytes.length; i++) {
			data[offset] = extraBytes[i];
			offset++;
		}
		writeIntRaw(selectedItem, data, offset);
		offset += 4;
		data[offset] = (byte) (partyReady ? 1 : 0);
		offset++;
		// add the time played since the last update
		timerStart += clockBase - timerEnd;
		timerEnd = clockBase;
		writeLong(timerStart, data, offset);
		return data;
	}

	public final void loadState(byte[] data) {
		int offset = 0;
		partySize = readIntRaw(data, 0);
		offset += 4;
		int keyItemCount = readIntRaw(data, 4);
		offset += 4;
		effectList.removeAllElements();
		for (int i = 0; i < keyItemCount; i++) {
			Unit2 item = new Unit2();
			item.load(data, offset, this);
			offset += Unit2.width();
			effectList.addElement(item);
		}
		int equipmentCount = readIntRaw(data, offset);
		offset += 4;
		enemyUnits.removeAllElements();
		for (int i = 0; i < equipmentCount; i++) {
			Unit2 item = new Unit2();
			item.load(data, offset, this);
			offset += Unit2.width();
			enemyUnits.addElement(item);
		}
		int consumableCount = readIntRaw(data, offset);
		offset += 4;
		itemList.removeAllElements();
		for (int i = 0; i < consumableCount; i++) {
			Unit2 item = new Unit2();
			item.load(data, offset, this);
			offset += Unit2.width();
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
        Enumeration enumeration = this.allyUnits.elements();
        while (enumeration.hasMoreElements()) {
            size += ((Unit) enumeration.nextElement()).byteSize();
        }
        byte[] data = new byte[size];
        int offset = 0;
        writeIntRaw(this.allyUnits.size(), data, offset);
        offset += 4;
        Unit unit;
        for (enumeration = this.allyUnits.elements(); enumeration.hasMoreElements(); offset += unit.byteSize()) {
            unit = (Unit) enumeration.nextElement();
            unit.save(data, offset);
        }
        return data;
    }

    public final void loadEnemies(byte[] data) {
        int offset = 0;
        int count = readIntRaw(data, offset);
        offset += 4;
        this.allyUnits.removeAllElements();
        for (int i = 0; i < count; i++) {
            Unit unit = new Unit();
            unit.load(data, offset);
            offset += unit.byteSize();
            this.allyUnits.addElement(unit);
        }
    }

    public final void loadState2(byte[] data) {
        int offset = 0;
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < progressFlags.length; i++) {
            progressFlags[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < levelSeeds.length; i++) {
            levelSeeds[i] = readLong(data, offset);
            offset += 8;
        }
        for (int i = 0; i < blockedFlags.length; i++) {
            blockedFlags[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < enemyFlags.length; i++) {
            enemyFlags[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < extraBytes.length; i++) {
            extraBytes[i] = data[offset];
            offset++;
        }
        selectedItem = readIntRaw(data, offset);
        offset += 4;
        partyReady = (data[offset] != 0);
        offset++;
        timerStart = readLong(data, offset);
        timerEnd = clockBase;
    }

    public final void saveRecords() {
        RecordStore db = null;
        try {
            // every record is made before the old save is deleted
            byte[] data = serializeState();
            byte[] data2 = saveGameBytes();
            byte[] data3 = serializeUnits();
            byte[] data4 = serializeEnemies();
            // summary of the slot, read back by loadSceneInfo
            int offset = 0;
            byte[] data5 = new byte[25];
            writeIntRaw(partyReady ? selectedItem : 200, data5, offset);
            offset += 4;
            writeIntRaw(partySize, data5, offset);
            offset += 4;
            data5[offset] = (byte) (player.getStat(8) + 1);
            offset++;
            writeLong(timerStart, data5, offset);
            offset += 8;
            writeLong(System.currentTimeMillis(), data5, offset);
            try {
                RecordStore.deleteRecordStore("" + flagBytes[0]);
            } catch (Exception exception) {
            }
            db = RecordStore.openRecordStore("" + flagBytes[0], true);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.setRecord(1, data, 0, data.length);
            db.setRecord(2, data2, 0, data2.length);
            db.setRecord(3, data3, 0, data3.length);
            db.setRecord(4, data4, 0, data4.length);
            db.setRecord(5, saveData, 0, saveData.length);
            db.setRecord(6, data5, 0, data5.length);
            db.setRecord(7, skillBytes, 0, skillBytes.length);
        } catch (Exception exception2) {
        } finally {
            closeStore(db);
        }
        saveSystemRecord();
    }

    public final void loadRecords() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("" + flagBytes[0], false);
            byte[] data = db.getRecord(1);
            loadState(data);
            byte[] data2 = db.getRecord(2);
            loadState2(data2);
            statBytes = db.getRecord(3);
            itemBytes = db.getRecord(4);
            skillBytes = db.getRecord(7);
            if (skillBytes == null) skillBytes = new byte[0];
        } catch (Exception exception) {
        } finally {
            closeStore(db);
        }
        if (partyReady) {
            gameState = 5;
            pause();
        } else {
            followPlayer = false; // a battle left for a map save is over
            loadUnits(statBytes);
            currentLevel.enterScreen();
        }
        itemBytes = null;
        statBytes = null;
        saveSystemRecord();
    }

    public final void resetState() {
        timerStart = 0L;
        timerEnd = clockBase;
        effectList.removeAllElements();
        enemyUnits.removeAllElements();
        activeParty.removeAllElements();
        activeParty.addElement(
                this.player = new Unit(0, 0, 0, 0, (byte) 1, false,
                10000, 10000, 10000));
        this.player.state = 0;
        if (this.player.primaryItem != null) {
            enemyUnits.addElement(this.player.primaryItem);
            int i = 0;
            while (i < this.player.primaryItem.slotCount) {
                if (this.player.primaryItem.slots[i] != null) {
                    this.player.primaryItem.slots[i] = null;
                }
                i++;
            }
        }
        if (this.player.secondaryItem != null) {
            enemyUnits.addElement(this.player.secondaryItem);
            int i = 0;
            while (i < this.player.secondaryItem.slotCount) {
                if (this.player.secondaryItem.slots[i] != null) {
                    this.player.secondaryItem.slots[i] = null;
                }
                i++;
            }
        }
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = 0;
        }
        tileFlags[0] = 1;
        for (int i = 0; i < progressFlags.length; i++) {
            progressFlags[i] = 1;
        }
        progressFlags[10] = 2;
        progressFlags[7] = 2;
        progressFlags[9] = 2;
        progressFlags[3] = 2;
        progressFlags[4] = 2;
        progressFlags[11] = 2;
        progressFlags[15] = 2;
        progressFlags[12] = 2;
        progressFlags[23] = 2;
        progressFlags[19] = 2;
        progressFlags[18] = 2;
        progressFlags[22] = 2;
        progressFlags[21] = 2;
        progressFlags[37] = 2;
        progressFlags[39] = 2;
        progressFlags[43] = 2;
        progressFlags[59] = 2;
        progressFlags[57] = 2;
        for (int i = 73; i <= 99; i++) {
            progressFlags[i] = 2;
        }
        progressFlags[137] = 2;
        for (int i = 160; i <= 168; i++) {
            progressFlags[i] = 2;
        }
        for (int i = 0; i < levelSeeds.length; i++) {
            levelSeeds[i] = 0;
        }
        for (int i = 0; i < blockedFlags.length; i++) {
            blockedFlags[i] = 0;
        }
        for (int i = 0; i < enemyFlags.length; i++) {
            enemyFlags[i] = 1;
        }
        enemyFlags[0] = 0;
        enemyFlags[1] = 0;
        enemyFlags[5] = 0;
        enemyFlags[3] = 0;
        enemyFlags[4] = 0;
        enemyFlags[7] = 0;
        enemyFlags[9] = 0;
        enemyFlags[10] = 0;
        enemyFlags[17] = 0;
        enemyFlags[19] = 0;
        enemyFlags[49] = 0;
        enemyFlags[20] = 0;
        enemyFlags[48] = 0;
        enemyFlags[34] = 0;
        enemyFlags[21] = 0;
        enemyFlags[22] = 0;
        enemyFlags[25] = 0;
        enemyFlags[23] = 0;
        enemyFlags[24] = 0;
        enemyFlags[29] = 0;
        enemyFlags[27] = 0;
        enemyFlags[28] = 0;
        enemyFlags[30] = 0;
        enemyFlags[31] = 0;
        enemyFlags[32] = 0;
        enemyFlags[33] = 0;
        for (int i = 0; i < 13; i++) {
            itemFlags[i] = 0;
        }
        itemFlags[0] = 1;
        itemFlags[1] = 1;
        itemFlags[2] = 1;
        for (int i = 0; i <= 16; i++) {
            extraBytes[i] = 0;
        }
        selectedItem = 0;
        selectedSkill = 0;
        skillBytes = new byte[0];
        gameState = 5;
    }

    public final void loadSceneInfo(int slot) {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("" + slot, false);
            restoreFrame(db.getRecord(5));
            byte[] data = db.getRecord(6);
            int i = 0;
            int value = readIntRaw(data, 0);
            if (value == 200) {
                textLines[0] = activeEffect.lines[13];
            } else if (value >= 0) {
                textLines[0] = activeEffect.sceneNames[value + 1];
            } else {
                textLines[0] = activeEffect.labels[0];
            }
            i += 4;
            textLines[1] = "" + readIntRaw(data, i);
            i += 4;
            textLines[2] = "" + data[i];
            i++;
            long totalSeconds = readLong(data, i) / 1000L;
            i += 8;
            int seconds = (int) totalSeconds % 60;
            long totalMinutes = totalSeconds / 60L;
            int minutes = (int) totalMinutes % 60;
            int hours = (int) totalMinutes / 60;
            textLines[3] = "" + (hours < 10 ? "0" : "") + hours + (minutes < 10 ? ":0" : ":") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(readLong(data, i)));
            textLines[4] = "" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(11) + ":" + calendar.get(12);
        } catch (Exception exception) {
            pathBuffer = null;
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
            flagBytes = db.getRecord(1);
            comboDone = db.getRecord(2);
            db.closeRecordStore();
            if (flagBytes.length != 4 || flagBytes[1] != 10 || comboDone.length != keyCombos.length) {
                createSystemRecord();
            }
            volume = flagBytes[2];
        } catch (Exception exception) {
            closeStore(db);
            createSystemRecord();
            volume = flagBytes[2];
        }
    }

    public final void saveSystemRecord() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", false);
            flagBytes[1] = 10;
            db.setRecord(1, flagBytes, 0, flagBytes.length);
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
        flagBytes = new byte[4];
        flagBytes[0] = -1;
        flagBytes[1] = 10;
        flagBytes[2] = 100;
        flagBytes[3] = 1;
        comboDone = new byte[keyCombos.length];
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", true);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.setRecord(1, flagBytes, 0, flagBytes.length);
            db.setRecord(2, comboDone, 0, comboDone.length);
        } catch (Exception exception2) {
        } finally {
            closeStore(db);
        }
    }

    public final void startScene(int slot, int sceneMode) {
        this.endTriggered = false;
        this.timerState = sceneMode;
        animTimer = 0;
        drawables2.removeAllElements();
        messages.removeAllElements();
        followPlayer = false;
        dirty = false;
        drawables.removeAllElements();
        events.removeAllElements();
        actorList.removeAllElements();
        allyUnits.removeAllElements();
        chestList.removeAllElements();
        for (int i = 0; i < stateBufferA.length; i++) {
            stateBufferA[i] = 0;
        }
        if (slot < 0) {
            // negative slots are not read from a map resource
            loadLevel(slot, this.timerState);
            mapWidth2 = this.collision[0].length;
            mapHeight = this.collision.length;
            for (int i = 64; i <= 82; i++) {
                stateBufferA[i] = 1;
            }
            for (int i = 16; i <= 25; i++) {
                stateBufferA[i] = 1;
            }
            for (int i = 3; i <= 11; i++) {
                stateBufferA[i] = 1;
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
            mapWidth2 = readShort(data, offset);
            offset += 2;
            mapHeight = readShort(data, offset);
            mapGrid = new byte[mapHeight][mapWidth2];
            this.mapAux = new byte[mapHeight][mapWidth2];
            this.collision = new byte[mapHeight][mapWidth2];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth2; col++) {
                    try {
                        mapGrid[row][col] = (byte) (is.readByte() - 128);
                    } catch (Exception exception2) {
                    }
                    this.markCollision(row, col);
                    mapGrid[row][col] = tileTypes[mapGrid[row][col]];
                    stateBufferA[mapGrid[row][col]] = 1;
                }
            }
            try {
                is.close();
            } catch (Exception exception2) {
            }
            if (stateBufferA[49] != 0) {
                stateBufferA[60] = 1;
                stateBufferA[62] = 1;
            }
            if (stateBufferA[50] != 0) {
                stateBufferA[61] = 1;
                stateBufferA[62] = 1;
            }
            if (stateBufferA[36] != 0) {
                for (int i = 1; i < 8; i++) {
                    stateBufferA[36 + i] = 1;
                }
            }
            for (int i = 16; i <= 25; i++) {
                stateBufferA[i] = 1;
            }
            for (int i = 3; i <= 11; i++) {
                stateBufferA[i] = 1;
            }
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth2; col++) {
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
                    buildSpawnLists();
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
            int[][] templates = objectTable[slot];
            for (int i = 0; i < templates.length; i++) {
                if (blockedFlags[templates[i][0]] == 0) {
                    chestList.addElement(templates[i]);
                }
            }
        }
        effectY = 2;
        this.flagTable = new byte[]{0, 1};
        random2 = new Random(System.currentTimeMillis());
        if (itemBytes != null) {
            loadEnemies(itemBytes);
        }
        if (slot == 8) {
            int i = randomInt(30) + 5;
            int j = randomInt(55) + 2;
            Unit unit;
            Enumeration enumeration;
            for (enumeration = allyUnits.elements(); enumeration.hasMoreElements();) {
                unit = (Unit) enumeration.nextElement();
                if (unit.level == 10) {
                    placeAt(unit, i, j);
                    break;
                }
            }
            i = ((Unit) allyUnits.lastElement()).posX / 16;
            j = ((Unit) allyUnits.lastElement()).posY / 16;
            int[] data = {119, (i - 10) * 16, (j - 12) * 16, (i + 10) * 16, (j + 12) * 16};
            drawables.addElement(data);
        }
        if (statBytes == null) {
            Enumeration enumeration = activeParty.elements();
            while (enumeration.hasMoreElements()) {
                Unit unit = (Unit) enumeration.nextElement();
                unit.posX = levelIndex * 16;
                unit.posY = stageIndex * 16;
                unit.facing = state;
            }
        } else {
            loadUnits(statBytes);
        }
        cameraX2 = player.posX - 64;
        cameraY3 = player.posY - 80;
        Enumeration enumeration = activeParty.elements();
        while (enumeration.hasMoreElements()) {
            actorList.addElement((Unit) enumeration.nextElement());
        }
        enumeration = allyUnits.elements();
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
                stateBufferA[spriteData[unit.kind][0]] = 1;
                stateBufferA[spriteData[unit.kind][1]] = 1;
                stateBufferA[spriteData[unit.kind][2]] = 1;
                stateBufferA[spriteData[unit.kind][3]] = 1;
            }
            stateBufferA[spriteData[unit.kind][8]] = 1;
        }
        if (chestList.size() > 0) {
            stateBufferA[279] = 1;
        }
        stateBufferA[63] = 1;
        boundsMinX = 0;
        boundsMinY = 0;
        boundsMaxX = mapWidth2;
        boundsMaxY = mapHeight;
        mapColumns = 16 * player.getDx(player.facing);
        mapRows = 16 * player.getDy(player.facing);
        Building.enter();
        for (enumeration = actorList.elements(); enumeration.hasMoreElements();) {
            unit = (Unit) enumeration.nextElement();
            unit.spriteX = 24;
            unit.spriteY = 24;
            unit.spriteWidth = 48;
            unit.spriteHeight = 48;
            unit.prepare();
        }
        Building.leave();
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
            events.removeAllElements();
            while (count > 0) {
                count--;
                int[] data = new int[is.readInt()];
                int i = 0;
                while (i < data.length) {
                    data[i] = is.readInt();
                    i++;
                }
                events.addElement(data);
            }
            count = is.readInt();
            drawables.removeAllElements();
            while (count > 0) {
                count--;
                int[] data = new int[is.readInt()];
                int i = 0;
                while (i < data.length) {
                    data[i] = is.readInt();
                    i++;
                }
                drawables.addElement(data);
            }
            if (itemBytes == null) {
                count = is.readInt();
                this.allyUnits.removeAllElements();
                while (count > 0) {
                    count--;
                    int[] data = new int[is.readInt()];
                    int i = 0;
                    while (i < data.length) {
                        data[i] = is.readInt();
                        i++;
                    }
                    if (enemyFlags[data[0]] != 2) {
                        Unit unit = new Unit(data[1], data[2], data[3], data[4], (byte) data[0], data[5] != 0,
                                data[6], data[7], data[8]);
                        if (data.length > 9) {
                            unit.facing = data[9];
                        }
                        this.allyUnits.addElement(unit);
                    }
                }
            }
            is.close();
        } catch (Exception exception) {
        }
    }

public final void setupStageA()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=34;
      stageIndex=24;
      state=(byte)0;

    break;

    case 1:

      // player starting coordinate
      levelIndex=22;
      stageIndex=5;
      state=(byte)3;


    break;

    case 2:

      // player starting coordinate
      levelIndex=3;
      stageIndex=24;
      state=(byte)1;

    break;
  }

}

public final void setupStageB()
{
  switch (timerState)
  {
    case 0:
      // player starting coordinate
      levelIndex=28;
      stageIndex=37;
      state=(byte)2;
    
    break;

    case 1:

      // player starting coordinate
      levelIndex=32;
      stageIndex=7;
      state=(byte)0;

    break;

    case 2:

      // player starting coordinate
      levelIndex=33;
      stageIndex=28;
      state=(byte)0;

    break;
  }

}

public final void setupStageC()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=5;
      stageIndex=35;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=40;
      stageIndex=28;
      state=(byte)0;

    break;
  }

  queueEvent(new Message(180000));
  queueEvent(new Message(180000));
}

public final void setupStageD()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=10;
      stageIndex=47;
      state=(byte)2;

    break;

    case 1:

      // player starting coordinate
      levelIndex=40;
      stageIndex=40;
      state=(byte)1;

    break;
  }

  queueEvent(new Message(180000));
  queueEvent(new Message(180000));
}

public final void setupStageE()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=4;
      stageIndex=29;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=43;
      stageIndex=31;
      state=(byte)0;

    break;
  }
}

public final void setupStageF()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=3;
      stageIndex=40;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=2;
      stageIndex=15;
      state=(byte)0;

    break;
  }

}

public final void buildSpawnLists()
{
  int j;

  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=2;
      stageIndex=19;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=25;
      stageIndex=20;
      state=(byte)0;

    break;
  }

  // choose once which entry of each group is left out
  if (skillBytes.length==0)
  {
    skillBytes=new byte[5];

    skillBytes[0]=(byte) randomInt(3);
    skillBytes[1]=(byte) randomInt(2);
    skillBytes[2]=(byte) randomInt(4);
    skillBytes[3]=(byte) randomInt(3);
    skillBytes[4]=(byte) randomInt(4);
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
    if (skillBytes[0]!=j)
      drawables.addElement(blockers[j]);
  }


  int doors[][];

  doors = new int[][]{
    {69,   288, 112 , 304,  192},
    {69,   272, 528 , 304,  592}
    };

  for(j=0; j<doors.length; j++)
  {
    // add not selected
    if (skillBytes[1]!=j)
      drawables.addElement(doors[j]);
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
    if (skillBytes[2]!=j)
      drawables.addElement(xwalls[j]);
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
    if (skillBytes[3]!=j)
      drawables.addElement(yellowkeys[j]);
  }

    queueEvent(new Message(180000));
}

public final void setupStageH()
{
  switch (timerState)
  {
    case 0:
      // player starting coordinate
      levelIndex=25;
      stageIndex=10;
      state=(byte)1;

    break;

    case 1:
      // player starting coordinate
      levelIndex=4;
      stageIndex=18;
      state=(byte)0;

    break;
  }

  queueEvent(new Message(180000));
  queueEvent(new Message(180000));
}

public final void setupStageI()
{
  switch (timerState)
  {
    case 0:
      // player starting coordinate
      levelIndex=55;
      stageIndex=15;
      state=(byte)1;

    break;

    case 1:
      // player starting coordinate
      levelIndex=8;
      stageIndex=5;
      state=(byte)0;

    break;

    case 2:
      // player starting coordinate
      levelIndex=36;
      stageIndex=29;
      state=(byte)0;

    break;
  }
  
  queueEvent(new Message(180000));
}

public final void setupStageJ()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=52;
      stageIndex=6;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=4;
      stageIndex=6;
      state=(byte)0;

    break;

    case 2:

      // player starting coordinate
      levelIndex=48;
      stageIndex=52;
      state=(byte)0;

    break;
  }
}

public final void setupStageK()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=52;
      stageIndex=52;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=40;
      stageIndex=13;
      state=(byte)0;

    break;
  }
}

public final void setupStageL()
{
  switch (timerState)
  {
    case 0:

      // player starting coordinate
      levelIndex=2;
      stageIndex=57;
      state=(byte)1;

    break;

    case 1:

      // player starting coordinate
      levelIndex=53;
      stageIndex=56;
      state=(byte)0;

    break;
  }

  queueEvent(new Message(180000));
}

// mark the surrounding area of the specified object
public final void markCollision(int column, int row)
{
  switch (tileTypes[mapGrid[column][row]])
  {
    case ' ':
      collision[column][row-1]=1;
      collision[column][row+4]=1;
      break;

    case '!':
      collision[column][row]=1;
      if ((row+1) < mapWidth2)
        collision[column][row+1]=1;
      break;

    case '#':

      // cells outside the map are skipped
      try
      {
        collision[column-1][row-2]=1;
        collision[column-1][row-1]=1;
        collision[column-1][row]=1;
        collision[column-1][row+1]=1;

        collision[column][row-2]=1;
        collision[column][row-1]=1;
        collision[column][row]=1;
        collision[column][row+1]=1;

      }
      catch(Exception e)
      {

      }

      break;

    case '$':

      collision[column][row]=1;

      if ((row+1) < collision[0].length)
        collision[column][row+1]=1;

      if ((column+1) < collision.length)
      {
        collision[column+1][row]=1;

        if ((row+1) < collision[0].length)
          collision[column+1][row+1]=1;
      }

      break;

    case ',':
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;
      break;

    case '.':
      collision[column][row]=1;
      break;

    case '/':
      collision[column][row]=1;
      if ((row+1) < mapWidth2)
        collision[column][row+1]=1;
      if ((row+2) < mapWidth2)
        collision[column][row+2]=1;

      break;

    case '0':
      if (column > 0)
      {
        collision[column][row]=1;
        collision[column][row+3]=1;
      }
      if ((column-1) > 0)
      {
        collision[column-1][row]=1;
        collision[column-1][row+1]=1;
        collision[column-1][row+2]=1;
        collision[column-1][row+3]=1;
      }
      break;

    case '1':
    case '2':
    case '3':
    case '4':
    case '5':
      collision[column][row]=1;
      break;

    case '6':

      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      collision[column+1][row+1]=1;
      collision[column+1][row+2]=1;

      collision[column+2][row-1]=1;
      collision[column+2][row]=1;
      collision[column+2][row+1]=1;
      collision[column+2][row+2]=1;
      break;

    case '7':

      collision[column-2][row]=1;
      collision[column-2][row+1]=1;

      collision[column-1][row-2]=1;
      collision[column-1][row-1]=1;
      collision[column-1][row]=1;
      collision[column-1][row+1]=1;
      collision[column-1][row+2]=1;

      collision[column][row-3]=1;
      collision[column][row-2]=1;
      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-2]=1;
      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      break;

    case '8':

      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      collision[column+1][row+1]=1;
      collision[column+1][row+2]=1;
      break;

    case '9':

      collision[column-1][row-1]=1;
      collision[column-1][row]=1;
      collision[column-1][row+1]=1;

      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      collision[column][row+2]=1;

      collision[column+1][row-1]=1;
      collision[column+1][row]=1;
      collision[column+1][row+1]=1;
      collision[column+1][row+2]=1;
      break;

    case ':':

      collision[column-1][row-1]=1;
      collision[column-1][row]=1;
      collision[column-1][row+1]=1;

      collision[column][row-1]=1;
      collision[column][row]=1;
      collision[column][row+1]=1;
      break;

    case ';':

      collision[column-1][row]=1;
      collision[column][row]=1;
      collision[column+1][row]=1;

      collision[column-2][row-1]=1;
      collision[column-1][row-1]=1;
      collision[column][row-1]=1;


      collision[column-2][row-2]=1;
      collision[column-1][row-2]=1;
      collision[column][row-2]=1;

      collision[column-2][row-3]=1;
      collision[column-1][row-3]=1;
      collision[column][row-3]=1;

      collision[column-1][row+1]=1;
      collision[column][row+1]=1;
      collision[column+1][row+1]=1;

      collision[column-1][row+2]=1;
      collision[column][row+2]=1;
      collision[column+1][row+2]=1;

      collision[column][row+3]=1;

      break;

    default: break;
  }

  // tile 42 always blocks its own cell
  if (mapGrid[column][row]==42)
    collision[column][row]=1;
}

// move object to the nearest free spot around its current tile
public final void snapToFreeSpot(final Unit obj)
{
  placeAt(obj,obj.tileX,obj.tileY);
}

// place object on the nearest free spot around the specified location
public final void placeAt(final Unit obj, int x1, int y1)
{
  final byte p[]=findFreeSpot(obj,x1,y1);

  obj.tileX=p[0];
  obj.tileY=p[1];

  obj.placeOnTile();
}

// locate the first free spot - if none found, just return 0,0
public final byte[] findFreeSpot(final Unit obj, int x1, int y1)
{
  int r;

  int x,y;

  final byte[] p={(byte)0,(byte)0};

  int x_left=x1;
  int x_right=x1;
  int y_top=y1;
  int y_bottom=y1;

  int i2,j2;
  int width1=obj.width;
  int height1=obj.height;
  boolean fail;

  // search surrounding area
  for (r=0; r<100; r++)
  {
    for (y=y_top; y<=y_bottom; y++)
    {
      for (x=x_left; x<=x_right; x++)
      {
        if (((Math.abs(y-y1)+Math.abs(x-x1))==r))
        {
          fail=true;

          for (j2=0; j2<height1 && fail; j2++)
          {
            for (i2=0; i2<width1 && fail; i2++)
            {
              // occupied cell
              if (collision[y+j2][x+i2]!=0)
                fail=false;
            }
          }

          if (fail)
          {
            p[0]=(byte)x;
            p[1]=(byte)y;

            return p;
          }
        }
      }
    }

    x_left=Math.max(x_left-1,0);
    y_top=Math.max(y_top-1,0);

    x_right=Math.min(x_right+1,collision[0].length-1);
    y_bottom=Math.min(y_bottom+1,collision.length-1);
  }

  return p;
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

  int packed;

  int blocks;

  boolean found;
  boolean changed;

  do
  {
    // per cell: 0 room flag, 1-2 x range, 3-4 y range,
    // 5 west, 6 north, 7 east, 8 south link, 9 reached, 10 visited
    objectData=new int[rows][columns][14];

    for (y=0; y<rows; y++)
    {
      for (x=0; x<columns; x++)
      {
        if (Math.abs(eventRandom.nextInt()%100)<60)
        {
          objectData[y][x][0]=1;

          // x1
          packed=Math.abs(eventRandom.nextInt()%3);
          objectData[y][x][1]=packed;

          // x2
          packed=Math.abs(eventRandom.nextInt()%(3-objectData[y][x][1]));
          objectData[y][x][2]=objectData[y][x][1]+2+packed+x*6;

          // x1 + column
          objectData[y][x][1]+=x*6;

          // y1
          packed=Math.abs(eventRandom.nextInt()%1);
          objectData[y][x][3]=packed+1;

          // y2
          packed=Math.abs(eventRandom.nextInt()%(2-objectData[y][x][3]));
          objectData[y][x][4]=objectData[y][x][3]+3+packed+y*6;

          // y1 + row
          objectData[y][x][3]+=y*6;

          objectData[y][x][5]=-1;

          for (k=-1; x+k>=0; k--)
          {
            // if room in the left exists
            if (objectData[y][x+k][0]!=0)
            {
              // set west link
              packed=Math.abs(eventRandom.nextInt()%(objectData[y][x][4]-objectData[y][x][3]-2+1));

              objectData[y][x][5]=(objectData[y][x][3]+packed);
              objectData[y][x+k][7]=objectData[y][x][5];

              if (objectData[y][x+k][3]>objectData[y][x+k][7])
                objectData[y][x+k][3]=objectData[y][x+k][7];

              if (objectData[y][x+k][4]<objectData[y][x+k][7]+2)
                objectData[y][x+k][4]=objectData[y][x+k][7]+2;

              break;
            }
          }

          objectData[y][x][6]=-1;

          for (k=-1; y+k>=0; k--)
          {
            // if room exists at the north
            if (objectData[y+k][x][0]!=0)
            {
              // set north link
              packed=Math.abs(eventRandom.nextInt()%(objectData[y][x][2]-objectData[y][x][1]-1+1));

              objectData[y][x][6]=(objectData[y][x][1]+packed);
              objectData[y+k][x][8]=objectData[y][x][6];

              if (objectData[y+k][x][1]>objectData[y+k][x][8])
                objectData[y+k][x][1]=objectData[y+k][x][8];

              if (objectData[y+k][x][2]<objectData[y+k][x][8]+1)
                objectData[y+k][x][2]=objectData[y+k][x][8]+1;

              break;
            }
          }

          // east and south
          objectData[y][x][7]=-1;
          objectData[y][x][8]=-1;
        }
      }
    }

    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        // if not empty
        if (objectData[y][x][0]!=0)
        {
          // if no connections
          if ((objectData[y][x][5]<0) &&
              (objectData[y][x][7]<0) &&
              (objectData[y][x][8]<0) &&
              (objectData[y][x][6]<0))
          {
            // erase room
            objectData[y][x][0]=0;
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
        if ((objectData[y][x][0]!=0) && (objectData[y][x][7]>=0) && (objectData[y][x][8]>=0))
        {
          // probability of deletion
          if (Math.abs(eventRandom.nextInt()%100)<40)
          {
            // random way
            packed=Math.abs(eventRandom.nextInt()%2);

            // east
            if (packed!=0)
            {
              for (k=1; objectData[y][x+k][0]==0; k++);

              // disconnect
              objectData[y][x][7]=-1;
              objectData[y][x+k][5]=-1;
            }
            // south
            else
            {
              for (k=1; objectData[y+k][x][0]==0; k++);

              // disconnect
              objectData[y][x][8]=-1;
              objectData[y+k][x][6]=-1;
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
        if (objectData[y][x][0]!=0)
        {
          objectData[y][x][9]=1;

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
          if ((objectData[y][x][0]!=0) && (objectData[y][x][9]!=0) && (objectData[y][x][10]==0))
          {
            changed=true;

            objectData[y][x][10]=1;

            // check left
            if (objectData[y][x][5]>=0)
            {
              for (k=-1; objectData[y][x+k][0]==0; k--);

              objectData[y][x+k][9]=1;
            }

            // check right
            if (objectData[y][x][7]>=0)
            {
              for (k=1; objectData[y][x+k][0]==0; k++);

              objectData[y][x+k][9]=1;
            }

            // check up
            if (objectData[y][x][6]>=0)
            {
              for (k=-1; objectData[y+k][x][0]==0; k--);

              objectData[y+k][x][9]=1;
            }

            // check down
            if (objectData[y][x][8]>=0)
            {
              for (k=1; objectData[y+k][x][0]==0; k++);

              objectData[y+k][x][9]=1;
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
        if (objectData[y][x][9]==0)
        {
          objectData[y][x][0]=0;
        }
      }
    }

    // count how many rooms exist
    blocks=0;

    for (y=0; y<(rows-1); y++)
    {
      for (x=0; x<(columns-1); x++)
      {
        if (objectData[y][x][0]!=0)
        {
          blocks++;
        }
      }
    }
  }
  while (blocks<minRooms);

  return blocks;
}

    public final byte[][] buildCollisionGrid(int gridCols, int gridRows, int offsetX, int offsetY, int width, int height) {
        byte[][] grid = new byte[height - offsetY][width - offsetX];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                grid[i][j] = 1;
            }
        }
        for (int col2 = 0; col2 < gridCols; col2++) {
            for (int row2 = 0; row2 < gridRows; row2++) {
                if (objectData[col2][row2][0] == 0) continue;
                for (int k = objectData[col2][row2][3]; k <= objectData[col2][row2][4]; k++) {
                    for (int m = objectData[col2][row2][1]; m <= objectData[col2][row2][2]; m++) {
                        grid[k - offsetY][m - offsetX] = 0;
                    }
                }
                if (objectData[col2][row2][5] >= 0) {
                    int startRow = row2;
                    while (objectData[col2][startRow - 1][0] == 0) {
                        --startRow;
                    }
                    for (int p = 0; p < 2; ++p) {
                        for (int q = startRow * 6; q < objectData[col2][row2][1]; ++q) {
                            grid[objectData[col2][row2][5] + p - offsetY][q - offsetX] = 0;
                        }
                    }
                }
                if (objectData[col2][row2][6] >= 0) {
                    int startCol = col2;
                    while (objectData[startCol - 1][row2][0] == 0) {
                        --startCol;
                    }
                    for (int p = 0; p < 1; ++p) {
                        for (int q = startCol * 6; q < objectData[col2][row2][3]; ++q) {
                            grid[q - offsetY][objectData[col2][row2][6] + p - offsetX] = 0;
                        }
                    }
                }
                if (objectData[col2][row2][7] >= 0) {
                    for (int p = 0; p < 2; ++p) {
                        for (int q = objectData[col2][row2][2]; q < (row2 + 1) * 6; ++q) {
                            grid[objectData[col2][row2][7] + p - offsetY][q - offsetX] = 0;
                        }
                    }
                }
                if (objectData[col2][row2][8] >= 0) {
                    for (int p = 0; p < 1; ++p) {
                        for (int q = objectData[col2][row2][4]; q < (col2 + 1) * 6; ++q) {
                            grid[q - offsetY][objectData[col2][row2][8] + p - offsetX] = 0;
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
                            if (Math.abs(eventRandom.nextInt() % 100) < 20) {
                                if (eventRandom.nextInt() > 0) {
                                    layerData[3][row * 3 + 1][col * 3 + 1] = 5;
                                } else {
                                    layerData[3][row * 3 + 1][col * 3 + 1] = 6;
                                }
                            } else {
                                layerData[3][row * 3 + 1][col * 3 + 1] = (byte) (Math.max(0, Math.abs(eventRandom.nextInt() % 3) - 1) + 3);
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

    public final void loadLevel(int levelId, int offlineId) {
        layerData = new byte[5][][];
        int internalId = -levelId - 1;
        int cols = levelBounds[internalId][0];
        int rows = levelBounds[internalId][1];
        if (levelSeeds[internalId] == 0L) {
            levelSeeds[internalId] = System.currentTimeMillis();
        }
        eventRandom = new Random(levelSeeds[internalId]);
        if (internalId != 11) {
            this.generateMap(cols, rows, levelBounds[internalId][2], levelBounds[internalId][3]);
            int minX = rows * 6;
            int maxX = 0;
            int minY = cols * 6;
            int maxY = 0;
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (objectData[col][row][0] == 0) continue;
                    minX = Math.min(minX, objectData[col][row][1]);
                    maxX = Math.max(maxX, objectData[col][row][2]);
                    minY = Math.min(minY, objectData[col][row][3]);
                    maxY = Math.max(maxY, objectData[col][row][4]);
                }
            }
            minX -= 2;
            minY -= 2;
            maxX += 3;
            maxY += 3;
            layerData[0] = buildCollisionGrid(cols, rows, minX, minY, maxX, maxY);
            buildLayers();

            int[] colCells = new int[cols];
            int[] rowCells = new int[rows];
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (objectData[col][row][0] == 0) continue;
                    colCells[col]++;
                    rowCells[row]++;
                }
            }

            // objectData[..][..][11], [12] and [13] mark cells already holding a marker, a decoration or a pickup
            int pickedRow = 0;
            int pickedCol = 0;
            int evtType = 300;
            int ptrIdx = 0;
            int lvlIdx = 0;
            int n = levelScript[internalId][ptrIdx++];
            while (n != 0) {
                boolean searching = true;
                boolean exitA = levelScript[internalId][ptrIdx++] == 0 ? false : true;
                int doorX;
                int doorY;
                if (exitA) { // marker at the bottom edge of a random cell, searched from the last row up
                    for (int col = cols - 1; col >= 0 && searching; col--) {
                        int cnt;
                        if ((cnt = colCells[col]) <= 0) continue;
                        int sh = Math.abs(this.eventRandom.nextInt() % cnt) + 1;
                        for (int row = 0; row < rows && searching; row++) {
                            if (objectData[col][row][0] != 0 && objectData[col][row][11] == 0) {
                                --sh;
                            }
                            if (sh != 0) continue;
                            objectData[col][row][11] = 1;
                            colCells[col]--;
                            pickedRow = row;
                            pickedCol = col;
                            searching = false;
                        }
                    }

                    int x = 3 * (objectData[pickedCol][pickedRow][1] + (objectData[pickedCol][pickedRow][2] - objectData[pickedCol][pickedRow][1]) / 2 - minX);
                    int y = 3 * (objectData[pickedCol][pickedRow][4] - minY);
                    doorX = x;
                    doorY = y - 1;
                    ++x;
                    y -= 2;
                    layerData[3][y][x] = 15;

                    if (lvlIdx == offlineId) {
                        levelIndex = doorX + 1;
                        stageIndex = doorY - 1;
                        state = 2;
                    }
                } else { // marker at the top edge of a random cell, searched from the first row down
                    for (int col = 0; col < cols && searching; col++) {
                        int cnt;
                        if ((cnt = colCells[col]) <= 0) continue;
                        int sh = Math.abs(this.eventRandom.nextInt() % cnt) + 1;
                        for (int row = 0; row < rows && searching; row++) {
                            if (objectData[col][row][0] != 0 && objectData[col][row][11] == 0) {
                                --sh;
                            }
                            if (sh != 0) continue;
                            objectData[col][row][11] = 1;
                            colCells[col]--;
                            pickedRow = row;
                            pickedCol = col;
                            searching = false;
                        }
                    }
                    int x = 3 * (objectData[pickedCol][pickedRow][1] + (objectData[pickedCol][pickedRow][2] - objectData[pickedCol][pickedRow][1]) / 2 - minX);
                    int y = 3 * (objectData[pickedCol][pickedRow][3] - minY);
                    doorX = x;
                    doorY = y;
                    ++x;
                    y -= 2;
                    layerData[3][y][x] = 9;
                    if (lvlIdx == offlineId) {
                        levelIndex = doorX + 1;
                        stageIndex = doorY + 2 + 1;
                        state = 3;
                    }
                }
                switch (n) {
                    case -1: {
                        int[] arrn = new int[] { evtType, 10 };
                        ptrIdx++;
                        events.addElement(arrn);
                        break;
                    }
                    case 1: {
                        int[] arrn = new int[] { evtType, 11, levelScript[internalId][ptrIdx], levelScript[internalId][ptrIdx + 1] };
                        ptrIdx += 2;
                        events.addElement(arrn);
                        break;
                    }
                }
                int[] arrn = new int[] { evtType, doorX * 16, doorY * 16, (doorX + 3) * 16, (doorY + 1) * 16 };
                drawables.addElement(arrn);
                ++evtType;
                n = levelScript[internalId][ptrIdx++];
                ++lvlIdx;
            }
            for (int col = cols - 1; col >= 0; col--) {
                int cnt = colCells[col];
                for (int row = 0; row < rows; row++) {
                    if (objectData[col][row][0] == 0 || objectData[col][row][11] != 0 || objectData[col][row][12] != 0) continue;
                    if (20 > Math.abs(this.eventRandom.nextInt() % 100)) {
                        objectData[col][row][12] = 1;
                        colCells[col]--;
                        int x = 3 * (objectData[col][row][1] - minX)
                                + 3 * Math.abs(this.eventRandom.nextInt() % (objectData[col][row][2] - objectData[col][row][1] - 1)) + 2;
                        int y = 3 * (objectData[col][row][3] - minY)
                                + 3 * Math.abs(this.eventRandom.nextInt() % (objectData[col][row][4] - objectData[col][row][3] - 1)) + 2;
                        layerData[3][y][x] = 18;
                        continue;
                    }
                    if (20 <= Math.abs(this.eventRandom.nextInt() % 100)) continue;
                    objectData[col][row][12] = 1;
                    colCells[col]--;
                    int x = 3 * (objectData[col][row][1] - minX) + 3 * (objectData[col][row][2] - objectData[col][row][1] + 1) / 2 + 2;
                    int y = 3 * (objectData[col][row][3] - minY) + 3 * (objectData[col][row][4] - objectData[col][row][3]) / 2 + 3;
                    layerData[3][y][x] = 16;
                }
                colCells[col] = cnt;
            }
            for (int col = 0; col < cols; col++) {
                colCells[col] = 0;
            }
            for (int row = 0; row < rows; row++) {
                rowCells[row] = 0;
            }
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (objectData[col][row][0] == 0 || objectData[col][row][11] != 0) continue;
                    colCells[col]++;
                    rowCells[row]++;
                }
            }
            for (int i = 0; i < objectTable[internalId + 12].length; i++) {
                int j = 0;
                for (int col = 0; col < colCells.length && j == 0; col++) {
                    if (colCells[col] <= 0) continue;
                    j = 1;
                }
                if (j == 0) break;
                int k = 0;
                do {
                    k = Math.abs(eventRandom.nextInt() % colCells.length);
                } while (colCells[k] <= 0);
                int sh = Math.abs(eventRandom.nextInt() % colCells[k]) + 1;
                for (int row = 0; row < rows && j != 0; row++) {
                    if (objectData[k][row][0] != 0 && objectData[k][row][11] == 0 && objectData[k][row][13] == 0) {
                        --sh;
                    }
                    if (sh != 0) continue;
                    objectData[k][row][13] = 1;
                    colCells[k]--;
                    int x = 3 * (objectData[k][row][1] + (objectData[k][row][2] - objectData[k][row][1]) / 2 - minX);
                    int y = 3 * (objectData[k][row][3] + (objectData[k][row][4] - objectData[k][row][3]) / 2 - minY);
                    int[] item = objectTable[internalId + 12][i];
                    if (blockedFlags[item[0]] == 0) {
                        item[1] = x * 16;
                        item[2] = y * 16;
                        chestList.addElement(item);
                    }
                    break;
                }
            }
            collision = layerData[2];
            mapGrid = layerData[3];
            this.fillTileBlock(1);
            if (itemBytes == null) {
                for (int col = 0; col < cols; col++) {
                    int cnt = colCells[col];
                    for (int row = 0; row < rows && cnt > 0; row++) {
                        if (objectData[col][row][0] == 0 || objectData[col][row][11] != 0) continue;
                        cnt--;
                        for (int tileY = objectData[col][row][3]; tileY < objectData[col][row][4]; tileY++) {
                            for (int tileX = objectData[col][row][1]; tileX <= objectData[col][row][2]; tileX++) {
                                int x = 3 * (tileX - minX) + 1;
                                int y = 3 * (tileY - minY) + 1;
                                int i = 0;
                                while (i + 0 < enemySpawnTable[internalId].length) {
                                    if (Math.abs(eventRandom.nextInt() % 100) < enemySpawnTable[internalId][i]) {
                                        Unit e = new Unit(0, 0, enemySpawnTable[internalId][i + 1], 8, (byte)0, true, 10000, 10000, 10000);
                                        placeAt(e, x, y);
                                        e.markOccupied();
                                        allyUnits.addElement(e);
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
            byte[][] collision3 = new byte[18][11];
            for (int i = 0; i < collision3.length; i++) {
                for (int j = 0; j < collision3[0].length; j++) {
                    collision3[i][j] = 1;
                }
            }
            for (int i = 2; i < 5; i++) {
                for (int j = 4; j < 7; j++) {
                    collision3[i][j] = 0;
                }
            }
            for (int i = 5; i < 12; i++) {
                for (int j = 2; j < 9; j++) {
                    collision3[i][j] = 0;
                }
            }
            for (int i = 12; i < 16; i++) {
                for (int j = 4; j < 7; j++) {
                    collision3[i][j] = 0;
                }
            }
            layerData[0] = collision3;
            buildLayers();
            if (itemBytes == null) {
                int[][] arrn3 = new int[][] { { 0, 264, 176, 7, 8, 1, 10000, 10000, 10000 } };
                for (int i = 0; i < arrn3.length; i++) {
                    if (enemyFlags[arrn3[i][0]] == 2) continue;
                    allyUnits.addElement(new Unit(arrn3[i][1], arrn3[i][2], arrn3[i][3], arrn3[i][4], (byte)arrn3[i][0], arrn3[i][5] != 0, arrn3[i][6], arrn3[i][7], arrn3[i][8]));
                }
            }
            levelIndex = 16;
            stageIndex = 43;
            state = 2;
            int[][] arrn4 = new int[][] { { 153, (levelIndex - 1) * 16, (stageIndex + 1) * 16, (levelIndex + 2) * 16, (stageIndex + 2) * 16 } };
            for (int i = 0; i < arrn4.length; i++) {
                if (progressFlags[arrn4[i][0]] == 0) continue;
                drawables.addElement(arrn4[i]);
            }
            layerData[3][stageIndex][levelIndex] = 15;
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
            events.addElement(eventTable[internalId][i]);
        }
        layerData = null;
    }

    public final void keyPressed(int keyCode) {
        anyKeyPressed = true;
        if (keyCode == -6) {
            keySelect = true;
        }
        if (keyCode == -7) {
            keyBack2 = true;
        }
        if (keyCode == -6) {
            return;
        }
        if (keyCode == -7) {
            return;
        }
        inputTimer = keyCode;
        switch (getGameAction(keyCode)) {
            case 2: {
                leftPressed = true;
                keyLeft = true;
                break;
            }
            case 1: {
                hoverMenu = true;
                keyRight = true;
                break;
            }
            case 6: {
                confirmOpen = true;
                downJustPressed = true;
                break;
            }
            case 5: {
                cancelPressed = true;
                keyDown = true;
                break;
            }
            case 8: {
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
            case 2: {
                leftPressed = false;
                break;
            }
            case 1: {
                hoverMenu = false;
                break;
            }
            case 6: {
                confirmOpen = false;
                break;
            }
            case 5: {
                cancelPressed = false;
                break;
            }
        }
    }

  // Rebuilds the back buffer line by line; each output channel is taken from the
  // selected source (1 red, 2 green, 3 blue, 4 max, 5 min, 6 average, else 0)
  // after scaling by paramInt4 percent.
  public final void applyColorFilter(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (this.comboDone[0] != 0)
    {
      paramInt1 = 6;
      paramInt2 = 0;
      paramInt3 = 0;
      paramInt4 = 100;
    }
    paramGraphics.setClip(0, 0, 128, 160);
    this.textIndex = 0;
    int[] arrayOfInt = new int[128];
    for (int j = 0; j < 160; j++) {
      this.backBuffer.getRGB(arrayOfInt, 0, 128, 0, j, 128, 1);
      recordFrame(arrayOfInt);
      for (int k = 0; k < arrayOfInt.length; k++) {
        int m = arrayOfInt[k] >> 16 & 0xFF;
        int n = arrayOfInt[k] >> 8 & 0xFF;
        int i1 = arrayOfInt[k] & 0xFF;
        int i2 = m * paramInt4 / 100;
        int i3 = n * paramInt4 / 100;
        int i4 = i1 * paramInt4 / 100;
        int i5 = paramInt1;
        switch (i5) {
          case 1: 
            i5 = i2;
            break;
          
          
          case 2: 
            i5 = i3;
            break;
          
          
          case 3: 
            i5 = i4;
            break;
          
          
          case 4: 
            i5 = Math.max(Math.max(i2, i3), i4);
            break;
          
          
          case 5: 
            i5 = Math.min(Math.min(i2, i3), i4);
            break;
          
          
          case 6: 
            i5 = (i2 + i3 + i4) / 3;
            break;
          
          
          default: 
            i5 = 0;
          }
          int i6 = i5;
          i5 = paramInt2;
          switch (i5) {
          case 1: 
            i5 = i2;
            break;
          
          
          case 2: 
            i5 = i3;
            break;
          
          
          case 3: 
            i5 = i4;
            break;
          
          
          case 4: 
            i5 = Math.max(Math.max(i2, i3), i4);
            break;
          
          
          case 5: 
            i5 = Math.min(Math.min(i2, i3), i4);
            break;
          
          
          case 6: 
            i5 = (i2 + i3 + i4) / 3;
            break;
          
          
          default: 
            i5 = 0;
          }
          int i7 = i5;
          i5 = paramInt3;
          switch (i5) {
          case 1: 
            i5 = i2;
            break;
          
          
          case 2: 
            i5 = i3;
            break;
          
          
          case 3: 
            i5 = i4;
            break;
          
          
          case 4: 
            i5 = Math.max(Math.max(i2, i3), i4);
            break;
          
          
          case 5: 
            i5 = Math.min(Math.min(i2, i3), i4);
            break;
          
          
          case 6: 
            i5 = (i2 + i3 + i4) / 3;
            break;
          
          
          default: 
            i5 = 0;
          }
          int i8 = i5;
          arrayOfInt[k] = (0xFF000000 + (i6 << 16) + (i7 << 8) + i8);
        }
        this.screenGraphics.drawRGB(arrayOfInt, 0, 128, 0, j, 128, 1, false);
      }
    }

  public final void setSoundIndex(int paramInt) {
    int i = this.volume;
    if (this.soundIndex != paramInt) {
      if (this.soundIndex >= 0) {
        try {
          setVolume(0);
        }
        catch (Exception localException1) {}
      }
      this.soundIndex = paramInt;
      if (this.soundIndex >= 0) {
        try {
          setVolume(i);
        }
        catch (Exception localException2) {}
      }
    }
  }

  public final void setVolume(int paramInt) {
    try {
      VolumeControl localVolumeControl = (VolumeControl)((Controllable)this.sounds[this.soundIndex]).getControl("VolumeControl");
      if (paramInt > 0) {
        this.volume = paramInt;
        try {
          this.sounds[this.soundIndex].start();
          localVolumeControl.setLevel(this.volume);
        }
        catch (Exception localException2) {}
        
        try
        {
          localVolumeControl.setMute(false);
        }
        catch (Exception localException3) {}
      }
      else
      {
        this.volume = 0;
        try
        {
          localVolumeControl.setLevel(0);
        }
        catch (Exception localException4) {}
        
        try
        {
          localVolumeControl.setMute(true);
        }
        catch (Exception localException5) {}
        
        try
        {
          this.sounds[this.soundIndex].stop();
        }
        catch (Exception localException6) {}
      }
    }
    catch (Exception localException1) {}
  }

  public final void updateParticles()
  {
    for (int i = 0; i < 100; i++) {
      if (this.particleAlive[i]) {
        this.particleX[i] += this.particleDx[i] * this.particleMax / this.particleLimit;
        this.particleY[i] += this.particleDy[i] * this.particleMax / this.particleLimit;
        this.particleX[i] += this.particleTimer;
        this.particleDy[i] += this.particleSpeed;
        this.particleLife[i] -= 1;
        if (this.particleLife[i] <= 0) this.particleAlive[i] = false;
      }
    }
  }
  
  public final void drawParticles(Graphics paramGraphics) {
    for (int i = 0; i < 100; i++) {
      if (this.particleAlive[i]) {
        int j = this.particleX[i] - this.cameraX2 + 0;
        int k = this.particleY[i] - this.cameraY3 + 0;
        switch (this.particleColor[i]) {
        case 0: 
          paramGraphics.setColor(255, 255, 255);
          break;
        case 1: 
          paramGraphics.setColor(255, 0, 0);
          break;
        case 2: 
          paramGraphics.setColor(158, 224, 15);
          break;
        case 3: 
          paramGraphics.setColor(242, 201, 115);
          break;
        case 4: 
          paramGraphics.setColor(96, 152, 224);
          break;
        case 5: 
          paramGraphics.setColor(50, 50, 50);
        }
        paramGraphics.fillRect(j, k, this.particleType[i], this.particleType[i]);
      }
    }
  }
  
  public final void spawnParticles(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i;
    if (paramInt3 == 1) {
      for (i = 0; i < paramInt6; i++) {
        this.particleX[this.particleCount] = (paramInt1 + (randomInt(40) - 20));
        this.particleY[this.particleCount] = (paramInt2 + (randomInt(40) - 20));
        this.particleType[this.particleCount] = (randomInt(paramInt5) + 1);
        this.particleDx[this.particleCount] = (randomInt(40) - 20);
        this.particleDy[this.particleCount] = (randomInt(40) - 20);
        this.particleLife[this.particleCount] = (randomInt(10) + 5);
        this.particleAlive[this.particleCount] = true;
        this.particleColor[this.particleCount] = paramInt4;
        this.particleCount += 1;
        if (this.particleCount >= 100) this.particleCount = 0;
      }
    }
    else
    {
      for (i = 0; i < paramInt6; i++) {
        this.particleX[this.particleCount] = (paramInt1 + (randomInt(20) - 10));
        this.particleY[this.particleCount] = (paramInt2 + (randomInt(20) - 10));
        this.particleType[this.particleCount] = (randomInt(paramInt5) + 1);
        this.particleDx[this.particleCount] = (randomInt(30) - 15);
        this.particleDy[this.particleCount] = (randomInt(30) - 15);
        this.particleLife[this.particleCount] = (randomInt(7) + 3);
        this.particleAlive[this.particleCount] = true;
        this.particleColor[this.particleCount] = paramInt4;
        this.particleCount += 1;
        if (this.particleCount >= 100) { this.particleCount = 0;
        }
      }
    }
  }
  
  // Integer square root by Newton iteration, seeded from the magnitude of the input.
  public final int isqrt(int paramInt)
  {
    if (paramInt <= 0) return 0;
    int i = paramInt;
    int j = (paramInt & 0xFFFF0000) > 0 ? 
      (paramInt & 0xFF000000) > 0 ? 16383 : 1023 : 
      (paramInt & 0xFF00) > 0 ? 63 : paramInt > 4 ? 7 : paramInt;
    for (;;)
    {
      j += paramInt / j;j = (j + (j & 0x1)) / 2;
      if (i <= j) break;
      i = j;
    }
    return (paramInt / i == i - 1) && (paramInt % i == 0) ? i - 1 : i;
  }

  // Advances the key sequence for the given combo and applies its effect once completed.
  public final void checkKeyCombo(int paramInt)
  {
    int i;

    if ((this.inputTimer == 0) || ((paramInt != 0) && (this.comboDone[0] == 0))) {
      return;
    }
    if (((i = this.keyCombos[paramInt][this.comboProgress[paramInt]]) == this.inputTimer) || (i == getGameAction(this.inputTimer))) {
      int j = this.inputTimer;
      resetKeyFlags();
      this.inputTimer = j;
      this.comboProgress[paramInt] += 1;
      if (this.comboProgress[paramInt] >= this.keyCombos[paramInt].length) {
        this.comboProgress[paramInt] = 0;
        if (this.comboDone[paramInt] != 0) { this.comboDone[paramInt] = 0;
        } else {
          this.comboDone[paramInt] = 1;
        }
        saveSystemRecord();
        this.shakeFrames = 8;
        switch (paramInt) {
        case 0: 
          if (this.activeSprites.contains(this.hudMenu)) {
            this.shakeFrames = 0;
            this.hudMenu.paintBackground(this.screenGraphics);
            this.hudMenu.needsRedraw = false;
            applyColorFilter(this.screenGraphics, 2, 3, 1, 60);
            this.shakeFrames = 8;
          } else {
            this.shakeFrames = 0;
            saveGame();
            paintFrame(this.screenGraphics);
            applyColorFilter(this.screenGraphics, 6, 6, 6, 60);
            this.shakeFrames = 8;
            this.needsRedraw = false;
          }
          break;
        case 1: 
          this.session.selectedEntry.hitPoints += 100;
          break;
        case 2: 
          this.session.selectedEntry.rank += 20;
          break;


        case 4: 
          if (this.session.selectedEntry.stats.stats[40] <= 0) this.session.selectedEntry.stats.stats[40] = 1;
          if (this.session.selectedEntry.stats.stats[41] <= 0) this.session.selectedEntry.stats.stats[41] = 1;
          if (this.session.selectedEntry.stats.stats[42] <= 0) this.session.selectedEntry.stats.stats[42] = 1;
          if (this.session.selectedEntry.stats.stats[45] <= 0) this.session.selectedEntry.stats.stats[45] = 1;
          if (this.session.selectedEntry.stats.stats[44] <= 0) this.session.selectedEntry.stats.stats[44] = 1;
          if (this.session.selectedEntry.stats.stats[43] <= 0) this.session.selectedEntry.stats.stats[43] = 1;
          if (this.session.selectedEntry.stats.stats[50] <= 0) this.session.selectedEntry.stats.stats[50] = 1;
          if (this.session.selectedEntry.stats.stats[47] <= 0) this.session.selectedEntry.stats.stats[47] = 1;
          if (this.session.selectedEntry.stats.stats[48] <= 0) this.session.selectedEntry.stats.stats[48] = 1;
          if (this.session.selectedEntry.stats.stats[54] <= 0) this.session.selectedEntry.stats.stats[54] = 1;
          if (this.session.selectedEntry.stats.stats[51] <= 0) this.session.selectedEntry.stats.stats[51] = 1;
          this.session.selectSkill();
          break;
        case 6: 
          this.hud.currentItem.slotCount = 10;
          break;
        case 13: 
          this.session.selectedEntry.addExperience(this.session.expNeeded - this.session.selectedEntry.stats.stats[7]);
          this.session.expBarWidth = this.session.computeSkillCost();
          break;
        
        case 7: 
          for (int k = 0; k < 36; k++) addItem(k);
          break;
        
        case 9: 
          for (int k = 36; k < 41; k++) {
            addItem(k);
            addItem(k);
            addItem(k); }
          this.hud.showEntityDetail();
          break;
        
        case 10: 
          if (this.gameState == 5) {
            int k = randomInt(18);
            for (int m = 0; m <= 8; m++) this.stateBufferA[Constants.spriteData[k][m]] = 1;
            Unit localUnit = new Unit(0, 0, k, 8, (byte)0, true, 10000, 10000, 10000);
            placeAt(localUnit, this.player.tileX, this.player.tileY);
            localUnit.state = 1;
            localUnit.aggressive = true;
            this.actorList.addElement(localUnit);
            this.allyUnits.addElement(localUnit);
            localUnit.prepare();
          }
          break;
        case 11: 
          this.session.selectedEntry.kind += 1;
          if (this.session.selectedEntry.kind > 18) this.session.selectedEntry.kind = 0;
          for (int n = 0; n <= 8; n++) this.stateBufferA[Constants.spriteData[this.session.selectedEntry.kind][n]] = 1;
          this.session.selectSkill();
          break;
        case 12: 
          this.partySize += 10000;
        }
      }
    } else {
      this.comboProgress[paramInt] = 0;
    }
  }

  public final void applyShake(Graphics paramGraphics) {
    if (this.shakeFrames > 0) {
      this.shakeFrames -= 1;
      paramGraphics.translate(randomInt(5) - 2, randomInt(5) - 2);
    }
  }

  public final void clearResCache() {
    for (int i = 0; i < this.resCache.length; i++) {
      this.resCache[i] = null;
    }
  }
  
  public final int[] loadRewards(int paramInt) {
    return loadResource(this.resCache, paramInt, "res/rewards.txt", 44);
  }

  // Reads one numeric record from a text resource: skips paramInt1 lines (lines starting
  // with "//" are not counted), then parses paramInt2 numbers that follow the first tab.
  public final int[] loadResource(int[][] paramArrayOfInt, int paramInt1, String paramString, int paramInt2)
  {
    if (paramArrayOfInt[paramInt1] == null) {
      int[] arrayOfInt = new int[paramInt2];int i = 0;int j = 0;
      int n = paramInt1;
      try {
        DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream(paramString));
        try {

          int k = 0;
          while (n > 0) {
            char c = (char)localDataInputStream.readByte();
            if ((k == 0) && (c == '/') && 
              (c = (char)localDataInputStream.readByte()) == '/') {
              n++;
              k = 1;
            }
            
            if (c == '\r') {
              k = 0;
              n--;
              localDataInputStream.readByte();
            }
          }

          char c;
          for (c = (char)localDataInputStream.readByte(); c == '/'; c = (char)localDataInputStream.readByte()) { 
            for (; c != '\r'; c = (char)localDataInputStream.readByte());
            localDataInputStream.readByte();
          }

          for (; c != '\t'; c = (char)localDataInputStream.readByte());
          i = 0;
          j = 0;
          do
          {
            if ((c = (char)localDataInputStream.readByte()) == '-') {
              j = j == 0 ? 1 : 0;
            }
            else if ((c < '0') || (c > '9')) {
              if (j != 0) {
                arrayOfInt[i] = (-arrayOfInt[i]);
                j = 0;
              }
              i++;
            }
            else {
              arrayOfInt[i] = (arrayOfInt[i] * 10 + c - 48);
            }
          }
          while (i < arrayOfInt.length);

        }
        catch (Exception localException2) {}
        

        localDataInputStream.close();
      } catch (Exception localException1) {}
      paramArrayOfInt[paramInt1] = arrayOfInt;
    }
    return paramArrayOfInt[paramInt1];
  }

  public final int computeUpgradeCost(int paramInt1, Unit paramUnit, int paramInt2)
  {
    return paramInt1 + paramInt1 / 2 * ((paramUnit.effectiveStats.stats[Constants.skills[paramInt2][3]] - 1) / Constants.skills[paramInt2][4]);
  }
  

  public final int computeGrowth(int paramInt) {
    int i = 100;
    for (int j = 0; j < paramInt; j++) i = i * 11 / 10;
    return i;
  }
}
