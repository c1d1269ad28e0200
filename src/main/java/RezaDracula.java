/*
 * MIDlet entry point: the constructor builds the app model, hands it with the display to a new
 * AppController, and stores itself in the static instance field; lifecycle methods and the command
 * handler do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class RezaDracula extends MIDlet implements CommandListener {

    private AppModel model;
    public static RezaDracula instance;

    public RezaDracula() {

        model = new AppModel();
        new AppController(Display.getDisplay(this), this.model);
        instance = this;

    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) {
    }

    public void commandAction(Command c, Displayable d) {

    }

}
