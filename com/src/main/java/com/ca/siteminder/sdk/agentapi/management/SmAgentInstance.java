/*
 * Registers an agent instance with the Policy Server and repeats the registration on a timer. Each
 * run makes sure the shared instance definition holds a GUID, either read from or appended to the
 * agent ID file. It then fills in the host name, IP addresses and OS name, and sends these with
 * the other definition fields as attributes of a type 7 TLI packet carrying management command 4.
 * The reply must have status 0 and type 2 or 3. Its AIHI attribute is stored back into the
 * definition, and run then schedules a fresh instance on the connection's timer, delayed by AIHI
 * seconds, so one connection and one definition serve every run.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliAttributeIds;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimerTask;

/**
 * The class is responsible for populating the authenticated
 * Agent's information.
 */
public class SmAgentInstance  extends TimerTask implements SmAgentApiConstants {

    /**
     * Tag passed as the class name on every log line written by this class.
     */
    private static final String CLASS_NAME = "SmAgentInstance";
    private static final String MESSAGES_CLASSNAME = SmManagementMessages.getName();
    /**
     * Loaded once when the class loads; the keys used below, such as M_FAILED_REQUEST, must be
     * present in the bundle or getString throws MissingResourceException.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    /**
     * Wraps the GUID when it is written and is stripped again when it is read, which keeps the two
     * file formats in step.
     */
    private static final String QUOTE_STRING = "\"";
    /**
     * The connection to the Policy Server.
     */
    private SmAgentApiConnection m_connection = null;

    /**
     * Agent Instance definition information
     */
    private SmAgentInstanceDef m_agentInstanceDef = null;


    /**
     * The constructor, which takes the management connection and agent
     * instance definition to be pushed to the Policy Server.
     *
     * @param connection the Policy Server management connection
     * @param agentInstanceDef the agent instance definition
     */
    public SmAgentInstance(SmAgentApiConnection connection, SmAgentInstanceDef agentInstanceDef){

        // Each instance that run schedules receives these same two objects, so values written into
        // the definition, such as the GUID, host name and AIHI, carry over from one run to the
        // next.
        m_connection = connection;
        m_agentInstanceDef = agentInstanceDef;
    }

    // GUID = <local IP address in hex>-<random>-<time>-<random>-<milliseconds><random>
    String CreateGUID() {

        // Both branches below assign exactly 32 characters here, so the GUID's leading field
        // always has the same width.
        String strFullIpAddress = null;

        try {

            // getAddress returns 4 bytes for an IPv4 address and 16 for an IPv6 address.
            byte[] ipAddressByte = InetAddress.getLocalHost().getAddress();

            StringBuffer strIpAddress = new StringBuffer();

            for(int i = 0 ; i < ipAddressByte.length ; i++) {

                // Masking turns the signed byte into 0 to 255, so a byte of -64 becomes 192 and
                // hex "c0" rather than "ffffffc0".
                int nIpAddressByte = ipAddressByte[i] & 0xFF;

                String tempAddress = Integer.toHexString(nIpAddressByte);

                if (tempAddress.length() < 2)
                    tempAddress = "0" + tempAddress;

                strIpAddress.append(tempAddress);
            }

            // An IPv4 address's 8 characters are left-padded with 24 zeros, while an IPv6
            // address's 32 characters pass through unchanged.
            strFullIpAddress = Format(strIpAddress, 32);
        }
        catch(UnknownHostException uhe){
            // Without a local address the field is all zeros, so the GUID keeps its full length.
            Util.display(2, CLASS_NAME, "CreateGUID", "Cannot resolve the local host: " + uhe);
            strFullIpAddress = Format(new StringBuffer(), 32);
        }

        Calendar cal = Calendar.getInstance();
        // The quotient of epoch milliseconds by 65534 is later written in decimal without padding,
        // so this field's width depends on the clock.
        long lCurrentTime = cal.getTimeInMillis() / 65534;

        // Pattern SSSS gives the millisecond within the second padded to four digits, so 42 ms
        // becomes "0042".
        SimpleDateFormat sdFormat = new SimpleDateFormat("SSSS");
        String strTime = sdFormat.format(cal.getTime());

        Random rand = new Random();

        // nextInt(10000) yields 0 to 9999, which Format pads to four digits, so 7 becomes "0007".
        String strRandomNumber1 = Format(new StringBuffer(String.valueOf(rand.nextInt(10000))), 4);
        String strRandomNumber2 = Format(new StringBuffer(String.valueOf(rand.nextInt(10000))), 4);
        String strRandomNumber3 = Format(new StringBuffer(String.valueOf(rand.nextInt(10000))), 4);

        // Hyphens join the fields, except that the four-digit milliseconds and the third random
        // number are concatenated directly into one eight-digit field.
        return strFullIpAddress + "-"
                + strRandomNumber1 + "-"
                + String.valueOf(lCurrentTime) + "-"
                + strRandomNumber2 + "-"
                + strTime + strRandomNumber3;

    }


