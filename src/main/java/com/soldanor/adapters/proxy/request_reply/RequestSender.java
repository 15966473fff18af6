package com.soldanor.adapters.proxy.request_reply;

import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ElaborationException;
import com.soldanor.adapters.proxy.ProtocolException;
import com.soldanor.adapters.proxy.RemotingException;
import com.soldanor.adapters.proxy.RemotingProtocol;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part of a Request-Reply connection.
 * It sends requests in a queue, waits for the answer,
 * matches answers with requests and notifies the
 * <CODE>ReplyListener</CODE>s of received messages.
 *
 * @see ReplyListener
 */
public class RequestSender extends Thread implements NotifyListener, Quittable {
	private final Logger _log;
	
	private final String _name;
	private final String _fullName;
	
	private final String _sessionId;
	private long _requestId;
	
	private final List<String> _requestQueue;
	private final Map<String,Request> _pendingRequests;
	private final MyDoublyLinkedList _pendingChecks;
	private boolean checkTaskPending = false;

	private volatile boolean _supportRemoteCredentials = true;
	private volatile boolean remoteCredentialsReceived = false;

	private final PrintWriter _requestWriter;
	private final long _timeout;
	private final long _keepaliveTimeout;
	private final NotifyReceiver _replyReceiver;
	private final ExceptionListener _exceptionListener;
	private final StatisticsListener _statisticsListener;
	private final ExecutorService _statisticsNotifier;
	private volatile boolean _stop;
	
	private volatile String _stopPublicReason;
	
	private volatile boolean _supportCloseMessage;
	
	/**
	 * Shared by all senders, so all timeout checks run on a single timer thread; a daemon one, as
	 * it is never cancelled.
	 */
	private static Timer checkTimer = new Timer(true);
	
	/**
	 * Creates an instance. Dummy version.
	 */
	public RequestSender(String name, String suffix) { // for the dummy version
		super(name + " Request Sender");
		
		_name = name;
		_fullName = _name + suffix;
		
        _log = LoggerFactory.getLogger("SoldanorProxyAdapters." + _name + ".sender");
        
        String time = Long.toHexString(System.currentTimeMillis());
        // Left-pads the hex clock to a fixed 16 characters: a 3-digit "abc" becomes
        // "0000000000000abc", and longer values keep only their last 16 digits.
        _sessionId = ("0000000000000000" + time).substring(time.length());
        
        _requestId = 0;
        _keepaliveTimeout = -1;
        _requestQueue = new LinkedList<>();
        _timeout = -1;
		_pendingRequests = new HashMap<>();
		_pendingChecks = null;
        _exceptionListener = null;
        _requestWriter = null;
        _replyReceiver = null;
        _statisticsListener = null;
        _statisticsNotifier = null;
        
        _supportCloseMessage = false;
        
		_stopPublicReason = null;
		_stop = true;
	}
	
    /**
     * Creates an instance.
     * 
     * @param requestStream the stream where the requests must be sent.
     * @param replyStream the stream where the replies will be received.
     * @param timeout the timeout on the reception of each reply.
     * @param exceptionListener the exception listener.
     */
    public RequestSender(String name, String suffix, OutputStream requestStream, InputStream replyStream, long timeout, ExceptionListener exceptionListener, long kt, StatisticsListener statisticsListener) {
		super(name + " Request Sender");
		
		_name = name;
		_fullName = _name + suffix;
		
        _log = LoggerFactory.getLogger("SoldanorProxyAdapters." + _name + ".sender");
        
        String time = Long.toHexString(System.currentTimeMillis());
        _sessionId = ("0000000000000000" + time).substring(time.length());
        
        _requestId = 0;
        _keepaliveTimeout = kt;
        _requestQueue = new LinkedList<>();
        _timeout = timeout;
        
		_pendingRequests = new HashMap<>();
		// A negative timeout disables reply timeouts. _pendingChecks is then null, and every use
		// of it is guarded by _timeout >= 0.
		if (_timeout >= 0) {
			_pendingChecks = new MyDoublyLinkedList();
		} else {
			_pendingChecks = null;
		}
		
		_exceptionListener = exceptionListener;
		
        _requestWriter = new PrintWriter(new OutputStreamWriter(requestStream));

		ExceptionListener delegatedExceptionListener = new ExceptionListener() {
			@Override
			public void onException(Quittable source, String publicReason, RemotingException exception) {
				// delegating the listener makes the source check relieable while quitting
				assert source == _replyReceiver;
				_exceptionListener.onException(RequestSender.this, publicReason, exception);
			}
		};
		_replyReceiver = new NotifyReceiver(name, suffix, replyStream, true, this, delegatedExceptionListener, _keepaliveTimeout);
		
		_stop = false;
		_statisticsListener = statisticsListener;
		if (_statisticsListener != null) {
			// A single thread keeps statistics calls off the reader and timer threads and runs
			// them in submission order.
			_statisticsNotifier = Executors.newSingleThreadExecutor();
		} else {
			_statisticsNotifier = null;
		}
	}

