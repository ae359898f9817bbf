import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/JOBS.md, played through MainMidlet in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Game {

	@BeforeClass
	public static void startGame() {
		start();
	}

	static String[] entries() {
		List list = (List) current();
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = list.getString(i);
		return s;
	}

	static String formText() {
		return ((StringItem) ((Form) current()).get(0)).getText();
	}

	static int[] position(Object entity) {
		return new int[] { num(entity, "posX") >> 8, num(entity, "posY") >> 8 };
	}

	/**
	 * An object of that type (or, for type -1, a car) and state in one of Entity's lists.
	 */
	static Object find(String list, int type, int state) {
		for (Object e : (Vector<?>) get(type("Entity"), list))
			if ((type == -1 ? num(get(e, "type"), "aiType") == 1 : get(e, "type") == stage(type)) && (state == -1 || num(e, "state") == state))
				return e;
		return null;
	}

	@Test
	public void job01StartAndLoad() {
		assertEquals(string(297), introText);
		assertEquals(string(201), current().getTitle());
		assertArrayEquals(new String[] { string(31), string(2), string(19), string(1), string(10), string(9) }, entries());
		// the loading tune was made into a player and started
		assertEquals(128, ((short[]) get(canvas, "playerIds"))[0]);
		assertNotNull(((Object[]) get(canvas, "players"))[0]);
	}

	@Test
	public void job02Trial() throws Exception {
		assertNotNull("the first start starts the clock", call(midlet, "readRecord", "TS"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeLong(System.currentTimeMillis());
		d.writeLong(31 * 86400000L);
		call(midlet, "writeRecord", "TS", b.toByteArray());
		assertFalse((Boolean) call(midlet, "showStartupNotice"));
		waitForScreen(string(14));
		assertEquals(string(99), formText());
		assertEquals(string(9), ((javax.microedition.lcdui.Command) ((Vector<?>) call(current(), "getCommands")).elementAt(0)).getLabel());
		Display.getDisplay(midlet).setCurrent((List) get(canvas, "mainList"));
	}

	@Test
	public void job03NewGame() {
		assertEquals(string(220), newGame());
		Object player = player();
		assertArrayEquals(new int[] { 780, 880 }, position(player));
		hold(LEFT, 600);
		assertTrue(position(player)[0] < 770);
		// the arrow points at the mission office
		assertTrue((Boolean) get(canvas, "hasTarget"));
		assertEquals(1000 << 8, num(canvas, "targetX"));
		waitFor(() -> find("dormantList", -1, 3) != null, 20000);
		waitFor(() -> find("dormantList", 9, 4) != null || find("dormantList", 25, 4) != null, 20000);
	}
}
