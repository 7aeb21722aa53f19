import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
	public Graphics graphics;
	public Image bufferImage;
	public short mapColumns;
	public short mapHeight;
	public short mapOrigin;
	public short mapPixelWidth;
	public short mapPixelHeight;
	public static int cameraX;
	public static int cameraY;
	public static DirectGraphics directGraphics;
	public static Graphics screenGraphics;
	public byte mapLayer = -1;
	public short stepTimer;
	public static byte battleState2;
	public byte actionIndex;
	public boolean inBattle;
	public byte[] moduleBytes;
	public int[] columnPixels;
	public byte[][] activeRows;
	public byte[][] canAct;
	public byte[][] enemyData;
	public byte[][] cellData;
	public byte[][] cellBackup;
	public Sprite[] effects;
	public Sprite[] cursorSprites;
	private byte[][] pendingRows;
	public byte lastStageId;
	public byte currentIndex = 0;
	public byte phase = 0;
	public byte[][] eventScripts;
	public Game game;
	public ActorSheet codec;
	public byte bossPhase = 0;
	public short healCost = 500;
	public byte selectedSlot = -1;
	public Vector messages = new Vector();
	public Sprite[] cellEffects = new Sprite[12];
	public Sprite pendingSprite;
	private int checkX;
	private int checkY;
	public String[] labels;
	public String[] labelsB;
	public short[][] moduleTiles = (short[][]) null;
	public short[] colliders = null;
	public short[] backTiles = null;
	public short[][] cellGrid = (short[][]) null;
	public Image[] frameImages = null;
	public byte[][] dialogTable;
	public byte hoverIndex;
	public byte[] moduleCodes = null;
	public int backgroundColor;
	public byte activeSlot2 = -1;
	public byte blockTimer = 0;
	public byte cursorX;
	public byte fadeStep = -1;
	public byte fadeMode;
	private byte headCardState = -1;
	private Image fadeImage = null;
	private short headCardSlide;
	public ActorSheet actorSheet;
	public static Unit player;
	public static Sprite bossEffect;
	public static byte bossState = 0;
	public Unit[] units = new Unit[35];
	public Unit[] bullets = new Unit[20];
	public int cursorMapIndex;
	public int cursorMapIndex2;

	// target 0 is the player, otherwise the (target - 1)th map entity
	private void spawnEffect(int target, int effectId) {
		Sprite effect = new Sprite(Game.effectFrames, 4);
		int x;
		int y;
		if (target == 0) {
			x = player.x;
			y = player.y;
			y -= 40;
		} else {
			Sprite targetSprite = getTargetSprite(target - 1);
			x = targetSprite.x;
			int baseY = targetSprite.y;
			byte[] row = getTargetRow(target - 1);
			// The effect is raised by a height offset taken from byte 2 of the target's row. For
			// the player the raise is a fixed 40 pixels.
			y = baseY - GameData.heightOffsets[row[2]];
		}
		effect.setAction(effectId, x, y, 0);
		effect.setLoop(-1);
		messages.addElement(effect);
	}

	private void drawEffects() {
		// The list is walked backwards so that removing a finished sprite does not skip the next
		// one.
		for (int i = messages.size() - 1; i >= 0; i--) {
			Sprite sprites = (Sprite) messages.elementAt(i);
			sprites.update();
			sprites.draw(screenGraphics, cameraX, cameraY, 0);
			if (sprites.isFinished())
				messages.removeElementAt(i);
		}
		if (null != enemyData) {
			for (int i = cellEffects.length - 1; i >= 0; i--)
				if (cellEffects[i] != null)
					cellEffects[i].update();
			for (int i = enemyData.length - 1; i >= 0; i--)
				if (enemyData[i][6] > 0) {
					if (isOnScreen(effects[i])) {
						// Effect sprites are cached per effect id, and all entities that share an
						// id share one sprite instance.
						if (cellEffects[enemyData[i][6]] == null) {
							cellEffects[enemyData[i][6]] = new Sprite(
									Game.effectFrames, 4);
							cellEffects[enemyData[i][6]].setAction(enemyData[i][6], 0,
									0, 0);
						}
						cellEffects[enemyData[i][6]].draw(
								screenGraphics,
								(cameraX + cellCenterX(enemyData[i][0])),
								(cameraY + cellRightX(enemyData[i][1]))
										- GameData.heightOffsets[enemyData[i][2]], 0);
					}
				} else if (enemyData[i][6] == -1 && pendingSprite != null) {
					pendingSprite.update();
					pendingSprite.draw(screenGraphics,
							(cameraX + cellCenterX(enemyData[i][0])),
							(cameraY + cellRightX(enemyData[i][1]))
									- GameData.heightOffsets[enemyData[i][2]], 0);
				}
		}

	}

	private void drawCursors() {
		// The cursor is shown over an entity only while that entity has no cell effect active.
		if (cursorMapIndex != -1 && enemyData[cursorMapIndex][6] == 0) {
			Game.cursorSprite.update();
			Game.cursorSprite.draw(
					screenGraphics,
					(effects[cursorMapIndex].x + cameraX),
					(effects[cursorMapIndex].y + cameraY)
							- GameData.heightOffsets[enemyData[cursorMapIndex][2]], 0);
		}

		if (cursorMapIndex2 != -1) {
			Game.cursorSprite.update();
			Game.cursorSprite.draw(screenGraphics,
					(cursorSprites[cursorMapIndex2].x + cameraX),
					(cursorSprites[cursorMapIndex2].y + cameraY)
							- 46, 0);
		}
	}

	private boolean isOnScreen(Sprite sprites) {
		checkX = (cameraX + sprites.x);
		checkY = (cameraY + sprites.y);
		// The visible area is extended by a 48-pixel margin so large sprites near the edges are
		// still treated as on screen.
		if (checkX >= -48 && checkX < 224 && checkY >= -48
				&& checkY < 256)
			return true;
		return false;
	}

	private boolean isAbovePlayer(Sprite sprites) {
		if (player.y > sprites.y)
			return true;
		return false;
	}

	private boolean isBelowPlayer(Sprite sprites) {
		if (player.y <= sprites.y)
			return true;
		return false;
	}

	public final void updateInput() {
		if (battleState2 == 0) {
			// Confirm acts on whichever cursor is set, checking the entity cursor before the
			// second cursor.
			if (MainCanvas.isHeld(131104)) {
				if (cursorMapIndex != -1) {
					battleState2 = 2;
					actionIndex = (byte) cursorMapIndex;
					return;
				} else if (cursorMapIndex2 != -1) {
					battleState2 = 3;
					actionIndex = (byte) cursorMapIndex2;
					return;
				}
			} else if (MainCanvas.isHeld(262144)) {
				game.openMenu();
				return;
			} else if (MainCanvas.isHeld(1024)) {
				game.showMenu(0);
				return;
			} else if (MainCanvas.isHeld(4096)) {
				game.showStatus(false);
				return;
			} else if (MainCanvas.isHeld(524288)) {
				Game.store.close();
				return;
			}
		} else if (battleState2 == 19) {
			handleConfirmWait();
			MainCanvas.clearKeys();
			return;
		} else if (battleState2 == 16) {
			handleRecovery();
			return;
		} else if (battleState2 == 20) {
			handleHealPurchase();
			return;
		}

		// During sleep, input stops here until confirm is pressed. finishSleep only completes once
		// the step count reaches 5.
		if (Game.sleepStep != 0) {
			if (!isConfirmHeld())
				return;
			finishSleep();
			MainCanvas.clearKeys();
		}

		if (game.pendingEvent != -1) {
			handleWaitState();
			MainCanvas.clearKeys();
			return;
		}

		if (game.dialog.current >= 0) {
			handleMenuExit();
			MainCanvas.clearKeys();
			return;
		}

		if (headCardState != -1)
			updateHeadCard();
	}

	private void finishSleep() {
		if (Game.sleepStep >= 5) {
			game.allocateArrays();
			Game.sleepStep = 0;
			Game.dialogMode = 0;
			battleState2 = 0;
		}
	}

	private void handleWaitState() {
		if (isConfirmHeld())
			game.nextState = 12;
		else
			game.resumeEvent();
	}

	private void handleRecovery() {
		if (isConfirmHeld()) {
			battleState2 = 0;
			game.restEffect.reset();
			game.restTicks = 0;
			game.restFrame = 0;
			Game.statusCode = 100;
		} else if (isCancelHeld()) {
			if (game.savedStatus == 99)
				Game.statusCode = 99;
			battleState2 = 0;
		}
	}

	private void handleConfirmWait() {
		if (MainCanvas.isHeld(1)
				&& Game.textBox.isFinished()) {
			game.allocateArrays();
			Game.dialogMode = 0;
			battleState2 = 0;
			return;
		}
	}

	private void handleHealPurchase() {
		if (isConfirmHeld()) {
			// Stats 15/16 and 13/14 are compared as current against maximum pairs. When both are
			// full, no money is taken.
			if (player.stats[15] >= player.stats[16]
					&& player.stats[13] >= player.stats[14]) {
				Game.showTip("无需恢复！", 0);
				battleState2 = 16;
			} else if (game.money >= healCost) {
				game.money -= healCost;
				player.restoreAll();
				Game.showTip("恢复完毕！", 0);
				battleState2 = 17;
			} else {
				Game.showTip("您的钱不够！", 0);
				Game.store.open(0);
			}
		} else if (isCancelHeld())
			battleState2 = 16;
	}

	private void handleMenuExit() {
		if (isConfirmHeld() && game.dialog.advance())
			battleState2 = 0;
	}

	public final void activateLabel() {
		// Nothing happens unless byte 4 is nonzero and byte 5 is positive. Byte 5 is a 1-based
		// index into labels.
		if (enemyData[actionIndex][4] == 0
				|| enemyData[actionIndex][5] <= 0)
			return;
		game.choices = labelsB[actionIndex];
		// This name gets no choices.
		if (game.choices.equals("路人"))
			game.choices = null;
		showMessage(labels[enemyData[actionIndex][5] - 1]);
	}

	public final void clearStageData() {
		cellData = (byte[][]) null;
		cellBackup = (byte[][]) null;
		enemyData = (byte[][]) null;
		canAct = (byte[][]) null;
		activeRows = (byte[][]) null;
		eventScripts = (byte[][]) null;
		player = null;
		bossEffect = null;
		// New empty arrays replace the old ones rather than leaving them null, so code that
		// indexes them after a clear still has arrays to work with.
		units = new Unit[35];
		bullets = new Unit[20];
		// actorSheet must not be null here, and it is left null afterwards.
		actorSheet.release();
		actorSheet = null;
	}

	public final byte[] buildSaveBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeFlaggedRows(out, enemyData);
		writeFlaggedRows(out, cellData);
		writeFlaggedRows(out, cellBackup);
		// The write order here is the save layout. Any reader has to take the three flagged tables
		// and then the two length-prefixed tables in this same order.
		writeRowsWithLength(out, canAct);
		writeRowsWithLength(out, activeRows);
		return out.toByteArray();
	}

	// only rows whose flag byte at index 9 is set are saved
	public final void writeFlaggedRows(ByteArrayOutputStream out, byte[][] rows) {
		try {
			for (int i = 0; i < rows.length; i++)
				if (rows[i][9] == 1)
					out.write(rows[i]);
		} catch (Exception e) {
		}
	}

	public final void writeRowsWithLength(ByteArrayOutputStream out, byte[][] rows) {
		try {
			// Lengths are written as single bytes, so only the low 8 bits survive for row counts
			// or row lengths of 256 or more.
			out.write(rows.length);
			for (int i = 0; i < rows.length; i++) {
				out.write(rows[i].length);
				out.write(rows[i]);
			}
		} catch (Exception e) {
		}
	}

	// values are stored as little-endian 16-bit pairs
	public final short[][] loadShortRows() {
		short[][] result = (short[][]) null;
		ByteArrayInputStream in = new ByteArrayInputStream(
				game.readRecord(0x03, (byte[]) null, 1));
		// The first byte is the row count. A row with count 0 stays null, and writeShortRows
		// writes null rows as 0, so the two methods round-trip null rows.
		result = new short[in.read()][];
		for (int i = 0; i < result.length; i++) {
			int cnt = in.read();
			if (cnt == 0)
				continue;
			result[i] = new short[cnt];
			for (int j = 0; j < result[i].length; j++)
				result[i][j] = (short) (in.read() | (in.read() << 8));
		}
		return result;
	}

	public final byte[] writeShortRows(short[][] rows) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(rows.length);
		for (int i = 0; i < rows.length; i++)
			if (rows[i] == null)
				out.write(0);
			else {
				out.write(rows[i].length);
				for (int j = 0; j < rows[i].length; j++) {
					// Low byte goes first and the high byte second, the order loadShortRows reads
					// back. Each count is written as a single byte, so row counts and row lengths
					// above 255 are truncated.
					out.write(rows[i][j] & 0xFF);
					out.write(rows[i][j] >> 8 & 0xFF);
				}
			}
		return out.toByteArray();
	}

	public final void loadScriptText() {
		byte[] raw = game.loadText(1);
		raw = game.extractSection(raw, currentIndex);
		labels = game.splitStrings(raw);

		raw = game.loadText(2);
		raw = game.extractSection(raw, currentIndex);
		labelsB = game.splitStrings(raw);
	}

	public final byte getTileX() {
		// Tiles are 20 pixels wide. The byte cast wraps for positions of 2560 or more.
		return (byte) (player.x / 20);
	}

	public final byte getTileY() {
		return (byte) (player.y / 20);
	}

	public final int cellCenterX(int fx) {
		return 20 * fx + 10;
	}

	public final int cellRightX(int fy) {
		return 20 * fy + 20;
	}

	public final void showMessage(String s) {
		game.dialog.show(s, Game.dialogStyle, 2);
		battleState2 = 1;
	}

	public final void loadModuleFor(int index) {
		hoverIndex = moduleCodes[currentIndex];
		// The module is reloaded only when the module code actually changes. A lastStageId of -1
		// means nothing has been loaded yet.
		if (lastStageId == -1 || moduleCodes[lastStageId] != moduleCodes[currentIndex])
			loadModuleData();
	}

	public final void loadModuleData() {
		// The old module is dropped and the collector is run before loading the new one, so two
		// modules are never held in memory at once.
		this.moduleTiles = (short[][]) null;
		this.frameImages = null;
		System.gc();
		byte[] moduleData = game.loadResource("/data/module/" + this.hoverIndex
				+ ".data");
		((Game) this.game).readOffset = 0;
		this.moduleTiles = this.game.parseModule(moduleData);
		this.frameImages = new Image[this.dialogTable[this.hoverIndex].length];
		for (int imageIndex = 0; imageIndex < this.dialogTable[this.hoverIndex].length; imageIndex++)
			if (this.dialogTable[this.hoverIndex][imageIndex] != -1)
				this.frameImages[imageIndex] = MainCanvas.loadImage(("/data/module/" + this.dialogTable[this.hoverIndex][imageIndex]) + ".png");
	}

	private void loadMap(int mapId) {
		loadModuleFor(mapId);
		loadMapFile(mapId);
	}

	// sections 1 and 3 hold tile triples (column, row, value); section 2 fills the cell grid
	private void loadMapFile(int mapId) {
		int objectSlot = 0;
		byte[] chunkHeader = new byte[2];
		byte[] lengthBytes = new byte[4];
		int dataChunkLength = 0;
		colliders = (short[]) null;
		backTiles = (short[]) null;

		try {
			String mapPath = "/data/map/" + mapId + ".mid";
			DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream(mapPath));
			mapStream.skip(2);
			byte[] headerBytes = new byte[4];
			mapStream.read(headerBytes);
			backgroundColor = (int) game.bytesToLong(headerBytes);
			int sectionCount = 0;
			// The byte read here becomes the field width for every number that follows in the
			// header and the sections. The first read into factor discards one field before the
			// column count.
			byte[] factor = new byte[sectionCount = mapStream.readByte()];
			mapStream.read(factor);
			mapStream.read(factor);
			mapColumns = (short) (int) game.bytesToLong(factor);
			mapStream.read(factor);
			mapHeight = (short) (int) game.bytesToLong(factor);
			mapPixelWidth = (short) (mapColumns * 20);
			mapPixelHeight = (short) (mapHeight * 20);
			cellGrid = new short[mapColumns][mapHeight];
			clearTileGrid();

			int section;

			for (int i = 0; i < 3; i++) {
				section = mapStream.readByte();
				// Sections must come in the order 1, 2, 3. Anything else stops loading quietly and
				// leaves the arrays partly filled, with colliders or backTiles still null.
				if (section != i + 1)
					return;
				mapStream.read(lengthBytes);
				dataChunkLength = (int) game.bytesToLong(lengthBytes);
				switch (section) {
				default:
					return;
				case 1:
					colliders = new short[dataChunkLength * 3];
					break;
				case 2:
					break;
				case 3:
					backTiles = new short[dataChunkLength * 3];
					break;
				}

				sectionCount = dataChunkLength * 3;
				// j advances by three per record in every section, including section 2, so each
				// record is one (column, row, value) triple.
				for (short j = 0; j < sectionCount;) {
					mapStream.read(factor);
					short columnIdx = (short) (int) game.bytesToLong(factor);
					mapStream.read(factor);
					// Rows are stored bottom-up in the file and flipped here. For example, with
					// mapHeight 10, a stored row 0 becomes row 9.
					short rowIdx = (short) (int) (mapHeight - 1 - game.bytesToLong(factor));

					mapStream.read(chunkHeader);
					short tileValue = (short) (int) game.bytesToLong(chunkHeader);
					switch (section) {
					default:
						break;
					case 1:
						colliders[(j++)] = (short) columnIdx;
						colliders[(j++)] = (short) rowIdx;
						colliders[(j++)] = (short) tileValue;
						break;
					case 3:
						backTiles[(j++)] = (short) columnIdx;
						backTiles[(j++)] = (short) rowIdx;
						backTiles[(j++)] = (short) tileValue;
						break;
					case 2:
						j += 3;

						// The low 3 bits are dropped, so the grid keeps only the object slot, the
						// same value drawTileLayer derives with >> 3.
						cellGrid[columnIdx][rowIdx] = (short) (tileValue >> 3);
					}
				}
			}
			mapStream.close();
		} catch (Exception e) {
		}
	}

	public final void drawTileLayer(short[] mapData, Image[] tileTextures, int cameraX,
			int cameraY, short[][] textureTable, Graphics g, int clipX1,
			int clipY1, int clipX2, int clipY2, boolean yellow) {
		// Tiles are anchored at their bottom-left corner, so the camera is shifted by one tile
		// height of 20 to line them up.
		cameraY -= 20;
		if (yellow) {
			g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
			g.setColor(backgroundColor);

			g.fillRect(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
		}

		int objectSlot = 0;
		int objectCode = 0;
		int screenX = 0;
		int screenY = 0;
		int objectWidth = 0;
		int objectHeight = 0;
		for (int tileSlot = 0; tileSlot < mapData.length; tileSlot += 3)
			if (mapData[tileSlot + 2] >= 0) {
				objectSlot = mapData[tileSlot + 2] >> 3;
				// Bits 0-1 choose the orientation and bits 0-2 go to drawRegion as the transform.
				// Bits 3 and up index textureTable.
				objectCode = mapData[tileSlot + 2] & 3;
				screenX = mapData[tileSlot] * 20 - cameraX;
				screenY = mapData[tileSlot + 1] * 20 - cameraY;
				// odd orientations swap width and height
				if (objectCode % 2 == 1) {
					objectWidth = textureTable[objectSlot][4];
					objectHeight = textureTable[objectSlot][3];
				} else {
					objectWidth = textureTable[objectSlot][3];
					objectHeight = textureTable[objectSlot][4];
				}
				// The culling test compares the bottom edge screenY against clipY1, because the
				// anchor sits at the bottom of the tile.
				if (screenX + objectWidth < clipX1 || screenX > clipX2
						|| screenY < clipY1 || screenY - objectHeight > clipY2)
					continue;

				Game.drawRegion(tileTextures[textureTable[objectSlot][0]],
						textureTable[objectSlot][1], textureTable[objectSlot][2],
						textureTable[objectSlot][3], textureTable[objectSlot][4],
						screenX, screenY, Graphics.BOTTOM | Graphics.LEFT, mapData[tileSlot + 2] & 7, g);
			}

	}

	private void clearTileGrid() {
		if (cellGrid == null)
			return;
		for (int tileIndex = 0; tileIndex < cellGrid.length; tileIndex++)
			for (int cellIndex = 0; cellIndex < cellGrid[tileIndex].length; cellIndex++)
				cellGrid[tileIndex][cellIndex] = -1;
	}

	public final void drawTransition() {
		if (fadeStep > -1) {
			switch (fadeMode) {
			default:
				break;
			case 0:
				screenGraphics.setColor(0);

				// The screen is 176x208. Over the eight steps each bar moves by 13 pixels, giving
				// 8 x 13 = 104, which is half the height.
				screenGraphics.fillRect(0, -208 + 13 * fadeStep,
						176, 208);
				screenGraphics.fillRect(0, 208 - 13 * fadeStep,
						176, 208);
				break;
			case 1:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 104 + 13 * fadeStep,
						176, 208);
				screenGraphics.fillRect(0, -104 - 13 * fadeStep,
						176, 208);
				break;
			case 2:
				screenGraphics.setColor(0);
				// The bar widths step by 22 pixels, and 8 x 22 = 176, the full screen width.
				screenGraphics.fillRect(0, 0, 22 * (8 - fadeStep), 208);
				break;
			case 3:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(22 * (8 - fadeStep), 0, 176, 208);
				break;
			case 4:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(-176 + 11 * fadeStep, 0,
						176, 208);
				screenGraphics.fillRect(176 - 11 * fadeStep, 0,
						176, 208);
				break;
			case 5:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(88 + 11 * fadeStep, 0, 176, 208);
				screenGraphics.fillRect(-88 - 11 * fadeStep, 0, 176, 208);
				break;
			case 6:
				// 520093696 is 0x1F000000, so this sets the alpha to 0x1F times the step with
				// black RGB. At step 0 the alpha is 0xF8.
				directGraphics.setARGBColor(520093696 * (8 - fadeStep));

				screenGraphics.fillRect(0, 0, 176, 176);
				break;
			case 7:
				directGraphics.setARGBColor(520093696 * fadeStep);

				screenGraphics.fillRect(0, 0, 176, 176);
				break;
			}
			// When fadeStep counts down to -1 the transition ends and input returns to state 0.
			fadeStep--;
			if (fadeStep == -1)
				battleState2 = 0;
		}

		if (blockTimer > 0) {
			game.resetTranslate();
			if (blockTimer == 1 || blockTimer == 2) {
				int x = 0;
				if (blockTimer == 1) {
					cursorX++;
					if (cursorX > 8)
						cursorX = 8;
				} else if (blockTimer == 2) {
					cursorX--;
					// Closing stops once cursorX drops below 0, and the bars drawn this frame use
					// that negative height.
					if (cursorX < 0)
						blockTimer = 0;
				}
				// Each bar grows 4 pixels per step, so cursorX, clamped to 8, covers at most 32
				// pixels at the top and 32 at the bottom.
				int y = 0 + 4 * cursorX;
				screenGraphics.setColor(0);

				screenGraphics.fillRect(0, 0, 176, y);
				screenGraphics.fillRect(0, 208 - y, 176, y);
			} else if (blockTimer == 3) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 208);
			}
		}
	}

	public final void startTransition(int mode) {
		fadeStep = 8;
		fadeMode = (byte) mode;
		battleState2 = 10;
	}

	public final void setBlockTimer(byte timer) {
		blockTimer = timer;
		if (timer == 1)
			cursorX = 0;
		else if (timer == 2)
			cursorX = 8;
	}

	private boolean isConfirmHeld() {
		return MainCanvas.isHeld(393248);
	}

	private boolean isCancelHeld() {
		return MainCanvas.isHeld(524288);
	}

	private boolean isWithinBox(int x1, int y1, int x2, int y2, int margin) {
		if (Math.abs(x1 - x2) <= margin && Math.abs(y1 - y2) <= margin)
			return true;
		return false;
	}

	private boolean isInsideRect(int x, int y, int left, int top, int right,
			int bottom) {
		if (x > left && x < right && y > top && y < bottom)
			return true;
		return false;
	}

	private void drawHeadCardSlide() {
		game.clearScreen(0);
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.fillRect(0, 0, 176, fadeImage.getHeight() - 1);
		headCardSlide += 2;
		int h = fadeImage.getHeight();
		// The reveal grows by 2 pixels per frame until it reaches half of the image height.
		if (headCardSlide > h / 2) {
			headCardSlide = (short) (h / 2);
		}

		// the portrait opens outward from its vertical center
		screenGraphics.setClip(0, h / 2 - headCardSlide, 176,
				headCardSlide * 2);
		screenGraphics.drawImage(fadeImage, 88, h / 2 - headCardSlide,
				Graphics.TOP | Graphics.HCENTER);
		screenGraphics.setClip(0, 0, 176, 208);
		// The text box is drawn only once the portrait is fully open.
		if (headCardSlide >= h / 2)
			Game.textBox.draw(screenGraphics, game.x, h + 4);
	}

	private void updateHeadCard() {
		if (MainCanvas.isHeld(1)
				&& Game.textBox.isFinished()) {
			game.allocateArrays();
			fadeImage = null;
			headCardState = -1;
			battleState2 = 0;
		}
		MainCanvas.clearKeys();
	}

	private void showHeadCardMessage(String msg) {
		fadeImage = MainCanvas.loadImage("/data/head/6.png");
		headCardState = 1;
		headCardSlide = 0;
		battleState2 = 10;
		if (msg.indexOf("凌云细看") != -1)
			msg = "#白凌云细看，这女孩五官细致，肤如凝脂。双目犹如一泓清水，而身上气质则清秀绝俗。";
		Game.showNarration(msg);
	}
}
