/*
 * Contract of a JMS client node. It is opened with connect, queried with isConnected and released
 * with close, and it exposes its Connection, Session, producer and consumer. It sends and receives
 * Messages either through those or on a destination named by a string. commit and rollback end a
 * unit of work, and most calls report failures as JMSConnectorNodeException.
 */
package com.evvador.commons.jms.inteface;

import com.evvador.commons.jms.execption.JMSConnectorNodeException;

import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * <p>
 * JMS interface for SUN JMS compatible implementations.
 * </p>
 * 
 * 
 * @see com.evvador.commons.jms.connector.JMSConnectorNode
 * @see com.evvador.commons.jms.connector.AbsJMSConnectorNode
 */
public interface IntJMSConnectorNode {

    /**
     * Interface fields are implicitly public static final, so this is a constant shared by every
     * implementation.
     */
    String RCS_ID = "$Id: IJMSNode.java,v 1.1 2011/03/25 16:37:12 user01 Exp $";

    void close();

    void commit() throws JMSConnectorNodeException;

    void connect() throws JMSConnectorNodeException;

    String getClientID();

    Connection getConnection();

    /**
     * Destinations are written <code>[queue|topic]://destName</code>; a string in another form
     * throws JMSConnectorNodeError.
     */
    Destination getDestination(String destinationJNDIName) throws JMSConnectorNodeException;

    int getDestinationSize(String destinationJNDIName) throws JMSConnectorNodeException;

    List<Message> getListMessage(String destinationJNDIName) throws JMSConnectorNodeException;

    String getProviderName();

    MessageConsumer getReceiver() throws JMSConnectorNodeException;

    /**
     * messageSelector is a JMS message selector expression; the returned consumer delivers only
     * messages whose headers and properties match it.
     */
    MessageConsumer getReceiver(String messageSelector) throws JMSConnectorNodeException;

    MessageProducer getSender() throws JMSConnectorNodeException;

    Session getSession() throws JMSConnectorNodeException;

    boolean isConnected();

    Message newMessage(Object message) throws JMSConnectorNodeException;

    Message receiveMessage() throws JMSConnectorNodeException;

    Message receiveMessage(long timeout) throws JMSConnectorNodeException;

    /**
     * destinationJNDIName is the destination to read from, with no JMS selector.
     */
    Message receiveMessage(long timeout, String destinationJNDIName) throws JMSConnectorNodeException;

    Message receiveMessage(long timeout, String destinationJNDIName, String messageSelector)
	    throws JMSConnectorNodeException;

    Message receiveMessage(String destinationJNDIName) throws JMSConnectorNodeException;

    void rollback() throws JMSConnectorNodeException;

    void sendMessage(Message message) throws JMSConnectorNodeException;

    /**
     * deliveryMode, priority and timeToLive are named and typed like the JMS MessageProducer.send
     * arguments, where they mean a DeliveryMode constant, a priority from 0 to 9 and a lifetime in
     * milliseconds, with 0 meaning no expiry.
     */
    void sendMessage(Message message, int deliveryMode, int priority, long timeToLive) throws JMSConnectorNodeException;

    void sendMessage(String destinationJNDIName, Message message) throws JMSConnectorNodeException;

    void sendMessage(String destinationJNDIName, Message message, int deliveryMode, int priority, long timeToLive)
	    throws JMSConnectorNodeException;
}
