/*
 * Plays MainMidlet in MicroEmulator through Game's reflection helpers and asserts on the screens,
 * entity lists and canvas fields that result. The emulator is started once for the whole class,
 * and the tests run in name order on that one MIDlet. Most tests begin with newGame or toMainMenu,
 * but records written earlier, such as TS, the saved game and high scores, carry over. job01 and
 * job02 rely on running first, and job02 puts the main list back on screen for the tests after it.
 */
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

	/**
	 * start returns at once if the MIDlet is already running, so the class shares a single
	 * emulator.
	 */
	@BeforeClass
	public static void endGame() {
		start();
	}

	/**
	 * Casts the shown screen to List, so it fails on any other screen.
	 */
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

	/**
	 * Positions are held in 1/256 pixels; shifting right by 8 gives whole pixels, e.g. 199680 >> 8
	 * = 780.
	 */
	static int[] position(Object entity) {
		return new int[] { num(entity, "posX") >> 8, num(entity, "posY") >> 8 };
	}

	/**
	 * An object of that type (or, for type -1, a car) and state in one of Entity's lists.
	 */
	static Object find(String list, int type, int state) {
		// For type -1 this matches any object whose kind has aiType 1. Kinds are compared by
		// identity with the shared stage object, and state -1 accepts any state. The first match
		// is returned, or null if there is none.
		for (Object e : (Vector<?>) get(type("Entity"), list))
			if ((type == -1 ? num(get(e, "type"), "aiType") == 1 : get(e, "type") == stage(type)) && (state == -1 || num(e, "state") == state))
				return e;
		return null;
	}

	@Test
	public void job01StartAndLoad() {
		// introText was captured by start while the intro was running.
		assertEquals(string(297), introText);
		assertEquals(string(201), current().getTitle());
		// With no saved game, the menu opens with New game rather than Continue.
		assertArrayEquals(new String[] { string(31), string(2), string(19), string(1), string(10), string(9) }, entries());
		// the loading tune was made into a player and started
		assertEquals(128, ((short[]) get(canvas, "playerIds"))[0]);
		assertNotNull(((Object[]) get(canvas, "players"))[0]);
		// a shape of odd width, a pedestrian's: each row starts on a whole byte
		Object kind = stage(9);
		// The third value of the pedestrian kind's frames table is used as a sprite index whose
		// shape is overwritten below.
		int frame = ((short[]) get(kind, "frames"))[2];
		((short[]) get(canvas, "spriteWidths"))[frame] = 3;
		((short[]) get(canvas, "spriteHeights"))[frame] = 2;
		((byte[][]) get(canvas, "spriteData"))[frame] = new byte[] { 0x12, 0x30, 0x45, 0x60 };
		((short[][]) get(canvas, "spritePalettes"))[frame] = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		// Three 4-bit pixels a row, padded to two bytes: 0x12,0x30 gives 1,2,3 and 0x45,0x60 gives
		// 4,5,6, with each padding nibble dropped. The palette maps each index to itself.
		call(canvas, "decodeSprite", frame);
		assertArrayEquals(new short[] { 1, 2, 3, 4, 5, 6 }, ((short[][]) get(canvas, "spritePixels"))[frame]);
		// a frame taller than wide reaches as far as its height
		((short[]) get(canvas, "spriteHeights"))[frame] = 70;
		call(kind, "computeRange", canvas);
		// Half the 70-pixel height is 35, and 35*10/7 = 50 is the expected range.
		assertEquals(35 * 10 / 7, num(kind, "range"));
		// Runs loadSpriteShape and computeRange again for the frame after the test values.
		call(canvas, "loadSpriteShape", frame);
		call(kind, "computeRange", canvas);
	}

	@Test
	public void job02Trial() throws Exception {
		// The first start must already have written the TS record.
		assertNotNull("the first start starts the clock", call(midlet, "readRecord", "TS"));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The record holds two longs: the current time and 31 days in milliseconds (31 ×
		// 86,400,000). With it, showStartupNotice returns false and the notice shows text 99 with
		// only Quit as its first command.
		d.writeLong(System.currentTimeMillis());
		d.writeLong(31 * 86400000L);
		call(midlet, "writeRecord", "TS", b.toByteArray());
		assertFalse((Boolean) call(midlet, "showStartupNotice"));
		waitForScreen(string(14));
		assertEquals(string(99), formText());
		assertEquals(string(9), ((javax.microedition.lcdui.Command) ((Vector<?>) call(current(), "getCommands")).elementAt(0)).getLabel());
		// Puts the main list back so the following tests start from the menu.
		Display.getDisplay(midlet).setCurrent((List) get(canvas, "mainList"));
	}

	@Test
	public void job03NewGame() {
		assertEquals(string(220), newGame());
		Object player = player();
		// The walker starts at pixel 780,880.
		assertArrayEquals(new int[] { 780, 880 }, position(player));
		hold(LEFT, 600);
		assertTrue(position(player)[0] < 770);
		// the arrow points at the mission office
		assertTrue((Boolean) get(canvas, "hasTarget"));
		// The arrow target is in 1/256 pixels: 1000 << 8 = 256000.
		assertEquals(1000 << 8, num(canvas, "targetX"));
		// Waits up to 20 seconds each for a car in state 3, and then for a pedestrian of kind 9 or
		// 25 in state 4.
		waitFor(() -> find("dormantList", -1, 3) != null, 20000);
		waitFor(() -> find("dormantList", 9, 4) != null || find("dormantList", 25, 4) != null, 20000);
	}

	@Test
	public void job04Vehicles() {
		newGame();
		Object walker = player(), car = get(canvas, "playerCar");
		// Places the walker beside the player's car so that Select gets in.
		moveTo(walker, 826, 910);
		press(SELECT);
		waitFor(() -> player() == car, 2000);
		assertTrue((Boolean) call(walker, "isIdle"));
		int y = num(car, "posY");
		press(UP);
		// One Up press puts the car in gear 2. A second later posY must have grown by more than 8
		// pixels (2048 units).
		assertEquals(2, num(car, "gear"));
		sleep(1000);
		assertTrue(num(car, "posY") > y + (8 << 8));
		int smoke = 0;
		// Reads every sixth int from index 4 up to 88, which is 15 slots, and counts the positive
		// ones as smoke.
		for (int i = 4; i < 90; i += 6)
			smoke += ((int[]) get(canvas, "particles"))[i] > 0 ? 1 : 0;
		assertTrue(smoke > 0);
		press(DOWN);
		// Waits for the car to stop, so that Select then gets out.
		waitFor(() -> num(car, "velX") == 0 && num(car, "velY") == 0, 5000);
		press(SELECT);
		waitFor(() -> player() == walker, 2000);
	}

	@Test
	public void job05Weapons() {
		newGame();
		// This key sequence gives 100000 gold and ammo 1 for the first three weapons.
		keys("783334300");
		waitFor(() -> num(canvas, "gold") == 100000, 2000);
		assertArrayEquals(new short[] { 1, 1, 1, -1, -1 }, (short[]) get(canvas, "weaponAmmo"));
		press('#');
		assertEquals(0, num(canvas, "selectedWeapon"));
		assertNotNull(get(canvas, "weaponIcon"));
		// the lamp 50 pixels to the left of the start
		Object lamp = find("dormantList", 12, 2);
		moveTo(player(), 780, 880);
		hold(LEFT, 100);
		hold('0', 3000);
		waitFor(() -> !(Boolean) call(lamp, "isActive"), 3000);
		// The reward of 20 is the lamp kind's gold-when-destroyed value.
		assertEquals(100000 + 20, num(canvas, "gold"));
		Object remains = find("remainsList", 0, -1);
		assertSame(((short[][]) get(type("Stage"), "dataTables"))[24], get(remains, "shape"));
	}

	@Test
	public void job06Money() {
		newGame();
		// Money of kind 29 is placed 12 pixels right of the start, where Select picks it up.
		create("Entity", stage(29), 792 << 8, 880 << 8, 0, 2, 0);
		press(SELECT);
		assertEquals(1050, num(canvas, "gold"));
		Object person = create("Entity", stage(25), 768 << 8, 880 << 8, 0, 4, 3);
		press(SELECT);
		// Either the robbery succeeds (gold 1150 and text 268) or the person reaches state 5;
		// either outcome passes.
		waitFor(() -> num(canvas, "gold") == 1150 && text().equals(string(268)) || num(person, "state") == 5, 2000);
	}

	@Test
	public void job07Missions() {
		newGame();
		// Select at 990,800 starts mission 1, which saves the game first.
		moveTo(player(), 990, 800);
		press(SELECT);
		waitFor(() -> num(canvas, "loadedLevel") == 1 && num(canvas, "phase") == 2, 2000);
		assertTrue(((String) call(midlet, "getSetting", "savegame")).length() > 5);
		assertEquals(string(221), text());
		press(SELECT);
		// The target moves to 1150,690, the park step of mission 1. Standing there completes the
		// mission and stage becomes 2.
		waitFor(() -> num(canvas, "targetX") == 1150 << 8, 2000);
		moveTo(player(), 1150, 690);
		waitFor(() -> num(canvas, "stage") == 2 && num(canvas, "phase") == 2, 2000);
		assertEquals(string(296), text());
		// The second slot holds tune 129 after the mission is completed.
		assertEquals(129, ((short[]) get(canvas, "playerIds"))[1]);
		// a mission whose last step is reaching a person
		press(SELECT);
		moveTo(player(), 990, 800);
		press(SELECT);
		waitFor(() -> num(canvas, "loadedLevel") == 2 && num(canvas, "phase") == 2, 2000);
		set(canvas, "script", new short[] { 0, 0, 11, 1070, 900, 128, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0 });
		set(canvas, "scriptPos", 0);
		press(SELECT);
		waitFor(() -> num(canvas, "scriptPos") == 8, 2000);
		// Stands 12 pixels left of the placed person, so Select talks to him and completes stage
		// 3.
		moveTo(player(), 1058, 900);
		press(SELECT);
		waitFor(() -> num(canvas, "stage") == 3 && num(canvas, "phase") == 2, 2000);
	}

	/**
	 * The pause items are Map, Mission, Save game and Back at indices 0 to 3.
	 */
	static void pause(int item) {
		press('*');
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(SELECT);
	}

	@Test
	public void job08PauseMenu() {
		newGame();
		press('*');
		waitFor(() -> num(canvas, "phase") == 3, 2000);
		assertArrayEquals(new String[] { string(259), string(260), string(271), string(255) }, (String[]) get(canvas, "menuItems"));
		press(SELECT);
		waitFor(() -> num(canvas, "phase") == 1, 2000);
		// a tile value above the tile limit is shown in the colour of its kind
		byte[] tiles = (byte[]) get(canvas, "tileIndices");
		int x = num(canvas, "mapWidth") - 1, y = num(canvas, "mapHeight") - 1;
		// The index x + y*(x+1) equals x + y*mapWidth, the bottom-right tile. That tile is set to
		// tileLimit+6, which must draw as colorPalette[6].
		byte before = tiles[x + y * (x + 1)];
		tiles[x + y * (x + 1)] = (byte) (num(canvas, "tileLimit") + 6);
		// the last band of the screen kept in the back buffer
		set(canvas, "useRowCopy", false);
		sleep(300);
		// Converts the tile's map position to an index in the back buffer's clipped band.
		int pixel = num(canvas, "viewOffsetX") + x - num(canvas, "clipX") + (num(canvas, "viewOffsetY") + y - num(canvas, "clipY")) * num(canvas, "clipWidth");
		assertEquals((short) ((int[]) get(canvas, "colorPalette"))[6], ((short[]) get(canvas, "backBuffer"))[pixel]);
		// Restores the tile and row copying so later drawing is unaffected.
		tiles[x + y * (x + 1)] = before;
		set(canvas, "useRowCopy", true);
		press(SELECT);
		pause(1);
		waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(220)), 2000);
		press(SELECT);
		// Clears the save so that the Save game item must write it again.
		call(midlet, "putSetting", "savegame", null, false);
		pause(2);
		waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(272)), 2000);
		assertNotNull(call(midlet, "getSetting", "savegame"));
		press(SELECT);
		pause(3);
		waitFor(() -> num(canvas, "phase") == 0, 2000);
	}

	static void die() {
		// away from home, which heals
		moveTo(player(), 990, 800);
		// 1000 damage kills the player, and phase 4 is followed by menu kind 5 with Continue and
		// Give up.
		call(player(), "takeDamage", 1000, 0);
		waitFor(() -> num(canvas, "phase") == 4, 2000);
		waitFor(() -> num(canvas, "phase") == 3 && num(canvas, "menuKind") == 5, 6000);
		assertArrayEquals(new String[] { string(269), string(270) }, (String[]) get(canvas, "menuItems"));
	}

	@Test
	public void job09DeathAndHighScores() {
		newGame();
		die();
		press(SELECT);
		waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(220)), 2000);
		// Continue puts the player back at 453,1100.
		assertArrayEquals(new int[] { 453, 1100 }, position(player()));
		press(SELECT);
		die();
		press(DOWN);
		press(SELECT);
		waitFor(() -> current() instanceof TextBox, 5000);
		assertEquals(string(18), current().getTitle());
		((TextBox) current()).setString("ab");
		choose(string(21));
		waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().equals(string(23)), 2000);
		choose("OK");
		waitFor(() -> current() instanceof TextBox, 2000);
		((TextBox) current()).setString("Tester");
		choose(string(21));
		waitForScreen(string(1));
		assertEquals("1. Tester 1000\n", formText());
		assertNotNull(call(midlet, "readRecord", "RSHS7"));
		choose(string(12));
		waitFor(() -> current() == get(canvas, "mainList"), 5000);
	}

	@Test
	public void job10ContinueAndNewGame() {
		// Gold 4321 is saved, then zeroed, so a restored 4321 can only come from the save.
		newGame();
		set(canvas, "gold", 4321);
		pause(2);
		waitFor(() -> num(canvas, "phase") == 2, 2000);
		set(canvas, "gold", 0);
		toMainMenu();
		// the menu as a new start of the MIDlet with this saved game shows it
		set(canvas, "gameStarted", false);
		call(canvas, "changeState", 1);
		waitFor(() -> current() == get(canvas, "mainList"), 2000);
		assertArrayEquals(new String[] { string(13), string(40), string(2), string(19), string(1), string(10), string(9) }, entries());
		choose(string(13));
		waitFor(() -> current() == canvas && num(canvas, "gold") == 4321, 5000);
		toMainMenu();
		// While a game is running, the first entry is text 0 instead of text 13.
		assertEquals(string(0), entries()[0]);
		choose(string(40));
		waitForScreen(string(40));
		assertEquals(string(41), formText());
		choose(string(12));
		waitFor(() -> current() == get(canvas, "mainList"), 5000);
	}

	@Test
	public void job11Options() {
		toMainMenu();
		choose(string(19));
		waitForScreen(string(19));
		List options = (List) current();
		assertEquals(string(4), options.getString(0));
		Object[] icons = (Object[]) get(canvas, "menuIcons");
		// The first Music toggle turns music off (icon 5, sound stopped); the second turns it back
		// on (icon 6).
		for (boolean on : new boolean[] { false, true }) {
			choose(string(4));
			assertEquals(on, get(midlet, "musicOn"));
			assertSame(icons[on ? 6 : 5], options.getImage(0));
			assertTrue(on || !(Boolean) get(canvas, "soundPlaying"));
		}
		choose(string(12));
		waitFor(() -> current() == get(canvas, "mainList"), 5000);
	}

	@Test
	public void job12HelpAboutScores() {
		toMainMenu();
		// Each pair is a menu text id and a check: 200 for help's opening lines, 42 for the
		// version line, and -1 for no check.
		for (int[] screen : new int[][] { { 2, 200 }, { 10, 42 }, { 1, -1 } }) {
			choose(string(screen[0]));
			waitForScreen(string(screen[0]));
			if (screen[1] == 42)
				assertEquals(string(42) + "1.0.0\n(2005/01/24 18:42h)", formText());
			else if (screen[1] > 0)
				assertTrue(formText().startsWith(string(200) + string(199) + string(198)));
			choose(string(12));
			waitFor(() -> current() == get(canvas, "mainList"), 5000);
		}
	}

	@Test
	public void job14Cheat() {
		newGame();
		keys("783334300");
		waitFor(() -> num(canvas, "gold") == 100000, 2000);
		assertArrayEquals(new short[] { 1, 1, 1, -1, -1 }, (short[]) get(canvas, "weaponAmmo"));
		// The same sequence ending in 5 instead of 0 jumps to stage 5.
		keys("783334305");
		waitFor(() -> num(canvas, "stage") == 5, 2000);
	}
}
