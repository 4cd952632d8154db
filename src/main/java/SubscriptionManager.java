/*
 * Gates a game behind a licence check: the code asks a server whether the game may start, then
 * shows either a launch menu or a subscription menu, falling back to SMS when HTTP fails. The
 * constructor copies overrides from the config Hashtable over the defaults and loads images sized
 * for the screen width. invokeApplication shows the canvas and starts two threads on the same run
 * method; the network thread does the blocking requests signalled by the loadPending and
 * subscribePending flags, and both threads repaint about every 80 ms. screenState picks what paint
 * draws and what keys and commands do, and SMS replies arrive through notifyIncomingMessage,
 * routed by checkedOnce to the check or subscribe handler.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SubscriptionManager extends Canvas implements Runnable,
		CommandListener, MessageListener {

	/**
	 * Frame timing for the repaint loop in run: startTime and endTime bracket one repaint, and
	 * frameDuration decides how long to sleep.
	 */
	private long startTime, endTime, frameDuration;
	/**
	 * Flags shared between the UI event thread and the worker threads. invokeApplication sets
	 * loadPending and commandAction sets subscribePending and launchRequested; the network thread
	 * clears the first two after one attempt, and running=false ends both loops.
	 */
	private boolean running = false, loadPending = false,
			subscribePending = false, launchRequested = false;

	/**
	 * Both threads run the same run method; run compares Thread.currentThread() with these fields
	 * to decide which role it is playing.
	 */
	private Thread mainThread, networkThread;
	public MIDlet midlet;

	/**
	 * screenState: 1 draws the waiting text, 2 the subscription menu, 3 the game options.
	 * requestMode is 1 while HTTP is in use and becomes 2 once showWaitingState switches to SMS,
	 * after which later subscribe requests go straight to SMS.
	 */
	private int screenState, requestMode, canvasWidth, canvasHeight;

	/**
	 * Static slot for the Graphics passed to paint, so drawWaitingText can draw with it; it is
	 * only meaningful while paint is running.
	 */
	private static Graphics currentGraphics;

	/**
	 * Cycles 0 to 4, advanced once per drawWaitingText call, and picks how many dots follow the
	 * last waiting line.
	 */
	private byte animationFrame;

	private Font suggestiveFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), waitingFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Canvas commands are rebuilt by updateCommands for screens 2 and 3; alert commands are
	 * rebuilt by showAlert each time an alert is shown.
	 */
	private Command leftCommand, rightCommand, alertLeftCommand,
			alertRightCommand;

	/**
	 * Server-mode connection listening on the local port for SMS replies. run opens it and
	 * handleSmsReply closes it once a subscribe reply leads to the game options.
	 */
	private MessageConnection smsConnection;

	// App Build Variables (Start)\\\

	private String checkUrl = "http://203.0.113.29/gcwrapper/check.aspx?source=vserv",

	subscribeUrl = "http://203.0.113.29/gcwrapper/check.aspx?source=vserv",

	checkResponseSuccess = "OK", subscribeResponseSuccess = "OK",
			subscribeError = "Sorry! transaction failed",
			subscribeErrorLeftKey = "Try Again", subscribeErrorRightKey = "Exit",
			checkMessage = "GC WRAP", subscribeMessage = "GC WRAP";

	private String shortCode = "54321", port = "5000";

	/**
	 * Sent as the gid query parameter and as the second word of each outgoing SMS; it stays empty
	 * unless config supplies it.
	 */
	private String gameId = "";

	/**
	 * False until the first SMS reply has been handled as a check reply. It routes later replies
	 * to the subscribe handler, and it decides whether an SMS failure shows an alert or only sets
	 * smsFailed.
	 */
	private boolean checkedOnce = false;

	/**
	 * Each image stays null when its feature is disabled or its resource fails to load; paint and
	 * every layout computation test for null before using it.
	 */
	private Image headerLogoBg, headerLogo, footerLogoBg, footerLogo,
			gamesClubBanner;

	/**
	 * A feature is on only when its value equals "true"; the constructor trims and lower-cases
	 * config values, so "TRUE" also enables it.
	 */
	private String headerLogoEnabled = "true",
			footerLogoEnabled = "true", gamesClubBannerEnabled = "true";

	/**
	 * Colours are 0xRRGGBB values; config overrides are parsed as hexadecimal digits.
	 */
	private int headerLogoBgColor = 0xea1a22, footerLogoBgColor = 0xea1a22,
			gamesClubBannerBgColor = 0xea1a22, canvasBgColor = 0xffffff;

	private String suggestiveTipText = "To use all features of this game, please allow an internet connection. Enjoy!";

	/**
	 * The tip text split into lines that fit the canvas width, filled by invokeApplication through
	 * wrapText.
	 */
	private String suggestiveTipTextArr[];

	/**
	 * suggestiveTipY is set in the constructor to 10 px below the header logo, or to 10 when there
	 * is none.
	 */
	private int suggestiveTipY, suggestiveTipFontColor = 0xea1a22,
			verticalSpacingBetweenSuggestiveTipText = 2;

	private String waitingText = "";

	/**
	 * waitingTextArr holds the wrapped lines of waitingText, and waitingTextY is the top of the
	 * block, chosen to centre it vertically.
	 */
	private String waitingTextArr[];

	private int waitingTextY, waitingTextFontColor = 0x000000,
			waitingTextBgColor = 0x8a8a8a,
			verticalSpacingBetweenWaitingText = 2;

	/**
	 * Indexes are fixed by the code: 0 first check, 1 subscribe over HTTP, 2 check falling back to
	 * SMS, 3 check SMS sent, 4 SMS subscribe. A config replacement must therefore supply at least
	 * five entries.
	 */
	private String waitingTexts[] = { "Getting Game options online",
			"Getting License through WAP.Please Wait",
			"Online Connection Failed.Trying though SMS.Please Wait",
			"Getting Game options via SMS",
			"Getting License through SMS.Please Wait" };;

	/**
	 * Menu colours, shared by the subscription menu and the game options screen.
	 */
	private int menuHeaderBgColor = 0x8a8a8a, menuHeaderFontColor = 0x000000,
			menuOptionsFontColor = 0x000000,
			menuOptionsSelectedFontColor = 0xffffff;

	private String menuLeftKeyLabel = "Select", menuRightKeyLabel = "Exit";

	/**
	 * Spacings in pixels, used by the layout code in handleCheckResponse and showGameOptions and
	 * by the row pitch in paint.
	 */
	private int verticalSpacingAfterHeaderLogos = 10,
			verticalSpacingAfterMenuHeader = 15,
			verticalSpacingBetweenMenuOptions = 3;

	private Font menuHeaderFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	private String subOptionsHeader = "Subscribe To Games Club";

	/**
	 * Labels shown on screen 2, parallel by index to subOptionsActions. Config can replace both
	 * lists, and a non-success check reply can replace them again.
	 */
	private String subOptions[] = { "Rs. 5/Day", "Rs. 30/Week",
			"Rs. 99/Month", "All Games", "Categories", "New Releases",
			"My Account" };

	private String subOptionsActions[] = { "sub://1", "sub://2", "sub://3",
			"http://portal.example?poid=1&route=allgames",
			"http://portal.example?poid=1&route=allcat",
			"http://portal.example?poid=1&route=new",
			"http://portal.example?poid=1&route=myacc" };

	/**
	 * selectedSubOption indexes subOptions; the x and y positions are computed in
	 * handleCheckResponse before screen 2 is first shown.
	 */
	private int selectedSubOption = 0, subOptionsStartY, subOptionsX,
			menuHeaderY;

	private Font gameOptionsFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	private int gameOptionsHeaderBgColor = 0x8a8a8a, gameOptionsHeaderFontColor = 0x000000;

	private String gameOptionsHeader = "Options", gameOptionsPageLeftKey = "Select",
			gameOptionsPageRightKey = "Exit";

	/**
	 * Parallel to gameOptionsActions: an action containing "launch" (any case) starts the game,
	 * and one containing "http" is opened as a URL.
	 */
	private String gameOptions[] = { "Start Game", "All Games", "Categories",
			"New Releases", "My Account" },

	gameOptionsActions[] = { "Launch",
			"http://portal.example?poid=1&route=allgames",
			"http://portal.example?poid=1&route=allcat",
			"http://portal.example?poid=1&route=new",
			"http://portal.example?poid=1&route=myacc" };

	/**
	 * Positions computed by showGameOptions; verticalSpacingBeforeGamesClubBanner is the gap
	 * between the header logo and the banner on screens 2 and 3.
	 */
	private int selectedGameOption = 0, gameOptionsStartY, gameOptionsX,
			gameOptionsHeaderY, verticalSpacingBeforeGamesClubBanner = 5;

	// App Build Variables (End)\\\

	private Alert alert;

	/**
	 * Kept after construction because run reads the wrapAd and showAt keys when the game is
	 * launched.
	 */
	private Hashtable config;

	/**
	 * Set when opening or sending the check SMS fails before any reply; run then feeds "NOK" to
	 * handleSmsReply instead of waiting for a reply.
	 */
	private boolean smsFailed = false;

	/**
	 * Copies each present config key over its default: colours are parsed in base 16, spacings in
	 * base 10, and lists are split on "|". A malformed number throws NumberFormatException out of
	 * the constructor. It then chooses width-specific image resources and sets running before any
	 * thread exists.
	 */
	public SubscriptionManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
		this.config = config;
		// The size is read once here and drives layout and image choice from then on.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// App Build Variables (Start)\\\

		if (config.containsKey("gameId"))
			gameId = config.get("gameId").toString();

		if (config.containsKey("checkUrl"))
			checkUrl = config.get("checkUrl").toString();

		if (config.containsKey("subscribeUrl"))
			subscribeUrl = config.get("subscribeUrl").toString();

		if (config.containsKey("checkResponseSuccess"))
			checkResponseSuccess = config.get("checkResponseSuccess")
					.toString();

		if (config.containsKey("subscribeResponseSuccess"))
			subscribeResponseSuccess = config.get("subscribeResponseSuccess")
					.toString();

		if (config.containsKey("subscribeError"))
			subscribeError = config.get("subscribeError").toString();

		if (config.containsKey("subscribeErrorLSK"))
			subscribeErrorLeftKey = config.get("subscribeErrorLSK").toString();

		if (config.containsKey("subscribeErrorRSK"))
			subscribeErrorRightKey = config.get("subscribeErrorRSK")
					.toString();

		if (config.containsKey("checkMessage"))
			checkMessage = config.get("checkMessage").toString();

		if (config.containsKey("subscribeMessage"))
			subscribeMessage = config.get("subscribeMessage").toString();

		if (config.containsKey("shortCode"))
			shortCode = config.get("shortCode").toString();

		if (config.containsKey("port"))
			port = config.get("port").toString();

		// The value must be bare hex digits, for example "ea1a22" gives 0xea1a22; a "0x" or "#"
		// prefix makes parseInt throw.
		if (config.containsKey("canvasBgColor"))
			canvasBgColor = Integer.parseInt(config.get("canvasBgColor")
					.toString().trim(), 16);

		if (config.containsKey("headerLogoBgColor"))
			headerLogoBgColor = Integer.parseInt(config.get("headerLogoBgColor")
					.toString().trim(), 16);

		if (config.containsKey("footerLogoBgColor"))
			footerLogoBgColor = Integer.parseInt(config.get("footerLogoBgColor")
					.toString().trim(), 16);

		if (config.containsKey("gamesClubBannerBgColor"))
			gamesClubBannerBgColor = Integer.parseInt(config.get(
					"gamesClubBannerBgColor").toString().trim(), 16);

		if (config.containsKey("headerLogo"))
			headerLogoEnabled = config.get("headerLogo").toString().trim()
					.toLowerCase();

		if (config.containsKey("footerLogo"))
			footerLogoEnabled = config.get("footerLogo").toString().trim()
					.toLowerCase();

		if (config.containsKey("gamesClubBanner"))
			gamesClubBannerEnabled = config.get("gamesClubBanner").toString()
					.trim().toLowerCase();

		// split trims each part, so "Rs. 5/Day | Rs. 30/Week" yields two labels without
		// surrounding spaces.
		if (config.containsKey("subOptions")) {
			subOptions = null;
			subOptions = split(config.get("subOptions").toString(), "|");
		}

		if (config.containsKey("subOptionsHeaderMessage"))
			subOptionsHeader = config.get("subOptionsHeaderMessage")
					.toString();

		if (config.containsKey("menuHeaderBgColor"))
			menuHeaderBgColor = Integer.parseInt(config.get("menuHeaderBgColor")
					.toString().trim(), 16);

		if (config.containsKey("menuHeaderFontColor"))
			menuHeaderFontColor = Integer.parseInt(config.get(
					"menuHeaderFontColor").toString().trim(), 16);

		if (config.containsKey("menuLSK"))
			menuLeftKeyLabel = config.get("menuLSK").toString();

		if (config.containsKey("menuRSK"))
			menuRightKeyLabel = config.get("menuRSK").toString();

		if (config.containsKey("verticalSpacingAfterHeaderLogos"))
			verticalSpacingAfterHeaderLogos = Integer.parseInt(config.get(
					"verticalSpacingAfterHeaderLogos").toString().trim());

		if (config.containsKey("verticalSpacingAfterMenuHeader"))
			verticalSpacingAfterMenuHeader = Integer.parseInt(config.get(
					"verticalSpacingAfterMenuHeader").toString().trim());

		if (config.containsKey("verticalSpacingBetweenMenuOptions"))
			verticalSpacingBetweenMenuOptions = Integer.parseInt(config.get(
					"verticalSpacingBetweenMenuOptions").toString().trim());

		if (config.containsKey("menuOptionsSelectedFontColor"))
			menuOptionsSelectedFontColor = Integer.parseInt(config.get(
					"menuOptionsSelectedFontColor").toString().trim(), 16);

		if (config.containsKey("menuOptionsFontColor"))
			menuOptionsFontColor = Integer.parseInt(config.get(
					"menuOptionsFontColor").toString().trim(), 16);

		if (config.containsKey("gameOptions")) {
			gameOptions = null;
			gameOptions = split(config.get("gameOptions").toString(), "|");
		}

		if (config.containsKey("gameOptionsActions")) {
			gameOptionsActions = null;
			gameOptionsActions = split(config.get("gameOptionsActions")
					.toString(), "|");
		}

		// Read from the key spelled "suboptionsActions", with a lower-case o.
		if (config.containsKey("suboptionsActions")) {
			subOptionsActions = null;
			subOptionsActions = split(config.get("suboptionsActions")
					.toString(), "|");
		}

		if (config.containsKey("gameOptionsHeaderMessage"))
			gameOptionsHeader = config.get("gameOptionsHeaderMessage")
					.toString();

		if (config.containsKey("gameOptionsHeaderBgColor"))
			gameOptionsHeaderBgColor = Integer.parseInt(config.get(
					"gameOptionsHeaderBgColor").toString().trim(), 16);

		if (config.containsKey("gameOptionsHeaderFontColor"))
			gameOptionsHeaderFontColor = Integer.parseInt(config.get(
					"gameOptionsHeaderFontColor").toString().trim(), 16);

		if (config.containsKey("gameOptionsPageLSK"))
			gameOptionsPageLeftKey = config.get("gameOptionsPageLSK")
					.toString();

		if (config.containsKey("gameOptionsPageRSK"))
			gameOptionsPageRightKey = config.get("gameOptionsPageRSK")
					.toString();

		if (config.containsKey("verticalSpacingBeforeGamesClubBanner"))
			verticalSpacingBeforeGamesClubBanner = Integer
					.parseInt(config.get("verticalSpacingBeforeGamesClubBanner")
							.toString().trim());

		if (config.containsKey("suggestiveTipText"))
			suggestiveTipText = config.get("suggestiveTipText").toString();

		if (config.containsKey("verticalSpacingBetweenSuggestiveTipText"))
			verticalSpacingBetweenSuggestiveTipText = Integer
					.parseInt(config.get(
							"verticalSpacingBetweenSuggestiveTipText")
							.toString().trim());

		if (config.containsKey("suggestiveTipTextFontColor"))
			suggestiveTipFontColor = Integer.parseInt(config.get(
					"suggestiveTipTextFontColor").toString().trim(), 16);

		if (config.containsKey("waitingText")) {
			waitingTexts = split(config.get("waitingText").toString(), "|");
		}

		// The first entry is the text for the initial HTTP check; it is wrapped and centred in
		// invokeApplication.
		waitingText = waitingTexts[0];
		if (config.containsKey("verticalSpacingBetweenWaitingText"))
			verticalSpacingBetweenWaitingText = Integer.parseInt(config.get(
					"verticalSpacingBetweenWaitingText").toString().trim());

		if (config.containsKey("waitingTextFontColor"))
			waitingTextFontColor = Integer.parseInt(config.get(
					"waitingTextFontColor").toString().trim(), 16);

		if (config.containsKey("waitingTextBgColor"))
			waitingTextBgColor = Integer.parseInt(config.get(
					"waitingTextBgColor").toString().trim(), 16);

		// Widths 128, 176, 240, 320 and 360 use their own assets. Other widths round down to the
		// nearest listed width, for example 200 becomes 176, and anything below 128 or above 360
		// uses the 128 assets.
		boolean isStandardWidth = false;

		int bucketWidth = 0;

		if (canvasWidth == 128 || canvasWidth == 176 || canvasWidth == 240
				|| canvasWidth == 320 || canvasWidth == 360)
			isStandardWidth = true;
		else {
			if (canvasWidth > 128 && canvasWidth < 176)
				bucketWidth = 128;
			else if (canvasWidth > 176 && canvasWidth < 240)
				bucketWidth = 176;
			else if (canvasWidth > 240 && canvasWidth < 320)
				bucketWidth = 240;
			else if (canvasWidth > 320 && canvasWidth < 360)
				bucketWidth = 320;
			else
				bucketWidth = 128;
		}

		// End build variables

		if (headerLogoEnabled.equals("true")) {
			// A missing resource makes createImage throw; the exception is swallowed so the screen
			// simply runs without that image.
			try {
				if (isStandardWidth) {
					headerLogo = Image.createImage("/header-logo.png");
					headerLogoBg = Image.createImage("/header-logo-bg_"
							+ canvasWidth + ".png");
				} else {
					headerLogo = Image.createImage("/header-logo.png");
					headerLogoBg = Image.createImage("/header-logo-bg_"
							+ bucketWidth + ".png");
				}
			} catch (Exception e) {
			}
		}

		if (footerLogoEnabled.equals("true")) {
			try {
				if (isStandardWidth) {
					footerLogo = Image.createImage("/footer-logo.png");
					footerLogoBg = Image.createImage("/footer-logo-bg_"
							+ canvasWidth + ".png");
				} else {
					footerLogo = Image.createImage("/footer-logo.png");
					footerLogoBg = Image.createImage("/footer-logo-bg_"
							+ bucketWidth + ".png");
				}
			} catch (Exception e) {
			}
		}

		if (gamesClubBannerEnabled.equals("true")) {
			try {
				if (isStandardWidth)
					gamesClubBanner = Image.createImage("/gamesClub-banner_"
							+ canvasWidth + ".png");
				else
					gamesClubBanner = Image.createImage("/gamesClub-banner_"
							+ bucketWidth + ".png");
			} catch (Exception e) {
			}
		}

		// Puts the tip text 10 px below the header logo, for example 50 for a 40 px logo.
		if (headerLogo != null)
			suggestiveTipY = headerLogo.getHeight() + 10;
		else
			suggestiveTipY = 10;

		mainThread = null;
		networkThread = null;

		// Set before any thread starts, so the run loops enter their while immediately.
		running = true;
	}

	/**
	 * Wraps both texts, centres the waiting block, shows the canvas and starts the threads.
	 * Centring example: canvas height 320 with 2 lines, font height 14 and spacing 2 gives 160 -
	 * 2*16/2 = 144. loadPending is set after the threads start; the network thread keeps looping
	 * and picks it up on a later pass.
	 */
	public void invokeApplication() {
		setSuggestiveTipTextArr(wrapText(getSuggestiveTipText(), suggestiveFont));
		setWaitingTextArr(wrapText(getWaitingText(), waitingFont));
		waitingTextY = getHeight() / 2
				- getWaitingTextArr().length
				* (waitingFont.getHeight() + verticalSpacingBetweenWaitingText)
				/ 2;
		screenState = 1;
		requestMode = 1;
		Display.getDisplay(midlet).setCurrent(this);
		mainThread = new Thread(this);
		mainThread.start();
		// The network worker is created only when none exists, so it is never duplicated by this
		// method.
		if (networkThread == null) {
			networkThread = new Thread(this);
			networkThread.start();
		}
		loadPending = true;
	}

	/**
	 * Swaps the canvas soft keys for the current screen: menu labels on screen 2, game-option
	 * labels on screen 3. The canvas is registered as its own listener so commandAction receives
	 * the presses.
	 */
	private void updateCommands() {
		if (leftCommand != null)
			removeCommand(leftCommand);
		if (rightCommand != null)
			removeCommand(rightCommand);
		if (screenState == 2) {
			leftCommand = new Command(menuLeftKeyLabel, Command.OK, 1);
			rightCommand = new Command(menuRightKeyLabel, Command.CANCEL, 2);
		} else if (screenState == 3) {
			leftCommand = new Command(gameOptionsPageLeftKey, Command.OK, 1);
			rightCommand = new Command(gameOptionsPageRightKey, Command.CANCEL, 2);
		}
		addCommand(leftCommand);
		addCommand(rightCommand);
		setCommandListener(this);
	}

	/**
	 * Draws one waiting line centred on the width of the text without dots, so the dots grow to
	 * the right while the text stays put. The frame steps 0,1,2,3,4 give "....", ".", "..", "...",
	 * "...." on the dotted line. Because the frame advances once per call, a two-line block
	 * advances it twice per paint.
	 */
	private void drawWaitingText(String text, int yOffset, boolean dotted) {
		animationFrame = (byte) ((animationFrame < 4) ? animationFrame + 1 : 0);

		currentGraphics.setFont(waitingFont);

		if (dotted) {
			if (animationFrame % 4 == 0)
				currentGraphics.drawString(text + "....", getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
			else if (animationFrame % 3 == 0)
				currentGraphics.drawString(text + "...", getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
			else if (animationFrame % 2 == 0)
				currentGraphics.drawString(text + "..", getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
			else if (animationFrame % 1 == 0)
				currentGraphics.drawString(text + ".", getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
		} else {
			// Lines that are not dotted are drawn the same whatever the frame.
			if (animationFrame % 4 == 0)
				currentGraphics.drawString(text, getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
			else if (animationFrame % 3 == 0)
				currentGraphics.drawString(text, getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
			else if (animationFrame % 2 == 0)
				currentGraphics.drawString(text, getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
			else if (animationFrame % 1 == 0)
				currentGraphics.drawString(text, getWidth() / 2
						- waitingFont.stringWidth(text) / 2, waitingTextY
						+ yOffset, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws back to front: background, header band and logo, the content for screenState, then the
	 * footer. The Graphics is stored first so drawWaitingText can use it, and any exception while
	 * drawing replaces the screen with the error alert.
	 */
	public void paint(Graphics g) {
		currentGraphics = g;
		try {
			// Background
			g.setColor(canvasBgColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			if (headerLogo != null) {
				// HeaderLogoBg
				g.setColor(headerLogoBgColor);
				// A colour band as tall as the logo spans the full width behind the width-specific
				// background image and the left-aligned logo.
				g.fillRect(0, 0, canvasWidth, headerLogo.getHeight());
				g.drawImage(headerLogoBg, 0, 0, Graphics.TOP | Graphics.LEFT);

				// HeaderLogo
				g.drawImage(headerLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			int fontHeight, y;
			switch (screenState) {
				case 1:
					g.setFont(suggestiveFont);
					g.setColor(suggestiveTipFontColor);

					// Stacks the tip lines from suggestiveTipY, one font height plus spacing
					// apart, all left-aligned at x = 0.
					for (int x = 0; x < getSuggestiveTipTextArr().length; x++) {
						fontHeight = suggestiveFont.getHeight();
						y = suggestiveTipY
								+ x
								* (fontHeight + verticalSpacingBetweenSuggestiveTipText);
						g.drawString(suggestiveTipTextArr[x], 0, y, Graphics.TOP
								| Graphics.LEFT);
					}

					g.setColor(waitingTextBgColor);
					g.fillRect(getWidth() / 2 - waitingFont.stringWidth(waitingTextArr[0]) / 2 - 5,
							waitingTextY,
							waitingFont.stringWidth(waitingTextArr[0]) + 20,
							getWaitingTextArr().length
									* (waitingFont.getHeight() + verticalSpacingBetweenWaitingText));

					g.setColor(waitingTextFontColor);

					// y is an offset added to waitingTextY inside drawWaitingText; only the last
					// line gets the animated dots.
					for (int x = 0; x < getWaitingTextArr().length; x++) {
						fontHeight = waitingFont.getHeight();
						y = x
								* (fontHeight + verticalSpacingBetweenWaitingText);

						if (x == (getWaitingTextArr().length - 1))
							drawWaitingText(waitingTextArr[x], y, true);
						else
							drawWaitingText(waitingTextArr[x], y, false);
					}
					break;
				case 2:
					// GamesClub Banner
					if (gamesClubBanner != null) {
						g.setColor(gamesClubBannerBgColor);

						if (headerLogo != null) {
							g.fillRect(0, headerLogo.getHeight()
									+ verticalSpacingBeforeGamesClubBanner,
									canvasWidth, gamesClubBanner.getHeight());
							g.drawImage(gamesClubBanner, canvasWidth / 2
									- gamesClubBanner.getWidth() / 2, headerLogo
									.getHeight()
									+ verticalSpacingBeforeGamesClubBanner,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.fillRect(0,
									verticalSpacingBeforeGamesClubBanner,
									canvasWidth, gamesClubBanner.getHeight());
							g.drawImage(gamesClubBanner, canvasWidth / 2
									- gamesClubBanner.getWidth() / 2,
									verticalSpacingBeforeGamesClubBanner,
									Graphics.TOP | Graphics.LEFT);
						}
					}

					// MenuHeader
					g.setFont(menuHeaderFont);

					g.setColor(menuHeaderBgColor);
					// A header band one font height tall at menuHeaderY, with the title centred
					// and drawn 2 px below the band top.
					g.fillRect(0, menuHeaderY, canvasWidth, menuHeaderFont
							.getHeight());
					g.setColor(menuHeaderFontColor);
					String msgStr = subOptionsHeader;
					g.drawString(msgStr, canvasWidth / 2
							- menuHeaderFont.stringWidth(msgStr) / 2,
							2 + menuHeaderY, Graphics.TOP | Graphics.LEFT);

					if (subOptions != null) {
						// Row x is drawn at subOptionsStartY + x*(fontHeight+spacing) + 2. For
						// example, with start 100, height 14 and spacing 3, row 2 has its band at
						// 134 and its text at 136. The selected row is overdrawn with a full-width
						// band in the option font colour and its text redrawn in the selected
						// colour.
						for (int x = 0; x < subOptions.length; x++) {
							g.setColor(menuOptionsFontColor);
							g.drawString(subOptions[x],
									subOptionsX,
									subOptionsStartY
											+ x
											* (menuHeaderFont.getHeight() + verticalSpacingBetweenMenuOptions)
											+ 2, Graphics.TOP | Graphics.LEFT);

							if (x == selectedSubOption) {
								g.setColor(menuOptionsFontColor);
								g.fillRect(
										0,
										subOptionsStartY
												+ selectedSubOption
												* (menuHeaderFont.getHeight() + verticalSpacingBetweenMenuOptions),
										canvasWidth, menuHeaderFont.getHeight());
								g.setColor(menuOptionsSelectedFontColor);
								g.drawString(
										subOptions[x],
										subOptionsX,
										subOptionsStartY
												+ x
												* (menuHeaderFont.getHeight() + verticalSpacingBetweenMenuOptions)
												+ 2, Graphics.TOP
												| Graphics.LEFT);
							}
						}
					}
					break;
				case 3:
					// GamesClub Banner
					if (gamesClubBanner != null) {
						g.setColor(gamesClubBannerBgColor);

						if (headerLogo != null) {
							g.fillRect(0, headerLogo.getHeight()
									+ verticalSpacingBeforeGamesClubBanner,
									canvasWidth, gamesClubBanner.getHeight());
							g.drawImage(gamesClubBanner, canvasWidth / 2
									- gamesClubBanner.getWidth() / 2, headerLogo
									.getHeight()
									+ verticalSpacingBeforeGamesClubBanner,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.fillRect(0,
									verticalSpacingBeforeGamesClubBanner,
									canvasWidth, gamesClubBanner.getHeight());
							g.drawImage(gamesClubBanner, canvasWidth / 2
									- gamesClubBanner.getWidth() / 2,
									verticalSpacingBeforeGamesClubBanner,
									Graphics.TOP | Graphics.LEFT);
						}
					}

					// Same layout as screen 2, but driven by the gameOptions fields and
					// gameOptionsFont.
					g.setFont(gameOptionsFont);

					g.setColor(gameOptionsHeaderBgColor);
					g.fillRect(0, gameOptionsHeaderY, canvasWidth,
							gameOptionsFont.getHeight());
					g.setColor(gameOptionsHeaderFontColor);
					g.drawString(gameOptionsHeader, canvasWidth / 2
							- gameOptionsFont.stringWidth(gameOptionsHeader)
							/ 2, 2 + gameOptionsHeaderY, Graphics.TOP
							| Graphics.LEFT);

					if (gameOptions != null)
						for (int x = 0; x < gameOptions.length; x++) {
							g.setColor(menuOptionsFontColor);
							g.drawString(gameOptions[x],
									gameOptionsX,
									gameOptionsStartY
											+ x
											* (gameOptionsFont.getHeight() + verticalSpacingBetweenMenuOptions)
											+ 2, Graphics.TOP | Graphics.LEFT);

							if (x == selectedGameOption) {
								g.setColor(menuOptionsFontColor);
								g.fillRect(
										0,
										gameOptionsStartY
												+ selectedGameOption
												* (gameOptionsFont.getHeight() + verticalSpacingBetweenMenuOptions),
										canvasWidth, gameOptionsFont.getHeight());
								g.setColor(menuOptionsSelectedFontColor);
								g.drawString(
										gameOptions[x],
										gameOptionsX,
										gameOptionsStartY
												+ x
												* (gameOptionsFont.getHeight() + verticalSpacingBetweenMenuOptions)
												+ 2, Graphics.TOP
												| Graphics.LEFT);
							}
						}
					break;
				default:
					break;
			}

			// The footer is anchored to the canvas bottom: the band is the logo's height, the
			// background image is aligned by its own height, and the logo is centred horizontally.
			if (footerLogo != null) {
				// FooterLogoBg
				g.setColor(footerLogoBgColor);
				g
						.fillRect(0, canvasHeight - footerLogo.getHeight(),
								canvasWidth, footerLogo.getHeight());
				g.drawImage(footerLogoBg, 0, canvasHeight
						- footerLogoBg.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(footerLogo, canvasWidth / 2 - footerLogo.getWidth()
						/ 2, canvasHeight - footerLogo.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			e.toString();
			showErrorAlert(false);
		}
	}

	/**
	 * Keys 2 or UP move the selection up and 8 or DOWN move it down, wrapping at both ends; for
	 * example, UP on the first of 7 options selects index 6. Nothing is repainted here, because
	 * the run loop repaints continuously.
	 */
	protected void keyPressed(int keyCode) {
		int gameCode = getGameAction(keyCode);
		switch (screenState) {
			case 2:
				if (keyCode == Canvas.KEY_NUM2
						|| gameCode == Canvas.UP)
					if (selectedSubOption > 0)
						--selectedSubOption;
					else
						selectedSubOption = subOptions.length - 1;
				else if (keyCode == Canvas.KEY_NUM8
						|| gameCode == Canvas.DOWN)
					if (selectedSubOption < subOptions.length - 1)
						++selectedSubOption;
					else
						selectedSubOption = 0;
				break;
			case 3:
				if (keyCode == Canvas.KEY_NUM2
						|| gameCode == Canvas.UP)
					if (selectedGameOption > 0)
						--selectedGameOption;
					else
						selectedGameOption = gameOptions.length - 1;
				else if (keyCode == Canvas.KEY_NUM8
						|| gameCode == Canvas.DOWN)
					if (selectedGameOption < gameOptions.length - 1)
						++selectedGameOption;
					else
						selectedGameOption = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the display before notifyDestroyed, which ends the MIDlet.
	 */
	private void exitApp() {
		Display.getDisplay(midlet).setCurrent(null);
		midlet.notifyDestroyed();
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the request can be served, so
	 * the app exits in that case. A failed request is ignored and the menu stays up.
	 */
	private void openUrl(String url) {
		try {
			if (midlet.platformRequest("" + url.trim()))
				exitApp();
		} catch (Exception e) {
		}
	}

	/**
	 * Commands are matched by object, so only the ones currently stored in the fields match. On
	 * screen 2 a subscribe action hides the soft keys and flags subscribePending for the network
	 * thread; in HTTP mode it also switches at once to the "license over WAP" waiting text. On
	 * screen 3 a launch sets launchRequested for the main thread. The right key exits, and on an
	 * alert the left key goes back to the canvas, where screenState was already set by the caller.
	 */
	public void commandAction(Command c, Displayable d) {
		c.getLabel();
		if (d instanceof Canvas) {
			if (c.equals(leftCommand)) {
				if (screenState == 2) {
					if (subOptionsActions[selectedSubOption].toLowerCase()
							.indexOf("sub://") != -1
							|| subOptionsActions[selectedSubOption]
									.toLowerCase().indexOf("http") == -1) {
						if (leftCommand != null)
							removeCommand(leftCommand);
						if (rightCommand != null)
							removeCommand(rightCommand);
						subscribePending = true;
						if (requestMode == 1) {
							waitingText = waitingTexts[1];
							setWaitingTextArr(wrapText(getWaitingText(),
									waitingFont));
							waitingTextY = getHeight()
									/ 2
									- getWaitingTextArr().length
									* (waitingFont.getHeight() + verticalSpacingBetweenWaitingText)
									/ 2;
							screenState = 1;
						}
					} else if (subOptionsActions[selectedSubOption]
							.toLowerCase().indexOf("http") != -1)
						openUrl(subOptionsActions[selectedSubOption]);
				} else if (screenState == 3) {
					// The game itself is started by the main thread in run, not on this event
					// thread.
					if (gameOptionsActions[selectedGameOption].toLowerCase()
							.indexOf("launch") != -1)
						launchRequested = true;
					else if (gameOptionsActions[selectedGameOption]
							.toLowerCase().indexOf("http") != -1)
						openUrl(gameOptionsActions[selectedGameOption]);
				}
			} else if (c.equals(rightCommand)) {
				exitApp();
			}
		} else if (d instanceof Alert) {
			if (c.equals(alertLeftCommand)) {
				updateCommands();
				Display.getDisplay(midlet).setCurrent(this);
			} else if (c.equals(alertRightCommand))
				exitApp();
		}
	}

	/**
	 * Opens a client SMS connection to the short code and sends one text message. A failure after
	 * the check has been answered shows the error alert; before that it only sets smsFailed, which
	 * run turns into a "NOK" reply. If open failed, smsSender is null and the close in finally
	 * throws, which the inner catch absorbs.
	 */
	private void sendSms(String messageString, String address) {
		MessageConnection smsSender = null;
		try {
			smsSender = (MessageConnection) Connector.open("sms://" + address);
			TextMessage smsMessage = (TextMessage) smsSender.newMessage(MessageConnection.TEXT_MESSAGE);
			smsMessage.setPayloadText(messageString);
			smsSender.send(smsMessage);
		} catch (Exception e) {
			if (checkedOnce) {
				e.toString();
				showErrorAlert(false);
			} else
				smsFailed = true;
		} finally {
			try {
				smsSender.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Before the first reply is handled, a reply is treated as the check answer; after that, every
	 * reply is a subscribe answer. checkedOnce is set only after handleCheckResponse returns. The
	 * listener is closed only when a subscribe reply has led to screen 3.
	 */
	private void handleSmsReply(String reply) {
		boolean subscribeReply = false;
		try {
			if (!checkedOnce) {
				handleCheckResponse(reply);
				checkedOnce = true;
			} else {
				subscribeReply = true;
				handleSubscribeResponse(reply);
			}
		} catch (Exception e) {
			e.toString();
			showErrorAlert(false);
		} finally {
			// A refused subscribe keeps listening, for the reply to its Try Again.
			if (subscribeReply && screenState == 3) {
				if (smsConnection != null) {
					try {
						if (smsConnection != null) {
							smsConnection.setMessageListener(null);
							smsConnection.close();
						}
					} catch (Exception e) {
						e.toString();
						showErrorAlert(false);
					}
				}
			}
		}
	}

	/**
	 * Called by the messaging platform when a reply arrives on the listening port. It is
	 * synchronized so replies are handled one at a time. A binary payload is decoded with the
	 * platform default charset, and any other message type is passed on as "".
	 */
	public synchronized void notifyIncomingMessage(MessageConnection conn) {
		try {
			Message msg = conn.receive();
			String msgString = "";
			if (msg instanceof TextMessage) {
				TextMessage st = (TextMessage) msg;
				msgString = st.getPayloadText();
			} else if (msg instanceof BinaryMessage) {
				BinaryMessage bt = (BinaryMessage) msg;
				byte b[] = bt.getPayloadData();
				msgString = new String(b);
			}
			handleSmsReply(msgString);
		} catch (Exception e) {
			e.toString();
			showErrorAlert(false);
		}
	}

	/**
	 * Shows subscribeError in a modal alert whose only command is Exit, so the only way out is to
	 * quit.
	 */
	private void showErrorAlert(boolean addButtons) {
		showAlert("Error", subscribeError, AlertType.ERROR, null, "Exit");
	}

	/**
	 * Splits on a literal delimiter and trims every part; empty parts are kept, and the result
	 * always has at least one element. For example, "a | b||c" gives {"a","b","","c"}, and ""
	 * gives {""}.
	 */
	private static String[] split(String strString, String strDelimiter) {
		String strArray[];
		int iIndexOfInnerString = 0;
		Vector vStrings = new Vector();
		iIndexOfInnerString = strString.indexOf(strDelimiter);
		while (iIndexOfInnerString >= 0) {
			vStrings.addElement(strString.substring(0, iIndexOfInnerString));
			strString = strString.substring(iIndexOfInnerString
					+ strDelimiter.length());
			iIndexOfInnerString = strString.indexOf(strDelimiter);
		}
		vStrings.addElement(strString);
		strArray = new String[vStrings.size()];
		if (vStrings.size() > 0)
			for (int p = 0; p < vStrings.size(); p++)
				strArray[p] = ((String) vStrings.elementAt(p)).trim();
		return strArray;
	}

	/**
	 * The reply is upper-cased before comparison, so it matches only when checkResponseSuccess is
	 * itself upper case. Any other reply rebuilds the subscription menu and lays out screen 2.
	 */
	private void handleCheckResponse(String msgStr) {
		try {
			if (msgStr.toUpperCase().equals(checkResponseSuccess))
				showGameOptions();
			else {
				// Reply is '|'-separated: a leading field, then label/action pairs
				String tempArr[] = split(msgStr.toString(), "|");
				String tempSubOptions[] = null;
				String tempSubOptionsActions[] = null;
				if (tempArr.length > 1) {
					tempSubOptions = new String[tempArr.length / 2];
					tempSubOptionsActions = new String[tempArr.length / 2];
				}

				for (int p = 0, r = 1, q = 0; p < tempArr.length; p++, r++) {
					if (tempArr.length > 1)
						if (r % 2 == 0) {
							tempSubOptions[q] = tempArr[p];
						}
					if (tempArr.length > 1)
						if (p != 0 && p % 2 == 0) {
							tempSubOptionsActions[q] = tempArr[p];
							q++;
						}
				}

				if (tempSubOptions != null) {
					subOptions = new String[tempSubOptions.length];
					subOptionsActions = new String[tempSubOptions.length];
					for (int s = 0; s < tempSubOptions.length; s++) {
						subOptions[s] = tempSubOptions[s];
						subOptionsActions[s] = tempSubOptionsActions[s];
					}
				}

				// Layout stacks downward: header logo, gap, banner, spacing, menu header, spacing.
				// With a 40 px logo, gap 5, 30 px banner, spacing 10, 14 px font and spacing 15,
				// the header lands at 85 and the first option at 114. Without a header logo the
				// banner gap is left out.
				subOptionsX = 5;

				if (headerLogo != null) {
					if (gamesClubBanner != null)
						subOptionsStartY = headerLogo.getHeight()
								+ verticalSpacingBeforeGamesClubBanner
								+ gamesClubBanner.getHeight()
								+ verticalSpacingAfterHeaderLogos
								+ menuHeaderFont.getHeight()
								+ verticalSpacingAfterMenuHeader;
					else
						subOptionsStartY = headerLogo.getHeight()
								+ verticalSpacingAfterHeaderLogos
								+ menuHeaderFont.getHeight()
								+ verticalSpacingAfterMenuHeader;
				} else {
					if (gamesClubBanner != null)
						subOptionsStartY = gamesClubBanner.getHeight()
								+ verticalSpacingAfterHeaderLogos
								+ menuHeaderFont.getHeight()
								+ verticalSpacingAfterMenuHeader;
					else
						subOptionsStartY = verticalSpacingAfterHeaderLogos
								+ menuHeaderFont.getHeight()
								+ verticalSpacingAfterMenuHeader;
				}

				if (headerLogo != null) {
					if (gamesClubBanner != null)
						menuHeaderY = headerLogo.getHeight()
								+ verticalSpacingBeforeGamesClubBanner
								+ gamesClubBanner.getHeight()
								+ verticalSpacingAfterHeaderLogos;
					else
						menuHeaderY = headerLogo.getHeight()
								+ verticalSpacingAfterHeaderLogos;
				} else {
					if (gamesClubBanner != null)
						menuHeaderY = gamesClubBanner.getHeight()
								+ verticalSpacingAfterHeaderLogos;
					else
						menuHeaderY = verticalSpacingAfterHeaderLogos;
				}
				// Switching screens also swaps the soft keys to the menu labels.
				screenState = 2;
				updateCommands();
			}
		} catch (Exception e) {
			e.toString();
			showErrorAlert(false);
		}
	}

	/**
	 * Builds a fresh modal alert that stays until a command is pressed. A null label leaves that
	 * command out. The canvas listens to the alert, so presses reach the Alert branch of
	 * commandAction.
	 */
	private void showAlert(String title, String text, AlertType type,
			String lsk, String rsk) {
		alert = null;
		alert = new Alert(title,

		text,

		null, type);

		alert.setTimeout(Alert.FOREVER);

		if (alertLeftCommand != null)
			alert.removeCommand(alertLeftCommand);

		if (alertRightCommand != null)
			alert.removeCommand(alertRightCommand);

		if (lsk != null) {
			alertLeftCommand = new Command(lsk, Command.OK, 1);
			alert.addCommand(alertLeftCommand);
		}

		if (rsk != null) {
			alertRightCommand = new Command(rsk, Command.CANCEL, 2);
			alert.addCommand(alertRightCommand);
		}

		alert.setCommandListener(this);

		Display.getDisplay(midlet).setCurrent(alert);
	}

	/**
	 * Switches to SMS mode for good: requestMode 2 makes later subscribe attempts skip HTTP. The
	 * text shown is index 2 before the check is answered and index 4 after; the block is
	 * re-centred and screen 1 is shown again.
	 */
	private void showWaitingState() {
		requestMode = 2;
		if (!checkedOnce)
			waitingText = waitingTexts[2];
		else
			waitingText = waitingTexts[4];
		setWaitingTextArr(wrapText(getWaitingText(), waitingFont));
		waitingTextY = getHeight() / 2 - getWaitingTextArr().length
				* (waitingFont.getHeight() + verticalSpacingBetweenWaitingText)
				/ 2;
		screenState = 1;
	}

	/**
	 * Lays out the game options with the same stacking rule as the subscription menu, but measured
	 * with gameOptionsFont. It then shows screen 3 with its own soft keys.
	 */
	private void showGameOptions() {
		gameOptionsX = 5;

		if (headerLogo != null) {
			if (gamesClubBanner != null)
				gameOptionsStartY = headerLogo.getHeight()
						+ verticalSpacingBeforeGamesClubBanner
						+ gamesClubBanner.getHeight()
						+ verticalSpacingAfterHeaderLogos
						+ gameOptionsFont.getHeight()
						+ verticalSpacingAfterMenuHeader;
			else
				gameOptionsStartY = headerLogo.getHeight()
						+ verticalSpacingAfterHeaderLogos
						+ gameOptionsFont.getHeight()
						+ verticalSpacingAfterMenuHeader;
		} else {
			if (gamesClubBanner != null)
				gameOptionsStartY = gamesClubBanner.getHeight()
						+ verticalSpacingAfterHeaderLogos
						+ gameOptionsFont.getHeight()
						+ verticalSpacingAfterMenuHeader;
			else
				gameOptionsStartY = verticalSpacingAfterHeaderLogos
						+ gameOptionsFont.getHeight()
						+ verticalSpacingAfterMenuHeader;
		}

		if (headerLogo != null) {
			if (gamesClubBanner != null)
				gameOptionsHeaderY = headerLogo.getHeight()
						+ verticalSpacingBeforeGamesClubBanner
						+ gamesClubBanner.getHeight()
						+ verticalSpacingAfterHeaderLogos;
			else
				gameOptionsHeaderY = headerLogo.getHeight()
						+ verticalSpacingAfterHeaderLogos;
		} else {
			if (gamesClubBanner != null)
				gameOptionsHeaderY = gamesClubBanner.getHeight()
						+ verticalSpacingAfterHeaderLogos;
			else
				gameOptionsHeaderY = verticalSpacingAfterHeaderLogos;
		}

		screenState = 3;
		updateCommands();
	}

	/**
	 * A reply equal, after upper-casing, to subscribeResponseSuccess opens the game options.
	 * Otherwise the menu comes back behind an alert offering Try Again or Exit. A reply such as
	 * "NOK|message" puts its second field into subscribeError, and that text stays for later
	 * alerts.
	 */
	private void handleSubscribeResponse(String msgStr) {
		try {
			if (msgStr.toUpperCase().equals(subscribeResponseSuccess))
				showGameOptions();
			else {
				screenState = 2;
				String tempArr[] = split(msgStr.toString(), "|");
				if (tempArr.length > 1)
					subscribeError = tempArr[1];
				showAlert("Error", subscribeError, AlertType.ERROR,
						subscribeErrorLeftKey, subscribeErrorRightKey);
			}
		} catch (Exception e) {
			e.toString();
			showErrorAlert(false);
		}
	}

	/**
	 * Follows 301, 302 and 307 redirects through the Location header, with no limit on their
	 * number. Only a final 200 returns the body as a String; any other status or exception returns
	 * null, which callers treat as "HTTP unavailable" and answer by falling back to SMS.
	 */
	private static String httpGet(String url) {
		HttpConnection hc = null;
		InputStream in = null;
		String ret = null;

		try {
			int rc;
			while (true) {
				hc = (HttpConnection) Connector.open(url);
				rc = hc.getResponseCode();

				if (rc == HttpConnection.HTTP_TEMP_REDIRECT
						|| rc == HttpConnection.HTTP_MOVED_TEMP
						|| rc == HttpConnection.HTTP_MOVED_PERM) {
					url = hc.getHeaderField("location");
					hc.close();
				} else
					break;
			}

			if (rc == HttpConnection.HTTP_OK) {
				in = hc.openInputStream();
				// A known length is read in chunks until the buffer is full; an unknown length
				// (-1) is read a byte at a time until end of stream. The body is decoded with the
				// platform default charset.
				int length = (int) hc.getLength();
				byte[] data = null;
				if (length > 0) {
					data = new byte[length];
					for (int offset = 0; offset != data.length;) {
						offset += in.read(data, offset, data.length - offset);
					}
				} else {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					for (int b; (b = in.read()) != -1;)
						body.write(b);
					data = body.toByteArray();
				}
				ret = new String(data);
				return ret;
			}
			return ret;
		} catch (Exception e) {
			return ret;
		} finally {
			try {
				if (in != null)
					in.close();
				if (hc != null)
					hc.close();
				// Connections are closed and a collection is requested whether the request
				// succeeded or not.
				System.gc();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Greedy word wrap to the canvas width; newline, carriage return and '*' are dropped. A word
	 * ends at a space (which it keeps) or at the last character, and it joins the current line
	 * only if the line stays narrower than the width. The slot count is the text width divided by
	 * the width, plus 5: a 600 px text on a 240 px canvas gets 7 slots, and words past the last
	 * slot are dropped. Empty slots are then removed; an exception returns null.
	 */
	private String[] wrapText(String str, Font font) {
		int width = this.canvasWidth;
		int currentWordLength = 0, currentLineLength = 0, maxStrWrapSize = font
				.stringWidth(str)
				/ width + 5, array = 0, array1 = 0;
		StringBuffer sb = new StringBuffer();
		String[] strArr = new String[maxStrWrapSize], result = null;

		try {
			while (array1 < str.length()) {
				if (str.charAt(array1) != '\n' && str.charAt(array1) != '\r'
						&& str.charAt(array1) != '*') {
					sb.append("" + str.charAt(array1));
					if (str.charAt(array1) == ' '
							|| array1 == str.length() - 1) {
						currentWordLength = font.stringWidth(sb.toString());
						if (currentLineLength + currentWordLength < width) {
							currentLineLength += font.stringWidth(sb
									.toString());
							if (strArr[array] != null)
								strArr[array] += sb;
							else
								strArr[array] = sb.toString();
						} else {
							// A word that does not fit opens the next line, and that line's width
							// restarts at the word's own width.
							currentLineLength = font.stringWidth(sb.toString());
							if (array < strArr.length - 1) {
								array++;
								if (strArr[array] != null)
									strArr[array] += sb.toString();
								else
									strArr[array] = sb.toString();
							} else {
								break;
							}
						}
						sb.delete(0, sb.length());
					}
				}
				array1++;
			}

			array1 = 0;
			for (int x = 0; x < strArr.length; x++)
				if (strArr[x] != null)
					array1++;
			result = new String[array1];
			array = 0;

			for (int x = 0; x < strArr.length; x++)
				if (strArr[x] != null) {
					result[array] = strArr[x];
					array++;
				}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Shared loop for both threads. The main thread, once launchRequested is set, hands control to
	 * the Hero_N40 MIDlet and stops everything. The network thread performs at most one check and
	 * one pending subscribe per pass. Both repaint at roughly 12 frames per second, and any
	 * exception ends the calling thread's loop with the error alert.
	 */
	public void run() {
		try {
			while (running) {
				if (Thread.currentThread() == mainThread && launchRequested) {
					if (leftCommand != null)
						removeCommand(leftCommand);
					if (rightCommand != null)
						removeCommand(rightCommand);
					// In HTTP mode, with config wrapAd "true" and showAt "start" or "both", the
					// MIDlet's other entry method is called; otherwise its constructor method and
					// start method run. The MIDlet must be a Hero_N40, or the cast throws.
					if (requestMode == 1)
						if (config.containsKey("wrapAd")
								&& config.get("wrapAd").toString()
										.toLowerCase().equals("true")
								&& config.containsKey("showAt")
								&& (config.get("showAt").toString()
										.toLowerCase().equals("start") || config
										.get("showAt").toString().toLowerCase()
										.equals("both"))) {
							((Hero_N40) midlet).callVservAdWrapper();
						} else {
							((Hero_N40) midlet).constructorMainApp();
							((Hero_N40) midlet).startMainApp();
						}
					else {
						((Hero_N40) midlet).constructorMainApp();
						((Hero_N40) midlet).startMainApp();
					}
					// Dropping the image references lets the memory be reclaimed once the game
					// takes over.
					if (headerLogoBg != null)
						headerLogoBg = null;
					if (headerLogo != null)
						headerLogo = null;
					if (footerLogoBg != null)
						footerLogoBg = null;
					if (footerLogo != null)
						footerLogo = null;
					if (gamesClubBanner != null)
						gamesClubBanner = null;
					launchRequested = false;
					// running=false also ends the network thread at its next loop check.
					running = false;
					mainThread = null;
					networkThread = null;
					return;
				} else {
					if (Thread.currentThread() == networkThread) {
						if (loadPending) {
							if (requestMode == 1) {
								// The check request appends the game id, for example "&gid=17". A
								// null response starts the SMS fallback: the waiting text is shown
								// for 3 s, the reply listener is opened, and "checkMessage gameId"
								// is sent to the short code.
								String response = httpGet(checkUrl + "&gid="
										+ gameId);
								if (response != null) {
									requestMode = 1;
									handleCheckResponse(response);
								} else if (response == null) {
									showWaitingState();

									Thread.sleep(3000);

									try {
										smsConnection = (MessageConnection) Connector.open("sms://:" + port);
										smsConnection.setMessageListener(this);
									} catch (Exception e) {
										if (checkedOnce) {
											e.toString();
											showErrorAlert(false);
										} else
											smsFailed = true;
									}

									sendSms(checkMessage + " " + gameId, shortCode);

									// If the SMS could not be sent, "NOK" goes through the check
									// path: the current options are kept, screen 2 is shown, and
									// checkedOnce becomes true.
									if (!smsFailed) {
										waitingText = waitingTexts[3];
										setWaitingTextArr(wrapText(
												getWaitingText(), waitingFont));
										waitingTextY = getHeight()
												/ 2
												- getWaitingTextArr().length
												* (waitingFont.getHeight() + verticalSpacingBetweenWaitingText)
												/ 2;
									} else {
										handleSmsReply("NOK");
									}
								}
							}
							// Cleared whatever the outcome, so the check is attempted only once.
							loadPending = false;
						}
						if (subscribePending) {
							if (requestMode == 1) {
								Thread.sleep(3000);
								String response = null;
								if (subOptionsActions[selectedSubOption]
										.toLowerCase().indexOf("sub://") != -1)
									response = httpGet(subscribeUrl + "&gid="
											+ gameId + "&pid="
											+ subOptionsActions[selectedSubOption]
													.substring("sub://"
															.length()));
								else
									response = httpGet(subscribeUrl + "&gid="
											+ gameId
											+ "&pid="
											+ subOptionsActions[selectedSubOption]);
								if (response != null)
									handleSubscribeResponse(response);
								else if (response == null) {
									// The check was answered over HTTP: the SMS reply that comes
									// next is the subscribe's, and needs a listener.
									checkedOnce = true;
									showWaitingState();
									Thread.sleep(3000);
									// If the listener cannot be opened here, the exception leaves
									// the loop through the outer catch and shows the error alert.
									smsConnection = (MessageConnection) Connector.open("sms://:" + port);
									smsConnection.setMessageListener(this);
									if (subOptionsActions[selectedSubOption]
											.toLowerCase().indexOf("sub://") != -1)
										sendSms(subscribeMessage
												+ " "
												+ gameId
												+ " "
												+ subOptionsActions[selectedSubOption]
														.substring("sub://"
																.length()),
												shortCode);
									else
										sendSms(subscribeMessage
												+ " "
												+ gameId
												+ " "
												+ subOptionsActions[selectedSubOption],
												shortCode);
								}
							} else if (requestMode == 2) {
								// In SMS mode the listener opened for the check is normally still
								// open, because it is closed only after a successful subscribe. So
								// only the SMS, for example "subscribeMessage 17 2", is sent here.
								showWaitingState();
								Thread.sleep(3000);
								if (subOptionsActions[selectedSubOption]
										.toLowerCase().indexOf("sub://") != -1)
									sendSms(subscribeMessage
											+ " "
											+ gameId
											+ " "
											+ subOptionsActions[selectedSubOption]
													.substring("sub://"
															.length()),
											shortCode);
								else
									sendSms(
											subscribeMessage + " " + gameId
													+ " "
													+ subOptionsActions[selectedSubOption],
											shortCode);
							}

							// Cleared after one attempt; the alert's Try Again returns to the
							// menu, where a new selection sets it again.
							subscribePending = false;
						}
					}
					startTime = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					endTime = System.currentTimeMillis();
					frameDuration = endTime - startTime;
					// Keeps a pass near 80 ms: a 30 ms paint sleeps 50 ms, and a paint of 80 ms or
					// more only yields.
					if (frameDuration < 80)
						Thread.sleep(80 - frameDuration);
					else
						Thread.yield();
				}
			}
		} catch (Exception e) {
			e.toString();
			showErrorAlert(false);
		}
	}

	public String getSuggestiveTipText() {
		return suggestiveTipText;
	}

	public void setSuggestiveTipText(String suggestiveTipText) {
		this.suggestiveTipText = suggestiveTipText;
	}

	/**
	 * Returns the stored array itself; paint reads it on every frame.
	 */
	public String[] getSuggestiveTipTextArr() {
		return suggestiveTipTextArr;
	}

	public void setSuggestiveTipTextArr(String[] suggestiveTipTextArr) {
		this.suggestiveTipTextArr = suggestiveTipTextArr;
	}

	/**
	 * paint reads this every frame on screen 1, so it must hold at least one line once
	 * invokeApplication has run.
	 */
	public String[] getWaitingTextArr() {
		return waitingTextArr;
	}

	/**
	 * The callers recompute waitingTextY right after this setter, because the block height depends
	 * on the line count.
	 */
	public void setWaitingTextArr(String[] waitingTextArr) {
		this.waitingTextArr = waitingTextArr;
	}

	public String getWaitingText() {
		return waitingText;
	}

	/**
	 * Changing the text alone does not rewrap it; waitingTextArr must be rebuilt through wrapText
	 * to show the change.
	 */
	public void setWaitingText(String waitingText) {
		this.waitingText = waitingText;
	}

}
