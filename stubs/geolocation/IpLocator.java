/*
 * Stand-in for the outside IP geolocation web service that jalrenix.base.server.BaseUserListener asks
 * (settings bIsGeolocationOn). It is an HTTP proxy on loopback that answers every request itself, from
 * the small table below, in the service's "OK;;ip;code;country;region;city;zip;lat;long;zone" form
 * ("ERROR;..." for an address not in the table); it never forwards anything. The server reaches it
 * through its proxy setting: BaseInitialSettings.sProxy = "127.0.0.1:<port>".
 * Start: java stubs/geolocation/IpLocator.java <port>   (Java 11+ runs the source file as it is)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;

public class IpLocator {
	private static final Hashtable htIpWithLocation = new Hashtable();

	static {
		htIpWithLocation.put("203.0.113.7", "DE;GERMANY;BAYERN;MUENCHEN;80331;48.137;11.575;+01:00");
		htIpWithLocation.put("198.51.100.23", "AT;AUSTRIA;WIEN;WIEN;1010;48.208;16.373;+01:00");
		htIpWithLocation.put("192.0.2.44", "CH;SWITZERLAND;ZUERICH;ZUERICH;8001;47.376;8.541;+01:00");
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String sQuery = exchange.getRequestURI().getRawQuery();
			String sIp = "";
			int iIndex = sQuery == null ? -1 : sQuery.indexOf("ip=");
			if (iIndex > -1)
				sIp = sQuery.substring(iIndex + 3).split("&")[0];
			String sLocation = (String) htIpWithLocation.get(sIp);
			byte[] arReply = (sLocation == null ? "ERROR;Invalid IP address.;" + sIp + ";;;;;;;;" : "OK;;" + sIp + ";" + sLocation).getBytes("ISO-8859-1");
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, arReply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(arReply);
			}
		});
		server.start();
		System.out.println("IpLocator on 127.0.0.1:" + args[0]);
	}
}
