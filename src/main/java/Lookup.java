import javax.microedition.lcdui.Graphics;

/**
 * Lookup - tables, track scripts and roadside drawing.
 * Holds the easing curve and the sine wave, the script of each track, the
 * per-race track settings and the run tables of track 8's pass.
 */
final class Lookup {

    /** Easing curve: 0 at index 0 rising to 1023, slow first and steep last */
    public static final short[] curveTable = new short[1024];
    /** Quarter sine wave, 1024 units a quarter turn, 1.0 = 1024 */
    private static final short[] quarterSine = new short[1025];

    static {
        for (int i = 0; i < 1024; i++) {
            // i = 1023 is exactly a quarter turn, so the table ends on 1023 and starts on 0. For
            // example, i = 512 is an eighth of a turn: 1023 * (1 - 0.7071) + 0.5 rounds to 300.
            curveTable[i] = (short) (1023 * (1 - Math.cos(i * Math.PI / 2046)) + 0.5);
        }
        for (int i = 0; i <= 1024; i++) {
            // There are 1025 entries so that index 1024 (sin = 1.0 = 1024) exists for sin(1024)
            // and sin(3072). For example, i = 512 gives 724.
            quarterSine[i] = (short) (1024 * Math.sin(i * Math.PI / 2048) + 0.5);
        }
    }

    /** A lap is lapMask + 1 track units, a power of two, so & lapMask wraps a position */
    public static int lapMask = 0x3FFFF;
    /** Laps in a race */
    public static int lapCount = 3;
    /** Barriers: bit 2 at +86, bit 1 at -86 */
    public static int barriers;
    /** True on a wet or changing track: curves push harder */
    public static boolean curveBoost;
    /** Index into RaceData.surfaceTypes for each track */
    public static final int[] trackWeather = {0, 1, 0, 0, 2, 0, 1, 2, 1};
    /** Track 8's pass: rock over a tunnel, then the side shades by edge shape, [2] the tunnel rim */
    public static final int[] palette = {0x6b5a48, 0x8c7a60, 0x5a4a3a, 0x9c8a70, 0x7a6850};
    /** Runs beside the road on track 8, six ints a run: x, y, width, height, edge shape, depth */
    public static final int[] leftEdges = new int[128 * 6];
    /**
     * Same layout as leftEdges: at most 128 runs of six ints.
     */
    public static final int[] rightEdges = new int[128 * 6];

