/*
 * Checks both schema services against the schema files under src/test/resources/schemas. The file
 * service reads them from disk, the Mydictionary service fetches them over HTTP from an in-process
 * server, and both must yield the same news schema. Other jobs cover which fields each render flag
 * selects and in what order, JSON with and without the AContentBrowser filter, and fields of
 * built-in or anonymous types. They also cover errors for a missing file or an unreachable host,
 * and the defaults of a schema with no settings.
 */
package it.selvalia.portal.schema.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.selvalia.portal.schema.MypSchema;
import it.selvalia.portal.schema.MypSchemaException;
import it.selvalia.portal.schema.render.FieldBean;
import it.selvalia.portal.schema.render.RenderType;
import it.selvalia.portal.schema.render.gson.AContentBrowser;
import it.selvalia.portal.schema.service.SchemaService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs of the schema services, run on the schemas under src/test/resources/schemas.
 * 
 */
public class SchemaServiceTest {

  /**
   * Relative to the working directory, so these tests expect to run from the module root.
   */
  private static final File SCHEMAS = new File("src/test/resources/schemas");

  /**
   * Builds a new file service on each call. Host is the parent of the schemas folder plus a slash
   * and context is /schemas, so id "missing" resolves to schemas/missing.xsd, as the error test
   * checks.
   */
  private static MypSchema load(String id) throws MypSchemaException {
    SchemaService service = new SchemaServiceFileImpl();
    service.setHost(SCHEMAS.getParentFile().getAbsolutePath() + "/");
    service.setContext("/schemas");
    return service.getSchema(id);
  }

  /**
   * Reduces beans to their names so a whole list and its order fit one assertion.
   */
  private static List<String> names(List<FieldBean> beans) {
    List<String> names = new ArrayList<String>();
    for (FieldBean bean : beans)
      names.add(bean.getName());
    return names;
  }

  /**
   * Shared by the file and HTTP tests, so both services must parse news to the same values.
   */
  private static void assertNewsSchema(MypSchema schema) {
    assertEquals("News", schema.getLabel());
    assertEquals("portal:news", schema.getCmsType());
    assertEquals("news.ftl", schema.getCmsFtl());
    assertFalse(schema.getUseSolr());
    assertEquals("def_date desc", schema.getOrderClauses());
    // getFieldNames keeps schema order and includes sys_type, which the def_ prefix lookup below
    // never returns.
    assertEquals(Arrays.asList("sys_type", "def_title", "def_code", "def_category", "dyn_address", "def_date",
        "def_author"), schema.getFieldNames());
    FieldBean title = schema.getFields("def_title").get(0);
    assertEquals(RenderType.HTMLAREA, title.getHtmlRender());
    assertEquals("Headline", title.getHtmlLabel());
  }

  @Test
  public void loadsTypeAndFieldsFromFolder() throws Exception {
    assertNewsSchema(load("news"));
  }

  @Test
  public void listsFieldsByRenderFlagInTheirOrder() throws Exception {
    MypSchema schema = load("news");
    assertEquals(Arrays.asList("def_code", "def_title", "def_category"), names(schema.getInsertableFields()));
    assertEquals(Arrays.asList("def_category", "def_code", "def_author"), names(schema.getSearchableFields()));
    assertEquals(Arrays.asList("def_title", "def_category", "def_date"), names(schema.getListableFields()));
    assertEquals(Arrays.asList("dyn_address", "def_title", "def_date"), names(schema.getRenderableFields()));
    assertEquals(Arrays.asList("sys_type", "def_title", "def_date"), names(schema.getRequiredFields()));
    // The prefix lookup "def_" picks five fields, in an order unlike getFieldNames, and leaves out
    // sys_type and dyn_address.
    assertEquals(Arrays.asList("def_code", "def_author", "def_title", "def_category", "def_date"),
        names(schema.getFields("def_")));
    // Adding ATTR_SEARCHABLE filters that prefix list and keeps its order: code, author, category.
    // getSearchableFields gives category, code, author instead.
    assertEquals(Arrays.asList("def_code", "def_author", "def_category"),
        names(schema.getFields("def_", MypSchema.ATTR_SEARCHABLE)));

    FieldBean address = schema.getFields("dyn_").get(0);
    assertEquals(Arrays.asList("street", "city"), names(address.getSubfields()));
    assertTrue(address.isAssociation());
    assertEquals("city", address.getAssociationField());
    assertEquals(0, address.getMinOccurences());
    assertEquals(3, address.getMaxOccurences());

    FieldBean code = schema.getFields("def_code").get(0);
    assertEquals("[A-Z]{3}", code.getRegex());
    assertEquals("ABC", code.getDefaultValue());
    assertFalse(code.isRequired());
    assertEquals(".*", schema.getFields("def_title").get(0).getRegex());

    FieldBean category = schema.getFields("def_category").get(0);
    assertEquals(Arrays.asList("sport", "politics"), category.getEnumerationList());
    assertEquals(Map.of("multiple", "true"), category.getExtraAttr());
    assertEquals(0, category.getMaxOccurences());
  }

