// Stand-in for the Jess rule engine's jess.JessException (Jess is licensed and no registry serves it).
package jess;

public class JessException extends Exception {
	public JessException(String message) {
		super(message);
	}
}
