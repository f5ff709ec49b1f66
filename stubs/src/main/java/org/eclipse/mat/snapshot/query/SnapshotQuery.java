// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.snapshot.query;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mat.SnapshotException;
import org.eclipse.mat.inspections.Queries;
import org.eclipse.mat.parser.internal.SnapshotImpl;
import org.eclipse.mat.query.IResult;
import org.eclipse.mat.snapshot.ISnapshot;
import org.eclipse.mat.util.IProgressListener;

/** A named query with its arguments; a command line gives "-name value" pairs after the query name. */
public class SnapshotQuery {
	private final SnapshotImpl snapshot;
	private final String name;
	private final Map<String, Object> arguments = new HashMap<>();

	private SnapshotQuery(ISnapshot snapshot, String name) {
		this.snapshot = (SnapshotImpl) snapshot;
		this.name = name;
	}

	public static SnapshotQuery parse(String commandLine, ISnapshot snapshot) throws SnapshotException {
		String[] tokens = commandLine.trim().split("\\s+");
		SnapshotQuery query = new SnapshotQuery(snapshot, tokens[0]);
		for (int i = 1; i < tokens.length; i++) {
			if (!tokens[i].startsWith("-") || i + 1 == tokens.length) {
				throw new SnapshotException("Unsupported argument " + tokens[i] + " of " + commandLine);
			}
			query.setArgument(tokens[i].substring(1), tokens[++i]);
		}
		return query;
	}

	public SnapshotQuery setArgument(String argumentName, Object value) {
		arguments.put(argumentName, value);
		return this;
	}

	public IResult execute(IProgressListener listener) throws SnapshotException {
		return Queries.execute(snapshot, name, arguments);
	}
}
