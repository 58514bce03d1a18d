/*
 * Part of the stand-in for the phone's own file API (com.siemens.mp.io.file), which no registry
 * serves: it registers MicroEmulator's JSR-75 file connection with the emulator, given as
 * "--impl com.siemens.mp.io.file.Jsr75FileSystem". The phone's memory is the folder named by the
 * emulator's fsRoot parameter or else by the system property fsRoot; each of its subfolders is a
 * root. file:/// URLs then open as this package's FileConnection, each call handed on to the JSR-75
 * connection's call of the same name.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Enumeration;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class Jsr75FileSystem implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        if (parameters.get(FileSystem.fsRootConfigProperty) == null)
            parameters.put(FileSystem.fsRootConfigProperty, System.getProperty(FileSystem.fsRootConfigProperty));
        new FileSystem().registerImplementation(parameters);
        // Takes JSR-75's connector out without unloading it, so that its roots stay registered.
        final ConnectorDelegate jsr75 = ImplFactory.getCGFImplementation("file:");
        ImplFactory.unregistedGCF("file", jsr75);
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return asFileConnection(jsr75.open(name, mode, timeouts));
            }
        });
    }

    /**
     * The emulator's MIDlet class loader defines its own copy of this package, so the connection is
     * wrapped in that copy's Jsr75FileConnection. A method handle makes it, since a reflective
     * constructor call that repeats has its accessor class defined through the MIDlet's class loader,
     * which cannot define it.
     */
    private static Connection asFileConnection(Connection jsr75Connection) throws IOException {
        ClassLoader loader = MIDletResourceLoader.classLoader;
        try {
            Class wrapper = Class.forName(Jsr75FileConnection.class.getName(), true,
                    loader != null ? loader : Jsr75FileConnection.class.getClassLoader());
            return (Connection) MethodHandles.publicLookup().findConstructor(wrapper,
                    MethodType.methodType(void.class, javax.microedition.io.file.FileConnection.class))
                    .invoke(jsr75Connection);
        } catch (Throwable e) {
            throw new IOException(e.toString());
        }
    }

    public static final class Jsr75FileConnection implements FileConnection {
        private final javax.microedition.io.file.FileConnection connection;

        public Jsr75FileConnection(javax.microedition.io.file.FileConnection connection) {
            this.connection = connection;
        }

        public Enumeration list(String filter, boolean includeHidden) throws IOException {
            return connection.list(filter, includeHidden);
        }

        public String getPath() {
            return connection.getPath();
        }

        public boolean isDirectory() {
            return connection.isDirectory();
        }

        public InputStream openInputStream() throws IOException {
            return connection.openInputStream();
        }

        public long fileSize() throws IOException {
            return connection.fileSize();
        }

        public void close() throws IOException {
            connection.close();
        }
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
