/*
 * Holds the whole game's state in static fields and runs two modes on it: menu-like stages and the
 * play loop. A stage is built by setupStage from a nine-short row of stageData and laid out by
 * layoutStage. Each frame updateStage (which calls handleInput) and paintStage drive it, and
 * releaseStage tears it down; all of these share the stageState array. Play mode is prepared by
 * initHud and initLevel, loaded over several frames by advancePhase, then run by tick and drawn by
 * render, with the pause menu, dialogs, shops, particles and effects working on the same fields.
 * Progress lives in saveState, which is copied into and out of a checksummed three-slot saveBlock;
 * music is queued by requestMusic and started by commitRequest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Game {
	/**
	 * Track waiting to be started; -1 means none. requestMusic sets it and commitRequest consumes
	 * it.
	 */
	static int pendingTrack = -1;

	/**
	 * Track most recently started by commitRequest; setting it to -1 makes the next commit restart
	 * even when keepSameTrack is on.
	 */
	private static int currentTrack = -1;

	/**
	 * Bit 0 marks a queued request that commitRequest has not yet played.
	 */
	private static int requestFlags = 0;

	static ImageSet titleImage;

	static ImageSet linkImage;

	/**
	 * Animated sprite shown on the state-2 stage; its frame data comes from the blob slot held in
	 * loadingId, which releaseStage gives back.
	 */
	static Sprite loadingScreen;

	static int loadingId;

	static ImageSet checkOnImage;

	static ImageSet checkOffImage;

	/**
	 * Scratch state for the current stage, allocated fresh by setupStage with 33 entries. Index 0
	 * is the state after confirming, 1 the state after cancelling (-1 for none), 3 the flag word,
	 * 4 option bits, 7 a frame countdown, 14 a row or page count, 15 the first visible line, 17
	 * the top y, 18 the selected row, 26 to 29 the ticker and 32 the font.
	 */
	static int[] stageState;

	/**
	 * For state 3 each entry packs the next state in the high byte and a text line in the low
	 * byte; for state 11 the entries are plain text ids.
	 */
	static short[] keyList;

	/**
	 * Slot picked with key 0 in state 5; state 6 clears that slot when its first choice is taken.
	 */
	static int pendingSlot;

	static char[] titleText = null;

	static short[] stageData = null;

	static int[] entityDefs;

	static int[] objectDefs;

	static short[] entityTable;

	static short[] tileDefs;

	static byte[] dirBytes;

	static byte[] entityBytes;

	static byte[] objectBytes;

	static short[] linkTable;

	static short[] ruleTable;

	static byte[] portraitIds;

	static byte[] shopBytes;

	static byte[] itemBytes;

	/**
	 * Loading step run by advancePhase; values 0 to 3 each do part of the level load.
	 */
	static int phase;

	static char[] titleChars;

	static int[] wordList;

	static Sprite[] entityList;

	static ImageSet[] spriteSets;

	static int[] counterArray;

	static int[] flagArray;

	static int[] slotImages;

	static short[] slotX;

	static short[] slotY;

	static int[] slotPacked;

	static int slotCount;

	static byte[] visitedBytes;

	static byte[] visitedMap;

	static int visitedCount;

	static int linkTarget;

	static int trackCount;

	static int trackIndex;

	static short[] trackX;

	static short[] trackY;

	/**
	 * Per-track bits: 0x1 disabled, 0x2 has a live entity, 0x4 inside a visible region this frame,
	 * 0x10 held back by link rules. addTrack puts the visited-slot index in bits 24-31, the mode
	 * in bits 16-23 and the type in bits 8-15.
	 */
	static int[] trackFlags;

	/**
	 * Stored hit points in the upper 16 bits and, in the low byte, the save index until first
	 * spawn and the entity index after it.
	 */
	static int[] trackState;

	static int[] trackAux;

	/**
	 * Play-mode flag word shared by most methods here; for example 0x4 pauses updates, 0x8
	 * requests a stage change, 0x10 a timed freeze, 0x80 an open dialog and 0x400 a full
	 * background clear on the next render.
	 */
	static int stateBits;

	/**
	 * Play loop state read by tick and render: 0 loading, 1 and 10 playing, 9 playing with the
	 * stage goal hidden, 11 pause menu, and 4, 5, 7, 8 one-frame transitions.
	 */
	static int playState;

	static int freezeTimer;

	static PlayerSprite player;

	/**
	 * Draw list built by tick and countSlots, 51 entries: x in bits 7-17, y in bits 18-28, an id
	 * in bits 0-6 (0-16 entities, 17 and up particle slots) and particle flags in bits 29-31.
	 */
	static int[] renderOrder;

	static int renderCount;

	/**
	 * Dialog page waiting to open once eventDelay reaches zero; -1 for none.
	 */
	static int pendingEvent;

	static int eventDelay;

	static ImageSet[] portraits;

	static int drawOffset;

	static char[] tileChars;

	static int[] tileWords;

	static int lastPos;

	static int cursorOffset;

	static int frameCount;

	static int menuIndex;

	static int scrollX = 0;

	static int scrollY = 0;

	static int cooldown;

	/**
	 * Bits mark menu panels already drawn, so drawMenuScreen repaints only what changed; bits 0x1
	 * and 0x2 instead show the success or failure message box.
	 */
	static int menuFlags;

	/**
	 * Menu packing: 0x8000000 set once initialised, 0x10000000 while the item list has focus, bits
	 * 20-23 the tab, 16-19 the tab count, 8-15 the last row and 0-7 the selected row.
	 */
	static int menuState;

	static int menuScroll;

	/**
	 * Number of 24-pixel list rows that fit in the menu, set by initHud.
	 */
	static int menuRows;

	static int bgColor;

	/**
	 * Frames of bonus time; 880 is shown by drawClock as 55.
	 */
	static int bonusTimer;

	static int clockValue;

	static int effectMask;

	/**
	 * Effect particles, seven ints each; initEffects and spawnParticleAt fill them and drawEffects
	 * moves them.
	 */
	static int[] effectParams;

	static ImageSet effectImage;

	static int itemCount;

	static int nextPos;

	static int barWidth;

	/**
	 * -1 makes drawPortrait restart the slide-in of the current portrait.
	 */
	static int iconReset;

	/**
	 * Resource table read by initSaveBlock; it holds the save layout counts and the bit and offset
	 * tables used by isPendingFlag, readShortBit and readSaveBit.
	 */
	static byte[] saveBytes;

	/**
	 * Working copy of one save slot, saveSize bytes; stageIdAt and setSaveVal translate its stage
	 * bytes.
	 */
	static byte[] saveState;

	/**
	 * Stored record image: an eight-byte header followed by three slots of saveSize bytes.
	 */
	static byte[] saveBlock;

	static int saveSize;

	static int saveLength;

	static int slotIndex;

	static int saveOffsetN;

	static int saveRoomA;

	static int saveOffsetD;

	static int saveOffsetV;

	static int saveCount;

	static int saveSlotSize;

	static int saveRows;

	static int saveWidth;

	static int saveHeight;

	static int saveBits;

	/**
	 * Bit 0 enables vibration; it is stored as the options byte of the save header.
	 */
	static int vibration;

	static int lastHitDir;

	public static boolean linkOpened = false;

	public static boolean appExiting = false;

	static String wapLink = null;

	/**
	 * 0 when the WAP-LINK property is absent or empty, 1 when it reads "no" in any letter case, 2
	 * otherwise.
	 */
	static int wapMode;

	/**
	 * Queues a track and returns false only for -1. Flag 0x2 sets keepSameTrack so commitRequest
	 * skips a track that is already playing, and 0x4 forgets the current track so even the same
	 * one restarts; setupStage passes 2, while the music-restart paths pass 6 to force playback.
	 */
	static final boolean requestMusic(int track, int flags) {
		if (track != -1) {
			pendingTrack = track;
			requestFlags |= 0x1;
			DisplayHelper.keepSameTrack = (flags & 0x2) != 0;
			if ((flags & 0x4) != 0)
				currentTrack = -1;
			return true;
		}
		return false;
	}

	/**
	 * Starts the queued track only when a request is pending and, with keepSameTrack on, the track
	 * differs from the current one. The old music is stopped first and the resource name is "/m"
	 * plus the track number, so track 3 becomes "/m3".
	 */
	static final boolean commitRequest() {
		if ((requestFlags & 0x1) != 0 && pendingTrack != -1 && (!DisplayHelper.keepSameTrack || pendingTrack != currentTrack)) {
			requestFlags &= 0xFFFFFFFE;
			currentTrack = pendingTrack;
			DisplayHelper.stopMusic();
			StringBuffer buffer = new StringBuffer(4).append("/m").append(currentTrack);
			DisplayHelper.playMusic(GameCanvas.mainApp, buffer.toString());
			return true;
		}
		return false;
	}

	/**
	 * Stops playback and drops any queued request, so nothing restarts until requestMusic is
	 * called again.
	 */
	static final void resetRequest() {
		DisplayHelper.stopMusic();
		DisplayHelper.keepSameTrack = false;
		currentTrack = -1;
		pendingTrack = -1;
		requestFlags &= 0xFFFFFFFE;
	}

	/**
	 * Builds stageState for GameCanvas.state from nine shorts per state in stageData, so
	 * loadTables must have run first; state 3 reads entries 27 to 35. Column 4 becomes the stage
	 * music, queued with keepSameTrack, and column 5 picks the clear colour.
	 */
	static final void setupStage() {
		stageState = new int[33];
		int base = GameCanvas.state * 9;
		stageState[0] = stageData[base + 0];
		stageState[1] = stageData[base + 1];
		stageState[5] = stageData[base + 2];
		stageState[6] = stageData[base + 3];
		stageState[13] = stageData[base + 6];
		stageState[14] = stageData[base + 7];
		stageState[9] = stageData[base + 8];
		stageState[25] = stageData[base + 4];
		stageState[32] = 0;
		requestMusic(stageState[25], 2);
		switch (stageData[base + 5]) {
		case 1:
			// Column value 1 gives white (0xFFFFFF); anything else gives black.
			stageState[8] = 16777215;
			break;
		case 2:
			stageState[8] = 0;
			break;
		default:
			stageState[8] = 0;
			break;
		}
		// Each state sets its own flag word in stageState[3]; layoutStage, updateStage, paintStage
		// and handleInput read those bits to decide what to load, draw and accept.
		switch (GameCanvas.state) {
		case 0:
		case 1:
			stageState[3] = 24;
			stageState[7] = 32;
			stageState[4] = 5;
			break;
		case 2: {
			effectMask = 8;
			stageState[3] = 272631552;
			stageState[4] = 3;
			String version = "01.00.00";
			// A null-terminated copy, shown by paintOverlay in place of the normal footer text
			// while flag 0x1000000 is set.
			titleText = new char["01.00.00".length() + 1];
			int idx;
			for (idx = 0; idx < version.length(); idx++)
				titleText[idx] = version.charAt(idx);
			titleText[idx] = '\0';
			break;
		}
		case 3:
			stageState[3] = 13312;
			stageState[4] = 2;
			break;
		case 4:
			stageState[3] = 135168;
			stageState[4] = 3;
			break;
		case 5:
			checkOnImage = DisplayHelper.loadImageSet(46, 0);
			checkOffImage = DisplayHelper.loadImageSet(49, 0);
			stageState[3] = 4265216;
			stageState[18] = 0;
			stageState[14] = 3;
			// The save slots are listed with their details only when the stored header checks out;
			// otherwise every slot draws as empty.
			stageState[11] = verifySave() ? 1 : 0;
			stageState[21] = 2;
			stageState[22] = 3;
			stageState[20] = (GameCanvas.state == 5) ? 11 : 9;
			break;
		case 6:
			stageState[3] = 20480;
			break;
		case 7:
			stageState[3] = 12583936;
			stageState[4] = 4;
			stageState[7] = 48;
			break;
		case 8:
			stageState[3] = 21504;
			break;
		case 9:
			stageState[3] = 2228224;
			break;
		case 10:
			stageState[3] = 536891392;
			break;
		case 11:
			stageState[3] = 4265984;
			stageState[4] = 1;
			break;
		case 12:
			stageState[3] = 1077936392;
			stageState[4] = 2;
			stageState[22] = 3;
			if (wapMode == 2) {
				stageState[21] = 2;
				stageState[20] = 10;
			} else {
				stageState[21] = 1;
				stageState[20] = 11;
			}
			break;
		default:
			break;
		}
		layoutStage();
	}

	/**
	 * Frees every image and text resource a stage may have loaded and drops stageState, so
	 * updateStage and paintStage do nothing until setupStage runs again.
	 */
	static final void releaseStage() {
		titleText = null;
		DisplayHelper.releaseImage(titleImage);
		DisplayHelper.releaseImage(checkOnImage);
		DisplayHelper.releaseImage(checkOffImage);
		titleImage = null;
		checkOnImage = null;
		checkOffImage = null;
		DisplayHelper.releaseImage(linkImage);
		linkImage = null;
		if (loadingScreen != null) {
			loadingScreen.detach();
			loadingScreen = null;
			TextRenderer.releaseSlot(loadingId, TextRenderer.ITEM_BLOB);
		}
		TextRenderer.releaseSprites();
		stageState = null;
		keyList = null;
		TextRenderer.clearText();
	}

	public static final void layoutStage() {
		// rowsFit counts the text lines that fit between 36-pixel bands at the top and bottom,
		// less one; with a 320-pixel view and 16-pixel lines it is 248 / 16 - 1 = 14.
		int lineHeight = TextRenderer.getLineHeight(stageState[32]);
		int rowsFit = (TextRenderer.viewHeight - 72) / lineHeight - 1;
		if (stageState == null)
			return;
		if ((stageState[3] & 0x1000) != 0)
			titleImage = DisplayHelper.loadImageSet(52, 0);
		// Flag 0x8 loads a centred picture; with 0x40000000 it is the link image chosen by
		// wapMode. Flag 0x80 makes it slide in from above: stageState[10] starts one image height
		// above the view and paintStage moves it 4 pixels per frame down to stageState[19], which
		// is replaced by the centred position when it holds -1.
		if ((stageState[3] & 0x8) != 0) {
			if ((stageState[3] & 0x40000000) != 0)
				linkImage = DisplayHelper.openFile(GameCanvas.mainApp,
						(wapMode == 2) ? "/WapLink1.png" : "/NoWapLink1.png", 2);
			else
				linkImage = DisplayHelper.loadImageSet(stageState[6], 0);
			if ((stageState[3] & 0x80) != 0)
				stageState[10] = -linkImage.images[0].getHeight();
			if (stageState[19] == -1)
				stageState[19] = TextRenderer.viewHeight - linkImage.images[0].getHeight() >> 1;
		}
		if (stageState[9] != 0)
			TextRenderer.loadText(stageState[9]);
		if ((stageState[3] & 0xC00) != 0)
			loadStageAssets();
		// Flag 0x2000 is a key-list menu: selection starts at row 0, the list is centred
		// vertically when it fits and drawn from the top otherwise. stageState[16] becomes the
		// left edge that centres the widest line, e.g. (240 - 100) / 2 = 70 for a 100-pixel line
		// on a 240-pixel view.
		if ((stageState[3] & 0x2000) != 0) {
			stageState[3] |= 65536;
			stageState[18] = 0;
			buildKeyList();
			stageState[14] = keyList.length;
			if (stageState[14] > rowsFit) {
				stageState[17] = 0;
			} else {
				stageState[17] = TextRenderer.viewHeight - stageState[14] * lineHeight >> 1;
			}
			stageState[16] = 0;
			for (int idx = 0; idx < keyList.length; idx++) {
				int width;
				if ((width = TextRenderer.measureLine(stageState[32], keyList[idx] & 0xFF)) > stageState[16])
					stageState[16] = width;
			}
			stageState[16] = TextRenderer.viewWidth - stageState[16] >> 1;
		} else if ((stageState[3] & 0x4000) != 0) {
			stageState[4] &= 0xFFFFFFFE;
			stageState[4] |= 2;
			stageState[14] = 1 + TextRenderer.drawWrappedText(null, stageState[13], 0, 0, 11, TextRenderer.viewWidth,
					0, stageState[32]);
			if (stageState[14] > rowsFit) {
				stageState[17] = 36;
			} else {
				stageState[17] = TextRenderer.viewHeight - (1 + stageState[14]) * lineHeight >> 1;
			}
			stageState[18] = 0;
			stageState[14] = 2;
		} else if ((stageState[3] & 0x20000) != 0) {
			stageState[11] = (stageState[14] & 0xFF) << 24 | (rowsFit & 0xFF) << 16 | TextRenderer.viewWidth;
			stageState[15] = 0;
			stageState[14] = TextRenderer.drawWrappedText(null, stageState[13], 0, 0, 11, stageState[11], 0,
					stageState[32]);
			if (stageState[14] >= rowsFit) {
				stageState[17] = 36 + lineHeight;
				stageState[14] -= rowsFit;
				stageState[3] |= 262144;
			} else {
				stageState[17] = TextRenderer.viewHeight - (stageState[19] + stageState[14] * lineHeight) >> 1;
				stageState[14] = 0;
			}
		}
		// A positive stageState[22] starts the ticker at text line stageState[20] with
		// stageState[21] lines; states 5 and 12 use 3, which gives the bit paintStage tests before
		// drawing it.
		if (stageState[22] > 0) {
			int dirBits = stageState[22] - 1;
			initScroll(stageState[20], stageState[21], ((dirBits & 0x2) != 0));
		}
		// 97 sets 0x1 (active), 0x20 (clear background) and 0x40 (redraw). Clearing GameCanvas
		// flag 0x40 makes updateStage wait until paintStage has drawn the new layout before any
		// transition.
		stageState[3] |= 97;
		TextRenderer.keyFlags = 0;
		GameCanvas.flags &= 0xFFFFFFBF;
	}

	/**
	 * Runs one stage frame and returns true when the stage has been released and a state change
	 * requested. Input is taken first so a confirm or cancel from this frame is seen by the
	 * transition test at the end.
	 */
	public static final boolean updateStage() {
		if (stageState == null)
			return false;
		// GameCanvas flag 0x10000 asks for the stage music to be restarted; it is cleared only
		// once a real track has been queued.
		if ((GameCanvas.flags & 0x10000) != 0) {
			if (requestMusic(stageState[25], 6))
				GameCanvas.flags &= 0xFFFEFFFF;
		}
		if ((stageState[3] & 0x1) == 0)
			return false;
		handleInput();
		// Set by handleKey in state 12 after opening the link; the stage is released at once.
		if ((GameCanvas.flags & 0x100000) != 0) {
			releaseStage();
			GameCanvas.flags |= 266;
			return true;
		}
		stageState[24]++;
		if ((stageState[3] & 0x8000000) != 0) {
			loadStageAssets();
			return false;
		}
		if ((stageState[3] & 0x10000000) != 0)
			refreshScroll();
		// stageState[7] counts frames down; reaching zero runs advanceAnim when 0x800000 is set
		// and confirms the stage when 0x10 is set.
		if (stageState[7] > 0) {
			stageState[7]--;
			if (stageState[7] <= 0) {
				stageState[7] = 0;
				if ((stageState[3] & 0x800000) != 0)
					advanceAnim();
				if ((stageState[3] & 0x10) != 0)
					stageState[3] |= 2;
			}
		}
		// A transition needs a confirm (0x2) or cancel (0x4) plus GameCanvas flag 0x40, which
		// paintStage sets, so at least one frame is painted first. A cancel goes to stageState[1]
		// when it is not -1; a confirm, or a cancel with no alternative, goes to stageState[0],
		// and a target of -1 also sets GameCanvas flag 256.
		if ((GameCanvas.flags & 0x40) != 0 && (stageState[3] & 0x6) != 0) {
			GameCanvas.flags |= 10;
			stageState[3] &= 0xFFFFFFFE;
			if ((stageState[3] & 0x2) == 0 && stageState[1] != -1) {
				GameCanvas.nextState = stageState[1];
			} else {
				GameCanvas.nextState = stageState[0];
			}
			releaseStage();
			if (GameCanvas.nextState == -1)
				GameCanvas.flags |= 256;
			return true;
		}
		return false;
	}

	/**
	 * Draws the stage in layers: clear, scroll arrows, header banner and title, an overlay before
	 * or after the main content, then the key list, prompt or paged text. Setting GameCanvas flag
	 * 0x40 tells updateStage that a frame has been drawn.
	 */
	public static final void paintStage(Graphics graphics) {
		if (stageState == null)
			return;
		if ((stageState[3] & 0x1) == 0)
			return;
		int lineHeight = TextRenderer.getLineHeight(stageState[32]);
		GameCanvas.flags |= 64;
		if ((stageState[3] & 0x40) != 0) {
			// The background is cleared once per layout unless 0x200 asks for a clear every frame.
			if ((stageState[3] & 0x20) != 0) {
				graphics.setColor(stageState[8]);
				graphics.fillRect(TextRenderer.viewX, TextRenderer.viewY, TextRenderer.viewWidth, TextRenderer.viewHeight);
				if ((stageState[3] & 0x200) == 0)
					stageState[3] &= 0xFFFFFFDF;
			}
		}
		// Arrows appear at the top right while scrolled down and at the bottom right while more
		// lines remain. drawChar returns the x after the glyph, so a call with null graphics at x
		// 0 yields the glyph width used to right-align each arrow.
		if ((stageState[3] & 0x40000) != 0) {
			if (stageState[15] > 0) {
				TextRenderer.drawChar(graphics, '\u00b2',
						TextRenderer.viewWidth -
								TextRenderer.drawChar(null, '\u00b2', 0, 0, stageState[32], -1),
						36, stageState[32], -1);
			}
			if (stageState[15] < stageState[14]) {
				TextRenderer.drawChar(graphics, '\u00b0', TextRenderer.viewWidth
								-
								TextRenderer.drawChar(null, '\u00b0', 0, 0, stageState[32], -1),
						TextRenderer.viewHeight -
								TextRenderer.getLineHeight(stageState[32]), stageState[32], -1);
			}
		}
		// The header banner and the title text at stageState[5] are drawn only on redraw frames;
		// the ticker runs every frame except in state 12, where it is drawn later over the link
		// image.
		if ((stageState[3] & 0x1000) != 0) {
			if ((stageState[3] & 0x40) != 0) {
				if ((stageState[3] & 0x20000000) == 0)
					drawBanner(graphics, TextRenderer.viewWidth, TextRenderer.viewHeight, false);
				if (stageState[5] != -1) {
					TextRenderer.drawWrappedText(graphics, stageState[5], TextRenderer.viewWidth
									-
									TextRenderer.measureLine(stageState[32], stageState[5]) + 10, (36 - lineHeight >> 1) + 1, 11,
							0, 0, stageState[32]);
				}
			}
			if (stageState[22] > 0 && GameCanvas.state != 12) {
				if (((stageState[22] - 1) & 0x2) != 0)
					scrollStrip(graphics);
			}
		}
		if ((stageState[3] & 0x40) == 0)
			return;
		if ((stageState[3] & 0x400) != 0)
			paintOverlay(graphics);
		if ((stageState[3] & 0x8) != 0) {
			if ((stageState[3] & 0x80) != 0) {
				if (stageState[10] < stageState[19])
					stageState[10] += 4;
				int width = linkImage.images[0].getWidth();
				graphics.drawImage(
						linkImage.images[0],
						TextRenderer.viewX +
								(TextRenderer.viewWidth - width >> 1),
						TextRenderer.viewY + stageState[10], Graphics.LEFT | Graphics.TOP);
			} else {
				TextRenderer.drawAligned(graphics, linkImage, (byte) 15);
			}
			if (stageState[22] > 0 && GameCanvas.state == 12) {
				if (((stageState[22] - 1) & 0x2) != 0) {
					if ((stageState[3] & 0x20000000) == 0)
						drawBanner(graphics, TextRenderer.viewWidth, TextRenderer.viewHeight, true);
					scrollStrip(graphics);
				}
			}
		}
		if ((stageState[3] & 0x2000) != 0) {
			// Rows are lineHeight + 12 apart; the highlight strip, a 72 by 12 region of the title
			// image, sits behind the selected row.
			int rowY = stageState[17] - 43;
			for (int idx = 0; idx < keyList.length; idx++) {
				if (idx == stageState[18])
					graphics.drawRegion(titleImage.images[0], 0, 36,
							72, 12, 0,
							TextRenderer.viewX -
									56 +
									stageState[16], TextRenderer.viewY + rowY +
											13 +
									(lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
				TextRenderer.drawWrappedText(graphics,
						keyList[idx] & 0xFF,
						stageState[16], rowY +
								19, 0, 0, 0, stageState[32]);
				rowY += lineHeight + 12;
			}
		} else if ((stageState[3] & 0x4000) != 0) {
			int rowY = stageState[17];
			int textY = TextRenderer.drawWrappedText(graphics,
					stageState[13],
					TextRenderer.viewWidth >> 1, rowY - 18, 11,
					TextRenderer.viewWidth, 0, stageState[32]);
			textY += 12;
			int iconX = (TextRenderer.viewWidth -
					TextRenderer.measureLine(stageState[32], 2)) / 2 - 15;
			graphics.drawRegion(titleImage.images[0], 72, 36, 12,
					12, 0, TextRenderer.viewX + iconX,
					TextRenderer.viewY + textY - 1 +
							((stageState[18] == 0) ? 0 : 1) * (lineHeight + 12), Graphics.LEFT | Graphics.TOP);
			int textX = iconX + 15;
			TextRenderer.drawWrappedText(graphics, 1, textX, textY, 0, 0, 0,
					stageState[32]);
			TextRenderer.drawWrappedText(graphics, 2, textX,
					textY + (lineHeight + 12), 0, 0, 0, stageState[32]);
		} else if ((stageState[3] & 0x20000) != 0) {
			stageState[23] = TextRenderer.drawWrappedText(graphics,
					stageState[13],
					TextRenderer.viewWidth >> 1, stageState[17], 11,
					stageState[11], stageState[15], stageState[32]);
		}
		if ((stageState[3] & 0x800) != 0)
			paintOverlay(graphics);
		// The redraw flag is dropped after one frame unless 0x100 keeps the stage repainting;
		// 0x200000 confirms the stage right after its first paint.
		if ((stageState[3] & 0x100) == 0)
			stageState[3] &= 0xFFFFFFBF;
		if ((stageState[3] & 0x200000) != 0)
			stageState[3] |= 2;
	}

	/**
	 * Handles at most one key event per frame and clears keyPressed so it is not seen twice. With
	 * 0x400000 the state-specific handleKey runs first and a true result ends handling; otherwise
	 * the generic rules below apply, and every handled key marks the stage for redraw.
	 */
	public static final void handleInput() {
		if (!TextRenderer.keyPressed)
			return;
		TextRenderer.keyPressed = false;
		if (stageState == null)
			return;
		if ((stageState[3] & 0x1) == 0)
			return;
		if ((stageState[3] & 0x400000) != 0) {
			if (handleKey(TextRenderer.lastKey))
				return;
		}
		// Cancel or star sets cancel (0x4), except that a stage with option bit 0x4 and neither
		// 0x80000 nor 0x100000 nor option bit 0x2 treats it as confirm.
		if (TextRenderer.lastKey == TextRenderer.KEY_CANCEL || TextRenderer.lastKey == Canvas.KEY_STAR) {
			if ((stageState[3] & 0x180000) != 0 ||
					(stageState[4] & 0x2) != 0) {
				stageState[3] |= 4;
			} else if ((stageState[4] & 0x4) != 0) {
				stageState[3] |= 2;
			} else {
				stageState[3] |= 4;
			}
		} else if (TextRenderer.keyFlags == 2) {
			if ((stageState[3] & 0x10000) != 0) {
				stageState[18]--;
				if (stageState[18] < 0)
					stageState[18] = stageState[14] - 1;
			} else if ((stageState[3] & 0x40000) != 0) {
				if (stageState[15] > 0)
					stageState[15]--;
			} else if ((stageState[3] & 0x4000) != 0) {
				stageState[18] = 0;
			}
		} else if (TextRenderer.keyFlags == 4) {
			if ((stageState[3] & 0x10000) != 0) {
				stageState[18]++;
				if (stageState[18] >= stageState[14])
					stageState[18] = 0;
			} else if ((stageState[3] & 0x40000) != 0) {
				if (stageState[15] < stageState[14])
					stageState[15]++;
			} else if ((stageState[3] & 0x4000) != 0) {
				stageState[18] = 1;
			}
		} else if (TextRenderer.keyFlags == 1 && (stageState[3] &
				0x80000) == 0) {
			// Fire is ignored while 0x80000 is set. Option bit 0x1 confirms at once; a key list
			// copies the chosen entry's high byte into stageState[0] as the next state; lists with
			// 0x10000 and prompts hand over to performAction.
			if ((stageState[4] & 0x1) != 0) {
				stageState[3] |= 2;
			} else if ((stageState[3] & 0x2000) != 0) {
				stageState[0] = keyList[stageState[18]] >> 8;
				stageState[3] |= 2;
			} else if ((stageState[3] & 0x14000) != 0) {
				performAction();
			}
		}
		stageState[3] |= 96;
	}

	public static final void buildKeyList() {
		int count = 0;
		int ptr;
		if (wapMode != 0) {
			ptr = 1;
		} else {
			ptr = 0;
		}
		if (GameCanvas.state == 3) {
			keyList = new short[5];
			keyList[count++] = 1284;
			if (ptr != 0)
				keyList[count++] = 3081;
			keyList[count++] = 1029;
			keyList[count++] = 2822;
			if (ptr == 0)
				keyList[count++] = 1799;
			keyList[count] = 2056;
		}
	}

	/**
	 * Runs the confirmed choice of a list or prompt stage, chosen by GameCanvas.state.
	 */
	public static final void performAction() {
		switch (GameCanvas.state) {
			case 5:
				// Bit 0 of a stored slot's byte 0 marks it as used, since resetSaveState sets
				// saveState[0] to 1. An empty slot gets a fresh state that is written and saved; a
				// used slot is loaded and, when its byte 32 is non-zero, restarted with its
				// options byte and play time kept.
				slotIndex = stageState[18];
				if ((slotOffset(slotIndex, 0, 8) & 0x1) == 0) {
					resetSaveState(0, 0);
					loadSaveState(slotIndex, 1);
					rewriteSave();
				} else {
					loadSaveState(slotIndex, 0);
					if (saveState[32] != 0) {
						resetSaveState(saveState[31], TextRenderer.readInt(saveState, 27));
						loadSaveState(slotIndex, 1);
						rewriteSave();
					}
				}
				// Both paths put the player at the current rule row's start and then go to state
				// 9.
				resetPlayerTail();
				stageState[11] = verifySave() ? 1 : 0;
				stageState[0] = 9;
				stageState[3] |= 2;
				break;
			case 6:
			case 8:
			case 10:
				// Choice 0 in state 6 clears byte 0 of pendingSlot so the slot reads as empty,
				// saves and returns to the slot list; in state 10 it turns sound off and restarts
				// the music player.
				if (stageState[18] == 0) {
					if (GameCanvas.state == 6) {
						writeSlotOffset(pendingSlot, 0, 0, 8);
						rewriteSave();
						stageState[0] = 5;
					} else if (GameCanvas.state == 10) {
						DisplayHelper.setSound(false);
						GameCanvas.restartMusic(true);
					}
					stageState[3] |= 2;
					return;
				}
				// Choice 1 in state 10 turns sound on; in the other prompt states it cancels when
				// an alternative state exists.
				if (GameCanvas.state == 10) {
					DisplayHelper.setSound(true);
					stageState[3] |= 2;
					return;
				}
				if (stageState[1] != -1) {
					stageState[3] |= 4;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the sprite sets and extra data a stage needs, chosen by GameCanvas.state; layoutStage
	 * calls it when flag 0x400 or 0x800 is set, and updateStage every frame while 0x8000000 is
	 * set.
	 */
	public static final void loadStageAssets() {
		switch (GameCanvas.state) {
			case 2:
				titleImage = DisplayHelper.loadImageSet(48, 0);
				// The slide-in target for the link image is 24/320 of the view height. The
				// backdrop is centred horizontally and aligned to the bottom: stageState[11] =
				// (map width - view width) / 2 and stageState[12] = map height - view height, kept
				// at or above 0.
				stageState[19] = TextRenderer.viewHeight * 24 / 320;
				loadingScreen = new Sprite();
				loadingId = TextRenderer.loadSlot(24, -1, TextRenderer.ITEM_BLOB);
				loadingScreen.frameData = (byte[]) TextRenderer.getSlot(loadingId);
				loadingScreen.setAnim(0);
				TextRenderer.loadSpriteSet(160, -1, -1, -1);
				TextRenderer.layoutSprites(0, 0, TextRenderer.viewWidth,
						TextRenderer.viewHeight);
				TextRenderer.setSpritePos(0, TextRenderer.viewWidth,
						TextRenderer.viewHeight, false);
				DisplayHelper.drawBackdrop(TextRenderer.tilesets[0],
						TextRenderer.viewX, TextRenderer.viewY);
				stageState[11] =
						TextRenderer.spriteData[4] - TextRenderer.viewWidth >> 1;
				stageState[12] =
						TextRenderer.spriteData[5] - TextRenderer.viewHeight;
				if (stageState[12] < 0)
					stageState[12] = 0;
				TextRenderer.moveSprite(0, stageState[11],
						stageState[12], true, false);
				return;
			case 3:
				TextRenderer.loadSpriteSet(157, -1, -1, -1);
				TextRenderer.layoutSprites(0, 0, TextRenderer.viewWidth,
						TextRenderer.viewHeight);
				TextRenderer.setSpritePos(0, TextRenderer.spriteData[4],
						TextRenderer.spriteData[5], true);
				TextRenderer.moveSprite(0, 0, 0, true, false);
				return;
			case 5:
				TextRenderer.loadSpriteSet(159, -1, -1, -1);
				TextRenderer.layoutSprites(0, 0, TextRenderer.viewWidth,
						TextRenderer.viewHeight);
				TextRenderer.setSpritePos(0, TextRenderer.spriteData[4],
						TextRenderer.spriteData[5], true);
				TextRenderer.moveSprite(0, 0, 0, true, false);
				return;
			case 7:
				// State 7 counts the text lines for paging and replaces markers in the text with
				// the MIDlet-Version application property.
				stageState[14] = TextRenderer.lineIndex.length;
				stageState[15] = 0;
				TextRenderer.replaceMarkers(0, 0, 0,
						GameCanvas.mainApp.getAppProperty("MIDlet-Version")
								.toCharArray(),
						0,
						GameCanvas.mainApp.getAppProperty("MIDlet-Version")
								.toCharArray().length);
				return;
			case 8:
				TextRenderer.loadSpriteSet(158, -1, -1, -1);
				TextRenderer.layoutSprites(0, 0, TextRenderer.viewWidth,
						TextRenderer.viewHeight);
				TextRenderer.setSpritePos(0, TextRenderer.spriteData[4],
						TextRenderer.spriteData[5], true);
				TextRenderer.moveSprite(0, 0, 0, true, false);
				return;
			case 11: {
				// State 11 uses text ids 3 and 4 as its rows; handleKey and paintOverlay treat 3
				// as sound and 4 as vibration.
				keyList = new short[2];
				keyList[0] = 3;
				keyList[1] = 4;
				stageState[14] = keyList.length;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Called when the stageState[7] countdown ends. In state 7 it shows the next four lines and
	 * restarts the 48-frame countdown, confirming the stage once the lines run out; in state 2 it
	 * hides the text shown by the pound key.
	 */
	public static final void advanceAnim() {
		if (GameCanvas.state == 7) {
			stageState[3] |= 96;
			stageState[7] = 48;
			stageState[15] += 4;
			if (stageState[15] >= stageState[14])
				stageState[3] |= 2;
		} else if (GameCanvas.state == 2) {
			stageState[3] &= 0xFEFFFFFF;
		}
	}

	/**
	 * Keeps the state-2 backdrop at its computed offset while 0x10000000 is set.
	 */
	public static final void refreshScroll() {
		if (GameCanvas.state == 2)
			TextRenderer.moveSprite(0, stageState[11],
					stageState[12], true, false);
	}

	/**
	 * State-specific keys, run before the generic rules in handleInput. Returning true stops
	 * generic handling; only the link branch of state 12 does so.
	 */
	public static final boolean handleKey(int key) {
		if (GameCanvas.state == 5) {
			// Key 0 on a used slot, and only when the save header verified, asks for deletion by
			// moving to state 6.
			if (key == Canvas.KEY_NUM0) {
				if (stageState[11] != 0 && (slotOffset(stageState[18], 0, 8) & 0x1) != 0) {
					pendingSlot = stageState[18];
					stageState[0] = 6;
					stageState[3] |= 2;
				}
			} else if (GameCanvas.state == 5 && key == TextRenderer.KEY_CANCEL ||
					key == Canvas.KEY_STAR) {
				stageState[3] |= 4;
			}
		} else if (GameCanvas.state == 7) {
			if (key == TextRenderer.KEY_OK || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
				stageState[3] |= 2;
			}
		} else if (GameCanvas.state == 2) {
			// The pound key sets 0x1000000 to show titleText and 0x800000 so advanceAnim hides it
			// after 48 frames.
			if (key == Canvas.KEY_POUND) {
				stageState[3] |= 25165824;
				stageState[7] = 48;
			}
		} else if (GameCanvas.state == 12) {
			linkOpened = false;
			// Opening the link stops the music, requests exit (next state -1) and sets GameCanvas
			// flag 0x100000, which updateStage acts on at once.
			if (key == TextRenderer.KEY_OK || key == Canvas.FIRE) {
				if (wapMode == 2) {
					linkOpened = true;
					resetRequest();
					GameCanvas.nextState = -1;
					GameCanvas.flags |= 1048576;
					return true;
				}
			}
		} else if (GameCanvas.state == 11) {
			// Every change in the options stage is saved right away. Left or right (keyFlags 0x18)
			// toggles the selected row: sound, restarting the stage music when toggleSound returns
			// false, or the vibration bit.
			if (key == TextRenderer.KEY_CANCEL || key == Canvas.KEY_STAR) {
				stageState[3] |= 4;
				rewriteSave();
			}
			if (key == TextRenderer.KEY_OK || key == Canvas.FIRE || key == Canvas.KEY_NUM5) {
				rewriteSave();
			} else if ((TextRenderer.keyFlags & 0x18) != 0) {
				switch (keyList[stageState[18]] & 0xFF) {
					case 3:
						if (!DisplayHelper.toggleSound())
							requestMusic(stageState[25], 6);
						break;
					case 4:
						vibration ^= 1;
						break;
					default:
						break;
				}
				rewriteSave();
			}
		}
		return false;
	}

	/**
	 * Draws the per-state content that paintStage layers around the header, mostly from sprite set
	 * 0 loaded by loadStageAssets.
	 */
	public static final void paintOverlay(Graphics graphics) {
		switch (GameCanvas.state) {
			case 2: {
				TextRenderer.drawSprite(0, graphics, 0,
						TextRenderer.viewHeight -
								TextRenderer.spriteData[5], false);
				int lineHeight = TextRenderer.getLineHeight(stageState[32]);
				drawEffects(graphics, 0);
				loadingScreen.paintAt(graphics, TextRenderer.viewWidth >> 1, (
						TextRenderer.viewHeight >> 1) - 20);
				loadingScreen.updateFrame();
				int width = titleImage.images[0].getWidth();
				int row = TextRenderer.viewHeight - lineHeight;
				graphics.drawImage(
						titleImage.images[0],
						TextRenderer.viewX +
								(TextRenderer.viewWidth - width >> 1),
						TextRenderer.viewY + row - 4, Graphics.LEFT | Graphics.TOP);
				int textRow = TextRenderer.viewHeight - lineHeight;
				if ((stageState[3] & 0x1000000) != 0 &&
						titleText != null) {
					// titleText is shown by swapping it in as the text source and recomputing the
					// lines, then restoring the previous text and lines.
					char[] savedChars = TextRenderer.textChars;
					TextRenderer.textChars = titleText;
					TextRenderer.computeLines();
					TextRenderer.drawWrappedText(graphics, 0,
							TextRenderer.viewWidth >> 1,
							textRow - 24, 11, TextRenderer.viewWidth, 0,
							stageState[32]);
					TextRenderer.textChars = savedChars;
					TextRenderer.computeLines();
					return;
				}
				TextRenderer.drawWrappedText(graphics, 12,
						TextRenderer.viewWidth >> 1,
						textRow - 24, 11, TextRenderer.viewWidth, 0,
						stageState[32]);
				return;
			}
			case 3:
				TextRenderer.drawSprite(0, graphics, TextRenderer.viewWidth -
						TextRenderer.spriteData[4] >> 1, TextRenderer.viewHeight -
						TextRenderer.spriteData[5] >> 1, false);
				return;
			case 5: {
				int startX =
						TextRenderer.viewWidth -
								TextRenderer.spriteData[4] >> 1;
				int startY =
						TextRenderer.viewHeight -
								TextRenderer.spriteData[5] >> 1;
				TextRenderer.drawSprite(0, graphics, startX, startY,
						false);
				// Three save slots, 24 pixels apart. A slot without a verified header or with bit
				// 0 of byte 0 clear shows text 5; otherwise bits 0x2 and 0x4 of byte 31 draw as
				// checked images or empty boxes, bytes 27 to 30 form the play time lowest byte
				// first, and byte 4 is shown scaled by 100 / 199, so 199 reads as 100.
				for (int idx = 0; idx < 3; idx++) {
					if (idx == stageState[18])
						graphics.drawRegion(titleImage.images[0], 0, 36, 72,
								12, 0, TextRenderer.viewX + startX - 24,
								TextRenderer.viewY + startY, Graphics.LEFT | Graphics.TOP);
					if (stageState[11] == 0 || (slotOffset(idx, 0, 8) & 0x1) == 0) {
						TextRenderer.drawWrappedText(graphics, 5,
								startX + 36 + (66 -
										TextRenderer.measureLine(stageState[32], 5) >> 1),
								startY, 0, 0, 0, stageState[32]);
					} else {
						graphics.setColor(5046272);
						if ((slotOffset(idx, 31, 8) & 0xFF & 0x2) == 0) {
							graphics.drawRect(TextRenderer.viewX + startX + 128,
									TextRenderer.viewY + startY +
											1, 9, 9);
						} else {
							graphics.drawImage(checkOnImage.images[0], TextRenderer.viewX
											+ startX + 128
											- 1,
									TextRenderer.viewY + startY, Graphics.LEFT | Graphics.TOP);
						}
						if ((slotOffset(idx, 31, 8) & 0xFF & 0x4) == 0) {
							graphics.drawRect(TextRenderer.viewX + startX + 128 +
											12, TextRenderer.viewY + startY +
											1, 9, 9);
						} else {
							graphics.drawImage(checkOffImage.images[0], TextRenderer.viewX
											+ startX + 128 +
											12 -
											1, TextRenderer.viewY + startY, Graphics.LEFT | Graphics.TOP);
						}

						graphics.setColor(16711680);
						graphics.drawLine(TextRenderer.viewX + TextRenderer.viewWidth >> 1,
								TextRenderer.viewY + startY + 12,
								TextRenderer.viewX + TextRenderer.viewWidth >> 1,
								TextRenderer.viewY + startY + 6 + 12);
						graphics.drawLine(TextRenderer.viewX + TextRenderer.viewWidth >> 1,
								TextRenderer.viewY + startY + 6 + 12,
								(TextRenderer.viewX + TextRenderer.viewWidth >> 1) + 30,
								TextRenderer.viewY + startY + 6 + 12);

						// Play time is drawn as hours and minutes only.
						drawClockTime(graphics,
								((slotOffset(idx, 30, 8) & 0xFF) << 24) +
										((slotOffset(idx, 29, 8) & 0xFF) << 16) +
										((slotOffset(idx, 28, 8) & 0xFF) << 8) +
										(slotOffset(idx, 27, 8) & 0xFF),
								startX + 48, startY, true, true, false, false);
						TextRenderer.drawWrappedText(graphics, 8, TextRenderer
										.drawNumber(graphics,
												(slotOffset(idx, 4,
														8) & 0xFF) * 100 / 199,
												startX + 96, startY + 12, 0,
												false, 14, stageState[32]),
								startY + 12, 65536, 0, 0, stageState[32]);
					}
					startY += 24;
				}
				break;
			}
			case 7: {
				int lineHeight = TextRenderer.getLineHeight(stageState[32]);
				// Up to four lines from stageState[15] are centred vertically in the view.
				int rowY = TextRenderer.viewHeight - 4 * lineHeight >> 1;
				int idx = 0;
				while (stageState[15] + idx < TextRenderer.lineIndex.length && idx < 4) {
					TextRenderer.drawWrappedText(graphics, stageState[15] + idx,
							TextRenderer.viewWidth >> 1, rowY, 11, 0, 0,
							stageState[32]);
					idx++;
					rowY += lineHeight;
				}
				break;
			}
			case 8:
				TextRenderer.drawSprite(0, graphics, TextRenderer.viewWidth -
						TextRenderer.spriteData[4] >> 1, TextRenderer.viewHeight -
						TextRenderer.spriteData[5] >> 1, false);
				return;
			case 11: {
				// Each options row has a label column as wide as the widest label, then an arrow,
				// the value text 1 or 2 and a second arrow. Arrows are drawn only for the selected
				// row, but drawChar still returns the advanced x for the others so the columns
				// line up.
				int w1 = TextRenderer.measureLine(stageState[32], 1);
				int w2 = TextRenderer.measureLine(stageState[32], 2);
				int maxW = 0;
				for (int idx = 0; idx < keyList.length; idx++) {
					int w3;
					if ((w3 = TextRenderer.measureLine(stageState[32],
							keyList[idx])) > maxW)
						maxW = w3;
				}
				int totalW = maxW + Math.max(w1, w2) +
						TextRenderer.drawChar(null, '\u00b3', 0, 0,
								stageState[32], -1) *
								2 + 10 + 12;
				int startX =
						TextRenderer.viewWidth -
								totalW >> 1;
				int rowY =
						36 +
								(TextRenderer.viewHeight - 72 -
										keyList.length * 15 >> 1);
				int idx = 0;
				int valueKind = 0;
				while (idx < keyList.length) {
					int colX = startX;
					TextRenderer.drawWrappedText(graphics,
							keyList[idx], colX, rowY, 0, 0, 0,
							stageState[32]);
					int afterLabel = TextRenderer.drawChar(
							(stageState[18] == idx) ? graphics : null, '\u00b3',
							colX + (maxW + 10), rowY, stageState[32],
							-1);
					afterLabel += 4;
					switch (keyList[idx]) {
						case 3:
							valueKind = !DisplayHelper.isSoundOff() ? 1 : 2;
							break;
						case 4:
							valueKind = ((vibration & 0x1) != 0) ? 1 : 2;
							break;
						default:
							break;
					}
					int afterValue = TextRenderer.drawWrappedText(graphics, valueKind,
							afterLabel, rowY, 65536, 0, 0, stageState[32]);
					afterValue += 4;
					TextRenderer.drawChar((stageState[18] == idx) ? graphics : null, '\u00b1',
							afterValue, rowY, stageState[32], -1);
					idx++;
					rowY += 15;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the title-image banner. With right set it tiles a 12 by 36 region across the bottom,
	 * flipped vertically by transform 1, using ceil(x / 12) tiles, 20 for a width of 240;
	 * otherwise it draws a 168 by 36 region at the top right.
	 */
	static final void drawBanner(Graphics graphics, int x, int y, boolean right) {
		if (titleImage == null)
			return;
		if (right) {
			int tiles = (x + 12 - 1) / 12;
			int tileX = 0;
			for (int t = 0; t < tiles; t++) {
				graphics.drawRegion(titleImage.images[0], 168, 0, 12, 36, 1, TextRenderer.viewX +
								tileX, TextRenderer.viewY + y - 36, Graphics.LEFT | Graphics.TOP);
				tileX += 12;
			}
		} else {
			graphics.drawRegion(titleImage.images[0], 0, 0, 168, 36, 0, TextRenderer.viewX +
							x - 168, TextRenderer.viewY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Starts the ticker in 8.8 fixed point: stageState[26] is the x, starting at the right edge,
	 * stageState[27] the x at which the current line has fully left, stageState[28] the line
	 * offset and stageState[29] packs count << 16 | first line.
	 */
	static final void initScroll(int first, int count, boolean wrap) {
		stageState[29] = (count & 0xFFFF) << 16 | first & 0xFFFF;
		stageState[28] = 0;
		stageState[26] = TextRenderer.viewWidth << 8;
		stageState[27] = -TextRenderer.measureLine(stageState[32], first +
				stageState[28]) << 8;
	}

	/**
	 * Moves the ticker 4 pixels left per call and draws it. Once the line has fully left it
	 * advances to the next line, wrapping after count lines, and returns true; a 100-pixel line on
	 * a 240-pixel view takes (240 + 100) / 4 = 85 calls.
	 */
	static final boolean scrollStrip(Graphics graphics) {
		stageState[3] |= 96;
		boolean wrapped = false;
		int count = stageState[29] >> 16;
		int y = TextRenderer.viewHeight - 24;
		stageState[26] -= 1024;
		if (stageState[26] < stageState[27]) {
			wrapped = true;
			stageState[28]++;
			if (stageState[28] >= count)
				stageState[28] = 0;
			stageState[26] = TextRenderer.viewWidth << 8;
			stageState[27] = -TextRenderer.measureLine(stageState[32], (stageState[29] & 0xFFFF) +
					stageState[28]) << 8;
		}
		int x = stageState[26] >> 8;
		TextRenderer.drawWrappedText(graphics, stageState[28] + (stageState[29] & 0xFFFF), x, y, 0, 0,
				0, stageState[32]);
		return wrapped;
	}

	static final void setPhase(int newPhase) {
		phase = newPhase;
	}

	/**
	 * One loading step per call from tick while playState is 0: arrays, sprites and player; then
	 * the stage map and track arrays; then the track lists and link checks; then startLevel, which
	 * sets playState to 1.
	 */
	static final void advancePhase() {
		switch (phase) {
			case 0:
				allocArrays();
				loadSprites();
				enterLevel();
				break;
			case 1:
				loadStage();
				resetTracks();
				break;
			case 2:
				// The first pass uses third = true, registering image slots without loading them;
				// the second pass starts again from scratch and loads each slot it registers.
				buildLinks(false, false, true);
				buildLinks(false, false, false);
				verifyTracks();
				break;
			case 3:
				visitedMap = null;
				startLevel();
				break;
			default:
				break;
		}
		phase++;
	}

	/**
	 * Sizes the track arrays for the stage just loaded, creates the sixteen non-player entities
	 * and clears the image-slot bookkeeping; visitedMap has 35 entries, one per image slot.
	 */
	static final void resetTracks() {
		buildTrackList();
		for (int idx = 0; idx < 16; idx++)
			entityList[1 + idx] = new Entity(1 + idx);
		for (int idx = 0; idx < visitedBytes.length; idx++)
			visitedBytes[idx] = -1;
		visitedMap = new byte[35];
		for (int idx = 0; idx < visitedMap.length; idx++)
			visitedMap[idx] = -1;
		trackCount = 0;
		visitedCount = 0;
		linkTarget = -1;
		trackIndex = 0;
	}

	/**
	 * Allocates the play arrays for a session: three image sets, 17 sprite references (index 0 is
	 * the player), 35 image-slot handles and 30 particle slots.
	 */
	static final void allocArrays() {
		spriteSets = new ImageSet[3];
		counterArray = new int[4];
		flagArray = new int[16];
		entityList = new Sprite[17];
		slotImages = new int[35];
		visitedBytes = new byte[13];
		clearArrays();
		clearSlotsTable(30);
	}

	/**
	 * Frees the image sets and resets the counters; a slot handle of -1 means nothing is loaded.
	 */
	static final void clearArrays() {
		if (spriteSets != null) {
			for (int idx = 0; idx < spriteSets.length; idx++) {
				DisplayHelper.releaseImage(spriteSets[idx]);
				spriteSets[idx] = null;
			}
		}
		if (counterArray != null)
			for (int idx = 0; idx < counterArray.length; idx++)
				counterArray[idx] = 0;
		if (flagArray != null)
			for (int idx = 0; idx < flagArray.length; idx++)
				flagArray[idx] = 0;
		if (slotImages != null)
			for (int idx = 0; idx < slotImages.length; idx++)
				slotImages[idx] = -1;
	}

	/**
	 * Releases every entity and array; releasePlay calls it after releaseLevel has already dropped
	 * the entities.
	 */
	static final void freeArrays() {
		freeSlots();
		if (entityList != null) {
			for (int idx = 0; idx < entityList.length; idx++) {
				if (entityList[idx] != null) {
					entityList[idx].release();
					entityList[idx] = null;
				}
			}
			clearArrays();
		}
		entityList = null;
		spriteSets = null;
		counterArray = null;
		flagArray = null;
		slotImages = null;
		visitedBytes = null;
	}

	/**
	 * Loads the static game tables from fixed resource ids, plus the shared text whose lines
	 * drawTextBox uses for speaker names. initHud calls it before any play or stage code reads
	 * them.
	 */
	static final void loadTables() {
		entityDefs = TextRenderer.loadInts(440);
		objectDefs = TextRenderer.loadInts(447);
		entityTable = TextRenderer.loadShorts(444);
		tileDefs = TextRenderer.loadShorts(448);
		dirBytes = TextRenderer.loadBytes(449);
		entityBytes = TextRenderer.loadBytes(439);
		objectBytes = TextRenderer.loadBytes(446);
		linkTable = TextRenderer.loadShorts(442);
		ruleTable = TextRenderer.loadShorts(441);
		shopBytes = TextRenderer.loadBytes(438);
		itemBytes = TextRenderer.loadBytes(450);
		stageData = TextRenderer.loadShorts(445);
		portraitIds = TextRenderer.loadBytes(443);
		TextRenderer.loadText(263);
		titleChars = TextRenderer.textChars;
		wordList = TextRenderer.lineIndex;
	}

	/**
	 * The first four image slots come from the first four pairs in entityTable; releaseEntities
	 * keeps them when it is not releasing everything.
	 */
	static final void loadSprites() {
		spriteSets[0] = DisplayHelper.loadImageSet(82, 0);
		spriteSets[1] = DisplayHelper.loadImageSet(81, 0);
		spriteSets[2] = DisplayHelper.loadImageSet(40, 0);
		int idx = 0;
		for (int slot = 0; slot < 4; slot++) {
			slotImages[slot] = TextRenderer.loadSlot(entityTable[
					idx + 0], entityTable[idx + 1], TextRenderer.ITEM_BLOB);
			idx += 2;
		}
	}

	/**
	 * Walks the stage's five-short shape records and turns each entity or object record into a
	 * track entry. With first set, a call stops after registering one new image slot and steps
	 * phase back so the load is spread across frames; the other flags are passed through to
	 * addTrack.
	 */
	static final void buildLinks(boolean first, boolean second, boolean third) {
		int lastRes = -1;
		if (!first) {
			trackCount = 0;
			visitedCount = 0;
			linkTarget = -1;
			trackIndex = 0;
			for (int idx = 0; idx < visitedMap.length; idx++)
				visitedMap[idx] = -1;
		}
		int limit = TextRenderer.shapeCount * 5;
		// Only records whose top three bits are 0x8000 (entities) or 0xC000 without 0x1000
		// (objects) are used; others are skipped whole.
		while (trackCount < limit) {
			int kind;
			if ((kind = TextRenderer.shapes[trackCount] & 0xE000) != 32768 &&
					(kind != 49152 || (TextRenderer.shapes[trackCount] & 0x1000) != 0)) {
				trackCount += 5;
				continue;
			}
			int skip = 0;
			int mode;
			int typeIdx;
			// Entity records keep the type in bits 5-12 and a save index in bits 0-4; type 17 is
			// skipped. Types whose definition bit 0 is clear may be replaced through a link of
			// kind 1, and a bit already set in the saveRoomA region skips the record.
			if (kind == 32768) {
				mode = 1;
				short shape;
				if ((typeIdx = ((shape = TextRenderer.shapes[trackCount]) & 0x1FE0) >> 5) == 17) {
					skip = 1;
				} else {
					if ((entityDefs[typeIdx * 5 + 4] & 0x1) == 0 && !second) {
						mode = 1;
						if (findLink(1, typeIdx) >= 0)
							typeIdx = findLink(1, typeIdx);
					} else {
						mode = 2;
					}
					lastRes = readSaveBit(stageIdAt(6) - 153, shape & 0x1F);
					if ((entityDefs[typeIdx * 5 + 4] & 0x2) != 0)
						stateBits |= 2048;
					if (TextRenderer.getBit(saveState, lastRes, 0, 1, saveRoomA)) {
						if ((stateBits & 0x800) != 0)
							stateBits |= 4096;
						skip = 1;
					}
				}
			} else {
				// Object records keep the type in bits 6-11 and a save index in bits 0-5; objects
				// with definition bit 0x4000, or whose bit at save offset 33 is already set, are
				// skipped.
				mode = 3;
				short shape;
				typeIdx = ((shape = TextRenderer.shapes[trackCount]) &
						0xFC0) >>
						6;
				if ((objectDefs[typeIdx * 2 + 0] &
						0x4000) != 0) {
					skip = 1;
				}
				lastRes = readShortBit(stageIdAt(6) - 153,
						shape & 0x3F);
				if (TextRenderer.getBit(saveState, lastRes, 0, 1, 33))
					skip = 1;
			}
			if (skip != 0) {
				trackCount += 5;
				continue;
			}
			// The entry's x is the midpoint of record fields 1 and 3 and its y is field 4 minus
			// one.
			trackCount++;
			short sx = TextRenderer.shapes[trackCount++];
			trackCount++;
			int sy = sx +
					TextRenderer.shapes[trackCount++];
			int ex = TextRenderer.shapes[trackCount++];
			int midX = sy >> 1;
			ex--;
			if (addTrack(mode, typeIdx, midX, ex, true, lastRes,
					third) &&
					first) {
				phase--;
				return;
			}
			// A mode-1 entity may name a companion type in its byte 13; that type's image slot is
			// registered too, without adding a track entry.
			if (linkTarget != -1) {
				if (addTrack(1, linkTarget, 0, 0, false, lastRes,
						third) &&
						first) {
					linkTarget = -1;
					phase--;
					return;
				}
				linkTarget = -1;
			}
		}
	}

	/**
	 * Registers the type's image slot and, with add set, appends a track entry. Entities use 17
	 * bytes per type and objects 5, byte 0 being the slot. At most 13 distinct slots are
	 * registered per stage, and the result is true only when this call registered a new one.
	 */
	static final boolean addTrack(int mode, int typeIdx, int xPos, int yPos, boolean add, int resIdx,
								  boolean third) {
		int slot = 0;
		int mapped = 0;
		boolean added = false;
		if (mode != 1 && mode != 2) {
			slot = objectBytes[typeIdx * 5 + 0] & 0xFF;
		} else {
			slot = entityBytes[typeIdx * 17 + 0] & 0xFF;
		}
		mapped = visitedMap[slot];
		if (mode == 1) {
			linkTarget = entityBytes[typeIdx * 17 + 13];
			if (linkTarget != -1)
				linkTarget &= 0xFF;
		}
		if (mapped == -1 &&
				visitedCount < 13) {
			visitedBytes[visitedCount] = (byte) slot;
			if (!third) {
				short hi = entityTable[slot * 2 + 1];
				short lo = entityTable[slot * 2 + 0];
				slotImages[slot] = TextRenderer.loadSlot(lo, hi, TextRenderer.ITEM_BLOB);
			}
			visitedMap[slot] = (byte) visitedCount;
			mapped = visitedCount++;
			added = true;
		}
		if (add) {
			int speed = 0;
			// Mode-1 entities store their speed from byte 5, doubled when bit 0x4 of options byte
			// 31 is set, so 3 becomes 6.
			if (mode == 1) {
				speed = (entityBytes[typeIdx * 17 + 5] & 0xFF) *
						((saveState[31] & 0x4) != 0 ? 2 : 1);
				setSaveBit(1, null);
			}
			trackX[trackIndex] = (short) xPos;
			trackY[trackIndex] = (short) yPos;
			trackFlags[trackIndex] =
					(mapped & 0xFF) << 24 |
							(mode & 0xFF) << 16 |
							(typeIdx & 0xFF) << 8;
			trackState[trackIndex] =
					speed << 16 |
							(resIdx & 0xFF) << 8;
			trackAux[trackIndex] = resIdx;
			trackIndex++;
		}
		return added;
	}

	/**
	 * Counts the shape records that buildLinks can turn into tracks and sizes the five arrays to
	 * that count. Every flag starts at 1 (disabled) and stays so unless addTrack fills the entry.
	 */
	static final void buildTrackList() {
		int count = 0;
		int idx = 0;
		for (int scan = 0; scan < TextRenderer.shapeCount; scan++) {
			int kind;
			if ((kind = TextRenderer.shapes[idx] & 0xE000) == 32768 || kind == 49152 &&
					(TextRenderer.shapes[idx] & 0x1000) == 0)
				count++;
			idx += 5;
		}
		trackFlags = new int[count];
		trackState = new int[count];
		trackAux = new int[count];
		trackX = new short[count];
		trackY = new short[count];
		for (int scan = 0; scan < count; scan++)
			trackFlags[scan] = 1;
	}

	/**
	 * Stops a track from spawning again once its entity is gone; entities without a track hold -1.
	 */
	static final void disableTrack(Entity ent) {
		if (ent.trackSlot != -1)
			trackFlags[ent.trackSlot] |= 0x1;
	}

	/**
	 * Region records (top bits 0) that overlap the viewport from spriteData 10 to 13 mark the
	 * tracks inside them visible. Spawned tracks that are no longer visible then store position
	 * and hit points and despawn, and visible unspawned tracks not held back by 0x10 get an
	 * entity. Spawning stops at the first track for which no free entity exists.
	 */
	static final void updateVisibility() {
		int viewLeft = TextRenderer.spriteData[10];
		int viewTop = TextRenderer.spriteData[11];
		int viewRight = viewLeft + TextRenderer.spriteData[12];
		int viewBottom = viewTop +
				TextRenderer.spriteData[13];
		for (int idx = 0; idx < trackFlags.length; idx++)
			trackFlags[idx] &= 0xFFFFFFFB;
		int scan = 0;
		trackIndex = 0;
		for (int row = 0; row < TextRenderer.shapeCount; row++) {
			int kind;
			if ((kind = TextRenderer.shapes[scan] & 0xE000) == 0) {
				scan++;
				short x1 = TextRenderer.shapes[scan++];
				short y1 = TextRenderer.shapes[scan++];
				short x2 = TextRenderer.shapes[scan++];
				short y2 = TextRenderer.shapes[scan++];
				if (viewRight >= x1 && viewBottom >= y1 && viewLeft <= x2 && viewTop <= y2) {
					for (int t = 0; t < trackFlags.length; t++) {
						if ((trackFlags[t] & 0x5) == 0 && trackX[t] >= x1 &&
								trackX[t] <= x2 && trackY[t] >= y1 &&
								trackY[t] <= y2)
							trackFlags[t] |= 0x4;
					}
				}
			} else {
				scan += 5;
			}
		}
		for (int t = 0; t < trackFlags.length; t++) {
			if ((trackFlags[t] & 0x1) == 0 && (trackFlags[t] & 0x2) != 0 &&
					(trackFlags[t] & 0x4) == 0) {
				int slot = trackState[t] & 0xFF;
				Entity ent;
				if (((ent = (Entity) entityList[slot]).flags2 & 0x80000) == 0 &&
						(ent.flags & 0x100000) == 0) {
					if (ent.mode == 12) {
						// Mode-12 entities are pushed one step further before their position is
						// stored.
						ent.posX += ent.speed * ent.dirX;
						ent.posY += ent.speed * ent.dirY;
					}
					trackState[ent.trackSlot] &= 0xFFFF;
					trackState[ent.trackSlot] |= ent.hp << 16;
					trackX[t] = (short) (ent.posX >> 8);
					trackY[t] = (short) (ent.posY >> 8);
					ent.despawn();
					setSaveBit(-1, null);
					trackFlags[t] &= 0xFFFFFFFD;
				}
			}
		}
		for (int t = 0; t < trackFlags.length; t++) {
			if ((trackFlags[t] & 0x1) == 0 && (trackFlags[t] & 0x2) == 0 &&
					(trackFlags[t] & 0x4) != 0) {
				int typeB = trackFlags[t] >> 24 & 0xFF;
				int modeB = trackFlags[t] >> 16 & 0xFF;
				int typeIdx = trackFlags[t] >> 8 & 0xFF;
				if ((trackFlags[t] & 0x10) == 0) {
					int found;
					if ((found = spawnSprite(trackX[t] << 8, trackY[t] << 8, 1, modeB, typeIdx, typeB, 0)) == -1)
						return;
					Entity ent;
					(ent = (Entity) entityList[found]).trackSlot = (byte) t;
					// The entity gets its track's save index and stored hit points; the track's
					// low byte changes from the save index to the entity index.
					ent.saveBit = trackAux[t];
					ent.hp = trackState[t] >> 16;
					trackState[t] &= 0xFFFFFF00;
					trackState[t] |= found & 0xFF;
					trackFlags[t] |= 2;
				}
			}
		}
	}

	/**
	 * Releases the sixteen non-player entities and, with all set, the player too. Image slots 0 to
	 * 3 survive a partial release because loadSprites loaded them for the whole session. The track
	 * arrays are dropped, so resetTracks must run before the next updateVisibility.
	 */
	static final void releaseEntities(boolean all) {
		for (int idx = 1; idx < 17; idx++) {
			Entity ent;
			if ((ent = (Entity) entityList[idx]) != null) {
				ent.reset(all);
				entityList[idx] = null;
			}
		}
		if (all) {
			((PlayerSprite) entityList[0]).reset(all);
			entityList[0] = null;
		}
		for (int idx = all ? 0 : 4; idx < slotImages.length; idx++) {
			TextRenderer.releaseSlot(slotImages[idx], TextRenderer.ITEM_BLOB);
			slotImages[idx] = -1;
		}
		trackFlags = trackState = trackAux = null;
		trackX = trackY = null;
	}

	static final void spawnEntityAt(int kind, int idx, int slot) {
		entityList[idx].kind = kind;
		entityList[idx].frameData = (byte[]) TextRenderer.getSlot(slot);
		entityList[idx].setTint(-65536);
	}

	/**
	 * Rechecks link rules for every enabled track; modes 1, 2 and 3 are looked up as link kinds 1,
	 * 5 and 2. Here typeB holds the mode byte and modeB the type byte. A result of -2 holds the
	 * track back with 0x10, -1 releases it, and for mode 2 any other result releases it only when
	 * it equals the current stage id.
	 */
	static final void verifyTracks() {
		for (int idx = 0; idx < trackFlags.length; idx++) {
			if ((trackFlags[idx] & 0x1) == 0) {
				int typeB = trackFlags[idx] >> 16 & 0xFF;
				int modeB = trackFlags[idx] >> 8 & 0xFF;
				int kind = -1;
				if (typeB == 1)
					kind = 1;
				if (typeB == 2)
					kind = 5;
				if (typeB == 3)
					kind = 2;
				if (kind != -1) {
					int found;
					switch (found = findLink(kind, modeB)) {
						case -2:
							trackFlags[idx] |= 16;
							break;
						case -1:
							trackFlags[idx] &= 0xFFFFFFEF;
							break;
						default:
							if (typeB == 2 && stageIdAt(6) != found) {
								trackFlags[idx] |= 16;
								break;
							}
							trackFlags[idx] &= 0xFFFFFFEF;
							break;
					}
				}
			}
		}
	}

	public static final void markAllEntities() {
		player.flags |= 0x200;
		for (int idx = 0; idx < 16; idx++) {
			Entity ent = (Entity) entityList[1 + idx];
			ent.flags |= 128;
		}
	}

	/**
	 * Counts entities with the active bit 0x8 and the given kind.
	 */
	public static final int countActiveEntities(int kind) {
		int count = 0;
		for (int idx = 0; idx < 16; idx++) {
			Entity ent;
			if (((ent = (Entity) entityList[1 + idx]).flags & 0x8) != 0 &&
					ent.kind == kind)
				count++;
		}
		return count;
	}

	/**
	 * Steps from cell (x, y) along direction limitDir for up to range cells, stopping before a
	 * cell whose low two bits are 1 or 2 or at the map edge, and returns the last free cell as x
	 * << 16 | y. The steps come from dirBytes, six bytes per direction after offset 16.
	 */
	public static final int findStop(int x, int y, int dx, int dy, int limitDir, int range) {
		int cy = 0;
		int cx = 0;
		boolean ok = true;
		int resX = x;
		int resY = y;
		byte stepX = dirBytes[16 + limitDir * 6 + 0];
		byte stepY = dirBytes[16 + limitDir * 6 + 1];
		if (stepX != 0) {
			if (y != dy)
				ok = false;
		} else if (x != dx) {
			ok = false;
		}
		int mapW = TextRenderer.spriteData[1];
		int mapH = TextRenderer.spriteData[2];
		for (int step = 0; step < range; step++) {
			cx = x + stepX * step;
			cy = y + stepY * step;
			byte cell;
			if (cx < 0 || cy < 0 || cx >= mapW || cy >= mapH ||
					((cell = TextRenderer.cellGrid[
							cy * mapW + cx]) & 0x3) == 1 ||
					(cell & 0x3) == 2)
				break;
			resX = cx;
			resY = cy;
		}
		// When the target (dx, dy) lies on the scanned line, -1 means it falls within the span;
		// the tests treat direction 0 as decreasing y, 1 increasing x, 2 increasing y and 3
		// decreasing x. cx and cy hold the last probed cell, even when it was blocked.
		if (!ok)
			return (resX << 16) + (resY & 0xFFFF);
		switch (limitDir) {
			case 0:
				if (dy >= cy && dy <= y)
					return -1;
				break;
			case 1:
				if (dx >= x && dx <= cx)
					return -1;
				break;
			case 2:
				if (dy >= y && dy <= cy)
					return -1;
				break;
			case 3:
				if (dx >= cx && dx <= x)
					return -1;
				break;
			default:
				break;
		}
		return (resX << 16) + (resY & 0xFFFF);
	}

	/**
	 * Checks whether a straight path from the entity to (dx, dy), both in 8.8 fixed point, reaches
	 * the target tile. A band width tiles wide is tried lane by lane, each starting one tile
	 * ahead, and any lane reaching the target is enough; width 3 tries lanes -1, 0 and 1.
	 */
	public static final boolean isClear(Entity ent, int width, int range, int dir, int dx, int dy) {
		if (ent == null)
			return false;
		int tileW = TextRenderer.spriteData[6];
		int tileH = TextRenderer.spriteData[7];
		int fromX = (ent.posX >> 8) / tileW;
		int fromY = (ent.posY >> 8) / tileH;
		int toX = (dx >> 8) / tileW;
		int toY = (dy >> 8) / tileH;
		if (fromX == toX && fromY == toY)
			return true;
		byte stepX = dirBytes[16 + dir * 6 + 0];
		byte stepY = dirBytes[16 + dir * 6 + 1];
		int half;
		for (int lane = -(half = width / 2); lane <= half; lane++) {
			int tx;
			int ty;
			if (stepX != 0) {
				tx = fromX + stepX;
				ty = fromY + lane;
			} else {
				tx = fromX + lane;
				ty = fromY + stepY;
			}
			if (findStop(tx, ty, toX, toY, dir, range) == -1)
				return true;
		}
		return false;
	}

	/**
	 * Casts a box from the tile at (x, y) in direction dir through up to range free cells; a cell
	 * of type 2 ends it and is included. The box runs from the start tile to the last cell,
	 * widened by margin on both sides and shifted by an itemBytes pair (offset 72 with no entity,
	 * 80 otherwise).
	 */
	public static final boolean moveEntity(int range, int x, int y, int dir, Entity ent, int limit, boolean flag,
										   int margin) {
		int hit = 0;
		int tileW = TextRenderer.spriteData[6];
		int tileH = TextRenderer.spriteData[7];
		byte stepX = dirBytes[16 + dir * 6 + 0];
		byte stepY = dirBytes[16 + dir * 6 + 1];
		// A null entity means the player's attack: its start is shifted, and further down it hits
		// through player.checkCollision and may spawn an impact particle. hit is then cleared, so
		// this case returns false.
		if (ent == null) {
			x += itemBytes[72 + dir * 2 + 0];
			y += itemBytes[72 + dir * 2 + 1];
		}
		int tileX = (x >> 8) / tileW;
		int tileY = (y >> 8) / tileH;
		int steps = 0;
		int mapW = TextRenderer.spriteData[1];
		int mapH = TextRenderer.spriteData[2];
		int probeX = tileX + stepX;
		int probeY = tileY + stepY;
		while (steps < range && probeX >= 0 && probeY >= 0 &&
				probeX < mapW && probeY < mapH &&
				(hit = TextRenderer.cellGrid[probeY * mapW + probeX] & 0x3) != 1) {
			probeX += stepX;
			probeY += stepY;
			steps++;
			if (hit == 2)
				break;
		}
		if (steps < 0 && hit != 2)
			return false;
		if (stepX > 0 || stepY > 0)
			steps--;
		int left = tileX * tileW;
		int top = tileY * tileH;
		int right = (tileX + stepX * (steps + 1)) * tileW + tileW - 1;
		int bottom = (tileY + stepY * (steps + 1)) * tileH + tileH - 1;
		int px1, py1;
		if (stepX != 0) {
			px1 = right << 8;
			py1 = bottom + top >> 1 << 8;
		} else {
			px1 = right + left >> 1 << 8;
			py1 = bottom << 8;
		}
		if (stepX < 0) {
			int tmp = left;
			left = right;
			right = tmp;
		}
		if (stepY < 0) {
			int tmp = top;
			top = bottom;
			bottom = tmp;
		}
		if (stepX != 0) {
			top -= margin;
			bottom += margin;
		} else {
			left -= margin;
			right += margin;
		}
		int boxOff = (ent == null) ? 72 : 80;
		byte boxX = itemBytes[boxOff + dir * 2 + 0];
		byte boxY = itemBytes[boxOff + dir * 2 + 1];
		int ax1 = left + boxX;
		int ay1 = top + boxY;
		int ax2 = right + boxX;
		int ay2 = bottom + boxY;
		int fx1 = ax1 << 8;
		int fy1 = ay1 << 8;
		int fx2 = ax2 << 8;
		int fy2 = ay2 << 8;
		if (ent == null) {
			hit = 0;
			player.checkCollision(fx1, fy1, fx2, fy2, null, 1);
			// No particle is spawned when the end point lies on the map's right or bottom edge or
			// at 0. Limit 7 spawns a generic burst; otherwise weapons 2 and 4 spawn their own
			// animation level with the player's feet.
			if (px1 != TextRenderer.spriteData[4] - 1 << 8 &&
					py1 != TextRenderer.spriteData[5] - 1 << 8 && px1 != 0 &&
					py1 != 0) {
				if (limit == 7) {
					spawnParticle(px1 >> 8, py1 >> 8, 2, 0, 0, 4, 0);
				} else {
					int sfx = 0;
					if (saveState[5] == 2) {
						sfx = 190;
					} else if (saveState[5] == 4) {
						sfx = 204;
					}
					if (sfx != 0) {
						int px, py;
						if (player.dir != 0 && player.dir != 2) {
							px = px1 >> 8;
							py = (player.posY >> 8) + player.height;
							if (PlayerSprite.countPoints(player) > 0)
								py += PlayerSprite.offsetY(player, 0);
						} else {
							px = player.posX >> 8;
							py = (py1 >> 8) + player.height;
							if (PlayerSprite.countPoints(player) > 0)
								px += PlayerSprite.offsetX(player, 0);
						}
						spawnParticle(px, py, 2, sfx, 0, 4, 0);
					}
				}
			}
		}
		return (hit > 0);
	}

	/**
	 * Breaks every type-2 cell in the 3x3 block around cell: it becomes floor tile 44, a particle
	 * is spawned at its centre (tiles are 24 pixels) and the layer's bit in the saveOffsetV region
	 * is set, so startLevel opens them again on the next visit. Returns 0.
	 */
	public static final int breakWalls(int layer, int cell) {
		int mapW = TextRenderer.spriteData[1];
		int mapH = TextRenderer.spriteData[2];
		int col = -1;
		int rowOff = -mapW;
		int row = cell / mapW - 1;
		if (row < 0) {
			rowOff += mapW;
			row++;
		}
		// visits the 3x3 block of cells around the given one
		while (rowOff < mapW + 1) {
			int idx = cell + col + rowOff;
			if (++col > 2) {
				col = -1;
				rowOff += mapW;
				if (++row > mapH) {
					rowOff = mapW + 1;
					continue;
				}
			}
			// idx / mapW == row keeps neighbours from wrapping onto the previous or next row at
			// the map's left and right edges.
			if (idx >= 0 && idx <= mapW * mapH - 1 && idx / mapW == row && (TextRenderer.cellGrid[idx] & 0x3) == 2) {
				int tileX = idx % mapW;
				int tileY = idx / mapW;
				TextRenderer.cellGrid[idx] = (byte) (idx + 1 << 2 | 0);
				DisplayHelper.setTile(TextRenderer.tilesets[0], tileX, tileY, 44, 0, true);
				spawnParticle(tileX * 24 + 12, tileY * 24 + 12, 2, 92, 0, 4, 0);
				if (!TextRenderer.getBit(saveState, TextRenderer.spriteData[layer * 23 + 22], 1, 1, saveOffsetV))
					TextRenderer.setBit(saveState, TextRenderer.spriteData[layer * 23 + 22], 1, 1, saveOffsetV);
			}
		}
		return 0;
	}

	/**
	 * Draws value with the 8 by 9 digit strip of spriteSets[1], 7 pixels per digit. The
	 * null-graphics drawNumber call is used for its return as the number of digits in digitBuffer,
	 * which is read from the last index down.
	 */
	static final void drawCounter(Graphics graphics, int value, int x, int y) {
		int digits = TextRenderer.drawNumber(null, value, 0, 0, 1, false, -2, 0);
		while (--digits >= 0) {
			graphics.drawRegion(spriteSets[1].images[0], (TextRenderer.digitBuffer[digits] - 48) * 8, 0, 8, 9, 0, x,
					y, Graphics.LEFT | Graphics.TOP);
			x += 7;
		}
	}

	static final void clearSlotsTable(int count) {
		slotX = new short[count];
		slotY = new short[count];
		slotPacked = new int[count];
		resetSlots();
	}

	static final void freeSlots() {
		slotX = slotY = null;
		slotPacked = null;
	}

	static final void resetSlots() {
		slotCount = 0;
		for (int idx = 0; idx < slotPacked.length; idx++)
			slotPacked[idx] = -1;
	}

	/**
	 * Stores a particle in the first free slot (-1) and drops it when all are taken. Packing:
	 * frame in bits 0-6, image-slot kind 7-11, animation 12-20, delay counter 21-28, flags 29-31.
	 */
	static final void spawnParticle(int x, int y, int kind, int anim, int frame, int flags, int delay) {
		if (slotCount >= slotPacked.length)
			return;
		int slot = 0;
		for (int scan = 0; scan < slotPacked.length; scan++) {
			if (slotPacked[slot] == -1)
				break;
			slot++;
			if (slot >= slotPacked.length)
				slot = 0;
		}
		slotX[slot] = (short) x;
		slotY[slot] = (short) y;
		slotPacked[slot] =
				(frame & 0x7F) << 0 | (kind & 0x1F) << 7 | (anim & 0x1FF) << 12 | (delay & 0xFF) << 21 |
						(flags & 0x7) << 29;
		slotCount++;
	}

	/**
	 * Appends every live particle to renderOrder from index start with id 17 + slot, so sortDraw
	 * can tell it from an entity, and returns the new count; particles beyond the 51-entry list
	 * are left out.
	 */
	static final int countSlots(int start) {
		for (int idx = 0; idx < slotPacked.length; idx++) {
			if (slotPacked[idx] != -1) {
				if (start >= renderOrder.length)
					return start;
				renderOrder[start++] = (slotX[idx] & 0x7FF) << 7 |
						(slotY[idx] & 0x7FF) << 18 |
						(idx + 17 & 0x7F) << 0 |
						(slotPacked[idx] >> 29 & 7 & 0x7) << 29;
			}
		}
		return start;
	}

	/**
	 * Advances each particle one frame. With flag 0x4 a frame is held for its duration from the
	 * animation data; at the last frame flag 0x2 loops back to 0, otherwise the slot is freed.
	 */
	static final void updateSlots() {
		for (int idx = 0; idx < slotPacked.length; idx++) {
			int packed;
			if ((packed = slotPacked[idx]) != -1) {
				int kind = packed >> 7 & 0x1F;
				int frame = packed >> 0 & 0x7F;
				int pos = packed >> 12 & 0x1FF;
				int flags = packed >> 29 & 0x7;
				int phase = packed >> 21 & 0xFF;
				int count;
				if ((flags & 0x4) != 0 && (count = TextRenderer.getFrameDuration(frame, pos,
						(byte[]) TextRenderer.getSlot(slotImages[kind]))) != -1 && ++phase < count) {
					slotPacked[idx] &= 0xE01FFFFF;
					slotPacked[idx] |= (phase & 0xFF) << 21;
				} else {
					frame++;
					if (frame >= TextRenderer.getFrameCount(pos, (byte[]) TextRenderer.getSlot(slotImages[kind]))) {
						if ((flags & 0x2) == 0) {
							slotPacked[idx] = -1;
							slotCount--;
							continue;
						}
						frame = 0;
					}
					slotPacked[idx] &= 0xFFFFFF80;
					slotPacked[idx] |= (frame & 0x7F) << 0;
				}
			}
		}
	}

	/**
	 * x and y are map coordinates converted to screen space through layer 0.
	 */
	static final void drawSlot(Graphics graphics, int idx, int x, int y) {
		int packed;
		if ((packed = slotPacked[idx]) == -1)
			return;
		int frame = packed >> 0 & 0x7F;
		int kind = packed >> 7 & 0x1F;
		int pos = packed >> 12 & 0x1FF;
		TextRenderer.drawFrame(graphics,
				TextRenderer.spriteLeft(0, x),
				TextRenderer.spriteTop(0, y), pos, frame, -1, true, 0,
				(byte[]) TextRenderer.getSlot(slotImages[kind]));
	}

	/**
	 * Loads the tables and sizes the pause menu: menuRows = (view height - 106) / 24, so a
	 * 320-pixel view gives 8 rows.
	 */
	public static final void initHud() {
		loadTables();
		effectParams = new int[224];
		menuRows = TextRenderer.viewHeight - 4;
		menuRows -= 102;
		menuRows /= 24;
	}

	/**
	 * Resets play state before the first tick; playState 0 and phase 0 make tick begin loading
	 * through advancePhase. stateBits starts at 1027, which sets 0x1, 0x2 and 0x400.
	 */
	static final void initLevel() {
		pendingEvent = -1;
		player = null;
		TextRenderer.loadText(265);
		tileChars = TextRenderer.textChars;
		tileWords = TextRenderer.lineIndex;
		portraits = new ImageSet[portraitIds.length];
		initEffects(0);
		GameCanvas.flags &= 0xFFFFBFFF;
		lastPos = 0;
		stateBits = 1027;
		playState = 0;
		phase = 0;
		renderCount = 0;
		itemCount = -1;
	}

	/**
	 * Ends play mode: releaseLevel with all set, then the arrays, portraits and level text.
	 */
	static final void releasePlay() {
		releaseLevel(true);
		freeArrays();
		player = null;
		releasePortraits();
		tileChars = null;
		tileWords = null;
		portraits = null;
	}

	/**
	 * Frees level resources, forces a background clear on the next render and writes the save if
	 * one is pending; the result tells whether it did.
	 */
	static final boolean releaseLevel(boolean flag) {
		renderOrder = null;
		TextRenderer.releaseSprites();
		releaseEntities(flag);
		if (effectImage != null) {
			DisplayHelper.releaseImage(effectImage);
			effectImage = null;
		}
		stateBits |= 1024;
		return checkPending();
	}

	/**
	 * 0x8000 marks a save to be written when the level is released.
	 */
	static final boolean checkPending() {
		boolean flag = false;
		if ((stateBits & 0x8000) != 0) {
			stateBits &= 0xFFFF7FFF;
			rewriteSaveTail();
			flag = true;
		}
		return flag;
	}

	/**
	 * Handles a stage exit. packed holds the target stage in bits 0-8, two extra bits in 9-10 and
	 * a flag in 11; a flagged exit is refused (true) until the story has advanced (0x80000). The
	 * target may be remapped by link kind 7, and setting 0x8 makes tick switch to playState 7,
	 * which loads it.
	 */
	static final boolean tryGoal(int packed) {
		int mode = (packed & 0x800) != 0 ? 1 : 0;
		int bits = packed >> 9 & 3;
		if (mode != 0) {
			if ((stateBits & 0x80000) == 0)
				return true;
			stateBits |= 33554432;
		} else {
			stateBits &= 0xFDFFFFFF;
		}
		int found;
		if ((found = findLink(7, packed & 0x1FF)) >= 0)
			lastPos = found;
		else
			lastPos = packed & 0x1FF;
		lastPos |= (bits & 3) << 9;
		stateBits |= 1032;
		stateBits &= ~0x83000;
		player.flags &= 0xFFFFFFEF;
		return false;
	}

	/**
	 * Loads the current stage's map and collision grid. The first visit sets the stage's bit in
	 * the saveOffsetD region and counts it in saveState[4]; loadSpriteSet is repeated while it
	 * returns true, and a map smaller than the view is centred.
	 */
	static final void loadStage() {
		if (stageIdAt(6) == -1)
			return;
		resetSlots();
		stateBits &= 0xFBF7F5FF;
		advanceStory(3, stageIdAt(6));
		advanceStory(4, stageIdAt(7));
		saveState[9] = 0;
		if (!TextRenderer.getBit(saveState, stageIdAt(6) - 153, 0, 1, saveOffsetD)) {
			TextRenderer.setBit(saveState, stageIdAt(6) - 153, 0, 1, saveOffsetD);
			saveState[4]++;
		}
		while (TextRenderer.loadSpriteSet(stageIdAt(6), -1, ruleTable[
				saveState[8] * 8 + 4], -1));
		bgColor = TextRenderer.mapColor;
		int viewW = TextRenderer.viewWidth;
		int viewH = TextRenderer.viewHeight;
		if (viewH > TextRenderer.spriteData[5])
			viewH = TextRenderer.spriteData[5];
		if (viewW > TextRenderer.spriteData[4])
			viewW = TextRenderer.spriteData[4];
		TextRenderer.layoutSprites(
				TextRenderer.viewWidth - viewW >> 1,
				TextRenderer.viewHeight - viewH >> 1, viewW,
				viewH);
		if (TextRenderer.spriteCount > 1) {
			TextRenderer.setSpritePos(TextRenderer.spriteCount, viewW, viewH -
					TextRenderer.spriteData[23 * TextRenderer.baseLayer + 5], true);
			viewH = TextRenderer.spriteData[23 * TextRenderer.baseLayer + 5];
		}
		TextRenderer.setSpritePos(TextRenderer.baseLayer, viewW, viewH, true);
		TextRenderer.buildCollisionGrid(0);
		resetLevelTimers();
	}

	/**
	 * Applies the current rule row (saveState[8], eight shorts per row) to a freshly loaded stage:
	 * start event, music, weapon and health resets, bonus timer and screen effects.
	 */
	static final void resetLevelTimers() {
		int found;
		eventDelay = 0;
		// The start event becomes page 262 + startEvent; it is dropped when its link is -2 or it
		// has already run (bit in saveOffsetN), and replaced when the link names another page.
		if (TextRenderer.startEvent == -1) {
			pendingEvent = -1;
		} else {
			pendingEvent = TextRenderer.startEvent + 262;
		}
		if ((found = findLink(0, pendingEvent)) == -2 ||
				TextRenderer.getBit(saveState, pendingEvent - 262, 0, 1, saveOffsetN)) {
			pendingEvent = -1;
		} else if (found > -1) {
			pendingEvent = found;
		}
		// Rule music -2 silences the stage and -1 keeps the map's own track; link kind 8 may then
		// replace or silence it.
		short music = ruleTable[saveState[8] * 8 + 5];
		if (music > -1) {
			TextRenderer.stageMusic = music;
		} else if (music == -2) {
			TextRenderer.stageMusic = -1;
		}
		if ((found = findLink(8, TextRenderer.stageMusic)) > -1) {
			TextRenderer.stageMusic = found;
		} else if (found == -2) {
			TextRenderer.stageMusic = -1;
		}
		short flagsR;
		if (((flagsR = ruleTable[saveState[8] * 8 + 3]) &
				0x200) != 0) {
			saveState[5] = 0;
			player.weapon = saveState[5];
		}
		if ((flagsR & 0x800) != 0) {
			player.flags |= 0x10000;
		} else {
			player.flags &= 0xFFFEFFFF;
		}
		// 880 frames of bonus time; flag 0x1000 refills it, 0x2000 only when it has run out.
		if ((flagsR & 0x1000) != 0)
			bonusTimer = 880;
		if ((flagsR & 0x2000) != 0 && bonusTimer == 0)
			bonusTimer = 880;
		if ((flagsR & 0x400) != 0) {
			TextRenderer.writeShort(saveState, 2, (short) player.maxHp);
			player.updateMaxHp();
			saveState[5] = 0;
			player.weapon = saveState[5];
		}
		// A link of kind 3 supplies the effect bits only when it is odd; otherwise the rule row's
		// flag word is used.
		effectMask = 0;
		effectMask = findLink(3, stageIdAt(6));
		if (effectMask <= 0)
			effectMask = 0;
		if ((effectMask & 0x1) == 0)
			effectMask = ruleTable[saveState[8] * 8 + 3];
		if ((effectMask & 0x2) != 0) {
			effectImage = DisplayHelper.loadImageSet(33, 0);
		} else if ((effectMask & 0x80) != 0) {
			effectImage = DisplayHelper.loadImageSet(33, 0);
		} else {
			effectImage = null;
		}
		initEffects(effectMask);
	}

	/**
	 * Creates the player at index 0 with image slot 0, position (0, 0) and the weapon from the
	 * save.
	 */
	static final void enterLevel() {
		entityList[0] = new PlayerSprite();
		spawnEntityAt(0, 0, slotImages[0]);
		counterArray[0] = 0;
		counterArray[1] = 0;
		entityList[0].setPosition(counterArray);
		player = (PlayerSprite) entityList[0];
		player.init();
		stateBits |= 2;
		player.weapon = saveState[5];
		bonusTimer = 0;
	}

	/**
	 * nextPos packs a map x in the upper 16 bits and y in the lower; the counter is drawn 4 pixels
	 * right of and 6 pixels above that point after conversion to screen space.
	 */
	public static final void drawItemCount(Graphics graphics) {
		drawCounter(graphics, itemCount,
				TextRenderer.viewX + scrollX + (TextRenderer.spriteLeftTile(0, (nextPos >> 16 << 8) +
						1024) >> 8), TextRenderer.viewY + scrollY + (TextRenderer.spriteTopTile(0, ((nextPos & 0xFFFF) << 8) -
						1536) >> 8));
	}

	/**
	 * value counts frames and the box shows value / 16, so 880 shows 55. The red border is drawn
	 * only when the shown number changes.
	 */
	public static final void drawClock(Graphics graphics, int value, int x, int y) {
		graphics.setColor(0);
		graphics.fillRect(TextRenderer.viewX + (TextRenderer.viewWidth >> 1) - 18, TextRenderer.viewY + y, 37, 16);
		if (clockValue != value / 16) {
			int left = TextRenderer.viewX + (TextRenderer.viewWidth >> 1) - 17;
			int top = TextRenderer.viewY + y;
			int right = left + 35;
			int bottom = top + 14;
			graphics.setColor(16711680);
			graphics.drawLine(left, top, right, top);
			graphics.drawLine(left, top, left, bottom);
			graphics.drawLine(right, top, right, bottom);
			graphics.drawLine(left, bottom, right, bottom);
			clockValue = value / 16;
		}
		y += 2;
		TextRenderer.drawNumber(graphics, value / 16, x + 5, y, 2, false, -1, 0);
	}

	/**
	 * Splits seconds into hours, minutes and seconds as the flags select, drawing separators
	 * between the shown parts; 3725 seconds with hours and minutes only draws 1, 'h' and 2.
	 */
	public static final void drawClockTime(Graphics graphics, int seconds, int x, int y, boolean hours, boolean minutes,
										   boolean secs, boolean sepEnd) {
		if (hours) {
			x = TextRenderer.drawNumber(graphics, seconds / 3600, x, y, 2, false, -1, 0);
			if (minutes)
				x = TextRenderer.drawChar(graphics, 'h', x, y, 0, -1);
			seconds -= seconds / 3600 * 3600;
		}
		if (minutes) {
			x = TextRenderer.drawNumber(graphics, seconds / 60, x, y, 2, false, -1, 0);
			if (secs)
				x = TextRenderer.drawChar(graphics, ':', x, y, 0, -1);
			seconds -= seconds / 60 * 60;
		}
		if (secs) {
			int endX = TextRenderer.drawNumber(graphics, seconds, x, y, 2, false, -1, 0);
			if (sepEnd)
				TextRenderer.drawChar(graphics, ':', endX, y, 0, -1);
		}
	}

	/**
	 * Finishes loading and starts play: a new 51-entry draw list, player setup, first spawns,
	 * playState 1 and the stage music. Input held during loading is dropped when stateBits bit 0
	 * was set.
	 */
	static final void startLevel() {
		menuIndex = 0;
		stateBits &= 0xFFBFFFFB;
		stateBits |= 2;
		renderOrder = new int[51];
		renderCount = 0;
		player.enterLevel();
		updateVisibility();
		playState = 1;
		itemCount = -1;
		updateGameFlags();
		resetSlots();
		if ((stateBits & 0x1) != 0)
			TextRenderer.keyFlags = 0;
		stateBits &= 0xFFFFFFFE;
		if (TextRenderer.stageMusic != -1) {
			requestMusic(TextRenderer.stageMusic, 2);
		} else {
			resetRequest();
		}
		// Bit 0x1000, set by buildLinks or setSaveBit, or the layer's bit in the saveOffsetV
		// region opens all breakable cells.
		if ((stateBits & 0x1000) != 0) {
			openGates();
			stateBits |= 0x80000;
		}
		if (TextRenderer.getBit(saveState, TextRenderer.spriteData[22], 1, 1, saveOffsetV)) {
			openGates();
		}
	}

	/**
	 * Handles one play-mode key event. While a dialog is open the key goes to TextRenderer, and in
	 * the menu to handleMenu.
	 */
	static final void handlePlayKey() {
		int found;
		if (!TextRenderer.keyPressed)
			return;
		TextRenderer.keyPressed = false;
		if ((stateBits & 0x80) != 0) {
			TextRenderer.handleKey(TextRenderer.lastKey);
			return;
		}
		if (playState == 11) {
			handleMenu(TextRenderer.lastKey, false);
			return;
		}
		if (playState == 1 || playState == 10) {
			// Cancel or 0 opens the pause menu, unless the rule row has flag 0x200, which queues
			// page 280 instead.
			if ((TextRenderer.lastKey == TextRenderer.KEY_CANCEL || TextRenderer.lastKey == Canvas.KEY_NUM0) &&
					playState != 9 && TextRenderer.keyFlags != 2 &&
					player.mode !=
							3) {
				if ((ruleTable[saveState[8] * 8 + 3] &
						0x200) != 0 &&
						(stateBits & 0x80) == 0) {
					eventDelay = 0;
					pendingEvent = 280;
					return;
				}
				menuState = 0;
				playState = 11;
				menuFlags = 0;
				return;
			}
			// Fire next to a target queues page 262 plus the target id, but only with no dialog,
			// bit 0x200000 set, the cooldown over and nothing already queued; pages already seen
			// or linked to -2 are dropped.
			if (TextRenderer.lastKey == Canvas.FIRE &&
					TextRenderer.hitTarget != -1 && (stateBits &
					0x80) == 0 && (stateBits & 0x200000) != 0 &&
					cooldown <= 0 && pendingEvent == -1) {
				eventDelay = 0;
				pendingEvent = 262 + (TextRenderer.hitTarget & 0xFFF);
				if ((found = findLink(0, pendingEvent)) == -2 ||
						TextRenderer.getBit(saveState, pendingEvent - 262, 0, 1, saveOffsetN)) {
					pendingEvent = -1;
					return;
				}
				if (found > -1)
					pendingEvent = found;
			}
		}
	}

	/**
	 * Runs one play frame and returns true when a state change has started. It counts play time,
	 * handles input and dialogs, then acts on playState: loading, transitions, the menu, or a
	 * normal update of player, entities and particles.
	 */
	static final boolean tick() {
		if ((GameCanvas.flags & 0x10000) != 0) {
			if ((stateBits & 6144) != 6144) {
				if (requestMusic(TextRenderer.stageMusic, 6))
					GameCanvas.flags &= 0xFFFEFFFF;
			}
		}
		// The play-time counter in bytes 27-30 grows once every 16 ticks.
		if (TextRenderer.tick % 16 == 0) {
			int counter = TextRenderer.readInt(saveState, 27);
			counter++;
			TextRenderer.writeInt(saveState, 27, counter);
		}
		handlePlayKey();
		// A true result from updateDialog ends the dialog through finishLevel; otherwise states 31
		// and 33 load portraits and shop text or process a shop answer.
		if ((stateBits & 0x80) != 0) {
			if (!TextRenderer.updateDialog()) {
				TextRenderer.setText(tileChars, tileWords);
				if (TextRenderer.state == 31) {
					endLevel();
					TextRenderer.state = 34;
				} else if (TextRenderer.state == 33) {
					answerDialog(TextRenderer.dialogId, TextRenderer.dialogArgs >> 8 &
									255, TextRenderer.dialogArgs &
									255, (TextRenderer.dialogArgs >> 16 &
									255) == 0);
				}
			} else {
				finishLevel(true);
			}
		}
		// Updates run with no dialog, or with one once render has set dirty bit 1.
		if ((stateBits & 0x80) == 0 ||
				((stateBits & 0x80) != 0 && (TextRenderer.dirtyFlags & 1) != 0)) {
			switch (playState) {
				case 0:
					advancePhase();
					return true;
				case 1:
				case 10:
					break;
				case 4:
					GameCanvas.nextState = 7;
					GameCanvas.flags |= 16394;
					releasePlay();
					return true;
				// Reload after dialog 291: the slot is read back but the running play time is
				// kept, and loading restarts at phase 1.
				case 5: {
					releaseLevel(false);
					int counter = TextRenderer.readInt(saveState, 27);
					loadSaveState(slotIndex, 0);
					TextRenderer.writeInt(saveState, 27, counter);
					resetPlayerTail();
					player.init();
					setPhase(1);
					playState = 0;
					stateBits &= 0xFFFFFFEF;
					return true;
				}
				// Stage change requested by tryGoal: the stage just left goes into byte 7 and the
				// target from lastPos into byte 6, then loading restarts at phase 1 with the new
				// stage.
				case 7:
					stateBits &= 0xFFFFFFF7;
					releaseLevel(false);
					setSaveVal(7, stageIdAt(6));
					setSaveVal(6, lastPos & 0x1FF);
					setPhase(1);
					playState = 0;
					return true;
				case 8:
					checkPending();
					GameCanvas.nextState = 2;
					GameCanvas.flags |= 10;
					releasePlay();
					return true;
				case 9:
					stateBits |= 0x40000;
					break;
				// Held direction keys drive the menu while it is open; nothing else is updated.
				case 11:
					if (cooldown > 0)
						cooldown--;
					if ((TextRenderer.keyFlags & 0x2) != 0) {
						handleMenu(1, true);
						return false;
					}
					if ((TextRenderer.keyFlags & 0x4) != 0) {
						handleMenu(6, true);
						return false;
					}
					if ((TextRenderer.keyFlags & 0x8) != 0) {
						handleMenu(2, true);
						return false;
					}
					if ((TextRenderer.keyFlags & 0x10) != 0)
						handleMenu(5, true);
					return false;
				default:
					return false;
			}
			// Bit 0x4 pauses all updates.
			if ((stateBits & 0x4) == 0) {
				if (cooldown > 0)
					cooldown--;
				updateSlots();
				eventDelay--;
				if (eventDelay <= 0) {
					eventDelay = 0;
					// A queued page opens only after the countdown and while neither 0x2 nor 0x200
					// is set; render clears 0x2 after drawing a play frame, so a page waits for at
					// least one drawn frame.
					if ((stateBits & 0x202) == 0)
						commitPending();
				}
				if ((stateBits & 0x80) != 0)
					return false;
				// A freeze with a positive count ends when freezeTimer reaches zero; a count of -1
				// does not reach zero by counting down, so that freeze lasts until
				// setBlocked(false, ...) is called.
				if ((stateBits & 0x10) != 0) {
					freezeTimer--;
					if (freezeTimer == 0) {
						freezeTimer = 0;
						setBlocked(false, 0, false);
					}
				}
				renderCount = 0;
				if ((stateBits & 0x4) == 0)
					player.update();
				player.updateCamera(false);
				player.screenX =
						TextRenderer.spriteLeftTile(0, player.posX);
				player.screenY =
						TextRenderer.spriteTopTile(0, player.posY);
				// The player goes first, so sortDraw with a count of 1 draws only the player.
				renderOrder[renderCount++] =
						(player.posX >> 8 & 0x7FF) << 7 |
								(player.posY >> 8 & 0x7FF) << 18 |
								(player.entityId & 0x7F) << 0;
				saveState[9] = 0;
				for (int idx = 0; idx < 16; idx++) {
					Entity ent;
					if (((ent = (Entity) entityList[1 + idx])
							.flags & 0x8) != 0) {
						ent.update();
						if ((ent.flags & 0x8) != 0) {
							ent.screenX =
									TextRenderer.spriteLeftTile(0, ent.posX);
							ent.screenY =
									TextRenderer.spriteTopTile(0, ent.posY);
							// Entities with state 1024 or more are left out of the sorted list;
							// render paints them on top afterwards.
							if (ent.state < 1024) {
								renderOrder[renderCount++] =
										(ent.posX >> 8 & 0x7FF) << 7 |
												(ent.posY >> 8 & 0x7FF) << 18 |
												(ent.entityId & 0x7F) << 0;
							}
						}
					}
				}
				// In a stage with a goal count, saveState[9] is compared with the count from link
				// kind 6; reaching it advances the story and refreshes which entities are shown.
				if (playState == 10) {
					int stageId = stageIdAt(6);
					int found = findLink(6, stageId);
					if (saveState[9] == found) {
						advanceStory(6, stageId);
						hideClearedEntities();
						updateGameFlags();
					}
				}
				stateBits |= 0x40;
				if ((stateBits & 0x8) != 0)
					playState = 7;
			}
		}
		return false;
	}

	/**
	 * Clears the weapon and copies the current rule row's entries 6 and 7 into save bytes 6 and 7.
	 */
	static final void resetPlayerTail() {
		saveState[5] = 0;
		setSaveVal(6, ruleTable[saveState[8] * 8 + 6]);
		setSaveVal(7, ruleTable[saveState[8] * 8 + 7]);
	}

	/**
	 * Draws a play frame. A pending full clear (0x400) fills the background and sets 0x200000,
	 * which handlePlayKey needs before fire can start a conversation; finishLevel clears it again.
	 */
	static final void render(Graphics graphics) {
		TextRenderer.setText(tileChars, tileWords);
		if ((stateBits & 0x400) != 0) {
			stateBits &= 0xFFFFFBFF;
			graphics.setColor(bgColor);
			graphics.fillRect(TextRenderer.viewX,
					TextRenderer.viewY, TextRenderer.viewWidth,
					TextRenderer.viewHeight);
			stateBits |= 2097152;
		}
		if ((stateBits & 0x80) != 0) {
			TextRenderer.dirtyFlags |= 1;
		}
		if (playState == 1 || playState == 9 || playState == 10) {
			if ((stateBits & 0x40) != 0) {
				// Normal drawing: map layer, sorted entities and particles, late entities, item
				// count, effects and indicators. With 0x4000000 only the background and the player
				// are drawn.
				if ((stateBits & 0x4000000) == 0) {
					TextRenderer.drawSprite(0, graphics, scrollX, scrollY,
							false);
					renderCount = countSlots(renderCount);
					sortDraw(graphics, renderCount);
					if ((stateBits & 0x4000000) == 0)
						for (int idx = 0; idx < 16; idx++) {
							Entity ent;
							if (((ent = (Entity) entityList[1 + idx]).flags & 8) != 0 && ent.state >= 1024)
								ent.paint(graphics);
						}
					if (itemCount != -1)
						drawItemCount(graphics);
					// The screen shake offset lasts one frame; drawEffects sets it again through
					// shakeScreen while the effect is active.
					scrollY = 0;
					scrollX = scrollY;
					drawEffects(graphics, 0);
					TextRenderer.drawIndicators(graphics, bgColor);
					// A flash from drawEffects (0x1000000) covers this frame with the background
					// colour.
					if ((stateBits & 0x1000000) != 0) {
						stateBits &= 0xFEFFFFFF;
						graphics.setColor(bgColor);
						graphics.fillRect(TextRenderer.viewX,
								TextRenderer.viewY, TextRenderer.viewWidth,
								TextRenderer.viewHeight);
					}
					if ((ruleTable[saveState[8] * 8 + 3] & 0x2000) != 0)
						drawClock(graphics, bonusTimer,
								(TextRenderer.viewWidth >> 1) -
										10, TextRenderer.indicatorEdge);
					stateBits &= 0xFFFFFFFD;
				} else {
					graphics.setColor(bgColor);
					graphics.fillRect(TextRenderer.viewX,
							TextRenderer.viewY, TextRenderer.viewWidth,
							TextRenderer.viewHeight);
					sortDraw(graphics, 1);
				}
			}
		} else if (playState == 11) {
			if ((GameCanvas.flags & 524288) != 0)
				menuFlags = 0;
			if ((stateBits & 0x80) == 0 || (GameCanvas.flags & 524288) != 0)
				drawMenuScreen(graphics);
			stateBits &= 0xFFFFFFFD;
		}
		if ((stateBits & 0x80) != 0) {
			TextRenderer.drawDialog(graphics,
					TextRenderer.tick, 0,
					TextRenderer.viewHeight - TextRenderer.panelHeight, 0);
			TextRenderer.setText(tileChars, tileWords);
			drawPortrait(graphics);
		}
	}

	/**
	 * Particles with flag 1 sort at 1025; everything else sorts by its y, so objects lower on the
	 * map are drawn later.
	 */
	static final int sortKey(int packed) {
		if ((packed >> 0 & 0x7F) >= 17 && (packed >> 0 & 0x7F) < 47 &&
				(packed >> 29 & 0x7) == 1) {
			return 1025;
		}
		return packed >> 18 & 0x7FF;
	}

	/**
	 * Sorts the first count entries by exchanging pairs, then draws each: ids below 17 are
	 * entities, 17 to 46 particle slots.
	 */
	static final void sortDraw(Graphics graphics, int count) {
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				int a1 = renderOrder[i];
				int b1 = renderOrder[j];
				if (sortKey(a1) > sortKey(b1)) {
					renderOrder[i] = b1;
					renderOrder[j] = a1;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			int packed;
			int kind = (packed = renderOrder[i]) >> 0 & 0x7F;
			int mapX = packed >> 7 & 0x7FF;
			int mapY = packed >> 18 & 0x7FF;
			if (kind < 17) {
				entityList[kind].paint(graphics);
			} else if (kind < 47) {
				drawSlot(graphics, kind - 17, mapX, mapY);
			}
		}
	}

	/**
	 * Draws the two option rows of menu tab 3 (sound and vibration) with the same column layout as
	 * the options stage; rows 1 and 2 are selectable.
	 */
	static final void drawMenuBar(Graphics graphics) {
		int selectedRow = menuState & 0xFF;
		int hudA = TextRenderer.measureLine(0, 46);
		int hudB = TextRenderer.measureLine(0, 47);
		int maxHud = 0;
		if (hudA > 0) {
			maxHud = hudA;
		}
		if (hudB > maxHud) {
			maxHud = hudB;
		}
		int totalW = maxHud + Math.max(TextRenderer.measureLine(0, 44), TextRenderer.measureLine(0, 45)) +
				TextRenderer.drawChar(null, '\u00b3', 0, 0, 0, -1) + 10 + 12;

		int startX = TextRenderer.viewWidth -
				totalW >> 1;
		int baseY = TextRenderer.viewHeight - 4 - 26;
		baseY += 64;
		int rowY = baseY >> 1;
		rowY -= 10;
		int colX = startX;
		TextRenderer.drawWrappedText(graphics, 46, colX, rowY, 0, 0, 0, 0);
		int afterA = TextRenderer.drawChar((selectedRow == 1) ? graphics : null, '\u00b3',
				colX + (maxHud + 10), rowY, 0, -1);
		afterA += 4;
		int afterB = TextRenderer.drawWrappedText(graphics,
				(!DisplayHelper.isSoundOff()) ? 44 : 45, afterA, rowY,
				65536, 0, 0, 0);
		afterB += 4;
		TextRenderer.drawChar((selectedRow == 1) ? graphics : null, '\u00b1', afterB, rowY, 0, -1);
		rowY += 15;
		colX = startX;
		TextRenderer.drawWrappedText(graphics, 47, colX, rowY, 0, 0, 0, 0);
		int afterC = TextRenderer.drawChar((selectedRow == 2) ? graphics : null, '\u00b3',
				colX + (maxHud + 10), rowY, 0, -1);
		afterC += 4;
		int afterD = TextRenderer.drawWrappedText(graphics,
				((vibration & 0x1) != 0) ? 44 : 45, afterC, rowY,
				65536, 0, 0, 0);
		afterD += 4;
		TextRenderer.drawChar((selectedRow == 2) ? graphics : null, '\u00b1',
				afterD, rowY, 0, -1);

	}

	/**
	 * Draws the pause menu in panels, each guarded by a menuFlags bit so a panel is repainted only
	 * after that bit is cleared; handleMenu and render clear bits when content changes.
	 */
	static final void drawMenuScreen(Graphics graphics) {
		boolean selectionShown = false;
		int lineH = TextRenderer.getLineHeight(0);
		// First call: tabs come from itemBytes 123 onward, up to six, ending at the first negative
		// entry; the tab count also fills the last-row field.
		if ((menuState & 0x8000000) == 0) {
			int tabs;
			for (tabs = 0; tabs < 6 &&
					itemBytes[123 + tabs] >= 0;
			     tabs++);
			menuState = 0x8000000 | tabs << 16 | tabs << 8;
		}
		int tabCount = (menuState & 0xF0000) >> 16;
		int tab = (menuState & 0xF00000) >> 20;
		int lastRow = (menuState & 0xFF00) >> 8;
		int selRow = menuState & 0xFF;
		int boxX = TextRenderer.viewX + 2;
		int boxY = TextRenderer.viewY + 2;
		int boxW = TextRenderer.viewWidth - 4;
		int boxH = TextRenderer.viewHeight - 4;
		if ((menuFlags & 0x4) == 0) {
			menuFlags |= 4;
			graphics.setColor(16711680);
			graphics.fillRect(TextRenderer.viewX,
					TextRenderer.viewY, TextRenderer.viewWidth,
					TextRenderer.viewHeight);
			graphics.setColor(9043968);
			graphics.fillRect(boxX, boxY, boxW - 1, boxH - 1);
		}
		if ((menuFlags & 0x8) == 0) {
			menuFlags |= 8;
			graphics.setColor(16711680);
			graphics.fillRect(boxX, boxY, boxW - 74, 62);
			graphics.setColor(9043968);
			graphics.fillRect(boxX, boxY, boxW - 74, 61);
		}
		boxY += 2;
		if (TextRenderer.tick % 16 != 0)
			graphics.drawImage(spriteSets[2].images[0], boxX,
					boxY, Graphics.LEFT | Graphics.TOP);
		// The health frame is green when full, yellow above half and red otherwise, and blinks:
		// the portrait shows on ticks not divisible by 16, the frame on the others.
		short hpVal;
		int hpColor;
		if ((hpVal =
				TextRenderer.readShort(saveState, 2)) ==
				player.maxHp) {
			hpColor = 65280;
		} else if (hpVal > player.maxHp >>
				1) {
			hpColor = 16776960;
		} else {
			hpColor = 16711680;
		}
		if (TextRenderer.tick % 16 == 0) {
			int hpW = spriteSets[2].images[0].getWidth() - 3;
			int hpH = spriteSets[2].images[0].getHeight() - 3;
			boxX++;
			boxY++;
			graphics.setColor(hpColor);
			graphics.drawRect(boxX, boxY, hpW, hpH);
			boxX--;
			boxY--;
		}
		int relX = boxX - TextRenderer.viewX;
		int relY = boxY - TextRenderer.viewY;
		if ((menuFlags & 0x10) == 0) {
			menuFlags |= 16;
			TextRenderer.drawWrappedText(graphics, 36, relX + 57, relY, 0, 0, 0, 0);
			TextRenderer.drawFrame(graphics, relX + 64,
					relY + 14, 98, saveState[5], -1, true, 0,
					(byte[]) TextRenderer.getSlot(slotImages[1]));
		}
		if ((menuFlags & 0x20) == 0) {
			menuFlags |= 32;
			// Values below 8 are not quick items, so they are replaced by 15 (none) before
			// drawing.
			if (saveState[25] < 8)
				saveState[25] = 15;
			TextRenderer.drawFrame(graphics, relX + 64,
					relY + 14 + 18, 98, saveState[25], -1, true,
					0, (byte[]) TextRenderer.getSlot(slotImages[1]));
		}
		if ((menuFlags & 0x40) == 0) {
			menuFlags |= 64;
			int listX = 2 + (boxW - 74);
			int listY = 2;
			int rowH = lineH - 2;
			graphics.setColor(16711680);
			graphics.fillRect(TextRenderer.viewX + listX, TextRenderer.viewY + 2, 74, 62);
			graphics.setColor(4210752);
			graphics.fillRect(TextRenderer.viewX + listX + 1,
					TextRenderer.viewY + 2, 73, 61);
			for (int k = 0; k < tabCount; k++) {
				if (k == tab) {
					graphics.setColor(16711680);
					graphics.fillRect(TextRenderer.viewX + listX + 1,
							TextRenderer.viewY + listY, 73, rowH + 1);
					if ((menuState & 0x10000000) == 0)
						TextRenderer.drawFrame(graphics, listX + 4,
								listY, 0, 0, -1, true, 0,
								(byte[]) TextRenderer.getSlot(slotImages[1]));
				}
				TextRenderer.drawWrappedText(graphics, itemBytes[123 + k],
						listX + 22, listY - 1, 0, 0, 0, 0);
				listY += rowH;
			}
		}
		int listX = TextRenderer.viewX + 2;
		if ((menuFlags & 0x80) == 0) {
			menuFlags |= 128;
			int rowsY = TextRenderer.viewY + 2 + 62;
			int rowsH = TextRenderer.measureLine(0, 38) +
					30 + 16;
			int scroll = ((menuState &
					0x10000000) != 0) ? menuScroll : 0;
			graphics.setColor(0);
			graphics.fillRect(
					listX,
					rowsY + 1,
					boxW,
					boxH - 62 -
							26 - 14 + 24 + 4 - 1);
			// Rows 0-7 are weapons, owned when their bit in saveState[0] is set, shown in tab 0;
			// rows 8-10 are shown in tabs 0 and 1 and rows 11-14 in tab 2, owned when saveState[10
			// + row] is non-zero. scroll is limited so the last page stays full.
			if (scroll >= 15 - menuRows)
				scroll = 15 - menuRows;
			if (tab == 0 || tab == 1 || tab == 2) {
				int shown = 0;
				int remaining = menuRows;
				for (int row = scroll; row < 15 && shown < menuRows;
				     row++) {
					int on;
					if (row < 8) {
						if (tab == 0) {
							on = ((saveState[0] & 1 << row) != 0) ? 1 : 0;
						} else {
							on = 0;
						}
					} else if (10 + row >= 21) {
						if (tab == 2) {
							on = (saveState[10 + row] != 0) ? 1 : 0;
						} else {
							on = 0;
						}
					} else if (tab != 0 && tab != 1) {
						on = 0;
					} else {
						on = (saveState[10 + row] != 0) ? 1 : 0;
					}
					// While the list has focus, remaining tracks free rows; an owned row found
					// after they run out is skipped unless it is the selected one. The selected
					// row gets up and down arrows when moveSelection finds owned rows beyond it.
					if (on != 0) {
						if (--remaining <= 0 && row != selRow &&
								(menuState & 0x10000000) != 0) {
							remaining++;
						} else {
							if (row == selRow &&
									(menuState & 0x10000000) != 0) {
								remaining++;
								selectionShown = true;
								graphics.setColor(16711680);
								graphics.fillRect(listX,
										rowsY, boxW, 24);
								graphics.setColor(16711680);
								graphics.drawLine(listX,
										rowsY, listX + boxW,
										rowsY);
								graphics.drawLine(listX,
										rowsY + 24 - 1, listX + boxW,
										rowsY + 24 - 1);
								if (selRow > moveSelection(selRow, lastRow, -1, tab, 0)) {
									TextRenderer.drawFrame(graphics,
											boxW - 7 -
													6, rowsY -
													TextRenderer.viewY, 0, 1, -1,
											true, 0,
											(byte[]) TextRenderer.getSlot(slotImages[1]));
								}
								if (selRow < moveSelection(selRow, lastRow, 1, tab, 0)) {
									TextRenderer.drawFrame(graphics,
											boxW - 7 -
													6,
											rowsY + 14 -
													TextRenderer.viewY, 0, 2, -1,
											true, 0,
											(byte[]) TextRenderer.getSlot(slotImages[1]));
								}
							} else {
								// Unselected rows alternate two greys by their screen y.
								graphics.setColor(((rowsY /
										24 & 0x1) == 0) ? 3158064 : 4210752);
								graphics.fillRect(listX,
										rowsY, boxW, 24);
							}
							TextRenderer.drawFrame(graphics,
									listX + 4 -
											TextRenderer.viewX,
									rowsY + 4 -
											TextRenderer.viewY, 98, row, -1, true, 0,
									(byte[]) TextRenderer.getSlot(slotImages[1]));
							TextRenderer.drawWrappedText(graphics, 6 +
											row, listX + 24 + 4 -
											TextRenderer.viewX, rowsY -
											TextRenderer.viewY, 0, 0, 0, 0);
							if (row < 8) {
								if (itemBytes[row * 9 + 6] != -1) {
									int valueX = TextRenderer.drawWrappedText(graphics, 38, listX +
													boxW -
													rowsH -
													TextRenderer.viewX, rowsY + lineH -
													1 -
													TextRenderer.viewY, 65536, 0, 0, 0);
									drawCounter(graphics,
											saveState[10 + row], valueX +
													TextRenderer.viewX,
											rowsY + 24 - lineH);
								}
							} else {
								if (row < 7 &&
										itemBytes[88 + row * 5 +
												1] >= 10) {
									int valueX = TextRenderer.drawWrappedText(graphics, 38,
											listX + boxW -
													rowsH -
													TextRenderer.viewX, rowsY +
													24 - lineH -
													1 -
													TextRenderer.viewY, 65536, 0,
											0, 0);
									drawCounter(graphics,
											itemBytes[88 + row * 5 +
													2], valueX +
													TextRenderer.viewX,
											rowsY + 24 - lineH);
								}
								if (10 + row < 21) {
									int valueX = TextRenderer.drawWrappedText(graphics, 37,
											listX +
													4 + 24 -
													TextRenderer.viewX, rowsY + lineH -
													1 -
													TextRenderer.viewY, 65536, 0,
											0, 0);
									drawCounter(graphics,
											saveState[10 + row], valueX +
													TextRenderer.viewX,
											rowsY + 24 - lineH);
								}
							}
							rowsY += 24;
							shown++;
						}
					}
				}
			}
			if (tab == 0 || tab == 1 || tab == 2) {
				int selY = TextRenderer.viewY + 2 + 62 +
						menuRows * 24;
				int selW = boxW - 2;
				graphics.setColor(16711680);
				graphics.fillRect(listX, selY, boxW, 26);
				graphics.setColor(9043968);
				graphics.fillRect(listX, selY + 1, boxW, 24);
				// The description of the selected row (text 21 + row) is shown only if that row
				// was actually drawn.
				if ((menuState & 0x10000000) != 0 && selectionShown) {
					TextRenderer.drawWrappedText(graphics, 21 +
									selRow, listX + 1 -
									TextRenderer.viewX, selY -
									TextRenderer.viewY, 0, 0x1030000 |
									selW, 0, 0);
				}
			}
		}
		int footY = 90 + menuRows * 24;
		int footW = boxW - 2;
		int footH;
		// When more than 30 pixels remain below the list, the footer moves to the bottom as a
		// 20-pixel band.
		if ((footH = boxH -
				(62 + menuRows * 24 + 26)) > 30) {
			footH = 20;
			footY = TextRenderer.viewHeight -
					20 - 2;
		}
		if ((menuFlags & 0x100) == 0) {
			menuFlags |= 256;
			graphics.setColor(0);
			graphics.fillRect(listX, TextRenderer.viewY + footY, boxW, footH);
		}
		footY += 3;
		TextRenderer.drawWrappedText(graphics, 48, listX + 1 - TextRenderer.viewX, footY, 0, 0x1010000 | footW,
				0, 0);
		TextRenderer.drawWrappedText(graphics, 49, footW -
				TextRenderer.measureLine(0, 49) - 1, footY, 0, 0x1010000 | footW, 0, 0);
		// menuFlags 0x1 shows message 41 and 0x2 message 42 in a centred box.
		if ((menuFlags & 0x1) != 0 || (menuFlags & 0x2) != 0) {
			int bx = TextRenderer.viewX + 2;
			int by = TextRenderer.viewY + 2;
			int labelId = ((menuFlags & 0x1) != 0) ? 41 : 42;
			int labelW = TextRenderer.measureLine(0, labelId);
			graphics.setColor(16711680);
			graphics.fillRect(bx + (boxW - (labelW + 16) >> 1), by +
					(boxH - 24 >> 1), 16 + labelW, 24);
			graphics.setColor(9043968);
			graphics.fillRect(bx + (boxW -
					(labelW + 16) >> 1) +
					2, by + (boxH - 24 >> 1) +
					2, labelW + 16 - 4, 20);
			TextRenderer.drawWrappedText(graphics, labelId,
					bx + (boxW - labelW >> 1) -
							TextRenderer.viewX, by + 6 +
							(boxH - 24 >> 1) -
							TextRenderer.viewY, 0, 0, 0, 0);
		}
		// Tab 3 replaces the list with the option rows.
		if (tab == 3) {
			int panelH = 26 + 24 * menuRows;
			graphics.setColor(0);
			graphics
					.fillRect(TextRenderer.viewX + 2, TextRenderer.viewY + 2 + 62, boxW, panelH);
			drawMenuBar(graphics);
		}
	}

	/**
	 * Menu input. press true comes from tick for held directions and is limited by cooldown to one
	 * step per 4 frames; press false comes from handlePlayKey for fire, 0 and cancel. Nothing
	 * happens before drawMenuScreen has initialised menuState.
	 */
	static final void handleMenu(int key, boolean press) {
		if ((menuState & 0x8000000) == 0) {
			return;
		}
		int tabCount = (menuState & 0xF0000) >> 16;
		int tab = (menuState & 0xF00000) >> 20;
		int lastRow = (menuState & 0xFF00) >> 8;
		int row = menuState & 0xFF;
		if (press) {
			if (cooldown <= 0) {
				if ((TextRenderer.keyFlags & 0x2) != 0) {
					if ((menuFlags & 0x1) != 0 || (menuFlags & 0x2) != 0) {
						menuFlags = 0;
					}
					// Without list focus, up and down change the tab, kept between 0 and tabCount
					// - 1; with focus they move the selection (tab 3 between rows 1 and 2) and
					// adjust menuScroll so the selection stays within menuRows owned rows.
					if ((menuState & 0x10000000) == 0) {
						menuFlags &= 0xFFFFFF3F;
						tab--;
						menuState &= 0xFF0FFFFF;
						if (tab > 0) {
							menuState |= tab << 20;
						}
					} else {
						if (tab == 3) {
							if (row > 1)
								row--;
						} else {
							row = moveSelection(row, lastRow, -1, tab, 1);
						}
						menuState &= 0xFFFFFF00;
						menuState |= row;
						menuFlags &= 0xFFFFFF7F;
						int count = 0;
						for (int scan = 0; scan < row; scan++) {
							int on;
							if (scan < 8) {
								on = ((saveState[0] & 1 << scan) != 0) ? 1 : 0;
							} else {
								on = (saveState[10 + scan] != 0) ? 1 : 0;
							}
							if (on != 0)
								count++;
						}
						// count is the number of owned rows above the selection; the list scrolls
						// up when it drops below menuScroll.
						if (count < menuScroll)
							menuScroll--;
						if (menuScroll < 0)
							menuScroll = 0;
					}
					cooldown = 4;
					return;
				}
				if ((TextRenderer.keyFlags & 0x4) != 0) {
					if ((menuFlags & 0x1) != 0 || (menuFlags & 0x2) != 0) {
						menuFlags = 0;
					}
					if ((menuState & 0x10000000) == 0) {
						menuFlags &= 0xFFFFFF3F;
						tab++;
						menuState &= 0xFF0FFFFF;
						if (tab < tabCount) {
							menuState |= tab << 20;
						} else {
							menuState |= tab - 1 << 20;
						}
					} else {
						menuFlags &= 0xFFFFFF7F;
						if (tab == 3) {
							if (row < 2)
								row++;
						} else {
							row = moveSelection(row, lastRow, 1, tab, 0);
						}
						menuState &= 0xFFFFFF00;
						menuState |= row;
						int count = 0;
						for (int scan = 0; scan < row; scan++) {
							int on;
							if (scan < 8) {
								on = ((saveState[0] & 1 << scan) != 0) ? 1 : 0;
							} else {
								on = (saveState[10 + scan] != 0) ? 1 : 0;
							}
							if (on != 0)
								count++;
						}
						if (count >= menuScroll + menuRows)
							menuScroll++;
					}
					cooldown = 4;
					return;
				}
				// Left or right (0x18) toggles sound or vibration on tab 3.
				if ((TextRenderer.keyFlags & 0x18) != 0) {
					if (tab == 3) {
						menuFlags = 0;
						switch (row) {
							case 1:
								if (!DisplayHelper.toggleSound()) {
									requestMusic(TextRenderer.stageMusic, 6);
								}
								break;
							case 2:
								vibration ^= 1;
								break;
							default:
								break;
						}
					}
					cooldown = 4;
					return;
				}
			}
		} else if ((TextRenderer.keyFlags & 0x1) != 0) {
			if ((menuFlags & 0x1) == 0 && (menuFlags & 0x2) == 0) {
				switch (tab) {
					case 0: {
						// Fire on a tab without focus enters its list at the first owned row. In
						// tab 0, fire on an owned weapon equips it and on an owned item makes it
						// the quick item (byte 25); menuFlags 0x1 or 0x2 then show success or
						// failure.
						if ((menuState & 0x10000000) == 0) {
							menuScroll = 0;
							menuState &= 0xFFFF0000;
							menuState |= 0x10000F00;
							int first;
							if ((first = moveSelection(-1, 11, 1, tab, 0)) < 0)
								first = 0;
							menuState &= 0xFFFFFF00;
							menuState |= first;
							menuFlags &= 0xFFFFFF7F;
							break;
						}
						if (row < 8) {
							if ((saveState[0] & 1 << row) != 0) {
								player.flags &= 0xFFFFFFEF;
								player.mode = 0;
								saveState[5] = (byte) row;
								player.weapon = saveState[5];
								menuFlags |= 1;
								menuFlags &= 0xFFFFFFEF;
								break;
							}
							menuFlags |= 2;
							break;
						}
						if (saveState[row + 10] != 0) {
							saveState[25] = (byte) row;
							menuFlags |= 1;
							menuFlags &= 0xFFFFFFDF;
							break;
						}
						menuFlags |= 2;
						break;
					}
					case 1: {
						if ((menuState & 0x10000000) == 0) {
							menuScroll = 0;
							menuState &= 0xFFFF0000;
							menuState |= 0x10000F00;
							int first;
							if ((first = moveSelection(-1, 11, 1, tab, 0)) < 0)
								first = 0;
							menuState &= 0xFFFFFF00;
							menuState |= first;
							menuFlags &= 0xFFFFFF7F;
							break;
						}
						// Tab 1 uses the selected item: its itemBytes row names the stat byte it
						// fills, and stats 12 and 14 need weapon bits 0x4 and 0x10. It acts only
						// while the stat is below its limit (1 for bytes 10-17, so only when
						// empty, or maximum health for byte 2); the stat is raised by the item's
						// amount and capped at it, and one item is taken from the count at byte
						// row + 10.
						menuFlags |= 2;
						if (row >= 8 && saveState[row + 10] != 0) {
							byte b1;
							if ((b1 = itemBytes[(row - 8) * 5 + 88 + 1]) != 12 ||
									(saveState[0] & 0x4) != 0) {
								if (b1 != 14 ||
										(saveState[0] & 0x10) != 0) {
									int cur = saveState[b1];
									int cap = 0;
									if (b1 >= 10 &&
											b1 < 18) {
										cap = 1;
									} else if (b1 == 2) {
										cap = player.maxHp;
									}
									if (cur < cap) {
										if (b1 >= 10 &&
												b1 < 18) {
											cap = itemBytes[(row - 8) * 5 +
													88 +
													2];
											cur += cap;
										} else if (b1 == 2) {
											cap = player.maxHp *
													itemBytes[100] /
													99;
											cur += cap;
										}
										if (cur > cap)
											cur = cap;
										if (b1 == 2)
											TextRenderer.writeShort(saveState, b1, (short) cur);
										else
											saveState[b1] = (byte) cur;
										saveState[row -
												8 +
												18]--;
										stateBits |= 2;
										stateBits |= 2;
										menuFlags &= 0xFFFFFFFD;
										menuFlags |= 1;
									}
								}
							}
						}
						break;
					}
					case 2:
						if ((menuState & 0x10000000) == 0) {
							menuScroll = 0;
							menuState &= 0xFFFF0000;
							menuState |= 0x10000F00;
							int first;
							if ((first = moveSelection(-1, 11, 1, tab, 0)) < 0)
								first = 0;
							menuState &= 0xFFFFFF00;
							menuState |= first;
							menuFlags &= 0xFFFFFF7F;
						}
						break;
					// Tab 3 fire toggles focus on the option rows, starting at row 1.
					case 3:
						if ((menuState & 0x10000000) == 0) {
							menuScroll = 0;
							menuState &= 0xFFFF0000;
							menuState |= 0x10000200;
							menuState &= 0xFFFFFF00;
							menuState |= 1;
							menuFlags &= 0xFFFFFF7F;
							break;
						}
						menuScroll = 0;
						menuState &= 0xFFFF0000;
						menuState &= 0xEFFFFFFF;
						break;
					// Tabs 4 and 5 open pages 280 and 278.
					case 4:
						openDialog(280);
						break;
					case 5:
						openDialog(278);
						break;
					default:
						break;
				}
				return;
			}
			// Fire while a message is shown dismisses it; after a success focus also returns to
			// the tab list.
			if ((menuFlags & 0x1) != 0) {
				menuState &= 0xEFFF0000;
				menuState |= tabCount << 8 | tab;
				menuFlags &= 0xFFFFFF7F;
			}
			if ((menuFlags & 0x1) != 0 || (menuFlags & 0x2) != 0) {
				menuFlags = 0;
				return;
			}
		} else if (key == Canvas.KEY_NUM0 || key == TextRenderer.KEY_CANCEL) {
			menuFlags = 0;
			if ((menuState & 0x10000000) != 0) {
				menuState &= 0xEFFF0000;
				menuState |= tabCount << 8 | tab;
				menuFlags &= 0xFFFFFF7F;
				return;
			}
			playState = 1;
			updateGameFlags();
		}
	}

	/**
	 * Steps from start in direction dir to the next row that tab kind shows, up to limit, and
	 * returns it, or start when none is found. With wrap above 0, stepping below row 0 drops list
	 * focus and returns 0. Rows follow drawMenuScreen: 0-7 weapon bits for tab 0, 8-10 for tabs 0
	 * and 1, 11-14 for tab 2.
	 */
	static final int moveSelection(int start, int limit, int dir, int kind, int wrap) {
		int cur = start;
		int hit;
		do {
			hit = 0;
			if (dir < 0) {
				cur--;
			} else {
				cur++;
			}
			if (wrap > 0 && cur < 0) {
				menuState &= 0xEFFFFFFF;
				return 0;
			}
			if (cur < 8) {
				if (kind == 0)
					hit = ((saveState[0] & 1 << cur) != 0) ? 1 : 0;
			} else if (10 + cur < 25) {
				if (10 + cur >= 21) {
					if (kind == 2)
						hit = (saveState[10 + cur] != 0) ? 1 : 0;
				} else if (kind == 0 || kind == 1) {
					hit = (saveState[10 + cur] != 0) ? 1 : 0;
				}
			}
		} while (hit == 0 && cur <= limit && cur >= 0);
		if (hit != 0)
			return cur;
		return start;
	}

	/**
	 * Freezes or releases all active entities through flag 0x2. Turning on with count 0 does
	 * nothing; with flag set and the player not already frozen, the player is frozen too and 0x20
	 * records that it must be released.
	 */
	static final void setBlocked(boolean on, int count, boolean flag) {
		if (on) {
			if (count == 0)
				return;
			freezeTimer = count;
			stateBits |= 16;
			if (flag && (player.flags & 0x2) == 0) {
				stateBits |= 32;
				player.flags |= 2;
			}
		} else {
			if ((stateBits & 0x20) != 0)
				player.flags &= 0xFFFFFFFD;
			stateBits &= 0xFFFFFFCF;
		}
		for (int idx = 0; idx < 16; idx++) {
			Entity ent;
			if (((ent = (Entity) entityList[1 + idx]).flags & 0x8) != 0) {
				if (on) {
					ent.flags |= 2;
					continue;
				}
				ent.flags &= 0xFFFFFFFD;
			}
		}
	}

	/**
	 * Picks a one-pixel jitter for the next frame; render resets both offsets after drawing.
	 */
	static final void shakeScreen() {
		scrollX = TextRenderer.randomRange(-1, 1);
		scrollY -= scrollX;
	}

	/**
	 * Activates the first free entity among indices 1 to 16 and returns its list index, or -1 when
	 * all are busy. Kind 1 places an entity directly (mode 0) or, with mode 1, the type named by
	 * byte 8 of type, but only when that type's image slot was registered for this stage.
	 */
	public static final int spawnSprite(int x, int y, int kind, int type, int arg, int owner, int mode) {
		int idx = 0;
		while (idx < 16) {
			Entity ent;
			if (((ent = (Entity) entityList[1 + idx]).flags & 0x8) != 0) {
				idx++;
				continue;
			}
			switch (kind) {
				case 1:
					if (mode == 0) {
						ent.place(x, y, type, arg);
						break;
					}
					if (mode == 1) {
						byte b1;
						if ((b1 = entityBytes[type * 17 + 8]) == -1)
							return -1;
						int typeN = b1 & 0xFF;
						int bs = entityBytes[typeN * 17 + 0] &
								0xFF;
						int pos = -1;
						for (int j = 0; j < visitedBytes.length; j++) {
							if (visitedBytes[j] == bs) {
								pos = j;
								break;
							}
						}
						if (pos == -1)
							return -1;
						ent.place(x, y, kind, typeN);
						ent.flags |= 512;
						ent.owner = owner;
						ent.trackSlot = -1;
					}
					break;
				case 6:
					ent.placeEffect(kind, x, y, arg, type, 0);
					break;
				case 10:
				case 11:
					ent.placeEffect(kind, x, y, owner, type, arg);
					break;
				default:
					break;
			}
			return 1 + idx;
		}
		return -1;
	}

	public static final boolean hasInactiveEntity() {
		for (int idx = 0; idx < 16; idx++) {
			if ((((Entity) entityList[1 + idx]).flags & 8) == 0)
				return true;
		}
		return false;
	}

	/**
	 * Counts entities with both 0x8 and 0x200 set (mask 0x208 equals 520).
	 */
	public static final int countFlagged() {
		int count = 0;
		for (int idx = 0; idx < 16; idx++) {
			Entity ent;
			if (((ent = (Entity) entityList[1 + idx]).flags & 0x208) == 520)
				count++;
		}
		return count;
	}

	/**
	 * Link kind 6 for the stage sets the goal mode: -2 selects playState 9, and any value other
	 * than -1 and -2 selects playState 10, where tick compares the goal count.
	 */
	static final void updateGameFlags() {
		int found;
		if ((found = findLink(6, stageIdAt(6))) == -2) {
			playState = 9;
		} else if (found != -1) {
			playState = 10;
		}
	}

	/**
	 * Opens dialog page as a modal: entities and player are frozen until finishLevel, and while
	 * 0x80 is set keys go to TextRenderer.
	 */
	static final void openDialog(int page) {
		iconReset = -1;
		menuIndex = 0;
		setBlocked(true, -1, true);
		player.flags &= 0xFFFFFFEF;
		stateBits |= 0x80;
		TextRenderer.setLayout(page, -1, TextRenderer.viewWidth, 0, 0, 0);
	}

	/**
	 * Closes the dialog. Dialog 291 reloads the slot (playState 5) and a pending 0x10000 leads to
	 * stage 2 (playState 8). The background is redrawn, fire is blocked for 16 frames, and unless
	 * a shop answer is in progress the story advances by the dialog id.
	 */
	static final void finishLevel(boolean flag) {
		setBlocked(false, 0, false);
		if (flag)
			updateGameFlags();
		if (TextRenderer.dialogId == 291) {
			playState = 5;
		} else if ((stateBits & 65536) != 0) {
			effectMask = 0;
			playState = 8;
			stateBits &= 0xFFFEFFFF;
		}
		stateBits &= 0xFFFFFF7F;
		stateBits |= 1024;
		cooldown = 16;
		releasePortraits();
		if ((stateBits & 0x400000) == 0) {
			advanceStory(0, TextRenderer.dialogId);
			hideClearedEntities();
		}
		stateBits &= 0xFFDFFFFF;
		if (playState == 11)
			menuFlags = 0;
	}

	static final void commitPending() {
		if (pendingEvent != -1) {
			runEvent(pendingEvent);
			pendingEvent = -1;
		}
	}

	/**
	 * Pages marked once-only in the resource bit table open only the first time; their seen bit in
	 * the saveOffsetN region is set on first use.
	 */
	static final void runEvent(int idx) {
		int found = 1;
		if (isPendingFlag(idx)) {
			if (TextRenderer.getBit(saveState, idx - 262, 0, 1, saveOffsetN)) {
				found = 0;
			} else {
				TextRenderer.setBit(saveState, idx - 262, 0, 1, saveOffsetN);
			}
		}
		if (found != 0)
			openDialog(idx);
	}

	/**
	 * Runs when the dialog reaches TextRenderer state 31. Each '@' followed by a letter in the
	 * saved text loads that letter's portrait, case folded with 'a' as index 0, skipping indices
	 * 13 and 25 and letters without an id. For shop pages 272 to 284 price times count is written
	 * into the text, and type-3 rows set their target byte at once.
	 */
	static final void endLevel() {
		if (TextRenderer.savedText == null)
			return;
		for (int idx = 0; idx < portraits.length; idx++)
			portraits[idx] = null;
		// "@" followed by a letter selects the portrait to load
		for (int idx = 0; idx < TextRenderer.savedText.length; idx++) {
			int letter;
			if (TextRenderer.savedText[idx] == '@' && (letter = (TextRenderer.savedText[++idx] | 0x20) - 97) != 13 &&
					letter != 25 && letter < portraits.length && portraits[letter] == null) {
				if (portraitIds[letter] != -1) {
					portraits[letter] = DisplayHelper.loadImageSet(portraitIds[letter] & 0xFF, 0);
				} else {
					portraits[letter] = null;
				}
			}
		}
		if (TextRenderer.dialogId >= 272 && TextRenderer.dialogId < 285) {
			int base = (TextRenderer.dialogId - 272) * 16;
			int type = shopBytes[0 + base] & 0xFF;
			int target = shopBytes[2 + base] & 0xFF;
			byte countIdx = shopBytes[7 + base];
			int price = shopBytes[5 + base] & 0xFF;
			int value = shopBytes[3 + base] & 0xFF;
			int count;
			if (countIdx == -1) {
				count = 1;
			} else {
				count = saveState[countIdx] & 0xFF;
			}
			TextRenderer.setText(TextRenderer.savedText, TextRenderer.savedLines);
			TextRenderer.replaceMarkers(0, 0, price * count, null, 0, 0);
			if (type == 3) {
				saveState[target] = (byte) value;
				refreshWeaponMask();
			}
			saveState[9] = 0;
		}
	}

	/**
	 * Draws the speaker's portrait above the text panel with a slide-in: barWidth starts at the
	 * image width when the speaker changes and shrinks by 20 each frame. Speaker 0 is revealed
	 * from the left by cropping, 1 to 7 slide in mirrored from the right, 8 and up are centred;
	 * without a portrait a name box is drawn.
	 */
	static final void drawPortrait(Graphics graphics) {
		if (TextRenderer.speakerIndex < 0)
			return;
		int srcX = 0;
		if (TextRenderer.lastSpeaker != -1 && TextRenderer.lastSpeaker != TextRenderer.speakerIndex || iconReset == -1) {
			iconReset = 1;
			if (TextRenderer.speakerIndex >= 0 && TextRenderer.speakerIndex < portraits.length &&
					portraits[TextRenderer.speakerIndex] != null) {
				barWidth = portraits[TextRenderer.speakerIndex].images[0].getWidth();
			} else {
				barWidth = 0;
			}
		} else {
			barWidth -= 20;
			if (barWidth < 0)
				barWidth = 0;
		}
		int bottom = TextRenderer.viewHeight - TextRenderer.panelHeight;
		if (TextRenderer.speakerIndex < portraits.length && portraits[TextRenderer.speakerIndex] != null) {
			int height = portraits[TextRenderer.speakerIndex].images[0].getHeight();
			int width = portraits[TextRenderer.speakerIndex].images[0].getWidth();
			int transform;
			int srcW;
			if (TextRenderer.speakerIndex >= 8) {
				drawOffset = TextRenderer.viewWidth - width >> 1;
				transform = 0;
				srcW = width;
			} else if (TextRenderer.speakerIndex >= 1) {
				transform = 2;
				srcW = width;
				drawOffset = TextRenderer.viewWidth - width + barWidth;
			} else {
				drawOffset = 0;
				transform = 0;
				if ((srcX = barWidth - 1) < 0)
					srcX = 0;
				srcW = width - barWidth;
			}
			graphics.drawRegion(portraits[TextRenderer.speakerIndex].images[0], srcX, 0, srcW, height, transform,
					TextRenderer.viewX + drawOffset, TextRenderer.viewY + bottom - height, Graphics.LEFT | Graphics.TOP);
		} else {
			drawTextBox(graphics, bottom);
		}
		// Speakers 6 and 7 set 0x2000 once.
		if (TextRenderer.speakerIndex >= 0 && TextRenderer.speakerIndex < portraits.length &&
				(stateBits & 0x2000) == 0) {
			if (TextRenderer.speakerIndex == 7) {
				stateBits |= 0x2000;
				return;
			}
			if (TextRenderer.speakerIndex == 6)
				stateBits |= 0x2000;
		}
	}

	/**
	 * The speaker name comes from the shared text loaded by loadTables; the level text is restored
	 * afterwards.
	 */
	static final void drawTextBox(Graphics graphics, int bottom) {
		if (wordList != null && TextRenderer.speakerIndex < wordList.length) {
			TextRenderer.setText(titleChars, wordList);
			int boxH = TextRenderer.getLineHeight(0) - 2 + 3;
			int top = bottom - boxH;
			graphics.setColor(4737080);
			graphics.fillRect(TextRenderer.viewX, TextRenderer.viewY + top, TextRenderer.viewWidth, boxH);
			graphics.setColor(6897408);
			graphics.drawRect(TextRenderer.viewX, TextRenderer.viewY + top, TextRenderer.viewWidth - 1, boxH);
			TextRenderer.drawWrappedText(graphics, TextRenderer.speakerIndex, 2, top + 2, 0, 0, 0, 0);
			TextRenderer.setText(tileChars, tileWords);
		}
	}

	static final void releasePortraits() {
		if (portraits != null) {
			for (int idx = 0; idx < portraits.length; idx++) {
				DisplayHelper.releaseImage(portraits[idx]);
				portraits[idx] = null;
			}
		}
	}

	/**
	 * Processes one answer of a shop dialog. Each 16-byte shopBytes row holds type, currency byte,
	 * target byte, source byte, maximum owned, price, expected answer total, count byte, then an
	 * accept and refuse increment per step; menuIndex sums the increments. At the last step a
	 * purchase happens only when funds cover price times count, the target is below its maximum
	 * and the sum matches.
	 */
	static final void answerDialog(int dialog, int step, int steps, boolean accept) {
		stateBits |= 0x400000;
		int base = (dialog - 272) * 16;
		byte type = shopBytes[0 + base];
		byte costIdx = shopBytes[1 + base];
		byte funds = saveState[costIdx];
		byte targetIdx = shopBytes[2 + base];
		byte owned = saveState[targetIdx];
		byte sourceIdx = shopBytes[3 + base];
		int maxOwned = shopBytes[4 + base] & 0xFF;
		int price = shopBytes[5 + base] & 0xFF;
		byte expected = shopBytes[6 + base];
		byte countIdx;
		byte count;
		if ((countIdx = shopBytes[7 + (TextRenderer.dialogId - 272) * 16]) == -1) {
			count = 1;
		} else {
			count = saveState[countIdx];
		}
		int answerIdx = (step - 1) * 2 + base;
		if (accept) {
			menuIndex += shopBytes[8 + answerIdx];
		} else {
			menuIndex += shopBytes[9 + answerIdx];
		}
		if (step >= steps) {
			int bought;
			if (funds >= price * count && owned < maxOwned && menuIndex == expected) {
				bought = 1;
				if (type == 1 || type == 0) {
					saveState[costIdx] -= price * count;
					if (sourceIdx == -1) {
						saveState[targetIdx]++;
					} else {
						saveState[targetIdx] = saveState[sourceIdx];
					}
				}
				stateBits &= 0xFFBFFFFF;
			} else {
				bought = 0;
			}
			// For types 0 and 5 the total also picks the outcome: 0 only sets 0x10000; 1 sets it,
			// saves and closes; 3 saves and closes; other totals close without saving. Closing
			// queues page 278 while playing, for other totals only with type 0.
			answer: {
				if (type == 0 || type == 5) {
					switch (menuIndex) {
						case 0:
							stateBits |= 0x10000;
							break answer;
						case 1:
							stateBits |= 0x10000;
							break;
						case 3:
							break;
						default:
							finishLevel(false);
							stateBits &= ~0x400080;
							if (type == 0 && (playState == 1 || playState == 10)) {
								eventDelay = 0;
								pendingEvent = 278;
							}
							break answer;
					}
					rewriteSaveTail();
					stateBits &= ~0x400080;
					finishLevel(false);
					if (playState == 1 || playState == 10) {
						eventDelay = 0;
						pendingEvent = 278;
					}
				}
			}
			// pendingCommand tells TextRenderer the outcome: 3 bought, 4 not bought, 2 more steps
			// to come.
			if (bought != 0) {
				TextRenderer.pendingCommand = 3;
			} else {
				TextRenderer.pendingCommand = 4;
			}
			player.updateMaxHp();
			refreshWeaponMask();
			return;
		}
		TextRenderer.pendingCommand = 2;
	}

	/**
	 * Sets weapon bit i in saveState[0] for each non-zero count in bytes 10 to 17.
	 */
	static final void refreshWeaponMask() {
		for (int idx = 0; idx < 8; idx++) {
			if (saveState[idx + 10] != 0)
				saveState[0] |= 1 << idx + 0;
		}
	}

	/**
	 * Damage from the equipped weapon's itemBytes row, except kinds 5 and 6, which keep the given
	 * value.
	 */
	public static final int attackValue(int value, int kind) {
		int result;
		if (kind != 6 && kind != 5) {
			result = itemBytes[player.weapon * 9 + 4];
		} else {
			result = value;
		}
		return result;
	}

	/**
	 * For an entity leaving play with type flag 0x80000, sets its save bit, counts it, opens
	 * breakable cells and advances the story by its link id; other calls do nothing.
	 */
	static final void setSaveBit(int change, Entity ent) {
		if (ent != null && change < 0 && (ent.typeFlags & 0x80000) != 0) {
			TextRenderer.setBit(saveState, ent.saveBit, 0, 1, saveRoomA);
			saveState[4]++;
			stateBits |= 0x1000;
			openGates();
			advanceStory(1, ent.linkId);
			verifyTracks();
			hideClearedEntities();
		}
	}

	static final void resetTimedEntities() {
		for (int idx = 0; idx < 16; idx++) {
			Entity ent;
			if (((ent = (Entity) entityList[1 + idx]).typeFlags & 0x10) != 0) {
				ent.timer = Integer.MAX_VALUE;
				ent.restart();
			}
		}
	}

	/**
	 * Turns every cell whose low two bits are 2 into an open cell and draws floor tile 44 there.
	 */
	static final void openGates() {
		for (int idx = 0; idx < TextRenderer.cellGrid.length; idx++) {
			int cell;
			if (((cell = TextRenderer.cellGrid[idx] & 0xFF) & 3) == 2) {
				TextRenderer.cellGrid[idx] = (byte) ((cell >> 2) + 1 << 2 | 0);
				int tileY = idx / TextRenderer.spriteData[1];
				int tileX = idx - tileY * TextRenderer.spriteData[1];
				DisplayHelper.setTile(TextRenderer.tilesets[0], tileX, tileY, 44, 0, true);
			}
		}
	}

	/**
	 * Hides non-player entities whose link for the current story step is -2; kinds 2 and 3 are
	 * looked up as link kinds 5 and 2.
	 */
	static final void hideClearedEntities() {
		for (int idx = 0; idx < 16; idx++) {
			Entity ent;
			int kind;
			if ((kind = (ent = (Entity) entityList[1 + idx]).kind) == 1)
				kind = 1;
			if (kind == 2)
				kind = 5;
			if (kind == 3)
				kind = 2;
			switch (findLink(kind, ent.linkId)) {
				case -2:
					if ((ent.flags2 & 0x80000) == 0)
						ent.flags &= ~8;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Scans the 77 rule rows for one matching kind and id. When it is the current row,
	 * saveState[8] moves by that row's delta, progress is counted and the scan ends; a matching
	 * other row with delta at most 0 moves it up by -delta. Either case sets 0x80000.
	 */
	static final void advanceStory(int kind, int id) {
		for (int row = 0; row < 77; row++) {
			int base = row * 8;
			short rowKind = ruleTable[base];
			if (ruleTable[base + 1] == id && rowKind == kind) {
				short delta = ruleTable[base + 2];
				if (saveState[8] == row) {
					saveState[8] += delta;
					saveState[4]++;
					stateBits |= 0x80000;
					return;
				}
				if (delta <= 0) {
					saveState[8] -= delta;
					stateBits |= 0x80000;
				}
			}
		}
	}

	/**
	 * linkTable is a grid 129 entries wide: row 0 holds kinds, row 1 ids, and row 2 + story step
	 * the result, so entry 5 at step 3 reads linkTable[5 + 5 * 129]. Returns -1 when nothing
	 * matches; callers treat -2 as hidden or blocked.
	 */
	static final int findLink(int kind, int id) {
		short result = -1;
		for (int idx = 0; idx < 129; idx++) {
			short rowKind = linkTable[idx];
			if (linkTable[idx + 129] == id && rowKind == kind) {
				result = linkTable[idx + (2 + saveState[8]) * 129];
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the quick item in byte 25 (15 means none; 8 to 11 are usable), and only when the target
	 * stat is at or below 0. With heal false it refills bytes 10-17 by the item amount, with heal
	 * true health by maxHp * itemBytes[100] / 99. One item is used, an effect entity spawns and
	 * freezes play, and itemCount shows what remains.
	 */
	static final void useQuickItem(boolean heal) {
		if (saveState[25] == 15)
			return;
		if (saveState[25] >= 8 && saveState[25] <= 11) {
			int item = saveState[25] - 8;
			byte target;
			if ((target = itemBytes[item * 5 + 88 + 1]) == 12 && (saveState[0] & 4) == 0 ||
					target == 14 && (saveState[0] & 0x10) == 0)
				return;
			byte current = saveState[target];
			int cap = 0;
			if (target >= 10 && target < 18) {
				cap = itemBytes[(target - 10) * 9 + 6];
			} else if (target == 2) {
				cap = player.maxHp;
			}
			if (current <= 0) {
				int value;
				if (target >= 10 && target < 18 && !heal) {
					value = current + itemBytes[item * 5 + 88 + 2];
				} else {
					if (target != 2 || !heal)
						return;
					value = current + player.maxHp * itemBytes[100] / 99;
				}
				if (value > cap)
					value = cap;
				if (target == 2)
					TextRenderer.writeShort(saveState, target, (short) value);
				else
					saveState[target] = (byte) value;
				saveState[item + 18]--;
				stateBits |= 2;
				int spawned;
				if ((spawned = spawnSprite(player.posX, player.posY, 6, item, 1028, 0, 0)) != -1) {
					setBlocked(true, -1, true);
					Entity ent;
					(ent = (Entity) entityList[spawned]).start();
				}
				if (saveState[item + 18] <= 0)
					saveState[25] = 15;
				if (saveState[25] != 15) {
					itemCount = saveState[saveState[25] - 8 + 18];
					return;
				}
				itemCount = 0;
			}
			return;
		}
	}

	/**
	 * Sets flag bit idx with tileDefs[idx] as its value and changes the animation only when it
	 * differs.
	 */
	static final void setLayoutEntry(Sprite sprite, int v, int idx) {
		sprite.setFlagBits((byte) (1 << idx), (byte) tileDefs[idx]);
		if (Sprite.getAnim(sprite) != v)
			sprite.setAnim(v);
	}

	/**
	 * Fills effectParams, seven ints per particle: x, y, x step, y step, line offsets and a life
	 * counter. Rain (0x4) uses 32 drops moving 2-3 across and 20-24 down per frame, with a line
	 * len / 256 of that step, so a 22 step and len 128 give 11; 0x80 uses 16 particles around the
	 * player with staggered lives.
	 */
	static final void initEffects(int mask) {
		if ((mask & 0x4) != 0) {
			for (int idx = 0; idx < 32 * 7; idx += 7) {
				effectParams[idx + 0] = TextRenderer.randomRange(0, TextRenderer.viewWidth) +
						TextRenderer.viewX;
				effectParams[idx + 1] = TextRenderer.randomRange(0, TextRenderer.viewHeight) +
						TextRenderer.viewY;
				effectParams[idx + 2] = TextRenderer.randomRange(2, 3);
				int vxCopy = effectParams[idx + 2];
				effectParams[idx + 3] = TextRenderer.randomRange(20, 24);
				int vyCopy = effectParams[idx + 3];
				int len = TextRenderer.randomRange(80, 200);
				effectParams[idx + 4] = len * vxCopy >> 8;
				effectParams[idx + 5] = len * vyCopy >> 8;
				effectParams[idx + 6] = 24;
			}
		}
		if ((mask & 0x80) != 0) {
			for (int idx = 0; idx < 16 * 7; idx += 7) {
				spawnParticleAt(idx);
				effectParams[idx + 6] = TextRenderer.randomRange(0, 24);
			}
		}
	}

	/**
	 * Places particle idx 100 to 160 pixels from the player at a random angle, in 8.8 fixed point,
	 * with a velocity pointing back toward the player. Does nothing before the player exists.
	 */
	static final void spawnParticleAt(int idx) {
		if (player == null)
			return;
		int rnd = TextRenderer.randomRange(100 * 256, 160 * 256);
		int ang = TextRenderer.randomRange(0, 256);
		int sx = DisplayHelper.sinFixed(rnd, ang);
		int sy = DisplayHelper.cosFixed(rnd, ang);
		effectParams[idx + 0] = player.posX + sx;
		effectParams[idx + 1] = player.posY + sy;
		effectParams[idx + 2] =
				-(sx * TextRenderer.randomRange(0, 2) >> 8);
		effectParams[idx + 3] =
				-(sy * TextRenderer.randomRange(0, 2) >> 8);
	}

	/**
	 * Draws the effects selected by effectMask, with mask or-ed in: drifting particles, a tiled
	 * 96-pixel overlay aligned to the map scroll, or rain, then optional lightning, vibration
	 * every 16 ticks, screen shake and random flashes. A negative mask draws nothing.
	 */
	static final void drawEffects(Graphics graphics, int mask) {
		effectMask |= mask;
		if ((effectMask & 0) != 0)
			return;
		if (effectMask < 0)
			return;
		if ((effectMask & 0x80) != 0) {
			for (int idx = 0; idx < 16 * 7; idx += 7) {
				effectParams[idx + 6]++;
				int px = TextRenderer.viewX +
						(TextRenderer.spriteLeftTile(0, effectParams[idx + 0]) >> 8);
				int py = TextRenderer.viewY +
						(TextRenderer.spriteTopTile(0, effectParams[idx + 1]) >> 8);
				// The frame row is life / 3, so lives 0 to 24 pick 48-pixel rows 0 to 8; past 24
				// the particle respawns.
				graphics.drawRegion(
						effectImage.images[0], 0, effectParams[idx +
						6] / 3 * 48, 48, 48, 0, px, py, Graphics.LEFT | Graphics.TOP);
				if (effectParams[idx + 6] > 24) {
					spawnParticleAt(idx);
					effectParams[idx + 6] = 0;
				}
				effectParams[idx + 0] += effectParams[idx + 2];
				effectParams[idx + 1] += effectParams[idx + 3];
			}
		} else if ((effectMask & 0x2) != 0) {
			int px = TextRenderer.spriteData[10];
			int py = TextRenderer.spriteData[11];
			// The overlay is offset by the scroll position modulo 96 so it moves with the map.
			int tx = px / 96 * 96;
			int ty = py / 96 * 96;
			int dx = px - tx;
			int dy = py - ty;
			TextRenderer.drawTiledRegion(graphics,
					TextRenderer.viewX -
							dx, TextRenderer.viewY -
							dy, TextRenderer.viewWidth + dx,
					TextRenderer.viewHeight -
							dy, effectImage, 0,
					96, 96);
		} else if ((effectMask & 0x4) != 0) {
			int x2, y2;
			graphics.setColor(12303291);
			for (int idx = 0; idx < 32 * 7; idx += 7) {
				int x1 = effectParams[idx + 0];
				int y1 = effectParams[idx + 1];
				effectParams[idx + 6]--;
				if (effectParams[idx + 6] > 0) {
					x2 = x1 + effectParams[idx + 4];
					y2 = y1 + effectParams[idx + 5];
				} else {
					x2 = x1;
					y2 = y1;
				}
				graphics.drawLine(x1, y1, x2, y2);
				effectParams[idx + 0] += effectParams[idx + 2];
				effectParams[idx + 1] += effectParams[idx + 3];
				if (effectParams[idx + 0] > TextRenderer.viewWidth -
						TextRenderer.viewX ||
						x1 == x2 || effectParams[idx + 1] > TextRenderer.viewHeight -
						TextRenderer.viewY) {
					effectParams[idx + 6] = 24;
					effectParams[idx + 0] = TextRenderer.randomRange(0, TextRenderer.viewWidth) +
							TextRenderer.viewX;
					effectParams[idx + 1] = TextRenderer.randomRange(0, TextRenderer.viewHeight) +
							TextRenderer.viewY;
				}
			}
		}
		if ((effectMask & 8) != 0 &&
				TextRenderer.randomRange(0, 2) == 0) {
			int x1;
			int y1;
			int x2;
			int y2;
			int x3;
			int y3;
			for (int idx = 0; idx < TextRenderer.randomRange(0, 6);
			     idx++) {
				x1 = TextRenderer.randomRange(0, TextRenderer.viewWidth) +
						TextRenderer.viewX;
				y1 = TextRenderer.randomRange(0, TextRenderer.viewHeight) +
						TextRenderer.viewY;
				x2 = x1 + TextRenderer.randomRange(-1, 12);
				y2 = y1 + TextRenderer.randomRange(-12, 12);
				x3 = x2 - TextRenderer.randomRange(-1, 12);
				y3 = y2 - TextRenderer.randomRange(-12, 12);
				graphics.setColor(12303291);
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x2, y2, x3, y3);
			}
		}
		if ((effectMask & 32) != 0 && (vibration & 1) != 0) {
			if (TextRenderer.tick % 16 == 0)
				GameCanvas.display.vibrate(1000);
		}
		if ((effectMask & 16) != 0)
			shakeScreen();
		if ((effectMask & 256) != 0) {
			if (TextRenderer.randomRange(0, 1) +
					TextRenderer.randomRange(0, 2) == 0) {
				stateBits |= 0x1000000;
			}
		}
	}

	static final int plus3(int value) {
		return value + 3;
	}

	/**
	 * Reads the save layout counts from resource 31, computes the slot layout, allocates the
	 * buffers and loads the stored record. After 33 fixed bytes come bit regions: saveWidth bits,
	 * saveRows bits (saveOffsetN), saveHeight bits (saveRoomA), 6 bits, saveCount bits
	 * (saveOffsetD) and 65 bits (saveOffsetV), each rounded up to whole bytes, so 100 bits take 13
	 * bytes.
	 */
	static final void initSaveBlock() {
		ByteReader reader;
		if ((reader = DisplayHelper.openReader(31)) != null) {
			saveBytes = DisplayHelper.readBytes(reader, DisplayHelper.readLength(reader));
			reader.source = null;
			DisplayHelper.setTable(saveBytes);
			saveCount = DisplayHelper.readBits(8);
			saveRows = DisplayHelper.readBits(8);
			saveWidth = DisplayHelper.readBits(16);
			saveHeight = DisplayHelper.readBits(16);
			saveBits = 3;
			saveSlotSize = 65;
		}
		saveSize = 33 + (1 * saveWidth + 7 >> 3);
		saveOffsetN = saveSize;
		saveSize = saveSize + (1 * saveRows + 7 >> 3);
		saveRoomA = saveSize;
		saveSize = saveSize + (1 * saveHeight + 7 >> 3);
		saveSize = saveSize + (2 * saveBits + 7 >> 3);
		saveOffsetD = saveSize;
		saveSize = saveSize + (1 * saveCount + 7 >> 3);
		saveOffsetV = saveSize;
		saveSize = saveSize + (1 * saveSlotSize + 7 >> 3);
		saveLength = 3 * saveSize;
		saveBlock = new byte[saveLength + 8];
		saveState = new byte[saveSize];
		resetSaveState(0, 0);
		readSaveBlock();
		// An unverifiable save turns vibration on by default.
		if (!verifySave())
			vibration = 1;
		readWapLink(GameCanvas.mainApp);
	}

	// header: three marker bytes, the options byte and a 32-bit sum of the slot bytes
	static final boolean verifySave() {
		// The checksum covers all three slots after the header; vibration is restored only when
		// the markers and the sum both match.
		DisplayHelper.setTable(saveBlock);
		DisplayHelper.bitPos = 0;
		byte magic1 = (byte) DisplayHelper.readBits(8);
		byte magic2 = (byte) DisplayHelper.readBits(8);
		byte magic3 = (byte) DisplayHelper.readBits(8);
		byte options = (byte) DisplayHelper.readBits(8);
		int stored = (DisplayHelper.readBits(16) << 16) +
				DisplayHelper.readBits(16);
		if (magic1 == 1 && magic2 == 22 && magic3 == -127) {
			if (checksum(8, saveLength) == stored) {
				vibration = options;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Mode 0 copies a slot of saveBlock into saveState and mode 1 copies saveState into the slot;
	 * the bit position (8 + slot * saveSize) * 8 skips the header.
	 */
	static final void loadSaveState(int slot, int mode) {
		DisplayHelper.setTable(saveBlock);
		DisplayHelper.bitPos = 8 + slot * saveSize << 3;
		if (mode == 0) {
			for (int idx = 0; idx < saveSize; idx++)
				saveState[idx] = (byte) DisplayHelper.readBits(8);
		} else if (mode == 1) {
			for (int idx = 0; idx < saveSize; idx++)
				DisplayHelper.writeBits(saveState[idx] & 0xFF, 8);
		}
	}

	static final void readSaveBlock() {
		DisplayHelper.readRecord(saveBlock);
	}

	/**
	 * Reads bits at byte off of a stored slot without loading it; byte 31 of slot 2 starts at bit
	 * (8 + 2 * saveSize + 31) * 8.
	 */
	static final int slotOffset(int slot, int off, int bits) {
		DisplayHelper.setTable(saveBlock);
		DisplayHelper.bitPos = 8 + slot * saveSize + off << 3;
		return DisplayHelper.readBits(bits);
	}

	static final void writeSlotOffset(int slot, int off, int value, int bits) {
		DisplayHelper.setTable(saveBlock);
		DisplayHelper.bitPos = 8 + slot * saveSize + off << 3;
		DisplayHelper.writeBits(value, bits);
	}

	/**
	 * Rewrites the header with the current options and the checksum of the slot area and stores
	 * the whole record; the slots must already hold the data to keep.
	 */
	static final void rewriteSave() {
		DisplayHelper.setTable(saveBlock);
		DisplayHelper.bitPos = 0;
		DisplayHelper.writeBits(1, 8);
		DisplayHelper.writeBits(22, 8);
		DisplayHelper.writeBits(-127, 8);
		DisplayHelper.writeBits(vibration, 8);
		int sum;
		DisplayHelper.writeBits((sum = checksum(8, saveLength)) >> 16, 16);
		DisplayHelper.writeBits(sum & 0xFFFF, 16);
		DisplayHelper.writeRecord(saveBlock);
	}

	/**
	 * Saves the current game: reloads the stored record so the other slots stay as stored, copies
	 * saveState into slotIndex and writes it back.
	 */
	static final void rewriteSaveTail() {
		readSaveBlock();
		loadSaveState(slotIndex, 1);
		rewriteSave();
	}

	/**
	 * Sums the bytes as signed values; the int result is split into two 16-bit halves in the
	 * header.
	 */
	static final int checksum(int start, int len) {
		int sum = 0;
		for (int idx = start; idx < start + len; idx++)
			sum += saveBlock[idx];
		return sum;
	}

	/**
	 * Reads the once-only flag for page idx from a bit table in saveBytes that starts after 6 +
	 * saveCount * 4 bytes, at bit idx - 262.
	 */
	static final boolean isPendingFlag(int idx) {
		DisplayHelper.setTable(saveBytes);
		DisplayHelper.bitPos = (6 + saveCount * 4 << 3) +
				(idx - 262);
		if (DisplayHelper.readBits(1) != 0)
			return true;
		return false;
	}

	/**
	 * Returns off plus the 16-bit base stored for stage slot at byte 6 + slot * 2; buildLinks uses
	 * it for object save indices.
	 */
	static final int readShortBit(int slot, int off) {
		DisplayHelper.setTable(saveBytes);
		DisplayHelper.bitPos = 6 + slot * 2 << 3;
		return off + DisplayHelper.readBits(16);
	}

	/**
	 * Like readShortBit but for entities, with the base table after the first saveCount entries.
	 */
	static final int readSaveBit(int idx, int off) {
		DisplayHelper.setTable(saveBytes);
		DisplayHelper.bitPos = 6 + saveCount * 2 +
				idx * 2 << 3;
		return off + DisplayHelper.readBits(16);
	}

	/**
	 * Stage bytes store id - 153 and a negative byte means no stage, so 1 reads as 154 and -1 as
	 * -1.
	 */
	static final int stageIdAt(int idx) {
		if (saveState[idx] >= 0)
			return 153 + saveState[idx];
		return -1;
	}

	/**
	 * Ids from 153 up are stored as id - 153; smaller values, such as -1, are stored unchanged.
	 */
	static final void setSaveVal(int idx, int value) {
		saveState[idx] = (byte) (value >= 153 ? value - 153 : value);
	}

	/**
	 * Fresh game: all zeros, weapon bit 0 owned, options and play time as given, start stage 154,
	 * no previous stage, story step 0 and health 3 (byte 1 plus 3).
	 */
	static final void resetSaveState(int options, int playTime) {
		for (int idx = 0; idx < saveState.length; idx++)
			saveState[idx] = 0;
		saveState[0] = 1;
		saveState[1] = 0;
		saveState[31] = (byte) options;
		TextRenderer.writeInt(saveState, 27, playTime);
		saveState[4] = 0;
		saveState[5] = 0;
		setSaveVal(6, 154);
		setSaveVal(7, -1);
		saveState[8] = 0;
		TextRenderer.writeShort(saveState, 2, (short) plus3(saveState[1] & 0xFF));
	}

	/**
	 * Reads the WAP-LINK application property into wapMode, which buildKeyList and the state-12
	 * stage use.
	 */
	public static final void readWapLink(MIDlet midlet) {
		wapLink = midlet.getAppProperty("WAP-LINK");
		if (wapLink == null || wapLink.equals("")) {
			wapMode = 0;
		} else if (wapLink.toLowerCase().equals("NO".toLowerCase())) {
			wapMode = 1;
		} else {
			wapMode = 2;
		}
	}

	public static final boolean launchLink(MIDlet midlet) {
		if (wapLink == null) {
			return false;
		}
		if (openUrl(wapLink, midlet)) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the platform to open url and then exits. flag starts true and is or-ed with the request
	 * result, so after the call, or after an exception, the app sets appExiting, waits 80 seconds
	 * and calls notifyDestroyed.
	 */
	static final boolean openUrl(String url, MIDlet midlet) {
		if (url != null) {
			boolean flag = true;
			try {
				flag = true | midlet.platformRequest(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (flag) {
				try {
					appExiting = true;
					Thread.sleep(80000L);
				} catch (InterruptedException e) {
				}

				midlet.notifyDestroyed();
				return true;
			}
		}
		return false;
	}
}
