/*
 * Keeps a client connection to an HTTP server that queues requests and sends them in batches, with
 * each batch's replies handed back to the caller that asked. Queued {bytes, processor} pairs reach
 * process through the bufferiser, or are drained by sendToServerSynchron, and go to
 * sendAndGetSynchronAnswer. That method zips the batch, XORs it with the server key, posts it
 * through a URLByteSender, then decodes the reply and gives each piece to its processor.
 * URLByteSender runs each HTTP exchange on a pool thread while the calling thread waits with a
 * timeout, and it rotates its host list when a host fails. Static helpers at the end parse request
 * strings into Properties.
 */
package sellefen.as.client;

import sellefen.util.Bufferiser;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IExitable;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.JSONElement;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import sun.net.www.protocol.https.HttpsURLConnectionImpl;

public final class ConnectionToServer implements IProcessorWithoutReturn, IConnectionToServer {

	/**
	 * When true, loadServerKey adds a space plus the password XOR-ed with the user name to the
	 * login message, and fails without contacting the server if that value already failed once.
	 */
	public static boolean bRsaLogin = false;

	/**
	 * The credentials are matched when a cached connection is reused; the user name goes into the
	 * login message and the password bytes decode the server key.
	 */
	private transient String sUserName, sPassword;
	private transient URLByteSender sender;

	/**
	 * Null until the first login; afterwards it is the XOR key for every request and reply
	 * payload, and loadServerKey replaces it.
	 */
	private transient byte[] arServerKey;
	/**
	 * Receives the {bytes, processor} pairs; process gets them back as an Object[] batch, and
	 * popAll drains them for a synchronous send.
	 */
	private IProcessorWithoutReturn bufferiser;
	/**
	 * Holds one connection per raw host string, including any proxy part after '?'.
	 */
	private static final Hashtable htHostNameAndPortWithConection = new Hashtable();

	//system
	private static final byte[] SYS_HEADER = new String("$$SYS$$").getBytes();

	/**
	 * Gets progress Integers (0 when an attempt starts, percentages while reading, 100 after a
	 * send) and the exceptions from asynchronous batches; the default ignores them.
	 */
	static IProcessorWithoutReturn defaultProcessor = new IProcessorWithoutReturn() {
		public void process(Object o) {
		}
	};

	/**
	 * Name of a reply header read as the body length when the server sends no content length.
	 */
	public static final String LENGTH_NAME = "l";
	/**
	 * Base connect timeout in ms; sendBytes divides it by 10 when a connect error happened less
	 * than 2 s earlier.
	 */
	public static final int CONNECTION_TIMEOUT = 300000;			/*5 min*/

	//client vars
	private transient String sOldRsaPassword = "";

	/**
	 * The sender comes from the static per-host cache, so connections with the same host string
	 * share it.
	 */
	private ConnectionToServer(String sHostNameAndPort, String sUserName, String sPassword) throws Exception {
		this.sUserName = sUserName;
		this.sPassword = sPassword;
		sender = URLByteSender.getURLByteSender(sHostNameAndPort);
		recreateBuffereiser();
	}

	/**
	 * The delay is at least 1000 ms, so the default WAIT_TIME of 3000 gives a 3000 ms delay.
	 */
	private void recreateBuffereiser() {
		bufferiser = Bufferiser.create(this, false, true, Math.max(1000, WAIT_TIME));
	}

	public static void setDefaultProcessor(IProcessorWithoutReturn processor) {
		defaultProcessor = processor;
	}

	public static IProcessorWithoutReturn getDefaultProcessor() {
		return defaultProcessor;
	}

	/**
	 * LAST_WAIT_TIME remembers the value the bufferisers were built with; both fields are static,
	 * so every connection shares them.
	 */
	private static long WAIT_TIME = 3000;
	private static long LAST_WAIT_TIME = WAIT_TIME;

	/**
	 * @param lTime time in msecs, kept between 1000 and 60000
	 */
	public static void setWaitTime(long lTime) {
		// For example 500 becomes 1000 and 90000 becomes 60000.
		WAIT_TIME = Math.max(1000, Math.min(lTime, 60000));
	}

	public static long getWaitTime() {
		return WAIT_TIME;
	}

