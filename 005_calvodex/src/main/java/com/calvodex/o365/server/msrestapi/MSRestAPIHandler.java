/*
 * Registers, checks and stores an Azure AD application for each Office 365 account, and answers
 * directory questions through Microsoft Graph. createAzureADApp calls registerApp, which calls
 * createNewApp (POST the app, PATCH its required permissions, GET it back), then
 * linkServicePrincipal, then updateApp to add a password credential; the result is written to the
 * O365RestAPIDetails table. The lookup methods read O365AccountConfiguration joined with
 * O365RestAPIDetails or with domain and user tables. validateAzureAdApp checks an app supplied by
 * the user before updateAzureADApp stores it, and azureAppAccessGranted records the outcome in
 * AZURE_AD_APP_STATUS. Each Azure AD Graph call builds its own OkHttp and Retrofit client with a
 * bearer token and api-version 1.6, so calls share no state beyond the logger.
 */
package com.calvodex.o365.server.msrestapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;
import com.microsoft.azure.credentials.UserTokenCredentials;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds only static methods and keeps no per-instance state, so it is used without creating an
 * instance.
 */
public class MSRestAPIHandler {

	/**
	 * Only createNewApp writes to this logger, recording the raw HTTP response when app creation
	 * does not return 201.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Takes a delegated token for the Graph endpoint, lists the signed-in user's memberships and
	 * returns true when any directoryRole entry has the display name "Company Administrator",
	 * compared without case. The loop does not stop at the first match, but a single match is
	 * enough. Any failure, from token to parsing, is rethrown as MSRestAPIException with code 0.
	 */
	public static boolean isGlobalAdmin(JSONObject credential) throws Exception {
		boolean isGlobalAdmin = false;
		try {
			UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
			String endPoint = "https://graph.microsoft.com";
			String token = cred.getToken(endPoint);
			String url = endPoint+"/v1.0/me/memberOf";
			String response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			// Graph returns the memberships in the "value" array; each entry's @odata.type tells
			// roles apart from groups.
			JSONArray logs = obj.optJSONArray("value");
			for (int i = 0; i < logs.length(); i++) 
			{
				JSONObject value = logs.getJSONObject(i);
				if(value.optString("@odata.type").equalsIgnoreCase("#microsoft.graph.directoryRole")) {
					if(value.optString("displayName").equalsIgnoreCase("Company Administrator")) {
						isGlobalAdmin = true;
					}
					
				}
			}
		} 
		catch (Exception e) 
		{
			// Wrapping keeps the original exception as the cause, so its stack trace survives for
			// callers that log it.
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return isGlobalAdmin;
	}
	
	/**
	 * Unlike the neighbouring methods, this one has no try block, so token, HTTP and JSON errors
	 * reach the caller unwrapped. It returns true when the id of any returned membership is in
	 * groupIds. The check uses ArrayList.contains, so ids must match exactly, including case.
	 */
	public static boolean isMemberOf(JSONObject credential, String userPrincipalName, ArrayList<String> groupIds) throws Exception {
		boolean isMemberOf = false;
		
			UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
			String endPoint = "https://graph.microsoft.com";
			String token = cred.getToken(endPoint);
			
			// A null userPrincipalName means the account in the credential itself, read from
			// USER_NAME; a missing USER_NAME makes getString throw.
			if(userPrincipalName == null) {
			userPrincipalName = credential.getString("USER_NAME");
			}
			
			// The user name goes into the path as given, with no encoding added here.
			String url = endPoint+"/v1.0/users/"+userPrincipalName+"/memberOf";
			String response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			JSONArray logs = obj.optJSONArray("value");
			
			for (int i = 0; i < logs.length(); i++) 
			{
				JSONObject value = logs.getJSONObject(i);
				if(groupIds.contains(value.optString("id"))) {
					isMemberOf = true;
				}
			}
		return isMemberOf;
	}
	
	
	/**
	 * Requests only id, isVerified and authenticationType for each domain. With verifiedOnly false
	 * it returns Graph's "value" array as received. With verifiedOnly true it returns a new array
	 * holding only the entries whose isVerified is true; optBoolean treats a missing flag as
	 * false, so such domains are dropped. Failures are wrapped in MSRestAPIException with code 0.
	 */
	public static JSONArray getDomains(JSONObject credential, boolean verifiedOnly) throws Exception {
		JSONArray domains = null;
		try {
			UserTokenCredentials cred = MSRestAPIAuthentication.getToken(credential, null, false);
			String endPoint = "https://graph.microsoft.com";
			String token = cred.getToken(endPoint);
			String url = endPoint+"/v1.0/domains?$select=id,isVerified,authenticationType";
			String response = MSRestAPIRequestHandler.makeRestCall(url, token, "GET", null);
			JSONObject obj = new JSONObject(response);
			domains = obj.optJSONArray("value");
			if(verifiedOnly) {
				JSONArray verifiedDomains = new JSONArray();
				for (int i = 0; i < domains.length(); i++) 
				{
					JSONObject domain = domains.getJSONObject(i);
					if(domain.optBoolean("isVerified")) {
						verifiedDomains.put(domain);
					}
				}
				domains = verifiedDomains;
			}
		} 
		catch (Exception e) 
		{
			throw new MSRestAPIException(0, e.getMessage(), e);
		}
		return domains;
	}
	/**
	 * Runs the full registration in order: create the app, create its service principal, then
	 * attach a new client secret. It writes TENANT into accountDetails first because all three
	 * helpers build their URLs from that key. The returned app object carries the secret under
	 * SECRET, which createAzureADApp persists. Failures in any step propagate.
	 */
	public static JSONObject registerApp(JSONObject accountDetails) throws Exception
	{
		accountDetails.put("TENANT", accountDetails.getString("O365_ACCOUNT"));
		JSONObject napp =  createNewApp( accountDetails);
		linkServicePrincipal(napp,accountDetails);
		// The password credential starts from a literal with a fixed end date; keyId and value are
		// fresh random UUIDs, so each call adds a distinct key.
		JSONObject key=new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
		key.put("keyId", UUID.randomUUID().toString());
		key.put("customKeyIdentifier", JSONObject.NULL);
		key.put("startDate", "2017-06-09T07:13:10.4881411Z");
		// The secret is a random UUID string. It is kept on napp so the caller can store it, since
		// it is not read back from Azure here.
		String keyValue=UUID.randomUUID().toString();
		napp.put("SECRET",keyValue);
		key.put("value", keyValue);
		
		// Only objectId and passwordCredentials go into the PATCH body, so other app properties
		// are left as they are.
		JSONObject appDetails = new JSONObject();
		appDetails.put("objectId", napp.get("objectId"));
		
		// Existing credentials are kept by appending the new key to them. JSONArray.put returns
		// the same array, so napp's own list already holds the key before the next line stores it
		// again.
		if(napp.get("passwordCredentials")!=null && napp.getJSONArray("passwordCredentials").length()!=0)
		{
			appDetails.put("passwordCredentials", napp.getJSONArray("passwordCredentials").put(key));
			napp.put("passwordCredentials", appDetails.getJSONArray("passwordCredentials"));
		}
		else
		{
			// With no existing credentials, two separate one-element arrays are built that share
			// the same key object: one for the request and one for the returned app.
			appDetails.put("passwordCredentials", new JSONArray().put(key));
			napp.put("passwordCredentials", new JSONArray().put(key));
		}
		updateApp(appDetails,accountDetails);
		
		return napp;
		
	}

	/**
	 * Creates a multi-tenant application in the tenant named by TENANT, with a random display name
	 * suffix, a unique identifier URI and the reply URLs computed for this host. Only a 201 reply
	 * goes on: the method then PATCHes the app's requiredResourceAccess and finally GETs the app
	 * again. The object returned is that fresh GET, so it includes appId, objectId and the
	 * server-side passwordCredentials that registerApp relies on.
	 */
	public static JSONObject createNewApp(JSONObject accountDetails) throws Exception
	{
		JSONObject app=null;
		String uuid =UUID.randomUUID().toString();
		// Random.nextInt can be negative, so the suffix may include a minus sign; the name is not
		// checked for uniqueness.
		String appName = "CalvoDex O365 Manager Plus-"+(new Random()).nextInt();
		
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN",accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@")+1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"),  AzureEnvironment.AZURE);
		String authToken = credentials.getToken("https://graph.windows.net");
		// The trailing slash matters: Retrofit rejects a base URL that does not end in "/". The
		// same full string is also passed to each service call.
		String urlString = "https://graph.windows.net/"+accountDetails.getString("TENANT")+"/applications/";

		Map<String,String> headers = new HashMap<>();

		headers.put("authorization", "Bearer "+ authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		// A new client is built for every call, so connections and interceptors are not pooled
		// across the methods here.
		OkHttpClient httpClient = new OkHttpClient().newBuilder()
				.build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(urlString)
				.client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		MSRestAPIInterface service = retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap<>();
		query.put("api-version", "1.6");
		JSONObject newApp=new JSONObject();
		newApp.put("displayName", appName);
		JSONArray array=new JSONArray();
		// Adding a random UUID to the identifier URI keeps it unique for each registration in the
		// tenant.
		array.put("http://"+accountDetails.getString("TENANT")+"/ManageEngineO365ManagerPlus"+uuid);
		newApp.put("identifierUris", array);
		// The service interface takes Gson JsonObject bodies, so the org.json objects are
		// serialised to text and re-parsed with Gson before each call.
		JsonParser parser = new JsonParser();
		
		newApp.put("availableToOtherTenants",true);
		JSONArray replyUrls = getReplyURLs();
		newApp.put("replyUrls", replyUrls);
		JsonObject appDetails = parser.parse(newApp.toString()).getAsJsonObject();

		Call<ResponseBody> call = service.post(appDetails, urlString, query, headers);
		// execute() is synchronous and blocks the calling thread until Azure replies.
		Response<ResponseBody> response = call.execute();
		String keyValue=null;
		if (response.code()==201)
		{
			// The response body can be read only once, so its text is parsed a single time and
			// reused for both the Gson and the org.json copies.
			JsonObject appResponse = parser.parse(response.body().string()).getAsJsonObject();
			app = new JSONObject(appResponse.toString());
			String objectid =appResponse.get("objectId").getAsString();
			// From here on urlString addresses the created app itself, for both the PATCH and the
			// final GET.
			urlString += objectid+"/";
			
			JSONObject tObject = new JSONObject();
			// This literal is the complete permission request sent unchanged: two resourceAppId
			// entries, each with a list of Role and Scope ids. To change the permissions the app
			// asks for, edit this list.
			tObject.put("requiredResourceAccess", new JSONArray("[{\"resourceAppId\":\"00000002-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":\"abefe9df-d5a9-41c6-a60b-27b38eac3efb\",\"type\":\"Role\"},{\"id\":\"78c8a3c8-a07e-4b9e-af1b-b5ccab50a175\",\"type\":\"Role\"},{\"id\":\"1138cb37-bd11-4084-a2b7-9f71582aeddb\",\"type\":\"Role\"},{\"id\":\"9728c0c4-a06b-4e0e-8d1b-3d694e8ec207\",\"type\":\"Role\"},{\"id\":\"824c81eb-e3f8-4ee6-8f6d-de7f50d565b7\",\"type\":\"Role\"},{\"id\":\"1cda74f2-2616-4834-b122-5cb1b07f8a59\",\"type\":\"Role\"},{\"id\":\"311a71cc-e848-46a1-bdf8-97ff7156d8e6\",\"type\":\"Scope\"},{\"id\":\"cba73afc-7f69-4d86-8450-4978e04ecd1a\",\"type\":\"Scope\"},{\"id\":\"a42657d6-7f20-40e3-b6f0-cee03008a62a\",\"type\":\"Scope\"},{\"id\":\"78c8a3c8-a07e-4b9e-af1b-b5ccab50a175\",\"type\":\"Scope\"},{\"id\":\"970d6fa6-214a-4a9b-8513-08fad511e2fd\",\"type\":\"Scope\"},{\"id\":\"c582532d-9d9e-43bd-a97c-2667a28ce295\",\"type\":\"Scope\"},{\"id\":\"2d05a661-f651-4d57-a595-489c91eda336\",\"type\":\"Scope\"}]},{\"resourceAppId\":\"00000003-0000-0000-c000-000000000000\",\"resourceAccess\":[{\"id\":\"6e472fd1-ad78-48da-a0f0-97ab2c6b769e\",\"type\":\"Role\"},{\"id\":\"741f803b-c850-494e-b5df-cde7c675a1ca\",\"type\":\"Role\"},{\"id\":\"1138cb37-bd11-4084-a2b7-9f71582aeddb\",\"type\":\"Role\"},{\"id\":\"19dbc75e-c2e2-444c-a770-ec69d8559fc7\",\"type\":\"Role\"},{\"id\":\"62a82d76-70ea-41e2-9197-370581804d09\",\"type\":\"Role\"},{\"id\":\"6918b873-d17a-4dc1-b314-35f528134491\",\"type\":\"Role\"},{\"id\":\"ef54d2bf-783f-4e0f-bca1-3210c0444d99\",\"type\":\"Role\"},{\"id\":\"b633e1c5-b582-4048-a93e-9f11b44c7e96\",\"type\":\"Role\"},{\"id\":\"e2a3a72e-5f79-4c64-b1b1-878b674786c9\",\"type\":\"Role\"},{\"id\":\"658aa5d8-239f-45c4-aa12-864f4fc7e490\",\"type\":\"Role\"},{\"id\":\"230c1aed-a721-4c5d-9cb4-a90514e508ef\",\"type\":\"Role\"},{\"id\":\"75359482-378d-4052-8f01-80520e7db3cd\",\"type\":\"Role\"},{\"id\":\"09850681-111b-4a89-9bed-3f2cae46d706\",\"type\":\"Role\"},{\"id\":\"7e05723c-0bb0-42da-be95-ae9f08a6e53c\",\"type\":\"Role\"},{\"id\":\"0c458cef-11f3-48c2-a568-c66751c238c0\",\"type\":\"Role\"},{\"id\":\"6931bccd-447a-43d1-b442-00a195474933\",\"type\":\"Role\"},{\"id\":\"d1808e82-ce13-47af-ae0d-f9b254e6d58a\",\"type\":\"Role\"},{\"id\":\"f431cc63-a2de-48c4-8054-a34bc093af84\",\"type\":\"Role\"},{\"id\":\"0d22204b-6cad-4dd0-8362-3e3f2ae699d9\",\"type\":\"Role\"},{\"id\":\"9bc431c3-b8bc-4a8d-a219-40f10f92eff6\",\"type\":\"Role\"},{\"id\":\"9492366f-7969-46a4-8d15-ed1a20078fff\",\"type\":\"Role\"},{\"id\":\"b528084d-ad10-4598-8b93-929746b4d7d6\",\"type\":\"Role\"},{\"id\":\"8f6a01e7-0391-4ee5-aa22-a3af122cef27\",\"type\":\"Scope\"},{\"id\":\"f6a3db3e-f7e8-4ed2-a414-557c8c9830be\",\"type\":\"Scope\"},{\"id\":\"14dad69e-099b-42c9-810b-d002981feec1\",\"type\":\"Scope\"},{\"id\":\"64a6cdd6-aab1-4aaf-94b8-3cc8405e90d0\",\"type\":\"Scope\"},{\"id\":\"2219042f-cab5-40cc-b0d2-16b1540b4c5f\",\"type\":\"Scope\"},{\"id\":\"f45671fb-e0fe-4b4b-be20-3d3ce43f1bcb\",\"type\":\"Scope\"},{\"id\":\"ba47897c-39ec-4d83-8086-ee8256fa737d\",\"type\":\"Scope\"},{\"id\":\"7427e0e9-2fba-42fe-b0c0-848c9e6a8182\",\"type\":\"Scope\"},{\"id\":\"37f7f235-527c-4136-accd-4a02d197296e\",\"type\":\"Scope\"},{\"id\":\"205e70e5-aba6-4c52-a976-6d2d46c48043\",\"type\":\"Scope\"},{\"id\":\"863451e7-0667-486c-a5d6-d135439485f0\",\"type\":\"Scope\"},{\"id\":\"df85f4d6-205c-4ac5-a5ea-6bf408dba283\",\"type\":\"Scope\"},{\"id\":\"5c28f0bf-8a70-41f1-8ab2-9032436ddb65\",\"type\":\"Scope\"},{\"id\":\"10465720-29dd-4523-a11a-6a75c743c9d9\",\"type\":\"Scope\"},{\"id\":\"d56682ec-c09e-4743-aaf4-1a3aac4caa21\",\"type\":\"Scope\"},{\"id\":\"ff74d97f-43af-4b68-9f2a-b77ee6968c5d\",\"type\":\"Scope\"},{\"id\":\"1ec239c2-d7c9-4623-a91a-a9775856bb36\",\"type\":\"Scope\"},{\"id\":\"465a38f9-76ea-45b9-9f34-9e8b0d4b0b42\",\"type\":\"Scope\"},{\"id\":\"e383f46e-2787-4529-855e-0e479a3ffac0\",\"type\":\"Scope\"},{\"id\":\"024d486e-b451-40bb-833d-3e66d98c5c73\",\"type\":\"Scope\"},{\"id\":\"570282fd-fa5c-430d-a7fd-fc8dc98a9dca\",\"type\":\"Scope\"},{\"id\":\"0e263e50-5827-48a4-b97c-d940288653c7\",\"type\":\"Scope\"},{\"id\":\"c5366453-9fb0-48a5-a156-24f0c49a4b84\",\"type\":\"Scope\"},{\"id\":\"4e46008b-f24c-477d-8fff-7bb4ec7aafe0\",\"type\":\"Scope\"},{\"id\":\"204e0828-b5ca-4ad8-b9f3-f32a958e7cc4\",\"type\":\"Scope\"},{\"id\":\"a154be20-db9c-4678-8ab7-66f6cc099a59\",\"type\":\"Scope\"},{\"id\":\"b4e74841-8e56-480b-be8b-910348b18b4c\",\"type\":\"Scope\"},{\"id\":\"e1fe6dd8-ba31-4d61-89e7-88639da4683d\",\"type\":\"Scope\"},{\"id\":\"7b9103a5-4610-446b-9670-80643382c1fa\",\"type\":\"Scope\"},{\"id\":\"5df07973-7d5d-46ed-9847-1271055cbd51\",\"type\":\"Scope\"},{\"id\":\"b340eb25-3456-403f-be2f-af7a0d370277\",\"type\":\"Scope\"},{\"id\":\"a367ab51-6b49-43bf-a716-a1fb06d2a174\",\"type\":\"Scope\"},{\"id\":\"2b9c4092-424d-4249-948d-b43879977640\",\"type\":\"Scope\"},{\"id\":\"12466101-c9b8-439a-8589-dd09ee67e8e9\",\"type\":\"Scope\"},{\"id\":\"242b9d9e-ed24-4d09-9a52-f43769beb9d4\",\"type\":\"Scope\"},{\"id\":\"afb6c84b-06be-49af-80bb-8f3f77004eab\",\"type\":\"Scope\"},{\"id\":\"88d21fd4-8e5a-4c32-b5e2-4a1c95f34f72\",\"type\":\"Scope\"},{\"id\":\"c5ddf11b-c114-4886-8558-8a4e557cd52b\",\"type\":\"Scope\"},{\"id\":\"89fe6a52-be36-487e-b7d8-d061c450a026\",\"type\":\"Scope\"},{\"id\":\"02e97553-ed7b-43d0-ab3c-f8bace0d040c\",\"type\":\"Scope\"},{\"id\":\"8019c312-3263-48e6-825e-2b833497195b\",\"type\":\"Scope\"},{\"id\":\"5447fe39-cb82-4c1a-b977-520e67e724eb\",\"type\":\"Scope\"},{\"id\":\"17dde5bd-8c17-420f-a486-969730c1b827\",\"type\":\"Scope\"},{\"id\":\"0883f392-0a7a-443d-8c76-16a6d39c7b63\",\"type\":\"Scope\"},{\"id\":\"7b3f05d5-f68c-4b8d-8c59-a2ecd12f24af\",\"type\":\"Scope\"},{\"id\":\"0c5e8a55-87a6-4556-93ab-adc52c4d862d\",\"type\":\"Scope\"},{\"id\":\"44642bfe-8385-4adc-8fc6-fe3cb2c375c3\",\"type\":\"Scope\"},{\"id\":\"63dd7cd9-b489-4adf-a28c-ac38b9a0f962\",\"type\":\"Scope\"},{\"id\":\"87f447af-9fa4-4c32-9dfa-4a57a73d18ce\",\"type\":\"Scope\"},{\"id\":\"9d822255-d64d-4b7a-afdb-833b9a97ed02\",\"type\":\"Scope\"},{\"id\":\"ed68249d-017c-4df5-9113-e684c7f8760b\",\"type\":\"Scope\"},{\"id\":\"615e26af-c38a-4150-ae3e-c3b0d4cb1d6a\",\"type\":\"Scope\"},{\"id\":\"64ac0503-b4fa-45d9-b544-71a463f05da0\",\"type\":\"Scope\"},{\"id\":\"818c620a-27a9-40bd-a6a5-d96f7d610b4b\",\"type\":\"Scope\"},{\"id\":\"bac3b9c2-b516-4ef4-bd3b-c2ef73d8d804\",\"type\":\"Scope\"},{\"id\":\"11d4cd79-5ba5-460f-803f-e22c8ab85ccd\",\"type\":\"Scope\"},{\"id\":\"dfabfca6-ee36-4db2-8208-7a28381419b3\",\"type\":\"Scope\"},{\"id\":\"371361e4-b9e2-4a3f-8315-2a301a3b0a3d\",\"type\":\"Scope\"},{\"id\":\"367492fc-594d-4972-a9b5-0d58c622c91c\",\"type\":\"Scope\"},{\"id\":\"359e19a6-e3fa-4d7f-bcab-d28ec592b51e\",\"type\":\"Scope\"},{\"id\":\"2ef770a1-622a-47c4-93ee-28d6adbed3a0\",\"type\":\"Scope\"},{\"id\":\"2f233e90-164b-4501-8bce-31af2559a2d3\",\"type\":\"Scope\"},{\"id\":\"63589852-04e3-46b4-bae9-15d5b1050748\",\"type\":\"Scope\"},{\"id\":\"662ed50a-ac44-4eef-ad86-62eed9be2a29\",\"type\":\"Scope\"},{\"id\":\"b89f9189-71a5-4e70-b041-9887f0bc7e4a\",\"type\":\"Scope\"}]}]"));
			tObject.put("objectId", objectid);
			
			JSONObject key=new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");
			key.put("keyId", UUID.randomUUID().toString());
			key.put("customKeyIdentifier", JSONObject.NULL);
			key.put("startDate", "2017-06-09T07:13:10.4881411Z");
			keyValue=UUID.randomUUID().toString();
			key.put("value", keyValue);
			
			// The PATCH body holds only requiredResourceAccess and objectId.
			call = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
			call.execute();
		}
		else
		{
			logger.log(Level.INFO, response.raw().toString());
			// The message carries the HTTP status code, and the raw response has already been
			// logged above.
			throw new Exception("App creation failed: " + response.code());
		}

		 // The GET runs after the PATCH, so the returned object reflects the permissions just set.
		 call = service.getRawjson(urlString, query, headers);
		 Response<ResponseBody> response2 = call.execute();
		 JSONObject napp=new JSONObject(response2.body().string());
		 return napp;
	}
	
	public static JSONArray getReplyURLs()
	{
		JSONArray replyUrls = new JSONArray();
		try {
			// A HashSet removes duplicates, for example when the host name and canonical name are
			// the same; the resulting order is not defined.
			HashSet<String> uniqueUrls = new HashSet<>();
			JSONObject serverDetails =  ProductHandler.getConnectionSettings();
			String port = serverDetails.optBoolean("SSL")?serverDetails.getString("HTTPS"):serverDetails.getString("HTTP");
			String http = serverDetails.optBoolean("SSL")?"https":"http";
			// The localhost entry is always added first, but validateAzureAdApp does not accept it
			// as a match.
			uniqueUrls.add(http+"://"+"localhost"+":"+port+"/*");
			// Resolves the local host name to all of its addresses, so each network interface
			// known to the resolver can contribute URLs.
			InetAddress [] 	myHost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());		
			for (InetAddress host : myHost) {
				try 
				{
					// The address is resolved again only to check its type; only IPv4 addresses
					// add URLs, so IPv6 ones are skipped.
					InetAddress address = InetAddress.getByName(host.getHostAddress());
					if (address instanceof Inet4Address)
					{
						uniqueUrls.add(http+"://"+(host.getHostAddress())+":"+port+"/*");
						uniqueUrls.add(http+"://"+(host.getHostName())+":"+port+"/*");
						// getCanonicalHostName may do a reverse lookup and falls back to the
						// address text, so this can repeat the line above, and the set absorbs the
						// duplicate.
						uniqueUrls.add(http+"://"+(host.getCanonicalHostName())+":"+port+"/*");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The local host name is added even if no IPv4 address resolved.
			uniqueUrls.add(http+"://"+(InetAddress.getLocalHost().getHostName())+":"+port+"/*");
			
			for(String uniqueUrl : uniqueUrls)
			{
				replyUrls.put(uniqueUrl);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return replyUrls;
	}

	/**
	 * POSTs a service principal for the app's appId. On 201 it PATCHes that principal with a new
	 * random password credential and returns the parsed principal with KEY_VALUE set. On any other
	 * status Retrofit leaves body() null for error replies, so the result is usually null;
	 * registerApp ignores the return value in either case.
	 */
	public static JSONObject linkServicePrincipal(JSONObject appDetails, JSONObject accountDetails) throws Exception
	{
		
		
		// Signs in the same way as createNewApp: DOMAIN or the domain part of USER_NAME, with the
		// user's password.
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN",accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@")+1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"),  AzureEnvironment.AZURE);
		String authToken = credentials.getToken("https://graph.windows.net");
		String baseUrl = "https://graph.windows.net/"+accountDetails.getString("TENANT")+"/";
		String urlString = baseUrl+"servicePrincipals/";
		
		Map<String,String> headers = new HashMap<>();
		headers.put("authorization", "Bearer "+ authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(urlString)
				.client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		JsonParser parser=new JsonParser();
		JSONObject tObject;
		MSRestAPIInterface service = retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap<>();
		query.put("api-version", "1.6");
		tObject = new JSONObject();
		JSONObject principal=null;
		tObject.put("appId",appDetails.getString("appId"));
		Call<ResponseBody> c = service.post(parser.parse(tObject.toString()).getAsJsonObject(), urlString,query,headers);
		Response<ResponseBody> response2 = c.execute();
		// Guarding on body() avoids reading a missing body; a successful reply with no body also
		// leaves principal null.
		if(response2.body()!=null)
		{
			principal = new JSONObject(response2.body().string());
		}
		
		
		String keyValue=UUID.randomUUID().toString();
		// Only the 201 Created reply leads to adding the credential; objectId is read from the
		// principal parsed above.
		if (response2.code()==201)
		{
			String objectid =principal.getString("objectId");
			// The PATCH targets the new principal by its objectId, not the application.
			urlString = baseUrl+"servicePrincipals/"+objectid+"/";
			tObject = new JSONObject();
			tObject.put("objectId", objectid);
			UUID  uuid = UUID.randomUUID();
			String guid = uuid.toString();
			JSONObject key=new JSONObject("{\"endDate\":\"2299-12-30T18:30:00.000Z\"}");			
			key.put("keyId", guid);
			key.put("customKeyIdentifier", JSONObject.NULL);
			key.put("startDate", "2017-06-09T07:13:10.4881411Z");
			key.put("value",keyValue);
			tObject.put("passwordCredentials", new JSONArray().put(key));
			
			c = service.patch(parser.parse(tObject.toString()).getAsJsonObject(), urlString, query, headers);
			c.execute();
			tObject.put("objectId", appDetails.getString("objectId"));
			query.put("api-version", "1.6");
			// The generated secret is returned only in this field; it is not stored anywhere else
			// here.
			principal.put("KEY_VALUE", keyValue);
		}
		return principal;
	
	}
	
	/**
	 * PATCHes applications/{objectId} with appDetails as the whole body, objectId included, so
	 * only the keys the caller put in appDetails are changed. It needs USER_NAME, PASSWORD and
	 * TENANT in accountDetails. The status code is not checked: a reply with no body, such as a
	 * 204 or an error reply, yields an empty JSONObject.
	 */
	public static JSONObject updateApp(JSONObject appDetails ,JSONObject accountDetails) throws Exception
	{
		String objectid = appDetails.getString("objectId");
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("DOMAIN",accountDetails.getString("USER_NAME").substring(accountDetails.getString("USER_NAME").indexOf("@")+1)), accountDetails.getString("USER_NAME"), accountDetails.getString("PASSWORD"),  AzureEnvironment.AZURE);
		String authToken = credentials.getToken("https://graph.windows.net");
		String urlString = "https://graph.windows.net/"+accountDetails.getString("TENANT")+"/applications/";

		Map<String,String> headers = new HashMap<>();
		headers.put("authorization", "Bearer "+ authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(urlString)
				.client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		JsonParser parser=new JsonParser();
		MSRestAPIInterface service = retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap<>();
		query.put("api-version", "1.6");
		urlString += objectid+"/";
		// The trailing slash added above gives the URL form applications/{objectId}/ that the
		// other calls also use.
		Call<ResponseBody> call = service.patch(parser.parse(appDetails.toString()).getAsJsonObject(), urlString, query, headers);
		Response<ResponseBody> response = call.execute();
		JSONObject res = new JSONObject();
		if(response.body() != null) {
			res = new JSONObject(response.body().string());
		}
		return res;
	}

	/**
	 * Reads ACCOUNT_NAME and O365_ACCOUNT instead of USER_NAME and TENANT, so it takes account
	 * rows as Office365Handler returns them. It returns true only for a 2xx reply with a body, and
	 * closes that body to free the connection. Any other status gives false, while token or
	 * network failures throw.
	 */
	public static boolean isAzureAppPresent(String objectId, JSONObject accountDetails) throws Exception
	{
		boolean isAppPresent = false;
		// The tenant is O365_ACCOUNT, or the domain part of ACCOUNT_NAME when that key is missing.
		UserTokenCredentials credentials = new UserTokenCredentials("1950a258-227b-4e31-a9cf-717495945fc2", accountDetails.optString("O365_ACCOUNT",accountDetails.getString("ACCOUNT_NAME").substring(accountDetails.getString("ACCOUNT_NAME").indexOf("@")+1)), accountDetails.getString("ACCOUNT_NAME"), accountDetails.getString("PASSWORD"),  AzureEnvironment.AZURE);
		String authToken = credentials.getToken("https://graph.windows.net");
		String urlString = "https://graph.windows.net/"+accountDetails.getString("O365_ACCOUNT")+"/applications/";

		Map<String,String> headers = new HashMap<>();
		headers.put("authorization", "Bearer "+ authToken);
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		OkHttpClient httpClient = new OkHttpClient().newBuilder().build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(urlString)
				.client(httpClient)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		
		MSRestAPIInterface service = retrofit.create(MSRestAPIInterface.class);
		Map<String, String> query = new HashMap<>();
		query.put("api-version", "1.6");
		urlString += objectId+"/";

		Call<ResponseBody> call = service.getRawjson(urlString, query, headers);
		Response<ResponseBody> response = call.execute();
		if(response.isSuccessful() && response.body()!=null) {
			response.body().close();
			isAppPresent = true;
		}
		return isAppPresent;
	}
	
	
	public static JSONObject getRestApiDetailsByUser(String userName) {
		JSONObject restDetails = null;
		try {

			List<String> tables = new ArrayList<>();
			tables.add("O365AccountConfiguration");
			tables.add("O365Domains");
			tables.add("O365RestAPIDetails");
			Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), userName.substring(userName.indexOf("@")+1), QueryConstants.EQUAL , false);
			// The persistence layer fetches the listed tables together under one criteria, so the
			// rows of the three tables relate to the same account.
			DataObject account = CommonUtil.getPersistence().get(tables, c);
			if(!account.isEmpty()) {
				restDetails = new JSONObject();
				Row r = account.getFirstRow("O365RestAPIDetails");
				restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
				restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
				restDetails.put("O365_ACCOUNT", account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT"));
			} else {
				//if no values found, checking user exist in O365Users table by user principal name
				tables = new ArrayList<>();
				tables.add("O365AccountConfiguration");
				tables.add("O365Users");
				tables.add("O365RestAPIDetails");
				c = new Criteria(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME"), userName, QueryConstants.EQUAL , false);
				account = CommonUtil.getPersistence().get(tables, c);
				if(!account.isEmpty()) {
					restDetails = new JSONObject();
					Row r = account.getFirstRow("O365RestAPIDetails");
					restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
					restDetails.put("APPLICATION_SECRET", r.get("APPLICATION_SECRET"));
					restDetails.put("O365_ACCOUNT", account.getFirstRow("O365AccountConfiguration").get("O365_ACCOUNT"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return restDetails;
	}
	
	/**
	 * Returns the stored app details when the account already has them, marked IS_NEW_APP false.
	 * Otherwise it registers a new app, and that result carries IS_NEW_APP true and a consent URL.
	 */
	public static JSONObject checkAndCreateAzureADApp(Long accountId) throws Exception {
		JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId);
		if(restAPIDetails == null) {
			restAPIDetails = createAzureADApp(accountId);
		} 
		return restAPIDetails;
	}
	
	/**
	 * Walks every configured account and sets AZURE_AD_APP_STATUS to null when the account has no
	 * stored app, or when its stored app is no longer found in Azure. The single try covers the
	 * whole loop, so the first failure stops the remaining accounts from being checked.
	 */
	public static void checkAndUpdateAppStatus() {
		try {
			JSONArray accounts = Office365Handler.getAccountDetails();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				Long accountId = account.getLong("O365_ACCOUNT_ID");
				JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId);
				if(restAPIDetails != null) {
					// isAzureAppPresent reads ACCOUNT_NAME and O365_ACCOUNT, which the account row
					// from getAccountDetails supplies directly.
					if(!isAzureAppPresent(restAPIDetails.getString("APPLICATION_OBJECT_ID"), account)) {
						azureAppAccessGranted(restAPIDetails, null);
					}
				} else {
					restAPIDetails = new JSONObject();
					restAPIDetails.put("O365_ACCOUNT_ID", accountId);
					azureAppAccessGranted(restAPIDetails, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the reply URLs computed now to the stored app of every account, replacing the app's
	 * reply URL list with only that key in the PATCH. Accounts with no stored details are skipped,
	 * and the first exception ends the loop.
	 */
	public static void updateReplyURLS() {
		try {
			JSONArray accounts = Office365Handler.getAccountDetails();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				Long accountId = account.getLong("O365_ACCOUNT_ID");
				// updateApp reads USER_NAME and TENANT, so the account's ACCOUNT_NAME and
				// O365_ACCOUNT are copied under those keys.
				account.put("USER_NAME", account.get("ACCOUNT_NAME"));
				account.put("TENANT", account.get("O365_ACCOUNT"));
				JSONObject restAPIDetails = getRestAPIDetailsByAccoundId(accountId);
				if(restAPIDetails != null) {
					JSONObject appDetails = new JSONObject();
					appDetails.put("objectId", restAPIDetails.get("APPLICATION_OBJECT_ID"));
					appDetails.put("replyUrls", getReplyURLs());
					updateApp(appDetails, account);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the account, registers a new app through registerApp, and writes one
	 * O365RestAPIDetails row with the app's ids, secret and full properties. It returns details
	 * for the UI with both auth flags false, IS_NEW_APP true and an admin consent URL. The secret
	 * is stored but not included in the returned object.
	 */
	public static JSONObject createAzureADApp(long accountId) throws Exception {
		
		JSONObject account = Office365Handler.getAccountDetails(Long.valueOf(accountId));
		// registerApp and its helpers read USER_NAME, and registerApp itself sets TENANT from
		// O365_ACCOUNT.
		account.put("USER_NAME", account.get("ACCOUNT_NAME"));
		
		JSONObject restAPIDetails = new JSONObject();
		JSONObject napp =  registerApp(account);
		DataObject appObj = new WritableDataObject();
		Row appRow = new Row("O365RestAPIDetails");
		appRow.set("O365_ACCOUNT_ID", Long.valueOf(accountId));
		appRow.set("APPLICATION_NAME", napp.opt("displayName"));
		appRow.set("APPLICATION_OBJECT_ID", napp.getString("objectId"));
		appRow.set("APPLICATION_ID", napp.getString("appId"));
		appRow.set("APPLICATION_SECRET", napp.getString("SECRET"));
		// optString turns the identifierUris and replyUrls arrays into their JSON text, so these
		// columns hold serialised arrays.
		appRow.set("APPLICATION_URI", napp.optString("identifierUris"));
		appRow.set("APPLICATION_REPLY_URLS", napp.optString("replyUrls"));
		appRow.set("APPLICATION_PROPERTIES", napp.toString());
		appObj.addRow(appRow);
		CommonUtil.getPersistence().update(appObj);
		restAPIDetails.put("APPLICATION_NAME", napp.opt("displayName"));
		restAPIDetails.put("APPLICATION_OBJECT_ID", napp.getString("objectId"));
		restAPIDetails.put("APPLICATION_ID", napp.getString("appId"));
		restAPIDetails.put("APPLICATION_REPLY_URLS", napp.optString("replyUrls"));
		restAPIDetails.put("O365_ACCOUNT_ID", accountId);
		restAPIDetails.put("O365_ACCOUNT", account.getString("O365_ACCOUNT"));
		restAPIDetails.put("USER_NAME", account.getString("ACCOUNT_NAME"));
		restAPIDetails.put("REST_API_AUTH_ENABLED", false);
		restAPIDetails.put("REST_API_AUTH_STATUS", false);
		// The consent URL combines the tenant, the new appId and the admin's name as login hint.
		// Unlike the one built in getRestAPIDetailsByAccoundId, it has no state parameter.
		restAPIDetails.put("CONSENT_URL", "https://login.microsoftonline.com/"+account.getString("O365_ACCOUNT")+"/adminconsent?client_id="+napp.getString("appId")+"&login_hint="+account.getString("USER_NAME"));
		restAPIDetails.put("IS_NEW_APP", true);
		return restAPIDetails;
	}
	
	/** The rest API details of the account with its secret and Azure environment (read afresh). */
	public static JSONObject getRestApiCache(Long accountID) throws Exception {
		// Returns null when the account has no stored rows, because the overload below passes that
		// null through.
		return getRestAPIDetailsByAccoundId(accountID, true);
	}

	/** As below; withSecret adds APPLICATION_SECRET and the account's AZURE_ENVIRONMENT. */
	public static JSONObject getRestAPIDetailsByAccoundId(Long accountID, boolean withSecret) throws Exception {
		// Runs the base lookup first; the secret query runs only when that lookup found the
		// account.
		JSONObject restDetails = getRestAPIDetailsByAccoundId(accountID);
		if (restDetails != null && withSecret) {
			DataObject app = CommonUtil.getPersistence().get("O365RestAPIDetails", new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
			restDetails.put("APPLICATION_SECRET", app.getFirstRow("O365RestAPIDetails").get("APPLICATION_SECRET"));
			// opt gives null when AZURE_ENVIRONMENT is absent, and JSONObject.put with a null
			// value removes the key instead of storing null.
			restDetails.put("AZURE_ENVIRONMENT", Office365Handler.getAccountDetails(accountID).opt("AZURE_ENVIRONMENT"));
		}
		return restDetails;
	}

	/**
	 * Joins the account configuration with its stored app row and returns null when nothing
	 * matches the id. The result has the app ids, name and reply URLs, the account's flags and
	 * names, and a consent URL. The secret is left out; the two-argument overload adds it.
	 */
	public static JSONObject getRestAPIDetailsByAccoundId(Long accountID) throws Exception {
		JSONObject restDetails = null;
		List<String> tables = new ArrayList<>();
		tables.add("O365AccountConfiguration");
		tables.add("O365RestAPIDetails");
		Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, QueryConstants.EQUAL , false);
		DataObject account = CommonUtil.getPersistence().get(tables, c);
		if(!account.isEmpty()) {
			restDetails = new JSONObject();
			Row r = account.getFirstRow("O365RestAPIDetails");
			Row accountRow = account.getFirstRow("O365AccountConfiguration");
			restDetails.put("APPLICATION_ID", r.get("APPLICATION_ID"));
			restDetails.put("APPLICATION_NAME", r.get("APPLICATION_NAME"));
			restDetails.put("APPLICATION_OBJECT_ID", r.get("APPLICATION_OBJECT_ID"));
			restDetails.put("APPLICATION_REPLY_URLS", r.get("APPLICATION_REPLY_URLS"));
			restDetails.put("O365_ACCOUNT_ID", accountRow.get("O365_ACCOUNT_ID"));
			restDetails.put("REST_API_AUTH_ENABLED", accountRow.get("REST_API_AUTH_ENABLED"));
			restDetails.put("REST_API_AUTH_STATUS", accountRow.get("REST_API_AUTH_ENABLED"));
			restDetails.put("IS_NEW_APP", false);
			restDetails.put("AZURE_AD_APP_STATUS", accountRow.get("AZURE_AD_APP_STATUS"));
			restDetails.put("O365_ACCOUNT", accountRow.get("O365_ACCOUNT"));
			restDetails.put("USER_NAME", accountRow.get("ACCOUNT_NAME"));
			// This consent URL carries a fixed state parameter as well as the client id and login
			// hint.
			restDetails.put("CONSENT_URL", "https://login.microsoftonline.com/"+accountRow.get("O365_ACCOUNT")+"/adminconsent?client_id="+r.get("APPLICATION_ID")+"&state=12345&login_hint="+accountRow.get("ACCOUNT_NAME"));
		}
		return restDetails;
	}
	
	/**
	 * The order matters. Validation runs first and also copies the app's live properties into
	 * restAppDetails. Only then is the stored row matched by O365_ACCOUNT_ID updated from that
	 * enriched object, and the status set to SUCCESS. A validation failure throws before anything
	 * is written.
	 */
	public static void updateAzureADApp(JSONObject restAppDetails) throws Exception {
		validateAzureAdApp(restAppDetails);
		Criteria c = new Criteria(Column.getColumn("O365RestAPIDetails", "O365_ACCOUNT_ID"), restAppDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
		CommonUtil.updateRow("O365RestAPIDetails", c, restAppDetails);
		azureAppAccessGranted(restAppDetails, "SUCCESS");
	}
	
	private static void validateAzureAdApp(JSONObject restAppDetails) throws Exception {
		
		try {
			
			//Reply URL validation
			
			JSONObject account = Office365Handler.getAccountDetails(Long.valueOf(restAppDetails.getLong("O365_ACCOUNT_ID")));
			account.put("USER_NAME", account.get("ACCOUNT_NAME"));
			ApplicationTokenCredentials credentials = new ApplicationTokenCredentials(restAppDetails.getString("APPLICATION_ID"), account.getString("O365_ACCOUNT"), restAppDetails.getString("APPLICATION_SECRET"), AzureEnvironment.AZURE);
			// The token is for the Azure AD Graph endpoint of the AZURE environment, which is the
			// same resource the applications URL below targets.
			String authToken = credentials.getToken(AzureEnvironment.AZURE.graphEndpoint());
			JSONArray replyURLS = getReplyURLs();
			String urlString = "https://graph.windows.net/"+account.getString("O365_ACCOUNT")+"/applications/";

			Map<String,String> headers = new HashMap<>();
			headers.put("authorization", "Bearer "+ authToken);
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");

			OkHttpClient httpClient = new OkHttpClient().newBuilder()
					.build();
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(urlString)
					.client(httpClient)
					.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.build();
			
			MSRestAPIInterface service = retrofit.create(MSRestAPIInterface.class);
			Map<String, String> query = new HashMap<>();
			query.put("api-version", "1.6");
			urlString += restAppDetails.getString("APPLICATION_OBJECT_ID")+"/";

			Call<ResponseBody> call = service.getRawjson(urlString, query, headers);
			Response<ResponseBody> response = call.execute();
			if(response.isSuccessful() && response.body()!=null) {
				JSONObject app = new JSONObject(response.body().string());
				JSONArray appReplyUrls = app.getJSONArray("replyUrls");
				boolean urlMatched = false;
				// The labelled break leaves both loops at the first qualifying match; localhost
				// URLs are skipped because they would match on any host.
				outer :  for (int i = 0; i < replyURLS.length(); i++) {
					for (int j = 0; j < appReplyUrls.length(); j++) {
						if(appReplyUrls.getString(j).equalsIgnoreCase(replyURLS.getString(i))&&!urlMatched&&!replyURLS.getString(i).toLowerCase().contains("://localhost:")) {
							urlMatched = true;
							break outer;
						}
					}
					
				}
				if(!urlMatched) {
					throw new Exception("o365.admin.office_365_stgs.restapi_details_reply_url_must_match");
				}
				// These keys feed the row update in updateAzureADApp, so the stored properties
				// come from Azure and not from the user's input.
				restAppDetails.put("APPLICATION_PROPERTIES", app);
				restAppDetails.put("APPLICATION_NAME", app.get("displayName"));
				restAppDetails.put("APPLICATION_REPLY_URLS", app.get("replyUrls"));
				restAppDetails.put("APPLICATION_URI", app.get("identifierUris"));
			} else {
				throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
			}
			
		} catch(IOException io) {
			// An IOException, as thrown during token acquisition, is reported as a credential
			// error rather than an update error.
			io.printStackTrace();
			throw new Exception("o365.admin.office_365_stgs.restapi_details_credential_error");
			
		} catch(Exception e) {
			e.printStackTrace();
			// Exception messages are used as message keys. The reply-URL key is rethrown
			// unchanged, while every other failure, including the update_error thrown above,
			// becomes update_error.
			if("o365.admin.office_365_stgs.restapi_details_reply_url_must_match".equals(e.getMessage())) {
				throw e;
			}
			throw new Exception("o365.admin.office_365_stgs.restapi_details_update_error");
		}
	}
		
	/**
	 * Updates only AZURE_AD_APP_STATUS on the account configuration row with the given
	 * O365_ACCOUNT_ID. A null status clears it, as checkAndUpdateAppStatus does when an app is
	 * missing, while updateAzureADApp passes "SUCCESS".
	 */
	public static void azureAppAccessGranted(JSONObject restDetails, String status) throws Exception{
		UpdateQuery updateQuery = new UpdateQueryImpl("O365AccountConfiguration");
		updateQuery.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), restDetails.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("AZURE_AD_APP_STATUS", status);
		CommonUtil.getPersistence().update(updateQuery);
	}

}
