package com.talbevel.sdk.apiutil;

import com.ca.siteminder.sdk.agentapi.SmAgentApiAttributeConstants;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.TunnelServiceRequest;

/**
 * Sends policy and DMS commands through the tunnel service of an initialised AgentAPI: library
 * "smdmsapi", the command name as the function, the session spec as the parameter and the
 * SmApiObject's lines as the data. The reply data is a "status N" line (0 is success), a
 * "message V" line (V URL-encoded) and the reply object's lines, which replace the request's.
 */
public class SmApiConnection
{
    private final static String CLASS_NAME = "SmApiConnection";
    private final static String MESSAGES_CLASSNAME = SmApiMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /** Tunnel library of the policy and DMS commands. */
    public static final String DMS_LIBRARY = "smdmsapi";

    private AgentAPI m_agentApi = null;

    /** The AgentAPI must already be initialised. */
    public SmApiConnection(AgentAPI agentApi)
    {
        m_agentApi = agentApi;
    }

    /**
     * Sends the command with param and writes the reply back into param: its DN and other header
     * fields, and its properties, which are cleared first.
     */
    public SmApiResult execute(String sessionSpec, SmApiConstants command, SmApiObject param)
        throws SmApiException
    {
        final String methodName = "execute";
        try
        {
            StringBuffer data = new StringBuffer();
            param.encode(data);
            String[] lines = tunnel(DMS_LIBRARY, command.getName(), sessionSpec, null, data.toString()).split("\n");
            if (lines.length < 2 || !lines[0].startsWith("status ") || !lines[1].startsWith("message "))
            {
                throw new SmApiException(-1, c_bundle.getString("M_INVALID_RESPONSE"));
            }
            int code = Integer.parseInt(lines[0].substring(7));
            String message = SmApiObject.decodeText(lines[1].substring(8));
            param.decode(lines, 2);
            if (Util.isLogEnabled())
            {
                Util.display(5, CLASS_NAME, methodName, command + " returned " + code + " " + message);
            }
            return new SmApiResult(code, message);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmApiException(-1, e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            // also NumberFormatException: a bad number or escape in the reply
            throw new SmApiException(-1, c_bundle.getString("M_INVALID_RESPONSE"));
        }
    }

    /**
     * Sends one tunnel request and returns the text of its reply data (attribute 164). A refused
     * or failed request throws with the AgentAPI code (-1 for a refusal).
     */
    String tunnel(String library, String function, String parameter, String clientIp, String data)
        throws SmApiException
    {
        final String methodName = "tunnel";
        if (m_agentApi == null)
        {
            throw new SmApiException(-3, c_bundle.getString("M_NO_CONNECTION"));
        }
        try
        {
            TunnelServiceRequest request = new TunnelServiceRequest();
            request.library = library;
            request.function = function;
            request.parameter = parameter;
            request.data = data.getBytes("UTF-8");
            AttributeList reply = new AttributeList();

            int rc = m_agentApi.tunnel((short) 0, clientIp, null, null, request, reply);
            if (rc != AgentAPI.YES)
            {
                Util.display(2, CLASS_NAME, methodName, library + "/" + function + " failed: " + rc);
                if (rc == AgentAPI.TIMEOUT)
                    throw new SmApiException(-2, c_bundle.getString("M_TIMEOUT"));
                if (rc == AgentAPI.NOCONNECTION)
                    throw new SmApiException(-3, c_bundle.getString("M_NO_CONNECTION"));
                throw new SmApiException(-1, c_bundle.getString("M_FAILED_REQUEST"));
            }
            for (int i = 0; i < reply.getAttributeCount(); i++)
            {
                Attribute attr = reply.getAttributeAt(i);
                if (attr != null && attr.id == SmAgentApiAttributeConstants.ATTR_SERVICE_DATA && attr.value != null)
                {
                    return new String(attr.value, "UTF-8");
                }
            }
            throw new SmApiException(-1, c_bundle.getString("M_INVALID_RESPONSE"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmApiException(-1, e.getMessage());
        }
    }
}
