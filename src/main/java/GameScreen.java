/*
 * Drives the whole game UI on one full-screen canvas, using a set of boolean mode flags plus
 * screenState to pick what paint draws and how keys are read. The key callbacks move between modes
 * in this order: intro, menu, loading, level select, story text (levelStarting), play (inGame),
 * score tally (levelEnding), then levelCleared or gameOver, and finally score submission. run
 * ticks every 100 ms: it repaints, leaves the intro, turns loading into level select, and during
 * play moves the crosshair, counts down time, reads kills from enemySpawner and rolls damage.
 * paint also advances state: the story typing and the tally count up by one step per repaint, and
 * finishing either one changes the mode. All of this state lives in fields that the synchronized
 * key callbacks, paint and run share.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    int screenWidth;
    int screenHeight;
    /**
     * Counts paints made while the intro image shows; run leaves the intro once this passes 10, so
     * after about eleven repaints.
     */
    int introFrames;
    /**
     * Width in pixels of the red health fill. It starts at 23, so it fits inside the 24-pixel
     * outline drawn at x 57, and reaching 0 ends the level.
     */
    int healthWidth;
    int kills;
    int playerX;
    int playerY;
    /**
     * One-based count of story lines on screen during levelStarting. The tally screen reuses it as
     * a short pause counter that runs from 1 to 5.
     */
    int textLine;
    /**
     * Number of characters of the current story line shown so far; paint grows it by one per
     * repaint.
     */
    int typedChars;
    /**
     * Number of 12-pixel rows the story text has scrolled up; it grows once eight lines are on
     * screen.
     */
    int scrollOffset;
    int level;
    /**
     * Play time in 100 ms run ticks. The start value 1200 is shown by formatTime(1200 / 10) as
     * "2:00".
     */
    int timeLeft;
    /**
     * Kill count shown on the tally screen; paint counts it up by one per repaint until it equals
     * kills.
     */
    int displayedKills;
    /**
     * Time bonus shown on the tally screen; paint counts it up toward timeLeft / 20, so 600 ticks
     * left gives 30.
     */
    int bonusScore;
    /**
     * Selects a sub-screen: 0 is the main menu, 1 instructions, 2 the top score table, 3 the
     * global scorecard notice, 4 about, 12 a blank white screen and 13 the submit dialog. Values 1
     * to 4 come straight from menu.getSelected().
     */
    int screenState;
    int totalScore;
    int dialogWidth;
    int dialogHeight;
    /**
     * Six name slots filled by loadScores; drawScoreTable shows only the first five.
     */
    String[] playerNames;
    /**
     * Six score slots matching playerNames. The soft-key "No" path writes the current totalScore
     * into slot 5.
     */
    int[] scores;
    boolean running;
    boolean showIntro;
    boolean inMenu;
    boolean inGame;
    boolean inLevelSelect;
    boolean showSubmitDialog;
    boolean loading;
    boolean levelStarting;
    boolean levelEnding;
    boolean gameOver;
    boolean levelCleared;
    boolean firing;
    boolean needsReset;
    /**
     * Decides what FIRE on menu item 0 does: 0 starts a new game, 2 resumes after the in-game
     * soft-key pause.
     */
    int menuChoice;
    /**
     * Row highlighted in level select; the UP and DOWN keys wrap it within 0..highestLevel.
     */
    int selectedIndex;
    /**
     * Highest level index reached so far. It limits the level-select range, and raising it
     * triggers midlet.saveGame.
     */
    int highestLevel;
    /**
     * Crosshair movement read by run: 0 none, 1 right, 2 left, 3 down, 4 up.
     */
    short moveDirection;
    Hero_N40 midlet;
    String[] levelNames = {"Level 1", "Level 2", "Level 3"};
    Image background = null;
    Image carImage = null;
    Image introImage = null;
    Random random;
    Thread gameThread;
    /**
     * Per-level pair of {kills needed to clear, damage divisor}. Damage lands when abs(random %
     * 40) % divisor is 0, so a divisor of 10 hits on 4 of the 40 values and a divisor of 2 hits on
     * 20.
     */
    int[][] levelKillTargets = {{15, 10}, {20, 5}, {30, 2}};
    /**
     * Per-level x and y where carImage is drawn over the play field.
     */
    int[][] carOffsets = {{0, 67}, {0, 94}, {50, 74}};
    /**
     * Story text typed out character by character before each level, indexed by level and then by
     * line.
     */
    char[][][] storyText = {{{'A', ' ', 'p', 'r', 'e', 'e', 'm', 'p', 't', 'i', 'v', 'e'},
            {'n', 'e', 'u', 't', 'r', 'a', 'l', 'i', 'z', 'a', 't', 'i', 'o', 'n', ' ', 'd', 'r', 'i', 'l', 'l'},
            {'h', 'a', 's', ' ', 's', 't', 'i', 'r', 'r', 'e', 'd', ' ', 'u', 'p', ' ', 't', 'h', 'e'},
            {'m', 'e', 'm', 'b', 'e', 'r', 's', ' ', 'o', 'f', ' ', 't', 'h', 'e'},
            {'K', 'i', 'l', 'l', '4', 'T', 'h', 'r', 'i', 'l', 'l', 's'},
            {'t', 'e', 'r', 'r', 'o', 'r', 'i', 's', 't', ' ', 'U', 'n', 'i', 't', '!', ' ', 'T', 'h', 'e'},
            {'H', 'e', 'r', 'o', ' ', 'm', 'u', 's', 't', ' ', 't', 'a', 'k', 'e', ' ', 't', 'h', 'e', 'm'},
            {'d', 'o', 'w', 'n', ' ', 'o', 'r', ' ', 'e', 'l', 's', 'e', ' ', 's', 'u', 'c', 'c', 'u', 'm', 'b'},
            {'t', 'o', ' ', 't', 'h', 'e', 'i', 'r', ' ', 'a', 'n', 'a', 'r', 'c', 'h', 'y', '!'},
            {'U', 's', 'e', ' ', 't', 'h', 'e', ' ', 'j', 'o', 'y', 's', 't', 'i', 'c', 'k', ' ', 't', 'o'},
            {'s', 'e', 't', ' ', 'y', 'o', 'u', 'r', ' ', 'a', 'i', 'm', ' ', 'a', 'n', 'd', ' ', 'h', 'i', 't'},
            {'f', 'i', 'r', 'e', ' ', 't', 'o', ' ', 's', 'h', 'o', 'o', 't', ' ', 'o', 'r'},
            {'u', 's', 'e', ' ', '2', ',', '4', ',', '5', ',', '6', ' ', 'a', 'n', 'd', ' ', '8', ' ', 'o', 'n'},
            {'t', 'h', 'e', ' ', 'n', 'u', 'm', 'b', 'e', 'r', ' ', 'p', 'a', 'd', '.'}},
            {{'I', 'f', ' ', 'y', 'o', 'u', '`', 'v', 'e', ' ', 'r', 'e', 'a', 'c', 'h', 'e', 'd'},
            {'t', 'h', 'i', 's', ' ', 'f', 'a', 'r', ',', ' ', 'y', 'o', 'u', '`', 'r', 'e'},
            {'s', 't', 'i', 'l', 'l', ' ', 'a', 'l', 'i', 'v', 'e', '!', ' ', 'F', 'o', 'r', ' ', 'h', 'o', 'w'},
            {'l', 'o', 'n', 'g', ',', ' ', 'o', 'n', 'l', 'y', ' ', 't', 'i', 'm', 'e'},
            {'w', 'i', 'l', 'l', ' ', 't', 'e', 'l', 'l', ',', ' ', 't', 'h', 'e'},
            {'t', 'e', 'r', 'r', 'o', 'r', 'i', 's', 't', 's', ' ', 'h', 'a', 'v', 'e'},
            {'r', 'e', 'p', 'l', 'e', 'n', 'i', 's', 'h', 'e', 'd', ' ', 't', 'h', 'e', 'i', 'r'},
            {'f', 'o', 'r', 'c', 'e', 's', ' ', 'a', 'n', 'd', ' ', 'a', 'r', 'e'},
            {'c', 'o', 'm', 'i', 'n', 'g', ' ', 'd', 'o', 'w', 'n', ' ', 'h', 'e', 'a', 'v', 'i', 'l', 'y', '!'},
            {'A', ' ', 't', 'r', 'u', 'e', ' ', 'H', 'e', 'r', 'o', ' ', 's', 'h', 'a', 'l', 'l'},
            {'e', 'm', 'e', 'r', 'g', 'e', '.', '.', '.'}},
            {{'C', 'o', 'n', 'g', 'r', 'a', 't', 's', ' ', 'H', 'e', 'r', 'o', '!'},
            {'T', 'h', 'a', 't', '`', 's', ' ', 'w', 'h', 'a', 't', ' ', 't', 'h', 'e', ' ', 'k', 'i', 'd', 's'},
            {',', 't', 'h', 'e', ' ', 'n', 'e', 'w', 's', ' ', 'j', 'o', 'u', 'r', 'n', 'a', 'l', 's', ','},
            {'a', 'n', 'd', ' ', 't', 'h', 'e', ' ', 'T', 'V', ' ', 's', 't', 'a', 't', 'i', 'o', 'n', 's'},
            {'a', 'r', 'e', ' ', 'c', 'a', 'l', 'l', 'i', 'n', 'g', ' ', 'y', 'o', 'u', '!'},
            {'Y', 'o', 'u', '`', 'v', 'e', ' ', 'e', 'a', 'r', 'n', 'e', 'd', ' ', 'y', 'o', 'u', 'r'},
            {'t', 'i', 't', 'l', 'e', ' ', 'b', 'u', 't', ' ', 'w', 'i', 'l', 'l', ' ', 'y', 'o', 'u'},
            {'b', 'e', ' ', 'a', 'b', 'l', 'e', ' ', 't', 'o', ' ', 'r', 'e', 't', 'a', 'i', 'n'},
            {'i', 't', '?', ' ', 'T', 'h', 'e', ' ', 'e', 'n', 'e', 'm', 'y', ' ', 'f', 'o', 'r', 'c', 'e', 's'},
            {'h', 'a', 'v', 'e', ' ', 'c', 'o', 'm', 'e', ' ', 't', 'o', 'g', 'e', 't', 'h', 'e', 'r'},
            {'f', 'o', 'r', ' ', 'o', 'n', 'e', ' ', 'l', 'a', 's', 't', ' ', 's', 't', 'r', 'i', 'k', 'e', '.', '.',
            '.'}, {'t', 'h', 'e', ' ', 'l', 'a', 's', 't', ' ', 'f', 'o', 'r', ' ', 'w', 'h', 'o', 'm', ' ', 'i', 's'},
            {'t', 'h', 'e', ' ', 'q', 'u', 'e', 's', 't', 'i', 'o', 'n', '?'}},
            {{'T', 'h', 'e', ' ', 'c', 'i', 't', 'y', ' ', 'i', 's', ' ', 's', 'a', 'f', 'e', '!'},
            {'T', 'o', 'm', 'o', 'r', 'r', 'o', 'w', ' ', 'm', 'o', 'r', 'n', 'i', 'n', 'g', ' ', 't', 'h', 'e'},
            {'s', 'c', 'h', 'o', 'o', 'l', ' ', 'k', 'i', 'd', 's', ' ', 'w', 'i', 'l', 'l', ' ', 'b', 'e'},
            {'b', 'a', 'c', 'k', ' ', 'o', 'n', ' ', 't', 'h', 'e', 'i', 'r', ' ', 'b', 'u', 's', 'e', 's'},
            {',', ' ', 'l', 'o', 'v', 'e', 'r', 's', ' ', 'w', 'i', 'l', 'l', ' ', 't', 'a', 'k', 'e'},
            {'t', 'o', ' ', 't', 'h', 'e', ' ', 'p', 'a', 'r', 'k', 's', ',', ' ', 'b', 'a', 'k', 'e', 'r', 's'},
            {'w', 'i', 'l', 'l', ' ', 's', 'e', 'd', 'u', 'c', 'e', ' ', 'h', 'u', 'n', 'g', 'r', 'y'},
            {'b', 'e', 'l', 'l', 'i', 'e', 's', ' ', 'a', 'n', 'd', ' ', 't', 'h', 'e', ' ', 'c', 'i', 't', 'y'},
            {'w', 'i', 'l', 'l', ' ', 's', 't', 'a', 'n', 'd', ' ', 't', 'a', 'l', 'l', '.'},
            {'B', 'u', 't', ' ', 't', 'h', 'e', ' ', 'H', 'e', 'r', 'o', ' ', 'w', 'o', 'n', '\'', 't'},
            {'r', 'e', 's', 't', ' ', 'a', 's', ' ', 'l', 'o', 'n', 'g', ' ', 'a', 's'},
            {'c', 'r', 'i', 'm', 'e', ' ', 'c', 'a', 's', 't', 's', ' ', 'i', 't', 's'},
            {'s', 'h', 'a', 'd', 'o', 'w', 's', '.', '.', '.', ' ', 't', 'h', 'e', ' ', 'H', 'e', 'r', 'o'},
            {'w', 'i', 'l', 'l', ' ', 'b', 'e', ' ', 't', 'h', 'e', 'r', 'e', '!'}}};
    MainMenu menu;
    PlayerSprite player;
    RobberGame enemySpawner;
    /**
     * Rebuilt each time menu item 5 is chosen, then handed to a new VservManager together with the
     * midlet.
     */
    static Hashtable configHashTable;

    /**
     * Sets up the start state of intro mode, with one spawn object and its thread created but not
     * yet started.
     */
    public GameScreen(Hero_N40 midlet) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.introFrames = 0;
        this.healthWidth = 23;
        this.textLine = 1;
        this.typedChars = 1;
        this.scrollOffset = 0;
        this.level = 0;
        this.timeLeft = 1200;
        this.screenState = 0;
        this.totalScore = 0;
        this.dialogWidth = 128;
        this.dialogHeight = 128;
        this.playerNames = new String[]{"A", "B", "C", "D", "E", "F"};
        this.scores = new int[]{0, 0, 0, 0, 0, 0};
        this.running = true;
        this.showIntro = true;
        this.inMenu = false;
        this.inGame = false;
        this.loading = false;
        this.levelStarting = false;
        this.levelEnding = false;
        this.gameOver = false;
        this.firing = false;
        this.needsReset = true;
        this.midlet = midlet;
        this.menu = new MainMenu(this.screenWidth, this.screenHeight);
        this.player = new PlayerSprite();
        this.random = new Random();

        // If loading the intro image throws, enemySpawner and gameThread stay unset, because the
        // exception is swallowed here.
        try {
            this.introImage = Image.createImage("/intro.jpg");
            this.enemySpawner = new RobberGame(this);
            // The spawner runs on its own thread. startGameplay starts this thread on the first
            // level and only reactivates the spawner after that.
            this.gameThread = new Thread(this.enemySpawner);
        } catch (Exception e) {
        }

    }

    /**
     * Game actions are handled first, and then the raw key code is checked against -6 and -7, the
     * FullCanvas soft-key codes. Because of this, one press can trigger both a direction or FIRE
     * action and soft-key handling.
     */
    protected final synchronized void keyPressed(int keyCode) {
        switch(this.getGameAction(keyCode)) {
        case UP:
            if(this.inLevelSelect) {
                if(this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else {
                    // selectedIndex is 0 here, so adding highestLevel wraps the selection to the
                    // last unlocked level.
                    this.selectedIndex += this.highestLevel;
                }
            }

            // pressUp runs whether or not level select is active; it only acts in the main menu or
            // in play.
            this.pressUp();
            break;
        case LEFT:
            this.pressLeft();
            break;
        case RIGHT:
            this.pressRight();
            break;
        case DOWN:
            // Wraps the other way: moving past highestLevel returns to 0, so with highestLevel 2
            // the order is 0, 1, 2, 0.
            if(this.inLevelSelect) {
                if(this.selectedIndex < this.highestLevel) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 0;
                }
            }

            this.pressDown();
            break;
        case FIRE:
            this.handleFire();
        }

        if(keyCode == -6) {
            if(this.inMenu) {
                // Left soft key on menu item 0 starts a new game the same way FIRE does, but it
                // leaves totalScore untouched. With menuChoice 2 (paused) it does nothing here;
                // only FIRE resumes.
                if(this.menu.getSelected() == 0 && this.screenState == 0 && this.menuChoice == 0) {
                    try {
                        this.loading = true;
                        this.needsReset = false;
                        this.inMenu = false;
                    } catch (Exception e) {
                    }
                }

                // On the submit dialog the left soft key is "Yes" and opens the midlet's submit
                // form.
                if(this.screenState == 13) {
                    this.showSubmitDialog = true;

                    this.midlet.display.setCurrent(this.midlet.submitForm);
                } else if(this.screenState == 3) {
                    this.screenState = 12;
                    this.midlet.state = 1;
                    this.midlet.globalScoreForm.tickCount = 1;

                    this.midlet.display.setCurrent(this.midlet.globalScoreForm);
                } else if(this.screenState != 0 && this.inMenu) {
                    this.screenState = 0;
                } else if(this.menu.getSelected() != 0 && this.menu.getSelected() != 5 && this.inMenu) {
                    this.screenState = this.menu.getSelected();
                } else if(this.menu.getSelected() == 5) {
                    configHashTable = new Hashtable();
                    configHashTable.put("appId_end", "YOUR_APP_ID");
                    configHashTable.put("showAt", "both");
                    configHashTable.put("viewMandatory_end", "false");
                    (new VservManager(this.midlet, configHashTable)).showAtEnd();
                }
            } else if(this.inLevelSelect) {
                // Maps the level-select row to the level index; rows outside 0..2 leave level
                // unchanged.
                if(this.selectedIndex == 0) {
                    this.level = 0;
                }

                if(this.selectedIndex == 1) {
                    this.level = 1;
                }

                if(this.selectedIndex == 2) {
                    this.level = 2;
                }

                this.playerX = this.screenWidth / 2;
                this.playerY = this.screenWidth / 2;
                this.inLevelSelect = false;
                // Menu images are freed before the story screen, which only draws text.
                this.menu.releaseImages();
                this.levelStarting = true;
            } else if(this.inGame) {
                this.menu.items[0] = "Continue";
                this.inMenu = true;
                this.inGame = false;
                this.enemySpawner.setActive(false);
                this.enemySpawner.setPaused(true);
                this.menuChoice = 2;
            }
        }

        if(keyCode == -7) {
            if(this.inMenu) {
                // On the scorecard notice the right soft key ("Back") goes through handleFire,
                // whose sub-screen branch returns to the main menu.
                if(this.screenState == 3) {
                    this.handleFire();
                } else if(this.screenState == 13) {
                    this.showSubmitDialog = false;
                    this.scores[5] = this.totalScore;
                    if(this.totalScore < this.scores[0] && this.totalScore < this.scores[1] && this.totalScore < this.scores[2] && this.totalScore < this.scores[3] && this.totalScore < this.scores[4]) {
                        this.midlet.gameView.screenState = 0;
                        this.midlet.display.setCurrent(this.midlet.gameView);
                    } else {
                        this.midlet.display.setCurrent(this.midlet.submitForm);
                    }
                }
            }

            // During play the right soft key toggles firing. While firing is true the spawner is
            // paused, run skips all play updates and the direction keys are ignored.
            if(!this.firing && this.inGame) {
                this.firing = true;
                this.enemySpawner.setPaused(true);
            } else if(this.firing && this.inGame) {
                this.firing = false;
                this.enemySpawner.setPaused(false);
            }
        }

    }

    /**
     * Auto-repeat counts as a new press, so holding a key keeps moving the level-select row or
     * keeps resetting the direction.
     */
    protected final synchronized void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        switch(this.getGameAction(keyCode)) {
        case UP:
            this.releaseUp();
            break;
        case LEFT:
            this.releaseLeft();
            break;
        case RIGHT:
            this.releaseRight();
            break;
        case DOWN:
            this.releaseDown();
            break;
        case FIRE:
            this.releaseFire();
        }

    }

    /**
     * Letting go of any direction stops the crosshair and returns the sprite to state 0, but only
     * during play.
     */
    private void releaseUp() {
        if(this.inGame) {
            this.moveDirection = 0;
            this.player.setState(0);
        }

    }

    private void releaseDown() {
        if(this.inGame) {
            this.moveDirection = 0;
            this.player.setState(0);
        }

    }

    private void releaseLeft() {
        if(this.inGame) {
            this.moveDirection = 0;
            this.player.setState(0);
        }

    }

    private void releaseRight() {
        if(this.inGame) {
            this.moveDirection = 0;
            this.player.setState(0);
        }

    }

    /**
     * Letting go of FIRE ends the shot, which stops run from calling checkHit.
     */
    private void releaseFire() {
        if(this.inGame) {
            this.player.setActive(false);
            this.player.setState(0);
        }

    }

    /**
     * In the main menu this moves the highlight; in unpaused play it aims the crosshair upward and
     * puts the sprite in state 3.
     */
    private void pressUp() {
        if(this.inMenu && this.screenState == 0) {
            this.menu.moveUp();
        }

        if(this.inGame && !this.firing) {
            this.moveDirection = 4;
            this.player.setState(3);
        }

    }

    private void pressDown() {
        if(this.inMenu && this.screenState == 0) {
            this.menu.moveDown();
        }

        if(this.inGame && !this.firing) {
            // Direction 3 makes run add 6 to playerY each tick, moving the crosshair down.
            this.moveDirection = 3;
            this.player.setState(3);
        }

    }

    /**
     * Left and right keys only affect play; the menu moves with up and down alone.
     */
    private void pressRight() {
        if(this.inGame && !this.firing) {
            this.moveDirection = 1;
            this.player.setState(3);
        }

    }

    private void pressLeft() {
        if(this.inGame && !this.firing) {
            this.moveDirection = 2;
            this.player.setState(3);
        }

    }

    /**
     * Centres the crosshair, loads the current level's images and goes straight to the story
     * screen, skipping level select.
     */
    private void startLevel() {
        this.playerX = this.screenWidth / 2;
        this.playerY = this.screenWidth / 2;
        this.loadLevelImages();
        this.loading = false;
        this.levelStarting = true;
    }

    /**
     * Reloads images for the current level and clears every per-level counter, the player and the
     * spawner. Callers then set levelStarting, or continue into play through startGameplay.
     */
    private void resetLevel() {
        this.loadLevelImages();
        this.kills = 0;
        this.timeLeft = 1200;
        this.healthWidth = 23;
        this.player.reset();
        this.enemySpawner.setActive(false);
        this.enemySpawner.reset();
        this.firing = false;
    }

    /**
     * Old images are dropped and garbage is collected before each large image is loaded, so two
     * levels' images are not held at once. Files are named by level index, for example /car1.png
     * and /bg1.png. Level 0 uses a JPEG background and the others use PNG.
     */
    private void loadLevelImages() {
        try {
            this.unloadImages();
            System.gc();
            this.carImage = Image.createImage("/car" + this.level + ".png");
            System.gc();
            if(this.level == 0) {
                this.background = Image.createImage("/bg" + this.level + ".jpg");
            } else {
                this.background = Image.createImage("/bg" + this.level + ".png");
            }

            this.player.loadImages();
            System.out.println(Runtime.getRuntime().freeMemory());
            // The spawner is told the level after the images load, so it can set itself up for the
            // same level index.
            this.enemySpawner.setLevel(this.level);
            System.gc();
            System.out.println(Runtime.getRuntime().freeMemory());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears this screen's image references and the player's images so the collector can reclaim
     * them.
     */
    private void unloadImages() {
        this.background = null;
        this.carImage = null;
        this.player.releaseImages();
        System.gc();
    }

    /**
     * needsReset is false only right after a new game is requested, so a fresh game gets a full
     * resetLevel. Setting it back to true makes the next level's call skip the reset, because
     * handleFire has already reset that level.
     */
    private void startGameplay() {
        if(!this.needsReset) {
            this.resetLevel();
            this.needsReset = true;
        }

        this.textLine = 1;
        this.typedChars = 1;
        this.scrollOffset = 0;
        this.levelStarting = false;
        this.inGame = true;
        // These counters are cleared on every start, so the tally of the level before cannot carry
        // over.
        this.kills = 0;
        this.displayedKills = 0;
        this.bonusScore = 0;
        this.timeLeft = 1200;
        this.healthWidth = 23;
        // A Java Thread can be started only once, so after the first level the running spawner is
        // just reactivated.
        if(this.gameThread.isAlive()) {
            this.enemySpawner.setActive(true);
        } else {
            this.gameThread.start();
        }

    }

    /**
     * Turns seconds into m:ss, with negative values shown as zero. For example 75 gives "1:15" and
     * 5 gives "0:05".
     */
    private static String formatTime(int time) {
        if(time < 0) {
            time = 0;
        }

        int minutes = time / 60;
        int seconds = time % 60;
        return minutes + ":" + (seconds < 10?"0" + seconds:"" + seconds);
    }

    /**
     * Clearing running ends the inner loop of run, and run then returns; there is no way to
     * restart it here.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * The branches are tried in order and only the first match acts, so the menu and sub-screen
     * checks win over the game modes. Every branch except menu item 5 then falls through to the
     * highest-level check at the end.
     */
    private void handleFire() {
        if(this.menu.getSelected() == 0 && this.inMenu) {
            // Starting a new game sets loading. run then turns this into level select on its next
            // tick, and totalScore is zeroed only on this path.
            if(this.menuChoice == 0) {
                try {
                    this.loading = true;
                    this.needsReset = false;
                    this.totalScore = 0;
                    this.inMenu = false;
                } catch (Exception e) {
                }
            } else if(this.menuChoice == 2) {
                this.menu.releaseImages();
                this.player.loadImages();
                this.enemySpawner.setActive(true);
                this.enemySpawner.setPaused(false);
                this.inMenu = false;
                this.inGame = true;
            }
        } else if(this.screenState != 0 && this.inMenu) {
            this.screenState = 0;
        } else if(this.menu.getSelected() != 0 && this.menu.getSelected() != 5 && this.inMenu) {
            this.screenState = this.menu.getSelected();
        } else if(this.gameOver) {
            this.gameOver = false;
            this.menuChoice = 0;
            this.inMenu = true;
            this.screenState = 13;
        } else if(this.inGame && !this.firing) {
            this.player.setActive(true);
            this.player.setState(3);
        } else if(this.inLevelSelect) {
            if(this.selectedIndex == 0) {
                this.level = 0;
            }

            if(this.selectedIndex == 1) {
                this.level = 1;
            }

            if(this.selectedIndex == 2) {
                this.level = 2;
            }

            this.playerX = this.screenWidth / 2;
            this.playerY = this.screenWidth / 2;
            this.inLevelSelect = false;
            this.menu.releaseImages();
            this.levelStarting = true;
        } else if(this.levelStarting) {
            this.startGameplay();
        } else if(this.levelEnding) {
            this.displayedKills = this.kills;
            this.bonusScore = this.timeLeft / 20;
        } else if(this.levelCleared) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            // Levels 0 and 1 lead to the next level's story. Clearing level 2 wraps level back to
            // 0 and shows game over.
            if(this.level < 2) {
                ++this.level;
                this.resetLevel();
                this.levelStarting = true;
                this.levelCleared = false;
                this.playerX = this.screenWidth / 2;
                this.playerY = this.screenHeight / 2;
            } else {
                this.level = 0;
                this.gameOver = true;
                this.levelCleared = false;
            }
        } else if(this.menu.getSelected() == 5) {
            configHashTable = new Hashtable();
            configHashTable.put("appId_end", "YOUR_APP_ID");
            configHashTable.put("showAt", "both");
            configHashTable.put("viewMandatory_end", "false");
            (new VservManager(this.midlet, configHashTable)).showAtEnd();
            return;
        }

        // Records progress when the level just reached is new. For example, advancing to level 1
        // sets highestLevel to 1, which opens row 1 in level select, and asks the midlet to save.
        if(this.level > this.highestLevel) {
            this.highestLevel = this.level;
            this.midlet.saveGame();
        }

    }

    /**
     * Draws exactly one mode per call, checking them in a fixed order: intro, level select, story,
     * loading, sub-screens, menu, play, tally, cleared, game over. The story, tally and typing
     * steps also change state here, so how often repaints happen sets their speed.
     */
    public final void paint(Graphics g) {
        DirectUtils.getDirectGraphics(g);
        if(this.showIntro) {
            // Anchor 20 is Graphics.TOP | LEFT; elsewhere 17 is TOP | HCENTER and 24 is TOP |
            // RIGHT.
            g.drawImage(this.introImage, 0, 0, 20);
            ++this.introFrames;
            return;
        } else if(this.inLevelSelect) {
            this.menu.drawItems(g, this.levelNames, this.selectedIndex, this.screenWidth / 2, 85);
            return;
        } else if(this.levelStarting) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Typewriter effect: earlier lines in full, the current line up to typedChars
            for(int x = 0; x < this.textLine; ++x) {
                String text = "";
                // Lines above the current one are drawn in full, and the current line only up to
                // typedChars.
                int lineLength = x < this.textLine - 1?this.storyText[this.level][x].length:this.typedChars;

                for(int c = 0; c < lineLength; ++c) {
                    text = text + this.storyText[this.level][x][c] + "";
                }

                g.drawString(text, 10, (x - this.scrollOffset) * 12 + 12, 20);
            }

            // A line ends once typedChars reaches its length; then typedChars restarts at 1 for
            // the next line.
            if(this.typedChars < this.storyText[this.level][this.textLine - 1].length) {
                ++this.typedChars;
            } else {
                // From the eighth line on, each new line scrolls the text up by one row so the
                // newest line stays on screen.
                if(this.textLine >= 8) {
                    ++this.scrollOffset;
                }

                this.typedChars = 1;
                if(this.textLine < this.storyText[this.level].length) {
                    ++this.textLine;
                } else {
                    // Once the last line of the level's story is fully typed, play begins from
                    // inside paint.
                    this.startGameplay();
                }
            }

            // The black band over the top 11 pixels hides text as it scrolls into the top edge.
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, 11);
            if(this.typedChars % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(65280);
            }
        } else if(this.loading) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(0);
            g.drawString("Loading", this.getWidth() / 2, this.getHeight() / 2, 17);
            return;
        } else if(this.screenState == 1) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Instructions", this.screenWidth / 2, 12, 17);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.drawString("Joystick/", this.screenWidth / 2, this.screenHeight / 2 - 29, 17);
            g.drawString("Left-Right-Up-Down", this.screenWidth / 2, this.screenHeight / 2 - 17, 17);
            g.drawString("keys: Surveillance", this.screenWidth / 2, this.screenHeight / 2 - 5, 17);
            g.drawString("or locking on target", this.screenWidth / 2, this.screenHeight / 2 + 7, 17);
            g.drawString("Fire/5: To shoot", this.screenWidth / 2, this.screenHeight / 2 + 19, 17);
            return;
        } else if(this.screenState == 2) {
            this.drawScoreTable(g);
            return;
        } else if(this.screenState == 3) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Global Scorecard", this.screenWidth / 2, 12, 17);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.drawString("Retrieval of Global ", 4, 30, 20);
            g.drawString("Scorecard will depend on", 4, 40, 20);
            g.drawString("carrier networks and ", 4, 50, 20);
            g.drawString("handse compatibility.", 4, 60, 20);
            g.drawString("Back", this.screenWidth - 8, this.screenHeight - 22, 24);
            g.drawString("Continue", 8, this.screenHeight - 22, 20);
            return;
        } else if(this.screenState == 4) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("About Tidepool Games", this.screenWidth / 2, 15, 17);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Did you know that Fugu", this.screenWidth / 2, 29, 17);
            g.drawString("is a fatal delicacy?", this.screenWidth / 2, 39, 17);
            g.drawString("Now experience the same", this.screenWidth / 2, 49, 17);
            g.drawString("heart pounding but yet", this.screenWidth / 2, 59, 17);
            g.drawString("deliciously prepared", this.screenWidth / 2, 69, 17);
            g.drawString("menu of games @", this.screenWidth / 2, 79, 17);
            g.drawString("www.tidepoolgames.example.", this.screenWidth / 2, 89, 17);
            g.drawString("What r u waiting for?", this.screenWidth / 2, 99, 17);
            g.drawString("Get Hooked!", this.screenWidth / 2, 109, 17);
            return;
        } else if(this.screenState == 12) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            return;
        } else if(this.screenState == 13) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.dialogWidth, this.dialogHeight);
            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("Submit your score to", this.dialogWidth / 2, 10, 17);
            g.drawString("compete with gamers ", this.dialogWidth / 2, 25, 17);
            g.drawString("all round the globe.", this.dialogWidth / 2, 40, 17);
            g.drawString("(This feature will", this.dialogWidth / 2, 55, 17);
            g.drawString("depend on carrier ", this.dialogWidth / 2, 70, 17);
            g.drawString("networks and handset ", this.dialogWidth / 2, 85, 17);
            g.drawString("compatibility.)", this.dialogWidth / 2, 100, 17);
            g.drawString("Yes", 11, 115, 20);
            g.drawString("No", this.dialogWidth - 11, 115, 24);
            return;
        } else if(this.inMenu) {
            this.menu.drawMenu(g, this.player);
            return;
        } else if(this.inGame) {
            g.drawImage(this.background, 0, 0, 20);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0);
            g.drawString("Kills:" + this.kills, 2, 4, 20);
            g.drawString(formatTime(this.timeLeft / 10), 101, 4, 20);
            g.drawString("HP", 42, 4, 20);
            g.drawRoundRect(87, 2, 10, 10, 10, 10);
            g.drawLine(92, 8, 92, 5);
            g.drawLine(92, 8, 95, 5);
            g.drawRect(57, 3, 24, 8);
            g.setColor(16724736);
            g.fillRect(58, 4, this.healthWidth, 7);
            this.enemySpawner.paint(g);
            g.setColor(22776);
            // The crosshair is a 10 by 10 cross with its centre at playerX + 5, playerY + 5.
            g.drawLine(this.playerX, this.playerY + 5, this.playerX + 10, this.playerY + 5);
            g.drawLine(this.playerX + 5, this.playerY, this.playerX + 5, this.playerY + 10);
            g.drawImage(this.carImage, this.carOffsets[this.level][0], this.carOffsets[this.level][1], 20);
            this.player.drawPlayer(g);
            return;
        } else if(this.levelEnding) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.setColor(16777215);
            g.drawString("LEVEL " + (this.level + 1), this.screenWidth / 2, 10, 17);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("Kills:", 12, 38, 20);
            g.drawString("SCORE:", 12, 53, 20);
            g.drawString("Time Bonus:", 12, 68, 20);
            g.drawString("SCORE:", 12, 83, 20);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(this.kills + "", 93, 38, 20);
            g.drawString(formatTime(this.timeLeft / 10), 93, 68, 20);
            g.drawString(this.displayedKills + "", 93, 53, 20);
            g.drawString(this.bonusScore + "", 93, 83, 20);
            g.drawImage(this.menu.softKeyImage, this.screenWidth / 2, this.screenHeight - 9, 17);
            if(this.displayedKills >= this.kills) {
                if(this.bonusScore < this.timeLeft / 20) {
                    ++this.bonusScore;
                    return;
                } else if(this.textLine < 5) {
                    ++this.textLine;
                    return;
                } else {

                    // Each kill is worth one point. For example, 15 kills with 600 ticks left
                    // gives 15 + 30 = 45. This is added once, because levelEnding is cleared in
                    // the same step.
                    this.totalScore += this.bonusScore + this.displayedKills;
                    // A level is cleared only if health remains, time remains and the level's kill
                    // target from levelKillTargets is met; anything else is game over.
                    if(this.healthWidth > 0 && this.timeLeft > 0 && this.kills >= this.levelKillTargets[this.level][0]) {
                        this.levelEnding = false;
                        this.levelCleared = true;
                        this.textLine = 1;
                    } else {
                        this.levelEnding = false;
                        this.gameOver = true;
                        this.textLine = 1;
                    }

                    return;
                }
            } else {
                ++this.displayedKills;
                return;
            }
        } else if(this.levelCleared) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("LEVEL " + (this.level + 1), this.screenWidth / 2, 10, 17);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("LEVEL  SCORE:", this.screenWidth / 2, 38, 17);
            g.drawString("TOTAL  SCORE:", this.screenWidth / 2, 68, 17);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The level score is the tallied kills plus the time bonus, the same sum that was
            // added to totalScore.
            g.drawString(this.displayedKills + this.bonusScore + "", this.screenWidth / 2, 53, 17);
            g.drawString(this.totalScore + "", this.screenWidth / 2, 83, 17);
        } else {
            // With no mode flag set, nothing is drawn, including the soft-key image.
            if(!this.gameOver) {
                return;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("Game " + " Over", this.screenWidth / 2, 38, 17);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString("YOUR  SCORE:", this.screenWidth / 2, 68, 17);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(this.totalScore + "", this.screenWidth / 2, 83, 17);
        }

        // Reached only by the story, level-cleared and game-over screens; every other mode returns
        // earlier.
        g.drawImage(this.menu.softKeyImage, this.screenWidth / 2, this.screenHeight - 9, 17);
    }

    /**
     * Game loop for the thread running this Runnable. It ticks every 100 ms until stop clears
     * running, then returns. Each tick queues a repaint and then does at most one of the mode
     * steps below.
     */
    public final void run() {
        while(true) {
            while(this.running) {
                this.repaint();
                // Leaves the intro after more than ten intro paints: the intro image is dropped
                // and the menu images are loaded.
                if(this.introFrames > 10 && this.showIntro) {
                    this.showIntro = false;
                    this.inMenu = true;
                    this.introImage = null;
                    this.menu.loadImages();
                    System.gc();
                } else if(this.loading && this.player == null) {
                    this.startLevel();
                } else if(this.loading && this.player != null) {
                    this.loading = false;
                    this.inLevelSelect = true;
                } else if(this.inGame && !this.firing) {
                    try {
                        // kills always mirrors the spawner's score rather than being counted here.
                        this.kills = this.enemySpawner.getScore();
                        // Play continues while the kill target is unmet, health remains and
                        // timeLeft is not negative. Each tick takes one unit off the timer.
                        if(this.kills < this.levelKillTargets[this.level][0] && this.healthWidth > 0 && this.timeLeft >= 0) {
                            int step = 0;
                            --this.timeLeft;
                            if(this.moveDirection != 1 && this.moveDirection != 2) {
                                if(this.moveDirection == 4 || this.moveDirection == 3) {
                                    if(this.moveDirection == 4) {
                                        step = -6;
                                    } else if(this.moveDirection == 3) {
                                        step = 6;
                                    }
                                    // Vertical moves are 6 pixels, and a move that would reach 0
                                    // or screenHeight is cancelled. For example, playerY 4 moving
                                    // up would give -2, so it stays at 4.
                                    if(this.playerY + step >= this.screenHeight || this.playerY + step <= 0) {
                                        step = 0;
                                    }
                                    this.playerY += step;
                                }
                            } else {
                                if(this.moveDirection == 2) {
                                    step = -6;
                                } else if(this.moveDirection == 1) {
                                    step = 6;
                                }
                                // Horizontal moves are clamped to 0..screenWidth - 9. On a
                                // 128-pixel-wide screen, playerX 116 moving right stops at 119.
                                if(this.playerX + step >= this.screenWidth - 9) {
                                    this.playerX = this.screenWidth - 9;
                                } else if(this.playerX + step <= 0) {
                                    this.playerX = 0;
                                } else {
                                    this.playerX += step;
                                }
                            }

                            // The player sprite follows the crosshair's x position.
                            this.player.position = this.playerX;
                            // Hits are checked only while a shot is active and the sprite state is
                            // above 0.
                            if(this.player.isActive() && this.player.getState() > 0) {
                                this.enemySpawner.checkHit(this.playerX, this.playerY);
                            }

                            // Damage is rolled only while the player is not standing and the
                            // spawner reports shooting, and the level's divisor sets the odds.
                            // Each hit flashes the sprite and takes one pixel off the health bar,
                            // never going below 0.
                            if(!this.player.isStanding() && this.enemySpawner.isShooting() && Math.abs(this.random.nextInt() % 40) % this.levelKillTargets[this.level][1] == 0) {
                                this.player.triggerFlash();
                                if(this.healthWidth > 0) {
                                    --this.healthWidth;
                                }
                            }
                        } else if(this.healthWidth <= 0 || this.timeLeft < 0 || this.kills >= this.levelKillTargets[this.level][0]) {
                            this.inGame = false;
                            this.levelEnding = true;
                        }
                    } catch (Exception e) {
                        System.out.println("run is error");
                        e.printStackTrace();
                    }
                }

                try {
                    // This 100 ms sleep sets the tick length the timer counts in.
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }

            return;
        }
    }

    /**
     * Draws the top-score table on black. The header and the ranked rows are placed at fixed x
     * positions 15, 50 and 85.
     */
    private void drawScoreTable(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 0, 0);
        g.drawString("Top Score", this.screenWidth / 2 + 1, 19, 17);
        g.setColor(255, 255, 255);
        g.drawRoundRect(5, 30, this.screenWidth - 15, this.screenHeight - 40, 25, 25);
        int y = 48;
        g.drawString("TOP5", 15, 35, 20);
        g.drawString("Name", 50, 35, 20);
        g.drawString("Score", 85, 35, 20);

        // Runs through scores.length - 1 rows, so five rows 13 pixels apart starting at y 48; slot
        // 5 is not listed.
        for(int j = 0; j < this.scores.length - 1; ++j) {
            g.drawLine(10, y - 3, this.screenWidth - 15, y - 3);
            g.drawString("" + (j + 1), 15, y + 1, 20);
            g.drawString("" + this.playerNames[j], 50, y + 1, 20);
            g.drawString("" + this.scores[j], 85, y + 1, 20);
            y += 13;
        }

    }

    // Parses "name@score/name*score~name^score(name)score!name#score%name&score[$extra]"
    final void loadScores(String scores) {
        // Each field lies between the first occurrences of two delimiters. For example
        // "Ann@40/Bo*30~..." gives playerNames[0] = "Ann", scores[0] = 40 and playerNames[1] =
        // "Bo". A missing delimiter or a non-numeric score throws part way through, leaving
        // earlier slots updated and later ones unchanged.
        try {

            this.playerNames[0] = scores.substring(0, scores.indexOf('@'));
            this.scores[0] = Integer.parseInt(scores.substring(scores.indexOf('@') + 1, scores.indexOf('/')));
            this.playerNames[1] = scores.substring(scores.indexOf('/') + 1, scores.indexOf('*'));
            this.scores[1] = Integer.parseInt(scores.substring(scores.indexOf('*') + 1, scores.indexOf('~')));
            this.playerNames[2] = scores.substring(scores.indexOf('~') + 1, scores.indexOf('^'));
            this.scores[2] = Integer.parseInt(scores.substring(scores.indexOf('^') + 1, scores.indexOf('(')));
            this.playerNames[3] = scores.substring(scores.indexOf('(') + 1, scores.indexOf(')'));
            this.scores[3] = Integer.parseInt(scores.substring(scores.indexOf(')') + 1, scores.indexOf('!')));
            this.playerNames[4] = scores.substring(scores.indexOf('!') + 1, scores.indexOf('#'));
            this.scores[4] = Integer.parseInt(scores.substring(scores.indexOf('#') + 1, scores.indexOf('%')));
            this.playerNames[5] = scores.substring(scores.indexOf('%') + 1, scores.indexOf('&'));
            // When a '$' is present, slot 5's score ends at it and everything after it goes to
            // midlet.playerDetails; otherwise the score runs to the end of the string.
            if(scores.indexOf("$") != -1) {
                this.scores[5] = Integer.parseInt(scores.substring(scores.indexOf('&') + 1, scores.indexOf('$')));
                this.midlet.playerDetails = scores.substring(scores.indexOf('$') + 1, scores.length());
            } else {
                this.scores[5] = Integer.parseInt(scores.substring(scores.indexOf('&') + 1, scores.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
