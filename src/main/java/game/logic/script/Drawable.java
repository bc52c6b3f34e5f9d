package game.logic.script;

// The owner of a DialogView: runs one script command, true when it is done.
public interface Drawable {
    boolean runCommand(int op);
}
