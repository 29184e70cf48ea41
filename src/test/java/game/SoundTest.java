/*
 * Checks music handling through the static GameCanvas.music player. play sets the static sound
 * flag and track number and asks the shared canvas to play. The tests cover volume keys on the
 * sound screen, sound turned off, and a track number that cannot be played.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

   private static void play(int track) {
      GameCanvas.soundOn = true;
      GameCanvas.musicTrack = (byte) track;
      Main.canvas.playMusic();
   }

   @Test
   public void soundScreenKeysMoveTheVolumeWithinZeroToFive() {
      Emu.start();
      play(1);
      // A fresh World set to screenState 5 with this state value lets update act as the sound
      // screen without going through the menus.
      World w = new World(Main.canvas, 12);
      w.suspended = false;
      w.screenState = 5;
      w.stateValue(0, 14, true);
      GameCanvas.volume = 1;
      // Keys and the volume expected after each. Starting at 1, -3 gives 0 and 0 stays the floor;
      // four 54 presses climb from 1 to 5, and 5 stays the ceiling.
      int[] keys = {-3, 52, -3, -4, 54, 54, 54, 54, -4, 52, -1, 50};
      int[] volumes = {0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 4, 4};
      for (int i = 0; i < keys.length; i++) {
         w.update(keys[i]);
         assertEquals("key " + i, volumes[i], GameCanvas.volume);
      }
      assertEquals(Player.STARTED, GameCanvas.music.getState());
   }

   @Test
   public void soundOffStopsTheTrackAndKeepsItFromStarting() {
      Emu.start();
      play(2);
      Player track = GameCanvas.music;
      assertEquals(Player.STARTED, track.getState());
      GameCanvas.soundOn = false;
      GameCanvas.stopMusic();
      assertNull(GameCanvas.music);
      // stopMusic closes the player and clears the field. With soundOn false, neither playMusic
      // nor track -1 starts anything.
      assertEquals(Player.CLOSED, track.getState());
      Main.canvas.playMusic();
      assertNull(GameCanvas.music);
      play(-1);
      assertNull(GameCanvas.music);
   }

   @Test
   public void aTrackThatCannotPlayLeavesTheGameRunning() {
      Emu.start();
      // Track 99 must not stop the tick count, and a later valid track still gets a player.
      play(99);
      final int tick = Main.canvas.tick;
      Emu.waitFor(new Emu.Check() { public boolean ok() { return Main.canvas.tick > tick + 3; } }, 2000);
      play(3);
      assertNotNull(GameCanvas.music);
      assertTrue(Main.canvas.tick > tick);
   }
}
