/*
 * Shows one conversation as a form holding a message view followed by a text input, and turns user
 * commands into XMPP traffic. Send wraps the typed text, XML-escaped, in a chat message stanza
 * from the session's JID to the contact, writes it to the session connection, records it in the
 * chat and clears the input. Addlist returns to the main screen, and an item command on a message
 * item copies that message's text into the input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class ChatScreen implements CommandListener, ItemCommandListener {

    private Form form;
    private TextField input;
    private Command sendCommand;
    private Command addToListCommand;
    private Display display;
    private XmppSession session;
    private ChatSession chat;
    private MessageView messageView;
    Command quoteCommand;

    public final Form getForm() {
        return form;
    }

    public ChatScreen(Display display, XmppSession session, ChatSession chat) {
        this.session = session;
        this.chat = chat;
        this.display = display;

        form = new Form(chat.getName());
        messageView = new MessageView(display);
        messageView.setWidth(this.session.getMainScreen().getWidth());
        messageView.setContent(ChatSession.getContent(0));
        messageView.active = true;
        // Accepts up to 2000 characters of any kind; appended second, right after the message
        // view, which the item handler relies on when it skips the first two form items.
        input = new TextField(null, "", 2000, TextField.ANY);
        form.append(messageView);
        form.append(input);
        sendCommand = new Command("Send", Command.EXIT, 0);
        form.addCommand(sendCommand);
        addToListCommand = new Command("Addlist", Command.OK, 0);
        quoteCommand = new Command("Quote", Command.ITEM, 0);
        form.addCommand(addToListCommand);
        form.setCommandListener(this);
    }

    public final void showScreen() {
        display.setCurrent(form);
        display.setCurrentItem(input);
    }

    /**
     * Copies the text between matches and appends the replacement for each, resuming after the
     * matched text so inserted text is never rescanned; e.g. replaceAll("a&b", "&", "&amp;") gives
     * "a&amp;b".
     */
    static String replaceAll(String original, String pattern, String replacement) {
        int start = 0;
        StringBuffer result = new StringBuffer();
        int end;
        while ((end = original.indexOf(pattern, start)) >= 0) {
            result.append(original.substring(start, end));
            result.append(replacement);
            start = end + pattern.length();
        }
        result.append(original.substring(start));
        return result.toString();
    }

    private String escapeXml(String s) {
        String xml = "";
        try {
            // Ampersands go first so the entities added next are not escaped twice, e.g. "<"
            // becomes "&lt;", not "&amp;lt;".
            xml = replaceAll(s, "&", "&amp;");
            xml = replaceAll(xml, "\"", "&quot;");
            xml = replaceAll(xml, "<", "&lt;");
            xml = replaceAll(xml, ">", "&gt;");
            xml = replaceAll(xml, "'", "&apos;");
        } catch (Exception e) {
        }
        // If a step throws, the string escaped so far is returned, or an empty string if the first
        // step failed.
        return xml;
    }

    public final void commandAction(Command c, Displayable d) {

        // Blank or whitespace-only input is not sent, but non-blank input is sent untrimmed.
        if (c.equals(sendCommand) && !input.getString().trim().equals("")) {
            session.getConnection().send(
                    "<message to=\"" + chat.getContactJid() +
                    "\" from=\"" + session.getJid() +
                    "\" type=\"chat\" id=\"frb S2a Sender\"><body>" +
                    escapeXml(input.getString()) + "</body></message>");
            chat.addMessage("", input.getString(), false);
            input.setString("");
        }
        if (c.equals(addToListCommand)) {
            display.setCurrent(session.getMainScreen());
        }
    }

    public final void commandAction(Command cmd, Item item) {
        // message items follow the message view and the input field
        int itemIndex = -1;
        // Form items 0 and 1 are the message view and input, so the message index is the form
        // index minus two.
        for (int i = 2; i < form.size(); i++) {
            if (form.get(i).equals(item)) {
                itemIndex = i - 2;
                break;
            }
        }

        if (itemIndex == -1) {
            return;
        }
        // newest message is shown first
        String text = chat.getMessages().elementAt((chat.getMessages().size() - 1) - itemIndex).toString();
        String replacement = "\n";
        String pattern = "\n";
        int k;
        // Each match is replaced by replacement and the search restarts after it, so the loop ends
        // even when replacement contains pattern.
        for (int l = -replacement.length(); (k = text.indexOf(pattern, l + replacement.length())) != -1; l = k) {
            text = text.substring(0, k) + replacement + text.substring(k + pattern.length(), text.length());
        }

        // The trailing newline puts the reply on a fresh line below the quoted text; focus then
        // moves to the input.
        input.setString(text + "\n");
        display.setCurrentItem(input);
    }
}
