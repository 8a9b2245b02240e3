package it.selvalia.portal.schema.service.impl;

import it.selvalia.portal.schema.MypSchema;
import it.selvalia.portal.schema.MypSchemaException;
import it.selvalia.portal.schema.MypSchemaImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

/**
 * Classe usata per l'ottenimento degli schemi remoti da un'API rest
 * esterna e comune a tutte le applicazioni di MYP ...
 * 
 */
public class SchemaServiceMydictionaryImpl extends SchemaServiceGenericImpl {
  
  /**
   * Il valore recuperato dalla configurazione Spring: endpoint 
   * di mydictionary presso il quale richiedere i dettagli dello schema
   */
  private String host;
  
  /**
   * Il valore recuperato dalla configurazione Spring: contesto nel quale si trovano gli schemi
   * nell'applicazione usata
   */
  private String context;
  
  /**
   * Timeout della connessione
   */
  private int connTimeout = 3000;
  
  /**
   * Timeout della lettura del messaggio come riposta al servizio
   */
  private int readTimeout = 3000;
    
  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public String getHost() {
    return host;
  }

  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public void setHost(String host) {
    this.host = host;
  }
  
  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public String getContext() {
    return context;
  }

  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public void setContext(String context) {
    this.context = context;
  }

  /**
   * Recupera il timeout della connessione
   * 
   * @return
   *  timeout connessione
   */
  public int getConnTimeout() {
    return connTimeout;
  }

  /**
   * Imposta il timeout per la connessione
   * 
   * @param connTimeout
   *  timeout connessione
   */
  public void setConnTimeout(int connTimeout) {
    this.connTimeout = connTimeout;
  }

  /**
   * Recupera l'attuale timeout in lettura
   * 
   * @return
   *  timeout in lettura
   */
  public int getReadTimeout() {
    return readTimeout;
  }

  /**
   * Imposta il timeout per la lettura dei dati in arrivo
   * 
   * @param readTimeout
   *  timeout in lettura in millisecondi
   */
  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public MypSchema getSchema(String id) throws MypSchemaException {
    List<Document> docs = new ArrayList<Document>();
    Builder builder = new Builder();
    Document doc = null;
    InputStream stream = null;
    String url = "";
    try {
      // Host, context and id are concatenated with no separator, so the configured values must
      // carry their own slashes.
      url = host + context + id;
      stream = getCustomStream(url, connTimeout, readTimeout);
      doc = builder.build(stream);
      // The list is replaced with the root plus every include, fetched recursively, each url once.
      docs = extractIncludes(doc, new HashSet<String>(Arrays.asList(url)));
      Map<String, Nodes> cTypes = getComplexTypes(docs);
      Map<String, Element> renderOverride = getRenderOverrides(docs);
      Document docRes = mergeDocuments(docs, cTypes);
      return new MypSchemaImpl(docRes, id, cTypes, renderOverride);
    } catch (ParsingException e) {
      throw new MypSchemaException("Failed to parse the provided schema file at: " + url, e);
    } catch (IOException e) {
      throw new MypSchemaException("Generico IO error while reading schema file at the specified url: " + url, e);
    } finally {
      // Closing the stream only after parsing keeps it open until the document is built; close
      // failures do not hide the result.
      if (stream != null) try { stream.close(); } catch (IOException e) { e.printStackTrace(); }
    }
  }
  

  /**
   * Dato un documento e parsandolo alla ricerca degli eventuali include, tutti questi sono
   * recuperati in modo ricorsivo e assunti come inputs del merge ...
   * 
   * @param doc
   *  il documento da esaminare
   *  
   * @param loaded
   *  gli url gia' recuperati, ai quali si aggiungono quelli degli include
   *  
   * @return
   *  la lista dei documenti comprendente anche quanto parsato...
   *   
   * @throws IOException
   * @throws ValidityException
   * @throws ParsingException
   */
  private List<Document> extractIncludes(Document doc, Set<String> loaded) throws IOException, ValidityException, ParsingException {
    List<Document> docList = new ArrayList<Document>();
    List<String> includeList = super.analyzeIncludes(doc);
    docList.add(doc);
    Builder builder = new Builder();
    InputStream stream = null;
    String url = "";
    for (String include : includeList) {
      // Include locations are resolved against host alone, without context.
      url = host + include;
      // An url already fetched is skipped, so schemas that include each other end.
      if (!loaded.add(url)) continue;
      stream = getCustomStream(url, connTimeout, readTimeout);
      Document includeDoc;
      try { includeDoc = builder.build(stream); } finally { stream.close(); }
      docList.addAll(extractIncludes(includeDoc, loaded));
    }
    return docList;
  }
  
  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public void flushCache() {
  }

}