    /**
     * Track scripts, four ints an entry: op, value, start, end. Op 1 is a curve
     * (value = slope, sign = direction), op 2 a ramp (value = rate), op 3 ends
     * the script. Entries are in order of start and lie inside the lap.
     */
    private static final int[][] scripts = {
        {   // Autostrada Milán: long fast bends
            1, 2, 16384, 40960,      2, -6, 32768, 57344,     1, -3, 57344, 81920,
            1, 5, 98304, 114688,     2, 8, 106496, 131072,    1, -2, 139264, 172032,
            1, 3, 188416, 212992,    1, -5, 221184, 237568,   3
        },
        {   // Piedmont: hills and twisting bends
            1, -3, 12288, 28672,     2, -10, 20480, 45056,    1, 4, 36864, 53248,
            1, -6, 65536, 77824,     2, 10, 73728, 98304,     1, 3, 90112, 114688,
            1, 5, 126976, 139264,    2, -8, 139264, 163840,   1, -4, 151552, 172032,
            1, 2, 184320, 217088,    2, 6, 204800, 229376,    1, -5, 229376, 245760,   3
        },
        {   // Calabria: coast road, the sea on the right
            1, 3, 20480, 53248,      2, -8, 45056, 77824,     1, -4, 69632, 94208,
            1, 6, 110592, 126976,    1, -2, 143360, 192512,   2, 10, 155648, 188416,
            1, 4, 212992, 245760,    1, -5, 262144, 278528,   2, -6, 270336, 303104,
            1, 2, 294912, 344064,    1, -3, 360448, 393216,   2, 8, 376832, 409600,
            1, 5, 417792, 434176,    1, -6, 450560, 466944,   1, 3, 479232, 507904,   3
        },
        {   // Sicilia: short and sharp
            1, 5, 16384, 28672,      1, -5, 36864, 49152,     2, -12, 40960, 65536,
            1, 3, 61440, 86016,      1, -6, 98304, 110592,    2, 12, 106496, 135168,
            1, 6, 122880, 135168,    1, -2, 147456, 184320,   1, 4, 196608, 221184,
            1, -5, 233472, 249856,   3
        },
        {   // Veneto: flat, wide bends
            1, -2, 24576, 65536,     1, 3, 81920, 118784,     2, -4, 102400, 135168,
            1, -4, 135168, 163840,   1, 2, 180224, 221184,    1, -5, 229376, 245760,   3
        },
        {   // Sardinia: coast road, the sea on the left
            1, -3, 16384, 49152,     2, 6, 40960, 73728,      1, 4, 65536, 90112,
            1, -5, 102400, 118784,   1, 2, 135168, 184320,    2, -10, 163840, 196608,
            1, -6, 200704, 217088,   1, 3, 233472, 266240,    1, 5, 282624, 299008,
            2, 8, 290816, 323584,    1, -2, 315392, 364544,   1, 4, 380928, 405504,
            2, -6, 393216, 425984,   1, -4, 425984, 450560,   1, 6, 466944, 483328,   3
        },
        {   // Valle del Po: the river plain, gentle
            1, 2, 20480, 53248,      1, -3, 69632, 102400,    2, 4, 86016, 118784,
            1, 4, 118784, 143360,    1, -2, 163840, 204800,   1, 5, 217088, 233472,    3
        },
        {   // Autostrada Toscana: rolling hills
            1, -2, 12288, 45056,     2, -8, 28672, 57344,     1, 3, 61440, 94208,
            2, 10, 77824, 106496,    1, -5, 106496, 122880,   2, -6, 131072, 163840,
            1, 4, 139264, 163840,    1, -3, 180224, 204800,   2, 8, 196608, 229376,
            1, 6, 221184, 237568,    3
        },
        {   // Centopassi: the pass, hairpins and tunnels
            1, 4, 14336, 30720,      1, -5, 40960, 57344,     2, -12, 45056, 77824,
            1, 6, 69632, 86016,      1, -3, 102400, 126976,   2, 12, 114688, 143360,
            1, 5, 135168, 151552,    1, -6, 167936, 184320,   1, 3, 196608, 229376,
            2, -10, 217088, 249856,  1, -5, 237568, 253952,   1, 6, 270336, 286720,
            1, -4, 299008, 323584,   2, 10, 311296, 344064,   1, 5, 335872, 352256,
            1, -6, 368640, 385024,   2, -8, 376832, 409600,   1, 2, 401408, 442368,
            1, -5, 454656, 471040,   1, 6, 483328, 499712,    3
        }
    };

    /** The script of a track, walked by Landscape */
    public static int[] trackData(int track) {
        // track must be 0 to 8, or the array access throws.
        return scripts[track];
    }

    /** Sine of a, 4096 units a turn, 1.0 = 1024 */
    public static int sin(int a) {
        // The mask also wraps negative angles, for example -1 to 4095.
        a &= 4095;
        // The quadrant is folded onto the quarter table, for example sin(3000) =
        // -quarterSine[952]. Each boundary falls into the lower branch, so 2048 reads
        // quarterSine[0] = 0.
        if (a <= 1024) return quarterSine[a];
        if (a <= 2048) return quarterSine[2048 - a];
        if (a <= 3072) return -quarterSine[a - 2048];
        return -quarterSine[4096 - a];
    }

    public static int cos(int a) {
        // If a + 1024 overflows it does no harm: 4096 divides 2^32, so the mask in sin still gives
        // the same angle.
        return sin(a + 1024);
    }

    /**
     * Per-race settings of the current track.
     */
    public void reset() {
        // Reads the track already chosen, so call this after RaceGame.trackIndex is set. It writes
        // only statics.
        int track = RaceGame.trackIndex;
        // Tracks 2, 5 and 8 are the 6 km ones.
        lapMask = (track == 2 || track == 5 || track == 8) ? 0x7FFFF : 0x3FFFF;
        // Barriers where the scene puts a surface or a wall beside the road.
        if (track == 2) barriers = 2;
        else if (track == 5) barriers = 1;
        else if (track == 8) barriers = 3;
        else barriers = 0;
        // Any surface other than index 0 turns the boost on, which is tracks 1, 4, 6, 7 and 8.
        curveBoost = trackWeather[track] != 0;
    }

    /**
     * Slope of the curve that holds track position pos, 0 on a straight.
     */
    public static int curveLevel(int pos) {
        // pos is compared as given, not masked, so it must already lie inside the lap.
        int[] script = scripts[RaceGame.trackIndex];
        for (int i = 0; script[i] != 3; i += 4) {
            // The start is inclusive and the end exclusive. Ramps are skipped, and if curves
            // overlap, the first in script order wins.
            if (script[i] == 1 && pos >= script[i + 2] && pos < script[i + 3]) {
                return script[i + 1];
            }
        }
        return 0;
    }

