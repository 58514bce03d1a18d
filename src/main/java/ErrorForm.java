/*
 * Displays an exception's toString() in a form, and its one OK command switches the display back
 * to whichever screen the caller passed in at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ErrorForm extends Form implements CommandListener {
    Displayable previousScreen;

    public ErrorForm(Exception ex, Displayable prev) {
        super("Ошибка");
        this.previousScreen = prev;
        append(ex.toString());
        addCommand(new Command("OK", Command.BACK, 0));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        FolderMIDlet.display.setCurrent(previousScreen);
    }
}
