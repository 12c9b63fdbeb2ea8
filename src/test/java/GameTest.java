/*
 * Plays the game end to end by pressing keys, placing the car and editing live fields through the
 * harness, then checks menus, player fields and statics that the game updates on its own threads.
 * Each test starts from mainMenu, playLevel or campaignLevel because the one running MIDlet
 * carries state from test to test. Where an outcome needs the game's frames to run, the test waits
 * on a condition instead of asserting at once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job, played through the keys as a player does. */
public class GameTest extends GameHarness {
    @Test
    public void startsToTheMainMenu() throws Exception {
        mainMenu();
        assertTrue(menuIs("menuMain"));
        assertEquals("Campaign", text(-118));
        assertEquals(18, ((short[][][]) st("Sprite", "frameTable")).length);
    }

    @Test
    public void newCampaignWithTheSecondCarLoadsItsLevelAndSavesProgress() throws Exception {
        mainMenu();
        choose(-118);
        // The levels menu can appear first once a campaign has been played in this run, as at the
        // end of this test; its row -94 then leads on to menuSound.
        if (menuIs("menuLevels")) {
            choose(-94);
        }
        assertTrue(menuIs("menuSound"));
        press(DOWN);
        // RIGHT on the second row picks the second car, which the game starts at levelIndex 11;
        // the level then loads with player kind 6 and savedLevels[1] at 11.
        press(RIGHT);
        assertEquals(11, stNum("LevelMap", "levelIndex"));
        press(CENTRE);
        assertTrue(menuIs("menuConfirm"));
        press(SOFT_LEFT);
        waitFor("the level", () -> num(canvas, "state") == 0);
        assertEquals(6, num(player(), "kind"));
        assertEquals(11, ((byte[]) get(player(), "savedLevels"))[1]);
        // Back at the main menu, Campaign now opens menuLevels because progress was saved.
        mainMenu();
        choose(-118);
        assertTrue(menuIs("menuLevels"));
    }

    @Test
    public void drivingAcceleratesSteersBrakesReversesAndUsesFuel() throws Exception {
        playLevel(1);
        Object car = player();
        int y = num(car, "startY");
        int fuel = num(car, "fuel");
        drive(20, UP);
        // Forward driving shows as negative speed and falling startY; reversing later shows as
        // positive speed.
        assertTrue(num(car, "speed") < -200);
        assertTrue(num(car, "startY") < y - 50);
        assertTrue(num(car, "fuel") < fuel);
        drive(6, UP, LEFT);
        assertTrue("steered left", stNum("Player2", "heading") < 90);
        drive(8, UP, RIGHT);
        // Braking for 30 frames must end at exactly 0 rather than pass into reverse; only further
        // DOWN reverses.
        drive(30, DOWN);
        assertEquals(0, num(car, "speed"));
        drive(15, DOWN);
        assertTrue("reversing", num(car, "speed") > 0);
        drive(2, CENTRE);
        // With no nitro held, powerCounts[2] being 0, CENTRE leaves boostTimer at -1.
        assertEquals(-1, num(car, "boostTimer"));
        assertEquals(0, ((byte[]) get(car, "powerCounts"))[2]);
    }

    @Test
    public void nitroBoostsTheCar() throws Exception {
        playLevel(1);
        Object car = player();
        ((byte[]) get(car, "powerCounts"))[2] = 2;
        // With two nitro charges set just above, using one must leave 1, and CENTRE stays held so
        // the boost is read while active.
        drive(3, UP);
        call(canvas, "keyPressed", CENTRE);
        frames(2);
        assertTrue(num(car, "boostTimer") > 0);
        assertEquals(1, ((byte[]) get(car, "powerCounts"))[2]);
        call(canvas, "keyReleased", CENTRE);
    }

    @Test
    public void aWallStopsTheCar() throws Exception {
        playLevel(1);
        Object car = player();
        putCar(60, 1500);
        drive(25, UP, LEFT);
        assertTrue("the car stays off the houses", num(car, "startX") > 30);
    }

