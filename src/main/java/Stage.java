public class Stage {
	public int width;
	public int groupId;
	public int slotCounts[];
	public int range;
	public int maxValue;
	public int delay;
	public int speed;
	public int maxHealth;
	public int health;
	public int armor;
	public int damage;
	public int attackRange;
	public int cooldown;
	public int rank;
	public int goldValue;
	public int sellValue;
	public int reward;
	public int unlockCost;
	public short frames[];
	public int aiType;
	public int stageIndex;
	public int[] extraIds;

	static short[] bytesToShorts(byte[] data) {
		short[] shorts = new short[data.length / 2];

		for (int i = 0, j = 0; i < data.length; j++) {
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

		dataTables = new short[packedData[i++]][];

		for (int j = 0; j < dataTables.length; j++) {
			dataTables[j] = new short[packedData[i++]];

			for (int k = 0; k < dataTables[j].length; k++) {
				dataTables[j][k] = packedData[i++];
			}
		}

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

		stages = new Stage[packedData[i++]];

		for (int j = 1; j < stages.length; j++) {
			Stage stage = stages[j] = new Stage();

			stage.width = packedData[i++];
			stage.groupId = packedData[i++];

			stage.slotCounts = new int[8];
			for (int k = 0; k < stage.slotCounts.length; k++) {
				stage.slotCounts[k] = packedData[i++];
			}

			stage.maxValue = packedData[i++];
			stage.range = packedData[i++];
			stage.delay = packedData[i++];
			stage.speed = packedData[i++];
			stage.maxHealth = packedData[i++];
			stage.health = packedData[i++];
			stage.goldValue = packedData[i++];
			stage.armor = packedData[i++];
			stage.damage = packedData[i++];
			stage.attackRange = packedData[i++];
			stage.cooldown = packedData[i++];
			stage.rank = packedData[i++];
			stage.sellValue = packedData[i++];
			stage.reward = packedData[i++];
			stage.unlockCost = packedData[i++];

			stage.frames = dataTables[packedData[i++]];

			stage.aiType = packedData[i++];
			stage.stageIndex = j;

			stage.extraIds = new int[packedData[i++]];
			for (int k = 0; k < stage.extraIds.length; k++) {
				stage.extraIds[k] = packedData[i++];
			}
		}
	}

	// range: larger half-size of frame 2 scaled by 10/7, but at least maxValue >> 8
	public void computeRange(GameCanvas canvas) {
		short frame = frames[2];

		range = canvas.getSpriteWidth(frame) >> 1;
		if (canvas.getSpriteHeight(frame) >> 1 > range) {
			range = canvas.getSpriteHeight(frame) >> 1;
		}
		range = range * 10 / 7;
		if (maxValue >> 8 > range) {
			range = maxValue >> 8;
		}
	}
}
