/*
 * Drives the SMS shop from a new game, with JUnit running the tests in name order. From `t1` on, a
 * hook redraws each shop frame onto a `Recorder`, collecting its strings into the shared `drawn`
 * vector; tests clear it before a key and search it, using `indexOf` to check order.
 * `DeviceInfo.setPaid` decides whether a purchase succeeds. The record store is read to check the
 * bytes for owned, progress and spent. The shop stays open from `t2` until `t4` leaves it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS shop and its purchase gates, from a new game on the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsShopTest extends GameTestBase {
    /** The strings the shop screen drew, in order, gathered after each paint while it is open. */
    static final Vector drawn = new Vector();

    /** Draws nothing; keeps the strings. */
    static class Recorder extends Graphics {
        /**
         * Only strings are kept; the other overridden calls do nothing.
         */
        public void drawString(String s, int x, int y, int anchor) {
            drawn.addElement(s);
        }
        public void setColor(int rgb) {}
        public void fillRect(int x, int y, int w, int h) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void setClip(int x, int y, int w, int h) {}
        public void drawImage(Image img, int x, int y, int anchor) {}
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
    }

    /** After every paint of the shop, draws it once more onto a Recorder (the emulator's repaint listener). */
    private void recordShopScreen() throws Exception {
        // The hook is registered once, in `t1`, and keeps running for every later test. It records
        // only frames with the shop open in both game state (120) and canvas state (30).
        afterEachPaint(new Runnable() {
            public void run() {
                if (Game.state == 120 && canvas().state == 30) {
                    // The real graphics are restored in `finally`, so an exception from `drawShop`
                    // cannot leave the recorder in place.
                    Graphics screen = GameView.graphics;
                    GameView.graphics = new Recorder();
                    try {
                        Game.uiManager.drawShop();
                    } finally {
                        GameView.graphics = screen;
                    }
                }
            }
        });
    }

    private void openShop() {
        this.press(RIGHT_SOFT);
        this.waitFor("SMS shop", new Check() {
            public boolean ok() {
                return Game.state == 120;
            }
        });
    }

    /** The "arpgSms" record as stored. */
    private static byte[] stored() throws Exception {
        // With `false`, the store is not created. MIDP then throws if it does not exist, rather
        // than returning an empty record.
        RecordStore rs = RecordStore.openRecordStore("arpgSms", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private void closePopup() {
        // Presses fire up to ten times while a popup stays open, then asserts that it closed.
        for (int i = 0; i < 10 && GameView.popupTimer != 0; i++) {
            this.press(FIRE);
        }
        assertEquals(0, GameView.popupTimer);
    }

    @Test
    public void t1_rightSoftKeyOpensTheListArrowsMoveBackReturnsToPlay() throws Exception {
        this.toTitleMenu();
        this.chooseTitleEntry(1);
        this.waitForState(30);
        this.recordShopScreen();
        this.openShop();
        // The pause lets some shop frames be painted and recorded before `drawn` is searched.
        sleep(300);
        // The four rows of the data pack's table (item 4, the revive, is not listed).
        String[] names = {"三万金币", "三千魂", "提升十级", "领取轩辕剑"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], drawn.contains(names[i]));
        }
        assertFalse(drawn.contains("原地复活"));
        assertTrue(text(this.game().infoPanel).startsWith("立即获得30000金币"));
        // A description that fits one page: the left soft key buys rather than turning the page.
        assertEquals(1, Game.uiManager.pageCount);
        assertTrue(drawn.contains("确定") && drawn.contains("返回") && !drawn.contains("下一页"));
        this.press(DOWN);
        assertTrue(text(this.game().infoPanel).startsWith("立即获得3000魂"));
        // Two UP presses from row 1 pass row 0 and wrap to row 3. The following DOWN puts the
        // cursor back on row 0, so `t2` buys row 0.
        this.press(UP);
        this.press(UP);
        assertTrue("the cursor wraps to the last row", text(this.game().infoPanel).startsWith("累计消费满10元"));
        this.press(DOWN);
        this.press(RIGHT_SOFT);
        assertEquals(-10, Game.state);
        assertEquals(30, this.canvas().state);
    }

    @Test
    public void t2_unpaidPurchaseFailsGrantsNothingAndStoresNothing() throws Exception {
        int gold = this.game().gold;
        this.openShop();
        drawn.removeAllElements();
        // Unpaid, the purchase fails. Searching from the sending index proves that the failure
        // text was drawn after it.
        this.press(LEFT_SOFT);
        int sending = drawn.indexOf("发送中...");
        assertTrue("sending shown", sending >= 0);
        assertTrue("failure shown after it", drawn.indexOf("购买失败！", sending) > sending);
        assertEquals(gold, this.game().gold);
        byte[] record = stored();
        // Bytes 0, 1 and 26 (owned, progress and spent in `t3`) must add up to zero.
        assertEquals(0, record[0] + record[1] + record[26]);
        this.press(RIGHT_SOFT);
        assertEquals("back from the failure stays in the shop", 120, Game.state);
    }

    @Test
    public void t3_paidPurchaseGrantsTheGoldAndIsStored() throws Exception {
        int gold = this.game().gold;
        // Payment is switched back off in `finally`, so later tests run unpaid even if an
        // assertion fails here.
        DeviceInfo.setPaid(true);
        try {
            // Item 0 costs two messages; the first one is progress, stored at once.
            this.press(LEFT_SOFT);
            assertEquals(gold, this.game().gold);
            assertEquals(1, stored()[1]);
            drawn.removeAllElements();
            this.press(LEFT_SOFT);
        } finally {
            DeviceInfo.setPaid(false);
        }
        // The second message completes the purchase: gold rises by 30000, progress goes back to 0
        // and spent becomes 4.
        assertEquals(gold + 30000, this.game().gold);
        assertTrue(drawn.contains("购买成功！ 自动保存游戏"));
        byte[] record = stored();
        assertEquals("owned", 1, record[0]);
        assertEquals("progress", 0, record[1]);
        assertEquals("spent", 4, record[26]);
        // The success note gives way to the list by itself after 8 frames.
        sleep(1000);
    }

    @Test
    public void t4_claimUnderTenYuanAndLevelsAtFiftyAreRefused() throws Exception {
        // UP from row 0 wraps to row 3, the claim, which is refused because only 4 has been spent.
        this.press(UP);
        this.press(LEFT_SOFT);
        assertEquals("消费未满10元，无法领取。", text(GameView.popupPanel));
        this.closePopup();
        MapScene.player.stats[1] = 50;
        // Level 50 makes UP to row 2 refuse at once. No sending text is drawn, so no message is
        // sent.
        this.press(UP);
        drawn.removeAllElements();
        this.press(LEFT_SOFT);
        assertEquals("等级已满", text(GameView.popupPanel));
        assertFalse(drawn.contains("发送中..."));
        this.closePopup();
        byte[] record = stored();
        // Bytes 4, 5 and 6 must stay zero after both refusals.
        assertEquals(0, record[4] + record[5] + record[6]);
        this.press(RIGHT_SOFT);
        assertEquals(-10, Game.state);
    }

    @Test
    public void t5_healerWithoutGoldDoesNotOpenTheGoldOfferWithoutItem5() {
        assertFalse(Game.uiManager.hasPurchased(5));
        this.game().gold = 0;
        // Gold is 0 and HP is half of `stats[16]`, so the healer's offer cannot be paid for.
        MapScene.player.stats[15] = (short) (MapScene.player.stats[16] / 2);
        // The healer (tile 14,6), faced from below.
        MapScene.player.x = 290;
        MapScene.player.y = 165;
        MapScene.player.direction = 0;
        sleep(300);
        this.press(FIRE);
        this.waitFor("heal dialog", new Check() {
            public boolean ok() {
                return MapScene.sceneState == 20;
            }
        });
        // Accepting the heal without gold shows the popup. After a pause, the state is still -10,
        // so the shop did not open.
        this.press(LEFT_SOFT);
        assertEquals("您的钱不够！", text(GameView.popupPanel));
        sleep(300);
        assertEquals("open(0) is dropped", -10, Game.state);
    }
}