    @Test
    public void stationsRefuelAndRepairForMoney() throws Exception {
        playLevel(1);
        Object car = player();
        set(car, "fuel", 50000);
        putCar(250, 912);
        // Starting from 50000, the refuel is awaited up to 98000 before the car drives off and the
        // payment is checked.
        waitFor("fuel", () -> num(car, "fuel") >= 98000);
        drive(2, UP);
        frames(3);
        assertTrue("fuel is paid for", stNum("Player2", "money") < 100);
        int money = stNum("Player2", "money");
        set(car, "health", (short) 500);
        putCar(140, 558);
        waitFor("repair, with the traffic kept away", () -> {
            // Clears slots 1 to 10 on every poll, since fill's end index 11 is exclusive; slot 0,
            // which other tests treat as the opponent, is kept, and traffic spawning during the
            // wait is removed again.
            java.util.Arrays.fill((Object[]) st("LevelMap", "turrets"), 1, 11, null);
            return num(car, "health") >= 800;
        });
        drive(2, UP);
        frames(3);
        assertTrue("the repair is paid for", stNum("Player2", "money") < money);
    }

    @Test
    public void pickupsGiveNitroMoneyAndCoins() throws Exception {
        playLevel(1);
        Object car = player();
        int coins = stNum("Player2", "coins");
        putCar(132, 684);
        waitFor("nitro", () -> ((byte[]) get(car, "powerCounts"))[2] == 1);
        putCar(204, 584);
        waitFor("money", () -> stNum("Player2", "money") == 120);
        putCar(180, 714);
        waitFor("a coin", () -> stNum("Player2", "coins") == coins + 1);
    }

    @Test
    public void aPassengerIsPickedUpAndDelivered() throws Exception {
        playLevel(3);
        Object car = player();
        assertFalse(st("Player2", "reachedGoal") == Boolean.TRUE);
        putCar(140, 1018);
        // carriedItem set means the passenger is on board; null again means delivered, worth at
        // least 5000 points.
        waitFor("the passenger", () -> get(car, "carriedItem") != null);
        assertEquals(Boolean.TRUE, st("Player2", "reachedGoal"));
        int score = stNum("Player2", "score");
        putCar(245, 468);
        waitFor("the drop-off", () -> get(car, "carriedItem") == null);
        assertTrue(stNum("Player2", "score") >= score + 5000);
    }

    @Test
    public void trafficComesAndThePoliceChaseAndFine() throws Exception {
        playLevel(1);
        drive(60, UP);
        // Slots 1 on of turrets hold traffic: they are counted, then cleared so only the police
        // car is near.
        Object[] cars = (Object[]) st("LevelMap", "turrets");
        int traffic = 0;
        for (int i = 1; i < cars.length; i++) {
            traffic += cars[i] != null ? 1 : 0;
        }
        assertTrue("traffic spawned", traffic > 0);
        Object car = player();
        for (int i = 1; i < cars.length; i++) {
            cars[i] = null;
        }
        putCar(180, 1850);
        call(canvas, "keyPressed", UP);
        waitFor("top speed", () -> num(car, "speed") < -300);
        // The car's int fields are cast to short for createActor; the police car goes 12 units
        // behind, at larger y, since forward driving lowers y.
        Object police = call(type("EnemyAi"), "createActor", (byte) 3, (short) num(car, "startX"),
                (short) (num(car, "startY") + 12), (short) 90);
        cars[1] = police;
        frames(5);
        waitFor("the chase", () -> num(police, "aiState") == 2);
        call(canvas, "keyReleased", UP);
        int money = stNum("Player2", "money");
        call(canvas, "keyPressed", DOWN);
        waitFor("the stop", () -> num(car, "speed") >= 0);
        call(canvas, "keyReleased", DOWN);
        waitFor("the fine", () -> stNum("Player2", "money") < money);
    }

    @Test
    public void aFinishedLevelShowsResultsTextShopAndTheNextBriefing() throws Exception {
        campaignLevel(1);
        Object[] cars = (Object[]) st("LevelMap", "turrets");
        // Removes the opponent in slot 0 so it cannot finish first.
        cars[0] = null;
        setSt("Player2", "money", 1000);
        putCar(180, 150);
        drive(8, UP);
        // From y 150 eight frames forward end the level; the results lead by SOFT_LEFT to menuBuy
        // and then menuNameEntry, whose SOFT_LEFT buys an engine upgrade.
        waitFor("the results", () -> menuIs("menuBuyMain"));
        press(SOFT_LEFT);
        assertTrue(menuIs("menuBuy"));
        press(SOFT_LEFT);
        assertTrue(menuIs("menuNameEntry"));
        assertEquals(2, stNum("LevelMap", "levelIndex"));
        int money = stNum("Player2", "money");
        byte engine = ((byte[]) get(player(), "powerCounts"))[0];
        press(SOFT_LEFT);
        assertEquals(engine + 1, ((byte[]) get(player(), "powerCounts"))[0]);
        assertTrue(stNum("Player2", "money") < money);
        press(SOFT_RIGHT);
        assertTrue(menuIs("menuConfirm"));
    }