	public void process(Object asynchronRequests) {
		// A changed wait time is only picked up here, when the next batch arrives; the current
		// batch is still sent below.
		if (LAST_WAIT_TIME != WAIT_TIME) {
			LAST_WAIT_TIME = WAIT_TIME;
			recreateBuffereiser();
		}
		try {
			// A null synchronous request means every reply in the batch goes to its own processor.
			sendAndGetSynchronAnswer((Object[]) asynchronRequests, null);
		} catch (Exception ex) {
			// Failures are not rethrown to the bufferiser; the default processor receives them.
			defaultProcessor.process(ex);
		}
	}

	/**
	 *
	 * @param sHostNameAndPort host1.example,host2.example,...(in case there is no answer from 1,2,3,.. it check next)
	 */
	public static IConnectionToServer getConnectionToServer(String sHostNameAndPort, String sUserName, String sPassword)
			throws Exception {
		ConnectionToServer con = (ConnectionToServer) htHostNameAndPortWithConection.get(sHostNameAndPort);
		// When the same host string comes with other credentials, the old bufferiser is exited and
		// a new connection replaces the cached one.
		if (con == null || !con.sUserName.equals(sUserName) || !con.sPassword.equals(sPassword)) {
			if (con != null) {
				((IExitable) con.bufferiser).exit();
			}
			con = new ConnectionToServer(sHostNameAndPort, sUserName, sPassword);
			htHostNameAndPortWithConection.put(sHostNameAndPort, con);
		}
		return con;
	}

	private void loadServerKey() throws Exception {
		String sRsaPassword = "";
		if (bRsaLogin) {
			sRsaPassword = new StringBuffer(" ").append(ende(sPassword, sUserName)).toString();
			// Repeating a derived password that the server already rejected throws at once.
			if (sOldRsaPassword.equals(sRsaPassword)) {
				throw new HandledException("RSA password incorrect");
			}
		}
		// If the local host name cannot be read it stays empty and the login message still goes
		// out.
		String sLocalHost = "";
		try {
			sLocalHost = InetAddress.getLocalHost().getHostName();
		} catch (Throwable e) {
		}
		try {
			// The login message is the header, then the user name, then "-SYS_COMP-" plus the
			// local host name when there is no RSA password and the user is not
			// SYS_DB_SYNCHRONIZER, then the RSA password; for user "a" on host "pc" this gives
			// "$$SYS$$a-SYS_COMP-pc".
			arServerKey =
				sendBytes(
					addSysHeader(
						new StringBuffer(sUserName)
							.append(
								!Compiler.isSet(sRsaPassword) && !sUserName.equals("SYS_DB_SYNCHRONIZER")
									? "-SYS_COMP-" + sLocalHost
									: "")
							.append(sRsaPassword)
							.toString())
						.getBytes());
			// The server returns the key XOR-ed with the password bytes; decoding it in place
			// leaves arServerKey as the plain key.
			ende(arServerKey, sPassword.getBytes());
		} catch (HandledException ex) {
			if (bRsaLogin) {
				sOldRsaPassword = sRsaPassword;
			}
			throw ex;
		}
	}

	/**
	* send is asynchron, but order is kept
	* @param bytesToSend
	*/
	public void sendToServerAsynchron(byte[] bytesToSend) {
		sendToServerAsynchron(bytesToSend, defaultProcessor);
	}

	public void sendToServerAsynchron(byte[] bytesToSend, IProcessorWithoutReturn replyProcessor) {
		// The layout matters: sendAndGetSynchronAnswer reads index 0 as the request bytes and
		// index 1 as the reply processor.
		Object[] ar = new Object[] { bytesToSend, replyProcessor };
		bufferiser.process(ar);
	}

	public byte[] sendToServerSynchron(byte[] bytesToSend) throws Exception {
		// Draining the queue first sends the earlier asynchronous requests ahead of this one in
		// the same round trip, so the order is kept.
		return sendAndGetSynchronAnswer(((Bufferiser) bufferiser).popAll(), bytesToSend);
	}

	private byte[] sendBytes(byte[] toBeSent) throws Exception {
		if (toBeSent.length == 0) {
			return new byte[0];
		}
		Properties prop = new Properties();
		prop.put(CONTENT_TYPE, "application/octet-stream");
		// No path, a default timeout (0) and only a content-type property are passed.
		byte[] reply = sender.sendBytes(toBeSent, null, 0, prop, null);
		defaultProcessor.process(new Integer(100));
		return reply;

	}

