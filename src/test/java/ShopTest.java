/*
 * Drives the shop through key actions and checks money, part levels, damage and speeds. Before
 * each test a new game is loaded and rider 0 is set, so fire on the menu skips the rider select,
 * and up and fire reach the shop, screen 60. Fire, the directions and the -7 soft key move between
 * parts (140), repairs (150) and bikes (110, confirmed on 120).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Parts with trade-in, repairs and the bike shop */
public class ShopTest {

    /**
     * RaceGame's private part-level array, read and changed in place by the tests.
     */
    private int[] levels;

    @Before
    public void inTheShopWithANewBike() throws Exception {
        Game.start();
        // a new game: the first bike, no parts, no damage
        RecordStore.deleteRecordStore("ducatiextreme");
        Game.call(RaceGame.class, "loadGame");
        RaceGame.selectedRider = 0;
        levels = (int[]) Game.field(RaceGame.class, "upgradeLevels");
        Game.menu();
        Game.action(Canvas.FIRE);
        Game.action(Canvas.UP);
        Game.action(Canvas.FIRE);
        assertEquals(60, RaceGame.screenId);
    }

    @Test
    public void partsTradeInTheOldPartLessItsDamage() throws Exception {
        Game.action(Canvas.FIRE);
        Game.action(Canvas.FIRE);
        assertEquals(140, RaceGame.screenId);
        RaceGame.money = 1000;
        int speed = PlayerCar.topSpeed;
        // the part owned is not bought again
        Game.action(Canvas.FIRE);
        assertEquals(1000, RaceGame.money);
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.FIRE);
        assertEquals(1, levels[0]);
        assertEquals(900, RaceGame.money);
        assertEquals(speed + 3, PlayerCar.topSpeed);

        // 20 units of damage take 20% off the $100 wheel
        PlayerCar.damage[0] = 20 << 16;
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.FIRE);
        assertEquals(2, levels[0]);
        // The level-1 wheel trades in at 100 less 20 percent, 80, against 125 for level 2: 900 +
        // 80 - 125 = 855, and the new part is undamaged.
        assertEquals(900 + 80 - 125, RaceGame.money);
        assertEquals(0, PlayerCar.damage[0]);
        assertEquals(speed + 6, PlayerCar.topSpeed);
        // The wheel level is saved at once, as the fifth field.
        assertEquals("2", Game.saved()[4]);

        // an engine the money and trade-in do not cover is refused
        Game.press(-7);
        Game.action(Canvas.UP);
        Game.action(Canvas.FIRE);
        // Engine level 1, levels[3], costs 200 with no old engine to trade in, so 199 is refused
        // and 200 buys it, leaving 0.
        RaceGame.money = 199;
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.FIRE);
        assertEquals(0, levels[3]);
        RaceGame.money = 200;
        Game.action(Canvas.FIRE);
        assertEquals(1, levels[3]);
        assertEquals(0, RaceGame.money);
        assertEquals(190 + 6, PlayerCar.baseSpeed);
    }

    @Test
    public void repairsCostADollarAUnitUpToFiveAPartOrAllAtOnce() throws Exception {
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(150, RaceGame.screenId);
        RaceGame.money = 100;
        int[] damage = PlayerCar.damage;
        damage[0] = 12 << 16;
        damage[1] = 3 << 16;
        damage[3] = 7 << 16;
        // Each fire on a part repairs at most 5 units at $1 each, so 12 becomes 7 for $5 while 3
        // units cost just $3.
        Game.action(Canvas.FIRE);
        assertEquals(95, RaceGame.money);
        assertEquals(7 << 16, damage[0]);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(92, RaceGame.money);
        assertEquals(0, damage[1]);

        // not enough money for the engine's five
        RaceGame.money = 4;
        Game.action(Canvas.DOWN);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        // With $4 the engine's 5 units are not repaired in part; nothing changes.
        assertEquals(7 << 16, damage[3]);

        RaceGame.money = 14;
        PlayerCar.topSpeed = 1;
        Game.action(Canvas.DOWN);
        // The last row repairs all that is left, 7 + 7 units for $14, and sets topSpeed back to
        // baseSpeed, lowered to 1 here to show that.
        Game.action(Canvas.FIRE);
        assertEquals(0, RaceGame.money);
        assertArrayEquals(new int[4], damage);
        assertEquals(PlayerCar.baseSpeed, PlayerCar.topSpeed);
    }

    @Test
    public void aBikeIsBoughtWithTheOldOneTradedInAndItsSpeedsFollow() throws Exception {
        levels[0] = 1;
        Game.set(RaceGame.class, "bikeValue", 100);
        Game.action(Canvas.UP);
        Game.action(Canvas.FIRE);
        assertEquals(110, RaceGame.screenId);
        RaceGame.money = 649;
        // With 100 of trade-in, 649 is one short for bike 1 and the screen stays.
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.FIRE);
        assertEquals(110, RaceGame.screenId);
        RaceGame.money = 650;
        Game.action(Canvas.FIRE);
        assertEquals(120, RaceGame.screenId);
        // Fire on screen 120 buys it: money drops to 0, part levels reset, and speeds become 210
        // and 90 with the player's thresholds recomputed at once.
        Game.action(Canvas.FIRE);
        assertEquals(1, Game.field(RaceGame.class, "bikeIndex"));
        assertEquals(0, RaceGame.money);
        assertEquals(0, levels[0]);
        assertEquals(210, PlayerCar.baseSpeed);
        assertEquals(90, PlayerCar.extraSpeed);
        assertEquals((210 << 16) / 100 * 100, RacePhysics.thresholds[0][5]);
        // The new bike index is saved as the third field, and the shop screen returns.
        assertEquals("1", Game.saved()[2]);
        assertEquals(60, RaceGame.screenId);
    }
}
