/*
 * Tracks one player character: its level data, stats, flags and per-tick animation and action
 * state. loadLevel fills the static tables and the attributes array from the game's player and
 * skill tables, so it must run before update, applyAttribute or the flag methods. applyAttribute
 * keeps derived stats in step, and a rise in index 11 rebuilds the stats that follow from it.
 * update advances the animation each tick and dispatches on the action code in stats[9], which
 * setAction writes. The static fields are shared by every instance.
 */
package game;

import java.util.Vector;

public final class Player2 extends Sprite {

	/**
	 * Canvas taken from the world at construction; it supplies the data tables, rendering and
	 * end-of-game calls.
	 */
	private GameCanvas game;

	/**
	 * One row per flag entry with three byte columns; only column 0 is read or written here.
	 * loadLevel sizes both arrays as (table size - 2) / 2 rows and sets every altBlockFlags cell
	 * to -1.
	 */
	public static byte[][] blockFlags, altBlockFlags;

	/**
	 * Row indices of altBlockFlags that setFlag added with id 0 and value 1; an index is added
	 * again each time that call repeats.
	 */
	private static Vector flaggedTiles;

	public Player2(World world) {

		super(world, 0, 0);

		isMoving = false;

		turnEnded = false;

		attacking = false;

		frameTicks = 0;

		stepCount = 0;

		this.game = world.canvas;

	}

	private static int initialEnergy = 36, startLives = 5;

	/**
	 * Twelve rows; loadLevel fills column 0 of each row from the twelve player-table columns that
	 * sit just before the last two.
	 */
	public static short[][] tileGrid = new short[12][14];

