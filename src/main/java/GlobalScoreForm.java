/*
 * Shows the online top-ten scores, fetched over HTTP. An outside caller drives tick repeatedly: on
 * tick 1 a wait message appears, and on tick 10 fetchScores runs. fetchScores reads the whole
 * response into rawText and hands it to parseScores, which fills the scores table, rebuilds the
 * form and adds Back. A failed fetch or the Back command sets the game's state fields to 0, shows
 * the game view again and empties this form.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class GlobalScoreForm extends Form implements CommandListener {

    /**
     * Rows of {name, score}; the eleven rows leave one spare beyond the ten that are displayed.
     */
    private String[][] scores;
    private String rawText;
    private Command backCommand;
    private Alert errorAlert;
    /**
     * Ticks counted so far; it stops at 11 until parseScores resets it to 0.
     */
    int tickCount;
    /**
     * Kept as a field so both the finally block in fetchScores and commandAction can close it.
     */
    HttpConnection connection;
    Hero_N40 game;

    GlobalScoreForm(Hero_N40 g) {
        super("Global Scorecard");
        game = g;
        backCommand = new Command("Back", Command.BACK, 1);

        errorAlert = new Alert("Connection Error");
        errorAlert.setString("Couldn't retrieve data from the server.");
        errorAlert.setType(AlertType.ERROR);
        errorAlert.setTimeout(3000);

        setCommandListener(this);
    }

    public final void tick() {
        if (tickCount == 1) {
            append("Please wait while retrieving online scores...");
        }

        if (tickCount == 10) {
            fetchScores();
        }

        if (tickCount <= 10) {
            ++tickCount;
        }
    }

    private void fetchScores() {
        try {
            // A fresh table and empty text on each fetch, so results from an earlier fetch never
            // mix in.
            scores = new String[11][2];
            rawText = "";
            connection = (HttpConnection) Connector.open("http://game-backend.example/backend/globalhighscore.asp?game=HERO&series=N40&top=10");
            InputStream stream = connection.openInputStream();
            // getLength gives -1 when the server sends no length, and the else branch then reads
            // byte by byte until end of stream.
            int length = (int) connection.getLength();
            connection.getResponseCode();
            if (length > 0) {
                byte[] raw = new byte[length];
                new DataInputStream(stream).readFully(raw);
                for (int i = 0; i < raw.length; ++i) {
                    // Each byte is cast to a char on its own, so multi-byte text is not decoded.
                    rawText += (char) raw[i];
                }
            } else {
                int ch;
                while ((ch = stream.read()) != -1) {
                    rawText += (char) ch;
                }
            }
            stream.close();
            parseScores();
        } catch (Exception e) {
            // Any failure, including the stream or parse setup, goes back to the game view and
            // leaves the form empty for the next visit.
            game.state = 0;
            game.gameView.screenState = 0;
            game.display.setCurrent(game.gameView);
            while (size() > 0) {
                delete(size() - 1);
            }
            e.printStackTrace();
        } finally {
            try {
                // If no connection was ever opened, this close fails and the error is only
                // printed.
                connection.close();
                connection = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // entries are "name~~score~~name~~score..."
    private void parseScores() {

        try {
            int row = 0, column = 0;

            scores[0][0] = "";

            for (int i = 0; i < rawText.length(); i++) {
                // Two tildes end a field. For example, "Ann~~12~~Bob~~9" gives row 0 {Ann, 12} and
                // row 1 {Bob, 9}: the first separator moves to column 1, and the second moves to
                // row 1, column 0.
                if (rawText.charAt(i) == '~' && rawText.charAt(i + 1) == '~') {
                    if (column == 1) {
                        ++row;
                        column = 0;
                    } else {
                        ++column;
                    }
                    scores[row][column] = "";
                    // Skips the second tilde of the pair.
                    ++i;
                } else {
                    scores[row][column] += rawText.charAt(i);
                }
            }

            while (size() > 0) {
                delete(size() - 1);
            }

            append("Top 10 scores\n");

            for (int i = 0; i < 10; i++) {
                // An empty name or the literal text "null" shows a placeholder line in place of a
                // ranking.
                if (scores[i][0].length() == 0 || scores[i][0].equals("null")) {
                    append("No player played");
                } else {
                    append("" + (i + 1) + ". " + scores[i][0] + " - " + scores[i][1] + "\n");
                }
            }

            // Resetting the counter restarts the tick sequence, so continued ticking repeats the
            // wait message and the fetch.
            tickCount = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Back is added even when parsing throws, so the user can always leave.
        addCommand(backCommand);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            try {
                // The finally block in fetchScores normally has already cleared this field, in
                // which case the close fails and the error is only printed.
                game.globalScoreForm.connection.close();
                game.globalScoreForm.connection = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }

            game.state = 0;
            game.gameView.screenState = 0;
            game.display.setCurrent(game.gameView);
            while (size() > 0) {
                delete(size() - 1);
            }
            // Removed so it appears again only after the next parseScores.
            removeCommand(backCommand);
        }


    }
}
