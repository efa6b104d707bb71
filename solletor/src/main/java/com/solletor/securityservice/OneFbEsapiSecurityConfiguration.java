package com.solletor.securityservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.SecurityConfiguration;
import org.owasp.esapi.errors.ConfigurationException;
import org.owasp.esapi.util.ObjFactory;

/**
 * Implementation of the SecurityConfiguration interface that leverages {@link org.owasp.esapi.reference.DefaultSecurityConfiguration}
 * but allows an {@code SecretKeyService} supplied implementation to override
 * {@link org.owasp.esapi.SecurityConfiguration#getMasterKey()}.
 *
 */
public class OneFbEsapiSecurityConfiguration implements SecurityConfiguration {

    /**
     * Name of default security configuration class.
     */
    private static final String FULLY_QUALIFIED_DEFAULT_SECURITY_CONFIGURATION_CLASS_NAME = "org.owasp.esapi.reference.DefaultSecurityConfiguration";

    /**
     * Type name passed to {@link org.owasp.esapi.util.ObjFactory} when creating the default configuration.
     */
    private static final String SECURITY_CONFIGURATION_FACTORY_TYPE_NAME = "SecurityConfiguration";

    /**
     * Error message when secret key service is missing.
     */
    private static final String INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE = "Invalid instance of secretKeyService";

    /**
     * Error message when {@link org.owasp.esapi.SecurityConfiguration} instance cannot be instantiated.
     */
    private static final String INVALID_DEFAULT_SECURITY_CONFIGURATION_ERROR_MESSAGE = "Invalid instance of default security configuration";

    /**
     * Used when the key service returns null or an empty array.
     */
    private static final String INVALID_SECRET_KEY_ERROR_MESSAGE = "Invalid secret key";

    private static final Log log = LogFactory.getLog(OneFbEsapiSecurityConfiguration.class);

    /**
     * Instance of the 'default' {@link org.owasp.esapi.SecurityConfiguration} in which this class is the delegate.
     */
    private SecurityConfiguration defaultSecurityConfiguration;

    /**
     * Instance of the configured {@link com.solletor.securityservice.SecretKeyService}.
     */
    private SecretKeyService secretKeyService;


