/*
 * Holds how one schema field is rendered and can write itself as JSON with Gson. It keeps the
 * field's HTML settings, a default value, a validation regex and occurrence bounds. For each view
 * (insert, search, list, render) there is a flag and an order, and child fields nest as more
 * beans. toJson either writes every field or, given an annotation, hands it to
 * GsonInclusionStrategy; the tests expect AContentBrowser to leave only the fields that carry it.
 * Nested subfields go through the same Gson instance, so the same filter holds at every level.
 */
package it.selvalia.portal.schema.render;

import it.selvalia.portal.schema.render.gson.AContentBrowser;
import it.selvalia.portal.schema.render.gson.GsonInclusionStrategy;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;

/**
 * Bean con le caratteristiche di render di un campo dello schema, come
 * calcolate da {@link it.selvalia.portal.schema.MypSchemaImpl}.
 * 
 */
public class FieldBean {

  /**
   * Field id such as def_title or dyn_address in the tests; Gson writes it under the key name.
   */
  @AContentBrowser
  private String name;

  /**
   * Gson writes this enum by its constant name, so a select field comes out as "SELECT".
   */
  @AContentBrowser
  private RenderType htmlRender;

  private String htmlClass;

  @AContentBrowser
  private String htmlLabel;

  private String htmlPlaceholder;

  @AContentBrowser
  private String defaultValue;

  private String bindCms;

  private String groupBy;

  private String associationField;

  @AContentBrowser
  private String regex;

  /**
   * Position among the insertable fields. In the news test schema def_title has 2 and comes second
   * in the insertable list. It stays 0 when never set.
   */
  private int insertableOrder;

  private int searchableOrder;

  private int listableOrder;

  private int renderableOrder;

  /**
   * Both occurrence bounds stay 0 unless set; the news test expects 0 to 3 for dyn_address and a
   * max of 0 for def_category.
   */
  private int minOccurences;

  private int maxOccurences;

  /**
   * Each view flag pairs with the order field of the same view above.
   */
  private boolean insertable;

  private boolean searchable;

  private boolean listable;

  private boolean renderable;

  @AContentBrowser
  private boolean required;

  private boolean association;

  private boolean detailLink;

  /**
   * Child beans of a compound field, e.g. street and city under dyn_address; Gson serializes them
   * recursively with the same filter.
   */
  @AContentBrowser
  private List<FieldBean> subfields;

  /**
   * Free key-value attributes, e.g. multiple=true in the news test; the key is not among those the
   * AContentBrowser test allows.
   */
  private Map<String, String> extraAttr;

  /**
   * Allowed values of an enumerated field in schema order, e.g. sport then politics.
   */
  @AContentBrowser
  private List<String> enumerationList;

  /**
   * Serializza il bean come oggetto JSON.
   * 
   * @param ann
   *  l'annotazione dei campi da includere; con null tutti i campi
   *  
   * @return
   *  l'oggetto JSON
   */
  public String toJson(Class<? extends Annotation> ann) {
    // A fresh builder on each call, so a filter set here never carries over to the next
    // serialization.
    GsonBuilder builder = new GsonBuilder();
    // With null no exclusion strategy is set. Gson then writes every non-null field, and always
    // writes the int and boolean fields, even as 0 or false.
    if (ann != null)
      builder.setExclusionStrategies(new GsonInclusionStrategy(ann));
    // Gson leaves out null fields by default, so an unset label or regex gives no key at all
    // rather than a null value.
    return builder.create().toJson(this);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RenderType getHtmlRender() {
    return htmlRender;
  }

  public void setHtmlRender(RenderType htmlRender) {
    this.htmlRender = htmlRender;
  }

  public String getHtmlClass() {
    return htmlClass;
  }

  public void setHtmlClass(String htmlClass) {
    this.htmlClass = htmlClass;
  }

  public String getHtmlLabel() {
    return htmlLabel;
  }

  public void setHtmlLabel(String htmlLabel) {
    this.htmlLabel = htmlLabel;
  }

  public String getHtmlPlaceholder() {
    return htmlPlaceholder;
  }

  public void setHtmlPlaceholder(String htmlPlaceholder) {
    this.htmlPlaceholder = htmlPlaceholder;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getBindCms() {
    return bindCms;
  }

  public void setBindCms(String bindCms) {
    this.bindCms = bindCms;
  }

  public String getGroupBy() {
    return groupBy;
  }

  public void setGroupBy(String groupBy) {
    this.groupBy = groupBy;
  }

  public String getAssociationField() {
    return associationField;
  }

  public void setAssociationField(String associationField) {
    this.associationField = associationField;
  }

  public String getRegex() {
    return regex;
  }

  public void setRegex(String regex) {
    this.regex = regex;
  }

  public int getInsertableOrder() {
    return insertableOrder;
  }

  public void setInsertableOrder(int insertableOrder) {
    this.insertableOrder = insertableOrder;
  }

  public int getSearchableOrder() {
    return searchableOrder;
  }

  public void setSearchableOrder(int searchableOrder) {
    this.searchableOrder = searchableOrder;
  }

  public int getListableOrder() {
    return listableOrder;
  }

  public void setListableOrder(int listableOrder) {
    this.listableOrder = listableOrder;
  }

  public int getRenderableOrder() {
    return renderableOrder;
  }

  public void setRenderableOrder(int renderableOrder) {
    this.renderableOrder = renderableOrder;
  }

  public int getMinOccurences() {
    return minOccurences;
  }

  public void setMinOccurences(int minOccurences) {
    this.minOccurences = minOccurences;
  }

  public int getMaxOccurences() {
    return maxOccurences;
  }

  public void setMaxOccurences(int maxOccurences) {
    this.maxOccurences = maxOccurences;
  }

  public boolean isInsertable() {
    return insertable;
  }

  public void setInsertable(boolean insertable) {
    this.insertable = insertable;
  }

  public boolean isSearchable() {
    return searchable;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public boolean isListable() {
    return listable;
  }

  public void setListable(boolean listable) {
    this.listable = listable;
  }

  public boolean isRenderable() {
    return renderable;
  }

  public void setRenderable(boolean renderable) {
    this.renderable = renderable;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isAssociation() {
    return association;
  }

  public void setAssociation(boolean association) {
    this.association = association;
  }

  public boolean isDetailLink() {
    return detailLink;
  }

  public void setDetailLink(boolean detailLink) {
    this.detailLink = detailLink;
  }

  public List<FieldBean> getSubfields() {
    return subfields;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes to that list show in this bean
   * and in its JSON.
   */
  public void setSubfields(List<FieldBean> subfields) {
    this.subfields = subfields;
  }

  public Map<String, String> getExtraAttr() {
    return extraAttr;
  }

  public void setExtraAttr(Map<String, String> extraAttr) {
    this.extraAttr = extraAttr;
  }

  public List<String> getEnumerationList() {
    return enumerationList;
  }

  public void setEnumerationList(List<String> enumerationList) {
    this.enumerationList = enumerationList;
  }

}
