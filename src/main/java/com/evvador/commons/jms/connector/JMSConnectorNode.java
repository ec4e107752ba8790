package com.evvador.commons.jms.connector;

import com.evvador.commons.jms.execption.JMSConnectorNodeException;

import javax.jms.ConnectionFactory;

/**
 * <p>
 * JMS driver for SUN JMS compatible implementations.
 * </p>
 * 
 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode
 * @see com.evvador.commons.jms.connector.AbsJMSConnectorNode
 */
public class JMSConnectorNode extends AbsJMSConnectorNode {
    /**
     * Version-control identifier kept as a public constant so it can be read at runtime.
     */
    public static final String RCS_ID = "$Id: JMSCommunicatorNode.java,v 1.6 2011/09/23 09:22:09 user01 Exp $";

    /**
     * 
     * @param threadName
     *            thread name that connect or disconnect on demand a client
     *            connection
     * @param connectionFactory
     *            connection factory java object
     */
    public JMSConnectorNode(String threadName, ConnectionFactory connectionFactory) {
        // Java requires the superclass call first, so the thread name is set only after the base
        // connector is built and cannot be relied on during that construction.
        super(connectionFactory);
        setConnectorThreadName(threadName);
    }

    /**
     * 
     * @param threadName
     *            thread name that connect or disconnect on demand a client
     *            connection
     * 
     * @param connectionFactory
     *            connection factory java object
     * 
     * @param isTransacted
     *            set transactional mode
     * 
     * @param acknowledgement
     *            acknowledgement of message delivered form broker to client.
     *            Transactional mode must be <code>false</code> for
     *            acknowledgement selection
     * 
     * @throws JMSConnectorNodeException
     * 
     */
    public JMSConnectorNode(String threadName, ConnectionFactory connectionFactory, boolean isTransacted,
            int acknowledgement) throws JMSConnectorNodeException {
        // This is the only overload that declares JMSConnectorNodeException. The transacted flag
        // and acknowledgement mode go to the superclass untouched, and acknowledgement only has
        // effect when isTransacted is false.
        super(connectionFactory, isTransacted, acknowledgement);
        setConnectorThreadName(threadName);
    }

    /**
     * 
     * 
     * @param threadName
     *            thread name that connect or disconnect on demand a client
     *            connection
     * @param connectionFactory
     *            connection factory java object
     * @param user
     *            JMS authorized user
     * @param password
     *            password JMS user
     * @param isTransacted
     *            set transactional mode
     * @param acknowledgement
     *            acknowledgement of message delivered form broker to client.
     *            Transactional mode must be <code>false</code> for
     *            acknowledgement selection
     */
    public JMSConnectorNode(String threadName, ConnectionFactory connectionFactory, String user, String password,
            boolean isTransacted, int acknowledgement) {
        // User and password are handed to the superclass as given; this overload declares no
        // checked exception.
        super(connectionFactory, user, password, isTransacted, acknowledgement);
        setConnectorThreadName(threadName);
    }

    /**
     * 
     * 
     * @param threadName
     *            thread name that connect or disconnect on demand a client
     *            connection
     * @param connectionFactoryUriString
     *            connection factory URI java
     */
    public JMSConnectorNode(String threadName, String connectionFactoryUriString) {
        // Takes the connection factory as a URI string instead of a factory object; the superclass
        // resolves it.
        super(connectionFactoryUriString);
        setConnectorThreadName(threadName);
    }

    /**
     * 
     * @param threadName
     *            thread name that connect or disconnect on demand a client
     *            connection
     * @param connectionFactoryUriString
     *            connection factory URI
     * @param isTransacted
     *            set transactional mode
     * @param acknowledgement
     *            acknowledgement of message delivered form broker to client.
     *            Transactional mode must be <code>false</code> for
     *            acknowledgement selection
     */
    public JMSConnectorNode(String threadName, String connectionFactoryUriString, boolean isTransacted,
            int acknowledgement) {
        // The URI form with transaction and acknowledgement settings follows the same rule:
        // acknowledgement only matters when not transacted.
        super(connectionFactoryUriString, isTransacted, acknowledgement);
        setConnectorThreadName(threadName);
    }

    /**
     * 
     * 
     * @param threadName
     *            thread name that connect or disconnect on demand a client
     *            connection
     * 
     * @param connectionFactoryUriString
     *            connection factory URI
     * @param user
     *            JMS authorized user
     * @param password
     *            password JMS user
     * @param isTransacted
     *            set transactional mode
     * @param acknowledgement
     *            acknowledgement of message delivered form broker to client.
     *            Transactional mode must be <code>false</code> for
     *            acknowledgement selection
     */
    public JMSConnectorNode(String threadName, String connectionFactoryUriString, String user, String password,
            boolean isTransacted, int acknowledgement) {
        super(connectionFactoryUriString, user, password, isTransacted, acknowledgement);
        setConnectorThreadName(threadName);
    }

}
