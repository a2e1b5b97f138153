import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and effects on the media API. Each sound has a level: play starts it only where mode
 * reaches that level, so mode 0 is silent, 1 plays the effects (level 1) and 3 the music (level
 * 3) as well. Sounds that cannot be made or started are passed over.
 */
final class SoundManager {
   private final Player[] players;
   private final byte[] levels;
   int mode;

   SoundManager(byte count, byte mode) {
      this.players = new Player[count];
      this.levels = new byte[count];
      this.mode = mode;
   }

   final void load(byte id, String resource, String type, byte level) {
      this.levels[id] = level;

      try {
         this.players[id] = Manager.createPlayer(this.getClass().getResourceAsStream(resource), type);
         this.players[id].realize();
      } catch (Exception e) {
         this.players[id] = null;
      }
   }

   // One sound plays at a time: whatever plays is stopped first.
   final void play(byte id, int loops) {
      if (this.players[id] == null || this.mode < this.levels[id]) {
         return;
      }

      this.stop();

      try {
         this.players[id].setMediaTime(0L);
         this.players[id].setLoopCount(loops);
         this.players[id].start();
      } catch (Exception e) {
      }
   }

   final void stop() {
      for(int id = 0; id < this.players.length; ++id) {
         try {
            if (this.players[id] != null && this.players[id].getState() == Player.STARTED) {
               this.players[id].stop();
            }
         } catch (Exception e) {
         }
      }
   }
}
