/*
 * A node that adds optional text, a flag, a list of areas (four shorts each) and display fields to
 * its base node. readFrom and writeTo must keep the same field order, since the stream has no
 * tags. hitTest checks a point against the layout box, split into rows with one row per area.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ImageMap extends Node {
	public char[]  text3;
	private boolean flag = false;
	public Vector areas;
	public boolean scrollable = false;
	public int spacing = 0;
	public boolean dirty = false;
	public boolean enabled = false;
	/**
	 * Sets the type and allocates maxCount empty slots in the inherited data array.
	 */
	public ImageMap(short type, int maxCount) {
		this();
		setType(type);
		data = new byte[maxCount][];
	}
	public ImageMap() {
	}

	public final void readFrom(DataInputStream input) throws IOException 
	{
		super.readFrom(input);
		String tmp;
		// A null string read back leaves text3 null, matching writeTo's null handling.
		if ((tmp = ResourceCache2.readString(input)) == null) {
			text3 = null;
		} else {
			text3 = tmp.toCharArray();
		}
		flag = input.readBoolean();
		int i;
		// A count of zero or less leaves areas as it was, null on a fresh object. Each short is
		// sign-extended to int.
		if ((i = input.readInt()) > 0) {
			areas = new Vector();
			for (int j = 0; j < i; j++) {
				int arr[] = new int[4];
				arr[0] = input.readShort();
				arr[1] = input.readShort();
				arr[2] = input.readShort();
				arr[3] = input.readShort();
				areas.insertElementAt(arr, j);
			}
		}
		scrollable = input.readBoolean();
		spacing = input.readInt();
		dirty = input.readBoolean();
		enabled = input.readBoolean();
	}
	public final void writeTo(DataOutputStream output) throws IOException {
		super.writeTo(output);
		ResourceCache2.writeString(output, text3==null?null:new String(text3));
		output.writeBoolean(flag);
		// Null areas are written as count 0, so reading back keeps areas null.
		if (areas != null) {
			int i = areas.size();
			output.writeInt(i);
			for (int j = 0; j < i; j++) {
				int intArray[] = (int[])areas.elementAt(j);
				// writeShort keeps only the low 16 bits of each value.
				output.writeShort(intArray[0]);
				output.writeShort(intArray[1]);
				output.writeShort(intArray[2]);
				output.writeShort(intArray[3]);
			}
		} else {
			output.writeInt(0);
		}
		output.writeBoolean(scrollable);
		output.writeInt(spacing);
		output.writeBoolean(dirty);
		output.writeBoolean(enabled);
	}
	/**
	 * A point inside the layout box hits when there are no areas; otherwise it must fall in one
	 * area's rect.
	 */
	public final boolean hitTest(int ptx, int pty) {
		if (layout != null && layout.toRectangle().contains(ptx, pty)) {
			if (areas == null || areas.size() == 0) {
				return true;
			}
			// the areas split the box into rows of equal height
			int alpha = (layout.bottom - layout.y) / areas.size();
			int j = layout.y;
			for (int k = 0; k < areas.size(); k++) {
				int arr[] = (int[])areas.elementAt(k);
				Rect rect;
				// Each rect takes its x and width-side values from arr[2] and arr[3]; arr[0] and
				// arr[1] are not used here.
				if ((rect = new Rect(arr[2], j, arr[3], alpha)).contains(ptx, pty)) {
					return true;
				}
				j += alpha;
			}
		}
		return false;
	}
}
