/*
 * Drives one running game, started once for the whole class, through helpers inherited from Game
 * that read, write and call members by name. It checks the rules the jobs rely on: high scores,
 * save and load, the resource pack, integer square root, collisions, traffic, police, explosions,
 * panic, repairs, buying a car, timed missions and a full play-through. Tests share the MIDlet and
 * canvas, so gold, stage and placed objects carry over, and inGame first brings play back to the
 * walker on foot. State changes are awaited by polling with timeouts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, in a running game.
 */
public class RulesTest extends Game {

	/**
	 * Runs once before any test, so every test works on the same MIDlet and canvas.
	 */
	@BeforeClass
	public static void endGame() {
		start();
	}

	/**
	 * On foot in a running game.
	 */
	@Before
	public void inGame() {
		// The canvas checks below need it current, so a Form still on screen is left by choosing
		// string(12).
		if (current() instanceof Form)
			choose(string(12));
		// A new game starts only when play is not in screenState 2, so otherwise the previous
		// test's world is kept.
		if (current() != canvas || num(canvas, "screenState") != 2)
			newGame();
		// Phase 2 is a shown text, which SELECT dismisses here as in the tests.
		if (num(canvas, "phase") == 2)
			press(SELECT);
		// When the player is not the selected walker, SELECT leaves the vehicle; the wait then
		// needs phase 0 with the walker in control.
		if (player() != get(canvas, "selectedUnit"))
			press(SELECT);
		waitFor(() -> num(canvas, "phase") == 0 && player() == get(canvas, "selectedUnit"), 2000);
	}

	/**
	 * An object put down by the game's constructor; state 0 where the spot is taken.
	 */
	static Object put(int type, int x, int y, int angle, int state) {
		// Map units are shifted left by 8 into the entity's fixed-point form, so x 1090 becomes
		// 279040.
		Object e = create("Entity", stage(type), x << 8, y << 8, angle << 8, state, 0);
		set(e, "owner", -1);
		return e;
	}

	static int count(String list, int type, int state) {
		int n = 0;
		// Types are compared by identity, so only entries holding the very object stage(type)
		// returns are counted.
		for (Object e : (Vector<?>) get(type("Entity"), list))
			if (get(e, "type") == stage(type) && num(e, "state") == state)
				n++;
		return n;
	}

	@Test
	public void highScoreTableKeepsTheBestFive() throws Exception {
		// The table is emptied first so the five inserts fill it exactly.
		call(midlet, "clearScores");
		int[] scores = { 500, 900, 100, 700, 300 };
		for (int i = 0; i < scores.length; i++)
			assertTrue((Boolean) call(midlet, "insertScore", scores[i], "p" + i));
		// Held scores are 900, 700, 500, 300, 100; 1000 beats all and takes index 0, while 600
		// falls after 900 and 700 and takes index 2.
		assertEquals(0, call(midlet, "findSlot", 1000));
		assertEquals(2, call(midlet, "findSlot", 600));
		// With five entries held, 50 is below the lowest, 100, and is refused.
		assertFalse("below the fifth", (Boolean) call(midlet, "insertScore", 50, "low"));
		// 800 goes in at index 1 and pushes 100 off the end, giving the array checked next.
		assertTrue((Boolean) call(midlet, "insertScore", 800, "new"));
		assertArrayEquals(new int[] { 900, 800, 700, 500, 300 }, (int[]) get(midlet, "scores"));
		call(midlet, "saveScores", call(midlet, "serializeScores"));
		call(midlet, "clearScores");
		// After clearing, the table can only come back from the stored record, so matching names
		// show that order and names survived the round trip.
		call(midlet, "readScores", new DataInputStream(new ByteArrayInputStream((byte[]) call(midlet, "readRecord", "RSHS7"))));
		assertArrayEquals(new String[] { "p1", "new", "p3", "p0", "p4" }, (String[]) get(midlet, "names"));
		assertEquals(5, num(midlet, "count"));
	}

	@Test
	public void savedGameComesBackThroughTheRecordStore() {
		set(canvas, "gold", 777);
		set(canvas, "stage", 3);
		((short[]) get(canvas, "weaponAmmo"))[2] = 1;
		// Taken before saving so the loaded position can be compared.
		int[] at = { num(player(), "posX"), num(player(), "posY") };
		call(canvas, "saveGame");
		// Settings are then replaced with an empty table and reloaded through loadState, so the
		// equal string must come from storage.
		String saved = (String) call(midlet, "getSetting", "savegame");
		set(midlet, "settings", new Hashtable<Object, Object>());
		call(midlet, "loadState");
		assertEquals(saved, call(midlet, "getSetting", "savegame"));
		set(canvas, "gold", 0);
		set(canvas, "stage", 1);
		// Gold and stage are changed first so that gold 777 proves the load; the test waits for it
		// rather than checking at once.
		call(canvas, "requestLoad");
		waitFor(() -> num(canvas, "gold") == 777, 2000);
		assertEquals(3, num(canvas, "stage"));
		assertEquals(1, ((short[]) get(canvas, "weaponAmmo"))[2]);
		assertArrayEquals(at, new int[] { num(player(), "posX"), num(player(), "posY") });
	}

