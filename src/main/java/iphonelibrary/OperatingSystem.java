package iphonelibrary;

/**
 * The systems iTunes keeps backups on.
 */
public enum OperatingSystem
{
    Windows,
    Mac
}
