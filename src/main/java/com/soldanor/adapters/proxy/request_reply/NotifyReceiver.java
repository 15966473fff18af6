/*
 * Runs as a thread that reads the stream line by line, drops KEEPALIVE lines and hands every other
 * line to the NotifyListener; in notify mode each line must start with a timestamp and '|', which
 * is stripped before delivery. Read errors, end of stream, listener failures and keepalive
 * timeouts go to the ExceptionListener with a short code. A Timer task compares the current time
 * with _lastTime, which the reader refreshes after each readLine, and reschedules itself until the
 * silence reaches _keepaliveTimeout. quit sets _stop, cancels the timer, interrupts the thread and
 * closes the stream to end a blocked read.
 */
package com.soldanor.adapters.proxy.request_reply;

import com.soldanor.adapters.proxy.ConnectionException;
import com.soldanor.adapters.proxy.ProtocolException;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwarder for the Notify/Reply stream.
 * 
 * Reads the incoming lines and invokes a single NotifyListener; KEEPALIVE lines are only logged.
 * 
 * In case of Notify Streams, it extracts time stamps from the received messages in order to perform some statistics - the format of each Notify line is:
 * <tt>&lt;timestamp&gt;|&lt;message&gt;</tt>
 * 
 * And it detects when a keepalive time is expired.
 */
public class NotifyReceiver extends Thread implements Quittable
{
	private final Logger _replyLog;
	private final Logger _notifyLog;
	private final Logger _keepaliveLog;
	private final Logger _statsLog;
	
    private final String _name;    
    private final String _fullName;
    
    /**
     * Kept alongside the reader so quit can close the underlying stream.
     */
    private InputStream _notifyStream;
    private LineNumberReader _notifyReader;
    private boolean _repliesNotNotifies;
    private NotifyListener _notifyListener; // currently only one listener can be attached
    private ExceptionListener _exceptionListener; // we assume a single listener
    /**
     * Holds at most the last 100 roundtrip samples, while _roundtripCount counts every sample ever
     * taken.
     */
    private List<Long> _roundtrips; // only for connection statistics
    private int _roundtripCount; // only for connection statistics
                
    // keepalive
    private long _keepaliveTimeout;
    private final Timer _keepaliveWaiter = new Timer();
    /**
     * Volatile because the reader thread writes it and the timer thread reads it.
     */
    private volatile long _lastTime;
    
    /**
     * Volatile because quit runs on another thread and both run and the timer task poll it.
     */
    private volatile boolean _stop; // shortcut for halt reception

    /**
     * Builds a receiver for Notify lines.
     */
    public NotifyReceiver(String name, String suffix, InputStream notifyStream, NotifyListener notifyListener, ExceptionListener exceptionListener, long keepaliveTimeout)
    {
        this(name, suffix, notifyStream, false, notifyListener, exceptionListener, keepaliveTimeout);
    }
    
    /**
     * Builds a receiver for Reply lines or Notify lines.
     */
    public NotifyReceiver(String name, String suffix, InputStream notifyStream, boolean repliesNotNotifies, NotifyListener notifyListener, ExceptionListener exceptionListener, long keepaliveTimeout)
    {
        super(name + " " + (repliesNotNotifies ? "Reply" : "Notify") + " Receiver");
        this._name = name;
        this._fullName = _name + suffix;
        _replyLog = LoggerFactory.getLogger("SoldanorProxyAdapters." + _name + ".receiver.reply");
        _notifyLog = LoggerFactory.getLogger("SoldanorProxyAdapters." + _name + ".receiver.notify");
        _keepaliveLog = LoggerFactory.getLogger("SoldanorProxyAdapters." + _name + ".receiver.keepalive");
        _statsLog = LoggerFactory .getLogger("SoldanorProxyAdapters." + _name + ".receiver.stats");
        this._notifyStream = notifyStream;
        // No charset is given, so the platform default decodes the bytes.
        this._notifyReader = new LineNumberReader(new InputStreamReader(notifyStream));
        this._repliesNotNotifies = repliesNotNotifies;
        this._notifyListener = notifyListener;
        this._exceptionListener = exceptionListener;
        this._roundtrips = new LinkedList<Long>();
        this._roundtripCount = 0;
        this._keepaliveTimeout = keepaliveTimeout;
        this._stop = false;
    }
    
