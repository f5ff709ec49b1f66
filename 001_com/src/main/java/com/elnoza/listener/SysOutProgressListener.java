package com.elnoza.listener;

import org.eclipse.mat.util.IProgressListener;

/**
 * Prints the steps of a heap-dump parse to standard output.
 */
public class SysOutProgressListener implements IProgressListener {

	@Override
	public void beginTask(String name, int totalWork) {
		System.out.println(name);
	}

	@Override
	public void subTask(String name) {
		System.out.println("  " + name);
	}

	@Override
	public void worked(int work) {
	}

	@Override
	public void done() {
		System.out.println("Done.");
	}
}