	public void enable() {
	}
	
	public void supportCloseMessage(boolean supportCloseMessage) {
		_supportCloseMessage = supportCloseMessage;
	}
	
	public void supportRemoteCredentials(boolean supportRemoteCredentials) {
		_supportRemoteCredentials = supportRemoteCredentials;
	}

	public void run() {
		// The dummy constructor leaves _stop true and the streams null, so such an instance never
		// runs.
		if (_stop) {
			return;
		}
		
		_log.info("Request sender '" + _fullName + "' starting...");

		// start the reply receiver
		_replyReceiver.start();
		
		List<String> requestIds = new LinkedList<>();
		reqloop: do {
			synchronized (_requestQueue) {
				try {
					while (_requestQueue.isEmpty() && !_stop) {
						// waits for one
	                    _requestQueue.wait();
					}
					if (_stop) {
						break reqloop;
					}
				} catch (InterruptedException ie) {
				    // should never happen
	                _exceptionListener.onException(
	                        this,
	                        "interrupted",
	                        new ConnectionException(false, "Request sender thread interrupted"));
				    break reqloop;
				}
				
				// The whole queue is drained under the lock, so the writes below happen without
				// blocking producers. One flush then covers the batch.
				requestIds.clear();
				while (!_requestQueue.isEmpty()) {
					// retrieves the oldest request
					String requestId = _requestQueue.remove(0);					
					requestIds.add(requestId);
				}
			}

			if (_stop)
				break;
			
			try {
				for (String requestId : requestIds) {
					Request req = null;
					synchronized (_pendingRequests) {
						req = _pendingRequests.get(requestId);
					}
					
					// Null here means a placeholder from acceptUnsolicitedMessage, or a request
					// already removed by timeout or quit. Nothing is written in either case.
					if (req == null || req.request == null) {
						// unsolicited message placeholder
						continue;
					}
					
					StringBuffer sb = new StringBuffer();
					sb.append(requestId);
					sb.append('|');
					sb.append(req.request);
					// Taken just before the write. The reply handler subtracts it to report the
					// round trip in nanoseconds.
					req.timeStamp = System.nanoTime();
					_requestWriter.println(sb.toString());
				}
				
				_requestWriter.flush();
				
				// PrintWriter does not throw on I/O failure, so checkError is the only way a
				// broken stream shows up.
				if (_requestWriter.checkError()) {
					_exceptionListener.onException(
							this,
							"write error",
							new ConnectionException(false, "Unable to write on the request stream"));
					break;
				}
				
			} catch (Throwable t) {
			    _exceptionListener.onException(
			            this,
			            "interrupted",
			            new ConnectionException("Exception caught while writing on the request stream: " + t.getMessage(), t));
			    break;
			}
			
		} while (!_stop);

		if (_supportCloseMessage) {
			// The pause gives a concurrent quit time to set _stopPublicReason before it is read
			// below. If it stays null, no close message is sent.
			if (_stopPublicReason == null && !_stop) {
				// the loop ended on an error rather than on a quit
				try {
					sleep(1000); // wait for a while
				} catch (InterruptedException ie) {}
			}
			
			// The close message always goes out with the reserved id "0".
			Request _closePseudoRequest = generateClosePseudoRequest(_stopPublicReason);
			if (_closePseudoRequest != null) {
				_log.info("Trying to send close message from request sender '" + _fullName + "'");
				StringBuffer sb = new StringBuffer();
				sb.append(_closePseudoRequest.id);
				sb.append('|');
				sb.append(_closePseudoRequest.request);
				_requestWriter.println(sb.toString());
				_requestWriter.flush();
				if (_requestWriter.checkError()) {
					_log.info("Failed to send close message from request sender '" + _fullName + "'");
				}
			}
		}
		
		try {
		    _requestWriter.close();
		} catch (Exception ex) {
		    // ignore
		}
		
		_log.info("Request sender '" + _fullName + "' stopped");
		
		// The receiver is stopped only after the request stream is closed, and with the same
		// reason.
		_replyReceiver.quit(_stopPublicReason);
	}

