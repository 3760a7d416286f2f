package com.quatatec.remotepollclient.analytics.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One table block of the analytics upload: the table name and its rows.
 */
public class AnalyticData {
    private String table_name;
    private List<Object> records = new ArrayList<>();

	public String getTable_name() {
		return table_name;
	}
	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}
	public List<Object> getRecords() {
		return records;
	}
	public void setRecords(List<Object> records) {
		this.records = records;
	}
}
