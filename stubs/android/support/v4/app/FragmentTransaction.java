/*
 * Stand-in for the Android support library: the members this project's code calls.
 * Written for this project; the work is handed on to the Android framework.
 */
package android.support.v4.app;

/**
 * Wraps a framework fragment transaction.
 */
public class FragmentTransaction {
	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction replace(int containerViewId, android.app.Fragment fragment) {
		transaction.replace(containerViewId, fragment);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}
}
