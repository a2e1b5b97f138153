import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet once in MicroEmulator without a window, and drives a
 * GameScreen as a player does, by keys, reading its state and what it paints.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static GameMIDlet midlet;
   final GameScreen screen;
   final Image frame = Image.createImage(128, 160);

   Phone(GameScreen screen) {
      this.screen = screen;
   }

   interface Condition {
      boolean holds();
   }

   static synchronized GameMIDlet start() throws Exception {
      if (midlet == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
         long end = System.currentTimeMillis() + 20000;
         while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
         }
         midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      }
      return midlet;
   }

   /** The screen the MIDlet itself made and runs. */
   static Phone started() throws Exception {
      GameMIDlet m = start();
      long end = System.currentTimeMillis() + 20000;
      while (!(Display.getDisplay(m).getCurrent() instanceof GameScreen) && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      return new Phone((GameScreen) Display.getDisplay(m).getCurrent());
   }

   /** A new GameScreen on a new start of the game, with the saved record as it stands. */
   static Phone restarted() throws Exception {
      GameMIDlet m = start();
      GameScreen screen = new GameScreen(m);
      Display.getDisplay(m).setCurrent(screen);
      Thread loop = new Thread(screen);
      loop.setDaemon(true);
      loop.start();
      return new Phone(screen);
   }

   /** A first start: no saved record. */
   static Phone fresh() throws Exception {
      start();
      try {
         RecordStore.deleteRecordStore("Lebowski");
      } catch (Exception e) {
      }
      return restarted();
   }

   /** Paints the screen into frame, as the phone does. */
   Image paint() {
      this.screen.paint(this.frame.getGraphics());
      return this.frame;
   }

   /** Waits, painting, until the condition holds; fails after ten seconds. */
   void waitFor(String what, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (screen " + this.screen.screenState + ", drawState " + this.screen.drawState + ")");
         }
         this.paint();
         Thread.sleep(20);
      }
   }

   void waitForScreen(final int state) throws Exception {
      this.waitFor("screen " + state, new Condition() {
         public boolean holds() {
            return screen.screenState == state && !screen.needsRedraw;
         }
      });
   }

   /** Presses and releases a key, and lets the game loop take both. */
   void press(int key) throws Exception {
      this.screen.keyPressed(key);
      this.screen.keyReleased(key);
      Thread.sleep(250);
      this.paint();
   }

   void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         this.press(key);
      }
   }

   /** From a first start through the language menu (English) and the sound question. */
   Phone toMainMenu() throws Exception {
      this.waitForScreen(7);
      this.press(FIRE);
      this.waitForScreen(43);
      this.press(SOFT_RIGHT);
      this.waitForScreen(8);
      return this;
   }
}
