/*
 * An immutable record of what one device platform provides: its action capabilities, the policy
 * template types it carries out, a software update file validator factory, a credential processor
 * factory per credential technology, and a factory class per device creation template type.
 * DevPlatformInfoBuilder collects these and calls the package-private constructor. The constructor
 * copies each collection, so later builder calls leave a built record unchanged. DevPlatformMgr
 * reads the maps to create credential processors and template data factories on demand.
 */
package z9.platform;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.CredTechnology;
import z9.om.dev.DevPlatform;
import z9.om.policy.PolicyTemplateType;
import z9.platform.z9security.Z9SoftwareUpdateFileValidatorFactory;

/** What one device platform offers. Built by {@link DevPlatformInfoBuilder}; not changed after. */
public class DevPlatformInfo {

    private final DevPlatform devPlatform;
    private final DevActionCapabilities devActionCapabilities;
    private final Set<PolicyTemplateType> policyTemplateTypes;
    private final Z9SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory;
    private final Map<CredTechnology, PresentCredProcessorFactory> presentCredProcessorFactories;
    /**
     * Holds classes rather than instances so that DevPlatformMgr can create a new factory each
     * time one is asked for.
     */
    private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templateDataFactoryClasses;

    DevPlatformInfo(DevPlatform devPlatform,
                    DevActionCapabilities devActionCapabilities,
                    EnumSet<PolicyTemplateType> policyTemplateTypes,
                    Z9SoftwareUpdateFileValidatorFactory softwareUpdateFileValidatorFactory,
                    EnumMap<CredTechnology, PresentCredProcessorFactory> presentCredProcessorFactories,
                    EnumMap<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> templateDataFactoryClasses) {
        this.devPlatform = devPlatform;
        this.devActionCapabilities = devActionCapabilities;
        // EnumSet.copyOf of an EnumSet works even when it is empty; the unmodifiable wrapper over
        // a private copy lets the getter return the field itself.
        this.policyTemplateTypes = Collections.unmodifiableSet(EnumSet.copyOf(policyTemplateTypes));
        this.softwareUpdateFileValidatorFactory = softwareUpdateFileValidatorFactory;
        // A fresh EnumMap copy, so the builder's own map, which it may go on changing, is not
        // shared; the factories themselves are not copied.
        this.presentCredProcessorFactories = Collections.unmodifiableMap(new EnumMap<>(presentCredProcessorFactories));
        this.templateDataFactoryClasses = Collections.unmodifiableMap(new EnumMap<>(templateDataFactoryClasses));
    }

    public DevPlatform getDevPlatform() {
        return devPlatform;
    }

    /** Null when the platform named none. */
    public DevActionCapabilities getDevActionCapabilities() {
        return devActionCapabilities;
    }

    public Set<PolicyTemplateType> getPolicyTemplateTypes() {
        return policyTemplateTypes;
    }

    /** Null when the platform named none. */
    public Z9SoftwareUpdateFileValidatorFactory getSoftwareUpdateFileValidatorFactory() {
        return softwareUpdateFileValidatorFactory;
    }

    public Map<CredTechnology, PresentCredProcessorFactory> getPresentCredProcessorFactories() {
        return presentCredProcessorFactories;
    }

    /** The factory class of each device creation template type the platform offers. */
    public Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> getTemplateDataFactoryClasses() {
        return templateDataFactoryClasses;
    }
}