    /**
     * Constructor for configuration instance that supplies its own implementation of getMasterKey().
     *
     * @param secretKeyService Implementation of {@link com.solletor.securityservice.SecretKeyService} to use to retrieve secret key.
     * @throws java.lang.RuntimeException thrown if secretKeyService is <code>null</code> or the default configuration
     * cannot be created
     */
    public OneFbEsapiSecurityConfiguration(SecretKeyService secretKeyService) {

        // The key service is checked first; when it is null, the default configuration is never
        // created.
        if (secretKeyService != null) {

            setSecretKeyService(secretKeyService);

        } else {

            log.error(INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);

            throw new RuntimeException(INVALID_SECRET_KEY_SERVICE_ERROR_MESSAGE);
        }

        // The ESAPI reference configuration is built by class name and reads its own properties.
        // Every value except the master key and the upload temp directory comes from that
        // instance.
        SecurityConfiguration defaultSecurityConfiguration =
            ObjFactory.make(FULLY_QUALIFIED_DEFAULT_SECURITY_CONFIGURATION_CLASS_NAME, SECURITY_CONFIGURATION_FACTORY_TYPE_NAME);

        if (defaultSecurityConfiguration != null) {

            setDefaultSecurityConfiguration(defaultSecurityConfiguration);

        } else {

            log.error(INVALID_DEFAULT_SECURITY_CONFIGURATION_ERROR_MESSAGE);

            throw new RuntimeException(INVALID_DEFAULT_SECURITY_CONFIGURATION_ERROR_MESSAGE);
        }
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getApplicationName() {
        // This and the other delegates forward unchanged. Only getMasterKey and
        // getUploadTempDirectory differ from the default configuration.
        return getDefaultSecurityConfiguration().getApplicationName();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getLogImplementation() {
        return getDefaultSecurityConfiguration().getLogImplementation();

    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getAuthenticationImplementation() {
        return getDefaultSecurityConfiguration().getAuthenticationImplementation();

    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getEncoderImplementation() {
        return getDefaultSecurityConfiguration().getEncoderImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getAccessControlImplementation() {
        return getDefaultSecurityConfiguration().getAccessControlImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getIntrusionDetectionImplementation() {
        return getDefaultSecurityConfiguration().getIntrusionDetectionImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getRandomizerImplementation() {
        return getDefaultSecurityConfiguration().getRandomizerImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getEncryptionImplementation() {
        return getDefaultSecurityConfiguration().getEncryptionImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getValidationImplementation() {
        return getDefaultSecurityConfiguration().getValidationImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public Pattern getValidationPattern(String typeName) {
        return getDefaultSecurityConfiguration().getValidationPattern(typeName);
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getLenientDatesAccepted() {
        return getDefaultSecurityConfiguration().getLenientDatesAccepted();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getExecutorImplementation() {
        return getDefaultSecurityConfiguration().getExecutorImplementation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getHTTPUtilitiesImplementation() {
        return getDefaultSecurityConfiguration().getHTTPUtilitiesImplementation();
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getMasterKey() {

        // The key is fetched from the service on every call; nothing is cached here.
        byte[] keyFromServiceAsBytes = getSecretKeyService().getKey();

        // An empty key array is rejected the same as null.
        if (keyFromServiceAsBytes != null && keyFromServiceAsBytes.length != 0) {
            return keyFromServiceAsBytes;
        } else {
            // ConfigurationException is unchecked, so it reaches whichever ESAPI call asked for
            // the key.
            throw new ConfigurationException(INVALID_SECRET_KEY_ERROR_MESSAGE);
        }
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public File getUploadDirectory() {
        return getDefaultSecurityConfiguration().getUploadDirectory();
    }

    /**
     * No upload temp directory is configured; always returns <code>null</code>.
     */
    public File getUploadTempDirectory() {
        // This is not delegated, so a temp directory set in the default configuration is ignored.
        return null;
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getEncryptionKeyLength() {
        return getDefaultSecurityConfiguration().getEncryptionKeyLength();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public byte[] getMasterSalt() {
        // Only the key comes from the service; the master salt still comes from the default
        // configuration, so encryption output depends on both.
        return getDefaultSecurityConfiguration().getMasterSalt();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public List<String> getAllowedExecutables() {
        return getDefaultSecurityConfiguration().getAllowedExecutables();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public List<String> getAllowedFileExtensions() {
        return getDefaultSecurityConfiguration().getAllowedFileExtensions();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getAllowedFileUploadSize() {
        return getDefaultSecurityConfiguration().getAllowedFileUploadSize();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getPasswordParameterName() {
        return getDefaultSecurityConfiguration().getPasswordParameterName();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getUsernameParameterName() {
        return getDefaultSecurityConfiguration().getUsernameParameterName();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getEncryptionAlgorithm() {
        return getDefaultSecurityConfiguration().getEncryptionAlgorithm();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getCipherTransformation() {
        return getDefaultSecurityConfiguration().getCipherTransformation();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String setCipherTransformation(String cipherXform) {

        // This changes the wrapped default configuration, so later calls through this object see
        // the new transformation.
        return getDefaultSecurityConfiguration().setCipherTransformation(cipherXform);
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getPreferredJCEProvider() {
        return getDefaultSecurityConfiguration().getPreferredJCEProvider();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean useMACforCipherText() {
        return getDefaultSecurityConfiguration().useMACforCipherText();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean overwritePlainText() {
        return getDefaultSecurityConfiguration().overwritePlainText();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getIVType() {
        return getDefaultSecurityConfiguration().getIVType();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getFixedIV() {
        // ESAPIEncryptionServiceImpl.decrypt reads its IV through here, so the IV comes from the
        // default configuration and not from the key service.
        return getDefaultSecurityConfiguration().getFixedIV();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public List<String> getCombinedCipherModes() {
        return getDefaultSecurityConfiguration().getCombinedCipherModes();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public List<String> getAdditionalAllowedCipherModes() {
        return getDefaultSecurityConfiguration().getAdditionalAllowedCipherModes();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getHashAlgorithm() {
        return getDefaultSecurityConfiguration().getHashAlgorithm();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getHashIterations() {
        return getDefaultSecurityConfiguration().getHashIterations();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getKDFPseudoRandomFunction() {
        return getDefaultSecurityConfiguration().getKDFPseudoRandomFunction();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getCharacterEncoding() {
        return getDefaultSecurityConfiguration().getCharacterEncoding();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getAllowMultipleEncoding() {
        return getDefaultSecurityConfiguration().getAllowMultipleEncoding();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getAllowMixedEncoding() {
        return getDefaultSecurityConfiguration().getAllowMixedEncoding();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public List<String> getDefaultCanonicalizationCodecs() {
        return getDefaultSecurityConfiguration().getDefaultCanonicalizationCodecs();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getDigitalSignatureAlgorithm() {
        return getDefaultSecurityConfiguration().getDigitalSignatureAlgorithm();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getDigitalSignatureKeyLength() {
        return getDefaultSecurityConfiguration().getDigitalSignatureKeyLength();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getRandomAlgorithm() {
        return getDefaultSecurityConfiguration().getRandomAlgorithm();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getAllowedLoginAttempts() {
        return getDefaultSecurityConfiguration().getAllowedLoginAttempts();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getMaxOldPasswordHashes() {
        return getDefaultSecurityConfiguration().getMaxOldPasswordHashes();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getDisableIntrusionDetection() {
        return getDefaultSecurityConfiguration().getDisableIntrusionDetection();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public SecurityConfiguration.Threshold getQuota(String eventName) {
        return getDefaultSecurityConfiguration().getQuota(eventName);
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public File getResourceFile(String filename) {
        return getDefaultSecurityConfiguration().getResourceFile(filename);
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getForceHttpOnlySession() {
        return getDefaultSecurityConfiguration().getForceHttpOnlySession();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getForceSecureSession() {
        return getDefaultSecurityConfiguration().getForceSecureSession();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getForceHttpOnlyCookies() {
        return getDefaultSecurityConfiguration().getForceHttpOnlyCookies();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getForceSecureCookies() {
        return getDefaultSecurityConfiguration().getForceSecureCookies();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int  getMaxHttpHeaderSize() {
        return getDefaultSecurityConfiguration().getMaxHttpHeaderSize();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public InputStream getResourceStream(String filename) throws IOException {
        return getDefaultSecurityConfiguration().getResourceStream(filename);
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public void setResourceDirectory(String dir) {
        // This changes where the wrapped configuration looks up resource files for later calls.
        getDefaultSecurityConfiguration().setResourceDirectory(dir);
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getResponseContentType() {
        return getDefaultSecurityConfiguration().getResponseContentType();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getHttpSessionIdName() {
        return getDefaultSecurityConfiguration().getHttpSessionIdName();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public long getRememberTokenDuration() {
        return getDefaultSecurityConfiguration().getRememberTokenDuration();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getSessionIdleTimeoutLength() {
        return getDefaultSecurityConfiguration().getSessionIdleTimeoutLength();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getSessionAbsoluteTimeoutLength() {
        return getDefaultSecurityConfiguration().getSessionAbsoluteTimeoutLength();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getLogEncodingRequired() {
        return getDefaultSecurityConfiguration().getLogEncodingRequired();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getLogApplicationName() {
        return getDefaultSecurityConfiguration().getLogApplicationName();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public boolean getLogServerIP() {
        return getDefaultSecurityConfiguration().getLogServerIP();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getLogLevel() {
        return getDefaultSecurityConfiguration().getLogLevel();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public String getLogFileName() {
        return getDefaultSecurityConfiguration().getLogFileName();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public int getMaxLogFileSize() {
        return getDefaultSecurityConfiguration().getMaxLogFileSize();
    }

    /**
     * Delegate to {@link org.owasp.esapi.SecurityConfiguration} that will be used by default.
     */
    public File getWorkingDirectory() {
        return getDefaultSecurityConfiguration().getWorkingDirectory();
    }

    /**
     * Retrieve {@link org.owasp.esapi.SecurityConfiguration} to which this classes delegates.
     *
     * @return {@link org.owasp.esapi.SecurityConfiguration} to which this classes delegates.
     */
    private SecurityConfiguration getDefaultSecurityConfiguration() {
        // The value is never null after construction, because the constructor throws instead of
        // leaving it unset.
        return defaultSecurityConfiguration;
    }

    /**
     * Set instance of {@link org.owasp.esapi.SecurityConfiguration} to which this class will delegate.
     *
     * @param defaultSecurityConfiguration Instance of {@link org.owasp.esapi.SecurityConfiguration} to delegate to.
     */
    private void setDefaultSecurityConfiguration(SecurityConfiguration defaultSecurityConfiguration) {
        this.defaultSecurityConfiguration = defaultSecurityConfiguration;
    }

    /**
     * The value is never null after construction; getMasterKey depends on that and does not check
     * it.
     */
    private SecretKeyService getSecretKeyService() {
        return secretKeyService;
    }

    private void setSecretKeyService(SecretKeyService secretKeyService) {
        this.secretKeyService = secretKeyService;
    }
}
