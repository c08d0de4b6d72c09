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
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.Test;

public class SendPurchaseOrderServletTest {

	private final StringWriter body = new StringWriter();

	private void get(ActiveMQConnectionFactory factory) throws Exception {
		SendPurchaseOrderServlet servlet = new SendPurchaseOrderServlet();
		set(servlet, "factory", factory);
		set(servlet, "myQueue", new ActiveMQQueue("MyQueue"));
		PrintWriter writer = new PrintWriter(body);
		servlet.doGet(null, (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? writer : null));
		writer.flush();
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void getSendsOnePurchaseOrder() throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://test?broker.persistent=false");
		factory.setTrustAllPackages(true);
		QueueConnection connection = factory.createQueueConnection();
		connection.start();
		Session session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(new ActiveMQQueue("MyQueue"));
		get(factory);
		Object order = ((ObjectMessage) consumer.receive(5000)).getObject();
		Field poNumber = order.getClass().getDeclaredField("poNumber");
		poNumber.setAccessible(true);
		assertEquals(1345, poNumber.getInt(order));
		assertNull(consumer.receive(500));
		assertTrue(body.toString().trim().endsWith("<p>All done, cleaning up...</p>"));
		connection.close();
	}

	@Test
	public void unreachableBrokerStopsAfterFirstLine() throws Exception {
		get(new ActiveMQConnectionFactory("tcp://localhost:1"));
		assertEquals("<p>Creating connection...</p>", body.toString().trim());
	}
}
