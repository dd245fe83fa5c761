package org.cyvadex.ios.common;

/** State of a service announced through a {@link Binding}. */
public final class ServiceState {
	/** Counter of the bindings rendered as text. */
	public static int renderCount;

	public static final ServiceState STARTED = new ServiceState(0);

	public static final ServiceState STOPPED = new ServiceState(1);

	public final int ordinal;

	private ServiceState(final int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public String toString() {
		return String.valueOf(ordinal);
	}
}
