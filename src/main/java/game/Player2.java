package game;

import java.util.Vector;

public final class Player2 extends Sprite {

	private GameCanvas game;

	public static byte[][] blockFlags, altBlockFlags;

	private static Vector flaggedTiles;

	public Player2(World world) {

		super(world, 0, 0);

		int[] healthBreaks = new int[] {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
		int[] levelThresholds = new int[] {10, 30, 70, 150, 310, 630, 1270, 2550, 5110, 10230};

		isMoving = false;

		turnEnded = false;

		attacking = false;

		frameTicks = 0;

		stepCount = 0;

		this.game = world.canvas;

	}

	private static int initialEnergy = 36, startLives = 5;

	public static short[][] tileGrid = new short[12][14];

	final void loadLevel(int level) {

		game.dataVec.size();

		int w2;

		tileGrid = new short[12][16];

		keyCounts = new int[6];

		slotIds = new int[] {-1, -1, -1, -1, -1, -1};

		blockFlags = new byte[(game.iconVec.size() - 2) / 2][3];

		altBlockFlags = new byte[(game.backgroundVec.size() - 2) / 2][3];

		// -1 marks "never set": setFlag resets it to 0 before the first bit operation.
		for (int y = 0; y < altBlockFlags.length; y++) {

			for (int x = 0; x < altBlockFlags[y].length; x++) {

				altBlockFlags[y][x] = (byte) -1;

			}

		}

		flaggedTiles = new Vector();

		int length = ((int[]) game.levelVec.elementAt(1)).length;

		attributes = new int[30];

		// Row layout: the leading columns are attributes, the next tileGrid.length columns fill
		// tileGrid[..][0], and the last two are '^' lists. With length 40, columns 0-25 are
		// attributes, 26-37 are grid rows and 38-39 are lists. The attribute count must stay at 30
		// or fewer.
		for (int i = 0; i < length - tileGrid.length - 2; i++) {

			if (i == 0) {

				// Attribute columns 0 and 1 also seed the maximums 19 and 20. The maximum is
				// written first, so the clamp in applyAttribute does not cut the starting value to
				// 0.
				applyAttribute(GameCanvas.getValue(game.levelVec, level, i, 0, null, false), 19, false);

			} else if (i == 1) {

				applyAttribute(GameCanvas.getValue(game.levelVec, level, i, 0, null, false), 20, false);

			}

			applyAttribute(GameCanvas.getValue(game.levelVec, level, i, 0, null, false), i, false);

		}

		// Attributes 21 and 22 always start at 0, whatever the level row holds.
		attributes[21] = 0;

		attributes[22] = 0;

		for (int i = length - tileGrid.length - 2; i < length - 2; i++) {

			if (i - (length - tileGrid.length - 2) == 9) {

				tileGrid[i - (length - tileGrid.length - 2)][0] = (short) GameCanvas.getValue(game.levelVec, level, i, 0, null, false);

				if (tileGrid[i - (length - tileGrid.length - 2)][0] != 0) {

					getMenuValue(tileGrid[i - (length - tileGrid.length - 2)][0], 1, null);

				}

			} else {

				tileGrid[i - (length - tileGrid.length - 2)][0] = (short) GameCanvas.getValue(game.levelVec, level, i, 0, null, false);

				if ((w2 = getMenuValue(tileGrid[i - (length - tileGrid.length - 2)][0], 1, null)) == 3) {

					getMenuValue(tileGrid[i - (length - tileGrid.length - 2)][0], 11, null);

				}

			}

		}

		// Each level starts at full health.
		attributes[0] = attributes[19];

		itemNames = new String[(game.pageVec.size() - 2) / 2][2];

		itemData = new int[itemNames.length][8];

		for (int i = 0; i < itemNames.length; i++) {

			String[] str = new String[] {""};

			GameCanvas.getValue(game.pageVec, i, 0, 0, str, false);

			itemNames[i][0] = str[0];

			GameCanvas.getValue(game.pageVec, i, 8, 0, str, false);

			itemNames[i][1] = str[0];

			GameCanvas.getValue(game.pageVec, i, 1, 0, str, false);

			String[] args = GameCanvas.split(str[0], '^');

			if (args.length > 1) {

				// Integer.parseInt throws NumberFormatException if either part is not a number.
				itemData[i][0] = Integer.parseInt(args[0]);

				itemData[i][1] = Integer.parseInt(args[1]);

			} else {

				itemData[i][0] = -1;

			}

			itemData[i][2] = GameCanvas.getValue(game.pageVec, i, 2, 0, null, false);

			itemData[i][3] = GameCanvas.getValue(game.pageVec, i, 3, 0, null, false);

			itemData[i][4] = GameCanvas.getValue(game.pageVec, i, 4, 0, null, false);

			itemData[i][5] = GameCanvas.getValue(game.pageVec, i, 5, 0, null, false);

			itemData[i][6] = GameCanvas.getValue(game.pageVec, i, 6, 0, null, false);

			itemData[i][7] = GameCanvas.getValue(game.pageVec, i, 7, 0, null, false);

		}

		for (int i = 0; i < slotIds.length; i++) {

			slotIds[i] = -1;

		}

		String[] str = new String[] {""};

		GameCanvas.getValue(game.levelVec, level, length - 2, 0, str, false);

		String[] l = GameCanvas.split(str[0], '^');

		// Pairs of item^value override field 2 of that item. "3^5^7^2" gives item 3 the value 5
		// and item 7 the value 2. An odd part count is ignored entirely.
		if (l.length > 1 && (l.length % 2) == 0) {

			for (int i = 0; i < (l.length / 2); i++) {

				itemData[Integer.parseInt(l[(i << 1)])][2] = Integer.parseInt(l[(i << 1) + 1]);

			}

		}

		String[] str2 = new String[] {""};

		GameCanvas.getValue(game.levelVec, level, length - 1, 0, str2, false);

		String[] m = GameCanvas.split(str2[0], '^');

		// Pairs of id^code: codes 1, 3, 7 and 9 fill slots 0-3, and other codes are dropped. A
		// later pair with the same code overwrites an earlier one. Slots 4 and 5 stay -1.
		if (m.length > 1 && (m.length % 2) == 0) {

			for (int i = 0; i < (m.length / 2); i++) {

				switch (Integer.parseInt(m[(i << 1) + 1])) {

				case 1:

					slotIds[0] = Integer.parseInt(m[(i << 1)]);

					break;

				case 3:

					slotIds[1] = Integer.parseInt(m[(i << 1)]);

					break;

				case 7:

					slotIds[2] = Integer.parseInt(m[(i << 1)]);

					break;

				case 9:

					slotIds[3] = Integer.parseInt(m[(i << 1)]);

					break;

				}

			}

		}

		for (int i = 0; i < keyCounts.length; i++) {

			keyCounts[i] = 0;

		}

		trapped = false;

		// Clears the level-up counter and the effect-list choice used in setState.
		position[7] = 0;

		position[8] = 0;

		setState(stats[8],	stats[9]);

	}

	final void restartLevel() {

		loadLevel(0);

	}

	final void resetScene() {

		menuOpen = false;

		battleActive = false;

		Engine.waiting = false;

		World.effects.removeAllElements();

		Engine.sprites.removeAllElements();

		// Rebuilds the sprite list with the player first, then the enemies in their stored order.
		Engine.addSprite(Engine.player);

		for (int i = 0; i < World.enemies.size(); i++) {

			Engine.addSprite((Sprite) World.enemies.elementAt(i));

		}

	}

	final void die() {

		super.die();

		Spawn spawn = new Spawn(stats[7], 2, Engine.lookup(-1, stats[7], 0, false), this);

		Engine.addSpawn(spawn);

		// While this id still has command codes left to run, the spawn is queued and the death
		// outcome waits.
		if (World.commandCodes[stats[7]] != null && spawn.level != World.commandCodes[stats[7]].length) {

			Engine.pendingSpawns.addElement(spawn);

			Engine.state(0, 13, true);

			return;

		}

		if (getAttribute(0) <= 0) {

			Engine.waiting = false;

			if (game.menuChoice == 0) {

				try {

					// Sleeps on the calling thread before the game ends.
					Thread.sleep(200);

				} catch (InterruptedException e) {

					e.printStackTrace();

				}

				game.endGame();

				game.showMessage(GameCanvas.formatText(GameCanvas.strings[4], 15), null, 1, 16);

			}

			return;

		}

	}

	final int getAttribute(int i) {

		switch (i) {

		case 12:
		case 14:

			return attributes[i];

		case 13:

			return attributes[i];

		default:

			return attributes[i];

		}

	}

	final void addAttribute(int value, int index) {

		applyAttribute(value, index, false);

	}

	private void applyAttribute(int value, int index, boolean update) {

		int oldLevel = 0;

		if (index == 11) {

			oldLevel = getAttribute(11);

		}

		attributes[index] += value;

		switch (index) {

		case 0:
		case 19:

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

			// Any positive amount is consumed whole into a single level-up. Adding 50 still raises
			// attribute 11 by only 1.
			while (attributes[4] > 0 && attributes[4] >= 0) {

				attributes[4] = 0;

				applyAttribute(1, 11, false);

			}

			break;

		case 5:

			// Maximum 19 is raised before current 0, so the clamp keeps the full gain.
			applyAttribute(value * 5, 19, false);

			applyAttribute(value * 5, 0, false);

			applyAttribute(value, 3, false);

			break;

		case 6:

			applyAttribute(value * 3, 13, false);

			applyAttribute(value << 1, 12, false);

			break;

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

			attributes[21] = 0;

			// Case 11 rebuilds the derived stats for the new level L by adding the gap between
			// each target and the current value. For L = 5, attribute 7 becomes 16, 6 becomes 10
			// and 5 becomes 11. Those additions cascade through cases 5, 6 and 7 into the
			// maximums.
			int incPoints = 10 + ((attributes[index] - 1) * 17) / 10 - getAttribute(7);

			applyAttribute(incPoints, 7, false);

			int decDefPoints = 8 + ((attributes[index] - 1) * 7) / 10 - getAttribute(6);

			applyAttribute(decDefPoints, 6, false);

			int incEnergyPoints = 9 + ((attributes[index] - 1) * 6) / 10 - getAttribute(5);

			applyAttribute(incEnergyPoints, 5, false);

			// This adds 8 more to attribute 3 each time the level crosses a multiple of five.
			// Going from 5 to 6 gives (1<<3) - (0<<3) = 8. oldLevel is read before the += so that
			// both sides of the gap are known.
			int levelDiff = ((attributes[index] - 1) / 5 << 3) - ((oldLevel - 1) / 5 << 3);

			applyAttribute(levelDiff, 3, false);

			applyAttribute(2, 0, false);

			int incSkillBonusPoints = 110 + ((attributes[index] - 1) << 2) - getAttribute(1);

			applyAttribute(incSkillBonusPoints, 1, false);

			applyAttribute(1, 13, false);

			applyAttribute(1, 12, false);

			attributes[0] = attributes[19];

			attributes[1] = attributes[20];

			if (Engine.state(0, 0, false) != 13) {

				trapped = true;

			}

			position[7]++;

			int times = 0;

			// This blocks the caller for at most 10 renders of about 20 ms each while trapped.
			// trapped is only cleared again in loadLevel.
			while (value > 0 && times < 10 && trapped) {

				times++;

				if (Engine.paused) {

					Engine.redraw = 0x3;

				} else {

					Engine.redraw = 0x7F;

				}

				game.render();

				GameCanvas.pause(20L);

			}

			break;

		}

		// A change to attribute 18 alters the step distance, so the animation state is refreshed.
		if (index == 18) {

			setState(stats[8], stats[9]);

		}

	}

	/**
	 * Covers slots 0-17. storeSlots and restoreSlots use the same range.
	 */
	final void clearSlots() {

		Slots.clear(0);

		Slots.clear(1);

		Slots.clear(2);

		Slots.clear(3);

		Slots.clear(4);

		Slots.clear(5);

		Slots.clear(6);

		Slots.clear(7);

		Slots.clear(8);

		Slots.clear(9);

		Slots.clear(10);

		Slots.clear(11);

		Slots.clear(12);

		Slots.clear(13);

		Slots.clear(14);

		Slots.clear(15);

		Slots.clear(16);

		Slots.clear(17);

	}

	static void clearSlot(int j) {

		Slots.clear(j);

	}

	final void storeSlots() {

		Slots.store(0);

		Slots.store(1);

		Slots.store(2);

		Slots.store(3);

		Slots.store(4);

		Slots.store(5);

		Slots.store(6);

		Slots.store(7);

		Slots.store(8);

		Slots.store(9);

		Slots.store(10);

		Slots.store(11);

		Slots.store(12);

		Slots.store(13);

		Slots.store(14);

		Slots.store(15);

		Slots.store(16);

		Slots.store(17);

	}

	final void restoreSlots() {

		Slots.restore(0);

		Slots.restore(1);

		Slots.restore(2);

		Slots.restore(3);

		Slots.restore(4);

		Slots.restore(5);

		Slots.restore(6);

		Slots.restore(7);

		Slots.restore(8);

		Slots.restore(9);

		Slots.restore(10);

		Slots.restore(11);

		Slots.restore(12);

		Slots.restore(13);

		Slots.restore(14);

		Slots.restore(15);

		Slots.restore(16);

		Slots.restore(17);

	}

	// amount 0 selects blockFlags, any other value altBlockFlags
	public final void setFlag(int stat, int id, int duration, int amount) {

		if (duration == 0) {

			if (amount == 0) {

				// A negative byte marks an unset row and is reset to 0 before the bits change.
				// Setting bit 7 makes the byte negative, so the next call clears the whole row.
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

			if (amount == 0) {

				if (blockFlags[stat][0] < 0) {

					blockFlags[stat][0] = 0;

				}

				// Any duration other than 0 is ORed in, shifted by id, so values above 1 set
				// several bits. Duration 3 with id 1 sets 0b110.
				blockFlags[stat][0] |= (duration << id);

			} else {

				if (altBlockFlags[stat][0] < 0) {

					altBlockFlags[stat][0] = 0;

				}

				altBlockFlags[stat][0] |= (duration << id);

			}

		}

		if (amount == 1) {

			switch (id) {

			case 0:

				if (duration == 1) {

					// Vector compares Integers by value. Adding the same stat twice stores it
					// twice, and a single removal drops only the first copy.
					flaggedTiles.addElement(new Integer(stat));

				}

				break;

			case 1:

				return;

			case 2:

				if (duration == 1) {

					flaggedTiles.removeElement(new Integer(stat));

				}

				break;

			}

		}

	}

	static boolean firstBitSet(int id, byte[][] flags) {

		// altBlockFlags rows still holding the -1 fill have every bit set, so they read as true
		// here.
		if ((flags[id][0] & 0x01) != 0) {

			return true;

		}

		return false;

	}

	static boolean secondBitSet(int stat, byte[][] flags) {

		if (((flags[stat][0] >> 1) & 1) != 0) {

			return true;

		}

		return false;

	}

	final int getMenuValue(int i, int j, String[] strings) {

		return GameCanvas.getValue(Engine.canvas.menuVec, i, j, 0, null, false);

	}

	public boolean isMoving;

	boolean turnEnded;

	boolean attacking;

	private int frameTicks;

	private int stepCount;

	final void setState(int minCode, int maxCode) {

		// Values above 3 are not directions, so a random direction from 0 to 3 is used instead.
		if (minCode > 3) {

			minCode = Engine.randomInt(4);

		}

		position[3] = 0;

		previousState = stats[9];

		stats[8] = (byte) minCode;

		stats[9] = (byte) maxCode;

		if (previousState != stats[9]) {

			marked = true;

		} else {

			marked = false;

		}

		// Without frames, -1 makes isFinished report true.
		if (frames == null) {

			position[5] = -1;

			return;

		}

		position[9] = 0;

		short anim = stats[9];

		// Codes above 9 share animation 7, except 16, which uses 2, and 10, which uses 8.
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

			// This is the frame row: direction plus 4 per animation. Direction 2 in state 16 gives
			// 2 + 4*2 = 10.
			position[5] = (short) (stats[8] + 4 * anim);

		} else {

			position[5] = (short) (stats[8] + anim * 4);

		}

		if (maxCode == 2) {

			effectFrame = 0;

			effectId = (byte) GameCanvas.pick(position[8] == 0 ? Engine.canvas.primaryList : Engine.canvas.secondaryList);

		} else {

			effectFrame = -1;

		}

		setFrame(position[5], position[9]);

	}

	final boolean update(int speed) {

		int move = getSpeed();

		// Once health as a percentage falls below stats[16], a code-13 spawn is queued and the
		// tick ends. For example, 30 of 120 health is 25%, which triggers when stats[16] is 30.
		// attributes[19] must be nonzero whenever stats[16] > 0.
		if (stats[16] > 0 && stats[16] > (attributes[0] * 100) / attributes[19]) {

			Spawn spawn = new Spawn(stats[7], 13, Engine.lookup(-1, stats[7], 0, false), this, false);

			Engine.pendingSpawns.addElement(spawn);

			Engine.state(0, 13, true);

			return false;

		}

		boolean nextFrame = false;

		if (position[5] >= 0 && frames != null) {

			int animation = (typeCode & 0xF) * animSpeed;

			// An animation value under 2 advances one frame every tick. position[3] counts the
			// ticks since the last frame. Wrapping back to frame 0 sets nextFrame, which marks the
			// end of a cycle.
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

				Engine.redraw |= 0x05;

			}

			this.turnEnded = nextFrame;

			int animation2 = (overlayDelay & 0xF) * overlaySpeed;

			if (overlay != null && (animation2 < 2 || position[4] % animation2 == 0)) {

				position[4] = 0;

				int max_index = overlay.length;

				if (stats[17] + 1 < max_index) {

					stats[17]++;

				} else {

					stats[17] = 0;

				}

				Engine.redraw |= 0x05;

			}

			if (stats[9] != 3) {

				stepCount++;

				if (stepCount >= animation * 3) {

					stepCount = 0;

					frameTicks = 0;

				}

			}

		}

		if (stats[9] < 7) {

			enabled = true;

		}

		switch (stats[9]) {

		case 0:

			if (stats[4] > 0) {

				stats[4]--;

			}

			if (nextFrame) {

				if (stats[4] > 0) {

					setState(stats[8], 15);

				} else {

					if (move > 0) {

						advance(move);

					}

				}

			}

			break;

		case 1:

			if (frames != null) {

				int distance = getStepDistance();

				Sprite target = null;

				short[] n = Engine.offset(position[0], position[1], distance, stats[8]);

				// A target without frames blocks only when move is 0. Otherwise it is ignored and
				// the step goes ahead.
				if ((target = Engine.findSprite(n[0], n[1], 8, 8, this, true)) != null && target != this) {

					if (move == 0) {

						if (target.frames == null) {

							return true;

						} else {

							if (target.checkFlag(4)) {

								Spawn spawn = new Spawn(target.stats[7], 4, Engine.lookup(-1, target.stats[7], 0, false), target);

								Engine.pendingSpawns.addElement(spawn);

								Engine.state(0, 13, true);

								return true;

							}

						}

					} else {

						byte[] spawn = new byte[] {0, 0, 0, 0};

						directionTo(spawn, Engine.player.position[0], Engine.player.position[1]);

						setState(spawn[0], 3);

					}

					if (target.frames == null) {

						target = null;

					}

				}

				if (target == null) {

					position[0] = n[0];

					position[1] = n[1];

					n = Engine.toTile(position[0], position[1], null, true);

					stats[0] = (byte) n[0];

					stats[1] = (byte) n[1];

					if (move == 0) {

						Engine.scrollTo(position[0], position[1], false, false);

					}

					Engine.redraw |= 0x06;

				}

			}

			if (nextFrame && move != 0) {

				advance(move);

			}

			break;

		default:

			// After the strike, the default case falls through to case 2 and advances at the end
			// of the cycle.
			if (maxX != 0 && maxY != 0) {

				strike(true, getAttribute(2), -1, this);

			}

			// falls through

		case 2:

			if (nextFrame) {

				advance(move);

			}

			break;

		case 6:

			if (frames != null) {

				if (nextFrame) {

					setState(stats[8], 0);

				} else {

					int distance = getStepDistance();

					// The distance is split into 16-pixel substeps, and each substep checks for
					// collisions. Distance 30 moves 16 then 14. A multiple of 16 ends with a 0
					// step.
					int gridMaxY = distance / 16, gridMaxX = distance % 16;

					for (int y = 0; y < gridMaxY + 1; y++) {

						int step = 16;

						// the last step covers the remainder
						if (y == gridMaxY) {

							step = gridMaxX;

						}

						Sprite target = null;

						short[] n = Engine.offset(position[0], position[1], step, stats[8]);

						if ((target = Engine.findSprite(n[0], n[1], 8, 8, this, true)) != null && target != this) {

							if (move == 0) {

								if (target.frames == null) {

									return true;

								} else {

									if (target.checkFlag(4)) {

										Spawn spawn = new Spawn(target.stats[7], 4, Engine.lookup(-1, target.stats[7], 0, false), target);

										Engine.pendingSpawns.addElement(spawn);

										Engine.state(0, 13, true);

										return true;

									}

								}

							} else {

								byte[] spawn = new byte[] {0, 0, 0, 0};

								directionTo(spawn, Engine.player.position[0], Engine.player.position[1]);

								setState(spawn[0], 3);

							}

							if (target.frames == null) {

								target = null;

							}

						}

						if (target == null) {

							position[0] = n[0];

							position[1] = n[1];

							n = Engine.toTile(position[0], position[1], null, true);

							stats[0] = (byte) n[0];

							stats[1] = (byte) n[1];

							if (move == 0) {

								Engine.scrollTo(position[0], position[1], false, false);

							}

							Engine.redraw |= 0x06;

						}

					}

					if (nextFrame && move != 0) {

						advance(move);

					}

				}

			}

			break;

		case 7:

			if (nextFrame) {

				advance(move);

			}

			switch (pendingAction) {

			case 3:

				Engine.actionPending = true;

				minX = -128;
				maxX = 127;
				minY = -128;
				maxY = 127;

				attacking = false;

				// The four bounds are first set to the full byte range and then widened. Their
				// order matters because each widening reads bounds already changed: minX = -128 -
				// 255 = -383, then maxX = 127 + (127 + 383) = 637, and the same for Y.
				if (minX == -128) {

					minX -= maxX - minX;

				}

				if (minY == -128) {

					minY -= maxY - minY;

				}

				if (maxX == 127) {

					maxX += maxX - minX;

				}

				if (maxY == 127) {

					maxY += maxY - minY;

				}

				strike(true, getAttribute(2), 3, this);

				break;

			case 5:

				Engine.actionPending = true;

				Engine.waiting = true;

				// pendingAction is used as the item index here, so there must be at least six
				// items.
				performAction(3, pendingAction, itemData[pendingAction][2] > 2 ? 1 : 0, -1, 0, true);

				break;

			case 6:

				Engine.actionPending = true;

				Engine.waiting = true;

				performAction(4, pendingAction, 0, -1, 0, true);

				break;

			}

			// Reset so that the queued action fires only once.
			pendingAction = -1;

			break;

		case 8:

			if (stats[4] > 0) {

				stats[4]--;

			}

			if (nextFrame) {

				if (stats[4] > 0) {

					setState(stats[8], 15);

				} else {

					if (move > 0) {

						advance(move);

					}

				}

			}

			break;

		case 10:

			if (frames != null) {

				int distance = getStepDistance();

				Sprite target = null;

				short[] n = Engine.offset(position[0], position[1], distance, stats[8]);

				if ((target = Engine.findSprite(n[0], n[1], 8, 8, this, true)) != null && target != this) {

					if (move == 0) {

						if (target.frames == null) {

							return true;

						} else {

							if (target.checkFlag(4)) {

								Spawn spawn = new Spawn(target.stats[7], 4, Engine.lookup(-1, target.stats[7], 0, false), target);

								Engine.pendingSpawns.addElement(spawn);

								Engine.state(0, 13, true);

								return true;

							}

						}

					} else {

						byte[] spawn = new byte[] {0, 0, 0, 0};

						directionTo(spawn, Engine.player.position[0], Engine.player.position[1]);

						setState(spawn[0], 3);

					}

					if (target.frames == null) {

						target = null;

					}

				}

				if (target == null) {

					position[0] = n[0];

					position[1] = n[1];

					n = Engine.toTile(position[0], position[1], null, true);

					stats[0] = (byte) n[0];

					stats[1] = (byte) n[1];

					if (move == 0) {

						Engine.scrollTo(position[0], position[1], false, false);

					}

					Engine.redraw |= 0x06;

				}

			}

			if (nextFrame && move != 0) {

				advance(move);

			}

			break;

		case 15:

			// This is the countdown after state 0 or 8, and it returns to state 0 when finished.
			if (stats[4] > 0) {

				stats[4]--;

			} else {

				setState(stats[8], 0);

			}

			break;

		case 16:

			if (nextFrame) {

				die();

			}

			break;

		}

		position[3]++;

		return false;

	}

