package com.renvalor.ycrash.entity;

/**
 * What the recent-incidents statistics count incidents by.
 */
public enum IncidentStatsType {
	APP, HOST, MONTH;
}
