/*
 * Runs one XMPP client connection on its own thread. It logs in with SASL PLAIN, binds a resource,
 * loads the roster into a contact list, then loops reading stanzas and turning chat messages into
 * ChatSession entries. read frames each element by counting tag depth, and between picks values
 * out with plain substring searches instead of an XML parser. Any exception ends the session with
 * an alert that returns to the login form.
 */
import java.io.*;
import java.util.Hashtable;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;

final class XmppSession implements Runnable, CommandListener {

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private Display display;
    private Displayable loginScreen;
    private String jid;
    private String password;
    private List mainScreen = new List("Contacts", List.IMPLICIT);
    /**
     * Each ChatSession is stored twice: under the contact JID for incoming messages and under its
     * Integer list row for selection.
     */
    private Hashtable chats = new Hashtable();
    private Reader in;
    private Writer out;

    XmppSession(Display display, Displayable loginScreen, String jid, String password) {
        this.display = display;
        this.loginScreen = loginScreen;
        this.jid = jid;
        this.password = password;
    }

    Displayable getMainScreen() {
        return mainScreen;
    }

    XmppSession getConnection() {
        return this;
    }

    String getJid() {
        return jid;
    }

    public void run() {
        try {
            // Splits at the first '@'; a JID without one makes substring throw, which the catch
            // turns into an alert.
            String user = jid.substring(0, jid.indexOf('@')), domain = jid.substring(jid.indexOf('@') + 1);
            StreamConnection socket = (StreamConnection) Connector.open("socket://" + domain + ":5222");
            in = new InputStreamReader(socket.openInputStream(), "UTF-8");
            out = new OutputStreamWriter(socket.openOutputStream(), "UTF-8");
            openStream(domain);
            // PLAIN sends an empty authorization identity, the user and the password separated by
            // NUL bytes, encoded in base64.
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + base64(("\0" + user + "\0" + password).getBytes("UTF-8")) + "</auth>");
            String s = read();
            // A refusal looks like <failure ...sasl'><not-authorized/></failure>, so the text
            // between the namespace's closing quote and '/>' is the condition name, which becomes
            // the alert text.
            if (!s.startsWith("<success"))
                throw new IOException(between(s, "sasl'><", "/>"));
            // After successful authentication the stream has to be opened again before binding.
            openStream(domain);
            send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            // The bind reply carries the full JID with the resource the server assigned, and this
            // replaces the typed one.
            jid = between(read(), "<jid>", "<");
            send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
            s = read();
            // indexOf gives -1 when no items remain, making i zero and ending the loop; i starts
            // one past '<' so the next search moves on.
            for (int i = 0; (i = s.indexOf("<item ", i) + 1) > 0; ) {
                String item = s.substring(i, s.indexOf('>', i)), name = between(item, "name='", "'"), contact = between(item, "jid='", "'");
                chat(name == null ? contact : name, contact);
            }
            send("<presence/>");
            mainScreen.setCommandListener(this);
            display.setCurrent(mainScreen);
            String[] entities = {"&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&"};
            while (true) {
                String body = between(s = read(), "<body>", "</body>");
                if (s.startsWith("<message") && body != null) {
                    // Strips the resource: 'bob@localhost/res' plus '/' yields 'bob@localhost',
                    // and a bare JID gives the same result.
                    String from = between(between(s, "from='", "'") + "/", "", "/");
                    ChatSession chat = (ChatSession) chats.get(from);
                    if (chat == null)
                        chat = chat(from, from);
                    // The pairs are applied in order with &amp; last, so text like &amp;lt; ends
                    // as &lt; and not as <.
                    for (int i = 0; i < entities.length; i += 2)
                        body = ChatScreen.replaceAll(body, entities[i], entities[i + 1]);
                    chat.addMessage(chat.getName(), body, true);
                }
            }
        } catch (Exception e) {
            // Refused logins and dropped connections both end here; the alert shows the
            // exception's message, then the login form returns.
            display.setCurrent(new Alert("Login", e.getMessage(), null, AlertType.ERROR), loginScreen);
        }
    }

    /**
     * The selected row index matches the Integer key that chat stored when it appended that row.
     */
    public void commandAction(Command c, Displayable d) {
        ((ChatSession) chats.get(new Integer(mainScreen.getSelectedIndex()))).screen.showScreen();
    }

    private ChatSession chat(String name, String contact) {
        ChatSession chat = new ChatSession(display, this, name, contact);
        chats.put(contact, chat);
        chats.put(new Integer(mainScreen.append(name, null)), chat);
        return chat;
    }

    /**
     * Synchronized so stanzas sent from different threads don't interleave; write errors are
     * dropped here, and a broken socket shows up in the read loop.
     */
    synchronized void send(String xml) {
        try {
            out.write(xml);
            out.flush();
        } catch (IOException e) {
        }
    }

    // The next element at the top of the stream, or the stream's opening tag.
    private String read() throws IOException {
        StringBuffer xml = new StringBuffer();
        // Depth goes up on each opening tag and down on each closing tag; self-closing tags, the
        // <?xml?> declaration and the stream header leave it unchanged. The element returns when a
        // '>' brings depth back to 0, so the unclosed stream header comes back on its own.
        for (int c, depth = 0; (c = in.read()) >= 0; ) {
            String s = xml.append((char) c).toString();
            int tag = s.lastIndexOf('<') + 1;
            if (c == '>' && !s.startsWith("?", tag)
                    && (depth += s.startsWith("/", tag) ? -1 : s.endsWith("/>") || s.indexOf("<stream:stream") >= 0 ? 0 : 1) == 0)
                return s.trim();
        }
        // Input ended before an element was complete.
        throw new EOFException();
    }

    private void openStream(String domain) throws IOException {
        send("<stream:stream to='" + domain + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        // The first read returns the server's stream header and the second its features element.
        read();
        read();
    }

    private static String base64(byte[] bytes) {
        String text = "";
        // Each step reads 16 bits from the current and next byte and keeps the 6 starting at bit i
        // % 8. One byte gives two characters plus '==', two bytes give three plus '=', and three
        // bytes give four with no padding.
        for (int i = 0; i < bytes.length * 8; i += 6)
            text += BASE64.charAt(((bytes[i / 8] & 0xff) << 8 | (i / 8 + 1 < bytes.length ? bytes[i / 8 + 1] & 0xff : 0)) >> 10 - i % 8 & 63);
        return text + "==".substring(0, (4 - text.length() % 4) % 4);
    }

    private static String between(String s, String start, String end) {
        int i = s.indexOf(start) + start.length();
        // A missing start leaves i below start.length() and gives null; an empty start matches at
        // 0.
        return i < start.length() ? null : s.substring(i, s.indexOf(end, i));
    }
}
