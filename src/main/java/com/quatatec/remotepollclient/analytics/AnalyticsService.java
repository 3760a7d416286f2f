/*
 * Records usage analytics for one run of the client: a software record built at startup and a list
 * of connection records, one per session started by direct IP or over the web. Starting a
 * connection closes the open one first. Receiver-count changes from ReceiverManagerService reach
 * the open connection through the Observer callback. At shutdown the open connection is closed,
 * and everything is serialized to JSON grouped by table name and posted to the analytics URL of
 * the selected region.
 */
package com.quatatec.remotepollclient.analytics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.analytics.models.AnalyticData;
import com.quatatec.remotepollclient.analytics.models.Connection;
import com.quatatec.remotepollclient.analytics.models.Software;
import com.quatatec.remotepollclient.api.models.region.Region;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;
import com.quatatec.remotepollclient.settings.SettingsService;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("analyticsService")
public class AnalyticsService implements Observer {
	protected final static Logger LOGGER = LoggerFactory.getLogger(AnalyticsService.class);
	
	/**
	 * Filled in by initialize(); its getSoftware_id() value is copied into each connection record.
	 */
	public Software software;
	/**
	 * The connection still open, or null when none is; only this record receives responder and
	 * receiver updates.
	 */
	public Connection currentConnection;
	/**
	 * Every connection started during the run, closed ones included, in start order; nothing
	 * removes entries, so all of them are sent at shutdown.
	 */
	public ArrayList<Connection> connections;
	@Autowired
    private SettingsService settingsService;
	@Autowired
	private ReceiverManagerService receiverManagerService;
	
	/**
	 * Runs after injection because the app id and the observer registration need settingsService
	 * and receiverManagerService to be set.
	 */
	@PostConstruct
	public void initialize() {
		software = new Software();
		software.setStart_time(new Date());
		software.setLanguage(LocaleContextHolder.getLocale().getLanguage());
		software.setJava_version(System.getProperty("java.version"));
		// Reads the manifest implementation version of the application package, which is null when
		// the manifest does not provide one.
		software.setSoftware_version(RemotePollClientApplication.class.getPackage().getImplementationVersion());
		software.setOs_platform(System.getProperty("os.name"));
		software.setOs_version(System.getProperty("os.version"));
		software.setSystem_id(settingsService.getAppId());
		
		connections = new ArrayList<Connection>();
		receiverManagerService.addObserver(this);
	}
		
	/**
	 * Ends the previous connection by stamping its end time; the old record stays in connections
	 * and is still reported.
	 */
	public void StartConnection_IP (String description) {
		if (currentConnection != null) {
			currentConnection.setEnd_time(new Date());
		}
		currentConnection = new Connection();
		
		currentConnection.setSoftware_id(software.getSoftware_id());
		currentConnection.setStart_time(new Date());
		currentConnection.setDirect_ip(true);
		// Only whether a description was given is recorded, not its text; null and "" both give
		// false.
		currentConnection.setDescription_used(description != null && !description.isEmpty());
		// Receiver count at start; later changes arrive through update().
		currentConnection.setReceivers(receiverManagerService.getReceiverCount());
		
		connections.add(currentConnection);
	}
	
	/**
	 * Like StartConnection_IP, but marks the record as not direct IP and stores the instructor and
	 * responseware session ids; sessionId is not stored.
	 */
	public void StartConnection_Web (String description, String sessionId, String instructorId, String responseWareSessionUuid) {
		if (currentConnection != null) {
			currentConnection.setEnd_time(new Date());
		}
		currentConnection = new Connection();
		
		currentConnection.setSoftware_id(software.getSoftware_id());
		currentConnection.setResponseware_session_id(responseWareSessionUuid);
		currentConnection.setStart_time(new Date());
		currentConnection.setDirect_ip(false);
		currentConnection.setDescription_used(description != null && !description.isEmpty());
		currentConnection.setInstructor_id(instructorId);
		currentConnection.setReceivers(receiverManagerService.getReceiverCount());
		
		connections.add(currentConnection);
	}
	
	/**
	 * With no open connection this only sets currentConnection to null, so a repeated call, such
	 * as the one in destroy(), changes no end time.
	 */
	public void EndConnection() {
		if (currentConnection != null) {
			currentConnection.setEnd_time(new Date());
		}
		currentConnection = null;
	}
	
	/**
	 * Counts that arrive while no connection is open are dropped.
	 */
	public void setResponders(int count) {
		if (currentConnection != null) {
			currentConnection.setResponders(count);
		}
	}	
	
	/**
	 * Builds the table groups: "software" with its single record, then "connection" with every
	 * record only when at least one exists; returns null if JSON conversion fails, which destroy()
	 * treats as nothing to send.
	 */
	private String GenerateAnalyticData() {
		String result = null;
					
		try {
			ArrayList<AnalyticData> data = new ArrayList<AnalyticData>();
			AnalyticData newData = new AnalyticData();
			newData.setTable_name("software");
			newData.getRecords().add(software);
			data.add(newData);
			
			if (connections.size() > 0) {
				newData = new AnalyticData();
				newData.setTable_name("connection");
				
				for (Connection connection : connections) {
					newData.getRecords().add(connection);
				}
				data.add(newData);
			}
			
			result = RPJsonUtils.convertToJson(data);
		} catch (JsonProcessingException e) {
			LOGGER.error("Exception occurred in GeneratingAnalyticsData", e);
		}
		
		return result;
	}
	
	/**
	 * On shutdown closes any open connection, stamps the software end time and posts once; nothing
	 * is sent when serialization fails or no region is selected.
	 */
	@PreDestroy
	public void destroy(){		
		EndConnection();
		software.setEnd_time(new Date());
		
		String data = GenerateAnalyticData();
		
		if (data != null) {			
			Region selectedRegion = settingsService.getCurrentRegion();
			if (selectedRegion != null) {
				AnalyticsApi analyticsApi = new AnalyticsApi(selectedRegion.getAnalyticsServerUrl());
				analyticsApi.pushAnalytics(data);
			}
		}				
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only notifications from the receiver manager with a null argument refresh the count, and
		// only while a connection is open.
		if (o instanceof ReceiverManagerService) {
			if (arg == null && currentConnection != null)
				currentConnection.setReceivers(receiverManagerService.getReceiverCount());
		}
	}
	
}
