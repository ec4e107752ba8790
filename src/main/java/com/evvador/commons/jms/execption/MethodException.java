/*
 * Checked exception thrown by CommonUtility.invokeMethod, which wraps as its cause any failure in
 * converting the string arguments or invoking the method. An optional linked throwable can be kept
 * in a separate field.
 */
package com.evvador.commons.jms.execption;

public class MethodException extends Exception {

    public static final String RCS_ID = "$Id: ConfigException.java 480 2012-02-24 14:34:40Z user01 $";

    private static final long serialVersionUID = 6215078067529269422L;
    /**
     * Null by default; only the four-argument constructor or the setter fills it.
     */
    private Throwable linkedException = null;

    public MethodException() {
    }

    public MethodException(String message) {
	super(message);
    }

    public MethodException(String message, Throwable cause) {
	super(message, cause);
    }

    public MethodException(String message, Throwable cause,
	    Throwable linkedException) {
	super(message, cause);
	this.linkedException = linkedException;
    }

    public MethodException(Throwable cause) {
	super(cause);
    }

    public Throwable getLinkedException() {
	return linkedException;
    }

    public void setLinkedException(Throwable linkedException) {
	this.linkedException = linkedException;
    }

}
