/*
 * Runs the in-game layer of the game. It loads the UI pictures and the item, enemy and task
 * tables. It places the hero when a scene starts and draws the playfield overlays. It also drives
 * the character menu, pause menu, shop, offer and revive screens. The static busy value picks the
 * mode, and both paint and handleKeyPressed switch on it, so a mode change made in a key handler
 * shows on the next frame. Within a mode, menuState, pageCursor and discardCount are reused with
 * page-specific meanings. The constructor runs first, then initialize, then update on each scene
 * entry; releaseArrays undoes initialize.
 */
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;
import engine.core.data.table.PlayerStats;
import engine.core.data.table.SlotBoard;
import engine.core.data.table.DataTable;
import engine.core.data.table.BoardUtils;
import engine.util.io.DataReader;
import engine.core.sprite.LootTables;
import engine.core.sprite.Actor;
import engine.cache.ResourceCache;
import javax.microedition.lcdui.Graphics;
import engine.ui.text.TextRenderer;
import game.engine.Camera;

/**
 * Holds the state of every in-game screen in one object. The static busy field picks what paint
 * draws and where keys go: 0 gameplay, 1 character menu, 2 pause menu, 3 exit transition, 4 shop,
 * 5 revive screen. The offer screen works apart from busy. setState moves GameCanvas.state to 4,
 * and drawMenu and handleKey4 then serve that screen until resetState moves it back to 3.
 */
public class InventoryPanel {
  // =========================================================================
  //  常量 — 宫格 / 槽位
  // =========================================================================
  static final byte maxCols = 16;
  static final byte MAX_PAGES = 24;
  static final byte MAX_ITEMS = 10;
  static final byte PAGE_SIZE = 2;

  // =========================================================================
  //  常量 — 颜色
  // =========================================================================
  static final int[] COLORS = {0xFFFFFF, 0xFF0000, 0xF4FE4E};

  // =========================================================================
  //  常量 — 数值
  // =========================================================================
  static final byte KEY_CODE_13 = 13;
  static final byte tileMargin = 13;
  static final short ICON_SIZE2 = 13;
  static final short tileSize = 14;
  static final short KEY_CODE_17 = 17;
  static final short ROW_HEIGHT = 18;
  static final short KEY_CODE_19 = 19;

  // =========================================================================
  //  常量 — 资源 ID
  // =========================================================================
  static final byte BASE_ID = 100;
  /**
   * BASE_ID above and these ids are handed to ResourceCache.register in initialize, each paired
   * with a slot number from 0 to 21. Id 100 is also drawn as the portrait on the stats page. Ids
   * 100, 107, 108 and 109 are placed as actors on the revive screen, so they must stay registered
   * for that screen to show them.
   */
  static final byte ID_101 = 101;
  static final byte ID_102 = 102;
  static final byte ID_103 = 103;
  static final byte ID_104 = 104;
  static final byte ID_105 = 105;
  static final byte ID_106 = 106;
  static final byte ID_107 = 107;
  static final byte ID_108 = 108;
  static final byte ID_109 = 109;
  static final byte ID_110 = 110;
  static final byte ID_111 = 111;
  static final byte ID_112 = 112;
  static final byte ID_113 = 113;
  static final byte ID_114 = 114;
  static final byte ID_115 = 115;
  static final byte ID_116 = 116;
  static final byte ID_117 = 117;
  static final byte ID_118 = 118;
  static final byte ID_119 = 119;
  static final byte ID_120 = 120;
  static final byte ID_121 = 121;
  static final byte ID_122 = 122;
  static final short ID_201 = 201;
  static final short ID_202 = 202;
  static final short ID_203 = 203;
  static final short ID_204 = 204;
  static final short ID_205 = 205;
  static final short ID_206 = 206;
  static final short ID_207 = 207;
  static final short ID_208 = 208;
  static final short ID_209 = 209;
  static final short ID_210 = 210;
  static final short ID_211 = 211;
  static final short ID_212 = 212;
  static final short ID_214 = 214;
  static final short ID_215 = 215;
  static final short ID_216 = 216;
  static final short ID_217 = 217;
  static final short ID_218 = 218;
  static final short ID_219 = 219;
  static final short ID_220 = 220;
  static final short ID_221 = 221;
  static final short ID_222 = 222;
  static final short ID_223 = 223;
  static final short ID_224 = 224;
  static final short ID_225 = 225;
  static final short ID_226 = 226;
  static final short ID_227 = 227;
  static final short ID_228 = 228;
  static final short ID_1 = 1;

  // =========================================================================
  //  常量 — 字符串
  // =========================================================================
  static final String DEFAULT_TEXT = "abc";
  static final String ZERO_TEXT = "000";

  static final byte BUTTON_COUNT = 3;
  /**
   * Chooses the transition look: 0 for the grid of squares, 1 for the vertical wipe. update sets
   * it to 0 or 1 at random before startTransition. Both the entrance animation and the exit
   * animation read it, so one scene's exit matches its entrance.
   */
  private byte transitionStyle = 1;
  /**
   * 标题 "麻辣西游"
   */
  static final String TITLE_TEXT = "\u9ebb\u8fa3\u897f\u6e38";

  static final String DATA_PATH = "/mlxy.dat";

  public static final String MODEL_NAME = "N73";
  public static final String GAME_CODE = "mlxy";
  public static final boolean ENABLE_LOG = true;
  static final boolean USE_CACHE = true;
  static final boolean SKIP_INTRO = false;
  static final boolean DEBUG_MODE = false;
  static final boolean ENABLE_SOUND = false;
  static final boolean SHOW_GRID = false;
  static final boolean IS_ACTIVE = false;

  // =========================================================================
  //  常量 — 尺寸与数量
  // =========================================================================
  static final byte CURSOR_HOME = 0;
  static final byte FLAG_OFF = 0;
  static final byte MODE_FOUR = 4;
  static final byte OPTION_COUNT = 5;
  static final byte BAG_CAPACITY = 100;
  static final byte ITEM_LIMIT = 30;
  static final byte PANEL_WIDTH = 80;
  static final byte ITEM_SIZE = 30;
  static final byte SLOT_SIZE = 20;
  static final byte HEADER_HEIGHT = 40;

  /**
   * Horizontal offset of the scrolling notice on pause-menu page 6. drawPage moves it by one pixel
   * per frame in the direction set by scrollPhase.
   */
  int textOffset = 0;
  byte lineIndex = 0;
  int scrollTimer = 0;

  /**
   * The canvas that owns this panel. The constructor stores the same reference in gameCanvas, and
   * the code below uses both names for it.
   */
  GameCanvas game;

  /**
   * A 50-by-50 box centred on the screen, set in initialize and passed to gameEngine.applyOffsets
   * every gameplay frame. On a 240 by 320 screen it starts at (95, 135), since (240 - 50) / 2 = 95
   * and (320 - 50) / 2 = 135.
   */
  public short viewX;
  public short viewY;
  public short viewWidth;
  public short viewHeight;

  /**
   * Next topBar slot that addParticle writes. It wraps to 0 at topBar.getCount(), so once every
   * slot is in use the oldest effect is overwritten first.
   */
  private byte nextParticleSlot = 0;
  /**
   * While true, the playfield is covered in black after the button bar is drawn. topBar effects,
   * the guide arrow, the HUD and the menus are drawn later and still appear on top. addParticle
   * places nothing while it is set.
   */
  public boolean blackout = false;
  /**
   * Scene id, scene condition and entry door that update uses to place the scene and the hero.
   * They are static, so values set before a scene switch are still there when update runs.
   * refreshLocks rewrites mapFlag from task progress just before the scene is placed.
   */
  public static byte mapId = 0;
  public static byte mapFlag = 0;
  public static byte doorId = 0;
  /**
   * The 47 UI pictures UI_0 to UI_46, addressed by index everywhere. For instance 20 is the
   * 8-pixel digit strip, 21 the 14-pixel item icon atlas, 27 the 16-pixel skill atlas, 19 the
   * 13-pixel label strip, 25 the slot frame and 9 the cursor arrow.
   */
  public Image[] images;

  /**
   * Number of tabs last drawn by drawOptionSelector. handleSelectKey wraps optionIndex with it, so
   * it stays 0 until the tab row has been painted once.
   */
  private byte optionCount = 0;
  /**
   * Index of the character-menu page: 0 stats, 1 inventory and equipment, 2 skills, 3 quest, 4
   * auto-recovery settings. drawScreen draws by it and dispatchKey routes keys by it.
   */
  private byte optionIndex = 0;
  /**
   * When true, keys move between tabs through handleSelectKey and the page cursors are not drawn.
   * When false, keys go to the page's own handler. openCharacterMenu sets it, so a newly opened
   * menu starts on the tab row.
   */
  private boolean cursorHidden = false;
  private int softKeyColor = 0;
  /**
   * The player's bag, created in initialize with capacity 100 and 6. The field player refers to
   * the same object; the character menu pages use one name and the shop the other.
   */
  PlayerStats controller;
  /**
   * Goods for the shop. It only exists between loadGoods and unloadGoods, and drawShop and
   * handleShopKey read it without a null check.
   */
  SlotBoard board;

  /**
   * Step of the shop screen: 0 choosing the buy or sell side, 1 browsing goods, 2 browsing the
   * bag, 3 and 4 buy confirmation for single or stacked goods, 5 and 6 the same for selling, 7 buy
   * result, 8 sell result.
   */
  private byte shopState = 0;
  /**
   * Shop cursor whose meaning follows shopState. It is the chosen side in step 0, the focused
   * number or button in the confirmations, and the message index in the result steps.
   */
  private byte shopCursor = 0;
  /**
   * busy value to restore when the shop closes, captured by loadGoods before it switches busy to
   * 4.
   */
  private byte savedScreen = 0;
  private byte shopQuantity = 0;
  /**
   * Sub-state of the current screen. Every character-menu page and the pause menu reuse it with
   * different meanings. handleSelectKey resets it to 0 whenever a page is entered.
   */
  private byte menuState = 0;
  /**
   * General cursor for the current sub-state. It can mark an equipment slot, an option row, a
   * button or a quick slot, or give the index of the message a result box shows.
   */
  private byte pageCursor = 0;
  /**
   * Discard quantity in the bag dialogs. On the skills page it holds the selected row instead: 0
   * for the active skills, 1 for the passive ones.
   */
  private byte discardCount = 0;
  /**
   * Selected skill column on the skills page, from 0 to 3. The passive skill in the same column
   * has track selectedIndex + 4.
   */
  private byte selectedIndex = 0;

  /**
   * Ten floating-number rows of five shorts each: value, digit count, x, y and age. floatingTexts
   * is the same array, so clearing one clears the other. A row is live while its age is non-zero.
   */
  public short[][] slotGrid;
  public byte floatingIndex = 0;
  /**
   * panelBar slot whose small gauge is shown at the top right; -1 means none. drawPopups counts
   * the showing frames in lastHitTimer and clears the slot after 31 frames, or at once when the
   * slot has been removed.
   */
  public byte lastHitSlot = 0;
  public byte spriteOffset = 0;
  /**
   * Ten world drops of four shorts each: item id, x, y and age in frames. The id is positive for
   * an item, negative for that much gold, and 0 for an empty row. drawDrops consumes them.
   */
  public short[][] drops;
  public byte nextDropSlot = 0;
  /**
   * Enemy table loaded from /xy_enemy.dat and read through findEnemyRow and the getEnemy and
   * getDrop accessors.
   */
  DataTable dataTable;

  /**
   * Scrolling message state. messageType picks the text: 0 item gained, 1 gold gained, 2 gold
   * lost, 3 bag full, 4 not enough energy. messageValue is the item id or the amount, and messageX
   * is where the text currently starts.
   */
  private boolean messageActive;
  private byte pageIndex = 0;

  private int messageValue = 0;
  private int messageX = 0;

  /**
   * When showBossBar is set and bossSlot is not -1, drawPopups shows a wide gauge for that
   * panelBar slot near the bottom of the screen.
   */
  public boolean showBossBar = false;
  public byte bossSlot = -1;
  /**
   * Set before initialize to start a new game. initialize then resets the scene ids to 0 and loads
   * and queues the GameHelp script.
   */
  public static boolean helpPending = false;
  /**
   * Passed to gameEngine.applyOffsets on every gameplay frame, together with the view box.
   */
  public static byte cameraTargetKind = 0;
  public static byte cameraTargetIndex = 0;
  /**
   * Whether door or talk slots 0 to 5 are active in this scene. refreshLocks sets them, and
   * showLockDialog runs a slot's scripts only while its flag is true.
   */
  public boolean lockSlot0Active = false;
  public boolean lockSlot1Active = false;
  public boolean lockSlot2Active = false;
  public boolean lockSlot3Active = false;
  public boolean lockSlot4Active = false;
  public boolean lockSlot5Active = false;

  /**
   * Five pairs of script names for those slots. showLockDialog loads [slot][0] and queues
   * [slot][1]. refreshLocks fills rows 0 to 2.
   */
  public String[][] lockInfo;
  private byte hoverSlot = 0;

  /**
   * Set when the revive animation finishes. The next update then reloads the task tables and the
   * saved game before it places the scene.
   */
  public static boolean reloadPending = false;
  /**
   * Frame count for the revive screen, whose steps advance when it is a multiple of 20. clearState
   * and releaseArrays reset it.
   */
  private int frameCounter = 0;
  /**
   * Strip tiled along the loading screen by the three-argument drawBackground. loadTileImage must
   * run before that screen is drawn.
   */
  private Image tileImage = null;
  /**
   * Holds the current guide target. drawGuideArrow draws an arrow toward it while it is active.
   */
  Actor taskGuide;
  /**
   * Three arrow pictures for the guide: 0 vertical, 1 diagonal, 2 horizontal. The other directions
   * use mirrored versions drawn through GameMath.drawImage transforms.
   */
  private Image[] icons = null;

  /**
   * Three 0-or-1 flags for the story talks checked by refreshLocks. A value of 0 still offers the
   * talk on its slot, and 1 clears that slot.
   */
  byte talkStates[];
  byte lastTalk = 0;
  /**
   * Event or offer id used by the offer screen. setState stores it, the dialog engine starts with
   * it, and canBuy checks it.
   */
  byte selectedSlot = 0;
  /**
   * Which message the offer screen shows in state 2, set by canBuy.
   */
  byte resultIndex = 0;
  /**
   * Three saved bytes kept as record 2. [0] is the number of revives left, [1] becomes 1 once
   * event 2 is claimed, and [2] becomes 1 through event 4. All three are zero when no record
   * exists.
   */
  byte itemFlags[] = null; // 商城存档数据

  /**
   * Help topics stored as title and body pairs, listed by drawHelpMenu. The body of entry 4
   * doubles as the default info text on the auto-recovery page.
   */
  static String[][] entries = new String[][] {
      {
          "操作说明", "操作说明：#r向右行走：方向键右或数字键6#r向左行走：方向键左或数字键4#r向上行走：方向键上或数字键2#r向下行走：方向键下或数字键8#r攻击确定：开火键或数字键5#r快捷键设置：数字键1，数字键3，数字键7，数字键9#r数字键0：使用八戒技能#r*号键：使用唐僧技能#r#号键：使用沙僧技能"
      },
      {
          "技能升级",
          "技能升级：#r#t#t游戏中角色拥有4个主动技能和4个辅助技能。每个技能能够升级，升级花费游戏中的金币。主动技能能够设置在快捷栏内。"
      },
      {
          "武器升级",
          "武器升级：#r#t#t角色在游戏中可以拥有很多武器，可以在菜单中更换。每把武器都能够升级，每升一级提升武器攻击力，升级花费游戏中的金币，游戏金币打怪或者任务获得。"
      },
      {
          "师徒技能",
          "师徒技能：#r#t#t唐僧技能：在关卡中有一些阻挡前进锁住的大门，使用唐僧技能就能够打开大门。#r#t#t八戒技能：在关卡中有一些阻挡前进的石头，使用八戒技能就能够把石头铲除。#r#t#t沙僧技能：在陆地关卡中，沙僧技能能够帮助主角过河。在水下关卡中，沙僧技能能够帮助主角快速行走。"
      },

      {
          "其他说明",
          "自动回复：#r#t#t在角色信息栏中选择设置，可以设置角色回血和回蓝的多少，设置完后，角色在游戏中自动恢复。"
      }
  };

  /**
   * Help screen step: 0 shows the topic list, 1 shows the topic at cursorRow.
   */
  private byte helpMenuState = 0;
  private byte subCursor = 0;
  private byte cursorRow = 0;
  /**
   * Revive screen step: 0 places the actors, 1 runs the animation and shows three options, 2 asks
   * about reviving in place.
   */
  private byte reviveStage = 0;
  /**
   * Picture for the current revive animation step. lastAnimStep starts at -1, so the first step
   * always loads one.
   */
  private Image deadImage = null;
  private byte lastAnimStep = -1;
  /**
   * Revive option row, from 0 to 2.
   */
  private byte buttonCursor = 0;

  static byte lastScene = 0;
  public static int globalTick = 0;
  /**
   * Offer-screen state used as a case label in handleKey4.
   */
  static final byte stateIdle = 0;
  static final byte STATE_ONE = 1;
  static final byte STATE_TWO = 2;
  static final byte STATE_THREE = 3;
  private byte startMode;

  /**
   * Whether the entrance mask is still shown. startTransition sets it, and the mask routines clear
   * it once the mask is gone.
   */
  private boolean visible;
  private int fadeStep;
  private int hintTimer;

  /**
   * Loads the loading-bar tile and the two soft-key pictures; the tile is needed before the
   * loading screen draws.
   */
  public void loadTileImage() {
    this.tileImage = GameMath.loadDatImage("load");
    GameCanvas.loadSoftKeys("soft_0", "soft_1");
  }

  public void onHide() {
  }

