/*
 * Runs the servlet's doGet with no servlet container, against ActiveMQ brokers. Reflection sets
 * its private factory and queue, and a dynamic proxy stands in for the response. The proxy records
 * the status code and sends the page output to a shared StringWriter. One test expects a single
 * order, number 1345, on MyQueue; the other expects a 500 and a closed connection.
 */
package servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.servlet.http.HttpServletResponse;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;

public class SendPurchaseOrderServletTest {

	private final StringWriter body = new StringWriter();
	/**
	 * Stays 0 unless the servlet calls setStatus.
	 */
	private int status;

	private void get(ActiveMQConnectionFactory factory) throws Exception {
		SendPurchaseOrderServlet servlet = new SendPurchaseOrderServlet();
		field(servlet, "factory").set(servlet, factory);
		field(servlet, "myQueue").set(servlet, new ActiveMQQueue("MyQueue"));
		PrintWriter writer = new PrintWriter(body);
		servlet.doGet(null, (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					if (method.getName().equals("setStatus"))
						status = (int) args[0];
					// Only getWriter returns something; every other response call returns null.
					return method.getName().equals("getWriter") ? writer : null;
				}));
		writer.flush();
	}

	private static Field field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Test
	public void getSendsOnePurchaseOrder() throws Exception {
		// trustAllPackages lets the consumer deserialize the PurchaseOrder carried in the
		// ObjectMessage.
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://test?broker.persistent=false&jms.trustAllPackages=true");
		QueueConnection connection = factory.createQueueConnection();
		connection.start();
		MessageConsumer consumer = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)
				.createConsumer(new ActiveMQQueue("MyQueue"));
		get(factory);
		Object order = ((ObjectMessage) consumer.receive(5000)).getObject();
		assertEquals(1345, field(order, "poNumber").getInt(order));
		// A second receive that times out shows that exactly one order was sent.
		assertNull(consumer.receive(500));
		assertTrue(body.toString().trim().endsWith("<p>All done, cleaning up...</p>"));
	}

	@Test
	public void failuresAnswer500AndCloseTheConnection() throws Exception {
		get(new ActiveMQConnectionFactory("tcp://localhost:1"));
		assertEquals("<p>Creating connection...</p>", body.toString().trim());
		assertEquals(500, status);
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://po?broker.persistent=false");
		// The fixed client ID makes the servlet's own connection a duplicate of first, which
		// forces its second failure.
		factory.setClientID("po");
		QueueConnection first = factory.createQueueConnection();
		first.start();
		get(factory);
		first.close();
		// The vm broker stops once its last connection closes, so a null lookup shows the servlet
		// closed its connection.
		assertNull(BrokerRegistry.getInstance().lookup("po"));
	}
}
