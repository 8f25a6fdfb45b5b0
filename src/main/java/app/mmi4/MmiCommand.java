package app.mmi4;

/**
 * MMI 命令阶段的通用接口。
 */
public interface MmiCommand {

    /**
     * 获取当前命令的简短名称。
     */
    String getSimpleName();

    /**
     * 判断当前命令是否处于激活状态。
     */
    boolean isActive();

    /**
     * 启动当前命令。
     */
    void start();

    /**
     * 是否处于等待响应状态。
     */
    boolean isWaitingResp();

    /**
     * 响应结果是否为成功。
     */
    boolean isRespStatusSuccess();

    /**
     * 失败时是否停止。
     */
    boolean isStopWhenFail();

    /**
     * 处理来自设备的响应数据。
     */
    void handleResp(int respCmdId, byte[] respPayload, int connIndex);

    /**
     * 判断当前响应是否为预期响应。
     *
     * @return 如果为预期响应返回 true，否则返回 false。
     */
    boolean isExpectedResp(int connIndex, int respCmdId, byte[] respPayload);

    /**
     * 是否允许重试。
     */
    boolean doRetry();
}
