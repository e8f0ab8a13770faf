/*
 * Exercises the main window through its buttons: each test gets a fresh temporary home and a new
 * frmMain built on the event thread, while one CalendarStub started for the whole class answers
 * calendar requests over HTTPS. Clicks are queued on the event thread without waiting, so every
 * effect is checked with poll, which retries until a value appears or a time limit passes. find
 * and showing locate controls and windows by exact class and text, backup fills the form and waits
 * for a closing log line, and every window is disposed after each test.
 */
package brivolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import calendarstub.CalendarStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the windows as a user does: the main window is opened with the user's home in a folder
 * of the test's own, and the calendar is the stand-in from stubs/ on this machine.
 */
public class frmMainTest
{
    /**
     * A fresh folder per test, so settings, debug log and backup folders never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder m_Home = new TemporaryFolder();

    private frmMain m_Main = null;
    private static CalendarStub s_Calendar = null;

    @BeforeClass
    public static void startCalendar() throws Exception
    {
        // The keystore path is relative to the working directory, so the tests have to run from
        // the folder that holds stubs/.
        s_Calendar = new CalendarStub("stubs/www.google.com.p12", 443);
    }

    @AfterClass
    public static void stopCalendar()
    {
        s_Calendar.stop();
    }

    @Before
    public void openMainWindow() throws Exception
    {
        // Set before the window is built, because frmMain reads user.home only in its constructor.
        System.setProperty("user.home", m_Home.getRoot().getPath());
        // invokeAndWait builds the window on the event thread and returns only once m_Main is
        // assigned.
        SwingUtilities.invokeAndWait(() -> m_Main = new frmMain());
    }

    @After
    public void closeWindows()
    {
        // Disposes every window still open, including licence windows and message dialogs a failed
        // test left behind, so showing in the next test finds none of them.
        for (Window window : Window.getWindows())
        {
            window.dispose();
        }
    }

    private String settingsFile()
    {
        return new File(m_Home.getRoot(), "BrivoLin.xml").getPath();
    }

    /**
     * The first component of that exact class under root whose text is text, or any text when null.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        // Searches depth first in component order and matches the exact class, not subclasses:
        // asking for JTextField finds the username field and never the JPasswordField, which
        // extends JTextField.
        for (Component child : root.getComponents())
        {
            // When text is given the match is cast to AbstractButton, so text works only for
            // buttons; with null the first component of the class is taken.
            if (child.getClass() == type && (text == null || text.equals(((AbstractButton)child).getText())))
            {
                return type.cast(child);
            }
            if (child instanceof Container)
            {
                T found = find((Container)child, type, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first value that is neither null nor false within millis, else the last one.
     */
    private static <T> T poll(long millis, Supplier<T> value) throws InterruptedException
    {
        // Example: poll(5000, ...) reads the value once, then every 50 ms until it is neither null
        // nor false or 5000 ms have passed, about a hundred tries; on timeout the last value is
        // returned, so assertTrue fails on false and assertNull passes on null.
        T result = value.get();
        for (long end = System.currentTimeMillis() + millis; (result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end; result = value.get())
        {
            Thread.sleep(50);
        }
        return result;
    }

    private static <T extends Window> T showing(Class<T> type, long millis) throws Exception
    {
        return poll(millis, () ->
        {
            for (Window window : Window.getWindows())
            {
                // isShowing skips windows that are disposed or hidden, which Window.getWindows
                // still lists.
                if (type.isInstance(window) && window.isShowing())
                {
                    return type.cast(window);
                }
            }
            return null;
        });
    }

    private static void click(Container root, String button)
    {
        // invokeLater returns at once, so callers must poll for any effect; the button is looked
        // up on the event thread when the click runs.
        SwingUtilities.invokeLater(() -> find(root, javax.swing.JButton.class, button).doClick());
    }

    @Test
    public void resetReadsStoredDatabasesFromTheirFirstCallAndSavesThat() throws Exception
    {
        // Written as well as set, so the file holds 5 and reading 0 from it below proves Reset
        // saved.
        m_Main.m_Settings.setLastCall("/backup/a/db", 5);
        m_Main.m_Settings.Write();

        click(m_Main, "Reset");

        assertTrue(poll(5000, () -> new Settings(settingsFile()).getLastCall("/backup/a/db") == 0));
        assertEquals(0, m_Main.m_Settings.getLastCall("/backup/a/db"));
    }

    @Test
    public void licenseWindowStoresNoKeyThatTheServerRefusesAndIgnoresABlankOne() throws Exception
    {
        click(m_Main, "License");
        frmLicense license = showing(frmLicense.class, 5000);
        JTextField key = find(license, JTextField.class, null);

        // A blank key opens no message, so this waits the full second and expects null.
        click(license, "OK");
        assertNull(showing(JDialog.class, 1000));

        SwingUtilities.invokeAndWait(() -> key.setText("ABCD-1234"));
        click(license, "OK");
        // The key is refused, so the refusal dialog must appear within five seconds; the
        // JOptionPane is searched only inside that dialog.
        JDialog dialog = showing(JDialog.class, 5000);
        JOptionPane pane = find(dialog, JOptionPane.class, null);
        assertEquals("That license key could not be activated.  Please contact support.", pane.getMessage());
        dialog.dispose();

        // Neither memory nor the settings file may hold the refused key.
        assertEquals("", m_Main.m_Settings.getLicense());
        assertEquals("", new Settings(settingsFile()).getLicense());
    }

    /**
     * Fills in the account and the timezone, presses Backup, and gives the log once that line is in.
     */
    private String backup(String username, String password, String last) throws Exception
    {
        JTextArea log = find(m_Main, JTextArea.class, null);
        SwingUtilities.invokeAndWait(() ->
        {
            find(m_Main, JTextField.class, null).setText(username);
            find(m_Main, JPasswordField.class, null).setText(password);
            // New York gives the -05:00 offsets that the event times are checked against.
            find(m_Main, JComboBox.class, null).setSelectedItem("(UTC -5) Eastern: New York");
            // Cleared so that the wait and the returned text cover only this run.
            log.setText("");
        });
        click(m_Main, "Backup");
        // Waits up to 30 seconds for the run's closing line; assertTrue fails if it never appears.
        assertTrue(poll(30000, () -> log.getText().contains(last)));
        return log.getText();
    }

    @Test
    public void backupPostsNewCallsAsEventsAndResumesAfterTheLastOne() throws Exception
    {
        // The Mac layout under the temporary home: Utilities.getRootPath uses it whenever os.name
        // does not start with "Windows", so on Windows this folder is not where the program looks.
        File folder = new File(m_Home.getRoot(), "Library/Application Support/MobileSync/Backup/device");
        folder.mkdirs();
        try (Connection book = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "31bb7ba8914766d4ba40d6dfb6113c8b614be442")))
        {
            book.createStatement().executeUpdate("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT);"
                + "CREATE TABLE ABMultiValue (record_id INTEGER, property INTEGER, value TEXT);"
                + "INSERT INTO ABPerson VALUES (1, 'Ann', 'Lee'), (2, 'Bob', 'Roe');"
                + "INSERT INTO ABMultiValue VALUES (1, 3, '+1 (555) 010-1234'), (2, 3, '555-010-9999'), (2, 4, 'bob@example.com')");
        }
        // Kept as the full path, since Settings stores each position under the database's path.
        String db = new File(folder, "2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca").getPath();
        try (Connection calls = DriverManager.getConnection("jdbc:sqlite:" + db))
        {
            // Five calls. The expectations fit Utilities.normalizeNumber: '15550101234' keeps its
            // last ten digits, 5550101234, as does Ann's '+1 (555) 010-1234', so row 4 gets Ann
            // Lee, while '555-010-0000' matches nobody and appears as stored, with contact Unknown
            // Unknown.
            calls.createStatement().executeUpdate("CREATE TABLE call (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, duration INTEGER, flags INTEGER);"
                + "INSERT INTO call VALUES (1, '5550101234', 1000000000, 42, 5), (2, '5550109999', 1000000100, 0, 4),"
                + "(3, '555-010-0000', 1000000200, 30, 4), (4, '15550101234', 1000000300, 60, 4), (5, '5550109999', 1000000400, 10, 4)");
        }

