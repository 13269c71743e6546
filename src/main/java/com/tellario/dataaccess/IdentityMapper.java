package com.tellario.dataaccess;

import com.tellario.core.utils.CommonUtils;

/**
 * The names the platform derives from its ids: Mongo databases and collections, and the process
 * engine's process keys and user ids.
 */
public final class IdentityMapper {

    private IdentityMapper() {
    }

    /**
     * The collection name keeps the id as given, hyphens included.
     */
    public static String mapIkonProcessIdToProcessCollection(String processId) {
        return CommonUtils.strcat("process_", processId);
    }

    /** A valid BPMN id: a letter first, then no hyphens. */
    public static String mapIkonProcessIdToProcessEngineProcessId(String processId) {
        // Example: "1f2e-aa" becomes "process_1f2e_aa". The prefix keeps ids that begin with a
        // digit valid.
        return CommonUtils.strcat("process_", processId.replace('-', '_'));
    }

    /**
     * Example: user "u1" in account "a1" becomes "u1@a1".
     */
    public static String mapIkonUserIdToProcessEngineUserId(String userId, String accountId) {
        return CommonUtils.strcat(userId, "@", accountId);
    }

    public static String mapSoftwareIdToProcessDatabase(String softwareId) {
        return CommonUtils.strcat("software_", softwareId);
    }

    public static String mapAccountIdToProcessDatabase(String accountId) {
        return CommonUtils.strcat("account_", accountId);
    }
}
