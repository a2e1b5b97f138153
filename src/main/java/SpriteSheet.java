import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into a grid of equal frames, numbered row by row from the top-left.
 */
final class SpriteSheet {
   final Image image;
   final int columns;
   final int frameWidth;
   final int frameHeight;

   SpriteSheet(Image image, int columns, int rows) {
      this.image = image;
      this.columns = columns;
      this.frameWidth = image.getWidth() / columns;
      this.frameHeight = image.getHeight() / rows;
   }

   /**
    * Draws one frame with its anchor point at (x, y). The anchor takes the drawImage bits, and 0
    * means top-left.
    */
   final void draw(Graphics g, int x, int y, int frame, int anchor) {
      if (anchor == 0) {
         anchor = Graphics.TOP | Graphics.LEFT;
      }

      int left = frame % this.columns * this.frameWidth;
      int top = frame / this.columns * this.frameHeight;
      g.drawRegion(this.image, left, top, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, x, y, anchor);
   }

   /**
    * Width of one frame.
    */
   final int width() {
      return this.frameWidth;
   }

   /**
    * Height of one frame.
    */
   final int height() {
      return this.frameHeight;
   }
}
