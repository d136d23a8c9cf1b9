/*
 * Turns a device creation template into new devices under a parent device. importData picks the
 * node and the account, then calls the subclass's generateData for the unsaved devices. It
 * validates every device, and only then, when asked, saves them in list order. nodeId, language
 * and params are kept for subclasses to read. getGeneratedRootDevMatchingDevMod finds the first
 * top-level generated device with a given DevMod.
 */
package z9.db.importexport.demodata;

import java.util.Collection;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.xml.DevRef;

/**
 * Creates devices from a device creation template: a subclass generates them under a parent
 * device, {@link #importData} validates them and, when asked, saves them.
 */
public abstract class DevCreationTemplateData {

    private final Long nodeId;
    private final String language;
    private final DevCreationTemplateParams devCreationTemplateParams;

    protected DevCreationTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams) {
        this.nodeId = nodeId;
        this.language = language;
        this.devCreationTemplateParams = devCreationTemplateParams;
    }

    public Long getNodeId() {
        return nodeId;
    }

    /** The language of generated names; null means the default. */
    public String getLanguage() {
        return language;
    }

    public DevCreationTemplateParams getDevCreationTemplateParams() {
        return devCreationTemplateParams;
    }

    /** Generates the devices (not yet saved) under parentDev, on node, for account (may be null). */
    protected abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, Account account) throws Exception;

    /**
     * Generates the devices under parentDev, on parentDev's node (when it has none, the node with
     * this data's nodeId) and for account, or parentDev's account when account is null. Each
     * generated device is validated with validator; a violation throws a
     * ConstraintViolationException. When save is true the devices are then saved in session, in
     * order; otherwise the caller saves them.
     */
    public DevCreationTemplateDataResult importData(Session session,
                                                    Dev parentDev,
                                                    Validator validator,
                                                    Account account,
                                                    boolean save) throws Exception {
        // The parent's own node wins, and nodeId is only a fallback when the parent has none.
        Node node = parentDev.getNode();
        if (node == null && nodeId != null) {
            // Several nodes may share nodeId. Ordering by unid and taking one row picks the node
            // with the lowest unid, and keeps uniqueResult from failing when there is more than
            // one match.
            node = (Node) session.createCriteria(Node.class)
                    .add(Restrictions.eq("nodeId", nodeId))
                    .addOrder(Order.asc("unid"))
                    .setMaxResults(1)
                    .uniqueResult();
        }
        // This is thrown before generateData runs, so without a node nothing is generated or
        // saved.
        if (node == null) {
            throw new IllegalArgumentException("No Node for " + new DevRef(parentDev) + " (nodeId " + nodeId + ")");
        }
        // An explicit account overrides the parent's. When both are null, the devices are
        // generated for no account.
        Account forAccount = account != null ? account : parentDev.getAccount();
        DevCreationTemplateDataResult result = generateData(session, node, parentDev, forAccount);
        // Every device is checked before any is saved, so a violation throws before this method
        // has saved anything. The exception names the first invalid device and carries its
        // violations.
        for (Dev dev : result.getToInsert()) {
            Set<ConstraintViolation<Dev>> violations = validator.validate(dev);
            if (!violations.isEmpty()) {
                throw new ConstraintViolationException("Invalid " + new DevRef(dev) + ": " + violations, violations);
            }
        }
        // Devices are saved in the result's list order. With save false, the validated but unsaved
        // result is returned, and the caller must save it.
        if (save) {
            for (Dev dev : result.getToInsert()) {
                session.save(dev);
            }
        }
        return result;
    }

    /**
     * The first of the generated devices whose physical parent is not itself generated and whose
     * devMod is devMod, or null.
     */
    public static Dev getGeneratedRootDevMatchingDevMod(Collection<? extends Dev> generated, DevMod devMod) {
        for (Dev dev : generated) {
            // A device counts as a root when its physical parent is outside the generated set. For
            // example, with a generated controller directly under parentDev and a reader beneath
            // that controller, the controller qualifies and the reader is skipped. devMod is
            // compared by identity.
            if (dev.getDevMod() == devMod && !generated.contains(dev.getPhysicalParent())) {
                return dev;
            }
        }
        return null;
    }
}
