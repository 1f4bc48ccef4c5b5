/*
 * Runs one HTTP file server for the app so that a speaker can pull tracks from the phone. getURL
 * creates the server on its first call, bound to the local address that reaches the given speaker
 * and to a free port. It gives each distinct source a stable index, which the URL carries. The
 * accept thread starts one thread per connection. serve maps the path back to a source through
 * source(), opens it as a file or content URI, skips to the requested start byte and streams the
 * rest.
 */
package com.philips.mrslib;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.syriren.alf.core.logging.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the phone's queued tracks (file paths or content URIs) over HTTP, so a speaker's renderer
 * can fetch them: GET/HEAD /track/<n>.<ext>, with "Range: bytes=N-". One server for the app, bound to
 * the phone's address on the speakers' network and a free port.
 */
public class AirMediaHttpServer
{
    /**
     * Created once, by getURL, under the class lock.
     */
    private static AirMediaHttpServer sInstance = null;

    private final ServerSocket mSocket;
    /**
     * Sources by index: the number in a URL is a position here. Entries are only appended, so a
     * URL already handed out keeps naming the same source.
     */
    private final List<String> mSources = new ArrayList<String>();

    private AirMediaHttpServer(InetAddress address) throws IOException
    {
        // Port 0 lets the system pick a free port and 16 is the backlog. Binding to the given
        // address accepts connections only on that address.
        mSocket = new ServerSocket(0, 16, address);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mSocket.isClosed())
                {
                    try
                    {
                        final Socket client = mSocket.accept();
                        // Each connection gets its own thread, so one long download does not hold
                        // up other requests.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "AirMediaHttp").start();
                    }
                    catch (IOException e)
                    {
                        // A failed accept is logged and the loop tries again until the socket is
                        // closed.
                        ALog.d("AirMediaHttp", "accept: " + e.getMessage());
                    }
                }
            }
        }, "AirMediaHttpServer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The URL under which a speaker at speakerHost can fetch the track (a file path or a content
     * URI). The server starts on first use, on the address the phone reaches that speaker from.
     */
    public static synchronized String getURL(String speakerHost, String source) throws IOException
    {
        if (sInstance == null)
        {
            DatagramSocket probe = new DatagramSocket();
            try
            {
                // Connecting a datagram socket sends nothing; it only picks the local address.
                probe.connect(InetAddress.getByName(speakerHost), 9);
                // The address the probe picked is one the speaker can reach, so the server and all
                // its URLs use it.
                sInstance = new AirMediaHttpServer(probe.getLocalAddress());
            }
            finally
            {
                probe.close();
            }
        }
        return sInstance.url(source);
    }

    private synchronized String url(String source)
    {
        // The same source always gets its first index. For example, the first two distinct sources
        // get /track/0 and /track/1, whatever order they are asked for later.
        int index = mSources.indexOf(source);
        if (index < 0)
        {
            mSources.add(source);
            index = mSources.size() - 1;
        }
        String ext = extension(source);
        // The extension is cosmetic, because source() drops everything from the first dot. So
        // /track/3.mp3 and /track/3 name the same source.
        return "http://" + mSocket.getInetAddress().getHostAddress() + ":" + mSocket.getLocalPort() + "/track/" + index
                + (ext.length() == 0 ? "" : "." + ext);
    }

    /** The MIME type of a file path or content URI; audio/mpeg when unknown. */
    public static String getMimeType(String source)
    {
        String type = null;
        // Content URIs ask the resolver. Paths look up their lowercased extension, so song.MP3
        // maps like song.mp3.
        if (source.startsWith("content://"))
        {
            type = AirService.instance().getContentResolver().getType(Uri.parse(source));
        }
        else
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(source).toLowerCase());
        }
        return type != null ? type : "audio/mpeg";
    }

    private static String extension(String path)
    {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Only the last path segment counts and non-alphanumerics are stripped. For example,
        // /music/a.b/song.mp3? gives mp3 and /music/a.b/readme gives an empty string.
        return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
    }

    private synchronized String source(String path)
    {
        String[] parts = path.split("/");
        try
        {
            // For /track/12.flac the split gives "", "track", "12.flac" and the index 12. A
            // missing segment, a non-number or a negative index throws, and the catch turns it
            // into null.
            int index = Integer.parseInt(parts[2].replaceAll("\\..*", ""));
            return parts[1].equals("track") && index < mSources.size() ? mSources.get(index) : null;
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private void serve(Socket client)
    {
        InputStream in = null;
        try
        {
            InputStream request = client.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            // The head is read one byte at a time until the blank line, so nothing after it is
            // consumed. End of stream stops the read early.
            while (head.indexOf("\r\n\r\n") < 0 && (c = request.read()) != -1)
            {
                head.append((char) c);
            }
            String[] lines = head.toString().split("\r\n");
            String[] first = lines[0].split(" ");
            long start = 0;
            for (String line : lines)
            {
                if (line.toLowerCase().startsWith("range: bytes="))
                {
                    try
                    {
                        // Only the start of the range is used: bytes=500-999 gives 500, and the
                        // reply runs to the end. A value that does not parse falls back to 0.
                        start = Long.parseLong(line.substring(13).replaceAll("-.*", "").trim());
                    }
                    catch (NumberFormatException e)
                    {
                        start = 0;
                    }
                }
            }
            String source = first.length > 1 ? source(first[1]) : null;
            // Stays -1 for content URIs, whose size is not known here, so their reply has no
            // Content-Length or Content-Range.
            long length = -1;
            if (source != null)
            {
                try
                {
                    if (source.startsWith("content://"))
                    {
                        in = AirService.instance().getContentResolver().openInputStream(Uri.parse(source));
                    }
                    else
                    {
                        in = new FileInputStream(new File(source));
                        length = new File(source).length();
                    }
                }
                catch (Exception e)
                {
                    ALog.e("AirMediaHttp", "cannot open " + source + ": " + e.getMessage());
                }
            }
            OutputStream out = client.getOutputStream();
            // An unknown path, or a source that failed to open, gets a 404, and the finally block
            // still closes the connection.
            if (in == null)
            {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            long skipped = 0;
            while (skipped < start)
            {
                // skip can return 0 before the end. Reading one byte then tells a stall from end
                // of stream, and end of stream stops the loop.
                long s = in.skip(start - skipped);
                if (s <= 0)
                {
                    if (in.read() < 0) break;
                    s = 1;
                }
                skipped += s;
            }
            StringBuilder reply = new StringBuilder(start > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            reply.append("Content-Type: ").append(getMimeType(source)).append("\r\n");
            if (length >= 0)
            {
                // For a 1000-byte file and a start of 200, this gives Content-Length 800 and
                // Content-Range bytes 200-999/1000.
                reply.append("Content-Length: ").append(length - start).append("\r\n");
                if (start > 0)
                {
                    reply.append("Content-Range: bytes ").append(start).append("-").append(length - 1).append("/").append(length).append("\r\n");
                }
            }
            out.write(reply.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n").toString().getBytes("US-ASCII"));
            // HEAD gets the same headers as GET but no body.
            if (!first[0].equals("HEAD"))
            {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            out.flush();
        }
        catch (IOException e)
        {
            ALog.d("AirMediaHttp", "serve: " + e.getMessage());
        }
        finally
        {
            try
            {
                if (in != null) in.close();
                client.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
