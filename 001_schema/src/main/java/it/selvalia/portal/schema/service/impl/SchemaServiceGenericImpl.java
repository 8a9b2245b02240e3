package it.selvalia.portal.schema.service.impl;

import it.selvalia.portal.schema.service.SchemaService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.XPathContext;

/**
 * Classe "madre" (non a singleton)  
 * delle implementazioni relativa al retrieve degli schemi; implementa quindi
 * comportamenti comuni:
 * - lettura di un doc a partire da uno stream / url / file
 * - analisi degli include contenuti in un singolo doc
 * - ...
 * 
 */
public abstract class SchemaServiceGenericImpl implements SchemaService {
  
  /**
   * Il simbolo degli attributi vicini al node che contengono la location
   * locale dell'oggetto da referenziare
   */
  private static final String SCHEMA_LOCATION_ATTR = "schemaLocation";
  
  /**
   * Metodo generico per l'ottenimento di uno stream a partire da un
   * url indicato come punto di partenza; e' possibile indicare il timeout
   * da supportare durante l'ottenimento dei dati ...
   * 
   * @param urlStr
   *  punto di partenza dell'oggetto
   *  
   * @param connTimeout
   *  timeout connessione
   *  
   * @param readTimeout
   *  timeout lettura
   *  
   * @return
   *  lo stream associato
   *  
   * @throws IOException
   *  genarica
   */
  protected InputStream getCustomStream(String urlStr, int connTimeout, int readTimeout) throws IOException {
    // Timeouts are in milliseconds; zero means no timeout on URLConnection.
    URL url = new URL(urlStr);
    URLConnection connection = url.openConnection();
    connection.setConnectTimeout(connTimeout);
    connection.setReadTimeout(readTimeout);
    return connection.getInputStream();
  }
  
  /**
   * Prende un documento e ne conta le varie occorrenze di include, raccogliendo le info
   * sui link da sloggare ...
   * 
   * @param doc
   *  il documemto appena letto come source
   *  
   * @return
   *  l'elenco come lista
   */
  protected List<String> analyzeIncludes(Document doc) {
    List<String> resultList = new ArrayList<String>();
    // Prefixes come from the root element's declarations, so the document must bind "xs".
    XPathContext namespaceContext = XPathContext.makeNamespaceContext(doc.getRootElement());
    Nodes docIncludes = doc.query("//xs:include", namespaceContext);
    for (int i = 0; i < docIncludes.size(); i++) {
      Element includeElem = (Element) docIncludes.get(i);
      // A missing schemaLocation adds null to the list.
      resultList.add(includeElem.getAttributeValue(SCHEMA_LOCATION_ATTR));
    }
    return resultList;
  }
  
  /**
   * Metodo che genera un unico oggetto document fondendo un certo numero
   * di include dichiarati in un documento "radice" ...
   * 
   * @param docs
   *  lista di ingresso dei documenti nodo
   *  
   * @param cTypeMap
   *  complex type usati negli elementi del domain data model
   *  
   * @return
   *  il documento come risultato dell'operazione di fusione
   */
  protected Document mergeDocuments(List<Document> docs, Map<String, Nodes> cTypeMap) {    
    // The first document supplies the namespaces, so it must declare both "xs" and "myp"; an empty
    // list throws.
    XPathContext namespaceContext = XPathContext.makeNamespaceContext(docs.get(0).getRootElement());
    Element root = new Element("xs:schema", namespaceContext.lookup("xs"));
    root.addNamespaceDeclaration("myp", namespaceContext.lookup("myp"));
    Document resultDoc = new Document(root);
    Nodes resultNodes = new Nodes();
    for (Document doc : docs) {
      // Only top-level elements are merged; a typed element is replaced by the flattened fields of
      // its complex type, and kept as it is when its type, a built-in one say, is not in the map.
      Nodes nodes = doc.getRootElement().query("//xs:schema/xs:element", namespaceContext);
      for (int i = 0; i < nodes.size(); i++) {
        Element elem = (Element) nodes.get(i);
        Nodes typeNodes = isComplexType(elem) ? cTypeMap.get(elem.getAttributeValue("type").replaceAll("^myp:(.*)$", "$1")) : null;
        if (typeNodes != null)
          appendAll(resultNodes, typeNodes);
        else
          resultNodes.append(nodes.get(i));
      }
    }
    // Nodes are collected first and moved afterwards, because detaching while querying would
    // change the source trees.
    for (int i = 0; i < resultNodes.size(); i++) {
      // A node must be detached before it can be appended to another parent.
      resultNodes.get(i).detach();
      root.appendChild(resultNodes.get(i));
    }
    return resultDoc;
  }
  
