package unnamed;

import Container.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen2 extends GameCanvas implements Runnable, Constants {

    public int counter;
    public boolean needsRedraw;
    public byte state = 0;
    public GameMIDlet midlet = null;
    public Thread gameThread = null;
    public boolean paused = false;
    private boolean stopRequested = false;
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
    
    public ConvertEffect activeEffect = null;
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
        
		this.activeEffect = new ConvertEffect(this);
		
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
		GameScreen.screen = this;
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
				prepareScreen();
				this.resume();
				this.statusPanel.toggleTiles(62, 63);
				this.statusPanel.toggleTiles(167, 168);
				this.statusPanel.keyFire = false;
				this.statusPanel.enterScreen();
				this.hudLayouts[0] = makeColorMask(this.tileImages[167], false);
				this.hudLayouts[2] = makeColorMask(this.tileImages[168], false);
				this.statusPanel.markTilesLoaded(62, 63);
				this.statusPanel.markTilesLoaded(167, 168);
				this.statusPanel.toggleTiles(62, 62);
				this.statusPanel.keyFire = false;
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
                updateTurn();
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
                updateRound();
                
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
		drawScene(graphics);
	}
}
