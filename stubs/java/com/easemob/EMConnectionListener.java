// Stand-in for the chat service SDK (com.easemob): told when the connection to the chat server comes or goes.
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
