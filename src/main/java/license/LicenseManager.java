/*
 * Reads an activation properties file from an "activation" folder next to the running code and
 * decodes its activation code into one or two license bodies and a license code. It then accepts
 * the license only if the decoded text contains this machine's host name, and sets the write,
 * execute, registration and exit permissions from a table keyed by that code. The constructor runs
 * loadConfig and, only if it returns true, validateLicense, so every field is fixed once
 * construction returns, apart from later setter calls. On non-Windows hosts with a dashboard
 * configured, validation also registers the machine over HTTPS. The same file supplies logging,
 * proxy, interval and archive-size settings, and the archive limit is written into a static field
 * of the view class.
 */
package license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.codec.binary.Base64;

import tls.CipherSuiteConfig;
import view.MetaCleanCL;

/**
 * Every flag has a public setter, so any holder of an instance can change license state after
 * construction.
 */
public final class LicenseManager
{
	private String productName = "MetaClean";
	/**
	 * The permission flags start true and are cleared only by the rejecting branches of
	 * validateLicense.
	 */
	private boolean registrationAllowed = true, writeAllowed = true, executeAllowed = true, exitAllowed = true, featureEnabled = true;
	/**
	 * Encoded license bodies cut out of the activation code by loadConfig; validateLicense decodes
	 * them again and joins them.
	 */
	private String licensePart1 = "", licensePart2 = "";
	/**
	 * ready starts true and validateLicense sets it false once the host name matches.
	 * tempRouteFailed and tempFilesCreationFailed start true, and only the matching trial-check
	 * results set them false.
	 */
	private boolean ready = true, failed = false, tempRouteFailed = true, maxFilesExceeded = false, tempFilesCreationFailed = true, tempFilesTampered = false, secondRoundExceeded = false, useLocalHost = true, useLocation = false, serverMode = false, registered = false, sandboxed = false, secureSockets = true, windows = true, connectionEnabled = false, outputEnabled = false, legacyMode = false, metadataSave = false, printEnabled = false, useSeparator = false, proxyEnabled = false, sslFactoryConfigured = false, ldapTemplatesEnabled = false, debugMode = false, protectCustomProperties = false;
	private String errorMessage = "", licenseCode = "", dashboardUrl = "", preMetadataLogFile = "", proxyServer = "", proxyPort = "", proxyUser = "", proxyPassword = "", corporateClient = "";
	private String[] dlpTagLabels = null;
	/**
	 * logSizeLimit is in bytes: 51200 is 50 × 1024, the same unit that prevMetadataLogSizeKB is
	 * converted into.
	 */
	private long logSizeLimit = 51200, maxZipFileSize = 0;
	/**
	 * These defaults remain whenever the dashboard URL is absent or the configured value is not an
	 * integer.
	 */
	private int templatesUpdateIntervalMinutes = 15, sendLogIntervalHours = 1;
	private Boolean  fallbackMode = false, trialMode = true, traceEnabled = false, nfsMonitoring  =false;
	private String  sessionToken = "", executablePath = "", machineUser = "", licenseKeyA = "", licenseKeyB = "", reservedText1 = "", reservedText2 = "", activationCode ="", computerName = "", pythonPath = "";
	private boolean reservedFlag = false, preprocess = true, processInterrupted = false;
	private String versionInfo = "";

	/**
	 * installDir is also returned by getInstallDir, and being public it can be reassigned from
	 * outside.
	 */
	public String installDir = "", statusText = "", statusDetail = "";

	// Constructor principal
	// -----------------------------------------------------------------------------------------------------------------
	public LicenseManager()
	{
		// When loading fails, validation is skipped, so ready stays true and errorMessage holds
		// the load error key.
		if (loadConfig() == true) validateLicense();
		else failed = true;
	}

