package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTest {

   @Test
   public void spawnedUnitsTakeFramesHitBoxAndTypeFromTheData() {
      Emu.start();
      World world = new World(Main.canvas, 12);
      World.tileSets = new short[][] {{2}, {0, 1}};
      world.mapParams = new byte[12];
      Sprite unit = world.spawnUnit(1, 100, 100, -1, 0, 3, 2, false);
      assertSame(GameCanvas.spriteGroups[0], unit.frames);
      assertEquals(0x13, unit.typeCode);
      unit.setAction(0, 3); // attack, frame 15: hit box 2
      assertEquals(-14, unit.hitLeft);
      assertEquals(-16, unit.hitTop);
      assertEquals(-4, unit.hitRight);
      assertEquals(-8, unit.hitBottom);
      Sprite tower = world.spawnUnit(40, 50, 100, -1, 0, 0, 2, false);
      assertTrue(tower instanceof Enemy);
      assertEquals(40, tower.getTypeId());
      tower.setAction(0, 2); // attack, frame 23: hit box 4, whose right edge 127 is open-ended
      assertEquals(8, tower.hitLeft);
      assertEquals(127 + 119, tower.hitRight);
      // a type no sprite in tileSets[1] has falls back to sprite 0
      assertSame(GameCanvas.spriteGroups[0], world.spawnUnit(7, 80, 100, -1, 0, 3, 2, false).frames);
   }

   @Test
   public void packFramesGiveTheirPartsAndLayoutPoints() {
      Emu.start();
      GameCanvas canvas = Main.canvas;
      Vector ui = new Vector();
      canvas.loadPack(9, ui, true);
      short[][] out = new short[1][];
      canvas.pickSprites(ui, 0, out);
      assertEquals(20, out[0].length);
      assertEquals(4, out[0][0]); // tower bar origin (4, 17)
      assertEquals(17, out[0][1]);
      assertEquals(132, out[0][12]); // first skill icon (132, 44)
      assertEquals(44, out[0][13]);
      canvas.pickSprites(ui, 5, out);
      assertEquals(220, out[0][10]); // help text right edge, an x
      canvas.pickSprites(ui, 13, out);
      assertNull(out[0]);
      assertEquals(6, canvas.frameWidth(ui, 9, 4));
      short[] bounds = new short[4];
      canvas.getFrameBounds(100, 50, ((short[]) ui.elementAt(1))[12], bounds, 8); // HUD icon 0, 18x18
      assertEquals("[91, 41, 109, 59]", java.util.Arrays.toString(bounds));
      canvas.getFrameBounds(120, 160, ((short[]) ui.elementAt(1))[0], bounds, -1);
      assertEquals("[0, 0, 240, 64]", java.util.Arrays.toString(bounds));
      assertEquals(21, GameCanvas.getAnimationLength(canvas.flagSprites));
      assertTrue(canvas.scorePopup.length >= 12);
   }

   @Test
   public void worldPaintDrawsTilesAndHudAndFramesStayInTheirClip() throws Exception {
      Emu.start();
      World world = new World(Main.canvas, 12);
      World.tileSets = new short[][] {{}, {0}};
      world.mapParams = new byte[] {0, 0, 8, 16, 24, 0, 15, 0, 20, 0, 15, 20};
      world.fieldMasks = new int[] {255, 255, 255, 255};
      world.tileTypes = new short[] {0, 0, 1, 0, 2, 0, 3, 0};
      World.mapGrid = new int[16][16];
      for (int i = 0; i < 256; i++) {
         World.mapGrid[i / 16][i % 16] = i % 4 + 1; // tile frame = column % 4
      }
      world.loadGame(); // loads the packs and layouts; there is no save to read
      Emu.field(World.class, "needsReload").set(world, Boolean.FALSE);
      Emu.field(World.class, "randomSlots").set(world, new int[0]);
      world.resources = new int[6];
      world.stateValue(0, 6, true); // play: the HUD is drawn
      Image image = Image.createImage(240, 320);
      world.paint(image.getGraphics());
      assertEquals(0x9a6b3a, pixel(image, 22, 110)); // cell (1, 5): tile 1
      assertEquals(0x3c78c8, pixel(image, 52, 110)); // cell (3, 5): tile 3
      assertEquals(790637, pixel(image, 22, 100)); // row gap: the map's fill colour
      assertEquals(0x8c8c8c, pixel(image, 120, 5)); // HUD bar
      assertEquals(0x283c64, pixel(image, 5, 20)); // first tower slot

      // the HUD frame drawn with a clip matches the unclipped frame inside the clip, and leaves the
      // rest black
      Image whole = Image.createImage(240, 320);
      Graphics g = whole.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      Main.canvas.drawAnimAt(g, Main.canvas.effectSlots, 120, 160, 0, -1);
      g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setClip(0, 0, 10, 10);
      Main.canvas.drawAnim(g, Main.canvas.effectSlots, 120, 160, 0, -1, new short[] {40, 10, 90, 30});
      assertEquals(10, g.getClipWidth()); // the caller's clip is back
      for (int y = 0; y < 320; y++) {
         for (int x = 0; x < 240; x++) {
            boolean in = x >= 40 && x < 90 && y >= 10 && y < 30;
            assertEquals(x + "," + y, in ? pixel(whole, x, y) : 0, pixel(image, x, y));
         }
      }
      assertEquals(0x283c64, pixel(image, 45, 20)); // a slot inside the clip
      assertEquals(0x8c8c8c, pixel(image, 45, 12)); // the bar
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

}
