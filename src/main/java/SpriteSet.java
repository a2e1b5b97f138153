import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames of any size cut from one sheet. The frame list resource holds a big-endian short count,
 * then for each frame the shorts x, y, width and height of its rectangle in the sheet.
 */
final class SpriteSet {
   final Image sheet;
   final short[] frameX;
   final short[] frameY;
   final short[] frameWidth;
   final short[] frameHeight;

   /**
    * Reads the frame list named by framesResource. The flag is not used.
    */
   SpriteSet(Image sheet, String framesResource, boolean flag) throws IOException {
      this.sheet = sheet;
      InputStream input = this.getClass().getResourceAsStream(framesResource);
      if (input == null) {
         throw new IOException(framesResource);
      }

      DataInputStream data = new DataInputStream(input);
      try {
         int count = data.readShort();
         this.frameX = new short[count];
         this.frameY = new short[count];
         this.frameWidth = new short[count];
         this.frameHeight = new short[count];

         for(int index = 0; index < count; ++index) {
            this.frameX[index] = data.readShort();
            this.frameY[index] = data.readShort();
            this.frameWidth[index] = data.readShort();
            this.frameHeight[index] = data.readShort();
         }
      } finally {
         data.close();
      }
   }

   /**
    * Draws a frame with the middle of its top edge at (x, y).
    */
   final void drawFrame(Graphics g, int frame, int x, int y) {
      g.drawRegion(this.sheet, this.frameX[frame], this.frameY[frame], this.frameWidth[frame], this.frameHeight[frame], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.HCENTER);
   }

   final int getFrameWidth(int frame) {
      return this.frameWidth[frame];
   }

   final int getFrameHeight(int frame) {
      return this.frameHeight[frame];
   }
}
