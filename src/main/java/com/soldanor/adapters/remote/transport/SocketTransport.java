/*
 * Sets up the request/reply channel and an optional notification channel as TCP connections
 * accepted on configured listening ports. connect() first closes sockets left from an earlier call
 * and parses the parameters. It then starts one accept thread per listener; each thread stores its
 * accepted socket in a volatile field and releases a shared semaphore, which connect() acquires
 * once per listener. If a needed socket is still missing after the waits, everything is closed and
 * a RemotingException is thrown. The getters then expose the socket streams, returning null on an
 * I/O failure or when no notification socket exists.
 */
package com.soldanor.adapters.remote.transport;

import com.soldanor.adapters.remote.RemotingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens two listening sockets, respectively for supporting requests/replies and notifications,
 * on the configured ports, and waits for the counterpart to connect to them.
 * The notification socket is optional and is opened only if its port is configured.
 */

public class SocketTransport implements Transport {

  private static Logger _log = LoggerFactory.getLogger(SocketTransport.class);

  public static final String PARAM_REQREPLY_PORT = "request_reply_port";
  public static final String PARAM_NOTIFY_PORT = "notify_port";
  public static final String PARAM_INTERFACE = "interface";
  public static final String PARAM_TIMEOUT = "missing_connection_timeout_millis";
  
  private static final int DEFAULT_BACKLOG = 50;
  
  /**
   * Volatile because the accept threads write these fields while the thread running connect() and
   * later callers of the getters read them.
   */
  private volatile Socket _reqReplySocket;
  private volatile Socket _notifySocket;

  public SocketTransport() {
  }
  
