/*
 * Checks the game's rules one call at a time, invoking static and canvas methods by reflection
 * rather than through keys: angle arithmetic, hitboxes, score tables, saves, unlocks, shop prices,
 * level order and end-of-level routing. The tests share the running MIDlet with the play tests, so
 * those that change shared state put it back, such as reopening the tsbase store or returning to
 * the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on, called through the game's own classes. */
public class RulesTest extends GameHarness {
    /**
     * Returns the class itself so call invokes RecordManager's static methods.
     */
    static Object rm() throws Exception {
        return type("RecordManager");
    }

    @Test
    public void anglesWrapAroundZero() throws Exception {
        Class<?> p = type("Player2");
        // Angles wrap into 0 to 359: 350 + 20 = 370 gives 10, and 10 - 20 = -10 gives 350;
        // angleDifference is the signed short way from the first angle to the second.
        assertEquals((short) 10, call(p, "addAngles", (short) 350, (short) 20));
        assertEquals((short) 350, call(p, "addAngles", (short) 10, (short) -20));
        assertEquals((short) 20, call(p, "angleDifference", (short) 350, (short) 10));
        assertEquals((short) -20, call(p, "angleDifference", (short) 10, (short) 350));
        Class<?> s = type("Sprite");
        // The expected values fit 24 steps of 15 degrees rounded to the nearest: 90 / 15 = 6, 350
        // / 15 ≈ 23.3 gives 23, and 355 / 15 ≈ 23.7 rounds to 24, which wraps to 0.
        assertEquals((byte) 0, call(s, "toDirection", (short) 355));
        assertEquals((byte) 23, call(s, "toDirection", (short) 350));
        assertEquals((byte) 6, call(s, "toDirection", (short) 90));
    }

    @Test
    public void hitboxesHoldTheirCentreAndNotAFarPointAtEveryHeading() throws Exception {
        Class<?> ai = type("EnemyAi");
        for (short angle : new short[] {0, 45, 90, 135, 180}) {
            short[] box = new short[8];
            // A box sized 27 by 9 at 200, 300; the point 60 units away in x lies beyond both sizes
            // at any turn.
            call(ai, "buildHitbox", box, (short) 27, (short) 9, 200, 300, angle);
            assertEquals("centre at " + angle, true, call(ai, "pointInBox", (short) 200, (short) 300, box, angle));
            assertEquals("far at " + angle, false, call(ai, "pointInBox", (short) 260, (short) 300, box, angle));
        }
    }

    @Test
    public void highScoresKeepTheirOrderTiesAndLastPlace() throws Exception {
        // A separate rules store keeps the game's own tables untouched; tsbase is reopened at the
        // end.
        call(rm(), "openStore", "rules", (byte) 3, (byte) 20);
        assertEquals(0, call(rm(), "findSlot", true, (byte) 0, 1));
        call(rm(), "insertScore", true, 500, (byte) 0, (byte) 1, "AAA");
        call(rm(), "insertScore", true, 300, (byte) 0, (byte) 1, "BBB");
        call(rm(), "insertScore", true, 300, (byte) 0, (byte) 1, "CCC");
        assertEquals("a tie goes in front", "CCC", ((String[]) st("RecordManager", "scoreNames"))[1]);
        // CCC tied BBB at 300 and went ahead of it; a score equal to last place gets -1, while 301
        // beats both 300s and gets index 1.
        assertEquals(-1, call(rm(), "findSlot", true, (byte) 0, 300));
        assertEquals(1, call(rm(), "findSlot", true, (byte) 0, 301));
        String table = (String) call(rm(), "formatScores", true);
        assertTrue(table.startsWith("\\lAAA \\r500\n\\lCCC \\r300\n"));
        // In the per-level table findSlot returns the level's slot, 12, for a score equal to the
        // stored 700, and -1 for one lower.
        call(rm(), "insertScore", false, 700, (byte) 1, (byte) 12, "DDD");
        assertEquals(12, call(rm(), "findSlot", false, (byte) 12, 700));
        assertEquals(-1, call(rm(), "findSlot", false, (byte) 12, 699));
        assertTrue(((String) call(rm(), "formatScores", false)).contains("Ring Road\n\\lDDD \\r700"));
        call(rm(), "openStore", "tsbase", (byte) 10, (byte) 20);
    }

    @Test
    public void eachCampaignHalfIsSavedAndLoadedApart() throws Exception {
        Object player = player();
        setSt("Player2", "coins", (byte) 2);
        setSt("Player2", "money", 321);
        // Saves at levels 4 and 13 keep their own coins and money; loadGame restores both levels,
        // and applyLevelStats picks the half of the current levelIndex.
        call(rm(), "saveGame", player, (byte) 4);
        setSt("Player2", "coins", (byte) 1);
        setSt("Player2", "money", 99);
        call(rm(), "saveGame", player, (byte) 13);
        assertEquals((byte) 0, call(rm(), "loadGame", player));
        assertEquals(4, ((byte[]) get(player, "savedLevels"))[0]);
        assertEquals(13, ((byte[]) get(player, "savedLevels"))[1]);
        setSt("LevelMap", "levelIndex", (byte) 4);
        call(canvas, "applyLevelStats");
        assertEquals(2, stNum("Player2", "coins"));
        assertEquals(321, stNum("Player2", "money"));
        setSt("LevelMap", "levelIndex", (byte) 13);
        call(canvas, "applyLevelStats");
        assertEquals(1, stNum("Player2", "coins"));
        assertEquals(99, stNum("Player2", "money"));
    }

