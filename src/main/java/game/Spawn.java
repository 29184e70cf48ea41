package game;

import java.util.Vector;

/**
 * Spawn.java - Generic spawn point definition for game entities
 */
public final class Spawn {

   public int scriptId = 0;
   public int trigger = 0;
   public int variant = 0;
   public boolean shown = false;
   public Sprite target = null;
   public int state = 0;
   public int pc = 0;
   public Vector actors = new Vector();
   private boolean started = false;
   private boolean finished = false;
   public int[] args = new int[6];

   public Spawn() {
   }

   public Spawn(int scriptId, int trigger, int variant, Sprite owner) {
      this(scriptId, trigger, variant, owner, false);
   }

   public Spawn(int scriptId, int trigger, int variant, Sprite owner, boolean unused) {
      this.target = owner;
      this.scriptId = scriptId;
      this.trigger = trigger;
      this.variant = variant;
      this.started = false;
   }

   /**
    * Runs its work at most once, because finished is set on every call. variant is re-resolved
    * from the owner's stats[7] only when started.
    */
   public final void tick() {
      if(this.started && !this.finished) {
         int value;
         if(this.target == null) {
            value = this.variant;
         } else {
            value = this.target.stats[7];
            value = Main.canvas.activeWorld.scriptFlag(-1, value, 0, false);
         }

         this.variant = value;
      }

      this.finished = true;
   }
}
