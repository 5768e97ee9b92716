/*
 * Serves as the application entry point: the constructor stores the instance and the display, and
 * loads resource "s" into musicData, which is left unset if reading fails. Each startApp runs the
 * launch trial check until it passes once in the process; a true result returns without starting
 * the game.
 */
import com.brabetix.billing.midp.TrialOnLaunches;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMidlet extends MIDlet {
	public static byte[] musicData;

    private static Display display;
    public static MainMidlet instance;

    private static boolean isMasTrialStarted = false;

    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            } else {
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        startGame();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public void startGame() {
		// Only an empty display gets a new canvas, so a later startApp keeps the screen already
		// showing.
		if (display.getCurrent()==null) {
			display.setCurrent(new GameCanvas()) ;
		}
	}
    
    public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);

        try {
            musicData = SpriteSheet.readAll(getClass().getResourceAsStream("s"));
        } catch (IOException e) {}
    }
}
