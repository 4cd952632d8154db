/*
 * Application entry point and shared state holder. startApp hands off to SubscriptionManager only
 * once; callVservAdWrapper builds the forms and GameScreen, and startMainApp then fills names and
 * scores from the 'Hero' record store, finds the highest level in the 'Street' store, shows the
 * game view and starts the engine thread and a 100 ms GameTimerTask. The other classes reach back
 * through this object for display, gameView, state and playerDetails. saveGame writes the same
 * delimited string that parseSavedData reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Hero_N40 extends MIDlet {
	ScoreSubmitForm submitForm;
	public GameScreen gameView;
	GlobalScoreForm globalScoreForm;
	SubmitScoreForm resultScreen;
	GameTimerTask timerTask;
	Timer timer;
	String playerDetails, savedData;
	Display display;
	/**
	 * Five top-score slots filled by parseSavedData and written back by saveGame; index i of names
	 * pairs with index i of scores.
	 */
	String names[] = { "A", "B", "C", "D", "E" };
	int scores[] = { 0, 0, 0, 0, 0 };
	private RecordStore scoresStore;
	private RecordEnumeration scoreRecords;
	public int lastscore = 0;
	public int lastlevel;
	/**
	 * Selects the screen GameTimerTask ticks: 1 ticks the global score form, 2 ticks the result
	 * screen, and any other value ticks neither.
	 */
	int state;
	private boolean started;

	/**
	 * Builds every screen and the timer task against this instance; startMainApp reads submitForm
	 * and schedules timerTask, so this must run first.
	 */
	public void constructorMainApp() {
		lastscore = 0;
		lastlevel = 0;
		submitForm = new ScoreSubmitForm(this);
		display = Display.getDisplay(this);
		gameView = new GameScreen(this);
		globalScoreForm = new GlobalScoreForm(this);
		resultScreen = new SubmitScoreForm(this);
		timerTask = new GameTimerTask(this);

	}

	protected void pauseApp() {
		System.out.println("Pause");
	}

	protected void startApp() {
		// Runs again on every resume; the check and the game start only once.
		if (!started) {
			started = true;
			new SubscriptionManager(this, new Hashtable()).invokeApplication();
		}
	}

	public void callVservAdWrapper() {
		constructorMainApp();
		startMainApp();
	}

	public void startMainApp() {
		// Must come before parseSavedData, which writes highestLevel into gameView; replacing the
		// view later would drop the loaded level.
		gameView = new GameScreen(this);
		submitForm.saveData = SettingsStore.loadSettings();
		parseSavedData();
		gameView.loadScores(submitForm.saveData);
		submitForm = new ScoreSubmitForm(this);
		System.out.println("pastlevel" + gameView.highestLevel);
		display = Display.getDisplay(this);
		display.setCurrent(gameView);
		timer = new Timer();
		// The first tick is immediate, then one every 100 ms; a TimerTask cannot be scheduled
		// twice, so startMainApp can run only once per timerTask.
		timer.schedule(timerTask, 0, 100);

		// The level scan runs after the engine thread has started; any exception here ends startup
		// silently, and lastlevel may stay 0.
		try {
			Thread engineThread = new Thread(gameView);
			engineThread.start();
			scoresStore = RecordStore.openRecordStore("Street", true);
			scoreRecords = getRecords();

			loadLevel();

		} catch (Exception e) {

		}
	}

	/**
	 * Stops the engine and cancels the timer so that no further ticks reach the screens; gameView
	 * is dropped only after it has been stopped.
	 */
	protected void destroyApp(boolean unconditional) {
		gameView.stop();
		timer.cancel();
		gameView = null;
		System.out.println("Destro Game");
	}

	/**
	 * Returns an enumeration over the 'Street' store, ordered by ScoreComparator and kept updated
	 * as records change; on failure it returns the previous scoreRecords, which may be null.
	 */
	public RecordEnumeration getRecords() {
		try {
			scoresStore = openStore();
			scoreRecords = scoresStore.enumerateRecords(null,
					new ScoreComparator(), true);

			scoresStore = null;
		} catch (Exception e) {
		}

		return scoreRecords;
	}

	public RecordStore openStore() {
		try {
			scoresStore = RecordStore.openRecordStore("Street", true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return scoresStore;
	}

	/**
	 * Keeps the greatest level seen in lastlevel, but a level that fails to parse resets it to 0:
	 * levels 3, 5, x in that order end at 0, while 3, x, 5 end at 5. lastscore ends as the score
	 * of the last record in comparator order.
	 */
	public int loadLevel() {
		scoreRecords = getRecords();

		while (scoreRecords.hasNextElement()) {

			try {
				ScoreRecord scoreRecord = ScoreRecord.fromBytes(scoreRecords.nextRecord());
				lastscore = scoreRecord.getScore();
				try {

					if (lastlevel < Integer.parseInt(scoreRecord.getLevel())) {
						lastlevel = Integer.parseInt(scoreRecord.getLevel());
					}
				} catch (Exception e) {
					lastlevel = 0;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		scoreRecords = null;
		return lastscore;

	}

	/**
	 * Reads record 1 of the 'Hero' store as a single UTF string into savedData. An empty store or
	 * any error leaves savedData unchanged, and closing the store is attempted whatever happened.
	 */
	public void loadSavedData() {

		RecordStore saveStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			saveStore = RecordStore.openRecordStore("Hero", true);
			if (saveStore != null && saveStore.getNumRecords() != 0) {
				byte[] saveData = saveStore.getRecord(1);
				bais = new ByteArrayInputStream(saveData);
				dis = new DataInputStream(bais);
				savedData = dis.readUTF();
				dis.close();
				bais.close();
			}
		} catch (Exception e) {

		} finally {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Layout written by saveGame: "A@10/B*8~C^5(D)3!E#1%x::y::z::2" gives scores 10,8,5,3,1,
	 * playerDetails "x::y::z::" and highestLevel 2. Each delimiter is found by its first occurrence,
	 * so a name containing one shifts the fields.
	 */
	public void parseSavedData() {
		// Fields are taken in order between fixed delimiters; a failed parse partway through keeps
		// the slots already filled and skips the rest.
		loadSavedData();
		if (savedData != null && !savedData.equals(""))

		{

			try {

				names[0] = savedData.substring(0, savedData.indexOf('@'));
				scores[0] = Integer.parseInt(savedData.substring(
						savedData.indexOf('@') + 1, savedData.indexOf('/')));

				names[1] = savedData.substring(savedData.indexOf('/') + 1,
						savedData.indexOf('*'));
				scores[1] = Integer.parseInt(savedData.substring(
						savedData.indexOf('*') + 1, savedData.indexOf('~')));

				names[2] = savedData.substring(savedData.indexOf('~') + 1,
						savedData.indexOf('^'));
				scores[2] = Integer.parseInt(savedData.substring(
						savedData.indexOf('^') + 1, savedData.indexOf('(')));

				names[3] = savedData.substring(savedData.indexOf('(') + 1,
						savedData.indexOf(')'));
				scores[3] = Integer.parseInt(savedData.substring(
						savedData.indexOf(')') + 1, savedData.indexOf('!')));

				names[4] = savedData.substring(savedData.indexOf('!') + 1,
						savedData.indexOf('#'));
				scores[4] = Integer.parseInt(savedData.substring(
						savedData.indexOf('#') + 1, savedData.indexOf('%')));

				playerDetails = savedData.substring(savedData.indexOf('%') + 1,
						savedData.length() - 1);

				// Only the last character is read, so highestLevel survives only as 0 to 9; a saved
				// 12 returns 2.
				gameView.highestLevel = Integer.parseInt(savedData
						.substring(savedData.length() - 1));
				System.out.println("pastlevel" + gameView.highestLevel);
			} catch (Exception error) {
				System.out.println(error);
			}
		}
	}

	/**
	 * Builds the layout parseSavedData expects, with the level as the final characters, and
	 * overwrites record 1, or adds it when the store is empty.
	 */
	public void saveGame() {
		RecordStore saveStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			saveStore = RecordStore.openRecordStore("Hero", true);
			try {
				String st = names[0] + "@" + scores[0] + "/" + names[1] + "*"
						+ scores[1] + "~" + names[2] + "^" + scores[2] + "("
						+ names[3] + ")" + scores[3] + "!" + names[4] + "#"
						+ scores[4] + "%" + playerDetails + gameView.highestLevel;
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeUTF(st);
				byte[] bytes = baos.toByteArray();
				if (saveStore != null && saveStore.getNumRecords() != 0) {
					saveStore.setRecord(1, bytes, 0, bytes.length);

				} else {

					saveStore.addRecord(bytes, 0, bytes.length);

				}

				dos.close();
				baos.close();
				saveStore.closeRecordStore();
				System.out.println("saved");
				System.out.println(gameView.highestLevel);
			} catch (IOException ioe) {
				// Stream failures are rethrown as RecordStoreException so the outer catch drops
				// them together with store errors.
				throw (new RecordStoreException());
			}

		}

		catch (RecordStoreException rse) { //problems with the store

		}
	}
}