    /**
     * Enables the underlying listener.
     */
    public void enableListener()
    {
        _notifyListener.enable();
    }
    
    /**
     * Performs the Notify reception.
     * Reads every line in the stream that comes from the Remote Server and sends it to the registered listener.
     * Managed by a standing thread.
     */
    @Override
	public void run()
    {
        // A receiver quit before start returns at once, without logging or starting the keepalive
        // timer.
        if (_stop)
            return;
        if (_repliesNotNotifies)
            _replyLog.info("Reply receiver '" + _fullName + "' starting...");
        else
            _notifyLog.info("Notify receiver '" + _fullName + "' starting...");
        // Set before the first schedule so the first check measures silence from the start of
        // reception.
        _lastTime = System.currentTimeMillis();
        // A timeout of zero or less disables keepalive checking altogether.
        if (_keepaliveTimeout > 0)
            _keepaliveWaiter.schedule(getRecurrentKeepaliveWaiter(), _keepaliveTimeout);
        String line;
        while (true)
        {
        	line = null;
        	try
        	{
	        	line = _notifyReader.readLine();
	        	_lastTime = System.currentTimeMillis();
        	}
        	catch (Throwable t)
        	{
    			// After quit, closing the stream usually makes readLine fail; checking _stop keeps
    			// that expected failure from being reported as a read error.
    			if (_stop)
    				break;
    			else
    			{
                	_exceptionListener.onException(this, "read error", new ConnectionException("Exception caught while reading from the " + (_repliesNotNotifies ? "reply" : "notify") + " stream: " + t.getMessage(), t));
                    break;
    			}
        	}
			if (_stop)
				break;
			// readLine returns null only at end of stream, which is reported once and ends the
			// loop.
			if (line == null)
			{
				_exceptionListener.onException(this, "input closed", new ConnectionException("Unexpected end of " + (_repliesNotNotifies ? "reply" : "notify") + " stream reached", new EOFException()));
				break;
			}
            try
            {
                onNotify(line);
            }
            catch (ProtocolException e)
            {
                // Listener failures are reported but do not end the loop, so the next line is
                // still read.
                _exceptionListener.onException(this, "protocol error", e);
            }
            catch (Throwable t)
            {
                _exceptionListener.onException(this, "interrupted", new ConnectionException("Exception caught while reading from the " + (_repliesNotNotifies ? "reply" : "notify") + " stream: " + t.getMessage(), t));
            }
            if (_stop)
                break;
        }
        if (_repliesNotNotifies)
            _replyLog.info("Reply receiver '" + _fullName + "' stopped");
        else
            _notifyLog.info("Notify receiver '" + _fullName + "' stopped");
    }
    
    /**
     * Stops this receiver.
     */
    @Override
	public void quit(String publicReason)
    {
        // Only a call made while _stop is still false does the shutdown work.
        if (_stop)
            return;
        _stop = true;
        if (_repliesNotNotifies)
            _replyLog.info("Reply receiver '" + _fullName + "' closed with reason: " + publicReason);
        else
            _notifyLog.info("Notify receiver '" + _fullName + "' closed with reason: " + publicReason);
        _keepaliveWaiter.cancel();
        // Interrupting and yielding give the reader thread a chance to notice _stop before the
        // stream is closed.
        interrupt();
        Thread.yield();
        try
        {
            _notifyStream.close();
        }
        catch (Exception ex) { ; }
    }
    
