/*
 * Runs combat for every NPC slot in this sprite set. spawnNpc fills a per-slot stats row from the
 * scene's enemy table, scaled by the slot's level, and update runs the AI that matches the slot's
 * type before calling tick. Most AIs follow the same order each frame: contact damage to the
 * player, the player's hits through checkPlayerHits and takeDamage, a state machine in
 * stats[ATTACK_STATE] (0 idle, 1 wind-up, 2 start attack, 3 animation playing), and then
 * Placement.refresh. Outside an attack, an NPC chases the player through chaseTarget, which claims
 * a lane in the shared game.hud.statusFlags array, or it wanders through updateMovement. Deaths go
 * to onKilled for the scene's bossSlot and to onDeathRespawn otherwise; onDeathRespawn pushes the
 * slot into a ring buffer that updateRespawnQueue drains one entry per call, and init must run
 * first because it allocates both arrays.
 */
import engine.core.sprite.LootTables;
import game.engine.Camera;
import game.engine.Sprite;

/**
 * Every method takes an int slot index. Position, action, phase and removal state come from the
 * inherited Sprite accessors, and this class adds the parallel stats and respawn arrays indexed by
 * the same slot number.
 */
public class Monster extends Sprite {

  /**
   * Every scene, HUD, menu and particle call goes through this canvas, and game.hud slot 0 is read
   * as the player's position throughout.
   */
  private GameCanvas game;

  // -------------------------------------------------
  // Main combat status array, one row per NPC.
  // Index meanings:
  // 0 = Hp
  // 1 = MaxHp
  // 2 = Wind-up timer
  // 3 = Wind-up limit (ticks before the attack starts)
  // 4 = Dir (0=up, 1=down, 2=left, 3=right)
  // 5 = MovementType (0=choose, 1=stand, 2=walk, 3-5=chase steps)
  // 6 = MovementCount
  // 7 = AttackState
  // 8 = HomeX
  // 9 = HomeY
  // 10 = State flag (AI is skipped while it is set)
  // 11 = AttackDamage
  // 12 = cleared on spawn
  // 13 = Stand duration limit
  // 14 = Walk duration limit
  // 15 = Chase radius
  // 16 = Chase spread around the player
  // 17 = Chase step interval (ticks)
  // 18 = Attack range
  // 19 = Attack variant
  // 20 = Chase lane (0 = none)
  // -------------------------------------------------
  short[][] stats;

  // -------------------------------------------------
  // Respawn queue for defeated NPCs
  // Each entry: [npcSlot, timerTicks]
  // -------------------------------------------------
  byte[][] respawnQueue;
  /**
   * These are ring-buffer cursors into respawnQueue. onDeathRespawn writes at respawnWrite and
   * updateRespawnQueue inspects respawnRead, and both wrap to 0 at respawnQueue.length (10), so an
   * eleventh pending death reuses the oldest entry's row.
   */
  byte respawnWrite = 0, respawnRead = 0;

  /**
   * The up/down/side triples step by 3 per state: idle + 3 is walk, + 6 is hurt and + 9 is attack.
   * The type 202 follower relies on this when it compares its parent's action with its own plus 9.
   * Ids 12 to 20 carry no direction and are given per-type meanings in the boss AIs.
   */
  static final byte ACTION_IDLE_UP = 0,
                    ACTION_IDLE_DOWN = 1,
                    ACTION_IDLE_SIDE = 2,
                    ACTION_WALK_UP = 3,
                    ACTION_WALK_DOWN = 4,
                    ACTION_WALK_SIDE = 5,
                    ACTION_HURT_UP = 6,
                    ACTION_HURT_DOWN = 7,
                    ACTION_HURT_SIDE = 8,
                    ACTION_ATTACK_UP = 9,
                    ACTION_ATTACK_DOWN = 10,
                    ACTION_ATTACK_SIDE = 11,
                    ACTION_12 = 12,
                    ACTION_13 = 13,
                    ACTION_14 = 14,
                    ACTION_15 = 15,
                    ACTION_16 = 16,
                    ACTION_17 = 17,
                    ACTION_18 = 18,
                    ACTION_19 = 19,
                    ACTION_20 = 20;

  // -------------------------------------------------
  // Index aliases for stats[][]
  // -------------------------------------------------
  private final byte HP = 0,
                     MAX_HP = 1,
                     WINDUP_TIMER = 2,
                     WINDUP_LIMIT = 3,
                     DIR = 4,
                     MOVE_TYPE = 5,
                     MOVE_COUNT = 6,
                     ATTACK_STATE = 7,
                     HOME_X = 8,
                     HOME_Y = 9,
                     AI_PAUSED = 10,
                     ATTACK_DAMAGE = 11;

  // Passed along to every Placement call
  private int[] solidTiles = {
      1, 3, 4
  };

  // Player position stored when the mage starts its third attack variant
  private int savedPlayerX = 0, savedPlayerY = 0;

  /**
   * The flag goes unchanged to Sprite. stats and respawnQueue stay null until init runs, so
   * resetAll, spawnNpc or update called before init would throw NullPointerException.
   */
  public Monster(boolean flag, GameCanvas game) {
    super(flag);
    this.game = game;
  }

  // -------------------------------------------------
  // Reset all combat slots and clear the respawn queue.
  // -------------------------------------------------
  public void resetAll() {
    // Zeroing HOME_X and HOME_Y matters here, because spawnNpc records a home only while those
    // fields are 0. After a reset, each slot takes its current position as its new home.
    for (int i = 0; i < stats.length; i++)
      for (int j = 0; j < stats[i].length; j++)
        stats[i][j] = 0;
    // Column 0 at -1 marks an empty queue entry; updateRespawnQueue checks only that column to
    // decide whether an entry is pending.
    for (int i = 0; i < respawnQueue.length; i++)
      for (int j = 0; j < respawnQueue[i].length; j++)
        respawnQueue[i][j] = -1;
    // Rewinding both cursors puts the writer and the reader back together at entry 0.
    respawnWrite = 0;
    respawnRead = 0;
  }

  // -------------------------------------------------
  // Release heap arrays.
  // -------------------------------------------------
  public void releaseArrays() {
    // Each row is nulled before the outer array, so every reference is dropped. Afterwards init
    // has to run again before any method that reads stats or respawnQueue.
    if (stats != null) {
      for (int i = 0; i < stats.length; i++)
        if (stats[i] != null) stats[i] = null;
      stats = null;
    }
    if (respawnQueue != null) {
      for (int i = 0; i < respawnQueue.length; i++)
        if (respawnQueue[i] != null) respawnQueue[i] = null;
      respawnQueue = null;
    }
  }

  public void init() {
    System.out.println("Npc:" + getCount());
    // There is one row per slot that exists when init runs, with 21 columns matching the index
    // list above (0 to 20).
    stats = new short[getCount()][21];
    // Ten entries is the ring size, and both respawn cursors wrap at this length.
    respawnQueue = new byte[10][2]; // up to 10 possible respawns
  }

  // -------------------------------------------------
  // Spawn every NPC; those whose level value is 100
  // are hidden instead.
  // -------------------------------------------------
  public void updateAll() {
    // A slot whose phase (level) is 100 is marked removed instead of spawned. Slots that are
    // already removed are skipped entirely, so this neither revives nor re-spawns them.
    for (int i = 0; i < getCount(); i++) {
      if (isRemoved(i) || getPhase(i) == 100) {
        // Inside this branch the slot is either removed already or at phase 100; only a slot that
        // is still visible with phase 100 needs hiding.
        if (!isRemoved(i) && getPhase(i) == 100)
          setRemoved(i, true);
      } else
        spawnNpc(i);
    }
  }

