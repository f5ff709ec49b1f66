package com.renvalor.ycrash.entity.action;

/**
 * An agent's answer to an action request: code 0 is success, msg tells what went wrong.
 */
public class ActionResponse {

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
