/*
 * Draws one line of text as a custom form item, one default-font line high and as wide as the
 * caller sets. When active is true it uses the display's highlight colours.
 */
import javax.microedition.lcdui.*;

final class MessageView extends CustomItem {

    boolean active;
    private Display display;
    private int width;
    private String content;

    MessageView(Display display) {
        super(null);
        this.display = display;
    }

    /**
     * Used as both minimum and preferred width, so it stays 0 until set.
     */
    void setWidth(int width) {
        this.width = width;
    }

    void setContent(String content) {
        this.content = content;
    }

    protected int getMinContentWidth() {
        return width;
    }

    protected int getMinContentHeight() {
        return Font.getDefaultFont().getHeight();
    }

    protected int getPrefContentWidth(int height) {
        return width;
    }

    protected int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    /**
     * The background is filled only when active; otherwise the form's own background shows
     * through.
     */
    protected void paint(Graphics g, int w, int h) {
        if (active) {
            g.setColor(display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
            g.fillRect(0, 0, w, h);
        }
        g.setColor(display.getColor(active ? Display.COLOR_HIGHLIGHTED_FOREGROUND : Display.COLOR_FOREGROUND));
        g.drawString(content, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