	/**
	 * Reads row level of the player table into attributes, tileGrid and the starting item values,
	 * then resets keys, slots and trap state. It allocates attributes, so it runs before any other
	 * attribute access.
	 */
	final void loadLevel(int level) {

		tileGrid = new short[12][16];

		keyCounts = new int[6];

		slotIds = new int[] {-1, -1, -1, -1, -1, -1};

		// Both flag tables are rebuilt on each load, so flags never carry over from one level to
		// the next.
		blockFlags = new byte[(game.itemFlagTable.size() - 2) / 2][3];

		altBlockFlags = new byte[(game.questFlagTable.size() - 2) / 2][3];

		for (int y = 0; y < altBlockFlags.length; y++) {

			for (int x = 0; x < altBlockFlags[y].length; x++) {

				altBlockFlags[y][x] = (byte) -1;

			}

		}

		flaggedTiles = new Vector();

		// Column count of the player table; the last two columns hold item and slot text, and the
		// twelve columns before those fill tileGrid.
		int length = ((int[]) game.playerTable.elementAt(1)).length;

		attributes = new int[30];

		// Columns before the tileGrid block map one-to-one onto attribute indices.
		for (int i = 0; i < length - tileGrid.length - 2; i++) {

			// Columns 0 and 1 are also added to their caps (19 and 20) before their own values. If
			// the cap is raised first, the clamp in applyAttribute does not cut the starting value
			// down.
			if (i == 0) {

				applyAttribute(GameCanvas.readField(game.playerTable, level, i, 0, null, false), 19, false);

			} else if (i == 1) {

				applyAttribute(GameCanvas.readField(game.playerTable, level, i, 0, null, false), 20, false);

			}

			applyAttribute(GameCanvas.readField(game.playerTable, level, i, 0, null, false), i, false);

		}

		// Indices 21 and 22 restart at zero no matter what the table or a level-up wrote.
		attributes[21] = 0;

		attributes[22] = 0;

		// Maps columns length-14 to length-3 onto rows 0 to 11 of tileGrid.
		for (int i = length - tileGrid.length - 2; i < length - 2; i++) {

			// Row 9 is looked up in the profile table only when it is non-zero; every other row is
			// always looked up.
			if (i - (length - tileGrid.length - 2) == 9) {

				tileGrid[i - (length - tileGrid.length - 2)][0] = (short) GameCanvas.readField(game.playerTable, level, i, 0, null, false);

				if (tileGrid[i - (length - tileGrid.length - 2)][0] != 0) {

					getMenuValue(tileGrid[i - (length - tileGrid.length - 2)][0], 1, null);

				}

			} else {

				tileGrid[i - (length - tileGrid.length - 2)][0] = (short) GameCanvas.readField(game.playerTable, level, i, 0, null, false);

				// A profile value of 3 in column 1 leads to a further read of column 11.
				if (getMenuValue(tileGrid[i - (length - tileGrid.length - 2)][0], 1, null) == 3) {

					getMenuValue(tileGrid[i - (length - tileGrid.length - 2)][0], 11, null);

				}

			}

		}

		// Starts the level at full value: index 0 is set to its cap.
		attributes[0] = attributes[19];

		// One entry per skill-table row: column 0 text, then column 8 text.
		itemNames = new String[(game.skillTable.size() - 2) / 2][2];

		itemData = new int[itemNames.length][8];

		for (int i = 0; i < itemNames.length; i++) {

			String[] cell = new String[] {""};

			GameCanvas.readField(game.skillTable, i, 0, 0, cell, false);

			itemNames[i][0] = cell[0];

			GameCanvas.readField(game.skillTable, i, 8, 0, cell, false);

			itemNames[i][1] = cell[0];

			GameCanvas.readField(game.skillTable, i, 1, 0, cell, false);

			// Column 1 holds two numbers joined by '^', for example "4^2" gives 4 and 2. Text with
			// no second part stores -1 in slot 0.
			String[] args = GameCanvas.split(cell[0], '^');

			if (args.length > 1) {

				itemData[i][0] = Integer.parseInt(args[0]);

				itemData[i][1] = Integer.parseInt(args[1]);

			} else {

				itemData[i][0] = -1;

			}

			itemData[i][2] = GameCanvas.readField(game.skillTable, i, 2, 0, null, false);

			itemData[i][3] = GameCanvas.readField(game.skillTable, i, 3, 0, null, false);

			itemData[i][4] = GameCanvas.readField(game.skillTable, i, 4, 0, null, false);

			itemData[i][5] = GameCanvas.readField(game.skillTable, i, 5, 0, null, false);

			itemData[i][6] = GameCanvas.readField(game.skillTable, i, 6, 0, null, false);

			itemData[i][7] = GameCanvas.readField(game.skillTable, i, 7, 0, null, false);

		}

		for (int i = 0; i < slotIds.length; i++) {

			slotIds[i] = -1;

		}

		// The second-to-last column lists index^value pairs that replace itemData[index][2]. For
		// example "3^5^7^1" sets item 3 to 5 and item 7 to 1.
		String[] itemText = new String[] {""};

		GameCanvas.readField(game.playerTable, level, length - 2, 0, itemText, false);

		String[] itemPairs = GameCanvas.split(itemText[0], '^');

		// Handles only a non-empty list with an even number of parts; any other text leaves the
		// skill-table values alone.
		if (itemPairs.length > 1 && (itemPairs.length % 2) == 0) {

			for (int i = 0; i < (itemPairs.length / 2); i++) {

				itemData[Integer.parseInt(itemPairs[(i << 1)])][2] = Integer.parseInt(itemPairs[(i << 1) + 1]);

			}

		}

		String[] slotText = new String[] {""};

		GameCanvas.readField(game.playerTable, level, length - 1, 0, slotText, false);

		String[] slotPairs = GameCanvas.split(slotText[0], '^');

		// The last column lists id^code pairs. Codes 1, 3, 7 and 9 fill slots 0 to 3, and any
		// other code is ignored. A later pair with the same code overwrites an earlier one, and
		// slots 4 and 5 stay -1.
		if (slotPairs.length > 1 && (slotPairs.length % 2) == 0) {

			for (int i = 0; i < (slotPairs.length / 2); i++) {

				switch (Integer.parseInt(slotPairs[(i << 1) + 1])) {

				case 1:

					slotIds[0] = Integer.parseInt(slotPairs[(i << 1)]);

					break;

				case 3:

					slotIds[1] = Integer.parseInt(slotPairs[(i << 1)]);

					break;

				case 7:

					slotIds[2] = Integer.parseInt(slotPairs[(i << 1)]);

					break;

				case 9:

					slotIds[3] = Integer.parseInt(slotPairs[(i << 1)]);

					break;

				}

			}

		}

		for (int i = 0; i < keyCounts.length; i++) {

			keyCounts[i] = 0;

		}

		// Level-up redraws stop only while this is false.
		trapped = false;

		position[7] = 0;

		position[8] = 0;

		// Re-applies the current direction and action so the animation row matches the freshly
		// loaded state.
		setAction(stats[8],	stats[9]);

	}