    @Test
    public void aFailedLevelOffersACoinThenEndsInTheNameEntry() throws Exception {
        campaignLevel(2);
        set(player(), "fuel", 0);
        // Empty fuel fails the level, and with coins left the continue offer comes first;
        // continuing spends a coin.
        waitFor("the continue offer", () -> menuIs("menuShop"));
        press(SOFT_LEFT);
        waitFor("the level again", () -> num(canvas, "state") == 0);
        assertEquals(2, stNum("Player2", "coins"));
        // With coins at 0 a second failure goes straight to the results, which lead to a Game over
        // text and then the name entry.
        setSt("Player2", "score", 1000000);
        setSt("Player2", "coins", (byte) 0);
        set(player(), "fuel", 0);
        waitFor("the results", () -> menuIs("menuBuyMain"));
        press(SOFT_LEFT);
        assertTrue(menuIs("menuHelp"));
        assertEquals("Game over", text(((byte[]) get(canvas, "menuHelp"))[0]));
        press(SOFT_LEFT);
        assertTrue(menuIs("menuCode"));
    }

    @Test
    public void thePauseMenuResumesAndRestarts() throws Exception {
        playLevel(1);
        // SOFT_LEFT during play opens the pause options; row -115 resumes.
        press(SOFT_LEFT);
        assertTrue(menuIs("menuOptions"));
        choose(-115);
        assertEquals(0, num(canvas, "state"));
        drive(10, UP);
        press(SOFT_RIGHT);
        // Row 30 restarts the level, putting the car back at startY 1860.
        choose(30);
        waitFor("the restart", () -> num(canvas, "state") == 0);
        assertEquals(1860, num(player(), "startY"));
        MIDletAccess platform = MIDletBridge.getMIDletAccess((MIDlet) game);
        // A platform pause must also land in the pause options; callSerially after startApp waits
        // until the display has served pending repaints before the menu is used.
        platform.pauseApp();
        assertTrue(menuIs("menuOptions"));
        platform.startApp();
        boolean[] shown = {false};
        ((Display) get(game, "display")).callSerially(() -> shown[0] = true);
        waitFor("the platform to show the game again", () -> shown[0]);
        choose(-115);
        call(canvas, "keyPressed", UP);
        // Play goes on once the car moves to a startY below 1860.
        waitFor("the game to run on", () -> num(player(), "startY") < 1860);
        call(canvas, "keyReleased", UP);
    }

