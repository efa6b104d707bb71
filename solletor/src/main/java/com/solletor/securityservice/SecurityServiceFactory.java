package com.solletor.securityservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides an abstraction layer (factory) that provides the security service instances to the subclients.
 *
 * The behaviour of this class is controlled by the definition file securityservice.properties. This file defines the number of services that are
 * available and the actual class that implements each one of those services. Please modify this file to change the actual building blocks that implement
 * the different security functions required by the client.
 */

public class SecurityServiceFactory {

    /**
     * Constant containing the description of the error message to be thrown when a class referenced by the properties file cannot be found.
     */

    private static final String CANNOT_FIND_REFERENCE_TO_CLASS_ERROR_MESSAGE = "Cannot find reference to class {0}";

    /**
     * Constant containing the description of the error message to be thrown when security error is generated at time of instance construction.
     */

    private static final String CLASS_CONSTRUCTOR_INVOCATION_SECURITY_ERROR_MESSAGE = "Security error while attempting to invoke constructor for class {0}";

    /**
     * Constant containing the description of the error message to be thrown when an invalid attempt to invoke the constructor of a class is made.
     */

    private static final String CLASS_CONSTRUCTOR_INVOCATION_INVALID_ATTEMPT_ERROR_MESSAGE = "Invalid constructor invocation attempt for class {0}";

    /**
     * Constant containing the description of the error message to be thrown when an illegal argument is passed to the constructor invocation.
     */

    private static final String CLASS_CONSTRUCTOR_INVOCATION_ILLEGAL_ARGUMENT_ERROR_MESSAGE = "Illegal argument specified while attempting to invoke constructor for class {0}";

    /**
     * Constant containing the description of the error message to be thrown when a class cannot be instantiated.
     */

    private static final String CANNOT_INSTANTIATE_CLASS_ERROR_MESSAGE = "Unable to instantiate class {0}";

    /**
     * Constant containing the description of the error message to be thrown when constructor access triggers an IllegalAccessException.
     */

    private static final String CLASS_CONSTRUCTOR_INVOCATION_ILLEGAL_ACCESS_ERROR_MESSAGE = "Illegal access while attempting to invoke constructor for {0}";

    /**
     * Constant containing the description of the error message to be thrown when the constructor invocation fails as a result of target error.
     */

    private static final String CLASS_CONSTRUCTOR_INVOCATION_INVOCATION_TARGET_ERROR_MESSAGE = "Invocation target error while attempting to invoke constructor for {0}";

    /**
     * Constant containing the property name utilized for getting the number of services from the services properties file.
     */

    private static final String SERVICES_COUNT_KEY_NAME = "numberOfServices";

    /**
     * Constant containing the description of the error message to be thrown when the service count value is invalid.
     */

    private static final String INVALID_SERVICES_COUNT_VALUE_ERROR_MESSAGE = "Invalid count associated to property " + SERVICES_COUNT_KEY_NAME;

    /**
     * Constant containing the pattern used to associate a service index to a service property key.
     */

    private static final String SERVICE_KEY_NAME_PATTERN = "service{0}";

    /**
     * Constant containing the description of the error message to be thrown when the service  at the specified index is invalid.
     */

    private static final String INVALID_SERVICE_VALUE_ERROR_MESSAGE = "Invalid service associated to property " + SERVICE_KEY_NAME_PATTERN;

    /**
     * Constant containing the suffix utilized to associate a builder to a given service name.
     */

    private static final String BUILDER_SUFFIX = ".builder";

    /**
     * Constant containing the description of the error message to be thrown when the builder at the specified index is invalid.
     */

    private static final String INVALID_SERVICE_BUILDER_VALUE_ERROR_MESSAGE = "Invalid builder associated to property " + SERVICE_KEY_NAME_PATTERN + BUILDER_SUFFIX;

    /**
     * Constant containing the description of the error message to be thrown when the service instance returned by the builder is null.
     */

    private static final String INVALID_SERVICE_INSTANCE_ERROR_MESSAGE = "Invalid service instance returned by builder associated to property " + SERVICE_KEY_NAME_PATTERN + BUILDER_SUFFIX;

    /**
     * SecurityServiceFactory instance.
     */

    private static SecurityServiceFactory SECURITY_SERVICE_FACTORY_INSTANCE = new SecurityServiceFactory();

    /**
     * SecurityService properties file name.
     */

    private static String SECURITY_SERVICE_PROPERTY_FILE_NAME = "securityservice";

    /**
     * Resource bundle used to access properties file.
     */

