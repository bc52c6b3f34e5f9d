package engine.core.data.table;

import engine.util.io.DataReader;
import java.io.IOException;

// A shop's goods list on the bag's grid; buys into and sells from a bag with the money.
public class SlotBoard extends PlayerStats {

    // Format: byte count, then count item ids (bytes).
    public SlotBoard(String path) throws IOException {
        // A shop holds up to 40 entries and has no assigned slots. Each listed item is stocked
        // with a count of 1.
        super(40, 0);
        DataReader r = new DataReader(path);
        for (int i = r.readByte(); i > 0; i--)
            addItem(r.readByte(), 1);
        r.close();
    }

    private int price(int id, int k, int pct) {
        // Integer division rounds down. Price 25, k = 3 and pct 50 cost 37.
        return BoardUtils.getInt(id, 3) * k * pct / 100;
    }

    public boolean canAfford(int k, int pct) {
        return gold >= price(getSelectedItem(), k, pct);
    }

    public boolean hasRoom(PlayerStats bag, int k) {
        return bag.checkSpace(getSelectedItem(), k) != 0;
    }

    /**
     * buy and sell do not check money or room; canAfford and hasRoom are meant to be called first.
     */
    public void buy(PlayerStats bag, int k, int pct) {
        gold -= price(getSelectedItem(), k, pct);
        bag.addItem(getSelectedItem(), k);
    }

    public void sell(PlayerStats bag, int k, int pct) {
        gold += price(bag.getSelectedItem(), k, pct);
        bag.takeSelected(k);
    }
}