    /**
     * Index in the script of the curve that starts within the 4096 units ahead of the player,
     * or -1.
     */
    private static int curveAhead(int[] script) {
        for (int i = 0; script[i] != 3; i += 4) {
            // ahead is not wrapped at the lap end. A curve is only seen while its start lies
            // strictly ahead of the player within the same lap.
            int ahead = script[i + 2] - RacePhysics.distances[0];
            // Entries are in start order, so the first match is the nearest curve.
            if (script[i] == 1 && ahead > 0 && ahead < 4096) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the runs from index from up to count, farthest first, in a shade picked by their
     * edge shape.
     */
    public static void drawRuns(Graphics g, int count, int[] runs, int from) {
        // count and from are int offsets (multiples of 6), not run numbers. Walking down from the
        // last run means nearer runs paint over farther ones.
        for (int i = count - 6; i >= from; i -= 6) {
            // Edge shapes 0 to 3 select palette[1] to palette[4]. palette[0] is never chosen here.
            g.setColor(palette[1 + runs[i + 4]]);
            g.fillRect(runs[i], runs[i + 1], runs[i + 2], runs[i + 3]);
        }
    }

    /**
     * Draws the runs at the end of the table that lie deeper than depth, farthest first, and
     * returns the count left.
     */
    public static int scrollRun(Graphics g, int count, int[] runs, int depth) {
        int left = count;
        // runs[left - 1] is the depth of the last run still kept. For example, count 18 with the
        // last two runs deeper gives left = 6, and ints 6 to 17 are drawn.
        while (left > 0 && runs[left - 1] > depth) {
            left -= 6;
        }
        drawRuns(g, count, runs, left);
        return left;
    }

    /**
     * A curve board beside the road where the next curve starts, its arrow the way the road
     * turns.
     */
    public void drawScenery(Graphics g, Landscape track) {
        int[] script = scripts[RaceGame.trackIndex];
        int i = curveAhead(script);
        if (i < 0) return;
        int slope = script[i + 1];
        // ahead < 4096, so column is 0 to 127.
        int column = (script[i + 2] - RacePhysics.distances[0]) >> 5;
        // Boards shrink with depth like the bikes; half the road is about 108 pixels near by.
        int scale = RacePhysics.scaleTable[column];
        // For example, scale 512 gives a board 14 by 9. The +2 and +1 keep it visible when scale
        // is 0.
        int w = (24 * scale >> 10) + 2;
        int h = (16 * scale >> 10) + 1;
        int x = track.columnX[column] + 128;
        int y = track.columnY[column];
        // on the outside of the bend
        if (slope > 0) x -= (108 * scale >> 10) + w;
        else           x += 108 * scale >> 10;
        g.setColor(64, 64, 64);
        // The post is centred under the board and runs from y - h down to y. It grows one pixel
        // wider for every 256 of scale.
        g.fillRect(x + (w >> 1), y - h, 1 + (scale >> 8), h);
        g.setColor(255, 255, 255);
        g.fillRect(x, y - 2 * h, w, h);
        g.setColor(194, 35, 35);
        // y - h - h/2 is the middle of the board, which spans y - 2h to y - h.
        drawArrow(g, x + (w >> 1), y - h - (h >> 1), w >> 2, slope);
    }

    /**
     * A blinking warning sign while a sharp curve starts ahead of the player.
     */
    public static void drawOverlay(Graphics g) {
        int[] script = scripts[RaceGame.trackIndex];
        int i = curveAhead(script);
        // Only curves of slope 5 or more warn. The sign is hidden while bit 8 of RaceCanvas.now is
        // set, which makes it blink.
        if (i < 0 || Math.abs(script[i + 1]) < 5 || (RaceCanvas.now & 0x100) != 0) return;
        g.setColor(0);
        // A 2-pixel black frame around the yellow panel (69 to 107, 108 to 130). Its centre is 88,
        // 119, where the arrow goes.
        g.fillRect(67, 106, 42, 26);
        g.setColor(255, 204, 0);
        g.fillRect(69, 108, 38, 22);
        g.setColor(0);
        drawArrow(g, 88, 119, 8, script[i + 1]);
    }

    /** An arrow centred on x, y, pointing the way of dir */
    private static void drawArrow(Graphics g, int x, int y, int size, int dir) {
        // dir 0 counts as a left arrow.
        int tip = dir > 0 ? size : -size;
        g.fillTriangle(x + tip, y, x, y - size, x, y + size);
        // The shaft is size wide on the side away from the tip: x - size to x for right, x to x +
        // size for left.
        g.fillRect(Math.min(x, x - tip), y - (size >> 1), size, size);
    }
}
