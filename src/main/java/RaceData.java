/**
 * RaceData - Static data definitions for the game.
 * Contains hardcoded game content: labels, racer names and descriptions,
 * track info, bike models, part and engine data, and help text.
 *
 * All fields are presentation-data constants with no logic. Should be never mutated.
 */
class RaceData {

    /** Ordinal labels 1 to 7 */
    public static final String[] placeLabels = {"1\u00ba", "2\u00ba", "3\u00ba", "4\u00ba", "5\u00ba", "6\u00ba", "7\u00ba"};
    /** Bet offer lines */
    public static final String[] betPrompts = {"\u00bfQuieres animar la carrera con una apuesta?", "Animemos esta carrera con una porra.", "\u00bfQuieres hacer una apuesta segura?", "\u00bfTodav\u00eda quieres apostar despu\u00e9s de haberte derrotado?", "Quiero ganar dinero f\u00e1cil y pareces un pardillo.", "Jugar es cosa de pardillos y como t\u00fa lo eres..."};
    /** Racer names */
    public static final String[] racerNames = {"Max", "Elvira", "James", "Simone", "Sito", "Mia", "Boris (Dr. Bo)"};
    /** Racer descriptions */
    public static final String[] racerDescriptions = {"Piloto de cazas, Max corre para volar.", "Elvira es incre\u00edble, el sue\u00f1o de todo hombre. Si sus neum\u00e1ticos hablasen la llamar\u00edan la trituradora.", "Le llaman el Rey James, rey del asfalto.", "Suave, r\u00e1pida, no choques contra esta preciosidad.", "Un espa\u00f1ol nacido para correr, Sito se deja los codos en el asfalto.", "Mujer de negocios de d\u00eda, una kamikaze en su Ducati.", "Cient\u00edfico espacial, el Dr. Bo lleva la teor\u00eda a la carretera."};
    /** TRACK INFO 9 TRACKS:  name, length */
    public static final String[][] trackInfo = {{"Autostrada Mil\u00e1n", "3, 36 km"}, {"Piedmont", "3,23 km"}, {"Calabria", "6,88 km"}, {"Sicilia", "3,15 km"}, {"Veneto", "3,52 km"}, {"Sardinia", "6,32 km"}, {"Valle del Po", "3,13 km"}, {"Autostrada Toscana", "3,56 km"}, {"Centopassi", "6,44 km"}};
    /** Track surface condition names */
    public static final String[] surfaceTypes = {"Seco", "H\u00famedo", "Variable"};
    /** BIKE 5 NAMES */
    public static final String[] bikeModels = {"Monster", "MultiStrada", "Paul Smart Replica", "SuperSport", "Superbike"};
    /** Price table */
    public static final int[] bikePrices = {0, 750, 1500, 2500, 4000};
    /** Part names: wheels, shocks, exhaust - three levels each */
    public static final String[][] upgradeOptions = {
        {"Rueda calle (DOT)", "Rueda aluminio", "Rueda magnesio"}, {"Amort. est\u00e1ndar", "Amort. carreras", "Amort. circuito"}, {"Acero inoxidable", "Fibra de carbono", "Titanio carreras"}
    };
    /** SUSPENSION labels: compression, rebound, preload */
    public static final String[] suspensionNames = {"Compresi\u00f3n", "/Rebote", "/Precarga"};
    /** Part data: 3 parts, 3 levels each, 4 values per level */
    public static final int[][][] bikeStats = {
        {{0, 0, 31, 0}, {100, 3, 23, 0}, {125, 6, 15, 0}}, {{0, 0, 0, 0}, {200, 3, -4, 10}, {300, 5, -7, 20}}, {{0, 0, 0, 0}, {150, 4, -2, 1}, {300, 6, -3, 2}}
    };
    /** Front and rear wheel weight in kg, one pair per wheel level */
    public static final String[][] wheelWeights = {{"8", "6"}, {"5.5", "4.8"}, {"4", "3"}};
    /** ENGINE SPECS per bike model: name and three figures  */
    public static final String[][][] bikeSpecs = {
        {{"Motor de 620 cc", "60", "53,3", "389"}, {"Motor de 800 cc", "73", "69", "394"}, {"Motor DS 1000 cc", "84", "84", "416"}}, {{"Motor DS 1000 cc", "84", "84", "441"}}, {{"Motor DS 1000 cc", "84", "84", "422,6"}}, {{"Motor de 800 cc", "74,5", "70", "409.3"}, {"Motor DS 1000 cc", "85,5", "87,5", "415,6"}}, {{"Testastretta 999", "124", "102", "438"}, {"Testastretta 999S", "136", "106", "438"}, {"Testastretta 999R", "150", "116,7", "423"}}
    };
    /** Per bike model, per engine: four values each */
    public static final int[][][] engineStats = {
        {{175, 0, 60, 5}, {190, 200, 85, 7}, {220, 400, 100, 10}}, {{210, 0, 90, 8}}, {{220, 0, 100, 9}}, {{195, 0, 85, 7}, {230, 600, 110, 11}}, {{260, 0, 120, 12}, {265, 800, 130, 14}, {275, 1200, 140, 16}}
    };
    /**
     * Help pages, indexed by screen; some describe the 2, 4, 6 and 8 number-key controls.
     */
    public static final String[] helpTexts = {"Utiliza el panel de control arriba y abajo o las teclas 2 y 8 para cambiar de marcha. La aceleraci\u00f3n es autom\u00e1tica, por lo que es importante elegir la marcha adecuada. Para girar a la izquierda y a la derecha, usa el panel de control o las teclas 4 y 6 para conducir la moto. Para tomar curvas m\u00e1s cerradas usa el deslizamiento de potencia: para ello, deja de pulsar la tecla de direcci\u00f3n y vuelve a pulsarla r\u00e1pidamente al tomar la curva. Si consigues realizar el deslizamiento de potencia, la parte posterior de la moto saldr\u00e1 disparada y del neum\u00e1tico posterior saldr\u00e1 una bocanada de humo, pero ten cuidado, este movimiento es peligroso. Si te deslizas durante mucho tiempo puedes perder el control y chocar.",
        "Usa las teclas izquierda y derecha del panel de control o las teclas 4 y 6 para elegir el objeto que deseas comprar. \u00a1Las piezas disponibles afectar\u00e1n al rendimiento de tu moto, as\u00ed que vuelve cuando tengas dinero! Echa un vistazo al estado de las piezas de tu moto en el taller y paga las reparaciones para mantener tu moto en un estado \u00f3ptimo.",
        "\u00a1Permanece en la pista! Si corres justo por el borde, tu moto se desgastar\u00e1 r\u00e1pidamente y a gran velocidad puede que sufras un accidente. Observa las se\u00f1ales que indican las curvas cerradas y d\u00e9jate llevar. Es crucial elegir la marcha adecuada para correr por las pistas de forma r\u00e1pida y segura."
        , "A la vez que practicas tienes la oportunidad de apostar hasta $50. Si tienes suficiente dinero y haces una apuesta, aseg\u00farate de superar a tu adversario para duplicar tu apuesta original."
    };
}
