package unnamed;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends GameCanvas implements Runnable, Constants {
    public int frameCount;
    public byte state = 0;
    public boolean paused = false;
    public final BitmapFont gridState = new BitmapFont();
    public Board board = new Board();
    public Sincos inventory = new Sincos();
    public int cameraX;
    public int cameraY2;
    public int barHeight;
    public int gameState = 1;
    public GraphicsSurface currentLevel;
    public GraphicsSurface statusPanel;
    public TextTable activeEffect = null;
    public long clockBase = 0L;
    public long nextFrameTime = 0L;
    public byte[] flagBytes;
    public byte[] tileFlags;
    public long[] levelSeeds;
    public byte[] blockedFlags;
    public byte[] enemyFlags;
    public byte[] itemFlags;
    public byte[] extraBytes;
    public boolean viewSwap;
    public Vector actorList;
    public Vector allyUnits;
    public Vector drawables;
    public Vector events;
    public Vector drawables2;
    public Vector chestList;
    public Unit player;
    public int mapWidth2;
    public int mapHeight;
    public int cameraX2;
    public int cameraY3;
    public byte[][] mapGrid;
    public byte[][] mapAux;
    public final int[][] keyCombos;
    public byte[] comboDone;
    public byte[][] collision;
    public boolean groundMap2;
    public int boundsMinX;
    public int boundsMinY;
    public int boundsMaxX;
    public int boundsMaxY;
    public int mapColumns;
    public int mapRows;
    public int targetX;
    public int targetY;
    public byte[] stateBufferA;
    public int tileCount;
    public final int panelX;
    public final int panelY;
    public final int panelWidth;
    public final int panelHeight;
    public int stateTimer;
    public int menuIndex;
    public int menuOffset;
    public int dialogIndex;
    public int dialogTimer;
    public int animTimer;
    public int blinkTimer;
    public int selectedIndex;
    public int scrollOffset;
    public int sceneTimer;
    public Vector activeParty;
    public Vector enemySprites;
    public Vector commonList;
    public int frameDelay;
    public boolean saving;
    public int[] pixelBuffer;
    public byte[] frameBuffer;
    public String[] infoLabels;
    public byte[] unlockFlags;
    public byte[] savedUnits;
    public byte[] savedState;
    public byte[] layoutChoice;
    public int lastKeyCode;
    public int nextSpawn;
    public final byte[] tileTypes;
    public int playerX;
    public int playerY;
    public int volume;
    public Vector messages;
    public Random random2;
    public byte[] flagTable;
    public boolean endTriggered;
    public long accumulatedTime;
    public long lastTimeMark;
    public int sceneMode;
    public final int[][][] pickupTemplates;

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
        for (int i = 0; i < flagBytes.length; i++) {
            flagBytes[i] = data[offset];
            offset++;
        }
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = data[offset];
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
        lastKeyCode = readIntRaw(data, offset);
        offset += 4;
        saving = (data[offset] != 0);
        offset++;
        accumulatedTime = readLong(data, offset);
        lastTimeMark = clockBase;
    }

    public final void saveRecords() {
        RecordStore db = null;
        try {
            RecordStore.deleteRecordStore("" + unlockFlags[0]);
        } catch (Exception exception) {
        }
        try {
            db = RecordStore.openRecordStore("" + unlockFlags[0], true);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            byte[] data = serializeState();
            db.setRecord(1, data, 0, data.length);
            byte[] data2 = saveGameBytes();
            db.setRecord(2, data2, 0, data2.length);
            byte[] data3 = serializeUnits();
            db.setRecord(3, data3, 0, data3.length);
            byte[] data4 = serializeEnemies();
            db.setRecord(4, data4, 0, data4.length);
            db.setRecord(5, frameBuffer, 0, frameBuffer.length);
            // summary of the slot, read back by loadSceneInfo
            int offset = 0;
            byte[] data5 = new byte[25];
            writeIntRaw(saving ? lastKeyCode : 200, data5, offset);
            offset += 4;
            writeIntRaw(frameDelay, data5, offset);
            offset += 4;
            data5[offset] = (byte) (player.getStat(8) + 1);
            offset++;
            writeLong(accumulatedTime, data5, offset);
            offset += 8;
            writeLong(System.currentTimeMillis(), data5, offset);
            db.setRecord(6, data5, 0, data5.length);
            db.setRecord(7, layoutChoice, 0, layoutChoice.length);
            db.closeRecordStore();
        } catch (Exception exception2) {
        }
        saveSystemRecord();
    }

    public final void loadRecords() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("" + unlockFlags[0], false);
            byte[] data = db.getRecord(1);
            loadState(data);
            byte[] data2 = db.getRecord(2);
            loadState2(data2);
            savedUnits = db.getRecord(3);
            savedState = db.getRecord(4);
            layoutChoice = db.getRecord(7);
            db.closeRecordStore();
        } catch (Exception exception) {
        }
        if (saving) {
            gameState = 5;
            pause();
        } else {
            loadUnits(savedUnits);
            currentLevel.enterScreen();
        }
        savedState = null;
        savedUnits = null;
        saveSystemRecord();
    }

    public final void resetState() {
        accumulatedTime = 0L;
        lastTimeMark = clockBase;
        commonList.removeAllElements();
        enemySprites.removeAllElements();
        activeParty.removeAllElements();
        activeParty.addElement(
                this.player = new Unit(0, 0, 0, 0, (byte) 1, false,
                10000, 10000, 10000));
        this.player.state = 0;
        if (this.player.primaryItem != null) {
            enemySprites.addElement(this.player.primaryItem);
            int i = 0;
            while (i < this.player.primaryItem.count) {
                if (this.player.primaryItem.slots[i] != null) {
                    this.player.primaryItem.slots[i] = null;
                }
                i++;
            }
        }
        if (this.player.secondaryItem != null) {
            enemySprites.addElement(this.player.secondaryItem);
            int i = 0;
            while (i < this.player.secondaryItem.count) {
                if (this.player.secondaryItem.slots[i] != null) {
                    this.player.secondaryItem.slots[i] = null;
                }
                i++;
            }
        }
        for (int i = 0; i < flagBytes.length; i++) {
            flagBytes[i] = 0;
        }
        flagBytes[0] = 1;
        for (int i = 0; i < tileFlags.length; i++) {
            tileFlags[i] = 1;
        }
        tileFlags[10] = 2;
        tileFlags[7] = 2;
        tileFlags[9] = 2;
        tileFlags[3] = 2;
        tileFlags[4] = 2;
        tileFlags[11] = 2;
        tileFlags[15] = 2;
        tileFlags[12] = 2;
        tileFlags[23] = 2;
        tileFlags[19] = 2;
        tileFlags[18] = 2;
        tileFlags[22] = 2;
        tileFlags[21] = 2;
        tileFlags[37] = 2;
        tileFlags[39] = 2;
        tileFlags[43] = 2;
        tileFlags[59] = 2;
        tileFlags[57] = 2;
        for (int i = 73; i <= 99; i++) {
            tileFlags[i] = 2;
        }
        tileFlags[137] = 2;
        for (int i = 160; i <= 168; i++) {
            tileFlags[i] = 2;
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
        lastKeyCode = 0;
        nextSpawn = 0;
        layoutChoice = new byte[0];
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
                infoLabels[0] = activeEffect.lines[13];
            } else if (value >= 0) {
                infoLabels[0] = activeEffect.sceneNames[value + 1];
            } else {
                infoLabels[0] = activeEffect.entries[0];
            }
            i += 4;
            infoLabels[1] = "" + readIntRaw(data, i);
            i += 4;
            infoLabels[2] = "" + data[i];
            i++;
            long totalSeconds = readLong(data, i) / 1000L;
            i += 8;
            int seconds = (int) totalSeconds % 60;
            long totalMinutes = totalSeconds / 60L;
            int minutes = (int) totalMinutes % 60;
            int hours = (int) totalMinutes / 60;
            infoLabels[3] = "" + (hours < 10 ? "0" : "") + hours + (minutes < 10 ? ":0" : ":") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(readLong(data, i)));
            infoLabels[4] = "" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + " " + calendar.get(11) + ":" + calendar.get(12);
            db.closeRecordStore();
        } catch (Exception exception) {
            pixelBuffer = null;
        }
    }

    public final void loadSystemRecord() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", false);
            unlockFlags = db.getRecord(1);
            comboDone = db.getRecord(2);
            db.closeRecordStore();
            if (unlockFlags.length != 4 || unlockFlags[1] != 10 || comboDone.length != keyCombos.length) {
                createSystemRecord();
            }
            volume = unlockFlags[2];
        } catch (Exception exception) {
            createSystemRecord();
        }
    }

    public final void saveSystemRecord() {
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", false);
            unlockFlags[1] = 10;
            db.setRecord(1, unlockFlags, 0, unlockFlags.length);
            db.setRecord(2, comboDone, 0, comboDone.length);
            db.closeRecordStore();
        } catch (Exception exception) {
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
        unlockFlags = new byte[4];
        unlockFlags[0] = -1;
        unlockFlags[1] = 10;
        unlockFlags[2] = 100;
        unlockFlags[3] = 1;
        comboDone = new byte[keyCombos.length];
        RecordStore db = null;
        try {
            db = RecordStore.openRecordStore("system", true);
            db.addRecord((byte[]) null, 0, 0);
            db.addRecord((byte[]) null, 0, 0);
            db.setRecord(1, unlockFlags, 0, unlockFlags.length);
            db.setRecord(2, comboDone, 0, comboDone.length);
            db.closeRecordStore();
        } catch (Exception exception2) {
        }
    }

    public final void startScene(int slot, int sceneMode) {
        this.endTriggered = false;
        this.sceneMode = sceneMode;
        animTimer = 0;
        drawables2.removeAllElements();
        messages.removeAllElements();
        groundMap2 = false;
        viewSwap = false;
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
            loadLevel(slot, this.sceneMode);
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
                        fillTiles(col, row, (byte) 27, 3);
                    }
                    if (mapGrid[row][col] == 36) {
                        fillTiles(col, row, (byte) 36, 2);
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
            int[][] templates = pickupTemplates[slot];
            for (int i = 0; i < templates.length; i++) {
                if (blockedFlags[templates[i][0]] == 0) {
                    chestList.addElement(templates[i]);
                }
            }
        }
        sceneTimer = 2;
        this.flagTable = new byte[]{0, 1};
        random2 = new Random(System.currentTimeMillis());
        if (savedState != null) {
            loadEnemies(savedState);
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
            i = ((Unit) allyUnits.lastElement()).pixelX / 16;
            j = ((Unit) allyUnits.lastElement()).pixelY / 16;
            int[] data = {119, (i - 10) * 16, (j - 12) * 16, (i + 10) * 16, (j + 12) * 16};
            drawables.addElement(data);
        }
        if (savedUnits == null) {
            Enumeration enumeration = activeParty.elements();
            while (enumeration.hasMoreElements()) {
                Unit unit = (Unit) enumeration.nextElement();
                unit.pixelX = playerX * 16;
                unit.pixelY = playerY * 16;
                unit.facing = state;
            }
        } else {
            loadUnits(savedUnits);
        }
        cameraX2 = player.pixelX - 64;
        cameraY3 = player.pixelY - 80;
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
                stateBufferA[kindTiles[unit.kind][0]] = 1;
                stateBufferA[kindTiles[unit.kind][1]] = 1;
                stateBufferA[kindTiles[unit.kind][2]] = 1;
                stateBufferA[kindTiles[unit.kind][3]] = 1;
            }
            stateBufferA[kindTiles[unit.kind][8]] = 1;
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
            if (savedState == null) {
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
}
