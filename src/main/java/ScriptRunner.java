/*
 * Interprets numbered script commands one at a time and draws the overlays those commands open. A
 * caller passes a command number to runCommand, which reads that command's arguments in order from
 * display through nextArg and nextStringArg, acts on objects reached through the canvas, and
 * returns whether the command has finished. A false return leaves the command unfinished, so
 * multi-frame commands such as moves, waits, dialogs, portraits, camera pans and colour fades
 * advance only when runCommand is called with them again on later frames. render draws the mark,
 * choice box, portrait box, full-screen dialog and colour banner from the shared fields, and
 * several of those drawers advance phases that the matching command checks on its next call.
 * handleKey sends key presses either to a talk shortcut or to the dialog, portrait and choice
 * handlers, and reset returns every overlay field to its starting value.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.sprite.LootTables;
import game.logic.script.DialogView;
import game.logic.script.Drawable;
import engine.core.data.table.PlayerStats;
import game.engine.Camera;

/**
 * Each overlay is a group of plain fields driven from three places: a show method called from
 * runCommand, a draw method called from render, and for the dialog, portrait and choices a key
 * handler called from handleKey.
 */
public class ScriptRunner implements Drawable {
  /**
   * Increased by one at the end of every render call.
   */
  int frameCount = 0;
  /**
   * Handed to display.setPaused once, in the constructor.
   */
  boolean paused = false;
  GameCanvas game;
  public DialogView display;
  int selected = 0;
  /**
   * Position of the next argument of the current command; runCommand sets it to 0 before each
   * command and nextArg and nextStringArg post-increment it, so every case must read its arguments
   * in the listed order.
   */
  int argIndex = 0;
  /**
   * Static, so one value is shared by every runner; command 13 sets it, and command 14, the
   * constructor, dispose and reset clear it, and while it is set handleKey skips the generic NPC
   * talk path.
   */
  static boolean scriptActive = false;
  int pendingCount = 0;
  /**
   * Number of the command most recently logged, used so a command that keeps returning false is
   * printed once rather than on every call; -1 after a command finishes.
   */
  int lastCmd = -1;
  /**
   * Set by command 7 and cleared by command 8; handleKey returns it as its result.
   */
  boolean waiting = false;
  /**
   * Frames still to be covered by the solid black fill at the end of render; drawFade sets it to 5
   * when a dialog that is not auto-closing finishes fading out.
   */
  byte fadeFrames = 0;
  boolean dialogOpen = false;
  boolean dialogClosing = false;
  /**
   * Dialog stage read by drawFade: 0 shows the text page, 1 fades out, 2 fades in from black
   * before the page.
   */
  byte dialogPhase = 0;
  /**
   * Alpha of the dialog fade, moved by 10 per frame in phases 1 and 2.
   */
  short fadeAlpha = 0;
  /**
   * True only for dialog style 0; when set, the end of the fade-out skips the five black frames.
   */
  boolean dialogAutoClose = false;
  boolean headOpen = false;
  boolean headClosing = false;
  Image headImage = null;
  Image headOverlay = null;
  byte headIndex = 0;
  /**
   * Row index into the overlay offset table in drawHead, stored as style minus one.
   */
  byte headFrame = 0;
  /**
   * Number of calls command 15 has already spent waiting; cleared when the wait ends.
   */
  int waitTicks = 0;
  /**
   * Menu number that becomes part of the script name queued when an option is chosen.
   */
  byte choiceMode = 0;
  String[] choiceTexts = null;
  /**
   * One entry per option, set to 1 once that option has been chosen; chosen options draw grey and
   * ignore further FIRE presses.
   */
  byte[] choiceDone = null;
  boolean choiceOpen = false;
  boolean choiceClosing = false;
  byte choiceCursor = 0;
  /**
   * Horizontal pixel offset of the selected option's text, zero or negative, used to scroll
   * options wider than the box.
   */
  int choiceScroll = 0;
  /**
   * Scroll state of the selected option: 0 moves left, 2 pauses at the left end, 1 moves back
   * right, 3 pauses at the start before returning to 0.
   */
  byte scrollDir = 0;
  int scrollTicks = 0;
  boolean markVisible = false;
  byte markFrame = 0;
  /**
   * Set by command 36 from its argument.
   */
  boolean waitFlag = false;
  //44带函数
  boolean bannerOpen = false;
  /**
   * Script queued when the banner reaches full colour; the empty string means none.
   */
  String bannerScript = "";
  /**
   * Banner stage: 0 fades in, 1 is full colour and queues the script, 2 holds until command 45
   * runs, 3 fades out.
   */
  byte bannerPhase = 0;
  short bannerR = 0;
  short bannerG = 0;
  short bannerB = 0;
  /**
   * Alpha of the banner fill, moved by 10 per frame; showBanner reports the banner finished only
   * once this is back to 0 in phase 3.
   */
  short bannerAlpha = 0;
  /**
   * Set by command 45; lets the banner leave phase 2.
   */
  boolean bannerScriptDone = false;
  //49带函数
  short boundMinX = -1;
  short boundMinY = -1;
  short boundMaxX = -1;
  short boundMaxY = -1;

  public ScriptRunner(GameCanvas canvas) {
    // The DialogView receives this runner and supplies the arguments read by nextArg and
    // nextStringArg.
    this.display = new DialogView(this, false, 3, 5, 5);
    this.game = canvas;
    this.display.setPaused(paused);
    // The flag is static, so a runner built after another one clears whatever value was left set.
    scriptActive = false;
  }

  public void dispose() {
    // After this the game reference is null, so any method that reaches through it throws
    // NullPointerException.
    this.display.release();
    scriptActive = false;
    this.game = null;
  }

