package it.selvalia.portal.schema.render.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;

/**
 * An instance of this martcher is created to establish
 * the policy on which fields are to be processed against the
 * Gson object mapper
 * 
 */
public class GsonInclusionStrategy implements ExclusionStrategy {

  /**
   * The type of the annotation to match to
   */
  private final Class<? extends Annotation> type;

  /**
   * Creates a Json exclusion strategy by working on the whitelist mechanism 
   * of ({@link com.google.gson.Gson#excludeFieldsWithoutExposeAnnotation})
   * 
   * @param cls
   *  the annotation class to work with
   */
  public GsonInclusionStrategy(Class<? extends Annotation> cls) {
    // Only fields carrying this annotation reach the Gson mapping, so passing a different
    // annotation changes the whole serialized shape.
    this.type = cls;
  }

  /**
   * There are no restrictions to be applied at class level,
   * specs are handled only at the level of fields
   */
  @Override
  public boolean shouldSkipClass(Class<?> typeToSkip) {
    // Classes are never skipped as a whole; the filter works only per field.
    return false;
  }

  /**
   * Only the fields having the custom annotation on them will be mapped
   * to the underlying json conversion
   */
  @Override
  public boolean shouldSkipField(FieldAttributes fAttr) {
    // A field without the annotation returns true and is left out of the JSON.
    return fAttr.getAnnotation(type) == null;
  }
  
}
