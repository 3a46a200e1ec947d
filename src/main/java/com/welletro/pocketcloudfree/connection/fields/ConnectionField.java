package com.welletro.pocketcloudfree.connection.fields;

/**
 * The ConnectionField type encapsulates the properties of an individual
 * connection field.
 */
public interface ConnectionField {

  /**
   * Kind of value a field holds. Every SessionFields constant is paired with exactly one of these
   * kinds, which is fixed when the constant is declared.
   */
  enum Type {
    Boolean,
    Integer,
    Long,
    Float,
    String
  }

  /**
   * Retrieves the type of this field
   * @return The type of this field.
   */
  Type type();

  /**
   * Checks if this field needs validation
   * @return Returns true if this field needs validation.
   */
  boolean validate();

  /**
   * Used to determine if the field is enabled.
   * @return Returns true if this field is enabled
   */
  boolean enabled();

  /**
   * Sets the enabled status of this field.
   * @param enabled Whether this field is enabled or not.
   */
  void setEnabled(boolean enabled);

}
