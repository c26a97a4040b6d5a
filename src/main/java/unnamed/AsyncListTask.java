/*
 * A scroll list that, when activated, sends command 43 with argument -1 to the listener given at
 * construction.
 */
package unnamed;

import java.util.Vector;

/**
 * 被激活时向监听者发送命令 43 的列表。
 */
public final class AsyncListTask extends ScrollList {
	public AsyncListTask(Vector items, CommandListener2 listener) {
		this.items = items;
		this.scroller = listener;
	}

	public final void activate() {
		this.scroller.handleCommand(43, -1);
	}
}
