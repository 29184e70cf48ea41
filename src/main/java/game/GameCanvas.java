package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * GameCanvas.java - The full-screen canvas that drives the game
 * Runs the frame loop, reads keys, loads the data files and packs, and draws text, frames and
 * dialogs for World and the sprites
 */
public class GameCanvas extends Canvas implements Runnable {

   public static short screenWidth;
   public static short screenHeight;
   public static boolean needsRepaint = false;
   public int tick = 0;
   public int transitionTick = 0;
   public int heldKeys = 0;
   /**
    * The key pressed since the last frame, 0 when none: -1 is the up key, which World's menus
    * would take as a move on every frame.
    */
   private int lastKey = 0;
   private Thread loop;
   private SplashScreen splash;
   /** 0 start screens, 100 main menu, 1 play, 5 ending screen. */
   byte state = 0;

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
         this.lastKey = 0;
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
         } else {
            SplashScreen.updateScreen();
            // The last logo screen clears soundEnabled when its 2 s are over.
            if(SplashScreen.screen == 3 && !SplashScreen.soundEnabled) {
               this.splash.releaseImages();
               this.splash = null;
               this.openMenu();
            }
         }
         break;
      case 1:
         this.activeWorld.update(key);
         // A box's answer is read on the update after it closed; kept longer, the pause menu
         // would take a script line's answer for its quit question.
         this.dialogResult = 0;
         break;
      case 100:
         this.updateMenu(key);
         break;
      case 101:
         this.updateMenuScreen(key);
         break;
      case 5:
         if(key == -6) {
            this.splash = null;
            this.setState((byte)100);
         } else if(key == -7) {
            this.loop = null;
            stopMusic();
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
         break;
      default:
         this.paintWorld(graphics);
      }
      this.drawDialogs(graphics);
      needsRepaint = false;
   }

   /** Starts the frame loop, and resumes the timers that hideNotify froze. */
   protected void showNotify() {
      if(this.frozen) {
         this.frozen = false;
         this.activeWorld.resumeTimers();
         this.activeWorld.resumeBosses();
         this.playMusic();
      }
      if(this.loop == null && Main.instance != null) {
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   /** Stops the frame loop; in play the timers and the type-50 towers freeze. */
   protected void hideNotify() {
      this.loop = null;
      if(this.state == 1 && !this.frozen) {
         this.frozen = true;
         this.activeWorld.pauseTimers();
         this.activeWorld.pauseBosses();
         stopMusic();
      }
   }

   protected void keyPressed(int keyCode) {
      this.lastKey = keyCode;
      for(int id = 0; id < KEY_CODES.length; ++id) {
         if(isKey(id, keyCode)) {
            this.heldKeys |= 1 << id;
         }
      }
   }

   protected void keyReleased(int keyCode) {
      for(int id = 0; id < KEY_CODES.length; ++id) {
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

   public static boolean isKey(int keyId, int keyCode) {
      for(int i = 0; keyId >= 0 && i < KEY_CODES[keyId].length; ++i) {
         if(KEY_CODES[keyId][i] == keyCode) {
            return true;
         }
      }
      return false;
   }

   public static int keyCodeFor(int keyId) {
      return KEY_CODES[keyId > 20 ? keyId - 9 : keyId][0];
   }

   /** Map ids stay below this; 9 is the menu map. */
   private static final int MAP_COUNT = 12;
   public World activeWorld;
   public boolean loading = false;
   public int menuChoice = 0;
   private int progress = -1;
   int menuRow = 0;
   private String[] menuItems = {};
   /** True while the timers are frozen by hideNotify. */
   private boolean frozen = false;

   public final void setState(byte state) {
      this.state = state;
      this.menuRow = 0;
      // The menu shows the menu map in mode 0 without units: a stage lost, won or quit leaves the
      // world in mode 14 or 6, whose screens draw the packs that resetToMenu releases, and its
      // units would stay drawn over the menu. Its screen goes back to 0 too: the final victory
      // (7) left there kept the next game's skill panel from ever opening. The last screen's soft-key
      // labels go too.
      if(state == 100 && this.activeWorld != null) {
         this.activeWorld.stateValue(0, 0, true);
         this.activeWorld.screenState = 0;
         this.softKeyLeft = this.softKeyRight = -1;
         World.enemies.removeAllElements();
         World.effects.removeAllElements();
         this.activeWorld.sprites.removeAllElements();
      }
   }

   public final void setProgress(int percent) {
      this.progress = percent;
      this.render();
   }

   public final void attachWorld(World world) {
      this.activeWorld = world;
   }

   /** Player2's death path: back to the main menu, where its notice is shown. */
   public final void endGame() {
      this.activeWorld.resetToMenu();
   }

   /** After the start screens: the one World, on the menu map. */
   private void openMenu() {
      if(this.activeWorld == null) {
         this.attachWorld(new World(this, MAP_COUNT));
      }
      this.activeWorld.resetToMenu();
   }

   /** The main menu: its items come from the global script's text 0, continue only while a game is saved. */
   private void updateMenu(int key) {
      World world = this.activeWorld;
      String[] items = this.splitLines(scriptTexts[0]);
      String[] shown = new String[world.hasSave(0) ? 5 : 4];
      for(int i = 0, j = 0; j < shown.length; ++i) {
         if(i != 1 || shown.length == 5) {
            shown[j++] = items[i];
         }
      }
      this.menuItems = shown;
      int item = this.menuRow + (this.menuItems.length == 5 || this.menuRow == 0 ? 0 : 1);
      if(key == -1 || key == 50) {
         this.menuRow = (this.menuRow + this.menuItems.length - 1) % this.menuItems.length;
      } else if(key == -2 || key == 56) {
         this.menuRow = (this.menuRow + 1) % this.menuItems.length;
      } else if(key == -5 || key == 53 || key == -6) {
         switch(item) {
         case 0:
            world.clearState();
            world.loadLevel();
            world.loadMenuData();
            world.stateValue(0, 0, true);
            this.state = 1;
            break;
         case 1:
            world.loadLevel();
            world.loadMenuData();
            world.loadGame();
            this.state = 1;
            break;
         case 2:
            // No loadLevel here: it adds the owned towers and skills again, and a new game after
            // the help screen would then own them twice.
            world.loadMenuData();
            world.loadResources();
         case 3:
            world.setScreen(item + 2);
            world.stateValue(0, 14, true);
            world.suspended = false;
            this.state = 101;
            break;
         default:
            this.state = 5;
            this.splash = new SplashScreen(screenWidth, screenHeight, this);
            SplashScreen.setScreen(5);
         }
      }
   }

   /** Help and sound screens opened from the main menu: select switches sound or the help book's list; World's back key returns to the menu. */
   private void updateMenuScreen(int key) {
      World world = this.activeWorld;
      if(world.screenState == 5 && (key == -5 || key == 53 || key == -6)) {
         soundOn = !soundOn;
         if(soundOn) {
            this.playMusic();
         } else {
            stopMusic();
         }
      } else if(world.screenState == 4 && (key == -5 || key == 53 || key == -6)) {
         world.useAltMenu = !world.useAltMenu;
         world.setScreen(4);
      } else {
         world.update(key);
      }
      if(world.screenState == 3) {
         world.screenState = 0;
         this.setState((byte)100);
      }
   }

   private void paintWorld(Graphics graphics) {
      World world = this.activeWorld;
      if(this.progress >= 0) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         this.drawAnimAt(graphics, this.loadingPack, screenWidth >> 1, screenHeight >> 1, 0, -1);
         graphics.setColor(16777215);
         graphics.fillRect(20, screenHeight - 40, (screenWidth - 40) * this.progress / 100, 6);
         return;
      }
      boolean shaking = world.shaking;
      if(shaking) {
         world.applyShake(graphics, true);
      }
      world.paint(graphics);
      if(shaking) {
         world.applyShake(graphics, false);
      }
      if(world.stateValue(0, 0, false) == 14) {
         world.drawScreen(graphics);
      }
      if(this.state == 100) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         for(int i = 0; i < this.menuItems.length; ++i) {
            drawStyledText(graphics, i == this.menuRow ? 16359201 : 16777215, 0, this.menuItems[i], screenWidth >> 1, (screenHeight >> 1) + i * (this.lineHeight + 8), 17);
         }
      }
   }

   /** The global script 0 (data/script.txt): its texts, whose lines are separated by '|', and codes. */
   public static String[] scriptTexts;
   public static int[] scriptCodes;
   public Vector profileTable = this.table(0);
   public Vector skillTable = this.table(1);
   public Vector towerTable = this.table(2);
   public Vector shopTable = this.table(3);
   public Vector helpTable = this.table(4);
   public Vector stageTable = new Vector();
   public Vector waveTable = new Vector();
   public Vector unitTable = this.table(5);
   public Vector playerTable = this.table(6);
   public Vector itemFlagTable = this.table(7);
   public Vector questFlagTable = this.table(8);

   /** The int value of a cell (0 when it is not a number); with out, its text goes to out[0]. */
   public static int readField(Vector table, int row, int col, int base, String[] out, boolean raw) {
      if(out != null) {
         out[0] = ((String[])table.elementAt(3 + 2 * row))[col];
      }
      return ((int[])table.elementAt(2 + 2 * row))[col];
   }

   /** The parts between separators: {""} for "", {text} when there is no separator. */
   public static String[] split(String text, char separator) {
      Vector parts = new Vector();
      int start = 0;
      for(int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
         parts.addElement(text.substring(start, end));
      }
      parts.addElement(text.substring(start));
      return strings(parts);
   }

   /** True for a column whose header name starts with '-'. */
   public static boolean isColumnSkipped(Vector table, int col) {
      return ((int[])table.elementAt(1))[col] != 0;
   }

   /**
    * Replaces the contents of into with table data/t<tableNo>.txt: element 0 the header names,
    * element 1 the skip flag of each column, then per row an int[] of cell values and a String[]
    * of cell texts. Cells are separated by tabs; missing cells at a row's end are empty.
    */
   public final void loadTable(int tableNo, Vector into) {
      String[] lines = readLines("t" + tableNo);
      String[] names = split(lines[0], '\t');
      int[] skipped = new int[names.length];
      into.removeAllElements();
      into.addElement(names);
      into.addElement(skipped);
      for(int col = 0; col < names.length; ++col) {
         skipped[col] = names[col].startsWith("-") ? 1 : 0;
      }
      for(int row = 1; row < lines.length; ++row) {
         String[] cells = split(lines[row], '\t');
         String[] texts = new String[names.length];
         int[] values = new int[names.length];
         for(int col = 0; col < names.length; ++col) {
            texts[col] = col < cells.length ? cells[col] : "";
            try {
               values[col] = Integer.parseInt(texts[col]);
            } catch (NumberFormatException e) {
            }
         }
         into.addElement(values);
         into.addElement(texts);
      }
   }

   public static void fillColumn(int[][] rows, int col, int value) {
      for(int i = 0; i < rows.length; ++i) {
         rows[i][col] = value;
      }
   }

   /** Writes the array's length, then its elements; type 1 int[], 2 short[], 4 boolean[]. */
   public static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
      int length = type == 1 ? ((int[])array).length : type == 2 ? ((short[])array).length : ((boolean[])array).length;
      out.writeInt(length);
      for(int i = 0; i < length; ++i) {
         if(type == 1) {
            out.writeInt(((int[])array)[i]);
         } else if(type == 2) {
            out.writeShort(((short[])array)[i]);
         } else {
            out.writeBoolean(((boolean[])array)[i]);
         }
      }
   }

   public static Object readArray(DataInputStream in, int base, int type) throws IOException {
      int length = in.readInt();
      int[] ints = new int[type == 1 ? length : 0];
      short[] shorts = new short[type == 2 ? length : 0];
      boolean[] flags = new boolean[type == 4 ? length : 0];
      for(int i = 0; i < length; ++i) {
         if(type == 1) {
            ints[i] = in.readInt();
         } else if(type == 2) {
            shorts[i] = in.readShort();
         } else {
            flags[i] = in.readBoolean();
         }
      }
      return type == 1 ? (Object)ints : type == 2 ? (Object)shorts : flags;
   }

   /**
    * Fills the world's map fields from data/map<mapId>.txt, with the global script as script 0
    * and the map's scripts after it. False when the map has no file.
    */
   public final boolean loadMap(int mapId, World world, boolean play) {
      String[] lines = readLines("map" + mapId);
      if(lines == null) {
         return false;
      }
      World.tileSets[0] = World.tileSets[1] = new short[0];
      Object[] parsed = parse(lines, world);
      world.scripts = (String[][])parsed[0];
      World.commandCodes = (int[][])parsed[1];
      world.scripts[0] = scriptTexts;
      World.commandCodes[0] = scriptCodes;
      int[][] grid = World.mapGrid = (int[][])parsed[2];
      byte[] params = world.mapParams;
      world.cameraState[8] = (short)(params[6] * grid[0].length + params[9] * grid.length);
      world.cameraState[9] = (short)(params[8] * grid.length + params[7] * grid[0].length);
      world.cameraState[10] = (short)grid[0].length;
      world.cameraState[11] = (short)grid.length;
      return true;
   }

   /** The number of scripts of a map with the global script 0: 1 for a map without a file. */
   public final int countScripts(int mapId, World world) {
      String[] lines = readLines("map" + mapId);
      int count = 1;
      for(int i = 0; lines != null && i < lines.length; ++i) {
         if(lines[i].startsWith("script")) {
            ++count;
         }
      }
      return count;
   }

   /** Line lineNo of a text whose lines are separated by '|'. */
   public static String lineOf(String text, int lineNo) {
      return split(text, '|')[lineNo];
   }

   public final String getText(int group, int index) {
      return lineOf(scriptTexts[group], index);
   }

   static {
      Object[] global = parse(readLines("script"), null);
      scriptTexts = ((String[][])global[0])[0];
      scriptCodes = ((int[][])global[1])[0];
   }

   private Vector table(int tableNo) {
      Vector table = new Vector();
      this.loadTable(tableNo, table);
      return table;
   }

   /** The lines of data/<name>.txt without empty and '#' lines, or null when there is no file. */
   private static String[] readLines(String name) {
      try {
         InputStream in = GameCanvas.class.getResourceAsStream("/data/" + name + ".txt");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         // A missing file gives a null stream, which ends here too.
         for(int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
         }
         in.close();
         String[] all = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
         Vector lines = new Vector();
         for(int i = 0; i < all.length; ++i) {
            if(all[i].length() > 0 && all[i].charAt(0) != '#') {
               lines.addElement(all[i]);
            }
         }
         return strings(lines);
      } catch (Exception e) {
         return null;
      }
   }

   private static String[] strings(Vector texts) {
      String[] out = new String[texts.size()];
      texts.copyInto(out);
      return out;
   }

   /** The space-separated numbers of a text, decimal or hex with 0x. */
   private static int[] numbers(String text) {
      String[] parts = split(text.trim(), ' ');
      int[] values = new int[parts[0].length() == 0 ? 0 : parts.length];
      for(int i = 0; i < values.length; ++i) {
         values[i] = parts[i].startsWith("0x") ? (int)Long.parseLong(parts[i].substring(2), 16) : Integer.parseInt(parts[i]);
      }
      return values;
   }

   private static short[] shorts(int[] values) {
      short[] out = new short[values.length];
      for(int i = 0; i < values.length; ++i) {
         out[i] = (short)values[i];
      }
      return out;
   }

   /**
    * Reads the lines of a map or script file: "params", "masks", "ground", "decor" and "units"
    * set the world's map fields, "row" adds a grid row, "script" starts the next script, "text"
    * adds a text to it, "+" adds a line to its last text and "code" adds command codes. Gives
    * {String[][] texts, int[][] codes, int[][] grid} with one entry per script; entry 0 holds what
    * comes before the first "script" line.
    */
   private static Object[] parse(String[] lines, World world) {
      Vector texts = new Vector();
      Vector codes = new Vector();
      Vector rows = new Vector();
      texts.addElement(new Vector());
      codes.addElement(new StringBuffer());
      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
         Vector text = (Vector)texts.lastElement();
         switch(line.charAt(0)) {
         case 's':
            texts.addElement(new Vector());
            codes.addElement(new StringBuffer());
            break;
         case 't':
            text.addElement(rest);
            break;
         case '+':
            text.setElementAt(text.lastElement() + "|" + rest, text.size() - 1);
            break;
         case 'c':
            ((StringBuffer)codes.lastElement()).append(' ').append(rest);
            break;
         case 'p':
            int[] params = numbers(rest);
            world.mapParams = new byte[params.length];
            for(int j = 0; j < params.length; ++j) {
               world.mapParams[j] = (byte)params[j];
            }
            break;
         case 'm':
            world.fieldMasks = numbers(rest);
            break;
         case 'g':
            world.tileTypes = shorts(numbers(rest));
            break;
         case 'd':
            World.tileSets[0] = shorts(numbers(rest));
            break;
         case 'u':
            World.tileSets[1] = shorts(numbers(rest));
            break;
         case 'r':
            rows.addElement(numbers(rest));
         }
      }
      String[][] scripts = new String[texts.size()][];
      int[][] commands = new int[texts.size()][];
      for(int i = 0; i < scripts.length; ++i) {
         scripts[i] = strings((Vector)texts.elementAt(i));
         commands[i] = numbers(codes.elementAt(i).toString());
      }
      int[][] grid = new int[rows.size()][];
      rows.copyInto(grid);
      return new Object[] {scripts, commands, grid};
   }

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
   private static Image[] sheets = new Image[100];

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

   public Vector effectSlots = this.pack(9);
   public Vector terrainPack = new Vector();
   public Vector objectPack = new Vector();
   public Vector obstaclePack = new Vector();
   public Vector scenePack = new Vector();
   public Vector loadingPack = this.pack(8);
   public Vector menuPack = new Vector();
   public Vector dialogPack = new Vector();
   public Vector badgePack = new Vector();
   public Vector iconPack = new Vector();
   public Vector[] portraitPacks = {new Vector()};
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
                  sheets[p[0]] = Image.createImage("/gfx/sheet" + p[0] + ".png");
               } catch (IOException e) {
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
         InputStream in = GameCanvas.class.getResourceAsStream("/gfx/" + name + ".txt");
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
      } catch (IOException e) {
      }
      short[][][] byId = new short[size][][];
      for(int i = 0; i < rows.size(); ++i) {
         short[][] row = (short[][])rows.elementAt(i);
         byId[row[0][0]] = row;
      }
      return byId;
   }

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

   /** Draws one line with its top-left corner at (x, y); colour -1 is white. */
   public final void drawTextLine(Graphics g, String text, int x, int y, int start, int color, int a, int b) {
      g.setFont(this.font);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   /** Style 0 draws the text over a shadow one pixel down-right, any other style inside an outline. */
   public final void drawTextAt(Graphics g, int x, int y, String text, int anchor, int style, int color, int shadow) {
      if(style == 0) {
         g.setFont(this.font);
         g.setColor(shadow);
         g.drawString(text, x + 1, y + 1, anchor);
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      } else {
         drawStyledText(g, shadow, color, text, x, y, anchor);
      }
   }

   /** Draws the text in the fill colour inside a one-pixel outline of the outline colour. */
   public static void drawStyledText(Graphics g, int outline, int fill, String text, int x, int y, int anchor) {
      g.setFont(Main.canvas.font);
      g.setColor(outline);
      for(int i = 0; i < 4; ++i) {
         g.drawString(text, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
      }
      g.setColor(fill);
      g.drawString(text, x, y, anchor);
   }

   public final int measureText(String text, boolean whole) {
      return this.font.stringWidth(text);
   }

   /** Puts the width of each line in widths and returns the line count. */
   public final int measureLines(String[] lines, int[] widths, boolean unused) {
      for(int i = 0; i < lines.length; ++i) {
         widths[i] = this.measureText(lines[i], true);
      }
      return lines.length;
   }

   /** Splits at '|' and wraps each part to maxWidth pixels. */
   public final String[] wrapText(String text, int maxWidth) {
      return this.wrapByWidth(text, '|', maxWidth);
   }

   /**
    * Splits at separator, then breaks each part before the character that would pass maxWidth
    * pixels (Chinese has no spaces, so any character may start a line). "" gives {""}.
    */
   public final String[] wrapByWidth(String text, char separator, int maxWidth) {
      Vector lines = new Vector();
      int start = 0;
      int width = 0;
      for(int i = 0; i <= text.length(); ++i) {
         if(i == text.length() || text.charAt(i) == separator) {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            width = 0;
         } else {
            int w = this.font.charWidth(text.charAt(i));
            if(i > start && width + w > maxWidth) {
               lines.addElement(text.substring(start, i));
               start = i;
               width = 0;
            }
            width += w;
         }
      }
      return strings(lines);
   }

   /** The lines of a multi-line text, separated by '|'. */
   public final String[] splitLines(String text) {
      return this.wrapByWidth(text, '|', Integer.MAX_VALUE);
   }

   /** Opens a script line, closed by any key; portrait is a frame list and may be null. */
   public final void showDialog(String line, short[] portrait, int style) {
      this.openBox(line, 0);
      this.dialogPortrait = portrait;
      this.dialogSpeaker = this.activeWorld.speakerName;
   }

   /** Opens a yes/no box: left soft or select answers 1, right soft 2. */
   public final void showConfirm(String question, int style) {
      this.openBox(question, 1);
   }

   /** Opens a notice, closed like a yes/no box. */
   public final void showNotice(String text, Object unused, int style, int position) {
      this.openBox(text, 2);
   }

   /**
    * Gives the frame's key (0 for none) to the open dialog, confirm box or notice. True while one
    * is open, and on the frame whose key closes it, so that nothing else sees that key.
    */
   final boolean dialogKey(int key) {
      if(this.showingText) {
         // Up and down scroll while held.
         if((this.heldKeys & 0x2004) != 0 && this.menuCursor[0] > 0) {
            --this.menuCursor[0];
         }
         if((this.heldKeys & 0x4100) != 0 && this.menuCursor[0] < this.textLineCount - screenHeight / this.lineHeight + 2) {
            ++this.menuCursor[0];
         }
         this.showingText = key != -7;
         return true;
      }
      if(this.pendingText == null) {
         return false;
      }
      if(this.boxKind == 0 ? key != 0 : key == -6 || key == -5 || key == -7) {
         this.dialogResult = key == -7 ? 2 : 1;
         this.pendingText = null;
      }
      return true;
   }

   /** Draws the open dialog, confirm box or notice, and the soft-key labels, over the frame. */
   final void drawDialogs(Graphics g) {
      int w = screenWidth;
      int h = screenHeight;
      int lh = this.lineHeight;
      g.setClip(0, 0, w, h);
      int left = this.softKeyLeft;
      int right = this.softKeyRight;
      if(this.showingText) {
         g.setColor(0);
         g.fillRect(0, 0, w, h);
         for(int i = 0; i < h / lh - 2 && this.menuCursor[0] + i < this.textLineCount; ++i) {
            this.drawTextLine(g, this.textLines[this.menuCursor[0] + i], 4, 4 + i * lh, 0, -1, 0, 0);
         }
         left = -1;
         right = 5;
      }
      String text = this.pendingText;
      if(text != null) {
         String[] lines = this.wrapText(text, w - 16);
         String name = this.boxKind == 0 ? this.dialogSpeaker : null;
         int top = name == null ? 0 : 1;
         int boxH = (lines.length + top) * lh + 8;
         int y = this.boxKind == 0 ? h - lh - 4 - boxH : h - boxH >> 1;
         if(this.boxKind == 0 && this.dialogPortrait != null) {
            this.drawFrames(g, this.dialogPortrait, this.portraitRight ? w - 48 : 48, y, 0, -1, new short[] {0, 0, (short)w, (short)y}, false);
            g.setClip(0, 0, w, h);
         }
         g.setColor(14332777);
         g.fillRect(4, y, w - 8, boxH);
         g.setColor(2365449);
         g.drawRect(4, y, w - 9, boxH - 1);
         if(name != null) {
            this.drawTextLine(g, name, 8, y + 4, 0, 9109504, 0, 0);
         }
         for(int i = 0; i < lines.length; ++i) {
            this.drawTextLine(g, lines[i], 8, y + 4 + (i + top) * lh, 0, 2365449, 0, 0);
         }
         left = this.boxKind == 0 ? -1 : 4;
         right = this.boxKind == 1 ? 5 : -1;
      }
      this.drawKeyLabel(g, left, 2, 36);
      this.drawKeyLabel(g, right, w - 2, 40);
   }

   /** 0 script line, 1 yes/no, 2 notice; the box is open while pendingText is not null. */
   private int boxKind;
   /** The open script line's portrait frames and speaker (World's speakerName when it opened). */
   short[] dialogPortrait;
   String dialogSpeaker;

   private void openBox(String text, int kind) {
      this.pendingText = text;
      this.boxKind = kind;
      this.dialogResult = 0;
   }

   /** Draws soft-key label index (into the lines of scriptTexts[5]; -1 none) at the screen bottom. */
   private void drawKeyLabel(Graphics g, int index, int x, int anchor) {
      if(index >= 0) {
         this.drawTextAt(g, x, screenHeight - 2, this.splitLines(scriptTexts[5])[index], anchor, 3, -1, 0);
      }
   }

   public static int volume = 3;
   public static boolean soundOn = true;
   public static byte musicTrack = -1;
   /** The playing track, null when none plays or when its player failed. */
   static Player music;

   /**
    * Plays track musicTrack (resource /sound/<track>.mid) looped at the volume, in place of any
    * other track; nothing while sound is off or no track is set. A player that fails is dropped.
    */
   public final void playMusic() {
      stopMusic();
      if(soundOn && musicTrack != -1) {
         try {
            music = Manager.createPlayer(this.getClass().getResourceAsStream("/sound/" + musicTrack + ".mid"), "audio/midi");
            music.realize();
            music.setLoopCount(-1);
            this.applyVolume();
            music.start();
         } catch (Exception e) {
            music = null;
         }
      }
   }

   /** Stops and closes the playing track. */
   public static void stopMusic() {
      if(music != null) {
         music.close();
         music = null;
      }
   }

   /** Sets the playing track's level to volume * 20. */
   public final void applyVolume() {
      VolumeControl control = music == null ? null
            : (VolumeControl)music.getControl("VolumeControl");
      if(control != null) {
         control.setLevel(volume * 20);
      }
   }

   /** Left (-3, 52) lowers and right (-4, 54) raises the value within 0..count-1; step is unused. */
   public final int adjustValue(int value, int count, int keyCode, int step) {
      if((keyCode == -3 || keyCode == 52) && value > 0) {
         --value;
      } else if((keyCode == -4 || keyCode == 54) && value < count - 1) {
         ++value;
      }
      return value;
   }
}
