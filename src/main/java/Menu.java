import javax.microedition.lcdui.Graphics;

/**
 * A tree of entries shown one level at a time: the level is the parent of current. Labels are
 * drawn one to a 14-pixel row with the GameScreen font, current marked with imgMarker.
 */
final class Menu {
   final GameScreen view;
   final MenuEntry root = new MenuEntry(0, 1, "", null);
   MenuEntry current;

   Menu(GameScreen view) {
      this.view = view;
   }

   /**
    * 0 moves to the next entry of the level and 1 to the previous one, wrapping round. 2 selects
    * current: action 1 opens its level, -1 goes back to the parent, and any other action is
    * returned. Moving and opening return 0.
    */
   final int navigate(int direction) {
      MenuEntry level = this.current.parent;
      int count = level.children.size();
      int index = level.children.indexOf(this.current);
      switch(direction) {
         case 0:
            this.current = (MenuEntry)level.children.elementAt((index + 1) % count);
            return 0;
         case 1:
            this.current = (MenuEntry)level.children.elementAt((index + count - 1) % count);
            return 0;
         default:
            if (this.current.action == 1) {
               this.current = (MenuEntry)this.current.children.elementAt(0);
               return 0;
            }

            if (this.current.action == -1) {
               this.current = level;
               return 0;
            }

            return this.current.action;
      }
   }

   /**
    * Draws the level of current. titled (the language menu) puts the level's label on top and
    * uses the whole screen; otherwise the list sits below imgTop, between the menu figures, above
    * the soft-key bar. Rows that do not fit scroll with current.
    */
   final void paint(Graphics graphics, boolean titled) {
      MenuEntry level = this.current.parent;
      int top = 4;
      if (titled) {
         this.view.drawText(graphics, level.label, 64, top, Graphics.TOP | Graphics.HCENTER);
         top += 18;
      } else if (this.view.imgTop != null) {
         top += this.view.imgTop.getHeight() + 4;
      }

      int rows = Math.max(1, (144 - top) / 14);
      int count = level.children.size();
      int index = level.children.indexOf(this.current);
      int first = Math.max(0, Math.min(index - rows / 2, count - rows));
      if (count < rows) {
         top += (rows - count) * 7;
      }

      graphics.setClip(0, 0, 128, 160);
      for(int row = 0; row < rows && first + row < count; ++row) {
         MenuEntry entry = (MenuEntry)level.children.elementAt(first + row);
         int y = top + row * 14;
         this.view.drawText(graphics, entry.label, 64, y, Graphics.TOP | Graphics.HCENTER);
         if (entry == this.current && this.view.imgMarker != null) {
            graphics.drawImage(this.view.imgMarker, 62 - (this.view.measureText(entry.label) >> 1), y + 1, Graphics.TOP | Graphics.RIGHT);
         }
      }
   }
}
