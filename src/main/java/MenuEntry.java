import java.util.Vector;

/**
 * One entry of a Menu. action 1 opens the entry's children, -1 goes back a level, and any other
 * action is handed to GameScreen by Menu.navigate.
 */
final class MenuEntry {
   final int id;
   final int action;
   String label;
   MenuEntry parent;
   final Vector children = new Vector(5, 2);

   MenuEntry(int id, int action, String label, MenuEntry parent) {
      this.id = id;
      this.action = action;
      this.label = label;
      this.parent = parent;
   }

   final void addChild(int id, int action, String label) {
      this.children.addElement(new MenuEntry(id, action, label, this));
   }

   // The direct child with that id, or null.
   final MenuEntry findChild(int id) {
      for(int index = 0; index < this.children.size(); ++index) {
         MenuEntry child = (MenuEntry)this.children.elementAt(index);
         if (child.id == id) {
            return child;
         }
      }

      return null;
   }
}
