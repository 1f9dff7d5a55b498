/*
 * Runs the screens of a 176 by 204 pixel game as a state machine. paint, handleKey and tick each
 * switch on GameStage.prevState to draw, react to keys and advance timers for the screen being
 * shown, while stage.state and stage.dialogTimer serve as that screen's selection index and frame
 * counter. Within this class, changeScreen is where screens are swapped: it runs exit work for the
 * screen in GameStage.prevState, nulls that screen's images and calls System.gc, loads the new
 * screen's images, then passes the number to stage.changeState. setState defers a swap behind a
 * stripe or fade overlay that tick advances; when the forward pass ends, tick calls changeScreen
 * with GameStage.pendingState and plays the same overlay in reverse. Most game data and flags live
 * on the shared GameStage given to attach, which must run before the methods that read it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Keeps each screen's images in their own fields so changeScreen can drop exactly the set the old
 * screen used. The screen size, 176 by 204, is written as literals throughout. The drawing helpers
 * write to canvas, which paint sets at the start of each frame.
 */
public final class GameCanvas2 {

    /**
     * Replaced at the start of every paint; all drawing helpers below draw through it rather than
     * taking a Graphics argument.
     */
    public Graphics canvas;
    /**
     * Set by attach; nearly every method reads or changes fields on it, so attach has to come
     * first.
     */
    private GameStage stage;

    /**
     * Logo screen assets, loaded when changeScreen enters state 0 and nulled when it leaves it.
     * chooseSound is one sheet cut into a 135-pixel-wide question and two answer labels at source
     * x 135 and 163.
     */
    private Image logoImage;
    private Image chooseSound;
    private Image xiangyunImage;
    /**
     * Both cursor sprites are built on xiangyunImage; xiangyunSprite2 gets setMode(2) when loaded
     * and is drawn on the opposite side of the selected row from the first.
     */
    private Sprite xiangyunSprite;
    private Sprite xiangyunSprite2;
    /**
     * Created with action 0 when state 3 is entered. handleKey saves and restores its action
     * around a pause on the tutorial stage, and drawGameScene draws and advances it while time is
     * paused or the next-stage prompt shows.
     */
    public Sprite buttonSprite;
    /**
     * Background shared by screens 2, 9, 10, 11, 14 and 16; each of them loads it on entry, and
     * the unload branch for each of them nulls it again.
     */
    private Image coverInterface;
    private Image coverTitle;
    private Image bigBat;
    private Image coverDialog;
    private Image coverDialog1;
    private Image menuImage;
    private Image menuText;
    private Image arrowImage;
    private Image medalImage;
    private Image cloudImage;
    private Image chooseText;
    private Image jingAndPan;
    private Image gameLoading;
    private Image loadBoard;
    private Image loadTitle;
    private Image loadTitle1;
    /**
     * Tutorial pictures, each loaded only for one of stage indices 1, 7, 10 and 18 on the loading
     * screen; other stages get the loadTitle heading and the tip lines instead.
     */
    private Image teach1;
    private Image teach2;
    private Image teach3;
    private Image teach4;
    private Image boardUp;
    private Image boardDown;
    /**
     * Energy bar tiles; drawGameScene picks one per column by comparing energy with fractions of
     * the stage's stageTimes entry.
     */
    private Image green;
    private Image yellow;
    private Image orange;
    private Image red;
    /**
     * Result overlay: goldNiu is a strip of four 70 by 69 frames chosen by remaining energy and
     * drawn above the congratulation banner while medalShown is set.
     */
    private Image congratulation;
    private Image goldNiu;
    /**
     * Soft-key label sheet read in 13-pixel-high bands; drawSoftKeys chooses the band by its
     * source y.
     */
    private Image softKey;
    private Image buttonImage;
    private Image levelCloud;
    /**
     * Strip of ten equal digit glyphs; every drawNumber call passes getWidth() / 10 as the glyph
     * width.
     */
    private Image uiNumber;

    /**
     * One-element array holding the map image; loadMapImage creates it and releaseMapImage nulls
     * it again.
     */
    public Image[] mapTiles;
    public Image tangseng;
    public Image headImage;
    public Image damen;
    public Image effectImage;
    public Image doorImage;
    public Image strobeImage;
    public Image guideSign;
    public Image effectNumberImage;
    public Image introImage;

    /**
     * Static, so it outlives screen changes; set when the head sprite's action 5 reaches frame 50
     * and cleared by stopAnimations. While set it blocks energy drain, held-key movement and
     * ordinary game input, and lets the effect sprite update and draw.
     */
    public static boolean effectActive;
    /**
     * Shows the skip label on the story screen. The skip key acts only while it is true and clears
     * it; the reset prompt, the loading screen and the unpaid path after the story set it again.
     */
    public boolean skipVisible;

    /**
     * Set when the cover screen loads and cleared by the first accepted key there, so only one
     * press leads on to the main menu.
     */
    private boolean introReady;
    /**
     * Debounce across deferred screen changes: handlers that start a transition clear it, further
     * presses then do nothing, and changeScreen sets it true again when the new screen is entered.
     */
    public boolean inputReady = true;
    /**
     * Last direction the hero was sent, matching the move flag each key sets: 1 with moveUp, 2
     * with moveDown, 3 with moveLeft, 4 with moveRight. tick uses it to pick the standing pose,
     * and drawGameScene to place the effect sprite beside the hero.
     */
    public int effectSide = 4;
    /**
     * Set on every key release and cleared by tick when it starts a held-key move or picks a
     * standing pose, so each of those happens once per release rather than on every tick.
     */
    private boolean directionFree = true;
    /**
     * Camera offset subtracted from every world position drawn in drawGameScene. Leaving state 3
     * resets it to (0, -32), and head action 5 moves viewY up and down by 5 pixels.
     */
    public int viewX = 0;
    public int viewY = 0;

    /**
     * Cover screen animation positions; changeScreen sets the starting values on entering state
     * 16, and tick moves them each frame there.
     */
    private int bigBatX;
    private int bigBatY;
    private int coverY;
    private int coverDialogY;
    private int titleY = 100;
    /**
     * Toggled by pause-menu item 2; when set, drawGameScene overlays a map of the collision grid
     * at 5 pixels per tile.
     */
    public boolean showMinimap;
    /**
     * Modal prompts: while one is set, handleKey for its screen answers only that prompt, and
     * paint draws its box over the screen.
     */
    private boolean resetConfirm;
    private boolean coverBoxOn;
    private boolean exitConfirm;
    private boolean pendingReset;
    private boolean menuConfirm;
    /**
     * Tip lines drawn on the loading screen, one per row, for stages without a tutorial picture;
     * paint skips them while the array is null.
     */
    public String[] loadingTips;
    /**
     * Energy at the moment the pound key bought time. Head action 4 refills by fractions of
     * maxHealth minus this value, and frame 44 of that action sets it back to 0, so a refill
     * started with it at 0 adds the full maxHealth.
     */
    private int startHealth = 0;
    /**
     * Gap in pixels between the minimap's bottom edge and the text line kept free at the bottom of
     * the screen.
     */
    private int gridOffsetY = 6;
    /**
     * Ending picture, loaded the first time drawGameScene sees endFlag and dropped when tick
     * leaves for the main menu.
     */
    private Image cgImage = null;

    /**
     * Overlay state set by startTransition: transitionType picks the pattern, transitionFrame
     * counts ticks, and transitionReverse says whether the overlay is covering the old screen or
     * uncovering the new one.
     */
    private byte transitionType;
    private boolean transitionActive;
    private boolean transitionReverse;
    /**
     * Frames in one pass. tick acts only once transitionFrame exceeds it, so a pass lasts
     * transitionSteps + 2 ticks, counting the tick that ends it.
     */
    private int transitionSteps;
    /**
     * Stripe pitch in pixels and growth per frame, W for vertical stripes and H for horizontal
     * ones; all four are reset to 0 when a reverse pass ends.
     */
    private int stripeSizeW;
    private int stripeSizeH;
    private int stripeCountW;
    private int stripeCountH;
    private int transitionExtra;
    private int transitionFrame;
    /**
     * Key codes held for the length of one call: handleKeyRelease zeroes pendingRelease before
     * returning, and handleKey zeroes pendingKey after its screen switch.
     */
    private int pendingKey;
    private int pendingRelease;
    /**
     * Marks a payment send whose success has not yet been counted; tick in state 14 increments
     * ConfigReader.status once for it and clears the flag, so later polls do not count it again.
     */
    private boolean sendPending = true;
    /**
     * Gates stage.checkMove in tick; set back to true when the game screen is left.
     */
    public boolean canMove = true;
    /**
     * Direction the hero is moving in. handleKey sets one and clears the other three, tick can set
     * one from held keys, a key release clears the matching flag and clearKeys clears all four.
     */
    public boolean moveUp = false;
    public boolean moveDown = false;
    public boolean moveLeft = false;
    public boolean moveRight = false;
    /**
     * While set, paint shows only the continue prompt, tick does nothing, and handleKey waits for
     * the -22, -20 or KEY_NUM5 group to clear it and resume music.
     */
    public boolean resumeHint;
    public boolean pendingSwitch = true;
    /**
     * Pixel offset of the text within its box for the current page; reset to 0 on every page
     * change and moved by textHeight minus one line per key press.
     */
    public int scrollY;
    /**
     * Divisor of the energy bar width and base of the time refill; set to the stage's stageTimes
     * entry whenever time is bought. It has to be nonzero whenever drawGameScene draws a stage.
     */
    public int maxHealth;

    /**
     * Stores the shared stage and enters state 0, which loads the logo assets; stage is assigned
     * first because every branch of changeScreen reads it.
     */
    public final void attach(GameStage stage) {
        this.stage = stage;
        changeScreen((byte) 0);
    }

    /**
     * Starts a deferred change to nextState: the number waits in GameStage.pendingState while a
     * forward overlay of the given type plays, and tick calls changeScreen only when that pass is
     * over, then runs the overlay in reverse. With type 1 (8 steps), the swap happens on the tenth
     * tick.
     */
    public final void setState(byte nextState, int transition) {
        GameStage.pendingState = nextState;
        startTransition(transition, false);
    }

