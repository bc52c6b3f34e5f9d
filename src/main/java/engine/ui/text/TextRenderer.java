/*
 * Provides static drawing helpers plus an instance text box. setText parses markup into a Vector
 * of wrapped lines and keeps colour switches inline as #cN and #n, which drawLines replays. Each
 * continuation line is prefixed with the colour in force. The same lines can be shown page by page
 * (draw, nextPage, prevPage) or as one block scrolling upward. reset clears lines, page and
 * scroll, so needsText reports true until setText runs again.
 */
package engine.ui.text;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Text helpers, and a wrapping, paged text box with the markup #r (new line), #t (indent), #cN (colour N), #n (plain).
public class TextRenderer {

    /**
     * Indexed by the digit after #c.
     */
    static final int[] COLORS = {0xFFFFFF, 0xFF0000, 0xF4FE4E};
    Font font = Font.getDefaultFont();
    Vector lines;
    /**
     * perPage is the number of lines per page, offset is the scroll in pixels, and tick counts
     * frames toward the scroll pause.
     */
    int width, height, perPage, page, color, offset, tick;

    public static void drawNumber(Graphics g, Image img, int value, int x, int y, int w, int h, int digits, boolean pad) {
        String s = String.valueOf(value);
        while (pad && s.length() < digits)
            s = "0" + s;
        // Right-aligns within the digits cells; for example, 42 with 4 digits and no padding
        // starts 2w further right. Digit d sits d*w into the strip, and the clip exposes one cell.
        x += (digits - s.length()) * w;
        for (int i = 0; i < s.length(); i++, x += w) {
            g.setClip(x, y, w, h);
            g.drawImage(img, x - (s.charAt(i) - '0') * w, y, 0);
        }
    }

    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        for (int i = 0; i < 4; i++)
            g.drawString(s, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawArrow(Graphics g, int x, int y, int color, int outline, int size) {
        g.setColor(outline);
        // The outline triangle is about one pixel larger around the right-pointing fill drawn
        // next.
        g.fillTriangle(x - 1, y - 2, x - 1, y + 2 * size + 2, x + size + 2, y + size);
        g.setColor(color);
        g.fillTriangle(x, y, x, y + 2 * size, x + size, y + size);
    }

    public boolean needsText() {
        return lines == null;
    }

    public void reset() {
        lines = null;
        page = offset = tick = 0;
    }

    public int getLineHeight() {
        return font.getHeight() + 4;
    }

    // Wraps text into lines of at most w pixels; each line starts with the colour code in force.
    public void setText(String text, int w, int h, boolean flag, int unused, int c) {
        reset();
        lines = new Vector();
        width = w;
        height = h;
        color = c;
        // At least one line per page even when h is shorter than a line, which keeps getPageCount
        // from dividing by zero.
        perPage = Math.max(1, h / getLineHeight());
        StringBuffer line = new StringBuffer();
        // Holds the colour markup in force, or "" for plain text; each new line starts with it so
        // the colour carries across wraps.
        String code = "";
        int lw = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '#' && i + 1 < text.length()) {
                char m = text.charAt(++i);
                if (m == 'r') {
                    lines.addElement(line.toString());
                    line = new StringBuffer(code);
                    lw = 0;
                    continue;
                }
                if (m == 'c' || m == 'n') {
                    // #c consumes the next character as its digit. The markup is appended to the
                    // line but not added to lw, since it draws nothing.
                    code = m == 'n' ? "" : "#c" + text.charAt(++i);
                    line.append(m == 'n' ? "#n" : code);
                    continue;
                }
                // #t becomes a full-width space. For any other letter, i-- un-reads it, so the '#'
                // is drawn and the letter is processed on the next pass.
                if (m == 't')
                    ch = '\u3000';
                else
                    i--;
            }
            int cw = font.charWidth(ch);
            // Breaks before a character that would overflow w, but never on an empty line, so a
            // character wider than w gets a line of its own.
            if (lw + cw > w && lw > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer(code);
                lw = 0;
            }
            line.append(ch);
            lw += cw;
        }
        // The last partial line is always added, so empty text yields one empty line.
        lines.addElement(line.toString());
    }

    private void drawLines(Graphics g, int x, int y, int from, int to) {
        Font old = g.getFont();
        g.setFont(font);
        for (int i = from; i < to && i < lines.size(); i++, y += getLineHeight()) {
            String s = (String) lines.elementAt(i);
            int dx = x;
            g.setColor(color);
            for (int j = 0; j < s.length(); j++) {
                char ch = s.charAt(j);
                if (ch == '#' && j + 1 < s.length() && (s.charAt(j + 1) == 'c' || s.charAt(j + 1) == 'n')) {
                    // For #c, j is advanced twice, past the 'c' and onto the digit; #n restores
                    // the box's base colour.
                    g.setColor(s.charAt(++j) == 'n' ? color : COLORS[s.charAt(++j) - '0']);
                    continue;
                }
                g.drawChar(ch, dx, y, 0);
                dx += font.charWidth(ch);
            }
        }
        g.setFont(old);
    }

    public void draw(Graphics g, int x, int y) {
        if (lines != null)
            drawLines(g, x, y, page * perPage, (page + 1) * perPage);
    }

    // Draws all lines in a w x h box; longer text pauses, then scrolls by step and starts over if loop.
    public void draw(Graphics g, int x, int y, int step, int pause, boolean loop) {
        if (lines == null)
            return;
        // over is how many pixels the text exceeds the box height; at 0 or below, nothing scrolls.
        int over = lines.size() * getLineHeight() - height;
        g.setClip(x, y, width, height);
        drawLines(g, x, y + offset, 0, lines.size());
        // Scrolling begins once tick passes pause, with step expected to be negative because the
        // end test compares against -over. Past the end, offset jumps back to 0 when loop is set,
        // or otherwise holds at -over, and the pause restarts.
        if (over > 0 && ++tick > pause) {
            offset += step;
            if (offset < -over) {
                offset = loop ? 0 : -over;
                tick = 0;
            }
        }
    }

    public int getPageCount() {
        // Ceiling division: 7 lines at 3 per page give 3 pages.
        return lines == null ? 0 : (lines.size() + perPage - 1) / perPage;
    }

    public int getPageIndex() {
        return page + 1;
    }

    public void prevPage() {
        if (page > 0)
            page--;
    }

    /**
     * Returns true without advancing when already on the last page, which tells the caller the
     * text is finished.
     */
    public boolean nextPage() {
        if (isLastPage())
            return true;
        page++;
        return false;
    }

    public boolean isLastPage() {
        return page >= getPageCount() - 1;
    }
}
