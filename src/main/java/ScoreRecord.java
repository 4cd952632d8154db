/*
 * Decodes a stored score entry made of three UTF strings: the name, the score as decimal text, and
 * the level. The name is split on '::' into at most three parts, and the static fields hold the
 * parts from the most recent decode, shared by all instances.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ScoreRecord{
	
	private String name = "";
	private int score;
	private String level;
	public String parts[] = new String[3];
	private static String rest, name1, email, country;
	public int getScore() {
		return score;
	}

	public String getLevel() {
		return level;
	}

	public static ScoreRecord fromBytes(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		ScoreRecord record = new ScoreRecord();
		record.name = dis.readUTF();
		// Score text that is not numeric throws NumberFormatException out of fromBytes.
		record.score = Integer.parseInt(dis.readUTF());
		record.level = dis.readUTF();
		int count = 0;
		if (record.name != null && record.name != "")

		{
			rest = record.name;
			while (rest.indexOf("::") != -1 && count < record.parts.length) {
				record.parts[count] = rest.substring(0, rest.indexOf("::"));
				rest = rest.substring(rest.indexOf("::") + 2);
				count++;
			}

			name1 = record.parts[0];
			email = record.parts[1];
			country = record.parts[2];
		}

		bais.close();

		dis.close();

		return record;
	}
}
