/*
 * Holds one call-log row: ID, contact, start and end times, flag and duration in seconds.
 * CallBacker.ReadCalls fills it, and AddCall reads it to build a calendar event.
 */
package brivolin;

import java.util.Date;

public class Call
{

    private int m_ID = 0;
    private Contact m_Contact;
    private Date m_StartTime;
    private Date m_EndTime;
    /**
     * AddCall titles a call Outgoing only when the flag equals 5; this default of 4 does not.
     */
    private int m_Flag = 4;
    /**
     * Seconds; 0 makes AddCall title the call Missed, and ReadCalls then gives it a one-second
     * span.
     */
    private int m_Duration = 0;

    public void setID(int value)
    {
        m_ID = value;
    }
    public void setContact(Contact value)
    {
        m_Contact = value;
    }
    public void setStartTime(Date value)
    {
        m_StartTime = value;
    }
    public void setEndTime(Date value)
    {
        m_EndTime = value;
    }
    public void setFlag(int value)
    {
        m_Flag = value;
    }
    public void setDuration(int value)
    {
        m_Duration = value;
    }

    public int getID()
    {
        return m_ID;
    }
    public Contact getContact()
    {
        return m_Contact;
    }
    public Date getStartTime()
    {
        return m_StartTime;
    }
    public Date getEndTime()
    {
        return m_EndTime;
    }
    public int getFlag()
    {
        return m_Flag;
    }
    public int getDuration()
    {
        return m_Duration;
    }
}
