/*
 * Runs in name order on one emulator started before all tests, and each test ends back on the
 * menu, state 3, for the next one to start from.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu without WAP-LINK: play, help, options, about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toMenu();
	}

	@Test
	public void a_highlightWrapsAndCancelGoesBackToTheTitle() {
		// By the high byte that Games.open reads, the entries lead to states 5, 4, 11, 7 and 8,
		// with no state 12 entry because the JAD has no WAP-LINK.
		assertArrayEquals(new short[] { 1284, 1029, 2822, 1799, 2056 }, Game.keyList);
		// stageState[18] holds the highlighted row, so UP from row 0 wraps to 4 and DOWN from 4
		// wraps back to 0.
		emu.tap(Emulator.UP);
		assertEquals(4, Game.stageState[18]);
		emu.tap(Emulator.DOWN);
		assertEquals(0, Game.stageState[18]);
		// SOFT_LEFT backs out to the title, state 2, and SELECT there comes back to the menu.
		emu.tap(Emulator.SOFT_LEFT);
		Games.waitState(2);
		emu.tap(Emulator.SELECT);
		Games.waitState(3);
	}

	@Test
	public void b_helpScrollsWithArrowsWhileThereIsMore() {
		Games.open(emu, 4);
		assertTrue((Game.stageState[3] & 0x40000) != 0);
		assertEquals(0, Game.stageState[15]);
		// The arrows are white pixels at x 236, at y 314 for down and y 40 for up, and at scroll 0
		// only the down arrow shows.
		assertEquals("down arrow", 0xFFFFFF, emu.pixel(236, 314));
		assertNotEquals("no up arrow", 0xFFFFFF, emu.pixel(236, 40));
		// Two taps more than the maximum in stageState[14] show that the scroll index stops there
		// instead of running past it.
		for (int i = 0; i < Game.stageState[14] + 2; i++)
			emu.tap(Emulator.DOWN);
		assertEquals(Game.stageState[14], Game.stageState[15]);
		assertEquals("up arrow", 0xFFFFFF, emu.pixel(236, 40));
		assertNotEquals("no down arrow", 0xFFFFFF, emu.pixel(236, 314));
		emu.tap(Emulator.UP);
		assertEquals(Game.stageState[14] - 1, Game.stageState[15]);
		emu.tap(Emulator.SOFT_LEFT);
		Games.waitState(3);
	}

	@Test
	public void c_aboutPagesFourLinesWithTheVersionAndLeavesOnTheSoftKey() {
		Games.open(emu, 7);
		assertTrue(new String(TextRenderer.textChars).contains("Version 1.0.0"));
		assertEquals(0, Game.stageState[15]);
		Emulator.waitUntil("second page", () -> Game.stageState[15] == 4, 6000);
		emu.tap(Emulator.SOFT_RIGHT);
		Games.waitState(3);
	}

	@Test
	public void d_exitAsksAndNoReturnsToTheMenu() {
		Games.open(emu, 8);
		// DOWN picks the second choice, which returns to the menu, and on the next visit SELECT on
		// the first choice ends the MIDlet.
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		Games.waitState(3);
		Games.open(emu, 8);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("MIDlet ended", emu::destroyed, 5000);
	}
}