	final boolean isFinished(boolean restored) {

		if (position[5] < 0) {

			return true;

		}

		// State 16 counts as finished while its animation still plays.
		if (stats[9] == 16) {

			return true;

		}

		return false;

	}

	private boolean trapped = false;

	final void takeDamage(int amount, Sprite attacker) {

		// Damage is kept between 1 and current health, so health never goes below 0. Health 3 hit
		// for 10 loses 3 and enters state 16.
		if (amount <= 0) {

			amount = 1;

		}

		if (amount > attributes[0]) {

			amount = attributes[0];

		}

		attributes[0] -= amount;

		if (attributes[0] <= 0) {

			setState(stats[8], 16);

		} else {

			if (attacker.getSpeed() != 33 && attacker.getSpeed() != 31) {

				// Turns to face the opposite of the attacker's direction: direction 1 becomes 3.
				stats[8] = (byte) ((attacker.stats[8] + 2) % 4);

			}

			setState(stats[8], 2);

		}

	}

	final int getStepDistance() {

		if (stats[9] == 6) {

			// The dash starts with a 10-pixel step, then moves 30 per tick.
			return position[9] == 0 ? 10 : 30;

		}

		// This gives 8, or 8 + 3 = 11 when attributes[18] is nonzero.
		return 8 + (6 * (attributes[18] == 0 ? 0 : 50)) / 100;

	}

	private static String[][] itemNames;

	private static int[][] itemData;

	static boolean menuOpen = false, battleActive = false, dirty = false;

	private byte pendingAction = -1;

	private static int[] slotIds = new int[] {-1, -1, -1, -1, -1, -1}, keyCounts = new int[6];

}
