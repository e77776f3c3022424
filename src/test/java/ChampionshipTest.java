/*
 * Drives a championship through the menus with key presses from Game, checking prize money,
 * points, standings and the saved record. Before each test, atTheRaceMenu sends the running game
 * back to the main menu, picks rider 0, clears any championship (round -1) and presses fire to
 * open the race menu. newChampionship then picks the second item and a difficulty, leaving round 0
 * on the track screen (90). The tests set RaceGame and RacePhysics statics directly to reach a
 * state, then Game.finish places the player ahead of or behind the others.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Nine rounds in track order, prize money and points by place, standings and abandoning */
public class ChampionshipTest {

    /**
     * Game.start launches the MIDlet only once per JVM, so state carries over between tests.
     * Resetting the rider and the round here keeps each test independent of the order they run in.
     */
    @Before
    public void atTheRaceMenu() throws Exception {
        Game.start();
        Game.menu();
        RaceGame.selectedRider = 0;
        RaceGame.championshipRound = -1;
        Game.action(Canvas.FIRE);
    }

    /** Campeonato, then the difficulty, to the first track */
    private static void newChampionship(int difficulty) throws Exception {
        // Screen 80 is the difficulty list, opened from the race menu's second item. Each DOWN
        // moves one item, so difficulty n takes n presses.
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(80, RaceGame.screenId);
        for (int i = 0; i < difficulty; i++) Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(difficulty, RaceGame.difficulty);
        assertEquals(0, RaceGame.championshipRound);
        assertEquals(90, RaceGame.screenId);
    }

    @Test
    public void aRoundPaysByPlaceScoresPointsAndResumesOnTheNextTrack() throws Exception {
        newChampionship(1);
        RaceGame.money = 0;
        Game.action(Canvas.FIRE);
        assertEquals(0, RaceGame.trackIndex);
        assertEquals(-1, RaceGame.betRider);
        // With true, the other six cars are held a lap back at distance 0 while the player crosses
        // the line.
        Game.finish(true);
        // first on difficulty 1: $100 twice; places 1 to 5 score 10, 8, 6, 4, 2
        assertEquals(200, RaceGame.money);
        // Points are indexed by car, not by place. Place 1 gives 12 - 2*1 = 10, place 5 gives 2,
        // and place 6 or 7 gives 0.
        for (int i = 0; i < 7; i++) {
            int place = RacePhysics.places[i];
            assertEquals(place <= 5 ? 12 - 2 * place : 0, RacePhysics.points[i]);
        }
        assertEquals(1, RaceGame.championshipRound);

        // ties go to the lower car
        RacePhysics.points[5] = RacePhysics.points[3] = 9;
        Game.action(Canvas.FIRE);
        assertEquals(200, RaceGame.screenId);
        // Car 0 leads with 10 points from the win. Cars 3 and 5 both have 9, which beats any 8, so
        // the standings begin 0, 3, 5.
        int[] standings = (int[]) Game.field(RaceGame.class, "SORT_OPPONENTS");
        assertArrayEquals(new int[]{0, 3, 5}, java.util.Arrays.copyOf(standings, 3));
        Game.action(Canvas.FIRE);
        assertEquals(50, RaceGame.screenId);
        // "Reanudar Camp." is picked
        Game.action(Canvas.FIRE);
        // Resuming opens the track of the current round, which is 1 after the first round.
        assertEquals(1, RaceGame.trackIndex);
        assertEquals(90, RaceGame.screenId);
    }

    @Test
    public void theLastRoundEndsWithThePrizeOfTheStandings() throws Exception {
        newChampionship(1);
        // Round 8 is the ninth and last, so finishing it ends the championship.
        RaceGame.championshipRound = 8;
        RacePhysics.points[0] = 30;
        RacePhysics.points[4] = 40;
        Game.press(-7);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(8, RaceGame.trackIndex);
        Game.action(Canvas.FIRE);
        // Money is cleared only after the race has started, so the checks below measure this race
        // and the final prize alone.
        RaceGame.money = 0;
        Game.finish(false);
        // last: no prize, no points
        assertEquals(0, RaceGame.money);
        assertEquals(30, RacePhysics.points[0]);
        Game.action(Canvas.FIRE);
        assertEquals(200, RaceGame.screenId);
        Game.action(Canvas.FIRE);
        assertEquals(210, RaceGame.screenId);
        // second in the standings: $200 twice
        assertEquals(1, Game.field(RaceGame.class, "championshipPlace"));
        assertEquals(400, RaceGame.money);
        assertEquals(-1, RaceGame.championshipRound);
        assertEquals("400", Game.saved()[0]);
        Game.action(Canvas.FIRE);
        assertEquals(10, RaceGame.screenId);
    }

    @Test
    public void abandoningTheRacePutsThePlayerLastAndTheMenuEndsIt() throws Exception {
        newChampionship(0);
        RacePhysics.points[2] = 6;
        Game.action(Canvas.FIRE);
        Game.press(-7);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(200, RaceGame.screenId);
        // Abandoning puts the player in place 7 with no points.
        assertEquals(7, RacePhysics.places[0]);
        assertEquals(0, RacePhysics.points[0]);
        // the leader of the standings is placed first, car 1 second
        assertEquals(16, RacePhysics.points[2]);
        assertEquals(8, RacePhysics.points[1]);
        assertEquals(1, RaceGame.championshipRound);

        // These points must be wiped when the menu ends the championship; the last saved field
        // then holds the round, -1.
        RacePhysics.points[0] = 12;
        Game.action(Canvas.FIRE);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(-1, RaceGame.championshipRound);
        assertEquals(0, RacePhysics.points[0]);
        assertEquals("-1", Game.saved()[Game.saved().length - 1]);
    }
}
