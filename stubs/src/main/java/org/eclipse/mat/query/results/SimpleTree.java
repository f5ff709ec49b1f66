// Stand-in for the Eclipse Memory Analyzer (MAT) library, which no registry serves (see README "Stand-ins").
package org.eclipse.mat.query.results;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.mat.query.Column;
import org.eclipse.mat.query.IContextObject;
import org.eclipse.mat.query.IDecorator;
import org.eclipse.mat.query.IIconProvider;
import org.eclipse.mat.query.IResultTree;

/**
 * A result tree given by functions over its rows; the queries of this stand-in build their results
 * with it. Rows carry no prefix; icons come from the function set with withIcons.
 */
public class SimpleTree implements IResultTree, IDecorator, IIconProvider {
	private final Column[] columns;
	private final List<?> elements;
	private final Function<Object, List<?>> children;
	private final BiFunction<Object, Integer, Object> values;
	private final Function<Object, IContextObject> contexts;
	private Function<Object, URL> icons = row -> null;

	public SimpleTree(String[] columns, List<?> elements, Function<Object, List<?>> children,
			BiFunction<Object, Integer, Object> values, Function<Object, IContextObject> contexts) {
		this.columns = new Column[columns.length];
		for (int i = 0; i < columns.length; i++) {
			this.columns[i] = new Column(columns[i]);
		}
		this.elements = elements;
		this.children = children;
		this.values = values;
		this.contexts = contexts;
	}

	public SimpleTree withIcons(Function<Object, URL> icons) {
		this.icons = icons;
		return this;
	}

	public Column[] getColumns() {
		return columns;
	}

	public List<?> getElements() {
		return elements;
	}

	public List<?> getChildren(Object parent) {
		List<?> list = children.apply(parent);
		return list != null ? list : Collections.emptyList();
	}

	public boolean hasChildren(Object element) {
		return !getChildren(element).isEmpty();
	}

	public Object getColumnValue(Object row, int columnIndex) {
		return values.apply(row, columnIndex);
	}

	public IContextObject getContext(Object row) {
		return contexts.apply(row);
	}

	public String prefix(Object row) {
		return null;
	}

	public URL getIcon(Object row) {
		return icons.apply(row);
	}
}
