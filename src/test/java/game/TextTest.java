/*
 * Exercises the canvas's dialog and text tools: script lines with a speaker and portrait, yes/no
 * prompts that queue triggers, notices, the scrolling text viewer and line wrapping. start runs
 * the emulator once per class and installs a scriptTexts table whose entry 5 is '|'-separated.
 * world builds a fresh World on the shared canvas with one script, one command code and a queued
 * Spawn for trigger 1, so each script test starts from its own setup. Dialog state lives on the
 * shared canvas and is checked directly after each key press.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

   static GameCanvas c;

   @BeforeClass
   public static void start() {
      Emu.start();
      c = Main.canvas;
      GameCanvas.scriptTexts = new String[] {"", "", "", "", "", "a|b|c|d|\u786e\u5b9a|\u8fd4\u56de"};
   }

   /** A world running script 0 with the given texts and commands, and a task for trigger 1 queued. */
   static World world(String[] texts, int code) throws Exception {
      World w = new World(c, 12);
      c.activeWorld = w;
      w.scripts = new String[][] {texts};
      // One command, in the layout named by the comments at each call: opcode, text index, style
      // and trigger packed into one int.
      World.commandCodes = new int[][] {{code}};
      ((byte[][]) Emu.get(w, "mapFlags"))[0] = new byte[] {1, 1};
      w.suspended = false;
      w.stateValue(0, 13, true);
      // Queues the task for trigger 1, which sets the script's command running over the following
      // updates.
      w.actions.addElement(new Spawn(0, 1, 0, null));
      return w;
   }

   @Test
   public void scriptLineShownWithSpeakerAndPortraitThenAdvancedByKey() throws Exception {
      short[] face = {3};
      Vector pack = new Vector();
      pack.addElement(null);
      pack.addElement(face);
      c.portraitPacks[0] = pack;
      // opcode 0, text 0, style 0, trigger 1
      World w = world(new String[] {"@0@\u7532:\u4f60\u597d|\u518d\u89c1"}, 0x10000000);
      // Two updates pass before the line reaches pendingText.
      w.update(0);
      w.update(0);
      // The script text is split at '|'. The part before ':' is the speaker, and the face array
      // placed at element 1 of portrait pack 0 comes back as the portrait.
      assertEquals("\u4f60\u597d", c.pendingText);
      assertEquals("\u7532", c.dialogSpeaker);
      assertSame(face, c.dialogPortrait);
      // The dialog takes keys while it is showing and stops taking them once the last part is
      // dismissed.
      assertTrue(c.dialogKey(0));
      Emu.press(49);
      assertNull(c.pendingText);
      w.update(0);
      w.update(0);
      // The second part has no speaker, so the speaker and portrait are cleared.
      assertEquals("\u518d\u89c1", c.pendingText);
      assertNull(c.dialogSpeaker);
      assertNull(c.dialogPortrait);
      Emu.press(-5);
      assertNull(c.pendingText);
      assertFalse(c.dialogKey(0));
   }

   @Test
   public void confirmAnsweredYesQueuesTrigger9AndNoTrigger10() throws Exception {
      // Pairs of answer key and expected trigger: both -6 and -5 answer yes (trigger 9), while -7
      // answers no (trigger 10).
      int[][] answers = {{-6, 9}, {-5, 9}, {-7, 10}};
      for (int i = 0; i < answers.length; i++) {
         // opcode 11 kind 0 asks text 1 (bits 15-19)
         World w = world(new String[] {"", "\u8981\u5417"}, 0x10B00000 | 1 << 15);
         w.update(0);
         w.update(0);
         assertEquals("\u8981\u5417", c.pendingText);
         Emu.press(49);
         // dialogResult stays 0 while the question is unanswered, even after another key.
         assertEquals(0, c.dialogResult);
         Emu.press(answers[i][0]);
         assertNull(c.pendingText);
         w.update(0);
         // The answer is queued as a new Spawn at the end of actions, carrying trigger 9 or 10.
         assertEquals(answers[i][1], ((Spawn) w.actions.lastElement()).trigger);
      }
   }

   @Test
   public void noticeAppearsAndClosesOnAKey() {
      c.showNotice("\u63d0\u793a", null, 1, 16);
      assertEquals(0, c.dialogResult);
      Emu.sleep(200);
      // After 200 ms the notice has been drawn. The alpha byte is masked off and one pixel at the
      // left edge, halfway down, is compared.
      assertEquals(14332777, Emu.screen().getRGB(6, 160) & 0xffffff);
      Emu.press(-6);
      assertNull(c.pendingText);
      assertTrue(c.dialogResult != 0);
   }

   @Test
   public void textViewerScrollsAndClosesOnTheRightSoftKey() {
      c.textLines = c.splitLines("1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17|18|19|20|21|22|23|24|25|26|27|28|29|30");
      // Thirty '|'-separated parts measure as 30 lines.
      c.textLineCount = c.measureLines(c.textLines, new int[30], false);
      assertEquals(30, c.textLineCount);
      c.menuCursor[0] = 0;
      c.showingText = true;
      // From a cursor at 0, this key scrolls the viewer forward.
      Emu.press(-2);
      assertTrue(c.menuCursor[0] > 0);
      Emu.press(-7);
      assertFalse(c.showingText);
   }

   @Test
   public void wrapsAtAWidthAndAtTheSeparator() {
      // The width of three characters plus one pixel fits three but not four, so seven characters
      // wrap as 3, 3 and 1.
      int w = 3 * c.font.charWidth('\u4e00') + 1;
      assertArrayEquals(new String[] {"\u4e00\u4e8c\u4e09", "\u56db\u4e94\u516d", "\u4e03"}, c.wrapText("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03", w));
      // The separator breaks the line first; the width of four then splits the rest, giving lines
      // of one, four and one character.
      assertArrayEquals(new String[] {"\u7532", "\u4e59\u4e19\u4e01\u620a", "\u5df1"}, c.wrapByWidth("\u7532|\u4e59\u4e19\u4e01\u620a\u5df1", '|', 4 * c.font.charWidth('\u4e59')));
      // An empty string gives one empty line, not an empty array.
      assertArrayEquals(new String[] {""}, c.splitLines(""));
   }
}
