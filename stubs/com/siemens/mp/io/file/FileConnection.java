/*
 * Stand-in for the phone's own file API (com.siemens.mp.io.file), which no registry serves. It holds
 * only what FileBrowser calls; Jsr75FileSystem hands each call on to MicroEmulator's JSR-75 file
 * connection.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {

    Enumeration list(String filter, boolean includeHidden) throws IOException;

    String getPath();

    boolean isDirectory();

    InputStream openInputStream() throws IOException;

    long fileSize() throws IOException;
}
