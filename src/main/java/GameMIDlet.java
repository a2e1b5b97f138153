import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes one GameScreen and runs its loop on a thread of its own
 * while running is true.
 */
public final class GameMIDlet extends MIDlet {
   boolean running;
   private GameScreen screen;

   protected final void startApp() {
      if (this.screen != null) {
         return;
      }

      this.running = true;
      this.screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(this.screen);
      new Thread(this.screen).start();
   }

   protected final void pauseApp() {
   }

   // Ends run()'s loop, which then calls notifyDestroyed.
   protected final void destroyApp(boolean unconditional) {
      this.running = false;
   }

   final void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