  @Test
  public void writesInsertableFieldsAsJson() throws Exception {
    MypSchema schema = load("news");
    // With no annotation every field is written, so insertableOrder is present in each object.
    JsonArray all = JsonParser.parseString(schema.getInsertableFieldsJsonArray()).getAsJsonArray();
    assertEquals(3, all.size());
    assertEquals("def_code", all.get(0).getAsJsonObject().get("name").getAsString());
    assertEquals("def_title", all.get(1).getAsJsonObject().get("name").getAsString());
    // def_title is second in the array and carries order 2.
    assertEquals(2, all.get(1).getAsJsonObject().get("insertableOrder").getAsInt());

    JsonArray browser = JsonParser.parseString(schema.getInsertableFieldsJsonArray(AContentBrowser.class))
        .getAsJsonArray();
    assertEquals(3, browser.size());
    Set<String> annotated = new TreeSet<String>(Arrays.asList("name", "htmlLabel", "htmlRender", "required",
        "regex", "defaultValue", "enumerationList", "subfields"));
    for (JsonElement field : browser) {
      // Only a subset check. Gson drops unset fields, so not every annotated key shows up on every
      // field.
      assertTrue(annotated.containsAll(field.getAsJsonObject().keySet()));
    }
    JsonObject category = browser.get(2).getAsJsonObject();
    // The third insertable field is def_category; its render type comes out as the enum name.
    assertEquals("SELECT", category.get("htmlRender").getAsString());
    assertEquals(2, category.getAsJsonArray("enumerationList").size());
  }

  @Test
  public void keepsFieldsTypedWithBuiltInOrAnonymousTypes() throws Exception {
    MypSchema schema = load("builtin");
    // Both fields are kept even though their types are built-in or anonymous.
    assertEquals(Arrays.asList("def_note", "def_link"), schema.getFieldNames());
    assertEquals(Arrays.asList("def_note", "def_link"), names(schema.getFields("def_")));
  }

  @Test
  public void loadsFromMydictionaryWithIncludes() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below to build the host URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Maps any requested path onto the schemas folder, so files pulled in by includes are served
      // from there too.
      File file = new File(SCHEMAS, exchange.getRequestURI().getPath());
      byte[] body = Files.readAllBytes(file.toPath());
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      SchemaService service = new SchemaServiceMydictionaryImpl();
      service.setHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
      service.setContext("");
      // This service is given the file name with its .xsd extension as the id, while the file
      // service is given just news.
      assertNewsSchema(service.getSchema("news.xsd"));
    } finally {
      // Stopped in finally so a failed assertion does not leave the server running.
      server.stop(0);
    }
  }

  @Test
  public void reportsMissingSchemasAndDefaults() throws Exception {
    try {
      load("missing");
      fail();
    } catch (MypSchemaException e) {
      // The message names the absolute path that was tried.
      assertTrue(e.getMessage().contains(new File(SCHEMAS, "missing.xsd").getAbsolutePath()));
    }

    // Binds a free port and closes it at once, so nothing listens there and the request below
    // fails to connect.
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SchemaService remote = new SchemaServiceMydictionaryImpl();
    remote.setHost("http://127.0.0.1:" + port + "/");
    remote.setContext("");
    try {
      remote.getSchema("news.xsd");
      fail();
    } catch (MypSchemaException e) {
      // The failure message names the requested id.
      assertTrue(e.getMessage().contains("news.xsd"));
    }

    // A schema with none of the settings falls back to placeholder texts, Solr on and empty order
    // clauses.
    MypSchema bare = load("bare");
    assertEquals("NO_LABEL", bare.getLabel());
    assertEquals("NO_CMSTYPE", bare.getCmsType());
    assertEquals("NO_CMSFTL", bare.getCmsFtl());
    assertTrue(bare.getUseSolr());
    assertEquals("", bare.getOrderClauses());
  }

}
