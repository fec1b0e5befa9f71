// Stands in for the phone's legacy Apache HTTP library: the app's org.apache.http classes all come from
// httpclient 4.5.14, not partly from the few that android-all keeps (its SSLSocketFactory fits no 4.5 scheme).
package phone;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric's runner, with org.apache.http loaded from the test class path (httpclient before android-all in pom.xml). */
public class PhoneRunner extends RobolectricTestRunner {
	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
