/*
 * Shows the bundled about.txt resource as UTF-8 text in a form, and any of its commands returns
 * the display to FolderMIDlet.mainList.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutForm extends Form implements CommandListener {

    static Command backCommand = new Command("Назад", Command.BACK, 0);

    public AboutForm() {
        super("О программе");
        addCommand(backCommand);
        setCommandListener(this);

        try {
            InputStream is = getClass().getResourceAsStream("/about.txt");
            // The buffer is sized by available() and filled by a single read, and n, the count
            // actually read, bounds the decoded string.
            byte[] data = new byte[is.available()];
            int  n = is.read(data);
            String text = new String(data, 0, n, "utf-8");
            is.close();
            append(text);
        } catch (Exception e) {
            // A missing resource gives a null stream, which fails at available() and also ends up
            // here.
            append("Error loading about.txt");
        }
    }

    public void commandAction(Command c, Displayable d) {
        FolderMIDlet.display.setCurrent(FolderMIDlet.mainList);
    }
}
