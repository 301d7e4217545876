/* Stand-in for the app's server (ServerRequest.sServerUrl), which can't be had here: an HTTP server
 * on 127.0.0.1 that answers get_categories and get_more_apps from stubs/data/apps.json and serves
 * the icons and the sample APK that the file names, under its own address. */
package com.jalvedor.xzlygl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	private static final File DATA_DIR = new File("stubs/data");

	private HttpServer mServer;
	private JSONObject mData;

	public AppServer() throws IOException, JSONException {
		mData = new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, "apps.json").toPath()), "UTF-8"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = null;
				try {
					body = answer(exchange);
				} catch (JSONException e) {
				}
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream os = exchange.getResponseBody();
					os.write(body);
					os.close();
				}
				exchange.close();
			}
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private byte[] answer(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		JSONObject response = new JSONObject();
		if (path.equals("/api/get_categories")) {
			response.put("categories", mData.getJSONArray("categories"));
		} else if (path.equals("/api/get_more_apps")) {
			int start = 0;
			int count = 0;
			for (NameValuePair param : URLEncodedUtils.parse(exchange.getRequestURI(), "UTF-8")) {
				if (param.getName().equals("start")) {
					start = Integer.parseInt(param.getValue());
				} else if (param.getName().equals("count")) {
					count = Integer.parseInt(param.getValue());
				}
			}
			JSONArray apps = mData.getJSONArray("apps");
			JSONArray page = new JSONArray();
			for (int i = start; i < apps.length() && i < start + count; ++i) {
				JSONObject app = new JSONObject(apps.getJSONObject(i).toString());
				app.put("icon", getUrl() + "files/" + app.getString("icon"));
				app.put("download", getUrl() + "files/" + app.getString("download"));
				page.put(app);
			}
			response.put("more_apps", page);
		} else if (path.startsWith("/files/")) {
			File file = new File(DATA_DIR, new File(path).getName());
			return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		} else {
			return null;
		}
		return response.toString().getBytes("UTF-8");
	}
}
