package iphonelibrary;

import java.io.FileWriter;
import java.util.Date;

/**
 * Appends each line, with the time, to a debug log file.
 */
public class Debugger
{
    private String m_Location = "";

    public Debugger(String Location)
    {
        m_Location = Location;
    }

    /**
     * A line that can't be written is dropped, so logging never stops the caller.
     */
    public synchronized void Add(String line)
    {
        try (FileWriter writer = new FileWriter(m_Location, true))
        {
            writer.write(new Date() + " " + line + System.lineSeparator());
        }
        catch (Exception ex)
        {

        }
    }
}
