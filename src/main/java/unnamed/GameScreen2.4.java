package unnamed;

import Container.GameMIDlet;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, Constants {
 public int gameState;
 public boolean needsRedraw;
 public GameMIDlet midlet = null;
 public boolean started = false;
 public int frameCount;
 public int screenWidth;
 public int screenHeight;
 public GameScreen dialogPanel;
 public GameScreen hudMenu;
 public GameScreen menuPanel;
 public GameScreen infoPanel;
 public GameScreen statusPanel;
 public GameScreen battleSequence;
 public GameScreen menuPanel2;
 public GameScreen arena;
 public GameScreen dialogSequence;
 public GameScreen messagePanel;
 public GameScreen commandPanel;
 public GameScreen minimapPanel;
 public TextTable activeEffect = null;
 public long clockBase = 0L;
 public Graphics screenGraphics = screenImage.getGraphics();
 public int cursorOffsetX;
 public int cursorOffsetY;
 public Vector drawables2;
 public Vector chestList;
 public byte[][] collision;
 public int cursorX;
 public int cursorY;
 public Vector activeSprites2;
 public Unit selectedUnit;
 public int x;
 public int baseY;
 public int[][] collisionGrid;
 public byte[][] moveGrid;
 public int gridOriginXBase;
 public int gridOriginYBase;
 public int mapWidth;
 public int mapHeight;
 public int scrollX;
 public int scrollY;
 public int scrollSpeed;
 public int turnNumber2;
 public Unit carriedUnit;
 public boolean showTargetMarker;
 public int animTick;
 public int currentPlayer;
 public int playerCount;
 public int lastKeyCode;
 public int targetCamX;
 public int targetCamY;
 public Vector messages;
 public Random random2;
 public int[] candidateIndices;
 public int[] spellCandidates;
 public byte[] flagTable;
 public boolean endTriggered;
 public byte orderPhase;
 public Command currentOrder;
 public Vector particleSprites;
 public int inputMode;
 public long orderDeadline;
 public final byte[] directionDeltas;
 public Unit cameraTarget;

 public final void resetLevel() {
  this.messages.removeAllElements();
  this.currentOrder = null;
  this.removeFinished();
  this.particleSprites.removeAllElements();
  this.candidateIndices = new int[this.activeSprites2.size()];

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   (unit = (Unit) this.activeSprites2.elementAt(index)).recalcStats();
   unit.resetForLevel();
  }

  this.currentPlayer = 255;
  this.endTurn();
  this.turnNumber2 = 1;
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
   } else if (unit.state == this.currentPlayer && unit.canAct() && unit.ready) {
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
   if ((unit = (Unit) this.activeSprites2.elementAt(index)).state == this.currentPlayer && unit.canAct() && unit.ready) {
    this.selectUnit(unit);
    return;
   }
  }

  this.endTurn();
 }

 public final void endTurn() {
  this.fillTileBlock(1);
  ++this.currentPlayer;
  if (this.currentPlayer >= this.playerCount) {
   this.currentPlayer = 0;
   ++this.turnNumber2;

   for (int index = 0; index < this.drawables2.size(); ++index) {
    Sprite sprite = (Sprite) this.drawables2.elementAt(index);

    try {
     sprite.nextRound();
    } catch (Exception ignored) {
    }
   }
  }

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   if (!(unit = (Unit) this.activeSprites2.elementAt(index)).dead && unit.state == this.currentPlayer) {
    unit.awake = true;
    unit.stats.tickModifiers();
    unit.recalcStats();
    if (unit.effectiveStats.values[0] <= 0) {
     unit.dead = true;
    }
   }
  }

  if (this.flagTable[this.currentPlayer] != 0) {
   this.setMode((byte) 10);
  }

  this.selectFirstReadyUnit();
 }

 public final void selectUnit(Unit unit) {
  this.selectedUnit = unit;
  this.carriedUnit = unit;
  this.cameraTarget = unit;
  this.cursorX = this.selectedUnit.pixelX / 16;
  this.cursorY = this.selectedUnit.pixelY / 16;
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
   int cost = computeUpgradeCost(skillTable[skillIndex][2], this.selectedUnit, skillIndex);
   if (this.selectedUnit.getStat(skillTable[skillIndex][3]) >= skillTable[skillIndex][4] && mana >= cost && (skillTable[skillIndex][6] & 2) == 0) {
    this.spellCandidates[spellCount] = skill - 7 + 2;
    ++spellCount;
   }
  }

  if (spellCount <= 0) {
   return false;
  }

  int chosenSkill = this.spellCandidates[this.randomBelow(spellCount)];
  int targetCount = 0;

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit;
   if (!(unit = (Unit) this.activeSprites2.elementAt(index)).dead && (unit.state == this.selectedUnit.state) == ((skillTable[chosenSkill][6] & 2) != 0) && !isOutOfRange(this.selectedUnit, unit, unit.tileX, unit.tileY)) {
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
  if ((moves = this.selectedUnit.effectiveStats.values[2]) <= 0) {
   return false;
  }

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit = (Unit) this.activeSprites2.elementAt(index);
   this.selectedUnit.findPathTo(unit.tileX, unit.tileY);
   if (!unit.dead && !canRetreat(this.selectedUnit, unit, 0, 0)) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target;
  this.carriedUnit = target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.findPathTo(target.tileX, target.tileY);
  this.addOrder(new Command(this.selectedUnit, 0, target.tileX, target.tileY));
  int attackCount = (this.selectedUnit.effectiveStats.values[40] - 1) / 3 + 1;

  for (int attack = 0; attack < attackCount; ++attack) {
   this.addOrder(new Command(this.selectedUnit, 1, target.tileX, target.tileY));
  }

  this.addOrder(new Command(this.selectedUnit, 19, 500, 0));
  return true;
 }

 public final boolean tryRepairAlly() {
  int candidateCount = 0;

  int moves;
  if ((moves = this.selectedUnit.effectiveStats.values[2]) <= 0) {
   return false;
  }

  for (int index = 0; index < this.activeSprites2.size(); ++index) {
   Unit unit = (Unit) this.activeSprites2.elementAt(index);
   this.selectedUnit.findPathTo(unit.tileX, unit.tileY);
   if (unit.state != this.currentPlayer && !unit.dead && this.selectedUnit.targetPath != null && this.selectedUnit.targetPath.length > 0) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.findPathTo(target.tileX, target.tileY);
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
   this.selectedUnit.findPathTo(unit.tileX, unit.tileY);
   if (unit.dead && !unit.invisible && this.selectedUnit.pathCost < 2000 && this.selectedUnit.targetPath.length / 2 < moves) {
    this.candidateIndices[candidateCount] = index;
    ++candidateCount;
   }
  }

  if (candidateCount <= 0) {
   return false;
  }

  Unit target = (Unit) this.activeSprites2.elementAt(this.candidateIndices[this.randomBelow(candidateCount)]);
  this.selectedUnit.findPathTo(target.tileX, target.tileY);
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
   this.inputMode = 0;
   this.orderPhase = 100;
   return;
  }

  switch (this.orderPhase) {
   case 0: {
    Entity destination = this.unitAt(order.tileX, order.tileY);
    this.showTargetMarker = false;
    switch (order.kind) {
     case 0: {
      int steps;
      if ((steps = order.tile.targetPath.length / 2) > 0) {
       order.tile.movedSteps = steps;
       order.tile.effectiveStats.values[2] -= steps;
      }
      order.tile.followPath(order.tile.targetPath);
      order.tile.targetPath = null;
      return;
     }
     case 2:
      order.tile.stats.addModifier(21, order.tile.effectiveStats.values[21] * 4 * order.tile.effectiveStats.values[2] / order.tile.effectiveStats.values[16], 1, 17);
      order.tile.stats.addModifier(22, order.tile.effectiveStats.values[22] * 4 * order.tile.effectiveStats.values[2] / order.tile.effectiveStats.values[16], 1, -1);
      order.tile.awake = false;
      this.orderDeadline = this.clockBase + 500L;
      this.setPendingAction(17);
      return;
     case 19:
      this.orderDeadline = this.clockBase + order.tileX;
      order.tile.awake = false;
      return;
     case 20:
      this.orderDeadline = this.clockBase + 1000L;
      return;
     default: {
      order.tile.animating = true;
      order.tile.direction = 0;
      order.tile.awake = false;
      if (order.tile.unitType == 12 && order.kind == 1) {
       order.tile.animFrame = 8;
      }
      // Face the target: 4 left, 5 right, 6 up, 7 down.
      if (destination == null) {
       int dx = order.tileX * 16 - order.tile.pixelX;
       int dy = order.tileY * 16 - order.tile.pixelY;
       if (Math.abs(dx) > Math.abs(dy)) {
        if (dx < 0) {
         order.tile.direction = 4;
         return;
        }
        order.tile.direction = 5;
        return;
       }
       if (dy < 0) {
        order.tile.direction = 6;
        return;
       }
       order.tile.direction = 7;
       return;
      }
      int dx = destination.pixelX - order.tile.pixelX;
      int dy = destination.pixelY - order.tile.pixelY;
      if (Math.abs(dx) > Math.abs(dy)) {
       if (dx < 0) {
        order.tile.direction = 4;
        return;
       }
       order.tile.direction = 5;
       return;
      }
      if (dy < 0) {
       order.tile.direction = 6;
       return;
      }
      order.tile.direction = 7;
      return;
     }
    }
   }
   case 1: {
    this.inputMode = 1;
    Unit target = this.unitAt(order.tileX, order.tileY);
    switch (order.kind) {
     case 0:
      order.tile.handleAction(1, 0, 0);
      return;
     case 2:
     case 19:
     case 20:
      if (this.clockBase >= this.orderDeadline) {
       this.inputMode = 0;
       return;
      }
      return;
     default:
      if (target != null) {
       this.carriedUnit = target;
      }

      this.cameraTarget = null;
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
       target.effectiveStats.applyHit(order.tile.effectiveStats.rollAttack(0));
      }
      break;
     case 3:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[2][2], order.tile, 2);
      this.addEffect(new Projectile(order));
      break;
     case 4:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[3][2], order.tile, 3);
      this.addEffect(new EffectGroup(order));
      break;
     case 5: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[4][2], order.tile, 4);
      int range = (order.tile.effectiveStats.values[skillTable[7][3]] - 1) / skillTable[7][4];

      try {
       this.addEffect(new FireballEffect(order.tile, order.tileX, order.tileY, this.clockBase));
      } catch (Exception ignored) {
      }

      for (int step = 1; step < range; ++step) {
       try {
        this.addEffect(new FireballEffect(order.tile, order.tileX + step, order.tileY, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.addEffect(new FireballEffect(order.tile, order.tileX - step, order.tileY, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.addEffect(new FireballEffect(order.tile, order.tileX, order.tileY + step, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }

       try {
        this.addEffect(new FireballEffect(order.tile, order.tileX, order.tileY - step, this.clockBase + step * 200));
       } catch (Exception ignored) {
       }
      }
      break;
     }
     case 6:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[5][2], order.tile, 5);
      this.addEffect(new BoltEffect(order));
      break;
     case 7: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[6][2], order.tile, 6);
      int power = (order.tile.effectiveStats.values[skillTable[6][3]] - 1) / skillTable[6][4];
      this.addEffect(new Effect(order.tile, target, 0, 2));
      this.addEffect(new Effect(order.tile, target, 90, 2));
      this.addEffect(new Effect(order.tile, target, 180, 2));
      this.addEffect(new Effect(order.tile, target, 270, 2));
      this.addEffect(new Effect(order.tile, target, 45, 2));
      this.addEffect(new Effect(order.tile, target, 135, 2));
      this.addEffect(new Effect(order.tile, target, 225, 2));
      this.addEffect(new Effect(order.tile, target, 315, 2));
      target.stats.addModifier(16, -power, power, 6);
      break;
     }
     case 8: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[7][2], order.tile, 7);
      int count;
      int[][] positions;
      (positions = new int[count = (order.tile.effectiveStats.values[skillTable[7][3]] - 1) / skillTable[7][4]][2])[0][0] = order.tileX;
      positions[0][1] = order.tileY;

      for (int index = 1; index < count; ++index) {
       positions[index][0] = order.tileX + (this.randomBelow(3) - 1) * 2;
       positions[index][1] = order.tileY + (this.randomBelow(3) - 1) * 2;
      }

      for (int index = 0; index < count; ++index) {
       try {
        this.addEffect(new Barricade(order.tile, positions[index][0], positions[index][1]));
       } catch (Exception ignored) {
       }
      }
      break;
     }
     case 9: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[8][2], order.tile, 8);
      int power = (order.tile.effectiveStats.values[skillTable[8][3]] - 1) / skillTable[8][4];

      for (int rock = 0; rock < 5; ++rock) {
       try {
        this.addEffect(new FallingRock(order.tileX, order.tileY));
       } catch (Exception ignored) {
       }
      }

      target.stats.addModifier(38, 10 * power, -1, 8);
      break;
     }
     case 10:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[9][2], order.tile, 9);
      this.addEffect(new OrderEffect(order));
      break;
     case 11:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[10][2], order.tile, 10);
      this.addEffect(new SiegeEffect(this, order.tile, order.tileX, order.tileY));
      break;
     case 12:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[11][2], order.tile, 11);
      order.tile.spawnTargets(order.tileX, order.tileY);
      break;
     case 13:
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[12][2], order.tile, 12);
      this.addEffect(new OrderEffect(order));
      break;
     case 14: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[13][2], order.tile, 13);
      int power = (order.tile.effectiveStats.values[skillTable[13][3]] - 1) / skillTable[13][4];
      if (2000 * power / target.effectiveStats.values[22] > this.randomBelow(100)) {
       target.stats.addModifier(21, target.stats.values[21], power, 13);
       this.addEffect(new ConvertEffect(target, order.tile, (byte) 1, power));
       break;
      }
      this.addEffect(new Particle(target.pixelX, target.labelY, "" + this.activeEffect.strings[74].charAt(3)));
      target.labelY -= 10;
      break;
     }
     case 15: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[14][2], order.tile, 14);
      int power = (order.tile.effectiveStats.values[skillTable[14][3]] - 1) / skillTable[14][4];
      this.addEffect(new Effect(order.tile, target, 0, 3));
      this.addEffect(new Effect(order.tile, target, 90, 3));
      this.addEffect(new Effect(order.tile, target, 180, 3));
      this.addEffect(new Effect(order.tile, target, 270, 3));
      this.addEffect(new Effect(order.tile, target, 45, 3));
      this.addEffect(new Effect(order.tile, target, 135, 3));
      this.addEffect(new Effect(order.tile, target, 225, 3));
      this.addEffect(new Effect(order.tile, target, 315, 3));
      target.stats.addModifier(16, power, power, 14);
      break;
     }
     case 16: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[15][2], order.tile, 15);
      int power = (order.tile.effectiveStats.values[skillTable[15][3]] - 1) / skillTable[15][4];
      target.stats.addModifier(13, 10 * power, 5, 15);
      target.stats.addModifier(11, 5 * power, 5, -1);
      this.addEffect(new Pillar(order));
      break;
     }
     case 17: {
      order.tile.effectiveStats.values[1] -= computeUpgradeCost(skillTable[16][2], order.tile, 16);
      int power = (order.tile.effectiveStats.values[skillTable[15][3]] - 1) / skillTable[15][4];
      target.stats.addModifier(21, power * 10, power, 16);
      target.stats.addModifier(22, power * 10, power, -1);
      this.addEffect(new ConvertEffect(target, order.tile, (byte) 0, 0));
      break;
     }
     case 18:
      if (target != null) {
       target.effectiveStats.applyHit(order.tile.effectiveStats.rollAttack(1));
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
       if (this.lastKeyCode != -12) {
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
       this.menuPanel.timer = 80;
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
    int nextX = bestX + this.directionDeltas[direction];
    int nextY = bestY + this.directionDeltas[direction + 1];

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
}
