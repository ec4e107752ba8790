/*
 * Unchecked Error for JMS node failures, so callers need not declare it.
 * IntJMSConnectorNode.getDestination documents throwing it for a destination string not of the
 * form [queue|topic]://destName.
 */
package com.evvador.commons.jms.execption;

public class JMSConnectorNodeError extends Error {

    public static final String RCS_ID = "$Id: JMSExceptionNode.java,v 1.1 2011/03/25 16:37:12 user01 Exp $";

    private static final long serialVersionUID = 8054016881729521307L;

    public JMSConnectorNodeError() {
	super();
    }

    public JMSConnectorNodeError(String message) {
	super(message);
    }

    public JMSConnectorNodeError(String message, Throwable cause) {
	super(message, cause);
    }

    public JMSConnectorNodeError(Throwable cause) {
	super(cause);
    }

}
