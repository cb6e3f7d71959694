package com.prirovio.core.mobile.verification;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;

import com.aptana.core.util.StringUtil;
import com.prirovio.core.mobile.model.ManifastConfiguration;

/** Checks a configuration for what cloud packaging needs. */
public final class ManifastConfigurationVerification {

	/**
	 * ALL runs both platforms' checks. IOS skips the Android permission check, and ANDROID skips
	 * the iOS devices check.
	 */
	public enum VerificationPlatform {
		ALL, IOS, ANDROID
	}

	/** The Android permission entries each module needs. */
	private static final Map<String, String[]> MODULE_PERMISSIONS = new LinkedHashMap<String, String[]>();

	static {
		// A module missing from this table needs no entries. The strings must match the manifest's
		// entries character for character, because they are compared as whole strings.
		MODULE_PERMISSIONS.put("Camera", new String[] { permission("CAMERA"), //$NON-NLS-1$ //$NON-NLS-2$
				"<uses-feature android:name=\"android.hardware.camera\"/>" }); //$NON-NLS-1$
		MODULE_PERMISSIONS.put("Geolocation", new String[] { permission("ACCESS_COARSE_LOCATION"), //$NON-NLS-1$ //$NON-NLS-2$
				permission("ACCESS_FINE_LOCATION") }); //$NON-NLS-1$
		MODULE_PERMISSIONS.put("Audio", new String[] { permission("RECORD_AUDIO"), //$NON-NLS-1$ //$NON-NLS-2$
				permission("MODIFY_AUDIO_SETTINGS") }); //$NON-NLS-1$
		MODULE_PERMISSIONS.put("Contacts", new String[] { permission("READ_CONTACTS"), permission("WRITE_CONTACTS") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MODULE_PERMISSIONS.put("Push", new String[] { permission("WAKE_LOCK"), permission("VIBRATE") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private ManifastConfigurationVerification() {
	}

	private static String permission(String name) {
		// For example, "CAMERA" gives <uses-permission android:name="android.permission.CAMERA"/>.
		return "<uses-permission android:name=\"android.permission." + name + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The settings that packaging for the platform needs and the configuration lacks, as
	 * "manifest.&lt;path&gt;" to message; empty when nothing is missing.
	 * 
	 * @param requireAppid
	 *            whether the app's cloud id must be set
	 * @param requireDevices
	 *            whether an iOS package must name its devices
	 */
	public static Map<String, String> verify(ManifastConfiguration config, IProject project,
			VerificationPlatform platform, boolean requireAppid, boolean requireDevices) {
		// A linked map keeps the errors in check order: appid, name, version, then devices.
		Map<String, String> errors = new LinkedHashMap<String, String>();
		if (requireAppid && StringUtil.isBlank(config.getAppid())) {
			errors.put("manifest.appid", "缺少应用标识(appid)"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (StringUtil.isBlank(config.getAppName())) {
			errors.put("manifest.name", "应用名称不能为空"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (StringUtil.isBlank(config.getVersion())) {
			errors.put("manifest.version", "应用版本号不能为空"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// IOS and ALL both require devices. A null at any level from plus down to devices counts
		// as not chosen.
		if (requireDevices && platform != VerificationPlatform.ANDROID
				&& (config.getPlus() == null || config.getPlus().getDistribute() == null
						|| config.getPlus().getDistribute().getApple() == null
						|| StringUtil.isBlank(config.getPlus().getDistribute().getApple().getDevices()))) {
			errors.put("manifest.plus.distribute.apple.devices", "请选择支持的iOS设备"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return errors;
	}

	/**
	 * The Android permission entries that the configuration's modules need and
	 * plus.distribute.google.permissions lacks, each with the module that needs it.
	 */
	public static Map<String, String> verifyPermission(ManifastConfiguration config, IProject project,
			VerificationPlatform platform) {
		Map<String, String> missing = new LinkedHashMap<String, String>();
		// An iOS package needs no Android entries, and a manifest without a permissions section
		// has no modules to check.
		if (platform == VerificationPlatform.IOS || config.getPermissions() == null) {
			return missing;
		}
		Set<String> granted = Collections.emptySet();
		if (config.getPlus() != null && config.getPlus().getDistribute() != null
				&& config.getPlus().getDistribute().getGoogle() != null
				&& config.getPlus().getDistribute().getGoogle().getPermissions() != null) {
			granted = config.getPlus().getDistribute().getGoogle().getPermissions();
		}
		for (String module : config.getPermissions().keySet()) {
			// Modules the table does not know, such as custom ones, add nothing.
			for (String needed : MODULE_PERMISSIONS.getOrDefault(module, new String[0])) {
				if (!granted.contains(needed)) {
					// Keyed by entry, so an entry needed by two modules would keep only the last
					// module's message.
					missing.put(needed, module + "模块需要此权限"); //$NON-NLS-1$
				}
			}
		}
		return missing;
	}

	/** The file at the path, absolute or relative to the project; null when there is none. */
	public static File getFileExists(IProject project, String path) {
		if (StringUtil.isBlank(path)) {
			return null;
		}
		File file = new File(path);
		// Without a project or project location, a relative path stays relative to the process's
		// working directory.
		if (!file.isAbsolute() && project != null && project.getLocation() != null) {
			file = project.getLocation().append(path).toFile();
		}
		// A directory or a missing file gives null.
		return file.isFile() ? file : null;
	}
}
