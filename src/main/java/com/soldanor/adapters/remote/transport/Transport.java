package com.soldanor.adapters.remote.transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * A transport is used by calling connect() first. The stream getters read state that connect()
 * sets up, and the request and reply streams carry the request-reply exchange, while the notify
 * stream is separate.
 */
public interface Transport {
  
  /** 
   * Called by the adapter to initialize the connection with the remote server.
   * 
   * @param params user defined parameters read from the transport configuration.
   * @throws Exception an exception caught during the connection phase, or
   *  an exception explicitly thrown for some logical reason, e.g. timeout 
   */
  void connect(Map params) throws Exception;
  
  /** 
   * Once the Transport has been connected, it returns the stream where write the
   * data to be sent to the remote server.
   * @return the request stream, or null if no further operation is allowed
   */
  OutputStream getRequestStream();
  
  /** 
   * Once the Transport has been connected, it returns the stream where data are
   * received from the remote server.
   * @return the reply stream, or null if no data can be received from the
   *  related request stream 
   */
  InputStream getReplyStream();
  
  /** 
   * Once the Transport has been connected, it returns the stream where data are
   * received from the remote server independently from any request.
   * @return the notify stream, or null if there is no support for independent data
   */
  InputStream getNotifyStream();
  
}
