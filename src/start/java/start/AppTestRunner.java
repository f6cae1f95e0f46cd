package start;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the app's HTTP client whole: the login (and other calls) post over
 * HTTPS through DefaultHttpClient (httpclient 4.5 on the class path); the sandbox would take the
 * few org.apache.http classes that android-all also holds from android-all, a mix that fails on
 * the TLS socket factory. Here they all come from the class path. Used by the start program and
 * the tests that sign in.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The prefix covers every org.apache.http subpackage. Without it the sandbox loads
		// android-all's copies of those classes, and HTTPS calls fail on the socket factory.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