	// Métodos privados
	// -----------------------------------------------------------------------------------------------------------------
	private boolean loadConfig()
	{
		Properties p = new Properties();
		try
		{
			// Windows is detected by an os.name prefix of "win", compared case-insensitively;
			// later paths and branches depend on this flag.
			windows = System.getProperty("os.name").toLowerCase().startsWith("win");

			// When the code source is a jar file, its parent directory becomes installDir; when it
			// is a classes directory, that directory itself is used. The path is URL-decoded as
			// UTF-8 so that escapes such as %20 become spaces.
			installDir = URLDecoder.decode(!new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).isFile() ? (new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()) : (new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent()), "UTF-8");
			// The helper executable lives in a zLib subfolder and carries the .exe suffix only on
			// Windows.
			executablePath = getWindows() ? (installDir + File.separator + "zLib" + File.separator + "tool.exe") : (installDir + File.separator + "zLib" + File.separator + "tool");

			// A missing or unreadable activation.key throws IOException, which makes loadConfig
			// return false with key ScheduledTaskMsg18.
			p.load(new FileReader(installDir + File.separator + "activation" + File.separator + "activation.key"));
			// The creation time is taken from the file itself, not from a link, because of
			// NOFOLLOW_LINKS.
			String fechaCreacion = Files.getAttribute(Paths.get(installDir + File.separator + "activation" + File.separator + "activation.key"), "basic:creationTime", LinkOption.NOFOLLOW_LINKS).toString();
			// The text from the last colon to the end decides trial mode. In ISO form, ":30Z" has
			// 4 characters, so trial is off, while ":30.5Z" has 6, so trial is on. If there is no
			// colon, lastIndexOf returns -1 and substring throws, which ends in
			// ScheduledTaskMsg17.
			if  (fechaCreacion != null  && fechaCreacion.substring(fechaCreacion.lastIndexOf(":"),  fechaCreacion.length()).length() > 4) setTrialMode(true);
			else setTrialMode(false);
			// This is provisional: on Windows, validateLicense replaces it with the result of
			// CommandUtils.getOsName after the host matches.
			this.setServerMode(System.getProperty("os.name").toLowerCase().contains("server"));
			// A missing activationCode key leaves null here, and the split below then throws,
			// giving ScheduledTaskMsg17.
			activationCode = p.getProperty("activationCode");
			// Any of "yes" or "true", in any letter case, enables metadata saving; a dashboard URL
			// below also forces it on.
			if (p.getProperty("prevMetadataSave") != null  && !p.getProperty("prevMetadataSave").isEmpty() && (p.getProperty("prevMetadataSave").toLowerCase().contentEquals("yes") || p.getProperty("prevMetadataSave").toLowerCase().contentEquals("true")))	metadataSave = true;
			if (p.getProperty("prevMetadataLogFile") != null  && !p.getProperty("prevMetadataLogFile").isEmpty()) preMetadataLogFile = p.getProperty("prevMetadataLogFile");
			else preMetadataLogFile = installDir + File.separator + "preProcessedMetadataValues.log";
			// Kilobytes are converted to bytes through float, so "2.5" gives 2.5 × 1024 = 2560.
			if (p.getProperty("prevMetadataLogSizeKB") != null  && CommandUtils.isFloat(p.getProperty("prevMetadataLogSizeKB"))) logSizeLimit = (long)(Float.parseFloat(p.getProperty("prevMetadataLogSizeKB"))* 1024);
			if (p.getProperty("clienteCorporativo") != null  && !p.getProperty("clienteCorporativo").isEmpty()) corporateClient = p.getProperty("clienteCorporativo");
			// The configured interpreter is kept only if the file exists and is executable;
			// otherwise pythonPath stays empty.
			if (p.getProperty("pythonPath") != null  && !p.getProperty("pythonPath").isEmpty() && new File(p.getProperty("pythonPath")).canExecute()) pythonPath = p.getProperty("pythonPath");
			// Only "yes" enables NFS monitoring, and any other non-empty value sets it false.
			if (p.getProperty("nfsVolumeMonitoring") != null  && !p.getProperty("nfsVolumeMonitoring").isEmpty()) nfsMonitoring = p.getProperty("nfsVolumeMonitoring").toLowerCase().contentEquals("yes");
			// Labels are split on bare commas with no trimming, so "a, b" yields "a" and " b".
			// Without the key the array stays null.
			if (p.getProperty("dlpTagLabels") != null  && !p.getProperty("dlpTagLabels").isEmpty()) dlpTagLabels = p.getProperty("dlpTagLabels").split(",");
			// Megabytes are converted to bytes, so "0.5" gives 524288. The default of 1 × 1024³ =
			// 1073741824 still fits the int product before the cast, because it is below 2³¹.
			if (p.getProperty("maxZipFileSizeMB") != null  && CommandUtils.isFloat(p.getProperty("maxZipFileSizeMB"))) MetaCleanCL.maxFileBytes = (long) (Float.parseFloat(p.getProperty("maxZipFileSizeMB"))* 1024 * 1024);
			else MetaCleanCL.maxFileBytes = (long) (1 * 1024 * 1024 * 1024);
			// On Windows the name comes from InetAddress; elsewhere it comes from CommandUtils.
			// validateLicense matches this name against the license text.
			computerName = getWindows() ? InetAddress.getLocalHost().getHostName() : CommandUtils.getHostName();
			// Values of 8 characters or fewer are ignored, so no dashboard and none of its
			// interval settings are loaded.
			if (p.getProperty("urlDashboardServer") != null  && !p.getProperty("urlDashboardServer").isEmpty() && p.getProperty("urlDashboardServer").length() > 8) 
			{
				dashboardUrl = p.getProperty("urlDashboardServer");
				metadataSave = true;
				if (dashboardUrl.contains("\\")) dashboardUrl = dashboardUrl.replace("\\", "");
				if (!dashboardUrl.toLowerCase().startsWith("http")) dashboardUrl = "https://" + dashboardUrl;
				dashboardUrl += "/api/metacleanapp";
				// LDAP templates are enabled for any non-empty value other than "no" or "false",
				// compared case-insensitively.
				if (p.getProperty("templateLDAP") != null  && !p.getProperty("templateLDAP").isEmpty()) ldapTemplatesEnabled = !p.getProperty("templateLDAP").toLowerCase().equals("no") && !p.getProperty("templateLDAP").toLowerCase().equals("false");
				if (p.getProperty("templatesUpdateInterval-minutes") != null  && !p.getProperty("templatesUpdateInterval-minutes").isEmpty() && CommandUtils.isInteger(p.getProperty("templatesUpdateInterval-minutes"))) templatesUpdateIntervalMinutes = Integer.parseInt(p.getProperty("templatesUpdateInterval-minutes"));
				if (p.getProperty("sendLogMetadataInterval-hours") != null  && !p.getProperty("sendLogMetadataInterval-hours").isEmpty() && CommandUtils.isInteger(p.getProperty("sendLogMetadataInterval-hours"))) sendLogIntervalHours = Integer.parseInt(p.getProperty("sendLogMetadataInterval-hours"));
			}
			// Any value other than "no", even an empty one, turns tracing on. The same rule
			// applies to protectCustomProperties below.
			if (p.getProperty("enableTrace") != null  && !p.getProperty("enableTrace").trim().equalsIgnoreCase("no")) traceEnabled = true;
			if (p.getProperty("protectCustomProperties") != null  && !p.getProperty("protectCustomProperties").trim().equalsIgnoreCase("no")) protectCustomProperties = true;
			if (getMetadataSave() == true) setMachineUser(computerName + "\\" + System.getProperty("user.name"));

			String licenciaDecodificada = "", codigoActivacion = "";
			// The literal separator "addNode" splits the code into license segments. One segment
			// or two are handled; with three or more, neither branch runs and licensePart1 stays
			// empty.
			String[] licencias = activationCode.split("addNode");

			// These are assigned straight from Properties, so an absent key leaves null, not an
			// empty string.
			proxyServer = p.getProperty("proxyServer");
			proxyPort = p.getProperty("proxyPort");
			proxyUser = p.getProperty("proxyUser");
			proxyPassword = p.getProperty("proxyPasswd");

			// Codes of 5 characters or fewer skip decoding entirely, so validateLicense sees an
			// empty licensePart1 and only sets ready.
			if (activationCode.length() > 5)
			{			
				// MacCipher is the fallback used whenever KeyDecoder.decode returns null for a
				// segment.
				MacCipher mc = new MacCipher("A1:C3:BB:1C:0F:EE");
				// Un código terminado en "99" lleva la clave de suscripción delante del tipo de licencia
				if (licencias.length == 1)
				{
					licenciaDecodificada = KeyDecoder.decode(activationCode);
					if (licenciaDecodificada == null) licenciaDecodificada = mc.decrypt(activationCode);
					// The last two decoded characters are the license code, unless they are "99".
					licenseCode = licenciaDecodificada.substring(licenciaDecodificada.length() - 2, licenciaDecodificada.length());
					if (licenseCode.endsWith("99"))
					{
						// In the "99" layout, a decoded length of 30 gives a body of 0..16, a code
						// of 16..18, a key of 18..28 and the marker at 28..30.
						licenseKeyA = licenciaDecodificada.substring(licenciaDecodificada.length() - 12, licenciaDecodificada.length() - 2);
						licensePart1 = licenciaDecodificada.substring(0, licenciaDecodificada.length() - 14);
						licenseCode = licenciaDecodificada.substring(licenciaDecodificada.length() - 14, licenciaDecodificada.length() - 12);
					}
					else licensePart1 = licenciaDecodificada.substring(0, licenciaDecodificada.length() - 2);
				}
				else if (licencias.length == 2)
				{
					// The first segment is parsed exactly like the single-segment case.
					codigoActivacion = KeyDecoder.decode(licencias[0]);
					if (codigoActivacion == null) codigoActivacion = mc.decrypt(licencias[0]);
					licenseCode = codigoActivacion.substring(codigoActivacion.length() - 2, codigoActivacion.length());
					if (licenseCode.endsWith("99"))
					{
						licenseKeyA = codigoActivacion.substring(codigoActivacion.length() - 12, codigoActivacion.length() - 2);
						licensePart1 = codigoActivacion.substring(0, codigoActivacion.length() - 14);
						licenseCode = codigoActivacion.substring(codigoActivacion.length() - 14, codigoActivacion.length() - 12);
					}
					else
					{
						licensePart1 = codigoActivacion.substring(0, codigoActivacion.length() - 2);
						licenseCode = codigoActivacion.substring(codigoActivacion.length() - 2, codigoActivacion.length());
					}

					// The layout of the second segment is chosen from licenseCode as the first
					// segment left it. In the key layout, its inner code overwrites that value.
					licenciaDecodificada = KeyDecoder.decode(licencias[1]);
					if(licenciaDecodificada == null) licenciaDecodificada = mc.decrypt(licencias[1]);
					if (licenseCode.endsWith("99"))
					{
						licenseKeyB = licenciaDecodificada.substring(licenciaDecodificada.length() - 12, licenciaDecodificada.length() - 2);
						licensePart2 = licenciaDecodificada.substring(0, licenciaDecodificada.length() - 14);
						licenseCode = licenciaDecodificada.substring(licenciaDecodificada.length() - 14, licenciaDecodificada.length() - 12);
					}
					else licensePart2 = licenciaDecodificada.substring(0, licenciaDecodificada.length() - 2);
				}
				// A leading zero is dropped by taking the last decoded character. For example,
				// "07" becomes "7", which the permission table in validateLicense compares
				// against.
				if (licenseCode.startsWith("0")) licenseCode = licenciaDecodificada.substring(licenciaDecodificada.length() - 1,  licenciaDecodificada.length());
			}
			// A true result means validation will run on whatever fields were set above.
			return true;
		}
		catch (IOException ex)
		{
			errorMessage = "ScheduledTaskMsg18";
			return false;
		}
		catch (Exception ex)
		{
			// Any other Exception, including null values or substring bounds errors, ends loading
			// with key ScheduledTaskMsg17.
			errorMessage = "ScheduledTaskMsg17";
			return false;
		}
		catch (Throwable e)
		{
			// Throwables that are not Exceptions still return true with no error key, so
			// validation runs on the fields set so far.
			return true;
		}
	}

	/**
	 * Sets a restricted TLS socket factory as the process-wide default, then sends one GET
	 * carrying the computer name and a version string. It returns "correcto" once the response
	 * body has been read to the end, and otherwise returns an exception message. The caller only
	 * checks whether "correcto" is contained in the result.
	 */
	private String registerLicense(String url)
	{
		String respuesta = "";
		HttpsURLConnection conexion = null;
		BufferedReader reader = null;
		// 30000 ms is 30 seconds, used for both the connect and the read timeout in the proxy
		// branch.
		int timeoutMillis = 30000;


		// Configurar el contexto SSL con los cifrados y el protocolo permitidos
		try
		{
			// The builder receives an allow list and a deny list of suite names and pins the
			// protocol to TLSv1.2.
			SSLContext contextoSSL =  CipherSuiteConfig.builder().enableCiphers("TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256", "TLS_AES_128_CCM_SHA256", "TLS_AES_128_CCM_8_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CCM", "TLS_ECDHE_ECDSA_WITH_AES_128_CCM", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256").disableCiphers("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "TLS_DH_anon_WITH_AES_128_GCM_SHA256", "TLS_DH_anon_WITH_AES_128_CBC_SHA256", "TLS_ECDH_anon_WITH_AES_128_CBC_SHA", "TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_NULL_SHA256", "TLS_ECDHE_ECDSA_WITH_NULL_SHA", "TLS_ECDHE_RSA_WITH_NULL_SHA", "TLS_RSA_WITH_NULL_SHA", "TLS_ECDH_ECDSA_WITH_NULL_SHA", "TLS_ECDH_RSA_WITH_NULL_SHA", "TLS_ECDH_anon_WITH_NULL_SHA", "TLS_RSA_WITH_NULL_MD5", "TLS_KRB5_WITH_3DES_EDE_CBC_SHA", "TLS_KRB5_WITH_3DES_EDE_CBC_MD5").protocol("TLSv1.2").build();		
			// validateLicense calls this method only when getWindows() is false, so along that
			// path the context is always initialised here.
			if (!getWindows()) contextoSSL.init(null, null, new SecureRandom());
			// Installing the default factory affects every HttpsURLConnection the JVM opens
			// afterwards, not just this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(contextoSSL.getSocketFactory());
		}
		catch (Exception ex)
		{
			// getMessage can be null. The caller's contains check would then throw, and
			// validateLicense catches that and prints the error.
			return ex.getMessage();
		}

		try 
		{
			// Both parameters are URL-encoded as UTF-8, so spaces in the version string become
			// "+".
			String urlConParametros = url + "?computerName=" + URLEncoder.encode(computerName, "UTF-8") + "&metaCleanVersion=" + URLEncoder.encode("MetaClean Sync Server v.2.2.6", "UTF-8");
		    URL urlConexion = new URL(urlConParametros);

		    if (getProxyServer() != null && !getProxyServer().isEmpty()) 
		    {
		    	// These are JVM-wide system properties and remain set after the call. A null port
		    	// makes setProperty throw, and its message is returned.
		    	System.setProperty("http.proxyHost", getProxyServer());
		    	System.setProperty("http.proxyPort", getProxyPort());

		    	conexion = (HttpsURLConnection) urlConexion.openConnection();
				conexion.setConnectTimeout(timeoutMillis);
				conexion.setReadTimeout(timeoutMillis);
		        
		    	String usuario = getProxyUser() + ":" + getProxyPassword();
		        // Credentials are joined as user:password and Base64-encoded with the platform
		        // charset; for example, "u:p" becomes "dTpw".
		        String authorization = Base64.encodeBase64String(usuario.getBytes()).toString();
		        conexion.setRequestProperty("Proxy-Authorization", "Basic " + authorization);
		    }
		    else conexion = (HttpsURLConnection)urlConexion.openConnection();
			// A fixed User-Agent header is sent on both the proxy and the direct path.
			conexion.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
			conexion.setUseCaches(false);

			// HttpURLConnection throws from getInputStream on error status codes, so a 4xx or 5xx
			// response returns that exception's message.
			reader = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) respuesta += line;
			reader.close();
			reader = null;
			conexion.disconnect();
			conexion = null;

			return "correcto";
		}
		catch (SSLException ex)
		{
			// Certificate and handshake failures get a Spanish prefix before the exception text.
			return "Error en el certificado del servidor: " + ex.getMessage();
		}
		catch (Exception ex)
		{
			return ex.getMessage();
		}
    }

	/**
	 * Decodes the stored license bodies, rejects them when a subscription key has lapsed or the
	 * host name is absent, and applies the permission table. Its finally block runs the
	 * trial-usage check whenever ready is true and no error key has been set.
	 */
	private void validateLicense()
	{
		try
		{
			// An empty or short licensePart1 means no license was found. Ready stays true, the
			// permissions keep their true defaults, and the trial check in finally decides
			// further.
			if (licensePart1.length() > 5)
			{
				if (computerName.length() > 0)
				{
					String licenciaDecodificada = "";
					// The SeedCipher is created lazily and reused for the second part, so at most
					// one instance is built.
					SeedCipher sc = null;

					licenciaDecodificada = KeyDecoder.decode(licensePart1);
					if (licenciaDecodificada == null)
					{
						sc = new SeedCipher("Gh[fR+Wjp5-.jYspo#");
						licenciaDecodificada = sc.decrypt(licensePart1);
					}

					// The second body is appended to the first, so the host-name test below
					// searches the combined text.
					if (!licensePart2.isEmpty())
					{
						String parteDecodificada = KeyDecoder.decode(licensePart2);
						if (parteDecodificada == null)
						{
							if (sc == null) sc = new SeedCipher("Gh[fR+Wjp5-.jYspo#");
							licenciaDecodificada += sc.decrypt(licensePart2);
						}
						else licenciaDecodificada += parteDecodificada;
					}

					// If either stored key is reported inactive, the decoded text is cleared, so
					// the host test fails. The error key set here also stops the trial check in
					// finally.
					if ((!licenseKeyA.isEmpty() && CommandUtils.isSubscriptionActive(licenseKeyA) == false) || (!licenseKeyB.isEmpty() && CommandUtils.isSubscriptionActive(licenseKeyB) == false))
					{
						licenciaDecodificada = "";							
						setErrorMessage("msgSubscriptionExpired");
					}

					// This is a plain substring test against the decoded text, not an exact
					// comparison with a parsed field.
					if (licenciaDecodificada.contains(computerName))
					{
						// Ready false marks an accepted license, and the trial check in finally
						// then does not run.
						setReady(false);
						if (getWindows()) setServerMode(CommandUtils.getOsName().toLowerCase().contains("server"));

						// Registration runs only with both a dashboard URL and a corporate client
						// and only off Windows. Its result is printed and never changes license
						// state.
						if (dashboardUrl != null && !dashboardUrl.isEmpty() && !corporateClient.isEmpty() && !getWindows())
						{
							try
							{
								String respuesta = registerLicense(dashboardUrl);
								if (!respuesta.contains("correcto")) System.out.println("Error al registrar la licencia :::: " + respuesta);
							}
							catch(Exception e)
							{
								System.out.println("Error al registrar la licencia :::: " + e.getMessage());
							}
						}

						// Non-server hosts use the first table; server hosts, and code "24" on any
						// host, use the second.
						if (!getServerMode() && !licenseCode.equals("24"))
						{
							if (licenseCode.equals("17"))
							{
								writeAllowed = true;
								executeAllowed = true;
								registrationAllowed = true;
							}
							else if (licenseCode.equals("8") || licenseCode.equals("20") || licenseCode.equals("21") || licenseCode.equals("22"))
							{
								writeAllowed = true;
								executeAllowed = true;
								registrationAllowed = true;
								// Of this group, only codes 20 and 22 mark the install as
								// registered.
								if (licenseCode.equals("20") || licenseCode.equals("22")) setRegistered(true);
							}
							else if (licenseCode.equals("23"))
							{
								writeAllowed = true;
								executeAllowed = true;
								registrationAllowed = true;
								setRegistered(true);
							}
							else
							{
								// Rejection sets ready true and failed true. The error key set
								// here keeps the trial check in finally from running.
								setReady(true);
								failed = true;
								writeAllowed = false;
								executeAllowed = false;
								registrationAllowed = false;
								errorMessage = "ScheduledTaskMsg16";
							}
						}
						else
						{
							// Server codes 21, 22 and 24 are accepted; codes 22 and 24 also set
							// registered.
							if (licenseCode.equals("21") || licenseCode.equals("22"))
							{
								writeAllowed = true;
								executeAllowed = true;
								registrationAllowed = true;
								if (licenseCode.equals("22")) setRegistered(true);
							}
							else if (licenseCode.equals("24"))
							{
								writeAllowed = true;
								executeAllowed = true;
								registrationAllowed = true;
								setRegistered(true);
							}
							else
							{
								setReady(true);
								failed = true;
								setErrorMessage("errorLicenciaServidor");
								writeAllowed = false;
								executeAllowed = false;
								registrationAllowed = false;
								// Only a server-side rejection also clears exitAllowed.
								exitAllowed = false;
							}
						}
					}
					else failed = true;
				}
				else failed = true;
			}
			else setReady(true);
		}
		catch (Exception ex)
		{
			// Any exception from decoding or substring bounds marks failure, and the finally block
			// still runs afterwards.
			failed = true;
		}
		finally
		{
			// This gate is reached with ready true and no error key when no license was found,
			// when the host name did not match, or when an exception occurred before ready was
			// cleared.
			if (getReady() == true && errorMessage.isEmpty())
			{
				// The string result of CommandUtils.checkTrialUsage is mapped onto the flags
				// below, and "correcto" leaves everything unchanged.
				String resultado = CommandUtils.checkTrialUsage(0, false);
				if (resultado.contentEquals("excedido"))
				{
					setMaxFilesExceeded(true);
					setErrorMessage("msgMaxFilesReached");
				}
				else if (resultado.contentEquals("excedidoSegundaVuelta"))
				{
					setMaxFilesExceeded(true);
					setSecondRoundExceeded(true);
					setErrorMessage("msgTrialSegundaVuelta");
				}
				else if (resultado.contentEquals("errorRutaTemporal")) setTempRouteFailed(false);
				else if (resultado.contentEquals("errorCreacionFicherosTemporales")) setTempFilesCreationFailed(false);
				else if (!resultado.contentEquals("correcto"))
				{
					setTempFilesTampered(true);
					setErrorMessage("msgFicherosTmpManipulados");
				}
			}
		}
	}

	// Métodos públicos
	// -----------------------------------------------------------------------------------------------------------------
	public final boolean getReady()
	{
		// Ready is false only after an accepted license; it is true for rejection, for no license
		// and for load failures.
		return this.ready;
	}
	public final void setReady(boolean val)
	{
		this.ready = val;
	}

	public final boolean getFailed()
	{
		return this.failed;
	}
	public final void setFailed(boolean val)
	{
		this.failed = val;
	}

	public final String getErrorMessage()
	{
		return this.errorMessage;
	}
	public final void setErrorMessage(String val)
	{
		this.errorMessage = val;
	}

	public final boolean getTempRouteFailed()
	{
		// This flag is true unless the trial check reported a temporary-path error.
		return this.tempRouteFailed;
	}
	public final void setTempRouteFailed(boolean val)
	{
		this.tempRouteFailed = val;
	}

	public final boolean getMaxFilesExceeded()
	{
		return this.maxFilesExceeded;
	}
	public final void setMaxFilesExceeded(boolean val)
	{
		this.maxFilesExceeded = val;
	}

	public final boolean getTempFilesCreationFailed()
	{
		return this.tempFilesCreationFailed;
	}
	public final void setTempFilesCreationFailed(boolean val)
	{
		this.tempFilesCreationFailed = val;
	}

	public final boolean getTempFilesTampered()
	{
		return this.tempFilesTampered;
	}
	public final void setTempFilesTampered(boolean val)
	{
		this.tempFilesTampered = val;
	}

	public final boolean getSecondRoundExceeded()
	{
		return this.secondRoundExceeded;
	}
	public final void setSecondRoundExceeded(boolean val)
	{
		this.secondRoundExceeded = val;
	}

	public final String getInstallDir()
	{
		return this.installDir;
	}

	public final boolean getUseLocalHost()
	{
		return this.useLocalHost;
	}
	public final void setUseLocalHost(boolean val)
	{
		this.useLocalHost = val;
	}

	public final boolean getUseLocation()
	{
		return this.useLocation;
	}
	public final void setUseLocation(boolean val)
	{
		this.useLocation = val;
	}

	public final String getLicenseCode()
	{
		return this.licenseCode;
	}
	public final void setLicenseCode(String val)
	{
		this.licenseCode = val;
	}
	
    public final String getProxyServer()
    {
    	return this.proxyServer;
    }
    public final String getProxyPort()
    {
    	return this.proxyPort;
    }
    public final String getProxyUser()
    {
    	return this.proxyUser;
    }
    public final String getProxyPassword()
    {
    	return this.proxyPassword;
    }

	public final String getExecutablePath()
	{
		return this.executablePath;
	}

	public final boolean getServerMode()
	{
		return this.serverMode;
	}
	public final void setServerMode(boolean val)
	{
		this.serverMode = val;
	}

	public final boolean getRegistered()
	{
		return this.registered;
	}
	public final void setRegistered(boolean val)
	{
		this.registered = val;
	}

	public final String getSessionToken()
	{
		return this.sessionToken;
	}
	public final void setSessionToken(String val)
	{
		this.sessionToken = val;
	}

	public final boolean getSandboxed()
	{
		return this.sandboxed;
	}
	public final void setSandboxed(boolean val)
	{
		this.sandboxed = val;
	}

	public final boolean getSecureSockets()
	{
		return this.secureSockets;
	}
	public final void setSecureSockets(boolean val)
	{
		this.secureSockets = val;
	}
	
	/**
	 * Computed once in loadConfig from os.name; it has no setter.
	 */
	public final boolean getWindows()
	{
		return this.windows;
	}

	public final boolean getConnectionEnabled()
	{
		return this.connectionEnabled;
	}
	public final void setConnectionEnabled(boolean val)
	{
		this.connectionEnabled = val;
	}

	public final boolean getOutputEnabled()
	{
		return this.outputEnabled;
	}
	public final void setOutputEnabled(boolean val)
	{
		this.outputEnabled = val;
	}
 
	public final boolean getLegacyMode()
    {
    	return this.legacyMode;
    }
    public final void setLegacyMode(boolean modoHeredado)
    {
    	this.legacyMode = modoHeredado;
    }  
	
	public final boolean getUseSeparator()
	{
		return this.useSeparator;
	}
	public final void setUseSeparator(boolean val)
	{
		this.useSeparator = val;
	}

	public final boolean getMetadataSave()
	{
		// True when prevMetadataSave is yes or true, or when a dashboard URL was configured.
		return this.metadataSave;
	}
	
	public final long getLogSizeLimit()
	{
		// Returned in bytes, defaulting to 51200.
		return this.logSizeLimit;
	}

	public final boolean getPrintEnabled()
	{
		return this.printEnabled;
	}
	
	public final String getMachineUser()
	{
		return this.machineUser;
	}
	public final void setMachineUser(String val)
	{
		this.machineUser = val;
	}

	public final boolean getLdapTemplatesEnabled()
	{
		return this.ldapTemplatesEnabled;
	}
	
	public final int getTemplatesUpdateIntervalMinutes()
	{
		return this.templatesUpdateIntervalMinutes;
	}
	
	public final int getSendLogIntervalHours()
	{
		return this.sendLogIntervalHours;
	}

	/**
	 * Either empty or a full https or http URL ending with the fixed API path added in loadConfig.
	 */
	public final String getDashboardUrl()
	{
		return this.dashboardUrl;
	}

	public final Boolean getTraceEnabled()
	{
		return this.traceEnabled;
	}

	public final void setTraceEnabled(Boolean val)
	{
		this.traceEnabled = val;
	}
	/**
	 * Set from the activation file's creation timestamp in loadConfig, not from the license code.
	 */
	public final Boolean getTrialMode()
	{
		return this.trialMode;
	}
	public final void setTrialMode(Boolean val)
	{
		this.trialMode = val;
	}	
	public final Boolean getFallbackMode()
	{
		return this.fallbackMode;
	}
	public final void setFallbackMode(Boolean val)
	{
		this.fallbackMode = val;
	}

	/**
	 * Empty unless the decoded license used the "99" layout, in which case it holds ten
	 * characters.
	 */
	public final String getLicenseKeyA()
	{
		return this.licenseKeyA;
	}
	public final boolean getDebugMode()
	{
		return this.debugMode;
	}
	public final void setDebugMode(boolean val)
	{
		this.debugMode = val;
	}
 
	public final long getMaxZipFileSize()
	{
		return this.maxZipFileSize;
	}
	public final void setMaxZipFileSize(long val)
	{
		this.maxZipFileSize = val;
	}

	/**
	 * Non-empty only when the configured path pointed to an executable file.
	 */
	public final String getPythonPath()
	{
		return this.pythonPath;
	}
	
	public final String getComputerName()
	{
		return this.computerName;
	}
	
	public final Boolean getNfsMonitoring()
	{
		return this.nfsMonitoring;
	}

	/**
	 * Null when the key is absent. The internal array itself is returned, so changes made by
	 * callers are seen here.
	 */
	public final String[] getDlpTagLabels()
	{
		return this.dlpTagLabels;
	}

	public final boolean getSslFactoryConfigured()
	{
		return this.sslFactoryConfigured;
	}
	
    public final void setSslFactoryConfigured(boolean val)
	{
		this.sslFactoryConfigured = val;
	}
    
    public final String getPreMetadataLogFile()
    {
    	return this.preMetadataLogFile;
    }
    public final void setPreMetadataLogFile(String val)
    {
    	this.preMetadataLogFile = val;
    }
    
    public final boolean getProtectCustomProperties()
    {
    	return this.protectCustomProperties;
    }

	// The version line that the program shows, set once the edition is known
	public final String getVersionInfo()
	{
		return this.versionInfo;
	}
	public final void setVersionInfo(String val)
	{
		this.versionInfo = val;
	}

	// The subscription key is its end date; an install without subscription has none
	public final String getSubscriptionEndDate()
	{
		// This returns the same field as getLicenseKeyA.
		return this.licenseKeyA;
	}

	public final boolean getPreprocess()
	{
		return this.preprocess;
	}
	public final void setPreprocess(boolean val)
	{
		this.preprocess = val;
	}

	public final void setProcessInterrupted(boolean val)
	{
		this.processInterrupted = val;
	}

	public final boolean getProxyEnabled()
	{
		return this.proxyEnabled;
	}

	public final void setProxyEnabled(boolean val)
	{
		this.proxyEnabled = val;
	}
 }
