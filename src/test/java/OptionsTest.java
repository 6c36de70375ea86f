/*
 * Toggles sound and vibration on the options screen and checks that music playback follows the
 * sound setting and the # key, then restarts the MIDlet to show that the vibration setting comes
 * back from the record store.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

public class OptionsTest {
	@Test
	public void soundAndVibrationToggleAndVibrationIsStored() {
		Emulator emu = Games.toMenu();
		assertEquals(1, Game.pendingTrack);
		assertEquals(Player.STARTED, DisplayHelper.player.getState());
		Games.open(emu, 11);
		emu.tap(Emulator.RIGHT);
		assertTrue(DisplayHelper.isSoundOff());
		assertNull("music stopped", DisplayHelper.player);
		// While sound is off, # must not create a player.
		emu.tap(Emulator.POUND);
		assertNull("no music while sound is off", DisplayHelper.player);
		emu.tap(Emulator.LEFT);
		Emulator.waitUntil("music again", () -> DisplayHelper.player != null, 3000);
		Games.ticks(3);
		Player before = DisplayHelper.player;
		emu.tap(Emulator.POUND);
		// Comparing with the earlier player shows that # replaced the track rather than leaving it
		// playing.
		Emulator.waitUntil("# restarts the track", () -> DisplayHelper.player != before && DisplayHelper.player != null, 3000);
		Games.ticks(3);

		assertEquals(1, Game.vibration);
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.RIGHT);
		assertEquals(0, Game.vibration);
		emu.tap(Emulator.SOFT_LEFT);
		Games.waitState(3);

		emu.close();
		// Setting vibration back to 1 before the restart means only the stored value can make it
		// read 0 afterwards.
		Game.vibration = 1;
		emu.restart();
		Games.waitState(10);
		assertEquals("vibration off read back from the record store", 0, Game.vibration);
	}
}
