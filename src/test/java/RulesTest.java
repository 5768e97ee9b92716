/*
 * Calls the game's private rule methods through call() and checks the numbers they produce. It
 * also builds a MapRenderer from a hand-made byte stream and a SpriteSheet from the /b resource.
 * These tests have no fixed order, so each one sets every stats slot it reads before making a
 * call. game() starts one canvas for the class because call() invokes methods on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: damage and healing, level-up, item bonuses, the stage loader and the sprite sheet. */
public class RulesTest extends GameDriver {
	/**
	 * Parameter types of resolveAction: actor, target and action.
	 */
	private static final Class[] ACTION = new Class[] { int.class, int.class, int.class };

	@BeforeClass
	public static void game() {
		startGame();
	}

	/**
	 * In these tests action 0 is a plain attack, 4, 11 and 12 are spells, and a negative action
	 * uses the item with that id.
	 */
	private static void resolve(final int actor, final int target, final int action) {
		call("resolveAction", ACTION, new Object[] { Integer.valueOf(actor), Integer.valueOf(target),
				Integer.valueOf(action) });
	}

	/**
	 * Slot 22 starts at 100 each time so that enemyLoss() is the damage dealt. The seed is reset
	 * on every call, so each resolve sees the same random numbers.
	 */
	private static void fighters(final int attack, final int defence, final int targetAgility) {
		final short[] s = stats();
		s[0] = 1;
		s[5] = (short) attack;
		s[9] = 1;
		s[20] = 1;
		s[22] = 100;
		s[26] = (short) defence;
		s[29] = (short) targetAgility;
		set("enemyId", Byte.valueOf((byte) 1));
		set("random", new Random(3));
	}

	private static int enemyLoss() {
		return 100 - stats()[22];
	}

	@Test
	public void physicalDamageFollowsItsBranches() {
		fighters(50, 20, 0);
		resolve(0, 2, 0);
		// Attack 50 against defence 20 takes 30 or 31: the difference plus at most 1.
		assertTrue(enemyLoss() == 30 || enemyLoss() == 31);
		fighters(25, 20, 0);
		resolve(0, 2, 0);
		// Attack 25 against defence 20 takes 10 or 11 rather than the difference of 5, so another
		// branch applies.
		assertTrue(enemyLoss() == 10 || enemyLoss() == 11);
		fighters(50, 20, 100);
		resolve(0, 2, 0);
		// Target agility 100 makes the attack take nothing.
		assertEquals(0, enemyLoss());
		fighters(50, 251, 0);
		resolve(0, 2, 0);
		// Defence 251, above the attack, still takes exactly 1.
		assertEquals(1, enemyLoss());
		fighters(50, 20, 0);
		set("enemyId", Byte.valueOf((byte) 27));
		resolve(0, 2, 0);
		// Against enemy 27 the same attack takes exactly 10.
		assertEquals(10, enemyLoss());
	}

	@Test
	public void spellDamageAndHealing() {
		fighters(0, 0, 0);
		stats()[10] = 3;
		stats()[14] = 40;
		stats()[17] = 55;
		stats()[28] = 20;
		resolve(1, 2, 4);
		// Spell 4 from actor 1 takes between 38 and 43 and costs 5 from slot 14.
		assertTrue(enemyLoss() >= 38 && enemyLoss() < 38 + 6);
		assertEquals(40 - 5, stats()[14]);
		final short[] s = stats();
		s[1] = 30;
		s[2] = 1;
		resolve(1, 0, 11);
		// Spell 11 raises slot 2 from 1 to 30 and stops at slot 1's value of 30.
		assertEquals(30, s[2]);
		s[2] = 0;
		s[11] = 42;
		s[12] = 0;
		s[14] = 40;
		resolve(1, 0, 12);
		// Spell 12 heals both characters by 7/20 of their maximum with integer division: 30 * 7 /
		// 20 = 10 and 42 * 7 / 20 = 14.
		assertEquals(30 * 7 / 20, s[2]);
		assertEquals(42 * 7 / 20, s[12]);
		s[2] = 25;
		itemCounts()[21] = 1;
		// Item -21 raises slot 2 from 25 to 30, capped by slot 1, and uses up the only item 21.
		resolve(0, 0, -21);
		assertEquals(30, s[2]);
		assertEquals(0, itemCounts()[21]);
	}

