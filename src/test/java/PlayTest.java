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
		assertEquals(154, Game.stageIdAt(6));
		assertEquals(1, TextRenderer.spriteData[22]);
		assertEquals(192, Games.x());
		assertEquals(192, Games.y());
		assertEquals(0x325A32, Game.bgColor);
		assertEquals(2, Game.pendingPage);
		assertEquals(0x325A32, emu.pixel(20, 20));
	}

	@Test
	public void b_arrowsAndKeypadWalkAndTheCameraFollows() {
		int scroll = TextRenderer.spriteData[10];
		Games.hold(emu, Emulator.RIGHT, 300);
		assertTrue(Games.x() > 192);
		assertEquals(1, Game.player.dir);
		Emulator.waitUntil("camera turned right", () -> TextRenderer.spriteData[10] > scroll, 2000);
		int x = Games.x(), y = Games.y();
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
		Games.hold(emu, Emulator.UP, 2500);
		assertEquals("stopped under the wall", 150, Games.y());
		Games.hold(emu, Emulator.LEFT, 3000);
		assertTrue("room edge", Games.x() >= 24 + 8);
		Games.hold(emu, Emulator.UP, 3000);
		assertTrue(Games.y() >= 24 + 6);
	}
}
