/*
 * Runs one enemy unit on a per-tick animation and action cycle. update advances the animation
 * frame and the overlay frame on their own intervals, then branches on the action in stats[9].
 * Action 0 waits and then picks a move. A surviving hit (action 1) and an attack (action 2) both
 * end by returning to action 0. The death action 3 ends in reset, which frees the unit's grid slot
 * and removes it from World.enemies. Type 50 does not attack: it arms a score popup on a
 * wall-clock cooldown, and draw animates and pays out that popup. pauseTimer and resumeTimer must
 * be called as a pair around a pause.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy.java - Enemy unit entity
 * Extends Sprite with attack patterns and timed score effects
 */
public final class Enemy extends Sprite {

   /**
    * Recomputed on every update: 1 while World.skillActive[3] is set, otherwise 0.
    */
   public int damageBoost = 0;
   /**
    * Wall-clock ms of the last type-50 popup trigger, seeded at construction; resumeTimer shifts
    * it forward past pauses.
    */
   private long lastFire = 0L;
   /**
    * Set by updateMovement for type 50; draw clears it once the popup has run 20 draw calls.
    */
   private boolean showEffect = false;
   private int effectTimer = 0;
   /**
    * Zero means not paused; any other value is the ms time at which pauseTimer was called.
    */
   private long pauseStart = 0L;

   public Enemy(World gameScreen, int x, int y) {
      super(gameScreen, 0, 0);
      this.lastFire = System.currentTimeMillis();
   }

   public final void pauseTimer() {
      // Only the first pause call is recorded, so repeated calls keep the earliest start and
      // resumeTimer credits the whole paused span.
      if(this.pauseStart == 0L) {
         this.pauseStart = System.currentTimeMillis();
      }

   }

   /**
    * Shifts lastFire forward by the time since pauseTimer, so paused time is kept out of the fire
    * cooldown in updateMovement.
    */
   public final void resumeTimer() {
      if(this.pauseStart != 0L) {
         long pausedFor = System.currentTimeMillis() - this.pauseStart;
         this.lastFire += pausedFor;
         this.pauseStart = 0L;
      }

   }

   /**
    * Health lives in attributes[0]; a zero or negative hit still deals 1.
    */
   final void receiveHit(int damage, Sprite attacker) {
      if(damage <= 0) {
         damage = 1;
      }

      // Capping damage at current health keeps attributes[0] at 0 or above, e.g. health 3 and
      // damage 5 leave 0 and start the death action 3.
      if(damage > attributes[0]) {
         damage = attributes[0];
      }

      attributes[0] -= damage;
      if(attributes[0] <= 0) {
         this.setAction(stats[8], 3);
      } else {
         // Faces the unit opposite to the attacker's direction, e.g. attacker direction 1 gives (1
         // + 2) % 4 = 3, then plays the hit action 1.
         stats[8] = (byte)((attacker.stats[8] + 2) % 4);
         this.setAction(stats[8], 1);
      }
   }

   /**
    * The action number is also the animation row in position[5], and the frame index position[9]
    * restarts at 0.
    */
   final void setAction(int direction, int action) {
      // A direction above 3 is replaced by world.randomInt(4).
      if(direction > 3) {
         direction = world.randomInt(4);
      }

      stats[8] = (byte)direction;
      stats[9] = (byte)action;
      // With no frames, position[5] becomes -1 so update skips all animation work for this unit.
      if(this.frames == null) {
         position[5] = -1;
      } else {
         position[9] = 0;
         position[5] = stats[9];
         this.setFrame(position[5], position[9]);
      }
   }

