import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet once in MicroEmulator without a window. started() is the
 * screen the MIDlet runs on its own thread; fresh() and restarted() are new GameScreens that the
 * test steps itself, one pass of GameScreen.run at a time (key events, tick, paint) without its
 * 100 ms sleep.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static GameMIDlet midlet;
   final GameScreen screen;
   final Image frame = Image.createImage(128, 160);
   private final boolean stepped;

   interface Condition {
      boolean holds();
   }

   private Phone(GameScreen screen, boolean stepped) {
      this.screen = screen;
      this.stepped = stepped;
   }

   static synchronized GameMIDlet start() throws Exception {
      if (midlet == null) {
         Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
         long end = System.currentTimeMillis() + 20000;
         while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
         }
         midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
      }
      return midlet;
   }

   /** The screen the MIDlet itself made and runs on its thread. */
   static Phone started() throws Exception {
      GameMIDlet m = start();
      long end = System.currentTimeMillis() + 20000;
      while (!(Display.getDisplay(m).getCurrent() instanceof GameScreen) && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      return new Phone((GameScreen) Display.getDisplay(m).getCurrent(), false);
   }

   /** A new start of the game, with the saved record as it stands. */
   static Phone restarted() throws Exception {
      return new Phone(new GameScreen(start()), true);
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

   private void call(String name, int value) throws Exception {
      Method method = GameScreen.class.getDeclaredMethod(name, int.class);
      method.setAccessible(true);
      method.invoke(this.screen, value);
   }

   /** Paints the screen into frame, as the phone does. */
   Image paint() {
      this.screen.paint(this.frame.getGraphics());
      return this.frame;
   }

   /** One pass of the game loop: a tick and a repaint (on a started phone, a wait for one). */
   void step() throws Exception {
      if (this.stepped) {
         this.call("tick", 6553);
         this.paint();
      } else {
         Thread.sleep(100);
         this.paint();
      }
   }

   /** Steps until the condition holds; fails after limit passes. */
   void waitFor(String what, int limit, Condition condition) throws Exception {
      for (int pass = 0; !condition.holds(); pass++) {
         if (pass > limit) {
            throw new AssertionError("no " + what + " (screen " + this.screen.screenState + ", drawState " + this.screen.drawState + ")");
         }
         this.step();
      }
   }

   void waitForScreen(final int state) throws Exception {
      this.waitFor("screen " + state, 200, new Condition() {
         public boolean holds() {
            return screen.screenState == state && !screen.needsRedraw;
         }
      });
   }

   /** Presses and releases a key, as the phone's keypad does, then one pass. */
   void press(int key) throws Exception {
      if (this.stepped) {
         this.call("handleKeyPress", key);
         this.call("handleKeyRelease", key);
      } else {
         this.screen.keyPressed(key);
         this.screen.keyReleased(key);
         Thread.sleep(100);
      }
      this.step();
   }

   /** Holds a key down for that many passes, then releases it, as a held arrow moves the ball. */
   void hold(int key, int passes) throws Exception {
      if (this.stepped) {
         this.call("handleKeyPress", key);
      } else {
         this.screen.keyPressed(key);
      }
      for (int i = 0; i < passes; i++) {
         this.step();
      }
      if (this.stepped) {
         this.call("handleKeyRelease", key);
      } else {
         this.screen.keyReleased(key);
      }
   }

   void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         this.press(key);
      }
   }

   /** Through the language menu (English) and the sound question (no sound) to the main menu. */
   Phone toMainMenu() throws Exception {
      this.waitForScreen(7);
      this.press(FIRE);
      this.waitForScreen(43);
      this.press(SOFT_RIGHT);
      this.waitForScreen(8);
      return this;
   }

   /** Opens the main-menu entry with that id, then its child with childId (0 for none). */
   void choose(int id, int childId) throws Exception {
      while (this.screen.menuSettings.current.parent != this.screen.menuSettings.root) {
         this.press(SOFT_RIGHT);
      }
      while (this.screen.menuSettings.current.id != id) {
         this.press(DOWN);
      }
      this.press(FIRE);
      if (childId != 0) {
         while (this.screen.menuSettings.current.id != childId) {
            this.press(DOWN);
         }
         this.press(FIRE);
      }
   }
}
