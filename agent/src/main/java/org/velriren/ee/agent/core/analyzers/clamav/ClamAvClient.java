package org.velriren.ee.agent.core.analyzers.clamav;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * {@link VirusScanner} that streams the data to a clamd daemon with the INSTREAM command: "zINSTREAM\0", then chunks
 * prefixed by their 4-byte big-endian length, ended by a zero-length chunk. clamd answers "stream: OK" for clean data
 * and "stream: &lt;signature&gt; FOUND" for infected data.
 */
public class ClamAvClient implements VirusScanner
{

    private static final byte[] INSTREAM_COMMAND = { 'z', 'I', 'N', 'S', 'T', 'R', 'E', 'A', 'M', 0 };

    private static final int CHUNK_SIZE = 2048;

    private static final String OK_REPLY = "OK";

    private static final String FOUND_REPLY = "FOUND";

    private String host;

    private int port;

    private int timeout;

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public String getName()
    {
        return "ClamAV";
    }

    /**
     * Sends the data to clamd and returns true when it reports the stream as clean.
     *
     * @throws ClamAvException on I/O errors or when clamd answers with an error
     */
    public boolean scan(InputStream data) throws ClamAvException
    {
        Socket socket = new Socket();
        try
        {
            try
            {
                socket.connect(new InetSocketAddress(host, port), timeout);
            }
            catch (IOException e)
            {
                throw new ClamAvException("Cannot connect to ClamAV at " + host + ":" + port, e);
            }
            socket.setSoTimeout(timeout);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write(INSTREAM_COMMAND);

            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = data.read(buffer)) != -1)
            {
                out.writeInt(read);
                out.write(buffer, 0, read);
            }
            out.writeInt(0);
            out.flush();

            String reply = readReply(socket.getInputStream());
            if (reply.endsWith(OK_REPLY))
            {
                return true;
            }
            if (reply.endsWith(FOUND_REPLY))
            {
                return false;
            }
            throw new ClamAvException("Unexpected ClamAV reply: " + reply);
        }
        catch (IOException e)
        {
            throw new ClamAvException("Error scanning with ClamAV at " + host + ":" + port, e);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }

    /**
     * Reads the reply up to the terminating NUL (z-prefixed commands) or the end of the stream.
     */
    private String readReply(InputStream in) throws IOException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != 0)
        {
            reply.write(b);
        }
        return new String(reply.toByteArray(), "US-ASCII").trim();
    }
}
