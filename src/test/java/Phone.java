import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * MicroEmulator's headless phone, started on the MIDlet jar as the README starts it, with the
 * stand-in for the phone's file API; the tests work its screens as a user would.
 */
final class Phone {

    /** Starts the MIDlet jar, with memory as the phone's memory. */
    static void start(File memory) {
        System.setProperty("fsRoot", memory.getPath());
        Headless.main(new String[] {"--impl", "com.siemens.mp.io.file.Jsr75FileSystem",
                "--appclassloader", "relaxed", System.getProperty("midlet.jar")});
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The current screen as "title: items", the items sorted, or "title: text" for a form or a text box. */
    static String screen() {
        Displayable d = current();
        if (d == null)
            return "";
        StringBuilder s = new StringBuilder(d.getTitle() + ":");
        if (d instanceof List) {
            java.util.List<String> items = new ArrayList<String>();
            for (int i = 0; i < ((List) d).size(); i++)
                items.add(((List) d).getString(i));
            Collections.sort(items);
            for (String item : items)
                s.append(' ').append(item);
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++)
                s.append(' ').append(((StringItem) ((Form) d).get(i)).getText());
        } else if (d instanceof TextBox) {
            s.append(' ').append(((TextBox) d).getString());
        }
        return s.toString();
    }

    /**
     * Waits up to ten seconds for the phone to show this screen, ready for the user: it takes
     * commands, and it has stayed the same for a quarter of a second, so that what the MIDlet does
     * behind it, such as FileBrowser's listing thread, is done.
     */
    static void expect(String expected) throws Exception {
        for (int i = 0, steady = 0; i < 200 && steady < 5; i++) {
            Thread.sleep(50);
            boolean ready = screen().equals(expected) && hidden("getCommandListener", current()) != null;
            steady = ready ? steady + 1 : 0;
        }
        Assert.assertEquals(expected, screen());
    }

    /** Waits up to ten seconds for this item to be selected in the current list. */
    static void expectSelected(String item) throws InterruptedException {
        for (int i = 0; i < 200 && !item.equals(selected()); i++)
            Thread.sleep(50);
        Assert.assertEquals(item, selected());
    }

    private static String selected() {
        List list = (List) current();
        return list.getSelectedIndex() < 0 ? null : list.getString(list.getSelectedIndex());
    }

    /** Calls a method that MicroEmulator's Displayable keeps to its package. */
    private static Object hidden(String method, Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    static java.util.List<String> commands() throws Exception {
        java.util.List<String> labels = new ArrayList<String>();
        for (Object c : (Vector) hidden("getCommands", current()))
            labels.add(((Command) c).getLabel());
        return labels;
    }

    /** Fires the current screen's command with this label; the select command's label is "". */
    static void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : (Vector) hidden("getCommands", d))
            if (((Command) c).getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, d);
                return;
            }
        Assert.fail("no command " + label + " on " + screen());
    }

    /** Selects this item of the current list with the list's select command. */
    static void select(String item) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(item))
                list.setSelectedIndex(i, true);
        Assert.assertEquals(item, selected());
        command("");
    }

    /** A zip with one entry, stored (method 0) or deflated (method 8) at this level. */
    static byte[] zip(String name, byte[] data, int method, int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.setLevel(level);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(method);
        if (method == ZipEntry.STORED) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setCrc(crc.getValue());
            entry.setSize(data.length);
        }
        zip.putNextEntry(entry);
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }
}
