package com.solrelio.wlappservices;

/**
 * The method of a service request. Web apps pass it by name (valueOf).
 */
public enum ERequestMethod
{
    GET,
    POST,
    PUT,
    DELETE
}