  public void loadScript(String name) {
    try {
      // Exceptions are printed and swallowed, so a script that fails to load does not abort the
      // caller; the runner keeps whatever script it had before.
      this.display.loadScript(name);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void showText(String text) {
    this.display.showText(text);
  }

  public void setMessage(String message) {
    this.display.setMessage(message);
  }

  public boolean queueScript(String name) {
    // The result is always true, so callers can use this call directly as a finished command.
    this.display.queueScript(name);
    return true;
  }

  public int resetSelection(int index) {
    // Clears the selection; the result is always 0.
    this.selected = 0;
    return 0;
  }

  private int nextArg() {
    // Reads the integer at the current argument position, then moves the position on by one.
    return this.display.getInt(this.argIndex++);
  }

  private String nextStringArg() {
    return this.display.getString(this.argIndex++);
  }

  //指令过程
  public boolean runCommand(int cmd) {
    //发布命令
    if (this.lastCmd != cmd) {
      // The byte cast leaves every command number used here, 0 to 57, unchanged.
      this.lastCmd = (byte) cmd;
      System.out.println(new StringBuffer().append("发布命令 runCmd：").append(this.lastCmd).toString());
    }

    // Commands that act at once finish in a single call; only cases that assign done can report an
    // unfinished command.
    boolean done = true;
    // Arguments are read from the start on every call, so a command repeated over several frames
    // rereads the same values each time.
    this.argIndex = 0;
    switch (cmd) {
      // 命令0：打开一个对话框
      // 参数1：动画种类
      // 参数2：对话框名
      case 0:
        // Returns false until drawFade has faded the dialog out, so the command repeats while the
        // dialog is on screen.
        done = this.showDialog(this.nextArg(), this.nextStringArg());
        break;
      // 命令1：玩家水平移动到指定的圈数
      // 参数1：要移动的东西ID
      // 参数2：终点所在圈数
      // 参数3：移动时播放动画
      // 参数4：到达终点播放动画
      // 参数5：移动速度
      case 1:
        // Java evaluates arguments left to right, so the five nextArg calls take the id, target
        // cell, moving animation, stopping animation and speed in that order.
        done = this.moveEntityX(this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextArg(), this.nextArg());
        break;
      // 命令2：玩家垂直移动到指定的格数
      // 参数1：要移动的东西ID
      // 参数2：终点所在格数
      // 参数3：移动时播放动画1
      // 参数4：移动时播放动画2
      // 参数5：到达终点播放动画
      // 参数6：移动速度
      case 2:
        done = this.moveEntityY(this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextArg(), this.nextArg(), this.nextArg());
        break;
      // 命令3：增加特殊块
      // 参数1：X坐标
      // 参数2：Y坐标
      // 参数3：FlagIndex
      case 3:
        // Cell coordinates become pixels; with a cellSize of 16, cell 3 gives 48.
        int x = this.nextArg() * this.game.cellSize;
        int y = this.nextArg() * this.game.cellSize;
        int flagId = this.nextArg();
        // The fourth argument is read inside this call and passed as the last parameter; the
        // returned index is then used to spawn the entity and place a particle of type 201 with
        // kind 0 at the same pixel position.
        int flagIndex = this.game.panelBar.add(x, y,
            (short) flagId, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
            (byte) 0, (short) this.nextArg());
        this.game.panelBar.spawnNpc(flagIndex);
        this.game.gameScene.addParticle(x, y, 201, 0, false, 0, 0);
        break;
      // 命令4：删除特殊块
      // 参数1：FlagIndex
      case 4:
        // The removal particle is placed using the entry's position before setRemoved marks the
        // entry.
        int removeIndex = this.game.panelBar.findIndex((short) this.nextArg());
        this.game.gameScene.addParticle(this.game.panelBar.getX(
            removeIndex), this.game.panelBar.getY(removeIndex), 201, 1, false,
            0, 0);
        this.game.panelBar.setRemoved(removeIndex, true);
        break;
      // 命令5：禁止玩家行动
      case 5:
        // Placement.disabled is static, so this affects every Placement reader.
        Placement.disabled = true;
        break;
      // 命令6：允许玩家行动
      case 6:
        Placement.disabled = false;
        break;
      // 命令7：将脚本暂停
      case 7:
        this.waiting = true;
        break;
      // 命令8：继续运行暂停的脚本
      case 8:
        this.waiting = false;
        break;
      // 命令9：显示一个对话框
      // 参数1：头像编号
      // 参数2：头像样式数
      // 参数3：对话框名
      case 9:
        done = this.showHead(this.nextArg(), this.nextArg(), this
            .nextStringArg());
        break;
      // 命令10：自定义格式传送格数双参数
      // 参数1：X坐标
      // 参数2：Y坐标
      case 10:
        // Both arguments are cell coordinates; centerOn receives the cell size to convert them.
        this.game.gameEngine.centerOn(this.nextArg(), this.nextArg(),
            this.game.cellSize);
        break;
      // 命令11：屏幕锁定指定的角色
      // 参数1：角色编号，同事件处角色号
      case 11:
        this.setCameraTarget(this.nextArg());
        break;
      // 命令12：改变角色动画和朝向
      // 参数1：角色编号
      // 参数2：动画
      // 参数3：朝向
      case 12:
        // Arguments are read as id, animation, then facing; a facing of 0 means facing left.
        int animIndex = this.game.panelBar.findIndex((short) this.nextArg());
        this.game.panelBar.setAction(animIndex, this.nextArg(), 0);
        this.game.panelBar.setFacingLeft(animIndex, this.nextArg() == 0 ? true : false);
        break;
      // 命令13:进入战教模式，不能拾取物品和捡起炸弹
      case 13:
        // Marks every panelBar entry that is not removed with 1 in column 10 of its stats, the
        // same column that commands 26 and 27 set for a single entry.
        ScriptRunner.scriptActive = true;
        for (int i = 0; i < this.game.panelBar.getCount(); i++) {
          if (!this.game.panelBar.isRemoved(i)) {
            this.game.panelBar.stats[i][10] = 1;
          }
        }
        // The music name is set before stopMusic, and actionState 1 is the same value that command
        // 28 sets.
        this.game.midName="1.mid";
        this.game.stopMusic();
        this.game.hud.actionState = 1;
        break;
      // 命令14：正常游戏模式
      case 14:
        // Undoes command 13: column 10 goes back to 0 for every entry that is not removed and
        // actionState goes back to 0.
        ScriptRunner.scriptActive = false;
        for (int i = 0; i < this.game.panelBar.getCount(); i++) {
          if (!this.game.panelBar.isRemoved(i)) {
            this.game.panelBar.stats[i][10] = 0;
          }
        }
        this.game.hud.actionState = 0;
        // chooseMusic runs before stopMusic, and the display is reset last.
        this.game.gameScene.chooseMusic();
        this.game.stopMusic();
        this.display.reset();
        break;
      // 命令15：等待一段时间
      case 15:
        // The limit is reread on every call; with an argument of 3, the calls with waitTicks 0, 1
        // and 2 return false and the fourth call returns true and clears the counter.
        if (this.waitTicks < this.nextArg()) {
          this.waitTicks += 1;
          done = false;
        } else {
          done = true;
          this.waitTicks = 0;
        }
        break;
      // 命令16：打开选择单
      // 参数1：选择种类
      // 参数2：选择个数
      // 参数3：选项1
      // 参数4：选项2
      // 参数5：选项3
      case 16:
        // Opens the menu and finishes at once; command 17 is what waits for the menu to close.
        done = this.showChoices(this.nextArg(), this.nextArg(), this
            .nextStringArg(), this.nextStringArg(), this.nextStringArg());
        break;
      // 命令17：等待窗口关闭
      case 17:
        done = this.isChoiceClosed();
        break;
      // 命令18：清空窗口选项
      case 18:
        done = this.clearChoices();
        break;
      // 命令19：隐藏选择窗口
      case 19:
        done = this.markChoicesClosing();
        break;
      // 命令20：重新显示选择窗口
      case 20:
        done = this.resetChoiceClosing();
        break;
      // 命令21：增减体力
      // 参数1：体力变化量
      case 21:
        // adjustGold reports the change first, then gold is clamped here so it never stays below
        // 0; gold 30 and an argument of -50 shows a loss of 50 and leaves gold at 0.
        done = this.adjustGold(this.nextArg());
        if (PlayerStats.gold < 0) {
          PlayerStats.gold = 0;
        }
        break;
      // 命令22：瞬间移动主角
      // 参数1：X坐标
      // 参数2：Y坐标
      case 22:
        // Entry 0 of hud is the hero; the first nextArg gives X and the second gives Y, both in
        // cells.
        this.game.hud.setPosition(0, this.nextArg() *
            this.game.cellSize, this.nextArg() *
            this.game.cellSize);
        break;
      // 命令23：改变主角动画和朝向
      // 参数1：动画
      // 参数2：朝向
      case 23:
        this.game.hud.setAction(0, this.nextArg(), 0);
        // A facing of 0 means facing left, as in command 12.
        this.game.hud.setFacingLeft(0, this.nextArg() == 0);
        break;
      // 命令24：主角到指定的格数上
      // 参数1：终点所在格数
      // 参数2：移动时播放动画
      // 参数3：到达终点播放动画
      // 参数4：移动速度
      case 24:
        done = this.moveHeroX(this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextArg());
        break;
      // 命令25:主角到指定的格子上
      // 参数1：Y坐标
      // 参数2：移动时播放动画1
      // 参数3：移动时播放动画2
      // 参数4：到达终点播放动画
      // 参数5：移动速度
      case 25:
        done = this.moveHeroY(this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextArg(), this.nextArg());
        break;
      // 命令26：修改npc防撞开关（动态）
      // 参数1：对话ID，同事件处角色号
      case 26:
        // Same column 10 as commands 13 and 14, but for one entry: 1 here, 0 in command 27.
        int solidIndex = this.game.panelBar.findIndex((short) this.nextArg());
        this.game.panelBar.stats[solidIndex][10] = 1;
        break;
      // 命令27：修改npc防撞开关（静态）
      // 参数1：对话ID，同事件处角色号
      case 27:
        int passIndex = this.game.panelBar.findIndex((short) this.nextArg());
        this.game.panelBar.stats[passIndex][10] = 0;
        break;
      // 命令28：禁止动作（拾取物品和捡起炸弹）
      case 28:
        this.game.hud.actionState = 1;
        break;
      // 命令29：解禁动作（拾取物品和捡起炸弹）
      case 29:
        this.game.hud.actionState = 0;
        break;
      // 命令30：获得装备：设置主角的装备能级
      // 参数1：武器能级
      // 参数2：头盔能级
      // 参数3：护甲能级
      // 参数4：脚垫能级
      case 30:
        // Reads one argument per entry of equipB, so the number of arguments consumed equals that
        // array's length.
        for (int i = 0; i < this.game.hud.equipB.length; i++) {
          this.game.hud.equipB[i] = (byte) this.nextArg();
        }
        break;
      // 命令31：设置能量值为最大
      case 31:
        this.game.hud.energy = this.game.hud.energyCap;
        break;
      // 命令32：发动一次技能
      // 参数1：技能索引（0~6）
      case 32:
        // Energy is refilled first; an index outside 0 to 6 matches no case, so only the refill
        // happens.
        this.game.hud.energy = this.game.hud.energyCap;
        switch (this.nextArg()) {
          case 0:
            this.game.hud.useSkillOne();
            break;
          case 1:
            this.game.hud.useSkillTwo();
            break;
          case 2:
            this.game.hud.useSkillThree();
            break;
          case 3:
            this.game.hud.useSkillFour();
            break;
          case 4:
            this.game.hud.useGuard();
            break;
          case 5:
            this.game.hud.useGuardAlt();
            break;
          case 6:
            this.game.hud.useGuardThird();
            break;
        }
        break;
      // 命令33：在主角头上显示标记
      // 参数1：标记帧
      // 参数2：0为显示，其它为隐藏
      case 33:
        // The frame is read first, then the mode; a mode of 0 shows the mark and any other value
        // hides it.
        done = this.setMark(this.nextArg(), this.nextArg());
        break;
      // 命令34：改变主角UI战斗旗帜
      // 参数1：状态（0~9）
      case 34:
        this.game.hud.stance = (byte) this.nextArg();
        break;
      // 命令35：改变怪物血量
      // 参数1：怪物ID
      // 参数2：血量
      case 35:
        int hpIndex = this.game.panelBar.findIndex((short) this.nextArg());
        // Column 0 gets the new value and column 1 is copied from it, so both hold the same
        // number.
        this.game.panelBar.stats[hpIndex][0] = (short) this.nextArg();
        this.game.panelBar.stats[hpIndex][1] = this.game.panelBar.stats[hpIndex][0];
        break;
      // 命令36：瞬移或者直接显示主角的暂停状态
      // 参数1：0为关闭，1为打开
      case 36:
        // Any nonzero argument sets the flag; lastHitSlot is cleared to -1 whatever the argument.
        this.waitFlag = this.nextArg() != 0;
        this.game.gameScene.lastHitSlot = -1;
        break;
      // 命令37：召唤并加载多个标准怪物对象
      // 参数1：X坐标
      // 参数2：Y坐标
      // 参数3：场景编号
      // 参数4：怪物编号
      // 参数5：图片编号
      // 参数6：怪物编号
      // 参数7：图片编号
      case 37:
        // Seven arguments, passed in order as cell X, cell Y, type, kind, two parameters and the
        // id given to topBar.setTimer.
        done = this.spawnEntity(this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextArg());
        break;
      // 命令38：窗口震动
      // 参数1：震动时间
      case 38:
        this.game.startShake(this.nextArg());
        break;
      // 命令39：运行中回复英雄生命值
      case 39:
        this.game.hud.hp = this.game.hud.hpCap;
        break;
      // 命令40：设置屏幕锁定在指定的坐标
      // 参数1：X坐标
      // 参数2：Y坐标
      // 参数3：移动速度
      case 40:
        done = this.panCameraTo(this.nextArg(), this.nextArg(), this
            .nextArg());
        break;
      // 命令41：设置并开始任务
      // 参数1：任务ID
      case 41:
        done = this.startMission(this.nextArg());
        break;
      // 命令42：快速回复到存档点
      case 42:
        // The task index is found from the argument and its progress reset, then the task guide is
        // switched on.
        LootTables.resetProgress(LootTables.indexOf(this.nextArg()));
        this.game.gameScene.taskGuide.setActive(true);
        break;
      // 命令43：获得技能
      // 参数1：技能编号（0~6）
      case 43:
        // The argument is used directly as an index into skillLevels.
        this.game.hud.skillLevels[this.nextArg()] = 1;
        break;
      // 命令44：以指定颜色淡入淡出屏幕
      // 参数1：R
      // 参数2：G
      // 参数3：B
      // 参数4：场景编号，当场景编号为null时将无对话框
      case 44:
        // Returns false until the banner has faded in, run its script if any, and faded back out.
        done = this.showBanner(this.nextArg(), this.nextArg(), this
            .nextArg(), this.nextStringArg());
        break;
      // 命令45：结束脚本
      case 45:
        // Only sets the flag that releases a banner held in phase 2; it finishes at once.
        done = this.finishWait();
        break;
      // 命令46：增援脚本
      // 参数1：脚本名
      case 46:
        this.queueScript(this.nextStringArg());
        break;
      // 命令47：显示或隐藏状态条
      case 47:
        // Toggles, so two calls leave the bar as it was.
        this.game.gameScene.showBossBar = !this.game.gameScene.showBossBar;
        break;
      // 命令48：设置怪物坐标
      // 参数1：怪物ID
      // 参数2：X坐标
      // 参数3：Y坐标
      case 48:
        int monsterIndex = this.game.panelBar.findIndex((short) this.nextArg());
        // Arguments are cell coordinates, converted to pixels before setPosition.
        int posX = this.nextArg() * this.game.cellSize;
        int posY = this.nextArg() * this.game.cellSize;
        this.game.panelBar.setPosition(monsterIndex, posX, posY);
        break;
      // 命令49：设置边界
      // 参数1：Left
      // 参数2：Top
      // 参数3：Right
      // 参数4：Bottom
      // 使得设置边界起效，参数1,2,3,4必须可用同时不为-1，否则边界失效
      case 49:
        // All four values are stored, and hud.clampToBounds is true only when none of them is -1.
        this.boundMinX = (short) this.nextArg();
        this.boundMinY = (short) this.nextArg();
        this.boundMaxX = (short) this.nextArg();
        this.boundMaxY = (short) this.nextArg();
        if ((this.boundMinX == -1) || (this.boundMaxX == -1) ||
            (this.boundMinY == -1) || (this.boundMaxY == -1)) {
          this.game.hud.clampToBounds = false;
        } else {
          this.game.hud.clampToBounds = true;
        }
        break;
      // 命令50：增加特殊块掉落物品
      // 参数1：X坐标
      // 参数2：Y坐标
      // 参数3：FlagIndex
      case 50:
        // Reuses the locals declared in case 3, which share the switch scope; the short cast keeps
        // only the low 16 bits of the id.
        x = this.nextArg() * this.game.cellSize;
        y = this.nextArg() * this.game.cellSize;
        flagId = (short) this.nextArg();
        this.game.itemList.add(x, y, (short) flagId, (byte) 0,
            (byte) 0, false, "", (byte) 0, (byte) 0,
            (byte) this.nextArg(), (short) -1);
        break;
      // 命令53：设置状态条头像
      case 53:
        // Stores the panelBar index of the given id, cast to a byte.
        this.game.gameScene.bossSlot = (byte) this.game.panelBar.findIndex((short) this
            .nextArg());
        break;
      // 命令54：触发主角复活
      case 54:
        this.game.gameScene.exitToTitle();
        break;
      // 命令55：从装备商店存档中读取存档
      case 55:
        // Reads from a fixed file name.
        this.game.gameScene.loadGoods("xy_zhuangbei.dat");
        break;
      // 命令56：从地图对象存档中读取存档
      case 56:
        this.game.gameScene.loadGoods("xy_yaopin.dat");
        break;
      // 命令57: 喋喋不休说话提示
      case 57:
        // The argument indexes talkStates directly, and refreshLocks runs after the change.
        this.game.gameScene.talkStates[this.nextArg()] = 1;
        this.game.gameScene.refreshLocks();
        break;
    }

    // A finished command clears lastCmd, so the next issue of the same number is logged again.
    if (done) {
      this.lastCmd = -1;
    }

    return done;
  }

  public void render(Graphics g) {
    // The display is updated before any overlay is drawn; the overlays then paint in order mark,
    // choices, portrait, dialog and banner, each over the ones before.
    this.display.update();
    this.drawMark(g);
    this.drawChoices(g);
    this.drawHead(g);
    this.drawFade(g);
    this.drawBanner(g);
    // The black frames left by a dialog fade-out are filled last so they cover everything else,
    // and the counter drops by one per frame.
    if (this.fadeFrames != 0) {
      g.setColor(0);
      g.fillRect(0, 0, this.game.screenWidth,
          this.game.screenHeight);
      --this.fadeFrames;
    }
    frameCount += 1;
  }

  public boolean handleKey(int keyCode) {
    // FIRE or 5 with hud.lastAction set and the hero in action 0, 1 or 2 can start a conversation
    // instead of reaching the overlay handlers.
    if ((keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) &&
        this.game.hud.lastAction != -1) {
      int anim = this.game.hud.getAction(0);
      if (anim == 0 || anim == 1 || anim == 2) {
        // A task found for the item's script id takes priority: its script is loaded and its talk
        // script queued.
        int taskIndex = LootTables.countTarget(this.game.itemList.getScriptId(this.game.hud.lastAction));
        if (taskIndex >= 0) {
          this.game.hud.resetStance();
          this.game.menuScreen.loadScript(LootTables.getScriptName(taskIndex));
          this.game.menuScreen.queueScript(LootTables.getTalkScript(taskIndex));
          return true;
        } else if ((taskIndex >= 0) || this.scriptActive) {
        } else {
          // Otherwise the item's type picks one talk script from the Talk script; types 113 to 122
          // each queue one entry, any other type queues nothing, and the key is still consumed.
          int talkNpcId = this.game.itemList.getType(this.game.hud.lastAction);
          this.game.hud.resetStance();
          this.game.menuScreen.loadScript("Talk");
          switch (talkNpcId) {
            case 113:
              this.game.menuScreen.queueScript("Talk_npc6");
              break;
            case 114:
              this.game.menuScreen.queueScript("Talk_npc1");
              break;
            case 115:
              this.game.menuScreen.queueScript("Talk_npc11");
              break;
            case 116:
              this.game.menuScreen.queueScript("Talk_npc10");
              break;
            case 117:
              this.game.menuScreen.queueScript("Talk_npc4");
              break;
            case 118:
              this.game.menuScreen.queueScript("Talk_npc5");
              break;
            case 119:
              this.game.menuScreen.queueScript("Talk_npc7");
              break;
            case 120:
              this.game.menuScreen.queueScript("Talk_npc9");
              break;
            case 121:
              this.game.menuScreen.queueScript("Talk_npc2");
              break;
            case 122:
              this.game.menuScreen.queueScript("Talk_npc8");
              break;
          }
          return true;
        }
      }
    }

    // All three handlers receive the key, and each checks its own open state; their results are
    // not used.
    this.handleDialogKey(keyCode);
    this.handleHeadKey(keyCode);
    this.handleChoiceKey(keyCode);
    // The result is the pause flag set by command 7, not whether any handler used the key.
    return this.waiting;
  }

  public void reset() {
    // Returns every overlay to closed and every counter to zero, and allows the player to move
    // again.
    this.selected = 0;
    this.lastCmd = 0;
    this.argIndex = 0;
    ScriptRunner.scriptActive = false;
    this.pendingCount = 0;
    Placement.disabled = false;
    this.waiting = false;
    this.fadeFrames = 0;
    this.dialogOpen = false;
    this.dialogClosing = false;
    this.dialogPhase = 0;
    this.fadeAlpha = 0;
    this.dialogAutoClose = false;
    this.headOpen = false;
    this.headClosing = false;
    this.headImage = null;
    this.headOverlay = null;
    this.headIndex = 0;
    this.headFrame = 0;
    this.waitTicks = 0;
    this.choiceMode = 0;
    this.choiceTexts = null;
    this.choiceDone = null;
    this.choiceOpen = false;
    this.choiceClosing = false;
    this.choiceCursor = 0;
    this.choiceScroll = 0;
    this.scrollDir = 0;
    this.scrollTicks = 0;
    this.markVisible = false;
    this.markFrame = 0;
    this.waitFlag = false;
    //44
    this.bannerOpen = false;
    this.bannerScript = "";
    this.bannerPhase = 0;
    this.bannerR = 0;
    this.bannerG = 0;
    this.bannerB = 0;
    this.bannerAlpha = 0;
    this.bannerScriptDone = false;
    //49
    this.boundMinX = -1;
    this.boundMinY = -1;
    this.boundMaxX = -1;
    this.boundMaxY = -1;
  }

  // 功能区
  // 命令0：对话框
  private boolean showDialog(int style, String text) {
    // The first call opens the dialog and returns false; later calls return false until drawFade
    // sets dialogClosing, and that call closes everything and returns true.
    if (!this.dialogOpen) {
      this.dialogOpen = true;
      this.dialogClosing = false;
      this.game.textRenderer.reset();
      // Text wraps to the screen width minus 40, and the page height is rounded down to whole
      // lines: a screen height of 320 with a line height of 18 gives 280 / 18 = 15 lines, so 270
      // pixels.
      this.game.textRenderer.setText(text, this.game.screenWidth - 40,
          (this.game.screenHeight - 40)
              / this.game.textRenderer.getLineHeight() *
          this.game.textRenderer.getLineHeight(), true, 0, 16777215);
      this.dialogPhase = 0;
      // Style 0 starts the fade-out at 255 and closes without black frames; style 1 starts it at
      // 0, so it ends on the first fade frame and is followed by five black frames; style 2 first
      // fades in. Any other style shows the page with fadeAlpha and dialogAutoClose unchanged.
      if (style == 0) {
        this.fadeAlpha = 255;
        this.dialogAutoClose = true;
      } else if (style == 1) {
        this.fadeAlpha = 0;
        this.dialogAutoClose = false;
      } else if (style == 2) {
        this.fadeAlpha = 0;
        this.dialogPhase = 2;
      }
    } else if (this.dialogClosing) {
      this.dialogOpen = false;
      this.dialogClosing = false;
      this.dialogAutoClose = false;
      this.game.textRenderer.reset();
      return true;
    }
    return false;
  }

  private void drawFade(Graphics g) {
    // Nothing is drawn while closed, or once the fade-out has finished and showDialog has not yet
    // been called again.
    if (!this.dialogOpen || this.dialogClosing) {
      return;
    }

    switch (this.dialogPhase) {
      case 0:
        // Phase 0 resets the clip, clears the screen to black and draws the text 20 pixels in from
        // the top-left corner.
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.game.textRenderer.draw(g, 20, 20);
        // The page counter is drawn centred near the bottom only when there is more than one page.
        if (this.game.textRenderer.getPageCount() > 1) {
          g.setColor(16777215);
          g.drawString(new StringBuffer().append(this.game.textRenderer.getPageIndex()).append(" / ").append(this.game.textRenderer.getPageCount()).toString(), this.game.screenWidth / 2, this.game.screenHeight - 25, 17);
        }
        // drawSoftKeys gets 0 as its second argument when there are several pages and -1 when
        // there is one.
        if (this.game.textRenderer.getPageCount() > 1) {
          this.game.drawSoftKeys(g, (byte) 0, (byte) 4, 16777215);
        } else {
          this.game.drawSoftKeys(g, (byte) -1, (byte) 4, 16777215);
        }
        break;
      case 1:
        g.setColor(0);
        // Fade-out: starting from 255 the drawn alphas are 255, 245 down to 5, 26 frames, before
        // the value goes negative and the dialog is marked closing.
        GameMath.fillRectAlpha(g, 0, 0, this.game.screenWidth, this.game.screenHeight, this.fadeAlpha);
        this.fadeAlpha -= 10;
        if (this.fadeAlpha < 0) {
          this.fadeAlpha = 0;
          this.dialogClosing = true;
          // The five black frames are drawn by render after the dialog overlay stops drawing.
          if (!this.dialogAutoClose) {
            this.fadeFrames = 5;
          }
        }
        break;
      case 2:
        g.setColor(0);
        GameMath.fillRectAlpha(g, 0, 0, this.game.screenWidth, this.game.screenHeight, this.fadeAlpha);
        // Fade-in: from 0 the alphas 0 to 250 are drawn over 26 frames; the alpha is then set back
        // to 0, so the later fade-out ends on its first frame.
        this.fadeAlpha += 10;
        if (this.fadeAlpha >= 255) {
          this.fadeAlpha = 0;
          this.dialogPhase = 0;
        }
        break;
    }
  }

  private boolean handleDialogKey(int keyCode) {
    // The result is true whenever the dialog is open, whatever the key.
    if (!this.dialogOpen) return false;
    // Up or 2 turns back a page.
    if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
      this.game.textRenderer.prevPage();
    } else if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.FIRE ||
        keyCode == Canvas.DOWN || keyCode == Canvas.KEY_NUM5 ||
        keyCode == GameMath.KEY_SOFT_LEFT) {
      // The fade-out starts only when nextPage returns true while the text page is showing, so a
      // fade-in cannot be cut short this way.
      if (this.game.textRenderer.nextPage() &&
          this.dialogPhase == 0) {
        this.dialogPhase = 1;
      }
    } else if (keyCode == GameMath.KEY_SOFT_RIGHT && this.dialogPhase == 0) {
      this.dialogPhase = 1;
    }
    return true;
    //命令11：屏幕锁定指定的精灵

  }

