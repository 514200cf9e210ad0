import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas {

	private static Random random = new Random(System.currentTimeMillis());

	public Image hudImage = null;
	public Image tilesImage = null;
	public Image playerImage = null;
	public Image alligatorImage = null;

	public int cachedCol;
	public int cachedRow;
	public Graphics bufferGraphics; // crta u bufferImages[0]
	public Image[] bufferImages;

	private int[] bulletSpeed;
	private int[] blockStates;
	public byte[] levelData; // podaci u mapi
	public int mapWidth;
	public int mapHeight;

	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;

	public int[] xPositions;
	public int[] yPositions;

	// true: pomak mape se ogranicava na rubove, false: mapa se ponavlja
	private boolean clampHorizontal = true;
	private boolean clampVertical = true;

	public int state;

	public boolean active;

	public boolean exitRequested = false;

	// broj otkljucanih levela
	public int firstLevel = 1;

	// postavlja se na true ako je spremljeni zapis uspjesno ucitan
	public boolean paused2 = false;

	public boolean getActive() {
		return active;
	}

	public boolean getExitRequested() {
		return exitRequested;
	}

	public void saveResumeStack(String source) throws Exception {
		RecordStore r = RecordStore.openRecordStore(source, true);
		byte[] data = getResumeStack();
		// This assumes record 1 already exists; restoreResumeStack creates it with addRecord when
		// the store is empty or reset.
		r.setRecord(1, data, 0, data.length);
		r.closeRecordStore();
	}

	/**
	 * The record layout is three ints in this order, and restoreResumeStack must read them in the
	 * same order.
	 */
	private byte[] getResumeStack() throws Exception {
		byte[] b = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(bestWave);
			dos.writeInt(coinsCollected);
			dos.writeInt(firstLevel);

			b = baos.toByteArray();

			return b;
		} catch (Exception e) {
			throw e;
		} finally {
			if (baos != null)
				baos.close();
			baos = null;
		}
	}

	public void restoreResumeStack(String source) throws Exception {
		boolean saveOptimized = false;
		RecordStore r = null;

		// If the store cannot be opened, it is deleted and recreated empty, so the defaults below
		// get written.
		try {
			r = RecordStore.openRecordStore(source, true);
		} catch (Exception e) {
			RecordStore.deleteRecordStore(source);
			r = RecordStore.openRecordStore(source, true);
			saveOptimized = true;
		}

		if (r.getNumRecords() != 0) {

			byte[] data = r.getRecord(1);

			DataInputStream dis = null;

			try {
				dis = new DataInputStream(new ByteArrayInputStream(data));

				bestWave = dis.readInt();
				coinsCollected = dis.readInt();
				firstLevel = dis.readInt();

				// A negative wave or level count is treated as a corrupt record. It is discarded
				// like a read failure.
				if (bestWave < 0 || firstLevel < 0) {
					// neispravan zapis -- brise se i stvara novi
					dis.close();
					dis = null;
					r.closeRecordStore();
					RecordStore.deleteRecordStore(source);
					r = RecordStore.openRecordStore(source, true);
					saveOptimized = true;
				} else {
					dis.close();
					dis = null;
				}
			} catch (Exception e) {
				r.closeRecordStore();
				RecordStore.deleteRecordStore(source);
				r = RecordStore.openRecordStore(source, true);
				saveOptimized = true;
			} finally {
				if (dis != null)
					dis.close();
				dis = null;
			}
		}

		// paused2 becomes true only when an existing, valid record was loaded. Otherwise defaults
		// are stored as the first record.
		if (r.getNumRecords() != 0 && !saveOptimized) {
			paused2 = true;
		} else {
			paused2 = false;
			firstLevel = 1;
			bestWave = 0;
			coinsCollected = 0;

			byte[] data = getResumeStack();
			r.addRecord(data, 0, data.length);
		}

		r.closeRecordStore();
	}

	public int coinsCollected;
	public int bestWave = 0;
	// bazna lista
	public List menuList = null;

	public Command backCommand;

	public void clearMenu() {
		if (menuList != null) {
			while (menuList.size() > 0) {
				menuList.delete(0);
			}
		}

		menuList = null;
	}

	/**
	 * Entries are appended in level order, so list index i corresponds to level i+1 in
	 * commandAction. firstLevel values above 6 still show only six entries.
	 */
	public void buildMenu() {

		menuList = new List(GameMIDlet.getText(29),
				List.IMPLICIT);

		try {
			// LEVEL1..6

			if(firstLevel > 0)menuList.append(GameMIDlet.getText(20), null);
			if(firstLevel > 1)menuList.append(GameMIDlet.getText(21), null);
			if(firstLevel > 2)menuList.append(GameMIDlet.getText(22), null);
			if(firstLevel > 3)menuList.append(GameMIDlet.getText(23), null);
			if(firstLevel > 4)menuList.append(GameMIDlet.getText(24), null);
			if(firstLevel > 5)menuList.append(GameMIDlet.getText(25), null);

			menuList.addCommand(backCommand);

		} catch (Exception e) {
		}

	}

	public void showCanvas() {
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void showMenu() {
		Display display = Display.getDisplay(midlet);

		display.setCurrent(menuList);
		menuList.setCommandListener(this);
	}


	public synchronized void commandAction(Command cm, Displayable d) {

		if(state == 3){

			// In state 3 the menu List is the current screen, which is why this cast is made.
			List list = (List) Display.getDisplay(midlet).getCurrent();

			if(cm == backCommand){
				exitRequested = true;
				active = false;
			}else{
				setLevel(list.getSelectedIndex() + 1);
			}
		}

		super.commandAction(cm, d);

	}

	public void releaseBuffers() {
		bufferGraphics = null;
		bufferImages = null;
	}

	/**
	 * Clearing the cache forces a full redraw on the next drawMap. The 260x280 image (13x14 tiles
	 * of 20px) is created only when missing or a different size.
	 */
	public void ensureBuffers() {
		invalidateCache();

		final int bufferWidth = 260;
		final int bufferHeight = 280;

		if (bufferImages == null
				|| bufferImages[0].getWidth() != bufferWidth
				|| bufferImages[0].getHeight() != bufferHeight) {

			bufferImages = new Image[1];

			bufferImages[0] = Image.createImage(bufferWidth,
					bufferHeight);
			bufferGraphics = bufferImages[0].getGraphics();
		}

	}

	public void invalidateCache() {
		// A value of -1 means nothing has been cached. With clampHorizontal set, this forces the
		// full redraw branch.
		cachedCol = -1;
		cachedRow = -1;
	}

	/**
	 * Repaints one tile straight into the ring buffer. Tiles outside the currently cached 13x14
	 * window are ignored, since the next full redraw will paint them.
	 */
	public void drawTile(int col, int row, byte tile,
			boolean collidable) {

		// crta se samo ako je polje unutar buffera
		if (col < cachedCol || col >= cachedCol + 13
				|| row < cachedRow || row >= cachedRow + 14) {
			return;
		}

		final Graphics g = bufferGraphics;

		if (collidable == true) {
			final int dstX = (col % 13) * 20;
			final int dstY = (row % 14) * 20;

			g.setClip(dstX, dstY, 20, 20);

			// Alligator tiles are numbered from 101, so 101 maps to frame 0 of alligatorImage.
			final int srcX = (byte) (tile - 101) * 20;

			final int x = dstX - srcX % alligatorImage.getWidth();
			final int y = dstY - srcX / alligatorImage.getWidth() * 20;

			g.drawImage(alligatorImage, x, y, Graphics.TOP | Graphics.LEFT);

		} else {

			if (tile == 100) {
				final int dstX = (col % 13) * 20;
				final int dstY = (row % 14) * 20;
				g.setClip(dstX, dstY, 20, 20);

				// Tile 100 always shows the playerImage region that starts 18*18+20=344 px from
				// its left edge.
				g.drawImage(playerImage, dstX - 18 * 18 - 20, dstY, Graphics.TOP | Graphics.LEFT);
			} else {
				final int dstX = (col % 13) * 20;
				final int dstY = (row % 14) * 20;
				g.setClip(dstX, dstY, 20, 20);

				final int srcX = tile * 20;

				// The sheet is read row-wrapped in 20px frames. With a 100px-wide sheet, tile 7
				// gives srcX=140, an x shift of 40 and a y shift of 20; the clip limits drawing to
				// one cell.
				final int x = dstX - srcX % tilesImage.getWidth();
				final int y = dstY - srcX / tilesImage.getWidth() * 20;
				g.drawImage(tilesImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// dstX, dstY -- pomak na ekranu
	public void drawMap(Graphics g, int dstX, int dstY, int screenWidth, int screenHeight,
			int mapX, int mapY) {
		// When clamped, mapX stays within [0, mapWidth*20 - screenWidth]. When wrapping, a
		// negative mapX is folded into range: mapWidth=50 and mapX=-30 give -30%1000+1000=970.
		if (clampHorizontal) {

			if (mapX < 0) {
				mapX = 0;
			} else if (mapX >= mapWidth * 20 - screenWidth) {
				mapX = mapWidth * 20 - screenWidth;
			}

		} else {

			if (mapX < 0) {
				mapX = mapX % (mapWidth * 20) + mapWidth * 20;
			}

		}

		if (clampVertical) {

			if (mapY < 0) {
				mapY = 0;
			} else if (mapY >= mapHeight * 20 - screenHeight) {
				mapY = mapHeight * 20 - screenHeight;

			}

		} else {

			if (mapY < 0) {
				mapY = mapY % (mapHeight * 20) + mapHeight * 20;
			}

		}

		// mapShiftX/Y is the sub-tile pixel offset (0..19). It is later subtracted so that
		// scrolling stays smooth between tile steps.
		int layerCol = mapX / 20;
		int layerRow = mapY / 20;

		final int mapShiftX = mapX % 20;
		final int mapShiftY = mapY % 20;

		final int diffCol = layerCol - cachedCol;
		final int diffRow = layerRow - cachedRow;

		// buffer je kruzan: kod pomaka za jedno polje crta se samo novi
		// stupac/redak, inace se cijeli buffer crta ponovo
		if (

		(cachedCol == -1 && clampHorizontal) ||

		diffCol > 1 || diffCol < -1 || diffRow > 1 || diffRow < -1) {

			final Graphics bufferGraphics = this.bufferGraphics;
			final int startX = mapX - mapShiftX;
			final int startY = mapY - mapShiftY;

			final int bufferMapX = startX
					% bufferImages[0].getWidth();
			final int bufferMapY = startY
					% bufferImages[0].getHeight();

			// Tile (col,row) always lives at buffer cell (col%13, row%14). With layerCol=15,
			// bufferColBase=2, so 11 columns fill cells 2..12 and the last 2 wrap to cells 0..1.
			final int bufferColBase = layerCol % 13;
			final int bufferRowBase = layerRow % 14;

			final int remainingWidthCols = 13 - bufferColBase;
			final int remainingHeightRows = 14 - bufferRowBase;

			// These are the four quadrants of the screen window, split where it wraps around the
			// buffer edges. Their order does not matter because they never overlap.
			drawTileBlock(bufferGraphics, bufferMapX, bufferMapY,
					layerCol, layerRow, remainingWidthCols,
					remainingHeightRows);

			drawTileBlock(bufferGraphics, bufferMapX, bufferMapY
					- bufferRowBase * 20, layerCol, layerRow
					+ remainingHeightRows, remainingWidthCols,
					bufferRowBase);

			drawTileBlock(bufferGraphics, bufferMapX
					- bufferColBase * 20, bufferMapY, layerCol
					+ remainingWidthCols, layerRow,
					bufferColBase, remainingHeightRows);

			drawTileBlock(bufferGraphics, bufferMapX
					- bufferColBase * 20, bufferMapY
					- bufferRowBase * 20, layerCol
					+ remainingWidthCols, layerRow
					+ remainingHeightRows, bufferColBase,
					bufferRowBase);

		} else if (diffCol != 0 || diffRow != 0) {
			final Graphics bufferGraphics = this.bufferGraphics;

			int breakCol = 0;
			int breakRow = -1;
			int direction;
			int direction2;

			direction = direction2 = -1;

			// Moving left or up draws the new column or row at the leading edge (offset 0). Moving
			// right or down draws it at the trailing edge (offset 12 or 13).
			if (layerCol < cachedCol) {
				direction = 1;
				direction2 = 0;

			} else if (layerCol > cachedCol) {
				direction = -1;
				direction2 = 13 - 1;
			}

			if (layerRow < cachedRow) {
				breakCol = 1;
				breakRow = 0;
			} else if (layerRow > cachedRow) {
				breakCol = -1;
				breakRow = 14 - 1;
			}

			// novi stupac
			if (direction2 != -1) {
				final int bufferCol = (layerCol + direction2)
						% mapWidth;
				final int bufferStartX = mapX - mapShiftX
						+ direction2 * 20;
				final int bufferStartY = mapY - mapShiftY;

				final int bufferMapX = bufferStartX
						% bufferImages[0].getWidth();
				final int bufferMapY = bufferStartY
						% bufferImages[0].getHeight();

				int rowIndex = bufferCol + layerRow * mapWidth;
				int count = 14;
				int step = 0;

				if (layerRow + count > mapHeight) {
					count = mapHeight - layerRow;
					step = 14 - count;
				}

				int drawX = bufferMapX;
				int drawY = bufferMapY;

				for (int r = 0; r < 14; r++) {
					if (!clampVertical) {
						rowIndex = rowIndex % levelData.length;
					}

					int tile = levelData[rowIndex];

					bufferGraphics.setClip(drawX, drawY, 20, 20);

					if (tile >= 101 && tile < 107) {
						tile -= 101;

						final int srcX = tile * 20;

						final int gatorImageX = drawX
								- srcX
								% alligatorImage.getWidth();
						final int gatorImageY = drawY
								- (srcX / alligatorImage
										.getWidth())
								* 20;

						bufferGraphics.drawImage(alligatorImage,
								gatorImageX, gatorImageY, Graphics.TOP | Graphics.LEFT);

					} else if (tile == 100) {
						bufferGraphics.drawImage(playerImage, drawX
								- 18 * 18 - 20, drawY, Graphics.TOP | Graphics.LEFT);

					} else {
						final int srcX = tile * 20;

						final int normalImageX = drawX
								- srcX
								% tilesImage.getWidth();
						final int normalImageY = drawY
								- (srcX / tilesImage
										.getWidth()) * 20;

						bufferGraphics.drawImage(tilesImage, normalImageX,
								normalImageY, Graphics.TOP | Graphics.LEFT);
					}

					rowIndex += mapWidth;
					drawY += 20;

					// This wraps back to the buffer top, matching the modulo placement used by the
					// full redraw.
					if (drawY >= bufferImages[0].getHeight()) {
						drawY = 0;
					}

					// kraj mape -- nastavlja od prvog retka
					if (r == count - 1) {
						rowIndex = rowIndex
								% mapWidth;
					}

				}
			}

			// novi redak
			if (breakRow != -1) {
				final int bufferRow = (layerRow + breakRow)
						% mapHeight;
				final int bufferStartX = mapX - mapShiftX;
				final int bufferStartY = mapY - mapShiftY
						+ breakRow * 20;

				final int bufferMapX = bufferStartX
						% bufferImages[0].getWidth();
				final int bufferMapY = bufferStartY
						% bufferImages[0].getHeight();

				int colIndex = layerCol + bufferRow
						* mapWidth;
				int count = 13;
				int step = 0;

				if (layerCol + count > mapWidth) {
					count = mapWidth - layerCol;
					step = 13 - count;
				}

				int drawX = bufferMapX;
				int drawY = bufferMapY;

				int index = 0;
				while (index < 13) {

					if (!clampHorizontal) {
						colIndex = colIndex
								% levelData.length;
					}

					int tile = levelData[colIndex];

					if (tile >= 101 && tile < 107) {

						tile -= 101;

						final int srcX = tile * 20;

						bufferGraphics.setClip(drawX, drawY, 20, 20);
						final int gatorImageX = drawX
								- srcX
								% alligatorImage.getWidth();
						final int gatorImageY = drawY
								- (srcX / alligatorImage
										.getWidth())
								* 20;
						bufferGraphics.drawImage(alligatorImage,
								gatorImageX, gatorImageY, Graphics.TOP | Graphics.LEFT);

					} else if (tile == 100) {
						bufferGraphics.setClip(drawX, drawY, 20, 20);
						bufferGraphics.drawImage(playerImage, drawX
								- 18 * 18 - 20, drawY, Graphics.TOP | Graphics.LEFT);
					} else {

						final int srcX = tile * 20;

						bufferGraphics.setClip(drawX, drawY, 20, 20);
						final int normalImageX = drawX
								- srcX
								% tilesImage.getWidth();
						final int normalImageY = drawY
								- (srcX / tilesImage
										.getWidth()) * 20;

						bufferGraphics.drawImage(tilesImage, normalImageX,
								normalImageY, Graphics.TOP | Graphics.LEFT);
					}

					colIndex += 1;
					drawX += 20;

					// This wraps back to the buffer's left edge, matching the modulo placement
					// used by the full redraw.
					if (drawX >= bufferImages[0].getWidth()) {
						drawX = 0;
					}
					// kraj retka -- nastavlja od prvog stupca
					if (index == count - 1) {
						colIndex = colIndex - mapWidth;
					}
					++index;
				}

			}

		}

		// The cached origin must be updated only after the buffer has been patched, since both
		// redraw branches compare against the previous value.
		cachedCol = layerCol;
		cachedRow = layerRow;

		final int copyX = mapX - mapShiftX;
		final int copyY = mapY - mapShiftY;
		final int bufIndex = 0;

		final int copyMapX = copyX
				% bufferImages[bufIndex].getWidth();
		final int copyMapY = copyY
				% bufferImages[bufIndex].getHeight();

		// The buffer is a wrap-around 13x14 tile window, so up to four copies are drawn to cover
		// the screen. For example, copyX=300 gives copyMapX=300%260=40, so copies land at dstX-40
		// and dstX+220.
		g.drawImage(bufferImages[bufIndex], dstX - mapShiftX - copyMapX, dstY - mapShiftY - copyMapY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(bufferImages[bufIndex], dstX - mapShiftX - copyMapX, dstY - mapShiftY - copyMapY + bufferImages[bufIndex].getHeight(), Graphics.TOP | Graphics.LEFT);

		g.drawImage(bufferImages[bufIndex], dstX - mapShiftX - copyMapX + bufferImages[bufIndex].getWidth(), dstY - mapShiftY - copyMapY, Graphics.TOP | Graphics.LEFT);

		g.drawImage(bufferImages[bufIndex], dstX - mapShiftX - copyMapX + bufferImages[bufIndex].getWidth(), dstY - mapShiftY - copyMapY + bufferImages[bufIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	private void drawTileBlock(Graphics g, int dstMapX, int dstMapY, int startCol,
			int startRow, int maxCol, int maxRow) {

		// dstMapX, dstMapY -> pocetak u bufferu

		if (startCol + maxCol > mapWidth) {
			--maxCol;
		}

		if (startRow + maxRow > mapHeight) {
			--maxRow;
		}

		final int tileWidth = 20;
		final int tileHeight = 20;

		int row = 0;
		int dstX = dstMapX;
		int dstY = dstMapY;

		int idx = startCol + startRow * mapWidth;

		while (row < maxRow) {
			int col = 0;
			int dstMapPos = idx;
			int dstCol = dstX;
			int dstRow = dstY;

			while (col < maxCol) {
				int tile = levelData[dstMapPos];

				if (tile >= 101 && tile < 107) {

					tile -= 101;

					final int srcX = tile * tileWidth;

					final int gatorImageX = dstCol - srcX % alligatorImage.getWidth();
					final int gatorImageY = dstRow - (srcX / alligatorImage.getWidth()) * tileHeight;

					g.setClip(dstCol, dstRow, tileWidth, tileHeight);
					g.drawImage(alligatorImage, gatorImageX,
							gatorImageY, Graphics.TOP | Graphics.LEFT);

				} else if (tile == 100) {
					g.setClip(dstCol, dstRow, tileWidth,
							tileHeight);
					g.drawImage(playerImage, dstCol
							- 18 * 18 - tileWidth, dstRow,
							Graphics.TOP | Graphics.LEFT);

				} else {

					final int srcX = tile * tileWidth;

					final int drawTileImageX = dstCol - srcX % tilesImage.getWidth();
					final int drawTileImageY = dstRow - (srcX / tilesImage.getWidth()) * tileHeight;

					g.setClip(dstCol, dstRow, tileWidth, tileHeight);
					g.drawImage(tilesImage, drawTileImageX,
							drawTileImageY, Graphics.TOP | Graphics.LEFT);
				}

				dstCol += tileWidth;

				++dstMapPos;
				++col;
			}

			dstY += tileHeight;

			idx += mapWidth;
			++row;
		}
	}

	/**
	 * If the canvas is hidden while in state 2 and not already paused, this flags a pause so play
	 * does not continue off screen.
	 */
	public void hideNotify() {

		if (state == 2 && !isPaused()) {
			GameState.pauseRequested = true;
			GameState.interrupted = true;
		}

	}

}
