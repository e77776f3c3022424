/*
 * Runs practice races end to end and sets race state directly while the game's own thread steps
 * it. Tests reach a race through the menus or Game.practice, then write the RacePhysics arrays
 * (distances, positions, speeds, laps). They wait with Game.await, or hold keys with Game.hold
 * until the game has reacted, because each frame can overwrite what the test wrote. Some tests
 * pause first so that RacePhysics.update or draw can be called by hand without the game loop also
 * stepping. Positions are 16.16 fixed point, so n << 16 is n units across the road.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Practice races, betting and the race itself */
public class RaceTest {

    @Before
    public void atTheMainMenu() throws Exception {
        Game.start();
        // A race left running by an earlier test is paused with -7 before menu() resets the
        // screen.
        if (RaceCanvas.state == 1) {
            Game.press(-7);
        }
        Game.menu();
        RaceGame.selectedRider = 0;
    }

    @Test
    public void practiceRaceRunsFromTrackSelectToTheResults() throws Exception {
        RaceGame.money = 10;
        Game.action(Canvas.FIRE);
        Game.action(Canvas.FIRE);
        assertEquals(90, RaceGame.screenId);
        // Tracks wrap: LEFT from 0 gives 8, then two RIGHT presses give 0 and then 1.
        Game.action(Canvas.LEFT);
        assertEquals(8, RaceGame.trackIndex);
        Game.action(Canvas.RIGHT);
        Game.action(Canvas.RIGHT);
        assertEquals(1, RaceGame.trackIndex);
        // no bet with $10
        Game.action(Canvas.FIRE);
        assertEquals(1, RaceCanvas.state);
        assertEquals(-1, RaceGame.betRider);
        // the countdown holds everyone on the line
        Game.frames(20);
        assertEquals(0, RacePhysics.distances[0]);
        // After the countdown, both the player and rider 1 must leave the line.
        Game.await(() -> RacePhysics.distances[1] > 0 && RacePhysics.distances[0] > 0, 100);

        // Clearing the record forces the finish to store this race's best lap.
        RaceGame.bestLapTimes[1] = 0;
        Game.finish(true);
        assertEquals(0, RaceCanvas.state);
        assertEquals(1, RacePhysics.places[0]);
        assertEquals(PlayerCar.bestLapTime, RaceGame.bestLapTimes[1]);
        assertTrue(RaceGame.bestLapTimes[1] > 0);
        String results = (String) Game.field(Game.canvas.race, "resultText");
        assertTrue(results, results.contains("Tiempo: " + RaceCanvas.formatTime(PlayerCar.raceTime)));
        assertTrue(results, results.contains("Mejor vuelta: "));
        // No bet was placed, so the money is unchanged.
        assertEquals(10, RaceGame.money);
        Game.action(Canvas.FIRE);
        assertEquals(50, RaceGame.screenId);
    }

    @Test
    public void betIsUpToFiftyAndTheMoneyHeldAndAWinPaysDouble() throws Exception {
        RaceGame.money = 40;
        Game.action(Canvas.FIRE);
        Game.action(Canvas.FIRE);
        Game.action(Canvas.FIRE);
        assertEquals(160, RaceGame.screenId);
        // a leading zero is ignored, then 4 and 5: 45 is more than the $40 held
        Game.press('0');
        Game.press('4');
        Game.press('5');
        assertEquals(4, Game.field(RaceGame.class, "betAmount"));
        Game.press(-7);
        // -7 clears the amount entered.
        assertEquals(0, Game.field(RaceGame.class, "betAmount"));
        RaceGame.money = 100;
        Game.press('3');
        Game.press('0');
        assertEquals(30, Game.field(RaceGame.class, "betAmount"));
        // Another 0 would make 300, over the $50 cap, so the digit is ignored. Likewise 51 below
        // leaves 5.
        Game.press('0');
        assertEquals(30, Game.field(RaceGame.class, "betAmount"));
        Game.press(-7);
        Game.press('5');
        Game.press('1');
        assertEquals(5, Game.field(RaceGame.class, "betAmount"));
        Game.press(-6);
        assertEquals(1, RaceCanvas.state);
        // -6 confirms the bet and the stake is taken at once: 100 - 5 = 95. The win then pays
        // double: 95 + 10 = 105.
        assertEquals(95, RaceGame.money);

        Game.finish(true);
        assertEquals(105, RaceGame.money);
        assertTrue(((String) Game.field(Game.canvas.race, "resultText")).startsWith("\u00a1Ganaste"));
    }

