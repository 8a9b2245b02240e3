package it.selvalia.portal.varnish.service;

import java.util.List;

/**
 * Interfaccia per l'operazione di invalidazione di un elemento sulla cache di Varnish
 * tramite l'utilizzo di metodi HTTP, es. BAN
 * 
 *
 */
public interface CacheOperationsService {

	/**
	 * Metodo per l'invalidazione di un elemento/oggetto di Varnish data una 
	 * qualsiasi stringa (ad esempio un uuid di un nodo cms)
	 * 
	 * @param uuid
	 * 
	 * @return true se l'invalidazione si e' conclusa correttamente
	 */
	public boolean flushString(String uuid);
	
	/**
	 * Metodo per l'invalidazione di un elemento/oggetto di Varnish dato l'uuid dell'oggetto
	 * nel content manager di Hippo (uuid del nodo da non publicare) 
	 * 
	 * @param uuid
	 * 
	 * @return true se l'invalidazione si e' conclusa correttamente
	 */
	public boolean flushElement(String uuid);
	
	
	/**
	 * Metodo per l'invalidazione di PIU' elementi di Varnish data una lista di stringhe
	 * 
	 * @param strs	la lista di stringhe
	 * 
	 * @return true se l'invalidazione si e' conclusa correttamente
	 */
	public boolean flushStrings(List<String> strs);
	
	
	/**
	 * Metodo per l'invalidazione di PIU' elementi di Varnish data una lista di uuid
	 * di nodi da non publicare
	 * 
	 * @param uuidList	la lista di uuid
	 * 
	 * @return true se l'invalidazione si e' conclusa correttamente
	 */
	public boolean flushElements(List<String> uuidList);
	
}
