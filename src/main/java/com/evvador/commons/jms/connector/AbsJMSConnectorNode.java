package com.evvador.commons.jms.connector;

import com.evvador.commons.jms.execption.JMSConnectorNodeError;
import com.evvador.commons.jms.execption.JMSConnectorNodeException;
import com.evvador.commons.jms.inteface.IntJMSConnectorNode;
import com.evvador.commons.jms.tool.CommonUtility;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can be used as super-class to implement specific workflow which send or receive messages to a JMS
 * provider. The basic methods for this operations are implemented in this abstract class.
 */
abstract public class AbsJMSConnectorNode implements IntJMSConnectorNode {

	/**
	 * The constant names must stay lowercase, because getDestination looks them up with valueOf on
	 * the lowercased prefix. Renaming a constant changes which destination strings are accepted.
	 */
	enum JmsDestinationType {
		queue, topic;
		/**
		 * Returns the names in declaration order, giving ["queue", "topic"].
		 */
		public static List<String> getListValue() {
			List<String> listValue = new ArrayList<String>();
			for (JmsDestinationType c : JmsDestinationType.values()) {
				listValue.add(c.toString());
			}
			return listValue;
		}
	}

	public static final MessageFormat connectionUriMsgFmt = new MessageFormat(
			"jmscf://{1}");

	// Define message format for destination
	public static final MessageFormat destinationMsgFmt = new MessageFormat(
			"{0}://{1}");

	/**
	 * This is the default for user, password, client id, provider and thread name. It is also the
	 * password sent when only a user is configured.
	 */
	private static String EMPTY_VALUE = "";

	/**
	 * Log object for class
	 */
	private static Log logger = LogFactory.getLog(AbsJMSConnectorNode.class);

	/**
	 * Id for current class
	 */
	public final static String RCS_ID = "$Id: AbstractJMSNode.java,v 1.12 2011/10/28 16:13:18 devuser Exp $";

	public static ConnectionFactory createConnectionFactory(
			String connectionFactoryUriString) throws JMSConnectorNodeException {

		// A new factory is built on every call and nothing is cached. The lock on initFactory
		// serialises concurrent builds.
		return initFactory(connectionFactoryUriString);
	}

	/**
	 * Init connection factory from URI string
	 * 
	 * <PRE>
	 *        ConnectionFactoryUri: jmscf::// classJmsConnectionfactory? propertiesValue 
	 *                                     example: com.quest.requestqueue.jms.DirectConnectionFactory?host=localhost&port=6667
	 * </PRE>
	 * 
	 * @param connectionFactoryUriString
	 *            Uri string for JMS connection factory
	 * @throws JMSConnectorNodeException
	 *             if the connection factory cannot be instantiated
	 */
	private static synchronized ConnectionFactory initFactory(
			String connectionFactoryUriString) throws JMSConnectorNodeException {

		String jmsConnectionFactoryClassName = null;
		Map<String, String> connectionFactoryQueryMap = null;

		// Validation runs first, so a blank or wrongly prefixed URI raises JMSConnectorNodeError
		// instead of the wrapped "unable to instance" exception.
		validateConnectionFactory(connectionFactoryUriString);

		ConnectionFactory connectionFactory = null;
		try {
			URI connectionFactoryUri = new URI(connectionFactoryUriString);
			jmsConnectionFactoryClassName = connectionFactoryUri.getAuthority();

			connectionFactoryQueryMap = CommonUtility.getQueryMap(connectionFactoryUri
					.getQuery());

			// The class must be on the classpath, implement ConnectionFactory and have a public
			// no-argument constructor. Any failure here, including a bad URI, is rethrown with the
			// URI string in the message.
			Class<?> klass = Class.forName(jmsConnectionFactoryClassName);
			connectionFactory = (ConnectionFactory) klass.newInstance();

		} catch (Exception e) {
			throw new JMSConnectorNodeException(
					"Unable to instance JMS connection factory using URI: <"
							+ connectionFactoryUriString + ">", e);
		}

		// Set other connection factory properties

		List<Method> setMethodList = CommonUtility.findSetMethods(connectionFactory
				.getClass());
		Iterator<Method> it = setMethodList.iterator();
		while (it.hasNext()) {
			Method setMethod = it.next();

			// The property name is taken from the setter name by dropping "set" and lowercasing
			// the next character, so "setBrokerName" reads the "brokerName" query key. Removing
			// the key means each value is applied at most once. Query keys with no matching setter
			// are left in the map and ignored silently.
			String methodName = setMethod.getName();
			// Convert method name in property name:
			// setBrokerName -> brokerName
			String propertyName = Character.toLowerCase(methodName.charAt(3))
					+ methodName.substring(4);

			// Find the correspondent property in valid property map
			String objValue = connectionFactoryQueryMap.remove(propertyName);

			// If the property is not in config value ignore
			if ((objValue == null) || (objValue.trim().length() <= 0)
					|| objValue.equalsIgnoreCase("null")) {
				// A blank value, or the word "null" in any case, leaves that setter uncalled and
				// keeps the factory's own default.
				continue;
			}

			try {
				CommonUtility.invokeMethod(connectionFactory, setMethod, objValue);
				if (logger.isDebugEnabled()) {
					logger.debug("Set connection factory property " + propertyName + ": '"
							+ objValue + "'");
				}
			} catch (Exception e) {
				// A setter that fails is only logged. The factory is still returned with the
				// remaining properties applied.
				logger.error(e.getMessage(), e);
			}
		} // end while

		if (logger.isDebugEnabled()) {
			logger.debug("JMS connection factory create: <" + connectionFactory + ">");
		}
		return connectionFactory;
	}

