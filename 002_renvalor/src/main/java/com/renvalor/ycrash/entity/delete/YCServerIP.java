/*
 * Mutable bean pairing a server id with its IP string and an active flag. Getters and setters
 * store values unchecked.
 */
package com.renvalor.ycrash.entity.delete;

public class YCServerIP {

private int ycServerID;	
private String serverIP;
private boolean isActive;


public int getYcServerID() {
	return ycServerID;
}
public void setYcServerID(int ycServerID) {
	this.ycServerID = ycServerID;
}
public String getServerIP() {
	return serverIP;
}
public void setServerIP(String serverIP) {
	this.serverIP = serverIP;
}
public boolean isActive() {
	return isActive;
}
public void setActive(boolean isActive) {
	this.isActive = isActive;
}


}