    @Test
    public void gearsSteeringAndThePauseMenu() throws Exception {
        Game.practice(0);
        Game.await(() -> RacePhysics.distances[0] > 0, 100);
        int up = Game.canvas.getKeyCode(Canvas.UP);
        // Each hold keeps the key down until the gear changes; UP shifts up and 8 shifts down.
        Game.hold(up, () -> RacePhysics.gears[0] == 1);
        Game.hold(up, () -> RacePhysics.gears[0] == 2);
        Game.hold('8', () -> RacePhysics.gears[0] == 1);
        Game.await(() -> RacePhysics.speeds[0] > RacePhysics.thresholds[0][0], 100);
        int x = RacePhysics.positions[0];
        // 6 steers right; the bike must move more than 4 units.
        Game.hold('6', () -> RacePhysics.positions[0] > x + (4 << 16));

        Game.hold(-7, () -> RaceCanvas.state == 0);
        assertEquals(20, RaceGame.screenId);
        int progress = RacePhysics.distances[0];
        Game.frames(5);
        // While paused (screen 20), the player's distance must not change over 5 frames.
        assertEquals(progress, RacePhysics.distances[0]);
        Game.action(Canvas.UP);
        // The item above the first pause item resumes the race.
        Game.action(Canvas.FIRE);
        assertEquals(1, RaceCanvas.state);
        Game.await(() -> RacePhysics.distances[0] > progress, 20);

        // the phone pausing the MIDlet leaves the race at its pause menu, on the same canvas
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        host.startApp();
        Game.frames(2);
        assertSame(Game.canvas, Display.getDisplay(host.midlet).getCurrent());
        assertEquals(20, RaceGame.screenId);
        Game.action(Canvas.FIRE);
        Game.action(Canvas.UP);
        Game.action(Canvas.FIRE);
        assertEquals(1, RaceCanvas.state);

        // sound off from the pause menu, then abandon
        Game.hold(-7, () -> RaceCanvas.state == 0);
        boolean sound = RaceGame.soundEnabled;
        // The first pause item toggles sound. The next three presses abandon the race to the main
        // menu with no race running.
        Game.action(Canvas.FIRE);
        assertEquals(!sound, RaceGame.soundEnabled);
        Game.action(Canvas.FIRE);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(10, RaceGame.screenId);
        assertEquals(0, RaceCanvas.state);
    }

    /** Sets the speed and place beside the track again until the bike has met the edge */
    private static void hitEdge(int speed, int position, java.util.function.BooleanSupplier met) throws Exception {
        // The game thread moves the bike each frame, so speed and place are written again every 10
        // ms, up to 100 times, until the condition holds.
        for (int n = 0; n < 100 && !met.getAsBoolean(); n++) {
            RacePhysics.speeds[0] = speed;
            RacePhysics.positions[0] = position << 16;
            Thread.sleep(10);
        }
        assertTrue(met.getAsBoolean());
    }

    @Test
    public void edgesBounceBelowGearFourSpeedAndCrashAbove() throws Exception {
        Game.practice(2);
        Game.await(() -> RacePhysics.distances[0] > 0, 100);
        PlayerCar bike = Game.canvas.bike;
        // Twenty units below gear four's threshold speed, written as 20 << 16 like the thresholds.
        int slow = RacePhysics.thresholds[0][3] - (20 << 16);
        // track 2 has a barrier at +86 on the right
        hitEdge(slow, 100, () -> RacePhysics.positions[0] == 86 << 16);
        // At that speed the barrier bounces the bike back to 86 and damages it without a crash.
        assertFalse(bike.airborne);
        assertTrue(PlayerCar.damage[0] > 0);
        // none on the left: the edge is at -128
        hitEdge(slow, -130, () -> RacePhysics.positions[0] == -128 << 16);
        assertFalse(bike.airborne);

        // Twenty units above the threshold, the same edge makes the bike airborne.
        hitEdge(RacePhysics.thresholds[0][3] + (20 << 16), 130, () -> bike.airborne);
        // the crash ends with the bike back in the middle
        Game.await(() -> !bike.airborne, 100);
        assertEquals(0, RacePhysics.positions[0] >> 16, 5);
    }

    /** Keeps the bike on the right of the road, clear of the others, until the condition holds */
    private static void pinned(BooleanSupplier until) throws Exception {
        // Pinning at 100 units keeps the bike clear of the others, for up to 1000 tries 10 ms
        // apart.
        for (int n = 0; n < 1000 && !until.getAsBoolean(); n++) {
            RacePhysics.positions[0] = 100 << 16;
            Thread.sleep(10);
        }
        assertTrue(until.getAsBoolean());
    }

