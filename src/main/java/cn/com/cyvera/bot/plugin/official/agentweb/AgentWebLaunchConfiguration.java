/*
 * Holds the inputs for launching an agent web runtime and compares them as one value: an ordered
 * environment map, a map of managed files and a fingerprint source string. The constructor stores
 * the three references as given, so later changes to either map show through this object, its
 * equality and its hash.
 */
package cn.com.cyvera.bot.plugin.official.agentweb;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AgentWebLaunchConfiguration {
    public final LinkedHashMap environment;
    public final String fingerprintSource;
    public final Map managedFiles;

    public AgentWebLaunchConfiguration(String fingerprintSource, LinkedHashMap environment, Map managedFiles) {
        this.environment = environment;
        this.managedFiles = managedFiles;
        this.fingerprintSource = fingerprintSource;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AgentWebLaunchConfiguration)) {
            return false;
        }
        AgentWebLaunchConfiguration agentWebLaunchConfiguration = (AgentWebLaunchConfiguration) obj;
        // Every field is dereferenced here and in hashCode, so a null field throws
        // NullPointerException. The environment comparison follows Map.equals, which ignores the
        // insertion order that LinkedHashMap keeps.
        return this.environment.equals(agentWebLaunchConfiguration.environment) && this.managedFiles.equals(agentWebLaunchConfiguration.managedFiles) && this.fingerprintSource.equals(agentWebLaunchConfiguration.fingerprintSource);
    }

    public String toString() {
        LinkedHashMap linkedHashMap = this.environment;
        Map map = this.managedFiles;
        return "AgentWebLaunchConfiguration(environment=" + linkedHashMap + ", managedFiles=" + map + ", fingerprintSource=" + this.fingerprintSource + ")";
    }

    public int hashCode() {
        return this.fingerprintSource.hashCode() + ((this.managedFiles.hashCode() + (this.environment.hashCode() * 31)) * 31);
    }
}
