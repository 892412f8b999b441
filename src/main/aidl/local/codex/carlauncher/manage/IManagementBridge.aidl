package local.codex.carlauncher.manage;

/** The management service that Shizuku starts; ShizukuBackend calls it. */
interface IManagementBridge {
    /** Shizuku's user-service convention for ending the service. */
    void destroy() = 16777114;

    int uid() = 1;

    /** Runs one ManagementCommand and answers JSON with exit and output. */
    String execute(int operation, String packageName, int user) = 2;
}
