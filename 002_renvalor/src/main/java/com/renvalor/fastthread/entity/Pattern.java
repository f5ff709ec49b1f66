package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The problem patterns the analysis looks for. Each belongs to a Type (one dump, several dumps,
 * or the incident's root-cause report) and has the Effect its problems have on the application.
 */
public enum Pattern {

	PORTFOLIO(Type.SINGLE_DUMP, Effect.MEMORY, "Thread portfolio"),
	CALL_TREE(Type.SINGLE_DUMP, Effect.CPU, "Call tree"),
	RSI(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "Repetitive stack traces"),
	ALL_ROADS_TO_ROME(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "Threads in the same method"),
	ATHLETE(Type.SINGLE_DUMP, Effect.CPU, "CPU consuming threads"),
	DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "Deadlock"),
	TRAFFIC_JAM(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "Blocked threads"),
	CIRCULAR_DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "Circular deadlock"),
	LEPRECHAUN(Type.SINGLE_DUMP, Effect.MEMORY, "Blocked finalizer"),
	SCAVENGERS(Type.SINGLE_DUMP, Effect.CPU, "GC threads"),
	LENGTHY(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "Lengthy stack traces"),
	EXCEPTION(Type.SINGLE_DUMP, Effect.CPU, "Exceptions"),

	ADDITIVES(Type.MULTI_DUMP, Effect.MEMORY, "Growing thread count"),
	ATHEROSCLEROSIS(Type.MULTI_DUMP, Effect.UNRESPONSIVE, "Threads blocked in every dump"),
	CONSUMPTION(Type.MULTI_DUMP, Effect.CPU, "Threads running the same method in every dump"),

	GC(Type.RCA, Effect.MEMORY, "Garbage collection"),
	HEAP(Type.RCA, Effect.MEMORY, "Heap"),
	THREAD(Type.RCA, Effect.UNRESPONSIVE, "Threads"),
	CPU_USAGE(Type.RCA, Effect.CPU, "CPU usage"),
	MEMORY_USAGE(Type.RCA, Effect.MEMORY, "Memory usage"),
	DISK_USAGE(Type.RCA, Effect.UNRESPONSIVE, "Disk usage"),
	NETWORK(Type.RCA, Effect.UNRESPONSIVE, "Network"),
	KERNEL(Type.RCA, Effect.UNRESPONSIVE, "Kernel"),
	APP_LOG(Type.RCA, Effect.UNRESPONSIVE, "Application log");

	public enum Type {
		SINGLE_DUMP, MULTI_DUMP, RCA;
	}

	/**
	 * Natural order fixes the order in which ProblemPrinter names the effects.
	 */
	public enum Effect {
		CPU, MEMORY, UNRESPONSIVE;
	}

	private Type type;
	private Effect effect;
	private String title;

	private Pattern(Type type, Effect effect, String title) {
		this.type = type;
		this.effect = effect;
		this.title = title;
	}

	/**
	 * A new modifiable list on each call; AnalysisResult.removePattern edits it.
	 */
	public static List<Pattern> getAllPatterns(Type type) {
		List<Pattern> patterns = new ArrayList<Pattern>();
		for (Pattern pattern : values()) {
			if (pattern.type == type) {
				patterns.add(pattern);
			}
		}
		return patterns;
	}

	public Type getType() {
		return type;
	}

	public Effect getEffect() {
		return effect;
	}

	public String getTitle() {
		return title;
	}
}
