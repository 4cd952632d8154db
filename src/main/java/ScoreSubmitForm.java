import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for name, email and country after a game; OK inserts the current score into the high-score
 * table and saves it.
 */
final class ScoreSubmitForm extends Form implements CommandListener {
	Command okCommand, cancelCommand;
	String email;
	String name;
	String country;
	String details;
	private String values[] = new String[4];
	int tempscore, swapsMade;

	String tempname;

	String saveData;
	Hero_N40 game;
	TextField nameField, emailField, countryField;

	ScoreSubmitForm(Hero_N40 game) {

		super("Submit Your Score");
		this.game = game;
		okCommand = new Command("OK", Command.SCREEN, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		nameField = new TextField("Your name:", "", 15, TextField.ANY);
		emailField = new TextField("Email:", "", 30, TextField.ANY);
		countryField = new TextField("Country:", "", 15, TextField.ANY);
		System.out.println(game.playerDetails);
		// Splits "name::email::country::" on "::" into the four slots of values; what follows the
		// fourth separator, or the last one, is ignored.
		if (game.playerDetails != null && game.playerDetails != "") {

			details = game.playerDetails;
			int count = 0;
			while (details.indexOf("::") != -1 && count < values.length) {

				values[count] = details.substring(0, details.indexOf("::"));

				details = details.substring(details.indexOf("::") + 2);
				count++;
			}
			nameField.setString(values[0]);
			emailField.setString(values[1]);
			email = values[1];
			countryField.setString(values[2]);
			country = values[2];

		}

		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.append(nameField);

		this.append(emailField);
		this.append(countryField);
		this.setCommandListener(this);

	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {

			// An empty name keeps the form on screen and saves nothing.
			if (nameField.getString().length() == 0)
				return;
			name = nameField.getString();// the name.

			email = emailField.getString();// the email.

			country = countryField.getString();// the country.

			// Slot 5 is a staging slot, so the arrays need at least six entries; sort moves the
			// new entry into place.
			game.gameView.scores[5] = game.gameView.totalScore;// adding the new
																// score with 6th
																// place in the
																// scores
																// array.
			game.gameView.playerNames[5] = name;// adding the new name with 6th
												// place in the playerNames array.
			sort();

			// Unlike saveGame, this string also carries slot 5 after '&' and the player details
			// after '$'.
			saveData = game.gameView.playerNames[0] + "@"
					+ game.gameView.scores[0] + "/"
					+ game.gameView.playerNames[1] + "*"
					+ game.gameView.scores[1] + "~"
					+ game.gameView.playerNames[2] + "^"
					+ game.gameView.scores[2] + "("
					+ game.gameView.playerNames[3] + ")"
					+ game.gameView.scores[3] + "!"
					+ game.gameView.playerNames[4] + "#"
					+ game.gameView.scores[4] + "%"
					+ game.gameView.playerNames[5] + "&"
					+ game.gameView.scores[5];
			game.playerDetails = nameField.getString() + "::" + email + "::"
					+ country + "::";

			saveData += ("$" + game.playerDetails);

			SettingsStore.saveSettings(saveData);

			// Only a Yes to the submit dialog goes to the result screen in state 2; otherwise OK joins
			// Cancel and returns to the game view in state 1. Other commands are ignored.
			if (game.gameView.showSubmitDialog) {
				game.gameView.menu.items[0] = "Play Again";
				game.state = 2;
				game.resultScreen.setResult(game.gameView.totalScore, name);
				
				game.display.setCurrent(game.resultScreen);
				return;
			}
		} else if (c != cancelCommand) {
			return;
		}

		game.gameView.menu.items[0] = "Play Again";
		game.state = 1;
		game.gameView.screenState = 0;
		game.display.setCurrent(game.gameView);
	}

	private void sort() {
		/*
		 * Bubble sort of the high scores in descending order, moving the
		 * names along; stops once a pass makes no swap.
		 */
		for (int i = 0; i < game.gameView.scores.length; i++) {
			swapsMade = 0;
			for (int j = 0; j < (game.gameView.scores.length - i) - 1; j++) {
				// Strict comparison: a new score equal to an existing one stays below it.
				if ((game.gameView.scores[j]) < (game.gameView.scores[j + 1])) {
					// the score.
					tempscore = game.gameView.scores[j];
					game.gameView.scores[j] = game.gameView.scores[j + 1];
					game.gameView.scores[j + 1] = tempscore;
					// the name.
					tempname = game.gameView.playerNames[j];
					game.gameView.playerNames[j] = game.gameView.playerNames[j + 1];
					game.gameView.playerNames[j + 1] = tempname;
					swapsMade++;
				}
			}
			if (swapsMade == 0)
				break;
		}
	}
}
