package it.selvalia.portal.varnish.service;

import it.selvalia.portal.varnish.dao.CacheOperationsDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class CacheOperationsServiceImpl implements CacheOperationsService {

	//il dao per l'operazione di invalidazione di un elemento/oggetto sulla cache di Varnish
	private CacheOperationsDao cacheOperationsDao;
	
	
	
	/**
	 * @return the cacheOperationsDao
	 */
	public CacheOperationsDao getCacheOperationsDao() {
		return cacheOperationsDao;
	}


	/**
	 * @param cacheOperationsDao the cacheOperationsDao to set
	 */
	public void setCacheOperationsDao(CacheOperationsDao cacheOperationsDao) {
		this.cacheOperationsDao = cacheOperationsDao;
	}


	/**
	 * @see it.selvalia.portal.varnish.service.CacheOperationsService#flushString(java.lang.String)
	 */
	@Override
	public boolean flushString(final String str) {		
		// The text is wrapped in a case-insensitive regex that matches it anywhere. For example
		// "abc" becomes "(?i)(.*)abc(.*)". The text is not escaped, so regex metacharacters in it
		// keep their meaning.
		return cacheOperationsDao.flushElement("(?i)(.*)" + str + "(.*)");				
	}
	
	
	/**
	 * @see it.selvalia.portal.varnish.service.CacheOperationsService#flushElement(java.lang.String)
	 */
	@Override
	public boolean flushElement(final String uuid) {		
		// The uuid is passed as-is and used directly as the regex, with no wildcards added.
		return cacheOperationsDao.flushElement(uuid);				
	}
	
	
	/**
	 * @see it.selvalia.portal.varnish.service.CacheOperationsService#flushElements(java.util.List)
	 */
	@Override
	public boolean flushElements(final List<String> uuidList) {
		return cacheOperationsDao.flushElements(uuidList);
	}
	
	
	/**
	 * Metodo per l'invalidazione di PIU' elementi di Varnish data una lista di stringhe.
	 * Chiamo il flushElements del dao, aggiungendo le regex col wildcard
	 * a ogni stringa.
	 * 
	 * @see it.selvalia.portal.varnish.service.CacheOperationsService#flushStrings(java.util.List)
	 */
	@Override
	public boolean flushStrings(final List<String> strs) {
		List<String> result = new ArrayList<String>();

		// Applies the same wrapping as flushString to each string, in order, before the DAO joins
		// them with "|". A null list leaves the result empty, and the empty regex is still sent.
		CollectionUtils.collect(strs, new Transformer() {
			@Override
			public Object transform(Object str) {
				return "(?i)(.*)" + str + "(.*)";
			}
		}, result);

		return cacheOperationsDao.flushElements(result);
	}
	
}
