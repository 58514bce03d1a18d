/*
 * Drives the MIDlet end to end on the headless phone, as a user would. A class-wide temporary
 * folder becomes the phone's memory and is filled once with the roots "0:" and "4:" and their
 * folders and jars. Before each test the phone starts afresh on that memory and must first show
 * the program list. Each test then fires commands and selects items, comparing every screen with
 * the string Phone.screen builds: the title, then the sorted items or the text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The jobs of ../shared/JOBS.md, each through FolderMIDlet as the phone starts it. */
public class FolderMIDletIT {
    /**
     * Items appear in String sort order, not in the list's own order, so "Mobile Tetris" and
     * "Sudoku" come before the Cyrillic names.
     */
    static final String LIST = "Проги: Mobile Tetris Sudoku Будильник Калькулятор Шахматы";
    static final String ROOTS = "Открыть файл: 0:/ 4:/";
    /**
     * notes.txt, written into 0:, is not expected here: the browser shows only folders, with a
     * trailing slash, and jar files.
     */
    static final String FOLDER_0 = "Открыть файл: app.jar empty/ games/";
    static final String GAMES = "Открыть файл: lf.jar ru.jar";
    static final String FOLDER_4 = "Открыть файл: broken.jar noname.jar none.jar novendor.jar";
    /**
     * CRLF line ends and a closing blank line; the other jars' manifests are made from this one by
     * replace.
     */
    static final String MANIFEST = "Manifest-Version: 1.0\r\nMIDlet-Vendor: Vendor\r\nMIDlet-Name: AB\r\n\r\n";

    /** The phone's memory: the emulator reads its roots once, so all tests share it. */
    @ClassRule
    public static TemporaryFolder memory = new TemporaryFolder();

    @BeforeClass
    public static void makeMemory() throws Exception {
        // newFolder also creates the parent "0:", so this call makes both 0: and 0:/games.
        memory.newFolder("0:", "games");
        memory.newFolder("0:", "empty");
        memory.newFolder("4:");
        jar("0:/app.jar", MANIFEST);
        // Same attributes with LF-only line ends, so it must give the same folder number as
        // app.jar.
        jar("0:/games/lf.jar", MANIFEST.replace("\r", ""));
        // Matching "Vendor\r" changes only the value, since the key "MIDlet-Vendor" is followed by
        // a colon, not a CR.
        jar("0:/games/ru.jar", MANIFEST.replace("Vendor\r", "Разработчик\r").replace("AB", "Игра"));
        write("0:/notes.txt", "text".getBytes("UTF-8"));
        write("4:/broken.jar", "not a zip".getBytes("UTF-8"));
        // A valid zip whose only entry is not the manifest.
        write("4:/none.jar", Phone.zip("a.txt", new byte[1], ZipEntry.DEFLATED, 6));
        // Renaming the key removes the attribute, while the file stays a well-formed manifest.
        jar("4:/novendor.jar", MANIFEST.replace("MIDlet-Vendor", "Vendor"));
        jar("4:/noname.jar", MANIFEST.replace("MIDlet-Name", "Name"));
    }

    private static void jar(String path, String manifest) throws Exception {
        write(path, Phone.zip("META-INF/MANIFEST.MF", manifest.getBytes("UTF-8"), ZipEntry.DEFLATED, 6));
    }

