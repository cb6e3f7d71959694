package com.prirovio.editor.core.models;

import com.prirovio.editor.core.models.client.Prerendered;
import com.prirovio.editor.core.models.plugin.IGexin;
import com.prirovio.editor.core.models.plugin.Umeng;
import com.prirovio.editor.core.models.store.AppStore;
import com.prirovio.editor.core.models.store.GooglePlay;

/**
 * The older editor's view of manifest.json, read by gson: name and version from the top level,
 * the SDK plug-ins, the client settings and the store certificates from their own sections.
 * Absent sections read as empty ones.
 */
public class AppConfig {

	private String name;
	private String version;
	/**
	 * These initializers let getPlugin, getClient and getStore skip null checks. The fields inside
	 * each section have no defaults and stay null when absent.
	 */
	private Plugin plugin = new Plugin();
	private Client client = new Client();
	private Store store = new Store();

	/**
	 * Builds a new Base on every call from the top-level name and version. There is no "base" key
	 * in the JSON.
	 */
	public Base getBase() {
		return new Base(name, version);
	}

	public Plugin getPlugin() {
		return plugin;
	}

	public Client getClient() {
		return client;
	}

	public Store getStore() {
		return store;
	}

	/**
	 * Built only by getBase, never by gson.
	 */
	public static class Base {
		private final String name;
		private final String version;

		Base(String name, String version) {
			this.name = name;
			this.version = version;
		}

		public String getName() {
			return name;
		}

		public String getVersion() {
			return version;
		}
	}

	public static class Plugin {
		private Umeng umeng;
		private IGexin igexin;

		public Umeng getUmeng() {
			return umeng;
		}

		public IGexin getIgexin() {
			return igexin;
		}
	}

	public static class Client {
		private Prerendered prerendered;

		public Prerendered getPrerendered() {
			return prerendered;
		}
	}

	public static class Store {
		private AppStore appstore;
		private GooglePlay googlePlay;

		public AppStore getAppstore() {
			return appstore;
		}

		public GooglePlay getGooglePlay() {
			return googlePlay;
		}
	}
}
