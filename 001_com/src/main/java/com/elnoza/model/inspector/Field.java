/*
 * One inspector field row: an int field type, a name, a value string and an object id. A static
 * sort returns a comparator keyed by a column name and an Order.
 */
package com.elnoza.model.inspector;

import com.elnoza.util.Helper;
import com.elnoza.util.entity.Order;

import java.util.Comparator;

public class Field {
	private int fieldType;
	private String name;
	private String value;
	private int objectId;

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	/**
	 * The accepted columns are "fieldType", "name", "value" and "objectId". A null column turns
	 * into "null" through String.valueOf and falls to default like any other unmatched name. In
	 * that case comparator is null when Helper.sort is called.
	 */
	public static Comparator<Field> sort(String column, Order order) {
		Comparator<Field> comparator = null;
		switch (String.valueOf(column)) {
		case "fieldType":
			comparator = Helper.by(Field::getFieldType);
			break;
		case "name":
			comparator = Helper.by(Field::getName);
			break;
		case "value":
			comparator = Helper.by(Field::getValue);
			break;
		case "objectId":
			comparator = Helper.by(Field::getObjectId);
			break;
		default:
			break;
		}
		return Helper.sort(comparator, order);
	}
}
