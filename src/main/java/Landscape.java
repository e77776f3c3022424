import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the road one scanline at a time, from the bottom of the screen
 * towards the horizon. Curves shift each scanline sideways and ramps change
 * the depth step between scanlines; both are driven by the track script and
 * eased with the curve table.
 * The x and y of each drawn depth column are stored in columnX / columnY.
 */
final class Landscape {

	private final int sampleCount = 64;

	public final int unitScale = 4096;

	/**
	 * Depth (16.16 fixed point) at which the scanline walk stops.
	 */
	private final int loopLimit = 268435456;

	/**
	 * Base depth step per scanline (16.16 fixed point).
	 */
	private final int loopStep = 4194304;

	private final int unitShift = 4096;

	/**
	 * Width of the roadside sprite.
	 */
	private final int tileWidth = 256;

	/**
	 * Direction of the current curve, read from the track script.
	 */
	private int slope = 0;

	//////////////////////////////////////////////////////////////////////
	// Landscape rendering and sampling
	//////////////////////////////////////////////////////////////////////

	private int scriptPos;//Read position for curve entries in the track script
	private int segStart;//Start position of the current curve
	private int segEnd;//End position of the current curve
	private int segLength;//Length of the current curve
	private static int stopDistance;//Position of the next stop area
	private static int stopDelta;//Length of the approach to the next stop area
	private static short stopIndex = 0;//Read position in stopTable

	private static int[] stopTable = {//Pairs of stop position and approach start, -1 ends the table
		6144, 12288, 24576, 36864,
		65536, 98304, 143360, 161792,
		262144, 291840, 393216, 488448, -1
	};

	private int dataPos;//Read position for ramp entries in the track script
	private int rampStart;//Start position of the current ramp
	private static int rampLength;//Length of the current ramp
	private static int rampRate;//Strength of the current ramp

	private int horizonY;//Top of the filled area drawn by the side-surface scenes
	private int edgeX;//x of the road edge on the current scanline
	private final int[] shiftTable;//Shift values for the roadside edge wave
	private int[] colorTable;//Sky table

	// ----------------------------------------------------------
	// Per-frame draw state
	// ----------------------------------------------------------
	private final static int[] variantOffsets = {0, 4, 2, 2, 4, 0, 4, 4, 2};//Road sprite offset per track

	public static int leftRunCount;//Left side work table counter
	public static int rightRunCount;//Right side work table counter

	private int scrollOffset;//Horizontal scroll of the sky image (x << 10)
	private int scrollWrap;//Scroll value at which the sky image wraps

	// ----------------------------------------------------------
	// Per-column screen coordinates
	// ----------------------------------------------------------
	public int[] columnX;//Work that holds the x coordinates of each segment
	public int[] columnY;//Work to hold the y coordinates of each segment

	Image[] sprites = ImageCache.images;//Local reference image array (image cache)

	private int[] script;

	/**
	 * Constructor.
	 */
	Landscape() {
		shiftTable = new int[]{17, 20, 18, 19, 18, 17, 18, 19};

		//Seven entries per track: sky image index, top RGB and bottom RGB of the sky gradient
		colorTable = new int[]{
			73, 165, 181, 206, 247, 231, 214,
			74, 165, 181, 206, 247, 231, 214,
			72, 90, 156, 214, 247, 231, 214,
			78, 247, 231, 214, 240, 64, 10,
			75, 204, 180, 147, 201, 122, 58,
			76, 231, 247, 247, 0, 120, 254,
			74, 165, 181, 206, 247, 231, 214,
			77, 231, 247, 247, 70, 70, 128,
			77, 231, 247, 247, 70, 70, 128
		};

		columnX = new int[128];//Work: Per-segment X coordinate
		columnY = new int[128];//Work: Per-segment y coordinate
		sprites = ImageCache.images;//Sprite image reference table
	}

