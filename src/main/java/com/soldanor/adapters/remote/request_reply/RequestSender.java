package com.soldanor.adapters.remote.request_reply;

import com.soldanor.adapters.remote.RemotingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates the activity of sending requests and then waiting for the replies.<BR>
 * A request can be sent either synchronously or asynchronously.<BR>
 * In the synchronous mode, sendRequestAndGetReply() blocks by waiting for the reply to be received.<BR>
 * In the asynchronous mode, sendRequest() does not block and the reply is delivered to the supplied
 * <code>ReplyListener</code> within the <code>onNotifyReceived()</code> body, in the thread
 * of the underlying reply receiver.<BR>
 * The request line has the form: <i>requestId</i>|<i>request</i>.
 * The reply line has the form: <i>requestId</i>|<i>reply content</i>,
 * where <i>requestId</i> uniquely identifies the request at the given connection.
 * Example of request-reply:<UL>
 *   <LI>req: 1|hello{name=Someone}
 *   <LI>rep: 1|hi
 * </UL>
 */
public class RequestSender extends Thread implements NotifyListener {
  
  private static Logger _log = LoggerFactory.getLogger(RequestSender.class);

  private final String _name;
  
  private final String _sessionId;
  private long _requestId;

  /**
   * A list of strings, each representing the id of a pending request waiting to be actually sent.
   * Queue semantics: new elements to the tail, pick up from head.
   * Queue is empty if there are no requests to be sent immediately. 
   */
  private final List _requestQueue;

  /**
   * A map of (reqId, Request) mappings. It allows to keep track of the pending replies.
   * Note that the reply can actually be synchronous or asynchronous. When a reply is received
   * (i.e. if the _pendingRequests map contains the given id) the entry is removed from the map. 
   */
  private final Map _pendingRequests;

  /**
   * The timeout checks of the pending requests, in order of expiration. 
   */
  private final MyDoublyLinkedList _pendingChecks;
  
  private boolean checkTaskPending = false;
  
  /**
   * The configured timeout. If it is negative, the timeout mechanism is disabled. 
   */ 
  private final long _timeout;
  
  private final PrintWriter _requestWriter;

  private final NotifyReceiver _replyReceiver;
  
  private final ExceptionListener _exceptionListener;

  private volatile boolean _stop;
  
  // A daemon thread, as nothing cancels this timer shared by all senders.
  private static Timer checkTimer = new Timer(true);

  public RequestSender(String name, OutputStream requestStream, InputStream replyStream,
                       long timeout, int eosCountLimit, long eosSleepTime,
                       ExceptionListener exceptionListener) {
    super(name + " Request Sender");
    _name = name;

    String time = Long.toHexString(System.currentTimeMillis());
    // Left-pads the hex millisecond clock to exactly 16 characters, e.g. a clock of "1a2b" gives
    // "0000000000001a2b". The fixed width lets nextRequestId() append it without a separator.
    _sessionId = ("0000000000000000" + time).substring(time.length());
    _requestId = 0;
    
    _requestQueue = new LinkedList();
    
    _timeout = timeout;
    _pendingRequests = new HashMap();
    // A negative timeout leaves _pendingChecks null, so every use of it below is guarded by the
    // same _timeout >= 0 test.
    if (_timeout >= 0) {
      _pendingChecks = new MyDoublyLinkedList();
    } else {
      _pendingChecks = null;
    }
    
    _exceptionListener = exceptionListener;

    // Without both streams the sender is born stopped: run() returns at once, quit() returns
    // early, and sendRequest() fails every request with a DisconnectedException.
    if (requestStream != null && replyStream != null) {
      _requestWriter = new PrintWriter(new OutputStreamWriter(requestStream));
      _replyReceiver = new NotifyReceiver(name, replyStream, eosCountLimit, eosSleepTime, true, this, exceptionListener);
      _stop = false;
    } else {
      _requestWriter = null;
      _replyReceiver = null;
      _stop = true;
    }
  }
  
