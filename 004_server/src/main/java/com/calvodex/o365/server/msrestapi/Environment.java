package com.calvodex.o365.server.msrestapi;

import com.microsoft.azure.AzureEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The Azure cloud a tenant lives in (O365AccountConfiguration.AZURE_ENVIRONMENT), with its sign-in
 * and Microsoft Graph endpoints. The system properties o365.login.url and o365.graph.url, when
 * set, replace those endpoints for every cloud, so an install can be pointed at another host.
 */
public enum Environment {
	AZURE(AzureEnvironment.AZURE, "https://graph.microsoft.com/"),
	AZURE_CHINA(AzureEnvironment.AZURE_CHINA, "https://microsoftgraph.chinacloudapi.cn/"),
	AZURE_US_GOVERNMENT(AzureEnvironment.AZURE_US_GOVERNMENT, "https://graph.microsoft.us/"),
	AZURE_GERMANY(AzureEnvironment.AZURE_GERMANY, "https://graph.microsoft.de/");

	private final AzureEnvironment azureEnvironment;
	private final String msGraph;

	Environment(AzureEnvironment azureEnvironment, String msGraph) {
		this.azureEnvironment = azureEnvironment;
		this.msGraph = msGraph;
	}

	/**
	 * Matches the constant name, or the Azure cloud names AzureCloud, AzureChinaCloud,
	 * AzureUSGovernment and AzureGermanCloud, ignoring case. Null or anything else is the global
	 * cloud.
	 */
	public static Environment getEnvironmentName(String environment) {
		if (environment != null) {
			String name = environment.trim().replace(" ", "");
			for (Environment env : values()) {
				if (env.name().equalsIgnoreCase(name) || env.name().replace("_", "").equalsIgnoreCase(name)) {
					return env;
				}
			}
			if (name.equalsIgnoreCase("AzureChinaCloud") || name.equalsIgnoreCase("China")) {
				return AZURE_CHINA;
			} else if (name.equalsIgnoreCase("AzureUSGovernment") || name.equalsIgnoreCase("USGovernment")) {
				return AZURE_US_GOVERNMENT;
			} else if (name.equalsIgnoreCase("AzureGermanCloud") || name.equalsIgnoreCase("Germany")) {
				return AZURE_GERMANY;
			}
		}
		return AZURE;
	}

	/**
	 * The Graph endpoint, ending in "/", so "v1.0/..." can be appended.
	 */
	public String msGraph() {
		String url = System.getProperty("o365.graph.url", msGraph);
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The Azure environment for token requests, with the sign-in endpoint of o365.login.url when
	 * that is set.
	 */
	public AzureEnvironment azureEnvironment() {
		String loginUrl = System.getProperty("o365.login.url");
		if (loginUrl == null) {
			return azureEnvironment;
		}
		Map<String, String> endpoints = new HashMap<String, String>(azureEnvironment.endpoints());
		endpoints.put("activeDirectoryEndpointUrl", loginUrl.endsWith("/") ? loginUrl : loginUrl + "/");
		return new AzureEnvironment(endpoints);
	}
}
