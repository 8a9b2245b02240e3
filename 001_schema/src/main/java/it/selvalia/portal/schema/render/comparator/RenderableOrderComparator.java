package it.selvalia.portal.schema.render.comparator;

import it.selvalia.portal.schema.render.FieldBean;

import java.util.Comparator;

/**
 * Comparatore in-place per ordinare parti dello schema in base al valore osasato
 * dell'atributo "renderableOrder".
 * 
 */
public class RenderableOrderComparator implements Comparator<FieldBean> {

  /**
   * {@inheritDoc} <br />
   * 
   */
  @Override
  public int compare(FieldBean beanA, FieldBean beanB) {
    // Subtraction yields ascending renderableOrder; it holds as long as both values stay far from
    // the int limits.
    return beanA.getRenderableOrder() - beanB.getRenderableOrder();
  }
  
}