    @Test
    public void singleLevelRefusesALockedLevelAndSpeedClass() throws Exception {
        mainMenu();
        choose(-117);
        assertTrue(menuIs("menuSettings"));
        byte[] limits = (byte[]) get(player(), "reachedLevels");
        // Limits of 1 and 11 lock level 3 and speed class 2, so both choices below must be
        // refused.
        limits[0] = 1;
        limits[1] = 11;
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, ((byte[]) get(canvas, "menuSettings"))[11]);
        // Soft keys switch to back-only while the chosen level is locked, and CENTRE then keeps
        // the settings menu.
        assertSame(get(canvas, "keysBackOnly"), get(canvas, "softKeys"));
        press(CENTRE);
        assertTrue("level 3 is locked", menuIs("menuSettings"));
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        assertSame("speed class 2 is locked", get(canvas, "keysBackOnly"), get(canvas, "softKeys"));
        press(CENTRE);
        assertTrue(menuIs("menuSettings"));
        press(LEFT);
        press(CENTRE);
        assertTrue(menuIs("menuConfirm"));
    }

    @Test
    public void soundSettingsAreKept() throws Exception {
        mainMenu();
        choose(-97);
        assertTrue(menuIs("menuPause"));
        boolean music = (Boolean) st("RecordManager", "musicOn");
        choose(-103);
        assertEquals(!music, st("RecordManager", "musicOn"));
        // Restores the static to the old value, then reopens the tsbase store; reading the toggled
        // value again shows the choice was stored. The last choose toggles it back for later
        // tests.
        setSt("RecordManager", "musicOn", music);
        call(type("RecordManager"), "openStore", "tsbase", (byte) 10, (byte) 20);
        assertEquals(!music, st("RecordManager", "musicOn"));
        choose(-103);
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        mainMenu();
        choose(-112);
        assertTrue(menuIs("menuScores"));
        press(SOFT_RIGHT);
        assertTrue(menuIs("menuMain"));
        choose(-113);
        assertTrue(menuIs("menuTitle"));
        assertTrue(text(-121).length() > 0);
    }

    @Test
    public void aSavedCampaignGoesOnAtItsLevel() throws Exception {
        campaignLevel(3);
        mainMenu();
        choose(-118);
        assertTrue(menuIs("menuLevels"));
        // Row -66 goes on with the saved campaign at level 3.
        choose(-66);
        assertTrue(menuIs("menuConfirm"));
        assertEquals(3, stNum("LevelMap", "levelIndex"));
    }

    @Test
    public void theNameEntryKeepsTheScoreInTheLevelsTableAcrossARestart() throws Exception {
        playLevel(5);
        setSt("Player2", "score", 4321);
        set(player(), "fuel", 0);
        waitFor("the results", () -> menuIs("menuBuyMain"));
        press(SOFT_LEFT);
        assertTrue(menuIs("menuCode"));
        waitFor("the letters", () -> num(canvas, "charCols") > 0);
        // CENTRE enters the first letter, RIGHT moves to the next, CENTRE enters it: the name
        // becomes AB.
        press(CENTRE);
        press(RIGHT);
        press(CENTRE);
        press(SOFT_RIGHT);
        assertTrue(menuIs("menuChoice"));
        call(type("RecordManager"), "openStore", "tsbase", (byte) 10, (byte) 20);
        // Reopening the store reloads the table; slot 4 belongs to level 5, one below the level
        // number.
        assertEquals("AB", ((String[]) st("RecordManager", "extraNames"))[4]);
        assertEquals(4321, ((int[]) st("RecordManager", "extraScores"))[4]);
    }

    @Test
    public void theOpponentFirstAtTheFinishBeatsThePlayer() throws Exception {
        playLevel(1);
        // Slot 0 of turrets is the opponent; moving it to y 90, past the y 150 where the player is
        // then placed, lets it finish first.
        Object opponent = ((Object[]) st("LevelMap", "turrets"))[0];
        set(opponent, "startY", 90);
        set(opponent, "worldY", 90 << 13);
        frames(3);
        putCar(180, 150);
        drive(8, UP);
        waitFor("the failure", () -> menuIs("menuBuyMain"));
        assertEquals(3, stNum("LevelMap", "lastLoaded"));
    }

    @Test
    public void theReverseLevelFailsWhenDrivingForwards() throws Exception {
        playLevel(4);
        // This level starts facing 270, and DOWN reverses toward lower startY; driving forward
        // afterwards must fail it with reason 7.
        assertEquals(270, stNum("Player2", "heading"));
        drive(10, DOWN);
        assertTrue("reversing up", num(player(), "startY") < 1860);
        call(canvas, "keyReleased", DOWN);
        drive(40, UP);
        waitFor("the failure", () -> num(canvas, "state") == 2);
        assertEquals(7, stNum("LevelMap", "lastLoaded"));
    }

    @Test
    public void theDriftLevelNeedsDriftPointsBeforeTheTimeIsUp() throws Exception {
        // 121 seconds wound onto the level's clock; the failure reason must be 8.
        assertEquals(8, reasonWhenTimeIsUp(8, 121));
    }

    @Test
    public void theDownhillLevelEndsAtTheBottom() throws Exception {
        playLevel(14);
        // The level starts near the top; the car placed at y 1700 facing 270 reaches the bottom.
        assertTrue(num(player(), "startY") < 200);
        putCar(180, 1700);
        set(player(), "currentAngle", (short) 270);
        drive(15, UP);
        waitFor("the finish", () -> menuIs("menuBuyMain"));
        assertEquals(0, stNum("LevelMap", "lastLoaded"));
    }

    @Test
    public void aTimedLevelFailsWhenTheTimeIsUp() throws Exception {
        assertEquals(4, reasonWhenTimeIsUp(6, 91));
    }
}
