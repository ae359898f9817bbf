import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files (shared/DATA.md) into the build output: strings, resource packs, placeholder pictures and
 * sprites, animations, object types, missions and the city. Run by the build as "java DataGen.java OUTDIR".
 */
public class DataGen {

	static File out;

	/**
	 * The order matters: types() puts the sprites into res before res.raw is packed, and map()
	 * fills the map before the mission loop, whose checkFree reads it.
	 */
	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		out.mkdirs();
		strings();
		pictures();
		// Slots are indexed by resource id; slots left null are left out of the pack.
		byte[][] res = new byte[256][];
		res[4] = new byte[256];
		res[5] = new byte[256];
		for (int i = 0; i < 256; i++) {
			// A square root table scaled by 16: entry 64 holds 128 and entry 255 holds 255, which
			// the byte cast stores as -1, so readers must take it unsigned.
			res[4][i] = (byte) Math.min(255, (int) Math.floor(16 * Math.sqrt(i)));
			// One whole turn of sine in 256 steps, between -127 and 127: entry 64 holds 127 and
			// entry 192 holds -127.
			res[5][i] = (byte) Math.round(127 * Math.sin(2 * Math.PI * i / 256));
		}
		types(res);
		map();
		write("res.raw", pack(res, 0));
		byte[][] res1 = new byte[256][];
		// an empty tune: format 0, one track holding only its end
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0 };
		// The three ids share one array, but pack writes its bytes once per id, each copy at its
		// own offset.
		res1[128] = res1[129] = res1[130] = midi;
		// Each step becomes exactly eight shorts, 16 bytes: shorter steps are padded with zeros
		// and values past the eighth are dropped.
		for (int m = 0; m < MISSIONS.length; m++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			for (int i = 0; i < MISSIONS[m].length; i++) {
				for (int j = 0; j < 8; j++)
					d.writeShort(j < MISSIONS[m][i].length ? MISSIONS[m][i][j] : 0);
				// A step of code 0 puts an object, with its type, x and y at 2, 3 and 4, checked
				// against the finished map.
				if (MISSIONS[m][i][0] == 0)
					checkFree(MISSIONS[m][i][2], MISSIONS[m][i][3], MISSIONS[m][i][4]);
			}
			// Mission m goes to id 161 + m, so the 17 missions take ids 161 to 177; the slot array
			// ends at 255.
			res1[161 + m] = b.toByteArray();
		}
		// The type 3 lands only on ids 128 to 130, the three tunes.
		write("res1.raw", pack(res1, 3));
	}

	static void write(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(new File(out, name));
		f.write(data);
		f.close();
	}

	/**
	 * A resource pack: 4 unread bytes, the entry count, entries of id, type, offset and size, then the data.
	 */
	static byte[] pack(byte[][] entries, int type) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int count = 0;
		// The count is written as one byte and keeps only the low 8 bits: 256 filled slots would
		// read as 0.
		for (int i = 0; i < 256; i++)
			if (entries[i] != null)
				count++;
		d.writeInt(0);
		d.writeByte(count);
		// Offsets count from the first data byte, not from the file start, and the data begins
		// after 5 header bytes and 10 bytes an entry. Two entries of 256 bytes get offsets 0 and
		// 256, and their data starts at byte 25.
		int offset = 0;
		for (int i = 0; i < 256; i++)
			if (entries[i] != null) {
				d.writeByte(i);
				// Only ids 128 to 130 carry the pack's type; every other entry gets type 0.
				d.writeByte(i >= 128 && i <= 130 ? type : 0);
				d.writeInt(offset);
				d.writeInt(entries[i].length);
				offset += entries[i].length;
			}
		// The data follows the same id order as the directory, which keeps the running offsets
		// right.
		for (int i = 0; i < 256; i++)
			if (entries[i] != null)
				d.write(entries[i]);
		return b.toByteArray();
	}

	// ---------------------------------- strings

	static final Object[] STRINGS = { 0, "Continue", 1, "High scores", 2, "Help", 3, "Sound", 4, "Music", 5, "Vibration", 6, "Full screen", 7, "On", 8, "Off",
			9, "Quit", 10, "About", 12, "Back", 13, "Continue", 14, "Notice", 18, "Your name", 19, "Options", 21, "OK", 22, "Back", 23,
			"The name needs at least 3 letters.", 26, "Could not save.", 31, "New game", 35, "Yes", 40, "New game", 41, "Are you sure?",
			42, "Program version ", 98, "30", 99, "The trial is over. Please buy the full game.",
			198, "* opens the pause menu. Go to the office (follow the arrow) for missions.", 199, "Select (5) gets in and out, takes money and talks. 0 fires, # picks a weapon. ",
			200, "Arrows walk and steer. Up and Down shift gears in a car. ", 201, "Program", 220, "Welcome to the city. Walk to the mission office: follow the arrow.",
			255, "Back", 259, "Map", 260, "Mission", 262, "Mission failed: ", 263, "the object is lost.", 264, "time is up.", 265, "you left the vehicle too long.",
			268, "You robbed him: 100 gold.", 269, "Continue", 270, "Give up", 271, "Save game", 272, "Game saved.", 273, "Your new car waits at the garage.",
			274, "You need 3000 gold for a new car.", 296, "Mission complete!", 297, "Program: the city is yours. Loading...",
			221, "Walk to the park east of the office.", 222, "Take a car and drive to the south road.", 223, "Hurry! Reach the crossing north west in 40 seconds.",
			224, "Find the informer on the pavement east of here. Talk to him (Select).", 225, "He gives you a tip. 500 gold.",
			226, "Take this gun: # picks it, 0 fires. Destroy the statue in the park.", 227, "Bring the van to the road by your home. No scratches! Then get out.",
			228, "Get in the sports car and drive it to the garage. Do not leave it long.", 229, "Now you play the second man. Walk to the park.",
			230, "Back to your own man. Good work.", 231, "Here are grenades. Blow up the crate.", 232, "Drive the police car to the office.",
			233, "Find the parcel at the square, then go to the park.", 234, "Take the machine gun. Destroy the barrel.",
			235, "Reach the south west corner in 60 seconds.", 236, "The last job: bring the sports car home, undamaged.", 237, "You rule the city!" };

	static void strings() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(1);
		d.writeUTF("");
		d.writeInt(10);
		// The count is of pairs: STRINGS alternates an Integer id and its String, and a wrong kind
		// in either place fails a cast below.
		d.writeInt(STRINGS.length / 2);
		// 297 equals the largest id in STRINGS.
		d.writeInt(297);
		// Pairs are written in table order, not sorted by id: 221 to 237 come after 297.
		for (int i = 0; i < STRINGS.length; i += 2) {
			d.writeInt((Integer) STRINGS[i]);
			// writeUTF stores a two-byte length and modified UTF-8, so each string must stay under
			// 65536 bytes.
			d.writeUTF((String) STRINGS[i + 1]);
		}
		write("sr.ini", b.toByteArray());
	}

	// ---------------------------------- pictures and sprites

	// id, width, height, RGB: logo, title, menu icons, weapon icons and map markers
	static final int[][] PICTURES = { { 0, 96, 48, 0x3060c0 }, { 2, 176, 128, 0x204080 }, { 6, 12, 12, 0x40c040 }, { 7, 12, 12, 0x4080ff }, { 8, 12, 12, 0xc0c040 },
			{ 9, 12, 12, 0xff8000 }, { 10, 12, 12, 0xc04040 }, { 11, 12, 12, 0x808080 }, { 12, 12, 12, 0x00ff00 }, { 79, 12, 8, 0x404040 }, { 72, 16, 8, 0x202020 },
			{ 96, 8, 8, 0x006000 }, { 199, 5, 5, 0x00ff00 }, { 200, 5, 5, 0xff0000 }, { 201, 5, 5, 0x0000ff } };

	static void pictures() throws IOException {
		for (int[] p : PICTURES) {
			// TYPE_INT_RGB has no alpha, so each placeholder is an opaque rectangle of one colour.
			BufferedImage image = new BufferedImage(p[1], p[2], BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < p[2]; y++)
				for (int x = 0; x < p[1]; x++)
					image.setRGB(x, y, p[3]);
			// The file name is "_" and the id in upper case hex: id 199 gives "_C7.png" and id 10
			// gives "_A.png".
			ImageIO.write(image, "png", new File(out, "_" + Integer.toHexString(p[0]).toUpperCase() + ".png"));
		}
	}

	/**
	 * A sprite of one ARGB 4444 colour.
	 */
	static byte[] sprite(int w, int h, int color) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0x21524110);
		d.writeShort(0x1000);
		d.writeShort(0);
		d.writeByte(1);
		d.writeShort(color);
		d.writeShort(0);
		// Width and height are single bytes, so both must stay below 256.
		d.writeByte(w);
		d.writeByte(h);
		// Two 4-bit pixels a byte, each row rounded up to a whole byte: a 5 x 5 sprite takes 3
		// bytes a row, 15 in all. Every byte is zero.
		d.write(new byte[(w + 1) / 2 * h]);
		return b.toByteArray();
	}

	// ---------------------------------- animations and object types

	// sprite id, width, height, ARGB 4444 colour
	static final int[][] SPRITES = { { 16, 6, 6, 0xf22f }, { 17, 6, 6, 0xf0cc }, { 18, 6, 6, 0xfc84 }, { 19, 6, 6, 0xf8c4 }, { 20, 6, 6, 0xfc4c }, { 21, 6, 6, 0xf963 },
			{ 22, 6, 6, 0xf118 }, { 23, 16, 8, 0xfd22 }, { 24, 16, 8, 0xfe80 }, { 25, 16, 8, 0xfeef }, { 26, 16, 8, 0xf2b2 }, { 27, 16, 8, 0xf88e }, { 28, 16, 8, 0xfdd2 },
			{ 29, 16, 8, 0xf4aa }, { 30, 16, 8, 0xf333 }, { 31, 2, 2, 0xf000 }, { 32, 4, 4, 0xf060 }, { 33, 6, 6, 0xffe0 }, { 34, 4, 4, 0xf777 }, { 35, 10, 10, 0xf070 },
			{ 36, 6, 6, 0xfe00 }, { 37, 12, 6, 0xf853 }, { 38, 6, 6, 0xf345 }, { 39, 4, 4, 0xf999 }, { 40, 16, 16, 0xfa50 }, { 41, 6, 6, 0xf555 }, { 42, 8, 8, 0xf540 },
			{ 43, 6, 6, 0xf700 }, { 44, 8, 8, 0xf642 }, { 45, 6, 6, 0xf234 }, { 46, 16, 16, 0xf530 }, { 47, 16, 16, 0xff80 }, { 48, 12, 12, 0xfff0 }, { 49, 6, 6, 0xf800 },
			{ 50, 6, 6, 0xff0f }, { 51, 20, 10, 0xf8af }, { 52, 8, 8, 0xfa73 }, { 53, 16, 8, 0xffa0 }, { 54, 8, 8, 0xfccc }, { 55, 6, 6, 0xf0a0 } };

	// the tables of anim.dat: pivot x, pivot y, then sprite and milliseconds
	static final int[][] TABLES = { { 6, 0, 16, 500 }, { 6, 0, 16, 500 }, { 6, 0, 16, 500 }, { 6, 0, 18, 500 }, { 6, 0, 18, 500 }, { 6, 0, 18, 500 }, { 6, 0, 19, 500 },
			{ 6, 0, 19, 500 }, { 6, 0, 19, 500 }, { 6, 0, 20, 500 }, { 6, 0, 20, 500 }, { 6, 0, 20, 500 }, { 6, 0, 22, 500 }, { 2, 0, 31, 500 }, { 6, 0, 22, 500 },
			{ 16, 0, 23, 500 }, { 16, 0, 24, 500 }, { 16, 0, 25, 500 }, { 16, 0, 26, 500 }, { 16, 0, 27, 500 }, { 16, 0, 28, 500 }, { 16, 0, 29, 500 }, { 4, 0, 32, 500 },
			{ 6, 0, 50, 500 }, { 0, 0, 41, 500 }, { 4, 0, 34, 500 }, { 0, 0, 42, 500 }, { 10, 0, 35, 500 }, { 0, 0, 43, 500 }, { 6, 0, 36, 500 },
			{ 0, 0, 47, 150, 48, 150, -1, 100 }, { 4, 0, 39, 500 }, { 0, 0, 49, 500 }, { 20, 0, 51, 500 }, { 0, 0, 44, 500 }, { 16, 0, 30, 500 }, { 12, 0, 37, 500 },
			{ 8, 0, 52, 500 }, { 16, 0, 53, 500 }, { 8, 0, 54, 500 }, { 6, 0, 38, 500 }, { 16, 0, 40, 500 }, { 0, 0, 45, 500 }, { 0, 0, 48, 200, -1, 100 },
			{ 0, 0, 46, 500 }, { 6, 0, 21, 500 }, { 6, 0, 21, 500 }, { 6, 0, 21, 500 }, { 6, 0, 55, 500 }, { 6, 0, 17, 500 }, { 6, 0, 17, 500 }, { 6, 0, 17, 500 },
			{ 6, 0, 33, 500 } };

	// the kinds of object: movement kind, mass, half width, half length, radius, speed, impact inertia, hit points, turn limit or steering,
	// harmless impact, ground friction, flat friction, skid friction, smoke distance, smoke angle, gold when destroyed, turning factor, square
	// collisions, aiType
	static final int[] CAR = { 1, 10, 4, 8, 2304, 10240, 100, 300, 196608, 8000, 300, 32, 3000, 9, 16, 100, 400, 0, 1 };
	/**
	 * CAR, PERSON and THING are shared by several slots of TYPES, so changing one value changes
	 * every type that uses that array.
	 */
	static final int[] PERSON = { 3, 1, 3, 3, 1280, 0, 50, 20, 0, 2000, 300, 64, 0, 0, 0, 0, 0, 0, 0 };
	static final int[] THING = { 3, 4, 3, 3, 1280, 0, 50, 30, 0, 3000, 2000, 128, 0, 0, 0, 20, 0, 0, 2 };
	/**
	 * The index is the type number used by OBJECTS and MISSIONS; slot 0 stays null, so box(0)
	 * would fail.
	 */
	static final int[][] TYPES = { null, CAR, CAR, CAR, CAR, CAR, CAR, CAR, // 1, 2, 5, 6, 7 traffic, 3 police, 4 the player's own car
			{ 0, 2, 3, 3, 1280, 12800, 50, 100, 65536, 3000, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 8 the player
			PERSON, // 9 pedestrian
			{ 2, 1, 2, 2, 768, 768, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, // 10 grenade
			PERSON, // 11 the informer of the missions
			{ 3, 4, 2, 2, 768, 0, 50, 30, 0, 3000, 2000, 128, 0, 0, 0, 20, 0, 0, 2 }, // 12 lamp
			{ 3, 1000, 5, 5, 1792, 0, 50, 30, 0, 3000, 2000, 128, 0, 0, 0, 30, 0, 1, 2 }, // 13 tree
			THING, // 14 hydrant
			{ 3, 2, 2, 2, 768, 0, 50, 20, 0, 2000, 2000, 128, 0, 0, 0, 0, 0, 0, 2 }, // 15 debris
			{ 1, 12, 5, 10, 2816, 8192, 120, 300, 196608, 8000, 300, 32, 3000, 11, 16, 150, 360, 0, 1 }, // 16 van
			{ 3, 50, 4, 8, 2304, 0, 200, 10000, 0, 20000, 3000, 256, 0, 0, 0, 0, 0, 0, 2 }, // 17 wreck
			{ 3, 6, 3, 6, 1792, 0, 80, 30, 0, 3000, 2000, 128, 0, 0, 0, 25, 0, 0, 2 }, // 18 bench
			{ 3, 8, 4, 4, 1536, 0, 80, 60, 0, 6000, 2000, 128, 0, 0, 0, 50, 0, 0, 2 }, // 19 crate
			CAR, // 20 sports car
			PERSON, // 21 second kind of pedestrian
			{ 3, 1000, 4, 4, 1536, 0, 50, 60, 0, 3000, 2000, 128, 0, 0, 0, 200, 0, 0, 2 }, // 22 statue
			{ 3, 4, 3, 3, 1280, 0, 50, 30, 0, 3000, 2000, 128, 0, 0, 0, 20, 0, 1, 2 }, // 23 bin
			{ 3, 1000, 8, 8, 2816, 0, 50, 1000, 0, 3000, 2000, 128, 0, 0, 0, 0, 0, 0, 2 }, // 24 mission office
			{ 0, 1, 3, 3, 1280, 0, 50, 40, 65536, 2000, 300, 64, 0, 0, 0, 0, 0, 0, 0 }, // 25 street person, guard
			{ 3, 1, 8, 8, 2816, 0, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, // 26 effect
			{ 3, 4, 3, 3, 1280, 0, 50, 40, 0, 3000, 2000, 128, 0, 0, 0, 40, 0, 0, 2 }, // 27 barrel
			{ 2, 1, 1, 1, 512, 1536, 50, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, // 28 bullet
			{ 3, 1, 3, 3, 1280, 0, 50, 1000, 0, 3000, 2000, 128, 0, 0, 0, 0, 0, 0, 2 } }; // 29 money
	// the table of each type
	static final int[] TYPE_TABLES = { 0, 15, 16, 17, 18, 19, 20, 21, 50, 5, 22, 23, 25, 27, 29, 31, 33, 35, 36, 37, 38, 8, 39, 40, 41, 47, 43, 48, 13, 52 };
	// gear speeds of the vehicles: reverse, stop, forward gears
	static final int[] GEARS = { -5120, 0, 7680, 15360, 23040 };

	static int[] box(int t) {
		// Half sizes are in pixels, and the shift by 8 gives 1/256 pixels. A car's 4 and 8 give
		// (-1024, -2048), (1024, -2048), (1024, 2048) and (-1024, 2048), in that order.
		int hw = TYPES[t][2] << 8, hl = TYPES[t][3] << 8;
		return new int[] { -hw, -hl, hw, -hl, hw, hl, -hw, hl };
	}

	static void types(byte[][] res) throws IOException {
		// Sprites go into res at their own ids, 16 to 55, so they must keep clear of the tables at
		// 4 and 5.
		for (int[] s : SPRITES)
			res[s[0]] = sprite(s[1], s[2], s[3]);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Every table is written as its length and then its values, all as shorts, so each value
		// must fit in -32768 to 32767.
		d.writeShort(TABLES.length);
		for (int[] table : TABLES) {
			d.writeShort(table.length);
			for (int v : table)
				d.writeShort(v);
		}
		write("anim.dat", b.toByteArray());
		// reset() empties the same buffer, and d goes on writing into it.
		b.reset();
		// The count includes the empty slot 0 that the loop skips: 30 is written for 29 records.
		d.writeInt(TYPES.length);
		for (int t = 1; t < TYPES.length; t++) {
			int[] v = TYPES[t];
			d.writeInt(v[0]);
			d.writeInt(v[1]);
			// The half width and half length are not written themselves; the four corners of box()
			// take their place.
			for (int c : box(t))
				d.writeInt(c);
			d.writeInt(v[4]);
			d.writeInt(0);
			// Fields 5 to 17, speed to square collisions, in array order.
			for (int i = 5; i < 18; i++)
				d.writeInt(v[i]);
			// TYPE_TABLES runs parallel to TYPES, and each value indexes TABLES, which holds 53
			// tables, so 52 at most.
			d.writeInt(TYPE_TABLES[t]);
			d.writeInt(v[18]);
			boolean vehicle = v[0] == 1;
			// Only movement kind 1 carries gear speeds. A record is 28 ints, 112 bytes; with the
			// five gears it is 33 ints, 132 bytes.
			d.writeInt(vehicle ? GEARS.length : 0);
			for (int i = 0; vehicle && i < GEARS.length; i++)
				d.writeInt(GEARS[i]);
		}
		write("kat.dat", b.toByteArray());
	}

	// ---------------------------------- the city

	static final int W = 67, H = 100;
	// the left column of each vertical road and the upper row of each horizontal road, two tiles wide
	static final int[] ROAD_COLS = { 1, 11, 18, 31, 43, 51, 63 };
	/**
	 * The last roads take columns 63 and 64 and rows 96 and 97, inside W and H. Tiles are 20
	 * pixels, so the city is 1340 x 2000 pixels.
	 */
	static final int[] ROAD_ROWS = { 1, 11, 21, 31, 41, 53, 63, 73, 84, 96 };
	/**
	 * Row by row: tile (x, y) sits at x + y * W.
	 */
	static final byte[] map = new byte[W * H];

	static void set(int x, int y, int v) {
		map[x + y * W] = (byte) v;
	}

	static void fill(int x0, int y0, int x1, int y1, int v) {
		for (int y = y0; y <= y1; y++)
			for (int x = x0; x <= x1; x++)
				set(x, y, v);
	}

	/**
	 * Map values: 1, 2, 9, 10 lanes north, east, south, west; 16 parking bays; turns 17 to 20, 25 to 28; 3 pavement;
	 * 4 plaza; 6 park; 7 water; 13 and 33 buildings.
	 */
	static void map() throws IOException {
		// Everything starts as pavement; the road tiles are just the lane tiles written below.
		fill(0, 0, W - 1, H - 1, 3);
		for (int i = 0; i + 1 < ROAD_COLS.length; i++)
			for (int j = 0; j + 1 < ROAD_ROWS.length; j++) {
				// a block inside the roads: pavement round buildings, with its lane going round it clockwise
				int x0 = ROAD_COLS[i] + 2, x1 = ROAD_COLS[i + 1] - 1, y0 = ROAD_ROWS[j] + 2, y1 = ROAD_ROWS[j + 1] - 1;
				// For the first block, roads at columns 1 and 11 and rows 1 and 11 give x0 = 3, x1
				// = 10, y0 = 3 and y1 = 10. Buildings fill 4 to 9, and the pavement ring stays at
				// 3 and 10.
				fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, (i + j) % 3 == 0 ? 33 : 13);
				// Lanes use the road tile next to their block, so a two-wide road between blocks
				// carries one lane each way: column 11 runs south for the left block and column 12
				// north for the right.
				fill(x0, y0 - 1, x1, y0 - 1, 2);
				fill(x1 + 1, y0, x1 + 1, y1, 9);
				fill(x0, y1 + 1, x1, y1 + 1, 10);
				// Each corner turns into the next side, as LANE_STEPS gives: 28 heads east, 27
				// south, 19 west and 20 north.
				fill(x0 - 1, y0, x0 - 1, y1, 1);
				set(x0 - 1, y0 - 1, 28);
				set(x1 + 1, y0 - 1, 27);
				set(x1 + 1, y1 + 1, 19);
				set(x0 - 1, y1 + 1, 20);
			}
		// the outer lane goes round the whole city anticlockwise
		int l = ROAD_COLS[0], r = ROAD_COLS[ROAD_COLS.length - 1] + 1, t = ROAD_ROWS[0], b = ROAD_ROWS[ROAD_ROWS.length - 1] + 1;
		// The outer ring uses the outer tile of the edge roads (rows 1 and 97, columns 1 and 64),
		// and the blocks use the inner one, so neither overwrites the other.
		fill(l, t, r, t, 10);
		fill(l, t, l, b, 9);
		fill(l, b, r, b, 2);
		fill(r, t, r, b, 1);
		set(l, t, 17);
		set(l, b, 25);
		set(r, b, 26);
		set(r, t, 18);
		// the square where the player starts, bays where cars are put, parks with a pond and the plaza of the mission office
		fill(34, 44, 41, 51, 3);
		// The square above is the building area of the block between roads 31 and 43 and rows 41
		// and 53. None of these fills touches a lane tile.
		fill(41, 44, 42, 47, 16);
		fill(20, 50, 21, 52, 16);
		fill(61, 92, 62, 94, 16);
		fill(54, 34, 60, 39, 6);
		fill(56, 35, 58, 37, 7);
		fill(14, 66, 16, 71, 6);
		fill(46, 76, 49, 82, 6);
		fill(48, 38, 49, 39, 4);
		// checkLanes runs after the last fill, so a fill that cuts a lane stops the build.
		checkLanes();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// W and H are written as single bytes, so each must stay below 256.
		o.write(W);
		o.write(H);
		o.write(map);
		write("map.dat", o.toByteArray());

		// the tile set: 40 tiles of one colour each, the colour the overview map gives their value
		o.reset();
		DataOutputStream d = new DataOutputStream(o);
		// 40 equals the tile count of the loops below.
		d.write(new byte[] { 20, 20, 40, 3 });
		for (int i = 0; i < 40; i++)
			d.writeByte(i / 16);
		for (int i = 0; i < 48; i++)
			d.writeShort(i < 40 ? PALETTE[i + 1] : 0);
		for (int i = 0; i < 40; i++)
			for (int j = 0; j < 200; j++)
				d.writeByte((i % 16) * 0x11);
		write("stadt.til", o.toByteArray());

		// objects, in grid cells of 100 x 100 pixels: x, y, angle (256 a turn) and type
		o.reset();
		// Cells of 100 pixels, rounded up: 1340 pixels make 14 columns and 2000 make 20 rows.
		int cols = (W * 20 + 99) / 100, rows = (H * 20 + 99) / 100;
		o.write(cols);
		o.write(rows);
		for (int cy = 0; cy < rows; cy++)
			for (int cx = 0; cx < cols; cx++) {
				ByteArrayOutputStream cell = new ByteArrayOutputStream();
				for (int[] obj : OBJECTS)
					if (obj[0] / 100 == cx && obj[1] / 100 == cy) {
						checkFree(obj[3], obj[0], obj[1]);
						// Angle and type are cast to bytes: an angle of 64 is a quarter turn, and
						// values from 256 up wrap.
						cell.write(new byte[] { (byte) (obj[0] % 100), (byte) (obj[1] % 100), (byte) obj[2], (byte) obj[3] });
					}
				// Each cell starts with a one-byte object count, 255 at most, and an empty cell
				// still writes its 0.
				o.write(cell.size() / 4);
				o.write(cell.toByteArray());
			}
		write("obj.dat", o.toByteArray());
	}

	// GameCanvas.colorPalette
	static final int[] PALETTE = { -833, -2731, -2731, -1638, -3, -3, -3952, -3188, -2458, -2731, -2731, -833, -3294, -3294, -2731, -2731, -2458, -2731, -2731, -2731,
			-2731, -2731, -833, -833, -2458, -2731, -2731, -2731, -2731, -2731, -833, -833, -2458, -68, -68, -68, -68, -833, -833, -833, -833 };

	// x, y, angle, type: parked cars and the breakable things near the start
	static final int[][] OBJECTS = { { 700, 900, 0, 2 }, { 760, 1000, 64, 5 }, { 730, 880, 0, 12 }, { 790, 920, 0, 13 }, { 700, 960, 0, 14 }, { 750, 940, 0, 18 },
			{ 720, 1020, 0, 23 }, { 1070, 950, 0, 13 }, { 1010, 700, 0, 12 }, { 470, 1110, 0, 18 }, { 830, 1020, 0, 23 }, { 1150, 1500, 0, 14 } };

	// the cell a car goes to from a lane or turn tile (Entity.updateTraffic), by map value: x step, y step
	static final int[][] LANE_STEPS = new int[29][];
	static {
		// Steps are in tiles with y growing downwards: { 0, -1 } is one row up, -67 in the map
		// index.
		LANE_STEPS[1] = LANE_STEPS[20] = LANE_STEPS[26] = new int[] { 0, -1 };
		LANE_STEPS[2] = LANE_STEPS[25] = LANE_STEPS[28] = new int[] { 1, 0 };
		LANE_STEPS[9] = LANE_STEPS[17] = LANE_STEPS[27] = new int[] { 0, 1 };
		LANE_STEPS[10] = LANE_STEPS[18] = LANE_STEPS[19] = new int[] { -1, 0 };
	}

	/**
	 * Fails the build unless every lane leads into a lane, and no cell is fed by two: so every lane is a closed loop.
	 */
	static void checkLanes() {
		// fed counts how many lane tiles step into each tile.
		int[] fed = new int[W * H];
		for (int i = 0; i < W * H; i++)
			if (map[i] < LANE_STEPS.length && LANE_STEPS[map[i]] != null) {
				// Steps are added to the flat index, so lanes must keep off the map's edge; the
				// outermost lanes lie on columns 1 and 64 and rows 1 and 97.
				int next = i + LANE_STEPS[map[i]][0] + LANE_STEPS[map[i]][1] * W;
				// The checks catch a step onto a tile that is not a lane and a second lane merging
				// into the same tile.
				if (map[next] >= LANE_STEPS.length || LANE_STEPS[map[next]] == null || ++fed[next] > 1)
					throw new IllegalStateException("lane broken at " + next % W + "," + next / W);
			}
	}

	/**
	 * Fails the build where an object of a type would stand on blocked ground.
	 */
	static void checkFree(int type, int x, int y) {
		// Only the four corners are tested.
		int[] c = box(type);
		for (int i = 0; i < 8; i += 2) {
			// Corners go back to pixels with >> 8 and to tiles with / 20: a car at (700, 900)
			// checks tiles 34 and 35 across and 44 and 45 down.
			int v = map[(x + (c[i] >> 8)) / 20 + (y + (c[i + 1] >> 8)) / 20 * W];
			// Water and both building values block; parks, plaza, bays, pavement and lanes do not.
			if (v == 7 || v == 13 || v == 33)
				throw new IllegalStateException("type " + type + " blocked at " + x + "," + y);
		}
	}

	// ---------------------------------- missions, eight shorts a step (shared/DATA.md section 7)

	static final int[][][] MISSIONS = {
			// 1: a walk to the park
			{ { 12, 221 }, { 3, 1150, 690, 30, 0 }, { 5, 200 } },
			// 2: drive to the south road
			{ { 12, 222 }, { 3, 1045, 1300, 40, 1 }, { 5, 300 } },
			// 3: against the clock
			{ { 12, 223 }, { 6, 40 }, { 3, 620, 450, 30, 0 }, { 5, 400 } },
			// 4: find the informer on foot
			{ { 0, 0, 11, 1070, 900, 128, 2, 1 }, { 12, 224 }, { 1, 0, 0 }, { 12, 225 }, { 4, 0 }, { 5, 500 } },
			// 5: a gun and a statue
			{ { 9, 0, 1 }, { 0, 0, 22, 1200, 780, 0, 2, 0 }, { 12, 226 }, { 8, 0 }, { 5, 500 } },
			// 6: the van, brought undamaged, the player out of it
			{ { 0, 0, 16, 720, 960, 0, 1, 1 }, { 12, 227 }, { 1, 0, 1 }, { 2, 0, 390, 1150, 40, 1, 1 }, { 4, 0 }, { 5, 800 } },
			// 7: the sports car, never left for long
			{ { 0, 0, 20, 1005, 880, 0, 1, 1 }, { 12, 228 }, { 1, 0, 1 }, { 7, 8 }, { 3, 1271, 1930, 40, 1 }, { 5, 800 } },
			// 8: as the second man, and back
			{ { 10, 0 }, { 12, 229 }, { 3, 1150, 690, 30, 0 }, { 10, 1 }, { 12, 230 }, { 5, 500 } },
			// 9: grenades and a crate
			{ { 9, 2, 1 }, { 0, 0, 19, 1130, 800, 0, 2, 0 }, { 12, 231 }, { 8, 0 }, { 5, 600 } },
			// 10: the police car to the office
			{ { 0, 0, 3, 1005, 960, 0, 1, 1 }, { 12, 232 }, { 1, 0, 1 }, { 2, 0, 1040, 820, 30, 0, 1 }, { 4, 0 }, { 5, 700 } },
			// 11: the parcel from the square to the park
			{ { 0, 0, 19, 760, 960, 0, 2, 1 }, { 12, 233 }, { 1, 0, 0 }, { 3, 1150, 690, 30, 0 }, { 4, 0 }, { 5, 700 } },
			// 12: the machine gun and a barrel
			{ { 9, 1, 1 }, { 0, 0, 27, 1100, 740, 0, 2, 0 }, { 12, 234 }, { 8, 0 }, { 5, 700 } },
			// 13: south west against the clock
			{ { 12, 235 }, { 6, 60 }, { 3, 60, 1920, 40, 0 }, { 5, 900 } },
			// 14: the informer again, then the park
			{ { 0, 0, 21, 1070, 980, 0, 2, 1 }, { 12, 224 }, { 1, 0, 0 }, { 4, 0 }, { 3, 1150, 690, 30, 0 }, { 5, 900 } },
			// 15: a statue with grenades, timed
			{ { 0, 0, 22, 1200, 700, 0, 2, 0 }, { 12, 226 }, { 6, 90 }, { 8, 0 }, { 5, 1000 } },
			// 16: the second man against the clock, and back
			{ { 10, 0 }, { 12, 229 }, { 6, 60 }, { 3, 620, 450, 30, 0 }, { 10, 1 }, { 12, 230 }, { 5, 1000 } },
			// 17: the sports car home, undamaged
			{ { 0, 0, 20, 1005, 880, 0, 1, 1 }, { 12, 236 }, { 1, 0, 1 }, { 7, 10 }, { 2, 0, 390, 1150, 40, 1, 0 }, { 12, 237 }, { 5, 2000 } } };
}
