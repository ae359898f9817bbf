import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator's headless mode and drives it as a player does: keys on the canvas, commands on the shown screens. The
 * game's classes live in the emulator's class loader, so they are reached by reflection.
 */
public class Game {

	/**
	 * Negative key codes of the select, arrow and right soft keys, as passed to the canvas.
	 */
	static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RIGHT_SOFT = -7;

	static MIDlet midlet;
	static Object canvas;
	static String introText;

	/**
	 * Starts the MIDlet once and waits for the main menu.
	 */
	static synchronized void start() {
		// One emulator for the whole JVM: later calls reuse the MIDlet, so all tests share its
		// state and records.
		if (midlet != null)
			return;
		Headless.main(new String[] { "--appclasspath", System.getProperty("game.classes"), "--propertiesjad", System.getProperty("game.jad"), "MainMidlet" });
		// The wait includes the canvas, since every field read afterwards comes from it.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && get(MIDletBridge.getCurrentMIDlet(), "canvas") != null, 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get(midlet, "canvas");
		waitFor(() -> {
			// The intro text is kept before Select skips it; the loop ends only once the main menu
			// shows.
			if (Boolean.TRUE.equals(get(canvas, "introRunning"))) {
				introText = text();
				press(SELECT);
			}
			return current() != null && current() == get(canvas, "mainList");
		}, 30000);
	}

	static String string(int id) {
		return (String) call(midlet, "getString", id);
	}

	static Class<?> type(String name) {
		try {
			return midlet.getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Class<?> c, String name) {
		// getDeclaredFields covers one class only, so superclasses are searched too, and the
		// nearest class wins.
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new IllegalArgumentException(name);
	}

	/**
	 * A field of an object, or a static field of a class.
	 */
	static Object get(Object o, String name) {
		try {
			return o instanceof Class ? field((Class<?>) o, name).get(null) : field(o.getClass(), name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object value) {
		try {
			if (o instanceof Class)
				field((Class<?>) o, name).set(null, value);
			else
				field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calls the method of that name and number of arguments, static where o is a class.
	 */
	static Object call(Object o, String name, Object... args) {
		// Only the name and the argument count are matched, so of two overloads with the same
		// count the first one found is called.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
					try {
						m.setAccessible(true);
						return m.invoke(o instanceof Class ? null : o, args);
					} catch (Exception e) {
						// Also wraps an exception thrown inside the game method.
						throw new RuntimeException(e);
					}
		throw new IllegalArgumentException(name);
	}

	/**
	 * A new object of a game class, through the constructor with that number of arguments.
	 */
	static Object create(String className, Object... args) {
		try {
			for (java.lang.reflect.Constructor<?> c : type(className).getDeclaredConstructors())
				if (c.getParameterCount() == args.length && (args.length == 0 || !c.getParameterTypes()[0].isArray() || args[0] instanceof short[]))
					return c.newInstance(args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(className);
	}

	static Object stage(int type) {
		return java.lang.reflect.Array.get(get(type("Stage"), "stages"), type);
	}

	static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The condition is tested at least once, every 50 ms, and the test fails once ms have
			// passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses and releases a key between two frames of the game loop.
	 */
	static void press(int keyCode) {
		hold(keyCode, 150);
	}

	static void hold(int keyCode, long ms) {
		// Waiting until the canvas stops drawing puts the press between frames; the 100 ms after
		// the release give the loop time to notice it.
		waitFor(() -> !Boolean.TRUE.equals(get(canvas, "drawing")), 2000);
		call(canvas, "keyPressed", keyCode);
		sleep(ms);
		call(canvas, "keyReleased", keyCode);
		sleep(100);
	}

	static void keys(String digits) {
		for (char c : digits.toCharArray())
			press(c);
	}

	/**
	 * Fires the command of that label on the shown screen, or selects the entry of that label in the shown list.
	 */
	static void choose(String label) {
		Displayable d = current();
		Command chosen = null;
		// A list entry wins over a command of the same label, and among equal entries the last one
		// is selected.
		if (d instanceof List) {
			List list = (List) d;
			for (int i = 0; i < list.size(); i++)
				if (list.getString(i).equals(label)) {
					list.setSelectedIndex(i, true);
					chosen = List.SELECT_COMMAND;
				}
		}
		for (Object c : (Vector<?>) call(d, "getCommands"))
			if (chosen == null && ((Command) c).getLabel().equals(label))
				chosen = (Command) c;
		assertTrue(label + " not on " + d.getTitle(), chosen != null);
		((CommandListener) call(d, "getCommandListener")).commandAction(chosen, d);
	}

	/**
	 * The text the game shows, its lines joined.
	 */
	static String text() {
		StringBuffer b = new StringBuffer();
		String[] lines = (String[]) get(canvas, "wrappedLines");
		// Stops at the first null line.
		for (int i = 0; lines != null && i < lines.length && lines[i] != null; i++)
			b.append(lines[i]);
		return b.toString();
	}

	static void waitForScreen(String title) {
		waitFor(() -> current() != null && title.equals(current().getTitle()), 5000);
	}

	/**
	 * From the main menu: a new game, past its first text, which it returns.
	 */
	static String newGame() {
		toMainMenu();
		String play = ((List) current()).getString(0);
		// With no saved game the first entry is string 31; otherwise string 40 asks first, and
		// string 35 confirms.
		if (play.equals(string(31)))
			choose(play);
		else {
			choose(string(40));
			waitForScreen(string(40));
			choose(string(35));
		}
		waitFor(() -> current() == canvas && num(canvas, "phase") == 2, 5000);
		String shown = text();
		press(SELECT);
		waitFor(() -> num(canvas, "phase") == 0, 2000);
		return shown;
	}

	static void toMainMenu() {
		// In screenState 2 the right soft key leaves for the menu.
		if (current() == canvas && num(canvas, "screenState") == 2)
			press(RIGHT_SOFT);
		waitFor(() -> current() != null && current() == get(canvas, "mainList"), 5000);
	}

	static Object player() {
		return get(canvas, "cameraTarget");
	}

	/**
	 * Puts an object where the game would put it, in 1/256 pixels.
	 */
	static void moveTo(Object entity, int x, int y) {
		set(entity, "posX", x << 8);
		set(entity, "posY", y << 8);
	}
}
