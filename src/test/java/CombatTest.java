/*
 * Plays fights in one running game, each test going on from the state the last one left, since
 * methods run in name order: t2 picks the monster the later tests keep in the static field, t4
 * needs the level-1 hero that t3 leaves, and t7 relies on t5 having equipped weapon 18. The tests
 * drive the game with key presses on the canvas and poll game fields with waitFor. Inside a Check
 * they often rewrite hit points or positions, so the fight stays as wanted while the game's frames
 * run. skillHits stages a skill use against a pinned, idle monster and checks the mana spent and
 * the damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting the monsters of stage 26 in a new game: combos, kills, level up, skills, weapons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends MapPlayBase {
    /**
     * Shared by the test methods: set in t2, then replaced in t4 and in every skillHits call, so
     * each later test acts on whichever monster was picked last.
     */
    private static Unit monster;

    @Test
    public void t1_newGame() {
        this.newGame();
        assertEquals(1, player().stats[1]);
        assertEquals(200, MapScene.expNeeded);
    }

    @Test
    public void t2_monsterFightsBackAndCombosHitIt() {
        monster = this.liveMonster();
        // The other two go to far corners, so that each fight below has one monster in reach.
        int parked = 0;
        // Scans unit slots 0..34. parked is read before its increment on the x line and bumped on
        // the y line, so both lines see the same value: the first other unit goes to (60,260) and
        // every later one to (100,80).
        for (int i = 0; i < 35; i++) {
            Unit u = this.scene().units[i];
            if (u != null && u != monster) {
                u.x = (short) (parked == 0 ? 60 : 100);
                u.y = (short) (parked++ == 0 ? 260 : 80);
            }
        }
        // stats[15] is hit points and stats[16] their maximum; the hero's current value is
        // captured so the Check can tell when the monster has struck.
        final int hp = player().stats[15];
        // Forty pixels left of the monster, facing right, puts the hero within the monster's
        // reach.
        this.standAt(monster.x - 40, monster.y, FACE_RIGHT);
        this.waitFor("the monster hits the hero", new Check() {
            public boolean ok() {
                return player().stats[15] < hp;
            }
        });
        this.faceMonster(monster);
        int before = monster.stats[15];
        int combo = 0;
        // KEY_5 is held for about a second, 100 polls of 10 ms each, and the highest comboIndex
        // seen is kept, rather than one value read after the key is released.
        this.canvas().keyPressed(KEY_5);
        for (int i = 0; i < 100; i++) {
            combo = Math.max(combo, this.scene().comboIndex);
            sleep(10);
        }
        this.canvas().keyReleased(KEY_5);
        assertTrue("a combo past its first step", combo > 0);
        assertTrue("hit: " + before + " -> " + monster.stats[15], monster.stats[15] < before);
        // The damage number is found as any pixel of colour 16773120 across the full width, in
        // rows 24..190.
        this.waitFor("a damage number over the fight", new Check() {
            public boolean ok() {
                return shows(screen(), 16773120, 0, 24, 175, 190);
            }
        });
    }

    @Test
    public void t2b_aScriptedAttackSequenceRunsToItsLastEntry() {
        // A script of two entries, both the monster's own skill; the waits below expect it to drop
        // first below two entries and then to null.
        monster.skillScript = new byte[]{monster.skillIndex, monster.skillIndex};
        this.waitFor("the first scripted attack", new Check() {
            public boolean ok() {
                // Refilling the hero's hit points on every poll keeps the hero alive through the
                // scripted attacks.
                player().stats[15] = player().stats[16];
                return monster.skillScript == null || monster.skillScript.length < 2;
            }
        });
        // A script that is still non-null here shows the first wait ended after the first entry,
        // not after the whole script.
        assertTrue("the last entry is still to come", monster.skillScript != null);
        this.waitFor("the last scripted attack", new Check() {
            public boolean ok() {
                player().stats[15] = player().stats[16];
                return monster.skillScript == null;
            }
        });
    }

    @Test
    public void t3_killGivesExperienceSoulAndGoldButNoLevelBelowTheNeed() {
        // Gold and soul are read before the kill so that the gains can be checked against them.
        final int gold = this.game().gold;
        int soul = Game.soul;
        this.kill(monster);
        this.waitFor("dead", new Check() {
            public boolean ok() {
                // This wait treats monster state 8 as dead.
                return monster.state == 8;
            }
        });
        // Level 3 monster, level 1 hero: (3 * 2 + 18) + 1..3 experience, 5 + 3 / 5 soul.
        assertTrue("experience " + player().stats[11], player().stats[11] >= 25 && player().stats[11] <= 27);
        assertEquals(soul + 5, Game.soul);
        this.waitFor("the dropped gold picked up", new Check() {
            public boolean ok() {
                return game().gold > gold;
            }
        });
        // The level stays 1 because 25..27 experience is below the 200 needed that t1 found.
        assertEquals(1, player().stats[1]);
    }

    @Test
    public void t4_levelUpWhenTheExperienceIsReached() {
        // 199 experience plus this kill's 25..27 gives 224..226. Once the 200 needed is spent,
        // 24..26 remain, as checked below, and the need rises to 335.
        player().stats[11] = (short) (MapScene.expNeeded - 1);
        int maxHp = player().stats[16];
        // A fresh live monster, because t3 killed the shared one.
        monster = this.liveMonster();
        this.kill(monster);
        assertEquals(2, player().stats[1]);
        assertEquals(335, MapScene.expNeeded);
        assertTrue("experience carried over " + player().stats[11], player().stats[11] >= 24 && player().stats[11] <= 26);
        assertTrue(player().stats[16] > maxHp);
        // The level-up raises the maximum hit points and fills the current ones up to it.
        assertEquals(player().stats[16], player().stats[15]);
    }

    @Test
    public void t5_skillWithoutEnoughManaDoesNotStart() {
        // Skills 4 and 5 as the chief teaches them; the class-1 weapon 18 enables them.
        Game.skillLevels[4] = 1;
        Game.skillLevels[5] = 1;
        // The weapon is added and equipped at equip position 0. The equipment stats and the sword
        // sprite are refreshed before the unlock flags are read.
        Inventory.applyItem(18, 1);
        Inventory.equipItemByIndex(18, 0);
        Game.applyEquipment();
        this.scene().updateSwordSprite();
        assertTrue(MapScene.skillUnlocked[4] && MapScene.skillUnlocked[5]);
        this.standAt(370, 60, FACE_DOWN);
        // Ten mana is below the level-2 hero's key-1 cost of 2 + 50 = 52, so the press must leave
        // the mana, activeSlot and the cooldown untouched.
        player().stats[13] = 10;
        this.pressWhenReady(KEY_1);
        assertEquals(10, player().stats[13]);
        assertEquals(-1, this.scene().activeSlot);
        // skillCooldowns[2] is the entry that t9 resets before each KEY_1 press.
        assertEquals(-1, this.scene().skillCooldowns[2]);
    }

    @Test
    public void t6_skillOnKey1CostsManaAndHits() {
        // At hero level 2 this expects the mana to drop by 52.
        this.skillHits(KEY_1, 50);
    }

    @Test
    public void t7_key0SwitchesToTheBladeBoughtInTheShop() {
        // t6's skill may still be running, so the menu is opened only once activeSlot is back to
        // -1.
        this.waitFor("skill 4 over", new Check() {
            public boolean ok() {
                return scene().activeSlot == -1;
            }
        });
        // The menu opens on its shop row; the class-0 blade is the shop's last row.
        this.game().gold = 50;
        // LEFT_SOFT opens the menu, FIRE enters the shop, six DOWNs reach the blade's row, and two
        // FIREs buy one.
        this.pressWhenReady(LEFT_SOFT);
        this.press(FIRE);
        for (int i = 0; i < 6; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
        this.press(FIRE);
        // closePopup gives back the text of the message shown after the purchase.
        assertEquals("获得青铜刀×1", this.closePopup());
        // Two RIGHT_SOFTs leave the shop and the menu before the hero is placed again.
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.standAt(370, 60, FACE_DOWN);
        // KEY_0 swaps the worn weapon from 18 to blade 19, which locks skill 4 and leaves
        // attrs[15] at 0; a second press swaps back to 18.
        this.pressWhenReady(KEY_0);
        assertEquals(19, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        assertEquals(0, Game.attrs[15]);
        assertFalse(MapScene.skillUnlocked[4]);
        this.pressWhenReady(KEY_0);
        assertEquals(18, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        assertTrue(MapScene.skillUnlocked[4]);
    }

    @Test
    public void t7b_withTheBladeSkillsOnKeys7And9CostManaAndHit() {
        // Skills 0 and 1 as the chief teaches them; the class-0 blade enables them.
        Game.skillLevels[0] = 1;
        Game.skillLevels[1] = 1;
        // Switches to blade 19, the weapon that unlocks skills 0 and 1.
        this.pressWhenReady(KEY_0);
        assertTrue(MapScene.skillUnlocked[0] && MapScene.skillUnlocked[1]);
        // The monster is kept alive for the skills of the tests that follow.
        this.skillHits(KEY_7, 50);
        // The monster is healed on every poll, so it survives skill 0's shots until delayTicks is
        // back to 0.
        this.waitFor("skill 0's shots over", new Check() {
            public boolean ok() {
                monster.stats[15] = monster.stats[16];
                return scene().delayTicks == 0;
            }
        });
        this.skillHits(KEY_9, 100);
        this.waitFor("skill 1 over", new Check() {
            public boolean ok() {
                monster.stats[15] = monster.stats[16];
                return scene().activeSlot == -1;
            }
        });
        // Back to weapon 18, the weapon the following tests start with.
        this.pressWhenReady(KEY_0);
        assertEquals(18, Inventory.getSlotItem(Inventory.equippedSlots[0]));
    }

    @Test
    public void t8_skillOnKey3CostsManaAndHits() {
        // At hero level 2 this expects 102 mana to be spent.
        this.skillHits(KEY_3, 100);
    }

    @Test
    public void t9_skillOnKey1AgainAndAgainKeepsTheGameRunning() {
        // Each use picks one of the three special attacks of the facing at random.
        for (int i = 0; i < 12; i++) {
            // Each round restores the position, full mana and a clear key-1 cooldown, so that
            // every press can start the skill again.
            this.standAt(370, 60, FACE_DOWN);
            player().stats[13] = player().stats[14];
            this.scene().skillCooldowns[2] = -1;
            // The Check ends the presses once the mana falls below its maximum, which means the
            // skill has started.
            this.pressUntil(KEY_1, new Check() {
                public boolean ok() {
                    return player().stats[13] < player().stats[14];
                }
            });
            this.waitFor("skill 4 over", new Check() {
                public boolean ok() {
                    return scene().activeSlot == -1;
                }
            });
        }
        // Canvas state 30 is the in-play state that InGameTestBase checks; the game must still be
        // there after twelve random attacks.
        assertEquals(30, this.canvas().state);
    }

    /**
     * Uses the skill of key beside an idle monster at (310,240), in the path of skill 5's falling
     * bolts: it costs level + cost mana and hurts the monster.
     */
    private void skillHits(int key, int cost) {
        // Full mana makes the exact cost check possible, and full hit points keep the hero alive.
        player().stats[13] = player().stats[14];
        player().stats[15] = player().stats[16];
        monster = this.liveMonster();
        monster.stats[15] = monster.stats[16];
        // The monster stands 22 pixels to the right of the hero, who is placed below at (288,240)
        // facing right.
        monster.x = 310;
        monster.y = 240;
        // Idle (state 3) for a while, so that its blows do not break the hero's skill.
        monster.state = 3;
        monster.stateTicks = 0;
        this.standAt(288, 240, FACE_RIGHT);
        final int hp = monster.stats[15];
        this.pressUntil(key, new Check() {
            public boolean ok() {
                return player().stats[13] < player().stats[14];
            }
        });
        // The exact cost is the maximum less level plus cost: at level 2 with cost 50 the mana
        // ends at max - 52.
        assertEquals(player().stats[14] - (player().stats[1] + cost), player().stats[13]);
        this.waitFor("the skill hits", new Check() {
            public boolean ok() {
                // The monster is held idle in the bolts' path; its own walking would take it away.
                monster.x = 310;
                monster.y = 240;
                monster.state = 3;
                monster.stateTicks = 0;
                return monster.stats[15] < hp;
            }
        });
    }
}
