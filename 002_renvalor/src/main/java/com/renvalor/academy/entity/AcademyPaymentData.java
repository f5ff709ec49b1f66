/*
 * Plain mutable bean for one course payment: ids and amount default to 0, the Stripe fields and
 * dates to null, and values are stored without checks.
 */
package com.renvalor.academy.entity;

import java.util.Date;

/**
 * A row of ac_payment.
 */
public class AcademyPaymentData {

	private int paymentId;
	private int courseId;
	private int userId;
	/**
	 * An int, so it has no fractional part; its unit is not fixed here.
	 */
	private int amount;
	/**
	 * The Stripe charge, transaction and payment intent ids and the charge status are kept as the
	 * strings given.
	 */
	private String stripeChargeId;
	private String stripeTxnId;
	private String stripeChargeStatus;
	private Date paymentDate;
	private Date lastUpdated;
	/**
	 * Stays false until setActive(true) is called, so a new record reads as inactive.
	 */
	private boolean active;
	private String stripePaymentIntentId;

	public void setPaymentId(int paymentId) {
		this.paymentId = paymentId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setStripeChargeId(String stripeChargeId) {
		this.stripeChargeId = stripeChargeId;
	}

	public void setStripeTxnId(String stripeTxnId) {
		this.stripeTxnId = stripeTxnId;
	}

	public void setStripeChargeStatus(String stripeChargeStatus) {
		this.stripeChargeStatus = stripeChargeStatus;
	}

	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setStripePaymentIntentId(String stripePaymentIntentId) {
		this.stripePaymentIntentId = stripePaymentIntentId;
	}
}