	/**
	 * Validate param connectionFactoryUri. The properties must be in following formatter:
	 * 
	 * <PRE>
	 *   ConnectionFactoryUri: jmscf::// classJmsConnectionfactory? propertiesValue 
	 * </PRE>
	 * 
	 * @param connectionFactoryUri
	 * 
	 * @throws JMSConnectorNodeError
	 */
	private static void validateConnectionFactory(String connectionFactoryUri)
			throws JMSConnectorNodeError {

		if ((connectionFactoryUri == null) || (connectionFactoryUri.trim().length() == 0)) {
			throw new JMSConnectorNodeError("ConnectionFactoryUri is not defined: '"
					+ connectionFactoryUri + "'");
		}

		try {
			connectionUriMsgFmt.parse(connectionFactoryUri);
		} catch (ParseException e) {
			throw new JMSConnectorNodeError(
					"ConnectionFactoryUri format is not valid. Expected <jmscf:://classname?queryValue>, found <"
							+ connectionFactoryUri + ">", e);
		}
	}

	/**
	 * Acknowledgment mode for the message send to JMS provider. Possible values are:
	 * 
	 * <PRE>
	 *  AUTO_ACKNOWLEDGE
	 *  CLIENT_ACKNOWLEDGE
	 *  DUPS_OK_ACKNOWLEDGE
	 * </PRE>
	 * 
	 * @see Session
	 */
	private int acknowledgement = Session.AUTO_ACKNOWLEDGE;

	/**
	 * JMS provider client id
	 */
	private String clientID = EMPTY_VALUE;

	/**
	 * JMS provider connection
	 */
	private Connection connection = null;

	/**
	 * This object is used for connecting to a JMS providers. If this object is defined the connection factory URI is
	 * ignored
	 */
	private ConnectionFactory connectionFactory = null;

	/**
	 * Uri string use for store infoamtion for connectionFactory for create connection
	 * 
	 * <PRE>
	 *     jmscf::// jmsConnectionFactoryClassName
	 *                   jmsConnectionFactoryQueryString
	 * </PRE>
	 */
	private String connectionFactoryUriString = null;

	/**
	 * Thread name used in log and error messages
	 */
	private String connectorThreadName = EMPTY_VALUE;

	/**
	 * Is true when this node is connected to a JMS provider
	 */
	private boolean isConnected = false;

	/**
	 * Is true for a transacted session, false otherwise
	 */
	private boolean isTransacted = false;

	/**
	 * User password for connect to the JMS provider
	 */
	private String password = EMPTY_VALUE;

	/**
	 * JMS provider name
	 */
	private String providerName = EMPTY_VALUE;

	/**
	 * Destination string the default receiver reads from
	 */
	private String receiveDestinationString = null;

	/**
	 * Reference to the consumer for this node
	 */
	private MessageConsumer receiver = null;

	/**
	 * The JMS selector used for the receiver queue
	 */
	private final String receiverSelector = null;

	/**
	 * Destination string the default sender writes to
	 */
	private String sendDestinationString = null;

	/**
	 * Reference to the producer for this node
	 */
	private MessageProducer sender = null;

	/**
	 * Reference to the session for this node
	 */
	private Session session = null;

	/**
	 * User name for connect to the JMS provider
	 */
	private String user = EMPTY_VALUE;

