/*
 * Runs many menu and overlay screens of the game from one class, with behaviour chosen by the
 * screen type passed to the constructor: a title menu, a world map, settings, scrolling text
 * pages, a pause menu, dialog pages, a tile loader, save and load slots, quests, skills,
 * inventory, gem sockets, a shop, a town, a tavern, a teleport list, popups and a message log.
 * enterScreen resets per-visit state, pushes the screen onto the canvas screen stack and calls
 * loadScreen. loadScreen requests tile ranges from the loader instance (type 8) and reads text
 * resources; leaveScreen calls unloadScreen to release them and pops the screen. Each frame, paint
 * either reloads a screen whose screenLoaded flag was cleared or calls paintScreen, while
 * handleInput reads the canvas key flags to move cursors, change party data or open other screens.
 * The loader keeps a state byte per tile and, when entered, frees tiles marked for release and
 * decodes requested ones from a series of pak archives in index order.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Instances differ only in screenType and in which of the many public fields they use; other code
 * sets some fields directly, for example sceneId on the tip and dialog screens before their
 * enterScreen is called.
 */
public final class GameScreen implements Constants {
	/**
	 * Static, so every screen uses the owner passed to the most recent constructor; fonts, images,
	 * key flags, party data and the other screens are all reached through it.
	 */
	public static GameScreen2 canvas;
	/**
	 * When false, the next paint call runs loadScreen instead of drawing. Screens clear it before
	 * opening a child screen, so once the child leaves, their tiles and text are requested again
	 * on the following frame.
	 */
	public boolean screenLoaded;
	public int frameCounter;
	public int screenType;
	/**
	 * Set by scrollText from the text offset; the quest screen also reuses them to mark the first
	 * and last tab, which hides the matching vertical arrow.
	 */
	public boolean atTop = false;
	public boolean atBottom = false;
	/**
	 * One-frame overrides that hide a horizontal arrow even when always is passed;
	 * drawScrollArrows clears both after every call, so paintScreen must set them again each frame
	 * before drawing.
	 */
	public boolean leftBlocked = false;
	public boolean rightBlocked = false;
	/**
	 * Whether the vertical and horizontal arrows may show; setTextLayout sets the vertical pair,
	 * and paintScreen or the list loaders set the horizontal pair.
	 */
	public boolean canScrollUp = false;
	public boolean canScrollDown = false;
	public boolean canGoLeft = false;
	public boolean canGoRight = false;
	/**
	 * Text scroll geometry in pixels: the visible height, the step per key press, the full height
	 * of all rows, and the offset, which is zero at the top and grows negative as the text scrolls
	 * down.
	 */
	public int textViewHeight = 0;
	public int textScrollStep = 0;
	public int textTotalHeight = 0;
	public int textOffset = 0;
	public byte[][] textRows;
	public static BitmapFont textRenderer;
	public static Board archiveReader;
	/**
	 * Its meaning depends on the screen: a menu row, a settings row, a town spot or a message
	 * number, and on the skill screen -2 for member choice, -1 for category browsing and 0 or more
	 * for the row being edited.
	 */
	public int cursor;
	/**
	 * Label indexes and the previous cursor, which the title menu uses to draw the incoming and
	 * outgoing labels during a slide.
	 */
	public int menuLabelIndex = 0;
	public int prevMenuLabelIndex = 0;
	public int lastCursor = 0;
	/**
	 * Horizontal offsets of the incoming and outgoing title menu labels; handleInput sets them to
	 * plus or minus 140 and moves them 20 pixels toward zero per call, so a slide lasts seven
	 * calls.
	 */
	public int slideX = 0;
	public int prevSlideX = -140;
	/**
	 * World map travel: while moving, moveTimer counts calls from moveFrom toward moveTo; at 10
	 * the party image reaches the destination, and after 15 the move is committed.
	 */
	public boolean moving = false;
	public int moveTimer = 0;
	public int moveFrom = 0;
	public int moveTo = 0;
	/**
	 * committedPos is the map point the party stands on and hoverPos the point under the pointer;
	 * both index mapPoints and openLocations.
	 */
	public int committedPos;
	public int hoverPos;
	/**
	 * Counts painted world map frames; divided by 6, its lowest bit makes the pointer bob by one
	 * pixel.
	 */
	public int animTick;
	// x, y and a spare value for each point on the world map
	public final int[][] mapPoints = { { 10, 42, 0 }, { 60, 26, 0 }, { 26, 55, 0 }, { 34, 77, 0 }, { 90, 68, 0 },
			{ 112, 87, 0 }, { 104, 108, 0 }, { 75, 88, 0 }, { 91, 92, 0 }, { 96, 42, 0 }, { 87, 30, 0 },
			{ 43, 89, 0 }, { 20, 81, 0 } };
	/**
	 * Frame count that makes the pointer bob on the settings and pause menus, in the same way as
	 * animTick.
	 */
	public int frameTick;
	/**
	 * Chooses the text for the dialog and message screens; the tavern's event row sets it to -1 or
	 * to the dialog scene it opens.
	 */
	public int sceneId;
	/**
	 * Groups of encoded rows: one page per dialog string, three blocks for a quest, or a single
	 * rumour block on the tavern screen.
	 */
	public byte[][][] pageData;
	public int pageScroll;
	public int pageLength;
	public int pageIndex;
	/**
	 * Per-tile load state for the loader screen. It is only allocated when screenType is 8, so the
	 * tile request methods work only on that instance.
	 */
	public byte[] tileState;
	public int loadedCount;
	/**
	 * Number of tiles now in state 1 or 2. Both request methods keep it in step with each state
	 * change, and when it is zero the loader leaves at once.
	 */
	public int pendingTileCount;
	/**
	 * Inclusive bounds of every tile index touched since the last load; the reset values 279 and 0
	 * form an empty range that the first request narrows onto.
	 */
	public int minTileIndex;
	public int maxTileIndex;
	/**
	 * Loader progress bar: progress is the percentage already shown, maxProgress the percentage
	 * this load reaches, and showProgressBar controls whether the bar is drawn.
	 */
	public int progress;
	public int maxProgress;
	public boolean showProgressBar = true;
	/**
	 * Summary lines and thumbnail pixels of the previewed save slot, copied from the canvas; a
	 * null thumbnail is treated as an empty slot.
	 */
	public String[] slotInfoLabels;
	public int[] slotThumbnail;
	public int selectedSlot;
	/**
	 * Set after fire is pressed on an occupied slot, so a second fire overwrites and back cancels.
	 */
	public boolean confirmingOverwrite;
	/**
	 * -1 for the normal view; 0 or above replaces the view with a single message that a confirming
	 * key dismisses.
	 */
	public int messageMode;
	public int saveSlotCount;
	/**
	 * Position in the filtered quest list (-1 when the list is empty) and the tab shown, which is
	 * 1 or 2 and is compared with the quest state values.
	 */
	public int questIndex = 0;
	public int questTab = 0;
	/**
	 * Shared list whose element type depends on the screen: party units on the skill screen,
	 * one-element int arrays holding quest indexes, or Items on the inventory, gem and shop
	 * screens.
	 */
	public Vector itemList = new Vector();
	public byte[] counterText;
	/**
	 * Index into itemList of the party member shown on the skill screen, together with that
	 * member.
	 */
	public byte memberIndex;
	public Unit selectedMember;
	/**
	 * Experience bar fill in pixels out of 70, and the experience total for the next level, both
	 * from computeExpBarWidth.
	 */
	public int expBarWidth;
	public int expNeeded;
	// first text index and entry count for each skill category
	public final int[][] skillTextRanges = { { 0, 3 }, { 4, 3 }, { 8, 3 }, { 12, 3 }, { 16, 3 }, { 20, 3 }, { 0, 0 },
			{ 24, 2 }, { 27, 2 }, { 0, 0 }, { 30, 3 }, { 34, 4 }, { 0, 0 }, { 0, 0 }, { 39, 4 }, { 0, 0 } };
	/**
	 * While true, the skill screen shows a confirmation text instead of the help rows and counts
	 * animTimer down from 20.
	 */
	public boolean showingResult;
	/**
	 * Parallel line columns for stat comparisons or reward lists (names, current values, new
	 * values and trend marks), drawn side by side so that row n of each column belongs together.
	 */
	public byte[][] nameLines;
	public byte[][] valueLines;
	public byte[][] newValueLines;
	public byte[][] trendLines;
	/**
	 * Points held when editing of an attribute or skill page began; they are restored on back and
	 * compared on confirm.
	 */
	public int savedAttributePoints;
	public int savedSkillPoints;
	/**
	 * categorySkills lists the pages of the selected member: entry 0 is always the attribute page,
	 * followed by one skill index for each skill the member has. categoryIndex points into it.
	 */
	public int categoryIndex;
	public int[] categorySkills;
	/**
	 * On the attribute page, the five attribute values held when editing began; on a skill page
	 * only the first entry is used, for the skill's starting value.
	 */
	public int[] savedStats = new int[5];
	public int listIndex = 0;
	public int itemIndex;
	public int actionIndex;
	/**
	 * Blink counters that run from 0 to 9; divided by 5 and doubled, they shift the pointer image
	 * by 0 or 2 pixels.
	 */
	public byte arrowBlink;
	public byte blinkTick;
	public Item currentItem;
	/**
	 * 0 lists the free gems that can go into ownerItem, and 1 lists the gems already in
	 * ownerItem's slots; currentItem is the socketed item and pickedItem the chosen gem.
	 */
	public int listMode;
	public Item ownerItem;
	public Item pickedItem;
	/**
	 * Index of the shown shop entry in itemList. detailOpen is also used by the town and tavern
	 * screens for their opened sub-view.
	 */
	public int shopItemIndex;
	public boolean detailOpen;
	/**
	 * Town pointer position, taken from Constants.townPointerPositions, and a shake offset toggled
	 * by animTimer.
	 */
	public int markerX;
	public int markerY;
	public int animTimer;
	public byte shakeOffset;
	/**
	 * Tavern state: the unit shown, the party size taken on load, the chosen unit index, the
	 * highlighted row and the number of rows.
	 */
	public Unit focusedUnit;
	public int unitCount;
	public int unitIndex;
	public int rowIndex;
	public int rowCount;
	/**
	 * Index of the rumour shown last, so that loadRumours can pick a different one.
	 */
	public int lastRumour;
	/**
	 * Text passed to setText; the popup compares it by reference with generalTexts[15] to decide
	 * which key confirms.
	 */
	public String currentText;
	/**
	 * Rewards shown by the popup after showRewards; the item counts are indexed by item type and
	 * set to null when all of them are zero.
	 */
	public int rewardGold;
	public int rewardExperience;
	public int[] rewardItemCounts;
	public boolean rewardsShown;
	public TextTable strings;
	/**
	 * Last tile index held by each resource archive, inclusive: archive 0 covers tiles 0 to 53,
	 * archive 1 covers 54 to 94, and so on up to 279.
	 */
	public final int[] pakThresholds;

	/**
	 * Binds the shared static references to the owner, then prepares type-specific state: the
	 * title menu starts on its first label, and the loader gets a cleared 280-entry state table
	 * with an empty index range and progress up to 100. The text table is read from the owner
	 * last.
	 */
	public GameScreen(GameScreen2 owner, int type) {
		char[] spaces = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
		int[] zeros = { 0, 0, 0, 0, 0, 0 };
		this.focusedUnit = null;
		this.unitIndex = 0;
		this.pakThresholds = new int[] { 53, 94, 147, 204, 279 };
		this.screenType = type;
		canvas = owner;
		textRenderer = canvas.gameFont;
		archiveReader = canvas.pakReader;
		switch (this.screenType) {
			case 0: {
				this.menuLabelIndex = 0;
				this.prevMenuLabelIndex = 0;
				this.lastCursor = 0;
				break;
			}
			case 8: {
				this.tileState = new byte[280];
				for (int i = 0; i < 280; ++i) {
					this.tileState[i] = 0;
				}
				// An inverted range, so the first Math.min and Math.max in a request method set
				// both bounds to the requested indexes.
				this.minTileIndex = 279;
				this.maxTileIndex = 0;
				this.pendingTileCount = 0;
				this.loadedCount = 0;
				this.progress = 0;
				this.maxProgress = 100;
				break;
			}
		}
		this.strings = canvas.textTable;
	}