	/**
	 * Reloads row 0 of the player table, whatever level was last loaded.
	 */
	final void restartLevel() {

		loadLevel(0);

	}

	/**
	 * Clears menu and battle flags and the draw lists, then re-adds the player first and each
	 * enemy after it, in their list order.
	 */
	final void resetScene() {

		menuOpen = false;

		battleActive = false;

		world.busy = false;

		World.effects.removeAllElements();

		world.sprites.removeAllElements();

		world.addToDrawList(world.player);

		for (int i = 0; i < World.enemies.size(); i++) {

			world.addToDrawList((Sprite) World.enemies.elementAt(i));

		}

	}

	/**
	 * Runs the script for this sprite with code 2 first. Death handling happens only when that
	 * script runs to its end.
	 */
	final void reset() {

		super.reset();

		Spawn spawn = new Spawn(stats[7], 2, world.scriptFlag(-1, stats[7], 0, false), this);

		world.runScript(spawn);

		// A script that stopped before its last command code is queued on world.actions with state
		// 13 so it can continue later.
		if (World.commandCodes[stats[7]] != null && spawn.pc != World.commandCodes[stats[7]].length) {

			world.actions.addElement(spawn);

			world.stateValue(0, 13, true);

			return;

		}

		if (getAttribute(0) <= 0) {

			world.busy = false;

			if (game.menuChoice == 0) {

				try {

					Thread.sleep(200);

				} catch (InterruptedException e) {

					e.printStackTrace();

				}

				game.endGame();

				game.showNotice(GameCanvas.lineOf(GameCanvas.scriptTexts[4], 15), null, 1, 16);

			}

			return;

		}

	}

	/**
	 * Returns attributes[index] for every index. An index outside the 30 slots that loadLevel
	 * allocates throws.
	 */
	final int getAttribute(int index) {

		switch (index) {

		case 12:
		case 14:

			return attributes[index];

		case 13:

			return attributes[index];

		default:

			return attributes[index];

		}

	}

	final void addAttribute(int value, int index) {

		applyAttribute(value, index, false);

	}

