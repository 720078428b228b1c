// Stand-in for the Jess rule engine's jess.Filter (Jess is licensed and no registry serves it).
package jess;

public interface Filter {
	boolean accept(Object o);

	// Accepts the instances of one class
	class ByClass implements Filter {
		private final Class<?> c;

		public ByClass(Class<?> c) {
			this.c = c;
		}

		public boolean accept(Object o) {
			return c.isInstance(o);
		}
	}
}
