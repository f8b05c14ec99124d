package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: builds the collision grid, the wall and decoration layers and the contents of a level,
// and handles key presses.
public final class GameScreen2 extends GameCanvas implements Runnable, Constants {
    public int mode;
    public byte state = 0;
    public int phase;
    public GameObject currentObject;
    public GameObject otherObject;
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
    public byte[] tileFlags;
    public long[] levelSeeds;
    public byte[] blockedFlags;
    public byte[] enemyFlags;
    public Vector allyUnits;
    public Vector drawables;
    public Vector events;
    public Vector chestList;
    public byte[][] mapGrid;
    public byte[][] collision;
    public int counter;
    public byte[] savedState;
    public int playerX;
    public int playerY;
    public final int[][] levelBounds;
    public final int[][] levelScript;
    public final int[][] enemySpawnTable;
    public final int[][][] levelItems;
    public final int[][][] pickupTemplates;
    public int[][][] cellData;
    public Random random3;
    public byte[][][] layers;

    public final byte[][] buildCollisionGrid(int gridCols, int gridRows, int offsetX, int offsetY, int width, int height) {
        byte[][] grid = new byte[height - offsetY][width - offsetX];
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                grid[i][j] = 1;
            }
        }
        for (int col2 = 0; col2 < gridCols; col2++) {
            for (int row2 = 0; row2 < gridRows; row2++) {
                if (cellData[col2][row2][0] == 0) continue;
                for (int k = cellData[col2][row2][3]; k <= cellData[col2][row2][4]; k++) {
                    for (int m = cellData[col2][row2][1]; m <= cellData[col2][row2][2]; m++) {
                        grid[k - offsetY][m - offsetX] = 0;
                    }
                }
                if (cellData[col2][row2][5] >= 0) {
                    int startRow = row2;
                    while (cellData[col2][startRow - 1][0] == 0) {
                        --startRow;
                    }
                    for (int p = 0; p < 2; ++p) {
                        for (int q = startRow * 6; q < cellData[col2][row2][1]; ++q) {
                            grid[cellData[col2][row2][5] + p - offsetY][q - offsetX] = 0;
                        }
                    }
                }
                if (cellData[col2][row2][6] >= 0) {
                    int startCol = col2;
                    while (cellData[startCol - 1][row2][0] == 0) {
                        --startCol;
                    }
                    for (int p = 0; p < 1; ++p) {
                        for (int q = startCol * 6; q < cellData[col2][row2][3]; ++q) {
                            grid[q - offsetY][cellData[col2][row2][6] + p - offsetX] = 0;
                        }
                    }
                }
                if (cellData[col2][row2][7] >= 0) {
                    for (int p = 0; p < 2; ++p) {
                        for (int q = cellData[col2][row2][2]; q < (row2 + 1) * 6; ++q) {
                            grid[cellData[col2][row2][7] + p - offsetY][q - offsetX] = 0;
                        }
                    }
                }
                if (cellData[col2][row2][8] >= 0) {
                    for (int p = 0; p < 1; ++p) {
                        for (int q = cellData[col2][row2][4]; q < (col2 + 1) * 6; ++q) {
                            grid[q - offsetY][cellData[col2][row2][8] + p - offsetX] = 0;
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
        int cols = layers[0][0].length - 1;
        int rows = layers[0].length - 1;
        layers[1] = new byte[rows + 1][cols + 1];
        for (int row = 1; row <= rows - 1; row++) {
            for (int col = 1; col <= cols - 1; col++) {
                if (layers[0][row][col] == 0) {
                    if (layers[0][row + 1][col] == 0) {
                        layers[1][row][col] = 32;
                    }
                    continue;
                }
                if (layers[0][row + 1][col] == 0) {
                    layers[1][row][col] = (byte) (layers[1][row][col] | 8);
                }
                if (layers[0][row][col + 1] == 0) {
                    layers[1][row][col] = (byte) (layers[1][row][col] | 1);
                }
                if (layers[0][row][col - 1] == 0) {
                    layers[1][row][col] = (byte) (layers[1][row][col] | 4);
                }
                if (layers[0][row - 1][col] != 0) continue;
                layers[1][row][col] = (byte) (layers[1][row][col] | 0x10);
            }
        }
        layers[2] = new byte[(rows + 1) * 3][(cols + 1) * 3];
        layers[3] = new byte[(rows + 1) * 3][(cols + 1) * 3];
        for (int row = 0; row <= rows; row++) {
            for (int col = 0; col <= cols; col++) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        layers[2][row * 3 + i][col * 3 + j] = layers[0][row][col];
                    }
                }
                switch (layers[1][row][col]) {
                    case 32: {
                        layers[3][row * 3 + 1][col * 3 + 1] = 10;
                        break;
                    }
                    default: {
                        if ((layers[1][row][col] & 8) != 0) {
                            if (Math.abs(random3.nextInt() % 100) < 20) {
                                if (random3.nextInt() > 0) {
                                    layers[3][row * 3 + 1][col * 3 + 1] = 5;
                                } else {
                                    layers[3][row * 3 + 1][col * 3 + 1] = 6;
                                }
                            } else {
                                layers[3][row * 3 + 1][col * 3 + 1] = (byte) (Math.max(0, Math.abs(random3.nextInt() % 3) - 1) + 3);
                            }
                            layers[3][(row - 1) * 3 + 2][col * 3 + 1] = 7;
                        }
                        if ((layers[1][row][col] & 1) != 0) {
                            layers[3][(row - 1) * 3 + 1][col * 3 + 2] = 1;
                        }
                        if ((layers[1][row][col] & 4) != 0) {
                            layers[3][(row - 1) * 3 + 1][col * 3] = 2;
                        }
                        if ((layers[1][row][col] & 0x10) == 0) break;
                        layers[3][(row - 1) * 3][col * 3 + 1] = 8;
                    }
                }
            }
        }
        lastRow = rows * 3;
        lastCol = cols * 3;
        for (int row = 3; row <= lastRow; row++) {
            for (int col = 0; col <= lastCol; col++) {
                if (layers[2][row][col] == 0) continue;
                layers[2][row - 1][col] = layers[2][row][col];
                layers[2][row - 2][col] = layers[2][row][col];
                layers[2][row - 3][col] = layers[2][row][col];
            }
        }
    }

    public final void loadLevel(int levelId, int offlineId) {
        layers = new byte[5][][];
        int internalId = -levelId - 1;
        int cols = levelBounds[internalId][0];
        int rows = levelBounds[internalId][1];
        if (levelSeeds[internalId] == 0L) {
            levelSeeds[internalId] = System.currentTimeMillis();
        }
        random3 = new Random(levelSeeds[internalId]);
        if (internalId != 11) {
            this.generateMap(cols, rows, levelBounds[internalId][2], levelBounds[internalId][3]);
            int minX = rows * 6;
            int maxX = 0;
            int minY = cols * 6;
            int maxY = 0;
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (cellData[col][row][0] == 0) continue;
                    minX = Math.min(minX, cellData[col][row][1]);
                    maxX = Math.max(maxX, cellData[col][row][2]);
                    minY = Math.min(minY, cellData[col][row][3]);
                    maxY = Math.max(maxY, cellData[col][row][4]);
                }
            }
            minX -= 2;
            minY -= 2;
            maxX += 3;
            maxY += 3;
            layers[0] = buildCollisionGrid(cols, rows, minX, minY, maxX, maxY);
            buildLayers();

            int[] colCells = new int[cols];
            int[] rowCells = new int[rows];
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    if (cellData[col][row][0] == 0) continue;
                    colCells[col]++;
                    rowCells[row]++;
                }
            }

            // cellData[..][..][11], [12] and [13] mark cells already holding a marker, a decoration or a pickup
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
                        int sh = Math.abs(this.random3.nextInt() % cnt) + 1;
                        for (int row = 0; row < rows && searching; row++) {
                            if (cellData[col][row][0] != 0 && cellData[col][row][11] == 0) {
                                --sh;
                            }
                            if (sh != 0) continue;
                            cellData[col][row][11] = 1;
                            colCells[col]--;
                            pickedRow = row;
                            pickedCol = col;
                            searching = false;
                        }
                    }

                    int x = 3 * (cellData[pickedCol][pickedRow][1] + (cellData[pickedCol][pickedRow][2] - cellData[pickedCol][pickedRow][1]) / 2 - minX);
                    int y = 3 * (cellData[pickedCol][pickedRow][4] - minY);
                    doorX = x;
                    doorY = y - 1;
                    ++x;
                    y -= 2;
                    layers[3][y][x] = 15;

                    if (lvlIdx == offlineId) {
                        playerX = doorX + 1;
                        playerY = doorY - 1;
                        state = 2;
                    }
                } else { // marker at the top edge of a random cell, searched from the first row down
                    for (int col = 0; col < cols && searching; col++) {
                        int cnt;
                        if ((cnt = colCells[col]) <= 0) continue;
                        int sh = Math.abs(this.random3.nextInt() % cnt) + 1;
                        for (int row = 0; row < rows && searching; row++) {
                            if (cellData[col][row][0] != 0 && cellData[col][row][11] == 0) {
                                --sh;
                            }
                            if (sh != 0) continue;
                            cellData[col][row][11] = 1;
                            colCells[col]--;
                            pickedRow = row;
                            pickedCol = col;
                            searching = false;
                        }
                    }
                    int x = 3 * (cellData[pickedCol][pickedRow][1] + (cellData[pickedCol][pickedRow][2] - cellData[pickedCol][pickedRow][1]) / 2 - minX);
                    int y = 3 * (cellData[pickedCol][pickedRow][3] - minY);
                    doorX = x;
                    doorY = y;
                    ++x;
                    y -= 2;
                    layers[3][y][x] = 9;
                    if (lvlIdx == offlineId) {
                        playerX = doorX + 1;
                        playerY = doorY + 2 + 1;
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
                    if (cellData[col][row][0] == 0 || cellData[col][row][11] != 0 || cellData[col][row][12] != 0) continue;
                    if (20 > Math.abs(this.random3.nextInt() % 100)) {
                        cellData[col][row][12] = 1;
                        colCells[col]--;
                        int x = 3 * (cellData[col][row][1] - minX)
                                + 3 * Math.abs(this.random3.nextInt() % (cellData[col][row][2] - cellData[col][row][1] - 1)) + 2;
                        int y = 3 * (cellData[col][row][3] - minY)
                                + 3 * Math.abs(this.random3.nextInt() % (cellData[col][row][4] - cellData[col][row][3] - 1)) + 2;
                        layers[3][y][x] = 18;
                        continue;
                    }
                    if (20 <= Math.abs(this.random3.nextInt() % 100)) continue;
                    cellData[col][row][12] = 1;
                    colCells[col]--;
                    int x = 3 * (cellData[col][row][1] - minX) + 3 * (cellData[col][row][2] - cellData[col][row][1] + 1) / 2 + 2;
                    int y = 3 * (cellData[col][row][3] - minY) + 3 * (cellData[col][row][4] - cellData[col][row][3]) / 2 + 3;
                    layers[3][y][x] = 16;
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
                    if (cellData[col][row][0] == 0 || cellData[col][row][11] != 0) continue;
                    colCells[col]++;
                    rowCells[row]++;
                }
            }
            for (int i = 0; i < pickupTemplates[internalId + 12].length; i++) {
                int j = 0;
                for (int col = 0; col < colCells.length && j == 0; col++) {
                    if (colCells[col] <= 0) continue;
                    j = 1;
                }
                if (j == 0) break;
                int k = 0;
                do {
                    k = Math.abs(random3.nextInt() % colCells.length);
                } while (colCells[k] <= 0);
                int sh = Math.abs(random3.nextInt() % colCells[k]) + 1;
                for (int row = 0; row < rows && j != 0; row++) {
                    if (cellData[k][row][0] != 0 && cellData[k][row][11] == 0 && cellData[k][row][13] == 0) {
                        --sh;
                    }
                    if (sh != 0) continue;
                    cellData[k][row][13] = 1;
                    colCells[k]--;
                    int x = 3 * (cellData[k][row][1] + (cellData[k][row][2] - cellData[k][row][1]) / 2 - minX);
                    int y = 3 * (cellData[k][row][3] + (cellData[k][row][4] - cellData[k][row][3]) / 2 - minY);
                    int[] item = pickupTemplates[internalId + 12][i];
                    if (blockedFlags[item[0]] == 0) {
                        item[1] = x * 16;
                        item[2] = y * 16;
                        chestList.addElement(item);
                    }
                    break;
                }
            }
            collision = layers[2];
            mapGrid = layers[3];
            this.fillTileBlock(1);
            if (savedState == null) {
                for (int col = 0; col < cols; col++) {
                    int cnt = colCells[col];
                    for (int row = 0; row < rows && cnt > 0; row++) {
                        if (cellData[col][row][0] == 0 || cellData[col][row][11] != 0) continue;
                        cnt--;
                        for (int tileY = cellData[col][row][3]; tileY < cellData[col][row][4]; tileY++) {
                            for (int tileX = cellData[col][row][1]; tileX <= cellData[col][row][2]; tileX++) {
                                int x = 3 * (tileX - minX) + 1;
                                int y = 3 * (tileY - minY) + 1;
                                int i = 0;
                                while (i + 0 < enemySpawnTable[internalId].length) {
                                    if (Math.abs(random3.nextInt() % 100) < enemySpawnTable[internalId][i]) {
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
            layers[0] = collision3;
            buildLayers();
            if (savedState == null) {
                int[][] arrn3 = new int[][] { { 0, 264, 176, 7, 8, 1, 10000, 10000, 10000 } };
                for (int i = 0; i < arrn3.length; i++) {
                    if (enemyFlags[arrn3[i][0]] == 2) continue;
                    allyUnits.addElement(new Unit(arrn3[i][1], arrn3[i][2], arrn3[i][3], arrn3[i][4], (byte)arrn3[i][0], arrn3[i][5] != 0, arrn3[i][6], arrn3[i][7], arrn3[i][8]));
                }
            }
            playerX = 16;
            playerY = 43;
            state = 2;
            int[][] arrn4 = new int[][] { { 153, (playerX - 1) * 16, (playerY + 1) * 16, (playerX + 2) * 16, (playerY + 2) * 16 } };
            for (int i = 0; i < arrn4.length; i++) {
                if (tileFlags[arrn4[i][0]] == 0) continue;
                drawables.addElement(arrn4[i]);
            }
            layers[3][playerY][playerX] = 15;
            layers[3][30][18] = 16;
            layers[3][44][13] = 19;
            layers[3][41][13] = 19;
            layers[3][38][13] = 19;
            layers[3][35][13] = 19;
            layers[3][44][20] = 19;
            layers[3][41][20] = 19;
            layers[3][38][20] = 19;
            layers[3][35][20] = 19;
            layers[3][10][20] = 18;
            layers[3][14][16] = 18;
            layers[3][22][20] = 18;
            layers[3][28][17] = 18;
            layers[3][32][16] = 18;
            layers[3][26][10] = 17;
            layers[3][26][25] = 17;
            layers[3][20][10] = 17;
            layers[3][20][25] = 17;
            layers[3][11][14] = 17;
            layers[3][11][21] = 17;
            for (int i = 0; i < 12; i++) {
                for (int j = 4; j < 25; j++) {
                    layers[2][i][j] = 1;
                }
            }
            layers[3][23][16] = 22;
            layers[3][30][11] = 21;
            layers[3][31][23] = 22;
            layers[3][28][18] = 21;
        }
        collision = layers[2];
        mapGrid = layers[3];
        markBlockedTiles(collision, mapGrid);
        for (int i = 0; i < levelItems[internalId].length; i++) {
            events.addElement(levelItems[internalId][i]);
        }
        layers = null;
    }

    public final void keyPressed(int keyCode) {
        anyKeyPressed = true;
        if (keyCode == -6) {
            keyBack = true;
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

}