  /**
   * Loads everything a play session needs, in this order: the item list size, the view box, cached
   * sprite resources, the UI pictures, the goods table and bag, the enemy table, the drop and
   * popup arrays, the task tables, the lock and guide data and the saved shop bytes. A failing
   * load prints its stack trace and the rest still runs, so a failed goods load leaves controller
   * and player unset.
   */
  public void initialize() {
    game.itemList.prepare(20);
    this.viewWidth = this.viewHeight = 50;
    this.viewX = (short) ((GameCanvas.screenWidth - this.viewWidth) / 2);
    this.viewY = (short) ((GameCanvas.screenHeight - this.viewHeight) / 2);
    // 注册缓存资源
    ResourceCache.register(BASE_ID, "swk", 0);
    ResourceCache.register(ID_215, "t00wk1", 1);
    ResourceCache.register(ID_216, "t00wk2", 2);
    ResourceCache.register(ID_217, "t00wk3", 3);
    ResourceCache.register(ID_107, "n00ts", 4);
    ResourceCache.register(ID_108, "n00zbj", 5);
    ResourceCache.register(ID_109, "n00ss", 6);
    ResourceCache.register(ID_206, "t00bj2", 7);
    ResourceCache.register(ID_207, "t00bj3", 8);
    ResourceCache.register(ID_219, "t00ad", 9);
    ResourceCache.register(ID_218, "t00gad", 10);
    ResourceCache.register(ID_220, "wq1", 11);
    ResourceCache.register(ID_221, "wq2", 12);
    ResourceCache.register(ID_222, "wq3", 13);
    ResourceCache.register(ID_223, "wq4", 14);
    ResourceCache.register(ID_224, "wq5", 15);
    ResourceCache.register(ID_225, "wq6", 16);
    ResourceCache.register(ID_226, "wq7", 17);
    ResourceCache.register(ID_227, "wq8", 18);
    ResourceCache.register(ID_201, "t00bz", 19);
    ResourceCache.register(ID_112, "npc3", 20);
    ResourceCache.register(ID_228, "t00sj", 21);

    // Loads UI_0 to UI_46 in index order. Other methods index images up to 46, so the array must
    // hold at least 47 entries.
    this.images = new Image[47];
    for (int i = 0; i < this.images.length; ++i)
      this.images[i] = GameMath.loadDatImage(new StringBuffer().append("UI_")
          .append(i).toString());
    try {
      BoardUtils.load("/goods/xy_goods.dat"); // 初始化物品数据
      // controller and player must be the same bag, because the menu pages use one name and the
      // shop uses the other.
      player = controller = new PlayerStats(BAG_CAPACITY, 6);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // The enemy table is read through a DataReader that is closed once the load has succeeded.
    DataReader reader = new DataReader("/xy_enemy.dat");
    this.dataTable = new DataTable();
    try {
      this.dataTable.load(reader);
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    Object old = null;
    // Both names point at one 10-by-5 array. Popups written through floatingTexts are therefore
    // cleared by clearState, and they lose their rows when releaseArrays nulls the rows of
    // slotGrid.
    this.floatingTexts = this.slotGrid = new short[10][5];
    this.drops = new short[10][4];
    try {
      LootTables.load(52, 5, 1);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // A pending help request starts the game at scene 0, door 0, with the help script loaded and
    // queued.
    if (helpPending) {
      helpPending = false;
      mapId = 0;
      mapFlag = 0;
      doorId = 0;
      game.menuScreen.loadScript("GameHelp");
      game.menuScreen.queueScript("GameHelp");
    }

    this.lockInfo = new String[5][2];
    this.taskGuide = new Actor();
    this.icons = new Image[3];
    this.icons[0] = GameMath.loadDatImage("TaskWay_0");
    this.icons[1] = GameMath.loadDatImage("TaskWay_1");
    this.icons[2] = GameMath.loadDatImage("TaskWay_2");
    // One flag per story talk, all 0 at first, so every talk is offered until its flag is set.
    this.talkStates = new byte[3];

    this.itemFlags = new byte[3];
    // 读取商城存档
    byte[] temp = ItemManager.readRecord((byte) 2, 1);
    // A first byte of -1 is taken to mean nothing is stored yet. In that case the three zeroed
    // defaults stay in place.
    if (temp[0] != -1) {
      this.itemFlags = ItemManager.readRecord((byte) 2, 3);
      System.out.println("读取商城存档");
      for (int i = 0; i < this.itemFlags.length; i++)
        System.out.println("ShopData[" + i + "]:" + this.itemFlags[i]);
    }
  }

  /**
   * Undoes initialize. It drops the references to pictures and arrays, unloads the item, enemy and
   * task tables, resets the bag and the guide, and clears the per-scene flags. It uses controller,
   * dataTable and taskGuide without checks, so initialize must have run first, and it must run
   * again before the panel is reused.
   */
  public void releaseArrays() {
    if (this.images != null) {
      for (int i = 0; i < this.images.length; ++i)
        if (this.images[i] != null)
          this.images[i] = null;
      this.images = null;
    }

    if (this.slotGrid != null) {
      for (int i = 0; i < this.slotGrid.length; ++i)
        if (this.slotGrid[i] != null)
          this.slotGrid[i] = null;
      this.slotGrid = null;
    }

    if (this.drops != null) {
      for (int i = 0; i < this.drops.length; ++i)
        if (this.drops[i] != null)
          this.drops[i] = null;
      this.drops = null;
    }
    if (this.lockInfo != null) {
      for (int i = 0; i < this.lockInfo.length; ++i)
        if (this.lockInfo[i] != null)
          this.lockInfo[i] = null;
      this.lockInfo = null;
    }

    controller.reset();
    BoardUtils.unload();
    this.dataTable.unload();
    LootTables.unload();

    controller.reset();

    this.blackout = false;
    this.optionCount = 0;
    this.optionIndex = 0;
    this.cursorHidden = false;
    this.floatingIndex = 0;
    this.nextDropSlot = 0;
    // 重置解锁标志
    this.lockSlot0Active = false;
    this.lockSlot1Active = false;
    this.lockSlot2Active = false;
    this.lockSlot3Active = false;
    this.lockSlot4Active = false;
    this.lockSlot5Active = false;
    this.showBossBar = false;
    this.bossSlot = -1;
    this.frameCounter = 0;
    this.hoverSlot = 0;
    this.menuState = 0;
    this.taskGuide.reset();
    if (this.icons != null) {
      for (int i = 0; i < this.icons.length; ++i)
        if (this.icons[i] != null)
          this.icons[i] = null;
      this.icons = null;
    }
    this.talkStates = null;
  }

  /**
   * Enters the scene held in mapId. It picks the music, reloads state if a reload is pending, sets
   * the locks and mapFlag, places the scene, and puts the hero at the entry door or at a saved
   * position. Then it refreshes the panel bar and starts an entrance transition. refreshLocks must
   * come before place, because it decides the mapFlag that place receives.
   */
  public void update() {
    this.chooseMusic();
    // 重新载入存档或开始新游戏
    if (reloadPending) {
      game.topBar.clear();
      game.menuScreen.display.reset();
      LootTables.unload();
      try {
        LootTables.load(52, 5, 1);
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Record 1 holds the saved game. A first byte of -1 means there is none, so a new game
      // starts at scene 0 with the help script; otherwise hud.load restores the save.
      byte tempdata[] = ItemManager.readRecord((byte) 1, 1);
      if (tempdata[0] == -1) {
        game.hud.resetForNewGame();
        mapId = 0;
        mapFlag = 0;
        doorId = 0;
        game.menuScreen.loadScript("GameHelp");
        game.menuScreen.queueScript("GameHelp");
      } else
        game.hud.load();

      // The flag is cleared only after the reload, so each revive triggers the reload once.
      reloadPending = false;

    }
    this.refreshLocks();
    // Scenes 19 and 21 to 25 switch the hud into chasing mode. This method only ever sets the
    // flag.
    if ((mapId >= 21 && mapId <= 25) || mapId == 19) {
      game.hud.chasing = true;
    }
    System.out.println("SceneID:" + mapId + " Conditions:" + mapFlag
        + " DoorID:" + doorId);
    game.gameEngine.place(mapId, mapFlag, true);
    placeCharacter(doorId);
    // A saved position overrides the door placement, but only when both coordinates are non-zero.
    // It is used once. With cellSize 16, savedX 320 and savedY 160 centre the camera on cell (20,
    // 10). Both are then zeroed, so later scene entries use the door again.
    if (game.hud.savedX != 0 && game.hud.savedY != 0) {
      game.hud.setPosition(0, game.hud.savedX, game.hud.savedY);
      game.gameEngine.centerOn(
          game.hud.savedX / GameCanvas.cellSize, game.hud.savedY
              / GameCanvas.cellSize, GameCanvas.cellSize);
      game.hud.savedX = 0;
      game.hud.savedY = 0;
    }
    game.panelBar.updateAll();
    // nextInt can be negative, so the remainder is -1, 0 or 1 and abs folds it to 0 or 1. For
    // example, -7 % 2 is -1, which gives style 1.
    this.transitionStyle = (byte) GameMath.abs(GameCanvas.random.nextInt() % 2);
    // startTransition reads transitionStyle, so the style has to be chosen first.
    this.startTransition();

  }

  /**
   * 重置界面状态，不释放已载入的资源
   */
  public void clearState() {
    // Zeroing slotGrid also clears the floating numbers, since floatingTexts is the same array.
    // The drops are emptied too, so no pickup survives the reset.
    this.blackout = false;
    this.optionCount = 0;
    this.optionIndex = 0;
    this.cursorHidden = false;
    this.floatingIndex = 0;
    this.nextDropSlot = 0;
    this.lockSlot0Active = false;
    this.lockSlot1Active = false;
    this.lockSlot2Active = false;
    this.lockSlot3Active = false;
    this.lockSlot4Active = false;
    this.lockSlot5Active = false;
    this.showBossBar = false;
    this.bossSlot = -1;
    this.frameCounter = 0;
    this.hoverSlot = 0;
    this.menuState = 0;
    // The arrays are zeroed in place rather than reallocated, so the references held elsewhere
    // stay valid.
    for (int i = 0; i < slotGrid.length; i++)
      for (int j = 0; j < slotGrid[i].length; j++)
        slotGrid[i][j] = 0;

    for (int i = 0; i < drops.length; i++)
      for (int j = 0; j < drops[i].length; j++)
        drops[i][j] = 0;

    this.cursorRow = 0;
    this.reviveStage = 0;
    this.deadImage = null;
    this.lastAnimStep = -1;
    this.buttonCursor = 0;

    this.messageActive = false;
  }

  // 按场景选择背景音乐
  public void chooseMusic() {
    // Only sets the file name. update calls it first, so the name matches the scene that is about
    // to be placed.
    if (mapId == 2 || mapId == 9 || mapId == 22)
      GameCanvas.midName = "1.mid";
    else if (mapId == 6 || mapId == 13 || mapId == 23)
      GameCanvas.midName = "2.mid";
    else
      GameCanvas.midName = "3.mid";
  }

	// ==================== 常量 ====================

	static final short PANEL_HEIGHT     = 208;

	// ==================== 模块 ====================

	private byte messageType = 0;

	// ==================== 状态 ====================
	/** 0: 文本 1: 对话 2: 提示 */
	byte state = 0;

	byte hint = 0;

	/**
	 * Counts paint calls. Blinking and bobbing effects read its low bits: blinkTick % 2 alternates
	 * every frame and (blinkTick / 2) % 2 every two frames.
	 */
	public static int blinkTick = 0;

	// 根据剧情进度和地图设置门锁与对话
	public void refreshLocks() {
		// Recomputes door locks, story talks and mapFlag for the current scene from the first
		// task's id, LootTables.taskAt(0), and from mapId. Everything is cleared first, so with no
		// task loaded every slot is open and mapFlag is 0. The rules run in order and a later one
		// can overwrite an earlier one. For task 15 on map 3, mapFlag becomes 1 and slots 1 and 2
		// get Lock_18 and Lock_19.
		lockSlot0Active = false;
		lockSlot1Active = false;
		lockSlot2Active = false;
		lockSlot3Active = false;
		lockSlot4Active = false;
		lockSlot5Active = false;
		mapFlag = 0;

		if (LootTables.count() > 0) {
			if (LootTables.taskAt(0) <= 5 && mapId == 5) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_0";
			}
			if ((LootTables.taskAt(0) == 3 && mapId == 2) || (LootTables.taskAt(0) == 5 && mapId == 2)
					|| (LootTables.taskAt(0) == 8 && mapId == 2) || (LootTables.taskAt(0) == 17 && mapId == 2)) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_1";
			}
			if (LootTables.taskAt(0) == 11 && mapId == 2) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_1";
			}
			// From task 9 on, map 3 is placed with condition 1.
			if (LootTables.taskAt(0) >= 9 && mapId == 3) {
				mapFlag = 1;
			}
			if (LootTables.taskAt(0) >= 9 && LootTables.taskAt(0) <= 11 && mapId == 3) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				if (LootTables.taskAt(0) == 11) {
					lockInfo[1][1] = "Lock_3";
				} else {
					lockInfo[1][1] = "Lock_2";
				}
			}
			if (mapId == 7) {
				mapFlag = 0;
			}
			if (LootTables.taskAt(0) == 12 && mapId == 2) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_4";
			}
			if (LootTables.taskAt(0) == 13 && mapId == 5) {
				mapFlag = 1;
			}
			if ((LootTables.taskAt(0) == 13 || LootTables.taskAt(0) == 14) && mapId == 3) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_5";
			}
			if (LootTables.taskAt(0) == 15 && mapId == 2) {
				lockSlot0Active = true;
				lockInfo[0][0] = "DoorLock";
				lockInfo[0][1] = "Lock_21";
			}
			if (LootTables.taskAt(0) == 15 && mapId == 3) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_18";
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_19";
			}
			if ((LootTables.taskAt(0) == 20 || LootTables.taskAt(0) == 21) && mapId == 9) {
				lockSlot0Active = true;
				lockInfo[0][0] = "DoorLock";
				lockInfo[0][1] = "Lock_6";
			}
			if ((LootTables.taskAt(0) == 20 || LootTables.taskAt(0) == 21) && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_7";
			}
			if ((LootTables.taskAt(0) == 22 || LootTables.taskAt(0) == 23) && mapId == 11) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_8";
			}			
			if (LootTables.taskAt(0) >= 26 && mapId == 10) {
				mapFlag = 1;
			}
			// Map 13 uses condition 1 for every task except 26.
			if ((LootTables.taskAt(0) != 26) && mapId == 13) {
				mapFlag = 1;
			}
			if (LootTables.taskAt(0) == 26 && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_9";
			}
			if (LootTables.taskAt(0) == 27 && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_10";
			}
			if (LootTables.taskAt(0) == 30 && mapId == 10) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_11";
			}
			// Map 9 always uses condition 1, and its slot 2 stays locked up to task 32.
			if (mapId == 9) {
				mapFlag = 1;
			}
			if (LootTables.taskAt(0) <= 32 && mapId == 9) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_12";
			}
			if (LootTables.taskAt(0) <= 43 && mapId == 16) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_13";

			}			
			// Maps 20, 17, 18 and 25 follow one pattern: condition 0 during a single task (36, 39,
			// 42 and 46 in turn) and condition 1 otherwise.
			if (LootTables.taskAt(0) == 36 && mapId == 20) {
				mapFlag = 0;
			} else if (mapId == 20) {
				mapFlag = 1;
			}
			if ((LootTables.taskAt(0) == 36 || LootTables.taskAt(0) == 37) && mapId == 20) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_14";
			}
			if (LootTables.taskAt(0) == 39 && mapId == 16) {
				lockSlot0Active = true;
				lockInfo[0][0] = "DoorLock";
				lockInfo[0][1] = "Lock_20";
			}			
			if (LootTables.taskAt(0) == 39 && mapId == 17) {
				mapFlag = 0;
			} else if (mapId == 17) {
				mapFlag = 1;
			}
			if ((LootTables.taskAt(0) == 39 || LootTables.taskAt(0) == 40) && mapId == 17) {
				lockSlot1Active = true;
				lockInfo[1][0] = "DoorLock";
				lockInfo[1][1] = "Lock_15";
			}
			if (LootTables.taskAt(0) == 42 && mapId == 18) {
				mapFlag = 0;
			} else if (mapId == 18) {
				mapFlag = 1;
			}
			if (LootTables.taskAt(0) == 46 && mapId == 25) {
				mapFlag = 0;
			} else if (mapId == 25) {
				mapFlag = 1;
			}
			// Map 22 keeps slot 2 locked for every task except 50. During task 50 the talk below
			// takes that slot instead.
			if (!(LootTables.taskAt(0) == 50) && mapId == 22) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_16";
			}
			if (LootTables.taskAt(0)<17 && mapId == 7) {
				lockSlot2Active = true;
				lockInfo[2][0] = "DoorLock";
				lockInfo[2][1] = "Lock_17";
			}
			// The talk checks come last, so they decide slots 1 and 2 in their scenes: flag 0
			// offers the talk and flag 1 clears the slot. For task 26 on map 10, slot 1 keeps
			// Lock_9 while slot 2 switches between the talk and nothing.
			if (LootTables.taskAt(0) == 6 && mapId == 5 && talkStates[0] == 0) {
				lockSlot1Active = true;
				lockInfo[1][0] = "Talk";
				lockInfo[1][1] = "Talk_zbj";
			} else if (LootTables.taskAt(0) == 6 && mapId == 5 && talkStates[0] == 1) {
				lockSlot1Active = false;
			}
			if (LootTables.taskAt(0) == 26 && mapId == 10 && talkStates[1] == 0) {
				lockSlot2Active = true;
				lockInfo[2][0] = "Talk";
				lockInfo[2][1] = "Talk_ss";
			} else if (LootTables.taskAt(0) == 26 && mapId == 10 && talkStates[1] == 1) {
				lockSlot2Active = false;
			}
			if (LootTables.taskAt(0) == 50 && mapId == 22 && talkStates[2] == 0) {
				lockSlot2Active = true;
				lockInfo[2][0] = "Talk";
				lockInfo[2][1] = "Talk_stz";
			} else if (LootTables.taskAt(0) == 50 && mapId == 22 && talkStates[2] == 1) {
				lockSlot2Active = false;
			}			
		}
	}

	// 背景与进度条
	public void drawBackground(Graphics g, int current, int total) {
		// Draws the loading screen: a teal fill, the tile strip 30 pixels above the bottom, and a
		// 3-pixel bar 25 pixels above the bottom. The bar's width is current out of total, scaled
		// to the screen width.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(26, 110, 104);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Draws width / tile width + 1 tiles so a partial last tile is still covered. A 240-pixel
		// screen with 50-pixel tiles gets 5 tiles, covering 250 pixels.
		for (int i = 0; i < GameCanvas.screenWidth / tileImage.getWidth() + 1; i++) {
			g.drawImage(tileImage, i * tileImage.getWidth(), GameCanvas.screenHeight - 30, 0);
		}
		g.setColor(0x2de21d);
		g.fillRect(0, GameCanvas.screenHeight - 25, GameMath.scaleValue(current, total, GameCanvas.screenWidth), 3);
	}

	/**
	 * Draws the offer screen by state. State 0 pages the offer text. State 1 lets the dialog
	 * engine draw and runs the offer's event when the dialog finishes. State 2 shows the message
	 * chosen by canBuy.
	 */
	public void drawMenu(Graphics g) {
		switch (state) {
		case 0: {
				drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	
				// 绘制背景窗口
				drawFrame(g, 16, 16,GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);

				int textX = 10;
				int textY = 20;
				int textWidth = GameCanvas.screenWidth - 20;
				int textHeight = GameCanvas.screenHeight - 40;

				// Text is laid out once after each reset. The page height is rounded down to whole
				// lines, so with textHeight 280 and 14-pixel lines the height is 230 / 14 * 14 =
				// 224.
				if (game.textRenderer.needsText()) {
					game.textRenderer.setText(game.engine.getText(selectedSlot), 
						textWidth - 20, (textHeight - 50) / game.textRenderer.getLineHeight() * game.textRenderer.getLineHeight(), false, 0, 0xffffff);
				}

				// 绘制对话内容
				game.textRenderer.draw(g, textX + 10, textY + 10);
	
				// 绘制翻页指示
				if (game.textRenderer.getPageCount() > 1) {
					g.drawString(game.textRenderer.getPageIndex() + " / " + game.textRenderer.getPageCount(), GameCanvas.screenWidth / 2, textY+textHeight - 25, Graphics.TOP | Graphics.HCENTER);
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0xffffff);
				g.drawString("返回", GameCanvas.screenWidth - 25, GameCanvas.screenHeight -25, Graphics.TOP | Graphics.HCENTER);
				g.drawString("点播", 25, GameCanvas.screenHeight -25, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 1:
			// 绘制背景窗口
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.engine.draw(g);
			// The mode goes back to idle before the event runs, so the event fires only once even
			// though this branch is drawn every frame.
			if (game.engine.mode == game.engine.modeFinished) {
				// 对话结束后执行事件
				game.engine.mode = game.engine.modeIdle;
				runAction(game.engine.eventId);
			}
			break;
		case 2:			
			drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	
			// 绘制背景窗口
			drawFrame(g, 16, 16,GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);
			String info[] = new String[]{"无需购买","背包已满"};
			
			TextRenderer.drawText(g, info[resultIndex], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0xffffff, 0x000000, Graphics.TOP | Graphics.HCENTER);
			
			GameCanvas.drawSoftKeys(g, (byte) -1,  (byte) 1, 0xffffff);
			break;
		}
	}

	/**
	 * Grants the reward for an offer event id and saves it. 0 adds 10000 gold, 1 gives items 72
	 * and 89, and 2 and 4 set their flag in itemFlags. 3 sets five revives and, three times over,
	 * grants the experience still missing to the next level. Any other id does nothing.
	 */
	public void runAction(int event) {
		switch (event) {
		case 0:
			PlayerStats.gold = PlayerStats.gold + 10000;
			game.gameScene.controller.saveItems(0);
			break;
		case 1:
			controller.addItem(72, 1);
			controller.addItem(89, 1);
			game.gameScene.controller.saveItems(0);
			break;
		case 2:{
			// canBuy checks this flag, so once event 2 has been saved the offer reports that no
			// purchase is needed.
			itemFlags[1] = 1;
			ItemManager.saveRecord(itemFlags, (byte) 2);
			break;
		}
		case 3:{
			itemFlags[0] = 5;
			for(int c = 0; c < 3; c++) {
				game.hud.gainExp(game.hud.expNext - game.hud.expCurrent, false);
			}
			ItemManager.saveRecord(itemFlags, (byte) 2);
			break;
		}
		case 4:
			itemFlags[2] = 1;
			ItemManager.saveRecord(itemFlags, (byte) 2);
			break;
		} //end of switch
	}

	/**
	 * Opens the offer screen in the given state for event item. resetState later switches
	 * GameCanvas.state back to 3.
	 */
	public void setState(int state_, int item) {
		state = (byte) state_;
		selectedSlot = (byte) item;
		GameCanvas.state = 4;
	}

	/**
	 * Keys for the offer screen. In state 0, up and down page the text, and confirm acts only on
	 * the last page. If canBuy reports a problem, the message state follows; otherwise the dialog
	 * for selectedSlot starts. State 1 passes keys to handleDialogKey, and state 2 leaves only on
	 * the right soft key.
	 */
	public void handleKey4(int keyCode) {
		switch (state) {
			case stateIdle: {
				if (keyCode == GameMath.DIGIT_2 || keyCode == Canvas.UP) {
					game.textRenderer.prevPage();
				} else if (keyCode == GameMath.DIGIT_8 || keyCode == Canvas.DOWN) {
					game.textRenderer.nextPage();
				} else if (keyCode == GameMath.KEY_SOFT_RIGHT) { // right soft key
					game.textRenderer.reset();
					resetState();
				} else if (keyCode == GameMath.KEY_SOFT_LEFT || keyCode == GameMath.DIGIT_5 || keyCode == Canvas.FIRE) {
					if (game.textRenderer.isLastPage()) {
						if (canBuy(selectedSlot)) {
							state = 2;
						} else {
							state = 1;
							game.engine.start(selectedSlot, 0);
						}
					}
				}
				break;
			}
			case 1: {
				boolean drawMenu = handleDialogKey(keyCode);
				if (drawMenu) {
					resetState();
				}
				break;
			}
			case 2: {
				if (keyCode == GameMath.KEY_SOFT_RIGHT) {
					// 右软键
					resetState();
				}
				break;
			}
		}
	}

	// 返回 true 表示无法购买，resultIndex 指向提示消息
	private boolean canBuy(int item) {
		// Only offers 1 and 2 can be refused. Offer 1 is refused when the bag has no room for two
		// of item 72 (resultIndex 1). Offer 2 is refused when its flag is already 1 (resultIndex
		// 0). Every other id always proceeds.
		switch (item) {
			case 1: {
				if(controller.checkSpace(72, 2) == 0) {
					resultIndex = 1;
					return true;
				} 
				break;
			}
			case 2: {
				if (itemFlags[1] == 1) {
					resultIndex = 0;
					return true;
				} 
				break;
			}
		}
		return false;
	}

	/**
	 * Leaves the offer screen and clears its text, so the next opening lays out fresh text.
	 */
	private void resetState() {
		state = 0;
		selectedSlot = 0;
		GameCanvas.state = 3;
		game.textRenderer.reset();
	}

	/**
	 * Maps keys onto the dialog engine's mode and returns true when the offer screen should close.
	 * Mode 1 is a choice list, mode 3 a confirmation and mode 5 a final page. The right soft key
	 * in modes 1 and 3, or confirm in mode 5, closes it. Choosing in mode 1 marks the answer as
	 * accepted and leaves the screen open.
	 */
	private boolean handleDialogKey(int keyCode) {
		switch (game.engine.mode) {
		case 1: {
			if (keyCode == GameMath.DIGIT_2 || keyCode == Canvas.UP) {
				game.engine.prevOption();
			} else if (keyCode == GameMath.DIGIT_8 || keyCode == Canvas.DOWN) {
				game.engine.nextOption();
			} else if (keyCode == GameMath.KEY_SOFT_LEFT) {
				game.engine.mode = game.engine.modeAccepted;
				DialogManager dialogs = game.engine;
				dialogs.close();
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) { // right soft key
				DialogManager dialogs = game.engine;
				dialogs.close();
				return true;
			}
			break;
		}
		case 3: {
			if (keyCode == GameMath.KEY_SOFT_LEFT || keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
				game.engine.confirm();
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				game.engine.cancel();
				return true;
			}
			break;
		}
		case 5: {
			if (keyCode == GameMath.KEY_SOFT_LEFT || keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
				return true;
			}
			break;
		}
		}
		return false;
	}

	public void refresh() {
		game.hud.resetStance();
	}

	// 按入口数据放置角色并移动镜头
	private void placeCharacter(int slot) {
		// Puts the hero just outside entrance number slot. Entrance values 0 and 2 feed the
		// vertical position and span, 1 and 3 the horizontal ones, and 4 gives the side, which
		// also sets the stance and, for left and right, the facing. The centre is start + (span +
		// 1) / 2, plus one span + 1 step out of the side. For {10, 4, 1, 2, 3}, side 3 gives cx =
		// 4 + 1 + 3 = 8 and cy = 10 + 1 = 11; pixels are cells times cellSize.
		int cx, cy;
		int overlap = 0;
		int fly = 0;
		short args[] = Camera.getEntrance((byte) slot);
		switch (args[4]) {
		case 0: // 上方
			game.hud.stance = 0;
			fly = -(args[2] + 1);
			break;
		case 1: // 下方
			game.hud.stance = 1;
			fly = args[2] + 1;
			break;
		case 2: // 左侧
			game.hud.stance = 2;
			game.hud.setFacingLeft(0, true);
			overlap = -(args[3] + 1);
			break;
		case 3: // 右侧
			game.hud.stance = 3;
			game.hud.setFacingLeft(0, false);
			overlap = args[3] + 1;
			break;
		}

		game.hud.resetStance();

		cx = args[1] + (args[3]+ 1)/ 2 + overlap;
		cy = args[0] + (args[2] + 1) / 2 + fly;

		Object guide = null;

		game.hud.setPosition(0, cx * GameCanvas.cellSize, cy * GameCanvas.cellSize);

		game.gameEngine.centerOn(cx, cy, GameCanvas.cellSize);

	}

	// ==================== 黑屏效果 ====================
	/** 黑屏时用黑色填满屏幕 */
	private void drawBlackout(Graphics g) {
		if(!blackout){
			return;
		}
		g.setColor(0x000000);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Runs the scripts stored for slot when its flag is on, and returns whether it did. The flags
	 * are read through game.gameScene, while the script names come from this object's lockInfo.
	 */
	public boolean showLockDialog(int slot) {
		switch (slot) {
			case 0:
				if (!game.gameScene.lockSlot0Active) {
					return false;
				}
				break;
			case 1:
				if (!game.gameScene.lockSlot1Active) {
					return false;
				}
				break;
			case 2:
				if (!game.gameScene.lockSlot2Active) {
					return false;
				}
				break;
			case 3:
				if (!game.gameScene.lockSlot3Active) {
					return false;
				}
				break;
			case 4:
				if (!game.gameScene.lockSlot4Active) {
					return false;
				}
				break;
			case 5:
				if (!game.gameScene.lockSlot5Active) {
					return false;
				}
				break;
		}
		game.menuScreen.loadScript(lockInfo[slot][0]);
		game.menuScreen.queueScript(lockInfo[slot][1]);
		return true;
	}

	/**
	 * Draws one gameplay frame from back to front: map layers and actors, drops, overlays and
	 * buttons, the black cover, top effects, the guide arrow, the HUD, the scrolling message and
	 * popups.
	 */
	private void drawGameplay(Graphics g) {
		game.panelBar.updateRespawnQueue();
		game.gameEngine.applyOffsets(cameraTargetKind, cameraTargetIndex, viewX, viewY, viewWidth, viewHeight);

		game.itemList.draw(g, game.infoBar, false);
		game.panelBar.draw(g, game.infoBar, true);
		game.hud.draw(g, game.infoBar, true);

		Camera.draw(g);

		game.infoBar.draw(g);
		drawDrops(g);
		game.infoBar.drawOverlay(g);
		game.buttonBar.draw(g);

		// 绘制黑屏效果
		drawBlackout(g);

		// topBar is drawn after the black cover, so its effects stay visible during a blackout.
		game.topBar.draw(g);

		drawGuideArrow(g);

		// 脚本运行时不绘制
		if (!ScriptRunner.scriptActive) {
			drawHud(g);
		}

		drawMessage(g);
		drawPopups(g);

		// The script screen is drawn last, so its text lies over the HUD, messages and gauges.
		game.menuScreen.render(g);
	}

	/**
	 * Draws an arrow 60 pixels from the hero toward the guide target. It is hidden during scripts
	 * or while a script screen is open. Target -1 uses the guide's own cell. Target -2 does too,
	 * unless the first task is of type 0 or 1. Any other value is an entrance index, and the
	 * entrance's centre cell is used.
	 */
	private void drawGuideArrow(Graphics g) {
		if (!taskGuide.active) {
			return;
		}
		if(ScriptRunner.scriptActive){
			return;
		}
		if (game.menuScreen.lastCmd != -1) {
			// 屏幕打开时不显示提示
			return;
		}

		int direction = 0;
		int heroGridX = game.hud.getX(0) / GameCanvas.cellSize;
		int heroGridY = game.hud.getY(0) / GameCanvas.cellSize;
		int targetX = 0;
		int targetY = 0;
		int itemSlot = 0;
		int target = taskGuide.targetId();

		switch (target) {
		// No break here: type -2 falls through to the explicit-target case when the task is of
		// another type.
		case -2:
			if (LootTables.typeAt(0) == 0 || LootTables.typeAt(0) == 1)
				return;
		case -1:
			targetX = taskGuide.targetX();
			targetY = taskGuide.targetY();
			break;
		default: {
			short args[] = Camera.getEntrance((byte) target);

			targetX = args[1]
					+ (args[3]  + 1) / 2;
			targetY = args[0]
					+ (args[2]  + 1) / 2;
		}
			break;
		}

		// Direction codes 0 to 7 run clockwise from up; 8 means no arrow is needed.
		direction = taskGuide.directionTo(targetX, targetY, heroGridX, heroGridY, 2);
		if (direction == 8) {
			return;
		}

		// Hero position on screen: the world position minus the camera offset.
		int px = game.hud.getX(0) - Camera.getX();
		int py = game.hud.getY(0) - Camera.getY();

		int distance = 60;
		// 图标在屏幕坐标上偏移
		int offset = (blinkTick / 2) % 2;
		switch (direction) {
		case 0:
			// 上方
			g.drawImage(icons[0], px - icons[0].getWidth() / 2, py - distance - offset, 0);
			break;
		case 3:
			// 右下
			GameMath.drawImage(icons[1], g, 1, px + distance + offset - icons[1].getWidth(), py + distance + offset - icons[1].getHeight());
			break;
		case 1:
			// 右上
			g.drawImage(icons[1], px + distance + offset, py - distance - offset, Graphics.TOP | Graphics.RIGHT);
			break;
		case 4:
			// 下方
			GameMath.drawImage(icons[0], g, 1, px - icons[0].getWidth() / 2, py + distance + offset - icons[0].getHeight());
			break;
		case 2:
			// 右侧
			g.drawImage(icons[2], px + distance - icons[2].getWidth() + offset, py - icons[2].getHeight() / 2, 0);
			break;
		case 5:
			// 左下
			GameMath.drawImage(icons[1], g, 3, px - distance - offset, py + distance + offset - icons[1].getHeight());
			break;
		case 6:
			// 左侧
			GameMath.drawImage(icons[2], g, 2, px - distance - offset, py - icons[2].getHeight() / 2);

			break;
		case 7:
			// 左上
			GameMath.drawImage(icons[1], g, 2, px - distance - offset, py - distance - offset);
			break;
		}
	}

	// ==================== 消息提示 ====================
	public void showMessage(int type, int value) {
		// Starts a scrolling message at the screen centre. A new call replaces any message still
		// on screen.
		messageActive = true;
		messageType = (byte) type;
		messageValue = value;
		messageX = GameCanvas.screenWidth / 2;
	}

	/**
	 * Draws the translucent band 60 pixels above the bottom and moves the text two pixels left per
	 * frame until it has fully left the screen. Starting at x 120 with a 100-pixel string, the
	 * message ends after 111 frames, when x reaches -102.
	 */
	private void drawMessage(Graphics g) {
		if (messageActive) {
			String str = "";
			if (messageType == 0) {
				str = "获得物品：" + BoardUtils.getText(messageValue, 1) + "。";
			} else if (messageType == 1) {
				str = "获得金钱：" + messageValue + "。";
			} else if (messageType == 2) {
				str = "失去金钱：" + messageValue + "。";
			} else if (messageType == 3) {
				str = "背包已满。";
			} else if (messageType == 4) {
				str = "灵力不足。";
			}
			int width = GameCanvas.font.stringWidth(str);
			int y = GameCanvas.screenHeight - 60;
			int alpha = 200;
			g.setColor(0x3F8ABF);
			// The band is 25 pixels tall, with 4-pixel borders above and below and a 1-pixel line
			// beyond each border, all drawn at alpha 200.
			GameMath.fillRectAlpha(g, 0, y, GameCanvas.screenWidth, 25, alpha);
			g.setColor(0x3F9EBF);
			GameMath.fillRectAlpha(g, 0, y-4, GameCanvas.screenWidth, 4, alpha);
			GameMath.fillRectAlpha(g, 0, y + 25, GameCanvas.screenWidth, 4, alpha);
			GameMath.fillRectAlpha(g, 0, y -4 -2, GameCanvas.screenWidth, 1, alpha);
			GameMath.fillRectAlpha(g, 0, y + 25 + 5, GameCanvas.screenWidth, 1, alpha);

			g.setColor(0xffffff);
			g.drawString(str, messageX, y, 0);

			// 向左滚动，移出屏幕后结束
			messageX = messageX - 2;
			if (messageX < -width)
				messageActive = false;
		}
	}


/**
 * Draws the in-game HUD, item drops, floating numbers and the character menu.
 */

    // --- Constants ---
    static final byte ICON_SIZE3 = 107;
    static final short PANEL_EXTENT = 214;

    // ========================================================================
    // State for floating popups
    // ========================================================================
    public short[][] floatingTexts;

    // ========================================================================
    // State for selected item display
    // ========================================================================
    public byte lastHitTimer = 0;

    /**
     * Draws, ages, collects and expires the world drops once per frame, and is skipped while a
     * script runs. From age 150 a drop is hidden on every fourth frame so it blinks, and the
     * pickup and expiry checks are skipped on those frames too. Age 200 is such a frame, so a drop
     * expires at 201.
     */
    private void drawDrops(Graphics g) {
        if (ScriptRunner.scriptActive) return;
        for (int i = 0; i < drops.length; i++) {
            if (drops[i][0] != 0) {
                // Increase active time for this drop
                drops[i][3]++;
                // After 150 ticks, start blinking (every 4th tick skipped)
                if (drops[i][3] < 150 || drops[i][3] % 4 != 0) {
                    if (drops[i][0] >= 0) {
                        // Draw item drop icon
                        g.setClip(drops[i][1] - Camera.getX(), drops[i][2] - Camera.getY(), 14, 14);
                        // images[41] is a two-by-two grid of 14-pixel frames. The column picks
                        // item or gold (gold is shifted left by 14), and the row alternates on odd
                        // blinkTick values.
                        g.drawImage(images[41], drops[i][1] - Camera.getX(), drops[i][2] - Camera.getY() - blinkTick % 2 * 14, 0);
                    } else {
                        // Draw gold drop icon
                        g.setClip(drops[i][1] - Camera.getX(), drops[i][2] - Camera.getY(), 14, 14);
                        g.drawImage(images[41], drops[i][1] - Camera.getX() - 14, drops[i][2] - Camera.getY() - blinkTick % 2 * 14, 0);
                    }
                    // Check if player picked up the drop
                    if (GameMath.rectOverlap(drops[i][1], drops[i][2], 16, 16, game.hud.getX(0) + game.hud.getOffsetX(0), game.hud.getY(0) + game.hud.getOffsetY(0), game.hud.getWidth(0), game.hud.getHeight(0))) {
                        if (drops[i][0] >= 0) {
                            // Item drop — try to add to inventory
                            if (controller.checkSpace(drops[i][0], 1) != 0) {
                                controller.addItem(drops[i][0], 1);
                                // The row is cleared only when the item fits. When the bag is
                                // full, the bag-full message shows and the drop stays where it is.
                                showMessage(0, drops[i][0]);
                                drops[i][0] = 0; drops[i][1] = 0; drops[i][2] = 0; drops[i][3] = 0;
                            } else {
                                showMessage(3, 0);
                            }
                        } else {
                            // Gold drop — add gold directly
                            PlayerStats.gold += GameMath.abs(drops[i][0]);
                            // Gold rows store the amount negated, so abs recovers it: a value of
                            // -50 gives 50 gold.
                            showMessage(1, GameMath.abs(drops[i][0]));
                            drops[i][0] = 0; drops[i][1] = 0; drops[i][2] = 0; drops[i][3] = 0;
                        }
                    }
                    // Drop expires after 200 ticks
                    if (drops[i][3] >= 200) {
                        drops[i][0] = 0; drops[i][1] = 0; drops[i][2] = 0; drops[i][3] = 0;
                    }
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the floating numbers, then the boss gauge and the last-hit gauge. The digit count is
     * computed on the first frame and cached in the row. Each number is centred on its x by that
     * count: -125 has 3 digits and starts 3 * digitW / 2 to the left.
     */
    private void drawPopups(Graphics g) {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][4] != 0) {
                // Compute digit count of value for positioning
                if (floatingTexts[i][1] == 0)
                    floatingTexts[i][1] = (short) Integer.toString(GameMath.abs(floatingTexts[i][0])).length();
                if (floatingTexts[i][0] < 0) {
                    // Negative value — draw with minus color
                    int digitW = images[36].getWidth() / 10;
                    TextRenderer.drawNumber(g, images[36], GameMath.abs(floatingTexts[i][0]),
                        floatingTexts[i][2] - floatingTexts[i][1] * digitW / 2, floatingTexts[i][3],
                        digitW, images[36].getHeight(), floatingTexts[i][1], false);
                } else if (floatingTexts[i][0] > 0) {
                    // Positive value — draw with plus color
                    int digitW = images[35].getWidth() / 10;
                    TextRenderer.drawNumber(g, images[35], GameMath.abs(floatingTexts[i][0]),
                        floatingTexts[i][2] - floatingTexts[i][1] * digitW / 2, floatingTexts[i][3],
                        digitW, images[35].getHeight(), floatingTexts[i][1], false);
                } else if (floatingTexts[i][0] == 0) {
                    // Zero value — draw a dedicated image
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(images[37], floatingTexts[i][2], floatingTexts[i][3], 17);
                }
                // Animate: rise upward, lifetime increment
                floatingTexts[i][3] -= 5; // Y velocity upward
                // A number rises 5 pixels per frame. Its age starts at whatever non-zero value its
                // writer stored; starting at 1, it is drawn for 10 frames before the row is
                // cleared.
                floatingTexts[i][4]++;     // lifetime counter
                if (floatingTexts[i][4] > 10) {
                    // Expired — clear
                    floatingTexts[i][0] = 0; floatingTexts[i][1] = 0;
                    floatingTexts[i][2] = 0; floatingTexts[i][3] = 0;
                    floatingTexts[i][4] = 0;
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // ---- Info bar display ----
        if (game.menuScreen.waitFlag) return;
        // The waitFlag return above skips both gauges while the script screen waits. The boss
        // gauge needs both showBossBar and a real slot.
        if (showBossBar && bossSlot != -1) {
            // The boss gauge already shows this slot, so the small gauge is dropped rather than
            // drawn twice.
            if (bossSlot == lastHitSlot) { lastHitSlot = -1; lastHitTimer = 0; }
            // Draw info bar background (stretched img)
            int barW = GameCanvas.screenWidth - 40;
            int barH = images[40].getHeight();
            int barX = (GameCanvas.screenWidth - barW) / 2;
            // The bar spans the screen less 20 pixels on each side and sits 50 pixels above the
            // bottom. Its fill starts 2 pixels in.
            int barY = GameCanvas.screenHeight - 50;
            // Draw end caps
            g.setClip(barX, barY, 20, barH);
            // The 20-pixel end caps come from images[40]. The left one is mirrored through
            // GameMath.drawImage. The right one is anchored by its top-right corner: TOP | RIGHT
            // is 16 | 8 = 24.
            GameMath.drawImage(images[40], g, 2, barX, barY);
            g.setClip(barX + barW - 20, barY, 20, barH);
            g.drawImage(images[40], barX + barW, barY, 24);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Draw bar body
            g.setColor(16775295);
            g.drawLine(barX + 20, barY, barX + barW - 20, barY);
            g.drawLine(barX + 20, barY + barH - 1, barX + barW - 20, barY + barH - 1);
            g.setColor(7667712);
            g.fillRect(barX + 20, barY + 1, barW - 40, barH - 2);
            g.setColor(8650799);
            g.fillRect(barX + 20, barY + 2, barW - 40, barH - 4);
            g.setColor(10420280);
            g.drawLine(barX + 20, barY + 2, barX + barW - 20, barY + 2);
            g.drawLine(barX + 20, barY + barH - 3, barX + barW - 20, barY + barH - 3);
            // Draw a fill bar proportional to the slot values
            drawGauge(g, barX + 2, barY + 2, GameMath.scaleValue(game.panelBar.stats[bossSlot][0], game.panelBar.stats[bossSlot][1], barW - 4), barH - 4, 16737173, 16453466, 10420280);
        }
        // ---- Selected item display ----
        if (lastHitSlot == -1) return;
        // The small gauge lasts while its slot exists and for 31 frames, timer 0 to 30. images[18]
        // shows the slot's phase plus one.
        if (!game.panelBar.isRemoved(lastHitSlot) && lastHitTimer <= 30) {
            // Show the slot gauge followed by its number
            lastHitTimer++;
            int x = GameCanvas.screenWidth - images[40].getWidth() - 10;
            int y = 20;
            g.drawImage(images[40], x, y, 0);
            drawGauge(g, x + 24, y + 2, GameMath.scaleValue(game.panelBar.stats[lastHitSlot][0], game.panelBar.stats[lastHitSlot][1], 50), 6, 16737173, 16453466, 10420280);
            TextRenderer.drawNumber(g, images[18], game.panelBar.getPhase(lastHitSlot) + 1, x + 7, y + 1, 5, 7, 2, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {
            lastHitSlot = -1; lastHitTimer = 0;
        }
    }

    // ========================================================================
    // HUD (Heads-Up Display)
    // ========================================================================

    private void drawHud(Graphics g) {
        // HUD: hp, energy and experience gauges with the level, a row of active skills at the
        // bottom left and the quick slots at the bottom right. A quick slot value of 100 or more
        // names an inventory slot (value - 100), -1 is empty and other values are skill ids. The
        // slots are right-aligned: four 20-pixel frames on a 240-pixel screen start at 240 - 30 -
        // 4 * 22 = 122.
        int hudX = 0, hudY = 15;
        // Main frame
        g.drawImage(images[30], hudX, hudY, 0);
        // HP bar
        drawGauge(g, hudX + 57, hudY + 9, GameMath.scaleValue(game.hud.hp, game.hud.hpCap, 50), 6, 16737173, 16453466, 10420280);
        // MP bar
        drawGauge(g, hudX + 57, hudY + 16, GameMath.scaleValue(game.hud.energy, game.hud.energyCap, 50), 6, 6217727, 52735, 26597);
        // XP bar
        drawGauge(g, hudX + 2, hudY + 23, GameMath.scaleValue(game.hud.expCurrent, game.hud.expNext, 113), 6, 16774533, 16771584, 15311104);
        // Top frame image
        g.drawImage(images[31], 2, 0, 0);
        // HP icon
        g.drawImage(images[33], hudX + 48, hudY + 9, 0);
        // MP icon
        g.drawImage(images[34], hudX + 49, hudY + 16, 0);
        // Level number
        TextRenderer.drawNumber(g, images[18], game.hud.level, hudX + 53, hudY + 1, 5, 7, 2, false);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // ---- Skill slots (bottom left, in a row) ----
        int sc = 0;
        // Only skills whose entry is 1 get a box. The boxes are packed left with no gaps, and sc
        // counts those drawn so far.
        for (int i = 0; i < game.hud.skillLevels.length; i++) {
            if (game.hud.skillLevels[i] == 1) { // skill active
                g.drawImage(images[25], 32 + sc * (images[25].getWidth() + 2), GameCanvas.screenHeight - images[25].getHeight(), 0);
                g.setClip(32 + sc * (images[25].getWidth() + 2) + 2, GameCanvas.screenHeight - images[25].getHeight() + 2, 16, 16);
                // Skill icon from the atlas, 16 px per skill
                g.drawImage(images[32], 32 + sc * (images[25].getWidth() + 2) + 2 - i * 16, GameCanvas.screenHeight - images[25].getHeight() + 2, 0);
                // Skill index number
                TextRenderer.drawNumber(g, images[26], i, 32 + sc * (images[25].getWidth() + 2) + 13, GameCanvas.screenHeight - images[25].getHeight() + 13, 7, 7, 1, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                sc++;
            }
        }
        // ---- Hot slots (right side, bottom) ----
        int slotStartX = GameCanvas.screenWidth - 30 - game.hud.equipB.length * (images[25].getWidth() + 2);
        for (int i = 0; i < game.hud.equipB.length; i++) {
            // Slot background
            g.drawImage(images[25], slotStartX + i * (images[25].getWidth() + 2), GameCanvas.screenHeight - images[25].getHeight(), 0);
            if (game.hud.equipB[i] >= 100) {
                // Item slot — draw item icon + level number
                int itemIdx = game.hud.equipB[i] - 100;
                int icon = controller.getSlotItem(itemIdx);
                drawItemIcon(g, slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 14) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 14) / 2, BoardUtils.getInt(icon, 4));
                TextRenderer.drawNumber(g, images[18], controller.getSlotCount(itemIdx), slotStartX + i * (images[25].getWidth() + 2), GameCanvas.screenHeight - images[25].getHeight(), 5, 7, 2, false);
            } else if (game.hud.equipB[i] != -1) {
                // Skill slot — draw skill icon
                drawSkillIcon(g, slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 16) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 16) / 2, game.hud.equipB[i]);
                // Cooldown indicator (arc fill when cooldown is running)
                if (game.hud.skillCooldowns[game.hud.equipB[i]] != 0) {
                    // The arc covers the remaining cooldown out of the skill's cooldown times 15.
                    // It is drawn as a 32-pixel disc clipped to the 16-pixel icon.
                    g.setClip(slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 16) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 16) / 2, 16, 16);
                    g.setColor(16777215);
                    g.fillArc(slotStartX + i * (images[25].getWidth() + 2) + (images[25].getWidth() - 32) / 2, GameCanvas.screenHeight - images[25].getHeight() + (images[25].getHeight() - 32) / 2, 32, 32, 90, GameMath.scaleValue(game.hud.skillCooldowns[game.hud.equipB[i]], getSkillCooldown(game.hud.equipB[i]) * 15, 360));
                }
            }
            // Slot number in corner (slot index + 3)
            TextRenderer.drawNumber(g, images[26], i + 3, slotStartX + i * (images[25].getWidth() + 2) + images[25].getWidth() - 7, GameCanvas.screenHeight - images[25].getHeight() + images[25].getHeight() - 7, 7, 7, 1, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // ---- Corner softkey images ----
        switch (0) {
            case 0:
                g.drawImage(images[28], 0, GameCanvas.screenHeight, 36);
                g.drawImage(images[29], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                break;
            case 1:
                g.drawImage(images[29], 0, GameCanvas.screenHeight, 36);
                g.drawImage(images[28], GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                break;
        }
    }

    // ========================================================================
    // Shared drawing helpers
    // ========================================================================

    /**
     * Draw a pixel-art style bordered rectangle with 3 layers: top highlight,
     * middle fill, bottom shadow.
     * @param g graphics context
     * @param x left edge
     * @param y top edge
     * @param w width
     * @param h height
     * @param topColor color for top (highlight) bar
     * @param fillColor color for middle (fill) area
     * @param bottomColor color for bottom (shadow) bar
     */
    private void drawGauge(Graphics g, int x, int y, int w, int h, int topColor, int fillColor, int bottomColor) {
        // A width of 0 or less draws nothing, so an empty value leaves only the frame behind it.
        // The corner pixels are left out of the outer rows to round the ends, and a white
        // two-pixel glint sits at the top right.
        if (w <= 0) return;
        // Highlight bar at y (1-pixel tall)
        g.setColor(topColor);
        g.drawLine(x + 1, y, x + w - 2, y);                // top edge line
        g.drawLine(x, y + 1, x, y + 1);                    // left pixel
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);    // right pixel
        // Fill area (full height between top highlight and bottom shadow)
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.drawLine(x, y + 2, x, y + h - 3);                // left border
        g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3); // right border
        // Shadow bar at bottom
        g.setColor(bottomColor);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1); // bottom edge line
        g.drawLine(x, y + h - 2, x, y + h - 2);             // left pixel
        g.drawLine(x + w - 1, y + h - 2, x + w - 1, y + h - 2); // right pixel
        // Top-right highlight
        g.setColor(16777215);
        g.drawLine(x + w - 3, y + 1, x + w - 2, y + 1);
    }

    /**
     * Draw the full-screen menu: background, frame, page tabs and the current page.
     */
    private void drawScreen(Graphics g) {
        // Background clear
        drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Base frame
        drawFrame(g, 16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);
        // Option bar
        drawOptionSelector(g, 16, 0, new int[]{13, 14, 15, 16, 17}, cursorHidden);
        // The tabs use pictures 13 to 17 as labels, and the page body follows optionIndex.
        switch (optionIndex) {
            case 0:
                drawStats(g);
                break;
            case 1:
                paintInventory(g);
                break;
            case 2:
                paintSkills(g);
                break;
            case 3:
                paintQuest(g);
                break;
            case 4:
                drawUseScreen(g);
                break;
        }
        // Softkey bar, except on pages 0 and 3
        if (cursorHidden && optionIndex != 0 && optionIndex != 3) {
            GameCanvas.drawSoftKeys(g, (byte)0, (byte)1, softKeyColor);
        }
    }

    // ========================================================================
    // Stats screen (default menu view)
    // ========================================================================

    /**
     * Draw the complete stats screen with all character info.
     * Row layout: label icon + "A / B" values.
     */
    private void drawStats(Graphics g) {
        // Background tiles
        drawTileGrid(g, 2, 2, 3, 5, 2);
        // Stats page: background blocks, level, portrait, then one row per stat. Each row pairs
        // 13-pixel labels from images[19] with digits from images[20].
        drawTileGrid(g, 6, 2, 7, 8, 3);
        drawTileGrid(g, 2, 11, 11, 2, 3);
        drawTileGrid(g, 2, 14, 11, 2, 3);
        // Level display
        drawIconRow(g, 34, 34, new int[]{0, 1});
        // The level uses three 8-by-10 digits starting at x 54.
        TextRenderer.drawNumber(g, images[20], game.hud.level, 54, 36, 8, 10, 3, false);
        // Portrait area
        ResourceCache.drawIcon(g, Camera.getX() + 55, Camera.getY() + 95, (short)100, 0, false);
        // HP row
        drawIconRow(g, 98, 38, new int[]{2, 4});
        drawNumberPair(g, 205, 40, game.hud.hp, game.hud.hpCap);
        // MP row
        drawIconRow(g, 98, 58, new int[]{3, 4});
        drawNumberPair(g, 205, 60, game.hud.energy, game.hud.energyCap);
        // Attack row
        drawIconRow(g, 98, 78, new int[]{5, 6});
        TextRenderer.drawNumber(g, images[20], game.hud.attackPower, 165, 80, 8, 10, 5, false);
        // Defense row
        drawIconRow(g, 98, 98, new int[]{7, 8});
        TextRenderer.drawNumber(g, images[20], game.hud.defensePower, 165, 100, 8, 10, 5, false);
        // Attack percent row
        drawIconRow(g, 98, 118, new int[]{9, 6});
        TextRenderer.drawNumber(g, images[20], game.hud.speed, 165, 120, 8, 10, 4, false);
        // Percent sign after the number
        g.setClip(197, 120, 8, 10);
        // Drawing the strip 88 pixels left of the 8-pixel clip shows glyph 11, the symbol that
        // follows the number. The same offset recurs on the inventory and auto-recovery pages.
        g.drawImage(images[20], 109, 120, 0); // percent sign frame
        // Defense percent row
        drawIconRow(g, 98, 138, new int[]{10, 11});
        TextRenderer.drawNumber(g, images[20], game.hud.magicDefense, 165, 140, 8, 10, 4, false);
        g.setClip(197, 140, 8, 10);
        g.drawImage(images[20], 109, 140, 0);
        // Experience row
        drawIconRow(g, 34, 186, new int[]{12, 13});
        drawNumberPair(g, 205, 188, game.hud.expCurrent, game.hud.expNext);
        // Gold row (icon + large number)
        drawIconRow(g, 34, 234, new int[]{14, 15});
        TextRenderer.drawNumber(g, images[20], PlayerStats.gold, 125, 236, 8, 10, 10, false);
        // Draw softkey bar at bottom
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawSoftKeys(g, (byte)-1, (byte)1, softKeyColor);
    }

    /**
     * Draw an A/B stat pair at (x, y).
     * @param g graphics context
     * @param x right-aligned x position
     * @param y top y position
     * @param current current value
     * @param max max/total value (drawn with "/" separator)
     */
    private void drawNumberPair(Graphics g, int x, int y, int current, int max) {
        // Right-aligns current/max so it ends at x, using 8-pixel glyphs. For 85/120 the total
        // width is 2 * 8 + 3 * 8 + 8 = 48. At x 205, drawing starts at 157, the slash sits at 173
        // and the max value at 181.
        int aLen = Integer.toString(current).length();
        int bLen = Integer.toString(max).length();
        int totalW = aLen * 8 + bLen * 8 + 8; // digits plus slash width
        int startX = x - totalW;
        // Current value
        TextRenderer.drawNumber(g, images[20], current, startX, y, 8, 10, aLen, false);
        // Slash separator
        g.setClip(startX + aLen * 8, y, 8, 10);
        // The strip is shifted 80 pixels left of the slot, which shows glyph 10 as the separator.
        g.drawImage(images[20], startX + aLen * 8 - 80, y, 0);
        // Max value
        TextRenderer.drawNumber(g, images[20], max, startX + aLen * 8 + 8, y, 8, 10, bLen, false);
    }

    // ========================================================================
    // Data extraction helpers
    // ========================================================================

    /**
     * Read an item stat; stat columns start at field 7 of the item table.
     */
    private int itemStat(int item, int stat) {
        // An item's stat columns begin at field 7, so stat 0 is field 7. Fields 0 to 5 are read
        // directly elsewhere: 0 kind, 1 and 2 texts, 3 price, 4 icon, 5 stack limit.
        return BoardUtils.getInt(item, 7 + stat);
    }

    /**
     * Stat changes if the given item were equipped instead of the current one,
     * including the set bonus gained or lost.
     */
    private int[] equipDelta(int item) {
        // Returns six deltas in the order hp cap, energy cap, attack, defense, speed, magic
        // defense, matching how selectWeapon applies stats. Kind 0 items replace equipA[0] and
        // change attack and speed. Kind 1 items replace equipA[1] and change defense and magic
        // defense. Kind 2 items report their first two stats as hp and energy. Swapping attack 10,
        // speed 2 for attack 14, speed 1 gives +4 and -1.
        int delta0 = 0;
        int delta1 = 0;
        int delta2 = 0;
        int delta3 = 0;
        int delta4 = 0;
        int delta5 = 0;
        if (BoardUtils.getInt(item, 0) == 0) {
            if (game.hud.equipA[0] == -1) {
                delta2 = itemStat(item, 0);
                delta4 = itemStat(item, 1);
            } else {
                delta2 = itemStat(item, 0) - itemStat(game.hud.equipA[0], 0);
                delta4 = itemStat(item, 1) - itemStat(game.hud.equipA[0], 1);
            }
            // A set bonus exists when the weapon's stat 4 equals the armour's stat 8. hud.weaponId
            // then holds the armour id whose stats 2 to 7 are the bonus. The preview subtracts the
            // bonus when the new piece would break the pair, and adds it when the new piece would
            // complete one.
            if (game.hud.weaponId != -1 && itemStat(item, 4) != itemStat(game.hud.equipA[1], 8)) {
                // Set bonus would be lost
                delta0 -= itemStat(game.hud.weaponId, 2);
                delta1 -= itemStat(game.hud.weaponId, 3);
                delta2 -= itemStat(game.hud.weaponId, 4);
                delta3 -= itemStat(game.hud.weaponId, 5);
                delta4 -= itemStat(game.hud.weaponId, 6);
                delta5 -= itemStat(game.hud.weaponId, 7);
            } else if (game.hud.weaponId == -1 && game.hud.equipA[1] != -1 && itemStat(item, 4) == itemStat(game.hud.equipA[1], 8)) {
                // Set bonus would be gained
                delta0 += itemStat(game.hud.equipA[1], 2);
                delta1 += itemStat(game.hud.equipA[1], 3);
                delta2 += itemStat(game.hud.equipA[1], 4);
                delta3 += itemStat(game.hud.equipA[1], 5);
                delta4 += itemStat(game.hud.equipA[1], 6);
                delta5 += itemStat(game.hud.equipA[1], 7);
            }
        } else if (BoardUtils.getInt(item, 0) == 1) {
            if (game.hud.equipA[1] == -1) {
                delta3 = itemStat(item, 0);
                delta5 = itemStat(item, 1);
            } else {
                delta3 = itemStat(item, 0) - itemStat(game.hud.equipA[1], 0);
                delta5 = itemStat(item, 1) - itemStat(game.hud.equipA[1], 1);
            }
            if (game.hud.weaponId != -1 && itemStat(game.hud.equipA[0], 4) != itemStat(item, 8)) {
                // Set bonus would be lost
                delta0 -= itemStat(game.hud.weaponId, 2);
                delta1 -= itemStat(game.hud.weaponId, 3);
                delta2 -= itemStat(game.hud.weaponId, 4);
                delta3 -= itemStat(game.hud.weaponId, 5);
                delta4 -= itemStat(game.hud.weaponId, 6);
                delta5 -= itemStat(game.hud.weaponId, 7);
            } else if (game.hud.weaponId == -1 && game.hud.equipA[0] != -1 && itemStat(game.hud.equipA[0], 4) == itemStat(item, 8)) {
                // Set bonus would be gained
                delta0 += itemStat(item, 2);
                delta1 += itemStat(item, 3);
                delta2 += itemStat(item, 4);
                delta3 += itemStat(item, 5);
                delta4 += itemStat(item, 6);
                delta5 += itemStat(item, 7);
            }
        } else if (BoardUtils.getInt(item, 0) == 2) {
            delta0 = itemStat(item, 0);
            delta1 = itemStat(item, 1);
        }
        return new int[]{delta0, delta1, delta2, delta3, delta4, delta5};
    }

    /**
     * Compare two items of the same kind and return their stat differences.
     */
    private int[] compareItems(int item, int other) {
        // Differences between two items of the same kind, in the same six-slot layout. Two items
        // of different kinds give all zeros.
        int delta0 = 0;
        int delta1 = 0;
        int delta2 = 0;
        int delta3 = 0;
        int delta4 = 0;
        int delta5 = 0;
        if (BoardUtils.getInt(item, 0) == 0 && BoardUtils.getInt(other, 0) == 0) {
            delta2 = itemStat(item, 0) - itemStat(other, 0);
            delta4 = itemStat(item, 1) - itemStat(other, 1);
        } else if (BoardUtils.getInt(item, 0) == 1 && BoardUtils.getInt(other, 0) == 1) {
            delta3 = itemStat(item, 0) - itemStat(other, 0);
            delta5 = itemStat(item, 1) - itemStat(other, 1);
        }
        return new int[]{delta0, delta1, delta2, delta3, delta4, delta5};
    }
   static final short LAYOUT_WIDTH = 208;

   /**
    * Inventory page. menuState 0 focuses the equipment slots (pageCursor 0 weapon, 1 armour), 1
    * and 2 are the equipped-item options and unequip confirm, and 3 focuses the bag. 4 to 7 are
    * option boxes for the selected bag item, 8 and 9 the upgrade preview for a bag or equipped
    * weapon, 10 the discard count, 11 the quick-slot choice, 20 and 21 upgrade results, and 22 a
    * failed use.
    */
   private void paintInventory(Graphics graphics) {
      boolean bagFocused = false;
      if (this.menuState == 3) {
         bagFocused = true;
      }

      this.drawTileGrid(graphics, 2, 2, 11, 7, 3);
      this.drawFloor(graphics, 2, 10, 11, 3);
      this.drawTileGrid(graphics, 2, 14, 11, 3, 3);
      this.drawIconRow(graphics, 34, 40, new int[]{14, 15});
      TextRenderer.drawNumber(graphics, this.images[20], PlayerStats.gold, 125, 42, 8, 10, 10, false);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The shop resizes the same bag to 5 by 8, so the 11-by-3 layout is restored whenever this
      // page draws.
      if (this.controller.columns != 11 || this.controller.rows != 3) {
         this.controller.resize(11, 3, false);
      }

      this.drawGrid(graphics, 2, 10, bagFocused);
      if (this.menuState == 0 || this.menuState == 1 || this.menuState == 2 || this.menuState == 3 || this.menuState == 4 || this.menuState == 5 || this.menuState == 6 || this.menuState == 7 || this.menuState == 10 || this.menuState == 11 || this.menuState == 22) {
         int[] bonuses;
         // Deltas are previewed only once the bag has focus and holds items. With the equipment
         // row focused, the six figures read 0.
         if (this.menuState != 0 && this.menuState != 1 && this.menuState != 2 && this.controller.itemCount() > 0) {
            bonuses = this.equipDelta(this.controller.getSelectedItem());
         } else {
            bonuses = new int[]{0, 0, 0, 0, 0, 0};
         }

         // The equipped weapon and armour sit on floor tiles (6, 4) and (8, 4), and the weapon
         // also shows its level.
         this.drawFloor(graphics, 6, 4, 1, 1);
         if (this.game.hud.equipA[0] != -1) {
            this.drawItemIcon(graphics, 97, 65, BoardUtils.getInt(this.game.hud.equipA[0], 4));
            TextRenderer.drawNumber(graphics, this.images[18], this.itemStat(this.game.hud.equipA[0], 5), 102, 73, 5, 7, 2, false);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         this.drawFloor(graphics, 8, 4, 1, 1);
         if (this.game.hud.equipA[1] != -1) {
            this.drawItemIcon(graphics, 129, 65, BoardUtils.getInt(this.game.hud.equipA[1], 4));
         }

         // a minus or plus sign in front of each non-zero bonus
         for(int stat = 0; stat < 6; ++stat) {
            // Figures in the left column sit at x 70 and those in the right at x 166. The sign is
            // shown by shifting the strip 104 pixels (glyph 13) for a negative value or 96 pixels
            // (glyph 12) for a positive one. Zero gets no sign.
            int signX;
            if (stat % 2 == 0) {
               signX = 70;
            } else {
               signX = 166;
            }

            int signY;
            switch(stat) {
               case 0:
               case 1:
                  signY = 86;
                  break;
               case 2:
               case 3:
                  signY = 104;
                  break;
               default:
                  signY = 122;
            }

            graphics.setClip(signX, signY, 8, 10);
            if (bonuses[stat] < 0) {
               graphics.drawImage(this.images[20], signX - 2 * 52, signY, 0);
            } else if (bonuses[stat] > 0) {
               graphics.drawImage(this.images[20], signX - 2 * 48, signY, 0);
            }
         }

         this.drawIconRow(graphics, 34, 84, new int[]{2, 4});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[0]), 70, 86, 8, 10, 5, false);
         this.drawIconRow(graphics, 130, 84, new int[]{3, 4});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[1]), 166, 86, 8, 10, 5, false);
         this.drawIconRow(graphics, 34, 102, new int[]{5, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[2]), 70, 104, 8, 10, 5, false);
         this.drawIconRow(graphics, 130, 102, new int[]{7, 8});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[3]), 166, 104, 8, 10, 5, false);
         this.drawIconRow(graphics, 34, 120, new int[]{9, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[4]), 70, 122, 8, 10, 4, false);
         graphics.setClip(102, 122, 8, 10);
         graphics.drawImage(this.images[20], 14, 122, 0);
         this.drawIconRow(graphics, 130, 120, new int[]{10, 11});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(bonuses[5]), 166, 122, 8, 10, 4, false);
         graphics.setClip(198, 122, 8, 10);
         graphics.drawImage(this.images[20], 110, 122, 0);
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else if (this.menuState == 8 || this.menuState == 9 || this.menuState == 20 || this.menuState == 21) {
         this.drawFloor(graphics, 4, 4, 2, 2);
         // Upgrade preview. The weapon is the selected bag item in states 8 and 20, and the
         // equipped weapon in 9 and 21. Level is stat 5 and the cost is stat 3 times 100. The
         // upgraded weapon is item id + 1, so the comparison uses that id unless the level is
         // already 9.
         int item = 0;
         if (this.menuState != 8 && this.menuState != 20) {
            if (this.menuState == 9 || this.menuState == 21) {
               item = this.game.hud.equipA[0];
            }
         } else {
            item = this.controller.getSelectedItem();
         }

         this.drawIconRow(graphics, 122, 89, new int[]{0, 1});
         TextRenderer.drawNumber(graphics, this.images[20], this.itemStat(item, 5), 152, 91, 8, 10, 3, false);
         this.drawIconRow(graphics, 64, 104, new int[]{14, 15});
         TextRenderer.drawNumber(graphics, this.images[20], this.itemStat(item, 3) * 100, 95, 106, 8, 10, 10, false);
         int[] difference;
         if (this.itemStat(item, 5) != 9) {
            difference = this.compareItems(item + 1, item);
         } else {
            difference = this.compareItems(item, item);
         }

         this.drawIconRow(graphics, 34, 124, new int[]{5, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(difference[2]), 70, 126, 8, 10, 5, false);
         this.drawIconRow(graphics, 130, 124, new int[]{9, 6});
         TextRenderer.drawNumber(graphics, this.images[20], GameMath.abs(difference[4]), 166, 126, 8, 10, 4, false);
         graphics.setClip(198, 126, 8, 10);
         graphics.drawImage(this.images[20], 110, 126, 0);
         graphics.setClip(70, 126, 8, 10);
         graphics.drawImage(this.images[20], -26, 126, 0);
         graphics.setClip(166, 126, 8, 10);
         graphics.drawImage(this.images[20], 70, 126, 0);
         // images[24] holds 30-pixel portraits, and stat 2 picks one, counting from 1.
         graphics.setClip(65, 65, 30, 30);
         graphics.drawImage(this.images[24], 65 - (this.itemStat(item, 2) - 1) * 30, 65, 0);
         if (this.game.textRenderer.needsText()) {
            this.game.textRenderer.setText((new StringBuffer()).append(BoardUtils.getText(item, 1)).append(":").append(BoardUtils.getText(item, 2)).toString(), 176, 50, false, 0, 16777215);
         }

         this.game.textRenderer.draw(graphics, 32, 224, -2, 50, true);
         graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         int frameWidth = 176;
         int frameHeight = 50;
         int frameX = (GameCanvas.screenWidth - frameWidth) / 2;
         int frameY = (GameCanvas.screenHeight - frameHeight) / 2 + 30;
         this.drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
         graphics.setColor(16777215);
         graphics.drawString("\u662f\u5426\u5347\u7ea7", frameX + frameWidth / 2, frameY + frameHeight / 2 - 10, 17);
         // pageCursor, set by handleEquipKey, picks the result: 0 when gold was short, 2 when the
         // weapon was already at level 9, 3 after a paid upgrade.
         if (this.menuState == 20 || this.menuState == 21) {
            int boxWidth = 128;
            int boxHeight = 50;
            int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            String[] messages = new String[]{"\u91d1\u94b1\u4e0d\u8db3", "\u65e0\u9700\u4f7f\u7528", "\u5df2\u7ecf\u6ee1\u7ea7", "\u5347\u7ea7\u6210\u529f"};
            this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16777215);
            graphics.drawString(messages[this.pageCursor], boxX + boxWidth / 2, boxY + boxHeight / 2 - 20, 17);
            graphics.drawImage(this.images[22], boxX + boxWidth / 2, boxY + boxHeight - this.images[22].getHeight() - 5, 17);
            return;
         }
      }

      // Shown after refillFromSelected fails; handleEquipKey sets pageCursor to 1 for this case.
      if (this.menuState == 22) {
         int boxWidth = 128;
         int boxHeight = 50;
         int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
         int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
         String[] messages = new String[]{"\u91d1\u94b1\u4e0d\u8db3", "\u65e0\u9700\u4f7f\u7528", "\u5df2\u7ecf\u6ee1\u7ea7"};
         this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
         graphics.setColor(16777215);
         graphics.drawString(messages[this.pageCursor], boxX + boxWidth / 2, boxY + boxHeight / 2 - 20, 17);
         graphics.drawImage(this.images[22], boxX + boxWidth / 2, boxY + boxHeight - this.images[22].getHeight() - 5, 17);
         return;
      }

      // Equipment cursor on the two slots drawn at tiles (6, 4) and (8, 4), which with 16-pixel
      // tiles is x 96 or 128 at y 64. The local tileSize hides the class constant of 14.
      if (this.menuState == 0) {
         if (!this.cursorHidden) {
            int markX = 0;
            int tileSize = 16;
            if (this.pageCursor == 0) {
               markX = 6 * tileSize;
            } else if (this.pageCursor == 1) {
               markX = 8 * tileSize;
            }

            int markY = 4 * tileSize;
            graphics.setColor(16711680);
            graphics.drawRect(markX - 1, markY - 1, tileSize + 1, tileSize + 1);
            graphics.drawRect(markX - 2, markY - 2, tileSize + 3, tileSize + 3);
            byte equippedItem = this.game.hud.equipA[this.pageCursor];
            if (equippedItem != -1) {
               if (this.game.textRenderer.needsText()) {
                  this.game.textRenderer
                     .setText(
                        (new StringBuffer())
                           .append(BoardUtils.getText(equippedItem, 1))
                           .append(":")
                           .append(BoardUtils.getText(equippedItem, 2))
                           .toString(),
                        176,
                        50,
                        false,
                        0,
                        16777215
                     );
               }

               this.game.textRenderer.draw(graphics, 32, 224, -2, 50, true);
               graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
         }
      } else if (this.menuState != 1 && this.menuState != 5) {
         if (this.menuState != 2 && this.menuState != 7) {
            if (this.menuState != 4 && this.menuState != 6) {
               if (this.menuState == 3) {
                  if (this.game.textRenderer.needsText() && this.controller.itemCount() > 0) {
                     int selected = this.controller.getSelectedItem();
                     this.game.textRenderer
                        .setText(
                           (new StringBuffer())
                              .append(BoardUtils.getText(selected, 1))
                              .append(":")
                              .append(BoardUtils.getText(selected, 2))
                              .toString(),
                           176,
                           50,
                           false,
                           0,
                           16777215
                        );
                  }

                  this.game.textRenderer.draw(graphics, 32, 224, -2, 50, true);
                  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               } else if (this.menuState == 10) {
                  int boxWidth = 128;
                  int boxHeight = 80;
                  int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
                  int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
                  this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                  graphics.setColor(16777215);
                  graphics.drawString("\u4e22\u5f03\u6570\u91cf", boxX + boxWidth / 2, boxY + boxHeight / 2 - 30, 17);
                  TextRenderer.drawNumber(
                     graphics, this.images[20], this.discardCount, boxX + boxWidth / 2 - 8, boxY + boxHeight / 2, 8, 10, 2, false
                  );
                  graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                  graphics.drawImage(this.images[22], boxX + 10, boxY + boxHeight - this.images[22].getHeight() - 10, 0);
                  graphics.drawImage(
                     this.images[23], boxX + boxWidth - 10 - this.images[23].getWidth(), boxY + boxHeight - this.images[23].getHeight() - 10, 0
                  );
                  if (this.pageCursor == 0) {
                     GameMath.drawImage(
                        this.images[9],
                        graphics,
                        2,
                        boxX + boxWidth / 2 + 10,
                        boxY + boxHeight / 2 - 2
                     );
                     graphics.drawImage(
                        this.images[9],
                        boxX + boxWidth / 2 - 10 - this.images[9].getWidth(),
                        boxY + boxHeight / 2 - 2,
                        0
                     );
                  } else if (this.pageCursor == 1) {
                     GameMath.drawImage(
                        this.images[9],
                        graphics,
                        2,
                        boxX + boxWidth - 10 - this.images[23].getWidth() - this.images[9].getWidth(),
                        boxY + boxHeight - this.images[23].getHeight() - 10
                     );
                     graphics.drawImage(
                        this.images[9],
                        boxX + boxWidth - 10,
                        boxY + boxHeight - this.images[23].getHeight() - 10,
                        0
                     );
                  } else if (this.pageCursor == 2) {
                     GameMath.drawImage(
                        this.images[9],
                        graphics,
                        2,
                        boxX + 10 - this.images[9].getWidth(),
                        boxY + boxHeight - this.images[22].getHeight() - 10
                     );
                     graphics.drawImage(
                        this.images[9],
                        boxX + 10 + this.images[22].getWidth(),
                        boxY + boxHeight - this.images[22].getHeight() - 10,
                        0
                     );
                  }

                  return;
               } else if (this.menuState == 11) {
                  int boxWidth = 128;
                  int boxHeight = 50;
                  int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
                  int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
                  this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                  // The quick slots are centred in the box with 6 pixels between frames. Four
                  // 20-pixel frames in a 128-pixel box start 15 pixels in, since (128 - 104) / 2 +
                  // 3 = 15.
                  int slotsX = boxX + (boxWidth - this.game.hud.equipB.length * (this.images[25].getWidth() + 6)) / 2 + 3;
                  int slotsY = boxY + 16;

                  for(int slot = 0; slot < this.game.hud.equipB.length; ++slot) {
                     graphics.drawImage(this.images[25], slotsX + slot * (this.images[25].getWidth() + 6), slotsY, 0);
                     // values from 100 up refer to an inventory slot
                     if (this.game.hud.equipB[slot] >= 100) {
                        int inventorySlot = this.game.hud.equipB[slot] - 100;
                        int slotItem = this.controller.getSlotItem(inventorySlot);
                        this.drawItemIcon(
                           graphics,
                           slotsX + slot * (this.images[25].getWidth() + 6) + (this.images[25].getWidth() - 14) / 2,
                           slotsY + (this.images[25].getHeight() - 14) / 2,
                           BoardUtils.getInt(slotItem, 4)
                        );
                        TextRenderer.drawNumber(
                           graphics,
                           this.images[18],
                           this.controller.getSlotCount(inventorySlot),
                           slotsX + slot * (this.images[25].getWidth() + 6),
                           slotsY,
                           5,
                           7,
                           2,
                           false
                        );
                     } else if (this.game.hud.equipB[slot] != -1) {
                        this.drawSkillIcon(
                           graphics,
                           slotsX + slot * (this.images[25].getWidth() + 6) + (this.images[25].getWidth() - 16) / 2,
                           slotsY + (this.images[25].getHeight() - 16) / 2,
                           this.game.hud.equipB[slot]
                        );
                     }

                     TextRenderer.drawNumber(
                        graphics,
                        this.images[26],
                        slot + 3,
                        slotsX + slot * (this.images[25].getWidth() + 6) + this.images[25].getWidth() - 7,
                        slotsY + this.images[25].getHeight() - 7,
                        7,
                        7,
                        1,
                        false
                     );
                     graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                     if (slot == this.pageCursor) {
                        GameMath.drawImage(
                           this.images[9],
                           graphics,
                           2,
                           slotsX + slot * (this.images[25].getWidth() + 6) - this.images[9].getWidth(),
                           slotsY + (this.images[25].getHeight() - this.images[9].getHeight()) / 2
                        );
                     }
                  }
               }
            } else {
               // Three-option boxes for states 4 and 6. Arrows on both sides mark the chosen row,
               // in 25-pixel steps.
               int boxWidth = 128;
               int boxHeight = 90;
               int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
               int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
               this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
               graphics.setColor(16777215);
               if (this.menuState == 4) {
                  graphics.drawString("\u5347\u7ea7", boxX + boxWidth / 2, boxY + boxHeight / 2 - 35, 17);
                  graphics.drawString("\u88c5\u5907", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
                  graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2 + 15, 17);
               } else if (this.menuState == 6) {
                  graphics.drawString("\u4f7f\u7528", boxX + boxWidth / 2, boxY + boxHeight / 2 - 35, 17);
                  graphics.drawString("\u5feb\u6377", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
                  graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2 + 15, 17);
               }

               GameMath.drawImage(this.images[9], graphics, 2, boxX + 20, boxY + boxHeight / 2 - 30 + this.pageCursor * 25);
               graphics.drawImage(
                  this.images[9],
                  boxX + boxWidth - 20 - this.images[9].getWidth(),
                  boxY + boxHeight / 2 - 30 + this.pageCursor * 25,
                  0
               );
            }
         } else {
            int boxWidth = 128;
            int boxHeight = 50;
            int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
            int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
            this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16777215);
            if (this.menuState == 2) {
               graphics.drawString("\u5378\u4e0b", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
            } else if (this.menuState == 7) {
               graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);
            }

            GameMath.drawImage(this.images[9], graphics, 2, boxX + 20, boxY + boxHeight / 2 - 5 + 0);
            graphics.drawImage(
               this.images[9],
               boxX + boxWidth - 20 - this.images[9].getWidth(),
               boxY + boxHeight / 2 - 5 + 0,
               0
            );
         }
      } else {
         // Two-option boxes for states 1 and 5, using the same 25-pixel row step.
         int boxWidth = 128;
         int boxHeight = 80;
         int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
         int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
         this.drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
         graphics.setColor(16777215);
         if (this.menuState == 1) {
            graphics.drawString("\u5347\u7ea7", boxX + boxWidth / 2, boxY + boxHeight / 2 - 25, 17);
            graphics.drawString("\u5378\u4e0b", boxX + boxWidth / 2, boxY + boxHeight / 2, 17);
         } else if (this.menuState == 5) {
            graphics.drawString("\u88c5\u5907", boxX + boxWidth / 2, boxY + boxHeight / 2 - 25, 17);
            graphics.drawString("\u4e22\u5f03", boxX + boxWidth / 2, boxY + boxHeight / 2, 17);
         }

         GameMath.drawImage(this.images[9], graphics, 2, boxX + 20, boxY + boxHeight / 2 - 20 + this.pageCursor * 25);
         graphics.drawImage(
            this.images[9],
            boxX + boxWidth - 20 - this.images[9].getWidth(),
            boxY + boxHeight / 2 - 20 + this.pageCursor * 25,
            0
         );
      }

      GameCanvas.drawSoftKeys(graphics, (byte)0, (byte)1, this.softKeyColor);
   }
    static final short ICON_SIZE = 210;

    // Keys: 1/50 up, 6/56 down, 2/52 left, 5/54 right, 8/53/-6 confirm, -7 back.
    private void handleEquipKey(int key) {
        // Transitions for the inventory page. Each state change that shows new text also resets
        // the text renderer, so the info box is laid out again.
        if (menuState == 0) {
            if (key == Canvas.LEFT || key == GameMath.DIGIT_4 ) {
                pageCursor = (byte)((pageCursor ) == 0 ? 1 : 0);
                game.textRenderer.reset();
            } else if (key == Canvas.RIGHT || key == GameMath.DIGIT_6 ) {
                pageCursor = (byte)((pageCursor ) == 1 ? 0 : 1);
                game.textRenderer.reset();
            } else if (key == Canvas.DOWN || key == GameMath.DIGIT_8 ) {
                menuState = 3;
                game.textRenderer.reset();
            } else if (key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT ) {
                // An empty slot has no options. A weapon at level 9 cannot be upgraded, so it goes
                // straight to the unequip confirmation; the armour slot always does.
                if (game.hud.equipA[pageCursor] == -1) {
                    return;
                }
                if(pageCursor == 0) {
                    if(itemStat(game.hud.equipA[pageCursor] , 5) == 9) {
                        menuState = 2;
                    } else {
                        menuState = 1;
                    }
                } else if (pageCursor == 1) {
                    menuState = 2;
                }

            } else if (key == GameMath.KEY_SOFT_RIGHT) {
                cursorHidden = true;
                menuState = 0;
                pageCursor = 0;
                discardCount = 0;
                game.textRenderer.reset();
            }
        } else if (menuState == 1 || menuState == 5) {
            if (key == Canvas.UP || key == GameMath.DIGIT_2 ) {
                pageCursor = (byte)((pageCursor ) == 0 ? 1 : 0);
            } else if (key == Canvas.DOWN || key == GameMath.DIGIT_8 ) {
                pageCursor = (byte)((pageCursor ) == 1 ? 0 : 1);
            } else if (key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT ) {
                if (menuState == 1) {
                    if (pageCursor == 0) {
                        menuState = 9;
                    } else if (pageCursor == 1) {
                        // Option 1 unequips the weapon at once and returns to the equipment row.
                        unequipSlot(0);
                        menuState = 0;
                        pageCursor = 0;
                    }
                } else if (menuState == 5) {
                    if (pageCursor == 0) {
                        // Option 0 equips the selected bag item. selectWeapon handles both weapons
                        // and armour.
                        menuState = 3;
                        selectWeapon();
                    } else if (pageCursor == 1) {
                        controller.dropSelected();
                        menuState = 3;
                    }
                    pageCursor = 0;
                }
                game.textRenderer.reset();
            } else if (key == GameMath.KEY_SOFT_RIGHT) {
                if (menuState == 1) {
                    menuState = 0;
                } else if (menuState == 5 || menuState == 6) {
                    menuState = 3;
                }
                game.textRenderer.reset();
            }
        } else if (menuState == 2 || menuState == 7) {
            if (key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT ) {
                if (menuState == 2) {
                    unequipSlot(pageCursor);
                    menuState = 0;
                    pageCursor = 0;
                } else if (menuState == 7) {
                    // Items with a stack limit of 1 are discarded at once. Others open the count
                    // box, starting at 1.
                    if(BoardUtils.getInt(controller.getSelectedItem() , 5) == 1) {
                        controller.dropSelected();
                        menuState = 3;
                    } else {
                        menuState = 10;
                        pageCursor = 0;
                        discardCount = 1;
                    }

                }
                game.textRenderer.reset();
            } else if (key == GameMath.KEY_SOFT_RIGHT) {
                if (menuState == 2) {
                    menuState = 0;
                } else if (menuState == 7) {
                    menuState = 3;
                }
                game.textRenderer.reset();
            }
        } else if (menuState == 3) {
            byte action = mapKeyAction(key);
            if (action == 0) {

                // The item's kind and level pick the option box. Weapons below level 9 get
                // upgrade, equip and discard (4). Maxed weapons and armour get equip and discard
                // (5). Kind 2 gets use, quick and discard (6), and every other kind only discard
                // (7).
                int selectedItem = controller.getSelectedItem();

                if(BoardUtils.getInt(selectedItem , 0) == 0) {
                    if(itemStat(selectedItem , 5) == 9) {
                        menuState = 5;
                    } else {
                        menuState = 4;
                    }
                } else if(BoardUtils.getInt(selectedItem , 0) == 1) {
                    menuState = 5;
                } else if(BoardUtils.getInt(selectedItem , 0) == 2) {
                    menuState = 6;
                } else {
                    menuState = 7;
                }
                pageCursor = 0;
                discardCount = 0;
                game.textRenderer.reset();
            } else if (action == 1) {
                pageCursor = 0;
                discardCount = 0;
                menuState = 0;
                game.textRenderer.reset();
            }
        } else if (menuState == 4 || menuState == 6) {
            if (key == Canvas.UP || key == GameMath.DIGIT_2 ) {
                // The three options wrap: up from 0 goes to 2, and down from 2 goes to 0.
                pageCursor = (byte)((pageCursor - 1) < 0 ? 2 : pageCursor - 1);
            } else if (key == Canvas.DOWN || key == GameMath.DIGIT_8 ) {
                pageCursor = (byte)((pageCursor + 1) > 2 ? 0 : pageCursor + 1);
            } else if (key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT ) {
                if (menuState == 4) {
                    if (pageCursor == 0) {
                        menuState = 8;
                    } else if (pageCursor == 1) {
                        menuState = 3;
                        selectWeapon();
                    } else if (pageCursor == 2) {
                        controller.dropSelected();
                        menuState = 3;
                    }
                    pageCursor = 0;
                } else if (menuState == 6) {
                    if (pageCursor == 0) {
                        // On success the bag stays focused. A failed use shows message 1 in state
                        // 22.
                        if(refillFromSelected()) {
                            menuState = 3;
                        } else {
                            menuState = 22;
                            pageCursor = 1;

                        }
                    } else if (pageCursor == 1) {
                        menuState = 11;
                        pageCursor = 0;
                    } else if (pageCursor == 2) {
                        if (BoardUtils.getInt(controller.getSelectedItem() , 5) == 1) {
                            controller.dropSelected();
                            menuState = 3;
                        } else {
                            menuState = 10;
                            pageCursor = 0;
                            discardCount = 1;
                        }
                    }
                }
                game.textRenderer.reset();
            } else if (key == GameMath.KEY_SOFT_RIGHT) {
                menuState = 3;
                game.textRenderer.reset();
            }
        } else if (menuState == 10) {
            // In the count box the cursor starts on the number. Down or confirm moves it to the
            // buttons, and up returns it.
            if (pageCursor == 0) {
                if (key == Canvas.LEFT || key == GameMath.DIGIT_4 ) {
                    --discardCount;
                    // The count wraps between 1 and the stack size. With 5 held, left from 1 gives
                    // 5 and right from 5 gives 1.
                    discardCount = (byte)(discardCount < 1 ? controller.getSelectedCount() : discardCount);
                } else if (key == Canvas.RIGHT || key == GameMath.DIGIT_6 ) {
                    ++discardCount;
                    discardCount = (byte)(discardCount > controller.getSelectedCount() ? 1 : discardCount);
                } else if (key == Canvas.DOWN || key == GameMath.DIGIT_8 ) {
                    pageCursor = 1;
                } else if (key == Canvas.FIRE || key == GameMath.DIGIT_5 ) {
                    pageCursor = 1;
                }
            } else if (pageCursor == 1 || pageCursor == 2) {
                if (key == Canvas.UP || key == GameMath.DIGIT_2 ) {
                    pageCursor = 0;
                } else if (key == Canvas.LEFT || key == GameMath.DIGIT_4 ) {
                    pageCursor = (byte)(pageCursor == 1 ? 2 : 1);
                } else if (key == Canvas.RIGHT || key == GameMath.DIGIT_6 ) {
                    pageCursor = (byte)(pageCursor == 2 ? 1 : 2);
                } else if (key == Canvas.FIRE || key == GameMath.DIGIT_5 ) {
                    if (pageCursor == 1) {
                        menuState = 3;
                        pageCursor = 0;
                    } else if (pageCursor == 2) {
                        controller.takeSelected(discardCount);
                        discardCount = 0;
                        menuState = 3;
                        pageCursor = 0;
                    }

                }
            }
        } else if (menuState == 11) {
            if (key == Canvas.LEFT || key == GameMath.DIGIT_4 ) {
                // The four quick slots wrap in both directions.
                pageCursor = (byte)((pageCursor - 1) < 0 ? 3 : pageCursor - 1);
            } else if (key == Canvas.RIGHT || key == GameMath.DIGIT_6 ) {
                pageCursor = (byte)((pageCursor + 1) > 3 ? 0 : pageCursor + 1);
            } else if (key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT ) {
                // Quick slot p always points at inventory slot p. Choosing slot 2 stores 102 and
                // asks the bag to assign the selected item to inventory slot 2, which drawHud then
                // shows.
                game.hud.equipB[pageCursor] = (byte)(100 + pageCursor);
                controller.assignSelectedToSlot(pageCursor);

            } else if (key == GameMath.KEY_SOFT_RIGHT) {
                menuState = 3;
            }
        } else if (menuState == 20 || menuState == 21) {
            if (key == Canvas.FIRE || key == GameMath.DIGIT_5 ) {
                if (menuState == 20) {
                    menuState = 8;
                } else if (menuState == 21) {
                    menuState = 9;
                }
                pageCursor = 0;
            }
        } else if (menuState == 22) {
            if (key == Canvas.FIRE || key == GameMath.DIGIT_5 ) {
                menuState = 3;
                pageCursor = 0;
            }
        } else if (menuState == 8 || menuState == 9) {
            if (key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT ) {
                int newWeaponID = 0;
                if (menuState == 8) {
                    newWeaponID = controller.getSelectedItem();
                } else if (menuState == 9) {
                    newWeaponID = game.hud.equipA[0];
                }
                // The level check comes before payment, so a maxed weapon shows its message
                // without costing gold.
                if(itemStat(newWeaponID , 5) == 9) {
                    if (menuState == 8) {
                        menuState = 20;
                    } else if (menuState == 9) {
                        menuState = 21;
                    }
                    pageCursor = 2;
                    return;
                }

                // The price is stat 3 times 100, so a stat 3 of 15 costs 1500 gold.
                if (PlayerStats.gold >= itemStat(newWeaponID , 3)*100) {
                    PlayerStats.gold -= itemStat(newWeaponID , 3)*100;

                    if (menuState == 8) {
                        controller.replaceSelectedItem(newWeaponID + 1 , 1);
                    } else if (menuState == 9) {
                        // For the equipped weapon, the old stats are removed and the next level's
                        // stats added, because the hud holds them directly. A bag weapon is simply
                        // replaced by the next item id.
                        game.hud.attackPower -= itemStat( game.hud.equipA[0] , 0);
                        game.hud.speed -= itemStat( game.hud.equipA[0] , 1);
                        game.hud.attackPower += itemStat(newWeaponID + 1 , 0);
                        game.hud.speed += itemStat(newWeaponID + 1 , 1);
                        game.hud.equipA[0] = (byte)(newWeaponID + 1);
                    }
                    if (menuState == 8) {
                        menuState = 20;
                    } else if (menuState == 9) {
                        menuState = 21;
                    }
                    pageCursor = 3;
                    game.textRenderer.reset();
                } else {
                    if (menuState == 8) {
                        menuState = 20;
                    } else if (menuState == 9) {
                        menuState = 21;
                    }
                    pageCursor = 0;
                }
            } else if (key == GameMath.KEY_SOFT_RIGHT) {
                if (menuState == 8) {
                    menuState = 3;
                } else if (menuState == 9) {
                    menuState = 0;
                }
                pageCursor = 0;
                game.textRenderer.reset();
            }
        }
    }

    /**
     * Equips the selected bag item into equipA[0] (kind 0) or equipA[1] (kind 1). It moves the
     * item's two stats into the hud and returns the previous piece to the bag. The set bonus is
     * recomputed afterwards.
     */
    private void selectWeapon() {
        int itemID = controller.getSelectedItem();

        if (BoardUtils.getInt(itemID , 0) == 0) {
            int equippedItemID = game.hud.equipA[0];

            if (equippedItemID == -1) {
                game.hud.attackPower += itemStat(itemID , 0);
                game.hud.speed += itemStat(itemID , 1);
                game.hud.equipA[0] = ((byte)itemID);
                // The selected item is removed before the old piece is added, so the freed bag
                // slot is available for it.
                controller.dropSelected();
            } else {
                game.hud.attackPower -= itemStat( equippedItemID , 0);
                game.hud.speed -= itemStat( equippedItemID , 1);
                game.hud.attackPower += itemStat(itemID , 0);
                game.hud.speed += itemStat(itemID , 1);
                game.hud.equipA[0] = ((byte)itemID);
                controller.dropSelected();
                controller.addItem(equippedItemID , 1);
            }
            // The sprite level follows weapon stat 2, with 9 mapped to 0.
            game.hud.spriteLevel = ((byte)itemStat( ((byte)itemID) , 2));
            if(game.hud.spriteLevel == 9) {
                 game.hud.spriteLevel = 0;

            }            System.out.println("iCanvas.iHero.Weapons:" + game.hud.spriteLevel );

        } else if (BoardUtils.getInt(itemID , 0) == 1) {
            int equippedItemID = game.hud.equipA[1];

            if (equippedItemID == -1) {
                game.hud.defensePower += itemStat(itemID , 0);
                game.hud.magicDefense += itemStat(itemID , 1);
                game.hud.equipA[1] = ((byte)itemID);
                controller.dropSelected();
            } else {
                game.hud.defensePower -= itemStat( equippedItemID , 0);
                game.hud.magicDefense -= itemStat( equippedItemID , 1);
                game.hud.defensePower += itemStat(itemID , 0);
                game.hud.magicDefense += itemStat(itemID , 1);
                game.hud.equipA[1] = ((byte)itemID);
                controller.dropSelected();
                controller.addItem(equippedItemID , 1);
            }
        }

        // Matching weapon and armour grant a set bonus; otherwise any active bonus is removed.
        if(game.hud.equipA[0] == -1 || game.hud.equipA[1] == -1 || itemStat( game.hud.equipA[0] , 4) != itemStat( game.hud.equipA[1] , 8 )){
            // The bonus is applied or removed only once: weaponId is -1 while no bonus is active,
            // so re-equipping a matching pair does not add it twice. hp and energy are clamped
            // whenever their caps change.
            if(game.hud.weaponId != -1) {
                game.hud.hpCap -= itemStat(game.hud.weaponId , 2);
                game.hud.hp = (game.hud.hp > game.hud.hpCap ? game.hud.hpCap : game.hud.hp);
                game.hud.energyCap -= itemStat(game.hud.weaponId , 3);
                game.hud.energy = (game.hud.energy > game.hud.energyCap ? game.hud.energyCap : game.hud.energy);
                game.hud.attackPower -= itemStat(game.hud.weaponId , 4);
                game.hud.defensePower -= itemStat(game.hud.weaponId , 5);
                game.hud.speed -= itemStat(game.hud.weaponId , 6);
                game.hud.magicDefense -= itemStat(game.hud.weaponId , 7);
                game.hud.weaponId = -1;
            }

        } else if (game.hud.weaponId == -1) {
            game.hud.weaponId = game.hud.equipA[1];
            game.hud.hpCap += itemStat(game.hud.weaponId , 2);
            game.hud.hp = (game.hud.hp > game.hud.hpCap ? game.hud.hpCap : game.hud.hp);
            game.hud.energyCap += itemStat(game.hud.weaponId , 3);
            game.hud.energy = (game.hud.energy > game.hud.energyCap ? game.hud.energyCap : game.hud.energy);
            game.hud.attackPower += itemStat(game.hud.weaponId , 4);
            game.hud.defensePower += itemStat(game.hud.weaponId , 5);
            game.hud.speed += itemStat(game.hud.weaponId , 6);
            game.hud.magicDefense += itemStat(game.hud.weaponId , 7);

        }
    }

    /**
     * Returns the piece in slot 0 or 1 to the bag and takes its stats off the hud. Any set bonus
     * goes as well, since one piece is now missing. Slot 0 also resets the sprite level to 1.
     */
    private void unequipSlot(int slotIndex) {

        if (slotIndex == 0) {
            game.hud.attackPower -= itemStat(game.hud.equipA[0], 0);
            game.hud.speed -= itemStat(game.hud.equipA[0], 1);
            controller.addItem(game.hud.equipA[0], 1);
            game.hud.equipA[0] = -1;
            game.hud.spriteLevel = 1 ;
        } else if (slotIndex == 1) {
            game.hud.defensePower -= itemStat(game.hud.equipA[1], 0);
            game.hud.magicDefense -= itemStat(game.hud.equipA[1], 1);
            controller.addItem(game.hud.equipA[1], 1);
            game.hud.equipA[1] = -1;
        }
        if(game.hud.weaponId != -1) {
            game.hud.hpCap -= itemStat(game.hud.weaponId , 2);
            game.hud.hp = (game.hud.hp > game.hud.hpCap ? game.hud.hpCap : game.hud.hp);
            game.hud.energyCap -= itemStat(game.hud.weaponId , 3);
            game.hud.energy = (game.hud.energy > game.hud.energyCap ? game.hud.energyCap : game.hud.energy);
            game.hud.attackPower -= itemStat(game.hud.weaponId , 4);
            game.hud.defensePower -= itemStat(game.hud.weaponId , 5);
            game.hud.speed -= itemStat(game.hud.weaponId , 6);
            game.hud.magicDefense -= itemStat(game.hud.weaponId , 7);
            game.hud.weaponId = -1;
        }
    }

    /**
     * Uses one of the selected item: stat 0 restores hp and stat 1 energy, each capped at its
     * maximum. It returns false and keeps the item when the stat it would restore is already full.
     * For example, hp 80 of 100 with a 50-point item becomes 100.
     */
    private boolean refillFromSelected() {

        int item = controller.getSelectedItem();

        if (itemStat(item , 0) <= 0 || itemStat(item , 1) <= 0) {
            if (itemStat(item , 0) > 0 && itemStat(item , 1) == 0) {
                if (game.hud.hp >= game.hud.hpCap) {
                    return false;
                }
                game.hud.hp = (game.hud.hp + itemStat(item , 0) > game.hud.hpCap ?
                        game.hud.hpCap : (short) (game.hud.hp + itemStat(item , 0)));
                controller.takeSelected(1);
            } else if (itemStat(item , 0) == 0 && itemStat(item , 1) > 0) {
                if (game.hud.energy >= game.hud.energyCap) {
                    return false;
                }
                game.hud.energy = (game.hud.energy + itemStat(item , 1) > game.hud.energyCap ?
                        game.hud.energyCap : (short) (game.hud.energy + itemStat(item , 1)));
                controller.takeSelected(1);
            }
            return true;
        }
        // Two-stat items are refused only when both stats are full. Otherwise both are raised and
        // each is capped.
        if (game.hud.hp >= game.hud.hpCap && game.hud.energy >= game.hud.energyCap) {
            return false;
        }
        game.hud.hp = (game.hud.hp + itemStat(item , 0) > game.hud.hpCap ? game.hud.hpCap
                : (short) (game.hud.hp + itemStat(item , 0)));
        game.hud.energy = (game.hud.energy + itemStat(item , 1) > game.hud.energyCap ? game.hud.energyCap
                : (short) (game.hud.energy + itemStat(item , 1)));
        controller.takeSelected(1);

        return true;
    }

    /**
     * Same rules as refillFromSelected, but the item is named by id and taken from the bag with
     * takeItem.
     */
    public boolean refillFromItem(int item) {

        if (itemStat(item , 0) <= 0 || itemStat(item , 1) <= 0) {
            if (itemStat(item , 0) > 0 && itemStat(item , 1) == 0) {
                if (game.hud.hp >= game.hud.hpCap) {
                    return false;
                }
                game.hud.hp = (game.hud.hp + itemStat(item , 0) > game.hud.hpCap ?
                        game.hud.hpCap : (short) (game.hud.hp + itemStat(item , 0)));
                controller.takeItem(item , 1);
            } else if (itemStat(item , 0) == 0 && itemStat(item , 1) > 0) {
                if (game.hud.energy >= game.hud.energyCap) {
                    return false;
                }
                game.hud.energy = (game.hud.energy + itemStat(item , 1) > game.hud.energyCap ?
                        game.hud.energyCap : (short) (game.hud.energy + itemStat(item , 1)));
                controller.takeItem(item , 1);
            }
            return true;
        }
        if (game.hud.hp >= game.hud.hpCap && game.hud.energy >= game.hud.energyCap) {
            return false;
        }
        game.hud.hp = (game.hud.hp + itemStat(item , 0) > game.hud.hpCap ? game.hud.hpCap
                : (short) (game.hud.hp + itemStat(item , 0)));
        game.hud.energy = (game.hud.energy + itemStat(item , 1) > game.hud.energyCap ? game.hud.energyCap
                : (short) (game.hud.energy + itemStat(item , 1)));
        controller.takeItem(item , 1);

        return true;
    }

    /**
     * Skills are items 97 to 104, one per track: tracks 0 to 3 are active skills and 4 to 7
     * passive. The value is base stat 0 plus level times stat 1. Base 20 with step 5 at level 3
     * gives 35.
     */
    public int getSkillValue(int track) {
        return
itemStat(97 + track , 0) + game.hud.items[track] * itemStat(97 + track , 1);
    }

    /**
     * Energy cost grows the same way, from stats 2 and 3.
     */
    public int getSkillEnergyCost(int track) {
        return
itemStat(97 + track , 2) + game.hud.items[track] * itemStat(97 + track , 3);
    }

    /**
     * Cooldown comes from stat 4 and does not change with level. paintSkills labels it in seconds.
     */
    public int getSkillCooldown(int track) {
        return
itemStat(97 + track , 4);
    }

    /**
     * The cost is raw field 3 times the next level, so 200 at level 2 costs 600.
     */
    private int getUpgradeCharge(int track) {
        return BoardUtils.getInt(97+track , 3) + game.hud.items[track] * BoardUtils.getInt(97+track , 3)   ;
    }

    /**
     * Displayed level, one more than the stored count, so a fresh skill shows 1.
     */
    private int getNextLevel(int track) {
        return  game.hud.items[track] + 1  ;
    }

    /**
     * Passive tracks 4 to 7 add their value straight to a hud stat. The old value is taken off
     * before the level rises and the new value added afterwards, with the gold deducted in
     * between. Track 4 rising from value 40 to 50 leaves hpCap 10 higher.
     */
    private void upgrade(int track) {
        if(track == 4) {
            game.hud.hpCap -= getSkillValue(track);
        } else if(track == 5) {
            game.hud.energyCap -= getSkillValue(track);
        } else if (track == 6) {
            game.hud.defensePower -= getSkillValue(track);
        } else if(track == 7) {
            game.hud.magicDefense -= getSkillValue(track);
        }
        PlayerStats.gold -= getUpgradeCharge(track);
        game.hud.items[track]++;

        if(track == 4) {
            game.hud.hpCap += getSkillValue(track);
        } else if(track == 5) {
            game.hud.energyCap += getSkillValue(track);
        } else if (track == 6) {
            game.hud.defensePower += getSkillValue(track);
        } else if(track == 7) {
            game.hud.magicDefense += getSkillValue(track);
        }
    }

    private boolean isMaxLevel(int track) {
        // Levels stop at 9.
        return game.hud.items[track] >= 9;
    }

