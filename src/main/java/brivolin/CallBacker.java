/*
 * Copies new call-log rows from local backup folders into a Google Calendar as events, using the
 * gdata calendar client and SQLite over JDBC. run first signs in and fetches the user's own
 * calendars, then scans each directory under the root path: LoadContacts fills the shared contact
 * list from an address-book database, and ReadCalls reads call rows newer than the ID that
 * Settings holds for that database file. Each call goes to AddCall, which builds a titled event,
 * posts it, and records its ID in Settings so a later pass resumes after it. Progress goes to the
 * parent window's log and to the debugger.
 */
package brivolin;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarFeed;
import com.google.gdata.data.extensions.When;

import iphonelibrary.Debugger;
import iphonelibrary.OperatingSystem;
import iphonelibrary.Utilities;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Runnable, so run can be handed to a thread; run catches its own exceptions and reports them
 * through the log instead of throwing.
 */
public class CallBacker implements Runnable
{
    private String m_Username = "";
    private String m_Password = "";
    private String m_RootPath = "";
    private Debugger m_Debugger = null;
    private boolean m_TrialMode = true;
    /**
     * Receives user-facing log lines and owns the Settings whose per-database last call IDs are
     * read and updated here.
     */
    private frmMain m_Parent = null;
    /**
     * Must match one of the m_Timezones keys exactly, because AddCall looks this label up to get
     * the hour offset.
     */
    private String m_Timezone = "";
    /**
     * Set by run on sign-in and used by AddCall to insert events, so AddCall only works after run
     * has connected.
     */
    private CalendarService m_Service = null;
    private CalendarEntry m_Calendar = null;
    /**
     * Grows with every address-book database loaded during run and is never cleared, so contacts
     * from all folders are searched together; duplicates are kept and getContact returns the first
     * match.
     */
    private ArrayList<Contact> m_Contacts = new ArrayList<Contact>();
    /**
     * Display label to whole-hour UTC offset, from +12 down to -12.
     */
    private HashMap<String, Integer> m_Timezones = new HashMap<String, Integer>();
    
    public CallBacker(frmMain parent, boolean trialmode, Debugger debugger, String Username, String Password, String Timezone)
    {
        m_Debugger = debugger;
        m_Username = Username;
        m_Password = Password;
        m_TrialMode = trialmode;
        m_Parent = parent;
        m_Timezone = Timezone;
        m_Timezones.put("(UTC +12) New Zealand", 12);
        m_Timezones.put("(UTC +11) Solomon Islands", 11);
        m_Timezones.put("(UTC +10) Papua New Guinea", 10);
        m_Timezones.put("(UTC +9) Japan", 9);
        m_Timezones.put("(UTC +8) China", 8);
        m_Timezones.put("(UTC +7) Thailand", 7);
        m_Timezones.put("(UTC +6) Russia", 6);
        m_Timezones.put("(UTC +5) Pakistan", 5);
        m_Timezones.put("(UTC +4) United Arab Emirates", 4);
        m_Timezones.put("(UTC +3) Uganda", 3);
        m_Timezones.put("(UTC +2) Egypt", 2);
        m_Timezones.put("(UTC +1) Angola", 1);
        m_Timezones.put("(UTC 0) Ghana", 0);
        m_Timezones.put("(UTC -1) Portugal", -1);
        m_Timezones.put("(UTC -2) Greenland", -2);
        m_Timezones.put("(UTC -3) Brazil", -3);
        m_Timezones.put("(UTC -4) Atlantic: Puerto Rico", -4);
        m_Timezones.put("(UTC -5) Eastern: New York", -5);
        m_Timezones.put("(UTC -6) Central: Illinois", -6);
        m_Timezones.put("(UTC -7) Mountain: Arizona", -7);
        m_Timezones.put("(UTC -8) Pacific: Los Angeles", -8);
        m_Timezones.put("(UTC -9) Alaska", -9);
        m_Timezones.put("(UTC -10) Hawaii", -10);
        m_Timezones.put("(UTC -11) American Samoa", -11);
        m_Timezones.put("(UTC -12) Baker Island", -12);
    }

