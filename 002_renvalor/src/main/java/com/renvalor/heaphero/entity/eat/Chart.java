package com.renvalor.heaphero.entity.eat;

import java.util.List;

/**
 * A pie chart: one label, value and colour per slice, in the same order.
 */
public class Chart {
	private List<String> labels;
	private List<String> data;
	private List<String> colors;

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<String> getData() {
		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}

	public List<String> getColors() {
		return colors;
	}

	public void setColors(List<String> colors) {
		this.colors = colors;
	}
}
