package it.selvalia.portal.example;

import it.selvalia.portal.schema.MypSchema;
import it.selvalia.portal.schema.render.FieldBean;
import it.selvalia.portal.schema.render.gson.AContentBrowser;
import it.selvalia.portal.schema.service.SchemaService;
import it.selvalia.portal.schema.service.impl.SchemaServiceFileImpl;
import it.selvalia.portal.schema.service.impl.SchemaServiceMydictionaryImpl;
import it.selvalia.portal.varnish.dao.VarnishCacheOperationsDao;
import it.selvalia.portal.varnish.service.CacheOperationsServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Does a caller's part with both libraries: loads a schema and prints its type and fields, then
 * bans the given strings on one Varnish.
 * <p>
 * Arguments: {@code <schema host> <context> <schema id> <varnish URL> <string>...}
 */
public class PortalExample {

    /** Header that carries the ban regex; example/ban.vcl reads the same one. */
    private static final String BAN_HEADER = "X-Ban-Url";

    public static void main(String[] args) throws Exception {
        // A host starting with http selects the dictionary service over HTTP; anything else is
        // read as a folder.
        SchemaService schemaService = args[0].startsWith("http") ? new SchemaServiceMydictionaryImpl()
                : new SchemaServiceFileImpl();
        schemaService.setHost(args[0]);
        schemaService.setContext(args[1]);
        MypSchema schema = schemaService.getSchema(args[2]);
        System.out.println("Label: " + schema.getLabel());
        for (FieldBean field : schema.getListableFields()) {
            System.out.println("Listable: " + field.getName());
        }
        // Prints only the fields marked for the content browser.
        System.out.println(schema.getInsertableFieldsJsonArray(AContentBrowser.class));

        VarnishCacheOperationsDao dao = new VarnishCacheOperationsDao();
        dao.setIsVarnishActivated("true");
        // One header with one Varnish URL, so each flush sends a single ban.
        dao.setVarnishRequestAndUrlsToBanMaps(Collections.singletonMap(BAN_HEADER, Arrays.asList(args[3])));
        CacheOperationsServiceImpl cacheService = new CacheOperationsServiceImpl();
        cacheService.setCacheOperationsDao(dao);
        // Every argument from the fifth on is a string to ban; with exactly four arguments the
        // list is empty.
        List<String> strings = Arrays.asList(args).subList(4, args.length);
        System.out.println("Flushed: " + cacheService.flushStrings(strings));
    }

}
