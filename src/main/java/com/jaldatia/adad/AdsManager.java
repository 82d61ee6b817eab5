/*
 * Fetches text ads from a backend over HTTP POST, rotates through them, and records how long each
 * is shown and when it is clicked, sending those records back in batches. requestAdsFromServer
 * gets the token and downloads ads on a worker thread, then posts adsDownloaded to mHandler's
 * thread to notify a waiting listener. Ads, impressions, clicks and the device token are kept in
 * the "ADAD_PREF" shared preferences under indexed keys plus a count key, so they outlive the
 * process. A report starts once 50 impressions or 3 clicks are pending, and after an "OK" reply
 * only the entries that report carried are removed.
 */
package com.jaldatia.adad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AdsManager {

	/**
	 * Called once ads are loaded, either at once from setOnAdsAvailableListener or later from
	 * adsDownloaded.
	 */
	interface OnAdsAvailableListener {
		public void onAdsAvailable();
	}
	
	/**
	 * One showing of an ad: ad id, start time in epoch millis, UTC offset in minutes and shown
	 * length in millis, as stopImpression fills them.
	 */
	public class Impression {
		int mId;
		long mMillis;
		int mTimezone;
		int mLength;
	}
	
	public class Click {
		int mId;
		long mMillis;
		int mTimezone;
	}
	
	/**
	 * One ad as parsed from an "ad" element or read back from prefs; nextAd rotates in list order
	 * whatever mWeight holds.
	 */
	public class Ad {

		int mId;
		String mUrl;
		String mDisplayUrl;
		String mLang;
		String mTextOne;
		String mTextTwo;
		int mWeight;
		
	}
	
	/**
	 * Replaced as a whole by readAds or readAdsFromPrefs on the download thread.
	 */
	ArrayList<Ad> mAds = new ArrayList<AdsManager.Ad>();
	/**
	 * Index of the ad nextAd returned last; -1 makes the first call return index 0.
	 */
	int mCurrentAd = -1;
	
	ArrayList<Impression> mImpressions = new ArrayList<AdsManager.Impression>();
	ArrayList<Click> mClicks = new ArrayList<AdsManager.Click>();
	/**
	 * Counts nextAd calls since the last requestAdsFromServer, which is what triggers the periodic
	 * refresh.
	 */
	private int mImpressionsNum;
	
	private Context mContext;

	/**
	 * Device token from prefs or the backend; getAds and sendReport send nothing while it is null
	 * or empty.
	 */
	private String mToken = "";

	/**
	 * The "ADAD_TOKEN" meta-data value from the app manifest, sent when asking for a device token.
	 */
	private String mAppToken = "";
	
	/**
	 * Bound to the constructing thread's looper, so adsDownloaded runs on that thread.
	 */
	private Handler mHandler = new Handler();
	
	OnAdsAvailableListener mOnAdsAvailableListener = null;
	
	/**
	 * Connection and stream from the latest openAndPostUrl; each open must be followed by
	 * closeUrl, which releases and clears both.
	 */
	private HttpURLConnection mConnectionToClose = null;
	private InputStream mInputStreamToClose = null;
	
	/**
	 * State of the impression in progress; an id of 0 means none is running.
	 */
	private long mCurrentAdStartInMillis = 0;
	private int mTimezone = 0;
	private int mCurrentAdId = 0;
	// one report at a time; the lists are shared with the report's thread under this object's lock
	private volatile boolean mReporting = false;
	
	/**
	 * Ads are not loaded here; only the app token and the impressions and clicks left from earlier
	 * runs.
	 */
	AdsManager(Context context) {
		mContext = context;
		
		readAppToken ();
		
		readImpressionsFromPrefs ();
		readClicksFromPrefs ();
	}
	
	/**
	 * A missing package leaves mAppToken as the empty string.
	 */
	private void readAppToken() {
	    try {
	        ApplicationInfo appinfo = mContext.getPackageManager ().getApplicationInfo (mContext.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = appinfo.metaData;
	        if (bundle != null) {
	        	mAppToken = bundle.getString ("ADAD_TOKEN");
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	}

	/**
	 * Resolves mToken in three steps: keep a value already in memory, else take the saved one,
	 * else POST the app token with device and connection info to get_token and read the "token"
	 * element. A failed request saves nothing, and a reply of "error" removes the saved token so a
	 * later call asks again.
	 */
	private void getToken() {

		if (!"".equals(mToken)) {
			return;
		}

		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		mToken = pref.getString("PREF_TOKEN",	"");
		
		if (mToken.length() > 0) {
			return;
		}
		
		String params = "token=" + mAppToken + "&" + getDeviceInfo() + "&"
				+ getConnectionInfo();

		InputStream in = openAndPostUrl("http://ads-backend.example/get_token/", params.getBytes());
		if (in != null) {
			mToken = getTextValue(getXMLRoot(in), "token");
			// Closing must wait until parsing is done, as it closes the stream being read.
			closeUrl();
		} else {
			closeUrl();
			return;
		}

		SharedPreferences.Editor editor = pref.edit();

		if ("error".equals(mToken)) {
			editor.remove("PREF_TOKEN");
		} else {
			editor.putString("PREF_TOKEN", mToken);
		}
		editor.commit();
	}
	
	/**
	 * Resets the counter on the caller's thread, then fetches off it, since both steps do network
	 * I/O; adsDownloaded is posted after every attempt, including one that loaded nothing.
	 */
	void requestAdsFromServer() {
		mImpressionsNum = 0;
		new Thread() {
			@Override
			public void run() {
				getToken();
				getAds();
				mHandler .post(adsDownloaded);
			}
		}.start();
	}

	/**
	 * Without a token no request is made and mAds is untouched. A failed request falls back to the
	 * ads saved by the last download; a successful one replaces mAds and saves it.
	 */
	private void getAds() {

		if (mToken == null) {
			return;
		}
		if (mToken.length() == 0) {
			return;
		}
		
		String params = "token=" + mToken + "&" + getConnectionInfo();

		InputStream in = openAndPostUrl("http://ads-backend.example/request_ads/", params.getBytes());
		if (in == null) {
			readAdsFromPrefs();
			closeUrl();
			return;
		}
		readAds(getXMLRoot(in));
		writeAdsToPrefs();
		closeUrl();
	}

	private void readAds(Element element) {
		// mAds is cleared only when the reply holds at least one "ad" element, so an unparsable or
		// empty reply keeps the previous ads.
		NodeList nl = element == null ? null : element.getElementsByTagName("ad");
		if (nl != null && nl.getLength() > 0) {
			mAds.clear();
			for (int i = 0; i < nl.getLength(); i++) {
				Element ele = (Element) nl.item(i);
				Ad ad = new Ad();
				ad.mId = getIntValue(ele, "id");
				ad.mUrl = getTextValue(ele, "url");
				ad.mDisplayUrl = getTextValue(ele, "displayurl");
				ad.mLang = getTextValue(ele, "lang");
				ad.mTextOne = getTextValue(ele, "textone");
				ad.mTextTwo = getTextValue(ele, "texttwo");
				ad.mWeight = getIntValue(ele, "weight");
				mAds.add(ad);
			}
		}
	}

	/**
	 * Round robin over mAds, or null when empty. With 4 ads the refresh fires on the 44th call,
	 * since 44 / 4 = 11 is the first quotient above 10, and requestAdsFromServer zeroes the
	 * counter at once.
	 */
	Ad nextAd() {
		if (mAds.size() == 0) {
			return null;
		}
		mImpressionsNum++;
		if(mImpressionsNum / mAds.size() > 10)
			requestAdsFromServer();
		// The modulo also pulls the index back in range after the list shrinks: index 5 with 3 ads
		// gives 6 % 3 = 0.
		mCurrentAd = (mCurrentAd + 1) % mAds.size();
		return mAds.get(mCurrentAd);
	}

	/**
	 * Keys for the previously saved count are removed first, so a shorter list leaves no stale
	 * entries; everything lands in one commit.
	 */
	private void writeAdsToPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int adsNum = pref.getInt("PREF_ADS_NUMBER", 0);
		for (int i = 0; i < adsNum; i++) {
			removeAdFromPrefs(editor, i);
		}
		adsNum = mAds.size();
		editor.putInt("PREF_ADS_NUMBER", adsNum);
		for (int i = 0; i < adsNum; i++) {
			Ad ad = mAds.get(i);
			writeAdToPrefs(editor, i, ad);
		}
		editor.commit();
	}

	/**
	 * Rebuilt from the count key; an index whose id key is missing still adds an Ad with Java
	 * default fields.
	 */
	private void readAdsFromPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		int adsNum = pref.getInt("PREF_ADS_NUMBER", 0);
		mAds.clear();
		for (int i = 0; i < adsNum; i++) {
			Ad ad = new Ad();
			readAdFromPrefs(pref, i, ad);
			mAds.add(ad);
		}
	}

	/**
	 * Keys are the field name with the list index appended, e.g. "PREF_AD_ID0".
	 */
	private static void removeAdFromPrefs(SharedPreferences.Editor editor, int i) {
		editor.remove("PREF_AD_ID" + i);
		editor.remove("PREF_AD_TEXT_ONE" + i);
		editor.remove("PREF_AD_TEXT_TWO" + i);
		editor.remove("PREF_AD_URL" + i);
		editor.remove("PREF_AD_DISPLAY_URL" + i);
		editor.remove("PREF_AD_LANG" + i);
		editor.remove("PREF_AD_WEIGHT" + i);
	}

	private static void writeAdToPrefs(SharedPreferences.Editor editor, int i, Ad ad) {
		editor.putInt("PREF_AD_ID" + i, ad.mId);
		editor.putString("PREF_AD_TEXT_ONE" + i, ad.mTextOne);
		editor.putString("PREF_AD_TEXT_TWO" + i, ad.mTextTwo);
		editor.putString("PREF_AD_URL" + i, ad.mUrl);
		editor.putString("PREF_AD_DISPLAY_URL" + i, ad.mDisplayUrl);
		editor.putString("PREF_AD_LANG" + i, ad.mLang);
		editor.putInt("PREF_AD_WEIGHT" + i, ad.mWeight);
	}

	/**
	 * Returns null without touching ad when the id key is absent, otherwise fills and returns ad.
	 */
	private static Ad readAdFromPrefs(SharedPreferences pref, int i, Ad ad) {
		if (!pref.contains("PREF_AD_ID" + i)) {
			return null;
		}
		ad.mId = pref.getInt("PREF_AD_ID" + i, 0);
		ad.mTextOne = pref.getString("PREF_AD_TEXT_ONE" + i, "");
		ad.mTextTwo = pref.getString("PREF_AD_TEXT_TWO" + i, "");
		ad.mUrl = pref.getString("PREF_AD_URL" + i, "");
		ad.mDisplayUrl = pref.getString("PREF_AD_DISPLAY_URL" + i, "");
		ad.mLang = pref.getString("PREF_AD_LANG" + i, "");
		ad.mWeight = pref.getInt("PREF_AD_WEIGHT" + i, 0);
		return ad;
	}

	/**
	 * Builds the device part of the query string; Build strings are URL-encoded, numeric values
	 * are appended as they are.
	 */
	private String getDeviceInfo() {
		WindowManager windowManager = (WindowManager) mContext .getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		String s = "androidid="
				+ Settings.Secure.getString(mContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		s += "&brand=" + URLEncoder.encode(Build.BRAND);
		s += "&manfc=" + URLEncoder.encode(Build.MANUFACTURER);
		s += "&model=" + URLEncoder.encode(Build.MODEL);
		s += "&code=" + URLEncoder.encode(Build.DEVICE);
		s += "&build=" + URLEncoder.encode(Build.DISPLAY);
		s += "&version=" + URLEncoder.encode(Build.VERSION.RELEASE);
		s += "&width=" + display.getWidth();
		s += "&height=" + display.getHeight();
		s += "&xdpi=" + outMetrics.xdpi;
		s += "&ydpi=" + outMetrics.ydpi;
		s += "&density=" + outMetrics.density;
		return s;
	}

	/**
	 * Flags wifi, data and roaming carry "1" when set and stay empty otherwise, e.g.
	 * "wifi=&car=..." with Wi-Fi off.
	 */
	private String getConnectionInfo() {
		WindowManager windowManager = (WindowManager) mContext .getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		TelephonyManager manager = (TelephonyManager) mContext .getSystemService(Context.TELEPHONY_SERVICE);
		String s = "wifi=";
		if ("1".equals(URLEncoder.encode(Settings.Secure.getString(mContext
				.getContentResolver(), Settings.Secure.WIFI_ON)))) {
			s += "1";
		}
		s += "&car=" + URLEncoder.encode(manager.getNetworkOperator());
		s += "&carname=" + URLEncoder.encode(manager.getNetworkOperatorName());
		s += "&data=";
		if (manager.getDataState() == TelephonyManager.DATA_CONNECTED) {
			s += "1";
		}
		s += "&nwtype=" + manager.getNetworkType();
		s += "&roaming=";
		if (manager.isNetworkRoaming()) {
			s += "1";
		}
		s += "&lang=" + Locale.getDefault().getDisplayName();
		s += "&sdensity=" + outMetrics.scaledDensity;
		s += "&pkgname=" + mContext.getPackageName();
		return s;
	}

	/**
	 * POSTs b as form data and returns the body stream only for HTTP 200; any other code or any
	 * exception gives null. The connection is stored before sending, so closeUrl can release it on
	 * failure too.
	 */
	private InputStream openAndPostUrl(String u, byte[] b) {
		HttpURLConnection connection = null;
		InputStream is = null;

		try {
			URL url;
			url = new URL(u);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			mConnectionToClose = connection;
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.addRequestProperty("Cache-Control", "no-cache,max-age=0");
			connection.addRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-length", String.valueOf(b.length));

			OutputStream os = connection.getOutputStream();
			os.write(b);
			os.flush();
			os.close();

			// Reading the code is what sends the request and waits for the reply.
			int rcode = connection.getResponseCode();

			if (rcode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				mInputStreamToClose = is;
			}

		} catch (Exception e) {
		}

		return is;

	}

	/**
	 * Fields already null are skipped, and both end up null for the next open.
	 */
	private void closeUrl() {
		if (mConnectionToClose != null) {
			mConnectionToClose.disconnect();
			mConnectionToClose = null;
		}
		if (mInputStreamToClose != null) {
			try {
				mInputStreamToClose.close();
			} catch (IOException e1) {
			}
			mInputStreamToClose = null;
		}
	}

	/**
	 * Parses the whole stream; any parse or read failure gives null, which getTextValue and
	 * readAds accept.
	 */
	private Element getXMLRoot(InputStream in) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		Document dom;
		Element docEle = null;
		try {
			db = dbf.newDocumentBuilder();
			dom = db.parse(in);
			docEle = dom.getDocumentElement();
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return docEle;
	}

	/**
	 * Takes the first element with that tag at any depth below ele; null when there is none.
	 */
	private String getTextValue(Element ele, String tagName) {
		String textVal = null;
		// ele is null when the answer was not XML
		NodeList nl = ele == null ? null : ele.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			textVal = el.getTextContent();
		}
		return textVal;
	}

	/**
	 * Text that is not a decimal int makes Integer.parseInt throw NumberFormatException to the
	 * caller.
	 */
	private int getIntValue(Element ele, String tagName) {
		String text = getTextValue(ele, tagName);
		// an empty element reads 0, as a missing number does in readAdFromPrefs
		return text == null || text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	/**
	 * With ads loaded, l is called now on the caller's thread and not kept; otherwise it waits for
	 * adsDownloaded. Only one listener is held, so a second call replaces the first.
	 */
	void setOnAdsAvailableListener(OnAdsAvailableListener l) {
		if (mAds. size() > 0) {
			mOnAdsAvailableListener = null;
			l.onAdsAvailable();
		} else {
			mOnAdsAvailableListener = l;
		}
	}
	
	/**
	 * Clears the listener after calling it, so each registration fires at most once.
	 */
	private Runnable adsDownloaded = new Runnable () { @Override public void run () {
		if (mOnAdsAvailableListener != null) {
			mOnAdsAvailableListener .onAdsAvailable();
			mOnAdsAvailableListener = null;
		}
	}}; 
	
	/**
	 * Repeating the running id keeps its timing; another id closes the running impression first.
	 * An id not in mAds records nothing and leaves no impression running.
	 */
	void startImpression( int adid ) {
		if( mCurrentAdId != 0 ) {
			if( mCurrentAdId == adid )
				return;
			stopImpression();
		}
		
		boolean valid = false;
		for( int i = 0 ; i < mAds.size() ; i++ ) {
			if( adid == mAds.get(i).mId ) {
				valid = true;
				break;
			}
		}
		if( !valid ) {
			mCurrentAdId = 0;
			stopImpression();
		} else {
			Date cDate = new Date();
			// For UTC+3:30 outside daylight saving the offset below is (12600000 + 0) / 60000 =
			// 210.
			Calendar cal = Calendar.getInstance();
			mCurrentAdStartInMillis = cDate.getTime();
			// offset from UTC in minutes, including daylight saving
			mTimezone = ( cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET ) ) / ( 60 * 1000 );
			mCurrentAdId = adid;
		}
	}
	
	/**
	 * Records the running impression only if its id is still in mAds, which a download may have
	 * replaced; the running state is cleared in every case. Started at 1000 and stopped at 6500,
	 * the length is 5500 ms; the int cast holds up to about 24.8 days.
	 */
	void stopImpression() {
		if( mCurrentAdId != 0 ) {
			boolean valid = false;
			for( int i = 0 ; i < mAds.size() ; i++ ) {
				if( mCurrentAdId == mAds.get(i).mId ) {
					valid = true;
					break;
				}
			}
			if( valid ) {
				Date cDate = new Date();
				int length = ( int )( cDate.getTime() - mCurrentAdStartInMillis );
				saveImpression( mCurrentAdId, mCurrentAdStartInMillis, mTimezone, length );
			}
		}

		mCurrentAdStartInMillis = 0;
		mTimezone = 0;
		mCurrentAdId = 0;
	}

	/**
	 * Locked like saveClick and the locked blocks of sendReport, as the report thread reads and
	 * trims the same lists. mReporting is tested and set under the lock, so one report thread runs
	 * at a time; it clears the flag whatever the result, and the next save can start another.
	 */
	private synchronized void saveImpression(int id, long currentMillis, int timezone,
			int length) {
		Impression imp = new Impression();
		imp.mId = id;
		imp.mMillis = currentMillis;
		imp.mTimezone = timezone;
		imp.mLength = length;
		
		mImpressions.add( imp );
		writeImpressionsToPrefs();
		
		if( !mReporting && ( mImpressions.size() >= 50 || mClicks.size() >= 3 ) ) {
			mReporting = true;
			new Thread() { @Override public void run() { sendReport(); mReporting = false; }} .start();
		}
	}

	/**
	 * Same storing and report rules as saveImpression; the caller supplies the time and UTC
	 * offset.
	 */
	synchronized void saveClick(int id, long currentMillis, int timezone) {
		Click click = new Click();
		click.mId = id;
		click.mMillis = currentMillis;
		click.mTimezone = timezone;

		mClicks.add( click );
		writeClicksToPrefs();
		
		if( !mReporting && ( mImpressions.size() >= 50 || mClicks.size() >= 3 ) ) {
			mReporting = true;
			new Thread() { @Override	public void run() { sendReport(); mReporting = false; } } .start();
		}
	}

	/**
	 * Builds the body and counts the entries under the lock, then posts without it so saves go on
	 * meanwhile. A body looks like
	 * "impressions=1&imp0adid=7&imp0millis=...&imp0timezone=210&imp0length=5500&clicks=0&token=...".
	 * With no token, pending impressions are cleared in memory and clicks kept.
	 */
	private boolean sendReport() {
		boolean result = true;
		String s;
		int impressions, clicks;
		
		synchronized( this ) {
			if( mToken == null ) {
				mImpressions.clear();
				return false;
			}
			if( mToken.length() == 0 ) {
				mImpressions.clear();
				return false;
			}
			
			impressions = mImpressions.size();
			clicks = mClicks.size();
			s = "impressions="+ mImpressions.size();
			for( int i = 0 ; i < mImpressions.size() ; i++ ) {
				Impression impression = mImpressions.get( i );
				s += "&imp" + i + "adid=" + impression.mId;
				s += "&imp" + i + "millis=" + impression.mMillis;
				s += "&imp" + i + "timezone=" + impression.mTimezone;
				s += "&imp" + i + "length=" + impression.mLength;
			}
			
			s += "&clicks=" + mClicks.size();
			for( int i = 0 ; i < mClicks.size() ; i++ ) {
				Click click = mClicks.get( i );
				s += "&click" + i + "adid=" + click.mId;
				s += "&click" + i + "millis=" + click.mMillis;
				s += "&click" + i + "timezone=" + click.mTimezone;
			}
		}

		s += "&token=" + mToken + "&" + getConnectionInfo();
		
		InputStream is = openAndPostUrl( "http://ads-backend.example/report/", s.getBytes() );
		if( is == null ) {
			closeUrl();
			result = false;
		} else {
			// Success needs the "result" element to read exactly "OK"; otherwise nothing is
			// removed and the same entries go in the next report.
			String r = getTextValue( getXMLRoot(is), "result" );
			closeUrl();
			result = ( "OK".equals( r ) );
			
			// what was saved while the report was on its way stays for the next one
			if( result ) synchronized( this ) {
				// The lists only grow at the end while the lock is free, so the first counted
				// entries are exactly those sent.
				mImpressions.subList( 0, impressions ).clear();
				mClicks.subList( 0, clicks ).clear();
				writeImpressionsToPrefs();
				writeClicksToPrefs();
			}
			
		}
		
		return result;
	}

	/**
	 * Same remove-then-rewrite scheme as writeAdsToPrefs; each caller holds this object's lock.
	 */
	private void writeImpressionsToPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int impNum = pref.getInt("PREF_IMPRESSIONS_NUMBER", 0);
		for (int i = 0; i < impNum; i++) {
			removeImpressionFromPrefs(editor, i);
		}
		impNum = mImpressions.size();
		editor.putInt("PREF_IMPRESSIONS_NUMBER", impNum);
		for (int i = 0; i < impNum; i++) {
			Impression impression = mImpressions.get(i);
			writeImpressionToPrefs(editor, i, impression);
		}
		editor.commit();
	}
	
	private void writeClicksToPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int clkNum = pref.getInt("PREF_CLICKS_NUMBER", 0);
		for (int i = 0; i < clkNum; i++) {
			removeClickFromPrefs(editor, i);
		}
		clkNum = mClicks.size();
		editor.putInt("PREF_CLICKS_NUMBER", clkNum);
		for (int i = 0; i < clkNum; i++) {
			Click click = mClicks.get(i);
			writeClickToPrefs(editor, i, click);
		}
		editor.commit();
	}
	
	/**
	 * Appends to the list; the constructor calls it while the list is still empty.
	 */
	private void readImpressionsFromPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		int impNum = pref.getInt("PREF_IMPRESSIONS_NUMBER", 0);
		for (int i = 0; i < impNum; i++) {
			Impression impression = new Impression();
			readImpressionFromPrefs(pref, i, impression);
			mImpressions.add(impression);
		}
	}
	
	private void readClicksFromPrefs() {
		SharedPreferences pref = mContext.getSharedPreferences("ADAD_PREF", Context.MODE_PRIVATE);
		int clickNum = pref.getInt("PREF_CLICKS_NUMBER", 0);
		for (int i = 0; i < clickNum; i++) {
			Click click = new Click();
			readClickFromPrefs(pref, i, click);
			mClicks.add(click);
		}
	}

	/**
	 * Keys follow the ad scheme, e.g. "PREF_IMPRESSION_MILLIS3".
	 */
	private static void removeImpressionFromPrefs(SharedPreferences.Editor editor, int i) {
		editor.remove("PREF_IMPRESSION_ID" + i);
		editor.remove("PREF_IMPRESSION_MILLIS" + i);
		editor.remove("PREF_IMPRESSION_TIMEZONE" + i);
		editor.remove("PREF_IMPRESSION_LENGTH" + i);
	}
	
	private static void removeClickFromPrefs(SharedPreferences.Editor editor, int i) {
		editor.remove("PREF_CLICK_ID" + i);
		editor.remove("PREF_CLICK_MILLIS" + i);
		editor.remove("PREF_CLICK_TIMEZONE" + i);
	}

	private static void writeImpressionToPrefs(SharedPreferences.Editor editor, int i, Impression impression) {
		editor.putInt("PREF_IMPRESSION_ID" + i, impression.mId);
		// Stored as long, as epoch millis exceed the int range.
		editor.putLong("PREF_IMPRESSION_MILLIS" + i, impression.mMillis);
		editor.putInt("PREF_IMPRESSION_TIMEZONE" + i, impression.mTimezone);
		editor.putInt("PREF_IMPRESSION_LENGTH" + i, impression.mLength);
	}

	private static void writeClickToPrefs(SharedPreferences.Editor editor, int i, Click click) {
		editor.putInt("PREF_CLICK_ID" + i, click.mId);
		editor.putLong("PREF_CLICK_MILLIS" + i, click.mMillis);
		editor.putInt("PREF_CLICK_TIMEZONE" + i, click.mTimezone);
	}

	/**
	 * Returns null and leaves impression unchanged when the id key is absent.
	 */
	private static Impression readImpressionFromPrefs(SharedPreferences pref, int i, Impression impression) {
		if (!pref.contains("PREF_IMPRESSION_ID" + i)) {
			return null;
		}
		impression.mId = pref.getInt("PREF_IMPRESSION_ID" + i, 0);
		impression.mMillis = pref.getLong("PREF_IMPRESSION_MILLIS" + i, 0);
		impression.mTimezone = pref.getInt("PREF_IMPRESSION_TIMEZONE" + i, 0);
		impression.mLength = pref.getInt("PREF_IMPRESSION_LENGTH" + i, 0);
		return impression;
	}
	
	private static Click readClickFromPrefs(SharedPreferences pref, int i, Click click) {
		if (!pref.contains("PREF_CLICK_ID" + i)) {
			return null;
		}
		click.mId = pref.getInt("PREF_CLICK_ID" + i, 0);
		click.mMillis = pref.getLong("PREF_CLICK_MILLIS" + i, 0);
		click.mTimezone = pref.getInt("PREF_CLICK_TIMEZONE" + i, 0);
		return click;
	}
}
