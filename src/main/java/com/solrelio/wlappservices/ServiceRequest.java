package com.solrelio.wlappservices;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to a service. The ServiceManager sets its ID when the request is sent.
 */
public class ServiceRequest
{
    private int m_requestID;
    private ERequestMethod m_requestMethod;
    private byte[] m_requestBody;
    private boolean m_allowExecuteInForeground;

    public int getRequestID()
    {
        return m_requestID;
    }

    public void setRequestID(int requestID)
    {
        m_requestID = requestID;
    }

    public ERequestMethod getRequestMethod()
    {
        return m_requestMethod;
    }

    public void setRequestMethod(ERequestMethod requestMethod)
    {
        m_requestMethod = requestMethod;
    }

    public byte[] getRequestBody()
    {
        return m_requestBody;
    }

    public void setRequestBody(byte[] requestBody)
    {
        m_requestBody = requestBody;
    }

    /**
     * Whether the service may bring its app to the foreground to serve the request.
     */
    public void setAllowExecuteInForeground(boolean allow)
    {
        m_allowExecuteInForeground = allow;
    }

    /**
     * The request as JSON: requestID, requestMethod, allowExecuteInForeground and the body read as
     * UTF-8 text (absent when there is none).
     */
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("requestID", m_requestID);
            json.put("requestMethod", m_requestMethod);
            json.put("allowExecuteInForeground", m_allowExecuteInForeground);
            if (m_requestBody != null)
            {
                json.put("requestBody", new String(m_requestBody, StandardCharsets.UTF_8));
            }
        }
        catch (JSONException e)
        {
            // Not thrown: every key is set and no value is a double.
        }
        return json;
    }

    @Override
    public String toString()
    {
        return toJSON().toString();
    }
}
