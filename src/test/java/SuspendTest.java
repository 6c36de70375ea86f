/*
 * Checks both ways the MIDlet can be suspended: the canvas being hidden, and pauseApp followed by
 * resumeApp with the canvas still shown. Each time a suspend screen with white text on black
 * appears and the update count in stageState[24] stops. A key press clears bit 18 of
 * GameCanvas.flags and resumes the game, keeping the menu row.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SuspendTest {
	@Test
	public void hiddenCanvasPausesWithTheSuspendTextAndAKeyResumes() {
		Emulator emu = Games.toMenu();
		emu.tap(Emulator.DOWN);
		emu.suspend();
		assertTrue(GameCanvas.paused);
		emu.resume();
		Emulator.waitUntil("suspend screen", () -> emu.pixel(120, 160) == 0xFFFFFF && emu.pixel(5, 5) == 0, 3000);
		int updates = Game.stageState[24];
		Emulator.sleep(300);
		assertEquals("no updates while suspended", updates, Game.stageState[24]);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("resumed", () -> (GameCanvas.flags & 0x40000) == 0, 3000);
		assertEquals(3, GameCanvas.state);
		// The DOWN tapped before suspending moved the highlight to row 1, and that row must
		// survive the suspend.
		assertEquals(1, Game.stageState[18]);

		// the host pauses and resumes the MIDlet with the canvas still shown (a minimised window)
		emu.pauseApp();
		emu.resumeApp();
		Emulator.waitUntil("suspend screen again", () -> (GameCanvas.flags & 0x40000) != 0 && !GameCanvas.paused, 3000);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("resumed again", () -> (GameCanvas.flags & 0x40000) == 0, 3000);
		int updates2 = Game.stageState[24];
		Emulator.waitUntil("running", () -> Game.stageState[24] > updates2, 2000);
	}
}
