package ftp;

/**
 * Stand-in for the FTP client bean's error: the FTP server refused a command (its reply text).
 */
public class FtpException extends Exception
{
    public FtpException(String message)
    {
        super(message);
    }
}
