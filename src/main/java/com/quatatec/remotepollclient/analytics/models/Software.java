/*
 * Holds the single row of the analytics "software" table, filled in through setters and serialized
 * with keys taken from the getter names. The software_id is generated when the object is built, so
 * each instance starts with its own id. Connection rows copy that id to link themselves to this
 * row.
 */
package com.quatatec.remotepollclient.analytics.models;

import java.util.Date;
import java.util.UUID;

/**
 * Serialized as the one row of the "software" table. As in Connection, the JSON keys come from the
 * getter names.
 */
public class Software {
    /**
     * A fresh random UUID per instance; each connection row refers to it.
     */
    private String software_id = UUID.randomUUID().toString();
    private String system_id;
    private String software_version;
    private String java_version;
    private String language;
    private String os_platform;
    private String os_version;
    /**
     * Every field except software_id starts null until its setter runs, so the start and end times
     * stay empty until something sets them.
     */
    private Date start_time;
    private Date end_time;

	public String getSoftware_id() {
		return software_id;
	}
	public void setSoftware_id(String software_id) {
		this.software_id = software_id;
	}
	public String getSystem_id() {
		return system_id;
	}
	public void setSystem_id(String system_id) {
		this.system_id = system_id;
	}
	public String getSoftware_version() {
		return software_version;
	}
	public void setSoftware_version(String software_version) {
		this.software_version = software_version;
	}
	public String getJava_version() {
		return java_version;
	}
	public void setJava_version(String java_version) {
		this.java_version = java_version;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getOs_platform() {
		return os_platform;
	}
	public void setOs_platform(String os_platform) {
		this.os_platform = os_platform;
	}
	public String getOs_version() {
		return os_version;
	}
	public void setOs_version(String os_version) {
		this.os_version = os_version;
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
