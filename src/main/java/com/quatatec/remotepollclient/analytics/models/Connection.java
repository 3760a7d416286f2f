/*
 * Plain data record for one client connection, sent as a row of the "connection" analytics table;
 * the getters keep the snake_case field names.
 */
package com.quatatec.remotepollclient.analytics.models;

import java.util.Date;
import java.util.UUID;

public class Connection {
    /**
     * Each instance gets a fresh random UUID string as its id when created, unless
     * setConnection_id replaces it.
     */
    private String connection_id = UUID.randomUUID().toString();
    private String software_id;
    /**
     * Set only for web sessions; stays null for IP connections.
     */
    private String instructor_id;
    /**
     * True for connections started by IP, false for web sessions.
     */
    private boolean direct_ip;
    private String responseware_session_id;
    /**
     * Zero until AnalyticsService.setResponders is called while this record is the open
     * connection.
     */
    private int responders;
    private int receivers;
    private boolean description_used;
    private Date start_time;
    /**
     * Null while the connection is open; set when another connection starts, when EndConnection
     * runs, or at service shutdown.
     */
    private Date end_time;
    
	public String getConnection_id() {
		return connection_id;
	}
	public void setConnection_id(String connection_id) {
		this.connection_id = connection_id;
	}
	public String getSoftware_id() {
		return software_id;
	}
	public void setSoftware_id(String software_id) {
		this.software_id = software_id;
	}
	public String getInstructor_id() {
		return instructor_id;
	}
	public void setInstructor_id(String instructor_id) {
		this.instructor_id = instructor_id;
	}
	public boolean isDirect_ip() {
		return direct_ip;
	}
	public void setDirect_ip(boolean direct_ip) {
		this.direct_ip = direct_ip;
	}
	public String getResponseware_session_id() {
		return responseware_session_id;
	}
	public void setResponseware_session_id(String responseware_session_id) {
		this.responseware_session_id = responseware_session_id;
	}
	public int getResponders() {
		return responders;
	}
	public void setResponders(int responders) {
		this.responders = responders;
	}
	public int getReceivers() {
		return receivers;
	}
	public void setReceivers(int receivers) {
		this.receivers = receivers;
	}
	public boolean isDescription_used() {
		return description_used;
	}
	public void setDescription_used(boolean description_used) {
		this.description_used = description_used;
	}
	public Date getStart_time() {
		return start_time;
	}
	public void setStart_time(Date start_time) {
		this.start_time = start_time;
	}
	public Date getEnd_time() {
		return end_time;
	}
	public void setEnd_time(Date end_time) {
		this.end_time = end_time;
	}
    
    
}
