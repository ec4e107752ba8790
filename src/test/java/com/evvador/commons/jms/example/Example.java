package com.evvador.commons.jms.example;

import com.evvador.commons.jms.connector.JMSConnectorNode;
import com.evvador.commons.jms.execption.JMSConnectorNodeError;

import javax.jms.TextMessage;

/**
 * Sends each text to a destination through a {@link JMSConnectorNode}, prints the destination's size,
 * then receives the texts back. Arguments: connection-factory URI, queue, one or more texts.
 */
public class Example {

    public static void main(String[] args) {
	if (args.length < 3) {
	    System.err.println("usage: Example <jmscf://factory?key=value> <queue://name> <text>...");
	    System.exit(2);
	}
	JMSConnectorNode node = new JMSConnectorNode("example", args[0]);
	node.setSendDestinationString(args[1]);
	node.setReceiveDestinationString(args[1]);
	int status = 0;
	try {
	    node.connect();
	    for (int i = 2; i < args.length; i++) {
		node.sendMessage(node.newMessage(args[i]));
	    }
	    System.out.println("size of " + args[1] + ": " + node.getDestinationSize(args[1]));
	    for (int i = 2; i < args.length; i++) {
		TextMessage message = (TextMessage) node.receiveMessage(1000);
		System.out.println("received: " + (message == null ? null : message.getText()));
	    }
	} catch (Exception | JMSConnectorNodeError e) {
	    System.err.println("error: " + e.getMessage());
	    status = 1;
	} finally {
	    node.close();
	}
	if (status != 0) {
	    System.exit(status);
	}
    }
}
