/*
 * Orders score records by ascending score, decoding each with ScoreRecord.fromBytes: lower scores
 * come first (PRECEDES), equal scores are EQUIVALENT.
 */
import javax.microedition.rms.RecordComparator;

public final class ScoreComparator implements RecordComparator {
	
	private int score1, score2;

	public final int compare(byte[] r1, byte[] r2) {

		ScoreRecord s1 = null, s2 = null;

		try {
			s1 = ScoreRecord.fromBytes(r1);
			score1 = s1.getScore();
			s2 = ScoreRecord.fromBytes(r2);
			score2 = s2.getScore();
		} catch(Exception e) {
			System.out.println("deserialize error");
		}

		if(score1 == score2) return EQUIVALENT;
		else if (score1 > score2) return FOLLOWS;
		return PRECEDES;
	}
}
