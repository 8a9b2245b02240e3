package it.selvalia.portal.varnish.dao;

import java.util.List;

/**
 * Interfaccia per l'operazione di invalidazione di un elemento sulla cache (in questo momento usata
 * solo per Varnish) tramite l'utilizzo di metodi HTTP, es. BAN
 * 
 *
 */
public interface CacheOperationsDao {

	/**
	 * Metodo per l'invalidazione di un elemento/oggetto di Varnish dato l'uuid dell'oggetto
	 * nel content manager di Hippo (uuid del nodo da non publicare).
	 * 
	 * @param regex	regex per il ban, es: (?i)regex
	 * 
	 * @return true se l'invalidazione si e' conclusa correttamente
	 */
	public boolean flushElement(String regex);
	
	
	/**
	 * Metodo per l'invalidazione di PIU' elementi di Varnish date le regex degli oggetti.
	 * 
	 * @param regexList	la lista di regex
	 * 
	 * @return true se l'invalidazione si e' conclusa correttamente
	 */
	public boolean flushElements(List<String> regexList);
	
	
	/**
	 * Restituisce il sotimeout sulla chiamata al BAN via HTTP espresso in ms
	 * 
	 * @return il soTimeout in ms
	 */
	public int getSoTimeout();
	
	
	/**
	 * Setta il soTimeout da impostare sulla chiamata al BAN via HTTP (in ms)
	 * 
	 * @param soTimeout
	 */
	public void setSoTimeout(int soTimeout);
	
	
	/**
	 * Restituisce il timeout di connessione sulla chiamata al BAN via HTTP espresso in ms
	 * 
	 * @return il timeout di connessione in ms
	 */
	public int getConnectionTimeout();
	
	
	/**
	 * Setta il timeout di connessione sulla chiamata al BAN via HTTP (in ms)
	 * 
	 * @param connectionTimeout
	 */
	public void setConnectionTimeout(int connectionTimeout);
	
}
