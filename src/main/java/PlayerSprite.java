/*
 * Player sprite that picks its body and bat frames from state, active and position on each draw,
 * then paints them mirrored when position is past 83. Each active frame spends one unit of ammo
 * from 20; at zero a 15-draw reload animation runs, during which getState reports 0, and then ammo
 * returns to 20. After triggerFlash a flash overlay shows for one draw, and releaseImages drops
 * the sprite images so MainMenu can reload its own.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Actor {

	/**
	 * 3 means swinging; any other value shows the standing image.
	 */
	int state = 0;
	boolean reloading = false;
	boolean active = false;
	boolean stand = true;
	boolean flash = false;
	/**
	 * Screen offset of the bat image, set per swing zone in doMove.
	 */
	int imgRX = 69;
	int imgRY = 62;

	int frameNo = 0;
	int animState = 0;
	int ammo;

	Image flashImg;
	Image shape;
	Image imgR;
	Image[] imgRBatCol;
	Image[] imgRBatRow;
	// bat frames currently drawn for the swing
	Image[] imgRBat;
	Image[] imgRBatMiss;
	Image[] imgRBatstart;
	Image imgRS;

	public PlayerSprite() {
		super();
	}

	/**
	 * Resets ammo to 20 and state to 0 before loading; if an image fails to load, loading stops
	 * and the later fields stay unset.
	 */
	public void loadImages() {
		state = 0;
		ammo = 20;
		try {

			imgRBatCol = new Image[2];
			imgRBatCol[0] = Image.createImage("/lh0.png");
			imgRBatCol[1] = Image.createImage("/lh1.png");
			imgRBatRow = new Image[2];
			imgRBatRow[0] = Image.createImage("/mh0.png");
			imgRBatRow[1] = Image.createImage("/mh1.png");

			imgRBatMiss = new Image[2];
			imgRBatMiss[0] = Image.createImage("/goodman4.png");
			imgRBatMiss[1] = Image.createImage("/goodman5.png");

			imgRBatstart = new Image[3];
			imgRBatstart[0] = Image.createImage("/goodman0.png");
			imgRBatstart[1] = Image.createImage("/goodman1.png");

			imgRS = Image.createImage("/goodman3.png");

			flashImg = Image.createImage("/red.png");
			shape = Image.createImage("/ball.png");

			// Starts on the standing image with the middle-zone bat frames.
			imgR = imgRS;

			imgRBat = imgRBatRow;

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public void releaseImages() {
		imgRBatCol = null;
		imgRBatRow = null;
		imgRBatMiss = null;
		imgRBatstart = null;
		imgRS = null;
		flashImg = null;
		shape = null;
		imgR = null;
		System.gc();
	}

	/**
	 * Called once per draw; the reload animation takes priority over the swing state.
	 */
	private void doMove() {
		if (reloading) {
			stand = true;
			// animState/5 runs 0, 1, 2 over 15 calls; step 2 reuses reload frame 0 since only two
			// are loaded. Afterwards ammo refills to 20.
			if (animState / 5 < 3) {

				imgR = (animState / 5 == 2) ? imgRBatMiss[0]
						: imgRBatMiss[animState / 5];
				animState++;
			} else {
				animState = 0;
				reloading = false;
				ammo = 20;
			}
		} else if (state == 3) {
			stand = false;
			// Three zones by position: below 41 and above 83 use the side bat frames at x 35 or
			// 92, and the middle uses the row frames; above 83 is also the zone that drawPlayer
			// mirrors.
			if (position < 41) {
				imgR = imgRBatstart[0];
				if (active) {
					imgRBat = imgRBatCol;
					imgRX = 35;
					imgRY = 60;
				}
			} else if (position > 83) {
				imgR = imgRBatstart[0];
				if (active) {
					imgRBat = imgRBatCol;
					imgRX = 92;
					imgRY = 60;
				}
			} else {
				imgR = imgRBatstart[1];
				if (active) {
					imgRBat = imgRBatRow;
					imgRX = 68;
					imgRY = 56;
				}
			}
		} else {
			stand = true;
			imgR = imgRS;
			frameNo = 0;
		}
		if (active) {

			try {
				// Blocks the drawing thread for 200 ms, so each active frame takes at least that
				// long.
				Thread.sleep(200);
			} catch (Exception e) {
			}
			;
			// frameNo alternates between 0 and 1; drawPlayer indexes imgRBat with frameNo / 6,
			// which is 0 for both.
			frameNo = (frameNo < 1) ? frameNo + 1 : 0;

			// Counts down one per active frame; reaching 0 starts the reload animation.
			if (ammo > 0) {
				ammo--;
			} else if (!reloading) {
				reloading = true;
			}
		}
	}

	public void drawPlayer(Graphics g) {
		try {
			doMove();
		} catch (Exception except) {
			System.out.println("doMove is error");
		}

		try {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);

			// Past 83 the body is mirrored at the same spot, so the figure faces the other way.
			if (position > 83) {

				dg.drawImage(imgR, 30, 63, Graphics.LEFT | Graphics.TOP,
						DirectGraphics.FLIP_HORIZONTAL);

			} else {
				g.drawImage(imgR, 30, 63, Graphics.LEFT | Graphics.TOP);
			}

			// ---------------------Player handle
			// swing----------------------------

			if (active && !reloading) {
				if (position > 83) {

					dg.drawImage(imgRBat[frameNo / 6], imgRX, imgRY,
							Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);

				} else {
					g.drawImage(imgRBat[frameNo / 6], imgRX, imgRY,
							Graphics.LEFT | Graphics.TOP);
				}

			}

			// -------------Ammo left-------------
			g.setColor(0xFF9933);
			// Single-digit counts shift right by 5 px so the 'x' lands near where it sits with two
			// digits.
			if (ammo < 10) {
				g.drawString(ammo + "x", 100, 115, Graphics.LEFT
						| Graphics.TOP);
			} else {
				g.drawString(ammo + "x", 95, 115, Graphics.LEFT | Graphics.TOP);
			}

			g.drawImage(shape, 120, 110, Graphics.LEFT | Graphics.TOP);

			if (flash) {

				// Four copies at offsets 0 and 64 tile the flash image in a 2 by 2 grid; flash is
				// then cleared so the overlay shows for one draw only.
				g.drawImage(flashImg, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(flashImg, 64, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(flashImg, 0, 64, Graphics.LEFT | Graphics.TOP);
				g.drawImage(flashImg, 64, 64, Graphics.LEFT | Graphics.TOP);
				flash = false;
			}
		} catch (Exception e) {
		}

	}

	public boolean isStanding() {
		return stand;
	}

	public void setActive(boolean c) {
		active = c;
	}

	public boolean isActive() {
		return active;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Callers see 0 while the reload animation plays.
	 */
	public int getState() {
		return reloading ? 0 : state;
	}

	public void triggerFlash() {
		flash = true;
	}

	/**
	 * Returns the player to standing with full ammo; a reload already in progress keeps running.
	 */
	public void reset() {
		setActive(false);
		setState(0);
		ammo = 20;
	}

}
