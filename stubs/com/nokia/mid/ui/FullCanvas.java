/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no package registry serves.
 * It holds only what the game uses: a Canvas that fills the whole screen. It is built into the
 * game's jar, since the emulator does not carry it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      this.setFullScreenMode(true);
   }
}
