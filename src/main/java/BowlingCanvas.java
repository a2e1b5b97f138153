/*
 * Runs a full-screen bowling game on a 240x320 canvas, driven by one loop thread: keyPressed and
 * keyReleased only queue events, and run drains the queue, then queues one tick and one repaint on
 * each pass of about 50 ms. currentState holds the top-level screen and pendingScreen the
 * sub-screen of the lane screen (state 9). showScreen and changeScreen switch these at once, while
 * queueScreen and queueScoreText defer the switch so that paint first shows a loading bar and the
 * next tick then performs it. tick advances the current screen (splashes, menu backdrop, lane play
 * through updateGame and updateTurn, the power-meter round), handleKey reacts to keys per screen,
 * and paint draws every screen into an off-screen image that is copied, rotated, to the display.
 * Text comes from per-language resource files through getString and is wrapped and scrolled by
 * layoutText and drawScrollableText; settings and the player profile are kept with SaveStream;
 * images are loaded in exclusive groups by loadAssets.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The run thread and the UI thread's paint, keyPressed and hideNotify share all of these fields.
 * paint and tick are synchronized on this canvas, and the key callbacks only append to the
 * synchronized Vector events, so key handling itself happens on the run thread.
 */
final class BowlingCanvas extends FullCanvas implements Runnable {
    /**
     * Colours used by drawScrollableText. Entry 0 fills and entry 1 outlines an optional box. A
     * nonzero low nibble in a line's layout flags picks an entry as that row's background, so that
     * nibble has to stay within 1..2.
     */
    static final int[] gameSts = {16777214, 6052961, 14540253};
    /**
     * Characters findSeparator treats as word breaks when layoutText wraps. A line broken after
     * '-' or '/' keeps the character at its end; a line broken at a space drops the space.
     */
    static final char[] separators = new char[] {' ', '-', '/'};
    /**
     * The four star animations on the menu backdrop. Only loadAssets(4) creates them, and tick
     * steps them in states 8 and 45, so those states need stage 4 loaded first.
     */
    Player topLeftBowler;
    Player bottomLeftBowler;
    Player topRightBowler;
    Player bottomRightBowler;
    /**
     * Wall-clock times in milliseconds; run uses them to pad each loop pass to about 50 ms.
     */
    long frameDelta;
    long lastFrameTime;
    BitmapFont font;
    Avatar dude;
    /**
     * Two lanes, and camMode picks the one being played and drawn. The single-player set-ups in
     * enterState prepare only lane 0.
     */
    Lane[] lanes;
    BitmapFont smallFont;
    Menu menu;
    Menu settingsMenu;
    Avatar npc;
    Avatar practiceDude;
    Avatar dude2;
    Avatar rival;
    Random random;
    SaveStream saveStream;
    SoundManager sound;
    /**
     * Line table built by layoutText. During layout, element 0 is the next free slot; afterwards
     * it holds the line count n. Line i occupies elements 3i+1..3i+3 as start index, end index and
     * flag word within laidOutText. growLineLayout grows it 30 at a time.
     */
    int[] vivers;
    /**
     * Row index built by layoutText. Element 0 ends as the number of 16-pixel rows, and element
     * r+1 is the first line of row r. Lines flagged 0x10000000 share the previous row and get no
     * entry here.
     */
    int[] skinning;
    /**
     * Strings with ids of 200 and up, stored at id-200 and kept in memory by loadStrings.
     * getString reads lower ids from the language file on demand.
     */
    String[] answerText;
    boolean careerMode;
    /**
     * Whether the power-meter screen shows its step-by-step help. The settings toggle sets it
     * together with easy. Finishing a meter round with help shown clears it and saves.
     */
    boolean drawEasy;
    /**
     * True from entering the meter screen until the first up or down press there. While it is set,
     * tick nudges the balance toward a random side whenever throwTimer runs out.
     */
    boolean waiting;
    /**
     * Toggled by typing the matching six-digit code on the menu. While set, '*' and '#' on the
     * lane screen skip ahead, and the menu shows a marker.
     */
    boolean cheatsEnabled;
    /**
     * While set, showScreen(8) builds the settings menu tree. It is cleared after the first build,
     * so later label changes go through updateMenuLabels or direct label writes.
     */
    boolean settingsRebuild;
    /**
     * Saved settings toggle. It selects the rival avatar's power, 32768 or 10000, which the two
     * training modes use.
     */
    boolean heavyBall;
    /**
     * Saved settings toggle. It gates the lane help footer in drawLane and the image choice in
     * loadBallImages, and together with menuState 49 it pauses updateGame.
     */
    boolean easy;
    boolean aiming;
    /**
     * Direction keys currently held. handleKey sets them at its end and releaseKey clears them;
     * clampScroll scrolls text while leftHeld or rightHeld is set.
     */
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    /**
     * Which of the three exclusive asset groups (stages 6, 5 and 4) is resident. loadAssets clears
     * all three flags before loading any stage.
     */
    boolean practiceAssetsLoaded;
    boolean alleyAssetsLoaded;
    boolean menuAssetsLoaded;
    /**
     * Screen-change handshake. While it is set, paint shows only the loading bar; the next tick
     * clears it and runs any change stored in queuedMode or queuedScreen.
     */
    boolean repaintNeeded;
    /**
     * On the two-ball selection screen, false edits the first player's ball and true the second's.
     */
    boolean selectState;
    /**
     * Set together with repaintNeeded when a screen change is deferred. tick does nothing while it
     * is set, and paint clears it after drawing the loading bar, so the bar is on screen before
     * the change and any slow loading it does.
     */
    boolean transitionPending;
    /**
     * True for practice and both training modes; false for career and two-player games, which use
     * both lanes and alternate turns.
     */
    boolean singlePlayer;
    /**
     * Asks for music track 0 the next time the menu is shown. It is set at game start and when the
     * menu or a setup screen is left for the lane.
     */
    boolean restartMusic;
    boolean trainingMode;
    /**
     * Marked flags for the 21 target slots of pinValues, used only in target training (gameMode
     * 38).
     */
    boolean[] pinsKnocked;
    /**
     * Stage of the meter round: 0 is help before the start, 1 is balancing while the bar fills, 2
     * means the bar is done and power is applied, 3 shows the result message, and 4 waits for the
     * key that returns to the lane.
     */
    byte aimPhase;
    /**
     * Selected pin 0..9 on the pin setup screen. The rows of the triangle start at indexes 0, 1, 3
     * and 6.
     */
    byte pinCursor;
    /**
     * Mode of the current or last game: 27 practice, 29 career, 30 two players, 38 target
     * training, 39 custom pins. It is 8 while on the menu or while editing stats opened from it.
     */
    byte gameMode;
    /**
     * Lane sub-screen set by changeScreen. 1 is entry, 2 is play (keys go to the active lane), 3
     * is reached from play by key -7, 4 is reached from 3, 7 is the career match result, 8 and 9
     * are score sheets, 16 and 17 are stat texts, and 18 is the training result.
     */
    byte pendingScreen;
    /**
     * Language index 0..9 used for resources and saved with the settings. chosenLang is the pick
     * made on the language screen; showScreen copies it into lang when state 7 is left.
     */
    byte lang;
    /**
     * Top-level screen id; paint, tick and handleKey each switch on it.
     */
    byte currentState;
    /**
     * Lane sub-screen waiting for the next tick, set when queueScoreText defers. 0 means none.
     */
    byte queuedScreen;
    byte chosenLang;
    /**
     * Top-level screen waiting for the next tick, set when queueScreen defers. 0 means none, and
     * tick checks it before queuedScreen.
     */
    byte queuedMode;
    /**
     * Selected row 1..4 on the stats screen: strength, aim, spin, curve.
     */
    byte statRow;
    /**
     * Sound mode chosen on screen 43 (0 or 3); startGame copies it into sound.difficulty.
     */
    byte soundSetting;
    Graphics bufferGraphics;
    Graphics dGraphics;
    /**
     * String id shown as the meter result or advice footer.
     */
    int messageId;
    /**
     * Countdown to the next random balance nudge on the meter screen; it keeps whatever value it
     * had between visits.
     */
    int throwTimer;
    /**
     * Digits typed on the menu, held as a decimal number.
     */
    int cheatCode;
    /**
     * Index of the active lane. In two-lane games updateTurn flips it after each finished throw.
     */
    int camMode;
    /**
     * Id whose text is in cachedString, or -1. Asking again for the same id skips the file scan
     * and returns the same String object, so the reference-based layout cache in
     * drawScrollableText is hit.
     */
    int cachedStringId;
    /**
     * The two sides of the meter balance, each 1..5 while balancing and both 0 outside it. Each
     * balancing tick adds them to dudeTotal and npcTotal.
     */
    int dudeStep;
    int npcStep;
    /**
     * Index within the help text group drawn by drawHud. Confirm presses on the meter screen
     * advance it from 0 to 5.
     */
    short phaseStep;
    /**
     * Clip height recorded by the last drawScrollableText call. The scroll limit used in handleKey
     * and clampScroll is this minus the text's height, so it belongs to the last text drawn.
     */
    int textClipHeight;
    int layoutWidth;
    /**
     * Colour offset for the meter bar, taken from the balancing share and kept so each colour
     * channel stays within 0..255.
     */
    int tint;
    /**
     * Type last passed to enterState (16, 32, 48, 64 or 80). updateTurn only acts for 16, 32 and
     * 48.
     */
    int gameState;
    /**
     * Chooses the drawHud text group. It is 16 at start and 64 once the meter screen has been
     * entered; the value 80 hides the footer.
     */
    int menuState;
    /**
     * Step of the results animation that updateGame runs on sub-screen 16, with animValue as its
     * 16.16 progress. The value 128 marks a completed career and scrolls the end banners.
     */
    int animPhase;
    int animValue;
    /**
     * Number of career levels. A win while dude.level is 9 pushes it past this and completes the
     * career.
     */
    int framesToWin;
    /**
     * Fixed horizontal offsets filled in by startGame.
     */
    int[] ballOffsets;
    /**
     * Ball indexes 0..9 for the first and second lane, kept different on the selection screen. In
     * career, selectionB is the opponent's ball and equals the player's level.
     */
    int selectionA;
    int selectionB;
    /**
     * Working copies edited on the stats screen; they reach dude only when confirm is pressed.
     */
    int editAim;
    int editStrength;
    /**
     * Values on entry to the stats screen. Aim, spin and curve can't be lowered below them, so
     * points already spent stay spent.
     */
    int minAim;
    int minSpin;
    int minCurve;
    int editSpin;
    /**
     * Unspent points on the stats screen. Copied from dude.ballCount on entry and written back on
     * confirm.
     */
    int freePoints;
    int editCurve;
    /**
     * Index of the target slot knockPin last marked, or -1.
     */
    int lastPinHit;
    /**
     * Vertical offset of the stats card; drawScoreCard translates the card up by it.
     */
    int statScroll;
    /**
     * Vertical offset of the current scrollable text: 0 at the top and negative when scrolled, in
     * 16-pixel steps by key presses or 8 pixels per tick while a key is held.
     */
    int textScroll;
    /**
     * Sums of the balance steps over a meter round; dudeTotal's share of their total sets how much
     * power the round adds.
     */
    int dudeTotal;
    int npcTotal;
    /**
     * Fixed horizontal offsets filled in by startGame; several are derived from earlier entries.
     */
    int[] xOffsets;
    /**
     * Target values for the 21 slots in target training, set by enterState(64). knockPin marks the
     * first unmarked slot with the hit value.
     */
    int[] pinValues;
    /**
     * Power band from computeThresholds, as 16.16 fractions centred on 32768. Power at or above
     * upper counts as strong, and power at or below lower as weak.
     */
    int upperThreshold;
    int lowerThreshold;
    /**
     * Fill of the meter bar in 16.16 pixels, rising 28000 per tick up to exactly 30 pixels.
     */
    int powerMeter;
    Image checkmark;
    Image ballImage;
    Image button;
    Image gutter;
    Image aim;
    Image dot;
    Image capMeter;
    Image meterTop;
    Image bottom;
    Image meterFrame;
    Image meterFill;
    Image edgeImage;
    Image pin2;
    Image banner;
    Image crowd;
    Image spareImage;
    Image neonSign;
    Image laneBackground;
    Image laneDetail;
    Image laneBg;
    Image splashImage;
    Image titleBottom;
    Image titleTop;
    Image intro;
    Image[] ballNr;
    Image[] pinNr;
    Image ballIcon;
    Image selectBall;
    Image pinIcon;
    Image selectPin;
    Image hiscore;
    Image cpuBalls;
    Image blueCpuBalls;
    Image pinBg;
    Image pinA;
    Image pinB;
    Image spareBanner;
    Image laneA;
    Image laneB;
    Image markerSelect;
    Image foot;
    /**
     * Off-screen 240x320 image that every screen is drawn into; paint copies it to the display
     * rotated by 270 degrees.
     */
    Image buffer;
    /**
     * Menu item 12, whose children are the toggles that updateMenuLabels relabels.
     */
    MenuItem settingsRoot;
    /**
     * Time spent on the current lane sub-screen; changeScreen resets it and updateGame advances
     * it.
     */
    long subScreenTimer;
    /**
     * Time spent on the current top-level screen in 16.16 units; showScreen resets it and every
     * tick advances it. The splash screens move on once it passes 196608.
     */
    long stateTimer;
    /**
     * Scratch values shared by layoutText and drawScrollableText: character or line indexes of the
     * current span, and the current line's flag word.
     */
    int layoutStart;
    int lineFlags;
    int layoutEnd;
    /**
     * The String last laid out. It is compared by reference, so only the very same object skips a
     * new layout.
     */
    String laidOutText;
    SpriteSheet bowlSheet;
    Dial aimDial;
    SpriteSheet neonSheet;
    Dial spinDial;
    Dial powerDial;
    SpriteSheet pinSheet;
    SpriteSheet starSheet;
    /**
     * Text of cachedStringId; it becomes "null" while a lookup is running or when the id is not
     * found.
     */
    String cachedString;
    String leftKeyPrefix;
    String languageName;
    String languageFile;
    String lineText;
    String scoreTextA;
    String scoreTextB;
    String rightKeyPrefix;
    /**
     * Event queue drained in order by run: 16 repaint, 32 tick, 48 key press, 64 key release, 80
     * exit.
     */
    Vector events;
    /**
     * Owning MIDlet, used for app properties, the running flag and shutdown.
     */
    final GameMIDlet midlet;

    /**
     * Sets defaults and the off-screen buffer. currentState 2 makes the first tick run
     * initAvatars. Only the foot image is loaded here; if that load fails the field stays null,
     * which paint checks before drawing it.
     */
    BowlingCanvas(GameMIDlet midlet) {
        this.events = new Vector(10, 2);
        this.leftKeyPrefix = "";
        this.rightKeyPrefix = "";
        this.restartMusic = false;
        this.soundSetting = 0;
        this.currentState = 2;
        this.gameMode = 8;
        this.singlePlayer = false;
        this.careerMode = false;
        this.pendingScreen = 0;
        this.repaintNeeded = false;
        this.queuedMode = 0;
        this.queuedScreen = 0;
        this.answerText = new String[0];
        this.languageName = "";
        this.cachedStringId = -1;
        this.settingsRebuild = true;
        Font.getDefaultFont();
        this.buffer = Image.createImage(240, 320);
        this.bufferGraphics = this.buffer.getGraphics();
        this.freePoints = 8;
        this.lanes = new Lane[2];
        this.ballNr = new Image[10];
        this.pinNr = new Image[10];
        this.xOffsets = new int[20];
        this.ballOffsets = new int[10];
        this.menuState = 16;
        this.easy = true;
        this.drawEasy = true;
        this.aiming = true;
        this.heavyBall = false;
        this.framesToWin = 9;
        this.pinValues = new int[21];
        this.pinsKnocked = new boolean[21];
        this.waiting = false;
        this.trainingMode = false;
        this.selectState = false;
        this.lastPinHit = 0;
        this.selectionA = 0;
        this.selectionB = 1;
        // Starting sizes for the layout tables; growLineLayout and growLineIndex enlarge them as
        // longer texts need.
        this.vivers = new int[122];
        this.skinning = new int[40];
        this.lineFlags = 0;
        this.layoutStart = 0;
        this.layoutEnd = 0;

        this.midlet = midlet;
        try {
            this.foot = Image.createImage("/p/u");
        } catch (Exception e2) { }
        this.settingsRebuild = true;
        // Set so that the first tick's screen-change check clears the flag and finds nothing
        // queued before running state 2's setup.
        this.repaintNeeded = true;
    }

