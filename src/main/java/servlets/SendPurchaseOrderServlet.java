/*
 * Handles an HTTP GET by building a fixed purchase order and sending it to a queue as one JMS
 * object message, writing an HTML progress line before each step. The container injects the queue
 * connection factory and the queue. Each request opens its own connection and non-transacted
 * session, sends once, then closes the connection.
 */
package servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.annotation.Resource;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import purchaseorder.PurchaseOrder;

public class SendPurchaseOrderServlet extends HttpServlet { 
	
	private static final long serialVersionUID = 1L;

	 // define the JMS ConnectionFactory
	@Resource(mappedName="ConnectionFactory")
	private QueueConnectionFactory factory;
	
	@Resource(mappedName="queue/MyQueue")
	private Queue myQueue;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Declared outside the try so it stays in scope there; it remains null until the factory
		// call succeeds.
		QueueConnection qconnection=null;
		
		try {
			resp.setContentType("text/html");
			PrintWriter out = resp.getWriter();
			// Create the connection, create a  session, send message,  then close
			// 1. create the connection
			out.println("<p>Creating connection...</p>");
			qconnection = factory.createQueueConnection();
			qconnection.start();
			
			
			// 2. create the session 
			out.println("<p>Establishing a session...</p>");
			QueueSession session = null;
			// Non-transacted with automatic acknowledgement, so the send takes effect without a
			// commit.
			session = qconnection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);

			
			// 3. create the message
			out.println("<p>Creating the message...</p>");
			PurchaseOrder po = new PurchaseOrder();
			// Every request sends the same order number; only the date differs.
			po.setPoNumber(1345);
			po.setPoDate(new Date());
			ObjectMessage msg = session.createObjectMessage(po);

			// 4. send message
			out.println("<p>Sending the message...</p>");
			QueueSender sender = session.createSender(myQueue);
			sender.send(msg);
			
			
			// 5. close
			out.println("<p>All done, cleaning up...</p>");
			
		} catch (JMSException e) {
			e.printStackTrace();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Closing the connection also closes its session and sender.
			try {
				if (qconnection != null)
					qconnection.close();
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
}
