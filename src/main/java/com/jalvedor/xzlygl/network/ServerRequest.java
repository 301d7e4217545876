package com.jalvedor.xzlygl.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's server for one action; the JSON object it answers goes to the listener on the UI
 * thread, anything else to onError.
 */
public class ServerRequest extends AsyncTask<Void, Void, JSONObject> {
	private final static String TAG = "ServerRequest";

	/** The server's base address; a request goes to this + action. */
	public static String sServerUrl = "http://appstore.studio.example/api/";

	private String mAction;
	private boolean mPost;
	private List<NameValuePair> mParams = new ArrayList<NameValuePair>();
	private OnRequestCompleteListener mListener;

	public interface OnRequestCompleteListener {
		void onRequestComplete(JSONObject response);
		void onError();
	}

	/**
	 * post chooses the method: true posts the params as a form, false sends a GET with them in the
	 * query string.
	 */
	public ServerRequest(String action, boolean post) {
		mAction = action;
		mPost = post;
	}

	public void addParam(String name, String value) {
		mParams.add(new BasicNameValuePair(name, value));
	}

	public void setOnRequestCompleteListener(OnRequestCompleteListener listener) {
		mListener = listener;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		String url = sServerUrl + mAction;
		try {
			HttpUriRequest request;
			if (mPost) {
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
				request = httpPost;
			} else {
				request = new HttpGet(url + "?" + URLEncodedUtils.format(mParams, "UTF-8"));
			}
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.d(TAG, url + ": " + httpResponse.getStatusLine());
				return null;
			}
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
		} catch (IOException e) {
			Log.d(TAG, url + ": " + e);
		} catch (JSONException e) {
			Log.d(TAG, url + ": " + e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			mListener.onRequestComplete(result);
		} else {
			mListener.onError();
		}
	}
}
