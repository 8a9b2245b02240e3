package it.selvalia.portal.schema.service.impl;

import it.selvalia.portal.schema.MypSchema;
import it.selvalia.portal.schema.MypSchemaException;
import it.selvalia.portal.schema.MypSchemaImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;

/**
 * Classe usata per il caricamento a file degli schemi; eventuale cache è imputata
 * all'Environment in cui si sta girando ...
 * 
 */
public class SchemaServiceFileImpl extends SchemaServiceGenericImpl {
  
  /**
   * Il valore recuperato dalla configurazione Spring: dir in cui si trovano gli schemi
   * nell'applicazione usata
   */
  private String host;
  
  /**
   * Il valore recuperato dalla configurazione Spring: contesto nel quale si trovano gli schemi
   * nell'applicazione usata
   */
  private String context;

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
    // Only one trailing slash is removed, so "dir/" and "dir" build the same path below.
    this.host = host.replaceAll("/$", "");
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
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public MypSchema getSchema(String id) throws MypSchemaException {
    List<Document> docs = new ArrayList<Document>();
    Builder builder = new Builder();
    Document doc = null;
    String path = "";
    try {
      // recupero l'id del file dell'applicazione richiesto, lo parso ed analizzo gli include
      // contenuti all'interno del file per valorizzarli ...
      path = host + context + "/" + id + ".xsd";
      try (FileInputStream stream = new FileInputStream(new File(path))) { doc = builder.build(stream); }
      docs.add(doc);
      // Includes are read from the root document alone, so includes nested in included files are
      // not followed here.
      List<String> includeList = super.analyzeIncludes(doc);
      for (String include : includeList) {
        // Include locations are resolved against the same directory as the root schema.
        path = host + context + "/" + include;
        try (FileInputStream stream = new FileInputStream(new File(path))) { docs.add(builder.build(stream)); }
      }
      // recupero le informazioni che servono dai documenti individuati
      Map<String, Nodes> cTypes = getComplexTypes(docs);
      Map<String, Element> renderOverride = getRenderOverrides(docs);
      // fondo assieme i documenti letti piu' creare un'istanza dell'oggetto rapppresentante 
      // lo schema sotto forma di bean ...
      Document docRes = mergeDocuments(docs, cTypes);
      return new MypSchemaImpl(docRes, id, cTypes, renderOverride);
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException because it is a subclass; path holds
      // the last file tried.
      throw new MypSchemaException("Schema file not found at the specified location: " + path, e);
    } catch (ParsingException e) {
      throw new MypSchemaException("Failed to parse the provided schema file: " + path, e);
    } catch (IOException e) {
      throw new MypSchemaException("Generico IO error while reading schema file at the specified location: " + path, e);
    }
  }

  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public void flushCache() {
  }

}
