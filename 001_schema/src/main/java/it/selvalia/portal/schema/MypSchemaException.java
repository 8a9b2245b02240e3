/*
 * Checked exception for schema-related failures, carrying an optional message and an optional
 * underlying cause.
 */
package it.selvalia.portal.schema;

public class MypSchemaException extends Exception {

    private static final long serialVersionUID = 4069741831490669414L;

    public MypSchemaException() {
        super();
    }

    public MypSchemaException(String msg) {
        super(msg);
    }

    public MypSchemaException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
