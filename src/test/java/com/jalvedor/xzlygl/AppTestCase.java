package com.jalvedor.xzlygl;

import com.jalvedor.xzlygl.network.ServerRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Runs each test against its own app-server stand-in, to which ServerRequest is pointed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	protected AppServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new AppServer();
		ServerRequest.sServerUrl = mServer.getUrl() + "api/";
	}

	@After
	public void stopServer() {
		mServer.stop();
	}
}
