import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   /** The MIDlet starts on the language menu; English and a sound answer lead to the main menu. */
   @Test
   public void startReachesTheMainMenuInEnglish() throws Exception {
      Phone phone = Phone.started();
      phone.waitForScreen(7);
      assertEquals("English", phone.screen.menuMain.current.label);
      phone.toMainMenu();
      StringBuffer labels = new StringBuffer();
      for (int i = 0; i < phone.screen.menuSettings.root.children.size(); i++) {
         labels.append(((MenuEntry) phone.screen.menuSettings.root.children.elementAt(i)).label).append(',');
      }
      assertEquals("Play,Options,Help,About,Quit,", labels.toString());
   }
}