  private boolean setCameraTarget(int entityId) {
    // An id of -1 releases the camera: the view box becomes 50 by 50 and centred, so on a 240 by
    // 320 screen it sits at 95, 135.
    if (entityId == -1) {
      this.game.gameScene.viewWidth = 50;
      this.game.gameScene.viewHeight = 50;
      this.game.gameScene.viewX = (short) ((this.game.screenWidth -
          this.game.gameScene.viewWidth) / 2);
      this.game.gameScene.viewY = (short) ((this.game.screenHeight -
          this.game.gameScene.viewHeight) / 2);
      InventoryPanel.cameraTargetKind = 0;
      InventoryPanel.cameraTargetIndex = 0;
    } else {
      // Any other id shrinks the box to 1 by 1 in the centre and points InventoryPanel at that
      // entity's panelBar index.
      this.game.gameScene.viewWidth = 1;
      this.game.gameScene.viewHeight = 1;
      this.game.gameScene.viewX = (short) ((this.game.screenWidth -
          this.game.gameScene.viewWidth) / 2);
      this.game.gameScene.viewY = (short) ((this.game.screenHeight -
          this.game.gameScene.viewHeight) / 2);
      InventoryPanel.cameraTargetKind = 1;
      InventoryPanel.cameraTargetIndex = (byte) this.game.panelBar.findIndex((short) entityId);
    }
    return true;
    //命令1：玩家水平移动到指定的圈数

  }

