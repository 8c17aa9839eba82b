package com.privodex.smm;

public interface DeletionListener {
	public void deletionEvent(Object subject, Object tobedeleted, GenericDao<?, ?> todel, boolean deleteCascade) throws DeletionException;
}