    /**
     * Connects first, so a failed sign-in stops before any file is read; then walks every backup
     * directory. Any exception ends the whole run, including one thrown by AddCall partway through
     * a database, and is reported in the final catch.
     */
    public void run()
    {
        try
        {
            m_Debugger.Add("Entered run");
            // Candidate call database names; each one present in a folder is read separately, with
            // its own last call ID keyed by its full path.
            ArrayList<String> filenames = new ArrayList<String>();
            filenames.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca");
            filenames.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca.mddata");
            filenames.add("2b2b0084a1bc3a5ac8c27afdf14afb42c61a19ca.mdbackup");

            //connect to google calendar
            CalendarFeed resultFeed = null;
            try
            {
                m_Service = new CalendarService("BrivoLin");
                m_Service.setUserCredentials(m_Username, m_Password);
                m_Debugger.Add("Iterating existing calendars");
                // Fetching the owned-calendars feed exercises the credentials before any backup is
                // read.
                URL feedUrl = new URL("https://www.google.com/calendar/feeds/default/owncalendars/full");
                resultFeed = m_Service.getFeed(feedUrl, CalendarFeed.class);
            }
            catch (Exception ex)
            {
                m_Debugger.Add("Failed to establish calendar connection: " + ex.getMessage());
                m_Parent.AddLog("Failed to connect to calendar, are you sure your username and password are correct?");
                // Rethrown so the outer catch logs it and run returns without scanning folders.
                throw new Exception("Failed to connect to calendar, are you sure your username and password are correct?");
            }

            //load the contacts and new calls from each backup folder
            try
            {
                m_Debugger.Add("Loading contacts");
                // Separator for building file paths: backslash by default, slash when the OS is
                // Mac.
                char folderBreak = '\\';
                if (Utilities.getOs() == OperatingSystem.Mac)
                {
                    folderBreak = '/';
                }
                m_RootPath = Utilities.getRootPath(m_Debugger);
                m_Debugger.Add("Iterating directories under " + m_RootPath);
                List<String> dirs = Utilities.getDirectories(m_Debugger, m_RootPath);
                // An empty directory list is treated as an error and reported through the outer
                // catch.
                if (dirs.size() > 0)
                {
                    m_Debugger.Add("Found " + dirs.size() + " directories");
                    for (int i = 0; i < dirs.size(); i++)
                    {
                        String folder = dirs.get(i);
                        m_Debugger.Add("Entered folder " + folder);

                        //try to find the address book database
                        String abook = folder + folderBreak + "31bb7ba8914766d4ba40d6dfb6113c8b614be442";
                        m_Debugger.Add("Checking for AB dbs at " + abook);
                        File test = new File(abook);
                        if (test.exists())
                        {
                            m_Debugger.Add("File exists");
                            // Contacts must be loaded before ReadCalls below, because ReadCalls
                            // matches each call's number against m_Contacts while reading.
                            LoadContacts(abook);
                        }
                        else
                        {
                            m_Debugger.Add("File does not exist.");
                        }
                        //check each of the known call database file names
                        for (int j = 0; j < filenames.size(); j++)
                        {
                            if (Utilities.getOs() == OperatingSystem.Mac)
                            {
                                folderBreak = '/';
                            }
                            String db = folder + folderBreak + filenames.get(j);
                            m_Debugger.Add("Checking for call dbs at " + db);
                            test = new File(db);
                            if (test.exists())
                            {
                                m_Debugger.Add("File exists");
                                // getLastCall returns 0 for a path never stored, so the query
                                // takes every row; otherwise only rows with a higher ROWID come
                                // back.
                                ArrayList<Call> calls = ReadCalls(db, m_Parent.m_Settings.getLastCall(db));
                                if (calls.size() > 0)
                                {
                                    m_Debugger.Add("Found " + calls.size() + " new calls");
                                    m_Parent.AddLog("Found " + calls.size() + " new calls");
                                    // Trial mode posts at most the first three calls of each
                                    // database file, e.g. 10 new calls gives calls 1 to 3 only;
                                    // AddCall still records the ID of each call it posts.
                                    if (m_TrialMode)
                                    {
                                        for (int k = 0; k < 3 && k < calls.size(); k++)
                                        {
                                            m_Parent.AddLog("Adding call " + (k + 1));
                                            AddCall(calls.get(k), db);
                                        }
                                        m_Parent.AddLog("Stopping backup, this is a trial.");
                                    }
                                    else
                                    {
                                        for (int k = 0; k < calls.size(); k++)
                                        {
                                            m_Parent.AddLog("Adding call " + (k + 1));
                                            AddCall(calls.get(k), db);
                                        }
                                    }
                                }
                                else
                                {
                                    m_Debugger.Add("No calls found in database");
                                }
                            }
                            else
                            {
                                m_Debugger.Add("File does not exist.");
                            }
                        }
                    }
                }
                else
                {
                    m_Debugger.Add("No directories were found.");
                    m_Parent.AddLog("No IPhone backups were found.");
                    throw new Exception("No IPhone backups are present.  Please contact support.");
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            //all done
            m_Parent.AddLog("All done!");
            m_Debugger.Add("Leaving run");
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Error in run: " + ex.getMessage());
            m_Parent.AddLog("There was an error: " + ex.getMessage());
        }
    }

    /**
     * Builds one event for a call and posts it to the user's private calendar feed. The title is
     * chosen by flag, then by duration; the body lists duration, number and contact name; and the
     * start and end times carry the offset for m_Timezone. The last call ID for db is saved only
     * after insert returns, so a failed insert throws before the ID advances.
     */
    private void AddCall(Call call, String db) throws Exception
    {
        m_Debugger.Add("Entered addcall with parameters");
        m_Debugger.Add("contact = " + call.getContact().getFirstName() + " " + call.getContact().getLastName() + " (" + call.getContact().getNumber() + ")");
        m_Debugger.Add("id = " + call.getID());
        m_Debugger.Add("starttime = " + call.getStartTime().toString());
        m_Debugger.Add("endtime = " + call.getEndTime().toString());
        URL postUrl = new URL("https://www.google.com/calendar/feeds/" + m_Username + "/private/full");
        CalendarEventEntry myEntry = new CalendarEventEntry();
        // Flag 5 is checked first, so an outgoing call with duration 0 is still titled Outgoing;
        // otherwise duration 0 means Missed, e.g. flag 4 with duration 0 gives Missed Call, and
        // flag 4 with duration 30 gives Incoming Call.
        if (call.getFlag() == 5)
        {
            myEntry.setTitle(new com.google.gdata.data.PlainTextConstruct("Outgoing Call"));
        }
        else if (call.getDuration() == 0)
        {
            myEntry.setTitle(new com.google.gdata.data.PlainTextConstruct("Missed Call"));
        }
        else
        {
            myEntry.setTitle(new com.google.gdata.data.PlainTextConstruct("Incoming Call"));
        }
        // For a 30 second call the body reads: Duration: 30 seconds, a blank line, Phone Number:
        // the number, a blank line, then Contact: first and last name.
        StringBuilder sb = new StringBuilder();
        sb.append("Duration: ");
        sb.append(call.getDuration());
        sb.append(" seconds");
        sb.append("\r\n\r\n");
        sb.append("Phone Number: ");
        sb.append(call.getContact().getNumber());
        sb.append("\r\n\r\nContact: ");
        sb.append(call.getContact().getFirstName());
        sb.append(" ");
        sb.append(call.getContact().getLastName());

        myEntry.setContent(
        new com.google.gdata.data.PlainTextConstruct(sb.toString()));
        DateTime startTime = new DateTime(call.getStartTime());
        DateTime endTime = new DateTime(call.getEndTime());
        // The event shows the chosen timezone's wall time and offset, e.g. "-05:00" for UTC -5.
        int shift = m_Timezones.get(m_Timezone) * 60;
        // The shift is in minutes, the hour offset times 60, e.g. (UTC -5) Eastern: New York gives
        // -300 and (UTC +12) New Zealand gives 720.
        startTime.setTzShift(shift);
        endTime.setTzShift(shift);
        When eventTimes = new When();
        eventTimes.setStartTime(startTime);
        eventTimes.setEndTime(endTime);
        myEntry.addTime(eventTimes);
        m_Service.insert(postUrl, myEntry);
        // Recorded per call rather than once per batch, so an exception on a later call still
        // keeps the IDs of calls already posted.
        m_Parent.m_Settings.setLastCall(db, call.getID());
    }

    /**
     * Returns calls from the SQLite call table whose ROWID exceeds lastcall, each matched to a
     * contact. If opening or querying fails, the error is logged and the calls read so far are
     * returned, possibly none; the connection is closed in every case.
     */
    private ArrayList<Call> ReadCalls(String path, int lastcall)
    {
        m_Debugger.Add("Entered readcalls(" + path + ", " + lastcall + ")");
        ArrayList<Call> toReturn = new ArrayList<Call>();
        Connection conn = null;

        try
        {
            // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite: URL.
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            Statement stat = conn.createStatement();
            StringBuilder query = new StringBuilder();
            // lastcall is appended as digits, e.g. 42 gives select * from call where ROWID > 42;
            query.append("select * from call where ROWID > ");
            query.append(lastcall);
            query.append(";");
            ResultSet rs = stat.executeQuery(query.toString());
            while (rs.next())
            {
                Call call = new Call();
                call.setID(rs.getInt("ROWID"));
                call.setDuration(rs.getInt("duration"));
                // The date column is in seconds since the epoch, while Date takes milliseconds,
                // hence the factor of 1000.
                call.setStartTime(new Date(rs.getLong("date") * 1000));
                if (call.getDuration() == 0)
                {
                    // A zero-length call gets a one-second span so its end comes after its start,
                    // e.g. date 1000 gives an end of 1001 seconds.
                    call.setEndTime(new Date(((rs.getLong("date") + 1) * 1000)));
                }
                else
                {
                    // Otherwise the end is the start plus the duration, e.g. date 1000 and
                    // duration 30 give 1030 seconds, stored as 1030000 ms.
                    call.setEndTime(new Date(((rs.getLong("date") + call.getDuration()) * 1000)));
                }
                Contact match = getContact(rs.getString("address"));
                // No contact has this normalized number, so the raw address is kept and both names
                // are set to Unknown.
                if (match == null)
                {
                    call.setContact(new Contact("Unknown", "Unknown", rs.getString("address")));
                }
                else
                {
                    call.setContact(match);
                }
                call.setFlag(rs.getInt("flags"));
                toReturn.add(call);
            }
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Failed to read sql database: " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ex)
            {
                m_Debugger.Add("Failed to close sql database: " + ex.getMessage());
            }
        }
        return toReturn;
    }

    /**
     * Appends every phone number row of an address-book database to m_Contacts, passing each
     * number through Utilities.normalizeNumber so it compares equal to numbers normalized in
     * getContact. A failure is logged and keeps whatever rows were already added.
     */
    private void LoadContacts(String path)
    {
        m_Debugger.Add("Entered LoadContacts(" + path + ")");
        Connection conn = null;
        try
        {
            Class.forName("org.sqlite.JDBC");
            conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            Statement stat = conn.createStatement();
            StringBuilder query = new StringBuilder();
            query.append("SELECT ABMultiValue.value, ABPerson.First, ABPerson.Last FROM ABMultiValue, ABPerson WHERE ABMultiValue.record_id = ABPerson.ROWID AND property = 3");
            ResultSet rs = stat.executeQuery(query.toString());
            while (rs.next())
            {
                m_Contacts.add(new Contact(rs.getString("First"), rs.getString("Last"), Utilities.normalizeNumber(rs.getString("value"))));
            }
        }
        catch (Exception ex)
        {
            m_Debugger.Add("Failed to read contacts sql database: " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ex)
            {
                m_Debugger.Add("Failed to close contacts sql database: " + ex.getMessage());
            }
        }
    }

    /**
     * Linear search of m_Contacts by normalized number with exact string equality; returns the
     * first match, or null when nothing matches or the list is empty.
     */
    private Contact getContact(String number)
    {
        String theNumber = Utilities.normalizeNumber(number);
        for (int i = 0; i < m_Contacts.size(); i++)
        {
            if (m_Contacts.get(i).getNumber().equals(theNumber))
            {
                return m_Contacts.get(i);
            }
        }
        return null;
    }
}
