package com.peltadex.android.horizoncalllibrary.layout;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * WebView pages do not load under Robolectric. This shadow keeps the last page the app asked a
 * WebView to load (with its headers) so that a test can play the page's part: fetch that address
 * from the stand-in server and hand the reply, wrapped as a WebView renders plain text, to the
 * app's "HTMLOUT" JavaScript interface, as the page's script would.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView
{
	private static WebView lastWebView;
	private static String lastUrl;
	private static Map<String, String> lastHeaders;

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers)
	{
		super.loadUrl(url, headers);
		lastWebView = webView;
		lastUrl = url;
		lastHeaders = headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
	}

	public static String LastUrl()
	{
		return lastUrl;
	}

	/** Fetches the last requested page from the server and passes its text to the app. */
	public static void PlayPage() throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(lastUrl).openConnection();
		for (Map.Entry<String, String> header : lastHeaders.entrySet())
			connection.setRequestProperty(header.getKey(), header.getValue());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			in.transferTo(body);
		}
		Render(body.toString(StandardCharsets.UTF_8.name()));
	}

	/** Passes text to the app as the WebView's script does with a plain-text page. */
	public static void Render(String text) throws Exception
	{
		Object listener = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(lastWebView)).getJavascriptInterface("HTMLOUT");
		Method processHtml = listener.getClass().getMethod("processHTML", String.class);
		processHtml.setAccessible(true);
		processHtml.invoke(listener, "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">" + text + "</pre></body></html>");
	}
}
