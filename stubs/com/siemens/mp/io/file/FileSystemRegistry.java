/*
 * Stand-in for the phone's own file API (com.siemens.mp.io.file), which no registry serves. It holds
 * only what FileBrowser calls and hands the work on to MicroEmulator's JSR-75 file connection, which
 * Jsr75FileSystem registers with the emulator.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry {

    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
