/*
 * Starts the application by reading one item per line from the /list.txt resource and showing the
 * items in a list screen, switching to other screens by command. The static fields act as shared
 * state: FilterBox writes filterText and calls refreshList, which rebuilds mainList from items and
 * keeps only entries containing the filter text. The constructor sets instance and display, which
 * loadItems and every screen switch rely on.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Main class.
 */

public class FolderMIDlet extends MIDlet implements CommandListener {
    public static String filterText = "";
    public static Display display;
    public static List mainList = new List("Проги", List.IMPLICIT);
    public static FileBrowser calcScreen = new FileBrowser();
    public static FolderMIDlet instance;
    public static Command selectCommand = List.SELECT_COMMAND;
    public static Command filterCommand = new Command("Фильтр", Command.CANCEL, 3);
    public static Command calcCommand = new Command("Расчет", Command.ITEM, 2);
    public static Command exitCommand = new Command("Выход", Command.BACK, 1);

    /**
     * itemCount starts at 1 because n line breaks give n + 1 items.
     */
    private static int itemCount = 1;
    private static String[] items;
    private static AboutForm aboutScreen = new AboutForm();
    /**
     * filterScreen is built while the class initializes, and its constructor reads filterText,
     * which works because filterText is declared, and so set, earlier.
     */
    private static FilterBox filterScreen = new FilterBox();

    public FolderMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }


    private static void loadItems() {
        // Any failure, such as a missing resource, is swallowed; items may then stay null, and the
        // catch in refreshList leaves the list empty.
        try {
            InputStream iStrm = instance.getClass().getResourceAsStream("/list.txt");
            byte[] data = new byte[iStrm.available()];
            int len = iStrm.read(data);
            String str = new String(data, 0, len, "utf-8");
            iStrm.close();
            int i;
            int l;
            int k = 0;
            while(true) {
                k = str.indexOf('\n', k);
                if (k == -1)
                    break;
                ++itemCount; k++;}
            
            items = new String[itemCount];
            k = 0;
            // Example: "a\nb\n" gives itemCount 3 and the items "a", "b" and a final empty string
            // after the trailing break.
            for(i = 0; i < itemCount; i++) {
                l = str.indexOf('\n', k);
                if (l == -1) {
                    items[i] = str.substring(k);
                    break; }
                items[i] = str.substring(k, l);
                k = l + 1;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void refreshList() {
        mainList.deleteAll();
        try {
            for(int i = 0; i < itemCount; i++) {                
                // Matching ignores case by upper-casing both sides; an empty filter keeps every
                // item.
                if (filterText == "" || 
                	items[i].toUpperCase().indexOf(filterText.toUpperCase()) != -1)
                    mainList.append(items[i], null);
            }
        } catch(Exception e) {
            // ignore
        }
        
    }


    public void commandAction(Command command, Displayable displayable) {
        // Commands are told apart by priority: 0 (SELECT_COMMAND) shows aboutScreen, 1 exits, 2
        // shows calcScreen, 3 shows the filter box.
        switch(command.getPriority()) {
            case 2:
                display.setCurrent(calcScreen);
                break;
            case 1:
                this.notifyDestroyed();
                break;
            case 0:
				display.setCurrent(aboutScreen);
				break;
            case 3: 
                display.setCurrent(filterScreen);
				break;
            
        }
    }

    public void startApp() {
        loadItems();
        mainList.setCommandListener(this);
        mainList.addCommand(exitCommand);
        mainList.addCommand(filterCommand);
        mainList.addCommand(selectCommand);
        mainList.addCommand(calcCommand);
        refreshList();
        display.setCurrent(mainList);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