	/**
	 * Constructor to be used with connection factory
	 * 
	 * @param connectionFactory
	 */
	public AbsJMSConnectorNode(ConnectionFactory connectionFactory) {
		// When a factory is supplied, connectionFactoryUriString stays null and is never read,
		// because createConnection only builds a factory when none is set.
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Constructor to be used with connection factory
	 * 
	 * @param connectionFactory
	 *            the facotry used to create connection
	 * @param user
	 *            used for connection with specific user
	 * @param password
	 *            password used for "user"
	 * @param isTransacted
	 * @param acknowledgement
	 */
	public AbsJMSConnectorNode(ConnectionFactory connectionFactory, String user,
			String password, boolean isTransacted, int acknowledgement) {
		this.connectionFactory = connectionFactory;
		this.user = user;
		this.password = password;
		this.isTransacted = isTransacted;
		this.acknowledgement = acknowledgement;
	}

	/**
	 * Constructor
	 * 
	 * @param connectionFactory
	 *            the facotry used to create connection
	 * @param isTransacted
	 *            if true the session is transacted
	 * @param acknowledgement
	 */
	public AbsJMSConnectorNode(ConnectionFactory connectionFactory, boolean isTransacted,
			int acknowledgement) {
		this.connectionFactory = connectionFactory;
		this.isTransacted = isTransacted;
		this.acknowledgement = acknowledgement;
	}

	/**
	 * Constructor to be used with connection factory URI
	 * 
	 * @param connectionFactoryUriString
	 */
	public AbsJMSConnectorNode(String connectionFactoryUriString) {
		// The URI is not checked or parsed here. Errors in it surface at the first connect(), when
		// the factory is built.
		this.connectionFactoryUriString = connectionFactoryUriString;
	}

	/**
	 * Constructor to be used with connection factory URI
	 * 
	 * @param connectionFactoryUriString
	 * @param user
	 *            used for connection with specific user
	 * @param password
	 *            password used for "user"
	 * @param isTransacted
	 * @param acknowledgement
	 */
	public AbsJMSConnectorNode(String connectionFactoryUriString, String user,
			String password, boolean isTransacted, int acknowledgement) {
		this.connectionFactoryUriString = connectionFactoryUriString;
		this.user = user;
		this.password = password;
		this.isTransacted = isTransacted;
		this.acknowledgement = acknowledgement;
	}

	/**
	 * The constructor set transaction and acknowledgement configuration value
	 * 
	 * @param connectionFactoryUriString
	 * @param isTransacted
	 *            if true the session is transacted
	 * @param acknowledgement
	 */
	public AbsJMSConnectorNode(String connectionFactoryUriString, boolean isTransacted,
			int acknowledgement) {
		this.connectionFactoryUriString = connectionFactoryUriString;
		this.isTransacted = isTransacted;
		this.acknowledgement = acknowledgement;
	}

	/**
	 * Closes the connector connection.
	 * 
	 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode#close()
	 */
	@Override
	public void close() {
		try {
			// Producer and consumer are closed before the session, and the session before the
			// connection.
			if (isSenderCreated()) {
				sender.close();
			}
			if (isReceiverCreated()) {
				receiver.close();
			}
			if (isSessionOpened()) {
				session.close();
			}
			if (isConnectionCreated()) {
				connection.close();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("The service '" + connectorThreadName
						+ "' is disconnected from JMS provider: "
						+ " : <" + providerName + ">");
			}
		} catch (JMSException e) {
			logger.error(e.getMessage(), e);
			// Closing the connection also closes its session, producer and consumer.
			try {
				if (isConnectionCreated()) {
					connection.close();
				}
			} catch (JMSException e1) {
				logger.error(e1.getMessage(), e1);
			}
		}
		// The references are cleared even when one of the closes threw. After close() the node
		// always reports disconnected, and connect() rebuilds every part.
		sender = null;
		receiver = null;
		session = null;
		connection = null;
		isConnected = false;
	}

	/**
	 * Commits the session if it is transacted.
	 * 
	 * @throws JMSConnectorNodeException
	 */
	@Override
	public void commit() throws JMSConnectorNodeException {
		// This does nothing on a non-transacted session or when no session is open.
		if (isSessionOpened() && isTransacted) {
			try {
				session.commit();
			} catch (JMSException e) {
				String errMsg = "Error commintig session for service '"
						+ connectorThreadName + "'.";
				throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
			}
		}
	}

	/**
	 * Initialize the JMS node. If receive queue is defined creates the receiver queue on the current session
	 * 
	 * @throws JMSConnectorNodeException
	 */
	@Override
	public void connect() throws JMSConnectorNodeException {

		// Create the underlying connection object, the session, the receiver and
		// the sender.
		if (!isConnectionCreated()) {
			// Each step needs the one before it: the session needs the connection, and the
			// receiver and sender need the session. Parts that already exist are kept, so a second
			// call after a partial failure only builds what is missing.
			connection = createConnection();
		}
		if (!isSessionOpened()) {
			session = getSession();
		}
		if (!isReceiverCreated()) {
			receiver = getReceiver(this.receiverSelector);
		}
		if (!isSenderCreated()) {
			sender = getSender();
		}

		// This is set even when no send or receive destination was configured and sender or
		// receiver is therefore null.
		isConnected = true;
		if (logger.isDebugEnabled()) {
			logger.debug("The service '" + connectorThreadName
					+ "' is connected  to JMS provider: "
					+ " : <" + providerName + ">");
		}
	}

	/**
	 * Creates a new JMS connection to the provider
	 * 
	 * @return an initialized JMS connection object
	 * @throws JMSConnectorNodeException
	 *             if the connection cannot be created
	 */
	private Connection createConnection() throws JMSConnectorNodeException {

		// The factory is built from the URI on the first connection only. Later reconnects after
		// close() reuse the same instance.
		if (!isInitFactory()) {
			// Init JMS connection factory from URI string
			connectionFactory = initFactory(connectionFactoryUriString);
		}

		Connection connection = null;
		try {
			// Both credentials valid means an authenticated connection. A user alone is sent with
			// an empty password. Otherwise the provider's default identity is used.
			if (CommonUtility.isValidProperty(user)
					&& CommonUtility.isValidProperty(password)) {
				connection = connectionFactory.createConnection(user, password);
			} else if (CommonUtility.isValidProperty(user)) {
				// Use an empty password
				connection = connectionFactory.createConnection(user, EMPTY_VALUE);
			} else {
				// Use to create connection without authentication
				connection = connectionFactory.createConnection();
			}

			initConnection(connection);

		} catch (JMSException e) {
			String errMsg = "Error create JMS connection for service '"
					+ connectorThreadName + "'.";
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}

		return connection;
	}

	/**
	 * Retrieves a reference to the given JMS queue to be used for creating a message browser.
	 * 
	 * @param destinationString
	 *            destination queue name
	 * @return the JMS queue browser instance
	 * @throws JMSConnectorNodeException
	 *             if the queue can't be returned
	 */
	private QueueBrowser getBrowser(String destinationString)
			throws JMSConnectorNodeException {
		String browserSelector = null;

		// Use selector null
		return getBrowser(destinationString, browserSelector);
	}

	/**
	 * Creates a queue browser on the given destination using the given JMS selector.
	 * 
	 * @param destinationString
	 *            destination queue name
	 * @param selector
	 *            the JMS selector used for the browser
	 * @return a new JMS queue browser instance, null if no destination is given
	 * @throws JMSConnectorNodeException
	 *             if the queue can't be returned
	 */
	private QueueBrowser getBrowser(String destinationString, String selector)
			throws JMSConnectorNodeException {

		if (!isSessionOpened()) {
			String errMsg = "Error starting browser for service '"
					+ connectorThreadName + "'. The JMS session is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		// Check input parameter
		if (destinationString == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No browser queue is defined for service '"
						+ connectorThreadName + "'. The JMS browser will not be create.");
			}
			// A null destination gives a null browser rather than an error.
			return null;
		}

		QueueBrowser msgBrowser = null;
		try {
			Destination destination = getDestination(destinationString);
			// The destination string must name a queue, because a topic cannot be cast to Queue. A
			// null selector browses every message.
			msgBrowser = session.createBrowser((Queue) destination, selector);
			if (logger.isDebugEnabled()) {
				logger.debug("Created queue browser for service '"
						+ connectorThreadName + "' with JMS selector: <" + selector + ">");
			}
		} catch (JMSException e) {
			if (msgBrowser != null) {
				try {
					msgBrowser.close();
				} catch (JMSException e1) {
				}
			}
			String errMsg = "Error creating JMS queue browser for service '"
					+ connectorThreadName + "' on destination '" + destinationString
					+ "'";
			
			if (selector != null) {
				errMsg = errMsg + " with JMS selector '" + selector +"'";
			}
			
			errMsg = errMsg  + " using current session: " + session.toString();
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}

		return msgBrowser;
	}

