/*
 * Marker interface with no methods; CommandBuilder implements it.
 */
package device.command;

public interface CommandFactory {
}
