package game.logic.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// The script interpreter: runs the queued entries of script files, several at once, through the owner's runCommand.
public class DialogView {
    Drawable owner;
    boolean paused;
    Hashtable files = new Hashtable();
    Hashtable entries = new Hashtable();
    Vector waiting = new Vector();
    Vector[] run;
    int[] pc;
    String[] cur;

    public DialogView(Drawable owner, boolean paused, int slots, int unusedA, int unusedB) {
        this.owner = owner;
        this.paused = paused;
        run = new Vector[slots];
        pc = new int[slots];
    }

    // "/script/<file>.txt", UTF-8: a line "@name" starts an entry; every other non-blank line is one command,
    // "op<TAB>arg<TAB>arg...", ints and strings alike ("null" = no string).
    public void loadScript(String file) throws IOException {
        Hashtable loaded = (Hashtable) files.get(file);
        if (loaded != null) {
            entries = loaded;
            return;
        }
        InputStream in = getClass().getResourceAsStream("/script/" + file + ".txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0; )
            out.write(c);
        in.close();
        String s = new String(out.toByteArray(), "UTF-8") + "\n";
        entries = new Hashtable();
        files.put(file, entries);
        Vector cmds = null;
        for (int i = 0, j; (j = s.indexOf('\n', i)) >= 0; i = j + 1) {
            String line = s.substring(i, j).trim();
            if (line.startsWith("@")) {
                cmds = new Vector();
                entries.put(line.substring(1), cmds);
            } else if (line.length() > 0) {
                Vector f = new Vector();
                for (int k = 0, t = 0; t >= 0; k = t + 1) {
                    t = line.indexOf('\t', k);
                    f.addElement(t < 0 ? line.substring(k) : line.substring(k, t));
                }
                String[] cmd = new String[f.size()];
                f.copyInto(cmd);
                cmds.addElement(cmd);
            }
        }
    }

    // An entry already running or waiting is not queued again.
    public boolean queueScript(String entry) {
        Object cmds = entries.get(entry);
        for (int i = 0; i < run.length; i++)
            if (run[i] == cmds)
                cmds = null;
        if (cmds == null || waiting.contains(cmds))
            return false;
        waiting.addElement(cmds);
        return true;
    }

    // A command that returns false is run again, with the same arguments, on the next update.
    public void update() {
        if (paused)
            return;
        for (int i = 0; i < run.length; i++) {
            if (run[i] == null && waiting.size() > 0) {
                run[i] = (Vector) waiting.elementAt(0);
                waiting.removeElementAt(0);
                pc[i] = 0;
            }
            while (run[i] != null && pc[i] < run[i].size()) {
                cur = (String[]) run[i].elementAt(pc[i]);
                if (!owner.runCommand(Integer.parseInt(cur[0])))
                    break;
                pc[i]++;
            }
            if (run[i] != null && pc[i] >= run[i].size())
                run[i] = null;
        }
    }

    public int getInt(int i) {
        return Integer.parseInt(cur[i + 1]);
    }

    public String getString(int i) {
        return cur[i + 1];
    }

    // ScriptRunner's showText/setMessage pass-throughs; nothing in the game calls them.
    public void showText(String text) {
    }

    public void setMessage(String message) {
    }

    public void reset() {
        for (int i = 0; i < run.length; i++)
            run[i] = null;
        waiting.removeAllElements();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void release() {
        reset();
        files = new Hashtable();
        entries = new Hashtable();
    }
}
