/*
 * Marker interface with no methods; encoders hold one as their host.
 */
package co.solvonix.cobrowse;

public interface StreamHost {

}
