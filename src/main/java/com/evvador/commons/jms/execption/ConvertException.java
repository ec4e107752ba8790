/*
 * Checked exception for a failed string-to-type conversion, thrown by CommonUtility.convert when
 * no parse method exists or the parse call fails. Besides a message and a cause, it can hold a
 * linked throwable, which is stored in its own field.
 */
package com.evvador.commons.jms.execption;

public class ConvertException extends Exception {

    public static final String RCS_ID = "$Id: ConfigException.java 480 2012-02-24 14:34:40Z user01 $";

    private static final long serialVersionUID = 6215078067529269422L;
    /**
     * Kept apart from getCause(); it stays null unless the four-argument constructor or
     * setLinkedException supplies it.
     */
    private Throwable linkedException = null;

    public ConvertException() {
    }

    public ConvertException(String message) {
	super(message);
    }

    public ConvertException(String message, Throwable cause) {
	super(message, cause);
    }

    public ConvertException(String message, Throwable cause,
	    Throwable linkedException) {
	super(message, cause);
	this.linkedException = linkedException;
    }

    public ConvertException(Throwable cause) {
	super(cause);
    }

    public Throwable getLinkedException() {
	return linkedException;
    }

    public void setLinkedException(Throwable linkedException) {
	this.linkedException = linkedException;
    }

}
