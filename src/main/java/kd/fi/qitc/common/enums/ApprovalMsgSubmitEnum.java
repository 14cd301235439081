package kd.fi.qitc.common.enums;

/**
 * Submit state of a message entry, stored in the entry field submitted.
 */
public enum ApprovalMsgSubmitEnum {
    SAVE("0"),
    SUBMIT("1");

    private final String value;

    ApprovalMsgSubmitEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