  /**
   * Loop, sequentially writing request lines to the request stream.
   * The first checking done on the condition _stop is just to make sure this thread is not started after a call to
   * quit() which, by setting _stop to true, inhibits a further start of this thread.
   */
  public void run() {
    if (_stop) return;
    
    _log.info("Request sender '" + _name + "' starting...");
    
    // start the reply receiver first!
    _replyReceiver.start();
    
    List requestIds = new LinkedList();

    // the following loop only terminates when this thread is asked to stop or on a failure
    while (true) {
      
      // wait for a request to read and pop some ids from the queue
      synchronized(_requestQueue) {
        try {
          // The loop absorbs spurious wakeups. Testing _stop lets the single notify() from quit()
          // end the wait.
          while (_requestQueue.isEmpty() && ! _stop) {
            _requestQueue.wait();
          }
          if (_stop) break;
        } catch (InterruptedException ie) {
          _exceptionListener.onException(new RemotingException(false, "Request sender thread interrupted"));
          break;
        }
        requestIds.clear();
        // The whole queue is drained in one go, so a burst of requests is written with a single
        // flush.
        while (! _requestQueue.isEmpty()) {
          String requestId = (String)_requestQueue.remove(0);
          requestIds.add(requestId);
        }
      }

      // quit() may have run after the queue lock was released. In that case all pending requests
      // have already been failed.
      if (_stop) break;
      
      try {
        // retrieve the requests identified by the ids taken from _requestQueue
        Iterator iter = requestIds.iterator();
        while (iter.hasNext()) {
          String requestId = (String)iter.next();
          Request req = null;
          synchronized (_pendingRequests) {
            req = (Request)_pendingRequests.get(requestId);
          }
          if (req == null) {
            // requests may not be anymore in the map if timed out
            continue;
          }
          StringBuffer sb = new StringBuffer();
          sb.append(requestId);
          sb.append('|');
          sb.append(req.request);
          _requestWriter.println(sb.toString());
        }
        _requestWriter.flush();
        // PrintWriter never throws on I/O failure, so checkError() is the only way a broken
        // request stream is seen here.
        if (_requestWriter.checkError()) {
          _exceptionListener.onException(new RemotingException(false, "Unable to write on the request stream"));
          break;
        }
      } catch (Throwable t) {
        _exceptionListener.onException(new RemotingException("Exception caught while writing on the request stream: " + t.getMessage(), t));
        break;
      }
    } // end of the while(true) loop

    _log.info("Request sender '" + _name + "' stopped");
  }

  /**
   * Wakes up the thread waiting on _requestQueue, closes the underlying receiver
   * and fails all pending requests. 
   */
  public void quit() {
    if (_stop) return;
    _stop = true;
    // in case the thread is waiting on _requestQueue, wake it up!
    synchronized(_requestQueue) {
      _requestQueue.notify();
    }
    // let the thread exit
    Thread.yield();
    _replyReceiver.quit();
    
    // serve all pending requests with a DisconnectedException
    synchronized(_pendingRequests) {
      Iterator pendings = _pendingRequests.values().iterator();
      while (pendings.hasNext()) {
        Request req = (Request)pendings.next();
        DisconnectedException ce = new DisconnectedException("Connection closed while waiting for an answer to request " + req.id);
        onSendingError(req, ce);
      }
      _pendingRequests.clear();
      if (_timeout >= 0) {
        _pendingChecks.clear();
      }
    }

    try {
      _requestWriter.close();
    } catch (Exception ioe) {
      // ignore
    }
  }
  
  /**
   * Sends a request and wait for the reply.
   * 
   * @param request a String formatted according to the protocol
   * @return the reply received
   * @throws RemotingException
   */
  public String sendRequestAndGetReply(String request) throws RemotingException {
    Request req = new Request();
    req.id = nextRequestId();
    req.request = request;
    sendRequest(req);
    return getReply(req);
  }
  
  public void sendRequest(String request, ReplyListener listener) {
    Request req = new Request();
    req.id = nextRequestId();
    req.request = request;
    req.replyListener = listener;
    sendRequest(req);
  }

  public void sendRequest(String request, String requestId, ReplyListener listener) {
    Request req = new Request();
    req.id = requestId;
    req.request = request;
    req.replyListener = listener;
    sendRequest(req);
  }

  private void sendRequest(Request req) {
    if (_log.isDebugEnabled()) {
      _log.debug("Sending request " + req.id + ": '" + req.request + "'...");
    }

    boolean timeoutCheckNeeded = false;
    // Checking _stop and inserting under one lock with quit() means each request is either failed
    // here or failed by quit(), never lost.
    synchronized(_pendingRequests) {
      if (_stop) {
        DisconnectedException ce = new DisconnectedException("Connection closed while facing request " + req.id);
        onSendingError(req, ce);
        return;
      }

      if (_timeout >= 0) {
        req.check = new TimeoutCheck();
        req.check.reqId = req.id;
        req.check.timeout = System.currentTimeMillis() + _timeout;
        // At most one timer task is outstanding. dequeueTimeoutChecks() resets the flag only when
        // it finds the queue empty.
        if (! checkTaskPending) {
          timeoutCheckNeeded = true;
          checkTaskPending = true;  // the timer will be created later, when the monitor is released
        }
        // Every check uses the same _timeout, so appending at the tail keeps the list in
        // expiration order.
        _pendingChecks.addTail(req.check);
      }

      _pendingRequests.put(req.id, req);
    }
    
    // the timer task will be created later, when the monitor will be released
    if (timeoutCheckNeeded) {
      checkTimer.schedule(new TimerTask() { public void run() { dequeueTimeoutChecks(); }}, _timeout);
    }
    
    // wake up the sender thread to write a new line on the request stream 
    synchronized(_requestQueue) {
      // The id is queued only after the map entry exists, so the sender thread can always look the
      // request up.
      _requestQueue.add(req.id);
      _requestQueue.notify();
    }
  }
  