        String log = backup("ann@example.com", "secret", "All done!");
        // No key is stored, so the window is in trial mode and the run stops after three of the
        // five calls.
        assertTrue(log, log.contains("Found 5 new calls\nAdding call 1\nAdding call 2\nAdding call 3\nStopping backup, this is a trial."));
        List<String> events = s_Calendar.getEvents("ann@example.com");
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).contains(">Outgoing Call<"));
        assertTrue(events.get(0), events.get(0).contains("Duration: 42 seconds\r\n\r\nPhone Number: 5550101234\r\n\r\nContact: Ann Lee<"));
        // End is start plus duration: row 1 ends 42 seconds after it starts, while row 2, with
        // duration 0, still ends one second after its start.
        assertTrue(events.get(0), events.get(0).contains("startTime='2001-09-08T20:46:40.000-05:00' endTime='2001-09-08T20:47:22.000-05:00'"));
        assertTrue(events.get(1), events.get(1).contains(">Missed Call<") && events.get(1).contains("Contact: Bob Roe<"));
        assertTrue(events.get(1), events.get(1).contains("startTime='2001-09-08T20:48:20.000-05:00' endTime='2001-09-08T20:48:21.000-05:00'"));
        assertTrue(events.get(2), events.get(2).contains(">Incoming Call<") && events.get(2).contains("Phone Number: 555-010-0000\r\n\r\nContact: Unknown Unknown<"));
        // Position 3 is the last call added, so the next run starts after it.
        assertTrue(poll(5000, () -> new Settings(settingsFile()).getLastCall(db) == 3));

        log = backup("ann@example.com", "secret", "All done!");
        // Only rows 4 and 5 are new, and two calls fit under the three that trial mode allows, so
        // both are added.
        assertTrue(log, log.contains("Found 2 new calls"));
        events = s_Calendar.getEvents("ann@example.com");
        assertEquals(5, events.size());
        assertTrue(events.get(3), events.get(3).contains("Duration: 60 seconds") && events.get(3).contains("Contact: Ann Lee<"));
        assertTrue(poll(5000, () -> new Settings(settingsFile()).getLastCall(db) == 5));
    }

    @Test
    public void backupEndsWithALogLineWhenSignInIsRefusedOrThereIsNoBackup() throws Exception
    {
        // The calendar refuses an empty password, so the run ends with the sign-in message.
        String log = backup("bob@example.com", "", "There was an error");
        assertTrue(log, log.contains("Failed to connect to calendar, are you sure your username and password are correct?"));

        // This test's fresh home has no backup folder, so after signing in the run reports no
        // backups and posts nothing.
        log = backup("bob@example.com", "secret", "There was an error");
        assertTrue(log, log.contains("No IPhone backups were found."));
        assertEquals(0, s_Calendar.getEvents("bob@example.com").size());
    }
}