	/**
	 * Getter method
	 * 
	 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode#getClientID()
	 */
	@Override
	public String getClientID() {
		return clientID;
	}

	/**
	 * Getter method
	 * 
	 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode#getConnection()
	 */
	@Override
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Returns the connectorThreadName value.
	 * 
	 * @return String value for threadName
	 */
	public String getConnectorName() {
		return connectorThreadName;
	}

	/**
	 * Returns the JMS queue or topic described by a destination string of the form
	 * <code>[queue|topic]://destName</code>
	 * 
	 * @param destinationName
	 * @return the JMS destination
	 * @throws JMSConnectorNodeException
	 */
	@Override
	public Destination getDestination(String destinationName)
			throws JMSConnectorNodeException {

		Destination destination = null;
		String[] destArray = splitDestination(destinationName);
		JmsDestinationType destType = null;
		try {
			destType = JmsDestinationType.valueOf(destArray[0].toLowerCase());
		} catch (IllegalArgumentException e) {
			throw new JMSConnectorNodeError(
					"Destination format is not valid. Expected <[queue|topic]://destName>, found <"
							+ destinationName + ">", e);
		}
		String destName = destArray[1];
		// Any type other than queue resolves to a topic. valueOf has already ruled out every other
		// value.
		destination = (destType == JmsDestinationType.queue) ? getQueue(destName)
				: getTopic(destName);

		return destination;
	}

	/**
	 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode#getDestinationSize(java.lang.String)
	 */
	@Override
	public int getDestinationSize(String destinationName)
			throws JMSConnectorNodeException {
		// The size is found by browsing and copying every message in the queue, so the cost grows
		// with queue depth. The count may already be stale when returned.
		List<Message> messageList = getListMessage(destinationName);
		return messageList.size();
	}

	/**
	 * Retrieves the messages in a destination from the JMS provider
	 * 
	 * @param destinationName
	 *            the requeue queue from where get message
	 * @return the list of messages found
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public List<Message> getListMessage(String destinationName)
			throws JMSConnectorNodeException {

		QueueBrowser browser = null;
		List<Message> messageList = new ArrayList<Message>();

		try {
			browser = this.getBrowser(destinationName);
			if (browser == null) {
				throw new JMSConnectorNodeException("No destination to browse for service '"
						+ connectorThreadName + "'");
			}
			Enumeration<Message> enumMessage = browser.getEnumeration();
			// The enumeration is copied into a list, so the result is a snapshot taken while
			// browsing. Browsing does not remove messages from the queue.
			messageList = Collections.list(enumMessage);
		} catch (JMSException e) {
			String errMsg = "Unable to browse enum message from destination '"
					+ destinationName + "'";
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		} finally {
			// The browser is closed on both success and failure. A close error is dropped so that
			// it does not hide the original exception.
			if (browser != null) {
				try {
					browser.close();
				} catch (JMSException e) {
					// ignore
				}
			}
			browser = null;
		}

		return messageList;
	}

	/**
	 * Returns the providerName value.
	 * 
	 * @return String value for providerName
	 */
	@Override
	public String getProviderName() {
		return providerName;
	}

	/**
	 * Retrieves a reference to the given JMS queue name.
	 * 
	 * @param queueName
	 *            the name of target queue
	 * @return the JMS queue instance
	 * @throws JMSConnectorNodeException
	 *             if the queue can't be returned
	 */
	private Queue getQueue(String queueName) throws JMSConnectorNodeException {
		Queue queue = null;
		try {
			queue = session.createQueue(queueName);
		} catch (JMSException e) {
			String errMsg = "Error creating queue '" + queueName + "' for service '"
					+ connectorThreadName + "' using current session: "
					+ session.toString();
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}
		return queue;
	}

	/**
	 * @return the receiveDestinationString
	 */
	public String getReceiveDestinationString() {
		return receiveDestinationString;
	}

	/**
	 * Creates a message consumer on the default receive destination.
	 * 
	 * @return a new JMS message consumer, null if no receive destination is defined
	 * @throws JMSConnectorNodeException
	 *             if the consumer can't be created
	 */
	@Override
	public MessageConsumer getReceiver() throws JMSConnectorNodeException {
		String destinationString = null;
		String selector = null;
		return getReceiver(destinationString, selector);
	}

	/**
	 * Gets the selector message consumer.
	 * 
	 * @param selector
	 *            the JMS selector
	 * @return the message consumer
	 * @throws JMSConnectorNodeException
	 *             if an error occurs
	 */
	@Override
	public MessageConsumer getReceiver(String selector) throws JMSConnectorNodeException {
		String destinationString = null;
		return getReceiver(destinationString, selector);
	}

