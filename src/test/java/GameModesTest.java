/*
 * Drives GameScreen through the Phone helper with key presses and steps, the way a player would,
 * and checks each mode's outcome on the lane, score card, menus and saved profile. play is the
 * shared driver: it repeatedly asks ready whether the human lane is waiting for FIRE. It then
 * presses FIRE, holds a direction first when a ball should be moved, or steps the game once, until
 * the caller's condition holds. Each test starts from a seeded Phone so the random throws repeat,
 * and game books chosen pin counts through the lane's own scoring to check totals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The game modes, each bowled by keys from the main menu as a player would, to their end. */
public class GameModesTest {
   /**
    * STRAIGHT and GUTTER are the ballSpeedX values that ready waits for in state 9; with GUTTER,
    * the second career match expects the human's total to stay 0.
    */
   static final int STRAIGHT = 0, GUTTER = 8519680;

   /** A first start at the main menu, with the game's random numbers seeded. */
   private static Phone start() throws Exception {
      Phone phone = Phone.fresh().toMainMenu();
      // Seeding after reaching the main menu makes the computer bowler and the throw results the
      // same on every run.
      phone.screen.random.setSeed(1);
      return phone;
   }

   /** Whether the human bowler's lane waits for FIRE now: the meter low, the sweep near aim. */
   private static boolean ready(GameScreen s, BowlingScreen b, int aim) {
      // States 3 and 25 wait until fadeState is 48, and states 7 and 8 take FIRE at once. State 16
      // takes it with dropHeight in [20000, 35000), and state 9 with ballSpeedX within 870000 of
      // aim. When one of the listed hint modes is showing, FIRE is taken regardless, so the
      // tutorial can move on.
      switch (b.state) {
         case 3:
         case 25:
            return b.fadeState == 48;
         case 7:
         case 8:
            return true;
         case 16:
            return s.hintMode == 32 || s.hintMode == 17 || b.dropHeight >= 20000 && b.dropHeight < 35000;
         case 9:
            return s.hintMode == 48 || s.hintMode == 49 || Math.abs(b.ballSpeedX - aim) < 870000;
         default:
            return false;
      }
   }

   /** Bowls until done holds: FIRE at every prompt, the ball first moved place passes sideways. */
   private static void play(Phone p, int aim, int place, Phone.Condition done) throws Exception {
      GameScreen s = p.screen;
      for (int pass = 0; !done.holds(); pass++) {
         // A bound on passes turns a lane that never reaches done into a failure naming the screen
         // and drawState, instead of a hang.
         assertTrue("stuck on screen " + s.screenState + ", drawState " + s.drawState, pass < 20000);
         BowlingScreen b = s.bowlers[s.currentBowler];
         // Lanes with attract set bowl themselves, as bowlers[1] does in the career match, so they
         // get no keys.
         boolean lane = s.screenState == 9 && s.drawState == 2 && !b.attract;
         // The hold comes in the same pass as FIRE, because ready is true in state 8. Example:
         // place -3 holds LEFT for 3 steps and then throws.
         if (lane && b.state == 8 && place != 0 && s.hintMode != 16) {
            p.hold(place > 0 ? Phone.RIGHT : Phone.LEFT, Math.abs(place));
         }
         // Screen 41 is fired through whether or not a lane is showing.
         if (s.screenState == 41 || lane && ready(s, b, aim)) {
            p.press(Phone.FIRE);
         } else {
            p.step();
         }
      }
   }

   private static int sum(int[] values) {
      int total = 0;
      for (int value : values) {
         total += value;
      }
      return total;
   }

   /** Pixels of the score boxes' colour in what the screen paints now. */
   private static int boxPixels(Phone p) {
      // Reads back one 128 by 160 frame and counts the pixels whose colour, with the alpha byte
      // masked off, equals the boxes' colour.
      int[] rgb = new int[128 * 160];
      p.paint().getRGB(rgb, 0, 128, 0, 0, 128, 160);
      int count = 0;
      for (int c : rgb) {
         count += (c & 0xFFFFFF) == 15133420 ? 1 : 0;
      }
      return count;
   }

