/*
 * Runs every screen of a bike racing game outside the race itself: the intro and credits, the
 * menus, the bike and parts shop, repairs, betting, and championship standings. Nearly all state
 * is static. setScreen picks screenId and builds that screen's menu, render calls drawScreen once
 * per frame, and handleKey changes state in response to keys, usually by calling setScreen again.
 * saveGame packs progress into a '~'-separated string in a single RecordStore record, and loadGame
 * parses it back. startRace switches to screen 170, which render reports to its caller so the race
 * can run; finishRace then turns the outcome into bet results, prizes, records and championship
 * points. initGame must run first because it creates the fonts that menu layout depends on.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Apart from a few drawing fields, all state is static, so every instance shares one game;
 * readResource creates instances only to reach the class's resources.
 */
public final class RaceGame {

    /**
     * Set once the credits text has been measured and placed, so drawCredits restarts the 4-second
     * timer only once per credits screen.
     */
    private static boolean creditsDone;
    /**
     * Created at the end of the loading step of the intro; playSound uses both sounds, so no sound
     * can play before then.
     */
    static Sound cancelSound;
    static Sound selectSound;
    /**
     * Replaced by loadTune on every startTune and closed by stopTune.
     */
    private static Player tunePlayer;
    /**
     * Horizontal position of the sliding strip in drawSplash, moving from 176 down to a floor of
     * -88.
     */
    private static int splashOffset;
    /**
     * Start time of the current intro step; each step's duration and the drawSplash animation are
     * measured from it.
     */
    private static long stateStartTime;
    /**
     * The two pictures drawn by drawSplash; they are loaded in intro step 1 and released when
     * loading finishes.
     */
    private static Image[] splashImages = new Image[2];
    /**
     * Holds a logo only long enough for setScreen to draw it once to the canvas; it is dropped
     * right afterwards to free memory.
     */
    private static Image logoImage = null;
    /**
     * Full-screen picture shown in intro step 0 and behind the loading bar in step 5.
     */
    private static Image splashImage;
    /**
     * Current step of intro screen 1100, from 0 to 7; step 7 makes render return -1.
     */
    private static int introStep;
    // bottom edge of the middle panel and vertical centre of the screen
    private final int panelBottom = 158;
    private final int screenCenterY = 104;
    // championship standings: car indices sorted by points
    private static final int[] SORT_OPPONENTS = new int[7];
    // points gained after each race (for display on results screen)
    private final int[] POINTS_GAINED = new int[7];
    /**
     * Zero-based rank of the player in the standings. It is found when screen 200 opens and then
     * used by screen 210 to choose the trophy and prize.
     */
    private static int championshipPlace;
    /**
     * Created in initGame; drawShadowText compares the current font with bigFont by reference to
     * pick a 2-pixel rather than 1-pixel shadow.
     */
    private static Font bigFont;
    private static Font smallFont;
    private static Font tinyFont;
    /** Line height of menu entries */
    private static int LINE_HEIGHT;
    /** Currently shown screen */
    public static int screenId;
    /** Index of selected menu item */
    private static int selectedIndex;
    /** Number of menu items shown */
    private static int itemCount;
    /** Y position of the first menu item */
    private static int menuTop;
    /** Available menu items */
    private static String[] menuItems;
    /**
     * Drawn at the top right by drawTitle; null hides it. While a help page is drawn, this is
     * replaced with the topic name.
     */
    private static String screenTitle;
    /** True if the pause or options menu should be shown */
    private static boolean inPauseMenu = false;
    /**
     * Stored in bit 0 of the saved flags value.
     */
    private static boolean assistEnabled = false;
    /**
     * Stored in bit 1 of the saved flags; when false, playSound and startTune do nothing.
     */
    public static boolean soundEnabled = true;
    /**
     * Shared source for bet prompts, proposed bet riders and opponent speeds.
     */
    private static final Random random = new Random();
    /** Animated y position of the menu cursor, 16.16 fixed point */
    private static int menuCursorY;
    /**
     * Number of pixels the scrollable text or the standings list is moved up. setScreen resets it
     * to 0, and so does changing the help page.
     */
    private static int listScroll;
    // maximum scroll amount
    private static int listMaxScroll;
    /**
     * Index into RaceData.betPrompts, chosen at random each time the bet screen opens.
     */
    private static int betPromptIndex;
    /**
     * -1 until a rider is chosen, in which case the main menu's first entry opens rider select
     * instead of the race menu. It is saved in the high bits of the flags value.
     */
    public static int selectedRider = -1;
    /**
     * True for practice races: the track can be chosen freely, a bet is offered, and no prize
     * money or points are given.
     */
    private static boolean practiceMode;
    /**
     * 0 to 2. It multiplies prizes by difficulty + 1 and selects the speed table used for
     * opponents; practice forces it to 0.
     */
    public static int difficulty;
    /**
     * -1 when no championship is running; otherwise the next round, which is also that round's
     * track index. awardPoints raises it to 9 after the last race.
     */
    public static int championshipRound;
    /** Number of racers, the player included */
    public static final int racerCount = 7;
    /**
     * Track 0 to 8; it indexes the track data and both best-time arrays.
     */
    public static int trackIndex;
    /**
     * Player's cash. Prizes, bet wins and trade-ins add to it; purchases, repairs and stakes
     * subtract from it.
     */
    public static int money;
    /**
     * Dollars staked, typed digit by digit on the bet screen and taken from money when confirmed.
     */
    private static int betAmount;
    /** Bet rider or -1 */
    public static int betRider;
    /** Index of bike model */
    private static int bikeIndex = 0;
    /** Dollar value of bike if sold */
    private static int bikeValue;
    /**
     * Owned level of each part. Entries 0 to 2 index RaceData.bikeStats; entry 3 is the engine
     * level within RaceData.engineStats for the current bike.
     */
    private static final int[] upgradeLevels = {0, 0, 0, 0};
    /**
     * Best lap per track; 0 means no record yet, and finishRace lets any time replace it.
     */
    public static final int[] bestLapTimes = new int[9];
    /** Best race time for each track */
    private static final int[] bestRaceTimes = new int[9];
    /**
     * Set when screen 210 opens and shown there with the trophy.
     */
    private static int prizeMoney;          // prize money from championship
    /**
     * Help topic list: tabIndex -1 shows this list, while 0 to 3 shows that topic's page.
     */
    private static String[] helpTopics = { "Controles", "Tienda", "Correr", "Apostar" };
    /** Upgrade options */
    private static String[] upgradeNames = new String[]{
		"Ruedas", "Suspensión", "Escape", "Motor"};
    /**
     * Saved and loaded with the game; buying a bike copies lastCategory back into it.
     */
    private static int category = 0;
    /**
     * Value of category when the bike shop was entered.
     */
    private static int lastCategory;
    /**
     * '~'-separated lines built by finishRace and shown, scrolled, on screen 100.
     */
    private String resultText;
    /** Index of selected bike or part in the shop */
    private int cursor = 0;
    /** Selected help page or upgrade category */
	private static int tabIndex = 0;
    /** Images used in drawMenu */
    private final Image[] ICONS = ImageCache.images;
    /**
     * When true, the generic screens draw a press-a-key prompt instead of the menu; in the pause
     * menu, the next nonzero key clears it.
     */
    boolean waitingForKey = false;

    public RaceGame() {
    }

    /**
     * Draws the current screen, then returns a code for the caller: 1 while screenId is race
     * screen 170 (set by startRace), -1 once the intro sequence passes its last step, and 0
     * otherwise.
     */
    public final int render(Graphics grfx, ImageCache imageCache) {
        int val = 0;
        drawScreen(grfx);

        if (screenId == 170) {
            val = 1;
        } else if (screenId == 1100
                && introStep == 7) {
            val = -1;
        }

        return val;
    }

    /**
     * Must run before any drawing or key handling: layoutMenu needs LINE_HEIGHT from bigFont, and
     * loadGame must fill the state before the intro starts.
     */
    public static void initGame() {
		splashImages[0] = null;
		splashImages[1] = null;
		bigFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
		smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		tinyFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		// Menu lines are three pixels taller than the large font.
		LINE_HEIGHT = bigFont.getHeight() + 3;
		// Defaults that stay in place if loadGame parses no saved values.
		championshipRound = -1;
		betRider = -1;
        loadGame();
		// Starts intro step 0, which loads the splash picture and starts its 3-second timer.
		setScreen(1100, 0);
    }

    //--------------//
    // Record store //
    //--------------//

    private static void loadGame() {
		// Reads the single saved record, ID 1. A missing store starts and saves a new game; any
		// other exception is swallowed, leaving whatever fields were already parsed. After the try
		// block, bike value and speeds are always recomputed from the parts that are owned.
		byte[] data = null;
        try {
            // Passing false means the store is not created, so a first run throws
            // RecordStoreNotFoundException and takes the new-game branch below.
            RecordStore in = RecordStore.openRecordStore("ducatiextreme", false);

            if (in != null) {
                if (in.getNumRecords() > 0) {
                    data = in.getRecord(1);
                }
                in.closeRecordStore();

                if (data.length > 1) {
					// A width of Integer.MAX_VALUE - 1 never triggers wrapping, so this only
					// splits at '~'. Because consecutive '~' markers collapse into one split, no
					// saved field can be empty without shifting every later field.
					String[] split = wrapText(new String(data), Integer.MAX_VALUE - 1, RaceCanvas.graphics);
                    money = Integer.parseInt(split[0]);
                    // Decodes the flags packed by saveGame. For example, 58 gives assist off (58 &
                    // 1 = 0), sound on (58 & 2 = 2), difficulty (58 >> 2) & 3 = 2, and rider 58 >>
                    // 4 = 3.
                    int val = Integer.parseInt(split[1]);
                    assistEnabled = (val & 1) == 1;
                    soundEnabled = (val & 2) == 2;
                    difficulty = (val >> 2) & 3;
                    selectedRider = val >> 4;
                    bikeIndex = Integer.parseInt(split[2]);
                    category = Integer.parseInt(split[3]);

					// Fields after the first four come in pairs: four part level/damage pairs,
					// nine lap/race time pairs, then seven points/speed pairs.
					int i = 4;   // index into split
                    for (int j = 0; j < 4; j++) {
                        upgradeLevels[j] = Integer.parseInt(split[i++]);
                        PlayerCar.damage[j] = Integer.parseInt(split[i++]);
                    }
                    // read best lap/race times
                    for (int j = 0; j < 9; j++) {
                        bestLapTimes[j] = Integer.parseInt(split[i++]);
                        bestRaceTimes[j] = Integer.parseInt(split[i++]);
                    }
                    for (int j = 0; j < 7; j++) {
                        RacePhysics.points[j] = Integer.parseInt(split[i++]);
                        RacePhysics.speeds[j] = Integer.parseInt(split[i++]);
                    }
                    // The last of the 45 fields.
                    championshipRound = Integer.parseInt(split[i++]);

                    // A completed championship, with round 9 already played, is not resumed after
                    // loading.
                    if (championshipRound >= 9) {
                        championshipRound = -1;
                    }

                    // Rebuilds RacePhysics.order for the loaded rider; the standings screen uses
                    // it to choose each car's icon.
                    RacePhysics.buildOrder(selectedRider);
                }
            }

        } catch (RecordStoreNotFoundException e) {
            // initialize a new game
            selectedRider = -1;
            money = 100;
            championshipRound = -1;
            bikeIndex = 0;

            for (int i = 0; i < 4; i++) {
                upgradeLevels[i] = 0;
                PlayerCar.damage[i] = 0;
            }

            for (int i = 0; i < 9; i++) {
                bestLapTimes[i] = 0;
                bestRaceTimes[i] = 0;
            }

            // Creates the store, so the next load finds a record.
            saveGame();
        } catch (Exception e) {
        }

        // derive bike value and speeds from the owned parts
        bikeValue = RaceData.bikePrices[bikeIndex];
        PlayerCar.topSpeed = RaceData.engineStats[bikeIndex][upgradeLevels[3]][0];
        bikeValue += RaceData.engineStats[bikeIndex][upgradeLevels[3]][1];
        PlayerCar.extraSpeed = RaceData.engineStats[bikeIndex][upgradeLevels[3]][2];
        PlayerCar.penalty = RaceData.engineStats[bikeIndex][upgradeLevels[3]][3];

        // For parts 0 to 2, column 0 of bikeStats adds to the resale value and column 1 adds to
        // top speed.
        for (int i = 0; i < 3; i++) {
            PlayerCar.topSpeed += RaceData.bikeStats[i][upgradeLevels[i]][1];
            bikeValue += RaceData.bikeStats[i][upgradeLevels[i]][0];
        }

        // Column 3 adds extraSpeed for part 1 and penalty for part 2; part 0 has no third effect.
        PlayerCar.extraSpeed += RaceData.bikeStats[1][upgradeLevels[1]][3];
        PlayerCar.penalty += RaceData.bikeStats[2][upgradeLevels[2]][3];

        // The undamaged speed; repairs reset topSpeed back to it.
        PlayerCar.baseSpeed = PlayerCar.topSpeed;
        PlayerCar.updateTopSpeed();
    }