    // Left-pads with zeros to the given length, truncating anything longer.
    private String Format(StringBuffer strData, int Length) {

        // Worked examples: Format("123", 4) appends one zero and then "123", giving "0123";
        // Format("123456", 4) adds no zeros and is cut to "1234".
        StringBuffer strFullString = new StringBuffer();
        String strFinalString;

        if (strData.length() < Length) {

            for (int i = 0 ; i < (Length - strData.length()); i++) {

                strFullString.append(0);
            }
        }

        strFullString.append(strData);

        if (strFullString.length() > Length) {

            // Truncation keeps the leftmost characters, so surplus characters are dropped from the
            // right-hand end.
            strFinalString = strFullString.substring(0, Length);
        }
        else {

            strFinalString = strFullString.toString();
        }

        return strFinalString;
    }

    /**
     * Scans the agent ID file for GUID lines. With a null or blank argument, each acceptable line
     * stores its value in the definition, so the last such line wins. With a GUID argument, it
     * only reports whether some line equals that GUID, ignoring case. A missing file is either
     * created with a new GUID or, when a GUID was supplied, reported as false so the caller
     * appends it.
     */
    private boolean readGUIDFromConfig(String strBufferGUID) {

        final String methodName = "readGUIDFromConfig";

        // The path comes from the definition; PopulateAgentInstanceInfo calls this method only
        // when that path is non-blank.
        File configFile = new File(m_agentInstanceDef.getAgentIdFile());
        String absoluteName = configFile.getAbsolutePath();
        boolean result = false;
        BufferedReader br = null;
        FileReader fr = null;

        if (configFile.exists()){

            if (configFile.canRead()){

                try {
                    String strConfigData = null;
                    fr = new FileReader(configFile);
                    br = new BufferedReader(fr);
                    // The loop reads the whole file and does not stop at the first match, which is
                    // why later GUID lines override earlier ones.
                    while ((strConfigData = br.readLine()) != null){

                        if (strConfigData.trim().startsWith("GUID")){
                            // Get all the tokens separated by '='.
                            StringTokenizer strtok = new StringTokenizer(strConfigData, "=");
                            String strGuid = null;
                            // Assign the last token  to the guid
                            // This will take care of any multiple
                            // "=" in the config file after the
                            // first "=".
                            while(strtok.hasMoreTokens()) {
                                strGuid = strtok.nextToken();
                            }
                            // StringTokenizer skips empty tokens, so a line "GUID=" yields "GUID"
                            // as its last token; this check rejects that case as well as blank
                            // values.
                            if (strGuid != null && !strGuid.trim().equals("") && !strGuid.trim().equalsIgnoreCase("GUID")) {
                                // The length test applies to the raw token, with any quotes and
                                // surrounding spaces included, so values of 50 characters or fewer
                                // are ignored.
                                if (strGuid.length() > 50) {
                                     // strip off quotes.
                                    if (strGuid.startsWith(QUOTE_STRING) && strGuid.endsWith(QUOTE_STRING)) {
                                        // Quotes come off only when the untrimmed token starts and
                                        // ends with one; in `GUID= "abc..."` the token begins with
                                        // a space, so its quotes stay.
                                        strGuid = strGuid.substring(QUOTE_STRING.length(), strGuid.length()-QUOTE_STRING.length());
                                    }
                                    if (strBufferGUID == null || strBufferGUID.trim().equals("")) {
                                        m_agentInstanceDef.setAgentGuid(strGuid.trim());
                                        result = true;
                                    } else {
                                        // The supplied GUID is compared with the trimmed file
                                        // value, ignoring case.
                                        if (strBufferGUID.equalsIgnoreCase(strGuid.trim())) {
                                            result = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (IOException e){
                    // After a read error, the result keeps whatever the lines read before the
                    // failure had set.
                    Util.display(2, CLASS_NAME, methodName, "Error in processing file: "+e);
                }
                finally {
                    try {
                        if (null != br ){
                            br.close();
                        }

                        if (null != fr){
                            fr.close();
                        }
                    }
                    catch (IOException e){}
                }
            }
            else {
                // An unreadable file returns false, after which PopulateAgentInstanceInfo tries to
                // append a GUID to it.
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "Config file must be readable: "+absoluteName);
            }
        }
        else {
            // When a GUID was supplied and the file is missing, returning false lets the caller
            // write that GUID instead of generating a new one.
            if(!(strBufferGUID == null || strBufferGUID.trim().equals(""))){
                return result;
            }
            // FileWriter creates the missing file, and writeGUIDIntoConfig also stores the new
            // GUID in the definition.
            if (writeGUIDIntoConfig(CreateGUID())){
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "Added GUID in config file: "+m_agentInstanceDef.getAgentGuid());
                result = true;
            }
            else {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "Unable to add GUID in config file: " + m_agentInstanceDef.getAgentGuid());
            }
        }

        return result;
    }

    /**
     * Appends one GUID entry and records the GUID in the definition only after the flush succeeds,
     * so a failed write leaves the definition's GUID as it was.
     */
    private boolean writeGUIDIntoConfig(String strGUID) {

        final String methodName = "writeGUIDIntoConfig";
        boolean result = false;
        BufferedWriter bw = null;
        FileWriter fw = null;

        try {

            File configFile = new File(m_agentInstanceDef.getAgentIdFile());
            // The second argument true opens the file in append mode, so existing lines are kept.
            fw = new FileWriter(configFile, true);
            bw = new BufferedWriter(fw);
            // Writing the newline first makes the entry start on its own line even when the file
            // lacks a trailing newline; as a result the file can gain blank lines.
            bw.newLine();
            // Written as GUID="value", the form whose quotes readGUIDFromConfig strips.
            bw.write("GUID=" + QUOTE_STRING + strGUID + QUOTE_STRING);
            bw.flush();
            m_agentInstanceDef.setAgentGuid(strGUID);
            result = true;
        }
        catch (IOException e){
            Util.display(2, CLASS_NAME, methodName, "Error in processing file: "+e);
        }
        finally {
            try {
                if (null != bw ){
                    bw.close();
                }

                if (null != fw){
                    fw.close();
                }
            }
            catch (IOException e){}
        }


        return result;
    }

    /**
     * Fills the definition before each packet is built. The GUID step depends on which of the GUID
     * and ID file are blank, and both getters are expected to return non-null strings. When the ID
     * file path is blank, the GUID is left exactly as configured, even if blank. Host name, IP
     * addresses and OS type are refreshed on every call.
     */
    private void PopulateAgentInstanceInfo() {

        final String methodName = "PopulateAgentInstanceInfo";

        if(m_agentInstanceDef.getAgentGuid().trim().equals("") && !m_agentInstanceDef.getAgentIdFile().trim().equals("")) {

            // Passing null means the GUID found in the file is adopted into the definition.
            if (!readGUIDFromConfig(null)) {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "GUID is not present in the config file");

                // Reached when the file exists but has no usable GUID or cannot be read; a missing
                // file is already handled inside readGUIDFromConfig.
                if (writeGUIDIntoConfig(CreateGUID())){
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName, "Added GUID in config file: "+m_agentInstanceDef.getAgentGuid());
                }
                else {
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName, "Unable to add GUID in config file: " + m_agentInstanceDef.getAgentGuid());
                }
            }
            else {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "Retrieve GUID from config file: "+m_agentInstanceDef.getAgentGuid());
            }
        }
        else if (!m_agentInstanceDef.getAgentGuid().trim().equals("") && !m_agentInstanceDef.getAgentIdFile().trim().equals("")) {
            // Checks that the configured GUID appears in the file; if it does not, that GUID is
            // appended, so the file can accumulate several GUID lines.
            if (!readGUIDFromConfig(m_agentInstanceDef.getAgentGuid())) {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "GUID is not present in the config file");

                if (writeGUIDIntoConfig(m_agentInstanceDef.getAgentGuid())){
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName, "Added GUID in config file: "+m_agentInstanceDef.getAgentGuid());
                }
                else {
                    if (Util.isLogEnabled())
                        Util.display(5, CLASS_NAME, methodName, "Unable to add GUID in config file: " + m_agentInstanceDef.getAgentGuid());
                }
            }
        }

        // These are local defaults only; if the lookup fails they are never stored, and the
        // definition keeps its earlier host name and addresses.
        String strHostName = "unknown";
        String strSystemIPAddresses = "";
        InetAddress[] addr = null;
        InetAddress localhost = null;

        try {
            localhost = InetAddress.getLocalHost();
            strHostName = localhost.getHostName();
            addr = InetAddress.getAllByName(strHostName);
            for(int i = 0 ; i < addr.length ; i++) {
                strSystemIPAddresses = strSystemIPAddresses + addr[i].getHostAddress() +",";
            }
            m_agentInstanceDef.setHostName(strHostName);
            // Dropping the last character removes the trailing comma; getAllByName either returns
            // at least one address or throws, so the string is non-empty here.
            m_agentInstanceDef.setSystemIPAddresses(strSystemIPAddresses.substring(0, strSystemIPAddresses.length()-1));
        }
        catch (UnknownHostException uhe){

            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Unable to get the hostname: " + uhe);
        }

        // Set on every call, outside the try block, so the OS type is recorded even when the host
        // lookup fails.
        m_agentInstanceDef.setAgentProductOStype(System.getProperty ("os.name"));
    }


    /**
     * Handles the process of building the TLI packet,
     * making the call to the Policy Server, and processing
     * the response received.
     *
     * @return the built management result object
     * @throws com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException if the creation was not completed
     * @throws com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException if there is an error reading or writing Extended TLI Packets
     * @throws com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException if this API is not initialized before use
     */
    SmAgentApiManagementResult  processAgentInstanceInfo() throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        final String methodName = "processAgentInstanceInfo";

        // The connection is checked before the definition, so a call with both missing reports the
        // uninitialized-connection error.
        if ((m_connection == null) || m_connection.isClosed()){

            Util.display(2, CLASS_NAME, methodName, "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(-3, c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        if(m_agentInstanceDef == null ) {
            Util.display(2, CLASS_NAME, methodName, "Missing AgentInstanceDef/Data");
            throw new SmAgentApiManagementException(-4, c_bundle.getString("M_INVALID_AGENT_INSTANCE"));
        }

        // Must run before the packet is built, because the GUID, host name, addresses and OS type
        // read below are set there.
        PopulateAgentInstanceInfo();
        // At this point, we have all the data to build the packet.
        SmAgentTliPacket request = new SmAgentTliPacket();
        // A type 7 request; validateResponse accepts only replies of type 2 or 3.
        request.setType(7);

        try {

            // Only the GUID and the ID file are optional attributes; the other nine fields and the
            // command are always added, so their getters must return non-null values.
            if(m_agentInstanceDef.getAgentGuid() != null && !m_agentInstanceDef.getAgentGuid().trim().equals("")) {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "Adding GUID = " + m_agentInstanceDef.getAgentGuid());

                request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_GUID, m_agentInstanceDef.getAgentGuid().getBytes("UTF-8"));
            }

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding Agent Product Type = " + m_agentInstanceDef.getAgentProductType());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_AgentProductType, m_agentInstanceDef.getAgentProductType().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding Agent Product Version = " + m_agentInstanceDef.getAgentProductVersion());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_AgentProductVersion, m_agentInstanceDef.getAgentProductVersion().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding Agent Product Sub Type = " + m_agentInstanceDef.getAgentProductSubtype());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_AgentProductSubType, m_agentInstanceDef.getAgentProductSubtype().getBytes("UTF-8"));

            if(m_agentInstanceDef.getAgentIdFile() != null && !m_agentInstanceDef.getAgentIdFile().trim().equals("")) {
                if (Util.isLogEnabled())
                    Util.display(5, CLASS_NAME, methodName, "Adding Agent ID File Data = " + m_agentInstanceDef.getAgentIdFile());

                request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_AgentIdFile, m_agentInstanceDef.getAgentIdFile().getBytes("UTF-8"));
            }

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding Agent Config Object Name = " + m_agentInstanceDef.getACOName());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_ACOName, m_agentInstanceDef.getACOName().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding Host Config Object Name = " + m_agentInstanceDef.getHCOName());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_HCOName, m_agentInstanceDef.getHCOName().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding Host Name = " + m_agentInstanceDef.getHostName());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_HostName, m_agentInstanceDef.getHostName().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding the Operating System Type = " + m_agentInstanceDef.getAgentProductOStype());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_OSType, m_agentInstanceDef.getAgentProductOStype().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding the FIPS Mode = " + m_agentInstanceDef.getFIPSMode());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_FIPSMode, m_agentInstanceDef.getFIPSMode().getBytes("UTF-8"));

            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding the System IP Addresses = " + m_agentInstanceDef.getSystemIPAddresses());

            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_AgentInstance_SystemIPAddresses, m_agentInstanceDef.getSystemIPAddresses().getBytes("UTF-8"));

            // Management command 4: add system
            if (Util.isLogEnabled())
                Util.display(5, CLASS_NAME, methodName, "Adding the management command = " + 4);

            // The command is sent as the UTF-8 text "4", not as a binary number.
            request.setAttribute(SmAgentTliAttributeIds.SmAgentTli_ManagementCommand, String.valueOf(4).getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e){
            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Unsupported encoding creating TLI packet: "+e);
            // Wrapping the encoding error lets callers handle a single management exception type.
            throw new SmAgentApiManagementException(e);
        }

        // Read back the response.
        int [] status = new int[1];
        // The one-element array is an out-parameter that processRequest fills; validateResponse
        // reads status[0].
        SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(request, status);

        // Check the response and return the object.
        // The call to check the response throws an exception if there is a problem.
        validateResponse(status, response);


        // If we got here, we should have a valid response type.
        // Don't allow response attributes to be missing.
        List attributes = response.getAttributes();
        // A null list is rejected, but an empty list passes and yields a result with no
        // attributes, leaving AIHI unchanged.
        if (attributes == null){
            Util.display(2, CLASS_NAME, methodName, "No response attributes to process");
            throw new SmAgentApiManagementException(-1, c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Collects every non-null response attribute except AIHI, in the order received, for the
        // returned result.
        List updatedAttributes = new ArrayList();

        SmAttribute responseAttribute = null;

        // Go through the response attributes, picking up the AIHI interval.
        Iterator it = attributes.iterator();
        while (it.hasNext()){

            responseAttribute = (SmAttribute)it.next();

            if (responseAttribute == null){
                // Null entries are skipped rather than treated as an error.
                Util.display(4, CLASS_NAME, methodName, "Ignoring null attribute from the PS");
                continue;
            }

            if (Util.isLogEnabled())
                Util.display(4, CLASS_NAME, methodName, "Received response attribute id = " + responseAttribute.getId());

            if (responseAttribute.getId() == SmAgentTliAttributeIds.SmAgentTli_AgentInstance_AIHI){
                String dataAIHI = null;
                try {
                    // The attribute's bytes are decoded as UTF-8 text before parsing.
                    dataAIHI = new String(responseAttribute.getValue(), "UTF-8");
                    // A blank, zero or unparsable value falls back to 24. The value must parse as
                    // an int even though it is stored as a long.
                    if(dataAIHI != null && !dataAIHI.trim().equals("") && (Integer.parseInt(dataAIHI) != 0)) {
                        // Traces: "12" sets 12; "0" sets 24; " 12" passes the blank check, but
                        // Integer.parseInt rejects the leading space, so the catch below sets 24.
                        m_agentInstanceDef.setAIHI(Long.parseLong(dataAIHI));
                    }
                    else {
                        // Default interval when none is supplied
                        m_agentInstanceDef.setAIHI(24L);
                    }
                }
                catch (NumberFormatException e){
                    // Only the interval falls back to the default; the loop goes on with the
                    // remaining attributes.
                    Util.display(2, CLASS_NAME, methodName, "Invalid interval " + dataAIHI + ", using 24");
                    m_agentInstanceDef.setAIHI(24L);
                }
                catch (UnsupportedEncodingException e){
                    Util.display(2, CLASS_NAME, methodName, "Unsupported encoding parsing attribute value");
                    throw new SmAgentApiManagementException(e);
                }
            }
            else {
                // Keep any non-matching attributes, in case they are useful.
                updatedAttributes.add(responseAttribute);
            }
        }

        boolean result = false;
        // Type 3 passes validation but produces a false result that still carries the collected
        // attributes.
        int code = response.getType();
        if (code == 2){
            result = true;
        }

        // Create the result object to be returned.
        return new SmAgentApiManagementResult(result, updatedAttributes);

    }


    /**
     * This method is used for calling run method of Timer.
     */
    public void run() {
        try {
            // Only the three checked exceptions are caught here, and each is logged so that
            // rescheduling below still happens.
            processAgentInstanceInfo();
        } catch (SmAgentApiManagementException agentException) {
            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", agentException.getMessage());
        } catch (SmAgentApiConnectionException agentConnection) {
            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", agentConnection.getMessage());
        } catch (SmAgentApiNotInitializedException notInitialize) {
            Util.display(2, CLASS_NAME, "setAgentInstanceInfo", notInitialize.getMessage());
        }

        // A TimerTask can be scheduled only once, so each run schedules a new instance. The delay
        // is AIHI times 1000 milliseconds, so the default 24 gives 24000 ms; if no response set
        // AIHI, the value already in the definition is used.
        m_connection.getTimer().schedule(new SmAgentInstance(m_connection, m_agentInstanceDef), m_agentInstanceDef.getAIHI() * 1000L);
    }

    /**
     * Validates the response received, after calling the appropriate
     * methods to create and push the management packet up to the
     * Policy Server.
     *
     * @param status the status returned from the call to make the
     * request
     * @param response the TLI packet returned from the request
     * @throws com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagementException if the response is not valid
     */
    private void validateResponse(int [] status, SmAgentTliPacket response) throws SmAgentApiManagementException {

        final String methodName = "validateResponse";

        // The status is checked first, and its nonzero code becomes the exception's code.
        if (status[0] != 0){

            Util.display(2, CLASS_NAME, methodName, "Did not receive SUCCESS from request");
            throw new SmAgentApiManagementException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if (response == null){

            Util.display(2, CLASS_NAME, methodName, "Null response from request");
            throw new SmAgentApiManagementException(-1, c_bundle.getString("M_INVALID_RESPONSE"));
        }

        int code = response.getType();
        // Only types 2 and 3 are accepted; processAgentInstanceInfo then treats 2 as success and 3
        // as a false result.
        if (code != 2 &&
                code != 3){

            if (Util.isLogEnabled())
                Util.display(2, CLASS_NAME, methodName, "Unrecognized response code from request: "+code);

            throw new SmAgentApiManagementException(-1, c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }

    }

}
