package com.jalvedor.xzlygl;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AnalyticsTest extends AppTestCase {
	@Test
	public void sessionFollowsResumeAndPause() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch();
		// where the analytics SDK keeps its session
		SharedPreferences prefs = controller.get().getSharedPreferences("umeng_general_config", 0);
		AppHost.idleUntil(() -> prefs.getLong("a_start_time", 0) > 0);
		assertTrue(prefs.getLong("a_start_time", 0) > 0);
		controller.pause();
		AppHost.idleUntil(() -> prefs.getLong("a_end_time", 0) > 0);
		assertTrue(prefs.getLong("a_end_time", 0) > 0);
	}
}
