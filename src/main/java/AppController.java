/*
 * Shows a login form with JID and password fields; its command starts an XmppSession on a new
 * thread with the typed values, so network work stays off the UI event thread.
 */
import javax.microedition.lcdui.*;

final class AppController implements CommandListener {

    private Display display;
    private Form form = new Form("Login");
    private TextField jid = new TextField("JID", "", 100, TextField.ANY);
    private TextField password = new TextField("Password", "", 100, TextField.PASSWORD);

    AppController(Display display, AppModel model) {
        this.display = display;
        form.append(jid);
        form.append(password);
        form.addCommand(new Command("Login", Command.OK, 0));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // The command is not checked, and each press opens a separate connection.
        new Thread(new XmppSession(display, form, jid.getString(), password.getString())).start();
    }
}