	public void quit(String publicReason) {
		if (_stop) {
			return;
		}
		
		_stopPublicReason = publicReason;
		_stop = true;
		
		_log.info("Request sender '" + _fullName + "' closed with reason: " + publicReason);

		synchronized (_requestQueue) {
			// wakes up
            _requestQueue.notify();
		}
		
		Thread.yield();
			
		// dequeue everything
		synchronized(_pendingRequests) {
	        // _stop is already true, so sendRequest rejects new requests under this same lock.
	        // Nothing can be added between this sweep and the clear.
	        Iterator<Request> pendings = _pendingRequests.values().iterator();
	        while (pendings.hasNext()) {
	            Request req = pendings.next();
	            DisconnectedException ce = new DisconnectedException("Connection closed while waiting for " + req.getAnswerDescription());
	            onSendingError(req, ce);
	        }
	        _pendingRequests.clear();
	        if (_timeout >= 0) {
	        	_pendingChecks.clear();
	        }
	        // No pending request is left to report on, so the statistics thread can end.
	        if (_statisticsNotifier != null) {
	        	_statisticsNotifier.shutdown();
	        }
		}
	}
	
	/**
	 * Sends a request and synchronously waits for the reply.
	 * 
	 * @param request the request to be sent.
	 * @return the remote side reply.
	 * @throws ConnectionException if the connection fails.
	 */
  public String sendRequestAndGetReply(String request) throws ConnectionException {
		Request req = new Request(this.nextRequestId(), request);
        sendRequest(req, true);
        return getReply(req);
  }

	/**
	 * Sends a request and asynchronously waits for the reply.
   * 
   * @param request the request to be sent.
	 * @param listener the reply listener that will be notified with reply lines.
	 */
  public void sendRequest(String request, ReplyListener listener) {
      Request req = new Request(this.nextRequestId(), request);
	  req.replyListener = listener;
      sendRequest(req, true);
  }
	
	/**	  
	 * Sends a request and asynchronously waits for the reply.
	 * Using this version the client can choose the request id.
	 * 
	 * @param requestId the request identifier.
	 * @param request the request to be sent.
	 * @param listener the reply listener that will be notified with reply lines.
	 */
	public void sendRequest(String request, String requestId, ReplyListener listener) {
		Request req = new Request(requestId, request);
		req.replyListener = listener;
        sendRequest(req, true);
	}
	
	/**
	 * Waits for a reply with the specified
	 * id that was not actually solicited from the Request Sender.
	 * 
	 * @param requestId the request identifier.
	 * @param listener the reply listener that will be notified with reply lines.
	 * @param checkTimeout if <code>true</code>, the reply is subject to the
	 * reply timeout.
	 */
	public void acceptUnsolicitedMessage(String requestId, ReplyListener listener, boolean checkTimeout) {
		Request req = new Request(requestId);
	    req.replyListener = listener;
        sendRequest(req, checkTimeout);
	}

	/**
	 * Factory method.
	 */
	private Request generateClosePseudoRequest(String publicReason) {
		if (publicReason == null) {
			return null;
		}
		
		String request;
		try {
			request = new RemotingProtocol().writeCloseReason(publicReason);
		} catch (ElaborationException e) {
			e.logError(_log, "Unexpected error while generating a close message");
			return null;
		}
		
		return new Request("0", request);
	}