    /**
     * Runs once from tick in state 2. It creates the avatars, opens the save and loads settings,
     * then loads the language, the fonts and the language menu. loadSettings has to come before
     * the rival is made and before the language is loaded, because both depend on fields it reads,
     * and it may replace dude with the saved profile.
     */
    private void initAvatars() {
        // Arguments follow createPlayer's order: name, strength, aim, spin, curve, bonus, rating,
        // tempo, mood, focus, ballCount, power, ballIndex, level, money, strong. The player starts
        // with eight unspent points, power 10000 and level 1.
        dude = new Avatar("Dude", 5, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10000, 0, 1, 0, false);

        practiceDude = new Avatar("Dude", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        dude2 = new Avatar("Bowl", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        npc = new Avatar("NPC", 4, 4, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 1, 1, 0, false);
        saveStream = new SaveStream("Lebowski");

        loadSettings();

        // The rival's power follows the saved heavy-ball setting; handleKey case 23 changes it
        // later without rebuilding the avatar.
        if (heavyBall) {
            rival = new Avatar("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 32768, 0, 1, 0, false);
        } else {
            rival = new Avatar("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
        }

        loadLanguage();

        try {
            // IOExceptions from the font resources are caught and ignored, leaving that font field
            // null.
            font = new BitmapFont((Image.createImage("/font/0.png")), "/font/0.dat", "\"!#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df[\\]^_`abcdefghijklmnopqrstuvwxyz\u00a9~{}\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u0105\u00e1\u00e0\u00e2\u00e3\u00e7\u010d\u0107\u010c\u00c7\u00e9\u00e8\u00ea\u011b\u0119\u010f|\u0142\u00a1\u00ed\u00ec\u0130\u0131\u00f1\u00f3\u00f5\u0159\u015b\u0161\u015f\u00da\u00f9\u016f\u00fa\u00fb\u00fd\u017e\u017c\u011f\u00f4\u00ee\u00bf\u00c9\u00c1\u0148\u017a\u0144\u017a\u015e\u00f2\u00c8", (byte)4);
        } catch (IOException e) { }

        try {
            smallFont = new BitmapFont((Image.createImage("/font/1.png")), "/font/1.dat", "0123456789X/.-", (byte)4);
        } catch (IOException e) { }

        // Language picker whose ten entry ids 0..9 are the lang values loadLanguage understands.
        menu = new Menu(this);
        final MenuItem root = menu.root;
        root.label = getString(225);
        // languages
        root.addItem(0, 100, "English");
        root.addItem(1, 100, "Deutsch");
        root.addItem(2, 100, "Fran\u00e7ais");
        root.addItem(3, 100, "Espa\u00f1ol");
        root.addItem(4, 100, "Portugu\u00eas");
        root.addItem(5, 100, "Italiano");
        root.addItem(6, 100, "Nederlands");
        root.addItem(7, 100, "\u010ce\u0161tina");
        root.addItem(8, 100, "Polski");
        root.addItem(9, 100, "T\u00fcrk\u00e7e");

        // The cursor is found by position, so the children have to stay in id order for the saved
        // language to be selected.
        menu.current = (MenuItem)root.children.elementAt(lang);

        try {
            // Loaded for the language screen; loadAssets releases it and stage 4 reloads it.
            this.markerSelect = Image.createImage("/p/ms");
        } catch (Exception e3) {
        }
    }

    /**
     * Runs once from tick in state 3, after the sound choice. It creates the sound manager with
     * the chosen mode, seeds the random source, fills the offset tables, makes both lanes and
     * loads the stage 2 and 3 assets. computeThresholds needs dude, which initAvatars created
     * earlier.
     */
    private void startGame() {
        // Initialize sound manager
        this.sound = new SoundManager((byte)3, (byte)3);
        this.sound.difficulty = this.soundSetting;
        this.computeThresholds();

        // Random initialization
        this.random = new Random();
        this.random.setSeed(System.currentTimeMillis());

        // Pin positions
        this.xOffsets[0] = 31;
        this.xOffsets[1] = 49;
        this.xOffsets[2] = 25;
        this.xOffsets[3] = 36;
        this.xOffsets[4] = this.xOffsets[2] + 13;
        this.xOffsets[5] = 36;
        this.xOffsets[6] = 18;
        this.xOffsets[7] = 23;
        this.xOffsets[8] = 31;
        this.xOffsets[9] = 23;
        this.xOffsets[10] = 44;
        this.xOffsets[11] = 23;
        this.xOffsets[12] = 12;
        this.xOffsets[13] = 10;
        this.xOffsets[14] = this.xOffsets[12] + 13;
        this.xOffsets[15] = 10;
        this.xOffsets[16] = this.xOffsets[14] + 13;
        this.xOffsets[17] = 10;
        this.xOffsets[18] = this.xOffsets[16] + 13;
        this.xOffsets[19] = 10;
        this.ballOffsets[0] = -2;
        this.ballOffsets[1] = -6;
        this.ballOffsets[2] = 4;
        this.ballOffsets[3] = -10;
        this.ballOffsets[4] = this.ballOffsets[0];
        this.ballOffsets[5] = 8;
        this.ballOffsets[6] = -14;
        this.ballOffsets[7] = this.ballOffsets[1];
        this.ballOffsets[8] = this.ballOffsets[2];
        this.ballOffsets[9] = 12;

        // Create game lanes
        this.lanes[0] = new Lane(this);
        this.lanes[1] = new Lane(this);

        // Load initial assets
        this.restartMusic = true;
        // Stage 2 loads the sounds and the shared footer and checkmark images, and stage 3 the
        // intro pictures. None of these fields is in loadAssets's release list, so they survive
        // later stage loads.
        loadAssets(2);
        loadAssets(3);
    }

    /**
     * True once every one of the 21 target slots has been marked by knockPin.
     */
    public final boolean allPinsKnocked() {
        for (int i = 0; i < 21; i++) {
            if (!pinsKnocked[i]) return false;
        }
        return true;
    }

    /**
     * Releases every image and sheet the stages manage, asks for garbage collection, then loads
     * one stage's group. Stages 4, 5 and 6 set their loaded flag. Since every call clears all
     * three flags, only one of those groups is resident at a time, and showScreen reloads a group
     * whenever its flag is false. Any exception ends the stage silently, leaving its remaining
     * fields null.
     */
    private void loadAssets(int stage) {
        try {
            this.menuAssetsLoaded = false;
            this.practiceAssetsLoaded = false;
            this.alleyAssetsLoaded = false;
            this.titleTop = null;
            this.titleBottom = null;
            this.markerSelect = null;
            this.hiscore = null;
            this.button = null;
            this.meterFrame = null;
            this.meterFill = null;
            this.capMeter = null;
            this.meterTop = null;
            this.bottom = null;
            this.gutter = null;
            this.spinDial = null;
            this.powerDial = null;
            this.aimDial = null;
            this.starSheet = null;
            this.bowlSheet = null;
            this.neonSheet = null;
            this.pinSheet = null;
            this.laneBackground = null;
            this.ballImage = null;
            this.laneDetail = null;
            this.laneBg = null;
            this.ballIcon = null;
            this.selectBall = null;
            this.pinIcon = null;
            this.selectPin = null;
            this.pinA = null;
            this.pinB = null;
            this.banner = null;
            this.spareImage = null;
            this.neonSign = null;
            this.cpuBalls = null;
            this.blueCpuBalls = null;
            this.pinBg = null;
            this.aim = null;
            this.dot = null;
            this.edgeImage = null;
            this.laneB = null;
            this.spareBanner = null;
            this.laneA = null;
            // Ball and pin images are released too. Stage 4 reloads all ten pin images; stage 5
            // reloads only those loadBallImages picks.
            for (int i = 0; i < 10; i++) {
                this.ballNr[i] = null;
                this.pinNr[i] = null;
            }
            // Collecting before the new loads keeps the old and new groups from being in memory
            // together.
            System.gc();
            Thread.yield();

            switch (stage) {
            case 2: // Game start
                // Slot 0 is the track that showScreen(8) and the sound setting start.
                this.sound.load((byte)0, "/sfx/music.mid", "audio/midi", (byte)3);
                this.sound.load((byte)1, "/sfx/rolling.mid", "audio/midi", (byte)1);
                this.sound.load((byte)2, "/sfx/strike.mid", "audio/midi", (byte)1);
                this.pin2 = Image.createImage("/p/hb");
                this.checkmark = Image.createImage("/p/a");
                return;
            case 3:
                this.intro = Image.createImage("/p/o");
                this.crowd = Image.createImage("/p/i");
                return;
            case 4: // Menu
                this.menuAssetsLoaded = true;
                this.titleTop = Image.createImage("/p/mt");
                this.titleBottom = Image.createImage("/p/mb");
                this.markerSelect = Image.createImage("/p/ms");
                this.hiscore = Image.createImage("/p/1s");
                this.starSheet = new SpriteSheet(Image.createImage("/sp/stars.png"), "sp/stars.fss", false);
                // Four star animations that drawCrowd places near the screen corners.
                this.topLeftBowler = new Player(0, 3, 0, 1, this.starSheet);
                this.bottomLeftBowler = new Player(8, 11, 9, 2, this.starSheet);
                this.topRightBowler = new Player(4, 7, 6, 3, this.starSheet);
                this.bottomRightBowler = new Player(0, 3, 3, 4, this.starSheet);
                for (int i = 0; i < 10; i++) {
                    // Builds the names "/p/1s" to "/p/10s" for indexes 0..9.
                    this.pinNr[i] = Image.createImage(new StringBuffer().append("/p/").append(i + 1).append("s").toString());
                }
                return;
            case 5: // Alley
                this.alleyAssetsLoaded = true;
                this.laneB = Image.createImage("/p/str");
                this.spareBanner = Image.createImage("/p/spa");
                this.laneA = Image.createImage("/p/spl");
                this.pinA = Image.createImage("/p/pyb");
                this.pinB = Image.createImage("/p/pyc");
                this.laneBackground = Image.createImage("/p/lbg");
                this.laneBg = Image.createImage("/p/ll2");
                this.laneDetail = Image.createImage("/p/ll");
                this.bowlSheet = new SpriteSheet(Image.createImage("/sp/b"), "/sp/bf", false);
                this.neonSheet = new SpriteSheet(Image.createImage("/sp/n"), "/sp/nf", false);
                this.pinSheet = new SpriteSheet(Image.createImage("/sp/p"), "/sp/pf", false);
                this.ballImage = Image.createImage("/p/bt");
                this.ballIcon = Image.createImage("/p/p");
                this.selectBall = Image.createImage("/p/pi");
                this.pinIcon = Image.createImage("/p/pp");
                this.selectPin = Image.createImage("/p/ps");
                this.banner = Image.createImage("/p/ht");
                this.spareImage = Image.createImage("/p/l");
                this.edgeImage = Image.createImage("/p/e");
                this.cpuBalls = Image.createImage("/p/pb");
                this.blueCpuBalls = Image.createImage("/p/pb2");
                this.aim = Image.createImage("/p/da");
                this.dot = Image.createImage("/p/da2");
                this.neonSign = Image.createImage("/p/ls");
                this.pinBg = Image.createImage("/p/pbg");
                // Loads only the ball images the current game needs.
                this.loadBallImages();
                return;
            case 6: // Practice meter
                this.practiceAssetsLoaded = true;
                this.button = Image.createImage("/p/bb");
                this.meterFrame = Image.createImage("/p/dm");
                this.meterFill = Image.createImage("/p/dp");
                this.capMeter = Image.createImage("/p/ba");
                this.meterTop = Image.createImage("/p/db1");
                this.bottom = Image.createImage("/p/db2");
                this.gutter = Image.createImage("/p/be");
                this.powerDial = new Dial(Image.createImage("/p/bm"), 2, 3);
                this.spinDial = new Dial(Image.createImage("/p/bk"), 2, 3);
                this.aimDial = new Dial(Image.createImage("/p/bg"), 3, 1);
                return;
            default:
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps lang 1..9 to a language file and any other value to English, then loads the long
     * strings (ids 200 and up) from it. getString later reads the lower ids from the same file, so
     * languageFile has to be set before either. languageName fills the $LANGUAGE$ placeholder.
     */
    private void loadLanguage() {
        String languageFilename;
        if (this.lang == 1) {
            languageFilename = "/lng/de";
        } else if (this.lang == 2) {
            languageFilename = "/lng/fr";
        } else if (this.lang == 3) {
            languageFilename = "/lng/es";
        } else if (this.lang == 4) {
            languageFilename = "/lng/pt";
        } else if (this.lang == 5) {
            languageFilename = "/lng/it";
        } else if (this.lang == 6) {
            languageFilename = "/lng/nl";
        } else if (this.lang == 7 ) {
            languageFilename = "/lng/cz";
        } else if (this.lang == 8 ) {
            languageFilename = "/lng/pl";
        } else if (this.lang == 9 ) {
            languageFilename = "/lng/tr";
        } else {
            languageFilename = "/lng/en";
        }
        this.languageFile = languageFilename;
        loadStrings(new DataInputStream(this.getClass().getResourceAsStream(this.languageFile)));
        this.languageName = "multi";
    }

    /**
     * Replaces dude with a new Avatar, so a profile read by readState becomes the player. Always
     * returns true.
     */
    private boolean createPlayer(String name, int strength, int aim, int spin, int curve, int bonus, int rating, int tempo, int mood, int focus, int ballCount, int power, int ballIndex, int level, int money, boolean strong) {
        this.dude = new Avatar(name, strength, aim, spin, curve, bonus, rating, tempo, mood, focus, ballCount, power, ballIndex, level, money, strong);
        return true;
    }

    /**
     * Sets the lane sub-screen at once and resets subScreenTimer. Entering 3 stops all sound.
     * Entering 16 or 18 first builds the stat text drawn there, with '^' separating the paragraphs
     * that layoutText turns into lines.
     */
    final void changeScreen(byte toScreen) {
        switch (toScreen) {
        case 3:
            this.sound.stopAll();
            break;
        case 16:
            if (this.singlePlayer) {
                // One lane's text: labels 241, 244, 245 and 246, each followed by a lane value. It
                // is built anew on every call, so drawScrollableText lays it out again and the
                // scroll resets.
                this.scoreTextA = new StringBuffer().append(this.getString(241)).append(" ").append(this.lanes[0].score).append("^").append(this.getString(244)).append(" ").append(this.lanes[0].spin).append("^").append(this.getString(245)).append(" ").append(this.lanes[0].aim).append("^").append(this.getString(246)).append(" ").append(this.lanes[0].power).toString();
                break;
            }
            // Two-lane games also get lane 1's text, which paint draws in the lower box.
            this.scoreTextA = new StringBuffer().append(this.getString(241)).append(" ").append(this.lanes[0].score).append("^").append(this.getString(244)).append(" ").append(this.lanes[0].spin).append("^").append(this.getString(245)).append(" ").append(this.lanes[0].aim).append("^").append(this.getString(246)).append(" ").append(this.lanes[0].power).toString();
            this.scoreTextB = new StringBuffer().append(this.getString(241)).append(" ").append(this.lanes[1].score).append("^").append(this.getString(244)).append(" ").append(this.lanes[1].spin).append("^").append(this.getString(245)).append(" ").append(this.lanes[1].aim).append("^").append(this.getString(246)).append(" ").append(this.lanes[1].power).toString();
            break;
        case 18:
            // Training result: label 269 with the lane's pose, then its spin and aim.
            this.scoreTextA = new StringBuffer().append(this.getString(269)).append(": ").append(this.lanes[0].pose).append("^").append(this.getString(244)).append(" ").append(this.lanes[0].spin).append("^").append(this.getString(245)).append(" ").append(this.lanes[0].aim).toString();
            break;
        default:
            break;
        }
        this.pendingScreen = toScreen;
        this.subScreenTimer = 0L;
    }

    /**
     * Changes the lane sub-screen now or after the loading bar. With canInstantDraw set, the
     * screen is stored in queuedScreen and the handshake flags are raised, so tick makes the
     * change once paint has cleared transitionPending. Otherwise any queued sub-screen is dropped
     * and changeScreen runs at once. Passing 0 with the flag set only cancels a queued sub-screen,
     * since tick ignores 0.
     */
    private void queueScoreText(byte screen, boolean canInstantDraw) {
        if (canInstantDraw) {
            this.queuedScreen = screen;
            this.repaintNeeded = true;
            this.transitionPending = true;
            return;
        }
        this.queuedScreen = 0;
        this.repaintNeeded = false;
        changeScreen(screen);
    }

    /**
     * Switches the top-level screen now. It does per-screen setup such as loading an asset group,
     * building menus or resetting the editors, then records the screen and resets stateTimer.
     * repaintNeeded is set first; unless a later step clears it, one more frame shows the loading
     * bar before tick clears it.
     */
    final void showScreen(byte screen) {
        this.repaintNeeded = true;
        switch (screen) {
        case 8:
            if (!this.menuAssetsLoaded) {
                this.loadAssets(4);
            }
            this.gameMode = 8;
            // Built once. The toggle items 21, 22 and 23 get the label for their current setting
            // here; handleKey and updateMenuLabels relabel them later.
            if (this.settingsRebuild) {
                this.settingsMenu = new Menu(this);
                final MenuItem root = this.settingsMenu.root;
                root.label = getString(200);
                root.addItem(10, 1, getString(201));
                root.addItem(12, 1, getString(253));
                root.addItem(13, 1, getString(204));
                root.addItem(19, 19, getString(205));
                root.addItem(24, 1, getString(206));
                // The cursor starts on item 10, the first child of the root.
                this.settingsMenu.current = root.findChild(10);
                MenuItem findChild = root.findChild(10);
                findChild.addItem(27, 27, getString(230));
                findChild.addItem(29, 29, getString(232));
                findChild.addItem(28, 1, getString(231));
                findChild.addItem(44, 44, getString(233));
                // Keeps item 10 so that its child 28 can be filled in below.
                MenuItem menuItem = findChild;
                findChild = root.findChild(12);
                // The sound modes used in this class are 0, 1 and 3, matching these three labels.
                if (this.sound.difficulty == 0) {
                    findChild.addItem(21, 21, getString(207));
                }
                if (this.sound.difficulty == 1) {
                    findChild.addItem(21, 21, getString(208));
                }
                if (this.sound.difficulty == 3) {
                    findChild.addItem(21, 21, getString(209));
                }
                if (!this.easy) {
                    findChild.addItem(22, 22, getString(254));
                }
                if (this.easy) {
                    findChild.addItem(22, 22, getString(255));
                }
                if (!this.heavyBall) {
                    findChild.addItem(23, 23, getString(259));
                }
                if (this.heavyBall) {
                    findChild.addItem(23, 23, getString(260));
                }
                findChild.addItem(47, 1, getString(232));
                this.settingsRoot = findChild;
                findChild = this.settingsRoot.findChild(47);
                findChild.addItem(46, 46, getString(268));
                findChild.addItem(45, 45, getString(267));
                findChild = root.findChild(13);
                findChild.addItem(14, 14, getString(248));
                findChild.addItem(15, 15, getString(231));
                findChild.addItem(16, 16, getString(216));
                findChild.addItem(17, 17, getString(268));
                findChild.addItem(18, 18, getString(253));
                findChild = menuItem.findChild(28);
                findChild.addItem(38, 38, getString(214));
                findChild.addItem(39, 39, getString(215));
                findChild = root.findChild(24);
                findChild.addItem(25, 24, getString(210));
                findChild.addItem(26, -1, getString(211));
                this.settingsRebuild = false;
            }
            // Starts the music once after game start or after a return from the lane, then clears
            // the request.
            if (this.restartMusic) {
                this.sound.play((byte)0, 1);
                this.restartMusic = false;
            }
            // Free some unused memory
            this.splashImage = null;
            this.foot = null;
            this.intro = null;
            this.crowd = null;
            break;
        case 9:
            // Leaving the menu, the stats editor, pin setup or ball selection for the lane stops
            // the menu music and asks for it again on return.
            if (this.currentState == 8 || this.currentState == 33 || this.currentState == 39 || this.currentState == 30) {
                this.sound.stopAll();
                this.restartMusic = true;
            }
            if (!this.alleyAssetsLoaded) {
                this.loadAssets(5);
            }
            // Sets lane sub-screen 1 directly; the lane's first paint then moves it to 2 (play).
            this.queueScoreText((byte)1, false);
            break;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            // Info screens start scrolled to the top.
            this.textScroll = 0;
            break;
        case 30:
            // Confirmed ball selection: enterState sets up both lanes now, and the lane screen
            // follows on the next tick.
            this.queueScreen((byte)9, true);
            this.enterState(48);
            break;
        case 33:
            this.statScroll = 0;
            this.statRow = 1;
            // The editor starts from dude's values, and the minimum values keep aim, spin and
            // curve at or above what has already been bought.
            this.freePoints = this.dude.ballCount;
            this.editStrength = this.dude.strength;
            this.editAim = this.dude.aim;
            this.editSpin = this.dude.spin;
            this.editCurve = this.dude.curve;
            this.minAim = this.dude.aim;
            this.minSpin = this.dude.spin;
            this.minCurve = this.dude.curve;
            break;
        case 39:
            if (!this.alleyAssetsLoaded) {
                this.loadAssets(5);
            }
            break;
        case 40:
            if (!this.practiceAssetsLoaded) {
                this.loadAssets(6);
            }
            // Each visit to the meter screen gives 100 money, which narrows the power band through
            // computeThresholds, and resets the bar, the balance sums and the help step. With help
            // on, the round starts at phase 0 showing text; without help it starts balancing at
            // once.
            this.waiting = true;
            this.menuState = 64;
            this.dude.money += 100;
            this.powerMeter = 0;
            this.tint = 0;
            this.npcTotal = 0;
            this.dudeTotal = 0;
            this.phaseStep = 0;
            if (this.drawEasy) {
                this.aimPhase = 0;
                this.npcStep = 0;
                this.dudeStep = 0;
                this.aiming = true;
            } else {
                this.aimPhase = 1;
                this.npcStep = 1;
                this.dudeStep = 1;
                this.aiming = false;
            }
            // Recomputed after the money bonus. For example, level 1 with money 600 gives zone 26,
            // lower 24248 and upper 41287, narrower than the 20316..45219 band at money 0.
            this.computeThresholds();
            this.saveSettings();
            break;
        case 42:
            if (!this.practiceAssetsLoaded) {
                this.loadAssets(6);
            }
            if (this.dude.strong) {
                // Advice message: a random 68..72 when strong, 73 or 74 when above the lower
                // threshold, otherwise string 264.
                this.messageId = 68 + Math.abs(this.random.nextInt()) % 5;
            } else if (this.dude.power > this.lowerThreshold) {
                this.messageId = 73 + Math.abs(this.random.nextInt()) % 2;
            } else {
                this.messageId = 264;
            }
            break;
        default:
            break;
        }
        // Runs after the switch but before currentState changes, so it sees the screen being left.
        // Leaving the language screen with a new pick saves it and reloads the strings.
        if (this.currentState == 7 && this.chosenLang != this.lang) {
            this.lang = this.chosenLang;
            this.saveSettings();
            this.loadLanguage();
        }
        this.currentState = screen;
        this.stateTimer = 0L;
    }

    /**
     * Top-level counterpart of queueScoreText. With immediate set, the screen is stored in
     * queuedMode for tick to show after the loading bar has been painted; otherwise any queued
     * screen is cleared and showScreen runs now.
     */
    private void queueScreen(byte screenId, boolean immediate) {
        if (immediate) {
            this.queuedMode = screenId;
            this.repaintNeeded = true;
            this.transitionPending = true;
            return;
        }
        this.queuedMode = 0;
        this.repaintNeeded = false;
        showScreen(screenId);
    }

    /**
     * Called by updateGame on every play tick. It marks whether the active lane is the human's,
     * ends the game once the lane or both lanes are finished, and throws the ball when the active
     * lane reaches state 22. In two-lane games it then saves for a human lane, hands play to the
     * other lane and, in career, applies the per-turn power loss.
     */
    private void updateTurn() {
        if (this.lanes[this.camMode].cpu) {
            this.lanes[this.camMode].humanTurn = false;
        } else {
            this.lanes[this.camMode].humanTurn = true;
        }
        switch (this.gameState) {
        case 16:
        case 32:
        case 48:
            if (this.singlePlayer) {
                if (this.lanes[0].finished) {
                    this.endFrame();
                    break;
                }
                if (this.lanes[this.camMode].state == 22) {
                    this.lanes[this.camMode].throwBall();
                }
                return;
            }
            if (this.lanes[0].finished && this.lanes[1].finished) {
                this.endFrame();
                return;
            }
            if (this.lanes[this.camMode].state == 22) {
                this.lanes[this.camMode].throwBall();
                if (!this.lanes[this.camMode].cpu) {
                    this.saveSettings();
                }
                // Alternates between 0 and 1.
                this.camMode = (this.camMode + 1) % 2;
                // In career mode the player's form drops before each human turn
                if (!this.lanes[this.camMode].cpu && this.careerMode && this.lanes[this.camMode].pose < 20) {
                    // Percent of power kept: 70 when strong, 80 inside the band, 90 at or below
                    // the lower threshold, and 100 when at or above upper without being strong. It
                    // goes to MathUtils.scale as a 16.16 fraction; 80 becomes 65536*80/100 =
                    // 52428.
                    int facto = 100;
                    if (this.dude.strong) {
                        facto = 70;
                    } else if (this.dude.power < this.upperThreshold && this.dude.power > this.lowerThreshold) {
                        facto = 80;
                    }
                    if (this.dude.power <= this.lowerThreshold) {
                        facto = 90;
                    }
                    this.dude.power = MathUtils.scale(this.dude.power, 65536 * facto / 100);
                    // Falling to or below the lower threshold ends the strong status, and power is
                    // then raised back to at least 10000.
                    if (this.dude.power <= this.lowerThreshold) {
                        this.dude.strong = false;
                    }
                    if (this.dude.power < 10000) {
                        this.dude.power = 10000;
                    }
                    // Money loses a fifth on each such turn, so 600 becomes 480, which widens the
                    // band the next time computeThresholds runs.
                    this.dude.money = this.dude.money * 80 / 100;
                    // Holds the lane in state 24 while screen 41 shows the frame summary;
                    // handleKey case 41 sets the state to 5 to resume.
                    this.lanes[this.camMode].state = 24;
                    this.showScreen((byte) 41);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Makes sure vivers has room for the three ints of one more line beyond the cursor in
     * vivers[0], growing it by 30 and keeping its contents. It must be called before each line is
     * appended. At length 122 with the cursor at 120, the array grows to 152.
     */
    private void growLineLayout() {
        if (this.vivers.length < this.vivers[0] + 3) {
            final int[] array = new int[this.vivers.length];
            System.arraycopy(this.vivers, 0, array, 0, this.vivers.length);
            this.vivers = new int[this.vivers.length + 30];
            System.arraycopy(array, 0, this.vivers, 0, array.length);
            System.gc();
        }
    }

    /**
     * Same as growLineLayout for skinning, whose cursor is skinning[0]; called before each row
     * entry is added.
     */
    private void growLineIndex() {
        if (this.skinning.length < this.skinning[0] + 3) {
            final int[] array = new int[this.skinning.length];
            System.arraycopy(this.skinning, 0, array, 0, this.skinning.length);
            this.skinning = new int[this.skinning.length + 30];
            System.arraycopy(array, 0, this.skinning, 0, array.length);
            System.gc();
        }
    }

    /**
     * Target training only (gameMode 38). It marks the first unmarked slot whose value equals
     * pinId and stores its index in lastPinHit, or stores -1 when pinId is not positive or every
     * slot with that value is already marked. With value 9 in slots 1 and 2, hits of 9 mark slot
     * 1, then slot 2, and a third sets -1.
     */
    public final void knockPin(int pinId) {
        if (this.gameMode == 38) {
            this.lastPinHit = -1;
            if (pinId > 0) {
                for (int i = 0; i < 21; i++) {
                    if (this.pinValues[i] == pinId && !this.pinsKnocked[i]) {
                        this.pinsKnocked[i] = true;
                        this.lastPinHit = i;
                        return;
                    }
                }
            }
        }
    }

    // Removes every occurrence of the character
    private static String replaceChar(String original, char targetChar) {
        // After a removal the next character has moved into index, so the search resumes there;
        // "a__b" becomes "ab".
        int start = 0;
        int index;
        while ((index = original.indexOf(targetChar, start)) >= 0) {
            original = new StringBuffer().append(original.substring(0, index)).append(original.substring(index + 1)).toString();
            start = index;
        }
        return original;
    }

    /**
     * Draws the meter screen: the vertical power gauge with its threshold band and the player's
     * power marker, then the balance dial with its filling bar. Gauge positions scale 16.16 values
     * to the frame height minus 2, counted from the top for the band and from the bottom for the
     * marker.
     */
    private void drawAimMeter(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.button, 0, 0, 20);
        if (aimPhase == 0 || aimPhase > 2) {
            g.drawImage(this.gutter, 109, 109, 20);
        }
        this.meterFrame.getHeight();
        g.drawImage(this.meterFrame, 2, 30, 20);
        // Top of the band, as the percent of the gauge above upperThreshold. For a frame 102
        // pixels high and upper 45219, (20317*100)>>16 = 31, so the band starts at 31 + 100*31/100
        // = 62.
        final int n2 = 31 + (this.meterFrame.getHeight() - 2) * ((65536 - this.upperThreshold) * 100 >> 16) / 100;
        // Band height: with lower 20316 the difference is 24903, and 100*24903>>16 gives 37
        // pixels.
        final int n3 = (this.meterFrame.getHeight() - 2) * (this.upperThreshold - this.lowerThreshold) >> 16;
        // Clipping to the band shows just that slice of the fill image, which is drawn at the
        // gauge's own origin.
        g.setClip(2, n2, this.meterFrame.getWidth(), n3);
        g.drawImage(this.meterFill, 2, 30, 20);
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.meterTop, 2 + (this.meterFrame.getWidth() >> 1), n2, 3);
        g.drawImage(this.bottom, 2 + (this.meterFrame.getWidth() >> 1), n2 + n3, 3);
        // Marker height from the bottom: power 10000 gives 100*10000>>16 = 15, so for the same
        // frame y = 30+101-15 = 116.
        g.drawImage(this.capMeter, 2 + (this.meterFrame.getWidth() >> 1), (30 + (this.meterFrame.getHeight() - 1)) - ((this.meterFrame.getHeight() - 2) * this.dude.power >> 16), 3);

        g.setClip(0, 0, 240, 320);
        // Drawing order matters: the bar below is painted between the base dial layers and the
        // last aimDial layer, which covers it.
        this.aimDial.draw(g, 120, 218, 0, 17);
        this.powerDial.draw(g, 113, 218, this.npcStep, 40);
        this.spinDial.draw(g, 127, 218, this.dudeStep, 36);

        if (this.aimPhase == 1) {
            this.aimDial.draw(g, 120, 218, 1, 17);
        }

        g.setColor(60 + this.tint, 50 + this.tint, 40 + this.tint);
        // The bar grows upward from the dial's inner bottom edge, powerMeter>>16 pixels tall (at
        // most 30) and inset 3 pixels on each side.
        g.fillRect(120 - (this.aimDial.getExpectedWidth() >> 1) + 3, 218 + this.aimDial.getExpectedHeight() - 3 - (this.powerMeter >> 16), this.aimDial.getExpectedWidth() - 6, this.powerMeter >> 16);

        this.aimDial.draw(g, 120, 218, 2, 17);
    }

    /**
     * Help footer for the lane and the meter screen. menuState picks a string group and phaseStep
     * an entry in it; menuState 64 with phaseStep 2 shows string 83. menuState 80 draws nothing.
     */
    private void drawHud(Graphics g) {
        if (this.menuState == 80) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        // Ball picture over the footer, left out on the meter screen.
        if (this.ballNr[0] != null && this.currentState != 40) {
            g.drawImage(this.ballNr[0], 24, 264, 36);
        }
        String s = "";
        switch (this.menuState) {
        case 16:
            s = this.getString(5 + this.phaseStep);
            break;
        case 17:
            s = this.getString(10 + this.phaseStep);
            break;
        case 32:
            s = this.getString(8 + this.phaseStep);
            break;
        case 48:
            s = this.getString(11 + this.phaseStep);
            break;
        case 49:
            s = this.getString(21 + this.phaseStep);
            break;
        case 64:
            s = this.getString(81 + this.phaseStep);
            break;
        default:
            break;
        }
        this.drawFooter(g, s, this.getString(220), "");
    }

    /**
     * Loading bar: a 32-pixel strip whose outer row is drawn in a different colour, with the
     * message centred at y 305.
     */
    private void drawBottomBar(Graphics g, String key) {
        g.setClip(0, 0, 240, 320);
        g.setColor(268435454);
        g.fillRect(0, 288, 240, 32);
        g.setColor(1);
        g.fillRect(0, 289, 240, 30);
        this.drawText(g, key, 120, 305, 3);
    }

    /**
     * Menu backdrop: the title halves anchored to the top and bottom edges, and the four star
     * animations at x 25 and 215, y 100 and 200.
     */
    private void drawCrowd(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.titleTop, 120, 5, 17);
        g.drawImage(this.titleBottom, 120, 320, 33);
        this.topLeftBowler.draw(g, 25, 100);
        this.bottomLeftBowler.draw(g, 25, 200);
        this.topRightBowler.draw(g, 215, 100);
        this.bottomRightBowler.draw(g, 215, 200);
    }

    /**
     * Draws text inside the current clip, wrapped by layoutText and scrolled by yOffset, which is
     * 0 or negative. Only rows that can be visible are drawn, and a scroll bar is added when one
     * is requested and the text is taller than the clip. Returns true if any line was drawn. It
     * records the clip height for the scroll limits and restores the colour before returning.
     */
    public final boolean drawScrollableText(Graphics g, String text, int yOffset, int alignFlags, boolean drawBox, boolean scrollable) {
        final int color = g.getColor();
        boolean b = false;
        this.textClipHeight = g.getClipHeight();

        // Lay the text out again only when it changes
        if (this.laidOutText != text) {
            // A new text starts unscrolled, but the caller's yOffset still applies to this call.
            this.textScroll = 0;
            this.layoutText(g, text, scrollable);
        }

        this.lineFlags = 0;
        this.layoutStart = 0;
        this.layoutEnd = 0;
        // Text that fits (16 pixels per row) gets no scroll bar, though layout still reserved its
        // 13 pixels when scrolling was requested.
        if (16 * skinning[0] <= this.textClipHeight) {
            scrollable = false;
        }
        final int clipX = g.getClipX();
        final int n2 = g.getClipX() + g.getClipWidth() - (scrollable ? 13 : 0);
        int n5 = g.getClipWidth() - (scrollable ? 13 : 0);
        final int n4 = g.getClipX();
        // Odd widths are rounded up so the centre is a whole pixel: 215 wide gives a centre at x +
        // 108.
        if ((n5 & 0x1) == 0x1) {
            ++n5;
        }
        final int n6 = n4 + (n5 >> 1);
        int anchor = alignFlags;
        int baseX = clipX;
        // RIGHT (8) anchors at the right edge, HCENTER (1) at the centre, and anything else at the
        // left edge.
        if ((alignFlags & 0x8) == 0x8) {
            baseX = n2;
        } else if ((alignFlags & 0x1) == 0x1) {
            baseX = n6;
        }
        int xPos = baseX;
        int yPos = yOffset + g.getClipY();
        // Lines are drawn top-anchored by adding TOP to the caller's flags.
        final int baseAnchor = alignFlags | 0x10;
        if (drawBox) {
            g.setColor(gameSts[0]);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(gameSts[1]);
            g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            g.setColor(color);
        }
        if (scrollable) {
            g.setColor(15196826);
            g.drawRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY(), 4, g.getClipHeight() - 1);
            // The thumb's size and position are the visible share of the text: a 48-pixel clip
            // over 6 rows (96 pixels) gives a 24-pixel thumb, moved down 24 pixels at yOffset -48.
            final int clipHeight = g.getClipHeight() * g.getClipHeight() / (16 * skinning[0]);
            final int n11 = -yOffset * g.getClipHeight() / (skinning[0] * 16);
            g.fillRect(g.getClipX() + g.getClipWidth() - 5, g.getClipY() + n11, 4, Math.max(3, clipHeight + 1));
        }
        this.lineFlags = 0;
        // The first visible row is -yOffset/16. yPos starts one row above it because each row that
        // doesn't share a line adds 16 before drawing, so at yOffset -32 rows 0 and 1 are skipped
        // and row 2 lands at the clip top.
        this.layoutStart = Math.abs(yOffset / 16);
        if (yOffset > 0) {
            this.layoutStart = 0;
        }
        if (this.layoutStart > 0) {
            yPos += 16 * (this.layoutStart - 1);
        }
        // Last row that can show. Both row numbers are then turned into line indexes through
        // skinning; past the last row, the end is the line count.
        this.layoutEnd = this.layoutStart + g.getClipHeight() / 16 + 1;
        this.layoutEnd = ((this.layoutEnd <= skinning[0] && this.layoutEnd + 1 <= skinning[0]) ? skinning[this.layoutEnd + 1] : vivers[0]);
        this.layoutStart = skinning[this.layoutStart + 1];

        for (int i = this.layoutStart; i < this.layoutEnd; ++i) {
            // Lines flagged 0x10000000 stay on the current row without the 16-pixel step.
            this.lineFlags = vivers[i * 3 + 3];
            if ((this.lineFlags & 0x10000000) == 0x0) {
                yPos += 16;
            }
            if (this.lineFlags > 0) {
                // The low nibble picks the row's background colour from gameSts.
                if ((this.lineFlags & 0xF) > 0) {
                    g.setColor(gameSts[this.lineFlags & 0xF]);
                    g.fillRect(g.getClipX(), yPos, g.getClipWidth() - (scrollable ? 13 : 0), 16);
                }
                // Bits 12..15 choose the alignment: 1 is left (9 pixels further in for hanging
                // lines), 2 centre, 3 right. 0 falls through to left only when the base anchor is
                // LEFT, and otherwise keeps the previous line's alignment.
                switch ((this.lineFlags & 0xF000) >> 12) {
                case 0:
                    if ((baseAnchor & 0x4) != 0x4) {
                        break;
                    }
                    // left aligned like case 1
                case 1:
                    xPos = clipX;
                    anchor = 20;
                    if ((this.lineFlags & 0x400000) == 0x400000) {
                        xPos += 9;
                    }
                    break;
                case 2:
                    xPos = n6;
                    anchor = 17;
                    break;
                case 3:
                    xPos = n2;
                    anchor = 24;
                    break;
                default:
                    break;
                }
            } else if (this.lineFlags == 0) {
                anchor = baseAnchor;
                xPos = baseX;
            }
            // Underscores mark soft break points and are removed for display; a line flagged
            // 0x200000 was broken at one and gets a '-'.
            this.lineText = replaceChar(this.laidOutText.substring(vivers[i * 3 + 1], vivers[i * 3 + 2]), '_');
            if ((this.lineFlags & 0x200000) == 0x200000) {
                this.lineText = new StringBuffer().append(this.lineText).append('-').toString();
            }
            this.drawText(g, this.lineText, xPos, yPos, anchor);
            b = true;
        }
        g.setColor(color);
        return b;
    }

    /**
     * Footer with a one- or two-row scrolling text and optional soft-key labels. Labels are
     * compared with "" by reference, so only the empty literal hides a label; the others get "
     * (Q)" or " (Y)", the letters keyPressed maps to codes -6 and -7.
     */
    final void drawFooter(Graphics g, String text, String leftKey, String rightKey) {
        if (leftKey != "") {
            leftKey = new StringBuffer().append(leftKey).append(" (Q)").toString();
        }
        if (rightKey != "") {
            rightKey = new StringBuffer().append(rightKey).append(" (Y)").toString();
        }

        g.setClip(0, 0, 240, 320);
        // The footer image is drawn twice, one pixel apart, to cover one more row.
        g.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 0);
        g.drawImage(this.pin2, 0, 320 - this.pin2.getHeight() - 1, 0);
        g.setClip(12, 264, 216, 32);
        // Text box 216x32 at y 264, centred and scrolled by textScroll.
        this.drawScrollableText(g, text, this.textScroll, 17, false, true);
        g.setClip(0, 0, 240, 320);
        if (leftKey != "") {
            this.drawText(g, leftKey, 14, 310, 6);
        }
        if (rightKey != "") {
            this.drawText(g, rightKey, 226, 310, 10);
        }
    }


    /**
     * Stats editor: the name and ball image at the top, then four label and value rows with a
     * marker on statRow, inside a clip from y 30 to 205 translated by statScroll. The free-points
     * line sits outside the scrolled area.
     */
    private void drawScoreCard(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.drawText(g, this.getString(241), 37, 210, 20);
        this.drawText(g, new StringBuffer().append("").append(this.freePoints).toString(), 180, 210, 20);

        g.setClip(0, 30, 240, 175);
        g.translate(0, -this.statScroll);

        this.drawText(g, this.dude.name, 37, 42, 20);
        g.drawImage(this.hiscore, 180, 30, 17);

        if (statRow == 1) {
            g.drawImage(this.markerSelect, 35, 81, 24);
        }
        this.drawText(g, getString(237), 37, 80, 20);
        // Strength is stored as 0..9 and shown as 7..16.
        this.drawText(g, "" + (this.editStrength + 7), 180, 80, 20);
        if (statRow == 2) {
            g.drawImage(this.markerSelect, 35, 106, 24);
        }
        this.drawText(g, getString(238), 37, 105, 20);
        this.drawText(g, "" + this.editAim, 180, 105, 20);
        if (statRow == 3) {
            g.drawImage(this.markerSelect, 35, 131, 24);
        }
        this.drawText(g, getString(239), 37, 130, 20);
        this.drawText(g, "" + this.editSpin, 180, 130, 20);
        if (statRow == 4) {
            g.drawImage(this.markerSelect, 35, 156, 24);
        }
        this.drawText(g, getString(240), 37, 155, 20);
        this.drawText(g, "" + this.editCurve, 180, 155, 20);
        g.translate(0, this.statScroll);
    }

    /**
     * Soft-key labels in the bottom corners. " " means no label: the reference comparison leaves
     * it without the key suffix and the content comparison leaves it without the prefix fields, so
     * it is drawn unchanged.
     */
    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        if (leftLabel != " ") {
            leftLabel = new StringBuffer().append(leftLabel).append(" (Q)").toString();
        }
        if (rightLabel != " ") {
            rightLabel = new StringBuffer().append(rightLabel).append(" (Y)").toString();
        }

        String leftPrefix = "";
        String rightPrefix = "";
        if (!leftLabel.equals(" ")) {
            leftPrefix = this.leftKeyPrefix;
        }
        if (!rightLabel.equals(" ")) {
            rightPrefix = this.rightKeyPrefix;
        }

        g.setClip(0, 0, 240, 320);
        this.drawText(g, new StringBuffer().append(leftPrefix).append(leftLabel).toString(), 2, 311, 6);
        this.drawText(g, new StringBuffer().append(rightPrefix).append(rightLabel).toString(), 238, 311, 10);
    }

    /**
     * Labels-only footer used on the meter screen; the footer image sits 37 pixels lower than in
     * drawFooter.
     */
    final void drawFooterLabels(Graphics g, String leftText, String rightText) {
        if (leftText != "") {
            leftText = new StringBuffer().append(leftText).append(" (Q)").toString();
        }
        if (rightText != "") {
            rightText = new StringBuffer().append(rightText).append(" (Y)").toString();
        }
        g.drawImage(this.pin2, 0, 357 - this.pin2.getHeight(), 0);
        g.setClip(0, 0, 240, 320);
        if (leftText != "") {
            this.drawText(g, leftText, 14, 310, 6);
        }
        if (rightText != "") {
            this.drawText(g, rightText, 226, 310, 10);
        }
    }

    /**
     * All main text goes through the bitmap font; the arguments other than position and anchor are
     * fixed here.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor) {
        this.font.drawString(g, text, x, y, anchor, 0, (byte)0);
    }

    /**
     * Ends a game: updates the lane scores and opens the result sub-screen, 7 for career and 8
     * otherwise, with the results animation restarted at phase 16 from 1.0. pendingScreen is set
     * directly, so subScreenTimer is not reset as changeScreen would reset it.
     */
    private void endFrame() {
        this.lanes[0].update();
        if (!this.singlePlayer) {
            this.lanes[1].update();
        }
        this.pendingScreen = (byte)((this.gameMode == 29) ? 7 : 8);
        this.animPhase = 16;
        this.animValue = 65536;
        this.lanes[0].pose = 0;
    }

    final String getString(int key) {
        try {
            if (key >= 200) {
                return this.answerText[key - 200];
            }
            if (key != this.cachedStringId) {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.languageFile));
                this.cachedString = "null";
                this.cachedStringId = -1;
                // File layout: the entry count, the highest id, then that many pairs of int id and
                // UTF string.
                final int int1 = dataInputStream.readInt();
                dataInputStream.readInt();
                int i = 0;
                while (i < int1) {
                    final int int2 = dataInputStream.readInt();
                    String utf = dataInputStream.readUTF();
                    if (int2 != key) {
                        ++i;
                        continue;
                    }
                    // Only the first occurrence of each placeholder is replaced.
                    utf = replaceFirst(utf, "$VERSION$", this.midlet.getAppProperty("MIDlet-Version"));
                    utf = replaceFirst(utf, "$NAME$", this.midlet.getAppProperty("MIDlet-Name"));
                    utf = replaceFirst(utf, "$TYPE$", "E61");
                    utf = replaceFirst(utf, "$LANGUAGE$", this.languageName);
                    utf = replaceFirst(utf, "$CUSTOMKEY_ACTION$", "'5'");
                    utf = replaceFirst(utf, "$CUSTOMKEY_RIGHT$", "'8'");
                    utf = replaceFirst(utf, "$CUSTOMKEY_LEFT$", "'2'");
                    int indexOf;
                    // "@@nn" embeds the string with id nn
                    if ((indexOf = utf.indexOf("@@")) >= 0) {
                        // The two digits after "@@" are an id fetched by a recursive call, so
                        // "@@07" inserts string 7. The recursion overwrites the cache fields,
                        // which is why cachedStringId is set to key only after the expansion.
                        do {
                            this.cachedString = new StringBuffer().append(utf.substring(0, indexOf)).append(this.getString(Integer.parseInt(utf.substring(indexOf + 2, indexOf + 4)))).append(utf.substring(indexOf + 4)).toString();
                        } while ((indexOf = (utf = this.cachedString).indexOf("@@", indexOf + 4)) >= 0);
                    }
                    else this.cachedString = utf;
                    this.cachedStringId = key;
                    break;
                }
                dataInputStream.close();
            }
        }
        catch (Exception ex2) {
        }
        return this.cachedString;
    }

    final int measureText(String t) {
        return this.font.measure(t, 0);
    }

    /**
     * Handles a key press for the current screen. Most screen changes go through queueScreen or
     * queueScoreText with immediate set, so they wait for the loading bar. After the switch,
     * direction keys are recorded as held, unless a branch returned early.
     */
    private void handleKey(int keyCode) {
        int code = 0;
        int limit;
        switch (this.currentState) {
        // Any key skips a splash picture.
        case 4:
            queueScreen((byte)5, true);
            break;
        case 5:
            queueScreen((byte)6, true);
            break;
        case 6:
            queueScreen((byte)8, true);
            break;
        // Language screen: confirm takes the highlighted id as the new language and moves on to
        // the sound choice (screen 43); the side keys move the cursor.
        case 7:
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                this.chosenLang = (byte)this.menu.current.id;
                queueScreen((byte)43, true);
                break;
            case -4:
            case 54: // 6
                this.menu.select(1);
                break;
            case -3:
            case 52: // 4
                this.menu.select(0);
                break;
            default:
                break;
            }
            break;
        case 8:
            // Check numbers for cheat entry
            if (keyCode >= 48 && keyCode <= 57) {
                // Each digit is added, and the total is multiplied by 10 after the check. Past six
                // digits only the last six are kept, so 1234560+7 becomes 234567. A match with the
                // code toggles cheats and starts over.
                this.cheatCode += keyCode - 48;
                if (this.cheatCode > 999999) {
                    this.cheatCode -= (this.cheatCode / 1000000) * 1000000;
                }
                if (this.cheatCode == 643810) {
                    this.cheatsEnabled = !this.cheatsEnabled;
                    this.cheatCode = 0;
                }
                this.cheatCode *= 10;
            }
            // Refreshes the toggle labels while item 12 is selected.
            if (this.settingsMenu.current.id == 12) {
                this.updateMenuLabels();
            }
            switch (keyCode) {
            case -7:
                // Key -7 goes up one level; at the top level it jumps to the first child of item
                // 24.
                if (this.settingsMenu.current.parent.parent != null) {
                    this.settingsMenu.current = this.settingsMenu.current.parent;
                }
                else {
                    this.settingsMenu.current = this.settingsMenu.root.findChild(24);
                    this.settingsMenu.current = (MenuItem)this.settingsMenu.current.children.elementAt(0);
                }
                break;
            case -6:
            case -5:
            case 53: // 5
                // The code returned by select chooses an action below; codes that aren't listed do
                // nothing.
                code = this.settingsMenu.select(2);
                break;
            case -4:
            case 54: // 6
                code = this.settingsMenu.select(1);
                break;
            case -3:
            case 52: // 4
                code = this.settingsMenu.select(0);
                break;
            default:
                break;
            }
            switch (code) {
            case 14:
                this.queueScreen((byte)14, true);
                break;
            case 15:
                this.queueScreen((byte)15, true);
                break;
            case 16:
                this.queueScreen((byte)16, true);
                break;
            case 17:
                this.queueScreen((byte)17, true);
                break;
            case 18:
                this.queueScreen((byte)18, true);
                break;
            case 19:
                this.queueScreen((byte)19, true);
                break;
            // Sound modes cycle 0, 1, 3, skipping 2. Modes 0 and 1 stop playback, 3 starts the
            // music, and the choice is saved.
            case 21:
                this.sound.difficulty++;
                if (this.sound.difficulty == 2) {
                    this.sound.difficulty++;
                }
                if (this.sound.difficulty > 3) {
                    this.sound.difficulty = 0;
                }
                if (this.sound.difficulty == 0) {
                    this.settingsMenu.current.label = this.getString(207);
                    this.sound.stopAll();
                }
                if (this.sound.difficulty == 1) {
                    this.settingsMenu.current.label = this.getString(208);
                    this.sound.stopAll();
                }
                if (this.sound.difficulty == 3) {
                    this.sound.play((byte)0, 1);
                    this.settingsMenu.current.label = this.getString(209);
                }
                this.saveSettings();
                break;
            // Toggles easy and the meter help together.
            case 22:
                if (this.easy) {
                    this.easy = false;
                    this.drawEasy = false;
                    this.settingsMenu.current.label = this.getString(254);
                }
                else {
                    this.easy = true;
                    this.drawEasy = true;
                    this.settingsMenu.current.label = this.getString(255);
                }
                this.saveSettings();
                break;
            case 23:
                if (this.heavyBall) {
                    this.heavyBall = false;
                    this.settingsMenu.current.label = this.getString(259);
                    this.rival.power = 10000;
                } else {
                    this.heavyBall = true;
                    this.settingsMenu.current.label = getString(260);
                    this.rival.power = 32768;
                }
                this.saveSettings();
                break;
            // Exit goes through the event queue, so run stops the game later in the same pass.
            case 24:
                this.events.addElement(new Event(80, null));
                break;
            case 27:
                this.queueScreen((byte)9, true);
                this.enterState(16);
                break;
            // Career: if points are unspent the stats editor opens first, and its confirm starts
            // the career.
            case 29:
                if (this.dude.ballCount > 0) {
                    this.gameMode = 29;
                    this.showScreen((byte)33);
                }
                else {
                    this.queueScreen((byte)9, true);
                    this.enterState(32);
                }
                break;
            case 33:
                this.queueScreen((byte)33, true);
                break;
            case 38:
                this.queueScreen((byte)9, true);
                this.enterState(64);
                break;
            case 39:
                this.queueScreen((byte)39, true);
                this.enterState(80);
                break;
            case 40:
                this.queueScreen((byte)40, true);
                break;
            // Two-player ball selection; gameMode 30 makes loadBallImages load both chosen balls
            // later.
            case 44:
                this.gameMode = 30;
                this.queueScreen((byte)44, false);
                break;
            case 45:
                this.queueScreen((byte)45, false);
                break;
            case 46:
                this.gameMode = 8;
                // Stats editor opened from the menu; gameMode 8 makes its confirm return to the
                // menu.
                this.queueScreen((byte) 33, false);
                break;
            default:
                break;
            }
            break;
        case 9:
            // With cheats on, '*' (42) and '#' (35) are handled here and never reach the lane.
            if (this.cheatsEnabled && (keyCode == 35 || keyCode == 42)) {
                if (keyCode == 42) {
                    if (this.gameMode == 38) {
                        this.changeScreen((byte)18);
                    }
                    else if (this.gameMode == 39) {
                        this.queueScreen((byte)39, false);
                    }
                    else {
                        // Jumps to the score sheet with 100 added to lane 0's score and lane 1's
                        // score zeroed.
                        this.lanes[0].score += 100;
                        this.lanes[0].update();
                        if (this.gameMode == 29 || this.gameMode == 30) {
                            this.lanes[1].score = 0;
                            this.lanes[1].update();
                        }
                        this.pendingScreen = 8;
                        this.lanes[0].startX = 32;
                        this.animPhase = 16;
                        this.lanes[0].state = 1;
                        this.animValue = 65536;
                        this.lanes[0].pose = 9;
                    }
                }
                // '#' ends the active throw with 100 added, by putting the lane into state 22 for
                // updateTurn; in target training it advances pose instead.
                if (keyCode == 35) {
                    if (this.gameMode != 38 && this.gameMode != 39) {
                        if (this.lanes[this.camMode].pose < 20) {
                            this.lanes[0].score += 100;
                            if (this.gameMode == 29 || this.gameMode == 30) {
                                this.lanes[1].score = 0;
                            }
                            this.lanes[this.camMode].state = 22;
                        }
                        return;
                    }
                    if (this.gameMode == 38) {
                        this.lanes[this.camMode].pose++;
                    }
                }
                return;
            }
            // Lane sub-screen keys: -7 moves between play, 3 and 4, and the confirm keys step
            // through the result screens.
            switch (this.pendingScreen) {
            case 2:
                if (keyCode == -7) {
                    this.queueScoreText((byte)3, false);
                }
                this.lanes[this.camMode].handleKey(keyCode);
                break;
            case 3:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    this.queueScoreText((byte)2, false);
                }
                if (keyCode == -7) {
                    this.queueScoreText((byte)4, false);
                }
                break;
            case 4:
                if (keyCode == -6) {
                    // Drops any queued sub-screen before queuing the menu.
                    this.queueScoreText((byte)0, true);
                    queueScreen((byte) 8, true);
                }
                if (keyCode == -7) {
                    this.queueScoreText((byte)3, false);
                }
                break;
            case 6:
                if (keyCode != -6 && keyCode != -5 && keyCode != -7) {
                    break;
                }
                this.queueScoreText((byte)0, true);
                this.queueScreen((byte)8, true);
                break;
            case 7:
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    break;
                }
                // Long texts scroll one row per confirm until their end is visible, and only the
                // press after that moves on. With a 32-pixel box and 5 rows the limit is -48, so
                // the fourth press leaves.
                if ((limit = this.textClipHeight - this.skinning[0] * 16) < 0) {
                    if (this.textScroll > limit) {
                        this.textScroll -= 16;
                        return;
                    }
                    this.textScroll = limit;
                }
                this.queueScoreText((byte)8, false);
                break;
            case 8:
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    break;
                }
                // Training modes and a completed career go straight to the menu; other games show
                // the stat text.
                if (this.animPhase != 128 && this.gameState != 80 && this.gameState != 64) {
                    this.queueScoreText((byte)16, false);
                    break;
                }
                this.queueScreen((byte)8, true);
                break;
            case 9:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    this.queueScoreText((byte)16, false);
                }
                if (keyCode == -7) {
                    this.queueScoreText((byte)8, false);
                }
                break;
            case 16:
                if (keyCode == -7) {
                    this.queueScoreText((byte)8, false);
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                    break;
                }
                // career mode: a won game moves on to the next opponent
                if (this.gameMode == 29 && this.animPhase != 128) {
                    // Only a win raises the level and loads that opponent's ball images; after a
                    // loss the same level is played again.
                    if (this.lanes[0].score > this.lanes[1].score) {
                        this.dude.level++;
                        this.loadBallImages();
                        this.saveSettings();
                    }
                    // Winning at level 9 completes the career: two bonus points, levels and money
                    // reset, power back to 10000, and the end banners start scrolling.
                    if (this.dude.level > this.framesToWin) {
                        this.animPhase = 128;
                        this.animValue = 0;
                        this.lanes[0].avatar.ballCount += 2;
                        this.lanes[0].avatar.level = 1;
                        this.lanes[1].avatar.level = 1;
                        this.dude.level = 1;
                        this.loadBallImages();
                        this.dude.money = 0;
                        this.dude.power = 10000;
                        this.dude.strong = false;
                        this.saveSettings();
                        break;
                    }
                    this.queueScreen((byte)9, true);
                    this.enterState(32);
                    break;
                }
                // On the completed-career screen the text is scrolled before leaving.
                if (this.animPhase == 128 && (limit = this.textClipHeight - this.skinning[0] * 16) < 0) {
                    if (this.textScroll > limit) {
                        this.textScroll -= 16;
                        break;
                    }
                    this.textScroll = limit;
                }
                this.queueScreen((byte)8, true);
                break;
            case 18:
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    this.queueScreen((byte)8, true);
                }
                break;
            default:
                break;
            }
            break;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            if (keyCode == -7 || keyCode == -5 || keyCode == 53) {
                this.queueScreen((byte)8, true);
            }
            break;
        case 33:
            this.handleSelectKey(keyCode);
            break;
        case 39:
            // pin setup screen
            switch (keyCode) {
            case -7:
                queueScreen((byte)8, true);
                break;
            case -6:
                // -6 starts play with the pins as set.
                this.lanes[0].release();
                this.queueScreen((byte)9, true);
                break;
            case -5:
            case 53:
                // Confirm toggles whether the pin under the cursor is used.
                this.lanes[this.camMode].selected[this.pinCursor] = !this.lanes[this.camMode].selected[this.pinCursor];
                break;
            // -4 jumps to the first pin of the next row (1, 3, 6) and -3 back to the previous row
            // start; -2 and -1 step one pin within 0..9.
            case -4:
                if (pinCursor < 1) {
                    pinCursor = 1;
                } else if (pinCursor < 3) {
                    pinCursor = 3;
                } else if (pinCursor < 6) {
                    pinCursor = 6;
                }
                break;
            case -3:
                if (pinCursor > 5) {
                    pinCursor = 3;
                } else if (pinCursor > 2) {
                    pinCursor = 1;
                } else if (pinCursor > 0) {
                    pinCursor = 0;
                }
                break;
            case -2:
                this.pinCursor++;
                if (this.pinCursor > 9) {
                    this.pinCursor = 9;
                }
                break;
            case -1:
                this.pinCursor--;
                if (this.pinCursor < 0) {
                    this.pinCursor = 0;
                }
                break;
            default:
                break;
            }
            break;
        // Confirm first scrolls the footer text. With help showing, it advances phaseStep, and the
        // second press of each help pair hides the help. Without help it moves the round on: phase
        // 0 to 1 starts balancing, 1 to 2 ends it early, 3 to 4 turns help off for good, and 4
        // returns to the lane.
        case 40:
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if ((keyCode == 53 || keyCode == -5) && (limit = this.textClipHeight - this.skinning[0] * 16) < 0) {
                    if (this.textScroll > limit) {
                        this.textScroll -= 16;
                        return;
                    }
                    this.textScroll = limit;
                }
                if (this.aiming) {
                    if (this.aimPhase == 0 && this.phaseStep == 0) {
                        this.phaseStep = 1;
                    } else if (this.aimPhase == 0 && this.phaseStep == 1) {
                        this.aiming = false;
                        this.phaseStep = 2;
                    } else if (this.aimPhase == 1 && this.phaseStep == 2) {
                        this.phaseStep = 3;
                    } else if (this.aimPhase == 1 && this.phaseStep == 3) {
                        this.aiming = false;
                        this.phaseStep = 4;
                    } else if (this.aimPhase == 2 && this.phaseStep == 4) {
                        this.aiming = false;
                        this.phaseStep = 5;
                    }
                } else if (this.aimPhase == 0) {
                    this.aimPhase = 1;
                    this.npcStep = 1;
                    this.dudeStep = 1;
                    if (this.drawEasy) {
                        this.aiming = true;
                    }
                } else if (this.aimPhase == 1) {
                    this.aimPhase = 2;
                    this.npcStep = 0;
                    this.dudeStep = 0;
                    if (this.drawEasy) {
                        this.aiming = true;
                    }
                } else if (this.aimPhase == 3) {
                    if (this.drawEasy) {
                        this.drawEasy = false;
                        this.aiming = false;
                        this.saveSettings();
                    }
                    this.aimPhase = 4;
                } else if (this.aimPhase == 4) {
                    this.lanes[this.camMode].state = 5;
                    this.queueScreen((byte)9, true);
                }
                break;
            // Up and down keys tilt the balance while in phase 1. A press toward one side resets
            // the other side to 1, and grows its own side (up to 5) only when the other side was
            // already 1. From npc 3 and dude 1, one down press gives 1 and 1, and another gives
            // dude 2. Any press stops the random nudges.
            case -2:
            case 56:
                if (this.aimPhase == 1) {
                    this.waiting = false;
                    if (this.npcStep == 1) {
                        ++this.dudeStep;
                    }
                    this.npcStep = 1;
                    if (this.dudeStep > 5) {
                        this.dudeStep = 5;
                    }
                }
                break;
            case -1:
            case 50:
                if (this.aimPhase == 1) {
                    this.waiting = false;
                    if (this.dudeStep == 1) {
                        ++this.npcStep;
                    }
                    this.dudeStep = 1;
                    if (this.npcStep > 5) {
                        this.npcStep = 5;
                    }
                }
                break;
            default:
                break;
            }
            break;
        // Frame summary: confirm scrolls, then resumes play with the lane in state 5. -7 opens the
        // advice screen (42), or the meter with help when power is at or below the lower threshold
        // and help is still on.
        case 41:
            if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                if (keyCode == -7) {
                    byte screenId;
                    if (this.dude.power > this.lowerThreshold || !this.drawEasy) {
                        screenId = 42;
                    } else {
                        this.aiming = true;
                        screenId = 40;
                    }
                    this.queueScreen(screenId, true);
                }
                break;
            }
            if ((keyCode == 53 || keyCode == -5) && (limit = this.textClipHeight - this.skinning[0] * 16) < 0) {
                if (this.textScroll > limit) {
                    this.textScroll -= 16;
                    return;
                }
                this.textScroll = limit;
            }
            this.queueScreen((byte) 9, false);
            this.lanes[this.camMode].state = 5;
            break;
        // Advice: confirm resumes play when power is above the lower threshold, and otherwise
        // opens the meter screen at once.
        case 42:
            if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
                break;
            }
            if ((keyCode == 53 || keyCode == -5) && (limit = this.textClipHeight - this.skinning[0] * 16) < 0) {
                if (this.textScroll > limit) {
                    this.textScroll -= 16;
                    return;
                }
                this.textScroll = limit;
            }
            if (this.dude.power > this.lowerThreshold) {
                this.queueScreen((byte)9, true);
                this.lanes[this.camMode].state = 5;
                break;
            }
            this.queueScreen((byte)40, false);
            break;
        // Sound choice: -7 picks mode 0 and confirm picks mode 3, while other keys are ignored.
        // The choice is saved and game start (state 3) follows.
        case 43:
            switch (keyCode) {
            case -7:
                this.soundSetting = 0;
                break;
            case -6:
            case -5:
            case 53:
                this.soundSetting = 3;
                break;
            default:
                return;
            }
            this.saveSettings();
            this.queueScreen((byte) 3, true);
            break;
        case 44:
            // ball selection for the two-player game
            switch (keyCode) {
            case -7:
                this.showScreen((byte)8);
                break;
            case -6:
            case -5:
            case 53:
                this.queueScreen((byte)30, true);
                break;
            case -4: // left
            case -3: // right
            case 52: // 4
            case 54: // 6
                // Side keys switch which ball is being edited.
                if (this.selectState) {
                    this.selectState = false;
                } else {
                    this.selectState = true;
                }
                break;
            // Up and down keys step the edited index through 0..9 with wrap-around, keeping the
            // two indexes different: moving the first onto the second pushes the second one step
            // the other way, and moving the second skips over the first. From A 0 and B 1, a down
            // press gives A 1 and B 0.
            case -2:
            case 56: // 8
                if (!this.selectState) {
                    this.selectionA++;
                    if (this.selectionA > 9) {
                        this.selectionA = 0;
                    }
                    if (this.selectionA == this.selectionB) {
                        this.selectionB--;
                        if (this.selectionB < 0) {
                            this.selectionB = 9;
                        }
                    }
                    break;
                }
                this.selectionB++;
                if (this.selectionB > 9) {
                    this.selectionB = 0;
                }
                if (this.selectionA == this.selectionB) {
                    this.selectionB++;
                    if (this.selectionB > 9) {
                        this.selectionB = 0;
                    }
                }
                break;
            case -1:
            case 50: // 2
                if (!this.selectState) {
                    this.selectionA--;
                    if (this.selectionA < 0) {
                        this.selectionA = 9;
                    }
                    if (this.selectionA == this.selectionB) {
                        this.selectionB++;
                        if (this.selectionB > 9) {
                            this.selectionB = 0;
                        }
                    }
                    break;
                }
                this.selectionB--;
                if (this.selectionB < 0) {
                    this.selectionB = 9;
                }
                if (this.selectionA == this.selectionB) {
                    this.selectionB--;
                    if (this.selectionB < 0) {
                        this.selectionB = 9;
                    }
                }
                break;
            default:
                break;
            }
            break;
        // Confirm settles the profile and saves; any key goes back to the parent menu item and the
        // menu.
        case 45:
            if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                this.dude.settle();
                this.saveSettings();
            }
            this.settingsMenu.current = this.settingsMenu.current.parent;
            queueScreen((byte) 8, false);
            break;
        default:
            break;
        }
        // remember held direction keys
        if (keyCode == -1 || keyCode == 50) {
            this.upHeld = true;
        }
        if (keyCode == -2 || keyCode == 56) {
            this.downHeld = true;
        }
        if (keyCode == -4 || keyCode == 54) {
            this.leftHeld = true;
        }
        if (keyCode == -3 || keyCode == 52) {
            this.rightHeld = true;
        }
    }

    /**
     * Clears the held flags that handleKey sets, using the same key pairs.
     */
    private void releaseKey(int key) {
        if (key == -1 || key == 50) {
            this.upHeld = false;
        }
        if (key == -2 || key == 56) {
            this.downHeld = false;
        }
        if (key == -4 || key == 54) {
            this.leftHeld = false;
        }
        if (key == -3 || key == 52) {
            this.rightHeld = false;
        }
    }

    /**
     * Runs on the calling thread, outside the event queue. When the canvas is hidden during play,
     * it switches to sub-screen 3 and stops sound; sound is null until startGame has run.
     */
    public final void hideNotify() {
        if (this.pendingScreen == 2) {
            this.queueScoreText((byte)3, false);
        }
        if (this.sound != null) {
            this.sound.stopAll();
        }
    }

    // position of the first separator in [init, limit), or -1
    private static int findSeparator(final String text, final int init, final int limit) {
        for (int i = init; i < limit; ++i) {
            for (int b = 0; b < BowlingCanvas.separators.length; ++b) {
                if (BowlingCanvas.separators[b] == text.charAt(i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Maps the letter keys q/Q (113, 81), a/A (97, 65) and y/Y (121, 89) to codes -6, -5 and -7,
     * then queues the press for run. No handling happens on the calling thread.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 113) {
            keyCode = -6;
        }
        if (keyCode == 97) {
            keyCode = -5;
        }
        if (keyCode == 121) {
            keyCode = -7;
        }
        if (keyCode == 81) {
            keyCode = -6;
        }
        if (keyCode == 65) {
            keyCode = -5;
        }
        if (keyCode == 89) {
            keyCode = -7;
        }
        this.events.addElement(new Event(48, new Integer(keyCode)));
    }

    /**
     * Uses the same mapping as keyPressed, so releases match presses.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == 113) {
            keyCode = -6;
        }
        if (keyCode == 97) {
            keyCode = -5;
        }
        if (keyCode == 121) {
            keyCode = -7;
        }
        if (keyCode == 81) {
            keyCode = -6;
        }
        if (keyCode == 65) {
            keyCode = -5;
        }
        if (keyCode == 89) {
            keyCode = -7;
        }
        this.events.addElement(new Event(64, new Integer(keyCode)));
    }

    /**
     * Stats editor keys: -7 leaves without saving, confirm writes the edited values and saves, the
     * side keys move the row within 1..4, and other keys change the row's value. Strength moves
     * freely within 0..9. Aim, spin and curve cost one point per step up and refund one per step
     * down, never below their entry values and never with more than 8 points free.
     */
    private void handleSelectKey(int key) {
        switch (key) {
        case -7:
            this.showScreen((byte)8);
            return;
        case -6:
        case -5:
        case 53:
            setPlayerStats(editStrength, editAim, editSpin, editCurve, freePoints);
            this.saveSettings();
            // Opened from the menu (gameMode 8), it returns there; opened from the career entry,
            // it starts the career.
            if (this.gameMode == 8) {
                this.showScreen((byte)8);
                return;
            }
            this.queueScreen((byte)9, true);
            this.enterState(32);
            return;
        case -4:
        case 54:
            --this.statRow;
            if (this.statRow < 1) {
                this.statRow = 1;
            }
            return;
        case -3:
        case 52:
            ++this.statRow;
            if (this.statRow > 4) {
                this.statRow = 4;
            }
            return;
        default:
            switch (this.statRow) {
            case 1:
                if ((key == -1 || key == 50) && this.editStrength > 0) {
                    --this.editStrength;
                }
                if ((key == -2 || key == 56) && this.editStrength < 9) {
                    ++this.editStrength;
                }
                break;
            case 2:
                if ((key == -1 || key == 50) && this.freePoints < 8 && this.editAim > this.minAim) {
                    --this.editAim;
                    ++this.freePoints;
                }
                if ((key == -2 || key == 56) && this.freePoints > 0 && this.editAim < 9) {
                    ++this.editAim;
                    --this.freePoints;
                }
                break;
            case 3:
                if ((key == -1 || key == 50) && this.freePoints < 8 && this.editSpin > this.minSpin) {
                    --this.editSpin;
                    ++this.freePoints;
                }
                if ((key == -2 || key == 56) && this.freePoints > 0 && this.editSpin < 9) {
                    ++this.editSpin;
                    --this.freePoints;
                }
                break;
            case 4:
                if ((key == -1 || key == 50) && this.freePoints < 8 && this.editCurve > this.minCurve) {
                    --this.editCurve;
                    ++this.freePoints;
                }
                if ((key == -2 || key == 56) && this.freePoints > 0 && this.editCurve < 9) {
                    ++this.editCurve;
                    --this.freePoints;
                }
                break;
            default:
                break;
            }
            break;
        }
    }

    /**
     * Loads the ball images the current game needs after stage 5 has released them: both chosen
     * balls in two-player mode, otherwise ball 0 and the one at lane 0's level. Names use index+1,
     * so level 3 loads "/p/4" and "/p/4s". Load errors are ignored.
     */
    private void loadBallImages() {
        try {
            for (int i = 0; i < 10; i++) {
                this.ballNr[i] = null;
            }
            if (this.singlePlayer || this.easy) {
                this.pinNr[0] = Image.createImage("/p/1s");
                this.ballNr[0] = Image.createImage("/p/1");
            }
            if (this.gameMode == 30) {
                this.pinNr[this.selectionA] = Image.createImage(new StringBuffer().append("/p/").append(this.selectionA + 1).append("s").toString());
                this.pinNr[this.selectionB] = Image.createImage(new StringBuffer().append("/p/").append(this.selectionB + 1).append("s").toString());
                this.ballNr[this.selectionA] = Image.createImage(new StringBuffer().append("/p/").append(this.selectionA + 1).toString());
                this.ballNr[this.selectionB] = Image.createImage(new StringBuffer().append("/p/").append(this.selectionB + 1).toString());
                return;
            }
            final int level = this.lanes[0].avatar.level;
            this.pinNr[0] = Image.createImage("/p/1s");
            this.pinNr[level] = Image.createImage(new StringBuffer().append("/p/").append(level + 1).append("s").toString());
            this.ballNr[0] = Image.createImage("/p/1");
            this.ballNr[level] = Image.createImage(new StringBuffer().append("/p/").append(level + 1).toString());
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads the profile in saveState's order and makes it the player. Java evaluates arguments
     * left to right, so the power, money and strong values are read in that order inside the call.
     */
    private void readState(SaveStream file) {
        String name = file.readString(file.readInt());
        int strength = file.readInt();
        int aim = file.readInt();
        int spin = file.readInt();
        int curve = file.readInt();
        int bonus = file.readInt();
        int rating = file.readInt();
        int tempo = file.readInt();
        int mood = file.readInt();
        int focus = file.readInt();
        int ballCount = file.readInt();
        int ballIndex = file.readInt();
        int level = file.readInt();
        createPlayer(name, strength, aim, spin, curve, bonus, rating, tempo, mood, focus, ballCount,
                file.readInt(), ballIndex, level, file.readInt(), file.readBoolean());
    }

    /**
     * Reads the saved settings and profile when the store has data and starts with the marker byte
     * 75; otherwise the defaults stay. chosenLang follows lang, so the loading text matches the
     * saved language.
     */
    private void loadSettings() {
        if (this.saveStream.load() > 0) {
            if (75 != this.saveStream.readByte()) {
                return;
            }
            this.lang = this.saveStream.readByte();
            this.chosenLang = this.lang;
            this.easy = this.saveStream.readBoolean();
            this.drawEasy = this.saveStream.readBoolean();
            this.heavyBall = this.saveStream.readBoolean();
            readState(this.saveStream);
        }
        this.saveStream.close();
    }

    /**
     * Keeps only ids of 200 and up, at id-200, growing answerText to the file's highest id while
     * keeping entries the file doesn't set. Any exception stops the reading.
     */
    private void loadStrings(DataInputStream stream) {
        try {
            final int count = stream.readInt();
            final int maxId = stream.readInt();
            // For example, a highest id of 271 needs 72 entries.
            if (maxId - 200 + 1 > this.answerText.length) {
                final String[] old = this.answerText;
                this.answerText = new String[maxId - 200 + 1];
                System.arraycopy(old, 0, this.answerText, 0, old.length);
            }
            for (int i = 0; i < count; i++) {
                final int id = stream.readInt();
                final String text = replaceFirst(stream.readUTF(), "$CUSTOMKEY_ACTION$", "'5'");
                if (id >= 200) {
                    this.answerText[id - 200] = text;
                }
                System.gc();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the editor's values back, with the free points going to ballCount. Always returns
     * true.
     */
    private boolean setPlayerStats(int strength, int aim, int spin, int curve, int points) {
        this.dude.strength = strength;
        this.dude.aim = aim;
        this.dude.spin = spin;
        this.dude.curve = curve;
        this.dude.ballCount = points;
        return true;
    }

    /**
     * Sets up a game type and its lanes: 16 practice on one lane, 32 career against the npc, 48
     * two players, 64 target training, 80 custom pins. Callers pair it with queueScreen(9) so the
     * lane screen opens on the next tick; the lanes have to exist, which startGame ensures.
     */
    private void enterState(int type) {
        this.gameState = type;
        switch (this.gameState) {
        case 16:
            this.gameMode = 27;
            this.singlePlayer = true;
            this.careerMode = false;
            this.trainingMode = false;
            this.camMode = 0;
            this.selectionA = 0;
            this.lanes[0].cpu = false;
            this.lanes[0].setAvatar(this.practiceDude);
            this.lanes[0].avatar.ballIndex = 0;
            this.lanes[0].reset();
            return;
        case 32:
            this.gameMode = 29;
            this.singlePlayer = false;
            this.careerMode = true;
            this.trainingMode = false;
            this.camMode = 0;
            this.selectionA = 0;
            this.lanes[0].cpu = false;
            this.lanes[0].setAvatar(this.dude);
            this.lanes[0].avatar.ballIndex = 0;
            // The opponent's ball index is the player's career level, and the player's power
            // starts at 10000 in each match.
            this.selectionB = this.lanes[0].avatar.level;
            this.lanes[0].avatar.power = 10000;
            this.lanes[0].reset();
            this.lanes[1].cpu = true;
            this.lanes[1].setAvatar(this.npc);
            this.lanes[1].avatar.ballIndex = this.selectionB;
            this.lanes[1].reset();
            return;
        case 48:
            this.gameMode = 30;
            this.singlePlayer = false;
            this.careerMode = false;
            this.trainingMode = false;
            this.camMode = 0;
            this.lanes[0].cpu = false;
            this.lanes[0].setAvatar(this.practiceDude);
            this.lanes[0].avatar.ballIndex = this.selectionA;
            this.lanes[0].reset();
            this.lanes[1].cpu = false;
            this.lanes[1].setAvatar(this.dude2);
            this.lanes[1].avatar.ballIndex = this.selectionB;
            this.lanes[1].reset();
            return;
        case 64:
            this.gameMode = 38;
            this.singlePlayer = true;
            this.careerMode = false;
            this.trainingMode = true;
            this.camMode = 0;
            this.selectionA = 0;
            this.lanes[0].cpu = false;
            this.lanes[0].setAvatar(this.rival);
            this.lanes[0].avatar.ballIndex = 0;
            this.lanes[0].reset();
            // Clears the targets and sets the 21 values; knockPin matches duplicate values in slot
            // order.
            for (int i = 0; i < 21; i++) {
                this.pinsKnocked[i] = false;
            }
            this.pinValues[0] = 10;
            this.pinValues[1] = 9;
            this.pinValues[2] = 9;
            this.pinValues[3] = 8;
            this.pinValues[4] = 7;
            this.pinValues[5] = 8;
            this.pinValues[6] = 7;
            this.pinValues[7] = 6;
            this.pinValues[8] = 6;
            this.pinValues[9] = 7;
            this.pinValues[10] = 5;
            this.pinValues[11] = 4;
            this.pinValues[12] = 6;
            this.pinValues[13] = 4;
            this.pinValues[14] = 5;
            this.pinValues[15] = 3;
            this.pinValues[16] = 2;
            this.pinValues[17] = 1;
            this.pinValues[18] = 1;
            this.pinValues[19] = 2;
            this.pinValues[20] = 3;
            return;
        case 80:
            this.gameMode = 39;
            this.singlePlayer = true;
            this.careerMode = false;
            this.trainingMode = true;
            this.camMode = 0;
            this.selectionA = 0;
            this.lanes[0].cpu = false;
            this.lanes[0].setAvatar(this.rival);
            this.lanes[0].avatar.ballIndex = 0;
            // Custom pins: ten pins placed for the setup screen, with pinCursor starting on the
            // first.
            this.lanes[0].customPins = true;
            this.lanes[0].pinCount = 10;
            this.pinCursor = 0;
            this.lanes[0].reset();
            this.lanes[0].placePins(false, false);
            break;
        default:
            break;
        }
    }

    /**
     * Draws the current screen into the buffer and copies it to the display with DirectGraphics,
     * rotated 270 degrees. During a screen change (repaintNeeded) it draws only the loading bar
     * and clears transitionPending, which lets tick perform the change. It is synchronized with
     * tick, so a frame never sees a half-done update.
     */
    public final synchronized void paint(Graphics g) {
        this.dGraphics = g;
        final Graphics bg = this.bufferGraphics;
        DirectGraphics directGraphics;
        if (this.repaintNeeded) {
            // Loading text in the language just picked, so it is right even before the strings are
            // reloaded.
            final String s = chosenLang == 1 ? "l\u00e4dt..."
                    : chosenLang == 2 ? "chargement..."
                    : chosenLang == 3 ? "cargando..."
                    : chosenLang == 4 ? "a carregar..."
                    : chosenLang == 5 ? "caricamento in corso..."
                    : chosenLang == 6 ? "bezig met laden..."
                    : chosenLang == 7 ? "na\u010d\u00edt\u00e1n\u00ed..."
                    : chosenLang == 8 ? "\u0142adowanie..." : chosenLang == 9 ? "y\u00fckleniyor..." : "loading...";
            switch (this.currentState) {
            case 2:
                bg.setClip(0, 0, 240, 320);
                bg.setColor(1);
                bg.fillRect(0, 0, 240, 320);
                if (this.splashImage != null) {
                    bg.drawImage(this.splashImage, 120, 160, 3);
                }
                break;
            case 3:
                bg.setClip(0, 0, 240, 320);
                bg.setColor(1);
                bg.fillRect(0, 0, 240, 320);
                // the loading bar is drawn as well
            default:
                // Drawn over the previous frame still in the buffer, which is not cleared on this
                // path.
                this.drawBottomBar(bg, s);
                break;
            }
            this.transitionPending = false;
            directGraphics = DirectUtils.getDirectGraphics(this.dGraphics);
            directGraphics.drawImage(this.buffer, 0, 0, 0, 270);
            return;
        }
        // Clearing is skipped on the play sub-screen.
        if (this.pendingScreen != 2) {
            bg.setClip(0, 0, 240, 320);
            bg.setColor(1);
            bg.fillRect(0, 0, 240, 320);
        }
        switch (this.currentState) {
        case 2:
            if (this.splashImage != null) {
                bg.drawImage(this.splashImage, 120, 160, 3);
            }
            this.drawSoftKeys(bg, " ", " ");
            break;
        case 3:
            this.drawText(bg, this.getString(223), 3, 304, 20);
            this.drawSoftKeys(bg, " ", " ");
            break;
        case 4:
            if (this.foot != null) {
                bg.drawImage(this.foot, 120, 160, 3);
            }
            this.drawSoftKeys(bg, " ", " ");
            break;
        case 5:
            if (this.intro != null) {
                bg.drawImage(this.intro, 120, 160, 3);
            }
            this.drawSoftKeys(bg, " ", " ");
            break;
        case 6:
            if (this.crowd != null) {
                bg.drawImage(this.crowd, 120, 160, 3);
            }
            this.drawSoftKeys(bg, " ", " ");
            break;
        case 7:
            this.menu.draw(bg, true);
            this.drawSoftKeys(bg, this.getString(229), " ");
            break;
        case 8:
            this.drawCrowd(bg);
            bg.setClip(0, 0, 240, 320);
            // Marker in the top-right corner while cheats are on.
            if (this.cheatsEnabled) {
                this.drawText(bg, "C", 240, 0, 24);
            }
            this.settingsMenu.draw(bg, false);
            // The right label is 213 inside a submenu and 206 at the top level, matching what -7
            // does in handleKey.
            if (this.settingsMenu.current.parent.parent != null) {
                this.drawSoftKeys(bg, this.getString(229), this.getString(213));
            } else {
                this.drawSoftKeys(bg, this.getString(229), this.getString(206));
            }
            break;
        case 9: {
            final int topBall = this.lanes[0].avatar.ballIndex;
            int bottomBall = 0;
            if (!this.singlePlayer) {
                bottomBall = this.lanes[1].avatar.ballIndex;
            }
            switch (this.pendingScreen) {
            case 1:
                this.drawLane(bg);
                // The lane's first paint switches it into play.
                this.queueScoreText((byte)2, false);
                break;
            case 2:
                this.drawLane(bg);
                break;
            case 3:
                this.drawLane(bg);
                bg.setClip(0, 0, 240, 320);
                this.drawFooter(bg, this.getString(212), this.getString(220), this.getString(270));
                break;
            case 4:
                this.drawLane(bg);
                bg.setClip(0, 0, 240, 320);
                this.drawFooter(bg, this.getString(218), this.getString(210), this.getString(211));
                break;
            case 6:
                this.drawLane(bg);
                this.drawText(bg, this.getString(224), 120, 160, 17);
                this.drawSoftKeys(bg, this.getString(220), " ");
                break;
            case 7: {
                this.lanes[1].draw(bg);
                final int level = this.lanes[0].avatar.level;
                if (this.ballNr[level] != null) {
                    bg.setClip(0, 0, 240, 320);
                    bg.drawImage(this.ballNr[level], 120, 319 - this.pin2.getHeight(), 36);
                }
                if (this.lanes[0].score < this.lanes[1].score) {
                    // Career result text, ten ids per level: level 3 gives 126 for a loss and 127
                    // for a win.
                    this.drawFooter(bg, this.getString(106 + (this.lanes[0].avatar.level - 1) * 10), this.getString(220), "");
                    break;
                }
                this.drawFooter(bg, this.getString(107 + (this.lanes[0].avatar.level - 1) * 10), this.getString(220), "");
                break;
            }
            case 8:
                this.lanes[0].draw(bg);
                bg.setClip(0, 0, 240, 320);
                bg.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 20);
                // Each scorecard is drawn as two rows by setting pose to 20 and then 9 before
                // drawScore, 55 pixels apart. The translations add up to zero (-24-55+79 and
                // -24-55-55-55+189), leaving the origin where it was.
                if (this.singlePlayer) {
                    bg.translate(0, -24);
                    this.lanes[0].pose = 20;
                    this.lanes[0].drawScore(bg, 0, false);
                    bg.translate(0, -55);
                    this.lanes[0].pose = 9;
                    this.lanes[0].drawScore(bg, 0, true);
                    bg.translate(0, 79);
                } else {
                    bg.translate(0, -24);
                    this.lanes[1].pose = 20;
                    this.lanes[1].drawScore(bg, 0, false);
                    bg.translate(0, -55);
                    this.lanes[1].pose = 9;
                    this.lanes[1].drawScore(bg, 0, true);
                    bg.translate(0, -55);
                    this.lanes[0].pose = 20;
                    this.lanes[0].drawScore(bg, 0, false);
                    bg.translate(0, -55);
                    this.lanes[0].pose = 9;
                    this.lanes[0].drawScore(bg, 0, true);
                    bg.translate(0, 189);
                }
                bg.setClip(0, 0, 240, 320);
                this.drawText(bg, this.getString(220), 14, 304, 20);
                break;
            case 9:
                this.lanes[0].draw(bg);
                bg.setClip(0, 0, 240, 320);
                bg.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 20);
                bg.translate(0, -24);
                this.lanes[1].pose = 20;
                this.lanes[1].drawScore(bg, 0, false);
                bg.translate(0, -55);
                this.lanes[1].pose = 9;
                this.lanes[1].drawScore(bg, 0, true);
                bg.translate(0, 79);
                bg.setClip(0, 0, 240, 320);
                this.drawText(bg, this.getString(220), 14, 304, 20);
                this.drawText(bg, this.getString(213), 226, 304, 24);
                break;
            case 16:
                this.lanes[0].draw(bg);
                // Completed career: three banners scroll up together, spaced by twice each image's
                // height, except when string 258 is "cz" or "es".
                if (this.animPhase == 128) {
                    if (!this.getString(258).equals("cz") && !this.getString(258).equals("es")) {
                        bg.drawImage(this.laneA, 120, 320 - (this.animValue >> 16), 17);
                        bg.drawImage(this.spareBanner, 120, 320 + this.spareBanner.getHeight() * 2 - (this.animValue >> 16), 17);
                        bg.drawImage(this.laneB, 120, 320 + this.spareBanner.getHeight() * 2 + this.laneB.getHeight() * 2 - (this.animValue >> 16), 17);
                    }
                    this.drawFooter(bg, this.getString(15), this.getString(220), "");
                    break;
                }
                bg.setClip(0, 0, 240, 320);
                bg.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 20);
                bg.setColor(5335418);
                // One lane: its ball image framed on the left and its stat text in a 163x110 box
                // beside it.
                if (this.singlePlayer) {
                    bg.drawImage(this.pin2, 0, 296 - this.pin2.getHeight(), 20);
                    bg.drawImage(this.pin2, 0, 241 - this.pin2.getHeight(), 20);
                    if (this.pinNr[this.lanes[0].avatar.ballIndex] != null) {
                        bg.drawImage(this.pinNr[this.lanes[0].avatar.ballIndex], 14, 260 - this.pin2.getHeight(), 0);
                    }
                    bg.setColor(15133420);
                    bg.drawRect(14, 260 - this.pin2.getHeight(), 40, 40);
                    bg.setClip(63, 260 - this.pin2.getHeight(), 163, 110);
                    this.drawScrollableText(bg, this.scoreTextA, this.textScroll, 20, false, true);
                } else {
                    // Two lanes: lane 0's text in the upper box and lane 1's in the lower box,
                    // each beside its ball image.
                    bg.drawImage(this.pin2, 0, 296 - this.pin2.getHeight(), 20);
                    bg.drawImage(this.pin2, 0, 241 - this.pin2.getHeight(), 20);
                    bg.drawImage(this.pin2, 0, 186 - this.pin2.getHeight(), 20);
                    bg.drawImage(this.pin2, 0, 131 - this.pin2.getHeight(), 20);
                    if (this.pinNr[topBall] != null) {
                        bg.drawImage(this.pinNr[topBall], 14, 150 - this.pin2.getHeight(), 20);
                    }
                    if (this.pinNr[bottomBall] != null) {
                        bg.drawImage(this.pinNr[bottomBall], 14, 260 - this.pin2.getHeight(), 20);
                    }
                    bg.setColor(15133420);
                    bg.drawRect(14, 150 - this.pin2.getHeight(), 40, 40);
                    bg.drawRect(14, 260 - this.pin2.getHeight(), 40, 40);
                    // Each text lays out anew and resets textScroll, so both take the scroll
                    // from before and it is put back after.
                    final int scroll = this.textScroll;
                    bg.setClip(63, 150 - this.pin2.getHeight(), 163, 110);
                    this.drawScrollableText(bg, this.scoreTextA, scroll, 20, false, true);
                    bg.setClip(63, 260 - this.pin2.getHeight(), 163, 110);
                    this.drawScrollableText(bg, this.scoreTextB, scroll, 20, false, true);
                    this.textScroll = scroll;
                }
                bg.setClip(0, 0, 240, 320);
                this.drawText(bg, this.getString(220), 14, 304, 20);
                this.drawText(bg, this.getString(213), 226, 304, 24);
                break;
            case 17:
                this.lanes[0].draw(bg);
                if (this.animPhase == 128) {
                    if (!this.getString(258).equals("cz") && !this.getString(258).equals("es")) {
                        bg.drawImage(this.laneA, 120, 320 - (this.animValue >> 16), 17);
                        bg.drawImage(this.spareBanner, 120, 320 + this.spareBanner.getHeight() * 2 - (this.animValue >> 16), 17);
                        bg.drawImage(this.laneB, 120, 320 + this.spareBanner.getHeight() * 2 + this.laneB.getHeight() * 2 - (this.animValue >> 16), 17);
                    }
                    this.drawFooter(bg, this.getString(15), this.getString(220), "");
                    break;
                }
                bg.setClip(0, 0, 240, 320);
                bg.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 20);
                bg.setColor(5335418);
                bg.drawImage(this.pin2, 0, 296 - this.pin2.getHeight(), 20);
                bg.drawImage(this.pin2, 0, 241 - this.pin2.getHeight(), 20);
                // Sub-screen 17 shows only lane 1's stats, in the lower box.
                if (this.pinNr[bottomBall] != null) {
                    bg.drawImage(this.pinNr[bottomBall], 14, 260 - this.pin2.getHeight(), 20);
                }
                bg.setColor(15133420);
                bg.drawRect(14, 260 - this.pin2.getHeight(), 40, 40);
                bg.setClip(63, 260 - this.pin2.getHeight(), 163, 110);
                this.drawScrollableText(bg, this.scoreTextB, this.textScroll, 20, false, true);
                bg.setClip(0, 0, 240, 320);
                this.drawText(bg, this.getString(220), 14, 304, 20);
                this.drawText(bg, this.getString(213), 226, 304, 24);
                break;
            case 18:
                this.lanes[0].draw(bg);
                bg.setClip(0, 0, 240, 320);
                bg.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 0);
                bg.drawImage(this.pin2, 0, 301 - this.pin2.getHeight(), 20);
                // Training result text in a 223x48 box.
                bg.setClip(17, 248, 223, 48);
                this.drawScrollableText(bg, this.scoreTextA, this.textScroll, 20, false, true);
                bg.setClip(0, 0, 240, 320);
                this.drawText(bg, this.getString(220), 14, 304, 20);
                break;
            default:
                break;
            }
            break;
        }
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            // Info screens 14 to 18 show strings 0, 1, 2, 3 and 22 under the title.
            bg.setClip(0, 0, 240, 320);
            bg.drawImage(this.titleTop, 120, 5, 17);
            bg.setClip(5, 97, 230, 192);
            if (this.currentState == 14) {
                this.drawScrollableText(bg, this.getString(0), this.textScroll, 20, false, true);
            }
            if (this.currentState == 15) {
                this.drawScrollableText(bg, this.getString(1), this.textScroll, 20, false, true);
            }
            if (this.currentState == 16) {
                this.drawScrollableText(bg, this.getString(2), this.textScroll, 20, false, true);
            }
            if (this.currentState == 17) {
                this.drawScrollableText(bg, this.getString(3), this.textScroll, 20, false, true);
            }
            if (this.currentState == 18) {
                this.drawScrollableText(bg, this.getString(22), this.textScroll, 20, false, true);
            }
            this.drawSoftKeys(bg, " ", this.getString(213));
            break;
        case 19:
            bg.setClip(0, 0, 240, 320);
            bg.drawImage(this.titleTop, 120, 5, 17);
            bg.setClip(5, 97, 230, 192);
            // Screen 19 shows string 4, centred.
            this.drawScrollableText(bg, this.getString(4), this.textScroll, 17, false, true);
            this.drawSoftKeys(bg, " ", this.getString(213));
            break;
        case 33:
            this.drawScoreCard(bg);
            this.drawSoftKeys(bg, this.getString(219), this.getString(213));
            break;
        case 39:
            bg.setClip(0, 0, 240, 320);
            // Tiles the lane image down the screen, one tile more than fits whole, so a partly
            // shown last row is covered.
            for (int i = 0; i < 320 / this.laneBg.getHeight() + 1; i++) {
                bg.drawImage(this.laneBg, 0, i * this.laneBg.getHeight(), 20);
            }
            // Pin positions come from the lane's 16.16 coordinates. Selected pins use the ball
            // icons, and the pin under the cursor uses the highlighted variant.
            for (int i = 0; i < 10; i++) {
                final Lane lane = this.lanes[this.camMode];
                if (lane.selected[i]) {
                    bg.drawImage(this.pinCursor == i ? this.selectBall : this.ballIcon, lane.pinPositions[i * 2] >> 16, lane.pinPositions[i * 2 + 1] >> 16, 3);
                } else {
                    bg.drawImage(this.pinCursor == i ? this.selectPin : this.pinIcon, lane.pinPositions[i * 2] >> 16, lane.pinPositions[i * 2 + 1] >> 16, 3);
                }
            }
            this.drawSoftKeys(bg, this.getString(219), this.getString(213));
            break;
        case 40:
            this.drawAimMeter(bg);
            // Help footer while help is showing, the result message in phase 3, and otherwise only
            // the key label.
            if (this.drawEasy && this.aiming) {
                this.drawHud(bg);
                break;
            }
            if (this.aimPhase == 3) {
                this.drawFooter(bg, this.getString(this.messageId), this.getString(220), "");
                break;
            }
            this.drawFooterLabels(bg, this.getString(220), "");
            break;
        case 41: {
            this.drawLane(bg);
            final int[] totals = {0, 0};
            String mark = "";
            final String[][] marks = {{"", ""}, {"", ""}};
            bg.setClip(0, 0, 240, 320);
            bg.drawImage(this.pin2, 0, 320 - this.pin2.getHeight(), 0);
            bg.drawImage(this.pin2, 0, 306 - this.pin2.getHeight(), 20);
            this.drawText(bg, this.getString(220), 14, 304, 20);
            this.drawText(bg, this.getString(216), 226, 304, 24);
            // marks of the last frame: strike "X", spare "/", miss "-"
            for (int p = 0; p < 2; p++) {
                final int[] throwsMade = this.lanes[p].throwScores;
                // Goes over the throws made; an even t is a frame's first ball. Throws 7,3 give
                // "7" and "/"; 10,0 give "X" and a blank second cell, since the 0 after a strike
                // keeps "X"; 0,5 give "-" and "5". totals is the raw pin count, without bonuses.
                for (int t = 0; t < this.lanes[p].pose; t++) {
                    totals[p] += throwsMade[t];
                    if (throwsMade[t] == 10 && t % 2 == 0) {
                        mark = "X";
                    } else if (t % 2 == 1 && throwsMade[t] + throwsMade[t - 1] >= 10 && throwsMade[t - 1] < 10) {
                        mark = "/";
                    } else if (!(t == 0 && throwsMade[t] == 0) && (t <= 0 || throwsMade[t] != 0
                            || throwsMade[t - 1] == 10 && (t - 1) % 2 == 0)) {
                        if (t > 0) {
                            if (throwsMade[t - 1] != 10 || (t - 1) % 2 != 0) {
                                mark = new StringBuffer().append("").append(throwsMade[t]).toString();
                            }
                        } else {
                            mark = new StringBuffer().append("").append(throwsMade[t]).toString();
                        }
                    } else {
                        mark = "-";
                    }
                    // From throw 18 on (the tenth frame), every 10 counts as a strike.
                    if (t >= 18 && throwsMade[t] == 10) {
                        mark = "X";
                    }
                    if (t % 2 == 0) {
                        marks[p][0] = mark;
                    } else if (mark == "X") {
                        marks[p][1] = "";
                    } else {
                        marks[p][1] = mark;
                    }
                }
            }
            bg.setClip(0, 0, 240, 320);
            this.drawText(bg, this.getString(265), 120, 296, 33);
            // Frame numbers from the neon sheet, pose/2 for each lane.
            this.neonSheet.drawFrame(bg, this.lanes[0].pose / 2, 73, 256);
            this.neonSheet.drawFrame(bg, this.lanes[1].pose / 2, 165, 256);
            bg.setClip(0, 0, 240, 320);
            bg.setColor(15133420);
            // The left box shows the player's ball image, the right box the opponent's, indexed by
            // lane 0's career level.
            bg.drawImage(this.pinNr[0], 14, 256, 20);
            bg.drawRect(14, 256, 40, 40);
            bg.drawRect(59, 266, 30, 30);
            bg.drawLine(74, 266, 74, 281);
            bg.drawLine(74, 281, 89, 281);
            this.smallFont.drawString(bg, marks[0][0], 66, 274, 3, 1, (byte)0);
            this.smallFont.drawString(bg, marks[0][1], 81, 274, 3, 1, (byte)0);
            this.smallFont.drawString(bg, new StringBuffer().append("").append(totals[0]).toString(), 74, 289, 3, 1, (byte)0);
            bg.setClip(0, 0, 240, 320);
            bg.setColor(15133420);
            bg.drawImage(this.pinNr[this.lanes[0].avatar.level], 185, 256, 20);
            bg.drawRect(185, 256, 40, 40);
            bg.drawRect(150, 266, 30, 30);
            bg.drawLine(165, 266, 165, 281);
            bg.drawLine(165, 281, 180, 281);
            this.smallFont.drawString(bg, marks[1][0], 158, 274, 3, 1, (byte)0);
            this.smallFont.drawString(bg, marks[1][1], 173, 274, 3, 1, (byte)0);
            this.smallFont.drawString(bg, new StringBuffer().append("").append(totals[1]).toString(), 165, 289, 3, 1, (byte)0);
            bg.setClip(0, 0, 240, 320);
            break;
        }
        case 42:
            this.drawAimMeter(bg);
            this.drawFooter(bg, this.getString(this.messageId), this.getString(220), "");
            break;
        case 43:
            bg.setClip(5, 142, 230, 54);
            // Text 203, centred in a 54-pixel box, with labels 210 and 211 on the two keys.
            this.drawScrollableText(bg, this.getString(203), this.textScroll, 17, false, true);
            this.drawSoftKeys(bg, this.getString(210), this.getString(211));
            break;
        case 44: {
            final Image first = this.pinNr[this.selectionA];
            final Image second = this.pinNr[this.selectionB];
            bg.setClip(0, 0, 240, 320);
            // Ball pick: each choice is framed and the one being edited is highlighted, with the
            // left half of the checkmark image at x 100 and its right half at x 140.
            this.drawText(bg, new StringBuffer().append(this.getString(271)).append(" 1").toString(), 120, 35, 3);
            bg.drawImage(first, 120, 68, 3);
            bg.setColor(268435454);
            bg.drawRect(120 - (first.getWidth() >> 1) - 1, 68 - (first.getHeight() >> 1) - 1, first.getWidth() + 1, first.getHeight() + 1);
            if (!this.selectState) {
                bg.setColor(16711169);
                bg.drawRect(120 - (first.getWidth() >> 1) - 2, 68 - (first.getHeight() >> 1) - 2, first.getWidth() + 3, first.getHeight() + 3);
            }
            bg.setClip(100 - (this.checkmark.getWidth() >> 1), 68 - (this.checkmark.getHeight() >> 1), this.checkmark.getWidth() >> 1, this.checkmark.getHeight());
            bg.drawImage(this.checkmark, 100, 68, 3);
            bg.setClip(140, 68 - (this.checkmark.getHeight() >> 1), this.checkmark.getWidth() >> 1, this.checkmark.getHeight());
            bg.drawImage(this.checkmark, 140, 68, 3);
            bg.setClip(0, 0, 240, 320);
            this.drawText(bg, new StringBuffer().append(this.getString(271)).append(" 2").toString(), 120, 123, 3);
            bg.drawImage(second, 120, 156, 3);
            bg.setColor(268435454);
            bg.drawRect(120 - (second.getWidth() >> 1) - 1, 156 - (second.getHeight() >> 1) - 1, second.getWidth() + 1, second.getHeight() + 1);
            if (this.selectState) {
                bg.setColor(16711169);
                bg.drawRect(120 - (second.getWidth() >> 1) - 2, 156 - (second.getHeight() >> 1) - 2, second.getWidth() + 3, second.getHeight() + 3);
            }
            bg.setClip(100 - (this.checkmark.getWidth() >> 1), 156 - (this.checkmark.getHeight() >> 1), this.checkmark.getWidth() >> 1, this.checkmark.getHeight());
            bg.drawImage(this.checkmark, 100, 156, 3);
            bg.setClip(140, 156 - (this.checkmark.getHeight() >> 1), this.checkmark.getWidth() >> 1, this.checkmark.getHeight());
            bg.drawImage(this.checkmark, 140, 156, 3);
            bg.setClip(0, 0, 240, 320);
            this.drawSoftKeys(bg, this.getString(220), this.getString(213));
            break;
        }
        case 45:
            this.drawCrowd(bg);
            bg.setClip(5, 97, 230, 205);
            // Text 262 over the menu backdrop; a confirm there calls dude.settle.
            this.drawScrollableText(bg, this.getString(262), this.textScroll, 17, false, true);
            this.drawSoftKeys(bg, this.getString(210), this.getString(211));
            break;
        default:
            break;
        }
        directGraphics = DirectUtils.getDirectGraphics(this.dGraphics);
        directGraphics.drawImage(this.buffer, 0, 0, 0, 270);
    }

    /**
     * Draws the active lane and, in easy mode, the help footer once the lane's state reaches 8,
     * except under sub-screens 3 and 4, which draw their own footer.
     */
    private void drawLane(Graphics g) {
        g.setClip(0, 0, 240, 320);
        this.lanes[this.camMode].draw(g);
        if (this.lanes[this.camMode].state >= 8 && this.pendingScreen != 3 && this.pendingScreen != 4 && this.easy) {
            this.drawHud(g);
        }
    }

    // Splits the text into lines: '^' starts a paragraph, "hex|" prefixes line flags
    private void layoutText(Graphics g, String text, boolean scrollable) {
        if (this.laidOutText != text) {
            this.vivers[0] = 1;
            this.skinning[0] = 2;
            this.skinning[1] = 0;
            // The wrap width leaves 13 pixels for the scroll bar whenever scrolling was requested.
            this.layoutWidth = g.getClipWidth() - (scrollable ? 13 : 0);
            this.lineFlags = 0;
            int previousFlags = 0;
            this.layoutStart = 0;
            this.layoutEnd = 0;
            int lineCount = 0;
            int pos = 0;
            int previousWidth = 0;
            int paragraphEnd;
            // Paragraphs end at '^' or at the end of the text, and each is handled in turn below.
            if ((paragraphEnd = text.indexOf('^', 0)) < 0) {
                paragraphEnd = text.length();
            }
            while (pos <= paragraphEnd) {
                int indent = 0;
                int flagEnd;
                // A '|' before the paragraph's end means the text in front of it is a hex flag
                // word. For example, "2001|" gives centre alignment (2 in bits 12..15) with
                // background 1, and the line text starts after the '|'.
                if ((flagEnd = text.indexOf('|', pos + 1)) >= 0 && flagEnd <= paragraphEnd) {
                    this.lineFlags = Integer.parseInt(text.substring(pos, flagEnd), 16);
                    // The first paragraph is marked to share the first row, so its first line is
                    // drawn without the 16-pixel step.
                    if (pos <= 1) {
                        this.lineFlags |= 0x10000000;
                    }
                    pos = flagEnd + 1;
                } else {
                    this.lineFlags = 0;
                    if (pos <= 1) {
                        this.lineFlags |= 0x10000000;
                    }
                }
                int width = this.font.measure(replaceChar(text.substring(pos, paragraphEnd), '_'), 0);
                // A line marked to share the row gets a row of its own, keeping the previous
                // paragraph's colour, if it wouldn't fit beside the previous paragraph's width.
                if ((this.lineFlags & 0x10000000) == 0x10000000 && previousWidth > 0 && width + previousWidth > this.layoutWidth) {
                    if ((previousFlags & 0xf) > 0) {
                        this.lineFlags |= previousFlags & 0xf;
                    }
                    this.lineFlags &= 0xefffffff;
                }
                // Too wide: the paragraph is split at separators and underscores, each line ending
                // just before the word that would overflow it.
                if (width > this.layoutWidth) {
                    // wrap the paragraph word by word
                    this.layoutStart = pos;
                    int wordPos = this.layoutStart;
                    this.lineFlags &= ~0x200000;
                    // A paragraph starting with '-' has its following lines indented 9 pixels.
                    final boolean hanging = text.charAt(pos) == '-';
                    while (wordPos <= paragraphEnd) {
                        this.layoutEnd = findSeparator(text, wordPos, paragraphEnd);
                        final int underscore;
                        if ((underscore = text.indexOf('_', wordPos)) >= 0 && (underscore < this.layoutEnd || this.layoutEnd < 0)) {
                            this.layoutEnd = underscore;
                        }
                        if (this.layoutEnd < 0 || this.layoutEnd > paragraphEnd) {
                            this.layoutEnd = paragraphEnd;
                        }
                        this.lineText = replaceChar(text.substring(this.layoutStart, this.layoutEnd), '_');
                        // Adding this word overflows, so the line up to the previous break (minus
                        // a trailing space) is stored and the next line starts at that break.
                        if ((width = this.font.measure(this.lineText, 0) + indent) > this.layoutWidth) {
                            this.growLineLayout();
                            if ((this.lineFlags & 0x10000000) == 0) {
                                this.growLineIndex();
                                this.skinning[this.skinning[0]++] = lineCount;
                            }
                            lineCount++;
                            this.vivers[this.vivers[0]++] = this.layoutStart;
                            this.vivers[this.vivers[0]++] = wordPos - (text.charAt(wordPos - 1) == ' ' ? 1 : 0);
                            this.vivers[this.vivers[0]++] = this.lineFlags;
                            this.lineFlags &= 0xefffffff;
                            this.layoutStart = wordPos;
                            if (hanging) {
                                this.lineFlags |= 0x400000;
                                indent = 9;
                            } else {
                                this.lineFlags &= ~0x400000;
                                indent = 0;
                            }
                        }
                        wordPos = this.layoutEnd + 1;
                        // Records whether the break just passed was an underscore; if the next
                        // stored line ends there, it gets flag 0x200000 and a '-' when drawn.
                        if (underscore == this.layoutEnd) {
                            this.lineFlags |= 0x200000;
                        } else {
                            this.lineFlags &= ~0x200000;
                        }
                    }
                    // The rest of the paragraph becomes its last line.
                    this.growLineLayout();
                    if ((this.lineFlags & 0x10000000) == 0) {
                        this.growLineIndex();
                        this.skinning[this.skinning[0]++] = lineCount;
                    }
                    lineCount++;
                    this.vivers[this.vivers[0]++] = this.layoutStart;
                    this.vivers[this.vivers[0]++] = paragraphEnd;
                    this.vivers[this.vivers[0]++] = this.lineFlags;
                } else if (pos != paragraphEnd) {
                    this.growLineLayout();
                    if ((this.lineFlags & 0x10000000) == 0) {
                        this.growLineIndex();
                        this.skinning[this.skinning[0]++] = lineCount;
                    }
                    lineCount++;
                    this.vivers[this.vivers[0]++] = pos;
                    this.vivers[this.vivers[0]++] = paragraphEnd;
                    this.vivers[this.vivers[0]++] = this.lineFlags;
                }
                previousWidth = width;
                pos = paragraphEnd + 1;
                if ((paragraphEnd = text.indexOf('^', pos)) < 0) {
                    paragraphEnd = text.length();
                }
                previousFlags = this.lineFlags;
            }
            // Turns the cursor into the line count (cursor 10 after three lines gives 3) and
            // skinning[0] into the row count.
            this.vivers[0] = (this.vivers[0] - 1) / 3;
            this.skinning[0]--;
            this.laidOutText = text;
            System.gc();
        }
    }

    /**
     * Relabels the children of item 12 to match the current settings and language; called while
     * item 12 is selected on the menu.
     */
    private void updateMenuLabels() {
        final Enumeration elements = this.settingsRoot.children.elements();
        while (elements.hasMoreElements()) {
            final MenuItem menuItem = (MenuItem)elements.nextElement();
            if (menuItem.id == 21 && this.sound.difficulty == 0) {
                menuItem.label = this.getString(207);
            }
            if (menuItem.id == 21 && this.sound.difficulty == 1) {
                menuItem.label = this.getString(208);
            }
            if (menuItem.id == 21 && this.sound.difficulty == 3) {
                menuItem.label = this.getString(209);
            }
            if (menuItem.id == 22 && !this.easy) {
                menuItem.label = this.getString(254);
            }
            if (menuItem.id == 22 && this.easy) {
                menuItem.label = this.getString(255);
            }
            if (menuItem.id == 23 && !this.heavyBall) {
                menuItem.label = this.getString(259);
            }
            if (menuItem.id == 23 && this.heavyBall) {
                menuItem.label = this.getString(260);
            }
            if (menuItem.id == 45) {
                menuItem.label = this.getString(232);
            }
        }
    }

    /**
     * Replaces only the first occurrence; text without s comes back unchanged.
     */
    private static String replaceFirst(String text, final String s, final String s2) {
        final int index = text.indexOf(s);
        if (index >= 0) {
            text = new StringBuffer().append(text.substring(0, index)).append(s2).append(text.substring(index + s.length())).toString();
        }
        return text;
    }

    /**
     * Game loop on its own thread. Each pass drains the event queue in order, queues one tick and
     * one repaint, and sleeps so the pass lasts at least 50 ms, about 20 ticks a second. Ticks
     * always advance by 3276, about 0.05 in 16.16 units, so game speed follows the pass count
     * rather than elapsed time.
     */
    public final void run() {
        while (this.midlet.running) {
            this.frameDelta = this.lastFrameTime;
            this.lastFrameTime = System.currentTimeMillis();

            // Handle all events in the queue, each taken off it as it is handled
            while (!this.events.isEmpty()) {
                final Event val = (Event)this.events.elementAt(0);
                // Removed before handling, so events that a handler adds are still seen in this
                // drain.
                this.events.removeElementAt(0);
                switch (val.type) {
                case 16:
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so the frame is drawn before the
                    // next event.
                    this.serviceRepaints();
                    break;
                case 32:
                    this.tick(3276);
                    break;
                case 48:
                    this.handleKey(((Integer)val.data).intValue());
                    break;
                case 64:
                    this.releaseKey(((Integer)val.data).intValue());
                    break;
                // Returns at once, so the calls after the loop are skipped on this path.
                case 80:
                    this.sound.stopAll();
                    this.midlet.stopGame();
                    return;
                default:
                    break;
                }
            }
            // Key events added during this pass are handled in it; the next tick and repaint are
            // queued right after.
            this.events.addElement(new Event(32, null));
            this.events.addElement(new Event(16, null));
            // Ensure fixed framerate
            try {
                this.frameDelta = System.currentTimeMillis() - this.lastFrameTime;
                // A pass longer than 50 ms, or a clock that went backwards, gets no sleep; 18 ms
                // of work sleeps 32 ms.
                if (this.frameDelta >= 0L && this.frameDelta < 50L) {
                    Thread.sleep(50L - this.frameDelta);
                }
            }
            catch (Exception ex) {
            }
        }
        // Reached when the MIDlet's running flag turns false.
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    /**
     * Writes the profile in the order readState reads it. Power is written as the constant 10000,
     * so a loaded profile always starts from that power.
     */
    private void saveState(final SaveStream saveStream) {
        final int length = this.dude.name.length();
        saveStream.writeInt(length);
        saveStream.writeString(this.dude.name, length);
        saveStream.writeInt(this.dude.strength);
        saveStream.writeInt(this.dude.aim);
        saveStream.writeInt(this.dude.spin);
        saveStream.writeInt(this.dude.curve);
        saveStream.writeInt(this.dude.bonus);
        saveStream.writeInt(this.dude.rating);
        saveStream.writeInt(this.dude.tempo);
        saveStream.writeInt(this.dude.mood);
        saveStream.writeInt(this.dude.focus);
        saveStream.writeInt(this.dude.ballCount);
        saveStream.writeInt(this.dude.ballIndex);
        saveStream.writeInt(this.dude.level);
        saveStream.writeInt(10000);
        saveStream.writeInt(this.dude.money);
        saveStream.writeBoolean(this.dude.strong);
    }

    /**
     * Rewrites the whole record: marker byte 75, the language, the three toggles, then the
     * profile. Called after most changes to the settings or the profile.
     */
    final void saveSettings() {
        this.saveStream.open();
        this.saveStream.writeByte((byte)75);
        this.saveStream.writeByte(this.lang);
        this.saveStream.writeBoolean(this.easy);
        this.saveStream.writeBoolean(this.drawEasy);
        this.saveStream.writeBoolean(this.heavyBall);
        saveState(this.saveStream);
        this.saveStream.close();
    }

    /**
     * While a key is held, scrolls the last drawn text 8 pixels per tick, and only when the text
     * is taller than its box: leftHeld toward 0, rightHeld toward the end, where the limit is the
     * box height minus 16 per row. A 110-pixel box with 10 rows (160 pixels) has limit -50,
     * reached in 7 ticks.
     */
    private void clampScroll() {
        if (this.textClipHeight < this.skinning[0] * 16) {
            if (this.leftHeld) {
                if (this.textScroll < 0) {
                    this.textScroll += 8;
                }
                if (this.textScroll > 0) {
                    this.textScroll = 0;
                }
            }
            if (this.rightHeld) {
                final int limit = this.textClipHeight - this.skinning[0] * 16;
                if (this.textScroll > limit) {
                    this.textScroll -= 8;
                }
                if (this.textScroll < limit) {
                    this.textScroll = limit;
                }
            }
        }
    }

    /**
     * Sets a power band centred on 32768 whose width, zone percent of 65536, shrinks by 2 per
     * career level and by 1 per 50 money, with zone clamped to 8..40. Level 1 with no money gives
     * zone 38, lower 20316 and upper 45219.
     */
    private void computeThresholds() {
        int zone;
        if ((zone = 40 - this.dude.level * 2 - this.dude.money / 50) < 8) {
            zone = 8;
        }
        if (zone > 40) {
            zone = 40;
        }
        this.lowerThreshold = 65536 * (100 - zone) / 200;
        this.upperThreshold = 65536 * zone / 100 + this.lowerThreshold;
    }

    /**
     * One game step of delta in 16.16 units. It does nothing while a change waits for paint,
     * otherwise performs any queued change, and otherwise advances the current screen. States 2
     * and 3 run their one-time setup and queue the next screen.
     */
    private synchronized void tick(final int delta) {
        if (this.transitionPending) {
            return;
        }

        // perform a queued screen change
        if (this.repaintNeeded) {
            this.repaintNeeded = false;
            // A queued top-level screen wins over a queued sub-screen, and either one ends the
            // tick.
            if (this.queuedMode > 0) {
                this.queueScreen(this.queuedMode, false);
                return;
            }
            if (this.queuedScreen > 0) {
                this.queueScoreText(this.queuedScreen, false);
                return;
            }
        }
        // update the internal timer
        this.stateTimer += (long)delta;
        switch (this.currentState) {
        case 2:
            this.initAvatars();
            this.queueScreen((byte)7, true);
            return;
        case 3:
            this.startGame();
            this.queueScreen((byte) 4, true);
            return;
        case 4:
            // The splash pictures advance after 196608 (3.0 in 16.16): 61 ticks of 3276, about
            // three seconds at 50 ms per pass.
            if (this.stateTimer > 196608L) {
                this.queueScreen((byte)5, true);
                return;
            }
            break;
        case 5:
            if (this.stateTimer > 196608L) {
                this.queueScreen((byte)6, true);
                return;
            }
            break;
        case 6:
            if (this.stateTimer > 196608L) {
                this.queueScreen((byte)8, true);
                return;
            }
            break;
        case 8:
        case 45:
            this.topLeftBowler.update(delta);
            this.bottomLeftBowler.update(delta);
            this.topRightBowler.update(delta);
            this.bottomRightBowler.update(delta);
            return;
        case 9:
            this.updateGame(delta);
            this.clampScroll();
            return;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            this.clampScroll();
            return;
        case 40:
            this.clampScroll();
            // Balancing runs only while no help text is showing.
            if (this.aimPhase == 1 && !this.aiming) {
                this.throwTimer -= delta;
                // Until the player presses a direction, a random side is favoured each time the
                // timer runs out. The timer reloads to 8000, which lasts three ticks of 3276.
                if (this.throwTimer <= 0 && this.waiting) {
                    this.throwTimer = 8000;
                    switch (Math.abs(this.random.nextInt() % 2)) {
                    case 0:
                        if (this.dudeStep == 1) {
                            ++this.npcStep;
                        }
                        --this.dudeStep;
                        if (this.dudeStep < 1) {
                            this.dudeStep = 1;
                        }
                        if (this.npcStep > 5) {
                            this.npcStep = 5;
                        }
                        break;
                    case 1:
                        if (this.npcStep == 1) {
                            ++this.dudeStep;
                        }
                        --this.npcStep;
                        if (this.npcStep < 1) {
                            this.npcStep = 1;
                        }
                        if (this.dudeStep > 5) {
                            this.dudeStep = 5;
                        }
                        break;
                    default:
                        break;
                    }
                }
                this.dudeTotal += this.dudeStep;
                this.npcTotal += this.npcStep;
                // The bar colour follows npcTotal's share of both sums, 0..200; the sums are
                // positive here because both steps are at least 1. The checks keep each channel
                // 60+, 50+ and 40+tint within 0..255.
                this.tint = this.npcTotal * 200 / (this.dudeTotal + this.npcTotal);
                if (60 + this.tint > 255) {
                    this.tint = 195;
                }
                if (50 + this.tint > 255) {
                    this.tint = 205;
                }
                if (40 + this.tint > 255) {
                    this.tint = 215;
                }
                if (60 + this.tint < 0) {
                    this.tint = -60;
                }
                if (50 + this.tint < 0) {
                    this.tint = -50;
                }
                if (40 + this.tint < 0) {
                    this.tint = -40;
                }
                // The bar rises 28000 per tick. Once past 30 pixels (after 73 ticks) it is set to
                // exactly 30 and balancing ends.
                this.powerMeter += 28000;
                if (this.powerMeter >> 16 > 30) {
                    this.powerMeter = 1966080;
                    this.npcStep = 0;
                    this.dudeStep = 0;
                    this.aimPhase = 2;
                }
            }
            // With help on, the last help step shows before the result.
            if (this.aimPhase == 2 && this.phaseStep == 4 && this.drawEasy) {
                this.aiming = true;
            }
            if (this.aimPhase == 2 && !this.aiming) {
                if (this.dudeTotal + this.npcTotal > 0) {
                    // Power gain: powerMeter/30 is 65536 for a full bar, dudeTotal's share of both
                    // sums goes in as a 16.16 fraction, and 80% of MathUtils.scale's result is
                    // added, with power kept within 10000..65536.
                    final int facto = MathUtils.scale(this.powerMeter / 30, (this.dudeTotal << 16) / (this.dudeTotal + this.npcTotal)) * 8 / 10;
                    this.dude.power += facto;
                    if (this.dude.power > 65536) {
                        this.dude.power = 65536;
                    }
                    if (this.dude.power < 10000) {
                        this.dude.power = 10000;
                    }
                    this.aimPhase = 3;
                }
                // pick the result message
                this.messageId = Math.abs(this.random.nextInt()) % 2;
                // Messages 75 and 76 mean strong (at or above upper), 77 and 78 inside the band,
                // and 79 and 80 at or below lower. The result is saved.
                if (this.dude.power >= this.upperThreshold) {
                    this.messageId += 75;
                    this.dude.strong = true;
                }
                if (this.dude.power < this.upperThreshold && this.dude.power > this.lowerThreshold) {
                    this.messageId += 77;
                }
                if (this.dude.power <= this.lowerThreshold) {
                    this.messageId += 79;
                }
                this.saveSettings();
            }
            break;
        case 41:
        case 42:
            this.clampScroll();
            return;
        default:
            break;
        }
    }

    /**
     * Per-tick lane work. During play it advances the active lane and handles turns; on sub-screen
     * 16 it runs the results animation, where each phase moves animValue by delta per tick. Phases
     * over 1.0 take 21 ticks and those over 5.0 take 101; 112 is the resting end, and 128 loops
     * the end banners.
     */
    private void updateGame(final int delta) {
        if (this.easy && this.menuState == 49) {
            return;
        }

        switch (this.pendingScreen) {
        case 2:
            this.lanes[this.camMode].advance(delta);
            this.updateTurn();
            break;
        case 16:
            switch (this.animPhase) {
            case 16:
                this.animValue -= delta;
                if (this.animValue <= 0) {
                    this.animValue = 0;
                    this.animPhase = 32;
                }
                break;
            case 32:
                this.animValue += delta;
                if (this.animValue >= 327680) {
                    this.animValue = 0;
                    this.animPhase = 48;
                }
                break;
            case 48:
                this.animValue += delta;
                if (this.animValue >= 65536) {
                    this.animValue = 65536;
                    this.animPhase = 64;
                    this.lanes[0].pose = 11;
                }
                break;
            case 64:
                this.animValue -= delta;
                if (this.animValue <= 0) {
                    this.animValue = 0;
                    this.animPhase = 80;
                }
                break;
            case 80:
                this.animValue += delta;
                if (this.animValue >= 327680) {
                    this.animValue = 0;
                    this.animPhase = 96;
                }
                break;
            case 96:
                this.animValue += delta;
                if (this.animValue >= 65536) {
                    this.animValue = 65536;
                    this.animPhase = 112;
                }
                break;
            case 128:
                // scrolling end banners, restarting from the bottom
                this.animValue += delta * 35;
                if (this.animValue >> 16 > 320 + this.laneB.getHeight() * 5) {
                    this.animValue = 0;
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        this.subScreenTimer += (long)delta;
    }
}