    @Test
    public void levelsAndSpeedClassesOpenAsTheCampaignsGoOn() throws Exception {
        byte[] limits = (byte[]) get(player(), "reachedLevels");
        limits[0] = 5;
        limits[1] = 11;
        // With limits 5 and 11, one level past each limit opens (6 and 12) and the next stays
        // shut; canAfford opens class 2 at limit 11 and class 3 at 16.
        assertEquals(true, call(canvas, "canEnterLevel", (byte) 6));
        assertEquals(false, call(canvas, "canEnterLevel", (byte) 7));
        assertEquals(true, call(canvas, "canEnterLevel", (byte) 12));
        assertEquals(false, call(canvas, "canEnterLevel", (byte) 13));
        assertEquals(true, call(canvas, "canAfford", (byte) 2));
        assertEquals(false, call(canvas, "canAfford", (byte) 3));
        limits[1] = 16;
        assertEquals(true, call(canvas, "canAfford", (byte) 3));
        assertEquals(false, call(canvas, "canAfford", (byte) 4));
    }

    @Test
    public void theShopPricesAndCapsPerHalf() throws Exception {
        mainMenu();
        call(canvas, "startGame", (byte) 14, (byte) 26, true, true);
        Object player = player();
        byte[] power = (byte[]) get(player, "powerCounts");
        int[] prices = (int[]) get(player, "prices");
        setSt("LevelMap", "defaultLevel", (byte) 1);
        setSt("Player2", "money", 1000);
        power[0] = 1;
        power[1] = 2;
        power[2] = 4;
        call(canvas, "updateOptions");
        // In the first half only the first upgrade has a price, 140; -1 marks upgrades not
        // offered.
        assertArrayEquals(new int[] {140, -1, -1}, prices);
        assertSame(get(canvas, "keysBuy"), get(canvas, "softKeys"));
        setSt("LevelMap", "defaultLevel", (byte) 2);
        call(canvas, "updateOptions");
        assertEquals("the second half opens the third upgrade", 160, prices[1]);
        setSt("Player2", "money", 100);
        call(canvas, "updateOptions");
        // At 100 money every offered upgrade costs more than is held, so the buy key is disabled.
        assertSame("too dear", get(canvas, "keysBuyDisabled"), get(canvas, "softKeys"));
        setSt("LevelMap", "defaultLevel", (byte) 1);
    }

    @Test
    public void theNextLevelSkipsABonusLevelThatWasNotOpened() throws Exception {
        boolean[] visited = (boolean[]) st("LevelMap", "visitedFlags");
        visited[0] = false;
        setSt("LevelMap", "levelIndex", (byte) 3);
        // From level 3 the next is 5 while visitedFlags[0] is false, and 4 once it is true.
        call(canvas, "advanceLevel");
        assertEquals(5, stNum("LevelMap", "levelIndex"));
        visited[0] = true;
        setSt("LevelMap", "levelIndex", (byte) 3);
        call(canvas, "advanceLevel");
        assertEquals(4, stNum("LevelMap", "levelIndex"));
        visited[0] = false;
    }

    @Test
    public void theEndOfALevelLeadsToResultsOrTheContinueOffer() throws Exception {
        playLevel(2);
        setSt("Player2", "coins", (byte) 1);
        // selectMenuItem routes a level's end: 0 leads to the results, 1 with a coin to the
        // continue offer, and 1 without coins to the results with resumeFlag set.
        call(canvas, "selectMenuItem", (byte) 0);
        assertTrue("success", menuIs("menuBuyMain"));
        call(canvas, "selectMenuItem", (byte) 1);
        assertTrue("failure with a coin", menuIs("menuShop"));
        setSt("Player2", "coins", (byte) 0);
        call(canvas, "selectMenuItem", (byte) 1);
        assertTrue("failure without coins", menuIs("menuBuyMain"));
        assertEquals(true, get(canvas, "resumeFlag"));
        setSt("LevelMap", "levelIndex", (byte) 4);
        setSt("Player2", "coins", (byte) 1);
        int score = stNum("Player2", "score");
        // At levelIndex 4 a failure goes to the results with resumeFlag clear and no score change;
        // a success afterwards raises the score.
        call(canvas, "selectMenuItem", (byte) 4);
        assertTrue("a failed bonus level goes on", menuIs("menuBuyMain"));
        assertEquals(false, get(canvas, "resumeFlag"));
        assertEquals(score, stNum("Player2", "score"));
        call(canvas, "selectMenuItem", (byte) 0);
        assertTrue(stNum("Player2", "score") > score);
        // Leaves the canvas on the main menu for later tests.
        mainMenu();
    }
}
