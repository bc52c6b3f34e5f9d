/*
 * Runs the player hero as two sprite entities: entity 0 is the hero (type 100) and entity 1 is a
 * follower (type 220 and up) that copies the hero's action, facing and position. Device keys are
 * mapped to logical codes 1 to 12, negative on release, and onKeyPressed turns them into movement,
 * charge and skill starts. Skills set busy flags and frame timers, which tickEffects (called from
 * update) counts down and clears; finish starts the guard-style effects once their pose ends.
 * Stats are a level-derived base plus skill bonuses. save and load write and read one byte record
 * in the same field order, sized by saveSize.
 */
import engine.core.data.table.PlayerStats;
import engine.core.sprite.LootTables;
import game.engine.Camera;
import game.engine.Sprite;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

public class HeroBag extends Sprite {

	private GameCanvas game;

	/**
	 * Logical code of the last key pressed (1 to 12); cleared to 0 only when that same code is
	 * released. finish reads it as 5 to keep the charge pose looping.
	 */
	private byte heldKey = 0;

	/**
	 * Stances 2 and 3 share the same side animations and differ only in the flip set by
	 * setFacingLeft.
	 */
	public byte stance = 0; // 0=up, 1=down, 2=left, 3=right

	/**
	 * While any of the attack, special, rush or guard flags is true, onKeyPressed ignores all
	 * input; takeHit also ignores damage while any flag, spinBusy included, is true.
	 */
	boolean attackBusy = false; // set true while ability is active
	boolean specialBusy = false; // set true while ability is active
	boolean rushBusy = false; // set true while ability is active
	boolean spinBusy = false; // set true while ability is active
	boolean guardBusy = false; // first guard-style skill active
	boolean guardAltBusy = false; // second guard-style skill active
	boolean guardThirdBusy = false; // third guard-style skill active

	/**
	 * Particle id returned by addParticle when skill one fires; update resets it to -1 once
	 * game.topBar reports that particle removed.
	 */
	public byte targetId = 0;
	/**
	 * 0 means no ring. Skill two's release sets it to 1, and tickEffects adds 5 per frame until it
	 * passes the longer screen side; on a 240x320 screen it reaches 321 after 64 frames and drops
	 * to 0.
	 */
	public short shockwaveTimer = 0;
	public short shockX = 0, shockY = 0;
	/**
	 * Frames left for skill four, set to getSkillValue(3) * 15.
	 */
	private short spinTimer = 0;
	private short guardTimer = 0;
	private short guardAltTimer = 0;
	private short guardThirdTimer = 0;
	/**
	 * Id of the spin particle; tickEffects creates a new one whenever that slot no longer holds
	 * type 216.
	 */
	private short spinEffectId = 0;
	/**
	 * Tile sets passed to Placement.refresh: solidTiles while formMode is 0, solidTilesAlt while
	 * it is 1.
	 */
	private int solidTiles[]={1,3,2};
	private int solidTilesAlt[]={1,2};
	/**
	 * Tile ids that paintEntity probes 20 pixels in front of the hero.
	 */
	private int iconTiles[]={3};
	/**
	 * Set to 1 when the third guard skill starts; only reset() sets it back to 0. While it is 1,
	 * paintEntity draws nothing and update skips the chasing slowdown.
	 */
	private byte formMode=0;
	/**
	 * When true and formMode is 0, update shrinks the hero's velocity and paintEntity always draws
	 * the icon frame.
	 */
	public boolean chasing = false;

	public byte[] statusFlags = { 0, 0, 0, 0 };

	/**
	 * Chooses the follower's type as 220 + (spriteLevel - 1); 0 makes the follower hold action 12.
	 */
	public byte spriteLevel = 1;
	public byte level = 1;
	public short hp = 0;
	public short hpCap = 0;
	public short energy = 0;
	public short energyCap = 0;
	public short attackPower = 0;
	public short defensePower = 0;
	public short speed = 0;
	public short magicDefense = 0;
	public int expCurrent = 0;
	public int expNext = 0;

	public byte[] equipA = new byte[2];
	public byte[] equipB = new byte[4];
	public byte weaponId = -1;
	public byte[] items = new byte[8];
	/**
	 * Frames left per skill, counted down by one on each hero update.
	 */
	public short[] skillCooldowns = new short[4];
	/**
	 * Thresholds on a 0 to 100 scale; at or below them useRecoveryItems uses the item in
	 * controller slot 4 (hp) or 5 (energy).
	 */
	public byte hpThreshold = 0;
	public byte mpThreshold = 0;
	/**
	 * A level of 0 blocks the matching guard skill; skillLevels[2] == 0 also hides the icon in
	 * paintEntity.
	 */
	public byte[] skillLevels = new byte[3];

	public byte rank = 0;
	/**
	 * Which guard skill finish starts when the skill pose ends; set by useGuard, useGuardAlt or
	 * useGuardThird.
	 */
	private byte skillIndex=0;
	/**
	 * update returns at once for the hero while this is 1, which also skips tick.
	 */
	public byte actionState = 0;
	public byte lastAction = -1;
	public boolean clampToBounds = false;

	/**
	 * Coordinates read by load; load itself places both entities at 0,0.
	 */
	public int savedX = 0;
	public int savedY = 0;

	/**
	 * Time of the last press; tickEffects keeps the charge pose until 400 ms after it.
	 */
	private long lastKeyMillis = 0;
	boolean fireKeyHeld = false;

	public HeroBag(GameCanvas g) {
		super(true);
		game = g;
		this.setLayer(2, (byte) 3);
	}

	/**
	 * Clears movement, skill and effect state but keeps stats, level, equipment and items.
	 * targetId and actionState become -1.
	 */
	public void reset() {
		heldKey = 0;
		stance = 0;
		attackBusy = false;
		specialBusy = false;
		rushBusy = false;
		spinBusy = false;
		guardBusy = false;
		guardAltBusy = false;
		guardThirdBusy = false;
		spinTimer = 0;
		guardTimer = 0;
		guardAltTimer = 0;
		guardThirdTimer = 0;
		formMode=0;
		chasing=false;
		targetId = -1;
		shockwaveTimer = 0;
		shockX = 0;
		shockY = 0;
		for (int i = 0; i < statusFlags.length; i++)
			statusFlags[i] = 0;
		lastAction = -1;
		savedX = 0;
		savedY = 0;
		actionState = -1;
		clampToBounds = false;
	}