  // -------------------------------------------------
  // Spawn an NPC: pull base stats by type ID, apply
  // level scaling, set initial AI state.
  // -------------------------------------------------
  public void spawnNpc(int npc) {
    short type = getType(npc);
    // findEnemyRow maps the type id to a row of the scene's enemy table, and every later getEnemy*
    // read uses that row.
    int row = game.gameScene.findEnemyRow(type);
    // Returning here leaves the slot's stats row exactly as it was, so an unknown type keeps zeros
    // or the values from an earlier spawn.
    if (row == -1)
      return; // no stats entry found for this type

    // Scale stats: base + base * 20 / 100 * level
    // level 0=base, 1=+20%, 2=+40%, etc
    stats[npc][HP] = (short) (game.gameScene.getEnemyHp(row) + game.gameScene.getEnemyHp(row) * 20 / 100 * getPhase(npc));
    // MAX_HP uses the same formula as HP, so a fresh spawn starts at full health. With base HP 50
    // at level 2, 50 * 20 / 100 = 10, times 2 is 20, so HP is 70. The division happens before the
    // multiply by level, so a base below 5 gets no bonus (4 * 20 / 100 = 0).
    stats[npc][MAX_HP] = (short) (game.gameScene.getEnemyHp(row) + game.gameScene.getEnemyHp(row) * 20 / 100 * getPhase(npc));
    stats[npc][WINDUP_TIMER] = 0;  // wind-up timer
    // The wind-up test is ++timer > limit, so with limit 20 the state moves from 1 to 2 on the
    // 21st wind-up tick.
    stats[npc][WINDUP_LIMIT] = 20; // wind-up limit
    stats[npc][DIR] = 1;  // face down
    stats[npc][MOVE_TYPE] = 0;  // movement type
    stats[npc][MOVE_COUNT] = 0;  // movement count
    stats[npc][ATTACK_STATE] = 0;  // attack state
    // Home is captured only while the field is 0, which is the first spawn or the first after
    // resetAll. Respawns reuse that home, and setPosition below moves the NPC back to it. A home
    // at x or y 0 cannot be told apart from unset and is re-read on each spawn.
    if (stats[npc][HOME_X] == 0) stats[npc][HOME_X] = (short) getX(npc); // home X
    if (stats[npc][HOME_Y] == 0) stats[npc][HOME_Y] = (short) getY(npc); // home Y
    stats[npc][AI_PAUSED] = 0; // state flag
    // Attack damage uses the same 20%-per-level scaling as HP, with the same integer truncation.
    stats[npc][ATTACK_DAMAGE] = (short) (game.gameScene.getEnemyAttack(row) + game.gameScene.getEnemyAttack(row) * 20 / 100 * getPhase(npc)); // attack dmg
    stats[npc][12] = 0;
    // Columns 13 to 18 are read only as arguments to updateMovement, chaseTarget and canAggro, so
    // the per-type overrides below change behaviour without touching those methods.
    stats[npc][13] = 50;   // stand duration
    stats[npc][14] = 50;   // walk duration
    stats[npc][15] = 100;  // chase radius
    stats[npc][16] = 30;   // chase spread
    stats[npc][17] = 10;   // chase step interval
    stats[npc][18] = 50;   // attack range

    // Moving to home on every spawn makes a respawned NPC reappear where it first stood rather
    // than where it died.
    setPosition(npc, stats[npc][HOME_X], stats[npc][HOME_Y]);

    // Per-type initialization
    switch (type) {
    // Type 103 gets double the default attack range, so canAggro starts its wind-up from up to 100
    // away. Its update path also fires a projectile on the hit frame.
    case 103:
      stats[npc][18] = 100;
      break;
    // Types 108 to 111 register themselves as the scene's bossSlot. 108, 109 and 110 also widen
    // the chase radius to 300 and halve the chase step interval to 5 ticks.
    case 108:
      stats[npc][15] = 300;
      stats[npc][WINDUP_LIMIT] = 20;
      stats[npc][17] = 5;
      // bossSlot holds a single slot, so if several of these types spawn, the last one spawned is
      // the one takeDamage routes through onKilled.
      game.gameScene.bossSlot = (byte) npc; // remembered as the boss slot
      break;
    case 109:
      stats[npc][15] = 300;
      stats[npc][WINDUP_LIMIT] = 20;
      stats[npc][17] = 5;
      game.gameScene.bossSlot = (byte) npc;
      break;
    case 110:
      stats[npc][15] = 300;
      stats[npc][16] = 100;
      // A wind-up limit of 5 means the attack starts on the sixth wind-up tick instead of the
      // 21st.
      stats[npc][WINDUP_LIMIT] = 5;
      stats[npc][17] = 5;
      game.gameScene.bossSlot = (byte) npc;
      break;
    case 111:
      // Type 111 keeps the default chase radius, but updateHealer never calls chaseTarget, so only
      // WINDUP_LIMIT and the step interval matter for it.
      stats[npc][WINDUP_LIMIT] = 5;
      stats[npc][17] = 5;
      game.gameScene.bossSlot = (byte) npc;
      break;
    }

    // Starting in an idle action means isNotHurt is true and isIdleState matches on the first
    // update.
    setAction(npc, ACTION_IDLE_DOWN, 0); // start idle
  }

  // -------------------------------------------------
  // Update a single NPC based on its type ID.
  // Groups enemies with similar AI pattern together.
  // -------------------------------------------------
  public void update(int npc) {
    short type = getType(npc);
    switch (type) {
    // Types 101 to 106 run the generic AI inline. The boss types go to their own methods, and 202
    // is a follower effect. Every path that does not return falls through to tick.
    case 101: // enemies sharing the basic AI
    case 102:
    case 103:
    case 104:
    case 105:
    case 106:
      // This return, like the isInView one below, skips the tick call at the end, so a paused or
      // off-screen NPC of these types gets no tick this frame.
      if (stats[npc][AI_PAUSED] == 1)
        return;

      if (!isInView(npc))
        return;

      // Contact damage is dealt before this NPC's own hits are checked, so an NPC killed this
      // frame still lands its contact hit.
      hitPlayerOnContact(npc); // contact damage to the player

      // Take hits from the player
      checkPlayerHits(npc, true);
      // While a hurt action plays, the whole state machine is frozen, but Placement.refresh below
      // still runs.
      if (isNotHurt(npc)) {
        if (stats[npc][ATTACK_STATE] != 0) {
          if (stats[npc][ATTACK_STATE] == 1) {
            // Wind-up: count ticks up to limit, then attack
            stats[npc][ATTACK_STATE] = ++stats[npc][WINDUP_TIMER] > stats[npc][WINDUP_LIMIT] ? 2
                : stats[npc][ATTACK_STATE];
          } else if (stats[npc][ATTACK_STATE] == 2) {
            // Begin the attack animation for the current direction
            startAttackAnim(npc);
            // State 3 lasts until the attack animation gives way to an idle action; isIdleState is
            // the only exit.
            stats[npc][ATTACK_STATE] = 3;
          } else if (stats[npc][ATTACK_STATE] == 3) {
            // Attack anim playing; when done, return to idle
            if (isIdleState(npc)) {
              // Clearing the timer here lets the next wind-up count from 0 again.
              stats[npc][ATTACK_STATE] = 0;
              stats[npc][WINDUP_TIMER] = 0;
            }
            // Type 103 spawns a projectile on the hit frame
            else if (type == 103 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
              // Width and height both equal to 1 serve as the hit-frame signal in every AI here.
              // hitPlayerOnContact instead needs both above 1, so a frame never triggers both.
              int effect = game.gameScene.addParticle(getX(npc), getY(npc), 103, 12, isFacingLeft(npc),
                  stats[npc][DIR], 0);
              // addParticle returns -1 when it placed nothing. Otherwise the returned index is
              // given this NPC's damage through topBar.setTimer, a pattern repeated for every
              // damaging spawn below.
              if (effect != -1)
                game.topBar.setTimer(effect, stats[npc][ATTACK_DAMAGE]);
            }
          }
        // Not attacking - check if player is in attack range
        } else if (canAggro(npc, stats[npc][18])) {
          // canAggro has already reset MOVE_TYPE to 0, so after the attack, wandering restarts
          // from a fresh choice.
          stats[npc][ATTACK_STATE] = 1; // start wind-up
          // The NPC turns toward the player before the wind-up, and the attack animation later
          // reads that DIR.
          chooseDirection(npc);
        } else if (!chaseTarget(npc, stats[npc][15], stats[npc][16], stats[npc][17]))
          updateMovement(npc, stats[npc][13], stats[npc][14]); // wander
      }
      // This runs even when the NPC is hurt or attacking, so collision handling never skips a
      // frame.
      Placement.refresh(this, npc, false, solidTiles); // apply collision and movement
      break;
    case 108:
      updateMelee(npc);
      break;
    case 109:
      updateArcher(npc);
      break;
    case 110:
      updateMage(npc);
      break;
    case 111:
      updateHealer(npc);
      break;
    // Linked effect follows the NPC stored as its parent
    case 202: {
      // For type 202, the phase field is read as the parent slot index.
      byte parent = getPhase(npc);
      // The effect lives only while its parent's action equals its own action plus 9. For example,
      // a parent attacking down (action 10) keeps a follower whose action is 1. Once the parent
      // leaves that animation, the follower is removed, though the position copy below still runs
      // this frame.
      if (getAction(parent) != getAction(npc) + 9)
        setRemoved(npc, true);
      setPosition(npc, getX(parent), getY(parent));
      break;
    }
    default:
      if (stats[npc][AI_PAUSED] == 1)
        return;
    }
    // Only the basic group's early returns and the default branch's pause check skip this tick;
    // the boss methods return into this line.
    tick(npc);
  }

