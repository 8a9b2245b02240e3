/*
 * Checks the Varnish ban service against an in-process HTTP server. The DAO maps each ban header
 * to a list of URLs, and each flush sends one BAN request per URL with the value in that header.
 * flushString and flushStrings wrap each string in a case-insensitive match-anything regex and
 * join several with |. flushElement and flushElements send the ids as given. The handler logs
 * every request and answers the status stored for its path, so tests can check order, failures and
 * the on/off switch.
 */
package it.selvalia.portal.varnish.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.selvalia.portal.varnish.dao.VarnishCacheOperationsDao;
import it.selvalia.portal.varnish.domain.utils.BanHttpRequest;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs of the Varnish invalidation, against an in-process server that records
 * each request as "METHOD path header-value" and answers the status set for its path.
 */
public class CacheOperationsServiceTest {

	/**
	 * Keys of the ban map; the handler logs the value of header A when present, otherwise of
	 * header B.
	 */
	private static final String HEADER_A = "X-Ban-Url";
	private static final String HEADER_B = "X-Ban-Tag";

	/**
	 * Synchronized because the server handles requests on its own threads while the test reads the
	 * list.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Path to status to answer; paths not in the map get 200.
	 */
	private final Map<String, Integer> statuses = new LinkedHashMap<String, Integer>();
	private HttpServer server;
	private VarnishCacheOperationsDao dao;
	private CacheOperationsServiceImpl service;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String header = exchange.getRequestHeaders().containsKey(HEADER_A) ? HEADER_A : HEADER_B;
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst(header));
			// Length -1 sends the headers with no response body.
			exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), -1);
			exchange.close();
		});
		server.start();
		dao = new VarnishCacheOperationsDao();
		dao.setIsVarnishActivated("true");
		// Default map: /a under header A, /b under header B. LinkedHashMap keeps that order, so
		// each flush hits /a before /b.
		dao.setVarnishRequestAndUrlsToBanMaps(banMap(Arrays.asList(url("/a")), Arrays.asList(url("/b"))));
		service = new CacheOperationsServiceImpl();
		service.setCacheOperationsDao(dao);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Map<String, List<String>> banMap(List<String> urlsA, List<String> urlsB) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		map.put(HEADER_A, urlsA);
		map.put(HEADER_B, urlsB);
		return map;
	}

	@Test
	public void flushesOneElementOnEveryUrl() {
		assertTrue(service.flushString("news"));
		assertTrue(service.flushElement("1234-abcd"));
		// news becomes (?i)(.*)news(.*) for both headers, while the element id 1234-abcd goes out
		// unchanged.
		assertEquals(Arrays.asList("BAN /a (?i)(.*)news(.*)", "BAN /b (?i)(.*)news(.*)",
				"BAN /a 1234-abcd", "BAN /b 1234-abcd"), requests);
	}

	@Test
	public void flushesSeveralElementsInOneBan() {
		assertTrue(service.flushStrings(Arrays.asList("news", "sport")));
		assertTrue(service.flushElements(Arrays.asList("u1", "u2")));
		// Several values join into one regex with |, so there is one request per URL rather than
		// one per value.
		assertEquals(Arrays.asList("BAN /a (?i)(.*)news(.*)|(?i)(.*)sport(.*)",
				"BAN /b (?i)(.*)news(.*)|(?i)(.*)sport(.*)", "BAN /a u1|u2", "BAN /b u1|u2"), requests);
	}

	@Test
	public void reportsFailedOrSkippedBans() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		statuses.put("/a", 500);
		dao.setVarnishRequestAndUrlsToBanMaps(banMap(Arrays.asList(url("/a"), " ", url("/c")),
				Arrays.asList("http://127.0.0.1:" + closedPort + "/", url("/b"))));
		assertFalse(service.flushElement("x"));
		// The 500 from /a and the closed port make the result false, yet /c and /b are still sent;
		// the blank URL sends nothing.
		assertEquals(Arrays.asList("BAN /a x", "BAN /c x", "BAN /b x"), requests);

		requests.clear();
		// With the flag set to "false", no request goes out and each flush returns false.
		dao.setIsVarnishActivated("false");
		assertFalse(service.flushString("x"));
		assertFalse(service.flushStrings(Arrays.asList("x")));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void keepsTheTimeoutsSet() {
		dao.setSoTimeout(1500);
		dao.setConnectionTimeout(700);
		// The timeouts are only read back here, not exercised against the server.
		assertEquals(1500, dao.getSoTimeout());
		assertEquals(700, dao.getConnectionTimeout());
	}

	@Test
	public void sendsBanThroughHttpComponents() throws Exception {
		// The BAN request works with a plain HttpComponents client; the handler logs its method as
		// BAN.
		BanHttpRequest ban = new BanHttpRequest();
		ban.setURI(URI.create(url("/c")));
		ban.addHeader(HEADER_A, "news");
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(ban)) {
			assertEquals(200, response.getStatusLine().getStatusCode());
		}
		assertEquals(Arrays.asList("BAN /c news"), requests);
	}

}
