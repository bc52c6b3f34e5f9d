/*
 * Loads every data file the game uses and checks the links between them, on the canvas thread
 * after a new game has registered the sprite sets. For each map in MAPS it follows each entrance's
 * exit to a map that must have the target entrance, and checks each placed sprite's images, its
 * talk entry for NPC types, and enemy rows. has loads a script and checks that an entry exists;
 * mission, help, lock and question entries are checked the same way.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

import engine.cache.ResourceCache;
import engine.core.data.table.BoardUtils;
import engine.core.data.table.DataTable;
import engine.core.data.table.SlotBoard;
import engine.core.sprite.Actor;
import engine.core.sprite.LootTables;
import engine.util.io.DataReader;
import game.engine.Camera;
import game.engine.Sprite;
import game.logic.script.DialogView;

public class ContentTest {
	static final int[] MAPS = { 0, 7, 3, 25 };
	/**
	 * Pairs of sprite type and talk number, each followed by a space.
	 */
	static final String TALK = "113 6 114 1 115 11 116 10 117 4 118 5 119 7 120 9 121 2 122 8 "; // ScriptRunner.handleKey
	/**
	 * Paused with no owner, it only loads and queues entries and never runs a command.
	 */
	DialogView d = new DialogView(null, true, 1, 0, 0);
	Camera cam = new Camera(240, 320, 16, false);

	/**
	 * queueScript is false for a missing entry; reset empties the queue so the same entry can be
	 * checked again.
	 */
	void has(String file, String entry) throws Exception {
		d.loadScript(file);
		assertTrue(file + "/" + entry, d.queueScript(entry));
		d.reset();
	}

	@Test
	public void everyDataFileLoadsAndLinks() throws Exception {
		Emulator.newGame(); // the scene registers the named sprite sets
		Emulator.onCanvas(() -> {
			try {
				check();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	void check() throws Exception {
		DataTable enemies = new DataTable();
		enemies.load(new DataReader("/xy_enemy.dat"));
		BoardUtils.load("/goods/xy_goods.dat");
		assertTrue(BoardUtils.getText(72, 1).length() > 0 && BoardUtils.getText(89, 1).length() > 0);
		new SlotBoard("/goods/xy_zhuangbei.dat");
		new SlotBoard("/goods/xy_yaopin.dat");
		for (int m : MAPS) {
			cam.loadMap((short) m, (byte) 0);
			// Entrances are numbered from 0 until getEntrance returns null.
			for (byte id = 0; Camera.getEntrance(id) != null; id++) {
				// e[0] is the tile row and e[1] the column, turned into pixels at 16 per tile.
				short[] e = Camera.getEntrance(id), to = Camera.findExit(e[1] * 16, e[0] * 16);
				if (to[0] >= 0) {
					cam.loadMap(to[0], (byte) 0);
					assertNotNull(m + " exit " + id, Camera.getEntrance((byte) to[1]));
					cam.loadMap((short) m, (byte) 0);
				}
			}
			// Map 25 is checked with flag 0 and flag 1.
			for (int flag = 0; flag < (m == 25 ? 2 : 1); flag++) {
				cam.loadMap((short) m, (byte) flag);
				Sprite[] g = { new Sprite(false), new Sprite(false), new Sprite(false) };
				cam.loadSprites(g[0], g[1], g[2]);
				for (int k = 0; k < 3; k++)
					for (int i = 0; i < g[k].getCount(); i++) {
						int t = g[k].getType(i);
						if (g[k].isRemoved(i))
							continue;
						assertNotNull("sprite " + t, ResourceCache.get(t).images);
						int n = TALK.indexOf(t + " ");
						// For type 115, indexOf finds "115 " and the text from n + 4 to the next
						// space is "11", giving entry Talk_npc11.
						if (t >= 113 && t <= 122)
							has("Talk", "Talk_npc" + TALK.substring(n + 4, TALK.indexOf(' ', n + 4)));
						boolean row = false;
						for (int r = 0; r < 10; r++)
							row |= enemies.getInt(r, 1) == t;
						// Sprites in the second group must appear in column 1 of the first ten
						// enemy rows.
						assertTrue("enemy " + t, k != 1 || row);
					}
			}
		}
		has("GameHelp", "GameHelp");
		has("DoorLock", "Lock_17");
		for (String e : new String[] { "Talk_zbj", "Talk_ss", "Talk_stz" })
			has("Talk", e);
		Actor a = new Actor();
		for (int id : new int[] { 1, 2, 7 }) {
			LootTables.load(52, 5, 1);
			LootTables.load("/mission.dat", id);
			LootTables.start(id);
			String f = LootTables.getScriptName(0);
			has(f, f + "_init");
			has(f, LootTables.getTalkScript(0));
			if (LootTables.getTriggerScript(0).length() > 0)
				has(f, LootTables.getTriggerScript(0));
			a.loadTask(id, 25);
			for (int m : MAPS) {
				a.recordExit(0, m, 0);
				cam.loadMap((short) m, (byte) 0);
				assertTrue("way " + id + " map " + m, a.targetId() < 0 || Camera.getEntrance((byte) a.targetId()) != null);
			}
		}
		for (String f : new String[] { "GameHelp", "Talk", "DoorLock", "Task1", "Task2", "Task7" }) {
			InputStream in = getClass().getResourceAsStream("/script/" + f + ".txt");
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; )
				out.write(b);
			String s = new String(out.toByteArray(), "UTF-8");
			// Each line "16<TAB>name<TAB>count" that follows a newline requires entries
			// Questions_name_0 up to count - 1.
			for (int i = s.indexOf("\n16\t"); i >= 0; i = s.indexOf("\n16\t", i + 1)) {
				String[] c = s.substring(i + 4, s.indexOf('\n', i + 1)).split("\t");
				for (int k = 0; k < Integer.parseInt(c[1]); k++)
					has(f, "Questions_" + c[0] + "_" + k);
			}
		}
		// Leaves the shared Camera on map 0.
		cam.loadMap((short) 0, (byte) 0);
	}
}
