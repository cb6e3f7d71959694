/*
 * Checks the rules beneath the packaging jobs by calling the core classes directly, with no dialog
 * open. Tests build ManifastConfiguration objects from JSON with Gson, or create workspace
 * projects with the shared project helper. They then assert on verification results, on manifest
 * text rewritten inside a jface Document, on project status messages, and on the codes and
 * statuses that packaging and status calls return. The last test depends on call order: a package
 * is submitted before its status is read, resumed, downloaded and cancelled.
 */
package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.core.httpclient.ResponseObj;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.model.Plus;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification.VerificationPlatform;
import com.prirovio.core.project.HMobileProject;
import com.prirovio.core.project.MKeyConvertor;
import com.prirovio.core.utils.ProjectUtils;
import com.prirovio.core.utils.ReflectUtils;
import com.prirovio.editor.ui.editors.AppConfigEditor;
import com.prirovio.pack.core.MakePackage;
import com.prirovio.pack.core.PackPlatform;
import com.prirovio.pack.core.download.DownloadDataManager;
import com.prirovio.pack.core.download.DownloadStatus;
import com.prirovio.pack.core.viewpack.PackageStatus;
import com.prirovio.pack.core.viewpack.ViewPackStatusManager;

/** The rules under the jobs: configuration checks, manifest writes and the service's refusals. */
public class CoreRulesTest {

	/**
	 * JUnit runs this before every test in the class, so each test starts only after signIn has
	 * returned.
	 */
	@Before
	public void setUp() throws Exception {
		signIn();
	}

	/**
	 * A new Gson is built per call. Fields the JSON omits keep whatever a freshly built
	 * configuration holds, so "{}" gives the emptiest configuration these tests use.
	 */
	private static ManifastConfiguration config(String json) {
		return new Gson().fromJson(json, ManifastConfiguration.class);
	}

	@Test
	public void verificationNamesWhatPackagingLacks() throws Exception {
		ManifastConfiguration empty = config("{}");
		// With every field absent and both platforms checked, verify reports four keys: app id,
		// name, version and the Apple device list. Comparing the key sets as lists makes their
		// order part of the assertion.
		assertEquals(Arrays.asList("manifest.appid", "manifest.name", "manifest.version", "manifest.plus.distribute.apple.devices"),
				Arrays.asList(ManifastConfigurationVerification.verify(empty, null, VerificationPlatform.ALL, true, true).keySet().toArray()));
		// Supplying appid and name and checking only Android leaves just the version key, so the
		// Apple devices key is not reported for that platform.
		assertEquals("Android needs no devices", Collections.singleton("manifest.version"), ManifastConfigurationVerification
				.verify(config("{\"appid\":\"A\",\"name\":\"N\"}"), null, VerificationPlatform.ANDROID, true, true).keySet());

		// Declares Camera plus an unrecognised permission, and lists the Android camera
		// uses-permission by hand; the triple-escaped quotes put that XML line inside a JSON
		// string.
		ManifastConfiguration camera = config("{\"permissions\":{\"Camera\":{},\"Unknown\":{}},\"plus\":{\"distribute\":{\"google\":"
				+ "{\"permissions\":[\"<uses-permission android:name=\\\"android.permission.CAMERA\\\"/>\"]}}}}");
		// For Android the only entry is the camera uses-feature line: the Unknown permission is
		// not reported, and the uses-permission already listed is not asked for again.
		assertEquals(Collections.singleton("<uses-feature android:name=\"android.hardware.camera\"/>"),
				ManifastConfigurationVerification.verifyPermission(camera, null, VerificationPlatform.ANDROID).keySet());
		assertTrue(ManifastConfigurationVerification.verifyPermission(camera, null, VerificationPlatform.IOS).isEmpty());

		// Creates a project holding the file certs/a.p12 with content "x".
		IProject project = project("files", "certs/a.p12", "x");
		File file = project.getLocation().append("certs/a.p12").toFile();
		// getFileExists resolves a project-relative path and an absolute path to the same File. A
		// folder ("certs") and a blank path both give null.
		assertEquals(file, ManifastConfigurationVerification.getFileExists(project, "certs/a.p12"));
		assertEquals(file, ManifastConfigurationVerification.getFileExists(project, file.getAbsolutePath()));
		assertNull(ManifastConfigurationVerification.getFileExists(project, "certs"));
		assertNull(ManifastConfigurationVerification.getFileExists(project, " "));
	}

