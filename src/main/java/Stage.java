/**
 * Holds one entry of tuning data whose fields are read in a fixed order from a resource of
 * big-endian 32-bit ints. loadTables must run before loadStages, because each frames field is an
 * index into dataTables. The tables resource is a stream of big-endian 16-bit values split into
 * length-prefixed tables. computeRange then derives range from sprite sizes that the canvas
 * supplies.
 */
public class Stage {
	public int moveKind;
	public int mass;
	public int cornerOffsets[];
	public int range;
	public int radius;
	public int speed;
	public int inertia;
	public int maxHealth;
	public int turnSpeed;
	public int groundFriction;
	public int flatFriction;
	public int skidFriction;
	public int smokeDistance;
	public int smokeAngle;
	public int impactLimit;
	public int bounty;
	public int turnFactor;
	public int squareCollisions;
	public short frames[];
	public int aiType;
	public int stageIndex;
	public int[] gearSpeeds;

	static short[] bytesToShorts(byte[] data) {
		short[] shorts = new short[data.length / 2];

		for (int i = 0, j = 0; i < data.length; j++) {
			// High byte first; example: bytes 0x01,0x02 give 258.
			shorts[j] = (short) (((data[i + 0] & 0xFF) << 8) + (data[i + 1] & 0xFF));
			i += 2;
		}

		return shorts;
	}

	public static short[][] firstTables;
	public static short[][] secondTables;
	public static short[][] thirdTables;

	public static short[][] dataTables;

	static void loadTables(String name) {
		short[] packedData = bytesToShorts(MainMidlet.readResource(name));
		int i = 0;

		// Layout: table count, then for each table its length followed by that many values.
		dataTables = new short[packedData[i++]][];

		for (int j = 0; j < dataTables.length; j++) {
			dataTables[j] = new short[packedData[i++]];

			for (int k = 0; k < dataTables[j].length; k++) {
				dataTables[j][k] = packedData[i++];
			}
		}

		// Each start index names three consecutive tables; for 45 they are tables 45, 46 and 47.
		int[] offsets = {3, 6, 9, 45};

		firstTables = new short[offsets.length][];
		secondTables = new short[offsets.length][];
		thirdTables = new short[offsets.length][];

		for (int j = 0; j < offsets.length; j++) {
			firstTables[j] = dataTables[offsets[j] + 0];
			secondTables[j] = dataTables[offsets[j] + 1];
			thirdTables[j] = dataTables[offsets[j] + 2];
		}
	}

	// big-endian 32-bit values
	static int[] bytesToInts(byte[] data) {
		int[] ints = new int[data.length / 4];

		for (int i = 0, j = 0; i < data.length; j++) {
			ints[j] = (data[i + 3] & 0xFF) + ((data[i + 2] & 0xFF) << 8) + ((data[i + 1] & 0xFF) << 16) + ((data[i + 0] & 0xFF) << 24);
			i += 4;
		}

		return ints;
	}

	public static Stage[] stages;

	static void loadStages(String name) {
		int[] packedData = bytesToInts(MainMidlet.readResource(name));
		int i = 0;

		// The first int is the array length; filling starts at index 1, so stages[0] stays null
		// and stageIndex equals the array position.
		stages = new Stage[packedData[i++]];

		for (int j = 1; j < stages.length; j++) {
			Stage stage = stages[j] = new Stage();

			stage.moveKind = packedData[i++];
			stage.mass = packedData[i++];

			stage.cornerOffsets = new int[8];
			for (int k = 0; k < stage.cornerOffsets.length; k++) {
				stage.cornerOffsets[k] = packedData[i++];
			}

			stage.radius = packedData[i++];
			stage.range = packedData[i++];
			stage.speed = packedData[i++];
			stage.inertia = packedData[i++];
			stage.maxHealth = packedData[i++];
			stage.turnSpeed = packedData[i++];
			stage.impactLimit = packedData[i++];
			stage.groundFriction = packedData[i++];
			stage.flatFriction = packedData[i++];
			stage.skidFriction = packedData[i++];
			stage.smokeDistance = packedData[i++];
			stage.smokeAngle = packedData[i++];
			stage.bounty = packedData[i++];
			stage.turnFactor = packedData[i++];
			stage.squareCollisions = packedData[i++];

			// The stored value is a table index, so this array is shared with dataTables.
			stage.frames = dataTables[packedData[i++]];

			stage.aiType = packedData[i++];
			stage.stageIndex = j;

			// Gear speeds are a length-prefixed list ending this entry's fields.
			stage.gearSpeeds = new int[packedData[i++]];
			for (int k = 0; k < stage.gearSpeeds.length; k++) {
				stage.gearSpeeds[k] = packedData[i++];
			}
		}
	}

	// range: larger half-size of frame 2 scaled by 10/7, but at least radius >> 8
	public void computeRange(GameCanvas canvas) {
		short frame = frames[2];

		range = canvas.getSpriteWidth(frame) >> 1;
		if (canvas.getSpriteHeight(frame) >> 1 > range) {
			range = canvas.getSpriteHeight(frame) >> 1;
		}
		// Example: a 28x20 frame gives 14 * 10 / 7 = 20; a radius of 6400 gives 25, which then
		// wins.
		range = range * 10 / 7;
		if (radius >> 8 > range) {
			range = radius >> 8;
		}
	}
}