    private void sendRequest(Request req, boolean checkTimeout) {
    	if (req.request != null && _log.isDebugEnabled()) {
    		_log.debug("Sending request " + req.id + ": '" + req.request + "'...");
    	}
    	
    	boolean timeoutCheckNeeded = false;
    	synchronized(_pendingRequests) { // the pending lock
			// The stop test and the registration share the lock with quit. A request is therefore
			// either failed here or failed by quit's sweep, never left pending.
			if (_stop) {
				DisconnectedException ce = new DisconnectedException("Connection closed while facing request " + req.id);
				onSendingError(req, ce);
				return;
        	}

			if (checkTimeout && _timeout >= 0) {
	            req.check = new TimeoutCheck();
	            req.check.reqId = req.id;
	            req.check.timeout = System.currentTimeMillis() + _timeout;
	            // At most one timer chain runs per sender. The flag is set and cleared only under
	            // the pending lock, and it is cleared when a run finds the list empty, so the next
	            // checked request starts a new chain.
	            if (!checkTaskPending) {
	            	timeoutCheckNeeded = true;
		          	checkTaskPending = true;
	            }
	            // Every deadline is now plus the same _timeout, so appending keeps the list
	            // ordered by deadline. dequeueTimeoutChecks relies on that order to stop at the
	            // first head that has not yet expired.
	            _pendingChecks.addTail(req.check);
			}
			
	   	    _pendingRequests.put(req.id, req);
    	} // end of pending lock
    	
    	if (timeoutCheckNeeded) {
	        checkTimer.schedule(new TimerTask() { // doesn't run within the pending lock
	        	public void run() {
	        		dequeueTimeoutChecks();
	        	}
	        }, _timeout);
    	}

  	    // The id is queued only after the request is in the map, so the writer thread always finds
  	    // it there.
  	    synchronized (_requestQueue) {
            _requestQueue.add(req.id);
            
            // wake up the only request serializer which is waiting for one
            _requestQueue.notify();
		}
	}
  
  private void dequeueTimeoutChecks() {
      // The time is read once, so deadlines that pass during this run are handled by the next one.
      long now = System.currentTimeMillis();
      long firstTimeout;
      for (;;) {
    	  Request req;
    	  synchronized (_pendingRequests) {
	    	  TimeoutCheck check = (TimeoutCheck)_pendingChecks.getHead();
	    	  if (check == null) {
	    		  checkTaskPending = false;
	    		  return;
	    	  }
	    	  if (check.timeout > now) {
	    		  firstTimeout = check.timeout - now;
	    		  break;
	    	  }
	          check.detach();
	          req = _pendingRequests.remove(check.reqId);
	          // Under the pending lock, so that quit cannot shut the statistics thread down first.
	          if (req != null && _statisticsListener != null) {
	        	  _statisticsNotifier.execute(() -> _statisticsListener.onReplyTimeot(req.type));
	          }
    	  }
          // Errors are delivered outside the pending lock, on the shared timer thread. A slow
          // listener therefore delays checks for every sender.
          if (req != null) {
              ConnectionException te = new ConnectionException(true, "Timeout while waiting for " + req.getAnswerDescription());
              onSendingError(req, te);
          }
      }
	  // The next run is never sooner than a tenth of the timeout. With a 5000 ms timeout and a
	  // head due in 20 ms, it waits 500 ms, so expirations may be reported up to that much late.
	  // With _timeout below 10 the floor is 0.
	  if (firstTimeout < _timeout / 10) {
		  firstTimeout = _timeout / 10;
	  }
      checkTimer.schedule(new TimerTask() {
          	public void run() {
          		dequeueTimeoutChecks();
          	}
          }, firstTimeout);
  }


	private String getReply(Request req)
	throws ConnectionException {
		String reply;
		synchronized (req) {
			// The loop guards against spurious wakeups. It ends only after onNotifyReceived sets a
			// reply or onSendingError sets an error.
			while (req.reply == null && req.error == null) {
				try {
					req.wait();
				} catch (InterruptedException ie) {
					throw new ConnectionException(false, req.getAnswerDescription() + " wait cycle interrupted");
				}
			}
			
			if (req.error != null) {
				// an error occurred before receiving the reply
				throw req.error; 
			}
			
			reply = req.reply;
		}
		return reply;
	}
	
	private static class Request {
	    public ReplyListener replyListener;
	    public final String type;
	    public final String id;
	    public final String request;
	    public String reply; 
	    public ConnectionException error; // instead of reply when something goes wrong 
	    public TimeoutCheck check;
	    public long timeStamp;
	    
	    Request(String id) {
	    	this(id, null);
	    }
	    
