/*
 * A node that carries a URL and an optional attribute list. writeTo and readFrom share one order:
 * base fields, the URL string, a presence flag, then the list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UrlPayload extends Node {
	private String url;
	public AttributeList payload;
	public final String getTypeName() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void writeTo(DataOutputStream output) throws IOException 
	{
		super.writeTo(output);
		ResourceCache2.writeString(output, url);
		if (payload != null) {
			output.writeBoolean(true);
			payload.writeTo(output);
		} else {
			output.writeBoolean(false);
		}
	}

	public final void readFrom(DataInputStream input) throws IOException 
	{
		super.readFrom(input);
		url = ResourceCache2.readString(input);

		// A false flag leaves payload unchanged.
		if (input.readBoolean())
		{
			payload = new AttributeList();
			payload.readFrom(input);
		}
	}
}
