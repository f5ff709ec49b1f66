package com.renvalor.ycrash.entity.top;

/**
 * The CPU time fields of top's %Cpu line: user, system, nice, idle, I/O wait, hardware and
 * software interrupts, steal.
 */
public enum CPUType {
	us, sy, ni, id, wa, hi, si, st;
}
