/*
 * Covers the game-over flow, the local top-five table and its saved form, and the online score
 * submission. gameOverDialog seeds a table with every score at 0, plays the first level to a given
 * number of kills and stops on screenState 13, the dialog that the soft keys answer. fill types
 * into the submit form and presses OK, which puts the score into the table and saves it. The first
 * test runs its own HTTP server, which records the request URI in submitted for the test thread to
 * check.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Game over, the local top five, the online submission and the saved data. */
public class ScoreTest {

	static Hero_N40 midlet;
	/**
	 * Written by the server's handler thread and read by the test thread, hence volatile.
	 */
	static volatile String submitted;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = (Hero_N40) Emu.start("PaidHero");
	}

	/** Plays level 1 from an empty table to a game over with the given kills, then on to the dialog. */
	static GameScreen gameOverDialog(int kills) throws Exception {
		GameScreen view = Emu.begin(midlet);
		// Six names, each with score 0, in the table format loadScores reads, so any positive
		// total ranks first.
		view.loadScores("A@0/B*0~C^0(D)0!E#0%F&0");
		Emu.play(view);
		Emu.kill(view, kills);
		view.timeLeft = 0;
		Emu.waitFor(() -> view.gameOver);
		Emu.key(view, Canvas.FIRE);
		assertEquals(13, view.screenState);
		return view;
	}

	static void fill(ScoreSubmitForm form, String name, String email, String country) {
		form.nameField.setString(name);
		form.emailField.setString(email);
		form.countryField.setString(country);
		form.commandAction(form.okCommand, form);
	}

	@Test
	public void yesSubmitsLocallyThenOnlineAndReturnsToPlayAgain() throws Exception {
		HttpServer scores = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		scores.createContext("/", exchange -> {
			submitted = exchange.getRequestURI().toString();
			// An empty 200 reply; only the request URI is checked.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		scores.start();
		Emu.proxy(scores.getAddress().getPort());
		GameScreen view = gameOverDialog(2);
		int score = view.totalScore;
		view.keyPressed(-6);
		ScoreSubmitForm form = midlet.submitForm;
		Emu.waitFor(() -> Emu.current(midlet) == form);
		// Blank fields must not put an empty name into the table.
		fill(form, "", "", "");
		assertFalse(Arrays.asList(view.playerNames).contains(""));

		fill(form, "Ann Lee", "ann@example.com", "IN");
		assertEquals("Ann Lee", view.playerNames[0]);
		assertEquals(score, view.scores[0]);
		// The saved settings now begin with the new top entry, written as name@score/ in the same
		// format loadScores reads.
		assertTrue(SettingsStore.loadSettings().startsWith("Ann Lee@" + score + "/"));
		SubmitScoreForm result = midlet.resultScreen;
		Emu.waitFor(() -> Emu.current(midlet) == result);

		result.commandAction(result.okCommand, result);
		Emu.waitFor(() -> Emu.current(midlet) == view);
		// The space in the name is sent as an underscore.
		assertTrue(submitted.endsWith("scoresubmission.asp?game=HERO&name=Ann_Lee&score=" + score
				+ "&series=N40&email=ann@example.com&country=IN"));
		assertEquals("Play Again", view.menu.items[0]);
		assertTrue(view.inMenu);
		assertEquals(0, view.screenState);
		assertFalse(view.loading || view.inLevelSelect);
		Emu.key(view, Canvas.FIRE);
		assertEquals("Play Again starts from nothing", 0, view.totalScore);
	}

	@Test
	public void failedSubmissionOffersTryAgainAndCancelReturns() throws Exception {
		Emu.proxy(Emu.closedPort());
		GameScreen view = Emu.begin(midlet);
		SubmitScoreForm result = midlet.resultScreen;
		result.setResult(5, "Bob");
		// The proxy points at a closed port, so OK fails and the form shows the failure text.
		// Retry leaves one request pending, and cancel resets the state to 0 and brings back the
		// game screen.
		midlet.state = 2;
		result.commandAction(result.okCommand, result);
		Emu.waitFor(() -> ((StringItem) result.get(0)).getText().equals("Connection Failed\n"));
		result.commandAction(result.retryCommand, result);
		assertEquals(1, result.pending);
		result.commandAction(result.cancelCommand, result);
		assertEquals(0, midlet.state);
		Emu.waitFor(() -> Emu.current(midlet) == view);
	}

	@Test
	public void noOpensFormOnlyForATopFiveScore() throws Exception {
		GameScreen view = gameOverDialog(1);
		// Key -7 still opens the form with one kill, because that total beats the zero-score
		// table.
		view.keyPressed(-7);
		ScoreSubmitForm form = midlet.submitForm;
		Emu.waitFor(() -> Emu.current(midlet) == form);
		fill(form, "Cy", "", "");
		assertEquals("Cy", view.playerNames[0]);
		assertEquals(1, midlet.state);
		Emu.waitFor(() -> Emu.current(midlet) == view);
		assertEquals(0, view.screenState);

		// With five scores of 9, a total of 1 does not reach the top five, so -7 returns straight
		// to the menu and no form is shown.
		view.scores = new int[] { 9, 9, 9, 9, 9, 0 };
		view.totalScore = 1;
		view.screenState = 13;
		view.keyPressed(-7);
		assertEquals(0, view.screenState);
		Thread.sleep(200);
		assertEquals(view, Emu.current(midlet));
	}

	@Test
	public void savedTableAndDetailsAreLoadedAtStartAndPrefillTheForm() throws Exception {
		Emu.begin(midlet).totalScore = 70;
		fill(midlet.submitForm, "Dee", "dee@example.com", "NZ");
		// Clearing loaded makes the next begin read the saved settings again.
		SettingsStore.loaded = false;
		GameScreen again = Emu.begin(midlet);
		int at = Arrays.asList(again.playerNames).indexOf("Dee");
		assertTrue(at >= 0 && at < 5);
		assertEquals(70, again.scores[at]);
		assertEquals("Dee", midlet.submitForm.nameField.getString());
		assertEquals("dee@example.com", midlet.submitForm.emailField.getString());
		assertEquals("NZ", midlet.submitForm.countryField.getString());

		// The name holds the :: separator used for the details. After the next start, only the
		// part before the first separator comes back as the name.
		fill(midlet.submitForm, "Jo::Kim::Lee", "", "");
		Emu.begin(midlet);
		assertEquals("a name holding the separator still lets the game start", "Jo", midlet.submitForm.nameField.getString());
	}

	@Test
	public void newScoreSortsIntoTopFiveBelowTiesAndPushesSixthOut() throws Exception {
		GameScreen view = Emu.begin(midlet);
		view.playerNames = new String[] { "A", "B", "C", "D", "E", "F" };
		view.scores = new int[] { 50, 40, 30, 20, 10, 0 };
		// A total of 30 ties with C; the new row goes below the tie, and F falls off the end.
		view.totalScore = 30;
		fill(midlet.submitForm, "New", "", "");
		assertArrayEquals(new String[] { "A", "B", "C", "New", "D", "E" }, view.playerNames);
		assertArrayEquals(new int[] { 50, 40, 30, 30, 20, 10 }, view.scores);
	}

	@Test
	public void loadScoresReadsTableWithAndWithoutDetails() throws Exception {
		GameScreen view = Emu.begin(midlet);
		// The text after $ is the player details; a table with no $ part leaves the details
		// already held.
		view.loadScores("a@5/b*4~c^3(d)2!e#1%f&0$x::y::z::");
		assertArrayEquals(new String[] { "a", "b", "c", "d", "e", "f" }, view.playerNames);
		assertArrayEquals(new int[] { 5, 4, 3, 2, 1, 0 }, view.scores);
		assertEquals("x::y::z::", midlet.playerDetails);
		view.loadScores("g@9/b*4~c^3(d)2!e#1%f&7");
		assertEquals("g", view.playerNames[0]);
		assertEquals(7, view.scores[5]);
		assertEquals("x::y::z::", midlet.playerDetails);
	}

	@Test
	public void saveGameThenParseKeepsNamesScoresAndHighestLevel() throws Exception {
		GameScreen view = Emu.begin(midlet);
		// saveGame stores names, scores, details and highestLevel; clearing them before
		// parseSavedData shows that each comes back from the store.
		midlet.names = new String[] { "p", "q", "r", "s", "t" };
		midlet.scores = new int[] { 9, 8, 7, 6, 5 };
		midlet.playerDetails = "p::e::c::";
		view.highestLevel = 2;
		midlet.saveGame();
		midlet.names = new String[5];
		midlet.scores = new int[5];
		view.highestLevel = 0;
		midlet.parseSavedData();
		assertArrayEquals(new String[] { "p", "q", "r", "s", "t" }, midlet.names);
		assertArrayEquals(new int[] { 9, 8, 7, 6, 5 }, midlet.scores);
		assertEquals("p::e::c::", midlet.playerDetails);
		assertEquals(2, view.highestLevel);
	}

	@Test
	public void settingsStoreWritesDefaultFirstThenSavesAndLoads() throws Exception {
		Emu.begin(midlet);
		RecordStore.deleteRecordStore("_HeroSave");
		SettingsStore.loaded = false;
		// With the store deleted, the first load writes this default as record 1, encoded with
		// writeUTF, and returns it.
		String defaults = "A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0";
		assertEquals(defaults, SettingsStore.loadSettings());
		RecordStore store = RecordStore.openRecordStore("_HeroSave", false);
		assertEquals(defaults, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF());
		store.closeRecordStore();

		SettingsStore.saveSettings("Z@3/B*0~C^0(D)0!E#0%F&0");
		SettingsStore.loaded = false;
		assertEquals("Z@3/B*0~C^0(D)0!E#0%F&0", SettingsStore.loadSettings());
	}
}