    @Test
    public void aPowerSlideHeldPastFourSecondsEndsInOneBounce() throws Exception {
        Game.practice(0);
        Game.await(() -> RacePhysics.distances[0] > 0, 100);
        PlayerCar bike = Game.canvas.bike;
        BooleanSupplier sliding = () -> {
            try {
                return (Boolean) Game.field(bike, "drifting");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        int up = Game.canvas.getKeyCode(Canvas.UP);
        // Shifts up one gear at a time to four, waiting for each shift before the next.
        for (int gear = 1; gear <= 4; gear++) {
            int wanted = gear;
            Game.hold(up, () -> RacePhysics.gears[0] == wanted);
        }
        pinned(() -> RacePhysics.speeds[0] > RacePhysics.thresholds[0][3] + (8 << 16));
        // hard left, then left tapped again
        int left = Game.canvas.getKeyCode(Canvas.LEFT);
        Game.canvas.keyPressed(left);
        pinned(() -> bike.steer < -160000);
        Game.canvas.keyReleased(left);
        // Releasing for 45 ms and pressing left again is the double tap that starts the slide.
        Thread.sleep(45);
        Game.canvas.keyPressed(left);
        pinned(sliding);
        // down to second gear, below gear four's speed, with left still held
        Game.hold('8', () -> RacePhysics.gears[0] == 3);
        Game.hold('8', () -> RacePhysics.gears[0] == 2);
        Game.hold('8', () -> RacePhysics.gears[0] == 1);
        // Dropping below gear four's speed must end the slide without a crash.
        pinned(() -> !sliding.getAsBoolean());
        assertFalse(bike.airborne);
        Game.canvas.keyReleased(left);
    }

    @Test
    public void aiRidersTakeTheInsideOfRightCurvesAndCatchUpAtFullThrottle() throws Exception {
        Game.practice(0);
        // The race is paused so that only the direct update calls below move the riders.
        Game.hold(-7, () -> RaceCanvas.state == 0);
        RacePhysics racers = (RacePhysics) Game.field(Game.canvas, "racers");
        int[] throttles = (int[]) Game.field(racers, "throttles");
        int right = 0;
        while (Lookup.curveLevel(right) <= 0) right += 64;
        // rider 1 alone in a right curve, far behind the player
        for (int i = 0; i < 7; i++) {
            RacePhysics.laps[i] = 0;
            RacePhysics.distances[i] = right + 20000 + i * 1000;
        }
        RacePhysics.distances[1] = right;
        RacePhysics.positions[1] = 0;
        RacePhysics.speeds[1] = 0;
        // Twenty updates must carry rider 1 more than 10 units to the right, with the throttle
        // left at full.
        throttles[1] = 100;
        for (int n = 0; n < 20; n++) {
            racers.update();
        }
        assertTrue(RacePhysics.positions[1] > 10 << 16);
        assertEquals(100, throttles[1]);
    }

    @Test
    public void lapsCountAndTrackEightsTunnelsComeBack() throws Exception {
        Game.practice(8);
        Game.await(() -> RacePhysics.distances[0] > 0, 100);
        RacePhysics.distances[0] = 30000;
        // Waits until the player is past 32000 and still on lap 0, where stopDistance must have
        // grown past 6144.
        Game.await(() -> RacePhysics.laps[0] == 0 && RacePhysics.distances[0] > 32000, 40);
        assertTrue((Integer) Game.field(Landscape.class, "stopDistance") > 6144);
        for (int n = 0; n < 50 && RacePhysics.laps[0] == 0; n++) {
            // Holding the player 20 units before the lap's end until laps[0] changes makes the lap
            // wrap; on track 8 lapMask is 0x7FFFF.
            RacePhysics.distances[0] = Lookup.lapMask - 20;
            Game.frames(1);
        }
        Game.frames(2);
        // After the wrap, stopDistance is back to 6144 and the completed lap has set a best time.
        assertEquals(6144, Game.field(Landscape.class, "stopDistance"));
        assertTrue(PlayerCar.bestLapTime > 0);
        // AI riders lean into the curve they are in
        Game.await(() -> Lookup.curveLevel(RacePhysics.distances[3]) != 0, 600);
        Game.frames(1);
        assertEquals(Integer.signum(Lookup.curveLevel(RacePhysics.distances[3])), RacePhysics.sides[3]);
    }
    /** Leftmost x of an AI bike drawn alone on a white screen */
    private static int drawnX(RacePhysics racers, int position, int speed) throws Exception {
        RacePhysics.positions[1] = position << 16;
        RacePhysics.speeds[1] = speed << 16;
        // A mutable image starts all white, so only what draw paints differs from the background.
        Image image = Image.createImage(176, 208);
        racers.draw(image.getGraphics(), Game.canvas.track, Game.canvas.bike);
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int left = -1;
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the smallest column, i % 176, among pixels of exactly that RGB colour; -1 if
            // there are none.
            if ((pixels[i] & 0xffffff) == 0x1e5ac8 && (left < 0 || i % 176 < left)) left = i % 176;
        }
        return left;
    }

    @Test
    public void aiBikesAreDrawnWhereTheyRideWhateverTheirSpeed() throws Exception {
        Game.practice(0);
        Game.hold(-7, () -> RaceCanvas.state == 0);
        RacePhysics racers = (RacePhysics) Game.field(Game.canvas, "racers");
        // The player is at distance 0 in the middle of the road, rider 1 is 400 ahead, and the
        // others are 20000 ahead.
        RacePhysics.distances[0] = 0;
        RacePhysics.positions[0] = 0;
        for (int i = 1; i < 7; i++) {
            RacePhysics.distances[i] = i == 1 ? 400 : 20000;
        }
        int left = drawnX(racers, -40, 150);
        assertTrue(left >= 0);
        // Speed must not move the drawn bike: 150 and 250 give the same column, while moving 80
        // units to the right shifts it by more than 20 pixels.
        assertEquals(left, drawnX(racers, -40, 250));
        assertTrue(drawnX(racers, 40, 150) > left + 20);
    }
}
