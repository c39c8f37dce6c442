/*
 * Stand-in for the DevCenter library's DevCenterMeasure (io.moderne.devcenter), which is not fetched:
 * only the members that this project's migration cards call.
 */
package io.moderne.devcenter;

/**
 * One state that a DevCenter card can measure, such as a migration's progress.
 */
public interface DevCenterMeasure {
    String getName();

    String getDescription();
}
