import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene {
	public Graphics graphics;
	public Image image;

	public short mapColumns;
	public short mapHeight;
	public short cameraTileX;
	public short cameraTileY;
	public short mapPixelWidth;
	public short mapPixelHeight;
	public int drawOffsetX = 0;
	public int drawOffsetY = 0;

	public static int cameraX;
	public static int cameraY;
	public static DirectGraphics directGraphics;
	public static Graphics screenGraphics;

	public byte mapLayer = -1;

	public short addEffect;
	public short cursorY;
	public static byte battleState2;
	public byte mode;
	public byte actionIndex;
	public boolean inBattle;

	public byte layer = 0;
	public byte[] moduleBytes;

	public int[] activeRows;
	public byte[][] layerRows;
	public byte[][] enemyData;

	public byte[] buffer = new byte[72];
	public byte[][] cellData;
	public byte[][] cellBackup;
	public Sprite[] effects;
	private byte[][] movePaths;
	private byte[] heroPath;
	public boolean isAbovePlayer = true;
	public byte currentIndex = 0;
	public byte phase = 0;
	public int eventCount;
	public byte[][] eventScripts;
	public short[] eventProgress;
	public short[][] eventProgressAll;
	public byte hitCount3;
	public byte chosenSkill;
	public Game game;
	public byte aggression;
	public byte bossPhase = 0;
	private byte eventIndex = 0;
	public Sprite focusSprite;
	public boolean busy;
	public byte[] flagsPerStage = new byte[32];
	public byte savedPhase = 0;
	private byte lastAction;
	private byte hitCount2;
	private byte attackStep = 0;
	public boolean paused;
	private static byte animTick = 0;
	private static byte[][] cacheA = new byte[1][3];
	private static byte bannerMode = 0;
	public byte scrollX;
	public byte repeatCount;
	public static byte eventCode;
	public byte firstDraw = 0;
	public short[] choices = { -1, -1, -1, -1 };
	public short healCost = 500;
	public byte selectedSlot = -1;
	public Vector messages = new Vector();
	public String[] labelsB;
	public Image[] frameImages = null;
	public byte activeSlot2 = -1;
	public byte waitSlot = -1;
	public byte loadModuleData;
	private byte lastAction2 = -1;
	public static Unit player;
	public final byte[][][] animTable;
	private boolean centeringCamera;
	public int cursorMapIndex;
	public boolean autoSave;
	public static byte autoPlay;

	// =====================================================================
	// Event script interpreter
	// =====================================================================

	public final void runScripts() {
		// Nothing runs while paused, so script positions and per-event flags stay frozen until it
		// is cleared.
		if (paused)
			return;
		// Event index idx is also a bit position in an int row, so only indices 0 to 31 stay
		// distinct; Java masks shift counts to five bits, so 1 << 32 equals 1 << 0.
		for (int idx = 0; idx < eventCount; idx++) {
			if (eventScripts[idx] == null)
				continue;
			if (eventProgress[idx] >= eventScripts[idx].length)
				continue;
			// Steps that set phase to 1 make the same event run its next step in this frame; every
			// other step ends the event's turn until the next call.
			do {
				phase = 0;
				// Reaching the end of a script sets the event's done bit in the odd slot for the
				// current stage, then leaves the loop.
				if (eventProgress[idx] >= eventScripts[idx].length) {
					// script finished: mark the event as done
					activeRows[(currentIndex << 1) + 1] |= 1 << idx;
					break;
				}
				byte scriptByte = eventScripts[idx][eventProgress[idx]];

				switch (scriptByte) {
					// =========================================================
					// Case -1: Start a transition and wait for it to end
					// =========================================================
					case -1: {
						// flagsPerStage[idx] is a per-event first-visit flag: 0 means start the
						// step, 1 means wait for it to finish. Waiting steps depend on it being
						// back at 0 when the next step begins.
						if (flagsPerStage[idx] == 0) {
							battleState2 = 10;
							Game.beginTransition(getFrameCode(idx, 2), getFrameCode(idx, 3));
							flagsPerStage[idx] = 1;
						} else {
							if (Game.transitionState == 0) {
								addProgress(idx);
							}
						}
						break;
					} // case -1 block

					// =========================================================
					// Case 1: Set movement path
					// =========================================================
					case 1: {
						byte b = getIndex(getFrameCode(idx, 2) - 1);
						byte[] npcPos = new byte[] {
								getFrameCode(idx, 3), getFrameCode(idx, 4),
								getFrameCode(idx, 5), getFrameCode(idx, 6) };
						movePaths[b] = npcPos;
						addProgress(idx);
						break;
					} // case 1 block

					// =========================================================
					// Case 5: Check trigger flags
					// =========================================================
					case 5: {
						byte triggerType = getFrameCode(idx, 2);
						// Script flag numbers are 1-based, so a script byte of 1 selects story
						// flag 0.
						byte triggerIdx = (byte) (getFrameCode(idx, 3) - 1);
						// Trigger types: 1 ends the event if the story flag is set, 2 sets the
						// flag, 3 restarts the script until the flag is set, 4 waits until it is
						// set. Any other type never advances the script.
						if (triggerType == 1) {
							if (Game.storyFlags.isSet(triggerIdx)) {

								activeRows[(currentIndex << 1) + 1] |= 1 << idx;
								if (eventProgressAll[currentIndex] != null) {
									eventProgressAll[currentIndex][idx] = 24224;
								}
							} else {
								addProgress(idx);

							}
						} else if (triggerType == 2) {
							Game.storyFlags.set(triggerIdx);
							addProgress(idx);

						} else if (triggerType == 3) {
							if (Game.storyFlags.isSet(triggerIdx)) {
								addProgress(idx);

							} else {
								// Rewinding to 0 reruns the whole script from its first step on
								// the next call, so this gate is checked every frame.
								eventProgress[idx] = 0;

								battleState2 = 0;

							}
						} else if (triggerType == 4) {
							if (Game.storyFlags.isSet(triggerIdx)) {
								addProgress(idx);
							}
						}
						break;
					} // case 5 block

					// =========================================================
					// Case 6: Check Player Collision
					// =========================================================
					case 6: {
						byte triggerType2;
						if ((triggerType2 = getFrameCode(idx, 2)) == 0) {
							// Script coordinates are in 20-pixel tiles and are scaled here to
							// compare with the player's pixel position.
							if (rectHit(player.x, player.y,
									getFrameCode(idx, 3) * 20,
									getFrameCode(idx, 4) * 20,
									getFrameCode(idx, 5) * 20,
									getFrameCode(idx, 6) * 20)) {
								// Keys are cleared and the player stopped so held input does not
								// carry the player past the trigger area.
								MainCanvas.clearKeys();
								stopPlayer();

								addProgress(idx);
							}
							break;
						} else {
							byte[] actorData = getActorData(triggerType2 - 1);
							if (rectHit(actorData[0] * 20, actorData[1] * 20,
									getFrameCode(idx, 3) * 20,
									getFrameCode(idx, 4) * 20,
									getFrameCode(idx, 5) * 20,
									getFrameCode(idx, 6) * 20)) {

								addProgress(idx);
							}
						}
						break;
					} // case 6 block

					// =========================================================
					// Case 7: Add Unit
					// =========================================================
					case 7: {
						addUnitAt(getFrameCode(idx, 2), getFrameCode(idx, 3),
								getFrameCode(idx, 4), getFrameCode(idx, 5),
								getFrameCode(idx, 6));
						// A final byte of 0 only refreshes the teams; any other value enters
						// battle mode.
						if (getFrameCode(idx, 6) == 0) {
							game.refreshTeams();
						} else {
							game.enterBattle();
							game.overlay.show(7);

							Game.battleMode = true;
						}
						addProgress(idx);
						break;
					} // case 7 block

					// =========================================================
					// Case 8: Choice list with jump offsets
					// =========================================================
					case 8: {
						if (flagsPerStage[idx] == 0) {
							// Byte 1 holds the number of choices. Each entry is a length byte
							// followed by that many two-byte characters, and the 16-bit jump table
							// follows the last entry.
							chosenSkill = getFrameCode(idx, 1);
							game.choiceTexts = new String[chosenSkill];
							for (int i = 0; i < chosenSkill; i++) {
								// hitCount3 accumulates the bytes consumed by earlier entries, so
								// these offsets assume it starts at zero. For example, entry
								// lengths 2 and 3 give offsets 0 and 5 and a final value of 12.
								game.choiceTexts[i] = game.readText(eventScripts[idx],
										eventProgress[idx] + 2 + hitCount3 + 1,
										getFrameCode(idx, 2 + hitCount3));
								// One length byte plus two bytes per character; a three-character
								// entry takes 7 bytes.
								hitCount3 += (getFrameCode(idx, 2 + hitCount3) << 1) + 1;
							}

							game.choiceIndex = 0;
							game.choiceState = 0;
							flagsPerStage[idx] = 1;
							battleState2 = 11;

						} else {
							if (game.choiceState == 12) {
								// Skips the two header bytes so hitCount3 indexes the jump table,
								// which holds one two-byte entry per choice.
								hitCount3 += 2;
								// 16-bit jump offset of the chosen entry
								short jump = (short) (
										(getFrameCode(idx,
												hitCount3
														+ (game.choiceIndex << 1))
												& 0xff) << 8
												| getFrameCode(idx,
														hitCount3
																+ (game.choiceIndex << 1)
																+ 1) & 0xff
										);
								// Moves past the header, the texts and the whole jump table, then
								// applies the chosen entry's relative jump.
								eventProgress[idx] += hitCount3
										+ (chosenSkill << 1) + jump;
								game.choiceIndex = -1;
								clearProgress(idx);
							}
						}
						break;
					} // case 8 block

					// =========================================================
					// Case 3: Add Experience
					// =========================================================
					case 3: {
						if (flagsPerStage[idx] == 0) {
							flagsPerStage[idx] = 1;
							Game.showNotice(
									"得到经验" + getFrameCode(idx, 2)
											* getFrameCode(idx, 3),
									0);
							addExperience(
									(int) getFrameCode(idx, 2)
											* getFrameCode(idx, 3));

						} else {
							// Waits until the notice has been dismissed before the script moves
							// on.
							if (Game.messageState == 0) {
								addProgress(idx);

							}
						}
						break;
					} // case 3 block

					// =========================================================
					// Case 29: Story Dialog
					// =========================================================
					case 29: {
						if (flagsPerStage[idx] == 0) {
							flagsPerStage[idx] = 1;
							String dialogText = game.readText(eventScripts[idx],
									eventProgress[idx] + 4,
									getFrameCode(idx, 3));
							// Byte 2 selects the presentation: 0 gives state 19 with messageState
							// -1, and anything else gives story mode 3.
							battleState2 = getFrameCode(idx, 2) == 0
									? (byte) 19
									: (byte) 21;
							if (battleState2 == 19) {
								Game.messageState = -1;
								Game.showStory(dialogText);
							} else if (battleState2 == 21) {
								Game.storyMode = 3;
								Game.messageState = 0;
								Game.showStory(dialogText);
							}

							MainCanvas.clearKeys();

						} else {
							if (Game.storyMode == 0) {
								if (Game.messageState == 0) {
									// The text length counts two-byte characters; a length of 10
									// skips 4 header bytes plus 20 text bytes, 24 in all.
									eventProgress[idx] += (getFrameCode(idx, 3)
											<< 1) + 4;
									clearProgress(idx);

								}
							}
						}
						break;
					} // case 29 block

					// =========================================================
					// Case 31: Set a value slot and wait for it to clear
					// =========================================================
					case 31: {
						switch (flagsPerStage[idx]) {
							case 0: {
								battleState2 = 10;
								setValueSlot(getFrameCode(idx, 2));
								flagsPerStage[idx] = 1;

								break;
							} // case 0 block

							default: {
								// waitSlot returning to -1 is the only thing that releases this
								// wait.
								if (waitSlot == -1) {
									addProgress(idx);

								}

								break;
							} // case default block
						}

						break;
					} // case 31 block

					// =========================================================
					// Cases 10 & 49: Set / clear event flags
					// =========================================================
					case 10: {
						lastAction = getFrameCode(idx, 2);
						hitCount2 = getFrameCode(idx, 3);
						// Marks event hitCount2 of stage lastAction as done from another event.
						// The stage index is doubled because each stage owns two int slots, with
						// the done bits in the odd one.
						activeRows[(lastAction << 1) + 1] |= 1
								<< (int) hitCount2;
						// The progress table for that stage may not exist yet, so it is only
						// updated when present.
						if (eventProgressAll[lastAction] != null) {
							eventProgressAll[lastAction][hitCount2] = 24224;
						}
						addProgress(idx);
						break;
					}
					case 49: {
						byte stage = getFrameCode(idx, 2);
						byte flag = getFrameCode(idx, 3);
						// The bit is tested before the XOR so that a clear flag is never toggled
						// on.
						if ((activeRows[(stage << 1) + 1]
								& 1 << (int) flag) != 0) {
							activeRows[(stage << 1) + 1] ^= 1
									<< (int) flag;
						}
						if (eventProgressAll[stage] != null) {
							eventProgressAll[stage][flag] = 0;
						}
						addProgress(idx);
						break;
					}

					// =========================================================
					// Case 11: Set an enemy's field 5
					// =========================================================
					case 11: {
						lastAction = (byte) (getFrameCode(idx, 2) - 1);
						// The stored value is the script byte plus one.
						hitCount2 = (byte) (getFrameCode(idx, 3) + 1);
						enemyData[getIndex(lastAction)][5] = hitCount2;
						addProgress(idx);
						break;
					} // case 11 block

					// =========================================================
					// Case 35: Repeat Counter
					// =========================================================
					case 35: {
						if (flagsPerStage[idx] == 0) {
							repeatCount = getFrameCode(idx, 2);

							flagsPerStage[idx] = 1;
							autoSave = false;

						} else {
							// The counter is decremented once per call, so a start value of N
							// waits about N frames. autoSave stays off for that time.
							repeatCount--;
							if (repeatCount > 0) {
							} else {
								autoSave = true;
								addProgress(idx);
							}
						}
						break;
					} // case 35 block

					// =========================================================
					// Case 25: Camera Pan
					// =========================================================
					case 25: {
						byte type25 = getFrameCode(idx, 2);
						// The speed byte indexes a three-entry table, so only 0, 1 and 2 are
						// valid. They give pan steps of 4, 8 or 16 pixels per frame.
						byte speed25 = new byte[] { 4, 8, 16 }[getFrameCode(idx,
								3)];
						// Only a pan that targets the player clears this flag on arrival. Panning
						// to an actor leaves it set.
						centeringCamera = true;
						byte destX;
						byte destY;
						if (type25 == 0) {
							destX = (byte) (player.x / 20);
							destY = (byte) (player.y / 20);
						} else {
							byte[] enemyPos = getActorData(type25 - 1);
							destX = enemyPos[0];
							destY = enemyPos[1];
						}
						battleState2 = 10;
						// The constants describe the view, 176 by 208 pixels or 8 by 10 tiles of
						// 20 pixels with half-sizes 4 and 5, and yield the camera origin that
						// centres the target.
						int diffX = computeOffset(destX, mapColumns, 8,
								4, 176, 20) - cameraX;
						int diffY = computeOffset(destY, mapHeight, 10,
								5, 208, 20) - cameraY;
						// The pan ends once both axes are within one step of the target. This
						// avoids overshooting; for example, a gap of 30 at speed 8 moves 8 per
						// frame until 6 is left.
						if (Math.abs(diffY) < speed25 && Math.abs(diffX) < speed25) {
							if (type25 == 0) {
								centeringCamera = false;
							}
							addProgress(idx);

							break;
						} else {
							if (Math.abs(diffX) >= speed25) {
								// diffX / |diffX| is the sign of the gap, so the camera steps
								// toward the target by exactly one speed unit.
								cameraX += diffX / Math.abs(diffX) * speed25;
							}
							if (Math.abs(diffY) >= speed25) {
								cameraY += diffY / Math.abs(diffY) * speed25;
							}
						}
						break;
					} // case 25 block

					// =========================================================
					// Case 27: Distance Check
					// =========================================================
					case 27: {
						byte sprIdx27 = getIndex(getFrameCode(idx, 2) - 1);
						if (isWithin(effects[sprIdx27].x,
								effects[sprIdx27].y, player.x, player.y,
								getFrameCode(idx, 3))) {
							addProgress(idx);

						}
						break;
					} // case 27 block

					// =========================================================
					// Case 14: Show Message line
					// =========================================================
					case 14: {
						if (flagsPerStage[idx] == 0) {
							hitCount3 = getFrameCode(idx, 2);
							if (hitCount3 == 0) {
								game.speakerName = null;
							} else {
								game.speakerName = labelsB[getIndex(
										hitCount3 - 1)];
								// One speaker label means an unnamed passer-by and is shown
								// without a name.
								if (game.speakerName.equals("路人")) {
									game.speakerName = null;
								}
							}
							showMessage(
									"#白" + game.readText(eventScripts[idx],
											eventProgress[idx] + 4,
											getFrameCode(idx, 3)));

							flagsPerStage[idx] = 1;
							battleState2 = 10;

						} else {
							if (game.dialogBox.cursor == -1) {
								// The text starts at byte 4, so the step is 4 header bytes plus
								// two bytes per character.
								eventProgress[idx] += (getFrameCode(idx, 3) << 1)
										+ 4;
								clearProgress(idx);

							}
						}
						break;
					} // case 14 block

					// =========================================================
					// Case 59: Spawn Effect at location
					// =========================================================
					case 59: {
						byte target59 = getFrameCode(idx, 2);
						byte value59 = getFrameCode(idx, 3);
						if (target59 != 0) {
							spawnSprite(target59 - 1, value59);

						} else {
							// Without an actor target the effect appears 52 pixels above the
							// player's position.
							spawnSprite(player.x, player.y - 52);

						}
						addProgress(idx);
						break;
					} // case 59 block

					// =========================================================
					// Case 60: Apply effect to an actor
					// =========================================================
					case 60: {
						byte target60 = getFrameCode(idx, 2);
						byte value60 = getFrameCode(idx, 3);
						if (target60 != 0) {
							applyActorEffect(target60 - 1, value60);
						}
						addProgress(idx);
						break;
					} // case 60 block

					// =========================================================
					// Case 61: Set player direction
					// =========================================================
					case 61: {
						byte actor61 = (byte) (getFrameCode(idx, 2) - 1);
						byte direction61 = getFrameCode(idx, 3);
						// Only target 0, the player, is handled; other actor targets just advance
						// the script.
						if (actor61 == -1) {
							player.direction = direction61;
							stopPlayer();
						}
						addProgress(idx);
						break;
					} // case 61 block

					// =========================================================
					// Cases 24 & 48: Mask update / progress check
					// =========================================================
					case 24: {
						game.switchMask = game.updateMask(game.switchMask,
								getFrameCode(idx, 2),
								getFrameCode(idx, 3));
						addProgress(idx);
						break;
					}
					case 48: {
						// The story progress threshold is encoded as major * 100 + minor; bytes 3
						// and 5 require at least 305.
						if (Game.storyProgress >= getFrameCode(idx, 2) * 100
								+ getFrameCode(idx, 3)) {
							addProgress(idx);
						}
						break;
					}

					// =========================================================
					// Case 41: Move Hero / Force Position
					// =========================================================
					case 41:
						// phase is 1 only when the final byte is 0. The script then jumps to its
						// end, and the next loop pass sets the done bit and exits. Otherwise the
						// script rewinds and stops for this frame.
						phase = 1;
						battleState2 = 0;

						moveHero(getFrameCode(idx, 2),
								getFrameCode(idx, 3),
								getFrameCode(idx, 4),
								getFrameCode(idx, 5));
						if (getFrameCode(idx, 6) == 0) {
							eventProgress[idx] = (short) eventScripts[idx].length;
							activeRows[(currentIndex << 1) + 1] |= 1 << idx;

						} else {
							eventProgress[idx] = 0;
							phase = 0;

						}
						break;

					// =========================================================
					// Case 18
					// =========================================================
					case 18:
						game.triggerAction(getFrameCode(idx, 2));
						addProgress(idx);
						phase = 0;

						break;

					// =========================================================
					// Case 44: Wait for the battle to end
					// =========================================================
					case 44: {
						if (game.isInBattle()) {
							// In battle the step waits until no units remain. Outside battle it
							// waits until battleMode is off, then applies the menu slot.
							if (noUnits()) {
								addProgress(idx);

							}
						} else if (!Game.battleMode) {
							applyMenuSlot();
							addProgress(idx);

						}
						break;
					} // case 44 block

					// =========================================================
					// Case 78: Auto save switch
					// =========================================================
					case 78:
						autoSave = getFrameCode(idx, 2) != 0;
						addProgress(idx);

						break;

					// =========================================================
					// Case 50: Play focus animation
					// =========================================================
					case 50: {
						if (flagsPerStage[idx] == 0) {
							battleState2 = 10;

							busy = true;
							flagsPerStage[idx] = 1;

							// One focus sprite is created lazily and reused; every use resets its
							// rect and loop before playing.
							if (focusSprite == null) {
								focusSprite = new Sprite(Game.effectImages, 5);
							}

							focusSprite.setRect(0, 0, 0, 0);
							focusSprite.setLoop(-1);
							focusSprite.play(getFrameCode(idx, 2),
									getFrameCode(idx, 3));
						}

						// This check also runs on the first visit, so an animation that finishes
						// at once advances in the same frame.
						if (focusSprite.isFinished()) {
							busy = false;

							addProgress(idx);

						}

						break;
					} // case 50 block

					// =========================================================
					// Case 68: Timed wait
					// =========================================================
					case 68: {
						if (flagsPerStage[idx] == 0) {
							scrollX = getFrameCode(idx, 2);

							flagsPerStage[idx] = 1;
							// The previous battle state is saved so it can be restored when the
							// wait ends; state 10 is held meanwhile.
							savedPhase = battleState2;
							battleState2 = 10;

						} else {
							scrollX--;
							if (scrollX > 0) {
							} else {
								addProgress(idx);

								battleState2 = savedPhase;

							}
						}
						break;
					} // case 68 block

					// =========================================================
					// Case 4: Jump if Flag Set
					// =========================================================
					case 4: {
						// When the flag of stage byte 2 and event byte 3 is set, the 4-byte step
						// is skipped and the next step runs at once. Otherwise the script stays
						// here and checks again next frame.
						if ((activeRows[(getFrameCode(idx, 2) << 1) + 1]
								& 1 << (int) getFrameCode(idx, 3)) != 0) {
							eventProgress[idx] += 4;
							phase = 1;

						}
						break;
					} // case 4 block

					// =========================================================
					// Case 53: Occlusion Mode
					// =========================================================
					case 53: {
						isAbovePlayer = getFrameCode(idx, 2) != 0
								? true
								: false;
						addProgress(idx);

						break;
					} // case 53 block

					// =========================================================
					// Case 72: Move by Cell Distance
					// =========================================================
					case 72:
						game.moveCells(getFrameCode(idx, 2),
								getFrameCode(idx, 3), 2);
						addProgress(idx);
						phase = 0;

						break;

					// =========================================================
					// Case 43: Message with a named speaker
					// =========================================================
					case 43: {
						if (flagsPerStage[idx] == 0) {
							game.speakerIndex = getFrameCode(idx, 2);
							game.speakerName = QuestData.speakerNames[game.speakerIndex];
							showMessage(
									"#白" + game.readText(eventScripts[idx],
											eventProgress[idx] + 5,
											getFrameCode(idx, 4)));

							flagsPerStage[idx] = 1;
							battleState2 = 10;

						} else {
							if (game.dialogBox.cursor == -1) {
								game.speakerIndex = -1;
								eventProgress[idx] += (getFrameCode(idx, 4) << 1)
										+ 5;
								clearProgress(idx);

							}
						}
						break;
					} // case 43 block

					// =========================================================
					// Case 64: Hide / Restore NPC Position
					// =========================================================
					case 64: {
						battleState2 = 10;

						hitCount3 = (byte) (getFrameCode(idx, 2) - 1);
						// A final byte of 0 forces selectedSlot to 16, so the restore branch runs
						// at once.
						if (getFrameCode(idx, 5) == 0) {
							selectedSlot = 16;

						}

						// selectedSlot works as a small state machine. -1 hides the target by
						// moving the actor off map to -100 or lifting the player layer, and 16
						// restores it at bytes 3 and 4 and then advances. Value 9 holds without
						// action.
						if (selectedSlot == -1) {
							selectedSlot = 0;

							if (hitCount3 == -1) {
								isAbovePlayer = false;

							} else {
								byte[] enemyState = getActorData(hitCount3);
								enemyState[0] = -100;
								enemyState[1] = -100;
							}
						} else if (selectedSlot == 9) {
						} else {
							if (selectedSlot == 16) {
								selectedSlot = -1;

								if (hitCount3 == -1) {
									isAbovePlayer = true;

									player.moveTo(getFrameCode(idx, 3), getFrameCode(idx, 4));

								} else {
									setSlotValues(hitCount3, getFrameCode(idx, 3),
											getFrameCode(idx, 4));
								}

								addProgress(idx);

							}
						}
						break;
					} // case 64 block

					// =========================================================
					// Case 66: Open a menu
					// =========================================================
					case 66: {
						byte shopType = getFrameCode(idx, 2);
						addProgress(idx);

						if (shopType != 0) {
							if (shopType != 1) {
								// continue in a do-while jumps to the phase test, so shop types
								// other than 0 and 1 only advance the script.
								continue;
							}
							game.activeMenu = Game.baseMenu;

							// The heal cost is 100 plus 15 per point of stats[1] above 1; a value
							// of 5 gives 160.
							healCost = (short) (100
									+ 15 * (player.stats[1] - 1));

							battleState2 = 20;

							// The script is rewound after the menu opens, so this event starts
							// over when the menu is done.
							eventProgress[idx] = 0;

						} else {
							game.activeMenu = Game.baseMenu;

							battleState2 = 16;

						}
						break;
					} // case 66 block

					// =========================================================
					// Case 67: Main quest update
					// =========================================================
					case 67: {
						QuestData.mainQuestStep++;
						Game.showNotice("#白主线任务更新，按#红#键#白查看任务，按#红*号键#白查看小地图",
								0);
						addProgress(idx);
						break;
					} // case 67 block

					// =========================================================
					// Case 52: Refresh HUD
					// =========================================================
					case 52: {
						updateHud(getFrameCode(idx, 2));
						addProgress(idx);
						break;
					} // case 52 block

					// =========================================================
					// Case 54: Set cell flag on map tile
					// =========================================================
					case 54: {
						setTileFlag(getFrameCode(idx, 2),
								getFrameCode(idx, 3));
						addProgress(idx);
						break;
					} // case 54 block

					// =========================================================
					// Case 63: Change Mode
					// =========================================================
					case 63: {
						setMode(getFrameCode(idx, 2));
						addProgress(idx);

						break;
					} // case 63 block

					// =========================================================
					// Case 62: Show text and wait for it to close
					// =========================================================
					case 62: {
						if (flagsPerStage[idx] == 0) {
							showText(
									game.readText(eventScripts[idx],
											eventProgress[idx] + 3,
											eventScripts[idx][eventProgress[idx] + 2]));

							flagsPerStage[idx] = 1;

						} else if (lastAction2 == -1) {
							// The length comes from the raw byte at offset 2, and the text starts
							// at offset 3, so the step is 3 bytes plus two per character.
							eventProgress[idx] += (eventScripts[idx][eventProgress[idx] + 2]
									<< 1) + 3;
							clearProgress(idx);

						}
						break;
					} // case 62 block

					// =========================================================
					// Case 9: Prompt and wait
					// =========================================================
					case 9:
						if (flagsPerStage[idx] == 0) {
							game.showPrompt(getFrameCode(idx, 2), getFrameCode(idx, 3));
							flagsPerStage[idx] = 1;
							battleState2 = 11;

						} else {
							if (Game.messageState == 0) {
								addProgress(idx);

							}
						}
						break;

					// =========================================================
					// Cases 23 & 22: Set move path (wait variant)
					// =========================================================
					case 23: {
						if (flagsPerStage[idx] == 0) {
							battleState2 = 10;

							// The path array is one shorter than byte 1. The copy starts at index
							// 1 and fills from byte 4 of the script, leaving index 0 at 0.
							byte[] movePath = new byte[getFrameCode(idx, 1) - 1];
							byte type23 = getFrameCode(idx, 2);
							activeSlot2 = getIndex(getFrameCode(idx, 3) - 1);

							System.arraycopy(eventScripts[idx],
									eventProgress[idx] + 4, movePath, 1,
									movePath.length - 1);
							movePaths[activeSlot2] = movePath;
							// Type 0 waits until activeSlot2 is reset to -1; any other type
							// continues at once.
							if (type23 == 0) {
								flagsPerStage[idx] = 1;

							} else {
								activeSlot2 = -1;
								addProgress(idx);

							}
						} else if (activeSlot2 == -1) {
							addProgress(idx);

						}
						break;
					} // case 23 block

					case 22:
						if (getFrameCode(idx, 2) == 0) {
							if (flagsPerStage[idx] == 0) {
								flagsPerStage[idx] = 1;

								// Byte 2 is 0 here, so the copied path starts with that byte, and
								// it is zeroed again explicitly.
								byte[] heroMovePath = new byte[getFrameCode(idx, 1)];
								System.arraycopy(eventScripts[idx],
										eventProgress[idx] + 2,
										heroMovePath, 0,
										heroMovePath.length);
								heroPath = heroMovePath;
								heroPath[0] = 0;
							} else {
								if (followHeroPath()) {
									addProgress(idx);

								}
							}
							break;
						}
						// For actor paths the first copied byte is the actor number, and it is
						// overwritten with 0 after the copy.
						byte[] movePath = new byte[getFrameCode(idx, 1)];
						byte slot = getIndex(getFrameCode(idx, 2)
								- 1);
						System.arraycopy(eventScripts[idx],
								eventProgress[idx] + 2, movePath, 0,
								movePath.length);
						movePaths[slot] = movePath;
						movePaths[slot][0] = 0;

						addProgress(idx);

						break;

					// Case 2: Check AI State
					case 2:
						// This only fires while battle state is 2 and the acting enemy is the one
						// named by the script. It then skips the 3-byte step and runs the next
						// step at once.
						if (battleState2 == 2) {
							byte enemySlot;
							if (actionIndex == (enemySlot = getIndex(getFrameCode(idx, 2)
									- 1))) {
								if (enemyData[enemySlot][4] != 0) {
									eventProgress[idx] += 3;
									phase = 1;
									savedPhase = 1;

									cursorMapIndex = -1;

								}
							}
						}
						break;

					// =========================================================
					// Case 39
					// =========================================================
					case 39: {
						if (getFrameCode(idx, 2) == 0) {
							setSpellType(getFrameCode(idx, 3));
						} else {
							setPreview(getFrameCode(idx, 3));
						}
						addProgress(idx);

						break;
					} // case 39 block

					// =========================================================
					// Case 65: Check Cost and Deduct
					// =========================================================
					case 65: {
						if (game.spendMoney(
								getFrameCode(idx, 2) * getFrameCode(idx, 3))) {
							addProgress(idx);

							break;

						} else {
							Game.showNotice("你的钱不够",
									0);
							eventProgress[idx] = 0;
							phase = 0;

						}
						break;
					} // case 65 block

					// =========================================================
					// Case 77: Clear Units
					// =========================================================
					case 77: {
						clearUnits();
						addProgress(idx);
						break;
					}

					// =========================================================
					// Case 16 (0x10)
					// =========================================================
					case 16: {
						byte taskIdx16 = getFrameCode(idx, 2);
						addProgress(idx);

						game.handleCommand(taskIdx16);
						break;
					} // case 16 block

					// =========================================================
					// Case 17 (0x11): Show Menu
					// =========================================================
					case 17:
						if (getFrameCode(idx, 2) == 0) {
							byte optCount17 = getFrameCode(idx, 3);
							// Layout is: opcode, length, type, option count, count*2 bytes of text
							// from offset 4, then length-2 bytes of item pairs.
							byte[] menuData = new byte[getFrameCode(idx, 1)
									- 2];

							System.arraycopy(eventScripts[idx],
									eventProgress[idx] + 3 + 1 + optCount17 * 2,
									menuData, 0, menuData.length);
							// Each pair fills columns 0 and 2, and column 1 stays 0. Eight data
							// bytes give four items.
							byte[][] shopItems = new byte[menuData.length
									/ 2][3];
							for (int s = 0; s < shopItems.length; s++) {
								shopItems[s][0] = menuData[s << 1];
								shopItems[s][2] = menuData[(s << 1) + 1];
							}

							setMenu(shopItems,
									game.readText(eventScripts[idx],
											eventProgress[idx] + 4,
											optCount17));
							// Skips the whole step in one move; for example, count 3 and length 8
							// gives 3 + 6 + 1 + 6 = 16 bytes.
							eventProgress[idx] += 3 + optCount17 * 2 + 1
									+ getFrameCode(idx, 1) - 2;
							clearProgress(idx);

						} else {
							if (animTick == 2) {
								addProgress(idx);

							}
						}
						break;

					// =========================================================
					// Case 57: Show Item Selection
					// =========================================================
					case 57:
						if (getFrameCode(idx, 2) == 0) {
							byte optCount57 = getFrameCode(idx, 3);

							byte[] menuData57 = new byte[getFrameCode(idx, 1)
									- 2];

							System.arraycopy(eventScripts[idx],
									eventProgress[idx] + 3 + 1 + optCount57 * 2,
									menuData57, 0, menuData57.length);
							byte[][] shopItems57 = new byte[menuData57.length
									/ 2][3];
							for (int s = 0; s < shopItems57.length; s++) {
								shopItems57[s][0] = menuData57[s << 1];
								shopItems57[s][2] = menuData57[(s << 1) + 1];
							}

							setBanner(shopItems57,
									game.readText(eventScripts[idx],
											eventProgress[idx] + 4,
											optCount57));
							eventProgress[idx] += 3 + optCount57 * 2 + 1
									+ getFrameCode(idx, 1) - 2;
							clearProgress(idx);

						} else {
							if (bannerMode == 2) {
								addProgress(idx);

							}
						}
						break;

					// =========================================================
					// Case 19 (0x13): Restart Event
					// =========================================================
					case 19:
						// A plain rewind that leaves flagsPerStage untouched, unlike steps that
						// call clearProgress.
						eventProgress[idx] = 0;
						break;

					// =========================================================
					// Case 33 (0x21): Update NPC/Entity
					// =========================================================
					case 33: {
						hitCount3 = getFrameCode(idx, 2);
						if (hitCount3 != 0) {
							hitCount3--;
							byte[] actorData = getActorData(hitCount3);
							actorData[8] = getFrameCode(idx, 3);

							actorData[4] = getFrameCode(idx, 4);

							actorData[7] = getFrameCode(idx, 5);

							updateActor(hitCount3);
						}

						addProgress(idx);

						break;
					} // case 33 block

					// =========================================================
					// Case 38 (0x26): Check if Unit is in Position
					// =========================================================
					case 38: {
						switch (getFrameCode(idx, 2)) {
							case 0: {
								battleState2 = 10;

								if (reachedBy(player, getFrameCode(idx, 4), getFrameCode(idx, 5), 0, getFrameCode(idx, 3),
										getFrameCode(idx, 6) == 0)) {
									addProgress(idx);

								}
								break;
							} // case 0 block
							default: {
								battleState2 = 10;

								if (reachedBy(getActorSprite(getFrameCode(idx, 2)
										- 1), getFrameCode(idx, 4), getFrameCode(idx, 5), 0,
										getFrameCode(idx, 3), getFrameCode(idx, 6) == 0)) {
									setSlotValues(getFrameCode(idx, 2) - 1, getFrameCode(idx, 4), getFrameCode(idx, 5));

									addProgress(idx);

								}
								break;
							} // case default block
						}

						break;
					} // case 38 block

					// =========================================================
					// Case 56: One-shot step
					// =========================================================
					case 56: {
						if (attackStep == 0) {
							attackStep = 1;

							addProgress(idx);

						}

						break;
					} // case 56 block

					// =========================================================
					// Case 21 (0x15)
					// =========================================================
					case 21: {
						Inventory.consumeItem(getFrameCode(idx, 2), getFrameCode(idx, 3));

						addProgress(idx);

						break;
					} // case 21 block

					// =========================================================
					// Case 51: Check player location and layer
					// =========================================================
					case 51:
						if (playerTileX() == getFrameCode(idx, 2) && playerTileY() == getFrameCode(idx, 3)
								&& player.direction == getFrameCode(idx, 4) + 1 && layer == getFrameCode(idx, 5)) {
							addProgress(idx);
						}
						break;

					// =========================================================
					// Case 74: Interact with a nearby NPC
					// =========================================================
					case 74: {
						byte[] enemyBytes;
						// Only actors whose byte 4 is 1 or 2 can be talked to; any other actor
						// lets the script move on without interaction.
						if ((enemyBytes = getActorData(getFrameCode(idx, 2) - 1))[4] != 1
								&& enemyBytes[4] != 2) {

							advanceProgress(idx);

							break;
						}

						Sprite ln = getActorSprite(getFrameCode(idx, 2) - 1);
						// A talk is allowed within 40 pixels, which is two tiles, measured against
						// a point 20 pixels above the actor's anchor.
						if (Math.abs(player.x - ln.x) < 40
								&& Math.abs(player.y - (ln.y - 20)) < 40) {
							if (ln.action != getFrameCode(idx, 3)) {
								ln.setAction(getFrameCode(idx, 3));

							}

							if (MainCanvas.isHeld(131104)) {
								queueMove(getFrameCode(idx, 5), getFrameCode(idx, 6));

								// After a talk the script rewinds and ends this frame, so the next
								// call checks the talk step again from the top.
								eventProgress[idx] = 0;
								phase = 0;

								MainCanvas.clearKeys();

								break;
							}

							advanceProgress(idx);

							break;
						}

						if (ln.action != getFrameCode(idx, 4)) {
							ln.setAction(getFrameCode(idx, 4));

						}

						advanceProgress(idx);

						break;
					} // case 74 block

					// =========================================================
					// Case 12 (0x0C): Screen Effect
					// =========================================================
					case 12:
						switch (getFrameCode(idx, 2)) {
							case 1:
								game.setScreenEffect(0);

								break;
							case 2:
								game.setScreenEffect(1);

								break;
							case 0:
								game.clearScreenEffect();

								break;
						}
						addProgress(idx);

						break;

					// =========================================================
					// Case 36 (0x24): Payment request
					// =========================================================
					case 36:
						if (flagsPerStage[idx] == 0) {
							hitCount3 = game.requestPayment(getFrameCode(idx, 2)
									* getFrameCode(idx, 3));
							flagsPerStage[idx] = 1;
							battleState2 = 11;

						} else if (Game.messageState == 0) {
							if (hitCount3 == 1) {
								addProgress(idx);

							} else {
								battleState2 = 0;

								eventProgress[idx] = 0;

							}
						}
						break;

					// =========================================================
					// Case 37 (0x25): Area Trigger / Region Check
					// =========================================================
					case 37: {
						if (inBattle) {
							break;
						}
						// Bounds are inclusive, and the right and bottom edges extend one tile so
						// the far tiles count in full.
						if (player.x >= getFrameCode(idx, 2) * 20
								&& player.x <= (getFrameCode(idx, 4) + 1)
										* 20
								&& player.y >= getFrameCode(idx, 3) * 20
								&& player.y <= (getFrameCode(idx, 5) + 1)
										* 20) {
							MainCanvas.clearKeys();
							stopPlayer();

							addProgress(idx);

						}
						break;
					} // case 37 block

					// =========================================================
					// Case 40 (0x28): Check Inventory Item Quantity
					// =========================================================
					case 40: {
						// With no item held, the step calls resetFrame with byte 4 instead of
						// advancing.
						if (Inventory.getCountByItem(getFrameCode(idx, 2)) >= 1) {
							addProgress(idx);

							break;
						}

						resetFrame(idx, getFrameCode(idx, 4));

						break;
					} // case 40 block

					// =========================================================
					// Case 47 (0x2F): Open panel and wait for it to close
					// =========================================================
					case 47:
						if (flagsPerStage[idx] == 0) {
							flagsPerStage[idx] = 1;
							game.openPanel();
							battleState2 = 10;

						} else if (game.panelState == -1) {
							addProgress(idx);

						}
						break;

					// =========================================================
					// Case 42 (0x2A): Player on Trigger tile + key
					// =========================================================
					case 42:
						// The last matched position is remembered in addEffect and cursorY, so
						// mapLayer is cleared only once the player leaves that tile.
						if (player.x != getFrameCode(idx, 2) * 20
								|| player.y != getFrameCode(idx,
										3)
												* 20) {
							if (addEffect == player.x && cursorY == player.y) {
								break;
							}
							mapLayer = -1;

							break;
						}

						addEffect = (short) player.x;
						cursorY = (short) player.y;

						mapLayer = getFrameCode(idx, 4);
						// mapLayer holds the key code to wait for; pressing it clears the code and
						// advances.
						if (MainCanvas.isHeld((int) 0 + this.mapLayer)) {
							mapLayer = -1;
							addProgress(idx);

						}
						break;

					// =========================================================
					// Case 69 (0x45): Enable / disable keys
					// =========================================================
					case 69: {
						if (getFrameCode(idx, 2) == 0) {
							MainCanvas.keysEnabled = true;

						} else {
							MainCanvas.keysEnabled = false;

						}
						addProgress(idx);

						break;
					} // case 69 block

					// =========================================================
					// Case 32 (0x20): No-op step
					// =========================================================
					case 32: {
						addProgress(idx);

						break;
					} // case 32 block

					// =========================================================
					// Case 70: Side quest state
					// =========================================================
					case 70: {
						byte winType70 = getFrameCode(idx, 3);
						byte flagIdx70 = getFrameCode(idx, 2);
						QuestData.sideQuestStates[flagIdx70] = winType70;

						addProgress(idx);

						// State 2 reports the side quest as completed; every other value only
						// announces an update.
						if (winType70 != 2) {
							Game.showNotice("#白支线任务更新，请到任务菜单查看",
									0);
							break;
						}
						Game.showNotice(
								"#红" + QuestData.sideQuestNames[flagIdx70][0] + "#白任务完成",
								0);
						break;
					} // End of Case 70 block

					default:
						break;
				}

			} while (phase == 1);

		}

	}

}
