/*
 * Drives a fresh or restarted GameScreen through Phone key presses and checks what the menus,
 * options, skill editor, profile reset, help pages, language choice and form training leave
 * behind. Several tests then build a second GameScreen on the saved record to see what was kept.
 * Expected texts come straight from the language resources: text reads the stored string for a
 * key, and shown expands it as the screen would. Each test begins with Phone.fresh, so no record
 * from an earlier test carries over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The menus, options, profile, help and language choice, driven by keys as a player does. */
public class MenusAndSettingsTest {
   @Rule
   public final Timeout timeout = Timeout.seconds(60); // a broken menu can make Phone.choose loop

   /** The text with that key in /lng/lang, as stored. */
   static String text(String lang, int key) throws Exception {
      DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/lng/" + lang));
      int count = in.readInt();
      // Read only to move past it to the first pair; its value is not used.
      in.readInt();
      for (int i = 0; i < count; i++) {
         int k = in.readInt();
         String t = in.readUTF();
         if (k == key) {
            return t;
         }
      }
      return null;
   }

   /** The text as shown: key placeholders filled, "@@nn" replaced by text nn. */
   static String shown(String lang, int key) throws Exception {
      // The expected text uses the quoted digits '4', '6' and '5' for the left, right and action
      // placeholders. A key with no text gives null here and fails on replace.
      String t = text(lang, key).replace("$CUSTOMKEY_LEFT$", "'4'").replace("$CUSTOMKEY_RIGHT$", "'6'").replace("$CUSTOMKEY_ACTION$", "'5'");
      // Each "@@" must be followed by exactly two decimal digits naming another key. That text is
      // expanded recursively and spliced in, and the search starts again from the front. For
      // example, "see @@03." with text 3 being "Aim" becomes "see Aim.".
      for (int i; (i = t.indexOf("@@")) >= 0;) {
         t = t.substring(0, i) + shown(lang, Integer.parseInt(t.substring(i + 2, i + 4))) + t.substring(i + 4);
      }
      return t;
   }

