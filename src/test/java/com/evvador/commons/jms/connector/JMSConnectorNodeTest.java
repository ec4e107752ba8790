package com.evvador.commons.jms.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvador.commons.jms.execption.JMSConnectorNodeError;
import com.evvador.commons.jms.execption.JMSConnectorNodeException;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the connector against ActiveMQ's embedded broker, started by the first vm:// connection.
 */
public class JMSConnectorNodeTest {

    /**
     * An in-memory broker named node, without persistence or JMX; every test reaches the same
     * broker through this URL.
     */
    private static final String BROKER = "vm://node?broker.persistent=false&broker.useJmx=false";

    /**
     * The quote stays open so that the brokerURL value, with its own ? and &, is read as one
     * value; callers must append the closing quote.
     */
    private static final String FACTORY = "jmscf://org.apache.activemq.ActiveMQConnectionFactory?brokerURL='";

    /** Without prefetch, so that reads without waiting see a queued message. */
    private static final String URI = FACTORY + BROKER + "&jms.prefetchPolicy.all=0'";

    /**
     * Every node made through add, connected or not, ends up here so closeNodes can close it.
     */
    private final List<JMSConnectorNode> nodes = new ArrayList<JMSConnectorNode>();

    @After
    public void closeNodes() {
	for (JMSConnectorNode node : nodes) {
	    node.close();
	}
    }

    /**
     * Registers the node without connecting it; a null send or receive destination leaves the node
     * without that default, and the tests below expect sends or receives on it to throw.
     */
    private JMSConnectorNode add(JMSConnectorNode node, String send, String receive) {
	node.setSendDestinationString(send);
	node.setReceiveDestinationString(receive);
	nodes.add(node);
	return node;
    }

    private JMSConnectorNode connect(String uri, String send, String receive) throws Exception {
	JMSConnectorNode node = add(new JMSConnectorNode("test", uri), send, receive);
	node.connect();
	return node;
    }

    /**
     * A null message passes through as null, so a timed-out receive can be checked with
     * assertNull; a non-text message fails the cast.
     */
    private static String text(Message message) throws Exception {
	return message == null ? null : ((TextMessage) message).getText();
    }

    @Test
    public void createsTheFactoryFromAUri() throws Exception {
	// The quote closes brokerURL, and the pairs after it set other factory properties;
	// userName=null is expected to leave the user name null, not the text null.
	ActiveMQConnectionFactory factory = (ActiveMQConnectionFactory) AbsJMSConnectorNode.createConnectionFactory(
		FACTORY + BROKER + "'&trustAllPackages=true&closeTimeout=5000&userName=null&clientID=");
	assertEquals(BROKER, factory.getBrokerURL());
	assertTrue(factory.isTrustAllPackages());
	assertEquals(5000, factory.getCloseTimeout());
	assertNull(factory.getUserName());
	assertNull(factory.getClientID());

	// Null, blank and non-jmscf input fail as JMSConnectorNodeError, while an unknown factory
	// class fails as the checked JMSConnectorNodeException.
	assertThrows(JMSConnectorNodeError.class, () -> AbsJMSConnectorNode.createConnectionFactory(null));
	assertThrows(JMSConnectorNodeError.class, () -> AbsJMSConnectorNode.createConnectionFactory(" "));
	assertThrows(JMSConnectorNodeError.class, () -> AbsJMSConnectorNode.createConnectionFactory(
		"http://org.apache.activemq.ActiveMQConnectionFactory"));
	assertThrows(JMSConnectorNodeException.class, () -> AbsJMSConnectorNode.createConnectionFactory(
		"jmscf://com.evvador.NoSuchFactory?a=b"));
    }

    @Test
    public void connectsAndClosesFromAUriOrAFactory() throws Exception {
	JMSConnectorNode fromUri = connect(URI, null, null);
	assertTrue(fromUri.isConnected());
	assertEquals("ActiveMQ", fromUri.getProviderName());
	assertEquals(fromUri.getConnection().getClientID(), fromUri.getClientID());
	assertNotNull(fromUri.getClientID());

	ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(BROKER);
	// User and password with a non-transacted session in client-acknowledge mode, against a second
	// constructor that takes only the transacted flag and mode.
	JMSConnectorNode withUser = add(new JMSConnectorNode("user", factory, "user", "secret", false,
		Session.CLIENT_ACKNOWLEDGE), null, null);
	JMSConnectorNode transacted = add(new JMSConnectorNode("tx", factory, true, Session.SESSION_TRANSACTED),
		null, null);
	for (JMSConnectorNode node : new JMSConnectorNode[] { withUser, transacted }) {
	    node.connect();
	    assertTrue(node.isConnected());
	}
	assertEquals(Session.CLIENT_ACKNOWLEDGE, withUser.getSession().getAcknowledgeMode());
	assertTrue(transacted.isTransacted());

	// After close the connection is dropped, and the node can connect again and create messages.
	withUser.close();
	assertFalse(withUser.isConnected());
	assertNull(withUser.getConnection());
	withUser.connect();
	assertTrue(withUser.isConnected());
	assertNotNull(withUser.newMessage("again"));

	// A connection that cannot start fails connect() and is not kept for the next one.
	ActiveMQConnectionFactory sameId = new ActiveMQConnectionFactory(BROKER);
	sameId.setClientID("same");
	JMSConnectorNode first = add(new JMSConnectorNode("first", sameId), null, null);
	first.connect();
	JMSConnectorNode second = add(new JMSConnectorNode("second", sameId), "queue://started", "queue://started");
	assertThrows(JMSConnectorNodeException.class, second::connect);
	first.close();
	// Succeeds only because the first node released the client ID and the second node kept no
	// half-open connection from its failed attempt.
	second.connect();
	second.sendMessage(second.newMessage("started"));
	assertEquals("started", text(second.receiveMessage(1000)));
    }

