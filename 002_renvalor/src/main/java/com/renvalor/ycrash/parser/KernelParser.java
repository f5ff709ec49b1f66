package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.KernelData;

import java.util.List;

/**
 * Reads kernel settings as sysctl -a prints them ("name = value"); other lines are skipped.
 */
public class KernelParser {

	public static KernelData parse(List<String> lines) {
		KernelData kernelData = new KernelData();
		for (String line : lines) {
			int index = line != null ? line.indexOf(" = ") : -1;
			if (index > 0) {
				kernelData.getParameters().put(line.substring(0, index).trim(), line.substring(index + 3).trim());
			}
		}
		return kernelData;
	}
}