	/**
	 * Adds value to one attribute, then applies that index's knock-on changes by calling itself
	 * recursively. For example, 1 point in index 5 adds 5 to indices 19 and 0 and 1 to index 3.
	 */
	private void applyAttribute(int value, int index, boolean update) {

		int oldLevel = 0;

		// The old level is read before the add so case 11 can compare bands.
		if (index == 11) {

			oldLevel = getAttribute(11);

		}

		attributes[index] += value;

		switch (index) {

		case 0:
		case 19:

			// Index 0 never exceeds its cap in 19; the check runs when either one changes.
			if (attributes[0] > attributes[19]) {

				attributes[0] = attributes[19];

			}

			break;

		case 1:
		case 20:

			if (attributes[1] > attributes[20]) {

				attributes[1] = attributes[20];

			}

			break;

		case 4:

			// Any positive amount in index 4 is reset to 0 and raises index 11 by exactly one per
			// call.
			while (attributes[4] > 0 && attributes[4] >= 0) {

				attributes[4] = 0;

				applyAttribute(1, 11, false);

			}

			break;

		case 5:

			applyAttribute(value * 5, 19, false);

			applyAttribute(value * 5, 0, false);

			applyAttribute(value, 3, false);

			break;

		// Each point adds 3 to index 13 and 2 to index 12.
		case 6:

			applyAttribute(value * 3, 13, false);

			applyAttribute(value << 1, 12, false);

			break;

		// Each point adds 4 to index 2 and 2 to both 19 and 0.
		case 7:

			applyAttribute(value << 2, 2, false);

			applyAttribute(value << 1, 19, false);

			applyAttribute(value << 1, 0, false);

			break;

		case 8:

			applyAttribute(value * 5, 20, false);

			applyAttribute(value * 5, 1, false);

			break;

		case 11:

			// Each derived stat gets the difference between its target for the new level L and its
			// current value, so it lands on the target. The cascades on those indices then run
			// too.
			attributes[21] = 0;

			// Target is 10 + (L-1)*17/10; at L = 2 that is 10 + 1 = 11.
			int incPoints = 10 + ((attributes[index] - 1) * 17) / 10 - getAttribute(7);

			applyAttribute(incPoints, 7, false);

			int decDefPoints = 8 + ((attributes[index] - 1) * 7) / 10 - getAttribute(6);

			applyAttribute(decDefPoints, 6, false);

			int incEnergyPoints = 9 + ((attributes[index] - 1) * 6) / 10 - getAttribute(5);

			applyAttribute(incEnergyPoints, 5, false);

			// Index 3 gains 8 for each band of five levels crossed. Going from level 5 to 6 gives
			// (5/5 << 3) - (4/5 << 3) = 8.
			int levelDiff = ((attributes[index] - 1) / 5 << 3) - ((oldLevel - 1) / 5 << 3);

			applyAttribute(levelDiff, 3, false);

			applyAttribute(2, 0, false);

			int incSkillBonusPoints = 110 + ((attributes[index] - 1) << 2) - getAttribute(1);

			applyAttribute(incSkillBonusPoints, 1, false);

			applyAttribute(1, 13, false);

			applyAttribute(1, 12, false);

			// Level-up refills index 0 and 1 to their caps, after all the cap changes above.
			attributes[0] = attributes[19];

			attributes[1] = attributes[20];

			// Outside state 13, trapped makes the loop below redraw the scene between pauses.
			if (world.stateValue(0, 0, false) != 13) {

				trapped = true;

			}

			position[7]++;

			int times = 0;

			// Renders at most ten frames with 20 ms pauses, and only while trapped stays set.
			// Suspended worlds redraw only the bits in 0x3.
			while (value > 0 && times < 10 && trapped) {

				times++;

				if (world.suspended) {

					world.redrawFlags = 0x3;

				} else {

					world.redrawFlags = 0x7F;

				}

				game.render();

				GameCanvas.pause(20L);

			}

			break;

		}

		// Index 18 changes the step distance, so the current action is re-applied.
		if (index == 18) {

			setAction(stats[8], stats[9]);

		}

	}

	/**
	 * Covers timers 0-17. pauseTimers and resumeTimers use the same range.
	 */
	final void resetTimers() {

		Timers.reset(0);

		Timers.reset(1);

		Timers.reset(2);

		Timers.reset(3);

		Timers.reset(4);

		Timers.reset(5);

		Timers.reset(6);

		Timers.reset(7);

		Timers.reset(8);

		Timers.reset(9);

		Timers.reset(10);

		Timers.reset(11);

		Timers.reset(12);

		Timers.reset(13);

		Timers.reset(14);

		Timers.reset(15);

		Timers.reset(16);

		Timers.reset(17);

	}

	/**
	 * Resets a single timer slot; the batch methods cover slots 0 to 17.
	 */
	static void resetTimer(int slot) {

		Timers.reset(slot);

	}

	final void pauseTimers() {

		Timers.pause(0);

		Timers.pause(1);

		Timers.pause(2);

		Timers.pause(3);

		Timers.pause(4);

		Timers.pause(5);

		Timers.pause(6);

		Timers.pause(7);

		Timers.pause(8);

		Timers.pause(9);

		Timers.pause(10);

		Timers.pause(11);

		Timers.pause(12);

		Timers.pause(13);

		Timers.pause(14);

		Timers.pause(15);

		Timers.pause(16);

		Timers.pause(17);

	}

	final void resumeTimers() {

		Timers.resume(0);

		Timers.resume(1);

		Timers.resume(2);

		Timers.resume(3);

		Timers.resume(4);

		Timers.resume(5);

		Timers.resume(6);

		Timers.resume(7);

		Timers.resume(8);

		Timers.resume(9);

		Timers.resume(10);

		Timers.resume(11);

		Timers.resume(12);

		Timers.resume(13);

		Timers.resume(14);

		Timers.resume(15);

		Timers.resume(16);

		Timers.resume(17);

	}

