package com.renvalor.entity.threshold;

/**
 * One entry of threshold-settings.json's appsSetting: an app and its thresholds.
 */
public class AppThreshold {

	private String app;
	private ThresholdValues threshold;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public ThresholdValues getThreshold() {
		return threshold;
	}

	public void setThreshold(ThresholdValues threshold) {
		this.threshold = threshold;
	}
}
