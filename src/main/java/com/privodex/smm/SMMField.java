/*
 * Holds the mapping of one model field to one table column: the column and Java names, the Java
 * type, the reflected getter and setter, three reflected constructors and the column flags
 * (nullable, primary key, unique, size, default value, external reference and its model). It has
 * no logic of its own; other code fills it and reads it through these accessors.
 */
package com.privodex.smm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SMMField {
	/**
	 * GenericDaoTest expects item_id here for a field declared with map = "item_id".
	 */
	private String columnName;
	private String fieldName;
	private Class<?> fieldType;
	/**
	 * GenericDaoTest expects a model whose key field has a getter but no setter to be refused with
	 * MODEL_PARSING_ERROR.
	 */
	private Method getter;
	private Method setter;
	private Constructor<?> strconstructor;
	private Constructor<?> integerConstructor;
	private Constructor<?> longConstructor;
	/**
	 * GenericDaoTest shows a null or blank value in a field not declared nullable failing
	 * validation with FIELD_CANNOT_BE_NULL.
	 */
	private boolean nullable;
	private boolean primaryKey;
	private boolean unique;
	private boolean externalReference;
	private Class<?> externalModel;
	/**
	 * This is the reflection Field, not the annotation with the same simple name used on the
	 * models.
	 */
	private Field field;
	private int size;
	private String defaultValue;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Class<?> getFieldType() {
		return fieldType;
	}

	public void setFieldType(Class<?> fieldType) {
		this.fieldType = fieldType;
	}

	public Method getGetter() {
		return getter;
	}

	public void setGetter(Method getter) {
		this.getter = getter;
	}

	public Method getSetter() {
		return setter;
	}

	public void setSetter(Method setter) {
		this.setter = setter;
	}

	public Constructor<?> getStrconstructor() {
		return strconstructor;
	}

	public void setStrconstructor(Constructor<?> strconstructor) {
		this.strconstructor = strconstructor;
	}

	public void setIntegerConstructor(Constructor<?> integerConstructor) {
		this.integerConstructor = integerConstructor;
	}

	public void setLongConstructor(Constructor<?> longConstructor) {
		this.longConstructor = longConstructor;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public void setExternalReference(boolean externalReference) {
		this.externalReference = externalReference;
	}

	public void setExternalModel(Class<?> externalModel) {
		this.externalModel = externalModel;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
