/*
 * Checked exception for field-related failures, with the same shape as ConvertException: a
 * message, a cause and an optional linked throwable kept outside the cause chain.
 */
package com.evvador.commons.jms.execption;

public class FieldException extends Exception {

    public static final String RCS_ID = "$Id: ConfigException.java 480 2012-02-24 14:34:40Z user01 $";

    private static final long serialVersionUID = 6215078067529269422L;
    /**
     * Stays null unless the four-argument constructor or setLinkedException supplies it, and is
     * read only through getLinkedException, not getCause().
     */
    private Throwable linkedException = null;

    public FieldException() {
    }

    public FieldException(String message) {
	super(message);
    }

    public FieldException(String message, Throwable cause) {
	super(message, cause);
    }

    public FieldException(String message, Throwable cause,
	    Throwable linkedException) {
	super(message, cause);
	this.linkedException = linkedException;
    }

    public FieldException(Throwable cause) {
	super(cause);
    }

    public Throwable getLinkedException() {
	return linkedException;
    }

    public void setLinkedException(Throwable linkedException) {
	this.linkedException = linkedException;
    }

}
