/*
 * Loads PNG resources one at a time into a shared static array so callers can spread loading over
 * many frames, calling loadNext until it returns true and then reading images by fixed index (for
 * example face_00 at 32, speedo at 70, 321go at 85). loadIndex records progress between calls, and
 * clear empties the array.
 */
import javax.microedition.lcdui.Image;

final class ImageCache {

    /**
     * Holds exactly one slot per name in imageNames (90 of each), so each image's index is its
     * position in that list.
     */
    public static final Image[] images = new Image[90];
    /**
     * Also counts how many images have loaded; it advances only on success.
     */
    public static int loadIndex = 0;

    private static final String[] imageNames = {"road1", "road2", "road3", "road4", "road5", "road6", "bike1_A0", "bike1_A1", "bike1_A2", "bike1_A3", "bike1_A4",
        "bike1_A5", "bike1_A6", "bike1_A7", "bike1_A8", "bike1_A9", "bike1_A10", "bike1_Acrash0", "bike1_Acrash1", "bike1_Acrash2",
        "bike1_Acrash3bike", "bike1_Acrash3biker", "bike1_Aslidel02", "bike1_Awobblel", "bike1_Aslider02", "bike1_Awobbler", "menubar", "menu", "tyre", "spring",
        "tismall", "dsengsmall", "face_00", "face_01", "face_02", "face_03", "face_04", "face_05", "face_06", "tyre_big", "spring_big", "tibig", "dsengbig",
        "bike2_a0", "bike2_a5", "bike2_a10", "bike2_b0", "bike2_b5", "bike2_b10", "bike2_c0", "bike2_c5", "bike2_c10", "bike2_d0", "bike2_d5",
        "bike2_d10", "bike2_e0", "bike2_e5", "bike2_e10", "bike2_f0", "bike2_f5", "bike2_f10", "bike2_g0", "bike2_g5", "bike2_g10", "bike2_h0",
        "bike2_h5", "bike2_h10", "trophybronze", "trophysilver", "trophygold", "speedo", "infobar",
        "uluru", "city_1", "city_2", "bgsunset", "mountains_1", "mountains_2", "canyon_2", "bike_monster", "bike_multistrada", "bike_paulsilver",
        "bike_supersport", "bike_superbike", "smoke", "321go", "cfsmall", "cfbig", "sbengsmall", "sbengbig"
    };

    /**
     * Loads the next image in the list of images, if applicable
     * @return true if all images have been loaded, false if there is more to be loaded
     */
    public static boolean loadNext() {
        if (loadIndex < imageNames.length) {
            try {
                images[loadIndex] = Image.createImage("/" + imageNames[loadIndex] + ".png");
                loadIndex++;
            } catch (Exception e) {
                //the same image is tried again on the next call
            }
            // Returns false even right after the last image loads, so true arrives one call later.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Leaves loadIndex unchanged, so later loadNext calls return true without reloading anything.
     */
    public void clear() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }
}
