/*
 * Moves m1.png out of target/classes so that level 1 has to come over HTTP. It serves
 * src/main/resources from a ResourceServer on a free port and points http.proxyHost and
 * http.proxyPort at it. The first test autosaves with 101 and quits to the menu, so Continue loads
 * level 1. The second stops the server and expects error screen 15. restore() moves the file back
 * after the class, whichever test failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** A level file missing from the jar comes from the resource server stand-in, through a proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteTest extends GameDriver {
	private static final File LEVEL = new File("target/classes/m1.png");
	private static final File HIDDEN = new File("target/classes/m1.png.hidden");
	private static HttpServer server;

	@AfterClass
	public static void restore() {
		HIDDEN.renameTo(LEVEL);
	}

	private static void continueAtLevel1() {
		press(DOWN);
		press(FIRE);
	}

	@Test
	public void a_missingLevelFileIsDownloaded() throws Exception {
		newGameAfterOpening();
		call("saveGame", new Class[] { byte.class }, new Object[] { Byte.valueOf((byte) 101) });
		press(SOFT_LEFT);
		press(DOWN, 3);
		press(FIRE);
		assertTrue(LEVEL.renameTo(HIDDEN));
		// Port 0 lets the system pick a free port, which is then read back for the proxy setting.
		server = ResourceServer.start(0, new File("src/main/resources"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		continueAtLevel1();
		waitFor("level 1", command(7));
		assertEquals(1, intOf("levelIndex"));
		assertEquals(8, stage().width);
		press(FIRE);
	}

	@Test
	public void b_failedDownloadShowsTheErrorScreen() {
		server.stop(0);
		press(SOFT_LEFT);
		press(DOWN, 3);
		press(FIRE);
		continueAtLevel1();
		// With the server stopped, Continue ends on screen 15, and SOFT_RIGHT returns to the main
		// menu.
		assertEquals(15, intOf("screenId"));
		press(SOFT_RIGHT);
		assertEquals(11, intOf("screenId"));
	}
}
