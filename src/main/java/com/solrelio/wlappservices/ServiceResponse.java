package com.solrelio.wlappservices;

/**
 * A service's answer to one request.
 */
public class ServiceResponse
{
    private int m_requestID;
    private byte[] m_responseBody;

    /**
     * The service's ID of the request answered.
     */
    public void setRequestID(int requestID)
    {
        m_requestID = requestID;
    }

    public byte[] getResponseBody()
    {
        return m_responseBody;
    }

    public void setResponseBody(byte[] responseBody)
    {
        m_responseBody = responseBody;
    }
}
