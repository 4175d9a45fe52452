package com.zennorel.tagger.client;

import android.util.Base64;

import com.zennorel.tagger.Decryptor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds signed request URLs for the product advertising API. The query is sorted by name and
 * carries the access key id and a timestamp; the signature is an HMAC-SHA256 over the method,
 * host, path and query. The secret key is kept encrypted and decrypted only while signing.
 * The server, the access key id, the encrypted secret and its seed are settings: the system
 * properties tagger.amazon.url, tagger.amazon.accessKeyId, tagger.amazon.secret and
 * tagger.amazon.seed, or these static fields.
 */
public final class RequestSigner {

	public static String endpoint = System.getProperty("tagger.amazon.url", "http://webservices.amazon.com");
	public static String accessKeyId = System.getProperty("tagger.amazon.accessKeyId", "");
	public static String encryptedSecret = System.getProperty("tagger.amazon.secret", "");
	public static String seed = System.getProperty("tagger.amazon.seed", "");

	private static final String PATH = "/onca/xml";

	public String sign(Map<String, String> params) throws MalformedURLException, UnsupportedEncodingException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		Map<String, String> sorted = new TreeMap<String, String>(params);
		sorted.put("AWSAccessKeyId", accessKeyId);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		sorted.put("Timestamp", format.format(new Date()));

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}

		String host = new URL(endpoint).getAuthority().toLowerCase();
		String toSign = "GET\n" + host + "\n" + PATH + "\n" + query;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Decryptor.decrypt(seed, encryptedSecret).getBytes("UTF-8"), "HmacSHA256"));
		String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes("UTF-8")), Base64.NO_WRAP);
		return endpoint + PATH + "?" + query + "&Signature=" + encode(signature);
	}

	// RFC 3986 encoding, as the signature needs it
	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
