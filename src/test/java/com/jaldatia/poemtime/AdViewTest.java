package com.jaldatia.poemtime;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.jaldatia.adad.AdView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

	@Before
	public void startWithTheCompleteDatabaseAndTheAdBackend() throws Exception {
		StandIn.ensureRunning();
		SampleDatabase.install("poemtime.db", SampleDatabase.COMPLETE_LENGTH);
	}

	private List<String> shownAd() {
		device.waitFor(() -> device.ad() != null);
		return Device.texts(Device.texts(device.ad()));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ADAD_PREF", 0);
	}

	@Test
	public void showsTheFirstAdThenTheNextOnTheNextScreen() {
		device.launch();
		assertEquals(Arrays.asList("Persian poetry books",
				"Divans of Hafez and Saadi, printed and bound", "books.example"), shownAd());

		device.tap("Saadi");

		assertEquals(Arrays.asList("Learn Nastaliq calligraphy",
				"Lessons online, from the first letter", "calligraphy.example"), shownAd());
		// the first ad's impression ended when the next one showed
		assertEquals(1, prefs().getInt("PREF_IMPRESSIONS_NUMBER", 0));
		assertEquals(101, prefs().getInt("PREF_IMPRESSION_ID0", 0));
	}

	@Test
	public void aTapOpensTheAdAndTheThirdClickIsReported() {
		device.launch();
		shownAd();

		device.tap("Persian poetry books");
		assertEquals("http://books.example/divans", device.opened.get(0).getData().toString());
		device.tap("Persian poetry books");
		assertEquals(2, prefs().getInt("PREF_CLICKS_NUMBER", 0));
		device.tap("Persian poetry books");

		device.waitFor(() -> prefs().getInt("PREF_CLICKS_NUMBER", -1) == 0);
		assertEquals(0, prefs().getInt("PREF_CLICKS_NUMBER", -1));
	}

	@Test
	public void withTheBackendUnreachableTheAdsKeptFromAnEarlierRunShow() {
		device.launch();
		shownAd();
		// a new run of the app, with the ad backend out of reach
		ReflectionHelpers.setStaticField(AdView.class, "sAdsManager", null);
		ProxySelector reachable = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// nothing listens on this port
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
						InetSocketAddress.createUnresolved("ads-backend.example", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			device.launch();

			assertEquals("Persian poetry books", shownAd().get(0));
		} finally {
			ProxySelector.setDefault(reachable);
		}
	}
}