  // -------------------------------------------------
  // Type 108 AI: one of three attack variants is picked
  // for every attack. Handles approach, wind-up and attack.
  // -------------------------------------------------
  private void updateMelee(int npc) {
    // Unlike the basic group, there is no isInView check, so this boss acts even while off-screen.
    if (stats[npc][AI_PAUSED] != 0)
      return;
    hitPlayerOnContact(npc);
    // Passing false skips setHurtDirection, so boss types never enter a hurt action and isNotHurt
    // does not freeze them.
    checkPlayerHits(npc, false); // check hit events
    // Variant 0 means none is chosen yet. A variant is picked before each attack and cleared when
    // it ends, which sets the range canAggro uses: 50 for the direct hit and 200 for the other
    // two.
    if (stats[npc][19] == 0) {
      // Pick an attack variant
      stats[npc][19] = (short) GameMath.approach(1, 4);
      if (stats[npc][19] == 1)
        stats[npc][18] = 50;
      else if (stats[npc][19] == 2)
        stats[npc][18] = 200;
      else if (stats[npc][19] == 3)
        stats[npc][18] = 200;
    }
    if (isNotHurt(npc)) {
      if (stats[npc][ATTACK_STATE] != 0) {
        if (stats[npc][ATTACK_STATE] == 1) {
          // Wind-up tick
          stats[npc][ATTACK_STATE] = ++stats[npc][WINDUP_TIMER] > stats[npc][WINDUP_LIMIT] ? 2 : stats[npc][ATTACK_STATE];
        } else if (stats[npc][ATTACK_STATE] == 2) {
          // Start attack animation based on variant
          if (stats[npc][19] == 1)
            startAttackAnim(npc);
          else if (stats[npc][19] == 2) {
            // Variant 2 uses actions 12 (up), 13 (down) and 14 (side, mirrored by the facing flag)
            // as its directional attack animations.
            switch (stats[npc][DIR]) {
            case 0:
              setAction(npc, 12, 0);
              break;
            case 1:
              setAction(npc, 13, 0);
              break;
            case 2:
              setAction(npc, 14, 0);
              setFacingLeft(npc, true);
              break;
            case 3:
              setAction(npc, 14, 0);
              setFacingLeft(npc, false);
              break;
            }
          } else if (stats[npc][19] == 3)
            setAction(npc, 15, 0);
          // Every variant enters state 3, so the hit-frame checks below distinguish the variants
          // by the current action.
          stats[npc][ATTACK_STATE] = 3; // into attack anim
        } else if (stats[npc][ATTACK_STATE] == 3) {
          if (isIdleState(npc)) {
            stats[npc][ATTACK_STATE] = 0;
            stats[npc][WINDUP_TIMER] = 0;
            stats[npc][19] = 0; // pick a new variant next time
          }
          // Spawn the attack effect on the hit frame
          else if ((getAction(npc) == 12 || getAction(npc) == 13 || getAction(npc) == 14) && getAttackWidth(npc) == 1
              && getAttackHeight(npc) == 1) {
            // The particle subtype is getAction - 12, which gives 0, 1 or 2 for actions 12, 13 and
            // 14.
            int effect = game.gameScene.addParticle(getX(npc), getY(npc), 205, getAction(npc) - 12,
                isFacingLeft(npc), 0, 0);
            if (effect != -1)
              game.topBar.setTimer(effect, stats[npc][ATTACK_DAMAGE]);
          } else if (getAction(npc) == 15 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
            // Effect at the camera's left edge on the player's row, plus two linked effects
            int effect = game.gameScene.addParticle(Camera.getX(), game.hud.getY(0), 206, 0, false, 0, 1);
            // The two 207 particles get the first effect's index as an argument. Only the first
            // effect carries damage, set to half of ATTACK_DAMAGE with integer division, so 15
            // becomes 7.
            if (effect != -1) {
              game.gameScene.addParticle(0, 0, 207, 0, false, effect, 1);
              game.gameScene.addParticle(0, 0, 207, 1, false, effect, 1);
              game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
            }
          }
        }
      } else if (canAggro(npc, stats[npc][18])) {
        stats[npc][ATTACK_STATE] = 1;
        chooseDirection(npc);
      } else if (!chaseTarget(npc, stats[npc][15], stats[npc][16], stats[npc][17]))
        updateMovement(npc, stats[npc][13], stats[npc][14]);
    }
    // Collision runs after the state machine regardless of hurt or pause outcome within this pass.
    Placement.refresh(this, npc, false, solidTiles);
  }

