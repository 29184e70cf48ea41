/*
 * Indexed stopwatches whose elapsed time leaves out paused spans. init allocates 33 slots and must
 * run before elapsed, expire or reset.
 */
package game;

/**
 * Timers.java - Pausable timers addressed by index
 */
public final class Timers {

   private static long[] startTimes;
   private static long[] stopTimes;

   public static void init(int count) {
      startTimes = new long[33];
      stopTimes = new long[33];
   }

   public static final long elapsed(int index) {
      // While paused, the value is frozen at stopTimes minus startTimes.
      return stopTimes[index] != 0L?stopTimes[index] - startTimes[index]:System.currentTimeMillis() - startTimes[index];
   }

   public static void expire(int index) {
      // Moving the start 80 s back makes elapsed jump, e.g. 500 becomes 80500.
      startTimes[index] -= 80000L;
   }

   public static final void pause(int index) {
      if(stopTimes != null && stopTimes[index] == 0L) {
         stopTimes[index] = System.currentTimeMillis();
      }

   }

   public static final void resume(int index) {
      if(stopTimes != null && stopTimes[index] != 0L) {
         // Shifting the start forward by the pause length removes that span from elapsed.
         long pausedFor = System.currentTimeMillis() - stopTimes[index];
         startTimes[index] += pausedFor;
         stopTimes[index] = 0L;
      }

   }

   public static final void reset(int index) {
      startTimes[index] = System.currentTimeMillis();
      stopTimes[index] = 0L;
   }
}