  private boolean moveEntityX(int id, int targetCell, int moveAnim, int stopAnim,
      int speed) {
    // An id that is not found ends the command at once.
    int index = this.game.panelBar.findIndex((short) id);
    if (index == -1) {
      return true;
    }

    // The current cell comes from integer division, so an x of 70 with a cellSize of 16 is cell 4;
    // the move ends as soon as the entity enters the target cell, not when it is aligned with it.
    int cell = this.game.panelBar.getX
        (index) / this.game.cellSize;
    if (cell > targetCell) {
      this.game.panelBar.setFacingLeft(index, true);
      // The animation is set only when it differs, so it is not restarted on every call.
      if (this.game.panelBar.getAction(index) != moveAnim) {
        this.game.panelBar.setAction(index, moveAnim, 0);
      }

      // Speed is cast to a byte, so values outside -128 to 127 wrap.
      this.game.panelBar.setVelocity(index, (byte) -speed, (byte) 0);
    } else if (cell < targetCell) {
      this.game.panelBar.setFacingLeft(index, false);
      if (this.game.panelBar.getAction(index) != moveAnim) {
        this.game.panelBar.setAction(index, moveAnim, 0);
      }

      this.game.panelBar.setVelocity(index, (byte) speed, (byte) 0);
    } else {
      // On arrival the stop animation is set and the velocity zeroed, and the method returns
      // before tick.
      this.game.panelBar.setAction(index, stopAnim, 0);
      this.game.panelBar.setVelocity(index, (byte) 0, (byte) 0);
      return true;
    }

    // Each unfinished call moves the entity by one tick.
    this.game.panelBar.tick(index);
    return false;
    //命令2：玩家垂直移动到指定的格数

  }

