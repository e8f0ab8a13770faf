package iphonelibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class Utilities
{
    /**
     * Windows when os.name says so, else Mac: iTunes keeps backups only on those two.
     */
    public static OperatingSystem getOs()
    {
        if (System.getProperty("os.name").startsWith("Windows"))
        {
            return OperatingSystem.Windows;
        }
        return OperatingSystem.Mac;
    }

    /**
     * The folder under which iTunes keeps one folder per device backup.
     */
    public static String getRootPath(Debugger debugger)
    {
        String path;
        if (getOs() == OperatingSystem.Windows)
        {
            path = System.getenv("APPDATA") + "\\Apple Computer\\MobileSync\\Backup";
        }
        else
        {
            path = System.getProperty("user.home") + "/Library/Application Support/MobileSync/Backup";
        }
        debugger.Add("Root path is " + path);
        return path;
    }

    /**
     * The full paths of the folders directly under path, none when path is missing.
     */
    public static List<String> getDirectories(Debugger debugger, String path)
    {
        List<String> dirs = new ArrayList<String>();
        File[] files = new File(path).listFiles();
        if (files == null)
        {
            debugger.Add("Could not list " + path);
            return dirs;
        }
        for (File file : files)
        {
            if (file.isDirectory())
            {
                dirs.add(file.getPath());
            }
        }
        return dirs;
    }

    /**
     * Keeps the digits only, and of more than ten the last ten, so "+1 (555) 010-1234" and
     * "5550101234" are the same number.
     */
    public static String normalizeNumber(String number)
    {
        if (number == null)
        {
            return "";
        }
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() > 10)
        {
            return digits.substring(digits.length() - 10);
        }
        return digits;
    }

    /**
     * Asks the system's hostname command, which needs no name lookup.
     */
    public static String getComputerName()
    {
        try
        {
            Process process = new ProcessBuilder("hostname").start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                return reader.readLine().trim();
            }
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    public static void MsgBox(String message)
    {
        JOptionPane.showMessageDialog(null, message);
    }
}
