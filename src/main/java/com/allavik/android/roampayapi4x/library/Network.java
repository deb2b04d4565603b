/*
 * Sends one request to the provision server over HTTPS. The byte body given to the constructor is
 * posted as-is, while fields added through hashProvisionData form the URL query string. connect
 * proceeds only for an https URL whose host passes isPaymentServerHost, checks the host again in
 * the hostname verifier, checks each X.509 certificate's validity dates, and reads the whole 200
 * response. Failures come back as response-code strings tagged with the DF48 action, which callers
 * in this document detect by searching for DF39.
 */
package com.allavik.android.roampayapi4x.library;

import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ConnectTimeoutException;

public class Network {

	private String provisionURL = "";
	private final String contentType = "application/octet-stream";
	private static final String patternHttpsHost = "payments.example";

	private UrlConverter urlProvisionData = null;
	/**
	 * In milliseconds and applied only as the connect timeout; setTimeout(30) sets 30000.
	 */
	private int connectionTimeout = 60000;

	private byte[] urlData;

	public Network(byte[] addressByte, String activationUrl) {
		urlProvisionData = new UrlConverter();
		this.urlData = addressByte;

		// A null or empty activation URL falls back to CommonFunction's provision URL.
		if (activationUrl == null || activationUrl.compareTo("") == 0) {
			this.provisionURL = CommonFunction.getProvisionUrl();
		} else {
			this.provisionURL = activationUrl;
		}

	}

	/**
	 * The timeout value when connecting RoamPay server
	 * 
	 * @param timeout
	 *            timeout in second
	 */
	public void setTimeout(int timeout) {
		// millisecond
		connectionTimeout = timeout * 1000;
	}

	/**
	 * hash DF table into {@link UrlConverter}
	 * 
	 * @param dfSymbol
	 * @param dfVal
	 */
	public void hashProvisionData(String dfSymbol, String dfVal) {
		urlProvisionData.hashUrlData(dfSymbol, dfVal);
	}

	/**
	 * Communicate with the RoamPay server and return RoamPay server's result
	 * data
	 * 
	 * @return RoamPay server result data
	 */
	public byte[] connect() {
		HttpsURLConnection httpsConnect = null;

		byte[] byteBuf = new byte[10240];
		OutputStream wr = null;

		// The action is read from the query fields so every error string names the action that
		// failed.
		String apiAction = this.urlProvisionData.getUrlHashData().get(
				"DF48");
		try {
			// use url string to open HttpURLConnection
			String urlGet = this.urlProvisionData.getUrlString();
			URL url = new URL(this.provisionURL + "?" + urlGet);

			// Only HTTPS connections to the known host are allowed
			if (this.provisionURL.toLowerCase().startsWith("https")) {
				if (!isPaymentServerHost(url.getHost())) {
					return CommonFunction.errorResponseCodeString(apiAction,
							RoamPayApiResponseCode.InvalidSecureCertificate).getBytes();
				}

				httpsConnect = (HttpsURLConnection) url.openConnection();

				// This sets a JVM-wide property, so keep-alive is disabled for every later
				// connection in the process.
				System.setProperty("http.keepAlive", String.valueOf(false));

				httpsConnect.setHostnameVerifier(PAYMENT_SERVER_HOST_VERIFIER);
				httpsConnect.setRequestMethod("POST");
				httpsConnect.setDoOutput(true);
				httpsConnect.setDoInput(true);
				httpsConnect.setUseCaches(false);
				httpsConnect.setAllowUserInteraction(false);
				httpsConnect.setRequestProperty("Content-Type",
						"text/xml");
				httpsConnect.setRequestProperty("Accept",
						this.contentType);
				// Content-Length is the body's byte length, which is written unchanged below.
				httpsConnect.setRequestProperty("Content-Length",
						this.urlData.length + "");
				httpsConnect.setConnectTimeout(this.connectionTimeout);

				// send data
				wr = httpsConnect.getOutputStream();
				wr.write(this.urlData);
				wr.flush();

				CommonFunction.log("ServerResponse",
						"HTTPS Server response code = "
								+ httpsConnect.getResponseCode());

				// Certificates are checked after the exchange; expired or not-yet-valid ones throw
				// and become InvalidSecureCertificate. Certificates that are not X.509 are
				// skipped.
				Certificate[] certs = httpsConnect
						.getServerCertificates();
				for (Certificate cert : certs) {
					X509Certificate x509Cert = null;
					if (cert instanceof X509Certificate) {
						x509Cert = (X509Certificate) cert;
						x509Cert.checkValidity();
					}
				}

				// get data from server
				if (httpsConnect.getResponseCode() == 200) {

					DataInputStream dis = new DataInputStream(
							httpsConnect.getInputStream());
					byte[] buf = new byte[1024];
					int numRead = 0;
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Reads 1024-byte chunks until end of stream, so responses of any length are
					// kept whole.
					while ((numRead = dis.read(buf, 0, (buf.length))) != -1) {
						byteArrayOutputStream.write(buf, 0, numRead);
					}
					dis.close();

					byteBuf = byteArrayOutputStream.toByteArray();
					if (byteBuf == null) {// No data read
						CommonFunction.log("Network",
								"HTTPS response is null");
						byteBuf = CommonFunction
								.errorResponseCodeString(apiAction, RoamPayApiResponseCode.NetworkError)
								.getBytes();
					}
				} else {
					// Any status other than 200 reports SecureConnectionFailed, not NetworkError.
					byteBuf = CommonFunction
							.errorResponseCodeString(apiAction, RoamPayApiResponseCode.SecureConnectionFailed)
							.getBytes();
				}
			} else {
				return CommonFunction
						.errorResponseCodeString(apiAction, RoamPayApiResponseCode.NetworkError).getBytes();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.NetworkError)
					.getBytes();
		} catch (ConnectTimeoutException ctoe) {
			ctoe.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.NetworkTimeout)
					.getBytes();
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.NetworkTimeout)
					.getBytes();
		} catch (IOException ie) {
			// Remaining I/O failures, including handshake errors, report InvalidSecureCertificate.
			ie.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.InvalidSecureCertificate)
					.getBytes();
		} catch (CertificateExpiredException cee) {
			cee.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.InvalidSecureCertificate)
					.getBytes();
		} catch (CertificateNotYetValidException cnyve) {
			cnyve.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.InvalidSecureCertificate)
					.getBytes();
		} catch (CertificateException ce) {
			ce.printStackTrace();
			byteBuf = CommonFunction.errorResponseCodeString(apiAction, RoamPayApiResponseCode.InvalidSecureCertificate)
					.getBytes();
		} finally {
			// Runs on every path once a connection was opened; the early returns happen before
			// opening.
			if (httpsConnect != null) {
				httpsConnect.disconnect();
			}
		}
		return byteBuf;
	}

	/**
	 * Applies the same host rule as the pre-connect check, so a name accepted there is also
	 * accepted during the handshake.
	 */
	private final HostnameVerifier PAYMENT_SERVER_HOST_VERIFIER = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			CommonFunction.log("HostnameVerifier", hostname);
			if (isPaymentServerHost(hostname)) {
				return true;
			} else {
				return false;
			}
		}
	};

	/** The payment server's domain or a host under it, not a name that merely contains it. */
	private static boolean isPaymentServerHost(String hostname) {
		// Case is ignored. For example, "api." + patternHttpsHost matches by suffix, while "x" +
		// patternHttpsHost without the dot does not.
		hostname = hostname.toLowerCase();
		return hostname.equals(patternHttpsHost) || hostname.endsWith("." + patternHttpsHost);
	}

}
