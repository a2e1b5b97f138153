import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one strip image holding every glyph side by side at the image's full height,
 * and a metrics resource giving, for each character of the charset in order, the glyph's x in the
 * strip (a short) and its width (a byte). Glyphs are light with a 1-pixel dark outline, and
 * neighbouring glyphs share that outline column, so the pen advances by the width minus 1. The
 * space is not in the charset and advances by spaceWidth; other unknown characters do the same.
 */
final class FontRenderer {
   /** Pixels by which neighbouring glyph cells overlap: the shared outline column. */
   static final int OVERLAP = 1;
   final Image atlas;
   final String charset;
   final short[] glyphX;
   final byte[] glyphWidth;
   final int height;
   final int spaceWidth;

   /**
    * Loads the metrics of charset from metricsResource. spaceWidth is how far a space (or any
    * character not in charset) moves the pen.
    */
   FontRenderer(Image atlas, String metricsResource, String charset, byte spaceWidth) throws IOException {
      this.atlas = atlas;
      this.charset = charset;
      this.height = atlas.getHeight();
      this.spaceWidth = spaceWidth;
      int count = charset.length();
      this.glyphX = new short[count];
      this.glyphWidth = new byte[count];
      InputStream stream = this.getClass().getResourceAsStream(metricsResource);
      if (stream == null) {
         throw new IOException(metricsResource);
      }

      DataInputStream data = new DataInputStream(stream);

      try {
         for(int i = 0; i < count; ++i) {
            this.glyphX[i] = data.readShort();
            this.glyphWidth[i] = data.readByte();
         }
      } finally {
         data.close();
      }
   }

   /**
    * Draws text at x, y placed by the Graphics anchor bits (LEFT, HCENTER, RIGHT with TOP,
    * VCENTER, BOTTOM; BASELINE counts as BOTTOM and 0 as TOP | LEFT). spacing adds pixels between
    * characters. The last argument is not used.
    */
   void drawText(Graphics g, String text, int x, int y, int anchor, int spacing, byte unused) {
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= this.width(text, spacing);
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= this.width(text, spacing) >> 1;
      }

      if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= this.height;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= this.height >> 1;
      }

      int length = text.length();
      for(int i = 0; i < length; ++i) {
         if (i > 0) {
            x += spacing;
         }

         int glyph = this.charset.indexOf(text.charAt(i));
         if (glyph < 0) {
            x += this.spaceWidth;
         } else {
            int w = this.glyphWidth[glyph];
            // 0 is Sprite.TRANS_NONE.
            g.drawRegion(this.atlas, this.glyphX[glyph], 0, w, this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += w - OVERLAP;
         }
      }
   }

   /** The width in pixels that drawText covers for text with the same spacing. */
   int width(String text, int spacing) {
      int pen = 0;
      int right = 0;
      int length = text.length();
      for(int i = 0; i < length; ++i) {
         if (i > 0) {
            pen += spacing;
         }

         int glyph = this.charset.indexOf(text.charAt(i));
         if (glyph < 0) {
            pen += this.spaceWidth;
         } else {
            right = pen + this.glyphWidth[glyph];
            pen = right - OVERLAP;
         }
      }

      return Math.max(pen, right);
   }
}
