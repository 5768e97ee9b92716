/*
 * Plays level 0 from the title to its exit into level 1, checking the canvas's fields after each
 * scripted step. The tests run in name order on one game, so each starts where the previous one
 * left the player. For example, the position (6, 3) at the end of the opening is where the walking
 * test begins. Seeded Random objects make the scripted battle and the random encounter repeat the
 * same way on every run. Waits on command(6), command(7) or command(-1) pace the tests through
 * dialogue lines and free walking.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 played as a player plays it: the field, its triggers and every script command. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Level0Test extends GameDriver {
	@Test
	public void a_newGameLoadsLevel0() {
		startGame();
		press(FIRE);
		waitFor("menu", screen(11));
		set("money", Short.valueOf((short) 999));
		press(FIRE);
		waitFor("the opening", command(8));
		assertEquals(0, intOf("levelIndex"));
		assertEquals(360, ((Integer) get(GameCanvas.class, canvas, "loadProgress")).intValue());
		assertEquals(2, ((MapRenderer[]) get("stages")).length);
		assertEquals(10, stage().width);
		assertEquals(150, intOf("money"));
		assertEquals(14, MapRenderer.sprites.count());
		assertEquals(0, pixel(64, 100));
		assertEquals(0, ((com.nokia.mid.sound.Sound) get(GameCanvas.class, canvas, "bgmPlayer")).getState());
	}

	@Test
	public void b_openingRunsOnStageEntered() {
		press(FIRE);
		assertEquals("寻找三生石", get("taskName"));
		waitFor("the first line", command(6));
		press(FIRE);
		// The camera pan counts as finished once the stage offset reaches (6, 2) and a dialogue
		// command is waiting again.
		waitFor("the pan", new Condition() {
			public boolean holds() {
				return stage().offsetX == 6 && stage().offsetY == 2 && command() == 6;
			}
		});
		press(FIRE);
		waitFor("the walk", command(-1));
		assertEquals(6, intOf("playerX"));
		assertEquals(3, intOf("playerY"));
		assertEquals(2, intOf("playerFacing"));
	}

	@Test
	public void c_walkingIsBlockedAndScrollsTheSnapshot() {
		// UP is blocked here: the Y position stays 3 and the facing stays 2.
		press(UP);
		assertEquals(3, intOf("playerY"));
		assertEquals(2, intOf("playerFacing"));
		press(DOWN);
		// The successful step updates playerY, lastPlayerY, the stage's offsetY and cachedY
		// together, all to 4.
		assertEquals(4, intOf("playerY"));
		assertEquals(6, intOf("playerFacing"));
		assertEquals(4, intOf("lastPlayerY"));
		assertEquals(4, stage().offsetY);
		assertNotNull(MapRenderer.screenBuffer);
		assertEquals(4, intOf("cachedY"));
		press(FIRE);
		final int shown = pixel(20, 120);
		// The shifts reduce the 0xRRGGBB pixel to 0xRGB by keeping the top 4 bits of each channel.
		// For example, 0x785A00 gives 0x700 | 0x50 | 0x0 = 0x750. That must equal the buffer entry
		// at row 120, column 20 of the 128-wide buffer.
		assertEquals((shown >> 12 & 0xF00) | (shown >> 8 & 0xF0) | (shown >> 4 & 0xF),
				MapRenderer.screenBuffer[120 * 128 + 20]);
	}

	@Test
	public void d_areaTriggerStopsAtCommand15() {
		press(RIGHT, 2);
		waitFor("the guard", command(6));
		press(FIRE);
		waitFor("the stop", command(-1));
		// After the guard's line the script stops the player at x 6, leaves trigger flag 10 false
		// and sets trigger 5's state to 0.
		assertEquals(6, intOf("playerX"));
		assertFalse(((boolean[]) get("triggerFlags"))[10]);
		assertEquals(0, stage().triggerStates[5]);
	}

	@Test
	public void e_talkingGivesGiftsAndSetsAFlag() {
		press(UP);
		press(FIRE);
		waitFor("the elder", command(6));
		assertEquals(1, intOf("triggerIndex"));
		press(FIRE);
		// The first FIRE in the elder's script sets partySlot to 1.
		assertEquals(1, intOf("partySlot"));
		press(FIRE, 2);
		waitFor("the thanks", command(6));
		// The gifts leave one of item 20, raise money from 150 to 200, set flag 10 and change tile
		// [9][4] and sprite 1 on the stage.
		assertEquals(1, itemCounts()[20]);
		assertEquals(200, intOf("money"));
		assertTrue(((boolean[]) get("triggerFlags"))[10]);
		assertEquals(1, stage().tiles[9][4]);
		assertEquals(9, stage().getSprite(1));
		press(FIRE);
		press(FIRE);
		waitFor("the second line", command(6));
		// Trigger 2 starts next, so a second script follows the elder's.
		assertEquals(2, intOf("triggerIndex"));
		press(FIRE);
	}

	@Test
	public void f_stageSwitchAndCentredText() {
		press(DOWN);
		press(RIGHT, 3);
		waitFor("the forest", command(7));
		// Walking off the first stage loads stage 1 with the player at (1, 3).
		assertEquals(1, intOf("stageIndex"));
		assertEquals(1, intOf("playerX"));
		assertEquals(3, intOf("playerY"));
		press(FIRE);
	}

	@Test
	public void g_scriptedBattleAndTheAfterBattleTrigger() {
		set("random", new Random(7));
		press(RIGHT, 2);
		press(FIRE);
		waitFor("the monster", command(6));
		press(FIRE);
		waitFor("the battle", screen(2));
		assertEquals(1, intOf("enemyId"));
		// bgmPlayer is in state 1 while the battle runs and goes back to 0 after the last line of
		// the following script.
		assertEquals(1, ((com.nokia.mid.sound.Sound) get(GameCanvas.class, canvas, "bgmPlayer")).getState());
		// Unlike BattleTest.turn, this loop presses FIRE only in phase 0, so no key is sent after
		// victory.
		while (intOf("battlePhase") != 4) {
			waitFor("a turn", new Condition() {
				public boolean holds() {
					return intOf("battlePhase") == 0 || intOf("battlePhase") == 4;
				}
			});
			if (intOf("battlePhase") == 0) {
				press(FIRE);
			}
		}
		assertEquals(0, intOf("battleResult"));
		assertEquals(5, stats()[30]);
		// Money goes from 200 to 202, the same +2 that BattleTest gets from 660 / 320.
		assertEquals(202, intOf("money"));
		press(FIRE);
		waitFor("李梦", command(6));
		assertEquals(0, stage().isActive(0));
		press(FIRE, 2);
		waitFor("the last line", command(6));
		assertEquals(2, intOf("partyCount"));
		// After the battle, slot 31 equals the expThreshold entry at the index held in slot 10.
		assertEquals(((short[]) get("expThreshold"))[stats()[10]], stats()[31]);
		assertEquals(1, ((byte[]) get("unlocked"))[11]);
		assertEquals(40, stats()[1]);
		press(FIRE);
		assertEquals("前往三生石", get("taskName"));
		waitFor("the music", new Condition() {
			public boolean holds() {
				return ((com.nokia.mid.sound.Sound) get(GameCanvas.class, canvas, "bgmPlayer")).getState() == 0;
			}
		});
	}

	@Test
	public void h_randomEncounterFromTheStageList() {
		set("random", new Random(1));
		// The loop chooses LEFT at x 3 and RIGHT anywhere else, and it fails the test if 40
		// presses pass without a battle.
		for (int steps = 0; intOf("screenId") != 2; ++steps) {
			assertTrue(steps < 40);
			press(intOf("playerX") == 3 ? LEFT : RIGHT);
		}
		// The encounter's enemy must be the first entry of the stage's encounter list.
		assertEquals(stage().encounterEnemies[0], intOf("enemyId"));
		flee();
	}

	@Test
	public void i_exitLoadsLevel1WithAnAutosave() throws Exception {
		while (intOf("playerX") != 3) {
			// step() flees any random battle, so the walk to x 3 cannot stall on the battle
			// screen.
			step(RIGHT);
		}
		step(DOWN, 2);
		step(RIGHT, 2);
		press(DOWN);
		press(FIRE);
		waitFor("the stone", command(6));
		press(FIRE);
		waitFor("level 1", new Condition() {
			public boolean holds() {
				return intOf("levelIndex") == 1 && intOf("screenId") == 1;
			}
		});
		final javax.microedition.rms.RecordStore store =
				javax.microedition.rms.RecordStore.openRecordStore("xzcSave", false);
		// The exit writes an autosave whose first byte is 101 and which has two records, where a
		// save from the menu has three.
		assertEquals(101, store.getRecord(1)[0]);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();
	}
}
