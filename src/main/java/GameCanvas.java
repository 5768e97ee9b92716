/*
 * Runs a tile-map role-playing game on a 128×128 full-screen canvas. It covers the title and main
 * menu, level loading from bundled resources or over HTTP, walking and scripted events on the
 * field, item, equipment, spell and shop screens, turn-based battles, and saving to the record
 * store. Nearly all state lives in static fields that every method shares, and one stats array
 * holds both party members and the current enemy. One game thread loops in run and passes the last
 * pressed key to processKey, which routes it by screenId and, on the field screen, by screenState.
 * Painting uses the same two-level dispatch. Long actions such as walking, battle turns and fades
 * block that thread by repainting and sleeping step by step.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas runs on two kinds of thread: the first run call is the game loop and every later one
 * only animates the loading screen, which lets loadLevel start a thread while it blocks the game
 * thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	public static final int COLOR_PANEL = 0xB7C6F9;
	public static final int COLOR_BORDER = 0x7689CC;
	public static final int COLOR_TEXT = 0x2B2B2B;
	public static final int COLOR_DISABLED = 0x999999;
	public static final int COLOR_WHITE = 0xFFFFFF;
	public static final int COLOR_BACKDROP = 0xE7ECF7;
	public static final int COLOR_LINE = 0x4A60AD;
	public static final int COLOR_HIGHLIGHT = 0x2F40C2;
	/**
	 * Raw device key codes for the soft keys; processKey passes these through unchanged instead of
	 * mapping them with getGameAction.
	 */
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	/**
	 * Drawing code also uses literal coordinates for this size, such as 64 for the centre and 127
	 * for the far edge.
	 */
	public static final int SCREEN_HEIGHT = 128;
	public static final int SCREEN_WIDTH = 128;
	/**
	 * Tab labels and texts of the help screen; the chosen text is wrapped into helpLines when its
	 * tab is shown.
	 */
	private static String[] helpTabs;
	private static String[] helpTexts;
	/**
	 * The current help tab wrapped to 110 px, or null once the help screen is left.
	 */
	private String[] helpLines;
	private String[] errorLines;
	private Image titleImage;
	private Image cursorImage;
	/**
	 * One renderer per stage of the loaded level; stageIndex picks the one on screen and in play.
	 */
	private static MapRenderer[] stages;
	private static byte stageIndex;
	private static SpriteSheet battleSprites;
	public static SpriteSheet uiSprites;
	/**
	 * Player position in tiles on the current stage.
	 */
	private static byte playerX;
	private static byte playerY;
	/**
	 * matchesTrigger refuses every trigger while these differ from playerX and playerY; the code
	 * sets them alongside each finished move or teleport.
	 */
	static byte lastPlayerX;
	static byte lastPlayerY;
	/**
	 * Even values are standing poses (0 left, 2 up, 4 right, 6 down) and the next odd value is the
	 * mid-step pose for the same direction.
	 */
	private static byte playerFacing;
	private static byte stageCount;
	/**
	 * Tile in front of the player when FIRE was pressed, or -1; trigger condition type 3 compares
	 * against it.
	 */
	private static byte targetX;
	private static byte targetY;
	/**
	 * Enemy id of the last won battle, or -1; trigger condition type 5 compares against it.
	 */
	private static byte lastBattleId;
	/**
	 * Text of the task screen; saved as record 2 of the save store.
	 */
	private static String taskName;
	/**
	 * Set to -1 on level load; cachedStage is also set to -1 on battle start and after script
	 * commands change map cells.
	 */
	static byte cachedX;
	static byte cachedY;
	static byte cachedStage;
	/**
	 * True just after a level load or stage change; it lets processKey hand the no-key value to
	 * the field once so entry triggers fire, and it satisfies trigger condition type 1.
	 */
	private static boolean stageEntered;
	/**
	 * Sub-screens of SCREEN_GAME kept in screenState; each selects a key handler in dispatchKey
	 * and a painter in paintScene.
	 */
	private static final int STATE_FIELD = 0;
	private static final int STATE_OPTIONS = 1;
	private static final int STATE_GAME_MENU = 2;
	private static final int STATE_STATUS = 3;
	private static final int STATE_ITEMS = 4;
	private static final int STATE_ITEM_USE = 5;
	private static final int STATE_SKILLS = 6;
	private static final int STATE_SPELL_TARGET = 7;
	private static final int STATE_TASK = 8;
	private static final int STATE_SHOP = 9;
	private static final int STATE_ITEM_INFO = 10;
	private static final int STATE_EQUIPMENT = 11;
	private static byte screenState;
	/**
	 * Index of the trigger whose script is running, or -1 for free movement; triggerStep is the
	 * position of the current command in that script.
	 */
	static byte triggerIndex;
	static byte triggerStep;
	/**
	 * 1 or 2 members. partySlot is reused: as the page of a dialogue message and as the member
	 * chosen for an item.
	 */
	private static byte partyCount;
	static byte partySlot;
	/**
	 * Ten slots per member (offsets 0 level, 1 max HP, 2 HP, 3 max MP, 4 MP, 5 attack, 6 defence,
	 * 7 magic attack, 8 magic defence, 9 agility): 0-9 member 0, 10-19 member 1, 20-29 the enemy
	 * in battle, 30 and 31 the two members' experience.
	 */
	private static short[] stats;
	/**
	 * Steps since the last encounter; it is set negative to give steps free of encounters.
	 */
	private static byte moveCount;
	private static byte[] baseStats;
	/**
	 * Reused by many screens: the highlighted menu entry, the chosen member, the shop category, or
	 * a negative save-progress code.
	 */
	private static byte menuCursor;
	private static byte listCursor;
	/**
	 * 1 while a level-end autosave runs, so the field painter shows a notice.
	 */
	private static byte autoSaving;
	private static byte levelIndex;
	private static byte selectedId;
	private static byte spellTarget;
	/**
	 * 1 when item info was opened from a shop, 0 when from the battle item list; it decides where
	 * the info screen returns.
	 */
	private static byte infoMode;
	private static byte infoItem;
	/**
	 * Main menu row: 0 new game, 1 continue, 2 help, 3 exit.
	 */
	private static byte menuIndex;
	/**
	 * 0 for no fade, 1 to 4 for growing darkness drawn over any screen by drawFade.
	 */
	private static byte fadeSteps;
	/**
	 * Script flags. Flags 0-9 carry across levels; loadLevel clears 10-63 and resetProgress clears
	 * 0-9.
	 */
	private static boolean[] triggerFlags;
	/**
	 * Count owned of each item id; shops and scripts stop adding at 99.
	 */
	private static byte[] itemCounts;
	/**
	 * Equipment ids at member × 3 + kind (0 weapon, 1 body, 2 accessory); 0 is the empty item.
	 */
	private static byte[] equipped;
	private static short money;
	private static byte[] choiceList;
	/**
	 * Skill ids set to 1 when learned: 1-6 belong to member 0 and 7-13 to member 1.
	 */
	private static byte[] unlocked;
	/**
	 * levelUpChar uses the ratio of neighbouring entries, indexed by the new level of up to 20.
	 */
	private static final short[] fibonacci = { 1, 1, 2, 3, 5, 8, 13, 21, 34,
			55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946,
			17711 };
	/**
	 * Item id range for each tab or shop: 0 weapons, 1 body, 2 accessories, 3 consumables, 4
	 * anything that can be sold.
	 */
	private byte[] categoryStart;
	private byte[] categoryEnd;
	private String[] shopMenu;
	/**
	 * Names, prices, packed stats and descriptions are all indexed by item id, with id 0 as the
	 * empty item.
	 */
	private static String[] itemNames;
	private static short[] itemPrices;
	/**
	 * One int of bit fields per item; getItemStat decodes them.
	 */
	private static int[] packedStats;
	private static String[] itemDescs;
	/**
	 * Also the arc angle in degrees on the loading screen, reaching 360 when loading completes.
	 */
	private int loadProgress;
	private boolean blinkToggle;
	/**
	 * True draws the full battle scene; false makes paint redraw only the blinking command icon.
	 */
	private boolean battleView;
	private boolean threadStarted;
	/**
	 * Battle command icon positions, packed as x in the high 16 bits and y in the low 16.
	 */
	private int[] commandIconPos;
	private String[] battleMenuLabels;
	/**
	 * Ids shown in the battle spell or item list; rebuilt on every battle paint.
	 */
	private byte[] choiceIds;
	private boolean soundOn;
	/**
	 * Created in run after the startup wait, so it is null until then.
	 */
	private Sound bgmPlayer;
	private byte[] spellList;
	private static String[] skillNames;
	/**
	 * Both indexed by skill id: the magic damage multiplier and the MP cost, with id 0 as the
	 * plain attack costing nothing.
	 */
	private static final byte[] skillMultiplier;
	private static final byte[] mpCosts;
	/**
	 * Skill used by each enemy id on its spell turns; 0 means a plain attack.
	 */
	private static final byte[] enemySpells;
	/**
	 * Four bytes per enemy id each; startBattle unpacks them into stats 20-29.
	 */
	private static final int[] enemyStatsA;
	private static final int[] enemyStatsB;
	/**
	 * Per enemy id: experience, and a value that gives coins divided by 320 and the dropped item
	 * modulo 32.
	 */
	private static final short[] expGain;
	private static final short[] moneyGain;
	/**
	 * Experience needed for each level, indexed by level.
	 */
	private static final short[] expThreshold;
	private static byte enemyId;
	/**
	 * partyExtra is the highest party actor index (0 or 1); battlePhase is -1 while a turn
	 * animates, 0 command choice, 1 spell list, 2 item list, 3 target choice, 4 result screen.
	 */
	private static byte partyExtra;
	private static byte battleFrame;
	private static byte battlePhase;
	private static byte battleCursor;
	private static byte actionId;
	private static byte damageSlot;
	/**
	 * targetCursor marks a member (0 or 1) or the enemy (2); selectedItemId is a skill id when
	 * positive and a negated item id when negative.
	 */
	private static byte targetCursor;
	private static byte selectedItemId;
	private static byte actorIndex;
	private static byte battleResult;
	private static byte attackDir;
	private static byte choiceCursor;
	private static byte targetSlot;
	private static byte effectIcon;
	/**
	 * Pose of each actor (members 0 and 1, enemy 2): 0 idle, 1 attacking, 2 casting; battle paint
	 * adds it to the sprite frame.
	 */
	private static byte[] actorStates;
	private static short damageNum;
	private static String[] resultLines;
	private static byte resultCount;
	/**
	 * Colours for each popup kind: damage, HP gain, MP gain.
	 */
	private static final int[] damageColors;
	/**
	 * -1000 means no pending key; keyTaken says the game thread has started handling lastKey.
	 */
	private static int lastKey;
	private static boolean keyTaken;
	/**
	 * MIDP constants for a proportional, plain, small font.
	 */
	private static final Font textFont;
	private static int fontHeight;
	private static byte screenId;
	private static byte startupTicks;
	private static Random random;
	/**
	 * Values of screenId, which processKey and paint switch on first.
	 */
	private static final byte SCREEN_TITLE = 12;
	private static final byte SCREEN_MENU = 11;
	private static final byte SCREEN_HELP = 13;
	private static final byte SCREEN_LOADING = 14;
	private static final byte SCREEN_ERROR = 15;
	private static final byte SCREEN_GAME = 1;
	private static final byte SCREEN_BATTLE = 2;
	private static final int FRAME_DELAY = 200;
	private static final int LONG_DELAY = 500;
	/**
	 * Shared tab bar state used by the item and help screens, laid out by setMenu.
	 */
	private static String[] menuItems;
	private static int[] menuIcons;
	private static int menuSelected;
	private static int menuMode;
	private static int menuStartX;
	private static int menuSpacing;

	static {
		helpTabs = new String[] { "简介", "操作", "关于" };
		helpTexts = new String[] {
				"相传上古神器三生石可以穿越时空，但其下落已然成谜。一次意外令林俊杰回到古代，经历了一场三生缘。",
				"方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n拨号键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
				"示例游戏工作室\nwww.studio.example\n客服电话及邮箱：\n000-00000000\nservice@studio.example" };
		stats = new short[32];
		moveCount = 0;
		baseStats = new byte[] { 1, 30, 30, 20, 20, 25, 20, 15, 10, 25, 3, 42,
				42, 42, 42, 42, 37, 55, 50, 25 };
		fadeSteps = 0;
		triggerFlags = new boolean[64];
		itemCounts = new byte[32];
		equipped = new byte[6];
		unlocked = new byte[14];
		itemNames = new String[] { "无", "生铁剑", "青铜剑", "飞虹剑", "龙泉剑",
				"骏剑", "玄铁剑", "工布剑", "湛卢剑", "布衣", "棉布袍", "锁子甲", "战神袍",
				"金缕衣", "白狐披风", "草环结", "清神环", "护心镜", "神风符", "神龙佩", "地稔根",
				"万灵散", "人参", "鹿茸", "雨皇花", "将士酒", "熊胆", "天山雪莲", "人参王",
				"百年灵芝" };
		itemPrices = new short[] { 0, 35, 60, 150, 200, 600, 800, 1000, 3000,
				50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70,
				200, 600, 30, 120, 250, 500, 300, 1600 };
		packedStats = new int[] { 0, 134217728, 335544320, 671088640,
				1006632960, 1677721600, 2013270016, 1342197760, -1140850688,
				6291456, 14680064, 27262976, 46137344, 63242240, 53452800,
				4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200,
				4032, 10, 20, 40, 63, 1950, 4095 };
		itemDescs = new String[] {
				"",
				"生铁所铸之剑，一般为打铁学徒练习所铸。攻击力+2",
				"青铜打造，已可称之为剑，但硬度一般。攻击力+5",
				"剑身轻盈却有一定杀伤力，一般为女性配剑。攻击力+10",
				"舞此剑时有高山流水之声，对武林人士来说已是上品。攻击力+15",
				"将领战场上所用之剑，硬度和攻击力不同一般。攻击力+25",
				"古代侠士所用之剑，江湖中难得一见。攻击力+30，敏捷-3",
				"上古制铁大师所铸之神器，武林人士以得此剑为荣。攻击力+20，敏捷+5",
				"传说中的十二神兵之首，未曾听说有人在人间舞动此剑。攻击力+47",
				"一般麻布所制，实用和美观性都一般。防御力+3",
				"相比其防御效果，防寒效果更佳。防御力+7", "将士出征时所穿之护甲，防御效果甚佳。防御力+13",
				"古代一将领的战袍，此将领穿此甲一生未尝一败。防御力+22",
				"皇室所传之防身宝甲，一般人见都难得一见。防御力+30，魔防+5",
				"白狐为仙物，用其皮所做之披风人间难得一见。防御力+25，魔防+15， 敏捷+10",
				"大众化的饰品，价格便宜。敏捷+3，防御力+2", "由得道高僧所制的耳环，带上之后神清气爽。敏捷+10",
				"武林人士所钟爱的防具，虽不显眼但却很实用。防御力+9，魔防+6",
				"传说带上此符可健步如飞。敏捷+12，魔攻+6",
				"宫廷名匠所制，皇室宝物之一。传说具有神力。敏捷+15，魔攻+10，魔防+10",
				"采地之灵气形成的根，有一定疗伤效果。单人生命值+10",
				"名医所制疗伤药，效果甚佳。单人生命+20", "众人皆知之补血上品。单人生命+50",
				"补血圣药，一般皇室才可使用。单人生命全满",
				"集雨而成的鲜花，有宁神回气的作用。单人法力值+10",
				"将士出征前所饮之酒，传说喝过后所向披靡。单人法力值+20",
				"武林人士回气圣品，但能敌过熊的人寥寥无几。单人法力值+40",
				"生于高山之上，非常人所能取得之回气仙药。单人法力值全满",
				"难得一见之滋补良药。单人生命值+30，法力值+30",
				"百年一得之回复圣药，世上并无几个。单人生命值全满，法力值全满" };
		skillNames = new String[] { "", "流云步", "天云纵", "\u82cd\u9f99\u5464", "火龙爪",
				"风卷残云", "水月突", "玄武哮", "土龙现世", "雷公轰", "清风咒", "还气诀",
				"三花聚顶", "五气朝元", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军",
				"三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃",
				"三昧真火", "土灵爪", "狂浪袭", "魔焰气" };
		skillMultiplier = new byte[] { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0,
				1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3 };
		mpCosts = new byte[] { 0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30,
				50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100 };
		enemySpells = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26,
				28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		enemyStatsA = new int[] { 0, 19401231, 36179737, 53945135, 72360754,
				89795895, 107886406, 107944269, 125318992, 143863128,
				159330902, 175975779, 194392676, 225323119, 244724347,
				246037621, 245775495, 245064312, 264001683, 262822540,
				264335234, 281573536, 280776881, 299003557, 299799466,
				317367996, 127285052, 179587920, 248008851, 264786067, 351782844 };
		enemyStatsB = new int[] { 0, 252316175, 336531225, 672736030, 672736035,
				840510765, 1008285480, 1360612407, 1479365421, 1478710086,
				1512265026, 1478710101, 1510954325, 1847814495, 2001433168,
				1847814497, 2066576996, -2107671212, -2022931878, -1939568796,
				-1770614417, -1820357021, -2022735249, -1517510536,
				-1432967856, -1501060741, 1294813229, 1682005820, -1941862581,
				-79612085, -37160760 };
		expGain = new short[] { 0, 5, 8, 12, 15, 18, 18, 25, 20, 30, 30, 35,
				40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365, 150, 666,
				47, 88, 100, 120, 1000 };
		moneyGain = new short[] { 0, 660, 984, 1621, 1621, 1945, 3200, 2582,
				3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600,
				10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403,
				12811, 19218, 25606, 32013 };
		expThreshold = new short[] { 0, 0, 21, 62, 124, 207, 312, 440, 593,
				774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240,
				10184, 14745, 21910, 30000 };
		actorStates = new byte[] { 0, 0, 0 };
		damageColors = new int[] { 0xcc0000, 0xcc00, 204 };
		lastKey = -1000;
		textFont = Font.getFont(64, 0, 8);
		fontHeight = textFont.getHeight();
		random = new Random();
	}

	/**
	 * Builds the per-instance tables, wraps the error text once, shows the title image and reads
	 * the sound setting from record 1 of the "sound" store, with sound on when that fails. The
	 * game thread starts last because run reads soundOn and the title state.
	 */
	public GameCanvas() {
		categoryStart = new byte[] { 1, 9, 15, 20, 1 };
		categoryEnd = new byte[] { 8, 14, 19, 29, 30 };
		shopMenu = new String[] { "购买武器", "购买衣服", "购买饰品", "购买药草",
				"出售物品" };
		battleView = true;
		commandIconPos = new int[] { 2424920, 2424944, 852067, 3997795 };
		battleMenuLabels = new String[] { "攻击", "法术", "物品", "逃跑" };
		screenId = SCREEN_TITLE;
		errorLines = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试",
				110, textFont, '\n');
		titleImage = loadImage("/l");
		try {
			RecordStore store = RecordStore.openRecordStore("sound", false);
			soundOn = (store.getRecord(1)[0] == 1);
			store.closeRecordStore();
		} catch (RecordStoreException exception) {
			soundOn = true;
		}
		new Thread(this).start();
	}

	/**
	 * Resets what a new game owns: one member, spells 1, 7 and 10 unlocked (one in each member's
	 * range, so buildSpellList finds an entry), flags 0-9, items, equipment, 150 coins and stats
	 * 0-19 from baseStats. Member 1's experience of 62 equals expThreshold[3], the threshold of
	 * the starting level 3 in baseStats[10].
	 */
	private void resetProgress() {
		partyCount = 1;
		for (int i = unlocked.length - 1; i >= 0; --i) {
			unlocked[i] = 0;
		}
		unlocked[1] = 1;
		unlocked[7] = 1;
		unlocked[10] = 1;
		for (int i = 9; i >= 0; --i) {
			triggerFlags[i] = false;
		}
		for (int i = itemCounts.length - 1; i >= 0; --i) {
			itemCounts[i] = 0;
		}
		for (int i = equipped.length - 1; i >= 0; --i) {
			equipped[i] = 0;
		}
		money = 150;
		for (int i = 19; i >= 0; --i) {
			stats[i] = baseStats[i];
		}
		stats[30] = 0;
		stats[31] = 62;
	}

	/**
	 * Loads the shared interface sprite sheet; a read failure is swallowed and leaves uiSprites
	 * null.
	 */
	private void loadSprites() {
		try {
			uiSprites = new SpriteSheet(1,
					this.getClass().getResourceAsStream("/b"), SCREEN_WIDTH, SCREEN_HEIGHT);
		} catch (IOException ex) {
		}
	}

	/**
	 * Loads level idx from three streams: map data, map sprites and battle sprites. Each comes
	 * from the jar when present, otherwise over HTTP. loadProgress advances so the loading
	 * thread's arc grows to 360. A failure escapes as IOException and callers switch to the error
	 * screen. The map stream holds two skipped bytes, a stage count, each stage's data for
	 * MapRenderer.load, then the start position.
	 */
	private void loadLevel(final int idx) throws IOException {
		levelIndex = (byte) idx;
		// Dropping the old level's buffers before reading leaves memory for the new one.
		MapRenderer.screenBuffer = null;
		MapRenderer.sprites = null;

		screenId = SCREEN_LOADING;
		loadProgress = 0;
		repaint();
		serviceRepaints();
		// threadStarted is already true, so this thread only runs the loading animation in run
		// until screenId leaves SCREEN_LOADING at the end.
		new Thread(this).start();
		InputStream in = null;
		// Load map data
		in = this.getClass().getResourceAsStream("/m" + idx + ".png");
		if (in == null)
			in = fetchRemote("m" + idx + ".png");
		this.loadProgress = 40;
		in.skip(2L);
		stageCount = (byte) in.read();
		loadProgress = 50;
		targetX = -1;
		targetY = -1;
		lastBattleId = -1;
		GameCanvas.taskName = "\u672a\u77e5\u4efb\u52a1";
		stages = new MapRenderer[stageCount];
		for (byte i = 0; i < stageCount; ++i) {
			stages[i] = new MapRenderer();
			stages[i].load(in, i);
		}
		loadProgress = 110;
		lastPlayerX = playerX = (byte) in.read();
		lastPlayerY = playerY = (byte) in.read();
		// The first level opens with the view at (3, 3); later levels centre it on the start
		// position.
		if (idx == 0) {
			stages[0].offsetY = 3;
			stages[0].offsetX = 3;
		} else {
			stages[0].offsetX = playerX;
			stages[0].offsetY = playerY;
		}
		playerFacing = 0;
		in.close();
		in = null;
		loadProgress = 120;
		// Load map sprites; the third level shares the second one's sheet
		in = this.getClass().getResourceAsStream(
				"/p" + (idx == 2 ? 1 : idx) + ".png");
		if (in == null) {
			in = fetchRemote("p" + idx + ".png");
		}
		loadProgress = 160;
		stageIndex = 0;
		MapRenderer.sprites = new SpriteSheet(0, in, SCREEN_WIDTH, SCREEN_HEIGHT);

		// Flags 10 and up belong to one level and are cleared here, while 0-9 survive.
		for (int i = triggerFlags.length, j = 10; j < i; ++j) {
			triggerFlags[j] = false;
		}
		in.close();
		in = null;
		loadProgress = 260;
		// Load battle sprites
		in = this.getClass().getResourceAsStream("/b" + idx + ".png");
		if (in == null) {
			in = fetchRemote("b" + idx + ".png");
		}
		loadProgress = 300;
		battleSprites = new SpriteSheet(1, in, SCREEN_WIDTH, SCREEN_HEIGHT);
		in.close();
		in = null;
		loadProgress = 360;
		// Stage 0 is the one entered, so its sprites are the ones cached.
		freeUnusedTiles(0);
		screenId = SCREEN_GAME;
		menuCursor = listCursor = 0;
		screenState = STATE_FIELD;
		GameCanvas.triggerIndex = -1;
		GameCanvas.triggerStep = -1;
		GameCanvas.partySlot = -1;
		GameCanvas.cachedX = -1;
		GameCanvas.cachedY = -1;
		GameCanvas.cachedStage = -1;
		// moveCount -1 means at least two steps before an encounter can roll true, and
		// stageEntered lets the first loop pass fire the stage's entry triggers.
		GameCanvas.moveCount = -1;
		GameCanvas.stageEntered = true;
	}

	/**
	 * Chooses which map sprite frames stay decoded for one stage. It releases all frames and
	 * caches the tile kinds 0-6 that the tile grid uses (tile value modulo 8). It then caches
	 * object sprites in order of how many cells use them, skipping unused sprites and any frame
	 * that would leave under 56320 bytes free.
	 */
	private void freeUnusedTiles(final int stage) {
		MapRenderer.screenBuffer = null;
		MapRenderer map = stages[stage];
		int sc = MapRenderer.sprites.count();
		byte[] use = new byte[sc];
		byte[] id = new byte[sc];
		for (byte i = 0; i < sc; ++i) {
			id[i] = i;
			MapRenderer.sprites.releaseFrame(i);
		}
		boolean[] tilesUsed = new boolean[8];
		for (byte i = 0; i < map.width; ++i) {
			for (byte j = 0; j < map.height; ++j) {
				tilesUsed[map.tiles[i][j] % 8] = true;
			}
		}
		for (byte i = 0; i < 7; ++i) {
			if (tilesUsed[i]) {
				MapRenderer.sprites.cacheFrame(i);
			}
		}
		for (int i = 0, j = map.cells.length; i < j; ++i) {
			++use[map.getSprite(i)];
		}
		// Sort sprite ids by use count, most used first
		for (byte i = 0; i < use.length - 1; ++i) {
			for (byte j = (byte) (i + 1); j < use.length; ++j) {
				if (use[i] < use[j]) {
					// Counts and ids are swapped together so each count stays attached to its
					// sprite.
					byte tmp = use[i];
					use[i] = use[j];
					use[j] = tmp;
					tmp = id[i];
					id[i] = id[j];
					id[j] = tmp;
				}
			}
		}
		Runtime r = Runtime.getRuntime();
		r.gc();
		// Cache the most used sprites while enough memory is left
		for (byte i = 0; i < sc; ++i) {
			if (r.freeMemory() - MapRenderer.sprites.frameByteSize(id[i]) >= 56320L
					&& use[i] > 0) {
				MapRenderer.sprites.cacheFrame(id[i]);
				// Collecting after each cache makes the next free-memory check reflect what is
				// really left.
				r.gc();
			}
		}
	}

	/**
	 * Routes a translated key to the current field sub-screen's handler; status and equipment
	 * share a handler because both only pick a member.
	 */
	private void dispatchKey(final int key) {
		switch (screenState) {
		case STATE_FIELD: {
			handleFieldKey(key);
			break;
		}
		case STATE_OPTIONS: {
			handleOptionsKey(key);
			break;
		}
		case STATE_GAME_MENU: {
			handleGameMenuKey(key);
			break;
		}
		case STATE_STATUS:
		case STATE_EQUIPMENT: {
			handlePartyKey(key);
			break;
		}
		case STATE_ITEMS: {
			handleItemsKey(key);
			break;
		}
		case STATE_ITEM_USE: {
			handleItemUseKey(key);
			break;
		}
		case STATE_SKILLS: {
			handleSkillKey(key);
			break;
		}
		case STATE_SPELL_TARGET: {
			handleSpellTargetKey(key);
			break;
		}
		case STATE_TASK: {
			switch (key) {
			// The task screen only closes, back to the game menu with its task entry highlighted.
			case KEY_SOFT_RIGHT:
			case FIRE: {
				screenState = STATE_GAME_MENU;
				menuCursor = 4;
				break;
			}
			}
			break;
		}
		case STATE_SHOP: {
			handleShopKey(key);
			break;
		}
		case STATE_ITEM_INFO: {
			switch (key) {
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_LEFT:
			case FIRE: {
				// From a shop the info screen returns to the shop; from battle it returns to the
				// battle screen and leaves screenState on the field for when the battle ends.
				if (infoMode == 1) {
					screenState = STATE_SHOP;
				} else {
					screenId = SCREEN_BATTLE;
					screenState = STATE_FIELD;
				}
			}
			}
			break;
		}
		}
	}

	/**
	 * menuCursor holds the shop category set by script command 14, with 4 meaning sell. choiceList
	 * is rebuilt by drawItemList on each paint, so keys act on the list just drawn.
	 */
	private void handleShopKey(final int key) {
		switch (key) {
		case UP: {
			if (listCursor > 0) {
				--listCursor;
				break;
			}
			break;
		}
		case DOWN: {
			if (listCursor < choiceList.length - 1) {
				++listCursor;
				break;
			}
			break;
		}
		case RIGHT: {
			if (choiceList.length > 0) {
				screenState = STATE_ITEM_INFO;
				infoMode = 1;
				infoItem = choiceList[listCursor];
				break;
			}
			break;
		}
		case KEY_SOFT_RIGHT: {
			screenState = STATE_FIELD;
			// A script opened the shop and paused; advancing it carries on after the shop command.
			runScript(stageIndex, true);
			break;
		}
		case KEY_SOFT_LEFT:
		case FIRE: {
			if (choiceList.length == 0) {
				break;
			}
			selectedId = choiceList[listCursor];
			if (menuCursor == 4) {
				// Selling pays half the price rounded down, so 35 gives 17, and money stops at
				// 9999.
				money += itemPrices[selectedId] / 2;
				if (money > 9999) {
					money = 9999;
				}
				itemCounts[selectedId] = (byte) (itemCounts[selectedId] - 1);
				// An item sold out drops from the list, so the cursor returns to the top to stay
				// in range.
				if (itemCounts[selectedId] == 0) {
					listCursor = 0;
				}
				break;
			}
			// Buying needs enough money and stops at 99 of one item.
			if (itemPrices[selectedId] <= money && itemCounts[selectedId] < 99) {
				money -= itemPrices[selectedId];
				itemCounts[selectedId] = (byte) (itemCounts[selectedId] + 1);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Casts a healing spell outside battle. t is the heal in twentieths of maximum HP: spell 10
	 * adds 4/20, so 200 max HP gives 40, and spell 11 adds 16/20. Both are applied to the member
	 * chosen with UP or DOWN. Spells 12 and 13 add 7/20 and 12/20 to both members. The cost comes
	 * from stats[14], member 1's MP, because spells 10-13 only appear in member 1's list.
	 */
	private void handleSpellTargetKey(final int key) {
		switch (key) {
		case KEY_SOFT_RIGHT: {
			screenState = STATE_SKILLS;
			break;
		}
		case UP: {
			spellTarget = 0;
			break;
		}
		case DOWN: {
			spellTarget = 1;
			break;
		}
		case FIRE: {
			int t = 0;
			if (selectedId == 10) {
				t = 4;
			} else if (selectedId == 11) {
				t = 16;
			} else if (selectedId == 12) {
				t = 7;
			} else if (selectedId == 13) {
				t = 12;
			}
			short hp = (short) (stats[2] + stats[1] * t / 20);
			short mp = (short) (stats[12] + stats[11] * t / 20);
			if (hp > stats[1]) {
				hp = stats[1];
			}
			if (mp > stats[11]) {
				mp = stats[11];
			}
			if (selectedId <= 11) {
				if (spellTarget == 0) {
					stats[2] = hp;
				} else {
					stats[12] = mp;
				}
			} else {
				stats[2] = hp;
				stats[12] = mp;
			}
			stats[14] -= mpCosts[selectedId];
			screenState = STATE_SKILLS;
			break;
		}
		}
	}

	/**
	 * LEFT and RIGHT switch members (RIGHT only with two in the party) and rebuild the list. Only
	 * healing spells 10-13 can be cast here, and only when the member's MP at stats[4 + 10 ×
	 * member] covers the cost.
	 */
	private void handleSkillKey(final int key) {
		switch (key) {
		case KEY_SOFT_RIGHT: {
			screenState = STATE_GAME_MENU;
			menuCursor = 3;
			break;
		}
		case UP: {
			if (listCursor > 0) {
				--listCursor;
				selectedId = spellList[listCursor];
				break;
			}
			break;
		}
		case DOWN: {
			if (listCursor < spellList.length - 1) {
				++listCursor;
				selectedId = spellList[listCursor];
				break;
			}
			break;
		}
		case FIRE: {
			if (selectedId >= 10 && selectedId <= 13
					&& mpCosts[selectedId] <= stats[4 + menuCursor * 10]) {
				screenState = STATE_SPELL_TARGET;
				spellTarget = 0;
				break;
			}
			break;
		}
		case LEFT: {
			if (menuCursor > 0) {
				menuCursor = 0;
				buildSpellList();
				break;
			}
			break;
		}
		case RIGHT: {
			if (partyCount == 2 && menuCursor == 0) {
				menuCursor = 1;
				buildSpellList();
				break;
			}
			break;
		}
		}
	}

	/**
	 * menuSelected is the item tab. Tab 3 consumables add the item's HP and MP gain to the chosen
	 * member, clamped to the maximum. Tabs 0-2 equip into slot tab + 3 × member and put the old
	 * item back in the bag. The used item's count drops by one, and the list is rebuilt when it
	 * reaches zero.
	 */
	private void handleItemUseKey(final int key) {
		switch (key) {
		case KEY_SOFT_RIGHT: {
			screenState = STATE_ITEMS;
			break;
		}
		case UP: {
			partySlot = 0;
			break;
		}
		case DOWN: {
			if (partyCount == 2) {
				partySlot = 1;
				break;
			}
			break;
		}
		case KEY_SOFT_LEFT:
		case FIRE: {
			if (menuSelected == 3) {
				stats[2 + 10 * partySlot] += getItemStat(selectedId, 1);
				stats[4 + 10 * partySlot] += getItemStat(selectedId, 3);
				if (stats[2 + 10 * partySlot] > stats[1 + 10 * partySlot]) {
					stats[2 + 10 * partySlot] = stats[1 + 10 * partySlot];
				}
				if (stats[4 + 10 * partySlot] > stats[3 + 10 * partySlot]) {
					stats[4 + 10 * partySlot] = stats[3 + 10 * partySlot];
				}
			} else {
				byte slot = (byte) (menuSelected + 3 * partySlot);
				itemCounts[equipped[slot]] = (byte) (itemCounts[equipped[slot]] + 1);
				equipped[slot] = selectedId;
			}
			itemCounts[selectedId] = (byte) (itemCounts[selectedId] - 1);
			if (itemCounts[selectedId] == 0) {
				openItemCategory(menuSelected);
				break;
			}
			break;
		}
		}
	}

	private void handleItemsKey(final int key) {
		switch (key) {
		case UP: {
			if (listCursor > 0) {
				--listCursor;
				break;
			}
			break;
		}
		case DOWN: {
			if (listCursor < choiceList.length - 1) {
				++listCursor;
				break;
			}
			break;
		}
		case FIRE:
		case KEY_SOFT_LEFT: {
			if (choiceList.length > 0) {
				screenState = STATE_ITEM_USE;
				partySlot = 0;
				selectedId = choiceList[listCursor];
				break;
			}
			break;
		}
		case KEY_SOFT_RIGHT: {
			screenState = STATE_GAME_MENU;
			menuCursor = 1;
			break;
		}
		default: {
			// LEFT and RIGHT change the tab, and the list is rebuilt from owned items in that
			// tab's range.
			if (moveMenuCursor(key)) {
				listCursor = 0;
				choiceList = listAvailable(categoryStart[menuSelected],
						categoryEnd[menuSelected], false);
				break;
			}
			break;
		}
		}
	}

	private void handlePartyKey(final int key) {
		switch (key) {
		case KEY_SOFT_RIGHT: {
			// The back key restores the game menu entry that opened this screen: 0 for status, 2
			// for equipment.
			menuCursor = (byte) ((screenState == STATE_STATUS) ? 0 : 2);
			screenState = STATE_GAME_MENU;
			break;
		}
		case UP: {
			menuCursor = 0;
			break;
		}
		case DOWN: {
			if (partyCount == 2) {
				menuCursor = 1;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Five entries: 0 status, 1 items, 2 equipment, 3 spells, 4 task. Opening a sub-screen resets
	 * menuCursor because the sub-screen reuses it as the chosen member or tab, and each back key
	 * restores the entry index.
	 */
	private void handleGameMenuKey(final int key) {
		switch (key) {
		case UP: {
			if (menuCursor > 0) {
				--menuCursor;
				break;
			}
			break;
		}
		case DOWN: {
			if (menuCursor < 4) {
				++menuCursor;
				break;
			}
			break;
		}
		case KEY_SOFT_RIGHT: {
			screenState = STATE_FIELD;
			break;
		}
		case KEY_SOFT_LEFT:
		case FIRE: {
			if (menuCursor == 0) {
				screenState = STATE_STATUS;
				break;
			}

			if (menuCursor == 1) {
				screenState = STATE_ITEMS;
				menuCursor = 0;
				// Icon frames 22-25 are the same category icons drawItemDetail draws as category +
				// 22.
				setMenu(0, new String[] { "武器", "身体", "饰品", "其他" },
						new int[] { 22, 23, 24, 25 });
				openItemCategory(0);
				break;
			}

			if (menuCursor == 2) {
				screenState = STATE_EQUIPMENT;
				menuCursor = 0;
				break;
			}

			if (menuCursor == 3) {
				screenState = STATE_SKILLS;
				menuCursor = 0;
				buildSpellList();
				break;
			}

			if (menuCursor == 4) {
				screenState = STATE_TASK;
				break;
			}
			break;
		}
		}
	}

	/**
	 * The options menu over the field offers continue, save, music on or off, and return to the
	 * main menu.
	 */
	private void handleOptionsKey(final int key) {
		switch (key) {
		case UP: {
			if (menuCursor > 0) {
				--menuCursor;
				break;
			}
			break;
		}
		case DOWN: {
			if (menuCursor < 3 && menuCursor >= 0) {
				++menuCursor;
				break;
			}
			break;
		}
		case KEY_SOFT_RIGHT: {
			if (menuCursor >= 0) {
				screenState = STATE_FIELD;
				break;
			}
			break;
		}
		case KEY_SOFT_LEFT:
		case FIRE: {
			if (menuCursor == 0) {
				screenState = STATE_FIELD;
				break;
			}

			if (menuCursor == 1) {
				// Negative menuCursor values report saving: -1 while writing, then -2 done or -3
				// failed. The UP, DOWN and back guards ignore keys while it is negative.
				menuCursor = 0xFFFFFFFF;
				repaintAndWait(100);
				menuCursor = (byte) (saveGame(levelIndex) ? 0xFFFFFFFE : 0xFFFFFFFD);
				repaintAndWait(FRAME_DELAY);
				screenState = STATE_FIELD;
				break;
			}

			if (menuCursor == 2) {
				soundOn = !soundOn;
				// The setting is one byte in record 1, added the first time and overwritten later.
				byte[] b = { soundOn ? (byte) 1 : (byte) 0 };
				try {
					RecordStore store = RecordStore.openRecordStore("sound",
							true);
					if (store.getNumRecords() == 0) {
						store.addRecord(b, 0, 1);
					} else {
						store.setRecord(1, b, 0, 1);
					}
					store.closeRecordStore();
				} catch (RecordStoreException ex2) {
				}
				if (soundOn) {
					bgmPlayer.play(0);
				} else {
					bgmPlayer.stop();
				}
				break;
			}
			if (menuCursor == 3) {
				openMainMenu();
				break;
			}
			break;
		}

		}
	}

	/**
	 * With no script running, keys move the player, open a menu or mark the facing tile, and
	 * triggers are checked afterwards. While a script waits on a message (type 6) or a pause
	 * (types 7 and 8), only FIRE, the left soft key and DOWN advance it.
	 */
	private void handleFieldKey(final int key) {
		if (triggerIndex < 0) {
			boolean moved = false;
			switch (key) {
			case KEY_SOFT_LEFT: {
				screenState = STATE_OPTIONS;
				menuCursor = 0;
				break;
			}
			case KEY_SOFT_RIGHT: {
				screenState = STATE_GAME_MENU;
				menuCursor = 0;
				break;
			}
			case FIRE: {
				// Facing 0 looks left, 4 right, 2 up and 6 down, so FIRE at (5, 7) facing 4
				// targets (6, 7).
				targetX = (byte) (playerX + ((playerFacing == 0) ? -1 : 0) + (
						(playerFacing == 4) ? 1 : 0));
				targetY = (byte) (playerY + ((playerFacing == 2) ? -1 : 0) + (
						(playerFacing == 6) ? 1 : 0));
				break;
			}
			case UP: {
				// The mid-step pose shows for one frame even when the step is blocked, and then
				// the standing pose is set.
				if (stages[stageIndex].isWalkable(playerX, playerY - 1)) {
					--playerY;
					++moveCount;
					moved = true;
				}
				playerFacing = 3;
				stages[stageIndex].offsetX = playerX;
				stages[stageIndex].offsetY = playerY;
				repaintAndWait(FRAME_DELAY);

				playerFacing = 2;
				lastPlayerY = playerY;
				break;
			}
			case LEFT: {
				if (stages[stageIndex].isWalkable(playerX - 1, playerY)) {
					--playerX;
					++moveCount;
					moved = true;
				}
				playerFacing = 1;
				stages[stageIndex].offsetX = playerX;
				stages[stageIndex].offsetY = playerY;
				repaintAndWait(FRAME_DELAY);
				playerFacing = 0;
				lastPlayerX = playerX;
				break;
			}
			case RIGHT: {
				if (stages[stageIndex].isWalkable(playerX + 1, playerY)) {
					++playerX;
					++moveCount;
					moved = true;
				}
				playerFacing = 5;
				stages[stageIndex].offsetX = playerX;
				stages[stageIndex].offsetY = playerY;
				repaintAndWait(FRAME_DELAY);

				playerFacing = 4;
				lastPlayerX = playerX;
				break;
			}
			case DOWN: {
				if (stages[stageIndex].isWalkable(playerX, playerY + 1)) {
					++playerY;
					++moveCount;
					moved = true;
				}
				playerFacing = 7;
				stages[stageIndex].offsetX = playerX;
				stages[stageIndex].offsetY = playerY;
				repaintAndWait(FRAME_DELAY);

				playerFacing = 6;
				lastPlayerY = playerY;
				break;
			}
			}
			// Random encounter after enough steps
			if (randomInt(6) < moveCount && moved) {
				moveCount = -5;
				// On a stage with no encounter list the counter still resets, so no battle starts
				// there.
				if (stages[stageIndex].encounterCount > 0) {
					int battleId = randomInt(stages[stageIndex].encounterCount);
					startBattle(stages[stageIndex].encounterEnemies[battleId],
							stages[stageIndex].encounterSprites[battleId]);
					return;
				}
			}
			checkTriggers();
			// Entry conditions stay true only for the first trigger check after arriving.
			stageEntered = false;
		} else {
			byte command = stages[stageIndex].scripts[triggerIndex][triggerStep];
			switch (stages[stageIndex].commandType(command)) {
			case 6: {
				if (key != FIRE && key != KEY_SOFT_LEFT && key != DOWN) {
					break;
				}
				byte textId = (byte) stages[stageIndex].commandArg2(command);
				// textRanges packs the start index in the high 16 bits and the inclusive end in
				// the low 16, hence the + 1 for substring.
				String s = stages[stageIndex].text.substring(
						stages[stageIndex].textRanges[textId] >>> 16,
						(stages[stageIndex].textRanges[textId] & 0xFFFF) + 1);
				// Speakers 1 and 2 get a name prefix; other values show the text alone.
				int speaker = stages[stageIndex].commandArg1(command);
				if (speaker == 1) {
					s = "林俊杰：" + s;
				} else if (speaker == 2) {
					s = "李梦：" + s;
				}
				// A message shows 16 characters per page, with partySlot as the page. A
				// 40-character text has pages 0 to 2, and only the key after the last page
				// advances the script.
				byte lastPage = (byte) ((s.length() - 1) / 16);
				if (partySlot < lastPage) {
					++partySlot;
					break;
				}
				runScript(stageIndex, true);
				break;
			}
			case 7:
			case 8: {
				if (key != FIRE && key != KEY_SOFT_LEFT && key != DOWN) {
					break;
				}
				runScript(stageIndex, true);
				break;
			}
			}
		}
	}

	/**
	 * Builds spellList from the unlocked skills of member menuCursor: ids 1-6 for member 0, 7-13
	 * for member 1. It selects the first, so at least one id in the range must be unlocked or
	 * spellList[0] throws.
	 */
	private void buildSpellList() {
		byte cnt = 0;
		if (menuCursor == 0) {
			for (byte i = 1; i <= 6; ++i) {
				if (unlocked[i] == 1) {
					++cnt;
				}
			}
			spellList = new byte[cnt];
			byte idx = 0;
			for (byte i = 1; i <= 6; ++i) {
				if (unlocked[i] == 1) {
					spellList[idx++] = i;
				}
			}
		} else {
			for (byte i = 7; i <= 13; ++i) {
				if (unlocked[i] == 1) {
					++cnt;
				}
			}
			spellList = new byte[cnt];
			byte idx = 0;
			for (byte i = 7; i <= 13; ++i) {
				if (unlocked[i] == 1) {
					spellList[idx++] = i;
				}
			}
		}
		listCursor = 0;
		selectedId = spellList[listCursor];
	}

	private void openItemCategory(final int category) {
		screenState = STATE_ITEMS;
		listCursor = 0;
		choiceList = listAvailable(categoryStart[category],
				categoryEnd[category], false);
	}

	/**
	 * Raises each member by at most one level per call when its experience reaches the next
	 * threshold, then unlocks spells at fixed levels. Returns a bitmask: 1 for member 0, 2 for
	 * member 1, 3 for both.
	 */
	private byte checkLevelUp() {
		byte r = 0;
		if (stats[30] >= expThreshold[stats[0] + 1]) {
			levelUpChar((byte) 0);
			++r;
			if (stats[0] >= 4) {
				unlocked[1] = 1;
			}
			if (stats[0] >= 11) {
				unlocked[2] = 1;
			}
		}
		if (stats[31] >= expThreshold[stats[10] + 1]) {
			levelUpChar((byte) 1);
			r += 2;
			if (stats[10] >= 8) {
				unlocked[8] = 1;
			}
			if (stats[10] >= 15) {
				unlocked[9] = 1;
			}
			if (stats[10] >= 16) {
				unlocked[13] = 1;
			}
		}
		return r;
	}

	/**
	 * Drops the map buffer and loads the menu and cursor images in place of the title.
	 */
	private void openMainMenu() {
		MapRenderer.screenBuffer = null;
		titleImage = loadImage("/m");
		cursorImage = loadImage("/i");
		screenId = SCREEN_MENU;
		GameCanvas.menuIndex = 0;
	}

	private void startNewGame() {
		resetProgress();
		try {
			loadLevel(0);
		} catch (IOException exception) {
			screenId = SCREEN_ERROR;
			repaint();
		}
	}

	/**
	 * Adds one level, up to 20, and grows stats by the ratio of neighbouring Fibonacci numbers
	 * over the new level. For member 0 going from 1 to 2 with base stats, max HP gains 1 × max(25,
	 * 20) × 13 / (2 × 2 × 10) = 8, so 30 becomes 38. HP and MP are then refilled. Attack and
	 * defence grow from the new max HP, magic attack and defence from max MP over the level, and
	 * agility by the level.
	 */
	private void levelUpChar(final byte charIdx) {
		if (stats[charIdx * 10] >= 20) {
			return;
		}
		stats[charIdx * 10] += 1;
		if (charIdx == 0) {
			stats[charIdx * 10 + 1] += fibonacci[stats[charIdx * 10] - 1]
					* Math.max(stats[charIdx * 10 + 5], stats[charIdx * 10 + 6]) * 13
					/ (fibonacci[stats[charIdx * 10]] * stats[charIdx * 10] * 10);
			stats[charIdx * 10 + 3] += fibonacci[stats[charIdx * 10] - 1]
					* Math.max(stats[charIdx * 10 + 7], stats[charIdx * 10 + 8]) * 3
					/ (fibonacci[stats[charIdx * 10]] * stats[charIdx * 10] * 2);
		} else {
			stats[charIdx * 10 + 1] += fibonacci[stats[charIdx * 10] - 1]
					* Math.max(stats[charIdx * 10 + 5], stats[charIdx * 10 + 6]) * 3
					/ (fibonacci[stats[charIdx * 10]] * stats[charIdx * 10] * 2);
			stats[charIdx * 10 + 3] += fibonacci[stats[charIdx * 10] - 1]
					* Math.max(stats[charIdx * 10 + 7], stats[charIdx * 10 + 8]) * 6
					/ (fibonacci[stats[charIdx * 10]] * stats[charIdx * 10] * 5);
		}
		stats[charIdx * 10 + 2] = stats[charIdx * 10 + 1];
		stats[charIdx * 10 + 4] = stats[charIdx * 10 + 3];
		stats[charIdx * 10 + 5] += stats[charIdx * 10 + 1] * fibonacci[stats[charIdx * 10] - 1] * 4
				/ (fibonacci[stats[charIdx * 10]] * stats[charIdx * 10] * 3);
		stats[charIdx * 10 + 6] += stats[charIdx * 10 + 1] * fibonacci[stats[charIdx * 10] - 1] * 4
				/ (fibonacci[stats[charIdx * 10]] * stats[charIdx * 10] * 3);
		stats[charIdx * 10 + 7] += stats[charIdx * 10 + 3] / stats[charIdx * 10];
		stats[charIdx * 10 + 8] += stats[charIdx * 10 + 3] / stats[charIdx * 10];
		stats[charIdx * 10 + 9] += stats[charIdx * 10];
	}

	/**
	 * Returns item ids from..to inclusive: every id when includeAll (shops), otherwise only ids
	 * with a positive count. Those are counted first so the array is exact, and none gives a
	 * zero-length array.
	 */
	private byte[] listAvailable(final int from, final int to,
			final boolean includeAll) {
		byte[] r = null;
		if (includeAll) {
			r = new byte[to - from + 1];
			for (int i = r.length - 1; i >= 0; --i) {
				r[i] = (byte) (i + from);
			}
			return r;
		}
		byte cnt = 0;
		for (int i = from; i <= to; ++i) {
			if (itemCounts[i] > 0) {
				++cnt;
			}
		}
		r = new byte[cnt];
		byte idx = 0;
		for (int i = from; i <= to; ++i) {
			if (itemCounts[i] > 0) {
				r[idx++] = (byte) i;
			}
		}
		return r;
	}

	// Item bonuses are bit-packed into one int per item
	private short getItemStat(final byte itemId, final int statType) {
		// statType is an offset within a member's stat block (index modulo 10). Fields: 6 bits at
		// bit 6 for HP and 6 at bit 0 for MP, where 63 reads as 300; 6 at bit 26 attack; 5 at bit
		// 21 defence; 1 bit at bit 20 worth 6 magic attack, plus 4 for item 19; 4 at bit 16 magic
		// defence; 4 at bit 12 agility, where 1 reads as -3. Offset 0, the level, has no case and
		// gives 0.
		short retVal = 0;
		switch (statType) {
		case 1:
		case 2: {
			retVal = (byte) (packedStats[itemId] >> 6 & 0x3F);
			if (retVal == 63) {
				retVal = 300;
				break;
			}
			break;
		}
		case 3:
		case 4: {
			retVal = (byte) (packedStats[itemId] & 0x3F);
			if (retVal == 63) {
				retVal = 300;
				break;
			}
			break;
		}
		case 5: {
			retVal = (byte) (packedStats[itemId] >> 26 & 0x3F);
			break;
		}
		case 6: {
			retVal = (byte) (packedStats[itemId] >> 21 & 0x1F);
			break;
		}
		case 7: {
			retVal = (short) ((byte) (packedStats[itemId] >> 20 & 0x1) * 6 + ((
					itemId == 19) ? 4 : 0));
			break;
		}
		case 8: {
			retVal = (byte) (packedStats[itemId] >> 16 & 0xF);
			break;
		}
		case 9: {
			retVal = (byte) (packedStats[itemId] >> 12 & 0xF);
			if (retVal == 1) {
				retVal = -3;
				break;
			}
			break;
		}
		}
		return retVal;
	}

	private short getCharStat(final int statIdx) {
		// Adds the three equipped items' bonuses to a member stat: indices 0-9 use slots 0-2 and
		// 10-19 use slots 3-5. Enemy and experience indices above 19 come back unchanged. Base
		// attack 25 with a weapon whose attack field is 5 gives 30.
		if (statIdx > 19) {
			return stats[statIdx];
		}
		int firstSlot = (statIdx >= 10) ? 3 : 0;
		return (short) (stats[statIdx]
				+ getItemStat(equipped[firstSlot], statIdx % 10)
				+ getItemStat(equipped[firstSlot + 1], statIdx % 10) + getItemStat(
				equipped[firstSlot + 2], statIdx % 10));
	}

	private void paintScene(final Graphics g) {
		switch (screenState) {
		case STATE_FIELD: {
			stages[stageIndex].paint(g, playerFacing, playerX, playerY);
			if (autoSaving == 1) {
				drawCenteredText(g, "自动存盘中...");
				break;
			}
			break;
		}
		case STATE_OPTIONS: {
			stages[stageIndex].paint(g, playerFacing, playerX, playerY);
			if (menuCursor == 0xFFFFFFFF) {
				drawCenteredText(g, "存盘中请稍候");
				break;
			}
			if (menuCursor == 0xFFFFFFFE) {
				drawCenteredText(g, "存盘完毕");
				break;
			}
			if (menuCursor == 0xFFFFFFFD) {
				drawCenteredText(g, "存盘失败");
				break;
			}
			drawMenu(g, new String[] { "继续游戏", "保存进度",
					soundOn ? "关闭音乐" : "开启音乐", "返回主菜单" }, menuCursor, 64, 64, true);
			break;
		}
		case STATE_GAME_MENU: {
			stages[stageIndex].paint(g, playerFacing, playerX, playerY);
			String[] options = { "属性", "物品", "装备", "法术", "任务" };
			drawMenu(g, options, menuCursor, 64, 64, true);
			String moneyStr = Integer.toString(money);
			// Money is right-aligned at 6 px per digit, with the coin icon just left of it.
			int mx = SCREEN_WIDTH - moneyStr.length() * 6 - 3;
			uiSprites.drawFrame(g, 21, mx - 15, 3);
			// Four yellow copies offset by one pixel outline the white text drawn last.
			g.setColor(192, 192, 0);
			g.drawString(moneyStr, mx - 1, 3, 20);
			g.drawString(moneyStr, mx + 1, 3, 20);
			g.drawString(moneyStr, mx, 2, 20);
			g.drawString(moneyStr, mx, 4, 20);
			g.setColor(COLOR_WHITE);
			g.drawString(moneyStr, mx, 3, 20);
			break;
		}
		case STATE_STATUS: {
			drawCharDetail(g, menuCursor);
			break;
		}
		case STATE_SKILLS: {
			drawSpellList(g, menuCursor);
			break;
		}
		case STATE_ITEMS: {
			drawItemList(g, -1);
			break;
		}
		case STATE_ITEM_USE: {
			drawItemDetail(g, true, selectedId, menuSelected);
			break;
		}
		case STATE_EQUIPMENT: {
			drawEquipmentScreen(g, menuCursor);
			break;
		}
		case STATE_SPELL_TARGET: {
			drawMagicInfo(g);
			break;
		}
		case STATE_TASK: {
			drawCenteredText(g, GameCanvas.taskName);
			break;
		}
		case STATE_SHOP: {
			drawItemList(g, menuCursor);
			break;
		}
		case STATE_ITEM_INFO: {
			drawItemDetail(g, false, infoItem, (byte) ((infoMode == 1) ? -1
					: 3));
			break;
		}
		}
	}

	/**
	 * Stops the music, fades to black in four 100 ms steps, loads enemy's packed stats into 20-29
	 * and opens the command phase; frame is the enemy's battle sprite frame.
	 */
	private void startBattle(final byte enemy, final byte frame) {
		if (soundOn) {
			bgmPlayer.stop();
		}
		fadeSteps = 1;
		while (fadeSteps <= 4) {
			repaintAndWait(100);
			fadeSteps++;
		}
		fadeSteps = 0;
		partyExtra = (byte) (partyCount - 1);
		enemyId = enemy;
		battleFrame = frame;
		// Enemy stats are packed as four bytes per int
		stats[20] = (short) (enemyStatsA[enemy] >> 24 & 0xff);
		// The second byte fills both max and current HP, and the third both MP values.
		stats[21] = (short) (enemyStatsA[enemy] >> 16 & 0xff);
		stats[22] = stats[21];
		stats[23] = (short) (enemyStatsA[enemy] >> 8 & 0xff);
		stats[24] = stats[23];
		stats[25] = (short) (enemyStatsA[enemy] & 0xff);
		stats[26] = (short) (enemyStatsB[enemy] >> 24 & 0xff);
		stats[27] = (short) (enemyStatsB[enemy] >> 16 & 0xff);
		stats[28] = (short) (enemyStatsB[enemy] >> 8 & 0xff);
		stats[29] = (short) (enemyStatsB[enemy] & 0xff);
		MapRenderer.screenBuffer = null;
		cachedStage = -1;
		screenId = SCREEN_BATTLE;
		battlePhase = 0;
		battleCursor = 0;
		effectIcon = 0;
		actorIndex = 0;
		targetCursor = 0;
	}

	/**
	 * Draws the background, the enemy and the party sprites, then chooses by battlePhase: the
	 * result panel (4), the action overlay while a turn resolves (negative), or the command icons
	 * with the spell or item list in phases 1 and 2. While the enemy acts (actorStates[2] > 0) it
	 * is drawn after the party so it overlaps them.
	 */
	private void paintBattle(final Graphics g) {
		int enemyX = 10;
		int enemyY = 10;
		// Only attackDir 1, set when member 1 is attacked, moves the enemy sprite toward that
		// member.
		if (attackDir == 1) {
			enemyX += 35;
			enemyY -= 25;
		}
		int frame = battleFrame;
		// During a turn the enemy's pose, 1 or 2, is added to its base frame.
		if (battlePhase < 0) {
			frame += actorStates[2];
		}
		battleSprites.drawFrameAnchored(g, stages[stageIndex].battleBackground,
				0, 0, 20, false);
		if (stats[22] > 0 && actorStates[2] == 0) {
			battleSprites.drawFrame(g, frame, enemyX, enemyY);
		}
		if (effectIcon > 0) {
			uiSprites.drawFrame(g, effectIcon, 10, 10);
		}
		if (partyExtra == 1) {
			uiSprites.drawFrame(g, (battlePhase >= 0 ? 0
					: actorStates[1]) + 12, 95, 20);
		}
		uiSprites.drawFrame(g, (battlePhase >= 0 ? 0 : actorStates[0]) + 9,
				60, 45);
		if (stats[22] > 0 && actorStates[2] > 0) {
			battleSprites.drawFrame(g, frame, enemyX, enemyY);
		}
		if (battlePhase == 4) {
			g.setColor(COLOR_PANEL);
			g.fillRect(0, 112, SCREEN_WIDTH, 16);
			g.setColor(COLOR_BORDER);
			g.drawLine(0, 112, 127, 112);
			g.drawLine(127, 127, 127, 112);
			g.drawLine(0, 112, 0, 127);
			g.drawLine(0, 127, 127, 127);
			g.setColor(COLOR_HIGHLIGHT);
			g.drawString(battleResult == 0 ? "战斗胜利"
					: battleResult == 1 ? "战斗失败" : "脱离战斗", 64, 114, 17);
			if (battleResult == 0) {
				// The panel grows 16 px per result line and stays centred on y = 64.
				drawPanel(g, 3, 64 - 16 * resultCount / 2 - 10, 125,
						64 + 16 * resultCount / 2 + 10, false);
				g.setColor(COLOR_TEXT);
				for (byte i = 0; i < resultCount; i++) {
					g.drawString(resultLines[i], 64, 64 - 16 * resultCount / 2
							- 10 + i * 16 + 13, 17);
				}
				return;
			}
			return;
		}
		if (battlePhase < 0) {
			if (targetSlot < 2) {
				drawBattleStatus(g, targetSlot, -1);
			} else {
				drawBattleStatus(g, actorIndex, -1);
			}
			if (actionId > 0) {
				drawPanel(g, 60 - skillNames[actionId].length() * 7, 4,
						68 + skillNames[actionId].length() * 7, 23, false);
				g.setColor(COLOR_TEXT);
				g.drawString(skillNames[actionId], 64, 8, 17);
			}
			// damageSlot is target × 3 + kind, with kind 0 damage, 1 HP gain and 2 MP gain; slots
			// 0-2 sit by member 0, 3-5 by member 1 and 6-8 by the enemy.
			if (damageSlot >= 0) {
				int x;
				int y;
				if (damageSlot < 3) {
					x = 74;
					y = 40;
				} else if (damageSlot < 6) {
					x = 109;
					y = 15;
				} else {
					x = 24;
					y = 5;
				}
				g.setColor(255, 255, 255);
				String text;
				// Zero damage of kind 0 is shown as a miss.
				if (damageNum == 0 && damageSlot % 3 == 0) {
					text = "失误";
				} else {
					text = String.valueOf(damageNum);
				}
				g.drawString(text, x - 1, y, 17);
				g.drawString(text, x, y - 1, 17);
				g.drawString(text, x + 1, y, 17);
				g.drawString(text, x, y + 1, 17);
				g.setColor(damageColors[damageSlot % 3]);
				g.drawString(text, x, y, 17);
			}
		} else {
			if (targetCursor == 0) {
				uiSprites.drawFrame(g, 26, 67, 37);
			} else if (targetCursor == 1) {
				uiSprites.drawFrame(g, 26, 102, 12);
			} else {
				uiSprites.drawFrame(g, 26, 17, 2);
			}
			drawBattleStatus(g, actorIndex, battleCursor);
			if (battlePhase == 1 || battlePhase == 2) {
				byte count = 0;
				byte size;
				String[] names;
				byte[] values;
				if (battlePhase == 1) {
					// Same per-member skill ranges as buildSpellList: ids 1-6 for member 0 and
					// 7-13 for member 1.
					if (actorIndex == 0) {
						for (byte i = 1; i <= 6; i++) {
							if (unlocked[i] == 1) {
								count++;
							}
						}
						choiceIds = new byte[count];
						size = 0;
						for (byte i = 1; i <= 6; i++) {
							if (unlocked[i] == 1) {
								choiceIds[size] = i;
								size++;
							}
						}
					} else {
						for (byte i = 7; i <= 13; i++) {
							if (unlocked[i] == 1) {
								count++;
							}
						}
						choiceIds = new byte[count];
						size = 0;
						for (byte i = 7; i <= 13; i++) {
							if (unlocked[i] == 1) {
								choiceIds[size] = i;
								size++;
							}
						}
					}
					names = new String[size];
					values = new byte[size];
					for (byte i = 0; i < size; i++) {
						names[i] = skillNames[choiceIds[i]];
						values[i] = mpCosts[choiceIds[i]];
					}
				} else {
					choiceIds = listAvailable(20, 29, false);
					size = (byte) choiceIds.length;
					names = new String[size];
					values = new byte[size];
					for (byte i = 0; i < size; i++) {
						names[i] = itemNames[choiceIds[i]];
						values[i] = itemCounts[choiceIds[i]];
					}
				}
				drawPanel(g, 15, 28, 110, 104, false);
				if (size != 0) {
					// choiceCursor is clamped here and not in the key handler, so UP and DOWN can
					// run past either end and the next paint pulls it back. selectedItemId is also
					// only set here, so keys act on the entry last drawn.
					if (choiceCursor < 0) {
						choiceCursor = 0;
					}
					if (choiceCursor >= size) {
						choiceCursor = (byte) (size - 1);
					}
					selectedItemId = choiceIds[choiceCursor];
					// Items are passed to the action as negative ids
					if (battlePhase == 2) {
						selectedItemId = (byte) -selectedItemId;
					}
					// Four rows start one above the cursor and are clamped so the last page stays
					// full: 6 entries with the cursor on 5 give top 2.
					byte top = (byte) (choiceCursor - 1);
					if (top > size - 4) {
						top = (byte) (size - 4);
					}
					if (top < 0) {
						top = 0;
					}
					drawHighlight(g, 20, (choiceCursor - top) * 16 + 34, 101,
							(choiceCursor - top) * 16 + 34 + 16);
					for (byte row = 0; row <= 3 && top + row < size; row++) {
						g.setColor(top + row == choiceCursor ? COLOR_HIGHLIGHT
								: COLOR_TEXT);
						// Spells the actor can't afford are drawn grey.
						if (battlePhase == 1
								&& mpCosts[choiceIds[top + row]] > stats[4 + actorIndex * 10]) {
							g.setColor(COLOR_DISABLED);
						}
						g.drawString(names[top + row], 23, row * 16 + 36, 20);
						g.drawString(String.valueOf(values[top + row]), 94,
								row * 16 + 36, 24);
						if (battlePhase == 2 && top + row == choiceCursor) {
							g.drawLine(96, row * 16 + 36 + 4, 96, row * 16 + 36 + 8);
							g.drawLine(97, row * 16 + 36 + 5, 97, row * 16 + 36 + 7);
							g.drawLine(98, row * 16 + 36 + 6, 98, row * 16 + 36 + 6);
						}
					}
					if (size > 4) {
						drawScrollBar(g, 103, 34, 3, 64, choiceCursor, size - top
								- 4, 4);
					}
					return;
				}
				g.setColor(COLOR_TEXT);
				g.drawString("空", 64, 58, 17);
			}
		}
	}

	/**
	 * Handles keys by battlePhase. In phase 0 each direction picks a command (UP attack, DOWN
	 * spell, LEFT item, RIGHT flee). Phases 1 and 2 browse spells and items, phase 3 picks a
	 * member for a heal or item, and phase 4 leaves the result screen.
	 */
	private void handleBattleCommand(final int key) {
		switch (battlePhase) {
		case 0: {
			switch (key) {
			case KEY_SOFT_LEFT:
			case FIRE: {
				switch (battleCursor) {
				case 0: {
					takeTurn(actorIndex, (byte) 2, (byte) 0);
					break;
				}
				case 1: {
					battlePhase = 1;
					choiceCursor = 0;
					break;
				}
				case 2: {
					battlePhase = 2;
					choiceCursor = 0;
					break;
				}
				case 3: {
					endBattle(2);
					break;
				}
				}
				break;
			}
			case UP: {
				battleCursor = 0;
				break;
			}
			case LEFT: {
				battleCursor = 2;
				break;
			}
			case RIGHT: {
				battleCursor = 3;
				break;
			}
			case DOWN: {
				battleCursor = 1;
				break;
			}
			}
			break;
		}
		case 1: {
			switch (key) {
			case KEY_SOFT_RIGHT: {
				battlePhase = 0;
				break;
			}
			case KEY_SOFT_LEFT:
			case FIRE: {
				// An unaffordable spell does nothing; healing spells 10-13 go to target choice,
				// and the others hit the enemy, target 2.
				if (mpCosts[selectedItemId] > stats[4 + actorIndex * 10]) {
					break;
				}
				if (selectedItemId >= 10 && selectedItemId <= 13) {
					battlePhase = 3;
					targetCursor = 0;
					break;
				}
				takeTurn(actorIndex, (byte) 2, selectedItemId);
				break;
			}
			case UP: {
				choiceCursor--;
				break;
			}
			case DOWN: {
				choiceCursor++;
				break;
			}
			}
			break;
		}
		case 2: {
			switch (key) {
			case KEY_SOFT_RIGHT: {
				battlePhase = 0;
				break;
			}
			case KEY_SOFT_LEFT:
			case FIRE: {
				if (choiceIds.length > 0) {
					// With one member the item goes straight to member 0.
					if (partyExtra == 1) {
						battlePhase = 3;
						targetCursor = 0;
						break;
					}
					takeTurn(actorIndex, (byte) 0, selectedItemId);
					break;
				}
				battlePhase = 0;
				break;
			}
			case UP: {
				choiceCursor--;
				break;
			}
			case RIGHT: {
				// Item info is a field screen; infoMode 0 makes closing it return to battle.
				screenId = SCREEN_GAME;
				screenState = STATE_ITEM_INFO;
				infoMode = 0;
				infoItem = (byte) -selectedItemId;
				break;
			}
			case DOWN: {
				choiceCursor++;
				break;
			}
			}
			break;
		}
		case 3: {
			switch (key) {
			case KEY_SOFT_RIGHT: {
				// A positive id was a spell and a negative one an item, so back returns to the
				// matching list.
				if (selectedItemId > 0) {
					battlePhase = 1;
					break;
				}
				battlePhase = 2;
				break;
			}
			case KEY_SOFT_LEFT:
			case FIRE: {
				takeTurn(actorIndex, targetCursor, selectedItemId);
				break;
			}
			case UP:
			case RIGHT: {
				if (partyExtra == 1) {
					targetCursor = 1;
				}
				break;
			}
			case LEFT:
			case DOWN: {
				targetCursor = 0;
				break;
			}
			}
			break;
		}
		case 4: {
			if (key != FIRE && key != KEY_SOFT_LEFT) {
				break;
			}
			screenId = SCREEN_GAME;
			// Records the enemy for trigger condition type 5 before the check, so a script can
			// follow a given battle.
			lastBattleId = enemyId;
			if (soundOn) {
				bgmPlayer.play(0);
			}
			checkTriggers();
			repaintAndWait(FRAME_DELAY);
			break;
		}
		}
	}

	/**
	 * Runs one party action, then either ends the battle as a win or passes to the next member.
	 * After the last member the enemy acts at once on a random member, using its spell half the
	 * time. HP of 0 at stats[2] or stats[12] ends the battle as a loss. battlePhase stays -1 while
	 * actions animate, so paint shows the action overlay.
	 */
	private void takeTurn(final byte actor, final byte target, final byte action) {
		battlePhase = -1;
		resolveAction(actor, target, action);
		battleCursor = 0;
		if (stats[22] <= 0) {
			endBattle(0);
		} else {
			actorIndex++;
			if (actorIndex > partyExtra) {
				actorIndex = 2;
			} else {
				// The marker follows the member whose turn comes next.
				targetCursor = actorIndex;
			}
			// Enemy turn
			if (actorIndex == 2) {
				resolveAction(2, randomInt(partyExtra + 1),
						randomInt(2) == 0 ? enemySpells[enemyId] : 0);
				if (stats[12] <= 0 || stats[2] <= 0) {
					endBattle(1);
					return;
				}
				actorIndex = 0;
				targetCursor = 0;
			}
			battlePhase = 0;
		}
	}

	/**
	 * Applies one action and animates it with timed repaints. actor and target are 0 or 1 for
	 * members and 2 for the enemy, whose stats fill block 20-29. A negative action uses item
	 * -action; 0-3 are physical attacks, with 1-3 as stronger skills; 10-13 heal; every other id
	 * is an attack spell. Non-item actions pay their MP cost first.
	 */
	private void resolveAction(final int actor, final int target,
			final int action) {
		targetSlot = (byte) target;
		actionId = (byte) action;
		attackDir = 0;
		damageSlot = -1;
		if (action >= 0) {
			stats[4 + actor * 10] -= mpCosts[action];
		}
		if (action < 0) {
			// Negative action is the use of an item
			actorStates[actor] = 0;
			itemCounts[-action]--;
			short oldHp = stats[2 + target * 10];
			short oldMp = stats[4 + target * 10];
			stats[2 + 10 * target] += getItemStat((byte) -action, 1);
			stats[4 + 10 * target] += getItemStat((byte) -action, 3);
			if (stats[2 + 10 * target] > stats[1 + 10 * target]) {
				stats[2 + 10 * target] = stats[1 + 10 * target];
			}
			if (stats[4 + 10 * target] > stats[3 + 10 * target]) {
				stats[4 + 10 * target] = stats[3 + 10 * target];
			}
			short hpGain = (short) (stats[2 + 10 * target] - oldHp);
			short mpGain = (short) (stats[4 + 10 * target] - oldMp);
			if (hpGain > 0) {
				damageNum = hpGain;
				damageSlot = (byte) (1 + target * 3);
				repaintAndWait(LONG_DELAY);
			}
			if (mpGain > 0) {
				damageNum = mpGain;
				damageSlot = (byte) (2 + target * 3);
				repaintAndWait(LONG_DELAY);
			}
		} else if (action <= 3) {
			// Physical attack
			if (target == 0) {
				attackDir = -1;
			}
			if (target == 1) {
				attackDir = 1;
			}
			actorStates[actor] = 1;
			repaintAndWait(LONG_DELAY);
			damageSlot = (byte) (target * 3);
			int damage;
			// Miss test: a draw below the attacker's agility × (level + 1) / target level misses
			// when it falls under the target's agility / (attacker level + 1). A level 1 attacker
			// with agility 20 against a level 2 target with agility 30 draws 0-19 and misses below
			// 15.
			if (randomInt(getCharStat(9 + actor * 10) * (stats[actor * 10] + 1)
					/ stats[target * 10]) < getCharStat(9 + target * 10)
					/ (stats[actor * 10] + 1)) {
				damage = 0;
			} else {
				// Close matches (attack minus defence under 10) use attack² / (3 × defence): 30
				// against 25 gives 900 / 75 = 12, plus 0 to 2 × level - 1. Wider gaps scale the
				// gap by the level ratio.
				if (getCharStat(5 + actor * 10) - getCharStat(6 + target * 10) < 10) {
					damage = getCharStat(5 + actor * 10)
							* getCharStat(5 + actor * 10)
							/ (getCharStat(6 + target * 10) * 3)
							+ randomInt(stats[actor * 10] * 2);
				} else {
					damage = (stats[actor * 10] + 2)
							* (getCharStat(5 + actor * 10) - getCharStat(6 + target * 10))
							/ (stats[target * 10] + 2)
							+ randomInt(stats[actor * 10] * 2);
				}
				if (action == 1) {
					damage = damage * 4 / 3;
				}
				if (action == 2) {
					damage = damage * 8 / 5;
				}
				if (action == 3) {
					damage = damage * 23 / 10;
				}
				// A plain attack doubles with a chance of agility in 999.
				if (action == 0 && randomInt(999) < getCharStat(9 + actor * 10)) {
					damage *= 2;
				}
				if (damage < 1) {
					damage = 1;
				}
				// Defence above 250 holds any hit to 1, and enemy ids above 26 take a third.
				if (getCharStat(6 + target * 10) > 250) {
					damage = 1;
				}
				if (enemyId > 26) {
					damage /= 3;
				}
			}
			damageNum = (short) damage;
			repaintAndWait(LONG_DELAY);
			stats[2 + 10 * target] -= damageNum;
			if (stats[2 + 10 * target] < 0) {
				stats[2 + 10 * target] = 0;
			}
		} else if (action > 9 && action <= 13) {
			// Healing spells
			actorStates[actor] = 2;
			repaintAndWait(LONG_DELAY);
			// Spell 10 adds a fifth of the target's max HP and 11 all of it; 12 and 13 add 7/20
			// and 12/20 to both members' HP. Gains are measured on members 0 and 1, and the popup
			// shows member 1's gain when both gained.
			short oldHp = stats[2];
			short oldMp = stats[12];
			if (action <= 11) {
				stats[2 + 10 * target] += stats[1 + 10 * target]
						* (1 + (action - 10) * 4) / 5;
			} else {
				stats[2] += stats[1] * (7 + (action - 12) * 5) / 20;
				stats[12] += stats[11] * (7 + (action - 12) * 5) / 20;
			}
			if (stats[2] > stats[1]) {
				stats[2] = stats[1];
			}
			if (stats[12] > stats[11]) {
				stats[12] = stats[11];
			}
			short firstGain = (short) (stats[2] - oldHp);
			short secondGain = (short) (stats[12] - oldMp);
			if (firstGain > 0) {
				damageNum = firstGain;
				damageSlot = 1;
			}
			if (secondGain > 0) {
				damageNum = secondGain;
				damageSlot = 4;
			}
			if (firstGain > 0 || secondGain > 0) {
				repaintAndWait(LONG_DELAY);
			}
		} else {
			// Attack spells
			if (action > 13) {
				attackDir = 0;
			}
			if (action <= 13) {
				// Only ids 4-9 show an effect icon.
				switch (action) {
				case 4: {
					effectIcon = 15;
					break;
				}
				case 5: {
					effectIcon = 16;
					break;
				}
				case 6:
				case 7: {
					effectIcon = 17;
					break;
				}
				case 8: {
					effectIcon = 18;
					break;
				}
				case 9: {
					effectIcon = 19;
					break;
				}
				}
			}
			actorStates[actor] = 2;
			repaintAndWait(LONG_DELAY);
			effectIcon = 0;
			int damage;
			// Same shape as the physical formula, with magic attack × multiplier in place of
			// attack. Magic 20 × 2 against magic defence 35 leaves a gap of 5, giving 20 × 2 × 20
			// / 105 = 7 plus the random part.
			if (getCharStat(7 + actor * 10) * skillMultiplier[action]
					- getCharStat(8 + target * 10) < 10) {
				damage = getCharStat(7 + actor * 10) * skillMultiplier[action]
						* getCharStat(7 + actor * 10)
						/ (getCharStat(8 + target * 10) * 3)
						+ randomInt(stats[actor * 10] * 2);
			} else {
				damage = getCharStat(7 + actor * 10)
						* (getCharStat(7 + actor * 10) * skillMultiplier[action] - getCharStat(8 + target * 10))
						* 2 / (getCharStat(8 + target * 10) * 5)
						+ randomInt(stats[actor * 10] * 2);
			}
			if (enemyId == 30) {
				damage /= 3;
			}
			damageNum = (short) damage;
			damageSlot = (byte) (target * 3);
			repaintAndWait(LONG_DELAY);
			stats[2 + 10 * target] -= damageNum;
			if (stats[2 + 10 * target] < 0) {
				stats[2 + 10 * target] = 0;
			}
			// These spells also hit the other party member
			if (action > 22) {
				// 1 - target is the other party member.
				damageSlot = (byte) ((1 - target) * 3);
				int secondDamage;
				if (getCharStat(7 + actor * 10) * skillMultiplier[action]
						- getCharStat(8 + (1 - target) * 10) < 10) {
					secondDamage = getCharStat(7 + actor * 10)
							* skillMultiplier[action] * getCharStat(7 + actor * 10)
							/ (getCharStat(8 + (1 - target) * 10) * 3)
							+ randomInt(stats[actor * 10] * 2);
				} else {
					secondDamage = getCharStat(7 + actor * 10)
							* (getCharStat(7 + actor * 10) * skillMultiplier[action] - getCharStat(8 + (1 - target) * 10))
							* 2 / (getCharStat(8 + (1 - target) * 10) * 5)
							+ randomInt(stats[actor * 10] * 2);
				}
				if (enemyId == 30) {
					secondDamage /= 3;
				}
				damageNum = (short) secondDamage;
				repaintAndWait(LONG_DELAY);
				stats[2 + 10 * (1 - target)] -= damageNum;
				if (stats[2 + 10 * (1 - target)] < 0) {
					stats[2 + 10 * (1 - target)] = 0;
				}
			}
		}
		// Clearing the animation state makes the next paint drop the action overlay.
		actorStates[actor] = 0;
		attackDir = 0;
		damageSlot = -1;
		actionId = 0;
		repaintAndWait(LONG_DELAY);
	}

	/**
	 * result 0 is a win, 1 a loss, 2 a flight. A loss or flight returns to the field after a
	 * pause, with stats[2] and stats[12] raised to at least 1. A win fills resultLines with
	 * experience (capped at 14745, member 1 only when in the party), level-ups from checkLevelUp's
	 * bitmask, coins and any drop. resultCount rises before each later line and once at the end,
	 * so it ends as the line count.
	 */
	private void endBattle(final int result) {
		battleResult = (byte) result;
		battlePhase = 4;
		if (result > 0) {
			repaintAndWait(LONG_DELAY);
			screenId = SCREEN_GAME;
			if (stats[2] == 0) {
				stats[2] = 1;
			}
			if (stats[12] == 0) {
				stats[12] = 1;
			}
			repaintAndWait(FRAME_DELAY);
		} else {
			actorIndex = 0;
			targetCursor = 0;
			resultLines = new String[10];
			resultCount = 0;
			resultLines[0] = "获得" + expGain[enemyId] + "点经验值";
			stats[30] += expGain[enemyId];
			if (stats[30] > 14745) {
				stats[30] = 14745;
			}
			if (partyExtra == 1) {
				stats[31] += expGain[enemyId];
			}
			if (stats[31] > 14745) {
				stats[31] = 14745;
			}
			byte levels = checkLevelUp();
			if (levels % 2 == 1) {
				resultCount++;
				resultLines[resultCount] = "林俊杰升级";
			}
			if (levels >= 2) {
				resultCount++;
				resultLines[resultCount] = "李梦升级";
			}
			money += moneyGain[enemyId] / 320;
			if (money > 9999) {
				money = 9999;
			}
			resultCount++;
			resultLines[resultCount] = "获得" + moneyGain[enemyId] / 320 + "文钱";
			// The drop is the money value modulo 32, and the coins are that value / 320: 1000
			// gives 3 coins and item 8. Id 0 means no drop; enemies above 18 drop every time and
			// others with a 4 in 10 chance.
			int drop = moneyGain[enemyId] % itemCounts.length;
			if (drop > 0 && (enemyId > 18 || randomInt(10) < 4)) {
				itemCounts[drop]++;
				if (itemCounts[drop] > 99) {
					itemCounts[drop] = 99;
				}
				resultCount++;
				resultLines[resultCount] = "获得" + itemNames[drop];
			}
			resultCount++;
		}
	}

	private static void drawScrollBar(final Graphics g, final int x,
			final int y, final int width, final int height, final int before,
			final int after, final int visible) {
		// The thumb is height × visible / (before + after + visible) long, offset by (height -
		// thumb) × before / (before + after). With height 85, 5 visible, 2 before and 3 after, the
		// thumb is 42 and the offset 17.
		int thumb = height * visible / (before + after + visible);
		g.setColor(COLOR_LINE);
		g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
		int offset = (height - thumb) * before / (before + after);
		g.setColor(COLOR_BORDER);
		g.fillRect(x, y + offset, width, thumb);
	}

	static void drawPanel(final Graphics g, final int x1, final int y1,
			final int x2, final int y2, final boolean clear) {
		if (clear) {
			g.setColor(0);
			g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
		}
		g.setColor(COLOR_PANEL);
		g.fillRect(x1 + 2, y1 + 3, x2 - x1 - 3, y2 - y1 - 5);
		g.setColor(COLOR_BORDER);
		g.drawLine(x1, y1, x2, y1);
		g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
		g.drawLine(x1 + 2, y1 + 2, x2 - 2, y1 + 2);
		g.drawLine(x1, y2, x2, y2);
		g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
		g.drawLine(x1 + 2, y2 - 2, x2 - 2, y2 - 2);
	}

	private static void drawHighlight(final Graphics g, final int x1,
			final int y1, final int x2, final int y2) {
		g.setColor(COLOR_BACKDROP);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	public static void drawMenu(final Graphics g, final String[] items,
			final int selected, final int cx, final int cy, final boolean framed) {
		int rowHeight = fontHeight + 4;
		int maxLen = 0;
		for (byte i = 0; i < items.length; i++) {
			if (items[i].length() > maxLen) {
				maxLen = items[i].length();
			}
		}
		int width = maxLen * textFont.charWidth('\u52c7');
		if (framed) {
			drawPanel(g, cx - (width >> 1) - 11, cy
					- (rowHeight * items.length >> 1) - 10, cx + (width >> 1)
					+ 10, cy + (rowHeight * items.length >> 1) + 10, false);
		}
		int highlightY = cy - (rowHeight * items.length >> 1) - 10 + selected
				* rowHeight + 10;
		drawHighlight(g, cx - (width >> 1) - 6, highlightY, cx + (width >> 1)
				+ 5, highlightY + rowHeight + 1);
		for (byte i = 0; i < items.length; i++) {
			int textY = cy - (rowHeight * items.length >> 1) - 10 + i
					* rowHeight + 13;
			if (i == selected) {
				g.setColor(COLOR_HIGHLIGHT);
				g.drawString(items[i], cx - 1, textY, 17);
			} else {
				g.setColor(COLOR_TEXT);
				g.drawString(items[i], cx, textY, 17);
			}
		}
	}

	private void drawSpellList(final Graphics g, final int member) {
		drawPanel(g, 0, 0, 127, 127, true);
		uiSprites.drawFrame(g, 20, 5, 7);
		if (partyCount == 2) {
			uiSprites.drawFrame(g, 8, 37, 7);
		}
		g.setColor(COLOR_TEXT);
		g.drawString(new StringBuffer("灵:").append(stats[member * 10 + 4])
				.append('/').append(stats[member * 10 + 3]).toString(), 70, 26,
				20);
		g.setColor(COLOR_HIGHLIGHT);
		g.drawRect(5 + member * 32, 7, 30, 30);
		g.drawString(member == 0 ? "林俊杰" : "李    梦", 70, 10, 20);
		int top = 44;
		int rows = 5;
		int length = spellList.length;
		// Five rows start one above the cursor and are clamped to the list's end.
		int first = listCursor - 1;
		if (first > length - rows) {
			first = length - rows;
		}
		if (first < 0) {
			first = 0;
		}
		drawHighlight(g, 10, (listCursor - first) * 16 + top - 2, 113,
				(listCursor - first) * 16 + top - 2 + 16);
		for (byte i = 0; i < rows && first + i < length; i++) {
			if (mpCosts[spellList[first + i]] > stats[4 + member * 10]) {
				g.setColor(COLOR_DISABLED);
			} else if (first + i == listCursor) {
				g.setColor(COLOR_HIGHLIGHT);
			} else {
				g.setColor(COLOR_TEXT);
			}
			g.drawString(skillNames[spellList[first + i]], 14, i * 16 + top, 20);
			g.drawString(Integer.toString(mpCosts[spellList[first + i]]), 108,
					i * 16 + top, 24);
		}
		if (length > rows) {
			drawScrollBar(g, 117, top - 3, 3, 80, listCursor, length - first
					- 4, 4);
		}
	}

	private void drawBattleStatus(final Graphics g, final int member,
			final int selected) {
		drawPanel(g, -2, 95, 129, 127, true);
		String name = member == 0 ? "林俊杰" : "李    梦";
		// Four black copies offset by one pixel outline the name drawn last in colour.
		g.setColor(0);
		g.drawString(name, 127, 92, 40);
		g.drawString(name, 125, 92, 40);
		g.drawString(name, 126, 91, 40);
		g.drawString(name, 126, 93, 40);
		g.setColor(COLOR_LINE);
		g.drawString(name, 126, 92, 40);
		g.setColor(COLOR_HIGHLIGHT);
		int labelX = 73;
		g.drawString("命:", labelX, 99, 20);
		g.drawString("灵:", labelX, 113, 20);
		g.setColor(COLOR_WHITE);
		int valueX = labelX + textFont.stringWidth("命:");
		g.drawString(Integer.toString(stats[member * 10 + 2]) + '/'
				+ Integer.toString(stats[member * 10 + 1]), valueX, 99, 20);
		g.drawString(Integer.toString(stats[member * 10 + 4]) + '/'
				+ Integer.toString(stats[member * 10 + 3]), valueX, 113, 20);
		for (int i = 3; i >= 0; i--) {
			if (i != selected) {
				uiSprites.drawFrameAnchored(g, 27 + i, commandIconPos[i] >> 16,
						commandIconPos[i] & 0xffff, 3, false);
			}
		}
		if (selected >= 0) {
			drawCommandBlink(g, selected);
			g.drawString(battleMenuLabels[selected], 1, 123, 36);
		}
	}

	/**
	 * Alternates between frames 27 + index and 31 + index on each call, so the 300 ms repaints
	 * from run make the icon blink.
	 */
	private void drawCommandBlink(final Graphics g, final int index) {
		int frame = 27 + index;
		if (blinkToggle) {
			frame += 4;
		}
		uiSprites.drawFrameAnchored(g, frame, commandIconPos[index] >> 16,
				commandIconPos[index] & 0xffff, 3, false);
		blinkToggle = !blinkToggle;
	}

	/**
	 * Previews a heal with the same twentieths as handleSpellTargetKey: both lines show HP before
	 * and after, with the chosen member highlighted for spells 10 and 11 and both highlighted for
	 * 12 and 13.
	 */
	private void drawMagicInfo(final Graphics g) {
		drawPanel(g, 3, 30, 124, 97, false);
		g.setColor(COLOR_TEXT);
		g.drawString("法术", 15, 40, 20);
		g.setColor(COLOR_HIGHLIGHT);
		g.drawString(skillNames[selectedId], 60, 40, 20);
		int t = 0;
		if (selectedId == 10) {
			t = 4;
		} else if (selectedId == 11) {
			t = 16;
		} else if (selectedId == 12) {
			t = 7;
		} else if (selectedId == 13) {
			t = 12;
		}
		short hp = (short) (stats[2] + stats[1] * t / 20);
		short mp = (short) (stats[12] + stats[11] * t / 20);
		if (hp > stats[1]) {
			hp = stats[1];
		}
		if (mp > stats[11]) {
			mp = stats[11];
		}
		if (selectedId <= 11) {
			drawHighlight(g, 8, 55 + spellTarget * 16, 119, 72 + spellTarget * 16);
			g.setColor(spellTarget == 0 ? COLOR_HIGHLIGHT : COLOR_TEXT);
			g.drawString("林俊杰 命: " + stats[2] + "->" + hp, 12, 58, 20);
			g.setColor(spellTarget == 1 ? COLOR_HIGHLIGHT : COLOR_TEXT);
			g.drawString("李    梦 命: " + stats[12] + "->" + mp, 12, 74, 20);
		} else {
			drawHighlight(g, 8, 55, 119, 88);
			g.setColor(COLOR_HIGHLIGHT);
			g.drawString("林俊杰 命:" + stats[2] + "->" + hp, 12, 58, 20);
			g.drawString("李    梦 命:" + stats[12] + "->" + mp, 12, 74, 20);
		}
	}

	private void drawError(final Graphics g) {
		drawPanel(g, 0, 0, 126, 126, true);
		g.setColor(COLOR_TEXT);
		g.drawString("出错了", 64, 9, 17);
		for (int i = 0; i < errorLines.length; i++) {
			g.drawString(errorLines[i], 9, 26 + i * 13, 20);
		}
		g.setColor(COLOR_HIGHLIGHT);
		g.drawString("返回", 125, 125, 40);
	}

	/**
	 * Darkens in stripes: each of 16 bands of 8 rows gets 2 × fadeSteps black lines from its top,
	 * so step 4 covers all 8.
	 */
	private void drawFade(final Graphics g) {
		g.setColor(0);
		for (byte row = 0; row < 16; row++) {
			for (byte line = 0; line <= (fadeSteps << 1) - 1; line++) {
				int y = (row << 3) + line;
				g.drawLine(0, y, SCREEN_WIDTH, y);
			}
		}
	}

	private void drawLoading(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(COLOR_WHITE);
		g.drawString("第" + (levelIndex + 1) + '关', 64, 32, 17);
		g.drawString("读取中", 115, 123, 40);
		// The arc starts at 12 o'clock and sweeps loadProgress degrees counter-clockwise.
		g.fillArc(73, 58, 50, 50, 90, loadProgress);
		uiSprites.drawFrameAnchored(g, blinkToggle ? 6 : 7, 88, 68, 20, false);
	}

	static void drawCenteredText(final Graphics g, final String text) {
		// The shift binds after the sums, so each coordinate is half the sum: text 60 px wide
		// gives a panel from x 28 to 100.
		drawPanel(g, SCREEN_WIDTH - textFont.stringWidth(text) - 12 >> 1,
				SCREEN_HEIGHT - fontHeight - 10 >> 1,
				SCREEN_WIDTH + textFont.stringWidth(text) + 12 >> 1,
				SCREEN_HEIGHT + fontHeight + 10 >> 1, false);
		g.setColor(COLOR_TEXT);
		g.drawString(text, 64, SCREEN_HEIGHT - fontHeight >> 1, 17);
	}

	private void drawEquipmentScreen(final Graphics g, final int member) {
		drawCharHeader(g, member);
		int x = 15;
		int y = 50;
		uiSprites.drawFrame(g, 22, x - 8, y - 2);
		uiSprites.drawFrame(g, 23, x - 8, y + 18);
		uiSprites.drawFrame(g, 24, x - 8, y + 38);
		g.setColor(COLOR_TEXT);
		g.drawString("武器：", x + 10, y, 20);
		g.drawString("身体：", x + 10, y + 20, 20);
		g.drawString("饰品：", x + 10, y + 40, 20);
		g.setColor(COLOR_HIGHLIGHT);
		g.drawString(itemNames[equipped[0 + member * 3]], x + 40, y, 20);
		g.drawString(itemNames[equipped[1 + member * 3]], x + 40, y + 20, 20);
		g.drawString(itemNames[equipped[2 + member * 3]], x + 40, y + 40, 20);
	}

	/**
	 * Member 0 is always listed and member 1 only with two in the party; the shown member is
	 * highlighted.
	 */
	private void drawCharHeader(final Graphics g, final int member) {
		drawPanel(g, 0, 0, 127, 127, true);
		uiSprites.drawFrameAnchored(g, member == 0 ? 20 : 8, 5, 8, 20, false);
		g.setColor(member == 0 ? COLOR_HIGHLIGHT : COLOR_TEXT);
		g.drawString("林俊杰", 50, 9, 20);
		g.drawString(stats[0] + "级", 120, 9, 24);
		if (partyCount == 2) {
			g.setColor(member == 1 ? COLOR_HIGHLIGHT : COLOR_TEXT);
			g.drawString("李    梦", 50, 25, 20);
			g.drawString(stats[10] + "级", 120, 25, 24);
		}
	}

	/**
	 * Experience, HP and MP are base values; attack and the other combat stats include equipment
	 * through getCharStat.
	 */
	private void drawCharDetail(final Graphics g, final int member) {
		drawCharHeader(g, member);
		int leftX = 7;
		int rightX = 72;
		int top = 44;
		g.setColor(COLOR_TEXT);
		StringBuffer buffer = new StringBuffer();
		g.drawString(buffer.append("经验: ").append(stats[30 + member])
				.append('/').append(expThreshold[stats[10 * member] + 1])
				.toString(), leftX, top, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("命: ").append(stats[member * 10 + 2])
				.append('/').append(stats[member * 10 + 1]).toString(), leftX,
				top + 16, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("灵: ").append(stats[member * 10 + 4])
				.append('/').append(stats[member * 10 + 3]).toString(), leftX,
				top + 32, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("攻击: ").append(getCharStat(member * 10 + 5))
				.toString(), leftX, top + 48, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("防御: ").append(getCharStat(member * 10 + 6))
				.toString(), leftX, top + 64, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("魔攻: ").append(getCharStat(member * 10 + 7))
				.toString(), rightX, top + 16, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("魔防: ").append(getCharStat(member * 10 + 8))
				.toString(), rightX, top + 32, 20);
		buffer.setLength(0);
		g.drawString(buffer.append("敏捷: ").append(getCharStat(member * 10 + 9))
				.toString(), rightX, top + 48, 20);
	}

	private void drawItemDetail(final Graphics g, final boolean choosing,
			final byte itemId, int category) {
		// -1 derives the tab from the item id, using the same ranges as categoryStart: below 9
		// weapon, below 15 body, below 20 accessory, else consumable.
		if (category == -1) {
			if (itemId < 9) {
				category = 0;
			} else if (itemId < 15) {
				category = 1;
			} else if (itemId < 20) {
				category = 2;
			} else {
				category = 3;
			}
		}
		drawPanel(g, 0, 0, 127, 127, true);
		if (choosing) {
			if (partyCount == 1) {
				g.setColor(COLOR_BORDER);
				g.drawRect(68, 8, 54, 36);
				g.drawRect(68, 8, 54, 15);
				g.drawString(category == 3 ? "使 用" : "装 备", 96, 10, 17);
				drawHighlight(g, 70, 25 + partySlot * 16, 120, 42 + partySlot * 16);
				g.setColor(COLOR_HIGHLIGHT);
				g.drawString("林俊杰", 96, 28, 17);
			} else {
				g.setColor(COLOR_BORDER);
				g.drawRect(68, 8, 54, 52);
				g.drawRect(68, 8, 54, 15);
				g.drawString(category == 3 ? "使 用" : "装 备", 96, 10, 17);
				drawHighlight(g, 70, 25 + partySlot * 16, 120, 42 + partySlot * 16);
				g.setColor(partySlot == 0 ? COLOR_HIGHLIGHT : COLOR_TEXT);
				g.drawString("林俊杰", 96, 28, 17);
				g.setColor(partySlot == 1 ? COLOR_HIGHLIGHT : COLOR_TEXT);
				g.drawString("李    梦", 96, 44, 17);
			}
		}
		uiSprites.drawFrame(g, category + 22, 4, 10);
		g.setColor(COLOR_HIGHLIGHT);
		g.drawString(itemNames[itemId], 19, 10, 20);
		g.setColor(COLOR_TEXT);
		g.drawString((choosing ? "数量:" : "拥有数量:")
				+ String.valueOf(itemCounts[itemId]), 11, 26, 20);
		g.drawString((choosing ? "价格:" : "购买价格:")
				+ String.valueOf(itemPrices[itemId]), 11, 42, 20);
		// Description is wrapped at ten characters per line
		int lines = (itemDescs[itemId].length() - 1) / 10;
		// lines counts the full 10-character rows before the last: 25 characters give 2 rows and a
		// 5-character tail, exactly 20 give 1 row and a 10-character tail, and empty text gives 0
		// and an empty tail.
		for (int i = 0; i < lines; i++) {
			g.drawString(itemDescs[itemId].substring(i * 10, i * 10 + 10), 5,
					i * 13 + 66, 20);
		}
		g.drawString(itemDescs[itemId].substring(lines * 10), 5,
				lines * 13 + 66, 20);
	}

	private void drawHelpScreen(final Graphics g) {
		drawMenuBar(g);
		int first = listCursor;
		if (first + 5 > helpLines.length) {
			first = helpLines.length - 5;
		}
		if (first < 0) {
			first = 0;
		}
		for (int i = 0; i <= 4 && first + i < helpLines.length; i++) {
			g.setColor(COLOR_TEXT);
			g.drawString(helpLines[first + i], 9, 32 + i * 18, 20);
		}
		if (helpLines.length > 5) {
			drawScrollBar(g, 120, 32, 3, 85, first, helpLines.length - first
					- 5, 5);
		}
	}

	/**
	 * shop < 0 draws the inventory under the tab bar from the choiceList its handler built. A shop
	 * category rebuilds choiceList on every paint, from categoryStart to categoryEnd - 1.
	 * Categories 0-3 list every id in that range, so the weapon shop offers ids 1 to 7, and
	 * selling lists only owned ones.
	 */
	private void drawItemList(final Graphics g, final int shop) {
		if (shop < 0) {
			drawMenuBar(g);
		} else {
			choiceList = listAvailable(categoryStart[shop],
					categoryEnd[shop] - 1, shop < 4);
			drawPanel(g, 0, 0, 127, 127, true);
			g.setColor(COLOR_BORDER);
			g.drawLine(1, 21, 126, 21);
			g.setColor(COLOR_TEXT);
			g.drawString(shopMenu[shop], 14, 6, 20);
			String moneyStr = Integer.toString(money);
			uiSprites.drawFrameAnchored(g, 21, SCREEN_WIDTH - moneyStr.length() * 6 - 20,
					6, 20, false);
			g.drawString(moneyStr, SCREEN_WIDTH - moneyStr.length() * 6 - 5, 6, 20);
		}
		int first = listCursor - 1;
		if (choiceList.length != 0) {
			if (first + 5 > choiceList.length) {
				first = choiceList.length - 5;
			}
			if (first < 0) {
				first = 0;
			}
			for (int i = 0; i < 5 && first + i < choiceList.length; i++) {
				if (first + i == listCursor) {
					drawHighlight(g, 7, 29 + i * 18, 114, 46 + i * 18);
				}
				g.setColor(first + i == listCursor ? COLOR_HIGHLIGHT
						: COLOR_TEXT);
				if (first + i == listCursor && shop >= 0) {
					g.drawLine(108, 32 + i * 18 + 4, 108, 32 + i * 18 + 8);
					g.drawLine(109, 32 + i * 18 + 5, 109, 32 + i * 18 + 7);
					g.drawLine(110, 32 + i * 18 + 6, 110, 32 + i * 18 + 6);
				}
				// Items the player can't afford are drawn grey.
				if (shop >= 0 && shop < 4
						&& itemPrices[choiceList[first + i]] > money) {
					g.setColor(COLOR_DISABLED);
				}
				if (shop < 0) {
					g.drawString(itemNames[choiceList[first + i]], 14,
							32 + i * 18, 20);
					g.drawString(Integer.toString(itemCounts[choiceList[first
							+ i]]), 90, 32 + i * 18, 20);
				} else {
					g.drawString(itemNames[choiceList[first + i]] + " ("
							+ itemCounts[choiceList[first + i]] + ')', 14,
							32 + i * 18, 20);
					// Items sell for half their price
					g.drawString(Integer.toString(shop == 4
							? itemPrices[choiceList[first + i]] >> 1
							: itemPrices[choiceList[first + i]]), 105,
							32 + i * 18, 24);
				}
			}
		} else {
			g.setColor(COLOR_TEXT);
			g.drawString("空", 64, 50, 17);
		}
		if (choiceList.length > 5) {
			drawScrollBar(g, 120, 32, 3, 85, first, choiceList.length - first
					- 5, 5);
		}
	}

	/**
	 * Scans the current stage's triggers in order and runs the script of each one whose state is
	 * not negative and whose conditions hold. It stops at the first script that pauses or ends the
	 * level. Clearing targetX, targetY and lastBattleId when a trigger fires stops later triggers
	 * in the same scan from matching the same interaction or battle.
	 */
	private void checkTriggers() {
		if (triggerIndex >= 0) {
			return;
		}
		for (int stageId = stageIndex, trigCount = stages[stageId].triggerCount, i = 0; i < trigCount; ++i) {
			if (stages[stageId].triggerStates[i] >= 0
					&& matchesTrigger(stageId, (byte) i)) {
				triggerIndex = (byte) i;
				triggerStep = 0;
				targetX = -1;
				targetY = -1;
				lastBattleId = -1;
				if (!runScript(stageId, false)) {
					return;
				}
			}
		}
	}

	/**
	 * Every condition must hold. Types: 1 stage just entered; 2 player inside the inclusive
	 * rectangle X1..X2, Y1..Y2; 3 interaction target equal to (X1, Y1); 4 flag X1 set exactly when
	 * Y1 > 0; 5 last won battle against enemy X1. Unknown types pass, and an empty list matches.
	 */
	private boolean matchesTrigger(final int stageIdx, final byte trigIdx) {
		if (lastPlayerX != playerX || lastPlayerY != playerY) {
			return false;
		}
		for (int i = 0; i < stages[stageIdx].triggerConditions[trigIdx].length; ++i) {
			byte cond = stages[stageIdx].triggerConditions[trigIdx][i];
			switch (stages[stageIdx].conditionTypes[cond]) {
			case 1: {
				if (!stageEntered) {
					return false;
				}
				break;
			}
			case 5: {
				if (lastBattleId != stages[stageIdx].conditionX1[cond]) {
					return false;
				}
				break;
			}
			case 4: {
				if (triggerFlags[stages[stageIdx].conditionX1[cond]] != stages[stageIdx]
						.conditionY1[cond] > 0) {
					return false;
				}
				break;
			}
			case 3: {
				if (targetX != stages[stageIdx].conditionX1[cond]) {
					return false;
				}
				if (targetY != stages[stageIdx].conditionY1[cond]) {
					return false;
				}
				break;
			}
			case 2: {
				if (playerX > stages[stageIdx].conditionX2[cond]
						|| playerX < stages[stageIdx].conditionX1[cond]
						|| playerY > stages[stageIdx].conditionY2[cond]
						|| playerY < stages[stageIdx].conditionY1[cond]) {
					return false;
				}
				break;
			}
			}
		}
		return true;
	}

	/**
	 * Runs the active trigger's commands from triggerStep, first stepping past the current one
	 * when advance is true. Commands that wait for input or leave the level return false. Reaching
	 * the end marks a state-0 trigger as -1 so checkTriggers skips it, clears triggerIndex and
	 * returns true. The stage decodes each command's type and up to four arguments.
	 */
	private boolean runScript(int stageIdx, final boolean advance) {
		if (advance) {
			++triggerStep;
		}
		while (triggerStep < stages[stageIdx].scripts[triggerIndex].length) {
			byte command = stages[stageIdx].scripts[triggerIndex][triggerStep];
			byte arg1 = (byte) stages[stageIdx].commandArg1(command);
			byte arg2 = (byte) stages[stageIdx].commandArg2(command);
			byte arg3 = (byte) stages[stageIdx].commandArg3(command);
			byte arg4 = (byte) stages[stageIdx].commandArg4(command);
			// Message pages start from 0 for each new command.
			partySlot = 0;
			switch (stages[stageIdx].commandType(command)) {
			case 1: {
				// The end command of level 6 returns to the main menu instead of loading a level.
				if (levelIndex == 6) {
					openMainMenu();
					return false;
				}
				moveCount = -5;
				autoSaving = 1;
				repaintAndWait(300);
				// The autosave stores level + 101; loadGame takes it modulo 100, so play resumes
				// at the start of the next level without saved map state.
				saveGame((byte) (levelIndex + 101));
				autoSaving = 0;
				fadeSteps = 1;
				while (fadeSteps <= 4) {
					repaintAndWait(100);
					++fadeSteps;
				}
				fadeSteps = 0;
				screenId = SCREEN_LOADING;
				fadeSteps = 4;
				while (fadeSteps >= 0) {
					repaintAndWait(100);
					--fadeSteps;
				}
				try {
					loadLevel(levelIndex + 1);
				} catch (IOException exception) {
					screenId = SCREEN_ERROR;
				}
				repaint();
				return false;
			}
			case 2: {
				triggerFlags[arg1] = (arg2 != 0);
				break;
			}
			case 3: {
				moveCount = -5;
				int oldStage = stageIndex;
				// Moves to stage arg1 at (arg2, arg3) facing arg4 and re-caches sprites; entry
				// triggers are checked only when the stage actually changed.
				stageIndex = arg1;
				GameCanvas.playerX = arg2;
				GameCanvas.lastPlayerX = arg2;
				GameCanvas.playerY = arg3;
				GameCanvas.lastPlayerY = arg3;
				GameCanvas.playerFacing = arg4;
				stageEntered = true;
				freeUnusedTiles(stageIndex);
				// An x outside 0 to 126 sets a fixed view for stages 1 and 2 instead of centring
				// on the player.
				if (playerX >= 0 && playerX < 127) {
					stages[stageIndex].offsetX = playerX;
					stages[stageIndex].offsetY = playerY;
				} else if (stageIndex == 1) {
					stages[1].offsetX = 3;
					stages[1].offsetY = 4;
				} else if (stageIndex == 2) {
					stages[2].offsetY = 5;
					stages[2].offsetX = 5;
				}
				triggerIndex = -1;
				if (oldStage != stageIndex) {
					checkTriggers();
				}
				repaintAndWait(FRAME_DELAY);
				stageEntered = false;
				return true;
			}
			case 4: {
				repaintAndWait(FRAME_DELAY);
				// Walks the player to (arg1, arg2), horizontally first, one tile per two frames
				// with the step pose between. (arg1 - playerX) / |arg1 - playerX| is the unit step
				// of ±1.
				while (playerX != arg1) {
					GameCanvas.playerFacing = ((playerX > arg1) ? (byte) 1
							: 5);
					GameCanvas.playerX = (byte) (playerX + (arg1 - playerX)
							/ Math.abs(arg1 - playerX));
					stages[stageIdx].offsetX = playerX;
					stages[stageIdx].offsetY = playerY;
					repaintAndWait(FRAME_DELAY);
					GameCanvas.playerFacing = ((GameCanvas.playerFacing == 1) ? (byte) 0
							: 4);
					lastPlayerX = playerX;
					repaintAndWait(FRAME_DELAY);
				}
				while (playerY != arg2) {
					GameCanvas.playerFacing = ((playerY > arg2) ? (byte) 3
							: 7);
					GameCanvas.playerY = (byte) (playerY + (arg2 - playerY)
							/ Math.abs(arg2 - playerY));
					stages[stageIdx].offsetX = playerX;
					stages[stageIdx].offsetY = playerY;
					repaintAndWait(FRAME_DELAY);
					GameCanvas.playerFacing = ((GameCanvas.playerFacing == 3) ? (byte) 2
							: 6);
					lastPlayerY = playerY;
					repaintAndWait(FRAME_DELAY);
				}
				break;
			}
			case 5: {
				// Pans the view one tile per frame until its offset reaches (arg1, arg2).
				while (stages[stageIdx].offsetX > arg1) {
					--stages[stageIdx].offsetX;
					repaintAndWait(FRAME_DELAY);
				}
				while (stages[stageIdx].offsetX < arg1) {
					++stages[stageIdx].offsetX;
					repaintAndWait(FRAME_DELAY);
				}
				while (stages[stageIdx].offsetY > arg2) {
					--stages[stageIdx].offsetY;
					repaintAndWait(FRAME_DELAY);
				}
				while (stages[stageIdx].offsetY < arg2) {
					++stages[stageIdx].offsetY;
					repaintAndWait(FRAME_DELAY);
				}
				break;
			}
			case 7:
			case 6:
			case 8: {
				// Messages and pauses stop the script here; handleFieldKey resumes it with
				// runScript(stageIndex, true).
				GameCanvas.partySlot = 0;
				repaintAndWait(FRAME_DELAY);
				return false;
			}
			case 9: {
				stages[stageIdx].tiles[arg1][arg2] = arg3;
				repaintAndWait(FRAME_DELAY);
				break;
			}
			case 10: {
				stages[stageIdx].setSprite(arg1, arg2);
				GameCanvas.cachedStage = -1;
				repaintAndWait(FRAME_DELAY);
				break;
			}
			case 11: {
				stages[stageIdx].setActive(arg1, arg2);
				GameCanvas.cachedStage = -1;
				repaintAndWait(FRAME_DELAY);
				break;
			}
			case 12: {
				// Values from 40 up give money instead of an item
				if (arg1 >= 40) {
					// arg1 45 gives 50 coins.
					money += (arg1 - 40) * 10;
					break;
				}
				if (itemCounts[arg1] < 99) {
					itemCounts[arg1] = (byte) (itemCounts[arg1] + 1);
					break;
				}
				break;
			}
			case 13: {
				startBattle(arg1, arg2);
				break;
			}
			case 14: {
				screenState = STATE_SHOP;
				// The category travels in menuCursor to handleShopKey and drawItemList.
				menuCursor = arg1;
				listCursor = 0;
				return false;
			}
			case 15: {
				// Ends the script without the end-of-script marking, so its trigger stays able to
				// fire.
				triggerIndex = -1;
				return false;
			}
			case 17: {
				// 99 raises member 1 to member 0's level and sets its experience to that level's
				// threshold; other values add arg2 to stats[arg1].
				if (arg1 == 99) {
					while (stats[10] < stats[0]) {
						levelUpChar((byte) 1);
					}
					stats[31] = expThreshold[stats[10]];
					break;
				}
				stats[arg1] += arg2;
				break;
			}
			case 18: {
				GameCanvas.playerFacing = arg1;
				break;
			}
			case 19: {
				// Task text uses the same packed start and inclusive end as dialogue text.
				GameCanvas.taskName = stages[stageIdx].text.substring(
						stages[stageIdx].textRanges[arg1] >>> 16,
						(stages[stageIdx].textRanges[arg1] & 0xFFFF) + 1);
				break;
			}
			case 20: {
				unlocked[arg1] = 1;
				break;
			}
			case 21: {
				partyCount = arg1;
				break;
			}
			}
			++triggerStep;
		}
		// Only state-0 triggers become -1; other non-negative states keep the trigger active.
		if (stages[stageIdx].triggerStates[triggerIndex] == 0) {
			stages[stageIdx].triggerStates[triggerIndex] = -1;
		}
		triggerIndex = -1;
		return true;
	}

	/**
	 * Replaces the save store with up to three records: a 167-byte record 1, the task name as UTF
	 * in record 2, and for in-level saves (savedLevel < 100) every stage's tiles, cells and
	 * trigger states in record 3. Shorts are split into a hundreds byte and a remainder byte, so
	 * 1234 is stored as 12 and 34. Record 1 offsets: 0 level, 1 stage, 2-3 position, 4 party size,
	 * 5 task byte length, 6-7 money, 8-47 stats 0-19, 48-51 experience, 52-82 item counts 1-31,
	 * 83-88 equipment, 89-102 unlocked, 103-166 flags.
	 */
	private boolean saveGame(final byte savedLevel) {
		try {
			// A new store numbers records from 1, which matches the fixed ids loadGame reads.
			RecordStore.deleteRecordStore("xzcSave");
		} catch (RecordStoreException ex2) {
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("xzcSave", true);

			byte[] record = new byte[167];
			record[0] = savedLevel;
			record[1] = stageIndex;
			record[2] = playerX;
			record[3] = playerY;
			record[4] = partyCount;
			record[5] = (byte) taskName.getBytes().length;
			record[6] = (byte) (money / 100);
			record[7] = (byte) (money % 100);
			for (int i = 0; i < 20; ++i) {
				record[8 + i * 2] = (byte) (stats[i] / 100);
				record[8 + i * 2 + 1] = (byte) (stats[i] % 100);
			}
			record[48] = (byte) (stats[30] / 100);
			record[48 + 1] = (byte) (stats[30] % 100);
			record[50] = (byte) (stats[31] / 100);
			record[50 + 1] = (byte) (stats[31] % 100);
			for (int i = 1; i < 32; ++i) {
				record[51 + i] = itemCounts[i];
			}
			for (int i = 0; i < 6; ++i) {
				record[83 + i] = equipped[i];
			}
			for (int i = 0; i < 14; ++i) {
				record[89 + i] = unlocked[i];
			}
			for (int i = 0; i < 64; ++i) {
				record[103 + i] = (byte) (triggerFlags[i] ? 1 : 0);
			}
			store.addRecord(record, 0, record.length);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(os);
			data.writeUTF(GameCanvas.taskName);
			byte[] bytes = os.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			// Map state is only kept when saving inside a stage
			if (savedLevel < 100) {
				os.reset();
				for (int i = 0; i < stageCount; ++i) {
					for (byte x = 0; x < stages[i].width; ++x) {
						for (byte y = 0; y < stages[i].height; ++y) {
							data.writeByte(stages[i].tiles[x][y]);
						}
					}
					for (int j = 0, l = stages[i].cells.length; j < l; ++j) {
						data.write(stages[i].cells[j]);
					}
					data.write(stages[i].triggerStates);
				}
				byte[] mapData = os.toByteArray();
				store.addRecord(mapData, 0, mapData.length);
			}
			return true;
		} catch (RecordStoreException ex) {
		} catch (IOException ex3) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex4) {
			}
		}
		// A save that stopped partway is no save
		try {
			RecordStore.deleteRecordStore("xzcSave");
		} catch (RecordStoreException ex5) {
		}
		return false;
	}

	/**
	 * Reads what saveGame wrote. loadLevel rebuilds level record[0] modulo 100. An in-level save
	 * then restores the stage, position, all 64 flags and record 3's map state. An autosave keeps
	 * the new level's start position and only flags 0-9. HP and MP are refilled to maximum. On
	 * failure the error screen shows and the pending key is dropped.
	 */
	private void loadGame() {
		if (hasSave("xzcSave")) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("xzcSave", false);
				byte[] record = store.getRecord(1);
				loadLevel(record[0] % 100);
				if (record[0] < 100) {
					stageIndex = record[1];
					GameCanvas.playerX = record[2];
					GameCanvas.playerY = record[3];
					for (int i = 0; i < 64; ++i) {
						triggerFlags[i] = (record[103 + i] == 1);
					}
				} else {
					for (int i = 0; i < 10; ++i) {
						triggerFlags[i] = (record[103 + i] == 1);
					}
				}
				GameCanvas.partyCount = record[4];
				money = (short) (record[6] * 100 + record[7]);
				for (int i = 0; i < 20; ++i) {
					stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i
							* 2 + 1]);
				}
				GameCanvas.stats[30] = (short) (record[48] * 100 + record[49]);
				GameCanvas.stats[31] = (short) (record[50] * 100 + record[51]);
				GameCanvas.stats[2] = GameCanvas.stats[1];
				GameCanvas.stats[4] = GameCanvas.stats[3];
				GameCanvas.stats[12] = GameCanvas.stats[11];
				GameCanvas.stats[14] = GameCanvas.stats[13];
				for (int i = 1; i < 32; ++i) {
					itemCounts[i] = record[51 + i];
				}
				for (int i = 0; i < 6; ++i) {
					equipped[i] = record[83 + i];
				}
				for (int i = 0; i < 14; ++i) {
					unlocked[i] = record[89 + i];
				}
				byte[] taskData = store.getRecord(2);
				GameCanvas.taskName = new DataInputStream(
						new ByteArrayInputStream(taskData)).readUTF();
				if (record[0] < 100) {
					byte[] stageData = store.getRecord(3);
					ByteArrayInputStream in = new ByteArrayInputStream(stageData);
					DataInputStream data = new DataInputStream(in);
					for (int i = 0; i < stageCount; ++i) {
						for (byte x = 0; x < stages[i].width; ++x) {
							for (byte y = 0; y < stages[i].height; ++y) {
								stages[i].tiles[x][y] = data.readByte();
							}
						}
						// Each cell byte holds the sprite id and an active bit
						for (int j = 0, l = stages[i].cells.length; j < l; ++j) {
							int cell = data.read() & 0xFF;
							stages[i].setSprite(j, cell >> 1);
							stages[i].setActive(j, cell & 1);
						}
						data.read(stages[i].triggerStates);
					}
				}
				lastPlayerX = playerX;
				lastPlayerY = playerY;
				// After loading the player faces right.
				playerFacing = 4;
				stages[stageIndex].offsetX = playerX;
				stages[stageIndex].offsetY = playerY;
				freeUnusedTiles(stageIndex);
			} catch (IOException ex) {
				screenId = SCREEN_ERROR;
				repaint();
				if (keyTaken) {
					lastKey = -1000;
				}
			} catch (RecordStoreException ex2) {
				screenId = SCREEN_ERROR;
				repaint();
				if (keyTaken) {
					lastKey = -1000;
				}
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException ex3) {
				}
			}
		}
	}

	/**
	 * Opens a file from the game's HTTP server. Connection and permission failures both end as
	 * IOException, so loadLevel's callers handle them alike. The connection is closed once the
	 * stream is open, and only the stream is returned.
	 */
	private static InputStream fetchRemote(final String fileName)
			throws IOException {
		HttpConnection http = null;
		InputStream in = null;
		try {
			http = (HttpConnection) Connector
					.open("http://wap.example/rpg/" + fileName);
			in = http.openInputStream();
		} catch (IOException exception) {
		} catch (SecurityException ex) {
		}
		if (http != null) {
			try {
				http.close();
				http = null;
			} catch (IOException ex2) {
			}
		}
		if (in == null) {
			throw new IOException();
		}
		return in;
	}

	/**
	 * Paints the screen chosen by screenId, then the fade on top of any screen.
	 */
	protected void paint(final Graphics g) {
		g.setFont(textFont);
		switch (screenId) {
		case SCREEN_TITLE: {
			g.setColor(COLOR_WHITE);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(titleImage, 64, 64, 3);
			break;
		}
		case SCREEN_MENU: {
			g.drawImage(titleImage, 0, 0, 20);
			g.drawImage(cursorImage, 5, 58 + 16 * menuIndex, 20);
			break;
		}
		case SCREEN_HELP: {
			drawHelpScreen(g);
			break;
		}
		case SCREEN_ERROR: {
			drawError(g);
			break;
		}
		case SCREEN_LOADING: {
			drawLoading(g);
			break;
		}
		case SCREEN_GAME: {
			paintScene(g);
			break;
		}
		case SCREEN_BATTLE: {
			// Between key presses in battle, run clears battleView so only the command icon is
			// redrawn and blinks.
			if (battleView) {
				paintBattle(g);
				break;
			}
			drawCommandBlink(g, battleCursor);
			break;
		}
		}
		if (fadeSteps > 0) {
			drawFade(g);
		}
	}

	/**
	 * Held keys repeat by acting as fresh presses.
	 */
	protected void keyRepeated(final int keyCode) {
		keyTaken = false;
		lastKey = keyCode;
	}

	protected void keyPressed(final int keyCode) {
		// The flag is cleared before the key is stored: cleared after, it could undo the game
		// thread's mark that it has taken the key, and the key would be handled twice.
		keyTaken = false;
		lastKey = keyCode;
	}

	/**
	 * The key is cleared only once the game thread has taken it, so a key pressed and released
	 * before the thread looks is still handled once.
	 */
	protected void keyReleased(final int keyCode) {
		if (keyTaken) {
			lastKey = -1000;
		}
	}

	/**
	 * Handles one key for the current screen on the game thread and returns false when there was
	 * nothing to do. keyTaken is set first, and keyPressed clears it on a newer press. If it is
	 * still set after handling and the 200 ms repaint, the key is consumed; otherwise the new key
	 * waits for the next loop. The no-key value passes only while stageEntered is set, so entry
	 * triggers run once without input.
	 */
	private boolean processKey(final int key) {
		keyTaken = true;
		if (key == -1000 && !stageEntered) {
			return false;
		}
		// Any key brings back the full battle picture.
		battleView = true;
		int key2;
		if (key == -1000 || key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) {
			key2 = key;
		} else {
			key2 = getGameAction(key);
			// Keys 3, 1, 9 and 7 also act as directions
			if (key == KEY_NUM3) {
				key2 = UP;
			} else if (key == KEY_NUM1) {
				key2 = LEFT;
			} else if (key == KEY_NUM9) {
				key2 = RIGHT;
			} else if (key == KEY_NUM7) {
				key2 = DOWN;
			}
		}
		switch (screenId) {
		case SCREEN_GAME: {
			dispatchKey(key2);
			break;
		}
		case SCREEN_BATTLE: {
			handleBattleCommand(key2);
			break;
		}
		case SCREEN_MENU: {
			switch (key2) {
			case UP: {
				if (menuIndex > 0) {
					--menuIndex;
				}
				// The continue entry is skipped when no save store exists.
				if (menuIndex == 1 && !hasSave("xzcSave")) {
					--menuIndex;
				}
				break;
			}
			case DOWN: {
				if (menuIndex < 3) {
					++menuIndex;
				}
				if (menuIndex == 1 && !hasSave("xzcSave")) {
					++menuIndex;
				}
				break;
			}
			case KEY_SOFT_LEFT:
			case FIRE: {
				switch (menuIndex) {
				case 0: {
					titleImage = null;
					cursorImage = null;
					startNewGame();
					break;
				}
				case 1: {
					titleImage = null;
					cursorImage = null;
					loadGame();
					break;
				}
				case 2: {
					screenId = SCREEN_HELP;
					setMenu(0, GameCanvas.helpTabs, null);
					helpLines = wrapText(GameCanvas.helpTexts[0], 110, textFont,
							'\n');
					break;
				}
				case 3: {
					if (soundOn) {
						bgmPlayer.stop();
					}
					bgmPlayer.release();
					MainMidlet.instance.notifyDestroyed();
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case SCREEN_TITLE: {
			openMainMenu();
			break;
		}
		case SCREEN_HELP: {
			switch (key2) {
			case UP: {
				if (listCursor > 0) {
					--listCursor;
					break;
				}
				break;
			}
			case DOWN: {
				if (listCursor < helpLines.length - 5) {
					++listCursor;
					break;
				}
				break;
			}
			case KEY_SOFT_RIGHT: {
				screenId = SCREEN_MENU;
				helpLines = null;
				break;
			}
			default: {
				if (moveMenuCursor(key2)) {
					listCursor = 0;
					helpLines = wrapText(GameCanvas.helpTexts[menuSelected],
							110, textFont, '\n');
					break;
				}
				break;
			}
			}
			break;
		}
		case SCREEN_ERROR: {
			if (key2 == KEY_SOFT_RIGHT) {
				openMainMenu();
				break;
			}
			break;
		}
		}
		repaintAndWait(FRAME_DELAY);
		if (keyTaken) {
			lastKey = -1000;
		}
		return true;
	}

	/**
	 * The first call loads sprites, waits on the title, starts the music and loops forever over
	 * processKey. Later calls, started by loadLevel, only animate the loading screen every 500 ms
	 * until it closes.
	 */
	public void run() {
		try {
			// Later threads only animate the loading screen
			if (threadStarted) {
				while (screenId == SCREEN_LOADING) {
					repaint();
					blinkToggle = !blinkToggle;
					Thread.sleep(500L);
				}
				return;
			}
			threadStarted = true;
			loadSprites();
			// Waits up to 3 s (30 × 100 ms) for a key on the title, then injects KEY_NUM5 so the
			// title moves on by itself.
			while (lastKey == -1000 && startupTicks < 30) {
				++startupTicks;
				Thread.sleep(100L);
				if (startupTicks == 30) {
					lastKey = KEY_NUM5;
				}
			}
			bgmPlayer = new Sound(MainMidlet.musicData, 1);
			if (soundOn) {
				bgmPlayer.play(0);
			}
			while (true) {
				// processKey already paced itself with repaintAndWait, so the loop goes straight
				// on.
				if (processKey(lastKey)) {
					continue;
				}
				if (screenId != SCREEN_BATTLE) {
					// Outside battle, music that has stopped is restarted.
					if (soundOn && bgmPlayer != null
							&& bgmPlayer.getState() == Sound.SOUND_STOPPED) {
						bgmPlayer.play(0);
					}
					Thread.sleep(100L);
				} else {
					// While a turn animates the loop just repeats. In the command phase it
					// repaints every 300 ms and then switches to blink-only painting.
					if (battlePhase != 0) {
						continue;
					}
					repaintAndWait(300);
					battleView = false;
				}
			}
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Paints synchronously, then sleeps the rest of n ms so each animation step lasts at least n:
	 * a 30 ms paint with n = 200 sleeps 170.
	 */
	private void repaintAndWait(final int n) {
		long millis = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		long n2 = System.currentTimeMillis() - millis;
		if (n2 < n) {
			try {
				Thread.sleep(n - n2);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Returns 0 to bound - 1 by clearing the sign bit before the remainder; bound must be
	 * positive, since 0 throws ArithmeticException.
	 */
	private static int randomInt(final int bound) {
		return (random.nextInt() >>> 1) % bound;
	}

	private static boolean hasSave(final String saveName) {
		// listRecordStores returns null when the MIDlet owns no stores.
		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			for (byte i = 0; i < stores.length; ++i) {
				if (stores[i].equals(saveName)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns null when the image can't be read.
	 */
	private static Image loadImage(final String path) {
		try {
			return Image.createImage(path);
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Splits str into lines at delimiter and wherever the next character would push a line past
	 * maxWidth pixels. Each delimiter ends a line and is dropped, so a leading or doubled
	 * delimiter gives an empty line, and the text after the last break becomes the final line.
	 */
	private static String[] wrapText(final String str, final int maxWidth,
			final Font font, final char delimiter) {
		int length = str.length();
		Vector lines = new Vector();
		int pos = 0;
		while (pos < length) {
			if (str.charAt(pos) == delimiter) {
				lines.addElement("");
				pos++;
				continue;
			}
			boolean found = false;
			for (int width = 1; pos + width < length; ++width) {
				if (str.charAt(pos + width) == delimiter) {
					lines.addElement(str.substring(pos, pos + width));
					pos += width + 1;
					found = true;
					break;
				}

				// Measures the characters from pos to pos + width inclusive, that is, the line
				// with the next character added.
				if (font.charsWidth(str.toCharArray(), pos, width + 1) > maxWidth) {
					lines.addElement(str.substring(pos, pos + width));
					pos += width;
					found = true;
					break;
				}
			}
			if (!found) {
				lines.addElement(str.substring(pos));
				break;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = (String) lines.elementAt(i);
		}
		return result;
	}

	/**
	 * Lays out a tab bar across 122 px as if every item were as wide as the first, and selects tab
	 * 0. Four 24 px items leave (122 - 96) / 5 = 5 px gaps, so tabs start at 8 and repeat every
	 * 29.
	 */
	private static void setMenu(final int type, final String[] items,
			final int[] icons) {
		menuMode = type;
		menuItems = items;
		menuIcons = icons;
		menuSelected = 0;
		int itemWidth = textFont.stringWidth(items[0]);
		int startX = (122 - itemWidth * items.length)
				/ (items.length + 1);
		menuSpacing = startX + itemWidth;
		menuStartX = startX + 3;
	}

	private static void drawMenuBar(final Graphics g) {
		drawPanel(g, 0, 0, 127, 127, true);
		g.setColor(COLOR_BORDER);
		g.drawLine(2, 21, 125, 21);
		for (int i = 0; i < menuItems.length; ++i) {
			// Mode 0 draws text tabs with the selected one raised 1 px; another mode draws icons
			// and shows only the selected tab as text.
			if (menuMode == 0) {
				int textY;
				int color;
				if (menuSelected == i) {
					textY = 5;
					color = COLOR_HIGHLIGHT;
				} else {
					textY = 6;
					color = COLOR_TEXT;
				}
				g.setColor(color);
				g.drawString(menuItems[i], menuStartX + i * menuSpacing, textY,
						20);
			} else if (menuSelected == i) {
				g.drawString(menuItems[i], menuStartX + i * menuSpacing, 6, 20);
			} else {
				uiSprites.drawFrame(g, menuIcons[i], menuStartX + i
						* menuSpacing, 5);
			}
		}
	}

	/**
	 * Returns true only when the tab really changed, so callers reload content only then.
	 */
	private static boolean moveMenuCursor(final int key) {
		if (key == LEFT && menuSelected > 0) {
			--menuSelected;
			return true;
		}
		if (key == RIGHT && menuSelected < menuItems.length - 1) {
			++menuSelected;
			return true;
		}
		return false;
	}
}