/**
 * InventoryPanel - Skill upgrade panel and quest log display.
 *
 * <p>Shows the upgradeable skills, lets them be upgraded or put on the quick slots, and lists the current task.
 */

	private void handleSkillKey(int keyCode) {
		// Skills page. menuState 0 chooses a skill. 1 offers upgrade or quick slot for an active
		// skill, and 2 offers upgrade only for a passive one. 3 is the price confirmation and 4
		// picks a quick slot. 5 is a message (pageCursor 0 gold short, 1 maxed). 6 offers quick
		// slot only, for a maxed active skill.
		if (this.menuState == 0) {
			if ((keyCode == Canvas.UP) || (keyCode == GameMath.DIGIT_2)) {
				// Up and down both flip between the active and passive rows.
				this.discardCount = ((byte) (this.discardCount == 0 ? 1 : 0));
				game.textRenderer.reset();
			}

			if ((keyCode != Canvas.DOWN) && (keyCode != GameMath.DIGIT_8)) {
				if ((keyCode == Canvas.LEFT) || (keyCode == GameMath.DIGIT_4)) {
					this.selectedIndex = ((byte) (--this.selectedIndex < 0 ? 3 : this.selectedIndex));
					game.textRenderer.reset();
				} else if ((keyCode == Canvas.RIGHT) || (keyCode == GameMath.DIGIT_6)) {
					this.selectedIndex = ((byte) (++this.selectedIndex > 3 ? 0 : this.selectedIndex));
					game.textRenderer.reset();
				} else if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5) || (keyCode == GameMath.KEY_SOFT_LEFT)) {
					if (this.discardCount == 0) {
						if (!isMaxLevel(this.selectedIndex)) {
							this.pageCursor = 0;
							this.menuState = 1;
						} else {
							this.pageCursor = 0;
							this.menuState = 6;
						}
					} else if ((this.discardCount == 1) && (!isMaxLevel(this.selectedIndex + 4))) {
						this.pageCursor = 0;
						this.menuState = 2;
					}
				} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
					this.cursorHidden = true;
					this.menuState = 0;
					this.pageCursor = 0;
					this.discardCount = 0;
					game.textRenderer.reset();
				}
			} else {
				this.discardCount = ((byte) (this.discardCount == 1 ? 0 : 1));
				game.textRenderer.reset();
			}
		} else if (this.menuState == 1) {
			if ((keyCode == Canvas.UP) || (keyCode == GameMath.DIGIT_2)) {
				this.pageCursor = ((byte) (this.pageCursor == 0 ? 1 : 0));
			} else if ((keyCode == Canvas.DOWN) || (keyCode == GameMath.DIGIT_8)) {
				this.pageCursor = ((byte) (this.pageCursor == 1 ? 0 : 1));
			} else if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5) || (keyCode == GameMath.KEY_SOFT_LEFT)) {
				// Option 0 goes to the price confirmation and option 1 to the quick-slot choice.
				if (this.pageCursor == 0) {
					this.menuState = 3;
				} else if (this.pageCursor == 1) {
					this.menuState = 4;
				}
				this.pageCursor = 0;
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				this.menuState = 0;
				this.pageCursor = 0;
			}
		} else if (this.menuState == 2) {
			// The passive box has a single option, upgrade.
			if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5) || (keyCode == GameMath.KEY_SOFT_LEFT)) {
				this.menuState = 3;
				this.pageCursor = 0;
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				this.menuState = 0;
				this.pageCursor = 0;
			}
		} else if (this.menuState == 3) {
			if ((keyCode == Canvas.LEFT) || (keyCode == GameMath.DIGIT_4)) {
				this.pageCursor = ((byte) (this.pageCursor == 0 ? 1 : 0));
			} else if ((keyCode == Canvas.RIGHT) || (keyCode == GameMath.DIGIT_6)) {
				this.pageCursor = ((byte) (this.pageCursor == 1 ? 0 : 1));
			} else if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5) || (keyCode == GameMath.KEY_SOFT_LEFT)) {
				if (this.pageCursor == 0) {
					this.menuState = 0;
				} else if (this.pageCursor == 1) {
					if (this.discardCount == 1) {
						// Gold is checked before the level, so a maxed skill with too little gold
						// shows the gold message.
						if (PlayerStats.gold >= getUpgradeCharge(this.selectedIndex + 4)) {
							if (!isMaxLevel(this.selectedIndex + 4)) {
								upgrade(this.selectedIndex + 4);
								this.menuState = 0;
								game.textRenderer.reset();
							} else {
								this.menuState = 5;
								this.pageCursor = 1;
							}
						} else {
							this.menuState = 5;
							this.pageCursor = 0;
						}
					} else if (PlayerStats.gold >= getUpgradeCharge(this.selectedIndex)) {
						if (!isMaxLevel(this.selectedIndex)) {
							upgrade(this.selectedIndex);
							this.menuState = 0;
							game.textRenderer.reset();
						} else {
							this.menuState = 5;
							this.pageCursor = 1;
						}
					} else {
						this.menuState = 5;
						this.pageCursor = 0;
					}
				}
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				this.menuState = 0;
				this.pageCursor = 0;
			}
		} else if (this.menuState == 4) {
			if ((keyCode == Canvas.LEFT) || (keyCode == GameMath.DIGIT_4)) {
				this.pageCursor = ((byte) (--this.pageCursor < 0 ? 3 : this.pageCursor));
			} else if ((keyCode == Canvas.RIGHT) || (keyCode == GameMath.DIGIT_6)) {
				this.pageCursor = ((byte) (++this.pageCursor > 3 ? 0 : this.pageCursor));
			} else if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5) || (keyCode == GameMath.KEY_SOFT_LEFT)) {
				// Skill ids are below 100, so drawHud treats the slot as a skill and shows its
				// cooldown.
				game.hud.equipB[this.pageCursor] = this.selectedIndex;
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				this.menuState = 0;
			}
		} else if (this.menuState == 5) {
			if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5)) {
				this.menuState = 0;
				this.pageCursor = 0;
			}
		} else if (this.menuState == 6) {
			// A maxed active skill can still be put on a quick slot.
			if ((keyCode == Canvas.FIRE) || (keyCode == GameMath.DIGIT_5) || (keyCode == GameMath.KEY_SOFT_LEFT)) {
				this.menuState = 4;
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				this.menuState = 0;
			}
		}
	}

	/**
	 * Draws the skills page: four columns with active skills 0 to 3 on top and passive skills 4 to
	 * 7 below. Each slot shows its displayed level, and the selected one gets a red frame. Then
	 * come the info text and the boxes for the current menuState. On a 240 by 320 screen the grid
	 * starts at (240 - 120) / 2 + 5 = 65 and (320 - 60) / 2 - 10 = 120.
	 */
	private void paintSkills(Graphics g) {
		drawTileGrid(g, 2, 2, 11, 2, 3);
		drawTileGrid(g, 3, 5, 9, 8, 3);
		drawTileGrid(g, 2, 14, 11, 3, 3);
		drawIconRow(g, 34, 40, new int[] { 14, 15 });
		TextRenderer.drawNumber(g, this.images[20], PlayerStats.gold, 125, 42, 8, 10, 10, false);

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		int slotStepX = 30;
		int slotStepY = 30;

		int x = (GameCanvas.screenWidth - slotStepX * 4) / 2 + 5;
		int y = (GameCanvas.screenHeight - slotStepY * 2) / 2 - 10;

		for (int i = 0; i < 4; i++) {
			g.drawImage(images[25], x + i * slotStepX, y, 0);
			g.drawImage(images[25], x + i * slotStepX, y + slotStepY, 0);

			drawSkillIcon(g, x + i * slotStepX + (images[25].getWidth() - 16) / 2,
					y + (images[25].getHeight() - 16) / 2, i);
			drawSkillIcon(g, x + i * slotStepX + (images[25].getWidth() - 16) / 2,
					y + slotStepY + (images[25].getHeight() - 16) / 2, i + 4);

			TextRenderer.drawNumber(g, this.images[18], getNextLevel(i),
					x + i * slotStepX + (images[25].getWidth() - 16) / 2 + 6, y + (images[25].getHeight() - 16)
							/ 2 + 9, 5, 7, 2, false);

			TextRenderer.drawNumber(g, this.images[18], getNextLevel(i + 4),
					x + i * slotStepX + (images[25].getWidth() - 16) / 2 + 6, y + slotStepY + (images[25].getHeight() - 16)
							/ 2 + 9, 5, 7, 2, false);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (!cursorHidden && (this.selectedIndex == i)) {
				g.setColor(16711680);
				if (this.discardCount == 0) {
					g.drawRect(x + i * slotStepX, y, images[25].getWidth() - 1, images[25].getHeight() - 1);
					g.drawRect(x + i * slotStepX - 1, y - 1, images[25].getWidth() + 1, images[25].getHeight() + 1);
				} else if (this.discardCount == 1) {
					g.drawRect(x + i * slotStepX, y + slotStepY, images[25].getWidth() - 1, images[25].getHeight() - 1);
					g.drawRect(x + i * slotStepX - 1, y + slotStepY - 1, images[25].getWidth() + 1, images[25].getHeight() + 1);
				}
			}
		}

		if (this.menuState == 0) {
			if (game.textRenderer.needsText()) {
				int skillItem = 97 + this.selectedIndex;
				String upgradeText = "";
				if (this.discardCount == 1) {
					upgradeText = BoardUtils.getText(skillItem + 4, 2);

					// Each passive column names the stat it raises; column 3 shows a percent
					// value.
					switch (this.selectedIndex) {
					case 0:
						upgradeText = upgradeText + "#r增加生命上限：" +
								getSkillValue(this.selectedIndex + 4) + "。";
						break;
					case 1:
						upgradeText = upgradeText + "#r增加灵力上限：" +
								getSkillValue(this.selectedIndex + 4) + "。";
						break;
					case 2:
						upgradeText = upgradeText + "#r增加防御力：" +
								getSkillValue(this.selectedIndex + 4) + "。";
						break;
					case 3:
						upgradeText = upgradeText + "#r增加闪避率：" +
								getSkillValue(this.selectedIndex + 4) + "%。";
						break;
					}
				} else {
					// Active skill 3 shows a duration where the other active skills show attack
					// power.
					if (this.selectedIndex == 3) {
						upgradeText = BoardUtils.getText(skillItem, 1) + ":" + BoardUtils.getText(skillItem, 2) + "#r持续时间：" +
								getSkillValue(this.selectedIndex) + "；消耗灵力：" +
								getSkillEnergyCost(this.selectedIndex) + "；冷却时间：" +
								getSkillCooldown(this.selectedIndex) + "秒。";
					} else {
						upgradeText = BoardUtils.getText(skillItem, 1) + ":" + BoardUtils.getText(skillItem, 2) + "#r攻击力：" +
								getSkillValue(this.selectedIndex) + "；消耗灵力：" +
								getSkillEnergyCost(this.selectedIndex) + "；冷却时间：" +
								getSkillCooldown(this.selectedIndex) + "秒。";
					}
				}
				game.textRenderer.setText(upgradeText, 176, 50, false, 0, 16777215);
			}

			game.textRenderer.draw(g, 32, 224, -2, 50, true);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		if (this.menuState == 1) {
			int boxWidth = 128;
			int boxHeight = 80;
			int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
			int boxY = (GameCanvas.screenHeight - boxHeight) / 2;

			drawFrame(g, boxX, boxY, boxWidth, boxHeight);

			g.setColor(16777215);
			g.drawString("升级", boxX + boxWidth / 2, boxY + boxHeight / 2 - 25, 17);
			g.drawString("快捷", boxX + boxWidth / 2, boxY + boxHeight / 2, 17);

			GameMath.drawImage(this.images[9], g, 2, boxX + 20, boxY + boxHeight / 2 - 20 + this.pageCursor * 25);
			g.drawImage(this.images[9], boxX + boxWidth - 20 - this.images[9].getWidth(),
					boxY + boxHeight / 2 - 20 + this.pageCursor * 25, 0);
		} else if (this.menuState == 2) {
			int boxWidth = 128;
			int boxHeight = 50;
			int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
			int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
			drawFrame(g, boxX, boxY, boxWidth, boxHeight);
			g.setColor(16777215);
			g.drawString("升级", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);

			GameMath.drawImage(this.images[9], g, 2, boxX + 20, boxY + boxHeight / 2 - 5 + this.pageCursor * 25);
			g.drawImage(this.images[9], boxX + boxWidth - 20 - this.images[9].getWidth(),
					boxY + boxHeight / 2 - 5 + this.pageCursor * 25, 0);
		} else if (this.menuState == 3) {
			int boxWidth = 128;
			int boxHeight = 80;
			int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
			int boxY = (GameCanvas.screenHeight - boxHeight) / 2;

			drawFrame(g, boxX, boxY, boxWidth, boxHeight);

			g.setColor(16777215);
			g.drawString("升级价格", boxX + boxWidth / 2, boxY + boxHeight / 2 - 30, 17);
			if (this.discardCount == 1) {
				g.drawString("" + getUpgradeCharge(this.selectedIndex + 4), boxX + boxWidth /
						2, boxY + boxHeight / 2 - 5, 17);
			} else {
				g.drawString("" + getUpgradeCharge(this.selectedIndex), boxX + boxWidth / 2,
						boxY + boxHeight / 2 - 5, 17);
			}
			g.drawImage(this.images[22], boxX + 10,
					boxY + boxHeight - this.images[22].getHeight() - 10, 0);
			g.drawImage(this.images[23],
					boxX + boxWidth - 10 - this.images[23].getWidth(), boxY + boxHeight - this.images[23].getHeight() -
							10, 0);
			if (this.pageCursor == 0) {
				GameMath.drawImage(this.images[9], g, 2,
						boxX + boxWidth - 10 - this.images[23].getWidth() - this.images[9].getWidth(),
						boxY + boxHeight - this.images[23].getHeight() - 10);
				g.drawImage(this.images[9], boxX + boxWidth - 10,
						boxY + boxHeight - this.images[23].getHeight() - 10, 0);
			} else if (this.pageCursor == 1) {
				GameMath.drawImage(this.images[9], g, 2, boxX + 10 - this.images[9].getWidth(),
						boxY + boxHeight - this.images[22].getHeight() - 10);
				g.drawImage(this.images[9], boxX + 10 + this.images[22].getWidth(),
						boxY + boxHeight - this.images[22].getHeight() - 10, 0);
			}
			return;
		} else if (this.menuState == 4) {
			int boxWidth = 128;
			int boxHeight = 50;
			int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
			int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
			drawFrame(g, boxX, boxY, boxWidth, boxHeight);

			int slotsX = boxX + (boxWidth - game.hud.equipB.length * (images[25].getWidth() + 6)) / 2 + 3;
			int slotsY = boxY + 16;
			for (int i = 0; i < game.hud.equipB.length; i++) {
				g.drawImage(this.images[25], slotsX + i * (this.images[25].getWidth() + 6), slotsY, 0);

				// slot values from 100 up refer to items
				if (game.hud.equipB[i] >= 100) {
					int index = game.hud.equipB[i] - 100;
					int itemId = controller.getSlotItem(index);
					drawItemIcon(g,
							slotsX + i * (this.images[25].getWidth() + 6) + (this.images[25].getWidth() -
									14) / 2,
							slotsY + (this.images[25].getHeight() - 14) / 2,
							BoardUtils.getInt(itemId, 4));
					TextRenderer.drawNumber(g, this.images[18], controller.getSlotCount(index),
							slotsX + i * (this.images[25].getWidth() + 6),
							slotsY,
							5,
							7,
							2,
							false);
				} else if (game.hud.equipB[i] != -1) {
					drawSkillIcon(g, slotsX + i * (this.images[25].getWidth() + 6) + (this.images[25]
							.getWidth() - 16) / 2, slotsY + (this.images[25].getHeight() - 16) /
							2, game.hud.equipB[i]);
				}
				TextRenderer.drawNumber(g, this.images[26], i + 3, slotsX + i * (this.images[25].getWidth() + 6) +
						this.images[25].getWidth() - 7, slotsY + this.images[25].getHeight() - 7, 7, 7, 1,
						false);

				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (i == this.pageCursor) {
					GameMath.drawImage(this.images[9], g, 2,
							slotsX + i * (this.images[25].getWidth() + 6) - this.images[9].getWidth(),
							slotsY + (this.images[25].getHeight() - this.images[9].getHeight()) / 2);
				}

			}

		} else if (this.menuState == 5) {
			int boxWidth = 128;
			int boxHeight = 50;
			int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
			int boxY = (GameCanvas.screenHeight - boxHeight) / 2;

			String[] text = { "金钱不足", "已经满级" };
			drawFrame(g, boxX, boxY, boxWidth, boxHeight);
			g.setColor(16777215);
			g.drawString(text[this.pageCursor], boxX + boxWidth / 2, boxY + boxHeight / 2 - 20, 17);
			g.drawImage(this.images[22], boxX + boxWidth / 2, boxY + boxHeight - this.images[22].getHeight() - 5, 17);
			return;
		} else if (this.menuState == 6) {
			int boxWidth = 128;
			int boxHeight = 50;
			int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
			int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
			drawFrame(g, boxX, boxY, boxWidth, boxHeight);
			g.setColor(16777215);
			g.drawString("快捷", boxX + boxWidth / 2, boxY + boxHeight / 2 - 10, 17);

			GameMath.drawImage(this.images[9], g, 2, boxX + 20, boxY + boxHeight / 2 - 5 + this.pageCursor * 25);
			g.drawImage(this.images[9], boxX + boxWidth - 20 - this.images[9].getWidth(),
					boxY + boxHeight / 2 - 5 + this.pageCursor * 25, 0);
		}

		GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, softKeyColor);
	}

	/**
	 * Names for enemy type ids in quest goals. Unknown types give an empty string.
	 */
	private String getEnemyName(int enemyType) {
		String name = "";
		switch (enemyType) {
		case 101:
			name = "妖怪";
			break;
		case 102:
			name = "猫妖";
			break;
		case 103:
			name = "黑社会";
			break;
		case 106:
			name = "青鱼精";
			break;
		case 110:
			name = "观音";
			break;
		}
		return name;
	}

	/**
	 * Names for collect-quest item types 1 to 5. Any other type gives an empty string.
	 */
	private String getItemName(int itemType) {
		String name = "";
		switch (itemType) {
		case 1:
			name = "女儿红";
			break;
		case 2:
			name = "竹笋";
			break;
		case 3:
			name = "人参果";
			break;
		case 4:
			name = "草药";
			break;
		case 5:
			name = "夜明珠";
		}
		return name;
	}

	/**
	 * Quest page: the first task's name and goal, then one line per target with its current and
	 * required counts. Enemy names are used for type 0 tasks and item names for type 1. With no
	 * task, only the soft keys are drawn.
	 */
	private void paintQuest(Graphics g) {
		if (LootTables.count() != 0) {
			if (game.textRenderer.needsText()) {
				String text = "#c2任务名称：#n#r" + LootTables.getTaskName(0);
				text = text + "#r#c2任务目标：#n#r" + LootTables.getTaskGoal(0);
				switch (LootTables.typeAt(0)) {
				case 0:
					for (int i = 0; i < LootTables.getTargetCount(0); i++) {
						text = text + " #r" + getEnemyName(LootTables.getTargetType(0, i)) + " : " +
								LootTables.getCurrentCount(0, i) + " / " + LootTables.getRequiredCount(0, i);
					}
					break;
				case 1:
					for (int i = 0; i < LootTables.getTargetCount(0); i++) {
						text = text + " #r" + getItemName(LootTables.getTargetType(0, i)) + " : " +
								LootTables.getCurrentCount(0, i) + " / " + LootTables.getRequiredCount(0, i);
					}
				}

				game.textRenderer.setText(text, 176, GameCanvas.screenHeight - 50, false, 0, 16777215);
			}

			game.textRenderer.draw(g, 32, 32, -2, 50, true);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, softKeyColor);
	}

