package com.prirovio.pack.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.prirovio.core.httpclient.HttpClientUtils;
import com.prirovio.core.httpclient.ResponseObj;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.project.HMobileProject;
import com.prirovio.pack.ui.PackUiActivator;

/**
 * Submits a project to the cloud service for packaging on the given platforms: the project's
 * files as a zip, every value of its configuration as a {@code manifest.<path>} field and, for own
 * certificates, the certificate files.
 */
public class MakePackage {

	private final HMobileProject project;
	private final ManifastConfiguration config;
	private final List<PackPlatform> platforms;
	private final boolean debug;

	public MakePackage(HMobileProject project, ManifastConfiguration config, List<PackPlatform> platforms, boolean debug) {
		this.project = project;
		this.config = config;
		this.platforms = platforms;
		this.debug = debug;
	}

	/**
	 * Uploads the project; uploaded runs once the service has taken it. Uses 100 units of the
	 * monitor. Returns without uploading when the monitor is cancelled first.
	 * 
	 * @throws CoreException
	 *             when the upload fails or the service refuses it, with the service's code and
	 *             message (1004: field errors as "manifest.path|message;...")
	 */
	public void makePackage(String adid, HashMap<String, Boolean> ads, boolean exchange, boolean confusion,
			String addDesc, Runnable uploaded, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("正在压缩项目文件..." + addDesc); //$NON-NLS-1$
		HttpClientUtils http = HttpClientUtils.getInstance("PackageAction!submit"); //$NON-NLS-1$
		List<String> names = new ArrayList<String>();
		for (PackPlatform platform : platforms) {
			names.add(platform.name());
		}
		List<String> openAds = new ArrayList<String>();
		for (Map.Entry<String, Boolean> ad : ads.entrySet()) {
			// Only ads switched on are sent; a null value counts as off. For example, {a=true,
			// b=false} sends "a".
			if (Boolean.TRUE.equals(ad.getValue())) {
				openAds.add(ad.getKey());
			}
		}
		// Platforms go by enum name, for example [IOS_PB, ANDROID_PB] becomes "IOS_PB,ANDROID_PB".
		http.addRequestBody("appid", config.getAppid()).addRequestBody("platforms", String.join(",", names)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.addRequestBody("debug", String.valueOf(debug)).addRequestBody("adid", adid) //$NON-NLS-1$ //$NON-NLS-2$
				.addRequestBody("ads", String.join(",", openAds)) //$NON-NLS-1$ //$NON-NLS-2$
				.addRequestBody("exchange", String.valueOf(exchange)) //$NON-NLS-1$
				.addRequestBody("confusion", String.valueOf(confusion)); //$NON-NLS-1$
		// Every configuration value becomes its own field, for example "manifest.plus.adid".
		addFields(http, "manifest", new Gson().toJsonTree(config)); //$NON-NLS-1$
		try {
			// The zip is built in memory and then Base64 encoded, so the whole project is held in
			// memory more than once.
			http.addRequestBody("file", Base64.getEncoder().encodeToString(zipProject())); //$NON-NLS-1$
			// Certificate files are read only for the own-certificate platforms; a null path sends
			// no field.
			if (platforms.contains(PackPlatform.IOS_APPSTORE)) {
				addFile(http, "file.apple.p12", config.getPlus().getDistribute().getApple().getP12()); //$NON-NLS-1$
				addFile(http, "file.apple.mobileprovision", config.getPlus().getDistribute().getApple().getMobileprovision()); //$NON-NLS-1$
			}
			if (platforms.contains(PackPlatform.ANDROID_GOOGLEPLAY)) {
				addFile(http, "file.google.keystore", config.getPlus().getDistribute().getGoogle().getKeystore()); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PackUiActivator.PLUGIN_ID, "读取项目文件失败：" + e.getMessage(), e)); //$NON-NLS-1$
		}
		// 30 units after preparing, 60 after the upload and 10 after uploaded: 100 in total.
		monitor.worked(30);
		// Cancellation is checked only here; once the upload starts, it runs to the end.
		if (monitor.isCanceled()) {
			return;
		}
		monitor.subTask("正在上传项目到云端..." + addDesc); //$NON-NLS-1$
		ResponseObj response = http.excute();
		monitor.worked(60);
		if (!response.isOk()) {
			// On a connection error the message is fixed, but the code still comes from the
			// response.
			String message = response.isConnectionError() ? "连接云端服务器失败，请稍后再试" : response.getRspdesc(); //$NON-NLS-1$
			throw new CoreException(new Status(IStatus.ERROR, PackUiActivator.PLUGIN_ID, response.getRspcode(), message, null));
		}
		// Runs only after the service has accepted the upload.
		if (uploaded != null) {
			uploaded.run();
		}
		monitor.worked(10);
	}

	/** One field per value of the JSON tree, named by its path; an array goes as its JSON text. */
	private static void addFields(HttpClientUtils http, String path, JsonElement element) {
		// For example {"plus":{"adid":"x"}} under "manifest" gives the field manifest.plus.adid=x.
		// A JSON null matches no branch and sends nothing.
		if (element.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				addFields(http, path + '.' + entry.getKey(), entry.getValue());
			}
		} else if (element.isJsonPrimitive()) {
			// Numbers and booleans go as their text, for example true as "true".
			http.addRequestBody(path, element.getAsString());
		} else if (element.isJsonArray()) {
			// For example ["a","b"] is sent as the text ["a","b"].
			http.addRequestBody(path, element.toString());
		}
	}

	private static void addFile(HttpClientUtils http, String name, String path) throws IOException {
		// A null path sends no field, and no file is read.
		if (path != null) {
			http.addRequestBody(name, Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath())));
		}
	}

	/** The project's files, without hidden ones and the packages in unpackage/. */
	private byte[] zipProject() throws IOException {
		Path root = project.getProject().getLocation().toFile().toPath();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names use '/' on every OS, as zip entries require.
				String name = root.relativize(file).toString().replace(File.separatorChar, '/');
				// Skips unpackage/, which holds downloaded packages, and any name starting with a
				// dot at any depth, for example ".git/x" or "a/.b/c".
				if (name.startsWith("unpackage/") || name.startsWith(".") || name.contains("/.")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					continue;
				}
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		// Read only after the try block has closed the zip stream, which writes the archive's
		// central directory.
		return bytes.toByteArray();
	}
}
