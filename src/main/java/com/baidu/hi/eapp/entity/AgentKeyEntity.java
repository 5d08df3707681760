/*
 * Immutable key that combines an app name with an agent ID so the pair can be used in hash-based
 * maps and sets. Equality and the hash both come from the two public final fields, so equal keys
 * land in the same bucket.
 */
package com.baidu.hi.eapp.entity;

public class AgentKeyEntity {
    public final String appName;
    public final long agentId;

    /**
     * appName is stored as given. equals and hashCode call methods on it, so it must be non-null
     * for the key to work.
     */
    public AgentKeyEntity(String appName, long agentId) {
        this.appName = appName;
        this.agentId = agentId;
    }

    @Override public boolean equals(Object o) {
        // Two keys match when both the name strings and the agent IDs are equal. The trailing
        // super.equals(o) also makes a key equal to itself by identity.
        return o instanceof AgentKeyEntity && appName.equals(((AgentKeyEntity) o).appName) && agentId == ((AgentKeyEntity) o).agentId || super.equals(o);
    }

    @Override public int hashCode() {
        // The hash is 31 times the name hash plus the agent ID folded from 64 to 32 bits, with int
        // arithmetic wrapping. For example, agentId 7 adds 7, and agentId 1L<<32 folds to 1.
        return 31 * appName.hashCode() + (int) (agentId ^ (agentId >>> 32));
    }
}
