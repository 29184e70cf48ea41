/*
 * Models one actor of a lane-based battle. It holds a position, graphics, combat attributes and an
 * action state machine, and it draws itself with damage popups and a health bar. setPosition
 * places the sprite and loads its animations and body box, loadStats fills attributes from the
 * unit table, and setAction picks the action, facing and animation whose frame hit boxes setFrame
 * loads. update runs once per tick: it advances animation and overlay, moves the sprite, finds
 * targets in the same row through tryAttackFrom and isTargetable, and applies damage through
 * attackNearest, computeDamage and receiveHit. Linked scripts run through World on reset, on a
 * health threshold and on timers, and unfinished ones are queued in world.actions, with camera,
 * sprite lists, skill flags and tables shared through World and GameCanvas.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Frame of the hit effect drawn over the sprite during action 2, or -1 when none plays; draw
     * advances it once per call until it equals animFrameCount.
     */
    byte animFrame = -1;
    byte animFrameCount = 0;
    private boolean active = false;
    /**
     * A disabled sprite cannot be targeted by isTargetable and cannot land a hit through
     * tryAttackFrom.
     */
    boolean enabled = true;
    /**
     * Index into world.spawnSlots of the lane this sprite stands in, or -1 when no slot matched;
     * reach and retreat checks only look at sprites with the same row.
     */
    int row = -1;
    /**
     * Screen column of 22 pixels found by setPosition for pixel placement, or -1.
     */
    int column = -1;
    /**
     * Set while the sprite falls back; non-player attackers may target retreating sprites whatever
     * their type id, and player attacks skip them.
     */
    boolean retreating = false;
    /**
     * Each entry is a short[4]: remaining life starting at 5, rise offset, value shown and kind;
     * draw consumes and removes them.
     */
    private Vector popups = new Vector();
    private boolean locked = false;
    boolean dead = false;
    /**
     * 0 or 1; while 1 the sprite uses the second block of 7 animations, walks one pixel slower and
     * recovers after attributes[9] ticks of walking or retreating.
     */
    private int stunState = 0;
    /**
     * When non-zero it takes precedence over stunState in choosing the block of 7 animations, and
     * it also slows movement by its value.
     */
    public int level = 0;
    private int stunTicks = 0;
    /**
     * Last sprite found within reach while walking; non-player attackers hit it in attackNearest.
     */
    private Sprite target = null;
    /**
     * Per-sprite state: [0] and [1] pixel x and y, [2] countdown to trigger 8 while hidden, [3]
     * and [4] animation and overlay tick counters, [5] current animation or -1 when hidden, [6]
     * sprite index, [7] and [8] popup value and kind, [9] current frame.
     */
    protected short[] position;
    /**
     * [0] and [1] current tile, [2] and [3] start tile, [4] wait counter, [7] linked script index,
     * [8] facing 0 to 3, [9] action, [10] movement delay, [11] flags, [12] popup offset, [13]
     * positive means untouchable, [16] health percent that fires trigger 13, [17] overlay frame,
     * [18] unit table entry.
     */
    protected short[] stats;
    /**
     * Filled by loadStats: [0] current health, [1] attack power, [3] defense, [5] wait after
     * attacking, [6] speed, [8] obstacle mode, [9] stun length, [14] to [16] digits from the name
     * column, [17] maximum health; null until loaded.
     */
    protected int[] attributes = null;
    protected World world;
    private boolean inView;
    /**
     * Animations from GameCanvas.spriteGroups: frames[a] lists the frame ids of animation a.
     */
    protected short[][] frames;
    /**
     * Bits 0 to 3 scale the animation period and bits 4 to 9 give the type id read by getTypeId.
     */
    protected int typeCode;
    /**
     * Optional second animation drawn by drawOverlay and stepped through stats[17] at its own
     * period; setPosition and reset clear it.
     */
    protected short[] overlay;
    protected int overlayDelay;
    protected byte overlaySpeed;
    protected byte animSpeed;
    /**
     * Attack box of the current frame, relative to the sprite position, loaded by setFrame.
     */
    protected short hitLeft;
    protected short hitRight;
    protected short hitTop;
    protected short hitBottom;
    /**
     * Box that receives hits, relative to the position, loaded once from the first frame in
     * setPosition; all zero when that frame has no packed info.
     */
    private short bodyLeft;
    private short bodyRight;
    private short bodyTop;
    private short bodyBottom;
    private boolean effectActive;
    public byte effectType = 0;
    public boolean showBubble = false;
    /**
     * Counts ticks from 0 to 3000 and then wraps to 0; a quarter of it selects frames of the
     * bullet and bubble animations.
     */
    public int ageTicks = 0;
    /**
     * State for followWaypoint: the current waypoint index, calls spent on it (at most 5), and the
     * facing used on the previous waypoint.
     */
    public int waypointIndex = 0;
    public int waypointStep = 0;
    public int lastDirection = 0;
    /**
     * byte[2] tile coordinates visited in order by followWaypoint.
     */
    public Vector waypoints = new Vector();
    /**
     * Action held before the most recent setAction call.
     */
    int previousState = 0;
    boolean marked = false;
    /**
     * Type 6 only: whether a target was in reach during the last walk scan, which sends it into
     * cooldown after its next shot.
     */
    private boolean targetFound = false;
    private boolean hitThisFrame = false;

    /**
     * Non-positive lengths fall back to 10 and 20 entries; stats needs at least 19 entries because
     * loadStats writes stats[18]. The sprite starts hidden with animation -1 and both speed
     * factors at 1.
     */
    public Sprite(World world, int positionLen, int statsLen) {
        this.world = world;
        if (positionLen <= 0) {
            positionLen = 10;
        }
        if (statsLen <= 0) {
            statsLen = 20;
        }
        position = new short[positionLen];
        stats = new short[statsLen];
        position[5] = -1;
        animSpeed = 1;
        overlaySpeed = 1;
    }


    /**
     * True when no animation is showing (position[5] below 0) or the sprite is dying in action 4.
     */
    boolean isInactive(boolean isImpl) {
        if (position[5] < 0) {
            return true;
        }
        if (stats[9] == 4) {
            return true;
        }
        return false;
    }

    
    /**
     * Sprites with frames that are hidden or dying never match. Otherwise a 16 by 16 box centred
     * on the point world.pixelToTile returns for the position is tested against rect.
     */
    final boolean canHit(short[] rect) {
        if (frames != null) {
            if (isInactive(false)) {
                return false;
            }
        }
        short[] block = world.pixelToTile(position[0], position[1], null, false);
        return GameCanvas.intersects(rect, new short[] { (short) (block[0] - 8), (short) (block[1] - 8), (short) (block[0] + 8), (short) (block[1] + 8) });
    }

    
    /**
     * Switches facing and action and restarts the animation at frame 0 with its tick counter
     * cleared. Animations come in blocks of 7 per level or stun state: action 1 while stunned at
     * level 0 picks 1 + 7 = 8, and at level 2 it picks 1 + 14 = 15. Action 7 uses slot 3 of its
     * block, action 9 slot 0, and action 8 always animation 0. A direction above 3 becomes a
     * random facing.
     */
    void setAction(int direction, int action) {
        if (direction > 3) {
            direction = world.randomInt(4);
        }
        previousState = stats[9];
        position[3] = 0;
        stats[8] = (byte) direction;
        stats[9] = (byte) action;
        if (frames == null) {
            position[5] = -1;
            return;
        }
        position[9] = 0;
        if (stats[9] == 8) {
            position[5] = 0;
        } else {
            effectActive = false;
            if (stats[9] == 7) {
                if (level != 0) {
                    position[5] = (short) (3 + (level * 7));
                } else {
                    position[5] = (short) (3 + (stunState * 7));
                }
            } else if (stats[9] == 9) {
                position[5] = (short) (level * 7);
            } else if (level != 0) {
                position[5] = (short) (stats[9] + (level * 7));
            } else {
                position[5] = (short) (stats[9] + (stunState * 7));
            }
        }
        setFrame(position[5], position[9]);
        // Hurt and dying add a damage popup that shows position[7] with kind position[8] and lasts
        // for a life of 5.
        if (stats[9] == 2 || stats[9] == 4) {
            short[] popup = {5, 0, position[7], position[8]};
            popups.addElement(popup);
        }
        // Action 2 also starts the hit effect at frame 0, its length taken from bossSprites when
        // the popup kind is 0, else gridSprites; any other action stops the effect.
        if (action == 2) {
            animFrameCount = (byte) GameCanvas.getAnimationLength(position[8] == 0 ? world.canvas.bossSprites : world.canvas.gridSprites);
            animFrame = 0;
            return;
        }
        animFrame = -1;
    }


    /**
     * With tileCoordinates, x and y are tiles and world.tileToPixel supplies the pixel position;
     * otherwise they are pixels and the tile is x / tileSize. Either way row becomes the first
     * spawn slot whose [1] equals the tile y. The sprite ends hidden, and a spriteIndex of -1
     * leaves frames unchanged.
     */
    final void setPosition(int x, int y, int spriteIndex, int linkedIndex, int flags, boolean tileCoordinates) {
        if (tileCoordinates) {
            stats[0] = stats[2] = (byte) x;
            stats[1] = stats[3] = (byte) y;
            world.tileToPixel(stats[2], stats[3], position);
            for (int i = 0; i < world.spawnSlots.length; i++) {
                if (world.spawnSlots[i][1] == y) {
                    row = i;
                    break;
                }
            }
        } else {
            stats[0] = (short) (x / world.tileSize[0]);
            stats[1] = (short) (y / world.tileSize[1]);
            stats[2] = stats[0];
            stats[3] = stats[1];
            position[0] = (short) x;
            position[1] = (short) y;
            for (int i = 0; i < world.spawnSlots.length; i++) {
                if (world.spawnSlots[i][1] == stats[1]) {
                    row = i;
                    break;
                }
            }
            // find the 22 pixel wide screen column that holds x
            int col = 0;
            while (true) {
                if (col >= 6) {
                    break;
                }
                // Bounds are strict: with cameraState[6] at 0, x 50 gives column 2 (44 < 50 < 66),
                // while x 44 matches no column and column keeps its previous value.
                if (x > -world.cameraState[6] + (col * 22)) {
                    if (x < -world.cameraState[6] + ((col + 1) * 22)) {
                        column = col;
                        break;
                    }
                }
                col++;
            }
        }
        inView = false;
        overlay = null;
        stats[7] = (byte) linkedIndex;
        position[5] = -1;
        stats[11] = (byte) flags;
        position[6] = (short) spriteIndex;
        if (spriteIndex != -1) {
            typeCode = GameCanvas.spriteIds[spriteIndex];
            frames = GameCanvas.spriteGroups[spriteIndex];
            // Two updateMovement calls pass before the sprite first picks a direction.
            stats[10] = 2;
            bodyLeft = 0;
            bodyTop = 0;
            bodyRight = 0;
            bodyBottom = 0;
            // The first frame's packed info gives the speed in bits 26 to 29 and the body box key
            // in the low 13 bits.
            int packed = GameCanvas.getFrameInfo(frames[0][0]);
            if (packed != -1) {
                animSpeed = (byte) ((packed >> 26) & 15);
                short keyFrame = (byte) (packed & 8191);
                if (keyFrame != -1) {
                    keyFrame = (short) (packed & 8191);
                }
                int hitbox = GameCanvas.getHitbox(keyFrame);
                if (hitbox != 0) {
                    // Each byte stores an offset plus 128, so a raw 144 becomes 16 and a raw 16
                    // becomes -112.
                    bodyLeft = (byte) (((byte) (hitbox >>> 24)) - 128);
                    bodyTop = (byte) (((byte) (hitbox >> 16)) - 128);
                    bodyRight = (byte) (((byte) (hitbox >> 8)) - 128);
                    bodyBottom = (byte) (((byte) hitbox) - 128);
                }
            }
        }
        // A zero countdown keeps update from counting toward trigger 8 while the sprite is hidden.
        position[2] = 0;
    }


    /**
     * Moves to tile (tileX, tileY) and records it as both the current and the start tile, without
     * touching row, column or graphics.
     */
    final void setTile(int tileX, int tileY, boolean flag) {
        stats[0] = stats[2] = (byte) tileX;
        stats[1] = stats[3] = (byte) tileY;
        world.tileToPixel(stats[2], stats[3], position);
    }


    /**
     * Reads row entry of the unit table: columns 2 up to the second to last go into attributes[col
     * - 2], except columns the table marks as skipped. A negative entry changes nothing.
     */
    final void loadStats(int entry) {
        if (entry < 0) {
            return;
        }
        stats[18] = (byte) entry;
        int length = ((int[]) Main.canvas.unitTable.elementAt(1)).length;
        attributes = new int[18];
        for (int col = 2; col < length - 1; col++) {
            if (!GameCanvas.isColumnSkipped(Main.canvas.unitTable, col)) {
                attributes[col - 2] = GameCanvas.readField(Main.canvas.unitTable, entry, col, 0, null, false);
            }
        }
        // A name column longer than two characters supplies three single digits: "352" gives 3,
        // then 5 scaled to 50 below, then 2. A non-digit among them throws NumberFormatException.
        String[] text = {""};
        GameCanvas.readField(Main.canvas.unitTable, entry, 1, 0, text, false);
        if (text[0].length() > 2) {
            for (int i = 0; i < 3; i++) {
                attributes[i + 14] = Integer.parseInt(text[0].substring(i, i + 1));
            }
        }
        attributes[15] = attributes[15] * 10;
        // The loaded health is kept as the maximum that the health bar and the trigger 13
        // percentage divide by.
        attributes[17] = attributes[0];
    }


    /**
     * Below mode 2 sprites sort by pixel y. Otherwise they sort by tile, row by row with larger x
     * first inside a row: tile (3, 2) gives 2*100 + 100 - 3 = 297.
     */
    final int getSortKey(int mode) {
        if (mode < 2) {
            return position[1];
        }
        return (stats[1] * 100) + 100 - stats[0];
    }


    /**
     * Sprites without frames are in view when their tile lies in the camera tile range widened by
     * one on each side. Hidden sprites with frames never are, and animation 255 counts as in view
     * without a bounds test. Otherwise the current frame's screen bounds must meet clipRect.
     */
    final boolean updateInView(short[] clipRect) {
        boolean result = position[5] >= 0 || frames == null;
        if (result) {
            if (frames == null) {
                result = stats[0] >= world.cameraState[2] - 1 && stats[0] < world.cameraState[4] + 1 && stats[1] >= world.cameraState[3] - 1 && stats[1] < world.cameraState[5] + 1;
            } else if (position[5] != 255) {
                short[] modelRect = {0, 0, 0, 0};
                int screenX = position[0] + world.cameraState[6];
                int screenY = position[1] + world.cameraState[7];
                short[] anim = frames[position[5]];
                int frame = Math.min(position[9], anim.length - 1);
                world.canvas.getFrameBounds(screenX, screenY, anim[frame], modelRect, -1);
                result = GameCanvas.intersects(clipRect, modelRect);
            }
        }
        // Only a change of visibility raises redraw bit 4, and the new value is cached in inView.
        if (inView != result) {
            world.redrawFlags |= 4;
            inView = result;
        }
        return result;
    }

    /**
     * Draws the current frame, then the hit effect, damage popups with a health bar, the bullet
     * effect, the bubble and, for the player, key flags. A hidden sprite draws nothing.
     */
    void draw(Graphics g, short[] clipRect) {
        g.setColor(16711680);
        if (position[5] < 0) {
            return;
        }
        int screenX = position[0] + world.cameraState[6];
        int screenY = position[1] + world.cameraState[7];
        world.canvas.drawFrames(g, frames[position[5]], screenX, screenY, Math.min(position[9], frames[position[5]].length - 1), -1, clipRect, false);
        // The effect is drawn at the centre of the body box only for popup kind 0, taking
        // bossSprites or gridSprites at random on each draw, but it advances on every call either
        // way.
        if (animFrame != -1 && stats[9] == 2) {
            if (position[8] == 0) {
                world.canvas.drawAnimAt(g, world.randomInt(2) == 0 ? world.canvas.bossSprites : world.canvas.gridSprites, bodyLeft + screenX + ((bodyRight - bodyLeft) / 2), bodyTop + screenY + ((bodyBottom - bodyTop) / 2), animFrame, -1);
            }
            animFrame = (byte) (animFrame + 1);
            if (animFrame == animFrameCount) {
                animFrame = -1;
            }
        }
        g.setColor(255, 0, 0);
        // clip starts as the first frame's bounds at the origin; a body box with non-zero left and
        // right replaces its horizontal extent, and that width sets the popup area.
        short[] clip = {0, 0, 0, 0};
        world.canvas.getFrameBounds(0, 0, frames[0][0], clip, -1);
        if (!(bodyLeft == 0 || bodyRight == 0)) {
            clip[0] = bodyLeft;
            clip[2] = bodyRight;
        }
        if (popups.size() > 0) {
            if (getTypeId() != 0) {
                // health bar above the sprite
                try {
                    // fill scales current health to 20 pixels: 30 of 60 health draws 10 red pixels
                    // over a black 20 by 4 bar. An exception here, such as null attributes or zero
                    // maximum health, is only printed.
                    int fill = (attributes[0] * 20) / attributes[17];
                    int spriteX = position[0] + world.cameraState[6];
                    int spriteY = position[1] + world.cameraState[7];
                    // The bar sits two pixels above the top of the first frame's bounds.
                    int barRise = -clip[1] + 2;
                    int barX = spriteX - 10;
                    int barY = spriteY - barRise;
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0, 0, 0);
                    g.fillRect(barX, barY, 20, 4);
                    g.setColor(255, 0, 0);
                    g.fillRect(barX, barY, fill, 4);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            int i = 0;
            while (i < popups.size()) {
                short[] popup = (short[]) popups.elementAt(i);
                // Kind 0 popups rise to 2, 4, 8 and 14 pixels over their first four draws as life
                // goes 5, 4, 3, 2, then hold still for lives 1 and 0; fade and drift go to
                // drawNumber.
                int fade = 60;
                int dy = 3;
                if (popup[3] == 0) {
                    if (popup[0] > 3) {
                        popup[1] = (short) (popup[1] + 2);
                        fade = 30;
                    } else if (popup[0] > 3) {
                        popup[1] = (short) (popup[1] + 4);
                        fade = 40;
                    } else if (popup[0] > 2) {
                        popup[1] = (short) (popup[1] + 4);
                        fade = 40;
                        dy = 1;
                    } else if (popup[0] > 1) {
                        popup[1] = (short) (popup[1] + 6);
                        fade = 50;
                        dy = -2;
                    }
                }
                world.canvas.drawNumber(g, new short[] { (short) (screenX - (clip[2] - clip[0])), (short) ((((bodyTop + screenY) + ((bodyBottom - bodyTop) / 2)) + popup[0]) - 5 - 12 - popup[1] - 30), (short) (screenX + (clip[2] - clip[0])), (short) ((screenY + stats[12]) - 5 - 12) }, popup[2], 1, fade, dy);
                // Life drops after each draw, so a popup created with 5 is drawn six times;
                // removal steps i back so the next entry is not skipped.
                popup[0] = (short) (popup[0] - 1);
                if (popup[0] < 0) {
                    popups.removeElementAt(i);
                    i--;
                }
                if (fade < popups.size()) {
                    popups.setElementAt(popup, fade);
                }
                i++;
            }
        }
        // Type ids above 40 stop here, without effects, bubbles or flags.
        if (getTypeId() > 40) {
            return;
        }
        // The bullet animation shows one frame per 4 ticks of ageTicks; once that index reaches
        // its last frame the effect is cleared instead of drawn.
        if (World.skillActive[4] && effectType == 1) {
            if ((ageTicks / 4) % ((short[]) world.canvas.bulletSprites.elementAt(1)).length < ((short[]) world.canvas.bulletSprites.elementAt(1)).length - 1) {
                world.canvas.drawAnimAt(g, world.canvas.bulletSprites, screenX, screenY, (ageTicks / 4) % ((short[]) world.canvas.bulletSprites.elementAt(1)).length, -1);
            } else {
                effectActive = false;
                effectType = 0;
            }
        }
        // The bubble shows only while skillActive[5] holds and showBubble is set, and otherwise
        // showBubble is cleared. Type ids below 11 move it 10 down and others 10 left, with types
        // 16 and 15 raised further; its last frame is never drawn.
        if (!World.skillActive[5] || !showBubble) {
            showBubble = false;
        } else {
            int typeId = getTypeId();
            if (typeId < 11) {
                screenY += 10;
            } else {
                screenX -= 10;
                if (typeId == 16) {
                    screenY -= 16;
                }
                if (typeId == 15) {
                    screenY -= 14;
                }
            }
            if ((ageTicks / 4) % ((short[]) world.canvas.uiSprites.elementAt(1)).length < ((short[]) world.canvas.uiSprites.elementAt(1)).length - 1) {
                world.canvas.drawAnimAt(g, world.canvas.uiSprites, screenX, screenY - 30, (ageTicks / 4) % ((short[]) world.canvas.uiSprites.elementAt(1)).length, -1);
            }
        }
        // For the player, each set bit of requiredKeys below 21 draws that flag frame, and bits 21
        // to 25 reuse frames 5, 2, 8, 4 and 6. continue moves on to the next bit.
        if (getTypeId() == 0 && World.requiredKeys != 0 && world.actionMode != -1) {
            for (int bit = 0; bit < 26; bit++) {
                if (((World.requiredKeys >> bit) & 1) == 1) {
                    if (bit < 21) {
                        world.canvas.drawAnimAt(g, world.canvas.flagSprites, screenX, screenY, bit, -1);
                    } else {
                        switch (bit) {
                            case 21:
                                world.canvas.drawAnimAt(g, world.canvas.flagSprites, screenX, screenY, 5, -1);
                                continue;
                            case 22:
                                world.canvas.drawAnimAt(g, world.canvas.flagSprites, screenX, screenY, 2, -1);
                                continue;
                            case 23:
                                world.canvas.drawAnimAt(g, world.canvas.flagSprites, screenX, screenY, 8, -1);
                                continue;
                            case 24:
                                world.canvas.drawAnimAt(g, world.canvas.flagSprites, screenX, screenY, 4, -1);
                                continue;
                            case 25:
                                world.canvas.drawAnimAt(g, world.canvas.flagSprites, screenX, screenY, 6, -1);
                                continue;
                        }
                    }
                }
            }
        }
    }


    /**
     * Draws the overlay at the sprite's screen position, using frame stats[17] clamped to the
     * overlay length.
     */
    void drawOverlay(Graphics g, short[] clipRect) {
        if (overlay != null) {
            world.canvas.drawFrames(g, overlay, position[0] + world.cameraState[6], position[1] + world.cameraState[7], Math.min(stats[17], overlay.length - 1), -1, clipRect, false);
        }
    }


    /**
     * Puts the sprite into dying action 4 and hides it. If it was visible and links a non-zero
     * script index below commandCodes.length, that script runs at once with kind 2; if it stops
     * before its end it is queued in world.actions and stateValue(0, 13, true) is called. Popups
     * and the popup offset are cleared and the redraw flags end at 3.
     */
    void reset() {
        overlayDelay = 0;
        overlay = null;
        stats[9] = 4;
        if (position[5] >= 0 && stats[7] != 0 && stats[7] < World.commandCodes.length) {
            position[5] = -1;
            Spawn spawn = new Spawn(stats[7], 2, world.scriptFlag(-1, stats[7], 0, false), this);
            world.runScript(spawn);
            if (!(World.commandCodes[stats[7]] == null || spawn.pc == World.commandCodes[stats[7]].length)) {
                world.actions.addElement(spawn);
                world.stateValue(0, 13, true);
            }
        }
        world.redrawFlags = 7;
        world.redrawFlags = 3;
        stats[9] = 4;
        stats[12] = 0;
        popups.removeAllElements();
        position[5] = -1;
    }


    /**
     * Fills dirs with 0 to 3 and moves the directions leading toward (x, y) to the front, with
     * counter holding how many there are. Equal x and y distances let both axes count. Mirrored
     * pairs within each group are then swapped with even odds. dirs must have exactly 4 entries.
     * 0 is +y, 1 is +x, 2 is -y and 3 is -x.
     */
    final void shuffleDirections(byte[] dirs, int x, int y) {
        for (byte i = 0; i < dirs.length; i = (byte) (i + 1)) {
            dirs[i] = i;
        }
        int counter = 0;
        // Target 10 right and 4 up: only this test passes, which gives 1, 0, 2, 3 with counter 1.
        if (x - position[0] > 0 && x - position[0] >= Math.abs(y - position[1])) {
            byte swap = dirs[0];
            dirs[0] = dirs[1];
            dirs[1] = swap;
            counter = 1;
        }
        if (x - position[0] < 0 && x - position[0] <= (-Math.abs(y - position[1]))) {
            byte swap = dirs[counter];
            dirs[counter] = dirs[3];
            dirs[3] = swap;
            counter++;
        }
        if (y - position[1] > 0 && y - position[1] >= Math.abs(x - position[0])) {
            byte swap = dirs[counter];
            dirs[counter] = dirs[0];
            dirs[0] = swap;
            counter++;
        }
        if (y - position[1] < 0 && y - position[1] <= (-Math.abs(x - position[0]))) {
            byte swap = dirs[counter];
            dirs[counter] = dirs[2];
            dirs[2] = swap;
            counter++;
        }
        // The toward group and the remaining group each get mirrored pairs swapped on coin flips:
        // with counter 1 only indices 1 and 3 may swap, and with counter 2 indices 0 and 1, then 2
        // and 3.
        for (int i = 0; i < counter / 2; i++) {
            if (world.randomInt(2) > 0) {
                byte swap = dirs[i];
                dirs[i] = dirs[(counter - 1) - i];
                dirs[(counter - 1) - i] = swap;
            }
        }
        for (int i = 0; i < (4 - counter) / 2; i++) {
            if (world.randomInt(2) > 0) {
                byte swap = dirs[i + counter];
                dirs[i + counter] = dirs[3 - i];
                dirs[3 - i] = swap;
            }
        }
    }


    /**
     * Damage is clamped from 1 up to the remaining health: 0 against 5 health deals 1, and 9 deals
     * 5. At zero health type 16 enters action 7 and others action 4. Otherwise the sprite takes
     * the opposite of the attacker's facing (attacker facing 1 gives 3); a retreating sprite plays
     * action 6 and others play hurt action 2. from must be non-null unless the hit is lethal.
     */
    void receiveHit(int damage, Sprite from) {
        if (damage <= 0) {
            damage = 1;
        }
        if (damage > attributes[0]) {
            damage = attributes[0];
        }
        attributes[0] -= damage;
        if (attributes[0] <= 0) {
            if (getTypeId() == 16) {
                setAction(stats[8], 7);
            } else {
                setAction(stats[8], 4);
            }
        } else {
            stats[8] = (byte) ((from.stats[8] + 2) % 4);
            if (retreating) {
                setAction(1, 6);
            } else {
                setAction(stats[8], 2);
            }
        }
    }


    /**
     * Type 0 goes idle. Other types wait out stats[10] calls, then head for the
     * left screen edge at -cameraState[6]. They take the first direction whose next step is free
     * or is blocked only by the player or a hidden sprite. Reaching the edge resets the sprite and
     * sets state 14 and screenState 1. If every direction is blocked, the action stays.
     */
    public void updateMovement(int typeId) {
        if (frames == null) {
            return;
        }
        byte[] dirs = {0, 1, 2, 3};
        switch (typeId) {
            case 0:
                setAction(stats[8], 0);
                return;
            default:
                if (stats[10] > 0) {
                    stats[10] = (byte) (stats[10] - 1);
                    return;
                }
                // Directions are ordered toward the left edge at the sprite's own height, so with
                // the edge to the left, direction 3 comes first.
                shuffleDirections(dirs, -world.cameraState[6], position[1]);
                if (position[0] <= (-world.cameraState[6])) {
                    reset();
                    world.stateValue(0, 14, true);
                    world.screenState = 1;
                    return;
                }
                int speed = getSpeed();
                for (int i = 0; i < dirs.length; i++) {
                    // Each candidate step is tested with an 8 by 8 box at the offset position.
                    short[] tile = world.offsetPosition(position[0], position[1], speed, dirs[i]);
                    short tx = tile[0];
                    short ty = tile[1];
                    Sprite hit = world.checkCollision(tx, ty, 8, 8, this, true);
                    if (hit == null || hit == world.player || hit.position[5] < 0) {
                        setAction(dirs[i], 1);
                        return;
                    }
                }
                return;
        }
    }


    /**
     * Bits 4 to 9 of typeCode: typeCode 291 gives (291 >> 4) & 63 = 18.
     */
    final int getTypeId() {
        return (typeCode >> 4) & 63;
    }


    /**
     * Pixels per step; 4 until loadStats fills attributes.
     */
    int getSpeed() {
        if (attributes == null) {
            return 4;
        }
        return attributes[6];
    }


    /**
     * Type ids 0 or below with frames, dying sprites and sprites without a positive script index
     * return false; otherwise World.hasTrigger decides for trigger 4 under the current script
     * flag.
     */
    final boolean canUseSkill(int i) {
        if (getTypeId() <= 0 && frames != null) {
            return false;
        }
        if (stats[9] == 4) {
            return false;
        }
        if (stats[7] > 0) {
            return World.hasTrigger(World.commandCodes[stats[7]], 4, world.scriptFlag(-1, stats[7], 0, false));
        }
        return false;
    }


    /**
     * Runs the linked script at trigger spellType and returns what runScript returns. Negative
     * kinds do nothing, and a dying sprite accepts only kind 8. An unfinished script is queued as
     * in reset.
     */
    final boolean runTrigger(int spellType) {
        boolean hit = false;
        if (spellType >= 0) {
            if (getTypeId() <= 0 && frames != null) {
                return false;
            }
            if (stats[9] == 4 && spellType != 8) {
                return false;
            }
            if (stats[7] <= 0) {
                return false;
            }
            Spawn script = new Spawn(stats[7], spellType, world.scriptFlag(-1, stats[7], 0, false), this, false);
            hit = world.runScript(script);
            if (!(World.commandCodes[stats[7]] == null || script.pc == World.commandCodes[stats[7]].length)) {
                world.actions.addElement(script);
                world.stateValue(0, 13, true);
            }
        }
        return hit;
    }


    /**
     * Runs one tick: it wraps ageTicks, checks the health trigger, advances animation and overlay,
     * runs the action state machine on stats[9], then counts hidden or map timers toward trigger
     * 8. It returns true when the player bumps into a frameless sprite or one with trigger 4, or
     * when trigger 8 fires and its script reports a hit.
     */
    boolean update(int i) {
        // the animation wrapped back to its first frame this tick
        boolean newFrame = false;
        // the animation stepped onto its second frame this tick
        boolean moveStep = false;
        boolean inReach = false;
        if (ageTicks < 3000) {
            ageTicks++;
        } else {
            ageTicks = 0;
        }
        int type = getTypeId();
        // When health falls to stats[16] percent or below, trigger 13 is queued once and the
        // threshold cleared: with 50, health 30 of 60 gives 50 and fires. The rest of the tick,
        // counters included, is skipped.
        if (stats[16] > 0 && stats[16] >= (attributes[0] * 100) / attributes[17]) {
            world.actions.addElement(new Spawn(stats[7], 13, world.scriptFlag(-1, stats[7], 0, false), this, false));
            world.stateValue(0, 13, true);
            stats[16] = 0;
            return false;
        }
        if (position[5] >= 0 && frames != null) {
            // The frame advances when position[3] is a multiple of the period; position[3]
            // restarts at 0 here and is incremented at the end of update, so with period 3 the
            // frame changes every third tick. Periods below 2 advance every tick.
            int speed = (typeCode & 15) * animSpeed;
            if (speed < 2 || position[3] % speed == 0) {
                position[3] = 0;
                int len = frames[position[5]].length;
                if (position[9] + 1 < len) {
                    position[9] = (short) (position[9] + 1);
                    if (position[9] == 1) {
                        moveStep = true;
                    }
                } else {
                    position[9] = 0;
                    newFrame = true;
                }
                // Clearing hitThisFrame on every frame advance lets attackNearest land one more
                // hit, so an attack deals at most one hit per shown frame.
                hitThisFrame = false;
                setFrame(position[5], position[9]);
                world.redrawFlags |= 5;
            }
            // The overlay steps the same way with position[4] and stats[17], wrapping to 0 after
            // its last frame.
            int overlayPeriod = (overlayDelay & 15) * overlaySpeed;
            if (overlay != null && (overlayPeriod < 2 || position[4] % overlayPeriod == 0)) {
                position[4] = 0;
                int len = overlay.length;
                if (stats[17] + 1 < len) {
                    stats[17] = (byte) (stats[17] + 1);
                } else {
                    stats[17] = 0;
                }
                world.redrawFlags |= 5;
            }
        }

        actions:
        switch (stats[9]) {
            // Idle: wait out stats[4], then choose a move when the animation wraps.
            case 0:
                if (stats[4] > 0) {
                    stats[4] = (byte) (stats[4] - 1);
                }
                if (newFrame && stats[4] <= 0) {
                    updateMovement(type);
                }
                break;
            case 1:
                // Stun wears off after more than attributes[9] walking ticks; re-applying the same
                // action switches back to the unstunned animation block.
                if (stunState == 1) {
                    stunTicks++;
                    if (stunTicks > attributes[9]) {
                        stunTicks = 0;
                        stunState = 0;
                        setAction(stats[8], stats[9]);
                    }
                }
                if (type == 6) {
                    targetFound = false;
                }
                if (frames == null) {
                    break;
                } else {
                    // Every other sprite in the same row is tested, non-retreating ones only when
                    // their type id is above 40. Types 14 and 3 look only in direction 1, others
                    // toward each sprite, and target keeps the last match in list order.
                    if (world.sprites.size() >= 2) {
                        for (int j = 0; j < world.sprites.size(); j++) {
                            int tid = getTypeId();
                            Sprite other = (Sprite) world.sprites.elementAt(j);
                            if (!other.retreating) {
                                if (other.getTypeId() > 40 && row == other.row && other != this) {
                                    if (tid == 14 || tid == 3) {
                                        if (tryAttackFrom(other, 1)) {
                                            if (type == 6) {
                                                targetFound = true;
                                            }
                                            inReach = true;
                                            target = other;
                                        }
                                    } else if (tryAttackFrom(other, directionTo(other))) {
                                        if (type == 6) {
                                            targetFound = true;
                                        }
                                        inReach = true;
                                        target = other;
                                    }
                                }
                            } else if (row == other.row && other != this) {
                                if (tid == 14 || tid == 3) {
                                    if (tryAttackFrom(other, 1)) {
                                        if (type == 6) {
                                            targetFound = true;
                                        }
                                        inReach = true;
                                        target = other;
                                    }
                                } else if (tryAttackFrom(other, directionTo(other))) {
                                    if (type == 6) {
                                        targetFound = true;
                                    }
                                    inReach = true;
                                    target = other;
                                }
                            }
                            // Types 16 and 15 count reach only against type 52 targets.
                            if (inReach && (type == 16 || type == 15) && target.getTypeId() != 52) {
                                inReach = false;
                            }
                        }
                    }
                    if ((targetFound || inReach) && target != null) {
                        // Meeting type 52 makes this sprite retreat in direction 1 while the type
                        // 52 sprite starts attacking.
                        if (target.getTypeId() == 52) {
                            stunState = 0;
                            stunTicks = 0;
                            setAction(1, 5);
                            retreating = true;
                            target.setAction(target.stats[8], 3);
                            break;
                        } else {
                            int targetDir = directionTo(target);
                            Sprite sprite = this;
                            int decision = world.randomInt(100);
                            // Types 3 and 14 switch to action 7 toward the target and end this
                            // tick's action handling; every other type starts action 3 toward it.
                            switch (sprite.getTypeId()) {
                                case 3:
                                case 14:
                                    sprite.setAction(targetDir, 7);
                                    break actions;
                                case 11:
                                case 13:
                                case 17:
                                    break;
                                default:
                                    decision = 100;
                                    break;
                            }
                            if ((sprite.attributes[0] < ((sprite.attributes[17] * 20) / 100) && decision < 40) || ((sprite.attributes[0] > ((sprite.attributes[17] * 20) / 100) && sprite.attributes[0] < ((sprite.attributes[17] * 80) / 100) && decision < 15)) || ((sprite.attributes[0] > ((sprite.attributes[17] * 80) / 100) && decision < 10))) {
                                sprite.setAction(targetDir, 3);
                            } else {
                                sprite.setAction(targetDir, 3);
                            }
                            break;
                        }
                    } else if (type == 6 && !targetFound) {
                        // A type 6 sprite with nothing in reach still fires once its stats[4] wait
                        // runs out.
                        if (stats[4] > 0) {
                            stats[4] = (byte) (stats[4] - 1);
                        } else {
                            setAction(stats[8], 3);
                            break;
                        }
                    }
                    // Walking moves once per animation cycle, on the step into frame 1, by speed
                    // minus stunState minus level: speed 4, stunned, at level 1 gives 2 pixels.
                    if (moveStep) {
                        int step = (getSpeed() - stunState) - level;
                        short[] tile = world.offsetPosition(position[0], position[1], step, stats[8]);
                        short tx = tile[0];
                        short ty = tile[1];
                        Sprite hit = world.checkCollision(tx, ty, 8, 8, this, true);
                        if (hit != null && hit != this) {
                            // The player stops at a blocking sprite: a frameless one ends the
                            // tick, and one whose script has trigger 4 gets that script queued.
                            // Other walkers switch to action 3 in the first direction toward the
                            // player.
                            if (type == 0) {
                                if (hit.frames == null) {
                                    return true;
                                }
                                if (hit.canUseSkill(4)) {
                                    world.actions.addElement(new Spawn(hit.stats[7], 4, world.scriptFlag(-1, hit.stats[7], 0, false), hit));
                                    world.stateValue(0, 13, true);
                                    return true;
                                }
                            } else {
                                byte[] array = {0, 0, 0, 0};
                                shuffleDirections(array, world.player.position[0], world.player.position[1]);
                                setAction(array[0], 3);
                            }
                            // A frameless sprite does not stop the move.
                            if (hit.frames == null) {
                                hit = null;
                            }
                        }
                        if (hit == null) {
                            position[0] = tx;
                            position[1] = ty;
                            // The tile is refreshed after moving, and the player also recentres
                            // the camera.
                            short[] block = world.pixelToTile(position[0], position[1], null, true);
                            stats[0] = (byte) block[0];
                            stats[1] = (byte) block[1];
                            if (type == 0) {
                                world.centerCamera(position[0], position[1], false, false);
                            }
                            world.redrawFlags |= 6;
                        }
                    }
                    // Non-player walkers reconsider their route at the end of each cycle.
                    if (newFrame && type != 0) {
                        updateMovement(type);
                        break;
                    }
                }
                break;
            case 2:
                // At the end of a hurt cycle the sprite waits in action 9 while skillActive[5]
                // holds; otherwise it decides a new move.
                if (newFrame) {
                    if (World.skillActive[5]) {
                        setAction(stats[8], 9);
                        break;
                    } else {
                        updateMovement(type);
                        break;
                    }
                }
                break;
            case 3:
                // Type 6 fires a unit of type id 18 on its own tile when the shot animation ends,
                // then walks again with a wait of attributes[5], or cools down with that wait if
                // it had a target in reach.
                if (type == 6) {
                    if (newFrame) {
                        spawnUnit(18, 3, 0, -1, 0, false);
                        setAction(stats[8], 1);
                        stats[4] = (byte) attributes[5];
                        if (targetFound) {
                            setAction(stats[8], 8);
                            stats[4] = (byte) attributes[5];
                            targetFound = false;
                            break;
                        }
                    }
                } else {
                    // Other attackers try a hit every tick, and hitThisFrame limits them to one hit
                    // per frame.
                    attackNearest(this == world.player, attributes[1], -1, this);
                    if (newFrame) {
                        setAction(stats[8], 8);
                        stats[4] = (byte) attributes[5];
                        break;
                    }
                }
                break;
            case 4:
                // Dying: at the end of the animation the sprite is reset and dropped from
                // World.enemies, and a roll of 0 to 4 out of 100 shows a floating coin at its
                // screen position unless one is already shown.
                if (newFrame) {
                    reset();
                    World.enemies.removeElement(this);
                    int roll = world.randomInt(100);
                    if (!world.showFloatCoin && roll < 5) {
                        world.coinX = position[0] + world.cameraState[6];
                        world.coinY = position[1] + world.cameraState[7];
                        world.showFloatCoin = true;
                    }
                    break;
                }
                break;
            case 5:
                // Retreating: the sprite is blocked while any non-retreating sprite with type id
                // below 40 in the same row lies within its direction 3 reach; otherwise it steps
                // in direction 1 once per animation cycle.
                boolean moveOkay = true;
                if (stunState == 1) {
                    stunTicks++;
                    if (stunTicks > attributes[9]) {
                        stunTicks = 0;
                        stunState = 0;
                        setAction(stats[8], stats[9]);
                    }
                }
                if (world.sprites.size() >= 2) {
                    for (int j = 0; j < world.sprites.size(); j++) {
                        Sprite other = (Sprite) world.sprites.elementAt(j);
                        if (other.getTypeId() < 40 && !other.retreating && row == other.row && other != this && tryAttackFrom(other, 3)) {
                            moveOkay = false;
                            break;
                        }
                    }
                }
                if (moveOkay && newFrame) {
                    int step = (getSpeed() - stunState) - level;
                    short[] tile = world.offsetPosition(position[0], position[1], step, 1);
                    short tx = tile[0];
                    short ty = tile[1];
                    Sprite hit = world.checkCollision(tx, ty, 8, 8, this, true);
                    // On a collision it switches to action 3 facing direction 1.
                    if (hit != null && hit != this) {
                        byte[] dirs = {0, 0, 0, 0};
                        shuffleDirections(dirs, world.player.position[0], world.player.position[1]);
                        setAction(1, 3);
                        if (hit.frames == null) {
                            hit = null;
                        }
                    }
                    if (hit == null) {
                        position[0] = tx;
                        position[1] = ty;
                        short[] block = world.pixelToTile(position[0], position[1], null, true);
                        stats[0] = (byte) block[0];
                        stats[1] = (byte) block[1];
                        if (type == 0) {
                            world.centerCamera(position[0], position[1], false, false);
                        }
                        world.redrawFlags |= 6;
                    }
                }
                // Passing the right screen edge removes the sprite.
                if (position[0] > -world.cameraState[6] + GameCanvas.screenWidth) {
                    reset();
                    World.enemies.removeElement(this);
                    break;
                }
                break;
            case 6:
                // Action 6 plays once and then retreats facing direction 1.
                if (newFrame) {
                    setAction(1, 5);
                    break;
                }
                break;
            case 7:
                // At the end of action 7 a replacement unit is spawned and this sprite removed:
                // type 16 leaves type 11 in place, type 3 leaves type 1, and any other type leaves
                // type 11 44 pixels to the left carrying its current health.
                if (newFrame) {
                    if (type == 16) {
                        world.spawnUnit(11, position[0], position[1], 11, 0, 3, 2, false);
                    } else if (type == 3) {
                        world.spawnUnit(1, position[0], position[1], 1, 0, 3, 2, false);
                    } else {
                        world.spawnUnit(11, position[0] - 44, position[1], 11, 0, 3, 2, false).attributes[0] = attributes[0];
                    }
                    reset();
                    World.enemies.removeElement(this);
                    break;
                }
                break;
            case 8:
                // Cooldown: wait out stats[4] ticks, then go idle.
                if (stats[4] > 0) {
                    stats[4] = (byte) (stats[4] - 1);
                    break;
                } else {
                    setAction(stats[8], 0);
                    break;
                }
            case 9:
                // Holds while skillActive[5] is set, then picks a new move.
                if (!World.skillActive[5]) {
                    updateMovement(type);
                    break;
                } else {
                    break;
                }
        }
        // Both tick counters advance after the frame tests, so the periods above count whole
        // ticks.
        position[3] = (short) (position[3] + 1);
        position[4] = (short) (position[4] + 1);
        // A hidden sprite with frames counts position[2] down and fires trigger 8 when it reaches
        // 0. Otherwise a positive per-map counter in World.mapExtra for the linked script drops by
        // one each tick and fires trigger 8 on reaching 0, so a counter of 3 fires on the third
        // tick.
        if (position[5] < 0 && frames != null) {
            if (position[2] > 0) {
                position[2] = (short) (position[2] - 1);
                if (position[2] <= 0) {
                    return runTrigger(8);
                }
            }
        } else if (!(stats[7] == 0 || World.mapExtra[world.stateValue(2, 0, false)][stats[7]] <= 0)) {
            World.mapExtra[world.stateValue(2, 0, false)][stats[7]]--;
            if (World.mapExtra[world.stateValue(2, 0, false)][stats[7]] <= 0) {
                return runTrigger(8);
            }
        }
        return false;
    }

    /**
     * Picks the dominant axis, ties going vertical: 5 right and 5 up gives 2, while 6 right and 5
     * up gives 1. A null sprite keeps the current facing.
     */
    private int directionTo(Sprite sprite) {
        if (sprite == null) {
            return stats[8];
        }
        int direction = sprite.position[1] < position[1] ? 2 : 0;
        if (Math.abs(sprite.position[0] - position[0]) > Math.abs(sprite.position[1] - position[1])) {
            direction = sprite.position[0] > position[0] ? 1 : 3;
        }
        return direction;
    }

    /**
     * Temporarily faces direction, switches to animation number direction and tests every frame's
     * hit box against other's body box, then restores facing, animation, frame and the current hit
     * box. Targets with positive stats[13] never match, and nothing matches while this sprite is
     * disabled. frames must be loaded.
     */
    private boolean tryAttackFrom(Sprite other, int direction) {
        short oldState = position[5];
        short oldFrame = position[9];
        short oldDirection = stats[8];
        stats[8] = (byte) direction;
        position[5] = (byte) direction;
        position[9] = 0;
        boolean matched = false;
        if (other.stats[13] > 0) {
            position[5] = oldState;
            position[9] = oldFrame;
            stats[8] = oldDirection;
            return false;
        }
        for (int i = 0; i < frames[position[5]].length; i++) {
            setFrame(position[5], i);
            if (matched = isTargetable(other, false)) {
                break;
            }
        }
        position[5] = oldState;
        position[9] = oldFrame;
        stats[8] = oldDirection;
        setFrame(position[5], position[9]);
        if (!enabled || !matched) {
            return false;
        }
        return true;
    }

    /**
     * Damage is power minus the target's attributes[3]. Action -1 subtracts it twice and adds 0 to
     * 9, and a negative result is replaced by a fresh 0 to 9 roll: 20 - 2*6 + 3 = 11. Action 1
     * also stuns the target. Actions 4 to 6 take their attack from itemStats rows 0 to 2, and any
     * other action keeps 60. With byPlayer the value is stored in position[7] for the popup
     * unless stats[12] is above 0.
     */
    private int computeDamage(boolean byPlayer, int power, Sprite victim, int action) {
        int damage = 60;
        if (byPlayer) {
            switch (action) {
                case -1:
                    if ((damage = (power - (victim.attributes[3] << 1)) + world.randomInt(10)) < 0) {
                        damage = world.randomInt(10);
                    }
                    break;
                case 0:
                case 2:
                    damage = power - victim.attributes[3];
                    break;
                case 1:
                    damage = power - victim.attributes[3];
                    victim.stunState = 1;
                    victim.stunTicks = 0;
                    victim.setAction(victim.stats[8], victim.stats[9]);
                    break;
                case 4:
                    damage = World.itemStats[0][2] - victim.attributes[3];
                    break;
                case 5:
                    damage = World.itemStats[1][2] - victim.attributes[3];
                    break;
                case 6:
                    damage = World.itemStats[2][2] - victim.attributes[3];
                    break;
            }
            // Player hits set the victim's popup kind to 0, which makes draw show the hit effect.
            victim.position[8] = 0;
            world.randomInt(2);
            if (victim.stats[12] <= 0) {
                victim.position[7] = (short) damage;
            }
        } else {
            // Non-player attackers ignore action: power 12 against defense 5 deals 7, and a
            // negative result is raised to 1 by receiveHit.
            damage = power - victim.attributes[3];
        }
        return damage;
    }


    /**
     * With byPlayer, the sprite with the smallest offset along the player's facing is chosen
     * among targetable ones and hit once after the loop. Power -1 with an effect raises the
     * effect's attributes[1] by damageBoost times itemStats[3][2] percent: 20 + 1*(20*50/100) = 30.
     * Action 3 never deals damage.
     */
    final void attackNearest(boolean byPlayer, int power, int action, Sprite effect) {
        if (byPlayer) {
            Sprite nearest = null;
            int xMin = 1000;
            int yMin = 1000;
            for (int i = 0; i < world.sprites.size(); i++) {
                Sprite candidate = (Sprite) world.sprites.elementAt(i);
                if (candidate != world.player && !candidate.retreating && candidate != this && isTargetable(candidate, byPlayer)) {
                    boolean boosted = false;
                    // Only the first targetable candidate converts power, since power is no longer
                    // -1 afterwards, and this sprite is reset at that moment.
                    if (power == -1 && effect != null) {
                        boosted = true;
                        int basePower = effect.attributes[1];
                        power = basePower + ((Enemy) effect).damageBoost * ((basePower * World.itemStats[3][2]) / 100);
                    }
                    if (boosted) {
                        reset();
                    }
                    // keep the closest target in the player's facing direction
                    switch (world.player.stats[8]) {
                        case 0:
                            if (candidate.position[1] - world.player.position[1] < yMin) {
                                yMin = candidate.position[1] - world.player.position[1];
                                nearest = candidate;
                                break;
                            } else {
                                break;
                            }
                        case 1:
                            if (candidate.position[0] - world.player.position[0] < xMin) {
                                xMin = candidate.position[0] - world.player.position[0];
                                nearest = candidate;
                                break;
                            } else {
                                break;
                            }
                        case 2:
                            if (world.player.position[1] - candidate.position[1] < yMin) {
                                yMin = world.player.position[1] - candidate.position[1];
                                nearest = candidate;
                                break;
                            } else {
                                break;
                            }
                        case 3:
                            if (world.player.position[0] - candidate.position[0] < xMin) {
                                xMin = world.player.position[0] - candidate.position[0];
                                nearest = candidate;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            }
            if (!(nearest == null || nearest == world.player || nearest == this || action == 3)) {
                nearest.receiveHit(computeDamage(byPlayer, power, nearest, action), world.player);
            }
        } else if (power == -1) {
            // A non-player effect with power -1 hits the first targetable sprite in list order
            // with the effect's attack power, then resets itself, so it strikes once.
            int i = 0;
            while (true) {
                if (i >= world.sprites.size()) {
                    break;
                }
                Sprite candidate = (Sprite) world.sprites.elementAt(i);
                if (candidate != this && isTargetable(candidate, byPlayer)) {
                    candidate.receiveHit(computeDamage(byPlayer, effect.attributes[1], candidate, action), this);
                    reset();
                    break;
                }
                i++;
            }
        } else if ((world.fromSave || Timers.elapsed(17) > 3000) && target != null && isTargetable(target, byPlayer) && !hitThisFrame) {
            hitThisFrame = true;
            int value = computeDamage(byPlayer, power, target, action);
            target.receiveHit(value, this);
            if (action == -1 && action == 50) {
                reset();
            }
        }
    }

    /**
     * With byPlayer true only type ids below 40 qualify. With false, ids above 40 or retreating
     * sprites qualify, so 40 itself counts only while retreating. Hidden (-1) and 255 animations,
     * obstacles, disabled and dying sprites are excluded, and the player only while its action is
     * 16. A match needs this sprite's current hit box to overlap the target's body box, both in
     * screen coordinates.
     */
    private boolean isTargetable(Sprite candidate, boolean byPlayer) {
        int screenX = position[0] + world.cameraState[6];
        int screenY = position[1] + world.cameraState[7];
        boolean okay = false;
        if (byPlayer) {
            if (candidate != this && candidate.frames != null && candidate.position[5] != -1 && candidate.position[5] != 255 && candidate.getTypeId() < 40) {
                if (candidate == world.player) {
                    okay = candidate.stats[9] != 16;
                } else {
                    okay = candidate.stats[9] != 4;
                }
            }
            okay = okay && candidate.enabled && !(candidate instanceof Obstacle);
        } else {
            if (candidate != this && candidate.frames != null && candidate.position[5] != -1 && candidate.position[5] != 255 && (candidate.getTypeId() > 40 || candidate.retreating)) {
                if (candidate == world.player) {
                    okay = candidate.stats[9] != 16;
                } else {
                    okay = candidate.stats[9] != 4;
                }
            }
            okay = okay && candidate.enabled && !(candidate instanceof Obstacle);
        }
        if (!okay || !GameCanvas.intersects(new short[]{(short) (screenX + hitLeft), (short) (screenY + hitTop), (short) (screenX + hitRight), (short) (screenY + hitBottom)}, new short[]{(short) (candidate.bodyLeft + candidate.position[0] + world.cameraState[6]), (short) (candidate.bodyTop + candidate.position[1] + world.cameraState[7]), (short) (candidate.bodyRight + candidate.position[0] + world.cameraState[6]), (short) (candidate.bodyBottom + candidate.position[1] + world.cameraState[7])})) {
            return false;
        }
        return true;
    }


    /**
     * Moves one step toward the current waypoint per call, for a walk run by spawn. Each waypoint
     * gets at most 5 calls of up to 6 pixels; when the list is used up the frame resets and the
     * sprite leaves spawn.actors.
     */
    final void followWaypoint(Spawn spawn) {
        byte[] dir = {0, 0, 0, 0};
        if (waypointIndex == waypoints.size()) {
            position[9] = 0;
            spawn.actors.removeElement(this);
            return;
        }
        byte[] waypoint = (byte[]) waypoints.elementAt(waypointIndex);
        short[] coords = {(short) (waypoint[0] << 4), (short) (waypoint[1] << 4)};
        world.tileToPixel(waypoint[0], waypoint[1], coords);
        short gx = coords[0];
        short gy = coords[1];
        // The pixel gap is scaled by 10 before converting to tiles so that small gaps still show a
        // tile direction: 3 pixels right aims 30 pixels away.
        int aimX = (gx - position[0]) * 10 + position[0];
        int aimY = (gy - position[1]) * 10 + position[1];
        short[] aimTile = world.pixelToTile(aimX, aimY, null, true);
        int tileDx = aimTile[0] - stats[0];
        int tileDy = aimTile[1] - stats[1];
        // dir[0] is the dominant axis toward the aim and dir[3] its opposite, with dir[1] and
        // dir[2] on the other axis; only dir[0] drives the move. Ties favour the horizontal axis.
        if (Math.abs(tileDy) > Math.abs(tileDx)) {
            if (tileDy > 0) {
                dir[0] = 0;
                dir[3] = 2;
            } else {
                dir[0] = 2;
                dir[3] = 0;
            }
            if (tileDx > 0) {
                dir[1] = 1;
                dir[2] = 3;
            } else {
                dir[1] = 3;
                dir[2] = 1;
            }
        } else {
            if (tileDx > 0) {
                dir[0] = 1;
                dir[3] = 3;
            } else {
                dir[0] = 3;
                dir[3] = 1;
            }
            if (tileDy > 0) {
                dir[1] = 0;
                dir[2] = 2;
            } else {
                dir[1] = 2;
                dir[2] = 0;
            }
        }
        // The facing changes only on the first call for a waypoint, and only if it differs from
        // the one used on the previous waypoint.
        if (waypointStep == 0 && lastDirection != dir[0]) {
            setAction(dir[0], 1);
        }
        waypointStep++;
        int speed = (typeCode & 15) * animSpeed;
        // Frames cycle on the same period as in update but wrap modulo the animation length.
        if (speed < 2 || position[3] % speed == 0) {
            position[9] = (short) (position[9] + 1);
            position[9] = (short) (position[9] % frames[position[5]].length);
        }
        position[3] = (short) (position[3] + 1);
        // Movement is 6 pixels along dir[0], clamped so it never passes the goal coordinate.
        switch (dir[0]) {
            case 0:
                if (position[1] < gy) {
                    position[1] = (short) (position[1] + 6);
                    if (position[1] > gy) {
                        position[1] = gy;
                        break;
                    }
                }
                break;
            case 1:
                if (position[0] < gx) {
                    position[0] = (short) (position[0] + 6);
                    if (position[0] > gx) {
                        position[0] = gx;
                        break;
                    }
                }
                break;
            case 2:
                if (position[1] > gy) {
                    position[1] = (short) (position[1] - 6);
                    if (position[1] < gy) {
                        position[1] = gy;
                        break;
                    }
                }
                break;
            case 3:
                if (position[0] > gx) {
                    position[0] = (short) (position[0] - 6);
                    if (position[0] < gx) {
                        position[0] = gx;
                        break;
                    }
                }
                break;
        }
        short[] block = world.pixelToTile(position[0], position[1], null, true);
        stats[0] = (byte) block[0];
        stats[1] = (byte) block[1];
        world.centerCamera(position[0], position[1], false, true);
        // The draw list is rebuilt from the player, enemies and effects after every step.
        world.sprites.removeAllElements();
        world.addToDrawList(world.player);
        for (int i = 0; i < World.enemies.size(); i++) {
            world.addToDrawList((Sprite) World.enemies.elementAt(i));
        }
        for (int i = 0; i < World.effects.size(); i++) {
            world.addToDrawList((Sprite) World.effects.elementAt(i));
        }
        world.redrawFlags = 3;
        // Reaching the goal, or spending 5 calls, moves on to the next waypoint.
        if (waypointStep >= 5 || (position[0] == gx && position[1] == gy)) {
            lastDirection = stats[8];
            waypointStep = 0;
            waypointIndex++;
            if (waypointIndex == waypoints.size()) {
                position[9] = 0;
                spawn.actors.removeElement(this);
            }
        }
    }


    /**
     * Loads the attack hit box for a frame of animation anim. The box is zeroed first, so a frame
     * without packed info, or animation -1, leaves the sprite unable to hit. Returns true only
     * when the frame carries info.
     */
    final boolean setFrame(int anim, int frame) {
        hitBottom = 0;
        hitTop = 0;
        hitRight = 0;
        hitLeft = 0;
        if (anim == -1) {
            return false;
        }
        // animSpeed falls back to 1 for frames without packed info.
        animSpeed = 1;
        // bits 26-29 hold the speed, bits 13 and up the hitbox key
        int packed = GameCanvas.getFrameInfo(frames[anim][frame]);
        if (packed != -1) {
            animSpeed = (byte) ((packed >> 26) & 15);
            short keyFrame = (byte) ((packed >> 13) & 511);
            if (keyFrame != -1) {
                keyFrame = (short) ((packed >> 13) & 8191);
            }
            int hitbox = GameCanvas.getHitbox(keyFrame);
            if (hitbox != 0) {
                hitLeft = (byte) (((byte) (hitbox >>> 24)) - 128);
                hitTop = (byte) (((byte) (hitbox >> 16)) - 128);
                hitRight = (byte) (((byte) (hitbox >> 8)) - 128);
                hitBottom = (byte) (((byte) hitbox) - 128);
                // A side at the byte limit -128 or 127 is pushed out by the box size: left -128
                // with right -100 becomes -128 - 28 = -156.
                if (hitLeft == -128) {
                    hitLeft = (short) (hitLeft - (hitRight - hitLeft));
                }
                if (hitTop == -128) {
                    hitTop = (short) (hitTop - (hitBottom - hitTop));
                }
                if (hitRight == 127) {
                    hitRight = (short) (hitRight + (hitRight - hitLeft));
                }
                if (hitBottom == 127) {
                    hitBottom = (short) (hitBottom + (hitBottom - hitTop));
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Creates an Obstacle of type id typeId in this sprite's lane and adds it to World.effects and
     * the draw list. The sprite index is the first tileSets[1] entry whose type id matches, else
     * typeId itself. type and attributes[8] go to setMode, so attributes must be loaded.
     */
    final Sprite spawnUnit(int typeId, int type, int direction, int x, int y, boolean byPlayer) {
        int spriteId = typeId;
        for (int i = 0; i < World.tileSets[1].length; i++) {
            if (((GameCanvas.spriteIds[World.tileSets[1][i]] >> 4) & 63) == typeId) {
                spriteId = World.tileSets[1][i];
                break;
            }
        }
        Sprite unit = new Obstacle(world, 0, 0, byPlayer, this);
        ((Obstacle) unit).setMode(type, attributes[8]);
        // An x of -1 places the unit on this sprite's tile; otherwise x and y are pixel
        // coordinates.
        if (x == -1) {
            unit.setPosition(stats[0], stats[1], spriteId, 0, 2, true);
        } else {
            unit.setPosition(x, y, spriteId, 0, 2, false);
        }
        unit.row = row;
        unit.column = column;
        unit.setAction(direction, 0);
        World.effects.addElement(unit);
        world.addToDrawList(unit);
        // A type 49 spawner limits the unit to the nearest sprite ahead of it in the same row with
        // type id below 40: with the unit at x 50 and others at 80 and 120, the offset is 80.
        if (getTypeId() == 49) {
            int nearestFloor = 100000;
            for (int i = 0; i < world.sprites.size(); i++) {
                Sprite other = (Sprite) world.sprites.elementAt(i);
                if (other.getTypeId() < 40 && other.row == row && other.position[0] > unit.position[0] && other.position[0] < nearestFloor) {
                    nearestFloor = other.position[0];
                }
            }
            if (nearestFloor != 100000) {
                ((Obstacle) unit).setOffset(nearestFloor);
            }
        }
        return unit;
    }
}
