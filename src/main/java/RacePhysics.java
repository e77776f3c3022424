/*
 * Holds the shared per-car state for seven cars in static arrays: slot 0 is the player and slots 1
 * to 6 are AI cars, with speed and lateral position in 16.16 fixed point. init builds the
 * perspective scale table and the racer order and restarts slot allocation; addCar then fills
 * slots in turn and rolls each car's gear thresholds. update drives the AI each tick through lane
 * choice from curvature and neighbours, gear and speed toward per-car thresholds, throttle set by
 * distance from the player, lap wrapping and place ranking. draw collects the cars near the
 * player, sorts them far to near, and draws AI sprites scaled by depth, passing the player's slot
 * to PlayerCar.draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RacePhysics {

    public static int[]   positions = new int[7];
    public static int[]   distances = new int[7];
    public static int[]   speeds    = new int[7];
    /**
     * -1, 0 or +1 from the sign of the track curve under each AI car; it chooses the lane and the
     * sprite facing.
     */
    public static int[]   sides     = new int[7];
    public static int[]   points    = new int[7];
    /**
     * Race position: 1 plus the number of cars strictly ahead.
     */
    public static int[]   places    = new int[7];
    public static int[]   laps      = new int[7];
    public static int[]   gears     = new int[7];
    public static int[]   targetGears    = new int[7];
    /**
     * Slot 0 holds the selected rider, and the rest list the other indices in ascending order.
     */
    public static int[]   order     = new int[7];
    /**
     * Percent of speed that each AI car turns into distance, starting at 100.
     */
    private int[]   throttles  = new int[7];
    /**
     * Per-car speed targets for gears 0 to 5 in 16.16, each a levelPercents share of that car's
     * top speed.
     */
    public static int[][] thresholds = new int[7][6];
    /**
     * Scratch lists for draw holding car indices and their depth ahead of the view point; only the
     * first visibleCount entries are valid.
     */
    private int[]   sortedIndices = new int[7];
    private int[]   sortKeys      = new int[7];
    private static int       visibleCount;
    /**
     * Sprite scale per depth bucket of 32 track units, where 1023 means about 1:1 after the >> 10
     * in draw.
     */
    public static final int[] scaleTable = new int[128];
    private static final int[] levelPercents
        = {20, 40, 58, 74, 88, 100};

    /**
     * Anchor x and y pairs for the 24 AI car sprites: eight sizes, each with three facings.
     */
    private static final int[] spriteOffsets = {
        22, 35,  7, 38,  0, 35, 19, 32,  7, 34,  1, 32,
        16, 27,  5, 29,  1, 27, 12, 23,  5, 24,  1, 23,
        11, 19,  3, 20,  1, 19,  8, 14,  3, 15,  1, 14,
         6, 10,  2, 11,  0, 10,  4,  6,  1,  7,  0,  6
    };
    private final Image[] sprites = ImageCache.images;

    public RacePhysics() {
    }

    public final void draw(Graphics g, Landscape terrain, PlayerCar player) {
        // The view starts 64 units behind the player, wrapped into the lap; a car more than 512
        // units behind that point gets lapMask added, so a car that has wrapped past the line
        // compares correctly.
        int base = (distances[0] - 64) & Lookup.lapMask;
        visibleCount = 0;
        for (int i = 0; i < 7; i++) {
            int rel = distances[i] - base;
            if (rel < -512) rel += Lookup.lapMask;
            // only cars within the visible stretch of track are drawn
            if (rel > -512 && rel < 4096) {
                sortedIndices[visibleCount] = i;
                sortKeys[visibleCount] = rel;
                visibleCount++;
            }
        }
        sortByDepth();
        for (int i = 0; i < visibleCount; i++) {
            int pos     = sortKeys[i];
            // Cars behind the view point use depth 0 for scaling and are pushed lower on screen
            // instead.
            if (pos < 0) pos = 0;
            int racerIdx = sortedIndices[i];
            // On track index 8, Lookup.scrollRun is called at each car's depth before that car is
            // drawn and once with -100 after the last car, updating Landscape's run counters.
            if (RaceGame.trackIndex == 8) {
                Landscape.leftRunCount = Lookup.scrollRun(g, Landscape.leftRunCount,
                                                          Lookup.leftEdges, pos);
                Landscape.rightRunCount = Lookup.scrollRun(g, Landscape.rightRunCount,
                                                           Lookup.rightEdges, pos);
            }
            if (racerIdx == 0) {
                player.draw(g);
            } else {
                // Screen x is the scaled lateral position plus 128 plus the road column's x at
                // this depth; y is read 12 columns further on, capped at 127.
                int scale   = scaleTable[pos >> 5];
                int column  = (1023 - Lookup.curveTable[1023 - (pos >> 2)]) >> 3;
                int drawX   = (scale * (positions[racerIdx] >> 16) >> 10) + 128 + terrain.columnX[column];
                column += 12;
                if (column > 127) column = 127;
                int drawY   = terrain.columnY[column];
                // Sprite index combines eight 512-unit depth sizes with left, straight and right
                // facings, e.g. depth 1100 and side +1 give 2 * 3 + 2 = 8.
                int spriteIdx = (pos >> 9) * 3 + (sides[racerIdx] + 1);
                // e.g. a key of -256 lowers the sprite by 16 pixels.
                if (sortKeys[i] < 0) drawY -= sortKeys[i] >> 4;
                drawX = drawX - spriteOffsets[spriteIdx * 2];
                drawY = drawY - spriteOffsets[spriteIdx * 2 + 1];
                g.drawImage(sprites[43 + spriteIdx], drawX, drawY, 0);
            }
        }

        if (RaceGame.trackIndex == 8) {
            Landscape.leftRunCount = Lookup.scrollRun(g, Landscape.leftRunCount,
                                                      Lookup.leftEdges, -100);
            Landscape.rightRunCount = Lookup.scrollRun(g, Landscape.rightRunCount,
                                                       Lookup.rightEdges, -100);
        }
    }

    /**
     * Bubble sort, largest depth first, so farther cars are drawn before nearer ones cover them;
     * indices move with their keys.
     */
    private final void sortByDepth() {
        boolean sorted;
        do {
            sorted = true;
            for (int i = 0; i < visibleCount - 1; i++) {
                if (sortKeys[i] < sortKeys[i + 1]) {
                    int tmp = sortKeys[i];
                    sortKeys[i]     = sortKeys[i + 1];
                    sortKeys[i + 1] = tmp;
                    tmp = sortedIndices[i];
                    sortedIndices[i]     = sortedIndices[i + 1];
                    sortedIndices[i + 1] = tmp;
                    sorted = false;
                }
            }
        } while (!sorted);
    }

    public final void update() {
        // The player's total progress, used to measure each AI car's lead.
        int progress = distances[0] + Lookup.lapMask * laps[0];
        for (int i = 1; i < 7; i++) {
            if (RaceCanvas.raceOver) {
                // While raceOver is set, AI cars coast: speed decays by 1/16 each tick and snaps
                // to zero below 4.0.
                speeds[i] -= speeds[i] >> 4;
                if (speeds[i] < 262144) speeds[i] = 0;
                distances[i] += speeds[i] >> 16;
            } else {
                int curve = Lookup.curveLevel(distances[i]);
                if      (curve < 0) sides[i] = -1;
                else if (curve > 0) sides[i] = +1;
                else                sides[i] = 0;
                // The preferred lane is 60.0 toward the side of the curve, or the centre on a
                // straight.
                int targetPos = sides[i] * 60 << 16;
                // edgeMax and edgeMin start at -110.0 and 110.0. Each car within 256 units of
                // progress narrows them to 16.0 beside it: edgeMax from cars on the left, edgeMin
                // from cars on the right.
                int edgeMax   = -7208960;
                int edgeMin   = 7208960;
                for (int j = 0; j < 7; j++) {
                    if (j == i) continue;
                    int progDiff = (distances[j] + laps[j] * Lookup.lapMask)
                                 - (distances[i] + laps[i] * Lookup.lapMask);
                    if (progDiff < 256 && progDiff > -256) {
                        if (positions[i] - positions[j] < 0) {
                            if (edgeMin > positions[j] - 0x100000) {
                                edgeMin = positions[j] - 0x100000;
                            }
                        } else {
                            if (edgeMax < positions[j] + 0x100000) {
                                edgeMax = positions[j] + 0x100000;
                            }
                        }
                    }
                }
                // A target lying past the nearest blocking car in the direction of travel is
                // pulled back to the gap beside that car.
                if      (targetPos < positions[i] && targetPos < edgeMax) targetPos = edgeMax;
                else if (targetPos > positions[i] && targetPos > edgeMin) targetPos = edgeMin;
                // The car moves a quarter of the remaining gap; a positive step above 4096 becomes
                // a full 65536, and a negative step is floored at -65536.
                int posDiff = targetPos - positions[i];
                posDiff >>= 2;
                if      (posDiff >  4096)   posDiff = 65536;
                else if (posDiff < -65536)  posDiff = -65536;
                positions[i] += posDiff;
                int gear;
                // The target gear is the first whose threshold still exceeds speed by more than
                // 6.0, or 5 if none does; curves of level 5 or more cap it at 3, and level 3 or
                // more at 4.
                for (gear = 0; gear < 5
                     && thresholds[i][gear] - speeds[i] <= 393216; gear++) {}
                targetGears[i] = gear;
                int absCurve = Math.abs(curve);
                if      (absCurve >= 5 && targetGears[i] > 3) targetGears[i] = 3;
                else if (absCurve >= 3 && targetGears[i] > 4) targetGears[i] = 4;
                // Over the threshold, speed sheds a sixteenth of the excess. Under it, speed rises
                // by a thirty-second of the gap, clamped to 0.25 to 1.0, and only then does the
                // gear step one toward its target.
                int speedDiff = thresholds[i][gears[i]] - speeds[i];
                if (speedDiff < 0) {
                    speeds[i] += speedDiff >> 4;
                } else {
                    int accel = speedDiff >> 5;
                    if      (accel < 16384) accel = 16384;
                    else if (accel > 65536) accel = 65536;
                    speeds[i] += accel;
                    if      (targetGears[i] < gears[i]) gears[i]--;
                    else if (targetGears[i] > gears[i]) gears[i]++;
                }
                // Throttle follows the lead over the player. Far ahead it is capped at 80 or 90 by
                // difficulty, and far behind it climbs by 1 per tick up to 100. In between it
                // falls linearly, e.g. a lead of 2000 gives 90 on difficulty 0 and 95 on
                // difficulty 1; other difficulty values leave it unchanged.
                int leadDist = (distances[i] + Lookup.lapMask * laps[i]) - progress;
                if (leadDist > 5000) {
                    if      (RaceGame.difficulty == 0 && throttles[i] > 80) throttles[i] = 80;
                    else if (RaceGame.difficulty == 1 && throttles[i] > 90) throttles[i] = 90;
                } else if (leadDist < -1000 && throttles[i] < 100) {
                    throttles[i]++;
                } else if (leadDist >= -1000) {
                    int dist = leadDist + 1000;
                    if      (RaceGame.difficulty == 0) throttles[i] = 100 - dist / 300;
                    else if (RaceGame.difficulty == 1) throttles[i] = 100 - dist / 600;
                }
                // Bit 0x8000 flips every 32768 track units, so thresholds are re-rolled along the lap.
                int prevAngle = distances[i] & 0x8000;
                // Distance gain is speed scaled by the throttle percent, e.g. speed 100.0 at
                // throttle 90 adds 90 units.
                distances[i] += speeds[i] / 100 * throttles[i] >> 16;
                if (distances[i] > Lookup.lapMask) {
                    laps[i]++;
                    distances[i] &= Lookup.lapMask;
                }
                if ((distances[i] & 0x8000) != prevAngle) {
                    computeThresholds(i);
                }
            }
        }
        // Places are refreshed for all seven cars, including the player, on every update call,
        // even after the race ends.
        for (int i = 0; i < 7; i++) {
            updatePlace(i);
        }
    }

    /**
     * Each scaleTable entry samples every eighth curveTable row, maps it into the range 0 to 127,
     * and scales (140 - row) by 479349/65536, so row 0 gives 1023.
     */
    public final void init(RaceCanvas race) {
        int widthScale = 479349;
        int step = (scaleTable.length << 16) / 1023;
        for (int i = 0; i < scaleTable.length; i++) {
            int curveOffset = 1023 - Lookup.curveTable[1023 - i * 8];
            int row         = curveOffset * step >> 16;
            scaleTable[i]   = (140 - row) * widthScale >> 16;
        }
        buildOrder(RaceGame.selectedRider);
        // Slot allocation restarts here, so addCar calls made after init fill slots from 0; at
        // most seven fit.
        this.nextIndex = 0;
    }

    private int nextIndex;
    /**
     * Puts the next slot at the integer lateral offset pos with zero distance and speed, full
     * throttle and target gear 5, then rolls its thresholds.
     */
    public final void addCar(int pos) {
        positions[nextIndex] = pos << 16;
        distances[nextIndex] = 0;
        speeds[nextIndex]    = 0;
        sides[nextIndex]      = 0;
        laps[nextIndex]       = 0;
        places[nextIndex]     = 1;
        gears[nextIndex]      = 0;
        throttles[nextIndex] = 100;
        targetGears[nextIndex]   = 5;
        computeThresholds(nextIndex);
        nextIndex++;
    }

    /**
     * Cars with equal progress share a place, since only strictly greater progress counts.
     */
    public static final void updatePlace(int car) {
        int carProgress = distances[car] + Lookup.lapMask * laps[car];
        places[car] = 1;
        for (int j = 0; j < 7; j++) {
            if (j == car) continue;
            if (carProgress < distances[j] + Lookup.lapMask * laps[j]) {
                places[car]++;
            }
        }
    }

    /**
     * AI cars are grouped in pairs by slot: slots 1 and 2 get 95 to 102 percent of baseSpeed, 3
     * and 4 get 85 to 100, and 5 and 6 get 75 to 90. The car in slot racerCount - 1 drops one
     * group unless it is already in the first, and the percent is re-drawn at random on each call.
     * The player uses topSpeed, e.g. 200 gives 40.0 in gear 0 and 200.0 in gear 5.
     */
    public static void computeThresholds(int car) {
        int speed;
        if (car != 0) {
            speed = PlayerCar.baseSpeed << 16;
            int variant = car - 1 >> 1;
            if (car == RaceGame.racerCount - 1 && variant > 0) variant--;
            int pct;
            switch (variant) {
            case 0:  pct = (RaceCanvas.random.nextInt() & 0x7)  + 95; break;
            case 1:  pct = (RaceCanvas.random.nextInt() & 0xF)  + 85; break;
            default: pct = (RaceCanvas.random.nextInt() & 0xF)  + 75; break;
            }
            speed = speed / 100 * pct;
        } else {
            speed = PlayerCar.topSpeed << 16;
        }
        for (int lvl = 0; lvl < 6; lvl++) {
            thresholds[car][lvl] = speed / 100 * levelPercents[lvl];
        }
    }

    /**
     * e.g. rider 2 gives the order 2, 0, 1, 3, 4, 5, 6.
     */
    public static final void buildOrder(int rider) {
        order[0] = rider;
        for (int i = 1; i < 7; i++) {
            if (i - 1 < rider) {
                order[i] = i - 1;
            } else {
                order[i] = i;
            }
        }
    }
}
