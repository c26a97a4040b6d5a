/*
 * Mutable holder of a resource's bytes, MIME type and ready flag.
 */
package unnamed;

public final class Resource
{
	public byte[] data;
	public String mimeType;
	public boolean ready;
}
