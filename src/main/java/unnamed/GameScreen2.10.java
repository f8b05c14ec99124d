package unnamed;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen2
  extends GameCanvas
  implements Runnable, Constants
{
  public int mode;
  
  public boolean needsRedraw;

  public byte state = 0;
  
  public boolean paused = false;
  
  public Random random = new Random(System.currentTimeMillis());
  
  public int cursor;
  
  public int selection;
  
  public int timer;
  
  public int gameState = 1;
  
  public GameScreen dialogPanel;
  
  public GameScreen hudMenu;
  
  public GameScreen menuPanel1;
  
  public GameScreen arena1;
  
  public GameScreen menuPanel2;
  
  public GameScreen arena2;
  
  public GameScreen messagePanel;
  
  public GameScreen commandPanel;
  
  public GameScreen session;
  
  public GameScreen hud;
  
  public GameScreen minimapPanel;
  
  public GameScreen infoPanel;
  
  public GameScreen listPanel;
  
  public GameScreen optionPanel;
  
  public GameScreen statusPanel;
  
  public TextTable activeEffect = null;
  
  public long clockBase = 0L;
  
  public int lastKeyCode = 0;
  
  public Image backBuffer = Image.createImage(128, 160);
  
  public Graphics screenGraphics = this.backBuffer.getGraphics();
  
  public Vector activeSprites;
  
  public Vector actorList;
  
  public Vector allyUnits;
  
  public Unit player;
  
  public int cameraX2;
  
  public int cameraY3;
  
  public final int[][] keyCombos;
  
  public byte[] comboDone;
  
  public int[] comboProgress;
  
  public int shakeFrames;
  
  public Player[] sounds;
  
  public int level;
  
  public int score;
  
  public int turn;
  
  public byte[] stateBufferA;

  public final int imageY;
  
  public int frameDelay;

  public int viewMinY;
  
  public int mpCurrent;
  
  public int nextSpawn;
  
  public int soundIndex;
  
  public int volume;
  
  public int[][] resCache;
  
  public int[] particleX;
  
  public int[] particleY;
  
  public int[] particleVx;
  
  public int[] particleVy;
  
  public boolean[] particleActive;
  public int[] particleColor;
  public int[] particleLife;
  public int[] particleSize;
  public int particleIndex;
  public int scaleNum;
  public int windX;
  public int gravity;
  public int scaleDen;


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
    this.viewMinY = 0;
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
      if (this.particleActive[i]) {
        this.particleX[i] += this.particleVx[i] * this.scaleNum / this.scaleDen;
        this.particleY[i] += this.particleVy[i] * this.scaleNum / this.scaleDen;
        this.particleX[i] += this.windX;
        this.particleVy[i] += this.gravity;
        this.particleLife[i] -= 1;
        if (this.particleLife[i] <= 0) this.particleActive[i] = false;
      }
    }
  }
  
  public final void drawParticles(Graphics paramGraphics) {
    for (int i = 0; i < 100; i++) {
      if (this.particleActive[i]) {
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
        paramGraphics.fillRect(j, k, this.particleSize[i], this.particleSize[i]);
      }
    }
  }
  
  public final void spawnParticles(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i;
    if (paramInt3 == 1) {
      for (i = 0; i < paramInt6; i++) {
        this.particleX[this.particleIndex] = (paramInt1 + (randomInt(40) - 20));
        this.particleY[this.particleIndex] = (paramInt2 + (randomInt(40) - 20));
        this.particleSize[this.particleIndex] = (randomInt(paramInt5) + 1);
        this.particleVx[this.particleIndex] = (randomInt(40) - 20);
        this.particleVy[this.particleIndex] = (randomInt(40) - 20);
        this.particleLife[this.particleIndex] = (randomInt(10) + 5);
        this.particleActive[this.particleIndex] = true;
        this.particleColor[this.particleIndex] = paramInt4;
        this.particleIndex += 1;
        if (this.particleIndex >= 100) this.particleIndex = 0;
      }
    }
    else
    {
      for (i = 0; i < paramInt6; i++) {
        this.particleX[this.particleIndex] = (paramInt1 + (randomInt(20) - 10));
        this.particleY[this.particleIndex] = (paramInt2 + (randomInt(20) - 10));
        this.particleSize[this.particleIndex] = (randomInt(paramInt5) + 1);
        this.particleVx[this.particleIndex] = (randomInt(30) - 15);
        this.particleVy[this.particleIndex] = (randomInt(30) - 15);
        this.particleLife[this.particleIndex] = (randomInt(7) + 3);
        this.particleActive[this.particleIndex] = true;
        this.particleColor[this.particleIndex] = paramInt4;
        this.particleIndex += 1;
        if (this.particleIndex >= 100) { this.particleIndex = 0;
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

    if ((this.lastKeyCode == 0) || ((paramInt != 0) && (this.comboDone[0] == 0))) {
      return;
    }
    if (((i = this.keyCombos[paramInt][this.comboProgress[paramInt]]) == this.lastKeyCode) || (i == getGameAction(this.lastKeyCode))) {
      int j = this.lastKeyCode;
      resetKeyFlags();
      this.lastKeyCode = j;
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
          if (this.session.selectedEntry.stats.values[40] <= 0) this.session.selectedEntry.stats.values[40] = 1;
          if (this.session.selectedEntry.stats.values[41] <= 0) this.session.selectedEntry.stats.values[41] = 1;
          if (this.session.selectedEntry.stats.values[42] <= 0) this.session.selectedEntry.stats.values[42] = 1;
          if (this.session.selectedEntry.stats.values[45] <= 0) this.session.selectedEntry.stats.values[45] = 1;
          if (this.session.selectedEntry.stats.values[44] <= 0) this.session.selectedEntry.stats.values[44] = 1;
          if (this.session.selectedEntry.stats.values[43] <= 0) this.session.selectedEntry.stats.values[43] = 1;
          if (this.session.selectedEntry.stats.values[50] <= 0) this.session.selectedEntry.stats.values[50] = 1;
          if (this.session.selectedEntry.stats.values[47] <= 0) this.session.selectedEntry.stats.values[47] = 1;
          if (this.session.selectedEntry.stats.values[48] <= 0) this.session.selectedEntry.stats.values[48] = 1;
          if (this.session.selectedEntry.stats.values[54] <= 0) this.session.selectedEntry.stats.values[54] = 1;
          if (this.session.selectedEntry.stats.values[51] <= 0) this.session.selectedEntry.stats.values[51] = 1;
          this.session.selectSkill();
          break;
        case 6: 
          this.hud.subPanel.value = 10;
          break;
        case 13: 
          this.session.selectedEntry.addExperience(this.session.expLevel - this.session.selectedEntry.stats.values[7]);
          this.session.damage = this.session.computeSkillCost();
          break;
        
        case 7: 
          for (int k = 0; k < 36; k++) addLootEntry(k);
          break;
        
        case 9: 
          for (int k = 36; k < 41; k++) {
            addLootEntry(k);
            addLootEntry(k);
            addLootEntry(k); }
          this.hud.showEntityDetail();
          break;
        
        case 10: 
          if (this.gameState == 5) {
            int k = randomInt(18);
            for (int m = 0; m <= 8; m++) this.stateBufferA[Constants.kindUnlocks[k][m]] = 1;
            Unit localUnit = new Unit(0, 0, k, 8, (byte)0, true, 10000, 10000, 10000);
            placeAt(localUnit, this.player.tileX, this.player.tileY);
            localUnit.state = 1;
            localUnit.enemy = true;
            this.actorList.addElement(localUnit);
            this.allyUnits.addElement(localUnit);
          }
          break;
        case 11: 
          this.session.selectedEntry.kind += 1;
          if (this.session.selectedEntry.kind > 18) this.session.selectedEntry.kind = 0;
          for (int n = 0; n <= 8; n++) this.stateBufferA[Constants.kindUnlocks[this.session.selectedEntry.kind][n]] = 1;
          this.session.selectSkill();
          break;
        case 12: 
          this.frameDelay += 10000;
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
    return paramInt1 + paramInt1 / 2 * ((paramUnit.effectiveStats.values[Constants.upgradeTable[paramInt2][3]] - 1) / Constants.upgradeTable[paramInt2][4]);
  }
  

  public final int computeGrowth(int paramInt) {
    int i = 100;
    for (int j = 0; j < paramInt; j++) i = i * 11 / 10;
    return i;
  }
}
