// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a full-screen Canvas,
// so that the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