  private boolean moveEntityY(int id, int targetCell, int upAnim, int downAnim,
      int stopAnim, int speed) {
    // Works like moveEntityX on the Y axis, with separate up and down animations and no change of
    // facing.
    int index = this.game.panelBar.findIndex((short) id);
    if (index == -1) {
      return true;
    }

    int cell = this.game.panelBar.getY(index) /
        this.game.cellSize;
    if (cell > targetCell) {
      if (this.game.panelBar.getAction(index) != upAnim) {
        this.game.panelBar.setAction(index, upAnim, 0);
      }

      this.game.panelBar.setVelocity(index, (byte) 0, (byte) -speed);
    } else if (cell < targetCell) {
      if (this.game.panelBar.getAction(index) != downAnim) {
        this.game.panelBar.setAction(index, downAnim, 0);
      }

      this.game.panelBar.setVelocity(index, (byte) 0, (byte) speed);
    } else {
      this.game.panelBar.setAction(index, stopAnim, 0);
      this.game.panelBar.setVelocity(index, (byte) 0, (byte) 0);
      return true;
    }

    this.game.panelBar.tick(index);
    return false;
    //命令3：增加特殊块
    //命令4：删除特殊块
    //命令5：禁止玩家行动
    //命令6：允许玩家行动
    //命令7：将脚本暂停
    //命令8：继续运行暂停的脚本
    //命令9：显示图片

  }

