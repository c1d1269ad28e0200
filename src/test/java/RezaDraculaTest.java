import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.*;
import org.microemu.device.ui.CommandUI;

// The jobs in name order, on the emulated phone against the ejabberd of .ci/run.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RezaDraculaTest {

    static DisplayAccess phone;
    static Form login;

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    static void login(String password) {
        ((TextField) login.get(0)).setString("alice@localhost");
        ((TextField) login.get(1)).setString(password);
        phone.commandAction(((CommandUI) phone.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), login);
    }

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "RezaDracula"});
        phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await(() -> (login = (Form) phone.getCurrent()) != null);
    }

    @Test
    public void a_startShowsLoginForm() {
        assertEquals(TextField.PASSWORD, ((TextField) login.get(1)).getConstraints());
    }

    @Test
    public void b_emptyFieldOrRefusedLoginGivesAlert() throws Exception {
        String[] tries = {"", "Enter JID and password", "wrong", "not-authorized"};
        for (int i = 0; i < 4; i += 2) {
            login(tries[i]);
            await(() -> phone.getCurrent() instanceof Alert);
            assertEquals(tries[i + 1], ((Alert) phone.getCurrent()).getString());
            phone.commandAction(Alert.DISMISS_COMMAND, phone.getCurrent());
            await(() -> phone.getCurrent() == login);
        }
    }

    @Test
    public void c_loginListsContact() throws Exception {
        login("secret");
        await(() -> phone.getCurrent() instanceof List);
        assertEquals("Bob", ((List) phone.getCurrent()).getString(0));
    }
}
