import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts MainMidlet in MicroEmulator's windowless form, as the phone does, then goes behind the
 * trial check the way startGame() does and drives the GameCanvas with key presses.
 */
class GameDriver {
	static final int UP = Canvas.UP;
	static final int DOWN = Canvas.DOWN;
	static final int LEFT = Canvas.LEFT;
	static final int RIGHT = Canvas.RIGHT;
	static final int FIRE = Canvas.FIRE;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static GameCanvas canvas;

	GameDriver() {
	}

	static void launch() {
		if (MainMidlet.instance == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "--impl", "HeldHttpConnection",
					"MainMidlet" });
		}
	}

	static Displayable current() {
		return Display.getDisplay(MainMidlet.instance).getCurrent();
	}

	/** What startGame() does once the check has passed: a GameCanvas on the display. */
	static GameCanvas startGame() {
		launch();
		canvas = new GameCanvas();
		Display.getDisplay(MainMidlet.instance).setCurrent(canvas);
		waitFor("title", new Condition() {
			public boolean holds() {
				return intOf("screenId") == 12 && canvas.isShown();
			}
		});
		return canvas;
	}

	/** Title, then the main menu, then a new game up to the field with its opening script. */
	static void newGame() {
		startGame();
		press(FIRE);
		waitFor("menu", screen(11));
		press(FIRE);
		waitFor("field", screen(1));
	}

	/** A new game played through its opening script, until the player walks freely. */
	static void newGameAfterOpening() {
		newGame();
		waitFor("the opening", command(8));
		press(FIRE, 3);
		waitFor("the walk", command(-1));
	}

	/** Presses a game action (or a soft key, given as its negative code) and waits until the game has handled it. */
	static void press(final int action) {
		final int code = action < 0 ? action : canvas.getKeyCode(action);
		canvas.keyPressed(code);
		waitFor("key " + action, new Condition() {
			public boolean holds() {
				return intOf("lastKey") == -1000;
			}
		});
		canvas.keyReleased(code);
		pause(50);
	}

	static void press(final int action, final int times) {
		for (int i = 0; i < times; ++i) {
			press(action);
		}
	}

	/** A step on the field; a random battle that it starts is fled. */
	static void step(final int action) {
		press(action);
		if (intOf("screenId") == 2) {
			flee();
		}
	}

	static void step(final int action, final int times) {
		for (int i = 0; i < times; ++i) {
			step(action);
		}
	}

	static void flee() {
		waitFor("the battle menu", new Condition() {
			public boolean holds() {
				return intOf("battlePhase") == 0;
			}
		});
		press(RIGHT);
		press(FIRE);
		waitFor("the field", screen(1));
	}

	/** The type of the script command that waits for a key, or -1 with no script running. */
	static int command() {
		final int trigger = intOf("triggerIndex");
		return trigger < 0 ? -1 : stage().commandType(stage().scripts[trigger][intOf("triggerStep")]);
	}

	static Condition command(final int type) {
		return new Condition() {
			public boolean holds() {
				return command() == type;
			}
		};
	}

	static Condition screen(final int id) {
		return new Condition() {
			public boolean holds() {
				return intOf("screenId") == id;
			}
		};
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(final String what, final Condition condition) {
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	static void pause(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(final Class type, final Object owner, final String name) {
		try {
			final Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(name, e);
		}
	}

	static void set(final Class type, final Object owner, final String name, final Object value) {
		try {
			final Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(name, e);
		}
	}

	/** Calls one of the game's own methods that no key reaches directly. */
	static Object call(final String name, final Class[] types, final Object[] args) {
		try {
			final java.lang.reflect.Method method = GameCanvas.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(canvas, args);
		} catch (Exception e) {
			throw new RuntimeException(name, e);
		}
	}

	static Object get(final String name) {
		return get(GameCanvas.class, null, name);
	}

	static void set(final String name, final Object value) {
		set(GameCanvas.class, null, name, value);
	}

	static int intOf(final String name) {
		return ((Number) get(name)).intValue();
	}

	static short[] stats() {
		return (short[]) get("stats");
	}

	static byte[] itemCounts() {
		return (byte[]) get("itemCounts");
	}

	static MapRenderer stage() {
		return ((MapRenderer[]) get("stages"))[intOf("stageIndex")];
	}

	/** The pixel at x, y of what the phone's screen shows now, as 0xRRGGBB. */
	static int pixel(final int x, final int y) {
		final Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		final int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