  private boolean showHead(int headId, int style, String text) {
    // The first call loads the portrait and text and returns false; later calls return false until
    // handleHeadKey sets headClosing, and that call clears the text and images and returns true.
    if (!this.headOpen) {
      this.headOpen = true;
      this.headClosing = false;
      if (this.headImage != null) {
        this.headImage = null;
      }

      if (this.headOverlay != null) {
        this.headOverlay = null;
      }

      // An id of -1 shows text only; a nonzero style also loads the overlay image, named from the
      // id and style, for example Head_2_1 for id 2 and style 1.
      if (headId != -1) {
        this.headImage = GameMath.loadDatImage(new StringBuffer().
            append("Head_").append(headId).toString());
        if (style != 0) {
          this.headOverlay = GameMath.loadDatImage(new
              StringBuffer().append("Head_").append(headId).append("_").
              append(style).toString());
        }
      }

      this.headIndex = (byte) headId;
      // Style 1 selects offset row 0, so with an overlay the style must be 1 to 3 for drawHead's
      // table.
      this.headFrame = (byte) (style - 1);
      this.game.textRenderer.reset();
      // Text wraps to the screen width minus 20 with a page height of 50 pixels.
      this.game.textRenderer.setText
          (text, this.game.screenWidth - 20, 50, true, 0, 16777215);
    } else if (this.headClosing) {
      this.game.textRenderer.reset();
      this.headClosing = false;
      this.headOpen = false;
      if (this.headImage != null) {
        this.headImage = null;
      }

      if (this.headOverlay != null) {
        this.headOverlay = null;
      }
      return true;
    }
    return false;
    //命令10：自定义格式传送格数双参数
  }

  private void drawHead(Graphics g) {
    // Nothing is drawn while closed or after a key has marked the portrait for closing.
    if (!this.headOpen || this.headClosing) {
      return;
    }

    int right = this.game.screenWidth;
    int boxHeight = 60;
    if (this.headImage != null) {
      // Overlay offsets indexed by portrait id 0 to 4 and then style row 0 to 2, each pair being x
      // and y from the portrait's top-left corner.
      short[][][] offsets = new short[][][]{{{30, 39}, {27, 25}, {31, 41}},
          {{7, 44}, {7, 36}, {7, 44}},
          {{1, 12}, {1, 12}, {1, 12}},
          {{16, 25}, {15, 26}, {14, 25}},
          {{13, 39}, {13, 39}, {13, 40}}};
      // Portrait 0 is anchored bottom-left (BOTTOM | LEFT is 36) and every other id bottom-right
      // (BOTTOM | RIGHT is 40), both with the bottom 60 pixels above the screen bottom.
      switch (this.headIndex) {
        case 0:
          g.drawImage(this.headImage, 0,
              this.game.screenHeight - boxHeight, 36);
          if (this.headOverlay != null) {
            // With a screen height of 320 and a portrait 80 pixels high, the portrait spans 180 to
            // 260, so the overlay for id 0 and style 1 lands at 30, 219.
            g.drawImage(this.headOverlay, offsets[this.headIndex][this.headFrame][
                0],
                this.game.screenHeight - boxHeight -
                this.headImage.getHeight() +
                offsets[this.headIndex][this.headFrame][1],
                0);
          }

          break;
        default:
          g.drawImage(this.headImage, right,
              this.game.screenHeight - boxHeight, 40);
          if (this.headOverlay != null) {
            // For right-anchored portraits the overlay x is measured from the portrait's left
            // edge, which is the screen width minus its width.
            g.drawImage(this.headOverlay,
                right - this.headImage.getWidth() + offsets[this.headIndex][
                this.headFrame][0],
                this.game.screenHeight - boxHeight -
                this.headImage.getHeight() +
                offsets[this.headIndex][this.headFrame][1],
                0);
          }
      }
    }

    // The text frame is 50 pixels high starting 60 pixels above the bottom, with the text inset by
    // 10 and 5 and a player frame drawn near the bottom-right corner.
    this.game.gameScene.drawFrame(g, 0,
        this.game.screenHeight - boxHeight,
        this.game.screenWidth, boxHeight - 10);
    this.game.textRenderer.draw
        (g, 10, this.game.screenHeight - boxHeight + 5);
    this.game.gameScene.drawPlayerFrame(g,
        this.game.screenWidth - 8,
        this.game.screenHeight - 22, 0);
  }

  private boolean handleHeadKey(int keyCode) {
    if (this.headOpen) {
      // Only the 0 key pages this text; when nextPage returns true the portrait is marked closing
      // and its images dropped, and the next showHead call finishes the command.
      if (Canvas.KEY_NUM0 == keyCode) {
        if (this.game.textRenderer.nextPage()) {
          this.headClosing = true;
          if (this.headImage != null) {
            this.headImage = null;
          }
          if (this.headOverlay != null) {
            this.headOverlay = null;
          }
        }
        return true;
      }
    }
    return false;
    //命令13:修改游戏模式，使得不能拾取物品和捡起炸弹
    //命令14：正常游戏模式
    //命令15：等待一段时间

  }

  private boolean showChoices(int mode, int count, String first, String second, String third) {
    //命令16：打开选择单
    this.choiceTexts = new String[count];
    this.choiceDone = new byte[count];
    for (int i = 0; i < this.choiceTexts.length; i++) {
      if (i == 0) {
        this.choiceTexts[i] = first;
      } else if (i == 1) {
        this.choiceTexts[i] = second;
      } else if (i == 2) {
        this.choiceTexts[i] = third;
      }
    }
    // choiceClosing is not cleared here, so a menu hidden by command 19 stays hidden after a new
    // command 16 until command 20 or 18 runs.
    this.choiceOpen = true;
    this.choiceMode = (byte) mode;
    this.choiceCursor = 0;
    this.choiceScroll = 0;
    this.scrollDir = 0;
    this.scrollTicks = 0;
    // The choiceDone array is new, so every option starts unchosen.
    return true;
    //命令17：等待窗口关闭

  }

  private boolean isChoiceClosed() {
    // choiceOpen becomes false only through clearChoices or reset, so command 17 keeps returning
    // false until command 18 runs.
    return !this.choiceOpen;
    //命令18：清空窗口选项

  }

  private boolean clearChoices() {
    this.choiceMode = 0;
    this.choiceTexts = null;
    this.choiceDone = null;
    // Closes the menu and drops its texts; unlike command 19, the menu cannot be shown again with
    // command 20.
    this.choiceOpen = false;
    this.choiceClosing = false;
    this.choiceCursor = 0;
    this.choiceScroll = 0;
    this.scrollDir = 0;
    this.scrollTicks = 0;
    return true;
    //命令19：隐藏选择窗口

  }

  private boolean markChoicesClosing() {
    // Only hides the menu; its texts, cursor and chosen flags are kept for command 20.
    this.choiceClosing = true;
    return true;
    //命令20：重新显示选择窗口

  }

  private boolean resetChoiceClosing() {
    this.choiceClosing = false;
    return true;
    //命令21：增减体力

  }

