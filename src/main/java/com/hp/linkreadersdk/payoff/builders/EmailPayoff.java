/*
 * Immutable value object for an email payoff: recipient, subject and body are fixed at
 * construction, and the trigger type goes to PayoffBase. EmailPayoffParser passes the recipient
 * through unsplit, so it may hold several comma-separated addresses. Subject and body are "" when
 * the source had none.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Email;

public class EmailPayoff extends PayoffBase implements Email {

	private final String emailAddress;
	private final String subject;
	private final String body;

	public EmailPayoff(String emailAddress, String subject,String body, TriggerType payloadType) {
		super(payloadType);
		this.emailAddress = emailAddress;
		this.subject = subject;
		this.body = body;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public PayoffType getPayoffType() {
		return PayoffType.EMAIL;
	}
}