	@Test
	public void levelUpRaisesStatsAndStopsAtTwenty() {
		final short[] s = stats();
		final short[] base = new short[] { 1, 30, 30, 20, 20, 25, 20, 15, 10, 25 };
		System.arraycopy(base, 0, s, 0, 10);
		s[2] = 1;
		s[10] = 3;
		s[30] = 21;
		s[31] = 0;
		// With slot 30 at 21 and slot 31 at 0, checkLevelUp returns 1 and takes level 1 to 2.
		assertEquals(1, ((Byte) call("checkLevelUp", new Class[0], new Object[0])).intValue());
		assertEquals(2, s[0]);
		// 30 + 25 * 13 / 40 = 30 + 8 = 38, and slot 2 is refilled to match.
		assertEquals(30 + 1 * 25 * 13 / (2 * 2 * 10), s[1]);
		assertEquals(s[1], s[2]);
		// 20 + 15 * 3 / 8 = 20 + 5 = 25.
		assertEquals(20 + 1 * 15 * 3 / (2 * 2 * 2), s[3]);
		s[0] = 20;
		call("levelUpChar", new Class[] { byte.class }, new Object[] { Byte.valueOf((byte) 0) });
		// At level 20, levelUpChar leaves the level unchanged.
		assertEquals(20, s[0]);
	}

	@Test
	public void equippedItemsAddTheirPackedBonuses() {
		final byte[] equipped = (byte[]) get("equipped");
		equipped[0] = 6;
		equipped[1] = 14;
		equipped[2] = 19;
		final short[] s = stats();
		final short[] base = new short[] { 1, 30, 30, 20, 20, 25, 20, 15, 10, 25 };
		System.arraycopy(base, 0, s, 0, 10);
		// Each expected value is a base stat plus the bonuses of the three equipped items. The
		// last one, 25 - 3 + 10 + 15 = 47, shows that a negative bonus is also added.
		final int[] expected = new int[] { 25 + 30, 20 + 25, 15 + 10, 10 + 15 + 10, 25 - 3 + 10 + 15 };
		for (int i = 0; i < expected.length; ++i) {
			assertEquals(expected[i], ((Short) call("getCharStat", new Class[] { int.class },
					new Object[] { Integer.valueOf(5 + i) })).intValue());
		}
		// Clearing the slots keeps the bonuses out of any test that runs later.
		equipped[0] = equipped[1] = equipped[2] = 0;
	}

