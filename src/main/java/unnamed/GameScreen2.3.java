package unnamed;

import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, Constants
{
  public boolean paused = false;
  public int frameCount;
  public Image[] images = new Image[15];
  public boolean needsRedraw;
  public int cameraX;
  public BattleMap battleControl;
  public Unit player;
  public int gameState = 1;
  public GameScreen menuPanel2;
  public GameScreen hudMenu;
  public GameScreen currentLevel;
  public GameScreen messageBox;
  public GameScreen infoPanel;
  public GameScreen statusPanel;
  public GameScreen battleSequence;
  public GameScreen dialogSequence;
  public GameScreen messagePanel;
  public GameScreen commandPanel;
  public GameScreen minimapPanel;
  public TextTable activeEffect = null;
  public long clockBase = 0L;
  public boolean keyLeft = false;
  public boolean keyRight = false;
  public boolean downJustPressed = false;
  public boolean keyDown = false;
  public boolean keyFire = false;
  public boolean keyBack = false;
  public boolean keyBack2 = false;
  public Image[] tileImages = new Image[280];
  public Graphics screenGraphics = backBuffer.getGraphics();
  public byte[] enemyFlags;
  public byte[] itemFlags;
  public boolean dirty;
  public Vector pendingUnits;
  public Vector actorList;
  public Vector allyUnits;
  public Vector menuStack;
  public Vector drawables2;
  public int mapWidth2;
  public int mapHeight;
  public int cameraX2;
  public int cameraY3;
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
  public int expLevel;
  public int turnNumber;
  public int alertTargetRange;
  public int alertRange;
  public boolean canAct;
  public int turnNumber2;
  public boolean showCursor;
  public Unit carriedUnit;
  public int animTimer;
  public byte messageIndex;
  public int cameraY;
  public boolean actionPending;
  public int actionDelay;
  public int currentPlayer;
  public Vector activeParty;
  public int frameDelay;
  public int lastKeyCode;
  public int nextSpawn;
  public Vector messages;
  public int[] candidateIndices;
  public byte[] flagTable;
  public boolean endTriggered;
  public byte orderPhase;
  public Command currentOrder;
  public Vector particleSprites;
  public int inputMode;
  public Unit cameraTarget;
  
  public final void beginRound()
  {
    this.boundsMinX = 0;
    this.boundsMinY = 0;
    this.boundsMaxX = this.mapWidth2;
    this.boundsMaxY = this.mapHeight;
    this.candidateIndices = null;
    this.followPlayer = false;
    this.dirty = false;
    this.carriedUnit = null;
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
    int growth = computeGrowth(this.lastKeyCode >= 0 ? this.lastKeyCode : -this.lastKeyCode - 1);
    int bonus = 0;
    Enumeration enumeration = this.activeParty.elements();
    while (enumeration.hasMoreElements())
    {
      Unit unit;
      (unit = (Unit)enumeration.nextElement()).stats.modifiers.removeAllElements();
      unit.refreshEquipment();
      bonus += unit.effectiveStats.values[13];
    }
    for (int s = 0; s < this.activeSprites2.size(); s++)
    {
      Unit unit;
      if (!(unit = (Unit)this.activeSprites2.elementAt(s)).dead)
      {
        unit.resetActions();
        unit.resetEffects();
        unit.resetPose();
        unit.refreshSprite();
      }
      else
      {
        if ((!unit.enemyFlag) && ((this.lastKeyCode != -12) || (unit.kind != 1)))
        {
          unit.dead = false;
          unit.invisible = false;
        }
        unit.resetActions();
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
            if ((rewards[r] < 0) || ((Constants.unlockLevels[idx] <= lastSet) && (randomInt(10000) < rewards[r] * growth * (100 + bonus) / 10000)))
            {
              addLootEntry(idx);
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
      if ((this.lastKeyCode != -12) || (unit.kind != 1)) unit.recalculateStats();
      placeAt(unit, this.player.tileX, this.player.tileY);
      unit.updatePlacement();
    }
    this.frameDelay += exp;
    paintFrame(this.screenGraphics);
    applyColorFilter(this.screenGraphics, 6, 6, 6, 70);
    this.needsRedraw = false;
    this.commandPanel.setRewards(exp, gold * this.activeParty.size(), lootCounts, changed);
    this.commandPanel.show();
  }
  
  public final void stopGame2()
  {
    resume();
    this.hudMenu.show();
    this.gameState = -1;
  }
  
  public final void layoutMap()
  {
    this.animTimer = 0;
    this.turnNumber2 = 0;
    this.actionDelay = 24;
    this.selectedUnit = null;
    this.battleControl = null;
    this.carriedUnit = null;
    this.menuStack.removeAllElements();
    this.activeSprites2.removeAllElements();
    fillTileBlock(1);
    this.viewMinX = (this.cameraX2 / 16);
    this.viewMinY = (this.cameraY3 / 16);
    this.viewMaxX = (this.viewMinX + 9);
    this.viewMaxY = (this.viewMinY + 11);
    for (int i = 0; i < this.activeParty.size(); i++) {
      Unit unit = (Unit)this.activeParty.elementAt(i);
      this.viewMinX = Math.min(unit.pixelX / 16 - unit.width / 2 - 2, this.viewMinX);
      this.viewMinY = Math.min(unit.pixelY / 16 - unit.height / 2 - 2, this.viewMinY);
      this.viewMaxX = Math.max(unit.pixelX / 16 + unit.width / 2 + 2, this.viewMaxX);
      this.viewMaxY = Math.max(unit.pixelY / 16 + unit.height / 2 + 2, this.viewMaxY);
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
    this.cursorX = (this.player.pixelX / 16);
    this.cursorY = (this.player.pixelY / 16);
    initGrids(this.viewMinX, this.viewMinY, this.viewWidth, this.depth);
    for (int i = 0; i < this.activeParty.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.activeParty.elementAt(i)).enemyFlag = true;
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
      (unit = (Unit)this.activeSprites2.elementAt(i)).resetActions();
      unit.resetEffects();
    }
    for (int i = 0; i < this.activeSprites2.size(); i++)
    {
      Unit unit;
      (unit = (Unit)this.activeSprites2.elementAt(i)).moving = false;
      snapToFreeSpot(unit);
      unit.recalculateStats();
      unit.resetTurn();
      unit.refreshSprite();
      unit.effectiveStats.values[0] = unit.effectiveStats.values[14];
      unit.effectiveStats.values[1] = unit.effectiveStats.values[15];
      unit.stats.addModifier(21, unit.effectiveStats.values[21] * 4 * unit.effectiveStats.values[2] / unit.effectiveStats.values[16], 1, 17);
      unit.stats.addModifier(22, unit.effectiveStats.values[22] * 4 * unit.effectiveStats.values[2] / unit.effectiveStats.values[16], 1, -1);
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
    this.messageIndex = mode;
  }
  
  public final void refreshCursor() {
    if (this.showCursor) this.selectedUnit.aimAt(this.cursorX, this.cursorY);
    refreshView();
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
    if (!sprite.active) this.drawables2.addElement(sprite);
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
        this.actionPending = false;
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
    if ((this.keyFire) && (!this.canAct)) {
      if (this.alertRange != this.alertTargetRange) {
        this.alertRange = this.alertTargetRange;
        return;
      }
      this.showCursor = false;
      this.actionPending = false;
      switch (c1) {
      case 4: 
        // Collect target spots until enough are chosen, then issue one order per spot
        int count = (this.selectedUnit.effectiveStats.values[43] - 1) / 3 + 1;
        if (this.particleSprites.size() >= count - 1) {
          for (int n = 0; n < this.particleSprites.size(); n++) {
            int[] spot = (int[])this.particleSprites.elementAt(n);
            addOrder(new Command(this.selectedUnit, this.battleControl.command.target, spot[0], spot[1]));
          }
          this.particleSprites.removeAllElements();
          addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
          addOrder(new Command(this.selectedUnit, 19, 500, 0));
          this.cameraTarget = null;
          break;
        }
        this.actionPending = true;
        int[] spot = new int[2];spot[0] = this.cursorX;spot[1] = this.cursorY;
        this.particleSprites.addElement(spot);
        break;
      case 0: 
        addOrder(new Command(this.selectedUnit, 0, this.cursorX, this.cursorY));
        if (this.carriedUnit != null) {
          count = (this.selectedUnit.effectiveStats.values[40] - 1) / 3 + 1;
          for (int n = 0; n < count; n++) {
            addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
          }
          addOrder(new Command(this.selectedUnit, 19, 500, 0));
          break;
        }
        if (this.selectedUnit.changeHealth(2) <= this.selectedUnit.moveGrid.length / 2) {
          addOrder(new Command(this.selectedUnit, 19, 0, 0));
          break;
        }
        break;
      case 1: 
        addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
        if (this.selectedUnit.changeHealth(2) <= this.selectedUnit.moveGrid.length / 2) addOrder(new Command(this.selectedUnit, 19, 0, 0)); break;
      default: 
        addOrder(new Command(this.selectedUnit, this.battleControl.command.target, this.cursorX, this.cursorY));
        addOrder(new Command(this.selectedUnit, 19, 500, 0));
        this.cameraTarget = null;
      }
    }
  }
  
  public final void openMenu() {
    this.battleControl = buildMenu();
    this.battleControl.active = true;
    this.actionPending = false;
    this.showCursor = false;
    boolean hasMoves = this.selectedUnit.changeHealth(2) > 0;
    Enumeration enumeration = this.battleControl.choices.elements();
    while (enumeration.hasMoreElements()) ((BattleMap.MenuItem)enumeration.nextElement()).enabled = hasMoves;
  }
  
  public final void setPendingAction(int delay) {
    this.cameraY = delay;
    this.actionPending = true;
    this.actionDelay = 24;
  }
  
  public final BattleMap buildMenu() {
    this.menuStack.removeAllElements();
    BattleMap root = new BattleMap(this, 0);
    this.menuStack.addElement(root);
    root.setBounds(13, 140, 64, 128);
    int hasMoves = this.selectedUnit.changeHealth(2);
    if ((this.selectedUnit.changeHealth(40) != 0) || (this.selectedUnit.changeHealth(41) != 0) || (this.selectedUnit.changeHealth(42) != 0)) {
      root.addItem(188, 0, this.activeEffect.menuLabels[0], 0, 1, 1, null, hasMoves > 0);
    }
    if ((this.selectedUnit.changeHealth(45) != 0) || (this.selectedUnit.changeHealth(44) != 0) || (this.selectedUnit.changeHealth(43) != 0)) {
      root.addItem(188, 5, this.activeEffect.menuLabels[5], 4, 18, 18, null, hasMoves > 0);
    }
    if ((this.selectedUnit.changeHealth(51) > 1) || (this.selectedUnit.changeHealth(54) > 1) || (this.selectedUnit.changeHealth(50) > 1) || (this.selectedUnit.changeHealth(47) > 1) || (this.selectedUnit.changeHealth(48) > 1))
    {
      BattleMap sub = new BattleMap(this, 1);
      root.addItem(188, 4, this.activeEffect.menuLabels[4], 5, -1, -1, sub, true);
      sub.next = root;
      this.menuStack.addElement(sub);
      sub.setBounds(13, 140, 64, 128);
      int unitLevel = this.selectedUnit.changeHealth(1);
      for (int i1 = 7; i1 <= 21; i1++) {
        if (this.selectedUnit.changeHealth(Constants.statTable[(i1 - 7 + 2)][3]) > Constants.statTable[(i1 - 7 + 2)][4]) {
          int cost = computeUpgradeCost(Constants.statTable[(i1 - 7 + 2)][2], this.selectedUnit, i1 - 7 + 2);
          sub.addItem(189, i1 - 7, this.activeEffect.skillLabels[(i1 - 7)] + cost + this.activeEffect.skillLabels[15], i1, 2 + i1 - 7, 3 + i1 - 7, null, unitLevel >= cost);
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
    this.alertTargetRange = this.selectedUnit.changeHealth(2);
    highlightRange(this.selectedUnit);
    this.showCursor = true;
    refreshCursor();
  }
  
  public final void startIdleSelection() {
    this.alertRange = 0;
    this.alertTargetRange = this.selectedUnit.effectiveStats.values[18];
    this.showCursor = false;
    refreshView();
  }
  
  public final void checkTurnEnd() {
    int commonState = -1;
    int sameCount = 0;
    if ((this.lastKeyCode == -12) && (!this.endTriggered)) {
      for (int i = 0; i < this.activeSprites2.size(); i++) {
        Unit unit;
        if (((unit = (Unit)this.activeSprites2.elementAt(i)).kind == 7) && (unit.dead))
        {
          this.endTriggered = true;
          Unit kindSeven = null;
          Building leader = null;
          for (int j = 0; j < this.activeSprites2.size(); j++) {
            Unit other;
            if ((other = (Unit)this.activeSprites2.elementAt(j)).kind == 7) kindSeven = other;
            if (other.kind == 1) leader = other;
          }
          kindSeven.dead = false;
          Command cmd = new Command(kindSeven, 10, leader.pixelX / 16, leader.pixelY / 16);
          queueEvent(new QueuedOrder(cmd));
          return;
        } }
    }
    for (int i = 0; i < this.activeSprites2.size(); i++) {
      Unit unit;
      if (!(unit = (Unit)this.activeSprites2.elementAt(i)).dead) {
        if (sameCount != 0) {
          if ((unit.state != commonState) && (unit.enemyFlag)) {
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
    this.messageBox.show();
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
        this.inputMode = 0;
        this.currentOrder = ((Command)this.messages.elementAt(0));
        processCurrentOrder(); return;
      }
      if (this.inputMode <= 0) {
        this.orderPhase = ((byte)(this.orderPhase + 1));
        if (this.orderPhase >= 4) {
          this.currentOrder = null;
          this.messages.removeElementAt(0);
          for (int i = 0; i < this.activeSprites2.size(); i++) {
            Unit unit;
            (unit = (Unit)this.activeSprites2.elementAt(i)).computeLabelY();
            if (unit.effectiveStats.values[0] <= 0) unit.dead = true;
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
    switch (this.flagTable[this.currentPlayer]) {
    case 0: 
      if (this.keyBack) {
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
}
