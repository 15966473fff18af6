package com.soldanor.adapters.remote.transport;

import com.soldanor.adapters.remote.RemotingException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes and exposes a couple of input and output streams according to communications
 * from and to an external process. Used when remote server and adapter live on the same
 * machine and the adapter spawns the remote server and destroys it on shutdown.
 */

public class LocalPipeTransport implements Transport {

  private static Logger _log = LoggerFactory.getLogger(LocalPipeTransport.class);

  public static final String PARAM_COMMAND = "command";
  public static final String PARAM_PATH = "path";
  public static final String PARAM_ARG_PREFIX = "arg";
  
  private static final long DEFAULT_PROCESS_STARTUP_SLEEP = 1000; 
  
  private Process _proc;

  public LocalPipeTransport() {
  }
  
  public void connect(Map params) throws Exception {
    // A previous process is destroyed before spawning a new one. Failures doing so are ignored.
    try { if (_proc != null) _proc.destroy(); } catch (Throwable t) {}
    _proc = null;
    
    String command = (String)params.get(PARAM_COMMAND);
    if (command == null || command.length() == 0) {
      throw new IllegalArgumentException("Invalid param '" + PARAM_COMMAND + "': an external command must be specified");
    }

    String path = (String)params.get(PARAM_PATH);
    if (path == null || path.length() == 0) {
      throw new IllegalArgumentException("Invalid param '" + PARAM_PATH + "': a working directory must be specified");
    }
    File pathFile = new File(path);
    if (! pathFile.isAbsolute()) {
      // A relative path is resolved against "base_dir" when supplied. Otherwise it is resolved
      // against the JVM's working directory.
      File baseDir = (File)params.get("base_dir");
      if (baseDir != null) {
        pathFile = new File(baseDir, path);
      }
    }
    if (! pathFile.exists() || ! pathFile.isDirectory()) {
      throw new IllegalArgumentException("Invalid param '" + PARAM_PATH + "': not a valid working directory");
    }
    
    List args = new ArrayList();
    args.add(command);
    // Arguments are read as arg1, arg2, and so on up to the first missing index, so arg1 and arg3
    // without arg2 yields only arg1.
    for (int i = 1; ; i++) {
      String argI = (String)params.get(PARAM_ARG_PREFIX + i);
      if (argI == null) {
        break;
      }
      args.add(argI);
    }
    
    _log.info("Spawning external command '" + command + "' on path '" + path + "'...");
    String[] argArray = new String[args.size()];
    argArray = (String[]) args.toArray(argArray);
    
    _proc = Runtime.getRuntime().exec(argArray, null, pathFile);
    
    // give the process some time to start, then detect a possible early exit
    Thread.sleep(DEFAULT_PROCESS_STARTUP_SLEEP);
    try {
      // exitValue() throws IllegalThreadStateException while the process is still alive. Returning
      // a value means it already quit, which is a failure.
      int exitCode = _proc.exitValue();
      throw new RemotingException(false, "Process exited with return code: " + exitCode);
    } catch (IllegalThreadStateException itse) {
      // the process is still running
    }

    // One hook is added per connect() call. Each destroys whatever _proc holds at shutdown.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        _proc.destroy();
      }
    });
  }
  
  public OutputStream getRequestStream() {
    return _proc.getOutputStream();
  }
  
  public InputStream getReplyStream() {
    return _proc.getInputStream();
  }
  
  /**
   * Notifications are read from the process's standard error.
   */
  public InputStream getNotifyStream() {
    return _proc.getErrorStream();
  }
  
}