	// table 0 selects blockFlags, any other value altBlockFlags
	public final void setFlag(int stat, int id, int value, int table) {

		// A value of 0 clears bit id. A negative cell, such as the -1 that loadLevel puts in
		// altBlockFlags, is first set to 0 so that writing one bit does not keep the other bits.
		if (value == 0) {

			if (table == 0) {

				if (((blockFlags[stat][0]) < 0)) {

					blockFlags[stat][0] = 0;

				}

				blockFlags[stat][0] &= ~(1 << id);

			} else {

				if (altBlockFlags[stat][0] < 0) {

					altBlockFlags[stat][0] = 0;

				}

				altBlockFlags[stat][0] &= ~(1 << id);

			}

		} else {

			if (table == 0) {

				if (blockFlags[stat][0] < 0) {

					blockFlags[stat][0] = 0;

				}

				// Any value other than 0 is ORed in, shifted by id, so values above 1 set several
				// bits. Value 3 with id 1 sets 0b110.
				blockFlags[stat][0] |= (value << id);

			} else {

				if (altBlockFlags[stat][0] < 0) {

					altBlockFlags[stat][0] = 0;

				}

				altBlockFlags[stat][0] |= (value << id);

			}

		}

		// Only table 1 maintains flaggedTiles: id 0 with value 1 adds the row, and id 2 with value
		// 1 removes its first equal entry. For id 1 the method returns at once.
		if (table == 1) {

			switch (id) {

			case 0:

				if (value == 1) {

					flaggedTiles.addElement(new Integer(stat));

				}

				break;

			case 1:

				return;

			case 2:

				if (value == 1) {

					flaggedTiles.removeElement(new Integer(stat));

				}

				break;

			}

		}

	}

	/**
	 * Tests bit 0 of column 0. A row still at -1 reads as set, because every bit of -1 is 1.
	 */
	static boolean firstBitSet(int id, byte[][] flags) {

		if ((flags[id][0] & 0x01) != 0) {

			return true;

		}

		return false;

	}

	/**
	 * Tests bit 1 of column 0 in the same way as firstBitSet, so -1 again reads as set.
	 */
	static boolean secondBitSet(int stat, byte[][] flags) {

		if (((flags[stat][0] >> 1) & 1) != 0) {

			return true;

		}

		return false;

	}

	/**
	 * Reads one integer from the profile table at row id and column col.
	 */
	final int getMenuValue(int id, int col, String[] strings) {

		return GameCanvas.readField(world.canvas.profileTable, id, col, 0, null, false);

	}

	public boolean isMoving;

	/**
	 * Set each tick by update to whether the animation just wrapped to frame 0.
	 */
	boolean turnEnded;

	boolean attacking;

	// True while the action is 0; World lets the player advance or attack only then.
	boolean idle = true;

	private int frameTicks;

	/**
	 * Counts animated ticks; update clears it and frameTicks every three animation periods, except
	 * in action 3.
	 */
	private int stepCount;

	/**
	 * minCode is the direction (0 to 3), and any value above 3 is replaced by world.randomInt(4).
	 * maxCode is the action. marked records whether the action changed.
	 */
	final void setAction(int minCode, int maxCode) {

		if (minCode > 3) {

			minCode = world.randomInt(4);

		}

		position[3] = 0;

		previousState = stats[9];

		stats[8] = (byte) minCode;

		stats[9] = (byte) maxCode;

		idle = stats[9] == 0;

		if (previousState != stats[9]) {

			marked = true;

		} else {

			marked = false;

		}

		// Without frames, position[5] = -1, which isInactive reports as inactive.
		if (frames == null) {

			position[5] = -1;

			return;

		}

		position[9] = 0;

		short anim = stats[9];

		// Maps the action to an animation row: 16 uses row 2, 10 uses row 8, and other actions
		// above 9 use row 7. Action 16 facing 3 gives row 3 + 2*4 = 11.
		if (anim > 9 && anim != 16) {

			anim = 7;

		}

		if (anim == 16) {

			anim = 2;

		}

		if (stats[9] == 10) {

			anim = 8;

		}

		if (stats[9] == 3) {

			position[5] = (short) (stats[8] + 4 * anim);

		} else {

			position[5] = (short) (stats[8] + anim * 4);

		}

		// Action 2 starts a separate frame counter whose length comes from the boss or grid sprite
		// sheet, depending on position[8].
		if (maxCode == 2) {

			animFrame = 0;

			animFrameCount = (byte) GameCanvas.getAnimationLength(position[8] == 0 ? world.canvas.bossSprites : world.canvas.gridSprites);

		} else {

			animFrame = -1;

		}

		setFrame(position[5], position[9]);

	}

