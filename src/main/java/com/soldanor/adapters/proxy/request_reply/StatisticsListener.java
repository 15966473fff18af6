package com.soldanor.adapters.proxy.request_reply;

/**
 * Receives statistics information as long as some event happens.
 * It <b>MUST</b> be thread-safe. Only one listener can be registered 
 * for a connection.
 */
public interface StatisticsListener {
	
  /**
   * Notifies that a reply to a Request Sender's request finally arrived 
   * after <code>nanos</code> nanoseconds.
   * <code>reqType</code> indicates the type of the answered request.
   */    
	void onReplyReceived(String reqType, long nanos);

	/**
   * Notifies a reply to a Request Sender's request took too long to arrive.
   * <code>reqType</code> indicates the type of the answered request.
   */    
	void onReplyTimeot(String reqType);
}
