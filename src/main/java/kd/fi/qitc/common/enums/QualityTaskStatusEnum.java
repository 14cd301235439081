package kd.fi.qitc.common.enums;

/**
 * State of a quality task, stored in the task field taskstate.
 */
public enum QualityTaskStatusEnum {
    // 质检完成
    QUA_CHECK_COMPLETED("3");

    private final String value;

    QualityTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
