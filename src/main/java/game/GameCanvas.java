package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GameCanvas.java - The full-screen canvas that drives the game
 * Runs the frame loop, reads keys, loads the data files and packs, and draws text, frames and
 * dialogs for World and the sprites
 */
public class GameCanvas extends Canvas implements Runnable {

   // ---------------------------------------------------------------- frame loop, screen, keys

   public static short screenWidth;
   public static short screenHeight;
   public static boolean needsRepaint = false;
   public int tick = 0;
   public int transitionTick = 0;
   public int heldKeys = 0;
   /** The key pressed since the last frame, -1 when none. */
   private int lastKey = -1;
   private Thread loop;
   private SplashScreen splash;
   /** 0 start screens, 100 main menu, 1 play, 5 ending screen. */
   private byte state = 0;

   /**
    * Key codes of the logical key ids 0-20: digits 0-9, '*', '#', fire, up, down, left, right, the
    * two soft keys, the pause keys (left soft or -9) and the back keys (right soft or -8).
    */
   private static final int[][] KEY_CODES = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {42}, {35},
         {-5}, {-1}, {-2}, {-3}, {-4}, {-6}, {-7}, {-6, -9}, {-7, -8}};

   public GameCanvas() {
      this.setFullScreenMode(true);
      screenWidth = (short)this.getWidth();
      screenHeight = (short)this.getHeight();
   }

   /** One frame about every 60 ms until the MIDlet ends. */
   public void run() {
      while(this.loop == Thread.currentThread()) {
         long start = System.currentTimeMillis();
         int key = this.lastKey;
         this.lastKey = -1;
         ++this.tick;
         this.update(key);
         this.render();
         pause(Math.max(10L, 60L - (System.currentTimeMillis() - start)));
      }
   }

   private void update(int key) {
      if(this.dialogKey(key)) {
         return;
      }
      switch(this.state) {
      case 0:
         if(this.splash == null) {
            this.splash = new SplashScreen(screenWidth, screenHeight, this);
         }
         if(SplashScreen.screen == 4) {
            if(key == -6 || key == -7) {
               soundOn = key == -6;
               SplashScreen.setScreen(1);
            }
         } else if(SplashScreen.screen == 3 && !SplashScreen.soundEnabled) {
            this.splash.releaseImages();
            this.splash = null;
            this.state = 100;
         } else {
            SplashScreen.updateScreen();
         }
         break;
      case 5:
         if(key == -6) {
            this.state = 100;
         } else if(key == -7) {
            this.loop = null;
            Main.exitApp();
         }
      }
   }

   protected void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
      case 5:
         if(this.splash != null) {
            this.splash.paint(graphics);
         }
      }
      this.drawDialogs(graphics);
      needsRepaint = false;
   }

   protected void showNotify() {
      if(this.loop == null && Main.instance != null) {
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   protected void hideNotify() {
   }

   protected void keyPressed(int keyCode) {
      this.lastKey = keyCode;
      for(int id = 0; id < 21; ++id) {
         if(isKey(id, keyCode)) {
            this.heldKeys |= 1 << id;
         }
      }
   }

   protected void keyReleased(int keyCode) {
      for(int id = 0; id < 21; ++id) {
         if(isKey(id, keyCode)) {
            this.heldKeys &= ~(1 << id);
         }
      }
   }

   public final void refresh() {
      needsRepaint = true;
      this.repaint();
   }

   /** Paints now; the caller waits until the frame is on the screen. */
   public final void render() {
      this.repaint();
      this.serviceRepaints();
   }

   public static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   /** Ids 21-25 accept either of two ids: 12 or 5, 13 or 2, 14 or 8, 15 or 4, 16 or 6. */
   public static boolean isKey(int keyId, int keyCode) {
      if(keyId > 20) {
         return isKey(keyId - 9, keyCode) || isKey(COMPOSITE_DIGITS[keyId - 21], keyCode);
      }
      for(int i = 0; keyId >= 0 && i < KEY_CODES[keyId].length; ++i) {
         if(KEY_CODES[keyId][i] == keyCode) {
            return true;
         }
      }
      return false;
   }

   private static final int[] COMPOSITE_DIGITS = {5, 2, 8, 4, 6};

   public static int keyCodeFor(int keyId) {
      return KEY_CODES[keyId > 20 ? keyId - 9 : keyId][0];
   }

   // ---------------------------------------------------------------- screens and the world

   public World activeWorld;
   public boolean loading = false;
   public int menuChoice = 0;

   public final void setState(byte state) {
   }

   public final void setProgress(int percent) {
   }

   public final void attachWorld(World world) {
   }

   public final void endGame() {
   }

   // ---------------------------------------------------------------- data: tables, maps, saves

   public static String[] scriptTexts;
   public static int[] scriptCodes;
   public Vector menuVec = new Vector();
   public Vector pageVec = new Vector();
   public Vector towerTable = new Vector();
   public Vector shopTable = new Vector();
   public Vector helpTable = new Vector();
   public Vector stageTable = new Vector();
   public Vector waveTable = new Vector();
   public Vector textVec = new Vector();
   public Vector levelVec = new Vector();
   public Vector dataVec = new Vector();
   public Vector iconVec = new Vector();
   public Vector backgroundVec = new Vector();

   public static int readField(Vector table, int row, int col, int base, String[] out, boolean raw) {
      return 0;
   }

   public static String[] split(String text, char separator) {
      return null;
   }

   public static boolean isColumnSkipped(Vector table, int col) {
      return false;
   }

   public final void loadTable(int tableNo, Vector into) {
   }

   public static void fillColumn(int[][] rows, int col, int value) {
   }

   public static void writeArray(DataOutputStream out, Object array, int type) throws java.io.IOException {
   }

   public static Object readArray(DataInputStream in, int base, int type) throws java.io.IOException {
      return null;
   }

   public final boolean loadMap(int mapId, World world, boolean play) {
      return false;
   }

   public final int countScripts(int mapId, World world) {
      return 0;
   }

   public static String lineOf(String text, int lineNo) {
      return null;
   }

   public final String getText(int group, int index) {
      return null;
   }

   // ---------------------------------------------------------------- packs, frames and drawing

   /** Per sprite index: type id in bits 4-9, animation speed in bits 0-3. */
   public static short[] spriteIds;
   /** Per sprite index: one short[] of frame ids per animation. */
   public static short[][][] spriteGroups;
   /**
    * The rows of gfx/frames.txt, boxes.txt, packs.txt and points.txt by their first number:
    * a frame is {id, speed, hit key, body key} then its parts {sheet, x, y, w, h, dx, dy}; a box
    * {key, left, top, right, bottom}; a pack {n} then its frame ids; points {frame id} then x, y.
    */
   private static short[][][] frames;
   private static short[][][] boxes;
   private static short[][][] packs;
   private static short[][][] points;
   /** Sheet images, loaded on first use. */
   private static javax.microedition.lcdui.Image[] sheets = new javax.microedition.lcdui.Image[100];

   static {
      frames = readRows("frames", 0);
      boxes = readRows("boxes", 0);
      packs = readRows("packs", 0);
      points = readRows("points", frames.length);
      short[][][] sprites = readRows("sprites", 0);
      spriteIds = new short[sprites.length];
      spriteGroups = new short[sprites.length][][];
      for(int i = 0; i < sprites.length; ++i) {
         if(sprites[i] != null) {
            spriteIds[i] = (short)(sprites[i][0][1] << 4 | sprites[i][0][2]);
            spriteGroups[i] = new short[sprites[i].length - 1][];
            System.arraycopy(sprites[i], 1, spriteGroups[i], 0, sprites[i].length - 1);
         }
      }
   }

   public Vector effectSlots = new Vector();
   public Vector terrainPack = new Vector();
   public Vector objectPack = new Vector();
   public Vector obstaclePack = new Vector();
   public Vector scenePack = new Vector();
   public Vector loadingPack = new Vector();
   public Vector menuPack = new Vector();
   public Vector dialogPack = new Vector();
   public Vector badgePack = new Vector();
   public Vector iconPack = new Vector();
   public Vector[] portraitPacks = new Vector[1];
   public Vector coinAnim = new Vector();
   public Vector towerPanelOpen = new Vector();
   public Vector towerPanelClose = new Vector();
   public Vector skillPanelOpen = new Vector();
   public Vector skillPanelClose = new Vector();
   public Vector resultAnim = new Vector();
   public Vector menuData = new Vector();
   public Vector spritePack = new Vector();
   public Vector basePack = new Vector();
   public Vector framePack = this.pack(21);
   public Vector markerAnimation = this.pack(22);
   public Vector auraAnimation = this.pack(23);
   public Vector bulletSprites = this.pack(24);
   public Vector uiSprites = this.pack(25);
   public Vector flagSprites = this.pack(26);
   public Vector bossSprites = this.pack(27);
   public Vector gridSprites = this.pack(28);
   public short[] scorePopup = packs[29][1];

   /** Bits 26-29 the frame's speed, bits 13-25 its hit-box key, bits 0-12 its body-box key; -1 for no frame. */
   public static int getFrameInfo(short frameId) {
      short[][] f = frames[frameId];
      return f == null ? -1 : f[0][1] << 26 | f[0][2] << 13 | f[0][3];
   }

   /** The box's left, top, right and bottom, each plus 128, from the high byte down; 0 for no box. */
   public static int getHitbox(short key) {
      if(key <= 0) {
         return 0;
      }
      short[] b = boxes[key][0];
      return b[1] + 128 << 24 | b[2] + 128 << 16 | b[3] + 128 << 8 | b[4] + 128;
   }

   /** out = {left, top, right, bottom} of the frame's parts (only part `part` when >= 0) drawn at (x, y). */
   public final void getFrameBounds(int x, int y, short frameId, short[] out, int part) {
      out[0] = out[1] = Short.MAX_VALUE;
      out[2] = out[3] = Short.MIN_VALUE;
      short[][] f = frames[frameId];
      for(int i = 1; i < f.length; ++i) {
         if(part < 0 || part == i - 1) {
            short[] p = f[i];
            out[0] = (short)Math.min(out[0], x + p[5]);
            out[1] = (short)Math.min(out[1], y + p[6]);
            out[2] = (short)Math.max(out[2], x + p[5] + p[3]);
            out[3] = (short)Math.max(out[3], y + p[6] + p[4]);
         }
      }
   }

   public final int frameWidth(Vector pack, int frameNo, int part) {
      short[] b = new short[4];
      this.getFrameBounds(0, 0, ((short[])pack.elementAt(1))[frameNo], b, part);
      return b[2] - b[0];
   }

   public static int getAnimationLength(Vector pack) {
      return ((short[])pack.elementAt(1)).length;
   }

   public static boolean intersects(short[] a, short[] b) {
      return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   /** Makes `into` pack packNo: element 0 {packNo}, element 1 the short[] of its frame ids. */
   public final void loadPack(int packNo, Vector into, boolean keep) {
      into.removeAllElements();
      into.addElement(packs[packNo][0]);
      into.addElement(packs[packNo][1]);
   }

   public final void releasePack(Vector pack) {
      pack.removeAllElements();
   }

   /** Nothing to prepare: sheets load on their first draw. */
   public final void initPack(Vector pack, int frameNo, int part) {
   }

   /**
    * out[0] = the layout points of the pack's frame in screen coordinates, for the frame drawn at
    * the screen centre; null when it has none.
    */
   public final void pickSprites(Vector pack, int frameNo, short[][] out) {
      short[][] row = points[((short[])pack.elementAt(1))[frameNo]];
      out[0] = null;
      if(row != null) {
         out[0] = new short[row[1].length];
         for(int i = 0; i < out[0].length; ++i) {
            out[0][i] = (short)(row[1][i] + ((i & 1) == 0 ? screenWidth : screenHeight) / 2);
         }
      }
   }

   /** Draws frame id anim[frameIdx] (only part `part` when >= 0) at (x, y) within clip; flip is always false. */
   public final void drawFrames(Graphics g, short[] anim, int x, int y, int frameIdx, int part, short[] clip, boolean flip) {
      int[] old = clipTo(g, clip);
      short[][] f = frames[anim[frameIdx]];
      for(int i = 1; i < f.length; ++i) {
         short[] p = f[i];
         if(part < 0 || part == i - 1) {
            if(sheets[p[0]] == null) {
               try {
                  sheets[p[0]] = javax.microedition.lcdui.Image.createImage("/gfx/sheet" + p[0] + ".png");
               } catch (java.io.IOException e) {
               }
            }
            g.drawRegion(sheets[p[0]], p[1], p[2], p[3], p[4], 0, x + p[5], y + p[6], 20);
         }
      }
      g.setClip(old[0], old[1], old[2], old[3]);
   }

   /** Draws frame time % anim.length, so the animation loops. */
   public final void drawLoopFrames(Graphics g, short[] anim, int x, int y, int time, int part, short[] clip) {
      this.drawFrames(g, anim, x, y, time % anim.length, part, clip, false);
   }

   /** Draws the whole tile frame centred on (x, y); the last argument is always 0. */
   public final void drawTile(Graphics g, short frameId, int x, int y, short[] clip, int part) {
      this.drawFrames(g, new short[]{frameId}, x, y, 0, -1, clip, false);
   }

   public final void drawAnim(Graphics g, Vector pack, int x, int y, int frameNo, int part, short[] clip) {
      this.drawFrames(g, (short[])pack.elementAt(1), x, y, frameNo, part, clip, false);
   }

   /** drawAnim clipped to the whole screen. */
   public final void drawAnimAt(Graphics g, Vector pack, int x, int y, int frameNo, int part) {
      this.drawAnim(g, pack, x, y, frameNo, part, null);
   }

   public final void drawNumber(Graphics g, short[] rect, int value, int scale, int fade) {
      this.drawNumber(g, rect, value, scale, fade, 0);
   }

   /**
    * Draws value centred at the top of rect, moved down by dy and clipped to rect, in white darkened
    * by fade percent (the popups fade from 30 to 60). scale is always 1.
    */
   public final void drawNumber(Graphics g, short[] rect, int value, int scale, int fade, int dy) {
      int[] old = clipTo(g, rect);
      g.setGrayScale(255 * (100 - fade) / 100);
      g.drawString(String.valueOf(value), rect[0] + rect[2] >> 1, rect[1] + dy, 17);
      g.setClip(old[0], old[1], old[2], old[3]);
   }

   /** A box of the colour with a black edge; style 2 and the last three arguments are always the same. */
   public final void drawBox(Graphics g, int style, int x, int y, int w, int h, int color, int a, int b, int c) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
      g.setColor(0);
      g.drawRect(x, y, w - 1, h - 1);
   }

   /** Fills the rectangle with the colour and draws the pack's frame centred on it, clipped to it. */
   public final void drawBackground(Graphics g, int x, int y, int w, int h, Vector pack, int frameNo, int color, int a, int b, int c) {
      short[] rect = {(short)x, (short)y, (short)(x + w), (short)(y + h)};
      int[] old = clipTo(g, rect);
      g.setColor(color);
      g.fillRect(x, y, w, h);
      g.setClip(old[0], old[1], old[2], old[3]);
      this.drawAnim(g, pack, x + w / 2, y + h / 2, frameNo, -1, rect);
   }

   /** Fills the rectangle and draws the lines centred from a third of its height down, a bar behind line cursor[0]. */
   public final void drawMenu(Graphics g, int x, int y, int w, int h, String[] lines, int[] cursor, boolean wrap, int style) {
      int[] old = clipTo(g, new short[]{(short)x, (short)y, (short)(x + w), (short)(y + h)});
      g.setColor(0x283c64);
      g.fillRect(x, y, w, h);
      for(int i = 0; i < lines.length; ++i) {
         int top = y + h / 3 + i * this.lineHeight;
         if(i == cursor[0]) {
            g.setColor(0x5078b4);
            g.fillRect(x, top, w, this.lineHeight);
         }
         g.setColor(0xffffff);
         g.drawString(lines[i], x + w / 2, top, 17);
      }
      g.setClip(old[0], old[1], old[2], old[3]);
   }

   /** The label in black, its bottom-left (bottom-right when rightAligned) corner at (x, y). */
   public final void drawSoftKey(int x, int y, Graphics g, String label, boolean rightAligned) {
      g.setColor(0);
      g.drawString(label, x, y, rightAligned ? 40 : 36);
   }

   /** A Vector holding pack packNo. */
   private Vector pack(int packNo) {
      Vector v = new Vector();
      this.loadPack(packNo, v, true);
      return v;
   }

   /** Sets the clip to rect {left, top, right, bottom} (the whole screen when null); returns the old {x, y, w, h}. */
   private static int[] clipTo(Graphics g, short[] rect) {
      int[] old = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
      if(rect == null) {
         g.setClip(0, 0, screenWidth, screenHeight);
      } else {
         g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
      }
      return old;
   }

   /**
    * Reads /gfx/name.txt into an array (at least `size` long) indexed by each line's first number.
    * A line is split into groups at '|', each group the short[] of its integers; '#' starts a
    * comment to the end of the line, and lines without numbers are skipped.
    */
   private static short[][][] readRows(String name, int size) {
      Vector rows = new Vector();
      Vector groups = new Vector();
      short[] nums = new short[2048];
      int count = 0;
      int value = 0;
      int sign = 1;
      boolean digits = false;
      boolean comment = false;
      try {
         java.io.InputStream in = GameCanvas.class.getResourceAsStream("/gfx/" + name + ".txt");
         for(int c = 0; c >= 0; ) {
            c = in.read();
            if(c == '#') {
               comment = true;
            } else if(c == '\n' || c < 0) {
               comment = false;
            } else if(comment) {
               c = ' ';
            }
            if(c >= '0' && c <= '9') {
               value = value * 10 + c - '0';
               digits = true;
               continue;
            }
            if(digits) {
               nums[count++] = (short)(sign * value);
            }
            digits = false;
            value = 0;
            sign = c == '-' ? -1 : 1;
            boolean end = c == '\n' || c < 0;
            if(c == '|' || end && (count > 0 || groups.size() > 0)) {
               short[] group = new short[count];
               System.arraycopy(nums, 0, group, 0, count);
               groups.addElement(group);
               count = 0;
            }
            if(end && groups.size() > 0) {
               short[][] row = new short[groups.size()][];
               groups.copyInto(row);
               rows.addElement(row);
               groups.removeAllElements();
               size = Math.max(size, row[0][0] + 1);
            }
         }
         in.close();
      } catch (java.io.IOException e) {
      }
      short[][][] byId = new short[size][][];
      for(int i = 0; i < rows.size(); ++i) {
         short[][] row = (short[][])rows.elementAt(i);
         byId[row[0][0]] = row;
      }
      return byId;
   }

   // ---------------------------------------------------------------- text, dialogs and notices

   public Font font = Font.getFont(0, 0, 8);
   public int lineHeight = font.getHeight();
   public int dialogResult = 0;
   public String pendingText;
   public boolean boxReady = false;
   public boolean portraitRight = false;
   public int softKeyLeft = -1;
   public int softKeyRight = -1;
   public boolean showingText = false;
   public String[] textLines;
   public int textLineCount = 0;
   public int[] menuCursor = new int[1];
   public String[] pauseMenuItems;

   public final void drawTextLine(Graphics g, String text, int x, int y, int start, int color, int a, int b) {
   }

   public final void drawTextAt(Graphics g, int x, int y, String text, int anchor, int style, int color, int shadow) {
   }

   public static void drawStyledText(Graphics g, int color, int shadow, String text, int x, int y, int anchor) {
   }

   public final int measureText(String text, boolean whole) {
      return 0;
   }

   public final int measureLines(String[] lines, int[] widths, boolean flag) {
      return 0;
   }

   public final String[] wrapText(String text, int maxWidth) {
      return null;
   }

   public final String[] wrapByWidth(String text, char separator, int maxWidth) {
      return null;
   }

   public final String[] splitLines(String text) {
      return null;
   }

   public final void showDialog(String line, short[] portrait, int style) {
   }

   public final void showConfirm(String question, int style) {
   }

   public final void showNotice(String text, Object unused, int style, int position) {
   }

   /**
    * Gives the frame's key (-1 for none) to the open dialog, confirm box or notice. True while one
    * is open, and on the frame whose key closes it, so that nothing else sees that key.
    */
   final boolean dialogKey(int key) {
      return false;
   }

   /** Draws the open dialog, confirm box or notice, and the soft-key labels, over the frame. */
   final void drawDialogs(Graphics graphics) {
   }

   // ---------------------------------------------------------------- sound

   public static int volume = 3;
   public static boolean soundOn = true;
   public static byte musicTrack = -1;

   public final void playMusic() {
   }

   public static void stopMusic() {
   }

   public final void applyVolume() {
   }

   public final int adjustValue(int value, int count, int keyCode, int step) {
      return value;
   }
}
