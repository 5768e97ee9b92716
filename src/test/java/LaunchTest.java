/*
 * Launches the MIDlet alone, without the driver's GameCanvas, and checks that the display ends on
 * a Form whose first item shows MasUrl.DISPLAY_MESSAGE rather than on a GameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.brabetix.billing.midp.MasUrl;

public class LaunchTest {
	@Test
	public void launchEndsAtTheExpiryMessageAndStartsNoGame() {
		GameDriver.launch();
		// The current Displayable stays null until the MIDlet sets its first screen, so the test
		// waits before checking its type.
		GameDriver.waitFor("the expiry message", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.current() != null;
			}
		});
		assertTrue(GameDriver.current() instanceof Form);
		final Form form = (Form) GameDriver.current();
		assertEquals(MasUrl.DISPLAY_MESSAGE, ((StringItem) form.get(0)).getText());
		assertFalse(GameDriver.current() instanceof GameCanvas);
	}
}
