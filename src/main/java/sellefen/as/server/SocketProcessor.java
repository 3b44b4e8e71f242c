/*
 * Accepts plain or TLS connections on one port and answers each with a single HTTP/1.0 reply
 * before closing the socket. The thread pool calls run repeatedly; each call accepts one socket
 * and drops it if its IP has too many recorded exceptions or the listener blocks it. Otherwise the
 * socket goes to a Bufferiser, which calls process. process parses the request and routes it to a
 * proxy, a mapped servlet, the encrypted default-servlet protocol, or a static file under
 * WEB_FOLDER. Static per-thread tables expose the caller IP, path and headers to servlet code
 * running on that thread, and collect extra reply headers from it; a static periodic task closes
 * stalled sockets and decays per-IP exception counts.
 */
package sellefen.as.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.util.Bufferiser;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IExitable;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.Randomizer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;
import sellefen.util.VectorOfObjects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class SocketProcessor implements IProcessorWithoutReturn, Runnable, IExitable
{
	/**
	 * A body is read only when content-length is below this value; 0 means no upper limit, and a
	 * larger request is handled as if it had no body.
	 */
	public static int MAX_SIZE = 0;
	private final ISocketProcessorListener listener;
	/**
	 * Ends with "content-length: " so that process can append the body length as the last header
	 * line.
	 */
	private static final String OK_HTML_HEAD = "HTTP/1.0 200 OK" + Compiler.NEW_LINE + "MIME-Version: 1.0" + Compiler.NEW_LINE + "content-type" + ": application/octet-stream" + Compiler.NEW_LINE + "content-length: ";
	private static final String OK_SERVLET_HTML_HEAD = "HTTP/1.0 200 OK" + Compiler.NEW_LINE + "MIME-Version: 1.0" + Compiler.NEW_LINE + "content-type" + ": text/html; charset=utf-8" + Compiler.NEW_LINE + "content-length: ";
	/**
	 * Has no line break, so headers added through setHeader that are not already present cannot be
	 * inserted into it.
	 */
	private static final String FILE_NOT_FOUND_HTML_HEAD="HTTP/1.0 404 Not Found";
	public static final String WEB_FOLDER = Compiler.getHomeParentFolder()+"www"+File.separatorChar;
	private transient IProcessorWithoutReturn bufferiser;
	private transient ServerSocket servSock;
	/**
	 * Random key of 1000 plus Randomizer.getRandom(500) bytes, created per instance;
	 * default-servlet traffic is passed through ConnectionToServer.ende with it, and key requests
	 * receive a copy put through ende with the user's password.
	 */
	private final transient byte[] serverKey;
	private transient boolean bExited = false;
	private transient IServlet defaultServlet;
	/**
	 * Entries in this table and the next two are keyed by the handling thread; process fills them
	 * and its finally block removes them.
	 */
	private static Hashtable htThreadWithRemoteIp = new Hashtable ();
	private static Hashtable htThreadWithRequestPath = new Hashtable ();
	private static Hashtable htThreadWithRequestProperties = new Hashtable ();
	private static Hashtable htPathToServletDesc = new Hashtable();
	/**
	 * run refuses connections from an IP once its count reaches iMaxExceptionCount; the periodic
	 * task lowers every count by one per pass.
	 */
	private static Hashtable htIpToExceptionCount = new Hashtable();
	private static long lLastAlive = ThreadsPool.currentTimeMillis();
	// to prohibit duplicated requests
	private transient byte[] arLastPostRequest = new byte[0];
	/**
	 * Together with arLastPostRequest, these fields describe the last body-carrying request
	 * handled by a mapped servlet; all are read and written under postLock.
	 */
	private transient byte[] arLastPostReply = null;
	private transient long lLastPostTime = 0;
	private transient String sLastPostIP = null;
	private transient IServletDescriptor lastPostServletDesc = null;
	private final transient Object postLock = new Object();
	/**
	 * Sockets that are still reading input, mapped to the time of their last read activity.
	 */
	private static transient Hashtable htSocketWithTimestamp = new Hashtable();
	/**
	 * Stays null until addProxy is first called; keys are path prefixes, with "" standing for the
	 * empty path.
	 */
	private static transient Hashtable htPathToProxyHostAndPort = null;
	public static boolean bFileServiceDisabled = false;
	/**
	 * Extra reply headers per thread, filled by setHeader and merged into the reply header by
	 * process.
	 */
	private static Hashtable htThreadWithHeader = new Hashtable();
	private static int iExceptionReductionSec = 10;
	private static int iMaxExceptionCount = 1000;
    static
    {
        // Registered with the thread pool with the argument 1000; each pass closes stalled sockets
        // and may decay the exception counts.
        ThreadsPool.addPeriodicRunnable(new Runnable()
                {
                	private int iLastExceptionCheckSec = 0;
        			public void run()
                	{
        				// inactive sockets
        				// clear sockets that were not used for more than 5 minutes since last read
        				VectorOfObjects vecSocketToStop = new VectorOfObjects();
                    	// Expired sockets are collected and removed while the lock is held, but
                    	// they are closed only after it is released, so a slow close does not hold
                    	// up process calls waiting for the lock.
                    	synchronized (htSocketWithTimestamp)
                    	{
                        	for (Enumeration e=htSocketWithTimestamp.keys(); e.hasMoreElements();)
                        	{
                        		Object key = e.nextElement();
                        		Long timestamp = (Long)htSocketWithTimestamp.get(key);
                        		// Because of Math.abs, a timestamp more than 300000 ms in the
                        		// future also counts as expired.
                        		if (Math.abs(ThreadsPool.currentTimeMillis()-timestamp.longValue())>300000)
                        		{
                        			vecSocketToStop.addElement(key);
                        			htSocketWithTimestamp.remove(key);
                        		}
                        	}
                    	}
        			    // IP block: exception counts decay over time
        			    if (Math.abs(iLastExceptionCheckSec-ThreadsPool.currentTimeSeconds())>iExceptionReductionSec)
        			    {
        			        // The decay runs only when more than iExceptionReductionSec seconds
        			        // have passed; with 10 that means at least 11 whole seconds. With a
        			        // count of 3, the entry is removed on the third such pass.
        			        iLastExceptionCheckSec = ThreadsPool.currentTimeSeconds();
        			        synchronized (htIpToExceptionCount)
        			        {
        	                    for (Enumeration e=htIpToExceptionCount.keys(); e.hasMoreElements();)
        	                    {
        	                        Object key = e.nextElement();
        	                        Integer count = (Integer)htIpToExceptionCount.get(key);
        	                        count = new Integer(count.intValue()-1);
        	                        if (count.intValue()<=0)
        	                            htIpToExceptionCount.remove(key);
        	                        else
        	                            htIpToExceptionCount.put(key, count);
        	                    }
        			        }
        			    }
        			    // closing inactive sockets
        				for (int i=0; i<vecSocketToStop.size(); i++)
        				{
        					try
        					{
        					    // Closing a socket that is blocked in readFully makes that read
        					    // throw inside process, which then sends an error reply or closes.
        					    Socket sock = (Socket)vecSocketToStop.elementAt(i);
        					    sock.close();
        					}
        					catch (Throwable ex)
        					{
        						HandledException.onException(ex);
        					}
        				}
                	}
                }, 1000);
    }

    /**
     * Use create to build an instance.
     */
    private SocketProcessor (int iPort, ISocketProcessorListener listener, IServlet defaultServlet, boolean bIsSSL)
	throws Exception
    {
    	this.listener = listener;
    	this.defaultServlet = defaultServlet;
    	serverKey = Randomizer.getRandomByteArray(1000+Randomizer.getRandom(500));
    	if (bIsSSL)
    	{
    		KeyStore ks = KeyStore.getInstance("JKS");
    		// Keystore lookup order: basessl.p12 in HOME_PATH if it can be read, then the
    		// base.keyStore system property, then javax.net.ssl.keyStore together with
    		// javax.net.ssl.keyStorePassword. The password is taken from a system property only in
    		// the last case.
    		String sFileName = Compiler.HOME_PATH+"basessl.p12";
    		String sPass = "KEYSTORE_PASSWORD";
    		if (Compiler.readFile(sFileName)==null)
    		{
    			sFileName = System.getProperty("base.keyStore");
        		if (sFileName==null)
        		{
        			sFileName = System.getProperty("javax.net.ssl.keyStore");
        			sPass = System.getProperty("javax.net.ssl.keyStorePassword");
        		}
    		}
    		if (sFileName==null||sFileName.length()==0)
    			throw new HandledException("Server certificate file not provided. Add -Dbase.keyStore=FILENAME.p12 to commandline");
    		char[] arPass = sPass.toCharArray();
    		// The file is loaded as JKS first; if that throws IOException, it is reopened and
    		// loaded as PKCS12, because the first stream has already been consumed.
    		try
    		{
    			FileInputStream fin = new FileInputStream (sFileName);
    			try {ks.load(fin, arPass);} finally {fin.close();}
    		}
    		catch (IOException e)
    		{
    			ks = KeyStore.getInstance("PKCS12");
    			FileInputStream fin = new FileInputStream (sFileName);
    			try {ks.load(fin, arPass);} finally {fin.close();}
    		}
    		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    		kmf.init(ks, arPass);
    		SSLContext sc = SSLContext.getInstance("TLS");
    		// Only key managers are supplied, so the trust managers and the random source are the
    		// defaults.
    		sc.init(kmf.getKeyManagers(), null, null);
    		servSock = sc.getServerSocketFactory().createServerSocket(iPort,5000);
    	}
    	else
    		servSock = new ServerSocket(iPort,10000);
    	// run passes accepted sockets to the bufferiser, which calls process on this instance for
    	// each one.
    	bufferiser = Bufferiser.create(this, true);
	    // Registered with interval 0, so run is invoked again and again, and each invocation
	    // accepts one connection.
	    ThreadsPool.addPeriodicRunnable(this, 0);
    }

    /**
     * Returns the last time the server was alive.
     */
    public static long getLastAliveTime()
    {
    	return lLastAlive;
    }

	/**
	 * Reads the request line, headers and optional body, then routes the request. Any failure
	 * becomes a reply whose body is the exception text with a system header added. The reply is
	 * header plus body, and the socket is then closed. Per-thread entries are always cleared in
	 * finally.
	 */
	public void process(Object oSocket)
	{
		long lStart = ThreadsPool.currentTimeMillis();
		lLastAlive = ThreadsPool.currentTimeMillis();
		Socket socket = (Socket)oSocket;
		String sIP = "";
		String sCall = "Empty";
		try
		{
			synchronized (htSocketWithTimestamp)
			{
				// The socket is registered before any read, so the periodic task can close it if
				// the client stalls for more than 5 minutes.
				htSocketWithTimestamp.put(socket, new Long(ThreadsPool.currentTimeMillis()));
			}
			socket.setSoTimeout(300000); // read timeout of 5 minutes
			byte[] byReply = new byte[0];
			// Binary reply header by default; mapped servlets, proxies and static files replace
			// it.
			String sHeader = OK_HTML_HEAD;
			sIP += socket.getInetAddress().getHostAddress();
			htThreadWithRemoteIp.put(Thread.currentThread(), sIP);
			DataInputStream din = null;
			boolean bSoapCall = false;
			IServletDescriptor servletDesc=null;
			byte[] arParamBytes = new byte[0];
			try
			{
				din = new DataInputStream (socket.getInputStream());
				Properties props = new Properties ();
				// readLine returns "" when even the first byte cannot be read; the socket is then
				// closed without a reply, and finally still clears the thread entries.
				String s = readLine(din);
				if (s.length()==0)
				{
					socket.close();
					return;
				}
				props.put("", s); // key "" holds the request line
				// Header names keep the client's case, which is why content-length is looked up
				// under three spellings below.
				for (s=readLine(din); !s.equals(""); s=readLine(din)) // reads headers
				{
					int i = s.indexOf(':');
					if (i!=-1)
						props.put(s.substring(0, i).trim(), s.substring(i+1).trim());
				}
				String sPath = props.getProperty("");
				String sProxyHost = null;
				String sProxyPath = null;
				// For example, "Content-Length: 42" gives 42, and a missing header gives 0. A
				// non-numeric value throws and is handled by the inner catch.
				int iOverallSize = Integer.parseInt(props.getProperty("content-length", props.getProperty("Content-Length", props.getProperty("Content-length", "0"))));
				int iFirstSpace = sPath.indexOf(' ');
				int iSecondSpace = sPath.indexOf(' ', iFirstSpace+1);
				// For "POST /app/x?a=1 HTTP/1.0" the spaces are at 4 and 15, so sPath becomes
				// "app/x?a=1" without the leading slash. A request line with only one space makes
				// substring throw.
				sPath = sPath.substring(iFirstSpace+2, iSecondSpace);
				sCall = sPath; // for SOAP it is changed at next if
				if (props.containsKey("SOAPAction"))
				{
					// A SOAPAction header replaces the routing path, with one pair of surrounding
					// quotes removed, for example "\"svc\"" becomes svc. sCall keeps the URL path.
					sPath = props.getProperty("SOAPAction").trim();
					if (sPath.startsWith("\""))
						sPath = sPath.substring(1, sPath.length()-1);
					bSoapCall = true;
				}
				// The unrewritten path is kept for the folder redirect built further down.
				String sOriginalPath = sPath;
				if (htPathToProxyHostAndPort!=null)
				{
					String sCurProxyPath = sPath;
					if (sPath.length()>0)
					{
						// The first matching non-empty prefix wins; Hashtable enumeration order is
						// unspecified, so with overlapping prefixes either one may be chosen.
						for (Enumeration e = htPathToProxyHostAndPort.keys(); e.hasMoreElements();)
						{
							sCurProxyPath = (String)e.nextElement();
							if (sCurProxyPath.length()>0&&sPath.startsWith(sCurProxyPath))
							{
								sProxyHost = (String)htPathToProxyHostAndPort.get(sCurProxyPath);
								break;
							}
						}
					}
					if (sProxyHost==null&&sPath.length()==0)
					{
						sCurProxyPath = "";
						sProxyHost = (String)htPathToProxyHostAndPort.get(sCurProxyPath);
					}
					if (sProxyHost!=null)
					{
						// A target starting with "/" is a local rewrite rather than a proxy. For
						// example, mapping "old" to "/new?x=1" turns "old?y=2" into "new?x=1&y=2",
						// because "?" becomes "&" when the target already has a query, and the
						// request is then served locally.
						if (sProxyHost.startsWith("/"))
						{
							String sTempPath = sPath.substring(sCurProxyPath.length());
							if (sProxyHost.indexOf("?")>-1&&sTempPath.startsWith("?"))
									sTempPath = "&"+sTempPath.substring(1);
							sPath = sProxyHost.substring(1)+sTempPath;
							sProxyHost = null;
						}
						else
							sProxyPath = sPath.substring(sCurProxyPath.length());
					}
				}
				if (sPath.length()>0&&sProxyHost==null)
				{
					int iIndexOfQuestion = sPath.indexOf('?');
					if (iIndexOfQuestion>-1)
					{
						// The query string, encoded with the platform charset, becomes the
						// parameter bytes for servlet calls without a body.
						arParamBytes = sPath.substring(iIndexOfQuestion+1).getBytes();
						sPath = sPath.substring(0, iIndexOfQuestion);
					}
					servletDesc = (IServletDescriptor)htPathToServletDesc.get(sPath);
					if (servletDesc!=null)
					{
						// checkIP reads the caller IP from the thread table, so the put on the IP
						// table above must come first.
						checkIP(servletDesc.getIPFilter(), "servlet "+Compiler.getSimpleClassName(servletDesc.getServlet().getClass()));
						servletDesc.checkHeader(props);
						sHeader = OK_SERVLET_HTML_HEAD;
						// A non-zero limit caps both the body and the query bytes, and a negative
						// limit becomes 0. With a limit of 100 and content-length 500, only 100
						// body bytes are read.
						if (servletDesc.getMaxReadBytes()!=0)
						{
							// maximum size is the minimum of max_read_bytes and input size
							int iMaxSize = Math.max(0, servletDesc.getMaxReadBytes());
							iOverallSize = Math.min(iOverallSize, iMaxSize);
							if (arParamBytes.length>iMaxSize)
							{
								byte[] arTemp = arParamBytes;
								arParamBytes = new byte[iMaxSize];
								System.arraycopy(arTemp, 0, arParamBytes, 0, arParamBytes.length);
							}
						}
					}
				}
				// Published so that servlet code on this thread can call getRequestPath and
				// getRequestProperty.
				htThreadWithRequestPath.put(Thread.currentThread(), sPath);
				htThreadWithRequestProperties.put(Thread.currentThread(), props);
				if ((iOverallSize>10000000)&&(Compiler.byDebugDepth>1))
					System.out.println("Request from "+sIP+": length="+iOverallSize);
                // A body is read only when the length is positive and under MAX_SIZE; otherwise
                // the request goes to the branch without a body.
                if (iOverallSize>0&&(MAX_SIZE==0||iOverallSize<MAX_SIZE))
				{
					// the buffer grows with the bytes actually received, up to the announced length
					byte[] arBytes = new byte[Math.min(iOverallSize, 10000)];
					int iReadBytes = 0;
					// exit stops the loop early, and the buffer then holds only the bytes read so
					// far.
					for (; iReadBytes<iOverallSize&&!bExited;)
					{
						// The timestamp is refreshed before each chunk, so only a stall of more
						// than 5 minutes between chunks gets the socket closed.
						synchronized (htSocketWithTimestamp)
						{
							htSocketWithTimestamp.put(socket, new Long(ThreadsPool.currentTimeMillis()));
						}
						int iBytesToRead = Math.min(10000, iOverallSize-iReadBytes);
						if (iReadBytes+iBytesToRead>arBytes.length)
						{
							// Growth doubles the buffer, capped at the announced length, and long
							// arithmetic avoids int overflow. For 25000 bytes: 10000, then 20000,
							// then min(25000, 40000) = 25000.
							int iNewLength = (int)Math.min((long)iOverallSize, Math.max((long)iReadBytes+iBytesToRead, 2L*arBytes.length));
							arBytes = enlargeBuffer(arBytes, iReadBytes, iNewLength);
						}
						din.readFully(arBytes, iReadBytes, iBytesToRead);
						iReadBytes+=iBytesToRead;
					}
					synchronized (htSocketWithTimestamp)
					{
						// Removed once reading is done, so the idle task cannot close the socket
						// while the servlet works.
						htSocketWithTimestamp.remove(socket);
					}
					// A null din tells the catch block below that the socket has already left the
					// idle table.
					din = null;
					if (listener!=null)
						listener.onReadFromIP(sIP, arBytes);
					// in case the request was for a proxy
					if (sProxyHost!=null)
					{
						// If sendToProxy throws, sHeader stays the 404 header and the body is the
						// exception text.
						String[] arHeader = new String[1];
						sHeader = FILE_NOT_FOUND_HTML_HEAD;
						byReply = sendToProxy(sProxyHost, sProxyPath, arBytes, arHeader);
						sHeader = arHeader[0];
					}
					else
					// in case the default servlet
					if (servletDesc==null)
					{
						// A non-null user name from getSysMessage marks a key request; anything
						// else is a batch for the default servlet.
						String sUserName = ConnectionToServer.getSysMessage(arBytes);
						// key updater
						if (sUserName!=null)
						{
							sCall = "key request";
							if (Compiler.byDebugDepth>2)
								try {System.out.println("Key requested: host="+sIP);} catch (Exception e) {}
							// Without a listener, the empty password is used.
							String sPassword = listener!=null?listener.getPassword(sIP, sUserName):"";
							// ende works in place on its first argument, as its use on arBytes
							// below shows, so a copy is encrypted to keep serverKey unchanged.
							byReply = new byte[serverKey.length];
							System.arraycopy(serverKey, 0, byReply, 0, byReply.length);
							ConnectionToServer.ende(byReply, sPassword.getBytes());
						}
						else
						{
							ConnectionToServer.ende(arBytes, serverKey);
							sCall = "default servlet";
							// The decoded body is a zipped, serialized array of byte[] requests.
							// The loop stops at the first null element, and a failure in one
							// request becomes that entry's error reply without ending the batch.
							Object[] requests = (Object[])(new ObjectSerializer()).getUnzipped(arBytes);
							Object[] replies = new Object[requests.length];
							for (int i=0; i<requests.length&&requests[i]!=null; i++)
							{
								byte[] curReply;
								try
								{
	    							curReply = defaultServlet!=null?defaultServlet.handleRequest((byte[])requests[i]):new byte[0];
								}
								catch (Throwable tr)
								{
									processException(sIP, tr, sCall);
									curReply = ConnectionToServer.addSysHeader(tr.getMessage()).getBytes();
								}
								replies[i] = curReply;
							}
							byReply = (new ObjectSerializer ()).getZipped(replies);
							// The reply goes back through ende with the same server key.
							ConnectionToServer.ende(byReply, serverKey);
						}
					}
					else
					{
						boolean bRepeatedPost = false;
						byte[] arRepeatedReply = null;
						synchronized (postLock)
						{
							// A repeated request is one with the same IP, the same descriptor
							// object, identical bytes and less than 1000 ms since the last one; it
							// gets the stored reply without calling the servlet again. Only the
							// most recent such request is remembered.
							if (arLastPostRequest.length==arBytes.length&&Math.abs(ThreadsPool.currentTimeMillis()-lLastPostTime)<1000&&sIP.equals(sLastPostIP)&&servletDesc==lastPostServletDesc) // double POST detection
							{
								bRepeatedPost = true;
								for (int i=0; i<arBytes.length; i++)
								{
									if (arBytes[i]!=arLastPostRequest[i])
									{
										bRepeatedPost = false;
										break;
									}
								}
								arRepeatedReply = arLastPostReply;
							}
						}
						sCall += " ("+Compiler.getSimpleClassName(servletDesc.getServlet().getClass())+")";
						// The body replaces the query bytes, so onResponse receives the body.
						arParamBytes = arBytes;
						// The servlet is called outside postLock, so concurrent requests are not
						// serialized.
						byReply = bRepeatedPost?arRepeatedReply:servletDesc.getServlet().handleRequest(arBytes);
						if (byReply==null)
							byReply = new byte[0];
						// Repeats are recorded as well, which refreshes the time so rapid repeats
						// keep matching.
						synchronized (postLock)
						{
							arLastPostRequest = arBytes;
							arLastPostReply = byReply;
							lLastPostTime = ThreadsPool.currentTimeMillis();
							sLastPostIP = sIP;
							lastPostServletDesc = servletDesc;
						}
					}
				}
				else
				{
					synchronized (htSocketWithTimestamp)
					{
						htSocketWithTimestamp.remove(socket);
					}
					din = null;
					// A request with a content-type header but no body is answered with an empty
					// 200 reply.
					if (props.getProperty("content-type")==null)
					{
						// in case the request was for a proxy
						if (sProxyHost!=null)
						{
							String[] arHeader = new String[1];
							sHeader = FILE_NOT_FOUND_HTML_HEAD;
							byReply = sendToProxy(sProxyHost, sProxyPath, null, arHeader);
							sHeader = arHeader[0];
						}
						else
						if (servletDesc!=null)
						{
							// Only HandledException is caught here; any other exception reaches
							// the outer catch, which also adds one to the IP's exception count.
							try
							{
								byReply = servletDesc.getServlet().handleRequest(arParamBytes);
								if (byReply==null)
									byReply = new byte[0];
							}
							catch (HandledException ex)
							{
								processException(sIP, ex, sCall);
								byReply = ConnectionToServer.addSysHeader(ex.toString()).getBytes();
							}
							sCall += " ("+Compiler.getSimpleClassName(servletDesc.getServlet().getClass())+")";
						}
						else
						if (!bFileServiceDisabled)
						{
							// Every ".." is removed, rescanning from the same index; "a/../b"
							// becomes "a//b", and "...." becomes "".
							for (int iIndex=sPath.indexOf(".."); iIndex>-1; iIndex=sPath.indexOf("..", iIndex))
								sPath = sPath.substring(0, iIndex)+sPath.substring(iIndex+2);
							// An empty path maps to WEB_FOLDER itself, which is a folder.
							String sPathWithFilename = WEB_FOLDER+sPath.replace('/', File.separatorChar);
							File f = new File(sPathWithFilename);
							boolean bFileExists = f.exists();
							boolean bIsFolder = bFileExists&&f.isDirectory();
								if (bFileExists)
								{
									int iPos = sHeader.indexOf("content-type:");
									SimpleDateFormat df = new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss z");
									// sHeader is still OK_HTML_HEAD here. Its type value is
									// replaced by application/javascript for .js, text/css for
									// .css, and text/html otherwise, and a last-modified line is
									// inserted after it.
									sHeader = sHeader.substring(0, sHeader.indexOf(' ', iPos)+1)+(sPathWithFilename.endsWith(".js")?"application/javascript":("text/"+(sPathWithFilename.endsWith(".css")?"css":"html")))+Compiler.NEW_LINE+"last-modified: "+df.format(new Date (new File(sPathWithFilename).lastModified())) + sHeader.substring(sHeader.indexOf(Compiler.NEW_LINE, iPos));
									// A folder requested without "index.html" in the original path
									// gets an empty body and a Refresh header pointing at the same
									// path plus "/index.html".
									if (bIsFolder&&sOriginalPath.indexOf("index.html")==-1)
										sHeader = sHeader.substring(0, iPos)+ "Refresh: 0; url="+sOriginalPath+"/index.html" + sHeader.substring(iPos-Compiler.NEW_LINE.length());
									else
									{
										byReply = Compiler.readFile(sPathWithFilename);
										// Registers a per-thread content-type override for some
										// extensions, which is applied when the header is written.
										guessContentType(sPath);
									}
								}
								else
								{
									sHeader=FILE_NOT_FOUND_HTML_HEAD;
									// The 404 body is the current date followed by a fixed label
									// in parentheses.
									byReply = (new Date ().toString()+" (v. "+"8.8.2.5.9"+")").getBytes();
								}
						}
						else
						{
							sHeader=FILE_NOT_FOUND_HTML_HEAD;
							byReply = (new String ("File service disabled").getBytes());
						}
					}
					if (Compiler.byDebugDepth>3)
						System.out.println("<-"+sPath+" "+byReply.length);
				}
			}
			catch (Throwable tr)
			{
			    // Any parse or handling failure adds one exception for the IP and still produces
			    // an error reply.
			    addExceptionCount(sIP, 1);
				// A non-null din means the failure came before the body was fully read, so the
				// socket is still in the idle table.
				if (din!=null)
				{
					synchronized (htSocketWithTimestamp)
					{
						htSocketWithTimestamp.remove(socket);
					}
				}
				processException(sIP, tr, sCall);
				byReply = ConnectionToServer.addSysHeader(tr.toString()).getBytes();
			}
			// onResponse runs for error replies too, receiving the query or body bytes.
			if (servletDesc!=null)
				servletDesc.onResponse(arParamBytes, byReply);
			// The socket may already have been closed by the idle-socket task.
			if (!socket.isClosed())
			{
				if (listener!=null)
					listener.onWriteToIP(sIP, byReply, sCall);
				// A key already present as "key:" in the header has its value replaced; other keys
				// are inserted before the last line, so content-length stays last and the check
				// below still matches. Matching is case-sensitive.
				Properties prop = (Properties)htThreadWithHeader.get(Thread.currentThread());
				if (prop!=null)
				{
					for (Enumeration e=prop.keys(); e.hasMoreElements();)
					{
						String sKey = (String)e.nextElement();
						String sValue = prop.getProperty(sKey);
						int iIndex=sHeader.indexOf(sKey+":");
						if (iIndex>0)
						{
							int iIndexOfContentEnd = sHeader.indexOf(Compiler.NEW_LINE, iIndex);
							sHeader = sHeader.substring(0, iIndex+sKey.length()+2)+sValue+sHeader.substring(iIndexOfContentEnd);
						}
						else
						{
							iIndex = sHeader.lastIndexOf(Compiler.NEW_LINE);
							if (iIndex>0)
								sHeader = sHeader.substring(0, iIndex)+Compiler.NEW_LINE+sKey+": "+sValue+sHeader.substring(iIndex);
						}
					}
				}
				// fill in the content-length if the header ends with it, followed by an extra "l" header with the same length
				if (sHeader.endsWith("content-length: "))
					sHeader += byReply.length+Compiler.NEW_LINE+"l"+": "+byReply.length;
				// A blank line separates header and body; the header text is encoded with the
				// platform charset.
				byte[] headerBytes = (sHeader + Compiler.NEW_LINE+Compiler.NEW_LINE).getBytes();
				byte[] replyWithHeader = new byte[headerBytes.length+byReply.length];
				System.arraycopy(headerBytes, 0, replyWithHeader, 0, headerBytes.length);
				System.arraycopy(byReply, 0, replyWithHeader, headerBytes.length, byReply.length);
				OutputStream out = socket.getOutputStream();
				DataOutputStream doutReply = new DataOutputStream (out);
				doutReply.write(replyWithHeader);
				doutReply.flush();
				out.flush();
				if (bSoapCall)
					Thread.sleep(200);
				doutReply.close();
				socket.close();
			}
			else
				if (Compiler.byDebugDepth>2)
				    System.out.println("Socket closed "+sIP);
		}
		catch (Throwable ex)
		{
		    // Failures while writing the reply, or before the inner try, also count against the
		    // IP, and the socket is closed.
		    addExceptionCount(sIP, 1);
			processException(sIP, ex, sCall);
			if (socket!=null&&!socket.isClosed())
			{
				try
				{
					socket.close();
				}
				catch (Throwable exIgnore)
				{
				}
			}
		}
		finally
		{
		    // Clearing these entries keeps a pooled thread that is reused for another connection
		    // from seeing the previous request's IP, path, headers or reply headers.
		    htThreadWithHeader.remove(Thread.currentThread());
			htThreadWithRemoteIp.remove(Thread.currentThread());
			htThreadWithRequestPath.remove(Thread.currentThread());
			htThreadWithRequestProperties.remove(Thread.currentThread());
		}
		if (Compiler.byDebugDepth>3)
			System.out.println("Processing duration: "+((ThreadsPool.currentTimeMillis()-lStart)/1000)+" sec.");
	}

	/**
	 * Increments (or decrements by using negative iCount)
	 * the number of exceptions that were thrown that are related to sIP.
	 * @param sIP
	 * @param iCount
	 */
	public static void addExceptionCount (String sIP, int iCount)
	{
	    // The count can go to zero or below here; such an entry remains until the next decay pass
	    // removes it.
	    synchronized (htIpToExceptionCount)
	    {
	        Integer count = (Integer)htIpToExceptionCount.get(sIP);
	        if (count==null)
	            count=new Integer(0);
	        htIpToExceptionCount.put(sIP, new Integer(count.intValue()+iCount));
	    }
	}

	/**
	 * Copies only the first iUsed bytes into the new array.
	 */
	private static byte[] enlargeBuffer (byte[] arBytes, int iUsed, int iNewLength)
	{
		byte[] arNew = new byte[iNewLength];
		System.arraycopy(arBytes, 0, arNew, 0, iUsed);
		return arNew;
	}

	/**
	 * arPostBytes is null for requests without a body; the proxy's reply header is returned
	 * through arHeaderToFill[0].
	 */
	private byte[] sendToProxy (String sProxysHostnameAndPort, String sPathAndParam, byte[] arPostBytes, String[] arHeaderToFill)
	throws Exception
	{
		ConnectionToServer.URLByteSender sender = ConnectionToServer.URLByteSender.getURLByteSender(sProxysHostnameAndPort);
		return sender.sendBytes(arPostBytes, sPathAndParam, 0, "application/octet-stream", arHeaderToFill);
	}

	/**
	 * Logs only when the debug depth is above 1, or above 0 for a HandledException. EOFException
	 * and StreamCorruptedException get only the one-line message, without the call to
	 * HandledException.onException. The IP printed comes from the thread table.
	 */
	private void processException(String sIP, Throwable ex, String sCall)
	{
		if (Compiler.byDebugDepth>1||(Compiler.byDebugDepth>0&&(ex instanceof HandledException)))
		{
			System.out.println(sCall+" called from "+getRequestIP()+" ("+ex.getClass().getName()+")");
			if (!(ex instanceof EOFException)&&!(ex instanceof StreamCorruptedException))
				HandledException.onException(ex);
		}
	}

	/**
	 * Collects bytes up to CR LF and drops the CR LF; a bare LF does not end a line. An
	 * IOException on the first byte returns "", while later read errors propagate. A CR not
	 * followed by LF is kept, and the byte after it is processed next, so "a\rb\r\n" gives "a\rb".
	 */
	private String readLine (DataInputStream din)
	throws Exception
	{
		VectorOfBytes vec = new VectorOfBytes();
		boolean bEndReached = false;
		byte b;
		try
		{
			b = din.readByte();
		}
		catch (IOException e)
		{
			return "";
		}
		while (!bEndReached)
		{
			if (b!='\r')
				vec.add(b);
			else
			{
				byte b1 = b;
				b = din.readByte();
				if (b=='\n')
					bEndReached=true;
				else
				    vec.add(b1);
				continue;
			}
			b = din.readByte();
		}
		return new String (vec.getArray());
	}

    /**
     * Returns the instance typed only as IExitable; the constructor throws if the server socket or
     * TLS setup fails.
     */
    static IExitable create(int iPort, ISocketProcessorListener listener, IServlet defaultServlet, boolean bIsSSL)
	throws Exception
    {
    	return new SocketProcessor (iPort, listener, defaultServlet, bIsSSL);
	}


	/**
	 * Blocks in accept and handles one connection per call. After an SSLException it sleeps 1 s
	 * before returning. Other errors are reported only before exit, since closing servSock makes
	 * accept throw.
	 */
	public void run()
	{
	    if (!bExited)
	    {
        	try
        	{
        		Socket sock = servSock.accept();
        		String sIp = new StringBuffer ().append(sock.getInetAddress().getHostAddress()).toString();
        		if (Compiler.byDebugDepth>3)
        			System.out.println("-<"+sIp);
        		Integer exCount = (Integer)htIpToExceptionCount.get(sIp);
        		if ((exCount!=null&&exCount.intValue()>=iMaxExceptionCount)||(listener!=null&&listener.isIpBlocked(sIp)))
        		{
        			sock.close();
        		}
        		else
        			bufferiser.process(sock);
        	}
        	catch (SSLException sslEx)
        	{
        		HandledException.onException(sslEx);
    			try {Thread.sleep(1000);} catch (Exception e) {}
        	}
        	catch (Throwable ex)
        	{
        	    if (!bExited)
        	        HandledException.onException(ex);
        	}
	    }
	}

	public void exit()
	{
		// The flag is set first, so the accept failure caused by closing servSock is not reported,
		// and any body read in progress stops.
		bExited = true;
		ThreadsPool.removePeriodicRunnable(this);
		((IExitable)bufferiser).exit();
		try {servSock.close();} catch (Exception ex) {}
	}

	public static String getRequestIP()
	{
		// Returns null on a thread that is not inside process.
		return (String)htThreadWithRemoteIp.get(Thread.currentThread());
	}

	public static String getRequestPath()
	{
		return (String)htThreadWithRequestPath.get(Thread.currentThread());
	}

	/**
	 * Finds the property of the request for the current thread
	 * and returns string representation associated with the parameter.
	 * If no property set for the current thread or if the specified
	 * property is not there, null is returned.
	 *
	 * @param sKey String
	 * @return String
	 */
	public static String getRequestProperty (String sKey)
	{
		Properties prop = (Properties)htThreadWithRequestProperties.get(Thread.currentThread());
		return prop!=null?prop.getProperty(sKey):null;
	}

	public static void addServletMapping (String sPath, IServletDescriptor servletDesc)
	{
		// Keys are compared with the path after the leading slash and any query are removed, for
		// example "app/x".
		htPathToServletDesc.put(sPath, servletDesc);
	}

	public static void removeServletMapping (String sPath)
	{
		htPathToServletDesc.remove(sPath);
	}

	public static void addProxy (String sPath, String sProxyHostAndPort)
	{
		if (htPathToProxyHostAndPort==null)
			htPathToProxyHostAndPort = new Hashtable ();
		// A null path is stored as "", which serves requests with an empty path. A value starting
		// with "/" makes process rewrite the path locally; any other value is passed to
		// URLByteSender as the remote host.
		htPathToProxyHostAndPort.put(sPath==null?"":sPath, sProxyHostAndPort);
	}

	public static void removeProxy (String sPath)
	{
		if (htPathToProxyHostAndPort!=null)
			htPathToProxyHostAndPort.remove(sPath==null?"":sPath);
	}

	public static final void checkIP(String sAllowedIps, String sUser)
	throws Exception
	{
		// A null or blank list allows every caller; otherwise entries are separated by commas, and
		// a HandledException is thrown if none matches.
		if (sAllowedIps!=null&&sAllowedIps.trim().length()>0)
		{
			boolean bAllowed = false;
			String sCurString = sAllowedIps;
			String sCallerIp = SocketProcessor.getRequestIP();
			while (sCurString.length()>0)
			{
				String sCurIp = sCurString;
				int iIndexOfDelimiter = sCurString.indexOf(',');
				if (iIndexOfDelimiter>-1)
				{
					sCurIp = sCurString.substring(0, iIndexOfDelimiter).trim();
					sCurString = sCurString.substring(iIndexOfDelimiter+1).trim();
				}
				else
					sCurString = "";
				// an entry matches the whole address or its leading parts up to a '.' or ':'
				if (sCallerIp.equals(sCurIp) || sCallerIp.startsWith(sCurIp) && (sCurIp.endsWith(".") || sCurIp.endsWith(":")
						|| ".:".indexOf(sCallerIp.charAt(sCurIp.length())) > -1))
				{
					bAllowed = true;
					break;
				}
			}
			if (!bAllowed)
				throw new HandledException ("Connection from IP "+sCallerIp+" is not allowed. User '"+sUser+"'");
		}
	}

	public static void guessContentType(String sFileName)
	{
		// Only the text after the last '.' is checked, by prefix and in lower case. "a.jpeg" and
		// "a.JPG" both give image/jpeg, and "a.docx" gives application/ms-word; other extensions
		// leave the type unchanged.
		if (Compiler.isSet(sFileName))
		{
			int iIndex = sFileName.lastIndexOf(".");
			if (iIndex>-1)
			{
				String sType =  sFileName.toLowerCase().substring(iIndex+1);
				if (sType.startsWith("pdf"))
					setContentType("application/pdf");
				else
				if (sType.startsWith("jp"))
					setContentType("image/jpeg");
				else
				if (sType.startsWith("gif"))
					setContentType("image/gif");
				else
				if (sType.startsWith("doc"))
					setContentType("application/ms-word");
				else
				if (sType.startsWith("xls"))
					setContentType("application/ms-excel");
				else
				if (sType.startsWith("zip"))
					setContentType("application/zip");
			}
		}
	}

	public static void setContentType (String sContentType)
	{
		setHeader("content-type", sContentType);
	}

	public static void setHeader (String sKey, String sValue)
	{
		// Values apply to the reply written by the current thread only, are cleared when process
		// finishes, and a later call with the same key overwrites the earlier value.
		Properties prop = (Properties)htThreadWithHeader.get(Thread.currentThread());
		if (prop==null)
		{
			prop = new Properties ();
			htThreadWithHeader.put(Thread.currentThread(), prop);
		}
		prop.put(sKey, sValue);
	}
}
