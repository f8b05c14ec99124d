package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas implements Runnable, Constants {
	public int menuIndex;
	public boolean active;
	public byte mode = 0;
	public Thread thread = null;
	public boolean paused = false;
	public Random random = new Random(System.currentTimeMillis());
	public final BitmapFont font = new BitmapFont();
	public Board board = new Board();
	public int cursorX;
	public int cursorY;
	public int state = 1;
	public GameScreen menuScreen;
	public GameScreen chapterScreen;
	public GameScreen dialogScreen;
	public GameScreen optionsScreen;
	public GameScreen itemScreen;
	public GameScreen helpScreen;
	public GameScreen statusScreen;
	public GameScreen lootScreen;
	public Font texts = null;
	public long currentTime = 0L;
	public long startTime = 0L;
	public Image[] images = new Image[280];
	public Graphics bufferGraphics = buffer.getGraphics();
	public byte[] questStates;
	public byte[] scriptFlags;
	public long[] timeRecords;
	public byte[] chestsOpened;
	public byte[] groupStates;
	public byte[] variables;
	public byte[] extraFlags;
	public int currentScript;
	public int[] opOffsets;
	public int[] script;
	public int opIndex;
	public int shakeX;
	public int shakeY;
	public long shakeStart;
	public Unit scriptActor;
	public boolean endReached;
	public int alertedKind;
	public Vector actors;
	public Vector reserveUnits;
	public Vector triggerAreas;
	public Vector scripts;
	public Vector chests;
	public BattleMap battleMap;
	public Unit player;
	public int mapWidth;
	public int mapHeight;
	public int cameraX;
	public int cameraY;
	public byte[][] grid;
	public Unit selectedUnit;
	public int tick;
	public int[][] moveCosts;
	public int costOriginX;
	public int costOriginY;
	public byte highlightStep;
	public int markerImage;
	public int cursorImage;
	public int chestMessage;
	public boolean showPath;
	public Vector partyUnits;
	public Vector equipment;
	public Vector consumables;
	public Vector keyItems;
	public int gold;
	public boolean completed;
	public int[] recordPixels;
	public byte[] recordBytes;
	public int recordIndex;
	public int chapter;
	public int chapterEntry;
	public boolean actorMoving;
	public long playTime;
	public long lastPlayTimeUpdate;

	public final void drawPath(Graphics graphics) {
		if (showPath && selectedUnit.targetPath != null && !battleMap.finished) {
			int tileX = selectedUnit.posX / 16;
			int tileY = selectedUnit.posY / 16;
			for (int step = 0; step < selectedUnit.targetPath.length; step += 2) {
				tileX += selectedUnit.targetPath[step];
				tileY += selectedUnit.targetPath[step + 1];
				// the marker shows whether the tile is within the unit's movement range
				if (moveCosts[tileY - costOriginY][tileX - costOriginX] <= selectedUnit.getStat(2)) {
					markerImage = 258;
				} else {
					markerImage = 259;
				}
				if (highlightStep == step / 2) {
					markerImage += 2;
				}
				graphics.drawImage(images[markerImage], tileX * 16 + 8 + 0 - cameraX, tileY * 16 + 8 + 0 - cameraY, 3);
			}
			highlightStep++;
			if (highlightStep >= selectedUnit.targetPath.length / 2) {
				highlightStep = 0;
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
		for (int i = 0; i < partyUnits.size(); i++) {
			if (((Unit) partyUnits.elementAt(i)).id == unitId) {
				found = (Unit) partyUnits.elementAt(i);
				break;
			}
		}
		return found;
	}

	public final boolean checkTriggers() {
		int[] itemCounts = new int[41];
		int goldFound = 0;
		for (int i = 0; i < triggerAreas.size(); i++) {
			// area: script id, left, top, right, bottom; ids below 300 need their flag set
			int[] area = (int[]) triggerAreas.elementAt(i);
			if ((area[0] >= 300 || scriptFlags[area[0]] == 1) && player.posX >= area[1]
					&& player.posX <= area[3] && player.posY >= area[2] && player.posY <= area[4]) {
				beginScript(area[0]);
				return true;
			}
		}
		for (int i = chests.size() - 1; i >= 0; i--) {
			int[] chest = (int[]) chests.elementAt(i);
			if (player.posX >= chest[1] && player.posX <= chest[1] + 32 && player.posY >= chest[2] && player.posY <= chest[2] + 32) {
				chestsOpened[chest[0]] = 1;
				chests.removeElementAt(i);
				// contents start at index 4; negative entries are gold
				for (int k = 4; k < chest.length; k++) {
					if (chest[k] >= 0) {
						addItem(chest[k]);
						itemCounts[chest[k]]++;
					} else {
						goldFound -= chest[k];
					}
				}
				gold += goldFound;
				if (chest[3] >= 0) {
					chestMessage = chest[3];
				}
				drawScene(bufferGraphics);
				applyColorFilter(bufferGraphics, 6, 6, 6, 60);
				active = false;
				lootScreen.showCommands(goldFound, 0, itemCounts, null);
				lootScreen.enterScreen();
				return false;
			}
		}
		return false;
	}

	public final void addItem(int itemId) {
		if (itemId < 36) {
			equipment.addElement(new Unit2(itemId));
			return;
		}
		if (itemId < 41) {
			keyItems.addElement(new Unit2(itemId));
			return;
		}
		consumables.addElement(new Unit2(itemId));
	}

	public final void beginScript(int scriptId) {
		for (int i = 0; i < scripts.size(); i++) {
			script = (int[]) scripts.elementAt(i);
			if (script[0] == scriptId) {
				break;
			}
			script = null;
		}
		if (script != null) {
			for (int i = 0; i < actors.size(); i++) {
				((Unit) actors.elementAt(i)).moving = false;
			}
			this.currentScript = scriptId;
			opIndex = 0;
			int pos = 1;
			int count = 0;
			while (pos < script.length) {
				pos += Constants.opLengths[script[pos]];
				count++;
			}
			opOffsets = new int[count];
			int offset = 1;
			for (int i = 0; i < opOffsets.length; i++) {
				opOffsets[i] = offset;
				offset += Constants.opLengths[script[offset]];
			}
			state = 9;
		}
	}

	public final void runScriptStep() {
		int pos = opOffsets[opIndex];
		switch (script[pos]) {
			case 0:
				scriptFlags[script[pos + 1]] = (byte) script[pos + 2];
				break;
			case 1:
				if (this.questStates[script[pos + 1]] != 3 && this.questStates[script[pos + 1]] != 2) {
					this.questStates[script[pos + 1]] = (byte) script[pos + 2];
					setMode((byte) 8);
				}
				break;
			case 2:
				if (this.scriptActor == null) {
					this.scriptActor = findActor(script[pos + 1]);
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					int targetX = script[pos + 4] * 16;
					int targetY = script[pos + 5] * 16;
					Entity origin;
					if ((origin = findActor(script[pos + 2])) != null) {
						targetX += origin.posX;
						targetY += origin.posY;
					}
					// mode 1 keeps the actor's row, mode 2 keeps its column
					if (script[pos + 3] == 1) {
						targetY = this.scriptActor.posY;
					}
					if (script[pos + 3] == 2) {
						targetX = this.scriptActor.posX;
					}
					int minX = Math.max(Math.min(this.scriptActor.posX / 16, targetX / 16) - 5, 0);
					int minY = Math.max(Math.min(this.scriptActor.posY / 16, targetY / 16) - 5, 0);
					int maxX = Math.min(Math.max(this.scriptActor.posX / 16, targetX / 16) + 5, mapWidth);
					int maxY = Math.min(Math.max(this.scriptActor.posY / 16, targetY / 16) + 5, mapHeight);
					int areaWidth = maxX - minX;
					int areaHeight = maxY - minY;
					this.scriptActor.unmarkOccupied();
					initCostArea(minX, minY, areaWidth, areaHeight);
					this.scriptActor.tileX = this.scriptActor.posX / 16;
					this.scriptActor.tileY = this.scriptActor.posY / 16;
					computeReachable(this.scriptActor);
					this.scriptActor.boundedToView = (script[pos + 7] & 2) != 0;
					this.scriptActor.path = buildPath(targetX / 16, targetY / 16);
					if ((script[pos + 7] & 1) != 0) {
						// skip ahead to the first path tile near the visible screen
						int tileX = this.scriptActor.tileX;
						int tileY = this.scriptActor.tileY;
						int viewLeft = cameraX / 16 - this.scriptActor.width - 2;
						int viewRight = (cameraX + 128) / 16 + this.scriptActor.width + 2;
						int viewTop = cameraY / 16 - this.scriptActor.height - 2;
						int viewBottom = (cameraY + 160) / 16 + this.scriptActor.height + 2;
						for (int step = 0; step < this.scriptActor.path.length; step += 2) {
							tileX += this.scriptActor.path[step];
							tileY += this.scriptActor.path[step + 1];
							if (tileX >= viewLeft && tileX <= viewRight && tileY >= viewTop && tileY <= viewBottom) {
								if (step > 0) {
									this.scriptActor.tileX = tileX;
									this.scriptActor.tileY = tileY;
									this.scriptActor.placeOnTile();
									byte[] rest = new byte[this.scriptActor.path.length - step];
									System.arraycopy(this.scriptActor.path, step, rest, 0, rest.length);
									this.scriptActor.path = rest;
								}
								break;
							}
						}
					}
					this.scriptActor.setPath(this.scriptActor.path);
					this.scriptActor.updateGrid();
					this.scriptActor.stepDelay = script[pos + 6];
				}
				actorMoving = true;
				if (this.scriptActor.path != null) {
					return;
				}
				actorMoving = false;
				this.scriptActor.unmarkOccupied();
				this.scriptActor.boundedToView = false;
				this.scriptActor = null;
				break;
			case 3:
				dialogScreen.pageIndex = script[pos + 1];
				dialogScreen.enterScreen();
				break;
			case 4:
				if (shakeStart != 0L) {
					if (System.currentTimeMillis() - shakeStart > 100 * script[pos + 1]) {
						queueEvent(new Message(180));
						shakeStart = 0L;
						shakeX = 0;
						shakeY = 0;
						break;
					}
				} else {
					shakeStart = System.currentTimeMillis();
				}
				shakeX = randomInt(16) - 8;
				shakeY = randomInt(16) - 8;
				return;
			case 5:
				{
					Enumeration enumeration = actors.elements();
					Unit unit;
					do {
						if (!enumeration.hasMoreElements()) {
							opIndex++;
							return;
						}
					} while ((unit = (Unit) enumeration.nextElement()).id != script[pos + 1]);
					unit.unmarkOccupied();
					unit.state = 0;
					reserveUnits.removeElement(unit);
					if (unit.id == 3) {
						partyUnits.insertElementAt(unit, 2);
					} else {
						partyUnits.addElement(unit);
					}
					if (unit.primaryItem != null) {
						equipment.addElement(unit.primaryItem);
					}
					if (unit.secondaryItem != null) {
						equipment.addElement(unit.secondaryItem);
					}
					groupStates[unit.group] = 2;
					break;
				}
			case 6:
				{
					byte[] flags;
					switch (script[pos + 1]) {
						case 1:
							flags = this.questStates;
							break;
						default:
							flags = scriptFlags;
							break;
					}
					// on mismatch skip to the next op 17 or 9
					if (flags[script[pos + 2]] != (byte) script[pos + 3]) {
						int op;
						do {
							opIndex++;
						} while ((op = script[opOffsets[opIndex]]) != 17 && op != 9);
					}
					break;
				}
			case 7:
				{
					Enumeration enumeration = partyUnits.elements();
					Unit unit;
					do {
						if (!enumeration.hasMoreElements()) {
							opIndex++;
							return;
						}
					} while ((unit = (Unit) enumeration.nextElement()).id != script[pos + 1]);
					unit.state = 1;
					partyUnits.removeElement(unit);
					reserveUnits.addElement(unit);
					equipment.removeElement(unit.primaryItem);
					equipment.removeElement(unit.secondaryItem);
					groupStates[unit.group] = 0;
					break;
				}
			case 8:
				scriptFlags[currentScript] = 0;
				break;
			case 10:
				unloadMap();
				chapterScreen.cursor = chapterScreen.selection = chapter + 1;
				chapterScreen.enterScreen();
				return;
			case 11:
				state = 5;
				unloadMap();
				chapter = script[pos + 1];
				chapterEntry = script[pos + 2];
				loadMap();
				return;
			case 12:
				{
					byte newState = (byte) script[pos + 2];
					byte group = (byte) script[pos + 1];
					if (groupStates[group] != 2) {
						groupStates[group] = newState;
						if (newState == 2) {
							Object previous = null;
							for (int i = reserveUnits.size() - 1; i >= 0; i--) {
								Unit unit;
								if ((unit = (Unit) reserveUnits.elementAt(i)).group == group) {
									reserveUnits.removeElementAt(i);
									unit.unmarkOccupied();
								}
							}
						}
					}
					break;
				}
			case 13:
				chestsOpened[script[pos + 1]] = (byte) script[pos + 2];
				break;
			case 14:
				variables[script[pos + 1]] = (byte) script[pos + 2];
				break;
			case 15:
				{
					tryUnlockTile(script[pos + 1]);
					break;
				}
			case 16:
				{
					Unit unit;
					if ((unit = findActor(script[pos + 1])) != null) {
						unit.facing = (byte) script[pos + 2];
					}
					break;
				}
			case 17:
				{
					int op;
					do {
						opIndex++;
					} while ((op = script[opOffsets[opIndex]]) != 9);
					break;
				}
			case 18:
				{
					int x = script[pos + 1];
					int y = script[pos + 2];
					Enumeration enumeration = partyUnits.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						(unit = (Unit) enumeration.nextElement()).unmarkOccupied();
						placeAt(unit, x, y);
						cameraX = 0;
						cameraY = 0;
						unit.initHistory();
					}
					break;
				}
			case 19:
				{
					int actorId = script[pos + 1];
					int occupy = script[pos + 2];
					int includeInvisible = script[pos + 3];
					Enumeration enumeration = actors.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						if ((unit = (Unit) enumeration.nextElement()).id == actorId && (includeInvisible == 1 || !unit.invisible)) {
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
					int actorId = script[pos + 1];
					int includeInvisible = script[pos + 2];
					Enumeration enumeration = actors.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						if ((unit = (Unit) enumeration.nextElement()).id == actorId && (includeInvisible == 1 || !unit.invisible)) {
							unit.invisible = false;
							unit.dead = false;
						}
					}
					break;
				}
			case 21:
				{
					int actorId = script[pos + 1];
					Enumeration enumeration = actors.elements();
					while (enumeration.hasMoreElements()) {
						Unit unit;
						if ((unit = (Unit) enumeration.nextElement()).id == actorId) {
							unit.forceAlert = true;
							unit.alerted = true;
							alertedKind = unit.kind;
						}
					}
					break;
				}
			case 22:
				endReached = true;
				break;
			default:
				break;
		}
		opIndex++;
	}

	public final Unit findActor(int actorId) {
		Unit found = null;
		for (int i = 0; i < actors.size(); i++) {
			if (((Unit) actors.elementAt(i)).id == actorId) {
				found = (Unit) actors.elementAt(i);
				break;
			}
		}
		return found;
	}

	public final void showItemScreen(int textIndex) {
		itemScreen.setRange(171, 171);
		itemScreen.enterScreen();
		drawScene(bufferGraphics);
		applyColorFilter(bufferGraphics, 4, 0, 0, 100);
		bufferGraphics.drawImage(images[171], 64, 50, 3);
		BitmapFont.setGraphics(bufferGraphics);
		font.drawString(texts.entries[textIndex], 64, 130, 17);
		state = 102;
		prepareScreen();
		flushGraphics();
	}

	public final void fillGrid(int x, int y, byte value, int size) {
		for (int row = 0; row < size; row++) {
			for (int col = 0; col < size; col++) {
				try {
					grid[row + y][col + x] = value;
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
		if (recordIndex == 0) {
			recordBytes = new byte[2268 * getPixelSize()];
		}
		// every third call stores a row of 42 samples, taking every third pixel
		if (recordIndex % 3 == 0) {
			int pixelSize = getPixelSize();
			int offset = recordIndex / 3 * 42 * pixelSize;
			for (int i = 0; i < 42; i++) {
				writeInt(pixels[i * 3], recordBytes, offset);
				offset += pixelSize;
			}
		}
		recordIndex++;
	}

	public final void restoreFrame(byte[] data) {
		if (recordPixels == null) {
			recordPixels = new int[2268];
		}
		int offset = 0;
		for (int row = 0; row < 54; row++) {
			for (int col = 0; col < 42; col++) {
				recordPixels[row * 42 + col] = readInt(data, offset);
				offset += getPixelSize();
			}
		}
	}

	public final byte[] serializeState() {
		byte[] data = new byte[8 + keyItems.size() * Unit2.width() + 4 + equipment.size() * Unit2.width() + 4 + consumables.size() * Unit2.width()];
		int offset = 0;
		writeIntRaw(gold, data, 0);
		offset += 4;
		writeIntRaw(keyItems.size(), data, 4);
		offset += 4;
		for (int i = 0; i < keyItems.size(); i++) {
			((Unit2) keyItems.elementAt(i)).save(data, offset, this);
			offset += Unit2.width();
		}
		writeIntRaw(equipment.size(), data, offset);
		offset += 4;
		for (int i = 0; i < equipment.size(); i++) {
			((Unit2) equipment.elementAt(i)).save(data, offset, this);
			offset += Unit2.width();
		}
		writeIntRaw(consumables.size(), data, offset);
		offset += 4;
		for (int i = 0; i < consumables.size(); i++) {
			((Unit2) consumables.elementAt(i)).save(data, offset, this);
			offset += Unit2.width();
		}
		return data;
	}

	public final byte[] saveGameBytes() {
		byte[] data = new byte[1 * questStates.length + 1 * scriptFlags.length + 8 * timeRecords.length + 1 * chestsOpened.length + 1 * groupStates.length
				+ 1 * variables.length + 1 * extraFlags.length + 4 + 1 + 8];
		int offset = 0;
		for (int i = 0; i < questStates.length; i++) {
			data[offset] = questStates[i];
			offset++;
		}
		for (int i = 0; i < scriptFlags.length; i++) {
			data[offset] = scriptFlags[i];
			offset++;
		}
		for (int i = 0; i < timeRecords.length; i++) {
			writeLong(timeRecords[i], data, offset);
			offset += 8;
		}
		for (int i = 0; i < chestsOpened.length; i++) {
			data[offset] = chestsOpened[i];
			offset++;
		}
		for (int i = 0; i < groupStates.length; i++) {
			data[offset] = groupStates[i];
			offset++;
		}
		for (int i = 0; i < variables.length; i++) {
			data[offset] = variables[i];
			offset++;
		}
		for (int i = 0; i < extraFlags.length; i++) {
			data[offset] = extraFlags[i];
			offset++;
		}
		writeIntRaw(chapter, data, offset);
		offset += 4;
		data[offset] = (byte) (completed ? 1 : 0);
		offset++;
		// add the time played since the last update
		playTime += currentTime - lastPlayTimeUpdate;
		lastPlayTimeUpdate = currentTime;
		writeLong(playTime, data, offset);
		return data;
	}

	public final void loadState(byte[] data) {
		int offset = 0;
		gold = readIntRaw(data, 0);
		offset += 4;
		int keyItemCount = readIntRaw(data, 4);
		offset += 4;
		keyItems.removeAllElements();
		for (int i = 0; i < keyItemCount; i++) {
			Unit2 item = new Unit2();
			item.load(data, offset, this);
			offset += Unit2.width();
			keyItems.addElement(item);
		}
		int equipmentCount = readIntRaw(data, offset);
		offset += 4;
		equipment.removeAllElements();
		for (int i = 0; i < equipmentCount; i++) {
			Unit2 item = new Unit2();
			item.load(data, offset, this);
			offset += Unit2.width();
			equipment.addElement(item);
		}
		int consumableCount = readIntRaw(data, offset);
		offset += 4;
		consumables.removeAllElements();
		for (int i = 0; i < consumableCount; i++) {
			Unit2 item = new Unit2();
			item.load(data, offset, this);
			offset += Unit2.width();
			consumables.addElement(item);
		}
	}
}