  public void connect(Map params) throws Exception {
    // Releasing sockets from a previous connect() lets the transport be reconnected; close errors
    // are ignored, as the old sockets are discarded anyway.
    try { if (_reqReplySocket != null) _reqReplySocket.close(); } catch (Throwable t) {}
    _reqReplySocket = null;
    
    try { if (_notifySocket != null) _notifySocket.close(); } catch (Throwable t) {}
    _notifySocket = null;
    
    InetAddress address = null;
    String intf = (String)params.get(PARAM_INTERFACE);
    // When no interface is given, address stays null and the server sockets accept on all local
    // addresses. A name that cannot be resolved raises an exception, reported as an
    // IllegalArgumentException.
    if (intf != null && intf.length() > 0) {
      try {
        address = InetAddress.getByName(intf);
        NetworkInterface.getByInetAddress(address);
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid param '" + PARAM_INTERFACE + "': '" + intf + "' is not valid network interface");
      }
    }
    
    String reqReplyPort = (String)params.get(PARAM_REQREPLY_PORT);
    if (reqReplyPort == null || reqReplyPort.length() == 0) {
      throw new IllegalArgumentException("Invalid param '" + PARAM_REQREPLY_PORT + "': a request/reply listening port must be specified");
    }
    // A non-numeric port string makes the Integer constructor throw NumberFormatException, which
    // propagates out of connect().
    int rrPort = new Integer(reqReplyPort);
    
    // The value -1 marks that no notification port was configured, so no notification listener is
    // opened.
    int notifPort = -1;
    String notifyPort = (String)params.get(PARAM_NOTIFY_PORT);
    if (notifyPort != null && notifyPort.length() > 0) {
      notifPort = new Integer(notifyPort);
    }

    long timeout = -1;
    String missingConnTimeout = (String)params.get(PARAM_TIMEOUT);
    if (missingConnTimeout != null && missingConnTimeout.length() > 0) {
      // Only the wait for the second connection uses this value; zero, a negative value or no
      // value at all means waiting without limit (see the check below).
      timeout = new Long(missingConnTimeout).intValue();
    }
    
    _log.info("Connecting...");
    
    // async start two listeners
    final Semaphore counter = new Semaphore(0);
    
    final ServerSocket notifyServerSocket;
    // Port 0 is accepted here and lets the system choose a free port, which is why the real port
    // is logged through getLocalPort().
    if (notifPort >= 0) {
      notifyServerSocket = new ServerSocket(notifPort, DEFAULT_BACKLOG, address);
      new Thread("Notify Socket Connector") {
        public void run() {
          try {
            _log.info("Waiting for a connection on port " + notifyServerSocket.getLocalPort() + "...");
            _notifySocket = notifyServerSocket.accept();
            _log.info("Connected on port " + notifyServerSocket.getLocalPort());
            notifyServerSocket.close();
          } catch (Exception e) {
            _log.error("Exception caught while waiting for a connection on the notify socket", e);
          } finally {
            // Releasing in finally lets connect() stop waiting even when accept() fails, for
            // example after the listener has been closed.
            counter.release();
          }
        }
      }.start();
    } else {
      notifyServerSocket = null;
    }
    
    final ServerSocket reqReplyServerSocket;
    try {
      reqReplyServerSocket = new ServerSocket(rrPort, DEFAULT_BACKLOG, address);
    } catch (IOException e) {
      // Closing the notify listener ends its pending accept().
      if (notifyServerSocket != null) { notifyServerSocket.close(); }
      throw e;
    }
    new Thread("Request/Reply Socket Connector") {
      public void run() {
        try {
          _log.info("Waiting for a connection on port " + reqReplyServerSocket.getLocalPort() + "...");
          _reqReplySocket = reqReplyServerSocket.accept();
          _log.info("Connected on port " + reqReplyServerSocket.getLocalPort());
          reqReplyServerSocket.close();
        } catch (Exception e) {
          _log.error("Exception caught while waiting for a connection on the request/reply socket", e);
        } finally {
          counter.release();
        }
      }
    }.start();
    
    // wait for the first connection attempt to complete
    counter.acquire();
    
    // wait for the second connection attempt, if any
    if (notifyServerSocket != null) {

      // The earlier acquire returns as soon as either listener finishes, so only this second wait
      // covers the other one. For example, with a timeout of 5000 the notification connection may
      // still be missing after 5 seconds, and the check below then fails.
      if (timeout <= 0) {
        counter.acquire();
      } else {
        boolean done = counter.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        if (!done) {
          _log.warn("timeout while waiting for the second connection from the counterpart");
        }
      }
    }
    
    // The connection fails if the request/reply socket is missing, or if a notification port was
    // configured but no notification socket was accepted. Closing the server sockets ends any
    // accept() still pending.
    if (_reqReplySocket == null || (notifyServerSocket != null && _notifySocket == null)) {

      try {
        if (_reqReplySocket != null) { _reqReplySocket.close(); }
        reqReplyServerSocket.close();
      } catch (Throwable t) {}
      _reqReplySocket = null;
      
      if (notifyServerSocket != null) {
        try {
          if (_notifySocket != null) { _notifySocket.close(); }
          notifyServerSocket.close();
        } catch (Throwable t) {}
        _notifySocket = null;
      }

      throw new RemotingException(false, "Unable to establish sockets with the counterpart");
    }
    
    _log.info("Connected");
  }
  
  /**
   * Meant to be called only after connect() has returned normally; before that the socket field is
   * null.
   */
  public OutputStream getRequestStream() {
    try {
      return _reqReplySocket.getOutputStream();
    } catch (IOException ioe) {
      _log.error("Exception caught while trying to get request/reply socket output stream", ioe);
      return null;
    }
  }
  
  public InputStream getReplyStream() { 
    try {
      return _reqReplySocket.getInputStream();
    } catch (IOException ioe) {
      _log.error("Exception caught while trying to get request/reply socket input stream", ioe);
      return null;
    }
  }
  
  public InputStream getNotifyStream() { 
    try {
      
      // Null here means no notification port was configured, which matches the Transport contract
      // for a transport without independent data.
      if (_notifySocket == null) {
        return null;
      }
      
      return _notifySocket.getInputStream();
    } catch (IOException ioe) {
      _log.error("Exception caught while trying to get notify socket input stream", ioe);
      return null;
    }
  }
  
}