	@Test
	public void manifestWritesFollowTheirPaths() throws Exception {
		ManifastConfiguration config = config("{\"name\":\"N\"}");
		@SuppressWarnings("unchecked")
		Set<String> permissions = (Set<String>) ReflectUtils.newInstanceField(config, "plus.distribute.google.permissions".split("\\."));
		permissions.add("<p/>");
		assertSame(permissions, ReflectUtils.newInstanceField(config, "plus.distribute.google.permissions".split("\\.")));
		// getPlus is non-null here because the walk above created it.
		config.getPlus().setAdid("AD1");

		// The text holds an old adid and a key, keep, that the configuration has no field for.
		Document document = new Document("{\"name\":\"N\",\"plus\":{\"adid\":\"old\",\"keep\":1}}");
		// Only the listed paths are written into the document; reparsing it shows both new values
		// landed.
		AppConfigEditor.changeManifestJson(Set.of("plus.adid", "plus.distribute.google.permissions"), config, document);
		ManifastConfiguration written = config(document.get());
		assertEquals("AD1", written.getPlus().getAdid());
		assertEquals(permissions, written.getPlus().getDistribute().getGoogle().getPermissions());
		// keep survives, so keys that are not listed stay in the text. The "\"keep\": 1" form
		// shows the output is laid out with a space after each colon.
		assertTrue(document.get(), document.get().contains("\"keep\": 1") && document.get().contains("\"<p/>\""));

		// An empty Plus leaves adid null, and writing that path removes the old value, so the
		// reparsed adid is null.
		config.setPlus(new Plus());
		AppConfigEditor.changeManifestJson(Set.of("plus.adid"), config, document);
		assertNull("removed", config(document.get()).getPlus().getAdid());
	}

	@Test
	public void damagedManifestsAreToldApart() throws Exception {
		// The JSON is cut off after its first pair, so it does not parse.
		IProject damaged = project("damaged", "manifest.json", "{\"appid\": \"X\",");
		HMobileProject mobile = MKeyConvertor.convert(damaged);
		// getAppConfigWithError throws on the syntax error. getAppConfig on the same project still
		// returns an object, but with appid unset.
		try {
			mobile.getAppConfigWithError();
			fail("damaged");
		} catch (JsonSyntaxException e) {
			assertNull("lenient", mobile.getAppConfig().getAppid());
		}
		// An unparsable manifest and a missing manifest produce different status messages, and a
		// well-formed one gives an OK status.
		assertEquals("manifest.json不是有效的JSON文件", ProjectUtils.getMKeyProjectStatus(damaged).getMessage());
		assertEquals("项目中缺少manifest.json文件", ProjectUtils.getMKeyProjectStatus(project("bare")).getMessage());
		IProject good = project("fine", "manifest.json", manifest("HBCORE1", ""));
		assertTrue(ProjectUtils.getMKeyProjectStatus(good).isOK());
		// Passing false keeps the project whose manifest does not parse; passing true leaves it
		// out.
		assertTrue(ProjectUtils.getProjectsByNature(ProjectUtils.MKEY_NATURE, false).contains(damaged));
		assertFalse(ProjectUtils.getProjectsByNature(ProjectUtils.MKEY_NATURE, true).contains(damaged));
	}

	@Test
	public void serviceRefusalsAndFailures() throws Exception {
		// An action the service does not know comes back as a connection error carrying HTTP 404,
		// not as an exception.
		ResponseObj missing = HttpClientUtils.getInstance("NoSuchAction").excute();
		assertTrue(missing.isConnectionError());
		assertEquals(404, missing.getHttpErrorCode());

		IProject project = project("rules", "manifest.json", manifest("HBCORE2", ""), "index.html", "<html></html>");
		HMobileProject mobile = MKeyConvertor.convert(project);
		// Google Play packaging with no keystore in the manifest is refused with code 1004. The
		// message starts with the missing manifest key and a bar.
		MakePackage make = new MakePackage(mobile, mobile.getAppConfig(), Arrays.asList(PackPlatform.ANDROID_GOOGLEPLAY), false);
		try {
			make.makePackage(null, new HashMap<String, Boolean>(), false, false, "", null, new NullProgressMonitor());
			fail("own certificate without keystore");
		} catch (CoreException e) {
			assertEquals(1004, e.getStatus().getCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith("manifest.plus.distribute.google.keystore|"));
		}
		// ANDROID_PB submits without a keystore, and the first status row for the app id is then
		// read.
		new MakePackage(mobile, mobile.getAppConfig(), Arrays.asList(PackPlatform.ANDROID_PB), false).makePackage(null,
				new HashMap<String, Boolean>(), false, false, "", null, new NullProgressMonitor());
		PackageStatus queued = ViewPackStatusManager.generateAppPackageStatus("HBCORE2").iterator().next();
		try {
			// Resuming a package that is still queued is refused with code 1005.
			ViewPackStatusManager.sendActive("HBCORE2", queued.getTicket(), "resume");
			fail("a queued package cannot resume");
		} catch (CoreException e) {
			assertEquals(1005, e.getStatus().getCode());
		}
		// Straight after the status query the download reads DOWNLOADING; once the jobs finish it
		// reads FAILED, since nothing has been built yet.
		assertEquals(DownloadStatus.DOWNLOADING, DownloadDataManager.getInstance().getDownloadStatus(queued, project.getName()));
		waitForJobs();
		assertEquals("not built yet", DownloadStatus.FAILED, DownloadDataManager.getInstance().getDownloadStatus(queued, project.getName()));

		// Cancelling with false returns false while a package still waits. Passing true cancels
		// it, and the first row's status becomes USERCANCEL.
		assertFalse("one waits", ViewPackStatusManager.cancelAppPackage("HBCORE2", false));
		assertTrue(ViewPackStatusManager.cancelAppPackage("HBCORE2", true));
		assertEquals("USERCANCEL", ViewPackStatusManager.generateAppPackageStatus("HBCORE2").iterator().next().getStatus());
	}
}