	@Test
	public void resourcePackFindsItsEntries() {
		Class<?> m = type("MainMidlet");
		assertNotNull(call(m, "openResource", 4));
		assertEquals(256, num(m, "resourceLength"));
		// The two checked bytes show entry 5 read from its own offset.
		assertEquals(127, ((byte[]) call(m, "readResourceBytes", 5))[64]);
		assertEquals(-127, ((byte[]) call(m, "readResourceBytes", 5))[192]);
		// An unknown index yields null from both calls rather than an exception.
		assertNull(call(m, "openResource", 99));
		assertNull(call(m, "readResourceBytes", 99));
	}

	@Test
	public void integerSquareRoot() {
		Class<?> e = type("Entity");
		// n grows by about a quarter each round (0, 1, 2, 3, 4, 6, 8, 11 ...), and each n is tried
		// at n, its square and the square's neighbours, where rounding slips would show.
		for (long n = 0; n < 5000000L; n = n * 5 / 4 + 1)
			for (long k : new long[] { n, n * n - 1, n * n, n * n + 1 })
				if (k >= 0 && k < 4294836225L)
					assertEquals("isqrt " + k, (long) Math.sqrt((double) k), ((Number) call(e, "isqrt", k)).longValue());
		// 65535 squared is 4294836225, the bound left out of the loop, so the top is checked
		// alone.
		assertEquals(65535, call(e, "isqrt", 4294836225L));
	}

	@Test
	public void collisionsOfTurnedBoxesSquaresAndGround() {
		Object upright = put(1, 1090, 690, 0, 2), across = put(1, 1200, 690, 64, 2);
		// At offset 11 the turned box still touches the upright one and at 13 it no longer does,
		// so the edge lies between.
		moveTo(across, 1090 + 11, 690);
		assertTrue((Boolean) call(upright, "overlaps", across));
		moveTo(across, 1090 + 13, 690);
		assertFalse((Boolean) call(upright, "overlaps", across));
		// a tree and a bin collide as squares, a tree and a hydrant by their boxes
		Object tree = put(13, 1200, 780, 0, 2), bin = put(23, 1090, 780, 0, 2), hydrant = put(14, 1150, 780, 0, 2);
		// Bin and hydrant sit on the same point, so only their collision shapes differ in the two
		// results.
		moveTo(bin, 1211, 791);
		moveTo(hydrant, 1211, 791);
		assertTrue((Boolean) call(tree, "overlaps", bin));
		assertFalse((Boolean) call(tree, "overlaps", hydrant));
		// buildings block, the road does not; water stops a car but not a bullet
		moveTo(across, 950, 750);
		assertTrue((Boolean) call(across, "isBlocked"));
		moveTo(across, 1045, 700);
		assertFalse((Boolean) call(across, "isBlocked"));
		// On water the car is refused its spot and left in state 0, while type 28 keeps state 2
		// there.
		assertEquals(0, num(put(1, 1150, 730, 0, 2), "state"));
		assertEquals(2, num(put(28, 1150, 730, 0, 2), "state"));
		for (Object e : new Object[] { upright, across, tree, bin, hydrant })
			call(e, "markDeferred");
	}

	@Test
	public void trafficFollowsATurnTile() {
		// north in the lane at column 2, whose cell (2, 2) turns east
		Object car = put(1, 45, 85, 128, 2);
		set(car, "cellX", 2);
		set(car, "cellY", 3);
		set(car, "state", 3);
		// The car must end exactly on row 45 while x passes 55, so it keeps that row after
		// turning.
		waitFor(() -> num(car, "posY") == 45 << 8 && num(car, "posX") > 55 << 8, 4000);
		// Only the low 16 bits of angle are compared, so whole turns above them don't matter.
		assertEquals(64 << 8, num(car, "angle") & 0xffff);
		call(car, "markDeferred");
	}

