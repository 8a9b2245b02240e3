package it.selvalia.portal.schema.render.comparator;

import it.selvalia.portal.schema.render.FieldBean;

import java.util.Comparator;

/**
 * Comparatore in-place per ordinare parti dello schema in base al valore osasato
 * dell'atributo "listableOrder".
 * 
 */
public class ListableOrderComparator implements Comparator<FieldBean> {

  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public int compare(FieldBean beanA, FieldBean beanB) {
    // Subtraction yields ascending listableOrder; it holds as long as both values stay far from
    // the int limits.
    return beanA.getListableOrder() - beanB.getListableOrder();
  }
  
}