	/**
	 * Sets up the landscape.
	 *
	 * @param scriptParam The script for the landscape
	 */
	public final void setupLevel(int scriptParam) {
		script = Lookup.trackData(scriptParam);
		reset();
		scrollOffset = 0;
		// The wrap width is the width of sprite 78 in x << 10 units, matching scrollOffset.
		scrollWrap = sprites[78].getWidth() << 10;
		edgeX = 96;
		horizonY = 143;
		resetStops();
	}

	/**
	 * Reset position to the start of track
	 */
	public void reset() {
		scriptPos = 0;
		advanceScript();
		dataPos = 0;
		readRamp();
		resetStops();
	}

	/**
	 * Advance the script to the next curve entry (type 1); type 3 wraps to the start.
	 */
	private final void advanceScript() {
		int op;
		// Loops until a type 1 entry is found, so a script with no type 1 entry never ends the
		// loop.
		do {
			op = this.script[this.scriptPos];
			if (op == 3) {
				//Return to the top
				this.scriptPos = -4;
			}
			if (op == 1) {
				this.segStart = this.script[this.scriptPos + 2];
				this.segEnd = this.script[this.scriptPos + 3];
				this.segLength = this.segEnd - this.segStart;
				this.slope = this.script[this.scriptPos + 1];
			}
			this.scriptPos += 4;
		} while (op != 1);
	}

	/**
	 * Advance the script to the next ramp entry (type 2); type 3 ends the ramps.
	 */
	private final void readRamp() {
		int op;
		do {
			op = this.script[this.dataPos];
			if (op == 3) {
				// A start this large is never reached, so no ramp is applied after the last one.
				this.rampStart = 2147418112;
				return;
			}
			if (op == 2) {
				this.rampStart = this.script[this.dataPos + 2];
				rampLength = this.script[this.dataPos + 3] - this.rampStart;
				// Scaled by 128 so that rampRate times a curve table entry lands in the range of
				// the 16.16 depth step.
				rampRate = this.script[this.dataPos + 1] << 7;
			}
			this.dataPos += 4;
		} while (op != 2);
	}

	/**
	 * Draw the sky gradient and the scrolling sky image above the given line.
	 *
	 * @param g Graphics.
	 * @param bottom Bottom of the sky image
	 */
	private final void drawBands(Graphics g, int bottom) {
		// scrollOffset holds x << 10, so shifting by 10 gives the pixel x of the sky image.
		final int index = (scrollOffset >> 10);
		int sky = RaceGame.trackIndex * 7;
		int j = colorTable[sky++];
		int r = colorTable[sky++] << 16;
		int g2 = colorTable[sky++] << 16;
		int b = colorTable[sky++] << 16;
		int r2 = colorTable[sky++] << 16;
		int g5 = colorTable[sky++] << 16;
		int b5 = colorTable[sky] << 16;
		// Colors are held in 16.16 so the tenth steps keep their fraction; for example going from
		// 165 to 247 adds 8.2 per band.
		int dr = (r2 - r) / 10;
		int dg = (g5 - g2) / 10;
		int db = (b5 - b) / 10;
		int steps = 0;
		// bottom of sky
		int y = bottom - sprites[j].getHeight();
		//Fill 16 pixel bands upwards, blending towards the second color over ten bands
		for (int band = y - 16; band > -16; band -= 16) {
			g.setColor(r >> 16, g2 >> 16, b >> 16);
			g.fillRect(0, band, 176, 16);

			if (steps < 10) {
				r += dr;
				g2 += dg;
				b += db;
				steps++;
			}
		}
		// Two copies of the sky image are drawn side by side so the wrap seam stays covered while
		// scrolling.
		if (index < 176) {
			g.drawImage(sprites[j], index, y, 0);
		}
		if (index > 0) {
			g.drawImage(sprites[j], index - sprites[j].getWidth(), y, 0);
		}
	}