	/**
	 * Sends the buffered asynchron requests together with the synchron one.
	 * Asynchron replies go to their processors, the synchron reply is returned.
	 */
	private byte[] sendAndGetSynchronAnswer(Object[] asynchronRequestsWithProcessors, byte[] synchronRequest)
		throws Exception {
		// Returns without any network call when there is nothing to send.
		if ((asynchronRequestsWithProcessors == null || asynchronRequestsWithProcessors.length == 0) && synchronRequest == null) {
			return new byte[0];
		}
		Object[] asynchronRequests = new Object[asynchronRequestsWithProcessors.length];
		// Only the request bytes are serialized; the processors stay local for dispatching the
		// replies.
		for (int i = 0; i < asynchronRequestsWithProcessors.length; i++) {
			asynchronRequests[i] = ((Object[]) asynchronRequestsWithProcessors[i])[0];
		}
		byte[] arBytes, oldServerKey;
		Object[] groupReply, groupRequest = asynchronRequests;
		// The synchronous request goes last, so its reply index equals the number of asynchronous
		// requests.
		if (synchronRequest != null) {
			groupRequest = new Object[asynchronRequests.length + 1];
			System.arraycopy(asynchronRequests, 0, groupRequest, 0, asynchronRequests.length);
			groupRequest[asynchronRequests.length] = synchronRequest;
		}
		arBytes = new ObjectSerializer().getZipped(groupRequest);
		// Keeps the key used for this attempt so it can be compared after a re-login.
		oldServerKey = arServerKey;
		try {
			// The first send triggers the login.
			if (arServerKey == null) {
				loadServerKey();
				oldServerKey = arServerKey;
			}
			// The request is XOR-encoded in place, and the reply is decoded with the same key.
			ende(arBytes, oldServerKey);
			arBytes = sendBytes(arBytes);
			ende(arBytes, oldServerKey);
			groupReply = (Object[]) new ObjectSerializer().getUnzipped(arBytes);
			int i = 0;

			// For 2 asynchronous requests plus 1 synchronous one, replies 0 and 1 go to their
			// processors and the loop breaks at 2, which is returned; null or empty replies are
			// skipped.
			for (; i < groupReply.length; i++) {
				byte[] curAr = (byte[]) groupReply[i];
				if (curAr != null && curAr.length > 0) {
					String s = getSysMessage(curAr);
					if (s != null) {
						// A system message here makes the catch below log in again.
						throw new InternalException(s);
					}
					if (i == asynchronRequestsWithProcessors.length) {
						break;
					}
					((IProcessorWithoutReturn) ((Object[]) asynchronRequestsWithProcessors[i])[1]).process(curAr);
				}
			}
			// The loop reaching the end means there was no non-empty synchronous reply, so an
			// empty array is returned.
			if (i == groupReply.length) {
				return new byte[0];
			}
			return (byte[]) groupReply[i];
		} catch (InternalException ex) {
			// After a new login the key is compared byte by byte; a changed key resends the whole
			// batch through recursion, while an unchanged key rethrows, because resending could
			// not help.
			loadServerKey();
			boolean bIsSame = arServerKey.length == oldServerKey.length;
			int i = 0;
			for (; bIsSame && i < arServerKey.length; bIsSame = arServerKey[i] == oldServerKey[i], i++) {
			}
			if (!bIsSame) {
				return sendAndGetSynchronAnswer(asynchronRequestsWithProcessors, synchronRequest);
			}
			throw ex;
		} catch (IOException ex) {
			// Pauses 500 ms before passing the I/O failure on.
			Thread.sleep(500);
			throw ex;
		}
	}

	public void flush() throws Exception {
		// A null synchronous request sends only the queued requests.
		sendToServerSynchron(null);
	}

	public static void ende(byte[] arToEncode, byte[] k) {
		// With no key, for example before the first login, the data passes through unchanged.
		if (k == null || k.length == 0) {
			return;
		}
		new Ende().ende(arToEncode, k);
	}

	/**
	 * The bytes go both ways through the platform default charset.
	 */
	public static String ende(String sToEncode, String k) {
		byte[] ar = sToEncode.getBytes();
		ende(ar, k.getBytes());
		return new String(ar);
	}

	/**
	 * XOR with the repeated key, so applying it twice gives back the input.
	 */
	public static final class Ende {
		/**
		 * A 3-byte key over 5 bytes of data uses key bytes 0, 1, 2, 0, 1.
		 */
		void ende(byte[] arToEncode, byte[] key) {
			int iKeyCounter = 0;
			for (int i = 0; i < arToEncode.length; i++) {
				arToEncode[i] ^= key[iKeyCounter++];
				if (iKeyCounter == key.length) {
					iKeyCounter = 0;
				}
			}
		}
	}

