/*
 * Checks the ad view in the list screens by driving the app through Device: which ad each new
 * screen shows, that a tap opens the ad's URL and counts clicks in the "ADAD_PREF" preferences,
 * and how reports and token answers are handled. Some tests start a loopback HttpServer and route
 * the app's requests to it by replacing the JVM-wide default ProxySelector, which @After restores.
 * That server logs every request in requests and holds each "/report/" request on reportAnswers,
 * so a test can act while a report is still in flight. Setting AdView's static sAdsManager to null
 * stands for a new run, because the next AdView then builds and asks a fresh AdsManager.
 */
package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldatia.adad.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The ads of stubs/ads.xml, through the ad view in the list screens' layout. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	private final Device device = new Device(null);
	private final ProxySelector reachable = ProxySelector.getDefault();
	private HttpServer backend;
	/** The path and form of each request that the test's own backend took. */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/** A report to the test's own backend waits for this. */
	private final CountDownLatch reportAnswers = new CountDownLatch(1);

	@Before
	public void startWithTheCompleteDatabaseAndTheAdBackend() throws Exception {
		// Called before the database install, for every test.
		StandIn.ensureRunning();
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
	}

	/**
	 * AdView stays GONE until onAdsAvailable has an ad, so this waits until the top screen's ad
	 * shows. It returns its three texts in order: first line, second line, display URL. If nothing
	 * shows within the 200 rounds of waitFor, Device.texts is given null and the test fails with
	 * an exception.
	 */
	private List<String> shownAd() {
		device.waitFor(() -> device.ad() != null);
		return Device.texts(Device.texts(device.ad()));
	}

	/**
	 * The preferences whose keys the tests read: the impression count, the first impression's id
	 * and the click count.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
	}

	/** Sends the app's requests for the ad backend to the port, through a proxy. */
	private static void backendAt(int port) {
		// Every URI the selector is asked about is sent to the same HTTP proxy, not only the ad
		// backend's.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
						InetSocketAddress.createUnresolved("ads-backend.example", port)));
			}

			// Failures are ignored here, so a refused connection shows only as the app's own
			// request failing.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/** An ad backend of the test's own that answers each path with its body. */
	private void backend(Map<String, String> bodies) throws IOException {
		// Port 0 lets the system choose a free port, which the last line reads back for the proxy.
		backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool, so a report held on the latch does not block the other paths.
		backend.setExecutor(Executors.newCachedThreadPool());
		backend.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Logged before the report wait, so requested("/report/") counts a report that has not
			// yet been answered.
			requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			try {
				// The latch starts at one, so after a single countDown this report and every later
				// one pass straight through.
				if (path.equals("/report/"))
					reportAnswers.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The exact byte length is sent in the headers, so the body goes out as a fixed-length
			// UTF-8 response.
			byte[] body = bodies.get(path).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		backend.start();
		backendAt(backend.getAddress().getPort());
	}

	/**
	 * The token and ads bodies vary by test; the report answer is always the same OK response.
	 */
	private static Map<String, String> answers(String token, String ads) throws IOException {
		Map<String, String> bodies = new HashMap<String, String>();
		bodies.put("/get_token/", token);
		bodies.put("/request_ads/", ads);
		bodies.put("/report/", "<response><result>OK</result></response>");
		return bodies;
	}

	private static String stubAds() throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/ads.xml")), StandardCharsets.UTF_8);
	}

	/**
	 * Matches by prefix on the logged "path body" strings; for example, "/report/
	 * ...&clicks=3&..." counts for "/report/".
	 */
	private long requested(String path) {
		return requests.stream().filter(request -> request.startsWith(path)).count();
	}

	@After
	public void restoreTheNetwork() {
		// Releases any report still held, so its handler can finish before the server stops.
		reportAnswers.countDown();
		ProxySelector.setDefault(reachable);
		if (backend != null)
			backend.stop(0);
	}

	@Test
	public void showsTheFirstAdThenTheNextOnTheNextScreen() {
		// Both AdViews share one AdsManager, so the poet screen opened by the tap gets the ad
		// after the first one.
		device.launch();
		assertEquals(Arrays.asList("Persian poetry books",
				"Divans of Hafez and Saadi, printed and bound", "books.example"), shownAd());

		device.tap("Saadi");

		assertEquals(Arrays.asList("Learn Nastaliq calligraphy",
				"Lessons online, from the first letter", "calligraphy.example"), shownAd());
		// the first ad's impression ended when the next one showed
		assertEquals(1, prefs().getInt("PREF_IMPRESSIONS_NUMBER", 0));
		// The recorded id is the one that startImpression passed for the first ad.
		assertEquals(101, prefs().getInt("PREF_IMPRESSION_ID0", 0));
	}

	@Test
	public void aTapOpensTheAdAndTheThirdClickIsReported() {
		device.launch();
		shownAd();

		// The ad's ACTION_VIEW intent names no component, so Device records it in opened.
		device.tap("Persian poetry books");
		assertEquals("http://books.example/divans", device.opened.get(0).getData().toString());
		device.tap("Persian poetry books");
		assertEquals(2, prefs().getInt("PREF_CLICKS_NUMBER", 0));
		device.tap("Persian poetry books");

		// The default of -1 keeps a missing key from counting as zero.
		device.waitFor(() -> prefs().getInt("PREF_CLICKS_NUMBER", -1) == 0);
		assertEquals(0, prefs().getInt("PREF_CLICKS_NUMBER", -1));
	}

	@Test
	public void withTheBackendUnreachableTheAdsKeptFromAnEarlierRunShow() {
		device.launch();
		shownAd();
		// a new run of the app, with the ad backend out of reach
		ReflectionHelpers.setStaticField(AdView.class, "sAdsManager", null);
		// nothing listens on this port
		backendAt(9);

		// The new AdView finds sAdsManager null, so its fresh manager requests ads and the request
		// fails.
		device.launch();

		assertEquals("Persian poetry books", shownAd().get(0));
	}

	@Test
	public void aTokenAnswerThatIsNotXmlIsNotKeptAndTheNextRunAsksAgain() throws Exception {
		backend(answers("Service unavailable", stubAds()));
		device.launch();
		// Waits for one token request, which gets plain text instead of XML.
		device.waitFor(() -> requested("/get_token/") == 1);

		// a new run of the app, with the ad backend answering
		ReflectionHelpers.setStaticField(AdView.class, "sAdsManager", null);
		// Without the proxy, requests only holds what the first run sent.
		ProxySelector.setDefault(reachable);
		device.launch();

		assertEquals("Persian poetry books", shownAd().get(0));
		// The first run never asked this backend for ads after the bad token answer.
		assertEquals(0, requested("/request_ads/"));
	}

	@Test
	public void anAdWithAnEmptyElementShows() throws Exception {
		// Empties the first ad's display URL and weight, leaving both elements in place.
		backend(answers("<response><token>t</token></response>",
				stubAds().replace("<displayurl>books.example</displayurl>", "<displayurl></displayurl>")
						.replace("<weight>2</weight>", "<weight></weight>")));
		device.launch();

		assertEquals(Arrays.asList("Persian poetry books",
				"Divans of Hafez and Saadi, printed and bound", ""), shownAd());
	}

	@Test
	public void oneReportAtATimeAndAClickOfTheMeantimeWaitsForTheNext() throws Exception {
		backend(answers("<response><token>t</token></response>", stubAds()));
		device.launch();
		shownAd();
		// Three clicks are what sends the first report, as the tap test shows.
		for (int i = 0; i < 3; i++)
			device.tap("Persian poetry books");
		device.waitFor(() -> requested("/report/") == 1);

		// a fourth click while the report is on its way
		device.tap("Persian poetry books");
		reportAnswers.countDown();
		// After the report returns, only the click made during the report remains counted.
		device.waitFor(() -> prefs().getInt("PREF_CLICKS_NUMBER", -1) == 1);

		assertEquals(1, prefs().getInt("PREF_CLICKS_NUMBER", -1));
		assertEquals(1, requested("/report/"));
		// The single report carried three clicks, not the fourth.
		assertTrue(requests.stream().anyMatch(request -> request.contains("&clicks=3&")));
	}
}
