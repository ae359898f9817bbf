import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 13: the right soft key leaves the game, Continue resumes it; Quit asks, then saves game and options and ends the MIDlet.
 */
public class QuitTest extends Game {

	@Test
	public void quitAndLeave() {
		start();
		newGame();
		Object walker = player();
		toMainMenu();
		// The first entry of the main menu must be string 0, the entry chosen next to resume.
		assertEquals(string(0), ((List) current()).getString(0));
		choose(string(0));
		waitFor(() -> current() == canvas && num(canvas, "screenState") == 2, 5000);
		// The same player object after Continue shows the game resumed rather than restarted.
		assertSame(walker, player());
		toMainMenu();
		choose(string(9));
		waitForScreen(string(9));
		choose(string(35));
		// Quitting ends the MIDlet, so the bridge's current MIDlet changes; the wait fails after
		// five seconds.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		Hashtable<?, ?> settings = (Hashtable<?, ?>) get(midlet, "settings");
		assertEquals("1", settings.get("cfg"));
		assertTrue(((String) settings.get("savegame")).length() > 5);
		assertFalse((Boolean) get(midlet, "saveFailed"));
	}
}
