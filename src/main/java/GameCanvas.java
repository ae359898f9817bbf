/*
 * Drives a tile map game with vehicles and walkers on a full screen canvas. A splash thread loads
 * the resources, LCDUI lists and forms serve the menus, and a low priority loop thread calls tick
 * and then refresh, whose paint goes to render. run dispatches on thread identity to the splash,
 * game loop or command thread, and threads stop when stopThreads nulls their fields rather than by
 * interruption; changeState is the single switch between screen states. Key events become bit
 * masks in keysHeld and keysPressed, which tick copies and the game logic consumes each frame.
 * Sounds are kept in parallel player slot arrays, limited by a prefetch count and a memory budget.
 * Frames are drawn in horizontal bands into a 4444 ARGB back buffer filled with lazily decoded
 * tiles and rotated sprites, flushed with DirectGraphics, and then the HUD is drawn on top.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The game canvas: a {@link FullCanvas} that runs the menus, the game loop, sound playback and rendering.
 * <p>
 * Drawing goes into a 16 bit back buffer which is flushed to the screen through {@link DirectGraphics}.
 */
public class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

	/**
	 * Set by setMidlet and again by initSound; midletApp holds the same object from attach on, and
	 * the game code mostly reads that field instead.
	 */
	public MainMidlet midlet;

	/**
	 * The back buffer the tiles and sprites are drawn into.
	 */
	public short[] backBuffer;
	/**
	 * One cleared row, used to clear the back buffer after flushing.
	 */
	public short[] rowBuffer;
	/**
	 * Screen rectangle the back buffer stands for: buffer index x + y * clipWidth holds screen
	 * pixel (clipX + x, clipY + y). render moves it band by band through attachGraphics.
	 */
	public int clipWidth;
	public int clipHeight;
	public int clipX;
	public int clipY;
	/**
	 * Whether the back buffer needs flushing to the display.
	 */
	public boolean dirty;
	/**
	 * Whether the back buffer is cleared from the row buffer after each flush.
	 */
	public boolean useRowCopy = true;

	/**
	 * Powers of two, one bit per entry of the key code table.
	 */
	private static final int[] bitMasks = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
			0x100000, 0x200000, 0x400000, 0x800000, 0x1000000 };
	/**
	 * The thread running the game loop.
	 */
	protected Thread loopThread;
	/**
	 * Length between rendered frames in milliseconds.
	 */
	private int frameDelay;
	/**
	 * Static flags polled by gameLoopTick: endRequested, set by endGame, makes the next frame
	 * switch to the end state; exitRequested lets a resumed loop skip the jump back to the menu.
	 */
	public static boolean endRequested;
	public static boolean exitRequested;
	/**
	 * Read from resource 5 and indexed with 0xff masking, so a full turn is 256 steps and the
	 * second component is read 64 steps later; values act as fractions of about 128 (forwardX
	 * shifts by 7, drawRotatedSprite divides by 127).
	 */
	public byte[] sinTable;

	/**
	 * Runs the splash loop in runWorker, which ends when this field is reassigned or nulled by
	 * stopThreads.
	 */
	Thread menuThread;

	public Image splashImage;
	public Image titleImage;
	public Image iconImage;

	/**
	 * Percentage from 0 to 100 drawn as the loading bar; 0 hides the bar.
	 */
	public int loadProgress;

	boolean resourcesLoaded;

	/**
	 * Current and previous screen state, using the ids listed at changeState; the canvas starts on
	 * 7, the splash screen, and resumeState and the back commands return to previousState.
	 */
	int screenState = 7;
	int previousState = 7;

	/**
	 * Set once the game screen was entered; it chooses the play label, whether the New Game entry
	 * appears and whether state 2 resumes or starts over.
	 */
	boolean gameStarted;

	/**
	 * Geometry of the loading bar, set in setupGame; once loading is done, titleImage is drawn at
	 * the same place to cover the bar.
	 */
	protected int barColor;
	protected int barX;
	protected int barY;
	protected int barWidth;
	protected int barHeight;
	protected int bgColor;

	/**
	 * Bottom right box where drawSplashButton blinks a triangle over a saved crop of the
	 * background.
	 */
	int iconX;
	int iconY;
	int iconWidth;
	int iconHeight;

	/**
	 * Toggled every 250 ms by the splash loop; in the game loop it is recomputed from frameTimeSum
	 * with the same period.
	 */
	boolean blinkPhase;

	/**
	 * Key codes; the key with the code at index i sets bit i and, for the first entries, the key mask at index i.
	 */
	private int[] keyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
			Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, 0, -12, 0, 0, KEY_LEFT_ARROW, KEY_RIGHT_ARROW, KEY_UP_ARROW, KEY_DOWN_ARROW, KEY_SOFTKEY3,
			KEY_SOFTKEY3, Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND };

	/**
	 * Direction and action masks for the number keys.
	 */
	private int[] keyMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216 };

	/**
	 * exitCommand and menuCommand are tested for null before use; backCommand and exitCommand both
	 * reach handleMenuKeys through onCommand.
	 */
	Command backCommand;
	Command exitCommand;

	/**
	 * Index of each standard option in optionValues and in the options list, or -1 when absent;
	 * initOptions only gives musicIndex a slot.
	 */
	protected int sfxIndex = -1;
	protected int musicIndex = -1;
	protected int vibIndex = -1;
	protected int fullIndex = -1;

	/**
	 * Extra option titles appended after the standard ones; optionValues holds one flag per option
	 * in the same order as the options list rows.
	 */
	String[] optionNames;
	boolean[] optionValues;

	/**
	 * Last number keys pressed, four bits per key, matched in keyPressed against the first
	 * cheatCount entries of cheatCodes.
	 */
	private int keyBuffer;
	private int[] cheatCodes;
	private int cheatCount;

	/**
	 * frameTimeSum adds up frame lengths to time the blink; lastFrameTime is when the previous
	 * frame started, moved forward by markFrameTime to skip slow work.
	 */
	long frameTimeSum;
	long lastFrameTime;

	/**
	 * True after setScreen made this canvas current, so pauseGame only records the state when the
	 * canvas itself was hidden, not when a form replaced it.
	 */
	boolean pendingReturn;

	/**
	 * Bit masks built by keyMask: keysHeld has the keys now down, keysPressed the keys pressed
	 * since tick last consumed them.
	 */
	protected long keysHeld;
	protected long keysPressed;

	/**
	 * State saved by pauseGame for showNotify: 7 or 9 restart the splash thread, 2 restarts the
	 * game loop; -1 or 0 means nothing is pending.
	 */
	int pendingState;

	/**
	 * Parallel tables; playerTypes holds an index into both, which picks the MIME type passed to
	 * Manager.createPlayer.
	 */
	static final String[] mediaExts = { "mid", "wav", "amr", "mmf", "spf", "mp3" };
	static final String[] mediaMimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };
	/**
	 * Sound slots as parallel arrays of size playerCapacity, of which the first playerCount are in
	 * use; a slot whose id is 0 or below is treated as free by findFreePlayer.
	 */
	Player[] players;
	InputStream[] playerStreams;
	int[] playerTypes;
	short[] playerIds;
	short[] playerUses;
	boolean[] playerLooping;
	int playerCapacity;
	int playerCount;
	/**
	 * Limits of the player cache: at most maxPrefetched players prefetched at once, and the bytes
	 * of cached sound data in memoryUsed kept under memoryBudget by closing the least used
	 * players.
	 */
	public int maxPrefetched;
	public int prefetchedCount;
	public int memoryBudget;
	public int memoryUsed;
	/**
	 * Lets closePlayer keep players allocated for reuse instead of closing them.
	 */
	boolean soundEnabled;
	boolean soundPlaying;
	/**
	 * Plays left for the cued sound, counted down in playerUpdate; -1 is passed to setLoopCount
	 * for an endless loop.
	 */
	int loopsLeft;

	/**
	 * Menu labels; commandAction compares the selected list string against them with ==, by
	 * identity.
	 */
	String playLabel;
	String newGameLabel;
	String helpLabel;
	String aboutLabel;
	String scoresLabel;
	String optionsLabel;
	String quitLabel;

	/**
	 * Commands shared by the forms and lists; okCommand and backToMenuCommand both return to
	 * previousState.
	 */
	public Command okCommand;
	public Command yesCommand;
	public Command backToMenuCommand;
	public Command menuCommand;
	public Command resumeCommand;

	Form aboutForm;
	Form helpForm;
	Form confirmForm;

	List optionsList;
	public List mainList;

	/**
	 * Icons from resources 6 to 12: entries 0 to 4 for main menu rows, 5 and 6 for an option that
	 * is off or on.
	 */
	Image[] menuIcons;

	/**
	 * Main menu entry chosen last; it tells commandAction whether confirmForm is answering a quit
	 * or a new game question.
	 */
	String selectedLabel;

	/**
	 * Thread that runs changeState(pendingCommand), so the UI event thread returns at once.
	 */
	Thread commandThread;
	int pendingCommand;

	/**
	 * Same midlet as the midlet field, assigned in attach after the UI is built; hasSave reads it,
	 * so buildMainMenu must not run before attach sets it.
	 */
	MainMidlet midletApp;

	/**
	 * Map tiles, mapWidth per row, one byte each as read by loadMap; getTile folds values above
	 * tileLimit, and drawTiles uses the value minus one as tile set index.
	 */
	public byte[] tileIndices;
	public byte[] tileFlags;
	public int mapWidth;
	public int mapHeight;

	/**
	 * Tile values above this limit are reduced by it.
	 */
	int tileLimit = 40;
	/**
	 * Per tile value tables with tileLimit + 1 = 41 entries, indexed by getTile results;
	 * tileSolidity is read through getTileSolidity.
	 */
	byte[] tileFriction = { 10, 10, 10, 40, 10, 10, 100, 10, 10, 10, 10, 10, 10, 10, 40, 40, 10, 10, 10, 10, 10, 40, 10, 10, 10, 10, 10, 10, 10, 40, 10, 10, 10, 10, 10, 10, 10, 10, 10,
			10, 10 };
	byte[] tileSolidity = { 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1, 2, 3, 0, 0, 0, 0, 0, 4, 1, 1, 0, 0, 0, 0, 0, 5, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Object grid of 100 x 100 pixel cells, gridCols wide; each cell array has a spawn flag byte
	 * followed by four bytes per object: x and y offset in the cell, type, and angle minus 128.
	 */
	int gridCols;
	int gridRows;
	byte[][] gridCells;

	/**
	 * Overview map colours, one per tile value.
	 */
	public static final int[] colorPalette = { -833, -2731, -2731, -1638, -3, -3, -3952, -3188, -2458, -2731, -2731, -833, -3294, -3294, -2731, -2731, -2458, -2731, -2731,
			-2731, -2731, -2731, -833, -833, -2458, -2731, -2731, -2731, -2731, -2731, -833, -833, -2458, -68, -68, -68, -68, -833, -833, -833, -833 };

	/**
	 * Placement of the overview map drawn by drawOverviewMap: its top left screen corner and its
	 * size in pixels, one pixel per tile.
	 */
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int viewMapWidth;
	public static int viewMapHeight;
	/**
	 * Canvas size and centre, set in loadResources; screenHeight is the fixed 128 from getHeight.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int screenCenterX;
	public static int screenCenterY;

	int fontHeight;
	static final short[] WEAPON_ICONS = { 79, 72, 96 };

	/**
	 * As written these evaluate to 0, except visionRadius, which is 1, so updateCamera keeps a 3 x
	 * 3 block of grid cells alive.
	 */
	public static final int marginLeft = Math.max(-1, 0);
	public static final int marginTop = Math.max(-1, 0);
	public static final int marginRight = Math.max(-1, 0);
	public static final int marginBottom = Math.max(-1, 0);
	public static final int visionRadius = Math.max(-1, 1);
	public static final int sleepMs = Math.max(-1, 0);

	/**
	 * Game phase run by tick and drawn by render: 0 playing, 1 overview map, 2 text, 3 menu, 4
	 * dying, 5 finished, -1 none.
	 */
	int phase = -1;
	/**
	 * Milliseconds until the selected weapon may fire again.
	 */
	int fireCooldown = 0;
	/**
	 * Selected weapon slot, -1 for none; weaponAmmo holds -1 for a weapon not owned and 1 for an
	 * owned one, and slots 0 to 2 can be selected.
	 */
	int selectedWeapon = -1;
	short[] weaponAmmo = { -1, -1, -1, -1, -1 };
	/**
	 * Next mission number; startLevel begins at 1 and a value above 17 means every mission is
	 * done.
	 */
	int stage = 0;
	/**
	 * Mission whose script runs, or -1 or 0 for none, as tested by noMissionRunning.
	 */
	int loadedLevel = 0;
	/**
	 * Index of the current instruction in script, advanced in steps of eight.
	 */
	int scriptPos = 0;
	/**
	 * Whether the arrow and the map cross point at targetX and targetY, given in the same 8 bit
	 * fixed point units as entity positions.
	 */
	boolean hasTarget = false;
	public int targetX = 0;
	public int targetY = 0;
	/**
	 * Mission timers in ms, -1 when off: timerMs fails the mission when it runs out; timerLeft
	 * counts down from timerTotal only while the player does not control scriptTarget and is
	 * refilled while he does.
	 */
	int timerMs = -1;
	int timerLeft = -1;
	int timerTotal = -1;
	Entity scriptTarget;
	/**
	 * Objects spawned by the script, indexed by the slot word of each instruction; ten slots.
	 */
	Entity[] levelSprites;
	/**
	 * Aim bracket centre and radius in world pixels, set by updateAim and drawn by render while
	 * hasAim holds.
	 */
	boolean hasAim;
	int aimX;
	int aimY;
	int aimRadius;
	short[] script;
	int spawnedCount = 0;
	/**
	 * The entity the player steers is cameraTarget: either selectedUnit, one of the two
	 * playerUnits, or a vehicle such as playerCar. missionOffice is where missions start.
	 */
	public Entity playerCar;
	public Entity selectedUnit;
	public Entity[] playerUnits = new Entity[2];
	public Entity cameraTarget;
	public Entity missionOffice;
	/**
	 * cameraPanX and cameraPanY are the screen offset of the map, at most 0; lagX and lagY smooth
	 * the look ahead in render.
	 */
	int cameraPanX = 0;
	int cameraPanY = 0;
	int lagX = 0;
	int lagY = 0;
	int gold;
	/**
	 * Grid cell of the camera last handled by updateCamera; -3 puts the old window off the grid,
	 * so the first call reveals every cell around the player.
	 */
	int lastTileX = -3;
	int lastTileY = -3;
	/**
	 * Text screen state from wrapText: the lines, the first line shown, the lines that fit and the
	 * lines in use.
	 */
	String[] wrappedLines;
	int scrollOffset;
	int visibleLines;
	int lineCount;
	/**
	 * In-game menu shown in phase 3; menuKind 4 is the pause menu and 5 the menu after losing.
	 */
	String[] menuItems;
	int menuSelected;
	int menuKind;
	int frameMs;
	int frameCounter = 0;
	/**
	 * True while tick runs, so a render on another thread clears the screen instead of drawing
	 * half updated state.
	 */
	boolean drawing = false;
	/**
	 * Icons drawn on the overview map at home, garage and office; weaponIcon shows the selected
	 * weapon in the HUD.
	 */
	public Image homeIcon;
	public Image garageIcon;
	public Image officeIcon;
	public Image weaponIcon;
	/**
	 * String id of the last mission message, shown again by the pause menu.
	 */
	int lastMessageId = 0;
	/**
	 * Counts of walkers and vehicles, raised on spawning and recounted every 16 frames; they cap
	 * spawning in updateGame.
	 */
	int pedestrianCount;
	int carCount;
	int blinkMs;
	/**
	 * Key snapshots copied from keysHeld and keysPressed at the start of each tick.
	 */
	long heldKeys;
	long pressedKeys;
	/**
	 * Time spent in the dying phase, driving the slow motion and the closing black bars.
	 */
	int endTimerMs;
	int animFrame;
	public int hiddenFrames = 0;
	/**
	 * Set by requestLoad, requestRestart and the after-loss menu; the next tick calls startLevel
	 * with transitionNewGame and restartAtHome.
	 */
	boolean transitionPending = false;
	boolean transitionNewGame = false;
	boolean restartAtHome = false;
	static final int charA = 'A';
	/**
	 * True while loadResources shows the intro text, so render draws only that text.
	 */
	boolean introRunning = false;
	/**
	 * Digits to type in the game before two more digits pick a stage; cheatIndex counts the digits
	 * matched so far and cheatValue collects the number.
	 */
	int[] cheatSequence = { 7, 8, 3, 3, 3, 4, 3 };
	int cheatIndex = 0;
	int cheatValue = 0;
	/**
	 * holdMs counts how long keys have stayed down without a break, checked in tick against
	 * prevHeldKeys; totalMs is game time, used for the map blink.
	 */
	public long prevHeldKeys;
	public long holdMs;
	public long totalMs;
	/**
	 * Size of one tile in pixels, read from the tile set.
	 */
	public int tileW;
	public int tileH;
	/**
	 * Graphics of the current band and its DirectGraphics, set by attachGraphics.
	 */
	public Graphics gc;
	/**
	 * Line segments as int[4] in world fixed point, drawn once by render and then cleared.
	 */
	Vector tracers = new Vector();
	DirectGraphics directGc;

	/**
	 * Particles, six ints each: x, y, dx, dy, remaining life and colour.
	 */
	int[] particles = new int[90];

	byte[][] tileBytes; // encoded tiles
	short[][] tilePixels; // decoded tiles
	byte[] tileState; // 0 = undefined, 1 = encoded, 2 = decoded
	byte[] tilePalette; // palette index per tile
	short[][] palettes;
	int tileCount;
	short[] tileUse; // use count for releasing decoded tiles

	byte[] spriteState; // 0 = undefined, 1 = encoded, 2 = decoded
	byte[][] spriteData; // encoded sprites
	short[][] spritePalettes;
	short[][] spritePixels; // decoded sprites
	short[] spriteWidths;
	short[] spriteHeights;
	short[] spriteUse; // use count for releasing decoded sprites

	/**
	 * Result of the last successful readShape, copied into the sprite tables by loadSpriteShape.
	 */
	byte[] shapeData;
	int shapeWidth;
	int shapeHeight;
	short[] shapePalette;

	/**
	 * Builds the whole UI through attach: options, commands, forms and icons first, then midletApp
	 * and the static Entity.world link to this canvas.
	 */
	public GameCanvas(MainMidlet midlet) throws IOException {
		attach(midlet);
	}

	public void setMidlet(MainMidlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * serviceRepaints blocks until paint has run, so the game loop draws each frame before it
	 * sleeps.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Exceptions while drawing are dropped, so one bad frame does not stop later painting.
	 */
	public void paint(Graphics g) {
		try {
			g.setClip(0, 0, getWidth(), getHeight());
			render(g);
		} catch (Exception e) {
		}
	}

	/**
	 * Allocates the back buffer and the row buffer, if none exist yet.
	 */
	public void allocateBuffers() {
		// Buffers are made lazily after setClip dropped them; the row buffer stays all zero, which
		// in the 4444 format is a fully transparent pixel.
		if (backBuffer == null) {
			backBuffer = new short[clipWidth * clipHeight];
			if (useRowCopy)
				rowBuffer = new short[clipWidth];
		}
	}

	/**
	 * Changes the area covered by the back buffer. The buffers are reallocated lazily if the size changes.
	 */
	public void setClip(int clipLeft, int clipTop, int clipWidth, int clipHeight) {
		clipX = clipLeft;
		clipY = clipTop;
		// Only a size change frees the buffers; moving the band keeps them, so the equal bands of
		// render share one allocation.
		if (clipWidth != this.clipWidth || clipHeight != this.clipHeight) {
			rowBuffer = null;
			backBuffer = null;
		}
		this.clipWidth = clipWidth;
		this.clipHeight = clipHeight;
	}

	/**
	 * Draws the back buffer to the screen if it changed and then clears it from the row buffer.
	 */
	public void flushBackBuffer(Graphics g) {
		if (dirty) {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// The buffer is drawn as ARGB 4444 with transparency, so pixels whose top four bits
			// are zero leave the screen as it is.
			directGraphics.drawPixels(backBuffer, true, 0, clipWidth, clipX, clipY, clipWidth, clipHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			if (useRowCopy) {
				// Each row is overwritten with the zeroed row buffer, leaving the back buffer
				// clear for the next band.
				for (int i = 0; i < backBuffer.length; i += clipWidth)
					System.arraycopy(rowBuffer, 0, backBuffer, i, clipWidth);
			}
		}
		dirty = false;
	}

	// fixed logical screen height
	public int getHeight() {
		// The logical height is 128 whatever the screen, and all layout builds on it.
		return 128;
	}

	public void onOptionChanged(int id, boolean state) {
	}

	public void setupGame(MainMidlet midlet) {
		setMidlet(midlet);
		sinTable = MainMidlet.readResourceBytes(5);
		// progress bar and sound icon
		barX = getWidth() / 3;
		// With the fixed height of 128 the bar sits at y 108, and the 10 x 7 icon at y 121 in the
		// bottom right corner.
		barY = getHeight() - 20;
		barWidth = getWidth() / 3;
		barHeight = 6;
		barColor = 0xffffff;
		bgColor = 0;
		iconWidth = 10;
		iconHeight = 7;
		iconX = getWidth() - iconWidth;
		iconY = getHeight() - iconHeight;
		// The key tables are filled again here; entries 14 and 15 now hold soft keys 2 and 1
		// instead of the zeros of the initializer, and entry 18 keeps its initial up arrow.
		keyMasks[0] = 8388608;
		keyMasks[1] = 327680;
		keyMasks[2] = 262144;
		keyMasks[3] = 393216;
		keyMasks[4] = 65536;
		keyMasks[5] = 1048576;
		keyMasks[6] = 131072;
		keyMasks[7] = 589824;
		keyMasks[8] = 524288;
		keyMasks[9] = 655360;
		keyMasks[10] = 4194304;
		keyMasks[11] = 16777216;
		keyCodes[0] = Canvas.KEY_NUM0;
		keyCodes[1] = Canvas.KEY_NUM1;
		keyCodes[2] = Canvas.KEY_NUM2;
		keyCodes[3] = Canvas.KEY_NUM3;
		keyCodes[4] = Canvas.KEY_NUM4;
		keyCodes[5] = Canvas.KEY_NUM5;
		keyCodes[6] = Canvas.KEY_NUM6;
		keyCodes[7] = Canvas.KEY_NUM7;
		keyCodes[8] = Canvas.KEY_NUM8;
		keyCodes[9] = Canvas.KEY_NUM9;
		keyCodes[10] = Canvas.KEY_STAR;
		keyCodes[11] = Canvas.KEY_POUND;
		keyCodes[12] = 0;
		keyCodes[13] = -12;
		keyCodes[14] = KEY_SOFTKEY2;
		keyCodes[15] = KEY_SOFTKEY1;
		keyCodes[16] = KEY_LEFT_ARROW;
		keyCodes[17] = KEY_RIGHT_ARROW;
		keyCodes[19] = KEY_DOWN_ARROW;
		keyCodes[20] = KEY_SOFTKEY3;
		keyCodes[21] = KEY_SOFTKEY3;
		keyCodes[22] = Canvas.KEY_STAR;
		keyCodes[23] = Canvas.KEY_NUM0;
		keyCodes[24] = Canvas.KEY_POUND;
		initOptions();
	}

	/**
	 * Determines the option indices.
	 * 
	 * @return The number of options defined.
	 */
	int initOptions() {
		// Only music gets a slot, so sfxIndex, vibIndex and fullIndex stay -1 and buildOptionsMenu
		// lists music first. Example: two extra optionNames give three flags.
		int count = 0;
		musicIndex = count++;
		if (optionNames != null)
			count += optionNames.length;
		optionValues = new boolean[count];
		return count;
	}

	public boolean[] getOptions() {
		return optionValues;
	}

	/**
	 * Loads the options from the record store.
	 */
	void loadOptions() {
		// Stored as one '0' or '1' per option; without a record every option starts on, and
		// surplus characters or options are left alone.
		String record = midlet.getSetting("cfg");
		if (record == null)
			record = "1111";
		for (int i = 0; i < Math.min(record.length(), optionValues.length); i++)
			optionValues[i] = (record.charAt(i) == '1');
		applyOptions(optionValues);
	}

	/**
	 * Saves the options to the record store.
	 */
	void saveOptions() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < optionValues.length; i++)
			buf.append(optionValues[i] ? '1' : '0');
		midlet.putSetting("cfg", buf.toString(), true);
	}

	public void applyOptions(boolean[] state) {
		// Runs from the last option down, so among options that exclude each other the lower index
		// is applied last and wins.
		for (int i = state.length - 1; i >= 0; i--)
			setOptionItem(i, state[i]);
	}

	/**
	 * Sets an option and the midlet flag belonging to it. Sound effects and music exclude each other.
	 * 
	 * @param id Index of the option.
	 * @param state The new state.
	 */
	public void setOption(int id, boolean state) {
		optionValues[id] = state;
		// Turning effects on turns music off and the other way round; turning either off stops
		// every player.
		if (id == sfxIndex) {
			midlet.sfxOn = state;
			if (state && musicIndex != -1 && midlet.musicOn)
				setOptionItem(musicIndex, false);
			if (!state)
				stopAllSounds(1);
		} else if (id == musicIndex) {
			midlet.musicOn = state;
			if (state && sfxIndex != -1 && midlet.sfxOn)
				setOptionItem(sfxIndex, false);
			if (!state)
				stopAllSounds(0);
		} else if (id == vibIndex)
			midlet.vibrationOn = state;
		else if (id == fullIndex) {
			midlet.fullScreen = state;
			onOptionChanged(0, state);
		}
	}

	public boolean isOptionOn(int id) {
		return optionValues[id];
	}

	public Image loadImage(int id) throws IOException {
		// if possible, load the PNG
		try {
			// A PNG file is tried first; any failure falls back to the bytes stored under the id,
			// and IOException is thrown only when both give nothing.
			Image image = Image.createImage(MainMidlet.buildResourcePath(id, "png"));
			if (image != null)
				return image;
		} catch (Exception e) {
		}
		// otherwise load the raw data
		byte[] imagedata = MainMidlet.readResourceBytes(id);
		if (imagedata != null) {
			return Image.createImage(imagedata, 0, imagedata.length);
		}
		throw new IOException();
	}

	public void setFrameRate(int fps) {
		// Example: 15 fps gives 1000 / 15 = 66 ms per frame; fps must not be 0.
		frameDelay = 1000 / fps;
	}

	/**
	 * Work of the menu thread (loading and the blinking splash screen) and of the game loop thread.
	 */
	public void runWorker() {
		Thread me = Thread.currentThread();

		// run sends both threads here; each branch ends when its thread field is replaced or
		// nulled.
		if (me == menuThread) {
			if (!resourcesLoaded) {
				loadSplash();
				try {
					// loadResources ends with changeState(1), which nulls menuThread, so the blink
					// loop below exits right after loading.
					loadResources();
					resourcesLoaded = true;
				} catch (Exception ex) {
				}
				if (exitCommand != null)
					addCommand(exitCommand);
			}
			while (Thread.currentThread() == menuThread) {
				try {
					Thread.sleep(250);
				} catch (Exception ex) {
				}
				blinkPhase = !blinkPhase;
				refresh();
			}
		} else if (me == loopThread) {
			synchronized (this) {
				// The splash crops are released under the same lock as drawFrame, so drawFrame
				// does not run while they are dropped.
				iconImage = null;
				titleImage = null;
				System.gc();
			}
			gameLoopTick();
		}
	}

	public void setLoadProgress(int progress) {
		loadProgress = progress;
		refresh();
	}

	/**
	 * Draws screens other than the splash screen; empty by default.
	 */
	public void paintOverlay(Graphics g) {
	}

	private final void drawBackground(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (splashImage != null)
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	}

	public synchronized void drawFrame(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		// State 7 is the splash screen: the background, then either the blinking button once
		// loaded or the progress bar while loading.
		if (screenState == 7) {
			if (splashImage != null)
				drawBackground(g);

			if (resourcesLoaded) {
				if (titleImage != null)
					g.drawImage(titleImage, barX, barY, Graphics.LEFT | Graphics.TOP);

				drawSplashButton(g);
			} else if (loadProgress > 0) {
				g.setColor(barColor);
				// Example: progress 51 on a 40 pixel bar fills 50 * 40 / 100 = 20 pixels; progress
				// 1 fills none.
				g.fillRect(barX, barY, (loadProgress - 1) * barWidth / 100, barHeight);
				g.setColor(bgColor);
				g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
			}
		} else {
			paintOverlay(g);
		}
	}

	public void drawSplashButton(Graphics g) {
		// While blinkPhase is on, five lines of shrinking length, each over a one pixel shadow,
		// form a triangle with its tip down; otherwise the saved background crop covers it.
		if (blinkPhase && backCommand == null) {
			for (int i = 0; i < 5; i++) {
				g.setColor(bgColor);
				g.drawLine(iconX + i + 1, iconY + i + 1, iconX + 9 - i, iconY + i + 1);
				g.setColor(barColor);
				g.drawLine(iconX + i, iconY + i, iconX + 8 - i, iconY + i);
			}
		} else if (iconImage != null) {
			g.drawImage(iconImage, iconX, iconY, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void loadSplash() {
		try {
			// Resource 0 is shown for four seconds before resource 2 becomes the splash
			// background.
			splashImage = loadImage(0);
			refresh();
			Thread.sleep(4000);
		} catch (Exception ex) {
		}

		try {
			splashImage = loadImage(2);

			// crops of the splash image behind the progress bar and the icon
			titleImage = Image.createImage(barWidth, barHeight);
			Graphics g = titleImage.getGraphics();
			g.setColor(bgColor);
			g.fillRect(0, 0, barWidth, barHeight);
			// The offset places the centred splash image where drawBackground puts it, shifted so
			// the crop starts at the bar's corner.
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - barX, (getHeight() - splashImage.getHeight()) / 2 - barY, Graphics.LEFT | Graphics.TOP);

			iconImage = Image.createImage(iconWidth, iconHeight);
			Graphics g2 = iconImage.getGraphics();
			g2.setColor(bgColor);
			g2.fillRect(0, 0, iconWidth, iconHeight);
			g2.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - iconX, (getHeight() - splashImage.getHeight()) / 2 - iconY, Graphics.LEFT | Graphics.TOP);
			refresh();
		} catch (Exception ex) {
		}
	}

	/**
	 * @return The state to show after the game ended, depending on the gold reached.
	 */
	public int getEndState() {
		// The midlet decides from the gold whether a high score was reached; the result is used as
		// a state id for changeState.
		return midlet.checkHighScore(getGold());
	}

	public void markFrameTime() {
		lastFrameTime = System.currentTimeMillis();
	}

	public void gameLoopTick() {
		lastFrameTime = System.currentTimeMillis();
		// A loop restarted by showNotify after the game was hidden finds pendingState 2 and
		// switches to the main menu after a game, unless exitRequested was set.
		if (pendingState == 2) {
			pendingState = -1;
			if (!exitRequested) {
				changeState(8);
				return;
			}
			exitRequested = false;
		}
		while (Thread.currentThread() == loopThread) {
			long currTime = System.currentTimeMillis();
			// Frame length in ms since the last frame start; frameTimeSum drives the 250 ms blink.
			long delta = (int) (currTime - lastFrameTime);
			lastFrameTime = currTime;
			frameTimeSum += delta;
			blinkPhase = ((frameTimeSum / 250) & 1) == 0;

			// After endGame the loop ends in the state chosen by the high score check, and leaving
			// that state returns to the main menu, state 1.
			if (endRequested) {
				changeState(getEndState());
				previousState = 1;
				return;
			}
			try {
				tick(delta);
			} catch (Exception ex) {
				return;
			}
			// Only the presses this tick saw are cleared, so keys pressed while it ran reach the
			// next frame.
			keysPressed &= ~pressedKeys;

			refresh();
			try {
				// Sleeps the rest of the frame but at least 5 ms. Example: with 66 ms frames and
				// 40 ms of work it sleeps 26 ms; after 70 ms of work it sleeps 5.
				if (frameDelay > 0)
					Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - currTime)));
				else
					Thread.yield();
			} catch (Exception ex) {
			}
		}
	}

	public int getScreenState() {
		return screenState;
	}

	public void setScreen(Displayable screen) {
		// Nothing happens when the screen is already shown; pendingReturn records whether this
		// canvas is the one being shown.
		Display d = Display.getDisplay(midlet);
		if (d.getCurrent() == screen)
			return;
		pendingReturn = screen == this;

		if (d != null)
			d.setCurrent(screen);
	}

	/**
	 * Switches to another screen state.
	 * 
	 * @param id 1 = main menu, 2 = game, 3 = high scores, 4 = help, 5 = about, 6 = options, 7 = splash screen, 8 = main menu after a game, 9 = logo
	 */
	public void changeState(int id) {
		// Stopping the threads first lets any running loop exit at its next check, including the
		// caller's own loop when this runs on it; key state and the end flag start fresh for the
		// new state.
		previousState = screenState;
		stopLoop();
		keysPressed = 0;
		keysHeld = 0;
		endRequested = false;
		switch (id) {
		// State 1 swaps the exit command for the back command, then shares the menu code of state
		// 8.
		case 1:
			if (exitCommand != null) {
				removeCommand(exitCommand);
				addCommand(backCommand);
			}
			// fall through
		case 8:
			splashImage = null;
			buildMainMenu();
			showMainMenu();
			break;
		case 2:
			// The first entry into the game queues a new or saved game for the next tick; later
			// entries only call onStateEnter. Leaving the game then goes to state 8.
			if (!gameStarted) {
				if (!hasSave())
					requestRestart();
				else
					requestLoad();
			} else {
				onStateEnter();
			}
			previousState = 8;
			gameStarted = true;
			startLoop();
			showGame();
			break;
		case 3:
			showHighScores();
			break;
		case 4:
			cycleHelpPage();
			break;
		case 5:
			showAbout();
			break;
		case 6:
			buildOptionsMenu();
			break;
		case 9:
			// State 9 shows resource -1 as splash, then starts the splash thread like state 7.
			try {
				splashImage = loadImage(-1);
			} catch (Exception ex) {
			}
			screenState = id;
			refresh();
			// fall through
		case 7:
			setScreen(this);
			menuThread = new Thread(this);
			menuThread.start();
			break;
		default:
			break;
		}
		// The new id is stored last, after the state's screen was set up.
		screenState = id;
	}

	public void onStateEnter() {
	}

	public void onKeysPressed(long keys) {
		handleMenuKeys(keys);
	}

	public void onKeysReleased(long keys) {
	}

	/**
	 * Leaves the splash screen once loaded, and leaves the game on the right soft key.
	 */
	public void handleMenuKeys(long keys) {
		// Bits 0x4000 and 0x2000 come from keyCodes entries 14 and 13, soft key 2 and key code
		// -12.
		if (screenState == 7) {
			if (resourcesLoaded)
				changeState(1);
		} else if (screenState == 2 && ((keys & 0x4000L) > 0 || (keys & 0x2000L) > 0)) {
			changeState(8);
		}
	}

	public long getHeldKeys() {
		return keysHeld;
	}

	public long getPressedKeys() {
		return keysPressed;
	}

	/**
	 * Converts a key code to its bit mask.
	 */
	int keyMask(int keyCode) {
		// Example: KEY_NUM2 matches entry 2, giving bit 0x4, plus keyMasks[2] = 0x40000, the bit
		// of the up arrow at entry 18; KEY_NUM0 also matches entry 23, so it gets 0x1 and
		// 0x800000. Keys matching no entry give 0.
		int masks = 0;
		for (int k = 0; k < keyCodes.length; k++)
			if (keyCode == keyCodes[k])
				masks |= bitMasks[k];

		// Only the first twelve entries have masks; they make number keys act as arrows: 1 gives
		// left and up (0x50000), 3 right and up, 7 left and down, 9 right and down, 5 the action
		// bit 0x100000.
		for (int k = 0; k < keyMasks.length; k++)
			if (keyCode == keyCodes[k])
				masks |= keyMasks[k];

		return masks;
	}

	public void keyPressed(int keyCode) {
		// Digits shift into keyBuffer and any other key clears it before a 0 is shifted in.
		// Example: pressing 1, 2, 3 leaves 0x123.
		int k = 0;
		switch (keyCode) {
		case Canvas.KEY_POUND:
			k = 11;
			break;
		case Canvas.KEY_STAR:
			k = 10;
			break;
		case Canvas.KEY_NUM0:
			k = 0;
			break;
		case Canvas.KEY_NUM1:
			k = 1;
			break;
		case Canvas.KEY_NUM2:
			k = 2;
			break;
		case Canvas.KEY_NUM3:
			k = 3;
			break;
		case Canvas.KEY_NUM4:
			k = 4;
			break;
		case Canvas.KEY_NUM5:
			k = 5;
			break;
		case Canvas.KEY_NUM6:
			k = 6;
			break;
		case Canvas.KEY_NUM7:
			k = 7;
			break;
		case Canvas.KEY_NUM8:
			k = 8;
			break;
		case Canvas.KEY_NUM9:
			k = 9;
			break;
		default:
			keyBuffer = 0;
			break;
		}
		// the last keys, four bits each, are compared with the cheat codes
		keyBuffer = keyBuffer << 4 | k;
		for (int i = 0; i < cheatCount; i++)
			if (cheatCodes[i] == keyBuffer) {
				// A match calls onCheat with the code's index and starts the buffer over.
				onCheat(i);
				keyBuffer = 0;
				break;
			}

		// Keys without a mask still feed the cheat buffer but raise no event.
		int mask = keyMask(keyCode);
		keysPressed |= mask;
		keysHeld |= mask;

		if (mask != 0)
			onKeysPressed(mask);
	}

	public void onCheat(int id) {
	}

	public void keyReleased(int keyCode) {
		// Releasing only clears the held bit; the pressed bit stays until the game loop consumes
		// it.
		int mask = keyMask(keyCode);
		keysHeld &= ~mask;

		if (mask != 0)
			onKeysReleased(mask);
	}

	void startLoop() {
		// Low priority leaves the UI thread time between frames.
		loopThread = new Thread(this);
		loopThread.setPriority(Thread.MIN_PRIORITY);
		loopThread.start();
	}

	public void resumeState() {
		changeState(previousState);
	}

	public void stopThreads() {
		// Threads are not interrupted; their loops compare Thread.currentThread() with these
		// fields and leave at the next check.
		loopThread = null;
		menuThread = null;
	}

	public void quitApp() {
		midlet.destroyApp(true);
	}

	public void showNotify() {
		// The splash states restart the splash thread and clear the pending state; the game state
		// restarts the loop when none runs, and gameLoopTick then clears it.
		if (pendingState != 7 && pendingState != 9) {
			if (pendingState == 2 && loopThread == null) {
				startLoop();
			}
		} else {
			menuThread = new Thread(this);
			menuThread.start();
			pendingState = -1;
		}
	}

	/**
	 * Stops the threads when the canvas is hidden and remembers the state to resume.
	 */
	public void pauseGame() {
		// When a form replaced the canvas through setScreen, pendingReturn is false and nothing is
		// recorded.
		if (pendingReturn) {
			stopLoop();
			pendingState = screenState;
			pendingReturn = false;
		}
	}

	public String getString(int id) {
		return midlet.getString(id);
	}

	public void endGame() {
		// The loop sees endRequested on its next frame; gameStarted false makes the menu offer a
		// fresh game.
		gameStarted = false;
		endRequested = true;
	}

	public void onCommand(Command c, Displayable d) {
		if (c == backCommand || c == exitCommand) {
			// 16384 is 0x4000, the soft key bit, so these commands act like that key.
			handleMenuKeys(16384L);
		}
	}

	public void initSound(MainMidlet m) {
		// Starts with setupGame, then five player slots, one prefetched player at a time and a
		// budget of 32000 bytes of sound data.
		setupGame(m);
		midlet = m;
		growPlayers(5);
		maxPrefetched = 1;
		soundEnabled = true;
		memoryBudget = 32000;
	}

	// ---------------------------------- sound playing code

	public void playSound(int type, int id, int loops, boolean cued) {
		// Full volume; playSoundVolume only touches the volume control below 100.
		playSoundVolume(type, id, loops, cued, 100);
	}

	/**
	 * Plays a sound after stopping all others.
	 * 
	 * @param type 0 for music, 1 or more for sound effects.
	 * @param id The resource id.
	 * @param loops The loop count.
	 * @param cued Whether the player is released after playing.
	 * @param volume The volume, 100 leaves it unchanged.
	 */
	public void playSoundVolume(int type, int id, int loops, boolean cued, int volume) {
		// Music needs musicOn and effects need sfxOn.
		if (type == 0 && !midlet.musicOn || type >= 1 && !midlet.sfxOn || !midlet.musicOn && !midlet.sfxOn)
			return;
		try {
			// Only one sound plays at a time: every player is stopped before the new one starts.
			stopSounds();

			int t = loadPlayer(id);
			// The cued flag makes playerUpdate release the player after its last loop.
			playerLooping[t] = cued;
			loopsLeft = loops;
			players[t].setLoopCount(loops);

			if (volume < 100)
				try {
					((VolumeControl) players[t].getControl("VolumeControl")).setLevel(volume);
				} catch (Exception ex) {
				}

			try {
				// Rewinds a reused player; a player that cannot seek starts where it is.
				players[t].setMediaTime(0);
			} catch (Exception ex) {
			}
			players[t].start();
			// Starts count as uses, so prefetchPlayer evicts the least played sounds first.
			playerUses[t]++;
			soundPlaying = true;
		} catch (Exception e) {
		}
	}

	public void stopAllSounds(int type) {
		// With loopsLeft at 0, the STOPPED events that follow count down to -1 and release any
		// cued player.
		loopsLeft = 0;

		for (int i = 0; i < playerCount; i++)
			if (players[i] != null)
				try {
					players[i].stop();
				} catch (MediaException ex) {
				}

		soundPlaying = false;
	}

	public void stopSounds() {
		stopAllSounds(0);
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		// Only end, stop, device loss and close events matter; all others return here.
		if (!(event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.DEVICE_UNAVAILABLE) || event.equals(PlayerListener.CLOSED)))
			return;
		int t = 0;
		for (; t < playerCount; t++)
			if (players[t] == player)
				break;
		// Cued players count loopsLeft down; an endless loop (-1) ignores ends of media, and
		// reaching 0 or below releases the slot and its data. Example: loops 2 releases at the
		// second event.
		if (t < playerCount && playerLooping[t]) {
			if (event.equals(PlayerListener.END_OF_MEDIA) && loopsLeft == -1)
				return;
			if (--loopsLeft > 0)
				return;
			playerLooping[t] = false;
			releasePlayer(playerIds[t]);
		}
		soundPlaying = false;
	}

	/**
	 * Finds or creates the player for a sound resource and prefetches it.
	 * 
	 * @return The player slot.
	 */
	public int loadPlayer(int id) throws MediaException, IOException {
		// Reuses the slot holding this id, else takes a free one with a fresh use count.
		int p = findPlayer(id);
		if (p == -1) {
			p = findFreePlayer();
			playerIds[p] = (short) id;
			playerUses[p] = 0;
		}
		// The bytes are read once and kept as a stream; packed resources take their type from the
		// midlet, loose files from the first extension found, whose index is the type.
		if (playerStreams[p] == null) {
			byte[] data = MainMidlet.readResourceBytes(id);
			int j;
			if (data == null) {
				for (j = 0; j < mediaExts.length; j++) {
					data = MainMidlet.readResource(MainMidlet.buildResourcePath(id, mediaExts[j]));
					if (data != null)
						break;
				}
				if (data == null)
					throw new IOException();
			} else
				j = midlet.getResourceType() - 3;
			// memoryUsed counts the cached bytes, checked by prefetchPlayer and closePlayer.
			memoryUsed += data.length;
			playerStreams[p] = new ByteArrayInputStream(data);
			playerTypes[p] = j;
		}
		// Rewinding lets the same bytes feed a new player after the old one was closed.
		playerStreams[p].reset();
		if (players[p] == null) {
			players[p] = Manager.createPlayer(playerStreams[p], mediaMimeTypes[playerTypes[p]]);
			players[p].addPlayerListener(this);
		}
		prefetchPlayer(p);
		return p;
	}

	public void releasePlayer(int id) {
		// Closes the player for good and frees its bytes; id 0 marks the slot free, and
		// playerCount only shrinks when the last slot is freed.
		int p = findPlayer(id);
		if (p != -1)
			try {
				closePlayer(p, false);
				if (playerStreams[p] != null) {
					// After reset, available() is the whole stream length, the amount added in
					// loadPlayer.
					playerStreams[p].reset();
					memoryUsed -= playerStreams[p].available();
				}
				playerStreams[p] = null;
				playerIds[p] = 0;
				if (p == playerCount - 1)
					playerCount--;
			} catch (Exception ex) {
			}
	}

	/**
	 * Copies the first playerCount entries into arrays of the new size; the rest start empty.
	 */
	private void growPlayers(int size) {
		Player[] oldPlayers = players;
		boolean[] oldLooping = playerLooping;
		short[] oldIds = playerIds;
		short[] oldUses = playerUses;
		InputStream[] oldStreams = playerStreams;
		int[] oldTypes = playerTypes;
		players = new Player[size];
		playerIds = new short[size];
		playerLooping = new boolean[size];
		playerUses = new short[size];
		playerStreams = new InputStream[size];
		playerTypes = new int[size];
		if (oldPlayers != null) {
			System.arraycopy(oldPlayers, 0, players, 0, playerCount);
			System.arraycopy(oldLooping, 0, playerLooping, 0, playerCount);
			System.arraycopy(oldIds, 0, playerIds, 0, playerCount);
			System.arraycopy(oldUses, 0, playerUses, 0, playerCount);
			System.arraycopy(oldStreams, 0, playerStreams, 0, playerCount);
			System.arraycopy(oldTypes, 0, playerTypes, 0, playerCount);
		}
		playerCapacity = size;
	}

	private int findPlayer(int id) {
		int t = 0;
		while (t < playerCount && playerIds[t] != id)
			t++;
		if (t < playerCount)
			return t;
		return -1;
	}

	/**
	 * Returns the first slot whose id is 0 or below, else appends one, growing by five when full.
	 * Example: capacity 5 with five used slots becomes 10 and slot 5 is returned.
	 */
	private int findFreePlayer() {
		int t = 0;
		while (t < playerCount && playerIds[t] > 0)
			t++;
		if (t == playerCount) {
			if (playerCount == playerCapacity)
				growPlayers(playerCapacity + 5);
			playerCount++;
		}
		return t;
	}

	/**
	 * Prefetches a player, first closing the least used players while too many are prefetched or too much memory is used.
	 */
	private void prefetchPlayer(int id) {
		int state = players[id].getState();
		if (state == Player.PREFETCHED || state == Player.STARTED)
			return;
		// While too many players are prefetched or too much data is cached, the least used other
		// player is closed; over budget any player qualifies, otherwise only prefetched or started
		// ones. With maxPrefetched 1 a second sound closes the first; if none can be closed, the
		// new player is not prefetched.
		while (prefetchedCount >= maxPrefetched || memoryUsed > memoryBudget) {
			int victim = -1;
			int minUses = Integer.MAX_VALUE;
			for (int t = 0; t < playerCount; t++) {
				if (id != t && players[t] != null) {
					int otherState = players[t].getState();
					if ((otherState == Player.PREFETCHED || otherState == Player.STARTED || memoryUsed > memoryBudget) && playerUses[t] < minUses) {
						victim = t;
						minUses = playerUses[t];
					}
				}
			}
			if (victim == -1)
				return;
			closePlayer(victim, soundEnabled);
		}
		try {
			players[id].prefetch();
			prefetchedCount++;
		} catch (Exception ex) {
		}
	}

	private void closePlayer(int id, boolean allowPool) {
		// A prefetched or started player gives back its prefetch count before it is freed.
		int state = players[id].getState();
		if (state == Player.PREFETCHED || state == Player.STARTED)
			prefetchedCount--;
		// Over budget the player is closed outright; otherwise, when allowed, it is only
		// deallocated so the same Player can be prefetched again.
		if (memoryUsed > memoryBudget)
			allowPool = false;
		if (allowPool)
			try {
				players[id].stop();
				players[id].deallocate();
			} catch (Exception ex) {
			}
		else {
			players[id].close();
			players[id] = null;
		}
		// Still over budget, the slot also drops its bytes, so loadPlayer reads them again next
		// time.
		if (memoryUsed > memoryBudget)
			try {
				playerStreams[id].reset();
				memoryUsed -= playerStreams[id].available();
				playerStreams[id] = null;
			} catch (Exception ex) {
			}
	}

	// ---------------------------------- UI handling code

	public void initUi(MainMidlet midlet) {
		// initSound runs setupGame, which sets midlet; everything below reads strings through it.
		initSound(midlet);
		createCommands();
		helpLabel = midlet.getString(2);
		optionsLabel = midlet.getString(19);
		scoresLabel = midlet.getString(1);
		quitLabel = midlet.getString(9);
		newGameLabel = midlet.getString(40);
		createConfirmForm();
		// A missing icon stays null, which List.append accepts as no image.
		menuIcons = new Image[7];
		for (int i = 0; i < menuIcons.length; ++i)
			menuIcons[i] = loadImageSafe(6 + i);
		// The help text joins strings 200, 199 and 198, skipping those that are null.
		String helpPage = midlet.getString(200);
		String helpPage2 = midlet.getString(199);
		String helpPage3 = midlet.getString(198);
		if (helpPage2 != null)
			helpPage += helpPage2;
		if (helpPage3 != null)
			helpPage += helpPage3;
		createHelpForm(helpPage);
		aboutLabel = midlet.getString(10);
		aboutForm = new Form(midlet.getString(10));
		// Text 42 is followed by the MIDlet-Version property of the application descriptor.
		appendText(aboutForm, midlet.getString(42) + midlet.getAppProperty("MIDlet-Version") + "\n(2005/01/24 18:42h)");
		aboutForm.setCommandListener(this);
		aboutForm.addCommand(okCommand);
	}

	/**
	 * Creates the confirmation form, used for starting a new game and for quitting.
	 */
	public void createConfirmForm() {
		// Serves both the new game and the quit question: commandAction retitles it with the quit
		// label and sets title 40 back afterwards.
		confirmForm = new Form(midlet.getString(40));
		confirmForm.append(midlet.getString(41));
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(backToMenuCommand);
		confirmForm.setCommandListener(this);
	}

	public void createCommands() {
		// okCommand and backToMenuCommand share label and type but are separate objects;
		// commandAction handles both alike.
		yesCommand = new Command(midlet.getString(35), Command.OK, 0);
		backToMenuCommand = new Command(midlet.getString(12), Command.BACK, 0);
		okCommand = new Command(midlet.getString(12), Command.BACK, 0);
	}

	public synchronized void buildMainMenu() {
		// hasSave reads midletApp, so this must run after attach.
		boolean resumeFlag = hasSave();

		mainList = new List(midlet.getString(201), List.IMPLICIT);
		// The play entry uses string 0 once a game is running, 13 when a save exists, otherwise
		// 31.
		playLabel = midlet.getString(gameStarted ? 0 : resumeFlag ? 13 : 31);
		mainList.append(playLabel, menuIcons[0]);

		// New Game appears only when there is a running game or a save it would replace.
		if (resumeFlag || gameStarted)
			mainList.append(newGameLabel, menuIcons[0]);

		Vector entries = getExtraEntries();
		if (entries != null)
			for (int i = 0; i < entries.size() / 3; i++) {
				// Example: an extra entry with flags 3 appears both before and after a game
				// starts; with flags 2 only after.
				int flags = ((Integer) entries.elementAt(i * 3 + 2)).intValue();
				if ((!gameStarted && (flags & 1) == 1) || (gameStarted && (flags & 2) == 2))
					mainList.append((String) entries.elementAt(i * 3), (Image) entries.elementAt(i * 3 + 1));
			}
		mainList.append(helpLabel, menuIcons[1]);
		mainList.append(optionsLabel, menuIcons[2]);
		mainList.append(scoresLabel, menuIcons[3]);
		mainList.append(aboutLabel, menuIcons[1]);
		mainList.append(quitLabel, menuIcons[4]);

		mainList.setCommandListener(this);

		if (menuCommand != null)
			mainList.addCommand(menuCommand);
	}

	/**
	 * Override to add entries to the main menu, as triplets of title, icon and flags. Flag 1 shows the entry before a game was started, flag 2 after.
	 */
	public Vector getExtraEntries() {
		return null;
	}

	// loads an image ignoring any errors
	Image loadImageSafe(int resourceId) {
		// Any failure, including a missing resource, gives null.
		try {
			return loadImage(resourceId);
		} catch (Exception ex) {
			return null;
		}
	}

	public void showConfirm() {
		setScreen(confirmForm);
	}

	/**
	 * Shows the high score list.
	 */
	public void showHighScores() {
		Form form = new Form(midlet.getString(1));
		StringBuffer buf = new StringBuffer();
		// One line per entry: rank, name and score, for the midlet's count of entries.
		for (int i = 0; i < midlet.count; i++) {
			buf.append(i + 1);
			buf.append(". ");
			buf.append(midlet.names[i]);
			buf.append(" ");
			buf.append(midlet.scores[i]);
			buf.append("\n");
		}
		form.append(buf.toString());
		form.addCommand(okCommand);
		form.setCommandListener(this);
		setScreen(form);
	}

	public void createHelpForm(String page) {
		helpForm = new Form(midlet.getString(2));
		appendText(helpForm, page);
		helpForm.setCommandListener(this);
		helpForm.addCommand(okCommand);
	}

	void appendText(Form form, String buf) {
		try {
			form.append(buf);
		} catch (Exception e) {
		}
	}

	public void showMainMenu() {
		setScreen(mainList);
	}

	public void showGame() {
		setScreen(this);
	}

	public void cycleHelpPage() {
		// Moves the first item to the end before showing the form; with a single item the form
		// looks the same.
		Item item = helpForm.get(0);
		helpForm.delete(0);
		helpForm.append(item);
		setScreen(helpForm);
	}

	public void showAbout() {
		setScreen(aboutForm);
	}

	public void buildOptionsMenu() {
		// Rows are appended in option index order, so list row k is option k as setOptionItem
		// assumes; applyOptions then puts the on and off icons on.
		optionsList = new List(midlet.getString(19), List.IMPLICIT);
		if (sfxIndex != -1)
			optionsList.append(midlet.getString(3), null);
		if (musicIndex != -1)
			optionsList.append(midlet.getString(4), null);
		if (vibIndex != -1)
			optionsList.append(midlet.getString(5), null);
		if (fullIndex != -1)
			optionsList.append(midlet.getString(6), null);
		if (optionNames != null)
			for (int i = 0; i < optionNames.length; ++i)
				optionsList.append(optionNames[i], null);

		optionsList.setCommandListener(this);
		optionsList.addCommand(okCommand);
		applyOptions(optionValues);
		setScreen(optionsList);
	}

	public void setOptionItem(int k, boolean state) {
		// The option changes first, then its row gets icon 6 when on or 5 when off; before the
		// options list exists only the value changes.
		setOption(k, state);
		if (optionsList != null) {
			String option = optionsList.getString(k);
			optionsList.set(k, option, menuIcons[state ? 6 : 5]);
		}
	}

	/**
	 * Called when an extra main menu entry is selected.
	 */
	public void onMenuItem(String item) {
	}

	public void commandAction(Command c, Displayable d) {
		// onCommand first turns back and exit into a soft key press.
		onCommand(c, d);

		if (d == mainList) {
			selectedLabel = mainList.getString(mainList.getSelectedIndex());
		}

		// ask before quitting
		if ((d == mainList && selectedLabel == quitLabel) || (c == resumeCommand && !gameStarted && screenState != 7)) {
			// Quit from the menu, or resume outside a game and the splash screen, asks for
			// confirmation in confirmForm; previousState remembers where to return.
			previousState = screenState;
			selectedLabel = quitLabel;
			confirmForm.setTitle(quitLabel);
			setScreen(confirmForm);
			return;
		}

		// Yes quits the application; anything else returns to the remembered state and restores
		// the form's new game title.
		if (d == confirmForm && selectedLabel == quitLabel) {
			if (c == yesCommand)
				midlet.destroyApp(true);
			else {
				changeState(previousState);
				confirmForm.setTitle(midlet.getString(40));
			}
			return;
		}

		// OK and back return to previousState on the command thread.
		if (c == okCommand || c == backToMenuCommand) {
			startCommandThread(previousState);
			return;
		}

		// Yes to the new game question queues a fresh start and enters the game; yes from another
		// screen goes to the main menu.
		if (c == yesCommand) {
			if (d == confirmForm) {
				requestRestart();
				gameStarted = true;
				startCommandThread(2);
			} else
				changeState(1);
		}

		if (d == optionsList) {
			int k = optionsList.getSelectedIndex();
			// Only a list selection flips an option.
			if (c != List.SELECT_COMMAND)
				return;
			setOptionItem(k, !isOptionOn(k));
		} else if (d == mainList) {
			String selectedItem = mainList.getString(mainList.getSelectedIndex());
			// Entries are matched by identity against the stored labels; anything else goes to
			// onMenuItem.
			if (selectedItem == playLabel)
				startCommandThread(2);
			else if (selectedItem == newGameLabel) {
				previousState = 1;
				showConfirm();
			} else if (selectedItem == helpLabel)
				startCommandThread(4);
			else if (selectedItem == scoresLabel)
				startCommandThread(3);
			else if (selectedItem == aboutLabel)
				startCommandThread(5);
			else if (selectedItem == optionsLabel)
				startCommandThread(6);
			else if (selectedItem == quitLabel)
				quitApp();
			else
				onMenuItem(selectedItem);
		}
	}

	void startCommandThread(int commandType) {
		// run dispatches on thread identity, so changeState runs on this new thread.
		pendingCommand = commandType;
		commandThread = new Thread(this);
		commandThread.start();
	}

	public void run() {
		if (Thread.currentThread() == commandThread)
			changeState(pendingCommand);
		else
			runWorker();
	}

	public void initWith(MainMidlet midlet) {
		initUi(midlet);
	}

	public int getGold() {
		return gold;
	}

	public boolean hasSave() {
		// A save longer than five characters counts, but not once every stage is done; finishGame
		// stores an empty save, which fails the test.
		String s = midletApp.getSetting("savegame");
		return s != null && stage <= 17 && s.length() > 5;
	}

	public void hideNotify() {
		// hiddenFrames starts again from zero after each hide.
		pauseGame();
		hiddenFrames = 0;
	}

	// continue from the saved game
	void requestLoad() {
		transitionPending = true;
		transitionNewGame = false;
	}

	// start a new game
	void requestRestart() {
		transitionPending = true;
		transitionNewGame = true;
	}

	public void resumeCurrent() {
		resumeState();
	}

	public void stopLoop() {
		stopThreads();
	}

	public void attach(MainMidlet midlet) throws IOException {
		// The UI is built first and midletApp set after, so nothing reached from initWith may read
		// midletApp.
		initWith(midlet);
		midletApp = midlet;
		Entity.world = this;
		midletApp.canvas = this;
	}

	// ---------------------------------- game

	/**
	 * Plays a sound stored in the second resource file.
	 */
	void playRes1Sound(int id, int type) {
		// The sound is read from res1 while the path is switched, then the default file is
		// selected again.
		MainMidlet.setResourcePath("/res1.raw");
		playSound(type, id, 1, true);
		MainMidlet.setResourcePath("/res.raw");
	}

	public void addGold(int value) {
		// Negative values spend gold; the total is clamped at zero.
		gold += value;
		if (gold < 0)
			gold = 0;
	}

	/**
	 * Breaks a text into lines fitting the screen and shows it.
	 */
	void wrapText(String str) {
		phase = 2;
		int i = 0;
		int line = -1;
		int wordStart = 0;
		int lineLen = screenWidth + 1;
		try {
			// At most 100 lines; more throw and leave "Error" as the first line.
			wrappedLines = new String[100];
			scrollOffset = 0;
			Font font = Font.getDefaultFont();
			// Lines that fit between the margins, later capped at the line count.
			visibleLines = (screenHeight - marginTop - marginBottom) / fontHeight;
			while (i < str.length()) {
				if (lineLen > screenWidth - marginLeft - marginRight) {
					// cut the line after the last word that fits
					if (line != -1)
						wrappedLines[line] = wrappedLines[line].substring(0, wrappedLines[line].length() - (i - wordStart));
					line++;
					wrappedLines[line] = "";
					lineLen = 0;
					i = wordStart;
					continue;
				}
				char c = str.charAt(i);
				i++;
				if (c != '\n') {
					wrappedLines[line] += c;
					lineLen += font.charWidth(c);
					if (c == ' ' || c == '-')
						wordStart = i;
				} else {
					line++;
					wrappedLines[line] = "";
					lineLen = 0;
				}
			}
			lineCount = line + 1;
			if (visibleLines > lineCount)
				visibleLines = lineCount;
		} catch (Exception e) {
			wrappedLines[0] = "Error";
		}
	}

	/**
	 * Encodes bytes as letters, one letter per four bits.
	 */
	String encodeBytes(byte[] data) {
		// Example: byte 0x3C gives 'D' for 3 and 'M' for 12; negative bytes are masked to their
		// low eight bits, so only the letters A to P appear.
		String s = new String();
		for (int i = 0; i < data.length; i++) {
			int v = (data[i] >> 4) & 0xf;
			int w = data[i] & 0xf;
			s += String.valueOf((char) (v + charA)) + String.valueOf((char) (w + charA));
		}
		return s;
	}

	byte[] decodeBytes(String str) {
		// Reverse of encodeBytes, two letters per byte.
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2)
			data[i >> 1] = (byte) (((str.charAt(i) - charA) << 4) + (str.charAt(i + 1) - charA));
		return data;
	}

	/**
	 * Saves the game, but only outside of missions and while the player is alive.
	 */
	void saveGame() {
		// Saves are skipped during a mission, in phase -1 or 5, and while the character or the
		// controlled entity has no health.
		if (!noMissionRunning())
			return;
		if (phase != -1 && phase != 5) {
			if (selectedUnit.health > 0 && cameraTarget.health > 0) {
				// Layout: weapon, gold, stage, three ammo flags, both characters at six ints each,
				// which one is selected, the car, the camera kind and, for kind 2, the controlled
				// entity; 32 of the 35 ints are used.
				int[] savegame = new int[35];
				int i = 0;
				savegame[i++] = selectedWeapon;
				savegame[i++] = gold;
				savegame[i++] = stage;
				for (int j = 0; j < 3; j++)
					savegame[i + j] = weaponAmmo[j];
				i += 3;
				playerUnits[0].saveState(savegame, i);
				i += 6;
				playerUnits[1].saveState(savegame, i);
				i += 6;
				savegame[i++] = selectedUnit == playerUnits[0] ? 0 : 1;
				playerCar.saveState(savegame, i);
				i += 6;
				// camera focus: 0 = player, 1 = home base, 2 = other
				int cam = 2;
				if (cameraTarget == selectedUnit)
					cam = 0;
				if (cameraTarget == playerCar)
					cam = 1;
				savegame[i++] = cam;
				if (cam == 2)
					cameraTarget.saveState(savegame, i);
				i += 6;
				// Each int becomes four bytes, most significant first, so 35 ints make 140 bytes
				// and 280 letters.
				byte[] writeBuf = new byte[savegame.length * 4];
				for (int j = 0; j < writeBuf.length; j += 4) {
					int b = savegame[j >> 2];
					writeBuf[j + 0] = (byte) ((b & 0xff000000) >> 24);
					writeBuf[j + 1] = (byte) ((b & 0x00ff0000) >> 16);
					writeBuf[j + 2] = (byte) ((b & 0x0000ff00) >> 8);
					writeBuf[j + 3] = (byte) ((b & 0x000000ff) >> 0);
				}
				midletApp.putSetting("savegame", encodeBytes(writeBuf), true);
			}
		}
	}

	/**
	 * Sets up the world, from the saved game unless a new game is started.
	 * 
	 * @param isNewGame Whether to ignore the saved game.
	 * @param fromCheckpoint Whether the player restarts at the repair site after losing.
	 */
	void startLevel(boolean isNewGame, boolean fromCheckpoint) {
		// Everything from the old world is reset: the spawn flags of all grid cells, the entity
		// lists, the decoded images and the mission slots.
		transitionPending = false;
		lastTileX = -3;
		lastTileY = -3;
		cameraPanX = 0;
		cameraPanY = 0;
		for (int j = 0; j < gridCells.length; j++)
			gridCells[j][0] = 0;
		Entity.activeList = new Vector();
		Entity.dormantList = new Vector();
		Entity.effectList = new Vector();
		Entity.remainsList = new Vector();
		Entity.initLists();
		resetCaches();
		tracers = new Vector();
		levelSprites = new Entity[10];
		// Positions are 8 bit fixed point: the office is at world pixel 1000, 810, where render
		// draws officeIcon on the map.
		missionOffice = new Entity(Stage.stages[24], -100, -100, 0, 2, 0);
		missionOffice.posX = 256000;
		missionOffice.posY = 207360;

		String state = midletApp.getSetting("savegame");
		if (state != null && !isNewGame) {
			// Read back in the order saveGame wrote; loadedLevel -1 means no mission is resumed.
			int[] savegame = Stage.bytesToInts(decodeBytes(state));
			int i = 0;
			selectWeapon(savegame[i++]);
			gold = savegame[i++];
			stage = savegame[i++];
			loadedLevel = -1;
			for (int j = 0; j < 3; j++)
				weaponAmmo[j] = (short) savegame[i + j];
			i += 3;
			playerUnits[0] = Entity.restoreState(savegame, i);
			i += 6;
			playerUnits[1] = Entity.restoreState(savegame, i);
			i += 6;
			selectedUnit = playerUnits[savegame[i++] == 0 ? 0 : 1];
			playerCar = Entity.restoreState(savegame, i);
			playerCar.owner = -1;
			i += 6;
			int cam = savegame[i++];
			// Camera kind 1 puts the player back in the car and 2 restores the saved entity; after
			// a loss, or for kind 0, the player starts on foot.
			if (cam != 0 && !fromCheckpoint) {
				if (cam == 1)
					cameraTarget = playerCar;
				else
					cameraTarget = Entity.restoreState(savegame, i);
			} else {
				cameraTarget = selectedUnit;
				cameraTarget.enqueueActive();
			}
			i += 6;
		} else {
			// A new game parks character 0 off the map and starts character 1 at 780, 880 with the
			// car nearby, 1000 gold and only weapon 0 owned.
			playerUnits[0] = new Entity(Stage.stages[8], -10000, -10000, 0, 1, 0);
			Entity unit = new Entity(Stage.stages[8], 199680, 225280, 0, 1, 0);
			cameraTarget = unit;
			selectedUnit = unit;
			playerUnits[1] = unit;
			playerCar = new Entity(Stage.stages[4], 215040, 232960, 0, 1, 0);
			playerCar.owner = -1;
			for (int i = 0; i < 3; i++)
				weaponAmmo[i] = -1;
			weaponAmmo[0] = 1;
			gold = 1000;
			selectedWeapon = -1;
			weaponIcon = null;
			stage = 1;
			loadedLevel = -1;
			saveGame();
		}

		phase = 0;
		// lastTileX was reset to -3, so updateCamera spawns every grid cell around the player.
		updateCamera();

		if (fromCheckpoint) {
			// After a loss the car goes to 420, 1045 and the player home to 453, 1100 with full
			// health.
			if (playerCar != null) {
				playerCar.posX = 107520;
				playerCar.posY = 267520;
				playerCar.angle = 0;
			}
			cameraTarget.posX = 115968;
			cameraTarget.posY = 281600;
			cameraTarget.health = cameraTarget.type.maxHealth;
		}
	}

	/**
	 * Loads the script of a mission; a level below 1 ends the current mission.
	 */
	void loadLevel(int level) {
		// Decoded images not drawn since the last call are freed first.
		clearStaleSprites();
		clearUnusedTiles();
		try {
			loadedLevel = level;
			scriptPos = 0;
			timerTotal = -1;
			timerLeft = -1;
			timerMs = -1;
			// Ending a mission hands its objects back with owner 0, after leaving a vehicle the
			// player sits in; the target then points at the office unless all 17 stages are done.
			if (level < 1) {
				loadedLevel = -1;
				scriptTarget = null;
				spawnedCount = 0;
				for (int i = 0; i < levelSprites.length; i++) {
					if (levelSprites[i] != null) {
						if (levelSprites[i] == cameraTarget)
							exitVehicle();
						levelSprites[i].markDeferred();
						levelSprites[i].owner = 0;
					}
				}
				if (stage > 17) {
					hasTarget = false;
					return;
				}
				hasTarget = true;
				targetX = 256000;
				targetY = 207360;
				return;
			}
			MainMidlet.setResourcePath("/res1.raw");
			// Script 160 + level in res1, read as big endian shorts; a missing resource lands in
			// the catch and no mission runs.
			byte[] b = MainMidlet.readResourceBytes(160 + level);
			MainMidlet.setResourcePath("/res.raw");
			script = new short[b.length / 2];
			for (int i = 0; i < b.length / 2; i++)
				script[i] = (short) ((0xff & b[i * 2 + 1]) + ((0xff & b[i * 2 + 0]) << 8));
		} catch (Exception ex) {
			loadedLevel = -1;
		} catch (Error er) {
			loadedLevel = -1;
		}
	}

	void failLevel(String cause) {
		// Shows the failure text, ends the mission and plays sound 130 of res1.
		wrapText(midletApp.getString(262) + cause);
		loadLevel(-1);
		playRes1Sound(130, 0);
	}

	/**
	 * @return Whether no mission is running.
	 */
	boolean noMissionRunning() {
		return loadedLevel <= 0;
	}

	void finishGame() {
		// Marks the game finished, empties the save and lets the loop switch to the end state.
		phase = 5;
		// clear the savegame
		midletApp.putSetting("savegame", "", true);
		endGame();
	}

	/**
	 * Runs the mission script. Each instruction takes eight shorts, the first being the opcode.
	 */
	void updateMission(long timeSpent) {
		// hasTarget is set again each frame by the running instruction.
		if (noMissionRunning())
			return;
		hasTarget = false;
		// Objects spawned with owner -2 must stay alive; losing one fails the mission.
		for (int i = 0; i < levelSprites.length; i++) {
			if (levelSprites[i] != null && levelSprites[i].owner == -2 && !levelSprites[i].isActive()) {
				failLevel(midletApp.getString(263));
				return;
			}
		}
		// The hard limit fails the mission when it runs out.
		if (timerMs >= 0) {
			timerMs = (int) (timerMs - timeSpent);
			if (timerMs < 0) {
				timerMs = -1;
				failLevel(midletApp.getString(264));
				return;
			}
		}
		// The second timer counts only while the player is away from scriptTarget and refills
		// while he controls it.
		if (timerTotal >= 0) {
			if (scriptTarget != cameraTarget) {
				timerLeft = (int) (timerLeft - timeSpent);
				if (timerLeft < 0) {
					timerLeft = -1;
					failLevel(midletApp.getString(265));
					return;
				}
			} else {
				timerLeft = timerTotal;
			}
		}
		if (scriptPos >= script.length) {
			// the last step, reaching an object, was done in updateGame
		} else if (script[scriptPos] == 0) {
			// spawn an object
			int x = script[scriptPos + 3] << 8;
			int y = script[scriptPos + 4] << 8;
			// Words: slot, type, x, y, angle, a value passed to the Entity constructor, and
			// whether the object must survive. A car closer than distanceSq 2500 to the spawn
			// point is moved to 1250, 1866 first.
			if (playerCar != null && playerCar.distanceSq(x, y) < 2500) {
				playerCar.posX = 320000;
				playerCar.posY = 477696;
				playerCar.angle = 0;
			}
			Entity ent = new Entity(Stage.stages[script[scriptPos + 2]], x, y, script[scriptPos + 5] << 8, script[scriptPos + 6], 0);
			ent.owner = script[scriptPos + 7] == 0 ? -1 : -2;
			levelSprites[script[scriptPos + 1]] = ent;
			spawnedCount++;
			scriptPos += 8;
		} else if (script[scriptPos] == 1) {
			// point at an object
			Entity sp = levelSprites[script[scriptPos + 1]];
			// Instruction 1 only sets the target; updateGame advances it when the player acts on
			// the object.
			if (!sp.isActive()) {
				failLevel(midletApp.getString(263));
				return;
			}
			hasTarget = true;
			targetX = sp.posX;
			targetY = sp.posY;
		} else if (script[scriptPos] == 2) {
			// bring an object to a place
			Entity target = levelSprites[script[scriptPos + 1]];
			// Fails when the object is gone or, with word 5 set, damaged. Words 2 to 4 give place
			// and radius; with word 6 set the player must not be controlling the object when it
			// arrives.
			if (!target.isActive() || script[scriptPos + 5] != 0 && target.health != target.type.maxHealth) {
				failLevel(midletApp.getString(263));
				return;
			}
			boolean near = target.chebyshevDistance(script[scriptPos + 2] << 8, script[scriptPos + 3] << 8) < script[scriptPos + 4];
			hasTarget = true;
			targetX = script[scriptPos + 2] << 8;
			targetY = script[scriptPos + 3] << 8;
			if (near && (script[scriptPos + 6] == 0 || cameraTarget != target))
				scriptPos += 8;
		} else if (script[scriptPos] == 4) {
			// remove an object
			Entity sp = levelSprites[script[scriptPos + 1]];
			sp.owner = 0;
			sp.markDeferred();
			scriptPos += 8;
		} else if (script[scriptPos] == 3) {
			// go to a place
			boolean near = cameraTarget.chebyshevDistance(script[scriptPos + 1] << 8, script[scriptPos + 2] << 8) < script[scriptPos + 3];
			hasTarget = true;
			targetX = script[scriptPos + 1] << 8;
			targetY = script[scriptPos + 2] << 8;
			// With word 4 set the player must arrive in a vehicle.
			if (near && (script[scriptPos + 4] == 0 || cameraTarget.type.aiType == 1))
				scriptPos += 8;
		} else if (script[scriptPos] == 5) {
			addGold(script[scriptPos + 1]);
			scriptPos += 8;
		} else if (script[scriptPos] == 6) {
			// Words give seconds: 90 sets 90000 ms.
			timerMs = script[scriptPos + 1] * 1000;
			scriptPos += 8;
		} else if (script[scriptPos] == 7) {
			// Starts the away timer for the entity the player controls now.
			timerTotal = timerLeft = script[scriptPos + 1] * 1000;
			scriptTarget = cameraTarget;
			scriptPos += 8;
		} else if (script[scriptPos] == 9) {
			short slot = script[scriptPos + 1];
			// Word 2 nonzero grants the weapon in slot word 1, zero takes it away.
			int val = script[scriptPos + 2] != 0 ? 1 : 0;
			weaponAmmo[slot] = (short) (val != 0 ? 1 : -1);
			scriptPos += 8;
		} else if (script[scriptPos] == 10) {
			// switch the player character
			short slot = script[scriptPos + 1];
			// Switches only when the other character is asked for; the new one takes over the old
			// one's position and heading.
			if ((selectedUnit == playerUnits[0]) != (slot == 0)) {
				Entity oldUnit = selectedUnit;
				selectedUnit = playerUnits[slot];
				cameraTarget = selectedUnit;
				oldUnit.markDeferred();
				selectedUnit.posX = oldUnit.posX;
				selectedUnit.posY = oldUnit.posY;
				selectedUnit.angle = oldUnit.angle;
				selectedUnit.enqueueActive();
			}
			scriptPos += 8;
		} else if (script[scriptPos] == 8) {
			// destroy an object
			Entity sp = levelSprites[script[scriptPos + 1]];
			// The object gets owner -1 and the step waits until it is gone, then lowers
			// spawnedCount.
			sp.owner = -1;
			hasTarget = true;
			targetX = sp.posX;
			targetY = sp.posY;
			if (!sp.isActive()) {
				hasTarget = false;
				scriptPos += 8;
				spawnedCount--;
			}
		} else if (script[scriptPos] == 12) {
			// Instruction 12 shows string word 1 and remembers it for the pause menu.
			wrapText(midletApp.getString(lastMessageId = script[scriptPos + 1]));
			scriptPos += 8;
		}
		// After the last instruction the next stage is saved; past stage 17 the game ends, else
		// the success text is shown.
		if (scriptPos >= script.length) {
			playRes1Sound(129, 0);
			stage = loadedLevel + 1;
			loadLevel(-1);
			saveGame();
			if (stage > 17) {
				finishGame();
				return;
			}
			wrapText(midletApp.getString(296));
		}
	}

	void selectWeapon(int slot) {
		// The icon resource for slot s is WEAPON_ICONS[s]; a slot without an icon throws into the
		// catch and leaves weaponIcon as it was.
		selectedWeapon = slot;
		try {
			weaponIcon = loadImage(WEAPON_ICONS[selectedWeapon]);
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds an object to the grid cell of 100 x 100 pixels containing it.
	 */
	void placeObject(int x, int y, int angle, int type) {
		// Example: x 250, y 130 lands in cell 2, 1 as offsets 50, 30; the cell array grows by four
		// bytes, and revealCell adds back the 128 taken off the angle. Objects off the grid are
		// dropped.
		int gridx = x / 100;
		int gridy = y / 100;
		if (gridx >= 0 && gridy >= 0 && gridx < gridCols && gridy < gridRows) {
			int gridCell = gridx + gridy * gridCols;
			int length = gridCells[gridCell].length;
			byte[] obj1 = new byte[length + 4];
			System.arraycopy(gridCells[gridCell], 0, obj1, 0, length);
			obj1[length + 0] = (byte) (x - gridx * 100);
			obj1[length + 1] = (byte) (y - gridy * 100);
			obj1[length + 2] = (byte) type;
			obj1[length + 3] = (byte) (angle - 128);
			gridCells[gridCell] = obj1;
		}
	}

	public byte getTileSolidity(int tile) {
		return tileSolidity[tile];
	}

	public void loadMap(String level) {
		// First byte width, second height, then rows of tile bytes; read as signed bytes, each
		// size is at most 127.
		byte[] data = MainMidlet.readResource(level);
		int ix = 0;
		mapWidth = data[ix++];
		mapHeight = data[ix++];
		tileIndices = new byte[mapWidth * mapHeight];
		for (int j = 0; j < mapHeight; j++)
			for (int i = 0; i < mapWidth; i++)
				tileIndices[j * mapWidth + i] = data[ix++];
	}

	void loadObjects(String path) {
		byte[] data = MainMidlet.readResource(path);
		int ix = 0;
		// Same header as the map; each cell then has an object count and four bytes per object, x,
		// y, angle and type, which placeObject appends after the cleared flag byte.
		gridCols = data[ix++];
		gridRows = data[ix++];
		// the first byte of each cell tells whether its objects are spawned
		gridCells = new byte[gridCols * gridRows][1];
		for (int gridy = 0; gridy < gridRows; gridy++)
			for (int gridx = 0; gridx < gridCols; gridx++) {
				byte objs = data[ix++];
				int startx = gridx * 100;
				int starty = gridy * 100;
				for (int j = 0; j < objs; j++) {
					int x = startx + data[ix++];
					int y = starty + data[ix++];
					byte angle = data[ix++];
					byte type = data[ix++];
					placeObject(x, y, angle, type);
				}
			}
	}

	public void loadResources() throws IOException {
		// Runs on the splash thread, moving the progress from 1 to 100 along the steps.
		setLoadProgress(1);
		playRes1Sound(128, -1);
		screenWidth = getWidth();
		screenHeight = getHeight();
		screenCenterX = screenWidth >> 1;
		screenCenterY = screenHeight >> 1;

		Entity.initSqrtTable();

		fontHeight = Font.getDefaultFont().getHeight();
		setFrameRate(15);
		MainMidlet.setResourcePath("/res1.raw");
		homeIcon = loadImage(199);
		officeIcon = loadImage(200);
		garageIcon = loadImage(201);
		MainMidlet.setResourcePath("/res.raw");

		loadMap("/map.dat");
		setLoadProgress(10);

		Stage.loadTables("/anim.dat");
		setLoadProgress(15);

		Stage.loadStages("/kat.dat");
		setLoadProgress(20);

		loadCityMap(tileIndices, tileFlags);
		setLoadProgress(30);

		loadObjects("/obj.dat");
		loadAllShapes();

		// computeRange runs for each stage after index 0 once the tiles and shapes are loaded.
		int n = Stage.stages.length;
		for (int i = 1; i < n; i++) {
			Stage.stages[i].computeRange(this);
		}
		// The overview map starts centred; when it is larger than the screen the offset is
		// negative and updateMap scrolls it.
		viewOffsetX = screenWidth - mapWidth >> 1;
		viewOffsetY = screenHeight - mapHeight >> 1;
		viewMapWidth = mapWidth;
		viewMapHeight = mapHeight;
		setLoadProgress(100);

		wrapText(midletApp.getString(297));
		introRunning = true;
		try {
			// show the intro text for up to seven seconds
			long startTime = System.currentTimeMillis();
			// The intro runs tick on this thread at a nominal 100 ms per step until the text is
			// closed, which sets phase 0, or seven seconds pass.
			for (long elapsedTime = 0; phase == 2 && elapsedTime < 7000; elapsedTime = System.currentTimeMillis() - startTime) {
				refresh();
				tick(100);
				keysPressed &= ~pressedKeys;
			}
		} catch (Exception ex) {
		}
		introRunning = false;
		phase = -1;
		// The main menu follows; this also ends the splash thread's blink loop.
		changeState(1);
	}

	/**
	 * Spawns the objects of a grid cell coming into view.
	 */
	void revealCell(int tx, int ty) {
		// Spawns once per reveal: the flag byte blocks repeats until hideCell clears it. Example:
		// offset 50, 30 in cell 2, 1 gives (250 << 8, 130 << 8), since + binds tighter than <<.
		// The owner is the cell index so hideCell can find them.
		int gridCell = tx + ty * gridCols;
		byte[] obj = gridCells[gridCell];
		if (obj[0] == 1)
			return;
		obj[0] = 1;
		for (int i = 1; i < obj.length; i += 4) {
			byte type = obj[i + 2];
			new Entity(Stage.stages[type], tx * 100 + obj[i + 0] << 8, ty * 100 + obj[i + 1] << 8, obj[i + 3] + 128 << 8, 2, 0).owner = gridCell;
		}
	}

	/**
	 * Removes the objects of a grid cell leaving the view, unless they are near the player.
	 */
	void hideCell(int tx, int ty) {
		int gridCell = tx + ty * gridCols;
		byte[] obj = gridCells[gridCell];
		if (obj[0] == 0)
			return;
		obj[0] = 0;
		// Only dormant objects of the cell are handled; within 70 of the player they stay with
		// owner 0, left to removeFarObjects.
		for (int i = 0; i < Entity.dormantList.size(); i++) {
			Entity ent = (Entity) Entity.dormantList.elementAt(i);
			if (ent.owner == gridCell) {
				if (cameraTarget.distanceTo(ent) > 70L)
					ent.markDeferred();
				else
					ent.owner = 0;
			}
		}
	}

	int forwardX(int value, int angle) {
		// Projects value along the angle: angles run 65536 per turn, the table index is angle >>
		// 8, and forwardY reads 64 steps later, a quarter turn.
		return value * sinTable[angle >> 8 & 0xff] >> 7;
	}

	int forwardY(int value, int angle) {
		return value * sinTable[(angle >> 8) + 64 & 0xff] >> 7;
	}

	void removeFarObjects(Vector list, int range) {
		// Only objects with owner 0, tied to no cell or script, are removed when farther than
		// range from the player.
		for (int i = 0; i < list.size(); i++) {
			Entity ent = (Entity) list.elementAt(i);
			if (ent.owner == 0 && cameraTarget.distanceTo(ent) > range)
				ent.markDeferred();
		}
	}

	void startMenu(int menuType, String[] items) {
		phase = 3;
		menuKind = menuType;
		menuSelected = 0;
		menuItems = items;
	}

	/**
	 * Lets the player character leave the vehicle at the first free side.
	 */
	void exitVehicle() {
		// The four points beside the vehicle are tried in order; the character, put in state 1
		// only for the move check, appears at the first free one and the vehicle gets gear -666.
		// Nothing happens if all are blocked or the character is not idle.
		int[] points = sidePoints(cameraTarget);
		for (int i = 0; i < 8; i += 2) {
			int x = points[i];
			int y = points[i + 1];
			int oldState = selectedUnit.state;
			if (selectedUnit.isIdle()) {
				selectedUnit.state = 1;
				if (selectedUnit.tryMove(x, y, selectedUnit.angle)) {
					selectedUnit.state = oldState;
					cameraTarget.gear = -666;
					cameraTarget = selectedUnit;
					cameraTarget.enqueueActive();
					return;
				}
				selectedUnit.state = oldState;
			}
		}
	}

	/**
	 * Spawns the grid cells coming into view and removes those leaving it.
	 */
	void updateCamera() {
		// Grid cell of the camera, clamped so the 3 x 3 window stays on the grid. Example: moving
		// from cell 5, 5 to 6, 5 reveals column 7 and hides column 4, rows 4 to 6.
		int cx = (cameraTarget.posX >> 8) / 100;
		int cy = (cameraTarget.posY >> 8) / 100;
		if (cx < visionRadius)
			cx = visionRadius;
		if (cy < visionRadius)
			cy = visionRadius;
		if (cx > gridCols - 1 - visionRadius)
			cx = gridCols - visionRadius - 1;
		if (cy > gridRows - 1 - visionRadius)
			cy = gridRows - visionRadius - 1;
		if (cx != lastTileX || cy != lastTileY) {
			for (int dy = -visionRadius; dy <= visionRadius; dy++) {
				for (int dx = -visionRadius; dx <= visionRadius; dx++) {
					int nx = cx + dx;
					int ny = cy + dy;
					int ox = lastTileX + dx;
					int oy = lastTileY + dy;
					// A new cell is revealed only outside the old window and an old cell hidden
					// only outside the new one; ox >= 0 skips the dummy window of the first call.
					if (nx < lastTileX - visionRadius || nx > lastTileX + visionRadius || ny < lastTileY - visionRadius || ny > lastTileY + visionRadius)
						revealCell(nx, ny);
					if (ox >= 0 && (ox < cx - visionRadius || ox > cx + visionRadius || oy < cy - visionRadius || oy > cy + visionRadius))
						hideCell(ox, oy);
				}
			}
		}
		lastTileX = cx;
		lastTileY = cy;
	}

	void updateAim(Entity s) {
		// The centre is the mean of the four corners, the sum shifted by 10: 2 for the average and
		// 8 for the fixed point. The radius is half the distance between corners 0 and 2, plus
		// one.
		int[] crosshair = s.corners();
		int spriteX = crosshair[0] + crosshair[2] + crosshair[4] + crosshair[6] >> 10;
		int spriteY = crosshair[1] + crosshair[3] + crosshair[5] + crosshair[7] >> 10;
		int dx = s.type.cornerOffsets[0] - s.type.cornerOffsets[4] >> 8;
		int dy = s.type.cornerOffsets[1] - s.type.cornerOffsets[5] >> 8;
		int spriteRad = (Entity.isqrt(dx * dx + dy * dy) >> 1) + 1;
		hasAim = true;
		aimX = spriteX;
		aimY = spriteY;
		aimRadius = spriteRad;
	}

	/**
	 * @return Four points, as x and y pairs, beside the sides of an object.
	 */
	int[] sidePoints(Entity s) {
		// For each side, in sockets order, the midpoint of two neighbouring corners is moved out
		// by three times the character's radius, along a table direction turned a quarter turn per
		// side from the object's angle.
		int[] sockets = { 1, 3, 0, 2 };
		int[] corners = s.corners();
		int[] crotches = new int[8];
		for (int i = 0; i < 4; i++) {
			int j = sockets[i];
			int x = corners[0 + 2 * j] + corners[2 + 2 * j & 7] >> 1;
			int y = corners[1 + 2 * j] + corners[3 + 2 * j & 7] >> 1;
			int l = i << 1;
			crotches[l] = x + (selectedUnit.type.radius >> 8) * sinTable[(s.angle >> 8) - 64 * j + 128 & 0xff] * 3;
			crotches[l + 1] = y + (selectedUnit.type.radius >> 8) * sinTable[(s.angle >> 8) - 64 * j + 128 + 64 & 0xff] * 3;
		}
		return crotches;
	}

	void updateGame(long timeSpent) {
		// All of a frame's game logic; an exception skips the rest of the frame.
		frameCounter++;
		try {
			int moveX = 0;
			int moveY = 0;
			int action = 0;
			int fire = 0;

			// number keys feed the cheat sequence
			int digit = -1;
			if ((pressedKeys & 0x1L) != 0L)
				digit = 0;
			if ((pressedKeys & 0x2L) != 0L)
				digit = 1;
			if ((pressedKeys & 0x4L) != 0L)
				digit = 2;
			if ((pressedKeys & 0x8L) != 0L)
				digit = 3;
			if ((pressedKeys & 0x10L) != 0L)
				digit = 4;
			if ((pressedKeys & 0x20L) != 0L)
				digit = 5;
			if ((pressedKeys & 0x40L) != 0L)
				digit = 6;
			if ((pressedKeys & 0x80L) != 0L)
				digit = 7;
			if ((pressedKeys & 0x100L) != 0L)
				digit = 8;
			if ((pressedKeys & 0x200L) != 0L)
				digit = 9;
			if (digit != -1) {
				if (cheatIndex < cheatSequence.length) {
					if (digit == cheatSequence[cheatIndex])
						cheatIndex++;
					else {
						cheatIndex = 0;
						cheatValue = 0;
					}
				} else {
					// two more digits select a stage, 00 gives gold and all weapons
					cheatValue *= 10;
					cheatValue += digit;
					cheatIndex++;
					if (cheatIndex == cheatSequence.length + 2) {
						cheatIndex = 0;
						if (cheatValue == 0) {
							gold = 100000;
							weaponAmmo[0] = 1;
							weaponAmmo[1] = 1;
							weaponAmmo[2] = 1;
						} else {
							stage = cheatValue;
							loadLevel(-1);
						}
						cheatValue = 0;
					}
				}
			}
			int climb = 0;
			// On foot the arrows act while held; in a vehicle up and down come from presses, while
			// climb keeps the held state for long presses.
			long keys = heldKeys;
			if (cameraTarget.type.aiType == 1)
				keys = pressedKeys;
			// moveX 1 is the left arrow and moveY 1 the up arrow; positions subtract them, so up
			// lowers y.
			if ((heldKeys & 0x10000L) != 0L)
				moveX = 1;
			if ((heldKeys & 0x20000L) != 0L)
				moveX = -1;
			if ((keys & 0x40000L) != 0L)
				moveY = 1;
			if ((keys & 0x80000L) != 0L)
				moveY = -1;
			if ((heldKeys & 0x40000L) != 0L)
				climb = 1;
			if ((heldKeys & 0x80000L) != 0L)
				climb = -1;
			// The star key opens the pause menu, with a save entry only outside missions.
			if ((pressedKeys & 0x400L) != 0L) {
				// pause menu
				boolean withSave = noMissionRunning();
				String[] items = new String[3 + (withSave ? 1 : 0)];
				items[0] = midletApp.getString(259);
				items[1] = midletApp.getString(260);
				if (withSave) {
					items[2] = midletApp.getString(271);
					items[3] = midletApp.getString(255);
				} else
					items[2] = midletApp.getString(255);
				startMenu(4, items);
			}
			// The action bit 0x100000 counts only while neither up nor down is in use.
			if ((pressedKeys & 0x100000L) != 0L && moveY == 0)
				action = 1;
			// Number key 0, bit 0x1, fires while held.
			if ((heldKeys & 0x1L) != 0L)
				fire = 1;
			// Pound cycles to the next owned weapon among slots 0 to 2; from -1 the search starts
			// at slot 0.
			if ((pressedKeys & 0x800L) != 0L) {
				// next available weapon
				int w = selectedWeapon;
				for (int i = 0; i < 3; i++) {
					w = (w + 1) % 3;
					if (weaponAmmo[w] != -1) {
						selectedWeapon = w;
						selectWeapon(w);
						break;
					}
				}
			}
			if (cameraTarget.type.aiType == 0) {
				// Walking distance this frame, speed per second times elapsed ms; the eight key
				// combinations map to headings 32 steps apart on the 256 step circle.
				int c = (int) (cameraTarget.type.speed * timeSpent / 1000L);
				int last = 0;
				if (moveX == 1 && moveY == 0)
					last = 192;
				if (moveX == 1 && moveY == 1)
					last = 160;
				if (moveX == 0 && moveY == 1)
					last = 128;
				if (moveX == -1 && moveY == 1)
					last = 96;
				if (moveX == -1 && moveY == 0)
					last = 64;
				if (moveX == -1 && moveY == -1)
					last = 32;
				if (moveX == 0 && moveY == -1)
					last = 0;
				if (moveX == 1 && moveY == -1)
					last = 224;
				int off;
				// Character 0 uses animation tables from 0, character 1 from 49: offset 2
				// standing, 0 or 1 walking, by vertical direction.
				if (selectedUnit == playerUnits[0])
					off = 0;
				else
					off = 49;
				if (moveY == 0 && moveX == 0)
					cameraTarget.setShape(Stage.dataTables[off + 2]);
				else {
					cameraTarget.tryMove(cameraTarget.posX - moveX * c, cameraTarget.posY - moveY * c, last << 8);
					cameraTarget.setShape(Stage.dataTables[off + (moveY == 1 ? 0 : 1)]);
				}
			} else {
				// In a vehicle, holding up or down past 500 ms applies throttle every frame;
				// shorter presses apply one step per press.
				if (holdMs > 500L) {
					if (climb != 0)
						cameraTarget.setThrottle(climb);
				} else if (moveY != 0)
					cameraTarget.setThrottle(moveY);
				if (moveX != 0)
					cameraTarget.setTurnRate(moveX);
			}
			hasAim = false;

			if (cameraTarget.type.aiType == 0) {
				// Objects within 25 of the player, plus the office when close; the loop handles
				// the first one offering an interaction and breaks, so one action happens per
				// frame.
				Vector neighbours = cameraTarget.nearbyEntities(25);
				int homeDist = missionOffice.distanceSq(cameraTarget.posX, cameraTarget.posY);
				if (homeDist < 625)
					cameraTarget.insertSorted(neighbours, missionOffice, homeDist);

				for (int i = 0; i < neighbours.size(); i++) {
					Entity spf = (Entity) neighbours.elementAt(i);
					int d = (int) cameraTarget.distanceTo(spf);
					if (cameraTarget != spf) {
						// A point-at step on this object is met by the action key; word 2 of that
						// step being 0 stops the loop here, otherwise later objects are still
						// checked.
						if (!noMissionRunning() && scriptPos < script.length && script[scriptPos] == 1 && levelSprites[script[scriptPos + 1]] == spf) {
							updateAim(spf);
							if (action != 1)
								break;
							scriptPos += 8;
							if (script[scriptPos + 2 - 8] == 0)
								break;
						}
						if (spf == missionOffice && noMissionRunning()) {
							updateAim(spf);
							if (action != 1)
								break;
							// With a working car the next mission starts, stamping the frame time
							// between slow steps so their time is not counted as a frame; without
							// one, 3000 gold buys a new car at 1250, 1866, else a refusal text
							// shows.
							if (stage <= 17) {
								if (playerCar.health > 0) {
									// start the next mission
									markFrameTime();
									saveGame();
									markFrameTime();
									loadLevel(-1);
									markFrameTime();
									Entity.tickAll(1L);
									markFrameTime();
									loadLevel(stage);
									markFrameTime();
									break;
								}
								if (gold >= 3000) {
									// buy a new vehicle
									wrapText(midletApp.getString(273));
									addGold(-3000);
									playerCar = new Entity(Stage.stages[4], 320000, 477696, 0, 1, 0);
									playerCar.owner = -1;
									break;
								}
								wrapText(midletApp.getString(274));
								break;
							}
						}
						// Any vehicle can be entered except stage 3 objects in state 3; the
						// character is parked and the vehicle becomes the controlled entity.
						if (spf.type.aiType == 1 && (spf.type.stageIndex != 3 || spf.state != 3)) {
							// enter a vehicle
							updateAim(spf);
							if (action == 1 && spf != null && spf.isUnmarked()) {
								selectedUnit.markDeferred();
								cameraTarget = spf;
								cameraTarget.moveToActive();
							}
							break;
						}
						// Stage 25 objects within 15: in state 4 they escape into state 5 half the
						// time, otherwise the object goes and pays 100.
						if (spf.type.stageIndex == 25 && d < 15 && spf.state != 5) {
							updateAim(spf);
							if (action == 1) {
								int killed = 1;
								if (spf.state == 4 && MainMidlet.nextRandom(2) == 0) {
									killed = 0;
									spf.state = 5;
								}
								if (killed != 0) {
									spf.markDeferred();
									addGold(100);
									wrapText(getString(268));
								}
							}
							break;
						}
						// Stage 29 objects within 15 are picked up for 50 gold.
						if (spf.type.stageIndex == 29 && d < 15) {
							updateAim(spf);
							if (action == 1) {
								addGold(50);
								spf.markDeferred();
							}
							break;
						}
					}
				}
			}
			// The action key in a vehicle in gear below 3 lets the character out.
			if (action == 1 && cameraTarget.type.aiType == 1 && cameraTarget.gear < 3)
				exitVehicle();

			fireCooldown = (int) (fireCooldown - timeSpent);
			if (fireCooldown < 0)
				fireCooldown = 0;

			// Weapons 0 and 1 fire stage 28 shots every 600 or 200 ms, weapon 2 stage 10 shots
			// every 2000 ms.
			if (fire == 1 && selectedWeapon != -1 && weaponAmmo[selectedWeapon] > 0 && fireCooldown <= 0) {
				Stage shotType = null;
				int cooldown = 0;
				switch (selectedWeapon) {
				case 0:
					shotType = Stage.stages[28];
					cooldown = 600;
					break;
				case 1:
					shotType = Stage.stages[28];
					cooldown = 200;
					break;
				case 2:
					shotType = Stage.stages[10];
					cooldown = 2000;
					break;
				default:
					break;
				}
				if (cameraTarget == selectedUnit) {
					// On foot the shot starts ahead by one and a half times both radii; in a
					// vehicle 4352 units out along the heading turned by 5120, 20 of the 256
					// steps.
					int d = (cameraTarget.type.radius + shotType.radius) * 3 / 2;
					int dx = forwardX(d, cameraTarget.angle);
					int dy = forwardY(d, cameraTarget.angle);
					new Entity(shotType, cameraTarget.posX + dx, cameraTarget.posY + dy, cameraTarget.angle, 1, 0);
				} else {
					int d = 4352;
					int dx = forwardX(d, cameraTarget.angle + 5120);
					int dy = forwardY(d, cameraTarget.angle + 5120);
					new Entity(shotType, cameraTarget.posX + dx, cameraTarget.posY + dy, cameraTarget.angle, 1, 0);
				}
				fireCooldown = cooldown;
			}
			Entity.tickAll(timeSpent);
			updateParticles((int) timeSpent);
			if (cameraTarget.type.aiType == 1) {
				// exhaust smoke
				addParticle(cameraTarget.posX + cameraTarget.smokeOffsetX(), cameraTarget.posY + cameraTarget.smokeOffsetY(), cameraTarget.velX / 2 + MainMidlet.nextRandom(4096) - 2048,
						cameraTarget.velY / 2 + MainMidlet.nextRandom(4096) - 2048, 1000, 0);
			}
			// While the panic timer runs, its centre follows the player.
			if (Entity.panicTime > 0) {
				Entity.panicTime = (int) (Entity.panicTime - timeSpent);
				if (Entity.panicTime <= 0)
					Entity.panicTime = 0;
				Entity.panicX = cameraTarget.posX;
				Entity.panicY = cameraTarget.posY;
			}

			// repair a vehicle at the repair site, costing gold
			if (cameraTarget.type.aiType == 1 && cameraTarget.chebyshevDistance(325376, 498688) < 30L) {
				int maxDamage = cameraTarget.type.maxHealth;
				if (maxDamage - cameraTarget.health > 0) {
					// Example: an 80 ms frame repairs 2 points for 4 gold; at least one point is
					// repaired when the gold suffices.
					int repairCost = (int) timeSpent / 40;
					int repairCredits = repairCost * 2;
					if (repairCost < 1)
						repairCost = 1;
					if (gold >= repairCredits) {
						cameraTarget.health += repairCost;
						if (cameraTarget.health > maxDamage)
							cameraTarget.health = maxDamage;
						addGold(-repairCredits);
					}
				}
			}
			// heal the player character at home
			if (cameraTarget == selectedUnit && cameraTarget.chebyshevDistance(115968, 281600) < 30L) {
				int maxDamage = cameraTarget.type.maxHealth;
				if (maxDamage - cameraTarget.health > 0) {
					// Healing at home, 453, 1100, costs one gold per point.
					int repairCost = (int) timeSpent / 40;
					int repairCredits = repairCost * 1;
					if (repairCost < 1)
						repairCost = 1;
					if (gold >= repairCredits) {
						cameraTarget.health += repairCost;
						if (cameraTarget.health > maxDamage)
							cameraTarget.health = maxDamage;
						addGold(-repairCredits);
					}
				}
			}

			// spawn traffic and pickups on a random tile spf, but not in, the view centre
			int centerX = (-cameraPanX + screenCenterX) / tileW;
			int centerY = (-cameraPanY + screenCenterY) / tileH;
			// Offsets from -5 to 5 tiles; cells within 3 of the centre are skipped. Tile values 1,
			// 2, 9 and 10 spawn a car in a fixed lane with a quarter turn heading; values 3 and 6
			// spawn walkers or pickups.
			int rangeX = MainMidlet.nextRandom(11) - 5;
			int rangeY = MainMidlet.nextRandom(11) - 5;
			int px = centerX + rangeX;
			int py = centerY + rangeY;
			if ((rangeX < -3 || rangeX > 3 || rangeY < -3 || rangeY > 3) && px >= 0 && py >= 0 && px < mapWidth && py < mapHeight) {
				int sptile = getTile(px, py);
				if (sptile != 3 && sptile != 6) {
					if (carCount < 7) {
						int newUnit = 0;
						int sx = 0;
						int sy = 0;
						int angle = 0;
						if (sptile == 1) {
							newUnit = 1;
							sx = px * tileW + 5 << 8;
							sy = py * tileH + 25 << 8;
							angle = 32768;
						} else if (sptile == 2) {
							newUnit = 1;
							sx = px * tileW - 5 << 8;
							sy = py * tileH + 5 << 8;
							angle = 16384;
						} else if (sptile == 9) {
							newUnit = 1;
							sx = px * tileW + 15 << 8;
							sy = py * tileH - 5 << 8;
							angle = 0;
						} else if (sptile == 10) {
							newUnit = 1;
							sx = px * tileW + 25 << 8;
							sy = py * tileH + 15 << 8;
							angle = 49152;
						}
						if (newUnit != 0) {
							carCount++;
							int[] typeSelection = { 1, 2, 5, 6, 7 };
							int newType = typeSelection[MainMidlet.nextRandom(typeSelection.length)];
							// Type 3 replaces the random pick with a chance of 5 + stage percent.
							if (MainMidlet.nextRandom(100) < 5 + stage)
								newType = 3;
							Entity sp = new Entity(Stage.stages[newType], sx, sy, angle, 2, 0);
							sp.state = 3;
							sp.cellX = px;
							sp.cellY = py;
						}
					}
				} else if (pedestrianCount < 7 - (spawnedCount >> 1)) {
					// Walkers are capped at 7 minus half of spawnedCount. One in ten is a stage 29
					// pickup, one in eight of the rest a stage 25 object, else a stage 9 walker
					// with one of three variants.
					int bx = px * tileW + (tileW >> 1) << 8;
					int by = py * tileH + (tileH >> 1) << 8;
					if (MainMidlet.nextRandom(10) == 0) {
						new Entity(Stage.stages[29], bx, by, 0, 2, 0);
						pedestrianCount++;
					} else if (MainMidlet.nextRandom(8) == 0) {
						Entity ent = new Entity(Stage.stages[25], bx, by, 0, 4, 0);
						pedestrianCount++;
						if (ent != null) {
							ent.variant = 3;
						}
					} else {
						Entity ent = new Entity(Stage.stages[9], bx, by, 0, 4, 0);
						pedestrianCount++;
						if (ent != null) {
							ent.variant = MainMidlet.nextRandom(3);
						}
					}
				}
			}
			updateCamera();
			// housekeeping, one task every other frame
			if ((frameCounter & 1) == 0) {
				// Eight tasks rotate, so each runs once per 16 frames: removing far objects from
				// each list, freeing unused images, recounting traffic and dropping the oldest
				// remains above five.
				switch ((frameCounter >> 1) % 8) {
				case 0:
					removeFarObjects(Entity.activeList, 150);
					break;
				case 1:
					removeFarObjects(Entity.dormantList, 150);
					break;
				case 2:
					clearStaleSprites();
					break;
				case 3:
					removeFarObjects(Entity.effectList, 150);
					break;
				case 4:
					removeFarObjects(Entity.remainsList, 150);
					break;
				case 5:
					clearUnusedTiles();
					break;
				case 6:
					carCount = 0;
					pedestrianCount = 0;
					for (int i = 0; i < Entity.activeList.size(); i++) {
						Entity sx = (Entity) Entity.activeList.elementAt(i);
						if (sx.type.aiType == 1)
							carCount++;
						if (sx.type.aiType == 0)
							pedestrianCount++;
					}
					for (int i = 0; i < Entity.dormantList.size(); i++) {
						Entity sx = (Entity) Entity.dormantList.elementAt(i);
						if (sx.type.aiType == 1)
							carCount++;
						if (sx.type.aiType == 0 || sx.type.stageIndex == 29)
							pedestrianCount++;
					}
					break;
				case 7:
					if (Entity.remainsList.size() > 5)
						Entity.remainsList.removeElementAt(0);
					break;
				default:
					break;
				}
			}
			// A dead character or a wrecked controlled entity plays sound 130 and starts the dying
			// phase.
			if (selectedUnit.health <= 0 || cameraTarget.health == 0) {
				playRes1Sound(130, 0);
				phase = 4;
			}
			updateMission(timeSpent);
		} catch (Exception er) {
		}
	}

	public int getTile(int x, int y) {
		// Outside the map it returns 0, the water colour of the overview map.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int tile = tileIndices[x + y * mapWidth];
			if (tile > tileLimit)
				tile -= tileLimit;
			return tile;
		}
		return 0;
	}

	/**
	 * Scrolls the overview map.
	 */
	void updateMap() {
		// Action or star closes the map; arrows scroll 8 pixels when the map is larger than the
		// screen, clamped so no gap shows.
		if ((pressedKeys & 0x100400L) != 0L)
			phase = 0;
		if (viewMapWidth > screenWidth) {
			if ((heldKeys & 0x10000L) != 0L)
				viewOffsetX += 8;
			if ((heldKeys & 0x20000L) != 0L)
				viewOffsetX -= 8;
			int min = screenWidth - viewMapWidth;
			if (viewOffsetX < min)
				viewOffsetX = min;
			if (viewOffsetX > 0)
				viewOffsetX = 0;
		}
		if (viewMapHeight > screenHeight) {
			if ((heldKeys & 0x80000L) != 0L)
				viewOffsetY -= 8;
			if ((heldKeys & 0x40000L) != 0L)
				viewOffsetY += 8;
			int min = screenHeight - viewMapHeight;
			if (viewOffsetY < min)
				viewOffsetY = min;
			if (viewOffsetY > 0)
				viewOffsetY = 0;
		}
	}

	/**
	 * Scrolls and closes the text screen.
	 */
	void updateText() {
		// Action closes the text; down scrolls forward and up back, one line per frame.
		if ((pressedKeys & 0x100000L) != 0L) {
			phase = 0;
			wrappedLines = null;
		}
		if ((heldKeys & 0x80000L) != 0L && scrollOffset < lineCount - visibleLines)
			scrollOffset++;
		if ((heldKeys & 0x40000L) != 0L && scrollOffset > 0)
			scrollOffset--;
	}

	/**
	 * Slows the world down for three seconds after losing, then offers to continue.
	 */
	public void updateGameOver(long timeSpent) {
		// Game time slows linearly to zero over three seconds. Example: at 1500 ms a 66 ms frame
		// advances the world by 33 ms.
		endTimerMs = (int) (endTimerMs + timeSpent);
		if (endTimerMs < 3000) {
			Entity.tickAll(timeSpent * (3000 - endTimerMs) / 3000L);
		} else {
			endTimerMs = 0;
			startMenu(5, new String[] { midletApp.getString(269), midletApp.getString(270) });
		}
	}

	public void updateMenu() {
		// Up and down wrap around the items.
		if ((pressedKeys & 0x80000L) != 0L) {
			menuSelected++;
			if (menuSelected >= menuItems.length)
				menuSelected = 0;
		}
		if ((pressedKeys & 0x40000L) != 0L) {
			menuSelected--;
			if (menuSelected < 0)
				menuSelected = menuItems.length - 1;
		}
		if ((pressedKeys & 0x100000L) != 0L) {
			// Pause menu: 0 opens the map, 1 repeats the mission text or string 220 outside
			// missions, 2 saves when that entry exists, the last entry resumes.
			if (menuKind == 4) {
				if (menuSelected == 0)
					phase = 1;
				else if (menuSelected == 1)
					wrapText(midletApp.getString(noMissionRunning() ? 220 : lastMessageId));
				else if (menuSelected == 2 && noMissionRunning()) {
					saveGame();
					wrapText(midletApp.getString(272));
				} else
					phase = 0;
			} else if (menuKind == 5) {
				// After a loss: 0 reloads the save with the player at home, 1 ends the game.
				if (menuSelected == 0) {
					transitionPending = true;
					transitionNewGame = false;
					restartAtHome = true;
				}
				if (menuSelected == 1)
					finishGame();
			}
		}
	}

	/**
	 * Advances the game by one frame.
	 */
	public void tick(long timeSpent) {
		// Rendering of game state is blocked while this runs.
		drawing = true;
		try {
			try {
				if (sleepMs != 0) {
					Thread.sleep(sleepMs);
				}
				// A queued transition builds the world first, then ends any mission and shows text
				// 220 on stage 1.
				if (transitionPending) {
					transitionPending = false;
					startLevel(transitionNewGame, restartAtHome);
					restartAtHome = false;
					loadLevel(-1);
					if (stage <= 1)
						wrapText(midletApp.getString(220));
				}
				// Longer frames count as 400 ms.
				if (timeSpent > 400L)
					timeSpent = 400L;
				totalMs += timeSpent;
				prevHeldKeys = heldKeys;
				heldKeys = getHeldKeys();
				// holdMs grows while some key stays down from frame to frame and restarts at 0
				// otherwise.
				if ((heldKeys & prevHeldKeys) != 0L)
					holdMs += timeSpent;
				else
					holdMs = 0L;
				pressedKeys = getPressedKeys();
				if (heldKeys != 0L)
					blinkMs = (int) (blinkMs + timeSpent);
				if (blinkMs > 500)
					blinkMs = 0;
				frameMs = (int) timeSpent;
				switch (phase) {
				case 0:
					updateGame(timeSpent);
					break;
				case 1:
					updateMap();
					break;
				case 2:
					updateText();
					break;
				case 3:
					updateMenu();
					break;
				case 4:
					updateGameOver(timeSpent);
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
		} catch (Error e) {
			// Errors such as running out of memory free the decoded image caches.
			clearStaleSprites();
			clearUnusedTiles();
		}
		drawing = false;
	}

	void drawMapCross(int x, int y) {
		// World fixed point to overview pixel: (x >> 8) / tileW, scaled by viewMapWidth /
		// mapWidth, which is 1 as set up.
		int sx = (x >> 8) * viewMapWidth / (tileW * mapWidth) + viewOffsetX;
		int sy = (y >> 8) * viewMapHeight / (tileH * mapHeight) + viewOffsetY;
		int r = 3;
		gc.drawLine(sx - r, sy - r, sx + r, sy + r);
		gc.drawLine(sx - r, sy + r, sx + r, sy - r);
	}

	void drawMapCircle(int x, int y) {
		int sx = (x >> 8) * viewMapWidth / (tileW * mapWidth) + viewOffsetX;
		int sy = (y >> 8) * viewMapHeight / (tileH * mapHeight) + viewOffsetY;
		int r = 3;
		gc.drawArc(sx - r, sy - r, 2 * r, 2 * r, 0, 360);
	}

	void drawOutlinedString(Graphics g, int x, int y, String s) {
		g.setColor(0, 0, 0);
		g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(255, 255, 255);
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void clearScreen(Graphics g, boolean unused) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(200, 184, 248);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	void drawMapImage(Image image, int x, int y) {
		// x and y are world pixels, not fixed point; the image is centred on its tile.
		gc.drawImage(image, viewOffsetX + x / tileW - (image.getWidth() >> 1), viewOffsetY + y / tileH - (image.getHeight() >> 1), 0);
	}

	public void drawText(Graphics g) {
		g.setFont(Font.getDefaultFont());
		clearScreen(g, false);
		g.setColor(0, 0, 0);
		// Stops at the visible lines or when the next line would pass the 128 pixel height.
		for (int i = 0; i < visibleLines && (i + 1) * fontHeight <= getHeight(); i++)
			g.drawString(wrappedLines[i + scrollOffset], marginLeft, i * fontHeight + marginTop, Graphics.LEFT | Graphics.TOP);
	}

	public void render(Graphics g) {
		try {
			// The order decides what shows: intro text, a blank screen during transitions or a
			// tick, the menu screens outside state 2, and otherwise the game.
			g.setClip(0, 0, screenWidth, screenHeight);
			if (introRunning) {
				drawText(g);
				return;
			}
			if (transitionPending || drawing) {
				clearScreen(g, false);
				return;
			}
			if (getScreenState() != 2) {
				drawFrame(g);
				return;
			}
			animFrame++;
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			int bands = 4;
			// the camera leads in the direction of movement
			lagX = (lagX * 7 + cameraTarget.velX / 2) / 8;
			lagY = (lagY * 7 + cameraTarget.velY / 2) / 8;
			// Example: velX 4096 settles lagX at 2048, 8 pixels ahead. The pan is then clamped so
			// the map covers the screen.
			cameraPanX = (-(cameraTarget.posX + lagX) >> 8) + screenCenterX;
			cameraPanY = (-(cameraTarget.posY + lagY) >> 8) + screenCenterY;
			if (cameraPanX > 0)
				cameraPanX = 0;
			if (cameraPanY > 0)
				cameraPanY = 0;
			int minX = -mapWidth * tileW + screenWidth;
			int minY = -mapHeight * tileH + screenHeight;
			if (cameraPanX < minX)
				cameraPanX = minX;
			if (cameraPanY < minY)
				cameraPanY = minY;
			if (phase == 0 || phase == 4 || phase == 1) {
				// the screen is drawn in horizontal bands through a smaller back buffer
				int bandHeight = (screenHeight + bands - 1) / bands;
				// With the height of 128 each band is 32 rows; every band draws tiles, entities
				// and the upper tile layer into the back buffer and flushes it.
				for (int i = 0; i < bands; i++) {
					attachGraphics(g, 0, i * bandHeight, screenWidth, bandHeight);
					if (phase != 0 && phase != 4) {
						if (phase == 1)
							drawOverviewMap();
					} else {
						drawTiles(cameraPanX, cameraPanY, tileIndices, mapWidth, mapHeight);
						Entity.drawAll(cameraPanX, cameraPanY);
						drawTileLayer(cameraPanX, cameraPanY, tileFlags, mapWidth, mapHeight);
					}
					flushBackBuffer(g);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			if (phase == 4) {
				// Black bars close in from top and bottom over the dying phase, stopping at the
				// centre.
				int h = endTimerMs * screenCenterX / 3000;
				if (h > screenCenterY)
					h = screenCenterY;
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, h);
				g.fillRect(0, screenHeight - h, screenWidth, h);
			}
			if (phase == 0) {
				// health bar
				int color = cameraTarget.health * 511 / cameraTarget.type.maxHealth;
				int bar = cameraTarget.health * 30 / cameraTarget.type.maxHealth;
				g.setColor(0);
				g.fillRect(3, -4 + screenHeight - 30 - 1, 5, 32);
				if (color < 256)
					g.setColor(255, color, 0);
				else
					g.setColor(255 - (color - 256), 255, 0);
				g.fillRect(4, -4 + screenHeight - bar, 3, bar);
				drawParticles(cameraPanX, cameraPanY);
				if (hasAim) {
					int cx = aimX + cameraPanX;
					int cy = aimY + cameraPanY;
					// pulse goes 0, 1, 2, 3, 4, 3, 2, 1, so the brackets breathe by up to four
					// pixels.
					int pulse = animFrame % 8;
					if (pulse > 4)
						pulse = 8 - pulse;
					int size = aimRadius + (2 - pulse);
					g.setColor(0x00ff00);
					int len = 3;
					int x1 = cx - size;
					int y1 = cy - size;
					g.drawLine(x1, y1, x1 + len, y1);
					g.drawLine(x1, y1, x1, y1 + len);
					int x2 = cx + size;
					int y2 = cy - size;
					g.drawLine(x2, y2, x2 - len, y2);
					g.drawLine(x2, y2, x2, y2 + len);
					int x3 = cx + size;
					int y3 = cy + size;
					g.drawLine(x3, y3, x3 - len, y3);
					g.drawLine(x3, y3, x3, y3 - len);
					int x4 = cx - size;
					int y4 = cy + size;
					g.drawLine(x4, y4, x4 + len, y4);
					g.drawLine(x4, y4, x4, y4 - len);
				}
				g.setColor(0);
				for (int i = 0; i < tracers.size(); i++) {
					int[] line = (int[]) tracers.elementAt(i);
					g.drawLine((line[0] >> 8) + cameraPanX, (line[1] >> 8) + cameraPanY, (line[2] >> 8) + cameraPanX, (line[3] >> 8) + cameraPanY);
				}
				tracers.removeAllElements();
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				drawOutlinedString(g, 4, 4, "$" + String.valueOf(gold));
				if (weaponIcon != null && selectedWeapon != -1)
					g.drawImage(weaponIcon, screenWidth - 4 - weaponIcon.getWidth(), screenHeight - 4 - weaponIcon.getHeight(), Graphics.LEFT | Graphics.TOP);
				// The away timer shows while below its total, else the hard limit; under ten
				// seconds it blinks red.
				int timer = -1;
				if (timerLeft != timerTotal)
					timer = timerLeft;
				else if (timerMs >= 0)
					timer = timerMs;
				if (timer != -1) {
					int secs = timer / 1000;
					String s = "" + secs;
					if (secs < 10 && (animFrame & 3) < 2)
						g.setColor(255, 0, 0);
					drawOutlinedString(g, screenWidth - 30, 4, s);
				}
				if (hasTarget && (animFrame & 7) < 2) {
					// arrow pointing at the target, at the screen edge if it is off screen
					g.setColor(255, 255, 0);
					int dx = targetX - cameraTarget.posX;
					int dy = targetY - cameraTarget.posY;
					int arrowH = 9;
					int arrowW = 18;
					int spread = 10;
					int sx = (targetX >> 8) + cameraPanX;
					int sy = (targetY >> 8) + cameraPanY;
					int inZone = 0;
					// Inside the zone of a bring step a circle marks the zone; an on screen target
					// gets a wedge; otherwise dx * height is compared with dy * width and -dy *
					// width, the screen diagonals, to pick the edge where the ray leaves the
					// screen.
					if (!noMissionRunning() && script[scriptPos] == 2 && cameraTarget.chebyshevDistance(script[scriptPos + 2] << 8, script[scriptPos + 3] << 8) < script[scriptPos + 4])
						inZone = 1;
					if (inZone != 0) {
						short radius = script[scriptPos + 4];
						int diameter = radius * 2;
						g.drawArc(sx - radius, sy - radius, diameter, diameter, 0, 360);
					} else if (sx > 0 && sy > 0 && sx < screenWidth && sy < screenHeight) {
						g.setColor(0, 0, 0);
						g.fillArc(sx - arrowW - 5, sy + 2 - arrowH - 9, arrowW * 2 + 10, arrowH * 2 + 10, 270 - spread, spread * 2);
						g.setColor(255, 255, 0);
						g.fillArc(sx - arrowW, sy + 2 - arrowH, arrowW * 2, arrowH * 2, 270 - spread, spread * 2);
					} else if (dx * screenHeight > -dy * screenWidth) {
						if (dx * screenHeight > dy * screenWidth) {
							int ey = dy * screenCenterX / dx + screenCenterY;
							g.setColor(0, 0, 0);
							g.fillArc(-3 + screenWidth - arrowH - 1, ey - arrowW - 5, arrowH * 2 + 10, arrowW * 2 + 10, 180 - spread, spread * 2);
							g.setColor(255, 255, 0);
							g.fillArc(-3 + screenWidth - arrowH, ey - arrowW, arrowH * 2, arrowW * 2, 180 - spread, spread * 2);
						} else {
							int ex = dx * screenCenterY / dy + screenCenterX;
							g.setColor(0, 0, 0);
							g.fillArc(ex - arrowW - 5, -3 + screenHeight - arrowH - 1, arrowW * 2 + 10, arrowH * 2 + 10, 90 - spread, spread * 2);
							g.setColor(255, 255, 0);
							g.fillArc(ex - arrowW, -3 + screenHeight - arrowH, arrowW * 2, arrowH * 2, 90 - spread, spread * 2);
						}
					} else if (dx * screenHeight > dy * screenWidth) {
						int ex = dx * screenCenterY / -dy + screenCenterX;
						g.setColor(0, 0, 0);
						g.fillArc(ex - arrowW - 5, 2 - arrowH - 9, arrowW * 2 + 10, arrowH * 2 + 10, 270 - spread, spread * 2);
						g.setColor(255, 255, 0);
						g.fillArc(ex - arrowW, 2 - arrowH, arrowW * 2, arrowH * 2, 270 - spread, spread * 2);
					} else {
						int ey = dy * screenCenterX / -dx + screenCenterY;
						g.setColor(0, 0, 0);
						g.fillArc(2 - arrowH - 9, ey - arrowW - 5, arrowH * 2 + 10, arrowW * 2 + 10, 0 - spread, spread * 2);
						g.setColor(255, 255, 0);
						g.fillArc(2 - arrowH, ey - arrowW, arrowH * 2, arrowW * 2, 0 - spread, spread * 2);
					}
				}
			} else if (phase == 1) {
				// overview map, alternating markers and place icons
				if (totalMs % 1000L < 500L) {
					g.setColor(255, 255, 0);
					drawMapCircle(cameraTarget.posX, cameraTarget.posY);
					if (hasTarget)
						drawMapCross(targetX, targetY);
				} else {
					drawMapImage(homeIcon, 453, 1100);
					drawMapImage(officeIcon, 1000, 810);
					drawMapImage(garageIcon, 1271, 1948);
				}
			} else if (phase == 2) {
				drawText(g);
			} else if (phase == 3) {
				clearScreen(g, false);
				g.setColor(128, 128, 255);
				// The selected row gets a highlight bar one font height tall.
				g.fillRect(2, 4 + menuSelected * fontHeight, screenWidth - 4, fontHeight);
				g.setColor(0, 0, 0);
				for (int i = 0; i < menuItems.length; i++)
					g.drawString(menuItems[i], 4, 4 + i * fontHeight, Graphics.LEFT | Graphics.TOP);
			}
		} catch (Error e) {
			clearStaleSprites();
			clearUnusedTiles();
		} catch (Exception e) {
		}
	}

	public void addParticle(int x, int y, int dx, int dy, int life, int col) {
		// The first expired of the 15 slots is reused; when all are alive the particle is dropped.
		for (int c = 0; c < 90; c += 6) {
			if (particles[c + 4] <= 0) {
				particles[c + 0] = x;
				particles[c + 1] = y;
				particles[c + 2] = dx;
				particles[c + 3] = dy;
				particles[c + 4] = life;
				particles[c + 5] = col;
				return;
			}
		}
	}

	public void updateParticles(int timeSpent) {
		for (int c = 0; c < 90; c += 6)
			if (particles[c + 4] > 0) {
				// Velocities are per second in fixed point. Example: dx 2048 over 66 ms moves 135
				// units, about half a pixel.
				particles[c + 0] += particles[c + 2] * timeSpent / 1000;
				particles[c + 1] += particles[c + 3] * timeSpent / 1000;
				particles[c + 4] -= timeSpent;
			}
	}

	public void drawParticles(int camerax, int cameray) {
		for (int c = 0; c < 90; c += 6) {
			if (particles[c + 4] > 0) {
				// One pixel per live particle, drawn straight through gc.
				int x = camerax + (particles[c + 0] >> 8);
				int y = cameray + (particles[c + 1] >> 8);
				gc.setColor(particles[c + 5]);
				gc.drawLine(x, y, x, y);
			}
		}
	}

	public void attachGraphics(Graphics gc, int viewX, int viewY, int clipWidth, int clipHeight) {
		// setClip frees the buffers only on a size change and allocateBuffers then recreates them.
		this.gc = gc;
		directGc = DirectUtils.getDirectGraphics(gc);
		setClip(viewX, viewY, clipWidth, clipHeight);
		allocateBuffers();
	}

	/**
	 * Loads the tile set: tile size, tile count, palette count, the palette index per tile, the 16 colour palettes and the tiles at four bits per pixel.
	 */
	public void loadTileSet(String path) {
		try {
			// Header bytes: tile width, height, count and palette count, each 0 to 255; then one
			// palette index per tile, sixteen big endian 4444 colours per palette, and the tile
			// data.
			InputStream in = path.getClass().getResourceAsStream(path);
			tileW = in.read();
			tileH = in.read();
			tileCount = in.read();
			int paletteCount = in.read();
			tileBytes = new byte[tileCount][];
			tilePixels = new short[tileCount][];
			tilePalette = new byte[tileCount];
			tileState = new byte[tileCount];
			palettes = new short[paletteCount][];
			tileUse = new short[tileCount];
			in.read(tilePalette, 0, tileCount);
			boolean[] used = new boolean[paletteCount];
			for (int i = 0; i < paletteCount; i++) {
				palettes[i] = new short[16];
				for (int j = 0; j < 16; j++)
					palettes[i][j] = (short) ((in.read() & 0xff) << 8 | (in.read() & 0xff) << 0);
			}
			for (int i = 0; i < tileCount; i++) {
				// A palette index of -1 marks a tile without data, left in state 0.
				if (tilePalette[i] != -1) {
					if (i < tileCount) {
						// Two pixels per byte.
						tileBytes[i] = new byte[tileW * tileH >> 1];
						in.read(tileBytes[i]);
					}
					tileState[i] = 1;
					used[tilePalette[i]] = true;
				} else {
					if (tilePalette[i] != -1 && i < tileCount)
						in.skip(tileW * tileH >> 1);
					tileState[i] = 0;
				}
			}
			// Palettes no tile uses are dropped.
			for (int i = 0; i < paletteCount; i++) {
				if (!used[i])
					palettes[i] = null;
			}
			in.close();
		} catch (Exception e) {
		}
	}

	public void decodeTile(int tile) {
		// The high nibble is the left pixel of each pair.
		int size = tileW * tileH;
		short[] palette = palettes[tilePalette[tile]];
		byte[] data = tileBytes[tile];
		short[] pixels = tilePixels[tile] = new short[size];
		for (int i = 0; i < size; i += 2) {
			byte b = data[i >> 1];
			pixels[i + 0] = palette[b >> 4 & 0xf];
			pixels[i + 1] = palette[b & 0xf];
		}
		tileState[tile] = 2;
	}

	/**
	 * Frees the decoded tiles not drawn since the last call.
	 */
	public void clearUnusedTiles() {
		// drawTiles counts uses; a decoded tile not drawn since the previous call goes back to its
		// encoded form, and all counts restart.
		for (int i = 0; i < tileUse.length; i++) {
			if (tileUse[i] == 0 && tileState[i] == 2) {
				tilePixels[i] = null;
				tileState[i] = 1;
			}
			tileUse[i] = 0;
		}
	}

	/**
	 * Copies the visible part of a tile map into the back buffer.
	 */
	public void drawTiles(int x, int y, byte[] map, int cols, int rows) {
		// Map bytes are tile index plus one, 0 is empty. Example: ox -45, tile width 30 and band
		// width 128 give columns 1 to 5; column 1 starts at -15, so its first 15 pixels are
		// skipped.
		dirty = true;
		int ox = x - clipX;
		int oy = y - clipY;
		int clipWidth = this.clipWidth;
		int clipHeight = this.clipHeight;
		int tw = tileW;
		int tileH = this.tileH;
		int firstCol = ox * tw < 0 ? -ox / tw : 0;
		int firstRow = oy * tileH < 0 ? -oy / tileH : 0;
		int lastCol = ox + cols * tw - tw + 1 > clipWidth ? (clipWidth - ox + tw - 1) / tw : cols;
		int lastRow = oy + rows * tileH - tileH + 1 > clipHeight ? (clipHeight - oy + tileH - 1) / tileH : rows;
		for (int row = firstRow; row < lastRow; row++) {
			for (int col = firstCol; col < lastCol; col++) {
				int tile = map[col + row * cols] - 1;
				if (tile != -1) {
					int tx = ox + col * tw;
					int ty = oy + row * tileH;
					// The use count keeps the decoded tile through the next clearUnusedTiles.
					tileUse[tile]++;
					if (tileState[tile] == 1)
						decodeTile(tile);
					int left = tx < 0 ? -tx : 0;
					int top = ty < 0 ? -ty : 0;
					int right = tx + tw > clipWidth ? clipWidth - tx : tw;
					int bottom = ty + tileH > clipHeight ? clipHeight - ty : tileH;
					int dst = tx + ty * clipWidth + top * clipWidth;
					int src = top * tileW;
					// Copies the visible part row by row, top to bottom.
					for (int j = top; j < bottom; j++) {
						System.arraycopy(tilePixels[tile], src + left, backBuffer, dst + left, right - left);
						dst += clipWidth;
						src += tileW;
					}
				}
			}
		}
	}

	public void drawTileLayer(int x, int y, byte[] map, int cols, int rows) {
	}

	void allocateSprites(int maxId) {
		// Tables cover ids 0 to maxId; ids never loaded stay in state 0.
		int n = maxId + 1;
		spriteState = new byte[n];
		spriteData = new byte[n][];
		spritePixels = new short[n][];
		spriteWidths = new short[n];
		spriteHeights = new short[n];
		spritePalettes = new short[n][];
		spriteUse = new short[n];
	}

	/**
	 * Reads a sprite shape, from the resource file or else from a separate file.
	 * 
	 * @return Whether the shape was read.
	 */
	public boolean readShape(int id) {
		try {
			// The packed resource file is tried first, then a loose file named by the id in upper
			// case hex, such as /_14.sex for id 20.
			InputStream stream = MainMidlet.openResource(id);
			if (stream == null) {
				stream = "".getClass().getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + ".sex");
			}
			if (stream == null) {
				return false;
			}
			DataInputStream in = new DataInputStream(stream);
			// The header must hold the expected int and version short, or the shape is rejected.
			if (in.readInt() != 559038736) {
				return false;
			}
			if (in.readShort() != 4096) {
				return false;
			}
			in.readShort();
			int colors = in.readByte() & 0xff;
			shapePalette = new short[colors];
			for (int i = 0; i < colors; i++) {
				shapePalette[i] = in.readShort();
			}
			in.readShort();
			shapeWidth = in.readByte() & 0xff;
			shapeHeight = in.readByte() & 0xff;
			// Rows are padded to whole bytes at two pixels per byte: width 5 takes 3 bytes per
			// row.
			shapeData = new byte[(shapeWidth + 1 >> 1) * shapeHeight];
			in.readFully(shapeData);
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void loadSpriteShape(int id) {
		if (!readShape(id)) {
			return;
		}
		// Shapes stay encoded, state 1, until drawRotatedSprite first needs them.
		spriteState[id] = 1;
		spriteData[id] = shapeData;
		spriteWidths[id] = (short) shapeWidth;
		spriteHeights[id] = (short) shapeHeight;
		spritePalettes[id] = shapePalette;
	}

	/**
	 * Frees all decoded tiles and sprites.
	 */
	public void resetCaches() {
		// Every tile and sprite is set back to encoded and its use count cleared.
		for (int i = 0; i < tileUse.length; i++) {
			tilePixels[i] = null;
			tileState[i] = 1;
			tileUse[i] = 0;
		}
		for (int i = 0; i < spriteUse.length; i++) {
			spritePixels[i] = null;
			spriteState[i] = 1;
			spriteUse[i] = 0;
		}
	}

	/**
	 * Frees the decoded sprites not drawn since the last call.
	 */
	public void clearStaleSprites() {
		// Same scheme as clearUnusedTiles, with uses counted in drawRotatedSprite.
		for (int i = 0; i < spriteUse.length; i++) {
			if (spriteUse[i] == 0 && spriteState[i] == 2) {
				spritePixels[i] = null;
				spriteState[i] = 1;
			}
			spriteUse[i] = 0;
		}
	}

	public void decodeSprite(int sprite) {
		int size = spriteWidths[sprite] * spriteHeights[sprite];
		short[] palette = spritePalettes[sprite];
		short[] pixels = spritePixels[sprite] = new short[size];
		byte[] data = spriteData[sprite];
		// rows are padded to whole bytes
		int w = spriteWidths[sprite];
		// Example: width 5 gives 3 bytes per row; pixel 7 is row 1, column 2, byte 4, high nibble
		// since the column is even.
		for (int i = size - 1; i >= 0; i--) {
			byte b = data[i / w * (w + 1 >> 1) + (i % w >> 1)];
			pixels[i] = palette[(i % w & 1) == 0 ? b >> 4 & 0xf : b & 0xf];
		}
		spriteState[sprite] = 2;
	}

	/**
	 * Draws a sprite rotated by an angle (256 steps per turn) around the point (sx, sy) of the sprite, placed at (cx, cy).
	 */
	public void drawRotatedSprite(int sprite, int cx, int cy, int sx, int sy, int angle) {
		// Works in band coordinates; the two rotation factors below are table values 64 and 128
		// steps past the angle, in 16.16 fixed point.
		int x0 = cx - clipX;
		int y0 = cy - clipY;
		short w = spriteWidths[sprite];
		short h = spriteHeights[sprite];
		int cosv = sinTable[angle + 64 & 0xff] * 256 * 256 / 127;
		int sinv = sinTable[angle + 128 & 0xff] * 256 * 256 / 127;
		// rotated edge vectors of the sprite
		int pX = cosv * w;
		int pY = -sinv * w;
		int pZ = sinv * h;
		int pW = cosv * h;
		int lx;
		int ly;
		int hx;
		int hy;
		if (pX > 0) {
			if (pY > 0) {
				lx = pZ;
				ly = 0;
				hx = pX;
				hy = pY + pW;
			} else {
				lx = 0;
				ly = pY;
				hx = pX + pZ;
				hy = pW;
			}
		} else if (pY > 0) {
			lx = pX + pZ;
			ly = pW;
			hx = 0;
			hy = pY;
		} else {
			lx = pX;
			ly = pY + pW;
			hx = pZ;
			hy = 0;
		}
		// The anchor (sx, sy) is rotated too and the box placed relative to it; edges are rounded
		// outward and clipped to the band, the left edge allowing one pixel past it.
		int px = sinv * sy + cosv * sx;
		int py = cosv * sy - sinv * sx;
		int left = lx - px >> 16;
		int top = ly - py >> 16;
		int right = hx - px + 65536 >> 16;
		int bottom = hy - py + 65536 >> 16;
		if (left + x0 < -1)
			left = -1 - x0;
		if (top + y0 < 0)
			top = -y0;
		if (right + x0 > clipWidth)
			right = clipWidth - x0;
		if (bottom + y0 > clipHeight)
			bottom = clipHeight - y0;
		if (right > left && bottom > top) {
			int spanW = right - left;
			int spanH = bottom - top;
			int startX = x0 + left + (y0 + top) * clipWidth;
			// source position in 16.16 fixed point
			int tx = cosv * left - sinv * top + (sx << 16) + 32768;
			int ty = sinv * left + cosv * top + (sy << 16) + 32768;
			int sw = w << 16;
			int sh = h << 16;
			int stepX = cosv + (cosv >= 0 ? 1 : -1);
			int stepY = sinv + (sinv >= 0 ? 1 : -1);
			int axX;
			int lowX;
			int highX;
			if (cosv >= 0) {
				axX = cosv + 1;
				// A zero factor becomes 1 so the span divisions below cannot divide by zero; axX
				// and axY lean one unit outward.
				if (cosv == 0)
					cosv = 1;
				lowX = 0;
				highX = sw;
			} else {
				axX = cosv - 1;
				lowX = sw;
				highX = 0;
			}
			int axY;
			int lowY;
			int highY;
			if (sinv >= 0) {
				axY = sinv + 1;
				if (sinv == 0)
					sinv = 1;
				lowY = 0;
				highY = sh;
			} else {
				axY = sinv - 1;
				lowY = sh;
				highY = 0;
			}
			// Decoding waits for the first draw; the use count keeps it through the next
			// clearStaleSprites.
			if (spriteState[sprite] == 1)
				decodeSprite(sprite);
			spriteUse[sprite]++;
			short[] sourceP = spritePixels[sprite];
			for (int i = 0; i < spanH; i++) {
				// the part of the row that maps inside the sprite
				int last = (-tx + highX) / axX;
				int lastY = (-ty + highY) / axY;
				if (lastY < last)
					last = lastY;
				if (last >= spanW)
					last = spanW - 1;
				// Dividing the distance to each source edge by the step per column gives the first
				// and last columns whose source lies inside the sprite, so the inner loop needs no
				// bounds test.
				int first = (-tx + lowX) / cosv;
				int firstY = (-ty + lowY) / sinv;
				if (firstY > first)
					first = firstY;
				if (first < 0)
					first = 0;
				first++;
				int u = tx + cosv * first;
				int v = ty + sinv * first;
				int rowStart = startX + i * clipWidth;
				int end = rowStart + last;
				for (int j = rowStart + first; j <= end; j++) {
					short pixel = sourceP[(u >> 16) + (v >> 16) * w];
					// Only pixels with a nonzero alpha nibble are copied.
					if ((pixel & 0xf000) != 0)
						backBuffer[j] = pixel;
					u += cosv;
					v += sinv;
				}
				// The next row starts one step along the other axis.
				tx += -sinv;
				ty += cosv;
			}
			return;
		}
	}

	public int getSpriteHeight(int sprite) {
		return spriteHeights[sprite];
	}

	public int getSpriteWidth(int sprite) {
		return spriteWidths[sprite];
	}

	public void loadAllShapes() {
		// Sprite ids 16 to 117 are read while the bar moves from 30 to 95 percent.
		int spriteHigh = 117;
		int spriteLow = 16;
		allocateSprites(spriteHigh);
		for (int i = spriteLow; i <= spriteHigh; i++) {
			loadSpriteShape(i);
			setLoadProgress(30 + (i - spriteLow) * 65 / (spriteHigh - spriteLow));
		}
	}

	public void loadCityMap(byte[] map, byte[] flags) {
		loadTileSet("/stadt.til");
	}

	void fillScreenRect(int x, int y, int cx, int cy, int c) {
		// Takes screen coordinates, shifts them into the band and clips; the colour is cut to a
		// 4444 short, 61440 (0xF000) being opaque black.
		x -= clipX;
		y -= clipY;
		int x2 = x + cx;
		int y2 = y + cy;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (x2 > clipWidth)
			x2 = clipWidth;
		if (y2 > clipHeight)
			y2 = clipHeight;
		short color = (short) c;
		if (x >= x2)
			return;
		for (int i = y; i < y2; i++) {
			int off = i * clipWidth;
			for (int j = x; j < x2; j++)
				backBuffer[j + off] = color;
		}
	}

	/**
	 * Draws the overview map with one pixel per tile, framed and surrounded by water.
	 */
	public void drawOverviewMap() {
		// A one pixel black frame surrounds the map and palette entry 0 fills the rest of the
		// screen; then only map rows and columns inside this band are drawn, one pixel per tile.
		dirty = true;
		fillScreenRect(viewOffsetX - 1, viewOffsetY - 1, viewMapWidth + 2, 1, 61440);
		fillScreenRect(viewOffsetX - 1, viewOffsetY + viewMapHeight, viewMapWidth + 2, 1, 61440);
		fillScreenRect(viewOffsetX - 1, viewOffsetY, 1, viewMapHeight, 61440);
		fillScreenRect(viewOffsetX + viewMapWidth, viewOffsetY, 1, viewMapHeight, 61440);
		fillScreenRect(0, 0, screenWidth, viewOffsetY - 1, colorPalette[0]);
		fillScreenRect(0, viewOffsetY + viewMapHeight + 1, screenWidth, screenHeight - viewOffsetY - viewMapHeight - 1, colorPalette[0]);
		fillScreenRect(0, viewOffsetY - 1, viewOffsetX - 1, viewMapHeight + 2, colorPalette[0]);
		fillScreenRect(viewOffsetX + viewMapWidth + 1, viewOffsetY - 1, screenWidth - viewOffsetX - viewMapWidth - 1, viewMapHeight + 2, colorPalette[0]);
		int minx = 0;
		int miny = 0;
		int maxx = viewMapWidth;
		int maxy = viewMapHeight;
		int left = clipX - viewOffsetX;
		if (minx < left)
			minx = left;
		int right = left + clipWidth;
		if (maxx > right)
			maxx = right;
		int top = clipY - viewOffsetY;
		if (miny < top)
			miny = top;
		int bottom = top + clipHeight;
		if (maxy > bottom)
			maxy = bottom;
		for (int j = miny; j < maxy; j++) {
			// Buffer offset of row j, with the map's screen position moved into band coordinates.
			int off = viewOffsetX - clipX + (viewOffsetY - clipY + j) * clipWidth;
			for (int k = minx; k < maxx; k++)
				backBuffer[k + off] = (short) colorPalette[getTile(k, j)];
		}
	}

	public boolean isOnScreen(int x, int y, int margin) {
		// True when the point lies inside the band widened by margin on every side.
		return x >= clipX - margin && x <= clipX + clipWidth + margin && y >= clipY - margin && y <= clipY + clipHeight + margin;
	}
}