  /**
   * Removes the expired entries from the front of the timeout check queue and,
   * for each of them, sets the corresponding request as aborted.
   */
  private void dequeueTimeoutChecks() {
    Request req;
    long firstTimeout;
    // The time is sampled once. Checks that expire while this loop runs wait for the next timer
    // run.
    long now = System.currentTimeMillis();
    
    while (true) {
      synchronized(_pendingRequests) {
        TimeoutCheck check = (TimeoutCheck)_pendingChecks.getHead();
        if (check == null) {
          checkTaskPending = false;
          return;
        }
        if (check.timeout > now) {
          firstTimeout = check.timeout - now;
          break;
        }
        // checks are queued in order of expiration, so we can remove from the head
        check.detach();
        req = (Request)_pendingRequests.remove(check.reqId);
      }
      // The error is delivered outside the map lock, so listener code never runs while that lock
      // is held.
      if (req != null) {
        RemotingException te = new RemotingException(true, "Timeout while waiting for an answer to request " + req.id);
        onSendingError(req, te);
      }
    }
    
    // for the next check, at least a timeout divided by 10 has to be waited to
    // "hopefully" manage many requests with a single timeout
    if (firstTimeout < _timeout / 10) {
      firstTimeout = _timeout / 10;
    }
    
    checkTimer.schedule(new TimerTask() { public void run() { dequeueTimeoutChecks(); }}, firstTimeout);
  }


  /**
   * Waits for the reply to arrive.
   * <b>Note:</b> there is no likelihood of race condition between a call to this method and the notification
   * of the related received reply, because the reply and error fields are checked under the lock on the request.
   * 
   * @param req the request made up by a previous call to sendRequest().
   * @return the reply corresponding to the indicated request
   * @throws RemotingException
   */
  private String getReply(Request req) throws RemotingException {
    String reply;
    synchronized(req) {
      while (req.reply == null && req.error == null) {
        try {
          req.wait();
        } catch (InterruptedException ie) {
          throw new RemotingException(false, "Request " + req.id + " wait cycle interrupted");
        }
      }
      if (req.error != null) throw req.error;
      reply = req.reply;
    }
    return reply;
  }
  
  

  /**
   * Class used to represent a request-reply transaction.
   * A synchronous waiter is woken up when <code>reply</code> or <code>error</code> is set.
   * A TimeoutCheck field is also here present to make the dequeueTimeoutChecks() 
   * method easily identify it upon timeout as belonging to a pending request.
   */
  private static class Request {
    public ReplyListener replyListener = null;
    public String id = null;
    public String request = null;
    public String reply = null;
    public RemotingException error = null;
    public TimeoutCheck check = null;
  }
  
  /**
   * Element of a queue of unanswered requests.
   */
  private static class TimeoutCheck extends MyDoublyLinkedList.Entry {
    public long timeout;
    public String reqId;
  }


  /**
   * Generates a unique id to be used for a request.
   */
  public String nextRequestId() {
    String requestId = null;
    synchronized(this) {
      _requestId++;
      // Counter 26 gives "1a" followed by the 16-character session id.
      requestId = Long.toHexString(_requestId) + _sessionId;
    }
    return requestId;
  }


  /**
   * Notification callback used to deliver a reply to the related pending request.
   */
  public void onNotifyReceived(String reply) {
    int sep = reply.indexOf('|');
    // Rejects lines with no '|' (index -1) and lines with an empty id such as "|x" (index 0). They
    // are only logged.
    if (sep < 1) {
      _log.warn("Received Remote Server message: '" + reply + "'");
      return;
    }

    String requestId = reply.substring(0, sep);
    // Any further '|' characters stay part of the reply content.
    reply = reply.substring(sep + 1);
    
    Request req = null;
    synchronized(_pendingRequests) {
      req = (Request)_pendingRequests.remove(requestId);
      if (req != null) {
        if (req.check != null) {
          // Detaching the check keeps the timeout task from failing a request that is already
          // answered.
          req.check.detach();
        }
      }
    }
    if (req == null) {
      _log.warn("Reply to request " + requestId + " received too late");
      return;
    }

    // A RemotingException from the listener's own handling is routed back to the same listener as
    // a receive error.
    if (req.replyListener != null) {
      try {
        req.replyListener.onReplyReceived(reply);
      } catch (RemotingException re) {
        req.replyListener.onReceiveError(re);
      }
    } else {
      synchronized(req) {
        req.reply = reply;
        req.notify();
      }
    }
  }
  
  /**
   * Mirrors reply delivery: the listener is used if present, otherwise the blocked getReply()
   * caller is woken.
   */
  private void onSendingError(Request req, RemotingException error) {
    if (req.replyListener != null) {
      req.replyListener.onReceiveError(error);
    } else {
      synchronized(req) {
        req.error = error;
        req.notify();
      }
    }
  }

}
