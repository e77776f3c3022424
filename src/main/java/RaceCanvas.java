import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class RaceCanvas extends FullCanvas {

    // countdown strip: frame x offsets (0..20), then frame centring offsets (21..40)
    private final int[] countdownFrames = {0, 25, 50, 75, 95, 109, 135, 161, 187, 212, 226, 242, 258, 274, 290, 301, 356, 411, 463, 497, 518, 11, 11, 11, 6, 0, 11, 11, 11, 10, -1, 5, 5, 5, 5, 0, 25, 25, 22, 4, -8};

    private static int cheatIndex = 0;
    public static long raceStart;      //when the race starts, in milliseconds
    public static long now;            //current system time in ms
    public static int state;
    public static final Random random = new Random();

    private long pauseStart;        //when paused, this is set to the current system time
    private boolean paused = false;
    public static int keyState = 0;
    public static int prevKeyState = 0;
    public static int pressedKeys = 0;

    public static boolean raceOver = true;

    byte mode = 0;

    public static Graphics graphics;

    private static final int[] faceX = new int[7];
    private int frameSteps;
    public static int balance = 0;
    private boolean loaded = false;
    /**
     * references to main game components
     */
    final Landscape track = new Landscape();
    final ImageCache images = new ImageCache();
    private final RacePhysics racers = new RacePhysics();
    final RaceGame race = new RaceGame();
    PlayerCar bike = new PlayerCar();
    Lookup scenery = new Lookup();

    protected void showNotify() {

        if (!loaded) {
            try {
                state = 0;
                RaceGame.initGame();
                loaded = true;
            } catch (final Exception e) {
                return;
            }
        }
        Ducati.running = true;
    }

    protected void hideNotify() {
        if ((state == 1) && (!paused)) {
            race.waitingForKey = true;
            pause();
        }
    }

    public final void stop() {
        Ducati.running = false;
        images.clear();
        System.gc();
    }

    private void reset() {
        track.setupLevel(RaceGame.trackIndex);
        bike.reset();
        scenery.reset();
        racers.init(this);
        racers.addCar(0);       //always start first in the list

        // add six more racers around the player
        for (int i = -3; i <= 3; i++) {
            if (i != 0) {
                racers.addCar(i * 20);
            }
        }
        raceOver = false;
        clearKeys();
    }

    public void waitFrame() {
        final long startTime = System.currentTimeMillis();
        repaint(0, 0, 176, 208);
        try {
            Thread.sleep(40);      // play nice
        } catch (final Exception e) {
        }
        // Whole 33 ms physics steps that fit in the time since the repaint request, e.g. 75 ms
        // gives 2. Always at least 1 because of the 40 ms sleep.
        frameSteps = (int) ((System.currentTimeMillis() - startTime) / 33);   //33ms physics for each repaint
        // Capping at 4 stops a long stall from running a burst of physics steps in one paint.
        if (frameSteps > 4) {
            frameSteps = 4;
        }
    }

    public void paint(final Graphics graphics) {
        if (loaded) {
            render(graphics);
        }
    }

    private void render(final Graphics screen) {
        if (!loaded) {
            return;
        }
        graphics = screen;

        switch (state) {
            case 1:
                //loop if we have multiple frames to catch up:
                do {
                    now = System.currentTimeMillis();
                    pollKeys();
                    // The first 4000 ms after raceStart is the countdown; bikes and racers stay
                    // frozen until it ends.
                    if (now - raceStart >= 4000) {  // dont advance the game till countdown over
                        bike.tick(track);
                        racers.update();
                    }
                    frameSteps--;
                } while (frameSteps >= 0);

                //then just paint the current position change:
                if (RaceGame.trackIndex == 8) {
                    track.drawScene(screen, bike);
                } else {
                    if (RaceGame.trackIndex == 2) {
                        track.drawHillUp(screen, bike);
                    } else if (RaceGame.trackIndex == 5) {
                        track.drawHillDown(screen, bike);
                    } else {
                        track.drawPlainScene(screen, bike);
                    }

                    scenery.drawScenery(screen, track);
                }
                racers.draw(screen, track, bike);
                Lookup.drawOverlay(screen);
                drawHud(screen);
                

                if (now - raceStart < 4000) {
                    drawCountdown(screen, now - raceStart);
                }

                // After the last lap the race ends once the player's speed reads 0.
                if (raceOver && (RacePhysics.speeds[0] == 0)) {
                    race.finishRace();
                }
                break;

            case 0:
                now = System.currentTimeMillis();
                final int rc = race.render(screen, images);
                if (rc == 1) {
                    beginRace();
                } else if (rc == -1) {
                    Ducati.running = false;
                }
                break;
        }
    }

    private void drawCountdown(final Graphics g, final long t) {     //t in ms
        final Image timeImg = ImageCache.images[85];
        final int ms = (int) (t % 1000);
        if (ms < 800) {
            // Each second of countdown takes five strip frames. For the first 500 ms frame f is
            // held, then it steps every 75 ms. At ms 800 and later nothing is drawn.
            int f = (int) ((t / 1000) * 5);    //five frames per second of countdown
            if (ms >= 500) {
                // For example t = 1650 gives f = 5 + (150 / 75) = 7.
                f = f + ((ms - 500) / 75);
            }

            // Frame width is the gap to the next x offset. Since f is at most 19 for t under 4000,
            // f + 1 stays inside the 21 x offsets.
            final int imw = countdownFrames[f + 1] - countdownFrames[f];

            // The centring offset puts the frame around x = 88, mid-screen.
            final int x = 88 - countdownFrames[21 + f];
            // The clip shows only the current frame of the wide strip image. The draw below shifts
            // the strip left so that frame lands at x.
            g.setClip(x, 0, imw, 208);
            g.drawImage(timeImg, x - countdownFrames[f], 104, 0);
        }
    }

    private void beginRace() {
        reset();
        raceStart = System.currentTimeMillis();
        // The lap timer starts when the countdown ends, not when the race is created.
        PlayerCar.lapStart = raceStart + 4000;
        paused = false;
        state = 1;
        // The first paint runs two physics iterations, because the loop is a do-while.
        frameSteps = 1;
        resetFaces();
    }

    private void pollKeys() {
        // Only bits that are set now and were clear last poll. For example prev 0x21 and now 0x31
        // gives 0x10.
        pressedKeys = (prevKeyState & keyState) ^ keyState; //calculate which keys pressed since last frame
        prevKeyState = keyState;

        // pause only
        if ((pressedKeys & 0x10) != 0) {
            if (paused == false) {
                pause();
            } else {
                resume();
            }
        }
    }

    private void clearKeys() {
        // keyPressed can set 0x10 while paused. Clearing here stops that bit from pausing again on
        // the next poll.
        keyState = 0;      //clear any current keypresses including fake pause
        prevKeyState = 0;
        pressedKeys = 0;
    }

    private void pause() {
        state = 0;
        paused = true;
        // now is the time of the last frame, so the pause is measured in frame time.
        pauseStart = now;
        race.pauseGame();
    }

    public void resume() {
        paused = false;
        state = 1;
        final long pauseDuration = now - pauseStart;
        // Moving raceStart and lapStart forward by the pause length keeps the race clock and lap
        // clock from counting time spent paused.
        raceStart += pauseDuration;
        PlayerCar.lapStart += pauseDuration;
        clearKeys();
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -7) { //right soft key
            keyState |= 0x10;
        } else {
            if (keyCode == -6) { //left soft key
                keyState |= 0x20;
                // From here on the left soft key acts the same as FIRE (game action 8) for the
                // menu handler.
                keyCode = FIRE;   //treat as the FIRE game action from here on

            } else if (RaceGame.canBet() && (keyCode >= '0') && (keyCode <= '9')) {
                //digits go straight on to the bet entry
            } else {
                if (state == 0) {           //cheat code can only be entered outside the race
                    // cheatIndex only moves forward on a matching digit and resets on any other
                    // key. A full match adds 2000 to money and starts the match over.
                    if (keyCode == "33329999".charAt(cheatIndex)) {
                        cheatIndex++;
                        if (cheatIndex == "33329999".length()) {
                            cheatIndex = 0;
                            RaceGame.money += 2000;
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }
                // The game action replaces keyCode, so the menu handler gets actions rather than
                // raw codes when a mapping exists.
                final int code = getGameAction(keyCode);

                if (code != 0) {
                    keyCode = code;

                    if (code == FIRE) {
                        keyState |= 0x20;
                    } else if (code == UP) {
                        keyState |= 0x4;
                    } else if (code == DOWN) {
                        keyState |= 0x8;
                    } else if (code == LEFT) {
                        keyState |= 0x1;
                    } else if (code == RIGHT) {
                        keyState |= 0x2;
                    }
                }
            }
        }

        //keyCode may have been translated to the gameKey code first....
        if (state == 0) {   //outside the race, keys are forwarded to the menu handler
            race.handleKey(keyCode, this);
        }
        //now, this way, after presses, our keyState ends up with all flags matched to keys held

    }

    public void keyReleased(final int keyCode) {
        //first check for the softkeys
        if (keyCode == -7) { //right softkey resets the changes it made when pressed
            // Each mask clears exactly the one bit its key set in keyPressed.
            keyState &= 0xffef;
        } else if (keyCode == -6) {
            keyState &= 0xffdf; //left softkey clears the fire flag
        } else {
            //now look for keys = gamekey-options
            final int code = getGameAction(keyCode);
            if (code == UP) {
                keyState &= 0xfffb;
            } else if (code == DOWN) {
                keyState &= 0xfff7;
            } else if (code == LEFT) {
                keyState &= 0xfffe;
            } else if (code == RIGHT) {
                keyState &= 0xfffd;
            } else if (code == FIRE) {
                keyState &= 0xffdf;
            }
        }
    }

    public static String formatTime(final long t) {     //takes time IN MILLISECONDS and builds text display, eg: "3:23:45"
        final long minutes = t / 60000;
        final long seconds = (t % 60000) / 1000;
        // Hundredths of a second. For example 83456 ms gives "1:23:45".
        final long ms = (t % 1000) / 10;

        String ret = minutes + ":";

        if (seconds < 10) {
            ret += "0";
        }
        ret += seconds + ":";
        if (ms < 10) {
            ret += "0";
        }
        ret += ms;
        return ret;
    }

    /**
     * HUD overlay drawer: racer positions, speed, gear, lap info, lap times
     * and the speedometer needle.
     */
    private void drawHud(final Graphics graphics) {
        final Image[] images = ImageCache.images;

        graphics.drawImage(images[71], -6, 42, 0);
        graphics.drawImage(images[71], 109, 42, 0);
        graphics.drawImage(images[71], -6, 72, 0);
        graphics.drawImage(images[71], 109, 72, 0);

        graphics.drawImage(images[70], 88, 45, Graphics.TOP | Graphics.HCENTER);  //speedometer dial


        // faceX holds each face's x position in 16.16 fixed point. Slots start at x = 5 and are
        // 24 pixels apart.
        int slotX = 5 << 16;
        //slide each racer's face towards the slot of its current place
        for (int pl = 7; pl > 0; pl--) {
            for (int i = 6; i >= 0; i--) {
                if (pl == RacePhysics.places[i]) {
                    // Each frame a face moves a quarter of the way to its slot, capped at 4 pixels
                    // (262144 = 4 << 16).
                    final int dist = ((slotX - faceX[i]) >> 2);
                    if (dist > 262144) {
                        faceX[i] += 262144;
                    } else if (dist < -262144) {
                        faceX[i] -= 262144;
                    } else {
                        faceX[i] += dist;
                    }
                    slotX += (24 << 16);
                }
            }
        }

        // The player's highlight box and place label appear only when the player is not leading.
        // The leader's slot is the black box with "1st".
        if (RacePhysics.places[0] != 1) {
            graphics.setColor(194, 35, 35);
            graphics.drawRect((faceX[0] >> 16) - 1, 2, 23, 23);
            graphics.fillRect((faceX[0] >> 16) - 1, 26, 24, 11);
        }

        //black box at the top right
        graphics.setColor(0);
        graphics.fillRect(147, 2, 24, 35);

        //draw racer faces
        for (int i = 0; i < 7; i++) {
            graphics.drawImage(images[32 + RacePhysics.order[i]], faceX[i] >> 16, 3, 0);
        }

        graphics.setColor(64, 64, 64);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString("" + (RacePhysics.speeds[0] >> 16) + "km/h", 88, 84, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(255, 255, 255);
        graphics.drawString("TIEMPO", 35, 43, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("TPO. VUELTA", 141, 43, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("VUELTA", 35, 73, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("MEJOR VTA.", 141, 73, Graphics.TOP | Graphics.HCENTER);

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

        //draw this player's position, if not 1st:
        if (RacePhysics.places[0] != 1) {
            String text;
            switch (RacePhysics.places[0]) {
                case 1:
                    text = "1st";
                    break;
                case 2:
                    text = "2nd";
                    break;
                case 3:
                    text = "3rd";
                    break;
                default:
                    text = RacePhysics.places[0] + "th";
                    break;
            }
            graphics.drawString(text, (faceX[0] >> 16) + 11, 26, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.drawString("1st", 160, 26, Graphics.TOP | Graphics.HCENTER);


        graphics.setColor(64, 64, 64);

        if (now - raceStart > 4000) {
            // Time shown counts from the end of the countdown. The lap time counts from lapStart.
            graphics.drawString(formatTime(now - raceStart - 4000), 35, 58, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(formatTime(now - PlayerCar.lapStart), 141, 58, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(formatTime(0), 35, 58, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(formatTime(0), 141, 58, Graphics.TOP | Graphics.HCENTER);
        }

        // Once all laps are done, the lap counter stays at its total instead of showing one past
        // it.
        if (RacePhysics.laps[0] < Lookup.lapCount) {
            graphics.drawString("" + (RacePhysics.laps[0] + 1) + " de " + Lookup.lapCount, 35, 88, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString("" + Lookup.lapCount + " de " + Lookup.lapCount, 35, 88, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.drawString(formatTime(PlayerCar.bestLapTime), 141, 88, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(255, 255, 255);
        graphics.drawString(String.valueOf(RacePhysics.gears[0] + 1), 88, 68, Graphics.TOP | Graphics.HCENTER);

        // Needle angle is 546 plus throttle scaled by 2844 / 65536. The cos and sin results are
        // shifted right by 6 for the needle length around the dial centre (88, 64).
        final int ang = 546 + ((PlayerCar.throttle * 2844) >> 16);
        final int x = 88 - (Lookup.cos(ang) >> 6);
        final int y = 64 + (Lookup.sin(ang) >> 6);

        graphics.setColor(255, 255, 0);
        graphics.drawLine(88, 64, x, y);
    }

    private final void resetFaces() {
        // Every face starts at x = 77 (0x4d in 16.16), then slides out to its slot.
        for (int i = 0; i < faceX.length; i++) {
            faceX[i] = 0x4d0000;
        }
    }
}