	public void onEnter() {

	}

	/**
	 * Creates the hero (type 100) and the follower (type 220, action 12) at 150,150, clears every
	 * slot array and gold, and derives level-1 stats.
	 */
	public void resetForNewGame() {
		setEntity(0, 150, 150, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
				(byte) 0, (short)-1);
		setEntity(1, 150, 150, (short) 220, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
				(byte) 12, (short)-1);
		for (int i = 0; i < equipA.length; i++)
			equipA[i] = -1;
		for (int i = 0; i < equipB.length; i++)
			equipB[i] = -1;
		for (int i = 0; i < skillLevels.length; i++)
			skillLevels[i] = 0;
		for (int i = 0; i < items.length; i++)
			items[i] = 0;
		for (int i = 0; i < skillCooldowns.length; i++)
			skillCooldowns[i] = 0;
		level = 1;
		PlayerStats.gold = 0;
		stance = 0;
		// Base plus skill bonus; at level 1 the cap is 130 + 13 = 143 plus getSkillValue(4), and
		// hp starts full.
		hpCap = hp = (short) (levelHp(level) + game.gameScene.getSkillValue(4));
		energyCap = energy = (short) (levelEnergy(level) + game.gameScene.getSkillValue(5));
		attackPower = (short) (levelAttack(level));
		defensePower = (short) (levelDefense(level) + game.gameScene.getSkillValue(6));
		speed = (short) (levelSpeed(level));
		magicDefense = (short) (levelMagicDefense(level) + game.gameScene.getSkillValue(7));
		// expForLevel(1) = 6^3 - 1^3 = 215.
		expNext = expForLevel(level);
		expCurrent = 0;
		weaponId = -1;
		hpThreshold = 0;
		mpThreshold = 0;
		spriteLevel = 1;
		attackBusy = false;
		specialBusy = false;
		rushBusy = false;
		spinBusy = false;
		guardBusy = false;
		guardAltBusy = false;
		guardThirdBusy = false;
		actionState = -1;
	}

	/**
	 * With the shown array lengths this is 36 + 2 + 4 + 1 + 8 + 2 + 3 + 5 = 61 bytes plus
	 * talkStates.length.
	 */
	public int saveSize() {
		// must match the bytes written by save()
		return 36 // mapId(1)+doorFlag(1)+x(4)+y(4)+spriteLevel(1)+level(1)+8 stats(16)+exp(4)+expNext(4)
				+ equipA.length
				+ equipB.length
				+ 1 // weaponId
				+ items.length
				+ 1 + 1 // hpThreshold + mpThreshold
				+ skillLevels.length
				+ 4 + 1 // counter(4) + rank(1)
				+ game.gameScene.talkStates.length;
	}

