/*
 * Runs the JUnit UI tests inside the real workbench. start creates the IDE application from its
 * extension, installs this object as the test harness and hands over to the IDE until the
 * workbench closes. Once the window is up, the workbench calls runTests, which runs the selected
 * classes on the UI thread, stores the failure count, saves the workspace and ends testing. The
 * failures field is set only inside runTest, so if it is still -1, start returns 99.
 */
package com.prirovio.pack.ui.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the real IDE application (org.eclipse.ui.ide.workbench) with a test harness; once the
 * workbench window is up, the tests run with JUnit on the UI thread, then the workbench closes.
 * The exit code is the number of failed tests. Test classes: -Dpack.tests.classes=a.B,c.D
 * (default: all).
 */
public class UiTestApplication implements IApplication, ITestHarness {
	private static final String IDE_APP = "org.eclipse.ui.ide.workbench";
	/**
	 * The test classes run, in this order, when pack.tests.classes is not set.
	 */
	private static final Class<?>[] ALL = { PluginTest.class, SignInTest.class, MakePackageDialogTest.class,
			CertificateTest.class, SubmitTest.class, PackStatusTest.class, PackageWizardTest.class,
			CoreRulesTest.class };

	private TestableObject testable;
	private volatile int failures = -1; // -1 = tests never ran

	@Override
	public Object start(IApplicationContext context) throws Exception {
		IApplication ide = createApplication(IDE_APP);
		testable = PlatformUI.getTestableObject();
		// The harness has to be set before ide.start, because that call blocks until the workbench
		// closes.
		testable.setTestHarness(this);
		Object ideResult = ide.start(context);
		System.out.println("[uitest] workbench returned " + ideResult + ", failures=" + failures);
		// With 0 failures this returns EXIT_OK, with 3 it returns 3, and if the tests never ran it
		// returns 99.
		return failures == 0 ? IApplication.EXIT_OK : Integer.valueOf(failures < 0 ? 99 : failures);
	}

	@Override
	public void stop() {
		// nothing: the workbench is closed by testingFinished()
	}

	@Override
	public void runTests() {
		testable.testingStarting();
		// The runnable runs on the UI thread, which the test helpers need for
		// Display.getCurrent().
		testable.runTest(() -> {
			Result result = JUnitCore.runClasses(testClasses());
			for (Failure f : result.getFailures()) {
				System.out.println("[uitest] FAILED " + f.getTestHeader() + ": " + f.getMessage());
				System.out.println(f.getTrace());
			}
			int failed = result.getFailureCount();
			System.out.println("[uitest] tests run: " + result.getRunCount() + " in " + result.getRunTime() + " ms");
			System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
			failures = failed;
		});
		try {
			// Waits for the auto-refresh and auto-build jobs before saving. A failed save is only
			// printed and does not change the exit code.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, null);
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (Exception e) {
			System.out.println("[uitest] workspace save failed: " + e);
		}
		// Closes the workbench, which makes ide.start in start() return.
		testable.testingFinished();
	}

	private static Class<?>[] testClasses() {
		String names = System.getProperty("pack.tests.classes");
		if (names == null) {
			return ALL;
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String n : names.split(",")) {
			try {
				// A name with no dot is resolved in this package; for example, " SubmitTest"
				// becomes com.prirovio.pack.ui.tests.SubmitTest. A name with a dot is only
				// trimmed.
				classes.add(Class.forName(n.contains(".") ? n.trim() : UiTestApplication.class.getPackageName() + '.' + n.trim()));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("test class not found: " + n, e);
			}
		}
		return classes.toArray(new Class<?>[0]);
	}

	private static IApplication createApplication(String id) throws Exception {
		IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, id);
		// Takes the first configuration element's first "run" child and creates an instance of the
		// class named in its "class" attribute.
		IConfigurationElement run = ext.getConfigurationElements()[0].getChildren("run")[0];
		return (IApplication) run.createExecutableExtension("class");
	}
}
