/*
 * Plays the in-game menu pages on one new game, each test going on from the inventory, gold, soul
 * and equipment the last one left, since methods run in name order. The pages are driven with key
 * presses. Gold, soul, experience or items are set directly where only the page's reaction
 * matters, and Inventory and Game fields are read to check the outcome. Each test ends back in
 * play, checked with assertInPlay, so the next one can open its page afresh. Some checks use tint
 * on the painted screen to tell whether text is drawn and where it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop, equipment, items, skills, forge and inlay pages, played on one new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsForgeTest extends InGameTestBase {

    @Test
    public void t1_shopRefusesWithoutGoldBuysACountAndSells() {
        // Title entry 1 starts a new game with no gold, so the first purchase must be refused.
        this.toTitleMenu();
        this.chooseTitleEntry(1);
        this.waitForPlay();
        assertEquals(0, this.game().gold);
        // Menu tab 3, row 0 is the shop, page state 26.
        this.openMenuPage(3, 0);
        assertEquals(26, Game.state);
        // Row 0 is the healing potion.
        this.press(FIRE);
        this.press(FIRE);
        assertEquals("您的钱不够！", popupText());
        this.closeMessage();
        assertEquals("the gated gold offer stays shut", 26, Game.state);
        assertEquals(0, Inventory.getCountByItem(3));
        this.press(RIGHT_SOFT);

        // With 200 gold, two DOWNs reach the ore row and three RIGHTs raise the count from 1 to 4;
        // four at 10 each leaves 160.
        this.game().gold = 200;
        this.press(DOWN);
        this.press(DOWN);
        this.press(FIRE);
        this.press(RIGHT);
        this.press(RIGHT);
        this.press(RIGHT);
        this.press(FIRE);
        this.closeMessage();
        assertEquals("four ore at 10", 160, this.game().gold);
        assertEquals(4, Inventory.getCountByItem(10));
        this.press(DOWN);
        // The next two rows are each bought singly; together they cost 100, which leaves 60.
        this.buyOne();
        this.press(DOWN);
        this.buyOne();
        assertEquals(60, this.game().gold);

        // Selling: the ore and the armour are on the list (weapons are not); ore sells for 1.
        this.press(RIGHT);
        assertEquals(2, Inventory.visibleCount);
        assertEquals(10, Inventory.getSlotItem(Inventory.visibleSlots[0]));
        // FIRE picks the ore, RIGHT raises the count to 2 and FIRE sells: 60 + 2 × 1 = 62 gold,
        // and 4 - 2 = 2 ore remain.
        this.press(FIRE);
        this.press(RIGHT);
        this.press(FIRE);
        assertEquals(62, this.game().gold);
        assertEquals(2, Inventory.getCountByItem(10));
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t2_equipmentEquipsOwnedItemsComparesStatsAndChecksTheLevel() throws Exception {
        // Item 22 is given before the equipment page opens; the weapon list below then shows two
        // entries, with weapon 18 first.
        this.give(22, 1);
        // stats[17] and stats[18] are attack and defence, taken before equipping so the changes
        // can be measured.
        short attack = MapScene.player.stats[17];
        short defence = MapScene.player.stats[18];
        this.openMenuPage(1, 0);
        assertEquals(35, Game.state);
        this.press(FIRE);
        assertEquals("weapon list", 1, Inventory.equipMode);
        assertEquals(2, Inventory.visibleCount);
        assertEquals(18, Inventory.getSlotItem(Inventory.visibleSlots[0]));
        // curStats holds the preview for the item under the cursor; index 1 is the row whose name
        // is attrNames[1].
        assertEquals("preview of the sword", attack + 20, stats("curStats")[1]);
        assertEquals("物攻", this.game().attrNames[1]);
        this.press(FIRE);
        assertEquals(18, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        assertEquals(attack + 20, MapScene.player.stats[17]);

        // Reopening the list and moving down previews the second weapon at +80, while baseStats
        // keeps the worn +20. Equipping it is refused for the hero's level, so slot 0 keeps 18.
        this.press(FIRE);
        this.press(DOWN);
        assertEquals("preview of the level-10 sword", attack + 80, stats("curStats")[1]);
        assertEquals(attack + 20, stats("baseStats")[1]);
        this.press(FIRE);
        assertEquals("等级不够，无法装备", popupText());
        this.closeMessage();
        assertEquals(18, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        this.press(RIGHT_SOFT);

        // The next row is armour: item 25 goes to equip position 1 and adds 10 defence, and
        // choosing it again brings up the already-worn message.
        this.press(DOWN);
        this.press(FIRE);
        this.press(FIRE);
        assertEquals(25, Inventory.getSlotItem(Inventory.equippedSlots[1]));
        assertEquals(defence + 10, MapScene.player.stats[18]);
        this.press(FIRE);
        this.press(FIRE);
        assertEquals("已经装备", popupText());
        this.closeMessage();
        this.press(RIGHT_SOFT);
        // Two RIGHT_SOFTs return to the menu, state 99, and a third returns to play.
        this.press(RIGHT_SOFT);
        assertEquals(99, Game.state);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t3_itemsPotionRaisesHpAndIsUsedUpOrNotNeeded() {
        // Two healing potions (item 3) and one mana potion (item 0) are given, and reduceHealth
        // then lowers hit points so the healing has room to act.
        this.give(3, 2);
        this.give(0, 1);
        MapScene.reduceHealth(MapScene.player, 40, false);
        final short hp = MapScene.player.stats[15];
        assertTrue(hp < MapScene.player.stats[16]);
        // Tab 1, row 1 opens the item page, state 25, on its potion column with item 3 first.
        this.openMenuPage(1, 1);
        assertEquals(25, Game.state);
        assertEquals("potion tab", 0, Inventory.columnIndex);
        assertEquals(3, Inventory.getSlotItem(Inventory.visibleSlots[0]));
        String detail = text(this.game().infoPanel);
        // The info panel names the potion and ends with its count, 2.
        assertTrue(detail, detail.startsWith("回春丹") && detail.trim().endsWith(":2"));
        // The first FIRE moves to the HP/MP panel (detailCursor 1) and the second uses one potion:
        // hit points rise and the count drops from 2 to 1.
        this.press(FIRE);
        assertEquals("HP/MP panel", 1, Inventory.detailCursor);
        this.press(FIRE);
        assertTrue("healing potion raises HP", MapScene.player.stats[15] > hp);
        assertEquals(1, Inventory.getCountByItem(3));

        // The mana potion with full MP has no effect and is kept.
        assertEquals(MapScene.player.stats[14], MapScene.player.stats[13]);
        this.press(DOWN);
        this.press(FIRE);
        this.press(FIRE);
        assertEquals("无需使用", popupText());
        this.closeMessage();
        // The refused mana potion keeps its count of 1.
        assertEquals(1, Inventory.getCountByItem(0));
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t4_skillUpgradeNeedsTheLevelAndSoul() {
        // The chief's first talk teaches skills 4 and 5 and shows them on the skill page.
        this.talkToChief();
        assertEquals(1, Game.skillLevels[4]);
        this.assertInPlay();

        // Tab 2, row 1 is the skill page, state 70. DOWN and FIRE ask to raise a skill, which is
        // refused for the level-1 hero.
        this.openMenuPage(2, 1);
        assertEquals(70, Game.state);
        this.press(DOWN);
        this.press(FIRE);
        assertEquals("主角等级不够", popupText());
        this.closeMessage();
        // 1700 experience takes the hero to level 5, enough for this upgrade; the soul check then
        // fails until soul is set to 120.
        MapScene.addExperience(1700);
        assertEquals(5, MapScene.player.stats[1]);
        this.press(FIRE);
        assertEquals("您的魂不够！", popupText());
        this.closeMessage();
        Game.soul = 120;
        this.press(FIRE);
        assertEquals("你确定升级这个技能吗？", popupText());
        // After a paint, each column of the text area is tested over rows 78..94; right ends on
        // the last column whose red differs from the background.
        sleep(300);
        int[] screen = screen();
        int right = 0;
        for (int x = GameView.textLeft; x < GameView.textLeft + GameView.textWidth; x++) {
            if (tint(screen, x, 78, x, 94)[0] != 0) {
                right = x;
            }
        }
        // The question has eleven characters, so ink past ten character widths from textLeft means
        // the last one is drawn.
        assertTrue("last character shown, text ends at " + right, right > GameView.textLeft + 10 * GameView.cjkCharWidth);
        // RIGHT_SOFT declines the question.
        this.press(RIGHT_SOFT);
        assertEquals("no keeps the skill", 1, Game.skillLevels[4]);
        // A learned skill 2 adds to the critical rate once, however many skills are raised.
        Game.skillLevels[2] = 1;
        Game.applyEquipment();
        // The critical rate stats[19], taken with skill 2 learned, is the reference that the
        // upgrade must leave unchanged.
        short critical = MapScene.player.stats[19];
        // FIRE asks and FIRE confirms: skill 4 goes to level 2 and soul from 120 to 70, a price of
        // 50.
        this.press(FIRE);
        this.press(FIRE);
        assertEquals(2, Game.skillLevels[4]);
        assertEquals(critical, MapScene.player.stats[19]);
        // Skill 2 is unlearned again and the stats recomputed, so the later tests do not carry its
        // effect.
        Game.skillLevels[2] = 0;
        Game.applyEquipment();
        assertEquals(70, Game.soul);
        this.closeMessage();
        this.press(FIRE);
        assertEquals("level 3 needs level 10", "主角等级不够", popupText());
        this.closeMessage();
        assertEquals(2, Game.skillLevels[4]);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t5_forgeUpgradesTheSwordWithMaterialsAndSoul() {
        // The equipment page leaves the worn sword's slot selected, the skill page its own text.
        this.openMenuPage(1, 0);
        // UP from the worn sword's row on the equipment page must leave equipCursor at 0.
        this.press(UP);
        assertEquals(0, Inventory.equipCursor);
        this.press(RIGHT_SOFT);
        this.openMenuPage(2, 1);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        // The first talk to the smith sets DropTable.flags[0]; smithChoice then talks again to get
        // the choice menu.
        this.talkTo(110, 165);
        assertEquals("side task from the smith's first talk", 1, DropTable.flags[0]);
        this.smithChoice(0);
        // Choice 0 opens the forge page, state 81.
        assertEquals(81, Game.state);
        assertTrue("the forge list tells of the sword", text(this.game().infoPanel).startsWith("青铜剑"));
        this.selectItem(18);
        // After a paint, the hint area x 26..165, y 170..192 must have ink, and the strip x
        // 166..175 up to the screen's right edge must have none.
        sleep(300);
        int[] screen = screen();
        assertTrue("the hint is drawn", tint(screen, 26, 170, 165, 192)[0] != 0);
        assertEquals("and stays inside the screen", 0, tint(screen, 166, 170, 175, 192)[0]);
        // Attack before forging, so the gain from the new sword can be measured.
        short attack = MapScene.player.stats[17];
        // Soul 5 and then 100 show the two refusals in order, soul first and then the missing gem.
        Game.soul = 5;
        this.press(FIRE);
        assertEquals("您的魂不够！", popupText());
        this.closeMessage();
        Game.soul = 100;
        this.press(FIRE);
        assertEquals("the gem is missing", "材料不够！", popupText());
        this.closeMessage();
        this.give(34, 1);
        // RIGHT_SOFT leaves the page so item 18 can be chosen again now that the gem is held.
        this.press(RIGHT_SOFT);
        this.selectItem(18);
        this.press(FIRE);
        assertEquals("你确定吗？打造后原有的宝石将消失", popupText());
        this.press(FIRE);
        this.closeMessage();
        // Forging turns the sword in slot 0 into item 20. It uses both ore left from t1 and the
        // gem, and takes soul from 100 to 90, a cost of 10.
        assertEquals(20, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        assertEquals("the worn sword's attack goes from 20 to 40", attack + 20, MapScene.player.stats[17]);
        assertEquals(0, Inventory.getCountByItem(10));
        assertEquals(0, Inventory.getCountByItem(34));
        assertEquals(90, Game.soul);
        // The next step, 20 to 22, needs level 10.
        this.press(FIRE);
        assertEquals("主角等级不够！", popupText());
        this.closeMessage();
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t6_inlaySetsTheGemIntoTheSocket() {
        // A second sword 18 and a new gem are given; the worn sword is now item 20, so the 18
        // chosen below is this new one.
        this.give(18, 1);
        this.give(34, 1);
        this.smithChoice(1);
        assertEquals(82, Game.state);
        // The forged item 20 is refused because it has no socket.
        this.selectItem(20);
        assertEquals("请选择一个有孔的装备", popupText());
        this.closeMessage();
        this.selectItem(18);
        // With sword 18 chosen, the gem list holds the one gem; FIRE picks it and FIRE confirms
        // the inlay.
        this.press(FIRE);
        assertEquals("gem list", 1, Inventory.visibleCount);
        this.press(FIRE);
        assertEquals("确定镶嵌吗？", popupText());
        this.press(FIRE);
        assertEquals("镶嵌完成", popupText());
        this.closeMessage();
        short[] sword = Inventory.slots[Inventory.findSlotIndex(18)];
        // Index 7 of the slot array holds the socketed gem's effect, 14.
        assertEquals("the socket holds the gem's effect", 14, sword[7]);
        assertEquals(0, Inventory.getCountByItem(34));
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t7_shopKeepsWornItemsAndTheGoldWhenAStackIsFull() {
        this.openMenuPage(3, 0);
        // RIGHT switches to the sell list, where the worn armour 25 is refused and kept.
        this.press(RIGHT);
        this.selectItem(25);
        assertEquals("被装备，不能卖", popupText());
        this.closeMessage();
        assertEquals(1, Inventory.getCountByItem(25));
        this.press(LEFT);
        this.game().gold = 500;
        // One healing potion is left; twenty more pass the stack's 20.
        this.press(FIRE);
        // LEFT sets the count to 20; 1 potion held + 20 passes the stack limit of 20, so the
        // purchase is refused and the 500 gold is kept.
        this.press(LEFT);
        assertEquals(20, Inventory.tradeQuantity);
        this.press(FIRE);
        assertEquals("回春丹数量已满", popupText());
        this.closeMessage();
        assertEquals(500, this.game().gold);
        assertEquals(1, Inventory.getCountByItem(3));
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t7b_aSoldArmourLeavesNoEffectsToTheNextOne() {
        this.game().gold = 200;
        this.openMenuPage(3, 0);
        // Four DOWNs reach row 4, the row of armour 25.
        for (int i = 0; i < 4; i++) {
            this.press(DOWN);
        }
        this.buyOne();
        // The slot count before the sale, used to show that the sold slot is removed.
        int count = Inventory.slotCount;
        this.press(RIGHT);
        // The armour just bought is the last on the list; the first is worn.
        for (int i = 0; i < 8 && Inventory.cursorIndex < Inventory.visibleCount - 1; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
        this.press(FIRE);
        assertEquals(count - 1, Inventory.slotCount);
        // Back on the buy list, the same four DOWNs buy the armour again.
        this.press(LEFT);
        for (int i = 0; i < 4; i++) {
            this.press(DOWN);
        }
        this.buyOne();
        // The new armour is the last slot. Its length is 3 plus item 25's own effect count, so
        // nothing is carried over from the sold one.
        short[] armour = Inventory.slots[Inventory.slotCount - 1];
        assertEquals(25, armour[0]);
        assertEquals("only its own effects", 3 + Inventory.itemEffects[25].length, armour.length);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    @Test
    public void t8_usingTheLastOfAStackTakesItOffTheList() {
        // Mana drops by 20 so that the mana potion, item 0, the last of its stack, has an effect.
        MapScene.changeUnitMp(MapScene.player, -20, false);
        this.openMenuPage(1, 1);
        assertEquals(2, Inventory.visibleCount);
        // Choosing item 0 and pressing FIRE uses it, which fills mana and empties its stack.
        this.selectItem(0);
        this.press(FIRE);
        assertEquals(MapScene.player.stats[14], MapScene.player.stats[13]);
        assertEquals(1, Inventory.visibleCount);
        assertEquals("the cursor stays on the list", 0, Inventory.cursorIndex);
        assertEquals(3, Inventory.getSlotItem(Inventory.visibleSlots[0]));
        // The slots behind the used-up one moved up; the worn items are still the worn ones.
        assertEquals(20, Inventory.getSlotItem(Inventory.equippedSlots[0]));
        assertEquals(25, Inventory.getSlotItem(Inventory.equippedSlots[1]));
        // Down with the cursor left past a shrunk list puts it on the last item.
        Inventory.cursorIndex = Inventory.visibleCount;
        this.press(DOWN);
        assertEquals(Inventory.visibleCount - 1, Inventory.cursorIndex);
        // With only one item left, the list must not be scrolled.
        assertEquals(0, Inventory.scrollTop);
        this.press(RIGHT_SOFT);
        this.press(RIGHT_SOFT);
        this.assertInPlay();
    }

    // ---- helpers ----

    private void buyOne() {
        // FIRE opens the count at its default, FIRE buys, and the purchase message is then closed.
        this.press(FIRE);
        this.press(FIRE);
        this.closeMessage();
    }

    /** Moves the list cursor onto the first slot holding the item and confirms. */
    private void selectItem(int item) {
        // At most eight DOWNs; the item is read at cursorIndex, so it must lie within eight steps
        // below the cursor.
        for (int i = 0; i < 8 && Inventory.getSlotItem(Inventory.visibleSlots[Inventory.cursorIndex]) != item; i++) {
            this.press(DOWN);
        }
        assertEquals(item, Inventory.getSlotItem(Inventory.visibleSlots[Inventory.cursorIndex]));
        this.press(FIRE);
    }

    /** Talks to the smith and takes choice 0 (forge) or 1 (inlay), then reads the page's tip. */
    private void smithChoice(int choice) {
        this.talkTo(110, 165);
        // The choice menu must open on entry 0 so that choice counts the DOWNs from the top.
        assertEquals("the smith's choice", 0, this.game().menuIndex);
        for (int i = 0; i < choice; i++) {
            this.press(DOWN);
        }
        this.press(FIRE);
        // The message closed here is the page's tip.
        this.closeMessage();
    }

    /** The equipment page's stat comparison: baseStats (worn) or curStats (the item under the cursor). */
    private static short[] stats(String name) throws Exception {
        // Both fields are private statics of Game, read by reflection after access is forced.
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return (short[]) field.get(null);
    }
}
