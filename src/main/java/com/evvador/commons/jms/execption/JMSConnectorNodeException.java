/*
 * Checked exception declared by most IntJMSConnectorNode operations, such as connect, commit, and
 * the send and receive calls. It carries a message and a cause, plus an optional linked throwable
 * stored apart from the cause chain.
 */
package com.evvador.commons.jms.execption;

public class JMSConnectorNodeException extends Exception {

    public static final String RCS_ID = "$Id: JMSExceptionNode.java,v 1.1 2011/03/25 16:37:12 user01 Exp $";

    private static final long serialVersionUID = 8054016881729521307L;
    /**
     * Null unless passed to the four-argument constructor or set later; getCause() does not report
     * it.
     */
    private Throwable linkedException = null;

    public JMSConnectorNodeException() {
	super();
    }

    public JMSConnectorNodeException(String message) {
	super(message);
    }

    public JMSConnectorNodeException(String message, Throwable cause) {
	super(message, cause);
    }

    public JMSConnectorNodeException(String message, Throwable cause,
	    Throwable linkedException) {
	super(message, cause);
	this.linkedException = linkedException;
    }

    public JMSConnectorNodeException(Throwable cause) {
	super(cause);
    }

    public Throwable getLinkedException() {
	return linkedException;
    }

    public void setLinkedException(Throwable linkedException) {
	this.linkedException = linkedException;
    }

}
