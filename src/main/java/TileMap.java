/*
 * Loads one named map from a packed resource and draws its tile layers into a viewport. The
 * resource opens with a directory of named entries whose byte offsets are summed from their sizes.
 * The chosen entry supplies tile size, grid size, background, layer grids, collision bytes, tile
 * descriptors and regions. Tile sheets must then go to setTileImages, and setScreenSize must come
 * before setViewport or enableBuffer, since both use the screen size. paint draws straight from
 * the layers or from an optional off-screen buffer of static tiles; tile values above tileCount
 * are drawn through regions.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private String mapPath;
	private byte entryCount;
	private byte currentMap;
	private String[] entryNames;
	private long[] entrySizes;
	private long[] entryOffsets;
	private byte tileWidth, tileHeight;
	private short mapCols, mapRows;
	/**
	 * Addressed by 1-based tile values: type picks a sheet, length a tile in it, flags the draw
	 * transform and level the bits tested by hasFlag.
	 */
	private Header[] tileInfos; 
	private MapRegion[] regions; 
	private Image[][] tileImages;
	private String[] layerNames;
	private short[][][] layers; 
	private byte[][] collision; 
	private short tileCount, regionCount;
	private byte layerCount, imageSetCount;
	private int viewX, viewY, screenWidth, screenHeight;
	/**
	 * Visible tile range; paint treats the end values as exclusive.
	 */
	private int startRow, startCol, endRow, endCol;
	/**
	 * Set to 1 when the screen is not a whole number of tiles, adding one column or row.
	 */
	private int padX, padY;
	private boolean bufferEnabled;
	private int bufferWidth, bufferHeight, bufferOffX, bufferOffY;
	private int bufferDrawW, bufferDrawH;
	private byte bufferLayers;
	/**
	 * Tile range held in the buffer, starting one tile before the view, both ends inclusive.
	 */
	private int bufferCol0, bufferRow0, bufferCol1, bufferRow1;
	/**
	 * Pixel offset of the view inside its first tile at the last buffer redraw.
	 */
	private int bufferRemX, bufferRemY;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private boolean ready;
	private boolean hasBackground;
	private int backgroundColor;

	public TileMap(String file, String mapName) {
		mapPath = file;
		try {
			readHeader(mapPath);
			try {
				currentMap = findEntry(mapName);
				loadMap(mapPath, currentMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ready is false if the header, entry lookup or map data failed, and paint then draws
		// nothing.
		ready = layers != null;
	}

	/**
	 * Returns -1 when no entry matches, which loadMap treats as not found.
	 */
	private byte findEntry(String name) {
		byte idx = -1;
		for (byte i = 0; i < entryCount; i++) {
			if (entryNames[i].equals(name)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	private void readHeader(String fileName) throws IOException {
		InputStream is = getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		// On a wrong magic number the directory stays empty, so findEntry returns -1 and no map
		// loads.
		if (dis.readInt() != 0x53434546) {
			dis.close();
			return;
		}
		entryCount = dis.readByte();
		entryNames = new String[entryCount];
		entrySizes = new long[entryCount];
		entryOffsets = new long[entryCount];
		for (int i = 0; i < entryCount; i++) {
			entryNames[i] = dis.readUTF();
			entrySizes[i] = dis.readLong();
		}
		// Data follows the directory: 5 bytes of magic and count, then for each entry a 2-byte
		// length, the name bytes and an 8-byte size. One entry "m1" of 100 bytes starts at 5+2+2+8
		// = 17.
		long offset = 5L;
		for (int i = 0; i < entryCount; i++) {
			offset += 2L + entryNames[i].getBytes("UTF-8").length;
			offset += 8L;
		}
		for (int i = 0; i < entryCount; i++) {
			entryOffsets[i] = offset;
			offset += entrySizes[i];
		}
		dis.close();
	}

	/**
	 * Reads fields in file order from a freshly opened stream, skipping to the entry's absolute
	 * offset; any shift in layout misaligns all later fields.
	 */
	private void loadMap(String fileName, byte mapIndex) throws IOException {
		if (mapIndex < 0) {
			System.out.println("未找到地图");
			return;
		}
		release();
		InputStream is = getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		dis.skipBytes((int) entryOffsets[mapIndex]);
		byte tw = dis.readByte();
		byte th = dis.readByte();
		short cols = dis.readShort();
		short rows = dis.readShort();
		int bgValue = dis.readInt();
		imageSetCount = dis.readByte();
		layerNames = new String[imageSetCount];
		for (int i = 0; i < imageSetCount; i++) {
			layerNames[i] = dis.readUTF();
		}
		layerCount = dis.readByte();
		// Stored row by row, one short per cell, indexed [layer][row][col].
		short[][][] mapLayers = new short[layerCount][rows][cols];
		for (int l = 0; l < layerCount; l++) {
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					mapLayers[l][r][c] = dis.readShort();
				}
			}
		}
		byte[][] colData = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				colData[r][c] = dis.readByte();
			}
		}
		tileCount = dis.readShort();
		Header[] tiles = new Header[tileCount];
		for (int i = 0; i < tileCount; i++) {
			tiles[i] = new Header();
			tiles[i].type = dis.readByte();
			tiles[i].length = dis.readShort();
			// Two ints per descriptor are read and discarded.
			dis.readInt();
			dis.readInt();
			tiles[i].flags = dis.readByte();
			tiles[i].level = dis.readByte();
			tiles[i].index = dis.readByte();
		}
		regionCount = dis.readShort();

		MapRegion[] rs = new MapRegion[regionCount];
		for (int i = 0; i < regionCount; i++) {
			rs[i] = new MapRegion();
			rs[i].pointCount = dis.readShort();
			rs[i].xs = new short[rs[i].pointCount];
			rs[i].ys = new short[rs[i].pointCount];
			for (int j = 0; j < rs[i].pointCount; j++) {
				rs[i].xs[j] = dis.readShort();
				rs[i].ys[j] = dis.readShort();
			}
		}
		byte tile_width = tw;
		byte tile_height = th;
		tileWidth = tile_width;
		tileHeight = tile_height;
		mapCols = cols;
		mapRows = rows;
		copyLayers(mapLayers);
		collision = colData;
		tileInfos = tiles;
		regions = rs;
		// -1 means paint fills no background.
		if (bgValue == -1) {
			hasBackground = false;
		} else {
			hasBackground = true;
			backgroundColor = bgValue;
		}
		dis.close();
	}

	/**
	 * System.arraycopy copies row references, so each layer keeps the row arrays read in loadMap.
	 */
	private void copyLayers(short[][][] src) {
		layers = new short[src.length][][];
		for (int l = 0; l < src.length; l++) {
			layers[l] = new short[src[l].length][src[l][0].length];
			System.arraycopy(src[l], 0, layers[l], 0, src[l].length);
		}
	}

	/**
	 * Cuts each sheet left to right, top to bottom, so index = row * columns + column; a 64x32
	 * sheet of 16-pixel tiles gives 8 tiles, with index 5 at (16,16). Needs the tile size from
	 * loadMap.
	 */
	public final void setTileImages(Image[] imgs) {
		imageSetCount = (byte) imgs.length;
		tileImages = new Image[imageSetCount][];
		int x = 0, y = 0, idx = 0;
		for (int ti = 0; ti < imageSetCount; ti++) {
			int width = imgs[ti].getWidth();
			int height = imgs[ti].getHeight();
			int cols = width / tileWidth;
			int rows = height / tileHeight;
			tileImages[ti] = new Image[cols * rows];
			for (idx = 0, y = 0; y < height; y += tileHeight) {
				for (x = 0; x < width; x += tileWidth, idx++) {
					tileImages[ti][idx] = Image.createImage(imgs[ti], x, y, tileWidth, tileHeight, 0);
				}
			}
		}
	}

	public final byte getTileWidth() {
		return tileWidth;
	}

	public final byte getTileHeight() {
		return tileHeight;
	}

	public final int getPixelWidth() {
		return mapCols * tileWidth;
	}

	public final int getPixelHeight() {
		return mapRows * tileHeight;
	}

	public final short getColumns() {
		return mapCols;
	}

	public final short getRows() {
		return mapRows;
	}

	public final short getTile(int l, int col, int row) {
		return layers[l][row][col];
	}

	public final byte getCollision(int col, int row) {
		return collision[row][col];
	}

	/**
	 * Drops descriptors, regions, tile images and the buffer; layers and collision are kept.
	 */
	public final void release() {
		if (tileInfos != null) {
			for (int i = 0; i < tileInfos.length; i++) {
				tileInfos[i] = null;
			}
			tileInfos = null;
		}
		if (regions != null) {
			for (int i = 0; i < regions.length; i++) {
				regions[i] = null;
			}
			regions = null;
		}
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
			tileImages = null;
		}
		if (bufferEnabled) {
			disableBuffer();
		}
	}

	/**
	 * Tile values are 1-based; true when level shares a bit with flag, e.g. level 5 and flag 4.
	 * Values above the descriptor count give false.
	 */
	public final boolean hasFlag(int tileIndex, byte flag) {
		if (tileIndex > tileInfos.length) {
			return false;
		}
		byte pr = tileInfos[tileIndex - 1].level;
		pr = (byte) (pr & flag);
		if (pr == 0) {
			return false;
		}
		return true;
	}

	/**
	 * With 16-pixel tiles, a 176-pixel screen (padX 0) and viewX 40: startCol 2, and the unaligned
	 * view adds 1, so endCol is 2+11+1 = 14 and columns 2 to 13 cover pixels 40 to 215.
	 */
	private void updateBounds() {
		int px = 0;
		if (viewX % tileWidth != 0) px = 1;
		int py = 0;
		if (viewY % tileHeight != 0) py = 1;
		startCol = viewX / tileWidth;
		endCol = startCol + screenWidth / tileWidth + padX + px;
		startRow = viewY / tileHeight;
		endRow = startRow + screenHeight / tileHeight + padY + py;
	}

	public final void setViewport(int x, int y) {
		viewX = x;
		viewY = y;
		updateBounds();
		// With the buffer on, every viewport change redraws the whole buffer.
		if (bufferEnabled) redrawBuffer();
	}

	public final void setScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		if (screenWidth % tileWidth != 0) padX = 1;
		if (screenHeight % tileHeight != 0) padY = 1;
		updateBounds();
	}

	public final int getViewX() {
		return viewX;
	}

	public final int getViewY() {
		return viewY;
	}

	/**
	 * Covers the whole tiles on screen plus one tile on each side: 176 pixels of 16-pixel tiles
	 * give 208. layers is the last layer index drawn into it, inclusive.
	 */
	public final void enableBuffer(int layers) {
		bufferLayers = (byte) layers;
		bufferWidth = tileWidth * (screenWidth / tileWidth) + (tileWidth << 1);
		bufferHeight = tileHeight * (screenHeight / tileHeight) + (tileHeight << 1);
		bufferImage = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = bufferImage.getGraphics();
		bufferEnabled = true;
		updateBounds();
		redrawBuffer();
	}

	public final void disableBuffer() {
		bufferOffY = bufferHeight = bufferOffX = bufferWidth = 0;
		bufferRow0 = bufferCol1 = bufferRow1 = bufferCol0 = 0;
		bufferDrawW = bufferOffY = bufferDrawW = bufferDrawH = 0;
		bufferRemY = bufferRemX = 0;
		bufferGraphics = null;
		bufferImage = null;
		bufferEnabled = false;
	}

	private void redrawBuffer() {
		// Starts one tile before the view's first tile: viewX 40 with 16-pixel tiles gives column
		// 1.
		bufferCol0 = viewX / tileWidth - 1;
		bufferCol1 = bufferCol0 + bufferWidth / tileWidth;
		bufferRow0 = viewY / tileHeight - 1;
		bufferRow1 = bufferRow0 + bufferHeight / tileHeight;
		// Fills with backgroundColor even without a background, then draws static tiles
		// 1..tileCount of layers 0..bufferLayers; region tiles are left for paint.
		DrawUtil.fillRect(bufferGraphics, 0, 0, bufferWidth, bufferHeight, backgroundColor);
		for (int l = 0; l <= bufferLayers; l++) {
			for (int r = bufferRow0; r <= bufferRow1; r++) {
				for (int c = bufferCol0; c <= bufferCol1; c++) {
					if (r < 0 || c < 0 || r >= mapRows || c >= mapCols) {
						continue;
					}
					short tile = layers[l][r][c];
					if (tile <= 0 || tile > tileCount) {
						continue;
					}
					drawTile(bufferGraphics, (c - bufferCol0) * tileWidth, (r - bufferRow0) * tileHeight, tile);
				}
			}
		}
		bufferOffX = bufferOffY = 0;
		bufferDrawW = bufferWidth;
		bufferDrawH = bufferHeight;
		// paint shifts the buffer by one tile plus this remainder; for viewX 40 that is -24, which
		// puts map pixel 40 at screen x 0.
		bufferRemX = viewX % tileWidth;
		bufferRemY = viewY % tileHeight;
	}

	/**
	 * tile is 1-based; its descriptor's type and length pick the image and flags the transform.
	 */
	private final void drawTile(Graphics g, int x, int y, int tile) {
		DrawUtil.drawImageTransformed(g, tileImages[tileInfos[tile - 1].type][tileInfos[tile - 1].length], x, y, tileInfos[tile - 1].flags);
	}

	/**
	 * Values above tileCount name a region: with tileCount 50, value 53 gives region 2, whose
	 * first x entry is used as a 0-based descriptor index.
	 */
	private final void drawAnimTile(Graphics g, int x, int y, int animIndex) {
		int idx = animIndex - tileCount - 1;
		byte t = tileInfos[regions[idx].xs[0]].type;
		short len = tileInfos[regions[idx].xs[0]].length;
		byte fl = tileInfos[regions[idx].xs[0]].flags;
		DrawUtil.drawImageTransformed(g, tileImages[t][len], x, y, fl);
	}

	public final void paint(Graphics g) {
		if (!ready) {
			return;
		}
		if (hasBackground) {
			DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight, backgroundColor);
		}
		// The buffered path blits the buffer and then draws only region tiles on top, across all
		// layers.
		if (bufferEnabled) {
			int px = -tileWidth - bufferRemX, py = -tileHeight - bufferRemY;
			DrawUtil.drawImageClipped(g, bufferImage, px, py, 0, 0, bufferDrawW, bufferDrawH);
			DrawUtil.drawImageClipped(g, bufferImage, px + bufferDrawW, py, 0, 0, 0, bufferDrawH);
			DrawUtil.drawImageClipped(g, bufferImage, px, py + bufferDrawH, 0, 0, bufferDrawW, 0);
			DrawUtil.drawImageClipped(g, bufferImage, px + bufferDrawW, py + bufferDrawH, 0, 0, 0, 0);
			if (regionCount > 0) {
				for (int l = 0; l < layers.length; l++) {
					for (int r = startRow; r < endRow; r++) {
						for (int c = startCol; c < endCol; c++) {
							if (r < 0 || c < 0 || r >= mapRows || c >= mapCols) {
								continue;
							}
							short tile = layers[l][r][c];
							if (tile <= tileCount) {
								continue;
							}
							drawAnimTile(g, c * tileWidth - viewX, r * tileHeight - viewY, tile);
						}
					}
				}
			}
		} else {
			for (int l = 0; l < layers.length; l++) {
				for (int r = startRow; r < endRow; r++) {
					for (int c = startCol; c < endCol; c++) {
						if (r < 0 || c < 0 || r >= mapRows || c >= mapCols) {
							continue;
						}
						short tile = layers[l][r][c];
						// 0 or negative values are empty cells.
						if (tile > 0 && tile <= tileCount) {
							drawTile(g, c * tileWidth - viewX, r * tileHeight - viewY, tile);
						}
						if (tile > tileCount) {
							drawAnimTile(g, c * tileWidth - viewX, r * tileHeight - viewY, tile);
						}
					}
				}
			}
		}
	}
}
