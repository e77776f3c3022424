/*
 * Drives the race rules by writing state straight into static fields of RacePhysics, PlayerCar,
 * RaceGame and Lookup, then calling one rule and checking what it left behind. Game.start runs
 * once for the class, so all tests share that state, and those that change RaceGame.trackIndex put
 * it back to 0. Speeds and thresholds are 16.16 fixed point.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the race: places, speed bands, track scripts, run order and times */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void placesCountOnlyThoseStrictlyAheadSoTiesShare() {
        int[] distances = {100, 200, 200, 50, 0, 0, 0};
        int[] laps = {0, 0, 0, 1, 0, 0, 0};
        System.arraycopy(distances, 0, RacePhysics.distances, 0, 7);
        System.arraycopy(laps, 0, RacePhysics.laps, 0, 7);
        // Laps rank first, so car 3 leads with a distance of 50, cars 1 and 2 tie for 2nd with one
        // car ahead, car 0 has three ahead and is 4th, and the three cars at 0 share 5th.
        for (int i = 0; i < 7; i++) {
            RacePhysics.updatePlace(i);
        }
        assertArrayEquals(new int[]{4, 2, 2, 1, 5, 5, 5}, RacePhysics.places);
    }

    @Test
    public void racersRunInSpeedBandsAndTheLastIsMovedUpOne() {
        PlayerCar.baseSpeed = 200;
        PlayerCar.topSpeed = 180;
        int[] low = {0, 300, 300, 300, 300, 300, 300};
        int[] high = new int[7];
        // Other cars' tops vary from call to call, so 200 rounds keep each car's lowest and
        // highest; 300 and 0 are starting values that any result replaces.
        for (int n = 0; n < 200; n++) {
            RacePhysics.computeThresholds(0);
            for (int car = 1; car < 7; car++) {
                RacePhysics.computeThresholds(car);
                int top = RacePhysics.thresholds[car][5] >> 16;
                low[car] = Math.min(low[car], top);
                high[car] = Math.max(high[car], top);
            }
        }
        // The player's bands come from topSpeed, not baseSpeed: index 5 is 100 percent and index 0
        // is 20 percent of 180.
        assertEquals((180 << 16) / 100 * 100, RacePhysics.thresholds[0][5]);
        assertEquals((180 << 16) / 100 * 20, RacePhysics.thresholds[0][0]);
        // cars 1 and 2 at 95 to 102 percent, 3 and 4 at 85 to 100, 5 at 75 to 90, 6 as 3 and 4
        int[][] bands = {{190, 204}, {190, 204}, {170, 200}, {170, 200}, {150, 180}, {170, 200}};
        for (int car = 1; car < 7; car++) {
            // One under the floor is allowed for the fraction the shift drops, and the top must
            // land within 12 of the ceiling, so the band is used to its end.
            assertTrue("car " + car + " " + low[car], low[car] >= bands[car - 1][0] - 1);
            assertTrue("car " + car + " " + high[car], high[car] <= bands[car - 1][1]);
            assertTrue("car " + car + " " + high[car], high[car] > bands[car - 1][1] - 12);
        }
    }

    @Test
    public void theRoadBendsAsEachTrackScriptSaysLapAfterLap() throws Exception {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        PlayerCar bike = new PlayerCar();
        boolean pushed = false;
        RacePhysics.speeds[0] = 100 << 16;
        for (int track = 0; track < 9; track++) {
            RaceGame.trackIndex = track;
            new Lookup().reset();
            Landscape road = new Landscape();
            road.setupLevel(track);
            for (int lap = 0; lap < 2; lap++) {
                // Each lap is walked in strides of 1024 with the draw method that track uses,
                // which sets the private slope and the bike's slip checked below.
                for (int z = 0; z <= Lookup.lapMask; z += 1024) {
                    RacePhysics.distances[0] = z;
                    if (track == 8) road.drawScene(g, bike);
                    else if (track == 2) road.drawHillUp(g, bike);
                    else if (track == 5) road.drawHillDown(g, bike);
                    else road.drawPlainScene(g, bike);
                    int curve = Lookup.curveLevel(z);
                    if (curve != 0) {
                        assertEquals("track " + track + " at " + z, curve, Game.field(road, "slope"));
                        // the bend pushes the bike out of it
                        assertTrue(bike.slip * (long) curve >= 0);
                        pushed |= bike.slip != 0;
                    }
                }
                // past the last ramp none is read again
                assertEquals(2147418112, Game.field(road, "rampStart"));
                road.reset();
            }
        }
        assertTrue(pushed);
        RaceGame.trackIndex = 0;
    }

    @Test
    public void curveLevelIsTheSlopeOfTheCurveHoldingThePosition() {
        RaceGame.trackIndex = 3;
        new Lookup().reset();
        int[] script = Lookup.trackData(3);
        assertEquals(1, script[0]);
        // The script reads 1, then a slope, a first position and an end position that is
        // exclusive, so the slope holds up to script[3] - 1 but not at script[3] or at 0.
        assertEquals(script[1], Lookup.curveLevel(script[2]));
        assertEquals(script[1], Lookup.curveLevel(script[3] - 1));
        assertEquals(0, Lookup.curveLevel(script[3]));
        assertEquals(0, Lookup.curveLevel(0));
        assertEquals(0x3FFFF, Lookup.lapMask);
        assertEquals(0, Lookup.barriers);
        RaceGame.trackIndex = 0;
    }

    @Test
    public void sceneryRunsDeeperThanABikeAreDrawnBeforeIt() {
        Graphics g = Image.createImage(176, 208).getGraphics();
        int[] runs = {0, 100, 10, 20, 0, 10,   0, 80, 10, 10, 1, 200,   0, 60, 10, 5, 2, 900};
        // The data is three runs of six ints; at depth 100 the result, 6, is where the second run
        // begins, the same when the second argument is 6, and depth -100 gives 0.
        assertEquals(6, Lookup.scrollRun(g, 18, runs, 100));
        assertEquals(6, Lookup.scrollRun(g, 6, runs, 100));
        assertEquals(0, Lookup.scrollRun(g, 6, runs, -100));
    }

    @Test
    public void timesReadAsMinutesSecondsAndHundredths() {
        // 83456 ms is 1 min 23.456 s with the hundredths cut to 45; 5009 loses its 9 ms, and
        // minutes are neither padded nor capped.
        assertEquals("1:23:45", RaceCanvas.formatTime(83456));
        assertEquals("0:05:00", RaceCanvas.formatTime(5009));
        assertEquals("10:00:00", RaceCanvas.formatTime(600000));
    }
}
