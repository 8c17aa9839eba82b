/*
 * Immutable holder describing an external reference: the referenced class, the handler object it
 * comes from, its ExternalReferenceType and the referencing SMMField. All four values are set once
 * in the constructor and only read through getters afterwards.
 */
package com.privodex.smm;

import com.privodex.smm.annotations.ExternalReferenceType;

public class ExternalReference {
private Class<?> objectType;
private Object sourceHandler;
private ExternalReferenceType referenceType;
private SMMField referencingField;
public Class<?> getObjectType() {
	return objectType;
}
public Object getSourceHandler() {
	return sourceHandler;
}
public ExternalReferenceType getReferenceType() {
	return referenceType;
}
public SMMField getReferencingField() {
	return referencingField;
}
public ExternalReference(Class<?> obtype, Object sourceHandler, ExternalReferenceType referenceType, SMMField referencingField) {
	this.objectType = obtype;
	this.sourceHandler = sourceHandler;
	this.referenceType = referenceType;
	this.referencingField = referencingField;
}
}
