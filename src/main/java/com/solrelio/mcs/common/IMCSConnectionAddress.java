package com.solrelio.mcs.common;

/**
 * An end point of a connection. Implementations are used as map keys, so they define equals and
 * hashCode.
 */
public interface IMCSConnectionAddress {
	boolean isSameAs(IMCSConnectionAddress address);

	/**
	 * True when this address lies within the given one, e.g. a host and port inside a wildcard
	 * address.
	 */
	boolean isSubsetOf(IMCSConnectionAddress address);
}