   /**
    * Always returns false.
    */
   final boolean update(int tick) {
      if(World.skillActive[3]) {
         this.damageBoost = 1;
      } else {
         this.damageBoost = 0;
      }

      // ageTicks counts 0..3000 and wraps; draw divides it by 4 to pick marker and aura frames.
      if(ageTicks < 3000) {
         ++ageTicks;
      } else {
         ageTicks = 0;
      }

      boolean finished = false;
      int typeId = this.getTypeId();
      if(position[5] >= 0 && this.frames != null) {
         int interval;
         // The interval is the low nibble of typeCode times animSpeed. Below 2 the frame advances
         // every tick; otherwise only when counter position[3] is a multiple of it, e.g. nibble 3
         // and speed 2 advance every 6th tick.
         if((interval = (this.typeCode & 15) * this.animSpeed) >= 2 && position[3] % interval != 0) {
            ;
         } else {
            position[3] = 0;
            int length = this.frames[position[5]].length;
            // Wrapping from the last frame back to 0 sets finished, which marks the end of one
            // animation cycle for the action switch below.
            if(position[9] + 1 < length) {
               position[9] += 1;
            } else {
               position[9] = 0;
               finished = true;
            }

            this.setFrame(position[5], position[9]);
            world.redrawFlags |= 5;
         }

         int overlayInterval;
         // The overlay frame in stats[17] cycles the same way, on its own counter position[4] with
         // overlayDelay and overlaySpeed.
         if(this.overlay != null && ((overlayInterval = (this.overlayDelay & 15) * this.overlaySpeed) < 2 || position[4] % overlayInterval == 0)) {
            position[4] = 0;
            byte overlayFrame = (byte)this.stats[17];
            int overlayLength = this.overlay.length;
            if(overlayFrame + 1 < overlayLength) {
               stats[17] = (byte)(overlayFrame + 1);
            } else {
               stats[17] = 0;
            }

            world.redrawFlags |= 5;
         }
      }

      switch(stats[9]) {
      case 0:
         // stats[4] is a countdown, reloaded from attributes[5]. A new move is chosen only after
         // it reaches 0, and then only on a tick that ends an animation cycle.
         if(stats[4] > 0) {
            --stats[4];
         } else if(finished) {
            this.updateMovement(typeId);
         }
         break;
      case 1:
         // When the hit animation ends, the unit goes back to idle with a fresh countdown.
         if(finished) {
            this.setAction(stats[8], 0);
            stats[4] = (byte)attributes[5];
         }
         break;
      case 2:
         int fireInterval = (this.typeCode & 15) * this.animSpeed;
         // The interval test matches the frame-advance test above, so shots fire only on the tick
         // the frame becomes 1: one volley per attack cycle.
         if(position[9] == 1 && (fireInterval < 2 || position[3] % fireInterval == 0)) {
            int spawnX = position[0] + 20;
            int spawnY = position[1];
            switch(typeId) {
            case 43:
            case 44:
               this.spawnUnit(57, 1, 0, -1, 0, true);
               break;
            case 45:
            case 47:
            case 48:
            case 50:
            case 52:
            case 54:
            default:
               this.spawnUnit(56, 0, 0, -1, 0, true);
               break;
            case 46:
               // Shots sit 30 pixels apart. Row 0 leaves out the shot above, row 2 the shot below,
               // and any other row fires all three.
               if(this.row == 0) {
                  this.spawnUnit(56, 0, 0, spawnX, spawnY, true);
                  this.spawnUnit(56, 0, 0, spawnX, spawnY + 30, true);
               } else if(this.row == 2) {
                  this.spawnUnit(56, 0, 0, spawnX, spawnY - 30, true);
                  this.spawnUnit(56, 0, 0, spawnX, spawnY, true);
               } else {
                  this.spawnUnit(56, 0, 0, spawnX, spawnY - 30, true);
                  this.spawnUnit(56, 0, 0, spawnX, spawnY, true);
                  this.spawnUnit(56, 0, 0, spawnX, spawnY + 30, true);
               }
               break;
            case 49:
               this.spawnUnit(58, 2, 0, -1, 0, true);
               break;
            case 51:
               this.spawnUnit(56, 0, 0, spawnX, spawnY, true);
               this.spawnUnit(56, 0, 0, spawnX + 10, spawnY, true);
               break;
            case 53:
               this.spawnUnit(56, 0, 0, spawnX, spawnY, true);
               this.spawnUnit(56, 0, 0, spawnX + 10, spawnY, true);
               this.spawnUnit(56, 0, 0, spawnX - 10, spawnY, true);
            }
         }

         if(finished) {
            this.setAction(stats[8], 0);
            stats[4] = (byte)attributes[5];
         }
         break;
      // A dying unit is removed only after its death animation finishes.
      case 3:
         if(finished) {
            this.reset();
         }
      }

      // The counters advance after the action switch, so the fire test above sees the same counter
      // value the frame advance used.
      ++position[3];
      ++position[4];
      return false;
   }

   /**
    * Grid slots are indexed row * 6 + column, e.g. row 2 column 3 is slot 15.
    */
   final void reset() {
      super.reset();
      if(this.getTypeId() == 55) {
         world.unitSlots[this.row * 6 + this.column][1] = 2;
      }

      // For type 55, slot field 1 was set to 2 just before field 0 is cleared.
      world.unitSlots[this.row * 6 + this.column][0] = 0;
      World.enemies.removeElement(this);
   }

