package iphonelibrary;

/**
 * Stand-in for the client of the licence server, which can't be reached here: it always refuses,
 * so the program stays in trial mode.
 */
public class Api
{
    public boolean ActivateLicense(String key, String program, String version, String computer)
    {
        return false;
    }
}
