import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * map scene
 * 
 */
public final class MapScene {

	public Graphics		g;
	public short		leftBorder;
	public short		rightBorder;
	public short		bottomBorder;
	public int			mapFlag					= 0;
	public static int	offsetX;
	public static int	offsetY;
	/** scene draw */
	public static Graphics	sceneGraphics;
	public Sprite[]		sprites;
	public byte			phase					= 0;
	public short[][]	eventProgressAll;
	public Game			game;
	public LevelData	levelDataEnemy;
	public byte			bossState				= 0;
	private short		time					= 0;
	public static byte	effStage;
	public byte			freeSlot				= -1;
	public String[]		EffectOver;
	public Image[]		eff3_imgs				= null;
	public LevelData	codec;
	/** player unit */
	public static Unit	objHero;
	public static Sprite	eff_boss;
	public static byte	bossCanAttack			= 0;
	public Unit			objBgTxt;
	public Unit[]		objsMy					= new Unit[35];
	// enemy bullet pool
	public Unit[]		objsLeft				= new Unit[20];
	public Sprite[]		eff3					= new Sprite[2];
	public byte			freeObj					= -1;
	public final byte[]	dir_drop				= { 5, 3, 4, 4 };
	public Unit[]		objsEUp;
	/** drop items */
	public Unit[]		objsUfo;
	private short		ufoPos;
	private byte		actionRowCount;
	/** special weapon */
	public Unit			objWepN;
	public byte			Target;
	public short		UpTime;
	/** spark effects */
	public Sprite[]		objs;
	public int			xxx;
	public int			xxx1;
	public final byte[]	dir_0;
	public static byte	countDown;
	private byte		ShootCD;
	private byte		BlockFront;

	/**
	 * y coordinate of the object described by {kind, index}
	 */
	public final int getObjectY(byte[] desc) {
		// desc[0] picks the list: 1 hero, 2 enemy with foot offset added, 3 sprite, 4 background
		// unit. It returns 0 for an unknown kind or an empty enemy slot.
		if (desc[0] == 1) {
			return objHero.y;
		}
		if (desc[0] == 2) {
			if (objsMy[desc[1]] != null) {
				return objsMy[desc[1]].y + objsMy[desc[1]].footOffset;
			}
		} else {
			if (desc[0] == 3) {
				return sprites[desc[1]].y;
			}
			if (desc[0] == 4) {
				// 10000 is returned when BlockFront is -1, which puts the value far past any
				// on-screen y.
				if (BlockFront == -1) {
					return 10000;
				}
				return objBgTxt.y;
			}
		}
		return 0;
	}

	public static final void startBossEffect() {
		eff_boss.setAction(0);
		bossCanAttack = 1;
	}

	/**
	 * draw the hero and the effects on it
	 */
	private void ReadTmx(int flag) {
		if (flag == 0) {
			sceneGraphics.setColor(3485493);
			sceneGraphics.fillArc(objHero.x - 10 + offsetX, objHero.y - 5 + offsetY, 20, 9, 0, 360);
			if (UpTime > 0) {
				eff3[0].setPosition(objHero.x, objHero.y);
				eff3[0].draw(sceneGraphics, offsetX, offsetY, 0);
			}
			if (freeObj == 3) {
				eff3[1].update();
				eff3[1].setPosition(objHero.x, objHero.y);
				eff3[1].draw(sceneGraphics, offsetX, offsetY, 0);
			}
			objHero.drawUnit(sceneGraphics, offsetX, offsetY);
			if (objHero.bonus == 0 || objHero.bonus == 1) {
				ReadBgTxt();
			}
			// boss effect
			if (bossCanAttack == 1) {
				eff_boss.update();
				eff_boss.draw(sceneGraphics, objHero.x + offsetX, objHero.y + offsetY, 0);
				if (eff_boss.isFinished()) {
					bossCanAttack = 0;
				}
			}
			// animation effect last
			if (objHero.bonus == 11) {
				// Frame 37 is used while freeObj is at most 1; otherwise 45 plus time.
				objHero.drawFrame(sceneGraphics, freeObj <= 1 ? 37 : 45 + time, objHero.x + offsetX, objHero.y + offsetY, 0);
			}
		} else {
			objHero.drawUnit(sceneGraphics, offsetX, offsetY);
		}
	}

