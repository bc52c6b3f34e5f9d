import java.io.IOException;
import javax.microedition.lcdui.Image;
import engine.core.data.table.PlayerStats;
import engine.core.data.table.SlotBoard;
import engine.core.data.table.DataTable;
import engine.core.data.table.BoardUtils;
import engine.core.io.DataReader;
import engine.core.sprite.LootTables;
import engine.core.sprite.Actor;
import engine.cache.ResourceCache;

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
  static final byte SPRITE_ID_A = 100;
  static final byte ITEM_LIMIT = 30;
  static final byte PANEL_WIDTH = 80;
  static final byte ITEM_SIZE = 30;
  static final byte SLOT_SIZE = 20;
  static final byte HEADER_HEIGHT = 40;

  int textOffset = 0;
  byte lineIndex = 0;
  int scrollTimer = 0;

  GameCanvas game;

  public short viewX;
  public short viewY;
  public short viewWidth;
  public short viewHeight;

  private byte mode = 0;
  public boolean blackout = false;
  public static byte mapId = 0;
  public static byte doorFlag = 0;
  public static byte doorId = 0;
  public Image[] images;

  private byte itemCount = 0;
  private byte screenState = 0;
  private boolean cursorHidden = false;
  private int animFrame = 0;
  PlayerStats controller;
  SlotBoard board;

  private byte dialogMode = 0;
  private byte cursor = 0;
  private byte savedScreen = 0;
  private byte counter = 0;
  private byte menuState = 0;
  private byte cursor2 = 0;
  private byte discardCount = 0;
  private byte selectedIndex = 0;

  public short[][] slotGrid;
  public byte selectedRow = 0;
  public byte selectedSlot2 = 0;
  public byte spriteOffset = 0;
  public short[][] drops;
  public byte pendingGoto = 0;
  DataTable dataTable;

  private boolean dirty;
  private byte pageIndex = 0;

  private int messageValue = 0;
  private int messageX = 0;

  public boolean showInfoBar = false;
  public byte infoSlot = -1;
  public static boolean helpPending = false;
  public static byte scrollX = 0;
  public static byte scrollY = 0;
  public boolean lockSlot0Active = false;
  public boolean lockSlot1Active = false;
  public boolean lockSlot2Active = false;
  public boolean lockSlot3Active = false;
  public boolean lockSlot4Active = false;
  public boolean lockSlot5Active = false;

  public String[][] lockInfo;
  private byte hoverSlot = 0;
  private byte menuStep = 0;

  public static boolean stateDone = false;
  private int frameCounter = 0;
  private Image tileImage = null;
  Actor hero;
  private Image[] icons = null;

  byte talkStates[];
  byte lastTalk = 0;
  byte selectedSlot = 0;
  byte resultIndex = 0;
  byte itemFlags[] = null; // 商城存档数据

  static String[][] HELP_TEXT = new String[][] {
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

  private byte lifeMenuState = 0;
  private byte subCursor = 0;
  private byte cursorRow = 0;
  private byte reviveStage = 0;
  private Image deadImage = null;
  private byte lastAnimStep = -1;
  private byte buttonCursor = 0;

  static byte lastScene = 0;
  public static int globalTick = 0;
  static final byte stateIdle = 0;
  static final byte STATE_ONE = 1;
  static final byte STATE_TWO = 2;
  static final byte STATE_THREE = 3;
  private final byte startState;
  private byte startMode;

  private boolean visible;
  private int fadeStep;
  private int hintTimer;

  public void loadTileImage() {
    this.tileImage = GameMath.loadDatImage("load");
    GameCanvas.loadImages("soft_0", "soft_1");
  }

  public void onHide() {
  }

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

    this.images = new Image[47];
    for (int i = 0; i < this.images.length; ++i)
      this.images[i] = GameMath.loadDatImage(new StringBuffer().append("UI_")
          .append(i).toString());
    try {
      BoardUtils.load("/goods/xy_goods.dat"); // 初始化物品数据
      controller = new PlayerStats(SPRITE_ID_A, 6);
    } catch (IOException e) {
      e.printStackTrace();
    }

    DataReader reader = new DataReader("/xy_enemy.dat");
    this.dataTable = new DataTable();
    try {
      this.dataTable.load(reader);
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    Object old = null;
    this.slotGrid = new short[10][5];
    this.drops = new short[10][4];
    try {
      LootTables.load(52, 5, 1);
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (helpPending) {
      helpPending = false;
      mapId = 0;
      doorFlag = 0;
      doorId = 0;
      game.menuScreen.prepare("GameHelp");
      game.menuScreen.show("GameHelp");
    }

    this.lockInfo = new String[5][2];
    this.hero = new Actor();
    this.icons = new Image[3];
    this.icons[0] = GameMath.loadDatImage("TaskWay_0");
    this.icons[1] = GameMath.loadDatImage("TaskWay_1");
    this.icons[2] = GameMath.loadDatImage("TaskWay_2");
    this.talkStates = new byte[3];

    this.itemFlags = new byte[3];
    // 读取商城存档
    byte[] temp = ItemManager.readRecord((byte) 2, 1);
    if (temp[0] != -1) {
      this.itemFlags = ItemManager.readRecord((byte) 2, 3);
      System.out.println("读取商城存档");
      for (int i = 0; i < this.itemFlags.length; i++)
        System.out.println("ShopData[" + i + "]:" + this.itemFlags[i]);
    }
  }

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
    this.itemCount = 0;
    this.screenState = 0;
    this.cursorHidden = false;
    this.selectedRow = 0;
    this.pendingGoto = 0;
    // 重置解锁标志
    this.lockSlot0Active = false;
    this.lockSlot1Active = false;
    this.lockSlot2Active = false;
    this.lockSlot3Active = false;
    this.lockSlot4Active = false;
    this.lockSlot5Active = false;
    this.showInfoBar = false;
    this.infoSlot = -1;
    this.frameCounter = 0;
    this.hoverSlot = 0;
    this.menuStep = 0;
    this.hero.reset();
    if (this.icons != null) {
      for (int i = 0; i < this.icons.length; ++i)
        if (this.icons[i] != null)
          this.icons[i] = null;
      this.icons = null;
    }
    this.talkStates = null;
  }

  public void update() {
    this.chooseMusic();
    // 重新载入存档或开始新游戏
    if (stateDone) {
      game.topBar.reset();
      game.menuScreen.selectedItem.clear();
      LootTables.unload();
      try {
        LootTables.load(52, 5, 1);
      } catch (IOException e) {
        e.printStackTrace();
      }
      byte tempdata[] = ItemManager.readRecord((byte) 1, 1);
      if (tempdata[0] == -1) {
        game.hud.resetForNewGame();
        mapId = 0;
        doorFlag = 0;
        doorId = 0;
        game.menuScreen.prepare("GameHelp");
        game.menuScreen.show("GameHelp");
      } else
        game.hud.load();

      stateDone = false;

    }
    this.refreshLocks();
    if ((mapId >= 21 && mapId <= 25) || mapId == 19) {
      game.hud.chasing = true;
    }
    System.out.println("SceneID:" + mapId + " Conditions:" + doorFlag
        + " DoorID:" + doorId);
    game.gameEngine.loadScene(mapId, doorFlag, true);
    placeCharacter(doorId);
    if (game.hud.score != 0 && game.hud.coins != 0) {
      game.hud.moveTo(0, game.hud.score, game.hud.coins);
      game.gameEngine.centerOn(
          game.hud.score / GameCanvas.cellSize, game.hud.coins
              / GameCanvas.cellSize, GameCanvas.cellSize);
      game.hud.score = 0;
      game.hud.coins = 0;
    }
    game.panelBar.refresh();
    this.transitionStyle = (byte) GameMath.abs(GameCanvas.random.nextInt() % 2);
    this.startTransition();

  }

  /**
   * 重置界面状态，不释放已载入的资源
   */
  public void clearState() {
    this.blackout = false;
    this.itemCount = 0;
    this.screenState = 0;
    this.cursorHidden = false;
    this.selectedRow = 0;
    this.pendingGoto = 0;
    this.lockSlot0Active = false;
    this.lockSlot1Active = false;
    this.lockSlot2Active = false;
    this.lockSlot3Active = false;
    this.lockSlot4Active = false;
    this.lockSlot5Active = false;
    this.showInfoBar = false;
    this.infoSlot = -1;
    this.frameCounter = 0;
    this.hoverSlot = 0;
    this.menuStep = 0;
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

    this.dirty = false;
  }

  // 按场景选择背景音乐
  public void chooseMusic() {
    if (mapId == 2 || mapId == 9 || mapId == 22)
      GameCanvas.midName = "1.mid";
    else if (mapId == 6 || mapId == 13 || mapId == 23)
      GameCanvas.midName = "2.mid";
    else
      GameCanvas.midName = "3.mid";
  }
}
