import javax.microedition.lcdui.Graphics;

/**
 * A looping animation over the frames first..last of a SpriteSet. Each figure n (1 to 4) holds a
 * frame for (n + 1) tenths of a second, so the figures move at different paces.
 */
final class PinSprite {
   final int first;
   final int last;
   final int frameTime;
   final SpriteSet set;
   int frame;
   int time;

   PinSprite(int first, int last, int start, int n, SpriteSet set) {
      this.first = first;
      this.last = last;
      this.frame = start;
      this.set = set;
      // 6553 is 0.1 s in 16.16 fixed point, the time GameScreen passes each tick.
      this.frameTime = 6553 * (n + 1);
      this.time = 0;
   }

   /**
    * Advances by elapsed seconds in 16.16 fixed point, stepping one frame per frameTime.
    */
   final void update(int elapsed) {
      this.time += elapsed;

      while(this.time >= this.frameTime) {
         this.time -= this.frameTime;
         ++this.frame;
         if (this.frame > this.last || this.frame < this.first) {
            this.frame = this.first;
         }
      }
   }

   /**
    * Draws the current frame with its top centre at (x, y).
    */
   final void draw(Graphics g, int x, int y) {
      this.set.drawFrame(g, this.frame, x, y);
   }
}
