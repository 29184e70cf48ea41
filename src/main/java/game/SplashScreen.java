/*
 * Runs the intro, sound-prompt and ending screens as a time-driven state machine kept in static
 * fields. setScreen loads the images for an index, updateScreen moves on once 2000 ms have passed
 * since screenStart, and paint draws the current screen. Screen 0 moves to 4, where updateScreen
 * stops. Screens 1, 2 and 3 step forward every 2 s. Screens 4 and 5 never change through
 * updateScreen.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashScreen.java - Game intro screen management
 * Handles logo screens, the sound prompt and the ending screen, advanced by time
 */
public final class SplashScreen {

   private int width;
   private int height;
   public static boolean soundEnabled = true;
   private static Image logo;
   private GameCanvas owner;
   public static byte screen = 0;
   private static Image endingImage = null;
   /**
    * Wall-clock ms when the current timed screen began; the constructor seeds it for screen 0.
    */
   private static long screenStart = 0L;
   private static Image starImage = null;
   private static Image screenImage = null;

   public SplashScreen(int width, int height, GameCanvas owner) {
      this.owner = owner;
      screenStart = System.currentTimeMillis();
      this.width = width;
      this.height = height;
      setScreen(0);
   }

   /**
    * A failed image load prints the stack trace and leaves the previous image in place.
    */
   public static void setScreen(int index) {
      screen = (byte)index;
      switch(index) {
      // Case 0 falls through to default's break, so screenStart is not reset here.
      case 0:
         try {
            logo = Image.createImage("/logo/gameLogo.png");
            starImage = Image.createImage("/logo/gamestar.png");
         } catch (IOException e) {
            e.printStackTrace();
         }
      default:
         break;
      // Drops the logo images before loading the next one, then asks for garbage collection.
      case 1:
         logo = null;
         starImage = null;
         screenStart = System.currentTimeMillis();

         try {
            screenImage = Image.createImage("/logo/logo2.png");
         } catch (IOException e) {
            e.printStackTrace();
         }

         System.gc();
         return;
      case 2:
         screenStart = System.currentTimeMillis();

         try {
            screenImage = Image.createImage("/logo/sp.png");
            return;
         } catch (IOException e) {
            e.printStackTrace();
            return;
         }
      case 3:
         screenStart = System.currentTimeMillis();

         try {
            screenImage = Image.createImage("/logo/gametowin.png");
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
         break;
      case 4:
         return;
      // The ending image is loaded once and kept across calls.
      case 5:
         if(endingImage == null) {
            try {
               endingImage = Image.createImage("/logo/last.png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * The clip uses the size from the previous call, before width and height are refreshed from
    * GameCanvas.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, this.width, this.height);
      graphics.setFont(Font.getFont(0, 0, 8));
      this.width = GameCanvas.screenWidth;
      this.height = GameCanvas.screenHeight;
      switch(screen) {
      case 0:
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.height);
         // The top margin is 0 when the width is at least 128, otherwise 20; the star sits 10
         // pixels below the logo.
         graphics.drawImage(logo, (this.width - logo.getWidth()) / 2, this.width >= 128?0:20, 0);
         graphics.drawImage(starImage, (this.width - starImage.getWidth()) / 2, (this.width >= 128?0:20) + logo.getHeight() + 10, 0);
         break;
      case 1:
         graphics.setColor(0);
         graphics.setClip(0, 0, this.width, this.height);
         graphics.fillRect(0, 0, this.width, this.height);
         // Anchor 3 is HCENTER | VCENTER, so the image is centered on the screen.
         graphics.drawImage(screenImage, this.width / 2, this.height / 2, 3);
         break;
      case 2:
      case 3:
         graphics.setColor(16777215);
         graphics.setClip(0, 0, this.width, this.height);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.drawImage(screenImage, this.width / 2, this.height / 2, 3);
         break;
      case 4:
         System.out.println("\u534e\u4e1c\u592a\u3002\u3002\u3002");
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.width, this.height);
         graphics.drawImage(logo, (this.width - logo.getWidth()) / 2, this.width <= 128?0:20, 0);
         graphics.drawImage(starImage, (this.width - starImage.getWidth()) / 2, (this.width <= 128?0:20) + logo.getHeight() + 10, 0);
         graphics.setColor(16777215);
         int fontHeight = graphics.getFont().getHeight();
         // Anchor 17 is HCENTER | TOP, placing the prompt two font heights plus 6 pixels above the
         // bottom.
         graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548", this.width / 2, this.height - (fontHeight << 1) - 6, 17);
         graphics.setColor(12176844);
         graphics.drawLine(0, this.height - fontHeight - 4, this.width, this.height - fontHeight - 4);
         graphics.setColor(362688);
         graphics.drawLine(0, this.height - fontHeight - 3, this.width, this.height - fontHeight - 3);
         graphics.setColor(1130591);
         graphics.drawLine(0, this.height - fontHeight - 2, this.width, this.height - fontHeight - 2);
         graphics.setColor(16777215);
         // Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) put the two labels in the bottom
         // corners.
         graphics.drawString("\u662f", 0, this.height, 36);
         graphics.drawString("\u5426", this.width, this.height, 40);
         break;
      case 5:
         graphics.drawImage(endingImage, this.width >> 1, this.height >> 1, 3);
         graphics.setColor(16777215);
         int maxWidth = this.width - 20;
         Font font = graphics.getFont();
         String text = "\n\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u6e38\u620f\u9891\u9053wap.games.example";
         int lineStart = 0;
         int lineWidth = 0;
         Vector lines = new Vector();
         // The trailing newline flushes the last line, and the leading one in text yields an empty
         // first row.
         String wrapped = text + '\n';

         // Break the text into lines that fit the screen width
         for(int index = 0; index < wrapped.length(); ++index) {
            lineWidth += font.charWidth(wrapped.charAt(index));
            // A line ends before the character that reaches maxWidth, e.g. maxWidth 100 with
            // 12-pixel glyphs: the ninth character brings the width to 108, so eight fit and the
            // ninth starts the next line. A newline character itself is skipped.
            if(lineWidth >= maxWidth || wrapped.charAt(index) == '\n') {
               lines.addElement(new String(wrapped.substring(lineStart, index)));
               lineStart = index;
               if(wrapped.charAt(index) == '\n') {
                  lineStart = index + 1;
               }

               lineWidth = 0;
            }
         }

         String[] rows = new String[lines.size()];

         for(int index = 0; index < lines.size(); ++index) {
            rows[index] = (String)lines.elementAt(index);
         }

         int rowCount = rows.length;

         for(int row = 0; row < rowCount; ++row) {
            // Row 0 starts at a third of the leftover height, e.g. height 208 with 4 rows of 16
            // pixels puts the rows at 48, 64, 80 and 96.
            graphics.drawString(rows[row], this.width / 2, (this.height - rows.length * graphics.getFont().getHeight()) / 3 + row * graphics.getFont().getHeight(), 17);
         }

         graphics.drawString("\u786e\u5b9a", 0, this.height, 36);
         graphics.drawString("\u9000\u51fa", this.width, this.height, 40);
         break;
      default:
         graphics.setColor(0);
         graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
      }

   }

   /**
    * Screens 3 and 5 keep their state here apart from the screen-3 branch; 4 is left to other
    * code.
    */
   public static void updateScreen() {
      long now = System.currentTimeMillis();
      if(screen == 0) {
         if(now - screenStart >= 2000L) {
            screenStart = System.currentTimeMillis();
            setScreen(4);
         }
      } else if(screen != 4) {
         if(screen == 1) {
            if(now - screenStart >= 2000L) {
               setScreen(2);
            }
         } else if(screen == 2) {
            if(now - screenStart >= 2000L) {
               setScreen(3);
            }
         } else if(screen == 3 && now - screenStart >= 2000L) {
            setScreen(3);
            soundEnabled = false;
            screenImage = null;
         }
      }

   }

   /**
    * Clears only the static logo and star references.
    */
   public final void releaseImages() {
      logo = null;
      starImage = null;
   }
}
