// Stand-in for JOPC's connection error (no registry serves JOPC).
package javafish.clients.opc;

public class ConnectivityException extends Exception {
	public ConnectivityException(String message) {
		super(message);
	}
}