	/**
	 * draw the background unit
	 */
	private void GetTmxBg(int kind) {
		objBgTxt.drawUnit(sceneGraphics, offsetX, offsetY);
	}

	public final void spawnDrops() { 
		ufoPos++;
		int groupIndex = game.skillLevel(5);
		for (int g = 0; g < SkillTables.dropTimes[groupIndex].length; g++) {
			// A drop happens only on the exact tick listed, so ufoPos must pass each value once;
			// being a short, it eventually wraps.
			if (ufoPos == SkillTables.dropTimes[groupIndex][g]) {
				// Fills the first empty item slot; if all 35 are in use, that drop is skipped.
				for (int m = 0; m < 35; m++) {
					if (objsUfo[m] == null) {
						Game.playSound(1, 3);
						// Table positions are scaled from a 240x320 layout to 176x208 and shifted.
						// For example, x 240 gives 100 + 176 = 276.
						int spawnX = 100 + ((SkillTables.dropPositions[groupIndex][g << 1] * 176) / 240);
						int spawnY = -200 + ((SkillTables.dropPositions[groupIndex][(g << 1) + 1] * 208) / 320);
						objsUfo[m] = new Unit(codec);
						objsUfo[m].init(8, 3 + game.skillLevel(5), spawnX - offsetX, spawnY - offsetY, objHero);
						objsUfo[m].dir = 2;
						break;
					}
				}
			}
		} 
	}

	private void updateItems() {
		// update items
		for (int k = 0; k < 35; k++) {
			if (objsUfo[k] != null) {
				applyToAllUnits(objsUfo[k], -1, 3);
				if (objsUfo[k].counter < 10) {
					objsUfo[k].y += 20;
					objsUfo[k].x -= 10;
				}
			}
		}
		if (eff3[1].isFinished()) {
			freeObj = -1;
			startWalk();
		}
	}

	private void drawItems() {
		if (objHero.bonus == 11)
			return;
		if (freeObj == 3) {
			for (int x = 0; x < 35; x++) {
				if (objsUfo[x] == null)
					continue;
				objsUfo[x].update();
				if (objsUfo[x].isFinished())
					objsUfo[x] = null;
				else
					objsUfo[x].draw(sceneGraphics, offsetX, offsetY, 0);
			}
		}
	}
	
	public final void clearEnemyShots() {
		for (int i = 0; i < 35; i++) {
			objsEUp[i] = null;
		}
	}

	public final void clearItems() {
		for (int m = 0; m < 35; m++) {
			objsUfo[m] = null;
		}
	}
	
	public final void spawnEnemyShots() {
		// skill attack interval
		actionRowCount++;
		int radius = 50 + game.skillLevel(0) * 10;
		// The check runs once every 15 calls. Shots are created only for enemies within 50 + 10
		// per skill level of the hero, and each is stored at the enemy's own index.
		if (actionRowCount == 15) {
			for (int m = 0; m < 35; m++) {
				if (this.objsMy[m] == null)
					continue;
				if (withinRadius(objHero.x, objHero.y, radius, objsMy[m].x, objsMy[m].y)) {
					objsEUp[m] = new Unit(codec);
					objsEUp[m].init(7, 6 + game.skillLevel(0), objsMy[m].x, objsMy[m].y + objsMy[m].footOffset,
							objHero);
					objsEUp[m].dir = getDirection(objHero.x, objHero.y, objsMy[m].x,
							objsMy[m].y);
				}
			}
			actionRowCount = 0;
		}
	}
	
	public final void updateEnemyShots() {
		for (int i = 0; i < 35; i++) {
			// Shot index matches enemy index; the attack is applied only while that enemy still
			// exists.
			if (objsEUp[i] != null) {
				if (this.objsMy[i] != null)
					performSkillAttack(objsEUp[i], objsMy[i], -7, 1);
				if (objsEUp[i].isFinished()) {
					objsEUp[i] = null;
					startWalk();
				}
			}
		}
	}

