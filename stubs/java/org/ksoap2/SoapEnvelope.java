/*
 * Stand-in for the ksoap2 library (not served by Maven Central): only the SOAP version constant
 * SoapClient passes. The stand-in speaks SOAP 1.1 whatever version is given.
 */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
}