    private static final ResourceBundle SECURITY_SERVICE_RESOURCE_BUNDLE = ResourceBundle.getBundle(SECURITY_SERVICE_PROPERTY_FILE_NAME);

    /**
     * The logger for this class.
     */

    private static final Log logger = LogFactory.getLog(SecurityServiceFactory.class);

    /**
     * Holds a map of security services indexed by name.
     */

    private HashMap<String, Object> securityServices;

    /**
     * Create an instance of securityservicefactory.
     */

    private SecurityServiceFactory() {
    }

    /**
     * Returns the single instance of securityservicefactory.
     *
     * @return the single securityservicefactory instance.
     */

    public static SecurityServiceFactory getInstance() {

        // The instance is created before the resource bundle and logger are initialised, which
        // works only because the constructor touches neither; any work added to the constructor
        // must not use them.
        return SECURITY_SERVICE_FACTORY_INSTANCE;
    }

    /**
     * Method that gets invoked to obtain a reference to EncryptionService.
     *
     * @return a reference to an EncryptionService instance.
     */

    public EncryptionService getEncryptionService(String encryptionServiceName) {

        // Returns null when no service is registered under the name. A ClassCastException is
        // thrown if the registered object is not an EncryptionService.
        return (EncryptionService) getSecurityService(encryptionServiceName);
    }

    /**
     * Method that gets invoked to obtain a reference to HashService.
     *
     * @return a reference to a HashService instance.
     */

    public HashService getHashService(String hashServiceName) {

        // Returns null for an unknown name. A ClassCastException is thrown if the registered
        // object is not a HashService.
        return (HashService) getSecurityService(hashServiceName);
    }

    /**
     * Method that gets invoked to obtain a reference to SecretKeyService.
     *
     * @return a reference to a SecretKeyService instance.
     */

    public SecretKeyService getSecretKeyService(String secretKeyServiceName) {

        // Returns null for an unknown name. A ClassCastException is thrown if the registered
        // object is not a SecretKeyService.
        return (SecretKeyService) getSecurityService(secretKeyServiceName);
    }

    /**
     * This method builds an instance of a security service builder and returns it to the caller.
     *
     * @return the security service builder instance; a RuntimeException is thrown if the builder cannot be instantiated.
     */

