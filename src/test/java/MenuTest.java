/*
 * Checks the main menu and what leads to it: the intro reaching menu 10 with all 90 images loaded,
 * options toggling sound and resetting the save, the help pages, the about screen, the digit cheat
 * code and the sound resources. Each test starts at the main menu with its first item picked,
 * moves with Game.action or raw key codes through Game.press, and reads private fields of RaceGame
 * through Game.field.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Before;
import org.junit.Test;

/** Start-up, options, help, about, the cheat code and the sounds */
public class MenuTest {

    @Before
    public void atTheMainMenu() throws Exception {
        // The game starts only once per JVM, so menu() brings it back to the main menu wherever an
        // earlier test left it.
        Game.start();
        Game.menu();
    }

    @Test
    public void startUpLoadsEveryImageAndEndsAtTheMainMenu() throws Exception {
        assertEquals(10, RaceGame.screenId);
        // each step waits three seconds or more unless a key skips it
        assertTrue(Game.introMillis < 12000);
        assertEquals(90, ImageCache.loadIndex);
        for (int i = 0; i < 90; i++) {
            assertNotNull("image " + i, ImageCache.images[i]);
        }
        assertNull("splash freed", Game.field(RaceGame.class, "splashImage"));
        assertNotNull(RaceGame.selectSound);
        assertNotNull(RaceGame.cancelSound);
    }

    @Test
    public void optionsToggleSoundAndResetStartsAfresh() throws Exception {
        // Saving 555 first proves that the reset overwrites the record with the starting 100.
        RaceGame.money = 555;
        RaceGame.saveGame();
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals("Opciones", Game.field(RaceGame.class, "screenTitle"));
        boolean sound = RaceGame.soundEnabled;
        // Each fire toggles sound, so the second press restores the setting for later tests.
        Game.action(Canvas.FIRE);
        assertEquals(!sound, RaceGame.soundEnabled);
        Game.action(Canvas.FIRE);
        assertEquals(sound, RaceGame.soundEnabled);

        // Reset restores $100 and no rider, rewrites the save, and returns to the main menu with
        // its second item (index 1) picked.
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(100, RaceGame.money);
        assertEquals(-1, RaceGame.selectedRider);
        assertEquals("100", Game.saved()[0]);
        assertEquals("Men\u00fa principal", Game.field(RaceGame.class, "screenTitle"));
        assertEquals(1, Game.field(RaceGame.class, "selectedIndex"));
    }

    @Test
    public void helpPagesWrapAndScroll() throws Exception {
        Game.action(Canvas.DOWN);
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(30, RaceGame.screenId);
        // -1 means no page is open yet.
        assertEquals(-1, Game.field(RaceGame.class, "tabIndex"));
        Game.action(Canvas.DOWN);
        Game.action(Canvas.FIRE);
        assertEquals(1, Game.field(RaceGame.class, "tabIndex"));
        // The tabs wrap: from 1, two LEFT presses go 0 then 3, and RIGHT from 3 goes to 0, as with
        // four pages.
        Game.action(Canvas.LEFT);
        Game.action(Canvas.LEFT);
        assertEquals(3, Game.field(RaceGame.class, "tabIndex"));
        Game.action(Canvas.RIGHT);
        assertEquals(0, Game.field(RaceGame.class, "tabIndex"));

        // the controls page is longer than the panel: holding down scrolls it
        Game.canvas.keyPressed(Game.canvas.getKeyCode(Canvas.DOWN));
        Game.frames(6);
        Game.canvas.keyReleased(Game.canvas.getKeyCode(Canvas.DOWN));
        assertTrue((Integer) Game.field(RaceGame.class, "listScroll") > 0);

        // -7 backs out one level at a time: from the page to the list with item 0 picked, then to
        // the main menu with help's item (index 2) picked.
        Game.press(-7);
        assertEquals(-1, Game.field(RaceGame.class, "tabIndex"));
        assertEquals(0, Game.field(RaceGame.class, "selectedIndex"));
        Game.press(-7);
        assertEquals(10, RaceGame.screenId);
        assertEquals(2, Game.field(RaceGame.class, "selectedIndex"));
    }

    @Test
    public void aboutShowsTheJarVersion() throws Exception {
        Game.action(Canvas.UP);
        Game.action(Canvas.UP);
        Game.action(Canvas.FIRE);
        assertEquals(190, RaceGame.screenId);
        assertEquals("1.0.0", Ducati.version);
        Game.press(-7);
        assertEquals(10, RaceGame.screenId);
    }

    @Test
    public void cheatCodeAddsTwoThousandOnlyWhenWhole() throws Exception {
        int money = RaceGame.money;
        // Game.press passes each char as its key code. The eight-digit run adds $2000 once.
        for (char key : "33329999".toCharArray()) {
            Game.press(key);
        }
        assertEquals(money + 2000, RaceGame.money);
        // This run is one 9 short and then broken by 1, so money must stay where it was.
        for (char key : "3332999".toCharArray()) {
            Game.press(key);
        }
        Game.press('1');
        assertEquals(money + 2000, RaceGame.money);
    }

    @Test
    public void soundResourcesAreWholeTonesAndATune() throws Exception {
        byte[] tone = RaceGame.readResource("/menu_select.ott");
        // The whole resource must be read, with as many bytes as a fresh stream reports available.
        assertEquals(RaceGame.class.getResourceAsStream("/menu_select.ott").available(), tone.length);
        assertNotNull(RaceGame.readResource("/menu_cancel.ott"));
        InputStream tune = RaceGame.class.getResourceAsStream("/racer1.mid");
        Sequence sequence = MidiSystem.getSequence(tune);
        // Every MIDI track ends with an end-of-track event, so more than one event means the tune
        // holds notes or other events.
        assertTrue(sequence.getTracks()[0].size() > 1);
    }
}
