/*
 * Runs a small shooting scene in which a cop and a runner walk across the screen, on its own
 * thread. run calls update every 100 ms while active and not paused. update either plays a
 * figure's caught animation and respawns it, or walks the figure toward a random stopping X, where
 * it pauses and sets shooting. checkHit takes a point from the caller, marks a figure as caught
 * and adds to score, and paint draws the current frames. The public methods and update synchronize
 * on this instance, and the caught delays wait on that same monitor. level selects a row of
 * copRange/runnerRange, so it must stay between 0 and 2.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RobberGame implements Runnable {

				/**
				 * Walking frames are 0–3 for the runner and 0–2 for the cop. Frame 4 (runner) and
				 * frame 3 (cop) mean the figure has stopped. While caught, frames 0–1 index the
				 * caught images. Direction 0 moves toward larger X, and 1 moves toward smaller X.
				 */
				private int runnerFrame = 0, copFrame = 0,
													 runnerX, runnerY, copX, copY,
													 copDirection = 0,
													 runnerDirection = 0,
													 score = 0, level;
				private boolean runnerCaught = false,
												copCaught = false,
												running, shooting,
												active = true, paused = false;
				private Random random;
				private Image[] copCaughtImages = null, runnerCaughtImages = null,
												copImages = null, runnerImages = null;
				/**
				 * Target X is where a figure stops to shoot. The pause counters time that stop,
				 * and the anim steps flip between 0 and 1 to pulse the flash square.
				 */
				private int copTargetX = 0, runnerTargetX = 0,
										copPauseCounter = 0, runnerPauseCounter = 0,
										runnerAnimStep = 0, copAnimStep = 0;


				// per level: {left X, right X, Y}
				private int[][] copRange = {{4, 120, 50},
																		{4, 115, 65},
																		{-1, 115, 50}},
												runnerRange = {{15, 100, 50},
													 											{-1, 107, 60},
																				{22, 120, 50}};

				/**
				 * Loads the sprite sets. If loading fails, a message is printed and the arrays may
				 * be only partly filled. random is not created here.
				 */
				public RobberGame() {
								try {
												copImages = new Image[4];

												for(int i = 0; i < 4; i++) {
																copImages[i] = Image.createImage("/paom" + i + ".png");
												}

												copCaughtImages = new Image[2];

												for(int i = 0; i < 2; i++) {
																copCaughtImages[i] = Image.createImage("/diea" + i + ".png");
												}

												runnerImages = new Image[5];

												for(int i = 0; i < 5; i++) {
																runnerImages[i] = Image.createImage("/run" + i + ".png");
												}

												runnerCaughtImages = new Image[2];

												for(int i = 0; i < 2; i++) {
																runnerCaughtImages[i] = Image.createImage("/died" + i + ".png");
												}

												score = 0;

								} catch(Exception e) {
												System.out.println("Robber Image Loading Error!!");
								}
				}

				/**
				 * Creates random before spawning, because both spawn methods draw from it.
				 */
				public RobberGame(FullCanvas c) {
								this();
								random = new Random();
								spawnCop();
								spawnRunner();
				}

				public synchronized final void setLevel(int l) {
								level = l;
				}

				public synchronized final void reset() {
								setActive(true);
								score = 0;
								spawnCop();
								spawnRunner();
				}

				/**
				 * Places the cop at one edge of its level range with a stopping target of 30, 60
				 * or 90.
				 */
				private void spawnCop() {
																	int dir = 0;

																	while(dir == 0)
																		dir = random.nextInt() % 4; 

																	if(dir > 0) {
																					copDirection = 0;
																					copX = copRange[level][0];
																	}
																	else {
																					copDirection = 1;
																					copX = copRange[level][1];
																	}
																	copY = copRange[level][2];
																	copTargetX = Math.abs(dir*30);

																	copCaught = false;
				}

				private void spawnRunner() {
																	int dir = 0;

																	while(dir == 0)
																		dir = random.nextInt() % 4; 

																	if(dir > 0) {
																					runnerDirection = 0;
																					runnerX = runnerRange[level][0];
																	}
																	else {
																					runnerDirection = 1;
																					runnerX = runnerRange[level][1];
																	}
																	runnerY = runnerRange[level][2];
																	runnerTargetX = Math.abs(dir*30);

																	// Keeps the runner's target different from the
																	// cop's: a shared 30 becomes 90, and a shared 60 or
																	// 90 drops by 30.
																	if(runnerTargetX == copTargetX && runnerTargetX == 30) runnerTargetX = 90;
																	else if(runnerTargetX == copTargetX) 
																		runnerTargetX -= 30;

																	runnerCaught = false;
				}

				public synchronized final void setActive(boolean b) {
								active = b;
				}

				/**
				 * Tests the point (x+5, y+5) against each sprite box, trimmed 4 px on the right
				 * and bottom for the cop and 2 px for the runner. One call can hit both figures.
				 * The caught flag limits each spawn to one point, and frame 0 starts the caught
				 * animation. Errors such as a missing image are ignored.
				 */
				public synchronized final void checkHit(int x, int y) {
								
								try {

																int h = copImages[copFrame].getHeight();
																int w = copImages[copFrame].getWidth();

																if(x + 5 > copX && x + 5 < copX + w - 4 &&
																	 y + 5 > copY && y + 5 < copY + h - 4 && !copCaught) {
																				copCaught = true;
																				copFrame = 0;
																				++score;
																}

																h = runnerImages[runnerFrame].getHeight();
																w = runnerImages[runnerFrame].getWidth();
																if(x + 5 > runnerX && x + 5 < runnerX + w - 2 &&
																	 y + 5 > runnerY && y + 5 < runnerY + h - 2 && !runnerCaught) {
																				runnerCaught = true;
																				runnerFrame = 0;
																				++score;
																}
								}
								catch(Exception e) {}
				}

				/**
				 * The stop window target-1..target+1 holds three integers and the runner steps 3
				 * px, so a runner passing through always lands in it exactly once.
				 */
				private void moveRunner() {
																	
																	if(runnerX >= runnerTargetX - 1 && runnerX <= runnerTargetX + 1) {
																					runnerFrame = 4;
																					runnerAnimStep = (runnerAnimStep < 1) ? runnerAnimStep + 1 : 0;
																					// The stop lasts 25 updates, about 2.5 s at the 100
																					// ms loop. Then the runner resumes in a random
																					// direction, 0 or 1, and its first step in the same
																					// call carries it out of the window.
																					if(runnerPauseCounter < 25) {
																									++runnerPauseCounter;
																									shooting = true;
																					}
																					else {
																									shooting = false;
																									runnerPauseCounter = 0;
																									runnerFrame = 0;
																									runnerDirection = Math.abs(random.nextInt() % 2);
																					}
																	}
																	else
																		runnerFrame = (runnerFrame < 3) ? runnerFrame + 1 : 0;

																	// Reaching either end of the level range respawns
																	// the runner in place of turning around.
																	if(runnerDirection == 0 && runnerFrame != 4) {
																					if(runnerX < runnerRange[level][1]) runnerX += 3;
																					else spawnRunner();
																	} else if(runnerFrame != 4) {
																					if(runnerX > runnerRange[level][0]) runnerX -= 3;
																					else spawnRunner();
																	}
				}


				/**
				 * Mirrors moveRunner with a four-integer window (target-2..target+1) and a 4 px
				 * step, so a passing cop also lands in it once. Its stop lasts 15 updates.
				 * shooting is one shared flag, so it holds whatever the last figure to stop or
				 * resume wrote.
				 */
				private void moveCop() {

																if(copX >= copTargetX - 2 && copX <= copTargetX + 1) {
																				copFrame = 3;
																				copAnimStep = (copAnimStep < 1) ? copAnimStep + 1 : 0;
																				if(copPauseCounter < 15) {
																								++copPauseCounter;
																								shooting = true;
																				}
																				else {
																								shooting = false;
																								copPauseCounter = 0;
																								copFrame = 0;
																								copDirection = Math.abs(random.nextInt() % 2);
																				}
																}
																else
																	copFrame = (copFrame < 2) ? copFrame + 1 : 0;

																if(copDirection == 0 && copFrame != 3) {
																				if(copX < copRange[level][1]) copX += 4;
																				else spawnCop();
																} else if(copFrame != 3) {
																				if(copX > copRange[level][0]) copX -= 4;
																				else spawnCop();
																}
				}

				/**
				 * On the first call, advances to caught frame 1 and waits 300 ms. wait releases
				 * the monitor, so paint and checkHit can still run. The next update respawns the
				 * runner.
				 */
				private void runnerCaughtDelay() {
												if(runnerFrame < 1) { 
																++runnerFrame;
																try {
																				wait(300);
																}catch(Exception e) {}
												}
												else {
																spawnRunner();
												}
				}

				private void copCaughtDelay() {
												if(copFrame < 1) { 
																++copFrame;
																try {
																				wait(300);
																}catch(Exception e) {}
												}
												else {
																spawnCop();
												}
				}

				/**
				 * Runs under the monitor, which lets the caught delays call wait.
				 */
				private synchronized void update() {
												if(copCaught) 
													copCaughtDelay();
												else
													moveCop();

												if(runnerCaught) 
													runnerCaughtDelay();
												else
													moveRunner();
				}

				synchronized public final int getScore() {
								return score;
				}

				/**
				 * Anchor 20 is Graphics.TOP|LEFT. Caught frames are drawn with their own vertical
				 * offsets.
				 */
				public synchronized final void paint(Graphics g) {
								try {

																DirectGraphics dg = DirectUtils.getDirectGraphics(g);


																if(runnerCaught) { 
																				if(runnerFrame == 1) 
																					g.drawImage(runnerCaughtImages[runnerFrame], runnerX, runnerY+5, 20);
																				else g.drawImage(runnerCaughtImages[runnerFrame], runnerX, runnerY-10, 20);
																}
																else {
																				// A stopped figure draws its shooting frame
																				// unmirrored, plus a flash square. With step 0 it is
																				// 2×2 at (x+5, y+4); with step 1 it is 4×4 at (x+4,
																				// y+3).
																				if(runnerFrame == 4) {
																								g.drawImage(runnerImages[runnerFrame], runnerX, runnerY-4, 20);
																								g.setColor(0x1BFF96);
																								g.fillRect(runnerX + 5 - runnerAnimStep, runnerY + 4 - runnerAnimStep, 2 + runnerAnimStep*2, 2 + runnerAnimStep*2);
																				} else {
																								if(runnerDirection == 0) {
																												g.drawImage(runnerImages[runnerFrame], runnerX, runnerY, 20);
																								}
																								else {
																												// Figures facing left reuse the right-facing frames,
																												// flipped with Nokia DirectGraphics.
																												dg.drawImage(runnerImages[runnerFrame], runnerX, runnerY, 20, DirectGraphics.FLIP_HORIZONTAL);
																								}
																				}
																}


																if(copCaught) {
																				if(copFrame == 1) 
																					g.drawImage(copCaughtImages[copFrame], copX, copY+20, 20);
																				else g.drawImage(copCaughtImages[copFrame], copX, copY, 20);
																}
																else {
																				if(copFrame == 3) {
																								g.drawImage(copImages[copFrame], copX, copY, 20);
																								g.setColor(0x1BFF96);
																								g.fillRect(copX + 11 - copAnimStep, copY + 12 - copAnimStep, 2 + copAnimStep*2, 2 + copAnimStep*2);
																				} else if(copDirection == 0) 
																					g.drawImage(copImages[copFrame], copX, copY, 20);
																				else 
																					dg.drawImage(copImages[copFrame], copX, copY, 20, DirectGraphics.FLIP_HORIZONTAL);
																}
								} catch (Exception e) {
												e.printStackTrace();
								}
				}

				public final boolean isShooting() {
								return shooting;
				}

				public final void setPaused(boolean p) {
								paused = p;
				}

				/**
				 * Inactive or paused, the loop keeps sleeping but leaves all positions untouched.
				 */
				public final void run() {

								running = true;

								while(running) {
												if(active && !paused) update();
												try { Thread.sleep(100); } catch(Exception e) {}
								}
				}

}
