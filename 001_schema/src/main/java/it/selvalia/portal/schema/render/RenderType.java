package it.selvalia.portal.schema.render;

/**
 * Enum per i tipi di rendering supportati.
 * 
 */
public enum RenderType {
  /**
   * Constants are referred to by name; adding or reordering them changes only ordinal values.
   */
  TEXT,
  
  INTEGER,
  
  DOUBLE,
  
  BOOLEAN,
  
  DATE,
  
  DATETIME,
  
  TEXTAREA,
  
  HTMLAREA,
  
  SELECT,
  
  MULTILINK,
  
  FILE,
  
  NONE,
  
  SINGLESELECT,
  
  MULTISELECT,
  
  MULTIFIELD,
  
  ASSOCIATION,
  
  LINKGENERATOR
  
}