	@Test
	public void blockedPoliceCarLetsOutTwoGuards() {
		// near enough that the game keeps them, too far to be shot at
		moveTo(player(), 150, 470);
		// A type 17 object, counted as a wreck in the car test, is put 35 units ahead of the
		// police car to block it.
		put(17, 45, 450, 128, 1);
		Object police = put(3, 45, 485, 128, 2);
		set(police, "cellX", 2);
		set(police, "cellY", 23);
		set(police, "state", 3);
		// Two type 25 objects in state 9 in dormantList show the guards are out.
		waitFor(() -> count("dormantList", 25, 9) == 2, 3000);
		assertEquals(1, num(police, "state"));
		// they shoot at the player when he comes near
		moveTo(player(), 75, 470);
		// Any active type 28 in state 1 counts as a shot.
		waitFor(() -> count("activeList", 28, 1) > 0, 3000);
		// The player goes back to the office so later tests don't start near the guards.
		moveTo(player(), 990, 800);
	}

	@Test
	public void grenadeExplodesAndDestroysAround() {
		Object bin = put(23, 1200, 790, 0, 2);
		put(10, 1200, 760, 0, 1);
		// Effects are recognised by identity of their shape with entry 30 of dataTables.
		short[] explosion = ((short[][]) get(type("Stage"), "dataTables"))[30];
		waitFor(() -> {
			for (Object e : (Vector<?>) get(type("Entity"), "effectList"))
				if (get(e, "shape") == explosion)
					return true;
			return false;
		}, 3000);
		waitFor(() -> !(Boolean) call(bin, "isActive"), 1000);
	}

	@Test
	public void destroyedCarExplodesIntoAWreck() {
		int gold = num(canvas, "gold");
		Object car = put(2, 1200, 690, 0, 1), other = put(2, 1200, 720, 0, 1);
		int wrecks = count("activeList", 17, 1);
		// two, side by side in the list, in the same frame: an explosion and a wreck each
		call(car, "takeDamage", 1000, 0);
		call(other, "takeDamage", 1000, 0);
		waitFor(() -> count("activeList", 17, 1) == wrecks + 2, 2000);
		assertFalse((Boolean) call(car, "isActive"));
		// The two destroyed cars together add 200 gold.
		assertEquals(gold + 200, num(canvas, "gold"));
		assertTrue(((Vector<?>) get(type("Entity"), "effectList")).size() > 0);
		sleep(100);
		int explosions = 0;
		for (Object e : (Vector<?>) get(type("Entity"), "effectList"))
			if (get(e, "shape") == ((short[][]) get(type("Stage"), "dataTables"))[30])
				explosions++;
		// At most one explosion per car may remain after 100 ms.
		assertTrue(explosions + " explosions", explosions <= 2);
	}

	@Test
	public void peopleFleeAfterAKilling() {
		Object victim = put(9, 1090, 690, 0, 4), walker = put(9, 1200, 780, 0, 4);
		call(victim, "takeDamage", 1000, 0);
		// panicTime is static on Entity, so it is read from the class.
		waitFor(() -> num(type("Entity"), "panicTime") > 0, 2000);
		Object body = ((Vector<?>) get(type("Entity"), "remainsList")).lastElement();
		assertEquals(((short[][]) get(type("Stage"), "dataTables"))[32], get(body, "shape"));
		assertEquals(num(victim, "posX"), num(body, "posX"));
		// running, a step every 300 ms instead of every second
		waitFor(() -> num(walker, "duration") == 300, 2000);
	}

	@Test
	public void garageRepairsTheCarAndHomeHealsForGold() {
		Object walker = player(), car = get(canvas, "playerCar");
		// 14 units left of the car's centre is close enough for SELECT to enter it.
		moveTo(walker, num(car, "posX") / 256 - 14, num(car, "posY") / 256);
		press(SELECT);
		waitFor(() -> player() == car, 2000);
		set(car, "health", 280);
		set(canvas, "gold", 1000);
		moveTo(car, 1271, 1940);
		// The garage raises health from 280 to 300 and takes gold for it.
		waitFor(() -> num(car, "health") == 300, 5000);
		assertTrue(num(canvas, "gold") < 1000);
		press(SELECT);
		waitFor(() -> player() == walker, 2000);
		int gold = num(canvas, "gold");
		set(walker, "health", 90);
		moveTo(walker, 453, 1100);
		// Home heals the walker from 90 to 100, again for gold.
		waitFor(() -> num(walker, "health") == 100, 5000);
		assertTrue(num(canvas, "gold") < gold);
	}

	/**
	 * At the office: a mission, or with the own car lost, a new car for 3000.
	 */
	static void atOffice() {
		moveTo(player(), 990, 800);
		press(SELECT);
	}

