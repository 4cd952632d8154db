/*
 * Tests the subscription screen shown before the game. The class starts the MIDlet by its own
 * class name, so startApp shows this screen, and waits until it reaches screenState 2. Other tests
 * build a fresh SubscriptionManager with open, which sets the proxy first: StandInServer refuses,
 * a closed port fails, and billing() gives fixed replies. Private fields are read by reflection
 * through Emu.get, and the proxy that Emu puts in front of the emulator records platform requests
 * and exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** The subscription screen that the MIDlet starts on. */
public class SubscriptionTest {

	static Hero_N40 midlet;
	static SubscriptionManager started;
	static int standInPort;

	@BeforeClass
	public static void startMidlet() throws Exception {
		standInPort = Emu.standIn().getAddress().getPort();
		midlet = (Hero_N40) Emu.start("Hero_N40");
		// Returns null until the current screen is a SubscriptionManager in state 2, so waitFor
		// keeps polling.
		started = Emu.waitFor(() -> Emu.current(midlet) instanceof SubscriptionManager
				&& screen((SubscriptionManager) Emu.current(midlet)) == 2 ? (SubscriptionManager) Emu.current(midlet) : null);
	}

	static int screen(SubscriptionManager m) throws Exception {
		return (Integer) Emu.get(m, "screenState");
	}

	/** What startApp does: a new subscription screen, waited on until it shows plans or options. */
	static SubscriptionManager open(int proxyPort) throws Exception {
		Emu.proxy(proxyPort);
		Emu.revive(midlet);
		SubscriptionManager m = new SubscriptionManager(midlet, new Hashtable());
		m.invokeApplication();
		// A state above 1 with a left command present means the check has answered and a choice
		// screen is up.
		Emu.waitFor(() -> screen(m) > 1 && Emu.get(m, "leftCommand") != null);
		return m;
	}

	/**
	 * A billing server of the test's own, answering with no content length: the check answers
	 * checkReply, a subscribe subscribeReply.
	 */
	static int billing(String checkReply, String subscribeReply) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A request whose query holds pid is a subscribe, and any other request is the check.
			// A response length of 0 makes HttpServer send the body chunked, with no
			// Content-Length header.
			byte[] body = (exchange.getRequestURI().getQuery().contains("pid=") ? subscribeReply : checkReply).getBytes();
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	static void select(SubscriptionManager m) throws Exception {
		m.commandAction((Command) Emu.get(m, "leftCommand"), m);
	}

	@Test
	public void startAsksBillingAndShowsPlansThatWrap() throws Exception {
		assertEquals("Subscribe To Games Club", Emu.get(started, "subOptionsHeader"));
		assertEquals("Rs. 5/Day", ((String[]) Emu.get(started, "subOptions"))[0]);
		assertFalse("answered over HTTP, not SMS", (Boolean) Emu.get(started, "checkedOnce"));
		started.keyPressed(started.getKeyCode(Canvas.UP));
		// UP from the first plan wraps to the last, index 6; the 8 key moves down and wraps back
		// to 0.
		assertEquals(6, Emu.get(started, "selectedSubOption"));
		started.keyPressed(Canvas.KEY_NUM8);
		assertEquals(0, Emu.get(started, "selectedSubOption"));
	}

	@Test
	public void subscribeRefusedShowsServerMessageWithTryAgain() throws Exception {
		SubscriptionManager m = open(standInPort);
		select(m);
		assertEquals("Getting License through WAP.Please Wait", Emu.get(m, "waitingText"));
		Alert alert = Emu.waitFor(() -> Emu.current(midlet) instanceof Alert ? (Alert) Emu.current(midlet) : null);
		assertEquals("No subscription on this test server", alert.getString());
		assertEquals("Exit", ((Command) Emu.get(m, "alertRightCommand")).getLabel());
		Command tryAgain = (Command) Emu.get(m, "alertLeftCommand");
		assertEquals("Try Again", tryAgain.getLabel());
		// Try Again dismisses the alert and returns to the plan screen in state 2.
		m.commandAction(tryAgain, alert);
		Emu.waitFor(() -> Emu.current(midlet) == m);
		assertEquals(2, screen(m));

		// With the proxy at a closed port, the second subscribe still ends in a new alert, and the
		// waiting text names the SMS route.
		Emu.proxy(Emu.closedPort());
		select(m);
		Emu.waitFor(() -> Emu.current(midlet) instanceof Alert && Emu.current(midlet) != alert);
		assertEquals("after a check over HTTP, the subscribe goes by SMS", "Getting License through SMS.Please Wait",
				Emu.get(m, "waitingText"));
	}

	@Test
	public void portalEntryHandsUrlToPhoneAndEnds() throws Exception {
		SubscriptionManager m = open(standInPort);
		// Three DOWNs from the first plan reach the portal entry, whose URL goes to
		// platformRequest instead of a purchase.
		for (int i = 0; i < 3; i++) {
			m.keyPressed(m.getKeyCode(Canvas.DOWN));
		}
		select(m);
		assertEquals("http://portal.example?poid=1&route=allgames", Emu.platformRequests.get(Emu.platformRequests.size() - 1));
		assertTrue(Emu.destroyed);
	}

	@Test
	public void noConnectionFallsBackToSmsThenShowsPlans() throws Exception {
		SubscriptionManager m = open(Emu.closedPort());
		assertEquals(2, screen(m));
		// Without a connection, the request mode becomes 2 and the plans still show; checkedOnce
		// turns true afterwards.
		assertEquals(2, Emu.get(m, "requestMode"));
		Emu.waitFor(() -> Emu.get(m, "checkedOnce"));
	}

	@Test
	public void paidShowsOptionsWhoseExitEndsAndStartGameStarts() throws Exception {
		// OK to both requests makes the check report paid, so the screen opens in state 3 with the
		// game options.
		int paid = billing("OK", "OK");
		SubscriptionManager exit = open(paid);
		assertEquals(3, screen(exit));
		exit.commandAction((Command) Emu.get(exit, "rightCommand"), exit);
		assertTrue(Emu.destroyed);

		SubscriptionManager start = open(paid);
		assertEquals("Start Game", ((String[]) Emu.get(start, "gameOptions"))[0]);
		select(start);
		Emu.waitFor(() -> Emu.current(midlet) instanceof GameScreen);
		GameScreen game = midlet.gameView;
		// A pause and resume through the emulator's MIDlet access must leave the running game on
		// screen.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Thread.sleep(300);
		assertEquals("a resume keeps the game", game, Emu.current(midlet));
	}

	@Test
	public void checkReplyPairsBecomePlansAndBareRefusalKeepsDefaultError() throws Exception {
		// After NOK, the reply holds name and action pairs separated by |, which become the plan
		// names and their actions. The bare NOK to the subscribe keeps the default error text.
		SubscriptionManager m = open(billing("NOK|Gold|sub://7|Portal|http://portal.example/x", "NOK"));
		assertArrayEquals(new String[] { "Gold", "Portal" }, (String[]) Emu.get(m, "subOptions"));
		assertArrayEquals(new String[] { "sub://7", "http://portal.example/x" }, (String[]) Emu.get(m, "subOptionsActions"));
		select(m);
		Alert alert = Emu.waitFor(() -> Emu.current(midlet) instanceof Alert ? (Alert) Emu.current(midlet) : null);
		assertEquals("Sorry! transaction failed", alert.getString());
	}
}
