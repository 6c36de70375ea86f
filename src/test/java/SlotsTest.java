/*
 * Exercises the slots screen, state 5, and the saved record in name order, restarting the MIDlet
 * between tests so that the screen is rebuilt from the record store. The store named save keeps
 * every slot in record 1, one block of Game.saveSize bytes per slot starting at offset 8, with bit
 * 0 of a block's first byte set while the slot is in use.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The save slots screen and the save block in the record store, across restarts of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotsTest {
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toMenu();
	}

	/**
	 * Opens the store with create set to false, so this throws if nothing has been saved yet.
	 */
	static byte[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	static void restartToSlots() {
		restart();
		Games.open(emu, 5);
	}

	/**
	 * close and restart reload the MIDlet, and Games.toMenu walks again from the sound prompt to
	 * the menu.
	 */
	static void restart() {
		emu.close();
		emu.restart();
		Games.toMenu(emu);
	}

	@Test
	public void a_newGameOnAnEmptySlotIsStoredAndPlayBegins() throws Exception {
		Games.open(emu, 5);
		// stageState[11] reads 0 while the store holds no valid block and 1 once slot 1 is written
		// in test b.
		assertEquals("no valid block yet", 0, Game.stageState[11]);
		// DOWN then UP shows that the highlight moves and comes back to slot 0 before SELECT
		// starts a new game.
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.UP);
		emu.tap(Emulator.SELECT);
		Games.waitPlay();
		assertEquals(154, Game.stageIdAt(6));
		byte[] record = stored();
		// Only the first three record bytes are compared with fixed values.
		assertArrayEquals(new byte[] { 1, 22, -127 }, new byte[] { record[0], record[1], record[2] });
		assertEquals(1, record[8] & 1);
		assertEquals(0, record[8 + Game.saveSize] & 1);
	}

	@Test
	public void b_usedAndEmptySlotsShowWhatTheyHold() {
		// a second game in slot 1: story row 1, options 2, 2h 5min played, half the progress
		Game.resetSaveState(2, 2 * 3600 + 5 * 60);
		// The edited block is handed to loadSaveState(1, 1) and written by rewriteSave, so the
		// restart finds it in slot 1.
		Game.saveState[8] = 1;
		Game.saveState[4] = 100;
		Game.saveState[1] = 2;
		Game.saveState[18] = 3;
		Game.loadSaveState(1, 1);
		Game.rewriteSave();
		restartToSlots();
		assertEquals(1, Game.stageState[11]);
		// Slot rows start at (36, 124) and are 24 pixels apart, and the checks sample the box at x
		// + 128, the check image 4 pixels inside it, a second box at x + 140 and the empty slot's
		// line at x + 42.
		int x = 36, y = 124;
		assertEquals("empty box of slot 0", 0x4D0000, emu.pixel(x + 128, y + 1));
		assertEquals("check image of slot 1", 0x00C800, emu.pixel(x + 128 + 4, y + 24 + 4));
		assertEquals("empty box of slot 1", 0x4D0000, emu.pixel(x + 140, y + 24 + 1));
		assertNotEquals("no box on the empty slot 2", 0x4D0000, emu.pixel(x + 128, y + 48 + 1));
		assertEquals("the empty line of slot 2", 0xFFFFFF, emu.pixel(x + 36 + 6, y + 48 + 4));
		emu.tap(Emulator.SOFT_LEFT);
		Games.waitState(3);
	}

	@Test
	public void c_continueLoadsTheSlotsGame() {
		// DOWN picks slot 1, whose story row gives stage 155, and the loaded player has 5 maximum
		// hit points.
		Games.open(emu, 5);
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		Games.waitPlay();
		assertEquals("the story row's stage", 155, Game.stageIdAt(6));
		assertEquals(5, Game.player.maxHp);
		assertEquals(3, Game.saveState[18]);
		// Play time continues from the stored 2 * 3600 + 5 * 60 = 7500 seconds.
		assertTrue(TextRenderer.readInt(Game.saveState, 27) >= 2 * 3600 + 5 * 60);
	}

	@Test
	public void d_aFinishedGameRestartsKeepingOptionsAndTime() {
		// Byte 32 set to 1 marks the game finished, so continuing starts over at stage 154 with
		// bytes 8 and 18 cleared, while byte 31 and play time are kept.
		Game.saveState[32] = 1;
		Game.loadSaveState(1, 1);
		Game.rewriteSave();
		restartToSlots();
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		Games.waitPlay();
		assertEquals(154, Game.stageIdAt(6));
		assertEquals(0, Game.saveState[8]);
		assertEquals(0, Game.saveState[18]);
		assertEquals(2, Game.saveState[31]);
		assertTrue(TextRenderer.readInt(Game.saveState, 27) >= 2 * 3600 + 5 * 60);
	}

	@Test
	public void e_deleteAsksFirstAndClearsOnlyOnYes() throws Exception {
		restartToSlots();
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.DOWN);
		// On the empty slot 2, '0' stays in state 5, while on slot 1 it opens the confirm screen,
		// state 6.
		emu.tap('0');
		assertEquals("0 on an empty slot does nothing", 5, GameCanvas.state);
		emu.tap(Emulator.UP);
		emu.tap('0');
		Games.waitState(6);
		// Taking the second choice keeps the slot, so bit 0 at slotOffset(1, 0, 8) is still set;
		// the first choice then clears it in memory and in the record, while slot 0's block stays
		// in use.
		emu.tap(Emulator.DOWN);
		emu.tap(Emulator.SELECT);
		Games.waitState(5);
		assertEquals(1, Game.slotOffset(1, 0, 8) & 1);
		emu.tap(Emulator.DOWN);
		emu.tap('0');
		Games.waitState(6);
		emu.tap(Emulator.SELECT);
		Games.waitState(5);
		assertEquals(0, Game.slotOffset(1, 0, 8) & 1);
		assertEquals(0, stored()[8 + Game.saveSize] & 1);
		assertEquals(1, stored()[8] & 1);
	}

	@Test
	public void f_aDamagedStoreGivesEmptySlotsAndVibrationOn() throws Exception {
		Game.vibration = 0;
		Game.rewriteSave();
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] record = store.getRecord(1);
		// Raising the byte at offset 20 of the record makes the store read as damaged after the
		// restart, so vibration falls back to 1 and no slot is valid.
		record[20]++;
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		restart();
		assertEquals(1, Game.vibration);
		Games.open(emu, 5);
		assertEquals(0, Game.stageState[11]);
		// Opening the slots screen must not change vibration again.
		assertEquals("still on with the slots shown", 1, Game.vibration);
	}
}