	/**
	 * Builds what the screen needs to draw. Each case requests tile ranges from the loader and
	 * then calls the loader's enterScreen, which runs the whole load before returning. It also
	 * reads any text from bundled resources. A screen that shows a one-time tip returns before
	 * screenLoaded becomes true, so the next paint calls loadScreen again and, with the tip now
	 * marked as shown, finishes loading.
	 */
	public final void loadScreen() {
		switch (this.screenType) {
			case 0: {
				// Tile 12 is the title menu background drawn by paintBackground; tiles 3 to 11 are
				// the shared interface images that paintScreen uses for the label strip, arrows,
				// pointer and soft-key icons.
				canvas.loaderScreen.requestTiles(12, 12);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.setSoundIndex(0);
				canvas.loaderScreen.enterScreen();
				canvas.endTriggered = false;
				break;
			}
			case 1: {
				byte[] empty = new byte[0];
				// Replaces the canvas layout choices with an empty array rather than null before
				// the map appears.
				canvas.layoutChoices = empty;
				this.animTick = 0;
				canvas.loaderScreen.requestTiles(13, 15);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(258, 259);
				canvas.loaderScreen.enterScreen();
				break;
			}
			case 2: {
				this.cursor = 0;
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				// Tip 10 is shown only once, and only while systemSettings[3], the toggle on the
				// settings screen, is on; the tip screen is entered instead of finishing the load.
				if (canvas.tipsShown[10] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[10] = 1;
					canvas.inspectedUnit = null;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 10;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 3: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				// Reads text entry 0 of the resource, wraps it to 124 pixels and closes the stream
				// before laying it out.
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/1.utf"));
				this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, 0), 124);
				BitmapFont.closeStream(stream);
				// The view height is 110 rounded down to whole lines; with 12-pixel lines, 110 /
				// 12 * 12 = 108. Each key press scrolls three lines.
				this.setTextLayout(110 / textRenderer.getLineHeight() * textRenderer.getLineHeight(), this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
				// During the ending the offset minus animTimer is drawn, so starting at -10 puts
				// the text ten pixels lower before it begins to rise one pixel per call.
				this.animTimer = -10;
				break;
			}
			case 4: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/2.utf"));
				this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, 0), 118);
				BitmapFont.closeStream(stream);
				this.setTextLayout(110 / textRenderer.getLineHeight() * textRenderer.getLineHeight(), this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
				break;
			}
			case 5: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				break;
			}
			case 6: {
				this.pageScroll = 0;
				this.pageIndex = 0;
				System.gc();
				// Dialog scenes are stored 55 per resource; scene 82 reads dialogs1.utf, string
				// list 27. Garbage collection runs between steps to keep peak memory low while the
				// whole list is held.
				final String path = "/res/dialogs" + this.sceneId / 55 + ".utf";
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream(path));
				System.gc();
				final String[] stringList = BitmapFont.readStringList(stream, this.sceneId % 55);
				BitmapFont.closeStream(stream);
				System.gc();
				this.pageData = new byte[stringList.length][][];
				// Each string becomes one page wrapped to 85 pixels, and the source string is
				// dropped as soon as it is encoded.
				for (int i = 0; i < this.pageData.length; ++i) {
					this.pageData[i] = textRenderer.encodeLines(stringList[i], 85);
					stringList[i] = null;
				}
				// Row count of the current page, which handleInput uses to decide when to turn the
				// page.
				this.pageLength = this.pageData[0].length;
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(16, 25);
				canvas.loaderScreen.enterScreen();
				break;
			}
			case 7: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/messages.utf"));
				// sceneId selects which message text of the resource is shown.
				this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, this.sceneId), 125);
				BitmapFont.closeStream(stream);
				this.setTextLayout(120, this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
				break;
			}
			case 8: {
				this.screenLoaded = true;
				// A bar that finished on the previous load starts again from zero.
				if (this.progress >= this.maxProgress) {
					this.progress = 0;
				}
				// Nothing is queued, so the loader leaves straight away without opening any
				// archive.
				if (this.pendingTileCount == 0) {
					this.leaveScreen();
					return;
				}
				// drop images marked for release first
				for (int i = this.minTileIndex; i <= this.maxTileIndex; ++i) {
					if (this.tileState[i] == 2) {
						canvas.tileImages[i] = null;
						--this.pendingTileCount;
						this.tileState[i] = 0;
					}
				}
				System.gc();
				// Released tiles alone may empty the queue, in which case no archive needs to be
				// opened.
				if (this.pendingTileCount == 0) {
					this.leaveScreen();
					return;
				}
				// Walks the archives in order. Each archive holds one entry per tile index,
				// starting after the previous threshold, so skipping minTileIndex - pakStart
				// entries lands on the first wanted tile. With tiles 3 to 60 queued, archive 0
				// skips 3 entries and reads up to 53; minTileIndex then becomes 54, and archive 1
				// skips none and stops at 60.
				this.loadedCount = 0;
				int pakStart = 0;
				for (int pak = 0; pak < this.pakThresholds.length; ++pak) {
					int pakEnd = this.pakThresholds[pak];
					// Archives that end below the lowest queued tile are never opened.
					if (this.minTileIndex <= pakEnd) {
						int flushCountdown = 0;
						archiveReader.loadArchive("/res/res" + pak + ".pak", (byte) 83, this.getClass());
						archiveReader.skip(this.minTileIndex - pakStart);
						pakEnd = Math.min(this.maxTileIndex, pakEnd);
						for (int i = this.minTileIndex; i <= pakEnd; ++i) {
							// Only requested tiles are decoded; every other entry in the range is
							// passed over with skip(1), so the reader stays aligned with the tile
							// index.
							if (this.tileState[i] == 1) {
								final byte[] entry = archiveReader.readBlock();
								canvas.tileImages[i] = Image.createImage(entry, 0, entry.length);
								++this.loadedCount;
								// Within one archive, redraws and flushes the progress bar on the
								// second decoded image and then on every fifth one after that,
								// with a garbage collection after each flush.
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
							// Every visited index ends up idle, whether it was loaded or skipped.
							this.tileState[i] = 0;
						}
						archiveReader.close();
						// Stops once this archive covers the highest queued tile; otherwise the
						// next archive starts at its own first entry.
						if (this.maxTileIndex <= pakEnd) {
							break;
						}
						this.minTileIndex = pakEnd + 1;
					}
					pakStart = pakEnd + 1;
				}
				canvas.renderFrame();
				((GameCanvas) canvas).flushGraphics();
				// leaveScreen resets the counters through unloadScreen before the bar is marked
				// full.
				this.leaveScreen();
				this.progress = this.maxProgress;
				this.showProgressBar = true;
				return;
			}
			case 9: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				this.messageMode = -1;
				// During battle the save screen only shows a message, so no slot preview is read.
				if (canvas.inBattle) {
					this.messageMode = 0;
					this.screenLoaded = true;
					return;
				}
				// systemSettings[0] holds the last used slot; the value -1, which the title menu
				// treats as no save, is clamped to slot 0.
				this.selectedSlot = Math.max(0, canvas.systemSettings[0]);
				this.confirmingOverwrite = false;
				this.loadSlotPreview((byte) this.selectedSlot);
				if (canvas.tipsShown[8] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[8] = 1;
					canvas.inspectedUnit = null;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 8;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 10: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				this.selectedSlot = 0;
				this.selectedSlot = Math.max(0, canvas.systemSettings[0]);
				this.saveSlotCount = 5;
				this.loadSlotPreview((byte) this.selectedSlot);
				if (canvas.tipsShown[9] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[9] = 1;
					canvas.inspectedUnit = null;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 9;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 11: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				this.questTab = 1;
				this.loadQuestList();
				if (canvas.tipsShown[13] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[13] = 1;
					canvas.inspectedUnit = null;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 13;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 12: {
				this.animTimer = 0;
				canvas.loaderScreen.requestTiles(16, 25);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(220, 261);
				canvas.loaderScreen.enterScreen();
				// enterScreen set memberIndex to 0, so this shows the first party member and
				// builds its pages before the tip check.
				this.selectMember();
				if (canvas.tipsShown[16] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[16] = 1;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 16;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 13: {
				this.arrowBlink = 0;
				this.blinkTick = 0;
				// Unloads every stacked screen and releases the game state's tiles before
				// requesting the inventory's large ranges. The other screens stay on the stack
				// with screenLoaded cleared and reload on their next paint.
				final Enumeration elements = canvas.screenStack.elements();
				while (elements.hasMoreElements()) {
					((GameScreen) elements.nextElement()).unloadScreen();
				}
				canvas.releaseStateTiles();
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(220, 261);
				canvas.loaderScreen.requestTiles(205, 219);
				canvas.loaderScreen.enterScreen();
				// enterScreen sets messageMode to 0 when there is no equipment, and in that case
				// no item is prepared.
				if (this.messageMode == -1) {
					this.showInventoryItem();
				}
				if (canvas.tipsShown[12] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[12] = 1;
					canvas.inspectedUnit = null;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 12;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 14: {
				this.messageMode = -1;
				this.itemList.removeAllElements();
				// Builds the gem list from ownerItem: in mode 1 the gems attached to its slots, in
				// mode 0 every gem in the party's gem list that is not attached anywhere.
				if (this.listMode == 1) {
					this.currentItem = this.ownerItem;
					for (int k = 0; k < this.currentItem.slots.length; ++k) {
						this.pickedItem = this.currentItem.slots[k];
						if (this.pickedItem != null && this.pickedItem.attached) {
							this.itemList.addElement(this.pickedItem);
						}
					}
				}
				else if (this.listMode == 0) {
					this.currentItem = this.ownerItem;
					for (int l = 0; l < canvas.gemItems.size(); ++l) {
						this.pickedItem = (Item) canvas.gemItems.elementAt(l);
						if (!this.pickedItem.attached) {
							this.itemList.addElement(this.pickedItem);
						}
					}
				}
				canvas.loaderScreen.requestTiles(220, 261);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				// An empty list shows a message instead of a gem and skips the tip.
				if (this.itemList.size() == 0) {
					this.messageMode = 0;
					return;
				}
				// Keeps the remembered index inside the list; with 3 entries and listIndex 4, the
				// index becomes 2.
				if (this.listIndex >= this.itemList.size() - 1) {
					this.listIndex = this.itemList.size() - 1;
				}
				this.loadSelectedItem();
				if (canvas.tipsShown[14] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[14] = 1;
					canvas.inspectedUnit = null;
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 14;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 15: {
				this.messageMode = -1;
				canvas.loaderScreen.requestTiles(276, 276);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(220, 261);
				canvas.loaderScreen.requestTiles(205, 219);
				canvas.loaderScreen.enterScreen();
				this.arrowBlink = 0;
				break;
			}
			case 16: {
				this.animTimer = 0;
				this.shakeOffset = 0;
				// Places the marker on the current town spot before the first frame.
				this.markerX = Constants.townPointerPositions[this.cursor][0];
				this.markerY = Constants.townPointerPositions[this.cursor][1];
				canvas.loaderScreen.requestTiles(13, 15);
				canvas.loaderScreen.requestTiles(277, 277);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(220, 261);
				canvas.loaderScreen.requestTiles(8, 11);
				canvas.loaderScreen.requestTiles(16, 25);
				canvas.loaderScreen.enterScreen();
				if (canvas.tipsShown[15] == 0 && canvas.systemSettings[3] != 0) {
					canvas.tipsShown[15] = 1;
					canvas.inspectedUnit = null;
					// Paints the town once into the buffer and filters it before the tip opens.
					// screenLoaded is set only for that paint, so that paint draws instead of
					// reloading.
					canvas.bufferGraphics.setClip(0, 0, 128, 160);
					this.screenLoaded = true;
					this.paint(canvas.bufferGraphics);
					canvas.applyColorFilter(canvas.bufferGraphics, 6, 6, 6, 60);
					this.screenLoaded = false;
					canvas.tipScreen.sceneId = 15;
					canvas.tipScreen.enterScreen();
					return;
				}
				break;
			}
			case 18: {
				canvas.loaderScreen.requestTiles(220, 261);
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.requestTiles(16, 25);
				canvas.loaderScreen.requestTiles(8, 11);
				canvas.loaderScreen.requestTiles(278, 279);
				canvas.loaderScreen.enterScreen();
				// Starts on the first party member; with no members the screen leaves at once.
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
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				break;
			}
			case 21: {
				canvas.loaderScreen.requestTiles(3, 11);
				if (this.rewardsShown) {
					canvas.loaderScreen.requestTiles(170, 170);
				}
				canvas.loaderScreen.enterScreen();
				break;
			}
			case 22: {
				canvas.loaderScreen.requestTiles(3, 11);
				canvas.loaderScreen.enterScreen();
				this.cursor = 0;
				this.loadMessages();
				break;
			}
		}
		this.screenLoaded = true;
	}

	/**
	 * Undoes loadScreen: releases the same tile ranges and drops large text arrays. releaseTiles
	 * only marks images; they are freed the next time the loader runs, and a screen that requests
	 * the same range before then keeps them loaded.
	 */
	public final void unloadScreen() {
		switch (this.screenType) {
			case 0: {
				canvas.loaderScreen.releaseTiles(12, 12);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 1: {
				canvas.loaderScreen.releaseTiles(13, 15);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 2: {
				// Saves the volume and tip choices when the settings screen closes.
				canvas.saveSystemRecord();
				canvas.loaderScreen.releaseTiles(12, 12);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 3: {
				canvas.loaderScreen.releaseTiles(12, 12);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 4: {
				canvas.loaderScreen.releaseTiles(12, 12);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 5: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				// Reopens the canvas command menu if one was active for a selected unit.
				if (canvas.commandMenu != null && canvas.selectedUnit != null) {
					canvas.openMenu();
				}
				break;
			}
			case 6: {
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(16, 25);
				this.pageData = null;
				break;
			}
			case 7: {
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(16, 25);
				break;
			}
			case 8: {
				// Restores the empty range and zero counts so the next batch of requests starts
				// fresh.
				this.minTileIndex = 279;
				this.maxTileIndex = 0;
				this.pendingTileCount = 0;
				this.loadedCount = 0;
				break;
			}
			case 9: {
				canvas.loaderScreen.releaseTiles(3, 11);
				this.slotInfoLabels = null;
				this.slotThumbnail = null;
				break;
			}
			case 10: {
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 11: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 12: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 13: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(220, 261);
				canvas.loaderScreen.releaseTiles(205, 219);
				canvas.player.stats.clearUnusedAbilities();
				this.nameLines = null;
				this.valueLines = null;
				this.newValueLines = null;
				this.trendLines = null;
				break;
			}
			case 14: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(220, 261);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 15: {
				this.cursor = 0;
				canvas.loaderScreen.releaseTiles(276, 276);
				canvas.loaderScreen.releaseTiles(220, 261);
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(220, 261);
				canvas.loaderScreen.releaseTiles(205, 219);
				this.nameLines = null;
				this.valueLines = null;
				this.newValueLines = null;
				this.trendLines = null;
				break;
			}
			case 16: {
				this.cursor = 0;
				canvas.loaderScreen.releaseTiles(13, 15);
				canvas.loaderScreen.releaseTiles(277, 277);
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(220, 261);
				canvas.loaderScreen.releaseTiles(8, 11);
				canvas.loaderScreen.releaseTiles(16, 25);
				break;
			}
			case 18: {
				this.pageData = null;
				canvas.loaderScreen.releaseTiles(220, 261);
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(8, 11);
				canvas.loaderScreen.releaseTiles(278, 279);
				break;
			}
			case 19: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				break;
			}
			case 20: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				canvas.loaderScreen.releaseTiles(220, 261);
				// Copies the effective values of stats 9 to 13 into each party member's base
				// stats, then derives the effective stats again from the member's two items.
				this.cursor = -2;
				for (int i = 0; i < canvas.activeParty.size(); ++i) {
					final Unit unit = (Unit) canvas.activeParty.elementAt(i);
					for (int n = 9; n <= 13; ++n) {
						unit.stats.stats[n] = unit.effectiveStats.stats[n];
					}
					unit.effectiveStats = unit.stats.derive(unit, unit.primaryItem, unit.secondaryItem);
				}
				this.itemList.removeAllElements();
				this.nameLines = null;
				this.valueLines = null;
				this.newValueLines = null;
				this.trendLines = null;
				break;
			}
			case 21: {
				canvas.loaderScreen.releaseTiles(3, 11);
				// Tile 170 was only requested while rewards were shown, so it is only released in
				// that case.
				if (this.rewardsShown) {
					canvas.loaderScreen.releaseTiles(170, 170);
				}
				this.textRows = null;
				this.valueLines = null;
				break;
			}
			case 22: {
				canvas.loaderScreen.releaseTiles(16, 25);
				canvas.loaderScreen.releaseTiles(3, 11);
				this.textRows = null;
				break;
			}
		}
		this.screenLoaded = false;
	}

	/**
	 * Opens a screen: resets its per-visit state, pushes it onto the canvas screen stack
	 * (leaveScreen later removes it) and loads it.
	 */
	public final void enterScreen() {
		switch (this.screenType) {
			case 0: {
				this.cursor = 0;
				final int cursor = this.cursor;
				this.menuLabelIndex = cursor;
				this.lastCursor = cursor;
				this.prevMenuLabelIndex = cursor;
				break;
			}
			case 1: {
				// Opening the world map first leaves every stacked screen, always taking the
				// bottom one because each leaveScreen removes its screen from the stack, and then
				// leaves the game state.
				while (canvas.screenStack.size() > 0) {
					((GameScreen) canvas.screenStack.elementAt(0)).leaveScreen();
				}
				canvas.leaveGameState();
				break;
			}
			case 5: {
				this.cursor = 0;
				break;
			}
			case 12: {
				// The skill screen starts on member choice, with the party copied into itemList in
				// party order.
				this.showingResult = false;
				this.cursor = -2;
				this.memberIndex = 0;
				this.itemList.removeAllElements();
				for (int i = 0; i < canvas.activeParty.size(); ++i) {
					final Unit unit = (Unit) canvas.activeParty.elementAt(i);
					this.itemList.addElement(unit);
				}
				break;
			}
			case 13: {
				this.itemIndex = 0;
				this.actionIndex = 0;
				this.messageMode = -1;
				this.itemList.removeAllElements();
				// The inventory lists the party's equipment; with none, it starts in message mode.
				for (int i = 0; i < canvas.equipmentItems.size(); ++i) {
					this.itemList.addElement(canvas.equipmentItems.elementAt(i));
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
		// screenLoaded is cleared before loadScreen, so a screen that returns early for a tip is
		// reloaded on its next paint.
		this.screenLoaded = false;
		canvas.screenStack.addElement(this);
		this.loadScreen();
	}

	/**
	 * Closes the screen: runs type-specific exit steps, then unloads the screen and removes it
	 * from the stack.
	 */
	public final void leaveScreen() {
		switch (this.screenType) {
			case 3: {
				canvas.endTriggered = false;
				break;
			}
			case 5: {
				this.unloadScreen();
				canvas.screenStack.removeElement(this);
				// Leaving the pause menu also leaves every screen below it except the world map
				// (type 1) and the town (type 16), walking from the top of the stack down.
				for (int i = canvas.screenStack.size() - 1; i >= 0; --i) {
					final GameScreen gameScreen = (GameScreen) canvas.screenStack.elementAt(i);
					if (gameScreen.screenType != 1 && gameScreen.screenType != 16) {
						gameScreen.leaveScreen();
					}
				}
				break;
			}
			case 6: {
				this.pageData = null;
				// Dialog scene 80 is followed directly by scene 81.
				if (this.sceneId == 80) {
					canvas.dialogScreen.sceneId = 81;
					canvas.dialogScreen.enterScreen();
				}
				break;
			}
		}
		this.unloadScreen();
		canvas.screenStack.removeElement(this);
	}

	/**
	 * Called for each frame. A screen whose resources are not loaded spends the frame loading
	 * them; otherwise frameCounter advances, which drives the arrow bounce, and paintScreen draws.
	 */
	public final void paint(final Graphics graphics) {
		if (!this.screenLoaded) {
			this.loadScreen();
			return;
		}
		this.frameCounter++;
		this.paintScreen(graphics);
	}

	/**
	 * Draws the screen for its type. Most overlay screens first copy canvas.backBuffer and then
	 * draw text, pointers, arrows and soft-key icons on top; several cases set canGoLeft,
	 * canGoRight and the blocked flags just before drawScrollArrows reads them.
	 */
	public final void paintScreen(final Graphics graphics) {
		BitmapFont.setGraphics(graphics);
		switch (this.screenType) {
			case 0: {
				graphics.setClip(0, 0, 128, 160);
				this.paintBackground(graphics);
				// Clips to the label strip. Tile 3 stacks the labels 20 pixels apart, so a y
				// offset of -20 * index brings one label into the window; the outgoing label is
				// drawn at prevSlideX while the new one slides in.
				graphics.setClip(18, 140, 92, 20);
				graphics.drawImage(canvas.tileImages[3], 18 + this.slideX, 140 - 20 * this.menuLabelIndex, 20);
				graphics.drawImage(canvas.tileImages[3], 18 + this.prevSlideX, 140 - 20 * this.prevMenuLabelIndex, 20);
				this.drawScrollArrows(graphics, 13, 150, 100, true);
				return;
			}
			case 1: {
				++this.animTick;
				graphics.setClip(0, 0, 128, 160);
				this.paintBackground(graphics);
				// Each open location gets a marker: tile 259 for the hovered point when it is not
				// where the party stands, tile 258 otherwise.
				for (int j = 0; j < canvas.openLocations.length; ++j) {
					if (canvas.openLocations[j] != 0) {
						if (this.hoverPos == j && this.hoverPos != this.committedPos) {
							graphics.drawImage(canvas.tileImages[259], 0 + this.mapPoints[j][0] - 2, 0 + this.mapPoints[j][1] - 2, 0);
						}
						else {
							graphics.drawImage(canvas.tileImages[258], 0 + this.mapPoints[j][0] - 2, 0 + this.mapPoints[j][1] - 2, 0);
						}
					}
				}
				// At rest, the party image stands on the committed point and the pointer bobs
				// beside the hovered point.
				if (!this.moving) {
					graphics.drawImage(canvas.tileImages[15], this.mapPoints[this.committedPos][0] + 0 - 5, 0 + this.mapPoints[this.committedPos][1] - 9, 3);
					graphics.drawImage(canvas.tileImages[14], this.mapPoints[this.hoverPos][0] + 0 + 10 + this.animTick / 6 % 2, 0 + this.mapPoints[this.hoverPos][1] - 3 - this.animTick / 6 % 2, 33);
				}
				else if (this.moveTimer <= 10) {
					// Moves linearly over ten steps: from (10, 42) to (60, 26) at moveTimer 5, dx
					// = 50 * 5 / 10 = 25 and dy = -16 * 5 / 10 = -8. committedPos still equals
					// moveFrom during the move, so its y is the start y.
					final int dx = (this.mapPoints[this.moveTo][0] - this.mapPoints[this.moveFrom][0]) * this.moveTimer / 10;
					final int dy = (this.mapPoints[this.moveTo][1] - this.mapPoints[this.moveFrom][1]) * this.moveTimer / 10;
					graphics.drawImage(canvas.tileImages[15], 0 + this.mapPoints[this.moveFrom][0] + dx - 5, 0 + this.mapPoints[this.committedPos][1] + dy - 9, 3);
				}
				else {
					// From step 11 to step 15 the party image waits on the destination.
					graphics.drawImage(canvas.tileImages[15], this.mapPoints[this.moveTo][0] + 0 - 5, 0 + this.mapPoints[this.moveTo][1] - 9, 3);
				}
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 132, 128, 28);
				graphics.setColor(87, 76, 65);
				graphics.drawRect(0, 132, 128, 27);
				textRenderer.drawEncoded(this.strings.mapPointNames[this.hoverPos], 64, 138, 17);
				this.drawSoftKeyIcons(graphics, 0, 1, false);
				return;
			}
			case 2: {
				++this.frameTick;
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				canvas.gameFont.getEncodedWidth(this.strings.settingsLabels[2]);
				final int labelWidth = canvas.gameFont.getEncodedWidth(this.strings.settingsLabels[1]);
				graphics.drawImage(canvas.tileImages[6], 15 - this.frameTick / 6 % 2, 53 + this.cursor * canvas.gameFont.getLineHeight() - 3, 24);
				textRenderer.drawEncoded(this.strings.settingsLabels[3], 17, 53, 20);
				graphics.setColor(180, 125, 125);
				graphics.drawRect(65, 55, 50, 10);
				// The fill grows with the volume (60 fills 60 * 50 / 100 = 30 of the 50 pixels),
				// and its green component rises with the value.
				graphics.setColor(80, 45 + canvas.systemSettings[2] * 2, 130);
				graphics.fillRect(66, 56, canvas.systemSettings[2] * 50 / 100, 9);
				textRenderer.drawEncoded(this.strings.settingsLabels[4], 17, 53 + textRenderer.getLineHeight(), 20);
				if (canvas.systemSettings[3] != 0) {
					canvas.gameFont.drawEncoded(this.strings.settingsLabels[0], 82, 53 + canvas.gameFont.getLineHeight(), 17);
				}
				else {
					canvas.gameFont.drawEncoded(this.strings.settingsLabels[1], 82, 53 + canvas.gameFont.getLineHeight(), 17);
				}
				switch (this.cursor) {
					case 0: {
						// The right arrow hides above 90 and the left one below 10, which covers
						// the clamped ends 100 and 0.
						if (canvas.systemSettings[2] > 90) {
							this.canGoRight = false;
						}
						else {
							this.canGoRight = true;
						}
						if (canvas.systemSettings[2] < 10) {
							this.canGoLeft = false;
						}
						else {
							this.canGoLeft = true;
						}
						this.drawScrollArrows(graphics, 62, 60, 55, false);
						break;
					}
					case 1: {
						// The tips toggle shows only the arrow that points toward the other state.
						if (canvas.systemSettings[3] != 0) {
							this.canGoRight = false;
							this.canGoLeft = true;
						}
						else {
							this.canGoRight = true;
							this.canGoLeft = false;
						}
						this.drawScrollArrows(graphics, 73, 53 + this.cursor * canvas.gameFont.getLineHeight() + canvas.gameFont.getLineHeight() / 2, labelWidth, false);
						break;
					}
				}
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				return;
			}
			case 3: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				// During the ending the text rises one pixel per call as animTimer grows, and the
				// arrows and soft keys are hidden.
				if (canvas.endTriggered) {
					textRenderer.drawLines(this.textRows, 64, 18, this.textViewHeight, this.textOffset - this.animTimer, 1, true);
					return;
				}
				textRenderer.drawLines(this.textRows, 64, 18, this.textViewHeight, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 18, this.textViewHeight, false);
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				return;
			}
			case 4: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				textRenderer.drawLines(this.textRows, 64, 18, this.textViewHeight, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 18, this.textViewHeight, false);
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				return;
			}
			case 5: {
				++this.frameTick;
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				graphics.drawImage(canvas.tileImages[6], 64 - canvas.gameFont.getEncodedWidth(this.strings.menuItems[this.cursor]) / 2 - this.frameTick / 6 % 2 - 3, 13 + this.cursor * canvas.gameFont.getLineHeight() - 3, 24);
				final int length = this.strings.menuItems.length;
				final byte[] comboDone = canvas.comboDone;
				// The last menu entry is drawn only once comboDone[3] is nonzero; until then the
				// loop stops one entry earlier.
				final int lastItem = length - ((comboDone[3] != 0) ? 1 : 2);
				for (int i = 0; i <= lastItem; ++i) {
					canvas.gameFont.drawEncoded(this.strings.menuItems[i], 64, 13 + i * textRenderer.getLineHeight(), 5);
				}
				this.drawSoftKeyIcons(graphics, 0, 1, false);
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
				// The portrait and name come from the speaker of the current page; the portrait is
				// clipped to the 40-pixel box and anchored at its bottom.
				graphics.drawImage(canvas.tileImages[Constants.speakerPortraits[Constants.pageSpeakers[this.sceneId][this.pageIndex]]], 0, 160, 36);
				textRenderer.drawEncoded(this.strings.speakerNames[Constants.pageSpeakers[this.sceneId][this.pageIndex]], 42, 108, 0);
				// Three rows are visible. pageScroll counts rows, so the text shifts up by
				// pageScroll line heights.
				textRenderer.drawLines(this.pageData[this.pageIndex], 42, 118, 3 * textRenderer.getLineHeight(), 0 - textRenderer.getLineHeight() * this.pageScroll, 0, true);
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				return;
			}
			case 7: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				canvas.gameFont.drawLines(this.textRows, 64, 13, this.textViewHeight, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 13, this.textViewHeight, false);
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				return;
			}
			case 8: {
				// The bar width interpolates from progress to maxProgress by the loaded fraction:
				// with progress 0, maxProgress 100 and 5 of 20 tiles loaded, the width is 128 * 25
				// / 100 - 6 = 26 pixels.
				if (!this.showProgressBar) {
					return;
				}
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 140, 128, 21);
				graphics.setColor(33, 33, 16);
				graphics.fillRect(2, 142, 124, 16);
				graphics.setColor(82, 85, 65);
				graphics.fillRect(3, 143, 128 * ((this.maxProgress - this.progress) * this.loadedCount / this.pendingTileCount + this.progress) / 100 - 6, 14);
				return;
			}
			case 9: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				// In message mode (battle) only the message text and the right soft key are drawn.
				if (this.messageMode >= 0) {
					switch (this.messageMode) {
						case 0: {
							textRenderer.drawString("" + this.strings.messageTexts[6], 64, 70, 3);
							this.drawSoftKeyIcons(graphics, -1, 1, true);
							break;
						}
					}
					return;
				}
				this.drawSoftKeyIcons(graphics, 0, 1, true);
				// An overwrite question replaces the slot details until it is answered.
				if (this.confirmingOverwrite) {
					textRenderer.drawString("" + this.strings.generalTexts[1], 64, 80, 3);
					textRenderer.drawString("" + this.strings.generalTexts[2], 64, 95, 3);
					return;
				}
				// An empty slot shows the row labels with dashes; an occupied one shows its
				// 42-pixel-wide thumbnail and five summary lines, right-aligned.
				if (this.slotThumbnail == null) {
					graphics.setClip(0, 0, 128, 160);
					for (int i = 0; i < this.strings.saveSlotLabels.length; ++i) {
						textRenderer.drawString("" + this.strings.saveSlotLabels[i], 0, 60 + i * 13, 0);
					}
					textRenderer.drawString("-", 55, 60, 0);
					textRenderer.drawString("-", 55, 73, 0);
					textRenderer.drawString("-", 55, 86, 0);
					textRenderer.drawString("-", 55, 99, 0);
					textRenderer.drawString("-", 55, 111, 0);
				}
				else {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawRGB(this.slotThumbnail, 0, 42, 3, 3, 42, 54, false);
					for (int i = 0; i < this.strings.saveSlotLabels.length; ++i) {
						textRenderer.drawString("" + this.strings.saveSlotLabels[i], 0, 60 + i * 13, 0);
					}
					textRenderer.drawString("" + this.slotInfoLabels[0], 125, 60, 8);
					textRenderer.drawString("" + this.slotInfoLabels[4], 125, 73, 8);
					textRenderer.drawString("" + this.slotInfoLabels[2], 125, 86, 8);
					textRenderer.drawString("" + this.slotInfoLabels[3], 125, 99, 8);
					textRenderer.drawString("" + this.slotInfoLabels[1], 125, 112, 8);
				}
				textRenderer.drawString(this.strings.generalTexts[0] + (this.selectedSlot + 1), 64, 145, 17);
				// Blocks the arrow at either end of the five slots, which the always flag would
				// otherwise show.
				if (this.selectedSlot == 0) {
					this.leftBlocked = true;
				}
				else if (this.selectedSlot == 4) {
					this.rightBlocked = true;
				}
				this.drawScrollArrows(graphics, 40, 151, 47, true);
				return;
			}
			case 10: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				if (this.slotThumbnail == null) {
					graphics.setClip(0, 0, 128, 160);
					for (int i = 0; i < this.strings.saveSlotLabels.length; ++i) {
						textRenderer.drawString("" + this.strings.saveSlotLabels[i], 0, 60 + i * 13, 0);
					}
					textRenderer.drawString("-", 55, 60, 0);
					textRenderer.drawString("-", 55, 73, 0);
					textRenderer.drawString("-", 55, 86, 0);
					textRenderer.drawString("-", 55, 99, 0);
					textRenderer.drawString("-", 55, 111, 0);
				}
				else {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawRGB(this.slotThumbnail, 0, 42, 3, 3, 42, 54, false);
					for (int i = 0; i < this.strings.saveSlotLabels.length; ++i) {
						textRenderer.drawString("" + this.strings.saveSlotLabels[i], 0, 60 + i * 13, 0);
					}
					textRenderer.drawString("" + this.slotInfoLabels[0], 125, 60, 8);
					textRenderer.drawString("" + this.slotInfoLabels[4], 125, 73, 8);
					textRenderer.drawString("" + this.slotInfoLabels[2], 125, 86, 8);
					textRenderer.drawString("" + this.slotInfoLabels[3], 125, 99, 8);
					textRenderer.drawString("" + this.slotInfoLabels[1], 125, 112, 8);
				}
				textRenderer.drawString(this.strings.generalTexts[0] + (this.selectedSlot + 1), 64, 145, 17);
				// The load screen blocks at saveSlotCount - 1 rather than at a fixed index.
				if (this.selectedSlot == 0) {
					this.leftBlocked = true;
				}
				else if (this.selectedSlot == this.saveSlotCount - 1) {
					this.rightBlocked = true;
				}
				this.drawScrollArrows(graphics, 40, 151, 47, true);
				this.drawSoftKeyIcons(graphics, 0, 1, true);
				return;
			}
			case 11: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				// Quest blocks: title, subtitle and the wrapped body.
				canvas.gameFont.drawEncoded(this.pageData[0][0], 64, 10, 17);
				canvas.gameFont.drawEncoded(this.pageData[1][0], 64, 20, 17);
				canvas.gameFont.drawLines(this.pageData[2], 64, 35, 160, 0, 1, true);
				if (this.itemList.size() > 0) {
					canvas.gameFont.drawEncoded(this.counterText, 64, 0, 17);
				}
				// Arrows appear only with two or more quests and are blocked at the ends.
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
				// questTab is 1 or 2, so one is subtracted to index the tab names from zero.
				canvas.gameFont.drawEncoded(this.strings.questTabNames[this.questTab - 1], 64, 138, 17);
				this.drawVerticalArrows(graphics, 64, 141, 9, true);
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				return;
			}
			case 12: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				graphics.setClip(5, 10, 40, 52);
				graphics.drawImage(canvas.tileImages[Constants.kindPortraits[this.selectedMember.kind]], 5, 10, 0);
				canvas.gameFont.drawString(this.strings.skillLabels[5] + this.selectedMember.stats.stats[7] + "/" + this.expNeeded, 50, 10, 0);
				graphics.setClip(0, 0, 128, 160);
				graphics.setColor(255, 238, 170);
				graphics.drawRect(50, 22, 70, 10);
				graphics.fillRect(50, 22, this.expBarWidth, 10);
				canvas.gameFont.drawString(this.strings.skillLabels[6], 50, 34, 0);
				canvas.gameFont.drawString("" + (this.selectedMember.stats.stats[8] + 1), 95, 34, 0);
				// Shows the confirmation text while animTimer is still counting down, then returns
				// to the help rows.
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
				// Member arrows during member choice and category arrows while browsing; in edit
				// mode the page case below sets them.
				if (this.cursor == -2) {
					this.canGoLeft = this.memberIndex > 0;
					this.canGoRight = this.memberIndex < this.itemList.size() - 1;
					this.drawScrollArrows(graphics, 5, 35, 39, false);
				}
				if (this.cursor == -1) {
					this.canGoLeft = this.categoryIndex > 0;
					this.canGoRight = this.categoryIndex < this.categorySkills.length - 1;
					this.drawScrollArrows(graphics, 60, 57, 62, false);
				}
				switch (this.categoryIndex) {
					case 0: {
						canvas.gameFont.drawEncoded(this.strings.attributeTitles[0], 87, 50, 17);
						canvas.gameFont.drawString(this.strings.skillLabels[7], 20, 110, 0);
						canvas.gameFont.drawString("" + this.selectedMember.attributePoints, 90, 110, 0);
						// Five attribute rows for stats 9 to 13: the base value, a trend mark from
						// generalTexts[74] (third character when equal, first when the effective
						// value is higher, second when lower) and the effective value.
						for (int row = 0; row < 5; ++row) {
							final int baseValue = this.selectedMember.stats.stats[9 + row];
							final int effectiveValue = this.selectedMember.effectiveStats.stats[9 + row];
							canvas.gameFont.drawString(this.strings.skillLabels[row], 10, 65 + row * 9, 0);
							canvas.gameFont.drawString("" + baseValue, 75, 65 + row * 9, 8);
							canvas.gameFont.drawString((baseValue == effectiveValue) ? "" + this.strings.generalTexts[74].charAt(2) : ((baseValue < effectiveValue) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1)), 90, 65 + row * 9, 1);
							canvas.gameFont.drawString("" + effectiveValue, 110, 65 + row * 9, 8);
						}
						// While editing, right needs spare points and left only undoes raises made
						// since editing began, so a stat never drops below its saved value.
						if (this.cursor >= 0) {
							this.canGoRight = this.selectedMember.attributePoints > 0;
							this.canGoLeft = this.savedStats[this.cursor] < this.selectedMember.stats.stats[9 + this.cursor];
							this.drawScrollArrows(graphics, 65, 72 + this.cursor * 9, 11, false);
							graphics.setClip(0, 0, 128, 160);
							graphics.drawImage(canvas.tileImages[6], -10, 72 + (this.cursor - 1) * 9, 0);
						}
						break;
					}
					default: {
						// Skill page: skillTextRanges gives the title text index and the number of
						// detail rows that follow; the level shown is the stored stat minus one.
						final int firstText = skillTextRanges[this.categorySkills[this.categoryIndex]][0];
						final int lastText = firstText + skillTextRanges[this.categorySkills[this.categoryIndex]][1];
						final int level = this.selectedMember.stats.stats[40 + this.categorySkills[this.categoryIndex]] - 1;
						canvas.gameFont.drawEncoded(this.strings.skillTexts[firstText], 87, 50, 17);
						textRenderer.drawString("[+" + this.selectedMember.skillPoints + "]", 85, 70, 0);
						canvas.gameFont.drawString("" + level, 70, 70, 0);
						textRenderer.drawEncoded(this.strings.miscLabels[5], 20, 70, 0);
						int row = 0;
						for (int text = firstText + 1; text <= lastText; ++text) {
							textRenderer.drawEncoded(this.strings.skillTexts[text], 20, 81 + row * 11, 0);
							// Each detail row shows the level divided by the row number, so level
							// 6 gives 6, 3 and 2; negative values are drawn as a dash.
							final int value = level / (row + 1);
							canvas.gameFont.drawString((value < 0) ? "-" : "" + value, 127, 81 + row * 11, 24);
							++row;
						}
						if (this.cursor >= 0) {
							final int statIndex = this.categorySkills[this.categoryIndex] + 40;
							// A skill can rise while points remain and its stored value is below
							// 25; it can only drop back as far as the value saved when editing
							// began.
							this.canGoRight = this.selectedMember.skillPoints > 0 && this.selectedMember.stats.stats[statIndex] < 25;
							this.canGoLeft = this.selectedMember.stats.stats[statIndex] > this.savedStats[0];
							this.drawScrollArrows(graphics, 68, 77, 10, false);
							graphics.setClip(0, 0, 128, 160);
							graphics.drawImage(canvas.tileImages[6], 0, 77 + this.cursor * 11, 0);
						}
						break;
					}
				}
				this.drawSoftKeyIcons(graphics, 0, 1, true);
				return;
			}
			case 13: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				this.drawSoftKeyIcons(graphics, 0, 1, false);
				if (this.messageMode != -1) {
					textRenderer.drawString(this.strings.messageTexts[4], 64, 80, 3);
					return;
				}
				// The member is looked up on every frame from the item's owner character and is
				// null when no party member matches.
				this.selectedMember = canvas.findPartyUnit(this.currentItem.ownerCharacterId());
				this.drawScrollArrows(graphics, 7, 8, 110, false);
				canvas.gameFont.drawString("" + (this.itemIndex + 1) + "/" + this.itemList.size(), 100, 17, 8);
				textRenderer.drawString(this.strings.itemNames[this.currentItem.typeId], 64, 1, 17);
				if (this.selectedMember != null) {
					graphics.setClip(90, 30, 20, 20);
					graphics.drawImage(canvas.tileImages[Constants.spriteData[this.selectedMember.kind][9]], 90, 30, 0);
					// Tightens the row spacing for the four comparison columns and restores it
					// afterwards.
					textRenderer.lineSpacing = -5;
					if (this.nameLines != null) {
						textRenderer.drawLines(this.nameLines, 0, 63, 100, 0, 0, true);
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
				if (this.actionIndex >= 0) {
					graphics.setClip(0, 0, 128, 160);
					// actionIndex -1 means the item has no actions, and then no pointer is drawn.
					graphics.drawImage(canvas.tileImages[6], 0 - this.blinkTick / 5 * 2, 128 + this.actionIndex * 8 - 11, 0);
				}
				for (int i = 0; i < this.currentItem.actions.length; ++i) {
					canvas.gameFont.drawEncoded(this.strings.itemActionLabels[this.currentItem.actions[i]], 20, 120 + i * 8, 0);
				}
				this.currentItem.draw(graphics, 10, 15, canvas);
				// A green frame marks an item the member already wears: category 0 in the
				// secondary slot, category 1 in the primary slot.
				if (this.selectedMember != null && ((this.currentItem.itemCategory == 0 && this.currentItem == this.selectedMember.secondaryItem) || (this.currentItem.itemCategory == 1 && this.currentItem == this.selectedMember.primaryItem))) {
					graphics.setClip(0, 0, 128, 160);
					graphics.setColor(63, 255, 17);
					graphics.drawRect(10, 15, 49, 49);
					return;
				}
				break;
			}
			case 14: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				this.drawSoftKeyIcons(graphics, 0, 1, false);
				if (this.messageMode != -1) {
					textRenderer.drawString(this.strings.messageTexts[1], 64, 80, 3);
					return;
				}
				graphics.setClip(16, 16, 16, 16);
				this.pickedItem.draw(graphics, 0, 12, canvas);
				canvas.gameFont.drawString(this.strings.itemNames[this.pickedItem.typeId], 5, 10, 0);
				canvas.gameFont.drawString("" + (this.listIndex + 1), 20, 0, 8);
				canvas.gameFont.drawString(" / " + this.itemList.size(), 20, 0, 0);
				// The left and right arrows follow the position in the gem list.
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
				// Message 0, set when the buy or sell list is empty, uses text 2 plus the cursor;
				// message 1 uses text 5.
				if (this.messageMode >= 0) {
					switch (this.messageMode) {
						case 0: {
							textRenderer.drawString("" + this.strings.messageTexts[2 + this.cursor], 50, 80, 3);
							return;
						}
						case 1: {
							textRenderer.drawString("" + this.strings.messageTexts[5], 50, 80, 3);
							return;
						}
					}
				}
				// Before a list is opened, the shop shows its picture and two choices: cursor 0
				// buys and cursor 1 sells, as the price code below shows.
				if (!this.detailOpen) {
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(canvas.tileImages[276], 0, 0, 0);
					for (int i = 0; i < 2; ++i) {
						textRenderer.drawString("" + this.strings.shopLabels[i], 25, 90 + 15 * i, 0);
					}
					++this.arrowBlink;
					if (this.arrowBlink >= 10) {
						this.arrowBlink = 0;
					}
					graphics.setClip(0, 0, 128, 160);
					graphics.drawImage(canvas.tileImages[6], 5 - this.arrowBlink / 5 * 2, 87 + 15 * this.cursor, 0);
					this.drawSoftKeyIcons(graphics, 0, 1, false);
					return;
				}
				if (this.selectedMember != null) {
					if (this.currentItem.typeId <= 35) {
						graphics.setClip(52, 57, 20, 20);
						graphics.drawImage(canvas.tileImages[Constants.spriteData[this.selectedMember.kind][9]], 52, 57, 0);
					}
				}
				else if (this.currentItem.typeId <= 35) {
					textRenderer.drawString(this.strings.messageTexts[7], 64, 95, 1);
				}
				// Gems have description rows; equipment shows the comparison columns built by
				// loadShopItem.
				if (this.textRows != null) {
					textRenderer.drawLines(this.textRows, 0, 72, 100, 0, 0, true);
				}
				else {
					textRenderer.lineSpacing = -3;
					if (this.nameLines != null) {
						textRenderer.drawLines(this.nameLines, 2, 80, 100, 0, 0, true);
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
				if (this.shopItemIndex > 0) {
					this.canGoLeft = true;
				}
				else {
					this.canGoLeft = false;
				}
				if (this.shopItemIndex < this.itemList.size() - 1) {
					this.canGoRight = true;
				}
				else {
					this.canGoRight = false;
				}
				// The counter and arrows follow the position in the shop list.
				canvas.gameFont.drawString("" + (this.shopItemIndex + 1) + "/" + this.itemList.size(), 30, 1, 8);
				this.drawScrollArrows(graphics, 15, 20, 98, false);
				textRenderer.drawString(this.strings.itemNames[this.currentItem.typeId], 64, 13, 17);
				this.currentItem.draw(graphics, 0, 28, canvas);
				if (this.selectedMember != null && (this.currentItem == this.selectedMember.secondaryItem || this.currentItem == this.selectedMember.primaryItem)) {
					graphics.setClip(0, 28, 50, 50);
					graphics.setColor(0, 255, 0);
					graphics.drawRect(0, 28, 49, 49);
				}
				int price;
				// Buying costs the full value, and the confirm icon is hidden when the party
				// cannot pay. Selling pays half, rounded down, so a value of 75 gives 37.
				if (this.cursor == 0) {
					canvas.gameFont.drawString(this.strings.shopLabels[6], 64, 3, 1);
					price = this.currentItem.totalValue();
					if (this.currentItem.totalValue() > canvas.partyGold) {
						canvas.gameFont.drawString(this.strings.shopLabels[5], 64, 145, 1);
						this.drawSoftKeyIcons(graphics, -1, 1, false);
					}
					else {
						this.drawSoftKeyIcons(graphics, 0, 1, false);
					}
				}
				else {
					price = this.currentItem.totalValue() / 2;
					canvas.gameFont.drawString(this.strings.shopLabels[7], 64, 3, 1);
					this.drawSoftKeyIcons(graphics, 0, 1, false);
				}
				canvas.gameFont.drawString(this.strings.shopLabels[2], 80, 25, 0);
				canvas.gameFont.drawString(this.strings.shopLabels[3], 80, 50, 0);
				canvas.gameFont.drawString("" + canvas.partyGold, 118, 37, 8);
				canvas.gameFont.drawString("" + price, 118, 60, 8);
				return;
			}
			case 16: {
				// The marker moves 2 pixels up and right on frame 5 and returns on frame 10,
				// repeating every 10 frames.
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
				graphics.drawImage(canvas.tileImages[14], this.markerX + 0 + this.shakeOffset, this.markerY + 0 - this.shakeOffset, 36);
				textRenderer.drawEncoded(this.strings.townLabels[this.cursor], 64, 145, 17);
				this.drawSoftKeyIcons(graphics, 0, 1, false);
				return;
			}
			case 18: {
				graphics.setClip(0, 0, 128, 160);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 128, 160);
				// With no party member, the tavern draws only a black screen.
				if (this.focusedUnit == null) {
					return;
				}
				BitmapFont.setGraphics(graphics);
				this.drawSoftKeyIcons(graphics, 0, 1, true);
				graphics.setClip(0, 0, 128, 160);
				// Row labels are 23 pixels apart, and the red frame marks the highlighted row.
				for (int i = 0; i < this.rowCount; ++i) {
					textRenderer.drawString("" + this.strings.tavernLabels[i], 20, 0 + i * 23 + 5, 17);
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
				// Row 0 shows the scrollable rumour; row 1 shows generalTexts[17] only when no
				// event was pending.
				switch (this.rowIndex) {
					case 0: {
						BitmapFont.setGraphics(graphics);
						textRenderer.drawLines(this.pageData[0], 64, 67, this.textViewHeight, this.textOffset, 17, true);
						this.drawVerticalArrows(graphics, 64, 67, 82, false);
						this.drawSoftKeyIcons(graphics, -1, 1, false);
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
				// Teleport list of map points 1 to 12; cursor 0 stands for map point 1.
				graphics.drawImage(canvas.tileImages[6], 64 - canvas.gameFont.getEncodedWidth(this.strings.mapPointNames[this.cursor + 1]) / 2 - 3, 15 + this.cursor * 11 - 3, 24);
				for (int i = 0; i < 12; ++i) {
					canvas.gameFont.drawEncoded(this.strings.mapPointNames[i + 1], 64, 15 + 11 * i, 17);
				}
				this.drawSoftKeyIcons(graphics, 0, 1, true);
				return;
			}
			case 21: {
				int row = 0;
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				// The reward layout grows downward in 11-pixel rows: the picture takes three rows
				// when experience was gained, followed by the heading, experience, gold and, if
				// present, the scrollable list of names and counts.
				if (this.rewardsShown) {
					this.drawSoftKeyIcons(graphics, -1, 0, true);
					if (this.rewardExperience > 0) {
						graphics.setClip(0, 0, 128, 160);
						graphics.drawImage(canvas.tileImages[170], 64, 10, 3);
						row = 3;
					}
					textRenderer.drawString("" + this.strings.generalTexts[7], 64, row * 11, 17);
					++row;
					if (this.rewardExperience > 0) {
						textRenderer.drawString("" + this.strings.generalTexts[9], 20, row * 11, 0);
						textRenderer.drawString("" + this.rewardExperience, 108, row * 11, 24);
						++row;
					}
					if (this.rewardGold > 0) {
						textRenderer.drawString("" + this.strings.generalTexts[8], 20, row * 11, 0);
						textRenderer.drawString("" + this.rewardGold, 108, row * 11, 24);
						++row;
					}
					if (this.nameLines != null) {
						++row;
						textRenderer.drawString("" + this.strings.generalTexts[10], 20, row * 11, 0);
						++row;
						BitmapFont.setGraphics(graphics);
						textRenderer.drawLines(this.nameLines, 5, row * 11 + 7, this.textViewHeight, this.textOffset, 0, true);
						textRenderer.drawLines(this.valueLines, 118, row * 11 + 7, this.textViewHeight, this.textOffset, 24, true);
						this.drawVerticalArrows(graphics, 64, row * 11 + 7, this.textViewHeight, false);
						return;
					}
					break;
				}
				this.drawSoftKeyIcons(graphics, 0, 1, true);
				// Plain popup: its text with both soft keys.
				textRenderer.drawLines(this.textRows, 64, 80, 50, 0, 17, true);
				return;
			}
			case 22: {
				graphics.drawImage(canvas.backBuffer, 0, 0, 0);
				// Message number out of 17, with arrows for stepping between messages.
				textRenderer.drawString("" + (this.cursor + 1) + "/" + 17, 40, 0, 8);
				textRenderer.drawLines(this.textRows, 64, 13, this.textViewHeight, this.textOffset, 1, true);
				this.drawVerticalArrows(graphics, 64, 13, 133, false);
				this.drawScrollArrows(graphics, 17, 7, 29, false);
				this.drawSoftKeyIcons(graphics, -1, 1, false);
				break;
			}
		}
	}

	/**
	 * Reacts to the canvas key flags for the screen's type. Cases move cursors, edit party and
	 * shop data, or open and leave screens; a case that opens another screen usually clears
	 * screenLoaded first, so this screen reloads when it is shown again.
	 */
	public final void handleInput() {
		switch (this.screenType) {
			case 0: {
				// Input is accepted only after the previous slide has finished.
				if (canvas.leftJustPressed && this.slideX == 0) {
					this.lastCursor = this.cursor;
					--this.cursor;
					// Entry 3 is always skipped and the cursor wraps over 0 to 7. With no saved
					// slot (systemSettings[0] is -1), entries 1 and 2 are skipped too: left from 4
					// lands on 2 and then 0, and right from 0 lands on 1 and then 4.
					if (this.cursor == 3) {
						--this.cursor;
					}
					if (this.cursor < 0) {
						this.cursor = 7;
					}
					if (canvas.systemSettings[0] == -1 && this.cursor == 2) {
						this.cursor = 0;
					}
					this.slideX = -140;
					this.prevSlideX = 0;
				}
				if (canvas.rightJustPressed && this.slideX == 0) {
					this.lastCursor = this.cursor;
					++this.cursor;
					if (this.cursor == 3) {
						++this.cursor;
					}
					if (this.cursor > 7) {
						this.cursor = 0;
					}
					if (canvas.systemSettings[0] == -1 && this.cursor == 1) {
						this.cursor = 4;
					}
					this.slideX = 140;
					this.prevSlideX = 0;
				}
				this.menuLabelIndex = this.cursor;
				this.prevMenuLabelIndex = this.lastCursor;
				// Each call moves both labels 20 pixels, so a slide starting at 140 takes seven
				// calls.
				if (this.slideX > 0) {
					this.slideX -= 20;
					this.prevSlideX -= 20;
				}
				if (this.slideX < 0) {
					this.slideX += 20;
					this.prevSlideX += 20;
				}
				// Fire ends any slide and acts on the entry: start a new game, load records, or
				// open a child screen over a filtered copy of the menu; entry 7 quits.
				if (canvas.keyFire) {
					this.slideX = 0;
					this.prevSlideX = -140;
					switch (this.cursor) {
						case 0: {
							this.leaveScreen();
							canvas.resetState();
							canvas.enterGameState();
							break;
						}
						case 1: {
							this.leaveScreen();
							canvas.loadRecords();
							break;
						}
						case 2: {
							this.screenLoaded = false;
							// The menu background is painted into the canvas buffer graphics and
							// passed through applyColorFilter before the child screen is entered.
							this.paintBackground(canvas.bufferGraphics);
							canvas.applyColorFilter(canvas.bufferGraphics, 6, 6, 6, 60);
							canvas.loadGameScreen.enterScreen();
							break;
						}
						case 4: {
							this.screenLoaded = false;
							this.paintBackground(canvas.bufferGraphics);
							canvas.applyColorFilter(canvas.bufferGraphics, 2, 3, 1, 60);
							canvas.settingsScreen.enterScreen();
							break;
						}
						case 5: {
							this.screenLoaded = false;
							this.paintBackground(canvas.bufferGraphics);
							canvas.applyColorFilter(canvas.bufferGraphics, 2, 3, 1, 60);
							canvas.helpScreen.enterScreen();
							break;
						}
						case 6: {
							this.screenLoaded = false;
							this.paintBackground(canvas.bufferGraphics);
							canvas.applyColorFilter(canvas.bufferGraphics, 2, 3, 1, 60);
							canvas.creditsScreen.enterScreen();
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
				if (canvas.keyBack) {
					// Back paints the map into the buffer, filters it and opens the pause menu.
					this.paint(canvas.bufferGraphics);
					canvas.applyColorFilter(canvas.bufferGraphics, 6, 6, 6, 60);
					this.screenLoaded = false;
					canvas.pauseMenuScreen.enterScreen();
					return;
				}
				if (!this.moving) {
					if (!canvas.keySelect && !canvas.keyFire) {
						// the first three points are regions, the rest are four sub-points per region
						int group = (this.hoverPos < 3) ? this.hoverPos : ((this.hoverPos - 3) / 4);
						int sub = (this.hoverPos < 3) ? -1 : ((this.hoverPos - 3) % 4);
						// Up and down jump from a sub-point to its region when that region is
						// open, or from a region to the previous or next open region, wrapping
						// over 0 to 2; the loop needs at least one open region.
						if (canvas.upJustPressed) {
							if (sub != -1) {
								if (canvas.openLocations[group] != 0) {
									sub = -1;
								}
							}
							else {
								do {
									if (--group < 0) {
										group = 2;
									}
								} while (canvas.openLocations[group] == 0);
							}
							this.hoverPos = (sub == -1) ? group : (group * 4 + sub + 3);
							return;
						}
						if (canvas.downJustPressed) {
							if (sub != -1) {
								if (canvas.openLocations[group] != 0) {
									sub = -1;
								}
							}
							else {
								do {
									if (++group > 2) {
										group = 0;
									}
								} while (canvas.openLocations[group] == 0);
							}
							this.hoverPos = (sub == -1) ? group : (group * 4 + sub + 3);
							return;
						}
						// Left and right step through all thirteen points, wrapping and skipping
						// closed ones.
						if (canvas.leftJustPressed) {
							do {
								--this.hoverPos;
								if (this.hoverPos < 0) {
									this.hoverPos = 12;
								}
							} while (canvas.openLocations[this.hoverPos] == 0);
							return;
						}
						if (canvas.rightJustPressed) {
							do {
								++this.hoverPos;
								if (this.hoverPos >= 13) {
									this.hoverPos = 0;
								}
							} while (canvas.openLocations[this.hoverPos] == 0);
							return;
						}
						break;
					}
					// Fire or select starts travel; choosing the current point starts at step 10,
					// so only the short wait before the commit remains.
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
				// Travel ends after step 15. Point 0 opens the town screen; any other point enters
				// location hoverPos - 1, using the third mapPoints value as its entry point.
				++this.moveTimer;
				if (this.moveTimer > 15) {
					this.committedPos = this.moveTo;
					this.moving = false;
					this.moveTimer = 0;
					if (this.hoverPos >= 1) {
						canvas.currentLocation = this.hoverPos - 1;
						canvas.entryPoint = this.mapPoints[this.hoverPos][2];
						canvas.gameState = 5;
						this.leaveScreen();
						canvas.enterGameState();
						return;
					}
					canvas.townScreen.enterScreen();
					return;
				}
				// Any key jumps to step 15, so the next call commits the move.
				if (canvas.anyKeyPressed) {
					this.moveTimer = 15;
					return;
				}
				break;
			}
			case 2: {
				if (canvas.upJustPressed) {
					--this.cursor;
				}
				if (canvas.downJustPressed) {
					++this.cursor;
				}
				// Wraps the two rows: -1 becomes 1 and 2 becomes 0.
				this.cursor = (this.cursor + 2) % 2;
				switch (this.cursor) {
					case 0: {
						// Volume moves in steps of 20 within 0 to 100 and is applied only when it
						// changed.
						final byte previousVolume = canvas.systemSettings[2];
						if (canvas.leftJustPressed) {
							canvas.systemSettings[2] -= 20;
						}
						if (canvas.rightJustPressed) {
							canvas.systemSettings[2] += 20;
						}
						if (canvas.systemSettings[2] < 0) {
							canvas.systemSettings[2] = 0;
						}
						if (canvas.systemSettings[2] >= 100) {
							canvas.systemSettings[2] = 100;
						}
						if (previousVolume != canvas.systemSettings[2]) {
							canvas.setVolume(canvas.systemSettings[2]);
						}
						break;
					}
					case 1: {
						if (canvas.leftJustPressed) {
							canvas.systemSettings[3] = 0;
						}
						if (canvas.rightJustPressed) {
							canvas.systemSettings[3] = 1;
						}
						break;
					}
				}
				// Any confirming or back key leaves, and unloadScreen then saves the settings.
				if (!canvas.keyBack && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 3: {
				// Scrolls normally until the ending is triggered; after that the text rises until
				// its full height has passed, and then the screen leaves.
				if (!canvas.endTriggered) {
					this.scrollText();
				}
				else if (this.animTimer < this.textRows.length * textRenderer.getLineHeight()) {
					++this.animTimer;
				}
				else {
					this.leaveScreen();
				}
				// Reaching the bottom of the text feeds key combination 0.
				if (this.atBottom) {
					canvas.checkKeyCombo(0);
				}
				if (!canvas.keyBack && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 4: {
				this.scrollText();
				if (!canvas.keyBack && !canvas.keySelect && !canvas.keyFire) {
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
				if (canvas.upJustPressed) {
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
				// confirmCount rises when the popup opened for entries 8 or 9 is confirmed. The
				// cursor still points at that entry, so the next call carries out the action:
				// leave every screen and return to the title menu, or quit.
				if (canvas.confirmCount > 0) {
					switch (this.cursor) {
						case 8: {
							canvas.confirmCount = 0;
							this.cursor = 0;
							while (canvas.screenStack.size() > 0) {
								((GameScreen) canvas.screenStack.elementAt(0)).leaveScreen();
							}
							canvas.leaveGameState();
							canvas.mainMenuScreen.enterScreen();
							break;
						}
						case 9: {
							canvas.midlet.quit();
							break;
						}
					}
				}
				if (canvas.keyBack) {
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
						canvas.hintsScreen.enterScreen();
						break;
					}
					case 2: {
						this.screenLoaded = false;
						canvas.saveGameScreen.enterScreen();
						break;
					}
					case 3: {
						this.screenLoaded = false;
						canvas.skillScreen.enterScreen();
						break;
					}
					case 4: {
						this.screenLoaded = false;
						canvas.inventoryScreen.enterScreen();
						break;
					}
					case 5: {
						this.screenLoaded = false;
						canvas.loadGameScreen.enterScreen();
						break;
					}
					case 6: {
						this.screenLoaded = false;
						canvas.settingsScreen.enterScreen();
						break;
					}
					case 7: {
						this.screenLoaded = false;
						canvas.questScreen.enterScreen();
						break;
					}
					case 8: {
						this.screenLoaded = false;
						canvas.confirmCount = 0;
						// Entries 8 and 9 first ask for confirmation through the popup, with the
						// count reset.
						canvas.popupScreen.setText(this.strings.generalTexts[12]);
						canvas.popupScreen.enterScreen();
						return;
					}
					case 9: {
						this.screenLoaded = false;
						canvas.confirmCount = 0;
						canvas.popupScreen.setText(this.strings.generalTexts[12]);
						canvas.popupScreen.enterScreen();
						return;
					}
					case 10: {
						this.screenLoaded = false;
						canvas.teleportScreen.enterScreen();
						break;
					}
				}
				return;
			}
			case 6: {
				if (canvas.keyBack) {
					this.leaveScreen();
					return;
				}
				if (canvas.keySelect || canvas.keyFire || canvas.downJustPressed) {
					// Scrolls three rows at a time. Past the end of a page it turns to the next
					// page, and after the last page (counted from Constants.pageSpeakers) it
					// leaves.
					this.pageScroll += 3;
					if (this.pageScroll >= this.pageLength) {
						++this.pageIndex;
						if (this.pageIndex >= Constants.pageSpeakers[this.sceneId].length) {
							this.leaveScreen();
							return;
						}
						this.pageScroll = 0;
						this.pageLength = this.pageData[this.pageIndex].length;
					}
				}
				if (canvas.upJustPressed) {
					this.pageScroll -= 3;
					if (this.pageScroll < 0) {
						if (this.pageIndex > 0) {
							--this.pageIndex;
							this.pageLength = this.pageData[this.pageIndex].length;
							// Scrolling up past the top returns to the last three-row block of the
							// previous page; a 7-row page starts at row (7 - 1) / 3 * 3 = 6.
							this.pageScroll = (this.pageLength - 1) / 3 * 3;
						}
						else {
							this.pageScroll = 0;
						}
					}
				}
				if (canvas.leftJustPressed) {
					if (this.pageIndex > 0) {
						--this.pageIndex;
						this.pageScroll = 0;
						this.pageLength = this.pageData[this.pageIndex].length;
					}
					else {
						this.pageScroll = 0;
					}
				}
				if (canvas.rightJustPressed) {
					++this.pageIndex;
					if (this.pageIndex >= Constants.pageSpeakers[this.sceneId].length) {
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
				if (!canvas.keyBack && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				return;
			}
			case 9: {
				if (this.messageMode >= 0) {
					switch (this.messageMode) {
						case 0: {
							if (!canvas.keyBack && !canvas.keySelect && !canvas.keyFire) {
								break;
							}
							this.leaveScreen();
							break;
						}
					}
					return;
				}
				// The slot choice is frozen while an overwrite is being confirmed and is clamped
				// to slots 0 to 4; the preview reloads only when the choice changes.
				final int previousChoice = this.selectedSlot;
				if (!this.confirmingOverwrite) {
					if (canvas.leftJustPressed) {
						--this.selectedSlot;
					}
					else if (canvas.rightJustPressed) {
						++this.selectedSlot;
					}
					if (this.selectedSlot < 0) {
						this.selectedSlot = 0;
					}
					else if (this.selectedSlot >= 5) {
						this.selectedSlot = 4;
					}
				}
				if (previousChoice != this.selectedSlot) {
					this.loadSlotPreview((byte) this.selectedSlot);
				}
				// Fire on an occupied slot asks first; on an empty slot, or as the second press,
				// it saves, reloads the preview and clears the question.
				if (canvas.keySelect || canvas.keyFire) {
					if (this.slotThumbnail != null && !this.confirmingOverwrite) {
						this.confirmingOverwrite = true;
					}
					else {
						this.saveToSlot((byte) this.selectedSlot);
						this.loadSlotPreview((byte) this.selectedSlot);
						this.confirmingOverwrite = false;
					}
				}
				if (canvas.keyBack) {
					if (this.confirmingOverwrite) {
						this.confirmingOverwrite = false;
						return;
					}
					this.leaveScreen();
					return;
				}
				break;
			}
			case 10: {
				final int previousChoice = this.selectedSlot;
				if (canvas.leftJustPressed) {
					--this.selectedSlot;
				}
				else if (canvas.rightJustPressed) {
					++this.selectedSlot;
				}
				if (this.selectedSlot < 0) {
					this.selectedSlot = 0;
				}
				else if (this.selectedSlot >= this.saveSlotCount) {
					this.selectedSlot = this.saveSlotCount - 1;
				}
				if (previousChoice != this.selectedSlot) {
					this.loadSlotPreview((byte) this.selectedSlot);
				}
				// Only a slot with saved data can be loaded.
				if ((canvas.keySelect || canvas.keyFire) && this.slotThumbnail != null) {
					this.loadFromSlot((byte) this.selectedSlot);
				}
				if (canvas.keyBack) {
					this.leaveScreen();
					return;
				}
				break;
			}
			case 11: {
				// Up and down switch between tabs 1 and 2 and reload the list only when the tab
				// changed; left and right step through quests and load text only when the index
				// moved.
				if (canvas.upJustPressed) {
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
				else if (canvas.rightJustPressed && this.itemList.size() > 0) {
					++this.questIndex;
					if (this.questIndex >= this.itemList.size()) {
						this.questIndex = this.itemList.size() - 1;
					}
					else {
						this.loadQuestText();
					}
				}
				else if (canvas.leftJustPressed && this.itemList.size() > 0) {
					--this.questIndex;
					if (this.questIndex < 0) {
						this.questIndex = 0;
					}
					else {
						this.loadQuestText();
					}
				}
				if (!canvas.keyBack && !canvas.keyFire && !canvas.keySelect) {
					break;
				}
				// Any confirming or back key leaves and drops the quest text.
				this.leaveScreen();
				this.textRows = null;
				return;
			}
			case 12: {
				// Member choice: back leaves, left and right change the member, and confirm opens
				// the category browser on the attribute help text.
				if (this.cursor == -2) {
					if (canvas.keyBack) {
						this.leaveScreen();
						return;
					}
					if (!canvas.keySelect && !canvas.keyFire) {
						if (canvas.rightJustPressed && this.memberIndex < this.itemList.size() - 1) {
							++this.memberIndex;
							this.selectMember();
							return;
						}
						if (canvas.leftJustPressed && this.memberIndex > 0) {
							--this.memberIndex;
							this.selectMember();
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
					if (canvas.keyBack) {
						// Back returns to member choice when there is more than one member;
						// otherwise it leaves.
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
					// Confirm starts editing the shown page. The attribute page saves all five
					// attributes and the free points; a skill page saves its value and the skill
					// points. Then the help text for row 0 is loaded.
					if (canvas.keySelect || canvas.keyFire) {
						if (this.categoryIndex == 0) {
							this.savedAttributePoints = this.selectedMember.attributePoints;
							for (int i = 9; i <= 13; ++i) {
								this.savedStats[i - 9] = this.selectedMember.stats.stats[i];
							}
							this.cursor = 0;
							this.loadSkillPage(this.categorySkills[this.categoryIndex], 1);
						}
						else {
							this.savedSkillPoints = this.selectedMember.skillPoints;
							this.savedStats[0] = this.selectedMember.stats.stats[40 + this.categorySkills[this.categoryIndex]];
							this.cursor = 0;
							this.loadSkillPage(this.categorySkills[this.categoryIndex] + 1, 1);
						}
					}
					// Changing category loads the page's general help; skill pages use the skill
					// index plus one, because page 0 of skills.utf belongs to the attributes.
					if (canvas.rightJustPressed && this.categoryIndex < this.categorySkills.length - 1) {
						++this.categoryIndex;
						this.loadSkillPage(this.categorySkills[this.categoryIndex] + ((this.categoryIndex == 0) ? 0 : 1), 0);
					}
					if (canvas.leftJustPressed && this.categoryIndex > 0) {
						--this.categoryIndex;
						this.loadSkillPage(this.categorySkills[this.categoryIndex] + ((this.categoryIndex == 0) ? 0 : 1), 0);
					}
					return;
				}
				if (this.categoryIndex == 0) {
					canvas.checkKeyCombo(1);
				}
				else {
					canvas.checkKeyCombo(2);
				}
				if (canvas.keyBack) {
					// restore the values saved when editing started
					if (this.categoryIndex == 0) {
						this.selectedMember.attributePoints = this.savedAttributePoints;
						for (int i = 9; i <= 13; ++i) {
							this.selectedMember.stats.stats[i] = this.savedStats[i - 9];
						}
						this.loadSkillPage(this.categorySkills[this.categoryIndex], 0);
					}
					else {
						this.selectedMember.skillPoints = this.savedSkillPoints;
						this.selectedMember.stats.stats[40 + this.categorySkills[this.categoryIndex]] = this.savedStats[0];
						this.loadSkillPage(this.categorySkills[this.categoryIndex] + 1, 0);
					}
					// Stats are derived again after the restore, and category browsing resumes.
					this.selectedMember.refreshStats();
					this.showingResult = false;
					this.cursor = -1;
					return;
				}
				if (!canvas.keySelect && !canvas.keyFire) {
					// The attribute page has five rows; a skill page has as many as
					// skillTextRanges lists for that skill. Skill 11 has 4 rows, so the cursor
					// wraps over 0 to 3.
					int lastRow = 4;
					if (this.categoryIndex != 0) {
						lastRow = skillTextRanges[this.categorySkills[this.categoryIndex]][1] - 1;
					}
					final int previousCursor = this.cursor;
					if (canvas.upJustPressed) {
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
							// A cursor move loads that row's help and ignores left and right for
							// this call.
							if (previousCursor != this.cursor) {
								this.loadSkillPage(this.categorySkills[this.categoryIndex], this.cursor + 1);
								return;
							}
							// Right, pressed or held, spends one point per call on the row's
							// attribute; left gives the point back only while the attribute is
							// above its saved value.
							if ((canvas.rightJustPressed || canvas.rightHeld) && this.selectedMember.attributePoints > 0) {
								this.selectedMember.stats.stats[9 + this.cursor]++;
								this.selectedMember.attributePoints--;
								this.selectedMember.refreshStats();
							}
							if ((!canvas.leftJustPressed && !canvas.leftHeld) || this.savedStats[this.cursor] >= this.selectedMember.stats.stats[9 + this.cursor]) {
								return;
							}
							this.selectedMember.stats.stats[9 + this.cursor]--;
							this.selectedMember.attributePoints++;
							this.selectedMember.refreshStats();
							return;
						}
						default: {
							if (previousCursor != this.cursor) {
								this.loadSkillPage(this.categorySkills[this.categoryIndex] + 1, this.cursor + 1);
								return;
							}
							final int statIndex = this.categorySkills[this.categoryIndex] + 40;
							if ((canvas.rightJustPressed || canvas.rightHeld) && this.selectedMember.skillPoints > 0 && this.selectedMember.stats.stats[statIndex] < 25) {
								this.selectedMember.stats.stats[statIndex]++;
								this.selectedMember.skillPoints--;
								this.selectedMember.refreshStats();
							}
							if ((!canvas.leftJustPressed && !canvas.leftHeld) || this.selectedMember.stats.stats[statIndex] <= this.savedStats[0]) {
								return;
							}
							this.selectedMember.stats.stats[statIndex]--;
							this.selectedMember.skillPoints++;
							this.selectedMember.refreshStats();
							return;
						}
					}
				}
				// Confirm keeps the changes. The confirmation text shows for 20 frames when points
				// were spent, then control returns to member choice or category browsing.
				this.selectedMember.refreshStats();
				this.animTimer = 20;
				if (this.categoryIndex == 0) {
					if (this.selectedMember.attributePoints != this.savedAttributePoints) {
						this.showingResult = true;
					}
				}
				else if (this.selectedMember.skillPoints != this.savedSkillPoints) {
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
				// Inventory: left and right change the item, up and down pick an action, and
				// confirm applies the action through the item, passing this screen along.
				canvas.checkKeyCombo(9);
				if (this.messageMode != -1) {
					if (canvas.keySelect || canvas.keyFire || canvas.keyBack) {
						this.leaveScreen();
					}
					return;
				}
				// Back refreshes every party member's stats before leaving.
				if (canvas.keyBack) {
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
				if (canvas.leftJustPressed && this.itemIndex > 0) {
					--this.itemIndex;
					this.showInventoryItem();
					return;
				}
				if (canvas.rightJustPressed && this.itemIndex < this.itemList.size() - 1) {
					++this.itemIndex;
					this.showInventoryItem();
					return;
				}
				if (canvas.upJustPressed && this.actionIndex > 0) {
					--this.actionIndex;
				}
				if (canvas.downJustPressed && this.actionIndex < this.currentItem.actions.length - 1) {
					++this.actionIndex;
				}
				if ((!canvas.keyFire && !canvas.keySelect) || this.actionIndex == -1) {
					break;
				}
				this.currentItem.applyAction(this.actionIndex, this);
				return;
			}
			case 14: {
				canvas.checkKeyCombo(6);
				if (canvas.keyBack) {
					this.leaveScreen();
				}
				if (this.messageMode != -1) {
					return;
				}
				if (canvas.leftJustPressed && this.listIndex > 0) {
					--this.listIndex;
					this.loadSelectedItem();
					return;
				}
				if (canvas.rightJustPressed && this.listIndex < this.itemList.size() - 1) {
					++this.listIndex;
					this.loadSelectedItem();
					return;
				}
				if (!canvas.keyFire && !canvas.keySelect) {
					break;
				}
				// Confirm attaches the chosen gem to ownerItem in mode 0, or detaches it in mode
				// 1, then leaves.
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
				// A shown message is dismissed by any confirming or back key without leaving.
				if (this.messageMode != -1) {
					if (canvas.keySelect || canvas.keyFire || canvas.keyBack) {
						this.messageMode = -1;
					}
					return;
				}
				// Back closes the item view first and leaves the shop only from the choice view.
				if (canvas.keyBack) {
					if (this.detailOpen) {
						this.detailOpen = false;
						return;
					}
					this.leaveScreen();
					return;
				}
				if (!this.detailOpen) {
					canvas.checkKeyCombo(12);
					if (canvas.upJustPressed && this.cursor > 0) {
						--this.cursor;
					}
					if (canvas.downJustPressed && this.cursor < 1) {
						++this.cursor;
					}
					if (!canvas.keySelect && !canvas.keyFire) {
						break;
					}
					// Opening a list rebuilds it for buying or selling; an empty list shows a
					// message instead.
					this.shopItemIndex = 0;
					this.buildShopList();
					if (this.itemList.size() <= 0) {
						this.messageMode = 0;
						return;
					}
					this.detailOpen = true;
					this.currentItem = (Item) this.itemList.elementAt(this.shopItemIndex);
					this.loadShopItem();
					return;
				}
				if (canvas.leftJustPressed && this.shopItemIndex > 0) {
					--this.shopItemIndex;
					this.loadShopItem();
					return;
				}
				if (canvas.rightJustPressed && this.shopItemIndex < this.itemList.size() - 1) {
					++this.shopItemIndex;
					this.loadShopItem();
					return;
				}
				// Buying takes two passes. Confirm opens a popup over a filtered copy of the shop;
				// when the popup raises confirmCount, the next call takes the gold, adds a new
				// item of that type and refreshes the view.
				if (this.cursor == 0) {
					if (canvas.confirmCount > 0) {
						canvas.confirmCount = 0;
						canvas.partyGold -= this.currentItem.totalValue();
						canvas.addItem(this.currentItem.typeId);
						this.loadShopItem();
						return;
					}
					if ((!canvas.keySelect && !canvas.keyFire) || canvas.partyGold < this.currentItem.totalValue()) {
						break;
					}
					canvas.bufferGraphics.setClip(0, 0, 128, 160);
					canvas.shopScreen.paint(canvas.bufferGraphics);
					canvas.applyColorFilter(canvas.bufferGraphics, 6, 6, 6, 60);
					canvas.popupScreen.setText(this.strings.generalTexts[16]);
					this.screenLoaded = false;
					canvas.confirmCount = 0;
					canvas.popupScreen.enterScreen();
					return;
				}
				// Selling an item the member wears needs a second confirmation: with a count of 1
				// another popup opens without resetting the count, and only its confirmation
				// raises it to 2. The sale unequips the item, pays half its value, removes its
				// socketed gems from the gem list and removes the item from the equipment and the
				// list.
				if (canvas.confirmCount > 0) {
					if (canvas.confirmCount < 2 && this.selectedMember != null && (this.selectedMember.secondaryItem == this.currentItem || this.selectedMember.primaryItem == this.currentItem)) {
						canvas.popupScreen.setText(this.strings.generalTexts[15]);
						this.screenLoaded = false;
						canvas.popupScreen.enterScreen();
						return;
					}
					canvas.confirmCount = 0;
					if (this.selectedMember != null) {
						if (this.selectedMember.secondaryItem == this.currentItem) {
							this.selectedMember.secondaryItem = null;
						}
						else if (this.selectedMember.primaryItem == this.currentItem) {
							this.selectedMember.primaryItem = null;
						}
					}
					canvas.partyGold += this.currentItem.totalValue() / 2;
					for (int i = 0; i < this.currentItem.slotCount; ++i) {
						if (this.currentItem.slots[i] != null) {
							canvas.gemItems.removeElement(this.currentItem.slots[i]);
						}
					}
					canvas.equipmentItems.removeElement(this.currentItem);
					this.itemList.removeElement(this.currentItem);
					// Keeps the index inside the list after the removal; when the list is empty,
					// the view closes and a message is shown.
					if (this.shopItemIndex >= this.itemList.size()) {
						this.shopItemIndex = this.itemList.size() - 1;
					}
					if (this.shopItemIndex < 0) {
						this.detailOpen = false;
						this.messageMode = 0;
						return;
					}
					this.loadShopItem();
					return;
				}
				if (!canvas.keySelect && !canvas.keyFire) {
					break;
				}
				canvas.bufferGraphics.setClip(0, 0, 128, 160);
				canvas.shopScreen.paint(canvas.bufferGraphics);
				canvas.applyColorFilter(canvas.bufferGraphics, 6, 6, 6, 60);
				canvas.popupScreen.setText(this.strings.generalTexts[14]);
				this.screenLoaded = false;
				canvas.confirmCount = 0;
				canvas.popupScreen.enterScreen();
				return;
			}
			case 16: {
				if (canvas.keyBack) {
					this.paint(canvas.bufferGraphics);
					canvas.applyColorFilter(canvas.bufferGraphics, 6, 6, 6, 60);
					canvas.pauseMenuScreen.enterScreen();
					return;
				}
				// The three town spots wrap over 0 to 2: 0 opens the tavern, 1 opens the shop and
				// 2 leaves.
				if (canvas.leftJustPressed) {
					--this.cursor;
				}
				if (canvas.rightJustPressed) {
					++this.cursor;
				}
				if (this.cursor < 0) {
					this.cursor = 2;
				}
				if (this.cursor >= 3) {
					this.cursor = 0;
				}
				this.markerX = Constants.townPointerPositions[this.cursor][0];
				this.markerY = Constants.townPointerPositions[this.cursor][1];
				if (!canvas.keySelect && !canvas.keyFire) {
					break;
				}
				switch (this.cursor) {
					case 0: {
						this.screenLoaded = false;
						canvas.tavernScreen.enterScreen();
						break;
					}
					case 1: {
						this.screenLoaded = false;
						canvas.shopScreen.enterScreen();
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
				// List view: up and down wrap over the rows, and left and right are clamped to the
				// party members.
				if (!this.detailOpen) {
					if (canvas.keyBack) {
						this.leaveScreen();
					}
					if (canvas.upJustPressed) {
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
					if (canvas.leftJustPressed) {
						--this.unitIndex;
					}
					if (canvas.rightJustPressed) {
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
							// lastOpen is the highest open location above 0. Rumours 2 * (lastOpen
							// - 1) and the one after it belong to that location, so lastOpen 4
							// gives rumours 6 and 7.
							int lastOpen = 0;
							for (int i = 1; i < canvas.openLocations.length; ++i) {
								if (canvas.openLocations[i] != 0) {
									lastOpen = i;
								}
							}
							this.pageData = this.loadRumours((lastOpen - 1) * 2);
							// The rumour is laid out in an 80-pixel view that scrolls one line per
							// press.
							this.setTextLayout(80, this.pageData[0].length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
							this.scrollText();
							break;
						}
						case 1: {
							// the first pending event unlocks a quest, a scene and a map point
							this.sceneId = -1;
							if (canvas.eventFlags[159] == 1) {
								canvas.questStates[15] = 1;
								canvas.eventFlags[159] = 0;
								this.sceneId = 82;
								canvas.openLocations[3] = 1;
							}
							else if (canvas.eventFlags[160] == 1) {
								canvas.questStates[9] = 1;
								canvas.eventFlags[160] = 0;
								this.sceneId = 83;
								canvas.openLocations[4] = 1;
							}
							else if (canvas.eventFlags[161] == 1) {
								canvas.questStates[16] = 1;
								canvas.eventFlags[161] = 0;
								this.sceneId = 84;
								canvas.openLocations[5] = 1;
							}
							else if (canvas.eventFlags[162] == 1) {
								canvas.questStates[12] = 1;
								canvas.eventFlags[162] = 0;
								this.sceneId = 85;
								canvas.openLocations[6] = 1;
							}
							else if (canvas.eventFlags[163] == 1) {
								canvas.questStates[17] = 1;
								canvas.eventFlags[163] = 0;
								this.sceneId = 86;
								canvas.openLocations[7] = 1;
							}
							else if (canvas.eventFlags[164] == 1) {
								canvas.questStates[13] = 1;
								canvas.eventFlags[164] = 0;
								this.sceneId = 87;
								canvas.openLocations[8] = 1;
							}
							else if (canvas.eventFlags[165] == 1) {
								canvas.questStates[18] = 1;
								canvas.eventFlags[165] = 0;
								this.sceneId = 88;
								canvas.openLocations[9] = 1;
							}
							else if (canvas.eventFlags[166] == 1) {
								canvas.questStates[19] = 1;
								canvas.eventFlags[166] = 0;
								this.sceneId = 89;
								canvas.openLocations[10] = 1;
							}
							else if (canvas.eventFlags[167] == 1) {
								canvas.questStates[21] = 1;
								canvas.eventFlags[167] = 0;
								this.sceneId = 90;
								canvas.openLocations[11] = 1;
							}
							else if (canvas.eventFlags[168] == 1) {
								canvas.questStates[23] = 1;
								canvas.eventFlags[168] = 0;
								this.sceneId = 91;
								canvas.openLocations[12] = 1;
							}
							// When an event was pending, the dialog opens over the tavern and the
							// detail view closes again by toggling; otherwise row 1 shows
							// generalTexts[17].
							if (this.sceneId >= 0) {
								canvas.dialogScreen.sceneId = this.sceneId;
								this.screenLoaded = false;
								this.detailOpen = !this.detailOpen;
								canvas.dialogScreen.enterScreen();
							}
							break;
						}
					}
					return;
				}
				// Detail view: back closes it, the rumour scrolls, and confirm draws a new rumour
				// on row 0 or closes row 1.
				if (canvas.keyBack) {
					this.detailOpen = false;
				}
				this.scrollText();
				if (!canvas.keySelect && !canvas.keyFire) {
					break;
				}
				if (this.rowIndex == 0) {
					int lastOpen = 0;
					for (int i = 1; i < canvas.openLocations.length; ++i) {
						if (canvas.openLocations[i] != 0) {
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
				if (canvas.upJustPressed) {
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
				// Choosing a destination enters that location at entry point 0 and also leaves the
				// pause menu below this screen.
				if (canvas.keyFire || canvas.keySelect) {
					canvas.currentLocation = this.cursor;
					canvas.entryPoint = 0;
					canvas.gameState = 5;
					this.leaveScreen();
					canvas.pauseMenuScreen.leaveScreen();
					canvas.enterGameState();
				}
				if (canvas.keyBack) {
					this.leaveScreen();
					return;
				}
				break;
			}
			case 21: {
				this.scrollText();
				if (this.rewardsShown) {
					if (!canvas.keyBack && !canvas.keyFire && !canvas.keySelect) {
						break;
					}
					this.leaveScreen();
					return;
				}
				// The popup opened with generalTexts[15] confirms only on key code 42, the MIDP
				// star key; any other popup confirms on fire or select. A confirmation raises
				// confirmCount for the screen below, and back resets it to zero.
				if (this.currentText == this.strings.generalTexts[15]) {
					if (canvas.pressedKeyCode == 42) {
						canvas.confirmCount++;
						this.leaveScreen();
						return;
					}
				}
				else if (canvas.keyFire || canvas.keySelect) {
					canvas.confirmCount++;
					this.leaveScreen();
					return;
				}
				if (canvas.keyBack) {
					canvas.confirmCount = 0;
					this.leaveScreen();
					return;
				}
				break;
			}
			case 22: {
				// Steps through the 17 messages, numbered 0 to 16.
				if (canvas.rightJustPressed && this.cursor < 16) {
					++this.cursor;
					this.loadMessages();
					return;
				}
				if (canvas.leftJustPressed && this.cursor > 0) {
					--this.cursor;
					this.loadMessages();
					return;
				}
				this.scrollText();
				if (!canvas.keyBack && !canvas.keySelect && !canvas.keyFire) {
					break;
				}
				this.leaveScreen();
				break;
			}
		}
	}

	/**
	 * Draws the full-screen background image for the title menu (tile 12) or the world map (tile
	 * 13); other types draw nothing.
	 */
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

	/**
	 * Chooses a rumour and returns it as block 0 of a three-block array, leaving blocks 1 and 2
	 * null. When randomInt(10) is below 3 it uses baseIndex plus randomInt(2); otherwise it uses
	 * 24 plus randomInt(14).
	 */
	public final byte[][][] loadRumours(final int baseIndex) {
		final byte[][][] rumourPages = new byte[3][][];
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
		// The chosen entry is wrapped to 128 pixels, and the stream is closed before garbage
		// collection runs.
		final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/rumours.utf"));
		rumourPages[0] = textRenderer.encodeLines(BitmapFont.readText(stream, rumour), 128);
		BitmapFont.closeStream(stream);
		System.gc();
		return rumourPages;
	}

	/**
	 * Fills itemList for the shop. When buying, it adds a new Item for each of the 41 types whose
	 * unlock level does not exceed the highest open location; when selling, it adds the party's
	 * equipment followed by its unattached gems.
	 */
	public final void buildShopList() {
		this.itemList.removeAllElements();
		int lastOpen = 0;
		for (int i = 1; i < canvas.openLocations.length; ++i) {
			if (canvas.openLocations[i] != 0) {
				lastOpen = i;
			}
		}
		if (this.cursor == 0) {
			for (int j = 0; j < 41; ++j) {
				if (Constants.itemUnlockLevels[j] <= lastOpen) {
					this.itemList.addElement(new Item(j));
				}
			}
		}
		else {
			for (int k = 0; k < canvas.equipmentItems.size(); ++k) {
				final Item item = (Item) canvas.equipmentItems.elementAt(k);
				this.itemList.addElement(item);
			}
			for (int l = 0; l < canvas.gemItems.size(); ++l) {
				final Item item = (Item) canvas.gemItems.elementAt(l);
				if (!item.attached) {
					this.itemList.addElement(item);
				}
			}
		}
	}

	/**
	 * Lists the quests of the current tab: those whose state equals questTab and, inside a
	 * location, only those bound to it by either the location number or minus that number minus
	 * one (location 2 matches 2 or -3). The edge flags hide the vertical arrow at the first or
	 * last tab.
	 */
	public final void loadQuestList() {
		this.atTop = (this.questTab == 1);
		this.atBottom = (this.questTab == 2);
		this.itemList.removeAllElements();
		final int length = canvas.questStates.length;
		for (int i = 0; i < length; ++i) {
			if (canvas.questStates[i] == this.questTab && (!canvas.inLocation || Constants.questLocations[i] == canvas.currentLocation || Constants.questLocations[i] == -canvas.currentLocation - 1)) {
				final int[] entry = { i };
				this.itemList.addElement(entry);
			}
		}
		// Gives 0 for a non-empty list and -1 for an empty one.
		this.questIndex = Math.min(0, this.itemList.size() - 1);
		this.loadQuestText();
	}

	/**
	 * Reads the string list of the selected quest (entry quest index plus one, or entry 0 when the
	 * list is empty), wraps each block to 120 pixels into pageData and updates the counter.
	 */
	public final void loadQuestText() {
		int questNumber = 0;
		if (this.questIndex >= 0) {
			questNumber = ((int[]) this.itemList.elementAt(this.questIndex))[0] + 1;
			this.counterText = textRenderer.encode("" + (this.questIndex + 1) + " / " + this.itemList.size());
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

	/**
	 * Each level's step is 1.5 times the previous one, rounded down (50, 75, 112 and so on), and
	 * the total is the running sum. The bar shows progress within the current step over 70 pixels:
	 * at level 1 with 100 experience, total is 125 and step is 75, so the width is (100 - 50) * 70
	 * / 75 = 46.
	 */
	public final int computeExpBarWidth() {
		int total = 50;
		final int level = this.selectedMember.stats.stats[8];
		final int experience = this.selectedMember.stats.stats[7];
		int step = 50;
		for (int i = 0; i < level; ++i) {
			step = step * 3 / 2;
			total += step;
		}
		this.expNeeded = total;
		return (experience - (total - step)) * 70 / step;
	}

	/**
	 * Stores the slot in systemSettings[0], the last used slot that the menus read, before the
	 * canvas loads the records.
	 */
	public final void loadFromSlot(final byte slotToLoad) {
		canvas.systemSettings[0] = slotToLoad;
		canvas.loadRecords();
	}

	/**
	 * Asks the canvas for the slot's summary and keeps its lines and thumbnail.
	 */
	public final void loadSlotPreview(final byte slotToPreview) {
		canvas.loadSlotSummary(slotToPreview);
		this.slotInfoLabels = canvas.slotInfoLines;
		this.slotThumbnail = canvas.thumbnailPixels;
	}

	/**
	 * Stores the slot in systemSettings[0] before the canvas writes the records.
	 */
	public final void saveToSlot(final byte slotToSave) {
		canvas.systemSettings[0] = slotToSave;
		canvas.saveRecords();
	}

	// tile states: 0 idle, 1 waiting to be loaded, 2 waiting to be released
	public final void releaseTiles(final int first, final int last) {
		// Widens the pending range and marks each loaded, idle tile for release. Tiles that are
		// not loaded, or are already queued either way, are left alone, so repeated calls do not
		// count twice.
		this.minTileIndex = Math.min(this.minTileIndex, first);
		this.maxTileIndex = Math.max(this.maxTileIndex, last);
		for (int i = first; i <= last; ++i) {
			if (this.tileState[i] == 0 && canvas.tileImages[i] != null) {
				this.tileState[i] = 2;
				++this.pendingTileCount;
			}
		}
	}

	/**
	 * Queues a range for loading: an idle tile without an image becomes state 1, a tile waiting
	 * for release is kept by returning it to idle, and a tile already queued is unchanged. If one
	 * screen releases tiles 3 to 11 and another requests them before the loader runs, those images
	 * stay in place.
	 */
	public final void requestTiles(final int first, final int last) {
		this.minTileIndex = Math.min(this.minTileIndex, first);
		this.maxTileIndex = Math.max(this.maxTileIndex, last);
		for (int i = first; i <= last; ++i) {
			switch (this.tileState[i]) {
				case 0: {
					if (canvas.tileImages[i] == null) {
						this.tileState[i] = 1;
						++this.pendingTileCount;
					}
					break;
				}
				case 2: {
					this.tileState[i] = 0;
					--this.pendingTileCount;
					break;
				}
			}
		}
	}

	/**
	 * Works like requestTiles for every index whose mask byte is nonzero; the range is widened
	 * only by indexes that become queued, and the mask must have 280 entries.
	 */
	public final void requestTilesFromMask(final byte[] mask) {
		for (int i = 0; i < 280; ++i) {
			if (mask[i] != 0) {
				switch (this.tileState[i]) {
					case 0: {
						if (canvas.tileImages[i] == null) {
							this.tileState[i] = 1;
							this.minTileIndex = Math.min(this.minTileIndex, i);
							this.maxTileIndex = Math.max(this.maxTileIndex, i);
							++this.pendingTileCount;
						}
						break;
					}
					case 2: {
						this.tileState[i] = 0;
						--this.pendingTileCount;
						break;
					}
				}
			}
		}
	}

	/**
	 * Marks every loaded, idle tile that is set in the 280-entry mask for release, widening the
	 * range by each one.
	 */
	public final void releaseTilesFromMask(final byte[] mask) {
		for (int i = 0; i < 280; ++i) {
			if (mask[i] != 0 && this.tileState[i] == 0 && canvas.tileImages[i] != null) {
				this.tileState[i] = 2;
				this.minTileIndex = Math.min(this.minTileIndex, i);
				this.maxTileIndex = Math.max(this.maxTileIndex, i);
				++this.pendingTileCount;
			}
		}
	}

	/**
	 * Sets the percentage this load's bar reaches, clamped to the range 1 to 100.
	 */
	public final void setProgress(final int percent) {
		this.maxProgress = Math.max(1, Math.min(100, percent));
	}

	/**
	 * Draws a left and a right arrow around the span from x to x + width at height y. Tile 5 holds
	 * two arrow frames side by side, so each side clips to half the image, and the right arrow
	 * shifts the image left by that half. Both bounce one pixel outward on alternate 6-frame
	 * periods. always shows them regardless of canGoLeft and canGoRight, but the blocked flags
	 * still hide them and are cleared afterwards.
	 */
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

	/**
	 * Draws soft-key icons from tile 7, a strip of 12-pixel frames picked by frame number; -1
	 * hides that side. Nothing is drawn into the canvas buffer graphics, so filtered backdrops
	 * carry no icons. Dialog pages draw only the right icon, above the text box.
	 */
	public final void drawSoftKeyIcons(final Graphics graphics, final int leftFrame, final int rightFrame, final boolean always) {
		if (graphics == canvas.bufferGraphics) {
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

	/**
	 * Draws up and down arrows above y and below y + height around column x, from tile 4, whose
	 * two frames sit side by side. The clip shows half a frame's width, and the down arrow is
	 * shifted by one frame so its second frame shows. Each arrow shows when scrolling that way is
	 * possible or always is set, but never at the matching edge.
	 */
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

	/**
	 * Moves the text one step on up or down and updates the edge flags; up raises the offset
	 * toward 0. For 220 pixels of text in a 110-pixel view with 33-pixel steps, the bottom is
	 * reached after four presses at offset -132, since 220 - 132 = 88 fits. Text that fits the
	 * view leaves the offset and flags untouched.
	 */
	public final void scrollText() {
		if (this.textTotalHeight > this.textViewHeight) {
			if (canvas.upJustPressed && !this.atTop) {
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
			if (this.textTotalHeight + this.textOffset <= this.textViewHeight) {
				this.atBottom = true;
				return;
			}
			this.atBottom = false;
		}
	}

	/**
	 * Sets the view height, full height, step and offset, and enables both vertical arrows only
	 * when the text is taller than the view. It then runs scrollText once to set the edge flags,
	 * so a key just pressed in this frame also scrolls one step.
	 */
	public final void setTextLayout(final int textScroll, final int textTotalHeight, final int textScrollStep, final int textOffset) {
		this.textViewHeight = textScroll;
		this.textTotalHeight = textTotalHeight;
		this.textScrollStep = textScrollStep;
		this.textOffset = textOffset;
		if (this.textTotalHeight <= this.textViewHeight) {
			this.canScrollUp = false;
			this.canScrollDown = false;
		}
		else {
			this.canScrollUp = true;
			this.canScrollDown = true;
		}
		this.scrollText();
	}

	/**
	 * Prepares the popup with a message wrapped to 128 pixels in a 160-pixel view and clears any
	 * earlier reward view.
	 */
	public final void setText(final String currentText) {
		this.currentText = currentText;
		this.rewardsShown = false;
		this.textRows = null;
		this.textRows = textRenderer.encodeLines(currentText, 128);
		this.setTextLayout(160, this.textRows.length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
	}

	/**
	 * Stores the gold and experience and builds parallel name and value columns: first a line for
	 * each promoted party member, then one for each item type gained, with its count. Empty or
	 * all-zero arrays count as absent, and when both are absent the columns stay null so only gold
	 * and experience are shown. promoted is indexed by party position, so it needs an entry for
	 * every member.
	 */
	public final void showRewards(final int bonusA, final int bonusB, final int[] gains, final boolean[] promoted) {
		boolean[] promotedUnits = promoted;
		this.rewardsShown = true;
		this.rewardGold = bonusA;
		this.rewardExperience = bonusB;
		this.rewardItemCounts = gains;
		boolean noGains = true;
		this.nameLines = null;
		this.valueLines = null;
		if (this.rewardItemCounts != null) {
			for (int i = 0; i < this.rewardItemCounts.length; ++i) {
				if (this.rewardItemCounts[i] > 0) {
					noGains = false;
				}
			}
			if (noGains) {
				this.rewardItemCounts = null;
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
					names = names + this.strings.classNames[unit.kind] + "\n";
					values = values + this.strings.generalTexts[50] + "\n";
				}
			}
		}
		if (this.rewardItemCounts != null && this.rewardItemCounts.length > 0) {
			for (int l = 0; l < this.rewardItemCounts.length; ++l) {
				if (this.rewardItemCounts[l] > 0) {
					names = names + this.strings.itemNames[l] + "\n";
					values = values + "\u0445" + this.rewardItemCounts[l] + "\n";
				}
			}
		}
		if (this.rewardItemCounts != null || promotedUnits != null) {
			this.nameLines = textRenderer.encodeLines(names, 128);
			this.valueLines = textRenderer.encodeLines(values, 128);
			// The columns scroll one line per step in a 60-pixel view.
			this.setTextLayout(60, this.valueLines.length * textRenderer.getLineHeight(), textRenderer.getLineHeight(), 0);
		}
	}

	/**
	 * Shows the gem at listIndex with its description; gem type ids start at 36, so type 36 uses
	 * description 0.
	 */
	public final void loadSelectedItem() {
		this.pickedItem = (Item) this.itemList.elementAt(this.listIndex);
		this.textRows = textRenderer.encodeLines(this.strings.gemDescriptions[this.pickedItem.typeId - 36], 128);
	}

	/**
	 * Shows the shop entry at shopItemIndex. Gems get their description; equipment gets its
	 * owner's stat comparison and leaves textRows null, which paintScreen uses to choose the view.
	 */
	public final void loadShopItem() {
		this.currentItem = (Item) this.itemList.elementAt(this.shopItemIndex);
		this.textRows = null;
		if (this.currentItem.typeId >= 36) {
			this.textRows = textRenderer.encodeLines(this.strings.gemDescriptions[this.currentItem.typeId - 36], 128);
			return;
		}
		this.selectedMember = canvas.findPartyUnit(this.currentItem.ownerCharacterId());
		this.buildStatComparison();
	}

	/**
	 * Switches to the item at itemIndex: clears the previous item's actions, updates the arrows,
	 * builds the comparison for equipment, asks the item for its actions and clamps actionIndex.
	 * With no actions, actionIndex becomes -1, which hides the pointer and blocks confirm.
	 */
	public final void showInventoryItem() {
		if (this.currentItem != null) {
			this.currentItem.actions = null;
		}
		this.currentItem = (Item) this.itemList.elementAt(this.itemIndex);
		this.canGoLeft = (this.itemIndex > 0);
		this.canGoRight = (this.itemIndex < this.itemList.size() - 1);
		if (this.currentItem.typeId < 36) {
			this.selectedMember = canvas.findPartyUnit(this.currentItem.ownerCharacterId());
			this.buildStatComparison();
		}
		this.currentItem.updateActions(canvas);
		if (this.actionIndex < 0) {
			this.actionIndex = 0;
		}
		if (this.actionIndex > this.currentItem.actions.length - 1) {
			this.actionIndex = this.currentItem.actions.length - 1;
		}
	}

	/**
	 * Loads message number cursor (0 to 16), wrapped to 128 pixels in a 140-pixel view that
	 * scrolls three lines per step, and sets the arrows for the ends.
	 */
	public final void loadMessages() {
		this.canGoLeft = (this.cursor > 0);
		this.canGoRight = (this.cursor < 16);
		final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/messages.utf"));
		this.textRows = textRenderer.encodeLines(BitmapFont.readText(stream, this.cursor), 128);
		BitmapFont.closeStream(stream);
		this.setTextLayout(140, this.textRows.length * textRenderer.getLineHeight(), 3 * textRenderer.getLineHeight(), 0);
	}

	/**
	 * Reads help text number category * 6 + row from skills.utf by reading and discarding every
	 * earlier string; category 3, row 2 skips 20 strings. Category 0 is the attribute page, skill
	 * pages pass their skill index plus one, and row 0 is the page's general text.
	 */
	public final void loadSkillPage(final int category, final int row) {
		final int entry = category * 6 + row;
		final DataInputStream stream = BitmapFont.wrapStream(this.getClass().getResourceAsStream("/res/skills.utf"));
		for (int i = 0; i < entry; ++i) {
			textRenderer.readString(stream);
		}
		this.textRows = textRenderer.encodeLines(textRenderer.readString(stream), 128);
		BitmapFont.closeStream(stream);
	}

	/**
	 * Compares a piece of equipment with the member's stats. It derives the current stats, the
	 * stats with nothing in the item's slot and the stats with the item in that slot, and lists
	 * only the stats the item changes. Category 0 uses the secondary slot and category 1 the
	 * primary; any other category, or a missing member, clears the columns.
	 */
	public final void buildStatComparison() {
		if ((this.currentItem.itemCategory != 1 && this.currentItem.itemCategory != 0) || this.selectedMember == null) {
			this.nameLines = null;
			this.valueLines = null;
			this.newValueLines = null;
			this.trendLines = null;
			return;
		}
		String statNameText = "";
		String currentValueText = "";
		String trendText = "";
		String newValueText = "";
		final PlayerStats currentStats = this.selectedMember.stats.derive(this.selectedMember, this.selectedMember.primaryItem, this.selectedMember.secondaryItem);
		PlayerStats statsWithoutItem;
		PlayerStats statsWithItem;
		if (this.currentItem.itemCategory == 0) {
			statsWithoutItem = this.selectedMember.stats.derive(this.selectedMember, this.selectedMember.primaryItem, null);
			statsWithItem = this.selectedMember.stats.derive(this.selectedMember, this.selectedMember.primaryItem, this.currentItem);
		}
		else {
			statsWithoutItem = this.selectedMember.stats.derive(this.selectedMember, null, this.selectedMember.secondaryItem);
			statsWithItem = this.selectedMember.stats.derive(this.selectedMember, this.currentItem, this.selectedMember.secondaryItem);
		}
		// Stats 27 to 32 are shown divided by 20, so 140 appears as 7.
		for (int i = 27; i <= 32; ++i) {
			if (statsWithItem.stats[i] != statsWithoutItem.stats[i]) {
				statNameText = statNameText + this.strings.statNames[i] + ":\n";
				currentValueText = currentValueText + currentStats.stats[i] / 20 + "\n";
				trendText = trendText + ((currentStats.stats[i] == statsWithItem.stats[i]) ? "" + this.strings.generalTexts[74].charAt(2) : ((currentStats.stats[i] < statsWithItem.stats[i]) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1))) + "\n";
				newValueText = newValueText + statsWithItem.stats[i] / 20 + "\n";
			}
		}
		for (int j = 21; j <= 23; ++j) {
			if (statsWithItem.stats[j] != statsWithoutItem.stats[j]) {
				statNameText = statNameText + this.strings.statNames[j] + ":\n";
				currentValueText = currentValueText + currentStats.stats[j] + "\n";
				newValueText = newValueText + statsWithItem.stats[j] + "\n";
				trendText = trendText + ((currentStats.stats[j] == statsWithItem.stats[j]) ? "" + this.strings.generalTexts[74].charAt(2) : ((currentStats.stats[j] < statsWithItem.stats[j]) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1))) + "\n";
			}
		}
		for (int k = 9; k <= 20; ++k) {
			if (statsWithItem.stats[k] != statsWithoutItem.stats[k]) {
				statNameText = statNameText + this.strings.statNames[k] + ":\n";
				currentValueText = currentValueText + currentStats.stats[k] + "\n";
				newValueText = newValueText + statsWithItem.stats[k] + "\n";
				trendText = trendText + ((currentStats.stats[k] == statsWithItem.stats[k]) ? "" + this.strings.generalTexts[74].charAt(2) : ((currentStats.stats[k] < statsWithItem.stats[k]) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1))) + "\n";
			}
		}
		for (int l = 33; l <= 35; ++l) {
			if (statsWithItem.stats[l] != statsWithoutItem.stats[l]) {
				statNameText = statNameText + this.strings.statNames[l] + ":\n";
				currentValueText = currentValueText + currentStats.stats[l] + "\n";
				newValueText = newValueText + statsWithItem.stats[l] + "\n";
				trendText = trendText + ((currentStats.stats[l] == statsWithItem.stats[l]) ? "" + this.strings.generalTexts[74].charAt(2) : ((currentStats.stats[l] < statsWithItem.stats[l]) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1))) + "\n";
			}
		}
		// Stats 36 to 38 are shown with a percent sign.
		for (int n = 36; n <= 38; ++n) {
			if (statsWithItem.stats[n] != statsWithoutItem.stats[n]) {
				statNameText = statNameText + this.strings.statNames[n] + ":\n";
				currentValueText = currentValueText + currentStats.stats[n] + "%\n";
				newValueText = newValueText + statsWithItem.stats[n] + "%\n";
				trendText = trendText + ((currentStats.stats[n] == statsWithItem.stats[n]) ? "" + this.strings.generalTexts[74].charAt(2) : ((currentStats.stats[n] < statsWithItem.stats[n]) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1))) + "\n";
			}
		}
		// Skill stats are stored one above the level shown, as on the skill page.
		for (int skillStat = 40; skillStat <= 56; ++skillStat) {
			if (statsWithItem.stats[skillStat] != statsWithoutItem.stats[skillStat]) {
				statNameText = statNameText + this.strings.statNames[skillStat] + ":\n";
				currentValueText = currentValueText + (currentStats.stats[skillStat] - 1) + "\n";
				newValueText = newValueText + (statsWithItem.stats[skillStat] - 1) + "\n";
				trendText = trendText + ((currentStats.stats[skillStat] == statsWithItem.stats[skillStat]) ? "" + this.strings.generalTexts[74].charAt(2) : ((currentStats.stats[skillStat] < statsWithItem.stats[skillStat]) ? "" + this.strings.generalTexts[74].charAt(0) : "" + this.strings.generalTexts[74].charAt(1))) + "\n";
			}
		}
		this.nameLines = textRenderer.encodeLines(statNameText, 150);
		this.valueLines = textRenderer.encodeLines(currentValueText, 150);
		this.newValueLines = textRenderer.encodeLines(newValueText, 150);
		this.trendLines = textRenderer.encodeLines(trendText, 150);
	}

	/**
	 * Shows the member at memberIndex: refreshes its stats, opens member choice when there are
	 * several members or the attribute page otherwise, computes the experience bar and collects
	 * the member's pages. Page 0 is the attributes, followed by each of the 17 skills with a
	 * stored value above 0, so skills 2 and 5 give {0, 2, 5}. The saved points are reset to the
	 * member's current ones.
	 */
	public final void selectMember() {
		this.selectedMember = (Unit) this.itemList.elementAt(this.memberIndex);
		this.selectedMember.refreshStats();
		if (this.itemList.size() > 1) {
			this.cursor = -2;
			this.textRows = textRenderer.encodeLines(this.strings.generalTexts[18], 130);
		}
		else {
			this.cursor = -1;
			this.loadSkillPage(0, 0);
		}
		this.categoryIndex = 0;
		this.expBarWidth = this.computeExpBarWidth();
		this.categorySkills = new int[18];
		int count = 0;
		this.categorySkills[0] = 0;
		++count;
		for (int i = 0; i < 17; ++i) {
			if (this.selectedMember.stats.stats[i + 40] > 0) {
				this.categorySkills[count] = i;
				++count;
			}
		}
		final int[] trimmed = new int[count];
		System.arraycopy(this.categorySkills, 0, trimmed, 0, trimmed.length);
		this.categorySkills = trimmed;
		this.savedSkillPoints = this.selectedMember.skillPoints;
		this.savedAttributePoints = this.selectedMember.attributePoints;
	}
}