	/**
	 * Saves loot tables, items, equipment and the task guide in their own stores first, then
	 * builds the hero record. A failure in LootTables.save is printed and saving goes on; the
	 * method returns true either way.
	 */
	public boolean save() {
		try {

			LootTables.save(0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		game.gameScene.controller.saveItems(0);
		game.gameScene.controller.saveEquipment(0);
		game.gameScene.taskGuide.save("xy");
		ItemManager.clear(); // prepare save buffer
		ItemManager.begin(saveSize()); // size: total data length
		// order must match load()
		ItemManager.writeByte(InventoryPanel.mapId); // 1 byte: map id
		ItemManager.writeByte(InventoryPanel.mapFlag); // 1 byte: door flag
		ItemManager.writeInt(getX(0)); // 4 bytes: x
		ItemManager.writeInt(getY(0)); // 4 bytes: y
		ItemManager.writeByte(spriteLevel); // 1 byte
		ItemManager.writeByte(level); // 1 byte: char level
		ItemManager.writeShort(hp); // 2 bytes: hp
		ItemManager.writeShort(hpCap); // 2 bytes: max hp
		ItemManager.writeShort(energy); // 2 bytes: energy
		ItemManager.writeShort(energyCap); // 2 bytes: max energy
		ItemManager.writeShort(attackPower); // 2 bytes: attack
		ItemManager.writeShort(defensePower); // 2 bytes: defense
		ItemManager.writeShort(speed); // 2 bytes: speed
		ItemManager.writeShort(magicDefense); // 2 bytes: magic defense
		ItemManager.writeInt(expCurrent); // 4 bytes: cur exp
		ItemManager.writeInt(expNext); // 4 bytes: exp needed for the next level

	
		// After the fixed 36-byte header come the variable parts, in the order load reads them.
		for (int i = 0; i < equipA.length; i++)
			ItemManager.writeByte(equipA[i]);
		for (int i = 0; i < equipB.length; i++)
			ItemManager.writeByte(equipB[i]);
		ItemManager.writeByte(weaponId);
		for (int i = 0; i < items.length; i++)
			ItemManager.writeByte(items[i]);
		ItemManager.writeByte(hpThreshold);
		ItemManager.writeByte(mpThreshold);
		for (int i = 0; i < skillLevels.length; i++)
			ItemManager.writeByte(skillLevels[i]);
		// Gold is stored as 4 bytes, followed by rank and one byte per talk state.
		ItemManager.writeInt(PlayerStats.gold);
		ItemManager.writeByte(rank);
		for (int i = 0; i < game.gameScene.talkStates.length; i++)
			ItemManager.writeByte(game.gameScene.talkStates[i]);
		ItemManager.saveRecord(ItemManager.getBuffer(), 1); // store the buffer in slot 1
		ItemManager.clear();
		return true;
	}

	/**
	 * Restores the other stores first, catching and printing a RecordStoreException from the
	 * controller. A first byte of -1 in slot 1 means no save exists, and the method returns false
	 * before touching the entities.
	 */
	public boolean load() {
		LootTables.load(0);
		try {
			game.gameScene.controller.loadItems(0);
			game.gameScene.controller.loadEquipment(0);

		} catch (RecordStoreException e1) {
			System.out.println("LoadGame iHeroBag:" + e1);
		}
		game.gameScene.taskGuide.load("xy");
		byte[] saveData = ItemManager.readRecord(1, 1);
		if (saveData[0]==-1) {
			System.out.println("存档为空");
			return false;
		}
		// Both entities are created again at 0,0 before the fields are filled; the saved position
		// goes into savedX and savedY.
		setEntity(0, 0, 0, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short)-1);
		setEntity(1, 0, 0, (short) 220, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 12, (short)-1);
		// Read cursor; each field consumes its bytes in the same order save() wrote them, so any
		// change to one side must be made on both.
		int p = 0;
		saveData = ItemManager.readRecord(1, saveSize());
		InventoryPanel.mapId = saveData[p++];
		InventoryPanel.mapFlag=saveData[p++];
		// Four bytes are joined by ItemManager.toInt, matching the writeInt calls in save().
		savedX = ItemManager.toInt(saveData[p++], saveData[p++], saveData[p++], saveData[p++]);
		savedY = ItemManager.toInt(saveData[p++], saveData[p++], saveData[p++], saveData[p++]);
		spriteLevel = saveData[p++];
		level = saveData[p++];
		hp = ItemManager.toShort(saveData[p++], saveData[p++]);
		hpCap = ItemManager.toShort(saveData[p++], saveData[p++]);
		energy = ItemManager.toShort(saveData[p++], saveData[p++]);
		energyCap = ItemManager.toShort(saveData[p++], saveData[p++]);
		attackPower = ItemManager.toShort(saveData[p++], saveData[p++]);
		defensePower = ItemManager.toShort(saveData[p++], saveData[p++]);
		speed = ItemManager.toShort(saveData[p++], saveData[p++]);
		magicDefense = ItemManager.toShort(saveData[p++], saveData[p++]);
		expCurrent = ItemManager.toInt(saveData[p++], saveData[p++], saveData[p++], saveData[p++]);
		expNext = ItemManager.toInt(saveData[p++], saveData[p++], saveData[p++], saveData[p++]);
		int i;
		for (i = 0; i < equipA.length; i++)
			equipA[i] = saveData[p++];
		for ( i = 0; i < equipB.length; i++)
			equipB[i] = saveData[p++];
		weaponId = saveData[p++];
		for (  i = 0; i < items.length; i++)
			items[i] = saveData[p++];
		hpThreshold = saveData[p++];
		mpThreshold = saveData[p++];
		for (  i = 0; i < skillLevels.length; i++)
			skillLevels[i] = saveData[p++];
		// Moves p past the four gold bytes so that rank and talkStates are read from the right
		// offsets.
		ItemManager.toInt(saveData[p++], saveData[p++], saveData[p++], saveData[p++]);
		rank = saveData[p++];
		// Uses the current talkStates length, which must equal its length at save time because
		// saveSize sizes the record the same way.
		for (i = 0; i < game.gameScene.talkStates.length; i++)
			game.gameScene.talkStates[i] = saveData[p++];
		return true;
	}

	/**
	 * Base hp per level; level 5 gives 130 + 65 = 195.
	 */
	private int levelHp(int lv) {
		return 130 + lv * 13;
	}

	private int levelEnergy(int lv) {
		return 100 + lv * 6;
	}

	private int levelAttack(int lv) {
		return 10 + lv * 8;
	}

	private int levelDefense(int lv) {
		return 5 + lv * 3;
	}

	/**
	 * Speed and magic defense have a fixed base of 5, so leveling removes 5 and adds 5 and leaves
	 * them unchanged.
	 */
	private int levelSpeed(int lv) {
		return 5;
	}

	private int levelMagicDefense(int lv) {
		return 5;
	}

	/**
	 * Experience to the next level is (lv + 5)^3 - lv^3; level 1 needs 215, level 2 needs 343 - 8
	 * = 335, and level 3 needs 512 - 27 = 485.
	 */
	private int expForLevel(int lv) {
		return (lv + 5) * (lv + 5) * (lv + 5) - lv * lv * lv;
	}

	/**
	 * Doubles the gain when itemFlags[1] is 1 and allowBoost is true. Levels up at most once per
	 * call: it subtracts the old level's base from each stat and adds the new one, so skill
	 * bonuses stay, then refills hp and energy. The excess is passed back in with allowBoost
	 * false, so it is not doubled again and shows no particle. Example: at level 1 with 200 of
	 * 215, gaining 40 gives 240; the hero reaches level 2 (hp cap +13, energy +6, attack +8,
	 * defense +3), expNext becomes 335, and the 25 left over becomes the new expCurrent.
	 */
	public void gainExp(int amount, boolean allowBoost) {
		if (game.gameScene.itemFlags[1] == 1 && allowBoost)
			amount <<= 1;
		expCurrent += amount;
		if (expCurrent >= expNext) {
			hpCap -= levelHp(level);
			energyCap -= levelEnergy(level);
			attackPower -= levelAttack(level);
			defensePower -= levelDefense(level);
			speed -= levelSpeed(level);
			magicDefense -= levelMagicDefense(level);
			level++;
			hpCap += levelHp(level);
			energyCap += levelEnergy(level);
			attackPower += levelAttack(level);
			defensePower += levelDefense(level);
			speed += levelSpeed(level);
			magicDefense += levelMagicDefense(level);
			int overflow = expCurrent - expNext;
			expCurrent = 0;
			expNext = expForLevel(level);
			hp = hpCap;
			energy = energyCap;
			if (allowBoost)
				game.gameScene.addParticle(getX(0), getY(0), 228, 0, false, 0, 0);
			if (overflow > 0)
				gainExp(overflow, false);
		}
	}

	/**
	 * Runs every hero frame, so an item is used again on each frame the scaled value stays at or
	 * below its threshold. A slot value of -1 means no item is assigned.
	 */
	private void useRecoveryItems() {
		int hpPct = GameMath.scaleValue(hp,hpCap,100);
		int mpPct = GameMath.scaleValue(energy,energyCap,100);
		int hpItem = game.gameScene.controller.getSlotItem(4);
		int mpItem = game.gameScene.controller.getSlotItem(5);
		if (hpPct <= hpThreshold && hpItem != -1) {
			game.gameScene.refillFromItem(hpItem);
		}
		if (mpPct <= mpThreshold && mpItem != -1) {
			game.gameScene.refillFromItem(mpItem);
		}
	}

	// Per-frame update: movement, cooldowns, triggers and map exits
	public void update(int id) {
		// Type 100 is the hero; any other type is treated as the follower. Both reach tick(id) at
		// the end unless a branch returns early.
		switch (getType(id)) {
		case 100:
if (actionState == 1) return;
			tickEffects(id);
			// Halves the velocity toward zero but keeps at least 1 in its sign, so vx 5 becomes 2,
			// then 1, and stays 1; vx -3 becomes -1.
			if (chasing&&formMode==0){
				byte dx = (byte) (getVelocityX(id)/2);
				byte dy = (byte) (getVelocityY(id)/2);
				if (dx == 0 && getVelocityX(id) != 0) dx = (byte) (getVelocityX(id) > 0?1:-1);
				if (dy == 0 && getVelocityY(id) != 0) dy = (byte) (getVelocityY(id) > 0?1:-1);
				setVelocity(id, dx,dy );
			}
			if (formMode==0) Placement.refresh(this, id, clampToBounds,solidTiles);
				else Placement.refresh(this, id, clampToBounds,solidTilesAlt);
			
			// Cooldowns count down by one frame at a time and stop at 0.
			for (int i = 0; i < skillCooldowns.length; i++) {
				if (skillCooldowns[i] != 0)
					skillCooldowns[i]--;
			}
			// Forget the projectile id once its particle is gone.
			if (targetId != -1 && game.topBar.isRemoved(targetId))
				targetId = -1;
			// Energy regenerates by 1 every 15 ticks of InventoryPanel.blinkTick, up to energyCap.
			if (InventoryPanel.blinkTick % 15 == 0)
				energy = (energy < energyCap ? ++energy : energy);
			// On maps 19 and 21 to 25, a particle is added 15 pixels above the hero every 10
			// ticks, with its flip opposite to the hero's facing.
			if ((InventoryPanel.mapId >= 21 && InventoryPanel.mapId <= 25) || InventoryPanel.mapId == 19) {
				if (InventoryPanel.blinkTick % 10 == 0) {
					game.gameScene.addParticle(getX(0), getY(0) - 15, 10, 0, !isFacingLeft(0),
							1, 0);
				}
			}
			useRecoveryItems();
			// Map triggers are checked only while moving, using the hero's cell (pixel coordinate
			// divided by cellSize); a match returns the hero to idle and queues that trigger's
			// script.
			if (getVelocityX(id) != 0 || getVelocityY(id) != 0) {
				int detected = LootTables.findTrigger(InventoryPanel.mapId, InventoryPanel.mapFlag, getX(id) / GameCanvas.cellSize,
						getY(id) / GameCanvas.cellSize);
				if (detected >= 0) {

					resetStance();
					game.menuScreen.loadScript(LootTables.getScriptName(detected));
					game.menuScreen.queueScript(LootTables.getTriggerScript( detected));
				}
			}
			// busy value 3 skips exit checks; markDead sets it to 5.
			if (InventoryPanel.busy == 3)
				break;
			if (getVelocityX(0) == 0 && getVelocityY(0) == 0)
				break;
			// exit info: [0] target map, [1] entry point, [2] exit id
			short[] exit = Camera.findExit(
					getX(0), getY(0));
			if (exit[0] != -1) {
				// Exit (3, 0, 1) is blocked while itemFlags[2] is 0: state (0, 4) is set,
				// game.hud's entity 0 is placed 30 pixels below the hero, and the method returns
				// without tick.
				if (exit[0] == 3 && exit[1] == 0 && exit[2] == 1) {
					if (game.gameScene.itemFlags[2] == 0) {
						game.hud.resetStance();
						game.gameScene.setState(0, 4);
						game.hud.setPosition(0, getX(0), getY(0) + 30);
						return;
					}
				}
				// When showLockDialog returns true the transition is cancelled and the frame ends
				// without tick.
				if (game.gameScene.showLockDialog(exit[2])) {
					game.hud.resetStance();
					return;
				}
				// Records the exit, sets the target map and entry point, and loads the next
				// screen.
				game.gameScene.taskGuide.recordExit(exit[2], exit[0], exit[1]);
				resetStance();
				InventoryPanel.mapId = (byte) exit[0];
				InventoryPanel.doorId = (byte) exit[1];
				game.gameScene.enterNextScreen();
			}
			break;
		default:
			// Follower sprite mirrors the state and position of entity 0
			if (spriteLevel == 0) {
				setAction(id, 12, 0);
			} else if (spriteLevel != 0) {
				// A wrong type rebuilds the follower, e.g. spriteLevel 3 gives type 222. Hero
				// actions below 12 are copied only when they differ; any hero action of 12 or
				// higher becomes 12 on the follower.
				if (getType(id) != 220 + (spriteLevel - 1)) {
					resetEntity(id, true);
					setEntity(id, 0, 0, (short) (220 + (spriteLevel - 1)), (byte) 0,
							(byte) 0, false, "", (byte) 0, (byte) 0, (byte) 12, (short)-1);
				} else if (getAction(0) < 12 && getAction(0) != getAction(id)) {
					setAction(id, getAction(0), 0);
				} else if (getAction(0) >= 12) {
					setAction(id, 12, 0);
				}
				// Facing and position are copied from entity 0 on every frame.
				setFacingLeft(id, isFacingLeft(0));
				setPosition(id, getX(0), getY(0));
			}
			break;
		}
		tick(id);
	}

	/**
	 * For the hero, decides what follows the current action: charge actions 9 to 11 loop or return
	 * to idle, skill poses 19 to 21 start the guard effect chosen by skillIndex, and all other
	 * actions are left alone.
	 */
	public void finish(int id) {
		short type = getType(id);
		int anim = getAction(id);
		switch (type) {
		case 100:
			if (anim != 9 && anim != 10 && anim != 11) {
				// guard-style skills start once their pose has finished
				if (anim != 19 && anim != 20 && anim != 21)
					break;
				// Each guard effect starts only if its flag is clear, then sets a frame timer (50,
				// 80 or 50) that tickEffects counts down.
				if (skillIndex == 0 && !guardBusy) {
					game.gameScene.addParticle(0, 0, 107, 6, false, 0, 0);
					game.gameScene.addParticle(0, 0, 107, 6, false, 1, 0);
					game.gameScene.addParticle(0, 0, 107, 6, false, 2, 0);
					game.gameScene.addParticle(0, 0, 107, 6, false, 3, 0);
					guardBusy = true;
					guardTimer = 50;
					break;
				}
				if (skillIndex == 1 && !guardAltBusy) {
					// The id of the first particle is passed as a parameter to the two type-207
					// particles.
					int effectId = game.gameScene.addParticle(Camera.getX(),
							Camera.getY() + GameCanvas.screenHeight / 2 + 25, 206, 0, false, 0, 0);
					game.gameScene.addParticle(0, 0, 207, 0, false, effectId, 0);
					game.gameScene.addParticle(0, 0, 207, 1, false, effectId, 0);
					guardAltBusy = true;
					guardAltTimer = 80;
					break;
				}
				if (skillIndex == 2 && !guardThirdBusy) {
					game.gameScene.addParticle(Camera.getX() + GameCanvas.screenWidth / 2,
							Camera.getY() + GameCanvas.screenHeight / 2, 100, 1, false, 0, 0);
					game.gameScene.addParticle(Camera.getX() + GameCanvas.screenWidth / 2 - 30,
							Camera.getY() + GameCanvas.screenHeight / 2, 109, 13, false, 0, 0);
					game.gameScene.addParticle(Camera.getX() + GameCanvas.screenWidth / 2 + 30,
							Camera.getY() + GameCanvas.screenHeight / 2, 109, 13, true, 0, 0);
					guardThirdBusy = true;
					guardThirdTimer = 50;
					// This switches Placement.refresh to solidTilesAlt and hides the hero's icon
					// until reset().
					formMode = 1;
				}
				break;
			}
			// charge pose finished: keep it while the fire key is held
			if (heldKey == 5) {
				// Restarts the same charge action while fire (code 5) is still the held key.
				setAction(0, anim, 0);
				break;
			}
			resetStance();
			break;
		default:
			break;
		}
	}

	/**
	 * During the rush actions 15, 17 and 18 the attack value comes from getSkillValue(2) instead
	 * of attackPower.
	 */
	public int getAttack() {
		if (getAction(0) == 15 || getAction(0) == 17 || getAction(0) == 18)
			return game.gameScene.getSkillValue(2);
		return attackPower;
	}

	/**
	 * Damage is ignored while any skill flag is set or while actions 6 to 8 play; setMoveStance
	 * starts those actions on each hit, so later hits are ignored until it ends.
	 */
	public void takeHit(int dmg) {
		if (attackBusy || specialBusy || rushBusy || guardBusy||guardAltBusy||guardThirdBusy || spinBusy) return;
		int action = getAction(0);
		if (action == 6 || action == 7 || action == 8) {
			return;
		}
		setMoveStance();
		int actualDmg = game.panelBar.rollDamage(-1, dmg, 5, defensePower, magicDefense);
		hp -= actualDmg;
		if (hp < 0)
			hp = 0;
		if (actualDmg != 0) {
			// nextInt() % 20 can be negative, so the particle lands within -19 to 19 pixels of the
			// point.
			game.gameScene.addParticle(getX(0) + GameCanvas.random.nextInt() % 20, getY(0) - 10 + GameCanvas.random.nextInt() % 20,
					219, 0, false, 0, 0);
		}
		// markDead only sets InventoryPanel.busy to 5.
		if (hp <= 0) {
			markDead();
		}
	}

	private void markDead() {
		InventoryPanel.busy = 5;
	}

	/**
	 * Called once per hero frame before movement; handles leaving the charge pose, skill release
	 * frames and every skill timer.
	 */
	private void tickEffects(int id) {
		int action = getAction(id);
		int frame = getFrame(id);

		if (action == 9 || action == 10 || action == 11) {
			// Leave the charge pose once the key is released
			if (!fireKeyHeld && System.currentTimeMillis() - lastKeyMillis > 400) {
				resetStance();
				fireKeyHeld = false;
			}
		} else if (fireKeyHeld)
			fireKeyHeld = false;

		// Expand the shockwave ring until it leaves the screen
		if (shockwaveTimer > 0) {
			shockwaveTimer += 5;
			int longSide = GameCanvas.screenWidth >= GameCanvas.screenHeight 	? GameCanvas.screenWidth: GameCanvas.screenHeight;
			if (shockwaveTimer > longSide)
				shockwaveTimer = 0;
		}

		// Attack/burst release frame — fire the projectile
		if (action == 12 || action == 13 || action == 14) {
			// Frames 87, 97 and 107 are the release frames of actions 12, 13 and 14. attackBusy is
			// checked first, so skill one fires before skill two if both are pending.
			if (frame == 87 || frame == 97 || frame == 107) {
				if (attackBusy) {
					attackBusy = false;
					targetId = (byte) game.gameScene.addParticle(getX(id), getY(id), 215, stance,
							false, 0, 0);
					game.startShake(1);
				} else if (specialBusy) {
					specialBusy = false;
					// Eight particles, params 4 to 11, placed at 50 and 25 pixel offsets around
					// the hero, then a strong shake and a shockwave centered on the hero.
					game.gameScene.addParticle(getX(id), getY(id) - 50, 215, 4, false, 0,
							0);
					game.gameScene.addParticle(getX(id) + 25, getY(id) - 25, 215, 5, false,
							0, 0);
					game.gameScene.addParticle(getX(id) + 50, getY(id), 215, 6, false, 0,
							0);
					game.gameScene.addParticle(getX(id) + 25, getY(id) + 25, 215, 7, false,
							0, 0);
					game.gameScene.addParticle(getX(id), getY(id) + 50, 215, 8, false, 0,
							0);
					game.gameScene.addParticle(getX(id) - 25, getY(id) + 25, 215, 9, false,
							0, 0);
					game.gameScene.addParticle(getX(id) - 50, getY(id), 215, 10, false, 0,
							0);
					game.gameScene.addParticle(getX(id) - 25, getY(id) - 25, 215, 11, false,
							0, 0);
					game.startShake(10);
					shockwaveTimer = 1;
					shockX = (short) getX(id);
					shockY = (short) getY(id);
				}
			}
		}

		// Rush animation end — return to idle stance
		else if ((action == 15 || action == 17 || action == 18)
				&& getAttackWidth(id) == 1 && getAttackHeight(id) == 1) {
			// The rush ends once the hero's attack box is 1 by 1.
			rushBusy = false;
			resetStance();
		}

		// Spin effect timer
		if (spinBusy) {
			// The spin particle is re-created whenever its slot holds another type, so the effect
			// lasts the full timer.
			spinTimer--;
			if (game.topBar.getType(spinEffectId) != 216) {
				spinEffectId = (short) game.gameScene.addParticle(getX(0), getY(0), 216, 0,
						false, 0, 0);
			}
			if (spinTimer <= 0) {
				spinTimer = 0;
				spinBusy = false;
			}
		}

		// First guard-style skill timer
		if (guardBusy) {
			// Each guard timer clears its flag, turns off game.gameScene.blackout and returns the
			// hero to idle when it reaches 0.
			guardTimer--;
			if (guardTimer <= 0) {
				guardTimer = 0;
				guardBusy = false;
				game.gameScene.blackout = false;
				resetStance();
			}
		}

		// Second guard-style skill timer
		if (guardAltBusy) {
			guardAltTimer--;
			if (guardAltTimer <= 0) {
				guardAltTimer = 0;
				guardAltBusy = false;
				game.gameScene.blackout = false;
				resetStance();
			}
		}

		// Third guard-style skill timer
		if (guardThirdBusy) {
			guardThirdTimer--;
			if (guardThirdTimer <= 0) {
				guardThirdTimer = 0;
				guardThirdBusy = false;
				game.gameScene.blackout = false;
				resetStance();
			}
		}
	}

	/**
	 * Positive codes are presses and negative codes are releases. Input is dropped while attack,
	 * special, rush or guard flags are set, but not during a spin. A release acts only if it
	 * matches heldKey. Directions start walk actions 3, 4 or 5 on both entities, and releases
	 * return them to idle 0, 1 or 2.
	 */
	public void onKeyPressed(int key) {
		if (attackBusy || specialBusy || rushBusy 
				|| guardBusy||guardAltBusy||guardThirdBusy)
			return;
		switch (GameMath.abs(key)) {
		case 1:
			if (key > 0) {
				heldKey = (byte) key;
				setAction(0, 3, 0);
				setAction(1, 3, 0);
				setFacingLeft(0, false);
				stance = 0;
			} else if (heldKey == GameMath.abs(key)) {
				heldKey = 0;
				setAction(0, 0, 0);
				setAction(1, 0, 0);
			}
			break;
		case 2:
			if (key > 0) {
				heldKey = (byte) key;
				setAction(0, 4, 0);
				setAction(1, 4, 0);
				setFacingLeft(0, false);
				stance = 1;
			} else if (heldKey == GameMath.abs(key)) {
				heldKey = 0;
				setAction(0, 1, 0);
				setAction(1, 1, 0);
			}
			break;
		case 3:
			if (key > 0) {
				heldKey = (byte) key;
				setAction(0, 5, 0);
				setAction(1, 5, 0);
				setFacingLeft(0, true);
				stance = 2;
			} else if (heldKey == GameMath.abs(key)) {
				heldKey = 0;
				setAction(0, 2, 0);
				setAction(1, 2, 0);
			}
			break;
		case 4:
			if (key > 0) {
				heldKey = (byte) key;
				setAction(0, 5, 0);
				setAction(1, 5, 0);
				setFacingLeft(0, false);
				stance = 3;
			} else if (heldKey == GameMath.abs(key)) {
				heldKey = 0;
				setAction(0, 2, 0);
				setAction(1, 2, 0);
			}
			break;
		case 5:
			if (key > 0) {
				heldKey = (byte) key;
				setChargeStance();
				fireKeyHeld = true;
			} else if (heldKey == GameMath.abs(key)) {
				heldKey = 0;
				fireKeyHeld = false;
			}
			break;
		case 6:
			if (key > 0) {
				heldKey = (byte) key;
				useGuardAlt();
			}
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			if (key > 0) {
				heldKey = (byte) key;
				// Keys 7 to 10 use hud slots 0 to 3. Values of 100 and up name controller item
				// slot value - 100 (102 is slot 2), and the hud slot is cleared to -1 once that
				// item runs out; values 0 to 3 start skills one to four.
				int slotIdx = key - 7;
				if (game.hud.equipB[slotIdx] >= 100) {
					int itemIdx = game.hud.equipB[slotIdx] - 100;
					game.gameScene.refillFromItem(game.gameScene.controller.getSlotItem(itemIdx));
					if (game.gameScene.controller.getSlotItem(itemIdx) == -1)
						game.hud.equipB[slotIdx] = -1;
				} else if (game.hud.equipB[slotIdx] != -1) {
					if (game.hud.equipB[slotIdx] == 0) {
						useSkillOne();
					} else if (game.hud.equipB[slotIdx] == 1) {
						useSkillTwo();
					} else if (game.hud.equipB[slotIdx] == 2) {
						useSkillThree();
					} else if (game.hud.equipB[slotIdx] == 3) {
						useSkillFour();
					}
				}
			}
			break;
		case 11:
			if (key > 0) {
				heldKey = (byte) key;
				useGuard();
			}
			break;
		case 12:
			if (key > 0) {
				heldKey = (byte) key;
				useGuardThird();
			}
			break;
		default:
			return;
		}
		// Unknown codes return early, and releases never refresh the press timestamp.
		if (key > 0) {
			lastKeyMillis = System.currentTimeMillis();
		}
	}

	/**
	 * The action is set only when it differs, so repeated presses do not restart the charge
	 * animation.
	 */
	private void setChargeStance() {
		switch (stance) {
		case 0:
			if (getAction(0) != 9)
				setAction(0, 9, 0);
			if (getAction(1) != 9)
				setAction(1, 9, 0);
			break;
		case 1:
			if (getAction(0) != 10)
				setAction(0, 10, 0);
			if (getAction(1) != 10)
				setAction(1, 10, 0);
			break;
		case 2:
		case 3:
			if (getAction(0) != 11)
				setAction(0, 11, 0);
			if (getAction(1) != 11)
				setAction(1, 11, 0);
			break;
		}
	}

	/**
	 * Idle action for the stance on both entities: 0 up, 1 down, 2 for either side.
	 */
	public void resetStance() {
		switch (stance) {
		case 0:
			setAction(0, 0, 0);
			setAction(1, 0, 0);
			break;
		case 1:
			setAction(0, 1, 0);
			setAction(1, 1, 0);
			break;
		case 2:
		case 3:
			setAction(0, 2, 0);
			setAction(1, 2, 0);
			break;
		}
	}

	/**
	 * Actions 6 to 8 on both entities; takeHit ignores damage while they play.
	 */
	public void setMoveStance() {
		switch (stance) {
		case 0:
			setAction(0, 6, 0);
			setAction(1, 6, 0);
			break;
		case 1:
			setAction(0, 7, 0);
			setAction(1, 7, 0);
			break;
		case 2:
		case 3:
			setAction(0, 8, 0);
			setAction(1, 8, 0);
			break;
		}
	}

	/**
	 * Sets the pose on the hero only; finish starts the guard effect when this pose ends.
	 */
	public void setSkillStance() {
		switch (stance) {
		case 0:
			setAction(0, 19, 0);
			break;
		case 1:
			setAction(0, 20, 0);
			break;
		case 2:
		case 3:
			setAction(0, 21, 0);
			break;
		}
	}

	/**
	 * The low-energy message also shows when the skill would be refused for another reason. The
	 * cooldown is in frames, getSkillCooldown(0) * 15, so 4 gives 60. The hero enters action 12,
	 * 13 or 14, and tickEffects fires the projectile on the release frame.
	 */
	public void useSkillOne() {
		if (energy < game.gameScene.getSkillEnergyCost(0)) {
			game.gameScene.showMessage(4, 0);
		}
		if (attackBusy || energy < game.gameScene.getSkillEnergyCost(0) || skillCooldowns[0] != 0)
			return;
		energy -= game.gameScene.getSkillEnergyCost(0);
		skillCooldowns[0] = (short) (game.gameScene.getSkillCooldown(0) * 15);
		resetStance();
		switch (stance) {
		case 0:
			setAction(0, 12, 0);
			break;
		case 1:
			setAction(0, 13, 0);
			break;
		case 2:
		case 3:
			setAction(0, 14, 0);
			break;
		}
		attackBusy = true;
		game.gameScene.addParticle(getX(0), getY(0), 217, 0, false, 0, 0);
	}

	/**
	 * Uses the same release actions as skill one, but specialBusy makes tickEffects fire the
	 * eight-way burst.
	 */
	public void useSkillTwo() {
		if (energy < game.gameScene.getSkillEnergyCost(1)) {
			game.gameScene.showMessage(4, 0);
		}
		if (specialBusy || energy < game.gameScene.getSkillEnergyCost(1) || skillCooldowns[1] != 0)
			return;
		energy -= game.gameScene.getSkillEnergyCost(1);
		skillCooldowns[1] = (short) (game.gameScene.getSkillCooldown(1) * 15);
		resetStance();
		switch (stance) {
		case 0:
			setAction(0, 12, 0);
			break;
		case 1:
			setAction(0, 13, 0);
			break;
		case 2:
		case 3:
			setAction(0, 14, 0);
			break;
		}
		specialBusy = true;
		game.gameScene.addParticle(getX(0), getY(0), 217, 0, false, 0, 0);
	}

	/**
	 * Plays rush action 15, 17 or 18; tickEffects clears rushBusy and returns to idle when the
	 * attack box reaches 1 by 1.
	 */
	public void useSkillThree() {
		if (energy < game.gameScene.getSkillEnergyCost(2)) {
			game.gameScene.showMessage(4, 0);
		}
		if (rushBusy || energy < game.gameScene.getSkillEnergyCost(2) || skillCooldowns[2] != 0)
			return;
		energy -= game.gameScene.getSkillEnergyCost(2);
		skillCooldowns[2] = (short) (game.gameScene.getSkillCooldown(2) * 15);
		resetStance();
		switch (stance) {
		case 0:
			setAction(0, 15, 0);
			break;
		case 1:
			setAction(0, 17, 0);
			break;
		case 2:
		case 3:
			setAction(0, 18, 0);
			break;
		}
		rushBusy = true;
		game.gameScene.addParticle(getX(0), getY(0), 217, 0, false, 0, 0);
	}

	/**
	 * The hero's action changes only through resetStance; the spin particle follows the hero, and
	 * spinTimer lasts getSkillValue(3) * 15 frames.
	 */
	public void useSkillFour() {
		if (energy < game.gameScene.getSkillEnergyCost(3)) {
			game.gameScene.showMessage(4, 0);
		}
		if (spinBusy || energy < game.gameScene.getSkillEnergyCost(3) || skillCooldowns[3] != 0)
			return;
		energy -= game.gameScene.getSkillEnergyCost(3);
		skillCooldowns[3] = (short) (game.gameScene.getSkillCooldown(3) * 15);
		resetStance();
		spinEffectId = (short) game.gameScene.addParticle(getX(0), getY(0), 216, 0, false,
				0, 0);
		game.gameScene.addParticle(getX(0), getY(0), 217, 0, false, 0, 0);
		spinBusy = true;
		spinTimer = (short) (game.gameScene.getSkillValue(3) * 15);
	}

	/**
	 * Costs a fixed 30 energy with no cooldown and needs skillLevels[0] above 0; the effect itself
	 * starts in finish after the pose.
	 */
	public void useGuard() {
		if (energy < 30) {
			game.gameScene.showMessage(4, 0);
		}
		if (guardBusy || skillLevels[0] == 0 || energy < 30)
			return;
		energy -= 30;
		setSkillStance();
		skillIndex=0;
	}

	public void useGuardAlt() {
		if (energy < 30) {
			game.gameScene.showMessage(4, 0);
		}
		if (guardAltBusy || skillLevels[1] == 0 || energy < 30)
			return;
		energy -= 30;
		setSkillStance();
		skillIndex=1;
	}

	public void useGuardThird() {
		if (energy < 30) {
			game.gameScene.showMessage(4, 0);
		}
		if (guardThirdBusy || skillLevels[2] == 0 || energy < 30)
			return;
		energy -= 30;
		setSkillStance();
		skillIndex=2;
	}

	/**
	 * Maps device key codes, digits or game actions, to logical codes 1 to 12 for onKeyPressed.
	 */
	public void onKeyAction(int key) {
		if (key == GameMath.DIGIT_2 || key == Canvas.UP)
			onKeyPressed(1);
		else if (key == GameMath.DIGIT_8 || key == Canvas.DOWN)
			onKeyPressed(2);
		else if (key == GameMath.DIGIT_4 || key == Canvas.LEFT)
			onKeyPressed(3);
		else if (key == GameMath.DIGIT_6 || key == Canvas.RIGHT)
			onKeyPressed(4);
		else if (key == GameMath.DIGIT_5 || key == Canvas.FIRE)
			onKeyPressed(5);
		else if (key == GameMath.DIGIT_0)
			onKeyPressed(6);
		else if (key == GameMath.DIGIT_1)
			onKeyPressed(7);
		else if (key == GameMath.DIGIT_3)
			onKeyPressed(8);
		else if (key == GameMath.DIGIT_7)
			onKeyPressed(9);
		else if (key == GameMath.DIGIT_9)
			onKeyPressed(10);
		else if (key == GameMath.KEY_STAR)
			onKeyPressed(11);
		else if (key == GameMath.KEY_POUND)
			onKeyPressed(12);
	}

	/**
	 * Same mapping as onKeyAction with negative codes, so onKeyPressed treats them as releases.
	 */
	public void onKeyReleased(int key) {
		if (key == GameMath.DIGIT_2 || key == Canvas.UP)
			onKeyPressed(-1);
		else if (key == GameMath.DIGIT_8 || key == Canvas.DOWN)
			onKeyPressed(-2);
		else if (key == GameMath.DIGIT_4 || key == Canvas.LEFT)
			onKeyPressed(-3);
		else if (key == GameMath.DIGIT_6 || key == Canvas.RIGHT)
			onKeyPressed(-4);
		else if (key == GameMath.DIGIT_5 || key == Canvas.FIRE)
			onKeyPressed(-5);
		else if (key == GameMath.DIGIT_0)
			onKeyPressed(-6);
		else if (key == GameMath.DIGIT_1)
			onKeyPressed(-7);
		else if (key == GameMath.DIGIT_3)
			onKeyPressed(-8);
		else if (key == GameMath.DIGIT_7)
			onKeyPressed(-9);
		else if (key == GameMath.DIGIT_9)
			onKeyPressed(-10);
		else if (key == GameMath.KEY_STAR)
			onKeyPressed(-11);
		else if (key == GameMath.KEY_POUND)
			onKeyPressed(-12);
	}

	/**
	 * Draws only for the hero: frame 11, 50 pixels above it. Nothing is drawn while a script runs,
	 * while formMode is 1, or while skillLevels[2] is 0.
	 */
	public void paintEntity(Graphics g, int id) {
		int type = getType(id);
		switch (type) {
		case 100:
			if (ScriptRunner.scriptActive)
				return;
			if (formMode==1) return;
			if (skillLevels[2]==0) return;
			if (chasing&&formMode==0){
				game.gameScene.drawPlayerFrame(g,  getX(id)-Camera.getX(), getY(id)-Camera.getY()-50,11);
				break;
			}
			// show the icon when the tile in front of the hero matches
			switch (stance){
			case 0:
			if (Placement.collides(getX(0), getY(0)-20, iconTiles)) 	game.gameScene.drawPlayerFrame(g,  getX(id)-Camera.getX(), getY(id)-Camera.getY()-50,11);
			break;
			case 1:
				if (Placement.collides(getX(0), getY(0)+20, iconTiles)) 	game.gameScene.drawPlayerFrame(g,  getX(id)-Camera.getX(), getY(id)-Camera.getY()-50,11);
				break;
			case 2:
				if (Placement.collides(getX(0)-20, getY(0), iconTiles)) 	game.gameScene.drawPlayerFrame(g,  getX(id)-Camera.getX(), getY(id)-Camera.getY()-50,11);
				break;
				case 3:
					if (Placement.collides(getX(0)+20, getY(0), iconTiles)) 	game.gameScene.drawPlayerFrame(g,  getX(id)-Camera.getX(), getY(id)-Camera.getY()-50,11);
					break;

			}
			break;
		}
	}


}
