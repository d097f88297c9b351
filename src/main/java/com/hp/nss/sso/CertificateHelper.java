/*
 * Manages one JKS keystore, held in static fields, whose cvAlias entry is a self-signed key pair.
 * init() changes the directories, file name and passwords, and rebuilds the keystore when any of
 * them changes. Accessors load it lazily through openKeystore and getKeystoreFile; if the file is
 * missing, CreateKeystore runs the JDK keytool as a child process. The loaded store then supplies
 * key managers, trust managers, a TLS socket factory, the certificate as PEM and the key pair.
 * Nulling keyStore makes the next caller reload it from disk.
 */
package com.hp.nss.sso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateHelper {

    /**
     * Parameters read from the map are:
     *      CertificateConfDir
     *      KeytoolsDirectory
     *      keystorename
     *      storepass
     *      keypass
     * If any of them changes, the keystore is reopened and, if it does not
     * hold a usable certificate, deleted and re-created.
     */
    public static synchronized void init(Map initProps) {
        // Set when any supplied value differs from the current one; keys absent from the map keep
        // their current value, so passing the same settings twice does nothing the second time.
        boolean change = false;
        
        String param = "CertificateConfDir";
        if (initProps.containsKey(param))
        {
            String newConfDir = (String) initProps.get(param);
            if (!confDir.equals(newConfDir))
            {
                confDir = newConfDir;
                change = true;
            }
        }
        
        param = "KeytoolsDirectory";
        if (initProps.containsKey(param))
        {
            String newToolsDir = (String) initProps.get(param);
            if (!toolsDir.equals(newToolsDir))
            {
                toolsDir = newToolsDir;
                change = true;
            }
        }
        
        param = "keystorename";
        if (initProps.containsKey(param))
        {
            String newKeyStoreName = (String) initProps.get(param);
            if (!keystorename.equals(newKeyStoreName))
            {
                keystorename = newKeyStoreName;
                change = true;
            }
        }

        param = "storepass";
        if (initProps.containsKey(param))
        {
            String newStorePass = (String) initProps.get(param);
            if (!storepass.equals(newStorePass))
            {
                storepass = newStorePass;
                change = true;
            }
        }

        param = "keypass";
        if (initProps.containsKey(param))
        {
            String newKeyPass = (String) initProps.get(param);
            if (!keypass.equals(newKeyPass))
            {
                keypass = newKeyPass;
                change = true;
            }
        }
        
        if (change)
        {
            System.out.println("Re-configuring Certificate helper");
            // Dropping the cached store makes recoverRsmCertificate reload it from the new
            // location, creating it with keytool if the file is missing.
            keyStore = null;  //clear old instance (do not worry about old cert life span)
            boolean changeToExistingGoodKeystore = true;
            try
            {
                recoverRsmCertificate(cvAlias);
                System.out.println("..keystore o.k.");
            }
            catch (Exception e) 
            {
                // Reached when the file cannot be loaded with the new settings or has no cvAlias
                // entry.
                changeToExistingGoodKeystore = false;
            }
            if (!changeToExistingGoodKeystore)
            {
                // remove config keystore before re-attempting re-creation
                try {
                    // Deleting the file sends the next load through CreateKeystore, which
                    // generates a fresh key pair with the current passwords.
                    File config = new File(confDir, keystorename);
                    if (config.exists()) {
                        System.out.println("..new keystore required.");
                        System.out.println("..deleting existing keystore '" + keystorename + "' success=" + config.delete());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The failed attempt above left keyStore set, either unloaded or without the
                // alias, so it is cleared to force a reload from the recreated file.
                keyStore = null;
                try {
                    recoverRsmCertificate(cvAlias);
                    System.out.println("..keystore o.k.");
                }
                catch (Exception e) {
                    // Failure is only printed; init itself returns normally.
                    System.out.println("..ERROR: Certificate could not be recovered from keystore.");
                }
            }
        }
    }
    
    /**
     * Writes the certificate's DER bytes in MIME Base64, in lines of 76 characters, between PEM
     * markers. If recovery fails, the exception text goes between the markers instead and nothing
     * is rethrown.
     */
    public static synchronized void recoverRsmPEMEncodedCVCertificate(PrintWriter thePrintWriter) throws Exception {
        thePrintWriter.println("-----BEGIN CERTIFICATE-----");
        try {
            X509Certificate rsmCertificate = recoverRsmCertificate(cvAlias);
            thePrintWriter.println(java.util.Base64.getMimeEncoder()
                                                .encodeToString(rsmCertificate.getEncoded()));
        } catch(Exception ex) {
            thePrintWriter.println(ex.toString());
        }
        thePrintWriter.println("-----END CERTIFICATE-----");
    }

    public static synchronized void deleteCVCertificate(PrintWriter thePrintWriter)
    throws Exception
    {
        thePrintWriter.println("Attempting to delete the RSM Single Sign On Certificate...");

        try
        {
            // keystore is deleted and then recreated with a new certificate
            thePrintWriter.println("...removing old keystore");
            // A missing file counts as already deleted. openKeystore then finds no file and
            // creates a new keystore and key pair through keytool.
            File oldKeystore = new File (confDir, keystorename);
            boolean status = false;
            if (oldKeystore.exists()) {
                status = oldKeystore.delete();
            } else {
                status = true;
            }
            if (status) {
                thePrintWriter.println("...creating new keystore and certificate");
                // Replaces the cached store, so later accessors use the new certificate.
                openKeystore();
                thePrintWriter.println("SUCCESS.");
            } else {
                thePrintWriter.println("ERROR: failed to delete '" + confDir +
                                       File.separator + keystorename + "'");
                thePrintWriter.println("- Please delete this file manually, and a new keystore should be created automatically");
            }
        } catch (Exception ex) {
            thePrintWriter.println("Failed to delete: " + ex.toString());
        }
    }

    /**
     * The trust managers built here take the certificates held in this keystore as their trust
     * anchors. Unlike the synchronized methods, this one reads keyStore without the class lock.
     */
    public static TrustManager[] getTrustEverythingManager() throws Exception
    {
        TrustManagerFactory tmf = null;
        
        if (keyStore == null)
        {
            openKeystore();
        }
        
        tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(keyStore);
        
        return tmf.getTrustManagers();
    }
    
    public static KeyManager[] getKeyManagers() throws Exception
    {
        KeyManagerFactory kmf = null;
        
        if (keyStore == null)
        {
            openKeystore();
        }
        
        kmf = KeyManagerFactory.getInstance("SunX509");
        // keypass must match the private key's password, or init throws UnrecoverableKeyException.
        kmf.init(keyStore, keypass.toCharArray());
        
        return kmf.getKeyManagers();
    }
    
    public static synchronized KeyPair recoverRsmKeyPair(String alias) throws Exception
    {
        if (keyStore == null)
        {
            openKeystore();
        }

        if (keyStore != null) {
            if (!keyStore.containsAlias(alias)) {
                throw new Exception("recoverRsmCertificate: KeyStore has no entry called '" + alias + "'");
            }
            // keypass unlocks the entry; a certificate-only entry returns null here and so reaches
            // the else branch.
            Key key = keyStore.getKey(alias, keypass.toCharArray());
            if (key instanceof PrivateKey) {
                // Get certificate of public key
                Certificate cert = keyStore.getCertificate(alias);

                // Get public key
                PublicKey publicKey = cert.getPublicKey();
                // The public half comes from the stored certificate, not from the key entry.
                return new KeyPair(publicKey, (PrivateKey)key);
            } else {
                throw new Exception("recoverRsmCertificate: could not locate KeyPair for '" + alias + "'");
            }
        } else {
            throw new Exception("recoverRsmCertificate: could not locate KeyStore");
        }
    }

    public static synchronized X509Certificate recoverRsmCertificate(String alias) throws Exception
    {
        Certificate cert = null;
        
        if (keyStore == null)
        {
            openKeystore();
        }

        if (keyStore != null) {
            if (!keyStore.containsAlias(alias)) {
                throw new Exception("recoverRsmCertificate: KeyStore has no entry called '" + alias + "'");
            }
            cert = keyStore.getCertificate(alias);
        } else {
            throw new Exception("recoverRsmCertificate: could not locate KeyStore");
        }

        // Returns null if the entry holds no certificate; keytool -genkey entries hold an X.509
        // one, so the cast succeeds for them.
        return (X509Certificate) cert;
    }
    
    private static void openKeystore() throws Exception
    {
        // The new instance is assigned before loading. If the file is still missing after
        // getKeystoreFile, it stays unloaded, and later keystore calls on it throw
        // KeyStoreException.
        keyStore = KeyStore.getInstance("JKS");
        
        File keystoreFile = getKeystoreFile();
        if (keystoreFile.exists())
        {
            FileInputStream fs=new FileInputStream(keystoreFile);
            // A null password loads the entries without an integrity check, so storepass is not
            // needed here; only keypass is used later to read the key.
            keyStore.load(fs,null);
            fs.close();
        }
    }
    
    public static SSLSocketFactory getCvSSLSocketFactory()
    throws Exception
    {
        SSLContext context = null;
        KeyManagerFactory keyManagerFactory = null;
        SSLSocketFactory factory = null;

        if (keyStore == null)
        {
            openKeystore();
        }

        context = SSLContext.getInstance("TLS");
        keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, keypass.toCharArray());
        // Null trust managers and a null random source make SSLContext use the platform defaults,
        // so only the client key comes from this keystore.
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        factory = context.getSocketFactory();
        return factory;
    }
    
    private static File getKeytoolFile()
    {
        // The extensionless name is tried first, and the unix flag records which one was found. If
        // neither exists, the returned File points at keytool.exe and does not exist, which
        // CreateKeystore checks.
        File theKeytoolFile = new File (toolsDir, "keytool");
        if (theKeytoolFile.exists())
        {
            unix = true;
        }
        else
        {
            theKeytoolFile = new File (toolsDir, "keytool.exe");
            if (theKeytoolFile.exists())
            {
                unix = false;
            }
            else
            {
                System.out.println("no keytool located in "+toolsDir);
            }
        }
        return theKeytoolFile;
    }

    private static File getKeystoreFile()
    {
        File theKeystoreFile = new File (confDir, keystorename);
        if (!theKeystoreFile.exists())
        {
            System.out.println("no keystore located in "+confDir);
            // Creation may fail, but a File for the expected path is returned anyway; openKeystore
            // checks exists() again.
            theKeystoreFile = CreateKeystore();
        }
        return theKeystoreFile;
    }
    
    /**
     * Attempts to create a keystore containing a new certificate.
     * 
     * It only attempts to create a keystore if the keytool executable is found.
     */
    private static File CreateKeystore()
    {
        System.out.println("Creating keystore "+confDir+File.separator+keystorename);

        File keytoolFile = getKeytoolFile();
        if (!keytoolFile.exists()) {
            System.out.println("..cannot create keystore without keytool");
        } else {
            System.out.println("..successfully located keytool");
            String keytool = null;
            try {
                // The canonical path resolves links and relative parts; the absolute path is the
                // fallback when that lookup fails.
                keytool = keytoolFile.getCanonicalPath();
            } catch (IOException iox) {
                keytool = keytoolFile.getAbsolutePath();
            }

            // Becomes the certificate's CN, so the subject names this machine, or localhost if the
            // name cannot be resolved.
            String rsmHostName = "localhost";
            try {
                InetAddress addr = InetAddress.getLocalHost();
                rsmHostName = addr.getHostName();
            } catch (UnknownHostException ex) {
                System.out.println("..Could not determine host name (defaulting to localhost)");
            }

            // Each value goes to keytool as one argument of its own, so no shell or command line
            // parses the DN, the paths or the passwords, and nothing writes them to a file.
            String certDName = "CN=" + rsmHostName + ",OU=Example Division" + ",O=Example Corp" + ",L=Exampleville" + ",ST=California" + ",C=US";
            
            boolean good = true;
            System.out.println("..creating certificate");
            // keytool -genkey builds a 2048-bit RSA key pair with a SHA256withRSA self-signed
            // certificate valid for 3653 days, about ten years. The key is protected by keypass,
            // inside a store protected by storepass.
            String[] selfCertCmd = { keytool, "-genkey",
                    "-alias", cvAlias,
                    "-keystore", confDir + File.separator + keystorename,
                    "-keysize", "2048",
                    "-keyalg", "RSA",
                    "-sigalg", "SHA256withRSA",
                    "-validity", "3653",
                    "-dname", certDName,
                    "-keypass", keypass,
                    "-storepass", storepass };
            good = execCommand(selfCertCmd, "..FAILED: certificate creation failed: ");
            if (good) {
                System.out.println("..keystore file " + confDir + File.separator + keystorename + " was successfully created :)");
            }
        }
        
        // Returned whether or not keytool succeeded.
        return new File (confDir, keystorename);
    }
    
    private static boolean execCommand(String[] cmd, String errorMessage)
    {
        try
        {
            Runtime runtime = Runtime.getRuntime();
            // keep the passwords out of the log
            String shownCmd = String.join(" ", cmd);
            // Empty passwords are skipped because replace("", mask) would insert the mask around
            // every character; for example, "ab" would become "********a********b********".
            if (keypass != null && keypass.length() > 0)
            {
                shownCmd = shownCmd.replace(keypass, "********");
            }
            if (storepass != null && storepass.length() > 0)
            {
                shownCmd = shownCmd.replace(storepass, "********");
            }
            System.out.println("..exec=" + shownCmd);
            
            Process proc = runtime.exec(cmd);
            // Blocks until keytool exits. A non-zero exit value counts as failure, and any
            // exception, including interruption, returns false instead of throwing.
            proc.waitFor();
            if (proc.exitValue() == 0)
            {
                return true;
            }
            else
            {
                System.out.println(errorMessage+"exitValue="+proc.exitValue());
                return false;
            }
        }
        catch (Exception ce)
        {
            System.out.println(errorMessage + ce.toString());
            return false;
        }
        
    }
    
    /**
     * Defaults to <CIMIQ_DIST>/config, or ./config when that variable is unset; for example,
     * CIMIQ_DIST=dist gives dist/config.
     */
    private static String confDir = (System.getenv("CIMIQ_DIST")==null?".":System.getenv("CIMIQ_DIST"))+File.separator + "config";
    /**
     * The bin directory of the running JRE, where keytool is looked for.
     */
    private static String toolsDir = System.getProperty("java.home")+File.separator+"bin";
    
    private static String keystorename = "SALKeyStore";
    public static final String cvAlias = "CVCertificate";

    /**
     * Resolves to "CVCertificate-exp.crt".
     */
    public static final String cvCertExpFilename = cvAlias +"-exp.crt";
    
    /**
     * Given to keytool as -storepass; loading the store passes no password.
     */
    private static String storepass = "STORE_PASSWORD_PLACEHOLDER";
    /**
     * Protects the private key entry; used by keytool, the key managers and recoverRsmKeyPair.
     */
    private static String keypass = "KEY_PASSWORD_PLACEHOLDER";

    /**
     * Cache of the loaded store; null means the next accessor reloads it from confDir.
     */
    private static KeyStore keyStore = null;
    /**
     * Set by getKeytoolFile: true when the extensionless keytool was found.
     */
    private static boolean unix = false;
}
