import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 155: the Shield and the Horn, picked up in the west room and chosen in the Weapons tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest {
	/**
	 * One emulator is shared and the tests run in name order; b_ starts where a_ left the stage.
	 */
	static Emulator emu;

	@BeforeClass
	public static void start() {
		emu = Games.toPlay();
		Games.toStage155(emu);
	}

	/** Walks down onto the pick-up at x of the bottom row, then chooses the weapon by keys. */
	static void takeAndChoose(int x, int weapon) {
		Games.place(x, 290);
		Games.walkUntil(emu, Emulator.DOWN, "weapon " + weapon, () -> Game.saveState[10 + weapon] == 1);
		assertEquals("owned", 1 << weapon, Game.saveState[0] & 1 << weapon);
		Games.menuTab(emu, 0);
		// Six ticks between taps outlast the menu's four-tick key repeat, and eight tries cover
		// every weapon row.
		for (int i = 0; i < 8 && (Game.menuState & 0xFF) != weapon; i++) {
			emu.tap(Emulator.DOWN);
			Games.ticks(6);
		}
		emu.tap(Emulator.SELECT);
		assertEquals(weapon, Game.saveState[5]);
		emu.tap(Emulator.SOFT_LEFT);
		emu.tap(Emulator.SOFT_LEFT);
		Emulator.waitUntil("play resumes", () -> Game.playState == 1, 2000);
	}

	@Test
	public void a_theShieldHeldUpPushesBackTheFoeItMeets() {
		takeAndChoose(120, 5);
		Games.place(200, 250);
		Entity lock = EntityTest.hold(Games.find(1, 2), 250, 250);
		int hp = lock.hp, x = lock.posX;
		// The farthest x reached is kept, to prove the player is pushed back once the shield meets
		// the foe.
		int[] reached = { 0 };
		Games.walkUntil(emu, Emulator.RIGHT, "the foe met", () -> {
			reached[0] = Math.max(reached[0], Games.x());
			return lock.mode == 5;
		});
		// Item records are nine bytes with the power at offset 4: index 49 for the shield.
		assertEquals("hit by the shield's power", hp - Game.itemBytes[5 * 9 + 4], lock.hp);
		assertTrue("the player steps back", Games.x() < reached[0]);
		Emulator.waitUntil("the foe pushed back", () -> lock.posX > x, 1000);
		// Byte 15 is the shield's stock, and using the shield leaves it at 1.
		assertEquals("no ammo", 1, Game.saveState[15]);
	}

	@Test
	public void b_theHornCallsEveryFoeWhichTurnsToThePlayer() {
		takeAndChoose(208, 6);
		// in the east room, once the lock enemy is dead: the shooter faces away from the player
		Games.place(492, 186);
		Emulator.waitUntil("shooter in view", () -> Games.find(1, 0) != null, 3000);
		Entity shooter = EntityTest.hold(Games.find(1, 0), 564, 186);
		// The shooter faces right, away from the player to its west, and its call flag is cleared
		// so that only the horn can set it.
		shooter.dir = 1;
		shooter.dirX = 1;
		shooter.dirY = 0;
		shooter.flags &= ~0x80;
		Games.hold(emu, Emulator.LEFT, 70);
		Games.ticks(20);
		emu.tap(Emulator.SELECT);
		Emulator.waitUntil("called", () -> (shooter.flags & 0x80) != 0, 2000);
		// Byte 16 is the horn's stock; its one call goes from 1 to 0.
		assertEquals("the horn's one call spent", 0, Game.saveState[16]);
		shooter.timer = 1;
		Emulator.waitUntil("turned to the player", () -> shooter.dir == 3, 2000);
		Emulator.waitUntil("and shoots", () -> Games.find(11, 1) != null, 3000);
	}
}
