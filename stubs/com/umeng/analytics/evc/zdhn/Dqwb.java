// Stand-in for an outside analytics service that can't be had here: it does nothing.
package com.umeng.analytics.evc.zdhn;

import android.content.Context;

public class Dqwb {
	public static void i(Context context) {}
}
