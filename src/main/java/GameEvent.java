/**
 * One entry of the GameScreen event queue: 16 repaint, 32 tick, 48 key press and 64 key release
 * (data is the key code as an Integer), 80 quit.
 */
final class GameEvent {
   final int type;
   final Object data;

   GameEvent(int type, Object data) {
      this.type = type;
      this.data = data;
   }
}
