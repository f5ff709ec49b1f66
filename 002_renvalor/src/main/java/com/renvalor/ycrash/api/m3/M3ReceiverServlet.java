package com.renvalor.ycrash.api.m3;

import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;

/**
 * The receiver of M3 (continuous monitoring) packets: stores each artifact as YCReceiverServlet
 * does, in the M3 tree, where M3FinServlet reads it.
 */
public class M3ReceiverServlet extends YCReceiverServlet {

	@Override
	public Workflow getWorkflow() {
		return Workflow.M3;
	}
}