   @Test
   public void singleGameIsBowledToTheScoreCard() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      p.choose(12, 22);
      assertFalse(s.isTutorialMode);
      assertEquals("Tutorial: off", s.menuSettings.current.label);
      p.choose(10, 27);
      p.waitForScreen(9);
      BowlingScreen b = s.bowlers[0];
      // drawState 8 is the point where the single game's card is on screen, which boxPixels then
      // checks.
      play(p, STRAIGHT, 0, () -> s.drawState == 8);
      assertTrue(b.roundEnded);
      assertTrue(b.totalScore > 0);
      assertEquals(sum(b.frameScores), b.totalScore);
      assertEquals(1, b.stats.gamesPlayed);
      assertEquals(b.totalScore, b.stats.highScore);
      assertTrue("the card shows the frames", boxPixels(p) > 0);
      p.press(Phone.FIRE);
      assertEquals(16, s.drawState);
      // The summary text begins with the points, and a '^' follows the number.
      assertTrue(s.statusTextA, s.statusTextA.startsWith("Points: " + b.totalScore + "^"));
      p.press(Phone.FIRE);
      p.waitForScreen(8);
   }

   /** Pages from the verdict through both cards and summaries; the last FIRE starts the next match. */
   private static void pageToNextMatch(Phone p) throws Exception {
      // Each FIRE pages to the next view in the order 8, 9, 16, 17; the fifth FIRE goes back to
      // the lane, drawState 2.
      for (int view : new int[] {8, 9, 16, 17}) {
         p.press(Phone.FIRE);
         assertEquals(view, p.screen.drawState);
      }
      p.press(Phone.FIRE);
      p.waitFor("next match", 50, () -> p.screen.drawState == 2);
   }

   @Test
   public void careerMatchRaisesTheLevelOnlyWhenWon() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      p.choose(10, 29);
      // A new profile holds 8 unspent skill points, per PlayerState.reset, so screen 33 appears
      // before the match.
      assertEquals("unspent skill points open the editor first", 33, s.screenState);
      p.press(Phone.FIRE);
      p.waitForScreen(9);
      assertTrue(s.bowlers[1].attract);
      play(p, STRAIGHT, 0, () -> s.drawState == 7);
      BowlingScreen me = s.bowlers[0], npc = s.bowlers[1];
      assertTrue(me.totalScore + ":" + npc.totalScore, me.totalScore > npc.totalScore);
      assertEquals(sum(npc.frameScores), npc.totalScore);
      assertEquals("Well bowled! The rest are tougher.", s.currentText);
      pageToNextMatch(p);
      assertEquals(2, s.playerDefault.level);
      assertEquals("the level-2 opponent", 2, npc.stats.slot);
      // A second start, reading the same record store, must load level 2.
      Phone again = Phone.restarted();
      again.waitForScreen(7);
      assertEquals("the level is saved", 2, again.screen.playerDefault.level);

      // The same phone goes on into the level-2 match; a loss must leave the level at 2.
      play(p, GUTTER, 0, () -> s.drawState == 7);
      assertEquals(0, me.totalScore);
      assertTrue(npc.totalScore > 0);
      assertEquals("Order up: one defeat, served hot!", s.currentText);
      pageToNextMatch(p);
      assertEquals(2, s.playerDefault.level);
   }

   @Test
   public void twoPlayersPickCharactersAndBowlInTurn() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      p.choose(10, 44);
      assertEquals(44, s.screenState);
      p.press(Phone.RIGHT); // player 1 takes 1, so player 2 gives way to 0
      p.press(Phone.DOWN);
      p.press(Phone.RIGHT); // player 2 skips past 1 to 2
      p.press(Phone.FIRE);
      p.waitForScreen(9);
      assertEquals(1, s.bowlers[0].stats.slot);
      assertEquals(2, s.bowlers[1].stats.slot);
      StringBuilder turns = new StringBuilder(), expected = new StringBuilder();
      // A one-element array lets the lambda keep the last bowler seen.
      int[] last = {-1};
      play(p, STRAIGHT, 0, () -> {
         if (s.drawState == 2 && s.currentBowler != last[0]) {
            last[0] = s.currentBowler;
            turns.append(last[0]).append('@').append(s.bowlers[last[0]].frameIndex).append(' ');
         }
         return s.drawState == 8;
      });
      // The expected order alternates the two bowlers, with frameIndex 0, 2, ..., 18 on each turn.
      for (int frame = 0; frame < 20; frame += 2) {
         expected.append("0@").append(frame).append(" 1@").append(frame).append(' ');
      }
      assertEquals(expected.toString(), turns.toString());
      for (BowlingScreen b : s.bowlers) {
         assertTrue(b.totalScore > 0);
         assertEquals(sum(b.frameScores), b.totalScore);
      }
      p.press(Phone.FIRE);
      assertEquals("player 2's card", 9, s.drawState);
   }

   @Test
   public void pinScoringCrossesOffTheNumberEachThrowKnocksDown() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      p.choose(10, 28);
      p.press(Phone.FIRE);
      p.waitForScreen(9);
      assertEquals(38, s.gameState);
      BowlingScreen b = s.bowlers[0];
      int crossed = 0;
      // Nonzero places move the ball sideways before the throw, so different pins fall.
      for (int place : new int[] {0, 0, 4, -3, 6}) {
         boolean[] pyramid = s.pinsKnocked.clone();
         play(p, STRAIGHT, place, () -> b.state == 20);
         int entry = -1;
         // Scanning down from entry 20 keeps the lowest-indexed uncrossed entry whose value equals
         // the throw's score. Example: if entries 3 and 12 both hold 7 and the throw scores 7,
         // entry is 3. A score of 0, or no match, expects -1.
         for (int i = 20; i >= 0; i--) {
            if (!pyramid[i] && b.roundScore > 0 && s.pinValues[i] == b.roundScore) {
               entry = i;
            }
         }
         assertEquals("the entry for " + b.roundScore, entry, s.lastKnockedPin);
         if (entry >= 0) {
            pyramid[entry] = true;
            crossed++;
         }
         assertArrayEquals(pyramid, s.pinsKnocked);
         // The loop waits until the lane leaves states 20 and 23 before the next throw is bowled.
         play(p, STRAIGHT, 0, () -> b.state != 20 && b.state != 23);
      }
      assertTrue(crossed >= 3);
   }

   @Test
   public void pinSetupThrowsOneBallAtThePinsSetUpAndReturns() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      p.choose(10, 28);
      p.press(Phone.DOWN);
      p.press(Phone.FIRE);
      p.waitForScreen(39);
      BowlingScreen b = s.bowlers[0];
      // FIRE toggles the selected pin. Pins 0, 1 and 6 are cleared in turn, which leaves the seven
      // that setup and activeCount expect.
      p.press(Phone.FIRE);
      p.press(Phone.RIGHT);
      p.press(Phone.FIRE);
      p.press(Phone.UP);
      p.press(Phone.UP);
      assertEquals("up goes to the first pin of the next row", 6, s.selectedPin);
      p.press(Phone.FIRE);
      boolean[] setup = {false, false, true, true, true, true, false, true, true, true};
      assertArrayEquals(setup, b.active);
      p.press(Phone.SOFT_LEFT);
      p.waitForScreen(9);
      assertEquals(7, b.activeCount);
      play(p, STRAIGHT, 0, () -> s.screenState == 39);
      int knocked = 0;
      // Only pins that were set up count, and roundScore must equal that count.
      for (int i = 0; i < 10; i++) {
         knocked += setup[i] && b.scored[i] ? 1 : 0;
      }
      assertTrue(knocked > 0);
      assertEquals("the shown +score", knocked, b.roundScore);
      assertArrayEquals("the setup stays for the next ball", setup, b.active);
      p.press(Phone.SOFT_RIGHT);
      p.waitForScreen(8);
   }

   @Test
   public void tutorialHintsLeadThroughTheFirstThrowAndSwitchOffForGood() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      assertTrue(s.isTutorialMode);
      p.choose(10, 27);
      p.waitForScreen(9);
      BowlingScreen b = s.bowlers[0];
      play(p, STRAIGHT, 0, () -> b.state == 8);
      StringBuilder seen = new StringBuilder();
      // FIRE is pressed at most 20 times while a hint shows. After each press the lane state, the
      // hintMode and the aimStep are recorded, for comparison with the expected sequence of
      // prompts.
      for (int press = 0; press < 20 && s.hintMode != 0; press++) {
         p.press(Phone.FIRE);
         seen.append(b.state).append(':').append(s.hintMode).append('/').append(s.aimStep).append(' ');
      }
      assertEquals("8:16/1 8:16/2 8:80/3 16:32/0 16:32/1 16:80/2 9:48/0 9:48/1 9:80/2 9:49/0 18:0/0 ",
            seen.toString());
      assertFalse(s.isTutorialMode);
      Phone again = Phone.restarted();
      again.waitForScreen(7);
      assertFalse("saved off", again.screen.isTutorialMode);
   }

   @Test
   public void cheatCodeLetsStarEndASingleGameWith100More() throws Exception {
      Phone p = start();
      GameScreen s = p.screen;
      // Typing these digits at the main menu sets cheatUnlocked.
      for (int digit : new int[] {6, 4, 3, 8, 1, 0}) {
         p.press('0' + digit);
      }
      assertTrue(s.cheatUnlocked);
      p.choose(10, 27);
      p.waitForScreen(9);
      BowlingScreen b = s.bowlers[0];
      // Waiting for frameIndex > 0 means at least one ball has been booked before '*' ends the
      // game. Example: 40 pins so far gives a total of 140.
      play(p, STRAIGHT, 0, () -> b.frameIndex > 0 && b.state == 8);
      int pins = sum(b.frameScores);
      assertTrue(pins > 0);
      p.press('*');
      assertEquals(8, s.drawState);
      assertEquals(pins + 100, b.totalScore);
      assertEquals(1, b.stats.gamesPlayed);
      assertEquals(b.totalScore, b.stats.highScore);
   }

   /** Books the balls through the lane's own scoring, as update and advanceRound do; the score. */
   private static int game(BowlingScreen b, int... balls) throws Exception {
      Method record = BowlingScreen.class.getDeclaredMethod("recordFrameThrow", int.class);
      record.setAccessible(true);
      // The same lane is reused for several games, so each game begins with newGame.
      b.newGame();
      for (int n = 0; n < balls.length; n++) {
         assertFalse("over before ball " + (n + 1), b.roundEnded);
         int left = 0;
         // The first down pins still unscored are marked, and left counts the rest. Example: on a
         // full rack, 9 marks pins 0 to 8 and books left 1.
         for (int i = 0, down = balls[n]; i < 10; i++) {
            if (!b.scored[i] && down > 0) {
               b.scored[i] = true;
               down--;
            } else if (!b.scored[i]) {
               left++;
            }
         }
         record.invoke(b, left);
         // advanceTurn runs only while the game goes on; a ball that ends the game is not followed
         // by one.
         if (!b.roundEnded) {
            b.advanceTurn();
         }
      }
      assertTrue("over after " + balls.length + " balls", b.roundEnded);
      b.finishGame();
      return b.totalScore;
   }

   @Test
   public void scoringAddsStrikeAndSpareBonusesUpToTheTenthFrame() throws Exception {
      Phone p = start();
      p.choose(10, 27);
      p.waitForScreen(9);
      BowlingScreen b = p.screen.bowlers[0];
      assertEquals("perfect game", 300, game(b, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
      assertEquals("open frames", 90, game(b, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0));
      // Frames score 5, 9, 15, 20, 11, 1, 16, 20, 20 and 16, so the running total ends at 133.
      assertEquals("spares and strikes, a spare in the tenth", 133,
            game(b, 1, 4, 4, 5, 6, 4, 5, 5, 10, 0, 1, 7, 3, 6, 4, 10, 2, 8, 6));
      // Nine empty frames, then 10 + 3 + 7 in the tenth frame, gives 20.
      assertEquals("a strike in the tenth, then the pins left", 20,
            game(b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 3, 7));
   }
}
