package ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for the FTP client bean the data-logging service uploads its files with; hands on to
 * commons-net's FTPClient (passive mode, binary transfers). The server is given as "host",
 * "host:port" or "ftp://host[:port]". A refused command throws FtpException, a network failure an
 * IOException.
 */
public class FtpBean
{
    private final FTPClient client = new FTPClient();

    public void setSocketTimeout(int timeout)
    {
        client.setDefaultTimeout(timeout);
        client.setConnectTimeout(timeout);
    }

    public void ftpConnect(String server, String user, String password) throws IOException, FtpException
    {
        String host = server.startsWith("ftp://") ? server.substring(6) : server;
        int colon = host.indexOf(':');
        client.connect(colon < 0 ? host : host.substring(0, colon),
                colon < 0 ? FTP.DEFAULT_PORT : Integer.parseInt(host.substring(colon + 1)));
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())
                || !client.login(user, password == null ? "" : password)
                || !client.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new FtpException(client.getReplyString());
        }
        client.enterLocalPassiveMode();
    }

    public void putBinaryFile(String localFile, String remoteFile) throws IOException, FtpException
    {
        try (InputStream in = new FileInputStream(localFile)) {
            if (!client.storeFile(remoteFile, in)) {
                throw new FtpException(client.getReplyString());
            }
        }
    }

    public void close() throws IOException
    {
        try {
            if (client.isConnected()) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }
}
