package com.renvalor.ycrash.entity.vmstat;

import java.util.ArrayList;
import java.util.List;

/**
 * vmstat output: the column names of its header and one row of values per sample.
 */
public class VMStatData {

	private List<String> columns = new ArrayList<String>();
	private List<long[]> samples = new ArrayList<long[]>();

	/**
	 * @return the names of the header line, as in r, b, swpd, free, ..., us, sy, id, wa, st.
	 */
	public List<String> getColumns() {
		return columns;
	}

	/**
	 * @return the rows, in output order; each holds one value per column.
	 */
	public List<long[]> getSamples() {
		return samples;
	}
}
