/*
 * Writes a licence key and two call positions through one Settings, reads them back through a
 * second Settings on the same file in a temporary folder, and checks that a database path never
 * stored reads as 0.
 */
package brivolin;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest
{
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @Test
    public void writtenSettingsAreReadBack() throws Exception
    {
        String location = new File(m_Folder.getRoot(), "settings.xml").getPath();
        Settings settings = new Settings(location);
        settings.setLicense("KEY-1");
        settings.setLastCall("/backup/a/db", 7);
        settings.setLastCall("/backup/b/db", 12);
        settings.Write();

        Settings read = new Settings(location);
        assertEquals("KEY-1", read.getLicense());
        assertEquals(7, read.getLastCall("/backup/a/db"));
        assertEquals(12, read.getLastCall("/backup/b/db"));
        assertEquals(0, read.getLastCall("/backup/c/db"));
    }
}