	/**
	 * Getter method for private receiver. If destinationString or selector are null use instance value
	 * 
	 * @param destinationString
	 *            the JMS destination use by consumer for receive message
	 * @param selector
	 *            the JMS selector used for the receiver queue
	 * @return the consumer for this node
	 * @throws JMSConnectorNodeException
	 */
	private MessageConsumer getReceiver(String destinationString, String selector)
			throws JMSConnectorNodeException {

		if (!isSessionOpened()) {
			String errMsg = "Error starting receiver for service '"
					+ connectorThreadName + "'. The JMS session is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		// Check input parameter
		if ((destinationString == null) && (receiveDestinationString == null)) {
			if (logger.isDebugEnabled()) {
				logger.debug("No receive queue is defined for service '"
						+ connectorThreadName + "'. The JMS receiver will not be create.");
			}
			// Returns null rather than failing when no receive destination is configured, which
			// leaves the default receiver unset.
			return null;
		}

		MessageConsumer msgReceiver = null;
		try {
			// A null destination falls back to the configured receive destination.
			if (destinationString == null) {
				destinationString = receiveDestinationString;
			}

			// A null selector falls back to the instance selector.
			if (selector == null) {
				selector = receiverSelector;
			}

			Destination destination = getDestination(destinationString);
			msgReceiver = session.createConsumer(destination, selector);

			if (logger.isDebugEnabled()) {
				logger.debug("Created message consumer for service '"
						+ connectorThreadName + "' with JMS selector: <"
						+ selector + ">");
			}
		} catch (JMSException e) {
			if (msgReceiver != null) {
				try {
					msgReceiver.close();
				} catch (JMSException e1) {
					// Ignore the exception
				}
			}

			String errMsg = "Error creating JMS message consumer for service '"
					+ connectorThreadName + "' on destination '" + destinationString
					+ "'";
			
			if (selector != null) {
				errMsg = errMsg + " with JMS selector '" + selector +"'";
			}

			errMsg = errMsg + " using current session: " + session.toString();

			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}

		return msgReceiver;
	}

	/**
	 * Return the send queue string where send message
	 * 
	 * @return the sendDestinationString
	 */
	public String getSendDestinationString() {
		return sendDestinationString;
	}

	/**
	 * Creates a message producer on the default send destination.
	 * 
	 * @return the message producer, null if no send destination is defined
	 * @throws JMSConnectorNodeException
	 *             if an error occurs
	 */
	@Override
	public MessageProducer getSender() throws JMSConnectorNodeException {

		if (!isSessionOpened()) {
			String errMsg = "Error starting sender for service '"
					+ connectorThreadName + "'. The JMS session is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		// Check input parameter
		if (sendDestinationString == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No send queue is defined. The JMS sender will not be create.");
			}
			// Returns null when no send destination is configured. Sending through the default
			// sender then fails with "sender is not been created".
			return null;
		}

		MessageProducer msgSender = null;
		try {

			Destination destination = getDestination(sendDestinationString);

			msgSender = session.createProducer(destination);
		} catch (JMSException e) {
			if (msgSender != null) {
				try {
					msgSender.close();
				} catch (JMSException e1) {
					// Ignore the exception
				}
			}

			String errMsg = "Error creating message producer for service '"
					+ connectorThreadName + "' on destrination '"
					+ sendDestinationString + "' using current session: "
					+ session.toString();
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}

		return msgSender;
	}

	/**
	 * Getter method for private session
	 * 
	 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode#getSession()
	 */
	@Override
	public Session getSession() throws JMSConnectorNodeException {

		if (!isConnectionCreated()) {
			String errMsg = "Error starting session  for service '"
					+ connectorThreadName + "'. The JMS connection is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		Session session = null;
		try {
			if (logger.isDebugEnabled()) {
				String debMsg = "Creating a";
				if (isTransacted) {
					debMsg = debMsg + " transacted";
				}
				debMsg = debMsg + " session for service '" + connectorThreadName + "'.";
				logger.debug(debMsg);
			}

			// For a transacted session the acknowledgement mode is ignored by JMS, and messages
			// are acknowledged on commit().
			session = connection.createSession(isTransacted, acknowledgement);
		} catch (JMSException e) {
			if (session != null) {
				try {
					session.close();
				} catch (JMSException e1) {
					// Ignore exception for next error
				}
			}
			String errMsg = "Error creating JMS session  for service '"
					+ connectorThreadName + "' using current connection: "
					+ connection.toString();
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}
		return session;
	}

	/**
	 * Retrieves a reference to the given JMS topic name.
	 * 
	 * @param topicName
	 *            the name of target topic
	 * @return the JMS topic instance
	 * @throws JMSConnectorNodeException
	 *             if the topic can't be returned
	 */
	private Topic getTopic(String topicName) throws JMSConnectorNodeException {
		Topic topic = null;
		try {
			topic = session.createTopic(topicName);
		} catch (JMSException e) {
			String errMsg = "Error creating topic '" + topicName + "' for service '"
					+ connectorThreadName + "' using current session: "
					+ session.toString();
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}
		return topic;
	}

	/**
	 * Setup an exception lister with connection and start the connection
	 * 
	 * @param connection
	 *            init connection
	 * @throws JMSException
	 *             if the listener cannot be set or the connection cannot be started
	 */
	private void initConnection(Connection connection) throws JMSException {
		try {
			// The listener only logs a warning. No reconnect is attempted and isConnected is left
			// unchanged.
			connection.setExceptionListener(new ExceptionListener() {
				@Override
				public void onException(JMSException e) {
					String warnMsg = (clientID != null) ? "Lost connection to JMS provider '"
							+ providerName + "' [client ID: '" + clientID + "']"
							: "Lost connection to JMS provider name '" + providerName
									+ "'";
					warnMsg += " [Reason: " + e.getMessage() + "]";
					logger.warn(warnMsg);
				}
			});

			// No message is delivered to consumers until the connection is started. Sending works
			// either way.
			connection.start();

			// These values are read only for log messages. If start() throws, they keep their
			// previous values.
			providerName = connection.getMetaData().getJMSProviderName();
			clientID = connection.getClientID();
		} catch (JMSException e) {
			// Failures while setting the listener or starting close the connection and are thrown
			// on, so createConnection fails and connect() builds nothing on an unstarted connection.
			e.printStackTrace();
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(), e);
			}
			try {
				connection.close();
			} catch (JMSException e1) {
				// Ignore the exception
			}
			throw e;
		}
	}

