/*
 * Checks the first-start rider choice and the save round trip. Before each test the record store
 * is deleted and the private loadGame is called, so every test begins from a new game's defaults
 * at the menu. Game.saved returns the stored record as string fields, read here by position.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rider chosen on the first start, and the saved game */
public class SaveTest {

    @Before
    public void aNewGame() throws Exception {
        Game.start();
        RecordStore.deleteRecordStore("ducatiextreme");
        Game.call(RaceGame.class, "loadGame");
        Game.menu();
    }

    @Test
    public void theFirstStartAsksForTheRiderAndSavesTheChoice() throws Exception {
        assertEquals(-1, RaceGame.selectedRider);
        // With no saved record no rider is chosen yet, so fire on the menu opens the rider select,
        // screen 40.
        Game.action(Canvas.FIRE);
        assertEquals(40, RaceGame.screenId);
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        assertEquals(2, RaceGame.selectedRider);
        // Left from rider 2 three times wraps past 0 to 6, and the race order then puts the chosen
        // rider first and the rest in ascending order.
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        assertEquals(6, RaceGame.selectedRider);
        assertArrayEquals(new int[]{6, 0, 1, 2, 3, 4, 5}, RacePhysics.order);
        Game.action(Canvas.FIRE);
        assertEquals(50, RaceGame.screenId);
        // Confirming moves to screen 50 and stores the rider in the second field above its four
        // low bits.
        assertEquals(6, Integer.parseInt(Game.saved()[1]) >> 4);

        // leaving the rider select undoes the choice
        Game.menu();
        // Clearing the rider makes fire open the select again; the right soft key, -7, leaves it
        // for screen 10 without keeping a choice.
        RaceGame.selectedRider = -1;
        Game.action(Canvas.FIRE);
        Game.press(-7);
        assertEquals(10, RaceGame.screenId);
        assertEquals(-1, RaceGame.selectedRider);
    }

    @Test
    public void everythingSavedComesBack() throws Exception {
        // These private arrays are fetched once and checked after loading through the same
        // references, so loading has to fill them in place.
        int[] levels = (int[]) Game.field(RaceGame.class, "upgradeLevels");
        int[] raceTimes = (int[]) Game.field(RaceGame.class, "bestRaceTimes");
        RaceGame.money = 1234;
        RaceGame.soundEnabled = false;
        Game.set(RaceGame.class, "assistEnabled", true);
        RaceGame.difficulty = 2;
        RaceGame.selectedRider = 5;
        Game.set(RaceGame.class, "bikeIndex", 4);
        System.arraycopy(new int[]{1, 2, 1, 2}, 0, levels, 0, 4);
        // Damage is in 16.16 units, 3 and 5 here.
        System.arraycopy(new int[]{3 << 16, 0, 5 << 16, 0}, 0, PlayerCar.damage, 0, 4);
        RaceGame.bestLapTimes[8] = 61000;
        raceTimes[7] = 190000;
        RacePhysics.points[3] = 28;
        RacePhysics.speeds[6] = 251;
        RaceGame.championshipRound = 4;
        RaceGame.saveGame();

        // Every saved value is changed so that the load below has to bring each one back.
        RaceGame.money = 0;
        RaceGame.soundEnabled = true;
        Game.set(RaceGame.class, "assistEnabled", false);
        RaceGame.difficulty = 0;
        RaceGame.selectedRider = 0;
        Game.set(RaceGame.class, "bikeIndex", 0);
        java.util.Arrays.fill(levels, 0);
        java.util.Arrays.fill(PlayerCar.damage, 0);
        RaceGame.bestLapTimes[8] = 0;
        raceTimes[7] = 0;
        RacePhysics.points[3] = 0;
        RacePhysics.speeds[6] = 0;
        RaceGame.championshipRound = -1;

        Game.call(RaceGame.class, "loadGame");
        assertEquals(1234, RaceGame.money);
        assertFalse(RaceGame.soundEnabled);
        assertEquals(true, Game.field(RaceGame.class, "assistEnabled"));
        assertEquals(2, RaceGame.difficulty);
        assertEquals(5, RaceGame.selectedRider);
        assertEquals(4, Game.field(RaceGame.class, "bikeIndex"));
        assertArrayEquals(new int[]{1, 2, 1, 2}, levels);
        assertArrayEquals(new int[]{3 << 16, 0, 5 << 16, 0}, PlayerCar.damage);
        assertEquals(61000, RaceGame.bestLapTimes[8]);
        assertEquals(190000, raceTimes[7]);
        assertEquals(28, RacePhysics.points[3]);
        assertEquals(251, RacePhysics.speeds[6]);
        assertEquals(4, RaceGame.championshipRound);
        // the bike's value and speeds follow from the bike and its parts
        assertEquals(4000 + 1200 + 100 + 300 + 150, Game.field(RaceGame.class, "bikeValue"));
        assertEquals(275 + 3 + 5 + 4, PlayerCar.baseSpeed);
        assertEquals(140 + 20, PlayerCar.extraSpeed);
        assertEquals(16 + 1, PlayerCar.penalty);
        // Loading also puts rider 5 back at the head of the race order.
        assertEquals(5, RacePhysics.order[0]);

        // no rider yet, and a finished championship, come back as such
        RaceGame.selectedRider = -1;
        // Rider -1 survives a save, difficulty keeps its saved 2, and a round of 9 comes back as
        // -1.
        RaceGame.championshipRound = 9;
        RaceGame.saveGame();
        Game.call(RaceGame.class, "loadGame");
        assertEquals(-1, RaceGame.selectedRider);
        assertEquals(2, RaceGame.difficulty);
        assertEquals(-1, RaceGame.championshipRound);
    }
}
