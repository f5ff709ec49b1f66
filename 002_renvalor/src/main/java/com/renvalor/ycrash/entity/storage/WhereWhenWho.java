package com.renvalor.ycrash.entity.storage;

/**
 * The parts of an incident folder: <root>/<ou>/<yy>/<mm>/<dd>/<de>/<app>/<ts>, with ts in HH-mm-ss
 * form.
 */
public class WhereWhenWho {

	public String ou;
	public String yy;
	public String mm;
	public String dd;
	public String de;
	public String app;
	public String ts;

	public WhereWhenWho() {
	}

	public WhereWhenWho(String ou, String yy, String mm, String dd, String de, String app, String ts) {
		this.ou = ou;
		this.yy = yy;
		this.mm = mm;
		this.dd = dd;
		this.de = de;
		this.app = app;
		this.ts = ts;
	}

}