  private void drawChoices(Graphics g) {
    if (!this.choiceOpen || this.choiceClosing) {
      return;
    }

    // The box is 128 pixels wide and 25 pixels per row plus 32; three rows make it 107 high,
    // centred at 56, 106 on a 240 by 320 screen.
    int boxWidth = 128;
    int boxHeight = this.choiceTexts.length * 25 + 32;
    int boxX = (this.game.screenWidth - boxWidth) / 2;
    int boxY = (this.game.screenHeight - boxHeight) / 2;
    this.game.gameScene.drawFrame(g, boxX, boxY, boxWidth, boxHeight);

    for (int row = 0; row < this.choiceTexts.length; ++row) {
      // Chosen rows are grey and others white, but the selected row is always yellow.
      if (this.choiceDone[row] == 1) {
        g.setColor(0x4c4c4c);
      } else {
        g.setColor(16777215);
      }

      if (row == this.choiceCursor) {
        g.setColor(16776960);
        // Text is clipped to the box's inner area, 96 pixels wide, and the clip is restored to the
        // full screen after each selected row and at the end.
        g.setClip(boxX + 16, boxY + 16, boxWidth - 32, boxHeight - 32);
        g.drawString(this.choiceTexts[row],
            boxX + 16 + this.choiceScroll, boxY + row * 25 + 16, 0);
        g.setClip(0, 0, this.game.screenWidth,
            this.game.screenHeight);
        // The cursor image is drawn just left of the selected row's text.
        GameMath.drawImage(this.game.gameScene.images[9], g, 2,
            boxX + 16 -
            this.game.gameScene.images[9].getWidth(),
            boxY + row * 25 + 16);
        // Only text wider than 96 pixels scrolls; 120 pixels of text moves left one pixel a frame
        // for 24 frames, pauses 21 frames, moves back for 24 frames, pauses again and repeats.
        if (this.game.font.stringWidth(this.
            choiceTexts[row]) > boxWidth - 32) {
          if (this.scrollDir == 0) {
            --this.choiceScroll;
            if (this.game.font.stringWidth(this.
                choiceTexts[row]) + this.choiceScroll <= boxWidth -
                32) {
              this.scrollDir = 2;
            }
          } else if (this.scrollDir == 1) {
            ++this.choiceScroll;
            if (this.choiceScroll >= 0) {
              this.scrollDir = 3;
            }
          } else if (this.scrollDir == 2 || this.scrollDir == 3) {
            ++this.scrollTicks;
            // A pause ends on the frame scrollTicks reaches 21, which then starts the scroll in
            // the opposite direction.
            if (this.scrollTicks > 20) {
              this.scrollTicks = 0;
              if (this.scrollDir == 2) {
                this.scrollDir = 1;
              } else if (this.scrollDir == 3) {
                this.scrollDir = 0;
              }
            }
          }
        }
      } else {
        g.setClip(boxX + 16, boxY + 16, boxWidth - 32, boxHeight - 32);
        g.drawString(this.choiceTexts[row], boxX + 16,
            boxY + row * 25 + 16, 0);
      }
    }
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    //命令22：瞬间移动主角

  }

