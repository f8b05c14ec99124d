package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen implements Constants {
	public static GameScreen2 canvas;
	public boolean needsRedraw;
	public int frameCounter;
	public int screenType;
	public boolean atTop = false;
	public boolean atBottom = false;
	public boolean leftBlocked = false;
	public boolean rightBlocked = false;
	public boolean canScrollUp = false;
	public boolean canScrollDown = false;
	public boolean canGoLeft = false;
	public boolean canGoRight = false;
	public int textScroll = 0;
	public int textScrollStep = 0;
	public int textTotalHeight = 0;
	public int textOffset = 0;
	public byte[][] textRows;
	public static BitmapFont textRenderer;
	public static Board archiveReader;
	public int cursor;
	public int slotIndex = 0;
	public int prevSlotIndex = 0;
	public int lastCursor = 0;
	public int slideX = 0;
	public int slideX2 = -140;
	public boolean moving = false;
	public int moveTimer = 0;
	public int moveFrom = 0;
	public int moveTo = 0;
	public int committedPos;
	public int hoverPos;
	public int animTick;
	// x, y and a spare value for each point on the world map
	public final int[][] mapPoints = { { 10, 42, 0 }, { 60, 26, 0 }, { 26, 55, 0 }, { 34, 77, 0 }, { 90, 68, 0 },
			{ 112, 87, 0 }, { 104, 108, 0 }, { 75, 88, 0 }, { 91, 92, 0 }, { 96, 42, 0 }, { 87, 30, 0 },
			{ 43, 89, 0 }, { 20, 81, 0 } };
	public int frameTick;
	public int sceneId;
	public byte[][][] pageData;
	public int pageScroll;
	public int pageLength;
	public int pageIndex;
	public byte[] tileState;
	public int loadedCount;
	public int loadedTileCount;
	public int minTileIndex;
	public int maxTileIndex;
	public int progress;
	public int maxProgress;
	public boolean progressDirty = true;
	public String[] choiceLabels;
	public int[] choicePreview;
	public int selectedChoice;
	public boolean previewing;
	public int messageMode;
	public int choiceCount;
	public int questIndex = 0;
	public int questTab = 0;
	public Vector itemList = new Vector();
	public byte[] counterText;
	public byte itemCursor;
	public Unit selectedEntry;
	public int expBarWidth;
	public int expNeeded;
	// first text index and entry count for each skill category
	public final int[][] opRanges = { { 0, 3 }, { 4, 3 }, { 8, 3 }, { 12, 3 }, { 16, 3 }, { 20, 3 }, { 0, 0 },
			{ 24, 2 }, { 27, 2 }, { 0, 0 }, { 30, 3 }, { 34, 4 }, { 0, 0 }, { 0, 0 }, { 39, 4 }, { 0, 0 } };
	public boolean showingResult;
	public byte[][] images;
	public byte[][] valueLines;
	public byte[][] newValueLines;
	public byte[][] trendLines;
	public int savedSkillPoints;
	public int savedRankPoints;
	public int categoryIndex;
	public int[] opIndices;
	public int[] savedStats = new int[5];
	public int listIndex = 0;
	public int itemIndex;
	public int subIndex;
	public byte arrowBlink;
	public byte blinkTick;
	public Unit2 currentItem;
	public int listMode;
	public Unit2 ownerItem;
	public Unit2 pickedItem;
	public int rosterIndex;
	public boolean detailOpen;
	public int originX;
	public int originY;
	public int animTimer;
	public byte shakeOffset;
	public Unit focusedUnit;
	public int unitCount;
	public int unitIndex;
	public int rowIndex;
	public int rowCount;
	public int lastRumour;
	public String currentText;
	public int bonusA;
	public int bonusB;
	public int[] statGains;
	public boolean rewardsShown;
	public TextTable strings;
	public final int[] pakThresholds;

	public GameScreen(GameScreen2 owner, int type) {
		char[] spaces = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
		int[] zeros = { 0, 0, 0, 0, 0, 0 };
		this.focusedUnit = null;
		this.unitIndex = 0;
		this.pakThresholds = new int[] { 53, 94, 147, 204, 279 };
		this.screenType = type;
		canvas = owner;
		textRenderer = canvas.gridState;
		archiveReader = canvas.board;
		switch (this.screenType) {
			case 0: {
				this.slotIndex = 0;
				this.prevSlotIndex = 0;
				this.lastCursor = 0;
				break;
			}
			case 8: {
				this.tileState = new byte[280];
				for (int i = 0; i < 280; ++i) {
					this.tileState[i] = 0;
				}
				this.minTileIndex = 279;
				this.maxTileIndex = 0;
				this.loadedTileCount = 0;
				this.loadedCount = 0;
				this.progress = 0;
				this.maxProgress = 100;
				break;
			}
		}
		this.strings = canvas.activeEffect;
	}

	public final void update() {
		switch (this.screenType) {
			case 0: {
				canvas.statusPanel.toggleTiles(12, 12);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.setSoundIndex(0);
				canvas.statusPanel.enterScreen();
				canvas.endTriggered = false;
				break;
			}
			case 1: {
				byte[] empty = new byte[0];
				canvas.skillBytes = empty;
				this.animTick = 0;
				canvas.statusPanel.toggleTiles(13, 15);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(258, 259);
				canvas.statusPanel.enterScreen();
				break;
			}
			case 2: {
				this.cursor = 0;
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				if (canvas.extraBytes[10] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[10] = 1;
					canvas.cameraTarget = null;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 10;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 3: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/1.utf"));
				this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, 0), 124);
				BitmapFont.closeStream(stream);
				this.setTextLayout(110 / textRenderer.getLineHeight() * textRenderer.getLineHeight(), this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
				this.animTimer = -10;
				break;
			}
			case 4: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/2.utf"));
				this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, 0), 118);
				BitmapFont.closeStream(stream);
				this.setTextLayout(110 / textRenderer.getLineHeight() * textRenderer.getLineHeight(), this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
				break;
			}
			case 5: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				break;
			}
			case 6: {
				this.pageScroll = 0;
				this.pageIndex = 0;
				System.gc();
				final String path = new StringBuffer().append("/res/dialogs").append(this.sceneId / 55).append(".utf").toString();
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream(path));
				System.gc();
				final String[] stringList = BitmapFont.readStringList(stream, this.sceneId % 55);
				BitmapFont.closeStream(stream);
				System.gc();
				this.pageData = new byte[stringList.length][][];
				for (int i = 0; i < this.pageData.length; ++i) {
					this.pageData[i] = textRenderer.encodeLines(stringList[i], 85);
					stringList[i] = null;
				}
				this.pageLength = this.pageData[0].length;
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(16, 25);
				canvas.statusPanel.enterScreen();
				break;
			}
			case 7: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/messages.utf"));
				this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, this.sceneId), 125);
				BitmapFont.closeStream(stream);
				this.setTextLayout(120, this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
				break;
			}
			case 8: {
				this.needsRedraw = true;
				if (this.progress >= this.maxProgress) {
					this.progress = 0;
				}
				if (this.loadedTileCount == 0) {
					this.leaveScreen();
					return;
				}
				// drop images marked for release first
				for (int i = this.minTileIndex; i <= this.maxTileIndex; ++i) {
					if (this.tileState[i] == 2) {
						canvas.tileImages[i] = null;
						--this.loadedTileCount;
						this.tileState[i] = 0;
					}
				}
				System.gc();
				if (this.loadedTileCount == 0) {
					this.leaveScreen();
					return;
				}
				this.loadedCount = 0;
				int pakStart = 0;
				for (int pak = 0; pak < this.pakThresholds.length; ++pak) {
					int pakEnd = this.pakThresholds[pak];
					if (this.minTileIndex <= pakEnd) {
						int flushCountdown = 0;
						archiveReader.loadArchive(new StringBuffer().append("/res/res").append(pak).append(".pak").toString(), (byte) 83, this.getClass());
						archiveReader.skip(this.minTileIndex - pakStart);
						pakEnd = Math.min(this.maxTileIndex, pakEnd);
						for (int i = this.minTileIndex; i <= pakEnd; ++i) {
							if (this.tileState[i] == 1) {
								final byte[] entry = archiveReader.readBlock();
								canvas.tileImages[i] = Image.createImage(entry, 0, entry.length);
								++this.loadedCount;
								if (flushCountdown < 0) {
									flushCountdown = 3;
									canvas.renderFrame();
									((GameCanvas) canvas).flushGraphics();
									System.gc();
								}
								else {
									--flushCountdown;
								}
							}
							else {
								archiveReader.skip(1);
							}
							this.tileState[i] = 0;
						}
						archiveReader.close();
						if (this.maxTileIndex <= pakEnd) {
							break;
						}
						this.minTileIndex = pakEnd + 1;
					}
					pakStart = pakEnd + 1;
				}
				canvas.renderFrame();
				((GameCanvas) canvas).flushGraphics();
				this.leaveScreen();
				this.progress = this.maxProgress;
				this.progressDirty = true;
				return;
			}
			case 9: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				this.messageMode = -1;
				if (canvas.followPlayer) {
					this.messageMode = 0;
					this.needsRedraw = true;
					return;
				}
				this.selectedChoice = Math.max(0, canvas.flagBytes[0]);
				this.previewing = false;
				this.loadDifficultyText((byte) this.selectedChoice);
				if (canvas.extraBytes[8] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[8] = 1;
					canvas.cameraTarget = null;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 8;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 10: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				this.selectedChoice = 0;
				this.selectedChoice = Math.max(0, canvas.flagBytes[0]);
				this.choiceCount = 5;
				this.loadDifficultyText((byte) this.selectedChoice);
				if (canvas.extraBytes[9] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[9] = 1;
					canvas.cameraTarget = null;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 9;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 11: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				this.questTab = 1;
				this.loadQuestList();
				if (canvas.extraBytes[13] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[13] = 1;
					canvas.cameraTarget = null;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 13;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 12: {
				this.animTimer = 0;
				canvas.statusPanel.toggleTiles(16, 25);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(220, 261);
				canvas.statusPanel.enterScreen();
				this.selectSkill();
				if (canvas.extraBytes[16] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[16] = 1;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 16;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 13: {
				this.arrowBlink = 0;
				this.blinkTick = 0;
				final Enumeration elements = canvas.activeSprites.elements();
				while (elements.hasMoreElements()) {
					((GameScreen) elements.nextElement()).unloadScreen();
				}
				canvas.loadGame();
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(220, 261);
				canvas.statusPanel.toggleTiles(205, 219);
				canvas.statusPanel.enterScreen();
				if (this.messageMode == -1) {
					this.showEntityDetail();
				}
				if (canvas.extraBytes[12] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[12] = 1;
					canvas.cameraTarget = null;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 12;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 14: {
				this.messageMode = -1;
				this.itemList.removeAllElements();
				if (this.listMode == 1) {
					this.currentItem = this.ownerItem;
					for (int k = 0; k < this.currentItem.slots.length; ++k) {
						this.pickedItem = this.currentItem.slots[k];
						if (this.pickedItem != null && this.pickedItem.deployed) {
							this.itemList.addElement(this.pickedItem);
						}
					}
				}
				else if (this.listMode == 0) {
					this.currentItem = this.ownerItem;
					for (int l = 0; l < canvas.effectList.size(); ++l) {
						this.pickedItem = (Unit2) canvas.effectList.elementAt(l);
						if (!this.pickedItem.deployed) {
							this.itemList.addElement(this.pickedItem);
						}
					}
				}
				canvas.statusPanel.toggleTiles(220, 261);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				if (this.itemList.size() == 0) {
					this.messageMode = 0;
					return;
				}
				if (this.listIndex >= this.itemList.size() - 1) {
					this.listIndex = this.itemList.size() - 1;
				}
				this.loadSelectedItem();
				if (canvas.extraBytes[14] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[14] = 1;
					canvas.cameraTarget = null;
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 14;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 15: {
				this.messageMode = -1;
				canvas.statusPanel.toggleTiles(276, 276);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(220, 261);
				canvas.statusPanel.toggleTiles(205, 219);
				canvas.statusPanel.enterScreen();
				this.arrowBlink = 0;
				break;
			}
			case 16: {
				this.animTimer = 0;
				this.shakeOffset = 0;
				this.originX = Constants.slotOffsets[this.cursor][0];
				this.originY = Constants.slotOffsets[this.cursor][1];
				canvas.statusPanel.toggleTiles(13, 15);
				canvas.statusPanel.toggleTiles(277, 277);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(220, 261);
				canvas.statusPanel.toggleTiles(8, 11);
				canvas.statusPanel.toggleTiles(16, 25);
				canvas.statusPanel.enterScreen();
				if (canvas.extraBytes[15] == 0 && canvas.flagBytes[3] != 0) {
					canvas.extraBytes[15] = 1;
					canvas.cameraTarget = null;
					canvas.screenGraphics.setClip(0, 0, 128, 160);
					this.needsRedraw = true;
					this.paint(canvas.screenGraphics);
					canvas.applyColorFilter(canvas.screenGraphics, 6, 6, 6, 60);
					this.needsRedraw = false;
					canvas.infoPanel.sceneId = 15;
					canvas.infoPanel.enterScreen();
					return;
				}
				break;
			}
			case 18: {
				canvas.statusPanel.toggleTiles(220, 261);
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.toggleTiles(16, 25);
				canvas.statusPanel.toggleTiles(8, 11);
				canvas.statusPanel.toggleTiles(278, 279);
				canvas.statusPanel.enterScreen();
				this.unitCount = canvas.activeParty.size();
				if (this.unitCount > 0) {
					this.unitIndex = 0;
					this.focusedUnit = (Unit) canvas.activeParty.elementAt(this.unitIndex);
				}
				else {
					this.leaveScreen();
				}
				this.rowCount = 2;
				this.detailOpen = false;
				this.lastRumour = 0;
				break;
			}
			case 19: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				break;
			}
			case 21: {
				canvas.statusPanel.toggleTiles(3, 11);
				if (this.rewardsShown) {
					canvas.statusPanel.toggleTiles(170, 170);
				}
				canvas.statusPanel.enterScreen();
				break;
			}
			case 22: {
				canvas.statusPanel.toggleTiles(3, 11);
				canvas.statusPanel.enterScreen();
				this.cursor = 0;
				this.loadMessages();
				break;
			}
		}
		this.needsRedraw = true;
	}

	public final void unloadScreen() {
		switch (this.screenType) {
			case 0: {
				canvas.statusPanel.markTilesLoaded(12, 12);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 1: {
				canvas.statusPanel.markTilesLoaded(13, 15);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 2: {
				canvas.saveSystemRecord();
				canvas.statusPanel.markTilesLoaded(12, 12);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 3: {
				canvas.statusPanel.markTilesLoaded(12, 12);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 4: {
				canvas.statusPanel.markTilesLoaded(12, 12);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 5: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				if (canvas.battleControl != null && canvas.selectedUnit != null) {
					canvas.openMenu();
				}
				break;
			}
			case 6: {
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(16, 25);
				this.pageData = null;
				break;
			}
			case 7: {
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(16, 25);
				break;
			}
			case 8: {
				this.minTileIndex = 279;
				this.maxTileIndex = 0;
				this.loadedTileCount = 0;
				this.loadedCount = 0;
				break;
			}
			case 9: {
				canvas.statusPanel.markTilesLoaded(3, 11);
				this.choiceLabels = null;
				this.choicePreview = null;
				break;
			}
			case 10: {
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 11: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 12: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 13: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(220, 261);
				canvas.statusPanel.markTilesLoaded(205, 219);
				canvas.player.stats.clearUnusedAbilities();
				this.images = null;
				this.valueLines = null;
				this.newValueLines = null;
				this.trendLines = null;
				break;
			}
			case 14: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(220, 261);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 15: {
				this.cursor = 0;
				canvas.statusPanel.markTilesLoaded(276, 276);
				canvas.statusPanel.markTilesLoaded(220, 261);
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(220, 261);
				canvas.statusPanel.markTilesLoaded(205, 219);
				this.images = null;
				this.valueLines = null;
				this.newValueLines = null;
				this.trendLines = null;
				break;
			}
			case 16: {
				this.cursor = 0;
				canvas.statusPanel.markTilesLoaded(13, 15);
				canvas.statusPanel.markTilesLoaded(277, 277);
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(220, 261);
				canvas.statusPanel.markTilesLoaded(8, 11);
				canvas.statusPanel.markTilesLoaded(16, 25);
				break;
			}
			case 18: {
				this.pageData = null;
				canvas.statusPanel.markTilesLoaded(220, 261);
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(8, 11);
				canvas.statusPanel.markTilesLoaded(278, 279);
				break;
			}
			case 19: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				break;
			}
			case 20: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				canvas.statusPanel.markTilesLoaded(220, 261);
				this.cursor = -2;
				for (int i = 0; i < canvas.activeParty.size(); ++i) {
					final Unit unit = (Unit) canvas.activeParty.elementAt(i);
					for (int n = 9; n <= 13; ++n) {
						unit.stats.stats[n] = unit.effectiveStats.stats[n];
					}
					unit.effectiveStats = unit.stats.derive(unit, unit.primaryItem, unit.secondaryItem);
				}
				this.itemList.removeAllElements();
				this.images = null;
				this.valueLines = null;
				this.newValueLines = null;
				this.trendLines = null;
				break;
			}
			case 21: {
				canvas.statusPanel.markTilesLoaded(3, 11);
				if (this.rewardsShown) {
					canvas.statusPanel.markTilesLoaded(170, 170);
				}
				this.textRows = null;
				this.valueLines = null;
				break;
			}
			case 22: {
				canvas.statusPanel.markTilesLoaded(16, 25);
				canvas.statusPanel.markTilesLoaded(3, 11);
				this.textRows = null;
				break;
			}
		}
		this.needsRedraw = false;
	}

	public final void enterScreen() {
		switch (this.screenType) {
			case 0: {
				this.cursor = 0;
				final int cursor = this.cursor;
				this.slotIndex = cursor;
				this.lastCursor = cursor;
				this.prevSlotIndex = cursor;
				break;
			}
			case 1: {
				while (canvas.activeSprites.size() > 0) {
					((GameScreen) canvas.activeSprites.elementAt(0)).leaveScreen();
				}
				canvas.resume();
				break;
			}
			case 5: {
				this.cursor = 0;
				break;
			}
			case 12: {
				this.showingResult = false;
				this.cursor = -2;
				this.itemCursor = 0;
				this.itemList.removeAllElements();
				for (int i = 0; i < canvas.activeParty.size(); ++i) {
					final Unit unit = (Unit) canvas.activeParty.elementAt(i);
					this.itemList.addElement(unit);
				}
				break;
			}
			case 13: {
				this.itemIndex = 0;
				this.subIndex = 0;
				this.messageMode = -1;
				this.itemList.removeAllElements();
				for (int i = 0; i < canvas.enemyUnits.size(); ++i) {
					this.itemList.addElement(canvas.enemyUnits.elementAt(i));
				}
				if (this.itemList.size() <= 0) {
					this.messageMode = 0;
				}
				break;
			}
			case 15:
			case 16: {
				this.cursor = 0;
				this.detailOpen = false;
				break;
			}
			case 18: {
				this.rowIndex = 0;
				break;
			}
		}
		this.needsRedraw = false;
		canvas.activeSprites.addElement(this);
		this.update();
	}

	public final void leaveScreen() {
		switch (this.screenType) {
			case 3: {
				canvas.endTriggered = false;
				break;
			}
			case 5: {
				this.unloadScreen();
				canvas.activeSprites.removeElement(this);
				for (int i = canvas.activeSprites.size() - 1; i >= 0; --i) {
					final GameScreen gameScreen = (GameScreen) canvas.activeSprites.elementAt(i);
					if (gameScreen.screenType != 1 && gameScreen.screenType != 16) {
						gameScreen.leaveScreen();
					}
				}
				break;
			}
			case 6: {
				this.pageData = null;
				if (this.sceneId == 80) {
					canvas.menuPanel.sceneId = 81;
					canvas.menuPanel.enterScreen();
				}
				break;
			}
		}
		this.unloadScreen();
		canvas.activeSprites.removeElement(this);
	}

	public final void paint(final Graphics graphics) {
		if (!this.needsRedraw) {
			this.update();
			return;
		}
		this.frameCounter++;
		this.paintScreen(graphics);
	}

	public final void paintScreen(final Graphics graphics) {
		BitmapFont.setGraphics(graphics);
		switch (this.screenType) {
			case 0: {
				graphics.setClip(0, 0, 128, 160);
				this.paintBackground(graphics);
				graphics.setClip(18, 140, 92, 20);
				graphics.drawImage(canvas.tileImages[3], 18 + this.slideX, 140 - 20 * this.slotIndex, 20);
				graphics.drawImage(canvas.tileImages[3], 18 + this.slideX2, 140 - 20 * this.prevSlotIndex, 20);
				this.drawScrollArrows(graphics, 13, 150, 100, true);
				return;
			}
			case 1: {
				++this.animTick;
				graphics.setClip(0, 0, 128, 160);
				this.paintBackground(graphics);
				for (int j = 0; j < canvas.itemFlags.length; ++j) {
					if (canvas.itemFlags[j] != 0) {
						if (this.hoverPos == j && this.hoverPos != this.committedPos) {
							graphics.drawImage(canvas.tileImages[259], 0 + this.mapPoints[j][0] - 2, 0 + this.mapPoints[j][1] - 2, 0);
						}
						else {
							graphics.drawImage(canvas.tileImages[258], 0 + this.mapPoints[j][0] - 2, 0 + this.mapPoints[j][1] - 2, 0);
						}
					}
				}
				if (!this.moving) {
					graphics.drawImage(canvas.tileImages[15], this.mapPoints[this.committedPos][0] + 0 - 5, 0 + this.mapPoints[this.committedPos][1] - 9, 3);
					graphics.drawImage(canvas.tileImages[14], this.mapPoints[this.hoverPos][0] + 0 + 10 + this.animTick / 6 % 2, 0 + this.mapPoints[this.hoverPos][1] - 3 - this.animTick / 6 % 2, 33);
				}
				else if (this.moveTimer <= 10) {
					final int dx = (this.mapPoints[this.moveTo][0] - this.mapPoints[this.moveFrom][0]) * this.moveTimer / 10;
					final int dy = (this.mapPoints[this.moveTo][1] - this.mapPoints[this.moveFrom][1]) * this.moveTimer / 10;
					graphics.drawImage(canvas.tileImages[15], 0 + this.mapPoints[this.moveFrom][0] + dx - 5, 0 + this.mapPoints[this.committedPos][1] + dy - 9, 3);
				}
				else {
					graphics.drawImage(canvas.tileImages[15], this.mapPoints[this.moveTo][0] + 0 - 5, 0 + this.mapPoints[this.moveTo][1] - 9, 3);
				}
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 132, 128, 28);
				graphics.setColor(87, 76, 65);
				graphics.drawRect(0, 132, 128, 27);
				textRenderer.drawEncoded(this.strings.mapPoints[this.hoverPos], 64, 138, 17);
				this.drawSideArrows(graphics, 0, 1, false);
				return;
			}
			case 2: {
				++this.frameTick;
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				canvas.gridState.getEncodedWidth(this.strings.settingsLabels[2]);
				final int labelWidth = canvas.gridState.getEncodedWidth(this.strings.settingsLabels[1]);
				graphics.drawImage(canvas.tileImages[6], 15 - this.frameTick / 6 % 2, 53 + this.cursor * canvas.gridState.getLineHeight() - 3, 24);
				textRenderer.drawEncoded(this.strings.settingsLabels[3], 17, 53, 20);
				graphics.setColor(180, 125, 125);
				graphics.drawRect(65, 55, 50, 10);
				graphics.setColor(80, 45 + canvas.flagBytes[2] * 2, 130);
				graphics.fillRect(66, 56, canvas.flagBytes[2] * 50 / 100, 9);
				textRenderer.drawEncoded(this.strings.settingsLabels[4], 17, 53 + textRenderer.getLineHeight(), 20);
				if (canvas.flagBytes[3] != 0) {
					canvas.gridState.drawEncoded(this.strings.settingsLabels[0], 82, 53 + canvas.gridState.getLineHeight(), 17);
				}
				else {
					canvas.gridState.drawEncoded(this.strings.settingsLabels[1], 82, 53 + canvas.gridState.getLineHeight(), 17);
				}
				switch (this.cursor) {
					case 0: {
						if (canvas.flagBytes[2] > 90) {
							this.canGoRight = false;
						}
						else {
							this.canGoRight = true;
						}
						if (canvas.flagBytes[2] < 10) {
							this.canGoLeft = false;
						}
						else {
							this.canGoLeft = true;
						}
						this.drawScrollArrows(graphics, 62, 60, 55, false);
						break;
					}
					case 1: {
						if (canvas.flagBytes[3] != 0) {
							this.canGoRight = false;
							this.canGoLeft = true;
						}
						else {
							this.canGoRight = true;
							this.canGoLeft = false;
						}
						this.drawScrollArrows(graphics, 73, 53 + this.cursor * canvas.gridState.getLineHeight() + canvas.gridState.getLineHeight() / 2, labelWidth, false);
						break;
					}
				}
				this.drawSideArrows(graphics, -1, 1, false);
				return;
			}
			case 3: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				if (canvas.endTriggered) {
					textRenderer.drawLines(this.textRows, 64, 18, this.textScroll, this.textOffset - this.animTimer, 1, true);
					return;
				}
				textRenderer.drawLines(this.textRows, 64, 18, this.textScroll, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 18, this.textScroll, false);
				this.drawSideArrows(graphics, -1, 1, false);
				return;
			}
			case 4: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				textRenderer.drawLines(this.textRows, 64, 18, this.textScroll, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 18, this.textScroll, false);
				this.drawSideArrows(graphics, -1, 1, false);
				return;
			}
			case 5: {
				++this.frameTick;
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				graphics.drawImage(canvas.tileImages[6], 64 - canvas.gridState.getEncodedWidth(this.strings.menuItems[this.cursor]) / 2 - this.frameTick / 6 % 2 - 3, 13 + this.cursor * canvas.gridState.getLineHeight() - 3, 24);
				final int length = this.strings.menuItems.length;
				final byte[] comboDone = canvas.comboDone;
				final int lastItem = length - ((comboDone[3] != 0) ? 1 : 2);
				for (int i = 0; i <= lastItem; ++i) {
					canvas.gridState.drawEncoded(this.strings.menuItems[i], 64, 13 + i * textRenderer.getLineHeight(), 5);
				}
				this.drawSideArrows(graphics, 0, 1, false);
				return;
			}
			case 6: {
				BitmapFont.setGraphics(graphics);
				canvas.tileImages[8].getHeight();
				graphics.setClip(0, 0, 128, 160);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 107, 128, 53);
				graphics.setColor(87, 76, 65);
				graphics.drawRect(0, 107, 127, 52);
				graphics.setClip(0, 108, 40, 52);
				graphics.drawImage(canvas.tileImages[Constants.tileIcons[Constants.pageTiles[this.sceneId][this.pageIndex]]], 0, 160, 36);
				textRenderer.drawEncoded(this.strings.speakerNames[Constants.pageTiles[this.sceneId][this.pageIndex]], 42, 108, 0);
				textRenderer.drawLines(this.pageData[this.pageIndex], 42, 118, 3 * textRenderer.getLineHeight(), 0 - textRenderer.getLineHeight() * this.pageScroll, 0, true);
				this.drawSideArrows(graphics, -1, 1, false);
				return;
			}
			case 7: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				canvas.gridState.drawLines(this.textRows, 64, 13, this.textScroll, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 13, this.textScroll, false);
				this.drawSideArrows(graphics, -1, 1, false);
				return;
			}
			case 8: {
				if (!this.progressDirty) {
					return;
				}
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 140, 128, 21);
				graphics.setColor(33, 33, 16);
				graphics.fillRect(2, 142, 124, 16);
				graphics.setColor(82, 85, 65);
				graphics.fillRect(3, 143, 128 * ((this.maxProgress - this.progress) * this.loadedCount / this.loadedTileCount + this.progress) / 100 - 6, 14);
				return;
			}
			case 9: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				if (this.messageMode >= 0) {
					switch (this.messageMode) {
						case 0: {
							textRenderer.drawString(new StringBuffer().append("").append(this.strings.messageTexts[6]).toString(), 64, 70, 3);
							this.drawSideArrows(graphics, -1, 1, true);
							break;
						}
					}
					return;
				}
				this.drawSideArrows(graphics, 0, 1, true);
				if (this.previewing) {
					textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[1]).toString(), 64, 80, 3);
					textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[2]).toString(), 64, 95, 3);
					return;
				}
				if (this.choicePreview == null) {
					graphics.setClip(0, 0, 128, 160);
					for (int i = 0; i < this.strings.statLabels.length; ++i) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.statLabels[i]).toString(), 0, 60 + i * 13, 0);
					}
					textRenderer.drawString("-", 55, 60, 0);
					textRenderer.drawString("-", 55, 73, 0);
					textRenderer.drawString("-", 55, 86, 0);
					textRenderer.drawString("-", 55, 99, 0);
					textRenderer.drawString("-", 55, 111, 0);
				}
				else {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawRGB(this.choicePreview, 0, 42, 3, 3, 42, 54, false);
					for (int i = 0; i < this.strings.statLabels.length; ++i) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.statLabels[i]).toString(), 0, 60 + i * 13, 0);
					}
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[0]).toString(), 125, 60, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[4]).toString(), 125, 73, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[2]).toString(), 125, 86, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[3]).toString(), 125, 99, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[1]).toString(), 125, 112, 8);
				}
				textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[0]).append("").append(this.selectedChoice + 1).toString(), 64, 145, 17);
				if (this.selectedChoice == 0) {
					this.leftBlocked = true;
				}
				else if (this.selectedChoice == 4) {
					this.rightBlocked = true;
				}
				this.drawScrollArrows(graphics, 40, 151, 47, true);
				return;
			}
			case 10: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				if (this.choicePreview == null) {
					graphics.setClip(0, 0, 128, 160);
					for (int i = 0; i < this.strings.statLabels.length; ++i) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.statLabels[i]).toString(), 0, 60 + i * 13, 0);
					}
					textRenderer.drawString("-", 55, 60, 0);
					textRenderer.drawString("-", 55, 73, 0);
					textRenderer.drawString("-", 55, 86, 0);
					textRenderer.drawString("-", 55, 99, 0);
					textRenderer.drawString("-", 55, 111, 0);
				}
				else {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawRGB(this.choicePreview, 0, 42, 3, 3, 42, 54, false);
					for (int i = 0; i < this.strings.statLabels.length; ++i) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.statLabels[i]).toString(), 0, 60 + i * 13, 0);
					}
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[0]).toString(), 125, 60, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[4]).toString(), 125, 73, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[2]).toString(), 125, 86, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[3]).toString(), 125, 99, 8);
					textRenderer.drawString(new StringBuffer().append("").append(this.choiceLabels[1]).toString(), 125, 112, 8);
				}
				textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[0]).append("").append(this.selectedChoice + 1).toString(), 64, 145, 17);
				if (this.selectedChoice == 0) {
					this.leftBlocked = true;
				}
				else if (this.selectedChoice == this.choiceCount - 1) {
					this.rightBlocked = true;
				}
				this.drawScrollArrows(graphics, 40, 151, 47, true);
				this.drawSideArrows(graphics, 0, 1, true);
				return;
			}
			case 11: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				canvas.gridState.drawEncoded(this.pageData[0][0], 64, 10, 17);
				canvas.gridState.drawEncoded(this.pageData[1][0], 64, 20, 17);
				canvas.gridState.drawLines(this.pageData[2], 64, 35, 160, 0, 1, true);
				if (this.itemList.size() > 0) {
					canvas.gridState.drawEncoded(this.counterText, 64, 0, 17);
				}
				if (this.itemList.size() > 1) {
					this.canGoLeft = true;
					this.canGoRight = true;
					if (this.questIndex == 0) {
						this.leftBlocked = true;
					}
					if (this.questIndex == this.itemList.size() - 1) {
						this.rightBlocked = true;
					}
				}
				else {
					this.canGoLeft = false;
					this.canGoRight = false;
				}
				this.drawScrollArrows(graphics, 10, 15, 105, false);
				canvas.gridState.drawEncoded(this.strings.questTabNames[this.questTab - 1], 64, 138, 17);
				this.drawVerticalArrows(graphics, 64, 141, 9, true);
				this.drawSideArrows(graphics, -1, 1, false);
				return;
			}
			case 12: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				graphics.setClip(5, 10, 40, 52);
				graphics.drawImage(canvas.tileImages[Constants.skillIcons[this.selectedEntry.kind]], 5, 10, 0);
				canvas.gridState.drawString(new StringBuffer().append(this.strings.skillLabels[5]).append(this.selectedEntry.stats.stats[7]).append("/").append(this.expNeeded).toString(), 50, 10, 0);
				graphics.setClip(0, 0, 128, 160);
				graphics.setColor(255, 238, 170);
				graphics.drawRect(50, 22, 70, 10);
				graphics.fillRect(50, 22, this.expBarWidth, 10);
				canvas.gridState.drawString(this.strings.skillLabels[6], 50, 34, 0);
				canvas.gridState.drawString(new StringBuffer().append("").append(this.selectedEntry.stats.stats[8] + 1).toString(), 95, 34, 0);
				if (this.showingResult) {
					--this.animTimer;
					if (this.animTimer <= 0) {
						this.showingResult = false;
					}
					textRenderer.drawString(this.strings.generalTexts[11], 64, 125, 17);
				}
				else {
					textRenderer.drawLines(this.textRows, 64, 125, 187, 0, 17, true);
				}
				if (this.cursor == -2) {
					this.canGoLeft = this.itemCursor > 0;
					this.canGoRight = this.itemCursor < this.itemList.size() - 1;
					this.drawScrollArrows(graphics, 5, 35, 39, false);
				}
				if (this.cursor == -1) {
					this.canGoLeft = this.categoryIndex > 0;
					this.canGoRight = this.categoryIndex < this.opIndices.length - 1;
					this.drawScrollArrows(graphics, 60, 57, 62, false);
				}
				switch (this.categoryIndex) {
					case 0: {
						canvas.gridState.drawEncoded(this.strings.attributeTitles[0], 87, 50, 17);
						canvas.gridState.drawString(this.strings.skillLabels[7], 20, 110, 0);
						canvas.gridState.drawString(new StringBuffer().append("").append(this.selectedEntry.hitPoints).toString(), 90, 110, 0);
						for (int row = 0; row < 5; ++row) {
							final int baseValue = this.selectedEntry.stats.stats[9 + row];
							final int effectiveValue = this.selectedEntry.effectiveStats.stats[9 + row];
							canvas.gridState.drawString(this.strings.skillLabels[row], 10, 65 + row * 9, 0);
							canvas.gridState.drawString(new StringBuffer().append("").append(baseValue).toString(), 75, 65 + row * 9, 8);
							canvas.gridState.drawString((baseValue == effectiveValue) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((baseValue < effectiveValue) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString()), 90, 65 + row * 9, 1);
							canvas.gridState.drawString(new StringBuffer().append("").append(effectiveValue).toString(), 110, 65 + row * 9, 8);
						}
						if (this.cursor >= 0) {
							this.canGoRight = this.selectedEntry.hitPoints > 0;
							this.canGoLeft = this.savedStats[this.cursor] < this.selectedEntry.stats.stats[9 + this.cursor];
							this.drawScrollArrows(graphics, 65, 72 + this.cursor * 9, 11, false);
							graphics.setClip(0, 0, 128, 160);
							graphics.drawImage(canvas.tileImages[6], -10, 72 + (this.cursor - 1) * 9, 0);
						}
						break;
					}
					default: {
						final int firstText = opRanges[this.opIndices[this.categoryIndex]][0];
						final int lastText = firstText + opRanges[this.opIndices[this.categoryIndex]][1];
						final int level = this.selectedEntry.stats.stats[40 + this.opIndices[this.categoryIndex]] - 1;
						canvas.gridState.drawEncoded(this.strings.skillTexts[firstText], 87, 50, 17);
						textRenderer.drawString(new StringBuffer().append("[+").append(this.selectedEntry.rank).append("]").toString(), 85, 70, 0);
						canvas.gridState.drawString(new StringBuffer().append("").append(level).toString(), 70, 70, 0);
						textRenderer.drawEncoded(this.strings.miscLabels[5], 20, 70, 0);
						int row = 0;
						for (int text = firstText + 1; text <= lastText; ++text) {
							textRenderer.drawEncoded(this.strings.skillTexts[text], 20, 81 + row * 11, 0);
							final int value = level / (row + 1);
							canvas.gridState.drawString((value < 0) ? "-" : new StringBuffer().append("").append(value).toString(), 127, 81 + row * 11, 24);
							++row;
						}
						if (this.cursor >= 0) {
							final int statIndex = this.opIndices[this.categoryIndex] + 40;
							this.canGoRight = this.selectedEntry.rank > 0 && this.selectedEntry.stats.stats[statIndex] < 25;
							this.canGoLeft = this.selectedEntry.stats.stats[statIndex] > this.savedStats[0];
							this.drawScrollArrows(graphics, 68, 77, 10, false);
							graphics.setClip(0, 0, 128, 160);
							graphics.drawImage(canvas.tileImages[6], 0, 77 + this.cursor * 11, 0);
						}
						break;
					}
				}
				this.drawSideArrows(graphics, 0, 1, true);
				return;
			}
			case 13: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				this.drawSideArrows(graphics, 0, 1, false);
				if (this.messageMode != -1) {
					textRenderer.drawString(this.strings.messageTexts[4], 64, 80, 3);
					return;
				}
				this.selectedEntry = canvas.findPartyUnit(this.currentItem.level());
				this.drawScrollArrows(graphics, 7, 8, 110, false);
				canvas.gridState.drawString(new StringBuffer().append("").append(this.itemIndex + 1).append("/").append(this.itemList.size()).toString(), 100, 17, 8);
				textRenderer.drawString(this.strings.itemNames[this.currentItem.typeId], 64, 1, 17);
				if (this.selectedEntry != null) {
					graphics.setClip(90, 30, 20, 20);
					graphics.drawImage(canvas.tileImages[Constants.spriteData[this.selectedEntry.kind][9]], 90, 30, 0);
					textRenderer.lineSpacing = -5;
					if (this.images != null) {
						textRenderer.drawLines(this.images, 0, 63, 100, 0, 0, true);
					}
					if (this.valueLines != null) {
						textRenderer.drawLines(this.valueLines, 80, 63, 100, 0, 8, true);
					}
					if (this.newValueLines != null) {
						textRenderer.drawLines(this.newValueLines, 120, 63, 100, 0, 8, true);
					}
					if (this.trendLines != null) {
						textRenderer.drawLines(this.trendLines, 90, 63, 100, 0, 0, true);
					}
					textRenderer.lineSpacing = 0;
				}
				else if (this.currentItem.typeId <= 35) {
					textRenderer.drawString(this.strings.messageTexts[7], 64, 95, 1);
				}
				++this.blinkTick;
				if (this.blinkTick >= 10) {
					this.blinkTick = 0;
				}
				if (this.subIndex >= 0) {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(canvas.tileImages[6], 0 - this.blinkTick / 5 * 2, 128 + this.subIndex * 8 - 11, 0);
				}
				for (int i = 0; i < this.currentItem.actions.length; ++i) {
					canvas.gridState.drawEncoded(this.strings.slotLabels[this.currentItem.actions[i]], 20, 120 + i * 8, 0);
				}
				this.currentItem.draw(graphics, 10, 15, canvas);
				if (this.selectedEntry != null && ((this.currentItem.tier == 0 && this.currentItem == this.selectedEntry.secondaryItem) || (this.currentItem.tier == 1 && this.currentItem == this.selectedEntry.primaryItem))) {
					graphics.setClip(0, 0, 128, 160);
					graphics.setColor(63, 255, 17);
					graphics.drawRect(10, 15, 49, 49);
					return;
				}
				break;
			}
			case 14: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				this.drawSideArrows(graphics, 0, 1, false);
				if (this.messageMode != -1) {
					textRenderer.drawString(this.strings.messageTexts[1], 64, 80, 3);
					return;
				}
				graphics.setClip(16, 16, 16, 16);
				this.pickedItem.draw(graphics, 0, 12, canvas);
				canvas.gridState.drawString(this.strings.itemNames[this.pickedItem.typeId], 5, 10, 0);
				canvas.gridState.drawString(new StringBuffer().append("").append(this.listIndex + 1).toString(), 20, 0, 8);
				canvas.gridState.drawString(new StringBuffer().append(" / ").append(this.itemList.size()).toString(), 20, 0, 0);
				if (this.listIndex <= 0) {
					this.canGoLeft = false;
				}
				else {
					this.canGoLeft = true;
				}
				if (this.listIndex >= this.itemList.size() - 1) {
					this.canGoRight = false;
				}
				else {
					this.canGoRight = true;
				}
				textRenderer.drawLines(this.textRows, 0, 50, 100, 0, 0, true);
				this.drawScrollArrows(graphics, 5, 37, 40, false);
				return;
			}
			case 15: {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 160);
				if (this.messageMode >= 0) {
					switch (this.messageMode) {
						case 0: {
							textRenderer.drawString(new StringBuffer().append("").append(this.strings.messageTexts[2 + this.cursor]).toString(), 50, 80, 3);
							return;
						}
						case 1: {
							textRenderer.drawString(new StringBuffer().append("").append(this.strings.messageTexts[5]).toString(), 50, 80, 3);
							return;
						}
					}
				}
				if (!this.detailOpen) {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(canvas.tileImages[276], 0, 0, 0);
					for (int i = 0; i < 2; ++i) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.shopLabels[i]).toString(), 25, 90 + 15 * i, 0);
					}
					++this.arrowBlink;
					if (this.arrowBlink >= 10) {
						this.arrowBlink = 0;
					}
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(canvas.tileImages[6], 5 - this.arrowBlink / 5 * 2, 87 + 15 * this.cursor, 0);
					this.drawSideArrows(graphics, 0, 1, false);
					return;
				}
				if (this.selectedEntry != null) {
					if (this.currentItem.typeId <= 35) {
						graphics.setClip(52, 57, 20, 20);
						graphics.drawImage(canvas.tileImages[Constants.spriteData[this.selectedEntry.kind][9]], 52, 57, 0);
					}
				}
				else if (this.currentItem.typeId <= 35) {
					textRenderer.drawString(this.strings.messageTexts[7], 64, 95, 1);
				}
				if (this.textRows != null) {
					textRenderer.drawLines(this.textRows, 0, 72, 100, 0, 0, true);
				}
				else {
					textRenderer.lineSpacing = -3;
					if (this.images != null) {
						textRenderer.drawLines(this.images, 2, 80, 100, 0, 0, true);
					}
					if (this.valueLines != null) {
						textRenderer.drawLines(this.valueLines, 85, 80, 100, 0, 8, true);
					}
					if (this.newValueLines != null) {
						textRenderer.drawLines(this.newValueLines, 120, 80, 100, 0, 8, true);
					}
					if (this.trendLines != null) {
						textRenderer.drawLines(this.trendLines, 98, 80, 100, 0, 8, true);
					}
					textRenderer.lineSpacing = 0;
				}
				if (this.rosterIndex > 0) {
					this.canGoLeft = true;
				}
				else {
					this.canGoLeft = false;
				}
				if (this.rosterIndex < this.itemList.size() - 1) {
					this.canGoRight = true;
				}
				else {
					this.canGoRight = false;
				}
				canvas.gridState.drawString(new StringBuffer().append("").append(this.rosterIndex + 1).append("/").append(this.itemList.size()).toString(), 30, 1, 8);
				this.drawScrollArrows(graphics, 15, 20, 98, false);
				textRenderer.drawString(this.strings.itemNames[this.currentItem.typeId], 64, 13, 17);
				this.currentItem.draw(graphics, 0, 28, canvas);
				if (this.selectedEntry != null && (this.currentItem == this.selectedEntry.secondaryItem || this.currentItem == this.selectedEntry.primaryItem)) {
					graphics.setClip(0, 28, 50, 50);
					graphics.setColor(0, 255, 0);
					graphics.drawRect(0, 28, 49, 49);
				}
				int price;
				if (this.cursor == 0) {
					canvas.gridState.drawString(this.strings.shopLabels[6], 64, 3, 1);
					price = this.currentItem.totalValue();
					if (this.currentItem.totalValue() > canvas.partySize) {
						canvas.gridState.drawString(this.strings.shopLabels[5], 64, 145, 1);
						this.drawSideArrows(graphics, -1, 1, false);
					}
					else {
						this.drawSideArrows(graphics, 0, 1, false);
					}
				}
				else {
					price = this.currentItem.totalValue() / 2;
					canvas.gridState.drawString(this.strings.shopLabels[7], 64, 3, 1);
					this.drawSideArrows(graphics, 0, 1, false);
				}
				canvas.gridState.drawString(this.strings.shopLabels[2], 80, 25, 0);
				canvas.gridState.drawString(this.strings.shopLabels[3], 80, 50, 0);
				canvas.gridState.drawString(new StringBuffer().append("").append(canvas.partySize).toString(), 118, 37, 8);
				canvas.gridState.drawString(new StringBuffer().append("").append(price).toString(), 118, 60, 8);
				return;
			}
			case 16: {
				++this.animTimer;
				if (this.animTimer == 5) {
					this.shakeOffset = 2;
				}
				else if (this.animTimer >= 10) {
					this.shakeOffset = 0;
					this.animTimer = 0;
				}
				graphics.setClip(0, 0, 128, 160);
				graphics.setClip(0, 0, 128, 160);
				graphics.drawImage(canvas.tileImages[277], 0, 0, 0);
				graphics.drawImage(canvas.tileImages[14], this.originX + 0 + this.shakeOffset, this.originY + 0 - this.shakeOffset, 36);
				textRenderer.drawEncoded(this.strings.townLabels[this.cursor], 64, 145, 17);
				this.drawSideArrows(graphics, 0, 1, false);
				return;
			}
			case 18: {
				graphics.setClip(0, 0, 128, 160);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 160);
				if (this.focusedUnit == null) {
					return;
				}
				BitmapFont.setGraphics(graphics);
				this.drawSideArrows(graphics, 0, 1, true);
				graphics.setClip(0, 0, 128, 160);
				for (int i = 0; i < this.rowCount; ++i) {
					textRenderer.drawString(new StringBuffer().append("").append(this.strings.partyLabels[i]).toString(), 20, 0 + i * 23 + 5, 17);
				}
				graphics.setClip(0, 0, 128, 160);
				graphics.setColor(87, 76, 65);
				graphics.drawRect(-1, 54, 129, 6);
				graphics.drawRect(1, 56, 125, 2);
				graphics.setColor(255, 0, 0);
				graphics.drawRect(0, 0 + this.rowIndex * 23, 40, 23);
				graphics.setClip(0, 0, 128, 160);
				graphics.drawImage(canvas.tileImages[278], 0, 62, 0);
				if (!this.detailOpen) {
					return;
				}
				graphics.setColor(255, 0, 0);
				graphics.drawRect(0, 0 + this.rowIndex * 23, 40, 23);
				switch (this.rowIndex) {
					case 0: {
						BitmapFont.setGraphics(graphics);
						textRenderer.drawLines(this.pageData[0], 64, 67, this.textScroll, this.textOffset, 17, true);
						this.drawVerticalArrows(graphics, 64, 67, 82, false);
						this.drawSideArrows(graphics, -1, 1, false);
						break;
					}
					case 1: {
						if (this.sceneId == -1) {
							textRenderer.drawString(this.strings.generalTexts[17], 64, 95, 17);
						}
						break;
					}
				}
				return;
			}
			case 19: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				graphics.drawImage(canvas.tileImages[6], 64 - canvas.gridState.getEncodedWidth(this.strings.mapPoints[this.cursor + 1]) / 2 - 3, 15 + this.cursor * 11 - 3, 24);
				for (int i = 0; i < 12; ++i) {
					canvas.gridState.drawEncoded(this.strings.mapPoints[i + 1], 64, 15 + 11 * i, 17);
				}
				this.drawSideArrows(graphics, 0, 1, true);
				return;
			}
			case 21: {
				int row = 0;
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				if (this.rewardsShown) {
					this.drawSideArrows(graphics, -1, 0, true);
					if (this.bonusB > 0) {
						graphics.setClip(0, 0, 128, 160);
						graphics.drawImage(canvas.tileImages[170], 64, 10, 3);
						row = 3;
					}
					textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[7]).toString(), 64, row * 11, 17);
					++row;
					if (this.bonusB > 0) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[9]).toString(), 20, row * 11, 0);
						textRenderer.drawString(new StringBuffer().append("").append(this.bonusB).toString(), 108, row * 11, 24);
						++row;
					}
					if (this.bonusA > 0) {
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[8]).toString(), 20, row * 11, 0);
						textRenderer.drawString(new StringBuffer().append("").append(this.bonusA).toString(), 108, row * 11, 24);
						++row;
					}
					if (this.images != null) {
						++row;
						textRenderer.drawString(new StringBuffer().append("").append(this.strings.generalTexts[10]).toString(), 20, row * 11, 0);
						++row;
						BitmapFont.setGraphics(graphics);
						textRenderer.drawLines(this.images, 5, row * 11 + 7, this.textScroll, this.textOffset, 0, true);
						textRenderer.drawLines(this.valueLines, 118, row * 11 + 7, this.textScroll, this.textOffset, 24, true);
						this.drawVerticalArrows(graphics, 64, row * 11 + 7, this.textScroll, false);
						return;
					}
					break;
				}
				this.drawSideArrows(graphics, 0, 1, true);
				textRenderer.drawLines(this.textRows, 64, 80, 50, 0, 17, true);
				return;
			}
			case 22: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				textRenderer.drawString(new StringBuffer().append("").append(this.cursor + 1).append("/").append(17).toString(), 40, 0, 8);
				textRenderer.drawLines(this.textRows, 64, 13, this.textScroll, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 13, 133, false);
				this.drawScrollArrows(graphics, 17, 7, 29, false);
				this.drawSideArrows(graphics, -1, 1, false);
				break;
			}
		}
	}

	public final void handleInput() {
		switch (this.screenType) {
			case 0: {
				if (canvas.keyLeft && this.slideX == 0) {
					this.lastCursor = this.cursor;
					--this.cursor;
					if (this.cursor == 3) {
						--this.cursor;
					}
					if (this.cursor < 0) {
						this.cursor = 7;
					}
					if (canvas.flagBytes[0] == -1 && this.cursor == 2) {
						this.cursor = 0;
					}
					this.slideX = -140;
					this.slideX2 = 0;
				}
				if (canvas.keyDown && this.slideX == 0) {
					this.lastCursor = this.cursor;
					++this.cursor;
					if (this.cursor == 3) {
						++this.cursor;
					}
					if (this.cursor > 7) {
						this.cursor = 0;
					}
					if (canvas.flagBytes[0] == -1 && this.cursor == 1) {
						this.cursor = 4;
					}
					this.slideX = 140;
					this.slideX2 = 0;
				}
				this.slotIndex = this.cursor;
				this.prevSlotIndex = this.lastCursor;
				if (this.slideX > 0) {
					this.slideX -= 20;
					this.slideX2 -= 20;
				}
				if (this.slideX < 0) {
					this.slideX += 20;
					this.slideX2 += 20;
				}
				if (canvas.keyFire) {
					this.slideX = 0;
					this.slideX2 = -140;
					switch (this.cursor) {
						case 0: {
							this.leaveScreen();
							canvas.resetState();
							canvas.pause();
							break;
						}
						case 1: {
							this.leaveScreen();
							canvas.loadRecords();
							break;
						}
						case 2: {
							this.needsRedraw = false;
							this.paintBackground(canvas.screenGraphics);
							canvas.applyColorFilter(canvas.screenGraphics, 6, 6, 6, 60);
							canvas.bonus.enterScreen();
							break;
						}
						case 4: {
							this.needsRedraw = false;
							this.paintBackground(canvas.screenGraphics);
							canvas.applyColorFilter(canvas.screenGraphics, 2, 3, 1, 60);
							canvas.statsPanel.enterScreen();
							break;
						}
						case 5: {
							this.needsRedraw = false;
							this.paintBackground(canvas.screenGraphics);
							canvas.applyColorFilter(canvas.screenGraphics, 2, 3, 1, 60);
							canvas.enemy.enterScreen();
							break;
						}
						case 6: {
							this.needsRedraw = false;
							this.paintBackground(canvas.screenGraphics);
							canvas.applyColorFilter(canvas.screenGraphics, 2, 3, 1, 60);
							canvas.dialogPanel.enterScreen();
							break;
						}
						case 7: {
							canvas.midlet.quit();
							break;
						}
					}
					return;
				}
				break;
			}
			case 1: {
				if (canvas.keyBack2) {
					this.paint(canvas.screenGraphics);
					canvas.applyColorFilter(canvas.screenGraphics, 6, 6, 6, 60);
					this.needsRedraw = false;
					canvas.messageBox.enterScreen();
					return;
				}
				if (!this.moving) {
					if (!canvas.keySelect && !canvas.keyFire) {
						// the first three points are regions, the rest are four sub-points per region
						int group = (this.hoverPos < 3) ? this.hoverPos : ((this.hoverPos - 3) / 4);
						int sub = (this.hoverPos < 3) ? -1 : ((this.hoverPos - 3) % 4);
						if (canvas.keyRight) {
							if (sub != -1) {
								if (canvas.itemFlags[group] != 0) {
									sub = -1;
								}
							}
							else {
								do {
									if (--group < 0) {
										group = 2;
									}
								} while (canvas.itemFlags[group] == 0);
							}
							this.hoverPos = (sub == -1) ? group : (group * 4 + sub + 3);
							return;
						}
						if (canvas.downJustPressed) {
							if (sub != -1) {
								if (canvas.itemFlags[group] != 0) {
									sub = -1;
								}
							}
							else {
								do {
									if (++group > 2) {
										group = 0;
									}
								} while (canvas.itemFlags[group] == 0);
							}
							this.hoverPos = (sub == -1) ? group : (group * 4 + sub + 3);
							return;
						}
						if (canvas.keyLeft) {
							do {
								--this.hoverPos;
								if (this.hoverPos < 0) {
									this.hoverPos = 12;
								}
							} while (canvas.itemFlags[this.hoverPos] == 0);
							return;
						}
						if (canvas.keyDown) {
							do {
								++this.hoverPos;
								if (this.hoverPos >= 13) {
									this.hoverPos = 0;
								}
							} while (canvas.itemFlags[this.hoverPos] == 0);
							return;
						}
						break;
					}
					this.moveFrom = this.committedPos;
					this.moveTo = this.hoverPos;
					if (this.moveFrom == this.moveTo) {
						this.moveTimer = 10;
					}
					else {
						this.moveTimer = 0;
					}
					this.moving = true;
					return;
				}
				++this.moveTimer;
				if (this.moveTimer > 15) {
					this.committedPos = this.moveTo;
					this.moving = false;
					this.moveTimer = 0;
					if (this.hoverPos >= 1) {
						canvas.selectedItem = this.hoverPos - 1;
						canvas.selectedSkill = this.mapPoints[this.hoverPos][2];
						canvas.gameState = 5;
						this.leaveScreen();
						canvas.pause();
						return;
					}
					canvas.arena.enterScreen();
					return;
				}
				if (canvas.anyKeyPressed) {
					this.moveTimer = 15;
					return;
				}
				break;
			}
			case 2: {
				if (canvas.keyRight) {
					--this.cursor;
				}
				if (canvas.downJustPressed) {
					++this.cursor;
				}
				this.cursor = (this.cursor + 2) % 2;
				switch (this.cursor) {
					case 0: {
						final byte previousVolume = canvas.flagBytes[2];
						if (canvas.keyLeft) {
							canvas.flagBytes[2] -= 20;
						}
						if (canvas.keyDown) {
							canvas.flagBytes[2] += 20;
						}
						if (canvas.flagBytes[2] < 0) {
							canvas.flagBytes[2] = 0;
						}
						if (canvas.flagBytes[2] >= 100) {
							canvas.flagBytes[2] = 100;
						}
						if (previousVolume != canvas.flagBytes[2]) {
							canvas.setVolume(canvas.flagBytes[2]);
						}
						break;
					}
					case 1: {
						if (canvas.keyLeft) {
							canvas.flagBytes[3] = 0;
						}
						if (canvas.keyDown) {
							canvas.flagBytes[3] = 1;
						}
						break;
					}
				}
				if (!canvas.keyBack2 && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 3: {
				if (!canvas.endTriggered) {
					this.scrollText();
				}
				else if (this.animTimer < this.textRows.length * textRenderer.getLineHeight()) {
					++this.animTimer;
				}
				else {
					this.leaveScreen();
				}
				if (this.atBottom) {
					canvas.checkKeyCombo(0);
				}
				if (!canvas.keyBack2 && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 4: {
				this.scrollText();
				if (!canvas.keyBack2 && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 5: {
				canvas.checkKeyCombo(3);
				canvas.checkKeyCombo(5);
				canvas.checkKeyCombo(8);
				canvas.checkKeyCombo(7);
				canvas.checkKeyCombo(10);
				if (canvas.keyRight) {
					--this.cursor;
				}
				if (canvas.downJustPressed) {
					++this.cursor;
				}
				final int length = this.strings.menuItems.length;
				final byte[] comboDone = canvas.comboDone;
				final int lastItem = length - ((comboDone[3] != 0) ? 1 : 2);
				if (this.cursor < 0) {
					this.cursor = lastItem;
				}
				else if (this.cursor > lastItem) {
					this.cursor = 0;
				}
				if (canvas.counter > 0) {
					switch (this.cursor) {
						case 8: {
							canvas.counter = 0;
							this.cursor = 0;
							while (canvas.activeSprites.size() > 0) {
								((GameScreen) canvas.activeSprites.elementAt(0)).leaveScreen();
							}
							canvas.resume();
							canvas.hudMenu.enterScreen();
							break;
						}
						case 9: {
							canvas.midlet.quit();
							break;
						}
					}
				}
				if (canvas.keyBack2) {
					this.leaveScreen();
					return;
				}
				if (!canvas.keyFire && !canvas.keySelect) {
					break;
				}
				switch (this.cursor) {
					case 0: {
						this.leaveScreen();
						break;
					}
					case 1: {
						canvas.minimapPanel.enterScreen();
						break;
					}
					case 2: {
						this.needsRedraw = false;
						canvas.inventoryPanel.enterScreen();
						break;
					}
					case 3: {
						this.needsRedraw = false;
						canvas.session.enterScreen();
						break;
					}
					case 4: {
						this.needsRedraw = false;
						canvas.hud.enterScreen();
						break;
					}
					case 5: {
						this.needsRedraw = false;
						canvas.bonus.enterScreen();
						break;
					}
					case 6: {
						this.needsRedraw = false;
						canvas.statsPanel.enterScreen();
						break;
					}
					case 7: {
						this.needsRedraw = false;
						canvas.battleSequence.enterScreen();
						break;
					}
					case 8: {
						this.needsRedraw = false;
						canvas.counter = 0;
						canvas.commandPanel.setText(this.strings.generalTexts[12]);
						canvas.commandPanel.enterScreen();
						return;
					}
					case 9: {
						this.needsRedraw = false;
						canvas.counter = 0;
						canvas.commandPanel.setText(this.strings.generalTexts[12]);
						canvas.commandPanel.enterScreen();
						return;
					}
					case 10: {
						this.needsRedraw = false;
						canvas.messagePanel.enterScreen();
						break;
					}
				}
				return;
			}
			case 6: {
				if (canvas.keyBack2) {
					this.leaveScreen();
					return;
				}
				if (canvas.keySelect || canvas.keyFire || canvas.downJustPressed) {
					this.pageScroll += 3;
					if (this.pageScroll >= this.pageLength) {
						++this.pageIndex;
						if (this.pageIndex >= Constants.pageTiles[this.sceneId].length) {
							this.leaveScreen();
							return;
						}
						this.pageScroll = 0;
						this.pageLength = this.pageData[this.pageIndex].length;
					}
				}
				if (canvas.keyRight) {
					this.pageScroll -= 3;
					if (this.pageScroll < 0) {
						if (this.pageIndex > 0) {
							--this.pageIndex;
							this.pageLength = this.pageData[this.pageIndex].length;
							this.pageScroll = (this.pageLength - 1) / 3 * 3;
						}
						else {
							this.pageScroll = 0;
						}
					}
				}
				if (canvas.keyLeft) {
					if (this.pageIndex > 0) {
						--this.pageIndex;
						this.pageScroll = 0;
						this.pageLength = this.pageData[this.pageIndex].length;
					}
					else {
						this.pageScroll = 0;
					}
				}
				if (canvas.keyDown) {
					++this.pageIndex;
					if (this.pageIndex >= Constants.pageTiles[this.sceneId].length) {
						this.leaveScreen();
						return;
					}
					this.pageScroll = 0;
					this.pageLength = this.pageData[this.pageIndex].length;
					return;
				}
				break;
			}
			case 7: {
				this.scrollText();
				if (!canvas.keyBack2 && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 9: {
				if (this.messageMode >= 0) {
					switch (this.messageMode) {
						case 0: {
							if (!canvas.keyBack2 && !canvas.keySelect && !canvas.keyFire) {
								break;
							}
							this.leaveScreen();
							break;
						}
					}
					return;
				}
				final int previousChoice = this.selectedChoice;
				if (!this.previewing) {
					if (canvas.keyLeft) {
						--this.selectedChoice;
					}
					else if (canvas.keyDown) {
						++this.selectedChoice;
					}
					if (this.selectedChoice < 0) {
						this.selectedChoice = 0;
					}
					else if (this.selectedChoice >= 5) {
						this.selectedChoice = 4;
					}
				}
				if (previousChoice != this.selectedChoice) {
					this.loadDifficultyText((byte) this.selectedChoice);
				}
				if (canvas.keySelect || canvas.keyFire) {
					if (this.choicePreview != null && !this.previewing) {
						this.previewing = true;
					}
					else {
						this.applyDifficulty((byte) this.selectedChoice);
						this.loadDifficultyText((byte) this.selectedChoice);
						this.previewing = false;
					}
				}
				if (canvas.keyBack2) {
					if (this.previewing) {
						this.previewing = false;
						return;
					}
					this.leaveScreen();
					return;
				}
				break;
			}
			case 10: {
				final int previousChoice = this.selectedChoice;
				if (canvas.keyLeft) {
					--this.selectedChoice;
				}
				else if (canvas.keyDown) {
					++this.selectedChoice;
				}
				if (this.selectedChoice < 0) {
					this.selectedChoice = 0;
				}
				else if (this.selectedChoice >= this.choiceCount) {
					this.selectedChoice = this.choiceCount - 1;
				}
				if (previousChoice != this.selectedChoice) {
					this.loadDifficultyText((byte) this.selectedChoice);
				}
				if ((canvas.keySelect || canvas.keyFire) && this.choicePreview != null) {
					this.setDifficulty((byte) this.selectedChoice);
				}
				if (canvas.keyBack2) {
					this.leaveScreen();
					return;
				}
				break;
			}
			case 11: {
				if (canvas.keyRight) {
					--this.questTab;
					if (this.questTab < 1) {
						this.questTab = 1;
					}
					else {
						this.loadQuestList();
					}
				}
				else if (canvas.downJustPressed) {
					++this.questTab;
					if (this.questTab > 2) {
						this.questTab = 2;
					}
					else {
						this.loadQuestList();
					}
				}
				else if (canvas.keyDown && this.itemList.size() > 0) {
					++this.questIndex;
					if (this.questIndex >= this.itemList.size()) {
						this.questIndex = this.itemList.size() - 1;
					}
					else {
						this.loadQuestText();
					}
				}
				else if (canvas.keyLeft && this.itemList.size() > 0) {
					--this.questIndex;
					if (this.questIndex < 0) {
						this.questIndex = 0;
					}
					else {
						this.loadQuestText();
					}
				}
				if (!canvas.keyBack2 && !canvas.keyFire && !canvas.keySelect) {
					break;
				}
				this.leaveScreen();
				this.textRows = null;
				return;
			}
			case 12: {
				if (this.cursor == -2) {
					if (canvas.keyBack2) {
						this.leaveScreen();
						return;
					}
					if (!canvas.keySelect && !canvas.keyFire) {
						if (canvas.keyDown && this.itemCursor < this.itemList.size() - 1) {
							++this.itemCursor;
							this.selectSkill();
							return;
						}
						if (canvas.keyLeft && this.itemCursor > 0) {
							--this.itemCursor;
							this.selectSkill();
							return;
						}
						return;
					}
					this.loadSkillPage(0, 0);
					this.cursor = -1;
					return;
				}
				if (this.cursor == -1) {
					canvas.checkKeyCombo(11);
					canvas.checkKeyCombo(4);
					canvas.checkKeyCombo(13);
					if (canvas.keyBack2) {
						if (this.itemList.size() > 1) {
							if (this.itemList.size() > 1) {
								this.cursor = -2;
								this.textRows = textRenderer.encodeLines(this.strings.generalTexts[18], 130);
								return;
							}
							this.cursor = -1;
							this.loadSkillPage(0, 0);
							return;
						}
						this.leaveScreen();
						return;
					}
					if (canvas.keySelect || canvas.keyFire) {
						if (this.categoryIndex == 0) {
							this.savedSkillPoints = this.selectedEntry.hitPoints;
							for (int i = 9; i <= 13; ++i) {
								this.savedStats[i - 9] = this.selectedEntry.stats.stats[i];
							}
							this.cursor = 0;
							this.loadSkillPage(this.opIndices[this.categoryIndex], 1);
						}
						else {
							this.savedRankPoints = this.selectedEntry.rank;
							this.savedStats[0] = this.selectedEntry.stats.stats[40 + this.opIndices[this.categoryIndex]];
							this.cursor = 0;
							this.loadSkillPage(this.opIndices[this.categoryIndex] + 1, 1);
						}
					}
					if (canvas.keyDown && this.categoryIndex < this.opIndices.length - 1) {
						++this.categoryIndex;
						this.loadSkillPage(this.opIndices[this.categoryIndex] + ((this.categoryIndex == 0) ? 0 : 1), 0);
					}
					if (canvas.keyLeft && this.categoryIndex > 0) {
						--this.categoryIndex;
						this.loadSkillPage(this.opIndices[this.categoryIndex] + ((this.categoryIndex == 0) ? 0 : 1), 0);
					}
					return;
				}
				if (this.categoryIndex == 0) {
					canvas.checkKeyCombo(1);
				}
				else {
					canvas.checkKeyCombo(2);
				}
				if (canvas.keyBack2) {
					// restore the values saved when editing started
					if (this.categoryIndex == 0) {
						this.selectedEntry.hitPoints = this.savedSkillPoints;
						for (int i = 9; i <= 13; ++i) {
							this.selectedEntry.stats.stats[i] = this.savedStats[i - 9];
						}
						this.loadSkillPage(this.opIndices[this.categoryIndex], 0);
					}
					else {
						this.selectedEntry.rank = this.savedRankPoints;
						this.selectedEntry.stats.stats[40 + this.opIndices[this.categoryIndex]] = this.savedStats[0];
						this.loadSkillPage(this.opIndices[this.categoryIndex] + 1, 0);
					}
					this.selectedEntry.refreshStats();
					this.showingResult = false;
					this.cursor = -1;
					return;
				}
				if (!canvas.keySelect && !canvas.keyFire) {
					int lastRow = 4;
					if (this.categoryIndex != 0) {
						lastRow = opRanges[this.opIndices[this.categoryIndex]][1] - 1;
					}
					final int previousCursor = this.cursor;
					if (canvas.keyRight) {
						--this.cursor;
					}
					if (canvas.downJustPressed) {
						++this.cursor;
					}
					if (this.cursor < 0) {
						this.cursor = lastRow;
					}
					if (this.cursor > lastRow) {
						this.cursor = 0;
					}
					switch (this.categoryIndex) {
						case 0: {
							if (previousCursor != this.cursor) {
								this.loadSkillPage(this.opIndices[this.categoryIndex], this.cursor + 1);
								return;
							}
							if ((canvas.keyDown || canvas.cancelPressed) && this.selectedEntry.hitPoints > 0) {
								this.selectedEntry.stats.stats[9 + this.cursor]++;
								this.selectedEntry.hitPoints--;
								this.selectedEntry.refreshStats();
							}
							if ((!canvas.keyLeft && !canvas.leftPressed) || this.savedStats[this.cursor] >= this.selectedEntry.stats.stats[9 + this.cursor]) {
								return;
							}
							this.selectedEntry.stats.stats[9 + this.cursor]--;
							this.selectedEntry.hitPoints++;
							this.selectedEntry.refreshStats();
							return;
						}
						default: {
							if (previousCursor != this.cursor) {
								this.loadSkillPage(this.opIndices[this.categoryIndex] + 1, this.cursor + 1);
								return;
							}
							final int statIndex = this.opIndices[this.categoryIndex] + 40;
							if ((canvas.keyDown || canvas.cancelPressed) && this.selectedEntry.rank > 0 && this.selectedEntry.stats.stats[statIndex] < 25) {
								this.selectedEntry.stats.stats[statIndex]++;
								this.selectedEntry.rank--;
								this.selectedEntry.refreshStats();
							}
							if ((!canvas.keyLeft && !canvas.leftPressed) || this.selectedEntry.stats.stats[statIndex] <= this.savedStats[0]) {
								return;
							}
							this.selectedEntry.stats.stats[statIndex]--;
							this.selectedEntry.rank++;
							this.selectedEntry.refreshStats();
							return;
						}
					}
				}
				this.selectedEntry.refreshStats();
				this.animTimer = 20;
				if (this.categoryIndex == 0) {
					if (this.selectedEntry.hitPoints != this.savedSkillPoints) {
						this.showingResult = true;
					}
				}
				else if (this.selectedEntry.rank != this.savedRankPoints) {
					this.showingResult = true;
				}
				if (this.itemList.size() > 1) {
					this.cursor = -2;
					this.textRows = textRenderer.encodeLines(this.strings.generalTexts[18], 130);
					return;
				}
				this.cursor = -1;
				this.loadSkillPage(0, 0);
				return;
			}
			case 13: {
				canvas.checkKeyCombo(9);
				if (this.messageMode != -1) {
					if (canvas.keySelect || canvas.keyFire || canvas.keyBack2) {
						this.leaveScreen();
					}
					return;
				}
				if (canvas.keyBack2) {
					final Enumeration units = canvas.activeParty.elements();
					while (units.hasMoreElements()) {
						((Unit) units.nextElement()).refreshStats();
					}
					this.leaveScreen();
				}
				++this.arrowBlink;
				if (this.arrowBlink >= 10) {
					this.arrowBlink = 0;
				}
				if (canvas.keyLeft && this.itemIndex > 0) {
					--this.itemIndex;
					this.showEntityDetail();
					return;
				}
				if (canvas.keyDown && this.itemIndex < this.itemList.size() - 1) {
					++this.itemIndex;
					this.showEntityDetail();
					return;
				}
				if (canvas.keyRight && this.subIndex > 0) {
					--this.subIndex;
				}
				if (canvas.downJustPressed && this.subIndex < this.currentItem.actions.length - 1) {
					++this.subIndex;
				}
				if ((!canvas.keyFire && !canvas.keySelect) || this.subIndex == -1) {
					break;
				}
				this.currentItem.applyAction(this.subIndex, this);
				return;
			}
			case 14: {
				canvas.checkKeyCombo(6);
				if (canvas.keyBack2) {
					this.leaveScreen();
				}
				if (this.messageMode != -1) {
					return;
				}
				if (canvas.keyLeft && this.listIndex > 0) {
					--this.listIndex;
					this.loadSelectedItem();
					return;
				}
				if (canvas.keyDown && this.listIndex < this.itemList.size() - 1) {
					++this.listIndex;
					this.loadSelectedItem();
					return;
				}
				if (!canvas.keyFire && !canvas.keySelect) {
					break;
				}
				if (this.listMode == 0) {
					this.pickedItem.attachTo(this.currentItem);
					this.leaveScreen();
					return;
				}
				if (this.listMode == 1) {
					this.pickedItem.detachFrom(this.currentItem);
					this.leaveScreen();
					return;
				}
				break;
			}
			case 15: {
				if (this.messageMode != -1) {
					if (canvas.keySelect || canvas.keyFire || canvas.keyBack2) {
						this.messageMode = -1;
					}
					return;
				}
				if (canvas.keyBack2) {
					if (this.detailOpen) {
						this.detailOpen = false;
						return;
					}
					this.leaveScreen();
					return;
				}
				if (!this.detailOpen) {
					canvas.checkKeyCombo(12);
					if (canvas.keyRight && this.cursor > 0) {
						--this.cursor;
					}
					if (canvas.downJustPressed && this.cursor < 1) {
						++this.cursor;
					}
					if (!canvas.keySelect && !canvas.keyFire) {
						break;
					}
					this.rosterIndex = 0;
					this.selectFirstRow();
					if (this.itemList.size() <= 0) {
						this.messageMode = 0;
						return;
					}
					this.detailOpen = true;
					this.currentItem = (Unit2) this.itemList.elementAt(this.rosterIndex);
					this.loadSelectedEntity2();
					return;
				}
				if (canvas.keyLeft && this.rosterIndex > 0) {
					--this.rosterIndex;
					this.loadSelectedEntity2();
					return;
				}
				if (canvas.keyDown && this.rosterIndex < this.itemList.size() - 1) {
					++this.rosterIndex;
					this.loadSelectedEntity2();
					return;
				}
				if (this.cursor == 0) {
					if (canvas.counter > 0) {
						canvas.counter = 0;
						canvas.partySize -= this.currentItem.totalValue();
						canvas.addItem(this.currentItem.typeId);
						this.loadSelectedEntity2();
						return;
					}
					if ((!canvas.keySelect && !canvas.keyFire) || canvas.partySize < this.currentItem.totalValue()) {
						break;
					}
					canvas.screenGraphics.setClip(0, 0, 128, 160);
					canvas.menuPanel2.paint(canvas.screenGraphics);
					canvas.applyColorFilter(canvas.screenGraphics, 6, 6, 6, 60);
					canvas.commandPanel.setText(this.strings.generalTexts[16]);
					this.needsRedraw = false;
					canvas.counter = 0;
					canvas.commandPanel.enterScreen();
					return;
				}
				if (canvas.counter > 0) {
					if (canvas.counter < 2 && this.selectedEntry != null && (this.selectedEntry.secondaryItem == this.currentItem || this.selectedEntry.primaryItem == this.currentItem)) {
						canvas.commandPanel.setText(this.strings.generalTexts[15]);
						this.needsRedraw = false;
						canvas.commandPanel.enterScreen();
						return;
					}
					canvas.counter = 0;
					if (this.selectedEntry != null) {
						if (this.selectedEntry.secondaryItem == this.currentItem) {
							this.selectedEntry.secondaryItem = null;
						}
						else if (this.selectedEntry.primaryItem == this.currentItem) {
							this.selectedEntry.primaryItem = null;
						}
					}
					canvas.partySize += this.currentItem.totalValue() / 2;
					for (int i = 0; i < this.currentItem.slotCount; ++i) {
						if (this.currentItem.slots[i] != null) {
							canvas.effectList.removeElement(this.currentItem.slots[i]);
						}
					}
					canvas.enemyUnits.removeElement(this.currentItem);
					this.itemList.removeElement(this.currentItem);
					if (this.rosterIndex >= this.itemList.size()) {
						this.rosterIndex = this.itemList.size() - 1;
					}
					if (this.rosterIndex < 0) {
						this.detailOpen = false;
						this.messageMode = 0;
						return;
					}
					this.loadSelectedEntity2();
					return;
				}
				if (!canvas.keySelect && !canvas.keyFire) {
					break;
				}
				canvas.screenGraphics.setClip(0, 0, 128, 160);
				canvas.menuPanel2.paint(canvas.screenGraphics);
				canvas.applyColorFilter(canvas.screenGraphics, 6, 6, 6, 60);
				canvas.commandPanel.setText(this.strings.generalTexts[14]);
				this.needsRedraw = false;
				canvas.counter = 0;
				canvas.commandPanel.enterScreen();
				return;
			}
			case 16: {
				if (canvas.keyBack2) {
					this.paint(canvas.screenGraphics);
					canvas.applyColorFilter(canvas.screenGraphics, 6, 6, 6, 60);
					canvas.messageBox.enterScreen();
					return;
				}
				if (canvas.keyLeft) {
					--this.cursor;
				}
				if (canvas.keyDown) {
					++this.cursor;
				}
				if (this.cursor < 0) {
					this.cursor = 2;
				}
				if (this.cursor >= 3) {
					this.cursor = 0;
				}
				this.originX = Constants.slotOffsets[this.cursor][0];
				this.originY = Constants.slotOffsets[this.cursor][1];
				if (!canvas.keySelect && !canvas.keyFire) {
					break;
				}
				switch (this.cursor) {
					case 0: {
						this.needsRedraw = false;
						canvas.dialogSequence.enterScreen();
						break;
					}
					case 1: {
						this.needsRedraw = false;
						canvas.menuPanel2.enterScreen();
						break;
					}
					case 2: {
						this.leaveScreen();
						return;
					}
				}
				return;
			}
			case 18: {
				final int previousUnit = this.unitIndex;
				if (!this.detailOpen) {
					if (canvas.keyBack2) {
						this.leaveScreen();
					}
					if (canvas.keyRight) {
						--this.rowIndex;
					}
					if (canvas.downJustPressed) {
						++this.rowIndex;
					}
					if (this.rowIndex < 0) {
						this.rowIndex = this.rowCount - 1;
					}
					if (this.rowIndex >= this.rowCount) {
						this.rowIndex = 0;
					}
					if (canvas.keyLeft) {
						--this.unitIndex;
					}
					if (canvas.keyDown) {
						++this.unitIndex;
					}
					if (this.unitIndex < 0) {
						this.unitIndex = 0;
					}
					if (this.unitIndex >= this.unitCount) {
						this.unitIndex = this.unitCount - 1;
					}
					if (previousUnit != this.unitIndex) {
						this.focusedUnit = (Unit) canvas.activeParty.elementAt(this.unitIndex);
					}
					if (!canvas.keySelect && !canvas.keyFire) {
						break;
					}
					this.detailOpen = true;
					switch (this.rowIndex) {
						case 0: {
							int lastOpen = 0;
							for (int i = 1; i < canvas.itemFlags.length; ++i) {
								if (canvas.itemFlags[i] != 0) {
									lastOpen = i;
								}
							}
							this.pageData = this.loadRumours((lastOpen - 1) * 2);
							this.setTextLayout(80, this.pageData[0].length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
							this.scrollText();
							break;
						}
						case 1: {
							// the first pending event unlocks a quest, a scene and a map point
							this.sceneId = -1;
							if (canvas.progressFlags[159] == 1) {
								canvas.tileFlags[15] = 1;
								canvas.progressFlags[159] = 0;
								this.sceneId = 82;
								canvas.itemFlags[3] = 1;
							}
							else if (canvas.progressFlags[160] == 1) {
								canvas.tileFlags[9] = 1;
								canvas.progressFlags[160] = 0;
								this.sceneId = 83;
								canvas.itemFlags[4] = 1;
							}
							else if (canvas.progressFlags[161] == 1) {
								canvas.tileFlags[16] = 1;
								canvas.progressFlags[161] = 0;
								this.sceneId = 84;
								canvas.itemFlags[5] = 1;
							}
							else if (canvas.progressFlags[162] == 1) {
								canvas.tileFlags[12] = 1;
								canvas.progressFlags[162] = 0;
								this.sceneId = 85;
								canvas.itemFlags[6] = 1;
							}
							else if (canvas.progressFlags[163] == 1) {
								canvas.tileFlags[17] = 1;
								canvas.progressFlags[163] = 0;
								this.sceneId = 86;
								canvas.itemFlags[7] = 1;
							}
							else if (canvas.progressFlags[164] == 1) {
								canvas.tileFlags[13] = 1;
								canvas.progressFlags[164] = 0;
								this.sceneId = 87;
								canvas.itemFlags[8] = 1;
							}
							else if (canvas.progressFlags[165] == 1) {
								canvas.tileFlags[18] = 1;
								canvas.progressFlags[165] = 0;
								this.sceneId = 88;
								canvas.itemFlags[9] = 1;
							}
							else if (canvas.progressFlags[166] == 1) {
								canvas.tileFlags[19] = 1;
								canvas.progressFlags[166] = 0;
								this.sceneId = 89;
								canvas.itemFlags[10] = 1;
							}
							else if (canvas.progressFlags[167] == 1) {
								canvas.tileFlags[21] = 1;
								canvas.progressFlags[167] = 0;
								this.sceneId = 90;
								canvas.itemFlags[11] = 1;
							}
							else if (canvas.progressFlags[168] == 1) {
								canvas.tileFlags[23] = 1;
								canvas.progressFlags[168] = 0;
								this.sceneId = 91;
								canvas.itemFlags[12] = 1;
							}
							if (this.sceneId >= 0) {
								canvas.menuPanel.sceneId = this.sceneId;
								this.needsRedraw = false;
								this.detailOpen = !this.detailOpen;
								canvas.menuPanel.enterScreen();
							}
							break;
						}
					}
					return;
				}
				if (canvas.keyBack2) {
					this.detailOpen = false;
				}
				this.scrollText();
				if (!canvas.keySelect && !canvas.keyFire) {
					break;
				}
				if (this.rowIndex == 0) {
					int lastOpen = 0;
					for (int i = 1; i < canvas.itemFlags.length; ++i) {
						if (canvas.itemFlags[i] != 0) {
							lastOpen = i;
						}
					}
					this.pageData = this.loadRumours((lastOpen - 1) * 2);
					this.setTextLayout(80, this.pageData[0].length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
					return;
				}
				this.detailOpen = false;
				return;
			}
			case 19: {
				if (canvas.keyRight) {
					--this.cursor;
				}
				if (canvas.downJustPressed) {
					++this.cursor;
				}
				if (this.cursor < 0) {
					this.cursor = 11;
				}
				if (this.cursor >= 12) {
					this.cursor = 0;
				}
				if (canvas.keyFire || canvas.keySelect) {
					canvas.selectedItem = this.cursor;
					canvas.selectedSkill = 0;
					canvas.gameState = 5;
					this.leaveScreen();
					canvas.messageBox.leaveScreen();
					canvas.pause();
				}
				if (canvas.keyBack2) {
					this.leaveScreen();
					return;
				}
				break;
			}
			case 21: {
				this.scrollText();
				if (this.rewardsShown) {
					if (!canvas.keyBack2 && !canvas.keyFire && !canvas.keySelect) {
						break;
					}
					this.leaveScreen();
					return;
				}
				if (this.currentText == this.strings.generalTexts[15]) {
					if (canvas.inputTimer == 42) {
						canvas.counter++;
						this.leaveScreen();
						return;
					}
				}
				else if (canvas.keyFire || canvas.keySelect) {
					canvas.counter++;
					this.leaveScreen();
					return;
				}
				if (canvas.keyBack2) {
					canvas.counter = 0;
					this.leaveScreen();
					return;
				}
				break;
			}
			case 22: {
				if (canvas.keyDown && this.cursor < 16) {
					++this.cursor;
					this.loadMessages();
					return;
				}
				if (canvas.keyLeft && this.cursor > 0) {
					--this.cursor;
					this.loadMessages();
					return;
				}
				this.scrollText();
				if (!canvas.keyBack2 && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				break;
			}
		}
	}

	public final void paintBackground(final Graphics graphics) {
		switch (this.screenType) {
			case 0: {
				graphics.setClip(0, 0, 128, 160);
				graphics.drawImage(canvas.tileImages[12], 0, 0, 0);
				return;
			}
			case 1: {
				graphics.setClip(0, 0, 128, 160);
				graphics.drawImage(canvas.tileImages[13], 0, 0, 0);
				break;
			}
		}
	}

	public final byte[][][] loadRumours(final int baseIndex) {
		final byte[][][] array = new byte[3][][];
		int rumour;
		// never repeat the previous rumour
		do {
			if (canvas.randomInt(10) < 3) {
				rumour = baseIndex + canvas.randomInt(2);
			}
			else {
				rumour = canvas.randomInt(14) + 24;
			}
		} while (this.lastRumour == rumour);
		this.lastRumour = rumour;
		final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/rumours.utf"));
		array[0] = textRenderer.encodeLines(BitmapFont.readText(stream, rumour), 128);
		BitmapFont.closeStream(stream);
		System.gc();
		return array;
	}

	public final void selectFirstRow() {
		this.itemList.removeAllElements();
		int lastOpen = 0;
		for (int i = 1; i < canvas.itemFlags.length; ++i) {
			if (canvas.itemFlags[i] != 0) {
				lastOpen = i;
			}
		}
		if (this.cursor == 0) {
			for (int j = 0; j < 41; ++j) {
				if (Constants.questLevels[j] <= lastOpen) {
					this.itemList.addElement(new Unit2(j));
				}
			}
		}
		else {
			for (int k = 0; k < canvas.enemyUnits.size(); ++k) {
				final Unit2 item = (Unit2) canvas.enemyUnits.elementAt(k);
				this.itemList.addElement(item);
			}
			for (int l = 0; l < canvas.effectList.size(); ++l) {
				final Unit2 item = (Unit2) canvas.effectList.elementAt(l);
				if (!item.deployed) {
					this.itemList.addElement(item);
				}
			}
		}
	}

	public final void loadQuestList() {
		this.atTop = (this.questTab == 1);
		this.atBottom = (this.questTab == 2);
		this.itemList.removeAllElements();
		final int length = canvas.tileFlags.length;
		for (int i = 0; i < length; ++i) {
			if (canvas.tileFlags[i] == this.questTab && (!canvas.partyReady || Constants.opIds[i] == canvas.selectedItem || Constants.opIds[i] == -canvas.selectedItem - 1)) {
				final int[] entry = { i };
				this.itemList.addElement(entry);
			}
		}
		this.questIndex = Math.min(0, this.itemList.size() - 1);
		this.loadQuestText();
	}

	public final void loadQuestText() {
		int questNumber = 0;
		if (this.questIndex >= 0) {
			questNumber = ((int[]) this.itemList.elementAt(this.questIndex))[0] + 1;
			this.counterText = textRenderer.encode(new StringBuffer().append("").append(this.questIndex + 1).append(" / ").append(this.itemList.size()).toString());
		}
		final DataInputStream stream;
		final String[] stringList = BitmapFont.readStringList(stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/quests.utf")), questNumber);
		BitmapFont.closeStream(stream);
		System.gc();
		this.pageData = new byte[stringList.length][][];
		for (int i = 0; i < stringList.length; ++i) {
			this.pageData[i] = textRenderer.encodeLines(stringList[i], 120);
			stringList[i] = null;
		}
		System.gc();
	}

	public final int computeSkillCost() {
		int total = 50;
		final int level = this.selectedEntry.stats.stats[8];
		final int experience = this.selectedEntry.stats.stats[7];
		int step = 50;
		for (int i = 0; i < level; ++i) {
			step = step * 3 / 2;
			total += step;
		}
		this.expNeeded = total;
		return (experience - (total - step)) * 70 / step;
	}

	public final void setDifficulty(final byte b) {
		canvas.flagBytes[0] = b;
		canvas.loadRecords();
	}

	public final void loadDifficultyText(final byte b) {
		canvas.loadSceneInfo(b);
		this.choiceLabels = canvas.textLines;
		this.choicePreview = canvas.pathBuffer;
	}

	public final void applyDifficulty(final byte b) {
		canvas.flagBytes[0] = b;
		canvas.saveRecords();
	}

	// tile states: 0 idle, 1 waiting to be loaded, 2 waiting to be released
	public final void markTilesLoaded(final int first, final int last) {
		this.minTileIndex = Math.min(this.minTileIndex, first);
		this.maxTileIndex = Math.max(this.maxTileIndex, last);
		for (int i = first; i <= last; ++i) {
			if (this.tileState[i] == 0 && canvas.tileImages[i] != null) {
				this.tileState[i] = 2;
				++this.loadedTileCount;
			}
		}
	}

	public final void toggleTiles(final int first, final int last) {
		this.minTileIndex = Math.min(this.minTileIndex, first);
		this.maxTileIndex = Math.max(this.maxTileIndex, last);
		for (int i = first; i <= last; ++i) {
			switch (this.tileState[i]) {
				case 0: {
					if (canvas.tileImages[i] == null) {
						this.tileState[i] = 1;
						++this.loadedTileCount;
					}
					break;
				}
				case 2: {
					this.tileState[i] = 0;
					--this.loadedTileCount;
					break;
				}
			}
		}
	}

	public final void markTilesFromMask(final byte[] mask) {
		for (int i = 0; i < 280; ++i) {
			if (mask[i] != 0) {
				switch (this.tileState[i]) {
					case 0: {
						if (canvas.tileImages[i] == null) {
							this.tileState[i] = 1;
							this.minTileIndex = Math.min(this.minTileIndex, i);
							this.maxTileIndex = Math.max(this.maxTileIndex, i);
							++this.loadedTileCount;
						}
						break;
					}
					case 2: {
						this.tileState[i] = 0;
						--this.loadedTileCount;
						break;
					}
				}
			}
		}
	}

	public final void markTilesIfLoaded(final byte[] mask) {
		for (int i = 0; i < 280; ++i) {
			if (mask[i] != 0 && this.tileState[i] == 0 && canvas.tileImages[i] != null) {
				this.tileState[i] = 2;
				this.minTileIndex = Math.min(this.minTileIndex, i);
				this.maxTileIndex = Math.max(this.maxTileIndex, i);
				++this.loadedTileCount;
			}
		}
	}

	public final void setProgress(final int percent) {
		this.maxProgress = Math.max(1, Math.min(100, percent));
	}

	public final void drawScrollArrows(final Graphics graphics, final int x, final int y, final int width, final boolean always) {
		final int arrowWidth = canvas.tileImages[5].getWidth() / 2;
		final int leftX = x - arrowWidth - 1;
		final int rightX = x + width + 2;
		final int arrowY = y - canvas.tileImages[5].getHeight() / 4;
		final int bounce = this.frameCounter / 6 % 2;
		if ((this.canGoLeft || always) && !this.leftBlocked) {
			graphics.setClip(leftX - bounce, arrowY, arrowWidth, 8);
			graphics.drawImage(canvas.tileImages[5], leftX - bounce, arrowY + 0, 20);
		}
		if ((this.canGoRight || always) && !this.rightBlocked) {
			graphics.setClip(rightX + bounce, arrowY, arrowWidth, 8);
			graphics.drawImage(canvas.tileImages[5], rightX - arrowWidth + bounce, arrowY + 0, 20);
		}
		this.leftBlocked = false;
		this.rightBlocked = false;
	}

	public final void drawSideArrows(final Graphics graphics, final int leftFrame, final int rightFrame, final boolean always) {
		if (graphics == canvas.screenGraphics) {
			return;
		}
		switch (this.screenType) {
			case 6: {
				final int height = canvas.tileImages[7].getHeight();
				if (rightFrame >= 0) {
					graphics.setClip(114, 97, 12, height);
					graphics.drawImage(canvas.tileImages[7], 114 - rightFrame * 12, 97, 20);
					return;
				}
				break;
			}
			default: {
				final int height = canvas.tileImages[7].getHeight();
				if (leftFrame >= 0) {
					final int top = 159 - height - 0;
					graphics.setClip(0, top, 12, height);
					graphics.drawImage(canvas.tileImages[7], 0 - leftFrame * 12, top, 20);
				}
				if (rightFrame >= 0) {
					final int top = 159 - height - 0;
					graphics.setClip(114, top, 12, height);
					graphics.drawImage(canvas.tileImages[7], 114 - rightFrame * 12, top, 20);
				}
				break;
			}
		}
	}

	public final void drawVerticalArrows(final Graphics graphics, final int x, final int y, final int height, final boolean always) {
		final int frameWidth = canvas.tileImages[4].getWidth() / 2;
		final int halfFrame = frameWidth / 2;
		final int quarterFrame = frameWidth / 4;
		final int topY = y - canvas.tileImages[4].getHeight();
		final int bottomY = y + height;
		final int bounce = this.frameCounter / 6 % 2;
		graphics.setClip(x - quarterFrame, 0, halfFrame, 160);
		if ((this.canScrollUp || always) && !this.atTop) {
			graphics.drawImage(canvas.tileImages[4], x - quarterFrame - (this.atTop ? halfFrame : 0), topY - bounce, 20);
		}
		if ((this.canScrollDown || always) && !this.atBottom) {
			graphics.drawImage(canvas.tileImages[4], x - quarterFrame - frameWidth - (this.atBottom ? halfFrame : 0), bottomY + bounce, 20);
		}
	}

	public final void scrollText() {
		if (this.textTotalHeight > this.textScroll) {
			if (canvas.keyRight && !this.atTop) {
				this.textOffset += this.textScrollStep;
			}
			else if (canvas.downJustPressed && !this.atBottom) {
				this.textOffset -= this.textScrollStep;
			}
			if (this.textOffset >= 0) {
				this.atTop = true;
			}
			else {
				this.atTop = false;
			}
			if (this.textTotalHeight + this.textOffset <= this.textScroll) {
				this.atBottom = true;
				return;
			}
			this.atBottom = false;
		}
	}

	public final void setTextLayout(final int textScroll, final int textTotalHeight, final int textScrollStep, final int textOffset) {
		this.textScroll = textScroll;
		this.textTotalHeight = textTotalHeight;
		this.textScrollStep = textScrollStep;
		this.textOffset = textOffset;
		if (this.textTotalHeight <= this.textScroll) {
			this.canScrollUp = false;
			this.canScrollDown = false;
		}
		else {
			this.canScrollUp = true;
			this.canScrollDown = true;
		}
		this.scrollText();
	}

	public final void setText(final String currentText) {
		this.currentText = currentText;
		this.rewardsShown = false;
		this.textRows = null;
		this.textRows = textRenderer.encodeLines(currentText, 128);
		this.setTextLayout(160, this.textRows.length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
	}

	public final void showRewards(final int bonusA, final int bonusB, final int[] gains, final boolean[] promoted) {
		boolean[] promotedUnits = promoted;
		this.rewardsShown = true;
		this.bonusA = bonusA;
		this.bonusB = bonusB;
		this.statGains = gains;
		boolean noGains = true;
		this.images = null;
		this.valueLines = null;
		if (this.statGains != null) {
			for (int i = 0; i < this.statGains.length; ++i) {
				if (this.statGains[i] > 0) {
					noGains = false;
				}
			}
			if (noGains) {
				this.statGains = null;
			}
		}
		boolean noPromotions = true;
		if (promotedUnits != null) {
			for (int j = 0; j < promotedUnits.length; ++j) {
				if (promotedUnits[j]) {
					noPromotions = false;
				}
			}
			if (noPromotions) {
				promotedUnits = null;
			}
		}
		String names = "";
		String values = "";
		if (promotedUnits != null) {
			for (int k = 0; k < canvas.activeParty.size(); ++k) {
				if (promotedUnits[k]) {
					final Unit unit = (Unit) canvas.activeParty.elementAt(k);
					names = new StringBuffer().append(names).append(this.strings.classNames[unit.kind]).append("\n").toString();
					values = new StringBuffer().append(values).append(this.strings.generalTexts[50]).append("\n").toString();
				}
			}
		}
		if (this.statGains != null && this.statGains.length > 0) {
			for (int l = 0; l < this.statGains.length; ++l) {
				if (this.statGains[l] > 0) {
					names = new StringBuffer().append(names).append(this.strings.itemNames[l]).append("\n").toString();
					values = new StringBuffer().append(values).append("\u0445").append(this.statGains[l]).append("\n").toString();
				}
			}
		}
		if (this.statGains != null || promotedUnits != null) {
			this.images = textRenderer.encodeLines(names, 128);
			this.valueLines = textRenderer.encodeLines(values, 128);
			this.setTextLayout(60, this.valueLines.length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
		}
	}

	public final void loadSelectedItem() {
		this.pickedItem = (Unit2) this.itemList.elementAt(this.listIndex);
		this.textRows = textRenderer.encodeLines(this.strings.questNames[this.pickedItem.typeId - 36], 128);
	}

	public final void loadSelectedEntity2() {
		this.currentItem = (Unit2) this.itemList.elementAt(this.rosterIndex);
		this.textRows = null;
		if (this.currentItem.typeId >= 36) {
			this.textRows = textRenderer.encodeLines(this.strings.questNames[this.currentItem.typeId - 36], 128);
			return;
		}
		this.selectedEntry = canvas.findPartyUnit(this.currentItem.level());
		this.buildStatComparison();
	}

	public final void showEntityDetail() {
		if (this.currentItem != null) {
			this.currentItem.actions = null;
		}
		this.currentItem = (Unit2) this.itemList.elementAt(this.itemIndex);
		this.canGoLeft = (this.itemIndex > 0);
		this.canGoRight = (this.itemIndex < this.itemList.size() - 1);
		if (this.currentItem.typeId < 36) {
			this.selectedEntry = canvas.findPartyUnit(this.currentItem.level());
			this.buildStatComparison();
		}
		this.currentItem.updateActions(canvas);
		if (this.subIndex < 0) {
			this.subIndex = 0;
		}
		if (this.subIndex > this.currentItem.actions.length - 1) {
			this.subIndex = this.currentItem.actions.length - 1;
		}
	}

	public final void loadMessages() {
		this.canGoLeft = (this.cursor > 0);
		this.canGoRight = (this.cursor < 16);
		final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/messages.utf"));
		this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, this.cursor), 128);
		BitmapFont.closeStream(stream);
		this.setTextLayout(140, this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
	}

	public final void loadSkillPage(final int category, final int row) {
		final int entry = category * 6 + row;
		final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/skills.utf"));
		for (int i = 0; i < entry; ++i) {
			textRenderer.readString(stream);
		}
		this.textRows = textRenderer.encodeLines(textRenderer.readString(stream), 128);
		BitmapFont.closeStream(stream);
	}

	public final void buildStatComparison() {
		if ((this.currentItem.tier != 1 && this.currentItem.tier != 0) || this.selectedEntry == null) {
			this.images = null;
			this.valueLines = null;
			this.newValueLines = null;
			this.trendLines = null;
			return;
		}
		String s5 = "";
		String s6 = "";
		String s7 = "";
		String s8 = "";
		final PlayerStats derive = this.selectedEntry.stats.derive(this.selectedEntry, this.selectedEntry.primaryItem, this.selectedEntry.secondaryItem);
		PlayerStats derive2;
		PlayerStats derive3;
		if (this.currentItem.tier == 0) {
			derive2 = this.selectedEntry.stats.derive(this.selectedEntry, this.selectedEntry.primaryItem, null);
			derive3 = this.selectedEntry.stats.derive(this.selectedEntry, this.selectedEntry.primaryItem, this.currentItem);
		}
		else {
			derive2 = this.selectedEntry.stats.derive(this.selectedEntry, null, this.selectedEntry.secondaryItem);
			derive3 = this.selectedEntry.stats.derive(this.selectedEntry, this.currentItem, this.selectedEntry.secondaryItem);
		}
		for (int i = 27; i <= 32; ++i) {
			if (derive3.stats[i] != derive2.stats[i]) {
				s5 = new StringBuffer().append(s5).append(this.strings.statNames[i]).append(":\n").toString();
				s6 = new StringBuffer().append(s6).append(derive.stats[i] / 20).append("\n").toString();
				s7 = new StringBuffer().append(s7).append((derive.stats[i] == derive3.stats[i]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((derive.stats[i] < derive3.stats[i]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString())).append("\n").toString();
				s8 = new StringBuffer().append(s8).append(derive3.stats[i] / 20).append("\n").toString();
			}
		}
		for (int j = 21; j <= 23; ++j) {
			if (derive3.stats[j] != derive2.stats[j]) {
				s5 = new StringBuffer().append(s5).append(this.strings.statNames[j]).append(":\n").toString();
				s6 = new StringBuffer().append(s6).append(derive.stats[j]).append("\n").toString();
				s8 = new StringBuffer().append(s8).append(derive3.stats[j]).append("\n").toString();
				s7 = new StringBuffer().append(s7).append((derive.stats[j] == derive3.stats[j]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((derive.stats[j] < derive3.stats[j]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString())).append("\n").toString();
			}
		}
		for (int k = 9; k <= 20; ++k) {
			if (derive3.stats[k] != derive2.stats[k]) {
				s5 = new StringBuffer().append(s5).append(this.strings.statNames[k]).append(":\n").toString();
				s6 = new StringBuffer().append(s6).append(derive.stats[k]).append("\n").toString();
				s8 = new StringBuffer().append(s8).append(derive3.stats[k]).append("\n").toString();
				s7 = new StringBuffer().append(s7).append((derive.stats[k] == derive3.stats[k]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((derive.stats[k] < derive3.stats[k]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString())).append("\n").toString();
			}
		}
		for (int l = 33; l <= 35; ++l) {
			if (derive3.stats[l] != derive2.stats[l]) {
				s5 = new StringBuffer().append(s5).append(this.strings.statNames[l]).append(":\n").toString();
				s6 = new StringBuffer().append(s6).append(derive.stats[l]).append("\n").toString();
				s8 = new StringBuffer().append(s8).append(derive3.stats[l]).append("\n").toString();
				s7 = new StringBuffer().append(s7).append((derive.stats[l] == derive3.stats[l]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((derive.stats[l] < derive3.stats[l]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString())).append("\n").toString();
			}
		}
		for (int n = 36; n <= 38; ++n) {
			if (derive3.stats[n] != derive2.stats[n]) {
				s5 = new StringBuffer().append(s5).append(this.strings.statNames[n]).append(":\n").toString();
				s6 = new StringBuffer().append(s6).append(derive.stats[n]).append("%\n").toString();
				s8 = new StringBuffer().append(s8).append(derive3.stats[n]).append("%\n").toString();
				s7 = new StringBuffer().append(s7).append((derive.stats[n] == derive3.stats[n]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((derive.stats[n] < derive3.stats[n]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString())).append("\n").toString();
			}
		}
		for (int n2 = 40; n2 <= 56; ++n2) {
			if (derive3.stats[n2] != derive2.stats[n2]) {
				s5 = new StringBuffer().append(s5).append(this.strings.statNames[n2]).append(":\n").toString();
				s6 = new StringBuffer().append(s6).append(derive.stats[n2] - 1).append("\n").toString();
				s8 = new StringBuffer().append(s8).append(derive3.stats[n2] - 1).append("\n").toString();
				s7 = new StringBuffer().append(s7).append((derive.stats[n2] == derive3.stats[n2]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(2)).toString() : ((derive.stats[n2] < derive3.stats[n2]) ? new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(0)).toString() : new StringBuffer().append("").append(this.strings.generalTexts[74].charAt(1)).toString())).append("\n").toString();
			}
		}
		this.images = textRenderer.encodeLines(s5, 150);
		this.valueLines = textRenderer.encodeLines(s6, 150);
		this.newValueLines = textRenderer.encodeLines(s8, 150);
		this.trendLines = textRenderer.encodeLines(s7, 150);
	}

	public final void selectSkill() {
		this.selectedEntry = (Unit) this.itemList.elementAt(this.itemCursor);
		this.selectedEntry.refreshStats();
		if (this.itemList.size() > 1) {
			this.cursor = -2;
			this.textRows = textRenderer.encodeLines(this.strings.generalTexts[18], 130);
		}
		else {
			this.cursor = -1;
			this.loadSkillPage(0, 0);
		}
		this.categoryIndex = 0;
		this.expBarWidth = this.computeSkillCost();
		this.opIndices = new int[18];
		int count = 0;
		this.opIndices[0] = 0;
		++count;
		for (int i = 0; i < 17; ++i) {
			if (this.selectedEntry.stats.stats[i + 40] > 0) {
				this.opIndices[count] = i;
				++count;
			}
		}
		final int[] trimmed = new int[count];
		System.arraycopy(this.opIndices, 0, trimmed, 0, trimmed.length);
		this.opIndices = trimmed;
		this.savedRankPoints = this.selectedEntry.rank;
		this.savedSkillPoints = this.selectedEntry.hitPoints;
	}
}