    /**
     * Save current game status
     */
    public static void saveGame() {
        // Runs before every save, so it also runs on the new-game path inside loadGame.
        RacePhysics.computeThresholds(0);
        try {
            // Packs rider, difficulty, sound and assist into one number; loadGame unpacks it. A
            // rider of -1 survives the round trip because >> is arithmetic: -16 + 8 + 2 = -6, and
            // -6 >> 4 = -1.
            int val = (selectedRider << 4) + (difficulty << 2) + (soundEnabled ? 2 : 0);
            int assist = assistEnabled ? 1 : 0;

            // Field order must match loadGame exactly: money, flags, bike, category, then the
            // part, time and points pairs, and finally the round.
            String data = "" + money + "~" + (val + assist) + "~" + bikeIndex + "~" + category;

            for (int i = 0; i < 4; i++) {
                data = data + "~" + upgradeLevels[i] + "~" + PlayerCar.damage[i];
            }
            for (int i = 0; i < 9; i++) {
                data = data + "~" + bestLapTimes[i] + "~" + bestRaceTimes[i];
            }
            for (int i = 0; i < 7; i++) {
                data = data + "~" + RacePhysics.points[i] + "~" + RacePhysics.speeds[i];
            }

            byte[] dataBuf = (data + "~" + championshipRound).getBytes();

            RecordStore out = RecordStore.openRecordStore("ducatiextreme", true);

            // Deleting and recreating the store, rather than adding a second record, keeps exactly
            // one record at ID 1, which is the ID loadGame reads.
            if (out.getNumRecords() == 0) {
                out.addRecord(dataBuf, 0, dataBuf.length);
            } else {
                out.closeRecordStore();
                RecordStore.deleteRecordStore("ducatiextreme");
                out = RecordStore.openRecordStore("ducatiextreme", true);
                out.addRecord(dataBuf, 0, dataBuf.length);
            }

            out.closeRecordStore();

        } catch (Exception e) {
        }
    }

    /**
     * Splits text into lines at '~' markers and wraps lines wider than maxWidth.
     */
    private static String[] wrapText(String text, int maxWidth, Graphics g) {
		// Returns the lines of text. '~' forces a break (leading and trailing '~' are dropped and
		// repeated '~' collapse, so callers write "~ ~" for a blank line), and each part wider
		// than maxWidth is wrapped at spaces.
		int i;
        // Widths are measured with the font currently set on g, or with bigFont when g is null.
        final Font font = g != null ? g.getFont() : bigFont;

        // if text contains a '~', split there and wrap each part
        if ((i = text.indexOf("~", 0)) >= 0) {
            // if at beginning, discard the '~'
            if (i == 0) {
                return wrapText(text.substring(1), maxWidth, g);
            } else if (i != text.length() - 1) {
                // Splits at the first '~' and wraps both sides recursively; the right side may
                // contain more markers.
                final String[] split0 = wrapText(text.substring(0, i), maxWidth, g),
                               split1 = wrapText(text.substring(i + 1), maxWidth, g),
                               result = new String[split0.length + split1.length];
                final int offset = split0.length;
                System.arraycopy(split0, 0, result, 0, offset);
                System.arraycopy(split1, 0, result, offset, split1.length);
                return result;
            } else {
                // A '~' at the very end is simply removed.
                text = text.substring(0, text.length() - 1);
            }
        }

        // trivial acceptance:
        if (font.stringWidth(text) < maxWidth) {
            return new String[]{text};
        }

        // The trailing space lets indexOf find the end of the last word.
        String s = text + " ";
        final Vector chunks = new Vector();
		int start = 0;
        // Wrapped lines keep an 8-pixel margin; for example, drawScrollText's 174 becomes 166.
        maxWidth -= 8;
        int index;

        // start marks the last space that still fits; each pass tries to extend the line to the
        // next space.
        while ((index = s.indexOf(" ", start + 1)) > 0) {
            if (font.substringWidth(s, 0, index) < maxWidth) {
                start = index;
                continue;
            }
            // The first word alone is too wide, so it is cut once its accumulated character width
            // reaches maxWidth.
            if (start == 0) {
                // a single word too wide for the line: break it by characters
                i = 0;

                // Adds character widths until they reach the limit. With 8-pixel characters and a
                // limit of 166, the loop consumes 21 characters (168 pixels).
                while (i < maxWidth) {
                    i += font.charWidth(s.charAt(start));
                    start++;
                }

                chunks.addElement(s.substring(0, start));
                // Steps back so that substring(start + 1) resumes exactly at the first character
                // not yet emitted.
                start--;
            } else {
                // The line ends just before the space at start, and that space is skipped by the
                // substring below.
                chunks.addElement(s.substring(0, start));
            }
            s = s.substring(start + 1);
            start = 0;
        }

        // Keeps whatever is left after the last break unless it is only the appended space.
        if (s.length() > 0 && !s.equals(" ")) {
            chunks.addElement(s);
        }

        final String[] result = new String[chunks.size()];

        for (i = result.length - 1; i >= 0; i--) {
            result[i] = (String) chunks.elementAt(i);
        }

        return result;
    }