   final void draw(Graphics graphics, short[] palette) {
      super.draw(graphics, palette);
      int x = position[0] + world.cameraState[6];
      int y = position[1] + world.cameraState[7];
      // The popup rises one pixel per draw call and awards score after 20 calls: 50 when
      // skillActive[6] is set, else 25. Scoring pace follows the frame rate.
      if(this.showEffect) {
         graphics.setColor(16776960);
         if(World.skillActive[6]) {
            world.canvas.drawFrames(graphics, world.canvas.scorePopup, x + 10, y - this.effectTimer, 10, -1, world.viewRect, false);
            ++this.effectTimer;
            if(this.effectTimer == 20) {
               world.resources[0] += 50;
               this.effectTimer = 0;
               this.showEffect = false;
            }
         } else {
            world.canvas.drawFrames(graphics, world.canvas.scorePopup, x + 10, y - this.effectTimer, 11, -1, world.viewRect, false);
            ++this.effectTimer;
            if(this.effectTimer == 20) {
               world.resources[0] += 25;
               this.effectTimer = 0;
               this.showEffect = false;
            }
         }
      }

      // The marker floats 30 pixels above the unit, e.g. ageTicks 37 selects frame 9 modulo the
      // marker frame count read from element 1.
      if(World.skillActive[3] && this.getTypeId() != 50 && this.getTypeId() != 47 && this.getTypeId() != 48 && this.getTypeId() != 55) {
         world.canvas.drawAnimAt(graphics, world.canvas.markerAnimation, x, y - 30, this.ageTicks / 4 % ((short[])world.canvas.markerAnimation.elementAt(1)).length, -1);
      }

      if(this.getTypeId() == 50 && World.skillActive[6]) {
         world.canvas.drawAnimAt(graphics, world.canvas.auraAnimation, x, y, this.ageTicks / 4 % ((short[])world.canvas.auraAnimation.elementAt(1)).length, -1);
      }

   }

   /**
    * Called from idle once the countdown runs out. Every branch that sets an action faces
    * direction 0. Types 47, 48, 52 and 55 do nothing here, and type 46 always attacks.
    */
   public final void updateMovement(int typeId) {
      if(this.frames == null) {
         return;
      }

      byte[] directions = new byte[]{0, 1, 2, 3};
      switch(typeId) {
      case 46:
         this.setAction(directions[0], 2);
         return;
      case 47:
      case 48:
      case 52:
      case 55:
         return;
      case 50: {
         // The cooldown is attributes[2] seconds, cut by 5 and by 10 through unlockedSlots[8] and
         // [9], e.g. 20 becomes 5 with both.
         long now = System.currentTimeMillis();
         int cooldown = this.attributes[2];
         if(world.unlockedSlots[8]) {
            cooldown -= 5;
         }

         if(world.unlockedSlots[9]) {
            cooldown -= 10;
         }

         // The unit stays idle, and the popup starts on the next draw call.
         if(now - this.lastFire >= (long)(cooldown * 1000)) {
            this.lastFire = System.currentTimeMillis();
            this.showEffect = true;
            return;
         }
         break;
      }
      default: {
         boolean found = false;

         // The scan covers every sprite. The unit attacks if any sprite with type id 1..39 shares
         // its row; otherwise it stays idle.
         for(int index = 0; index < world.sprites.size(); ++index) {
            Sprite unit = (Sprite)world.sprites.elementAt(index);
            if(unit.getTypeId() < 40 && unit.getTypeId() > 0 && unit.row == this.row) {
               found = true;
            }
         }

         if(found) {
            this.setAction(directions[0], 2);
            return;
         }

         this.setAction(directions[0], 0);
      }
      }

   }

   /**
    * The overlay is lifted by the height of frames[0][0] from getFrameBounds, and its frame index
    * is clamped to the last overlay frame.
    */
   final void drawOverlay(Graphics graphics, short[] palette) {
      if(this.overlay != null && this.frames != null) {
         short[] bounds = new short[]{(short)0, (short)0, (short)0, (short)0};
         world.canvas.getFrameBounds(0, 0, this.frames[0][0], bounds, -1);
         world.canvas.drawFrames(graphics, this.overlay, position[0] + world.cameraState[6], position[1] + world.cameraState[7] - (bounds[3] - bounds[1]), Math.min(stats[17], this.overlay.length - 1), -1, palette, false);
      }
   }
}
