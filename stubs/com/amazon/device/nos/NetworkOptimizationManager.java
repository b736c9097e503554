// Stand-in for the network optimisation service's manager interface.
package com.amazon.device.nos;

/**
 * Schedules data transfers; the registered component is told when to transfer.
 */
public interface NetworkOptimizationManager {
    void register(TransferCriteria criteria);
}
