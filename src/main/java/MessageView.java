import javax.microedition.lcdui.*;

// What ChatScreen calls of its message view, left empty: nothing opens a chat yet, for the size limit.
final class MessageView extends CustomItem {

    boolean active;

    MessageView(Display display) {
        super(null);
    }

    void setWidth(int width) {
    }

    void setContent(String content) {
    }

    protected int getMinContentWidth() {
        return 0;
    }

    protected int getMinContentHeight() {
        return 0;
    }

    protected int getPrefContentWidth(int height) {
        return 0;
    }

    protected int getPrefContentHeight(int width) {
        return 0;
    }

    protected void paint(Graphics g, int w, int h) {
    }
}
