/*
 * Callback that receives a deleting object, an identifier, a DAO and a pretend flag, and may throw
 * DeletionException.
 */
package com.privodex.smm;

public interface DeletionListener {
	public void deletionEvent(Object deletingObject, Object designedIdentifier, GenericDao<?, ?> generatorDao, boolean pretend) throws DeletionException;
}