	/**
	 * Runs one tick: advances the frames, then acts on the current action. It returns true only
	 * when a blocked move with speed 0 ends the tick early, and that path skips the position[3]
	 * increment.
	 */
	final boolean update(int speed) {

		int move = getSpeed();

		// Triggers script code 13 once the health percentage drops below stats[16]. With stats[16]
		// = 30 and health 20 of 100, 20% is under 30, so it fires.
		if (stats[16] > 0 && stats[16] > (attributes[0] * 100) / attributes[19]) {

			world.actions.addElement(new Spawn(stats[7], 13, world.scriptFlag(-1, stats[7], 0, false), this, false));

			world.stateValue(0, 13, true);

			return false;

		}

		boolean nextFrame = false;

		if (position[5] >= 0 && frames != null) {

			// A period under 2 advances a frame every tick; otherwise a frame advances when the
			// tick counter is a multiple of the period.
			int animation = (typeCode & 0xF) * animSpeed;

			if (animation < 2 || position[3] % animation == 0) {

				position[3] = 0;

				int max_index = frames[position[5]].length;

				if (position[9] + 1 < max_index) {

					position[9]++;

				} else {

					position[9] = 0;

					nextFrame = true;

				}

				setFrame(position[5], position[9]);

				world.redrawFlags |= 0x05;

			}

			this.turnEnded = nextFrame;

			int overlayPeriod = (overlayDelay & 0xF) * overlaySpeed;

			if (overlay != null && (overlayPeriod < 2 || position[4] % overlayPeriod == 0)) {

				position[4] = 0;

				int max_index = overlay.length;

				if (stats[17] + 1 < max_index) {

					stats[17]++;

				} else {

					stats[17] = 0;

				}

				world.redrawFlags |= 0x05;

			}

			if (stats[9] != 3) {

				stepCount++;

				if (stepCount >= animation * 3) {

					stepCount = 0;

					frameTicks = 0;

				}

			}

		}

		// Action codes below 7 re-enable the sprite.
		if (stats[9] < 7) {

			enabled = true;

		}

		switch (stats[9]) {

		case 0:

			// Actions 0 and 8 count down stats[4]. When the cycle wraps with time left they switch
			// to waiting (15); otherwise a moving sprite picks its next step.
			if (stats[4] > 0) {

				stats[4]--;

			}

			if (nextFrame) {

				if (stats[4] > 0) {

					setAction(stats[8], 15);

				} else {

					if (move > 0) {

						updateMovement(move);

					}

				}

			}

			break;

		case 1:

			if (frames != null) {

				int distance = getStepDistance();

				Sprite target = null;

				short[] n = world.offsetPosition(position[0], position[1], distance, stats[8]);

				// Checks an 8 by 8 box at the next position. With speed 0, a frameless target ends
				// the tick, and a target able to use skill 4 gets its script queued. With speed
				// non-zero, the sprite turns by shuffleDirections relative to the player and
				// switches to action 3.
				if ((target = world.checkCollision(n[0], n[1], 8, 8, this, true)) != null && target != this) {

					if (move == 0) {

						if (target.frames == null) {

							return true;

						} else {

							if (target.canUseSkill(4)) {

								world.actions.addElement(new Spawn(target.stats[7], 4, world.scriptFlag(-1, target.stats[7], 0, false), target));

								world.stateValue(0, 13, true);

								return true;

							}

						}

					} else {

						byte[] directions = new byte[] {0, 0, 0, 0};

						shuffleDirections(directions, world.player.position[0], world.player.position[1]);

						setAction(directions[0], 3);

					}

					// Frameless targets do not block, so the move goes ahead.
					if (target.frames == null) {

						target = null;

					}

				}

				if (target == null) {

					position[0] = n[0];

					position[1] = n[1];

					n = world.pixelToTile(position[0], position[1], null, true);

					stats[0] = (byte) n[0];

					stats[1] = (byte) n[1];

					if (move == 0) {

						world.centerCamera(position[0], position[1], false, false);

					}

					world.redrawFlags |= 0x06;

				}

			}

			if (nextFrame && move != 0) {

				updateMovement(move);

			}

			break;

		// Every action code without its own case attacks when the hit box is non-zero, then
		// continues as action 2.
		default:

			if (hitRight != 0 && hitBottom != 0) {

				attackNearest(true, getAttribute(2), -1, this);

			}

			// falls through

		case 2:

			if (nextFrame) {

				updateMovement(move);

			}

			break;

		case 6:

			if (frames != null) {

				if (nextFrame) {

					// The dash returns to idle as soon as its cycle wraps.
					setAction(stats[8], 0);

				} else {

					int distance = getStepDistance();

					// Splits the dash into 16-pixel steps plus a remainder, checking collision at
					// each one. A distance of 30 moves 16 then 14; a distance of 10 is a single
					// step.
					int fullSteps = distance / 16, lastStep = distance % 16;

					for (int i = 0; i < fullSteps + 1; i++) {

						int step = 16;

						// the last step covers the remainder
						if (i == fullSteps) {

							step = lastStep;

						}

						Sprite target = null;

						short[] n = world.offsetPosition(position[0], position[1], step, stats[8]);

						if ((target = world.checkCollision(n[0], n[1], 8, 8, this, true)) != null && target != this) {

							if (move == 0) {

								if (target.frames == null) {

									return true;

								} else {

									if (target.canUseSkill(4)) {

										world.actions.addElement(new Spawn(target.stats[7], 4, world.scriptFlag(-1, target.stats[7], 0, false), target));

										world.stateValue(0, 13, true);

										return true;

									}

								}

							} else {

								byte[] directions = new byte[] {0, 0, 0, 0};

								shuffleDirections(directions, world.player.position[0], world.player.position[1]);

								setAction(directions[0], 3);

							}

							if (target.frames == null) {

								target = null;

							}

						}

						if (target == null) {

							position[0] = n[0];

							position[1] = n[1];

							n = world.pixelToTile(position[0], position[1], null, true);

							stats[0] = (byte) n[0];

							stats[1] = (byte) n[1];

							if (move == 0) {

								world.centerCamera(position[0], position[1], false, false);

							}

							world.redrawFlags |= 0x06;

						}

					}

					if (nextFrame && move != 0) {

						updateMovement(move);

					}

				}

			}

			break;

		case 7:

			if (nextFrame) {

				updateMovement(move);

			}

			// Runs the queued action once, then clears it to -1.
			switch (pendingAction) {

			case 3:

				World.actionLocked = true;

				// Sets the hit box to its extreme bounds, then widens each side by the box span
				// before the nearest target is attacked.
				hitLeft = -128;
				hitRight = 127;
				hitTop = -128;
				hitBottom = 127;

				attacking = false;

				if (hitLeft == -128) {

					hitLeft -= hitRight - hitLeft;

				}

				if (hitTop == -128) {

					hitTop -= hitBottom - hitTop;

				}

				if (hitRight == 127) {

					hitRight += hitRight - hitLeft;

				}

				if (hitBottom == 127) {

					hitBottom += hitBottom - hitTop;

				}

				attackNearest(true, getAttribute(2), 3, this);

				break;

			case 5:

				World.actionLocked = true;

				world.busy = true;

				// Spawns type 3 with flag 1 when item 5's value exceeds 2.
				spawnUnit(3, pendingAction, itemData[pendingAction][2] > 2 ? 1 : 0, -1, 0, true);

				break;

			case 6:

				World.actionLocked = true;

				world.busy = true;

				spawnUnit(4, pendingAction, 0, -1, 0, true);

				break;

			}

			pendingAction = -1;

			break;

		case 8:

			if (stats[4] > 0) {

				stats[4]--;

			}

			if (nextFrame) {

				if (stats[4] > 0) {

					setAction(stats[8], 15);

				} else {

					if (move > 0) {

						updateMovement(move);

					}

				}

			}

			break;

		case 10:

			if (frames != null) {

				int distance = getStepDistance();

				Sprite target = null;

				short[] n = world.offsetPosition(position[0], position[1], distance, stats[8]);

				if ((target = world.checkCollision(n[0], n[1], 8, 8, this, true)) != null && target != this) {

					if (move == 0) {

						if (target.frames == null) {

							return true;

						} else {

							if (target.canUseSkill(4)) {

								world.actions.addElement(new Spawn(target.stats[7], 4, world.scriptFlag(-1, target.stats[7], 0, false), target));

								world.stateValue(0, 13, true);

								return true;

							}

						}

					} else {

						byte[] directions = new byte[] {0, 0, 0, 0};

						shuffleDirections(directions, world.player.position[0], world.player.position[1]);

						setAction(directions[0], 3);

					}

					if (target.frames == null) {

						target = null;

					}

				}

				if (target == null) {

					position[0] = n[0];

					position[1] = n[1];

					n = world.pixelToTile(position[0], position[1], null, true);

					stats[0] = (byte) n[0];

					stats[1] = (byte) n[1];

					if (move == 0) {

						world.centerCamera(position[0], position[1], false, false);

					}

					world.redrawFlags |= 0x06;

				}

			}

			if (nextFrame && move != 0) {

				updateMovement(move);

			}

			break;

		// Waits until stats[4] runs out, then returns to idle.
		case 15:

			if (stats[4] > 0) {

				stats[4]--;

			} else {

				setAction(stats[8], 0);

			}

			break;

		// When the death animation completes, reset runs the death script or ends the game.
		case 16:

			if (nextFrame) {

				reset();

			}

			break;

		}

		position[3]++;

		return false;

	}

