/*
 * Holds the texts and links a message is built from; CHAOMessage copies them field by field in its
 * template form.
 */
package net.syriren.galachaosdk.model;

/** The texts and links a shared message starts from. */
public class CHAOMessageTemplate {
	public String messageText;
	public String SNSText;
	public String SNSSuffixText;
	public String url;
	public String imageURL;

	/**
	 * Returns this, so a template can be created and filled in one expression.
	 */
	public CHAOMessageTemplate initWithText(String messageText, String SNSText, String SNSSuffixText, String url, String imageURL) {
		this.messageText = messageText;
		this.SNSText = SNSText;
		this.SNSSuffixText = SNSSuffixText;
		this.url = url;
		this.imageURL = imageURL;
		return this;
	}
}
