/*
 * Follows start-up from the sound prompt, state 10, where FIRE leaves sound on, through states 0
 * and 1 to the title, state 2. There # shows the JAD's MIDlet-Version as 01.00.00 until it hides
 * after 48 ticks, and FIRE reaches the menu, state 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void promptSplashesAndTitleLeadToTheMenu() {
		Emulator emu = Games.start();
		Games.waitState(10);
		emu.tap(Emulator.SELECT);
		assertFalse(DisplayHelper.isSoundOff());
		Games.waitState(0);
		Games.waitState(1);
		Games.waitState(2);
		assertNotNull(Game.titleImage);
		assertTrue(Sprite.getAnim(Game.loadingScreen) == 0);
		emu.tap(Emulator.POUND);
		Emulator.waitUntil(() -> (Game.stageState[3] & 0x1000000) != 0, 2000);
		assertEquals("01.00.00", new String(Game.titleText, 0, 8));
		Emulator.waitUntil("version hidden after 48 ticks", () -> (Game.stageState[3] & 0x1000000) == 0, 6000);
		emu.tap(Emulator.SELECT);
		Games.waitState(3);
	}
}
