/*
 * Builds the main menu with a WAP-LINK line in the JAD, opens the link screen, and checks that
 * FIRE hands the URL to the platform and that the MIDlet ends once the canvas comes back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LinkTest {
	@Test
	public void theLinkEntryOpensTheUrlAndEndsTheMidlet() {
		Emulator emu = Games.toMenu("WAP-LINK: http://localhost:8080/");
		// Games.open reads the high byte of each entry as the state it leads to, so 3081 >> 8 =
		// 12, the link screen, is the second entry.
		assertArrayEquals(new short[] { 1284, 3081, 1029, 2822, 2056 }, Game.keyList);
		Games.open(emu, 12);
		assertEquals(160, Game.linkImage.images[0].getWidth());
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("platformRequest", () -> !emu.platformRequests.isEmpty(), 5000);
		assertEquals("http://localhost:8080/", emu.platformRequests.get(0));
		emu.hideCanvas();
		emu.showCanvas();
		Emulator.waitUntil("MIDlet ended", emu::destroyed, 5000);
	}
}
