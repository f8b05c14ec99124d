package unnamed;

import Container.GameMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, Constants {
    public int threadState;
    public byte screenIndex = 0;
    public GameMIDlet midlet = null;
    public boolean running = false;
    public int barHeight;
    public int gameState = 1;
    public GameScreen infoPanel;
    public GameScreen statusPanel;
    public GameScreen bonus;
    public GameScreen battleSequence;
    public GameScreen messagePanel;
    public Image[] tileImages = new Image[280];
    public int cameraOffsetX;
    public int cameraOffsetY;
    public Vector actorList;
    public Vector drawables2;
    public Vector chestList;
    public BattleMap battleControl;
    public Unit player;
    public int mapColumns;
    public int mapRows;
    public int cameraX2;
    public int cameraY3;
    public byte[][] mapGrid;
    public byte[][] collision;
    public boolean followPlayer;
    public int cursorX;
    public int cursorY;
    public Vector activeSprites2;
    public Unit selectedUnit;                      // the selected character
    public int boundsMinX;                         // the minimum x tile of the camera bounds
    public int boundsMinY;                         // the minimum y tile of the camera bounds
    public int boundsMaxX;                         // the maximum x tile of the camera bounds
    public int boundsMaxY;                         // the maximum y tile of the camera bounds
    public int[][] collisionGrid;
    public int gridOriginXBase;
    public int gridOriginYBase;
    public int lookAheadX;
    public int lookAheadY;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int markerFrame;
    public int alertTargetRange;
    public int alertRange;
    public int spinAngle;                          // rotation of the target rings in degrees
    public int currentPlayer;
    public int terrainType;
    public int targetCamX;                          // where to go next x-wise
    public int targetCamY;                          // where to go next y-wise
    public Vector messages;
    public byte[] flagTable;
    public Vector particleSprites;
    public final byte[] directionDeltas;
    public Unit cameraTarget;
    public Vector activeObjects;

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
                int nx = x + directionDeltas[dir];
                int ny = y + directionDeltas[dir + 1];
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
                int nx = x + directionDeltas[dir];
                int ny = y + directionDeltas[dir + 1];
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
            if (flagTable[currentPlayer] == 0 && followPlayer && messages.size() <= 0 && !battleControl.busy) {
                targetCamX = cursorX * 16 - 64 + cameraOffsetX;
                targetCamY = cursorY * 16 - 80 + cameraOffsetY;
            } else {
                if (cameraTarget != null) {
                    targetCamX = cameraTarget.pixelX - 64 + cameraOffsetX;
                    targetCamY = cameraTarget.pixelY - 80 + cameraOffsetY;
                }
            }
        } else {
            if (gameState == 5) {
                // lead the camera towards the direction the player faces
                switch (player.facing) {
                    case 0:
                        if (lookAheadX > -16) {
                            lookAheadX -= 2;
                        }
                        if (lookAheadY != 0) {
                            if (lookAheadY < 0) {
                                ++lookAheadY;
                            } else {
                                --lookAheadY;
                            }
                        }
                        break;
                    case 1:
                        if (lookAheadX < 16) {
                            lookAheadX += 2;
                        }
                        if (lookAheadY != 0) {
                            if (lookAheadY < 0) {
                                ++lookAheadY;
                            } else {
                                --lookAheadY;
                            }
                        }
                        break;
                    case 2:
                        if (lookAheadY > -16) {
                            lookAheadY -= 2;
                        }
                        if (lookAheadX != 0) {
                            if (lookAheadX < 0) {
                                ++lookAheadX;
                            } else {
                                --lookAheadX;
                            }
                        }
                        break;
                    case 3:
                        if (lookAheadY < 16) {
                            lookAheadY += 2;
                        }
                        if (lookAheadX != 0) {
                            if (lookAheadX < 0) {
                                ++lookAheadX;
                            } else {
                                --lookAheadX;
                            }
                        }
                        break;
                }
            }
            targetCamX = player.pixelX - 64 + 32 * lookAheadX / 16 + cameraOffsetX;
            targetCamY = player.pixelY - 80 + 40 * lookAheadY / 16 + cameraOffsetY;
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
        viewLeft = cameraX2 / 16;
        viewRight = (cameraX2 + 128) / 16;
        viewTop = cameraY3 / 16;
        viewBottom = (cameraY3 + 160) / 16;
        viewLeft -= 3;
        viewRight += 3;
        viewTop -= 3;
        viewBottom += 3;
    }

    /** Clamps the visible tile range to the map. */
    public final void clampView() {
        if (viewLeft < 0) {
            viewLeft = 0;
        }
        if (viewRight > mapColumns) {
            viewRight = mapColumns;
        }
        if (viewTop < 0) {
            viewTop = 0;
        }
        if (viewBottom > mapRows) {
            viewBottom = mapRows;
        }
    }

    /** Draws terrain. */
    public final void drawTerrain(Graphics gGame) {
        int ge = 0;
        int gf = 0;
        if (terrainType >= 0) {
            gGame.setClip(0, 0, 128, 160);
            for (int a = 0; a < 3; a++) {
                for (int m = 0; m < 3; m++) {
                    gGame.drawImage(tileImages[26], -(cameraX2 % 100) + 0 + m * 100, -(cameraY3 % 116) + 0 + a * 116, 0);
                }
            }
            // Draw the terrain
            for (int a = viewTop; a < viewBottom; a++) {
                for (int m = viewLeft; m < viewRight; m++) {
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
            viewRight += 5;
            viewBottom += 5;
            clampView();
            for (int a = viewTop; a < viewBottom; a++) {
                for (int m = viewLeft; m < viewRight; m++) {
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
        int objectCount = activeObjects.size();
        for (int i = 0; i < objectCount; i++) {
            ((Unit) activeObjects.elementAt(i)).drawStatusIcon(gGame);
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
        drawMarkers(g);
    }

    /** Draws some kind of foregrounds. */
    public final void drawForeground(Graphics gGame) {
        Building.reset();
        Building.collectInView(cameraX2, cameraY3, cameraX2 + 128, cameraY3 + 160);
        int gf = 0;
        int ge = 0;
        viewBottom += 4;
        if (viewBottom > mapRows) {
            viewBottom = mapRows;
        }
        if (terrainType >= 0) {
            gGame.setClip(0, 0, 128, 160);
            for (int a = viewTop; a < viewBottom; a++) {
                for (int m = viewLeft; m < viewRight; m++) {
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
                        if ((r = (Unit) Building.inView.elementAt(h)).tileY == a && r.tileX == m) {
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
            for (int a = viewTop; a < viewBottom; a++) {
                for (int m = viewLeft; m < viewRight; m++) {
                    for (int h = Building.inView.size() - 1; h >= 0; h--) {
                        Unit r;
                        if ((r = (Unit) Building.inView.elementAt(h)).tileY == a && r.tileX == m) {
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
        if (terrainType >= 0) {
            for (int a = viewTop; a < viewBottom; a++) {
                for (int m = viewLeft; m < viewRight; m++) {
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
            for (int a = viewTop; a < viewBottom; a++) {
                for (int m = viewLeft; m < viewRight; m++) {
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
            activeObjects = activeSprites2;
        } else {
            activeObjects = actorList;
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
                        g.drawArc(focus.pixelX - width / 2 - cameraX2 + 0 + d,
                                  focus.pixelY - height / 2 - cameraY3 + 0 + d,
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
                    g.drawArc(selectedUnit.pixelX - width / 2 - cameraX2 + 0,
                              selectedUnit.pixelY - height / 2 - cameraY3 + 0, width, height,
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
        if (flagTable[currentPlayer] == 0 && followPlayer && messages.size() <= 0) {
            if (!battleControl.busy) {
                switch (battleControl.command.type) {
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
                                    if (Math.abs(selectedUnit.pixelX / 16 - gridOriginXBase - x) + Math.abs(selectedUnit.pixelY / 16 - gridOriginYBase - y) <= alertRange) {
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
}
