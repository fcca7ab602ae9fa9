package com.sq.sdk.zennorio;

/**
 * The same-screen control-rights calls of requestTphdApi.
 */
public enum CloudTphdRightsApiType {
    RIGHTS_ADD,
    RIGHTS_APPLY,
    RIGHTS_AUDIT,
    RIGHTS_GRANT,
    RIGHTS_CANCEL,
    RIGHTS_ROOM_CLOSE,
    RIGHTS_VISITOR_EXIT,
    RIGHTS_ROOM_REFRESH
}
