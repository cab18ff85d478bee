/*
 * Describes one registered node by device kind, reference string and registration status. copy
 * makes a new instance holding the same three values. toString prints them with a Par slot that is
 * always null.
 */
package app.net.model;

public class RegNode {
    public DeviceType type;
    public String ref;
    public RegistrationStatus status;

    public enum DeviceType {
        smartWatch,
        phone;

        DeviceType() {
        }
    }

    public RegNode copy() {
        RegNode regNode = new RegNode();
        regNode.ref = this.ref;
        regNode.status = this.status;
        regNode.type = this.type;
        return regNode;
    }

    @Override
    public String toString() {
        return String.format("RegNode(Type=%s, Ref=%s, Par=%s, Status=%s)", this.type, this.ref, null, this.status);
    }
}
