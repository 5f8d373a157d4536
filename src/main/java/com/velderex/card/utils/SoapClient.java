/*
 * Wraps remote SOAP calls: each public method packs its arguments into a name-to-value map, sends
 * it through callServer, and parses the text of the reply as a JSONObject. The two-argument
 * callServer targets the handleSoap service, and getRegularBus is the only method that names
 * another service. Each call builds its own request, SOAP 1.1 envelope and HTTP transport, so
 * calls share no state. Any transport or JSON failure propagates to the caller as an exception.
 */
package com.velderex.card.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapClient implements Constants {
	private static final String TAG = "SoapClient";
	/**
	 * Timeout in milliseconds (30 s) given to the HTTP transport on every call.
	 */
	private static final int TIME_OUT = 30000;

	private Object callServer(String soapMethod,
			Map<String, Object> soapRequestParams) throws Exception {

		return callServer("handleSoap", soapMethod, soapRequestParams);
	}

	private Object callServer(String soapName, String soapMethod,
			Map<String, Object> soapRequestParams) throws Exception {

		// The first argument is the namespace of the request element, and soapMethod becomes the
		// operation name.
		final SoapObject request = new SoapObject("http://www.card-vendor.example", soapMethod);
		
		// A null or empty map sends the operation with no properties. Properties follow HashMap
		// iteration order, so their order in the request is unspecified.
		if (soapRequestParams != null && soapRequestParams.size() > 0) {
			Set<String> keys = soapRequestParams.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				request.addProperty(key, soapRequestParams.get(key));
			}
		}

		final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		soapEnvelope.bodyOut = request;

		// soapName is placed in the endpoint path, which is how a caller chooses the service.
		final HttpTransportSE httpTransport = new HttpTransportSE("http://check.card-vendor.example:8090/" + soapName + "?wsdl", TIME_OUT);
		
		// No SOAP action is sent, so the operation is identified only by the request element in
		// the body.
		httpTransport.call(null, soapEnvelope);
		
		// Callers convert this result to text and parse it as a JSON object. A reply that is not
		// JSON object text makes the JSONObject constructor throw.
		return soapEnvelope.getResponse();
	}

	public JSONObject syncDatas(String serialNo,
			String lastSyncTime, int pageSize) throws Exception {
		
		String soapMethod = "syncDatas";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		soapRequestParams.put("lastSyncTime", lastSyncTime);
		// pageSize is boxed to an Integer and sent as a numeric property.
		soapRequestParams.put("pageSize", pageSize);

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject syncUsers(String serialNo,
			String lastSyncTime, int start, int pageSize) throws Exception {
		
		String soapMethod = "syncUsers";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		soapRequestParams.put("lastSyncTime", lastSyncTime);
		soapRequestParams.put("start", start);
		soapRequestParams.put("pageSize", pageSize);
		// pageType is fixed at 1 for every user sync. start and pageSize are sent as given.
		soapRequestParams.put("pageType", 1);

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject listenRecord(String serialNo,
			String srcSN) throws Exception {
		
		String soapMethod = "listenRecord";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		soapRequestParams.put("srcSN", srcSN);

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject listenRecords(String serialNo,
			String srcSNs) throws Exception {
		
		String soapMethod = "listenRecords";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		soapRequestParams.put("srcSNs", srcSNs);

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject updateExtInfo(String serialNo, Map<String, String> extInfos) throws Exception {
		
		String soapMethod = "updateExtInfo";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		
		// Each map entry becomes an object with name and value keys. All of these objects go into
		// one array, which is sent as the single string property jsonData. For example, a map
		// holding a=1 gives [{"name":"a","value":"1"}]. A null extInfos throws before any call is
		// made.
		JSONArray jsonArray = new JSONArray();
		Iterator<String> keys = extInfos.keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			JSONObject entry = new JSONObject();
			entry.put("name", key);
			entry.put("value", extInfos.get(key));
			
			jsonArray.put(entry);
		}
		
		soapRequestParams.put("jsonData", jsonArray.toString());

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject removeListenRecord(String serialNo,
			String srcSN) throws Exception {
		
		String soapMethod = "removeListenRecord";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		soapRequestParams.put("srcSN", srcSN);

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject getRegularBus(String serialNo) throws Exception {
		
		String soapMethod = "getRegularBus";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);

		// Routed to the gpsSoap service instead of handleSoap.
		Object result = callServer("gpsSoap",soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	public JSONObject bindCard(String serialNo,int userId,int cardNo) throws Exception {
		
		String soapMethod = "bindCard";
		final Map<String, Object> soapRequestParams = new HashMap<String, Object>();

		soapRequestParams.put("serialNo", serialNo);
		soapRequestParams.put("userId", userId);
		// cardNo is sent as decimal text, while userId stays numeric.
		soapRequestParams.put("cardNo", String.valueOf(cardNo));

		Object result = callServer(soapMethod, soapRequestParams);
		return new JSONObject(result.toString());
	}
	
	
}