	public static String getSysMessage(byte[] ar) {
		// Returns the text after the header, or null when the array is shorter than the header or
		// starts differently; the header followed by "x" gives "x".
		boolean bHasSysHeader = ar.length >= SYS_HEADER.length;
		for (int i = 0; bHasSysHeader && i < SYS_HEADER.length; bHasSysHeader = SYS_HEADER[i] == ar[i], i++) {
		}
		if (bHasSysHeader) {
			return new String(ar, SYS_HEADER.length, ar.length - SYS_HEADER.length);
		}
		return null;
	}

	public static String addSysHeader(String sMessage) {
		return new StringBuffer(new String(SYS_HEADER)).append(sMessage).toString();
	}

	/**
	 * Thrown for system-message replies; sendAndGetSynchronAnswer catches it to log in again, and
	 * loadServerKey catches it as a HandledException.
	 */
	private static final class InternalException extends HandledException {
		private static final long serialVersionUID = 1l;

		private InternalException(String sMessage) {
			super(sMessage);
		}
	}

	public static final String COMP_DELIMITER = "-SYS_COMP-";
	public static final String KEY_NAME = "k";
	public static final String CONTENT_TYPE = "content-type";

	private static final String SYS_AMP = "SYS_AMP";
	private static final String SYS_AMPERSAND = "SYS_AMPERSAND";

	public static String getFormated(String sHostnameAndPort) {
		return !sHostnameAndPort.startsWith("http")
			? new StringBuffer("http://").append(sHostnameAndPort).toString()
			: sHostnameAndPort;
	}

	public static byte[] callUrl(String sUrl) throws Exception {
		int iIndex = sUrl.indexOf("/", Math.max(0, sUrl.indexOf(".")));
		String sHostAndPort = sUrl, sPath = "";
		if (iIndex > 0) {
			sHostAndPort = sUrl.substring(0, iIndex);
			sPath = sUrl.substring(iIndex);
		}
		return URLByteSender.getURLByteSender(sHostAndPort).sendBytes(null, sPath);
	}

	public static class URLByteSender {

		/**
		 * The proxy lives in JVM-wide system properties, so they are set again whenever a
		 * different sender becomes the active one.
		 */
		static transient URLByteSender activeSender;

		public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

		String sProxyHostnameAndPort;
		/**
		 * Element 0 is the host in use; failing hosts are rotated to the end, so the order changes
		 * over time.
		 */
		final String[] arHostnameAndPort;

		private static Hashtable htHostWithSender = new Hashtable();
		/**
		 * While stopped, sendBytes returns an empty array without connecting.
		 */
		private static boolean bSendingStoped = false;
		private static long lSendingAllowedTime = System.currentTimeMillis();

		/**
		 * If sending is OFF this call sendBytes will do nothing
		 * @param bStoped
		 */
		public static void setSendingStopped(boolean bStoped) {
			if (bSendingStoped != bStoped) {
				bSendingStoped = bStoped;
				// Holds -1 while stopped, otherwise the time sending was last resumed.
				lSendingAllowedTime = bSendingStoped ? -1 : System.currentTimeMillis();
			}
		}

		/**
		 * returns mseconds
		 * -1 means sending is forbiden now
		 */
		public static long getSendingAllowedTime() {
			return lSendingAllowedTime;
		}

		public static URLByteSender getURLByteSender(String sHostnameAndPort) throws Exception {
			Object o = htHostWithSender.get(sHostnameAndPort);
			if (o == null) {
				htHostWithSender.put(sHostnameAndPort, o = new URLByteSender(sHostnameAndPort));
			}
			return (URLByteSender) o;
		}

		public String getHostnameAndPort() {
			return arHostnameAndPort[0];
		}

		transient long lLastErrorTime;

		private URLByteSender(String sHostnameAndPort) throws Exception {
			// Text after '?' is a proxy given as "host:port".
			int iIndexOfQuestion = sHostnameAndPort.indexOf('?');
			if (iIndexOfQuestion > -1) {
				sProxyHostnameAndPort = sHostnameAndPort.substring(iIndexOfQuestion + 1);
				sHostnameAndPort = sHostnameAndPort.substring(0, iIndexOfQuestion);
			}
			StringTokenizer st = new StringTokenizer(sHostnameAndPort, ",;");
			arHostnameAndPort = new String[st.countTokens()];
			for (int i = 0; i < arHostnameAndPort.length; i++) {
				arHostnameAndPort[i] = st.nextToken();
				arHostnameAndPort[i] = ConnectionToServer.getFormated(arHostnameAndPort[i]);
			}
		}

