/*
 * Answers questions about one content-type schema by running XPath queries over a XOM Document,
 * building a fresh namespace context from the root element on each call, so the xs and myp
 * prefixes resolve only if declared in scope there. Type-level values (label, cmsType, cmsFtl,
 * indexSolr, default_order) come from the first matching attribute under the element named
 * sys_type, with a fixed fallback when absent. Field lists flow through getFieldsByQuery (filter
 * by name prefix and/or render flag), then computeBeanList and computeRenderBean, and callers
 * finally sort them with an order comparator. Render settings come from the renderOverride map
 * when it has the field name, otherwise from the element's own myp:render; complex fields recurse
 * through cTypes. Nothing is cached, so every call re-queries the document.
 */
package it.selvalia.portal.schema;

import it.selvalia.portal.schema.render.FieldBean;
import it.selvalia.portal.schema.render.RenderType;
import it.selvalia.portal.schema.render.comparator.InsertableOrderComparator;
import it.selvalia.portal.schema.render.comparator.ListableOrderComparator;
import it.selvalia.portal.schema.render.comparator.RenderableOrderComparator;
import it.selvalia.portal.schema.render.comparator.SearchableOrderComparator;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;
import nu.xom.XPathContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MypSchemaImpl implements MypSchema {
    /**
     * Used for warnings on missing type-level values and unparsable integers, and for an error
     * when a complex type has no entry in cTypes.
     */
    private static final Log LOGGER = LogFactory.getFactory().getInstance(MypSchemaImpl.class);

    private final Document schema;
    private final String id;
    /**
     * Keyed by complex type name without the "myp:" prefix; the Nodes found become the subfields
     * of any element whose type attribute names that key.
     */
    private final Map<String, Nodes> cTypes;
    /**
     * Keyed by field name; an entry replaces the schema's own myp:render both when filtering and
     * when building beans. It is read without a null check, so the field-list methods need a
     * non-null map.
     */
    private final Map<String, Element> renderOverride;

    public MypSchemaImpl(Document schema, String id, Map<String, Nodes> contentTypes,
            Map<String, Element> renderOverrides) {
        // Only the document is checked here; id and both maps are stored as given.
        if (schema == null)
            throw new NullPointerException("Provided schema cannot be null.");
        this.schema = schema;
        this.id = id;
        this.cTypes = contentTypes;
        this.renderOverride = renderOverrides;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getId()
     */
    @Override
    public String getId() {
        return this.id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getLabel()
     */
    @Override
    public String getLabel() {

        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        Nodes labelNodes = this.schema.query(
                "//xs:element[@name='sys_type']//myp:label/@value",
                nsContext);

        String value = "";
        // An empty query result makes get(0) throw, which lands in the catch and yields "NO_LABEL"
        // plus a warning; getCmsType and getCmsFtl follow the same pattern with their own fallback
        // strings.
        try {
            final Attribute labelValue = (Attribute) labelNodes.get(0);
            value = labelValue.getValue();
        } catch (final Exception e) {
            value = "NO_LABEL";
            LOGGER.warn("No Label specified for type: " + this.id);
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getCmsType()
     */
    @Override
    public String getCmsType() {

        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        Nodes cmsTypeNodes = this.schema
                .query("//xs:element[@name='sys_type']//myp:cmsType/@value", nsContext);

        String value = "";
        try {
            final Attribute cmsTypeValue = (Attribute) cmsTypeNodes.get(0);
            value = cmsTypeValue.getValue();
        } catch (final Exception e) {
            value = "NO_CMSTYPE";
            LOGGER.warn("No cmsType specified for type: " + this.id);
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getCmsFtl()
     */
    @Override
    public String getCmsFtl() {

        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        Nodes cmsFtlNodes = this.schema.query("//xs:element[@name='sys_type']//myp:cmsFtl/@value",
                nsContext);

        String value = "";
        try {
            final Attribute cmsFtlValue = (Attribute) cmsFtlNodes.get(0);
            value = cmsFtlValue.getValue();
        } catch (final Exception e) {
            value = "NO_CMSFTL";
            LOGGER.warn("No cmsFtl specified for type: " + this.id);
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getUseSolr()
     */
    @Override
    public boolean getUseSolr() {

        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        Nodes indexSolrNodes = this.schema
                .query("//xs:element[@name='sys_type']//myp:indexSolr/@value", nsContext);

        // Defaults to true: a missing indexSolr gives true with no warning, and a present value
        // gives true only if it equals "true" ignoring case, so "TRUE" gives true and "no" gives
        // false.
        boolean value = true;
        try {
            final Attribute indexSolrValue = (Attribute) indexSolrNodes.get(0);
            value = "true".equalsIgnoreCase(indexSolrValue.getValue());
        } catch (final Exception e) {
            value = true;
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getFieldNames()
     */
    @Override
    public List<String> getFieldNames() {
        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        // Selects the name of every element declaration at any depth, nested ones included, in
        // document order; declarations without a name contribute nothing.
        return this.extractAttributeValues(this.schema, "//xs:element/@name", nsContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getFields(java.lang.String)
     */
    @Override
    public List<FieldBean> getFields(String prefix) {

        // With a null attribute only the prefix filter applies, e.g. prefix "dyn_" keeps
        // "dyn_color" but not "sys_type"; the result is always sorted by listable order.
        List<FieldBean> dynamicListableBeans = this.getFieldsByQuery(prefix, null);

        Collections.sort(dynamicListableBeans, new ListableOrderComparator());

        return dynamicListableBeans;
    }

    @Override
    public List<FieldBean> getFields(String prefix, String attributeToSearch) {

        // When both criteria are given, a field must satisfy both; sorting still uses listable
        // order whatever attribute was searched.
        List<FieldBean> dynamicListableBeans = this.getFieldsByQuery(prefix, attributeToSearch);

        Collections.sort(dynamicListableBeans, new ListableOrderComparator());

        return dynamicListableBeans;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getRequiredFields()
     */
    @Override
    public List<FieldBean> getRequiredFields() {
        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        // Required means minOccurs absent or not exactly '0'; unlike the other lists this ignores
        // render flags and is left in document order, unsorted.
        Nodes requiredNodes = this.schema.query("//xs:element[not(@minOccurs='0')]", nsContext);
        return this.computeBeanList(requiredNodes, nsContext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getRenderableFields()
     */
    @Override
    public List<FieldBean> getRenderableFields() {

        // A null prefix turns off the name filter, so only the renderable flag selects fields; the
        // three getters below work the same way with their own flag and comparator.
        List<FieldBean> renderableBeans = this.getFieldsByQuery(null, MypSchema.ATTR_RENDERABLE);

        Collections.sort(renderableBeans, new RenderableOrderComparator());

        return renderableBeans;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getInsertableFields()
     */
    @Override
    public List<FieldBean> getInsertableFields() {

        List<FieldBean> insertableBeans = this.getFieldsByQuery(null, MypSchema.ATTR_INSERTABLE);

        Collections.sort(insertableBeans, new InsertableOrderComparator());

        return insertableBeans;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getListableFields()
     */
    @Override
    public List<FieldBean> getListableFields() {

        List<FieldBean> listableBeans = this.getFieldsByQuery(null, MypSchema.ATTR_LISTABLE);

        Collections.sort(listableBeans, new ListableOrderComparator());

        return listableBeans;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getSearchableFields()
     */
    @Override
    public List<FieldBean> getSearchableFields() {

        List<FieldBean> searchableBeans = this.getFieldsByQuery(null, MypSchema.ATTR_SEARCHABLE);

        Collections.sort(searchableBeans, new SearchableOrderComparator());

        return searchableBeans;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getInsertableFieldsJsonArray()
     */
    @Override
    public String getInsertableFieldsJsonArray() {

        // The null annotation is passed unchanged to FieldBean.toJson for every field.
        return this.getInsertableFieldsJsonArray(null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getInsertableFieldsJsonArray(java.lang.Class)
     */
    @Override
    public String getInsertableFieldsJsonArray(Class<? extends Annotation> ann) {

        List<FieldBean> fieldList = this.getInsertableFields();

        // Each bean's JSON is concatenated with no separator; an empty field list yields "[]".
        String result = "[";

        for (FieldBean fbean : fieldList)
            result += fbean.toJson(ann);

        // Inserts the missing commas between adjacent objects, e.g. "[{a}{b}]" becomes
        // "[{a},{b}]"; it acts on every "}{" in the string.
        result = result.replace("}{", "},{");

        result += "]";

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.selvalia.portal.schema.MypSchema#getOrderClauses()
     */
    @Override
    public String getOrderClauses() {
        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        Nodes orderClausesNodes = this.schema.query(
                "//xs:element[@name='sys_type']//myp:default_order/@value", nsContext);

        String value = "";
        try {
            final Attribute orderClausesValue = (Attribute) orderClausesNodes.get(0);
            value = orderClausesValue.getValue();
        } catch (final Exception e) {
            // A missing default_order gives an empty string, with a warning.
            value = "";
            LOGGER.warn("No order clauses specified for type: " + this.id);
        }
        return value;

    }

    private List<FieldBean> getFieldsByQuery(String prefix, String attribute) {

        XPathContext nsContext = XPathContext.makeNamespaceContext(this.schema.getRootElement());
        // Collects the matching elements in document order; their beans are built only after
        // filtering.
        Nodes nodes = new Nodes();

        // Every xs:element in the document is considered, including declarations nested inside
        // complex types.
        Nodes allNodes = this.schema.query("//xs:element", nsContext);

        // A null argument means that criterion is not applied; with both null no element matches
        // and the result is empty.
        boolean hasPrefix = (prefix != null);
        boolean hasAttribute = (attribute != null);

        for (int i = 0; i < allNodes.size(); i++) {

            boolean nameMatches = false;
            boolean attributeMatches = false;

            Element elem = (Element) allNodes.get(i);

            // A missing name attribute yields "", which starts only with an empty prefix.
            String name = this.getAttributeValue(elem.getAttribute("name"));

            if (hasPrefix) {
                nameMatches = name.startsWith(prefix);
            }

            if (hasAttribute) {
                // When an override exists it alone decides: its attribute must equal "true"
                // ignoring case, and an absent attribute counts as false.
                if (this.renderOverride.get(name) != null) {
                    attributeMatches = "true".equalsIgnoreCase(this.renderOverride.get(name)
                            .getAttributeValue(attribute));
                } else {
                    // Without an override the whole document is queried for an element of this
                    // name having a myp:render descendant whose attribute is exactly 'true'; the
                    // name and attribute are inserted into the XPath text as they are.
                    attributeMatches = this.schema.query(
                            "//xs:element[@name='" + name + "'][.//myp:render[@" + attribute
                                    + "='true']]", nsContext).size() > 0;
                }
            }

            // only the criteria actually given must match
            if (hasPrefix && hasAttribute && nameMatches && attributeMatches
                    || hasPrefix && !hasAttribute && nameMatches || !hasPrefix && hasAttribute
                    && attributeMatches) {
                // E.g. prefix "dyn_" with attribute "listable": dyn_a with listable='true' is
                // appended, while dyn_b with listable='false' or sys_c is skipped.
                nodes.append(elem);
            }

        }

        return this.computeBeanList(nodes, nsContext);
    }

    private List<FieldBean> computeBeanList(Nodes nodes, XPathContext nsContext) {

        // One bean per node, in the order of the given Nodes.
        List<FieldBean> beansList = new ArrayList<>();
        FieldBean fieldBean = null;

        for (int i = 0; i < nodes.size(); i++) {
            Element elem = (Element) nodes.get(i);

            fieldBean = this.computeRenderBean(elem, nsContext);

            // Extra attributes may be null when the element has no render_ex attributes.
            fieldBean.setExtraAttr(this.getExtraAttributes(elem, nsContext));

            // The enumeration list is never null, only possibly empty.
            fieldBean.setEnumerationList(this.getEnumerationList(elem, nsContext));

            beansList.add(fieldBean);
        }

        return beansList;
    }

    private FieldBean computeRenderBean(Element elem, XPathContext nsContext) {
        FieldBean fieldBean = new FieldBean();

        // The override is looked up by field name and takes precedence over the schema's own
        // render element.
        Element render = this.renderOverride.get(elem.getAttributeValue("name"));
        if (render == null) {
            Nodes renderNodes = elem.query(".//myp:render", nsContext);
            // Only the first myp:render descendant in document order is used; for an element with
            // inline children this may come from a nested element. The render is then dereferenced
            // unconditionally, so each element processed needs an override or a myp:render.
            render = renderNodes.size() > 0 ? (Element) renderNodes.get(0) : null;
        }

        /**
         * Filling attributes common to all kinds of field
         */
        fieldBean.setName(elem.getAttributeValue("name"));
        // Enum valueOf throws IllegalArgumentException when render_mode is missing (giving "") or
        // does not exactly match a RenderType constant name.
        fieldBean.setHtmlRender(RenderType.valueOf(this.getAttributeValue(render
                .getAttribute(ATTR_RENDER))));
        fieldBean.setHtmlClass(this.getAttributeValue(render.getAttribute(ATTR_H_CLASS)));
        fieldBean.setHtmlLabel(this.getAttributeValue(render.getAttribute(ATTR_H_LABEL)));
        // Missing or non-numeric order attributes become 0 through getAttributeValueInt.
        fieldBean.setInsertableOrder(this.getAttributeValueInt(render
                .getAttribute(ATTR_INSERTABLE_ORDER)));
        fieldBean.setSearchableOrder(this.getAttributeValueInt(render
                .getAttribute(ATTR_SEARCHABLE_ORDER)));
        fieldBean.setListableOrder(this.getAttributeValueInt(render
                .getAttribute(ATTR_LISTABLE_ORDER)));
        fieldBean.setRenderableOrder(this.getAttributeValueInt(render
                .getAttribute(ATTR_RENDERABLE_ORDER)));
        // These flags need exactly "true" (case-sensitive), whereas the override filter in
        // getFieldsByQuery ignores case, so "True" on an override passes the filter but sets the
        // flag to false.
        fieldBean.setInsertable("true".equals(this.getAttributeValue(render
                .getAttribute(ATTR_INSERTABLE))));
        fieldBean.setSearchable("true".equals(this.getAttributeValue(render
                .getAttribute(ATTR_SEARCHABLE))));
        fieldBean.setListable("true".equals(this.getAttributeValue(render
                .getAttribute(ATTR_LISTABLE))));
        fieldBean.setRenderable("true".equals(this.getAttributeValue(render
                .getAttribute(ATTR_RENDERABLE))));
        fieldBean.setBindCms(this.getAttributeValue(render.getAttribute(ATTR_BIND_CMS)));

        /**
         * Filling occurrences
         */
        Attribute minOccurs = elem.getAttribute(ATTR_MINOCC_XSD);
        Attribute maxOccurs = elem.getAttribute(ATTR_MAXOCC_XSD);

        // Required unless minOccurs is literally "0"; for example "00" counts as required while
        // its parsed minimum is 0.
        fieldBean.setRequired(!(minOccurs != null && minOccurs.getValue().equals("0")));
        // An absent minOccurs gives 1; an explicit value is parsed, falling back to 0 if
        // non-numeric.
        fieldBean
                .setMinOccurences(minOccurs == null ? 1 : this.getAttributeValueInt(elem
                        .getAttribute(ATTR_MINOCC_XSD)));
        // Both an absent maxOccurs and "unbounded" are stored as 0; an explicit number is parsed,
        // e.g. maxOccurs='5' gives 5.
        fieldBean.setMaxOccurences((maxOccurs == null || maxOccurs.getValue().equals("unbounded"))
                ? 0 : this.getAttributeValueInt(elem.getAttribute(ATTR_MAXOCC_XSD)));

        // The presence of a type attribute alone selects the complex branch; regex, placeholder
        // and the other simple-field settings are left unset for complex fields.
        if (elem.getAttributeValue("type") != null) {
            /**
             * If attribute type is present, the field is a COMPLEX type with subfields
             */
            fieldBean.setAssociation(this.getAttributeValue(render.getAttribute(ATTR_ASSOCIATION))
                    .length() > 0);
            // Association is true exactly when the association attribute is non-empty, and the
            // same string is stored as the association field.
            fieldBean.setAssociationField(this.getAttributeValue(render
                    .getAttribute(ATTR_ASSOCIATION)));
            // Strips a leading "myp:" to form the lookup key, e.g. "myp:address" becomes
            // "address"; a type without that prefix is looked up unchanged.
            Nodes nodes = this.cTypes.get(elem.getAttributeValue("type").replaceAll("^myp:(.*)$",
                    "$1"));
            if (nodes != null) {
                // Subfield beans are built recursively with the same logic, including overrides
                // and render lookup.
                fieldBean.setSubfields(this.computeBeanList(nodes, nsContext));
            } else {
                LOGGER.error("Missing inclusion for type: " + elem.getAttributeValue("type"));
            }

        } else {
            /**
             * If attribute type is not present, the field is a SIMPLE type
             */

            Nodes regexNodes = elem.query(".//xs:pattern", nsContext);
            // Only the first xs:pattern descendant is used; without one the regex defaults to
            // ".*", which accepts any value.
            Element regex = regexNodes.size() > 0 ? (Element) regexNodes.get(0) : null;
            Attribute regexAttr = regex == null ? null : regex.getAttribute("value");

            fieldBean.setRegex(regexAttr != null ? regexAttr.getValue() : ".*");
            fieldBean.setDetailLink("true".equals(this.getAttributeValue(render
                    .getAttribute(ATTR_DETAIL_LINK))));
            fieldBean.setDefaultValue(this.getAttributeValue(render
                    .getAttribute(ATTR_DEFAULT_VALUE)));
            fieldBean.setHtmlPlaceholder(this.getAttributeValue(render
                    .getAttribute(ATTR_H_PLACEHOLDER)));
            fieldBean.setGroupBy(this.getAttributeValue(render.getAttribute(ATTR_GROUP_BY)));
        }
        return fieldBean;
    }

    private Map<String, String> getExtraAttributes(Element elem, XPathContext nsContext) {
        // Gathers every attribute of every render_ex descendant, keyed by local name, so a later
        // duplicate name overwrites an earlier one.
        Nodes extraAttrib = elem.query(".//myp:render_ex/@*", nsContext);
        // The map is null, not empty, when no such attributes exist, so the loop runs only when it
        // has been created.
        Map<String, String> map = extraAttrib.size() > 0 ? new HashMap<String, String>() : null;
        for (int i = 0; i < extraAttrib.size(); i++) {
            Attribute attr = (Attribute) extraAttrib.get(i);
            map.put(attr.getLocalName(), attr.getValue());
        }
        return map;
    }

    private List<String> getEnumerationList(Element elem, XPathContext nsContext) {

        // Takes every attribute of every xs:enumeration descendant in document order, keeping
        // duplicates.
        Nodes enumerationNodes = elem.query(".//xs:enumeration/@*", nsContext);

        List<String> enumerationList = new ArrayList<String>();
        for (int i = 0; i < enumerationNodes.size(); i++) {
            Attribute attr = (Attribute) enumerationNodes.get(i);
            enumerationList.add(attr.getValue());
        }
        return enumerationList;
    }

    private List<String> extractAttributeValues(Node node, String pattern, XPathContext nsContext) {
        List<String> list = new ArrayList<String>();

        // Each node's string value is added, which for attribute nodes is the attribute value.
        Nodes nodes = node.query(pattern, nsContext);

        for (int i = 0; i < nodes.size(); i++) {
            list.add(nodes.get(i).getValue());
        }
        return list;
    }

    private String getAttributeValue(Attribute attr) {
        // A missing attribute or null value becomes "", so callers can compare or call length
        // without null checks.
        return attr == null ? "" : attr.getValue() != null ? attr.getValue() : "";
    }

    private int getAttributeValueInt(Attribute attr) {
        try {
            // A missing attribute gives 0; a non-numeric value, including "", is logged as a
            // warning and also gives 0, e.g. "abc" returns 0.
            return attr == null ? 0 : Integer.parseInt(attr.getValue());
        } catch (final NumberFormatException e) {
            LOGGER.warn("Failed to parse int value for attribute: " + attr.getLocalName() + "="
                    + attr.getValue() + ". Returning 0 ", e);
            return 0;
        }
    }

}
