/*
 * Collects a platform's capabilities through chained setters and snapshots them into a
 * DevPlatformInfo on build. Single-value settings replace one another, the policy template set
 * only grows, and the two maps keep the last value put per key. Since build hands its live
 * collections to a constructor that copies them, build may be called again after further changes,
 * and earlier results stay as they were.
 */
package z9.platform;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;

import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.CredTechnology;
import z9.om.dev.DevPlatform;
import z9.om.policy.PolicyTemplateType;
import z9.platform.z9security.Z9SoftwareUpdateFileValidatorFactory;

/** Builds a {@link DevPlatformInfo}. Each setter answers the builder. */
public class DevPlatformInfoBuilder {

    private final DevPlatform devPlatform;
    private DevActionCapabilities devActionCapabilities;
    /**
     * Starts empty, so a platform that never calls policyTemplateTypes ends with an empty set, not
     * null.
     */
    private final EnumSet<PolicyTemplateType> policyTemplateTypes = EnumSet.noneOf(PolicyTemplateType.class);
    private Z9SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory;
    private final EnumMap<CredTechnology, PresentCredProcessorFactory> presentCredProcessorFactories = new EnumMap<>(CredTechnology.class);
    /**
     * EnumMap rejects a null key, so passing a null template type to add throws
     * NullPointerException.
     */
    private final EnumMap<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templateDataFactoryClasses = new EnumMap<>(DevCreationTemplateType.class);

    public DevPlatformInfoBuilder(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevPlatformInfoBuilder devActionCapabilities(DevActionCapabilities devActionCapabilities) {
        this.devActionCapabilities = devActionCapabilities;
        return this;
    }

    /** Adds the policy template types the platform's devices carry out. */
    public DevPlatformInfoBuilder policyTemplateTypes(Set<PolicyTemplateType> policyTemplateTypes) {
        // Each call adds to what earlier calls gave; types already present are ignored, and
        // nothing is ever removed.
        this.policyTemplateTypes.addAll(policyTemplateTypes);
        return this;
    }

    public DevPlatformInfoBuilder softwareUpdateFileValidatorFactory(Z9SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory) {
        this.softwareUpdateFileValidatorFactory = softwareUpdateFileValidatorFactory;
        return this;
    }

    /** The factory of the processor for credentials of credTechnology; a later one replaces an earlier. */
    public DevPlatformInfoBuilder presentCredProcessorFactory(CredTechnology credTechnology, PresentCredProcessorFactory presentCredProcessorFactory) {
        this.presentCredProcessorFactories.put(credTechnology, presentCredProcessorFactory);
        return this;
    }

    /**
     * Offers the device creation template type, made by an instance of factoryClass (created with
     * its no-arg constructor when asked for). A later class for the same type replaces an earlier.
     */
    public DevPlatformInfoBuilder add(DevCreationTemplateType devCreationTemplateType, Class<? extends DevCreationTemplateDataFactory> factoryClass) {
        this.templateDataFactoryClasses.put(devCreationTemplateType, factoryClass);
        return this;
    }

    public DevPlatformInfo build() {
        // devActionCapabilities and the validator factory stay null unless their setters were
        // called, which is why the matching getters can answer null.
        return new DevPlatformInfo(devPlatform, devActionCapabilities, policyTemplateTypes,
                softwareUpdateFileValidatorFactory, presentCredProcessorFactories, templateDataFactoryClasses);
    }
}