  // -------------------------------------------------
  // Type 109 AI with three attack variants.
  // -------------------------------------------------
  private void updateArcher(int npc) {
    // The archer follows the same frame order as updateMelee, including the missing view check and
    // no knockback.
    if (stats[npc][AI_PAUSED] != 0)
      return;
    hitPlayerOnContact(npc);
    checkPlayerHits(npc, false);
    // Variant 1 is a close attack with range 30, and variants 2 and 3 trigger from 200 away.
    if (stats[npc][19] == 0) {
      stats[npc][19] = (short) GameMath.approach(1, 4);
      if (stats[npc][19] == 1)
        stats[npc][18] = 30;
      else if (stats[npc][19] == 2)
        stats[npc][18] = 200;
      else if (stats[npc][19] == 3)
        stats[npc][18] = 200;
    }
    if (isNotHurt(npc)) {
      if (stats[npc][ATTACK_STATE] != 0) {
        if (stats[npc][ATTACK_STATE] == 1) {
          stats[npc][ATTACK_STATE] = ++stats[npc][WINDUP_TIMER] > stats[npc][WINDUP_LIMIT] ? 2 : stats[npc][ATTACK_STATE];
        } else if (stats[npc][ATTACK_STATE] == 2) {
          if (stats[npc][19] == 1) {
            // The follower is created with action getAction - 9, which is the matching idle id,
            // and with this slot as its parent. Facing down, for example, gives attack 10 and
            // follower action 1, which satisfies the type 202 check until the attack ends.
            startAttackAnim(npc);
            // Spawn a linked effect (type 202) that follows this NPC
            add(getX(npc), getY(npc), (short) 202, (byte) 0, (byte) 0,
                isFacingLeft(npc), "", (byte) npc, (byte) 0, (byte) (getAction(npc) - 9),
                (short) -1);
          } else if (stats[npc][19] == 2) {
            setAction(npc, 12, 0);
            // Phase 0 selects the straight burst below. Phase is the same field spawnNpc reads as
            // the level, so the value left here also feeds this slot's next spawn scaling.
            setPhase(npc, (byte) 0);
          } else if (stats[npc][19] == 3) {
            setAction(npc, 14, 0);
            // Variant 3 uses the side animation facing right, whatever DIR holds.
            setFacingLeft(npc, false);
          }
          stats[npc][ATTACK_STATE] = 3;
        } else if (stats[npc][ATTACK_STATE] == 3) {
          // Reaching idle ends the attack and clears the variant; this is the only place the
          // archer resets its state machine.
          if (isIdleState(npc)) {
            stats[npc][ATTACK_STATE] = 0;
            stats[npc][WINDUP_TIMER] = 0;
            stats[npc][19] = 0;
          }
          // Variant 2: two bursts of four shots
          else if (getAction(npc) == 12 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
            // Burst 1 sets phase 1, so the next qualifying frame of action 12 fires the diagonal
            // burst. Phase stays 1 until the next variant-2 start resets it.
            if (getPhase(npc) == 0) {
              // Burst 1: four straight directions
              int effect = 0;
              // The last two arguments are (0,-20), (0,20), (-20,0) and (20,0) here, and the ±10
              // pairs in burst 2 follow the same form. Each shot carries half of ATTACK_DAMAGE.
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, 0, -20);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, 0, 20);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, -20, 0);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, 20, 0);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              // Because of this phase switch, the else branch runs on later hit frames only.
              setPhase(npc, (byte) 1); // switch to burst 2
            } else {
              // Burst 2: four diagonals
              int effect = 0;
              // The diagonal shots use ±10 on both axes and carry the same half damage as burst 1.
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, -10, -10);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, 10, 10);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, -10, 10);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
              effect = game.gameScene.addParticle(getX(npc), getY(npc), 203, 0, false, 10, -10);
              if (effect != -1)
                game.topBar.setTimer(effect, (short) (stats[npc][ATTACK_DAMAGE] / 2));
            }
          }
          // Variant 3: shot from the top of the screen above the player
          else if (getAction(npc) == 14 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
            // The shot spawns at the player's x, 30 pixels below the camera's top edge. The
            // player's cell coordinates are passed as extra arguments: a player at (130, 95) with
            // a cell size of 16 would give (8, 5).
            int effect = game.gameScene.addParticle(game.hud.getX(0), Camera.getY()
                + 30, 204, 0, false, game.hud.getX(0) / GameCanvas.cellSize,
                game.hud.getY(0) / GameCanvas.cellSize);
            // This single shot carries full damage, unlike the burst shots.
            if (effect != -1)
              game.topBar.setTimer(effect, stats[npc][ATTACK_DAMAGE]);
          }
        }
      } else if (canAggro(npc, stats[npc][18])) {
        stats[npc][ATTACK_STATE] = 1;
        chooseDirection(npc);
      } else if (!chaseTarget(npc, stats[npc][15], stats[npc][16], stats[npc][17]))
        updateMovement(npc, stats[npc][13], stats[npc][14]);
    }
    // As in the other AIs, collision runs at the end of every unpaused pass.
    Placement.refresh(this, npc, false, solidTiles);
  }

  // -------------------------------------------------
  // Type 111 AI - stays in place, turns toward the player
  // and attacks with one of three variants.
  // -------------------------------------------------
  private void updateHealer(int npc) {
    // The healer never calls chaseTarget or updateMovement and does not check isNotHurt. Its
    // states are numbered differently: 0 is the wind-up, 1 is aiming and 2 is the attack
    // animation.
    if (stats[npc][AI_PAUSED] != 0)
      return;
    hitPlayerOnContact(npc);
    checkPlayerHits(npc, false);
    // Range 30 applies to variants 1 and 2, and variant 3 is widened to 200.
    if (stats[npc][19] == 0) {
      // Pick an attack variant
      stats[npc][19] = (short) GameMath.approach(1, 4);
      stats[npc][18] = 30;
      if (stats[npc][19] == 3)
        stats[npc][18] = 200;
    }
    // The player's position is read once here and reused by the aiming tests below.
    int playerX = game.hud.getX(0), playerY = game.hud.getY(0);
    if (stats[npc][ATTACK_STATE] == 0) {
      // With WINDUP_LIMIT 5 from spawnNpc, the timer passes 5 on the sixth call. The state then
      // becomes 1 and action 2 is set.
      stats[npc][ATTACK_STATE] = ++stats[npc][WINDUP_TIMER] > stats[npc][WINDUP_LIMIT] ? 1 : stats[npc][ATTACK_STATE];
      if (stats[npc][ATTACK_STATE] == 1)
        setAction(npc, 2, 0);
    } else if (stats[npc][ATTACK_STATE] == 1) {
      // Player above the NPC's bottom edge
      if (playerY < getY(npc) + getOffsetY(npc) + getHeight(npc)) {
        // A player above the NPC's bottom edge triggers action 15 and a screen shake whatever the
        // variant, so state 2 later drops the five effects at the player.
        setAction(npc, 15, 0);
        game.startShake(2);
        stats[npc][ATTACK_STATE] = 2;
      } else if (GameMath.abs(getX(npc) - playerX) < stats[npc][18]) {
        // This branch fires when the horizontal distance is under stats[18], which is 30 for
        // variants 1 and 2 or 200 for variant 3.
        stats[npc][ATTACK_STATE] = 2; // proceed to attack
        if (stats[npc][19] == 1) {
          // Random animation and effect variant
          int variant = GameMath.approach(0, 3);
          if (variant == 0)
            setAction(npc, 9, 0);
          else if (variant == 1)
            setAction(npc, 10, 0);
          else if (variant == 2)
            setAction(npc, 11, 0);
          // The effect spawns on this NPC with full ATTACK_DAMAGE.
          int effect = game.gameScene.addParticle(getX(npc), getY(npc), 208, variant, isFacingLeft(npc), 0, 0);
          if (effect != -1)
            game.topBar.setTimer(effect, stats[npc][ATTACK_DAMAGE]);
          // Velocity is zeroed so the NPC holds still while the attack plays.
          setVelocity(npc, (byte) 0, (byte) 0);
        } else if (stats[npc][19] == 2) {
          int variant = GameMath.approach(0, 3);
          if (variant == 0)
            setAction(npc, 12, 0);
          else if (variant == 1)
            setAction(npc, 13, 0);
          else if (variant == 2)
            setAction(npc, 14, 0);
          // Unlike variant 1, this effect receives the NPC's slot index as an argument.
          int effect = game.gameScene.addParticle(getX(npc), getY(npc), 209, variant, isFacingLeft(npc), npc, 0);
          if (effect != -1)
            game.topBar.setTimer(effect, stats[npc][ATTACK_DAMAGE]);
          setVelocity(npc, (byte) 0, (byte) 0);
        } else if (stats[npc][19] == 3) {
          // Variant 3 shares action 15 with the "player above" case, so it also drops effects at
          // the player on its hit frame.
          setAction(npc, 15, 0);
          game.startShake(2);
        }
      } else {
        // Turn toward player while waiting
        if (getX(npc) < playerX) {
          // Action 5 is the side walk, shown while the NPC turns to face the player. Nothing here
          // changes its position.
          if (getAction(npc) != 5)
            setAction(npc, 5, 0);
          if (isFacingLeft(npc))
            setFacingLeft(npc, false);
        } else if (getX(npc) > playerX) {
          if (getAction(npc) != 5)
            setAction(npc, 5, 0);
          if (!isFacingLeft(npc))
            setFacingLeft(npc, true);
        }
      }
    } else if (stats[npc][ATTACK_STATE] == 2) {
      // Returning to idle clears the state, the timer and the variant, so the wind-up in state 0
      // starts over.
      if (isIdleState(npc)) {
        stats[npc][ATTACK_STATE] = 0;
        stats[npc][WINDUP_TIMER] = 0;
        stats[npc][19] = 0;
      } else if (getAction(npc) == 15 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
        // Spawn 5 effects dropping from a screen height above random points around the player
        int spawned = 0;
        int tries = 0;
        int centerX = game.hud.getX(0), centerY = game.hud.getY(0), lastId = -1;
        // This loop makes five attempts. Each point is the player position plus nextInt() % 50,
        // which Java keeps in -49..49, so every point falls inside a 99-pixel square centred on
        // the player. Remainders -12 and 30 with the player at (200, 150) give (188, 180).
        for (int l = 0; l < 5; l++) {
          int x = centerX + GameCanvas.random.nextInt() % 50;
          int y = centerY + GameCanvas.random.nextInt() % 50;
          // The particle starts screenHeight pixels above its point, with the landing cell passed
          // as the last two arguments.
          int id = game.gameScene.addParticle(x, y - GameCanvas.screenHeight, 210, 0, false,
              x / GameCanvas.cellSize, y / GameCanvas.cellSize);
          if (id != -1) {
            // Every effect that is placed carries the full ATTACK_DAMAGE.
            game.topBar.setTimer(id, stats[npc][ATTACK_DAMAGE]);
            lastId = -1;
          }
        }
      }
    }
    // Collision runs on every unpaused healer pass, whichever state branch ran.
    Placement.refresh(this, npc, false, solidTiles);
  }

  // -------------------------------------------------
  // Type 110 AI - three attack variants that place
  // effects around the player.
  // -------------------------------------------------
  private void updateMage(int npc) {
    // While paused, the mage still deals contact damage and takes hits but skips its AI and
    // collision. Update still calls tick after this return.
    if (stats[npc][AI_PAUSED] == 1) {
      hitPlayerOnContact(npc);
      checkPlayerHits(npc, false);
      return;
    }
    hitPlayerOnContact(npc);
    checkPlayerHits(npc, false);
    if (stats[npc][19] == 0) {
      // Every mage variant uses range 200, so the variant affects only the attack pattern.
      stats[npc][19] = (short) GameMath.approach(1, 4);
      stats[npc][18] = 200;
    }
    if (isNotHurt(npc)) {
      if (stats[npc][ATTACK_STATE] != 0) {
        if (stats[npc][ATTACK_STATE] == 1) {
          // The mage keeps wandering during its wind-up, unlike the other AIs, which stand still.
          stats[npc][ATTACK_STATE] = ++stats[npc][WINDUP_TIMER] > stats[npc][WINDUP_LIMIT] ? 2 : stats[npc][ATTACK_STATE];
          // Keeps wandering during the wind-up
          updateMovement(npc, stats[npc][13], stats[npc][14]);
        } else if (stats[npc][ATTACK_STATE] == 2) {
          // Start attack based on variant
          if (stats[npc][19] == 1)
            setAction(npc, 9, 0);
          else if (stats[npc][19] == 2)
            setAction(npc, 10, 0);
          else if (stats[npc][19] == 3) {
            setAction(npc, 11, 0);
            savedPlayerX = game.hud.getX(0);
            // The player's position is stored when the cast starts, so variant 3 targets where the
            // player stood then. This is one field per instance, so a second caster in the same
            // set overwrites it.
            savedPlayerY = game.hud.getY(0);
          }
          // The facing is forced to the right for all three cast animations.
          setFacingLeft(npc, false);
          // This 214 particle is given no damage timer.
          game.gameScene.addParticle(getX(npc), getY(npc), 214, 0, false, 0, 0);
          // From here on, the action set above decides which hit-frame branch runs.
          stats[npc][ATTACK_STATE] = 3;
        } else if (stats[npc][ATTACK_STATE] == 3) {
          if (isIdleState(npc)) {
            stats[npc][ATTACK_STATE] = 0;
            stats[npc][WINDUP_TIMER] = 0;
            stats[npc][19] = 0;
          }
          // Variant 1: effects dropping from a screen height above random points around the player
          else if (getAction(npc) == 9 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
            // This drop pattern matches the healer's, with particle type 211 instead of 210.
            int spawned = 0;
            int tries = 0;
            int centerX = game.hud.getX(0), centerY = game.hud.getY(0), lastId = -1;
            for (int l = 0; l < 5; l++) {
              int x = centerX + GameCanvas.random.nextInt() % 50;
              int y = centerY + GameCanvas.random.nextInt() % 50;
              int id = game.gameScene.addParticle(x, y - GameCanvas.screenHeight, 211, 0, false,
                  x / GameCanvas.cellSize, y / GameCanvas.cellSize);
              if (id != -1) {
                game.topBar.setTimer(id, stats[npc][ATTACK_DAMAGE]);
                lastId = -1;
              }
            }
          }
          // Variant 2: effects at random points around the player
          else if (getAction(npc) == 10 && getAttackWidth(npc) == 1 && getAttackHeight(npc) == 1) {
            // Variant 2 places the same five random points at ground level as type 212 subtype 1,
            // with no cell arguments.
            int spawned = 0;
            int tries = 0;
            int centerX = game.hud.getX(0), centerY = game.hud.getY(0), lastId = -1;
            for (int l = 0; l < 5; l++) {
              int x = centerX + GameCanvas.random.nextInt() % 50;
              int y = centerY + GameCanvas.random.nextInt() % 50;
              int id = game.gameScene.addParticle(x, y, 212, 1, false, 0, 0);
              if (id != -1) {
                game.topBar.setTimer(id, stats[npc][ATTACK_DAMAGE]);
                lastId = -1;
              }
            }
          }
          // Variant 3: one effect per step around the stored player position
          else if (getAction(npc) == 11 && getAttackWidth(npc) != 0 && getAttackHeight(npc) != 0) {
            // The attack width is read here as a step number rather than a 1/0 hit flag. With the
            // saved position (100, 100), steps 1 to 4 spawn at (100, 60), (100, 140), (60, 100)
            // and (140, 100), and step 5 spawns a 212 at (100, 115).
            int effect = -1;
            if (getAttackWidth(npc) == 1)
              effect = game.gameScene.addParticle(savedPlayerX, savedPlayerY - 40, 211, 2, false, npc, 0);
            else if (getAttackWidth(npc) == 2)
              effect = game.gameScene.addParticle(savedPlayerX, savedPlayerY + 40, 211, 2, false, npc, 0);
            else if (getAttackWidth(npc) == 3)
              effect = game.gameScene.addParticle(savedPlayerX - 40, savedPlayerY, 211, 2, false, npc, 0);
            else if (getAttackWidth(npc) == 4)
              effect = game.gameScene.addParticle(savedPlayerX + 40, savedPlayerY, 211, 2, false, npc, 0);
            else if (getAttackWidth(npc) == 5)
              effect = game.gameScene.addParticle(savedPlayerX, savedPlayerY + 15, 212, 1, false, 0, 0);
            // Each step's effect receives full ATTACK_DAMAGE when it was placed.
            if (effect != -1)
              game.topBar.setTimer(effect, stats[npc][ATTACK_DAMAGE]);
          }
        }
      } else if (canAggro(npc, stats[npc][18])) {
        stats[npc][ATTACK_STATE] = 1;
        chooseDirection(npc);
      } else if (!chaseTarget(npc, stats[npc][15], stats[npc][16], stats[npc][17]))
        updateMovement(npc, stats[npc][13], stats[npc][14]);
    }
    // Collision runs at the end of every unpaused mage pass.
    Placement.refresh(this, npc, false, solidTiles);
  }

  /**
   * The body is empty, so calling this has no effect.
   */
  public void finish(int npc) {
  }

  // -------------------------------------------------
  // Idle movement: alternate between standing and walking.
  // -------------------------------------------------
  public void updateMovement(int npc, int standLimit, int walkLimit) {
    // MOVE_TYPE 0 draws a new plan, 1 stands and 2 walks. Values 3 to 5 belong to chaseTarget and
    // land in the default branch, which resets the type to 0. The first call after a chase ends
    // therefore only resets.
    switch (stats[npc][MOVE_TYPE]) {
    case 0:
      // Choose movement type: 1=stand, 2=walk
      if (standLimit > 0)
        stats[npc][MOVE_TYPE] = (short) (GameMath.abs(GameCanvas.random.nextInt() % 2) + 1);
      else
        stats[npc][MOVE_TYPE] = 2;
      if (stats[npc][MOVE_TYPE] == 1) {
        // The count starts at a random value below the limit and rises by one per tick until it
        // passes the limit. With standLimit 50 and a start of 20, the NPC stands for 31 ticks.
        // standLimit must be positive here, since % by zero throws ArithmeticException.
        stats[npc][MOVE_COUNT] = (short) GameMath.abs(GameCanvas.random.nextInt() % standLimit);
      } else if (stats[npc][MOVE_TYPE] == 2) {
        // walkLimit must be nonzero for the same reason, because this line runs whenever walking
        // is chosen.
        stats[npc][MOVE_COUNT] = (short) GameMath.abs(GameCanvas.random.nextInt() % walkLimit);
        // The random direction covers 0 to 3 (up, down, left, right), which the walk switch reads.
        stats[npc][DIR] = (short) GameMath.abs(GameCanvas.random.nextInt() % 4);
      }
      break;
    case 1:
      standStill(npc, standLimit);
      break;
    case 2:
      walkStraight(npc, walkLimit);
      break;
    default:
      // This resets chase types 3 to 5 and any stray value back to a fresh choice.
      stats[npc][MOVE_TYPE] = 0;
    }
  }

  // -------------------------------------------------
  // Stand facing the stored direction until the
  // count runs out.
  // -------------------------------------------------
  private void standStill(int npc, int limit) {
    // Each case calls setAction only when the action differs, so a standing NPC does not have its
    // idle action re-set every tick.
    switch (stats[npc][DIR]) {
    case 0:
      if (getAction(npc) != ACTION_IDLE_UP)
        setAction(npc, ACTION_IDLE_UP, 0);
      break;
    case 1:
      if (getAction(npc) != ACTION_IDLE_DOWN)
        setAction(npc, ACTION_IDLE_DOWN, 0);
      break;
    case 2:
      if (getAction(npc) != ACTION_IDLE_SIDE)
        setAction(npc, ACTION_IDLE_SIDE, 0);
      if (!isFacingLeft(npc))
        setFacingLeft(npc, true);
      break;
    case 3:
      if (getAction(npc) != ACTION_IDLE_SIDE)
        setAction(npc, ACTION_IDLE_SIDE, 0);
      if (isFacingLeft(npc))
        setFacingLeft(npc, false);
      break;
    }
    // The count grows by one per tick, and the test below ends the stand once it passes the limit.
    stats[npc][MOVE_COUNT]++;
    // Count expired: choose a new movement
    if (stats[npc][MOVE_COUNT] > limit)
      stats[npc][MOVE_TYPE] = 0;
  }

  // -------------------------------------------------
  // Walk in the stored direction.
  // Stops when blocked or when the count runs out.
  // -------------------------------------------------
  private void walkStraight(int npc, int limit) {
    // The direction stored by updateMovement picks the walk animation and, for sideways walks, the
    // facing flag.
    switch (stats[npc][DIR]) {
    case 0:
      if (getAction(npc) != ACTION_WALK_UP)
        setAction(npc, ACTION_WALK_UP, 0);
      break;
    case 1:
      if (getAction(npc) != ACTION_WALK_DOWN)
        setAction(npc, ACTION_WALK_DOWN, 0);
      break;
    case 2:
      if (getAction(npc) != ACTION_WALK_SIDE)
        setAction(npc, ACTION_WALK_SIDE, 0);
      if (!isFacingLeft(npc))
        setFacingLeft(npc, true);
      break;
    case 3:
      if (getAction(npc) != ACTION_WALK_SIDE)
        setAction(npc, ACTION_WALK_SIDE, 0);
      if (isFacingLeft(npc))
        setFacingLeft(npc, false);
      break;
    }
    // Blocked on two sides: choose a new movement
    if ((Placement.hitsBottomLeft(this, npc, solidTiles) && Placement.hitsBottomRight(this, npc, solidTiles))
        || (Placement.hitsTopLeft(this, npc, solidTiles) && Placement.hitsTopRight(this, npc, solidTiles))
        || (Placement.hitsTopRight(this, npc, solidTiles) && Placement.hitsBottomRight(this, npc, solidTiles))
        || (Placement.hitsTopLeft(this, npc, solidTiles) && Placement.hitsBottomLeft(this, npc, solidTiles)))
      stats[npc][MOVE_TYPE] = 0;
    // The count still advances on the tick a block is detected, and either condition sends the NPC
    // back to choose.
    stats[npc][MOVE_COUNT]++;
    if (stats[npc][MOVE_COUNT] > limit)
      stats[npc][MOVE_TYPE] = 0;
  }

  // -------------------------------------------------
  // Chase player: NPC tries to reach a point offset
  // from the player. Each NPC picks an approach lane
  // (up/down/left/right) to avoid stacking.
  // Returns false if the player is out of chase range.
  // -------------------------------------------------
  public boolean chaseTarget(int npc, int range, int spread, int interval) {
    // The chase runs while the circle of radius range around the NPC overlaps a radius-5 circle at
    // the player. Otherwise the else branch releases the lane and returns false so the caller
    // wanders.
    if (GameMath.circlesOverlap(getX(npc), getY(npc), range, game.hud.getX(0), game.hud.getY(0), 5)) {
      // A 10-pixel tolerance per axis counts as arriving, and it is used both when choosing steps
      // and when stopping between them.
      int tolerance = 10; // distance counted as arrived
      int targetX = game.hud.getX(0);
      int targetY = game.hud.getY(0);

      // Column 20 holds the claimed lane plus one. 0 means no lane, and statusFlags.length + 1
      // means no free lane was found; that value owns no flag and gets no target offset unless it
      // equals 5.
      switch (stats[npc][20]) {
      case 0: {
        // Choose an approach lane (spread attackers around player)
        int lane = GameMath.abs(GameCanvas.random.nextInt() % game.hud.statusFlags.length);
        if (game.hud.statusFlags[lane] == 0) {
          game.hud.statusFlags[lane] = 1;
          stats[npc][20] = (short) (lane + 1);
        } else {
          for (int i = 0; i < game.hud.statusFlags.length + 1; i++) {
            if (i == game.hud.statusFlags.length) {
              stats[npc][20] = (short) (i + 1);
              break;
            }
            if (game.hud.statusFlags[i] == 0) {
              game.hud.statusFlags[i] = 1;
              stats[npc][20] = (short) (i + 1);
              break;
            }
          }
        }
        break;
      }
      // Set target offset from player by lane
      case 1: targetY = targetY - (spread + GameMath.abs(GameCanvas.random.nextInt() % spread)); break;  // above
      case 2: targetY = targetY + (spread + GameMath.abs(GameCanvas.random.nextInt() % spread)); break;  // below
      case 3: targetX = targetX - (spread + GameMath.abs(GameCanvas.random.nextInt() % spread)); break; // left
      case 4: targetX = targetX + (spread + GameMath.abs(GameCanvas.random.nextInt() % spread)); break; // right
      // Lane 5 is reached either by claiming flag index 4 or, when statusFlags has four entries,
      // as the no-free-lane value. It picks a fresh random side every call.
      case 5:
        // Random side
        if (GameMath.abs(GameCanvas.random.nextInt() % 2) == 0) {
          if (GameMath.abs(GameCanvas.random.nextInt() % 2) == 0)
            targetX = targetX + (spread + GameMath.abs(GameCanvas.random.nextInt() % spread));
          else
            targetX = targetX - (spread + GameMath.abs(GameCanvas.random.nextInt() % spread));
        } else if (GameMath.abs(GameCanvas.random.nextInt() % 2) == 0)
          targetY = targetY + (spread + GameMath.abs(GameCanvas.random.nextInt() % spread));
        else
          targetY = targetY - (spread + GameMath.abs(GameCanvas.random.nextInt() % spread));
      }

      // Blocked on two sides: restart the approach and pick a new lane
      if ((Placement.hitsBottomLeft(this, npc, solidTiles) && Placement.hitsBottomRight(this, npc, solidTiles))
          || (Placement.hitsTopLeft(this, npc, solidTiles) && Placement.hitsTopRight(this, npc, solidTiles))
          || (Placement.hitsTopRight(this, npc, solidTiles) && Placement.hitsBottomRight(this, npc, solidTiles))
          || (Placement.hitsTopLeft(this, npc, solidTiles) && Placement.hitsBottomLeft(this, npc, solidTiles))) {
        // Being blocked restarts the approach at MOVE_TYPE 3, and the lane flag is released so the
        // next call's case 0 can choose another. The bounds test skips the no-free-lane value,
        // which holds no flag.
        stats[npc][MOVE_TYPE] = 3;
        if (stats[npc][20] <= game.hud.statusFlags.length)
          game.hud.statusFlags[stats[npc][20] - 1] = 0;
        stats[npc][20] = 0;
      }

      // InventoryPanel.blinkTick is a shared global counter. With interval 10, direction decisions
      // happen only on ticks that are multiples of 10, and interval must be nonzero.
      if (InventoryPanel.blinkTick % interval == 0) {
        // Every interval ticks choose the next step
        switch (stats[npc][MOVE_TYPE]) {
        // State 3 flips a coin between 4 (horizontal) and 5 (vertical) for the next step.
        case 3:
          // Pick horizontal or vertical approach
          stats[npc][MOVE_TYPE] = (short) (GameMath.abs(GameCanvas.random.nextInt() % 2) + 4);
          break;
        case 4:
          // Horizontal approach
          if (targetX > getX(npc) && GameMath.abs(targetX - getX(npc)) > tolerance) {
            if (getAction(npc) != ACTION_WALK_SIDE)
              setAction(npc, ACTION_WALK_SIDE, 0);
            if (isFacingLeft(npc))
              setFacingLeft(npc, false);
            // DIR 3 is right, so a later setDirection on arrival shows the matching idle facing.
            stats[npc][DIR] = 3;
          } else if (targetX < getX(npc) && GameMath.abs(targetX - getX(npc)) > tolerance) {
            if (getAction(npc) != ACTION_WALK_SIDE)
              setAction(npc, ACTION_WALK_SIDE, 0);
            if (!isFacingLeft(npc))
              setFacingLeft(npc, true);
            stats[npc][DIR] = 2;
          } else
            stats[npc][MOVE_TYPE] = 3;
          break;
        case 5:
          // Vertical approach
          if (targetY > getY(npc) && GameMath.abs(targetY - getY(npc)) > tolerance) {
            if (getAction(npc) != ACTION_WALK_DOWN)
              setAction(npc, ACTION_WALK_DOWN, 0);
            stats[npc][DIR] = 1;
          } else if (targetY < getY(npc) && GameMath.abs(targetY - getY(npc)) > tolerance) {
            if (getAction(npc) != ACTION_WALK_UP)
              setAction(npc, ACTION_WALK_UP, 0);
            stats[npc][DIR] = 0;
          } else
            stats[npc][MOVE_TYPE] = 3;
          break;
        default:
          // Wandering types 0 to 2 land here when a chase begins, which converts them into the
          // approach cycle.
          stats[npc][MOVE_TYPE] = 3;
        }
      } else {
        // Between steps: stop walking once the target axis is reached
        if (getAction(npc) == ACTION_WALK_SIDE) {
          if (targetX > getX(npc) && GameMath.abs(targetX - getX(npc)) > tolerance) {
            // still moving horizontally
          } else if (targetX < getX(npc) && GameMath.abs(targetX - getX(npc)) > tolerance) {
            // still moving horizontally
          } else
            setDirection(npc, stats[npc][DIR]);
        } else if (getAction(npc) == ACTION_WALK_UP || getAction(npc) == ACTION_WALK_DOWN)
          if (targetY > getY(npc) && GameMath.abs(targetY - getY(npc)) > tolerance) {
            // still moving vertically
          } else if (targetY < getY(npc) && GameMath.abs(targetY - getY(npc)) > tolerance) {
            // still moving vertically
          } else
            setDirection(npc, stats[npc][DIR]);
      }
    } else {
      // Lost player - clear approach lane
      if (stats[npc][20] != 0) {
        // The no-free-lane value has no flag to release, so it is only cleared.
        if (stats[npc][20] == game.hud.statusFlags.length + 1)
          stats[npc][20] = 0;
        else {
          // The flag is released so another NPC can claim this side of the player.
          game.hud.statusFlags[stats[npc][20] - 1] = 0;
          stats[npc][20] = 0;
        }
        // Both exits return false so the caller falls back to updateMovement.
        return false;
      }
      return false;
    }
    // This returns true whenever the player is in range, including the tick a lane is first
    // chosen, so the caller skips wandering.
    return true;
  }

  /**
   * In state 3, any of the three idle ids counts as the attack having finished.
   */
  private boolean isIdleState(int npc) {
    int action = getAction(npc);
    if (action == ACTION_IDLE_UP || action == ACTION_IDLE_DOWN || action == ACTION_IDLE_SIDE)
      return true;
    return false;
  }

  // -------------------------------------------------
  // Start the attack animation for the stored direction.
  // -------------------------------------------------
  private void startAttackAnim(int npc) {
    // The attack animation is picked from DIR, and for sideways attacks the facing is mirrored to
    // match left or right.
    switch (stats[npc][DIR]) {
    case 0:
      if (getAction(npc) != ACTION_ATTACK_UP)
        setAction(npc, ACTION_ATTACK_UP, 0);
      break;
    case 1:
      if (getAction(npc) != ACTION_ATTACK_DOWN)
        setAction(npc, ACTION_ATTACK_DOWN, 0);
      break;
    case 2:
      if (getAction(npc) != ACTION_ATTACK_SIDE)
        setAction(npc, ACTION_ATTACK_SIDE, 0);
      if (!isFacingLeft(npc))
        setFacingLeft(npc, true);
      break;
    case 3:
      if (getAction(npc) != ACTION_ATTACK_SIDE)
        setAction(npc, ACTION_ATTACK_SIDE, 0);
      if (isFacingLeft(npc))
        setFacingLeft(npc, false);
      break;
    }
  }

  /**
   * The NPC is switched to the idle action for the direction, which is how chaseTarget stops a
   * walk once the target axis is reached. A dir outside 0 to 3 is stored but leaves the action
   * unchanged.
   */
  private void setDirection(int npc, int dir) {
    stats[npc][DIR] = (short) dir;
    switch (stats[npc][DIR]) {
    case 0:
      if (getAction(npc) != ACTION_IDLE_UP)
        setAction(npc, ACTION_IDLE_UP, 0);
      break;
    case 1:
      if (getAction(npc) != ACTION_IDLE_DOWN)
        setAction(npc, ACTION_IDLE_DOWN, 0);
      break;
    case 2:
      if (getAction(npc) != ACTION_IDLE_SIDE)
        setAction(npc, ACTION_IDLE_SIDE, 0);
      if (!isFacingLeft(npc))
        setFacingLeft(npc, true);
      break;
    case 3:
      if (getAction(npc) != ACTION_IDLE_SIDE)
        setAction(npc, ACTION_IDLE_SIDE, 0);
      if (isFacingLeft(npc))
        setFacingLeft(npc, false);
      break;
    }
  }

  // Face the player along the axis with the larger distance; on a tie pick an axis at random
  private void chooseDirection(int npc) {
    // The NPC faces along the axis with the larger gap. With the player 40 to the right and 10
    // below, |40| > |10| picks direction 3.
    int playerX = game.hud.getX(0);
    int playerY = game.hud.getY(0);
    int x = getX(npc);
    int y = getY(npc);
    if (GameMath.abs(playerX - x) > GameMath.abs(playerY - y)) {
      if (playerX > x)
        setDirection(npc, 3);
      else
        setDirection(npc, 2);
    } else if (GameMath.abs(playerX - x) < GameMath.abs(playerY - y)) {
      if (playerY > y)
        setDirection(npc, 1);
      else
        setDirection(npc, 0);
    } else if (GameMath.abs(GameCanvas.random.nextInt() % 2) == 0) {
      if (playerX > x)
        setDirection(npc, 3);
      else
        setDirection(npc, 2);
    } else if (playerY > y)
      setDirection(npc, 1);
    else
      setDirection(npc, 0);
  }

  // -------------------------------------------------
  // True if the player is within range and lined up
  // with the NPC on one axis.
  // -------------------------------------------------
  private boolean canAggro(int npc, int range) {
    // The test needs the two circles (range and 10) to overlap and the player to be lined up
    // within 10 pixels on either axis. With range 50 and the player 30 right and 8 below, the
    // offset of 8 is within 10 and the NPC aggros.
    if (GameMath.circlesOverlap(getX(npc), getY(npc), range, game.hud.getX(0), game.hud.getY(0),
        10)) {
      if (GameMath.abs(game.hud.getX(0) - getX(npc)) <= 10
          || GameMath.abs(game.hud.getY(0) - getY(npc)) <= 10) {
        // Resetting the movement type makes wandering start from a new choice once the attack
        // ends.
        stats[npc][MOVE_TYPE] = 0; // stop idle movement
        return true;
      }
    }
    return false;
  }

  // Damage the player on contact
  private void hitPlayerOnContact(int npc) {
    // Contact damage applies only while this NPC's attack box is larger than 1x1. The damage is
    // the raw ATTACK_DAMAGE, with no roll.
    if (getAttackWidth(npc) > 1 && getAttackHeight(npc) > 1) {
      if (GameMath.collidesSpritesOffset(this, npc, game.hud, 0))
        game.hud.takeHit(stats[npc][ATTACK_DAMAGE]);
    }
  }

  // -------------------------------------------------
  // Check the three ways the player can hit this NPC.
  // Each path calls takeDamage with its damage value.
  // -------------------------------------------------
  private void checkPlayerHits(int npc, boolean knockback) {
    // Three sources are checked in turn, and any of them can land in the same frame: the topBar
    // sprite at hud.targetId, the shockwave square, and the player's own attack box.
    if (game.hud.targetId != -1)
      if (GameMath.collidesSpritesOffset(game.topBar, game.hud.targetId, this, npc))
        takeDamage(npc, game.gameScene.getSkillValue(0), knockback);
    // The shockwave square is shockwaveTimer pixels wide, centred at (shockX, shockY), and is
    // checked only on multiples of 6. At timer 12 it spans shockX-6 to shockX+6.
    if (game.hud.shockwaveTimer != 0 && game.hud.shockwaveTimer % 6 == 0)
      if (GameMath.rectOverlap(getX(npc) + getOffsetX(npc), getY(npc) + getOffsetY(npc), getWidth(npc),
          getHeight(npc), game.hud.shockX - game.hud.shockwaveTimer / 2, game.hud.shockY - game.hud.shockwaveTimer / 2,
          game.hud.shockwaveTimer, game.hud.shockwaveTimer))
        takeDamage(npc, game.gameScene.getSkillValue(1), knockback);
    // Both the player's attack box and this NPC's size must exceed 1x1 before the overlap test
    // runs.
    if (game.hud.getAttackWidth(0) > 1 && game.hud.getAttackHeight(0) > 1)
      if (getWidth(npc) > 1 && getHeight(npc) > 1)
        if (GameMath.collidesSpritesOffset(game.hud, 0, this, npc))
          takeDamage(npc, game.hud.getAttack(), knockback);
  }

  // -------------------------------------------------
  // Apply damage: reduce Hp and trigger death.
  // The boss slot (bossSlot) goes through onKilled,
  // others through onDeathRespawn which queues revival.
  // -------------------------------------------------
  private void takeDamage(int slotIndex, int baseDamage, boolean knockback) {
    // A slot in a hurt action ignores all damage. For the knockback types this gives a brief
    // immunity while the hurt animation plays.
    if (isNotHurt(slotIndex)) {
      if (knockback)
        setHurtDirection(slotIndex, stats[slotIndex][DIR]);
      // The player's speed is passed as the crit chance, defense is 0, and the miss threshold is
      // 5.
      int damage = rollDamage(slotIndex, baseDamage, game.hud.speed, 0, 5);
      // rollDamage returns the absolute value, so a crit reduces HP by the doubled amount.
      stats[slotIndex][HP] -= damage;
      // The hit flash is skipped on a miss, where rollDamage gives 0.
      if (damage != 0)
        game.gameScene.addParticle(getX(slotIndex) + GameCanvas.random.nextInt() % 20, getY(slotIndex) - 10
            + GameCanvas.random.nextInt() % 20, 218, 0, false, 0, 0); // hit flash particle
      if (stats[slotIndex][HP] < 0)
        stats[slotIndex][HP] = 0;
      // HP is clamped at 0 first, so this death test matches exactly when the hit emptied HP.
      if (stats[slotIndex][HP] <= 0) {
        // Determine death handler
        if (game.gameScene.bossSlot == slotIndex)
          onKilled(slotIndex);
        else
          onDeathRespawn(slotIndex);
        // Experience is half of MAX_HP, so a 70 HP enemy gives 35.
        game.hud.gainExp(stats[slotIndex][MAX_HP] / 2, true);
      }
      // The last-hit record and its timer update on every accepted hit, including misses.
      game.gameScene.lastHitSlot = (byte) (slotIndex);
      game.gameScene.lastHitTimer = 0;
    }
  }

  // -------------------------------------------------
  // Boss death handler - drops loot and reports the
  // kill for types 108, 109 and 111.
  // -------------------------------------------------
  private void onKilled(int npc) {
    // Loot drops first. Only types 108, 109 and 111 start a mission, and type 110 gets only the
    // drop and the script check.
    dropLoot(npc);
    switch (getType(npc)) {
    case 108:
      game.menuScreen.startMission(7);
      break;
    case 109:
      game.menuScreen.startMission(27);
      break;
    case 111:
      game.menuScreen.startMission(51);
      break;
    }
    // A non-negative result from countTarget selects a script pair, which is loaded and queued
    // after the player's stance is reset.
    int t = LootTables.countTarget(getType(npc));
    if (t >= 0) {
      game.hud.resetStance();
      game.menuScreen.loadScript(LootTables.getScriptName(t));
      game.menuScreen.queueScript(LootTables.getTalkScript(t));
    }
  }

  /**
   * The slot is queued at the write cursor. The timer column is not touched here;
   * updateRespawnQueue zeroes it when an entry finishes.
   */
  private void onDeathRespawn(int npc) {
    respawnQueue[respawnWrite][0] = (byte) (npc);
    // The cursor wraps at 10 without checking the reader, so more than ten pending deaths reuse
    // rows.
    respawnWrite = ++respawnWrite >= respawnQueue.length ? 0 : respawnWrite;
    // Removal hides the slot until updateRespawnQueue clears the flag and calls spawnNpc.
    setRemoved(npc, true);
    dropLoot(npc);
    int t = LootTables.countTarget(getType(npc));
    if (t >= 0) {
      game.hud.resetStance();
      game.menuScreen.loadScript(LootTables.getScriptName(t));
      game.menuScreen.queueScript(LootTables.getTalkScript(t));
    }
  }

  // -------------------------------------------------
  // Drop loot based on the type's percentage table.
  // Rolls once against the cumulative chances; with no
  // item, 30% chance of a negative-value drop.
  // -------------------------------------------------
  private void dropLoot(int npc) {
    // One roll in 0 to 99 is walked against running totals. With chances 10 and 25, rolls 0 to 9
    // give item 0, rolls 10 to 34 give item 1, and 35 or more give none.
    int roll = GameMath.abs(GameCanvas.random.nextInt() % 100), sum = 0;
    int row = game.gameScene.findEnemyRow(getType(npc)), item = -1;
    for (int i = 0; i < game.gameScene.getDropCount(row); i++) {
      sum += game.gameScene.getDropChance(row, i);
      if (roll < sum) {
        item = game.gameScene.getDropItem(row, i);
        break;
      }
    }
    // A second roll is made here. A 70 MAX_HP enemy with no item has a 30% chance to drop the
    // value -14.
    if (item == -1 && GameMath.abs(GameCanvas.random.nextInt() % 100) < 30)
      addDrop(npc, -(stats[npc][MAX_HP] * 20 / 100)); // negative value: 20% of max HP
    else if (item != -1)
      addDrop(npc, item); // item drop from table
  }

  // -------------------------------------------------
  // Place item drop on map at NPC death position.
  // -------------------------------------------------
  private void addDrop(int npc, int value) {
    // Column 0 stores the value, and columns 1 and 2 store the centre of the NPC's box.
    game.gameScene.drops[game.gameScene.nextDropSlot][0] = (short) (value);
    game.gameScene.drops[game.gameScene.nextDropSlot][1] = (short) (getX(npc) + getOffsetX(npc) + getWidth(npc)
        / 2);
    game.gameScene.drops[game.gameScene.nextDropSlot][2] = (short) (getY(npc) + getOffsetY(npc)
        + getHeight(npc) / 2);
    // The drop slot wraps to 0 after the last row, so the oldest drop is overwritten.
    game.gameScene.nextDropSlot = ++game.gameScene.nextDropSlot > (byte) (game.gameScene.drops.length - 1) ? 0
        : game.gameScene.nextDropSlot;
  }

  // -------------------------------------------------
  // Tick one respawn queue slot per call - after 20
  // ticks the NPC is shown and spawned again.
  // -------------------------------------------------
  public void updateRespawnQueue() {
    // The queue is frozen while a script is active, and no timer advances.
    if (ScriptRunner.scriptActive)
      return;
    // Each call visits one entry, so with 10 entries a pending NPC advances once every 10 calls. A
    // timer starting at 0 needs 21 visits, about 210 calls.
    if (respawnQueue[respawnRead][0] != -1) {
      respawnQueue[respawnRead][1]++;
      if (respawnQueue[respawnRead][1] > 20) {
        // The removed flag is cleared before spawnNpc so the slot is visible once its stats are
        // rebuilt.
        setRemoved(respawnQueue[respawnRead][0], false);
        spawnNpc(respawnQueue[respawnRead][0]);
        // The entry is freed so onDeathRespawn can reuse it.
        respawnQueue[respawnRead][0] = -1;
        respawnQueue[respawnRead][1] = 0;
      }
    }
    // The read cursor moves on whether or not the entry was pending.
    respawnRead = ++respawnRead >= respawnQueue.length ? 0 : respawnRead;
  }

  // -------------------------------------------------
  // False while a hurt animation (6-8) is playing.
  // -------------------------------------------------
  private boolean isNotHurt(int npc) {
    // This is the inverse of isIdleState for the hurt triple; any other action counts as not hurt.
    int action = getAction(npc);
    if (action == ACTION_HURT_UP || action == ACTION_HURT_DOWN || action == ACTION_HURT_SIDE)
      return false;
    return true;
  }

  // -------------------------------------------------
  // Play the hurt animation for the given direction
  // (0=up,1=down,2=left,3=right).
  // -------------------------------------------------
  private void setHurtDirection(int npc, int dir) {
    // takeDamage passes the current DIR, so the hurt pose keeps the direction the NPC was facing.
    stats[npc][DIR] = (short) dir;
    switch (stats[npc][DIR]) {
    case 0:
      if (getAction(npc) != ACTION_HURT_UP)
        setAction(npc, ACTION_HURT_UP, 0);
      break;
    case 1:
      if (getAction(npc) != ACTION_HURT_DOWN)
        setAction(npc, ACTION_HURT_DOWN, 0);
      break;
    case 2:
      if (getAction(npc) != ACTION_HURT_SIDE)
        setAction(npc, ACTION_HURT_SIDE, 0);
      if (!isFacingLeft(npc))
        setFacingLeft(npc, true);
      break;
    case 3:
      if (getAction(npc) != ACTION_HURT_SIDE)
        setAction(npc, ACTION_HURT_SIDE, 0);
      if (isFacingLeft(npc))
        setFacingLeft(npc, false);
      break;
    }
  }

  // -------------------------------------------------
  // Roll damage: 20% spread minus defense, at least 1.
  // A roll of 0-99 must exceed missChance to land.
  // A crit doubles the damage and is recorded negative.
  // Returns the absolute damage.
  // -------------------------------------------------
  public int rollDamage(int targetIndex, int baseDamage, int critChance, int defense, int missChance) {
    // A hit lands when the roll in 0 to 99 exceeds missChance, which is 94 of 100 rolls for 5.
    // Base 50 gives spread 10 and a roll of 41 to 59, minus defense, with a floor of 1. A crit
    // records a negative doubled value, such as -100, and returns 100.
    int damage = 0;
    if (GameMath.abs(GameCanvas.random.nextInt() % 100) > missChance) {
      int spread = baseDamage * 20 / 100;
      // A base below 5 yields spread 0, which is raised to 1 so the % below does not divide by
      // zero. r % 1 is 0, so such a hit is exactly the base.
      if (spread <= 0) spread = 1;
      int roll = baseDamage + GameCanvas.random.nextInt() % spread;
      damage = roll - defense <= 0 ? 1 : roll - defense;
      // Crit check
      if (GameMath.abs(GameCanvas.random.nextInt() % 100) < critChance) damage = -(damage << 1);
    }
    // The splat is recorded even on a miss, with value 0.
    addHitSplat(targetIndex, damage);
    return GameMath.abs(damage);
  }

  // -------------------------------------------------
  // Record damage as a floating hit-splat text on screen.
  // -------------------------------------------------
  private void addHitSplat(int slotIndex, int damage) {
    // slotIndex == -1 means the player is the target
    if (slotIndex == -1) {
      // Slot -1 centres the text on the player's box, and screen coordinates are taken by
      // subtracting the camera position.
      game.gameScene.floatingTexts[game.gameScene.floatingIndex][2] = (short) (game.hud.getX(0) + game.hud.getOffsetX(0) + game.hud.getWidth(0) / 2 - Camera.getX());
      game.gameScene.floatingTexts[game.gameScene.floatingIndex][3] = (short) (game.hud.getY(0) + game.hud.getOffsetY(0) + game.hud.getHeight(0) / 2 - Camera.getY());
    } else {
      game.gameScene.floatingTexts[game.gameScene.floatingIndex][2] = (short) (getX(slotIndex) + getOffsetX(slotIndex) + getWidth(slotIndex) / 2 - Camera.getX());
      game.gameScene.floatingTexts[game.gameScene.floatingIndex][3] = (short) (getY(slotIndex) + getOffsetY(slotIndex) + getHeight(slotIndex) / 2 - Camera.getY());
    }
    // Column 0 holds the signed damage, so a crit is stored negative, and column 4 is set to 1 for
    // the new entry.
    game.gameScene.floatingTexts[game.gameScene.floatingIndex][0] = (short) (damage);
    game.gameScene.floatingTexts[game.gameScene.floatingIndex][4] = 1;
    // The text index wraps to 0 after the last row, so the oldest floating text is overwritten.
    game.gameScene.floatingIndex = ++game.gameScene.floatingIndex > (byte) (game.gameScene.floatingTexts.length - 1) ? 0
        : game.gameScene.floatingIndex;
  }


}
