/*
 * Runs the server from a system tray icon. main first works out a per-user data directory for the
 * host OS, and on first run it creates a database and a properties file there with default
 * settings. It then builds a tray icon whose popup menu and double-click call Main.start and
 * Main.stop or open the local web page in a browser. Next it starts the server with the properties
 * file and keeps the main thread sleeping. The properties path worked out at the start is shared
 * by the first start and the Start menu item.
 */
package galsavio.vallerel.Server.Trayapp;

import galsavio.vallerel.Engine.Backend;
import galsavio.vallerel.Server.Main;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Tray menu app, wrapper for Main command.
 */
public class TrayMain
{
    /**
     * The field is static so that the mouse listener and menu actions created inside main can use
     * it to show balloon messages. It is set once the icon is built and stays null if tray setup
     * fails before then.
     */
    private static TrayIcon trayIcon = null;

    public static void main(String [] args)
    {
        String dirpath = null;
        // Upper-casing lets the WIN and MAC substring checks below match whatever case the os.name
        // property uses.
        final String osname = System.getProperty("os.name").toUpperCase();
        if(osname.contains("WIN")) {
            // On Windows the data directory sits under LOCALAPPDATA; if that variable is unset,
            // dirpath stays null and the error dialog below ends the program.
            dirpath = System.getenv("LOCALAPPDATA");
            if(dirpath != null) {
                final java.nio.file.Path dataDir =
                        java.nio.file.Paths.get(dirpath, "Ameinias");
                dirpath = dataDir.toString();
            }
        } else {
            // On other systems the directory is a hidden folder under the user's home, placed
            // inside Library/Application Support on macOS.
            dirpath = System.getProperty("user.home");
            if(osname.contains("MAC")) {
                dirpath += "/Library/Application Support";
            }
            if(dirpath != null) {
                dirpath += "/.ameinias";
            }
        }

        if(dirpath == null) {
            JOptionPane.showMessageDialog(null,
                    "Could not compute user data directory location",
                    "Ameinias", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        final java.nio.file.Path propsPathObj =
                java.nio.file.Paths.get(dirpath, "ameinias.properties");
        final String propertiesPath = propsPathObj.toString();
        final File propsFile = new File(propertiesPath);
        // Setup runs only when the properties file is missing; an existing file is used as is.
        if(!propsFile.exists()) {
            try {
                // No properties file yet: create the database and
                // write a properties file with defaults.
                propsFile.getParentFile().mkdirs();
                final int portNumber = 7076;
                final String webRoot = "web";
                // The database file sits beside the properties file and is addressed by a SQLite
                // JDBC URL.
                final String connStr = "jdbc:sqlite:"
                        + java.nio.file.Paths.get(dirpath,
                                "ameinias.db").toString();
                // The database is created before the properties file is written, so a failure here
                // leaves no properties file and setup runs again on the next launch.
                Backend.createDatabase(connStr);

                final java.nio.file.Path propsOutPath =
                        java.nio.file.Paths.get(dirpath, "ameinias.properties");

                final java.util.Properties props = new java.util.Properties();
                props.setProperty("connectionString", connStr);
                props.setProperty("webRoot", webRoot);
                props.setProperty("listenPort", Integer.toString(portNumber));

                try(final java.io.OutputStream output =
                        new FileOutputStream(propsOutPath.toString()))
                {
                    // Properties.store with a null comment still writes a timestamp header line.
                    props.store(output, null);
                }
            } catch(ClassNotFoundException |
                    IOException |
                    java.sql.SQLException e)
            {
                // Any setup failure is shown in a dialog and ends the process with status 1.
                JOptionPane.showMessageDialog(null,
                        "Error creating user database: " + e.toString(),
                        "Ameinias", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        }

        try {
            // Without tray support there is no UI to offer, so the program exits with status 1.
            if(!SystemTray.isSupported()) {
                System.err.println("System tray not supported. Exiting");
                System.exit(1);
            }

            final SystemTray tray = SystemTray.getSystemTray();
            final PopupMenu popup = new PopupMenu();

            final String iconName = "/images/droopynar-32.png";
            // The icon is read from the classpath; a missing resource becomes a
            // FileNotFoundException that the outer catch handles.
            final java.net.URL imageURL = TrayMain.class.getResource(iconName);
            if(imageURL == null) {
                throw new FileNotFoundException("image not found: "
                        + iconName);
            }

            final BufferedImage biconimage =
                    ImageIO.read(imageURL);
            // A throwaway TrayIcon supplies the tray's icon width, and passing -1 as the height
            // keeps the image's aspect ratio when it is scaled to that width.
            final java.awt.Image iconimage =
                    biconimage.getScaledInstance(
                            new TrayIcon(biconimage).getSize().width,
                            -1,
                            java.awt.Image.SCALE_SMOOTH);

            trayIcon = new TrayIcon(iconimage, "Ameinias", popup);
            trayIcon.addMouseListener(new MouseListener() {
                @Override
                public final void mouseClicked(java.awt.event.MouseEvent evt)
                {
                    // Only clicks with a count of two or more open the browser.
                    if(evt.getClickCount() >= 2) {
                        final int listenPort = Main.getListenPort();
                        // A listen port of 0 is taken to mean the server is not running, so a
                        // notice is shown instead of opening a page.
                        if(0 == listenPort) {
                            trayIcon.displayMessage("Ameinias",
                                    "Player is not running, no GUI to show!",
                                    TrayIcon.MessageType.INFO);
                        } else {
                            try {
                                // Builds an http URI for localhost at the reported port, with the
                                // path "/".
                                final URI uri = new URI("http", null, "localhost",
                                        listenPort, "/", null, null);
                                Desktop desktop = null;
                                if(Desktop.isDesktopSupported()) {
                                    desktop = Desktop.getDesktop();
                                }
                                // If the desktop cannot browse, nothing is shown and the click has
                                // no visible effect.
                                if(desktop != null
                                        && desktop.isSupported(Desktop.Action.BROWSE))
                                {
                                    desktop.browse(uri);
                                }
                            } catch(URISyntaxException | IOException e) {
                                trayIcon.displayMessage("Ameinias",
                                        "Could not launch browser: " + e.toString(),
                                        TrayIcon.MessageType.WARNING);
                            }
                        }
                    }
                }

                @Override
                public final void mousePressed(java.awt.event.MouseEvent evt) { }

                @Override
                public final void mouseReleased(java.awt.event.MouseEvent evt) { }

                @Override
                public final void mouseEntered(java.awt.event.MouseEvent evt) { }

                @Override
                public final void mouseExited(java.awt.event.MouseEvent evt) { }
            });

            MenuShortcut miShortcut =
                    new MenuShortcut(KeyEvent.getExtendedKeyCodeForChar('S'));
            MenuItem item = new MenuItem("Show In Browser", miShortcut);
            item.addActionListener(new ActionListener() {
                @Override
                public final void actionPerformed(ActionEvent e) {
                    // These are the same steps as the double-click handler: check the port, then
                    // open the local page or report why it cannot be opened.
                    final int listenPort = Main.getListenPort();
                    if(0 == listenPort) {
                        trayIcon.displayMessage("Ameinias",
                                "Player is not running, no GUI to show!",
                                TrayIcon.MessageType.INFO);
                    } else {
                        try {
                            final URI uri = new URI("http", null, "localhost",
                                    listenPort, "/", null, null);
                            Desktop desktop = null;
                            if(Desktop.isDesktopSupported()) {
                                desktop = Desktop.getDesktop();
                            }
                            if(desktop != null
                                    && desktop.isSupported(Desktop.Action.BROWSE))
                            {
                                desktop.browse(uri);
                            }
                        } catch(URISyntaxException | IOException ex) {
                            trayIcon.displayMessage("Ameinias",
                                    "Could not launch browser: " + ex.toString(),
                                    TrayIcon.MessageType.WARNING);
                        }
                    }
                }
            });
            popup.add(item);

            // AWT draws a MenuItem labelled with a single dash as a separator.
            popup.add(new MenuItem("-"));

            MenuItem mi = new MenuItem("Stop");
            mi.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Main.stop();
                }
            });
            popup.add(mi);

            mi = new MenuItem("Start");
            mi.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Reuses the properties path worked out at startup, so a restart reads the
                    // same settings.
                    Main.start(propertiesPath);
                }
            });
            popup.add(mi);

            popup.add(new MenuItem("-"));

            miShortcut = new MenuShortcut(KeyEvent.getExtendedKeyCodeForChar('E'));
            MenuItem menuItem = new MenuItem("Exit", miShortcut);
            menuItem.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The server is stopped before the JVM exits with status 0.
                    Main.stop();
                    System.exit(0);
                }
            });
            popup.add(menuItem);

            tray.add(trayIcon);

            // The server starts only after the icon is in the tray, so its menu is available while
            // the server runs.
            Main.start(propertiesPath);

            // This loop keeps main from returning; interruptions are ignored, so the loop never
            // ends on its own.
            while(true) {
                try {
                    Thread.sleep(100000);
                } catch(InterruptedException e) {
                    ;
                }
            }
        } catch(AWTException | IOException ex) {
            // Tray setup errors are only printed, and main then returns.
            System.err.println("Error creating the system tray menu");
            System.err.println(ex.toString());
            System.err.println("TrayMain exiting");
        }
    }
}