    /**
     * Switch to the given screen and build its menu.
     */
    private static void setScreen(int id, int selectedIndex) {
		// Screen changes play the cancel sound, except on the intro screen: the Sound objects are
		// created only when its loading step finishes.
		if( id != 1100 )
            playSound(1);
        menuItems = null;
        screenTitle = null;

        // The selection is set before layoutMenu runs, because layoutMenu places the cursor from
        // it.
        RaceGame.selectedIndex = selectedIndex;
        // itemCount counts the menu items drawn and navigated; screens without a menu keep 0.
        itemCount = 0;
        listScroll = 0;
        screenId = id;

		// Frees images and strings from the previous screen before the next one allocates its own.
		System.gc();	// clean up stuff from previous screen
        // With inPauseMenu, screen 20 is the in-race pause menu and any other id (screen 10 from
        // the main menu) is the options menu.
        if (inPauseMenu) {
            if (screenId == 20) {
                // The capitalised word shows the current sound setting; handleKey swaps the label
                // when sound is toggled.
                menuItems = new String[]{"Reanudar carrera", "Sonido: s\u00ed/NO", "Abandonar"};
                if( soundEnabled )
                	menuItems[ 1 ] = "Sonido: S\u00cd/no";
                layoutMenu(menuItems.length);
                screenTitle = "Men\u00fa pausa";
            } else {
                menuItems = new String[]{
                            "Sonido: s\u00ed/NO",
                            "Restablecer partida"};
                if( soundEnabled )
                	menuItems[ 0 ] = "Sonido: S\u00cd/no";
                layoutMenu(menuItems.length);
                screenTitle = "Opciones";
            }
        } else {

            switch (screenId) {
                case 10: // main menu
                    menuItems = new String[]{"Inicio", "Opciones", "Ayuda", "Acerca de", "Salir"};
                    screenTitle = "Men\u00fa principal";
                    layoutMenu(menuItems.length);
                    break;
                case 30: // help
					// tabIndex -1 shows the topic list; otherwise a single "< Más >" entry sits
					// below the panel while the page text is drawn.
					if( tabIndex<0 ) {
						menuItems = helpTopics;
						layoutMenu(menuItems.length );
						screenTitle = "Ayuda";
						break;
					}
					menuItems = new String[]{"< M\u00e1s >"};
					menuTop = 162;
					break;
				case 40: // rider select
					menuItems = new String[]{ "< Seleccionar >" };
                    menuTop = 162;
                    // These single-entry screens place their entry at 162, below the panel,
                    // without layoutMenu, so the cursor is positioned here.
                    menuCursorY = menuTop << 16;
					screenTitle = "Elegir personaje";
					break;
                case 50: // race menu
                	// The numbering matters to handleKey: with a championship running, '3'
                	// abandons it and '4' opens the shop; without one, '3' is the shop.
                	if( championshipRound == -1 )
                		menuItems = new String[]{"Practicar", "Campeonato", "Tienda"};
                	else
                		menuItems = new String[]{"Practicar", "Reanudar Camp.", "Abandonar Camp.", "Tienda"};
                    screenTitle = "Menú carrera";
                    layoutMenu(menuItems.length);
                    break;
                case 60: // shop
                    menuItems = new String[]{
                            "Piezas", "Reparar", "Tienda motos"};
                    layoutMenu(menuItems.length);
                    screenTitle = "Tienda";
                    break;
				case 80: // difficulty
					menuItems = new String[]{ "Amateur", "Intermedio", "Profesional" };
					layoutMenu(menuItems.length);
					screenTitle = "Elegir dificultad";
					break;
                case 90: // track select
                    // Practice allows the track to be chosen with left and right; a championship
                    // simply shows the next track.
                    if( practiceMode ) {
                    	menuItems = new String[]{"< Seleccionar >"};
                        menuTop = 162;
                        screenTitle = "Elegir pista";
                    }
                    else {
                    	menuItems = null;
                        screenTitle = "Siguiente carrera";
                    }
                    break;
                case 100: // race results
                    menuItems = null;
                    screenTitle = "Carrera completada";
                    break;
                case 110: // bike shop
                    menuItems = new String[]{"< Seleccionar >"};
                    menuTop = 162;
                    menuCursorY = menuTop << 16;
                    screenTitle = "Elegir moto";
                    break;
                case 130: // parts
                    menuItems = upgradeNames;
                    layoutMenu(menuItems.length);
                    screenTitle = "Piezas";
                    break;
                case 140: // part select
                    menuItems = new String[]{"< Seleccionar >"};
                    menuTop = 162;
                    menuCursorY = menuTop << 16;
                    screenTitle = upgradeNames[ tabIndex ];
                    break;
                case 150: // repair
                    menuItems = null;
                    screenTitle = "Reparar";
                    break;
                case 160: // bet
                    menuItems = null;
                    // Picks a random prompt for this bet.
                    betPromptIndex = Math.abs(random.nextInt()) % RaceData.betPrompts.length;
                    screenTitle = "Apostar";
                    betAmount = 0;
                    break;
                case 190: // about
                    screenTitle = "Acerca de";
                    menuItems = null;
                    break;
                case 200: // championship standings
                    // Sorts the cars by points and scrolls so the player is visible.
                    sortChampionship();
                    menuItems = null;
                    screenTitle = "Campeonato";
                    listMaxScroll = 68;
                    championshipPlace = 0;

                    // Finds the player's row; sortChampionship places car 0 somewhere in the seven
                    // slots.
                    while (SORT_OPPONENTS[championshipPlace] != 0) {
                        championshipPlace++;
                    }
                    // Scrolls so the player's row is about third from the top, in 24-pixel rows.
                    // For example, fifth place (index 4) gives 48, and index 6 gives 96, which is
                    // clamped to 68.
                    listScroll = (championshipPlace - 2) * 24;
                    if (listScroll < 0) {
                        listScroll = 0;
                    } else if (listScroll > listMaxScroll) {
                        listScroll = listMaxScroll;
                    }
                    break;
                case 210: // championship complete
                    menuItems = null;
                    screenTitle = "Campeonato";

                    // Prize for the final standing, then multiplied by difficulty: first place at
                    // difficulty 2 earns 400 × 3 = 1200.
                    if( championshipPlace == 0 )
                    	prizeMoney = 400;
                    else if( championshipPlace == 1 )
                    	prizeMoney = 200;
                    else if( championshipPlace == 2 )
                    	prizeMoney = 100;
                    else prizeMoney = 0;

                    prizeMoney *= difficulty + 1;

                    money += prizeMoney;
                    // Ends the championship and saves at once, so the prize is stored even if the
                    // player quits on this screen.
                    championshipRound = -1;
                    RacePhysics.points[0] = -1;
                    saveGame();
                    break;
				case 220: // exit
					menuItems = new String[]{ "Sí", "No" };
					layoutMenu(menuItems.length);
					screenTitle = "Salir";
					break;
                case 1100: // intro sequence
					// Intro pictures for steps 1 and 4 are drawn only once here; drawScreen does
					// not redraw them during those steps, so they stay on screen until the step
					// ends.
					Graphics g = RaceCanvas.graphics;
					// The requested index becomes the intro step. The selection is reset to 0, so
					// FIRE arrives as '1', which handleKey uses to skip a step.
					introStep = selectedIndex;
					RaceGame.selectedIndex = 0;
                    switch (selectedIndex) {
						case 0:
							splashImage = loadImage( "splash" );
							stateStartTime = System.currentTimeMillis();
							logoImage = loadImage( "vir2l" );
							break;
						case 1:
							g.setColor( 0 );
							g.fillRect( 0, 0, 176, 208 );
							g.drawImage( logoImage, 88, 104, Graphics.TOP | Graphics.HCENTER );
							g.setFont( tinyFont );
							g.setColor( 0xc0c0c0 );
							g.drawString( "Publicado y desarrollado por", 88, 80, Graphics.TOP | Graphics.HCENTER );
							stateStartTime = System.currentTimeMillis();
							logoImage = null;
							System.gc();
							splashOffset = 176;
							// Loads the two pictures for drawSplash; a failed load leaves that
							// slot null.
							for( int i = 0; i < 2; i++ ) {
								try	{ splashImages[ i ] = Image.createImage( "/mf" + i ); }
								catch( Exception e ) { }
							}
							break;
						case 2:
							stateStartTime = System.currentTimeMillis();
							break;
						case 3:
						case 6:
							// A zero listMaxScroll makes drawCredits do one off-screen measuring
							// pass before placing the text.
							listMaxScroll = 0;
							creditsDone = false;
							stateStartTime = System.currentTimeMillis();
							break;
						case 4:
							// Another logo drawn once and then released; step 4 only waits.
							logoImage = loadImage( "esrb" );
							g.setColor( 0 );
							g.fillRect( 0, 0, 176, 208 );
							g.drawImage( logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER );
							stateStartTime = System.currentTimeMillis();
							logoImage = null;
							break;
						case 5:
							// Loading screen: the splash with a bar outline, which drawScreen
							// fills as images load.
							g.drawImage( splashImage, 0, 0, 0 );
							g.setColor( 16777215 );
							g.drawRect( 42, 194, 91, 9 );
							break;
						default:
							break;
					}
                    break;
                default:
                    menuItems = null;
                    break;
            }
        }
        // Only menus count as navigable items; the cursor jumps directly to the chosen entry.
        if (menuItems != null) {
            itemCount = menuItems.length;
            // animate the cursor towards the selected item
            menuCursorY = menuTop + LINE_HEIGHT * RaceGame.selectedIndex << 16;
        }
    }