	public final byte getDirection(int a, int b, int x, int y) {
		byte k;
		// The dominant axis wins, and ties go to vertical. The result is 0 when b > y, 1
		// otherwise, 2 when a > x on x, and 3 otherwise.
		if (Math.abs(a - x) > Math.abs(b - y)) {
			if (a - x > 0) {
				k = 2;
			} else {
				k = 3;
			}
		} else {
			if (b - y > 0) {
				k = 0;
			} else {
				k = 1;
			}
		}
		return k;
	}
	
	public final void startSpecialAttack() {
		objWepN = new Unit(codec);
		objWepN.init(7, 3 + game.skillLevel(1), 0, 0, objHero);
		objWepN.dir = 3;
		Target = 0;
	}
	
	public final void updateSpecialAttack() {
		objWepN.update();
		Target++;
		int level = game.skillLevel(1);
		// Scanning stops at the first matching hit frame, so one tick deals damage at most once,
		// even if the table repeats a value.
		for (int z = SkillTables.hitFrames[level].length - 1; z >= 0; z--) {
			if (Target == SkillTables.hitFrames[level][z]) {
				for (int m = 0; m < 35; m++) {
					if (objsMy[m] == null)
						continue;
					if (isBlocked((Sprite) objsMy[m])) {
						performDirectAttack(objHero, objsMy[m], -8, 1);
					}
				}
				break;
			}
		}
		if (objWepN.isFinished()) {
			Target = 0;
			objWepN = null;
			freeObj = -1;
			startWalk();
		}
	}

	private void drawEnemyShot(Graphics g, int m) {
		if (objHero.bonus == 11)
			return;
		if (UpTime > 0 && objsEUp[m] != null) {
			objsEUp[m].update();
			if (!objsEUp[m].isFinished())
				objsEUp[m].draw(g, offsetX, offsetY, 0);
		}
		if (freeObj == 1) {
			// This dereferences objsMy[m] and objWepN, so it must not run with freeObj 1 for an
			// empty slot or before startSpecialAttack.
			objWepN.draw(g, offsetX + objsMy[m].x, offsetY + objsMy[m].y + objsMy[m].bodyOffset, 0);
			objWepN.draw(g, offsetX + objHero.x, offsetY + objHero.y, 0);
		}
	}
	
	//------------------ effect
	public final void initSparks() { 
		for (int i = 0; i < 12; i++) {
			objs[i] = new Sprite(codec, 9);
		}
	}

	/**
	 * show hit effect on a unit
	 * 
	 * @param target unit that was hit
	 * @param flag play the extra effect at a fixed screen position
	 */
	public final void showHitEffect(Unit target, int multiple, int weaponType, boolean flag) {
		int vIndex = 0;
		if (flag) {
			addSpark(88 - offsetX, 104 - offsetY, 9);
			Game.playSound(1, 2);
		}
		// Multiples of 8 and up always use effect 15. Below that, weapon 4 uses 6 to 8, weapons of
		// 2 and up use 0 to 2, and lower weapons use 3 to 5.
		if (multiple >= 8) {
			vIndex = 15;
		} else {
			if (weaponType == 4) {
				vIndex = Game.randomRange(6, 8);
			} else {
				if (weaponType >= 2) {
					vIndex = Game.randomRange(0, 2);
				} else {
					vIndex = Game.randomRange(3, 5);
				}
			}
		}
		addSpark(target.x, target.y + target.bodyOffset, vIndex);

		// There is a 30 percent chance of a second spark from 10 to 13.
		if (Game.chance(30)) {
			vIndex = Game.randomRange(10, 13);
			addSpark(target.x, target.y + target.bodyOffset, vIndex);
		}

	}