    private SecurityServiceBuilder getBuilderInstance(String securityServiceName) {

        assert securityServiceName != null;

        // The builder key is formed from the service's name, not its index. For example, a service
        // named "aes" reads its builder class from "aes.builder". A missing key makes
        // ResourceBundle throw MissingResourceException.
        String securityServiceBuilderClassName = SECURITY_SERVICE_RESOURCE_BUNDLE.getString(securityServiceName + BUILDER_SUFFIX);
        assert securityServiceBuilderClassName != null;

        try {

            // Obtain a reference to the class containing the builder instance.

            Class classReference = Class.forName(securityServiceBuilderClassName);
            assert classReference != null;

            // Set up the constructor arguments.

            Class[] constructorArguments = {};

            // Obtain a reference to default class constructor.

            Constructor classConstructor = classReference.getConstructor(constructorArguments);
            // The builder class must have a public no-argument constructor, or
            // NoSuchMethodException is thrown.
            assert classConstructor != null;

            // Build the instance.

            return (SecurityServiceBuilder) classConstructor.newInstance();
        }
        catch (SecurityException e) {
            // Each failure is logged with its cause, then rethrown as a RuntimeException that
            // carries only the formatted message, so the log is where the original stack trace is
            // kept.
            logger.error(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_SECURITY_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_SECURITY_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
        catch (NoSuchMethodException e) {
            logger.error(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_INVALID_ATTEMPT_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_INVALID_ATTEMPT_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
        catch (IllegalArgumentException e) {
            logger.error(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_ILLEGAL_ARGUMENT_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_ILLEGAL_ARGUMENT_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
        catch (InstantiationException e) {
            logger.error(MessageFormat.format(CANNOT_INSTANTIATE_CLASS_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CANNOT_INSTANTIATE_CLASS_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
        catch (IllegalAccessException e) {
            logger.error(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_ILLEGAL_ACCESS_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_ILLEGAL_ACCESS_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
        catch (InvocationTargetException e) {
            logger.error(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_INVOCATION_TARGET_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CLASS_CONSTRUCTOR_INVOCATION_INVOCATION_TARGET_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
        catch (ClassNotFoundException e) {
            logger.error(MessageFormat.format(CANNOT_FIND_REFERENCE_TO_CLASS_ERROR_MESSAGE, securityServiceBuilderClassName), e);
            throw new RuntimeException(MessageFormat.format(CANNOT_FIND_REFERENCE_TO_CLASS_ERROR_MESSAGE, securityServiceBuilderClassName));
        }
    }

    /**
     * This method builds a set of security services according to the definition.
     *
     * @param numberOfServices the number of services that need to be built.
     */

    private void buildSecurityServices(int numberOfServices) {

        // A zero or negative count stops loading before any map is created, so the next lookup
        // tries to load again.
        if (numberOfServices <= 0) {

            logger.error(INVALID_SERVICES_COUNT_VALUE_ERROR_MESSAGE);
            throw new RuntimeException(INVALID_SERVICES_COUNT_VALUE_ERROR_MESSAGE);
        }

        // Loop over service definitions and build the security service instance.

        for (int i = 1; i <= numberOfServices; i++) {

            // MessageFormat formats the Integer with the locale's grouping. In many locales index
            // 1000 becomes "service1,000" rather than "service1000".
            String securityServiceName = SECURITY_SERVICE_RESOURCE_BUNDLE.getString(MessageFormat.format(SERVICE_KEY_NAME_PATTERN, Integer.valueOf(i)));

            if (securityServiceName == null) {

                logger.error(MessageFormat.format(INVALID_SERVICE_VALUE_ERROR_MESSAGE, Integer.valueOf(i)));
                throw new RuntimeException(MessageFormat.format(INVALID_SERVICE_VALUE_ERROR_MESSAGE, Integer.valueOf(i)));
            }

            //  Get an instance of the builder.

            SecurityServiceBuilder securityServiceBuilder = getBuilderInstance(securityServiceName);

            if (securityServiceBuilder == null) {

                logger.error(MessageFormat.format(INVALID_SERVICE_BUILDER_VALUE_ERROR_MESSAGE, Integer.valueOf(i)));
                throw new RuntimeException(MessageFormat.format(INVALID_SERVICE_BUILDER_VALUE_ERROR_MESSAGE, Integer.valueOf(i)));
            }

            // Build the instance.

            Object securityService = securityServiceBuilder.buildInstance(SECURITY_SERVICE_RESOURCE_BUNDLE, securityServiceName);

            if (securityService == null) {

                logger.error(MessageFormat.format(INVALID_SERVICE_INSTANCE_ERROR_MESSAGE, Integer.valueOf(i)));
                throw new RuntimeException(MessageFormat.format(INVALID_SERVICE_INSTANCE_ERROR_MESSAGE, Integer.valueOf(i)));
            }

            // The map is created once the first service has been built, so the builders of later
            // services can look up the earlier ones. If a later service fails, getSecurityService
            // drops the map again.
            if (getSecurityServices() == null) {

                setSecurityServices(new HashMap<String, Object>());
            }

            // A name defined at two indices keeps the instance built last.
            getSecurityServices().put(securityServiceName, securityService);
        }
    }

    /**
     * This method builds the security services according to the definition.
     */

    private void loadSecurityServices() {

        // A missing numberOfServices key throws MissingResourceException from ResourceBundle.
        String numberOfServicesAsString = SECURITY_SERVICE_RESOURCE_BUNDLE.getString(SERVICES_COUNT_KEY_NAME);
        assert numberOfServicesAsString != null;

        // A non-numeric value throws NumberFormatException here, before any service is built.
        int numberOfServices = Integer.parseInt(numberOfServicesAsString);

        buildSecurityServices(numberOfServices);
    }

    /**
     * This method loads the security services on first use and returns the one registered under the given name.
     *
     * @return the security service instance, null if no service is registered under the given name.
     */

    public synchronized Object getSecurityService(String securityServiceName) {

        // Loading happens on the first lookup, and again on later lookups for as long as the map
        // is still null. One thread loads while the others wait, and a load that fails leaves no
        // map behind.
        if (getSecurityServices() == null) {

            try {
                loadSecurityServices();
            } catch (RuntimeException e) {
                setSecurityServices(null);
                throw e;
            }
        }

        assert getSecurityServices() != null;

        // An unknown or null name returns null, since HashMap permits a null key.
        return getSecurityServices().get(securityServiceName);
    }

    /**
     * This method returns a map of security services.
     *
     * @return a map of security services indexed by name.
     */

    private HashMap<String, Object> getSecurityServices() {

        return securityServices;
    }

    /**
     * This method sets the security services to the passed map.
     *
     * @param securityServices the map of security services indexed by name.
     */

    private void setSecurityServices(HashMap<String, Object> securityServices) {

        this.securityServices = securityServices;
    }
}
