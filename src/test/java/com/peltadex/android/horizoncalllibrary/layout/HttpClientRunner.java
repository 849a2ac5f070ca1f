package com.peltadex.android.horizoncalllibrary.layout;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests whose app code makes HTTP requests with Apache's DefaultHttpClient
 * (the app builds against httpclient 4.5). android-all still carries a few old org.apache.http
 * classes (e.g. conn.ssl.SSLSocketFactory) that the sandbox would otherwise take first, mixing two
 * versions of one library; here the whole package comes from httpclient 4.5.
 */
public class HttpClientRunner extends RobolectricTestRunner
{
	public HttpClientRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// Robolectric keys its sandboxes without the package list; naming one class too gives these
		// tests their own sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
