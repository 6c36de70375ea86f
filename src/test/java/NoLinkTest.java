/*
 * With WAP-LINK set to NO, the link screen shows a grey image, FIRE neither leaves state 12 nor
 * makes a platform request, and SOFT_LEFT returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NoLinkTest {
	@Test
	public void withNoLinkTheScreenShowsTheNoLinkImageAndFireStays() {
		Emulator emu = Games.toMenu("WAP-LINK: NO");
		Games.open(emu, 12);
		assertEquals(0x5A5A5A, emu.pixel(120, 160));
		emu.tap(Emulator.SELECT);
		Emulator.sleep(300);
		assertEquals(12, GameCanvas.state);
		assertTrue(emu.platformRequests.isEmpty());
		emu.tap(Emulator.SOFT_LEFT);
		Games.waitState(3);
	}
}
