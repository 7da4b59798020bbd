/*
 * Builds the HTTPS endpoint URLs for the SDK's HTTP tasks. Every URL except the config fetch is
 * built from EngineConfig.serverHost plus a fixed path.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.engine.EngineConfig;

class UrlBuilder {
	
	private static String baseUrl() {
		return "https://" + EngineConfig.serverHost;
	}
	
	/**
	 * Its own host setting, because the config fetch runs before serverHost is known.
	 */
	static String fetchConfigUrl() {
		return "https://" + EngineConfig.configHost + "/v1/fetchConfig";
	}
	
	static String dialPeerUrl() {
		return baseUrl() + "/v1/dialPeer";
	}
	
	static String dialPstnUrl() {
		return baseUrl() + "/v1/dialPstn";
	}
	
	static String dialBackUrl() {
		return baseUrl() + "/v1/dialBack";
	}
	
	static String calleePrepareUrl() {
		return baseUrl() + "/v1/calleePrepare";
	}
	
	static String joinChannelUrl(){
		return baseUrl() + "/v1/channel/join";
	}
	
	static String muteUrl(){
		return baseUrl() + "/v1/channel/mute";
	}
	
	static String monitorUrl(){
		return baseUrl() + "/v1/channel/monitor";
	}
	
	static String hangupUrl(){
		return baseUrl() + "/v1/channel/hangup";
	}
	
	static String uploadLogUrl() {
		return baseUrl() + "/v1/uploadLog";
	}
	
}
