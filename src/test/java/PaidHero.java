/**
 * Test MIDlet: starts the game behind the subscription check, as its Start Game does.
 */
public class PaidHero extends Hero_N40 {
	protected void startApp() {
		constructorMainApp();
		startMainApp();
	}
}
