import static org.junit.Assert.assertEquals;

/** Starts the game in the emulator and waits on its screens. */
final class Games {
	static final String[] JAD = { "MIDlet-1: Program, , MainApp", "MIDlet-Name: Program", "MIDlet-Vendor: Program",
			"MIDlet-Version: 1.0.0", "MicroEdition-Profile: MIDP-2.0", "MicroEdition-Configuration: CLDC-1.1" };

	static Emulator start(String... extraJad) {
		String[] lines = new String[JAD.length + extraJad.length];
		System.arraycopy(JAD, 0, lines, 0, JAD.length);
		System.arraycopy(extraJad, 0, lines, JAD.length, extraJad.length);
		return Emulator.start("MainApp", Emulator.jad(lines));
	}

	/** Answers the sound prompt (FIRE: yes), skips the splashes and the title. */
	static Emulator toMenu(String... extraJad) {
		return toMenu(start(extraJad));
	}

	static Emulator toMenu(Emulator emu) {
		// States 10, 0, 1, 2 and 3 are the sound prompt, the splashes, the title and the main
		// menu.
		waitState(10);
		emu.tap(Emulator.SELECT);
		waitState(0);
		emu.tap(Emulator.SELECT);
		waitState(1);
		emu.tap(Emulator.SELECT);
		waitState(2);
		emu.tap(Emulator.SELECT);
		waitState(3);
		return emu;
	}

	/** Waits until the screen of the given state is laid out and takes keys. */
	static void waitState(int state) {
		// Screens below 13 also need bit 0 of stageState[3]. A tick above 1 means the loop has run
		// since the switch.
		Emulator.waitUntil("state " + state + " (now " + GameCanvas.state + ")", () -> GameCanvas.state == state
				&& (state >= 13 || Game.stageState != null && (Game.stageState[3] & 1) != 0) && TextRenderer.tick > 1, 10000);
	}

	/** A new game in slot 0 of an empty store: play at the start of the first stage. */
	static Emulator toPlay(String... extraJad) {
		Emulator emu = toMenu(extraJad);
		open(emu, 5);
		emu.tap(Emulator.SELECT);
		waitPlay();
		return emu;
	}

	static void waitPlay() {
		Emulator.waitUntil("playing", () -> GameCanvas.state == 13 && Game.playState == 1 && Game.player != null, 10000);
		Emulator.sleep(100);
	}

	/** Waits until the game loop has run n more ticks (a new track stalls it for a while). */
	static void ticks(int n) {
		int t0 = TextRenderer.tick;
		// A tick lower than the start means the counter was reset, as a new track does; count that
		// as done.
		Emulator.waitUntil("ticks", () -> TextRenderer.tick >= t0 + n || TextRenderer.tick < t0, 5000);
	}

	/** Holds a key for ms. */
	static void hold(Emulator emu, int key, long ms) {
		emu.press(key);
		Emulator.sleep(ms);
		emu.release(key);
		Emulator.sleep(150);
	}

	/** Waits for the next dialog and pages through it with FIRE until it closes. */
	static void closeDialog(Emulator emu) {
		Emulator.waitUntil("a dialog", () -> (Game.stateBits & 0x80) != 0, 5000);
		// At most 30 taps, so a dialog that never closes fails at the wait below.
		for (int i = 0; i < 30 && (Game.stateBits & 0x80) != 0; i++)
			emu.tap(Emulator.SELECT);
		Emulator.waitUntil("dialog closed", () -> (Game.stateBits & 0x80) == 0, 2000);
	}

	/** Opens the pause menu and the list of a tab. */
	static void menuTab(Emulator emu, int tab) {
		Emulator.waitUntil("cool-down over", () -> Game.cooldown <= 0, 3000);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil("pause menu", () -> Game.playState == 11, 2000);
		ticks(2);
		for (int i = 0; i < tab; i++)
			emu.tap(Emulator.DOWN);
		ticks(6);
		emu.tap(Emulator.SELECT);
	}

	/** From the first stage through its door into stage 155, past its start dialog. */
	static void toStage155(Emulator emu) {
		toStage155WithoutDialog(emu);
		closeDialog(emu);
	}

	static void toStage155WithoutDialog(Emulator emu) {
		place(300, 192);
		walkUntil(emu, Emulator.RIGHT, "stage 155", () -> Game.stageIdAt(6) == 155 && Game.playState == 1);
		waitPlay();
	}

	/** The active entity of a kind and type, or null. */
	static Entity find(int kind, int type) {
		// Slots 1 to 16 are searched; slot 0 is skipped. Flag 8 marks an active entity.
		for (int i = 1; i < 17; i++) {
			Entity e = (Entity) Game.entityList[i];
			if ((e.flags & 8) != 0 && e.kind == kind && e.defIndex == type)
				return e;
		}
		return null;
	}

	/** Puts the player at a map position (pixels). */
	static void place(int x, int y) {
		// Pixels become 8.8; the sleep lets the game run with the new position.
		Game.player.posX = x << 8;
		Game.player.posY = y << 8;
		Emulator.sleep(150);
	}

	/** Holds a key until cond holds. */
	static void walkUntil(Emulator emu, int key, String what, java.util.function.BooleanSupplier cond) {
		emu.press(key);
		try {
			Emulator.waitUntil(what, cond, 8000);
		} finally {
			emu.release(key);
			Emulator.sleep(150);
		}
	}

	static int x() {
		return Game.player.posX >> 8;
	}

	static int y() {
		return Game.player.posY >> 8;
	}

	/** Moves the main menu highlight to the entry that leads to state, and opens it. */
	static void open(Emulator emu, int state) {
		// stageState[18] is the highlighted entry; the bits of keyList above 8 name the state it
		// opens. The loop is bounded and the assert catches a miss.
		for (int i = 0; i < Game.keyList.length && (Game.keyList[Game.stageState[18]] >> 8) != state; i++)
			emu.tap(Emulator.DOWN);
		assertEquals(state, Game.keyList[Game.stageState[18]] >> 8);
		emu.tap(Emulator.SELECT);
		waitState(state);
	}
}