    @Test
    public void makesAMessageForEachKindOfBody() throws Exception {
	JMSConnectorNode node = connect(URI, null, null);
	assertEquals("text", text(node.newMessage("text")));
	BytesMessage bytes = (BytesMessage) node.newMessage(new byte[] { 1, 2 });
	// A new BytesMessage is in write mode; reset makes it readable, which getBodyLength needs.
	bytes.reset();
	assertEquals(2, bytes.getBodyLength());
	assertEquals(42, ((ObjectMessage) node.newMessage(42)).getObject());

	// A node that was never connected has no session, so even creating a message throws.
	assertThrows(JMSConnectorNodeException.class, () -> new JMSConnectorNode("idle", URI).newMessage("x"));
    }

    @Test
    public void sendsOnTheDefaultDestination() throws Exception {
	// Sending and receiving on the same queue lets the node read back what it sent.
	JMSConnectorNode node = connect(URI, "queue://OUT", "queue://OUT");
	node.sendMessage(node.newMessage("plain"));
	assertEquals("plain", text(node.receiveMessage(1000)));
	// The arguments after the message are delivery mode, priority and time-to-live, as the
	// asserted header values show.
	node.sendMessage(node.newMessage("urgent"), DeliveryMode.NON_PERSISTENT, 7, 0);
	Message urgent = node.receiveMessage(1000);
	assertEquals("urgent", text(urgent));
	assertEquals(7, urgent.getJMSPriority());
	assertEquals(DeliveryMode.NON_PERSISTENT, urgent.getJMSDeliveryMode());
	// With delivery mode -1 the node is expected to use the defaults for all three: priority 9 and
	// time-to-live 1 are not applied, giving priority 4, persistent delivery and no expiration.
	node.sendMessage(node.newMessage("defaults"), -1, 9, 1);
	Message defaults = node.receiveMessage(1000);
	assertEquals("defaults", text(defaults));
	assertEquals(Message.DEFAULT_PRIORITY, defaults.getJMSPriority());
	assertEquals(DeliveryMode.PERSISTENT, defaults.getJMSDeliveryMode());
	assertEquals(0, defaults.getJMSExpiration());

	// No send destination, so both send overloads must fail instead of sending anywhere.
	JMSConnectorNode noSender = connect(URI, null, null);
	Message message = noSender.newMessage("lost");
	assertThrows(JMSConnectorNodeException.class, () -> noSender.sendMessage(message));
	assertThrows(JMSConnectorNodeException.class, () -> noSender.sendMessage(message, -1, 4, 0));
    }

    @Test
    public void sendsToANamedQueueOrTopic() throws Exception {
	// The subscriber exists before the publish because a topic delivers only to subscribers
	// present when it is sent.
	JMSConnectorNode subscriber = connect(URI, null, "topic://NEWS");
	JMSConnectorNode node = connect(URI, null, null);
	node.sendMessage("queue://NAMED", node.newMessage("to queue"));
	node.sendMessage("topic://NEWS", node.newMessage("to topic"), DeliveryMode.NON_PERSISTENT, 6, 0);

	// A named receive works on a node with no default receive destination.
	assertEquals("to queue", text(node.receiveMessage(1000, "queue://NAMED")));
	Message news = subscriber.receiveMessage(1000);
	assertEquals("to topic", text(news));
	assertEquals(6, news.getJMSPriority());
    }

    @Test
    public void receivesOnTheDefaultDestinationInOrder() throws Exception {
	JMSConnectorNode node = connect(URI, "queue://IN", "queue://IN");
	for (String body : new String[] { "a", "b", "c" }) {
	    node.sendMessage(node.newMessage(body));
	}
	// Calls without and with a timeout share one queue and keep send order; prefetch 0 in URI lets
	// the no-timeout call see a message already queued.
	assertEquals("a", text(node.receiveMessage()));
	assertEquals("b", text(node.receiveMessage(1000)));
	assertEquals("c", text(node.receiveMessage()));
	// An empty queue gives null rather than blocking or throwing.
	assertNull(node.receiveMessage());
	assertNull(node.receiveMessage(100));

	JMSConnectorNode noReceiver = connect(URI, null, null);
	assertThrows(JMSConnectorNodeException.class, () -> noReceiver.receiveMessage());
	assertThrows(JMSConnectorNodeException.class, () -> noReceiver.receiveMessage(100));
    }

