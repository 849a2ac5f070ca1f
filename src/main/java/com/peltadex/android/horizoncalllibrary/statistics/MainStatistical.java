/*
 * Records how long the user stays on each screen and periodically reports the totals to a node.
 * onPageStart appends a HistoryRouting with the screen code and start time; onPageEnd, on pause,
 * turns that start time into a stay duration and merges back-to-back visits to one screen.
 * pendingToNode starts a one-second preference watcher and a periodic sender. sendNode loads saved
 * history from external storage into the buffer, appends finished entries as "code[ms];", and
 * sends it through executeSend or, offline, writes it back to the file. The list and buffer are
 * static state shared by UI callbacks and scheduler threads.
 */
package com.peltadex.android.horizoncalllibrary.statistics;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.network_v2.DbAdminNodeRequest;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.DbAdminSubInstruction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MainStatistical {
	private static final String TAG = "MainStatistical";

	private static ScheduledExecutorService executor;
	private static ScheduledExecutorService listener;
	public static StringBuilder history = new StringBuilder();
	/**
	 * Send period in milliseconds, one hour by default; the watcher replaces it with the
	 * preference value in minutes times 60000.
	 */
	public static int pendingCycle = 1000 * 60 * 60;
	private static long startDate = 0;
	private static long endDate = 0;
	private static List<HistoryRouting> historyRoutings = new ArrayList<HistoryRouting>();
	/**
	 * Last interval, in minutes, applied from preferences; a watcher tick acts only when the
	 * preference differs from it.
	 */
	private static int orginalStatisticsPublishingInterval = 0;
	
	public static synchronized void onPageEnd(String page, boolean isOnPause) {
		// The main screen's code is never recorded.
		if (!page.equals(StatisticsConstants.MainActivity)) {
			endDate = System.currentTimeMillis();
            if(isOnPause) {//Merge consecutive visits to the same page, otherwise store the stay time of the last page
            	// An entry's st holds its start time until this method turns it into a duration.
            	// When the last two entries share a screen code, the earlier one's duration grows
            	// by the latest visit's length and the latest is dropped: an earlier 5000 ms plus
            	// a visit from 100000 to 103000 gives 8000.
            	if(historyRoutings.size() >= 2 && historyRoutings.get(historyRoutings.size() - 1).getAn().equals(historyRoutings.get(historyRoutings.size() - 2).getAn())) {
            		HistoryRouting temp = historyRoutings.get(historyRoutings.size() - 2);
            		long st = historyRoutings.get(historyRoutings.size() - 2).getSt();
            		temp.setSt(endDate - historyRoutings.get(historyRoutings.size() - 1).getSt() + st);
            		historyRoutings.remove(historyRoutings.size() - 1);//remove the duplicate one
            	} else {
            		if(historyRoutings.size() >= 1) {
            			// Otherwise the last entry's start time becomes endDate minus that time,
            			// its stay in milliseconds.
            			historyRoutings.get(historyRoutings.size() - 1).setSt(endDate - historyRoutings.get(historyRoutings.size() - 1).getSt());
            		}
            	}
            	startDate = System.currentTimeMillis();//Reset start time
            }
            
            // Without a pause the list is left unchanged and only logged.
            String jsonString = ConvertToJsonString(historyRoutings);
            Session.logMessage(TAG, jsonString);
		}
	}

	private static String ConvertToJsonString(List<HistoryRouting> historyRoutings) {		
		JSONArray jsonArray = new JSONArray();
		try {
			for (HistoryRouting r : historyRoutings){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("an", r.getAn());
				jsonObject.put("st", r.getSt());
				jsonArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArray.toString();       
	}
	
	public static synchronized void onPageStart(String page, boolean isOnResume) {
		if (!page.equals(StatisticsConstants.MainActivity)) {
			startDate = System.currentTimeMillis();
            if(isOnResume) {
            	HistoryRouting historyRouting = new HistoryRouting(page, startDate);
                historyRoutings.add(historyRouting);                
            }
		}
	}

	public static void pendingToNode() {
		try {
			statisticsPublishingIntervalChangeListener();
		} catch (Exception e) {
			Session.logMessage(TAG, "statisticsPublishingInterval change exception" + e);
		}

		// The watcher starts first; each changed interval it sees shuts the sender down and
		// reschedules it with the new period.
		executePending();
	}

	public static void executePending() {
		Session.logMessage(TAG, "listening...executePending1:" + MainStatistical.pendingCycle);
		executor = Executors.newScheduledThreadPool(1);
		
		// The period is read once here, so a new pendingCycle only takes effect when this method
		// runs again; the first send runs at once.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Session.logMessage(TAG, "executePending2...");
				sendNode(historyRoutings);
			}
		}, 0, MainStatistical.pendingCycle, TimeUnit.MILLISECONDS);
	}

	private static void statisticsPublishingIntervalChangeListener() {
		listener = Executors.newScheduledThreadPool(1);
		listener.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Session.logMessage(TAG, "listening...");
				boolean gatherStatistics = Preferences.getBoolean(Preference.GatherStatistics);
				Session.logMessage(TAG, "listening...gatherStatistics:" + gatherStatistics);
				if(gatherStatistics) {
					int statisticsPublishingInterval = Preferences.getInt(Preference.StatisticsPublishingInterval);
					Session.logMessage(TAG, "listening...statisticsPublishingInterval:" + statisticsPublishingInterval);
					// Example: a preference of 15 sets pendingCycle to 900000 and records 15, so
					// later ticks do nothing until the preference changes; zero or negative values
					// are ignored.
					if(statisticsPublishingInterval > 0 && statisticsPublishingInterval != orginalStatisticsPublishingInterval) {
						pendingCycle = 60 * 1000 * Preferences.getInt(Preference.StatisticsPublishingInterval);
						Session.logMessage(TAG, "listening...pendingCycle:" + pendingCycle);
						orginalStatisticsPublishingInterval = pendingCycle / 60 / 1000;
						if(executor != null) {
							executor.shutdown();
							executePending();						
						}
					}
				}
			}
		}, 0, 1000, TimeUnit.MILLISECONDS);
	}

	public static void changePendingCycle(int cycle) {
		// Only stores the value; the running schedule keeps its period until executePending is
		// called again.
		pendingCycle = cycle;
	}

	public static void Close() {
		if(executor != null)
			executor.shutdown();

		if(listener != null)
			listener.shutdown();
	}

	@SuppressLint("SdCardPath")
	public static void saveToLocal() {

		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			FileOutputStream outputStream = null;
			try{
				String fileName = "history.log";
				// The whole buffer overwrites any earlier file rather than being appended to it.
				String path = "/mnt/sdcard/history/";
				File dir = new File(path);
				if(!dir.exists())
				{
					dir.mkdirs();
				}
				outputStream = new FileOutputStream(path+fileName);
				outputStream.write(history.toString().getBytes());//得到字节数组
				outputStream.close();		 	
			}catch (Exception e) {
				Session.logMessage(TAG, "an error occured while writing file...",e);
			} finally {
				if(outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}	

	@SuppressLint("SdCardPath")
	public static String getFromLocal(){

		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			FileInputStream inputStream = null;
			try{
				String fileName = "history.log"; 
				String path = "/mnt/sdcard/history/";
				inputStream = new FileInputStream(path+fileName);
				// Reads the file in one buffer sized by available(); a missing file or read error
				// returns an empty string, as an unmounted card does.
				byte[] data = new byte[inputStream.available()];
				inputStream.read(data);
				inputStream.close();

				Session.logMessage(TAG, "Read file successfully:" + new String(data));
				return new String(data);
			} catch (Exception e) {
				Session.logMessage(TAG, "Read file failed");
			} finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			Session.logMessage(TAG, "At this point SDcard does not exist or can not read and write operations");
		}
		return "";
	}

	@SuppressLint("SdCardPath")
	public static void deleteFromLocal(File file){

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				}else if (file.isDirectory()) {
					// Directory contents are deleted depth-first so the final delete can remove
					// the directory itself.
					File files[] = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFromLocal(files[i]);
					}
				}
				file.delete();
			}	
		} 
	}

	@SuppressLint("SdCardPath")
	public static void sendNode(List<HistoryRouting> historyRoutingList) {

		// With no recorded entries nothing happens, even if saved history waits on the card.
		if(historyRoutingList.size() > 0) { 
			
			String log = getFromLocal();
			if(!"".equals(log)) {
				Session.logMessage(TAG, "start to send the log to the node..");
				StringBuilder sb = new StringBuilder(log);
				// Replaces the in-memory buffer with the saved contents; the file is deleted only
				// when online, since offline the buffer is written back later in this method.
				history = sb;
				
				if(Session.IsOnline()) {
					String fileName = "history.log";
					String path = "/mnt/sdcard/history/";
					File file = new File(path+fileName);
					MainStatistical.deleteFromLocal(file);
				}
			}
			
			// Takes the same class lock as onPageStart and onPageEnd, so they cannot change the
			// list while it is drained.
			synchronized (MainStatistical.class) {
			HistoryRouting recordRouting = null;
			for(HistoryRouting routing: historyRoutingList) {
				// An entry still open keeps a start timestamp in st, far above an hour in
				// milliseconds, so the current visit is carried over rather than sent; only the
				// last such entry survives the clear. Entries ("B", 8000) and ("N", 2500) append
				// "B[8000];N[2500];".
				if(routing.getSt() > 1000 * 60 * 60) {//If page stay long time larger than 1 hour, this pending will be record at the second sending time
					recordRouting = routing;
					startDate = System.currentTimeMillis();//Reset start time
					continue;
				}
				history.append(routing.getAn() + "[" + routing.getSt()+ "];");
			}			
			historyRoutings.clear();
			//If page stay long time larger than 1 hour, this pending will be record at the second sending time
			if(recordRouting != null) {
				historyRoutings.add(recordRouting);
			}
			}
			
			Session.logMessage(TAG, history.toString());
			
			// Offline the buffer goes to the card and is reset, so the next run reloads it from
			// the file.
			if(!Session.IsOnline()) {
				saveToLocal();
				history = new StringBuilder();
			} else {
				executeSend();
			}					
		} 			
	}	

	private static void executeSend() {

		// The request runs on its own thread so the wait below is bounded by
		// TCPSocket.ReceiveTimeout milliseconds.
		ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		Future<NodeStatus> future = executor.submit(new Callable<NodeStatus>(){
			@Override
			public NodeStatus call() throws Exception {
				DbAdminNodeRequest sendStatisticalDataRequest =
						new DbAdminNodeRequest(DbAdminSubInstruction.RecordStatistics, history.toString());
				sendStatisticalDataRequest.SendRequest();

				// A missing response or an Error status counts as failure.
				if(sendStatisticalDataRequest.getNodeResponse() == null || sendStatisticalDataRequest.getNodeResponse().getStatus() == NodeStatus.Error) {
					return NodeStatus.Error;
				}
				return  NodeStatus.OK;
			}
		});
		try {
			NodeStatus result = future.get(TCPSocket.ReceiveTimeout, TimeUnit.MILLISECONDS);
			// Only an OK result sets the user status to 200; on Error, timeout or exception the
			// buffer keeps its contents.
			if(result != null && result != NodeStatus.Error) {
				ServerHub.userInfo.setUserStatus(200);
				//If send log successfully, reset history StringBuilder
				history = new StringBuilder();
			}
		} catch(Exception ex) {
			Session.logMessage("exception", "Exception send hisitory. ", ex);
		} finally {
			executor.shutdown();
		}
	}
}
