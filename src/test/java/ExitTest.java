import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Leaving the game from the main menu; it ends the MIDlet, so it has a JVM of its own */
public class ExitTest {

    @Test
    public void exitAsksThenRunsTheCreditsSavesAndEnds() throws Exception {
        // Ending the MIDlet stops the shared game, so this runs in a JVM of its own.
        Game.start();
        Game.action(Canvas.UP);
        Game.action(Canvas.FIRE);
        assertEquals(220, RaceGame.screenId);
        // "No" is picked first
        Game.action(Canvas.FIRE);
        assertEquals(10, RaceGame.screenId);
        // After "No" the menu comes back on its exit item, index 4.
        assertEquals(4, Game.field(RaceGame.class, "selectedIndex"));

        Game.action(Canvas.FIRE);
        Game.action(Canvas.UP);
        RaceGame.money = 4321;
        Game.action(Canvas.FIRE);
        assertEquals(1100, RaceGame.screenId);
        assertTrue(Ducati.running);
        // The credits run until the MIDlet ends, giving up after 200 frames.
        Game.await(() -> !Ducati.running, 200);
        // Gives the save time to land before the record store is read.
        Game.frames(10);
        assertEquals("4321", Game.saved()[0]);
    }
}
