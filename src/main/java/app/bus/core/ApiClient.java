/*
 * Fetches transit and bike-share data from a pool of hosts over plain HTTP GET and parses the
 * delimited text replies into model objects. Every public fetch method builds a comma-separated
 * query that starts with clientInfo and a request-type code, then passes it to requestData. The
 * fetch methods split the returned payload line on the "_||", "_@", "_|" and "_," markers.
 * requestData takes the next host from the ApiHostPool, checks the status line and server flags,
 * and recurses onto the next host on any failure. The fetch methods likewise call themselves again
 * while the pool reports hosts left, and return null once it is exhausted.
 */
package app.bus.core;

import android.content.Context;

import app.R;
import model.ArrivalTime;
import model.RouteDirection;
import model.RouteInfo;
import model.Stop;
import model.StationRecord;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ApiClient{

	/**
	 * Set once at construction. It decides which server flags validateFlags checks on every reply,
	 * whatever request type the query itself carries.
	 */
	int mode;
	Context context;
	
	/**
	 * Supplies hosts in turn. Its hasHosts result, read after nextHost, decides both the timeout
	 * and whether any failure is retried.
	 */
	ApiHostPool requester;
	
	/**
	 * Prefix of every query: the app name string, the package versionCode and a trailing comma,
	 * e.g. "name,42,". Falls back to "UNKNOWN_APP,0," when the lookup throws.
	 */
	String clientInfo;
	
	/**
	 * Start at -1, which isValidFlag rejects. Each reply whose status line contains OK overwrites
	 * them, so they always hold the flags of the latest such reply.
	 */
	int firstFlag = -1;
	int secondFlag = -1;
	int thirdFlag = -1;
	int fourthFlag = -1;
	int returnFlag = -1;
	/**
	 * Receives the first field of the last status line that contained OK.
	 */
	String warningMessage = "";
	
	/**
	 * Codes sent right after clientInfo in the query, so fetchSummaries for route 7 sends
	 * "name,42,2,10,7".
	 */
	public final int REQUESTTYPE_GROUPED_DETAIL = 1;
	public final int REQUESTTYPE_GROUPED_SUMMARY = 2;
	public final int REQUESTTYPE_ENTRY_DETAIL = 3;
	public final int REQUESTTYPE_ENTRY_DETAIL_ETA = 4;
	public final int REQUESTTYPE_ENTRY_SUMMARIES = 5;
	public final int REQUESTTYPE_GROUPED_SUMMARY_FROM_COORD = 8;
	
	public ApiClient(Context current, int typeId){
		context = current;
		mode = typeId;
		requester = new ApiHostPool(current);
		try{
			clientInfo = current.getResources().getString(R.string.api_app_name) + "," + current.getPackageManager().getPackageInfo(current.getPackageName(), 0).versionCode + ",";
		}catch(Exception e){
			clientInfo = "UNKNOWN_APP,0,";
		}
	}
	
	// the server flags relevant to the current mode must each be 1 or 2
	private boolean validateFlags(){
		// Grouped detail and summary modes need the first two flags, entry summaries the third and
		// coordinate mode the fourth. Modes 3 and 4 check nothing and always pass.
		if(mode == REQUESTTYPE_GROUPED_DETAIL || mode == REQUESTTYPE_GROUPED_SUMMARY){
			if(!isValidFlag(firstFlag)){
				return false;
			}
			if(!isValidFlag(secondFlag)){
				return false;
			}
		}else if(mode == REQUESTTYPE_ENTRY_SUMMARIES){
			if(!isValidFlag(thirdFlag)){
				return false;
			}
		}else if(mode == REQUESTTYPE_GROUPED_SUMMARY_FROM_COORD){
			if(!isValidFlag(fourthFlag)){
				return false;
			}
		}
		return true;
	}
	
	public StationRecord[] fetchBikeStations(int region){
		try{
			// For region 3 the query reads "name,42,5,3". The payload holds one station per "_|"
			// record, with nine "_," fields in fixed order.
			String result = requestData(clientInfo + REQUESTTYPE_ENTRY_SUMMARIES + "," + region);
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			String[] lines = result.split("_\\|");
			StationRecord[] data = new StationRecord[lines.length];
			for(int i = 0; i < data.length; i++){
				String[] parts = lines[i].split("_,");
				data[i] = new StationRecord(region);
				data[i].stationId = Integer.parseInt(parts[0]);
				data[i].name = parts[1];
				data[i].address = parts[2];
				data[i].availableBikes = Integer.parseInt(parts[3]);
				data[i].freeDocks = Integer.parseInt(parts[4]);
				data[i].status = Integer.parseInt(parts[5]);
				data[i].latitude = Double.parseDouble(parts[6]);
				data[i].longitude = Double.parseDouble(parts[7]);
				data[i].totalDocks = Integer.parseInt(parts[8]);
			}
			return data;
		}catch(Exception e){
			e.printStackTrace();
			// An ERROR payload, a null result, a missing field or a bad number all land here. The
			// retry calls requestData again, which takes the next host, so the recursion ends only
			// when the pool runs out.
			if(requester.hasHosts()){
				return fetchBikeStations(region);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Asks for live detail on each arrival in one request, sending region and code pairs such as
	 * "3,A12,3,B7,". Reply record i is matched to forArrivals[i], so the reply must not have more
	 * records than the input.
	 */
	public ArrivalTime[] fetchDetails(ArrivalTime[] forArrivals){
		try{
			String arguments = "";
			for(int i = 0; i < forArrivals.length; i++){
				arguments += forArrivals[i].region + "," + forArrivals[i].code + ",";
			}
			System.out.println(arguments);
			String result = requestData(clientInfo + REQUESTTYPE_ENTRY_DETAIL_ETA + "," + arguments);
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			String[] lines = result.split("_\\|");
			ArrivalTime[] data = new ArrivalTime[lines.length];
			for(int i = 0; i < data.length; i++){
				String[] parts = lines[i].split("_,");
				// Region and code come from the request. Region is overwritten from field 11 when
				// the full record is present.
				data[i] = new ArrivalTime(forArrivals[i].region);
				data[i].code = forArrivals[i].code;
				try{
					data[i].routeId = Integer.parseInt(parts[0]);
					// A record with a single field carries just the route id, and the other fields
					// keep their defaults.
					if(parts.length > 1){
						data[i].distance = Integer.parseInt(parts[1]);
						data[i].speed = Integer.parseInt(parts[2]);
						data[i].stopId = Integer.parseInt(parts[3]);
						data[i].direction = Integer.parseInt(parts[4]);
						data[i].arrivalState = Integer.parseInt(parts[5]);
						data[i].operatorId = Integer.parseInt(parts[6]);
						data[i].delay = Integer.parseInt(parts[7]);
						data[i].bearing = Integer.parseInt(parts[8]);
						// coordinates are optional
						try{
							data[i].latitude = Double.parseDouble(parts[9]);
							data[i].longitude = Double.parseDouble(parts[10]);
						}catch(Exception e){
						}
						data[i].region = Integer.parseInt(parts[11]);
					}
				}catch(Exception e){
					e.printStackTrace();
					// A bad field marks only this entry with routeId -1 instead of failing the
					// batch. Fields parsed before the error keep their values.
					data[i].routeId = -1;
				}
			}
			return data;
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return fetchDetails(forArrivals);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Returns the payload line of a reply, or null once every host has failed. Every failure path
	 * recurses with the same query, so each attempt goes to the next host.
	 */
	public String requestData(String query){
		String response;
		try{
			String[] responseLines;
			String finalURL = String.format("http://%s/%s/%s", requester.nextHost(), context.getString(R.string.api_app_name), query);
			System.out.println("URL = " + finalURL);
			HttpGet httpGet = new HttpGet(finalURL);
			int timeoutConnection = 0;
			httpGet.setHeader(new BasicHeader("Cache-Control", "no-cache"));
			// hasHosts is asked after nextHost, so the 10-second connect and read limits apply
			// only while another host remains. The last host gets timeout 0, which HttpClient
			// treats as no limit.
			if(requester.hasHosts()){
				timeoutConnection = 10000;
			}
			BasicHttpParams basicHttpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(basicHttpParams, timeoutConnection);
            HttpConnectionParams.setSoTimeout(basicHttpParams, timeoutConnection);
			DefaultHttpClient httpClient = new DefaultHttpClient(basicHttpParams);
			HttpResponse httpResponse = httpClient.execute(httpGet);

			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200){
				response = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
				System.out.println(response);
				responseLines = response.split("\n");
				// first line holds the status text and four server flags, second line the payload
				if(responseLines[0].contains("OK")){
					// Status fields are the warning text followed by four integer flags. Fewer
					// fields or a non-number throws into the catch.
					String[] flags = responseLines[0].split("_,");
					warningMessage = flags[0];
					firstFlag = Integer.parseInt(flags[1]);
					secondFlag = Integer.parseInt(flags[2]);
					thirdFlag = Integer.parseInt(flags[3]);
					fourthFlag = Integer.parseInt(flags[4]);
				}else{
					if(requester.hasHosts()){
						return requestData(query);
					}else{
						return null;
					}
				}
				// The flags are stored before this check, so a rejected reply still leaves its
				// flags in the fields.
				if(!validateFlags()){
					if(requester.hasHosts()){
						return requestData(query);
					}else{
						return null;
					}
				}
				return responseLines[1];
			}else{
				if(requester.hasHosts()){
					return requestData(query);
				}else{
					return null;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return requestData(query);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Loads full stops and live arrivals for every direction of a route. It always queries region
	 * 10 and tags every stop and arrival with region 10.
	 */
	public Route fetchGroups(int routeId){
		String[] lines;
		String[] routeSegments;
		try{
			String result = requestData(clientInfo + REQUESTTYPE_GROUPED_DETAIL + ",10," + routeId);
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			// Directions are split on "_||" before records are split on "_|", because the longer
			// marker contains the shorter one. Each direction then holds an id, a name, a stop
			// list and an optional arrival list, separated by "_@".
			routeSegments = result.split("_\\|\\|");
			
			Route routeData = new Route(routeId, null);
			for(String single : routeSegments){
				lines = single.split("_@");
				RouteDirection singleDir = new RouteDirection(Integer.parseInt(lines[0]), lines[1]);
				routeData.addDirection(singleDir);
				String[] stops = lines[2].split("_\\|");
				for(String stopString : stops){
					String[] parts = stopString.split("_,");
					// Stop fields 5 and 6 are skipped. Fields 7 and 8 are coordinates, and they
					// stay unset when absent.
					Stop stop = new Stop(10);
					stop.stopId = Integer.parseInt(parts[0]);
					stop.direction = Integer.parseInt(parts[1]);
					stop.platform = Integer.parseInt(parts[2]);
					stop.name = parts[3];
					stop.routeId = singleDir.id;
					try{
						stop.eta = Integer.parseInt(parts[4]);
					}catch(Exception e){
						// -99 marks a missing or non-numeric eta, the same sentinel every parser
						// here uses.
						stop.eta = -99;
					}
					try{
						stop.latitude = Double.parseDouble(parts[7]);
						stop.longitude = Double.parseDouble(parts[8]);
					}catch(Exception e){}
					singleDir.addStop(stop);
				}
				// The arrival section is optional. Without it the direction has stops only.
				if(lines.length > 3){
					String[] arrivals = lines[3].split("_\\|");
					for(String value : arrivals){
						String[] parts = value.split("_,");
						ArrivalTime arrival = new ArrivalTime(10);
						arrival.code = parts[0];
						arrival.stopId = Integer.parseInt(parts[1]);
						arrival.nextStopIndex = Integer.parseInt(parts[2]);
						arrival.status = Integer.parseInt(parts[3]);
						arrival.speed = Integer.parseInt(parts[4]);
						arrival.load = Integer.parseInt(parts[5]);
						arrival.distance = Integer.parseInt(parts[6]);
						arrival.delay = Integer.parseInt(parts[7]);
						arrival.bearing = Integer.parseInt(parts[8]);
						arrival.routeId = routeData.routeId;
						arrival.direction = singleDir.id;
						try{
							arrival.latitude = Double.parseDouble(parts[9]);
							arrival.longitude = Double.parseDouble(parts[10]);
						}catch(Exception e){}
						singleDir.arrivals.add(arrival);
					}
				}
			}

			return routeData;
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return fetchGroups(routeId);
			}else{
				return null;
			}
		}
	}

	/**
	 * Same layout as fetchGroups but with the summary request type. Its stop records hold only id,
	 * direction and eta, so names, platforms and coordinates stay unset.
	 */
	public Route fetchSummaries(int routeId){
		String[] lines;
		String[] routeSegments;
		try{
			String result = requestData(clientInfo + REQUESTTYPE_GROUPED_SUMMARY + ",10," + routeId);
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			routeSegments = result.split("_\\|\\|");

			Route routeData = new Route(routeId, null);
			for(String single : routeSegments){
				lines = single.split("_@");
				RouteDirection singleDir = new RouteDirection(Integer.parseInt(lines[0]), lines[1]);
				routeData.addDirection(singleDir);
				String[] stops = lines[2].split("_\\|");
				for(String stopString : stops){
					String[] parts = stopString.split("_,");
					Stop stop = new Stop(10);
					stop.stopId = Integer.parseInt(parts[0]);
					stop.direction = Integer.parseInt(parts[1]);
					stop.routeId = singleDir.id;
					try{
						stop.eta = Integer.parseInt(parts[2]);
					}catch(Exception e){
						stop.eta = -99;
					}
					singleDir.addStop(stop);
				}
				if(lines.length > 3){
					String[] arrivals = lines[3].split("_\\|");
					for(String value : arrivals){
						String[] parts = value.split("_,");
						ArrivalTime arrival = new ArrivalTime(10);
						arrival.code = parts[0];
						arrival.stopId = Integer.parseInt(parts[1]);
						arrival.nextStopIndex = Integer.parseInt(parts[2]);
						arrival.status = Integer.parseInt(parts[3]);
						arrival.speed = Integer.parseInt(parts[4]);
						arrival.load = Integer.parseInt(parts[5]);
						arrival.distance = Integer.parseInt(parts[6]);
						arrival.delay = Integer.parseInt(parts[7]);
						arrival.bearing = Integer.parseInt(parts[8]);
						arrival.routeId = routeData.routeId;
						arrival.direction = singleDir.id;
						try{
							arrival.latitude = Double.parseDouble(parts[9]);
							arrival.longitude = Double.parseDouble(parts[10]);
						}catch(Exception e){}
						singleDir.arrivals.add(arrival);
					}
				}
			}

			return routeData;
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return fetchSummaries(routeId);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Builds a fresh RouteInfo that copies the identifying fields of record, then fills its stops
	 * and arrivals from a grouped-detail reply. The same record is passed unchanged to every
	 * retry.
	 */
	public RouteInfo refreshRecord(RouteInfo record){
		String[] lines;
		String[] brokenBySegments;
		String[] brokenByStops;
		
		RouteInfo newRecord = new RouteInfo(record.region);
		newRecord.routeId = record.routeId;
		newRecord.name = record.name;
		newRecord.departure = record.departure;
		newRecord.destination = record.destination;
		newRecord.description = record.description;
		newRecord.uid = record.uid;
		try{
			String result;
			// A routeId of -1 means the route is looked up by uid instead.
			if(record.routeId != -1){
				result = requestData(clientInfo + REQUESTTYPE_GROUPED_DETAIL + "," + record.region + "," + record.routeId);
			}else{
				result = requestData(clientInfo + REQUESTTYPE_GROUPED_DETAIL + "," + record.region + "," + record.uid);
			}
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			// The payload is a stop section and an optional arrival section split on "_@". Each
			// section holds "_|" records.
			lines = result.split("_@");
			brokenBySegments = lines[0].split("_\\|");
			
			for(int i = 0; i < brokenBySegments.length; i++){
				brokenByStops = brokenBySegments[i].split("_,");
				Stop stop = new Stop(record.region);
				stop.stopId = Integer.parseInt(brokenByStops[0]);
				stop.direction = Integer.parseInt(brokenByStops[1]);
				stop.platform = Integer.parseInt(brokenByStops[2]);
				stop.name = brokenByStops[3];
				stop.routeId = record.routeId;
				stop.note = brokenByStops[5];
				stop.seqNo = Integer.parseInt(brokenByStops[6]);
				stop.returnDestination = record.departure;
				stop.baseDestination = record.destination;
				stop.routeName = record.name;
				// Forward stops head to the record's destination, and all others to its departure
				// point.
				if(stop.direction == Stop.forwardDirection){
					stop.destination = record.destination;
				}else{
					stop.destination = record.departure;
				}
				// values are scaled by 60 except for service types 0 and 1 or negative values
				try{
					// Interval 5 in region 3 gives eta 300, while 5 in region 1, or -2 in any
					// region, is kept as is.
					int interval = Integer.parseInt(brokenByStops[4]);
					if(record.region == 0 || record.region == 1 || interval < 0){
						stop.eta = interval;
					}else{
						stop.eta = interval * 60;
					}
				}catch(Exception e){
					stop.eta = -99;
				}
				try{
					// Coordinates are read only when the record has at least nine fields.
					if(brokenByStops.length >= 9){
						stop.latitude = Double.parseDouble(brokenByStops[7]);
						stop.longitude = Double.parseDouble(brokenByStops[8]);
					}
				}catch(Exception e){
				}
				newRecord.addStop(stop);
			}
			if(lines.length > 1){
				brokenBySegments = lines[1].split("_\\|");
				for(int i = 0; i < brokenBySegments.length; i++){
					String[] parts = brokenBySegments[i].split("_,");
					ArrivalTime arrival = new ArrivalTime(record.region);
					arrival.code = parts[0];
					arrival.stopId = Integer.parseInt(parts[1]);
					// Unlike fetchGroups, field 2 here is the direction, not the next stop index.
					arrival.direction = Integer.parseInt(parts[2]);
					arrival.status = Integer.parseInt(parts[3]);
					arrival.speed = Integer.parseInt(parts[4]);
					arrival.load = Integer.parseInt(parts[5]);
					arrival.distance = Integer.parseInt(parts[6]);
					arrival.delay = Integer.parseInt(parts[7]);
					arrival.bearing = Integer.parseInt(parts[8]);
					arrival.routeId = record.routeId;
					try{
						arrival.latitude = Double.parseDouble(parts[9]);
						arrival.longitude = Double.parseDouble(parts[10]);
					}catch(Exception e){
					}
					newRecord.arrivals.add(arrival);
				}
			}

			return newRecord;
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return refreshRecord(record);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Summary counterpart of refreshRecord. Only region and routeId carry over, so name,
	 * destinations and uid are not copied into the result. Stops get id, direction, eta and an
	 * optional fourth-field note.
	 */
	public RouteInfo refreshRecordBasic(RouteInfo record){
		String[] lines;
		String[] brokenBySegments;
		String[] brokenByStops;
		
		RouteInfo newRecord = new RouteInfo(record.region);
		try{
			String result;
			if(record.routeId != -1){
				result = requestData(clientInfo + REQUESTTYPE_GROUPED_SUMMARY + "," + record.region + "," + record.routeId);
			}else{
				result = requestData(clientInfo + REQUESTTYPE_GROUPED_SUMMARY + "," + record.region + "," + record.uid);
			}
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			lines = result.split("_@");
			brokenBySegments = lines[0].split("_\\|");
			
			for(int i = 0; i < brokenBySegments.length; i++){
				brokenByStops = brokenBySegments[i].split("_,");
				Stop stop = new Stop(record.region);
				stop.stopId = Integer.parseInt(brokenByStops[0]);
				stop.direction = Integer.parseInt(brokenByStops[1]);
				stop.routeId = record.routeId;
				try{
					int interval = Integer.parseInt(brokenByStops[2]);
					if(record.region == 0 || record.region == 1 || interval < 0){
						stop.eta = interval;
					}else{
						stop.eta = interval * 60;
					}
				}catch(Exception e){
					stop.eta = -99;
				}
				if(brokenByStops.length >= 4){
					stop.note = brokenByStops[3];
				}
				newRecord.addStop(stop);
			}
			if(lines.length > 1){
				brokenBySegments = lines[1].split("_\\|");
				for(int i = 0; i < brokenBySegments.length; i++){
					String[] parts = brokenBySegments[i].split("_,");
					ArrivalTime arrival = new ArrivalTime(record.region);
					arrival.code = parts[0];
					arrival.stopId = Integer.parseInt(parts[1]);
					arrival.direction = Integer.parseInt(parts[2]);
					arrival.status = Integer.parseInt(parts[3]);
					arrival.speed = Integer.parseInt(parts[4]);
					arrival.load = Integer.parseInt(parts[5]);
					arrival.distance = Integer.parseInt(parts[6]);
					arrival.delay = Integer.parseInt(parts[7]);
					arrival.bearing = Integer.parseInt(parts[8]);
					arrival.routeId = record.routeId;
					try{
						arrival.latitude = Double.parseDouble(parts[9]);
						arrival.longitude = Double.parseDouble(parts[10]);
					}catch(Exception e){
					}
					newRecord.arrivals.add(arrival);
				}
			}

			return newRecord;
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return refreshRecordBasic(record);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Refreshes eta for a batch of stops in one request, sending region, route, direction and stop
	 * id for each stop. Result i pairs with refs[i] and takes over its index, so callers can map
	 * it back.
	 */
	public Stop[] syncEntries(Stop[] refs){
		String[] lines;
		String[] stopSegments;
		Stop[] returnedVals = null;
		try{
			String arguments = "";
			for(int i = 0; i < refs.length; i++){
				arguments += refs[i].region + "," + refs[i].routeId + "," + refs[i].direction + "," + refs[i].stopId + ",";
			}
			System.out.println(arguments);
			String result = requestData(clientInfo + REQUESTTYPE_ENTRY_DETAIL + "," + arguments);
			if(result == null || result.contains("ERROR")){
				throw new Exception();
			}
			lines = result.split("_\\|");
			returnedVals = new Stop[lines.length];
			for(int i = 0; i < returnedVals.length; i++){
				stopSegments = lines[i].split("_,");
				returnedVals[i] = new Stop(refs[i].region);
				returnedVals[i].index = refs[i].index;
				// values are scaled by 60 except for service type 1 or negative values
				try{
					int interval = Integer.parseInt(stopSegments[0]);
					// Here only region 1 is exempt from scaling, so region 0 with interval 3
					// becomes 180, unlike in refreshRecord.
					if(refs[i].region == 1 || interval < 0){
						returnedVals[i].eta = interval;
					}else{
						returnedVals[i].eta = interval * 60;
					}
				}catch(Exception e){
					returnedVals[i].eta = -99;
				}
				try{
					if(stopSegments.length > 1){
						// Region 2 reads a platform only when the raw value was -50, which stays
						// -50 because negative values are not scaled. Regions 5 and 8 read a note
						// instead, and other regions ignore field 1.
						if(refs[i].region == 2){
							if(returnedVals[i].eta == -50){
								returnedVals[i].platform = Integer.parseInt(stopSegments[1]);
							}
						}else if(refs[i].region == 5 || refs[i].region == 8){
							returnedVals[i].note = stopSegments[1];
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					// A bad second field sets platform to 0 and note to the text "null", keeping
					// the eta already parsed.
					returnedVals[i].platform = 0;
					returnedVals[i].note = "null";
				}
			}
			return returnedVals;
		}catch(Exception e){
			e.printStackTrace();
			if(requester.hasHosts()){
				return syncEntries(refs);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Only 1 and 2 pass, so the initial -1 fails until a reply supplies a flag.
	 */
	private boolean isValidFlag(int flagVal){
		return flagVal == 1 || flagVal == 2;
	}

}
