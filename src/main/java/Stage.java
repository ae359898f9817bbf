public class Stage {
	public int width;
	public int groupId;
	public int d_16[];
	public int twr_rng;
	public int d_26;
	public int twr_dly;
	public int twr_spd;
	public int t_hp;
	public int t_dist;
	public int t_armor;
	public int t_dmg;
	public int twr_rng2;
	public int twr_dly2;
	public int t_69;
	public int gold_cost;
	public int gold_drop;
	public int t_75;
	public int tie;
	public short frames[];
	public int t_7B;
	public int d_7F;
	public int[] data;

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

			stage.d_16 = new int[8];
			for (int k = 0; k < stage.d_16.length; k++) {
				stage.d_16[k] = packedData[i++];
			}

			stage.d_26 = packedData[i++];
			stage.twr_rng = packedData[i++];
			stage.twr_dly = packedData[i++];
			stage.twr_spd = packedData[i++];
			stage.t_hp = packedData[i++];
			stage.t_dist = packedData[i++];
			stage.gold_cost = packedData[i++];
			stage.t_armor = packedData[i++];
			stage.t_dmg = packedData[i++];
			stage.twr_rng2 = packedData[i++];
			stage.twr_dly2 = packedData[i++];
			stage.t_69 = packedData[i++];
			stage.gold_drop = packedData[i++];
			stage.t_75 = packedData[i++];
			stage.tie = packedData[i++];

			stage.frames = dataTables[packedData[i++]];

			stage.t_7B = packedData[i++];
			stage.d_7F = j;

			stage.data = new int[packedData[i++]];
			for (int k = 0; k < stage.data.length; k++) {
				stage.data[k] = packedData[i++];
			}
		}
	}

	// range: larger half-size of frame 2 scaled by 10/7, but at least d_26 >> 8
	public void computeRange(GameCanvas canvas) {
		short frame = frames[2];

		twr_rng = canvas.getSpriteWidthCached(frame) >> 1;
		if (canvas.getSpriteWidth(frame) >> 1 > twr_rng) {
			twr_rng = canvas.getSpriteWidth(frame) >> 1;
		}
		twr_rng = twr_rng * 10 / 7;
		if (d_26 >> 8 > twr_rng) {
			twr_rng = d_26 >> 8;
		}
	}
}