    /**
     * Implements the recurring task of the keepaliveWaiter.
     */
    private TimerTask getRecurrentKeepaliveWaiter()
    {
        return new TimerTask()
        {
            @Override
			public void run()
            {
                long elapsedTime = System.currentTimeMillis() - _lastTime;
                if (elapsedTime >= _keepaliveTimeout)
                {
                    // After a timeout is reported no new task is scheduled, so a timeout is
                    // reported at most once per receiver.
                    if (!_stop)
                    {
                        _exceptionListener.onException(NotifyReceiver.this, "keepalive timeout", new ConnectionException(true, "Timeout waiting for keepalive"));
                        if (_repliesNotNotifies)
                            _replyLog.info("Reply receiver '" + _fullName + "' timed out waiting for keeaplive.");
                        else
                            _notifyLog.info("Notify receiver '" + _fullName + "' timed out waiting for keeaplive.");
                    }
                }
                else
                {
                    // purge drops cancelled tasks from the timer's queue before the next check is
                    // added.
                    _keepaliveWaiter.purge();
                    _keepaliveWaiter.schedule(getRecurrentKeepaliveWaiter(), _keepaliveTimeout - elapsedTime);
                }
            }
        };
    }

    private void onNotify(String notify) throws ProtocolException
    {
    	// Any line that was read, KEEPALIVE included, has already refreshed _lastTime in run.
    	if (notify.equals("KEEPALIVE"))
    	{
    		if (_repliesNotNotifies)
    		{
    			if (_keepaliveLog.isDebugEnabled())
    				_keepaliveLog.debug("Received reply: '" + notify + "'...");
    		}
    		else
    		{
    			if (_keepaliveLog.isTraceEnabled())
    				_keepaliveLog.trace("Received notify: '" + notify + "'...");
    		}
    		return;
    	}
    	if (_repliesNotNotifies)
    	{
    		if (_replyLog.isDebugEnabled())
    			_replyLog.debug("Received reply: '" + notify + "'...");
    	}
    	else
    	{
    		if (_notifyLog.isTraceEnabled())
    			_notifyLog.trace("Received notify: '" + notify + "'...");
    	}
        if (!_repliesNotNotifies)
        {
        	int sep = notify.indexOf('|');
        	// Covers both a missing '|' (index -1) and an empty timestamp (index 0); such lines
        	// are logged and never reach the listener.
        	if (sep < 1)
        	{
        		_notifyLog.warn("Discarded malformed Remote Server message: '" + notify + "'");
        		return;
        	}
            // Statistics are gathered only while trace is on for the stats logger; the strip at
            // the end of this block happens either way.
            if (_statsLog.isTraceEnabled()) // statistics computed on Notify Streams only
            	try 
            	{
            		// A non-numeric timestamp throws NumberFormatException, caught below, so only
            		// the statistics are skipped and the line is still delivered.
            		long millis = Long.parseLong(notify.substring(0, sep));
            		long now = System.currentTimeMillis();
            		long roundtrip = now - millis;
            		Long[] trips = null;
            		synchronized (_roundtrips)
            		{
                		_roundtrips.add(roundtrip);
                		if (_roundtrips.size() > 100)
                			_roundtrips.remove(0);
                		_roundtripCount++;
            			// On every 100th sample the list already holds exactly 100 entries, so a
            			// snapshot is copied under the lock and the maths runs outside it.
            			if ((_roundtripCount % 100) == 0)
            			{
            				trips = new Long[100];
            				trips = _roundtrips.toArray(trips);
            			}
            		}
            		if (trips != null)
            		{
            			// Mean and population standard deviation of the 100 samples; for fifty
            			// values of 10 and fifty of 20 this gives 15 +/- 5 msecs.
            			double media = 0.0;
            			for (int i = 0; i < 100; i++)
            				media += trips[i];
            			media /= 100.0;
            			double scarto = 0.0;
            			for (int i = 0; i < 100; i++)
            				scarto += (trips[i] - media) * (trips[i] - media);
            			double sigma = Math.sqrt(scarto / 100.0);
            			_statsLog.trace("Average roundtrip was: " + media + " +/- " + sigma + " msecs");
            		}
            	}
            	catch (RuntimeException e) {} /* ignore */
        	// Removes the timestamp and separator, so "123|abc" is delivered as "abc"; replies are
        	// delivered whole.
        	notify = notify.substring(sep + 1);
        }
        _notifyListener.onNotifyReceived(notify);
    }

	/**
	 * Becomes true once quit has been called, even if the thread has not yet stopped.
	 */
	public boolean isClosed() {
		return _stop;
	}
}
