/*
 * Shows traffic counters from the shared TrafficRecorder for two sources, as text and as two
 * proportional bars, plus the app's total traffic as reported by the platform. updateUI reads the
 * recorder, fills the labels and resizes the bars through updateBars. It runs once in onCreate and
 * again on every event of the recorder's updater subject. That subject is observed on the main
 * thread from onResume and disposed in onPause, so no updates arrive while paused.
 */
package com.norvivex.flex.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.BaseActivity;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.utils.TrafficRecorder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class TrafficDetailsActivity extends BaseActivity {
	public static final String TAG = TrafficDetailsActivity.class.getSimpleName();

	/**
	 * Bar heights are in dp: a source's share of the traffic scales up to MAX_BAR_SIZE, and
	 * MIN_HEIGHT is added so an empty bar still shows.
	 */
	public final int MAX_BAR_SIZE = 200;
	public final int MIN_HEIGHT = 4;
	public ImageView greenBarImageView;
	public ImageView redBarImageView;
	public TextView flexUpTextView;
	public TextView flexDownTextView;
	public TextView loneUpTextView;
	public TextView loneDownTextView;
	public TextView totalData;
	public TrafficRecorder trafficRecorder;
	private Disposable updateSubscription;

	public TrafficDetailsActivity()
	{
		trafficRecorder = ServiceManagers.getTrafficRecorder();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateSubscription = ServiceManagers.getTrafficRecorder()
				.getUpdaterSubject()
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(o -> updateUI()).subscribe();
	}

	@Override
	public void onPause() {
		if (updateSubscription != null)
		{
			updateSubscription.dispose();
			updateSubscription = null;
		}
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_details);

		greenBarImageView = findViewById(R.id.greenbar_iv);
		redBarImageView = findViewById(R.id.redbar_iv);
		flexUpTextView = findViewById(R.id.flex_up_tv);
		flexDownTextView = findViewById(R.id.flex_down_tv);
		loneUpTextView = findViewById(R.id.lone_up_tv);
		loneDownTextView = findViewById(R.id.lone_down_tv);
		totalData = findViewById(R.id.totData_tv);
		updateUI();
	}

	private synchronized void updateUI()
	{
		long flexUpBytes = trafficRecorder.getSentBy(TrafficRecorder.SOURCE_FLEX);
		long flexDownBytes = trafficRecorder.getReceivedBy(TrafficRecorder.SOURCE_FLEX);
		long loneUpBytes = trafficRecorder.getSentBy(TrafficRecorder.SOURCE_SERVICE);
		long loneDownBytes = trafficRecorder.getReceivedBy(TrafficRecorder.SOURCE_SERVICE);

		flexUpTextView.setText(trafficRecorder.lengthToString(flexUpBytes));
		flexDownTextView.setText(trafficRecorder.lengthToString(flexDownBytes));
		loneUpTextView.setText(trafficRecorder.lengthToString(loneUpBytes));
		loneDownTextView.setText(trafficRecorder.lengthToString(loneDownBytes));
		updateBars(flexUpBytes + flexDownBytes, loneUpBytes + loneDownBytes);

		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo appInfo;
		// If the package lookup fails, the exception is only printed and uid stays 0, so the
		// counters below are read for uid 0.
		int uid = 0;
		try
		{
			appInfo = pm.getApplicationInfo("com.norvivex.flex", 0);
			uid = appInfo.uid;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Received plus sent bytes for the uid; TrafficStats returns -1 for each when unsupported,
		// so a non-positive total hides the line.
		long totalUsage = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);

		if (totalUsage > 0)
		{
			totalData.setVisibility(View.VISIBLE);
			totalData.setText(getString(R.string.traffic_consumed) + " " + trafficRecorder.lengthToString(totalUsage));
		}
		else
		{
			totalData.setVisibility(View.GONE);
		}
	}

	private void updateBars(long flexSize, long loneSize)
	{
		DisplayMetrics dimensions = getApplication().getResources().getDisplayMetrics();
		int width = dimensions.widthPixels;
		int height = dimensions.heightPixels;
		float orientScale;

		// width / height is integer division: 1920x1080 gives 1, so orientScale is 0.4, while
		// 2400x1080 gives 2 and so 0.8.
		if (width > height)
			orientScale = width / height * 0.4f;
		else
			orientScale = 1f;

		float totalSize;

		int flexHeight;
		int loneHeight;

		if (flexSize + loneSize > 0)
		{
			totalSize = flexSize + loneSize;
			// Example in portrait (scale 1): flexSize 300 and loneSize 100 give 300/400*200+4 =
			// 154 dp and 100/400*200+4 = 54 dp. The float totalSize keeps the division from
			// truncating to zero.
			flexHeight = (int) (flexSize / totalSize * MAX_BAR_SIZE * orientScale + MIN_HEIGHT);
			loneHeight = (int) (loneSize / totalSize * MAX_BAR_SIZE * orientScale + MIN_HEIGHT);
		}
		else
		{
			// With no traffic at all, both bars get the minimum height, and the division by a zero
			// total is never reached.
			flexHeight = MIN_HEIGHT;
			loneHeight = MIN_HEIGHT;
		}

		// Heights are converted to pixels and written into the existing layout params;
		// requestLayout makes the new height take effect.
		greenBarImageView.getLayoutParams().height = (int) convertDpToPixel(flexHeight, getApplicationContext());
		greenBarImageView.requestLayout();
		redBarImageView.getLayoutParams().height = (int) convertDpToPixel(loneHeight, getApplicationContext());
		redBarImageView.requestLayout();
	}

	public float convertDpToPixel(float dp, Context context)
	{
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT is 160 dpi, so 154 dp at 320 dpi becomes 308 px.
		return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
}
