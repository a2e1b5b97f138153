/*
 * Runs a bowling game on a 128 by 160 full-screen canvas. run() empties a Vector of GameEvent
 * objects (repaint, tick, key press, key release, exit) on its own thread, then queues one tick
 * and one repaint and sleeps so each pass takes about 100 ms. The byte screenState picks the
 * top-level screen and drawState the sub-screen during play. Deferred changes wait in
 * pendingScreenState or pendingDrawState so paint can show a loading message before tick applies
 * them. Texts come from language resources and are wrapped by layoutText for drawWrappedText, and
 * settings and the player profile persist through SaveStream.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {
   /**
    * Colours for drawWrappedText: index 0 fills a boxed block, index 1 outlines it, and the low
    * four bits of a line's flag word pick the fill drawn behind that line.
    */
   static final int[] palette = new int[] {16777214, 6052961, 14540253};
   /**
    * Characters after which layoutText may break a line; indexOfSeparator searches for them, and
    * '_' is handled separately there as an extra break point that is never drawn.
    */
   static final char[] separators = new char[] {' ', '-', '/'};
   /**
    * Four star animations for the menu background, advanced by tick on screens 8 and 45 and drawn
    * at fixed corners by drawMenuBackground.
    */
   PinSprite starsTopLeft;
   PinSprite starsBottomLeft;
   PinSprite starsTopRight;
   PinSprite starsBottomRight;
   /**
    * run stores the start time of the current pass in lastFrameTime and then reuses frameTime for
    * how long the pass took, which decides how long it sleeps.
    */
   long frameTime;
   long lastFrameTime;
   FontRenderer fontLarge;
   /**
    * The saved career profile: loadSave replaces it, the skill editor, training and career matches
    * change it, and savePlayerRecord writes it out.
    */
   PlayerState playerDefault;
   /**
    * Two lanes, one per bowler; index 0 is the human in every mode, and currentBowler picks the
    * lane that is updated and drawn.
    */
   BowlingScreen[] bowlers;
   FontRenderer fontSmall;
   Menu menuMain;
   Menu menuSettings;
   /**
    * Fixed profiles chosen by enterMode: npcState for the career opponent, playerPractice for
    * practice and the first two-player bowler, bowlState for the second two-player bowler,
    * playerBonus for both pin modes.
    */
   PlayerState npcState;
   PlayerState playerPractice;
   PlayerState bowlState;
   PlayerState playerBonus;
   Random random;
   SaveStream saveFile;
   SoundManager soundManager;
   /**
    * Line and row tables filled by layoutText and read by drawWrappedText and the scroll code;
    * they grow by 30 entries when nearly full and keep their size afterwards.
    */
   int[] lineTable;
   int[] rowTable;
   String[] texts;
   /**
    * True only in mode 32, where advanceRound decays power and opens the frame summary before the
    * human's turns.
    */
   boolean isCareerMatch;
   /**
    * Toggled together with isTutorialMode from the options menu; it is also cleared when a
    * training result is accepted, so later training skips the explanations.
    */
   boolean allowHints;
   /**
    * Set when training starts and cleared by the first left or right press; while set, tick shifts
    * the shades randomly every second tick.
    */
   boolean isAutoPlay;
   /**
    * Flipped by typing a fixed six-digit sequence on the settings menu; it enables the star and
    * pound shortcuts during play and shows a marker in the corner.
    */
   boolean cheatUnlocked;
   /**
    * The settings menu is built once, the first time screen 8 opens, because its labels need the
    * loaded texts and the sound mode.
    */
   boolean needsMenuInit;
   boolean isEasyPractice;
   boolean isTutorialMode;
   /**
    * While true on screen 40 a hint text is shown and the timed training run does not advance.
    */
   boolean isAimPhase;
   /**
    * Direction flags set on press and cleared on release, so scrollText can keep scrolling on
    * every tick while a key is held.
    */
   boolean keyDownHeld;
   boolean keyLeftHeld;
   boolean keyRightHeld;
   boolean keyUpHeld;
   /**
    * While true, paint shows only the loading message; the next tick clears it and applies a
    * pending change if there is one.
    */
   boolean needsRedraw;
   /**
    * Which of the two character slots the left and right keys change on screen 44.
    */
   boolean isSecondSlot;
   /**
    * Set when a change is deferred and cleared once paint has drawn the loading message; tick does
    * nothing while it is set, so the message is visible before slow work such as loading starts.
    */
   boolean isPaintPending;
   /**
    * Modes 16, 64 and 80 have one bowler; advanceRound, endGame and the score screens leave bowler
    * 1 out when this is set.
    */
   boolean isSinglePlayerGame;
   /**
    * Asks changeScreen(8) to start the music once; it is set after init and whenever play starts
    * from the menu, editor, pin setup or character pick.
    */
   boolean needsSoundStart;
   boolean isPinPractice;
   /**
    * Target flags for mode 64, paired by index with pinValues; allPinsDown reports when all 21 are
    * set.
    */
   boolean[] pinsKnocked;
   /**
    * Training step on screen 40: 0 introduction, 1 the timed shading run, 2 result being computed,
    * 3 result message, 4 ready to return to play.
    */
   byte phase;
   /**
    * Pin highlighted on screen 39, kept within 0 to 9.
    */
   byte selectedPin;
   /**
    * Game type: 8 menu, 27 practice, 29 career match, 30 two players, 38 target pins, 39 pin
    * setup; key handling and the score screens branch on it.
    */
   byte gameState;
   /**
    * Sub-screen inside screen 9: 1 first frame, 2 playing, 3 paused, 4 quit question, 7 career
    * verdict, 8 and 9 score cards, 16 and 17 statistics, 18 target statistics; 0 shows only the
    * black background.
    */
   byte drawState;
   /**
    * 0 to 9 in the order of the language menu; any other value loads the English file.
    */
   byte languageIndex;
   byte screenState;
   byte pendingDrawState;
   /**
    * Language highlighted when leaving screen 7; changeScreen copies it into languageIndex, and
    * paint uses it for the loading message in the meantime.
    */
   byte pendingLanguage;
   byte pendingScreenState;
   /**
    * Row selected in the skill editor, from 1 (weight) to 4 (spin).
    */
   byte menuSelection;
   /**
    * 0 or 3 as answered on screen 43, copied into soundManager.mode when initGameState creates the
    * sound manager.
    */
   byte soundSelection;
   /**
    * Text key shown on screen 40 after the run and on screen 42.
    */
   int messageIndex;
   /**
    * Countdown for auto play's random shade moves on screen 40; reset to 8000 each time it fires.
    */
   int frameCountdown;
   /**
    * Holds the last typed digits shifted left by one decimal place, ready to receive the next
    * digit.
    */
   int cheatBuffer;
   int currentBowler;
   /**
    * Key whose text is held in resolvedText; -1 means nothing is cached.
    */
   int cachedTextKey;
   /**
    * Levels 0 to 5 of the two side sprites on screen 40, used as their frame numbers and added
    * into shotsWon and shotsLost on each tick of the run.
    */
   int shadeRight;
   int shadeLeft;
   /**
    * Offset added to the hint text key; screen 40 moves it from 0 to 5 as explanations are
    * confirmed.
    */
   short aimStep;
   /**
    * Clip height of the last drawWrappedText call, which the paging and scrolling limits compare
    * against rows times 14.
    */
   int clipHeight;
   int textWidth;
   /**
    * Brightness offset for the meter fill, 0 to 200 from the share of shotsLost.
    */
   int shadeLevel;
   int gameMode;
   /**
    * Selects which range of hint texts drawHint shows; 80 hides hints.
    */
   int hintMode;
   /**
    * Stage of the end-of-game animation run by tickGame, in steps of 16; 128 is the finale after
    * the last level.
    */
   int endState;
   /**
    * Timer for endState in units where 65536 is one step of the animation.
    */
   int endTimer;
   /**
    * Highest career level; winning past it starts the finale in handleKeyPress.
    */
   int maxLevel;
   int[] pinOffsets;
   /**
    * Character slots 0 to 9 for the two bowlers; the key handling on screen 44 keeps them
    * different.
    */
   int firstSlot;
   int secondSlot;
   /**
    * Working copies for the skill editor, written back by setPlayerSkills only when the editor is
    * confirmed.
    */
   int editStrength;
   int editWeight;
   /**
    * Values on entry to the editor; a skill cannot be lowered below them, so points already spent
    * stay spent.
    */
   int minStrength;
   int minControl;
   int minSpin;
   int editControl;
   int editPoints;
   int editSpin;
   /**
    * Index marked by the last handleKeyScore call, or -1 when that call matched nothing.
    */
   int lastKnockedPin;
   /**
    * Vertical shift of the editor rows; reset to 0 on entry.
    */
   int scrollOffset;
   /**
    * Pixel offset of wrapped text, 0 at the top and negative when scrolled down; reset whenever
    * another text is laid out.
    */
   int textScroll;
   /**
    * Running sums of shadeRight and shadeLeft during the training run; their ratio sets both the
    * meter colour and the power gain.
    */
   int shotsWon;
   int shotsLost;
   int[] bannerMarks;
   int[] pinValues;
   /**
    * Bounds of the target zone as 16.16 fractions of full power, set by computeMeter.
    */
   int powerHigh;
   int powerLow;
   /**
    * 16.16 pixel height of the meter fill in drawStatusBar; the run ends once its integer part
    * passes 16.
    */
   int meterFill;
   Image imgCursor;
   Image imgDeckBall;
   Image imgBackdrop;
   Image imgPlaque;
   Image imgAimMark;
   Image imgAimMarkLit;
   Image imgPowerNeedle;
   Image imgBarTop;
   Image imgBarBottom;
   Image imgBarFrame;
   Image imgBarFill;
   Image imgLanePin;
   Image imgPanel;
   Image imgSpinner;
   Image imgBanner;
   Image imgBannerMark;
   Image imgLaneBack;
   Image imgLaneStrip;
   Image imgLaneFloor;
   Image imgSplash;
   Image imgBottom;
   Image imgTop;
   Image imgLoadA;
   Image[] imgCharacters;
   Image[] imgCharacterIcons;
   Image imgPinUp;
   Image imgPinHit;
   Image imgPinDown;
   Image imgPinDownHit;
   Image imgMeter;
   Image imgMeterFill;
   Image imgPyramid;
   Image imgPyramidMark;
   Image imgSpare;
   Image imgSplit;
   Image imgStrike;
   Image imgMarker;
   Image imgLoadB;
   MenuEntry optionsEntry;
   /**
    * Time units since setScreen last ran, reset there and advanced by tickGame.
    */
   long drawStateTimer;
   /**
    * Time units since changeScreen last ran; the picture screens 4 to 6 move on after 98304.
    */
   long screenTimer;
   /**
    * Scratch values shared by layoutText and drawWrappedText; each method resets them before use.
    */
   int lineStart;
   int lineBits;
   int lineEnd;
   /**
    * The String object last laid out, compared by reference rather than by content.
    */
   String currentText;
   SpriteSet sprBall;
   SpriteSheet sprHead;
   SpriteSet sprFrameNumbers;
   SpriteSheet sprSkin;
   SpriteSheet sprType;
   SpriteSet sprPin;
   SpriteSet sprStars;
   /**
    * Result of the last low-key lookup in localizedText, returned again on a cache hit or after a
    * failed read.
    */
   String resolvedText;
   /**
    * Prepended by drawBottomBar to any label that is not a single space.
    */
   String softkeyPrefixLeft;
   String langCode;
   String langFile;
   String lineText;
   /**
    * Statistics text built by setScreen for drawStates 16 and 18; statusTextB holds bowler 1's for
    * drawState 17.
    */
   String statusTextA;
   String statusTextB;
   String softkeyPrefixRight;
   /**
    * Filled by the key callbacks and by run itself and emptied front first by run; initial
    * capacity 10, growing by 2.
    */
   Vector eventQueue = new Vector(10, 2);
   final GameMIDlet midlet;

   /**
    * Sets boot defaults only; the heavy loading happens later because screenState 2 makes the
    * first tick call initObjects.
    */
   GameScreen(GameMIDlet midlet) {
      this.softkeyPrefixLeft = "";
      this.softkeyPrefixRight = "";
      this.needsSoundStart = false;
      this.soundSelection = 0;
      this.screenState = 2;
      this.gameState = 8;
      this.isSinglePlayerGame = false;
      this.isCareerMatch = false;
      this.drawState = 0;
      this.needsRedraw = false;
      this.pendingScreenState = 0;
      this.pendingDrawState = 0;
      // Empty until loadTexts sizes it from the language file header.
      this.texts = new String[0];
      this.langCode = "";
      this.cachedTextKey = -1;
      this.needsMenuInit = true;
      Font.getDefaultFont();
      this.editPoints = 8;
      this.bowlers = new BowlingScreen[2];
      this.imgCharacters = new Image[10];
      this.imgCharacterIcons = new Image[10];
      this.bannerMarks = new int[20];
      this.pinOffsets = new int[10];
      this.hintMode = 16;
      this.isTutorialMode = true;
      this.allowHints = true;
      this.isAimPhase = true;
      this.isEasyPractice = false;
      this.maxLevel = 9;
      // 21 target entries for mode 64, refilled by enterMode each time that mode starts.
      this.pinValues = new int[21];
      this.pinsKnocked = new boolean[21];
      this.isAutoPlay = false;
      this.isPinPractice = false;
      this.isSecondSlot = false;
      this.lastKnockedPin = 0;
      this.firstSlot = 0;
      this.secondSlot = 1;
      // Starting sizes; growLineTable and growRowTable enlarge them when long texts are laid out.
      this.lineTable = new int[122];
      this.rowTable = new int[40];
      this.lineBits = 0;
      this.lineStart = 0;
      this.lineEnd = 0;
      this.midlet = midlet;

      // A missing picture leaves imgLoadB null, which paint checks before drawing it.
      try {
         this.imgLoadB = Image.createImage("/p/u");
      } catch (Exception e) {
      }

      this.needsMenuInit = true;
      this.needsRedraw = true;
   }

   /**
    * Runs on the first tick, from screen 2, before the language menu opens.
    */
   private void initObjects() {
      // This default profile is kept only when no valid save exists; loadPlayerRecord swaps in the
      // stored one.
      this.playerDefault = new PlayerState("Dude", 5, 0, 0, 0, 0, 0, 0, 0, 0, 8, 10000, 0, 1, 0, false);
      this.playerPractice = new PlayerState("Dude", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
      this.bowlState = new PlayerState("Bowl", 4, 8, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
      this.npcState = new PlayerState("NPC", 4, 4, 4, 7, 0, 0, 0, 0, 0, 0, 10000, 1, 1, 0, false);
      this.saveFile = new SaveStream("Lebowski");
      // loadSave must run before playerBonus is created, since playerBonus depends on
      // isEasyPractice. It must also run before loadLanguage and the language menu, which use the
      // saved languageIndex.
      this.loadSave();
      if (this.isEasyPractice) {
         // Easy practice starts the pin modes at power 32768, half of 65536, instead of 10000; the
         // options toggle switches between the same two values.
         this.playerBonus = new PlayerState("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 32768, 0, 1, 0, false);
      } else {
         this.playerBonus = new PlayerState("Dude", 4, 4, 9, 7, 0, 0, 0, 0, 0, 0, 10000, 0, 1, 0, false);
      }

      this.loadLanguage();

      try {
         // The long string is passed as the font's character set; a failed load leaves the font
         // null.
         this.fontLarge = new FontRenderer(Image.createImage("/font/0.png"), "/font/0.dat", "\"!#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df[\\]^_`abcdefghijklmnopqrstuvwxyz\u00a9~{}\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u0105\u00e1\u00e0\u00e2\u00e3\u00e7\u010d\u0107\u010c\u00c7\u00e9\u00e8\u00ea\u011b\u0119\u010f|\u0142\u00a1\u00ed\u00ec\u0130\u0131\u00f1\u00f3\u00f5\u0159\u015b\u0161\u015f\u00da\u00f9\u016f\u00fa\u00fb\u00fd\u017e\u017c\u011f\u00f4\u00ee\u00bf\u00c9\u00c1\u0148\u017a\u0144\u017a\u015e\u00f2\u00c8", (byte)4);
      } catch (IOException e) {
      }

      try {
         this.fontSmall = new FontRenderer(Image.createImage("/font/1.png"), "/font/1.dat", "0123456789X/.-", (byte)4);
      } catch (IOException e) {
      }

      // Language menu: each entry's id equals the languageIndex it selects.
      this.menuMain = new Menu(this);
      MenuEntry root = this.menuMain.root;
      root.label = this.localizedText(225);
      root.addChild(0, 100, "English");
      root.addChild(1, 100, "Deutsch");
      root.addChild(2, 100, "Fran\u00e7ais");
      root.addChild(3, 100, "Espa\u00f1ol");
      root.addChild(4, 100, "Portugu\u00eas");
      root.addChild(5, 100, "Italiano");
      root.addChild(6, 100, "Nederlands");
      root.addChild(7, 100, "\u010ce\u0161tina");
      root.addChild(8, 100, "Polski");
      root.addChild(9, 100, "T\u00fcrk\u00e7e");
      // Children are added in id order, so elementAt(languageIndex) highlights the saved language.
      this.menuMain.current = (MenuEntry)root.children.elementAt(this.languageIndex);

      try {
         this.imgMarker = Image.createImage("/p/ms");
      } catch (Exception e) {
      }
   }

   /**
    * Runs from screen 3, after the sound question, and loads the game's sounds and pictures;
    * initObjects must have run first because computeMeter reads playerDefault.
    */
   private void initGameState() {
      this.soundManager = new SoundManager((byte)3, (byte)3);
      // The answer given on screen 43 becomes the starting sound mode.
      this.soundManager.mode = this.soundSelection;
      this.computeMeter();
      this.random = new Random();
      this.random.setSeed(System.currentTimeMillis());
      this.bannerMarks[0] = 17;
      this.bannerMarks[1] = 27;
      this.bannerMarks[2] = 14;
      this.bannerMarks[3] = 20;
      this.bannerMarks[4] = this.bannerMarks[2] + 7;
      this.bannerMarks[5] = 20;
      this.bannerMarks[6] = 10;
      this.bannerMarks[7] = 13;
      this.bannerMarks[8] = 17;
      this.bannerMarks[9] = 13;
      this.bannerMarks[10] = 24;
      this.bannerMarks[11] = 13;
      this.bannerMarks[12] = 7;
      this.bannerMarks[13] = 6;
      this.bannerMarks[14] = this.bannerMarks[12] + 7;
      this.bannerMarks[15] = 6;
      this.bannerMarks[16] = this.bannerMarks[14] + 7;
      this.bannerMarks[17] = 6;
      this.bannerMarks[18] = this.bannerMarks[16] + 7;
      this.bannerMarks[19] = 6;
      this.pinOffsets[0] = -2;
      this.pinOffsets[1] = -4;
      this.pinOffsets[2] = 1;
      this.pinOffsets[3] = -6;
      this.pinOffsets[4] = this.pinOffsets[0];
      this.pinOffsets[5] = 3;
      this.pinOffsets[6] = -8;
      this.pinOffsets[7] = this.pinOffsets[1];
      this.pinOffsets[8] = this.pinOffsets[2];
      this.pinOffsets[9] = 5;
      this.bowlers[0] = new BowlingScreen(this);
      this.bowlers[1] = new BowlingScreen(this);
      // Makes the first visit to the settings menu start the music.
      this.needsSoundStart = true;
      // Groups load in this order; each group stops at its first failure, leaving its later fields
      // null.
      this.loadAssets(2);
      this.loadAssets(3);
      this.loadAssets(4);
      this.loadAssets(6);
      this.loadAssets(5);
   }

   /**
    * True once every one of the 21 mode-64 targets is marked in pinsKnocked; the first unmarked
    * entry returns false at once.
    */
   public final boolean allPinsDown() {
      for(int index = 0; index < 21; ++index) {
         if (!this.pinsKnocked[index]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Loads one numbered resource group: 2 sounds and menu panels, 3 loading pictures, 4 menu frame
    * and stars, 5 lane, pins, scoring words and characters, 6 training screen. Unknown numbers do
    * nothing, and any exception ends the group quietly.
    */
   private void loadAssets(int group) {
      try {
         switch(group) {
         case 2:
            this.soundManager.load((byte)0, "/sfx/music.mid", "audio/midi", (byte)3);
            this.soundManager.load((byte)1, "/sfx/rolling.mid", "audio/midi", (byte)1);
            this.soundManager.load((byte)2, "/sfx/strike.mid", "audio/midi", (byte)1);
            this.imgPanel = Image.createImage("/p/hb");
            this.imgCursor = Image.createImage("/p/a");
            break;
         case 3:
            this.imgLoadA = Image.createImage("/p/o");
            this.imgSpinner = Image.createImage("/p/i");
            break;
         case 4:
            this.imgTop = Image.createImage("/p/mt");
            this.imgBottom = Image.createImage("/p/mb");
            this.imgMarker = Image.createImage("/p/ms");
            this.sprStars = new SpriteSet(Image.createImage("/sp/stars.png"), "sp/stars.fss", false);
            this.starsTopLeft = new PinSprite(0, 3, 0, 1, this.sprStars);
            this.starsBottomLeft = new PinSprite(8, 11, 9, 2, this.sprStars);
            this.starsTopRight = new PinSprite(4, 7, 6, 3, this.sprStars);
            this.starsBottomRight = new PinSprite(0, 3, 3, 4, this.sprStars);
            break;
         case 5:
            this.imgStrike = Image.createImage("/p/str");
            this.imgSpare = Image.createImage("/p/spa");
            this.imgSplit = Image.createImage("/p/spl");
            this.imgPyramid = Image.createImage("/p/pyb");
            this.imgPyramidMark = Image.createImage("/p/pyc");
            this.imgLaneBack = Image.createImage("/p/lbg");
            this.imgLaneFloor = Image.createImage("/p/ll2");
            this.imgLaneStrip = Image.createImage("/p/ll");
            this.sprBall = new SpriteSet(Image.createImage("/sp/b"), "/sp/bf", false);
            this.sprFrameNumbers = new SpriteSet(Image.createImage("/sp/n"), "/sp/nf", false);
            this.sprPin = new SpriteSet(Image.createImage("/sp/p"), "/sp/pf", false);
            this.imgDeckBall = Image.createImage("/p/bt");
            this.imgPinUp = Image.createImage("/p/p");
            this.imgPinHit = Image.createImage("/p/pi");
            this.imgPinDown = Image.createImage("/p/pp");
            this.imgPinDownHit = Image.createImage("/p/ps");
            this.imgBanner = Image.createImage("/p/l");
            this.imgLanePin = Image.createImage("/p/e");
            this.imgMeter = Image.createImage("/p/pb");
            this.imgMeterFill = Image.createImage("/p/pb2");
            this.imgAimMark = Image.createImage("/p/da");
            this.imgAimMarkLit = Image.createImage("/p/da2");
            this.imgBannerMark = Image.createImage("/p/ls");

            // Character pictures /p/1 to /p/10 fill slots 0 to 9, with the small icons under the
            // same number followed by 's'.
            for(int index = 0; index < 10; ++index) {
               this.imgCharacters[index] = Image.createImage("/p/" + (index + 1));
               this.imgCharacterIcons[index] = Image.createImage("/p/" + (index + 1) + "s");
            }
            return;
         case 6:
            this.imgBackdrop = Image.createImage("/p/bb");
            this.imgBarFrame = Image.createImage("/p/dm");
            this.imgBarFill = Image.createImage("/p/dp");
            this.imgPowerNeedle = Image.createImage("/p/ba");
            this.imgBarTop = Image.createImage("/p/db1");
            this.imgBarBottom = Image.createImage("/p/db2");
            this.imgPlaque = Image.createImage("/p/be");
            this.sprType = new SpriteSheet(Image.createImage("/p/bm"), 2, 3);
            this.sprSkin = new SpriteSheet(Image.createImage("/p/bk"), 2, 3);
            this.sprHead = new SpriteSheet(Image.createImage("/p/bg"), 3, 1);
            break;
         default:
            return;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Maps languageIndex to its resource and reloads the texts from key 200 up; langCode is then
    * fixed for $LANGUAGE$ substitution.
    */
   private void loadLanguage() {
      this.langFile = this.languageIndex == 1
         ? "/lng/de"
         : (
            this.languageIndex == 2
               ? "/lng/fr"
               : (
                  this.languageIndex == 3
                     ? "/lng/es"
                     : (
                        this.languageIndex == 4
                           ? "/lng/pt"
                           : (
                              this.languageIndex == 5
                                 ? "/lng/it"
                                 : (
                                    this.languageIndex == 6
                                       ? "/lng/nl"
                                       : (
                                          this.languageIndex == 7
                                             ? "/lng/cz"
                                             : (this.languageIndex == 8 ? "/lng/pl" : (this.languageIndex == 9 ? "/lng/tr" : "/lng/en"))
                                       )
                                 )
                           )
                     )
               )
         );
      // getResourceAsStream returns null for a missing file; loadTexts then fails on its first
      // read, catches it and keeps the texts it already had.
      this.loadTexts(new DataInputStream(this.getClass().getResourceAsStream(this.langFile)));
      this.langCode = "multi";
   }

   /**
    * Replaces playerDefault with a new profile built from the loaded fields and always returns
    * true.
    */
   private boolean setPlayerState(String name, int weight, int strength, int control, int spin, int gamesPlayed, int splitTotal, int highScore, int strikeTotal, int spareTotal, int skillPoints, int power, int slot, int level, int cash, boolean isPro) {
      this.playerDefault = new PlayerState(name, weight, strength, control, spin, gamesPlayed, splitTotal, highScore, strikeTotal, spareTotal, skillPoints, power, slot, level, cash, isPro);
      return true;
   }

   /**
    * Switches the in-game sub-screen at once and restarts drawStateTimer; a few states first
    * prepare what they will show.
    */
   final void setScreen(byte state) {
      switch(state) {
         case 3:
            // Pausing silences the sound.
            this.soundManager.stop();
            break;
         case 16:
            if (this.isSinglePlayerGame) {
               // '^' starts a new paragraph in layoutText, so each statistic gets its own line.
               this.statusTextA = this.localizedText(241)
                  + " "
                  + this.bowlers[0].totalScore
                  + "^"
                  + this.localizedText(244)
                  + " "
                  + this.bowlers[0].strikeCount
                  + "^"
                  + this.localizedText(245)
                  + " "
                  + this.bowlers[0].spareCount
                  + "^"
                  + this.localizedText(246)
                  + " "
                  + this.bowlers[0].splitCount;
            } else {
               this.statusTextA = this.localizedText(241)
                  + " "
                  + this.bowlers[0].totalScore
                  + "^"
                  + this.localizedText(244)
                  + " "
                  + this.bowlers[0].strikeCount
                  + "^"
                  + this.localizedText(245)
                  + " "
                  + this.bowlers[0].spareCount
                  + "^"
                  + this.localizedText(246)
                  + " "
                  + this.bowlers[0].splitCount;
               // Bowler 1's statistics, shown by drawState 17 after bowler 0's.
               this.statusTextB = this.localizedText(241)
                  + " "
                  + this.bowlers[1].totalScore
                  + "^"
                  + this.localizedText(244)
                  + " "
                  + this.bowlers[1].strikeCount
                  + "^"
                  + this.localizedText(245)
                  + " "
                  + this.bowlers[1].spareCount
                  + "^"
                  + this.localizedText(246)
                  + " "
                  + this.bowlers[1].splitCount;
            }
            break;
         case 18:
            // Target mode reports frameIndex in place of a total score.
            this.statusTextA = this.localizedText(269)
               + ": "
               + this.bowlers[0].frameIndex
               + "^"
               + this.localizedText(244)
               + " "
               + this.bowlers[0].strikeCount
               + "^"
               + this.localizedText(245)
               + " "
               + this.bowlers[0].spareCount;
            break;
         default:
            break;
      }

      this.drawState = state;
      this.drawStateTimer = 0L;
   }

   // Deferred changes show the loading screen first and are applied on the next tick.
   private void queueScreen(byte state, boolean deferred) {
      if (deferred) {
         this.pendingDrawState = state;
         this.needsRedraw = true;
         this.isPaintPending = true;
      } else {
         // An immediate change cancels any deferred draw state and the loading message.
         this.pendingDrawState = 0;
         this.needsRedraw = false;
         this.setScreen(state);
      }
   }

   /**
    * Makes screen the current top-level screen and restarts screenTimer after that screen's entry
    * work. needsRedraw is always set, so the next paint shows the loading message and the
    * following tick clears it.
    */
   final void changeScreen(byte screen) {
      this.needsRedraw = true;
      switch(screen) {
         case 8:
            this.gameState = 8;
            // The labels chosen below reflect the sound, tutorial and easy-practice settings at
            // build time; refreshMenuLabels keeps them current afterwards.
            if (this.needsMenuInit) {
               this.menuSettings = new Menu(this);
               MenuEntry root = this.menuSettings.root;
               root.label = this.localizedText(200);
               // Second arguments such as 27, 29, 44 and 24 are the result codes handleKeyPress
               // switches on after navigate; entries given 1 are the ones that receive children
               // here.
               root.addChild(10, 1, this.localizedText(201));
               root.addChild(12, 1, this.localizedText(253));
               root.addChild(13, 1, this.localizedText(204));
               root.addChild(19, 19, this.localizedText(205));
               root.addChild(24, 1, this.localizedText(206));
               this.menuSettings.current = root.findChild(10);
               MenuEntry playMenu = root.findChild(10);
               playMenu.addChild(27, 27, this.localizedText(230));
               playMenu.addChild(29, 29, this.localizedText(232));
               playMenu.addChild(28, 1, this.localizedText(231));
               playMenu.addChild(44, 44, this.localizedText(233));
               MenuEntry optionsMenu = root.findChild(12);
               // One sound label is added for each of modes 0, 1 and 3; the toggle in
               // handleKeyPress skips mode 2.
               if (this.soundManager.mode == 0) {
                  optionsMenu.addChild(21, 21, this.localizedText(207));
               }

               if (this.soundManager.mode == 1) {
                  optionsMenu.addChild(21, 21, this.localizedText(208));
               }

               if (this.soundManager.mode == 3) {
                  optionsMenu.addChild(21, 21, this.localizedText(209));
               }

               if (!this.isTutorialMode) {
                  optionsMenu.addChild(22, 22, this.localizedText(254));
               }

               if (this.isTutorialMode) {
                  optionsMenu.addChild(22, 22, this.localizedText(255));
               }

               if (!this.isEasyPractice) {
                  optionsMenu.addChild(23, 23, this.localizedText(259));
               }

               if (this.isEasyPractice) {
                  optionsMenu.addChild(23, 23, this.localizedText(260));
               }

               optionsMenu.addChild(47, 1, this.localizedText(232));
               // Kept so refreshMenuLabels can relabel this submenu's entries.
               this.optionsEntry = optionsMenu;
               MenuEntry profileMenu = this.optionsEntry.findChild(47);
               profileMenu.addChild(46, 46, this.localizedText(268));
               profileMenu.addChild(45, 45, this.localizedText(267));
               MenuEntry helpMenu = root.findChild(13);
               helpMenu.addChild(14, 14, this.localizedText(248));
               helpMenu.addChild(15, 15, this.localizedText(231));
               helpMenu.addChild(16, 16, this.localizedText(216));
               helpMenu.addChild(17, 17, this.localizedText(268));
               helpMenu.addChild(18, 18, this.localizedText(253));
               MenuEntry practiceMenu = playMenu.findChild(28);
               practiceMenu.addChild(38, 38, this.localizedText(214));
               practiceMenu.addChild(39, 39, this.localizedText(215));
               MenuEntry quitMenu = root.findChild(24);
               // Confirming quit reports 24, which queues the exit event; the other entry reports
               // -1.
               quitMenu.addChild(25, 24, this.localizedText(210));
               quitMenu.addChild(26, -1, this.localizedText(211));
               this.needsMenuInit = false;
            }

            // needsSoundStart makes the music start on the first visit and after returning from
            // play, not on every visit.
            if (this.needsSoundStart) {
               this.soundManager.play((byte)0, 1);
               this.needsSoundStart = false;
            }

            // The boot pictures are not needed after the first menu, so dropping the references
            // lets their memory be reclaimed.
            this.imgSplash = null;
            this.imgLoadB = null;
            this.imgLoadA = null;
            this.imgSpinner = null;
            break;
         case 9:
            // Music stops when play starts from the menu, editor, pin setup or character pick;
            // needsSoundStart brings it back at the next menu.
            if (this.screenState == 8 || this.screenState == 33 || this.screenState == 39 || this.screenState == 30) {
               this.soundManager.stop();
               this.needsSoundStart = true;
            }

            // drawState 1 paints the lane once and paint switches it to 2.
            this.queueScreen((byte)1, false);
            break;
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            // Help pages open at the top.
            this.textScroll = 0;
            break;
         case 30:
            // The game screen is deferred so the loading message shows while enterMode(48) sets up
            // both bowlers; screenState still becomes 30 below until the next tick applies 9.
            this.queueChange((byte)9, true);
            this.enterMode(48);
            break;
         case 33:
            this.scrollOffset = 0;
            // The editor starts on the weight row.
            this.menuSelection = 1;
            this.editPoints = this.playerDefault.skillPoints;
            this.editWeight = this.playerDefault.weight;
            this.editStrength = this.playerDefault.strength;
            this.editControl = this.playerDefault.control;
            this.editSpin = this.playerDefault.spin;
            // Skills can be raised with points but not lowered past their values on entry.
            this.minStrength = this.playerDefault.strength;
            this.minControl = this.playerDefault.control;
            this.minSpin = this.playerDefault.spin;
            break;
         case 40:
            // Training starts on auto play with hint set 64, pays 100 cash and resets the run's
            // counters.
            this.isAutoPlay = true;
            this.hintMode = 64;
            this.playerDefault.cash += 100;
            this.meterFill = 0;
            this.shadeLevel = 0;
            this.shotsLost = 0;
            this.shotsWon = 0;
            this.aimStep = 0;
            boolean showHints;
            // With hints on, the run starts at the introduction (phase 0); without them it goes
            // straight to the shading run with both shades at 1.
            if (this.allowHints) {
               this.phase = 0;
               this.shadeLeft = 0;
               this.shadeRight = 0;
               showHints = true;
            } else {
               this.phase = 1;
               this.shadeLeft = 1;
               this.shadeRight = 1;
               showHints = false;
            }

            this.isAimPhase = showHints;
            // The extra cash narrows the zone: at level 1 with no cash it is 38 percent, and after
            // this +100 it is 36 (40 - 2 - 2).
            this.computeMeter();
            this.saveGame();
            break;
         case 42:
            // Text key by state: a pro gets 68 to 72 at random, a power above powerLow gets 73 or
            // 74, otherwise 264.
            this.messageIndex = this.playerDefault.isPro ? 68 + Math.abs(this.random.nextInt()) % 5 : (this.playerDefault.power > this.powerLow ? 73 + Math.abs(this.random.nextInt()) % 2 : 264);
            break;
         default:
            break;
      }

      // Leaving the language menu with a new choice saves it and reloads the texts before the next
      // screen draws them.
      if (this.screenState == 7 && this.pendingLanguage != this.languageIndex) {
         this.languageIndex = this.pendingLanguage;
         this.saveGame();
         this.loadLanguage();
      }

      this.screenState = screen;
      this.screenTimer = 0L;
   }

   /**
    * Same scheme as queueScreen, but for the top-level screen. A deferred change is applied by
    * tick before any pendingDrawState, and 0 means nothing is pending.
    */
   private void queueChange(byte screen, boolean deferred) {
      if (deferred) {
         this.pendingScreenState = screen;
         this.needsRedraw = true;
         this.isPaintPending = true;
      } else {
         // An immediate change drops any deferred screen.
         this.pendingScreenState = 0;
         this.needsRedraw = false;
         this.changeScreen(screen);
      }
   }

   /**
    * Called every playing tick after the current lane updates. Ends the game once every bowler's
    * round has ended; otherwise, when the current bowler reaches state 22, advances its turn and,
    * with two bowlers, passes play to the other.
    */
   private void advanceRound() {
      // hasBanner is the inverse of attract, which enterMode sets only on the career opponent's
      // lane.
      this.bowlers[this.currentBowler].hasBanner = !this.bowlers[this.currentBowler].attract;
      switch(this.gameMode) {
         case 16:
         case 32:
         case 48:
            if (this.isSinglePlayerGame) {
               if (this.bowlers[0].roundEnded) {
                  this.endGame();
                  break;
               }

               if (this.bowlers[this.currentBowler].state == 22) {
                  this.bowlers[this.currentBowler].advanceTurn();
               }

               return;
            }

            if (this.bowlers[0].roundEnded && this.bowlers[1].roundEnded) {
               this.endGame();
               return;
            }

            if (this.bowlers[this.currentBowler].state == 22) {
               this.bowlers[this.currentBowler].advanceTurn();
               if (!this.bowlers[this.currentBowler].attract) {
                  // Progress is saved after the human's turns only.
                  this.saveGame();
               }

               this.currentBowler = (this.currentBowler + 1) % 2;
               // In the match against the NPC (isCareerMatch), power decays and screen 41 opens
               // before each of the human's turns up to frame index 20.
               if (!this.bowlers[this.currentBowler].attract && this.isCareerMatch && this.bowlers[this.currentBowler].frameIndex < 20) {
                  // Decay rate: 70 percent for a pro, 80 inside the zone, 90 at or below powerLow
                  // (even for a pro), and none at or above powerHigh without pro status.
                  int percent = 100;
                  if (this.playerDefault.isPro) {
                     percent = 70;
                  } else if (this.playerDefault.power < this.powerHigh && this.playerDefault.power > this.powerLow) {
                     percent = 80;
                  }

                  if (this.playerDefault.power <= this.powerLow) {
                     percent = 90;
                  }

                  // The factor is percent of 65536, so 80 gives 52428; power is then floored at
                  // 10000, and falling to powerLow or below removes pro status.
                  this.playerDefault.power = FixedMath.mul(this.playerDefault.power, 65536 * percent / 100);
                  if (this.playerDefault.power <= this.powerLow) {
                     this.playerDefault.isPro = false;
                  }

                  if (this.playerDefault.power < 10000) {
                     this.playerDefault.power = 10000;
                  }

                  // Cash loses a fifth each time, for example 250 becomes 200, which widens the
                  // zone the next time computeMeter runs.
                  this.playerDefault.cash = this.playerDefault.cash * 80 / 100;
                  // State 24 holds the lane while screen 41 shows the last frame; leaving 41 or 42
                  // sets it to 5 to resume play.
                  this.bowlers[this.currentBowler].state = 24;
                  this.changeScreen((byte)41);
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Grows by 30 entries when fewer than 3 are free past the write cursor in lineTable[0], which
    * is enough for one more line triple.
    */
   private void growLineTable() {
      if (this.lineTable.length < this.lineTable[0] + 3) {
         int[] copy = new int[this.lineTable.length];
         System.arraycopy(this.lineTable, 0, copy, 0, this.lineTable.length);
         this.lineTable = new int[this.lineTable.length + 30];
         System.arraycopy(copy, 0, this.lineTable, 0, copy.length);
         System.gc();
      }
   }

   /**
    * Same growth rule as growLineTable, for rowTable and its write cursor in rowTable[0].
    */
   private void growRowTable() {
      if (this.rowTable.length < this.rowTable[0] + 3) {
         int[] copy = new int[this.rowTable.length];
         System.arraycopy(this.rowTable, 0, copy, 0, this.rowTable.length);
         this.rowTable = new int[this.rowTable.length + 30];
         System.arraycopy(copy, 0, this.rowTable, 0, copy.length);
         System.gc();
      }
   }

   /**
    * Used in target mode (gameState 38): marks the first unmarked target of the given value. With
    * 9s at indexes 1 and 2, the first call marks 1 and the next marks 2; when none is left, or
    * value is 0 or less, lastKnockedPin stays -1.
    */
   public final void handleKeyScore(int value) {
      if (this.gameState == 38) {
         this.lastKnockedPin = -1;
         if (value > 0) {
            for(int index = 0; index < 21; ++index) {
               if (this.pinValues[index] == value && !this.pinsKnocked[index]) {
                  this.pinsKnocked[index] = true;
                  this.lastKnockedPin = index;
                  return;
               }
            }
         }
      }
   }

   // Removes every occurrence of the given character.
   private static String removeChar(String text, char removed) {
      String current = text;
      int from = 0;

      int index;
      while((index = current.indexOf(removed, from)) >= 0) {
         // The search resumes at the removal point because the following character has moved into
         // it, so "a__b" loses both underscores.
         current = text = text.substring(0, index) + text.substring(index + 1);
         from = index;
      }

      return text;
   }

   /**
    * Draws the training screen: backdrop, the power bar with its target zone from powerLow to
    * powerHigh and a needle at the profile's power, and the head sprite between two side sprites
    * whose frames are shadeLeft and shadeRight, with the meter fill on top.
    */
   private void drawStatusBar(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      graphics.drawImage(this.imgBackdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.phase == 0 || this.phase > 2) {
         graphics.drawImage(this.imgPlaque, 59, 49, Graphics.TOP | Graphics.LEFT);
      }

      graphics.drawImage(this.imgBarFrame, 2, 25, Graphics.TOP | Graphics.LEFT);
      // Zone top from powerHigh: with a bar 100 pixels high (98 inside) and powerHigh 45219,
      // (65536 - 45219) * 100 >> 16 is 31 percent, so the zone starts 30 pixels below y 26, at 56.
      int zoneTop = 26 + (this.imgBarFrame.getHeight() - 2) * ((65536 - this.powerHigh) * 100 >> 16) / 100;
      // Zone height in the same example: 98 * (45219 - 20316) >> 16 is 37 pixels.
      int zoneHeight = (this.imgBarFrame.getHeight() - 2) * (this.powerHigh - this.powerLow) >> 16;
      graphics.setClip(2, zoneTop, this.imgBarFrame.getWidth(), zoneHeight);
      graphics.drawImage(this.imgBarFill, 2, 25, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 128, 160);
      graphics.drawImage(this.imgBarTop, 2 + (this.imgBarFrame.getWidth() >> 1), zoneTop, Graphics.HCENTER | Graphics.VCENTER);
      graphics.drawImage(this.imgBarBottom, 2 + (this.imgBarFrame.getWidth() >> 1), zoneTop + zoneHeight, Graphics.HCENTER | Graphics.VCENTER);
      // Power 0 puts the needle at the bottom of the bar and 65536 at the top.
      int needleY = 25 + (this.imgBarFrame.getHeight() - 1) - ((this.imgBarFrame.getHeight() - 2) * this.playerDefault.power >> 16);
      graphics.drawImage(this.imgPowerNeedle, 2 + (this.imgBarFrame.getWidth() >> 1), needleY, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setClip(0, 0, 128, 160);
      this.sprHead.draw(graphics, 64, 107, 0, Graphics.TOP | Graphics.HCENTER);
      this.sprType.draw(graphics, 60, 107, this.shadeLeft, Graphics.BOTTOM | Graphics.RIGHT);
      this.sprSkin.draw(graphics, 68, 107, this.shadeRight, Graphics.BOTTOM | Graphics.LEFT);
      if (this.phase == 1) {
         this.sprHead.draw(graphics, 64, 107, 1, Graphics.TOP | Graphics.HCENTER);
      }

      // shadeLevel from 0 to 200 brightens the fill colour upward from (60, 50, 40).
      graphics.setColor(60 + this.shadeLevel, 50 + this.shadeLevel, 40 + this.shadeLevel);
      // The fill rises from the bottom of the head sprite by meterFill's integer pixels, at most
      // 16, inset one pixel on each side.
      graphics.fillRect(64 - (this.sprHead.width() >> 1) + 1, 107 + this.sprHead.height() - 1 - (this.meterFill >> 16), this.sprHead.width() - 2, this.meterFill >> 16);
      this.sprHead.draw(graphics, 64, 107, 2, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Shows the hint chosen by hintMode plus aimStep in the lower panel, with the first character
    * picture except on screen 40; hintMode 80 shows nothing.
    */
   private void drawHint(Graphics graphics) {
      if (this.hintMode != 80) {
         graphics.setClip(0, 0, 128, 160);
         if (this.imgCharacters[0] != null && this.screenState != 40) {
            graphics.drawImage(this.imgCharacters[0], 12, 111, Graphics.BOTTOM | Graphics.LEFT);
         }

         String hint = "";
         // Each mode starts its own text range; hintMode 64 with aimStep 2, for example, shows key
         // 83.
         switch(this.hintMode) {
            case 16:
               hint = this.localizedText(5 + this.aimStep);
               break;
            case 17:
               hint = this.localizedText(10 + this.aimStep);
               break;
            case 32:
               hint = this.localizedText(8 + this.aimStep);
               break;
            case 48:
               hint = this.localizedText(11 + this.aimStep);
               break;
            case 49:
               hint = this.localizedText(21 + this.aimStep);
               break;
            case 64:
               hint = this.localizedText(81 + this.aimStep);
               break;
            default:
               break;
         }

         this.drawStatusLine(graphics, hint, this.localizedText(220), "");
      }
   }

   /**
    * Draws the centred one-line box used for the loading message.
    */
   private void drawMessage(Graphics graphics, String message) {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(268435454);
      graphics.fillRect(0, 132, 128, 28);
      graphics.setColor(1);
      graphics.fillRect(0, 133, 128, 26);
      this.drawText(graphics, message, 64, 147, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Frame pictures and the four star animations behind the settings menu and the reset question.
    */
   private void drawMenuBackground(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      graphics.drawImage(this.imgTop, 64, 3, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(this.imgBottom, 64, 160, Graphics.BOTTOM | Graphics.HCENTER);
      this.starsTopLeft.draw(graphics, 13, 71);
      this.starsBottomLeft.draw(graphics, 13, 115);
      this.starsTopRight.draw(graphics, 115, 71);
      this.starsBottomRight.draw(graphics, 115, 115);
   }

   /**
    * Draws text laid out by layoutText inside the current clip, shifted by scroll pixels; scroll
    * is 0 or negative once paged. The anchor uses Graphics bits: RIGHT aligns right,
    * HCENTER centres, and anything else aligns left. Per-line alignment flags override it. Returns whether at least one
    * line was drawn.
    */
   public final boolean drawWrappedText(Graphics graphics, String text, int scroll, int anchor, boolean boxed, boolean scrollBar) {
      int color = graphics.getColor();
      boolean drawn = false;
      this.clipHeight = graphics.getClipHeight();
      // A different String object triggers a new layout and restarts the scroll; a copy with equal
      // content counts as different.
      if (this.currentText != text) {
         this.textScroll = 0;
         this.layoutText(graphics, text, scrollBar);
      }

      this.lineBits = 0;
      this.lineStart = 0;
      this.lineEnd = 0;
      // All rows fit when 14 pixels per row does not exceed the clip: 6 rows (84) in an 84-pixel
      // clip need no scroll bar.
      if (14 * this.rowTable[0] <= this.clipHeight) {
         scrollBar = false;
      }

      int left = graphics.getClipX();
      int right = graphics.getClipX() + graphics.getClipWidth() - (scrollBar ? 13 : 0);
      int width = graphics.getClipWidth() - (scrollBar ? 13 : 0);
      int clipLeft = graphics.getClipX();
      // An even width makes center the true midpoint of the text area.
      if ((width & 1) == 1) {
         ++width;
      }

      int center = clipLeft + (width >> 1);
      int lineAnchor = anchor;
      int baseX = left;
      if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         baseX = right;
      } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         baseX = center;
      }

      int x = baseX;
      int y = scroll + graphics.getClipY();
      int baseAnchor = anchor | Graphics.TOP;
      if (boxed) {
         graphics.setColor(palette[0]);
         graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
         graphics.setColor(palette[1]);
         graphics.drawRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
         graphics.setColor(color);
      }

      if (scrollBar) {
         graphics.setColor(15196826);
         graphics.drawRect(graphics.getClipX() + graphics.getClipWidth() - 5, graphics.getClipY(), 4, graphics.getClipHeight() - 1);
         // The thumb scales with the visible share: a 70-pixel clip over 10 rows (140) gives a
         // 35-pixel thumb, and scroll -70 moves it 35 pixels down.
         int thumbHeight = graphics.getClipHeight() * graphics.getClipHeight() / (14 * this.rowTable[0]);
         int thumbTop = -scroll * graphics.getClipHeight() / (this.rowTable[0] * 14);
         graphics.fillRect(graphics.getClipX() + graphics.getClipWidth() - 5, graphics.getClipY() + thumbTop, 4, Math.max(3, thumbHeight + 1));
      }

      this.lineBits = 0;
      // First visible row from the scroll offset: -42 gives row 3. y starts one row above it
      // because each row-starting line adds 14 before drawing, which puts row 3 at the clip top.
      this.lineStart = Math.abs(scroll / 14);
      if (scroll > 0) {
         this.lineStart = 0;
      }

      if (this.lineStart > 0) {
         y += 14 * (this.lineStart - 1);
      }

      // Rows are converted to line indexes through rowTable. Past the last row the end is the
      // total line count.
      this.lineEnd = this.lineStart + graphics.getClipHeight() / 14 + 1;
      // With 5 rows and a 42-pixel clip at row 0, lineEnd is row 4, so rowTable[5] stops the loop
      // after the lines of rows 0 to 3.
      this.lineEnd = this.lineEnd <= this.rowTable[0] && this.lineEnd + 1 <= this.rowTable[0]
         ? this.rowTable[this.lineEnd + 1]
         : this.lineTable[0];
      this.lineStart = this.rowTable[this.lineStart + 1];

      for(int line = this.lineStart; line < this.lineEnd; ++line) {
         this.lineBits = this.lineTable[line * 3 + 3];
         // Lines flagged 268435456 (0x10000000) stay on the current row; layoutText gives this
         // flag to the text's first line, which already sits at y.
         if ((this.lineBits & 268435456) == 0) {
            y += 14;
         }

         if (this.lineBits > 0) {
            // The low four bits pick a palette colour that is filled behind the whole line.
            if ((this.lineBits & 15) > 0) {
               graphics.setColor(palette[this.lineBits & 15]);
               graphics.fillRect(graphics.getClipX(), y, graphics.getClipWidth() - (scrollBar ? 13 : 0), 14);
            }

            // Bits 12-15 hold the line's alignment.
            switch((this.lineBits & 61440) >> 12) {
               // Alignment 0 follows a LEFT anchor into case 1; with any other anchor the line
               // keeps the x and anchor of the line before it.
               case 0:
                  if ((baseAnchor & Graphics.LEFT) != Graphics.LEFT) {
                     break;
                  }
               case 1:
                  x = left;
                  lineAnchor = Graphics.TOP | Graphics.LEFT;
                  // Bit 4194304 (0x400000) marks a hanging continuation line, drawn 9 pixels in to
                  // match the indent layoutText measured with.
                  if ((this.lineBits & 4194304) == 4194304) {
                     x += 9;
                  }
                  break;
               case 2:
                  x = center;
                  lineAnchor = Graphics.TOP | Graphics.HCENTER;
                  break;
               case 3:
                  x = right;
                  lineAnchor = Graphics.TOP | Graphics.RIGHT;
                  break;
               default:
                  break;
            }
         } else if (this.lineBits == 0) {
            lineAnchor = baseAnchor;
            x = baseX;
         }

         // Underscores are only break points, so they are removed before drawing.
         this.lineText = removeChar(text.substring(this.lineTable[line * 3 + 1], this.lineTable[line * 3 + 2]), '_');
         // Bit 2097152 (0x200000) marks a line broken inside a word at an underscore, so it ends
         // with a hyphen.
         if ((this.lineBits & 2097152) == 2097152) {
            this.lineText = this.lineText + '-';
         }

         this.drawText(graphics, this.lineText, x, y, lineAnchor);
         drawn = true;
      }

      graphics.setColor(color);
      return drawn;
   }

   /**
    * Draws two stacked panels at the bottom, the text in a two-row box at y 111 with a scroll bar
    * when it is longer, and the soft-key labels at y 151.
    */
   final void drawStatusLine(Graphics graphics, String text, String leftLabel, String rightLabel) {
      graphics.setClip(0, 0, 128, 160);
      graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), 0);
      graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight() - 14, 0);
      graphics.setClip(1, 111, 126, 28);
      this.drawWrappedText(graphics, text, this.textScroll, Graphics.TOP | Graphics.HCENTER, false, true);
      graphics.setClip(0, 0, 128, 160);
      // Labels are compared by reference, so only the literal "" skips one.
      if (leftLabel != "") {
         this.drawText(graphics, leftLabel, 3, 151, Graphics.VCENTER | Graphics.LEFT);
      }

      if (rightLabel != "") {
         this.drawText(graphics, rightLabel, 125, 151, Graphics.VCENTER | Graphics.RIGHT);
      }
   }

   /**
    * Draws the unspent points outside the scroll area, then the name and four skill rows inside a
    * 98-pixel clip shifted by scrollOffset, with the marker left of the row given by
    * menuSelection.
    */
   private void drawSkillEditor(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      this.drawText(graphics, this.localizedText(241), 14, 131, Graphics.TOP | Graphics.LEFT);
      this.drawText(graphics, "" + this.editPoints, 100, 131, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 24, 128, 98);
      // The translation is undone at the end so later drawing uses the normal origin.
      graphics.translate(0, -this.scrollOffset);
      this.drawText(graphics, this.playerDefault.name, 64, 24, Graphics.TOP | Graphics.HCENTER);
      if (this.menuSelection == 1) {
         graphics.drawImage(this.imgMarker, 12, 39, Graphics.TOP | Graphics.RIGHT);
      }

      this.drawText(graphics, this.localizedText(237), 14, 38, Graphics.TOP | Graphics.LEFT);
      // Weight is stored as 0 to 9 and shown as 7 to 16.
      this.drawText(graphics, "" + (this.editWeight + 7), 100, 38, Graphics.TOP | Graphics.LEFT);
      if (this.menuSelection == 2) {
         graphics.drawImage(this.imgMarker, 12, 53, Graphics.TOP | Graphics.RIGHT);
      }

      this.drawText(graphics, this.localizedText(238), 14, 52, Graphics.TOP | Graphics.LEFT);
      this.drawText(graphics, "" + this.editStrength, 100, 52, Graphics.TOP | Graphics.LEFT);
      if (this.menuSelection == 3) {
         graphics.drawImage(this.imgMarker, 12, 67, Graphics.TOP | Graphics.RIGHT);
      }

      this.drawText(graphics, this.localizedText(239), 14, 66, Graphics.TOP | Graphics.LEFT);
      this.drawText(graphics, "" + this.editControl, 100, 66, Graphics.TOP | Graphics.LEFT);
      if (this.menuSelection == 4) {
         graphics.drawImage(this.imgMarker, 12, 81, Graphics.TOP | Graphics.RIGHT);
      }

      this.drawText(graphics, this.localizedText(240), 14, 80, Graphics.TOP | Graphics.LEFT);
      this.drawText(graphics, "" + this.editSpin, 100, 80, Graphics.TOP | Graphics.LEFT);
      graphics.translate(0, this.scrollOffset);
   }

   /**
    * Draws the two soft-key labels in the bottom corners; a label of exactly " " gets no prefix.
    */
   private void drawBottomBar(Graphics graphics, String leftLabel, String rightLabel) {
      String leftPrefix = "";
      String rightPrefix = "";
      if (!leftLabel.equals(" ")) {
         leftPrefix = this.softkeyPrefixLeft;
      }

      if (!rightLabel.equals(" ")) {
         rightPrefix = this.softkeyPrefixRight;
      }

      graphics.setClip(0, 0, 128, 160);
      this.drawText(graphics, leftPrefix + leftLabel, 2, 152, Graphics.VCENTER | Graphics.LEFT);
      this.drawText(graphics, rightPrefix + rightLabel, 126, 152, Graphics.VCENTER | Graphics.RIGHT);
   }

   /**
    * Draws the soft-key labels over a single panel placed 19 pixels lower than drawStatusLine's,
    * for screens with no status text.
    */
   final void drawFooter(Graphics graphics, String leftLabel, String rightLabel) {
      graphics.drawImage(this.imgPanel, 0, 179 - this.imgPanel.getHeight(), 0);
      graphics.setClip(0, 0, 128, 160);
      if (leftLabel != "") {
         this.drawText(graphics, leftLabel, 3, 151, Graphics.VCENTER | Graphics.LEFT);
      }

      if (rightLabel != "") {
         this.drawText(graphics, rightLabel, 125, 151, Graphics.VCENTER | Graphics.RIGHT);
      }
   }

   /**
    * All large text goes through here with the same fixed extra arguments to the font.
    */
   final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      this.fontLarge.drawText(graphics, text, x, y, anchor, 0, (byte)0);
   }

   /**
    * drawState 7 shows the NPC match verdict and 8 the score card. endState 16 with endTimer
    * 65536 starts the countdown in tickGame.
    */
   private void endGame() {
      // Totals are finalised for each bowler that played before the result screen shows.
      this.bowlers[0].finishGame();
      if (!this.isSinglePlayerGame) {
         this.bowlers[1].finishGame();
      }

      this.drawState = (byte)(this.gameState == 29 ? 7 : 8);
      this.endState = 16;
      this.endTimer = 65536;
      // paint's score card sets frameIndex again before drawing each half.
      this.bowlers[0].frameIndex = 0;
   }

   // Texts from 200 on are preloaded; lower ones are read from the language file on demand.
   final String localizedText(int key) {
      try {
         if (key >= 200) {
            return this.texts[key - 200];
         }

         // A cache hit returns resolvedText without reading the file; any other low key scans the
         // file from the start.
         if (key != this.cachedTextKey) {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.langFile));
            // A key absent from the file leaves the string "null" as the result.
            this.resolvedText = "null";
            this.cachedTextKey = -1;
            // File layout: entry count, an int not used here, then count pairs of int key and UTF
            // text.
            int count = stream.readInt();
            stream.readInt();

            for(int index = 0; index < count; ++index) {
               int entryKey = stream.readInt();
               String entry = stream.readUTF();
               if (entryKey != key) {
                  continue;
               }

               // Each placeholder is replaced at its first occurrence only, using the application
               // properties and fixed key names.
               String text = replaceFirst(entry, "$VERSION$", this.midlet.getAppProperty("MIDlet-Version"));
               text = replaceFirst(text, "$NAME$", this.midlet.getAppProperty("MIDlet-Name"));
               text = replaceFirst(text, "$TYPE$", "6060");
               text = replaceFirst(text, "$LANGUAGE$", this.langCode);
               text = replaceFirst(text, "$CUSTOMKEY_ACTION$", "'5'");
               text = replaceFirst(text, "$CUSTOMKEY_RIGHT$", "'6'");
               text = replaceFirst(text, "$CUSTOMKEY_LEFT$", "'4'");
               // "@@nn" embeds the text with key nn.
               int marker;
               // Exactly two digits follow each marker: "Press @@05 now" becomes "Press " plus
               // text 5 plus " now".
               if ((marker = text.indexOf("@@")) >= 0) {
                  do {
                     // The nested call overwrites resolvedText and cachedTextKey; the joined
                     // string is assigned after it returns, and cachedTextKey is set again below.
                     this.resolvedText = text.substring(0, marker) + this.localizedText(Integer.parseInt(text.substring(marker + 2, marker + 4))) + text.substring(marker + 4);
                  } while((marker = (text = this.resolvedText).indexOf("@@", marker + 4)) >= 0);
               } else {
                  this.resolvedText = text;
               }

               this.cachedTextKey = key;
               break;
            }

            stream.close();
         }
      } catch (Exception e) {
      }

      // An exception ends the lookup early and returns resolvedText as it stands.
      return this.resolvedText;
   }

   /**
    * Width of text in the large font, as drawText draws it.
    */
   final int measureText(String text) {
      return this.fontLarge.width(text, 0);
   }

   /**
    * Handles one key press for the current screenState, then records held direction keys. Key
    * codes pair with keypad digits: -1 with 2 (up), -2 with 8 (down), -3 with 4 (left), -4 with 6
    * (right); -5, -6 and 5 confirm, and -7 mostly goes back.
    */
   private void handleKeyPress(int key) {
      int result = 0;
      switch(this.screenState) {
         case 4:
            // Any key skips the boot pictures one at a time.
            this.queueChange((byte)5, true);
            break;
         case 5:
            this.queueChange((byte)6, true);
            break;
         case 6:
            this.queueChange((byte)8, true);
            break;
         case 7:
            switch(key) {
               case -6:
               case -5:
               case KEY_NUM5:
                  // The choice is only stored; changeScreen applies it when screen 7 is left, and
                  // screen 43 asks about sound next.
                  this.pendingLanguage = (byte)this.menuMain.current.id;
                  this.queueChange((byte)43, true);
                  break;
               case -2:
               case KEY_NUM8:
                  this.menuMain.navigate(0);
                  break;
               case -1:
               case KEY_NUM2:
                  this.menuMain.navigate(1);
                  break;
               default:
                  break;
            }
            break;
         case 8:
            // Digits feed cheatBuffer: add the digit, keep the last six digits, compare, then
            // shift left. Typing 1 then 2 compares 1 and then 12; a seventh digit drops the
            // oldest.
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
               this.cheatBuffer += key - KEY_NUM0;
               if (this.cheatBuffer > 999999) {
                  this.cheatBuffer -= this.cheatBuffer / 1000000 * 1000000;
               }

               if (this.cheatBuffer == 643810) {
                  this.cheatUnlocked = !this.cheatUnlocked;
                  this.cheatBuffer = 0;
               }

               this.cheatBuffer *= 10;
            }

            // While the options submenu is current, its entries are relabelled from the settings.
            if (this.menuSettings.current.id == 12) {
               this.refreshMenuLabels();
            }

            switch(key) {
               case -7:
                  // Back climbs one level; at the top level it jumps to the first entry of the
                  // quit submenu.
                  if (this.menuSettings.current.parent.parent != null) {
                     this.menuSettings.current = this.menuSettings.current.parent;
                  } else {
                     this.menuSettings.current = this.menuSettings.root.findChild(24);
                     this.menuSettings.current = (MenuEntry)this.menuSettings.current.children.elementAt(0);
                  }
                  break;
               case -6:
               case -5:
               case KEY_NUM5:
                  result = this.menuSettings.navigate(2);
                  break;
               case -2:
               case KEY_NUM8:
                  result = this.menuSettings.navigate(0);
                  break;
               case -1:
               case KEY_NUM2:
                  result = this.menuSettings.navigate(1);
                  break;
               default:
                  break;
            }

            switch(result) {
               case 14:
                  this.queueChange((byte)14, true);
                  break;
               case 15:
                  this.queueChange((byte)15, true);
                  break;
               case 16:
                  this.queueChange((byte)16, true);
                  break;
               case 17:
                  this.queueChange((byte)17, true);
                  break;
               case 18:
                  this.queueChange((byte)18, true);
                  break;
               case 19:
                  this.queueChange((byte)19, true);
                  break;
               case 21:
                  // Sound cycles 0, 1, 3 and back to 0, skipping 2; only mode 3 plays the music.
                  this.soundManager.mode++;
                  if (this.soundManager.mode == 2) {
                     this.soundManager.mode++;
                  }

                  if (this.soundManager.mode > 3) {
                     this.soundManager.mode = 0;
                  }

                  if (this.soundManager.mode == 0) {
                     this.menuSettings.current.label = this.localizedText(207);
                     this.soundManager.stop();
                  }

                  if (this.soundManager.mode == 1) {
                     this.menuSettings.current.label = this.localizedText(208);
                     this.soundManager.stop();
                  }

                  if (this.soundManager.mode == 3) {
                     this.soundManager.play((byte)0, 1);
                     this.menuSettings.current.label = this.localizedText(209);
                  }

                  this.saveGame();
                  break;
               case 22:
                  // Tutorial and hints switch together.
                  if (this.isTutorialMode) {
                     this.isTutorialMode = false;
                     this.allowHints = false;
                     this.menuSettings.current.label = this.localizedText(254);
                  } else {
                     this.isTutorialMode = true;
                     this.allowHints = true;
                     this.menuSettings.current.label = this.localizedText(255);
                  }

                  this.saveGame();
                  break;
               case 23:
                  // The new power applies to the pin modes from the next game on.
                  if (this.isEasyPractice) {
                     this.isEasyPractice = false;
                     this.menuSettings.current.label = this.localizedText(259);
                     this.playerBonus.power = 10000;
                  } else {
                     this.isEasyPractice = true;
                     this.menuSettings.current.label = this.localizedText(260);
                     this.playerBonus.power = 32768;
                  }

                  this.saveGame();
                  break;
               case 24:
                  // Exit is queued, so run stops the sound and exits after this key has been
                  // handled.
                  this.eventQueue.addElement(new GameEvent(80, null));
                  break;
               case 27:
                  this.queueChange((byte)9, true);
                  this.enterMode(16);
                  break;
               case 29:
                  // With unspent points the editor opens first; gameState 29 makes its confirm
                  // start the career match.
                  if (this.playerDefault.skillPoints > 0) {
                     this.gameState = 29;
                     this.changeScreen((byte)33);
                     break;
                  }

                  this.queueChange((byte)9, true);
                  this.enterMode(32);
                  break;
               case 33:
                  this.queueChange((byte)33, true);
                  break;
               case 38:
                  this.queueChange((byte)9, true);
                  this.enterMode(64);
                  break;
               case 39:
                  this.queueChange((byte)39, true);
                  this.enterMode(80);
                  break;
               case 40:
                  this.queueChange((byte)40, true);
                  break;
               case 44:
                  // gameState 30 is set now so the score screens of the coming match treat it as a
                  // two-bowler game.
                  this.gameState = 30;
                  this.queueChange((byte)44, false);
                  break;
               case 45:
                  this.queueChange((byte)45, false);
                  break;
               case 46:
                  // gameState 8 makes the editor's confirm return to the menu.
                  this.gameState = 8;
                  this.queueChange((byte)33, false);
                  break;
               default:
                  break;
            }
            break;
         case 9:
            // With the cheat on, * and # are shortcuts and nothing else is done with those keys.
            if (this.cheatUnlocked && (key == KEY_POUND || key == KEY_STAR)) {
               if (key == KEY_STAR) {
                  // * shows target statistics in target mode, opens pin setup in pin mode, and
                  // otherwise adds 100 and ends the game on the score card, zeroing the opponent
                  // in two-bowler games.
                  if (this.gameState == 38) {
                     this.setScreen((byte)18);
                  } else if (this.gameState == 39) {
                     this.queueChange((byte)39, false);
                  } else {
                     this.bowlers[0].totalScore += 100;
                     this.bowlers[0].finishGame();
                     if (this.gameState == 29 || this.gameState == 30) {
                        this.bowlers[1].totalScore = 0;
                        this.bowlers[1].finishGame();
                     }

                     this.drawState = 8;
                     this.bowlers[0].subState = 32;
                     this.endState = 16;
                     this.bowlers[0].state = 1;
                     this.endTimer = 65536;
                     this.bowlers[0].frameIndex = 9;
                  }
               }

               // # adds 100 and ends the current turn while frameIndex is below 20, or in target
               // mode moves frameIndex on by one.
               if (key == KEY_POUND) {
                  if (this.gameState != 38 && this.gameState != 39) {
                     if (this.bowlers[this.currentBowler].frameIndex < 20) {
                        this.bowlers[0].totalScore += 100;
                        if (this.gameState == 29 || this.gameState == 30) {
                           this.bowlers[1].totalScore = 0;
                        }

                        this.bowlers[this.currentBowler].state = 22;
                     }

                     return;
                  }

                  if (this.gameState == 38) {
                     this.bowlers[this.currentBowler].frameIndex++;
                  }
               }

               return;
            }

            switch(this.drawState) {
               // -7 pauses; other keys go to the lane.
               case 2:
                  if (key == -7) {
                     this.queueScreen((byte)3, false);
                  }

                  this.bowlers[this.currentBowler].handleKey(key);
                  break;
               case 3:
                  if (key == -6 || key == -5 || key == KEY_NUM5) {
                     this.queueScreen((byte)2, false);
                  }

                  if (key == -7) {
                     this.queueScreen((byte)4, false);
                  }
                  break;
               case 4:
                  // -6 leaves play for the menu after the loading message; -7 returns to the pause
                  // screen.
                  if (key == -6) {
                     this.queueScreen((byte)0, true);
                     this.queueChange((byte)8, true);
                  }

                  if (key == -7) {
                     this.queueScreen((byte)3, false);
                  }
                  break;
               case 6:
                  if (key == -6 || key == -5 || key == -7) {
                     this.queueScreen((byte)0, true);
                     this.queueChange((byte)8, true);
                  }
                  break;
               case 7:
                  // Confirm pages the verdict text one row at a time until its end, then opens the
                  // score card. With 5 rows in a 28-pixel box the limit is -42: three presses
                  // scroll to -14, -28 and -42, and the fourth moves on.
                  if (key == -6 || key == -5 || key == KEY_NUM5) {
                     int scrollLimit;
                     if ((scrollLimit = this.clipHeight - this.rowTable[0] * 14) < 0) {
                        if (this.textScroll > scrollLimit) {
                           this.textScroll -= 14;
                           return;
                        }

                        this.textScroll = scrollLimit;
                     }

                     this.queueScreen((byte)8, false);
                  }
                  break;
               case 8:
                  if (key == -6 || key == -5 || key == KEY_NUM5) {
                     // After the finale or in the pin modes the card leads back to the menu;
                     // otherwise single bowlers go to statistics and two-bowler games to bowler
                     // 1's card.
                     if (this.endState != 128 && this.gameMode != 80 && this.gameMode != 64) {
                        this.queueScreen(this.gameState != 29 && this.gameState != 30 ? (byte)16 : (byte)9, false);
                        break;
                     }

                     this.queueChange((byte)8, true);
                  }
                  break;
               case 9:
                  if (key == -6 || key == -5 || key == KEY_NUM5) {
                     this.queueScreen((byte)16, false);
                  }

                  if (key == -7) {
                     this.queueScreen((byte)8, false);
                  }
                  break;
               case 16:
                  if (key == -7) {
                     // Back returns to the card shown before the statistics.
                     this.queueScreen(this.gameState != 29 && this.gameState != 30 ? (byte)8 : (byte)9, false);
                  }

                  if (key != -6 && key != -5 && key != KEY_NUM5) {
                     break;
                  }

                  // Single-bowler statistics end at the menu; two-bowler games show bowler 1's
                  // statistics next.
                  if (this.gameState != 29 && this.gameState != 30) {
                     this.queueChange((byte)8, true);
                     break;
                  }

                  this.queueScreen((byte)17, false);
                  break;
               case 17:
                  if (key == -7) {
                     this.queueScreen((byte)16, false);
                  }

                  if (key != -6 && key != -5 && key != KEY_NUM5) {
                     break;
                  }

                  // Winning against the NPC raises the level. Passing maxLevel (9) runs the finale
                  // (endState 128), resets level, cash and power, and grants 2 skill points. The
                  // endState check sends later presses to the paging branch below.
                  if (this.gameState == 29 && this.endState != 128) {
                     if (this.bowlers[0].totalScore > this.bowlers[1].totalScore) {
                        this.playerDefault.level++;
                        this.saveGame();
                     }

                     if (this.playerDefault.level > this.maxLevel) {
                        this.endState = 128;
                        this.endTimer = 0;
                        this.bowlers[0].stats.skillPoints += 2;
                        this.bowlers[0].stats.level = 1;
                        this.bowlers[1].stats.level = 1;
                        this.playerDefault.level = 1;
                        this.playerDefault.cash = 0;
                        this.playerDefault.power = 10000;
                        this.playerDefault.isPro = false;
                        this.saveGame();
                        break;
                     }

                     this.queueChange((byte)9, true);
                     this.enterMode(32);
                     break;
                  }

                  int scrollLimit;
                  // The finale text is paged the same way before returning to the menu.
                  if (this.endState == 128 && (scrollLimit = this.clipHeight - this.rowTable[0] * 14) < 0) {
                     if (this.textScroll > scrollLimit) {
                        this.textScroll -= 14;
                        break;
                     }

                     this.textScroll = scrollLimit;
                  }

                  this.queueChange((byte)8, true);
                  break;
               case 18:
                  if (key == -6 || key == -5 || key == KEY_NUM5) {
                     this.queueChange((byte)8, true);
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
            // Help pages close on back or confirm.
            if (key == -7 || key == -5 || key == KEY_NUM5) {
               this.queueChange((byte)8, true);
            }
            break;
         case 33:
            this.handleEditorKey(key);
            break;
         case 39:
            switch(key) {
               case -7:
                  this.queueChange((byte)8, true);
                  break;
               case -6:
                  // -6 finishes pin setup and returns to play with the chosen pins.
                  this.bowlers[0].startFinishing();
                  this.queueChange((byte)9, true);
                  break;
               case -5:
               case KEY_NUM5:
                  this.bowlers[this.currentBowler].active[this.selectedPin] = !this.bowlers[this.currentBowler].active[this.selectedPin];
                  break;
               case -4:
                  // The pin index steps left and right within 0 to 9.
                  this.selectedPin++;
                  if (this.selectedPin > 9) {
                     this.selectedPin = 9;
                  }
                  break;
               case -3:
                  this.selectedPin--;
                  if (this.selectedPin < 0) {
                     this.selectedPin = 0;
                  }
                  break;
               case -2:
                  // Up and down jump between the first pins of the rows 0, 1 to 2, 3 to 5 and 6 to
                  // 9; -2 moves toward pin 0 and -1 toward the back row.
                  if (this.selectedPin > 5) {
                     this.selectedPin = 3;
                  } else if (this.selectedPin > 2) {
                     this.selectedPin = 1;
                  } else if (this.selectedPin > 0) {
                     this.selectedPin = 0;
                  }
                  break;
               case -1:
                  if (this.selectedPin < 1) {
                     this.selectedPin = 1;
                  } else if (this.selectedPin < 3) {
                     this.selectedPin = 3;
                  } else if (this.selectedPin < 6) {
                     this.selectedPin = 6;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 40:
            switch(key) {
               case -6:
               case -5:
               case KEY_NUM5:
                  int scrollLimit;
                  // Only 5 and the centre key page long text; -6 goes straight to the step logic.
                  if ((key == KEY_NUM5 || key == -5) && (scrollLimit = this.clipHeight - this.rowTable[0] * 14) < 0) {
                     if (this.textScroll > scrollLimit) {
                        this.textScroll -= 14;
                        return;
                     }

                     this.textScroll = scrollLimit;
                  }

                  // While an explanation shows, confirm walks aimStep through the hint texts;
                  // moving to step 2, 4 or 5 closes the explanation so the phase can run.
                  if (this.isAimPhase) {
                     if (this.phase == 0 && this.aimStep == 0) {
                        this.aimStep = 1;
                     } else if (this.phase == 0 && this.aimStep == 1) {
                        this.isAimPhase = false;
                        this.aimStep = 2;
                     } else if (this.phase == 1 && this.aimStep == 2) {
                        this.aimStep = 3;
                     } else if (this.phase == 1 && this.aimStep == 3) {
                        this.isAimPhase = false;
                        this.aimStep = 4;
                     } else if (this.phase == 2 && this.aimStep == 4) {
                        this.isAimPhase = false;
                        this.aimStep = 5;
                     }
                     break;
                  }

                  // Outside explanations, confirm moves the phase on: 0 starts the run, 1 stops it
                  // early, 3 accepts the result and ends the explanations for good, and 4 resumes
                  // play.
                  if (this.phase == 0) {
                     this.phase = 1;
                     this.shadeLeft = 1;
                     this.shadeRight = 1;
                     if (this.allowHints) {
                        this.isAimPhase = true;
                     }
                     break;
                  }

                  if (this.phase == 1) {
                     this.phase = 2;
                     this.shadeLeft = 0;
                     this.shadeRight = 0;
                     if (this.allowHints) {
                        this.isAimPhase = true;
                     }
                     break;
                  }

                  if (this.phase == 3) {
                     if (this.allowHints) {
                        this.allowHints = false;
                        this.isAimPhase = false;
                        this.saveGame();
                     }

                     this.phase = 4;
                     break;
                  }

                  if (this.phase == 4) {
                     this.bowlers[this.currentBowler].state = 5;
                     this.queueChange((byte)9, true);
                  }
                  break;
               case -4:
               case KEY_NUM6:
                  // During the run, right raises shadeRight while shadeLeft is at 1, and otherwise
                  // first drops shadeLeft to 1: from left 3 and right 1, one press gives 1 and 1,
                  // the next 1 and 2. Left mirrors it; both stop at 5.
                  if (this.phase == 1) {
                     this.isAutoPlay = false;
                     if (this.shadeLeft == 1) {
                        ++this.shadeRight;
                     }

                     this.shadeLeft = 1;
                     if (this.shadeRight > 5) {
                        this.shadeRight = 5;
                     }
                  }
                  break;
               case -3:
               case KEY_NUM4:
                  if (this.phase == 1) {
                     this.isAutoPlay = false;
                     if (this.shadeRight == 1) {
                        ++this.shadeLeft;
                     }

                     this.shadeRight = 1;
                     if (this.shadeLeft > 5) {
                        this.shadeLeft = 5;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 41:
            if (key != -6 && key != -5 && key != KEY_NUM5) {
               if (key == -7) {
                  // Back on the frame summary goes to the power message, unless power is at or
                  // below powerLow with hints on, which sends the player to training with
                  // explanations.
                  if (this.playerDefault.power > this.powerLow || !this.allowHints) {
                     this.queueChange((byte)42, true);
                  } else {
                     this.isAimPhase = true;
                     this.queueChange((byte)40, true);
                  }
               }
               break;
            }

            int scrollLimit41;
            if ((key == KEY_NUM5 || key == -5) && (scrollLimit41 = this.clipHeight - this.rowTable[0] * 14) < 0) {
               if (this.textScroll > scrollLimit41) {
                  this.textScroll -= 14;
                  return;
               }

               this.textScroll = scrollLimit41;
            }

            // Confirm returns to play at once; state 5 releases the lane held at 24.
            this.queueChange((byte)9, false);
            this.bowlers[this.currentBowler].state = 5;
            break;
         case 42:
            if (key != -6 && key != -5 && key != KEY_NUM5) {
               break;
            }

            int scrollLimit42;
            if ((key == KEY_NUM5 || key == -5) && (scrollLimit42 = this.clipHeight - this.rowTable[0] * 14) < 0) {
               if (this.textScroll > scrollLimit42) {
                  this.textScroll -= 14;
                  return;
               }

               this.textScroll = scrollLimit42;
            }

            // Above powerLow play resumes; otherwise training opens.
            if (this.playerDefault.power > this.powerLow) {
               this.queueChange((byte)9, true);
               this.bowlers[this.currentBowler].state = 5;
               break;
            }

            this.queueChange((byte)40, false);
            break;
         case 43:
            boolean chosen = true;
            // -7 turns sound off and confirm turns music on; the answer is saved and screen 3 then
            // loads the game.
            switch(key) {
               case -7:
                  this.soundSelection = 0;
                  break;
               case -6:
               case -5:
               case KEY_NUM5:
                  this.soundSelection = 3;
                  break;
               default:
                  chosen = false;
                  break;
            }

            if (chosen) {
               this.saveGame();
               this.queueChange((byte)3, true);
            }
            break;
         case 44:
            switch(key) {
               case -7:
                  this.changeScreen((byte)8);
                  break;
               case -6:
               case -5:
               case KEY_NUM5:
                  this.queueChange((byte)30, true);
                  break;
               case -4:
               case KEY_NUM6:
                  // The two character slots 0..9 wrap and never match. Moving firstSlot onto
                  // secondSlot puts secondSlot where firstSlot was, and moving secondSlot onto
                  // firstSlot skips past it.
                  if (!this.isSecondSlot) {
                     ++this.firstSlot;
                     if (this.firstSlot > 9) {
                        this.firstSlot = 0;
                     }

                     if (this.firstSlot == this.secondSlot) {
                        --this.secondSlot;
                        if (this.secondSlot < 0) {
                           this.secondSlot = 9;
                        }
                     }
                     break;
                  }

                  ++this.secondSlot;
                  if (this.secondSlot > 9) {
                     this.secondSlot = 0;
                  }

                  if (this.firstSlot == this.secondSlot) {
                     ++this.secondSlot;
                     if (this.secondSlot > 9) {
                        this.secondSlot = 0;
                     }
                  }
                  break;
               case -3:
               case KEY_NUM4:
                  if (!this.isSecondSlot) {
                     --this.firstSlot;
                     if (this.firstSlot < 0) {
                        this.firstSlot = 9;
                     }

                     if (this.firstSlot == this.secondSlot) {
                        ++this.secondSlot;
                        if (this.secondSlot > 9) {
                           this.secondSlot = 0;
                        }
                     }
                     break;
                  }

                  --this.secondSlot;
                  if (this.secondSlot < 0) {
                     this.secondSlot = 9;
                  }

                  if (this.firstSlot == this.secondSlot) {
                     --this.secondSlot;
                     if (this.secondSlot < 0) {
                        this.secondSlot = 9;
                     }
                  }
                  break;
               case -2:
               case -1:
               case KEY_NUM2:
               case KEY_NUM8:
                  this.isSecondSlot = !this.isSecondSlot;
                  break;
               default:
                  break;
            }
            break;
         case 45:
            if (key == -6 || key == -5 || key == KEY_NUM5) {
               // Confirm resets the profile; any key, confirmed or not, returns to the menu one
               // level up.
               this.playerDefault.reset();
               this.saveGame();
            }

            this.menuSettings.current = this.menuSettings.current.parent;
            this.queueChange((byte)8, false);
            break;
         default:
            break;
      }

      // Held flags are set after the screen's own handling, for scrollText on later ticks.
      if (key == -3 || key == KEY_NUM4) {
         this.keyLeftHeld = true;
      }

      if (key == -4 || key == KEY_NUM6) {
         this.keyRightHeld = true;
      }

      if (key == -1 || key == KEY_NUM2) {
         this.keyUpHeld = true;
      }

      if (key == -2 || key == KEY_NUM8) {
         this.keyDownHeld = true;
      }
   }

   /**
    * Clears the held flag of a released direction key; other keys are ignored.
    */
   private void handleKeyRelease(int key) {
      if (key == -3 || key == KEY_NUM4) {
         this.keyLeftHeld = false;
      }

      if (key == -4 || key == KEY_NUM6) {
         this.keyRightHeld = false;
      }

      if (key == -1 || key == KEY_NUM2) {
         this.keyUpHeld = false;
      }

      if (key == -2 || key == KEY_NUM8) {
         this.keyDownHeld = false;
      }
   }

   /**
    * When the canvas is hidden, active play is paused and sound stops; soundManager is null until
    * initGameState has run.
    */
   public final void hideNotify() {
      if (this.drawState == 2) {
         this.queueScreen((byte)3, false);
      }

      if (this.soundManager != null) {
         this.soundManager.stop();
      }
   }

   // Position of the first word separator in [from, to), or -1.
   private static int indexOfSeparator(String text, int from, int to) {
      for(int index = from; index < to; ++index) {
         for(int separator = 0; separator < separators.length; ++separator) {
            if (separators[separator] == text.charAt(index)) {
               return index;
            }
         }
      }

      return -1;
   }

   /**
    * Key callbacks only queue events; run handles them in arrival order between ticks on its own
    * thread.
    */
   public final void keyPressed(int key) {
      this.eventQueue.addElement(new GameEvent(48, new Integer(key)));
   }

   public final void keyReleased(int key) {
      this.eventQueue.addElement(new GameEvent(64, new Integer(key)));
   }

   /**
    * Skill editor. editPoints is the pool of unspent points, at most 8. Weight moves freely in
    * 0..9 and is shown plus 7. Strength, control and spin cost one point per step up to 9 and
    * refund one per step down, never going below their values on entry (minStrength, minControl,
    * minSpin).
    */
   private void handleEditorKey(int key) {
      switch(key) {
         case -7:
            this.changeScreen((byte)8);
            return;
         case -6:
         case -5:
         case KEY_NUM5:
            // Confirm stores the edited values and saves; from the menu (gameState 8) it returns
            // there, otherwise it starts the career match.
            this.setPlayerSkills(this.editWeight, this.editStrength, this.editControl, this.editSpin, this.editPoints);
            this.saveGame();
            if (this.gameState == 8) {
               this.changeScreen((byte)8);
               return;
            }

            this.queueChange((byte)9, true);
            this.enterMode(32);
            return;
         case -2:
         case KEY_NUM8:
            ++this.menuSelection;
            if (this.menuSelection > 4) {
               this.menuSelection = 4;
            }
            break;
         case -1:
         case KEY_NUM2:
            --this.menuSelection;
            if (this.menuSelection < 1) {
               this.menuSelection = 1;
            }
            break;
         default:
            switch(this.menuSelection) {
               case 1:
                  if ((key == -3 || key == KEY_NUM4) && this.editWeight > 0) {
                     --this.editWeight;
                  }

                  if ((key == -4 || key == KEY_NUM6) && this.editWeight < 9) {
                     ++this.editWeight;
                  }
                  break;
               case 2:
                  // With 2 points, strength 5 and minStrength 5: right gives strength 6 and 1
                  // point, left gives back 5 and 2 points, and a further left is refused.
                  if ((key == -3 || key == KEY_NUM4) && this.editPoints < 8 && this.editStrength > this.minStrength) {
                     --this.editStrength;
                     ++this.editPoints;
                  }

                  if ((key == -4 || key == KEY_NUM6) && this.editPoints > 0 && this.editStrength < 9) {
                     ++this.editStrength;
                     --this.editPoints;
                  }
                  break;
               case 3:
                  if ((key == -3 || key == KEY_NUM4) && this.editPoints < 8 && this.editControl > this.minControl) {
                     --this.editControl;
                     ++this.editPoints;
                  }

                  if ((key == -4 || key == KEY_NUM6) && this.editPoints > 0 && this.editControl < 9) {
                     ++this.editControl;
                     --this.editPoints;
                  }
                  break;
               case 4:
                  if ((key == -3 || key == KEY_NUM4) && this.editPoints < 8 && this.editSpin > this.minSpin) {
                     --this.editSpin;
                     ++this.editPoints;
                  }

                  if ((key == -4 || key == KEY_NUM6) && this.editPoints > 0 && this.editSpin < 9) {
                     ++this.editSpin;
                     --this.editPoints;
                  }
                  break;
               default:
                  break;
            }
            break;
      }
   }

   /**
    * Reads the fields in the order savePlayerRecord writes them; Java evaluates the call's
    * arguments left to right, so power, cash and the pro flag are read last, in that order.
    */
   private void loadPlayerRecord(SaveStream save) {
      String name = save.readString(save.readInt());
      int weight = save.readInt();
      int strength = save.readInt();
      int control = save.readInt();
      int spin = save.readInt();
      int gamesPlayed = save.readInt();
      int splitTotal = save.readInt();
      int highScore = save.readInt();
      int strikeTotal = save.readInt();
      int spareTotal = save.readInt();
      int skillPoints = save.readInt();
      int slot = save.readInt();
      int level = save.readInt();
      this.setPlayerState(name, weight, strength, control, spin, gamesPlayed, splitTotal, highScore, strikeTotal, spareTotal, skillPoints, save.readInt(), slot, level, save.readInt(), save.readBoolean());
   }

   /**
    * Save layout: marker byte 75, language byte, then the tutorial, hints and easy-practice flags,
    * then the player record. An empty store or a wrong marker leaves all defaults in place.
    */
   private void loadSave() {
      if (this.saveFile.available() > 0) {
         // 75 marks a valid save record.
         if (75 != this.saveFile.readByte()) {
            return;
         }

         this.languageIndex = this.saveFile.readByte();
         this.pendingLanguage = this.languageIndex;
         this.isTutorialMode = this.saveFile.readBoolean();
         this.allowHints = this.saveFile.readBoolean();
         this.isEasyPractice = this.saveFile.readBoolean();
         this.loadPlayerRecord(this.saveFile);
      }

      this.saveFile.close();
   }

   /**
    * Reads the language file: entry count, highest key, then key and UTF text pairs. Only keys
    * from 200 up are kept, at index key - 200, with $CUSTOMKEY_ACTION$ filled in. A highest key of
    * 271 sizes texts to 72 entries; the array grows but never shrinks, and old entries are copied
    * over.
    */
   private void loadTexts(DataInputStream stream) {
      try {
         int count = stream.readInt();
         int maxKey = stream.readInt();
         if (maxKey - 200 + 1 > this.texts.length) {
            String[] previous = this.texts;
            this.texts = new String[maxKey - 200 + 1];
            System.arraycopy(previous, 0, this.texts, 0, previous.length);
         }

         for(int index = 0; index < count; ++index) {
            int key = stream.readInt();
            String text = replaceFirst(stream.readUTF(), "$CUSTOMKEY_ACTION$", "'5'");
            if (key >= 200) {
               this.texts[key - 200] = text;
            }

            System.gc();
         }

         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Writes the editor's values into the profile and always returns true.
    */
   private boolean setPlayerSkills(int weight, int strength, int control, int spin, int skillPoints) {
      this.playerDefault.weight = weight;
      this.playerDefault.strength = strength;
      this.playerDefault.control = control;
      this.playerDefault.spin = spin;
      this.playerDefault.skillPoints = skillPoints;
      return true;
   }

   /**
    * Sets gameMode and prepares the lanes: 16 practice, 32 career match against the NPC, 48 two
    * players, 64 target pins, 80 pin setup. Each case picks gameState, the bowler count, each
    * lane's profile and character slot, then starts a new game.
    */
   private void enterMode(int mode) {
      this.gameMode = mode;
      switch(this.gameMode) {
         case 16:
            this.gameState = 27;
            this.isSinglePlayerGame = true;
            this.isCareerMatch = false;
            this.isPinPractice = false;
            this.currentBowler = 0;
            this.firstSlot = 0;
            this.bowlers[0].attract = false;
            this.bowlers[0].setStats(this.playerPractice);
            this.bowlers[0].stats.slot = 0;
            this.bowlers[0].newGame();
            return;
         case 32:
            this.gameState = 29;
            this.isSinglePlayerGame = false;
            this.isCareerMatch = true;
            this.isPinPractice = false;
            this.currentBowler = 0;
            this.firstSlot = 0;
            this.bowlers[0].attract = false;
            this.bowlers[0].setStats(this.playerDefault);
            this.bowlers[0].stats.slot = 0;
            // The opponent's character follows the career level, so level 3 plays the character in
            // slot 3.
            this.secondSlot = this.bowlers[0].stats.level;
            // Each career match starts the lane at power 10000.
            this.bowlers[0].stats.power = 10000;
            this.bowlers[0].newGame();
            this.bowlers[1].attract = true;
            this.bowlers[1].setStats(this.npcState);
            this.bowlers[1].stats.slot = this.secondSlot;
            this.bowlers[1].newGame();
            return;
         case 48:
            this.gameState = 30;
            this.isSinglePlayerGame = false;
            this.isCareerMatch = false;
            this.isPinPractice = false;
            this.currentBowler = 0;
            this.bowlers[0].attract = false;
            this.bowlers[0].setStats(this.playerPractice);
            this.bowlers[0].stats.slot = this.firstSlot;
            this.bowlers[0].newGame();
            this.bowlers[1].attract = false;
            this.bowlers[1].setStats(this.bowlState);
            this.bowlers[1].stats.slot = this.secondSlot;
            this.bowlers[1].newGame();
            return;
         case 64:
            this.gameState = 38;
            this.isSinglePlayerGame = true;
            this.isCareerMatch = false;
            this.isPinPractice = true;
            this.currentBowler = 0;
            this.firstSlot = 0;
            this.bowlers[0].attract = false;
            this.bowlers[0].setStats(this.playerBonus);
            this.bowlers[0].stats.slot = 0;
            this.bowlers[0].newGame();

            // All targets stand again and each index gets its value; values repeat, so
            // handleKeyScore marks equal values in index order.
            for(int index = 0; index < 21; ++index) {
               this.pinsKnocked[index] = false;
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
            this.gameState = 39;
            this.isSinglePlayerGame = true;
            this.isCareerMatch = false;
            this.isPinPractice = true;
            this.currentBowler = 0;
            this.firstSlot = 0;
            this.bowlers[0].attract = false;
            this.bowlers[0].setStats(this.playerBonus);
            this.bowlers[0].stats.slot = 0;
            // The setup lane starts in finishing mode with 10 pins counted and a round already
            // started.
            this.bowlers[0].finishing = true;
            this.bowlers[0].activeCount = 10;
            this.selectedPin = 0;
            this.bowlers[0].newGame();
            this.bowlers[0].startRound(false, false);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the current screen and is synchronized with tick. While needsRedraw is set it draws
    * only the loading message in the pending language, then clears isPaintPending so tick may go
    * on.
    */
   public final synchronized void paint(Graphics graphics) {
      if (this.needsRedraw) {
         String loadingText = this.pendingLanguage == 1 ? "l\u00e4dt..."
            : this.pendingLanguage == 2 ? "chargement..."
            : this.pendingLanguage == 3 ? "cargando..."
            : this.pendingLanguage == 4 ? "a carregar..."
            : this.pendingLanguage == 5 ? "caricamento in corso..."
            : this.pendingLanguage == 6 ? "bezig met laden..."
            : this.pendingLanguage == 7 ? "na\u010d\u00edt\u00e1n\u00ed..."
            : this.pendingLanguage == 8 ? "\u0142adowanie..." : this.pendingLanguage == 9 ? "y\u00fckleniyor..." : "loading...";
         switch(this.screenState) {
            case 2:
               graphics.setClip(0, 0, 128, 160);
               graphics.setColor(1);
               graphics.fillRect(0, 0, 128, 160);
               if (this.imgSplash != null) {
                  graphics.drawImage(this.imgSplash, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
               }
               break;
            // Screen 3 blanks the screen and falls through to the message.
            case 3:
               graphics.setClip(0, 0, 128, 160);
               graphics.setColor(1);
               graphics.fillRect(0, 0, 128, 160);
            default:
               this.drawMessage(graphics, loadingText);
               break;
         }

         this.isPaintPending = false;
         return;
      }

      // The playing lane covers the whole screen, so only other draw states need the black
      // background.
      if (this.drawState != 2) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(1);
         graphics.fillRect(0, 0, 128, 160);
      }

      switch(this.screenState) {
         case 2:
            if (this.imgSplash != null) {
               graphics.drawImage(this.imgSplash, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.drawBottomBar(graphics, " ", " ");
            return;
         case 3:
            this.drawText(graphics, this.localizedText(223), 3, 146, Graphics.TOP | Graphics.LEFT);
            this.drawBottomBar(graphics, " ", " ");
            return;
         case 4:
            if (this.imgLoadB != null) {
               graphics.drawImage(this.imgLoadB, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.drawBottomBar(graphics, " ", " ");
            return;
         case 5:
            if (this.imgLoadA != null) {
               graphics.drawImage(this.imgLoadA, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.drawBottomBar(graphics, " ", " ");
            return;
         case 6:
            if (this.imgSpinner != null) {
               graphics.drawImage(this.imgSpinner, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }

            this.drawBottomBar(graphics, " ", " ");
            return;
         case 7:
            this.menuMain.paint(graphics, true);
            if (this.menuMain.current.parent.parent != null) {
               this.drawBottomBar(graphics, this.localizedText(229), " ");
               return;
            }

            this.drawBottomBar(graphics, this.localizedText(229), " ");
            return;
         case 8:
            this.drawMenuBackground(graphics);
            graphics.setClip(0, 0, 128, 160);
            // A corner 'C' shows that the cheat is on.
            if (this.cheatUnlocked) {
               this.drawText(graphics, "C", 128, 0, Graphics.TOP | Graphics.RIGHT);
            }

            this.menuSettings.paint(graphics, false);
            if (this.menuSettings.current.parent.parent != null) {
               this.drawBottomBar(graphics, this.localizedText(229), this.localizedText(213));
               return;
            }

            this.drawBottomBar(graphics, this.localizedText(229), this.localizedText(206));
            return;
         case 9:
            int playerSlot = this.bowlers[0].stats.slot;
            int opponentSlot = 0;
            if (!this.isSinglePlayerGame) {
               opponentSlot = this.bowlers[1].stats.slot;
            }

            switch(this.drawState) {
               case 0:
                  return;
               case 1:
                  this.drawLane(graphics);
                  // The first frame after entering play switches straight to normal play.
                  this.queueScreen((byte)2, false);
                  return;
               case 2:
                  this.drawLane(graphics);
                  return;
               case 3:
                  this.drawLane(graphics);
                  graphics.setClip(0, 0, 128, 160);
                  this.drawStatusLine(graphics, this.localizedText(212), this.localizedText(220), this.localizedText(270));
                  return;
               case 4:
                  this.drawLane(graphics);
                  graphics.setClip(0, 0, 128, 160);
                  this.drawStatusLine(graphics, this.localizedText(218), this.localizedText(210), this.localizedText(211));
                  return;
               case 6:
                  this.drawLane(graphics);
                  this.drawText(graphics, this.localizedText(224), 64, 80, Graphics.TOP | Graphics.HCENTER);
                  this.drawBottomBar(graphics, this.localizedText(220), " ");
                  return;
               case 7:
                  this.bowlers[1].paint(graphics);
                  // The verdict shows the character of the current level and its text: key 106 +
                  // 10 × (level - 1) for a loss, one more otherwise, so a loss at level 3 uses
                  // 126.
                  int level = this.bowlers[0].stats.level;
                  if (this.imgCharacters[level] != null) {
                     graphics.setClip(0, 0, 128, 160);
                     graphics.drawImage(this.imgCharacters[level], 64, 146 - this.imgPanel.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                  }

                  if (this.bowlers[0].totalScore < this.bowlers[1].totalScore) {
                     this.drawStatusLine(graphics, this.localizedText(106 + (this.bowlers[0].stats.level - 1) * 10), this.localizedText(220), "");
                     return;
                  }

                  this.drawStatusLine(graphics, this.localizedText(107 + (this.bowlers[0].stats.level - 1) * 10), this.localizedText(220), "");
                  return;
               case 8:
                  this.bowlers[0].paint(graphics);
                  graphics.setClip(0, 0, 128, 160);
                  graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  if (this.isSinglePlayerGame) {
                     // drawScoreboard reads frameIndex, so it is set before each call and left at
                     // 9. The translations -21, -35 and +56 sum to 0, restoring the origin.
                     graphics.translate(0, -21);
                     this.bowlers[0].frameIndex = 20;
                     this.bowlers[0].drawScoreboard(graphics, 0);
                     graphics.translate(0, -35);
                     this.bowlers[0].frameIndex = 9;
                     this.bowlers[0].drawScoreboard(graphics, 0);
                     graphics.translate(0, 56);
                  } else {
                     graphics.translate(0, -21);
                     this.bowlers[0].frameIndex = 20;
                     this.bowlers[0].drawScoreboard(graphics, 0);
                     graphics.translate(0, -35);
                     this.bowlers[0].frameIndex = 9;
                     this.bowlers[0].drawScoreboard(graphics, 0);
                     graphics.translate(0, 56);
                     if (this.imgCharacterIcons[playerSlot] != null) {
                        graphics.drawImage(this.imgCharacterIcons[playerSlot], 126, 104 - this.imgPanel.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                     }
                  }

                  graphics.setClip(0, 0, 128, 160);
                  this.drawText(graphics, this.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
                  return;
               case 9:
                  this.bowlers[0].paint(graphics);
                  graphics.setClip(0, 0, 128, 160);
                  graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.translate(0, -21);
                  // Bowler 1's card uses the same two-call sequence as bowler 0's.
                  this.bowlers[1].frameIndex = 20;
                  this.bowlers[1].drawScoreboard(graphics, 0);
                  graphics.translate(0, -35);
                  this.bowlers[1].frameIndex = 9;
                  this.bowlers[1].drawScoreboard(graphics, 0);
                  graphics.translate(0, 56);
                  if (this.imgCharacterIcons[opponentSlot] != null) {
                     graphics.drawImage(this.imgCharacterIcons[opponentSlot], 126, 104 - this.imgPanel.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                  }

                  graphics.setClip(0, 0, 128, 160);
                  this.drawText(graphics, this.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
                  this.drawText(graphics, this.localizedText(213), 125, 146, Graphics.TOP | Graphics.RIGHT);
                  return;
               case 16:
                  this.bowlers[0].paint(graphics);
                  // In the finale the three scoring pictures rise from below the screen as
                  // endTimer grows; they are skipped when text 258 reads "cz" or "es".
                  if (this.endState == 128) {
                     if (!this.localizedText(258).equals("cz") && !this.localizedText(258).equals("es")) {
                        graphics.drawImage(this.imgSplit, 64, 160 - (this.endTimer >> 16), Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(this.imgSpare, 64, 160 + this.imgSpare.getHeight() * 2 - (this.endTimer >> 16), Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(this.imgStrike, 64, 160 + this.imgSpare.getHeight() * 2 + this.imgStrike.getHeight() * 2 - (this.endTimer >> 16), Graphics.TOP | Graphics.HCENTER);
                     }

                     this.drawStatusLine(graphics, this.localizedText(15), this.localizedText(220), "");
                     return;
                  }

                  graphics.setClip(0, 0, 128, 160);
                  graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.setColor(5335418);
                  if (this.isSinglePlayerGame) {
                     graphics.drawImage(this.imgPanel, 0, 139 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(this.imgPanel, 0, 104 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                     // Statistics sit in a 70-pixel box and scroll with textScroll.
                     graphics.setClip(7, 107 - this.imgPanel.getHeight(), 118, 70);
                     this.drawWrappedText(graphics, this.statusTextA, this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
                  } else {
                     graphics.drawImage(this.imgPanel, 0, 139 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage(this.imgPanel, 0, 104 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                     if (this.imgCharacterIcons[playerSlot] != null) {
                        graphics.drawImage(this.imgCharacterIcons[playerSlot], 126, 104 - this.imgPanel.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                     }

                     graphics.setClip(7, 107 - this.imgPanel.getHeight(), 118, 70);
                     this.drawWrappedText(graphics, this.statusTextA, this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
                  }

                  graphics.setClip(0, 0, 128, 160);
                  this.drawText(graphics, this.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
                  this.drawText(graphics, this.localizedText(213), 125, 146, Graphics.TOP | Graphics.RIGHT);
                  return;
               case 17:
                  this.bowlers[0].paint(graphics);
                  if (this.endState == 128) {
                     if (!this.localizedText(258).equals("cz") && !this.localizedText(258).equals("es")) {
                        graphics.drawImage(this.imgSplit, 64, 160 - (this.endTimer >> 16), Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(this.imgSpare, 64, 160 + this.imgSpare.getHeight() * 2 - (this.endTimer >> 16), Graphics.TOP | Graphics.HCENTER);
                        graphics.drawImage(this.imgStrike, 64, 160 + this.imgSpare.getHeight() * 2 + this.imgStrike.getHeight() * 2 - (this.endTimer >> 16), Graphics.TOP | Graphics.HCENTER);
                     }

                     this.drawStatusLine(graphics, this.localizedText(15), this.localizedText(220), "");
                     return;
                  }

                  graphics.setClip(0, 0, 128, 160);
                  graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.setColor(5335418);
                  graphics.drawImage(this.imgPanel, 0, 139 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.drawImage(this.imgPanel, 0, 104 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  if (this.imgCharacterIcons[opponentSlot] != null) {
                     graphics.drawImage(this.imgCharacterIcons[opponentSlot], 126, 104 - this.imgPanel.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                  }

                  graphics.setClip(7, 107 - this.imgPanel.getHeight(), 118, 70);
                  this.drawWrappedText(graphics, this.statusTextB, this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
                  graphics.setClip(0, 0, 128, 160);
                  this.drawText(graphics, this.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
                  this.drawText(graphics, this.localizedText(213), 125, 146, Graphics.TOP | Graphics.RIGHT);
                  return;
               case 18:
                  this.bowlers[0].paint(graphics);
                  graphics.setClip(0, 0, 128, 160);
                  graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), 0);
                  graphics.drawImage(this.imgPanel, 0, 130 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(6, 97, 122, 42);
                  this.drawWrappedText(graphics, this.statusTextA, this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
                  graphics.setClip(0, 0, 128, 160);
                  this.drawText(graphics, this.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
                  return;
               default:
                  return;
            }
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(this.imgTop, 64, 3, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(5, 57, 118, 84);
            if (this.screenState == 14) {
               this.drawWrappedText(graphics, this.localizedText(0), this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
            }

            if (this.screenState == 15) {
               this.drawWrappedText(graphics, this.localizedText(1), this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
            }

            if (this.screenState == 16) {
               this.drawWrappedText(graphics, this.localizedText(2), this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
            }

            if (this.screenState == 17) {
               this.drawWrappedText(graphics, this.localizedText(3), this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
            }

            if (this.screenState == 18) {
               this.drawWrappedText(graphics, this.localizedText(22), this.textScroll, Graphics.TOP | Graphics.LEFT, false, true);
            }

            this.drawBottomBar(graphics, " ", this.localizedText(213));
            return;
         case 19:
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(this.imgTop, 64, 3, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(5, 57, 118, 84);
            this.drawWrappedText(graphics, this.localizedText(4), this.textScroll, Graphics.TOP | Graphics.HCENTER, false, true);
            this.drawBottomBar(graphics, " ", this.localizedText(213));
            return;
         case 33:
            this.drawSkillEditor(graphics);
            this.drawBottomBar(graphics, this.localizedText(219), this.localizedText(213));
            return;
         case 39:
            graphics.setClip(0, 0, 128, 160);

            // Enough floor tiles to cover 160 pixels, plus one.
            for(int row = 0; row < 160 / this.imgLaneFloor.getHeight() + 1; ++row) {
               graphics.drawImage(this.imgLaneFloor, 0, row * this.imgLaneFloor.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            for(int pin = 0; pin < 10; ++pin) {
               if (this.bowlers[this.currentBowler].active[pin]) {
                  // Pins are drawn standing or down according to active[], highlighted when
                  // selected, at positions stored as 16.16 pairs.
                  graphics.drawImage(this.selectedPin == pin ? this.imgPinHit : this.imgPinUp, this.bowlers[this.currentBowler].positions[pin * 2] >> 16, this.bowlers[this.currentBowler].positions[pin * 2 + 1] >> 16, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  graphics.drawImage(this.selectedPin == pin ? this.imgPinDownHit : this.imgPinDown, this.bowlers[this.currentBowler].positions[pin * 2] >> 16, this.bowlers[this.currentBowler].positions[pin * 2 + 1] >> 16, Graphics.HCENTER | Graphics.VCENTER);
               }
            }

            this.drawBottomBar(graphics, this.localizedText(219), this.localizedText(213));
            return;
         case 40:
            this.drawStatusBar(graphics);
            // Hints replace the result text while an explanation is open.
            if (this.allowHints && this.isAimPhase) {
               this.drawHint(graphics);
               return;
            }

            if (this.phase == 3) {
               this.drawStatusLine(graphics, this.localizedText(this.messageIndex), this.localizedText(220), "");
               return;
            }

            this.drawFooter(graphics, this.localizedText(220), "");
            return;
         case 41:
            this.drawLane(graphics);
            int[] totals = new int[] {0, 0};
            String mark = "";
            String[][] marks = new String[][] {{"", ""}, {"", ""}};
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(this.imgPanel, 0, 160 - this.imgPanel.getHeight(), 0);
            graphics.drawImage(this.imgPanel, 0, 147 - this.imgPanel.getHeight(), Graphics.TOP | Graphics.LEFT);
            this.drawText(graphics, this.localizedText(220), 3, 146, Graphics.TOP | Graphics.LEFT);
            this.drawText(graphics, this.localizedText(216), 125, 146, Graphics.TOP | Graphics.RIGHT);

            // Builds the marks of the last frame: X strike, / spare, - miss.
            for(int player = 0; player < 2; ++player) {
               int[] rolls = this.bowlers[player].frameScores;
               // Rolls 7 and 3 show "7" and "/"; 10 then 0 keep "X" and leave the second box
               // blank; 0 and 0 show "-" twice.
               for(int roll = 0; roll < this.bowlers[player].frameIndex; ++roll) {
                  totals[player] += rolls[roll];
                  if (rolls[roll] == 10 && roll % 2 == 0) {
                     mark = "X";
                  } else if (roll % 2 == 1 && rolls[roll] + rolls[roll - 1] >= 10 && rolls[roll - 1] < 10) {
                     mark = "/";
                  } else if (!(roll == 0 && rolls[roll] == 0) && (roll <= 0 || rolls[roll] != 0 || rolls[roll - 1] == 10 && (roll - 1) % 2 == 0)) {
                     if (roll > 0) {
                        if (rolls[roll - 1] != 10 || (roll - 1) % 2 != 0) {
                           mark = "" + rolls[roll];
                        }
                     } else {
                        mark = "" + rolls[roll];
                     }
                  } else {
                     mark = "-";
                  }

                  // In the last frame (rolls from 18 on) any 10 counts as a strike.
                  if (roll >= 18 && rolls[roll] == 10) {
                     mark = "X";
                  }

                  if (roll % 2 == 0) {
                     marks[player][0] = mark;
                  } else if (mark == "X") {
                     marks[player][1] = "";
                  } else {
                     marks[player][1] = mark;
                  }
               }
            }

            graphics.setClip(0, 0, 128, 160);
            this.drawText(graphics, this.localizedText(265), 64, 139, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(15133420);
            // Each score box is 22 pixels square, split into two marks above and the running total
            // below.
            graphics.drawRect(3, 117, 22, 22);
            graphics.drawLine(14, 117, 14, 128);
            graphics.drawLine(14, 128, 25, 128);
            this.fontSmall.drawText(graphics, marks[0][0], 8, 123, Graphics.HCENTER | Graphics.VCENTER, 1, (byte)0);
            this.fontSmall.drawText(graphics, marks[0][1], 19, 123, Graphics.HCENTER | Graphics.VCENTER, 1, (byte)0);
            this.fontSmall.drawText(graphics, "" + totals[0], 14, 134, Graphics.HCENTER | Graphics.VCENTER, 1, (byte)0);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(15133420);
            graphics.drawRect(102, 117, 22, 22);
            graphics.drawLine(113, 117, 113, 128);
            graphics.drawLine(113, 128, 124, 128);
            this.fontSmall.drawText(graphics, marks[1][0], 108, 123, Graphics.HCENTER | Graphics.VCENTER, 1, (byte)0);
            this.fontSmall.drawText(graphics, marks[1][1], 119, 123, Graphics.HCENTER | Graphics.VCENTER, 1, (byte)0);
            this.fontSmall.drawText(graphics, "" + totals[1], 113, 134, Graphics.HCENTER | Graphics.VCENTER, 1, (byte)0);
            graphics.setClip(0, 0, 128, 160);
            return;
         case 42:
            this.drawStatusBar(graphics);
            this.drawStatusLine(graphics, this.localizedText(this.messageIndex), this.localizedText(220), "");
            return;
         case 43:
            graphics.setClip(5, 66, 118, 42);
            this.drawWrappedText(graphics, this.localizedText(203), this.textScroll, Graphics.TOP | Graphics.HCENTER, false, true);
            this.drawBottomBar(graphics, this.localizedText(210), this.localizedText(211));
            return;
         case 44:
            // The two slot icons are shown with a highlight frame around the slot being changed.
            Image first = this.imgCharacterIcons[this.firstSlot];
            Image second = this.imgCharacterIcons[this.secondSlot];
            graphics.setClip(0, 0, 128, 160);
            this.drawText(graphics, this.localizedText(271) + " 1", 64, 15, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(first, 64, 38, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(268435454);
            graphics.drawRect(64 - (first.getWidth() >> 1) - 1, 38 - (first.getHeight() >> 1) - 1, first.getWidth() + 1, first.getHeight() + 1);
            if (!this.isSecondSlot) {
               graphics.setColor(16711169);
               graphics.drawRect(64 - (first.getWidth() >> 1) - 2, 38 - (first.getHeight() >> 1) - 2, first.getWidth() + 3, first.getHeight() + 3);
            }

            // Each cursor picture is clipped to half its width, the left half at x 44 and the
            // right half at x 84, so the halves flank the icon.
            graphics.setClip(44 - (this.imgCursor.getWidth() >> 1), 38 - (this.imgCursor.getHeight() >> 1), this.imgCursor.getWidth() >> 1, this.imgCursor.getHeight());
            graphics.drawImage(this.imgCursor, 44, 38, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(84, 38 - (this.imgCursor.getHeight() >> 1), this.imgCursor.getWidth() >> 1, this.imgCursor.getHeight());
            graphics.drawImage(this.imgCursor, 84, 38, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(0, 0, 128, 160);
            this.drawText(graphics, this.localizedText(271) + " 2", 64, 68, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(second, 64, 91, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(268435454);
            graphics.drawRect(64 - (second.getWidth() >> 1) - 1, 91 - (second.getHeight() >> 1) - 1, second.getWidth() + 1, second.getHeight() + 1);
            if (this.isSecondSlot) {
               graphics.setColor(16711169);
               graphics.drawRect(64 - (second.getWidth() >> 1) - 2, 91 - (second.getHeight() >> 1) - 2, second.getWidth() + 3, second.getHeight() + 3);
            }

            graphics.setClip(44 - (this.imgCursor.getWidth() >> 1), 91 - (this.imgCursor.getHeight() >> 1), this.imgCursor.getWidth() >> 1, this.imgCursor.getHeight());
            graphics.drawImage(this.imgCursor, 44, 91, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(84, 91 - (this.imgCursor.getHeight() >> 1), this.imgCursor.getWidth() >> 1, this.imgCursor.getHeight());
            graphics.drawImage(this.imgCursor, 84, 91, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(0, 0, 128, 160);
            this.drawBottomBar(graphics, this.localizedText(220), this.localizedText(213));
            return;
         case 45:
            this.drawMenuBackground(graphics);
            graphics.setClip(5, 60, 118, 86);
            this.drawWrappedText(graphics, this.localizedText(262), this.textScroll, Graphics.TOP | Graphics.HCENTER, false, true);
            this.drawBottomBar(graphics, this.localizedText(210), this.localizedText(211));
            return;
         default:
            return;
      }
   }

   /**
    * Draws the current lane and, in tutorial mode, the hint once the bowler's state reaches 8,
    * except while paused or asking to quit.
    */
   private void drawLane(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      this.bowlers[this.currentBowler].paint(graphics);
      if (this.bowlers[this.currentBowler].state >= 8 && this.drawState != 3 && this.drawState != 4 && this.isTutorialMode) {
         this.drawHint(graphics);
      }
   }

   // Splits text into lines: '^' starts a paragraph, "hex|" prefixes give paragraph flags,
   // long paragraphs are word-wrapped to the clip width.
   private void layoutText(Graphics graphics, String text, boolean scrollBar) {
      // Relayout happens only for a different String object, because the comparison is by
      // reference. A new clip width with the same object keeps the old line breaks. When it ends,
      // lineTable[0] is the line count and line i occupies lineTable[3i+1..3i+3] as start, end
      // and flag bits. rowTable[0] is the row count and rowTable[r+1] is the first line of
      // row r. Each row is 14 pixels high.
      if (this.currentText != text) {
         // During layout lineTable[0] and rowTable[0] serve as write cursors. Row 0 always
         // starts at line 0, so the next row entry goes to rowTable[2].
         this.lineTable[0] = 1;
         this.rowTable[0] = 2;
         this.rowTable[1] = 0;
         // The width leaves 13 pixels for the scroll bar when one may be shown.
         this.textWidth = graphics.getClipWidth() - (scrollBar ? 13 : 0);
         this.lineBits = 0;
         int previousBits = 0;
         this.lineStart = 0;
         this.lineEnd = 0;
         int lineCount = 0;
         int start = 0;
         int previousWidth = 0;
         int end;
         // Each '^' ends a paragraph; the last one runs to the end of the text.
         if ((end = text.indexOf('^', 0)) < 0) {
            end = text.length();
         }

         while(start <= end) {
            int indent = 0;
            int bar;
            // A '|' inside the paragraph, after its first character, ends a hex flag prefix:
            // "2000|Title" gives alignment 2, centred.
            if ((bar = text.indexOf('|', start + 1)) >= 0 && bar <= end) {
               this.lineBits = Integer.parseInt(text.substring(start, bar), 16);
               // The first paragraph, or the second after a leading '^', is flagged to stay on the
               // top row.
               if (start <= 1) {
                  this.lineBits |= 268435456;
               }

               start = bar + 1;
            } else {
               this.lineBits = 0;
               if (start <= 1) {
                  this.lineBits |= 268435456;
               }
            }

            int width = this.fontLarge.width(removeChar(text.substring(start, end), '_'), 0);
            // A flagged paragraph that does not fit beside the previous one loses the flag, starts
            // a new row, and takes the previous background colour if it had one.
            if ((this.lineBits & 268435456) == 268435456 && previousWidth > 0 && width + previousWidth > this.textWidth) {
               if ((previousBits & 15) > 0) {
                  this.lineBits |= previousBits & 15;
               }

               this.lineBits &= -268435457;
            }

            // Too wide, so words are added one by one; when the stretch from lineStart to the
            // current word overflows, the part before the word becomes a line. With textWidth 100
            // and widths 40 for "aa", 85 for "aa bb" and 130 for "aa bb cc", the line is "aa bb"
            // and the next starts at "cc".
            if (width > this.textWidth) {
               this.lineStart = start;
               int position = this.lineStart;
               this.lineBits &= -2097153;
               // A paragraph starting with '-' indents its continuation lines by 9 pixels.
               boolean hanging = text.charAt(start) == '-';

               while(position <= end) {
                  this.lineEnd = indexOfSeparator(text, position, end);
                  int underscore;
                  // An underscore before the next separator is an earlier break point.
                  if ((underscore = text.indexOf('_', position)) >= 0 && (underscore < this.lineEnd || this.lineEnd < 0)) {
                     this.lineEnd = underscore;
                  }

                  if (this.lineEnd < 0 || this.lineEnd > end) {
                     this.lineEnd = end;
                  }

                  this.lineText = removeChar(text.substring(this.lineStart, this.lineEnd), '_');
                  if ((width = this.fontLarge.width(this.lineText, 0) + indent) > this.textWidth) {
                     this.growLineTable();
                     if ((this.lineBits & 268435456) == 0) {
                        this.growRowTable();
                        this.rowTable[this.rowTable[0]++] = lineCount;
                     }

                     ++lineCount;
                     this.lineTable[this.lineTable[0]++] = this.lineStart;
                     // A trailing space is cut from the stored line.
                     this.lineTable[this.lineTable[0]++] = position - (text.charAt(position - 1) == ' ' ? 1 : 0);
                     this.lineTable[this.lineTable[0]++] = this.lineBits;
                     this.lineBits &= -268435457;
                     this.lineStart = position;
                     if (hanging) {
                        this.lineBits |= 4194304;
                        indent = 9;
                     } else {
                        this.lineBits &= -4194305;
                        indent = 0;
                     }
                  }

                  position = this.lineEnd + 1;
                  // The line stored at the next break ends just after this underscore, so it
                  // carries the hyphen flag.
                  if (underscore == this.lineEnd) {
                     this.lineBits |= 2097152;
                  } else {
                     this.lineBits &= -2097153;
                  }
               }

               // The rest of the paragraph becomes its last line.
               this.growLineTable();
               if ((this.lineBits & 268435456) == 0) {
                  this.growRowTable();
                  this.rowTable[this.rowTable[0]++] = lineCount;
               }

               ++lineCount;
               this.lineTable[this.lineTable[0]++] = this.lineStart;
               this.lineTable[this.lineTable[0]++] = end;
               this.lineTable[this.lineTable[0]++] = this.lineBits;
            } else if (start != end) {
               this.growLineTable();
               if ((this.lineBits & 268435456) == 0) {
                  this.growRowTable();
                  this.rowTable[this.rowTable[0]++] = lineCount;
               }

               ++lineCount;
               this.lineTable[this.lineTable[0]++] = start;
               this.lineTable[this.lineTable[0]++] = end;
               this.lineTable[this.lineTable[0]++] = this.lineBits;
            }

            // previousWidth lets the next flagged paragraph test whether it fits on the same row.
            previousWidth = width;
            start = end + 1;
            if ((end = text.indexOf('^', start)) < 0) {
               end = text.length();
            }

            previousBits = this.lineBits;
         }

         // The cursor value 1 + 3n becomes the line count n.
         this.lineTable[0] = (this.lineTable[0] - 1) / 3;
         // rowTable[0] pointed past the last row entry; after the decrement it is the number of
         // rows.
         --this.rowTable[0];
         this.currentText = text;
         System.gc();
      }
   }

   /**
    * Relabels the options submenu entries from the current sound, tutorial and
    * easy-practice settings.
    */
   private void refreshMenuLabels() {
      Enumeration entries = this.optionsEntry.children.elements();

      while(entries.hasMoreElements()) {
         MenuEntry entry = (MenuEntry)entries.nextElement();
         if (entry.id == 21 && this.soundManager.mode == 0) {
            entry.label = this.localizedText(207);
         }

         if (entry.id == 21 && this.soundManager.mode == 1) {
            entry.label = this.localizedText(208);
         }

         if (entry.id == 21 && this.soundManager.mode == 3) {
            entry.label = this.localizedText(209);
         }

         if (entry.id == 22 && !this.isTutorialMode) {
            entry.label = this.localizedText(254);
         }

         if (entry.id == 22 && this.isTutorialMode) {
            entry.label = this.localizedText(255);
         }

         if (entry.id == 23 && !this.isEasyPractice) {
            entry.label = this.localizedText(259);
         }

         if (entry.id == 23 && this.isEasyPractice) {
            entry.label = this.localizedText(260);
         }

         if (entry.id == 45) {
            entry.label = this.localizedText(232);
         }
      }
   }

   /**
    * Replaces the first occurrence of placeholder only, or returns text unchanged: ("a $X$ $X$",
    * "$X$", "1") gives "a 1 $X$".
    */
   private static String replaceFirst(String text, String placeholder, String value) {
      int index;
      if ((index = text.indexOf(placeholder)) >= 0) {
         text = text.substring(0, index) + value + text.substring(index + placeholder.length());
      }

      return text;
   }

   /**
    * Each event is taken off the queue as it is handled, so keys queued while a pass runs are
    * handled too. Each pass then queues one tick and one repaint ahead of later keys, so a pass
    * always ticks before it repaints.
    */
   public final void run() {
      while(this.midlet.running) {
         this.frameTime = this.lastFrameTime;
         this.lastFrameTime = System.currentTimeMillis();

         while(!this.eventQueue.isEmpty()) {
            GameEvent event = (GameEvent)this.eventQueue.elementAt(0);
            this.eventQueue.removeElementAt(0);
            switch(event.type) {
               case 16:
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 32:
                  // Every tick advances by 6553, about a tenth of 65536, whatever time really
                  // passed; the timers in this class count in these units.
                  this.tick(6553);
                  break;
               case 48:
                  this.handleKeyPress(((Integer)event.data).intValue());
                  break;
               case 64:
                  this.handleKeyRelease(((Integer)event.data).intValue());
                  break;
               case 80:
                  this.soundManager.stop();
                  // Exit returns at once, skipping the notifyDestroyed below.
                  this.midlet.exit();
                  return;
               default:
                  break;
            }
         }

         this.eventQueue.addElement(new GameEvent(32, null));
         this.eventQueue.addElement(new GameEvent(16, null));

         try {
            this.frameTime = System.currentTimeMillis() - this.lastFrameTime;
            // A 30 ms pass sleeps 70 ms; a pass of 100 ms or more, or a clock that went back, does
            // not sleep.
            if (this.frameTime >= 0L && this.frameTime < 100L) {
               Thread.sleep(100L - this.frameTime);
            }
         } catch (Exception e) {
         }
      }

      // Reached when midlet.running turns false.
      this.midlet.notifyDestroyed();
      this.midlet.destroyApp(true);
   }

   /**
    * Writes the profile in the order loadPlayerRecord reads it; power is written as 10000 every
    * time, so a reload starts at the lowest power.
    */
   private void savePlayerRecord(SaveStream save) {
      int length = this.playerDefault.name.length();
      save.writeInt(length);
      save.writeString(this.playerDefault.name, length);
      save.writeInt(this.playerDefault.weight);
      save.writeInt(this.playerDefault.strength);
      save.writeInt(this.playerDefault.control);
      save.writeInt(this.playerDefault.spin);
      save.writeInt(this.playerDefault.gamesPlayed);
      save.writeInt(this.playerDefault.splitTotal);
      save.writeInt(this.playerDefault.highScore);
      save.writeInt(this.playerDefault.strikeTotal);
      save.writeInt(this.playerDefault.spareTotal);
      save.writeInt(this.playerDefault.skillPoints);
      save.writeInt(this.playerDefault.slot);
      save.writeInt(this.playerDefault.level);
      save.writeInt(10000);
      save.writeInt(this.playerDefault.cash);
      save.writeBoolean(this.playerDefault.isPro);
   }

   /**
    * Rewrites the whole record in the layout loadSave reads; called after each settings change and
    * each progress step.
    */
   final void saveGame() {
      this.saveFile.beginWrite();
      this.saveFile.writeByte((byte)75);
      this.saveFile.writeByte(this.languageIndex);
      this.saveFile.writeBoolean(this.isTutorialMode);
      this.saveFile.writeBoolean(this.allowHints);
      this.saveFile.writeBoolean(this.isEasyPractice);
      this.savePlayerRecord(this.saveFile);
      this.saveFile.close();
   }

   /**
    * Scrolls long text 8 pixels per tick while up or down is held, kept between 0 and clipHeight -
    * rows × 14; an 84-pixel clip with 10 rows has limit -56, reached after 7 ticks down. Text that
    * fits does not scroll.
    */
   private void scrollText() {
      if (this.clipHeight < this.rowTable[0] * 14) {
         if (this.keyUpHeld) {
            if (this.textScroll < 0) {
               this.textScroll += 8;
            }

            if (this.textScroll > 0) {
               this.textScroll = 0;
            }
         }

         if (this.keyDownHeld) {
            int scrollLimit = this.clipHeight - this.rowTable[0] * 14;
            if (this.textScroll > scrollLimit) {
               this.textScroll -= 8;
            }

            if (this.textScroll < scrollLimit) {
               this.textScroll = scrollLimit;
            }
         }
      }
   }

   // The target zone of the power bar narrows with level and cash.
   private void computeMeter() {
      int zonePercent;
      // zonePercent is 40 minus twice the level minus cash / 50, kept within 8 to 40: level 1 with
      // no cash gives 38, level 9 with 1500 cash gives 8.
      if ((zonePercent = 40 - this.playerDefault.level * 2 - this.playerDefault.cash / 50) < 8) {
         zonePercent = 8;
      }

      if (zonePercent > 40) {
         zonePercent = 40;
      }

      // The zone is centred on half power: 38 percent gives powerLow 20316 and powerHigh 45219, 8
      // percent gives 30146 and 35388.
      this.powerLow = 65536 * (100 - zonePercent) / 200;
      this.powerHigh = 65536 * zonePercent / 100 + this.powerLow;
   }

   /**
    * Advances the game by elapsed units and is synchronized with paint. It does nothing until a
    * pending loading message has been painted, then applies at most one pending change per call,
    * screen before draw state.
    */
   private synchronized void tick(int elapsed) {
      if (this.isPaintPending) {
         return;
      }

      if (this.needsRedraw) {
         this.needsRedraw = false;
         if (this.pendingScreenState > 0) {
            this.queueChange(this.pendingScreenState, false);
            return;
         }

         if (this.pendingDrawState > 0) {
            this.queueScreen(this.pendingDrawState, false);
            return;
         }
      }

      this.screenTimer += elapsed;
      switch(this.screenState) {
         case 2:
            // Boot work runs here so the splash is on screen while it happens.
            this.initObjects();
            this.queueChange((byte)7, true);
            return;
         case 3:
            this.initGameState();
            this.queueChange((byte)4, true);
            return;
         case 4:
            // 98304 is 1.5 × 65536; at 6553 per tick the screen moves on during its 16th tick.
            if (this.screenTimer > 98304L) {
               this.queueChange((byte)5, true);
               return;
            }
            break;
         case 5:
            if (this.screenTimer > 98304L) {
               this.queueChange((byte)6, true);
               return;
            }
            break;
         case 6:
            if (this.screenTimer > 98304L) {
               this.queueChange((byte)8, true);
               return;
            }
            break;
         case 8:
         case 45:
            this.starsTopLeft.update(elapsed);
            this.starsBottomLeft.update(elapsed);
            this.starsTopRight.update(elapsed);
            this.starsBottomRight.update(elapsed);
            return;
         case 9:
            this.tickGame(elapsed);
            this.scrollText();
            return;
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            this.scrollText();
            return;
         case 40:
            this.scrollText();
            // The run: counters grow each tick while the phase is 1 and no explanation is open.
            if (this.phase == 1 && !this.isAimPhase) {
               this.frameCountdown -= elapsed;
               // With auto play, every second tick one shade moves at random: case 0 shifts weight
               // toward shadeLeft and case 1 toward shadeRight, each kept within 1 to 5.
               if (this.frameCountdown <= 0 && this.isAutoPlay) {
                  this.frameCountdown = 8000;
                  switch(Math.abs(this.random.nextInt() % 2)) {
                     case 0:
                        if (this.shadeRight == 1) {
                           ++this.shadeLeft;
                        }

                        --this.shadeRight;
                        if (this.shadeRight < 1) {
                           this.shadeRight = 1;
                        }

                        if (this.shadeLeft > 5) {
                           this.shadeLeft = 5;
                        }
                        break;
                     case 1:
                        if (this.shadeLeft == 1) {
                           ++this.shadeRight;
                        }

                        --this.shadeLeft;
                        if (this.shadeLeft < 1) {
                           this.shadeLeft = 1;
                        }

                        if (this.shadeRight > 5) {
                           this.shadeRight = 5;
                        }
                        break;
                     default:
                        break;
                  }
               }

               this.shotsWon += this.shadeRight;
               this.shotsLost += this.shadeLeft;
               // shadeLevel is shotsLost's share times 200: sums of 30 won and 10 lost give 200 ×
               // 10 / 40 = 50; the checks after it keep each colour channel within 0 to 255.
               this.shadeLevel = this.shotsLost * 200 / (this.shotsWon + this.shotsLost);
               if (60 + this.shadeLevel > 255) {
                  this.shadeLevel = 195;
               }

               if (50 + this.shadeLevel > 255) {
                  this.shadeLevel = 205;
               }

               if (40 + this.shadeLevel > 255) {
                  this.shadeLevel = 215;
               }

               if (60 + this.shadeLevel < 0) {
                  this.shadeLevel = -60;
               }

               if (50 + this.shadeLevel < 0) {
                  this.shadeLevel = -50;
               }

               if (40 + this.shadeLevel < 0) {
                  this.shadeLevel = -40;
               }

               // The run lasts until meterFill passes 16 pixels: 14000 per tick reaches 17 × 65536
               // on tick 80, then the meter is pinned full and phase 2 starts.
               this.meterFill += 14000;
               if (this.meterFill >> 16 > 16) {
                  this.meterFill = 1048576;
                  this.shadeLeft = 0;
                  this.shadeRight = 0;
                  this.phase = 2;
               }
            }

            // With hints on, the result waits behind one more explanation.
            if (this.phase == 2 && this.aimStep == 4 && this.allowHints) {
               this.isAimPhase = true;
            }

            if (this.phase == 2 && !this.isAimPhase) {
               // The gain is the won share as a 16.16 fraction (3 of 4 is 49152) applied to
               // meterFill / 16 by FixedMath.mul, times 0.8; power then stays within 10000 to
               // 65536.
               if (this.shotsWon + this.shotsLost > 0) {
                  int gain = FixedMath.mul(this.meterFill / 16, (this.shotsWon << 16) / (this.shotsWon + this.shotsLost)) * 8 / 10;
                  this.playerDefault.power += gain;
                  if (this.playerDefault.power > 65536) {
                     this.playerDefault.power = 65536;
                  }

                  if (this.playerDefault.power < 10000) {
                     this.playerDefault.power = 10000;
                  }

                  this.phase = 3;
               }

               // Result text: 75 or 76 at or above powerHigh, which also makes the player pro, 77
               // or 78 inside the zone, 79 or 80 at or below powerLow.
               this.messageIndex = Math.abs(this.random.nextInt()) % 2;
               if (this.playerDefault.power >= this.powerHigh) {
                  this.messageIndex += 75;
                  this.playerDefault.isPro = true;
               }

               if (this.playerDefault.power < this.powerHigh && this.playerDefault.power > this.powerLow) {
                  this.messageIndex += 77;
               }

               if (this.playerDefault.power <= this.powerLow) {
                  this.messageIndex += 79;
               }

               this.saveGame();
            }
            break;
         case 41:
         case 42:
            this.scrollText();
            return;
         default:
            break;
      }
   }

   /**
    * Runs each tick on screen 9: during play it updates the current lane and lets advanceRound
    * react; on the statistics screen it drives the end animation.
    */
   private void tickGame(int elapsed) {
      // Nothing advances, not even drawStateTimer, while the tutorial shows hint 49.
      if (!this.isTutorialMode || this.hintMode != 49) {
         switch(this.drawState) {
            case 2:
               this.bowlers[this.currentBowler].update(elapsed);
               this.advanceRound();
               break;
            case 16:
               // endState runs 16, 32, 48, 64, 80, 96 and stops at 112, counting endTimer down
               // from 65536, up to 327680, up to 65536, and repeating. At 6553 a tick a 65536
               // stage takes 11 ticks and a 327680 stage 51.
               switch(this.endState) {
                  case 16:
                     this.endTimer -= elapsed;
                     if (this.endTimer <= 0) {
                        this.endTimer = 0;
                        this.endState = 32;
                     }
                     break;
                  case 32:
                     this.endTimer += elapsed;
                     if (this.endTimer >= 327680) {
                        this.endTimer = 0;
                        this.endState = 48;
                     }
                     break;
                  case 48:
                     this.endTimer += elapsed;
                     if (this.endTimer >= 65536) {
                        this.endTimer = 65536;
                        this.endState = 64;
                        this.bowlers[0].frameIndex = 11;
                     }
                     break;
                  case 64:
                     this.endTimer -= elapsed;
                     if (this.endTimer <= 0) {
                        this.endTimer = 0;
                        this.endState = 80;
                     }
                     break;
                  case 80:
                     this.endTimer += elapsed;
                     if (this.endTimer >= 327680) {
                        this.endTimer = 0;
                        this.endState = 96;
                     }
                     break;
                  case 96:
                     this.endTimer += elapsed;
                     if (this.endTimer >= 65536) {
                        this.endTimer = 65536;
                        this.endState = 112;
                     }
                     break;
                  case 128:
                     // Rises about 3.5 pixels a tick (35 x 6553 = 229355). It restarts once the
                     // words have scrolled past 160 plus five heights of imgStrike.
                     this.endTimer += elapsed * 35;
                     if (this.endTimer >> 16 > 160 + this.imgStrike.getHeight() * 5) {
                        this.endTimer = 0;
                     }
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }

         this.drawStateTimer += elapsed;
      }
   }
}
