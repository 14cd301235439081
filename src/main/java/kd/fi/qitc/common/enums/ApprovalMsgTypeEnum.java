package kd.fi.qitc.common.enums;

/**
 * Type of a message entry of a check-point record, stored in the entry field messagetype.
 */
public enum ApprovalMsgTypeEnum {
    // 质检
    INSPECT("0"),
    // 整改【整改完成】
    RECTIFY_1("1"),
    // 整改【申诉】
    RECTIFY_2("2"),
    // 复核【整改通过】
    REVIEW_1("3"),
    // 复核【申诉通过】
    REVIEW_2("4"),
    // 复核【退回整改】
    REVIEW_3("5"),
    // 复核【质检不合格】
    REVIEW_4("6");

    private final String value;

    ApprovalMsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
