import java.util.Vector;

// What ChatScreen calls of a chat, left empty: nothing opens a chat yet, for the size limit.
final class ChatSession {

    String getName() {
        return null;
    }

    String getContactJid() {
        return null;
    }

    Vector getMessages() {
        return null;
    }

    static String getContent(int n) {
        return null;
    }

    void addMessage(String from, String text, boolean incoming) {
    }
}
