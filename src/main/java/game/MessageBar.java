/*
 * Draws two static screen overlays: five text bubbles and one timed message line. A bubble is
 * drawn only while its rise value is below a third of the screen height; otherwise its flag is
 * cleared. The message line counts its timer down once per draw call.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * MessageBar.java - Status message overlay
 * Displays text bubbles and a timed message line
 */
public final class MessageBar {

   /**
    * Per bubble: [0] is x and [1] is the rise measured up from the bottom edge. The static init
    * and reset set [1] to screenHeight / 3, which keeps the bubble hidden.
    */
   private static short[][] bubbles = new short[5][5];
   private static String[] texts = new String[5];
   /**
    * -1 means idle; a positive value is the number of draw calls the message still stays up.
    */
   public static short timer = -1;
   private static String message = "";

   static {
      for(int i = 0; i < 5; ++i) {
         bubbles[i][1] = (short)(GameCanvas.screenHeight / 3);
         bubbles[i][3] = 5;
         bubbles[i][4] = 0;
      }

   }

   public static void drawBubbles(Graphics graphics) {
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      for(int i = 0; i < 5; ++i) {
         int color = 5685475;
         if(bubbles[i][1] < GameCanvas.screenHeight / 3) {
            Main.canvas.drawTextAt(graphics, bubbles[i][0], GameCanvas.screenHeight - bubbles[i][1], texts[i], 0, 3, color, 0);
         } else {
            bubbles[i][4] = 0;
         }
      }

   }

   public static void drawMessage(Graphics graphics) {
      if(timer > 0) {
         --timer;
         graphics.setColor(0);
         graphics.setClip(0, 20, GameCanvas.screenWidth, Main.canvas.lineHeight);
         graphics.fillRect(0, 20, GameCanvas.screenWidth, Main.canvas.lineHeight);
         // Subtraction binds tighter than >>, so the text is centered, e.g. width 176 and text 60
         // give x = 58.
         Main.canvas.drawTextLine(graphics, message, GameCanvas.screenWidth - Main.canvas.measureText(message, true) >> 1, 20, 0, -1, 0, 0);
      } else {
         timer = -1;
      }

   }

   public static void reset() {
      for(int i = 0; i < 5; ++i) {
         bubbles[i][1] = (short)(GameCanvas.screenHeight / 3);
      }

      timer = -1;
   }
}
