/*
 * Lists the monitoring tools an alert can come from, each tied to a lower-case name that fromName
 * looks up and toString returns.
 */
package com.renvalor.ycrash.entity.alert;

public enum AlertSource {

	APPD("appd"), DATADOG("datadog"), PROMETHEUS("prometheus"), GRAFANA("grafana"),
	NEW_RELIC("newrelic"), ELK("elk"), DYNATRACE("dynatrace"), INSTANA("instana"),
	ZABBIX("zabbix"),
	;
	
	private String name;
	
	AlertSource(String nameText){
		this.name = nameText;
	}
	
	/**
	 * The match is exact and case-sensitive, so "Grafana" returns null. A null argument throws
	 * NullPointerException.
	 */
	public static AlertSource fromName(String sourceParam) {
		
		for(AlertSource aSource : AlertSource.values()) {
			if(sourceParam.equals(aSource.name)) {
				return aSource;
			}
		}
		return null;
	}
	
	public String toString() {
        return this.name;
    }
}
