/*
 * Holds notes with error counts for each artifact kind, a free-form tags string, CPU and memory
 * figures, an OS type, and counters named IC, DC, JC and AC. isAppError reports whether any
 * artifact error count is positive, and contains searches the tags. Every count is a nullable
 * Integer, and null is treated the same as zero.
 */
package com.renvalor.ycrash.entity.notes;

import com.renvalor.common.entity.OSType;

public class Notes {

	private Integer gcError;
	private Integer tdError;
	private Integer heapError;
	private Integer topError;
	private Integer dfError;
	private Integer dmsegError;
	private Integer applogError;
	private Integer pingError;
	private String tags;
	private Integer IC;
	private Integer DC;
	private Integer JC;
	private Integer AC;
	private Float CPU;
	private Float memory;
	private OSType OSType;
	
	
	public Notes(){}

	/**
	 * Sets only three counts and the tags. Every other field stays null, which isAppError treats
	 * as no error.
	 */
	public Notes(Integer gcError, Integer tdError, Integer heapError, String tags) {
		this.gcError = gcError;
		this.tdError = tdError;
		this.heapError = heapError;
		this.tags = tags;
	}
	
	/**
	 * Checks eight counters in a fixed order and returns at the first positive one. For example,
	 * gcError 0, tdError null and pingError 2 gives true. All null or all zero gives false, and
	 * negative counts also count as no error.
	 */
	public boolean isAppError(){
		
		if(gcError != null && gcError > 0){
			return Boolean.TRUE;
		}
		
		if(tdError != null && tdError > 0){
			return Boolean.TRUE;
		}
		
		if(heapError != null && heapError > 0){
			return Boolean.TRUE;
		}
		
		if(topError != null && topError > 0) {
			return Boolean.TRUE;
		}
		
		if(dfError != null && dfError > 0) {
			return Boolean.TRUE;
		}
		
		if(dmsegError != null && dmsegError > 0) {
			return Boolean.TRUE;
		}
		
		if(applogError != null && applogError > 0) {
			return Boolean.TRUE;
		}
		
		if(pingError != null && pingError > 0) {
			return Boolean.TRUE;
		}
		
		return Boolean.FALSE;
	}

	/**
	 * Lower-cases the tags but not text, so text must already be lower case to match: tags
	 * "Memory,Leak" match "leak" but not "Leak". Null tags return false. Any exception, such as
	 * one from a null text, is swallowed and also gives false.
	 */
	public boolean contains(String text) {
		
		try {
			if(tags != null){
				if( tags.toLowerCase().contains(text) ){
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
		}
		
		return Boolean.FALSE;
	}
	
	public Integer getGcError() {
		return gcError;
	}

	public void setGcError(Integer gcError) {
		this.gcError = gcError;
	}

	public Integer getTdError() {
		return tdError;
	}

	public void setTdError(Integer tdError) {
		this.tdError = tdError;
	}

	public Integer getHeapError() {
		return heapError;
	}

	public void setHeapError(Integer heapError) {
		this.heapError = heapError;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Integer getIC() {
		return IC;
	}

	public void setIC(Integer iC) {
		IC = iC;
	}

	public Integer getJC() {
		return JC;
	}

	public void setJC(Integer jC) {
		JC = jC;
	}

	public Integer getDC() {
		return DC;
	}

	public void setDC(Integer dC) {
		DC = dC;
	}

	public Integer getAC() {
		return AC;
	}

	public void setAC(Integer aC) {
		AC = aC;
	}

	public Float getCPU() {
		return CPU;
	}

	public void setCPU(Float cPU) {
		CPU = cPU;
	}

	public Float getMemory() {
		return memory;
	}

	public void setMemory(Float memory) {
		this.memory = memory;
	}

	public OSType getOSType() {
		return OSType;
	}

	public void setOSType(OSType oSType) {
		OSType = oSType;
	}
	
	public Integer getTopError() {
		return topError;
	}
	
	public void setTopError(Integer topError) {
		this.topError = topError;
	}

	/**
	 * Reads the same dfError field as getDfError. setDiskError and setDfError likewise write that
	 * one field.
	 */
	public Integer getDiskError() {
		return dfError;
	}
	
	public void setDiskError(Integer dfError) {
		this.dfError = dfError;
	}
	
	public Integer getDfError() {
		return dfError;
	}

	public void setDfError(Integer dfError) {
		this.dfError = dfError;
	}

	public Integer getDmsegError() {
		return dmsegError;
	}

	public void setDmsegError(Integer dmsegError) {
		this.dmsegError = dmsegError;
	}
	
	public Integer getApplogError() {
		return applogError;
	}

	public void setApplogError(Integer applogError) {
		this.applogError = applogError;
	}

	public Integer getPingError() {
		return pingError;
	}

	public void setPingError(Integer pingError) {
		this.pingError = pingError;
	}
	
}