	/**
	 * Checks if this connection is connected to a JMS provider
	 * 
	 * @see com.evvador.commons.jms.inteface.IntJMSConnectorNode#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Returns true if private connection object is not null
	 * 
	 * @return True if private connection object is not null, false otherwise
	 */
	private boolean isConnectionCreated() {
		return (connection != null);
	}

	/**
	 * Return true if connection factory used for create new connection is not null
	 * 
	 * @return
	 */
	private boolean isInitFactory() {
		return (connectionFactory != null);
	}

	/**
	 * True if private receiver is not null
	 * 
	 * @return A boolean
	 */
	private boolean isReceiverCreated() {
		return (receiver != null);
	}

	/**
	 * True if the given receiver is not null
	 * 
	 * @return A boolean
	 */
	private boolean isReceiverCreated(MessageConsumer receiver) {
		return (receiver != null);
	}

	/**
	 * True if private sender is not null
	 * 
	 * @return A boolean
	 */
	private boolean isSenderCreated() {
		return (sender != null);
	}

	/**
	 * True if the given sender is not null
	 * 
	 * @return A boolean
	 */
	private boolean isSenderCreated(MessageProducer sender) {
		return (sender != null);
	}

	/**
	 * Returns true if private session is not null
	 * 
	 * @return True if private session is not null, false otherwise
	 */
	private boolean isSessionOpened() {
		return (session != null);
	}

	/**
	 * Returns the isTransacted value.
	 * 
	 * @return boolean value for isTransacted
	 */
	public boolean isTransacted() {
		return isTransacted;
	}

	/**
	 * Create a JMS messages for body passed as input parameter
	 * 
	 * @param messageBody
	 *            the content of the new message
	 * @return the JMS message created
	 * @throws JMSConnectorNodeException
	 *             on any error
	 * @see javax.jms.BytesMessage
	 * @see javax.jms.ObjectMessage
	 * @see javax.jms.TextMessage
	 */
	@Override
	public Message newMessage(Object messageBody) throws JMSConnectorNodeException {
		Message message = null;

		if (!isSessionOpened()) {
			String errMsg = "Error creating message. The JMS session is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		try {
			// A String becomes a TextMessage, a byte[] becomes a BytesMessage, and anything else
			// becomes an ObjectMessage.
			if (messageBody instanceof String) {
				String body = (String) messageBody;
				message = session.createTextMessage(body);
			} else if (messageBody instanceof byte[]) {
				byte[] body = (byte[]) messageBody;
				message = session.createBytesMessage();
				((BytesMessage) message).writeBytes(body);
			} else {
				// A body that is not Serializable fails here with a ClassCastException, not a
				// JMSConnectorNodeException. A null body also reaches this branch.
				message = session.createObjectMessage((Serializable) messageBody);
			}
		} catch (JMSException e) {
			String errMsg = "Error creating JMS message.";
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}

		return message;
	}

