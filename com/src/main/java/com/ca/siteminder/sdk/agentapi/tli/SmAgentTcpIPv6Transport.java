package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

/**
 * Blocking stream transport over a plain java.net.Socket; read timeouts are enforced by clock
 * checks between reads and by the socket timeout of each read.
 */
public class SmAgentTcpIPv6Transport extends SmAgentTcpTransport {

    private final static String CLASS_NAME = "SmAgentTcpIPv6Transport";

    private Socket m_socket;

    /**
     * Creates a transport over the given socket.
     * 
     * @param socket - The java.net.Socket object to use.
     */
    protected SmAgentTcpIPv6Transport(Socket socket) 
	{
	    // All I/O here goes through m_socket, so nothing is passed to the parent constructor.
	    super (null, null);
	    m_socket = socket;
	}

    @Override
    protected void finalize() throws Throwable {
	if (null != m_socket) {
	    // Close the socket before destructing
	    try {
		if (Util.isLogEnabled()) Util.displayInfo("Closing the socket");
		m_socket.close();
	    } catch (Throwable th) {
	    	if (Util.isLogEnabled()) Util.displayFatal("Fatal error closing socket : " + th.getMessage()); 
	    }
	}
	// Close errors are only logged, so the parent finalizer still runs.
	super.finalize();
    }

    @Override
    public boolean isConnected() {
    	if ( null != m_socket ) {
    	    return m_socket.isConnected(); 
    	}
    	return false;
    }

	@Override
	public boolean connect(SocketAddress sa) throws IOException, UnresolvedAddressException {
		m_socket.connect(sa);
		if (Util.isLogEnabled()) Util.displayInfo("Connected to the socket successfully");
		return true;
	}

    @Override
	public int write(ByteBuffer buf, long timeout) throws IOException {
	int bytesWritten = 0;
	String methodName = "write";

	OutputStream out = m_socket.getOutputStream(); 

	Util.display(5, CLASS_NAME,
		     methodName, "tcp write: trying to write...");
	try {
	    if (Util.isLogEnabled()) Util.display(5, CLASS_NAME,
					      methodName,
					      "tcp write: buf limit " + buf.limit()
					      + ", capacity " + buf.capacity()
					      + ", remaining " + buf.remaining());
	    
	    // Only array-backed buffers are sent; other buffers return 0 without writing anything.
	    if(buf.hasArray() == true) {
		// Copies limit() bytes starting at the current position, so the buffer is expected to be
		// positioned at 0.
		byte[] byteArr = new byte[buf.limit()];
		buf.get(byteArr);
		out.write(byteArr);
			out.flush();
			bytesWritten = byteArr.length; 
	    }
	    else {
		bytesWritten = 0;
		if (Util.isLogEnabled()) Util.display(5, CLASS_NAME,
						      methodName,
						      "ByteBuffer is not backed up by array, so no bytes are written to the Socket");
	    }
	}
	catch (IOException e) {
		if (Util.isLogEnabled()) Util.display(4, CLASS_NAME,
					      methodName,
					      "IOException writing to the channel: " + e);
	    throw e;
	}
	if (Util.isLogEnabled()) Util.display(5, CLASS_NAME,
				      methodName,
				      "Completed execution bytes written = " + bytesWritten);
	return bytesWritten;
    }

    @Override
    public int read(ByteBuffer buffer, int readLength, long timeout) throws IOException {
	final String methodName = "read";
	
	if (buffer.capacity() < readLength) {
	    throw new BufferOverflowException();
	}

	// dropDeadTime is the clock time by which we expect to have finished the read operation
	long dropDeadTime =  timeout > 0 ? System.currentTimeMillis() + timeout : timeout;
	
	buffer.clear();
	buffer.limit(readLength);
	if (Util.isLogEnabled()) Util.display(5, CLASS_NAME,
							methodName, "Reading " + readLength 
							+ " bytes with timeout of " + timeout
							+ "ms");
	
	int bytesRead = 0; // number of bytes read in single read() call
	int offset = 0; 	// Offset into the buffer
	InputStream is = m_socket.getInputStream();

	// Read until we have the desired number of bytes
	do {
	    long now = System.currentTimeMillis();
	    if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "dropDeadTime = " + dropDeadTime
		     				+ ", bytesRead = " + bytesRead + ", readLength = " + readLength );
	    
	    if( dropDeadTime > 0 && now >= dropDeadTime ) {
		if (Util.isLogEnabled()) Util.display(4, CLASS_NAME, methodName, "now >= dropDeadTime > 0, bytesRead = "
						  + bytesRead );
			// Bytes already read are returned on timeout, flipped as on the normal exit; -2 is
			// returned only when none arrived.
			if (offset > 0) {
			    buffer.flip();
			}
			return offset > 0 ? offset : -2; // timeout expired	
	    }
		
	    try {
	    	if (m_socket.isConnected() == false || m_socket.isInputShutdown()== true) {
	    		if (Util.isLogEnabled()) Util.display(4, CLASS_NAME,
	    		      methodName,
	    		      "Not connected to the socket");
	    		throw new IOException("Not connected to the socket");
	    	}
	    	byte bytes[] = new byte[readLength];
			// A positive timeout bounds each blocking read by the time left; otherwise it blocks.
			m_socket.setSoTimeout(dropDeadTime > 0 ? (int) (dropDeadTime - now) : 0);
			bytesRead = is.read(bytes, 0, readLength - offset);
		 	if(bytesRead == -1) {
				// End of stream
				break;
			}
		 	
		 	// Each call asks for at most readLength - offset bytes, so the buffer's limit is never
		 	// exceeded.
		 	buffer.put(bytes, 0, bytesRead);
			offset += bytesRead;
		}
	    catch (SocketTimeoutException e) {
	    	// The time is up; the check at the top of the loop returns.
	    	continue;
	    }
	    catch (IOException e) {
	    	if (Util.isLogEnabled()) Util.display(4, CLASS_NAME, methodName, "IOException reading the socket: " + e);
		    throw e;
		}
	} while ( dropDeadTime >= 0 && offset < readLength ); 

	// The buffer is only flipped when data arrived; -2 is returned both for a timeout and for end
	// of stream with no bytes.
	if (offset > 0) {
	    buffer.flip(); // Prepare the buffer for reading from the beginning
	}

	if (Util.isLogEnabled()) Util.display(5, CLASS_NAME, methodName, "Completed execution: bytes read = "
			      + offset + ", returning " + (offset > 0 ? offset : -2)); 
	
	return offset > 0 ? offset : -2; 
	
    }

	@Override
	public void disconnect() throws IOException {
		if(m_socket != null) {
			m_socket.close();
		}
	}

	@Override
	public void setupDataChannel() {
		try {
			// Disables Nagle's algorithm so small packets are sent without delay; on failure the
			// connection stays usable with default settings.
			m_socket.setTcpNoDelay(true);
		} catch (SocketException e) {
			// Ignore
		}
	}

}
