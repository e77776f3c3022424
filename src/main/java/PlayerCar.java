/*
 * Simulates and draws the player's car, which is slot 0 in the RacePhysics arrays, using 16.16
 * fixed-point values for speed, lateral position and steering. tick reads the keys and eases
 * steering. It then moves the car sideways and resolves contacts with AI cars and track edges.
 * After that it sets speed from throttle and the current gear threshold, and advances distance,
 * damage and lap timing. Hitting an edge either slows the car or, above the gear-3 threshold,
 * starts a crash that draw animates and later resets. Damage totals feed updateTopSpeed, which
 * lowers topSpeed and rebuilds the player's thresholds; reset runs that recomputation and loads
 * the track's best lap before a race.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerCar {

    /**
     * Pairs of x and y anchor offsets, one pair per car frame from 0 to 19; draw subtracts them
     * from the car's screen centre and the 200-pixel baseline to place sprites[6 + frame].
     */
    private final int[]   spriteOffsets = {
        22, 35, 21, 36, 18, 37, 15, 38, 11, 38,  7, 38,
         5, 38,  3, 38,  1, 37,  1, 36,  0, 35, 12, 45,
        18, 46, 18, 38, 12, 24, 20, 24, 22, 33, 20, 34,
        11, 33,  9, 33
    };
    /**
     * Lateral velocity in 16.16, added to positions[0] each tick and eased toward plus or minus
     * 167936 while a direction key is held.
     */
    public int     steer;
    public int     slip;
    /**
     * Fraction of the current gear threshold in 16.16, where 65536 means the full threshold.
     */
    public static int   throttle;
    public static int   gear;
    public static int   topSpeed;
    /**
     * Crash animation state: airStart is the crash timestamp, airVelocity starts at the crash
     * speed and decays in draw, and airOffset and airAngle accumulate it to shift the tumbling
     * sprite.
     */
    boolean       airborne;
    long          airStart;
    int           airVelocity;
    int           airOffset;
    int           airAngle;
    private final int     baseOffset = 40;
    private boolean       drifting;
    /**
     * Remembers the last steering direction: it is set to -40 while left is held and 40 while
     * right is held, then steps one toward zero on each tick without steering; its sign gates
     * drift starts.
     */
    private int     swayTimer;
    private long    driftStart;
    public static long    lapStart;
    public static long    lapTime;
    public static long    bestLapTime;
    public static long    raceTime;
    /**
     * Four part damage values in 16.16, clamped to 63.0 at the end of each tick that is not after
     * the race.
     */
    public static final int[] damage = {0, 0, 0, 0};
    public static int baseSpeed;
    public static int extraSpeed;
    public static int penalty;

    Image[] sprites;

    public PlayerCar() {
        sprites = ImageCache.images;
    }
    /**
     * Clears steering and drift state for a new race, loads the stored best lap for the current
     * track, and recomputes topSpeed and the player's thresholds from the current damage.
     */
    public void reset() {
        drifting = false;
        steer         = 0;
        slip          = 0;
        throttle      = 0;
        gear          = -1;
        bestLapTime = RaceGame.bestLapTimes[RaceGame.trackIndex];
        airborne      = false;
        updateTopSpeed();
    }

    public void tick(Landscape terrain) {
        if (RaceCanvas.raceOver) {
            // While raceOver is set, the player coasts the same way as AI cars, and steering
            // relaxes toward zero.
            RacePhysics.speeds[0] -= RacePhysics.speeds[0] >> 4;
            if (RacePhysics.speeds[0] < 262144) RacePhysics.speeds[0] = 0;
            RacePhysics.distances[0] += RacePhysics.speeds[0] >> 16;
            if (Math.abs(steer) < 2048) {
                steer = 0;
            } else {
                steer += (0 - steer) / 16;
            }
        } else if (airborne) {
            // While crashed, no input is read; speed only decays, and distance still advances in
            // the common step below.
            RacePhysics.speeds[0] -= RacePhysics.speeds[0] >> 4;
            if (RacePhysics.speeds[0] < 262144) RacePhysics.speeds[0] = 0;
        } else {
            // A fresh press of key bit 4 shifts up, at most to gear 5, and resets throttle so that
            // throttle times the new threshold reproduces the current speed, e.g. speed 50.0 under
            // a new threshold of 100.0 gives throttle 32768.
            if ((RaceCanvas.pressedKeys & 4) != 0 && RacePhysics.gears[0] < 5) {
                RacePhysics.gears[0]++;
                if (RacePhysics.speeds[0] >= RacePhysics.thresholds[0][RacePhysics.gears[0]]) {
                    throttle = 65536;
                } else {
                    throttle = RacePhysics.speeds[0] / (RacePhysics.thresholds[0][RacePhysics.gears[0]] >> 16);
                }
            } else if ((RaceCanvas.pressedKeys & 8) != 0 && RacePhysics.gears[0] > 0) {
                RacePhysics.gears[0]--;
            }
            // Holding left eases steer a sixteenth of the way toward -167936 on each tick.
            if ((RaceCanvas.keyState & 1) != 0) {
                steer += (-167936 - steer) / 16;
                // A fresh left press while swayTimer is still negative, meaning left was held
                // within the last 40 ticks, with steer past -111958 and speed above the gear-3
                // threshold, toggles drifting.
                if (swayTimer < 0 && (RaceCanvas.pressedKeys & 1) != 0
                    && steer < -111958
                    && RacePhysics.speeds[0] > RacePhysics.thresholds[0][3]) {
                    if (!drifting) {
                        drifting = true;
                        driftStart = RaceCanvas.now;
                    } else {
                        drifting = false;
                    }
                }
                swayTimer = -40;
            } else if ((RaceCanvas.keyState & 2) != 0) {
                steer += (167936 - steer) / 16;
                // Right can only start a drift, under the same press, steer and speed tests while
                // swayTimer is positive; if swayTimer is zero or negative, any drift ends.
                if (swayTimer > 0) {
                    if ((RaceCanvas.pressedKeys & 2) != 0
                        && steer > 111958
                        && RacePhysics.speeds[0] > RacePhysics.thresholds[0][3]
                        && !drifting) {
                        drifting = true;
                        driftStart = RaceCanvas.now;
                    }
                } else {
                    drifting = false;
                }
                swayTimer = 40;
            } else {
                // With no steering key, steer decays by a sixteenth per tick and snaps to zero
                // below 2048, swayTimer steps toward zero, and the drift ends.
                if (Math.abs(steer) < 2048) {
                    steer = 0;
                } else {
                    steer += (0 - steer) / 16;
                }
                if (swayTimer > 0) {
                    swayTimer--;
                } else if (swayTimer < 0) {
                    swayTimer++;
                }
                drifting = false;
            }
            // Lateral move for this tick; during a drift an extra eighth of steer is added, so the
            // car slides further sideways.
            RacePhysics.positions[0] += steer - slip / (topSpeed + extraSpeed);
            if (drifting) RacePhysics.positions[0] += steer >> 3;
            // Contacts with AI cars run before the edge tests, so a deflection from collide is
            // clamped in the same tick.
            collide();
            // Barrier edges sit at 86 units when Lookup.barriers flags them, otherwise at the track
            // edge of 128.
            if ((Lookup.barriers & 2) == 2 && RacePhysics.positions[0] >> 16 > 86) {
                bounce(86 << 16);
            } else if ((Lookup.barriers & 1) == 1 && RacePhysics.positions[0] >> 16 < -86) {
                bounce(-86 << 16);
            } else if (RacePhysics.positions[0] >> 16 < -128) {
                bounce(-128 << 16);
            } else if (RacePhysics.positions[0] >> 16 > 128) {
                bounce(128 << 16);
            } else {
                // Speed is recomputed only when no edge was hit; on a bounce tick, the speed that
                // bounce leaves stands.
                int speedDiff = RacePhysics.thresholds[0][RacePhysics.gears[0]] - RacePhysics.speeds[0];
                // Above the gear threshold, for example after a downshift or a damage update,
                // speed falls by a sixteenth of the excess per tick and throttle is held full.
                if (speedDiff < 0) {
                    RacePhysics.speeds[0] += speedDiff / 16;
                    throttle = 65536;
                } else {
                    // accelRate divides the throttle's remaining gap, so larger values build
                    // throttle more slowly: with penalty 0 in gear 2 it starts at 44, and it
                    // doubles for each consecutive lower gear whose threshold is still over 4.0
                    // above the speed.
                    int accelRate = (40 - penalty) + RacePhysics.gears[0] * 2;
                    int lowerGear = RacePhysics.gears[0] - 1;
                    // each lower gear still far above the current speed slows acceleration further
                    for (; lowerGear >= 0 && RacePhysics.thresholds[0][lowerGear] - RacePhysics.speeds[0] > 262144; lowerGear--) {
                        accelRate <<= 1;
                    }
                    throttle += (65536 - throttle) / accelRate;
                    // Steering cuts reachable speed, because twice |steer| is taken off the
                    // threshold before scaling by throttle; e.g. threshold 100.0, steer 0 and
                    // throttle 32768 give speed 50.0.
                    int steerLimit = Math.abs(steer) << 1;
                    RacePhysics.speeds[0] = throttle * (RacePhysics.thresholds[0][RacePhysics.gears[0]] - steerLimit >> 16);
                }
            }
        }
        if (!(RaceCanvas.raceOver)) {
            RacePhysics.distances[0] += RacePhysics.speeds[0] >> 16;
            // Each part takes damage with distance travelled; together they lower topSpeed through
            // updateTopSpeed, and each is capped at 63.
            damage[0] += RacePhysics.speeds[0] / 3 >> 16;
            damage[1] += RacePhysics.speeds[0] / 5 >> 16;
            damage[2] += RacePhysics.speeds[0] / 7 >> 16;
            damage[3] += RacePhysics.speeds[0] / 6 >> 16;
            // Passing lapMask completes a lap: distance wraps, the landscape restarts, and lap
            // timing uses wall-clock milliseconds.
            if (RacePhysics.distances[0] > Lookup.lapMask) {
                RacePhysics.laps[0]++;
                RacePhysics.distances[0] &= Lookup.lapMask;
                terrain.reset();
                long now = System.currentTimeMillis();
                lapTime = now - lapStart;
                // A bestLapTime of zero means no lap time has been recorded yet.
                if (bestLapTime == 0L || lapTime < bestLapTime) {
                    bestLapTime = lapTime;
                }
                lapStart = now;
                if (RacePhysics.laps[0] == Lookup.lapCount) {
                    // The final lap stops the race; raceTime then holds elapsed race time minus a
                    // 4-second lead-in.
                    raceTime = now - (RaceCanvas.raceStart + 4000L);
                    RaceCanvas.raceOver = true;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (damage[i] > 63 * 65536) damage[i] = 63 * 65536;
            }
        }
    }

    /**
     * Picks a frame from the crash, drift or steering state and draws it. It also advances the
     * crash animation, resets the car when the crash ends, and ends drifts after 4000 ms.
     */
    public void draw(Graphics g) {
        // Screen centre is 88 plus half the integer lateral position, e.g. position 40.0 gives x
        // 108.
        int centerX = 64 + 24 + (RacePhysics.positions[0] >> 17);
        int skidX   = -1;
        int frame;
        if (airborne) {
            // Crash frames advance every 128 ms; after frame 15, about 2048 ms, the car is reset
            // to a standstill at the track centre in gear 0.
            frame = (int)(RaceCanvas.now - airStart) >> 7;
            if (frame > 15) {
                airborne = false;
                steer = 0;
                slip  = 0;
                throttle = 0;
                RacePhysics.speeds[0]   = 0;
                RacePhysics.positions[0]     = 0;
                RacePhysics.gears[0]      = 0;
            }
            // From the fourth crash frame on, a tumbling sprite using frame 15 is drawn, shifted
            // by airOffset and raised by airAngle, and the body uses frame 14. airOffset moves
            // toward the track centre, and airVelocity decays by an eighth per draw.
            if (frame >= 3) {
                int k = 15;
                g.drawImage(sprites[6 + k],
                            centerX - spriteOffsets[k * 2] + (airOffset >> 21),
                            208 - spriteOffsets[k * 2 + 1] - 8 - (airAngle >> 22),
                            0);
                frame = 14;
                airAngle += airVelocity;
                if (RacePhysics.positions[0] > 0) airOffset -= airVelocity;
                else                airOffset += airVelocity;
                airVelocity -= airVelocity >> 3;
            } else {
                // The first three crash frames map to frames 11 to 13.
                frame += 11;
            }
        } else if (drifting) {
            // Drift frames are 16 for left and 18 for right; the next frame of each is its flicker
            // alternate.
            if (steer < 0) frame = 16;
            else           frame = 18;
            int driftMs = (int)(RaceCanvas.now - driftStart);
            // A drift longer than 4000 ms ends through bounce at the current position, which
            // either slows the car or, above the gear-3 threshold, crashes it.
            if (driftMs > 4000) {
                drifting = false;
                bounce(RacePhysics.positions[0]);
                frame = 11;
            } else if (driftMs < 512 || driftMs > 3000) {
                skidX = (driftMs & 384) >> 3;
                if (driftMs > 3000 && (driftMs & 64) == 0) frame++;
            }
        } else {
            // Steering frame runs from 0 to 10 with 5 centred: steer -167936 gives (-151552 >> 15)
            // + 5 = 0, and 167936 gives 10.
            frame = (steer + 16384 >> 15) + 5;
        }
        g.drawImage(sprites[6 + frame],
                    centerX - spriteOffsets[frame * 2],
                    208 - spriteOffsets[frame * 2 + 1] - 8,
                    0);
        if (skidX != -1) {
            // The skid is clipped to a 16-pixel strip under the car, then the clip is restored to
            // the full 176 by 208 screen.
            g.setClip(centerX - 8, 0, 16, 208);
            g.drawImage(sprites[84], centerX - skidX - 8, 193, 0);
            g.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Resolves hitting an edge at newPos. Below the gear-3 threshold the car is slowed, placed on
     * the edge and damaged in proportion to its speed; otherwise the crash animation starts.
     */
    private void bounce(int newPos) {
        if (RacePhysics.speeds[0] < RacePhysics.thresholds[0][3]) {
            slowDown(2);
            RacePhysics.positions[0] = newPos;
            // Only steering toward the edge is cancelled, so steering away keeps working at once.
            if      (newPos < 0 && steer < 0) steer = 0;
            else if (newPos > 0 && steer > 0) steer = 0;
            // Each bounce damages the parts, lowering effective top speed.
            damage[0] += RacePhysics.speeds[0] >> 16;
            damage[1] += RacePhysics.speeds[0] >> 16;
            damage[2] += RacePhysics.speeds[0] >> 17;
            damage[3] += RacePhysics.speeds[0] >> 17;
        } else {
            // too fast: the car crashes
            airborne    = true;
            airStart    = RaceCanvas.now;
            drifting    = false;
            airVelocity = RacePhysics.speeds[0];
            airOffset      = 0;
            airAngle      = 0;
            // A crash adds fixed damage to each part and recomputes the player's gear
            // thresholds.
            damage[0] += 2 * 655360 / 8;
            damage[1] += 229376;
            damage[2] += 3 * 655360 / 10;
            damage[3] += 2 * 655360 / 5;
            updateTopSpeed();
        }
    }

    /**
     * An AI car counts as touching when its total progress is within 128 units of the player's and
     * it is within 10.0 laterally. It then loses 32.0 of speed, down to a floor of 16.0. The
     * player's steer is reversed, halved and applied at once, or, if it was zero, replaced by a
     * random value from -32768 to 32767.
     */
    private void collide() {
        int playerProg = RacePhysics.distances[0] + RacePhysics.laps[0] * Lookup.lapMask;
        for (int j = 1; j < 7; j++) {
            int carProg = RacePhysics.distances[j] + RacePhysics.laps[j] * Lookup.lapMask;
            int progDiff = playerProg - carProg;
            if (progDiff < 128 && progDiff > -128
                && Math.abs(RacePhysics.positions[0] - RacePhysics.positions[j]) < 65536 * 10) {
                RacePhysics.speeds[j] -= 32 * 65536;
                if (RacePhysics.speeds[j] < 16 * 65536) RacePhysics.speeds[j] = 16 * 65536;
                if (steer != 0) {
                    steer  = 0 - steer / 2;
                    RacePhysics.positions[0] += steer;
                } else {
                    steer = (RaceCanvas.random.nextInt() & 65535) - 32768;
                }
            }
        }
    }

    /**
     * Removes amount whole speed units with a floor of 40.0, then drops the gear to the lowest one
     * whose threshold exceeds the new speed; if none does, the gear is unchanged.
     */
    private void slowDown(int amount) {
        RacePhysics.speeds[0] -= amount << 16;
        if (RacePhysics.speeds[0] < 2621440) RacePhysics.speeds[0] = 2621440;
        for (int lvl = 0; lvl < 6; lvl++) {
            if (RacePhysics.speeds[0] - RacePhysics.thresholds[0][lvl] < 0) {
                RacePhysics.gears[0] = lvl;
                break;
            }
        }
    }

    /**
     * Sums the four damage values and rebuilds car 0's thresholds from the new topSpeed; any speed
     * left above the current gear's new threshold then decays in tick.
     */
    public static void updateTopSpeed() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += damage[i];
        }
        // Each 8.0 of total damage removes one percent of base speed; for example a total of 40.0
        // gives 95 percent.
        topSpeed = baseSpeed * (100 - (total >> 19)) / 100;
        RacePhysics.computeThresholds(0);
    }

}
