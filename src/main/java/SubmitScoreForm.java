/*
 * Shows the final result and sends the name, score, email and country to a score server as an HTTP
 * GET. setResult fills the form and adds OK. OK or Try Again sets pending to 1, and tick, called
 * repeatedly from outside, counts it up so the request runs on the tenth tick. Success or Cancel
 * empties the form, renames the first menu item to "Play Again" and returns to the game view.
 * Failure shows "Connection Failed" with Try Again.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

final class SubmitScoreForm extends Form implements CommandListener {

    String playerName;
    /**
     * tries lets only the first press start a request, until a failure, Cancel or setResult resets
     * it. pending is 0 while idle and counts ticks after a press.
     */
    int tries, pending, finalScore;
    Hero_N40 game;

    Command okCommand, retryCommand, cancelCommand;

    SubmitScoreForm(Hero_N40 g) {
        super("Submit Points");
        game = g;
        okCommand = new Command("OK", Command.SCREEN, 1);
        retryCommand = new Command("Try Again", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void tick() {

        if (pending > 0) {
            ++pending;
        }

        // pending keeps rising past 10, so each press (1, then 2..10) fires exactly one request.
        if (pending == 10) {
            submitScore();
        }
    }

    private void submitScore() {
        try {
            // Spaces in the name become underscores. Email and country are appended as they are.
            String url = "http://game-backend.example/backend/scoresubmission.asp?game=HERO&name=" +
                    playerName.replace(' ', '_') + "&score=" + finalScore + "&series=N40" +
                    "&email=" + game.submitForm.email + "&country=" + game.submitForm.country;
            HttpConnection c = (HttpConnection) Connector.open(url);
            int status = c.getResponseCode();
            c.close();
            // A status other than 200 goes to the failure branch through the catch.
            if (status != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }

            while (size() > 0) {
                delete(size() - 1);
            }

            removeCommand(okCommand);
            removeCommand(retryCommand);
            game.gameView.menu.items[0] = "Play Again";
            game.state = 0;
            game.gameView.screenState = 0;
            game.display.setCurrent(game.gameView);

        } catch (Exception e) {
            e.printStackTrace();
            removeCommand(okCommand);
            addCommand(retryCommand);

            while (size() >= 1) {
                delete(size() - 1);
            }
            // Reset so the next Try Again counts as a first press.
            tries = 0;
            append("Connection Failed\n");
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            while (size() > 0) {
                delete(size() - 1);
            }
            removeCommand(okCommand);
            removeCommand(retryCommand);
            game.gameView.menu.items[0] = "Play Again";
            game.state = 0;
            game.gameView.screenState = 0;
            game.display.setCurrent(game.gameView);
            tries = 0;
        } else if (c == okCommand) {
            ++tries;
            if (tries == 1) {
                pending = 1;
                append("Submiting your score please wait...");
            }
        } else if (c == retryCommand) {
            ++tries;
            if (tries == 1) {
                pending = 1;
                // Keeps the "Connection Failed" line and drops anything after it before showing
                // the wait message.
                while (size() > 1) {
                    delete(size() - 1);
                }
                append("Submiting your score please wait...");
            }
        }
    }

    public final void setResult(int score, String name) {
        finalScore = score;
        pending = 0;
        tries = 0;
        // Stores the name used in the request; the score is shown along with the email and
        // country.
        playerName = new String(name);
        append("Name: " + name + "\nEmail: " + game.submitForm.email + "\nContrystr: " + game.submitForm.country + "\nScore: " + finalScore + "\n");
        addCommand(okCommand);
    }
}