	/**
	 * Inactive means there is no animation row or the dying action (16) is set.
	 */
	final boolean isInactive(boolean restored) {

		if (position[5] < 0) {

			return true;

		}

		if (stats[9] == 16) {

			return true;

		}

		return false;

	}

	private boolean trapped = false;

	/**
	 * Damage is at least 1 and at most the current health: 0 against health 5 takes 1, leaving 4.
	 * When health reaches zero the sprite starts action 16; otherwise it plays action 2.
	 */
	final void receiveHit(int amount, Sprite attacker) {

		if (amount <= 0) {

			amount = 1;

		}

		if (amount > attributes[0]) {

			amount = attributes[0];

		}

		attributes[0] -= amount;

		if (attributes[0] <= 0) {

			setAction(stats[8], 16);

		} else {

			// Unless the attacker's speed is 31 or 33, the sprite turns toward the attacker:
			// facing (d+2)%4, so 1 becomes 3.
			if (attacker.getSpeed() != 33 && attacker.getSpeed() != 31) {

				stats[8] = (byte) ((attacker.stats[8] + 2) % 4);

			}

			setAction(stats[8], 2);

		}

	}

	/**
	 * The dash moves 10 pixels on its first frame and 30 after. Other actions move 8, or 11 when
	 * index 18 is non-zero (6*50/100 = 3).
	 */
	final int getStepDistance() {

		if (stats[9] == 6) {

			return position[9] == 0 ? 10 : 30;

		}

		return 8 + (6 * (attributes[18] == 0 ? 0 : 50)) / 100;

	}

	/**
	 * Per skill row: column 0 text and column 8 text.
	 */
	private static String[][] itemNames;

	/**
	 * Per skill row: the two '^' numbers, then columns 2 to 7; slot 2 can be replaced by the
	 * level's item list.
	 */
	private static int[][] itemData;

	static boolean menuOpen = false, battleActive = false, dirty = false;

	/**
	 * Action that action 7 runs; -1 means none.
	 */
	private byte pendingAction = -1;

	/**
	 * Six slots that loadLevel fills from slot codes 1, 3, 7 and 9; -1 marks an empty slot.
	 */
	private static int[] slotIds = new int[] {-1, -1, -1, -1, -1, -1}, keyCounts = new int[6];

}
