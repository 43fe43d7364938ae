/*
 * Builds URLs and sends blocking HTTP requests with the Apache client, passing data as Jackson
 * ObjectNodes. sendHttpRequest picks the request type from the method string and copies header
 * fields into request headers. It encodes a POST body as a UTF-8 form and a PUT body as JSON text,
 * then parses the reply as a JSON object. Each call makes its own client and shuts its connection
 * manager down afterwards. Any exception is caught and yields an empty ObjectNode, so callers see
 * the same result for a failure as for an empty reply.
 */
package cn.fenretor.funcourse.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	private static final String TAG = "HttpUtils";

	// 访问服务器操作类型（增：POST，删：DELETE，改：PUT，查：GET）
	public static final String METHOD_POST = "POST";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_GET = "GET";

	/**
	 * Milliseconds; getClient applies it only as the connection timeout.
	 */
	public static final int REQUEST_TIME_OUT = 5000;

	/**
	 * Shared builder for the empty nodes handed out by sendHttpRequest and generateObjectNode.
	 */
	private static JsonNodeFactory factory = new JsonNodeFactory(false);

	/**
	 * Send Http Request to Server.
	 * 
	 * @param url
	 * @param header
	 * @param body
	 * @param method
	 * 
	 * @return
	 */
	public static ObjectNode sendHttpRequest(URL url, ObjectNode header, ObjectNode body, String method) {
		// Default result, kept whenever the request throws or the reply has no entity.
		ObjectNode objectNodeResult = factory.objectNode();
		
		HttpClient httpClient = getClient(true);
		try {
			HttpResponse response = null;

			if (method.equals(METHOD_POST)) {
				HttpPost httpPost = new HttpPost(url.toURI());
				addHeaders(httpPost, header);
				if(body != null) {
					DD.d(TAG, "body.toString(): " + body.toString());
					httpPost.setEntity(new UrlEncodedFormEntity(convertJsonToNameValuePairs(body), HTTP.UTF_8));
				}
				response = httpClient.execute(httpPost);
			} else if (method.equals(METHOD_PUT)) {
				HttpPut httpPut = new HttpPut(url.toURI());
				addHeaders(httpPut, header);
				if(body != null) {
					httpPut.setEntity(new StringEntity(body.toString(), HTTP.UTF_8));
				}
				response = httpClient.execute(httpPut);
			} else if (method.equals(METHOD_GET)) {
				HttpGet httpGet = new HttpGet(url.toURI());
				addHeaders(httpGet, header);
				response = httpClient.execute(httpGet);
			} else if (method.equals(METHOD_DELETE)) {
				HttpDelete httpDelete = new HttpDelete(url.toURI());
				addHeaders(httpDelete, header);
				response = httpClient.execute(httpDelete);
			}

			// A method string matching none of the four constants leaves response null, so this
			// throws and the catch returns the empty node.
			HttpEntity entity = response.getEntity();

			String responseContent = null;

			if (entity != null) {
				responseContent = EntityUtils.toString(entity, HTTP.UTF_8);
				DD.d(TAG, "HttpClientUtils -> responseContent: "	+ responseContent);
				entity.consumeContent();
				
				ObjectMapper mapper = new ObjectMapper();
				// This local JsonFactory shadows the static JsonNodeFactory field inside this
				// block.
				JsonFactory factory = mapper.getJsonFactory();
				// A reply whose top level is a JSON array or scalar fails the ObjectNode cast
				// below and ends in the catch, giving the empty node.
				JsonParser jp = factory.createJsonParser(responseContent);
				// An empty body has no tree (null); the empty object then stays the result.
				ObjectNode tree = (ObjectNode) mapper.readTree(jp);
				if (tree != null) {
					objectNodeResult = tree;
				}
				
				DD.d(TAG, "resObjectNode: " + objectNodeResult);
			}

		} catch (Exception e) {
			DD.d(TAG, "exception:" + e.getMessage());
			e.printStackTrace();
		} finally {
			DD.d(TAG, "finally");
			// Runs on success and failure alike, releasing the connections of this per-call
			// client.
			httpClient.getConnectionManager().shutdown();
		}

		return objectNodeResult;
	}

	/**
	 * convert ObjectNode type param "node" to List<NameValuePair>
	 * of BasicNameValuePair.
	 */
	private static List<NameValuePair> convertJsonToNameValuePairs(ObjectNode node) {
		// Returns null for a null node; otherwise each field becomes one form pair, in the node's
		// field order.
		List<NameValuePair> list = null;
		if (node != null) {
			list = new ArrayList<NameValuePair>();
			Iterator<String> nodes = node.fieldNames();
			String key = null;
			String value = null;
			while (nodes.hasNext()) {
				key = nodes.next();
				// textValue gives null for non-text fields such as numbers, so those pairs carry a
				// null value.
				value = node.path(key).textValue();
				DD.d(TAG, "convertJsonToNameValuePairs() -> key: " + key + ", value: " + value);
				list.add(new BasicNameValuePair(key, value));
			}
		}
		return list;
	}
	
	/**
	 * A null request or a null header node adds nothing.
	 */
	private static void addHeaders(HttpRequestBase httpRequest, ObjectNode header) {
		if(httpRequest == null) {
			return;
		}
		if(header == null) {
			return;
		}
		Iterator<String> nodes = header.fieldNames();
		String key = null;
		String value = null;
		while(nodes.hasNext()) {
			key = nodes.next();
			value = header.path(key).textValue();
			httpRequest.addHeader(key, value);
		}
	}

	public static HttpClient getClient(boolean isSSL) {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIME_OUT);
		return httpClient;
	}
	
	/**
	 * generate an ObjectNode object
	 * 
	 * @return ObjectNode
	 */
	public static ObjectNode generateObjectNode() {
		return factory.objectNode();
	}
	
	public static URL generateUrl(String schema, String host, int port, String path) {
		URL url = null;
		try {
			// Round-trips through URI so the parts are checked; returns null when either step
			// throws.
			url = new URL(new URL(schema, host, port, path).toURI().toString());
			DD.d(TAG, "generateUrlWithParams() -> url: " + url.toURI());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public static URL generateUrlWithParams(String schema, String host, int port, String path, ObjectNode params) {
		// Example: params {a:"1", b:"2"} build "&a=1&b=2", and the replace below swaps the leading
		// "&" for "?" to give "?a=1&b=2".
		StringBuilder sbParams = new StringBuilder();
		Iterator<String> nodes = params.fieldNames();
		String key = null;
		String value = null;
		while(nodes.hasNext()) {
			key = nodes.next();
			value = params.path(key).textValue();
			sbParams.append("&" + key + "=" + value);
		}
		// With no params the builder is empty, so this only inserts "?" and the URL ends with a
		// bare "?".
		sbParams.replace(0, 1, "?");
		URL url = null;
		try {
			 url = new URL(new URL(schema, host, port, path).toURI() + sbParams.toString());
			 DD.d(TAG, "generateUrlWithParams() -> url: " + url.toURI());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Null if building the URL or converting it to a URI failed.
		return url;
	}

}
