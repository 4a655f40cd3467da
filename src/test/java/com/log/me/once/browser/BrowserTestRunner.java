package com.log.me.once.browser;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Apache HttpClient whole: android-all holds a few of Android's own
 * org.apache.http classes (its SSLSocketFactory among them), which would otherwise stand in for
 * httpclient 4.5's and break its HTTPS connections (Extension.ajax).
 */
public class BrowserTestRunner extends RobolectricTestRunner {
    public BrowserTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // named as well: a sandbox is shared by configurations whose named classes are equal
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
