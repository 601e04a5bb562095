/*
 * Carries one message between the SDK and the game: sender, receivers, a destination code, the
 * text, and the extra texts and links used when sharing. Every constructor and template form
 * funnels into the eight-argument initWithSender, and each one returns this for chaining. As a
 * Parcelable it writes sender, receivers, destination and then the five strings as one array, and
 * CREATOR reads them back in that same order.
 */
package net.syriren.galachaosdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A CHAO message. Destinations: 1 local only, 2 friends or everyone, 3 the current session, 4 the
 * receivers.
 */
public class CHAOMessage implements Parcelable {
	public CHAOUser sender;
	public ArrayList<CHAOUser> receivers;
	public int destination;
	public String text;
	public String SNSText;
	public String SNSSuffixText;
	public String URL;
	public String imageURL;

	public CHAOMessage() {
	}

	public CHAOMessage(CHAOUser sender, ArrayList<CHAOUser> receivers, int destination, String text, String SNSText, String SNSSuffixText,
			String URL, String imageURL) {
		initWithSender(sender, receivers, destination, text, SNSText, SNSSuffixText, URL, imageURL);
	}

	public CHAOMessage initWithSender(CHAOUser sender, ArrayList<CHAOUser> receivers, int destination, String text) {
		return initWithSender(sender, receivers, destination, text, null, null, null, null);
	}

	/**
	 * With no template the message gets no text at all, and the SNS texts and links are left null
	 * too.
	 */
	public CHAOMessage initWithSender(CHAOUser sender, ArrayList<CHAOUser> receivers, int destination, CHAOMessageTemplate template) {
		if (template == null)
			return initWithSender(sender, receivers, destination, (String) null);
		return initWithSender(sender, receivers, destination, template.messageText, template.SNSText, template.SNSSuffixText, template.url,
				template.imageURL);
	}

	public CHAOMessage initWithSender(CHAOUser sender, ArrayList<CHAOUser> receivers, int destination, String text, String SNSText,
			String SNSSuffixText, String URL, String imageURL) {
		this.sender = sender;
		this.receivers = receivers;
		this.destination = destination;
		this.text = text;
		this.SNSText = SNSText;
		this.SNSSuffixText = SNSSuffixText;
		this.URL = URL;
		this.imageURL = imageURL;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(sender, flags);
		out.writeTypedList(receivers);
		out.writeInt(destination);
		// The five strings travel as one array that createFromParcel unpacks by index, so the
		// order here and the order there must stay the same.
		out.writeStringArray(new String[] { text, SNSText, SNSSuffixText, URL, imageURL });
	}

	public static final Parcelable.Creator<CHAOMessage> CREATOR = new Parcelable.Creator<CHAOMessage>() {
		public CHAOMessage createFromParcel(Parcel in) {
			// Parcel writes a null sender or a null receivers list as null, and each comes back as
			// null.
			CHAOUser sender = in.readParcelable(CHAOUser.class.getClassLoader());
			ArrayList<CHAOUser> receivers = in.createTypedArrayList(CHAOUser.CREATOR);
			int destination = in.readInt();
			String[] s = in.createStringArray();
			return new CHAOMessage(sender, receivers, destination, s[0], s[1], s[2], s[3], s[4]);
		}

		public CHAOMessage[] newArray(int size) {
			return new CHAOMessage[size];
		}
	};
}