	/**
	 * Reads a message from the default JMS destination using the node's consumer, without waiting
	 * 
	 * @return The message read or null
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public Message receiveMessage() throws JMSConnectorNodeException {
		// A timeout of -1 selects receiveNoWait.
		return receiveMessage(this.receiver, -1);
	}

	/**
	 * Reads a message from the default JMS destination
	 * 
	 * @param timeout
	 *            the timeout in milliseconds
	 * @return the message read or null
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public Message receiveMessage(long timeout) throws JMSConnectorNodeException {
		return this.receiveMessage(this.receiver, timeout);
	}

	/**
	 * Reads a message from the given JMS destination.
	 * 
	 * @param timeout
	 *            the timeout in milliseconds
	 * @param destination
	 *            the JMS destination
	 * @return the message read or null
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public Message receiveMessage(long timeout, String destination)
			throws JMSConnectorNodeException {
		String selector = null;
		return receiveMessage(timeout, destination, selector);
	}

	/**
	 * Reads a message from the given JMS destination using the given JMS selector.
	 * 
	 * @param timeout
	 *            the timeout in milliseconds
	 * @param destinationString
	 *            the JMS destination
	 * @param selector
	 *            the JMS selector
	 * @return the message read or null
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public Message receiveMessage(long timeout, String destinationString,
			String selector) throws JMSConnectorNodeException {

		MessageConsumer receiver = null; // Init to null for trace error

		boolean closeReceiver = false; // If true call receiver.close()

		if (!isSessionOpened()) {
			String errMsg = "Error receiving message for service '"
					+ connectorThreadName + "'. The JMS session is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		try {
			// Only this node's own consumer is reused. An explicit destination or selector always
			// gets a temporary consumer, which is closed in the finally block.
			if ((destinationString != null) && (selector != null)) {
				// Explicit destination and selector: use a temporary consumer
				Destination destination = getDestination(destinationString);

				receiver = session.createConsumer(destination, selector);

				closeReceiver = true;
			} else if ((destinationString == null) && (selector == null)) {

				// Default destination and selector
				destinationString = this.receiveDestinationString;
				// Both arguments are null, so the node's default consumer is used. It is not
				// closed afterwards.
				receiver = this.receiver;

			} else {
				// only one valid destination and selector
				if (destinationString == null) {
					// Exactly one argument is given. A missing destination falls back to the
					// configured one, and a missing selector stays null, which selects all
					// messages.
					destinationString = this.receiveDestinationString;
				}

				Destination destination = getDestination(destinationString);

				receiver = session.createConsumer(destination, selector);

				closeReceiver = true;
			}

			return receiveMessage(receiver, timeout);
		} catch (JMSException e) {
			String errMsg = "Error receiving message from destination: '"
					+ destinationString.toString() + "' for service '"
					+ connectorThreadName + "'";

			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		} finally {
			try {
				// Only consumers created by this call are closed, and the node's default consumer
				// stays open.
				if ((receiver != null) && (closeReceiver == true))
					receiver.close();
			} catch (JMSException e) {
				logger.error(e.getMessage(), e);
			}

			// A failure here is logged, so that it does not hide the exception of the receive.
			if ((receiver == null) && (this.receiver == null)) {
				try {
					this.receiver = this.getReceiver(this.receiverSelector);
				} catch (JMSConnectorNodeException e) {
					logger.error(e.getMessage(), e);
				}
			}

			receiver = null;
		}
	}

	/**
	 * Reads a message form the specific receiver passed in param. A negative timeout reads without waiting
	 * 
	 * @param receiver
	 *            the receiver queue
	 * @param timeout
	 *            the timeout in milliseconds
	 * @return The message read or null
	 * @throws JMSConnectorNodeException
	 *             on any error: the receiver queue is null
	 */
	private Message receiveMessage(MessageConsumer receiver, long timeout)
			throws JMSConnectorNodeException {

		// The default consumer is null when no receive destination was set before connect().
		if (!isReceiverCreated(receiver)) {
			String errMsg = "Error receiving message for service '"
					+ connectorThreadName + "'. The JMS receiver is not created";
			throw new JMSConnectorNodeException(errMsg);
		}

		Message message = null;
		try {
			// A timeout of 0 blocks until a message arrives. A positive value waits up to that
			// many milliseconds. A negative value returns at once, with null when nothing is
			// queued.
			if (timeout >= 0) {
				message = receiver.receive(timeout);
			} else {
				message = receiver.receiveNoWait();
			}
		} catch (JMSException e) {
			// After close() has set isConnected to false, a receive error is swallowed and null is
			// returned, so a shutdown looks like an empty destination.
			if (isConnected) {
				throw new JMSConnectorNodeException(e.getMessage(), e,
						e.getLinkedException());
			}
		}

		return message;
	}

	/**
	 * Reads a message from a specific JMS destination without any message selection.
	 * 
	 * @return the message read or null
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public Message receiveMessage(String destination) throws JMSConnectorNodeException {
		// A timeout of -1 reads without waiting, and the null selector takes the
		// temporary-consumer branch with the given destination.
		long timeout = -1;
		String selector = null;
		return this.receiveMessage(timeout, destination, selector);
	}

	/**
	 * Rolls back this node's session.
	 * 
	 * @throws JMSConnectorNodeException
	 */
	@Override
	public void rollback() throws JMSConnectorNodeException {
		// Like commit(), this does nothing unless the session is open and transacted.
		if (isSessionOpened() && isTransacted) {
			try {
				session.rollback();
			} catch (JMSException e) {
				String errMsg = "Error rollback session for service '"
						+ connectorThreadName + "'.";
				throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
			}
		}
	}

	/**
	 * Sends a JMS message to the default send destination.
	 * 
	 * @param message
	 *            the message
	 * @throws JMSConnectorNodeException
	 *             on any error
	 * @see javax.jms.BytesMessage
	 * @see javax.jms.MapMessage
	 * @see javax.jms.ObjectMessage
	 * @see javax.jms.StreamMessage
	 * @see javax.jms.TextMessage
	 */
	@Override
	public void sendMessage(Message message) throws JMSConnectorNodeException {
		// The default sender exists only if a send destination was set before connect(). Setting
		// one afterwards does not create it.
		this.sendMessage(this.sender, message);
	}

	/**
	 * Sends a JMS message to the default destination
	 * 
	 * @param message
	 *            the message
	 * @param deliveryMode
	 *            the delivery mode to use
	 * @param priority
	 *            the message priority
	 * @param timeToLiveMills
	 *            the message's lifetime (in milliseconds)
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public void sendMessage(Message message, int deliveryMode, int priority,
			long timeToLiveMills) throws JMSConnectorNodeException {
		this.sendMessage(sender, message, deliveryMode, priority, timeToLiveMills);
	}

	/**
	 * Sends a JMS message using the given JMS sender
	 * 
	 * @param sender
	 *            the JMS sender queue
	 * @param message
	 *            the JMS message
	 * @throws JMSConnectorNodeException
	 *             
	 * @see javax.jms.BytesMessage
	 * @see javax.jms.MapMessage
	 * @see javax.jms.ObjectMessage
	 * @see javax.jms.StreamMessage
	 * @see javax.jms.TextMessage
	 */
	private void sendMessage(MessageProducer sender, Message message)
			throws JMSConnectorNodeException {

		// Every public send path that uses a temporary or default producer ends here, so this is
		// the one place where a missing producer is reported.
		if (!isSenderCreated(sender)) {
			String errMsg = "Error sending message for service '"
					+ connectorThreadName + "'. The JMS sender is not been created";
			throw new JMSConnectorNodeException(errMsg);
		}

		Destination destinationName = null;

		try {
			// The destination is read before sending so the error message can name it. It stays
			// null if reading it is what failed.
			destinationName = sender.getDestination();
			sender.send(message);
		} catch (JMSException e) {
			String errMsg = "Error sending message to destination: '" + destinationName
					+ "'";
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}
	}