    private static void write(String path, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(memory.getRoot(), path));
        out.write(data);
        out.close();
    }

    @Before
    public void start() throws Exception {
        // Restarts the phone for every test, so each test begins on the program list whatever the
        // one before left open.
        Phone.start(memory.getRoot());
        Phone.expect(LIST);
    }

    @Test
    public void startShowsListFromResource() throws Exception {
        // The empty label is the list's select command.
        assertEquals(new HashSet<String>(Arrays.asList("Выход", "Фильтр", "", "Расчет")),
                new HashSet<String>(Phone.commands()));
        List list = (List) Phone.current();
        // The list's first item is Калькулятор and its last is Sudoku, unlike the sorted order
        // that LIST shows.
        assertEquals("Калькулятор", list.getString(0));
        assertEquals("Sudoku", list.getString(list.size() - 1));
    }

    @Test
    public void filterKeepsMatchingItemsIgnoringCase() throws Exception {
        Phone.command("Фильтр");
        Phone.expect("Фильтр: ");
        ((TextBox) Phone.current()).setString("ШАХ");
        // Confirming "ШАХ" keeps Шахматы, whose letters are lower case, so the match ignores case.
        Phone.command("");
        Phone.expect("Проги: Шахматы");
        Phone.command("Фильтр");
        // The filter text typed before is still in the box.
        Phone.expect("Фильтр: ШАХ");
        ((TextBox) Phone.current()).setString("o");
        // Going back drops the unconfirmed "o", and the list keeps the earlier filter.
        Phone.command("Назад");
        Phone.expect("Проги: Шахматы");
    }

    @Test
    public void selectShowsAboutText() throws Exception {
        Phone.select("Шахматы");
        // The path is relative to the working directory, so the test expects to run from the
        // project root.
        String about = new String(Files.readAllBytes(Paths.get("src/main/resources/about.txt")), "UTF-8");
        Phone.expect("О программе: " + about);
        Phone.command("Назад");
        Phone.expect(LIST);
    }

    @Test
    public void exitReturnsToLauncher() throws Exception {
        Phone.command("Выход");
        Phone.expect("Launcher: FolderMIDlet");
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void browseListsFoldersAndJarsAndGoesBack() throws Exception {
        Phone.command("Расчет");
        Phone.expect(ROOTS);
        Phone.select("0:/");
        Phone.expect(FOLDER_0);
        Phone.select("games/");
        Phone.expect(GAMES);
        Phone.command("Назад");
        Phone.expect(FOLDER_0);
        // Going back from a folder leaves its entry selected in the parent folder.
        Phone.expectSelected("games/");
        Phone.select("empty/");
        // An empty folder shows only the title.
        Phone.expect("Открыть файл:");
        Phone.command("Назад");
        Phone.expect(FOLDER_0);
        Phone.expectSelected("empty/");
        Phone.command("Назад");
        Phone.expect(ROOTS);
        Phone.expectSelected("0:/");
        Phone.command("Назад");
        Phone.expect(LIST);
    }

    @Test
    public void jarShowsFolderNumberWithCrlfAndLfLines() throws Exception {
        Phone.command("Расчет");
        Phone.expect(ROOTS);
        Phone.select("0:/");
        Phone.expect(FOLDER_0);
        Phone.select("app.jar");
        // app.jar and lf.jar differ only in line ends, so both give 11633.
        Phone.expect("Номер папки: 11633");
        Phone.command("Назад");
        Phone.expect(FOLDER_0);
        Phone.select("games/");
        Phone.expect(GAMES);
        Phone.select("lf.jar");
        Phone.expect("Номер папки: 11633");
        Phone.command("Назад");
        Phone.expect(GAMES);
        // The manifest is UTF-8, whatever the phone's own encoding.
        Phone.select("ru.jar");
        // Other Vendor and Name values give a different number.
        Phone.expect("Номер папки: 46088");
    }

    @Test
    public void fileThatIsNotZipShowsError() throws Exception {
        Phone.command("Расчет");
        Phone.expect(ROOTS);
        Phone.select("4:/");
        Phone.expect(FOLDER_4);
        Phone.select("broken.jar");
        // Text that is not a zip fails with ZipReader's IllegalArgumentException, shown after the
        // "Ошибка: " prefix.
        Phone.expect("Ошибка: java.lang.IllegalArgumentException: Bad signature in ZIP format.");
        Phone.command("OK");
        Phone.expect(FOLDER_4);
    }

    @Test
    public void jarWithoutManifestOrAttributeShowsError() throws Exception {
        Phone.command("Расчет");
        Phone.expect(ROOTS);
        Phone.select("4:/");
        Phone.expect(FOLDER_4);
        // Each case pairs a jar in 4: with the message its error screen must show.
        String[][] cases = {
            {"none.jar", "File META-INF/MANIFEST.MF not found"},
            {"novendor.jar", "MIDlet-Vendor not found"},
            {"noname.jar", "MIDlet-Name not found"}};
        for (String[] c : cases) {
            Phone.select(c[0]);
            Phone.expect("Ошибка: java.lang.Exception: " + c[1]);
            Phone.command("OK");
            Phone.expect(FOLDER_4);
        }
    }
}