		public static void setProxy(String sProxyHostnameAndPort) {
			// Runs only without a security manager and with a non-empty value; "p:3128" sets
			// http.proxyHost=p and http.proxyPort=3128, and the port defaults to 80.
			if (sProxyHostnameAndPort != null && sProxyHostnameAndPort.length() > 0 && System.getSecurityManager() == null) {
				String sPort = "80", sProxy = sProxyHostnameAndPort;
				if (sProxy != null && sProxy.length() > 0) {
					int iPosOfDelim = sProxy.indexOf(':');
					if (iPosOfDelim > -1) {
						sPort = sProxy.substring(iPosOfDelim + 1);
						sProxy = sProxy.substring(0, iPosOfDelim);
					}
				}

				System.getProperties().put("http.proxyHost", sProxy == null ? "" : sProxy);
				System.getProperties().put("http.proxyPort", sPort);
			}
		}

		/**
		 * builds sPathAndGetParam from path and get parameters
		 */
		public byte[] sendBytes(byte[] postBytes, String sPath, String sGetParam, long lMaxTimeout) throws Exception {
			// Path "x" with parameter "a=1" gives "/x?a=1"; a parameter that already holds '?' is
			// appended as it is.
			String sPathAndGetParam =
				new StringBuffer(sPath != null && sPath.length() != 0 ? (sPath.startsWith("/") ? sPath : "/" + sPath) : "")
					.append(sGetParam != null && sGetParam.length() != 0 ? ((sGetParam.indexOf("?") > -1 ? "" : "?") + sGetParam) : "")
					.toString();
			return sendBytes(postBytes, sPathAndGetParam, lMaxTimeout);
		}

		public byte[] sendBytes(byte[] postBytes, String sPathAndGetParam) throws Exception {
			return sendBytes(postBytes, sPathAndGetParam, 0);
		}

		public byte[] sendBytes(byte[] postBytes, String sPathAndGetParam, long lMaxTimeout) throws Exception {
			return sendBytes(postBytes, sPathAndGetParam, lMaxTimeout, DEFAULT_CONTENT_TYPE);
		}

		public byte[] sendBytes(byte[] postBytes, String sPathAndGetParam, long lMaxTimeout, String sContentType)
			throws Exception {
			return sendBytes(postBytes, sPathAndGetParam, lMaxTimeout, sContentType, null);
		}

		public byte[] sendBytes(byte[] postBytes, String sPathAndGetParam, long lMaxTimeout, String sContentType,
			final String[] arHeaderToFill) throws Exception {
			Properties prop = new Properties();
			// A body gets the content type; a request without one gets a browser User-Agent
			// instead.
			if (postBytes != null && postBytes.length > 0) {
				if (Compiler.isSet(sContentType)) {
					prop.put(CONTENT_TYPE, sContentType);
				}
			} else {
				prop.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			}
			return sendBytes(postBytes, sPathAndGetParam, lMaxTimeout, prop, arHeaderToFill);
		}

