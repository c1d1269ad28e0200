/*
 * Holds one contact's conversation and shows each message on its ChatScreen form, newest first.
 * Incoming texts also go into one list shared by every session, so any chat can quote them by how
 * recent they are.
 */
import java.util.Vector;
import javax.microedition.lcdui.*;

final class ChatSession {

    /**
     * Shared by all chats; only incoming texts are added, oldest first.
     */
    private static Vector received = new Vector();
    private String name;
    private String contactJid;
    private Vector messages = new Vector();
    ChatScreen screen;

    ChatSession(Display display, XmppSession session, String name, String contactJid) {
        this.name = name;
        this.contactJid = contactJid;
        screen = new ChatScreen(display, session, this);
    }

    String getName() {
        return name;
    }

    String getContactJid() {
        return contactJid;
    }

    Vector getMessages() {
        return messages;
    }

    /**
     * Counts back from the newest incoming text: with received [a, b, c], 0 gives c, 2 gives a and
     * 3 gives the empty string.
     */
    static String getContent(int n) {
        return n < received.size() ? (String) received.elementAt(received.size() - 1 - n) : "";
    }

    void addMessage(String from, String text, boolean incoming) {
        messages.addElement(text);
        if (incoming)
            received.addElement(text);
        StringItem item = new StringItem(from, text);
        item.addCommand(screen.quoteCommand);
        item.setItemCommandListener(screen);
        // Index 2 keeps the form's first two items on top and puts each new message above the
        // older ones.
        screen.getForm().insert(2, item);
    }
}
