import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class TextRenderer
{
	//=========================================================================
	// Constants
	//=========================================================================

	// Item types (passed to loadSlot / releaseSlot)
	static final int	ITEM_IMAGESET	= 0;
	static final int	ITEM_RECOLORED	= 1;
	static final int	ITEM_BLOB		= 3;
	static final int	ITEM_READER		= 4;
	static final int	ITEM_PALETTE	= 5;

	// Key codes
	static final int	KEY_CANCEL		= -6;
	static final int	KEY_OK			= -7;

	// Alignment flags (TOP|BOTTOM = vertical center, LEFT|RIGHT = horizontal center)
	public static final int TOP = 1;
	public static final int BOTTOM = 4;
	public static final int LEFT = 8;
	public static final int RIGHT = 2;

	/** Lines per dialog page */
	public static final int	LINE_NUM		= 3;
	public static final char	HEAD_MARK	= 0x40;				// Escape character (@)
	public static final char	SPACE_CHAR	= 0x20;				// Half-width space character
	public static final char	CR_CHAR		= 0x0a;				// Line feed character

	/** Hit rectangle flag in spriteData[0] */
	public static final int COL_RECT =	0x0001;

	static int screenWidth, screenHeight;

	/** Key state */
	public static byte keyFlags;
	public static int lastKey, tick;
	static int cacheReaders;
	static int auxValue;
	public static int viewWidth, viewHeight;
	public static int viewX, viewY;     // Origin of the view area on screen

	public static int			reserved	= 0;

	//=========================================================================
	// Static state
	//=========================================================================

	public static char[] digitBuffer;    // Digits of drawNumber, lowest first

	/** Inline icon images */
	public static ImageSet iconSet;


	/** Text and line index array */
	static char[] textChars;
	static int[] lineIndex;
	static int charsDrawn, charLimit;
	static boolean truncated;
	static int resourceBank;	// Text bank, multiplied by 174 for the resource number

	/** Font table (images and glyph data) */
	static ImageSet[] fonts;
	static Object[] resources;

	// Dialog state and redraw flags
	static int state, dirtyFlags;

	// Dialog structure
	static int dialogId;
	static int selection;
	static int dialogArgs;

	static int page;
	static int pageCount;
	static int speakerIndex, lastSpeaker;
	static int hiddenLines;

	// Layout
	static int pendingCommand;
	static int panelWidth, panelHeight;
	static int lineHeight;
	static int fontId, arrowFont;

	// Number of characters revealed (0 = all)
	static int blinkState;

	// Saved dialog text
	static char[] savedText;
	static int[] savedLines;

	/** Resource acquisition table */
	protected static int[] slotKeys = null;
	protected static Object[] slotObjects = null;

	//=========================================================================
	// Shared drawing API
	//
	// drawAligned        - position and draw image using align flags
	// drawTiledRegion    - tile image across a rectangular area
	// resetKeys          - clear all key state
	// blendColor         - interpolate between two RGB colors
	// setViewSize        - set the view area
	// drawIndicators     - draw border indicators
	// fillGradient       - fill area with vertical color gradient
	//=========================================================================

	/**
	 * Position and draw an image with 9-point alignment
	 *
	 * @param g2     Graphics context
	 * @param image     ImageSet to draw
	 * @param align     Alignment flags (TOP, BOTTOM, LEFT, RIGHT)
	 */
	static final void drawAligned(Graphics g2, ImageSet image, byte align)
	{
		int w = image.images[0].getWidth();
		int h = image.images[0].getHeight();

		// Calculate position based on align flags
		int x = 0;
		int y = 0;

		// Both flags of an axis centre it; no flag on an axis places the image at 0.
		if ((align & (TOP | BOTTOM)) == (TOP | BOTTOM))
			y = (viewHeight - h) >> 1;
		else if ((align & TOP) != 0)
			y = 0;
		else if ((align & BOTTOM) != 0)
			y = viewHeight - h;

		if ((align & (LEFT | RIGHT)) == (LEFT | RIGHT))
			x = (viewWidth - w) >> 1;
		else if ((align & LEFT) != 0)
			x = 0;
		else if ((align & RIGHT) != 0)
			x = viewWidth - w;

		int drawX = x + viewX;
		int drawY = y + viewY;

		g2.drawImage(image.images[0], drawX, drawY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Tile an image across a rectangular area
	 *
	 * @param g2       Graphics context
	 * @param x, y, width, height  Target area
	 * @param image       ImageSet containing tile
	 * @param column     Tile column in the image
	 * @param cellW, cellH  Cell size
	 */
	static final void drawTiledRegion(Graphics g2, int x, int y, int width, int height,
	                                          ImageSet image, int column, int cellW, int cellH)
	{
		// The clip is set to the target area and afterwards reset to the whole screen, so a clip
		// set by the caller is lost; partial tiles at the right and bottom are cut.
		int drawX = x + viewX;
		int drawY = y + viewY;

		// Column source X position
		int srcX = column * cellW;

		// Clip to target area
		g2.clipRect(drawX, drawY, width, height);

		// Tile across area
		for (int ty = drawY; ty < drawY + height; ty += cellH)
		{
			for (int tx = drawX; tx < drawX + width; tx += cellW)
			{
				g2.drawRegion(image.images[0], srcX, 0, cellW, cellH, Sprite.TRANS_NONE, tx, ty, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Reset clip
		g2.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Clear all key state
	 */
	public static final void resetKeys()
	{
		keyFlags = 0;
		lastKey = 0;
		keyPressed = false;
	}

	/** Was key pressed */
	public static boolean keyPressed;

	/**
	 * Set or clear a key flag based on the key code.
	 * @param key     Key code
	 * @param pressed true for press, false for release
	 */
	static final void setKeyFlag(int key, boolean pressed)
	{
		byte flags = keyFlags;
		// Directions are compared against the small game-action constants (1..8) and digits
		// against key codes (48..57), so one chain accepts either value.
		int mask = 0;

		// Map key code to flag mask
		if (key == Canvas.FIRE || key == Canvas.KEY_NUM5)
			mask = 0x01;
		else if (key == Canvas.UP)
			mask = 0x02;
		else if (key == Canvas.DOWN)
			mask = 0x04;
		else if (key == Canvas.LEFT)
			mask = 0x08;
		else if (key == Canvas.RIGHT)
			mask = 0x10;
		else if (key == Canvas.KEY_NUM1)
			mask = 0x0A;
		else if (key == Canvas.KEY_NUM3)
			mask = 0x12;
		else if (key == Canvas.KEY_NUM7)
			mask = 0x0C;
		else if (key == Canvas.KEY_NUM9)
			mask = 0x14;
		else if (key == Canvas.KEY_NUM0)
			mask = -128;

		// Release clears the whole mask, so letting go of 1 clears UP and LEFT even while UP is
		// still held.
		if (pressed)
		{
			// Set flag
			keyPressed = true;
			lastKey = key;
			flags |= mask;
		}
		else
		{
			// Clear flag
			flags &= ~mask;
		}

		if (keyFlags != flags)
			keyFlags = flags;
	}

	/**
	 * Generate a random integer in the range [min, max]
	 * @param min     Minimum value
	 * @param max     Maximum value
	 * @return        Random value between min and max
	 */
	static final int randomRange(int min, int max)
	{
		// Range is inclusive and needs max >= min: (2, 4) yields 2, 3 or 4.
		return min + Math.abs(DisplayHelper.random.nextInt()) % (max - min + 1);
	}

	/**
	 * Interpolate between two RGB colors
	 * @param col1, col2  Start and end colors (0xRRGGBB)
	 * @param ratio         Blend ratio 0-256 (0=col1, 256=col2)
	 * @return            Blended color
	 */
	static final int blendColor(int col1, int col2, int ratio)
	{
		// Clamp ratio to valid range
		if (ratio < 0)
			ratio = 0;
		else if (ratio > 256)
			ratio = 256;

		// r
		return (((((col1 >> 16) & 0xFF) * (256 - ratio)) >> 8) + ((((col2 >> 16) & 0xFF) * ratio) >> 8)) << 16
		// g
			| (((((col1 >> 8) & 0xFF) * (256 - ratio)) >> 8) + ((((col2 >> 8) & 0xFF) * ratio) >> 8)) << 8
		// b
			| ((((col1 & 0xFF) * (256 - ratio)) >> 8) + (((col2 & 0xFF) * ratio) >> 8));
	}

	/**
	 * Set the drawable view area, centered on the screen.
	 *
	 * @param width, height  Size of drawable region (0 = full screen)
	 * @param clip      Whether to clear the low indicator flags
	 */
	public static final void setViewSize(int width, int height, boolean clip)
	{
		viewWidth = (width > 0) ? width : screenWidth;
		viewHeight = (height > 0) ? height : screenHeight;
		// Centred in the screen; an odd difference rounds toward the top-left.
		viewX = (screenWidth - viewWidth) >> 1;
		viewY = (screenHeight - viewHeight) >> 1;

		if (clip)
			indicatorFlags &= ~0x0F;
	}

	public static int indicatorThickness, indicatorEdge ;

	/**
	 * Indicator flags (high nibble: borders to fill)
	 */
	public static int indicatorFlags ;

	/** Bounding box of the last drawn frame (maxX/maxY hold width/height) */
	public static int minX, minY, maxX, maxY;

	/**
	 * Update indicator flags based on the sprite margins.
	 * Determines which borders are left uncovered.
	 */
	public static final void updateIndicators()
	{
		indicatorFlags &= ~0xF0;    // Clear border flags

		if (marginRight < viewWidth)
		{
			if (marginLeft > 0)
				indicatorFlags |= 0x80;    // Left

			if ((viewWidth - marginRight - marginLeft) > 0)
				indicatorFlags |= 0x20;    // Right
		}
		if (marginBottom < viewHeight)
		{
			if (marginTop > 0)
				indicatorFlags |= 0x10;    // Top

			if ((viewHeight - marginBottom - marginTop) > 0)
				indicatorFlags |= 0x40;    // Bottom
		}
	}

	/**
	 * Fill the borders around the sprite area
	 *
	 * @param g2       Graphics context
	 * @param color     0xRRGGBB
	 */
	public static final void drawIndicators(Graphics g2, int color)
	{
		if ((indicatorFlags & 0xF0) != 0)
		{
			g2.setColor(color);

			if ((indicatorFlags & 0x80) != 0)    // Left
				g2.fillRect(viewX, viewY, marginLeft + indicatorThickness, viewHeight);
			if ((indicatorFlags & 0x20) != 0)    // Right
				g2.fillRect(viewX + marginLeft + marginRight - indicatorThickness, viewY, viewWidth - marginRight - marginLeft + indicatorThickness, viewHeight);
			if ((indicatorFlags & 0x10) != 0)    // Top
				g2.fillRect(viewX, viewY, viewWidth, marginTop + indicatorEdge);
			if ((indicatorFlags & 0x40) != 0)    // Bottom
				g2.fillRect(viewX, viewY + marginBottom + marginTop - indicatorEdge, viewWidth, viewHeight - marginBottom - marginTop + indicatorEdge);
		}
	}

	/**
	 * Fill area with vertical gradient (from color1 to color2)
	 *
	 * @param g2       Graphics context
	 * @param x, y       Top-left of area
	 * @param width, height  Size of area
	 * @param color1, color2  Start and end colors
	 * @param steps     Number of gradient steps
	 */
	static final void fillGradient(Graphics g2, int x, int y, int width, int height, int color1, int color2, int steps)
	{
		// steps must be above 0. When height < steps the band height is 0, the loop does not run,
		// and the whole area gets the remainder fill at ratio 0.
		int stepHeight = height / steps;
		int totalHeight = stepHeight * steps;
		// The ratio never reaches 256: 16 steps give 15 per band, so the last band is 225. Height
		// 50 gives 16 bands of 3 plus 2 rows at ratio 240.
		int ratio = 255 / steps;
		int drawX = x + viewX;
		int drawY = y + viewY;

		int currentRatio = 0;
		int py = 0;

		// Draw steps
		while (py < totalHeight)
		{
			g2.setColor(blendColor(color1, color2, currentRatio));
			g2.fillRect(drawX, drawY + py, width, stepHeight);
			py += stepHeight;
			currentRatio += ratio;
		}

		// Remaining part (due to rounding)
		int remainder = height - totalHeight;
		if (totalHeight < height)
		{
			g2.setColor(blendColor(color1, color2, currentRatio));
			g2.fillRect(drawX, drawY + totalHeight, width, remainder);
		}
	}

	/**
	 * Get the frame count of an animation
	 * @param index        Animation index
	 * @return      Value (from 0 to 255)
	 */
	public static final int getFrameCount(int index, byte[] g)
	{
		// Byte 1 of the 4-byte animation entry is the frame count; the entries follow the 1 +
		// 2*g[0] byte header.
		return (g[1 + ((g[0] & 0xFF) << 1) + (index << 2) + 1] & 0xFF);
	}

	/**
	 * Get the duration of an animation frame, in ticks
	 *
	 * @param frame     Frame number
	 * @param index     Animation index
	 * @return       Stored value, or 1 if the frame has none
	 */
	public static final int getFrameDuration(int frame, int index, byte[] g)
	{
		// Get table base address from header configuration
		int tableBase = 1 + ((g[0] & 0xFF) << 1);

		// Each animation's table entry is 4 bytes
		int tableIdx = tableBase + (index << 2);

		// Frame offset entry
		int frameCountPtr = tableIdx + 2 + (frame << 1);

		// Frame data address
		int	paramPtr = tableIdx + ((g[frameCountPtr + 1] & 0xFF) << 8) + (g[frameCountPtr] & 0xFF);

		// Bit 1 of the frame's first byte marks a duration. It sits after the 7-byte elements and
		// the 5- and 3-byte blocks: counts 2, 1, 0 put it at paramPtr + 23.
		if ((g[paramPtr + 0] & 0x02) != 0)
		{
			int	inst = 4 + paramPtr;
			return g[inst + (g[paramPtr + 1] & 0xFF) * 7 + (g[paramPtr + 2] & 0xFF) * 5 + (g[paramPtr + 3] & 0xFF) * 3] & 0xFF;
		}

		return 1;
	}

	/**
	 * Draw an animation frame and record its bounding box in minX/minY/maxX/maxY.
	 *
	 * @param g2      Graphics context
	 * @param x, y      Position
	 * @param index     Animation number
	 * @param frame     Frame
	 * @param flags     Mask of visible element layers
	 * @param mirror     Apply per-element offsets
	 * @param reverse    Flip of the whole frame (bit 1: horizontal, bit 0: vertical)
	 * @param g     Animation data
	 * @return        true if the last frame was reached
	 */
	static final boolean drawFrame(Graphics g2, int x, int y, int index, int frame, int flags, boolean mirror, int reverse, byte[] g)
	{
		// Frame f's 16-bit little-endian offset is at entry + 2 + 2f and counts from the entry
		// start.
		int	cInst = 1 + ((g[0] & 0xFF) << 1) + (index << 2);
		int	playCount = g[cInst + 1] & 0xFF;
		boolean isDetected = false;

		// Frames past the end show the last frame, and the true result reports the end.
		if (frame >= playCount - 1)
		{
			frame = playCount - 1;
			isDetected = true;
		}

		// Get frame address
		int tableOffset = cInst + ((g[cInst + 2 + (frame << 1) + 1] & 0xFF) << 8)
				+ (g[cInst + 2 + (frame << 1)] & 0xFF);

		// Number of draw elements in frame
		int pCount = (g[tableOffset + 1] & 0xFF);

		// Start of element data
		tableOffset += 4;

		int drawX, drawY;

		// Returns before the box is reset, so minX..maxY still hold the previous frame's values.
		if (pCount == 0)
			return isDetected;

		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = -1;
		maxY = -1;

		drawX = x + viewX;
		drawY = y + viewY;

		// Loop draw elements in frame (7 bytes each)
		for (int frameNum = 0; frameNum < pCount; frameNum++, tableOffset += 7)
		{
			// Visibility
			if ((flags & (1 << (g[tableOffset + 6] & 0xFF))) == 0)
				continue;

			// Image slot index
			int imgIdx = g[tableOffset + 0] & 0xFF;

			// Region table slot index
			int offIdx = g[tableOffset + 1] & 0xFF;

			ImageSet image = (ImageSet) slotObjects[g[1 + imgIdx]];
			byte[] src = (byte[]) slotObjects[g[1 + offIdx]];

			// Element flags
			byte trans = g[tableOffset + 2];

			int drawWidth, drawHeight;

			int offsetX, offsetY;

			// Region entry
			int si = (g[tableOffset + 5] & 0xFF) << 2;

			// Source position
			int sx = (src[si] & 0xFF) << 1;
			// Region values are stored halved: bytes 10, 4, 16, 8 give source 20, 8 and size
			// 32x16.
			int sy = (src[si + 1] & 0xFF) << 1;

			// Source size
			int sw = (src[si + 2] & 0xFF) << 1;
			int sh = (src[si + 3] & 0xFF) << 1;

			// Get drawing coordinates
			int dx = drawX;
			int dy = drawY;
			if (mirror)
			{
				int mx = (g[tableOffset + 3] & 0xFF);
				int my = (g[tableOffset + 4] & 0xFF);

				// Negative offsets
				if ((trans & 1) != 0)
					mx = -mx;

				if ((trans & 2) != 0)
					my = -my;

				// With a flip, the element is placed on the other side of the anchor: anchor 100,
				// offset 10, width 20 draws at 70..90 instead of 110..130.
				if ((reverse & 2) != 0)
					dx -= mx + sw;
				else
					dx += mx;

				if ((reverse & 1) != 0)
					dy -= my + sh;
				else
					dy += my;
			}

			int spriteFlip = 0;

			// Convert flags
			if ((trans & 16) != 0)
				spriteFlip = Sprite.TRANS_MIRROR;

			if ((trans & 32) != 0)
				spriteFlip |= Sprite.TRANS_MIRROR_ROT180;

			// Invert
			spriteFlip ^= reverse;

			// reverse is XORed into the transform: bit 1 equals TRANS_MIRROR, bit 0 equals
			// TRANS_MIRROR_ROT180, and both together give TRANS_ROT180.
			g2.drawRegion(image.images[0], sx, sy, sw, sh, spriteFlip, dx, dy, Graphics.LEFT | Graphics.TOP);

			offsetX = 0;
			offsetY = 0;

			drawWidth = sw;
			drawHeight = sh;

			if ((trans & 64) != 0)	// Mirrored copy beside
			{
				if ((reverse & 2) != 0)
					offsetX = (trans & 16) != 0 ? sw :  - sw;
				else
					offsetX = (trans & 16) != 0 ?  - sw : sw;

				// The copies double the element's extent in the box; a negative offset moves the
				// box origin below.
				drawWidth <<= 1;
				g2.drawRegion(image.images[0], sx, sy, sw, sh, spriteFlip ^ Sprite.TRANS_MIRROR, dx + offsetX, dy, Graphics.LEFT | Graphics.TOP);
			}

			if ((trans & 128) != 0)	// Mirrored copy below
			{
				if ((reverse & 1) != 0)
					offsetY = (trans & 32) != 0 ? sh :  - sh;
				else
					offsetY = (trans & 32) != 0 ?  - sh : sh;

				drawHeight <<= 1;
				g2.drawRegion(image.images[0], sx, sy, sw, sh, spriteFlip ^ Sprite.TRANS_MIRROR_ROT180, dx, dy + offsetY, Graphics.LEFT | Graphics.TOP);
			}

			if ((trans & (64 | 128)) == (64 | 128))	// Diagonal copy
				g2.drawRegion(image.images[0], sx, sy, sw, sh, spriteFlip ^ Sprite.TRANS_ROT180, dx + offsetX, dy + offsetY, Graphics.LEFT | Graphics.TOP);

			// Drawing border rectangle
			if (offsetX < 0)
				dx += offsetX;
			if (offsetY < 0)
				dy += offsetY;

			if (dx < minX)	// Upper-left
				minX = dx;
			if (dy < minY)
				minY = dy;

			if (dx + drawWidth > maxX)	// Lower-right
				maxX = dx + drawWidth;
			if (dy + drawHeight > maxY)
				maxY = dy + drawHeight;
		}

		// After the loop maxX and maxY hold width and height, not edges.
		maxX = maxX - minX;
		maxY = maxY - minY;
		return isDetected;
	}

	//=========================================================================
	// Binary data conversion utilities
	//=========================================================================

	/**
	 * Read a 32-bit integer from binary array (little-endian)
	 */
	static final int readInt(byte[] g, int p)
	{
		// Little-endian: bytes 78 56 34 12 read as 0x12345678.
		return ((g[p + 3] & 0xFF) << 24) + ((g[p + 2] & 0xFF) << 16) + ((g[p + 1] & 0xFF) << 8) + (g[p + 0] & 0xFF);
	}

	/**
	 * Read a 16-bit short from binary array (little-endian)
	 */
	static final short readShort(byte[] g, int p)
	{
		// Sign-extended: bytes FF FF read as -1, so stored positions may be negative.
		return (short)(((g[p + 1] & 0xFF) << 8) + (g[p + 0] & 0xFF));
	}

	/**
	 * Write a 32-bit integer to binary array (little-endian)
	 */
	static final void writeInt(byte[] p, int a, int q)
	{
		p[a + 3] = (byte)((q >> 24) & 0xFF);
		p[a + 2] = (byte)((q >> 16) & 0xFF);
		p[a + 1] = (byte)((q >> 8) & 0xFF);
		p[a] = (byte)(q & 0xFF);
	}

	/**
	 * Write a 16-bit short to binary array (little-endian)
	 */
	static final void writeShort(byte[] p, int a, short q)
	{
		p[a + 1] = (byte)((q >> 8) & 0xFF);
		p[a] = (byte)(q & 0xFF);
	}

	//=========================================================================
	// Bit manipulation utilities
	//=========================================================================

	/**
	 * Check if bit is set at row/col in bitmap
	 */
	static final boolean getBit(byte[] g, int i, int j, int k, int p)
	{
		int setPt = i * k + j;
		// Row-major with k bits per row, most significant bit first: i 1, j 2, k 10 is bit 12,
		// byte p+1, mask 0x08.
		return (g[p + (setPt >> 3)] & (1 << (7 - (setPt % 8)))) != 0 ? true : false;
	}

	/**
	 * Set bit at row/col in bitmap
	 */
	static final void setBit(byte[] name, int i, int j, int k, int p)
	{
		int setPt = i * k + j;
		name[p + (setPt >> 3)] |= (1 << (7 - (setPt % 8)));
	}

	//=========================================================================
	// Text loading and manipulation
	//=========================================================================

	/**
	 * Initialize font buffers
	 */
	static final void initBuffers(int n)
	{
		fonts = new ImageSet[n];
		resources = new Object[n];
		digitBuffer = new char[10];
		charLimit = 0;
		resourceBank = 0;
	}

	/**
	 * Load a font (image + glyph data).
	 *
	 * @param index	   Font table index
	 * @param fontname   Font image resource
	 * @param textname   Glyph data resource
	 */
	static final void loadTextResource(int index, int fontname, int textname)
	{
		fonts[index] = DisplayHelper.loadImageSet(fontname, 0);

		ByteReader textSrc = DisplayHelper.openReader(textname);
		int size = ((textSrc.data[textSrc.pos++] & 0xFF) + ((textSrc.data[textSrc.pos++] & 0xFF) << 8) + ((textSrc.data[textSrc.pos++] & 0xFF) << 16)
				+ ((textSrc.data[textSrc.pos++] & 0xFF) << 24));
		resources[index] = DisplayHelper.readBytes(textSrc, size);
		textSrc.data = null;

		// Fix the advance width of space and '×'
		byte[] c = (byte[])(resources[index]);
		// Space and 0xD7 are never drawn, only advanced, so their width is forced to 3 pixels.
		c[4 + ' ' * 2 + 1] = 3;
		c[4 + 0xD7 * 2 + 1] = 3;
	}

	/** Clear text and line index */
	public static final void clearText()
	{
		textChars = null;
		lineIndex = null;
	}

	/**
	 * Set text and line index arrays
	 */
	public static final void setText(char[] text, int[] index)
	{
		textChars = text;
		lineIndex = index;
	}

	/**
	 * Load text from the current text bank.
	 *
	 * @param resNum   Resource number within the bank
	 * @return      Number of lines
	 */
	public static final int loadText(int resNum)
	{
		// Each bank covers 174 resource numbers.
		resNum = (resourceBank * 174) + resNum;
		ByteReader textSrc = DisplayHelper.openReader(resNum);
		byte[] src = DisplayHelper.readBytes(textSrc, DisplayHelper.readLength(textSrc));
		textSrc.data = null;

		textChars = decodeText(src, src.length);

		return computeLines();
	}


	/**
	 * Calculate line index from text (start in low 16 bits, length in high 16 bits)
	 * @return Number of lines
	 */
	public static final int computeLines()
	{
		int lineCount = 0;
		lineIndex = null;

		if (textChars == null) return lineCount;

		// Count lines in text
		int textLen = textChars.length;
		{
			int idx = 0;
			while (idx < textLen)
			{
				int _char_ = textChars[idx++];
				// A 0 char ends the text even if the array continues, so the zero padding from
				// decodeText is never counted as lines.
				if (_char_ == 0 || idx >= textLen)
				{
					lineCount++;
					break;
				}
				if (_char_ == CR_CHAR)
					lineCount++;
			}
		}

		// Allocate line index and set start/length for each line
		if (lineCount > 0)
		{
			lineIndex = new int[lineCount];
			lineIndex[0] = 0;
			for (int idx = 0, _char_ = 0, lineIdx = 0; idx < textLen;)
			{
				if ((_char_ = textChars[idx++]) == CR_CHAR
					|| _char_ == 0
					|| idx >= textLen)
				{
					// Start stays in the low 16 bits and length goes into the high 16, excluding
					// the terminator. For "ab\ncd" then 0 the entries are 0 | 2<<16 and 3 | 2<<16.
					lineIndex[lineIdx] |= (idx - lineIndex[lineIdx] - 1) << 16;
					lineIdx++;

					if (lineIdx < lineCount)
						lineIndex[lineIdx] = idx;
					if (_char_ == 0)	// end of string
						return lineCount;
				}
			}
		}

		return lineCount;
	}

	/** Font height */
	public static final int getLineHeight(int font)
	{
		byte[] m = (byte[])(resources[font]);
		return m[2];
	}

	//=========================================================================
	// Font drawing
	//=========================================================================

	/**
	 * Get the pixel width of a line of text.
	 */
	public static final int measureLine(int font, int line)
	{
		int	leng=0;

		if (((textChars != null) && (line < lineIndex.length)))
		{
			int	ec = (lineIndex[line] >> 16);
			int	ch = lineIndex[line] & 0xFFFF;
			byte[] a = (byte[])(resources[font]);

			for (int i = 0; i < ec; i++)
			{
				// Get character
				int	c = textChars[ch + i] & 0xFF;
				if (c == HEAD_MARK)// Escape
				{
					i++;	// skip code
				}
				else
				{
					byte width;
					if ((width = a[4 + (c << 1) + 1]) != 0)
						leng += width;
				}
			}
		}

		return leng;
	}

	/**
	 * Draw a single character; with a null context only the advance is computed.
	 */
	public static final int drawChar(Graphics g2, char c, int x, int y, int num, int w)
	{
		int	_char_ = c & 0xFF;
		byte[] a = (byte[])(resources[num]);
		byte width;
		if ((width = a[4 + (_char_ << 1) + 1]) > 0)
		{
			if (w != -1)
				x += (w - width) >> 1;

			switch (c)
			{
				case SPACE_CHAR:
				case 0xd7:
				case 0xb6:
					break;
				default:
					if (g2 != null)
					{
						int cWidth = a[1];
						int cHeight = a[2];

						int tileNum = a[4 + (_char_ << 1) + 0] & 0xFF;
						// Glyph tiles are numbered row by row with a[3] tiles per row: tile 13
						// with 8 per row is column 5, row 1.
						int tileY = tileNum / a[3];
						int tileX = tileNum - (tileY * a[3]);
						tileX = tileX * cWidth;
						tileY = tileY * cHeight;

						g2.drawRegion(fonts[num].images[0], tileX, tileY, cWidth, cHeight, Sprite.TRANS_NONE, viewX + x, viewY + y, Graphics.LEFT | Graphics.TOP);
					}
					break;
			}
			x += width;
		}

		return x;
	}

	/**
	 * Draw text lines wrapped within a width.
	 *
	 * @param params   Bits 24-31: max lines, 16-23: draw limit, 0-15: wrap width (0 = no wrapping)
	 * @param flags    Bits 0-7: alignment (11, 15 = centered), 8-15: line spacing, 16-23: return x instead of y
	 * @return Next y (or end x); number of rows when g2 is null
	 */
	public static final int drawWrappedText(Graphics g2, int line, int x, int y, int flags, int params, int start, int num)
	{
		// Example: (3 << 24) | (2 << 16) | 100 means at most 3 source lines, stop after 2 drawn
		// rows, wrap at 100 pixels.
		int	lmax = params >> 24;
		int	llim = (params >> 16) & 0xFF;
		int	wmax = params & 0xFFFF;

		if (textChars == null)
			return 0;

		byte[] a = (byte[])(resources[num]);

		// Line advance
		int wren = a[2] + 1;

		// Line number retrieval limit
		int tcmx;
		if ((lmax > 0) && ((line + lmax) <= lineIndex.length))
			tcmx = lmax + line;
		else
			tcmx = lineIndex.length;

		// Extra spacing between lines
		byte sepX = (byte)((flags >> 8) & 0xFF);

		int	ec = (lineIndex[line] >> 16);
		int	ch = lineIndex[line] & 0xFFFF;

		int lcnt = 0;
		int textX;

		if (wmax != 0)
		{
			while (true)
			{
				int pos = 0;
				textX = x;

				// Empty line
				if (ec == 0)
				{
					if ((g2 != null) && ((tcmx == 0) || ((tcmx != 0) && (lcnt >= start))))
					{
						y += wren + sepX;

						// Return immediately when number of draw lines reached limit
						if ((tcmx != 0) && (llim != 0) && (--llim <= 0))
						{
							if (((flags >> 16) & 0xFF) == 0)
								return y;
							return textX;
						}
					}
					lcnt++;
				}

				while (pos < ec)
				{
					int liney = y;
					int leng = 0;
					int wds = 0;
					textX = 0;
					int brk = pos;
					int i;

					// Find the break position within the wrap width
					for (i = pos; i < ec; i++)
					{
						char c = textChars[ch + i];
						if ((c == '§') || (c == '~'))
							continue;
						if (c == HEAD_MARK)
						{
							i++;
						}
						else
						{
							// Forced line break
							if (c == '\u00b6')
							{
								brk = i - 1;
								wds = leng;
								break;
							}

							// Break after the last space
							if (c == SPACE_CHAR)
							{
								wds = leng;
								brk = i - 1;
							}

							leng += a[4 + ((c & 0xFF) << 1) + 1];
						}

						if (leng >= wmax)
							break;
					}

					if (i >= ec)
					{
						brk = ec - 1;
						wds = leng;
					}
					// No space found: break at the width limit
					else if (brk == pos)
					{
						brk = i + 1;
						wds = leng;
					}

					if ((g2 != null) && ((tcmx == 0) || ((tcmx != 0) && (lcnt >= start))))
					{
						int len = brk - pos + 1;
						int linex = x;

						switch (flags & 0xFF)
						{
						case 11:
							linex = x - (wds >> 1);
							break;
						case 15:
							linex = x - (wds >> 1);
							// + binds tighter than >>, so this lifts the row by half its full
							// advance.
							liney = y - (wren + sepX >> 1);
							break;
						}
						textX = drawCharRange(g2, textChars, ch + pos, len, linex, liney, num);

						y += wren + sepX;

						if ((tcmx != 0) && (llim != 0) && (--llim <= 0))
						{
							if (((flags >> 16) & 0xFF) == 0)
								return y;
							return textX;
						}
					}
					// brk is the last character of the row; +2 steps over the space or '¶' that
					// ended it.
					pos = brk + 2;
					lcnt++;
				}

				// Stop if all lines are done
				if (++line >= tcmx)
					break;
				ec = (lineIndex[line] >> 16);
				ch = lineIndex[line] & 0xffff;
			}
		}
		// Otherwise, draw the line as a whole
		else
		{
			textX = x;
			int	swidth = measureLine(num, line);

			switch (flags & 0xFF)
			{
			case 11:
				x -= swidth >> 1;
				break;
			case 15:
				x -= swidth >> 1;
				y -= wren >> 1;
				break;
			}
			if (g2 != null)
				textX = drawCharRange(g2, textChars, ch, ec, x, y, num);
			y += wren + sepX;
		}

		if (g2 != null)
		{
			if (((flags >> 16) & 0xFF) == 0)
				return y;
			else
				return textX;
		}
		else
			return lcnt;
	}

	/** Draw a range of characters */
	public static final int drawCharRange(Graphics g2, char[] text, int init_pos, int len, int x, int y, int font)
	{
		x += viewX;
		y += viewY;

		int	ix, iy;
		int charNum = init_pos + len;
		// Reset on every call; layoutSpanRows collects it across rows into wasTruncated.
		truncated = false;
		byte cWidth, cHeight;

		byte[] a = (byte[])(resources[font]);
		cWidth = a[1];
		cHeight = a[2];

		for (int i = init_pos; i < charNum; ++i)
		{
			int _char_ = text[i] & 0xFF;

			// Inline icon
			if (_char_ == HEAD_MARK)
			{
				int	imgNum = text[++i];
				iy = imgNum - 'a';

				if (iconSet != null)
				{
					g2.drawRegion(iconSet.images[0], iy * 0, 0, 0, 0, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			else
			{
				if (_char_ == 0xA7 || _char_ == 0x7E)	// § and ~ are not drawn
					continue;

				byte cLen;
				if ((cLen = a[4 + (_char_ << 1) + 1]) != 0)
				{
					switch (_char_)
					{
					case SPACE_CHAR:
					case 0xD7:
						break;

					default:
						ix = (a[4 + (_char_ << 1) + 0]& 0xFF);
						iy = ix / a[3];
						ix = ix - (iy * a[3]);
						ix *= cWidth;
						iy *= cHeight;

						// Stop drawing after the character limit
						if ((charLimit != 0) && (charsDrawn >= charLimit))
							truncated = true;
						else
							g2.drawRegion(fonts[font].images[0], ix, iy, cWidth, cHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
						// Counted even when suppressed, so charsDrawn is the number of glyphs
						// reached; space and 0xD7 are not counted.
						charsDrawn++;
						break;
					}

					x += cLen;
				}
			}
		}

		// Returns x relative to the view, matching the coordinates passed in.
		return x - viewX;
	}

	//=========================================================================
	// Number drawing
	//=========================================================================

	/**
	 * keta: minimum number of digits (zero padded)
	 * w: width to center in, -1 for none, -2 to only fill digitBuffer and return the digit count
	 */
	public static final int drawNumber(Graphics gg, int a, int x, int y, int keta, boolean abs, int w, int num)
	{
		int	c = 0;
		int	minus = 0;
		x += viewX;
		y += viewY;

		if (a < 0)
		{
			minus = 1;
			a = -a;
		}

		// Store digits, lowest first
		char[] str = digitBuffer;

		if (a == 0)
		{
			str[c++] = '0';
		}
		else
		{
			while (a > 0)
			{
				str[c++] = (char)('0' + (a % 10));
				a /= 10;
			}
		}

		// Pad with zeros up to keta digits
		if (keta > 0)
			if ((keta - c - minus) > 0)
				for (int i = 0; i < Math.min((keta - c - minus), 10); i++)
					str[c++] = '0';
		// Digits are stored lowest first, then padding, then the sign: -42 with keta 4 gives
		// '2','4','0','-', drawn as "-042".
		if (minus != 0)
			str[c++] = '-';

		// Only the digit count is needed
		if (w == (-2))
			return c;

		byte[] t = (byte[])(resources[num]);

		int	x2 = x;
		if (w != (-1))
		{
			int	nsize = 0;
			for (int i = c; --i >= 0; )
			{
				byte current;
				if ((current = t[4 + (str[i] << 1) + 1]) != 0)
					nsize += current;
			}

			x2 += (w - nsize) >> 1;
		}

		// Draw each digit, highest first
		for (; --c >= 0; )
		{
			int k = str[c];
			byte current;
			if ((current = t[4 + (k << 1) + 1]) != 0)
			{
				if (gg != null)
				{
					// Get font info
					byte tsw = t[1];
					byte tsh = t[2];
					int	offset = t[4 + (k << 1) + 0] & 0xFF;

					// Get tile row and column
					int vy = offset / t[3];
					int vx = offset - (vy * t[3]);

					// Draw char
					gg.drawRegion(fonts[num].images[0], vx * tsw, vy * tsh, tsw, tsh, Sprite.TRANS_NONE, x2, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			else
				continue;

			x2 += current;
		}

		return x2 - viewX;
	}

	//=========================================================================
	// Text placeholders
	//=========================================================================

	/**
	 * Replace the a_num-th run of '~' placeholders (from start_line on) with the
	 * digits of number, or with text[start_pos..start_pos+len) when text is given.
	 * Unused placeholder characters become '§'.
	 */
	static final void replaceMarkers(int start_line, int a_num, int number, char[] text, int start_pos, int len)
	{
		boolean isReplaced = false;
		boolean isLineSkip = false;

		int	to = 0;

		if (text == null)
		{
			// Get number of digits
			to = drawNumber(null, number, 0, 0, 0, true, -2, 0);
		}

		int	ll = 0;
		int	ec, ch;
		for (int i = start_line; i < lineIndex.length; i++)
		{
			ec = (lineIndex[i] >> 16);
			ch = lineIndex[i] & 0xFFFF;
			for (int iii = 0; iii < ec; iii++)
			{
				// Find '~'
				if (textChars[ch + iii] == '~')
				{
					// Matching placeholder run
					if (ll == a_num)
					{
						isReplaced = true;

						// Digits
						if (text == null)
						{
							// digitBuffer is lowest first and to counts down, so digits fill the
							// run from its left end. Leftover '~' become '§'. 123 into "~~~~"
							// gives "123§"; into "~~" the 3 is dropped.
							if (--to >= 0)
								textChars[ch + iii] = digitBuffer[to];
							else
								textChars[ch + iii] = '§';
						}
						// Characters of text
						else if (to < len)
							textChars[ch + iii] = text[start_pos + to++];
						else
							textChars[ch + iii] = '§';
					}
					else if (isLineSkip == false)
						isLineSkip = true;
				}
				else if (isReplaced)
					break;
				else if (isLineSkip)
				{
					// A run is counted when the first non-'~' character after it is met, even on a
					// later line; runs are numbered from 0 starting at start_line.
					ll++;
					isLineSkip = false;
				}
			}
			if (isReplaced == true)
				break;
		}
	}

	//=========================================================================
	// Dialog window
	//=========================================================================

	/** Dialog setup */
	static final void setLayout(int id, int line, int width, int font, int arrows, int flags)
	{
		fontId = font;
		lineHeight = getLineHeight(font);

		panelWidth = width;
		// Three rows plus 10 pixels of frame, rounded up to even: line height 12 gives 49, then
		// 50.
		panelHeight = 10 + (lineHeight+1) * LINE_NUM;
		if ((panelHeight & 1) != 0)	// Keep the height even
			panelHeight++;

		selection = line;
		dialogId = id;
		state = 30;
		dirtyFlags = flags;

		// Clears 0x40, the speaker-changed flag set by layoutSpanRows.
		dirtyFlags &= 0xFFFFFFBF;
		speakerIndex = lastSpeaker = -1;

		pendingCommand = 0;
		arrowFont = arrows;
		dialogArgs = 0;
		blinkState = 0x01;
	}

	/**
	 * Reset dialog text
	 */
	public static final void clearSaved()
	{
		hiddenLines = 0;
		savedText = null;
		savedLines = null;

		clearText();
	}

	/**
	 * Pass key input to the dialog
	 */
	public static final void handleKey(int key)
	{
		// 34 is 0x22, the page-showing state of updateDialog; 35 is 0x23, which closes the window.
		if (state != 34)
			return;

		int curChoice = dialogArgs & 0xFF;
		int maxChoice = (dialogArgs >> 8) & 0xFF;

		// dialogArgs: bits 0-7 choice count, 8-15 choice step, 16-23 highlighted option (0 or 1);
		// exactly 0x01000000 marks a header already handled.
		if ((dialogArgs != 0) && (dialogArgs != 0x01000000) && (curChoice != 0) && (maxChoice > 0))
		{
			// Exact comparisons: 8 is LEFT alone and 16 is RIGHT alone, so diagonal keys do not
			// switch the option.
			if (keyFlags == 8)
			{
				// Select first option
				dialogArgs &= 0x0000FFFF;
				dirtyFlags |= 0x01;
				return;
			}
			if (keyFlags == 16)
			{
				// Select second option
				dialogArgs = 0x00010000 | (dialogArgs & 0x0000FFFF);
				dirtyFlags |= 0x01;
				return;
			}

			if ((keyFlags & 1) != 0 || key == KEY_OK)
			{
				// Next page
				page++;
				dirtyFlags |= 0x01;
				return;
			}
		}
		else
		{
			// Mask 5 is FIRE or DOWN.
			if ((keyFlags & 5) != 0 || key == KEY_OK)
			{
				// Reveal the whole page first, then advance
				if (blinkState != 0)
					blinkState = 0;
				else
				{
					// The first confirm reveals the whole page; only the next one turns the page
					// and restarts the reveal.
					blinkState = 1;
					page++;
				}
				dirtyFlags |= 0x01;
				return;
			}
			// CANCEL Key
			else if (key == KEY_CANCEL)
			{
				page = pageCount;
				state = 35;
				return;
			}
		}
	}

	/**
	 * Update the dialog state
	 * @return true when the dialog has closed
	 */
	public static final boolean updateDialog()
	{
		setText(savedText, savedLines);
		switch (state)
		{
		case 0x1E:
			loadText(dialogId);
			savedText = textChars;
			savedLines = lineIndex;
			dialogArgs = page = 0;
			pageCount = layoutDialog(null, 0, 0, 0);
			dirtyFlags |= 0x01;
			state = 0x1F;
			break;
		case 0x20:
			state = 0x22;
			break;
		case 0x21:
			if (pendingCommand != 0)
			{
				int curChoice = dialogArgs & 0xFF;
				int maxChoice = (dialogArgs >> 8) & 0xFF;

				int lsNum1 = textChars[2 + 0] | 0x20;
				int lsNum2 = textChars[2 + 1] | 0x20;

				{
					lsNum1 -= 97;
					lsNum2 -= 97;

					if (pendingCommand != 1 && (lsNum1 != 0 || lsNum2 != 0))
					{
						if (pendingCommand == 2)
						{
							maxChoice++;

							// Dirty flag 0x10 makes option 0 the default, otherwise option 1.
							dialogArgs = ((((dirtyFlags & 0x10) != 0) ? 0 : 1) << 16) | ((maxChoice & 0xFF) << 8) | (curChoice & 0xFF);
						}
						else
						{
							dialogArgs = 0x01000000;
							if (pendingCommand == 3 && lsNum1 > 0)
								selection = LINE_NUM;
							else if (pendingCommand == 4 && lsNum2 > 0)
								selection = LINE_NUM + lsNum1;
							else
								state = 0x23;
						}

						pageCount = layoutDialog(null, 0, 0, 0);

						page = 0;

						dirtyFlags |= 0x01;
						state = 0x22;

						pendingCommand = 0;
						break;
					}
				}

				state = 0x23;
			}
			break;
		case 0x22:
			if (page >= pageCount)
			{
				int curChoice, maxChoice;
				if ((curChoice = (dialogArgs & 0xFF)) != 0 && (maxChoice = ((dialogArgs >> 8) & 0xFF)) <= curChoice)
				{
					if (maxChoice == 0)
					{
						maxChoice++;
						dialogArgs = ((((dirtyFlags & 0x10) != 0) ? 0 : 1) << 16) | ((maxChoice & 0xFF) << 8) | (curChoice & 0xFF);

						pageCount = layoutDialog(null, 0, 0, 0);

						page = 0;
						dirtyFlags |= 0x01;
						break;
					}
					state = 0x21;
				}
				else
					state = 0x23;
			}
			break;
		case 0x23:		// Close the window
			clearSaved();
			return true;
		}
		return false;
	}

	/**
	 * Draw the dialog window
	 */
	public static final boolean drawDialog(Graphics g, int cy, int px, int py, int afx)
	{
		if (state == 0x23)
			return false;

		// Draw window background
		g.setColor(0x980000);
		g.fillRect(viewX + px, viewY + py, viewWidth, panelHeight);
		fillGradient(g, px+2, py+2, panelWidth-4, panelHeight-4, 0x484838, 0x000000, 0x10);

		// Set text
		setText(savedText, savedLines);

		if (state != 0x22)
			return true;
		dirtyFlags &= 0xFFFFFFFE;

		layoutDialog(g, afx, py, (page>=pageCount)? pageCount -1 : page);

		// Reveal more characters
		if (blinkState != 0)
		{
			blinkState += 2;
		}

		// Caret
		if (page < (pageCount - 1) && tick % 20 != 0)
		{
			// Drawn only while more pages follow, and hidden on one tick in 20.
			int m = afx + panelWidth;
			int n = py+panelHeight-lineHeight;
			int wide2 = drawChar(null, '°', 0, 0, fontId, -1);
			drawChar(g, '°', m - wide2-2, n, fontId, -1);
		}
		return true;
	}

	/**
	 * Lay out (and with a context, draw) the current dialog page
	 * @return Page count when gg is null, otherwise end y
	 */
	static final int layoutDialog(Graphics gg, int x, int y, int pageNum)
	{
		int linest = 0;
		int linesMax = 0;
		int orderId = 0;
		int lines;
		int pos;

		// Choice header "@z" followed by the section counts
		if ((dialogArgs & 0x01000000) == 0 && (lineIndex[0] >> 16) >= 7 && textChars[0] == HEAD_MARK && (textChars[1] | 0x20) == 'z')
		{
			// Counts are stored as letters and case is folded: 'c' or 'C' gives 2. The first line
			// must hold at least 7 characters.
			int liness1 = (textChars[2] | 0x20) - 97;
			int linest1 = (textChars[3] | 0x20) - 97;
			lines = (textChars[4] | 0x20) - 97;
			linest = (textChars[5] | 0x20) - 97;
			linesMax = (dialogArgs >> 8) & 0xFF;
			orderId = (dialogArgs >> 16) & 0xFF;

			if (linesMax == 0 && lines == 0)
			{
				linesMax++;
				dialogArgs = ((((dirtyFlags & 0x10) != 0) ? 0 : 1) << 16) | ((linesMax & 0xFF) << 8) | (linest & 0xFF);
			}
			if (linesMax == 0)
			{
				pos = 3 + liness1 + linest1;
				dialogArgs = ((((dirtyFlags & 0x10) != 0) ? 0 : 1) << 16) | linest;
			}
			else
			{
				if (linesMax > linest)
					return -1;	// Error
				pos = 3 + lines + liness1 + linest1 + (linesMax - 1);

				if ((4 + linesMax) >= lineIndex[0] >> 16)
					lines = 1;
				else
					lines = (textChars[6 + linesMax] | 0x20) - 97;
			}
		}
		else if (selection == -1)
		{
			pos = 0;
			lines = -1;
		}
		else
		{
			pos = selection;
			lines = 1;
		}

		int textY = layoutSpanRows(gg, x+5, y+5, pageNum, panelWidth - 10, pos, lines);

		// Draw the choice options with the selection arrow
		if ((gg != null) && (linest != 0) && (linesMax > 0) && (page >= (pageCount - 1)))
		{
			int prev_x2 = drawChar(null, '±', 0, 0, arrowFont, -1) * 2;

			int next_x2 = measureLine(fontId, LINE_NUM - 1);
			textY += (y + panelHeight - lineHeight - 1 - textY) >> 1;

			if (orderId == 0)
				drawChar(gg, '±', x + 8 + ((DisplayHelper.sine(tick * 32) * 3) >> 16), textY, arrowFont, -1);

			// First option
			drawCharRange(gg, textChars, lineIndex[1] & 0xFFFF, lineIndex[1] >> 16, x + prev_x2 + 8, textY, fontId);

			if (orderId == 1)
				drawChar(gg, '±', x + panelWidth - next_x2 - prev_x2 - 8 + ((DisplayHelper.sine(tick * 32) * 3) >> 16), textY, arrowFont, -1);

			// Second option
			drawCharRange(gg, textChars, lineIndex[LINE_NUM-1] & 0xFFFF, (lineIndex[LINE_NUM - 1] >> 16), x + panelWidth - next_x2 - 8, textY, fontId);

			dirtyFlags |= 0x80;
		}
		else
			dirtyFlags &= ~0x80;

		return textY;
	}

	/**
	 * Lay out text lines into pages of LINE_NUM rows and draw the page 'row'.
	 *
	 * @param g		Graphics context (null to count pages)
	 * @param x, y  Drawing position
	 * @param row	Page to draw
	 * @param width  Text wrap width
	 * @param start_line  First line within textChars[]
	 * @param requested	Number of lines (-1 = up to the end)
	 * @return Number of pages when g is null, otherwise end y
	 */
	public static final int layoutSpanRows(Graphics g, int x, int y, int row, int width, int start_line, int requested)
	{
		boolean rowDone = false;
		boolean wasTruncated = false;
		int line = start_line;
		int maxLines = (requested == -1) ? (-1) : (start_line + requested - 1);

		if (g != null)
			lastSpeaker = speakerIndex;

		byte[] tmpResourceChars = (byte[])(resources[fontId]);

		// Limit revealed characters
		charsDrawn = 0;
		// blinkState doubles as the glyph limit: 1 after setLayout, then 3, 5, ... as drawDialog
		// adds 2 per frame; 0 means no limit.
		charLimit = blinkState;

		int rowNum = 0;
		boolean colorBreak = false;
		int subLine = 0;

		do
		{
			int	ec = (lineIndex[line] >> 16);
			int	ch = lineIndex[line] & 0xFFFF;

			// When hiddenLines is nonzero, only lines whose bit is set are shown. 1 << line wraps
			// at 32, so only the first 32 lines have their own bit.
			int strpos = 0;
			int comLen = -1;

			// Skip lines not in the line mask
			if ((hiddenLines != 0) && ((hiddenLines & (1 << line)) == 0))
				strpos = ec;

			rows:
			while (strpos < ec)
			{
				rowDone = false;
				int xp0 = 0;
				int i = strpos;
				while (true)
				{
					if (i < ec)
					{
						if (textChars[ch + i] == HEAD_MARK)
						{
							i++;
							if (xp0 < width)
							{
								if (subLine == 0)
								{
									// Change speaker
									if (g != null)
										speakerIndex = (textChars[ch + i] | 0x20) - 97;
									// A code at the start of a page sets the speaker (letter minus
									// 'a', either case). Later on a page it ends the page, and the
									// same code is read again as the first item of the next page.
									i++;
									continue;
								}
								// Color change starts a new page
								colorBreak = true;
							}
						}
						else
						{
							// Update break position
							if (textChars[ch + i] == SPACE_CHAR)
								comLen = i - 1;

							int xp1 = (tmpResourceChars[4 + ((textChars[ch + i] & 0xFF) << 1) + 1] & 0xFF);
							if (xp0 + xp1 < width)
							{
								xp0 += xp1;
								i++;
								continue;
							}
						}
					}

					if (i >= ec)
						comLen = ec - 1;
					else if (comLen < strpos)
						comLen = i - 1;		// No space in the row: break the word at the width

					// After a break from a code, strpos does not move, so the same row is laid out
					// again on the new page.
					if (!colorBreak)
					{
						if ((g != null) && (rowNum == row))
						{
							drawCharRange(g, textChars, ch + strpos, comLen - strpos + 1, x, y, fontId);
							if (truncated)
								wasTruncated = true;
							y += lineHeight + 1;
						}
						// Skips one space after the break. At the end of a line this reads the
						// line's terminator, which is never a space.
						strpos = comLen + ((textChars[ch + comLen + 1] == SPACE_CHAR) ? 2 : 1);
					}

					if (++subLine < LINE_NUM && !colorBreak)
						continue rows;

					// Page complete
					subLine = 0;
					colorBreak = false;
					rowNum++;
					rowDone = true;
					if ((g != null) && (rowNum > row))
						break rows;
					continue rows;
				}
			}

			if ((g != null) && (rowNum > row))
				break;
			line++;
		} while (((maxLines == -1) && (line < lineIndex.length)) || ((maxLines != -1) && (line <= maxLines)));

		// Everything shown
		if ((g != null) && !wasTruncated)
			blinkState = 0;

		// Count the unfinished page
		if (!rowDone)
			rowNum++;

		charsDrawn = 0;
		charLimit = 0;

		if (g != null)
			if (lastSpeaker != -1 && lastSpeaker != speakerIndex)
				dirtyFlags |= 0x40;

		if (g == null)
			return rowNum;
		else
			return y;
	}

	//=========================================================================
	// Resource table management
	//=========================================================================

	/**
	 * Allocate resource table.
	 * @param n Number of entries to allocate
	 */
	public static final void allocSlots(int n)
	{
		slotKeys = new int[n];
		slotObjects = new Object[n];
		for (int i = 0; i < n; i++)
		{
			slotKeys[i] = -1;
			slotObjects[i] = null;
		}
	}

	/**
	 * Find the loaded slot for a resource.
	 *
	 * @param st_id		Resource ID (low 16 bits of the key)
	 * @param resourceID		Palette ID (high bits of the key), <0 for none
	 * @return Matching slot, otherwise -1
	 */
	public static final int findSlot(int st_id, int resourceID)
	{
		// Key layout is palette << 16 plus the low 16 bits of the id: palette 3, id 0x25 gives
		// 0x00030025. Palette 0 and "no palette" produce the same key.
		int	key = (resourceID < 0) ? (st_id & 0x0000FFFF) : ((resourceID << 16) + (st_id & 0x0000FFFF));
		for (int i = 0; i < slotKeys.length; i++)
		{
			if ((slotKeys[i] == key) && (slotObjects[i] != null))
			{ return i; }
		}
		return (-1);
	}

	/**
	 * Load resource into a slot (or return the slot it is already in).
	 */
	public static final int loadSlot(int st_id, int resourceID, int slot_type)
	{
		int i = 0;
		int	key = (resourceID < 0) ? (st_id & 0x0000FFFF) : ((resourceID << 16) + (st_id & 0x0000FFFF));
		for (; i < slotKeys.length; i++)
		{ if (slotKeys[i] == key && slotObjects[i] != null) return i; }

		i = findFreeSlot();

		switch (slot_type)
		{
		case ITEM_IMAGESET:
			slotObjects[i] = DisplayHelper.loadImageSet(st_id, 0);
			break;
		case ITEM_RECOLORED:
			ImageSet d = DisplayHelper.loadImageSet(st_id, 0);
			slotObjects[i] = DisplayHelper.applyPalette(d, loadPalette(resourceID), -1);
			DisplayHelper.releaseImage(d);
			break;
		case ITEM_READER:
			slotObjects[i] = DisplayHelper.openReader(st_id);
			break;
		case ITEM_BLOB:
			// Load animation data and the images and region tables it uses
			ByteReader ridsIs = DisplayHelper.openReader(st_id);
			byte[] rids = DisplayHelper.readBytes(ridsIs, DisplayHelper.readLength(ridsIs));
			ridsIs.data = null;

			slotObjects[i] = rids;
			// Key and object are both set before the dependency loops, so the findFreeSlot calls
			// below cannot hand this slot out again.
			slotKeys[i] = key;

			{
				int noOfImages = rids[0] & 0xFF;
				int j = 1;
				for (; j < 1 + noOfImages * 2; j = j + 2)
				{
					boolean recolored = ((rids[j] & 0x80) != 0);
					// Bit 7 of the header byte selects the palette version and the low 7 bits are
					// added to 32: byte 0x85 gives recolored image 37.
					int	ridsId = 32 + (rids[j] & 0x7F);
					int find = recolored ? findSlot(ridsId, resourceID) : findSlot(ridsId, -1);

					if (find == (-1))
					{
						int free = findFreeSlot();

						// Load image
						ImageSet pixels = DisplayHelper.loadImageSet(ridsId, 0);

						// Apply the palette if needed
						if ((recolored == true) && (resourceID != -1))
						{
							slotObjects[free] = DisplayHelper.applyPalette(pixels, loadPalette(resourceID), -1);
							DisplayHelper.releaseImage(pixels);
						}
						else
							slotObjects[free] = pixels;

						slotKeys[free] = (resourceID < 0) ? (ridsId & 0x0000FFFF) : ((resourceID << 16) + (ridsId & 0x0000FFFF));
						// The header pair is overwritten in place with the slot index, so from
						// here on drawFrame reads g[1 + n] as a slot number, not a resource id.
						// Slot indices are stored as bytes and drawFrame reads them back signed,
						// so only slots 0..127 come back intact.
						rids[j] = (byte)free;
					}
					else
						rids[j] = (byte)find;
				}

				for (j = 1; j < 1 + noOfImages * 2; j = j + 2)
				{
					// Region tables are always keyed without a palette, so blobs with different
					// palettes share them.
					int	credits = 437 + (rids[j+1] & 0xFF);
					int find = findSlot(credits, -1);

					if (find == (-1))
					{
						int free = findFreeSlot();
						slotObjects[free] = loadRaw(credits);

						slotKeys[free] = credits & 0x0000FFFF;
						rids[j+1] = (byte)free;
					}
					else
						rids[j+1] = (byte)find;
				}
			}
			return i;
		case ITEM_PALETTE:
			slotObjects[i] = loadPalette(st_id);
			break;
		default:
			return (-1);
		}

		slotKeys[i] = key;
		return i;
	}

	/**
	 * Get resource object at slot.
	 */
	public static final Object getSlot(int slot)
	{
		return slotObjects[slot];
	}

	/**
	 * Release resource at slot.
	 */
	public static final boolean releaseSlot(int slot, int type)
	{
		if (slot < 0)
			return false;

		switch (type)
		{
		case ITEM_RECOLORED:
		case ITEM_IMAGESET:
			DisplayHelper.releaseImage((ImageSet)slotObjects[slot]);
			break;

		case ITEM_READER:
			{
				ByteReader txtFp = (ByteReader)slotObjects[slot];
				txtFp.data = null;
			}
			break;

		case ITEM_BLOB:
			{
				int i = 1;
				byte[] rids = (byte[])slotObjects[slot];
				for (; i < 1 + (rids[0] & 0xFF) * 2; i = i + 2)
				{
					byte g = rids[i];
					byte RC_Group = rids[i+1];

					// Only release slots loaded after this one
					if ((g > slot))
					{
						DisplayHelper.releaseImage((ImageSet)slotObjects[g]);

						slotKeys[g] = -1;
						slotObjects[g] = null;
					}

					// Region tables are plain byte arrays, so they are only unlinked, not passed
					// to releaseImage.
					if ((RC_Group > slot))
					{
						slotKeys[RC_Group] = -1;
						slotObjects[RC_Group] = null;
					}
				}
			}
			break;

		case ITEM_PALETTE:
			break;
		}

		// Set slot as not used
		slotKeys[slot] = -1;
		slotObjects[slot] = null;

		return true;
	}

	/**
	 * Find free slot.
	 */
	public static final int findFreeSlot()
	{
		for (int i = 0; i < slotKeys.length; i++)
		{
			// A slot counts as free only when both the key is -1 and the object is null. Returns
			// -1 when every slot is taken.
			if (slotKeys[i] == -1 && slotObjects[i] == null)
				return i;
		}
		return (-1);
	}

	//=========================================================================
	// Resource loading helpers
	//=========================================================================

	/**
	 * Load bytes from resource file.
	 */
	public static final byte[] loadBytes(int resourceID)
	{
		ByteReader rg = DisplayHelper.openReader(resourceID);
		DisplayHelper.skipHeader(rg);
		int count = (rg.data[rg.pos++] & 0xFF) + ((rg.data[rg.pos++] & 0xFF) << 8)
		+ ((rg.data[rg.pos++] & 0xFF) << 16) + ((rg.data[rg.pos++] & 0xFF) << 24);

		byte[] bytes = DisplayHelper.readBytes(rg, count);
		rg.data = null;

		return bytes;
	}

	/**
	 * Load short array from resource file.
	 */
	public static final short[] loadShorts(int resourceID)
	{
		ByteReader rg = DisplayHelper.openReader(resourceID);
		DisplayHelper.skipHeader(rg);
		int count = (rg.data[rg.pos++] & 0xFF) + ((rg.data[rg.pos++] & 0xFF) << 8)
		+ ((rg.data[rg.pos++] & 0xFF) << 16) + ((rg.data[rg.pos++] & 0xFF) << 24);

		short[] list = new short[count];
		for (int i = 0; i < count; ++i)
		{
			// Each entry is two little-endian bytes.
			list[i] = (short)(rg.data[rg.pos++] & 0xFF);
			list[i] += (short)((rg.data[rg.pos++] & 0xFF) << 8);
		}
		rg.data = null;

		return list;
	}

	/**
	 * Load int array from resource file.
	 */
	public static final int[] loadInts(int resourceID)
	{
		ByteReader rg = DisplayHelper.openReader(resourceID);
		DisplayHelper.skipHeader(rg);
		int count = (rg.data[rg.pos++] & 0xFF) + ((rg.data[rg.pos++] & 0xFF) << 8)
		+ ((rg.data[rg.pos++] & 0xFF) << 16) + ((rg.data[rg.pos++] & 0xFF) << 24);

		int[] list = new int[count];
		for (int i = 0; i < count; ++i)
		{
			list[i] = rg.data[rg.pos++] & 0xFF;
			list[i] += (rg.data[rg.pos++] & 0xFF) << 8;
			list[i] += (rg.data[rg.pos++] & 0xFF) << 16;
			list[i] += (rg.data[rg.pos++] & 0xFF) << 24;
		}
		rg.data = null;

		return list;
	}

	/**
	 * Load a 16-color palette from resource as byte[] for applyPalette().
	 */
	public static final byte[] loadPalette(int resourceID)
	{
		ByteReader rg = DisplayHelper.openReader(resourceID);
		DisplayHelper.skipHeader(rg);
		byte[] bytes = DisplayHelper.readBytes(rg, 3 * 0x10);
		// Entry 0 keeps alpha 0 because of the & 0xFFFFFF; entries 1..15 are opaque. The source
		// holds 16 RGB triples.
		byte[] pal = new byte[3 * 0x10];

		// First entry without alpha
		DisplayHelper.setPaletteEntry(pal, 0, ((0xFF << 24) | ((0xFF & (bytes[0] & 0xFF)) << 16)
			| ((0xFF & (bytes[1] & 0xFF)) << 8) | (0xFF & (bytes[2] & 0xFF))) & 0xFFFFFF);

		for (int i = 1; i < 0x10; ++i)
		{
			DisplayHelper.setPaletteEntry(pal, i, ((0xFF << 24) | ((0xFF & (bytes[3 * i] & 0xFF)) << 16)
					| ((0xFF & (bytes[3 * i + 1] & 0xFF)) << 8) | (0xFF & (bytes[3 * i + 2] & 0xFF))));
		}

		rg.data = null;

		return pal;
	}

	/**
	 * Load a resource as raw bytes, skipping its first 7 bytes.
	 */
	public static final byte[] loadRaw(int id)
	{
		ByteReader rg = DisplayHelper.openReader(id);
		// The first 7 bytes are stepped over, and the same 7 are taken off the length read next.
		for (int i = 0; i < 7; i++)
			rg.pos++;
		int size = DisplayHelper.readLength(rg) - 7;

		byte[] bytes = DisplayHelper.readBytes(rg, size);
		rg.data = null;

		return bytes;
	}

	/**
	 * Convert bytes into a zero-terminated char array, skipping the first byte.
	 */
	public static final char[] decodeText(byte[] bytes, int size)
	{
		char[] _char_ = null;
		int pos = 0;

		pos++;

		int i;
		_char_ = new char[size + 1];
		// The first byte is skipped and size-1 bytes are copied, so the last two chars stay 0.
		// Bytes map to chars 0..255.
		for (i = 0; i < size - 1; i++)
			_char_[i] = (char)(bytes[pos++] & 0xFF);
		_char_[size] = 0;

		return _char_;
	}

	//=========================================================================
	// Sprite/collision management
	//=========================================================================

	/**
	 * Sprite data array.
	 * Per sprite (23 slots):
	 *   [0] flags (1: hit rects, 2: second image, 4: flipped tiles)
	 *   [1] map width in tiles
	 *   [2] map height in tiles
	 *   [3] tile count
	 *   [4] map width in pixels
	 *   [5] map height in pixels
	 *   [6] tile width
	 *   [7] tile height
	 *   [8] maximum scroll x
	 *   [9] maximum scroll y
	 *   [10] scroll x
	 *   [11] scroll y
	 *   [12] window width
	 *   [13] window height
	 *   [14] tiles per image row
	 *   [16] always 0
	 *   [17] image resource ID
	 *   [18] map option byte
	 *   [19] x on board
	 *   [20] y on board
	 *   [21] anchor (5: bottom, 2: right, 7: bottom and right)
	 *   [22] map resource ID - 88
	 */
	static int[] spriteData;
	static int		spriteCount;
	static short[] shapes;
	static final int	spriteLeft(int sprite, int lx) {return marginLeft+spriteData[23*(sprite)+19]+lx-spriteData[23*(sprite)+10];}
	static final int	spriteTop(int sprite, int ty) {return marginTop+spriteData[23*(sprite)+20]+ty-spriteData[23*(sprite)+11];}
	/**
	 * The shift applies to the whole sum, so the result is the screen position in 8-bit fixed
	 * point.
	 */
	static final int	spriteLeftTile (int sprite, int lx) {return marginLeft+spriteData[23*(sprite)+19]+(lx>>8)-spriteData[23*(sprite)+10]<<8;}
	static final int	spriteTopTile (int sprite, int ty) {return marginTop+spriteData[23*(sprite)+20]+(ty>>8)-spriteData[23*(sprite)+11]<<8;}
	static final int alignTileX(int sprite, int cx)
	{
		int w = spriteData[23*(sprite)+ 6];
		// Snaps a fixed-point coordinate to the centre of its tile: tile width 16 and cx = 37<<8
		// gives (32 + 8) << 8.
		return ((cx >> 8) / w * w + (w >> 1)) << 8;
	}
	static final int alignTileY(int sprite, int cx)
	{
		int w = spriteData[23*(sprite)+ 7];
		return ((cx >> 8) / w * w + (w >> 1)) << 8;
	}

	/** Tileset array (one per sprite) */
	static Tileset[] tilesets;

	/** ImageSet array (main + optional second palette) */
	static ImageSet[] spriteImages;
	static int startEvent;
	static int stageMusic;
	static int systemMusic;
	static int baseLayer;

	static byte[] spriteBlob;

	/** Load position within spriteBlob (sprite index << 16 | offset) */
	static int readPos;

	/** Drawing margin (set by layoutSprites) */
	static int marginLeft, marginTop, marginRight, marginBottom;

	static int shapeCount;    // Number of hit rects

	static byte[] cellGrid;	// Collision grid

	static int hitIndex, hitAux, hitTarget;

	public static int mapColor;

	static Object[] cacheObjects;

	//=========================================================================
	// Sprite lifecycle
	//=========================================================================

	public static final void resetSprites()
	{
		spriteData = null;
		tilesets = null;
		spriteImages = null;
		spriteBlob = null;
		shapes = null;
		cellGrid = null;

		spriteCount = 0;
		shapeCount = 0;
		readPos = 0;
		hitIndex = hitAux = hitTarget = -1;
		startEvent = stageMusic = -1;
	}

	/** Release all sprite resources */
	public static final void releaseSprites()
	{

		shapes = null;
		shapeCount = 0;
		spriteBlob = null;
		cellGrid = null;

		if (cacheObjects != null)
		{
			for (int i = 0; i < cacheObjects.length; i++)
				cacheObjects[i] = null;
		}
		cacheObjects = null;

		// Release ImageSets
		if (spriteImages != null)
		{
			for (int i = 0; i < spriteImages.length; i+=2)
			{
				for(int j=0;j<2;j++)
				{
					DisplayHelper.releaseImage(spriteImages[i+j]);
					spriteImages[i+j] = null;
				}
			}
			spriteImages = null;
		}

		// Release Tilesets
		if (tilesets != null)
		{
			for (int i = 0; i < tilesets.length; i++)
			{
				if (tilesets[i] != null)
					DisplayHelper.freeTileset(tilesets[i]);
				tilesets[i] = null;
			}
			tilesets = null;
		}

		spriteData = null;

		spriteCount = 0;
	}

	//=========================================================================
	// Sprite layout
	//=========================================================================

	/**
	 * Set margins for sprite placement and adjust sprite coordinates.
	 * @param left    Left margin (pixels)
	 * @param top     Top margin (pixels)
	 * @param right   Right edge (pixels)
	 * @param bottom  Bottom edge (pixels)
	 */
	public static final void layoutSprites(int left, int top, int right, int bottom)
	{
		int p = 0;
		marginLeft = left;		marginTop = top;		marginRight = right;		marginBottom = bottom;

		for (int i = 0; i < spriteCount; i++, p+=23)
		{
			// Anchored positions are rewritten as distances from the far edge: bottom 200, y 10,
			// height 50 gives 140. A second call turns 140 back into 10, so call once per load.
			int kind=spriteData[p+21];

			// Anchor to bottom (kind 5), bottom and right (kind 7), right (kind 2)
			if (kind == 5)	spriteData[p+20]=bottom-spriteData[p+20]-spriteData[p+5];
			else if (kind == 7)
			{
				spriteData[p+20]=bottom-spriteData[p+20]-spriteData[p+5];
				spriteData[p+19]=right-spriteData[p+19]-spriteData[p+4];
			}
			else if (kind == 2)	spriteData[p+19]=right-spriteData[p+19]-spriteData[p+4];
		}

		// Re-set indicators
		updateIndicators();
	}

	//=========================================================================
	// Sprite position
	//=========================================================================

	/** Set the window size of a sprite */
	public static final void setSpritePos(int spriteNum, int cx, int cy, boolean fClamp)
	{
		int offs = 23*spriteNum;
		if(fClamp)
		{
			if(cx > spriteData[offs+4]) cx=spriteData[offs+4];
			if(cy > spriteData[offs+5]) cy=spriteData[offs+5];
		}
		spriteData[offs+12]=cx;
		spriteData[offs+13]=cy;
		// Maximum scroll is map size minus window size. Clamping the window to the map keeps it at
		// zero or above.
		spriteData[offs+8]=spriteData[offs+4]-spriteData[offs+12];
		spriteData[offs+9]=spriteData[offs+5]-spriteData[offs+13];
	}

	/** Scroll sprite to a position. Returns flags of the clamped edges (1 top, 2 bottom, 4 left, 8 right). */
	public static final int moveSprite(int sprite, int x, int y, boolean fMove, boolean fClamp)
	{
		int offs = 23*sprite;
		int nCHIT = 0;
		spriteData[offs+10]=x;
		spriteData[offs+11]=y;
		if(fMove==false)
		{
			// Position is the window center
			spriteData[offs+10]-=spriteData[offs+12]>>1;
			spriteData[offs+11]-=spriteData[offs+13]>>1;
		}
		if(fClamp)
		{
			// Left and right use plain assignment and top and bottom are ORed in, so the result
			// combines one horizontal and one vertical edge.
			if(spriteData[offs+10] < 0)
			{ spriteData[offs+10]=0; nCHIT=4; }
			else if(spriteData[offs+10] > spriteData[offs+8])
			{ spriteData[offs+10]=spriteData[offs+8]; nCHIT=8; }
			if(spriteData[offs+11] < 0)
			{ spriteData[offs+11]=0; nCHIT|=1; }
			else if(spriteData[offs+11] > spriteData[offs+9])
			{ spriteData[offs+11]=spriteData[offs+9]; nCHIT|=2; }
		}

		DisplayHelper.setWindow(tilesets[sprite], spriteData[offs+10], spriteData[offs+11],spriteData[offs+12], spriteData[offs+13]);
		return nCHIT;
	}

	/** Draw sprite to Graphics at position. Does NOT call setWindow. */
	public static final void drawSprite(int sprite, Graphics g, int x, int y, boolean adjust)
	{
		int offs = 23*sprite;
		if(adjust)
		{
			x=x-spriteData[offs+12]>>1;
			y=y-spriteData[offs+13]>>1;
		}
		x += viewX+marginLeft+spriteData[offs+19];
		y += viewY+marginTop+spriteData[offs+20];
		DisplayHelper.paintTileset(tilesets[sprite], g, x, y);
	}

	//=========================================================================
	// Sprite/Resource loading
	//=========================================================================

	/**
	 * Load the sprite set step by step; each call handles one chunk.
	 * @return false when done or on error
	 */
	public static final boolean loadSpriteSet(int resourceID, int rawID, int palette, int out_palette)
	{
		int si, head;
		boolean recolored = false;

		if(spriteBlob==null)
		{
			startEvent = stageMusic = -1;

			ByteReader ridsIs = DisplayHelper.openReader(resourceID);

			if (ridsIs == null)
				return false;

			spriteBlob = DisplayHelper.readBytes(ridsIs, DisplayHelper.readLength(ridsIs));
			ridsIs.data = null;

			head = 0;	si = 0;		readPos = 0;

			// Header
			int magic = readInt(spriteBlob, si);
			si += 4; si += 4;
			if(magic != 0x4C594D47)
			{
				spriteBlob = null;
				return false;
			}
			int version = spriteBlob[si++] & 0xFF;
			// Number of sprites
			spriteCount = spriteBlob[si++] & 0xFF;
			// Version bit 0 adds a signed 16-bit start event and bit 1 adds one music byte; the
			// sprite chunks follow directly.
			if((version & 1) != 0)
			{
				startEvent = readShort(spriteBlob, si);
				si += 2;
			}
			if((version & 2) != 0)
			{
				stageMusic = spriteBlob[si++] & 0xFF;
			}
			if(spriteCount==0)
			{
				spriteBlob = null;
				return false;
			}
			// Allocate tilesets and images
			tilesets = new Tileset[spriteCount];
			spriteImages = new ImageSet[spriteCount*2];
			spriteData = new int[spriteCount*23];
		}
		else
		{
			// Restore load state
			si = readPos&0xFFFF;
			head = readPos>>16;
		}

		int magic = readInt(spriteBlob, si);
		if(magic == 0x454E4420)	// End of data
		{
			spriteBlob = null;
			return false;
		}
		if(magic == 0x4C415952)	// Sprite chunk
		{
			// The chunk length includes its own 8-byte tag and length header, so fend is the
			// offset of the next chunk.
			int fend = si + readInt(spriteBlob, si+4);
			si+=8;
			byte[] pal = null;
			// Flags
			int iflags = spriteBlob[si++] & 0xFF;
			// Tile map resource
			short mapID = readShort(spriteBlob, si);	si+=2;
			spriteData[23*head+22]=mapID-88;
			// Image ID
			int id = spriteBlob[si++] & 0xFF;
			ImageSet image = DisplayHelper.loadImageSet(id, 0);
			if((iflags&1)==0 && palette==-1)	// Image colors as they are
			{
				spriteImages[head*2]=image;
				mapColor=DisplayHelper.getPaletteEntry(DisplayHelper.getPalette(spriteImages[head*2]), 0);
			}
			else	// Recolored with a palette
			{
				// Getting here with palette == -1 means iflags bit 0 is set, so the id comes from
				// the chunk. With an override, a stored id is still stepped over.
				int palID = palette!=-1 ? palette : readShort(spriteBlob, si);
				if((iflags&1)!=0) si+=2;
				pal = loadPalette(palID);
				spriteImages[head*2] = DisplayHelper.applyPalette(image, pal, -1);
				recolored = true;
				mapColor=DisplayHelper.getPaletteEntry(pal, 0);
			}
			spriteData[23*head+19]=readShort(spriteBlob, si);	si+=2;
			spriteData[23*head+20]=readShort(spriteBlob, si);	si+=2;
			spriteData[23*head+21]=spriteBlob[si++] &0xFF;
			// Load tile map
			if(loadFrames(head, mapID, spriteImages[2*head], rawID) ==false)
			{
				// On failure every sprite loaded so far is freed as well, not just this one.
				releaseSprites();
				spriteBlob = null;
				return false;
			}
			// Second image with its own palette
			if(((spriteData[23*head+0]) & 2)!=0)
			{
				// Bit 2 of spriteData[0] is only set by loadFrames, so this test has to come after
				// the tile map is loaded. Without a palette from the chunk, the image's own
				// palette is mapped through out_palette.
				if(pal==null) pal = DisplayHelper.loadImagePalette(image.id);
				spriteImages[head*2 + 1] = DisplayHelper.applyPalette(image, pal, out_palette);
			}
			// The unrecolored image is still needed for the second image above. It is released
			// only when recolored; otherwise it is the object stored in spriteImages.
			if(recolored)
				DisplayHelper.releaseImage(image);
			spriteData[23*head + 17]=id;
			// Sub chunks
			while(si < fend)
			{
				if(readInt(spriteBlob, si) == 0x5A4F4E45)
				{
					si = parseHitBoxes(head, spriteBlob, si);
					continue;
				}
				if(readInt(spriteBlob, si) == 0x50415448)
				{
					si += readInt(spriteBlob, si+4);
					continue;
				}
				si+=readInt(spriteBlob, si+4);
			}
			head++;
		}
		else si+=readInt(spriteBlob, si+4);

		// The resume point packs the sprite index into the high 16 bits and the blob offset into
		// the low 16, so a sprite blob longer than 65535 bytes cannot be resumed at the right
		// place.
		readPos = (head<<16)|(si&0xFFFF);
		return true;
	}

	/** Load the tile map of a sprite */
	private static final boolean loadFrames(int head, int mapID, ImageSet image, int rawID)
	{
		int	off = (head*23);

		ByteReader rg = DisplayHelper.openReader(mapID);
		byte[] g = DisplayHelper.readBytes(rg, DisplayHelper.readLength(rg));
		rg.data = null;

		int	si = 0;

		// Magic
		if(readInt(g, 0) != 0x504C4159)
			return false;
		si += 8;

		// Map size in tiles
		int cols = g[8] & 0xFF;
		int rows = g[9] & 0xFF;

		// Bits of tile flags per tile
		byte flagBits = g[10];

		int flags = g[11] & 0xFF;

		// Tile size
		int fwcntx = g[12] & 0xFF;
		int fwcnty = g[13] & 0xFF;

		int opts = g[14] & 0xFF;
		si += 7;

		spriteData[off+18] = opts;

		// Tile size given as power of two
		if((flags&1)!=0)
		{
			// With flag bit 0 the sizes are exponents: a stored 4 means 16 pixels.
			fwcntx = (1<<fwcntx);
			fwcnty = (1<<fwcnty);
		}
		spriteData[off+1] = cols;
		spriteData[off+2] = rows;
		spriteData[off+6] = fwcntx;
		spriteData[off+7] = fwcnty;
		spriteData[off+3] = cols*rows;
		spriteData[off+4] = cols*fwcntx;
		spriteData[off+5] = rows*fwcnty;
		spriteData[off+14] = image.images[0].getWidth()/fwcntx;
		spriteData[off+16] = 0;
		spriteData[off+10] = 0;
		spriteData[off+11] = 0;
		tilesets[head]=new Tileset(cols, rows, image, fwcntx, fwcnty);

		int screenFlip, hideMask;
		// Flag bit 2 means bits 0 and 1 of each tile's flags are flips, bit 2 selects the second
		// image and bit 3 hides the tile. Otherwise bit 0 selects the second image and bit 1
		// hides.
		if((flags&4) != 0)
		{
			spriteData[off+0] |= 4;
			screenFlip=0x04;	hideMask=0x08;
		}
		else
		{
			screenFlip=0x01;	hideMask=0x02;
		}
		// Without a second image the hide test uses bit 0.
		if((flags&2) != 0)
			spriteData[off+0] |= 2;
		else
			hideMask = 1;

		DisplayHelper.setTable(g);
		// The per-tile flag bitstream starts right after the 15-byte header and the cols*rows tile
		// bytes, counted in bits.
		DisplayHelper.setBitPos((15 + cols*rows) << 3);

		for(int h=0; h<rows; h++)
			for(int w=0; w<cols; w++)
			{
				// Tile numbers are stored one less than passed to setTile.
				int tile = 1 + (g[si++] & 0xFF);
				int tflip = 0;
				if(flagBits != 0)
				{
					int bits = DisplayHelper.readBits(flagBits);
					// Empty tile
					if((flags&8) != 0 && (bits&hideMask) != 0)
						continue;
					if((flags&4) != 0)
					{
						if((bits&1) != 0) tflip = 2;
						if((bits&2) != 0) tflip |= 1;
					}
					// Use the second image
					if((flags&2) != 0 && (bits&screenFlip) != 0)
						tflip |= 8;
				}
				DisplayHelper.setTile(tilesets[head], w, h, tile, tflip, false);
			}
		DisplayHelper.setTable(null);
		return true;
	}

	/** Load the hit rectangles */
	static final int parseHitBoxes(int head, byte[] g, int si)
	{
		if(readInt(g, si) != 0x5A4F4E45)
			return si;

		si +=8;
		// Number of rectangles
		si++;
		shapeCount = g[si-1] & 0xFF;
		if(shapeCount == 0)	// No rectangles
			return si;
		// Set hit detection flag
		spriteData[23 * head+0] |= COL_RECT;
		// shapes and shapeCount are shared by all sprites, so each call replaces the rectangles of
		// an earlier sprite. With a count of 0 the old array stays but is not scanned.
		shapes = new short[5*shapeCount];
		int	rect = 0, i;
		for(i=0, rect=0; i<shapeCount; i++, rect+=5)
		{
			shapes[rect]   = readShort(g, si);	si+=2;	// type and value
			// Coordinates are stored halved and width/height as one byte each: left 10, top 20, w
			// 8, h 4 become 20, 40, 36, 48. Records are 8 bytes in the stream.
			shapes[rect+1] = (short)(readShort(g, si)<<1);	si+=2;	// left
			shapes[rect+2] = (short)(readShort(g, si)<<1);	si+=2;	// top
			shapes[rect+3] = (short)(shapes[rect+1] + ((g[si++] & 0xFF)<<1));  // right
			shapes[rect+4] = (short)(shapes[rect+2] + ((g[si++] & 0xFF)<<1));  // bottom
		}
		return si;
	}

	//=========================================================================
	// Collision detection (hit testing)
	//=========================================================================

	/**
	 * Test a rectangle (8-bit fixed point) against the hit rectangles and
	 * record the first hit of each kind in hitIndex, hitAux and hitTarget.
	 *
	 * @return		Number of recorded hits
	 */
	static final int countHits(int x, int y, int w, int h)
	{
		x>>=8;		w>>=8;
		y>>=8;		h>>=8;
		int count=0, si=0;
		hitIndex=-1;
		hitAux=-1;
		hitTarget=-1;
		int gflag = 0;
		for(int i=0, offs=0; i<shapeCount; i++)
		{
			// The top 3 bits of the type word pick the kind; only 0x4000, 0x6000 and 0xA000 are
			// recorded here.
			gflag = shapes[offs] & 0xE000;
			// Skip other kinds
			if(gflag==0 || gflag==0x2000 || gflag==0xE000 || gflag==0x8000)
				{ offs+=5; continue; }

			si=shapes[offs++]&0x1FFF;
			int l = shapes[offs++];
			int t = shapes[offs++];
			int r = shapes[offs++];
			int m = shapes[offs++];
			// Here w and h are the right and bottom edges of the probe, and edges that only touch
			// still count as a hit.
			if(w<l || h<t || x>r || y>m) continue;	// Non-collision

			switch(gflag)
			{
			case 0x4000:
				if(hitIndex==-1 && (si&0x1000)==0)
				{
					// Rectangle number in the high 16 bits and value in the low 16: rect 3 with
					// value 0x25 gives 0x00030025.
					hitIndex=((i&0xFFFF)<<16)|(si&0xFFFF);
					count++;
				}
				break;
			case 0x6000:
				if(hitAux==-1)
				{
					hitAux=si;
					count++;
				}
				break;
			case 0xA000:
				if(hitTarget==-1)
				{
					hitTarget=(i<<16)|(si&0xFFFF);
					count++;
				}
				break;
			}
		}
		return count;
	}

	//=========================================================================
	// Collision grid
	//=========================================================================

	/**
	 * Build the collision grid of a sprite from its hit rectangles.
	 */
	static final boolean buildCollisionGrid(int head)
	{
		int	palw = 0;
		int	off = 23*head;
		int c = 0;
		// One byte per tile. Cells no rectangle covers keep type 1, the same type getCell reports
		// outside the grid.
		cellGrid = new byte[spriteData[off+3]];
		for(palw=0; palw<cellGrid.length; palw++)
			cellGrid[palw]=0x1;
		int gflag = 0;
		// Later passes overwrite earlier ones: free (0), then type 1 or 3, then 4, then 2 with
		// extra bits, so type 2 areas win over everything.
		for(int pass=0; pass<4; pass++)
		{
			switch(pass)
			{
			case 0:
				gflag = 0;
				c = 0;
				break;
			case 1:
				gflag = 0x2000;
				c = 1;
				break;
			case 2:
				gflag = 0;
				c = 4;
				break;
			case 3:
				gflag = 0xC000;
				c = 2;
				break;
			}
			for(int i=0, offs=0; i<shapeCount; i++)
			{
				if((shapes[offs]&0xE000)!=gflag)
				{
					offs+=5;
					continue;
				}
				// Passes 2 and 3 only take rects with bit 0x1000
				if((pass==2) && ((shapes[offs]&0x1000)==0))
				{
					offs+=5;
					continue;
				}
				// Pass 2 writes 4. Its low two bits are 0, so getCell and getNeighborMask treat it
				// like free while the full byte still differs.
				if((pass==3) && ((shapes[offs]&0x1000)==0))
				{
					offs+=5;
					continue;
				}
				if(pass==1)
					{ if((shapes[offs]&1)==0) c=1;	else c=3; }
				int value = shapes[offs++]&0x1FFF;
				// Bits 6..11 of the value go to bits 2..7 of the cell: value 0x0C0 with type 2
				// gives 2 | 3 << 2 = 14.
				if(pass==3)
					c = (c&3) | ((value&0xFC0)>>6)<<2;
				int x = shapes[offs++]/spriteData[off+6];
				int y = shapes[offs++]/spriteData[off+7];
				// Left and top round down, right and bottom round to the nearest tile: with
				// 16-pixel tiles, 20..40 covers cells 1 and 2.
				int w = (shapes[offs++]+(spriteData[off+6]>>1))/spriteData[off+6];
				int h = (shapes[offs++]+(spriteData[off+7]>>1))/spriteData[off+7];
				if(x>spriteData[off+1]) x=spriteData[off+1];
				if(w>spriteData[off+1]) w=spriteData[off+1];
				if(y>spriteData[off+2]) y=spriteData[off+2];
				if(h>spriteData[off+2]) h=spriteData[off+2];
				for(int ry=y; ry<h; ry++)
				{
					palw = ry*spriteData[off+1];
					for(int rx=x; rx<w; rx++)
						cellGrid[palw+rx]=(byte)c;
				}
			}
		}
		return true;
	}

	/** Fill a rectangle (8-bit fixed point) of the grid */
	static final void fillGrid(int head, int x, int y, int w, int h, byte nGType)
	{
		int palw = 0;
		int off = 23*head;
		int dx=spriteData[off+6], dy=spriteData[off+7];
		x>>=8;	x/=dx;	// Pixel/=CellWidth
		y>>=8;	y/=dy;
		// Right and bottom round up here, so any partly covered cell is filled.
		w=(w>>8)+dx-1;	w/=dx;
		h=(h>>8)+dy-1;	h/=dy;
		if(x<0) x=0; else if(x>spriteData[off+1]) x=spriteData[off+1];
		if(w<0) w=0; else if(w>spriteData[off+1]) w=spriteData[off+1];
		if(y<0) y=0; else if(y>spriteData[off+2]) y=spriteData[off+2];
		if(h<0) h=0; else if(h>spriteData[off+2]) h=spriteData[off+2];
		for(int ry=y; ry<h; ry++)
		{
			palw = ry*spriteData[off+1];
			for(int rx=x; rx<w; rx++)
				cellGrid[palw+rx]=nGType;
		}
	}

	/** Set a grid cell */
	static final void setCell(int head, int x, int y, byte nGType)
	{
		int off = 23*head;
		int palw = (x>>8)/spriteData[off+6];
		int ry = (y>>8)/spriteData[off+7];
		if(palw<0 || palw>=spriteData[off+1]
				|| ry<0 || ry>=spriteData[off+2]) return;
		cellGrid[ry*spriteData[off+1]+palw]=nGType;
	}

	/** Get a grid cell type (1 outside the grid) */
	static final int getCell(int head, int x, int y)
	{
		int off = 23*head;
		int palw = (x>>8)/spriteData[off+6];
		int ry = (y>>8)/spriteData[off+7];
		if(palw<0 || palw>=spriteData[off+1]
				|| ry<0 || ry>=spriteData[off+2]) return 1;
		// Only the low two bits are the type; the upper bits are the value collectCells reads.
		return cellGrid[ry*spriteData[off+1]+palw]&0x3;
	}

	/** Mask of blocked neighbour cells (bit cleared when the cell is free) */
	static final int getNeighborMask(int head, int x, int y, boolean fRidEv)
	{
		int ret=0xFFFFFFFF;
		int off = 23*head;
		// palh holds the column count and palw the row count. Bits: 0x1 up, 0x2 right, 0x4 down,
		// 0x8 left, 0x10 centre. A bit is cleared for type 0, or type 3 when fRidEv; cells outside
		// the grid keep their bit.
		int palh = spriteData[off+1], palw=spriteData[off+2];
		int ax = (x>>8)/spriteData[off+6], ry = (y>>8)/spriteData[off+7];
		int pal_type;
		if(ry >= 0 && ry < palw && ax >= 0 && ax < palh)
		{
			pal_type=cellGrid[ry*palh+ax]&0x3;
			if(pal_type==0x0 || (pal_type==0x3 && fRidEv)) ret=0xFFFFFFEF;	// Center
		}
		ry--;
		if(ry >= 0 && ry < palw && ax >= 0 && ax < palh)
		{
			pal_type=cellGrid[ry*palh+ax]&0x3;
			if(pal_type==0x0 || (pal_type==0x3 && fRidEv)) ret &= ~0x1;
		}
		ry+=2;
		if(ry >= 0 && ry < palw && ax >= 0 && ax < palh)
		{
			pal_type=cellGrid[ry*palh+ax]&0x3;
			if(pal_type==0x0 || (pal_type==0x3 && fRidEv)) ret &= ~0x4;
		}
		ry--;	ax++;
		if(ry >= 0 && ry < palw && ax >= 0 && ax < palh)
		{
			pal_type=cellGrid[ry*palh+ax]&0x3;
			if(pal_type==0x0 || (pal_type==0x3 && fRidEv)) ret &= ~0x2;
		}
		ax-=2;
		if(ry >= 0 && ry < palw && ax >= 0 && ax < palh)
		{
			pal_type=cellGrid[ry*palh+ax]&0x3;
			if(pal_type==0x0 || (pal_type==0x3 && fRidEv)) ret &= ~0x8;
		}
		return ret;
	}

	/** Collect cells of type 2 within a rectangle (8-bit fixed point) */
	public static final int collectCells(int head, int[] pal, int x, int y, int w, int h)
	{
		int off = 23*head;
		x=(x>>8)/(spriteData[off+6]);
		y=(y>>8)/(spriteData[off+7]);
		w=(w>>8)/(spriteData[off+6]);
		h=(h>>8)/(spriteData[off+7]);
		if(x<0) x=0; else if(x>=spriteData[off+1]) x=spriteData[off+1]-1;
		if(w<0) w=0; else if(w>=spriteData[off+1]) w=spriteData[off+1]-1;
		if(y<0) y=0; else if(y>=spriteData[off+2]) y=spriteData[off+2]-1;
		if(h<0) h=0; else if(h>=spriteData[off+2]) h=spriteData[off+2]-1;
		int count=0;
		for(int i=y; i<=h; i++)
			for(int j=x; j<=w; j++)
			{
				int xa = i*spriteData[off+1]+j;
				int nPal=cellGrid[xa]&0xFF;
				if((nPal&3)==2)
				{
					// With pal null the break leaves only the inner loop, so the count is the
					// number of rows holding a type 2 cell.
					if(pal==null)	{ count++; break; }
					if(count>=pal.length) break;
					// Entry is cell index << 8 plus the upper six bits: cell 45 holding 14 gives
					// (45 << 8) | 3.
					pal[count++]=(xa<<8)|(nPal>>2);
				}
			}
		return count;
	}
}
