/*
 * Runs the game side of a grid puzzle: it saves progress and purchase state in record stores,
 * plays looping MIDI music, builds text pages for info screens, and loads each stage's map with
 * its hero, door, exit and switchable objects. attach wires in the canvas and loads both saved
 * records. enterStage then scans the map. checkMove asks collideObjectAt and collidesBlocking
 * whether a step may start, and updateMovement slides the hero four pixels per call. useSkill
 * picks a blocking object, and updateEffect removes it when its animation ends. Stage 0 is a
 * scripted walkthrough driven by updateScreenState, handleKey and drawScreen through subScene,
 * dialogStep and frameCounter, all public fields the canvas also touches.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameStage
{

	/**
	 * Set only by attach, and dereferenced by almost every method here, so attach must run before
	 * anything but the constructor.
	 */
	public GameCanvas2 canvas;
	/**
	 * Frame counter cleared by changeState. In stage 0 it times the pause at the far edge of the
	 * camera pan and the 20-frame guide hint once the scene has started.
	 */
	public int dialogTimer;
	/**
	 * changeState clears this to 0 and sets it to 3 only for new state 0; cancelMenu restores
	 * defaultState into it.
	 */
	public byte state;
	public byte defaultState;
	/**
	 * Static, starts at -1 so the first changeState copies -1 into lastState; afterwards it always
	 * holds the state most recently switched to.
	 */
	public static byte prevState = -1;
	public static byte lastState;
	public static byte pendingState;
	public static boolean switching;
	/**
	 * Entry count of the current screen, set by changeState: 6 for states 2 and 8, 1 for state 9,
	 * 2 for state 13, otherwise 0.
	 */
	public byte itemCount;
	/**
	 * Wrapped text indexed [page][line], filled by loadText for info screens and dropped by
	 * clearText.
	 */
	public String textLines[][];
	public byte pageCount;
	public int textX;
	public int textY;
	public int boxX;
	public int boxY;
	public int textWidth;
	public int textHeight;
	public int pageIndex;
	public String buttonLabels[] = {
		"\u6B63\u7248\u6FC0\u6D3B", "\u5F00\u901A\u5173\u5361"
	};
	public String trackNames[] = {
		"\u97F3\u4E50"
	};
	/**
	 * Gates resumeMusic and pauseMusic, and whether confirmMenu and cancelMenu restart music after
	 * a screen change.
	 */
	public boolean soundOn;
	/**
	 * At most one player exists; playMusic returns early while this is set, so releaseMusic must
	 * run before a different track can be loaded.
	 */
	public Player player;
	/**
	 * Handle reused by saveData and loadData for whichever of the two stores they opened last.
	 */
	private RecordStore saveStore;
	/**
	 * Selects the slot that sendPayment, confirmMenu and cancelMenu act on; only 0 and 1 are valid
	 * because every slot array has length 2.
	 */
	public byte menuIndex;
	/**
	 * Becomes 1 when sendPayment starts the worker, and goes back to 0 in confirmMenu or
	 * cancelMenu.
	 */
	public byte pendingAction;
	/**
	 * Stored with ConfigReader.status in the second record store; confirmMenu sets it for slot 1.
	 */
	public boolean paid;
	/**
	 * Divisor for slotMax; with the value 1 set in attach, slotMax equals slotCosts.
	 */
	private byte dataVersion;
	private byte slotCount;
	private byte slotCosts[];
	/**
	 * Cap on how many sends each slot may start before it is confirmed or cancelled: 2/1 = 2 for
	 * slot 0 and 4/1 = 4 for slot 1.
	 */
	public byte slotMax[];
	private String slotKeys[];
	/**
	 * Sends started per slot since the last confirm or cancel; both of those reset the active slot
	 * to 0.
	 */
	public byte slotCounts[];
	/**
	 * Runnable handed to a fresh Thread on each sendPayment call; the same instance is reused
	 * every time.
	 */
	public StateWorker downloader;
	public boolean soundChoice;
	/**
	 * Map of the current stage; exitStage sets it to null, so every movement and collision method
	 * needs enterStage to have run first.
	 */
	public TileMap tileMap;
	/**
	 * Index 0..25 into stageTimes, stageUnlocked and storyStrings. enterStage reads the old value
	 * to name the map file before it stores the new id.
	 */
	public byte stageIndex;
	/**
	 * Map objects, each with a type and a visible flag that the collision rules read and flip.
	 * addObject grows the array by one per object, and removeObject shrinks it by one.
	 */
	public Cell objects[];
	private byte objectCount;
	/**
	 * Built in enterStage at the cell whose collision code is 35. Its posX and posY are map
	 * pixels, compared by exact equality with object positions.
	 */
	Sprite heroSprite;
	Sprite headSprite;
	Sprite doorSprite;
	Sprite exitSprite;
	Sprite effectNumberSprite;
	Sprite effectSprite;
	Sprite medalSprite;
	/**
	 * Pixel position of the exit cell (collision code 2), without the one-tile shift updateExit
	 * applies to exitX and exitY; atTargetCell compares the hero against it.
	 */
	private int targetX;
	private int targetY;
	/**
	 * checkMove sets at most one of these four per call. updateMovement clears it once the step is
	 * complete.
	 */
	public boolean movingUp = false;
	public boolean movingDown = false;
	public boolean movingLeft = false;
	public boolean movingRight = false;
	/**
	 * Four-pixel increments taken in the current move; 4 of them make one 16-pixel step before the
	 * flag is cleared.
	 */
	private int moveSteps = 0;
	/**
	 * Starts from stageTimes for the stage, or 100 in stage 0. finishStage keeps the best value
	 * per stage, and stage 0 treats 0 as out of time.
	 */
	public int energy;
	/**
	 * Counts arrivals on a tile boundary, one per completed step.
	 */
	private int stepTotal;
	/**
	 * Index into objects chosen by useSkill, and removed later by updateEffect when the effect
	 * animation has finished.
	 */
	private static int hitObject;
	public int timeCost = 1;
	/**
	 * Amount useSkill subtracts from the score counter each time it finds a target.
	 */
	private int skillCost = 7;
	boolean sceneStarted;
	boolean skillScrollOn;
	boolean timeScrollOn;
	boolean extraTimeConfirm;
	boolean restartConfirm;
	boolean buyConfirm;
	boolean extraTimeOffer = true;
	/**
	 * Shared counter created lazily by loadData or enterStage. Its step value is saved in the
	 * first record store, raised by 20 on a slot 0 confirm and lowered by skills.
	 */
	public static IntroDrawer score = null;
	/**
	 * Set by finishStage only when the last stage, 25, is cleared; otherwise the canvas is moved
	 * to screen 12.
	 */
	boolean endFlag = false;

	StoryScene story = null;
	/**
	 * Pixel position of the door from collision code 1, shifted one tile for some stages in
	 * enterStage.
	 */
	public int doorX;
	public int doorY;
	public int exitX;
	public int exitY;
	/**
	 * 16 when updateExit moves the exit one tile right (X) or down (Y), otherwise 0 after
	 * enterStage resets them.
	 */
	public int exitOffsetX;
	public int exitOffsetY;
	boolean running = true;
	/**
	 * While true, updateMovement does nothing, so the hero cannot finish or start steps.
	 */
	boolean medalShown;
	/**
	 * Result of the last object useSkill examined: true when that object could not be targeted.
	 */
	private boolean noTarget ;
	/**
	 * Set by useSkill when its scan ends with noTarget still true.
	 */
	boolean blocked ;
	boolean exitReached;
	boolean timePaused;
	boolean nextPrompt;
	/**
	 * Walkthrough texts for stage 0. drawScreen uses entries 0, 1, 2, 3 and 9; updateScreenState
	 * uses 4; handleKey loads entries 5..8 as dialogStep + 4 for steps 1..4.
	 */
	private String[] helpStrings = {
		"\u5F80\u77ED\u6321\u65B9\u5411\u79FB\u52A8\uFF0C\u53EF\u4EE5\u66F4\u6539\u957F\u6321\u65B9\u5411,\u6539\u53D8\u4EE5\u540E\u53EF\u7ED5\u884C\u901A\u8FC7\u3002",
		"\u73A9\u6211\u5462\uFF0C\u65F6\u95F4\u8FD9\u4E48\u77ED\uFF01\u975E\u8981\u903C\u6211\u51FA\u7EDD\u62DB!\u7CFB\u7EDF\u63D0\u793A\uFF1A\u70B9\u51FB#\u6309\u94AE\u53EF\u4EE5\u4F7F\u7528\u822C\u82E5\u7ECF\uFF0C\u8865\u5145\u65F6\u95F4.",
		"...\uFF0C\u6211@\uFFE5#@\uFF0C\u8FD8\u8981\u7ED5\u90A3\u4E48\u8FDC\u585E\uFF0C\u770B\u6765\u5F97\u62FF\u51FA\u9690\u85CF\u6280\u80FD\u4E86\uFF01\u7CFB\u7EDF\u63D0\u793A\uFF1A\u70B9\u51FB*\u952E\u53EF\u4EE5\u4F7F\u7528\u91D1\u521A\u7ECF\uFF0C\u6467\u6BC1\u9762\u524D\u7684\u673A\u5173\u3002",
		"\u9677\u9631!\u5B8C\u9E1F~ \u806A\u660E\u4E00\u4E16\uFF0C\u6BC1\u5566\u6BC1\u5566... \uFF0C\u7B49\u7B49 - -+ \u90A3\u597D\u50CF\u6709\u51FA\u53E3\uFF01\uFF1F",
		"\u4E0D\u597D\uFF0C\u95E8\u8981\u5173\u4E0A\u4E86\uFF0C\u6211\u8981\u6293\u7D27\u65F6\u95F4\u554A\uFF0C\u8981\u4E0D\u53EF\u5C31\u5C0F\u547D\u4E0D\u4FDD\u4E86...",
		"\u65F6\u95F4\u69FD\uFF1A\u65F6\u95F4\u5C31\u662F\u91D1\u724C\uFF0C\u5FEB\u901F\u901A\u5173\u6709\u76F8\u5E94\u5956\u52B1\u3002",
		"\u5173\u5361\uFF1A\u663E\u793A\u5F53\u524D\u5173\u5361\u3002",
		"\u7ECF\u5377\uFF1A1+1\u5927\u916C\u5BBE\uFF0C\u83B7\u5F97\u91D1\u724C\u540C\u65F6\u8D60\u9001\u7ECF\u5377\u4E00\u4E2A\uFF08\u9650\u6BCF\u5173\u4E00\u4E2A\uFF09",
		"\u91D1\u521A\u7ECF\uFF1A\u6D88\u8017\u7ECF\u5377\u4E03\u4E2A\uFF0C\u6467\u6BC1\u5510\u50E7\u9762\u524D\u65E0\u6CD5\u901A\u8FC7\u7684\u4E00\u5207\u673A\u5173\u3002\u822C\u82E5\u7ECF\uFF1A\u6D88\u8017\u7ECF\u5377\u4E00\u4E2A\uFF0C\u6062\u590D\u5F53\u524D\u5173\u5361\u6E38\u620F\u65F6\u95F4\u3002",
		"\u6309\u952E2\uFF0C4\uFF0C6\uFF0C8\u6216\u4E0A\u4E0B\u5DE6\u53F3\u63A7\u5236\u4EBA\u7269\u884C\u8D70"
	};
	/**
	 * Wrapped copy of helpStrings[1], built once on first draw and kept.
	 */
	String[] infoLines = null;
	/**
	 * Wrapped lines of the open dialog; setting it to null makes drawScreen wrap the entry for the
	 * current subScene again.
	 */
	String[] dialogLines = null;
	/**
	 * Walkthrough phase of stage 0, advanced 0 to 3 by handleKey and updateScreenState; drawScreen
	 * and updateScreenState branch on it.
	 */
	public int subScene = 0;
	/**
	 * Position within subScene 0; handleKey advances it from 0 to 6, and drawScreen uses 2..5 to
	 * pick a highlight rectangle.
	 */
	public int dialogStep = 0;
	/**
	 * Button action saved by updateScreenState when time runs out, restored by handleKey when # is
	 * pressed.
	 */
	public int savedButtonAction = 0;
	public boolean musicOn = true;
	public boolean dialogOpen;
	public boolean titleShown;
	public boolean hintOn;
	public boolean hintOpen;
	public boolean titleReady = true;
	public boolean reloadNeeded;
	public boolean fadeOut;
	public boolean fadeBack;
	public boolean fadeDone;
	public boolean menuActive = true;
	public boolean flashing;
	public boolean stageLocked;
	/**
	 * Per-frame counter driving the shake, pan and blink timings of stage 0; reset at the start of
	 * each timed sequence.
	 */
	public int frameCounter = 0;
	public boolean shakeActive;
	/**
	 * Starting energy and canvas.maxHealth per stage, one entry for each of stages 0..25.
	 */
	public int stageTimes[] = {
		400, 400, 760, 540, 600, 1300, 800, 800, 800, 880, 
		900, 720, 1240, 700, 720, 700, 700, 1000, 400, 250, 
		300, 800, 1200, 1450, 950, 1800
	};
	/**
	 * Per-stage progress: 0 locked, otherwise unlocked. finishStage raises an entry to the energy
	 * left when that exceeds the stored value, so a cleared stage holds its best result.
	 */
	public int stageUnlocked[] = new int[26];

	/**
	 * One line per stage, 26 entries matching stageIndex 0..25; loadText case 4 wraps the current
	 * one into the canvas loading tips, and some entries are empty.
	 */
	private String[] storyStrings;

	public GameStage()
	{
		// Only stage 0 starts open; attach then lets loadData overwrite the whole array from the
		// saved record.
		stageUnlocked[0] = 1;
		storyStrings =(new String[] {
			"\u6709\u4E9B\u5173\u5361\u8D70\u9519\u4E00\u6B65\u5C31\u65E0\u6CD5\u901A\u8FC7\uFF0C\u9700\u8981\u91CD\u65B0\u5F00\u59CB", "","\u7406\u60F3\u5C31\u50CF\u5185\u88E4\uFF0C\u867D\u7136\u4F60\u6709\uFF0C\u4F46\u662F\u4F60\u4E0D\u80FD\u9022\u4EBA\u5C31\u8BC1\u660E\u4F60\u6709", "\u53EA\u8981\u9504\u5934\u821E\u7684\u597D\uFF0C\u54EA\u6709\u5899\u811A\u6316\u4E0D\u5012\uFF1F", "\u609F\u7A7A\uFF01\u524A\u4ED6\uFF01\u5584\u4E86\u4E2A\u54C9\u7684\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01\uFF01", "\u4EBA\u4E0D\u7325\u7410\u6789\u4E3A\u54E5!", "\u8BFB\u7ECF\u8BFB\u5230\u62BD\u7B4B\u5904,\u6587\u601D\u65B9\u80FD\u5982\u5C3F\u5D29",
			"","\u81EA\u53E4\u591A\u60C5\u7A7A\u4F59\u6068,\u6B64\u6068\u7EF5\u7EF5\u65E0\u7edd\u671F", "\u77AC\u95F4\u7684\u8FDF\u7591\u4E5F\u4F1A\u53D8\u6210\u6C38\u4E45\u7684\u9057\u61BE", "","\u9047\u5230\u7684\u6BCF\u4E2A\u5996\u602A\u90FD\u662F\u53D6\u7ECF\u8DEF\u4E0A\u7684NPC", "\u4F60\u81EA\u4EE5\u4E3A\u628A\u63E1\u4E86\u547D\u8FD0\u5176\u5B9E\u662F\u547D\u8FD0\u628A\u63E1\u4E86\u4F60", "\u8FD9\u6280\u5DE7\u7684\u672C\u8D28\uFF0C\u5C31\u662F\u89C4\u5219\uFF01\u8FD9\u771F\u6B63\u7684\u529B\u91CF\uFF0C\u5C31\u662F\u5236\u8BA2\u89C4\u5219\uFF01",
			"\u957F\u76F8\u51B3\u5B9A\u547D\u8FD0\uFF0C\u96BE\u602A\u6211\u547D\u8FD0\u5982\u6B64\u574E\u5777", "\u522B\u4EBA\u90FD\u5728\u5047\u88C5\u6B63\u7ECF\uFF0C\u90A3\u6211\u5C31\u53EA\u6709\u5047\u88C5\u4E0D\u6B63\u7ECF", "\u6BCF\u4E00\u4E2A\u6210\u529F\u7684\u5B59\u609F\u7A7A\u80CC\u540E\u90FD\u6709\u4E00\u4E2A\u9ED8\u9ED8\u6328\u6253\u7684\u767D\u9AA8\u7CBE",
			"\u8138\u5148\u7740\u5730\uFF0C\u65E0\u529B\u56DE\u5929", "","\u6211\u4ECA\u5929\u5F88\u7D2F,\u53EA\u60F3\u8BF4\u56DB\u53E5\u8BDD,\u5305\u62EC\u6211\u524D\u9762\u8BB2\u7684\u548C\u63A5\u4E0B\u6765\u7684,\u6211\u8BF4\u5B8C\u4E86", "\u65E0\u6CD5\u62D2\u7EDD\u7684\u662F\u5F00\u59CB\uFF0C\u65E0\u6CD5\u6297\u62D2\u7684\u662F\u7ED3\u675F", "\u95EE\u541B\u80FD\u6709\u51E0\u591A\u6101\uFF0C \u6070\u4F3C\u4E00\u7FA4\u592A\u76D1\u671B\u9752\u697C",
			"\u4EBA\u4E0D\u80FD\u5728\u4E00\u68F5\u6811\u4E0A\u540A\u6B7B\uFF0C\u8981\u5728\u9644\u8FD1\u51E0\u68F5\u6811\u4E0A\u591A\u6B7B\u51E0\u6B21\u8BD5\u8BD5", "\u8C0E\u8A00\u4E0E\u8A93\u8A00\u7684\u533A\u522B\u5728\u4E8E\uFF1A\u4E00\u4E2A\u662F\u542C\u7684\u4EBA\u5F53\u771F\u4E86\uFF0C\u4E00\u4E2A\u662F\u8BF4\u7684\u4EBA\u5F53\u771F\u4E86", "\u8BDD\u8BF4\u51FA\u53BB\u4E4B\u524D\u4F60\u662F\u8BDD\u7684\u4E3B\u4EBA\uFF0C\u8BF4\u51FA\u53BB\u4E4B\u540E\u4F60\u4FBF\u6210\u4E86\u8BDD\u7684\u5974\u96B6",
			"\u751F\u6D3B\uFF1A\u751F\u800C\u6D3B\uFF0C\u6D3B\u5219\u751F\uFF1B\u4E0D\u751F\u4E0D\u6D3B\uFF0C\u4E0D\u6D3B\u4E0D\u751F"
		});
	}

	/**
	 * Must run once before use. It sets up the two slots, creates the worker and loads the
	 * purchase record and then the progress record. canvas is assigned first because loading the
	 * progress record writes canvas.showMinimap.
	 */
	public final void attach(GameCanvas2 gc)
	{
		canvas = gc;
		slotCount = 2;
		slotCosts = new byte[slotCount];
		slotMax = new byte[slotCount];
		paid = false;
		menuIndex = 0;
		dataVersion = 1;
		slotCosts[0] = 2;
		slotCosts[1] = 4;
		// Worked: slotCosts[0] = 2 and dataVersion = 1 give slotMax[0] = 2; slot 1 gives 4.
		slotMax[0] = (byte)(slotCosts[0] / dataVersion);
		slotMax[1] = (byte)(slotCosts[1] / dataVersion);
		slotKeys = new String[slotCount];
		slotKeys[0] = "01";
		slotKeys[1] = "02";
		slotCounts = new byte[slotCount];
		for(int i = 0; i < slotCounts.length; i++)
			slotCounts[i] = 0;

		downloader = new StateWorker();
		// Slot 3 is the purchase record (paid and ConfigReader.status) and slot 1 the progress
		// record; both are read before the game touches them.
		loadData((byte)3);
		loadData((byte)1);
	}

	/**
	 * Resets the per-screen fields, then sets the few values that differ by screen. prevState ends
	 * up holding the new state and lastState the one before it; pendingState becomes -1 and
	 * switching false.
	 */
	public final void changeState(byte newState)
	{
		lastState = prevState;
		pendingState = -1;
		itemCount = 0;
		canvas.scrollY = 0;
		state = 0;
		dialogTimer = 0;
		switch(newState)
		{
		case 0:
			state = 3;
			break;

		case 2:
			itemCount = 6;
			break;

		case 8:
			itemCount = 6;
			break;

		case 9:
			itemCount = 1;
			break;

		case 13:
			itemCount = 2;
			break;
		}
		prevState = newState;
		switching = false;
	}

	/**
	 * Fills textLines and the box geometry for one info screen, or the canvas loading tips.
	 * Callers should pair it with clearText, which drops the pages again.
	 */
	public final void loadText(byte sceneType)
	{
		switch(sceneType)
		{
		case 1:
			textX = 27;
			textY = 40;
			boxX = 27;
			boxY = 40;
			textWidth = 120;
			textHeight = 150;
			pageCount = 3;
			// The help resource is split into three pages, each taken from its section marker up
			// to the next "!!", then wrapped to 120 pixels.
			String raw = GameUtil.readTextResource("info_help.bmt");
			textLines = new String[pageCount][];
			textLines[0] = 	GameUtil.wrapText(GameUtil.extractBetween(raw, "[Control]", "!!", 0), GameScreen.font, textWidth);
			textLines[1] = 	GameUtil.wrapText(GameUtil.extractBetween(raw, "[Explain]", "!!", 0), GameScreen.font, textWidth);
			textLines[2] = 	GameUtil.wrapText(GameUtil.extractBetween(raw, "[Else]", "!!", 0), GameScreen.font, textWidth);
			break;

		case 2:
			textX = 27;
			textY = 40;
			boxX = 27;
			boxY = 40;
			textWidth = 120;
			textHeight = 150;
			pageCount = 1;
			textLines = new String[pageCount][];
			textLines[0] = 	GameUtil.wrapText(GameUtil.readUtf8Resource("info_about.bmt"), GameScreen.font, textWidth);
			break;

		case 3:
			textX = 27;
			textY = 40;
			boxX = 27;
			boxY = 40;
			textWidth = 120;
			textHeight = 150;
			pageCount = 1;
			textLines = new String[pageCount][];
			// Builds one line from ConfigReader.label and the sent-message count in
			// ConfigReader.status.
			textLines[0] = 	GameUtil.wrapText((new StringBuffer(String.valueOf(ConfigReader.label))).append("\u5DF2\u53D1\u9001").append(ConfigReader.status).append("\u6761\u4FE1\u606F").toString(), GameScreen.font, textWidth);
			break;
		case 4:
            // The guard keeps the lookup inside the 26 storyStrings entries; a larger index leaves
            // loadingTips as it was.
            if(stageIndex <= 25)
                canvas.loadingTips = GameUtil.wrapText(storyStrings[stageIndex], GameScreen.font, 140);
            break;
		}
	}

	/**
	 * Clears the text geometry and nulls every wrapped line before dropping the arrays. The
	 * loading tips held by the canvas are cleared the same way.
	 */
	public final void clearText()
	{
		textX = 0;
		textY = 0;
		textWidth = 0;
		textHeight = 0;
		pageCount = 0;
		pageIndex = 0;
		if(textLines != null)
		{
			for(int i = 0; i < textLines.length; i++)
				if(textLines[i] != null)
				{
					for(int j = 0; j < textLines[i].length; j++)
						textLines[i][j] = null;

				}
			textLines = null;
		}
		if(canvas.loadingTips != null)
		{
			for(int i = 0; i < canvas.loadingTips.length; i++)
				if(canvas.loadingTips[i] != null)
					canvas.loadingTips[i] = null;

			canvas.loadingTips = null;
		}
	}

	/**
	 * Creates, but does not start, a looping player for track 1, 2 or 3. It does nothing while a
	 * player already exists, so callers pair it with resumeMusic and release the old track first.
	 * Any exception is printed and leaves player unchanged.
	 */
	public final void playMusic(byte trackIndex)
	{
		try
		{
			if(player != null)
				return;
			String resource = null;
			switch(trackIndex)
			{
			case 1:
				resource = "/music_title.mid";
				break;

			case 2:
				resource = "/music_cg.mid";
				break;

			case 3:
				resource = "/music_game.mid";
				break;
			}
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			player.prefetch();
			// -1 makes the MIDP player loop without end; prefetch before it readies the data so
			// that start plays at once.
			player.setLoopCount(-1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void resumeMusic()
	{
		// Without sound enabled or a prefetched player there is nothing to start.
		if(!soundOn || player == null)
			return;
		try
		{
			player.start();
		}
		catch(MediaException e)
		{
			e.printStackTrace();
		}
	}

	public final void pauseMusic()
	{
		if(!soundOn || player == null)
			return;
		try
		{
			player.stop();
		}
		catch(MediaException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closing and nulling the player lets the next playMusic call load a new track.
	 */
	public final void releaseMusic()
	{
		if(player != null)
		{
			player.close();
			player = null;
		}
	}

	/**
	 * Opens or creates a record store and guarantees that record 1 exists. It returns null for
	 * names longer than 32 characters, the RMS limit, and on any exception.
	 */
	private static RecordStore openStore(String name)
	{
		RecordStore store = null;
		if(name.length() > 32)
			return null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			// A fresh store gets a one-byte record holding -1, so saveData can always setRecord(1)
			// and loadData can tell "never saved" from real data.
			if(store.getNumRecords() == 0)
			{
				byte data[] = {
					-1
				};
				store.addRecord(data, 0, data.length);
			}
			return store;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes one record store in full as record 1. Slot 1 holds 26 stage ints, the score step and
	 * the minimap flag (26*4 + 4 + 1 = 109 bytes); slot 3 holds paid and ConfigReader.status (5
	 * bytes). Other slot values do nothing, and errors are swallowed.
	 */
	public final void saveData(byte slot)
	{
		switch(slot)
		{
		case 1:
			saveStore = openStore("baseDataAlways");
			if(saveStore != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try
				{
					for(int i = 0; i < stageUnlocked.length; i++)
						dos.writeInt(stageUnlocked[i]);

					// score must already exist; attach or enterStage creates it before any save of
					// this slot.
					dos.writeInt(score.getStep());
					dos.writeBoolean(canvas.showMinimap);
					dos.close();
					byte buf[] = baos.toByteArray();
					// The whole record is replaced; its first byte is the high byte of
					// stageUnlocked[0], which is 0 for any value below 2^24, so it never reads
					// back as the -1 marker.
					saveStore.setRecord(1, buf, 0, buf.length);
					saveStore.closeRecordStore();
				}
				catch(Exception e)
				{
					return;
				}
			}
			break;

		case 3:
			saveStore = openStore("baseDataPay");
			if(saveStore != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try
				{
					dos.writeBoolean(paid);
					dos.writeInt(ConfigReader.status);
					dos.close();
					byte buf[] = baos.toByteArray();
					saveStore.setRecord(1, buf, 0, buf.length);
					saveStore.closeRecordStore();
				}
				catch(Exception exception) { }
			}
			break;
		}
	}

	/**
	 * Reads back exactly the layout saveData wrote, in the same order. If the first byte is the -1
	 * placed by openStore, the fields keep their current values.
	 */
	public final void loadData(byte slot)
	{
		switch(slot)
		{
		case 1:
			saveStore = openStore("baseDataAlways");
			if(saveStore != null)
			{
				try
				{
					byte buf[] = saveStore.getRecord(1);
					if(buf[0] == -1)
					{
						saveStore.closeRecordStore();
						return;
					}
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
					for(int i = 0; i < stageUnlocked.length; i++)
						stageUnlocked[i] = dis.readInt();

					int step = dis.readInt();
					// The saved step is applied only when score does not exist yet; an existing
					// counter keeps its own value.
					if(score == null)
					{
						score = new IntroDrawer();
						score.setStep(step);
					}
					canvas.showMinimap = dis.readBoolean();
					dis.close();
					saveStore.closeRecordStore();
				}
				catch(Exception e)
				{
					return;
				}
			}
			break;

		case 3:
			saveStore = openStore("baseDataPay");
			if(saveStore != null)
			{
				try
				{
					byte buf[] = saveStore.getRecord(1);
					// The first byte here is the paid boolean, 0 or 1, so -1 can only be the empty
					// marker.
					if(buf[0] == -1)
						break;
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
					paid = dis.readBoolean();
					ConfigReader.status = dis.readInt();
					dis.close();
					saveStore.closeRecordStore();
				}
				catch(Exception exception) { }
			}
			break;
		}
	}

	/**
	 * Starts the worker on a new thread only while the active slot is under its cap. Worked: slot
	 * 0 has slotMax 2, so calls at counts 0 and 1 send, and a third call does nothing until
	 * confirmMenu or cancelMenu resets the count.
	 */
	public final void sendPayment()
	{
		if(slotCounts[menuIndex] < slotMax[menuIndex])
		{
			downloader.setTitle("10086");
			downloader.setMessage("1173");
			pendingAction = 1;
			slotCounts[menuIndex]++;
			(new Thread(downloader)).start();
		}
	}

	/**
	 * Applies a completed purchase for the active slot and saves the purchase record. Slot 0 adds
	 * 20 to the score counter and returns to screen 3; slot 1 marks the game paid and moves to
	 * screen 12 with game music.
	 */
	public final void confirmMenu()
	{
		switch(menuIndex)
		{
		case 0:
			score.setStep(score.getStep() + 20);
			ConfigReader.status = 0;
			saveData((byte)3);
			canvas.changeScreen((byte)3);
			break;

		case 1:
			paid = true;
			ConfigReader.count = 2;
			ConfigReader.status = 0;
			saveData((byte)3);
			canvas.changeScreen((byte)12);
			if(soundOn)
			{
				// If a player still exists, playMusic keeps it, and resumeMusic restarts that
				// existing track instead.
				playMusic((byte)3);
				resumeMusic();
			}
			break;
		}
		// Clearing the count lets sendPayment start new sends for this slot later.
		slotCounts[menuIndex] = 0;
		pendingAction = 0;
	}

	/**
	 * Abandons the active slot: slot 0 returns to screen 3 and restores state to defaultState, and
	 * slot 1 returns to screen 2 with title music if sound is on.
	 */
	public final void cancelMenu()
	{
		pendingAction = 0;
		switch(menuIndex)
		{
		case 0:
			canvas.changeScreen((byte)3);
			slotCounts[menuIndex] = 0;
			state = defaultState;
			break;

		case 1:
			canvas.changeScreen((byte)2);
			slotCounts[menuIndex] = 0;
			if(soundOn)
			{
				playMusic((byte)1);
				resumeMusic();
			}
			break;
		}
	}

	/**
	 * Builds a stage from its map. It places the hero, door, exit and every object, sets starting
	 * energy and camera, and applies per-stage initial object states. Callers set stageIndex to
	 * the stage wanted before calling, as restartStage does, because the map file is named from
	 * it.
	 */
	public final void enterStage(byte stageId)
	{
		// Stage 0 is the walkthrough: it starts with sceneStarted false and the score counter at
		// 8.
		if(stageId == 0)
		{
			sceneStarted = false;
			if(score != null)
				score.setStep(8);
		}
		exitOffsetX = 0;
		exitOffsetY = 0;
		running= true;
		// Worked: stage 5 gives maxHealth and energy 1300. Stage 0 shows a 400 maximum but starts
		// energy at 100.
		if(stageId != 0)
			canvas.maxHealth = energy = stageTimes[stageId];
		else
		{
			canvas.maxHealth = stageTimes[stageId];
			energy = 100;
		}
		// The camera starts 32 pixels above the map origin; resetCamera, stopAnimations and
		// clearKeys drop state left from the previous stage.
		canvas.viewX = 0;
		canvas.viewY = -32;
		canvas.resetCamera();
		canvas.stopAnimations();
		canvas.clearKeys();
		// the map file is chosen by the stage index held before this call
		tileMap = new TileMap((new StringBuffer("map")).append(stageIndex).append(".sce").toString(), "map0");
		tileMap.setTileImages(canvas.mapTiles);
		tileMap.setViewport(0, 0);
		tileMap.setScreenSize(176, 204);
		tileMap.enableBuffer(3);
		// From here on the switches below, updateExit and markStageObjects read the new id.
		stageIndex = stageId;
		// Scans every cell's collision code. 3..32 become object types 1..30 (code 3 gives type 1,
		// code 32 gives type 30), 35 marks the hero, 1 the door and 2 the exit.
		for(int i = 0; i < tileMap.getColumns(); i++)
		{
			for(int j = 0; j < tileMap.getRows(); j++)
			{
				byte targetType = tileMap.getCollision(i, j);
				if(targetType >= 3 && targetType < 33)
					addObject(targetType - 3 + 1, i, j);
				if(targetType == 35)
				{
					heroSprite = new Sprite("/tangseng.sprite", canvas.tangseng);
					headSprite = new Sprite("/headSpx.sprite", canvas.headImage);
					// Stored as map pixels minus the map's view offset, as addObject does for
					// objects, so the equality tests in the collision code compare the same kind
					// of value.
					heroSprite.posX = -tileMap.getViewX() + i * tileMap.getTileWidth();
					heroSprite.posY = -tileMap.getViewY() + j * tileMap.getTileHeight();
					// Sets the hero's starting action per stage. useSkill reads this action as the
					// facing: 5 checks the cell above, 4 below, 6 to the left and 7 to the right.
					switch(stageIndex)
					{
					case 0:
					case 1:
					case 3:
					case 7:
					case 10:
					case 12:
					case 13:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 25:
						heroSprite.setAction(7);
						break;

					case 2:
					case 4:
					case 5:
					case 8:
					case 11:
					case 22:
					case 24:
						heroSprite.setAction(5);
						break;

					case 6:
					case 9:
					case 21:
					case 23:
						heroSprite.setAction(4);
						break;

					case 14:
						heroSprite.setAction(6);
						break;

					default:
						break;
                    }
                    canvas.effectSide = 0;
                    heroSprite.setPosition(heroSprite.posX, heroSprite.posY);
                    if(stageIndex == 0)
                        headSprite.setAction(5);
                    else
                        headSprite.setAction(0);
                }
                if(targetType == 1)
                {
                    doorSprite = new Sprite("/ani_damen.sprite", canvas.damen);
                    doorX = -tileMap.getViewX() + i * tileMap.getTileWidth();
                    doorY = -tileMap.getViewY() + j * tileMap.getTileHeight();
                    doorSprite.setAction(0);
                    // Some stages show a different door frame and move the door one tile down or
                    // right.
                    switch(stageIndex)
                    {
                    case 2:
                    case 4:
                    case 5:
                    case 8:
                    case 11:
                    case 24:
                        doorSprite.setFrame(6);
                        doorY += tileMap.getTileHeight();
                        break;

                    case 6:
                    case 9:
                    case 21:
                        doorSprite.setFrame(5);
                        doorX += tileMap.getTileWidth();
                        break;

                    case 14:
                        doorSprite.setFrame(2);
                        doorX += tileMap.getTileWidth();
                        break;

                    default:
                        break;
                    }
                }
                if(targetType == 2)
                {
                    exitSprite = new Sprite("/ani_damen.sprite", canvas.damen);
                    exitX = -tileMap.getViewX() + i * tileMap.getTileWidth();
                    exitY = -tileMap.getViewY() + j * tileMap.getTileHeight();
                    exitSprite.setAction(1);
                    // Called once per exit cell, so the one-tile shift in updateExit is applied
                    // exactly once per stage load.
                    updateExit(true);
                    targetX = i * tileMap.getTileWidth();
                    targetY = j * tileMap.getTileHeight();
                }
            }
        }
		// Runs after the scan so that every object exists before stage-specific ones are made
		// visible.
		markStageObjects();
		if(score == null)
			score = new IntroDrawer();
		// Stage 0 stays unstarted until the last walkthrough dialog in handleKey sets
		// sceneStarted.
		if(stageId != 0)
			sceneStarted = true;
	}

	/**
	 * Sets the initial visible flag of chosen objects for stages 12, 13, 16, 17, 20 and 25.
	 * Objects are matched by type and cell, using column * tileWidth for X and row * tileHeight -
	 * viewY for Y. Worked: in stage 20 the type 26 objects at cells (3,3) and (5,5) start visible.
	 */
	private void markStageObjects()
	{
		for(int i = 0; i < objects.length; i++)
			switch(stageIndex)
			{
			case 12:
				if(objects[i].type == 25)
					objects[i].visible = true;
				break;

			case 20:
				if(objects[i].type == 26 && objects[i].posX == 3 * tileMap.getTileWidth() && objects[i].posY == 3 * tileMap.getTileHeight() - tileMap.getViewY() || objects[i].type == 26 && objects[i].posX == 5 * tileMap.getTileWidth() && objects[i].posY == 5 * tileMap.getTileHeight() - tileMap.getViewY())
					objects[i].visible = true;
				break;

			case 17:
				if(objects[i].type == 12 && objects[i].posX == 6 * tileMap.getTileWidth() && objects[i].posY == 2 * tileMap.getTileHeight() - tileMap.getViewY())
					objects[i].visible = true;
				break;

			case 25:
				if(objects[i].type == 26 && objects[i].posY == 6 * tileMap.getTileHeight() - tileMap.getViewY())
					objects[i].visible = true;
				break;

			case 16:
				if(objects[i].type == 22)
					objects[i].visible = true;
				break;

			case 13:
				if(objects[i].type == 25 && objects[i].posX == 5 * tileMap.getTileWidth() && objects[i].posY == 5 * tileMap.getTileHeight() - tileMap.getViewY())
					objects[i].visible = true;
				break;
			}

	}

	/**
	 * Records the result of the current stage, unlocks the next one and saves progress. Worked:
	 * clearing stage 3 with energy 250 over a stored 1 stores 250 and turns stageUnlocked[4] from
	 * 0 to 1.
	 */
	public final void finishStage()
	{
		if(stageUnlocked[stageIndex] < energy && energy > 0)
			stageUnlocked[stageIndex] = energy;
		if(stageIndex < 25 && stageUnlocked[stageIndex + 1] == 0)
			stageUnlocked[stageIndex + 1] = 1;
		saveData((byte)1);
		// Stage 25 is the last entry, so finishing it sets endFlag instead of moving to screen 12.
		if(stageIndex < 25)
			canvas.setState((byte)12,6);
		else
			endFlag = true;
	}

	/**
	 * Frees the map buffer, the map and every object. Movement and collision methods need a new
	 * enterStage after this, because they dereference tileMap and objects.
	 */
	public final void exitStage()
	{
		tileMap.disableBuffer();
		tileMap.release();
		tileMap = null;
		objectCount = 0;
		for(int i = 0; i < objects.length; i++)
			objects[i] = null;

		objects = null;
	}

	/**
	 * Picks the exit frame per stage and, when active, moves the exit one tile right or down,
	 * recording 16 in exitOffsetX or exitOffsetY. Stages 6, 7, 12, 16 and 22 fall to default and
	 * keep the exit as placed.
	 */
	public final void updateExit(boolean active)
	{
		switch(stageIndex)
		{
		case 0:
		case 1:
		case 5:
		case 10:
		case 18:
		case 19:
		case 20:
		case 24:
		case 25:
			exitSprite.setFrame(2);
			if(active)
			{
				exitX += tileMap.getTileWidth();
				exitOffsetX = 16;
			}
			break;

		case 2:
		case 8:
		case 9:
		case 13:
		case 15:
		case 21:
			exitSprite.setFrame(6);
			if(active)
			{
				exitY += tileMap.getTileHeight();
				exitOffsetY = 16;
			}
			break;

		case 3:
		case 4:
		case 11:
		case 14:
		case 17:
		case 23:
			exitSprite.setFrame(4);
			break;

		default:
			return;
		}
	}

	/**
	 * Appends one object at a grid cell by copying the old array into a new one that is one
	 * longer. Types 1..12 and 14..25 use the door sprite and types 13 and 26..30 the strobe
	 * sprite; any other type gets an empty resource name and no image.
	 */
	private void addObject(int objectType, int gridX, int gridY)
	{
		int pixelX = -tileMap.getViewX() + gridX * tileMap.getTileWidth();
		int pixelY = -tileMap.getViewY() + gridY * tileMap.getTileHeight();
		String resourceName = "";
		Image image = null;
		switch(objectType)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			resourceName = "/ani_door.sprite";
			image = canvas.doorImage;
			break;

		case 13:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			resourceName = "/ani_strobe.sprite";
			image = canvas.strobeImage;
			break;
		}
		objectCount++;
		Cell newArray[] = new Cell[objectCount];
		for(int i = 0; i < objectCount - 1; i++)
			newArray[i] = objects[i];

		newArray[objectCount - 1] = new Cell();
		newArray[objectCount - 1].type = (byte)objectType;
		newArray[objectCount - 1].sprite = new Sprite(resourceName, image);
		newArray[objectCount - 1].posX = pixelX;
		newArray[objectCount - 1].posY = pixelY;
		// Maps the type to an animation action: 1..12 give type - 1 (0..11), 14..25 give type - 2
		// (12..23), 26..30 give type - 25 (1..5), and 13 gives 0. Worked: type 14 gets action 12,
		// type 27 action 2.
		switch(newArray[objectCount - 1].type)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			newArray[objectCount - 1].sprite.setAction(newArray[objectCount - 1].type - 1);
			break;

		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			newArray[objectCount - 1].sprite.setAction(newArray[objectCount - 1].type - 2);
			break;

		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
			newArray[objectCount - 1].sprite.setAction(newArray[objectCount - 1].type - 25);
			break;

		case 13:
			newArray[objectCount - 1].sprite.setAction(0);
			break;
		}
		newArray[objectCount - 1].sprite.setPosition(newArray[objectCount - 1].posX, newArray[objectCount - 1].posY);
		objects = newArray;
	}

	/**
	 * Starts at most one step per call, testing directions in the order up, down, left, right. A
	 * direction is refused if the neighbouring cell in layer 0 has flag 1, if the current cell in
	 * layers 1..3 has that direction's flag (2 up, 4 down, 8 left, 16 right), or if an object rule
	 * blocks leaving or entering. Pixel position divided by tile size gives the cell: (48,80) with
	 * 16-pixel tiles is (3,5).
	 */
	public final void checkMove()
	{
		if(dialogOpen)
			return;
		if(canvas.moveUp)
		{
			// The order of this chain matters: the object checks have side effects and run only
			// after all tile checks pass. collideObjectAt runs first, so a blocked exit leaves the
			// target cell untouched, while flips it makes stay even if collidesBlocking then
			// refuses.
			if(isBlocked((byte)0, (byte)1, 0, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight() - 1) || isBlocked((byte)0, (byte)2, 1, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)2, 2, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)2, 3, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || collideObjectAt(heroSprite.posX, heroSprite.posY) || collidesBlocking(heroSprite.posX, heroSprite.posY - tileMap.getTileHeight()))
				return;
			movingUp = true;
			// canMove stays false until updateMovement completes the step and sets it back.
			canvas.canMove = false;
		} else
		if(canvas.moveDown)
		{
			if(isBlocked((byte)0, (byte)1, 0, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight() + 1) || isBlocked((byte)0, (byte)4, 1, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)4, 2, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)4, 3, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || collideObjectAt(heroSprite.posX, heroSprite.posY) || collidesBlocking(heroSprite.posX, heroSprite.posY + tileMap.getTileHeight()))
				return;
			movingDown = true;
			canvas.canMove = false;
		} else
		if(canvas.moveLeft)
		{
			if(isBlocked((byte)0, (byte)1, 0, heroSprite.posX / tileMap.getTileWidth() - 1, heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)8, 1, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)8, 2, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) || isBlocked((byte)0, (byte)8, 3, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()))
				return;
			// Stage 18 reverses the order for left moves, so the target cell's objects react
			// before the current cell's.
			if(stageIndex == 18)
			{
				if(collidesBlocking(heroSprite.posX - tileMap.getTileWidth(), heroSprite.posY) || collideObjectAt(heroSprite.posX, heroSprite.posY))
					return;
				movingLeft = true;
				canvas.canMove = false;
			} else
			{
				if(collideObjectAt(heroSprite.posX, heroSprite.posY) || collidesBlocking(heroSprite.posX - tileMap.getTileWidth(), heroSprite.posY))
					return;
				movingLeft = true;
				canvas.canMove = false;
			}
		} else
		if(canvas.moveRight && 
				!isBlocked((byte)0, (byte)1, 0, heroSprite.posX / tileMap.getTileWidth() + 1, heroSprite.posY / tileMap.getTileHeight()) && 
						!isBlocked((byte)0, (byte)16, 1, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) && 
						!isBlocked((byte)0, (byte)16, 2, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) && 
						!isBlocked((byte)0, (byte)16, 3, heroSprite.posX / tileMap.getTileWidth(), heroSprite.posY / tileMap.getTileHeight()) && 
						!collideObjectAt(heroSprite.posX, heroSprite.posY) &&
						!collidesBlocking(heroSprite.posX + tileMap.getTileWidth(), heroSprite.posY))
		{
			movingRight = true;
			canvas.canMove = false;
		}
	}

	// Objects on the hero's current cell; may flip their state and returns true when they block leaving it
	private boolean collideObjectAt(int posX, int posY)
	{
		// The direction comes from the canvas move flags, tested in the same order as checkMove.
		// Worked for up with a type 1 object on the cell: if visible it is hidden and the hero may
		// leave; a later try from the same cell finds it hidden and returns true. A return true
		// ends the scan, so later objects on that cell are not processed, while break only leaves
		// the switch.
		if(canvas.moveUp)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 1:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 2:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 5:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 7:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 10:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					// Type 13 is made visible whenever the hero leaves its cell, and it never
					// blocks leaving.
					case 13:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 14:
						if(!objects[i].visible)
							return true;
						break;

					case 15:
						if(!objects[i].visible)
							return true;
						break;

					case 18:
						if(objects[i].visible)
							return true;
						break;

					case 20:
						if(objects[i].visible)
							return true;
						break;

					case 23:
						if(!objects[i].visible)
							return true;
						break;

					// Switch objects flip themselves and then invert every object of types 14..26
					// through toggleSwitches; types 27 and 28 react to vertical moves and 29 and
					// 30 to horizontal ones.
					case 27:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					case 28:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

                    default:
                        break;
                    }

            return false;
        }
		// Down mirrors up: the rules for types 1/2, 5/7 and 14/15 pass to 3/4, 6/8 and 16/17, and
		// the switch directions are reversed.
		if(canvas.moveDown)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 3:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 4:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 6:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 8:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 9:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 13:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 16:
						if(!objects[i].visible)
							return true;
						break;

					case 17:
						if(!objects[i].visible)
							return true;
						break;

					case 19:
						if(objects[i].visible)
							return true;
						break;

					case 21:
						if(objects[i].visible)
							return true;
						break;

					case 22:
						if(!objects[i].visible)
							return true;
						break;

					case 27:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					case 28:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		}
		// Horizontal leave rules pair up as left/right: for example type 5 is hidden and passed
		// when leaving left but blocks leaving up while visible.
		if(canvas.moveLeft)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 1:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 3:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 5:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 6:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 12:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 13:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 14:
						if(objects[i].visible)
							return true;
						break;

					case 16:
						if(objects[i].visible)
							return true;
						break;

					case 18:
						if(!objects[i].visible)
							return true;
						break;

					case 19:
						if(!objects[i].visible)
							return true;
						break;

					case 25:
						if(!objects[i].visible)
							return true;
						break;

					case 29:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					case 30:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		}
		if(canvas.moveRight)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 2:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 4:
						if(objects[i].visible)
							return true;
						objects[i].visible = true;
						break;

					case 7:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 8:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 11:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							break;
						}
						return true;

					case 13:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 15:
						if(objects[i].visible)
							return true;
						break;

					case 17:
						if(objects[i].visible)
							return true;
						break;

					case 20:
						if(!objects[i].visible)
							return true;
						break;

					case 21:
						if(!objects[i].visible)
							return true;
						break;

					case 24:
						if(!objects[i].visible)
							return true;
						break;

					case 29:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					case 30:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		} else
		{
			return false;
		}
	}

	// Objects on the cell the hero moves into; may flip their state and returns true when they block entering it
	private boolean collidesBlocking(int posX, int posY)
	{
		// Entering a cell never blocks for types 1..12; the move only sets their visible flag to
		// the state the leave rules later read. Worked: moving down into a type 1 cell makes it
		// visible, so a later move up out of it passes and hides it, while a move left out of it
		// is blocked.
		if(canvas.moveUp)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 3:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 4:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 6:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 8:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 9:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					// Types 13 and 26 block entry while visible from every direction, so a type 13
					// made visible when the hero left its cell cannot be entered again.
					case 13:
						if(objects[i].visible)
							return true;
						break;

					case 16:
						if(!objects[i].visible)
							return true;
						break;

					case 17:
						if(!objects[i].visible)
							return true;
						break;

					case 19:
						if(objects[i].visible)
							return true;
						break;

					case 21:
						if(objects[i].visible)
							return true;
						break;

					case 22:
						if(!objects[i].visible)
							return true;
						break;

					// Type 26 lies inside the range toggleSwitches inverts, so any switch can open
					// or close it.
					case 26:
						if(objects[i].visible)
							return true;
						break;

					case 27:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					case 28:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		}
		if(canvas.moveDown)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 1:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 2:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 5:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 7:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 10:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 13:
						if(objects[i].visible)
							return true;
						break;

					case 14:
						if(!objects[i].visible)
							return true;
						break;

					case 15:
						if(!objects[i].visible)
							return true;
						break;

					case 18:
						if(objects[i].visible)
							return true;
						break;

					case 20:
						if(objects[i].visible)
							return true;
						break;

					case 23:
						if(!objects[i].visible)
							return true;
						break;

					case 26:
						if(objects[i].visible)
							return true;
						break;

					case 27:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					case 28:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		}
		if(canvas.moveLeft)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 2:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 4:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 7:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 8:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 11:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 13:
						if(objects[i].visible)
							return true;
						break;

					case 15:
						if(objects[i].visible)
							return true;
						break;

					case 17:
						if(objects[i].visible)
							return true;
						break;

					case 20:
						if(!objects[i].visible)
							return true;
						break;

					case 21:
						if(!objects[i].visible)
							return true;
						break;

					case 24:
						if(!objects[i].visible)
							return true;
						break;

					case 26:
						if(objects[i].visible)
							return true;
						break;

					case 29:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					case 30:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		}
		if(canvas.moveRight)
		{
			for(int i = 0; i < objects.length; i++)
				if(posX == objects[i].posX && posY == objects[i].posY)
					switch(objects[i].type)
					{
					case 1:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 3:
						if(objects[i].visible)
							objects[i].visible = false;
						break;

					case 5:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 6:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 12:
						if(!objects[i].visible)
							objects[i].visible = true;
						break;

					case 13:
						if(objects[i].visible)
							return true;
						break;

					case 14:
						if(objects[i].visible)
							return true;
						break;

					case 16:
						if(objects[i].visible)
							return true;
						break;

					case 18:
						if(!objects[i].visible)
							return true;
						break;

					case 19:
						if(!objects[i].visible)
							return true;
						break;

					case 25:
						if(!objects[i].visible)
							return true;
						break;

					case 26:
						if(objects[i].visible)
							return true;
						break;

					case 29:
						if(objects[i].visible)
						{
							objects[i].visible = false;
							toggleSwitches();
						}
						break;

					case 30:
						if(!objects[i].visible)
						{
							objects[i].visible = true;
							toggleSwitches();
						}
						break;

					default:
						break;
					}

			return false;
		} else
		{
			return false;
		}
	}

	/**
	 * Each call advances the current move by four pixels; after four such calls, one more call
	 * clears the flag and sets canvas.canMove again, so a step takes five calls.
	 */
	public final void updateMovement()
	{
		if(heroSprite == null || medalShown)
			return;
		if(movingUp)
		{
			if(moveSteps >= 4)
			{
				moveSteps = 0;
				movingUp = false;
				canvas.canMove = true;
				return;
			}
			heroSprite.posY -= 4;
			// Scrolls the camera by a quarter tile along with the hero while the hero is above the
			// middle row (102 is half the 204-pixel screen height) and not in the top 102 pixels
			// of the map, keeping the hero centred until an edge is near.
			if(heroSprite.posY - canvas.viewY <= 102 && heroSprite.posY >= 102)
				canvas.viewY -= tileMap.getTileHeight() / 4;
			moveSteps++;
			// With 16-pixel tiles this is true only on the fourth call of a step, so stepTotal
			// rises once per completed step.
			if(heroSprite.posY % tileMap.getTileHeight() == 0)
			{
				stepTotal++;
				return;
			}
		} else
		if(movingDown)
		{
			if(moveSteps >= 4)
			{
				moveSteps = 0;
				movingDown = false;
				canvas.canMove = true;
				return;
			}
			heroSprite.posY += 4;
			if(heroSprite.posY - canvas.viewY >= 102 && heroSprite.posY < tileMap.getPixelHeight() - 102)
				canvas.viewY += tileMap.getTileHeight() / 4;
			moveSteps++;
			if(heroSprite.posY % tileMap.getTileHeight() == 0)
			{
				stepTotal++;
				return;
			}
		} else
		if(movingLeft)
		{
			if(moveSteps >= 4)
			{
				moveSteps = 0;
				movingLeft = false;
				canvas.canMove = true;
				return;
			}
			heroSprite.posX -= 4;
			// 88 is half the 176-pixel screen width; the horizontal camera follows the same rule
			// as the vertical one.
			if(heroSprite.posX - canvas.viewX <= 88 && heroSprite.posX >= 88)
				canvas.viewX -= tileMap.getTileWidth() / 4;
			moveSteps++;
			if(heroSprite.posX % tileMap.getTileWidth() == 0)
			{
				stepTotal++;
				return;
			}
		} else
		if(movingRight)
			if(moveSteps < 4)
			{
				heroSprite.posX += 4;
				if(heroSprite.posX - canvas.viewX >= 88 && heroSprite.posX < tileMap.getPixelWidth() - 88)
					canvas.viewX += tileMap.getTileWidth() / 4;
				moveSteps++;
				if(heroSprite.posX % tileMap.getTileWidth() == 0)
				{
					stepTotal++;
					return;
				}
			} else
			{
				moveSteps = 0;
				movingRight = false;
				canvas.canMove = true;
			}
	}

	/**
	 * Visible objects play their animation until they reach frame 2; hidden ones get stop called
	 * whenever they are not on frame 0.
	 */
	public final void updateObjectSprite(int i)
	{
		if(objects[i].visible)
		{
			if(objects[i].sprite.getFrame() != 2)
				objects[i].sprite.play();
		} else
		if(objects[i].sprite.getFrame() != 0)
			objects[i].sprite.stop();
	}

	/**
	 * Inverts the visible flag of every object of types 14..26 at once, whatever its position.
	 */
	private void toggleSwitches()
	{
		for(int j = 0; j < objects.length; j++)
			if(objects[j].type >= 14 && objects[j].type <= 26)
				if(!objects[j].visible)
					objects[j].visible = true;
				else
					objects[j].visible = false;

	}

	/**
	 * Returns a copy of objects without the entry at index, which must be in 0..length-1. Worked:
	 * length 4 and index 2 give [o0, o1, o3].
	 */
	private void removeObject(int index)
	{
		Cell temp[] = new Cell[objects.length - 1];
		if(index == 0)
		{
			for(int i = 0; i < temp.length; i++)
				temp[i] = objects[i + 1];

		} else
		if(index == objects.length)
		{
			for(int i = 0; i < temp.length; i++)
				temp[i] = objects[i];

		} else
		{
			for(int i = 0; i < temp.length; i++)
				if(i >= 0 && i < index)
					temp[i] = objects[i];
				else
					temp[i] = objects[i + 1];

		}
		objects = temp;
	}

	/**
	 * True only when the hero stands exactly on the unshifted exit cell recorded by enterStage.
	 */
	public final boolean atTargetCell()
	{
		if(heroSprite.posX == targetX && heroSprite.posY == targetY) 
			return true;
		else 
			return false;
	}

	// Returns true when the column is off the map or the tile in the given layer has the direction flag
	public final boolean isBlocked(byte check, byte direction, int layer, int targetX, int targetY)
	{
		// Columns outside the map count as walls. Rows outside the map return false without
		// looking up a tile.
		if(targetX < 0 || targetX >= tileMap.getColumns())
			return true;
		if(targetY < 0 || targetY >= tileMap.getRows())
			return false;
		short tile;
		// Tile 0 never blocks; any other tile blocks only if the map gives it the requested
		// direction flag.
		if((tile = tileMap.getTile(layer, targetX, targetY)) != 0 && tileMap.hasFlag(tile, direction))
			return true;
		else
			return false;
	}

	/**
	 * Relocks every stage but 0 and resets the counter to 8 in memory only; nothing is saved here.
	 */
	public final void resetStats()
	{
		for(int i = 0; i < stageUnlocked.length; i++)
		{
			if(i == 0)
				stageUnlocked[i] = 1;
			else
				stageUnlocked[i] = 0;
		}

		score.setStep(8);
	}

	/**
	 * Reloads the same stage in this order: release the map, reload the canvas resources and stop
	 * music, then rebuild. Passing stageIndex keeps the map file and the stored id equal.
	 */
	public final void restartStage()
	{
		exitStage();
		canvas.releaseResources();
		canvas.stopMusic();
		canvas.loadResources();
		enterStage(stageIndex);
	}

	/**
	 * Looks for an object the hero's facing action makes impassable. On the hero's cell it uses
	 * the leave rules of collideObjectAt; on the faced neighbour it uses the entry rules of
	 * collidesBlocking. The first match sets skillScrollOn, stores hitObject, charges skillCost
	 * and stops the scan. If the scan ends with noTarget true, blocked is set; with no objects at
	 * all, noTarget keeps its previous value.
	 */
	public final void useSkill()
	{
		if(heroSprite.getAction() == 5)
		{
			for(int i = 0; i < objects.length; i++)
				if(heroSprite.posX == objects[i].posX && heroSprite.posY == objects[i].posY)
				{
					// Each nested test passes only while the object is not in a blocking state.
					// Worked: a type 1 object that is hidden blocks leaving up, so it fails the
					// first test and becomes the target.
					if(objects[i].type != 1 || objects[i].visible != false)
						if(objects[i].type != 2 || objects[i].visible != false)
							if(objects[i].type != 5 || objects[i].visible != true)
								if(objects[i].type != 7 || objects[i].visible != true)
									if(objects[i].type != 10 || objects[i].visible != false)
										if(objects[i].type != 14 || objects[i].visible != false)
											if(objects[i].type != 15 || objects[i].visible != false)
												if(objects[i].type != 18 || objects[i].visible != true)
													if(objects[i].type != 20 || objects[i].visible != true)
														if(objects[i].type != 23 || objects[i].visible != false)
														{
															noTarget = true;
															continue;
														}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				if(heroSprite.posX == objects[i].posX && heroSprite.posY - tileMap.getTileHeight() == objects[i].posY)
				{
					if(objects[i].type != 16 || objects[i].visible != false)
						if(objects[i].type != 17 || objects[i].visible != false)
							if(objects[i].type != 19 || objects[i].visible != true)
								if(objects[i].type != 21 || objects[i].visible != true)
									if(objects[i].type != 22 || objects[i].visible != false)
										if(objects[i].type != 13 || objects[i].visible != true)
											if(objects[i].type != 26 || objects[i].visible != true)
											{
												noTarget = true;
												continue;
											}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				{
					noTarget = true;
				}

			if(noTarget)
				blocked = true;
			return;
		}
		// Action 4 faces down and uses the down-leave rules on the hero's cell and the down-entry
		// rules for the cell below.
		if(heroSprite.getAction() == 4)
		{
			for(int i = 0; i < objects.length; i++)
				if(heroSprite.posX == objects[i].posX && heroSprite.posY == objects[i].posY)
				{
					if(objects[i].type != 3 || objects[i].visible != false)
						if(objects[i].type != 4 || objects[i].visible != false)
							if(objects[i].type != 6 || objects[i].visible != true)
								if(objects[i].type != 8 || objects[i].visible != true)
									if(objects[i].type != 9 || objects[i].visible != false)
										if(objects[i].type != 16 || objects[i].visible != false)
											if(objects[i].type != 17 || objects[i].visible != false)
												if(objects[i].type != 19 || objects[i].visible != true)
													if(objects[i].type != 21 || objects[i].visible != true)
														if(objects[i].type != 22 || objects[i].visible != false)
														{
															noTarget = true;
															continue;
														}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				if(heroSprite.posX == objects[i].posX && heroSprite.posY + tileMap.getTileHeight() == objects[i].posY)
				{
					if(objects[i].type != 14 || objects[i].visible != false)
						if(objects[i].type != 15 || objects[i].visible != false)
							if(objects[i].type != 18 || objects[i].visible != true)
								if(objects[i].type != 20 || objects[i].visible != true)
									if(objects[i].type != 23 || objects[i].visible != false)
										if(objects[i].type != 13 || objects[i].visible != true)
											if(objects[i].type != 26 || objects[i].visible != true)
											{
												noTarget = true;
												continue;
											}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				{
					noTarget = true;
				}

			if(noTarget)
				blocked = true;
			return;
		}
		// Action 6 faces left: the neighbour checked is posX - tileWidth.
		if(heroSprite.getAction() == 6)
		{
			for(int i = 0; i < objects.length; i++)
				if(heroSprite.posX == objects[i].posX && heroSprite.posY == objects[i].posY)
				{
					if(objects[i].type != 5 || objects[i].visible != false)
						if(objects[i].type != 6 || objects[i].visible != false)
							if(objects[i].type != 1 || objects[i].visible != true)
								if(objects[i].type != 3 || objects[i].visible != true)
									if(objects[i].type != 12 || objects[i].visible != false)
										if(objects[i].type != 18 || objects[i].visible != false)
											if(objects[i].type != 19 || objects[i].visible != false)
												if(objects[i].type != 14 || objects[i].visible != true)
													if(objects[i].type != 16 || objects[i].visible != true)
														if(objects[i].type != 25 || objects[i].visible != false)
														{
															noTarget = true;
															continue;
														}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				if(heroSprite.posX - tileMap.getTileWidth() == objects[i].posX && heroSprite.posY == objects[i].posY)
				{
					if(objects[i].type != 20 || objects[i].visible != false)
						if(objects[i].type != 21 || objects[i].visible != false)
							if(objects[i].type != 15 || objects[i].visible != true)
								if(objects[i].type != 17 || objects[i].visible != true)
									if(objects[i].type != 24 || objects[i].visible != false)
										if(objects[i].type != 13 || objects[i].visible != true)
											if(objects[i].type != 26 || objects[i].visible != true)
											{
												noTarget = true;
												continue;
											}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				{
					noTarget = true;
				}

			if(noTarget)
				blocked = true;
			return;
		}
		// Action 7 faces right: the neighbour checked is posX + tileWidth. Any other action skips
		// the whole skill.
		if(heroSprite.getAction() == 7)
		{
			for(int i = 0; i < objects.length; i++)
				if(heroSprite.posX == objects[i].posX && heroSprite.posY == objects[i].posY)
				{
					if(objects[i].type != 7 || objects[i].visible != false)
						if(objects[i].type != 8 || objects[i].visible != false)
							if(objects[i].type != 2 || objects[i].visible != true)
								if(objects[i].type != 4 || objects[i].visible != true)
									if(objects[i].type != 11 || objects[i].visible != false)
										if(objects[i].type != 20 || objects[i].visible != false)
											if(objects[i].type != 21 || objects[i].visible != false)
												if(objects[i].type != 15 || objects[i].visible != true)
													if(objects[i].type != 17 || objects[i].visible != true)
														if(objects[i].type != 24 || objects[i].visible != false)
														{
															noTarget = true;
															continue;
														}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				if(heroSprite.posX + tileMap.getTileWidth() == objects[i].posX && heroSprite.posY == objects[i].posY)
				{
					if(objects[i].type != 18 || objects[i].visible != false)
						if(objects[i].type != 19 || objects[i].visible != false)
							if(objects[i].type != 14 || objects[i].visible != true)
								if(objects[i].type != 16 || objects[i].visible != true)
									if(objects[i].type != 25 || objects[i].visible != false)
										if(objects[i].type != 13 || objects[i].visible != true)
											if(objects[i].type != 26 || objects[i].visible != true)
											{
												noTarget = true;
												continue;
											}
					skillScrollOn = true;
					hitObject = i;
					score.setStep(score.getStep() - skillCost);
					noTarget = false;
					break;
				} else
				{
					noTarget = true;
				}

			if(noTarget)
				blocked = true;
		}
	}

	/**
	 * Runs the skill effect one frame per call, loading its image and sprite on first use. Frames
	 * 1 and 3 move the camera down 5 pixels and frames 2 and 4 move it back up, which shakes the
	 * view. When the last frame is reached it removes hitObject, clears GameCanvas2.effectActive
	 * and frees the sprite and image.
	 */
	public final void updateEffect()
	{
		if(canvas.effectImage == null)
			canvas.effectImage = GameUtil.loadImage("toolseffect");
		if(effectSprite == null)
			effectSprite = new Sprite("/ani_effect.sprite", canvas.effectImage);
		if(effectSprite.getFrame() != effectSprite.frameCount)
		{
			effectSprite.play();
			if(effectSprite.getFrame() == 1 || effectSprite.getFrame() == 3)
				canvas.viewY += 5;
			if(effectSprite.getFrame() == 2 || effectSprite.getFrame() == 4)
				canvas.viewY -= 5;
		} else
		{
			removeObject(hitObject);
			GameCanvas2.effectActive = false;
			effectSprite = null;
			canvas.effectImage = null;
		}
	}

	/**
	 * Loads the number-effect image and sprite; handleKey calls this before choosing action 1 or 2
	 * on the sprite.
	 */
	public final void loadEffectNumber()
	{
		canvas.effectNumberImage = GameUtil.loadImage("effectnumber");
		effectNumberSprite = new Sprite("/effectnumber.sprite", canvas.effectNumberImage);
	}

	public final void releaseEffectNumber()
	{
		effectNumberSprite = null;
		canvas.effectNumberImage = null;
	}

	/**
	 * Draws the stage 0 walkthrough overlays on top of the game; other stage ids draw nothing
	 * here.
	 */
	public final void drawScreen(byte stageId)
	{
		switch(stageId)
		{
		default:
			break;

		case 1:
			break;

		case 0:
			// Once time has run out, the message box built from helpStrings[1] is drawn until the
			// # key sets timeScrollOn.
			if(!timeScrollOn && titleShown)
			{
				if(infoLines == null)
					infoLines = GameUtil.wrapText(helpStrings[1], GameScreen.font, 166);
				int boxHeight = infoLines.length * GameScreen.fontHeight + 10;
				if(musicOn)
				{
					// Boxes are centred vertically as (204 - boxHeight) >> 1, since minus binds
					// tighter than shift. Worked: 3 lines at 16 pixels give boxHeight 58 and a top
					// of 73, with the button 21 pixels below the box.
					canvas.drawFrame(0, 204 - boxHeight >> 1, 176, boxHeight);
					for(int i = 0; i < infoLines.length; i++)
						DrawUtil.drawText(canvas.canvas, infoLines[i], 5, (204 - boxHeight >> 1) + 3 + i * GameScreen.font.getHeight(), 0xffff00, 20);

					canvas.buttonSprite.draw(canvas.canvas, 88, (204 - boxHeight >> 1) + boxHeight + 21);
					canvas.buttonSprite.nextFrame();
				}
				break;
			}
				switch(subScene)
				{
				case 0:
					if(dialogOpen)
					{
						if(dialogLines == null)
							dialogLines = GameUtil.wrapText(helpStrings[3], GameScreen.font, 166);
                        int boxHeight = dialogLines.length * GameScreen.fontHeight + 10;
                        canvas.drawFrame(0, 204 - boxHeight >> 1, 176, boxHeight);
                        for(int i = 0; i < dialogLines.length; i++)
                            DrawUtil.drawText(canvas.canvas, dialogLines[i], 5, (204 - boxHeight >> 1) + 3 + i * GameScreen.font.getHeight(), 0xffff00, 20);

                        canvas.buttonSprite.draw(canvas.canvas, 88, (204 - boxHeight >> 1) + boxHeight + 21);
                        canvas.buttonSprite.nextFrame();
                    }
                    // Draws four copies of the guide image above, below, left and right of the
                    // hero; each is nudged a few pixels on frames where frameCounter is a multiple
                    // of 4, so they bounce. The control hint from helpStrings[9] is rewrapped and
                    // boxed at y 124 on every frame.
                    if(hintOn)
                    {
                        if(frameCounter % 4 == 0)
                            DrawUtil.drawImageClipped(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 4, (heroSprite.posY - canvas.viewY) - 19, 0, 0, 11, 11);
                        else
                            DrawUtil.drawImageClipped(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 4, (heroSprite.posY - canvas.viewY) - 23, 0, 0, 11, 11);
                        if(frameCounter % 4 == 0)
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 4, (heroSprite.posY - canvas.viewY) - 27 + 38, 0, 0, 11, 11, (byte)2);
                        else
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 4, (heroSprite.posY - canvas.viewY) - 23 + 38, 0, 0, 11, 11, (byte)2);
                        if(frameCounter % 4 == 0)
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, ((heroSprite.posX - canvas.viewX) + 17 + 2) - 28, (heroSprite.posY - canvas.viewY) - 25 + 20, 0, 0, 11, 11, (byte)3);
                        else
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, ((heroSprite.posX - canvas.viewX) + 17 - 2) - 28, (heroSprite.posY - canvas.viewY) - 25 + 20, 0, 0, 11, 11, (byte)3);
                        if(frameCounter % 4 == 0)
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 17 + 2, (heroSprite.posY - canvas.viewY) - 25 + 20, 0, 0, 11, 11, (byte)1);
                        else
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 17 + 6, (heroSprite.posY - canvas.viewY) - 25 + 20, 0, 0, 11, 11, (byte)1);
                        dialogLines = GameUtil.wrapText(helpStrings[9], GameScreen.font, 166);
                        int j = dialogLines.length * GameScreen.fontHeight + 10;
                        canvas.drawFrame(0, 124, 176, j);
                        for(int k = 0; k < dialogLines.length; k++)
                            DrawUtil.drawText(canvas.canvas, dialogLines[k], 5, 127 + k * GameScreen.font.getHeight(), 0xffff00, 20);

                    }
                    // For dialog steps 2..5, a double one-pixel rectangle blinks around a fixed
                    // region of the 176x204 screen, drawn on two of every three frames.
                    switch(dialogStep)
                    {
                    case 2:
                        if(frameCounter % 3 != 0)
                        {
                            DrawUtil.drawRect(canvas.canvas, 45, 3, 127, 16, 0x51e446);
                            DrawUtil.drawRect(canvas.canvas, 46, 4, 125, 14, 0x51e446);
                        }
                        break;

                    case 3:
                        if(frameCounter % 3 != 0)
                        {
                            DrawUtil.drawRect(canvas.canvas, 137, 155, 37, 25, 0x51e446);
                            DrawUtil.drawRect(canvas.canvas, 138, 156, 35, 23, 0x51e446);
                        }
                        break;

                    case 4:
                        if(frameCounter % 3 != 0)
                        {
                            DrawUtil.drawRect(canvas.canvas, 79, 25, 22, 16, 0x51e446);
                            DrawUtil.drawRect(canvas.canvas, 80, 26, 20, 14, 0x51e446);
                        }
                        break;

                    case 5:
                        if(frameCounter % 3 != 0)
                        {
                            DrawUtil.drawRect(canvas.canvas, 29, 181, 118, 22, 0x51e446);
                            DrawUtil.drawRect(canvas.canvas, 30, 182, 116, 20, 0x51e446);
                        }
                        break;
                    }
                    break;

                case 1:
                    if(dialogOpen)
                    {
                        if(dialogLines == null)
                            dialogLines = GameUtil.wrapText(helpStrings[0], GameScreen.font, 166);
                        int boxHeight = dialogLines.length * GameScreen.fontHeight + 10;
                        canvas.drawFrame(0, 204 - boxHeight >> 1, 176, boxHeight);
                        for(int i = 0; i < dialogLines.length; i++)
                            DrawUtil.drawText(canvas.canvas, dialogLines[i], 5, (204 - boxHeight >> 1) + 3 + i * GameScreen.font.getHeight(), 0xffff00, 20);

                        canvas.buttonSprite.draw(canvas.canvas, 88, (204 - boxHeight >> 1) + boxHeight + 21);
                        canvas.buttonSprite.nextFrame();
                    }
                    break;

                case 2:
                    if(dialogOpen)
                    {
                        if(dialogLines == null)
                            dialogLines = GameUtil.wrapText(helpStrings[2], GameScreen.font, 166);
                        int boxHeight = dialogLines.length * GameScreen.fontHeight + 10;
                        canvas.drawFrame(0, 204 - boxHeight >> 1, 176, boxHeight);
                        for(int i = 0; i < dialogLines.length; i++)
                            DrawUtil.drawText(canvas.canvas, dialogLines[i], 5, (204 - boxHeight >> 1) + 3 + i * GameScreen.font.getHeight(), 0xffff00, 20);

                        canvas.buttonSprite.draw(canvas.canvas, 88, (204 - boxHeight >> 1) + boxHeight + 21);
                        canvas.buttonSprite.nextFrame();
                    }
                    // hintOpen draws one larger guide image below the hero while subScene 2 waits
                    // for the * key.
                    if(hintOpen)
                        if(frameCounter % 4 == 0)
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 4, (heroSprite.posY - canvas.viewY) - 27 + 42, 0, 0, 20, 20, (byte)2);
                        else
                            DrawUtil.drawImageClippedTransformed(canvas.canvas, canvas.guideSign, (heroSprite.posX - canvas.viewX) + 4, (heroSprite.posY - canvas.viewY) - 23 + 42, 0, 0, 20, 20, (byte)2);
                    break;
                }
            break;
        }
    }

    /**
     * Key handling for the stage 0 walkthrough only. Both -20 and the 5 key confirm a dialog, and
     * each confirmation resets frameCounter so the next timed sequence starts from zero.
     */
    public final void handleKey(byte stageId, int keyEvent)
    {
        switch(stageId)
        {
        default:
            break;

        case 1:
            break;

        case 0:
            // With time run out, only the # key is accepted. It restores the saved button action,
            // starts number effect action 1, resets maxHealth to stageTimes[0] (400) and takes 1
            // from the counter if it is above 0.
            if(energy == 0)
            {
                switch(keyEvent)
                {
                case Canvas.KEY_POUND:
                    timeScrollOn = true;
                    headSprite.setAction(0);
                    canvas.buttonSprite.setAction(savedButtonAction);
                    loadEffectNumber();
                    effectNumberSprite.setAction(1);
                    reloadNeeded = true;
                    canvas.maxHealth = stageTimes[stageId];
                    if(score.getStep() > 0)
                        score.setStep(score.getStep() - 1);
                    frameCounter = 0;
                    break;
                }
                return;
            }
            if(subScene == 0)
            {
                switch(dialogStep)
                {
                // The first confirmation closes the opening dialog, turns the hero to action 7 and
                // starts the camera pan that updateScreenState runs.
                case 0:
                    switch(keyEvent)
                    {
                    case -20:
                    case Canvas.KEY_NUM5:
                        dialogOpen = false;
                        frameCounter = 0;
                        heroSprite.setAction(7);
                        fadeOut = true;
                        dialogStep++;
                        break;
                    }
                    break;

                // Steps 1..4 load helpStrings[dialogStep + 4]: step 1 loads entry 5 and step 4
                // loads entry 8, each wrapped to 170 pixels.
                case 1:
                    switch(keyEvent)
                    {
                    case -20:
                    case Canvas.KEY_NUM5:
                        frameCounter = 0;
                        dialogLines = GameUtil.wrapText(helpStrings[dialogStep + 4], GameScreen.font, 170);
                        dialogStep++;
                        break;
                    }
                    break;

                case 2:
                    switch(keyEvent)
                    {
                    case -20:
                    case Canvas.KEY_NUM5:
                        frameCounter = 0;
                        dialogLines = GameUtil.wrapText(helpStrings[dialogStep + 4], GameScreen.font, 170);
                        dialogStep++;
                        break;
                    }
                    break;

                case 3:
                    switch(keyEvent)
                    {
                    case -20:
                    case Canvas.KEY_NUM5:
                        frameCounter = 0;
                        dialogLines = GameUtil.wrapText(helpStrings[dialogStep + 4], GameScreen.font, 170);
                        dialogStep++;
                        break;
                    }
                    break;

                case 4:
                    switch(keyEvent)
                    {
                    case -20:
                    case Canvas.KEY_NUM5:
                        frameCounter = 0;
                        dialogLines = GameUtil.wrapText(helpStrings[dialogStep + 4], GameScreen.font, 170);
                        dialogStep++;
                        break;
                    }
                    break;

                // The last confirmation ends the dialog and sets sceneStarted, which starts the
                // 20-frame hint in updateScreenState.
                case 5:
                    switch(keyEvent)
                    {
                    case -20:
                    case Canvas.KEY_NUM5:
                        dialogStep++;
                        dialogOpen = false;
                        frameCounter = 0;
                        sceneStarted = true;
                        dialogLines = null;
                        break;
                    }
                    break;
                }
            } else
            if(subScene == 1)
            {
                // Closing this dialog moves the walkthrough to subScene 2 and shows the hint that
                // points below the hero.
                switch(keyEvent)
                {
                case -20:
                case Canvas.KEY_NUM5:
                    dialogOpen = false;
                    frameCounter = 0;
                    dialogLines = null;
                    subScene++;
                    hintOpen = true;
                    canvas.buttonSprite.setAction(2);
                    break;
                }
            } else
            if(subScene == 2)
                switch(keyEvent)
                {
                // The * key works only while the subScene 2 dialog is open. It starts the skill
                // effect, takes 7 from the counter (clamped at 0) and moves to subScene 3, where
                // updateScreenState removes the object under the hero.
                case Canvas.KEY_STAR:
                    if(dialogOpen)
                    {
                        skillScrollOn = true;
                        dialogOpen = false;
                        frameCounter = 0;
                        subScene++;
                        canvas.pendingSwitch = true;
                        loadEffectNumber();
                        effectNumberSprite.setAction(2);
                        reloadNeeded = true;
                        if(score.getStep() >= 7)
                            score.setStep(score.getStep() - 7);
                        else
                            score.setStep(0);
                        dialogLines = null;
                        canvas.buttonSprite.setAction(0);
                    }
                    break;
                }
            break;
        }
    }

    /**
     * Per-frame update of the stage 0 walkthrough. Most branches end by incrementing frameCounter
     * and returning while a dialog or hint is up, which also drives the blinking in drawScreen.
     */
    public final void updateScreenState(byte stageId)
    {
        switch(stageId)
        {
        default:
            break;

        case 1:
            break;

        case 0:
            // When time is out and titleReady is set, the current button action is saved before
            // the button switches to action 1 and the time-out message is flagged.
            if(energy == 0 && titleReady)
            {
                savedButtonAction = canvas.buttonSprite.getAction();
                canvas.buttonSprite.setAction(1);
                titleShown = true;
                musicOn = true;
                return;
            }
            if(energy == 0 && musicOn)
            {
                frameCounter++;
                return;
            }
            switch(subScene)
            {
            case 0:
                // The hit effect runs over 15 frames. For the first 10, viewY moves up 5 on even
                // counts and down 5 on odd ones, ending where it started. On frame 10 the hero
                // switches to action 2, and after frame 15 the dialog opens.
                if(flashing)
                    if(frameCounter < 10)
                    {
                        frameCounter++;
                        if(frameCounter % 2 == 0)
                            canvas.viewY -= 5;
                        else
                            canvas.viewY += 5;
                    } else
                    if(frameCounter >= 10 && frameCounter < 15)
                    {
                        if(frameCounter == 10)
                            heroSprite.setAction(2);
                        frameCounter++;
                    } else
                    {
                        dialogOpen = true;
                        flashing = false;
                        frameCounter = 0;
                    }
                // The pan moves viewX right by 10 per frame until it reaches the map's right edge
                // less one screen width. It waits there while dialogTimer climbs from 0 to 21,
                // then on the next frame sets fadeBack. The pan then returns by 10 per frame to 0
                // and opens the helpStrings[4] dialog.
                if(fadeOut)
                {
                    if(fadeBack)
                        if(canvas.viewX > 0)
                        {
                            canvas.viewX -= 10;
                        } else
                        {
                            fadeOut = false;
                            fadeBack = false;
                            dialogLines = GameUtil.wrapText(helpStrings[4], GameScreen.font, 165);
                            dialogOpen = true;
                        }
                    else
                    if(canvas.viewX < tileMap.getColumns() * tileMap.getTileWidth() - 176)
                    {
                        canvas.viewX += 10;
                    } else
                    {
                        fadeDone = true;
                        if(dialogTimer <= 20)
                            dialogTimer++;
                        else
                        {
                            fadeBack = true;
                            dialogTimer = 0;
                        }
                    }
                }
                // dialogTimer counts frames after the scene starts: at 0 the guide hint appears,
                // and at 20 it is removed and subScene moves to 1.
                if(sceneStarted)
                {
                    if(dialogTimer == 0)
                        hintOn = true;
                    if(dialogTimer == 20)
                    {
                        subScene++;
                        hintOn = false;
                        dialogLines = null;
                        frameCounter = 0;
                    }
                    dialogTimer++;
                }
                if(dialogOpen || hintOn)
                {
                    frameCounter++;
                    return;
                }
                break;

            case 1:
                // The next dialog opens only when the hero stands exactly on cell (12,5) with
                // energy left.
                if(energy != 0 && heroSprite.posX == 12 * tileMap.getTileWidth() && heroSprite.posY == 5 * tileMap.getTileHeight())
                    dialogOpen = true;
                if(dialogOpen)
                {
                    frameCounter++;
                    return;
                }
                break;

            case 2:
                // Reaching cell (14,5) with pendingSwitch set starts a 60-frame camera sweep.
                // viewX moves -40 over 20 frames, viewY -20 over 10, viewX +40 over 20 and viewY
                // +20 over 10, which returns the view to its start before the dialog opens.
                if(canvas.pendingSwitch && energy != 0 && heroSprite.posX == 14 * tileMap.getTileWidth() && heroSprite.posY == 5 * tileMap.getTileHeight())
                {
                    shakeActive = true;
                    frameCounter = 0;
                    canvas.pendingSwitch = false;
                }
                if(shakeActive)
                    if(frameCounter < 20)
                    {
                        canvas.viewX -= 2;
                        frameCounter++;
                    } else
                    if(frameCounter >= 20 && frameCounter < 30)
                    {
                        canvas.viewY -= 2;
                        frameCounter++;
                    } else
                    if(frameCounter >= 30 && frameCounter < 50)
                    {
                        canvas.viewX += 2;
                        frameCounter++;
                    } else
                    if(frameCounter >= 50 && frameCounter < 60)
                    {
                        canvas.viewY += 2;
                        frameCounter++;
                    } else
                    {
                        dialogOpen = true;
                        shakeActive = false;
                        frameCounter = 0;
                    }
                if(dialogOpen || hintOpen)
                {
                    frameCounter++;
                    return;
                }
                break;

            case 3:
                // While the effect runs, any object on the hero's cell is removed, which clears
                // the obstacle the walkthrough's skill is aimed at.
                if(GameCanvas2.effectActive)
                {
                    for(int i = 0; i < objects.length; i++)
                        if(heroSprite.posX == objects[i].posX && heroSprite.posY == objects[i].posY)
                            removeObject(i);

                }
                break;
            }
            break;
        }
    }
}
