package com.privodex.smm;

public interface DeletionEventProducer {
	public void addDeletionListener(DeletionListener dls);
	public boolean isValueAdmittable(Object where, Object value) throws SMMValidationException;
}
