/*
 * Runs the MIDlet in a headless MicroEmulator and drives it through login, a refused login, the
 * contact list and a two-user chat. The tests run in name order and share the emulator and the
 * login form, so each one starts from the screen the previous one left. They need an XMPP server
 * on localhost where alice's password is secret, bob's is secret2 and alice's first contact is
 * named Bob.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.device.ui.CommandUI;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RezaDraculaTest {

    static DisplayAccess phone;
    static Form login;

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, before failing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    static void press(String label) {
        // Fires every command on the current screen whose label matches, as if the user had picked
        // it.
        for (Object c : phone.getCurrentUI().getCommandsUI())
            if (((CommandUI) c).getCommand().getLabel().equals(label))
                phone.commandAction(((CommandUI) c).getCommand(), phone.getCurrent());
    }

    static void login(String password) {
        ((TextField) login.get(0)).setString("alice@localhost");
        ((TextField) login.get(1)).setString(password);
        press("Login");
    }

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "RezaDracula"});
        phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Waits for the MIDlet's first screen and keeps it as the login form.
        await(() -> (login = (Form) phone.getCurrent()) != null);
    }

    @Test
    public void a_startShowsLoginForm() {
        assertEquals(TextField.PASSWORD, ((TextField) login.get(1)).getConstraints());
    }

    @Test
    public void b_refusedLoginGivesAlert() throws Exception {
        login("wrong");
        await(() -> phone.getCurrent() instanceof Alert);
        // The alert text is the SASL failure condition taken from the server's reply.
        assertEquals("not-authorized", ((Alert) phone.getCurrent()).getString());
        phone.commandAction(Alert.DISMISS_COMMAND, phone.getCurrent());
        await(() -> phone.getCurrent() == login);
    }

    @Test
    public void c_loginListsContact() throws Exception {
        login("secret");
        await(() -> phone.getCurrent() instanceof List);
        assertEquals("Bob", ((List) phone.getCurrent()).getString(0));
    }

    @Test
    public void d_chatSendsReceivesAndQuotes() throws Exception {
        phone.commandAction(List.SELECT_COMMAND, phone.getCurrent());
        await(() -> phone.getCurrent() instanceof Form);
        Form aliceChat = (Form) phone.getCurrent();
        // A second session for bob runs in the same emulator and takes over the display with its
        // own contact list.
        new Thread(new XmppSession(Display.getDisplay(RezaDracula.instance), login, "bob@localhost", "secret2")).start();
        await(() -> phone.getCurrent() instanceof List);
        Displayable bob = phone.getCurrent();
        phone.commandAction(List.SELECT_COMMAND, bob);
        await(() -> phone.getCurrent() != bob);
        Form chat = (Form) phone.getCurrent();
        TextField input = (TextField) chat.get(1);
        for (String text : new String[] {" ", "1 < 2 & 'x'", "b"}) {
            input.setString(text);
            press("Send");
        }
        // The blank message must add nothing: after three sends the form has its two fixed items
        // plus two messages.
        assertEquals(4, chat.size());
        await(() -> aliceChat.size() == 4);
        // Newest messages go to index 2, so index 3 holds the earlier one, which arrives with its
        // entities decoded.
        assertEquals("1 < 2 & 'x'", ((StringItem) aliceChat.get(3)).getText());
        // Item keeps its command listener private, so reflection is used to reach the ChatScreen.
        Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
        listener.setAccessible(true);
        ChatScreen screen = (ChatScreen) listener.invoke(chat.get(3));
        screen.commandAction(screen.quoteCommand, chat.get(3));
        // Quoting puts the message text plus a newline into the input field.
        assertEquals("1 < 2 & 'x'\n", input.getString());
        press("Addlist");
        await(() -> phone.getCurrent() == bob);
    }
}