    @Test
    public void receivesFromANamedQueueAndWithASelector() throws Exception {
	JMSConnectorNode node = connect(URI, null, "queue://DEFAULT");
	node.sendMessage("queue://NAMED", node.newMessage("first"));
	node.sendMessage("queue://NAMED", node.newMessage("second"));
	assertEquals("first", text(node.receiveMessage("queue://NAMED")));
	assertEquals("second", text(node.receiveMessage(1000, "queue://NAMED")));

	for (String color : new String[] { "red", "blue" }) {
	    Message message = node.newMessage(color);
	    message.setStringProperty("color", color);
	    node.sendMessage("queue://COLORS", message);
	    // The same message object is sent to both queues, so each holds red then blue.
	    node.sendMessage("queue://DEFAULT", message);
	}
	// The selector skips red and takes blue, leaving red in the queue, hence size 1.
	assertEquals("blue", text(node.receiveMessage(1000, "queue://COLORS", "color = 'blue'")));
	assertEquals(1, node.getDestinationSize("queue://COLORS"));
	assertEquals("blue", text(node.receiveMessage(1000, null, "color = 'blue'")));
	assertEquals("red", text(node.receiveMessage(1000)));
    }

    @Test
    public void browsesAQueueWithoutTakingItsMessages() throws Exception {
	JMSConnectorNode node = connect(URI, "queue://BROWSED", "queue://BROWSED");
	node.sendMessage(node.newMessage("one"));
	node.sendMessage(node.newMessage("two"));

	// Browsing returns messages in send order and leaves both queued, as the size and the later
	// receive show.
	List<Message> messages = node.getListMessage("queue://BROWSED");
	assertEquals(2, messages.size());
	assertEquals("one", text(messages.get(0)));
	assertEquals("two", text(messages.get(1)));
	assertEquals(2, node.getDestinationSize("queue://BROWSED"));
	assertEquals("one", text(node.receiveMessage(1000)));
    }

    @Test
    public void commitsAndRollsBack() throws Exception {
	// A transacted session with only a send destination; its sends stay invisible to other
	// sessions until commit.
	JMSConnectorNode node = add(new JMSConnectorNode("tx", URI, true, Session.SESSION_TRANSACTED), "queue://TX",
		null);
	node.connect();
	JMSConnectorNode reader = connect(URI, null, "queue://TX");

	node.sendMessage(node.newMessage("rolled back"));
	node.rollback();
	node.sendMessage(node.newMessage("committed"));
	// Nothing arrives in 200 ms while the send is uncommitted; after rollback the first message
	// never arrives at all.
	assertNull(reader.receiveMessage(200));
	node.commit();
	assertEquals("committed", text(reader.receiveMessage(1000)));
	assertNull(reader.receiveMessage(200));
    }

    @Test
    public void resolvesDestinationsConsumersAndProducers() throws Exception {
	// Not connected, so neither a consumer nor a producer can be made even though destinations are
	// set.
	JMSConnectorNode idle = add(new JMSConnectorNode("idle", URI), "queue://P", "queue://C");
	assertThrows(JMSConnectorNodeException.class, () -> idle.getReceiver("a = 1"));
	assertThrows(JMSConnectorNodeException.class, () -> idle.getSender());

	JMSConnectorNode node = connect(URI, "queue://P", "queue://C");
	assertEquals("a", ((Queue) node.getDestination("queue://a")).getQueueName());
	assertEquals("b", ((Topic) node.getDestination("topic://b")).getTopicName());
	// An unknown scheme, a missing :// and a blank string each raise JMSConnectorNodeError; the
	// string doubles as the failure message to tell the cases apart.
	for (String wrong : new String[] { "tube://a", "queue-a", " " }) {
	    assertThrows(wrong, JMSConnectorNodeError.class, () -> node.getDestination(wrong));
	}

	// The selector passed in ends up on the created consumer, and the producer is bound to the
	// send destination.
	assertEquals("a = 1", node.getReceiver("a = 1").getMessageSelector());
	assertEquals(node.getDestination("queue://P"), node.getSender().getDestination());
    }

    /**
     * A failed receive must not open a second consumer on the default destination: with the default
     * prefetch, that consumer would hold messages that the node's receiver never sees.
     */
    @Test
    public void aFailedReceiveLeavesNoHiddenConsumer() throws Exception {
	// No prefetch setting here, so a consumer would take messages ahead of receive calls.
	JMSConnectorNode node = connect(FACTORY + BROKER + "'", "queue://IN", "queue://IN");
	// The misspelled scheme makes the receive fail while resolving the destination.
	assertThrows(JMSConnectorNodeError.class, () -> node.receiveMessage(200, "qeue://IN"));
	String[] received = new String[4];
	for (int i = 0; i < 4; i++) {
	    node.sendMessage(node.newMessage("m" + i));
	}
	for (int i = 0; i < 4; i++) {
	    received[i] = text(node.receiveMessage(500));
	}
	assertArrayEquals(new String[] { "m0", "m1", "m2", "m3" }, received);
	// Size 0 shows all four sends were taken by the node's receiver and none are held elsewhere.
	assertEquals(0, node.getDestinationSize("queue://IN"));
    }
}