	public final void addSpark(int x, int y, int actionNO) {
		// Takes the first idle spark, one whose action is -1. If all 12 are busy, the spark is
		// dropped.
		for (int i = 0; i < 12; i++) {
			if (this.objs[i].action != -1)
				continue;
			this.objs[i].play(actionNO, x, y,
					Game.random(2));
			break;
		}
	}

	public final void drawSparks() {
		for (int i = 0; i < 12; i++) {
			if (this.objs[i].action != -1) {
				this.objs[i].update();
				this.objs[i].draw(sceneGraphics, offsetX, offsetY, 0);
			}
		}
	}

	public final void resetBullets() {
		for (int i = 0; i < 20; i++) {
			objsLeft[i] = null;
			// Every slot is refilled with a fresh Unit, so the update and fire loops can read the
			// cloned flag without null checks.
			objsLeft[i] = new Unit(codec);
		}
	}
	
	public final void updateBullets() {
		for (int i = 0; i < 20; i++) { // enemy bullet
			if (objsLeft[i].cloned) {
				objsLeft[i].update();
				switch (objsLeft[i].speedBonus) {
				case 1:
					objsLeft[i].move(objsLeft[i].dodgeBonus, objsLeft[i].resist);
					break;
				case 2:
					objsLeft[i].move(objsLeft[i].dodgeBonus, objsLeft[i].resist);
					break;
				case 3: // reverse direction halfway through the animation
					// Steps are negated once, at exactly the middle frame. For example, with 10
					// frames the flip happens at frame 5, so the bullet returns the way it came.
					if (objsLeft[i].frame == objsLeft[i].frameCount() >> 1) {
						objsLeft[i].dodgeBonus = (byte) (-objsLeft[i].dodgeBonus);
						objsLeft[i].resist = (byte) (-objsLeft[i].resist);
					}
					objsLeft[i].move(objsLeft[i].dodgeBonus, objsLeft[i].resist);
					break;
				case 4:
					objsLeft[i].move(objsLeft[i].dodgeBonus, objsLeft[i].resist);
					// xxx is shared with style 102 and reset by style 61. At counts 15, 20 and 25
					// up to three stationary bullets are dropped in rows at y 250, 300 and 350, at
					// this bullet's x.
					xxx++;
					int tempY = -1;
					if (xxx == 15)
						tempY = 0;
					else if (xxx == 20)
						tempY = 1;
					else if (xxx == 25)
						tempY = 2;
					byte tempCount = 0;
					// Free slots are filled in place while scanning, so spawned bullets start next
					// frame if they lie after index i.
					for (int k2 = 0; tempY != -1 && tempCount < 3 && k2 < 20; k2++) {
						if (objsLeft[k2].cloned)
							continue;
						objsLeft[k2].init(60, 0, objsLeft[i].x, 250 + tempY * 50, objsMy[xxx1]);
						objsLeft[k2].speedBonus = 0;
						objsLeft[k2].critBonus = 0;
						tempCount++;
					}
					break;
				case 5:
					xxx++;
					if (xxx == 54) {
						objsMy[xxx1].x = 310;
						objsMy[xxx1].bodyOffset -= 100;
						objsLeft[i].cloned = false;
					}
					break;
				}
				// ------------ check collision ----
				boolean isF = unitAttackHero(objsLeft[i], 9);
				// critBonus 0 ends with the animation; 1 also ends on a hit. Any other value, such
				// as 2 from style 102, is left for the speedBonus handling to clear.
				switch (objsLeft[i].critBonus) {
				case 0: // remove when the animation ends
					if (objsLeft[i].isFinished()) {
						objsLeft[i].cloned = false;
					}
					break;

				case 1: // remove on hit or when the animation ends
					if (isF || objsLeft[i].isFinished()) {
						objsLeft[i].cloned = false;
					}
					break;

				}
			}
		}
	}
	
