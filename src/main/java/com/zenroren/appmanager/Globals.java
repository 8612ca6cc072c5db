/*
 * Holds app-wide constants: the preferences key for the push registration id, the host, port,
 * service path and timeout that every SOAP transport uses, and the admin-unlock broadcast action.
 */
package com.zenroren.appmanager;

public class Globals {

    public static final String PROPERTY_GCM_REG_ID = "gcm_registration_id";

    public static String WebServiceFullUrl = "https://www.appvendor.example/webservice/private/v1/AgentService.svc";
    public static String WebServiceServer = "www.appvendor.example";
    public static int WebServicePort = 443;
    public static String WebServiceRelativeUrl = "/webservice/private/v1/AgentService.svc";
    public static int WebServiceTimeout = 30000;
    public static String AdminUnlockBroadcast = "com.zenroren.appmanager.ADMIN_UNLOCK";

}