		public byte[] sendBytes(final byte[] postBytes, final String sPathAndGetParam, long lMaxTimeout,
			final Properties requestProp, final String[] arHeaderToFill) throws Exception {

			if (bSendingStoped) {
				return new byte[0];
			}

			// Filled by the pool thread and polled by the calling thread, which is woken through
			// wait and notifyAll on this object.
			final SendingResult result = new SendingResult();
			ThreadsPool.runOnes(new Runnable() {

				public void run() {
					DataInputStream din = null;
					int iTryCount = 0;
					// Makes at most one attempt per host and leaves the loop on the first success.
					while (iTryCount < arHostnameAndPort.length) {
						URLConnection urlConn = null;
						try {
							defaultProcessor.process(new Integer(0));
							if (ConnectionToServer.URLByteSender.activeSender != URLByteSender.this) {
								ConnectionToServer.URLByteSender.setProxy(sProxyHostnameAndPort);
								ConnectionToServer.URLByteSender.activeSender = URLByteSender.this;
							}

							// Always uses the current first host; the rotation in the catch block
							// moves the next host to the front.
							String sUrl = arHostnameAndPort[0];
							if (Compiler.isSet(sPathAndGetParam)) {
								// Joins base and path with exactly one slash.
								if (sUrl.endsWith("/")) {
									sUrl +=
										sPathAndGetParam.startsWith("/") ? sPathAndGetParam.substring(1) : sPathAndGetParam;
								} else {
									sUrl += sPathAndGetParam.startsWith("/") ? sPathAndGetParam : "/" + sPathAndGetParam;
								}
							}
							urlConn = new URL(sUrl).openConnection();
							urlConn.setUseCaches(false); //always load from server
							// The read timeout is one hour, and the connect timeout is 300000 ms,
							// or 30000 ms within 2 s of a recorded connect error.
							urlConn.setReadTimeout(3600000);
							urlConn.setConnectTimeout(
								Math.max(
									1000,
									CONNECTION_TIMEOUT
										/ (Math.abs(ThreadsPool.currentTimeMillis() - lLastErrorTime) < 2000 ? 10 : 1)));

							boolean bMethodIsSet = false;
							Enumeration e = requestProp.keys();
							while (e.hasMoreElements()) {
								String sKey = (String) e.nextElement();

								// an empty key carries the request method, set directly on the connection
								if (sKey.equals("")) {
									// The method string is written into HttpURLConnection's method
									// field by reflection; for HTTPS the value goes into the
									// wrapped delegate connection.
									Object target = urlConn;
									if (urlConn instanceof HttpsURLConnectionImpl) {
										// The Class lookups are cached in the static fields at the
										// end of the class.
										Class c = httpsUrlConnectionImplClass;
										if (c == null) {
											try {
												c = Class.forName("sun.net.www.protocol.https.HttpsURLConnectionImpl");
											} catch (ClassNotFoundException e1) {
												throw new NoClassDefFoundError(e1.getMessage());
											}
											httpsUrlConnectionImplClass = c;
										}
										Field delegate = c.getDeclaredField("delegate");

										delegate.setAccessible(true);
										target = delegate.get(urlConn);
									}
									Class c = httpUrlConnectionClass;
									if (c == null) {
										try {
											c = Class.forName("java.net.HttpURLConnection");
										} catch (ClassNotFoundException e1) {
											throw new NoClassDefFoundError(e1.getMessage());
										}
										httpUrlConnectionClass = c;
									}
									Field f = c.getDeclaredField("method");
									f.setAccessible(true);
									f.set(target, requestProp.getProperty(sKey));

									bMethodIsSet = true;
									continue;
								}
								// Every other key becomes a request header.
								urlConn.setRequestProperty(sKey, requestProp.getProperty(sKey));
							}

							// A body makes the request a POST unless a method was given, and it is
							// written before connect.
							if (postBytes != null && postBytes.length > 0) {
								if (!bMethodIsSet) {
									((HttpURLConnection) urlConn).setRequestMethod("POST");
								}
								urlConn.setDoOutput(true);

								DataOutputStream dout = new DataOutputStream(urlConn.getOutputStream());
								dout.write(postBytes);
								dout.flush();
								dout.close();
							}
							urlConn.connect();
							din = new DataInputStream(urlConn.getInputStream());

							int iOverallSize = urlConn.getContentLength();
							// A success clears the error time, so the next connect timeout is the
							// full one again.
							lLastErrorTime = 0;

							// The header text has the status line (null key) first, then
							// "key:value" lines, and is trimmed at the end.
							if (arHeaderToFill != null) {
								Object[] arKeys = urlConn.getHeaderFields().keySet().toArray();
								arHeaderToFill[0] = "";
								for (int i = 0; i < arKeys.length; i++) {
									String sValue = new StringBuffer(String.valueOf(urlConn.getHeaderField((String) arKeys[i]))).append("\n").toString();
									if (arKeys[i] == null || arKeys[i].equals("")) {
										arHeaderToFill[0] = new StringBuffer(sValue).append(arHeaderToFill[0]).toString();
									} else {
										arHeaderToFill[0] = new StringBuffer(arHeaderToFill[0]).append(arKeys[i]).append(":").append(sValue).toString();
									}

								}
								arHeaderToFill[0] = arHeaderToFill[0].trim();
							}

							// Content length -1 means unknown; the "l" header can supply it.
							if (iOverallSize == -1 && urlConn.getHeaderField(ConnectionToServer.LENGTH_NAME) != null) {
								iOverallSize = Integer.parseInt(urlConn.getHeaderField(ConnectionToServer.LENGTH_NAME));
							}

							// With no length, bytes are read one at a time until EOF or 10000000
							// bytes.
							if (iOverallSize == -1) {
								VectorOfBytes vecBytes = new VectorOfBytes();
								try {
									while (vecBytes.size() < 10000000) {
										vecBytes.add(din.readByte());
									}
								} catch (EOFException e1) {
								}
								result.iPercentComplete = 100;
								result.reply = vecBytes.getArray();
							} else if (iOverallSize > -1 && iOverallSize < 500000000) {
								if (iOverallSize > 10000000) {
									System.out.println(
										new StringBuffer("Reply from ")
											.append(arHostnameAndPort[0])
											.append(": length=")
											.append(iOverallSize)
											.toString());
								}
								result.reply = new byte[iOverallSize];
								int iReadBytes = 0;

								// The caller sets bMustCancel on timeout, which stops the read
								// between chunks.
								while (iReadBytes < iOverallSize && !result.bMustCancel) {
									if (result.bMustCancel) {
										throw new HandledException("");
									}
									din.readFully(result.reply, iReadBytes, Math.min(10000, iOverallSize - iReadBytes));
									iReadBytes += Math.min(10000, iOverallSize - iReadBytes);
									result.iPercentComplete = (int) ((double) iReadBytes / (double) iOverallSize * 100);
									// The caller's timeout is measured from this time.
									result.lLastAliveTime = ThreadsPool.currentTimeMillis();
								}
							}
							din.close();
							break;
						} catch (Exception e) {
							Exception ex = e;
							try {
								// For HTTP status 400 or higher, up to 10000 bytes of the error
								// body are added to the message; any failure while doing so keeps
								// the original exception.
								if (urlConn != null && ((HttpURLConnection) urlConn).getResponseCode() >= 400) {
									InputStream is = ((HttpURLConnection) urlConn).getErrorStream();
									VectorOfBytes vecBytes = new VectorOfBytes();

									while (is.available() > 0 && vecBytes.size() < 10000) {
										vecBytes.add((byte) is.read());
									}
									ex = new HandledException(new StringBuilder().append(ex).append(": ").append(new String(vecBytes.getArray())).toString());
								}
							} catch (Exception e1) {
							}
							try {
								if (din != null) {
									din.close();
								}
							} catch (Exception e1) {
							}
							din = null;
							// move the failed host to the end and try the next one
							if (arHostnameAndPort.length > 1) {
								if (iTryCount == arHostnameAndPort.length - 1) {
									result.ex = ex;
								}
								synchronized (arHostnameAndPort) {
									String sCurHost = arHostnameAndPort[0];
									System.arraycopy(arHostnameAndPort, 1, arHostnameAndPort, 0, arHostnameAndPort.length - 1);
									arHostnameAndPort[arHostnameAndPort.length - 1] = sCurHost;
								}
							} else {
								// With one host, the exception is recorded after a 500 ms pause,
								// and only a ConnectException shortens the next connect timeout.
								result.ex = ex;
								try {
									Thread.sleep(500);
								} catch (Exception e1) {
								}

								if (ex instanceof ConnectException) {
									lLastErrorTime = ThreadsPool.currentTimeMillis();
								}
								if (Compiler.byDebugDepth > 2)
									System.out
										.println(
											new StringBuffer("Exception while connectiong to ")
												.append(arHostnameAndPort[0])
												.toString());
							}
						} finally {
							// Counts attempts; after a success the break still passes through
							// here.
							iTryCount++;
						}
					}
					// bSent and the notify end the caller's wait loop.
					result.bSent = true;

					try {
						synchronized (result) {
							result.notifyAll();
						}
					} catch (Exception e) {
					}
				}
			});
			int iPercent = 0;
			// 0 means CONNECTION_TIMEOUT*1000, an inactivity limit of 300000000 ms.
			if (lMaxTimeout == 0) {
				lMaxTimeout = CONNECTION_TIMEOUT * 1000;
			}
			while (!result.bMustCancel && !result.bSent) {
				// Cancels when there has been no progress for longer than lMaxTimeout; otherwise
				// waits up to 1 s and reports changed percentages, except 100, to the default
				// processor.
				if (Math.abs(ThreadsPool.currentTimeMillis() - result.lLastAliveTime) > lMaxTimeout) {
					result.bMustCancel = true;
					result.ex =
						new HandledException(
							new StringBuffer("Current download canceled, no response for ")
								.append(Math.abs(ThreadsPool.currentTimeMillis() - result.lLastAliveTime) / 1000)
								.append(" sec. from ")
								.append(arHostnameAndPort[0])
								.toString());
				} else {
					try {
						synchronized (result) {
							result.wait(1000);
						}
					} catch (Exception e) {
					}
				}
				if (iPercent != result.iPercentComplete && result.iPercentComplete != 100) {
					iPercent = result.iPercentComplete;
					defaultProcessor.process(new Integer(iPercent));
				}
			}
			if (result.ex != null) {
				// The trace keeps the first frame of the original and adds this thread's frames
				// under a "connecting to" message, then the exception is thrown after a 200 ms
				// pause.
				StackTraceElement[] stOrigin = result.ex.getStackTrace();
				StackTraceElement[] stToAdd = new HandledException(new StringBuffer("connecting to ").append(arHostnameAndPort[0]).toString()).getStackTrace();
				StackTraceElement[] stTotal = new StackTraceElement[1 + stToAdd.length];
				System.arraycopy(stOrigin, 0, stTotal, 0, 1);
				System.arraycopy(stToAdd, 0, stTotal, 1, stToAdd.length);
				result.ex.setStackTrace(stTotal);
				Thread.sleep(200);
				throw result.ex;
			}

			// A reply starting with the system header is raised as InternalException instead of
			// being returned.
			String s = ConnectionToServer.getSysMessage(result.reply);
			if (s != null) {
				throw new InternalException(s);
			}

			return result.reply;
		}