	    Request(String id, String request) {
	    	replyListener = null;
	    	reply = null;
	    	error = null;
	    	check = null;
	        this.id = id;
	        this.request = request;
        if (!Objects.isNull(request)) {
            // The type is the text before the first '|': "SUB|a|b" gives "SUB", and a request
            // without '|' gives the whole string.
            String[] toks = request.split("\\" + '|');
            this.type = (toks != null && toks.length > 0 ? toks[0] : "UNKNOWN");
        } else {
            this.type = null;
        }
	    }
	    
	    public String getAnswerDescription() {
	    	if (request != null) {
	    		return "answer to request " + id;
	    	} else {
	    		return "unsolicited reply " + id;
	    	}
	    }
	}
	
	private static class TimeoutCheck extends MyDoublyLinkedList.Entry {
		public long timeout;
        public String reqId;
	}
	
	public String nextRequestId() {
        String requestId = null;
        synchronized (this) {
            _requestId++;
            // The id is the hex counter followed by the 16-character session id, so counter 26
            // gives "1a" plus the session id. Generated ids are always at least 17 characters long
            // and never equal the reserved ids "0" (close) and "1" (RAC).
            requestId = Long.toHexString(_requestId) + _sessionId;                        
        }
        return requestId;
    }
    
    public void onNotifyReceived(String reply) 
    throws ProtocolException {
		// Rejects both a missing separator (-1) and an empty id (0).
		int sep = reply.indexOf('|');
		if (sep < 1) {
			_log.warn("Discarded malformed Remote Server message: '" + reply + "'");
			return;
		}
		String requestId = reply.substring(0, sep);
		reply = reply.substring(sep+1);
		
		if (_supportRemoteCredentials) {
			// Id "1" is reserved for the RAC message. A second one is a protocol error.
			if (requestId.equals("1")) { // special request id for a forced remote credentials callback
				// must be received only once
				if (remoteCredentialsReceived) {
					throw new ProtocolException("Unexpected redundant RAC message");
				}
				remoteCredentialsReceived = true;
			} else if (!remoteCredentialsReceived) {
				// the first Request/Reply has just been completed
				remoteCredentialsReceived = true;
				
				Request req = null;
				synchronized(_pendingRequests) { // the pending lock
					req = _pendingRequests.remove("1");
					if (req != null && req.check != null) {
		                req.check.detach();
						_log.error("Unexpected reply; RAC expected");
					}
				} // end of pending lock
	            
				// a RAC pseudo-reply is generated
				if (req != null) {
					assert req.replyListener != null;
					// (expected) case in which the first Request/Reply has added itself as a pseudo-exchange
					try {
						req.replyListener.onReplyReceived(null);
					} catch (ProtocolException e) {
						req.replyListener.onReceiveError(e);
					}
				}
			}
		}

		Request req = null;
		synchronized(_pendingRequests) { // the pending lock
			// Removing the request guarantees each reply is delivered at most once. A reply
			// arriving after a timeout or quit finds nothing and is only logged.
			req = _pendingRequests.remove(requestId);
	        if (req != null) {
		    	if (_statisticsListener != null) {
		    		long duration = System.nanoTime() - req.timeStamp;
		        	String requestType = req.type;
		        	// Unsolicited placeholders have no type, so they produce no statistics.
		        	if (requestType != null) {
		        		_statisticsNotifier.execute(() -> _statisticsListener.onReplyReceived(requestType, duration));
		        	}
		    	}
	            if (req.check != null) {
	                req.check.detach();
	            }
	        }
		} // end of pending lock
        
		if (req == null) {
			_log.warn("Reply to request " + requestId + " received too late");
			return;
		}
		
		if (req.replyListener != null) {
			try {
				req.replyListener.onReplyReceived(reply);
			} catch (ProtocolException e) {
				req.replyListener.onReceiveError(e);
			}
		} else {
	        // No listener means a synchronous caller is blocked in getReply on this object.
	        synchronized (req) {
	            req.reply = reply;
	            req.notify();
	        }
		}
    }
	
	private void onSendingError(Request req, ConnectionException error) {
        if (req.replyListener != null) {
            req.replyListener.onReceiveError(error);
        } else {
            synchronized (req) {
                // an error occurred before receiving the reply
                req.error = error;
                req.notify();
            }
        }
    }

	public boolean isClosed() {
		return _stop;
	}
}
