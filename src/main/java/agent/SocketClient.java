package agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import multime.MultiME;

/**
 * Connector thread.
 */
public class SocketClient implements Runnable
{
    private SocketConnection socket;

    private String host;

    protected volatile boolean stopped;

    private InputStream input;

    private OutputStream output;

    public SocketClient()
    {
    }

    public synchronized void connect(String address)
    {
        JAgent.display.setCurrent(Display.getScreen());
        host = address;
        thread = new Thread(this);
        thread.start();
    }

    public synchronized void disconnect()
    {
        stopped = true;

        try
        {
            input.close();
        }
        catch (Exception e)
        {
        }
        finally
        {
            input = null;
        }

        try
        {
            output.close();
        }
        catch (Exception e)
        {
        }
        finally
        {
            output = null;
        }

        try
        {
            socket.close();
        }
        catch (Exception e)
        {
        }
        finally
        {
            socket = null;
        }

        Thread.yield();
    }

    public void send(SearchRequest request)
    {
        OutputStream out = output;

        if (out == null || input == null)
        {
            ProtocolException.report(new ProtocolException(122, 1));
            return;
        }

        synchronized (out)
        {
            try
            {
                request.requestId = Session.nextId();
                out.write(request.toBytes());
                out.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                ProtocolException.report(new ProtocolException(120, 1));
            }
        }

        Traffic.recordOut(84 + request.payload.length);
    }

    public int getLocalPort()
    {
        try
        {
            return socket.getLocalPort();
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    public byte[] getLocalAddress()
    {
        try
        {
            return ByteUtil.addressBytes(socket.getLocalAddress());
        }
        catch (IOException e)
        {
            return new byte[4];
        }
    }

    protected volatile Thread thread;

    public void run()
    {
        try
        {
            socket = (SocketConnection) MultiME.open("socket://" + host, Connector.READ_WRITE, "agent.q");
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            stopped = false;
        }
        catch (ConnectionNotFoundException e1)
        {
            ProtocolException.report(new ProtocolException(123, 0));
            return;
        }
        catch (IllegalArgumentException e1)
        {
            ProtocolException.report(new ProtocolException(125, 0));
            return;
        }
        catch (IOException e1)
        {
            ProtocolException.report(new ProtocolException(120, 0));
            return;
        }

        if (Session.mode == 2)
        {
            SearchRequest request = new SearchRequest(4097);
            request.payload = new byte[0];
            send(request);

            Display.setProgress(20);
        }

        byte[] buffer = new byte[44];

        try
        {
            activity: while (!stopped)
            {
                // Wait while there are no data; text mode reads on to the end of the stream
                int bytesRead = 0;
                int offset = 0;
                int count;

                while (input.available() == 0 && Session.mode == 2)
                {
                    Thread.sleep(250L);
                }

                // Client stopped by main thread and closed the streams
                if (input == null)
                {
                    break activity;
                }

                if (Session.mode == 1)
                {
                    int letter = '!';
                    StringBuffer text = new StringBuffer();

                    reading:
                    {
                        while (input.available() > 0 || letter > ' ')
                        {
                            letter = input.read();

                            if (letter == -1 || letter <= ' ')
                            {
                                break reading;
                            }

                            text.append((char) (letter & 0xFF));
                        }
                    }

                    String line = text.toString();
                    Display.setStatus(line);
                    Display.setProgress(10);

                    Session.dispatchText(line);
                    break;
                }

                // Read the fixed-size packet header
                do
                {
                    int length = buffer.length - offset;
                    count = input.read(buffer, offset, length);

                    if (count == -1)
                    {
                        break;
                    }

                    offset += count;
                }
                while (offset < buffer.length);

                if (count == -1)
                {
                    break activity;
                }

                int magic = ByteUtil.readInt(buffer, 0);

                if (magic != 0xDEADBEEF)
                {
                    throw new ProtocolException(124, 0);
                }

                int version = ByteUtil.readInt(buffer, 4);

                if (version < 65545)
                {
                    throw new ProtocolException(124, 1);
                }

                SearchRequest received = new SearchRequest();

                received.requestId = ByteUtil.readInt(buffer, 8);

                received.requestType = ByteUtil.readInt(buffer, 12);

                int payloadLength = ByteUtil.readInt(buffer, 16);

                // получать данные
                received.payload = new byte[payloadLength];
                offset = 0;

                do
                {
                    count = input.read(received.payload, offset, payloadLength - offset);

                    if (count == -1)
                    {
                        break;
                    }

                    offset += count;
                }
                while (offset < payloadLength);

                if (count == -1)
                {
                    break activity;
                }

                Traffic.recordIn(84 + received.payload.length);

                {
                    Session.dispatch(received);
                }
            }
        }
        catch (NullPointerException e)
        {
            if (!stopped)
            {
                ProtocolException.report(new ProtocolException(120, 3));
            }

            stopped = false;
        }
        catch (InterruptedException e)
        {
        }
        catch (ProtocolException x)
        {
            ProtocolException.report(x);
        }
        catch (IOException x)
        {
            if (!stopped)
            {
                ProtocolException.report(new ProtocolException(120, 2));
            }
        }
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.q");}
    static {MultiME.classLoaded("agent.q");}
}