    /**
     * Swaps the current screen for newSta in four passes. First comes exit work keyed on the old
     * screen in GameStage.prevState, which also decides whether its images are kept. Then those
     * images are unloaded and System.gc runs, setup that needs no images runs (such as loading
     * text), and the new screen's images are loaded. Last, input is enabled again and
     * stage.changeState(newSta) is called.
     */
    public final void changeScreen(byte newSta) {
        boolean unloadOld = true;
        boolean loadNew = true;

        // Exit work for the screen being left; unloadOld is cleared where the next screen keeps
        // drawing the old one's images.
        switch (GameStage.prevState) {
            case 1:
                this.stage.story = null;
                break;
            case 3:
                // Going from the game to the pause menu (8), or to screen 14 with menuIndex 0,
                // keeps the stage images, because paint draws the game scene behind both.
                if (newSta == 8 || (newSta == 14 && this.stage.menuIndex == 0)) {
                    unloadOld = false;
                }
                this.stage.endFlag = false;
                // On the tutorial stage (index 0), leaving the game screen sets the step count
                // held by GameStage.score to 10.
                if (this.stage.stageIndex == 0 && GameStage.score != null) {
                    GameStage.score.setStep(10);
                }
                break;
            case 8:
                // The pause menu keeps the game images for every target except the main menu (2);
                // the game, settings and help screens draw the game scene again. Going to the main
                // menu also resets stageIndex to 0.
                if (newSta != 2) {
                    unloadOld = false;
                } else {
                    this.stage.stageIndex = 0;
                }
                break;
            case 10:
                this.stage.clearText();
                break;
            case 11:
                this.stage.clearText();
                break;
            case 12:
                this.stage.clearText();
                break;
            case 14:
                this.stage.clearText();
                break;
            case 15:
                // Leaving stage select for the main menu resets the stage index; going to the
                // story or the loading screen keeps the chosen index.
                if (GameStage.pendingState == 2) {
                    this.stage.stageIndex = 0;
                }
                break;
        }

        // Reached only when the first switch did not keep the images; each case nulls the fields
        // its screen loaded, so the System.gc below can reclaim them before the new screen loads.
        if (unloadOld) {
            switch (GameStage.prevState) {
                case 0:
                    this.logoImage = null;
                    this.xiangyunSprite = null;
                    this.xiangyunImage = null;
                    this.chooseSound = null;
                    break;
                case 1:
                    if (this.stage.story != null) {
                        this.stage.story.sceneImageFour = null;
                        this.stage.story.currentLines = null;
                        this.stage.story.buttonSprite = null;
                    }
                    break;
                case 2:
                    this.coverInterface = null;
                    this.menuImage = null;
                    this.menuText = null;
                    this.xiangyunImage = null;
                    this.xiangyunSprite = null;
                    this.xiangyunSprite2 = null;
                    break;
                // Full teardown of a stage: sprites, HUD images, map and character images are
                // released and stage.exitStage runs. The tutorial stage also gets its dialogue
                // lines and script flags set to the same values the pause-menu reset in tick uses.
                case 3:
                    this.guideSign = null;
                    this.boardUp = null;
                    this.boardDown = null;
                    this.stage.headSprite = null;
                    this.stage.heroSprite = null;
                    this.stage.doorSprite = null;
                    this.stage.exitSprite = null;
                    this.damen = null;
                    this.uiNumber = null;
                    this.green = null;
                    this.yellow = null;
                    this.orange = null;
                    this.red = null;
                    this.congratulation = null;
                    this.goldNiu = null;
                    this.softKey = null;
                    this.buttonImage = null;
                    this.levelCloud = null;
                    this.stage.exitStage();
                    this.releaseCharImages();
                    this.releaseGameImages();
                    this.releaseMapImage();
                    if (this.stage.stageIndex == 0) {
                        this.stage.infoLines = null;
                        this.stage.dialogLines = null;
                        this.stage.musicOn = true;
                        this.stage.dialogOpen = false;
                        this.stage.titleShown = false;
                        this.stage.hintOn = false;
                        this.stage.titleReady = true;
                        this.stage.fadeBack = false;
                        this.stage.fadeOut = false;
                        this.stage.menuActive = true;
                        this.stage.flashing = false;
                        this.stage.frameCounter = 0;
                        this.stage.dialogStep = 0;
                        this.stage.subScene = 0;
                    }
                    this.stage.fadeDone = false;
                    this.stage.dialogStep = 0;
                    this.stage.subScene = 0;
                    // When stage.paid is set, leaving a stage moves stageIndex on by one, and the
                    // newSta == 2 check after it wins, so leaving for the main menu ends at 0. For
                    // example, paid on stage 4: going to screen 12 gives 5, going to screen 2
                    // gives 0.
                    if (this.stage.paid) {
                        this.stage.stageIndex++;
                    }
                    if (newSta == 2) {
                        this.stage.stageIndex = 0;
                    }
                    this.stage.exitReached = false;
                    // Camera and movement state are cleared so the next stage starts at view (0,
                    // -32) with no direction held.
                    this.viewX = 0;
                    this.viewY = -32;
                    this.stage.movingRight = false;
                    this.stage.movingLeft = false;
                    this.stage.movingUp = false;
                    this.stage.movingDown = false;
                    this.moveRight = false;
                    this.moveLeft = false;
                    this.moveDown = false;
                    this.moveUp = false;
                    this.canMove = true;
                    this.stage.medalShown = false;
                    this.stage.nextPrompt = false;
                    break;
                // Reached only when the pause menu leads to the main menu, the one target for
                // which the first switch leaves unloadOld set. It frees the menu images and the
                // stage underneath the same way case 3 does, but changes neither the stage index
                // nor the camera.
                case 8:
                    this.softKey = null;
                    this.menuImage = null;
                    this.menuText = null;
                    this.xiangyunImage = null;
                    this.xiangyunSprite = null;
                    this.xiangyunSprite2 = null;
                    this.guideSign = null;
                    this.boardUp = null;
                    this.boardDown = null;
                    this.stage.headSprite = null;
                    this.stage.heroSprite = null;
                    this.stage.doorSprite = null;
                    this.stage.exitSprite = null;
                    this.damen = null;
                    this.uiNumber = null;
                    this.green = null;
                    this.yellow = null;
                    this.orange = null;
                    this.red = null;
                    this.congratulation = null;
                    this.goldNiu = null;
                    this.stage.exitStage();
                    this.releaseCharImages();
                    this.releaseGameImages();
                    this.releaseMapImage();
                    if (this.stage.stageIndex == 0) {
                        this.stage.infoLines = null;
                        this.stage.dialogLines = null;
                        this.stage.musicOn = true;
                        this.stage.dialogOpen = false;
                        this.stage.titleShown = false;
                        this.stage.hintOn = false;
                        this.stage.titleReady = true;
                        this.stage.fadeBack = false;
                        this.stage.fadeOut = false;
                        this.stage.menuActive = true;
                        this.stage.flashing = false;
                        this.stage.frameCounter = 0;
                        this.stage.dialogStep = 0;
                        this.stage.subScene = 0;
                    }
                    break;
                // Settings and about use the same three images.
                case 9:
                case 11:
                    this.softKey = null;
                    this.coverInterface = null;
                    this.menuImage = null;
                    break;
                case 10:
                    this.softKey = null;
                    this.arrowImage = null;
                    this.coverInterface = null;
                    this.menuImage = null;
                    break;
                case 12:
                    this.teach1 = null;
                    this.teach2 = null;
                    this.teach4 = null;
                    this.teach3 = null;
                    this.gameLoading = null;
                    this.loadBoard = null;
                    this.loadTitle = null;
                    this.loadTitle1 = null;
                    break;
                case 14:
                    this.menuImage = null;
                    this.coverInterface = null;
                    break;
                case 15:
                    this.uiNumber = null;
                    this.menuImage = null;
                    this.cloudImage = null;
                    this.chooseText = null;
                    this.jingAndPan = null;
                    this.stage.tileMap = null;
                    this.medalImage = null;
                    this.headImage = null;
                    this.stage.medalSprite = null;
                    this.softKey = null;
                    break;
                case 16:
                    this.coverInterface = null;
                    this.coverTitle = null;
                    this.bigBat = null;
                    this.coverDialog = null;
                    this.coverDialog1 = null;
                    break;
            }
            // Collects the dropped images before the new screen allocates its own.
            System.gc();
        }

        // Setup that needs no images. It builds the story scene and loads text 1, 2, 4 and 3 for
        // screens 10, 11, 12 and 14. Stage select starts on stage 1.
        switch (newSta) {
            case 1:
                this.stage.story = new StoryScene();
                break;
            case 3:
                // Returning to the game from screens 8, 13 or 14 skips loading, because those
                // exits kept the stage images; entering from anywhere else loads them.
                if (GameStage.prevState != 8 && GameStage.prevState != 13 && GameStage.prevState != 14) {
                    break;
                }
                loadNew = false;
                break;
            case 10:
                this.stage.loadText((byte) 1);
                break;
            case 11:
                this.stage.loadText((byte) 2);
                break;
            case 12:
                this.stage.loadText((byte) 4);
                break;
            case 14:
                this.stage.loadText((byte) 3);
                break;
            case 15:
                this.stage.stageIndex = 1;
                break;
        }

        if (loadNew) {
            System.gc();
            switch (newSta) {
                case 0:
                    this.logoImage = GameUtil.loadImage("logo_c");
                    this.chooseSound = GameUtil.loadImage("choosesound");
                    this.xiangyunImage = GameUtil.loadImage("xiangyun");
                    this.xiangyunSprite = new Sprite("/xiangyun.sprite", this.xiangyunImage);
                    break;
                case 2:
                    this.menuImage = GameUtil.loadImage("menu");
                    this.coverInterface = GameUtil.loadImage("cover_interface");
                    this.menuText = GameUtil.loadImage("menutext");
                    this.xiangyunImage = GameUtil.loadImage("xiangyun");
                    this.xiangyunSprite = new Sprite("/xiangyun.sprite", this.xiangyunImage);
                    this.xiangyunSprite2 = new Sprite("/xiangyun.sprite", this.xiangyunImage);
                    this.xiangyunSprite2.setMode(2);
                    break;
                case 3:
                    // The guide sign is only loaded for the tutorial stage.
                    if (this.stage.stageIndex == 0) {
                        this.guideSign = GameUtil.loadImage("guide_sign");
                    }
                    this.boardUp = GameUtil.loadImage("standard_boarders_up");
                    this.boardDown = GameUtil.loadImage("standard_boarders_down");
                    this.headImage = GameUtil.loadImage("head");
                    this.stage.headSprite = new Sprite("/headSpx.sprite", this.headImage);
                    this.uiNumber = GameUtil.loadImage("ui_number");
                    this.green = GameUtil.loadImage("green");
                    this.yellow = GameUtil.loadImage("yellow");
                    this.orange = GameUtil.loadImage("orange");
                    this.red = GameUtil.loadImage("red");
                    this.congratulation = GameUtil.loadImage("congratulation");
                    this.goldNiu = GameUtil.loadImage("goldniu");
                    this.softKey = GameUtil.loadImage("softkey");
                    this.buttonImage = GameUtil.loadImage("button");
                    this.buttonSprite = new Sprite("/button.sprite", this.buttonImage);
                    this.buttonSprite.setAction(0);
                    this.levelCloud = GameUtil.loadImage("levelcloud");
                    break;
                case 8:
                    this.softKey = GameUtil.loadImage("softkey");
                    this.menuImage = GameUtil.loadImage("menu");
                    this.menuText = GameUtil.loadImage("menutext");
                    this.xiangyunImage = GameUtil.loadImage("xiangyun");
                    this.xiangyunSprite = new Sprite("/xiangyun.sprite", this.xiangyunImage);
                    this.xiangyunSprite2 = new Sprite("/xiangyun.sprite", this.xiangyunImage);
                    this.xiangyunSprite2.setMode(2);
                    break;
                case 9:
                case 11:
                    this.softKey = GameUtil.loadImage("softkey");
                    this.coverInterface = GameUtil.loadImage("cover_interface");
                    this.menuImage = GameUtil.loadImage("menu");
                    break;
                case 10:
                    this.softKey = GameUtil.loadImage("softkey");
                    this.coverInterface = GameUtil.loadImage("cover_interface");
                    this.menuImage = GameUtil.loadImage("menu");
                    this.arrowImage = GameUtil.loadImage("arrow");
                    this.uiNumber = GameUtil.loadImage("ui_number");
                    break;
                case 12:
                    // A loading screen for stage 1, 7, 10 or 18 gets its tutorial picture and the
                    // loadtitle1 heading; any other stage gets loadtitle, which paint pairs with
                    // the tip lines.
                    switch (this.stage.stageIndex) {
                        case 1:
                            this.teach1 = GameUtil.loadImage("teach1");
                            this.loadTitle1 = GameUtil.loadImage("loadtitle1");
                            break;
                        case 7:
                            this.teach2 = GameUtil.loadImage("teach2");
                            this.loadTitle1 = GameUtil.loadImage("loadtitle1");
                            break;
                        case 10:
                            this.teach4 = GameUtil.loadImage("teach4");
                            this.loadTitle1 = GameUtil.loadImage("loadtitle1");
                            break;
                        case 18:
                            this.teach3 = GameUtil.loadImage("teach3");
                            this.loadTitle1 = GameUtil.loadImage("loadtitle1");
                            break;
                    }
                    if (this.stage.stageIndex != 1 && this.stage.stageIndex != 7 && this.stage.stageIndex != 10
                            && this.stage.stageIndex != 18) {
                        this.loadTitle = GameUtil.loadImage("loadtitle");
                    }
                    this.gameLoading = GameUtil.loadImage("gameloading");
                    this.loadBoard = GameUtil.loadImage("loadboard");
                    break;
                case 14:
                    this.softKey = GameUtil.loadImage("softkey");
                    this.coverInterface = GameUtil.loadImage("cover_interface");
                    this.menuImage = GameUtil.loadImage("menu");
                    // After loadData(3), ConfigReader.status is copied into the slot counter for
                    // the current menuIndex, which paint shows as the first number of the N-of-M
                    // line.
                    this.stage.loadData((byte) 3);
                    this.stage.slotCounts[this.stage.menuIndex] = (byte) ConfigReader.status;
                    break;
                case 15:
                    this.uiNumber = GameUtil.loadImage("ui_number");
                    this.menuImage = GameUtil.loadImage("menu");
                    this.cloudImage = GameUtil.loadImage("cloud");
                    this.chooseText = GameUtil.loadImage("choosetext");
                    this.jingAndPan = GameUtil.loadImage("jingandpan");
                    this.medalImage = GameUtil.loadImage("medal");
                    this.headImage = GameUtil.loadImage("head");
                    this.stage.medalSprite = new Sprite("/gold.sprite", this.medalImage);
                    this.softKey = GameUtil.loadImage("softkey");
                    break;
                case 16:
                    this.coverInterface = GameUtil.loadImage("cover_interface");
                    this.coverTitle = GameUtil.loadImage("cover_title");
                    this.bigBat = GameUtil.loadImage("bigbat");
                    this.coverDialog = GameUtil.loadImage("cover_dialog");
                    this.coverDialog1 = GameUtil.loadImage("cover_dialog1");
                    // Starting layout of the cover animation: the bat begins at the right edge (x
                    // 176), the dialog box begins below the 204-pixel screen at y 260, and tick
                    // moves both.
                    this.bigBatX = 176;
                    this.bigBatY = 120;
                    this.coverY = 0;
                    this.coverDialogY = 260;
                    this.coverBoxOn = false;
                    this.introReady = true;
                    break;
            }
        }
        // Re-enables the input that handlers disabled when they started the transition leading
        // here.
        this.inputReady = true;
        // Called last, after the images are in place, so the stage receives the new state only
        // once its assets are loaded.
        this.stage.changeState(newSta);
    }

    /**
     * Runs gc before allocating the map image.
     */
    public final void loadMapImage() {
        System.gc();
        this.mapTiles = new Image[1];
        this.mapTiles[0] = GameUtil.loadImage("map_1");
    }

    /**
     * Called when a stage is left and from releaseResources; drops the map image, then the array,
     * then runs gc.
     */
    public final void releaseMapImage() {
        this.mapTiles[0] = null;
        this.mapTiles = null;
        System.gc();
    }

    /**
     * door and strobe are loaded only when absent, so repeated calls keep the images already held;
     * damen is loaded fresh on every call.
     */
    public final void loadGameImages() {
        if (this.doorImage == null) {
            this.doorImage = GameUtil.loadImage("door");
        }
        if (this.strobeImage == null) {
            this.strobeImage = GameUtil.loadImage("strobe");
        }
        this.damen = GameUtil.loadImage("damen");
    }

    public final void releaseGameImages() {
        this.doorImage = null;
        this.strobeImage = null;
        this.damen = null;
    }

    /**
     * Loads the hero and head images. changeScreen(3), which runs after this on the way into a
     * stage, loads head again and builds the head sprite from that copy, so the field ends up
     * holding the later load.
     */
    public final void loadCharImages() {
        this.tangseng = GameUtil.loadImage("tangseng");
        this.headImage = GameUtil.loadImage("head");
    }

    public final void releaseCharImages() {
        this.tangseng = null;
        this.headImage = null;
    }

    /**
     * Loads the map, door and character images a stage needs beyond what changeScreen(3) loads;
     * tick calls it when the loading bar completes, just before stage.enterStage.
     */
    public final void loadResources() {
        loadMapImage();
        loadGameImages();
        loadCharImages();
    }

    /**
     * Counterpart of loadResources; releaseMapImage runs gc itself.
     */
    public final void releaseResources() {
        releaseMapImage();
        releaseGameImages();
        releaseCharImages();
    }

    public final void stopMusic() {
        this.stage.pauseMusic();
    }

    /**
     * Clears the shake flag that tick and handleKey check before allowing tutorial movement and
     * energy drain.
     */
    public final void resetCamera() {
        this.stage.shakeActive = false;
    }

    /**
     * Clears the static effect flag, so tick stops calling stage.updateEffect and drawGameScene
     * stops drawing the effect sprite.
     */
    public final void stopAnimations() {
        effectActive = false;
    }

    /**
     * Clears all four move flags; tick calls it when energy reaches zero so the hero stops.
     */
    public final void clearKeys() {
        this.moveUp = this.moveRight = this.moveLeft = this.moveDown = false;
    }

