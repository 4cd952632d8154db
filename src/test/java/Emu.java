import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: one MIDlet per JVM in MicroEmulator's headless host, its HTTP sent through the
 * proxy setting to a loopback server; the phone's platformRequest and notifyDestroyed are
 * recorded.
 */
final class Emu {

	static final List<String> platformRequests = new ArrayList<String>();
	static volatile boolean destroyed;
	static MIDletContext context;

	static MIDlet start(String className) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", className });
		MIDlet midlet = waitFor(() -> MIDletBridge.getCurrentMIDlet());
		context = MIDletBridge.getMIDletContext(midlet);
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emu.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						platformRequests.add((String) args[0]);
						return true;
					}
					if (method.getName().equals("notifyDestroyed")) {
						destroyed = true;
						return null;
					}
					return method.invoke(host, args);
				}));
		return midlet;
	}

	/** Undoes a notifyDestroyed, so that the next test finds the MIDlet running. */
	static void revive(MIDlet midlet) {
		if (destroyed) {
			MIDletBridge.registerMIDletContext(context);
			destroyed = false;
		}
	}

	/** Points the JVM's HTTP proxy at a loopback port, as the README's start does. */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** A loopback port that nothing listens on. */
	static int closedPort() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		return closed.getLocalPort();
	}

	static HttpServer standIn() throws Exception {
		HttpServer server = StandInServer.start(0);
		proxy(server.getAddress().getPort());
		return server;
	}

	/** Polls until the value is non-null and not false; fails after thirty seconds. */
	static <T> T waitFor(Callable<T> value) throws Exception {
		for (int i = 0; i < 600; i++) {
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Begins the game behind the check, as its Start Game does, after stopping the one before. */
	static GameScreen begin(Hero_N40 midlet) throws Exception {
		revive(midlet);
		if (midlet.gameView != null) {
			midlet.gameView.stop();
		}
		if (midlet.timer != null) {
			midlet.timer.cancel();
		}
		midlet.state = 0;
		midlet.constructorMainApp();
		midlet.startMainApp();
		GameScreen view = midlet.gameView;
		waitFor(() -> view.inMenu);
		return view;
	}

	/** Start, the first level offered, and fire through its story. */
	static void play(GameScreen view) throws Exception {
		key(view, Canvas.FIRE);
		waitFor(() -> view.inLevelSelect);
		key(view, Canvas.FIRE);
		key(view, Canvas.FIRE);
		waitFor(() -> view.inGame);
	}

	static void key(GameScreen view, int gameAction) {
		view.keyPressed(view.getKeyCode(gameAction));
		view.keyReleased(view.getKeyCode(gameAction));
	}

	/** Shoots both enemies where they stand until the kills reach the count. */
	static void kill(GameScreen view, int kills) throws Exception {
		RobberGame enemies = view.enemySpawner;
		while (enemies.getScore() < kills) {
			enemies.checkHit((Integer) get(enemies, "copX") - 4, (Integer) get(enemies, "copY") - 4);
			enemies.checkHit((Integer) get(enemies, "runnerX") - 4, (Integer) get(enemies, "runnerY") - 4);
			Thread.sleep(50);
		}
	}

	static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
