// Stand-in for an outside analytics service that can't be had here: it does nothing.
package com.umeng.analytics;

import android.content.Context;

public class API {
	public static void umeng(Context context) {}
}
