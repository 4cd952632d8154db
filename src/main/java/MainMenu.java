/*
 * Draws the six-item main menu over a background image and tracks the highlighted row, wrapping at
 * both ends. Button and background images can be released; the next drawMenu reloads them after
 * freeing the player's images to make room. drawItems draws any item list at a centred position
 * using the same images.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {

	/**
	 * Order matches the index returned by getSelected; rows assumes six entries.
	 */
	public String items[] = { "Start", "Instructions", "Top Score",
			"Scorecard", "Acme Games", "Exit" };

	private int width;

	private int height;
	private int rows = 6;
	private int selected = 0;
	private Image activeButton;
	private Image buttonBase;
	private Image bg;

	public Image softKeyImage;

	public MainMenu(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public MainMenu() {

	}

	public void loadImages() {
		try {

			activeButton = Image.createImage("/btns_O.jpg");
			buttonBase = Image.createImage("/btns.jpg");
			bg = Image.createImage("/btns_bg.png");
			softKeyImage = Image.createImage("/p.png");
			System.gc();

		} catch (Exception ignore) {

		}
	}

	/**
	 * softKeyImage is kept; only the button and background images are freed.
	 */
	public void releaseImages() {
		activeButton = null;
		buttonBase = null;
		bg = null;
		System.gc();
	}

	/**
	 * The player's images are freed first so the menu images can be reloaded in their place; softKeyImage
	 * is not reloaded here.
	 */
	private void checkImages(PlayerSprite player) {
		// Only activeButton is tested, because loadImages and releaseImages set the three menu
		// images together.
		if (activeButton == null) {
			player.releaseImages();
			try {
				activeButton = Image.createImage("/btns_O.jpg");
				buttonBase = Image.createImage("/btns.jpg");
				bg = Image.createImage("/btns_bg.png");

				System.gc();
			} catch (Exception e) {
				System.out.println("menu create is error");
				e.printStackTrace();
			}
		}
	}

	public void drawMenu(Graphics g, PlayerSprite player) {
		checkImages(player);

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0x666666);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));

		g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);

		try {

			// Rows start at y 30 and step by 15, so row 5 sits at 105; each label is drawn 2 px
			// below its button top, at x 50 inside the button placed at x 40.
			for (int i = 0; i < rows; ++i) {
				if (i == selected) {
					g.setColor(0xFFFFFF);
					g.drawImage(activeButton, 40, 15 * (i + 1) + 15,
							Graphics.LEFT | Graphics.TOP);
					g.drawString(items[i], 50, 15 * (i + 1) + 17,
							Graphics.LEFT | Graphics.TOP);
					// Restores the grey text colour so the rows that follow are not drawn white.
					g.setColor(0x666666);
				} else {
					g.drawImage(buttonBase, 40, 15 * (i + 1) + 15,
							Graphics.LEFT | Graphics.TOP);
					g.drawString(items[i], 50, 15 * (i + 1) + 17,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		} catch (Exception th) {
			th.printStackTrace();

		}
	}

	public void drawItems(Graphics g, String items[], int selected, int width,
			int height) {

		g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < items.length; ++i) {

			if (i == selected) {

				// Buttons are centred 50 px right of mid-screen and spaced 20 px apart, starting a
				// third of the way down: a height of 128 puts item 0 at 52 and item 1 at 72.
				g.drawImage(activeButton, width / 2 + 50, (height / 3)
						+ (i * 20) + 10, Graphics.HCENTER | Graphics.TOP);

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_SMALL));
				g.setColor(255, 255, 255);

			} else {

				// button colour

				g.drawImage(buttonBase, width / 2 + 50, (height / 3)
						+ (i * 20) + 10, Graphics.HCENTER | Graphics.TOP);

				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_SMALL));
				g.setColor(60, 60, 60);

			}

			g.drawString(items[i], width / 2 + 50, ((height / 3) + 2)
					+ (i * 20) + 10, Graphics.HCENTER | Graphics.TOP);

		}
	}

	public void moveUp() {
		// Wraps around: moving up from 0 goes to 5, and moving down from 5 goes to 0.
		selected = (selected > 0) ? selected - 1 : rows - 1;
	}

	public void moveDown() {
		selected = (selected < rows - 1) ? selected + 1 : 0;
		System.out.println(selected);
	}

	public int getSelected() {
		return selected;
	}

}
