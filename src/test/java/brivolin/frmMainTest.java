package brivolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the windows as a user does: the main window is opened with the user's home in a folder
 * of the test's own.
 */
public class frmMainTest
{
    @Rule
    public TemporaryFolder m_Home = new TemporaryFolder();

    protected frmMain m_Main = null;

    @Before
    public void openMainWindow() throws Exception
    {
        System.setProperty("user.home", m_Home.getRoot().getPath());
        SwingUtilities.invokeAndWait(() -> m_Main = new frmMain());
    }

    @After
    public void closeWindows()
    {
        for (Window window : Window.getWindows())
        {
            window.dispose();
        }
    }

    protected String settingsFile()
    {
        return new File(m_Home.getRoot(), "BrivoLin.xml").getPath();
    }

    /**
     * The first component of that exact class under root whose text is text, or any text when null.
     */
    protected static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for (Component child : root.getComponents())
        {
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

    protected static <T extends Window> T showing(Class<T> type, long millis) throws Exception
    {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            for (Window window : Window.getWindows())
            {
                if (type.isInstance(window) && window.isShowing())
                {
                    return type.cast(window);
                }
            }
        }
        return null;
    }

    protected static void click(Container root, String button)
    {
        SwingUtilities.invokeLater(() -> find(root, javax.swing.JButton.class, button).doClick());
    }

    @Test
    public void resetReadsStoredDatabasesFromTheirFirstCallAndSavesThat() throws Exception
    {
        m_Main.m_Settings.setLastCall("/backup/a/db", 5);
        m_Main.m_Settings.Write();

        click(m_Main, "Reset");
        for (int i = 0; i < 100 && new Settings(settingsFile()).getLastCall("/backup/a/db") != 0; i++)
        {
            Thread.sleep(50);
        }

        assertEquals(0, new Settings(settingsFile()).getLastCall("/backup/a/db"));
        assertEquals(0, m_Main.m_Settings.getLastCall("/backup/a/db"));
    }

    @Test
    public void licenseWindowStoresNoKeyThatTheServerRefusesAndIgnoresABlankOne() throws Exception
    {
        click(m_Main, "License");
        frmLicense license = showing(frmLicense.class, 5000);
        JTextField key = find(license, JTextField.class, null);

        click(license, "OK");
        assertNull(showing(JDialog.class, 1000));

        SwingUtilities.invokeAndWait(() -> key.setText("ABCD-1234"));
        click(license, "OK");
        JDialog dialog = showing(JDialog.class, 5000);
        JOptionPane pane = find(dialog, JOptionPane.class, null);
        assertEquals("That license key could not be activated.  Please contact support.", pane.getMessage());
        dialog.dispose();

        assertEquals("", m_Main.m_Settings.getLicense());
        assertEquals("", new Settings(settingsFile()).getLicense());
    }
}
