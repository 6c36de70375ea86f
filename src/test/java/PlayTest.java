/*
 * Plays the first stage in name order on a single game from Games.toPlay, so each test starts
 * where the one before left the player. Positions are fixed point with 8 fraction bits, which
 * Games.x, Games.y and Games.place convert to pixels. Tests move the player with place and then
 * hold keys to walk into zones, doors and the wall.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing the first stage: the start, walking, walls, terrain, doors and the breakable wall. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toPlay();
	}

	@Test
	public void a_theStageLoadsWithThePlayerOnTheStartMarker() {
		// stageIdAt(6) gives the current stage, and the start marker puts the player at pixel
		// (192, 192).
		assertEquals(154, Game.stageIdAt(6));
		assertEquals(1, TextRenderer.spriteData[22]);
		assertEquals(192, Games.x());
		assertEquals(192, Games.y());
		assertEquals(0x325A32, Game.bgColor);
		assertEquals(2, Game.pendingTrack);
		// The backdrop colour is polled because drawing lags the state change.
		Emulator.waitUntil("the backdrop drawn", () -> emu.pixel(20, 20) == 0x325A32, 2000);
	}

	@Test
	public void b_arrowsAndKeypadWalkAndTheCameraFollows() {
		// spriteData[10] is read as the camera offset, and holding RIGHT must move it past the
		// saved value.
		int scroll = TextRenderer.spriteData[10];
		Games.hold(emu, Emulator.RIGHT, 300);
		assertTrue(Games.x() > 192);
		assertEquals(1, Game.player.dir);
		Emulator.waitUntil("camera turned right", () -> TextRenderer.spriteData[10] > scroll, 2000);
		int x = Games.x(), y = Games.y();
		// Keypad digits walk too: '4' left, '7' down and left, '3' up and right, each checked
		// against the change in x and y, where y grows downward.
		Games.hold(emu, '4', 300);
		assertTrue(Games.x() < x);
		x = Games.x();
		Games.hold(emu, '7', 300);
		assertTrue(Games.x() < x && Games.y() > y);
		x = Games.x();
		y = Games.y();
		Games.hold(emu, '3', 300);
		assertTrue(Games.x() > x && Games.y() < y);
	}

	@Test
	public void c_wallsAndTheMapEdgeStopThePlayer() {
		// A 2.5 second UP stops at y 150 under the wall, and long holds left and up end at least
		// 24 + 8 and 24 + 6 pixels from the origin.
		Games.hold(emu, Emulator.UP, 2500);
		assertEquals("stopped under the wall", 150, Games.y());
		Games.hold(emu, Emulator.LEFT, 3000);
		assertTrue("room edge", Games.x() >= 24 + 8);
		Games.hold(emu, Emulator.UP, 3000);
		assertTrue(Games.y() >= 24 + 6);
	}

	@Test
	public void d_terrainZonesChangeSpeedAnimationAndEffects() {
		// Each zone is reached by placing the player just outside it and walking in until its flag
		// bit is set: 0x100 slows to speedH 384 with splashes, 0x400 swaps the sprite, 0x800 gives
		// a side view and 0x1000 leaves a trail.
		Games.place(264, 250);
		Games.walkUntil(emu, Emulator.DOWN, "slow zone", () -> (Game.player.flags & 0x100) != 0);
		assertEquals(384, Game.player.speedH);
		assertTrue("splash particles", Game.slotCount > 0);
		Games.place(84, 110);
		Games.walkUntil(emu, Emulator.UP, "alternate sprite zone", () -> (Game.player.flags & 0x400) != 0);
		// The player's frame data must come from slot image 3 once the alternate-sprite zone is
		// entered.
		Emulator.waitUntil("drawn with the alternate blob", () -> Game.player.frameData == TextRenderer.getSlot(Game.slotImages[3]), 2000);
		Games.place(300, 110);
		Games.hold(emu, Emulator.UP, 400);
		assertTrue((Game.player.flags & 0x800) != 0);
		assertTrue("side view faces left or right", Game.player.dir == 1 || Game.player.dir == 3);
		// Moving to (60, 276) lets the particle count fall to zero, so the count rising again can
		// come only from the trail.
		Games.place(60, 276);
		Emulator.waitUntil("particles gone", () -> Game.slotCount == 0, 2000);
		// the trail marks each tile it enters across both axes
		Games.walkUntil(emu, '9', "trail particles", () -> (Game.player.flags & 0x1000) != 0 && Game.slotCount > 0);
	}

	@Test
	public void e_doorsLeadToTheOtherStageAndBack() {
		// The right door near x 300 leads to stage 155 at x 72 to 96 facing right (dir 1), and its
		// left door leads back to x 288 to 312 facing left (dir 3), with stageIdAt(7) holding the
		// stage just left.
		Games.place(300, 192);
		Games.walkUntil(emu, Emulator.RIGHT, "stage 155", () -> Game.stageIdAt(6) == 155 && Game.playState == 1);
		Games.waitPlay();
		Games.closeDialog(emu);
		assertTrue(Games.x() >= 72 && Games.x() <= 96);
		assertEquals(1, Game.player.dir);
		assertEquals(154, Game.stageIdAt(7));
		// Entering 155 also sets the pending track to 4 from the story row.
		assertEquals("the story row's track", 4, Game.pendingTrack);
		Games.walkUntil(emu, Emulator.LEFT, "stage 154", () -> Game.stageIdAt(6) == 154 && Game.playState == 1);
		Games.waitPlay();
		assertTrue(Games.x() >= 288 && Games.x() <= 312);
		assertEquals(3, Game.player.dir);
	}

	@Test
	public void f_theHammerBreaksTheWallAndTheStageRemembersIt() {
		// Cell 116 of cellGrid has 2 in its low two bits while the wall stands and 0 once it is
		// broken.
		int cell = 7 * 16 + 4;
		assertEquals(2, TextRenderer.cellGrid[cell] & 3);
		// Bit 3 of saveState[0] owns weapon 3, the hammer, with five blows in byte 13, and it is
		// chosen both in byte 5 and on the player.
		Game.saveState[0] |= 8;
		Game.saveState[13] = 5;
		Game.saveState[5] = 3;
		Game.player.weapon = 3;
		Games.place(160, 186);
		Games.hold(emu, Emulator.LEFT, 800);
		assertEquals("stopped at the wall", 128, Games.x());
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("wall broken", () -> (TextRenderer.cellGrid[cell] & 3) == 0, 2000);
		// After the break, the tileset cell shows tile 44.
		assertEquals(44, TextRenderer.tilesets[0].cells[cell] & 0xFFFF);
		assertEquals("one hammer blow spent", 4, Game.saveState[13]);
		// Going to stage 155 and back reloads 154, which shows that the broken wall is kept.
		Games.place(300, 192);
		Games.walkUntil(emu, Emulator.RIGHT, "stage 155", () -> Game.stageIdAt(6) == 155 && Game.playState == 1);
		Games.waitPlay();
		Games.walkUntil(emu, Emulator.LEFT, "stage 154", () -> Game.stageIdAt(6) == 154 && Game.playState == 1);
		Games.waitPlay();
		assertEquals("still open", 0, TextRenderer.cellGrid[cell] & 3);
	}

	@Test
	public void g_playTimeCountsAndTheStoryRowsEffectDraws() {
		// Play time is an int at offset 27 of saveState and grows while play runs.
		int time = TextRenderer.readInt(Game.saveState, 27);
		Emulator.sleep(1200);
		assertTrue(TextRenderer.readInt(Game.saveState, 27) > time);
		// Entering 155 in test e moved the story row in byte 8 to 1, whose effect mask 4 draws
		// rain, found here as any 0xBBBBBB pixel on the 240 by 320 screen.
		assertEquals("story moved on when stage 155 was entered", 1, Game.saveState[8]);
		assertEquals(4, Game.effectMask);
		java.awt.image.BufferedImage screen = emu.screen();
		boolean rain = false;
		for (int y = 0; y < 320 && !rain; y++)
			for (int x = 0; x < 240 && !rain; x++)
				rain = (screen.getRGB(x, y) & 0xFFFFFF) == 0xBBBBBB;
		assertTrue("rain drawn", rain);
	}
}
