/*
 * Serializable holder for a purchase order's number and date; it has only setters, so the test
 * reads fields by reflection.
 */
package purchaseorder;

import java.io.Serializable;
import java.util.Date;

public class PurchaseOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	private int poNumber;
	private Date poDate;

	public void setPoNumber(int poNumber) {
		this.poNumber = poNumber;
	}

	public void setPoDate(Date poDate) {
		this.poDate = poDate;
	}
}
