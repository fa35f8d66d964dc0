// Part of the stand-in for the pull-to-refresh library (the copy the code was written against is
// not served; see PullToRefreshBase). The header or footer line that shows the current label.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class LoadingLayout extends TextView {

	public String mPullLabel = "";
	public String mReleaseLabel = "";
	public String mRefreshingLabel = "";

	public LoadingLayout(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setPadding(0, 20, 0, 20);
		setVisibility(GONE);
	}
}
