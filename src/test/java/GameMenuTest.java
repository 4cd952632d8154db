/*
 * Drives the game screen's menu through the Emu helper. Each test restarts the game with
 * Emu.begin, presses keys either as game actions or as raw key codes, and checks screenState, the
 * current Displayable and the scorecard form. The MIDlet is shared by all tests in the class, and
 * so is the JVM-wide HTTP proxy setting. A StandInServer is started once and its port kept,
 * because tests that point the proxy at a closed port or at their own server overwrite that
 * setting, so the scorecard test must point it back first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Intro, menu, the info pages, the global scorecard and Exit. */
public class GameMenuTest {

	static Hero_N40 midlet;
	static int standInPort;

	@BeforeClass
	public static void startMidlet() throws Exception {
		standInPort = Emu.standIn().getAddress().getPort();
		midlet = (Hero_N40) Emu.start("PaidHero");
	}

	/**
	 * Gives an empty string while the form holds fewer than i+1 items, so waitFor can poll a form
	 * that is still being filled without an index error.
	 */
	static String text(GlobalScoreForm form, int i) {
		return form.size() > i ? ((StringItem) form.get(i)).getText() : "";
	}

	@Test
	public void introThenSixItemMenuThatWraps() throws Exception {
		GameScreen view = Emu.begin(midlet);
		assertEquals(view, Emu.current(midlet));
		assertArrayEquals(new String[] { "Start", "Instructions", "Top Score", "Scorecard", "Acme Games", "Exit" },
				view.menu.items);
		// UP from the first item wraps to the last, index 5, and DOWN from there wraps back to 0.
		Emu.key(view, Canvas.UP);
		assertEquals(5, view.menu.getSelected());
		Emu.key(view, Canvas.DOWN);
		assertEquals(0, view.menu.getSelected());
	}

	@Test
	public void instructionsTopScoreAndAboutOpenAndCloseWithFire() throws Exception {
		GameScreen view = Emu.begin(midlet);
		// After the page-th DOWN the selection is on row page, so FIRE opens the page with that
		// number and a second FIRE closes it. Row 3 is skipped here because it is the scorecard,
		// which goes on to a network form and is tested below.
		for (int page = 1; page <= 4; page++) {
			Emu.key(view, Canvas.DOWN);
			if (page == 3) {
				continue;
			}
			Emu.key(view, Canvas.FIRE);
			assertEquals(page, view.screenState);
			Emu.key(view, Canvas.FIRE);
			assertEquals(0, view.screenState);
		}
	}

	@Test
	public void scorecardContinueListsTopTenAndBackReturns() throws Exception {
		Emu.proxy(standInPort);
		// Submits one score through the proxy so that the global table starts with a known entry.
		new java.net.URL("http://game-backend.example/backend/scoresubmission.asp?game=HERO&name=Ann&score=42").openStream().close();
		GameScreen view = Emu.begin(midlet);
		for (int i = 0; i < 3; i++) {
			Emu.key(view, Canvas.DOWN);
		}
		Emu.key(view, Canvas.FIRE);
		assertEquals(3, view.screenState);
		view.keyPressed(-6);
		GlobalScoreForm form = midlet.globalScoreForm;
		Emu.waitFor(() -> Emu.current(midlet) == form);
		// Item 0 is the header, item 1 the single submission, and item 10 the text for the last of
		// the ten slots, which StandInServer fills with null~~0 pairs.
		Emu.waitFor(() -> text(form, 0).equals("Top 10 scores\n") && text(form, 1).equals("1. Ann - 42\n")
				&& text(form, 10).equals("No player played"));
		form.commandAction((Command) Emu.get(form, "backCommand"), form);
		assertEquals(0, view.screenState);
		assertEquals(0, midlet.state);
		Emu.waitFor(() -> Emu.current(midlet) == view);
	}

	@Test
	public void scorecardFailedConnectionReturnsToMenu() throws Exception {
		// Nothing listens on this port, so the fetch fails.
		Emu.proxy(Emu.closedPort());
		GameScreen view = Emu.begin(midlet);
		view.screenState = 3;
		view.keyPressed(-6);
		Emu.waitFor(() -> Emu.current(midlet) == view && midlet.state == 0);
		assertEquals(0, view.screenState);
		assertEquals(0, midlet.globalScoreForm.size());
	}

	@Test
	public void scorecardReadsAReplyThatArrivesInParts() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The declared length covers both writes, so the reader must keep going past the short
			// first chunk; the 300 ms pause keeps the two parts apart.
			exchange.sendResponseHeaders(200, "Zed~~9~~null~~0".length());
			OutputStream out = exchange.getResponseBody();
			out.write("Ze".getBytes());
			out.flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			out.write("d~~9~~null~~0".getBytes());
			out.close();
		});
		server.start();
		Emu.proxy(server.getAddress().getPort());
		GameScreen view = Emu.begin(midlet);
		view.screenState = 3;
		view.keyPressed(-6);
		GlobalScoreForm form = midlet.globalScoreForm;
		Emu.waitFor(() -> text(form, 0).equals("Top 10 scores\n"));
		assertEquals("1. Zed - 9\n", text(form, 1));
		form.commandAction((Command) Emu.get(form, "backCommand"), form);
		server.stop(0);
	}

	@Test
	public void exitEndsThroughTheAdManager() throws Exception {
		GameScreen view = Emu.begin(midlet);
		Emu.key(view, Canvas.UP);
		Emu.key(view, Canvas.FIRE);
		assertTrue(Emu.destroyed);
	}
}
