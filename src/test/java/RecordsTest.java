/*
 * Checks how the MIDlet reads the Street record store, how ScoreRecord parses a record and how
 * ScoreComparator orders records. It also checks that pause keeps the game and destroy stops it.
 * record() builds each record from three writeUTF strings, name, score and level, which is the
 * layout ScoreRecord.fromBytes reads. Emu starts the emulator with an in-memory record store, so
 * records that seedStreet adds stay for the rest of the JVM, and the second half of the first test
 * also sees the first half's records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "Street" level records and the MIDlet's lifecycle. */
public class RecordsTest {

	static Hero_N40 midlet;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = (Hero_N40) Emu.start("PaidHero");
	}

	static byte[] record(String name, String score, String level) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeUTF(score);
		out.writeUTF(level);
		return bytes.toByteArray();
	}

	static void seedStreet(byte[]... records) throws Exception {
		RecordStore street = RecordStore.openRecordStore("Street", true);
		for (byte[] r : records) {
			street.addRecord(r, 0, r.length);
		}
	}

	@Test
	public void loadLevelReturnsLastScoreInOrderAndKeepsHighestLevel() throws Exception {
		// With records scored 30 and 10, loadLevel returns 30 and takes level 2 from the second
		// record.
		seedStreet(record("a::b::c::", "30", "1"), record("d::e::f::", "10", "2"));
		midlet.lastlevel = 0;
		assertEquals(30, midlet.loadLevel());
		assertEquals(2, midlet.lastlevel);

		seedStreet(record("g::h::i::", "20", "top"));
		midlet.lastlevel = 0;
		assertEquals(30, midlet.loadLevel());
		assertEquals("the non-numeric level reset it, then level 1 came last", 1, midlet.lastlevel);
	}

	@Test
	public void scoreRecordParsesAndComparatorOrdersByScore() throws Exception {
		ScoreRecord r = ScoreRecord.fromBytes(record("n::e::c::", "7", "3"));
		assertEquals(7, r.getScore());
		assertEquals("3", r.getLevel());
		// The name field comes back as its three ::-separated parts.
		assertArrayEquals(new String[] { "n", "e", "c" }, r.parts);

		ScoreComparator order = new ScoreComparator();
		assertEquals(RecordComparator.PRECEDES, order.compare(record("x", "5", "1"), record("y", "9", "1")));
		assertEquals(RecordComparator.FOLLOWS, order.compare(record("x", "9", "1"), record("y", "5", "1")));
		// Only the score decides the order; a different level still compares as equivalent.
		assertEquals(RecordComparator.EQUIVALENT, order.compare(record("x", "5", "1"), record("y", "5", "2")));
		try {
			ScoreRecord.fromBytes(record("x", "many", "1"));
			throw new AssertionError("a non-numeric score parsed");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void pauseKeepsAndDestroyStopsTheGame() throws Exception {
		GameScreen view = Emu.begin(midlet);
		midlet.pauseApp();
		assertEquals(view, midlet.gameView);
		midlet.destroyApp(true);
		assertFalse(view.running);
		assertNull(midlet.gameView);
	}
}
