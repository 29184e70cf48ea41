package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main.java - Entry point of the game
 * Shows the GameCanvas and manages application lifecycle
 */
public class Main extends MIDlet {

   /**
    * Set by the constructor. exitApp dereferences it, so exitApp may be called only after the
    * platform has created the MIDlet.
    */
   public static Main instance = null;
   public static GameCanvas canvas = new GameCanvas();

   public void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
      }
      // Made current again, the host would tell the canvas it is hidden after this resume.
      if (Display.getDisplay(this).getCurrent() != canvas) {
         Display.getDisplay(this).setCurrent(canvas);
      }
      // startApp also runs on every resume, so the same canvas is reused and told it is visible
      // again.
      canvas.showNotify();
   }

   public void pauseApp() {
      canvas.hideNotify();
   }

   public void destroyApp(boolean unconditional) {
   }

   public static void exitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public Main() {
      instance = this;
   }
}
