/*
 * Immutable name and phone number pair, used by CallBacker to label calls and to match calls
 * against them.
 */
package brivolin;

public class Contact
{

    private String m_FirstName = "";
    private String m_LastName = "";
    /**
     * Compared with equals in getContact, so it must hold the normalized form.
     */
    private String m_Number;

    public Contact(String FirstName, String LastName, String Number)
    {
        m_FirstName = FirstName;
        m_LastName = LastName;
        m_Number = Number;
    }

    public String getFirstName()
    {
        return m_FirstName;
    }

    public String getLastName()
    {
        return m_LastName;
    }

    public String getNumber()
    {
        return m_Number;
    }

}
