/*
 * Drives the pause menu during play on one game started by Games.toPlay, with tests run in name
 * order, each one returning to play state 1 before the next. Helpers read Game.menuState as packed
 * fields: the tab in bits 20 to 23, the list row in the low byte, and bit 28 set while a tab's
 * list is open. Tests write saveState bytes directly to give weapons, items and hit points, and
 * later tests rely on counts left by earlier ones.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu in play: tabs weapons, items, key items, options, save, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toPlay();
	}

	/**
	 * 0xF00000 keeps bits 20 to 23, so a menuState of 0x300005 gives tab 3.
	 */
	static int tab() {
		return (Game.menuState & 0xF00000) >> 20;
	}

	/**
	 * Only the low byte counts, so 0x300005 gives row 5.
	 */
	static int row() {
		return Game.menuState & 0xFF;
	}

	static boolean inList() {
		return (Game.menuState & 0x10000000) != 0;
	}

	/** An arrow held in the menu acts every four ticks: press it until it has acted once. */
	static void key(int key) {
		// Waiting until the cool-down ends first means the rise in Game.cooldown seen next comes
		// from this press and not from an earlier one.
		Emulator.waitUntil("cool-down over", () -> Game.cooldown <= 0, 2000);
		emu.press(key);
		// Releasing as soon as the cool-down starts stops a held key from acting a second time
		// four ticks later.
		Emulator.waitUntil("the menu took the key", () -> Game.cooldown > 0, 1000);
		emu.release(key);
		Emulator.sleep(100);
	}

	static void openMenu(int key) {
		Emulator.waitUntil("cool-down over", () -> Game.cooldown <= 0, 3000);
		emu.tap(key);
		// The wait needs both play state 11 and bit 27 of menuState before any keys are sent to
		// the menu.
		Emulator.waitUntil("pause menu", () -> Game.playState == 11 && (Game.menuState & 0x8000000) != 0, 2000);
	}

	static void toTab(int tab) {
		// Each step moves down one tab and the loop never moves up, so the target must not be
		// above the current tab.
		while (tab() < tab)
			key(Emulator.DOWN);
		assertEquals(tab, tab());
	}

	/** The hit-point frame's outline shows every 16 ticks. */
	static void frameColour(int rgb) {
		// Pixel (3, 5) lies on the outline, and because the outline shows only every 16 ticks the
		// colour is polled for up to 4 seconds.
		Emulator.waitUntil("hit-point frame " + Integer.toHexString(rgb), () -> emu.pixel(3, 5) == rgb, 4000);
	}

	@Test
	public void a_openShowsTheHitPointsAndTheKeysCloseIt() {
		// The '0' key opens the menu as SOFT_LEFT does, and bits 16 to 19 read 6 right after it
		// opens.
		openMenu('0');
		assertEquals(6, (Game.menuState & 0xF0000) >> 16);
		frameColour(0x00FF00);
		// Hit points are a short at offset 2 of saveState: the frame goes from green to yellow at
		// 2 and to red at 1, and writing 3 afterwards restores the player.
		TextRenderer.writeShort(Game.saveState, 2, (short) 2);
		frameColour(0xFFFF00);
		TextRenderer.writeShort(Game.saveState, 2, (short) 1);
		frameColour(0xFF0000);
		TextRenderer.writeShort(Game.saveState, 2, (short) 3);
		emu.tap(Emulator.SELECT);
		assertTrue(inList());
		// The first SOFT_LEFT only leaves the list, and the menu stays open in state 11 until '0'
		// closes it.
		emu.tap(Emulator.SOFT_LEFT);
		assertFalse("first the list", inList());
		assertEquals(11, Game.playState);
		emu.tap('0');
		Emulator.waitUntil("play resumes", () -> Game.playState == 1, 2000);
		int x = Games.x();
		// Walking right after the menu closes shows that play input works again.
		Games.hold(emu, Emulator.RIGHT, 300);
		assertTrue(Games.x() > x);
	}

	@Test
	public void b_listsShowOwnedWeaponsAndHeldItemsAndScroll() {
		// 0xFF in saveState[0] sets every weapon-owned bit, and bytes 10 to 17 give each weapon a
		// count of 1, so rows 0 to 7 list weapons.
		Game.saveState[0] = (byte) 0xFF;
		for (int i = 10; i < 18; i++)
			Game.saveState[i] = 1;
		// Row n shows the count in byte 10 + n, so byte 18 fills row 8 and byte 20 fills row 10,
		// while byte 19, which the test leaves unset, makes DOWN skip row 9.
		Game.saveState[18] = 2;
		Game.saveState[20] = 1;
		openMenu(Emulator.SOFT_LEFT);
		emu.tap(Emulator.SELECT);
		assertEquals(0, row());
		for (int i = 0; i < 7; i++)
			key(Emulator.DOWN);
		assertEquals(7, row());
		// Eight rows fit on screen: rows 0 to 7 keep scroll 0, and row 8 scrolls the list by one.
		assertEquals(0, Game.menuScroll);
		key(Emulator.DOWN);
		assertEquals("the held arrows", 8, row());
		assertEquals("scrolled", 1, Game.menuScroll);
		key(Emulator.DOWN);
		assertEquals("the charges are not held", 10, row());
		key(Emulator.DOWN);
		// On the last held row, DOWN keeps the highlight in place instead of wrapping.
		assertEquals("the end of the list", 10, row());
		emu.tap(Emulator.SOFT_LEFT);
		// The first SOFT_LEFT leaves the list and the second closes the menu.
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> Game.playState == 1, 2000);
	}

	@Test
	public void c_fireSelectsAWeaponOrTheQuickItem() {
		// Only weapons 0 and 2 are owned now (bits 1 | 4), so one DOWN from row 0 skips row 1 and
		// lands on row 2.
		Game.saveState[0] = 1 | 4;
		openMenu(Emulator.SOFT_LEFT);
		emu.tap(Emulator.SELECT);
		key(Emulator.DOWN);
		assertEquals(2, row());
		emu.tap(Emulator.SELECT);
		// Selecting writes the row into saveState[5] and the player's weapon and sets bit 0 of
		// menuFlags, and the next SELECT acknowledges this and leaves the list.
		assertEquals(2, Game.saveState[5]);
		assertEquals(2, Game.player.weapon);
		assertEquals("confirmed", 1, Game.menuFlags & 1);
		emu.tap(Emulator.SELECT);
		assertFalse("confirmed: back to the tabs", inList());
		emu.tap(Emulator.SELECT);
		// With byte 18 still 2 from the previous test, the three steps go from row 0 to 2, then 8,
		// then 10.
		key(Emulator.DOWN);
		key(Emulator.DOWN);
		key(Emulator.DOWN);
		assertEquals("the potion", 10, row());
		emu.tap(Emulator.SELECT);
		// The chosen item is stored as the quick item in saveState[25].
		assertEquals(10, Game.saveState[25]);
		emu.tap(Emulator.SELECT);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> Game.playState == 1, 2000);
	}

	@Test
	public void d_itemsHealAndRefuseAndKeyItemsAreListed() {
		// Hit points at 1 leave room for a potion to heal, and byte 21 adds a key item that tab 2
		// lists.
		TextRenderer.writeShort(Game.saveState, 2, (short) 1);
		Game.saveState[21] = 1;
		openMenu(Emulator.SOFT_LEFT);
		toTab(1);
		emu.tap(Emulator.SELECT);
		key(Emulator.DOWN);
		assertEquals(10, row());
		emu.tap(Emulator.SELECT);
		// The potion raises the short at offset 2 from 1 to 3 and takes byte 20 from 1 to 0.
		assertEquals("healed", 3, TextRenderer.readShort(Game.saveState, 2));
		assertEquals("a potion spent", 0, Game.saveState[20]);
		assertEquals(1, Game.menuFlags & 1);
		emu.tap(Emulator.SELECT);
		// Restocking a potion while hit points are 3 tests refusal: bit 1 of menuFlags is set and
		// the count stays at 1.
		Game.saveState[20] = 1;
		emu.tap(Emulator.SELECT);
		key(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		assertEquals("full: refused", 2, Game.menuFlags & 2);
		assertEquals(1, Game.saveState[20]);
		emu.tap(Emulator.SELECT);
		emu.tap(Emulator.SOFT_LEFT);
		toTab(2);
		emu.tap(Emulator.SELECT);
		// Key items begin at row 11, the entry for byte 21.
		assertEquals("the old key", 11, row());
		emu.tap(Emulator.SOFT_LEFT);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> Game.playState == 1, 2000);
	}

	@Test
	public void e_optionsToggleSoundAndVibration() {
		openMenu(Emulator.SOFT_LEFT);
		toTab(3);
		emu.tap(Emulator.SELECT);
		// Tab 3's list starts on row 1, sound, where RIGHT turns sound off and LEFT on, and row 2
		// below it is vibration.
		assertEquals(1, row());
		key(Emulator.RIGHT);
		assertTrue(DisplayHelper.isSoundOff());
		key(Emulator.LEFT);
		assertFalse(DisplayHelper.isSoundOff());
		key(Emulator.DOWN);
		assertEquals(2, row());
		key(Emulator.RIGHT);
		assertEquals(0, Game.vibration);
		emu.tap(Emulator.SELECT);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> Game.playState == 1, 2000);
	}

	@Test
	public void f_saveAndQuitTabsOpenTheirDialogsAndTheStoryCanSendSaveInstead() {
		// Tabs 4 and 5 open dialogs 280 and 278 over the menu, SOFT_LEFT closes each, and one more
		// SOFT_LEFT closes the menu.
		openMenu(Emulator.SOFT_LEFT);
		toTab(4);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("save dialog", () -> TextRenderer.dialogId == 280 && (Game.stateBits & 0x80) != 0, 3000);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> (Game.stateBits & 0x80) == 0, 2000);
		toTab(5);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("quit dialog", () -> TextRenderer.dialogId == 278 && (Game.stateBits & 0x80) != 0, 3000);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> (Game.stateBits & 0x80) == 0, 2000);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil(() -> Game.playState == 1, 2000);

		// Setting bit 9 in the fourth value of the current story row's eight-value record makes
		// SOFT_LEFT in play open the save dialog directly, so play state stays 1 instead of going
		// to 11.
		Game.ruleTable[Game.saveState[8] * 8 + 3] |= 0x200;
		Emulator.waitUntil("cool-down over", () -> Game.cooldown <= 0, 3000);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil("save dialog instead", () -> TextRenderer.dialogId == 280 && (Game.stateBits & 0x80) != 0, 3000);
		assertEquals(1, Game.playState);
	}
}
