package com.solrelio.wlappservices;

/**
 * Why a search for services failed. A search that finds nothing does not fail: it completes
 * with 0.
 */
public enum EServiceDiscoveryErrorCode
{
    /** The name or protocol searched for is null or empty. */
    InvalidQuery
}
