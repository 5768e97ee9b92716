/*
 * Walks level 0's first stage through the shop, the game menu, spells outside battle and the
 * options, reading screenState and menuCursor after each key. The tests run in name order on one
 * game: only the first starts a new game, and each later one starts where the previous left off,
 * including item counts such as item 20 at 99. The room field feeds the record store manager
 * installed in the options test. This lets the first save run out of space and the second one fit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop, the game menu and the options, on level 0's first stage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends GameDriver {
	/** The phone's free storage: room for a save's first two records but not its map state. */
	static int room = 170;

	private static int state() {
		return intOf("screenState");
	}

	@Test
	public void a_shopBuysByCategoryAndSellsAtHalfPrice() {
		newGameAfterOpening();
		press(DOWN);
		press(LEFT, 3);
		press(FIRE);
		press(FIRE);
		// State 9 is the buy list with its cursor on the first entry.
		assertEquals(9, state());
		assertEquals(0, intOf("menuCursor"));
		press(FIRE, 2);
		// Money falls to 80 and the count of item 1 reaches 2.
		assertEquals(80, intOf("money"));
		assertEquals(2, itemCounts()[1]);
		press(DOWN, 4);
		press(FIRE);
		// This purchase of item 5 leaves both money and the count unchanged.
		assertEquals(80, intOf("money"));
		assertEquals(0, itemCounts()[5]);
		// RIGHT opens state 10 for the item under the cursor, recorded in infoItem, and SOFT_RIGHT
		// goes back to 9.
		press(RIGHT);
		assertEquals(10, state());
		assertEquals(5, intOf("infoItem"));
		press(SOFT_RIGHT);
		assertEquals(9, state());
		press(SOFT_RIGHT, 3);
		assertEquals(0, state());
		press(DOWN);
		press(LEFT);
		press(FIRE);
		press(FIRE);
		assertEquals(3, intOf("menuCursor"));
		press(FIRE);
		// Item 20 costs 20 here: money goes from 80 to 60 and its count goes to 1.
		assertEquals(60, intOf("money"));
		assertEquals(1, itemCounts()[20]);
		// With the count forced to 99, a further purchase is refused, so money and the count must
		// not change.
		itemCounts()[20] = 99;
		press(FIRE);
		assertEquals(60, intOf("money"));
		assertEquals(99, itemCounts()[20]);
		press(DOWN, 4);
		press(FIRE);
		assertEquals(1, itemCounts()[24]);
		press(SOFT_RIGHT);
		assertEquals(4, intOf("menuCursor"));
		press(DOWN, 2);
		press(FIRE);
		assertEquals(0, itemCounts()[24]);
		press(FIRE);
		// The expected money is 60 - 15 + 17 = 62. This matches item 24 bought at 30 and sold back
		// at half, plus one item 1 sold at half of 35, with integer division.
		assertEquals(60 - 30 / 2 + 35 / 2, intOf("money"));
		assertEquals(1, itemCounts()[1]);
		press(SOFT_RIGHT);
		assertEquals(0, state());
		// A triggerIndex of -1 means no script is running once the shop closes.
		assertEquals(-1, intOf("triggerIndex"));
	}

	@Test
	public void b_gameMenuEquipsAndUsesItems() {
		press(SOFT_RIGHT);
		assertEquals(2, state());
		press(FIRE);
		assertEquals(3, state());
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		assertEquals(4, state());
		// One of item 21 is added before navigating, so the item list has that entry to move
		// across.
		itemCounts()[21] = 1;
		press(RIGHT, 3);
		press(DOWN);
		press(LEFT, 3);
		press(FIRE);
		assertEquals(5, state());
		press(FIRE);
		assertEquals(1, ((byte[]) get("equipped"))[0]);
		// Equipping into slot 0 uses up the last item 1, the one left after the sale in the shop
		// test.
		assertEquals(0, itemCounts()[1]);
		assertEquals(4, state());
		press(RIGHT, 3);
		stats()[2] = 5;
		press(FIRE);
		press(FIRE);
		// Item 20 raises slot 2 from 5 to 15, and its count drops from the 99 set in the shop test
		// to 98.
		assertEquals(15, stats()[2]);
		assertEquals(98, itemCounts()[20]);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertEquals(2, state());
		// Backing out puts the cursor back on the entry that was opened.
		assertEquals(1, intOf("menuCursor"));
		press(DOWN);
		press(FIRE);
		assertEquals(11, state());
		press(SOFT_RIGHT);
		assertEquals(2, intOf("menuCursor"));
	}

	@Test
	public void c_spellsHealOutsideBattle() {
		set("partyCount", Byte.valueOf((byte) 2));
		stats()[2] = 5;
		press(DOWN);
		press(FIRE);
		assertEquals(6, state());
		press(RIGHT);
		assertEquals(1, intOf("menuCursor"));
		press(DOWN);
		assertEquals(10, intOf("selectedId"));
		press(FIRE);
		assertEquals(7, state());
		press(FIRE);
		// 5 + 30 * 4 / 20 = 5 + 6 = 11 after the healing spell.
		assertEquals(5 + 30 * 4 / 20, stats()[2]);
		// The spell takes 5 from slot 14, which starts at 42.
		assertEquals(42 - 5, stats()[14]);
		assertEquals(6, state());
		press(SOFT_RIGHT);
		assertEquals(3, intOf("menuCursor"));
		press(DOWN);
		press(FIRE);
		assertEquals(8, state());
		assertEquals("寻找三生石", get("taskName"));
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertEquals(0, state());
	}

	@Test
	public void d_optionsSaveToggleMusicAndLeave() throws Exception {
		press(SOFT_LEFT);
		assertEquals(1, state());
		press(FIRE);
		assertEquals(0, state());
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
			// room is 170 for the first save attempt and Integer.MAX_VALUE for the second.
			public int getSizeAvailable(final RecordStoreImpl store) {
				return room;
			}
		});
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		// 0xFFFFFFFD is -3 as an int, the value menuCursor holds after the failed save; hasSave
		// then confirms that no "xzcSave" store was left.
		assertEquals(0xFFFFFFFD, intOf("menuCursor"));
		assertFalse(((Boolean) call("hasSave", new Class[] { String.class }, new Object[] { "xzcSave" })).booleanValue());
		room = Integer.MAX_VALUE;
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		assertEquals(0, state());
		RecordStore store = RecordStore.openRecordStore("xzcSave", false);
		// A save made from the menu writes three records; byte 2 of the first record holds
		// playerX.
		assertEquals(3, store.getNumRecords());
		assertEquals(0, store.getRecord(1)[0]);
		assertEquals(intOf("playerX"), store.getRecord(1)[2]);
		store.closeRecordStore();
		press(SOFT_LEFT);
		press(DOWN, 2);
		press(FIRE);
		// Toggling sound off clears soundOn, puts bgmPlayer in state 1 and writes 0 as the first
		// byte of the "sound" store; the next FIRE writes 1 back.
		assertFalse(((Boolean) get(GameCanvas.class, canvas, "soundOn")).booleanValue());
		assertEquals(1, ((com.nokia.mid.sound.Sound) get(GameCanvas.class, canvas, "bgmPlayer")).getState());
		store = RecordStore.openRecordStore("sound", false);
		assertEquals(0, store.getRecord(1)[0]);
		press(FIRE);
		store = RecordStore.openRecordStore("sound", false);
		assertEquals(1, store.getRecord(1)[0]);
		assertTrue(((Boolean) get(GameCanvas.class, canvas, "soundOn")).booleanValue());
		store.closeRecordStore();
		press(DOWN);
		press(FIRE);
		// The option after sound leaves the game for the main menu (screen 11).
		assertEquals(11, intOf("screenId"));
	}
}
