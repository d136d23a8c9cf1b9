/*
 * Embeddable that holds a Cred's command template type in the cred row.
 */
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/** What a command credential does when presented. */
@Embeddable
public class CredCommandBehavior {

    /**
     * Stored by constant name, so renaming a CommandCredTemplateType constant breaks values
     * already saved.
     */
    @Enumerated(EnumType.STRING)
    private CommandCredTemplateType commandCredTemplateType;

    public CommandCredTemplateType getCommandCredTemplateType() {
        return commandCredTemplateType;
    }

    public void setCommandCredTemplateType(CommandCredTemplateType commandCredTemplateType) {
        this.commandCredTemplateType = commandCredTemplateType;
    }
}