	@Test
	public void lostCarIsBoughtAtTheOffice() {
		Object lost = get(canvas, "playerCar");
		set(lost, "health", 0);
		set(canvas, "gold", 2000);
		atOffice();
		// 2000 gold is below the 3000 price, so a different text shows and nothing is bought.
		waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(274)), 2000);
		press(SELECT);
		set(canvas, "gold", 5000);
		atOffice();
		waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(273)), 2000);
		press(SELECT);
		// 5000 less the 3000 price leaves 2000.
		assertEquals(2000, num(canvas, "gold"));
		Object car = get(canvas, "playerCar");
		assertEquals(1250 << 8, num(car, "posX"));
		assertEquals(num(stage(4), "maxHealth"), num(car, "health"));
	}

	static void cheatStage(int stage) {
		// Stages below 10 are padded to two digits, so stage 3 ends the keys with 03.
		keys("7833343" + (stage < 10 ? "0" : "") + stage);
		waitFor(() -> num(canvas, "stage") == stage, 2000);
	}

	@Test
	public void timedMissionFailsWhenTimeIsUp() {
		cheatStage(3);
		atOffice();
		waitFor(() -> num(canvas, "loadedLevel") == 3 && num(canvas, "phase") == 2, 2000);
		press(SELECT);
		waitFor(() -> num(canvas, "timerMs") > 0, 2000);
		set(canvas, "timerMs", 10);
		waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(262) + string(264)), 2000);
		// A failed mission unloads its level but keeps the stage.
		assertEquals(-1, num(canvas, "loadedLevel"));
		assertEquals(3, num(canvas, "stage"));
		press(SELECT);
	}

	/**
	 * The player beside an object, on free ground.
	 */
	static void beside(Object target) {
		// x + d[0] is added before the shift by precedence, and the first free offset tried stops
		// the search.
		int x = num(target, "posX") >> 8, y = num(target, "posY") >> 8;
		for (int[] d : new int[][] { { -12, 0 }, { 12, 0 }, { 0, -14 }, { 0, 14 }, { -14, -14 } })
			if ((Boolean) call(player(), "tryMove", x + d[0] << 8, y + d[1] << 8, 0))
				return;
		throw new AssertionError("no room beside " + x + "," + y);
	}

	/**
	 * Plays each mission from the office as its script asks, the player put where a step wants him.
	 */
	@Test
	public void everyMissionCanBeFinished() {
		for (int level = 1; level <= 17; level++) {
			// the cheat's last digit 5 is also the action key, which may get the player into a passing car
			if (num(canvas, "stage") != level)
				cheatStage(level);
			if (player() != get(canvas, "selectedUnit"))
				press(SELECT);
			atOffice();
			int l = level;
			waitFor(() -> num(canvas, "loadedLevel") == l, 2000);
			// Each mission gets 20 seconds before the loop fails.
			long end = System.currentTimeMillis() + 20000;
			while (num(canvas, "loadedLevel") == level) {
				// Steps are 8 shorts long, so scriptPos / 8 is the step index.
				assertTrue("mission " + level + " at step " + num(canvas, "scriptPos") / 8, System.currentTimeMillis() < end);
				short[] step = new short[8], script = (short[]) get(canvas, "script");
				// The offset is clamped so a position near the end never copies past the script.
				System.arraycopy(script, Math.min(num(canvas, "scriptPos"), script.length - 8), step, 0, 8);
				// The low three bits of step[1] choose the level sprite the step names.
				Object slot = ((Object[]) get(canvas, "levelSprites"))[step[1] & 7];
				if (num(canvas, "phase") == 2)
					press(SELECT);
				else if (step[0] == 1) {
					beside(slot);
					press(SELECT);
				} else if (step[0] == 2) {
					moveTo(slot, step[2], step[3]);
					if (step[6] != 0 && player() == slot)
						press(SELECT);
				} else if (step[0] == 3) {
					if (step[4] != 0 && player() == get(canvas, "selectedUnit")) {
						// A car is put 20 units above the player and boarded when the step sets
						// step[4].
						put(1, num(player(), "posX") / 256, num(player(), "posY") / 256 - 20, 0, 1);
						press(SELECT);
					}
					moveTo(player(), step[1], step[2]);
				} else if (step[0] == 8)
					call(slot, "takeDamage", 1000, 0);
				sleep(100);
				// Failure texts start with string(262), as in the timed test, so any failure stops
				// the run.
				assertFalse(text(), text().startsWith(string(262)));
			}
			if (level < 17) {
				// Each mission but the last ends with string(296) and moves the stage on by one.
				waitFor(() -> num(canvas, "phase") == 2 && text().equals(string(296)), 2000);
				assertEquals(level + 1, num(canvas, "stage"));
				press(SELECT);
			}
		}
		// the game is won: the high score entry
		waitFor(() -> current() instanceof TextBox, 5000);
		((TextBox) current()).setString("Winner");
		choose(string(21));
		waitForScreen(string(1));
	}
}
