// Stand-in for the Vserv ad SDK's VservManager (not served by any registry): shows no ad;
// showAtEnd() ends the MIDlet, as the menu's Exit expects.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