    /**
     * Draws the menu and moves the cursor a quarter of the way to the selected row each frame. It
     * uses 16.16 fixed point so that small steps are not lost; for example, a 20-pixel gap closes
     * by 5, then 3.75, then about 2.8 pixels.
     */
    private void drawMenuItems(Graphics g) {
		if( menuItems != null ) {
			int targetPosition = menuTop + LINE_HEIGHT * selectedIndex << 16;
			menuCursorY += targetPosition - menuCursorY >> 2;
			// The cursor icon sits at the right edge, 2 pixels above the text row.
			g.drawImage(ICONS[26], 176 - ICONS[26].getWidth(),
						(menuCursorY >> 16) - 2, Graphics.TOP | Graphics.LEFT);
            g.setFont(bigFont);
			for( int i = 0; i < itemCount; i++ ) {
                // Each entry is drawn twice, in black 2 pixels down and right and then in white,
                // to give a shadow.
                g.setColor(0);
                g.drawString(menuItems[i], 90, 2 + menuTop + LINE_HEIGHT * i, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(menuItems[i], 88, menuTop + LINE_HEIGHT * i, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

    /**
     * Paints the screen named by screenId. Nothing is drawn here during a race: screen 170, or
     * screen 20 outside the pause menu.
     */
    final private void drawScreen(Graphics g) {
        g.setFont(bigFont);

        if( screenId != 20 || inPauseMenu ) {
			if( screenId == 1100 ) {
				switch(introStep) {
					// Splash for 3 seconds, then the next step.
					case 0:
						g.drawImage( splashImage, 0, 0, 0 );
						if( System.currentTimeMillis() - stateStartTime > 3000 )
							setScreen( 1100, ++introStep );
						break;
					// These steps only wait 3 seconds; their picture was drawn once by setScreen.
					case 1:
					case 4:
						if( System.currentTimeMillis() - stateStartTime > 3000 )
							setScreen( 1100, ++introStep );
						break;
					// Sliding splash animation for 4 seconds.
					case 2:
						drawSplash(g, true);
						if( System.currentTimeMillis() - stateStartTime > 4000 )
							setScreen( 1100, ++introStep );
						break;
					case 3:
						drawCredits();
						break;
					case 5:
						// Loads one more image each frame; once loadNext reports completion, the
						// splash images are freed, the menu sounds are created and the main menu
						// opens.
						if( ImageCache.loadNext() ) {
							splashImages[0] = null;
							splashImages[1] = null;
							splashImage = null;
							System.gc();

							selectSound = new Sound( readResource("/menu_select.ott"), Sound.FORMAT_TONE );
							cancelSound = new Sound( readResource("/menu_cancel.ott"), Sound.FORMAT_TONE );

							setScreen( 10, 0 );
						}
						g.setColor( 16711680 );
						// The red fill grows one pixel per loadIndex step inside the outline drawn
						// by setScreen.
						g.fillRect( 43, 195, ImageCache.loadIndex, 8 );
						break;
					case 6:
						drawCredits();
						break;
					default:
						break;
				}
			} else if( screenId == 220 ) {
				// Exit confirmation with "Sí" and "No"; FIRE on "Sí" arrives as '1'.
				g.drawImage( ICONS[27], 88, screenCenterY, Graphics.HCENTER | Graphics.VCENTER );
				drawTitle( g );
				drawMenuItems( g );
				drawShadowText("¿Estás seguro?", 88, 54, Graphics.TOP | Graphics.HCENTER, g, 16777215
				);
				g.setFont(smallFont);
				g.drawString("Aceptar", 2, 207, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("Volver", 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
			} else if( screenId == 110 ) {
				// draw background image
				g.drawImage( ICONS[ 27 ], 88, screenCenterY, Graphics.HCENTER | Graphics.VCENTER );
                clearPanel();
                g.setColor( 0 );
				g.fillRect( 0, 50, 176, 77 );
				g.setColor( 112, 112, 112 );
				g.fillRect( 0, 127, 176, 31 );
                drawTitle(g);
				drawMenuItems( g );
				// Bike pictures are ICONS[79 + cursor], one per model.
				g.drawImage( ICONS[79 + cursor], 88, 68, Graphics.HCENTER | Graphics.TOP );
                g.setFont(smallFont);
				int lineSpacing = g.getFont().getHeight();
				drawShadowText( RaceData.bikeModels[ cursor ], 88, 54, Graphics.TOP | Graphics.HCENTER, g, 65280 );

                drawShadowText("Dinero: $" + money, 44,
                        panelBottom - lineSpacing - 2, Graphics.TOP | Graphics.HCENTER, g, 65535);


				// Shows either that the bike is owned or its cost after trading in the current
				// bike. A 900 bike with a bikeValue of 600 shows $300.
				if( cursor == bikeIndex ) {
					drawShadowText("Tienes", 132,
                            panelBottom - lineSpacing - 2, Graphics.TOP | Graphics.HCENTER, g, 16776960
					);
				} else {
					drawShadowText("Coste $"
						+ (RaceData.bikePrices[ cursor ] - bikeValue),
                        132, panelBottom - lineSpacing - 2,
						Graphics.TOP | Graphics.HCENTER, g, 16777215
					);
				}
				g.setColor( 16777215 );
				g.drawString( "Volver", 174, 207, Graphics.BOTTOM | Graphics.RIGHT );
				// "Comprar" is greyed out unless the bike differs from the owned one and the price
				// is covered by money plus trade-in, the same test handleKey uses.
				if( cursor != bikeIndex && RaceData.bikePrices[ cursor ] <= money + bikeValue )
					g.setColor( 16777215 );
				else
					g.setColor( 9079434 );
				g.drawString( "Comprar", 2, 207, Graphics.BOTTOM | Graphics.LEFT);
			} else if( screenId == 150 ) {
				// draw background image
				g.drawImage( ICONS[27], 88, screenCenterY, Graphics.HCENTER | Graphics.VCENTER );
                clearPanel();
				// Repair screen: four part icons in 22-pixel rows, each with a damage bar, and a
				// fifth entry that selects the whole column to repair all.
				int lineSpacing = smallFont.getHeight();
				drawTitle( g );
				g.drawString("Volver", 174, 207, Graphics.BOTTOM | Graphics.RIGHT);
                String message = "Dinero: $" + money;

                drawShadowText(message, 44, panelBottom - lineSpacing - 2, Graphics.TOP | Graphics.HCENTER, g, 65535);

				g.drawImage( ICONS[ 28 ], 5, 52, Graphics.LEFT | Graphics.TOP );
				g.drawImage( ICONS[ 29 ], 5, 74, Graphics.LEFT | Graphics.TOP );
				// Exhaust level 1 and bike 4 use alternative icons in their rows.
				if( upgradeLevels[ 2 ] == 1 )
					g.drawImage( ICONS[ 86 ], 5, 96, Graphics.LEFT | Graphics.TOP );
				else g.drawImage( ICONS[ 30 ], 5, 96, Graphics.LEFT | Graphics.TOP );
				if( bikeIndex==4 )
					g.drawImage( ICONS[ 88 ], 5, 118, Graphics.LEFT | Graphics.TOP );
				else g.drawImage( ICONS[ 31 ], 5, 118, Graphics.LEFT | Graphics.TOP );

                // the fifth entry repairs all four parts at once
                int cost = 0;

                // Damage is 16.16 fixed point, and each whole unit costs $1. Entry 4 sums all four
                // parts.
                if (selectedIndex == 4) {
                    for (int i = 0; i < 4; i++) {
                        cost += PlayerCar.damage[i] >> 16;
                    }
					drawSelectionBox(g, 5, 52, ICONS[ 28 ].getWidth(), ICONS[ 28 ].getHeight() * 4 + 6 );
                } else {
                    // A single repair costs at most $5, matching the 5 units it removes in
                    // handleKey.
                    cost = PlayerCar.damage[selectedIndex] >> 16;
                    if (cost >= 5) {
                        cost = 5;
                    }
					drawSelectionBox(g, 5, 52 + 22 * selectedIndex,
									 ICONS[ 28 ].getWidth(), ICONS[ 28 ].getHeight() );
                }
                if (cost > 0) {                 // only indicate cost if there is something to repair
                    message = "Coste $" + cost;
                    drawShadowText(message, 132, panelBottom - lineSpacing - 2, Graphics.TOP | Graphics.HCENTER, g, 16777215);
                }

                // "Aceptar" is active only when there is something to repair and it is affordable.
                if (money >= cost && cost != 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0x8a8a8a);
                }
                g.drawString("Aceptar", 2, 207, Graphics.BOTTOM | Graphics.LEFT);

                // damage bar for each part, fading from green to red
                for (int i = 0; i < 4; i++) {
                    int y = 22 * i + 52;
                    int damage = PlayerCar.damage[i] >> 16;
                    if (damage == 0) {
                        g.setColor( 16777215 );
						g.drawString("Sin daños", 88, y + (20 - lineSpacing >> 1), Graphics.TOP | Graphics.HCENTER);
                    } else {
						int green = 255;
						int red = 0;

						int x = 44;
                        while (damage-- > 0) {
							g.setColor( red, green, 0 );
							g.fillRect( x, y, 2, 20 );
                            x += 2;
                            red += 4;
                            green -= 4;
                        }
                    }
                }
			} else if( screenId != 170 ) {
				g.drawImage( ICONS[ 27 ], 88, screenCenterY, Graphics.HCENTER | Graphics.VCENTER );
                drawTitle(g);
                if (waitingForKey) {
                    g.setFont(bigFont);
                    g.setColor(0x000000);
                    g.drawString("Pulsa una tecla", 90, 92,
                                 Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
                    g.drawString("Pulsa una tecla", 88, 90,
                                 Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x000000);
                    g.drawString("para continuar", 90, 108,
                                 Graphics.TOP | Graphics.HCENTER);
			g.setColor(16777215);
                    g.drawString("para continuar", 88, 106,
                                 Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawMenuItems(g);
                }
				g.setColor(16777215);
				g.setFont(smallFont);

                // "Volver" is left out on screens where the back key does nothing (the pause menu,
                // main menu, results, standings and championship end) and on the bet screen, which
                // draws "Borrar" instead.
                if( screenId != 20 &&
					 (inPauseMenu || screenId != 10) &&
					 screenId != 100 &&
                    screenId != 210 &&
						screenId != 160 &&
					screenId != 200
				)
					g.drawString("Volver", 174, 207, Graphics.BOTTOM | Graphics.RIGHT);

				// A help page: the topic becomes the title and the page text scrolls in the panel.
				if( screenId == 30 && tabIndex >= 0 ) {
					screenTitle = helpTopics[ tabIndex ];
					clearPanel();
					g.setFont(tinyFont);
					drawScrollText( RaceData.helpTexts[tabIndex], 52 - listScroll, true);
					drawScrollArrows();
				} else if( screenId != 160
						&& screenId != 140
						&& screenId != 190 ) {
					// Every remaining screen shows "Aceptar".
					g.drawString("Aceptar", 2, 207, Graphics.BOTTOM | Graphics.LEFT);
				}

				g.setFont( bigFont );

				// Three lines of track info centred on screenCenterY; textY starts one and a half
				// lines above it.
				if( screenId == 90 ) {
					int textY = screenCenterY - LINE_HEIGHT - (LINE_HEIGHT >> 1);

                    clearPanel();
					drawShadowText( RaceData.trackInfo[ trackIndex ][0], 88,
								   textY, Graphics.TOP | Graphics.HCENTER, g, 16777215 );
                    drawShadowText("Clima: " + RaceData.surfaceTypes[Lookup.trackWeather[trackIndex]],
                            88, textY + LINE_HEIGHT, Graphics.TOP | Graphics.HCENTER, g, 16777215);
                    drawShadowText("Distancia: " + RaceData.trackInfo[trackIndex][1],
                            88, textY + LINE_HEIGHT * 2, Graphics.TOP | Graphics.HCENTER, g, 16777215);

				} else if( screenId == 200 ) {
                    // Standings: the round just played sits below the panel, and a scrolled list
                    // of seven rows is clipped to the panel.
                    g.setFont(smallFont);
					drawShadowText("Después carrera " + championshipRound, 88, 162,
                            Graphics.TOP | Graphics.HCENTER, g, 65535);

					clearPanel();

					drawTitle(g);
					g.setClip( 0, 50, 176, 108 );

                    for (int i = 0; i < 7; i++) {
                        int car = SORT_OPPONENTS[i];
                        // Rows are 24 pixels apart, starting at 77 and moved up by listScroll.
                        int listScrollOffsetY = 77 + i * 24 - listScroll;
                        // order maps the car to its rider icon.
                        g.drawImage(ICONS[32 + RacePhysics.order[car]], 40, listScrollOffsetY, Graphics.BOTTOM | Graphics.LEFT);
                        // The player's car is highlighted with a pulsing box around its icon.
                        if (car == 0) {
                            drawSelectionBox(g, 40, listScrollOffsetY - ICONS[32].getHeight(),
                                             ICONS[32].getWidth(),
                                             ICONS[32].getHeight());
                        }
                        drawShadowText(RaceData.placeLabels[i], 36, listScrollOffsetY, Graphics.BOTTOM | Graphics.RIGHT, g, 16777215);
                        // Points gained in the last race are shown only when there are some.
                        if (POINTS_GAINED[car] > 0) {
                            drawShadowText(RacePhysics.points[car] + " Puntos (+" + POINTS_GAINED[car] + ")", 66, listScrollOffsetY,
                            Graphics.BOTTOM | Graphics.LEFT, g, 16777215);
                        } else {
                            drawShadowText(RacePhysics.points[car] + " Puntos", 66, listScrollOffsetY, Graphics.BOTTOM | Graphics.LEFT, g, 16777215);
                        }
                    }
                    // Handles held scroll keys every frame, then draws the arrows.
                    scrollList();
                    drawScrollArrows();
				} else if( screenId == 210 ) {
					final Image trophy;
                    final String TITLE;
					g.setFont(smallFont);
					drawTitle( g );

					clearPanel();
					drawShadowText(
                            "Fin campeonato", 88, 52,
                            Graphics.TOP | Graphics.HCENTER, g, 65280
					);

					// Text begins one small-font line below the heading.
					int textY = 52 + smallFont.getHeight();
					if( championshipPlace == 0 ) {
						trophy = ICONS[ 69 ];
						TITLE = "\u00a1Has ganado!";
					}  else if( championshipPlace == 1 ) {
						trophy = ICONS[ 68 ];
						TITLE = "Has terminado segundo";
					}  else if( championshipPlace == 2 ) {
						trophy = ICONS[ 67 ];
						TITLE = "Has terminado tercero";
					} else {
						// Below third place there is no trophy, only a sentence naming the place.
						drawScrollText("Has terminado "
							+ RaceData.placeLabels[ championshipPlace ]
                                + " en el Campeonato.", textY + 4, true );
						TITLE = null;
						trophy = null;
                    }
					if( trophy!=null ) {
                    g.drawImage(trophy, 88, textY, Graphics.HCENTER | Graphics.TOP);
                    // Title and prize appear on two lines separated by '~'.
                    drawScrollText(TITLE + "~" + "Has ganado $" + prizeMoney, textY + trophy.getHeight(), true);
                }

                } else if (screenId == 190) {
                    // About screen: credits text scrolls in the panel, with a version line below
                    // it if one is set.
                    clearPanel();
                    g.setFont(tinyFont);
                    drawScrollText(
                        "Velocira Extreme © 2004 Harbor Games Co., a Sample Holdings company. Harbor and " +
                        "Sample are trademarks of Sample Holdings Corp.. Official Product under " +
                        "license of Velocira® Group. Copyright© 2004 Velocira®. " +
                        "All rights reserved." +
                        "~ ~ ~Equipo de desarrollo" +
                        "~Greenfield Works Co." +
                        "~ ~Programador jefe" +
                        "~Alex Example" +
                        "~ ~Director artístico" +
                        "~Sam Sample" +
                        "~ ~Greenfield Works Garantía de calidad" +
                        "~Jordan Placeholder" +
                        "~ ~Greenfield Works Production" +
                        "~Casey Demo" +
                        "~ ~Gracias a Brightline " +
                        "y Harbor", 52 - listScroll, true);
                    g.setFont(smallFont);
                    if (Ducati.version != null) {
                        drawShadowText(
"Versión " + Ducati.version,
88, 160, Graphics.TOP | Graphics.HCENTER, g, 65535);
                    }
                    drawScrollArrows();
				} else if( screenId == 100 ) {
					// Race results built by finishRace.
					clearPanel();
					g.setFont(smallFont);
					g.setColor( 16777215 );
					drawScrollText(resultText, 52 - listScroll, true);
					drawScrollArrows();
				} else if( screenId == 160 ) {
                    // the player's own rider is skipped in the list of opponents
                    int riderIndex = betRider < selectedRider ? betRider : betRider + 1;
					// riderIndex maps the opponent slot to a rider by skipping the player's own
					// rider. With selectedRider 2, slots 0 to 5 map to riders 0, 1, 3, 4, 5 and 6.
					int y = 56 + ICONS[32].getHeight();
					clearPanel();

                    g.drawImage(ICONS[32 + riderIndex], 4, y,
                            Graphics.BOTTOM | Graphics.LEFT);
					g.setFont( bigFont );
                    drawShadowText(RaceData.racerNames[riderIndex], 32, y, Graphics.BOTTOM | Graphics.LEFT, g, 65280);

					g.setFont(smallFont);
					g.setColor( 16777215 );
                    g.drawString("Aceptar", 2, 207, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("Borrar", 174, 207, Graphics.BOTTOM | Graphics.RIGHT);

					// The "Cantidad para jugar" label sits one line above the money and stake
					// line.
					int lineSpacing = smallFont.getHeight() + 1;
                    drawShadowText("Dinero: $" + money, 2,
                                   156, Graphics.BOTTOM | Graphics.LEFT, g, 65535);

					drawShadowText("Apostar $"
							+ betAmount, 174, 156,
							Graphics.BOTTOM | Graphics.RIGHT, g, 16776960
						);

					drawShadowText(
"Cantidad para jugar",
							88, 156 - lineSpacing,
                            Graphics.BOTTOM | Graphics.HCENTER, g, 16777215
                    );

					// The random prompt is drawn below the rider's icon.
					drawScrollText(RaceData.betPrompts[ betPromptIndex ],
							y + 2, true
						);

                } else if (screenId == 40) {
					// Rider select: seven icons 24 pixels apart from x = 5, with the chosen one
					// boxed and its name and description below.
					clearPanel();

					final int START_X = 5;

                    for (int i = 0; i < 7; i++) {
						g.drawImage(ICONS[32 + i], START_X + 24 * i, 54, 0);
                    }

					int y = 58 + ICONS[32].getHeight();
					g.setFont(tinyFont);

                    drawShadowText(RaceData.racerNames[selectedRider], 88, y, Graphics.TOP | Graphics.HCENTER, g, 16711680);
					g.setColor(16777215);

					// highlight current character
					drawSelectionBox( g, START_X + 24 * selectedRider, 54, ICONS[32].getWidth(),
									ICONS[32].getHeight() );
                    // The description starts below the tiny-font name with 2 pixels of padding.
                    drawScrollText(RaceData.racerDescriptions[selectedRider], y + tinyFont.getHeight() + 2, true);

                } else if (screenId == 120) {
                    // Purchase confirmation (screen 120, set directly by handleKey): the chosen
                    // bike's base specs.
                    clearPanel();

					g.setFont(smallFont);
					int lineSpacing = smallFont.getHeight();
                    // Line spacing is 1.25 × font height; a 12-pixel font gives 15.
                    lineSpacing += lineSpacing >> 2;
                    drawShadowText(RaceData.bikeModels[cursor],
                            88, 50 + lineSpacing, Graphics.TOP | Graphics.HCENTER, g, 65280);
                    drawShadowText("Potencia: " + RaceData.bikeSpecs[cursor][0][1] + "HP", 88, 50 + (lineSpacing << 1),
                            Graphics.TOP | Graphics.HCENTER, g, 16777215);
                    drawShadowText("Par motor: " + RaceData.bikeSpecs[cursor][0][2] + "Nm", 88, 50 + lineSpacing * 3,
                        Graphics.TOP | Graphics.HCENTER, g, 16777215);
                    drawShadowText("Peso: " + RaceData.bikeSpecs[cursor][0][3],
                            88, 50 + (lineSpacing << 2), Graphics.TOP | Graphics.HCENTER, g, 16777215);
                    drawShadowText("Velocidad: " + RaceData.engineStats[cursor][0][0],
                            88, 50 + lineSpacing * 5, Graphics.TOP | Graphics.HCENTER, g, 16777215);

                } else if (screenId == 140) {
                    // Part selection: the current icon, name and stats for the cursor's option,
                    // and the net cost after trading in the owned part.
                    clearPanel();

                    int iconSize = ICONS[ 39 + tabIndex ].getWidth();
                    g.setFont(smallFont);
                    int lineSpacing = g.getFont().getHeight();
                    drawShadowText("Dinero: $" + money, 44,
                            panelBottom - lineSpacing - 2, Graphics.TOP | Graphics.HCENTER, g, 65535);

					int x1 = 116;
					int textX = 88;
					g.setColor(16777215);
					int cost;
					// Engine tab. The trade-in is the owned engine's price reduced by its damage
					// percentage: 200 at 25% damage gives 150.
					if( tabIndex == 3 ) {
                        cost = RaceData.engineStats[bikeIndex][upgradeLevels[tabIndex]][1] * (100 - (PlayerCar.damage[3] >> 16)) / 100;
						// background outline
                        g.drawRect(2, screenCenterY - iconSize / 2 - 2, iconSize + 3, iconSize + 3);
						if( bikeIndex == 4 )
							g.drawImage( ICONS[89], 4, screenCenterY,
										 Graphics.LEFT | Graphics.VCENTER );
						else g.drawImage( ICONS[42], 4, screenCenterY, Graphics.LEFT | Graphics.VCENTER);
                        drawShadowText(RaceData.bikeSpecs[bikeIndex][cursor][0],
                                textX, 52, Graphics.TOP | Graphics.HCENTER, g, 16711680);
						drawShadowText("Potencia: " + RaceData.bikeSpecs[bikeIndex][cursor][1] + "HP", x1, screenCenterY - lineSpacing - (lineSpacing >> 1),
                            Graphics.TOP | Graphics.HCENTER, g, 16777215);
						drawShadowText("Par motor: " + RaceData.bikeSpecs[bikeIndex][cursor][2] + "Nm", x1, screenCenterY - (lineSpacing >> 1),
                            Graphics.TOP | Graphics.HCENTER, g, 16777215);
						drawShadowText("Velocidad: " + RaceData.engineStats[bikeIndex][cursor][0], x1, screenCenterY + (lineSpacing >> 1),
                            Graphics.TOP | Graphics.HCENTER, g, 16777215);
						if( cursor == upgradeLevels[tabIndex] ) {
							drawShadowText("Tienes", 132,
								panelBottom - lineSpacing - 2,
                            Graphics.TOP | Graphics.HCENTER, g, 16776960);
						} else {
							// The price shown is the new engine's price minus that trade-in.
							drawShadowText("Coste $" + (RaceData.engineStats[bikeIndex][cursor][1] - cost), 132,
								panelBottom - lineSpacing - 2,
                            Graphics.TOP | Graphics.HCENTER, g, 16777215);
						}
                    } else {
                        // background outline
                        g.drawRect(2, screenCenterY - iconSize / 2 - 2, iconSize + 3, iconSize + 3);
                        // Exhaust option 1 has its own icon.
                        if (tabIndex == 2 && cursor == 1) {
							g.drawImage( ICONS[87], 4, screenCenterY,
										 Graphics.LEFT | Graphics.VCENTER );
                        } else {
							g.drawImage( ICONS[39 + tabIndex], 4, screenCenterY,
										 Graphics.LEFT | Graphics.VCENTER );
                        }
                        // Same trade-in rule for the other parts, using bikeStats column 0 as the
                        // price.
                        cost = RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][0] * (100 - (PlayerCar.damage[tabIndex] >> 16)) / 100;
						drawShadowText(RaceData.upgradeOptions[tabIndex][cursor], textX,
									   52, Graphics.TOP | Graphics.HCENTER, g, 65280);
						if( tabIndex == 1 ) {
							// The suspension label joins name 0 with names 1 to cursor, so higher
							// levels list more items.
							String suspension = RaceData.suspensionNames[0];

							for( int i = 0; i < cursor; i++ ) {
								suspension += RaceData.suspensionNames[i + 1];
							}
							g.setFont( tinyFont );
							drawShadowText(suspension, textX, 52 + lineSpacing,
                            Graphics.TOP | Graphics.HCENTER, g, 16776960);
							g.setFont( smallFont );
                        }
						// Wheels show front and rear weights; other parts show the weight change
						// compared with the owned level.
						if( tabIndex == 0 ) {
							drawShadowText("Delantera: " + RaceData.wheelWeights[cursor][0] + "kg", x1 + 8, screenCenterY - (lineSpacing << 1),
								Graphics.TOP | Graphics.HCENTER, g, 16777215);
							drawShadowText("Trasera: " + RaceData.wheelWeights[cursor][1] + "kg", x1 + 8, screenCenterY - lineSpacing,
								Graphics.TOP | Graphics.HCENTER, g, 16777215);
						} else {
							// difference between new and current part
							drawShadowText("Peso: " + (RaceData.bikeStats[tabIndex][cursor][2] - RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][2]), x1,
									screenCenterY - lineSpacing,
								Graphics.TOP | Graphics.HCENTER, g, 16777215);
						}
						// Speed change compared with the owned level; negative values mean slower.
						drawShadowText("Velocidad: " + (RaceData.bikeStats[tabIndex][cursor][1] - RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][1]), x1,
									   105,
									   Graphics.TOP | Graphics.HCENTER, g, 16777215);
						if( cursor == upgradeLevels[tabIndex] ) {
							drawShadowText("Tienes", 132, panelBottom - lineSpacing - 2,
                            Graphics.TOP | Graphics.HCENTER, g, 16776960);
						} else {
							drawShadowText("Coste $" + (RaceData.bikeStats[tabIndex][cursor][0] - cost), 132,
								panelBottom - lineSpacing - 2,
                            Graphics.TOP | Graphics.HCENTER, g, 16777215);
						}
                    }

                    g.setFont(smallFont);

                    // The greying here uses the same owned or unaffordable test that makes
                    // handleKey ignore a purchase.
                    if (cursor == upgradeLevels[tabIndex] || (tabIndex<3 && RaceData.bikeStats[tabIndex][cursor][0] > money + cost)
						|| (tabIndex==3 && RaceData.engineStats[bikeIndex][cursor][1] > money + cost) ) {
                        g.setColor(9079434);
                    } else {
                        g.setColor(16777215);
                    }
                	g.drawString("Comprar", 2, 207, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Up and down wrap around the itemCount menu items.
     */
    private void moveSelection(final int keyState) {
		// Up and down wrap: with 3 items, up from 0 gives 2, and down from 2 gives 0.
		if( keyState == Canvas.UP ) {
			if( selectedIndex > 0 ) selectedIndex--;
			else selectedIndex = itemCount - 1;
			playSound(0);
		} else if( keyState == Canvas.DOWN ) {
			if( selectedIndex < itemCount - 1 ) selectedIndex++;
			else selectedIndex = 0;
			playSound(0);
		}
	}

    //-------//
    // Input //
    //-------//
    /**
     * Perform actions related to the given key, if the user is allowed to do them.
     */
    public final void handleKey(int keyState, RaceCanvas canvas) {
        // fire acts like the number key of the selected menu entry
        if( screenId != 160 && selectedIndex >= 0 && keyState == Canvas.FIRE )
            keyState = '1' + selectedIndex;
        // menus
        if (inPauseMenu) {
			// By this point, FIRE has already become '1' + selectedIndex, so FIRE on the third
			// pause entry arrives as '3'.
			if( screenId == 20 ) {
				if( waitingForKey ) {
					if(keyState != 0 ) {
						try { Thread.sleep(500); }
						catch( Exception error ) { }
						waitingForKey = false;
					}
				}  else if( keyState == '1' ) {
					// Leaves the pause menu, resumes the canvas and restarts the music stopped by
					// pauseGame.
					inPauseMenu = false;
					canvas.resume();
					startTune();
				} else if( keyState == '2' ) {
					soundEnabled = !soundEnabled;
					if( soundEnabled )
						menuItems[ 1 ] = "Sonido: S\u00cd/no";
					else menuItems[ 1 ] = "Sonido: s\u00ed/NO";
				} else if( keyState == '3' ) {
					// Practice, or no championship: save and return to the main menu with no
					// penalty.
					if( practiceMode || championshipRound < 0 ) {
						saveGame();
						inPauseMenu = false;
						setScreen(10, 0);
					} else {
						// abandoning a championship race puts the player last
						inPauseMenu = false;
						// setupGrid ranks the opponents by standing with the player last;
						// awardPoints then scores those places and advances the round, and the
						// standings are shown before saving.
						setupGrid();
						awardPoints();
						setScreen(200, 0);
						saveGame();
					}
				} else moveSelection(keyState);
			} else {
				// Options menu, opened from the main menu.
				if( keyState == '1' ) {
					soundEnabled = !soundEnabled;
					// Rebuilding the screen refreshes the sound label.
					setScreen(screenId, 0);
				} else if( keyState == '2' ) {
					try {
						// Deleting the store makes loadGame take its not-found branch, which
						// starts and saves a new game.
						RecordStore.deleteRecordStore("ducatiextreme");
						loadGame();
					} catch (Exception e) {
					}
					inPauseMenu = false;
					// Back to the main menu with "Opciones" selected.
					setScreen(screenId, 1);
				} else if( keyState == -7 ) {
					inPauseMenu = false;
					setScreen(screenId, 1);
				} else moveSelection(keyState);
            }
        } else {
			switch( screenId ) {
				case 10: // main menu
					if( keyState == '1' ) {
						// With no rider chosen yet, "Inicio" opens rider select, starting on rider
						// 0.
						if( selectedRider == -1 ) {
							selectedRider = 0;
							setScreen(40, 0);
						} else setScreen(50, 0);
					} else if( keyState == '2' ) {
						inPauseMenu = true;
						setScreen(screenId, 0);
					} else if( keyState == '3' ) {
						// -1 opens the topic list rather than a page.
						tabIndex = -1;
						setScreen( 30, 0 );
					} else if( keyState == '4' )
						setScreen(190, 0);
				else if( keyState == '5' )
					setScreen( 220, 1 );
				else moveSelection(keyState);
				break;
                case 30: // help
                    if (tabIndex < 0) {
                        if (keyState == -7 ) {
							setScreen( 10, 2 );
                        } else if (keyState > '0' && keyState < '5') {
                            // Fire was mapped to the number key of the selected entry, so the key
                            // names the chosen topic.
                            tabIndex = keyState - '1';
							setScreen( screenId, 0 );
                        } else {
                            moveSelection(keyState);
                        }
					} else {
						if( keyState == -7 ) {
							// Returns to the topic list with the page's topic selected; this local
							// variable hides the field of the same name.
							int category = tabIndex;
							tabIndex = -1;
							setScreen( screenId, category );
						} else if( keyState == Canvas.RIGHT ) { // next help page
							playSound(1);

							// Pages cycle through topics 0 to 3 in both directions.
							if( tabIndex == 3 )
								tabIndex = 0;
							else
								tabIndex++;
							listScroll = 0;
						} else if( keyState == Canvas.LEFT ) { // previous help page
							playSound(1);

							if( tabIndex == 0 )
								tabIndex = 3;
							else
								tabIndex--;
							listScroll = 0;
                        }
                    }
                    break;
				case 40: // rider select
                    if (keyState == -7) {
                        // Backing out clears the choice, so "Inicio" offers rider select again.
                        selectedRider = -1;
						setScreen( 10, 0 );
					} else if( keyState == '1' ) {
                        // Saves the chosen rider before the race menu opens.
                        saveGame();
						setScreen( 50, 0 );
					} else if( keyState == Canvas.RIGHT ) {
                        playSound(0);
                        if (selectedRider == 6) {
                            selectedRider = 0;
                        } else {
                            selectedRider++;
                        }
                        // Opponent order depends on the player's rider, so it is rebuilt on every
                        // change.
                        RacePhysics.buildOrder(selectedRider);
					} else if( keyState == Canvas.LEFT ) {
                        playSound(0);
                        if (selectedRider == 0) {
                            selectedRider = 6;
                        } else {
                            selectedRider--;
                        }
                        RacePhysics.buildOrder(selectedRider);
                    }
                    break;
                case 50: // race menu
                    if (keyState == -7) {
						setScreen( 10, 0 );
					} else if( keyState == '1' ) {
						// Practice always uses the lowest difficulty and starts from track 0.
						practiceMode = true;
						difficulty = 0;
						trackIndex = 0;
						setScreen( 90, 0 );
					} else if( keyState == '2' ) {
						practiceMode = false;
						// A new championship asks for difficulty first; a running one resumes at
						// the track matching its round.
						if( championshipRound == -1 )
							setScreen( 80, 0 );
                        else {
                            trackIndex = championshipRound;
							setScreen( 90, 0 );
                        }
                    } else if (keyState == '3' && championshipRound >= 0) {
                        // Abandoning ends the championship and resets the player's points;
                        // rebuilding the screen shows the three-entry menu.
                        championshipRound = -1;
                        RacePhysics.points[0] = 0;
                        saveGame();
						setScreen( screenId, 0 );
                    } else if ((keyState == '3' && championshipRound == -1) || (keyState == '4' && championshipRound >= 0) ) {
						setScreen( 60, 0);
                    } else {
                        moveSelection(keyState);
                    }
                    break;
				case 60: // shop
					if( keyState == -7 ) {
						// Returns to the race menu with "Tienda" selected, which is entry 2 or 3.
						setScreen( 50, championshipRound == -1 ? 2 : 3 );
					} else if( keyState == '1' ) {
						setScreen( 130, 0 );
					} else if( keyState == '2' ) {
						setScreen( 150, 0 );
					} else if( keyState == '3' ) {
                        // The bike shop starts on the owned bike; category is remembered so a
                        // purchase can restore it.
                        cursor = bikeIndex;
                        lastCategory = category;
                        setScreen(110, 0);
                    } else {
                        moveSelection(keyState);
                    }
					break;
				case 80: // difficulty
                    if (keyState == -7) {
                        setScreen( 50, 1 );
					} else if( keyState > '0' && keyState < '4' ) {
						// Keys '1' to '3' select difficulty 0 to 2 and start round 0 with zero
						// points for all seven cars.
						difficulty = keyState - '1';
                            trackIndex = 0;
                            championshipRound = 0;
                            for (int i = 0; i < 7; i++) {
                                RacePhysics.points[i] = 0;
                                // Each car's speed is column 0 of a random row of
                                // engineStats[difficulty] plus 0 to 9 extra.
                                RacePhysics.speeds[i] = RaceData.engineStats[difficulty][Math.abs(random.nextInt()) % RaceData.engineStats[difficulty].length][0] + Math.abs(random.nextInt()) % 10;
                            }
                            saveGame();
							setScreen( 90, 0 );
					} else moveSelection( keyState );
					break;
                case 90: // track select
					if( keyState == -7 ) {
						setScreen( 50, 0 );
					} else if( keyState == '1' ) {
                        betRider = -1;
                        // A bet is offered only in practice with more than $10; a random opponent
                        // slot from 0 to 5 is proposed.
                        if (practiceMode && money > 10) {
                            betRider = Math.abs(random.nextInt()) % 6;
                            setScreen(160, 0);
                        } else {
                            startRace();
                            }
					} else if( keyState == Canvas.RIGHT ) {
						if( practiceMode ) {
							playSound(0);
							// Practice tracks cycle through 0 to 8.
							trackIndex++;
                            if (trackIndex >= 9) {
                                trackIndex = 0;
							}
						}
					} else if( keyState == Canvas.LEFT ) {
						if( practiceMode ) {
							playSound(0);
							trackIndex--;
							if( trackIndex < 0 )
                                trackIndex = 8;
                        }
                    }
                    break;
				case 100: // race results
                    if (keyState == '1') {
						// After the results, practice returns to the race menu and a championship
						// shows the standings.
						if( practiceMode )
							setScreen( 50, 0 );
						else setScreen( 200, 0 );
                    }
                    break;
				case 110: // bike shop
                    if (keyState == -7) {
						setScreen( 60, 2 );
					} else if( keyState == '1' ) {
                        // Buying is allowed when money plus the trade-in covers the price.
                        // screenId is set directly, not through setScreen, so the bike page keeps
                        // its layout and the single entry is relabelled.
                        if (RaceData.bikePrices[cursor] <= money + bikeValue && cursor != bikeIndex) {
                            screenId = 120;
                            menuItems = new String[]{"¿Comprar?"};
                        }
					} else if( keyState == Canvas.RIGHT ) {
						playSound(0);
						cursor++;
						if( cursor == RaceData.bikePrices.length )
							cursor = 0;
					} else if( keyState == Canvas.LEFT ) {
						playSound(0);
						cursor--;
						if( cursor < 0 )
                            cursor = RaceData.bikePrices.length - 1;
                    }
                    break;
				case 120: // confirm bike purchase
                    if (keyState == -7) {
						setScreen( 110, 0 );
					} else if( keyState == '1' ) {
						// Trades in the whole bike. With $200, a bikeValue of 600 and a new bike
						// at 700, money becomes 200 + 600 - 700 = 100.
						category = lastCategory;
                        bikeIndex = cursor;
                        // trade in the old bike
                        money += bikeValue;
                        bikeValue = RaceData.bikePrices[bikeIndex];
                        money -= bikeValue;
                        PlayerCar.baseSpeed = RaceData.engineStats[bikeIndex][0][0];
                        PlayerCar.topSpeed = PlayerCar.baseSpeed;
                        PlayerCar.extraSpeed = RaceData.engineStats[bikeIndex][0][2];
                        PlayerCar.penalty = RaceData.engineStats[bikeIndex][0][3];

						// A new bike starts with every part at level 0 and undamaged.
						for( int i = upgradeLevels.length - 1; i >= 0; i-- ) {
							upgradeLevels[ i ] = 0;
							PlayerCar.damage[ i ] = 0;
                        }
                        saveGame();
						setScreen( 60, 2 );
                    }
                    break;
                case 130: // parts
                    if (keyState == -7) {
                        setScreen( 60, 0);
					} else if( keyState >= '1' && keyState <= '4' ) {
                        tabIndex = keyState - '1';
                        // The part list starts on the owned level.
                        cursor = upgradeLevels[tabIndex];
                        setScreen( 140, 0 );
					} else moveSelection( keyState );
                    break;
                case 140: // part select
					if( keyState == -7 ) {
						cursor = 0;
						// Returns to the parts list with this part selected.
						setScreen( 130, tabIndex );
					} else if( keyState == '1' ) {
						// price is the list price of the owned level; cost is its trade-in after
						// damage. For example, 200 × (100 - 25) / 100 = 150.
						int price = tabIndex < 3 ? RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][0] : RaceData.engineStats[bikeIndex][upgradeLevels[tabIndex]][1];
						// trade-in value of the current part, reduced by its damage
						int cost = price * (100 - (PlayerCar.damage[tabIndex] >> 16)) / 100;

						// ignore unaffordable or already owned option
						if( upgradeLevels[tabIndex] == cursor
							|| (tabIndex < 3 && RaceData.bikeStats[tabIndex][cursor][0] > money + cost)
							|| (tabIndex == 3 && RaceData.engineStats[bikeIndex][cursor][1] > money + cost) )
							return;
						// Swaps a part by removing the old level's money, value and speed
						// contributions and then adding the new one's; the new part starts
						// undamaged.
						if (tabIndex < 3) {
							money += cost;
							bikeValue -= price;
							// undo changes made by the old part
							PlayerCar.topSpeed -= RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][1];
							PlayerCar.baseSpeed -= RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][1];
							if (tabIndex == 1) {
								PlayerCar.extraSpeed -= RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][3];
							} else if (tabIndex == 2) {
								PlayerCar.penalty -= RaceData.bikeStats[tabIndex][upgradeLevels[tabIndex]][3];
							}

							// save new part
							upgradeLevels[tabIndex] = cursor;
							PlayerCar.damage[tabIndex] = 0;
							// add in new part's costs and speed
							money -= RaceData.bikeStats[tabIndex][cursor][0];
							bikeValue += RaceData.bikeStats[tabIndex][cursor][0];
							PlayerCar.topSpeed += RaceData.bikeStats[tabIndex][cursor][1];
							PlayerCar.baseSpeed += RaceData.bikeStats[tabIndex][cursor][1];
							if (tabIndex == 1) {
								PlayerCar.extraSpeed += RaceData.bikeStats[tabIndex][cursor][3];
							} else if (tabIndex == 2) {
								PlayerCar.penalty += RaceData.bikeStats[tabIndex][cursor][3];
							}
						} else {
							// Swaps the engine the same way, but topSpeed is set back to
							// baseSpeed, so any reduction from damage is cleared.
							money += cost;
							bikeValue -= price;
							// undo changes made by the old engine
							PlayerCar.baseSpeed -= RaceData.engineStats[bikeIndex][upgradeLevels[tabIndex]][0];
							PlayerCar.extraSpeed -= RaceData.engineStats[bikeIndex][upgradeLevels[tabIndex]][2];
							PlayerCar.penalty -= RaceData.engineStats[bikeIndex][upgradeLevels[tabIndex]][3];

							// save new engine
							upgradeLevels[tabIndex] = cursor;
							PlayerCar.damage[tabIndex] = 0;
							// add in new engine's costs and speed
							money -= RaceData.engineStats[bikeIndex][cursor][1];
							bikeValue += RaceData.engineStats[bikeIndex][cursor][1];
							PlayerCar.baseSpeed += RaceData.engineStats[bikeIndex][cursor][0];
							PlayerCar.topSpeed = PlayerCar.baseSpeed;
							PlayerCar.extraSpeed += RaceData.engineStats[bikeIndex][cursor][2];
							PlayerCar.penalty += RaceData.engineStats[bikeIndex][cursor][3];
						}

						saveGame();
					} else if( keyState == Canvas.RIGHT ) {
						playSound(0);
						cursor++;
						// Options wrap; engines use the current bike's engine table length.
						if( tabIndex < 3 && cursor == RaceData.upgradeOptions[tabIndex].length
							|| tabIndex == 3 && cursor == RaceData.engineStats[bikeIndex].length )
							cursor = 0;
					} else if( keyState == Canvas.LEFT ) {
						playSound(0);
						cursor--;
						if( cursor < 0 ) {
							if( tabIndex < 3 )
								cursor = RaceData.upgradeOptions[tabIndex].length - 1;
							else
								cursor = RaceData.engineStats[bikeIndex].length - 1;
						}
					}
					break;
				case 150: // repair
                     if (keyState == -7) {
						setScreen( 60, 1 );
					} else if( keyState >= '1' && keyState <= '5' ) {
						// The selection follows the pressed key, so the drawn box matches the
						// repaired entry.
						selectedIndex = keyState - '1';
						if( selectedIndex == 4 ) {
							// repair all parts at once
							int cost = 0;
                            for (int i = 0; i < 4; i++) {
                                cost += PlayerCar.damage[i] >> 16;
                            }
                            if (money >= cost) {
								money -= cost;
                                PlayerCar.damage[0] = 0;
                                PlayerCar.damage[1] = 0;
                                PlayerCar.damage[2] = 0;
								PlayerCar.damage[ 3 ] = 0;
								PlayerCar.topSpeed = PlayerCar.baseSpeed;
								saveGame();
							}
						} else {
							// each repair costs at most $5 and removes 5 units of damage
							int cost = PlayerCar.damage[ selectedIndex ] >> 16;
							if( cost > 5 )
								cost = 5;
							if( PlayerCar.damage[ selectedIndex ] > 0
								&& money >= cost ) {
								money -= cost;
                                if (PlayerCar.damage[selectedIndex] > 5 << 16) {
									PlayerCar.damage[ selectedIndex ] -= 5 << 16;
								} else {
									PlayerCar.damage[ selectedIndex ] = 0;
                                }
                                // Only engine damage lowers topSpeed, so only its repair resets
                                // speed.
                                if (selectedIndex == 3) {
                                    PlayerCar.topSpeed = PlayerCar.baseSpeed;
                                }
								saveGame();
							}
						}
					} else if( keyState == Canvas.UP ) {
						// This screen has no menu and itemCount is 0, so up and down over its five
						// entries are handled here.
						if( selectedIndex > 0 )
							selectedIndex--;
						else selectedIndex = 4;
					} else if( keyState == Canvas.DOWN ) {
						if( selectedIndex < 4 )
							selectedIndex++;
						else
							selectedIndex = 0;
					}
					break;
				case 160: // bet
					if( keyState == -7 ) {
						// The back key clears the typed amount instead of leaving.
						betAmount = 0;
					} else if( keyState >= '0' && keyState <= '9' ) {
						int digit = keyState - '0';
						if( betAmount!=0 || digit != 0 ) {
							// Appends the digit, ignoring leading zeros, and reverts if the bet
							// would exceed $50 or the money available. With $30, typing 4 then 5
							// leaves 4, because 45 is too much.
							int origVal = betAmount;
							betAmount *= 10;
							betAmount += digit;
							// bets are limited to $50 and the money available
							if( betAmount>50 || betAmount>money )
								betAmount = origVal;
						}
					} else if( keyState == Canvas.FIRE ) {
						// The stake is taken now and paid back double by finishRace on a win; a
						// zero stake cancels the bet.
						if( betAmount > 0 )
							money -= betAmount;
						else
							betRider = -1;
						System.gc();
						startRace();
					}
					break;
				case 190: // about
                    if (keyState == -7) {
						setScreen( 10, 3 );
					}
                    break;
                case 200: // championship standings
					if( keyState == '1' ) {
						// awardPoints raises the round to 9 after the last race, which leads to
						// the championship end screen.
						if( championshipRound == 9 )
							setScreen( 210, 0 );
                        else setScreen( 50, 1 );
                    }
                    break;
				case 210: // championship complete
                    if (keyState == '1') {
						setScreen( 10, 0 );
                    }
                    break;
				case 220: // exit
					if( keyState == -7 ) {
						setScreen( 10, 4 );
					} else if( keyState == '1' ) {
						// Exiting plays the closing credits as intro step 6; the step after that
						// makes render return -1.
						setScreen( 1100, 6 );
					} else if( keyState == '2' ) {
						setScreen( 10, 4 );
					} else		moveSelection( keyState );
					break;
				case 1100: // intro sequence
					// Intro steps can be skipped with FIRE, except the loading step.
					if( keyState == '1' && introStep != 5 ) {
						setScreen( 1100, ++introStep );
					}
                    break;
				default:
					break;
			}
        }
    }

    private void startRace() {
		// Screen 170 makes render return 1 so the caller runs the race, and the race music starts.
		screenId = 170;
		System.out.println("Trying to start tune");
		startTune();
    }

    public void finishRace() {
		// Stops the race music and sets the canvas state back to 0.
		stopTune();
        RaceCanvas.state = 0;

        if (betRider != -1) {
            // A lower place number is better, and opponent slot betRider is car betRider + 1.
            // Winning pays back twice the stake already deducted, a net gain of betAmount.
            if (RacePhysics.places[0] < RacePhysics.places[betRider + 1]) {
				money += betAmount << 1;
				resultText = "¡Ganaste la apuesta! Has ganado $" + betAmount;
			} else resultText = "Apuesta perdida. Entregas $" + betAmount;
		} else	resultText = "";
        if (!practiceMode) {
            // Championship prizes scale with difficulty: second place at difficulty 1 pays 2 × 50
            // = 100.
            final int multiplier = difficulty + 1;
            int prize;
            if (RacePhysics.places[0] == 1) {
                prize = multiplier * 100;
				resultText += "~ ~¡Has ganado!~Has ganado $" + prize;
			} else if( RacePhysics.places[0] == 2 ) {
                prize = multiplier * 50;
				resultText += "~ ~Has terminado segundo~Has ganado $" + prize;
			} else if( RacePhysics.places[0] == 3 ) {
                prize = multiplier * 20;
				resultText += "~ ~Has terminado tercero~Has ganado $" + prize;
			} else prize = 0;
            money += prize;
        }

		resultText += "~ ~Tiempo: " + RaceCanvas.formatTime( PlayerCar.raceTime );
		// A stored time of 0 means no record, so the first finish always sets one.
		if( PlayerCar.raceTime < bestRaceTimes[ trackIndex ]
							  || 0 == bestRaceTimes[ trackIndex ] ) {
			bestRaceTimes[ trackIndex ] = (int) PlayerCar.raceTime;
			resultText += "~¡Nuevo récord!~ ";
		}

		resultText += "~Mejor vuelta: " + RaceCanvas.formatTime( PlayerCar.bestLapTime );
        if (PlayerCar.bestLapTime < bestLapTimes[trackIndex]
                                      || 0 == bestLapTimes[trackIndex]) {
			bestLapTimes[ trackIndex ] = (int) PlayerCar.bestLapTime;
			resultText += "~¡Nuevo récord!~";
		}

        // Only championship races award points; awardPoints also advances the round before the
        // save.
        if( !practiceMode )
            awardPoints();
        saveGame();
        setScreen( 100, 0);
    }

    /** Award championship points for the race and advance to the next round */
    private void awardPoints() {
        // Places 1 to 5 earn 12 - 2 × place points (10, 8, 6, 4, 2), places 6 and 7 earn none, and
        // the gain is kept for display on the standings screen.
        for (int i = 0; i < 7; i++) {
            if (RacePhysics.places[i] <= 5) {
                POINTS_GAINED[i] = 12 - (RacePhysics.places[i] << 1);
                RacePhysics.points[i] += POINTS_GAINED[i];
            } else {
                POINTS_GAINED[i] = 0;
            }
        }

        championshipRound++;
    }

    public void pauseGame() {
        // Opens the pause menu with its second entry selected and stops the music, which startTune
        // restarts on resume.
        inPauseMenu = true;
        setScreen(20, 1);
		stopTune();
    }

    /**
     * Vertically centre a menu of the given size in the panel
     */
    private static void layoutMenu(int numItems) {
        // Centres the block of rows in the 108-pixel panel starting at 54, never above 54. With
        // LINE_HEIGHT 20, 5 items give (108 - 100) / 2 + 54 = 58, while 6 items would give 48,
        // which is clamped to 54.
        menuTop = (108 - numItems * LINE_HEIGHT) / 2;
        menuTop += 54;
        if( menuTop < 54 )
            menuTop = 54;
        menuCursorY = menuTop + LINE_HEIGHT * selectedIndex << 16;
    }

    /**
     * Draw shadowed text
     */
    private void drawShadowText(final String text, final int x, final int y, final int anchor, final Graphics g, final int rgb) {
        // The shadow offset is 2 pixels for the large font and 1 pixel otherwise, chosen by font
        // reference.
        final int shadow = g.getFont() == bigFont ? 2 : 1;

        g.setColor(0);
        g.drawString(text, x + shadow, y + shadow, anchor);
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);

    }

    /**
     * Draw title text at top right
     */
	private void drawTitle(Graphics g) {
		// Only drawn when the screen has a title.
		if( screenTitle != null ) {
			g.setColor( 16777215 );
			g.setFont(smallFont);
			g.drawString(screenTitle, 174, 4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draw wrapped text with '~' line breaks, centred, optionally clipped to the
     * middle panel, and update the maximum scroll amount.
     */
    private static void drawScrollText(final String text, int y, boolean setClip) {
        // Draws with the canvas graphics and its current font, so callers set the font first. The
        // clip covers the panel from y = 50 to 158.
        final Graphics g = RaceCanvas.graphics;
        if (setClip) {
            g.setClip(0, 50, 176, 108);
        }

        final String[] split = wrapText(text, 174, g);
        g.setColor(16777215);
        int i = 0;

        do { // for each line
            // Lines at y of 10000 or more are skipped, which lets drawCredits pass a huge y to
            // measure text without drawing it.
            if (y < 10000) {
                g.drawString(split[i], 88, y, Graphics.TOP | Graphics.HCENTER);
            }
            i++;
            // 1 for padding
            y += g.getFont().getHeight() + 1;
        } while (i < split.length);

        // Clipping is always reset to the full 176 × 208 screen afterwards.
        g.setClip(0, 0, 176, 208);

        // Total text height minus the 108-pixel panel when clipped, plus 2. For example, 12 lines
        // of 14 pixels give 180 - 108 + 2 = 74.
        listMaxScroll = (g.getFont().getHeight() + 1) * i;

        if (setClip) {
            listMaxScroll -= 108;
        }
        listMaxScroll += 2;
        // Called every frame, so a held up or down key scrolls one step per frame.
        scrollList();
    }

    /**
     * Draw a pulsating selection square
     */
    private void drawSelectionBox(Graphics g, int x, int y, int dx, int dy) {
        // Grey level follows a triangle wave in the low 8 bits of RaceCanvas.now, from 120 to 247.
        // For example, 200 folds to 55, giving 175.
        int color = (int) (RaceCanvas.now & 0xFF);

        if (color > 127) {
            color = 255 - color;
        }
        color += 120;
        g.setColor(color, color, color);

        // The box is visible only while bit 0x100 of now is clear, which makes it blink.
        if ((RaceCanvas.now & 0x100) == 0) {
            // A rectangle plus four lines just outside it form a two-pixel-thick frame.
            x--;
            y--;
            dx++;
            dy++;
            g.drawRect(x, y, dx, dy);
            g.drawLine(x, y - 1, x + dx, y - 1);
            g.drawLine(x, y + dy + 1, x + dx, y + dy + 1);
            g.drawLine(x - 1, y, x - 1, y + dy);
            g.drawLine(x + dx + 1, y, x + dx + 1, y + dy);
        }
    }

    private void drawSplash(Graphics g, boolean white) {
		// The strip moves one pixel left every 16 ms from 176 and stops at -88; after 1600 ms it
		// is at 76.
		splashOffset = (int) (176L - (System.currentTimeMillis() - stateStartTime >> 4));
		if( splashOffset < -88 )
			splashOffset = -88;
		int h = splashImages[1].getHeight();
		int y = screenCenterY - (h >> 1);
		int x = 88 - (splashImages[1].getWidth() >> 1);
		int x2 = x + splashImages[1].getWidth() - 10;
		g.setColor( 0 );
		g.fillRect( 0, 0, 176, 208 );
		g.drawImage( splashImages[0], 88, screenCenterY, Graphics.VCENTER | Graphics.HCENTER );
		g.setColor( 16777215 );
		g.setFont( tinyFont );
		// Drawing is clipped to the band the image occupies.
		g.setClip( 0, y, 176, h );
		// While the strip is over the image, the image is drawn in full only to the right of the
		// strip and as a 40-pixel slice at the strip itself.
		if( splashOffset >= x ) {
			g.clipRect( splashOffset + 38, y, x2 - (splashOffset + 38), h );
			g.drawImage( splashImages[1], 88, y, Graphics.HCENTER | Graphics.TOP );
			g.setClip( 0, y, 176, h );
			g.clipRect( splashOffset, y, 40, h );
			g.drawImage( splashImages[1], splashOffset, y, Graphics.LEFT | Graphics.TOP );
		} else {
			// Once the strip passes the image's left edge, the whole image is shown.
			g.drawImage( splashImages[1], 88, y, Graphics.HCENTER | Graphics.TOP );
		}
    }

    /**
     * Draw blinking scroll arrows below the panel, if needed
     */
    final private void drawScrollArrows() {
        // Arrows blink on bit 0x200 of now; each has a black shadow one pixel offset.
        if ((RaceCanvas.now & 0x200) == 0) {
            final int TIP = 184;
            final Graphics g = RaceCanvas.graphics;

            // A down arrow when there is more to scroll.
            if (listScroll < listMaxScroll) {
                g.setColor(0);
                g.fillTriangle(91, TIP + 1, 99, TIP + 1, 95, TIP + 9);
                g.setColor(16777215);
                g.fillTriangle(90, TIP, 98, TIP, 94, TIP + 8);
            }
            // An up arrow when already scrolled.
            if (listScroll > 0) {
                g.setColor(0);
                g.fillTriangle(79, TIP + 9, 87, TIP + 9, 83, TIP + 1);
                g.setColor(16777215);
                g.fillTriangle(78, TIP + 8, 86, TIP + 8, 82, TIP);
            }
        }
    }

    /**
     * Sort cars by championship points so that SORT_OPPONENTS[0] is first place.
     * Player is 0, opponents numbered 1-6.
     */
    private static final void sortChampionship() {
        // Fills the slots from the bottom, counting points upward from 0 and scanning cars 6 down
        // to 0 for each value. With points {4, 10, 0, 4, 0, 0, 0}, slots 0 to 6 become 1, 0, 3, 6,
        // 5, 4, 2; ties rank the lower car number higher. Every total must be zero or more, since
        // the loop ends only once all seven cars are placed.
        int i = 6;
        int points = 0;

        do {
            for (int j = 6; j >= 0; j--) {
                if (RacePhysics.points[j] == points) {
                    SORT_OPPONENTS[i] = j;
                    i--;
                }
            }
            points++;
        } while (i >= 0);
    }

    /** Give the computer drivers a place according to their standing in
    the championship and put the player last. */
    private final void setupGrid() {
        // Opponents get places 1 to 6 in standing order, skipping the player, who is forced to 7.
        sortChampionship();

        for (int i = 1, j = 0; j < 7; j++) {
            if (SORT_OPPONENTS[j] != 0) {
                RacePhysics.places[SORT_OPPONENTS[j]] = i;
                i++;
            }
        }
        RacePhysics.places[0] = 7;
    }

    /**
     * Clear the panel area
     */
    private final void clearPanel() {
        // Blacks out the 176 × 108 panel at y = 50, the same area drawScrollText clips to.
        RaceCanvas.graphics.setColor(0);
        RaceCanvas.graphics.fillRect(0, 50, 176, 108);
    }

    /** Play the select (0) or cancel sound */
    private static final void playSound(int i) {
        // Stops both sounds first so a new sound cuts off any still playing; 0 selects the select
        // sound, and any other value the cancel sound.
        if (soundEnabled) {
			selectSound.stop();
			cancelSound.stop();
			if( i == 0 )
				selectSound.play( 1 );
			else	cancelSound.play( 1 );
        }
    }

	/** Load resource data of up to 5000 bytes */
	public static byte[] readResource( String path ) {
		// Reads the resource twice: once into a 5000-byte buffer to learn its length, then again
		// into an array of exactly that length. Any exception returns null.
		try {
			byte[] file1 = new byte[ 5000 ];
			InputStream in = new RaceGame().getClass().getResourceAsStream( path );
			byte[] file2 = new byte[ in.read( file1 ) ];
			in.close();
			in = new RaceGame().getClass().getResourceAsStream( path );
			in.read( file2 );
			in.close();
			return file2;
		} catch( Exception error ) {
			return null;
		}
	}

    /** Betting is possible only on the bet screen before the race starts */
    public static boolean canBet() {
        // Betting is only open on the bet screen while the canvas state is 0.
        return RaceCanvas.state == 0 && screenId == 160;
    }

    private static void scrollList() {
        // bits 4 and 8 of the key state are up and down
        if ((RaceCanvas.keyState & 4) != 0) {
            if (listScroll > 0) {
                listScroll -= tinyFont.getHeight();
            }
        } else if ((RaceCanvas.keyState & 8) != 0
                && listScroll < listMaxScroll) {
            listScroll += tinyFont.getHeight();
        }
    }

    /**
     * Creates the music player and starts it, looping. To stop the music
     * use stopTune().
     */
    public void startTune() {
        // Does nothing with sound off. Otherwise it creates a fresh player and starts it looping
        // 200 times, with short pauses before and after; failures are swallowed.
        if (soundEnabled) {
			loadTune();
			try {
				try {
					Thread.sleep( 250 );
				} catch( Exception e ) { }
				tunePlayer.setLoopCount( 200 );
				tunePlayer.start();
				System.out.println("startTune()");
				try {
					Thread.sleep( 250 );
				} catch( Exception e ) { }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the music started by startTune() and closes the player.
     */
    static public void stopTune() {
        // Stops and closes the current player with pauses between the steps; errors, such as there
        // being no player yet, are ignored.
        try {
            tunePlayer.stop();
			System.out.println("stopTune()");
			try {
				Thread.sleep( 250 );
			} catch( Exception e ) { }
			tunePlayer.close();
		} catch (Exception e) {
        }
		try {
			Thread.sleep( 250 );
		} catch( Exception e ) { }
    }

	/**
	 * Loads "/" + path + ".png", returning null if the image cannot be created.
	 */
	private static Image loadImage( String path ) {
		Image image;
		try {
			image = Image.createImage( "/" + path + ".png" );
		} catch( Exception error ) {
			image = null;
		}
		return image;
	}

	private static void drawCredits() {
		// Full-screen credits on black, ending 4 seconds after the text is placed.
		Graphics g = RaceCanvas.graphics;
		g.setFont( tinyFont );
		g.setClip( 0, 0, 176, 208 );
		g.setColor( 0 );
		g.fillRect( 0, 0, 176, 208 );
		g.setColor( 16777215 );
		// the first pass only measures the text, drawing it off screen
		int offset = listMaxScroll == 0 ? -20000 : -(208 - listMaxScroll) >> 1;
		// The time limit is checked before drawing, so the step advances on the first frame past 4
		// seconds.
		if( System.currentTimeMillis() - stateStartTime > 4000 ) {
			setScreen( 1100, ++introStep );
			return;
		}
		drawScrollText( "Velocira Extreme © 2004 Harbor Games Co., a Sample Holdings company. Harbor and " +
						"Sample are trademarks of Sample Holdings Corp.. Official Product under " +
						"license of Velocira® Group. Copyright© 2004 Velocira®. " +
						"All rights reserved.", 1 - offset, false );
		// After the measuring pass, the timer restarts once, so the 4 seconds count from when the
		// text first appears.
		if( !creditsDone && offset >= listMaxScroll - 208 ) {
			creditsDone = true;
			stateStartTime = System.currentTimeMillis();
		}
	}

    /**
     * Builds a new MIDI player from the bundled tune, with pauses around the creation; a failure
     * is printed and the previous player reference is kept.
     */
    void loadTune() {
		try {
			Thread.sleep( 250 );
		} catch( Exception e ) { }
		System.out.println("loadTune()");
        try {
			// Creates a new player on every start; stopTune closes the last one.
			tunePlayer = Manager.createPlayer( getClass().getResourceAsStream( "/racer1.mid" ), "audio/midi" );
        } catch (Exception e) {
            System.out.println("Midi failed:" + e.toString());
		}
		try {
			Thread.sleep( 250 );
		} catch( Exception e ) { }
    }
}
