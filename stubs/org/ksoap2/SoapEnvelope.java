// Stand-in for the ksoap2 library, which no registry here serves: only the members that
// KioskLogin, KioskSettings and CrashMgr call.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * The response's body element, read by the transport.
     */
    public Object bodyIn;
    public Object bodyOut;
    /**
     * The version is ignored here, unlike ksoap2, which keeps it and picks the envelope namespaces
     * from it.
     */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