	/**
	 * fire an enemy bullet
	 * 
	 * @param xx enemy's serial No.
	 * @param shootStyle bullet type
	 */
	public final void fireWeapon(int xx, int shootStyle) {
		// Only the first unused slot is taken: the trailing break ends the loop after one switch,
		// so at most one call per free slot. Multi-bullet styles (48, 49, 56, 65) advance i
		// themselves and fill further unused slots. If every slot is in use, nothing fires, not
		// even the non-bullet styles such as 100 and 101.
		for (int i = 0; i < 20; i++) { // unused bullet
			if (objsLeft[i].cloned) { // used
				continue;
			}
			new StringBuffer().append("发出子弹").append(shootStyle).toString();
			switch (shootStyle) {
			// Case 20 never arms the free slot objsLeft[i]; it only starts an action on the enemy
			// itself, using dir_drop[0] and the enemy's attrs[1].
			case 20: {
				int posX = objsMy[xx].x;
				int posY = objsMy[xx].y;
				short param = objsMy[xx].attrs[1];
				objsMy[xx].startAction(shootStyle, dir_drop[0], param, posX, posY);
				break;
			}
			case 41: // straight bullet in the facing direction
				objsLeft[i].speedBonus = 1;
				objsLeft[i].dir = objsMy[xx].dir;
				objsLeft[i].resist = 0;
				objsLeft[i].dodgeBonus = 0;
				switch (objsLeft[i].dir) {
				case 0:
					objsLeft[i].resist = -7;
					break;
				case 1:
					objsLeft[i].resist = 7;
					break;
				case 2:
					objsLeft[i].dodgeBonus = -7;
					break;
				default:
					objsLeft[i].dodgeBonus = 7;
					break;
				}
				objsLeft[i].critBonus = 1;
				objsLeft[i].init(shootStyle, dir_0[objsMy[xx].dir], objsMy[xx].x,
						objsMy[xx].y, objsMy[xx]);
				break;
			case 42:
				objsLeft[i].init(shootStyle, 0, objsMy[xx].x, objsMy[xx].y,
						objsMy[xx]);
				objsLeft[i].speedBonus = 1;
				setProjectileVelocity(objsMy[xx].x, objsMy[xx].y, i, 6);
				objsLeft[i].critBonus = 1;
				break;
			case 43:
				objsLeft[i].init(shootStyle, 0, objHero.x, objHero.y - 15,
						objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;
				break;
			case 44:
				objsLeft[i].init(shootStyle, 0, objHero.x, objHero.y - 15,
						objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;
				break;
			case 47:
				objsLeft[i].speedBonus = 3;
				objsLeft[i].init(shootStyle, 0, objsMy[xx].x - 86, objsMy[xx].y,
						objsMy[xx]);
				setProjectileVelocity(objsMy[xx].x - 86, objsMy[xx].y, i, 10);
				objsLeft[i].dir = 3;
				objsLeft[i].critBonus = 0;
				if (objsMy[xx].visible)
					objsMy[xx].keyFrames = new byte[] { 2, 1, 2 };
				break;
			
			case 48: // six bullets from fixed points
				int countInner = 0;
				short[][] objPos = new short[][] { { 220, 300 - 150, 1 },
						{ 220, 300 - 90, 1 },
						{ 220, 300 - 30, 1 }, { 420, 300 - 150, 0 },
						{ 420, 300 - 90, 0 }, { 420, 300 - 30, 0 } };
				// Six fixed points, three per column; the third value is the facing. If fewer than
				// six slots are unused, the pattern is cut short rather than reusing slots in use.
				for (; i < 20 && countInner < objPos.length; i++) {
					if (objsLeft[i].cloned)
						continue;
					objsLeft[i].speedBonus = 0;
					objsLeft[i].critBonus = 0;
					objsLeft[i].dir = (byte) objPos[countInner][2];
					objsLeft[i].init(shootStyle, frameOffsetForFacing(0, objPos[countInner][2]), objPos[countInner][0], objPos[countInner][1],
							objsMy[xx]);
					countInner++;
				}
				break;
			case 49: //triple bullet
				countInner = 0;
				byte[][] objPos1 = new byte[][] { { -5, 3 },
						{ 0, 6 }, { 5, 3 } };
				for (; i < 20 && countInner < objPos1.length; i++) {
					if (objsLeft[i].cloned)
						continue;
					objsLeft[i].speedBonus = 1;
					objsLeft[i].dodgeBonus = objPos1[countInner][0];
					objsLeft[i].resist = objPos1[countInner][1];
					objsLeft[i].critBonus = 1;
					objsLeft[i].init(shootStyle, dir_0[objsMy[xx].dir],
							objsMy[xx].x, objsMy[xx].y, objsMy[xx]);
					countInner++;
				}
				break;
			case 100: // teleport to a new position
				short[] objPos2 = new short[] { 220, 100, 360, 200, 240, 240, 400, 240 };
				// Picks an even index so x and y stay paired. With 8 values, random(4)*2 gives 0,
				// 2, 4 or 6.
				int randPos = (Game.random((objPos2.length / 2)))*2;
				objsMy[xx].x = objPos2[randPos];
				objsMy[xx].y = objPos2[randPos + 1];
				break;
			case 101:
				// Falls back to the four-sided pattern when no unit could be spawned near the
				// enemy; this recursion uses style 56, which does not recurse again.
				if (!spawnNearUnit(xx, 12, 4)) {
					fireWeapon(xx, 56);
				}
				break;
			case 102:
				// Style 102 carries the enemy: xxx1 remembers which enemy and xxx counts frames
				// until updateBullets case 5 moves it back at 54 frames. The bodyOffset change of
				// +100 here is undone by -100 there, so the two must stay paired.
				objsLeft[i].cloned = true;
				objsLeft[i].speedBonus = 5;
				objsLeft[i].critBonus = 2;
				objsLeft[i].init(61, 0, 0, -40, objsMy[xx]);
				objsLeft[i].resist = 0;
				objsLeft[i].dodgeBonus = 0;
				xxx1 = xx;
				xxx = 0;
				objsMy[xxx1].x = objHero.x;
				objsMy[xxx1].bodyOffset += 100;
				break;

			case 103:
				objsLeft[i].speedBonus = 3;
				objsLeft[i].init(47, 0, objsMy[xx].x + 86, objsMy[xx].y,
						objsMy[xx]);
				setProjectileVelocity(objsMy[xx].x + 86, objsMy[xx].y, i, 10);
				objsLeft[i].critBonus = 0;
				objsLeft[i].dir = 2;
				break;

			case 104:
				objsLeft[i].init(62, 0, objsMy[xx].x,
						objsMy[xx].y - 20, objsMy[xx]);
				objsLeft[i].speedBonus = 1;
				setProjectileVelocity(objsMy[xx].x, objsMy[xx].y - 20, i, 6);
				objsLeft[i].critBonus = 1;
				if (objsMy[xx].visible)
					objsMy[xx].keyFrames = new byte[] { 0, 0 };
				break;

			case 54:
				objsLeft[i].init(shootStyle, 0, objHero.x, objHero.y - 15,
						objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;
				break;

			case 55:
				objsLeft[i].init(shootStyle, 0, objsMy[xx].x, objsMy[xx].y,
						objsMy[xx]);
				objsLeft[i].speedBonus = 1;
				setProjectileVelocity(objsMy[xx].x, objsMy[xx].y, i, 6);
				objsLeft[i].critBonus = 1;
				break;

			case 56: // bullets from four sides
				countInner = 0;
				// Four records of {x offset, y offset, x step, y step}, relative to the hero, so
				// countInner advances by 4. For example, the first bullet starts 80 above the hero
				// and moves down 1 per step.
				byte[] objPos3 = new byte[] { 0, -80, 0, 1, 0, 70, 0, -1,
						-70, 0, 1, 0, 70, 0, -1, 0 };
				for (; i < 20 && countInner < objPos3.length; i++) {
					if (objsLeft[i].cloned)
						continue;
					objsLeft[i].speedBonus = 1;
					objsLeft[i].dodgeBonus = objPos3[countInner + 2];
					objsLeft[i].resist = objPos3[countInner + 3];
					objsLeft[i].critBonus = 1;
					objsLeft[i].init(shootStyle, 0,
							objPos3[countInner] + objHero.x, objPos3[countInner + 1]
									+ objHero.y,

							objsMy[xx]);
					countInner += 4;
				}
				break;

			case 57:
				objsLeft[i].init(shootStyle, 0, objHero.x, objHero.y,
						objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;
				break;

			case 58:
				objsLeft[i].init(shootStyle, 0, objsMy[xx].x,
						objsMy[xx].y + 30, objsMy[xx]);
				objsLeft[i].speedBonus = 1;
				setProjectileVelocity(objsMy[xx].x, objsMy[xx].y, i, 6);
				objsLeft[i].critBonus = 0;
				break;
			case 59:
				objsLeft[i].speedBonus = 1;
				objsLeft[i].resist = 10;
				objsLeft[i].critBonus = 0;
				objsLeft[i].init(shootStyle, 0, objHero.x, objsMy[xx].y,
						objsMy[xx]);
				break;
			case 61:
				xxx = 0;
				objsLeft[i].speedBonus = 4;
				objsLeft[i].resist = 22;
				objsLeft[i].dodgeBonus = 0;
				objsLeft[i].critBonus = 0;
				objsLeft[i].init(shootStyle, 0, objHero.x, objsMy[xx].y,
						objsMy[xx]);
				break;
			case 62:
				objsLeft[i].init(shootStyle, 0, objsMy[xx].x,
						objsMy[xx].y, objsMy[xx]);
				objsLeft[i].speedBonus = 1;
				setProjectileVelocity(objsMy[xx].x, objsMy[xx].y, i, 6);
				objsLeft[i].critBonus = 1;
				if (objsMy[xx].visible) {
					objsMy[xx].keyFrames = new byte[] { 0, 0 };
				}
				break;
			case 63:
				objsLeft[i].init(shootStyle, 0, objsMy[xx].x,
						objsMy[xx].y, objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;
				break;

			case 64:
				objsLeft[i].init(shootStyle, 0, objHero.x, objHero.y - 100,
						objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;
				if (objsMy[xx].visible)
					objsMy[xx].keyFrames = new byte[] { 1, 1, 1, 1, };
				break;

			case 65: // bullets in eight directions
				countInner = 0;
				byte[][] objPos4 = new byte[][] { { -6, 0 }, { 6, 0 },
						{ 0, 6 }, { 0, -6 },
						{ -4, -4 }, { -4, 4 },
						{ 4, 4 }, { 4, -4 } };
				for (; i < 20 && countInner < objPos4.length; i++) {
					if (objsLeft[i].cloned)
						continue;
					objsLeft[i].speedBonus = 1;
					objsLeft[i].dodgeBonus = objPos4[countInner][0];
					objsLeft[i].resist = objPos4[countInner][1];
					objsLeft[i].critBonus = 1;
					objsLeft[i].init(shootStyle, 0, objsMy[xx].x,
							objsMy[xx].y - 20,
							objsMy[xx]);
					countInner++;
				}
				break;

			case 46:
				objsLeft[i].init(shootStyle, 0, objHero.x, objHero.y,
						objsMy[xx]);
				objsLeft[i].speedBonus = 0;
				objsLeft[i].critBonus = 0;

				break;
			case 53: 
				objsLeft[i].speedBonus = 1;
				objsLeft[i].dir = objsMy[xx].dir;
				switch (objsLeft[i].dir) {
				case 0:
					objsLeft[i].resist = -8;
					break;
				case 1:
					objsLeft[i].resist = 8;
					break;
				case 2:
					objsLeft[i].dodgeBonus = -8;
					break;
				default:
					objsLeft[i].dodgeBonus = 8;
					break;
				}
				objsLeft[i].critBonus = 0;
				objsLeft[i].init(shootStyle, dir_0[objsMy[xx].dir],
						objsMy[xx].x, objsMy[xx].y, objsMy[xx]);
				break;

			default:
				break;
			}
			break;
		}
	}
}