	@Test
	public void stageLoaderUnpacksItsBitFields() throws Exception {
		// The text is 10 bytes in UTF-16BE, and that length is the last header byte.
		final byte[] text = "ab||c".getBytes("UTF-16BE");
		// The header is followed by the text and three trailing bytes; the assertions below give
		// each field that load() must unpack from them.
		final byte[] head = new byte[] { 3, 1, 0x17, (byte) 0xC0,
				1, 2, 3, 9, 1,
				2, 2, 1, 0, 1, 5, 6, 3, 4, 7,
				3, 2, 1, 1, 6, 2, 3, 4, 5, 1, 9, 16,
				1, 1, 2, 0, 1, 3, 0, 1, 2,
				2, 0, (byte) text.length };
		final byte[] data = new byte[head.length + text.length + 3];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(text, 0, data, head.length, text.length);
		System.arraycopy(new byte[] { 0x21, 3, 4 }, 0, data, head.length + text.length, 3);
		final MapRenderer stage = new MapRenderer();
		stage.load(new ByteArrayInputStream(data), (byte) 0);
		assertTrue(stage.isWalkable(0, 0));
		assertFalse(stage.isWalkable(1, 0));
		assertFalse(stage.isWalkable(2, 0));
		// Columns -1 and 3 lie outside the stage and are never walkable.
		assertFalse(stage.isWalkable(-1, 0));
		assertFalse(stage.isWalkable(3, 0));
		// 2 << 13 | 3 << 8 | 9 << 1 | 1 = 16384 + 768 + 18 + 1 = 17171. Sprite 9 sits in bits 1 to
		// 7 and the active flag in bit 0.
		assertEquals(2 << 13 | 3 << 8 | 9 << 1 | 1, stage.cells[0]);
		stage.setSprite(0, 100);
		stage.setActive(0, 0);
		// setSprite replaces only bits 1 to 7, and setActive(0, 0) clears bit 0; the fields at
		// bits 8 and 13 are kept.
		assertEquals(2 << 13 | 3 << 8 | 100 << 1, stage.cells[0]);
		assertEquals(0, stage.conditionX1[0]);
		assertEquals(5, stage.conditionY1[0]);
		assertEquals(6, stage.conditionX2[0]);
		assertEquals(4, stage.conditionX1[1]);
		assertEquals(7, stage.conditionY1[1]);
		// Two conditions give X1 and Y1, but only one has an X2 and none has a Y2.
		assertEquals(1, stage.conditionX2.length);
		assertEquals(0, stage.conditionY2.length);
		// The type sits in the low 5 bits, followed by four 7-bit arguments at bits 5, 12, 19 and
		// 26; commandArg1 reads 2 and commandArg4 reads 5.
		assertEquals(6 | 2 << 5 | 3 << 12 | 4 << 19 | 5 << 26, stage.commands[0]);
		assertEquals(2, stage.commandArg1(0));
		assertEquals(5, stage.commandArg4(0));
		assertEquals(1 | 9 << 12, stage.commands[1]);
		assertEquals(16, stage.commandType(2));
		assertEquals(1, stage.triggerStates[0]);
		assertEquals(3, stage.scripts[0].length);
		assertEquals(2, stage.triggerConditions[0].length);
		final String[] words = new String[3];
		for (int i = 0; i < 3; ++i) {
			// Each range packs the start in its high 16 bits and an inclusive end in its low 16
			// bits. In "ab||c", "ab" is 0 to 1 and "c" is 4 to 4. The empty word has start 3 and
			// end 2, so substring(3, 3) gives "".
			words[i] = stage.text.substring(stage.textRanges[i] >>> 16, (stage.textRanges[i] & 0xFFFF) + 1);
		}
		assertEquals("ab", words[0]);
		assertEquals("", words[1]);
		assertEquals("c", words[2]);
		assertEquals(2, stage.battleBackground);
		assertEquals(1, stage.encounterCount);
		assertEquals(3, stage.encounterEnemies[0]);
		assertEquals(4, stage.encounterSprites[0]);
	}

	@Test
	public void spriteSheetAssemblesFramesAndTestsTheirBoxes() throws Exception {
		// The sheet built from /b for a 128 by 128 area holds 35 frames.
		final SpriteSheet sheet = new SpriteSheet(1, getClass().getResourceAsStream("/b"), 128, 128);
		assertEquals(35, sheet.count());
		final Image image = Image.createImage(20, 20);
		final Graphics graphics = image.getGraphics();
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, 20, 20);
		// Frame 21 drawn at (2, 2) on a white image colours the pixel at (8, 8) and leaves the one
		// at (2, 2) white.
		sheet.drawFrame(graphics, 21, 2, 2);
		final int[] rgb = new int[2];
		image.getRGB(rgb, 0, 1, 8, 8, 1, 1);
		image.getRGB(rgb, 1, 1, 2, 2, 1, 1);
		assertEquals(0x785A00, rgb[0] & 0xFFFFFF);
		assertEquals(0xFFFFFF, rgb[1] & 0xFFFFFF);
		// Frame 0 at x -23 still overlaps the 128 by 128 area but at -25 does not; it lies inside
		// the area at y 14 but not at 13.
		assertTrue(sheet.isFrameOverlappingRect(0, -23, 0, 0, 0, 128, 128));
		assertFalse(sheet.isFrameOverlappingRect(0, -25, 0, 0, 0, 128, 128));
		assertTrue(sheet.isFrameInsideRect(0, 0, 14, 0, 0, 128, 128));
		assertFalse(sheet.isFrameInsideRect(0, 0, 13, 0, 0, 128, 128));
		// 16 * 26 * 2 = 832 bytes for frame 0.
		assertEquals(16 * 26 * 2, sheet.frameByteSize((byte) 0));
	}
}