		/**
		 * State shared by one send: reply bytes, the error, the cancel and done flags, the time of
		 * the last progress, and the percentage.
		 */
		static class SendingResult {
			private SendingResult() {
			}

			byte[] reply = new byte[0];
			Exception ex = null;
			boolean bMustCancel = false, bSent = false;
			long lLastAliveTime = ThreadsPool.currentTimeMillis();
			int iPercentComplete = 0;
		}

	}

	/**
	 * Both SYS_AMP and SYS_AMPERSAND become '&'; after SYS_AMP a following 'E' skips the rest of
	 * SYS_AMPERSAND, so "aSYS_AMPbSYS_AMPERSANDc" gives "a&b&c".
	 */
	public static final String replaceAmpersands(final String s) {
		int iIndexNew = s.indexOf(SYS_AMP);
		if (iIndexNew > -1) {
			int iIndexOld = 0;
			StringBuilder sb = new StringBuilder();
			while (iIndexNew > -1) {
				sb.append(s.substring(iIndexOld, iIndexNew));
				sb.append("&");
				iIndexOld = iIndexNew + SYS_AMP.length();
				if (s.length() >= iIndexNew + SYS_AMPERSAND.length()) {
					char chNext = s.charAt(iIndexOld);
					if (chNext == 'E') {
						iIndexOld = iIndexNew + SYS_AMPERSAND.length();
					}
				}
				iIndexNew = s.indexOf(SYS_AMP, iIndexOld);
			}
			sb.append(s.substring(iIndexOld));
			return sb.toString();
		} else {
			return s;
		}
	}