    /**
     * Draws the soft-key labels for the current screen as 13-pixel bands of the softKey sheet,
     * chosen by source y 0, 13, 26, 39 or 52. The game screen places them at the outer edges (x 2
     * and 174 minus the sheet width); the menus inset them to x 25 and 151 minus the width.
     */
    private void drawSoftKeys() {
        switch (GameStage.prevState) {
            case 3:
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 2, 186, 0, 13,
                        this.softKey.getWidth(), 13);
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 174 - this.softKey.getWidth(), 186, 0, 0,
                        this.softKey.getWidth(), 13);
                break;
            case 8:
            case 14:
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 25, 191, 0, 39,
                        this.softKey.getWidth(), 13);
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 151 - this.softKey.getWidth(), 191, 0, 26,
                        this.softKey.getWidth(), 13);
                break;
            case 9:
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 25, 191, 0, 39,
                        this.softKey.getWidth(), 13);
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 151 - this.softKey.getWidth(), 191, 0, 52,
                        this.softKey.getWidth(), 13);
                break;
            case 10:
            case 11:
                // Text screens show a page counter in place of the right-hand label: pageIndex 0
                // of 3 pages reads 1/3, and only the left band is drawn.
                DrawUtil.drawOutlinedText(this.canvas,
                        (this.stage.pageIndex + 1) + "/" + this.stage.pageCount,
                        151 - this.softKey.getWidth(),
                        204 - GameScreen.fontHeight + 2, 15856442, 8599592, 0);
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 25, 191, 0, 39,
                        this.softKey.getWidth(), 13);
                break;
            case 15:
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 25, 189, 0, 39,
                        this.softKey.getWidth(), 13);
                DrawUtil.drawImageClipped(this.canvas, this.softKey, 151 - this.softKey.getWidth(), 189, 0, 26,
                        this.softKey.getWidth(), 13);
                break;
        }
    }

    /**
     * Draws the current page's lines inside the text box, shifted up by scrollY. The clip limits
     * drawing to the box, and the range check skips any line that would not fit whole, so no line
     * is cut at the box edges.
     */
    private void drawTextLines() {
        int lineY = 0;
        this.canvas.setClip(this.stage.boxX, this.stage.boxY, this.stage.textWidth, this.stage.textHeight);
        int line = 0;
        while (line < this.stage.textLines[this.stage.pageIndex].length) {
            lineY = this.stage.textY + GameScreen.fontHeight * line - this.scrollY;
            if (lineY >= this.stage.boxY && lineY <= this.stage.boxY + this.stage.textHeight - GameScreen.fontHeight) {
                DrawUtil.drawText(this.canvas, this.stage.textLines[this.stage.pageIndex][line],
                        this.stage.textX, lineY, 7484953, 0);
            }
            line++;
        }
        // Restores the full-screen clip for the drawing that follows.
        this.canvas.setClip(0, 0, 176, 204);
    }

    /**
     * Draws the game view: the ending picture and text when endFlag is set; otherwise tiles,
     * objects, door, exit and hero offset by the camera, then the HUD, the optional minimap,
     * scroll and effect overlays and any prompt box. Draws nothing when there is neither an ending
     * nor a tile map.
     */
    private void drawGameScene() {
        int objIdx;
        if (this.stage.endFlag || this.stage.tileMap == null) {
            if (this.stage.endFlag) {
                if (this.cgImage == null) {
                    this.cgImage = GameUtil.loadImage("cg1");
                }
                DrawUtil.drawImage(this.canvas, this.cgImage, 0, 0);
                // Three lines of ending text, centred at x 88 below the picture and one font
                // height apart.
                DrawUtil.drawText(this.canvas, "我的佛，终于逃出来了", 88, this.cgImage.getHeight() + 2,
                        16777215, 17);
                DrawUtil.drawText(this.canvas, "我终于又看到太阳了", 88,
                        this.cgImage.getHeight() + 2 + GameScreen.fontHeight, 16777215, 17);
                DrawUtil.drawText(this.canvas, "继续...天竺...", 88,
                        this.cgImage.getHeight() + 2 + (GameScreen.fontHeight << 1), 16777215, 17);
                return;
            }
            return;
        }

        // Sprites are drawn at world position minus viewX and viewY, after the tile map so they
        // cover it, and the hero last among them so it is above the rest.
        this.canvas.setClip(0, 0, 176, 204);
        this.stage.tileMap.setViewport(this.viewX, this.viewY);
        this.stage.tileMap.paint(this.canvas);

        if (this.stage.objects != null) {
            objIdx = 0;
            while (objIdx < this.stage.objects.length) {
                this.stage.objects[objIdx].sprite.draw(this.canvas,
                        this.stage.objects[objIdx].posX - this.viewX,
                        this.stage.objects[objIdx].posY - this.viewY);
                objIdx++;
            }
        }

        if (this.stage.doorSprite != null) {
            this.stage.doorSprite.draw(this.canvas,
                    this.stage.doorX - this.viewX,
                    this.stage.doorY - this.viewY);
        }

        // The exit sprite is not drawn on stages 7 and 21.
        if (this.stage.exitSprite != null && this.stage.stageIndex != 7 && this.stage.stageIndex != 21) {
            this.stage.exitSprite.draw(this.canvas,
                    this.stage.exitX - this.viewX,
                    this.stage.exitY - this.viewY);
        }

        if (this.stage.heroSprite != null) {
            this.stage.heroSprite.draw(this.canvas,
                    this.stage.heroSprite.posX - this.viewX,
                    this.stage.heroSprite.posY - this.viewY);
        }

        // The level cloud sits in the bottom-right corner, resting on the lower border.
        DrawUtil.drawImage(this.canvas, this.boardUp, 0, 0);
        DrawUtil.drawImage(this.canvas, this.boardDown, 0, 204 - this.boardDown.getHeight());
        DrawUtil.drawImage(this.canvas, this.levelCloud,
                176 - this.levelCloud.getWidth(),
                204 - this.boardDown.getHeight() - this.levelCloud.getHeight());

        // Bar width is 122 pixels scaled by energy over maxHealth, drawn as one 1-pixel column at
        // a time from x 48. The colour compares energy with stageTimes, not maxHealth: with both
        // at 400 and energy 250, the bar is 76 columns wide and uses the yellow tile, since 250 is
        // at least half (200) but below three quarters (300).
        int energyBar = 122 * this.stage.energy / this.maxHealth;
        for (int i = 0; i < energyBar; i++) {
            if (this.stage.energy >= (this.stage.stageTimes[this.stage.stageIndex] * 3 >> 2)) {
                DrawUtil.drawImage(this.canvas, this.green, i + 48, 5);
            } else if (this.stage.energy >= (this.stage.stageTimes[this.stage.stageIndex] >> 1)) {
                DrawUtil.drawImage(this.canvas, this.yellow, i + 48, 5);
            } else if (this.stage.energy >= (this.stage.stageTimes[this.stage.stageIndex] >> 2)) {
                DrawUtil.drawImage(this.canvas, this.orange, i + 48, 5);
            } else {
                DrawUtil.drawImage(this.canvas, this.red, i + 48, 5);
            }
        }

        // A two-digit stage number starts 4 pixels further left than a single digit.
        if (this.stage.stageIndex < 10) {
            DrawUtil.drawNumber(this.canvas, this.uiNumber, this.stage.stageIndex, 156,
                    204 - this.boardDown.getHeight() - this.levelCloud.getHeight() + 9,
                    this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
        } else {
            DrawUtil.drawNumber(this.canvas, this.uiNumber, this.stage.stageIndex, 152,
                    204 - this.boardDown.getHeight() - this.levelCloud.getHeight() + 9,
                    this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
        }

        // The step count from GameStage.score is shown in the top HUD at (85, 27).
        DrawUtil.drawNumber(this.canvas, this.uiNumber, GameStage.score.getStep(), 85, 27,
                this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);

        if (this.stage.headSprite != null) {
            this.stage.headSprite.draw(this.canvas, 0, -3);
        }

        // Minimap: one 5-pixel cell per tile, centred horizontally, its bottom edge gridOffsetY
        // pixels above the text line at the screen bottom. With 12 columns the left edge is (176 -
        // 60) >> 1 = 58.
        if (this.showMinimap) {
            for (int y = 0; y < this.stage.tileMap.getRows(); y++) {
                for (int x = 0; x < this.stage.tileMap.getColumns(); x++) {
                    // Cells are coloured by collision value in six groups: 2; 3 to 10; 11 to 14;
                    // 15; 16 to 30; and the rest (below 2 or above 30), which stage.isBlocked
                    // splits in two. Every group except 2 and the last also gets a 4-pixel
                    // outline.
                    if (this.stage.tileMap.getCollision(x, y) == 2) {
                        DrawUtil.fillRect(this.canvas,
                                (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                5, 5, 65280);
                    } else if (this.stage.tileMap.getCollision(x, y) <= 2 || this.stage.tileMap.getCollision(x, y) >= 11) {
                        if (this.stage.tileMap.getCollision(x, y) <= 10 || this.stage.tileMap.getCollision(x, y) >= 15) {
                            if (this.stage.tileMap.getCollision(x, y) == 15) {
                                DrawUtil.fillRect(this.canvas,
                                        (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                        204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                        5, 5, 16711935);
                                DrawUtil.drawRect(this.canvas,
                                        (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                        204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                        4, 4, 16777215);
                            } else if (this.stage.tileMap.getCollision(x, y) <= 15 || this.stage.tileMap.getCollision(x, y) > 30) {
                                // Only values below 2 or above 30 reach here; 2 and everything
                                // from 3 to 30 are taken by the other branches.
                                if (this.stage.isBlocked((byte) 0, (byte) 1, 0, x, y)) {
                                    DrawUtil.fillRect(this.canvas,
                                            (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                            204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                            5, 5, 29036);
                                } else {
                                    DrawUtil.fillRect(this.canvas,
                                            (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                            204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                            5, 5, 16777215);
                                }
                            } else {
                                DrawUtil.fillRect(this.canvas,
                                        (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                        204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                        5, 5, 65535);
                                DrawUtil.drawRect(this.canvas,
                                        (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                        204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                        4, 4, 16777215);
                            }
                        } else {
                            DrawUtil.fillRect(this.canvas,
                                    (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                    204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                    5, 5, 16776960);
                            DrawUtil.drawRect(this.canvas,
                                    (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                    204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                    4, 4, 16777215);
                        }
                    } else {
                        DrawUtil.fillRect(this.canvas,
                                (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                5, 5, 255);
                        DrawUtil.drawRect(this.canvas,
                                (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                4, 4, 16777215);
                    }
                    // The hero's cell, found by dividing its pixel position by the tile size, is
                    // painted over and blinks: it is skipped whenever energy is a multiple of 4,
                    // and energy falls by one per tick while a stage runs.
                    if (this.stage.heroSprite.posX / this.stage.tileMap.getTileWidth() == x
                            && this.stage.heroSprite.posY / this.stage.tileMap.getTileHeight() == y
                            && this.stage.energy % 4 != 0) {
                        DrawUtil.fillRect(this.canvas,
                                (176 - 5 * this.stage.tileMap.getColumns() >> 1) + x * 5,
                                204 - GameScreen.fontHeight - this.stage.tileMap.getRows() * 5 - this.gridOffsetY + y * 5,
                                5, 5, 16711680);
                    }
                    // Two outlines around the whole grid, one and two pixels outside its edges.
                    DrawUtil.drawRect(this.canvas,
                            (176 - 5 * this.stage.tileMap.getColumns() >> 1) - 1,
                            204 - this.gridOffsetY - this.stage.tileMap.getRows() * 5 - GameScreen.fontHeight,
                            5 * this.stage.tileMap.getColumns() + 1, 5 * this.stage.tileMap.getRows(), 16777215);
                    DrawUtil.drawRect(this.canvas,
                            (176 - 5 * this.stage.tileMap.getColumns() >> 1) - 2,
                            204 - this.gridOffsetY - this.stage.tileMap.getRows() * 5 - 1 - GameScreen.fontHeight,
                            5 * this.stage.tileMap.getColumns() + 3, 5 * this.stage.tileMap.getRows() + 2, 16777215);
                }
            }
        }

        // GameStage.score is created on demand before either scroll is drawn, since both scrolls
        // draw through it.
        if (this.stage.skillScrollOn) {
            if (GameStage.score == null) {
                GameStage.score = new IntroDrawer();
            }
            GameStage.score.drawSkillScroll(this.canvas, this.stage);
        }

        if (this.stage.timeScrollOn) {
            if (GameStage.score == null) {
                GameStage.score = new IntroDrawer();
            }
            GameStage.score.drawTimeScroll(this.canvas, this.stage);
        }

        // The effect sprite is placed beside the hero on the effectSide side. Case 1 adds half a
        // tile to x; case 2 adds half a tile to x and a full tile to y; case 3 adds half a tile to
        // y; case 4 adds a full tile to x and tileHeight minus half of it to y. With 16-pixel
        // tiles, case 4 gives (+16, +8).
        if (effectActive && this.stage.effectSprite != null) {
            switch (this.effectSide) {
                case 1:
                    this.stage.effectSprite.draw(this.canvas,
                            this.stage.heroSprite.posX - this.viewX + (this.stage.tileMap.getTileWidth() >> 1),
                            this.stage.heroSprite.posY - this.viewY);
                    break;
                case 2:
                    this.stage.effectSprite.draw(this.canvas,
                            this.stage.heroSprite.posX - this.viewX + (this.stage.tileMap.getTileWidth() >> 1),
                            this.stage.heroSprite.posY - this.viewY + this.stage.tileMap.getTileHeight());
                    break;
                case 3:
                    this.stage.effectSprite.draw(this.canvas,
                            this.stage.heroSprite.posX - this.viewX,
                            this.stage.heroSprite.posY - this.viewY + (this.stage.tileMap.getTileHeight() >> 1));
                    break;
                case 4:
                    this.stage.effectSprite.draw(this.canvas,
                            this.stage.heroSprite.posX - this.viewX + this.stage.tileMap.getTileWidth(),
                            this.stage.heroSprite.posY - this.viewY + this.stage.tileMap.getTileHeight()
                                    - (this.stage.tileMap.getTileHeight() >> 1));
                    break;
            }
        }

        // The pause menu skips this; it draws its own soft keys after its box.
        if (GameStage.prevState != 8) {
            drawSoftKeys();
        }

        // The floating number effect shows at a fixed HUD spot while reloadNeeded is set, except
        // on the tutorial stage.
        if (this.stage.reloadNeeded && this.stage.effectNumberSprite != null && this.stage.stageIndex != 0) {
            this.stage.effectNumberSprite.draw(this.canvas, 110, 25);
        }

        // The tutorial stage draws its own overlay through the stage.
        if (this.stage.stageIndex == 0) {
            this.stage.drawScreen(this.stage.stageIndex);
        }

        // Low-energy warning: a double outline around the bar, shown once energy is below an
        // eighth of stageTimes and blinking because it is skipped whenever energy is divisible by
        // 3. With stageTimes 400 it first appears at energy 49.
        if (this.stage.energy < (this.stage.stageTimes[this.stage.stageIndex] >> 3)
                && this.stage.energy % 3 != 0) {
            DrawUtil.drawRect(this.canvas, 45, 3, 127, 16, 14879242);
            DrawUtil.drawRect(this.canvas, 46, 4, 125, 14, 14879242);
        }

        if (this.stage.extraTimeConfirm) {
            drawFrame(0, 80, 176, 70);
            DrawUtil.drawOutlinedText(this.canvas, "是否使用加时道具", 88, 85, 15856442, 8599592, 17);
            DrawUtil.drawOutlinedText(this.canvas, "选否重新开始游戏", 88, 85 + GameScreen.fontHeight,
                    15856442, 8599592, 17);
            DrawUtil.drawOutlinedText(this.canvas, "否", 5, 145, 15856442, 8599592, 36);
            DrawUtil.drawOutlinedText(this.canvas, "是", 170, 145, 15856442, 8599592, 40);
        }

        if (this.stage.buyConfirm) {
            drawFrame(0, 80, 176, 60);
            DrawUtil.drawOutlinedText(this.canvas, "是否发送短信购买道具", 88, 85, 15856442, 8599592, 17);
            DrawUtil.drawOutlinedText(this.canvas, "否", 5, 135, 15856442, 8599592, 36);
            DrawUtil.drawOutlinedText(this.canvas, "是", 170, 135, 15856442, 8599592, 40);
        }

        if (this.stage.blocked) {
            drawFrame(0, 80, 176, 60);
            DrawUtil.drawOutlinedText(this.canvas, "此位置无法使用技能", 88, 100, 15856442, 8599592, 17);
        }

        // Drawing also advances the button sprite's frame, so this animation runs at the paint
        // rate rather than with tick.
        if (this.stage.timePaused && this.buttonSprite != null) {
            this.buttonSprite.draw(this.canvas, 88, 102);
            this.buttonSprite.nextFrame();
        }

        // Medal frame by energy against stageTimes: at least three quarters uses source x 0, at
        // least half 210, at least a quarter 140, otherwise 70. For example, stageTimes 400 and
        // energy 150 picks 140.
        if (this.stage.medalShown) {
            if (this.stage.energy >= (this.stage.stageTimes[this.stage.stageIndex] * 3 >> 2)) {
                DrawUtil.drawImageClipped(this.canvas, this.goldNiu, 53,
                        102 - this.congratulation.getHeight(), 0, 0, 70, 69);
            } else if (this.stage.energy >= (this.stage.stageTimes[this.stage.stageIndex] >> 1)) {
                DrawUtil.drawImageClipped(this.canvas, this.goldNiu, 53,
                        102 - this.congratulation.getHeight(), 210, 0, 70, 69);
            } else if (this.stage.energy >= (this.stage.stageTimes[this.stage.stageIndex] >> 2)) {
                DrawUtil.drawImageClipped(this.canvas, this.goldNiu, 53,
                        102 - this.congratulation.getHeight(), 140, 0, 70, 69);
            } else {
                DrawUtil.drawImageClipped(this.canvas, this.goldNiu, 53,
                        102 - this.congratulation.getHeight(), 70, 0, 70, 69);
            }
            DrawUtil.drawImage(this.canvas, this.congratulation,
                    176 - this.congratulation.getWidth() >> 1,
                    102 - this.congratulation.getHeight() + 10);
        }

        // Next-stage prompt; like the pause button, it advances its own animation as it is drawn.
        if (this.stage.nextPrompt && this.buttonSprite != null) {
            this.buttonSprite.draw(this.canvas, 88, 174);
            this.buttonSprite.nextFrame();
        }
    }

    /**
     * Draws a menu panel rows * 8 pixels tall, centred vertically. It is a filled body with
     * 8-pixel side tiles, plus 18-pixel top and bottom caps built from a 40-pixel end piece, nine
     * 11-pixel middle pieces and a transformed end piece at x 136. For 22 rows the body runs from
     * y 14 to 190, the top cap sits at y -2 and the bottom cap at 188.
     */
    private void drawBox(int rows) {
        DrawUtil.fillRect(this.canvas, 24, (204 - (36 + (rows << 3)) >> 1) + 18, 128, rows << 3, 16250766);

        int i;
        for (i = 0; i < rows; i++) {
            DrawUtil.drawImageClipped(this.canvas, this.menuImage, 11,
                    (204 - (36 + (rows << 3)) >> 1) + 18 + (i << 3), 105, 0, 13, 8);
            DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 152,
                    (204 - (36 + (rows << 3)) >> 1) + 18 + (i << 3), 0, 0, 13, 8, (byte) 4);
        }

        DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0,
                (168 - (rows << 3) >> 1) + 2, 0, 0, 40, 18);
        DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0,
                (168 - (rows << 3) >> 1) + 16 + (rows << 3), 52, 0, 40, 18);

        for (i = 0; i < 9; i++) {
            DrawUtil.drawImageClipped(this.canvas, this.menuImage, 40 + i * 11,
                    (168 - (rows << 3) >> 1) + 2, 41, 0, 11, 18);
            DrawUtil.drawImageClipped(this.canvas, this.menuImage, 40 + i * 11,
                    (168 - (rows << 3) >> 1) + 16 + (rows << 3), 93, 0, 11, 18);
        }

        DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 136,
                (168 - (rows << 3) >> 1) + 2, 78, 0, 40, 18, (byte) 4);
        DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 136,
                (168 - (rows << 3) >> 1) + 16 + (rows << 3), 26, 0, 40, 18, (byte) 4);
    }

    /**
     * Draws a bordered box across columns 0 to 175 and rows y to y + h - 1. Each side has a
     * four-pixel border of three colours with corner dots, and the interior is filled from (4, y +
     * 4), 168 wide and h - 8 high.
     */
    public final void drawFrame(int x, int y, int w, int h) {
        // 顶部边框
        DrawUtil.drawLine(this.canvas, 1, y, 174, y, 0);
        DrawUtil.drawLine(this.canvas, 2, y + 1, 173, y + 1, 15724420);
        DrawUtil.drawLine(this.canvas, 3, y + 2, 172, y + 2, 3219728);
        DrawUtil.drawLine(this.canvas, 3, y + 3, 172, y + 3, 3219728);

        // 底部边框
        DrawUtil.drawLine(this.canvas, 1, y + h - 1, 174, y + h - 1, 0);
        DrawUtil.drawLine(this.canvas, 2, y + h - 2, 173, y + h - 2, 15724420);
        DrawUtil.drawLine(this.canvas, 3, y + h - 3, 172, y + h - 3, 3219728);
        DrawUtil.drawLine(this.canvas, 3, y + h - 4, 172, y + h - 4, 3219728);

        // 左侧边框
        DrawUtil.drawLine(this.canvas, 0, y + 1, 0, y + h - 2, 0);
        DrawUtil.drawLine(this.canvas, 1, y + 2, 1, y + h - 3, 15724420);
        DrawUtil.drawLine(this.canvas, 2, y + 3, 2, y + h - 4, 3219728);
        DrawUtil.drawLine(this.canvas, 3, y + 3, 3, y + h - 4, 3219728);

        // 右侧边框
        DrawUtil.drawLine(this.canvas, 175, y + 1, 175, y + h - 2, 0);
        DrawUtil.drawLine(this.canvas, 174, y + 2, 174, y + h - 3, 15724420);
        DrawUtil.drawLine(this.canvas, 173, y + 3, 173, y + h - 4, 3219728);
        DrawUtil.drawLine(this.canvas, 172, y + 3, 172, y + h - 4, 3219728);

        // 四角点
        DrawUtil.drawLine(this.canvas, 1, y + 1, 1, y + 1, 0);
        DrawUtil.drawLine(this.canvas, 2, y + 2, 2, y + 2, 15724420);
        DrawUtil.drawLine(this.canvas, 174, y + 1, 174, y + 1, 0);
        DrawUtil.drawLine(this.canvas, 173, y + 2, 173, y + 2, 15724420);
        DrawUtil.drawLine(this.canvas, 1, y + h - 2, 1, y + h - 2, 0);
        DrawUtil.drawLine(this.canvas, 2, y + h - 3, 2, y + h - 3, 15724420);
        DrawUtil.drawLine(this.canvas, 174, y + h - 2, 174, y + h - 2, 0);
        DrawUtil.drawLine(this.canvas, 173, y + h - 3, 173, y + h - 3, 15724420);

        DrawUtil.fillRect(this.canvas, 4, y + 4, 168, h - 8, 9191936);
    }

    /**
     * Sets the overlay parameters and restarts the frame count. Types 1 and 2 grow every 16-pixel
     * band by 2 pixels a frame, so 8 frames fill each band; 3 and 4 grow bands by 4 a frame, with
     * band n starting n frames late; 5 grows both grids together; 6 is a full-screen alpha fade.
     * Fields a type does not set keep their previous values, which the end of a reverse pass
     * resets to 0.
     */
    private void startTransition(int type, boolean reverse) {
        this.transitionType = (byte) type;
        this.transitionReverse = reverse;
        this.transitionActive = true;
        this.transitionFrame = 0;
        switch (type) {
            case 1:
                this.transitionSteps = 8;
                this.stripeSizeH = 16;
                this.stripeCountH = 2;
                this.transitionExtra = 0;
                break;
            case 2:
                this.transitionSteps = 8;
                this.stripeSizeW = 16;
                this.stripeCountW = 2;
                this.transitionExtra = 0;
                break;
            // 15 steps: each of the twelve 16-row bands needs 4 frames at 4 pixels a frame, and
            // the last starts 11 frames late, so it is full at frame 15.
            case 3:
                this.transitionSteps = 15;
                this.stripeSizeH = 16;
                this.stripeCountH = 4;
                this.transitionExtra = 0;
                break;
            // Eleven 16-pixel columns fit across 176; the last starts 10 frames late and is full
            // at frame 14, inside the 17 steps.
            case 4:
                this.transitionSteps = 17;
                this.stripeSizeW = 16;
                this.stripeCountW = 4;
                this.transitionExtra = 0;
                break;
            // Both stripe sets reach the full 16-pixel pitch at frame 8, before the 10 steps run
            // out.
            case 5:
                this.transitionSteps = 10;
                this.stripeSizeW = 16;
                this.stripeCountW = 2;
                this.stripeSizeH = 16;
                this.stripeCountH = 2;
                this.transitionExtra = 0;
                break;
            // paint derives the fade alpha as transitionFrame * (255 / 15), which is 17 per frame.
            case 6:
                this.transitionSteps = 15;
                this.transitionExtra = 0;
                break;
        }
    }

    /**
     * Draws one frame: clears to colour 0, then draws either the resume prompt alone or the screen
     * chosen by GameStage.prevState, and finally the transition overlay over everything the screen
     * drew.
     */
    public final void paint(Graphics g) {
        this.canvas = g;
        if (this.canvas.getFont() != GameScreen.font) {
            this.canvas.setFont(GameScreen.font);
        }
        DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 0);

        // The resume prompt replaces everything, the transition overlay included, until handleKey
        // clears resumeHint.
        if (this.resumeHint) {
            DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 0);
            String hint = "5键继续游戏";
            int hintY = 204 - GameScreen.fontHeight >> 1;
            this.canvas.setColor(8599592);
            this.canvas.drawString(hint, 88, hintY, 17);
            this.canvas.setColor(15856442);
            this.canvas.drawString(hint, 88, hintY, 17);
            return;
        }

        switch (GameStage.prevState) {
            case 0:
                // Logo sequence: stage.state 0 to 2 each show the centred logo on a plain fill
                // while tick moves on every 20 ticks, and state 3 shows the sound prompt.
                switch (this.stage.state) {
                    case 0:
                        DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 16777215);
                        DrawUtil.drawImage(this.canvas, this.logoImage, (176 - this.logoImage.getWidth()) >> 1,
                                (204 - this.logoImage.getHeight()) >> 1);
                        break;
                    case 1:
                        DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 16777215);
                        DrawUtil.drawImage(this.canvas, this.logoImage, (176 - this.logoImage.getWidth()) >> 1,
                                (204 - this.logoImage.getHeight()) >> 1);
                        break;
                    case 2:
                        DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 16777215);
                        DrawUtil.drawImage(this.canvas, this.logoImage,
                                (176 - this.logoImage.getWidth()) >> 1,
                                (204 - this.logoImage.getHeight()) >> 1);
                        break;
                    // Sound prompt: chooseSound supplies the 135-pixel-wide question and the two
                    // answers cut from source x 135 and 163.
                    case 3:
                        DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 15848914);
                        DrawUtil.drawImageClipped(this.canvas, this.chooseSound, 20, 10, 0, 0, 135,
                                this.chooseSound.getHeight());
                        DrawUtil.drawText(this.canvas, "(关闭音乐使游戏更流畅)", 88,
                                13 + this.chooseSound.getHeight(), 8947848, 17);
                        DrawUtil.drawImageClipped(this.canvas, this.chooseSound, 88, 100, 135, 0, 28,
                                this.chooseSound.getHeight());
                        DrawUtil.drawImageClipped(this.canvas, this.chooseSound, 88, 150, 163, 0, 31,
                                this.chooseSound.getHeight());
                        // The cursor sits beside whichever answer soundChoice selects, at y 105 or
                        // 155, 5 pixels below that answer's image.
                        if (this.stage.soundChoice) {
                            this.xiangyunSprite.draw(this.canvas, 40, 105);
                            this.xiangyunSprite.nextFrame();
                            break;
                        } else {
                            this.xiangyunSprite.draw(this.canvas, 40, 155);
                            this.xiangyunSprite.nextFrame();
                            break;
                        }
                }
                break;
            // The story draws itself; the skip label sits at the bottom-left while skipVisible is
            // set.
            case 1:
                this.stage.story.paint(this.canvas);
                if (this.skipVisible) {
                    DrawUtil.drawText(this.canvas, "跳过", 1, 203, 8947848, 36);
                    break;
                }
                break;
            // Main menu. dialogTimer, which tick raises to 6 and holds, drives the opening: 0 is a
            // thin bar, 1 to 4 draw growing panels of 4, 8, 12 and 16 rows, 5 the full 22-row
            // panel, and 6 adds the item labels and cursors.
            case 2:
                this.canvas.setClip(0, 0, 176, 204);
                DrawUtil.drawImageClipped(this.canvas, this.coverInterface, 0, 0, 0, 0, 176, 204);
                switch (this.stage.dialogTimer) {
                    case 0:
                        DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0, 84, 0, 0, 40, 18);
                        DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0, 102, 52, 0, 40, 18);
                        for (int i = 0; i < 9; i++) {
                            DrawUtil.drawImageClipped(this.canvas, this.menuImage, 40 + i * 11, 84, 41, 0, 11,
                                    18);
                            DrawUtil.drawImageClipped(this.canvas, this.menuImage, 40 + i * 11, 102, 93, 0, 11,
                                    18);
                        }
                        DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 136, 84, 78, 0, 40,
                                18, (byte) 4);
                        DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 136, 102, 26, 0, 40,
                                18, (byte) 4);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawBox(this.stage.dialogTimer << 2);
                        break;
                    case 5:
                        drawBox(22);
                        break;
                    case 6:
                        drawBox(22);
                        // menuText is nine rows tall with two label versions side by side; every
                        // item is drawn from the right half, then the selected one again from the
                        // left half over it. Item i sits at y 26 + 27 * i.
                        for (int i = 0; i < this.stage.itemCount; i++) {
                            DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + i * 27,
                                    this.menuText.getWidth() >> 1, i * this.menuText.getHeight() / 9,
                                    this.menuText.getWidth() >> 1, this.menuText.getHeight() / 9);
                        }
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27,
                                0, this.stage.state * this.menuText.getHeight() / 9,
                                this.menuText.getWidth() >> 1, this.menuText.getHeight() / 9);
                        // Two cursors flank the selected row, 3 pixels above its label.
                        this.xiangyunSprite.draw(this.canvas,
                                176 - this.xiangyunImage.getWidth() - 5,
                                23 + this.stage.state * 27);
                        this.xiangyunSprite.nextFrame();
                        this.xiangyunSprite2.draw(this.canvas, this.xiangyunImage.getWidth() + 5,
                                23 + this.stage.state * 27);
                        this.xiangyunSprite2.nextFrame();
                        break;
                }
                // Reset and exit prompts are drawn over the menu; the exit prompt comes last and
                // fills the whole screen first.
                if (this.resetConfirm) {
                    drawFrame(0, 80, 176, 60);
                    DrawUtil.drawOutlinedText(this.canvas, "重新开始删除所有记录", 88, 85, 15856442, 8599592,
                            17);
                    DrawUtil.drawOutlinedText(this.canvas, "否", 5, 135, 15856442, 8599592, 36);
                    DrawUtil.drawOutlinedText(this.canvas, "是", 170, 135, 15856442, 8599592, 40);
                }
                if (this.exitConfirm) {
                    DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 20);
                    DrawUtil.drawOutlinedText(this.canvas, "是否退出?", 88, 102, 15856442, 8599592, 17);
                    DrawUtil.drawOutlinedText(this.canvas, "否", 5, 199, 15856442, 8599592, 36);
                    DrawUtil.drawOutlinedText(this.canvas, "是", 171, 199, 15856442, 8599592, 40);
                }
                break;
            case 3:
                drawGameScene();
                break;
            // Pause menu over the game scene: six fixed labels use menuText rows 8, 1, 7, 2, 3 and
            // 6, in the order of the actions handleKey gives items 0 to 5, and the switch below
            // redraws the selected row from the left half.
            case 8:
                drawGameScene();
                drawBox(22);
                DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26, this.menuText.getWidth() >> 1,
                        8 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9);
                DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 53, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9);
                DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 80, this.menuText.getWidth() >> 1,
                        7 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9);
                DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 107, this.menuText.getWidth() >> 1,
                        2 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9);
                DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 134, this.menuText.getWidth() >> 1,
                        3 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9);
                DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 161, this.menuText.getWidth() >> 1,
                        6 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                        this.menuText.getHeight() / 9);
                switch (this.stage.state) {
                    case 0:
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27, 0,
                                8 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                                this.menuText.getHeight() / 9);
                        break;
                    case 1:
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27, 0,
                                this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                                this.menuText.getHeight() / 9);
                        break;
                    case 2:
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27, 0,
                                7 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                                this.menuText.getHeight() / 9);
                        break;
                    case 3:
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27, 0,
                                2 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                                this.menuText.getHeight() / 9);
                        break;
                    case 4:
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27, 0,
                                3 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                                this.menuText.getHeight() / 9);
                        break;
                    case 5:
                        DrawUtil.drawImageClipped(this.canvas, this.menuText, 45, 26 + this.stage.state * 27, 0,
                                6 * this.menuText.getHeight() / 9, this.menuText.getWidth() >> 1,
                                this.menuText.getHeight() / 9);
                        break;
                }
                this.xiangyunSprite.draw(this.canvas, 176 - this.xiangyunImage.getWidth() - 5,
                        23 + this.stage.state * 27);
                this.xiangyunSprite.nextFrame();
                this.xiangyunSprite2.draw(this.canvas, this.xiangyunImage.getWidth() + 5,
                        23 + this.stage.state * 27);
                this.xiangyunSprite2.nextFrame();
                drawSoftKeys();
                // Pause prompts. stageLocked shows its message for 10 ticks after item 0 is chosen
                // on the tutorial stage.
                if (this.stage.restartConfirm) {
                    drawFrame(0, 80, 176, 60);
                    DrawUtil.drawOutlinedText(this.canvas, "是否重新开始本关卡", 88, 85, 15856442, 8599592,
                            17);
                    DrawUtil.drawOutlinedText(this.canvas, "否", 5, 135, 15856442, 8599592, 36);
                    DrawUtil.drawOutlinedText(this.canvas, "是", 170, 135, 15856442, 8599592, 40);
                }
                if (this.menuConfirm) {
                    drawFrame(0, 80, 176, 60);
                    DrawUtil.drawOutlinedText(this.canvas, "确定要回到主菜单？", 88, 85, 15856442, 8599592,
                            17);
                    DrawUtil.drawOutlinedText(this.canvas, "否", 5, 135, 15856442, 8599592, 36);
                    DrawUtil.drawOutlinedText(this.canvas, "是", 170, 135, 15856442, 8599592, 40);
                }
                if (this.stage.stageLocked) {
                    drawFrame(0, 80, 176, 60);
                    DrawUtil.drawOutlinedText(this.canvas, "本关卡无法使用此项", 88, 204 - GameScreen.fontHeight >> 1,
                            15856442, 8599592, 17);
                }
                break;
            // Settings. The background is the game scene when settings was opened from the pause
            // menu (lastState 8) and the cover image otherwise. Rows are centred: with n names and
            // pitch fontHeight + 5, the first row is at ((204 - pitch * n) >> 1) + 5.
            case 9: {
                if (GameStage.lastState == 8) {
                    drawGameScene();
                } else {
                    DrawUtil.drawImageClipped(this.canvas, this.coverInterface, 0, 0, 0, 0, 176, 204);
                }
                drawBox(22);
                DrawUtil.drawOutlinedText(this.canvas, "游戏设置", 88, 20, 15856442, 8599592, 17);
                String[] valLabels = new String[] { "开启" };
                if (!this.stage.soundOn) {
                    valLabels[0] = "关闭";
                }
                int startY = (204 - (GameScreen.fontHeight + 5) * this.stage.trackNames.length >> 1) + 5;
                for (int i = 0; i < this.stage.trackNames.length; i++) {
                    int tc;
                    int bg;
                    if (this.stage.state == i) {
                        tc = 15856442;
                        bg = 8599592;
                    } else {
                        tc = 16777215;
                        bg = 0;
                    }
                    DrawUtil.drawOutlinedText(this.canvas, this.stage.trackNames[i], 68,
                            startY + i * (GameScreen.fontHeight + 5), tc, bg, 24);
                    DrawUtil.drawOutlinedText(this.canvas, valLabels[i], 108,
                            startY + i * (GameScreen.fontHeight + 5), tc, bg, 0);
                }
                drawSoftKeys();
                break;
            }
            // Help, with the same background rule as settings. Arrows show when there is text
            // before (any scroll or an earlier page) and after (a later page, or more lines below
            // scrollY than fit). Beside them are the digits 4 and 6, the keys handleKey uses to
            // page.
            case 10: {
                if (GameStage.lastState == 8) {
                    drawGameScene();
                } else {
                    DrawUtil.drawImageClipped(this.canvas, this.coverInterface, 0, 0, 0, 0, 176, 204);
                }
                drawBox(22);
                DrawUtil.drawOutlinedText(this.canvas, "游戏帮助", 88, 20, 15856442, 8599592, 17);
                drawTextLines();
                int arrowPad;
                // The arrows step 2 pixels outward except on ticks where dialogTimer is a multiple
                // of 3, so they bounce.
                if (this.stage.dialogTimer % 3 == 0) {
                    arrowPad = 0;
                } else {
                    arrowPad = 2;
                }
                if (this.scrollY != 0 || this.stage.pageIndex != 0) {
                    DrawUtil.drawImage(this.canvas, this.arrowImage, 2 - arrowPad,
                            204 - this.arrowImage.getHeight() >> 1);
                    DrawUtil.drawNumber(this.canvas, this.uiNumber, 4, 11 - arrowPad,
                            204 - this.uiNumber.getHeight() >> 1,
                            this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
                }
                if (this.stage.pageIndex != this.stage.pageCount - 1
                        || this.scrollY < this.stage.textLines[this.stage.pageIndex].length * GameScreen.fontHeight
                                - this.stage.textHeight) {
                    DrawUtil.drawImageTransformed(this.canvas, this.arrowImage,
                            176 - this.arrowImage.getWidth() - 2 + arrowPad,
                            204 - this.arrowImage.getHeight() >> 1, (byte) 4);
                    DrawUtil.drawNumber(this.canvas, this.uiNumber, 6,
                            165 - this.uiNumber.getWidth() / 10 + arrowPad,
                            204 - this.uiNumber.getHeight() >> 1,
                            this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
                }
                drawSoftKeys();
                break;
            }
            case 11:
                DrawUtil.drawImageClipped(this.canvas, this.coverInterface, 0, 0, 0, 0, 176, 204);
                drawBox(22);
                DrawUtil.drawOutlinedText(this.canvas, "关于", 88, 20, 15856442, 8599592, 17);
                drawTextLines();
                drawSoftKeys();
                break;
            // Loading screen: a tile border, the heading, the tutorial picture or tip lines, and a
            // progress bar whose filled length is stage.state out of 30.
            case 12:
                this.canvas.setClip(0, 0, 176, 204);
                DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 4694612);
                // The corners are 16-pixel tiles, and each edge is nine 16-pixel pieces 13 pixels
                // deep.
                if (this.loadBoard != null) {
                    DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 0, 0, 0, 0, 16, 16);
                    DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 160, 0, 16, 0, 16, 16);
                    DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 0, 160, 32, 0, 16, 16);
                    DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 160, 160, 48, 0, 16, 16);
                    for (int i = 0; i < 9; i++) {
                        DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 16 + (i << 4), 0, 64, 0, 16, 13);
                        DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 16 + (i << 4), 163, 80, 0, 16, 13);
                    }
                    for (int i = 0; i < 9; i++) {
                        DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 0, 16 + (i << 4), 96, 0, 13, 16);
                        DrawUtil.drawImageClipped(this.canvas, this.loadBoard, 163, 16 + (i << 4), 115, 0, 13, 16);
                    }
                }
                // Tutorial stages use loadtitle1 with their picture at y 50; other stages use
                // loadtitle with tip lines from y 60, one font height plus 2 apart.
                if (this.loadTitle1 != null && (this.stage.stageIndex == 1 || this.stage.stageIndex == 7
                        || this.stage.stageIndex == 10 || this.stage.stageIndex == 18)) {
                    DrawUtil.drawImage(this.canvas, this.loadTitle1, 176 - this.loadTitle1.getWidth() >> 1, 20);
                } else if (this.loadTitle != null) {
                    DrawUtil.drawImage(this.canvas, this.loadTitle, 176 - this.loadTitle.getWidth() >> 1, 20);
                }
                switch (this.stage.stageIndex) {
                    case 1:
                        if (this.teach1 != null) {
                            DrawUtil.drawImage(this.canvas, this.teach1, 176 - this.teach1.getWidth() >> 1, 50);
                        }
                        break;
                    case 7:
                        if (this.teach2 != null) {
                            DrawUtil.drawImage(this.canvas, this.teach2, 176 - this.teach2.getWidth() >> 1, 50);
                        }
                        break;
                    case 10:
                        if (this.teach4 != null) {
                            DrawUtil.drawImage(this.canvas, this.teach4, 176 - this.teach4.getWidth() >> 1, 50);
                        }
                        break;
                    case 18:
                        if (this.teach3 != null) {
                            DrawUtil.drawImage(this.canvas, this.teach3, 176 - this.teach3.getWidth() >> 1, 50);
                        }
                        break;
                }
                if (this.stage.stageIndex != 1 && this.stage.stageIndex != 7
                        && this.stage.stageIndex != 10 && this.stage.stageIndex != 18
                        && this.loadingTips != null) {
                    for (int i = 0; i < this.loadingTips.length; i++) {
                        DrawUtil.drawText(this.canvas, this.loadingTips[i], 18,
                                60 + i * (GameScreen.font.getHeight() + 2), 16772785, 20);
                    }
                }
                if (this.gameLoading != null) {
                    // Progress bar of 30 cells, 5 pixels apart from x 10, cut from six equal
                    // frames of gameLoading. Filled cells use frame 0 for the first cell, 2 for
                    // cell 29 and 1 otherwise. Empty cells use frame 3 for the first when nothing
                    // is filled, 5 for the last and 4 otherwise. With state 10, cells 0 to 9 are
                    // filled and the empty run ends with frame 5 at x 155.
                    for (int i = 0; i < this.stage.state; i++) {
                        if (this.stage.state > 0 && i == 0) {
                            DrawUtil.drawImageClipped(this.canvas, this.gameLoading, 10 + i * 5,
                                    194 - this.gameLoading.getHeight(), 0, 0,
                                    this.gameLoading.getWidth() / 6, this.gameLoading.getHeight());
                        } else if (i == 29) {
                            DrawUtil.drawImageClipped(this.canvas, this.gameLoading, 10 + i * 5,
                                    194 - this.gameLoading.getHeight(),
                                    this.gameLoading.getWidth() / 6 << 1, 0,
                                    this.gameLoading.getWidth() / 6, this.gameLoading.getHeight());
                        } else {
                            DrawUtil.drawImageClipped(this.canvas, this.gameLoading, 10 + i * 5,
                                    194 - this.gameLoading.getHeight(),
                                    this.gameLoading.getWidth() / 6, 0,
                                    this.gameLoading.getWidth() / 6, this.gameLoading.getHeight());
                        }
                    }
                    for (int i = 0; i < 30 - this.stage.state; i++) {
                        if (this.stage.state == 0 && i == 0) {
                            DrawUtil.drawImageClipped(this.canvas, this.gameLoading,
                                    10 + this.stage.state * 5 + i * 5,
                                    194 - this.gameLoading.getHeight(),
                                    this.gameLoading.getWidth() / 6 * 3, 0,
                                    this.gameLoading.getWidth() / 6, this.gameLoading.getHeight());
                        } else if (this.stage.state < 30 && i == 30 - this.stage.state - 1) {
                            DrawUtil.drawImageClipped(this.canvas, this.gameLoading,
                                    10 + this.stage.state * 5 + i * 5,
                                    194 - this.gameLoading.getHeight(),
                                    this.gameLoading.getWidth() / 6 * 5, 0,
                                    this.gameLoading.getWidth() / 6, this.gameLoading.getHeight());
                        } else {
                            DrawUtil.drawImageClipped(this.canvas, this.gameLoading,
                                    10 + this.stage.state * 5 + i * 5,
                                    194 - this.gameLoading.getHeight(),
                                    this.gameLoading.getWidth() / 6 << 2, 0,
                                    this.gameLoading.getWidth() / 6, this.gameLoading.getHeight());
                        }
                    }
                }
                break;
            // List screen 13 over the game scene: its frame runs from y -18 for 240 rows, past
            // both screen edges, and the labels are centred within it; the selected label swaps to
            // the second colour pair.
            case 13: {
                drawGameScene();
                drawFrame(0, -18, 176, 240);
                DrawUtil.drawOutlinedText(this.canvas, "珍宝阁", 88, -13, 15856442, 8599592, 17);
                int startY = -18 + (240 - (GameScreen.fontHeight + 5) * this.stage.buttonLabels.length >> 1) + 5;
                for (int i = 0; i < this.stage.buttonLabels.length; i++) {
                    int tc;
                    int bg;
                    if (this.stage.state == i) {
                        tc = 16777215;
                        bg = 0;
                    } else {
                        tc = 15856442;
                        bg = 8599592;
                    }
                    DrawUtil.drawOutlinedText(this.canvas, this.stage.buttonLabels[i], 88,
                            startY + i * (GameScreen.fontHeight + 5), tc, bg, 17);
                }
                break;
            }
            // Screen 14 shows the game scene behind it when menuIndex is 0 and the cover
            // otherwise. Before a send it shows the text. After one, it shows an N-of-M line from
            // slotCounts and slotMax and a status: sending for pendingAction 1, then success for
            // downloader state 1 and failure for states 2 and 3.
            case 14:
                if (this.stage.menuIndex == 0) {
                    drawGameScene();
                } else {
                    DrawUtil.drawImageClipped(this.canvas, this.coverInterface, 0, 0, 0, 0, 176, 204);
                }
                drawBox(22);
                if (this.stage.pendingAction == 0) {
                    drawTextLines();
                } else {
                    DrawUtil.drawText(this.canvas,
                            new StringBuffer("第").append(this.stage.slotCounts[this.stage.menuIndex])
                                    .append("条，共").append(this.stage.slotMax[this.stage.menuIndex])
                                    .append("条").toString(),
                            88, 102 - GameScreen.fontHeight, 7484953, 17);
                    switch (this.stage.pendingAction) {
                        case 1:
                            DrawUtil.drawText(this.canvas, "发送中", 88, 102, 7484953, 17);
                            break;
                        case 2:
                            switch (this.stage.downloader.getState()) {
                                case 1:
                                    DrawUtil.drawText(this.canvas, "发送成功", 88, 102, 7484953, 17);
                                    break;
                                case 2:
                                case 3:
                                    DrawUtil.drawText(this.canvas, "发送失败", 88, 102, 7484953, 17);
                                    break;
                            }
                            break;
                    }
                }
                drawSoftKeys();
                break;
            // Stage select: a framed 5 by 5 grid for stages 1 to 25, the selected stage number at
            // the top, two indicators for the selected stage's record, and a marker under its
            // cell.
            case 15:
                this.canvas.setClip(0, 0, 176, 204);
                DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, 16250766);
                for (int i = 0; i < 22; i++) {
                    DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0, 15 + (i << 3), 105, 0, 13, 8);
                    DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 163,
                            15 + (i << 3), 0, 0, 13, 8, (byte) 4);
                }
                DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0, 0, 6, 0, 34, 16);
                DrawUtil.drawImageClipped(this.canvas, this.menuImage, 0, 188, 6, 0, 34, 16);
                for (int i = 0; i < 10; i++) {
                    DrawUtil.drawImageClipped(this.canvas, this.menuImage, 34 + i * 11, 0, 41, 0, 11, 16);
                    DrawUtil.drawImageClipped(this.canvas, this.menuImage, 34 + i * 11, 188, 41, 0, 11, 16);
                }
                DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 142, 0, 78, 0, 34, 16,
                        (byte) 4);
                DrawUtil.drawImageClippedTransformed(this.canvas, this.menuImage, 142, 188, 78, 0, 34, 16,
                        (byte) 4);
                DrawUtil.fillRect(this.canvas, 20, 40, 136, 147, 12164957);
                DrawUtil.drawImageClipped(this.canvas, this.cloudImage, 17, 35, 0, 0, 23, 14);
                DrawUtil.drawImageClipped(this.canvas, this.cloudImage, 135, 172, 0, 14, 23, 16);
                DrawUtil.drawImageClipped(this.canvas, this.chooseText, 19, 22, 0, 0, 23, 11);
                DrawUtil.drawImageClipped(this.canvas, this.chooseText, 90, 22, 0, 11, 23, 11);
                DrawUtil.drawImageClipped(this.canvas, this.chooseText,
                        78 - (this.chooseText.getWidth() >> 1), 2, 0, 22, 11, 11);
                DrawUtil.drawImageClipped(this.canvas, this.chooseText, 98, 2, 12, 22, 11, 11);
                DrawUtil.drawImageClipped(this.canvas, this.jingAndPan, 50, 18, 37, 0, 20, 20);
                // The indicator compares the record in stageUnlocked with stageTimes: at least a
                // half, at least a third and at least an eighth each pick a frame, and below an
                // eighth shows nothing.
                if (this.stage.stageUnlocked[this.stage.stageIndex] >= (this.stage.stageTimes[this.stage.stageIndex] >> 1)) {
                    DrawUtil.drawImageClipped(this.canvas, this.jingAndPan, 51, 19, 0, 0, 18, 18);
                } else if (this.stage.stageUnlocked[this.stage.stageIndex] < (this.stage.stageTimes[this.stage.stageIndex] >> 1)
                        && this.stage.stageUnlocked[this.stage.stageIndex] >= (this.stage.stageTimes[this.stage.stageIndex] / 3)) {
                    DrawUtil.drawImageClipped(this.canvas, this.jingAndPan, 51, 19, 18, 0, 18, 18);
                } else if (this.stage.stageUnlocked[this.stage.stageIndex] < (this.stage.stageTimes[this.stage.stageIndex] / 3)
                        && this.stage.stageUnlocked[this.stage.stageIndex] >= (this.stage.stageTimes[this.stage.stageIndex] >> 3)) {
                    DrawUtil.drawImageClipped(this.canvas, this.jingAndPan, 51, 19, 0, 18, 18, 18);
                }
                DrawUtil.drawImageClipped(this.canvas, this.jingAndPan, 120, 17, 18, 18, 19, 23);
                if (this.stage.stageUnlocked[this.stage.stageIndex] >= (this.stage.stageTimes[this.stage.stageIndex] >> 1)) {
                    DrawUtil.drawImageClipped(this.canvas, this.jingAndPan, 121, 19, 38, 20, 17, 21);
                }
                // Cell i holds stage i + 1 at x 23 + 27 * (i % 5), y 48 + 27 * (i / 5). A record
                // of at least half of stageTimes shows the animated medal. From a third up to half
                // uses source x 102, from an eighth up to a third 123, above 0 but below an eighth
                // 144, and 0 uses 165. With stageTimes 300, a record of 120 lies between 100 and
                // 150 and uses 102.
                for (int i = 0; i < 25; i++) {
                    if (this.stage.stageUnlocked[i + 1] >= (this.stage.stageTimes[i + 1] >> 1)) {
                        this.stage.medalSprite.draw(this.canvas, 23 + i % 5 * 27, 48 + i / 5 * 27);
                    } else if (this.stage.stageUnlocked[i + 1] < (this.stage.stageTimes[i + 1] >> 1)
                            && this.stage.stageUnlocked[i + 1] >= (this.stage.stageTimes[i + 1] / 3)) {
                        DrawUtil.drawImageClipped(this.canvas, this.medalImage, 23 + i % 5 * 27,
                                48 + i / 5 * 27, 102, 0, 21, 22);
                    } else if (this.stage.stageUnlocked[i + 1] < (this.stage.stageTimes[i + 1] / 3)
                            && this.stage.stageUnlocked[i + 1] >= (this.stage.stageTimes[i + 1] >> 3)) {
                        DrawUtil.drawImageClipped(this.canvas, this.medalImage, 23 + i % 5 * 27,
                                48 + i / 5 * 27, 123, 0, 21, 22);
                    } else if (this.stage.stageUnlocked[i + 1] < (this.stage.stageTimes[i + 1] >> 3)
                            && this.stage.stageUnlocked[i + 1] > 0) {
                        DrawUtil.drawImageClipped(this.canvas, this.medalImage, 23 + i % 5 * 27,
                                48 + i / 5 * 27, 144, 0, 21, 22);
                    } else if (this.stage.stageUnlocked[i + 1] == 0) {
                        DrawUtil.drawImageClipped(this.canvas, this.medalImage, 23 + i % 5 * 27,
                                48 + i / 5 * 27, 165, 0, 21, 22);
                    }
                }
                DrawUtil.drawNumber(this.canvas, this.uiNumber, this.stage.stageIndex, 83, 1,
                        this.uiNumber.getWidth() / 10, this.uiNumber.getHeight(), 0, false, 20);
                // Marker for the selected stage, 4 pixels left of and 19 below its cell: stage 7
                // is cell 6 at (50, 75), so the marker goes to (46, 94).
                DrawUtil.drawImageClipped(this.canvas, this.medalImage,
                        19 + (this.stage.stageIndex - 1) % 5 * 27,
                        67 + (this.stage.stageIndex - 1) / 5 * 27, 186, 14, 29, 8);
                drawSoftKeys();
                break;
            // Cover screen: background, bat and title at the positions tick animates. The continue
            // prompt appears once the cover has scrolled to its end and blinks off when
            // dialogTimer % 6 is 1. The dialog alternates images with the parity of stage.state,
            // the even one 2 pixels lower.
            case 16:
                this.canvas.setClip(0, 0, 176, 204);
                DrawUtil.drawImage(this.canvas, this.coverInterface, 0, this.coverY);
                DrawUtil.drawImage(this.canvas, this.bigBat, this.bigBatX, this.bigBatY);
                DrawUtil.drawImage(this.canvas, this.coverTitle,
                        176 - this.coverTitle.getWidth() >> 1, this.titleY);
                if (this.stage.dialogTimer % 6 != 1 && this.coverY <= 204 - this.coverInterface.getHeight()) {
                    DrawUtil.drawOutlinedText(this.canvas, "按任意键继续", 88, 174, 15856442, 8599592,
                            17);
                }
                if (this.coverBoxOn) {
                    if (this.stage.state % 2 == 0) {
                        DrawUtil.drawImage(this.canvas, this.coverDialog,
                                176 - this.coverDialog.getWidth(), this.coverDialogY + 2);
                    } else {
                        DrawUtil.drawImage(this.canvas, this.coverDialog1,
                                176 - this.coverDialog1.getWidth(), this.coverDialogY);
                    }
                }
                break;
        }

        // 场景切换过渡遮罩
        if (this.transitionActive) {
            // Transition overlay, drawn over the finished screen. Forward passes grow the covered
            // area from nothing; reverse passes start fully covered and shrink it.
            switch (this.transitionType) {
                // Twelve bands every 16 rows (204 / 16), each frame * 2 rows tall going forward or
                // 16 - frame * 2 in reverse; at frame 8 every band is a full 16 rows.
                case 1: {
                    int count = 204 / this.stripeSizeH;
                    int size;
                    if (this.transitionReverse) {
                        size = this.stripeSizeH - this.transitionFrame * this.stripeCountH;
                    } else {
                        size = this.transitionFrame * this.stripeCountH;
                    }
                    for (int n = 0; n < count; n++) {
                        DrawUtil.fillRect(this.canvas, 0, n * this.stripeSizeH, 176, size, 0);
                    }
                    break;
                }
                case 2: {
                    int count = 176 / this.stripeSizeW;
                    int size;
                    if (this.transitionReverse) {
                        size = this.stripeSizeW - this.transitionFrame * this.stripeCountW;
                    } else {
                        size = this.transitionFrame * this.stripeCountW;
                    }
                    for (int n = 0; n < count; n++) {
                        DrawUtil.fillRect(this.canvas, n * this.stripeSizeW, 0, size, 204, 0);
                    }
                    break;
                }
                // Bands fill in turn: band n is (frame - n) * 4 rows tall, centred on its own
                // slot, so each lags the one before by a frame. Forward passes count from the
                // bottom (first centre 196), reverse passes from the top (first centre 8). At
                // forward frame 5, band 0 is 20 rows and band 2 is 12.
                case 3: {
                    int count = 204 / this.stripeSizeH;
                    if (this.transitionReverse) {
                        int base = this.stripeSizeH / 2;
                        for (int n = 0; n < count; n++) {
                            int size = this.stripeSizeH - (this.transitionFrame - n) * this.stripeCountH;
                            DrawUtil.fillRect(this.canvas, 0, base + n * this.stripeSizeH - size / 2, 176, size, 0);
                        }
                        break;
                    }
                    int base = 204 - this.stripeSizeH / 2;
                    for (int n = 0; n < count; n++) {
                        int size = (this.transitionFrame - n) * this.stripeCountH;
                        DrawUtil.fillRect(this.canvas, 0, base - n * this.stripeSizeH - size / 2, 176, size, 0);
                    }
                    break;
                }
                // Same scheme as type 3 across the width: eleven columns, forward from the right
                // (first centre 168) and reverse from the left (first centre 8).
                case 4: {
                    int count = 176 / this.stripeSizeW;
                    if (this.transitionReverse) {
                        int base = this.stripeSizeW / 2;
                        for (int n = 0; n < count; n++) {
                            int size = this.stripeSizeW - (this.transitionFrame - n) * this.stripeCountW;
                            DrawUtil.fillRect(this.canvas, base + n * this.stripeSizeW - size / 2, 0, size, 204, 0);
                        }
                        break;
                    }
                    int base = 176 - this.stripeSizeW / 2;
                    for (int n = 0; n < count; n++) {
                        int size = (this.transitionFrame - n) * this.stripeCountW;
                        DrawUtil.fillRect(this.canvas, base - n * this.stripeSizeW - size / 2, 0, size, 204, 0);
                    }
                    break;
                }
                // Grid wipe: columns + 1 vertical and rows + 1 horizontal bars, centred on the
                // 16-pixel grid lines from -1, thicken together so both screen edges are covered
                // as well.
                case 5: {
                    int columns = 176 / this.stripeSizeW;
                    int rows = 204 / this.stripeSizeH;
                    int width;
                    int height;
                    if (this.transitionReverse) {
                        width = this.stripeSizeW - this.transitionFrame * this.stripeCountW;
                        height = this.stripeSizeH - this.transitionFrame * this.stripeCountH;
                    } else {
                        width = this.transitionFrame * this.stripeCountW;
                        height = this.transitionFrame * this.stripeCountH;
                    }
                    for (int n = 0; n < columns + 1; n++) {
                        DrawUtil.fillRect(this.canvas, -1 + n * this.stripeSizeW - width / 2, 0, width, 204, 0);
                    }
                    for (int n = 0; n < rows + 1; n++) {
                        DrawUtil.fillRect(this.canvas, 0, -1 + n * this.stripeSizeH - height / 2, 176, height, 0);
                    }
                    break;
                }
                // Alpha is frame * 17 going forward or (15 - frame) * 17 in reverse, clamped to
                // 0..255 because the frame reaches 16 before a pass ends (272 or -17).
                case 6: {
                    int alpha;
                    if (this.transitionReverse) {
                        alpha = (this.transitionSteps - this.transitionFrame) * (255 / this.transitionSteps);
                    } else {
                        alpha = this.transitionFrame * (255 / this.transitionSteps);
                    }
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    // Colour 0 with the alpha in the top byte. Alpha 255 uses a plain fill, any
                    // other nonzero alpha fills a full-screen ARGB buffer drawn by drawRGB with
                    // alpha processing on, and alpha 0 draws nothing.
                    int color = alpha << 24;
                    if ((color & ~0xffffff) == -16777216) {
                        DrawUtil.fillRect(this.canvas, 0, 0, 176, 204, color);
                        break;
                    }
                    if ((color & ~0xffffff) != 0) {
                        int[] pixels = new int[176 * 204];
                        for (int i = 0; i < pixels.length; i++) {
                            pixels[i] = color;
                        }
                        this.canvas.drawRGB(pixels, 0, 176, 0, 0, 176, 204, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles one key press for the current screen. Within each screen, prompt flags are checked
     * first, so an open prompt takes every key until it is answered. Handlers that start a
     * deferred screen change clear inputReady, so repeated presses are ignored until changeScreen
     * runs.
     */
    public final void handleKey(int key) {
        this.pendingKey = key;
        if (this.pendingKey == 0) {
            return;
        }

        // While the resume prompt shows, only the -22, -20 or KEY_NUM5 group dismisses it; every
        // other key is consumed here without reaching the screen.
        if (this.resumeHint) {
            switch (this.pendingKey) {
                case -22:
                case -20:
                case Canvas.KEY_NUM5:
                    if (this.stage.soundOn && this.stage.player != null) {
                        this.stage.resumeMusic();
                    }
                    this.resumeHint = false;
                    break;
            }
            return;
        }

        switch (GameStage.prevState) {
            case 0:
                // Keys count only once the logo sequence has reached the sound prompt (state 3).
                if (this.stage.state == 3) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            if (this.stage.soundChoice) {
                                this.stage.soundOn = true;
                                this.stage.playMusic((byte) 1);
                                this.stage.resumeMusic();
                            } else {
                                this.stage.soundOn = false;
                            }
                            // Goes straight to the cover screen and starts the fade already
                            // reversed: its first frame has alpha 255, so the cover fades in from
                            // black and no second screen change is queued.
                            changeScreen((byte) 16);
                            startTransition(6, true);
                            break;
                        // The down and up groups move the choice between the two answers,
                        // resetting dialogTimer each time.
                        case -6:
                        case Canvas.KEY_NUM8:
                            this.stage.soundChoice = false;
                            this.stage.dialogTimer = 0;
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            this.stage.soundChoice = true;
                            this.stage.dialogTimer = 0;
                            break;
                    }
                }
                break;
            case 1:
                if (this.stage.story != null) {
                    switch (this.pendingKey) {
                        // -21 skips the story only while the skip label is visible, and hides the
                        // label.
                        case -21:
                            if (this.skipVisible && this.stage.story != null) {
                                this.stage.story.sceneFinished = true;
                                this.skipVisible = false;
                            }
                            break;
                        case -20:
                        case Canvas.KEY_NUM5:
                            this.stage.story.handleKey(this.pendingKey);
                            break;
                    }
                }
                break;
            case 2:
                // Checked in order: exit prompt, reset prompt, then the menu itself once its
                // opening animation has reached 6.
                if (this.exitConfirm) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            try {
                                // Destroys the application through the MIDlet instance; a state
                                // change exception is only printed.
                                _Project.instance.destroyApp(true);
                            } catch (MIDletStateChangeException e) {
                                e.printStackTrace();
                            }
                            break;
                        case -21:
                            this.exitConfirm = false;
                            this.stage.state = 0;
                            break;
                    }
                } else if (this.resetConfirm) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            // inputReady makes resetStats and the transition to the story run
                            // once; the flag stays false until the story screen is entered.
                            if (this.inputReady) {
                                this.stage.resetStats();
                                setState((byte) 1, GameUtil.randomIndex(5) + 1);
                                this.resetConfirm = false;
                                this.skipVisible = true;
                                this.inputReady = false;
                                if (this.stage.soundOn) {
                                    this.stage.pauseMusic();
                                    this.stage.releaseMusic();
                                    this.stage.playMusic((byte) 2);
                                    this.stage.resumeMusic();
                                }
                            }
                            break;
                        case -21:
                            this.resetConfirm = false;
                            break;
                    }
                } else if (this.stage.dialogTimer == 6) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            this.stage.defaultState = this.stage.state;
                            switch (this.stage.state) {
                                case 0:
                                    // Item 0 asks before resetting when stage 1 has a record, and
                                    // starts the story at once when it has none; both paths need
                                    // inputReady, so nothing happens while a transition is
                                    // pending.
                                    if (this.stage.stageUnlocked[1] != 0 || !this.inputReady) {
                                        if (this.inputReady) {
                                            this.resetConfirm = true;
                                        }
                                    } else {
                                        setState((byte) 1, GameUtil.randomIndex(5) + 1);
                                        this.inputReady = false;
                                        if (this.stage.soundOn) {
                                            this.stage.pauseMusic();
                                            this.stage.releaseMusic();
                                            this.stage.playMusic((byte) 2);
                                            this.stage.resumeMusic();
                                        }
                                    }
                                    break;
                                case 1:
                                    // Stage select, settings, help and about open without a
                                    // transition; only stage select switches music, to track 3.
                                    changeScreen((byte) 15);
                                    if (this.stage.soundOn) {
                                        this.stage.pauseMusic();
                                        this.stage.releaseMusic();
                                        this.stage.playMusic((byte) 3);
                                        this.stage.resumeMusic();
                                    }
                                    break;
                                case 2:
                                    changeScreen((byte) 9);
                                    break;
                                case 3:
                                    changeScreen((byte) 10);
                                    break;
                                case 4:
                                    changeScreen((byte) 11);
                                    break;
                                case 5:
                                    this.exitConfirm = true;
                                    break;
                            }
                            break;
                        case -6:
                        case Canvas.KEY_NUM8:
                            // The selection wraps: down from the last item returns to 0, up from 0
                            // goes to itemCount - 1.
                            if (this.stage.state < this.stage.itemCount - 1) {
                                this.stage.state++;
                            } else {
                                this.stage.state = 0;
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (this.stage.state > 0) {
                                this.stage.state--;
                            } else {
                                this.stage.state = (byte) (this.stage.itemCount - 1);
                            }
                            break;
                    }
                }
                break;
            case 3:
                // Checked in order: buy prompt, next-stage prompt, time pause, extra-time prompt,
                // then ordinary play input, which is refused while a scroll, head action 4 or 5,
                // fadeBack or the effect is running.
                if (this.stage.buyConfirm) {
                    switch (this.pendingKey) {
                        case -22:
                            // -22 opens screen 14 from the game with menuIndex 0, which keeps the
                            // stage loaded behind it.
                            this.stage.buyConfirm = false;
                            this.stage.extraTimeOffer = true;
                            this.stage.menuIndex = 0;
                            new ConfigReader();
                            changeScreen((byte) 14);
                            break;
                        case -21:
                            // -21 with no energy left restarts the stage and sets extraTimeOffer
                            // and titleReady again; with energy left it only closes the prompt.
                            if (this.stage.energy == 0) {
                                this.stage.buyConfirm = false;
                                this.stage.restartStage();
                                this.stage.extraTimeOffer = true;
                                this.stage.titleReady = true;
                                this.stage.fadeDone = false;
                            } else {
                                this.stage.buyConfirm = false;
                            }
                            break;
                    }
                } else if (this.inputReady && this.stage.nextPrompt) {
                    // Needs inputReady, so finishStage runs once for the prompt.
                    switch (this.pendingKey) {
                        case -20:
                        case Canvas.KEY_NUM5:
                            this.inputReady = false;
                            this.stage.finishStage();
                            this.stage.nextPrompt = false;
                            break;
                    }
                } else if (this.stage.timePaused) {
                    switch (this.pendingKey) {
                        case -20:
                        case Canvas.KEY_NUM5:
                            this.stage.timePaused = false;
                            // Resuming restores the button action saved when the pause began and
                            // resets dialogTimer, which tick counted during the pause.
                            this.buttonSprite.setAction(this.stage.savedButtonAction);
                            this.stage.dialogTimer = 0;
                            break;
                    }
                } else if (this.stage.extraTimeConfirm) {
                    switch (this.pendingKey) {
                        case -22:
                            // Extra time costs one step. It starts the time scroll and number
                            // effect and sets maxHealth to the full stageTimes entry; startHealth
                            // is not changed here, unlike on the pound key. With no steps left the
                            // buy prompt opens instead.
                            if (GameStage.score.getStep() > 0) {
                                this.stage.extraTimeConfirm = false;
                                this.stage.timeScrollOn = true;
                                this.stage.headSprite.setAction(0);
                                this.stage.loadEffectNumber();
                                this.stage.effectNumberSprite.setAction(1);
                                this.stage.reloadNeeded = true;
                                this.maxHealth = this.stage.stageTimes[this.stage.stageIndex];
                                GameStage.score.setStep(GameStage.score.getStep() - 1);
                            } else {
                                this.stage.extraTimeConfirm = false;
                                this.stage.buyConfirm = true;
                            }
                            break;
                        case -21:
                            this.stage.restartStage();
                            this.stage.extraTimeOffer = true;
                            this.stage.extraTimeConfirm = false;
                            this.stage.titleReady = true;
                            this.stage.fadeDone = false;
                            break;
                    }
                } else if (!this.stage.timeScrollOn && !this.stage.skillScrollOn
                        && this.stage.headSprite.getAction() != 4
                        && this.stage.headSprite.getAction() != 5
                        && !this.stage.fadeBack && !effectActive) {
                    // On the tutorial stage, keys go to the stage's own handler while a dialog is
                    // open or energy is 0.
                    if (this.stage.stageIndex == 0 && this.stage.energy == 0
                            || this.stage.stageIndex == 0 && this.stage.dialogOpen) {
                        this.stage.handleKey(this.stage.stageIndex, this.pendingKey);
                    } else if ((this.stage.stageIndex == 0 && this.stage.running && !this.stage.hintOn
                            && !this.stage.shakeActive || this.stage.stageIndex > 0)
                            && this.stage.heroSprite.posX % 16 == 0
                            && this.stage.heroSprite.posY % 16 == 0
                            && (this.stage.heroSprite.posX != this.stage.exitX - this.stage.exitOffsetX
                                    || this.stage.heroSprite.posY != this.stage.exitY - this.stage.exitOffsetY)) {
                        // Play keys act only when the hero is on the 16-pixel grid and not
                        // standing on the exit cell (exit position minus its offset); on the
                        // tutorial stage it must also be running with no hint or shake active.
                        switch (this.pendingKey) {
                            case -22:
                                // -22 opens the pause menu directly, without a transition; the
                                // stage images stay loaded.
                                changeScreen((byte) 8);
                                break;
                            case -21:
                                // -21 pauses time only when nothing else is in progress. On the
                                // tutorial stage the button sprite's action is saved and set to 0,
                                // and resuming restores it.
                                if (!this.stage.timePaused && this.stage.energy > 0
                                        && !this.stage.timeScrollOn && !this.stage.skillScrollOn
                                        && !this.stage.dialogOpen
                                        && this.stage.headSprite != null
                                        && !this.stage.restartConfirm
                                        && this.stage.headSprite.getAction() != 2
                                        && this.stage.headSprite.getAction() != 3
                                        && this.stage.headSprite.getAction() != 1
                                        && !this.stage.hintOn
                                        && !this.stage.exitReached) {
                                    if (this.stage.stageIndex == 0) {
                                        this.stage.savedButtonAction = this.buttonSprite.getAction();
                                        this.buttonSprite.setAction(0);
                                    }
                                    this.stage.timePaused = true;
                                }
                                break;
                            // Each direction key sets the hero's walk action, one move flag and
                            // effectSide, clearing the other flags. Only the down key acts while
                            // the hint is open, and it closes the hint.
                            case -6:
                            case Canvas.KEY_NUM8:
                                this.stage.heroSprite.setAction(0);
                                this.moveDown = true;
                                this.moveRight = false;
                                this.moveLeft = false;
                                this.moveUp = false;
                                this.effectSide = 2;
                                if (this.stage.hintOpen) {
                                    this.stage.hintOpen = false;
                                }
                                break;
                            case -5:
                            case Canvas.KEY_NUM6:
                                if (!this.stage.hintOpen) {
                                    this.stage.heroSprite.setAction(3);
                                    this.moveRight = true;
                                    this.moveUp = false;
                                    this.moveLeft = false;
                                    this.moveDown = false;
                                    this.effectSide = 4;
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM4:
                                if (!this.stage.hintOpen) {
                                    this.stage.heroSprite.setAction(2);
                                    this.moveLeft = true;
                                    this.moveRight = false;
                                    this.moveUp = false;
                                    this.moveDown = false;
                                    this.effectSide = 3;
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (!this.stage.hintOpen) {
                                    this.stage.heroSprite.setAction(1);
                                    this.moveUp = true;
                                    this.moveRight = false;
                                    this.moveLeft = false;
                                    this.moveDown = false;
                                    this.effectSide = 1;
                                }
                                break;
                            // Pound buys time on any stage but the tutorial. With a positive step
                            // count it deducts stage.timeCost, starts the time scroll and records
                            // startHealth = energy, so the later refill brings energy back to
                            // maxHealth. With a count of 0 it opens the buy prompt.
                            case Canvas.KEY_POUND:
                                if (this.stage.stageIndex != 0 && GameStage.score.getStep() > 0) {
                                    this.stage.timeScrollOn = true;
                                    this.stage.headSprite.setAction(0);
                                    this.stage.loadEffectNumber();
                                    this.stage.effectNumberSprite.setAction(1);
                                    this.stage.reloadNeeded = true;
                                    this.maxHealth = this.stage.stageTimes[this.stage.stageIndex];
                                    this.startHealth = this.stage.energy;
                                    GameStage.score.setStep(GameStage.score.getStep() - this.stage.timeCost);
                                } else if (GameStage.score.getStep() == 0 && this.stage.stageIndex != 0) {
                                    this.stage.buyConfirm = true;
                                }
                                break;
                            // Star uses the skill when the step count is at least 7 and otherwise
                            // opens the buy prompt; the tutorial stage ignores it.
                            case Canvas.KEY_STAR:
                                if (this.stage.stageIndex != 0 && GameStage.score != null
                                        && GameStage.score.getStep() >= 7) {
                                    this.stage.useSkill();
                                } else if (this.stage.stageIndex != 0
                                        && GameStage.score != null
                                        && GameStage.score.getStep() < 7) {
                                    this.stage.buyConfirm = true;
                                }
                                break;
                        }
                    }
                }
                break;
            case 8:
                // Pause menu, checked in order: main-menu prompt, restart prompt, then the menu
                // itself unless the locked message is showing.
                if (this.menuConfirm) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            if (this.inputReady) {
                                this.menuConfirm = false;
                                this.inputReady = false;
                                setState((byte) 2, GameUtil.randomIndex(5) + 1);
                                if (this.stage.stageIndex == 0) {
                                    // pendingReset is applied by tick while the pause menu is
                                    // still the current screen.
                                    this.pendingReset = true;
                                }
                                if (this.stage.soundOn) {
                                    this.stage.pauseMusic();
                                    this.stage.releaseMusic();
                                    this.stage.playMusic((byte) 1);
                                    this.stage.resumeMusic();
                                }
                            }
                            break;
                        case -21:
                            this.menuConfirm = false;
                            break;
                    }
                } else if (this.stage.restartConfirm && this.inputReady) {
                    // Restart runs once (inputReady), resets the stage and returns to the game
                    // behind a transition.
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            this.inputReady = false;
                            this.stage.restartStage();
                            this.stage.restartConfirm = false;
                            this.stage.fadeDone = false;
                            setState((byte) 3, GameUtil.randomIndex(5) + 1);
                            break;
                        case -21:
                            this.stage.restartConfirm = false;
                            break;
                    }
                } else if (!this.stage.stageLocked) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            this.stage.defaultState = this.stage.state;
                            switch (this.stage.state) {
                                case 0:
                                    // Item 0 cannot restart the tutorial stage; it shows the
                                    // locked message instead, which tick clears after 10 ticks.
                                    if (this.stage.stageIndex == 0 || !this.inputReady) {
                                        if (this.stage.stageIndex == 0) {
                                            this.stage.stageLocked = true;
                                        }
                                    } else {
                                        this.stage.restartConfirm = true;
                                    }
                                    break;
                                case 1:
                                    changeScreen((byte) 3);
                                    break;
                                // Item 2 flips the minimap and returns straight to the game.
                                case 2:
                                    if (this.showMinimap) {
                                        this.showMinimap = false;
                                    } else {
                                        this.showMinimap = true;
                                    }
                                    changeScreen((byte) 3);
                                    break;
                                case 3:
                                    changeScreen((byte) 9);
                                    break;
                                case 4:
                                    changeScreen((byte) 10);
                                    break;
                                case 5:
                                    if (this.inputReady) {
                                        this.menuConfirm = true;
                                    }
                                    break;
                            }
                            break;
                        // -21 returns to the game without a transition.
                        case -21:
                            changeScreen((byte) 3);
                            break;
                        case -6:
                        case Canvas.KEY_NUM8:
                            if (this.stage.state < this.stage.itemCount - 1) {
                                this.stage.state++;
                            } else {
                                this.stage.state = 0;
                            }
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (this.stage.state > 0) {
                                this.stage.state--;
                            } else {
                                this.stage.state = (byte) (this.stage.itemCount - 1);
                            }
                            break;
                    }
                }
                break;
            // Settings. The confirm group toggles sound, restarting track 3 when opened from the
            // pause menu and track 1 otherwise. -21 saves with saveData(1) and goes back to
            // lastState with the selection reset.
            case 9:
                switch (this.pendingKey) {
                    case -22:
                    case -20:
                    case Canvas.KEY_NUM5:
                        this.stage.soundOn = !this.stage.soundOn;
                        if (this.stage.soundOn) {
                            if (GameStage.lastState == 8) {
                                this.stage.playMusic((byte) 3);
                            } else {
                                this.stage.playMusic((byte) 1);
                            }
                            this.stage.resumeMusic();
                        } else {
                            this.stage.releaseMusic();
                        }
                        break;
                    case -21:
                        this.stage.saveData((byte) 1);
                        changeScreen(GameStage.lastState);
                        this.stage.state = 0;
                        break;
                }
                break;
            case 10:
                switch (this.pendingKey) {
                    case -21:
                        changeScreen(GameStage.lastState);
                        this.stage.state = 0;
                        break;
                    case -5:
                    case Canvas.KEY_NUM6:
                        // Forward: scroll by one box less one line, so the last visible line
                        // becomes the first; at the end of a page, move to the top of the next.
                        // With textHeight 120 and fontHeight 12, each step is 108 pixels.
                        if (this.scrollY <
                                this.stage.textLines[this.stage.pageIndex].length
                                        * GameScreen.fontHeight - this.stage.textHeight) {
                            this.scrollY += this.stage.textHeight - GameScreen.fontHeight;
                        } else if (this.stage.pageIndex < this.stage.pageCount - 1) {
                            this.stage.pageIndex++;
                            this.scrollY = 0;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM4:
                        // Back: scroll up by the same step, or from the top of a page go to the
                        // top of the previous one.
                        if (this.scrollY > 0) {
                            this.scrollY -= this.stage.textHeight - GameScreen.fontHeight;
                        } else if (this.stage.pageIndex > 0) {
                            this.stage.pageIndex--;
                            this.scrollY = 0;
                        }
                        break;
                }
                break;
            // About scrolls with up and down and turns whole pages with left and right, where help
            // does both with left and right.
            case 11:
                switch (this.pendingKey) {
                    case -21:
                        changeScreen(GameStage.lastState);
                        this.stage.state = 0;
                        break;
                    case -6:
                    case Canvas.KEY_NUM8:
                        if (this.scrollY <
                                this.stage.textLines[this.stage.pageIndex].length
                                        * GameScreen.fontHeight - this.stage.textHeight) {
                            this.scrollY += this.stage.textHeight - GameScreen.fontHeight;
                        }
                        break;
                    case -5:
                    case Canvas.KEY_NUM6:
                        if (this.stage.pageIndex < this.stage.pageCount - 1) {
                            this.stage.pageIndex++;
                            this.scrollY = 0;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM4:
                        if (this.stage.pageIndex > 0) {
                            this.stage.pageIndex--;
                            this.scrollY = 0;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.scrollY > 0) {
                            this.scrollY -= this.stage.textHeight - GameScreen.fontHeight;
                        }
                        break;
                }
                break;
            // Screen 13: the chosen row becomes menuIndex for screen 14, and -21 returns to the
            // game.
            case 13:
                switch (this.pendingKey) {
                    case -22:
                    case -20:
                    case Canvas.KEY_NUM5:
                        this.stage.menuIndex = this.stage.state;
                        changeScreen((byte) 14);
                        break;
                    case -21:
                        changeScreen((byte) 3);
                        break;
                    case -6:
                    case Canvas.KEY_NUM8:
                        if (this.stage.state < this.stage.itemCount - 1) {
                            this.stage.state++;
                        } else {
                            this.stage.state = 0;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.stage.state > 0) {
                            this.stage.state--;
                        } else {
                            this.stage.state = (byte) (this.stage.itemCount - 1);
                        }
                        break;
                }
                break;
            // Screen 14 reacts by pendingAction: 0 before sending and 2 once tick has seen the
            // send finish; other values ignore keys.
            case 14:
                switch (this.stage.pendingAction) {
                    case 0:
                        switch (this.pendingKey) {
                            // Starts a send: sendPending marks it to be counted, and downloader
                            // state 4 marks it as running until tick sees another state.
                            case -22:
                                this.sendPending = true;
                                this.stage.downloader.setState((byte) 4);
                                this.stage.sendPayment();
                                break;
                            case -21:
                                this.stage.cancelMenu();
                                break;
                            case -6:
                            case Canvas.KEY_NUM8:
                                if (this.scrollY <
                                        this.stage.textLines[this.stage.pageIndex].length
                                                * GameScreen.fontHeight - this.stage.textHeight) {
                                    this.scrollY += this.stage.textHeight - GameScreen.fontHeight;
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (this.scrollY > 0) {
                                    this.scrollY -= this.stage.textHeight - GameScreen.fontHeight;
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (this.pendingKey) {
                            case -22:
                                // After a successful send, the purchase is confirmed if slotCounts
                                // has reached slotMax, and another send starts if not; a failed
                                // send cancels.
                                if (this.stage.downloader.getState() == 1) {
                                    if (this.stage.slotCounts[this.stage.menuIndex]
                                            >= this.stage.slotMax[this.stage.menuIndex]) {
                                        this.stage.confirmMenu();
                                    } else {
                                        this.sendPending = true;
                                        this.stage.downloader.setState((byte) 4);
                                        this.stage.sendPayment();
                                    }
                                } else {
                                    this.stage.cancelMenu();
                                }
                                // a send just started: its worker thread sets the state
                                if (this.stage.pendingAction != 1) {
                                    this.stage.downloader.setState((byte) 0);
                                }
                                break;
                            case -20:
                            case Canvas.KEY_NUM5:
                                if (this.stage.downloader.getState() == 1) {
                                    if (this.stage.slotCounts[this.stage.menuIndex]
                                            >= this.stage.slotMax[this.stage.menuIndex]) {
                                        this.stage.confirmMenu();
                                    } else {
                                        this.sendPending = true;
                                        this.stage.downloader.setState((byte) 4);
                                        this.stage.sendPayment();
                                    }
                                } else {
                                    this.stage.cancelMenu();
                                }
                                // a send just started: its worker thread sets the state
                                if (this.stage.pendingAction != 1) {
                                    this.stage.downloader.setState((byte) 0);
                                }
                                break;
                            case -21:
                                if (this.stage.downloader.getState() == 1
                                        && this.stage.slotCounts[this.stage.menuIndex]
                                                >= this.stage.slotMax[this.stage.menuIndex]) {
                                    this.stage.confirmMenu();
                                } else {
                                    this.stage.cancelMenu();
                                }
                                // a send just started: its worker thread sets the state
                                if (this.stage.pendingAction != 1) {
                                    this.stage.downloader.setState((byte) 0);
                                }
                                break;
                        }
                        break;
                }
                break;
            // Stage select acts only while inputReady, so nothing repeats during the transitions
            // it starts.
            case 15:
                if (this.inputReady) {
                    switch (this.pendingKey) {
                        case -22:
                        case -20:
                        case Canvas.KEY_NUM5:
                            // Only a stage with a nonzero stageUnlocked entry can be entered; the
                            // loading screen is entered without a transition, and music switches
                            // to track 3 either way.
                            if (this.stage.stageUnlocked[this.stage.stageIndex] != 0) {
                                if (this.stage.stageIndex == 0) {
                                    setState((byte) 1, GameUtil.randomIndex(5) + 1);
                                } else {
                                    changeScreen((byte) 12);
                                }
                                this.inputReady = false;
                                if (this.stage.soundOn) {
                                    this.stage.pauseMusic();
                                    this.stage.releaseMusic();
                                    this.stage.playMusic((byte) 3);
                                    this.stage.resumeMusic();
                                }
                            }
                            break;
                        case -21:
                            if (this.inputReady) {
                                setState((byte) 2, GameUtil.randomIndex(5) + 1);
                                this.inputReady = false;
                                if (this.stage.soundOn) {
                                    this.stage.pauseMusic();
                                    this.stage.releaseMusic();
                                    this.stage.playMusic((byte) 1);
                                    this.stage.resumeMusic();
                                }
                            }
                            break;
                        // Down moves one row (+5) from the upper four rows; in the bottom row it
                        // steps right instead and stops at 25, so 18 goes to 23 and 23 to 24.
                        // Every move rebuilds the tile map from map<index>.sce.
                        case -6:
                        case Canvas.KEY_NUM8:
                            if (this.stage.stageIndex <= 20) {
                                this.stage.stageIndex += 5;
                                if (this.stage.tileMap != null) {
                                    this.stage.tileMap = null;
                                }
                                this.stage.tileMap =
                                        new TileMap(
                                                new StringBuffer("map")
                                                        .append(this.stage.stageIndex)
                                                        .append(".sce").toString(),
                                                "map0");
                            } else {
                                if (this.stage.stageIndex < 25) {
                                    this.stage.stageIndex++;
                                }
                                if (this.stage.tileMap != null) {
                                    this.stage.tileMap = null;
                                }
                                this.stage.tileMap =
                                        new TileMap(
                                                new StringBuffer("map")
                                                        .append(this.stage.stageIndex)
                                                        .append(".sce").toString(),
                                                "map0");
                            }
                            break;
                        case -5:
                        case Canvas.KEY_NUM6:
                            if (this.stage.stageIndex < 25) {
                                this.stage.stageIndex++;
                                if (this.stage.tileMap != null) {
                                    this.stage.tileMap = null;
                                }
                                this.stage.tileMap =
                                        new TileMap(
                                                new StringBuffer("map")
                                                        .append(this.stage.stageIndex)
                                                        .append(".sce").toString(),
                                                "map0");
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM4:
                            if (this.stage.stageIndex > 1) {
                                this.stage.stageIndex--;
                                if (this.stage.tileMap != null) {
                                    this.stage.tileMap = null;
                                }
                                this.stage.tileMap =
                                        new TileMap(
                                                new StringBuffer("map")
                                                        .append(this.stage.stageIndex)
                                                        .append(".sce").toString(),
                                                "map0");
                            }
                            break;
                        // Up moves one row (-5) below the top row; in the top row it steps left
                        // and stops at 1, so 8 goes to 3 and 3 to 2.
                        case -1:
                        case Canvas.KEY_NUM2:
                            if (this.stage.stageIndex > 5) {
                                this.stage.stageIndex -= 5;
                                if (this.stage.tileMap != null) {
                                    this.stage.tileMap = null;
                                }
                                this.stage.tileMap =
                                        new TileMap(
                                                new StringBuffer("map")
                                                        .append(this.stage.stageIndex)
                                                        .append(".sce").toString(),
                                                "map0");
                            } else if (this.stage.stageIndex <= 5
                                    && this.stage.stageIndex > 1) {
                                this.stage.stageIndex--;
                                if (this.stage.tileMap != null) {
                                    this.stage.tileMap = null;
                                }
                                this.stage.tileMap =
                                        new TileMap(
                                                new StringBuffer("map")
                                                        .append(this.stage.stageIndex)
                                                        .append(".sce").toString(),
                                                "map0");
                            }
                            break;
                    }
                }
                break;
            // Any key leaves the cover once it has scrolled to its end; introReady makes this
            // happen only once.
            case 16:
                if (this.introReady && this.coverY <= 204 - this.coverInterface.getHeight()) {
                    changeScreen((byte) 2);
                    this.introReady = false;
                }
                break;
        }
        this.pendingKey = 0;
    }

    /**
     * Only the game screen reacts to releases, clearing the matching move flag. Every release also
     * sets directionFree, which lets tick start the next held-key move or standing pose.
     */
    public final void handleKeyRelease(int key) {
        this.pendingRelease = key;

        if (this.pendingRelease != 0) {
            switch (GameStage.prevState) {
                case 3:
                    switch (this.pendingRelease) {
                        case -6:
                        case Canvas.KEY_NUM8:
                            this.moveDown = false;
                            break;
                        case -5:
                        case Canvas.KEY_NUM6:
                            this.moveRight = false;
                            break;
                        case -2:
                        case Canvas.KEY_NUM4:
                            this.moveLeft = false;
                            break;
                        case -1:
                        case Canvas.KEY_NUM2:
                            this.moveUp = false;
                            break;
                    }
                    break;
            }
            this.pendingRelease = 0;
        }
        this.pendingRelease = 0;
        this.directionFree = true;
    }

    /**
     * Advances the current screen by one step, then the transition overlay. Screen logic is frozen
     * while a transition is active, in either pass, so its timers and state changes resume only
     * after the reverse pass ends.
     */
    public final void tick() {
        // A cleared GameStage.switching swallows one tick: this tick only sets it back to true.
        if (!GameStage.switching) {
            GameStage.switching = true;
            return;
        }

        if (this.resumeHint) {
            return;
        }

        if (!this.transitionActive) {
            switch (GameStage.prevState) {
                case 0:
                    this.stage.dialogTimer++;
                    // The logo sequence moves on every 20 ticks and stops at state 3, the sound
                    // prompt, which it reaches after 60 ticks.
                    if (this.stage.state < 3 && this.stage.dialogTimer == 20) {
                        this.stage.state++;
                        this.stage.dialogTimer = 0;
                    }
                    break;

                case 1:
                    this.stage.story.update();
                    if (this.stage.story.sceneFinished) {
                        // When the story ends, with stage.paid set the loading screen follows
                        // behind a transition; otherwise screen 14 opens directly with menuIndex 1
                        // and the music stops.
                        if (this.stage.paid) {
                            setState((byte) 12, GameUtil.randomIndex(5) + 1);
                            if (this.stage.soundOn) {
                                this.stage.pauseMusic();
                                this.stage.releaseMusic();
                                this.stage.playMusic((byte) 3);
                                this.stage.resumeMusic();
                            }
                        } else {
                            this.stage.menuIndex = 1;
                            new ConfigReader();
                            this.skipVisible = true;
                            changeScreen((byte) 14);
                            if (this.stage.soundOn) {
                                this.stage.pauseMusic();
                                this.stage.releaseMusic();
                            }
                        }
                    }
                    break;

                // Counts the main-menu opening up to 6, the value at which paint shows the items
                // and handleKey accepts them.
                case 2:
                    if (this.stage.dialogTimer < 6) {
                        this.stage.dialogTimer++;
                    }
                    break;

                case 3:
                    if (!this.stage.nextPrompt) {
                        // A time pause freezes play; only dialogTimer counts.
                        if (this.stage.timePaused) {
                            this.stage.dialogTimer++;
                            break;
                        }
                        // Play update for a running stage; without it, the ending picture shows
                        // for 50 ticks and then the main menu follows.
                        if (!this.stage.endFlag) {
                            // Reaching the exit cell with energy left starts head action 3 once,
                            // since sceneStarted is cleared. If the stored record was below three
                            // quarters of stageTimes and the current energy reaches it, one step
                            // is also earned with the number effect: stageTimes 400 needs energy
                            // 300 and a record under 300.
                            if (this.stage.headSprite != null
                                    && this.stage.heroSprite.posX == this.stage.exitX - this.stage.exitOffsetX
                                    && this.stage.heroSprite.posY == this.stage.exitY - this.stage.exitOffsetY
                                    && this.stage.sceneStarted
                                    && this.stage.headSprite.getAction() != 2
                                    && this.stage.energy != 0) {
                                this.stage.headSprite.setAction(3);
                                if (this.stage.stageUnlocked[this.stage.stageIndex]
                                                < (this.stage.stageTimes[this.stage.stageIndex] * 3 >> 2)
                                        && this.stage.energy
                                                >= (this.stage.stageTimes[this.stage.stageIndex] * 3 >> 2)
                                        && this.stage.stageIndex != 0) {
                                    this.stage.loadEffectNumber();
                                    this.stage.effectNumberSprite.setAction(0);
                                    this.stage.reloadNeeded = true;
                                    GameStage.score.setStep(GameStage.score.getStep() + 1);
                                }
                                this.stage.sceneStarted = false;
                            }

                            // exitReached is set when the head is in action 0 or 1 on the target
                            // cell with no prompt or time scroll; from then on it blocks energy
                            // drain and play input.
                            if (this.stage.headSprite != null
                                    && (this.stage.headSprite.getAction() == 0
                                            || this.stage.headSprite.getAction() == 1)
                                    && this.stage.atTargetCell()
                                    && !this.stage.extraTimeConfirm
                                    && !this.stage.buyConfirm
                                    && !this.stage.timeScrollOn) {
                                this.stage.exitReached = true;
                            }

                            // While the stage runs, energy falls by one per tick, so it acts as
                            // the stage's countdown. It does not fall while a scroll, dialog, head
                            // action 3 to 5, hint, shake, effect, prompt or reached exit is
                            // active.
                            if (this.stage.running) {
                                // 扣除体力
                                if (this.stage.energy > 0
                                        && !this.stage.timeScrollOn
                                        && !this.stage.skillScrollOn
                                        && !this.stage.dialogOpen
                                        && this.stage.headSprite != null
                                        && !this.stage.restartConfirm
                                        && this.stage.headSprite.getAction() != 3
                                        && this.stage.headSprite.getAction() != 4
                                        && this.stage.headSprite.getAction() != 5
                                        && !this.stage.hintOn
                                        && !this.stage.exitReached
                                        && !this.stage.shakeActive
                                        && !effectActive
                                        && !this.stage.buyConfirm) {
                                    this.stage.energy--;
                                }
                                // When energy hits 0 on a normal stage the extra-time prompt opens
                                // once; extraTimeOffer stays false until a restart path or the end
                                // of a refill sets it again.
                                if (this.stage.stageIndex != 0
                                        && !this.stage.exitReached
                                        && this.stage.energy == 0
                                        && this.stage.extraTimeOffer) {
                                    this.stage.extraTimeConfirm = true;
                                    this.stage.extraTimeOffer = false;
                                }
                            }

                            // Held-key movement: when directionFree is set and nothing blocks
                            // play, GameScreen.keyMask starts a move. Each direction matches one
                            // of two single-bit values, so a mask with two bits set matches no
                            // case.
                            if (this.directionFree && !this.stage.flashing && !this.stage.fadeBack
                                    && !this.stage.extraTimeConfirm && !this.stage.timeScrollOn && !this.stage.skillScrollOn
                                    && !this.stage.dialogOpen && this.stage.headSprite != null
                                    && !this.stage.restartConfirm
                                    && this.stage.headSprite.getAction() != 3
                                    && this.stage.headSprite.getAction() != 4
                                    && this.stage.headSprite.getAction() != 5
                                    && !this.stage.hintOn && !this.stage.exitReached && !this.stage.medalShown
                                    && !this.stage.hintOpen && !this.stage.musicOn
                                    && !this.stage.shakeActive && !effectActive && !this.stage.buyConfirm) {
                                switch (GameScreen.keyMask) {
                                    case 1:
                                    case 512:
                                        this.moveUp = true;
                                        this.stage.heroSprite.setAction(1);
                                        this.directionFree = false;
                                        break;
                                    case 2:
                                    case 32768:
                                        this.moveDown = true;
                                        this.stage.heroSprite.setAction(0);
                                        this.directionFree = false;
                                        break;
                                    case 4:
                                    case 2048:
                                        this.moveLeft = true;
                                        this.stage.heroSprite.setAction(2);
                                        this.directionFree = false;
                                        break;
                                    case 8:
                                    case 8192:
                                        this.moveRight = true;
                                        this.stage.heroSprite.setAction(3);
                                        this.directionFree = false;
                                        break;
                                }
                            }

                            // With no move flag set, the hero turns once to the standing action
                            // for effectSide: 5 for 1, 4 for 2, 6 for 3 and 7 for 4. directionFree
                            // limits this to once per release, and the sprite animates either way.
                            if (!this.moveUp && !this.moveDown && !this.moveLeft && !this.moveRight) {
                                // 松开方向键后切换到对应朝向的站立动作
                                if (this.directionFree) {
                                    switch (this.effectSide) {
                                        case 1:
                                            this.stage.heroSprite.setAction(5);
                                            this.directionFree = false;
                                            break;
                                        case 2:
                                            this.stage.heroSprite.setAction(4);
                                            this.directionFree = false;
                                            break;
                                        case 3:
                                            this.stage.heroSprite.setAction(6);
                                            this.directionFree = false;
                                            break;
                                        case 4:
                                            this.stage.heroSprite.setAction(7);
                                            this.directionFree = false;
                                            break;
                                    }
                                }
                                this.stage.heroSprite.nextFrame();
                            } else {
                                this.stage.heroSprite.nextFrame();
                            }

                            // updateMovement is skipped on the tutorial stage while titleShown is
                            // set and the hero sits on a 32-pixel grid point, which holds it
                            // there.
                            if (this.canMove && this.stage.tileMap != null) {
                                this.stage.checkMove();
                            }
                            if (this.stage.stageIndex > 0 || !this.stage.titleShown
                                    || this.stage.heroSprite.posX % 32 != 0 || this.stage.heroSprite.posY % 32 != 0) {
                                this.stage.updateMovement();
                            }
                            if (this.stage.objects != null) {
                                for (int i = 0; i < this.stage.objects.length; i++) {
                                    this.stage.updateObjectSprite(i);
                                }
                            }
                            if (effectActive) {
                                this.stage.updateEffect();
                            }
                            if (this.stage.stageIndex == 0) {
                                this.stage.updateScreenState(this.stage.stageIndex);
                            }
                            // stage.state counts ticks while either scroll is on.
                            if (this.stage.timeScrollOn || this.stage.skillScrollOn) {
                                this.stage.state++;
                            }
                            // The door animates to frame 7 and holds. On the tutorial stage, frame
                            // 4 sets flashing, and once the door is done menuActive is cleared.
                            if (this.stage.doorSprite != null && this.stage.doorSprite.getFrame() != 7) {
                                this.stage.doorSprite.nextFrame();
                                if (this.stage.doorSprite.getFrame() == 4 && this.stage.stageIndex == 0) {
                                    this.stage.flashing = true;
                                }
                            } else if (this.stage.stageIndex == 0 && this.stage.menuActive) {
                                this.stage.menuActive = false;
                            }
                            // The exit sprite animates continuously while fadeDone is set and its
                            // action is not 0; in action 0 it plays to frame 7 and stops.
                            if (this.stage.fadeDone && this.stage.exitSprite != null
                                    && this.stage.exitSprite.getAction() != 0) {
                                this.stage.exitSprite.nextFrame();
                            } else if (this.stage.exitSprite.getAction() == 0
                                    && this.stage.exitSprite.getFrame() != 7) {
                                this.stage.exitSprite.nextFrame();
                            }
                            // At a third of stageTimes or less, the head switches to action 1 and
                            // fadeDone is set. At 0 energy, once per titleReady, the head plays
                            // action 2, the exit sprite goes to action 0 and all move flags clear.
                            if (this.stage.energy <= this.stage.stageTimes[this.stage.stageIndex] / 3
                                    && this.stage.energy > 0 && this.stage.headSprite != null
                                    && this.stage.headSprite.getAction() != 3
                                    && this.stage.headSprite.getAction() != 4
                                    && this.stage.headSprite.getAction() != 5) {
                                this.stage.headSprite.setAction(1);
                                this.stage.fadeDone = true;
                            } else if (this.stage.headSprite != null && this.stage.energy == 0
                                    && this.stage.titleReady) {
                                this.stage.headSprite.setAction(2);
                                this.stage.exitSprite.setAction(0);
                                clearKeys();
                                this.stage.titleReady = false;
                            }
                            // The number effect plays to frame 7 and is then released.
                            if (this.stage.reloadNeeded && this.stage.effectNumberSprite != null) {
                                if (this.stage.effectNumberSprite.getFrame() != 7) {
                                    this.stage.effectNumberSprite.nextFrame();
                                } else {
                                    this.stage.reloadNeeded = false;
                                    this.stage.releaseEffectNumber();
                                }
                            }
                            // Head actions run as timed sequences. Action 2 plays to frame 28 and
                            // holds; 3 shows the medal from frame 0 and at frame 49 returns to 0
                            // with the next-stage prompt; 4 refills energy and ends at frame 44; 5
                            // shakes the view, turns the effect on at frame 50 and ends at frame
                            // 67.
                            if (this.stage.headSprite != null) {
                                switch (this.stage.headSprite.getAction()) {
                                    case 2:
                                        if (this.stage.headSprite.getFrame() != 28) {
                                            this.stage.headSprite.nextFrame();
                                        }
                                        break;
                                    case 3:
                                        if (this.stage.headSprite.getFrame() != 49) {
                                            if (this.stage.headSprite.getFrame() == 0) {
                                                this.stage.medalShown = true;
                                            }
                                            this.stage.headSprite.nextFrame();
                                            break;
                                        }
                                        this.stage.headSprite.setAction(0);
                                        this.stage.nextPrompt = true;
                                        break;
                                    case 4:
                                        if (this.stage.headSprite.getFrame() != 44) {
                                            this.stage.headSprite.nextFrame();
                                            if (this.stage.headSprite.getFrame() == 15) {
                                                // Refill: 40 percent of (maxHealth - startHealth) at
                                                // frame 15 and 20 percent at each of frames 22, 23
                                                // and 24, which adds the whole gap. With maxHealth
                                                // 400 and startHealth 100 that is 120 + 3 * 60 =
                                                // 300, taking energy from 100 back to 400, since
                                                // drain is blocked during this action.
                                                this.stage.energy += (this.maxHealth - this.startHealth << 2) / 10;
                                                break;
                                            }
                                            if (this.stage.headSprite.getFrame() > 21
                                                    && this.stage.headSprite.getFrame() < 25) {
                                                this.stage.energy += (this.maxHealth - this.startHealth << 1) / 10;
                                                break;
                                            }
                                            // Frame 44 ends the refill: the exit sprite goes to
                                            // action 1, the offers are re-armed and startHealth
                                            // returns to 0; the next tick sees frame 44 and sets
                                            // action 0.
                                            if (this.stage.headSprite.getFrame() == 44) {
                                                this.stage.exitSprite.setAction(1);
                                                this.stage.fadeDone = false;
                                                this.stage.titleReady = true;
                                                this.stage.extraTimeOffer = true;
                                                this.startHealth = 0;
                                            }
                                            break;
                                        }
                                        this.stage.headSprite.setAction(0);
                                        break;
                                    case 5:
                                        if (this.stage.headSprite.getFrame() != 67) {
                                            this.stage.headSprite.nextFrame();
                                            // Frames 31 to 46 move the view 5 pixels down or up by
                                            // frame parity; eight odd and eight even frames cancel
                                            // out, so viewY ends where it started.
                                            if (this.stage.headSprite.getFrame() > 30
                                                    && this.stage.headSprite.getFrame() <= 46) {
                                                // 画面震动
                                                if (this.stage.headSprite.getFrame() % 2 == 0) {
                                                    this.viewY += 5;
                                                } else {
                                                    this.viewY -= 5;
                                                }
                                            }
                                            if (this.stage.headSprite.getFrame() == 50) {
                                                effectActive = true;
                                            }
                                            break;
                                        }
                                        this.stage.headSprite.setAction(0);
                                        break;
                                }
                            }
                            // The blocked-skill message stays up for 10 ticks.
                            if (this.stage.blocked) {
                                this.stage.frameCounter++;
                                if (this.stage.frameCounter == 10) {
                                    this.stage.blocked = false;
                                    this.stage.frameCounter = 0;
                                }
                            }
                            break;
                        }
                        // After 50 ticks of the ending picture, return to the main menu and drop
                        // the picture.
                        if (this.stage.dialogTimer >= 50) {
                            setState((byte) 2, GameUtil.randomIndex(5) + 1);
                            this.cgImage = null;
                            break;
                        }
                    }
                    // Counts while the next-stage prompt or the ending is shown.
                    this.stage.dialogTimer++;
                    break;

                case 8:
                    // Applies the tutorial reset queued by the main-menu choice, restoring the
                    // same script fields changeScreen resets when a tutorial stage is left.
                    if (this.pendingReset) {
                        this.stage.infoLines = null;
                        this.stage.dialogLines = null;
                        this.stage.musicOn = true;
                        this.stage.dialogOpen = false;
                        this.stage.titleShown = false;
                        this.stage.hintOn = false;
                        this.stage.titleReady = true;
                        this.stage.fadeBack = false;
                        this.stage.fadeOut = false;
                        this.stage.menuActive = true;
                        this.stage.subScene = 0;
                        this.stage.dialogStep = 0;
                        this.stage.frameCounter = 0;
                        this.pendingReset = false;
                    }
                    // The locked message stays up for 10 ticks, after which dialogTimer is reset.
                    if (this.stage.stageLocked) {
                        if (this.stage.dialogTimer < 10) {
                            this.stage.dialogTimer++;
                            break;
                        }
                        this.stage.stageLocked = false;
                        this.stage.dialogTimer = 0;
                    }
                    break;

                // Drives the bounce of the help screen's arrows.
                case 10:
                    this.stage.dialogTimer++;
                    break;

                // The loading bar fills one cell per tick. When it is full, the game screen is
                // queued behind a transition and the remaining stage resources are loaded and the
                // stage entered on the same tick, under the overlay that has just started.
                case 12:
                    if (this.stage.state < 30) {
                        this.stage.state++;
                        break;
                    }
                    setState((byte) 3, GameUtil.randomIndex(5) + 1);
                    this.skipVisible = true;
                    loadResources();
                    this.stage.enterStage(this.stage.stageIndex);
                    break;

                // Polls the send: once the downloader is ready with a state other than 4, which
                // the key handler sets when a send starts, pendingAction 2 shows the result. A
                // success is added to ConfigReader.status and saved once per send, guarded by
                // sendPending.
                case 14:
                    if (this.stage.downloader.isReady() && this.stage.downloader.getState() != 4) {
                        this.stage.downloader.resetReady(false);
                        this.stage.pendingAction = 2;
                        if (this.sendPending && this.stage.downloader.getState() == 1) {
                            ConfigReader.status++;
                            this.stage.saveData((byte) 3);
                            this.sendPending = false;
                        }
                    }
                    break;

                case 15:
                    if (this.stage.medalSprite != null) {
                        this.stage.medalSprite.nextFrame();
                    }
                    break;

                // Cover intro in phases. The bat slides in from x 176 by 3 pixels a tick while x
                // is above 156, taking 7 ticks and ending at 155. The cover then scrolls up 4
                // pixels a tick until its bottom meets the screen's, with the title rising 2 a
                // tick to 0 and the bat moving along; the dialog box appears and rises once coverY
                // reaches 400 minus the cover height.
                case 16:
                    this.stage.dialogTimer++;
                    if (this.bigBatX > 156) {
                        this.bigBatX -= 3;
                        this.bigBatY--;
                        break;
                    }
                    if (this.coverInterface != null && this.coverInterface.getHeight() + this.coverY > 204) {
                        this.coverY -= 4;
                        if (this.titleY > 0) {
                            this.titleY -= 2;
                        }
                        this.bigBatY -= 4;
                        this.bigBatX -= 3;
                        if (this.coverY <= 400 - this.coverInterface.getHeight()) {
                            this.coverBoxOn = true;
                            this.coverDialogY -= 4;
                            // stage.state counts up every 10 ticks, switching which dialog image
                            // paint shows.
                            if (this.stage.dialogTimer % 10 == 0) {
                                this.stage.state++;
                            }
                        }
                        break;
                    }
                    if (this.stage.dialogTimer % 10 == 0) {
                        this.stage.state++;
                    }
                    break;
            }
        }

        // 推进过渡动画，结束后切换到待定场景并反向播放
        if (this.transitionActive) {
            // Advances the overlay one frame per tick until transitionFrame passes
            // transitionSteps.
            if (this.transitionFrame <= this.transitionSteps) {
                this.transitionFrame++;
                return;
            }
            // End of a reverse pass: the overlay stops and its parameters are cleared.
            if (this.transitionReverse) {
                this.transitionActive = false;
                this.transitionFrame = 0;
                this.transitionSteps = 0;
                this.stripeSizeW = 0;
                this.stripeSizeH = 0;
                this.stripeCountW = 0;
                this.stripeCountH = 0;
                this.transitionExtra = 0;
                return;
            }
            // End of a forward pass: the screen is swapped under the full overlay when a state is
            // pending, then the same pattern plays in reverse to uncover it.
            if (GameStage.pendingState != -1) {
                changeScreen(GameStage.pendingState);
            }
            startTransition(this.transitionType, true);
        }
    }
}
