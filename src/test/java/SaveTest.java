/*
 * Saves and continues through the main menu, then plays levels 1 to 6, in name order on one game.
 * The manual save test saves, changes a stat and a tile, then continues and expects the saved
 * values back. The next test autosaves with 101 and expects Continue to open level 1 at its start.
 * The last one walks the same path on each level and presses FIRE through the exit's dialogue
 * until the main menu returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saves, Continue, and levels 1 to 6 in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameDriver {
	@Test
	public void a_continueLoadsAManualSave() {
		newGameAfterOpening();
		press(FIRE);
		press(FIRE, 4);
		waitFor("the elder's gifts", command(-1));
		// 1234 is set before the save and 0 after it, so seeing 1234 again proves the value came
		// from the save.
		stats()[31] = 1234;
		press(DOWN);
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		press(LEFT);
		stats()[31] = 0;
		// The tile is changed after saving and must read 1 again once the save is loaded.
		stage().tiles[9][4] = 12;
		press(SOFT_LEFT);
		press(DOWN, 3);
		press(FIRE);
		press(DOWN);
		assertEquals(1, intOf("menuIndex"));
		press(FIRE);
		assertEquals(1, intOf("screenId"));
		assertEquals(6, intOf("playerX"));
		assertEquals(4, intOf("playerY"));
		assertEquals(1234, stats()[31]);
		assertEquals(1, itemCounts()[20]);
		assertEquals(200, intOf("money"));
		assertTrue(((boolean[]) get("triggerFlags"))[10]);
		assertEquals(1, stage().tiles[9][4]);
		assertEquals(9, stage().getSprite(1));
		assertEquals(-1, stage().triggerStates[0]);
	}

	@Test
	public void b_continueStartsTheNextLevelFromAnAutosave() {
		call("saveGame", new Class[] { byte.class }, new Object[] { Byte.valueOf((byte) 101) });
		press(SOFT_LEFT);
		press(DOWN, 3);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("level 1", command(7));
		assertEquals(1, intOf("levelIndex"));
		assertEquals(2, intOf("playerX"));
		assertEquals(2, intOf("playerY"));
		assertEquals(200, intOf("money"));
		// The autosave starts level 1 at (2, 2) with money kept and flag 10 cleared.
		assertTrue(!((boolean[]) get("triggerFlags"))[10]);
	}

	@Test
	public void c_levelsOneToSixEndTheGame() {
		for (int level = 1; level <= 6; ++level) {
			// Copied into a final local because the anonymous Condition can read only final
			// locals.
			final int next = level;
			waitFor("level " + level, new Condition() {
				public boolean holds() {
					return intOf("levelIndex") == next && command() == 7;
				}
			});
			press(FIRE);
			step(RIGHT, 4);
			step(DOWN, 3);
			press(DOWN);
			press(FIRE);
			waitFor("the exit", command(6));
			while (command() == 6) {
				press(FIRE);
			}
		}
		// After level 6's exit the game returns to the main menu.
		waitFor("the main menu", screen(11));
	}
}
