package com.solrelio.wlappservices;

/**
 * Why a service request failed. A web app hands the code over as a number, which is the ordinal:
 * 0 NotAvailable, 1 UnsupportedRequest, 2 Cancelled.
 */
public enum EServiceErrorCode
{
    /** No service of that name is registered. */
    NotAvailable,
    /** The service does not serve that path with that method. */
    UnsupportedRequest,
    /** The service was unregistered before it answered. */
    Cancelled;

    /**
     * Returns the code with that ordinal, or null for a number that names none.
     */
    public static EServiceErrorCode valueOf(byte code)
    {
        EServiceErrorCode[] codes = values();
        return code >= 0 && code < codes.length ? codes[code] : null;
    }
}