  private void handleChoiceKey(int keyCode) {
    if (!this.choiceOpen || this.choiceClosing) {
      return;
    } else {
      // Up from the first row wraps to the last, and the scroll restarts so the new selection
      // begins unshifted.
      if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
        --this.choiceCursor;
        this.choiceCursor = (byte) (this.choiceCursor < 0 ?
            this.choiceTexts.length - 1 : this.choiceCursor);
        this.scrollDir = 0;
        this.scrollTicks = 0;
        this.choiceScroll = 0;
      } else if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
        // Down from the last row wraps to the first, with the same scroll restart.
        ++this.choiceCursor;
        this.choiceCursor = (byte) (this.choiceCursor >
            this.choiceTexts.length - 1 ? 0 : this.choiceCursor);
        this.scrollDir = 0;
        this.scrollTicks = 0;
        this.choiceScroll = 0;
      } //按下FIRE或NUM5
      else if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
        //选择已完成，不再触发
        if (this.choiceDone[this.choiceCursor] == 1) return;
        // The queued script name joins the menu number and row, so menu 2 row 1 queues
        // Questions_2_1; the menu stays open and the row turns grey.
        String scriptName = new StringBuffer().append("Questions_")
            .append(this.choiceMode).append("_").
            append(this.choiceCursor).toString();
        this.queueScript(scriptName);
        this.choiceDone[this.choiceCursor] = 1;
        //命令23：改变主角动画和朝向

      }
    }
  }

  private boolean adjustGold(int amount) {
    // Gold can go below 0 here; runCommand clamps it afterwards.
    PlayerStats.gold += amount;
    // Gains show message 1 with the amount and losses message 2 with its absolute value; zero
    // shows nothing.
    if (amount > 0) {
      this.game.gameScene.showMessage(1, amount);
    } else if (amount < 0) {
      this.game.gameScene.showMessage(2,
          GameMath.abs(amount));
    }
    return true;
    //命令24：主角到指定的格数上

  }

  private boolean moveHeroX(int targetCell, int moveAnim, int stopAnim, int speed) {
    // Same stepping as moveEntityX, applied to hud entry 0, which has no not-found case.
    int cell = this.game.hud.getX(0) /
        this.game.cellSize;
    if (cell > targetCell) {
      this.game.hud.setFacingLeft(0, true);
      if (this.game.hud.getAction(0) != moveAnim) {
        this.game.hud.setAction(0, moveAnim, 0);
      }
      this.game.hud.setVelocity(0, (byte) -speed, (byte) 0);
    } else if (cell < targetCell) {
      this.game.hud.setFacingLeft(0, false);
      if (this.game.hud.getAction(0) != moveAnim) {
        this.game.hud.setAction(0, moveAnim, 0);
      }
      this.game.hud.setVelocity(0, (byte) speed, (byte) 0);
    } else {
      this.game.hud.setAction(0, stopAnim, 0);
      this.game.hud.setVelocity(0, (byte) 0, (byte) 0);
      return true;
    }

    this.game.hud.tick(0);
    return false;
    //命令25:主角到指定的格子上

  }

  private boolean moveHeroY(int targetCell, int upAnim, int downAnim, int stopAnim, int speed) {
    // Same stepping as moveEntityY, applied to hud entry 0.
    int cell = this.game.hud.getY(0) / this.game.cellSize;
    if (cell > targetCell) {
      if (this.game.hud.getAction(0) != upAnim) {
        this.game.hud.setAction(0, upAnim, 0);
      }

      this.game.hud.setVelocity(0, (byte) 0, (byte) -speed);
    } else if (cell < targetCell) {
      if (this.game.hud.getAction(0) != downAnim) {
        this.game.hud.setAction(0, downAnim, 0);
      }

      this.game.hud.setVelocity(0, (byte) 0, (byte) speed);
    } else {
      this.game.hud.setAction(0, stopAnim, 0);
      this.game.hud.setVelocity(0, (byte) 0, (byte) 0);
      return true;
    }

    this.game.hud.tick(0);
    return false;
    //命令26：修改npc防撞开关（动态）

  }

  private boolean setMark(int frame, int mode) {
    // The frame is stored even when the mark is being hidden.
    this.markFrame = (byte) frame;
    this.markVisible = mode == 0;
    return true;
    //命令27：修改npc防撞开关（静态）

  }

  private void drawMark(Graphics g) {
    if (!this.markVisible) {
      return;
    }

    // The mark is placed in screen space by subtracting the camera position and raised 30 pixels
    // above the hero's origin.
    this.game.gameScene.drawPlayerFrame(g,
        this.game.hud.getX(0) - Camera.getX(),
        this.game.hud.getY(0) - Camera.getY() - 30, this.markFrame);
    //命令28：禁止动作（拾取物品和捡起炸弹）

  }

  private boolean spawnEntity(int cellX, int cellY, int type, int kind, int param1, int param2, int attachId) {
    // Cells become pixels before the particle is added; the timer is set only when addParticle
    // returns an index other than -1, and the command always finishes at once.
    int px = cellX * this.game.cellSize;
    int py = cellY * this.game.cellSize;
    int index = this.game.gameScene.addParticle(px, py, type, kind,
        false, param1, param2);
    if (index != -1) {
      this.game.topBar.setTimer(index, (short) attachId);
    }
    return true;
    //命令29：解禁动作（拾取物品和捡起炸弹）

  }

  private boolean panCameraTo(int cellX, int cellY, int speed) {
    int targetX = cellX * this.game.cellSize;
    int targetY = cellY * this.game.cellSize;
    // The target is the camera's top-left corner that centres the target cell; on a 240-wide
    // screen, cell 2 with a cellSize of 16 gives 32 - 120 = -88, which is clamped to 0.
    int left = targetX - this.game.screenWidth / 2;
    int top = targetY - this.game.screenHeight / 2;
    int speedX = 0;
    int speedY = 0;
    if (left < 0) {
      left = 0;
    }

    if (top < 0) {
      top = 0;
    }

    // The corner is also kept so the screen does not pass the map's right and bottom edges.
    if (left + this.game.screenWidth > Camera.getMapWidth()) {
      left = Camera.getMapWidth() - this.game.screenWidth;
    }

    if (top + this.game.screenHeight > Camera.getMapHeight()) {
      top = Camera.getMapHeight() - this.game.screenHeight;
    }

    // Each axis moves at the given speed towards its target and is stopped once within one step of
    // it, so the camera never passes the target by more than the speed.
    if (Camera.getX() != left) {
      if (Camera.getX() > left) {
        speedX = -speed;
        Camera.setSpeedX(speedX);
      } else if (Camera.getX() < left) {
        speedX = speed;
        Camera.setSpeedX(speedX);
      }
    }

    if (Math.abs(Camera.getX() - left) <= speed) {
      speedX = 0;
      Camera.setSpeedX(speedX);
    }

    if (Camera.getY() != top) {
      if (Camera.getY() > top) {
        speedY = -speed;
        Camera.setSpeedY(speedY);
      } else if (Camera.getY() < top) {
        speedY = speed;
        Camera.setSpeedY(speedY);
      }
    }

    if (Math.abs(Camera.getY() - top) <= speed) {
      speedY = 0;
      Camera.setSpeedY(speedY);
    }

    // The camera moves once per call; the command finishes only when both axes are within speed of
    // their targets, after which both speeds are zeroed and the camera is updated once more.
    Camera.update();
    if (Math.abs(Camera.getX() - left) <= speed && Math.abs(Camera.getY() - top) <= speed) {
      speedX = 0;
      Camera.setSpeedX(speedX);
      speedY = 0;
      Camera.setSpeedY(speedY);
      Camera.update();
      return true;
    } else {
      return false;
    }
    //命令30：设置主角的装备能级

  }

  public boolean startMission(int id) {
    // Loads and starts the mission, then looks up its table index, which the script name lookups
    // below use.
    LootTables.load("/mission.dat", id);
    LootTables.start(id);
    int taskIndex = LootTables.indexOf(id);
    System.out.println(new StringBuffer().
        append("SETaskSystem.GetTaskScriptName(").
        append(id).append(")：").append(LootTables.getScriptName(taskIndex)).toString());
    this.game.gameScene.refreshLocks();

    // A failure to load the task guide is printed and the mission still starts.
    try {
      this.game.gameScene.taskGuide.loadTask(id, 25);
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Loads the mission's script and queues its entry named after the script with _init appended.
    this.loadScript(LootTables.getScriptName(taskIndex));
    this.queueScript(new StringBuffer()
        .append(LootTables.getScriptName(taskIndex)).append("_init").toString());
    return true;
    //命令31：设置数据到最大

  }

  private boolean showBanner(int red, int green, int blue, String script) {
    // The first call stores the colour and script and returns false; the call that sees phase 3
    // with alpha back at 0 closes the banner and returns true.
    if (!this.bannerOpen) {
      this.bannerOpen = true;
      this.bannerPhase = 0;
      // Any name ending in null, in any letter case, means no script, so the banner goes straight
      // from full colour to fading out.
      if (script.toLowerCase().endsWith("null")) {
        this.bannerScript = "";
      } else {
        this.bannerScript = script;
      }

      this.bannerR = (short) red;
      this.bannerG = (short) green;
      this.bannerB = (short) blue;
      // bannerAlpha is not reset here; it fades in from its current value, which is 0 after a
      // finished banner or reset.
      this.bannerScriptDone = false;
    } else if (this.bannerOpen && this.bannerPhase == 3 && this.bannerAlpha == 0) {
      this.bannerOpen = false;
      return true;
    }
    return false;
    //命令32：发动一次技能

  }

  private boolean finishWait() {
    this.bannerScriptDone = true;
    return true;
  }

  private void drawBanner(Graphics g) {
    if (this.bannerOpen) {
      // MIDP's setColor throws IllegalArgumentException for a component outside 0 to 255.
      g.setColor(this.bannerR, this.bannerG, this.bannerB);
      switch (this.bannerPhase) {
        case 0:
          GameMath.fillRectAlpha(g, 0, 0, this.game.screenWidth,
              this.game.screenHeight, this.bannerAlpha);
          // From 0, 26 frames bring the alpha to 260 and move to phase 1.
          this.bannerAlpha += 10;
          if (this.bannerAlpha >= 255) {
            this.bannerPhase = 1;
          }
          break;
        case 1:
          g.fillRect(0, 0, this.game.screenWidth,
              this.game.screenHeight);
          // The script is queued on the single frame spent in phase 1, so it is queued once per
          // banner.
          if (this.bannerScript.length() != 0) {
            this.queueScript(this.bannerScript);
            this.bannerPhase = 2;
          } else {
            this.bannerPhase = 3;
          }
          break;
        case 2:
          g.fillRect(0, 0, this.game.screenWidth,
              this.game.screenHeight);
          // The colour stays solid until command 45 sets bannerScriptDone.
          if (this.bannerScriptDone) {
            this.bannerPhase = 3;
          }
          break;
        case 3:
          // While the alpha is above 240, which includes the 260 left by the fade-in, a solid fill
          // is drawn under the translucent one.
          if (this.bannerAlpha > 240) {
            g.fillRect(0, 0, this.game.screenWidth,
                this.game.screenHeight);
          }

          GameMath.fillRectAlpha(g, 0, 0, this.game.screenWidth,
              this.game.screenHeight, this.bannerAlpha);
          // The alpha stops at 0 and phase 3 stays drawn at that value until showBanner sees it
          // and closes the banner.
          this.bannerAlpha -= 10;
          if (this.bannerAlpha <= 0) {
            this.bannerAlpha = 0;
          }
          break;
      }
    }
  }

  public void clampCamera() {
    // Active only when all four bounds are set; the sign of gameEngine.horizontalOffset and
    // verticalOffset picks which edge is tested.
    if (this.boundMinX != -1 && this.boundMaxX != -1 &&
        this.boundMinY != -1 && this.boundMaxY != -1) {
      if (this.game.gameEngine.horizontalOffset > 0) {
        // With boundMaxX 30 and a cellSize of 16 the limit is 480, so a camera at 250 on a
        // 240-wide screen reaches 490 and its horizontal speed is zeroed; the position itself is
        // not moved back.
        if (Camera.getX() +
            this.game.screenWidth >
            this.boundMaxX * this.game.cellSize) {
          Camera.setSpeedX(0);
        }
      } else if (this.game.gameEngine.horizontalOffset < 0) {
        // The left and top edges are compared directly with the bound converted to pixels.
        if (Camera.getX() <
            this.boundMinX * this.game.cellSize) {
          Camera.setSpeedX(0);
        }
      }
      if (this.game.gameEngine.verticalOffset > 0) {
        if (Camera.getY() +
            this.game.screenHeight >
            this.boundMaxY * this.game.cellSize) {
          Camera.setSpeedY(0);
        }
      } else if (this.game.gameEngine.verticalOffset < 0) {
        if (Camera.getY() <
            this.boundMinY * this.game.cellSize) {
          Camera.setSpeedY(0);
        }
      }
    }
  }
}
