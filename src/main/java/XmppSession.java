import java.io.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;

final class XmppSession implements Runnable {

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String SASL = " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'";
    private Display display;
    private Displayable loginScreen;
    private String jid;
    private String password;
    private List mainScreen = new List("Contacts", List.IMPLICIT);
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
            String user = jid.substring(0, jid.indexOf('@')), domain = jid.substring(jid.indexOf('@') + 1);
            StreamConnection socket = (StreamConnection) Connector.open("socket://" + domain + ":5222");
            in = new InputStreamReader(socket.openInputStream(), "UTF-8");
            out = new OutputStreamWriter(socket.openOutputStream(), "UTF-8");
            openStream(domain);
            send("<auth" + SASL + " mechanism='DIGEST-MD5'/>");
            String nonce = between(new String(unbase64(between(read(), ">", "<"))), "nonce=\"", "\"");
            String cnonce = Long.toString(System.currentTimeMillis(), 16);
            DigestState a1 = new DigestState();
            MD5.update(a1, MD5.digest(md5(user + ":" + domain + ":" + password)));
            MD5.update(a1, (":" + nonce + ":" + cnonce).getBytes("UTF-8"));
            String s = hex(a1) + ":" + nonce + ":00000001:" + cnonce + ":auth:" + hex(md5("AUTHENTICATE:xmpp/" + domain));
            send("<response" + SASL + ">" + base64(("username=\"" + user + "\",realm=\"" + domain + "\",nonce=\"" + nonce
                    + "\",cnonce=\"" + cnonce + "\",nc=00000001,qop=auth,digest-uri=\"xmpp/" + domain + "\",response="
                    + hex(md5(s)) + ",charset=utf-8").getBytes("UTF-8")) + "</response>");
            if ((s = read()).startsWith("<challenge")) {
                send("<response" + SASL + "/>");
                s = read();
            }
            if (!s.startsWith("<success"))
                throw new IOException(between(s, SASL + "><", "/>"));
            openStream(domain);
            send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></iq>");
            jid = between(read(), "<jid>", "<");
            send("<iq type='get' id='roster'><query xmlns='jabber:iq:roster'/></iq>");
            s = read();
            for (int i = 0; (i = s.indexOf("<item ", i) + 1) > 0; ) {
                String item = s.substring(i, s.indexOf('>', i)), name = between(item, "name='", "'");
                mainScreen.append(name == null ? between(item, "jid='", "'") : name, null);
            }
            send("<presence/>");
            display.setCurrent(mainScreen);
        } catch (Exception e) {
            display.setCurrent(new Alert("Login", e.getMessage(), null, AlertType.ERROR), loginScreen);
        }
    }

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
        for (int c, depth = 0; (c = in.read()) >= 0; ) {
            String s = xml.append((char) c).toString();
            int tag = s.lastIndexOf('<') + 1;
            if (c == '>' && !s.startsWith("?", tag)
                    && (depth += s.startsWith("/", tag) ? -1 : s.endsWith("/>") || s.indexOf("<stream:stream") >= 0 ? 0 : 1) == 0)
                return s.trim();
        }
        throw new EOFException();
    }

    private void openStream(String domain) throws IOException {
        send("<stream:stream to='" + domain + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        read();
        read();
    }

    private static DigestState md5(String s) throws IOException {
        DigestState state = new DigestState();
        MD5.update(state, s.getBytes("UTF-8"));
        return state;
    }

    private static String hex(DigestState state) {
        byte[] digest = MD5.digest(state);
        String hex = "";
        for (int i = 0; i < 16; i++)
            hex += Integer.toHexString(digest[i] & 0xff | 0x100).substring(1);
        return hex;
    }

    private static String base64(byte[] bytes) {
        String text = "";
        for (int i = 0; i < bytes.length * 8; i += 6)
            text += BASE64.charAt(((bytes[i / 8] & 0xff) << 8 | (i / 8 + 1 < bytes.length ? bytes[i / 8 + 1] & 0xff : 0)) >> 10 - i % 8 & 63);
        return text + "==".substring(0, (4 - text.length() % 4) % 4);
    }

    private static byte[] unbase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0, n = 0; i < text.length() && text.charAt(i) != '='; i++) {
            n = n << 6 | BASE64.indexOf(text.charAt(i));
            if (i % 4 > 0)
                bytes.write(n >> 6 - i % 4 * 2);
        }
        return bytes.toByteArray();
    }

    private static String between(String s, String start, String end) {
        int i = s.indexOf(start) + start.length();
        return i < start.length() ? null : s.substring(i, s.indexOf(end, i));
    }
}
