/*
 * Drives the first stage's dialogs through the emulator's key path and checks the game's statics
 * after each step. The tests share one emulator and run in name order, each starting where the
 * last stopped: test a leaves saveState[8] at 2, and test d expects the in-memory record store to
 * hold no save yet. The helpers wait for each dialog state before tapping, so no key lands early.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Events on the first stage: the guide (FIRE), a cold wind and a voice (on entry), the shop; save and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toPlay();
	}

	/**
	 * A dialog counts as open only when the id, bit 0x80 of stateBits and renderer state 34 all
	 * match.
	 */
	static boolean open(int dialog) {
		return TextRenderer.dialogId == dialog && (Game.stateBits & 0x80) != 0 && TextRenderer.state == 34;
	}

	static void talk(int dialog) {
		Games.place(204, 256);
		// Closing a dialog starts a cool-down, so waiting it out keeps this FIRE from falling
		// inside it.
		Emulator.waitUntil("cool-down over", () -> Game.cooldown <= 0, 3000);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("dialog " + dialog, () -> open(dialog), 3000);
	}

	@Test
	public void a_fireInAnActionZoneOpensItsDialogPagedByKeys() {
		// Story value 1 makes FIRE here open dialog 292; closing it sets 2, and with 2 the same
		// spot opens 296.
		Game.saveState[8] = 1;
		talk(292);
		assertEquals("the guide's portrait", 0, TextRenderer.speakerIndex);
		assertNotNull(Game.portraits[0]);
		assertTrue("play frozen", (Game.player.flags & 2) != 0 && (Game.stateBits & 0x10) != 0);
		assertEquals(2, TextRenderer.pageCount);
		// FIRE first shows page 0, and only then does DOWN turn it; two right soft keys close.
		emu.tap(Emulator.SELECT);
		assertEquals("FIRE reveals the page", 0, TextRenderer.page);
		emu.tap(Emulator.DOWN);
		assertEquals("then turns it", 1, TextRenderer.page);
		emu.tap(Emulator.SOFT_RIGHT);
		emu.tap(Emulator.SOFT_RIGHT);
		Emulator.waitUntil("closed", () -> (Game.stateBits & 0x80) == 0, 2000);
		assertEquals(0, Game.player.flags & 2);
		assertTrue("cool-down", Game.cooldown > 0);
		assertEquals("the story moved on", 2, Game.saveState[8]);

		talk(296);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil("cancel closes", () -> (Game.stateBits & 0x80) == 0, 2000);
	}

	@Test
	public void b_zonesAndTheStageStartTriggerOnEntryAndOneShotsPlayOnce() {
		Games.place(250, 192);
		Games.walkUntil(emu, Emulator.RIGHT, "cold wind", () -> open(293));
		Games.closeDialog(emu);
		Games.place(60, 330);
		Games.walkUntil(emu, Emulator.LEFT, "a voice", () -> open(295));
		Games.closeDialog(emu);
		// A second walk from the same spot must open nothing.
		Games.place(60, 330);
		Games.hold(emu, Emulator.LEFT, 600);
		Emulator.sleep(300);
		assertEquals("once per save", 0, Game.stateBits & 0x80);
		Games.toStage155WithoutDialog(emu);
		Emulator.waitUntil("stage start event", () -> open(294), 3000);
		Games.closeDialog(emu);
		Games.place(84, 192);
		Games.walkUntil(emu, Emulator.LEFT, "stage 154", () -> Game.stageIdAt(6) == 154 && Game.playState == 1);
		Games.waitPlay();
	}

	static void shop(int answerKey) {
		Games.place(144, 276);
		Emulator.waitUntil("cool-down over", () -> Game.cooldown <= 0, 3000);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("the shop", () -> open(272), 3000);
		// The shop text is the assertion message, so a failure prints what was shown.
		assertTrue(new String(TextRenderer.savedText), new String(TextRenderer.savedText).contains("costs 5§ coins"));
		toQuestion();
		emu.tap(answerKey);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("the answer", () -> TextRenderer.dialogArgs == 0x01000000, 2000);
	}

	@Test
	public void c_coinsPickedUpBuyAPotionInTheShopWhichRefusesOtherwise() {
		// Without coins LEFT gets selection 4; with the 5 coins of saveState[24], RIGHT also gets
		// 4 and keeps them, while LEFT gets 3, spends all 5 and adds a potion.
		shop(Emulator.LEFT);
		assertEquals("no coins: refused line", 4, TextRenderer.selection);
		Games.closeDialog(emu);
		assertEquals(0, Game.saveState[20]);

		Games.place(30, 227);
		Games.walkUntil(emu, Emulator.RIGHT, "the row of coins", () -> Game.saveState[24] == 5);
		shop(Emulator.RIGHT);
		assertEquals("no: refused", 4, TextRenderer.selection);
		Games.closeDialog(emu);
		assertEquals(5, Game.saveState[24]);

		shop(Emulator.LEFT);
		assertEquals("bought line", 3, TextRenderer.selection);
		Games.closeDialog(emu);
		assertEquals(0, Game.saveState[24]);
		assertEquals(1, Game.saveState[20]);
	}

	static int storedTime() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The stored time is the int at byte 8 + 27 of record 1.
		return TextRenderer.readInt(record, 8 + 27);
	}

	/** Turns the intro pages until the question shows. */
	static void toQuestion() {
		// Byte 1 of dialogArgs stays 0 until a question shows; six taps at most bound the loop.
		for (int i = 0; i < 6 && (TextRenderer.dialogArgs >> 8 & 0xFF) == 0; i++)
			emu.tap(Emulator.SELECT);
	}

	static void answer(int key) {
		Emulator.waitUntil("a question", () -> (TextRenderer.dialogArgs >> 8 & 0xFF) >= 1 && TextRenderer.state == 34, 3000);
		emu.tap(key);
		emu.tap(Emulator.SELECT);
	}

	@Test
	public void d_saveStoresTheSlotAndQuitLeavesWithOrWithoutSaving() throws Exception {
		assertEquals(0, storedTime());
		Games.menuTab(emu, 4);
		Emulator.waitUntil("save dialog", () -> open(280), 3000);
		toQuestion();
		answer(Emulator.LEFT);
		// storedTime throws checked exceptions, which a BooleanSupplier cannot, so a failure reads
		// as not yet saved.
		Emulator.waitUntil("saved to the record store", () -> {
			try {
				return storedTime() > 0;
			} catch (Exception e) {
				return false;
			}
		}, 3000);
		int saved = storedTime();
		Emulator.waitUntil("back in the pause menu", () -> (Game.stateBits & 0x80) == 0 && Game.playState == 11, 2000);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil("play goes on", () -> Game.playState == 1, 2000);

		Games.menuTab(emu, 5);
		Emulator.waitUntil("quit dialog", () -> open(278), 3000);
		toQuestion();
		// Two questions, answered LEFT then RIGHT; the unchanged stored time shows that this path
		// quits without writing the record.
		answer(Emulator.LEFT);
		answer(Emulator.RIGHT);
		Games.closeDialog(emu);
		Games.waitState(2);
		assertEquals("quit without saving", saved, storedTime());
	}

	@Test(timeout = 5000)
	public void e_aWordWiderThanTheRowBreaksAtTheWidth() {
		// Pausing first, then restoring both arrays in finally, keeps the game's own text
		// untouched by this layout check.
		GameCanvas.paused = true;
		Emulator.sleep(600);
		char[] chars = TextRenderer.textChars;
		int[] lines = TextRenderer.lineIndex;
		try {
			// 28 letters of 7 px, rows of 70 px: 9 + 9 + 9 on the first page, 1 on the second
			TextRenderer.setText("abcdefghijklmnopqrstuvwxyzab\0".toCharArray(), new int[] { 28 << 16 });
			assertEquals(2, TextRenderer.layoutSpanRows(null, 0, 0, 0, 70, 0, -1));
		} finally {
			TextRenderer.setText(chars, lines);
			GameCanvas.paused = false;
		}
	}
}