	public static final Properties getRequestProperties(String sRequest) throws Exception {
		// The text is URL-decoded as UTF-8 before it is split on '&', so a literal '&' inside a
		// value can only come through as the SYS_AMP markers, which are replaced per token.
		return getProperties(URLDecoder.decode(sRequest, "utf8"), "&");
	}

	public static final Properties getProperties(String sRequest, final String sDelimiter) throws Exception {
		Properties propParam = new Properties();
		// An empty or unset request gives empty Properties.
		if (!Compiler.isSet(sRequest))
			return propParam;

		StringTokenizer stParams = new StringTokenizer(sRequest, sDelimiter);
		while (stParams.hasMoreElements()) {
			String sCurToken = replaceAmpersands(stParams.nextToken());
			// A token wrapped in braces is parsed as JSON and fills the properties; other tokens
			// split at the first '=', so "a=1&b&c=x=y" gives a=1, b="" and c="x=y", and a later
			// duplicate key overwrites an earlier one.
			if (sCurToken.startsWith("{") && sCurToken.endsWith("}")) {
				JSONElement el = new JSONElement(sCurToken);
				el.fillProperties(propParam, "");
			} else {
				int iDelimiterIndex = sCurToken.indexOf("=");
				if (iDelimiterIndex > -1) {
					String sValue = sCurToken.substring(iDelimiterIndex + 1);
					propParam.put(sCurToken.substring(0, iDelimiterIndex), sValue);
				} else {
					propParam.put(sCurToken, "");
				}
			}
		}
		return propParam;
	}

	/**
	 * Set on first use by the method-override branch in sendBytes.
	 */
	static Class httpsUrlConnectionImplClass;
	static Class httpUrlConnectionClass;
}
