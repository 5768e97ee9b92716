/*
 * Drives two battles through the game canvas by setting its static fields, calling its private
 * startBattle and pressing keys, then checks the values the battle leaves behind. The tests run in
 * name order on one game. The second test reuses the canvas and party that the first leaves in
 * place. turn() sends a key sequence only once battlePhase is 0 or 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Battles driven by keys: spells, items, healing, the enemy's turn, victory and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {
	private static void battle(final int enemy) {
		// The second byte argument is 1 in both tests; the enemy id is the only thing that varies.
		call("startBattle", new Class[] { byte.class, byte.class },
				new Object[] { Byte.valueOf((byte) enemy), Byte.valueOf((byte) 1) });
		waitFor("the battle", screen(2));
	}

	private static void turn(final int[] keys) {
		waitFor("a turn", new Condition() {
			public boolean holds() {
				// Phase 4 also ends the wait, so the loops at the end of each test keep going
				// instead of timing out after 20 seconds once the battle is over.
				return intOf("battlePhase") == 0 || intOf("battlePhase") == 4;
			}
		});
		for (int i = 0; i < keys.length; ++i) {
			press(keys[i]);
		}
	}

	@Test
	public void a_spellsItemsAndVictory() {
		newGameAfterOpening();
		set("partyCount", Byte.valueOf((byte) 2));
		set("random", new Random(6));
		// Two of item 20 let one be used later and leave one, as checked after the item turn.
		itemCounts()[20] = 2;
		stats()[30] = 20;
		battle(1);
		// Slot 22 is set to 200 after the battle starts, so the enemy survives the spell turns and
		// its drop can be measured.
		stats()[22] = 200;
		stats()[25] = 0;
		turn(new int[] { DOWN, FIRE, FIRE });
		// The first spell takes 10 from slot 4, which started at 20.
		assertEquals(20 - 10, stats()[4]);
		final int enemyHp = stats()[22];
		final int partyHp = stats()[2] + stats()[12];
		turn(new int[] { DOWN, FIRE, FIRE });
		assertEquals(42 - 10, stats()[14]);
		assertTrue(stats()[22] < enemyHp);
		assertTrue(stats()[2] + stats()[12] < partyHp);
		// From 5, the item should raise slot 2 by 10 to 15 and take item 20 from 2 down to 1.
		stats()[2] = 5;
		turn(new int[] { LEFT, FIRE, FIRE, FIRE });
		assertEquals(15, stats()[2]);
		assertEquals(1, itemCounts()[20]);
		turn(new int[] { DOWN, FIRE, DOWN, FIRE, FIRE });
		// The check accepts 20 or 21: 15 + 30 / 5 = 21, and one below it.
		assertTrue(stats()[2] >= 15 + 30 / 5 - 1 && stats()[2] <= 15 + 30 / 5);
		// Slot 14 is now 42 - 15 = 27: the second spell cost 5 more on top of the first 10.
		assertEquals(42 - 15, stats()[14]);
		final int money = intOf("money");
		while (intOf("battlePhase") != 4) {
			turn(new int[] { FIRE });
		}
		assertEquals(0, intOf("battleResult"));
		assertEquals(2, stats()[0]);
		assertEquals(stats()[1], stats()[2]);
		// 660 / 320 is 2 in integer division, so the reward adds 2 to money.
		assertEquals(money + 660 / 320, intOf("money"));
		assertEquals("林俊杰升级", ((String[]) get("resultLines"))[1]);
		press(FIRE);
		// FIRE on the result screen returns to the field (screen 1) with lastBattleId recorded as
		// 1, the enemy passed to battle(1).
		assertEquals(1, intOf("screenId"));
		assertEquals(1, intOf("lastBattleId"));
	}

	@Test
	public void b_defeatReturnsToTheFieldAlive() {
		battle(30);
		stats()[2] = 1;
		stats()[12] = 1;
		// The loop watches screenId rather than battlePhase, because a defeat has to leave the
		// battle screen.
		while (intOf("screenId") == 2) {
			turn(new int[] { FIRE });
		}
		assertEquals(1, intOf("battleResult"));
		assertEquals(1, intOf("screenId"));
		// Both slots end at 1 again rather than 0 after the defeat.
		assertTrue(stats()[2] == 1 && stats()[12] == 1);
	}
}
