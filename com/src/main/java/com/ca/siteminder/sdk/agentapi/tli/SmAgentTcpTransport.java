package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.Set;

/**
 * TCP transport built on a non-blocking SocketChannel and a Selector that serves only this
 * channel. Each read or write waits on the selector, and one selection key serves both directions
 * by switching its interest set.
 */
public class SmAgentTcpTransport implements
    SmAgentTransport,
    SmAgentApiConstants {
    // Nonblocking connection sleep time in milliseconds; can be overridden
    // with the NONBLOCKING_CONNECTION_SLEEP_TIME system property.
    private int connectionTimeout = 3*1000;
    private static final String CLASS_NAME = "SmAgentTcpTransport";

    /**
     * Only InetSocketAddress is accepted; anything else throws IllegalArgumentException. An
     * unresolved address has no InetAddress, so it takes the non-IPv6 path.
     */
    public static final SmAgentTcpTransport newInstance(
	SocketAddress socketAddress) throws IOException
    {
	if (socketAddress instanceof InetSocketAddress)
	{
	    boolean useIPv6 = ((InetSocketAddress)socketAddress).getAddress() instanceof Inet6Address;
            return SmAgentTcpTransport.newInstance(useIPv6);
	}
	throw new IllegalArgumentException("use InetSocketAddress");
    }

    public static final SmAgentTcpTransport newInstance(
        boolean useIPv6) throws IOException {
        String methodName = "newInstance";

        // IPv6 on Windows is handled by a socket based transport

        String OS = System.getProperty("os.name");
        
        // The os.name match is case-sensitive and matches any name containing "Windows". On
        // Windows with IPv6 a socket-based subclass is returned and no Selector or SocketChannel
        // is opened.
        if ((-1 != OS.indexOf("Windows")) && useIPv6){
           if(Util.isLogEnabled()) {
               Util.display(5, CLASS_NAME, methodName,
                    "Platform is Windows and is IPv6, using class SmAgentTcpIPv6WinTransport");
           }
           return new SmAgentTcpIPv6Transport(new Socket());

        }
	else
	{
	   if(Util.isLogEnabled()) {
	       Util.display(5, CLASS_NAME, methodName,
                        "Using SmAgentTcpTransport class");
	   }
	}
	// The selector and channel opened here belong to this instance and are released by disconnect
	// or finalize.
	return new SmAgentTcpTransport(
	    Selector.open(),
	    SocketChannel.open());
    }

    /**
     * Each release step swallows its own failure, so one failing close still lets the others free
     * the port. Running after disconnect is harmless, because closing an already closed channel or
     * selector has no effect.
     */
    @Override
    protected void finalize() throws Throwable
    {
	// if these were previously allocated, they need to be deallocated in order
	// to make sure the port is freed
	if (m_selectionKey != null)
	{
	    try
	    {
		m_selectionKey.cancel();
	    }
	    catch (Throwable t) { }
	}
	if (m_socketChannel != null)
	{
	    try
	    {
		m_socketChannel.close();
	    }
	    catch (Throwable t) { }
	}
	if (m_selector != null)
	{
	    try
	    {
		m_selector.close();
	    }
	    catch (Throwable t) { }
	}
	super.finalize();
    }

    protected SmAgentTcpTransport(
	Selector selector,
	SocketChannel socketChannel)
    {
        String methodName = "SmAgentTcpTransport";

	m_selector = selector;
	m_socketChannel = socketChannel;

        String timeoutStr = System.getProperty("NONBLOCKING_CONNECTION_SLEEP_TIME");
        if (null != timeoutStr) {
            try {
                // A non-numeric value is logged and the 3000 ms default stays.
                connectionTimeout = Integer.parseInt(timeoutStr);
                if(Util.isLogEnabled()) {
                    Util.display(5, CLASS_NAME, methodName,
                     "Modifying nonblocking connection sleep time to " + connectionTimeout);
                }
            } catch (NumberFormatException e) {
                if(Util.isLogEnabled()) {
                    Util.display(2, CLASS_NAME, methodName, e.toString());
                }
            }
        }
    }

    public boolean isConnected() {
	return m_socketChannel.isConnected();
    }

    public boolean connect(SocketAddress sa)
	throws IOException, UnresolvedAddressException
    {
        String methodName = "connect";
        try {
           String keepAliveSetting = System.getenv("SM_ENABLE_TCP_KEEPALIVE");
           // Keepalive is turned on only when the variable parses to exactly 1. Other numbers
           // leave it off, and non-numeric text is logged and ignored.
           if (null != keepAliveSetting && 1 == Integer.parseInt(keepAliveSetting))
           {
               Socket sock = m_socketChannel.socket();
               sock.setKeepAlive(true);
               if(Util.isLogEnabled()) {
                   Util.display(5, CLASS_NAME, methodName,
                                "SM_ENABLE_TCP_KEEPALIVE is enabled, setting keep alive option");
               }
           }
	} 
	catch (SecurityException e)
	{
            if (Util.isLogEnabled())
            {
		Util.display(2, CLASS_NAME, methodName,
			     "Unable to get SM_ENABLE_TCP_KEEPALIVE environment variable : " + e);
	    }
	}	
	catch (NumberFormatException e)
	{
            if (Util.isLogEnabled())
            {
                Util.display(2, CLASS_NAME, methodName,
			     "Unable to parse SM_ENABLE_TCP_KEEPALIVE as integer : " + e);
	    }
	}

	// registration with the selector has to be deferred - we can only
	// connect on the channel if the channel is NOT registered with the selector.
	// so establish a connected channel, then configure unblocking and
	// only then do you register this socket with the selector on either read
	// or write.
	if (m_socketChannel.connect(sa))
	{
	    // This must come before any register call in read or write, because register throws
	    // IllegalBlockingModeException on a blocking channel. The channel was still blocking
	    // during connect, so connect returns only once connected or throws.
	    m_socketChannel.configureBlocking(false);
	    return true;
	}
	else return false;
    }

    public int write(ByteBuffer buf)
	throws IOException
    {
        // A timeout of 0 waits until the whole buffer has been written.
        return write(buf, 0);
    }

    /**
     * Returns the bytes written, or -2 when the deadline passes or a select finds nothing before
     * any byte went out. A negative timeout makes a single non-blocking pass and may return 0.
     * Example: timeout 500 at clock 10,000 sets the deadline to 10,500.
     */
    public int write(ByteBuffer buf, long timeout)
	throws IOException
    {
        String methodName = "write";
        if(Util.isLogEnabled()) {
            Util.display(5, CLASS_NAME, methodName, "tcp write: timeout " + timeout);
        }
	// timeout of zero waits forever. Anything less than zero is
	// immediate return. Anything greater than zero is the absolute
	// number of milliseconds to wait.
	long dropDeadTime =
	    timeout > 0 ?
	    System.currentTimeMillis() + timeout :
	    timeout;

	// The key is created once and reused. A channel holds at most one key per selector, so later
	// calls only swap the interest set between write and read.
	if (m_selectionKey == null)
	{
	    m_selectionKey =
		m_socketChannel.register(
		    m_selector,
		    SelectionKey.OP_WRITE);
	}
	else
	{
	    m_selectionKey.interestOps(SelectionKey.OP_WRITE);
	} 

	if(Util.isLogEnabled()) {
	    Util.display(5, CLASS_NAME, methodName,
			 "tcp write: registered selector...valid status = " + m_selectionKey.isValid());
	}
	// Captured before the loop because buf.remaining() shrinks as bytes go out.
	int writeLength = buf.remaining();
	int bytesWritten = 0;

	RuntimeException removeFailure = null;
	do
	{
	    int numChans = 0;
	    
	    long now = System.currentTimeMillis();
	    if(Util.isLogEnabled()) {
		Util.display(5, CLASS_NAME, methodName,
			     "dropDeadTime = " + dropDeadTime + ", bytesWritten = " + bytesWritten + ", writeLength = " + writeLength);
	    }
	    // Past the deadline, returns the partial count, or -2 if nothing was written.
	    if (dropDeadTime > 0 && now >= dropDeadTime)
	    {
		Util.display(5, CLASS_NAME, methodName,
			     "tcp write: timeout!");
		return bytesWritten > 0 ? bytesWritten : -2;
	    }

	    // A removal failure from the previous pass is reported here, so one from the final pass is
	    // never logged.
	    if (removeFailure != null)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(2, CLASS_NAME, methodName,
				 "Failed to clean up selection set: " + removeFailure);
		    removeFailure.printStackTrace();
		}
		removeFailure = null;
	    }
	    Util.display(5, CLASS_NAME, methodName,
			 "tcp write: trying to write...");
	    try
	    {
		if (Util.isLogEnabled())
		{
		    SelectionKey testKey = m_socketChannel.keyFor(m_selector);
		    if (testKey == null)
		    {
			Util.display(5, CLASS_NAME, methodName,
				     "tcp write: NO KEY FOR CHANNEL!");
		    }
		    else
		    {
			Util.display(5, CLASS_NAME, methodName,
				     "tcp write: chan interest mask = " + testKey.interestOps());
		    }
		}
		if (dropDeadTime < 0)
		{
		    // non-blocking select; returns number of channels ready
		    numChans = m_selector.selectNow();
		    if(Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, methodName,
				     "dropDeadTime < 0 selected total channels = " + numChans);
		    }
		}
		else if (dropDeadTime == 0)
		{
		    numChans = m_selector.select();
		    if(Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, methodName,
				     "0 dropDeadTime selected total channels = " + numChans);
		    }
		}
		else	// timed wait - select until timeout
		{
		    // Always positive, because the check above already returned once now reached the
		    // deadline. Example: deadline 10,500 at now 10,200 waits up to 300 ms.
		    long maxTO = dropDeadTime - now;
		    numChans = m_selector.select(maxTO);
		    if(Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, methodName,
				     "Selected channels with maxTO = "+ maxTO + " is " + numChans);
		    }
		}
	    }
	    catch (IOException e)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(4, CLASS_NAME, methodName,
				 "IOException trying to select a channel: " + e);
		}
		throw e;
	    }

	    // Zero ready channels (timeout, wakeup, or nothing ready for selectNow) ends the call
	    // instead of selecting again.
	    if (numChans == 0)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(4, CLASS_NAME, methodName,
				 "numChans = 0, bytes written = " + bytesWritten);
		}
		return (bytesWritten > 0) ? bytesWritten : -2;
	    }

	    // Only this channel is registered with m_selector, so the set holds at most this one key,
	    // and numChans > 0 makes it.next() succeed.
	    Set selectedKeys = m_selector.selectedKeys();
	    Iterator it = selectedKeys.iterator();
	    // in theory, there should really be a loop here, but the agent api seems
	    // to handle only reading and writing one channel at a time, so we'll
	    // consider only the first key ready for I/O that got returned
	    SelectionKey curKey = (SelectionKey)(it.next());

	    try
	    {
		// remove the key from the key set so we won't handle it twice on
		// the next loop pass
		it.remove();
	    }
	    catch (RuntimeException e)
	    {
		// reported on the next loop pass
		removeFailure = e;
	    }
	    try
	    {
		if (curKey.isValid() && curKey.isWritable())
		{
		    SocketChannel chan = (SocketChannel) curKey.channel();

		    if(Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName,
				     "tcp write: buf limit " + buf.limit() +
				     ", capacity " + buf.capacity() +
				     ", remaining " + buf.remaining());
		    }

		    // This may write fewer bytes than remain, or none; the loop repeats until writeLength
		    // is reached or the deadline passes.
		    int curBytesWritten = chan.write(buf);

                    if(Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName,
				     "Current bytes written to the channel = " + curBytesWritten);
		    }

		    // A negative count is treated as the peer closing and ends the call with IOException.
		    if (curBytesWritten < 0)
		    {
			if(Util.isLogEnabled()) {
			    Util.display(4, CLASS_NAME, methodName,
					 "Current channel bytes written < 0, " +
					 (curBytesWritten == -1 ?
					  "EOF from server" : "Unknown error."));
			}
			throw new IOException("EOF from server");
		    } else {
			bytesWritten += curBytesWritten;
		    }
		}
	    }
	    catch (IOException e)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(4, CLASS_NAME, methodName,
				 "IOException writing to the channel: " + e);
		}
		throw e;
	    }
	} while ((dropDeadTime >= 0) && (bytesWritten < writeLength));

	if(Util.isLogEnabled()) {
	    Util.display(5, CLASS_NAME, methodName,
			 "Completed execution bytes written = " + bytesWritten);
	}
	return bytesWritten;
    }

    public int read(ByteBuffer buffer, int readLength)
	throws IOException
    {
	return read(buffer, readLength, 0);
    }

    // if we fail, return -2.
    // if we succeed, return the number of bytes read
    public int read(ByteBuffer buffer, int readLength, long timeout)
	throws IOException
    {
        String methodName = "read";

	// readLength must fit in the buffer's capacity; the check runs before the buffer or key is
	// touched.
	if (buffer.capacity() < readLength)
	{
	    throw new BufferOverflowException();
	}

	// timeout of zero waits forever. Anything less than zero is
	// immediate return. Anything greater than zero is the absolute
	// number of milliseconds to wait.
	long dropDeadTime =
	    timeout > 0 ?
	    System.currentTimeMillis() + timeout :
	    timeout;

	// make sure we are ready to read recently arrived data
	buffer.clear();

	// Limiting to readLength stops chan.read from taking bytes beyond this message. Example:
	// capacity 1024 and readLength 16 give position 0 and limit 16, so at most 16 bytes are read.
	// The clear above discards any earlier content.
	buffer.limit(readLength);

	if(Util.isLogEnabled()) {
	    Util.display(5, CLASS_NAME, methodName,
			 "Reading " + readLength + " bytes with timeout of " + timeout +"ms");
	}

	// Reuses the key that write may have created; only the interest set changes.
	if (m_selectionKey == null)
	{
	    m_selectionKey =
		m_socketChannel.register(
		    m_selector,
		    SelectionKey.OP_READ);
	}
	else
	{
	    m_selectionKey.interestOps(SelectionKey.OP_READ);
	}

	if(Util.isLogEnabled()) {
	    Util.display(5, CLASS_NAME, methodName,
			 "tcp read: registered selector...valid status = " + m_selectionKey.isValid());
	}

	int bytesRead = 0;

	RuntimeException removeFailure = null;
	do
	{
	    int numChans = 0;
	    
	    long now = System.currentTimeMillis();
	    if(Util.isLogEnabled()) {
		Util.display(5, CLASS_NAME, methodName, 
			     "dropDeadTime = " + dropDeadTime + ", bytesRead = " + bytesRead + ", readLength = " + readLength);
	    }
	    if (dropDeadTime > 0 && now >= dropDeadTime)
	    {
                if(Util.isLogEnabled()) {
                    Util.display(4, CLASS_NAME, methodName,
				 "now >= dropDeadTime > 0, bytesRead = " + bytesRead);
		}                    
		// This early return, and the one after an empty select, flip the buffer as the normal
		// exit does, so it holds the bytes read so far.
		if (bytesRead > 0)
		{
		    buffer.flip();
		}
		return (bytesRead > 0) ? bytesRead : -2;
	    }

	    if (removeFailure != null)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(2, CLASS_NAME, methodName,
				 "Failed to clean up selection set: " + removeFailure);
		    removeFailure.printStackTrace();
		}
		removeFailure = null;
	    }
	    
	    try
	    {
		if (Util.isLogEnabled())
		{
		    SelectionKey testKey = m_socketChannel.keyFor(m_selector);
		    if (testKey == null)
		    {
			Util.display(5, CLASS_NAME, methodName,
				     "tcp read: NO KEY FOR CHANNEL!");
		    }
		    else
		    {
			Util.display(5, CLASS_NAME, methodName,
				     "tcp read: chan interest mask = " + testKey.interestOps());
		    }
		}
		if (dropDeadTime < 0)
		{
		    // non-blocking select; returns number of channels ready
		    numChans = m_selector.selectNow();
		    if(Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, methodName,
				     "dropDeadTime < 0 selected total channels = " + numChans);
		    }
		}
		else if (dropDeadTime == 0)
		{
		    numChans = m_selector.select();
		    if(Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, methodName,
				     "0 dropDeadTime selected total channels = " + numChans);
		    }
		}
		else	// timed wait - select until timeout
		{
		    long maxTO = dropDeadTime - now;
		    numChans = m_selector.select(maxTO);
		    if(Util.isLogEnabled()) {
			Util.display(4, CLASS_NAME, methodName,
				     "Selected channels with maxTO = "+ maxTO + " is " + numChans);
		    }
		}
	    }
	    catch (IOException e)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(4, CLASS_NAME, methodName,
				 "IOException trying to select a channel: " + e);
		}
		throw e;
	    }

	    if (numChans == 0)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(4, CLASS_NAME, methodName,
				 "numChans = 0, bytes read = " + bytesRead);
		}
		if (bytesRead > 0)
		{
		    buffer.flip();
		}
		return (bytesRead > 0) ? bytesRead : -2;
	    }

	    Set selectedKeys = m_selector.selectedKeys();
	    Iterator it = selectedKeys.iterator();
	    // in theory, there should really be a loop here, but the agent api seems
	    // to handle only reading and writing one channel at a time, so we'll
	    // consider only the first key ready for I/O that got returned
	    SelectionKey curKey = (SelectionKey)(it.next());

	    try
	    {
		// remove the key from the key set so we won't handle it twice on
		// the next loop pass
		it.remove();
	    }
	    catch (RuntimeException e)
	    {
		// reported on the next loop pass
		removeFailure = e;
	    }
	    try
	    {	
		if (curKey.isValid() && curKey.isReadable())
		{
		    SocketChannel chan = (SocketChannel) curKey.channel();
		    int curReadBytes = chan.read(buffer);

		    if(Util.isLogEnabled()) {
			Util.display(5, CLASS_NAME, methodName,
				     "Current bytes read from the channel = " + curReadBytes);
		    }

		    if (curReadBytes < 0 )
		    {
			if(Util.isLogEnabled()) {
			    Util.display(4, CLASS_NAME, methodName,
					 "Current channel bytes read < 0, " +
					 (curReadBytes == -1 ?
					  "EOF from server" : "Unknown error."));
			}
			// End of stream from the peer is reported as IOException, never as a count.
			throw new IOException("EOF from server");
		    }

		    bytesRead += curReadBytes;
		}
	    }
	    catch (IOException e)
	    {
		if(Util.isLogEnabled()) {
		    Util.display(4, CLASS_NAME, methodName,
				 "IOException reading the channel: " + e);
		}
		throw e;
	    }
	} while ((dropDeadTime >= 0) && (bytesRead < readLength));

	// Flipped as on the early returns, giving position 0 and limit bytesRead, ready for get. With
	// nothing read, position stays 0 and limit stays readLength.
	if (bytesRead > 0)
	{ 
	    buffer.flip();
	}

	if(Util.isLogEnabled()) {
	    Util.display(5, CLASS_NAME, methodName,
			 "Completed execution: bytes read = " + bytesRead +
			 ", returning " + (bytesRead > 0 ? bytesRead :
					   -2));
	}

	// Nothing read, including a negative timeout with no data ready, yields -2.
	return (bytesRead > 0 ? bytesRead : -2);
    }

    /**
     * Cancels the key and then closes the channel. The selector is closed in finally, so it is
     * released even when the channel close throws, but only if a channel exists.
     */
    public void disconnect()
	throws IOException
    {
	if (m_selectionKey != null)
	{
	    try
	    {
		m_selectionKey.cancel();
	    }
	    catch (Exception dontCare) { }
	}

	if (m_socketChannel != null)
	{
	    if (m_socketChannel.socket() != null)
	    {
		try
		{
		    // Linger on with a zero timeout makes close abort the connection with a reset and drop
		    // unsent data, instead of a graceful shutdown.
		    m_socketChannel.socket().setSoLinger(true, 0);
		}
		catch (Exception dontCare) { }
	    }

	    try
	    {
		m_socketChannel.close();
	    }
	    catch (IOException e)
	    {
		throw e;
	    }
	    finally
	    {
		if (m_selector != null)
		{
		    m_selector.close();
		}
	    }
	}
    }

    // set certain options for communication on the channel
    public void setupDataChannel() {
	try {
	    // Disables Nagle's algorithm so small messages go out at once instead of being held back
	    // for coalescing. If setting it fails, only the option is lost; the channel still works.
	    m_socketChannel.socket().setTcpNoDelay(true);
	}
	catch (SocketException e) {
	    // ignored
	}
    }

    /**
     * Set by the constructor and released by disconnect or finalize. m_selectionKey stays null
     * until the first read or write registers the channel.
     */
    private Selector m_selector;
    private SocketChannel m_socketChannel;
    private SelectionKey m_selectionKey;
}
