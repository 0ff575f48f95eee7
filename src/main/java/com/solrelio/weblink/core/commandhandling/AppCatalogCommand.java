package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.AppCatalog;
import com.solrelio.weblink.core.DataBuffer;

/**
 * An app catalog request or answer. Payload: the catalog as AppCatalog serializes it, from 8.
 */
public class AppCatalogCommand extends Command {
	public static final short ID = 0x0081;

	public AppCatalogCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public AppCatalogCommand(AppCatalog catalog) {
		super(ID, catalog.getCatalogSerializeSize());
		catalog.serialize(m_binaryCommandContainer, 8);
	}

	/** Also needs the catalog's 6 byte header. */
	@Override
	public boolean isValid() {
		return hasPayload(6);
	}

	/** The catalog, or null when it cannot be read. */
	public AppCatalog getAppCatalog() {
		AppCatalog catalog = new AppCatalog();
		return isValid() && catalog.deserialize(m_binaryCommandContainer, 8) ? catalog : null;
	}
}
