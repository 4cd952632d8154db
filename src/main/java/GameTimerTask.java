/*
 * Timer task that logs the player's coordinates on each tick, then advances whichever screen the
 * game's state field selects.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask {
	Hero_N40 game;

	GameTimerTask(Hero_N40 game) {
		this.game = game;
	}

	public void run() {
		System.out.println("x" + game.gameView.playerX);
		System.out.println("y" + game.gameView.playerY);

		if (game.state == 1) {
			game.globalScoreForm.tick();
		}
		if (game.state == 2) {
			game.resultScreen.tick();
		}
	}
}
