package com.zalvotec.utils;

import com.solvelin.appsupport.helper.IS;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * An HTTP GET signed by an OAuth consumer; keeps the response body.
 */
public class StHttpRequest {
	private OAuthConsumer consumer;
	private String responseBody;

	public void setOAuthConsumer(OAuthConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Sends the signed GET and reads the body, also the error body of a failed request.
	 * @return the HTTP status code
	 * @throws OAuthCommunicationException declared as for any request of an OAuth consumer; a plain
	 * signed GET reports its failures as IOException
	 */
	public int sendGetRequest(String url) throws IOException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			consumer.sign(connection);
			int responseCode = connection.getResponseCode();
			InputStream is = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
			responseBody = is != null ? IS.getStringFromStream(is) : "";
			return responseCode;
		} finally {
			connection.disconnect();
		}
	}

	public String getResponseBody() {
		return responseBody;
	}
}
