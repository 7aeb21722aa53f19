/*
 * Plays a new game on stage 26 through the map scene and checks each part of the map as it goes.
 * The tests run in name order, and each builds on the game the earlier ones left. t5 has the chief
 * give the task, and t5b then finds bandits on stage 25. t7 sets the gold to 150 and spends 100,
 * leaving 50. t8 saves at 230,105, and t9 dies and expects that save back: position 230,105 and
 * gold 50, even though it first sets the gold to 999.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game on stage 26: walking, walls, the exit, the chief, a chest, the healer, the save
 * point, and death with the reload of the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldPlayTest extends MapPlayBase {

    @Test
    public void t1_newGameShowsATipThenTheHeroOnStage26() throws Exception {
        // The tip screen's frames, once drawn, show the light loading background.
        final boolean[] light = {false};
        // Runs after every paint. It ORs in the check, so once a frame in state 21 has that colour
        // at buffer index 2*176+2 (354), the flag stays true. The one-element array lets the
        // anonymous class write to it.
        afterEachPaint(new Runnable() {
            public void run() {
                light[0] |= canvas().state == 21 && screen()[2 * 176 + 2] == 13426904;
            }
        });
        this.toTitleMenu();
        // Moves right at most 8 times until the cursor is on entry 1, the new-game entry.
        for (int i = 0; i < 8 && this.game().selectedIndex != 1; i++) {
            this.press(RIGHT);
        }
        this.canvas().keyPressed(FIRE);
        StringBuffer[] tip = null;
        // Polls every 2 ms, at most 1000 times, for state 21 and keeps its message lines. FIRE is
        // released only after the loop.
        for (int i = 0; i < 1000 && tip == null; i++) {
            if (this.canvas().state == 21) {
                tip = this.canvas().messageLines;
            }
            sleep(2);
        }
        this.canvas().keyReleased(FIRE);
        assertTrue("tip screen with a tip", tip != null && tip.length > 0);
        this.waitForState(30);
        assertTrue("the tip over the light loading screen", light[0]);
        assertEquals(-10, Game.state);
        assertEquals(26, this.scene().currentStage);
        assertEquals(220, player().x);
        assertEquals(140, player().y);
    }

    @Test
    public void t2_arrowsAndDigitsWalkTheHero() {
        // Each row holds a key, then the expected sign of the change in x and in y. For example,
        // {KEY_2, 0, -1} expects the hero to move up with no sideways change.
        int[][] keys = {{RIGHT, 1, 0}, {KEY_4, -1, 0}, {KEY_6, 1, 0}, {LEFT, -1, 0},
                {DOWN, 0, 1}, {KEY_2, 0, -1}, {KEY_8, 0, 1}, {UP, 0, -1}};
        this.standAt(190, 200, FACE_DOWN);
        for (int i = 0; i < keys.length; i++) {
            int x = player().x, y = player().y;
            this.hold(keys[i][0], 500);
            // Integer.signum only checks direction, so the test does not depend on how far the
            // hero moves in 500 ms.
            assertEquals("key " + keys[i][0] + " across", keys[i][1], Integer.signum(player().x - x));
            assertEquals("key " + keys[i][0] + " down", keys[i][2], Integer.signum(player().y - y));
        }
    }

    @Test
    public void t3_wallsBlockTheWay() {
        // Walking up into the wall tiles (5..7, 10), x 100..160 and y 200..220, the hero's
        // box (x-7..x+7, y-9..y) never enters them: it stops or slides round them.
        this.standAt(130, 260, FACE_UP);
        this.canvas().keyPressed(UP);
        for (int i = 0; i < 150; i++) {
            int x = player().x, y = player().y;
            // Tests whether the box x-7..x+7, y-9..y overlaps the wall area x 100..160, y
            // 200..220. From x 130 the box spans 123..137, so the overlap starts once y drops
            // below 229.
            if (x + 7 > 100 && x - 7 < 160 && y > 200 && y - 9 < 220) {
                // A move puts the hero on trial spots (the whole step, the slide search) and takes
                // him back within the frame: only a spot he is left at, still there 20 ms on, is a fault.
                sleep(20);
                assertTrue("inside the wall at " + x + "," + y, x != player().x || y != player().y);
            }
            sleep(10);
        }
        this.canvas().keyReleased(UP);
        // The top wall (row 0) ends at y 20.
        this.standAt(190, 100, FACE_UP);
        this.hold(UP, 1500);
        // The box's top is y-9. It stops at the wall's edge, y 20, so y rests at 20+9 = 29.
        assertEquals(29, player().y);
    }

    @Test
    public void t4_exitZoneLeadsToStage25AndItsExitBack() {
        this.standAt(370, 150, FACE_RIGHT);
        // Holding right from x 370 walks the hero into the east exit zone.
        this.hold(RIGHT, 600);
        this.waitFor("stage 25", new Check() {
            public boolean ok() {
                return scene().currentStage == 25 && MapScene.sceneState == 0;
            }
        });
        assertTrue("placed inside stage 25 by its west entrance", player().x < 60);
        // Before the chief's task, stage 25 has no units; t5b checks that they appear after it.
        assertTrue("no bandits before the chief asks", this.scene().noUnitsLeft());
        this.hold(LEFT, 2000);
        this.waitFor("stage 26", new Check() {
            public boolean ok() {
                return scene().currentStage == 26 && MapScene.sceneState == 0;
            }
        });
        assertTrue("placed by the east exit of stage 26", player().x > 340);
    }

    @Test
    public void t5_chiefGivesTheMainTaskAndSkillsThenTalksOn() {
        this.standAt(170, 125, FACE_UP);
        this.press(FIRE);
        this.waitFor("chief's text", new Check() {
            public boolean ok() {
                return Game.textBox.topLine >= 0;
            }
        });
        assertEquals("山道上出现了山贼，请你去看看。", text(Game.textBox));
        assertEquals(0, DropTable.unlockedCount);
        this.closeText();
        // The skill page shows skills 4 and 5, then 0 and 1 (keys 1, 3, 7 and 9).
        final int[] skills = {4, 5, 0, 1};
        // The loop runs for i = 0 and 2, so first is 4 and then 0. Each pass waits for skills
        // first and first+1 to reach level 1 in state 70, then closes the page with the right soft
        // key.
        for (int i = 0; i < 4; i += 2) {
            final int first = skills[i];
            this.waitFor("skills " + skills[i] + " and " + skills[i + 1] + " learnt", new Check() {
                public boolean ok() {
                    return Game.state == 70 && Game.skillLevels[first] == 1 && Game.skillLevels[first + 1] == 1;
                }
            });
            this.press(RIGHT_SOFT);
        }
        assertEquals("主线任务更新，按#键查看任务，按*号键查看小地图", this.closePopup());
        // The count rises from 0 to 1 only when the task popup appears. The second talk in this
        // test leaves it at 1.
        assertEquals(1, DropTable.unlockedCount);
        assertEquals(-10, Game.state);
        this.press(FIRE);
        this.waitFor("chief's second text", new Check() {
            public boolean ok() {
                return Game.textBox.topLine >= 0;
            }
        });
        assertEquals("山道就在村子东边。", text(Game.textBox));
        this.closeText();
        assertEquals(0, MapScene.sceneState);
        assertEquals(1, DropTable.unlockedCount);
    }

    @Test
    public void t5b_banditsOnStage25OnceAskedAndClearingThemFinishesTheTask() {
        this.standAt(370, 150, FACE_RIGHT);
        this.hold(RIGHT, 600);
        this.waitFor("stage 25", new Check() {
            public boolean ok() {
                return scene().currentStage == 25;
            }
        });
        assertEquals("按5键攻击，7913键使用技能", this.closePopup());
        // Stands at the west exit with bandits alive. Holding left must keep the hero on stage 25.
        this.standAt(30, 115, 2);
        this.hold(LEFT, 1000);
        sleep(300);
        assertEquals("no way out while bandits live", 25, this.scene().currentStage);
        int bandits = 0;
        // Goes through all 35 unit slots and skips empty ones. Each bandit's stats[15] is set to 1
        // before kill is called.
        for (int i = 0; i < 35; i++) {
            Unit bandit = this.scene().units[i];
            if (bandit != null) {
                bandits++;
                bandit.stats[15] = 1;
                this.kill(bandit);
            }
        }
        assertEquals(3, bandits);
        this.waitFor("all bandits gone", new Check() {
            public boolean ok() {
                return scene().noUnitsLeft();
            }
        });
        assertEquals("主线任务更新，按#键查看任务，按*号键查看小地图", this.closePopup());
        // Clearing the bandits raises the count to 2; it is 1 after t5.
        assertEquals("清剿山贼 done", 2, DropTable.unlockedCount);
        this.standAt(30, 115, 2);
        this.hold(LEFT, 1000);
        this.waitFor("stage 26", new Check() {
            public boolean ok() {
                return scene().currentStage == 26 && MapScene.sceneState == 0;
            }
        });
    }

    @Test
    public void t6_chestGivesItsItemOnce() {
        this.standAt(70, 265, FACE_UP);
        this.press(FIRE);
        assertEquals("获得幽冥露×1", this.closePopup());
        assertEquals(1, Inventory.getCountByItem(34));
        this.press(FIRE);
        // The second FIRE on the opened chest gives nothing. After 1.5 s no popup timer is running
        // and the item count is still 1.
        sleep(1500);
        assertEquals(0, Game.popupTimer);
        assertEquals(1, Inventory.getCountByItem(34));
    }

    @Test
    public void t7_healerRefusesWithoutGoldAndHealsForGold() {
        this.standAt(290, 165, FACE_UP);
        this.press(FIRE);
        assertEquals(20, MapScene.sceneState);
        // Sets stats[15] to half of stats[16] so the heal is visible. A successful heal raises
        // stats[15] back to stats[16].
        player().stats[15] = (short) (player().stats[16] / 2);
        assertEquals("是否花费100金币进行恢复？", this.dialog());
        int gold = this.game().gold;
        this.press(LEFT_SOFT);
        assertEquals("您的钱不够！", this.closePopup());
        assertEquals(player().stats[16] / 2, player().stats[15]);
        assertEquals(gold, this.game().gold);
        // Presses the right soft key at most three times, until the scene state is back to 0.
        for (int i = 0; i < 3 && MapScene.sceneState != 0; i++) {
            this.press(RIGHT_SOFT);
        }
        assertEquals(0, MapScene.sceneState);
        // With 150 gold, the 100-gold heal leaves 50. t9 expects these 50 back from the save.
        this.game().gold = 150;
        this.press(FIRE);
        this.press(LEFT_SOFT);
        assertEquals("恢复完毕！", this.closePopup());
        assertEquals(player().stats[16], player().stats[15]);
        assertEquals(50, this.game().gold);
        assertEquals(0, MapScene.sceneState);
    }

    @Test
    public void t8_savePointWritesThePlaceToTheSave() {
        // A menu page visited first (the shop) does not send the question's back key to the menu.
        this.press(LEFT_SOFT);
        // This state-26 page is visited before the save-point question. Its check is that the
        // question's back key then leaves the map at state -10 and does not open the menu.
        this.press(FIRE);
        assertEquals(26, Game.state);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.standAt(230, 105, FACE_UP);
        this.press(FIRE);
        assertEquals("是否保存当前进度？", this.dialog());
        // Answering the first question with the right soft key saves nothing and returns to the
        // map. The question is then asked again and accepted with the left soft key.
        this.press(RIGHT_SOFT);
        assertEquals(-10, Game.state);
        assertEquals(0, MapScene.sceneState);
        this.press(FIRE);
        assertEquals("是否保存当前进度？", this.dialog());
        this.press(LEFT_SOFT);
        this.waitFor("saved", new Check() {
            public boolean ok() {
                return Game.state == 100 && game().saveStep == 2;
            }
        });
        byte[] header = this.game().accessRecords(2, null, 1);
        assertEquals(26, header[0]);
        // x and y are stored big-endian in two bytes each. For example, 230 is stored as bytes 0
        // and -26; -26 & 255 gives 230, and (0 << 8) | 230 = 230.
        assertEquals(230, (header[1] << 8) | (header[2] & 255));
        assertEquals(105, (header[3] << 8) | (header[4] & 255));
        this.press(LEFT_SOFT);
        assertEquals(-10, Game.state);
    }

    @Test
    public void t9_deathWithoutReviveItemReloadsTheSave() {
        this.game().gold = 999;
        // Sets the gold to 999 and stats[15] to 1 before the fall. The reload must restore the
        // saved gold of 50.
        player().stats[15] = 1;
        // Fallen in a scripted battle, as among the bandits: its counter runs.
        this.scene().inBattle = true;
        Game.battleMode = true;
        Unit u = this.liveMonster();
        // Stands 40 pixels left of a live monster, facing it, so the monster's attacks bring the
        // game-over screen.
        this.standAt(u.x - 40, u.y, FACE_RIGHT);
        this.waitFor("game over", new Check() {
            public boolean ok() {
                // Held at 1 HP: potions picked up from the bandits heal the hero on their own.
                if (MapScene.sceneState != 22) {
                    // Caps stats[15] at 1 on every poll until the game-over state 22.
                    player().stats[15] = (short) Math.min(player().stats[15], 1);
                }
                // The dialog's question is set when the game-over screen is drawn.
                return MapScene.sceneState == 22 && MapScene.eventCode == 3
                        && "游戏失败，按确定键读取存档".equals(dialog());
            }
        });
        this.press(LEFT_SOFT);
        this.waitFor("reloaded", new Check() {
            public boolean ok() {
                return canvas().state == 30 && Game.state == -10 && MapScene.sceneState == 0 && game().battleScreen != null;
            }
        });
        assertEquals(26, this.scene().currentStage);
        assertEquals(230, player().x);
        assertEquals(105, player().y);
        assertEquals(50, this.game().gold);
        assertTrue(player().stats[15] > 0);
        sleep(300);
        // Waits 300 ms, then checks that battle mode, set true before the death, is off after the
        // reload.
        assertFalse("no battle counter after the reload", Game.battleMode);
    }
}
