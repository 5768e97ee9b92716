/*
 * Drives the title, the main menu, help and exit in name order on one canvas. The Continue test
 * creates an empty "xzcSave" store, and from then on the menu no longer skips index 1. The exit
 * test ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Title, main menu, help and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
	@Test
	public void a_titleGivesWayToTheMenuAfterThreeSeconds() {
		startGame();
		final long shown = System.currentTimeMillis();
		waitFor("menu", screen(11));
		// The check allows 500 ms of slack against the three seconds named in the test.
		assertTrue(System.currentTimeMillis() - shown >= 2500);
		assertEquals(0, intOf("menuIndex"));
	}

	@Test
	public void b_continueIsSkippedWhileNoSaveExists() throws Exception {
		press(DOWN);
		// With no save, DOWN skips index 1 and goes from 0 to 2.
		assertEquals(2, intOf("menuIndex"));
		press(UP);
		assertEquals(0, intOf("menuIndex"));
		RecordStore.openRecordStore("xzcSave", true).closeRecordStore();
		press(DOWN);
		assertEquals(1, intOf("menuIndex"));
		press(DOWN, 3);
		// Three more DOWN presses stop at 3 instead of wrapping; the closing UP leaves index 2 for
		// the help test.
		assertEquals(3, intOf("menuIndex"));
		press(UP);
	}

	@Test
	public void c_helpHasThreeTabsThatScroll() {
		press(FIRE);
		assertEquals(13, intOf("screenId"));
		final String[] intro = (String[]) get(GameCanvas.class, canvas, "helpLines");
		press(RIGHT);
		final String[] keys = (String[]) get(GameCanvas.class, canvas, "helpLines");
		assertTrue(keys.length > 5);
		assertTrue(keys.length > intro.length);
		assertTrue(keys[0].startsWith("方向键"));
		press(DOWN, keys.length);
		// Pressing DOWN as many times as there are lines leaves listCursor at keys.length - 5, not
		// past it.
		assertEquals(keys.length - 5, intOf("listCursor"));
		press(RIGHT);
		assertEquals(0, intOf("listCursor"));
		assertEquals("示例游戏工作室", ((String[]) get(GameCanvas.class, canvas, "helpLines"))[0]);
		press(RIGHT);
		// RIGHT on the last tab sets menuSelected to 2, and two LEFT presses bring back the first
		// tab's lines.
		assertEquals(2, intOf("menuSelected"));
		press(LEFT, 2);
		assertEquals(intro.length, ((String[]) get(GameCanvas.class, canvas, "helpLines")).length);
		press(SOFT_RIGHT);
		assertEquals(11, intOf("screenId"));
	}

	@Test
	public void d_exitDestroysTheMidlet() {
		press(DOWN);
		assertEquals(3, intOf("menuIndex"));
		// keyPressed is called directly rather than through press(), which would wait for lastKey
		// and then send a release.
		canvas.keyPressed(canvas.getKeyCode(FIRE));
		waitFor("the MIDlet's end", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != MainMidlet.instance;
			}
		});
		assertNotSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
		// After exit, bgmPlayer is in state 3.
		assertEquals(3, ((com.nokia.mid.sound.Sound) get(GameCanvas.class, canvas, "bgmPlayer")).getState());
	}
}
