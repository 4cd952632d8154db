/*
 * Plays the game through the emulator. Each test calls Emu.begin for a fresh game on the shared
 * MIDlet, then drives it with keys, by moving the player onto an enemy, or by writing fields such
 * as timeLeft and totalScore to reach an end state quickly. The game's own thread updates these
 * fields, so checks on changing values poll with waitFor, while a stopped clock is shown by
 * sampling timeLeft twice, 300 ms apart. The last two tests build RobberGame and PlayerSprite on
 * their own, outside the running loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play, pause and resume, level end; then the enemies' and the player's rules. */
public class PlayTest {

	static Hero_N40 midlet;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = (Hero_N40) Emu.start("PaidHero");
	}

	@Test
	public void playAimShootKillTakeHitsAsTheClockRunsDown() throws Exception {
		GameScreen view = Emu.begin(midlet);
		Emu.key(view, Canvas.FIRE);
		Emu.waitFor(() -> view.inLevelSelect);
		Emu.key(view, Canvas.FIRE);
		assertTrue(view.levelStarting);
		// FIRE after the story has typed a few characters takes the game straight into play.
		Emu.waitFor(() -> view.typedChars > 3);
		Emu.key(view, Canvas.FIRE);
		assertTrue(view.inGame);

		int x = view.playerX;
		view.keyPressed(view.getKeyCode(Canvas.RIGHT));
		Emu.waitFor(() -> view.playerX > x);
		view.keyReleased(view.getKeyCode(Canvas.RIGHT));

		RobberGame enemies = view.enemySpawner;
		view.keyPressed(view.getKeyCode(Canvas.FIRE));
		// Each poll puts the player four pixels up and left of the cop, the offset Emu.kill also
		// uses for a hit, while FIRE stays held down.
		Emu.waitFor(() -> {
			view.playerX = (Integer) Emu.get(enemies, "copX") - 4;
			view.playerY = (Integer) Emu.get(enemies, "copY") - 4;
			return view.kills > 0;
		});
		Emu.waitFor(() -> view.player.ammo < 20);
		Emu.waitFor(() -> view.healthWidth < 23);
		assertTrue(view.timeLeft < 1200);
	}

	@Test
	public void leftSoftKeyPausesToContinueAndRightSoftKeyHolds() throws Exception {
		GameScreen view = Emu.begin(midlet);
		Emu.play(view);
		view.keyPressed(-6);
		assertTrue(view.inMenu);
		assertEquals("Continue", view.menu.items[0]);
		// The first sleep lets a tick already in progress finish before timeLeft is sampled; an
		// unchanged value 300 ms later shows the clock has stopped.
		Thread.sleep(150);
		int left = view.timeLeft;
		Thread.sleep(300);
		assertEquals(left, view.timeLeft);
		Emu.key(view, Canvas.FIRE);
		assertTrue(view.inGame);
		Emu.waitFor(() -> view.timeLeft < left);

		view.keyPressed(-7);
		Thread.sleep(150);
		int held = view.timeLeft;
		Thread.sleep(300);
		assertEquals(held, view.timeLeft);
		// The same key releases the hold, so the clock runs again.
		view.keyPressed(-7);
		Emu.waitFor(() -> view.timeLeft < held);

		view.timeLeft = 0;
		Emu.waitFor(() -> view.gameOver);
		Emu.key(view, Canvas.FIRE);
		Emu.key(view, Canvas.FIRE);
		assertTrue("after the game, the first item starts a new one, not the paused one", view.loading || view.inLevelSelect);
	}

	@Test
	public void clearedLevelStartsNextStoryAndIsOfferedAtNextStart() throws Exception {
		GameScreen view = Emu.begin(midlet);
		Emu.play(view);
		// Fifteen kills are enough to clear the first level.
		Emu.kill(view, 15);
		Emu.waitFor(() -> view.levelCleared);
		assertEquals(view.kills, view.displayedKills);
		Emu.key(view, Canvas.FIRE);
		assertEquals(1, view.level);
		assertTrue(view.levelStarting);
		assertEquals(1, view.highestLevel);

		GameScreen next = Emu.begin(midlet);
		assertEquals(1, next.highestLevel);
		Emu.key(next, Canvas.FIRE);
		Emu.waitFor(() -> next.inLevelSelect);
		Emu.key(next, Canvas.DOWN);
		Emu.key(next, Canvas.FIRE);
		assertEquals(1, next.level);
		// Setting textLine to the story's length puts the story at its end without a key press, so
		// the level must start by itself.
		next.textLine = next.storyText[1].length;
		Emu.waitFor(() -> next.inGame);
		assertNotNull("a story left to end by itself starts the level", next.background);
	}

	@Test
	public void timeRunningOutOrClearingLevelThreeEndsTheGame() throws Exception {
		GameScreen view = Emu.begin(midlet);
		Emu.play(view);
		Emu.kill(view, 3);
		view.timeLeft = 0;
		Emu.waitFor(() -> view.gameOver);
		assertEquals(view.kills, view.totalScore);

		GameScreen last = Emu.begin(midlet);
		// Unlocks level 2 by field; UP from the first offered level wraps round to it.
		last.highestLevel = 2;
		Emu.key(last, Canvas.FIRE);
		Emu.waitFor(() -> last.inLevelSelect);
		Emu.key(last, Canvas.UP);
		Emu.key(last, Canvas.FIRE);
		Emu.key(last, Canvas.FIRE);
		assertEquals(2, last.level);
		Emu.kill(last, 30);
		Emu.waitFor(() -> last.levelCleared);
		Emu.key(last, Canvas.FIRE);
		assertTrue(last.gameOver);
		assertEquals(0, last.level);
	}

	@Test
	public void levelSummaryAddsThisLevelOnceToTheCarriedTotalWithOrWithoutFire() throws Exception {
		GameScreen view = Emu.begin(midlet);
		Emu.play(view);
		view.totalScore = 70;
		Emu.kill(view, 15);
		Emu.waitFor(() -> view.levelEnding);
		Emu.key(view, Canvas.FIRE);
		Emu.waitFor(() -> view.levelCleared);
		// The carried total plus this level's kills plus one point per 20 ticks left; for example,
		// 15 kills with 600 ticks left gives 70 + 15 + 30 = 115.
		int carried = 70 + view.kills + view.timeLeft / 20;
		assertEquals("fire skips the count-up only", carried, view.totalScore);

		Emu.key(view, Canvas.FIRE);
		Emu.key(view, Canvas.FIRE);
		// With 200 ticks left the next level's time bonus is 200 / 20 = 10.
		view.timeLeft = 200;
		Emu.kill(view, 20);
		Emu.waitFor(() -> view.levelCleared);
		assertEquals("the count-up starts from nothing", carried + view.kills + view.timeLeft / 20, view.totalScore);
	}

	@Test
	public void oneCatchCountsOnce() throws Exception {
		RobberGame enemies = new RobberGame(midlet.gameView);
		int x = (Integer) Emu.get(enemies, "copX") - 4, y = (Integer) Emu.get(enemies, "copY") - 4;
		enemies.checkHit(x, y);
		enemies.checkHit(x, y);
		assertEquals(1, enemies.getScore());
		// A shot 40 pixels below the cop misses, so the score stays at one.
		enemies.checkHit(x, y + 40);
		assertEquals(1, enemies.getScore());
	}

	@Test
	public void ammoRunsOutIntoReloadThenRefills() throws Exception {
		PlayerSprite player = new PlayerSprite();
		player.loadImages();
		player.setActive(true);
		// With one round in state 3, the first draw spends it and the second finds the clip empty
		// and enters reload as state 0. Sixteen more draws finish the reload, refill to 20 and
		// fire again, leaving 19.
		player.setState(3);
		player.ammo = 1;
		Graphics g = Image.createImage(128, 128).getGraphics();
		player.drawPlayer(g);
		assertEquals(3, player.getState());
		player.drawPlayer(g);
		assertEquals("reloading", 0, player.getState());
		for (int frame = 0; frame < 16; frame++) {
			player.drawPlayer(g);
		}
		assertFalse(player.reloading);
		assertEquals(3, player.getState());
		assertEquals("refilled to 20, one shot spent", 19, player.ammo);
	}
}
