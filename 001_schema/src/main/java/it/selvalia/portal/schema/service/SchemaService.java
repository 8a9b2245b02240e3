package it.selvalia.portal.schema.service;

import it.selvalia.portal.schema.MypSchema;
import it.selvalia.portal.schema.MypSchemaException;

import org.springmodules.cache.annotations.CacheFlush;
import org.springmodules.cache.annotations.Cacheable;

/**
 * Fornisce le operazioni relative AL RECUPERO DEGLI SCHEMI;
 * stabilisce la necessita' dell'interfaccia a implementazioni
 * in cache/file/remoto
 * 
 */
public interface SchemaService {
  
  /**
   * Imposta l'host sul quale viene fornito lo schema
   * richiesto
   * 
   * @param url
   *  l'host
   */
  public void setHost(String url);
  
  /**
   * Recupera l'host per i servizi dello schema
   * 
   * @return
   *  host
   */
  public String getHost();
  
  /**
   * Imposta alcune parti relative all'url puntato dall'Id dell'applicazione
   * 
   * @param context
   */
  public void setContext(String context);
  
  /**
   * Recupera alcune parti relative all'url puntato dall'Id dell'applicazione
   * 
   * @return
   */
  public String getContext();
  
  /**
   * Recupera lo schema in modo OPAQUE 
   * 
   * @param schemaId
   *      l'identificativo univoco dello schema
   *          
   * @return bean rappresentante lo schema con piu' fattorizzazioni utili per il domain 
   *          model degli schemi ...
   *              
   * @throws MypSchemaException
   *    superficie di esposizione delle eccezioni gestite 
   */
  @Cacheable(modelId = "schemaServiceCacheModel")
  public MypSchema getSchema(String schemaId) throws MypSchemaException;
  
  /**
   * Elimina le istanze degli schemi dalla cache, obbligando la comunicazione
   * con le componenti remote ...
   */
  @CacheFlush(modelId = "schemaServiceFlushModel")
  public void flushCache();
  
}
