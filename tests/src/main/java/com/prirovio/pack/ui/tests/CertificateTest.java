package com.prirovio.pack.ui.tests;

import static com.prirovio.pack.ui.tests.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.prirovio.pack.ui.tests.TestSupport.Watch;
import com.prirovio.pack.ui.wizard.MakePackageDialog;

/** OK in the packaging dialog with own certificates, made here with keytool. */
public class CertificateTest {

	private static File dir;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		signIn();
		ErrorDialog.AUTOMATED_MODE = false;
		dir = Files.createTempDirectory("certs").toFile();
		p12("good", "365", null);
		p12("other", "365", null);
		p12("expired", "1", "-2d");
		p12("future", "365", "+1y");
		keytool("-genkeypair", "-alias", "app", "-keyalg", "RSA", "-dname", "CN=jks", "-storetype", "JKS", "-keystore",
				new File(dir, "android.jks").getPath(), "-storepass", "store123", "-keypass", "key12345");
		FileUtils.writeStringToFile(new File(dir, "plain.txt"), "not a certificate", StandardCharsets.UTF_8);
	}

	private static String keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/** A PKCS12 file with password "secret" holding key and certificate "app". */
	private static void p12(String name, String days, String start) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-genkeypair", "-alias", "app", "-keyalg", "RSA", "-dname",
				"CN=" + name, "-storetype", "PKCS12", "-keystore", new File(dir, name + ".p12").getPath(), "-storepass",
				"secret", "-validity", days));
		if (start != null) {
			args.addAll(Arrays.asList("-startdate", start));
		}
		keytool(args.toArray(new String[0]));
	}

	/** A signed-profile-like file: binary around the plist with the identifier, push and the p12's certificate. */
	private static String profile(String identifier, boolean push, String p12) throws Exception {
		String pem = keytool("-exportcert", "-rfc", "-alias", "app", "-keystore", new File(dir, p12 + ".p12").getPath(),
				"-storepass", "secret");
		String data = pem.replaceAll("-----[A-Z ]+-----", "").trim();
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>AppIDName</key><string>x</string>"
				+ "<key>DeveloperCertificates</key><array><data>" + data + "</data></array><key>Entitlements</key><dict>"
				+ "<key>application-identifier</key><string>TEAM123." + identifier + "</string>"
				+ (push ? "<key>aps-environment</key><string>production</string>" : "") + "</dict></dict></plist>";
		File file = File.createTempFile("profile", ".mobileprovision", dir);
		FileUtils.writeByteArrayToFile(file, ("0\u0082\u0010signed" + plist + "\u0000\u00a0tail").getBytes(StandardCharsets.ISO_8859_1));
		return file.getPath();
	}

	private static String path(String name) {
		return new File(dir, name).getPath();
	}

	private static void set(Shell shell, String field, String value) {
		text(shell, field).setText("");
		text(shell, field).setText(value);
	}

	/** Presses OK; returns what the certificate error dialog listed, or null when none showed. */
	private static String ok(MakePackageDialog dialog) {
		Watch errors = answer("开发者证书信息有误", IDialogConstants.OK_LABEL);
		press(button(dialog.getShell(), "打包"));
		return errors.stop();
	}

	private static String apple(MakePackageDialog dialog, String appid, String password, String profile, String p12) {
		Shell shell = dialog.getShell();
		set(shell, "apple.appid", appid);
		set(shell, "apple.password", password);
		set(shell, "apple.mobileprovision", profile);
		set(shell, "apple.p12", p12);
		return ok(dialog);
	}

	@Test
	public void appleCertificateFaults() throws Exception {
		IProject project = project("apple", "manifest.json", manifest("HBCERT1", "\"permissions\":{\"Push\":{}},"));
		MakePackageDialog dialog = openDialog(project);
		select(button(dialog.getShell(), "iOS："), true);
		String profile = profile("com.example.demo", true, "good");
		String good = path("good.p12");
		assertTrue(apple(dialog, "com.example.demo", "wrong", profile, good).contains("iOS 私钥密码不正确"));
		assertTrue(apple(dialog, "com.example.demo", "secret", profile, path("plain.txt")).contains("iOS 私钥证书不是有效的p12文件"));
		assertTrue(apple(dialog, "com.example.demo", "secret", path("plain.txt"), good).contains("iOS profile文件不是有效的mobileprovision文件"));
		assertTrue(apple(dialog, "com.example.other", "secret", profile, good).contains("iOS appID与profile文件不匹配"));
		String noPush = apple(dialog, "com.example.demo", "secret", profile("com.example.demo", false, "good"), good);
		assertTrue(noPush.contains("iOS profile文件不支持推通知功能") && noPush.contains("<a>iOS profile文件不支持推通知功能解决方法</a>"));
		assertTrue(apple(dialog, "com.example.demo", "secret", profile("com.example.*", true, "other"), good).contains("iOS profile文件与私钥证书文件不匹配"));
		assertTrue(apple(dialog, "com.example.demo", "secret", profile("*", true, "expired"), path("expired.p12")).contains("iOS 证书文件已过期"));
		assertTrue(apple(dialog, "com.example.demo", "secret", profile("*", true, "future"), path("future.p12")).contains("iOS 证书文件尚未生效"));
		assertEquals("iOS开发者证书信息有误，请重新填写相关信息", dialog.getErrorMessage());
		dialog.close();
	}

	private static String android(MakePackageDialog dialog, String alias, String password, String keystore) {
		Shell shell = dialog.getShell();
		set(shell, "google.aliasname", alias);
		set(shell, "google.password", password);
		set(shell, "google.keystore", keystore);
		return ok(dialog);
	}

	@Test
	public void androidCertificateFaults() throws Exception {
		MakePackageDialog dialog = openDialog(project("android", "manifest.json", manifest("HBCERT2", "")));
		Shell shell = dialog.getShell();
		select(button(shell, "Android："), true);
		select(button(shell, "使用自有证书"), true);
		find(shell, TabFolder.class).get(0).setSelection(0);
		assertTrue(android(dialog, "nope", "secret", path("good.p12")).contains("Android 证书别名不正确"));
		assertEquals("the tab of the platform at fault", 1, find(shell, TabFolder.class).get(0).getSelectionIndex());
		assertTrue(android(dialog, "app", "wrong", path("good.p12")).contains("Android 私钥密码不正确"));
		assertTrue(android(dialog, "app", "store123", path("android.jks")).contains("Android 证书密码不正确"));
		assertTrue(android(dialog, "app", "secret", path("plain.txt")).contains("Android 证书文件不是有效的keystore文件"));
		dialog.close();
	}

	@Test
	public void goodCertificatesGoOnToSubmission() throws Exception {
		IProject project = project("good", "manifest.json", manifest("HBCERT3", "\"permissions\":{\"Push\":{}},"),
				"index.html", "<html></html>");
		MakePackageDialog dialog = openDialog(project);
		Shell shell = dialog.getShell();
		select(button(shell, "iOS："), true);
		select(button(shell, "Android："), true);
		select(button(shell, "使用自有证书"), true);
		set(shell, "google.packagename", "com.example.demo");
		set(shell, "google.aliasname", "app");
		set(shell, "google.password", "secret");
		set(shell, "google.keystore", path("good.p12"));
		Watch permissions = answer("可能缺少必要的android权限", "确认没有缺少权限，继续打包");
		Watch submitted = answer("已成功提交云端", IDialogConstants.CANCEL_LABEL);
		assertNull(apple(dialog, "com.example.demo", "secret", profile("com.example.*", true, "good"), path("good.p12")));
		waitFor("submitted", () -> submitted.get() != null);
		assertNotNull("the Push module needs permissions", permissions.stop());
		submitted.stop();
	}

	@Test
	public void appStorePromptsCanStopPackaging() throws Exception {
		IProject project = project("prompt", "manifest.json", manifest("HBCERT4", ""), "index.html", "<html></html>",
				"www.app/readme.txt", "x");
		MakePackageDialog dialog = openDialog(project);
		select(button(dialog.getShell(), "iOS："), true);
		Watch twoParts = answer("AppID必须至少以.分隔为三段内容", "修改AppID");
		assertNull(apple(dialog, "example.demo", "secret", profile("*", true, "good"), path("good.p12")));
		assertNotNull(twoParts.stop());
		Watch appFolder = answer("检测到项目下存在.app结尾的目录", IDialogConstants.CANCEL_LABEL);
		assertNull(apple(dialog, "com.example.demo", "secret", profile("*", true, "good"), path("good.p12")));
		assertTrue(appFolder.stop().contains("目录路径：  www.app"));
		assertNotNull("stays open", dialog.getShell());
		dialog.close();
	}
}
