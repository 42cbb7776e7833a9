package co.solvonix.cobrowse;

/**
 * Entity that provides screen frames
 */
public interface FrameSource {
}
