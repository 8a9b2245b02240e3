package it.selvalia.portal.schema;

import it.selvalia.portal.schema.render.FieldBean;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * Interfaccia per la rappresentazione di uno schema MYP.<br/>
 */
public interface MypSchema {

    /**
     * Attributi comuni.
     */
    String ATTR_REQUIRED = "required";
    /**
     * Key under which a field's validation pattern is exposed; the implementation fills it from
     * the first xs:pattern of a simple field, or ".*" when none is present.
     */
    String ATTR_REGEX = "regex";
    String ATTR_EXTRA_MAP = "extra_map";

    String ATTR_NAME = "name";
    String ATTR_VALUE = "value";

    /**
     * Attributi XSD e di render
     */
    String ATTR_MINOCC_XSD = "minOccurs";
    /**
     * Read from the xs:element itself, not from the render element; the value "unbounded" is
     * turned into 0, meaning no upper limit.
     */
    String ATTR_MAXOCC_XSD = "maxOccurs";
    /**
     * Must hold the name of a RenderType constant exactly, because it is converted with
     * RenderType.valueOf and any other text throws.
     */
    String ATTR_RENDER = "render_mode";
    String ATTR_H_CLASS = "html_class";
    String ATTR_H_LABEL = "html_label";
    String ATTR_H_PLACEHOLDER = "html_placeholder";
    String ATTR_DEFAULT_VALUE = "default_value";
    String ATTR_INSERTABLE = "insertable";
    String ATTR_SEARCHABLE = "searchable";
    String ATTR_LISTABLE = "listable";
    String ATTR_RENDERABLE = "renderable";
    /**
     * The four *_order attributes are parsed as int; a missing or non-numeric value becomes 0 and
     * sorts together with other unordered fields.
     */
    String ATTR_INSERTABLE_ORDER = "insertable_order";
    String ATTR_SEARCHABLE_ORDER = "searchable_order";
    String ATTR_LISTABLE_ORDER = "listable_order";
    String ATTR_RENDERABLE_ORDER = "renderable_order";
    String ATTR_EXTRA_DATE_FORMAT = "dateFormat";
    String ATTR_BIND_CMS = "bind_cms";
    String ATTR_GROUP_BY = "group_by";
    String ATTR_ASSOCIATION = "association";
    String ATTR_DETAIL_LINK = "detail_link";
    /**
     * Render attributes can be replaced per field name by an override element, which then takes
     * precedence over the myp:render found in the schema.
     */
    String ATTR_OVERRIDE = "override";

    /**
     * Valori di default
     */
    String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm";

    /**
     * Prefissi dei nomi dei campi
     */
    String PREFIX_SYSTEM_FIELDS = "sys_";
    /**
     * Field names starting with this prefix select the default group; getFields(prefix) matches
     * names by plain startsWith, so prefixes must not be prefixes of one another.
     */
    String PREFIX_DEFAULT_FIELDS = "def_";
    String PREFIX_DYNAMIC_FIELDS = "dyn_";
    String PREFIX_MULTI_FIELDS = "mul_";

    /**
     *
     * @return the type id
     */
    String getId();

    /**
     * Gets the type label.
     * 
     * @return the type label
     */
    String getLabel();

    /**
     * Gets the type CMSType.
     * 
     * @return the CMStype specified for the cms
     */
    String getCmsType();

    /**
     * Gets the CMS FreeMarker Template.
     * 
     * @return the type CMS FreeMarker Template
     */
    String getCmsFtl();

    /**
     * Gets the use SolR info.
     * 
     * @return the use SolR info
     */
    boolean getUseSolr();

    /**
     * Restituisce la lista dei nomi di tutti i campi dello schema.
     * @return List<String> fieldNames
     */
    List<String> getFieldNames();

    /**
     * Ritorna i Bean relativi ai campi con il prefisso dato, ordinati per ordine di lista, con tutte le loro caratteristiche di render.
     *
     * @param prefix the prefix
     * @return List<FieldBean> fields
     */
    List<FieldBean> getFields(String prefix);

    /**
     * Ritorna i Bean relativi ai campi con attributo true ORDINATI.
     *
     * @param prefix the prefix
     * @param attributeToSearch the attribute to search
     * @return List<FieldBean> fields
     */
    List<FieldBean> getFields(String prefix, String attributeToSearch);

    /**
     * Ritorna i Bean relativi ai campi obbligatori, con tutte le loro caratteristiche di render.
     * 
     * @return the required fields
     */
    List<FieldBean> getRequiredFields();

    /**
     * Ritorna i Bean relativi ai campi inseribili ORDINATI, con tutte le loro caratteristiche di render.
     * 
     * @return List<FieldBean> insertableFields
     */
    List<FieldBean> getInsertableFields();

    /**
     * Ritorna i Bean relativi ai campi ricercabili ORDINATI, con tutte le loro caratteristiche di render.
     * 
     * @return List<FieldBean> searchableFields
     */
    List<FieldBean> getSearchableFields();

    /**
     * Ritorna i Bean relativi ai campi visualizzabili in lista ORDINATI, con tutte le loro caratteristiche di render.
     * 
     * @return the listable fields
     */
    List<FieldBean> getListableFields();

    /**
     * Ritorna i Bean relativi ai campi visualizzabili in scheda ORDINATI, con tutte le loro caratteristiche di render.
     * 
     * @return List<FieldBean> renderableFields
     */
    List<FieldBean> getRenderableFields();

    /**
     * Metodo che ritorna i campi inseribili come array JSON.
     * 
     * @return the insertable fields json array
     */
    String getInsertableFieldsJsonArray();

    /**
     * Gets the insertable fields json array.
     *
     * @param ann the ann
     * @return the insertable fields json array
     */
    String getInsertableFieldsJsonArray(Class<? extends Annotation> ann);

    /**
     * Ritorna le clausole di ordinamento del tipo.
     * 
     * @return the order clauses
     */
    String getOrderClauses();

}