  /**
   * L'obiettivo di questo metodo e' estrarre i complex type (e l'eventuale estensione di alcuni di questi) 
   * dichiarati nello schema sotto forma di dizionario ...
   * Quello che si vuole ottenere quindi e' una struttura dati nella quale si hanno tutti gli elementi
   * da appendere ad un node per la costruzione del DomainDataModel. 
   * Una volta noti i complexType viene 
   * fatta una seconda iterazione per trovare le extension di questi ultimi e farle fondere
   * col loro genitore ...
   * 
   * @param docs
   *  i documenti da analizzare
   *  
   * @return
   *  {@link Map} con la struttura dati come da specifiche
   */
  protected Map<String, Nodes> getComplexTypes(List<Document> docs) {
    XPathContext namespaceContext = XPathContext.makeNamespaceContext(docs.get(0).getRootElement());
    Map<String, Nodes> map = new HashMap<String, Nodes>();
    List<String> extensions = new ArrayList<String>();
    String typeQuery = ".//xs:complexType";
    for (Document doc : docs) {
      Nodes complexTypes = doc.query(typeQuery, namespaceContext);
      for (int i = 0; i < complexTypes.size(); i++) {
        Element ctype = (Element) complexTypes.get(i);
        Nodes extNodes = ctype.query(".//xs:extension", namespaceContext);
        // Only a complex type with exactly one extension takes part in inheritance chaining.
        if (extNodes.size() == 1) {
          String ext = ((Element) extNodes.get(0)).getAttributeValue("base");
          if (ext != null) {
            int idx = -1;
            for (String extComp : extensions) {
              String[] extCompParts = extComp.split(":");
              // If this type is the last link of an existing chain, its base is added to that
              // chain, e.g. "A:B" then B extends C gives "A:B:C". An anonymous type ends no chain.
              if (extCompParts[extCompParts.length-1].equals(ctype.getAttributeValue("name"))) {
                idx = extensions.indexOf(extComp);
                extensions.set(idx, extComp + ":" + ext.replaceAll("^myp:(.*)$", "$1"));
              }
            }
            // With no chain ending in this type, a new "name:base" chain is started.
            if (idx == -1) {
              String extRelation = ctype.getAttributeValue("name") + ":" + ext.replaceAll("^myp:(.*)$", "$1");
              extensions.add(extRelation);
            }
          }
        }
        // Each type maps to all its descendant elements, nested ones included.
        map.put(ctype.getAttributeValue("name"), ctype.query(".//xs:element", namespaceContext));
      }
    }
    for (String ext : extensions) {
      String[] types = ext.split(":");
      // Chains are merged from the end, so for "A:B:C" C goes into B first and then the enlarged B
      // into A. A link whose type is not in the map (a built-in base, an anonymous type) is skipped.
      for (int i = types.length-1; i > 0; i--) {
        Nodes typeNodes = map.get(types[i-1]);
        Nodes extNodes = map.get(types[i]);
        if (typeNodes != null && extNodes != null) appendAll(typeNodes, extNodes);
      }
    }
    return map;
  }
  
  /**
   * Raccoglie, per ogni nome indicato nell'attributo "override", il primo
   * elemento render dichiarato negli override di rendering dei documenti.
   */
  protected Map<String, Element> getRenderOverrides(List<Document> docs) {
    XPathContext namespaceContext = XPathContext.makeNamespaceContext(docs.get(0).getRootElement());
    Map<String, Element> map = new HashMap<String, Element>();
    String typeQuery =
          "//xs:annotation[@id='render_override']" +
          "//xs:appinfo" +
          "//myp:render_override[@override]";
    for (Document doc : docs) {
      Nodes overrides = doc.query(typeQuery, namespaceContext);
      for (int i = 0; i < overrides.size(); i++) {
        Element override = (Element) overrides.get(i);
        String name = override.getAttributeValue("override");
        Nodes renderNodes = override.query(".//myp:render", namespaceContext);
        // An override with no render child is stored as null under its name.
        Element render = (Element) (renderNodes.size() > 0 ? renderNodes.get(0) : null);
        // Later documents overwrite earlier entries with the same override name.
        map.put(name, render);
      }
    }
    return map;
  }
  
  /**
   * Espande ricorsivamente un nodo tipizzato negli elementi del suo complex type.
   */
  protected Nodes explodeComplexType(Node node, Map<String, Nodes> cTypeMap) {
    // Untyped elements are leaves; recursion stops on them.
    if (!isComplexType(node)) return new Nodes(node);
    else {
      Nodes result = new Nodes();
      String type = ((Element) node).getAttributeValue("type").replaceAll("^myp:(.*)$", "$1");
      // A type missing from the map gives null here; a self-referencing type recurses without end.
      Nodes nodes = cTypeMap.get(type); 
      for (int i = 0; i < nodes.size(); i++) {
        appendAll(result, explodeComplexType(nodes.get(i), cTypeMap));
      }
      return result;
    }
  }
  
  /**
   * Accoda a nodesA tutti i nodi di nodesB.
   */
  protected Nodes appendAll(Nodes nodesA, Nodes nodesB) {
    for (int i = 0; i < nodesB.size(); i++) nodesA.append(nodesB.get(i));
    return nodesA;
  }
  
  /**
   * Un elemento con attributo "type" e' considerato di tipo complesso.
   */
  protected boolean isComplexType(Node node) {
    // Any "type" attribute counts, including built-in ones, so such elements are also looked up in
    // the complex type map.
    return ((Element) node).getAttributeValue("type") != null;
  }
  
}