	/**
	 * Sends a JMS message using the given JMS sender. A delivery mode of -1 sends with the producer defaults
	 * 
	 * @param sender
	 *            the JMS sender queue
	 * @param message
	 *            the JMS message
	 * @throws JMSConnectorNodeException
	 * @see javax.jms.BytesMessage
	 * @see javax.jms.MapMessage
	 * @see javax.jms.ObjectMessage
	 * @see javax.jms.StreamMessage
	 * @see javax.jms.TextMessage
	 */
	private void sendMessage(MessageProducer sender, Message message, int deliveryMode,
			int priority, long timeToLiveMills) throws JMSConnectorNodeException {

		if (!isSenderCreated(sender)) {
			String errMsg = "Error sending message for service '"
					+ connectorThreadName + "'. The JMS sender is not been created";
			throw new JMSConnectorNodeException(errMsg);
		}

		Destination destinationName = null;

		try {
			destinationName = sender.getDestination();
			// A delivery mode of -1 sends with the producer's own defaults and ignores priority
			// and time to live. Any other value overrides all three for this message.
			if ((deliveryMode != -1))
				// Send with explicit delivery mode, priority and time to live
				sender.send(message, deliveryMode, priority, timeToLiveMills);
			else
				sender.send(message);
		} catch (JMSException e) {
			String errMsg = "Error sending message to destination: '" + destinationName
					+ "'";
			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());
		}
	}

	/**
	 * Sends a JMS message to the given JMS destination.
	 * 
	 * @param destinationString
	 *            the JMS destination
	 * @param message
	 *            the JMS message
	 * @throws JMSConnectorNodeException
	 *             on any error
	 */
	@Override
	public void sendMessage(String destinationString, Message message)
			throws JMSConnectorNodeException {

		// Send message with default deliveryMode and priority
		sendMessage(destinationString, message, DeliveryMode.PERSISTENT,
				Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
	}

	/**
	 * Sends a JMS message to the given JMS destination using a temporary sender
	 * 
	 * @param destinationString
	 *            the JMS destination
	 * @param message
	 *            the JMS message
	 * @param deliveryMode
	 *            the delivery mode to use
	 * @param priority
	 * @param timeToLiveMills
	 *            the message's lifetime (in milliseconds)
	 * @throws JMSConnectorNodeException
	 *             if there is any error
	 * @see javax.jms.BytesMessage
	 * @see javax.jms.MapMessage
	 * @see javax.jms.ObjectMessage
	 * @see javax.jms.StreamMessage
	 * @see javax.jms.TextMessage
	 */
	@Override
	public void sendMessage(String destinationString, Message message, int deliveryMode,
			int priority, long timeToLiveMills) throws JMSConnectorNodeException {

		MessageProducer sender = null;

		if (!isSessionOpened()) {
			String errMsg = "Error sending message for service '"
					+ connectorThreadName + "'. The JMS session is not started";
			throw new JMSConnectorNodeException(errMsg);
		}

		try {
			// A new producer is created and closed for every call. Repeated sends to one
			// destination are cheaper through the default sender.
			Destination destination = getDestination(destinationString);

			// Use a local sender for the given destination
			sender = session.createProducer(destination);

			sendMessage(sender, message, deliveryMode, priority, timeToLiveMills);

		} catch (JMSException e) {
			String errMsg = "Error creating new message producer " + " for service '"
					+ connectorThreadName + "'" + " to destination: '"
					+ destinationString + "'";

			throw new JMSConnectorNodeException(errMsg, e, e.getLinkedException());

		} finally {

			// The temporary producer is always closed. A close failure is dropped so that it
			// cannot replace a send error.
			try {
				if (sender != null) {
					sender.close();
				}
			} catch (JMSException e) {
				// Ignore expetion
			}

			sender = null;
		}
	}

	/**
	 * Setter method for connectorThreadName field
	 * 
	 * @param connectorThreadName
	 *            the connectorThreadName value to be assigned to connectorThreadName
	 */
	public void setConnectorThreadName(String connectorThreadName) {
		this.connectorThreadName = connectorThreadName;
	}

	/**
	 * @param receiveDestinationString
	 *            the receiveDestinationString to set
	 */
	public void setReceiveDestinationString(String receiveDestinationString) {
		this.receiveDestinationString = receiveDestinationString;
	}

	/**
	 * @param sendDestinationString
	 *            the sendDestinationString to set
	 */
	public void setSendDestinationString(String sendDestinationString) {
		this.sendDestinationString = sendDestinationString;
	}

	/**
	 * Split param destination string return. destination must be on formatter <dest_type>://<dest_name> where d_type can be
	 * "queue" or "topic"
	 * 
	 * @param destination
	 *            represents the destionatin queue string for JMS
	 * @return An array of two string [ <dest_type>, <dest_name>]
	 * @throws JMSConnectorNodeError
	 *             if the destination is not defined or not valid
	 */
	private String[] splitDestination(String destination) throws JMSConnectorNodeError {

		// Check input parameter
		if ((destination == null) || (destination.trim().length() == 0)) {
			// A null or blank destination is rejected before parsing.
			throw new JMSConnectorNodeError("Destination is not defined: '" + destination
					+ "'");
		}

		Object[] destinationObj = null;

		try {
			destinationObj = destinationMsgFmt.parse(destination);
		} catch (ParseException e) {
			throw new JMSConnectorNodeError(
					"Destination format is not valid. Expected <[queue|topic]://destName>, found <"
							+ destination + ">", e);
		}

		// The parse result is an Object[] holding Strings. Copying it into a String[] lets callers
		// index the type and name without casting.
		return Arrays.copyOf(destinationObj, destinationObj.length, String[].class);
	}

}
