package com.renvalor.framework.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The tree demo prints the depth of its built-in tree of three levels.
 */
public class DepthFirstTraverserTest {

	@Test
	public void demoPrintsTheDepthOfItsTree() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DepthFirstTraverser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Tree Depth: 3", printed.toString().trim());
	}
}
