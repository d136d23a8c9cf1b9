/*
 * Embeddable settings that every device carries, embedded in Dev. Its one column keeps the default
 * name devCreationTemplateType in the shared dev table, so ControllerConfig maps its field of the
 * same name to a prefixed column.
 */
package z9.om.dev;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.api.DevCreationTemplateType;

/** Settings common to every device. */
@Embeddable
public class DevConfig {

    @Enumerated(EnumType.STRING)
    private DevCreationTemplateType devCreationTemplateType;

    public DevCreationTemplateType getDevCreationTemplateType() {
        return devCreationTemplateType;
    }

    public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) {
        this.devCreationTemplateType = devCreationTemplateType;
    }
}