   /**
    * Joins the labels of a level's children, each followed by a comma, for example
    * "Play,Options,Help,About,Quit,". An empty level gives "".
    */
   static String labels(MenuEntry level) {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < level.children.size(); i++) {
         b.append(((MenuEntry) level.children.elementAt(i)).label).append(',');
      }
      return b.toString();
   }

   /**
    * Puts the fields in a fixed order so one assertEquals compares a whole player; the expected
    * strings below follow this order.
    */
   static String profile(PlayerState p) {
      return p.name + "," + p.weight + "," + p.strength + "," + p.control + "," + p.spin + "," + p.gamesPlayed + "," + p.splitTotal + "," + p.highScore + "," + p.strikeTotal
         + "," + p.spareTotal + "," + p.skillPoints + "," + p.power + "," + p.slot + "," + p.level + "," + p.cash + "," + p.isPro;
   }

   /**
    * The sound question is screen 43 and the main menu is screen 8.
    */
   static void answerSound(Phone p, int key) throws Exception {
      p.waitForScreen(43);
      p.press(key);
      p.waitForScreen(8);
   }

   @Test
   public void settingsProfileAndLanguageAreKeptBetweenStarts() throws Exception {
      Phone p = Phone.fresh();
      p.waitForScreen(7);
      p.press(Phone.UP); // wraps round to the last language (9)
      p.press(Phone.FIRE);
      // The right soft key answers No to sound.
      answerSound(p, Phone.SOFT_RIGHT);
      p.choose(12, 22); // tutorial off
      p.choose(12, 23); // easy practice on
      p.choose(12, 47);
      p.press(Phone.FIRE); // Edit skills
      // Screen 33 is the skill editor.
      assertEquals(33, p.screen.screenState);
      p.press(Phone.RIGHT, 2); // ball weight 5 -> 7, free
      p.press(Phone.DOWN);
      p.press(Phone.RIGHT, 3); // strength 0 -> 3, 8 -> 5 points
      p.press(Phone.DOWN);
      p.press(Phone.RIGHT, 2); // accuracy 0 -> 2, 3 points
      p.press(Phone.DOWN);
      p.press(Phone.RIGHT, 2);
      p.press(Phone.LEFT); // spin 0 -> 2 -> 1, 2 points
      p.press(Phone.FIRE);
      p.waitForScreen(8);

      Phone q = Phone.restarted();
      q.waitForScreen(7);
      GameScreen s = q.screen;
      // The language menu starts on the saved language, index 9.
      assertEquals(9, s.languageIndex);
      assertEquals(9, s.menuMain.current.id);
      assertFalse(s.isTutorialMode || s.allowHints);
      assertTrue(s.isEasyPractice);
      assertEquals(32768, s.playerBonus.power);
      // Read against profile's order: weight 7, strength 3, control 2, spin 1, skillPoints 2 (8
      // minus the 3, 3 and 2 shown above, less 2 for spin... net 2 left), power 10000, level 1.
      assertEquals("Dude,7,3,2,1,0,0,0,0,0,2,10000,0,1,0,false", profile(s.playerDefault));
      q.toMainMenu();
      MenuEntry options = s.menuSettings.root.findChild(12);
      assertEquals(s.localizedText(254), options.findChild(22).label);
      assertEquals(s.localizedText(260), options.findChild(23).label);
      q.choose(12, 47);
      q.press(Phone.FIRE); // the editor starts from the loaded skills, spent points stay spent
      q.press(Phone.DOWN);
      q.press(Phone.LEFT);
      q.press(Phone.FIRE);
      // The string is unchanged, so the LEFT on strength did not lower it below its loaded value
      // of 3.
      assertEquals("Dude,7,3,2,1,0,0,0,0,0,2,10000,0,1,0,false", profile(s.playerDefault));
   }

   @Test
   public void chosenLanguageIsShownAndLoadedAtTheNextStart() throws Exception {
      // The test is skipped when no German resource is packaged.
      Assume.assumeNotNull(GameScreen.class.getResource("/lng/de"));
      Phone p = Phone.fresh();
      p.waitForScreen(7);
      // Deutsch is the entry after English.
      p.press(Phone.DOWN);
      assertEquals("Deutsch", p.screen.menuMain.current.label);
      p.press(Phone.FIRE);
      p.waitForScreen(43);
      assertEquals(text("de", 203), p.screen.currentText); // the sound question is already German
      answerSound(p, Phone.SOFT_RIGHT);
      // These are the German texts of the five top-level entries, in menu order.
      String menu = text("de", 201) + "," + text("de", 253) + "," + text("de", 204) + "," + text("de", 205) + "," + text("de", 206) + ",";
      assertEquals(menu, labels(p.screen.menuSettings.root));
      // Key 258 gives the name of the loaded language resource.
      assertEquals("de", p.screen.localizedText(258));

      Phone q = Phone.restarted();
      q.waitForScreen(7);
      assertEquals("Deutsch", q.screen.menuMain.current.label);
      assertEquals(text("de", 225), q.screen.menuMain.root.label);
      q.toMainMenu();
      assertEquals(menu, labels(q.screen.menuSettings.root));
      // The restarted screen reads text 0 from the German resource when asked, and it matches the
      // expanded stored text.
      assertEquals(shown("de", 0), q.screen.localizedText(0)); // texts read on demand too
   }

   @Test
   public void soundQuestionSetsTheModeAndTheOptionCyclesIt() throws Exception {
      Phone p = Phone.fresh();
      p.waitForScreen(7);
      p.press(Phone.FIRE);
      answerSound(p, Phone.SOFT_LEFT); // Yes
      // Answering Yes sets mode 3.
      assertEquals(3, p.screen.soundManager.mode);
      p.choose(12, 0);
      MenuEntry sound = p.screen.menuSettings.current;
      assertEquals(21, sound.id);
      assertEquals(text("en", 209), sound.label);
      // Each press of the Sound option moves the mode 3, 0, 1, 3, 0. The label follows it: text
      // 207 for 0, 208 for 1 and 209 for 3.
      int[] modes = {0, 1, 3, 0};
      int[] keys = {207, 208, 209, 207};
      for (int i = 0; i < modes.length; i++) {
         p.press(Phone.FIRE);
         assertEquals(modes[i], p.screen.soundManager.mode);
         assertEquals(text("en", keys[i]), sound.label);
      }

      // The sound question is asked again on this start, and it sets mode 0 whatever was saved.
      Phone q = Phone.restarted().toMainMenu(); // No
      assertEquals(0, q.screen.soundManager.mode);
      q.choose(12, 0);
      assertEquals(text("en", 207), q.screen.menuSettings.current.label);
   }

   @Test
   public void profileResetReturnsToANewProfileAndSavesIt() throws Exception {
      Phone p = Phone.fresh().toMainMenu();
      String fresh = profile(p.screen.playerDefault);
      p.choose(12, 47);
      p.press(Phone.FIRE); // Edit skills
      p.press(Phone.RIGHT);
      p.press(Phone.DOWN);
      p.press(Phone.RIGHT);
      p.press(Phone.FIRE);
      p.waitForScreen(8);
      String edited = profile(p.screen.playerDefault);
      assertFalse(fresh.equals(edited));
      // The entry after Edit skills is the reset, id 45.
      p.press(Phone.DOWN);
      assertEquals(45, p.screen.menuSettings.current.id);
      p.press(Phone.FIRE);
      p.waitForScreen(45);
      p.press(Phone.SOFT_RIGHT); // No keeps the profile
      p.waitForScreen(8);
      assertEquals(edited, profile(p.screen.playerDefault));
      // After No the cursor is back on the profile entry 47 one level up. The next FIRE, DOWN and
      // FIRE reopen it and choose reset again.
      assertEquals(47, p.screen.menuSettings.current.id);
      p.press(Phone.FIRE);
      p.press(Phone.DOWN);
      p.press(Phone.FIRE);
      p.waitForScreen(45);
      p.press(Phone.FIRE); // Yes
      p.waitForScreen(8);
      assertEquals(fresh, profile(p.screen.playerDefault));
      Phone q = Phone.restarted();
      q.waitForScreen(7);
      // The reset profile was written to the record, since a new start loads it unchanged.
      assertEquals(fresh, profile(q.screen.playerDefault));
   }

   @Test
   public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
      Phone p = Phone.fresh().toMainMenu();
      // Help entries 14 to 18 open screens of the same ids, showing texts 0, 1, 2, 3 and 22.
      int[] keys = {0, 1, 2, 3, 22};
      for (int i = 0; i < keys.length; i++) {
         p.choose(13, 14 + i);
         p.waitForScreen(14 + i);
         assertEquals(shown("en", keys[i]), p.screen.currentText);
         p.press(Phone.SOFT_RIGHT);
         p.waitForScreen(8);
         // Back returns to the menu with the cursor on the page just left.
         assertEquals(14 + i, p.screen.menuSettings.current.id);
      }
      // Entry 19 opens directly, so no child is chosen.
      p.choose(19, 0);
      p.waitForScreen(19);
      String name = String.valueOf(Phone.midlet.getAppProperty("MIDlet-Name"));
      String version = String.valueOf(Phone.midlet.getAppProperty("MIDlet-Version"));
      // String.valueOf turns a missing descriptor property into "null", and the expected text is
      // built the same way.
      assertEquals(text("en", 4).replace("$NAME$", name).replace("$VERSION$", version), p.screen.currentText);
      p.press(Phone.FIRE);
      p.waitForScreen(8);
      assertEquals(19, p.screen.menuSettings.current.id);
   }

   /** Career match, tutorial off: between frames Training (right soft key) opens form training. */
   @Test
   public void formTrainingRunsAndEndsWithItsMessage() throws Exception {
      final Phone p = Phone.fresh().toMainMenu();
      final GameScreen s = p.screen;
      p.choose(12, 22); // tutorial off
      p.choose(10, 29); // Career: the skill editor first
      p.press(Phone.FIRE);
      // Bowls each frame with the left soft key until the frame summary, screen 41, appears. It
      // fails after 500 passes.
      for (int pass = 0; s.screenState != 41; pass++) { // the player's frame, then the opponent's
         assertTrue("no frame summary", pass < 500);
         p.press(Phone.SOFT_LEFT);
         p.step();
      }
      p.press(Phone.SOFT_RIGHT);
      p.waitForScreen(42);
      assertEquals(264, s.messageIndex); // a new bowler is out of form
      assertEquals(text("en", 264), s.currentText);
      p.press(Phone.FIRE);
      p.waitForScreen(40);
      // Pushes toward the middle until auto play is off and both shade values are 1. RIGHT is
      // pressed when shadeLeft is above 1, LEFT otherwise.
      while (s.isAutoPlay || s.shadeLeft != 1 || s.shadeRight != 1) { // keep the middle upright
         p.press(s.shadeLeft > 1 ? Phone.RIGHT : Phone.LEFT);
      }
      p.waitFor("training result", 200, new Phone.Condition() {
         public boolean holds() {
            return s.phase == 3;
         }
      });
      // Training leaves power strictly between the two bounds.
      assertTrue(s.playerDefault.power > s.powerLow && s.playerDefault.power < s.powerHigh);
      // The result is one of two messages, 77 or 78.
      assertTrue("message " + s.messageIndex, s.messageIndex == 77 || s.messageIndex == 78);
      assertEquals(text("en", s.messageIndex), s.currentText);
      // Two FIREs leave the result and reach screen 9.
      p.press(Phone.FIRE, 2);
      p.waitForScreen(9);
   }

   /** Next/previous wrap, action 1 opens a level, Back climbs (from the top: to Quit), No (-1) returns. */
   @Test
   public void menuNavigationRules() throws Exception {
      Phone p = Phone.fresh().toMainMenu();
      Menu m = p.screen.menuSettings;
      assertEquals(10, m.current.id);
      p.press(Phone.UP);
      // UP from the first entry, 10, wraps to the last, 24.
      assertEquals(24, m.current.id);
      p.press(56); // 8 is down
      assertEquals(10, m.current.id);
      p.press(53); // 5 selects: Play opens at its first entry
      assertEquals(27, m.current.id);
      // Back from a child returns to its parent entry, 10.
      p.press(Phone.SOFT_RIGHT);
      assertEquals(10, m.current.id);
      p.press(Phone.SOFT_RIGHT); // Back at the top: Quit's first entry
      assertEquals(25, m.current.id);
      p.press(Phone.DOWN);
      assertEquals(26, m.current.id);
      p.press(Phone.FIRE); // No
      // No closes the Quit level, leaves the cursor on Quit at the top level and stays on screen
      // 8.
      assertEquals(24, m.current.id);
      assertEquals(m.root, m.current.parent);
      assertEquals(8, p.screen.screenState);
   }
}
