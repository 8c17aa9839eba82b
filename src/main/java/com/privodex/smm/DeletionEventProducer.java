/*
 * Contract for registering DeletionListeners and checking whether a value is admissible for a
 * referencing object, failing with SMMValidationException.
 */
package com.privodex.smm;

public interface DeletionEventProducer {
	public void addDeletionListener(DeletionListener dls);
	public boolean isValueAdmittable(Object referencingObject, Object value) throws SMMValidationException;
}
