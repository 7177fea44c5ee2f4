// Stand-in for the streaming SDK's connection settings: holds what the app sets.
package com.veldano.streaming.config;

import com.veldano.streaming.R5StreamProtocol;

public class R5Configuration {
	private final R5StreamProtocol protocol;
	private final String host;
	private final int port;
	private final String contextName;
	private String licenseKey;
	private String bundleID;
	private float bufferTime = 1f;

	public R5Configuration(R5StreamProtocol protocol, String host, int port, String contextName) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.contextName = contextName;
	}

	public String getHost() {
		return host;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	public float getBufferTime() {
		return bufferTime;
	}

	public void setBufferTime(float bufferTime) {
		this.bufferTime = bufferTime;
	}

	/**
	 * The SDK would resolve the host to an address here; the stand-in keeps the host as given.
	 */
	public void tryConvertURL() {
	}

	@Override
	public String toString() {
		return protocol.name().toLowerCase() + "://" + host + ":" + port + "/" + contextName;
	}
}