// Inventory panel: draws the use, trade and item screens and routes menu and dialog keys.

   static byte busy = 0;

   // 绘制使用物品界面 - 与背包共用格子布局
   private void drawUseScreen(Graphics g) {
      // Auto-recovery page. Bag slots 4 and 5 hold the hp and energy items. The two bars show
      // hud.hpThreshold and mpThreshold, from 0 to 100, over 80 pixels, so a threshold of 30 fills
      // 24 pixels.
      drawTileGrid(g, 2, 3, 11, 5, 3);
      drawFloor(g, 3, 4, 1, 1);
      drawFloor(g, 3, 6, 1, 1);
      drawFloor(g, 2, 9, 11, 3);
      drawTileGrid(g, 2, 14, 11, 3, 3);
      int leftItem = this.controller.getSlotItem(4);
      int rightItem = this.controller.getSlotItem(5);
      if(leftItem != -1) {
         this.drawItemIcon(g, 48 + 1, 64 + 1, BoardUtils.getInt(leftItem, 4));
         TextRenderer.drawNumber(g, this.images[18], this.controller.getSlotCount(4), 48 + 6, 72 + 1, 5, 7, 2, false);
      }

      if(rightItem != -1) {
         this.drawItemIcon(g, 48 + 1, 96 + 1, BoardUtils.getInt(rightItem, 4));
         TextRenderer.drawNumber(g, this.images[18], this.controller.getSlotCount(5), 48 + 6, 104 + 1, 5, 7, 2, false);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(15897344);
      g.fillRect(48 + 32, 64, 80, 16);
      g.fillRect(48 + 32, 96, 80, 16);
      g.setColor(16766208);
      int hpBar = GameMath.scaleValue(this.game.hud.hpThreshold, 100, 80);
      int mpBar = GameMath.scaleValue(this.game.hud.mpThreshold, 100, 80);
      g.fillRect(48 + 32, 64 + 2, hpBar, 12);
      g.fillRect(48 + 32, 96 + 2, mpBar, 12);
      TextRenderer.drawNumber(g, this.images[20], this.game.hud.hpThreshold, 160, 66, 8, 10, 3, false);
      // 在数值后绘制数字图集中的附加符号
      g.setClip(184, 67, 8, 10);
      g.drawImage(this.images[20], 96, 67, 0);
      TextRenderer.drawNumber(g, this.images[20], this.game.hud.mpThreshold, 160, 99, 8, 10, 3, false);
      g.setClip(184, 99, 8, 10);
      g.drawImage(this.images[20], 96, 99, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(this.controller.columns != 11 || this.controller.rows != 3) {
         this.controller.resize(11, 3, false);
      }

      // menuState 1 focuses the bag to pick an item, 0 edits the thresholds, and 2 shows the
      // mismatch message.
      boolean bagFocused = this.menuState == 1;
      this.drawGrid(g, 2, 9, bagFocused);
      if(this.game.textRenderer.needsText()) {
         if(bagFocused && this.controller.itemCount() > 0) {
            int itemIndex = this.controller.getSelectedItem();
            this.game.textRenderer.setText(BoardUtils.getText(itemIndex, 1) + ":" + BoardUtils.getText(itemIndex, 2), 176, 50, false, 0, 16777215);
         } else {
            this.game.textRenderer.setText(entries[4][1], 176, 50, false, 0, 16777215);
         }
      }

      this.game.textRenderer.draw(g, 32, 224, -2, 50, true);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(this.pageCursor == 0 && !this.cursorHidden) {
         g.setColor(16711680);
         g.drawRect(48, 64, 143, 15);
         g.drawRect(47, 63, 145, 17);
      } else if(this.pageCursor == 1 && !this.cursorHidden) {
         g.setColor(16711680);
         g.drawRect(48, 96, 143, 15);
         g.drawRect(47, 95, 145, 17);
      }

      if(this.menuState == 2) {
         int boxW = 128;
         int boxH = 50;
         int boxX = (GameCanvas.screenWidth - boxW) / 2;
         int boxY = (GameCanvas.screenHeight - boxH) / 2;
         this.drawFrame(g, boxX, boxY, boxW, boxH);
         g.setColor(16777215);
         g.drawString("类型不匹配", boxX + boxW / 2, boxY + boxH / 2 - 20, 17);
         g.drawImage(this.images[22], boxX + boxW / 2, boxY + boxH - this.images[22].getHeight() - 5, 17);
      } else {
         GameCanvas.drawSoftKeys(g, (byte)0, (byte)1, this.softKeyColor);
      }
   }

   // 处理使用界面按键 - 独立状态管理
   private void handleUseKey(int key) {
      // Thresholds move in steps of 10 and wrap: 100 plus 10 becomes 0, and 0 minus 10 becomes
      // 100. Up and down flip between the hp and energy rows, and confirm opens the bag.
      if(this.menuState == 0) {
         if(key != Canvas.UP && key != GameMath.DIGIT_2) {
            if(key != Canvas.DOWN && key != GameMath.DIGIT_8) {
               if(key != Canvas.LEFT && key != GameMath.DIGIT_4) {
                  if(key != Canvas.RIGHT && key != GameMath.DIGIT_6) {
                     if(key != Canvas.FIRE && key != GameMath.DIGIT_5 && key != GameMath.KEY_SOFT_LEFT) {
                        if(key == GameMath.KEY_SOFT_RIGHT) {
                           this.cursorHidden = true;
                           this.menuState = 0;
                           this.pageCursor = 0;
                           this.game.textRenderer.reset();
                        }
                     } else {
                        this.menuState = 1;
                        this.game.textRenderer.reset();
                     }
                  } else {
                     if(this.pageCursor == 0) {
                        this.game.hud.hpThreshold += 10;
                        if(this.game.hud.hpThreshold > 100) {
                           this.game.hud.hpThreshold = 0;
                        }
                     } else if(this.pageCursor == 1) {
                        this.game.hud.mpThreshold += 10;
                        if(this.game.hud.mpThreshold > 100) {
                           this.game.hud.mpThreshold = 0;
                        }
                     }
                  }
               } else {
                  if(this.pageCursor == 0) {
                     this.game.hud.hpThreshold -= 10;
                     if(this.game.hud.hpThreshold < 0) {
                        this.game.hud.hpThreshold = 100;
                     }
                  } else if(this.pageCursor == 1) {
                     this.game.hud.mpThreshold -= 10;
                     if(this.game.hud.mpThreshold < 0) {
                        this.game.hud.mpThreshold = 100;
                     }
                  }
               }
            } else {
               this.pageCursor = (byte)(this.pageCursor == 1?0:1);
            }
         } else {
            this.pageCursor = (byte)(this.pageCursor == 0?1:0);
         }
      } else if(this.menuState == 1) {
         byte action = this.mapKeyAction(key);
         if(action == 0) {
            int itemIndex = this.controller.getSelectedItem();
            // The hp row accepts only items with a positive stat 0, and the energy row only items
            // with a positive stat 1. Any other item shows the mismatch message.
            if(this.pageCursor == 0) {
               if(this.itemStat(itemIndex, 0) > 0) {
                  this.controller.assignSelectedToSlot(4);
               } else {
                  this.menuState = 2;
               }
            } else if(this.pageCursor == 1) {
               if(this.itemStat(itemIndex, 1) > 0) {
                  this.controller.assignSelectedToSlot(5);
               } else {
                  this.menuState = 2;
               }
            }
         } else if(action == 1) {
            this.menuState = 0;
            this.game.textRenderer.reset();
         }
      } else if(this.menuState == 2 && (key == Canvas.FIRE || key == GameMath.DIGIT_5)) {
         this.menuState = 1;
      }

   }

   // 按键分发 - 根据optionIndex分发到对应处理方法
   private void dispatchKey(int key) {
      // Keys go to the tab row while it has focus, and to the page otherwise. Pages 0 and 3 have
      // no handler, and page 2 falls through into the empty case after its handler runs.
      if(this.cursorHidden) {
         this.handleSelectKey(key);
      } else {
         switch(this.optionIndex) {
         case 1:
            this.handleEquipKey(key);
            break;
         case 2:
            this.handleSkillKey(key);
         case 3:
         default:
            break;
         case 4:
            this.handleUseKey(key);
         }

      }
   }

   // 绘制单个物品图标（14x14图集）
   private void drawItemIcon(Graphics g, int x, int y, int index) {
      // Icons are 14-pixel cells in images[21]. The strip is shifted left by index * 14 under a
      // 14-pixel clip, so index 5 draws at x - 70. The clip is reset afterwards.
      g.setClip(x, y, 14, 14);
      g.drawImage(this.images[21], x - index * 14, y, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   private void drawSkillIcon(Graphics g, int x, int y, int index) {
      // Same technique, with 16-pixel cells from images[27].
      g.setClip(x, y, 16, 16);
      g.drawImage(this.images[27], x - index * 16, y, 0);
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   // 绘制图标行（13x13单个图标排列）
   private void drawIconRow(Graphics g, int x, int y, int[] values) {
      // 13-pixel cells from images[19], one per value, placed side by side from x.
      for(int i = 0; i < values.length; ++i) {
         g.setClip(x + i * 13, y, 13, 13);
         g.drawImage(this.images[19], x + i * 13 - values[i] * 13, y, 0);
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   // 绘制背包格子面板
   private void drawGrid(Graphics g, int gridX, int gridY, boolean showCursor) {
      // Draws the bag in 16-pixel cells from tile (gridX, gridY), column by column. Stackable
      // items show their count; weapons show their level in the same spot instead. With showCursor
      // set, the cursor cell gets a two-pixel red frame.
      int cell = 16;
      int baseX = gridX * cell;
      int baseY = gridY * cell;
      int total = 0;
      int count = 0;
      int prev = -1;

      for(int col = 0; col < this.controller.columns; ++col) {
         for(int row = 0; row < this.controller.rows; ++row) {
            int px = baseX + col * cell;
            int py = baseY + row * cell;
            int item = this.controller.getItemAt(col, row);
            if(item >= 0) {
               this.drawItemIcon(g, px + 1, py + 1, BoardUtils.getInt(item, 4));
               if(BoardUtils.getInt(item, 5) > 1) {
                  TextRenderer.drawNumber(g, this.images[18], this.controller.getCountAt(col, row), px + 5, py + 8, 5, 7, 2, false);
               }
               if(BoardUtils.getInt(item, 0) == 0) {
                  TextRenderer.drawNumber(g, this.images[18], this.itemStat(item, 5), px + 5, py + 8, 5, 7, 2, false);
               }
            }
         }
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if(showCursor) {
         int cx = baseX + this.controller.getCursorColumn() * cell;
         int cy = baseY + this.controller.getCursorRow() * cell;
         g.setColor(16711680);
         g.drawRect(cx - 1, cy - 1, cell + 1, cell + 1);
         g.drawRect(cx - 2, cy - 2, cell + 3, cell + 3);
      }
   }

   // 映射按键到动作
   private byte mapKeyAction(int key) {
      // Moves the grid cursor by one row for up and down and by one cell for left and right, and
      // returns -1. Confirm returns 0 only when the bag holds something, else -1. The right soft
      // key returns 1.
      if(key != Canvas.UP && key != GameMath.DIGIT_2) {
         if(key != Canvas.DOWN && key != GameMath.DIGIT_8) {
            if(key != Canvas.LEFT && key != GameMath.DIGIT_4) {
               if(key != Canvas.RIGHT && key != GameMath.DIGIT_6) {
                  if(key == Canvas.FIRE || key == GameMath.DIGIT_5 || key == GameMath.KEY_SOFT_LEFT) {
                     return (byte)(this.controller.itemCount() > 0?0:-1);
                  } else if(key == GameMath.KEY_SOFT_RIGHT) {
                     return 1;
                  } else {
                     return -1;
                  }
               } else {
                  this.controller.moveForward(1);
                  this.game.textRenderer.reset();
                  return -1;
               }
            } else {
               this.controller.moveBack(1);
               this.game.textRenderer.reset();
               return -1;
            }
         } else {
            this.controller.moveForward(this.controller.columns);
            this.game.textRenderer.reset();
            return -1;
         }
      } else {
         this.controller.moveBack(this.controller.columns);
         this.game.textRenderer.reset();
         return -1;
      }
   }

   // 加载商品背包
   public void loadGoods(String name) {
      // Opens the shop with the goods file of that name, laid out 5 by 8. The current busy value
      // is kept, so closing the shop returns to it.
      try {
         this.board = new SlotBoard("/goods/" + name);
         this.board.resize(5, 8, false);
         this.savedScreen = busy;
         busy = 4;
         this.shopState = 0;
         this.shopCursor = 0;
         this.shopQuantity = 0;
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // 卸载商品背包
   private void unloadGoods() {
      // Closes the shop and returns to the mode that opened it.
      this.board.reset();
      this.board = null;
      busy = this.savedScreen;
   }

   // 绘制物品交易界面 - 与背包共用格子布局
   private void drawShop(Graphics g) {
      // Shop screen: the goods grid on the left at tile (2, 5) and the bag on the right at (8, 5),
      // both 5 by 8, with gold at the top and an info box for the focused side. Sell prices are
      // field 3 times 10 / 100 in integer maths, so a price of 155 sells for 15.
      boolean buying = false;
      boolean selling = false;

      if(this.shopState == 1) {
         buying = true;
      } else if(this.shopState == 2) {
         selling = true;
      }

      this.drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

      this.drawFrame(g, 16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);

      this.drawTileGrid(g, 2, 2, 11, 2, 3);
      this.drawFloor(g, 2, 5, 5, 8);
      this.drawFloor(g, 8, 5, 5, 8);
      this.drawTileGrid(g, 2, 14, 11, 3, 3);
      g.setColor(16777215);

      g.drawString("买入", 72, 55, 17);
      g.drawString("卖出", 168, 55, 17);

      this.drawIconRow(g, 40 - 6, 40, new int[]{14, 15});
      TextRenderer.drawNumber(g, this.images[20], PlayerStats.gold, 36 + 48 + 41, 42, 8, 10, 10, false);

      if(this.board.columns != 5 || this.board.rows != 8) {
         this.board.resize(5, 8, false);
      }

      this.drawGoodsGrid(g, 2, 5, buying);
      if(this.controller.columns != 5 || this.controller.rows != 8) {
         this.controller.resize(5, 8, false);
      }

      this.drawGrid(g, 8, 5, selling);

      // 信息框
      if(buying || this.shopState == 3 || this.shopState == 4) {
         if(this.game.textRenderer.needsText()) {
            int itemIndex = this.board.getSelectedItem();
            String info = BoardUtils.getText(itemIndex, 1) + "#r" + "买入价格：" + BoardUtils.getInt(itemIndex, 3) + "#r" + BoardUtils.getText(itemIndex, 2);
            this.game.textRenderer.setText(info, 176, 50, false, 0, 16777215);
         }

         this.game.textRenderer.draw(g, 32, 224, -2, 50, true);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      } else if(selling || this.shopState == 5 || this.shopState == 6) {
         if(this.game.textRenderer.needsText() && this.controller.getSelectedCount() > 0) {
            int itemIndex = this.controller.getSelectedItem();
            String info = BoardUtils.getText(itemIndex, 1) + "#r" + "卖出价格：" + BoardUtils.getInt(itemIndex, 3) * 10 / 100 + "#r" + BoardUtils.getText(itemIndex, 2);
            this.game.textRenderer.setText(info, 176, 50, false, 0, 16777215);
         }

         this.game.textRenderer.draw(g, 32, 224, -2, 50, true);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      // 绘制背包边框
      if(this.shopState == 0) {
         // In step 0 the chosen side gets a magenta frame around its 80-by-128 grid. On odd
         // blinkTick values the frame grows by one pixel on each side.
         g.setColor(16711935);
         if(this.shopCursor == 0) {
            g.drawRect(32 - this.blinkTick % 2, 80 - this.blinkTick % 2, 79 + this.blinkTick % 2 * 2, 127 + this.blinkTick % 2 * 2);
         } else if(this.shopCursor == 1) {
            g.drawRect(128 - this.blinkTick % 2, 80 - this.blinkTick % 2, 79 + this.blinkTick % 2 * 2, 127 + this.blinkTick % 2 * 2);
         }
      } else if(this.shopState != 3 && this.shopState != 5) {
         if(this.shopState != 4 && this.shopState != 6) {
            if(this.shopState == 7 || this.shopState == 8) {
               int dialogW = 128;
               int dialogH = 50;
               int dialogX = (GameCanvas.screenWidth - dialogW) / 2;
               int dialogY = (GameCanvas.screenHeight - dialogH) / 2;
               // shopCursor picks the message: 0 to 2 come from purchaseItem (bought, gold short,
               // bag full), and 3 comes from a sale.
               String[] messages = new String[]{"购买成功", "金钱不足", "背包已满", "卖出成功"};
               this.drawFrame(g, dialogX, dialogY, dialogW, dialogH);
               g.setColor(16777215);
               g.drawString(messages[this.shopCursor], dialogX + dialogW / 2, dialogY + dialogH / 2 - 20, 17);
               g.drawImage(this.images[22], dialogX + dialogW / 2, dialogY + dialogH - this.images[22].getHeight() - 5, 17);
               return;
            }
         } else {
            // Quantity boxes for steps 4 and 6. shopCursor 0 marks the number, 1 the right-hand
            // button and 2 the left-hand one.
            int dialogW = 128;
            int dialogH = 80;
            int dialogX = (GameCanvas.screenWidth - dialogW) / 2;
            int dialogY = (GameCanvas.screenHeight - dialogH) / 2;

            this.drawFrame(g, dialogX, dialogY, dialogW, dialogH);
            g.setColor(16777215);

            if(this.shopState == 4) {
               g.drawString("买入数量", dialogX + dialogW / 2, dialogY + dialogH / 2 - 30, 17);
            }

            if(this.shopState == 6) {
               g.drawString("卖出数量", dialogX + dialogW / 2, dialogY + dialogH / 2 - 30, 17);
            }

            TextRenderer.drawNumber(g, this.images[20], this.shopQuantity, dialogX + dialogW / 2 - 8, dialogY + dialogH / 2, 8, 10, 2, false);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            g.drawImage(this.images[22], dialogX + 10, dialogY + dialogH - this.images[22].getHeight() - 10, 0);
            g.drawImage(this.images[23], dialogX + dialogW - 10 - this.images[23].getWidth(), dialogY + dialogH - this.images[23].getHeight() - 10, 0);

            if(this.shopCursor == 0) {
               GameMath.drawImage(this.images[9], g, 2, dialogX + dialogW / 2 + 10, dialogY + dialogH / 2 - 2);
               g.drawImage(this.images[9], dialogX + dialogW / 2 - 10 - this.images[9].getWidth(), dialogY + dialogH / 2 - 2, 0);
            } else if(this.shopCursor == 1) {
               GameMath.drawImage(this.images[9], g, 2, dialogX + dialogW - 10 - this.images[23].getWidth() - this.images[9].getWidth(), dialogY + dialogH - this.images[23].getHeight() - 10);
               g.drawImage(this.images[9], dialogX + dialogW - 10, dialogY + dialogH - this.images[23].getHeight() - 10, 0);
            } else if(this.shopCursor == 2) {
               GameMath.drawImage(this.images[9], g, 2, dialogX + 10 - this.images[9].getWidth(), dialogY + dialogH - this.images[22].getHeight() - 10);
               g.drawImage(this.images[9], dialogX + 10 + this.images[22].getWidth(), dialogY + dialogH - this.images[22].getHeight() - 10, 0);
            }
            return;
         }
      } else {
         int dialogW = 128;
         int dialogH = 50;
         int dialogX = (GameCanvas.screenWidth - dialogW) / 2;
         int dialogY = (GameCanvas.screenHeight - dialogH) / 2;
         this.drawFrame(g, dialogX, dialogY, dialogW, dialogH);
         g.setColor(16777215);
         if(this.shopState == 3) {
            g.drawString("买入", dialogX + dialogW / 2, dialogY + dialogH / 2 - 15, 17);
         }

         if(this.shopState == 5) {
            g.drawString("卖出", dialogX + dialogW / 2, dialogY + dialogH / 2 - 15, 17);
         }

         g.drawImage(this.images[22], dialogX + 10, dialogY + dialogH - this.images[22].getHeight() - 10, 0);
         g.drawImage(this.images[23], dialogX + dialogW - 10 - this.images[23].getWidth(), dialogY + dialogH - this.images[23].getHeight() - 10, 0);

         if(this.shopCursor == 0) {
            GameMath.drawImage(this.images[9], g, 2, dialogX + dialogW - 10 - this.images[23].getWidth() - this.images[9].getWidth(), dialogY + dialogH - this.images[23].getHeight() - 10);
            g.drawImage(this.images[9], dialogX + dialogW - 10, dialogY + dialogH - this.images[23].getHeight() - 10, 0);
         } else if(this.shopCursor == 1) {
            GameMath.drawImage(this.images[9], g, 2, dialogX + 10 - this.images[9].getWidth(), dialogY + dialogH - this.images[22].getHeight() - 10);
            g.drawImage(this.images[9], dialogX + 10 + this.images[22].getWidth(), dialogY + dialogH - this.images[22].getHeight() - 10, 0);
         }
         return;
      }

      GameCanvas.drawSoftKeys(g, (byte)-1, (byte)1, this.softKeyColor);
   }

   // 绘制商品格子面板
   private void drawGoodsGrid(Graphics g, int gridX, int gridY, boolean showCursor) {
      // Like drawGrid, but for the goods and with icons only.
      int cell = 16;
      int baseX = gridX * cell;
      int baseY = gridY * cell;
      int total = 0;
      int count = 0;
      int prev = -1;

      for(int col = 0; col < this.board.columns; ++col) {
         for(int row = 0; row < this.board.rows; ++row) {
            int px = baseX + col * cell;
            int py = baseY + row * cell;
            int item = this.board.getItemAt(col, row);
            if(item >= 0) {
               this.drawItemIcon(g, px + 1, py + 1, BoardUtils.getInt(item, 4));
            }
         }
      }

      if(showCursor) {
         int cx = baseX + this.board.getCursorColumn() * cell;
         int cy = baseY + this.board.getCursorRow() * cell;
         g.setColor(16711680);
         g.drawRect(cx - 1, cy - 1, cell + 1, cell + 1);
         g.drawRect(cx - 2, cy - 2, cell + 3, cell + 3);
      }
   }

   // 购买物品
   private void purchaseItem(int quantity) {
      // Checks money first, then room in the bag, and always ends in result step 7. shopCursor
      // records the outcome.
      if(this.board.canAfford(quantity, 100)) {
         if(this.board.hasRoom(this.controller, quantity)) {
            this.board.buy(this.controller, quantity, 100);
            this.shopState = 7;
            this.shopCursor = 0;
         } else {
            this.shopState = 7;
            this.shopCursor = 2;
         }
      } else {
         this.shopState = 7;
         this.shopCursor = 1;
      }

   }

// Shop and in-game menu screens, with their drawing and key handling.
    PlayerStats player;
    /**
     * Row cursor for the pause menu, from 0 to 5, and on its page 6 for the three offers.
     */
    private byte menuCursor = 0;
    private Image[] extraImages = null;
    /**
     * Notice scroll phase: 0 moving left, 1 moving right, 2 and 3 pausing after each move.
     * scrollPause counts the pause frames.
     */
    byte scrollPhase = 0;
    int scrollPause = 0;

    // Key handling for the shop screens; shopState selects the current step.
    private void handleShopKey(int keyCode) {
        // Step 0 picks a side: shopCursor 0 enters buying and 1 enters selling, and the right soft
        // key closes the shop. In the confirmation steps the right-hand button goes back to
        // browsing and the left-hand one completes the trade.
        if (shopState == 0) {
            switch (keyCode) {
                case Canvas.RIGHT:
                case GameMath.DIGIT_6:
                    shopCursor = (byte) (shopCursor == 1 ? 0 : 1);
                    break;
                case Canvas.LEFT:
                case GameMath.DIGIT_4:
                    shopCursor = (byte) (shopCursor == 0 ? 1 : 0);
                    break;

                default:
                    if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                        // Cursor 0 leads to step 1 (buy) and cursor 1 to step 2 (sell).
                        shopState = (byte) (shopCursor + 1);
                        shopCursor = 0;
                    } else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                        unloadGoods();
                    }
                    break;
            }
        } else if (shopState == 1) {
            switch (keyCode) {
                case Canvas.LEFT:
                case GameMath.DIGIT_4:
                    board.moveBack(1);
                    game.textRenderer.reset();
                    break;
                case Canvas.UP:
                case GameMath.DIGIT_2:
                    board.moveBack(board.columns);
                    game.textRenderer.reset();
                    break;
                case Canvas.RIGHT:
                case GameMath.DIGIT_6:
                    board.moveForward(1);
                    game.textRenderer.reset();
                    break;
                case Canvas.DOWN:
                case GameMath.DIGIT_8:
                    board.moveForward(board.columns);
                    game.textRenderer.reset();
                    break;

                default:
                    if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                        // Goods with a stack limit of 1 use the simple confirmation. Other goods
                        // start a quantity at 1.
                        if (BoardUtils.getInt(board.getSelectedItem(), 5) == 1) {
                            shopState = 3;
                        } else {
                            shopState = 4;
                            shopQuantity = 1;
                        }
                        shopCursor = 0;
                    } else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                        shopState = 0;
                        game.textRenderer.reset();
                    }
                    break;
            }
        } else if (shopState == 2) {
            byte action = mapKeyAction(keyCode);
            if (action == 0) {
                // Selling an item held once uses the simple confirmation; otherwise a quantity
                // starts at 1.
                if (player.getSelectedCount() == 1) {
                    shopState = 5;
                } else {
                    shopState = 6;
                    shopQuantity = 1;
                }
                shopCursor = 0;
            } else if (action == 1) {
                shopState = 0;
                game.textRenderer.reset();
            }
        } else if (shopState == 3) {
            switch (keyCode) {
                case Canvas.RIGHT:
                case GameMath.DIGIT_6:
                    shopCursor = (byte) (shopCursor == 1 ? 0 : 1);
                    break;
                case Canvas.LEFT:
                case GameMath.DIGIT_4:
                    shopCursor = (byte) (shopCursor == 0 ? 1 : 0);
                    break;

                default:
                    if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                        if (shopCursor == 0) {
                            shopState = 1;
                        } else if (shopCursor == 1) {
                            purchaseItem(1);
                            game.textRenderer.reset();
                        }
                    }
                    break;
            }
        } else if (shopState == 4) {
            if (shopCursor == 0) {
                int item = board.getSelectedItem();
                switch (keyCode) {
                    case Canvas.RIGHT:
                    case GameMath.DIGIT_6:
                        // The quantity wraps between 1 and the goods' stack limit.
                        shopQuantity = (++shopQuantity > BoardUtils.getInt(item, 5) ? (byte) 1 : shopQuantity);
                        break;
                    case Canvas.LEFT:
                    case GameMath.DIGIT_4:
                        shopQuantity = (byte) (--shopQuantity < 1 ? BoardUtils.getInt(item, 5) : shopQuantity);
                        break;

                    default:
                        if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5 || keyCode == Canvas.DOWN || keyCode == GameMath.DIGIT_8) {
                            shopCursor = 1;
                        }
                        break;
                }
            } else if (shopCursor == 1 || shopCursor == 2) {
                switch (keyCode) {
                    case Canvas.UP:
                    case GameMath.DIGIT_2:
                        shopCursor = 0;
                        break;
                    case Canvas.LEFT:
                    case GameMath.DIGIT_4:
                        shopCursor = (byte) (shopCursor == 1 ? 2 : 1);
                        break;
                    case Canvas.RIGHT:
                    case GameMath.DIGIT_6:
                        shopCursor = (byte) (shopCursor == 2 ? 1 : 2);
                        break;

                    default:
                        if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                            if (shopCursor == 1) {
                                shopState = 1;
                                shopCursor = 0;
                            } else if (shopCursor == 2) {
                                purchaseItem(shopQuantity);
                                game.textRenderer.reset();
                            }
                        }
                        break;
                }
            }
        } else if (shopState == 5) {
            switch (keyCode) {
                case Canvas.RIGHT:
                case GameMath.DIGIT_6:
                    shopCursor = (byte) (shopCursor == 1 ? 0 : 1);
                    break;
                case Canvas.LEFT:
                case GameMath.DIGIT_4:
                    shopCursor = (byte) (shopCursor == 0 ? 1 : 0);
                    break;

                default:
                    if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                        if (shopCursor == 0) {
                            shopState = 2;
                        } else if (shopCursor == 1) {
                            board.sell(player, 1, 10);
                            shopState = 8;
                            shopCursor = 3;
                            game.textRenderer.reset();
                        }
                    }
                    break;
            }
        } else if (shopState == 6) {
            if (shopCursor == 0) {
                switch (keyCode) {
                    case Canvas.RIGHT:
                    case GameMath.DIGIT_6:
                        // When selling, the limit is the number held.
                        shopQuantity = (++shopQuantity > player.getSelectedCount() ? (byte) 1 : shopQuantity);
                        break;
                    case Canvas.LEFT:
                    case GameMath.DIGIT_4:
                        shopQuantity = (byte) (--shopQuantity < 1 ? player.getSelectedCount() : shopQuantity);
                        break;

                    default:
                        if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5 || keyCode == Canvas.DOWN || keyCode == GameMath.DIGIT_8) {
                            shopCursor = 1;
                        }
                        break;
                }
            } else if (shopCursor == 1 || shopCursor == 2) {
                switch (keyCode) {
                    case Canvas.UP:
                    case GameMath.DIGIT_2:
                        shopCursor = 0;
                        break;
                    case Canvas.LEFT:
                    case GameMath.DIGIT_4:
                        shopCursor = (byte) (shopCursor == 1 ? 2 : 1);
                        break;
                    case Canvas.RIGHT:
                    case GameMath.DIGIT_6:
                        shopCursor = (byte) (shopCursor == 2 ? 1 : 2);
                        break;

                    default:
                        if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                            if (shopCursor == 1) {
                                shopState = 2;
                                shopCursor = 0;
                            } else if (shopCursor == 2) {
                                board.sell(player, shopQuantity, 10);
                                shopState = 8;
                                shopCursor = 3;
                                game.textRenderer.reset();
                            }
                        }
                        break;
                }
            }
        } else if (shopState == 7 || shopState == 8) {
            if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5) {
                // After a result, buying returns to the goods and selling returns to the bag.
                shopState = (shopState == 7 ? (byte) 1
                        : shopState == 8 ? (byte) 2 : shopState);
                shopCursor = 0;
            }
        }
    }

    // Fills the whole screen with the panel background colour.
    private void drawBackground(Graphics g, int x, int y, int width, int height) {
        // The fill covers the full screen whatever the arguments. This five-argument form is
        // separate from the loading-screen drawBackground.
        g.setColor(26, 110, 104);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws a box with image corners and edges and a filled inside.
    public void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Corners are images[1] drawn with four transforms. The top and bottom edges repeat
        // images[3] and the sides images[4], each under a clip. The inside is filled last, from
        // half a corner in, so the fill covers the inner half of the edge pictures.
        GameMath.drawImage(images[1], g, 0, x, y);
        GameMath.drawImage(images[1], g, 1, x, (y + height) - images[1].getHeight());
        GameMath.drawImage(images[1], g, 2, (x + width) - images[1].getWidth(), y);
        GameMath.drawImage(images[1], g, 3, (x + width) - images[1].getWidth(), (y + height) - images[1].getHeight());
        g.setClip(x + images[1].getWidth(), y, width - (images[1].getWidth() << 1), height);
        for (int i = 0; i < width - (images[1].getWidth() << 1) / images[3].getWidth(); i++) {
            g.drawImage(images[3], (x + images[1].getWidth()) + (i * images[3].getWidth()), y, 0);
            GameMath.drawImage(images[3], g, 1, (x + images[1].getWidth()) + (i * images[3].getWidth()), ((y + height) - images[3].getHeight()));
        }
        g.setClip(x, y + images[1].getHeight(), width, height - (images[1].getHeight() << 1));
        for (int i = 0; i < width - (images[1].getWidth() << 1) / images[3].getWidth(); i++) {
            g.drawImage(images[4], x, (y + images[1].getHeight()) + (i * images[4].getHeight()), 0);
            GameMath.drawImage(images[4], g, 2, (x + width) - images[4].getWidth(), (y + images[1].getHeight()) + (i * images[4].getHeight()));
        }
        g.setClip(x + (images[1].getWidth() / 2), y + (images[1].getHeight() / 2), width - images[1].getWidth(), height - images[1].getHeight());
        g.setColor(5539397);
        g.fillRect(x + (images[1].getWidth() / 2), y + (images[1].getHeight() / 2), width - images[1].getWidth(), height - images[1].getHeight());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Draws a grid of 16-pixel tiles; type picks the pattern of the columns.
    private void drawTileGrid(Graphics g, int x, int y, int width, int height, int type) {
        // Coordinates and sizes are in 16-pixel tiles. Type 1 uses images[5] everywhere. Type 2
        // puts images[5] on the outer columns and images[6] inside. Type 3 adds a second border of
        // images[6] and fills with images[12]: at width 11, columns 0 and 10 get images[5], 1 and
        // 9 images[6], and 2 to 8 images[12].
        int tile_width = 16, tile_height = 16;
        int xoffset = 0;
        int yoffset = 0;
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) {
                int xx = (x * tile_width) + (i * tile_width);
                int yy = (y * tile_height) + (j * tile_height);
                if (type == 1) {
                    g.drawImage(this.images[5], xx, yy, 0);
                } else if (type == 2) {
                    if (i == 0 || i == width - 1) {
                        g.drawImage(this.images[5], xx, yy, 0);
                    } else {
                        g.drawImage(this.images[6], xx, yy, 0);
                    }
                } else if (type == 3) {
                    if (i == 0 || i == width - 1) {
                        g.drawImage(this.images[5], xx, yy, 0);
                    } else if (i == 1 || i == width - 2) {
                        g.drawImage(this.images[6], xx, yy, 0);
                    } else {
                        g.drawImage(this.images[12], xx, yy, 0);
                    }
                }
            }
    }

    // Fills a grid of 16-pixel floor tiles.
    private void drawFloor(Graphics g, int x, int y, int width, int height) {
        // Tiles images[11] over a block given in 16-pixel tile units.
        int tile_width = 16, tile_height = 16;
        int xoffset = 0;
        int yoffset = 0;
        for (int i = 0; i < width; i++)
            for (int j = 0; j < height; j++) {
                g.drawImage(this.images[11], (x * tile_width) + (i * tile_width), (y * tile_height) + (j * tile_height), 0);
            }
    }

    // Draws a row of option tabs with the selected one in front; showArrows adds blinking arrows beside it.
    private void drawOptionSelector(Graphics g, int x, int y, int[] imgs, boolean showArrows) {
        // Draws the tabs so the selected one ends on top. Tabs after it are drawn from the far end
        // back toward it, tabs before it from left to right, and then the selected tab at double
        // width. With 25-pixel tab pictures on a 240-pixel screen, tabWidth is 20, the selected
        // tab 40, and the row starts at (240 - 40 - 80) / 2 = 60.
        optionCount = (byte) imgs.length;
        int selectedTabWidth = (images[7].getWidth() - 5) * 2;
        int tabWidth = images[7].getWidth() - 5;
        int xoffset = (GameCanvas.screenWidth - selectedTabWidth - tabWidth * 4) / 2;
        for (int i = imgs.length - 1; i >= 0; i--)
            if (optionIndex < i) {
                int xx = (xoffset + i * tabWidth) + selectedTabWidth;
                GameMath.drawImage(images[8], g, 2, xx - tabWidth, y);
                GameMath.drawImage(images[8], g, 3, xx - tabWidth, y + images[8].getHeight());
            }
        for (int i = 0; i < imgs.length; i++)
            if (optionIndex > i) {
                int xx = xoffset + i * tabWidth;
                g.drawImage(images[8], xx, y, 0);
                GameMath.drawImage(images[8], g, 1, xx, y + images[8].getHeight());
            }
        int xx = xoffset + optionIndex * tabWidth;
        g.drawImage(images[7], xx, y, 0);
        GameMath.drawImage(images[7], g, 1, xx, y + images[7].getHeight());
        GameMath.drawImage(images[7], g, 2, xx + tabWidth, y);
        GameMath.drawImage(images[7], g, 3, xx + tabWidth, y + images[7].getHeight());
        g.drawImage(images[imgs[optionIndex]], xx + tabWidth + 3, y + images[7].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        if (showArrows) {
            GameMath.drawImage(images[9], g, 2, xx + selectedTabWidth - 4 - (blinkTick % 2), y + 3);
            g.drawImage(images[9], xx + (blinkTick % 2), y + 3, 0);
        }
    }

    // Clears the option selection and closes the panel.
    private void resetSelection() {
        // Only clears the tab state. The mode change is made by closeCharacterMenu, which
        // handleSelectKey calls next.
        optionIndex = 0;
        optionCount = 0;
        cursorHidden = false;
    }

    // Opens the panel and raises the overlay flag.
    private void openCharacterMenu() {
        // The menu opens with the tab row focused.
        cursorHidden = true;
        busy = 1;
    }

    private void closeCharacterMenu() {
        busy = 0;
    }

    // Key handling for the option selector row.
    private void handleSelectKey(int keyCode) {
        // Tab-row keys. Left and right wrap through the tabs; the last tab sets the bag's kind
        // filter to 2 and every other tab to -1. Confirm or down enters the page, except on pages
        // 0 and 3, which have nothing to select. The right soft key closes the menu and clears the
        // filter.
        switch (keyCode) {
            case Canvas.RIGHT:
            case GameMath.DIGIT_6:
                optionIndex = (++optionIndex > (byte) (optionCount - 1) ? (byte) 0 : optionIndex);
                game.textRenderer.reset();
                if (optionIndex == optionCount - 1) {
                    player.setKindFilter(2);
                } else {
                    player.setKindFilter(-1);
                }
                break;
            case Canvas.LEFT:
            case GameMath.DIGIT_4:
                optionIndex = (--optionIndex < 0 ? (byte) (optionCount - 1) : optionIndex);
                game.textRenderer.reset();
                if (optionIndex == optionCount - 1) {
                    player.setKindFilter(2);
                } else {
                    player.setKindFilter(-1);
                }
                break;
            case GameMath.KEY_SOFT_LEFT:
            case GameMath.DIGIT_8:
            case Canvas.DOWN:
            case Canvas.FIRE:
            case GameMath.DIGIT_5:
                if (optionIndex == 0 || optionIndex == 3) {
                    return;
                }
                cursorHidden = false;
                menuState = 0;
                pageCursor = 0;
                discardCount = 0;
                game.textRenderer.reset();
                break;
            case GameMath.KEY_SOFT_RIGHT:
                game.textRenderer.reset();
                resetSelection();
                closeCharacterMenu();
                player.setKindFilter(-1);
                break;
        }
    }

    // Draws the in-game menu page selected by menuState.
    private void drawPage(Graphics g) {
        // Pause menu by menuState: 0 the six-row list, 1 saved notice, 2 sound toggle, 3 help, 4
        // return-to-title confirmation, 5 cannot-save notice, 6 the offer list with a scrolling
        // notice.
        drawBackground(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawFrame(g, 16, 16, GameCanvas.screenWidth - 32, GameCanvas.screenHeight - 32);
        if (menuState == 0) {
            int[][] items = null;
            int XOFFSET = 56, YOFFSET = 64;
            items = new int[][] {
                { 25, 26 },
                { 4, 5, 2, 3 },
                { 19, 20, 2, 3 },
                { 6, 7 },
                { 10, 11 },
                { 14, 15, 16, 17 }
            };
            for (int i = 0; i < items.length; i++) {
                int starx = XOFFSET;
                // Rows are 32 pixels apart and sit 3 pixels above their tile band, so row 2 is at
                // 64 + 64 - 3 = 125. The selected row gets a four-part highlight from images[42]
                // and label style 0.
                int stary = YOFFSET + (i * 2 * 16) - 3;
                drawTileGrid(g, 3, 4 + i * 2, 9, 1, 3);
                if (menuCursor == i) {
                    g.drawImage(this.images[42], starx, stary, 0);
                    GameMath.drawImage(this.images[42], g, 1, starx, stary + this.images[42].getHeight());
                    GameMath.drawImage(this.images[42], g, 2, starx + this.images[42].getWidth(), stary);
                    GameMath.drawImage(this.images[42], g, 3, starx + this.images[42].getWidth(), stary + this.images[42].getHeight());
                    drawIconRow(g, GameCanvas.screenWidth / 2, stary + 2, items[i],
                            0);
                } else
                    drawIconRow(g, GameCanvas.screenWidth / 2, stary + 2, items[i],
                            1);
            }
            GameCanvas.drawSoftKeys(g,
                    (byte) 0,
                    (byte) 1, 0);
        } else if (menuState == 1) {
            TextRenderer.drawText(g, "保存成功", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    16777215, 16776960, Graphics.HCENTER
                            | Graphics.TOP);
            GameCanvas.drawSoftKeys(g,
                    (byte) -1,
                    (byte) 1, 0);
        } else if (menuState == 2) {
            if (!GameCanvas.musicReady) {
                drawIconRow(g,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2,
                        new int[] { 6, 7, 8 }, 0);
            } else {
                drawIconRow(g,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2,
                        new int[] { 6, 7, 18 }, 0);
            }
            GameCanvas.drawSoftKeys(g,
                    (byte) 6,
                    (byte) 1,
                    0);
        } else if (menuState == 3) {
            drawHelpMenu(g);
        } else if (menuState == 4) {
            TextRenderer.drawText(g, "返回菜单？", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    16777215, 16776960, Graphics.HCENTER
                            | Graphics.TOP);
            GameCanvas.drawSoftKeys(g,
                    (byte) 0,
                    (byte) 1, 0);
        } else if (menuState == 5) {
            TextRenderer.drawText(g, "此处无法存档", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                    16777215, 16776960, Graphics.HCENTER
                            | Graphics.TOP);
            GameCanvas.drawSoftKeys(g,
                    (byte) -1,
                    (byte) 1, 0);
        } else if (menuState == 6) {// 获取游戏币
            String str = null;
            // The notice is shown only when musicVolume is non-zero. Its text is the same sentence
            // twice, back to back.
            if (GameCanvas.musicVolume != 0) {
                str = "本游戏消费上限" + GameCanvas.musicVolume + "元，达到消费上限后不再收取任何费用。";
                str += "本游戏消费上限" + GameCanvas.musicVolume + "元，达到消费上限后不再收取任何费用。";
                g.setColor(16777215);
                g.drawString(str, 0 + textOffset, 0, 0);
                int w = GameCanvas.font.stringWidth(str);
                // Scroll the notice back and forth, pausing at each end
                if (w > GameCanvas.screenWidth) {
                    if (scrollPhase == 0) {
                        textOffset--;
                        if (textOffset + w < GameCanvas.screenWidth) {
                            scrollPhase = 2;
                            scrollPause = 0;
                        }
                    } else if (scrollPhase == 1) {
                        textOffset++;
                        if (textOffset > 0) {
                            scrollPhase = 3;
                            scrollPause = 0;
                        }
                    } else if (scrollPhase == 2 || scrollPhase == 3) {
                        scrollPause++;
                        if (scrollPause > 50) {
                            scrollPhase = (byte) (scrollPhase == 2 ? 1
                                    : 0);
                        }
                    }
                }
            }
            String[] strs = new String[] { "购买金币", "装备礼包", "双倍经验" };
            for (int i = 0; i < strs.length; i++) {
                if (i == menuCursor) {
                    TextRenderer.drawArrow(g, GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(strs[i]) / 2 - 10, (GameCanvas.screenHeight - strs.length * 25) / 2 + i * 25 + 5, 16777215,
                            986895, 5);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                TextRenderer.drawText(g, strs[i], GameCanvas.screenWidth / 2,
                        (GameCanvas.screenHeight - strs.length * 25) / 2 + i * 25,
                        16777215, 986895, Graphics.HCENTER
                                | Graphics.TOP);
            }
            GameCanvas.drawSoftKeys(g,
                    (byte) 0,
                    (byte) 1,
                    0);
        }
    }

    // Key handling for the in-game menu pages.
    private void handleMenuKey(int keyCode) {
        // Rows of the pause list: 0 offers, 1 resume, 2 save, 3 sound, 4 help, 5 return to title.
        // On the offer page, confirm opens the offer screen with the row as its event id.
        if (menuState == 0) {
            switch (keyCode) {
                case Canvas.UP:
                case GameMath.DIGIT_2:
                    menuCursor = (--menuCursor < 0 ? (byte) 5 : menuCursor);
                    break;
                case Canvas.DOWN:
                case GameMath.DIGIT_8:
                    menuCursor = (++menuCursor > 5 ? (byte) 0 : menuCursor);
                    break;
                case Canvas.FIRE:
                case GameMath.DIGIT_5:
                case GameMath.KEY_SOFT_LEFT:
                    switch (menuCursor) {
                        case 0:
                            menuState = (byte) 6;
                            menuCursor = 0;
                            break;
                        case 1:
                            busy = 0;
                            break;
                        case 2:

                            // A lastCmd other than -1 means a script screen is open, and saving
                            // then shows page 5 instead.
                            if (game.menuScreen.lastCmd != -1) {
                                menuState = 5;
                            } else {
                                game.hud.save();
                                menuState = 1;
                            }
                            break;
                        case 3:
                            menuState = 2;
                            break;
                        case 4:
                            menuState = 3;
                            break;
                        case 5:
                            menuState = 4;
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                        busy = 0;

                    }
                    break;
            }
        } else if (menuState == 1) {
            if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                menuState = 0;
            }
        } else if (menuState == 2) {
            if (keyCode == GameMath.KEY_SOFT_LEFT) {
                // The left soft key flips musicReady, which picks glyph 8 or 18 for the last
                // label.
                GameCanvas.musicReady = !GameCanvas.musicReady;
            } else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                menuState = 0;
            }
        } else if (menuState == 3) {
            handleHelpMenuKey(keyCode);

        } else if (menuState == 4) {
            if (keyCode == Canvas.FIRE || keyCode == GameMath.DIGIT_5 || keyCode == GameMath.KEY_SOFT_LEFT) {
                exitToTitle();
            } else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                menuState = 0;
            }
        } else if (menuState == 5) {
            if (keyCode == GameMath.KEY_SOFT_RIGHT) {
                menuState = 0;
            }
        } else if (menuState == 6) {
            switch (keyCode) {
                case Canvas.UP:
                case GameMath.DIGIT_2:
                    menuCursor = (--menuCursor < 0 ? (byte) 2 : menuCursor);
                    break;
                case Canvas.DOWN:
                case GameMath.DIGIT_8:
                    menuCursor = (++menuCursor > 2 ? (byte) 0 : menuCursor);
                    break;
                case Canvas.FIRE:
                case GameMath.DIGIT_5:
                case GameMath.KEY_SOFT_LEFT:
                    // The cursor row doubles as the event id, so rows 0 to 2 open offers 0 to 2.
                    setState(0, menuCursor);
                    break;
                case GameMath.KEY_SOFT_RIGHT:
                    menuState = 0;
                    menuCursor = 0;
                    break;
            }
        }
    }

    
    static final byte SPRITE_ID_C         = 109;
    static final byte CODE_111            = 111;
    static final short KEY_CODE_214            = 214;
    
	// Draws a row of 17px glyphs centred on x, from images[43] (style 0) or images[44] (style 1).
	private void drawIconRow(Graphics g, int x, int y, int[] positions, int style) {
		// Centring: four glyphs start 34 pixels left of x.
		int startX = x - positions.length * 17 / 2;
		for (int i = 0; i < positions.length; i++) {
			g.setClip(startX + i * 17, y, 17, 17);
			if (style == 0) {
				g.drawImage(images[43], startX + i * 17 - positions[i] * 17, y, 0);
			} else if (style == 1) {
				g.drawImage(images[44], startX + i * 17 - positions[i] * 17, y, 0);
			}
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// Draw a status icon using the glyph strip at images[45].
	// color_idx picks the frame size; the largest frame gets an animated overlay chosen by icon_type.
	public void drawStatusIcon(Graphics g, int x, int y, int icon_type, int color_idx) {
		// Each row holds source x, source y, width, height, and target offset x and y. A color_idx
		// above 4 is treated as 4.
		int[][] iconTable = {
			{ 19, 0, 3, 3, 0, 12 },
			{ 19, 3, 4, 4, 0, 11 },
			{ 19, 7, 5, 5, 0, 10 },
			{ 23, 0, 7, 7, 0, 8 },
			{ 0, 0, 19, 15, 0, 0 }
		};

		int tableIdx = (color_idx >= iconTable.length) ? iconTable.length - 1 : color_idx;
		int[] ic = iconTable[tableIdx];

		g.setClip(x + ic[4], y + ic[5], ic[2], ic[3]);
		g.drawImage(images[45], x + ic[4] - ic[0], y + ic[5] - ic[1], 0);

		if (tableIdx == iconTable.length - 1) {
			switch (icon_type) {
				case 0:
					// Type 0 shows 0 to 3 four-pixel dots, one more each frame. Type 1 bobs a
					// glyph by one pixel every two frames. Types 2 and 3 add nothing.
					for (int i = 0; i < blinkTick % 4; i++) {
						g.setClip(x + 3 + i * 5, y + 5, 4, 4);
						g.drawImage(images[45], x + 3 - 24 + i * 5, y + 5 - 11, 0);
					}
					break;
				case 1:
					g.setClip(x + 6, y + 2 + blinkTick / 2 % 2, 8, 10);
					g.drawImage(images[45], x + 6 - 30, y + 2 + blinkTick / 2 % 2, 0);
					break;
				case 2:
				case 3:
					break;
			}
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Help screen: the topic list with an arrow on cursorRow, or the chosen topic's body laid out
	 * over whole lines, with a page counter when it spans more than one page.
	 */
	private void drawHelpMenu(Graphics g) {
		int x = 20;
		int y = 20;
		int w = GameCanvas.screenWidth - 40;
		int h = GameCanvas.screenHeight - 40;

		switch (helpMenuState) {
			case 0:
				g.setColor(16777215);
				drawIconRow(g, GameCanvas.screenWidth / 2, y + 2, new int[] { 10, 11 }, 0);
				for (int i = 0; i < entries.length; i++) {
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					TextRenderer.drawText(g, entries[i][0], GameCanvas.screenWidth / 2, y + 50 + i * 30,
						0, 16777215, 17);
					if (cursorRow == i) {
						TextRenderer.drawArrow(g,
							GameCanvas.screenWidth / 2 - GameCanvas.font.stringWidth(entries[i][0]) / 2 - 20,
							y + 53 + i * 30, 4467273, 16777215, 5);
					}
				}
				GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 0);
				break;

			case 1:
				g.setColor(16777215);
				g.drawString(entries[cursorRow][0],
					GameCanvas.screenWidth / 2, y + 2, 17);
				if (gameCanvas.textRenderer.needsText()) {
					gameCanvas.textRenderer.setText(entries[cursorRow][1],
						w - 20, (h - 50) / gameCanvas.textRenderer.getLineHeight() * gameCanvas.textRenderer.getLineHeight(), false, 0, 16777215);
				}
				gameCanvas.textRenderer.draw(g, x + 10, y + 30);
				if (gameCanvas.textRenderer.getPageCount() > 1) {
					g.drawString(new StringBuffer().append(gameCanvas.textRenderer.getPageIndex()).append(" / ").append(gameCanvas.textRenderer.getPageCount()).toString(),
						GameCanvas.screenWidth / 2, y + h - 25, 17);
					GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
				} else {
					GameCanvas.drawSoftKeys(g, (byte) -1, (byte) 1, 0);
				}
				break;
		}
	}

	/**
	 * Up or left and down or right move through the five topics with wrap. Confirm opens a topic,
	 * and the right soft key leaves help for the pause list. Inside a topic, up and down page, and
	 * the right soft key returns to the list.
	 */
	public void handleHelpMenuKey(int keyCode) {
		switch (helpMenuState) {
			case 0:
				if (keyCode == GameMath.DIGIT_2 || keyCode == Canvas.UP || keyCode == GameMath.DIGIT_4 || keyCode == Canvas.LEFT) {
					cursorRow = --cursorRow < 0 ? (byte) (entries.length - 1) : cursorRow;
				} else if (keyCode == GameMath.DIGIT_8 || keyCode == Canvas.DOWN || keyCode == GameMath.DIGIT_6 || keyCode == Canvas.RIGHT) {
					cursorRow = ++cursorRow > entries.length - 1 ? 0 : cursorRow;
				} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
					gameCanvas.textRenderer.reset();
					menuState = 0;
				} else if (keyCode == GameMath.DIGIT_5 || keyCode == Canvas.FIRE || keyCode == GameMath.KEY_SOFT_LEFT) {
					helpMenuState = 1;
					gameCanvas.textRenderer.reset();
				}
				break;
			case 1:
				if (keyCode == GameMath.DIGIT_2 || keyCode == Canvas.UP) {
					gameCanvas.textRenderer.prevPage();
				} else if (keyCode == GameMath.DIGIT_8 || keyCode == Canvas.DOWN) {
					gameCanvas.textRenderer.nextPage();
				} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
					gameCanvas.textRenderer.reset();
					helpMenuState = 0;
				}
				break;
		}
	}

	// Places an effect in the next slot of a ring buffer; returns the slot used, or -1 while blacked out.
	public int addParticle(int x_pos, int y_pos, int icon, int life, boolean is_bg, int w, int h) {
		// The slot is taken before the index advances, so the caller gets the slot it just filled.
		if (blackout) {
			return -1;
		}
		byte slot = nextParticleSlot;
		gameCanvas.topBar.setEntity(nextParticleSlot, x_pos, y_pos, (short)icon, (byte)life,
			(byte)0, is_bg, "", (byte)w, (byte)h, (byte)life, (short)-1);
		nextParticleSlot = ++nextParticleSlot >= gameCanvas.topBar.getCount() ? 0 : nextParticleSlot;
		return slot;
	}

    // -----------------------------------------
    // 元数据查询方法
    // -----------------------------------------

	public int findEnemyRow(int type) {
        // Only the first 10 rows are searched; -1 means the type is not there.
        for (int i = 0; i < 10; i++) {
			if (type == getEnemyType(i)) {
				return i;
			}
		}
		return -1;
	}

	public String getSlotName(int type) {
		return dataTable.getString(findEnemyRow(type), 0);
	}

	/**
	 * Table columns: 0 name, 1 type, 2 hp, 3 attack, 7 drop count, then an item and chance pair
	 * per drop from column 8.
	 */
	public int getEnemyType(int row) {
		return dataTable.getInt(row, 1);
	}

	public int getEnemyHp(int row) {
		return dataTable.getInt(row, 2);
	}

	public int getEnemyAttack(int row) {
		return dataTable.getInt(row, 3);
	}

	public int getDropCount(int row) {
		return dataTable.getInt(row, 7);
	}

	public int getDropItem(int row, int idx) {
		// Drop idx 1, for example, reads columns 10 and 11.
		return dataTable.getInt(row, 8 + idx * 2);
	}

	public int getDropChance(int row, int idx) {
		return dataTable.getInt(row, 9 + idx * 2);
	}

    // -----------------------------------------
    // 逐帧动画方法
    // -----------------------------------------

	public void drawPlayerFrame(Graphics g, int left, int top, int row) {
		// images[38] holds two 16-by-22 frames side by side. Every fourth frame shows the second
		// one and drops the inner 8-by-12 glyph from images[39] by 4 pixels. row picks which glyph
		// is shown.
		int x = left - images[38].getWidth() / 4;
		int anchor = blinkTick % 4 == 0 ? 16 : 0;
		int offset = anchor != 0 ? 4 : 0;

		g.setClip(x, top, 16, 22);
		g.drawImage(images[38], x - anchor, top, 0);
		g.setClip(x + 4, top + offset + 2, 8, 12);
		g.drawImage(images[39], x + 4 - row * 8, top + offset + 2, 0);

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Revive animation step: 0 to 3 loop over the four actors, 4 is the reload choice, and 5
	 * finishes.
	 */
	private byte animStep = 0;
	private void drawReviveScreen(Graphics g) {
		// Revive screen. Step 0 clears the effects, places four actors around the screen centre in
		// world coordinates and moves on. Step 1 blacks the screen and draws the actors, with a
		// frame holding the step's picture over one actor at a time, switching every 20 frames. It
		// also shows three options. Step 2 asks to revive in place, or to buy that chance when no
		// revives are left.
		switch (reviveStage) {
			case 0:
				gameCanvas.topBar.clear();

				int pivotX = Camera.getX() + GameCanvas.screenWidth / 2;
				int pivotY = Camera.getY() + GameCanvas.screenHeight / 2;
				int localY = pivotY + 20;
				gameCanvas.topBar.add(pivotX + 20, localY, (short) 100, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);
				gameCanvas.topBar.add(pivotX - 20, localY, (short) 108, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);
				gameCanvas.topBar.add(pivotX + 60, localY, (short) 109, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);
				gameCanvas.topBar.add(pivotX - 60, localY, (short) 107, (byte) 100, (byte) 0, false, "",
					(byte) 0, (byte) 0, (byte) 1, (short) 0);

				reviveStage = 1;
				animStep = 0;
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				gameCanvas.topBar.draw(g);

				// Load the picture for the current step only when the step changes
				if (lastAnimStep != animStep && animStep != 5) {
					lastAnimStep = animStep;
					deadImage = null;
					deadImage = GameMath.loadDatImage(
						new StringBuffer().append("Dead_").append(animStep).toString());
				}

				// Steps 0 to 3 move the frame to x offsets -60, -20, +60 and +20 from the centre,
				// then back to step 0.
				if (animStep == 0) {
					drawFrame(g, GameCanvas.screenWidth / 2 - 60 - 60, GameCanvas.screenHeight / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 1;
					}
				} else if (animStep == 1) {
					drawFrame(g, GameCanvas.screenWidth / 2 - 20 - 60, GameCanvas.screenHeight / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 2;
					}
				} else if (animStep == 2) {
					drawFrame(g, GameCanvas.screenWidth / 2 + 60 - 60, GameCanvas.screenHeight / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 + 60, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.screenWidth / 2 + 60, GameCanvas.screenHeight / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 3;
					}
				} else if (animStep == 3) {
					drawFrame(g, GameCanvas.screenWidth / 2 + 20 - 60, GameCanvas.screenHeight / 2 - 100,
						120, 60);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(deadImage, GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2 - 100 + 30, 3);
					if (frameCounter % 20 == 0) {
						animStep = 0;
					}
				} else if (animStep == 4) {
					// Step 4 covers all four actors. Twenty frames later, step 5 sets
					// reloadPending and starts the exit transition toward state 3.
					drawFrame(g, GameCanvas.screenWidth / 2 - 100, GameCanvas.screenHeight / 2 - 100, 200, 60);
					g.drawImage(deadImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 100 + 30, 3);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 + 60, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 - 20, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					g.drawImage(images[46], GameCanvas.screenWidth / 2 - 60, GameCanvas.screenHeight / 2 - 100 + 60, 17);
					if (frameCounter % 20 == 0) {
						animStep = 5;
					}
				} else if (animStep == 5) {
					deadImage = null;
					reloadPending = true;
					enterNextScreen();
					return;
				}

				// Option labels: row 0 revives in place, row 1 reloads, and row 2 leaves to the
				// title, as handleReviveKey acts on them.
				int[][] optionRows = new int[][] { { 21, 22, 23, 24 }, { 4, 5, 2, 3 }, { 14, 15, 16, 17 } };
				int highlightX = GameCanvas.screenWidth / 2 - images[42].getWidth();

				for (int i = 0; i < optionRows.length; i++) {
					int slotY = GameCanvas.screenHeight - 80 + i * 25;
					if (buttonCursor == i) {
						g.drawImage(images[42], highlightX, slotY, 0);
						GameMath.drawImage(images[42], g, 1, highlightX, slotY + images[42].getHeight());
						GameMath.drawImage(images[42], g, 2, highlightX + images[42].getWidth(), slotY);
						GameMath.drawImage(images[42], g, 3, highlightX + images[42].getWidth(),
							slotY + images[42].getHeight());
						drawIconRow(g, GameCanvas.screenWidth / 2, slotY + 2, optionRows[i], 0);
					} else {
						drawIconRow(g, GameCanvas.screenWidth / 2, slotY + 2, optionRows[i], 1);
					}
				}

				GameCanvas.drawSoftKeys(g, (byte) 0, (byte) -1, 16777215);
				break;
			case 2:
				g.setColor(0);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(16777215);
				// itemFlags[0] is the saved revive count.
				if (itemFlags[0] == 0) {
					TextRenderer.drawText(g, "购买原地复活？", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
						16777215, 0, 17);
				} else {
					TextRenderer.drawText(g, "使用原地复活？", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 25,
						16777215, 0, 17);
					TextRenderer.drawText(g, new StringBuffer().append("（剩余").append(itemFlags[0]).append("次）").toString(),
						GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 16777215, 0, 17);
				}
				GameCanvas.drawSoftKeys(g, (byte) 0, (byte) 1, 16777215);
				break;
		}
		frameCounter++;
	}

	private void handleReviveKey(int keyCode) {
		// Option 0 leads to the revive question, option 1 to step 4 and the reload from the save,
		// and option 2 to the title. At the question, confirm with no revives opens offer 3, which
		// grants five. Otherwise one revive is used, hp and energy are refilled, useSkillFour runs
		// and the count is saved.
		if (reviveStage == 1) {
			if (keyCode == GameMath.DIGIT_2 || keyCode == Canvas.UP) {
				buttonCursor = --buttonCursor < 0 ? (byte) 2 : buttonCursor;
			} else if (keyCode == GameMath.DIGIT_8 || keyCode == Canvas.DOWN) {
				buttonCursor = ++buttonCursor > 2 ? (byte) 0 : buttonCursor;
			} else if (keyCode == GameMath.DIGIT_5 || keyCode == Canvas.FIRE || keyCode == GameMath.KEY_SOFT_LEFT) {
				if (buttonCursor == 0) {
					reviveStage = 2;
				} else if (buttonCursor == 1) {
					animStep = 4;
				} else if (buttonCursor == 2) {
					deadImage = null;
					exitToTitle();
				}
			}
		} else if (reviveStage == 2) {
			if (keyCode == GameMath.DIGIT_5 || keyCode == Canvas.FIRE || keyCode == GameMath.KEY_SOFT_LEFT) {
				if (itemFlags[0] == 0) {
					setState(0, 3);
				} else {
					gameCanvas.topBar.clear();
					deadImage = null;
					itemFlags[0]--;
					reviveStage = 0;
					busy = 0;
					gameCanvas.hud.hp = gameCanvas.hud.hpCap;
					gameCanvas.hud.energy = gameCanvas.hud.energyCap;
					gameCanvas.hud.useSkillFour();
					// energy is filled again after useSkillFour, so it ends full.
					gameCanvas.hud.energy = gameCanvas.hud.energyCap;
					ItemManager.saveRecord(itemFlags, (byte) 2);
				}
			} else if (keyCode == GameMath.KEY_SOFT_RIGHT) {
				reviveStage = 1;
			}
		}
	}

	/**
	 * Routes a key press by busy. In gameplay the script screen gets the key first. The right soft
	 * key opens the character menu, the left one the pause menu, and other keys go to the hud.
	 * Mode 3 ignores keys while the exit transition runs.
	 */
	public void handleKeyPressed(int keyCode) {
		switch (busy) {
			case 0:
				if (gameCanvas.menuScreen.handleKey(keyCode)) {
					return;
				}
				if (keyCode == GameMath.KEY_SOFT_RIGHT) {
					gameCanvas.hud.resetStance();
					openCharacterMenu();
				} else if (keyCode == GameMath.KEY_SOFT_LEFT) {
					gameCanvas.hud.resetStance();
					busy = 2;
				} else {
					gameCanvas.hud.onKeyAction(keyCode);
				}
				break;

			case 1:
				dispatchKey(keyCode);
				break;

			case 2:
				handleMenuKey(keyCode);
				break;

			case 4:
				handleShopKey(keyCode);
				break;

			case 5:
				handleReviveKey(keyCode);
				break;

			case 3:
				break;
		}
	}

	/**
	 * Only gameplay forwards key releases, and it sends them to the hud.
	 */
	public void forwardKeyRelease(int keyCode) {
		switch (busy) {
			case 0:
				gameCanvas.hud.onKeyReleased(keyCode);
				break;

			case 1:
				break;

			case 2:
				break;

			case 3:
				break;

			case 4:
				break;

			case 5:
				break;
		}
	}

	public void onKeyRepeat(int keyCode) {
		onKeyHeld(keyCode);
	}

	public void onKeyHeld(int keyCode) {
	}

	public void onPointerPressed(int pen_x, int pen_y) {
	}

	public void onPointerReleased(int pen_x, int pen_y) {
	}

	public void onPointerMoved(int pen_x, int pen_y) {
	}

	public void onPointerHeld(int pen_x, int pen_y) {
	}

	/**
	 * Type 1 points the engine cursor at panelBar entity src, in screen coordinates. The step
	 * sizes come from that entity's speed, with defaultStep used when a speed is 0.
	 */
	public void updateCursorPosition(byte type, int src) {
		if (type == 1) {
			gameCanvas.gameEngine.left = gameCanvas.panelBar.getX(src) - Camera.getX();
			gameCanvas.gameEngine.top = gameCanvas.panelBar.getY(src) - Camera.getY();
			gameCanvas.gameEngine.width = 1;
			gameCanvas.gameEngine.height = 1;
			gameCanvas.gameEngine.horizontalStep = GameMath.abs(gameCanvas.panelBar.getVelocityX(src)) == 0 ? gameCanvas.gameEngine.defaultStep
				: (byte)GameMath.abs(gameCanvas.panelBar.getVelocityX(src));
			gameCanvas.gameEngine.verticalStep = GameMath.abs(gameCanvas.panelBar.getVelocityY(src)) == 0 ? gameCanvas.gameEngine.defaultStep
				: (byte)GameMath.abs(gameCanvas.panelBar.getVelocityY(src));
		}
	}

    /**
     * 主绘制入口
     * 流程：应用震屏偏移 → 按 busy 分发显示内容 → 绘制过渡 → 累加帧计数
     */
	public void paint(Graphics g) {
		// drawTransition runs after every mode, so the entrance mask covers whatever was drawn,
		// and blinkTick advances once per paint.
		gameCanvas.applyShake(g);
		switch (busy) {
			case 0:
				drawGameplay(g);
				break;

			case 1:
				drawScreen(g);
				break;

			case 5:
				drawReviveScreen(g);
				break;

			case 2:
				drawPage(g);
				break;

			case 4:
				drawShop(g);
				break;

			case 3:
				drawExitTransition(g);
		}
		drawTransition(g);
		blinkTick++;
	}

	/**
	 * Only stores the canvas under both names and sets the transition fields; initialize loads
	 * everything else.
	 */
	public InventoryPanel(GameCanvas myEngin) {
		this.MAX_FADE = 16;
		this.fadeRadius = 0;
		this.visible = false;
		this.fadeTick = 0;
		this.fadeNextState = 0;
		game = gameCanvas = myEngin;
	}

    public void release() {
		gameCanvas = null;
    }
   
	/**
	 * Size of the transition squares or extent of the wipe, counted up or down by the drawing
	 * routines.
	 */
	private byte fadeRadius;
	/**
	 * Frames since the entrance began. The mask holds while this is 10 or less.
	 */
	private int fadeTick;
	/**
	 * GameCanvas state to switch to when the exit transition ends: 2 from exitToTitle, 3 from
	 * enterNextScreen.
	 */
	private int fadeNextState;
	private final byte MAX_FADE;
	GameCanvas gameCanvas;

	/**
	 * Starts the entrance mask: squares start at 16 pixels and the wipe at 32.
	 */
	public void startTransition() {
		visible = true;
		fadeRadius = 16;
		fadeTick = 0;
		if (transitionStyle == 1) {
			fadeRadius = 32;
		}
	}

	/**
	 * busy 3 makes paint run the exit transition, which calls GameCanvas.setState(2) when it ends.
	 */
	public void exitToTitle() {
		fadeRadius = 0;
		busy = 3;
		fadeNextState = 2;
	}

	/**
	 * Same as exitToTitle, but the transition ends in GameCanvas state 3.
	 */
	public void enterNextScreen() {
		fadeRadius = 0;
		busy = 3;
		fadeNextState = 3;
	}

	private void drawShrinkingSquares(Graphics g) {
		// The squares sit on a 16-pixel grid, each centred 8 pixels in. They hold for 11 frames,
		// then shrink by 2 per frame. From 16 it takes nine shrinks before the size drops below 0
		// and the mask ends.
		for (int w = 0; w <= GameCanvas.screenWidth / 16; w++) {
			for (int h = 0; h <= GameCanvas.screenHeight / 16; h++) {
				g.fillRect(8 + w * 16 - fadeRadius / 2, 8 + h * 16 - fadeRadius / 2,
					fadeRadius, fadeRadius);
			}
		}

		if (fadeTick > 10) {
			fadeRadius -= 2;
		}
		if (fadeRadius < 0) {
			fadeRadius = 0;
			visible = false;
		}
		fadeTick++;
	}

	private void drawWipeIn(Graphics g) {
		// Columns are 16 pixels, counted from the right edge. Column w is drawn fadeRadius - w
		// wide while fadeRadius - 8 exceeds w, so at 32 columns 0 to 23 are covered. They drop off
		// one at a time as the value falls after the 11-frame hold.
		for (int w = 0; w < GameCanvas.screenWidth / 16; w++) {
			if (fadeRadius - 8 > w) {
				g.fillRect(GameCanvas.screenWidth - w * 16 - 16, 0, fadeRadius - w, GameCanvas.screenHeight);
			}
		}

		if (fadeTick > 10) {
			--fadeRadius;
		}
		if (fadeRadius <= 0) {
			visible = false;
		}
		fadeTick++;
	}

    /**
     * 绘制入场过渡动画（遮罩逐渐消退）
     * 根据 transitionStyle 分派：0 方块收缩，1 竖条擦除
     */
	private void drawTransition(Graphics g) {
		if (!visible) {
			return;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		switch (transitionStyle) {
			case 0:
				drawShrinkingSquares(g);
				break;
			case 1:
				drawWipeIn(g);
		}
	}

	private void drawGrowingSquares(Graphics g) {
		// The exit squares grow by 2 per frame from 0. At 18 the target state is set, nine frames
		// after starting.
		for (int w = 0; w <= GameCanvas.screenWidth / 16; w++) {
			for (int h = 0; h <= GameCanvas.screenHeight / 16; h++) {
				g.fillRect(8 + w * 16 - fadeRadius / 2, 8 + h * 16 - fadeRadius / 2,
					fadeRadius, fadeRadius);
			}
		}

		fadeRadius += 2;
		if (fadeRadius > 16) {
			fadeRadius = 0;
			GameCanvas.setState((byte) fadeNextState);
		}
	}

	private void drawWipeOut(Graphics g) {
		// The exit wipe grows by 1 per frame and ends after 32 frames.
		for (int w = 0; w < GameCanvas.screenWidth / 16; w++) {
			if (fadeRadius - 8 > w) {
				g.fillRect(GameCanvas.screenWidth - w * 16 - 16, 0, fadeRadius - w, GameCanvas.screenHeight);
			}
		}

		fadeRadius++;
		if (fadeRadius >= 32) {
			fadeRadius = 0;
			GameCanvas.setState((byte) fadeNextState);
		}
	}

    /**
     * 绘制离场过渡动画（遮罩逐渐覆盖），完成后切换到 fadeNextState
     * 根据 transitionStyle 分派：0 方块扩大，1 竖条擦除
     */
	private void drawExitTransition(Graphics g) {
		// Hides the entrance mask so it cannot draw over the exit animation in the same frame.
		visible = false;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0);
		switch (transitionStyle) {
			case 0:
				drawGrowingSquares(g);
				break;
			case 1:
				drawWipeOut(g);
		}
	}
}
