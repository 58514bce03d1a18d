/*
 * Lets the user walk the device file system from its roots, listing only folders and names
 * containing ".jar", and reads a chosen file whole into a FolderNumberForm. Opening a folder or
 * going back changes currentPath, then a RefreshingList shows a placeholder, reruns refresh on its
 * own thread and switches to FolderMIDlet.calcScreen. selectionStack holds a list index per depth,
 * which is restored after each refresh. Failures while navigating or reading open an ErrorForm
 * that leads back to this list.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List implements CommandListener {
    /**
     * Empty means the list of roots; entry names are appended to it directly, so a non-empty value
     * ends with a separator.
     */
    private String currentPath = "";
    private int depth = 0;
    /**
     * Index chosen when entering each folder, stored by depth, with room for 50 levels.
     */
    private int[] selectionStack = new int[50];
    private Command backCommand = new Command("Назад", Command.CANCEL, 1);

    public FileBrowser() {
        super("Открыть файл", List.IMPLICIT);
        addCommand(List.SELECT_COMMAND);
        addCommand(backCommand);
        setCommandListener(this);
        refresh();
    }

    /** Загружает список папок и .jar-файлов в текущей папке, кладёт в себя. */
    public void refresh() {
        deleteAll();

        // Listing errors are swallowed, leaving the list with whatever was appended before the
        // failure.
        try {
            Enumeration e = listDirectory(currentPath);
            while (e.hasMoreElements()) {
                String fname = (String) e.nextElement();
                // Any name containing ".jar" passes, not only a suffix, so "a.jar.txt" is listed
                // too.
                if (isDirectory(currentPath + fname) == false
                 && fname.indexOf(".jar") == -1) continue;
                append(fname, null);
            }

        } catch (Exception e) {
        }
    }

    private static Enumeration listDirectory(String path) throws Exception {
        if (path == "") return FileSystemRegistry.listRoots();

        FileConnection fconn = (FileConnection) Connector.open(
                "file:///" + path);
        try {
            // The true flag asks for hidden entries as well.
            return fconn.list("*.*", true);
        } finally {
            fconn.close();
        }
    }

    private static String parentOf(String path) throws Exception {
        // Three characters or fewer, such as the root "C:/", means there is no parent folder, so
        // the roots are shown.
        if (path.length() <= 3) return ""; // "C:/"
        FileConnection fc = (FileConnection) Connector.open("file:///" + path);
        // The connection's getPath(), with its first character dropped, is taken as the parent
        // path.
        path = fc.getPath().substring(1);
        fc.close();
        return path;
    }

    private static boolean isDirectory(String url) throws Exception {
        FileConnection fconn = (FileConnection) Connector.open("file:///" + url);
        boolean isdir = fconn.isDirectory();
        fconn.close();
        return isdir;
    }

    public void commandAction(Command c, Displayable d) {
        // Commands are told apart by priority: SELECT_COMMAND has 0 and backCommand has 1.
        switch (c.getPriority()) {
            case 0:
                // An empty list has no item to open.
                if (getSelectedIndex() == -1) break;
                String itemName = currentPath + getString(getSelectedIndex());
                try {
                    if (isDirectory(itemName)) {
                        currentPath = itemName;
                        // Saves the index before moving deeper, so that returning to this level
                        // can restore it.
                        selectionStack[depth++] = getSelectedIndex();
                        new RefreshingList();
                    } else {
                        FileConnection fc = (FileConnection) Connector.open(
                                "file:///" + itemName);
                        InputStream input = fc.openInputStream();
                        // The buffer is sized from fileSize(), and readFully either fills it
                        // completely or throws.
                        byte[] buf = new byte[(int) fc.fileSize()];
                        new DataInputStream(input).readFully(buf);
                        input.close();
                        fc.close();
                        FolderMIDlet.display.setCurrent(new FolderNumberForm(buf));
                    }
                } catch (Exception e) {
                    FolderMIDlet.display.setCurrent(new ErrorForm(e, this));
                }
                break;

            case 1:
                try {
                    // At the roots, Back leaves the browser for FolderMIDlet.mainList.
                    if (currentPath == "") {
                        FolderMIDlet.display.setCurrent(FolderMIDlet.mainList);
                        break;
                    }
                    currentPath = parentOf(currentPath);
                    selectionStack[depth--] = 0;
                    new RefreshingList();
                } catch (Exception e) {
                    FolderMIDlet.display.setCurrent(new ErrorForm(e, this));
                }
                break;
        }
    }

    private final class RefreshingList extends List implements Runnable {
        private final FileBrowser owner = FileBrowser.this;

        private RefreshingList() {
            // The placeholder takes calcScreen's title, and it has no command listener, so its
            // commands do nothing while loading.
            super(FolderMIDlet.calcScreen.getTitle(), List.IMPLICIT);
            addCommand(SELECT_COMMAND);
            addCommand(backCommand);
            // Shown before the thread starts, so that the thread's switch back to the owner comes
            // after it.
            FolderMIDlet.display.setCurrent(this);
            new Thread(this).start();
        }

        public void run() {
            // The refresh runs here, off the event thread, because it opens a file connection for
            // every entry it lists.
            owner.refresh();
            // An empty folder has no item to select.
            if (owner.size() > 0)
                FolderMIDlet.calcScreen.setSelectedIndex(
                    owner.selectionStack[owner.depth], true);
            // The display is switched only after the list is filled and the selection is set.
            FolderMIDlet.display.setCurrent(FolderMIDlet.calcScreen);
        }
    }
}