	/**
	 * Draws the road with the track's roadside sprites.
	 */
	public void drawPlainScene(Graphics g, PlayerCar pc) {
		int dy = 207;//Current scanline
		int variant = variantOffsets[RaceGame.trackIndex];
		for (int n = 0; n < columnX.length; n++) {
			// 123456 is only a marker; restoreColumns later fills every column that still holds
			// it.
			columnY[n] = 123456;//Marks a column as not drawn
		}
		// The lateral position is shifted by 17, so moving the car sideways moves the road the
		// opposite way at half the 16.16 pixel rate.
		int left = -40 - (RacePhysics.positions[0] >> 17);
		// Spread so that at depth 4096 the road's left edge reaches the centered sprite position.
		int dxPerDepth = ((176 - sprites[0].getWidth()) / 2 - left << 16) / 4096;
		int depthFixed = 0;
		int stripePhase = RacePhysics.distances[0] >> 2 & 0xff;
		// The distance to the curve end is kept in quarter units so it can index the 1024-entry
		// curve table directly.
		int toSegEnd = segEnd - RacePhysics.distances[0] >> 2;
		short fade;
		if (toSegEnd > 0 && toSegEnd < 1024) {
			fade = Lookup.curveTable[toSegEnd];
		} else {
			fade = 0;
		}
		computeSlip(pc, fade);
		int x;
		do {
			int depth = depthFixed >> 16;
			// Each column covers 32 depth units, so the 128 columns span depths 0 to 4095.
			int column = depth >> 5;
			int pos = RacePhysics.distances[0] + depth;
			int xFixed = depth * dxPerDepth + (left << 16);
			int intoSeg = RacePhysics.distances[0] - this.segStart;
			if (intoSeg > 0) {
				// The last 4096 units of a curve use the fade factor, so the bend eases out and
				// does not stop abruptly.
				if (intoSeg <= this.segLength - 4096) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2]);
				} else if (intoSeg > this.segLength) {
					// Once the car has passed the curve end, the next curve is loaded in the
					// middle of the walk, and later scanlines use it.
					advanceScript();
				} else {
					//Curve fading out near its end
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2] * fade >> 10);
				}
			} else {
				// Before the curve starts, only scanlines beyond its start bend, which shows the
				// curve coming up ahead.
				int ahead = pos - this.segStart;
				if (ahead > 0) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[ahead >> 2]);
				}
			}
			x = xFixed >> 16;
			// Clipping to a single row lets the whole road sprite be drawn but shows only this
			// scanline.
			g.setClip(0, dy, 176, 1);
			columnX[column] = x;
			columnY[column] = dy;
			// Bit 7 of the curve value plus the phase chooses between the two stripe sprites,
			// which makes the stripes move with the car.
			int stripe = Lookup.curveTable[depth >> 2] + stripePhase >> 7 & 1;
			g.drawImage(sprites[variant + stripe], x, dy - (column >> 1), 0);
			if (x > 0) {
				g.drawImage(sprites[variant + stripe], x - tileWidth, dy - 63, 0);
			} else {
				// For x <= 0 the second copy goes to the right instead, keeping the roadside
				// covered over the 176 pixel width.
				x += tileWidth;
				if (x < 176) {
					g.drawImage(sprites[variant + stripe], x, dy - 63, 0);
				}
			}
			dy--;
			int intoRamp = pos - this.rampStart;
			int rise;
			if (intoRamp > 0) {
				// A ramp eases in over its first 4096 units, holds full strength, then eases out
				// over its last 4096.
				if (intoRamp >= 4096 && intoRamp <= rampLength - 4096) {
					rise = rampRate << 10;
				} else if (intoRamp < 4096) {
					rise = rampRate * Lookup.curveTable[intoRamp >> 2];
				} else if (intoRamp < rampLength) {
					rise = rampRate * Lookup.curveTable[rampLength - intoRamp >> 2];
				} else if (RacePhysics.distances[0] > rampLength + rampStart) {
					rise = 0;
					readRamp();
				} else {
					rise = 0;
				}
			} else {
				rise = 0;
			}
			// The base step of 64 in 16.16 reaches the limit of 4096 in 64 scanlines; a positive
			// rise shortens that count and a negative one lengthens it.
			depthFixed += rise + loopStep;
		} while (depthFixed < loopLimit);
		g.setClip(0, 0, 176, 208);
		drawBands(g, dy + 1);
		// The last depth and x are passed as starting values, but restoreColumns replaces them
		// with the first drawn column.
		restoreColumns(depthFixed, x);
	}

	/**
	 * Draws the road bordered on the right by a blue surface, with a shaded
	 * bank along the road edge.
	 */
	public void drawHillUp(Graphics g, PlayerCar pc) {
		int dy = 207;
		int[] edges = new int[128];//Road edge x per scanline
		g.setClip(0, 0, 176, 208);
		g.setColor(43, 100, 192);
		// horizonY grows by 12 on every frame and is then reset to the last scanline, so the blue
		// fill starts just below the previous horizon.
		horizonY += 12;
		g.fillRect(0, horizonY, 176, 208 - horizonY);
		drawBands(g, horizonY);
		for (int n = 0; n < columnX.length; n++) {
			columnY[n] = 123456;
		}
		int left = -40 - (RacePhysics.positions[0] >> 17);
		int dxPerDepth = ((176 - sprites[0].getWidth()) / 2 - left << 16) / 4096;
		int slant = 1568;
		int count = 0;
		int depthFixed = 0;
		int stripePhase = RacePhysics.distances[0] >> 2 & 0xff;
		int toSegEnd = segEnd - RacePhysics.distances[0] >> 2;
		short fade;
		if (toSegEnd > 0 && toSegEnd < 1024) {
			fade = Lookup.curveTable[toSegEnd];
		} else {
			fade = 0;
		}
		computeSlip(pc, fade);
		int x;
		do {
			int depth = depthFixed >> 16;
			int column = depth >> 5;
			int pos = RacePhysics.distances[0] + depth;
			int xFixed = depth * dxPerDepth + (left << 16);
			int intoSeg = RacePhysics.distances[0] - this.segStart;
			if (intoSeg > 0) {
				if (intoSeg <= this.segLength - 4096) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2]);
				} else if (intoSeg > this.segLength) {
					advanceScript();
				} else {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2] * fade >> 10);
				}
			} else {
				int ahead = pos - this.segStart;
				if (ahead > 0) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[ahead >> 2]);
				}
			}
			x = xFixed >> 16;
			// The edge narrows with depth, by about 1568/65536 pixels per depth unit, and follows
			// the curve shift x.
			edgeX = 236 - (depth * slant >> 16);
			edgeX += x;
			g.setClip(0, dy, edgeX, 1);
			edges[count++] = edgeX;
			int stripe = Lookup.curveTable[depth >> 2] + stripePhase >> 7 & 1;
			g.drawImage(sprites[0 + stripe], x, dy - (column >> 1), 0);
			columnX[column] = x;
			columnY[column] = dy;
			if (x > 0) {
				g.drawImage(sprites[0 + stripe], x - tileWidth, dy - 63, 0);
			}
			dy--;
			int intoRamp = pos - this.rampStart;
			int rise;
			if (intoRamp > 0) {
				if (intoRamp >= 4096 && intoRamp <= rampLength - 4096) {
					rise = rampRate << 10;
				} else if (intoRamp < 4096) {
					rise = rampRate * Lookup.curveTable[intoRamp >> 2];
				} else if (intoRamp < rampLength) {
					rise = rampRate * Lookup.curveTable[rampLength - intoRamp >> 2];
				} else if (RacePhysics.distances[0] > rampLength + rampStart) {
					rise = 0;
					readRamp();
				} else {
					rise = 0;
				}
			} else {
				rise = 0;
			}
			depthFixed += rise + loopStep;
		} while (depthFixed < loopLimit);
		g.setClip(0, 0, 176, 208);
		horizonY = dy;
		//Bank color, fading towards a darker shade column by column
		int red = 10223616;
		int green = 8519680;
		int blue = 5373952;
		count--;
		dy++;
		int run;
		do {
			edgeX--;
			// Walks back through the scanlines whose edge lies right of the current column, moving
			// dy down one row for each.
			for (; count > 0 && edges[count] > edgeX; count--) {
				dy++;
			}
			// run counts the scanlines whose edge sits within 2 pixels, which gives the height of
			// this bank column.
			for (run = 1; count - run >= 0 && edges[count - run] - edges[count] < 2; run++) {}
			g.setColor(red >> 16, green >> 16, blue >> 16);
			g.drawLine(edgeX, dy, edgeX, dy + run);
			// Each column closes 1/16 of the gap to the darker target color.
			red -= (red - 6422528) / 16;
			green -= (green - 5373952) / 16;
			blue -= (blue - 3407872) / 16;
		} while (run != 1 && edgeX >= 0);
		restoreColumns(depthFixed, x);
	}

	/**
	 * Draws the road bordered on the left by a blue surface, with a shaded
	 * bank along the road edge.
	 */
	public void drawHillDown(Graphics g, PlayerCar pc) {
		int dy = 207;
		int[] edges = new int[128];//Road edge x per scanline
		g.setClip(0, 0, 176, 208);
		g.setColor(43, 143, 255);
		horizonY += 8;
		g.fillRect(0, horizonY, 176, 208 - horizonY);
		drawBands(g, horizonY);
		for (int n = 0; n < columnX.length; n++) {
			columnY[n] = 123456;
		}
		int left = -40 - (RacePhysics.positions[0] >> 17);
		int dxPerDepth = ((176 - sprites[0].getWidth()) / 2 - left << 16) / 4096;
		int slant = 1568;
		int count = 0;
		int depthFixed = 0;
		int stripePhase = RacePhysics.distances[0] >> 2 & 0xff;
		int toSegEnd = segEnd - RacePhysics.distances[0] >> 2;
		short fade;
		if (toSegEnd > 0 && toSegEnd < 1024) {
			fade = Lookup.curveTable[toSegEnd];
		} else {
			fade = 0;
		}
		computeSlip(pc, fade);
		int x;
		do {
			int depth = depthFixed >> 16;
			int column = depth >> 5;
			int pos = RacePhysics.distances[0] + depth;
			int xFixed = depth * dxPerDepth + (left << 16);
			int intoSeg = RacePhysics.distances[0] - this.segStart;
			if (intoSeg > 0) {
				if (intoSeg <= this.segLength - 4096) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2]);
				} else if (intoSeg > this.segLength) {
					advanceScript();
				} else {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2] * fade >> 10);
				}
			} else {
				int ahead = pos - this.segStart;
				if (ahead > 0) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[ahead >> 2]);
				}
			}
			int roadX = xFixed >> 16;
			// On this side the edge moves right with depth, mirroring drawHillUp.
			edgeX = 20 + (depth * slant >> 16);
			edgeX += roadX;
			g.setClip(edgeX, dy, 176 - edgeX, 1);
			edges[count++] = edgeX;
			int stripe = Lookup.curveTable[depth >> 2] + stripePhase >> 7 & 1;
			g.drawImage(sprites[0 + stripe], roadX, dy - (column >> 1), 0);
			columnX[column] = roadX;
			columnY[column] = dy;
			x = roadX + tileWidth;
			if (x < 176) {
				g.drawImage(sprites[0 + stripe], x, dy - 63, 0);
			}
			dy--;
			int intoRamp = pos - this.rampStart;
			int rise;
			if (intoRamp > 0) {
				if (intoRamp >= 4096 && intoRamp <= rampLength - 4096) {
					rise = rampRate << 10;
				} else if (intoRamp < 4096) {
					rise = rampRate * Lookup.curveTable[intoRamp >> 2];
				} else if (intoRamp < rampLength) {
					rise = rampRate * Lookup.curveTable[rampLength - intoRamp >> 2];
				} else if (RacePhysics.distances[0] > rampLength + rampStart) {
					rise = 0;
					readRamp();
				} else {
					rise = 0;
				}
			} else {
				rise = 0;
			}
			depthFixed += rise + loopStep;
		} while (depthFixed < loopLimit);
		g.setClip(0, 0, 176, 208);
		horizonY = dy;
		//Bank color, fading towards a darker shade column by column
		int red = 10223616;
		int green = 8519680;
		int blue = 5373952;
		count--;
		dy++;
		int run;
		do {
			edgeX++;
			for (; count > 0 && edges[count] <= edgeX; count--) {
				dy++;
			}
			for (run = 1; count - run >= 0 && edges[count - run] - edges[count] >= 0; run++) {}
			// The bank stops at the first column that is a single scanline high.
			if (run == 1) {
				break;
			}
			g.setColor(red >> 16, green >> 16, blue >> 16);
			g.drawLine(edgeX, dy, edgeX, dy + run);
			red -= (red - 6422528) / 16;
			green -= (green - 5373952) / 16;
			blue -= (blue - 3407872) / 16;
		} while (run != 1);
		restoreColumns(depthFixed, x);
	}

	/**
	 * The primary route to draw the road: the road is clipped between two
	 * wavy edges and the uncovered side areas are recorded as runs, which are
	 * then drawn by Lookup. Near a stop position a stop area is drawn.
	 *
	 * @param g  Graphics
	 * @param pc PlayerCar
	 */
	public void drawScene(Graphics g, PlayerCar pc) {
		int dy = 207;
		int[] screenXLeftEdge = Lookup.leftEdges;//Runs left of the road
		int[] screenXRightEdge = Lookup.rightEdges;//Runs right of the road
		for (int n = 0; n < columnX.length; n++) {
			columnY[n] = 123456;
		}
		int left = -40 - (RacePhysics.positions[0] >> 17);
		int dxPerDepth = ((176 - sprites[0].getWidth()) / 2 - left << 16) / 4096;
		int slant = 1440;
		int depthFixed = 0;
		int stripePhase = RacePhysics.distances[0] >> 2 & 0xff;
		int toSegEnd = segEnd - RacePhysics.distances[0] >> 2;
		short fade;
		if (toSegEnd > 0 && toSegEnd < 1024) {
			fade = Lookup.curveTable[toSegEnd];
		} else {
			fade = 0;
		}
		leftRunCount = 0;
		rightRunCount = 0;
		computeSlip(pc, fade);
		int leftLimit = 0;
		int rightLimit = 176;
		// toStop becomes the depth at which the stop area starts; 10000 is beyond any depth, so no
		// stop is shown once it is passed.
		int toStop = stopDistance - RacePhysics.distances[0];
		if (toStop < stopDelta) {
			toStop = 4095 - (stopDelta - toStop);
			if (toStop < 0) {
				//Stop passed, move on to the next one
				loadStop();
				toStop = 10000;
			}
		}
		int stopY = 500;
		int x;
		do {
			int depth = depthFixed >> 16;
			int column = depth >> 5;
			int pos = RacePhysics.distances[0] + depth;
			int xFixed = depth * dxPerDepth + (left << 16);
			int intoSeg = RacePhysics.distances[0] - this.segStart;
			if (intoSeg > 0) {
				if (intoSeg <= this.segLength - 4096) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2]);
				} else if (intoSeg > this.segLength) {
					advanceScript();
				} else {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[depth >> 2] * fade >> 10);
				}
			} else {
				int ahead = pos - this.segStart;
				if (ahead > 0) {
					xFixed += (depth >> 2) * (slope * Lookup.curveTable[ahead >> 2]);
				}
			}
			x = xFixed >> 16;
			int edgePos = RacePhysics.distances[0] + depth;
			// Bits 9 to 11 of the position choose the shift, which gives the roadside edge its
			// wave.
			int shift = shiftTable[edgePos >> 9 & 7];
			int width = depth * slant >> 16;
			int inset;
			// Bit 9 decides whether the edge swings out or back, so the inset forms a zigzag every
			// 512 units.
			if ((edgePos & 0x200) == 0) {
				inset = width + (slant * (edgePos & 0x1ff) >> shift);
			} else {
				inset = width - (slant * (edgePos & 0x1ff) >> shift);
			}
			int rightEdge = x + 236 - inset;
			int leftEdge = inset + (x + 20);
			g.setClip(leftEdge, dy, rightEdge - leftEdge, 1);
			int stripe = Lookup.curveTable[depth >> 2] + stripePhase >> 7 & 1;
			g.drawImage(sprites[2 + stripe], x, dy - (column >> 1), 0);
			// lift shrinks with depth; at depth 0 the side run is 138 pixels tall.
			int lift = 4400 - depth >> 5;
			// A run is recorded only when the edge moves beyond the last recorded one, so the runs
			// never overlap.
			if (leftEdge > 0 && leftEdge > leftLimit) {
				if (stopY > dy - lift && toStop <= depth) {
					stopY = dy - lift;
				}
				//Run entry: x, y, width, height, edge shape, depth
				screenXLeftEdge[leftRunCount++] = leftLimit;
				screenXLeftEdge[leftRunCount++] = dy - lift;
				screenXLeftEdge[leftRunCount++] = leftEdge - leftLimit;
				screenXLeftEdge[leftRunCount++] = lift + 1;
				// Shifts in the table run from 17 to 20, so this stores 0 to 3.
				screenXLeftEdge[leftRunCount++] = shift - 17;
				screenXLeftEdge[leftRunCount++] = depth;
				leftLimit = leftEdge;
			}
			if (rightEdge < 176 && rightLimit > rightEdge) {
				if (stopY > dy - lift && toStop <= depth) {
					stopY = dy - lift;
				}
				screenXRightEdge[rightRunCount++] = rightEdge;
				screenXRightEdge[rightRunCount++] = dy - lift;
				screenXRightEdge[rightRunCount++] = rightLimit - rightEdge;
				screenXRightEdge[rightRunCount++] = lift + 1;
				screenXRightEdge[rightRunCount++] = shift - 17;
				screenXRightEdge[rightRunCount++] = depth;
				rightLimit = rightEdge;
			}
			columnX[column] = x;
			columnY[column] = dy;
			dy--;
			int intoRamp = pos - this.rampStart;
			int rise;
			if (intoRamp > 0) {
				if (intoRamp >= 4096 && intoRamp <= rampLength - 4096) {
					rise = rampRate << 10;
				} else if (intoRamp < 4096) {
					rise = rampRate * Lookup.curveTable[intoRamp >> 2];
				} else if (intoRamp < rampLength) {
					rise = rampRate * Lookup.curveTable[rampLength - intoRamp >> 2];
				} else if (RacePhysics.distances[0] > rampLength + rampStart) {
					rise = 0;
					readRamp();
				} else {
					rise = 0;
				}
			} else {
				rise = 0;
			}
			depthFixed += rise + loopStep;
		} while (depthFixed < loopLimit);
		g.setClip(0, 0, 176, 208);
		dy++;
		int stopAhead = stopDistance - RacePhysics.distances[0];
		if (stopAhead > 4095) {
			drawBands(g, dy);
		} else if (stopAhead < stopDelta) {
			drawBands(g, dy);
			if (stopY == 500) {
				// This reads the y of the last left run; it assumes at least one left run was
				// recorded.
				stopY = screenXLeftEdge[leftRunCount - 5];
			}
			g.setColor(Lookup.palette[0]);
			g.fillRect(0, 0, 176, stopY);
		} else {
			if (stopAhead <= 0) {
				stopY = 0;
			} else {
				drawBands(g, dy);
			}
			int stopBottom;
			if (rightRunCount == 0) {
				stopBottom = screenXLeftEdge[leftRunCount - 5];
			} else if (leftRunCount == 0) {
				stopBottom = screenXRightEdge[rightRunCount - 5];
			} else if (screenXLeftEdge[leftRunCount - 5] > screenXRightEdge[rightRunCount - 5]) {
				stopBottom = screenXLeftEdge[leftRunCount - 5];
			} else {
				stopBottom = screenXRightEdge[rightRunCount - 5];
			}
			g.setColor(Lookup.palette[0]);
			// Fills between the first left and right runs from stopY down to the lower of the two
			// last run tops.
			g.fillRect(screenXLeftEdge[0], stopY, screenXRightEdge[0] - screenXLeftEdge[0], stopBottom - stopY);
			g.setColor(0);
			g.fillRect(leftLimit, stopBottom, rightLimit - leftLimit, dy - stopBottom);
			if (stopAhead > 0) {
				// The bar grows as the stop comes closer: stopAhead of 4095 gives index 0, and 0
				// gives index 1023.
				int barHeight = 4 + (Lookup.curveTable[1023 - (stopAhead >> 2)] >> 3);
				g.setColor(Lookup.palette[2]);
				g.fillRect(0, stopY - barHeight, 176, barHeight);
			}
		}
		// Only the side on the outer part of the curve is drawn here; the counter is cleared so
		// that side is not drawn again.
		if (slope >= 0) {
			Lookup.drawRuns(g, leftRunCount, screenXLeftEdge, 0);
			leftRunCount = 0;
		}
		if (slope <= 0) {
			Lookup.drawRuns(g, rightRunCount, screenXRightEdge, 0);
			rightRunCount = 0;
		}
		restoreColumns(depthFixed, x);
	}

	/**
	 * Scroll the horizon for curves
	 *
	 * @param pn Amount to scroll left by
	 */
	private void scroll(int pn) {
		//Update scroller
		scrollOffset -= pn;
		if (scrollOffset >= scrollWrap) {
			scrollOffset -= scrollWrap;
		} else if (scrollOffset < 0) {
			scrollOffset += scrollWrap;
		}
	}

	/**
	 * Computes the sideways push of the current curve into the player car
	 * and scrolls the sky accordingly.
	 *
	 * @param pc    PlayerCar
	 * @param curve Fade factor near the end of the curve
	 */
	private void computeSlip(PlayerCar pc, int curve) {
		int r = RacePhysics.distances[0] - segStart;
		if (r > 0) {
			if (r <= segLength - 4096) {
				// The push grows with slope and speed; inside the fade zone it is scaled by
				// curve/1024.
				pc.slip = slope * (RacePhysics.speeds[0]);
				scroll(pc.slip >> 14);
			} else if (r < segLength) {
				pc.slip = ((slope * (RacePhysics.speeds[0])) >> 10) * curve;
				scroll(pc.slip >> 14);
			} else {
				pc.slip = 0;
			}
		} else {
			pc.slip = 0;
		}
		if (Lookup.curveBoost) {
			// With curveBoost the push gains a quarter, otherwise an eighth.
			pc.slip += pc.slip >> 2;
		} else {
			pc.slip += pc.slip >> 3;
		}
	}

	/**
	 * Fill columns that were not drawn with the coordinates of the last drawn one.
	 */
	private final void restoreColumns(int y, int x) {
		// Columns before the first drawn one take the values passed in; every later gap copies the
		// last drawn column before it.
		for (int i = 0; i < columnY.length; i++) {
			if (columnY[i] != 123456) {
				y = columnY[i];
				x = columnX[i];
			} else {
				columnX[i] = x;
				columnY[i] = y;
			}
		}
	}

	/**
	 * Read the next stop position and its approach from the table
	 */
	private static void loadStop() {
		if (stopTable[stopIndex] == -1) {
			// 1 << 24 lies beyond any position the track script reaches, so no further stop
			// appears.
			stopDistance = 1 << 24;
		} else {
			stopDistance = stopTable[stopIndex++];
			// The table holds pairs of stop position and approach start, so two entries are read
			// each time.
			stopDelta = stopDistance - stopTable[stopIndex++];
		}
	}

	/**
	 * Pointer reset
	 */
	private static void resetStops() {
		stopIndex = 0;
		loadStop();
	}
}
