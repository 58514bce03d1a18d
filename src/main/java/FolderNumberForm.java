/*
 * Derives a folder number from a JAR given as bytes. It reads META-INF/MANIFEST.MF through
 * ZipReader, takes the MIDlet-Vendor and MIDlet-Name values, trims them, and hashes their
 * concatenation into a number from 0 to 65535, which the form shows as its only item. A missing
 * entry or attribute throws from the constructor, and any command returns to calcScreen.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form that displays a hash of the MIDlet vendor and name from a JAR manifest.
 */

public final class FolderNumberForm extends Form implements CommandListener {
    public FolderNumberForm(byte[] jarData) throws Exception {
        super("Номер папки");  
        this.addCommand(AboutForm.backCommand);
        this.setCommandListener(this);

        ZipReader zr = new ZipReader(jarData);

        InputStream is = zr.openEntry("META-INF/MANIFEST.MF");
        int size = zr.getEntrySize("META-INF/MANIFEST.MF");
        if (size == -1 || is == null)
            throw new Exception("File META-INF/MANIFEST.MF not found");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int r;
        // Reads at most size bytes and never asks for more than what remains; if the stream ends
        // early, the buffer is just shorter.
        while (bos.size() < size
               && (r = is.read(chunk, 0, Math.min(chunk.length, size - bos.size()))) != -1)
            bos.write(chunk, 0, r);
        is.close();
        byte[] buf = bos.toByteArray();

        //Temp manifest-variables
        String manifest = new String(buf, "utf-8");
        int startIndex;
        int endIndex;
        String vendor;  //MIDlet-Vendor
        String name;    //MIDlet-Name;

        // Parse manifest and fill temp manifest-variables
        startIndex = manifest.indexOf("MIDlet-Vendor:");
        // Moves past the colon, so the value keeps any leading space for trimSpaces to remove.
        if (startIndex != -1)
            startIndex = manifest.indexOf(":", startIndex) + 1;
        // The value ends at the LF; the CR of a CRLF line ending is cut by trimSpaces.
        endIndex = manifest.indexOf('\n', startIndex);
        // A value on the last line with no line break after it also fails here, since endIndex is
        // then -1.
        if (startIndex == -1 || endIndex == -1)
            throw new Exception("MIDlet-Vendor not found");
        vendor = manifest.substring(startIndex, endIndex);

        startIndex = manifest.indexOf("MIDlet-Name:");
        if (startIndex != -1)
            startIndex = manifest.indexOf(":", startIndex) + 1;
        endIndex = manifest.indexOf('\n', startIndex);
        if (startIndex == -1 || endIndex == -1)
            throw new Exception("MIDlet-Name not found");
        name = manifest.substring(startIndex, endIndex);        

        String hashKeyText;
        hashKeyText = trimSpaces(vendor) + trimSpaces(name);
        char[] hashKeyChars = hashKeyText.toCharArray();
        int n = hashKeyText.length();
        long hashKey = 0L;
        
        //Вычисление хеша
        for(int i = 0; i < n; i++) 
        {
        	// Polynomial hash in base 37, where long arithmetic wraps on overflow; example: "ab"
        	// gives 37 * 97 + 98 = 3687.
        	hashKey = 37L * hashKey + hashKeyChars[i];
        }
        // Java's % keeps the sign of the dividend, so a negative hash is moved into 0..65535; for
        // example, -1 becomes 65535.
        long folderNumber = hashKey % 65536L;
        if (folderNumber < 0L)
        	folderNumber += 65536L;
        append(String.valueOf(folderNumber));
    }
            
    //Удаление пробелов в начале и в конце (и всего, начиная с символа CR)
    private static String trimSpaces(String sourceStr) 
    {
        // Example: " Foo \r" is cut at the CR to " Foo ", loses one leading space per pass, and
        // then loses trailing spaces below, giving "Foo"; an empty or all-space value makes
        // charAt(-1) throw StringIndexOutOfBoundsException out of the constructor.
        do 
        {
            if (sourceStr.indexOf('\r') != -1) {
                sourceStr = sourceStr.substring(0, sourceStr.indexOf('\r'));
                continue;
            }
//      Начало с пробела
            if (sourceStr.indexOf(" ") == 0) 
            {
                sourceStr = sourceStr.substring(1);
                continue;
            }
            break;
            
        } while (true);
        
//      Удаление пробелов в конце
        for (; sourceStr.charAt(sourceStr.length() - 1) == ' '; sourceStr = sourceStr.substring(0, sourceStr.length() - 1));
        
        return sourceStr;
    }

    public final void commandAction(Command command, Displayable displayable) {
        FolderMIDlet.display.setCurrent(FolderMIDlet.calcScreen);
    }    
}
