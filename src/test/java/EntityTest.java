/*
 * Checks stage 155's entities through key taps and direct edits of the game's statics. The tests
 * share one emulator set up on stage 155 and run in name order, so f runs between e and g, and
 * later tests rely on earlier state: g expects the lock enemy that c killed to stay dead, and i
 * sets story row 8 back to bring the shooter back. hold, settle and touchShooter set up each hit
 * so a wait has one cause.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 155: objects and a lock enemy in the west room, a shooter behind the gate in the east room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EntityTest {
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toPlay();
		Games.toStage155(emu);
	}

	@Test
	public void a_roomsInViewSpawnAndLeaveKeepingTheirTrack() {
		// find(1, 2) is the lock enemy, find(3, 0) the chest and find(1, 0) the shooter.
		Entity lock = Games.find(1, 2);
		assertNotNull(lock);
		assertNotNull("chest", Games.find(3, 0));
		assertNull("the east room is out of view", Games.find(1, 0));
		int track = lock.trackSlot;
		// 1 hit point is a value the track must keep while the entity is gone; trackState holds it
		// in its upper 16 bits.
		lock.hp = 1;
		Games.place(700, 192);
		Emulator.waitUntil("west room left", () -> Games.find(1, 2) == null && Games.find(3, 0) == null, 3000);
		assertNotNull("shooter in view", Games.find(1, 0));
		assertEquals("hit points kept in the track", 1, Game.trackState[track] >> 16);
		int x = Game.trackX[track], y = Game.trackY[track];
		Games.place(84, 192);
		Emulator.waitUntil("lock enemy back", () -> Games.find(1, 2) != null, 3000);
		Entity back = Games.find(1, 2);
		assertEquals(1, back.hp);
		// Entity positions are 8.8 fixed, so >> 8 gives pixels to compare with the track's,
		// allowing 2 px of drift.
		assertTrue(Math.abs((back.posX >> 8) - x) <= 2 && Math.abs((back.posY >> 8) - y) <= 2);
	}

	/** Stops an entity where it is for the next hits. */
	static Entity hold(Entity e, int x, int y) {
		// Pixels go in as 8.8 fixed; mode 0 and a long timer are what this helper uses to keep the
		// entity in place.
		e.posX = x << 8;
		e.posY = y << 8;
		e.mode = 0;
		e.timer = 10000;
		return e;
	}

	static void face(int key) {
		Games.hold(emu, key, 70);
	}

	@Test
	public void b_fireSwingsTheWeaponHurtsTheEnemyAndSpendsAmmo() {
		Games.place(200, 200);
		face(Emulator.RIGHT);
		Entity lock = hold(Games.find(1, 2), Games.x() + 22, Games.y());
		lock.hp = 5;
		emu.tap(Emulator.SELECT);
		// Damage is byte 4 of item 0 in itemBytes, nine bytes an item: with a power of 2, hp 5
		// drops to 3.
		Emulator.waitUntil("hit by the sword's power", () -> lock.hp == 5 - Game.itemBytes[0 * 9 + 4], 2000);
		assertTrue("stunned or knocked back", lock.mode == 5 || lock.mode == 2);

		// Bit 4 of saveState[0] owns the bow, saveState[12] counts arrows and weapon 2 selects the
		// bow; a shot spends one arrow unless bit 2 of saveState[31] is set.
		Game.saveState[0] |= 4;
		Game.saveState[12] = 3;
		Game.saveState[5] = 2;
		Game.player.weapon = 2;
		Games.place(100, 300);
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		assertEquals("an arrow spent", 2, Game.saveState[12]);
		Games.ticks(20);
		Game.saveState[31] |= 2;
		emu.tap(Emulator.SELECT);
		assertEquals("option bit 2: no ammo spent", 2, Game.saveState[12]);
		Game.saveState[31] &= ~2;
		Game.saveState[5] = 0;
		Game.player.weapon = 0;
	}

	@Test
	public void c_aPushedBlockSlidesAndKillsTheLockEnemyWhichOpensTheGate() {
		Entity block = Games.find(3, 1);
		Games.place(120, 287);
		Games.hold(emu, Emulator.RIGHT, 500);
		int x = block.posX;
		// Story value 2 lets the lock enemy's death raise it to 3, as the last check asserts.
		Entity lock = hold(Games.find(1, 2), (block.posX >> 8) + 40, 287);
		Game.saveState[8] = 2;
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("block slid right", () -> block.mode == 12 || block.posX > x, 2000);
		Emulator.waitUntil("block stopped", () -> block.mode == 0, 4000);
		// 72 << 8 is three 24 px tiles in 8.8 fixed, 18432.
		assertEquals("three tiles", x + (72 << 8), block.posX);
		Emulator.waitUntil("lock enemy dead", () -> Games.find(1, 2) == null, 4000);
		// Cell 7 * 32 + 15 is row 7, column 15 of a 32-wide grid; its low two bits are 0 once the
		// gate is open.
		assertEquals("gate open", 0, TextRenderer.cellGrid[7 * 32 + 15] & 3);
		assertEquals("story row 2 moved on by the kill", 3, Game.saveState[8]);
	}

	@Test
	public void d_theChestNeedsItsKey() {
		Entity chest = Games.find(3, 0);
		Games.place(156, 160);
		Games.walkUntil(emu, Emulator.UP, "blocked by the chest", () -> Games.y() < 130);
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		// Without the key in saveState[21] FIRE opens dialog 290 and the chest keeps anim 0; with
		// it, the anim turns 1.
		Emulator.waitUntil("locked", () -> TextRenderer.dialogId == 290 && (Game.stateBits & 0x80) != 0, 3000);
		Games.closeDialog(emu);
		assertEquals(0, Sprite.getAnim(chest));
		Game.saveState[21] = 1;
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("opened", () -> Sprite.getAnim(chest) == 1, 2000);
		Game.saveState[21] = 0;
	}

	@Test
	public void e_theShooterSeesThePlayerAndItsArrowHurts() {
		Games.place(492, 186);
		Emulator.waitUntil("shooter in view", () -> Games.find(1, 0) != null, 3000);
		Entity shooter = Games.find(1, 0);
		// the shooter stands facing left on its tile row; the player steps into its line of sight
		hold(shooter, 564, 186).timer = 5;
		shooter.dir = 3;
		shooter.dirX = -1;
		shooter.dirY = 0;
		Games.place(492, 186);
		short hp = hp();
		// The arrow is find(11, 1); shooter.count is 1 while it flies and 0 again once it is gone.
		Emulator.waitUntil("an arrow flies", () -> Games.find(11, 1) != null, 5000);
		assertTrue("alerted", (shooter.flags & 0x80) != 0);
		assertEquals(1, shooter.count);
		Emulator.waitUntil("hit by the arrow", () -> hp() < hp, 5000);
		Emulator.waitUntil("the owner may shoot again", () -> shooter.count == 0, 2000);
	}

	@Test
	public void g_walkingOverPickUpsCollectsThemAndTheKeyIsRemembered() {
		settle();
		// Dropping the bow bit and the arrows lets the first pick-up show both set again.
		Game.saveState[0] = 1;
		Game.saveState[12] = 0;
		Games.place(120, 160);
		Games.walkUntil(emu, Emulator.UP, "arrows", () -> Game.saveState[12] == 1);
		assertEquals("the bow is owned again", 4, Game.saveState[0] & 4);
		Games.place(208, 160);
		Games.walkUntil(emu, Emulator.UP, "a potion", () -> Game.saveState[20] == 1);
		assertEquals("the counter shows it", 1, Game.itemCount);
		Games.place(288, 160);
		Games.walkUntil(emu, Emulator.UP, "the hammer", () -> Game.saveState[13] == 1);
		assertEquals(8, Game.saveState[0] & 8);
		Games.place(72, 160);
		Games.walkUntil(emu, Emulator.UP, "charges", () -> Game.saveState[19] == 1);
		Games.place(248, 300);
		Games.walkUntil(emu, Emulator.UP, "the key", () -> Game.saveState[21] == 1);
		Emulator.waitUntil("first key dialog", () -> TextRenderer.dialogId == 339 && (Game.stateBits & 0x80) != 0, 3000);
		Games.closeDialog(emu);
		assertEquals("story row 3 moved on by the key", 4, Game.saveState[8]);

		// The round trip respawns stage 155 and shows what stays: key and lock enemy gone, gate
		// open, and story row 4 setting pendingTrack to 4 and hiding the shooter.
		Games.place(84, 192);
		Games.walkUntil(emu, Emulator.LEFT, "stage 154", () -> Game.stageIdAt(6) == 154 && Game.playState == 1);
		Games.waitPlay();
		Games.toStage155WithoutDialog(emu);
		assertNull("the key stays taken", Games.find(3, 4));
		assertNull("the lock enemy stays dead", Games.find(1, 2));
		assertNotNull("the arrows are back", Games.find(3, 2));
		assertEquals("the gate stays open", 0, TextRenderer.cellGrid[7 * 32 + 15] & 3);
		assertEquals("the story row's link changed the stage's track", 4, Game.pendingTrack);
		Games.place(600, 191);
		Emulator.sleep(500);
		assertNull("the story hid the shooter", Games.find(1, 0));
	}

	@Test
	public void h_arrowsRefillTheEmptyBowFromTheItemsTabOrAsTheQuickItem() {
		Game.saveState[5] = 2;
		Game.player.weapon = 2;
		Games.place(328, 160);
		Games.walkUntil(emu, Emulator.UP, "arrows", () -> Game.saveState[18] == 1);
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		assertEquals("the bow's one arrow spent", 0, Game.saveState[12]);
		Games.menuTab(emu, 1);
		assertEquals("the arrows", 8, Game.menuState & 0xFF);
		emu.tap(Emulator.SELECT);
		assertEquals("the item's value", 10, Game.saveState[12]);
		assertEquals("the hammer's slot kept", 1, Game.saveState[13]);
		assertEquals(0, Game.saveState[18]);
		emu.tap(Emulator.SOFT_LEFT);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil("play resumes", () -> Game.playState == 1, 2000);

		// arrows picked up on the next visit, chosen as the quick item, the bow shot empty
		Game.saveState[18] = 1;
		// With an empty bow and quick item 8, FIRE refills to 10 and spends one, leaving 9, and
		// saveState[25] becomes 15.
		Game.saveState[25] = 8;
		Game.saveState[12] = 0;
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		assertEquals("refilled, then one spent", 9, Game.saveState[12]);
		assertEquals(1, Game.saveState[13]);
		assertEquals("none left", 15, Game.saveState[25]);
		Game.saveState[5] = 0;
		Game.player.weapon = 0;
	}

	/** Waits until the player is no longer hurt or knocked back. */
	static void settle() {
		Emulator.waitUntil("player can be hurt again", () -> (Game.player.flags & 0x60) == 0 && Game.player.mode != 5, 3000);
		Emulator.sleep(200);
	}

	static void touchShooter() {
		settle();
		// The shooter is held 6 px right of the player so they touch.
		Games.place(470, 191);
		hold(Games.find(1, 0), 476, 191);
	}

	static short hp() {
		// Hit points are the short at byte 2 of saveState.
		return TextRenderer.readShort(Game.saveState, 2);
	}

	/**
	 * From 3 hp a touch gives 2 with knockback but no blink flag 0x4000; at 1 it blinks; the next
	 * touch reaches 0 and the potion set as quick item heals back to 3.
	 */
	@Test
	public void f_aTouchHurtsWithKnockbackAndThePotionHealsAtZero() {
		TextRenderer.writeShort(Game.saveState, 2, (short) 3);
		touchShooter();
		Emulator.waitUntil("hurt", () -> hp() == 2, 2000);
		Emulator.waitUntil("knocked back", () -> Game.player.mode == 5 && (Game.player.flags & 0x40) != 0, 1000);
		assertEquals(0, Game.player.flags & 0x4000);
		touchShooter();
		Emulator.waitUntil("hurt again", () -> hp() == 1, 2000);
		Emulator.waitUntil("blinks at half", () -> (Game.player.flags & 0x4000) != 0, 1000);
		Game.saveState[20] = 1;
		Game.saveState[25] = 10;
		touchShooter();
		Emulator.waitUntil("healed by the quick item", () -> hp() == 3, 3000);
		assertEquals(0, Game.saveState[20]);
		assertEquals(15, Game.saveState[25]);
	}

	@Test
	public void i_atZeroThePlayerFallsAndPlayResumesFromTheSave() {
		// back to story row 3, where the shooter is still about
		Game.saveState[8] = 3;
		Games.place(84, 192);
		Games.walkUntil(emu, Emulator.LEFT, "stage 154", () -> Game.stageIdAt(6) == 154 && Game.playState == 1);
		Games.waitPlay();
		Games.toStage155WithoutDialog(emu);
		Games.place(600, 191);
		Emulator.waitUntil("shooter in view", () -> Games.find(1, 0) != null, 3000);
		// The time read before the fall must not be higher than the one after play resumes from
		// the save.
		int time = TextRenderer.readInt(Game.saveState, 27);
		TextRenderer.writeShort(Game.saveState, 2, (short) 1);
		touchShooter();
		Emulator.waitUntil("fallen", () -> Game.player.mode == 3, 3000);
		Emulator.waitUntil("game over", () -> TextRenderer.dialogId == 291 && (Game.stateBits & 0x80) != 0, 5000);
		Games.closeDialog(emu);
		Emulator.waitUntil("back at the saved stage", () -> Game.stageIdAt(6) == 154 && Game.playState == 1, 5000);
		assertEquals(3, hp());
		assertEquals(0, Game.saveState[8]);
		assertTrue(TextRenderer.readInt(Game.saveState, 27) >= time);
	}
}
