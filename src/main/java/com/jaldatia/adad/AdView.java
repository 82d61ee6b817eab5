package com.jaldatia.adad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * The ad view that the app's layouts hold. One AdsManager serves the whole app, so each new screen
 * shows the next ad; the view times the impression while its ad is on the screen and records a
 * tap as a click before it opens the ad's URL. With no ad it shows nothing.
 */
public class AdView extends LinearLayout implements AdsManager.OnAdsAvailableListener {

	private static AdsManager sAdsManager = null;
	private static Context sApplication = null;
	// the view whose ad's impression runs; AdsManager times one at a time
	private static AdView sShowing = null;

	private AdsManager.Ad mAd = null;
	private TextView mTextOne;
	private TextView mTextTwo;
	private TextView mDisplayUrl;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.DKGRAY);
		setVisibility(GONE);

		mTextOne = addText(Color.WHITE);
		mTextOne.setTypeface(Typeface.DEFAULT_BOLD);
		mTextTwo = addText(Color.LTGRAY);
		mDisplayUrl = addText(Color.CYAN);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdClicked();
			}
		});

		// one AdsManager for the application, asked for ads once
		if (sAdsManager == null || sApplication != context.getApplicationContext()) {
			sApplication = context.getApplicationContext();
			sAdsManager = new AdsManager(sApplication);
			sAdsManager.requestAdsFromServer();
		}
		sAdsManager.setOnAdsAvailableListener(this);
	}

	private TextView addText(int color) {
		TextView text = new TextView(getContext());
		text.setTextColor(color);
		text.setPadding(6, 2, 6, 2);
		addView(text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		return text;
	}

	@Override
	public void onAdsAvailable() {
		mAd = sAdsManager.nextAd();
		if (mAd == null) {
			return;
		}
		mTextOne.setText(mAd.mTextOne);
		mTextTwo.setText(mAd.mTextTwo);
		mDisplayUrl.setText(mAd.mDisplayUrl);
		setVisibility(VISIBLE);
		if (getWindowToken() != null) {
			startImpression();
		}
	}

	private void startImpression() {
		if (mAd != null) {
			sShowing = this;
			sAdsManager.startImpression(mAd.mId);
		}
	}

	private void stopImpression() {
		if (sShowing == this) {
			sShowing = null;
			sAdsManager.stopImpression();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startImpression();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			startImpression();
		} else {
			stopImpression();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopImpression();
		super.onDetachedFromWindow();
	}

	private void onAdClicked() {
		if (mAd == null) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		// offset from UTC in minutes, including daylight saving, as startImpression computes it
		int timezone = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000);
		sAdsManager.saveClick(mAd.mId, new Date().getTime(), timezone);
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.mUrl)));
	}
}
